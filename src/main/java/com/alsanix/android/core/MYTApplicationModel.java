/*
 * Holds the state shared by screens, services and background jobs: the tour catalogue from
 * packaged data, download progress, the purchase inventory, colour palettes, the current tour's
 * stops and geofence records, and the collections loading status. Setters whose changes screens
 * show fire a property-change event through dispatchEvent, which always delivers on the main
 * thread, at once or by a post. Changes that affect geofences, namely the current stops, the
 * per-tour switch and the global settings switch, all start the monitor job again. The
 * first-launch flag, parsing queue, coupon flag and last update time are kept in the model's own
 * preferences file, while the per-tour fence records live only in memory and are cleared when the
 * tour ends.
 */
package com.alsanix.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.job.MYTMonitorGeofencesJob;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceLogListener;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.billing.Inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * The app state shared by every screen and service. Property changes go to the registered
 * listeners on the main thread. The settings are read from the default SharedPreferences, and the
 * model's own lasting state is kept in its own preferences file.
 */
public class MYTApplicationModel {

    /**
     * MYTApplication also stores its last seen version code in this file.
     */
    public static final String PREFERENCES_NAME = "MYTApplicationModel";

    /**
     * Default SharedPreferences keys written by the settings screen.
     */
    public static final String GEOFENCES_ENABLED_PREFERENCE = "geofences_enabled_preference";
    public static final String AUTO_PLAY_STOP_AUDIO_PREFERENCE = "auto_play_stop_audio_preference";

    /**
     * Keys in the model's own preferences file, apart from the settings keys above.
     */
    private static final String FIRST_COLLECTIONS_LAUNCH_KEY = "first_collections_launch";
    private static final String COLLECTION_PARSING_QUEUE_KEY = "collection_parsing_queue";
    private static final String LAST_COLLECTIONS_UPDATE_TIME_KEY = "last_collections_update_time";
    private static final String USED_APP_WIDE_COUPON_KEY = "used_app_wide_coupon";

    /**
     * The application context, so the long-lived model never holds a screen.
     */
    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final SharedPreferences mSettings;
    /**
     * Used to move events raised on worker threads onto the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * A set, so a listener registered twice gets each event once.
     */
    private final Set<JSAOnEventListener<JSAPropertyChangeEvent>> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Copy-on-write, so a list can be copied or looped over while another thread adds or removes;
     * duplicates are kept out by the add methods, not by the list itself.
     */
    private final List<MYTTourGeofenceListener> mGeofenceListeners = new CopyOnWriteArrayList<>();
    private final List<MYTGeofenceLogListener> mGeofenceLogListeners = new CopyOnWriteArrayList<>();

    /**
     * Null when no packaged data could be loaded; the tour list then starts empty.
     */
    private final @Nullable MYTAppData mAppData;
    private final List<MYTTour> mTours = new CopyOnWriteArrayList<>();
    /**
     * Keyed by version group id; concurrent, so updates and reads from different threads need no
     * lock.
     */
    private final Map<Integer, Integer> mDownloadPercentages = new ConcurrentHashMap<>();
    private final MYTColorPalette mColorPalette;
    private volatile MYTColorPalette mTourColorPalette;
    private volatile Inventory mInventory;

    private volatile MYTTour mCurrentTour;
    private final List<MYTTourStop> mCurrentTourStops = new CopyOnWriteArrayList<>();
    private volatile Boolean mCurrentTourGeofencesEnabled;

    /**
     * Touched from the beacon ranging thread and the main thread, so each is used only while
     * holding its own lock.
     */
    private final List<TriggeredTourStopGeofence> mTriggeredTourStopGeofences = new ArrayList<>();
    /**
     * LinkedHashMap keeps the order in which fences were first added.
     */
    private final Map<Integer, MYTTourStop> mCloselyMonitoredFences = new LinkedHashMap<>();
    private final Set<Integer> mGeofenceLineEventsForBoxA = new HashSet<>();

    private volatile Boolean mHasCollections;
    private volatile boolean mIsCheckingForUpdates = true;
    private volatile String mInitialisationMessage;
    private volatile boolean mIsDownloadingCollections;
    /**
     * Only ever replaced, by setDownloadingCollections, and not changed in place, so a reader
     * holding the old list is unaffected.
     */
    private volatile ArrayList<Integer> mDownloadingCollections = new ArrayList<>();
    private volatile boolean mIsParsingCollectionItems;

