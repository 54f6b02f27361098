/*
 * Represents a tour in three forms: a catalogue entry parsed by Simple XML, a full tour XML parsed
 * by fromXml, and a TOUR_TABLE row read by ORMLite with its stops loaded eagerly. Run-time
 * download flags and the purchase and coupon settings feed getCurrentState, which picks the single
 * state the UI acts on. Formatting helpers turn stored numbers (kilometres, bytes, day/hour/minute
 * lengths) into display strings through the app's resources. Stops are reached through
 * getAllTourStops and the cached, sorted getTourStops. The object crosses screens as a Parcelable
 * that leaves the stops out.
 */
package com.alsanix.android.eo.object;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTUtil;
import com.alsanix.android.util.billing.Inventory;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nz.co.jsalibrary.android.util.JSAArrayUtil;

/**
 * A tour: its details, colours and settings, and once downloaded its stops. The app data's
 * catalogue holds tours without stops; a tour read from the database carries them.
 *
 * Table name in database: TOUR_TABLE
 */
@org.simpleframework.xml.Root(name = "tour", strict = false)
@DatabaseTable(tableName = "TOUR_TABLE")
public class MYTTour implements Serializable, Parcelable
{
    /**
     * Fixed so Java serialization keeps accepting previously serialized tours after compatible
     * field changes instead of deriving a new id from the class shape.
     */
    private static final long serialVersionUID = -3021741745902583172L;

    /**
     * Column names are shared with queries built outside this class, such as the version group and
     * id selection in MYTAppData; renaming one changes the stored schema.
     */
    public static final String VERSION_GROUP_ID_COLUMN          = "version_group_id";
    public static final String ID_COLUMN                        = "id";
    public static final String NAME_COLUMN                      = "name";
    public static final String DESCRIPTION_COLUMN               = "description";
    public static final String POINT_COUNT_COLUMN               = "point_count";
    public static final String HAS_AUDIO_COLUMN                 = "has_audio";
    public static final String VIDEO_COUNT_COLUMN               = "video_count";
    public static final String SIZE_COLUMN                      = "size";
    public static final String HEADER_IMAGE_PHONE_COLUMN        = "header_image_phone";
    public static final String HEADER_IMAGE_LANDSCAPE_COLUMN    = "header_image_landscape";
    public static final String HEADER_IMAGE_PORTRAIT_COLUMN     = "header_image_portrait";
    public static final String THUMB_IMAGE_LARGE_COLUMN         = "thumb_image_large";
    public static final String SKU_COLUMN                       = "sku";
    public static final String PRICE_COLUMN                     = "price";
    public static final String TOUR_STOPS_COLUMN                = "tour_stops";

    public static final String PAGE_BACKGROUND_COLOR_COLUMN     = "page_background_color_column";
    public static final String TITLE_BAR_COLOR_COLUMN           = "title_bar_color_column";
    public static final String TEXT_COLOR_COLUMN                = "text_color_column";
    public static final String ACCENT_COLOR_COLUMN              = "accent_color_column";
    public static final String DOWNLOAD_BUTTON_COLOR_COLUMN     = "download_button_color_column";
    public static final String START_BUTTON_COLOR_COLUMN        = "start_button_color_column";
    public static final String DELETE_BUTTON_COLOR_COLUMN       = "delete_button_color_column";
    public static final String TILE_FILE_EXTENSION_COLUMN       = "tile_file_extension";
    public static final String HAS_COUPONS_COLUMN               = "has_coupons";
    public static final String USED_COUPON_COLUMN               = "used_coupon";
    public static final String COUPON_BUTTON_COLOR_COLUMN       = "coupon_button_color_column";
    public static final String DISTANCE_COLUMN                  = "distance";
    public static final String DISTANCE_IS_RETURN_COLUMN        = "distance_is_return";
    public static final String TOUR_TYPE_COLUMN                 = "tour_type";
    public static final String TOUR_SUB_TYPE_COLUMN             = "tour_sub_type";
    public static final String LENGTH_MINUTES_MIN_COLUMN        = "length_minutes_min";
    public static final String LENGTH_HOURS_MIN_COLUMN          = "length_hours_min";
    public static final String LENGTH_DAYS_MIN_COLUMN           = "length_days_min";
    public static final String LENGTH_MINUTES_MAX_COLUMN        = "length_minutes_max";
    public static final String LENGTH_HOURS_MAX_COLUMN          = "length_hours_max";
    public static final String LENGTH_DAYS_MAX_COLUMN           = "length_days_max";
    public static final String GEOFENCES_ENABLED_COLUMN         = "geofences_enabled_column";
    public static final String AUTO_PLAY_STOP_AUDIO_COLUMN      = "auto_play_stop_audio_column";
    public static final String USE_APP_COLOR_SCHEME_COLUMN      = "use_app_color_scheme";
    public static final String KEYPAD_ENABLED_COLUMN            = "keypad_enabled";
    public static final String KEYPAD_NUM_DIGITS_COLUMN         = "keypad_num_digits";
    public static final String AUDIO_PREVIEW_COLUMN             = "audio_preview";

