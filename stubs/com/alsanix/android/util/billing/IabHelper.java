package com.alsanix.android.util.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Billing stand-in (this build has no Play billing). It always answers unpaid: setup succeeds,
 * the inventory holds no purchase, and launchPurchaseFlow reports a failed result to its listener.
 * Only a test's own call to recordPurchase puts a purchase in the inventories queried after it;
 * the app never calls it.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mRecordedSkus = new LinkedHashSet<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Calls the listener at once with a successful result.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (billing stand-in)"));
    }

    /**
     * Delivers the inventory to the listener later, on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : mRecordedSkus) {
            inventory.addPurchase(new Purchase(sku));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful (billing stand-in)"), inventory);
            }
        });
    }

    /**
     * Buys nothing: reports a failed result to the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        Log.i(TAG, "Purchase of " + sku + " refused: billing is not available in this build");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable (billing stand-in)"), null);
    }

    /**
     * For tests only: records a purchase of the SKU, seen by inventories queried from now on.
     */
    public void recordPurchase(String sku) {
        mRecordedSkus.add(sku);
    }
}