    /**
     * SharedPreferences keeps its listeners weakly, so this one is held here.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the geofences switch restarts the monitor job; other settings, such as auto
            // play, are read straight from the settings whenever their getter is called.
            if (GEOFENCES_ENABLED_PREFERENCE.equals(key)) {
                startMonitorGeofencesJob();
            }
        }
    };

    public MYTApplicationModel(@NonNull Context context) {
        // The application context is taken even when one is passed, so the model can never hold an
        // activity.
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSettings.registerOnSharedPreferenceChangeListener(mSettingsListener);

        // The catalogue starts with the packaged tours; notifyTourUpdated later replaces entries
        // by version group id.
        mAppData = MYTAppData.loadPackaged(mContext);
        if (mAppData != null) {
            mTours.addAll(mAppData.getTours());
        } else if (MYTApplication.isDebugging()) {
            JSALogUtil.e("MYTApplicationModel - no packaged app data");
        }
        // Built whether or not packaged data exists, so getColorPalette never returns null.
        mColorPalette = new MYTColorPalette(mAppData);
    }

    ///////////////////////////
    // Events
    ///////////////////////////

    public void registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        mListeners.remove(listener);
    }

    private void dispatchEvent(String propertyName, Object value) {
        final JSAPropertyChangeEvent event = new JSAPropertyChangeEvent(propertyName, value);
        // On the main thread, listeners run at once inside the caller's call. From any other
        // thread the event is posted, so listeners see it later and after events posted earlier.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverEvent(event);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliverEvent(event);
                }
            });
        }
    }

    private void deliverEvent(JSAPropertyChangeEvent event) {
        // The copy-on-write set lets a listener unregister itself during delivery without
        // disturbing the loop.
        for (JSAOnEventListener<JSAPropertyChangeEvent> listener : mListeners) {
            listener.onEvent(event);
        }
    }

    public void dispatchWifiConnected() {
        // Carries no value: the property name alone is the event.
        dispatchEvent("EVENT_WIFI_CONNECTED", null);
    }

    ///////////////////////////
    // Palettes
    ///////////////////////////

    public @NonNull MYTColorPalette getColorPalette() {
        return mColorPalette;
    }

    public void setTourColorPalette(MYTColorPalette tourColorPalette) {
        mTourColorPalette = tourColorPalette;
        dispatchEvent("event_tour_colors_loaded", tourColorPalette);
    }

    /**
     * The palette last stored, null before any tour palette was set.
     */
    public @Nullable MYTColorPalette getTourColorPalette(boolean reload) {
        return mTourColorPalette;
    }

    /**
     * The palette of the given tour. The stored one is read again from the tour when reload is
     * set, when none is stored, or when it belongs to another tour (for example a screen of an
     * earlier tour coming back into view).
     */
    public @Nullable MYTColorPalette getTourColorPalette(boolean reload, @Nullable MYTTour tour) {
        MYTColorPalette palette = mTourColorPalette;
        // Example: with a stored palette for tour 12, asking for tour 15 builds a palette for 15
        // and stores it. With a null tour the stored palette comes back unchanged, even when that
        // is null.
        if (tour != null && (reload || palette == null || palette.getTourVersionGroupId() == null
                || palette.getTourVersionGroupId() != tour.mVersionGroupID)) {
            palette = new MYTColorPalette(tour, mAppData);
            // The rebuilt palette replaces the stored one without firing an event, unlike
            // setTourColorPalette.
            mTourColorPalette = palette;
        }
        return palette;
    }

    ///////////////////////////
    // Tours, downloads, purchases
    ///////////////////////////

    public @Nullable MYTAppData getAppData() {
        return mAppData;
    }

    public @Nullable String getPackagedDataUpdatedAtDate() {
        return mAppData != null ? mAppData.getUpdatedAt() : null;
    }

    public @NonNull List<MYTTour> getTours() {
        // A copy, so callers can sort or change it without touching the catalogue.
        return new ArrayList<>(mTours);
    }

    public @Nullable MYTTour getTour(int versionGroupId) {
        // Linear search where the first match wins; null when no tour has the id.
        for (MYTTour tour : mTours) {
            if (tour.mVersionGroupID == versionGroupId) {
                return tour;
            }
        }
        return null;
    }

