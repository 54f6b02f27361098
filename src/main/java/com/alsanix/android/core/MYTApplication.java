/*
 * Builds the app-wide objects once in onCreate and keeps them in static fields, so screens,
 * services and jobs reach them through static getters without holding the Application. The order
 * in onCreate matters: the static context, debug flag and main-thread handler are set first, then
 * the database helper and model, then the image loaders, media mixins and billing, and last the
 * broadcast receivers and the two background jobs. A successful billing setup leads to
 * refreshPurchases, which stores the inventory on the model and so reaches the model's listeners.
 * The instance also keeps one geofence PendingIntent and a map of broadcast logs keyed by handler.
 */
package com.alsanix.android.core;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.alsanix.android.eo.MYTDbHelper;
import com.alsanix.android.local.job.MYTLoadCollectionsJob;
import com.alsanix.android.service.MYTGeofenceIntentService;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin;
import com.alsanix.android.util.billing.IabHelper;
import com.alsanix.android.util.billing.IabResult;
import com.alsanix.android.util.billing.Inventory;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.broadcast.JSABroadcastHandler;
import nz.co.jsalibrary.android.util.JSALogUtil;
import nz.co.jsalibrary.android.util.JSANetworkUtil;

/**
 * Sets up the app's shared objects at start and hands them out statically.
 */
public class MYTApplication extends Application {

    /**
     * Sent by the media notification's pause action.
     */
    public static final String ACTION_PAUSE = "com.alsanix.android.app312.pause";

    /**
     * Key in the model's preferences file under which hasAppUpdated keeps the version code seen at
     * the last start.
     */
    private static final String VERSION_CODE_KEY = "version_code";
    /**
     * Passed to FadeInBitmapDisplayer, which takes the fade length in milliseconds.
     */
    private static final int FADE_IN_DURATION_MS = 300;

    /**
     * Set in onCreate and read through the static getters; they are null until onCreate has run.
     */
    private static MYTApplication mApplication;
    private static Context mContext;
    private static boolean mDebugging;
    /**
     * Volatile because it is written on the crashing thread and read from others.
     */
    private static volatile boolean mAppCrashed;
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped, so it counts the activities
     * between start and stop.
     */
    private static volatile int mStartedActivities;
    /**
     * Bound to the main looper, so a runnable passed to runOnUiThread runs on the main thread
     * whichever thread posts it.
     */
    private static Handler mUiHandler;

    private static MYTDbHelper mDbHelper;
    private static MYTApplicationModel mApplicationModel;
    private static MYTMediaMixin mMediaPlayerMixin;
    private static MYTTourDetailsMediaMixin mTourDetailsMediaPlayerMixin;
    private static DisplayImageOptions mFadeInImageLoaderOptions;
    private static IabHelper mIabHelper;

    /**
     * Built on first use by getGeofencePendingIntent and then reused; guarded by that method's
     * lock on this instance.
     */
    private PendingIntent mGeofencePendingIntent;

    /**
     * The actions logged for each handler while its owner is stopped.
     */
    private final Map<JSABroadcastHandler, BridgeLog> mBridgeLogs = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The static fields are set before anything else because the objects built below call the
        // static getters; the model's constructor, for one, calls isDebugging.
        mApplication = this;
        mContext = getApplicationContext();
        // FLAG_DEBUGGABLE is one bit of the flags word, so it is masked out: flags with that bit
        // set give a non-zero result and mDebugging true.
        mDebugging = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mUiHandler = new Handler(Looper.getMainLooper());

        // Installed first, so a crash anywhere in the setup below already sets the crash flag.
        registerCrashHandler();
        // Registered before any activity can start, so the count starts at zero and every stop has
        // a matching start.
        registerActivityLifecycleCallbacks(new ForegroundCallbacks());

        mDbHelper = new MYTDbHelper(this);
        // The model's constructor loads the packaged app data and registers for settings changes,
        // and it needs the debug flag set above.
        mApplicationModel = new MYTApplicationModel(this);