    /**
     * Multiplied with the kilometre value in getFormattedDistance; 10 km gives 6.21371 miles.
     */
    private static final double MILES_PER_KM = 0.621371;
    /**
     * A float, so a long byte count divides to fractional megabytes: 1572864 bytes gives 1.5.
     */
    private static final float BYTES_PER_MB = 1024f * 1024f;

    /**
     * Returned by getCurrentState; precedence among states comes from the order of checks there,
     * not from this declaration order.
     */
    public enum TourState
    {
        DOWNLOADABLE,
        INITIALISING_DOWNLOAD,
        DOWNLOADING,
        RESUME_DOWNLOAD,
        INSTALLING,
        STARTABLE,
        DELETING,
        PURCHASABLE_ONLY,
        COUPON_ONLY,
        COUPON_AND_PURCHASABLE
    }

    /**
     * The version group id stays the same across versions of a tour, so a new version replaces
     * the stored row.
     */
    @DatabaseField(columnName = VERSION_GROUP_ID_COLUMN, id = true)
    @org.simpleframework.xml.Element(name = "version-group-id", required = false)
    public int mVersionGroupID;

    /**
     * The server id of this version of the tour; the stops' tour-id holds it.
     */
    @DatabaseField(columnName = ID_COLUMN)
    @org.simpleframework.xml.Element(name = "id", required = true)
    public int mID;

    @DatabaseField(columnName = NAME_COLUMN)
    @org.simpleframework.xml.Element(name = "name", required = false)
    public String mName;

    /**
     * HTML.
     */
    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    @org.simpleframework.xml.Element(name = "description", required = false)
    public String mDescription;

    @DatabaseField(columnName = POINT_COUNT_COLUMN)
    @org.simpleframework.xml.Element(name = "point-count", required = false)
    public int mPointCount;

    @DatabaseField(columnName = HAS_AUDIO_COLUMN)
    @org.simpleframework.xml.Element(name = "has-audio", required = false)
    public boolean mHasAudio;

    @DatabaseField(columnName = VIDEO_COUNT_COLUMN)
    @org.simpleframework.xml.Element(name = "video-count", required = false)
    public int mVideoCount;

    /**
     * Download size in bytes.
     */
    @DatabaseField(columnName = SIZE_COLUMN)
    @org.simpleframework.xml.Element(name = "size", required = false)
    public long mSize;

    @DatabaseField(columnName = HEADER_IMAGE_PHONE_COLUMN)
    @org.simpleframework.xml.Element(name = "header-image-phone", required = false)
    public String mHeaderImagePhone;

    @DatabaseField(columnName = HEADER_IMAGE_LANDSCAPE_COLUMN)
    @org.simpleframework.xml.Element(name = "header-image-landscape", required = false)
    public String mHeaderImageLandscape;

    @DatabaseField(columnName = HEADER_IMAGE_PORTRAIT_COLUMN)
    @org.simpleframework.xml.Element(name = "header-image-portrait", required = false)
    public String mHeaderImagePortrait;

    @DatabaseField(columnName = THUMB_IMAGE_LARGE_COLUMN)
    @org.simpleframework.xml.Element(name = "thumb-image-large", required = false)
    public String mThumbImageLarge;

    /**
     * The in-app product id; a tour without one is free.
     */
    @DatabaseField(columnName = SKU_COLUMN)
    @org.simpleframework.xml.Element(name = "sku", required = false)
    private String mSku;

    /**
     * The price as shown, for example "$4.99".
     */
    @DatabaseField(columnName = PRICE_COLUMN)
    @org.simpleframework.xml.Element(name = "price", required = false)
    private String mPrice;

    @DatabaseField(columnName = PAGE_BACKGROUND_COLOR_COLUMN)
    @org.simpleframework.xml.Element(name = "page-background-color", required = false)
    private String mPageBackgroundColor;

    @DatabaseField(columnName = TITLE_BAR_COLOR_COLUMN)
    @org.simpleframework.xml.Element(name = "title-bar-color", required = false)
    private String mTitleBarColor;

    @DatabaseField(columnName = TEXT_COLOR_COLUMN)
    @org.simpleframework.xml.Element(name = "text-color", required = false)
    private String mTextColor;