    /**
     * Puts the tour in the catalogue in place of the entry with the same version group id (or
     * adds it), then fires "event_tour_updated".
     */
    public void notifyTourUpdated(@NonNull MYTTour tour) {
        // The lock on the list makes find-and-replace one step against other notifyTourUpdated
        // calls; plain reads of the copy-on-write list don't take it.
        synchronized (mTours) {
            MYTTour oldTour = getTour(tour.mVersionGroupID);
            if (oldTour != null) {
                // Replaced in place rather than removed and re-added, so the tour keeps its
                // position in the catalogue.
                mTours.set(mTours.indexOf(oldTour), tour);
            } else {
                mTours.add(tour);
            }
        }
        // Fired after the lock is released, so listeners never run while it is held.
        dispatchEvent("event_tour_updated", tour);
    }

    public int getDownloadPercentage(@NonNull MYTTour tour) {
        Integer percentage = mDownloadPercentages.get(tour.mVersionGroupID);
        // Example: with no entry yet this gives 0; after setDownloadPercentage(tour, 40) it gives
        // 40.
        return percentage != null ? percentage : 0;
    }

    public void setDownloadPercentage(@NonNull MYTTour tour, int percentage) {
        mDownloadPercentages.put(tour.mVersionGroupID, percentage);
        // The event's value is the tour, not the number; the number is read back through
        // getDownloadPercentage.
        dispatchEvent("download_percentage", tour);
    }

    public boolean hasUsedAppWideCoupon() {
        // False until set, since a fresh preferences file has no entry.
        return mPreferences.getBoolean(USED_APP_WIDE_COUPON_KEY, false);
    }

    public void setHasUsedAppWideCoupon(boolean hasUsedAppWideCoupon) {
        // apply writes to disk in the background, but the next read in this process already sees
        // the new value.
        mPreferences.edit().putBoolean(USED_APP_WIDE_COUPON_KEY, hasUsedAppWideCoupon).apply();
    }

    public @Nullable Inventory getInventory() {
        return mInventory;
    }

    public void setInventory(@NonNull Inventory inventory) {
        mInventory = inventory;
        // Stored before the event fires, so a listener calling getInventory gets the new
        // inventory.
        dispatchEvent("event_inventory_updated", inventory);
    }

    ///////////////////////////
    // Current tour and geofences
    ///////////////////////////

    public void setCurrentTour(MYTTour currentTour) {
        // Neither fires an event nor restarts monitoring; only the stops setter and the per-tour
        // switch restart it.
        mCurrentTour = currentTour;
    }

    /**
     * Null leaves the tour: its stops, triggered stops, closely monitored fences and box A
     * records are cleared. Either way the monitored geofences are registered again.
     */
    public void setCurrentTourStops(@Nullable List<MYTTourStop> tourStops) {
        // Cleared in both cases, so a new list fully replaces the old one. Passing a list, even
        // one for another tour, keeps the triggered, closely monitored and box A records; only
        // null clears them.
        mCurrentTourStops.clear();
        if (tourStops != null) {
            mCurrentTourStops.addAll(tourStops);
        } else {
            synchronized (mTriggeredTourStopGeofences) {
                mTriggeredTourStopGeofences.clear();
            }
            synchronized (mCloselyMonitoredFences) {
                mCloselyMonitoredFences.clear();
            }
            synchronized (mGeofenceLineEventsForBoxA) {
                mGeofenceLineEventsForBoxA.clear();
            }
        }
        // Restarted after the stops change, so the job is started with the new list already in
        // place.
        startMonitorGeofencesJob();
    }

    /**
     * The current tour's top-level stops whose geofence is enabled. Never null.
     */
    public @NonNull List<MYTGeoFence> getCurrentTourGeofences() {
        List<MYTGeoFence> geoFences = new ArrayList<>();
        // Example: stops A (enabled) and B (disabled) give a list holding only A. Each stop is
        // added as the fence itself.
        for (MYTTourStop tourStop : mCurrentTourStops) {
            if (tourStop.isGeofenceEnabled()) {
                geoFences.add(tourStop);
            }
        }
        return geoFences;
    }

    public void setCurrentTourGeofencesEnabled(@Nullable Boolean geofencesEnabled) {
        // Like a change of stops, a change of this switch restarts monitoring.
        mCurrentTourGeofencesEnabled = geofencesEnabled;
        startMonitorGeofencesJob();
    }

    /**
     * Null means the tour doesn't set it, and the global setting applies.
     */
    public @Nullable Boolean getCurrentTourGeofencesEnabled() {
        return mCurrentTourGeofencesEnabled;
    }