        // The unlimited disk cache gives a file for every URL, also for images not loaded yet.
        mFadeInImageLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(FADE_IN_DURATION_MS))
                .build();
        // The fade-in options become the loader's defaults, so display calls made without options
        // also fade in; the loader is initialised here before any screen can call getImageLoader.
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(new File(getCacheDir(), "images")))
                .defaultDisplayImageOptions(mFadeInImageLoaderOptions)
                .build();
        ImageLoader.getInstance().init(imageLoaderConfiguration);

        // Fresco needs initialising before any of its views are inflated, and Application.onCreate
        // runs before any activity.
        Fresco.initialize(this);

        mMediaPlayerMixin = new MYTMediaMixin();
        mTourDetailsMediaPlayerMixin = new MYTTourDetailsMediaMixin();

        mIabHelper = new IabHelper();
        // Setup finishes asynchronously, and onCreate only calls refreshPurchases from the success
        // branch, so no inventory query is made here before setup completes.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup is only logged, and only in debuggable builds; the model's
                // inventory is left as it was, null at start.
                if (result.isFailure()) {
                    if (isDebugging()) {
                        JSALogUtil.e("MYTApplication - billing setup failed: " + result);
                    }
                } else {
                    refreshPurchases();
                }
            }
        });

        // Registered on the application for the life of the process, so the pause action reaches
        // the shared media mixin whichever screen is showing.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getMediaPlayerMixin().pause();
            }
        }, new IntentFilter(ACTION_PAUSE));

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast fires on every connectivity change, so the active network is
                // checked: only a connected Wi-Fi network fires the model's Wi-Fi event, while
                // mobile data or a lost connection does nothing.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when there is no network, hence the null check
                // before the other tests.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    mApplicationModel.dispatchWifiConnected();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Updates are looked for whenever the network is up. On a first launch or after an app
        // update the packaged collections are used instead.
        boolean checkForUpdates = JSANetworkUtil.isNetworkConnected(this);
        // hasAppUpdated is called once per process start, and it also stores the current version
        // code, so a second call in the same run would always return false.
        JSABackgroundJob.start(this, MYTLoadCollectionsJob.class, MYTLoadCollectionsJob.buildBundle(checkForUpdates, hasAppUpdated()));

        // Runs at every start, so the geofences are registered again each time the process begins.
        mApplicationModel.startMonitorGeofencesJob();
    }

    ///////////////////////////
    // Accessors
    ///////////////////////////

    public static MYTApplication getApplication() {
        return mApplication;
    }

    public static Context getContext() {
        return mContext;
    }

    public static MYTApplicationModel getApplicationModel() {
        return mApplicationModel;
    }

    public static MYTDbHelper getDbHelper() {
        return mDbHelper;
    }

    public static MYTMediaMixin getMediaPlayerMixin() {
        return mMediaPlayerMixin;
    }

    public static MYTTourDetailsMediaMixin getTourDetailsMediaPlayerMixin() {
        return mTourDetailsMediaPlayerMixin;
    }

    public static ImageLoader getImageLoader() {
        // The library's singleton, initialised once in onCreate with the fade-in defaults and the
        // images cache folder.
        return ImageLoader.getInstance();
    }

    public static DisplayImageOptions getFadeInImageLoaderOptions() {
        return mFadeInImageLoaderOptions;
    }

    /**
     * A new builder on each call, so a caller's changes don't reach the shared options.
     */
    public static DisplayImageOptions.Builder getFadeInImageLoaderOptionsBuilder() {
        return new DisplayImageOptions.Builder().cloneFrom(mFadeInImageLoaderOptions);
    }

    public static IabHelper getIabHelper() {
        return mIabHelper;
    }

    ///////////////////////////
    // Flags
    ///////////////////////////

    /**
     * The app's debuggable flag.
     */
    public static boolean isDebugging() {
        return mDebugging;
    }

    /**
     * Screens of 600dp and wider on their shortest side count as tablets.
     */
    public static boolean getIsTablet(Context context) {
        // Example: 600dp gives true and 599dp false. Because the smallest width is used, a
        // device's answer doesn't change when it rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * True while at least one of the app's activities is started.
     */
    public static boolean isAppInForeground() {
        // When moving between screens, the next activity's start comes before the previous one's
        // stop, so the count stays above zero throughout.
        return mStartedActivities > 0;
    }

    public static boolean didAppCrash() {
        // Only the crash handler sets it, and nothing shown clears it, so it stays true for the
        // rest of the process.
        return mAppCrashed;
    }

    public static void runOnUiThread(Runnable runnable) {
        // Posts even when already on the main thread, so the runnable runs after the current
        // message instead of at once.
        mUiHandler.post(runnable);
    }

    ///////////////////////////
    // Billing
    ///////////////////////////

    /**
     * Queries the purchases, stores them on the model and fires "event_inventory_updated".
     */
    public static void refreshPurchases() {
        // The listener gets the result later. Only success replaces the model's inventory and
        // fires the event; a failure keeps the previous inventory and fires nothing.
        mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    if (isDebugging()) {
                        JSALogUtil.e("MYTApplication - inventory query failed: " + result);
                    }
                } else {
                    mApplicationModel.setInventory(inventory);
                }
            }
        });
    }

    ///////////////////////////
    // Geofences
    ///////////////////////////

    /**
     * The same PendingIntent every time, so fences can be removed with the one they were added
     * with.
     */
    public synchronized PendingIntent getGeofencePendingIntent() {
        // Synchronized so two threads calling at once can't each build an intent.
        if (mGeofencePendingIntent == null) {
            Intent intent = new Intent(this, MYTGeofenceIntentService.class);
            // The service intent and request code 0 identify the PendingIntent;
            // FLAG_UPDATE_CURRENT keeps a matching existing one and updates its extras.
            mGeofencePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mGeofencePendingIntent;
    }

    ///////////////////////////
    // Bridge logging
    ///////////////////////////

    /**
     * Records the actions of the handler's local broadcasts until stopBridgeLogging.
     */
    public void startBridgeLogging(@NonNull JSABroadcastHandler handler) {
        // The map lock covers both the check and the put, so two calls for one handler register
        // only one receiver.
        synchronized (mBridgeLogs) {
            // A second start for a handler that is already logging is ignored and keeps the
            // existing log, so actions logged so far aren't lost.
            if (mBridgeLogs.containsKey(handler)) {
                return;
            }
            BridgeLog bridgeLog = new BridgeLog();
            IntentFilter filter = new IntentFilter();
            for (String action : handler.getActions()) {
                filter.addAction(action);
            }
            // Only the handler's own actions are logged, and only from the app's local broadcasts.
            LocalBroadcastManager.getInstance(this).registerReceiver(bridgeLog, filter);
            mBridgeLogs.put(handler, bridgeLog);
        }
    }

    /**
     * The actions logged since startBridgeLogging, each once. Empty when nothing was logged or
     * no logging ran for this handler.
     */
    public @NonNull Set<String> stopBridgeLogging(@NonNull JSABroadcastHandler handler) {
        BridgeLog bridgeLog;
        synchronized (mBridgeLogs) {
            // Removed under the lock and unregistered outside it; once removed, a new start for
            // the same handler builds a fresh log.
            bridgeLog = mBridgeLogs.remove(handler);
        }
        if (bridgeLog == null) {
            // A new set on each call, so the caller may change it.
            return new HashSet<>();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bridgeLog);
        // getActions returns a copy, so the set stays the same even if the receiver were to
        // change.
        return bridgeLog.getActions();
    }

    ///////////////////////////
    // Helper
    ///////////////////////////

    /**
     * True when the version code differs from the one stored at the last start. The first start
     * stores it and returns false: the first-launch flag covers that case.
     */
    private boolean hasAppUpdated() {
        int versionCode;
        try {
            // If this package can't be found, the app counts as not updated.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        SharedPreferences preferences = getSharedPreferences(MYTApplicationModel.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // -1 stands for no stored code. Example: stored 5 and now 6 gives true; stored 6 and now 6
        // gives false; nothing stored gives false.
        int storedVersionCode = preferences.getInt(VERSION_CODE_KEY, -1);
        // Written every time, even when unchanged, so the next start compares against this run's
        // code.
        preferences.edit().putInt(VERSION_CODE_KEY, versionCode).apply();
        return storedVersionCode != -1 && storedVersionCode != versionCode;
    }

    /**
     * Notes the crash, then hands the exception on to the previous handler.
     */
    private void registerCrashHandler() {
        // The handler installed before this one is kept so the usual crash handling still runs
        // after the flag is set.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Set before handing on, since the previous handler normally ends the process.
                mAppCrashed = true;
                // With no previous handler, handling stops here once the flag is set.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * Collects only action names. Its methods are synchronized because broadcasts arrive on the
     * main thread while getActions may be called from any thread.
     */
    private static class BridgeLog extends BroadcastReceiver {
        private final Set<String> mActions = new HashSet<>();

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // A set, so an action sent many times is logged once.
            mActions.add(intent.getAction());
        }

        synchronized Set<String> getActions() {
            return new HashSet<>(mActions);
        }
    }

    /**
     * Only start and stop are used: one increment and one decrement per activity keep the
     * foreground count balanced.
     */
    private static class ForegroundCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mStartedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