    @DatabaseField(columnName = ACCENT_COLOR_COLUMN)
    @org.simpleframework.xml.Element(name = "accent-color", required = false)
    private String mAccentColor;

    @DatabaseField(columnName = DOWNLOAD_BUTTON_COLOR_COLUMN)
    @org.simpleframework.xml.Element(name = "download-button-color", required = false)
    private String mDownloadButtonColor;

    @DatabaseField(columnName = START_BUTTON_COLOR_COLUMN)
    @org.simpleframework.xml.Element(name = "start-button-color", required = false)
    private String mStartButtonColor;

    @DatabaseField(columnName = DELETE_BUTTON_COLOR_COLUMN)
    @org.simpleframework.xml.Element(name = "delete-button-color", required = false)
    private String mDeleteButtonColor;

    /**
     * The column default is ".png"; the XML element, when present, sets the value.
     */
    @DatabaseField(columnName = TILE_FILE_EXTENSION_COLUMN, defaultValue = ".png")
    @org.simpleframework.xml.Element(name = "tile-file-extension", required = false)
    private String mTileFileExtension;

    /**
     * When true, an unused coupon keeps the tour locked even without a SKU, and getCurrentState
     * offers a coupon state.
     */
    @DatabaseField(columnName = HAS_COUPONS_COLUMN)
    @org.simpleframework.xml.Element(name = "has-coupons", required = false)
    private boolean mHasCoupons;

    /**
     * Not in the XML, so a parsed tour always starts false; it is set through setUsedCoupon, and a
     * true value unlocks the tour in isLocked.
     */
    @DatabaseField(columnName = USED_COUPON_COLUMN)
    private boolean mUsedCoupon;

    @DatabaseField(columnName = COUPON_BUTTON_COLOR_COLUMN)
    @org.simpleframework.xml.Element(name = "coupon-button-color", required = false)
    private String mCouponButtonColor;

    /**
     * Kilometres; 0 hides the distance row.
     */
    @DatabaseField(columnName = DISTANCE_COLUMN)
    @org.simpleframework.xml.Element(name = "distance", required = false)
    private double mDistance;

    @DatabaseField(columnName = DISTANCE_IS_RETURN_COLUMN)
    @org.simpleframework.xml.Element(name = "distance-is-return", required = false)
    private boolean mDistanceIsReturn;

    /**
     * Stored as the raw key string; getTourType maps it through MYTUtil.TourType.getTypeForKey on
     * each call.
     */
    @DatabaseField(columnName = TOUR_TYPE_COLUMN)
    @org.simpleframework.xml.Element(name = "tour-type", required = false)
    private String mTourType;

    @DatabaseField(columnName = TOUR_SUB_TYPE_COLUMN)
    @org.simpleframework.xml.Element(name = "tour-sub-type", required = false)
    private String mTourSubType;

    /**
     * Boxed so a length the XML leaves out stays null; formatLength skips null values and values
     * of 0 or less.
     */
    @DatabaseField(columnName = LENGTH_MINUTES_MIN_COLUMN)
    @org.simpleframework.xml.Element(name = "length-minutes-min", required = false)
    private Integer mLengthMinutesMin;

    @DatabaseField(columnName = LENGTH_HOURS_MIN_COLUMN)
    @org.simpleframework.xml.Element(name = "length-hours-min", required = false)
    private Integer mLengthHoursMin;

    @DatabaseField(columnName = LENGTH_DAYS_MIN_COLUMN)
    @org.simpleframework.xml.Element(name = "length-days-min", required = false)
    private Integer mLengthDaysMin;

    @DatabaseField(columnName = LENGTH_MINUTES_MAX_COLUMN)
    @org.simpleframework.xml.Element(name = "length-minutes-max", required = false)
    private Integer mLengthMinutesMax;

    @DatabaseField(columnName = LENGTH_HOURS_MAX_COLUMN)
    @org.simpleframework.xml.Element(name = "length-hours-max", required = false)
    private Integer mLengthHoursMax;

    @DatabaseField(columnName = LENGTH_DAYS_MAX_COLUMN)
    @org.simpleframework.xml.Element(name = "length-days-max", required = false)
    private Integer mLengthDaysMax;

    /**
     * Null means the global preference applies.
     */
    @DatabaseField(columnName = GEOFENCES_ENABLED_COLUMN)
    @org.simpleframework.xml.Element(name = "geofences-enabled", required = false)
    private Boolean mGeofencesEnabled;

    /**
     * Boxed like mGeofencesEnabled, so an absent setting stays null rather than false.
     */
    @DatabaseField(columnName = AUTO_PLAY_STOP_AUDIO_COLUMN)
    @org.simpleframework.xml.Element(name = "auto-play-stop-audio", required = false)
    private Boolean mAutoPlayStopAudio;