    public boolean getGlobalTourGeofencesEnabled() {
        // False when the settings screen never wrote it.
        return mSettings.getBoolean(GEOFENCES_ENABLED_PREFERENCE, false);
    }

    public boolean getGlobalAutoPlayStopAudioForGeofence() {
        // True when never written, unlike the geofences switch, which is off by default.
        return mSettings.getBoolean(AUTO_PLAY_STOP_AUDIO_PREFERENCE, true);
    }

    /**
     * Registers the stored and current-tour geofences again on a worker thread.
     */
    public void startMonitorGeofencesJob() {
        // Called at app start, on a change of the geofences setting, of the current stops and of
        // the per-tour switch.
        JSABackgroundJob.start(mContext, MYTMonitorGeofencesJob.class, null);
    }

    /**
     * A stop already triggered keeps its place, so the list stays in first-trigger order.
     */
    public void addTriggeredTourStopGeofence(@NonNull MYTTourStop tourStop) {
        synchronized (mTriggeredTourStopGeofences) {
            // Matched by unique id rather than by object, so one stop loaded twice counts once.
            // Example: triggers for ids 4, 7 and 4 leave entries for 4 and 7.
            for (TriggeredTourStopGeofence triggered : mTriggeredTourStopGeofences) {
                if (triggered.getStopId() == tourStop.getUniqueId()) {
                    return;
                }
            }
            // Only the id and title are kept, not the stop object.
            mTriggeredTourStopGeofences.add(new TriggeredTourStopGeofence(tourStop.getUniqueId(), tourStop.getTitle()));
        }
    }

    /**
     * A copy, oldest first: callers may change it without changing the model.
     */
    public @NonNull List<TriggeredTourStopGeofence> getTriggeredTourStopGeofences() {
        synchronized (mTriggeredTourStopGeofences) {
            return new ArrayList<>(mTriggeredTourStopGeofences);
        }
    }

    /**
     * Keyed by the stop's unique id, because adds and removes come with stop objects from
     * different loads.
     */
    public void addCloselyMonitoredFence(@NonNull MYTTourStop tourStop) {
        synchronized (mCloselyMonitoredFences) {
            // Putting an id that is already present replaces the stored stop but keeps its place
            // in the insertion order, as LinkedHashMap does.
            mCloselyMonitoredFences.put(tourStop.getUniqueId(), tourStop);
        }
    }

    public void removeCloselyMonitoredFence(@NonNull MYTTourStop tourStop) {
        synchronized (mCloselyMonitoredFences) {
            // Removing an id that isn't present does nothing.
            mCloselyMonitoredFences.remove(tourStop.getUniqueId());
        }
    }

    public @NonNull Collection<MYTTourStop> getCloselyMonitoredFences() {
        synchronized (mCloselyMonitoredFences) {
            // Copied in insertion order under the lock, so callers can loop over it while other
            // threads change the map.
            return new ArrayList<>(mCloselyMonitoredFences.values());
        }
    }

    public void addGeofenceLineEventForBoxA(Integer stopId) {
        synchronized (mGeofenceLineEventsForBoxA) {
            // A set, so repeated events for one stop are stored once; the records go only when the
            // stops are set to null.
            mGeofenceLineEventsForBoxA.add(stopId);
        }
    }

    public boolean hasGeofenceLineEventForBoxA(Integer stopId) {
        synchronized (mGeofenceLineEventsForBoxA) {
            return mGeofenceLineEventsForBoxA.contains(stopId);
        }
    }

    ///////////////////////////
    // Listener lists
    ///////////////////////////

    public void addGeofenceListener(MYTTourGeofenceListener listener) {
        // Checked by equals, so adding the same listener twice registers it once.
        if (!mGeofenceListeners.contains(listener)) {
            mGeofenceListeners.add(listener);
        }
    }

    public void removeGeofenceListener(MYTTourGeofenceListener listener) {
        mGeofenceListeners.remove(listener);
    }

    public @NonNull List<MYTTourGeofenceListener> getGeofenceListeners() {
        // A copy, so callers can loop over it while listeners are added or removed.
        return new ArrayList<>(mGeofenceListeners);
    }

    public void addGeofenceLogListener(MYTGeofenceLogListener listener) {
        if (!mGeofenceLogListeners.contains(listener)) {
            mGeofenceLogListeners.add(listener);
        }
    }

