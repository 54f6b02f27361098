/*
 * Loads the app's packaged configuration: loadPackaged parses the XML asset into this object
 * through Simple XML, makes the catalogue tours' media URLs absolute, flags the tours already in
 * the database, then parses the geofence JSON and upserts it into the geofence table. Only a
 * failed XML read makes it return null. Later failures are logged, reported through MYTRaygunUtil
 * and skipped, so callers get a partly filled object instead. The list getters never return null,
 * and the colour getters pass through whatever the XML held.
 */
package com.alsanix.android.eo.object;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.server.model.MYTJsonGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

import org.simpleframework.xml.core.Persister;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data packaged with the app: the app colours, the tour catalogue, the collection list and the
 * date they were updated (assets/app_data.xml, simple-xml), plus the app geofences
 * (assets/app_geofences.json, a JSON array of MYTJsonGeoFence).
 */
@org.simpleframework.xml.Root(name = "app-data", strict = false)
public class MYTAppData
{
    private static final String TAG = "MYTAppData";

    /**
     * Asset file names opened through the context's assets; a missing file ends up in the matching
     * catch in loadPackaged.
     */
    public static final String APP_DATA_ASSET = "app_data.xml";
    public static final String APP_GEOFENCES_ASSET = "app_geofences.json";

    /**
     * MYTUtil.TIME_FORMAT, UTC.
     */
    @org.simpleframework.xml.Element(name = "updated-at", required = false)
    private String mUpdatedAt;

    /**
     * Each colour element sits inside a colors element, which the Path annotation maps, rather
     * than directly under app-data.
     */
    @org.simpleframework.xml.Element(name = "page-background-color", required = false)
    @org.simpleframework.xml.Path("colors")
    private String mPageBackgroundColor;

    @org.simpleframework.xml.Element(name = "title-bar-color", required = false)
    @org.simpleframework.xml.Path("colors")
    private String mTitleBarColor;

    @org.simpleframework.xml.Element(name = "text-color", required = false)
    @org.simpleframework.xml.Path("colors")
    private String mTextColor;

    @org.simpleframework.xml.Element(name = "accent-color", required = false)
    @org.simpleframework.xml.Path("colors")
    private String mAccentColor;

    @org.simpleframework.xml.Element(name = "download-button-color", required = false)
    @org.simpleframework.xml.Path("colors")
    private String mDownloadButtonColor;

    @org.simpleframework.xml.Element(name = "start-button-color", required = false)
    @org.simpleframework.xml.Path("colors")
    private String mStartButtonColor;

    @org.simpleframework.xml.Element(name = "delete-button-color", required = false)
    @org.simpleframework.xml.Path("colors")
    private String mDeleteButtonColor;

    @org.simpleframework.xml.Element(name = "coupon-button-color", required = false)
    @org.simpleframework.xml.Path("colors")
    private String mCouponButtonColor;

    /**
     * Catalogue entries, which carry no stops; their downloaded and update flags are filled in by
     * markDownloadedTours after parsing.
     */
    @org.simpleframework.xml.ElementList(name = "tours", required = false)
    private List<MYTTour> mTours;

    @org.simpleframework.xml.ElementList(name = "collections", required = false)
    private List<AppCollection> mCollections;

    /**
     * Not mapped to XML; set only by loadPackaged from the JSON asset.
     */
    private List<MYTJsonGeoFence> mGeofences;

    /**
     * Simple XML creates instances reflectively through this no-argument constructor.
     */
    public MYTAppData() { }

    /**
     * Reads both assets, marks the catalogue tours already downloaded and stores the app
     * geofences in the database. Returns null, after reporting, when the app data can't be read;
     * unreadable geofences are reported and skipped.
     */
    public static @Nullable MYTAppData loadPackaged(@NonNull Context context)
    {
        MYTAppData appData;
        try
        {
            InputStream inputStream = context.getAssets().open(APP_DATA_ASSET);
            try
            {
                // Strict mode is off, so elements the class doesn't map are skipped instead of
                // failing the read.
                appData = new Persister().read(MYTAppData.class, inputStream, false);
            }
            finally
            {
                // Closed in finally so a parse failure doesn't leave the asset stream open; the
                // exception still reaches the outer catch.
                inputStream.close();
            }
        }
        catch (Exception exception)
        {
            Log.e(TAG, "Unable to read " + APP_DATA_ASSET, exception);
            MYTRaygunUtil.sendException(exception);
            // Null is the only sign of failure here, so callers must check before using the
            // result.
            return null;
        }

        // URLs are made absolute before anything else reads the tours, so every later user of
        // these objects sees full addresses.
        String baseUrl = context.getString(R.string.server_base_url);
        for (MYTTour tour : appData.getTours())
        {
            tour.resolveServerUrls(baseUrl);
        }

        try
        {
            // A failure here leaves tours not yet reached with their default flags, not downloaded
            // and no update, and loading goes on.
            markDownloadedTours(appData.getTours());
        }
        catch (Exception exception)
        {
            Log.e(TAG, "Unable to read the stored tours", exception);
            MYTRaygunUtil.sendException(exception);
        }

        // Assigned before reading so the list is non-null even when the JSON is missing or
        // malformed; in that case it stays empty and nothing is stored.
        appData.mGeofences = new ArrayList<>();
        try
        {
            InputStream inputStream = context.getAssets().open(APP_GEOFENCES_ASSET);
            try
            {
                appData.mGeofences.addAll(Arrays.asList(new ObjectMapper().readValue(inputStream, MYTJsonGeoFence[].class)));
            }
            finally
            {
                inputStream.close();
            }
            // Runs only after the parse succeeded and the stream closed; if storing fails partway,
            // the list still holds every parsed fence though only some reached the table.
            storeGeofences(appData.mGeofences);
        }
        catch (Exception exception)
        {
            Log.e(TAG, "Unable to read or store " + APP_GEOFENCES_ASSET, exception);
            MYTRaygunUtil.sendException(exception);
        }
        return appData;
    }

