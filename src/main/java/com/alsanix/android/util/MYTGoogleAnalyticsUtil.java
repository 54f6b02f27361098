/*
 * Logs analytics screens and events at info level under one tag instead of sending them. An event
 * line joins its four fields with " | ". The checkpoint array is public so callers can compare
 * playback progress against it.
 */
package com.alsanix.android.util;

import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * The app's Google Analytics wrapper. This build has no analytics service, so it only logs what it
 * would send, and never throws.
 */
public class MYTGoogleAnalyticsUtil {
    private static final String TAG = "MYTGoogleAnalyticsUtil";

    /**
     * Whole percentages of audio or video played at which an "audio_complete_<n>" event is sent.
     */
    public static final int[] AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS = {25, 50, 75};

    public static void sendScreen(String screenPath) {
        JSALogUtil.i("screen: " + screenPath, TAG);
    }

    public static void sendEvent(String category, String action, String label, long value) {
        JSALogUtil.i("event: " + category + " | " + action + " | " + label + " | " + value, TAG);
    }
}
