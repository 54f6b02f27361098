/*
 * Resolves eight colours from hex strings in layers: built-in defaults, then app data, then the
 * tour's own values. Each layer overrides only the colours it gives in a readable form. Getters
 * return the resolved ints, and the secondary, link and divider roles all share the accent colour.
 * Icon getters tint fresh, mutated drawables with the text colour or with the contrast colour for
 * the title bar. A tour palette also records the tour's version group id.
 */
package com.alsanix.android.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;

import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * The colours of the app or of one tour. Each colour starts at its default, is replaced by the
 * app's colour when the app data gives one, and then by the tour's own colour, unless the tour
 * uses the app colour scheme.
 */
public class MYTColorPalette {

    /**
     * These defaults remain wherever no layer gives a readable colour.
     */
    private int mBackgroundColor = Color.parseColor("#FFFFFF");
    private int mTitleBarColor = Color.parseColor("#3F51B5");
    private int mTextColor = Color.parseColor("#212121");
    private int mAccentColor = Color.parseColor("#757575");
    private int mDownloadButtonColor = Color.parseColor("#4CAF50");
    private int mStartButtonColor = Color.parseColor("#2196F3");
    private int mDeleteButtonColor = Color.parseColor("#F44336");
    private int mCouponButtonColor = Color.parseColor("#FF9800");

    /**
     * The version group id of the tour these colours were read for, null for the app palette.
     */
    private @Nullable Integer mTourVersionGroupId;

    public MYTColorPalette() {
    }

    public MYTColorPalette(@Nullable MYTAppData appData) {
        applyAppColors(appData);
    }

    public MYTColorPalette(@NonNull MYTTour tour, @Nullable MYTAppData appData) {
        // The id is recorded even when the tour uses the app colour scheme.
        mTourVersionGroupId = tour.mVersionGroupID;
        // App colours go first, so a colour the tour leaves empty keeps the app's value instead of
        // the default.
        applyAppColors(appData);

        // When the tour uses the app scheme, none of its own colour strings are read.
        if (!tour.mUseAppColorScheme) {
            applyColors(tour.getPageBackgroundColor(), tour.getTitleBarColor(), tour.getTextColor(), tour.getAccentColor(),
                    tour.getDownloadButtonColor(), tour.getStartButtonColor(), tour.getDeleteButtonColor(), tour.getCouponButtonColor());
        }
    }

    public @Nullable Integer getTourVersionGroupId() { return mTourVersionGroupId; }

    public int getTitleBarColor() { return mTitleBarColor; }

    /**
     * White on a dark title bar, black on a light one.
     */
    public int getActionBarTextColor() { return getContrastColor(mTitleBarColor); }

    public int getBackgroundColor() { return mBackgroundColor; }

    public int getTextColor() { return mTextColor; }

    public int getSecondaryColor() { return mAccentColor; }

    public int getLinkColor() { return mAccentColor; }

    public int getDividerColor() { return mAccentColor; }

    public int getCouponButtonColor() { return mCouponButtonColor; }

    public int getDownloadButtonColor() { return mDownloadButtonColor; }

    public int getStartButtonColor() { return mStartButtonColor; }

    public int getDeleteButtonColor() { return mDeleteButtonColor; }

    /**
     * Fixed white, whatever the palette.
     */
    public int getTourDetailsActionButtonTextColor() { return Color.WHITE; }

    /**
     * A new drawable on every call, so callers never share one instance.
     */
    public @NonNull Drawable getDividerStyle() { return new ColorDrawable(getDividerColor()); }

    public @NonNull Drawable getPreviousStopIcon() { return getTintedDrawable(R.drawable.ic_palette_previous_stop, mTextColor); }

    public @NonNull Drawable getNextStopIcon() { return getTintedDrawable(R.drawable.ic_palette_next_stop, mTextColor); }

    /**
     * Menu icons use the title bar's contrast colour, so they stay readable on the title bar like
     * its text.
     */
    public @NonNull Drawable getMapMenuIcon() { return getTintedDrawable(R.drawable.ic_palette_menu_map, getActionBarTextColor()); }

    public @NonNull Drawable getShareMenuIcon() { return getTintedDrawable(R.drawable.ic_palette_menu_share, getActionBarTextColor()); }

    public @NonNull Drawable getGeofenceMenuIcon() { return getTintedDrawable(R.drawable.ic_palette_menu_geofence, getActionBarTextColor()); }

    public @NonNull Drawable getKeypadMenuIcon() { return getTintedDrawable(R.drawable.ic_palette_menu_keypad, getActionBarTextColor()); }

    private void applyAppColors(@Nullable MYTAppData appData) {
        if (appData != null) {
            applyColors(appData.getPageBackgroundColor(), appData.getTitleBarColor(), appData.getTextColor(), appData.getAccentColor(),
                    appData.getDownloadButtonColor(), appData.getStartButtonColor(), appData.getDeleteButtonColor(), appData.getCouponButtonColor());
        }
    }

    private void applyColors(String background, String titleBar, String text, String accent, String downloadButton, String startButton,
                             String deleteButton, String couponButton) {
        // Each parse falls back to the field's current value, so the order of the layers decides
        // which colour wins.
        mBackgroundColor = parseColor(background, mBackgroundColor);
        mTitleBarColor = parseColor(titleBar, mTitleBarColor);
        mTextColor = parseColor(text, mTextColor);
        mAccentColor = parseColor(accent, mAccentColor);
        mDownloadButtonColor = parseColor(downloadButton, mDownloadButtonColor);
        mStartButtonColor = parseColor(startButton, mStartButtonColor);
        mDeleteButtonColor = parseColor(deleteButton, mDeleteButtonColor);
        mCouponButtonColor = parseColor(couponButton, mCouponButtonColor);
    }

    /**
     * A missing or unreadable colour keeps the current one.
     */
    private static int parseColor(@Nullable String color, int currentColor) {
        // Empty strings are rejected before parsing, which would otherwise throw.
        if (color == null || color.isEmpty()) {
            return currentColor;
        }
        try {
            // Color.parseColor accepts #RRGGBB, #AARRGGBB and a few colour names, and throws
            // IllegalArgumentException for anything else.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            if (MYTApplication.isDebugging()) {
                JSALogUtil.e("MYTColorPalette - unreadable colour: " + color);
            }
            return currentColor;
        }
    }

    /**
     * Uses the perceived brightness (ITU-R BT.601 weights), so a mid grey such as #808080 gets
     * black text.
     */
    private static int getContrastColor(int color) {
        // The default title bar #3F51B5 gives 0.299*63 + 0.587*81 + 0.114*181 = 87.0, and 87.0 /
        // 255 = 0.34, so its text is white.
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // A brightness of exactly 0.5 still gets white.
        return brightness > 0.5 ? Color.BLACK : Color.WHITE;
    }

    private static @NonNull Drawable getTintedDrawable(@DrawableRes int drawableRes, int color) {
        // mutate gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(MYTApplication.getContext(), drawableRes).mutate();
        // SRC_IN replaces every visible pixel's colour while keeping the icon's alpha shape.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