    /**
     * A catalogue tour with a stored row is downloaded; when the stored version (id) differs from
     * the catalogue's, an update is available.
     */
    private static void markDownloadedTours(@NonNull List<MYTTour> tours) throws Exception
    {
        Dao<MYTTour, ?> dao = MYTApplication.getDbHelper().getTable(MYTTour.class);
        // Raw query returning just the two columns as strings, so no full tour objects with their
        // eager stop collections are built.
        GenericRawResults<String[]> rows = dao.queryBuilder().selectColumns(MYTTour.VERSION_GROUP_ID_COLUMN, MYTTour.ID_COLUMN).queryRaw();
        try
        {
            for (String[] row : rows)
            {
                // A null or non-numeric column makes parseInt throw, which ends the loop and is
                // caught in loadPackaged.
                int versionGroupId = Integer.parseInt(row[0]);
                int storedId = Integer.parseInt(row[1]);
                for (MYTTour tour : tours)
                {
                    if (tour.mVersionGroupID == versionGroupId)
                    {
                        tour.setDownloaded(true);
                        // Example: a stored row with version group 7 and id 41, matched against a
                        // catalogue tour with group 7 and id 42, marks it downloaded with an
                        // update available; had id 42 been stored, no update would be flagged.
                        tour.setUpdateAvailable(tour.mID != storedId);
                    }
                }
            }
        }
        finally
        {
            // Closed in finally so the underlying database cursor is released even when parsing a
            // row throws.
            rows.close();
        }
    }

    /**
     * A fence already stored keeps its triggered flag; its other values are replaced.
     */
    private static void storeGeofences(@NonNull List<MYTJsonGeoFence> geofences) throws Exception
    {
        // Unchecked cast so queryForId and createOrUpdate can be called with the fence's unique id
        // as key.
        Dao<MYTDbGeoFence, Integer> dao = (Dao<MYTDbGeoFence, Integer>) MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
        for (MYTJsonGeoFence jsonGeoFence : geofences)
        {
            MYTDbGeoFence stored = dao.queryForId(jsonGeoFence.getUniqueId());
            MYTDbGeoFence geoFence = new MYTDbGeoFence(jsonGeoFence);
            // Example: a fence stored with triggered true keeps true after its new values are
            // written; a fence not stored yet starts untriggered.
            geoFence.setTriggered(stored != null && stored.isTriggered());
            // Inserts when no row has this id; otherwise it replaces the row with the JSON values
            // plus the kept flag.
            dao.createOrUpdate(geoFence);
        }
    }

    public @Nullable String getUpdatedAt() { return mUpdatedAt; }

    /**
     * A fresh empty list is returned each time the XML had no tours, so adding to it changes
     * nothing held here.
     */
    public @NonNull List<MYTTour> getTours() { return mTours != null ? mTours : new ArrayList<MYTTour>(); }

    public @NonNull List<AppCollection> getCollections() { return mCollections != null ? mCollections : new ArrayList<AppCollection>(); }

    public @NonNull List<MYTJsonGeoFence> getGeofences() { return mGeofences != null ? mGeofences : new ArrayList<MYTJsonGeoFence>(); }

    /*
     |==============================================================================================
     | App colours ("#RRGGBB", null when not given)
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

    /**
     * One entry of the collection list: the collection without its items.
     */
    @org.simpleframework.xml.Root(name = "collection", strict = false)
    public static class AppCollection
    {
        /**
         * Required: a collection entry without an id fails the whole read, and loadPackaged then
         * returns null.
         */
        @org.simpleframework.xml.Element(name = "id", required = true)
        private Integer mId;

        @org.simpleframework.xml.Element(name = "name", required = false)
        private String mName;

        @org.simpleframework.xml.Element(name = "display-order", required = false)
        private Integer mDisplayOrder;

        /**
         * MYTUtil.TIME_FORMAT, UTC.
         */
        @org.simpleframework.xml.Element(name = "updated-at", required = false)
        private String mUpdatedAt;

        public AppCollection() { }

        public Integer getId() { return mId; }

        public String getName() { return mName; }

        public Integer getDisplayOrder() { return mDisplayOrder; }

        public String getUpdatedAt() { return mUpdatedAt; }
    }
}