    @DatabaseField(columnName = USE_APP_COLOR_SCHEME_COLUMN)
    @org.simpleframework.xml.Element(name = "use-app-color-scheme", required = false)
    public boolean mUseAppColorScheme;

    @DatabaseField(columnName = KEYPAD_ENABLED_COLUMN)
    @org.simpleframework.xml.Element(name = "keypad-enabled", required = false)
    private boolean mKeypadEnabled;

    @DatabaseField(columnName = KEYPAD_NUM_DIGITS_COLUMN)
    @org.simpleframework.xml.Element(name = "keypad-num-digits", required = false)
    private int mKeypadNumDigits;

    /**
     * Relative paths become absolute in resolveServerUrls, along with the header and thumb images.
     */
    @DatabaseField(columnName = AUDIO_PREVIEW_COLUMN)
    @org.simpleframework.xml.Element(name = "audio-preview", required = false)
    private String mAudioPreview;

    /**
     * Every stop of the tour, sub-stops included, ordered by position. The eager level reaches the
     * sub-stops' attachments and answers.
     */
    @ForeignCollectionField(columnName = TOUR_STOPS_COLUMN, eager = true, maxEagerLevel = 3, orderColumnName = MYTTourStop.POSITION_COLUMN)
    @org.simpleframework.xml.ElementList(name = "points", required = false)
    private Collection<MYTTourStop> mRelatedTourStops;

    /**
     * Only read from the XML; storing the tour hands each attachment to its stop.
     */
    @org.simpleframework.xml.ElementList(name = "attachments", required = false)
    private List<MYTTourStopAttachment> mAttachments;

    /**
     * Run-time state, kept in memory and in the parcel only.
     */
    private boolean mDownloaded;
    private boolean mUpdateAvailable;
    private boolean mInitialisingDownload;
    private boolean mDownloading;
    private boolean mInstalling;
    private boolean mDeleting;
    /**
     * Checked last in getCurrentState, so it yields RESUME_DOWNLOAD only when no busy flag is set
     * and the tour is neither downloaded nor locked.
     */
    private long mDownloadedSize;

    // Cached top-level stop list, built lazily from mRelatedTourStops
    private transient List<MYTTourStop> mTourStops;

    /**
     * ORMLite and Simple XML create instances reflectively through this no-argument constructor.
     */
    public MYTTour() { }

    /**
     * Parses a tour XML. Dates in it use MYTTourStop.DATE_FORMAT.
     */
    public static MYTTour fromXml(InputStream inputStream) throws Exception
    {
        // Binding Date to DateTransform makes every Date field in the tour XML, stops included,
        // parse through the shared stop date format instead of Simple XML's default.
        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(Date.class, new DateTransform());
        // Strict mode is off, so unknown elements are skipped; a missing required id still fails
        // the parse.
        return new Persister(matcher).read(MYTTour.class, inputStream, false);
    }

    /**
     * Simple XML transform for Date values, registered only by the matcher in fromXml.
     */
    private static class DateTransform implements Transform<Date>
    {
        @Override
        public Date read(String value) throws Exception
        {
            // Locks the shared format object so concurrent parses and formats use it one at a
            // time; other users of it need the same lock for this to hold.
            synchronized (MYTTourStop.DATE_FORMAT)
            {
                return MYTTourStop.DATE_FORMAT.parse(value);
            }
        }

        @Override
        public String write(Date value) throws Exception
        {
            synchronized (MYTTourStop.DATE_FORMAT)
            {
                return MYTTourStop.DATE_FORMAT.format(value);
            }
        }
    }

    /*
     |==============================================================================================
     | State
     |==============================================================================================
     */

    public @NonNull TourState getCurrentState(boolean hasUsedAppWideCoupon)
    {
        // Checks run from busy states to idle ones and the first match wins: a tour flagged both
        // downloading and downloaded reports DOWNLOADING, and a deleting tour reports DELETING
        // whatever else is set.
        TourState state;
        if (mDeleting)
        {
            state = TourState.DELETING;
        }
        else if (mInstalling)
        {
            state = TourState.INSTALLING;
        }
        else if (mInitialisingDownload)
        {
            state = TourState.INITIALISING_DOWNLOAD;
        }
        else if (mDownloading)
        {
            state = TourState.DOWNLOADING;
        }
        else if (mDownloaded)
        {
            // A downloaded tour is STARTABLE whenever no busy flag is set, even if it is paid and
            // absent from the inventory, since the lock check comes after.
            state = TourState.STARTABLE;
        }
        else if (isLocked(hasUsedAppWideCoupon))
        {
            // Example: a locked tour with a SKU and coupons gives COUPON_AND_PURCHASABLE, with
            // coupons only COUPON_ONLY, and with a SKU only PURCHASABLE_ONLY.
            boolean purchasable = isPaid();
            state = purchasable && mHasCoupons ? TourState.COUPON_AND_PURCHASABLE :
                    mHasCoupons ? TourState.COUPON_ONLY : TourState.PURCHASABLE_ONLY;
        }
        else if (mDownloadedSize > 0)
        {
            // Reached only for an unlocked tour, so a partial download of a locked tour still
            // shows its purchase or coupon state.
            state = TourState.RESUME_DOWNLOAD;
        }
        else
        {
            // Reached by a free or unlocked tour with nothing downloaded yet.
            state = TourState.DOWNLOADABLE;
        }
        return state;
    }