    public void removeGeofenceLogListener(MYTGeofenceLogListener listener) {
        mGeofenceLogListeners.remove(listener);
    }

    public @NonNull List<MYTGeofenceLogListener> getGeofenceLogListeners() {
        // A copy, for the same reason as the geofence listener list.
        return new ArrayList<>(mGeofenceLogListeners);
    }

    ///////////////////////////
    // Collections
    ///////////////////////////

    /**
     * True until a collections run succeeds.
     */
    public boolean isFirstCollectionsLaunch() {
        // Defaults to true when the key was never written, so a fresh install reads as a first
        // launch.
        return mPreferences.getBoolean(FIRST_COLLECTIONS_LAUNCH_KEY, true);
    }

    public void clearFirstCollectionsLaunch() {
        mPreferences.edit().putBoolean(FIRST_COLLECTIONS_LAUNCH_KEY, false).apply();
    }

    public void setHasCollections(Boolean hasCollections) {
        mHasCollections = hasCollections;
    }

    public void setIsCheckingForUpdates(boolean isCheckingForUpdates) {
        mIsCheckingForUpdates = isCheckingForUpdates;
    }

    public void dispatchInitialisationMessage(String message) {
        mInitialisationMessage = message;
    }

    public void setIsDownloadingCollections(boolean isDownloadingCollections) {
        mIsDownloadingCollections = isDownloadingCollections;
    }

    public void setDownloadingCollections(ArrayList<Integer> collectionIds) {
        // Copied, so later changes to the caller's list don't reach the model.
        mDownloadingCollections = new ArrayList<>(collectionIds);
    }

    public void setIsParsingCollectionItems(boolean isParsingCollectionItems) {
        mIsParsingCollectionItems = isParsingCollectionItems;
    }

    /**
     * The ids become the persisted parsing queue, replacing what was left in it.
     */
    public synchronized void setParsingCollections(ArrayList<Integer> collectionIds) {
        // SharedPreferences sets hold only strings, so the ids are converted. Duplicates collapse:
        // for example, ids 3, 3 and 8 store the strings "3" and "8".
        Set<String> queue = new HashSet<>();
        for (Integer collectionId : collectionIds) {
            queue.add(String.valueOf(collectionId));
        }
        // Synchronized with the reader and remover, so this write can't fall between another
        // call's read and write of the queue.
        mPreferences.edit().putStringSet(COLLECTION_PARSING_QUEUE_KEY, queue).apply();
    }

    public synchronized @NonNull HashSet<Integer> getCollectionParsingQueue() {
        HashSet<Integer> queue = new HashSet<>();
        for (String collectionId : mPreferences.getStringSet(COLLECTION_PARSING_QUEUE_KEY, new HashSet<String>())) {
            // Each stored string was written from an integer, so Integer.valueOf parses it back to
            // the same id.
            queue.add(Integer.valueOf(collectionId));
        }
        return queue;
    }

    public synchronized void removeParsedCollection(Integer collectionId) {
        // The stored set must not be changed in place, so a copy is written back.
        Set<String> queue = new HashSet<>(mPreferences.getStringSet(COLLECTION_PARSING_QUEUE_KEY, new HashSet<String>()));
        // Removing an id that isn't queued still writes the set back, unchanged.
        queue.remove(String.valueOf(collectionId));
        mPreferences.edit().putStringSet(COLLECTION_PARSING_QUEUE_KEY, queue).apply();
    }

    /**
     * 0 when no update time was recorded yet.
     */
    public long getLastCollectionsUpdateTime() {
        return mPreferences.getLong(LAST_COLLECTIONS_UPDATE_TIME_KEY, 0);
    }

    public void setLastCollectionsUpdateTime(long lastCollectionsUpdateTime) {
        mPreferences.edit().putLong(LAST_COLLECTIONS_UPDATE_TIME_KEY, lastCollectionsUpdateTime).apply();
    }

    ///////////////////////////
    // Nested
    ///////////////////////////

    /**
     * A stop whose fence has fired, identified by the stop's unique id (its version group id).
     */
    public static class TriggeredTourStopGeofence {
        /**
         * Both fields are final, so an entry never changes after it is added to the triggered
         * list.
         */
        private final int mStopId;
        private final String mTitle;

        public TriggeredTourStopGeofence(int stopId, String title) {
            mStopId = stopId;
            mTitle = title;
        }

        public int getStopId() {
            return mStopId;
        }

        public String getTitle() {
            return mTitle;
        }
    }
}
