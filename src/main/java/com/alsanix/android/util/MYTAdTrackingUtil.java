/*
 * Logs ad-tracking calls at info level under one tag instead of sending them. getBuildAttributes
 * builds the device bundle that the activation call logs.
 */
package com.alsanix.android.util;

import android.os.Build;
import android.os.Bundle;

import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * The app's ad-tracking (Facebook App Events) wrapper. This build has no ad-tracking service, so
 * it only logs what it would send, and never throws.
 */
public class MYTAdTrackingUtil {
    private static final String TAG = "MYTAdTrackingUtil";

    public static void trackFacebookActivateApp(Bundle buildAttributes) {
        // The bundle reaches the log only through its toString.
        JSALogUtil.i("activate app: " + buildAttributes, TAG);
    }

    /**
     * The device's model and Android version, sent with the activation.
     */
    public static Bundle getBuildAttributes() {
        Bundle attributes = new Bundle();
        // The keys are plain strings, not constants of any tracking library.
        attributes.putString("model", Build.MODEL);
        attributes.putString("os_version", Build.VERSION.RELEASE);
        return attributes;
    }
}