    /**
     * A paid or coupon tour stays locked until it is bought or a coupon was used. The purchase is
     * looked up in the current inventory each time.
     */
    private boolean isLocked(boolean hasUsedAppWideCoupon)
    {
        // A tour with no SKU and no coupons is free and never locked.
        if (!isPaid() && !mHasCoupons)
        {
            return false;
        }
        // Either kind of coupon use unlocks the tour, even a paid one, without consulting the
        // inventory.
        if (mUsedCoupon || hasUsedAppWideCoupon)
        {
            return false;
        }
        Inventory inventory = MYTApplication.getApplicationModel().getInventory();
        // Example: a paid tour whose SKU the inventory holds is unlocked. It stays locked with no
        // inventory loaded yet, and so does a coupon-only tour with no coupon used.
        return !(isPaid() && inventory != null && inventory.hasPurchase(mSku));
    }

    /**
     * Null and empty SKUs both count as free.
     */
    private boolean isPaid() { return !TextUtils.isEmpty(mSku); }

    public boolean isDownloaded() { return mDownloaded; }

    /**
     * Set by MYTAppData.markDownloadedTours; not a database column, so each tour object carries
     * its own copy.
     */
    public void setDownloaded(boolean downloaded) { mDownloaded = downloaded; }

    public boolean isUpdateAvailable() { return mUpdateAvailable; }

    public void setUpdateAvailable(boolean updateAvailable) { mUpdateAvailable = updateAvailable; }

    /**
     * Busy flags are checked first in getCurrentState, so setting one overrides the downloaded,
     * locked and resume states until it is cleared.
     */
    public void setInitialisingDownload(boolean initialisingDownload) { mInitialisingDownload = initialisingDownload; }

    public void setDownloading(boolean downloading) { mDownloading = downloading; }

    public void setInstalling(boolean installing) { mInstalling = installing; }

    public void setDeleting(boolean deleting) { mDeleting = deleting; }

    /**
     * Bytes downloaded so far; above 0 while not downloading, the download can be resumed.
     */
    public long getDownloadedSize() { return mDownloadedSize; }

    public void setDownloadedSize(long downloadedSize) { mDownloadedSize = downloadedSize; }

    public boolean hasCoupons() { return mHasCoupons; }

    public boolean isUsedCoupon() { return mUsedCoupon; }

    /**
     * Changes only the in-memory flag; nothing in this class writes the column.
     */
    public void setUsedCoupon(boolean usedCoupon) { mUsedCoupon = usedCoupon; }

    public @Nullable String getSku() { return mSku; }

    /**
     * Returns an empty string instead of null, so callers can set it on a view without a null
     * check.
     */
    public @NonNull String getFormattedPrice() { return mPrice != null ? mPrice : ""; }

    /*
     |==============================================================================================
     | Details
     |==============================================================================================
     */

    public double getDistance() { return mDistance; }

    public boolean isDistanceIsReturn() { return mDistanceIsReturn; }

    public @NonNull String getFormattedDistance(boolean inKm)
    {
        Resources resources = MYTApplication.getContext().getResources();
        // Kilometres are shown as stored and miles are converted, so 5 km is passed to the miles
        // string as 3.106855.
        return inKm ? resources.getString(R.string.tour_distance_km, mDistance)
                    : resources.getString(R.string.tour_distance_miles, mDistance * MILES_PER_KM);
    }

    public @Nullable MYTUtil.TourType getTourType() { return MYTUtil.TourType.getTypeForKey(mTourType); }

    public @Nullable MYTUtil.WalkingTourSubType getTourSubType() { return MYTUtil.WalkingTourSubType.getTypeForKey(mTourSubType); }

    /**
     * For example "30 min – 1 h 30 min"; one value when both ends are equal or only one is given,
     * and "" when the tour gives no length.
     */
    public @NonNull String getFormattedTourDurationRange()
    {
        return formatRange(R.string.tour_length_range, false);
    }

