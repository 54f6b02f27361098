package com.alsanix.android.util.billing;

/**
 * Part of the billing stand-in (this build has no Play billing): a purchase of one SKU.
 */
public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
