/*
 * Aspect ratios for tour header images, one per device and orientation.
 */
package com.alsanix.android.core;

import android.util.Pair;

/**
 * Header image sizes as (width, height). The header height is the display width times
 * second/first.
 */
public final class MYTConstants {

    /**
     * For a display 1080 pixels wide: 1080 × 9 / 16 = 607.5 pixels high.
     */
    public static final Pair<Float, Float> IMAGE_TOUR_PORTRAIT = new Pair<>(16f, 9f);
    public static final Pair<Float, Float> IMAGE_TOUR_TABLET_LANDSCAPE = new Pair<>(16f, 5f);
    public static final Pair<Float, Float> IMAGE_TOUR_TABLET_PORTRAIT = new Pair<>(4f, 3f);

    private MYTConstants() {
    }
}