    /**
     * Same range as getFormattedTourDurationRange, but built from plural resources, so units are
     * spelled out for accessibility services.
     */
    public @NonNull CharSequence getFormattedTourDurationRangeForContentDescription()
    {
        return formatRange(R.string.tour_length_range_description, true);
    }

    private @NonNull String formatRange(int rangeStringId, boolean longForm)
    {
        Resources resources = MYTApplication.getContext().getResources();
        String min = formatLength(resources, mLengthDaysMin, mLengthHoursMin, mLengthMinutesMin, longForm);
        String max = formatLength(resources, mLengthDaysMax, mLengthHoursMax, mLengthMinutesMax, longForm);
        // Example: a min of 30 minutes and a max of 1 hour 30 minutes produce two different
        // non-empty strings joined by the range resource; a missing min returns max alone, so with
        // no lengths at all the result is empty.
        if (min.isEmpty() || min.equals(max))
        {
            return max;
        }
        else if (max.isEmpty())
        {
            return min;
        }
        // Both ends are present and different, so the range resource receives min, then max.
        return resources.getString(rangeStringId, min, max);
    }

    /**
     * Builds up to three parts, days then hours then minutes, and joins them with spaces. With
     * longForm the plural resources choose the wording for the count; otherwise the short
     * resources do. Example: days null, hours 1 and minutes 30 give two parts, while all null or
     * zero give an empty string.
     */
    private static @NonNull String formatLength(Resources resources, Integer days, Integer hours, Integer minutes, boolean longForm)
    {
        List<String> parts = new ArrayList<>();
        if (days != null && days > 0)
        {
            parts.add(longForm ? resources.getQuantityString(R.plurals.tour_length_days, days, days) : resources.getString(R.string.tour_length_days_short, days));
        }
        if (hours != null && hours > 0)
        {
            parts.add(longForm ? resources.getQuantityString(R.plurals.tour_length_hours, hours, hours) : resources.getString(R.string.tour_length_hours_short, hours));
        }
        if (minutes != null && minutes > 0)
        {
            parts.add(longForm ? resources.getQuantityString(R.plurals.tour_length_minutes, minutes, minutes) : resources.getString(R.string.tour_length_minutes_short, minutes));
        }
        // An empty parts list joins to an empty string, which formatRange treats as a missing end.
        return TextUtils.join(" ", parts);
    }

    public @NonNull CharSequence getFormattedDownloadSize()
    {
        // Example: a size of 5242880 bytes is passed as 5.0 megabytes to the format string.
        return MYTApplication.getContext().getString(R.string.tour_download_size, mSize / BYTES_PER_MB);
    }

    public @NonNull CharSequence getFormattedResumeDownloadSize()
    {
        // Both values are in megabytes, downloaded first: 2621440 of 5242880 bytes passes 2.5 and
        // 5.0.
        return MYTApplication.getContext().getString(R.string.tour_resume_download_size, mDownloadedSize / BYTES_PER_MB, mSize / BYTES_PER_MB);
    }

    public @Nullable String getAudioPreview() { return mAudioPreview; }

    /**
     * Makes relative header, thumb and audio preview URLs absolute against the content server.
     */
    void resolveServerUrls(@NonNull String baseUrl)
    {
        // Called by MYTAppData.loadPackaged for each catalogue tour; package-private, so only code
        // in this package rewrites the URLs.
        mHeaderImagePhone = resolveUrl(baseUrl, mHeaderImagePhone);
        mHeaderImageLandscape = resolveUrl(baseUrl, mHeaderImageLandscape);
        mHeaderImagePortrait = resolveUrl(baseUrl, mHeaderImagePortrait);
        mThumbImageLarge = resolveUrl(baseUrl, mThumbImageLarge);
        mAudioPreview = resolveUrl(baseUrl, mAudioPreview);
    }

    private static @Nullable String resolveUrl(@NonNull String baseUrl, @Nullable String url)
    {
        // Null, empty and already absolute values (containing a scheme separator) pass through
        // unchanged. Others are appended to baseUrl with no separator added, so for a value like
        // images/a.jpg the base must end with a slash.
        return TextUtils.isEmpty(url) || url.contains("://") ? url : baseUrl + url;
    }

    /*
     |==============================================================================================
     | Colours ("#RRGGBB", null when not given)
     |==============================================================================================
     */

    public @Nullable String getPageBackgroundColor() { return mPageBackgroundColor; }

    public @Nullable String getTitleBarColor() { return mTitleBarColor; }

    public @Nullable String getTextColor() { return mTextColor; }

