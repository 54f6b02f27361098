package com.alsanix.android.util.billing;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the coupon redemption server (this build has none). It refuses every code unless a
 * test's own call to allowCode allowed it; the app never calls allowCode. An allowed code is used
 * up by its redemption, like a real single-use coupon.
 */
public final class CouponRedeemer {
    private static final String TAG = "CouponRedeemer";
    private static final Set<String> mAllowedCodes = new HashSet<>();

    private CouponRedeemer() {
    }

    /**
     * For tests only.
     */
    public static synchronized void allowCode(String code) {
        mAllowedCodes.add(code);
    }

    /**
     * True if the code is accepted, false if refused.
     */
    public static synchronized boolean redeem(String code) {
        boolean accepted = mAllowedCodes.remove(code);
        Log.i(TAG, "Coupon " + code + (accepted ? " accepted" : " refused"));
        return accepted;
    }
}
