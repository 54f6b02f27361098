package com.alsanix.android.util.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the billing stand-in (this build has no Play billing): the purchases owned. A new
 * Inventory is empty (nothing paid); the stand-in fills it only with purchases a test recorded
 * through IabHelper.recordPurchase.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }
}