    public @Nullable String getAccentColor() { return mAccentColor; }

    public @Nullable String getDownloadButtonColor() { return mDownloadButtonColor; }

    public @Nullable String getStartButtonColor() { return mStartButtonColor; }

    public @Nullable String getDeleteButtonColor() { return mDeleteButtonColor; }

    public @Nullable String getCouponButtonColor() { return mCouponButtonColor; }

    /*
     |==============================================================================================
     | Settings
     |==============================================================================================
     */

    public boolean isKeypadEnabled() { return mKeypadEnabled; }

    public int getKeypadNumDigits() { return mKeypadNumDigits; }

    public @Nullable Boolean isGeofencesEnabled() { return mGeofencesEnabled; }

    /**
     * In memory only; UpdateTourGeofencesDBAsyncTask writes the column.
     */
    public void setGeofencesEnabled(@Nullable Boolean geofencesEnabled) { mGeofencesEnabled = geofencesEnabled; }

    public @Nullable Boolean isAutoPlayStopAudio() { return mAutoPlayStopAudio; }

    /**
     * Sets the field only; nothing in this class writes it to the database.
     */
    public void setAutoPlayStopAudio(@Nullable Boolean autoPlayStopAudio) { mAutoPlayStopAudio = autoPlayStopAudio; }

    /*
     |==============================================================================================
     | Stops
     |==============================================================================================
     */

    /**
     * Every stop read with the tour, sub-stops included, in XML or database order.
     */
    public @NonNull List<MYTTourStop> getAllTourStops()
    {
        // A new list on every call, so callers may reorder or trim it without touching the stop
        // collection.
        List<MYTTourStop> stops = new ArrayList<>();
        if (!JSAArrayUtil.isEmpty(mRelatedTourStops))
        {
            stops.addAll(mRelatedTourStops);
        }
        return stops;
    }

    /**
     * The top-level stops sorted by position; sub-stops are reached through their parent. The
     * list is built once.
     */
    public @NonNull List<MYTTourStop> getTourStops()
    {
        // The cache is filled on the first call and never rebuilt, so stops added to the
        // underlying collection later don't appear. The returned list is the cache itself, so
        // changes a caller makes to it persist.
        if (mTourStops == null)
        {
            mTourStops = new ArrayList<>();
            for (MYTTourStop tourStop : getAllTourStops())
            {
                if (!tourStop.isSubStop())
                {
                    mTourStops.add(tourStop);
                }
            }
            // Uses MYTTourStop's natural ordering, so MYTTourStop must implement Comparable.
            Collections.sort(mTourStops);
        }
        return mTourStops;
    }

    /**
     * Attachments read from the XML; empty for a tour read from the database.
     */
    public @NonNull List<MYTTourStopAttachment> getAttachments()
    {
        return mAttachments != null ? mAttachments : new ArrayList<MYTTourStopAttachment>();
    }

    /**
     * Compared by version group id, so a copy of the last stop also counts.
     */
    public boolean isLastStop(MYTTourStop tourStop)
    {
        List<MYTTourStop> tourStops = getTourStops();
        // An empty stop list gives false for any stop.
        return !tourStops.isEmpty() && tourStops.get(tourStops.size() - 1).getVersionGroupId() == tourStop.getVersionGroupId();
    }

    /**
     * The number of top-level stops shown on the map, which are the numbered ones.
     */
    public int getStopCount()
    {
        // Example: five top-level stops of which four are points on the map give 4; sub-stops are
        // never counted, since getTourStops leaves them out.
        int count = 0;
        for (MYTTourStop tourStop : getTourStops())
        {
            if (tourStop.isPointOnMap())
            {
                count++;
            }
        }
        return count;
    }

