/*
 * Stands in for crash reporting by writing each throwable's full stack trace, with any tags, to
 * the error log through JSALogUtil, prefixed with the class tag so the lines can be found.
 */
package com.alsanix.android.util;

import android.util.Log;

import java.util.List;

import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * The app's Raygun crash-report wrapper. This build has no crash-report service, so it only logs
 * what it would send, and never throws; it may be called from any thread.
 */
public class MYTRaygunUtil {
    private static final String TAG = "MYTRaygunUtil";

    public static void sendException(Throwable throwable) {
        JSALogUtil.e(TAG + ": " + Log.getStackTraceString(throwable));
    }

    public static void sendException(Throwable throwable, List<String> tags) {
        // The tags list is joined in by string concatenation, so a null list prints as "null" and
        // an empty one as "[]".
        JSALogUtil.e(TAG + ": tags " + tags + "\n" + Log.getStackTraceString(throwable));
    }
}
