/*
 * Static helpers shared across the app: the user's preferred locale, the default distance units
 * from the device country, opening links and converting between epoch milliseconds and the UTC
 * time text used by packaged data and collections. Everything that needs a Context takes it from
 * MYTApplication.getContext(), so these calls work only after the application exists. Each time
 * conversion builds a fresh UTC formatter, so the conversions can be called from any thread. The
 * nested enums map the key strings stored in tour rows to icons and grade text.
 */
package com.alsanix.android.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTUtil {

    /**
     * Default SharedPreferences key of the preferred language, a language tag such as "en" or
     * "de". Absent or empty means the device language.
     */
    public static final String LANGUAGE_PREFERENCE = "language_preference";

    /**
     * Format of the packaged-data date and of the collections' updatedAt, always in UTC.
     */
    public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Countries that show distances in miles; every other country uses kilometres.
     */
    private static final String[] IMPERIAL_COUNTRIES = { "US", "LR", "MM", "GB" };

    /**
     * Falls back to the device locale when no language is stored or the stored text is empty.
     */
    public static @NonNull Locale getPreferredLocale() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext());
        String languageTag = preferences.getString(LANGUAGE_PREFERENCE, null);
        if (!TextUtils.isEmpty(languageTag)) {
            return Locale.forLanguageTag(languageTag);
        }
        // The system configuration keeps the device locale even after Locale.setDefault.
        return Resources.getSystem().getConfiguration().locale;
    }

    public static boolean isTablet() {
        return MYTApplication.getIsTablet(MYTApplication.getContext());
    }

    public static @NonNull DistanceUnits getDefaultDistanceUnits() {
        // Uses the device configuration, not the preferred language, so choosing another app
        // language does not change the units; an empty country code matches nothing and gives
        // METRIC.
        String country = Resources.getSystem().getConfiguration().locale.getCountry();
        for (String imperialCountry : IMPERIAL_COUNTRIES) {
            // equalsIgnoreCase keeps a lower-case country code such as "gb" imperial too.
            if (imperialCountry.equalsIgnoreCase(country)) {
                return DistanceUnits.IMPERIAL;
            }
        }
        return DistanceUnits.METRIC;
    }

    public static void openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MYTApplication.getContext().startActivity(intent);
    }

    /**
     * Parses the packaged-data date into epoch milliseconds. An unreadable date gives 0.
     */
    public static long formatAppTime(@Nullable String appTime) {
        return parseTime(appTime);
    }

    /**
     * Same parsing as formatAppTime: null or unreadable text gives 0.
     */
    public static long formatCollectionTime(@Nullable String collectionTime) {
        return parseTime(collectionTime);
    }

    /**
     * Inverse of the parser for whole seconds: a value from formatCollectionTime(String) formats
     * back to the same text, but any milliseconds are dropped.
     */
    public static @NonNull String formatCollectionTime(long collectionTime) {
        return createTimeFormat().format(new Date(collectionTime));
    }

    private static long parseTime(@Nullable String time) {
        if (time == null) {
            // 0 doubles as "no time", so a caller cannot tell missing text from a real time of 0
            // ms.
            return 0;
        }
        try {
            // parse(String) reads from the start of the text and may leave trailing characters
            // unread; only text that fails before the pattern is complete throws.
            return createTimeFormat().parse(time).getTime();
        } catch (ParseException e) {
            if (MYTApplication.isDebugging()) {
                JSALogUtil.e("MYTUtil - unreadable time: " + time);
            }
            return 0;
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each call gets its own.
     */
    private static SimpleDateFormat createTimeFormat() {
        // Locale.US keeps ASCII digits in formatted text whatever the device language is.
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        // The 'Z' in the pattern is a literal, not a zone, so UTC has to be set here for the text
        // to mean UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    ///////////////////////////
    // Enum
    ///////////////////////////

    public enum DistanceUnits {
        METRIC,
        IMPERIAL
    }

    /**
     * Tour kinds as stored in a tour row, each with the icon shown for it.
     */
    public enum TourType {
        /**
         * Keys are the strings held in the tour_type column.
         */
        WALKING("walking", R.drawable.ic_tour_type_walking),
        CYCLING("cycling", R.drawable.ic_tour_type_cycling),
        DRIVING("driving", R.drawable.ic_tour_type_driving);

        private @NonNull final String mKey;
        private @DrawableRes final int mIcon;

        TourType(@NonNull String key, @DrawableRes int icon) {
            mKey = key;
            mIcon = icon;
        }

        /**
         * Null and unknown keys return null.
         */
        public static @Nullable TourType getTypeForKey(@Nullable String key) {
            // equals is called on the constant's key, so a null key never throws and just falls
            // through to null.
            for (TourType type : values()) {
                if (type.mKey.equals(key)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * The value written back to the tour_type column.
         */
        public @NonNull String getKey() { return mKey; }

        public @DrawableRes int getIcon() { return mIcon; }
    }

    /**
     * Walking grades, each with an icon and the string resource of its grade label.
     */
    public enum WalkingTourSubType {
        /**
         * Keys are the strings held in the tour_sub_type column.
         */
        EASY("easy", R.drawable.ic_walking_grade_easy, R.string.grade_easy),
        MODERATE("moderate", R.drawable.ic_walking_grade_moderate, R.string.grade_moderate),
        HARD("hard", R.drawable.ic_walking_grade_hard, R.string.grade_hard);

        private @NonNull final String mKey;
        private @DrawableRes final int mIcon;
        private @StringRes final int mGradeValue;

        WalkingTourSubType(@NonNull String key, @DrawableRes int icon, @StringRes int gradeValue) {
            mKey = key;
            mIcon = icon;
            mGradeValue = gradeValue;
        }

        /**
         * Null and unknown keys return null.
         */
        public static @Nullable WalkingTourSubType getTypeForKey(@Nullable String key) {
            // Same lookup as TourType.getTypeForKey: exact, case-sensitive match on the stored
            // key.
            for (WalkingTourSubType type : values()) {
                if (type.mKey.equals(key)) {
                    return type;
                }
            }
            return null;
        }

        public @NonNull String getKey() { return mKey; }

        public @DrawableRes int getIcon() { return mIcon; }

        public @StringRes int getGradeValue() { return mGradeValue; }
    }
}