    /*
    |==============================================================================================
    | Parcelable Handling
    |==============================================================================================
    */

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    /**
     * The stops are not written: screens that need them read the tour from the database. The read
     * order in MYTTour(Parcel) must match this one field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Each boolean is written as a byte, 1 or 0, and read back by comparing with 0.
        dest.writeInt(this.mVersionGroupID);
        dest.writeInt(this.mID);
        dest.writeString(this.mName);
        dest.writeString(this.mDescription);
        dest.writeInt(this.mPointCount);
        dest.writeByte(this.mHasAudio ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mVideoCount);
        dest.writeLong(this.mSize);
        dest.writeString(this.mHeaderImagePhone);
        dest.writeString(this.mHeaderImageLandscape);
        dest.writeString(this.mHeaderImagePortrait);
        dest.writeString(this.mThumbImageLarge);
        dest.writeString(this.mSku);
        dest.writeString(this.mPrice);
        dest.writeString(this.mPageBackgroundColor);
        dest.writeString(this.mTitleBarColor);
        dest.writeString(this.mTextColor);
        dest.writeString(this.mAccentColor);
        dest.writeString(this.mDownloadButtonColor);
        dest.writeString(this.mStartButtonColor);
        dest.writeString(this.mDeleteButtonColor);
        dest.writeString(this.mTileFileExtension);
        dest.writeByte(this.mHasCoupons ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mUsedCoupon ? (byte) 1 : (byte) 0);
        dest.writeString(this.mCouponButtonColor);
        dest.writeDouble(this.mDistance);
        dest.writeByte(this.mDistanceIsReturn ? (byte) 1 : (byte) 0);
        dest.writeString(this.mTourType);
        dest.writeString(this.mTourSubType);
        // writeValue keeps a null Integer or Boolean distinct from 0 or false; the constructor
        // reads these back with readValue in the same order.
        dest.writeValue(this.mLengthMinutesMin);
        dest.writeValue(this.mLengthHoursMin);
        dest.writeValue(this.mLengthDaysMin);
        dest.writeValue(this.mLengthMinutesMax);
        dest.writeValue(this.mLengthHoursMax);
        dest.writeValue(this.mLengthDaysMax);
        dest.writeValue(this.mGeofencesEnabled);
        dest.writeValue(this.mAutoPlayStopAudio);
        dest.writeByte(this.mUseAppColorScheme ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mKeypadEnabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mKeypadNumDigits);
        dest.writeString(this.mAudioPreview);
        // Run-time download flags and progress are included, so a tour handed to another screen
        // keeps its current state.
        dest.writeByte(this.mDownloaded ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mUpdateAvailable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mInitialisingDownload ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mDownloading ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mInstalling ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mDeleting ? (byte) 1 : (byte) 0);
        dest.writeLong(this.mDownloadedSize);
    }

    /**
     * Used through CREATOR. It reads every field that writeToParcel wrote, in the same order, so
     * adding a field means adding it at the same place in both.
     */
    protected MYTTour(Parcel in)
    {
        this.mVersionGroupID = in.readInt();
        this.mID = in.readInt();
        this.mName = in.readString();
        this.mDescription = in.readString();
        this.mPointCount = in.readInt();
        this.mHasAudio = in.readByte() != 0;
        this.mVideoCount = in.readInt();
        this.mSize = in.readLong();
        this.mHeaderImagePhone = in.readString();
        this.mHeaderImageLandscape = in.readString();
        this.mHeaderImagePortrait = in.readString();
        this.mThumbImageLarge = in.readString();
        this.mSku = in.readString();
        this.mPrice = in.readString();
        this.mPageBackgroundColor = in.readString();
        this.mTitleBarColor = in.readString();
        this.mTextColor = in.readString();
        this.mAccentColor = in.readString();
        this.mDownloadButtonColor = in.readString();
        this.mStartButtonColor = in.readString();
        this.mDeleteButtonColor = in.readString();
        this.mTileFileExtension = in.readString();
        this.mHasCoupons = in.readByte() != 0;
        this.mUsedCoupon = in.readByte() != 0;
        this.mCouponButtonColor = in.readString();
        this.mDistance = in.readDouble();
        this.mDistanceIsReturn = in.readByte() != 0;
        this.mTourType = in.readString();
        this.mTourSubType = in.readString();
        // Integer's and Boolean's class loader is enough here, since readValue only has to rebuild
        // platform types.
        this.mLengthMinutesMin = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mLengthHoursMin = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mLengthDaysMin = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mLengthMinutesMax = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mLengthHoursMax = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mLengthDaysMax = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mGeofencesEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mAutoPlayStopAudio = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mUseAppColorScheme = in.readByte() != 0;
        this.mKeypadEnabled = in.readByte() != 0;
        this.mKeypadNumDigits = in.readInt();
        this.mAudioPreview = in.readString();
        this.mDownloaded = in.readByte() != 0;
        this.mUpdateAvailable = in.readByte() != 0;
        this.mInitialisingDownload = in.readByte() != 0;
        this.mDownloading = in.readByte() != 0;
        this.mInstalling = in.readByte() != 0;
        this.mDeleting = in.readByte() != 0;
        this.mDownloadedSize = in.readLong();
    }

    /**
     * Required by Parcelable; Android uses it to rebuild tours and arrays of tours from a parcel.
     */
    public static final Parcelable.Creator<MYTTour> CREATOR = new Parcelable.Creator<MYTTour>()
    {
        @Override
        public MYTTour createFromParcel(Parcel source) {return new MYTTour(source);}

        @Override
        public MYTTour[] newArray(int size) {return new MYTTour[size];}
    };
}
