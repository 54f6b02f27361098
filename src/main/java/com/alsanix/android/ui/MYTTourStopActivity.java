/*
 * Shows a tour's stops either as ViewPager pages, when the layout has a pager, or as fragments
 * swapped into a single container. A drawer list, image strip, audio view and previous/next bar
 * are kept in step with the current stop. The tour loads on a background task; gotTourFromDB then
 * fills mTourStops, which the pager adapter shares, and picks the stop from saved state, a map
 * result or a deep link. Position is mCurrentStopNumber plus, while mParentStop is set,
 * mCurrentSubStopNumber, with the sub-stop fragment on the back stack; updateView redraws
 * everything from these fields. Beacon triggers are dispatched to the model's geofence listeners
 * and reach onGeofenceTriggered, which may autoplay stop audio.
 */
package com.alsanix.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.service.MYTGeofenceIntentService;
import com.alsanix.android.service.MYTLocationService;
import com.alsanix.android.service.MYTMediaPlayerService;
import com.alsanix.android.ui.dialog.MYTAudioTranscriptDialogFragment;
import com.alsanix.android.ui.dialog.MYTGetUserNameDialogFragment;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;
import com.alsanix.android.ui.quiz.MYTQuizFragment;
import com.alsanix.android.ui.quiz.MYTQuizScoreFragment;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioTrack;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioView;
import com.alsanix.android.ui.tourstop.MYTTourStopFragment;
import com.alsanix.android.ui.tourstop.MYTTourStopImageScrollerAdapter;
import com.alsanix.android.ui.tourstop.MYTTourStopNavigationFragment;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTPermissionUtil;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import nz.co.jsalibrary.android.app.JSAFragmentPagerAdapter;
import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSADimensionUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.lucasr.twowayview.TwoWayView;

/**
 * The basic activity which displays tour content in a linear fashion.<br>
 *
 * @see #startActivityForResult(android.app.Activity, int)
 */
public class MYTTourStopActivity extends MYTAbstractActivity
        implements
        MYTTourStopFragment.FragmentListener,
        MYTTourStopNavigationFragment.FragmentListener,
        ViewPager.OnPageChangeListener,
        JSAOnEventListener<JSAPropertyChangeEvent>,
        MYTTourGeofenceListener,
        MYTMediaMixin.OnPlayListener,
        BeaconConsumer,
        MYTQuizFragment.FragmentListener,
        MYTQuizScoreFragment.FragmentListener,
        MYTGetUserNameDialogFragment.FragmentListener {

    public static final String TAG = MYTTourStopActivity.class.getSimpleName();

    /**
     * Request code used by the deep-link and regular starters; backToTourList answers it with
     * RESULT_OK and an empty intent.
     */
    public static final int BACK_TO_TOUR_LIST_REQUEST_CODE = 998;

    private static final int SELECTED_TOP_LEVEL_STOP_REQUEST_CODE = 999;
    /**
     * Result extra holding the top-level stop index that returnToPreviousStopActivity sends back
     * to the caller.
     */
    private static final String SELECTED_TOP_LEVEL_STOP_INDEX = "selected_top_level_stop_index";

    /**
     * Saved-state keys, written in onSaveInstanceState and read back in onCreate when the activity
     * is recreated.
     */
    private static final String CURRENT_STOP = "current_stop";
    private static final String CURRENT_SUBSTOP = "current_substop";
    private static final String WAS_SHOWING_SUBSTOP = "was_showing_substop";
    private static final String SUB_STOP_TAG = "sub_stop_tag";
    private static final String AUDIO_TRANSCRIPT_DIALOG_TAG = "audio_transcript_audio_tag";
    private static final String SHARE_SELECTION_DIALOG_TAG = "SHARE_SELECTION_DIALOG_TAG";
    /**
     * Ids for the two checkable items added to the location submenu. They are negative, so they
     * never equal a stop index, which the same submenu uses as the id of its triggered-stop items.
     */
    private static final int MENU_PLAY_STOP_AUDIO = -2;
    private static final int MENU_SHOW_LOCATION_ALERTS = -1;
    private static final int SHARE_QUIZ_SCORE_ID = 5555;
    private static final String TAG_SHARE_QUIZ_NAME = "TAG_SHARE_QUIZ_NAME";
    /**
     * Request code for the fine-location prompt; onRequestPermissionsResult retries
     * startLocationService when the answer is a grant.
     */
    private static final int REQUEST_LOCATION_PERMISSION_GEOFENCES = 300;

    /** The ID of the tour whose stops are shown */
    private static final String TOURID_EXTRA = "tourid_extra";
    /**
     * Extras for the stop to open (by version group id), for whether gotTourFromDB should jump to
     * it, and for whether the intent came from the location service notification, which
     * onNewIntent then ignores for stop selection.
     */
    private static final String TOUR_STOP_ID_EXTRA = "tour_stop_id_extra";
    private static final String IS_DEEP_LINK_EXTRA = "is_deep_link_extra";
    private static final String SERVICE_NOTIFICATION_EXTRA = "service_notification_extra";

    /**
     * Tour version group id from the intent. It keys the database load and the stored geofence
     * preferences, and it is compared against the tour id of incoming geofence triggers.
     */
    private int mTourId;
    /**
     * Null until gotTourFromDB runs. updateView, hideMenuItems and startLocationService check for
     * that, while the bottom-bar and menu handlers read it directly.
     */
    private MYTTour mTour;
    /**
     * Application-wide media helper shared with other screens; the stop it is playing may belong
     * to another tour, which onDestroy checks before pausing.
     */
    private MYTMediaMixin mMediaPlayerMixin;
    /**
     * Top-level stops in display order; indexes into this list are the stop numbers used
     * everywhere. The pager adapter holds this same list object, so it is cleared and refilled in
     * place, never replaced.
     */
    private final List<MYTTourStop> mTourStops = new ArrayList<>();

    /**
     * Last sub-stop fragment found or created by goToSubStop; onNameEntered forwards a name to it
     * only when it is a quiz score fragment.
     */
    private Fragment mCurrentFragment;
    private MYTGetUserNameDialogFragment mShareQuizScoreDialog;

    /** Keeps track of which stop number we are currently viewing */
    private int mCurrentStopNumber;
    /**
     * Index into mParentStop's sub-stops; it only has meaning while mParentStop is set.
     */
    private int mCurrentSubStopNumber;

    /**
     * True when onCreate received saved state. The container-based goToStop then skips its
     * fragment transaction once and clears the flag, and gotTourFromDB leaves the model's current
     * stops and geofence flag untouched.
     */
    private boolean mDeviceRotated;

    /**
     * Set at the end of onCreate's view setup; recolorViews returns early until then.
     */
    private boolean mViewsInitialised;

    /**
     * Any of these views may be missing from the inflated layout. Code checks for null and, when
     * the pager is missing, works in single-container fragment mode instead.
     */
    private MYTTourStopAudioView mAudioView;
    private MYTTourStopNavigationFragment mNavigationList;
    private TourStopPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Both stay null when the layout has no drawer; the toggle is then skipped in menu,
     * configuration and post-create handling.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * Backing list handed to the image strip adapter; setImages and gotTourFromDB clear and refill
     * it in place and then notify the adapter.
     */
    private List<MYTTourStopAttachment> mImageAdapterAttachments = new ArrayList<>();

    /** The stop we are viewing substops of */
    private MYTTourStop mParentStop;

    /** Whether or not we were showing a substop (for when the activity is recreated) */
    private boolean mWasShowingSubstops;

    private View mViewPagerParent;
    private TwoWayView mImageListView;
    private FrameLayout mImageListViewParent;
    private View mLeftDivider;
    private MYTTourStopImageScrollerAdapter mImageAdapter;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private GetTourFromDBAsyncTask mGetTourFromDBAsyncTask;

    //Menu items
    private MenuItem mMenuMap;
    private MenuItem mMenuShare;
    private MenuItem mMenuLocation;
    private MenuItem mMenuKeyPad;
    private MenuItem mMenuGeofenceLogs;
    /**
     * Pending preference save; a new toggle cancels a running save before starting its own.
     */
    private UpdateTourDbAsyncTask mUpdateTourGeofencePreferencesTask;

    //Bottom Bar
    private View mBottomBar;
    private View mBottomBarDivider;
    private Button mBottomBarPreviousButton;
    private Button mBottomBarNextButton;

    /**
     * Runs the delayed page switch from closeDrawerThenGoToStop; its queue is emptied before each
     * post, so only the latest selection is applied.
     */
    private final Handler mDrawerHandler = new Handler();

    //Keypad
    private static final int KEYPAD_REQUEST_CODE = 995;

    /**
     * Stop index returned by the map while the tour was still loading; gotTourFromDB goes to it
     * instead of the saved position.
     */
    private Integer mGoToStopFromMap;
    /**
     * Application-wide beacon manager, bound when geofence tracking starts and unbound in
     * onDestroy or when geofences are switched off.
     */
    private BeaconManager mBeaconManager;

    /**
     * Show a specific tour.
     */
    public static Intent startActivityForResult(final Activity activity, final int tourId) {
        // Only the tour id is set, so on a fresh start mCurrentStopNumber is 0 and the first stop
        // opens; the intent is returned after it has been started.
        final Intent intent = new Intent(activity, MYTTourStopActivity.class);
        intent.putExtra(TOURID_EXTRA, tourId);

        activity.startActivityForResult(intent, BACK_TO_TOUR_LIST_REQUEST_CODE);

        return intent;
    }

    /**
     * Show a specific stop from a deep link in a new task
     * @param activity must not be null
     * @param tourId must be a valid tour id
     * @param tourStopId must be a valid tour stop id
     */
    public static Intent startActivityForDeepLink(@NonNull final Activity activity, final int tourId, final int tourStopId) {
        // Clearing the task makes this activity the root of a new task. IS_DEEP_LINK_EXTRA makes
        // gotTourFromDB call handleDeepLink with the stop id once the tour has loaded.
        final Intent intent = new Intent(activity, MYTTourStopActivity.class);
        intent.putExtra(TOURID_EXTRA, tourId);
        intent.putExtra(TOUR_STOP_ID_EXTRA, tourStopId);
        intent.putExtra(IS_DEEP_LINK_EXTRA, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        activity.startActivityForResult(intent, BACK_TO_TOUR_LIST_REQUEST_CODE);

        return intent;
    }

    /**
     * Just create the intent.
     * Use this method if calling from a stack builder
     * @param activity must not be null
     * @param tourId must be a valid tour id
     * @param tourStopId must be a valid tour stop id
     */
    public static @NonNull Intent createIntentForDeepLink(@NonNull final Activity activity, final int tourId, final int tourStopId) {
        // Same extras as startActivityForDeepLink, but with no task flags, and nothing is started;
        // the caller decides how it is launched.
        final Intent intent = new Intent(activity, MYTTourStopActivity.class);
        intent.putExtra(TOURID_EXTRA, tourId);
        intent.putExtra(TOUR_STOP_ID_EXTRA, tourStopId);
        intent.putExtra(IS_DEEP_LINK_EXTRA, true);
        return intent;
    }

    /**
     * Build the intent for a tour stop notification
     * @param context must not be null
     * @param tourId must be a valid tour id
     * @param tourStopId must be a valid tour stop id
     */
    public static Intent buildIntentForTourStopNotification(
            @NonNull final Context context,
            final int tourId,
            final int tourStopId) {

        // The stop id may name a top-level stop or a sub-stop; handleDeepLink searches both after
        // loading. When the intent reaches a running instance, onNewIntent looks it up among
        // top-level stops only.
        final Intent intent = new Intent(context, MYTTourStopActivity.class);
        intent.putExtra(TOURID_EXTRA, tourId);
        intent.putExtra(TOUR_STOP_ID_EXTRA, tourStopId);
        // Read on a cold start, which otherwise opens the saved stop instead of the notified one.
        intent.putExtra(IS_DEEP_LINK_EXTRA, true);

        return intent;
    }

    /**
     * Start the tour for a service notification
     */
    public static Intent buildIntentForServiceNotification(@NonNull final Context context, final int tourId) {
        // No stop id is added; when this intent reaches an existing instance, onNewIntent sees the
        // flag and leaves the current stop unchanged.
        final Intent intent = new Intent(context, MYTTourStopActivity.class);
        intent.putExtra(TOURID_EXTRA, tourId);
        intent.putExtra(SERVICE_NOTIFICATION_EXTRA, true);
        return intent;
    }

    /**
     * Loads and binds some views.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tourstop_activity);

        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPagerParent = findViewById(R.id.content_frame);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mImageListViewParent = (FrameLayout) findViewById(R.id.tourstop_imagelist_parent);
        mImageListView = (TwoWayView) findViewById(R.id.tourstop_imagelist);
        mAudioView = (MYTTourStopAudioView) findViewById(R.id.tourstop_audioview);

        mLeftDivider = findViewById(R.id.divider_left);

        // The navigation list is a fragment declared in the layout and is later called without a
        // null check, so every layout variant is expected to contain it.
        mNavigationList = (MYTTourStopNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);

        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBarDivider = findViewById(R.id.bottom_bar_divider);
        mBottomBarPreviousButton = (Button) findViewById(R.id.button_previous);
        mBottomBarNextButton = (Button) findViewById(R.id.button_next);

        // On the first sub-stop, Previous acts as back and pops the sub-stop to return to its
        // parent; on a later sub-stop it steps to the one before; otherwise it moves to the
        // previous top-level stop.
        mBottomBarPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowingSubStops()) {
                    if (mCurrentSubStopNumber == 0) {
                        onBackPressed();
                    } else {
                        goToSubStop(mParentStop, mCurrentSubStopNumber - 1);
                    }
                } else {
                    previousStop();
                }
            }
        });
        // On the last sub-stop, onBackPressed first leaves sub-stop mode and nextStop then
        // advances past the parent. For example, a parent at index 3 with two sub-stops, viewed at
        // sub-stop 1, ends on top-level index 4.
        mBottomBarNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowingSubStops()) {
                    final List<MYTTourStop> subStops = mParentStop.getSubStops();
                    final int substopCount = subStops.size();
                    if (mCurrentSubStopNumber == substopCount - 1) {
                        onBackPressed();
                        nextStop();
                    } else {
                        goToSubStop(mParentStop, mCurrentSubStopNumber + 1);
                    }
                } else {
                    //If the current stop is the last stop on the tour,
                    //return back to the tour list
                    final MYTTourStop currentStop = mTourStops.get(mCurrentStopNumber);
                    final boolean isLastStop = mTour.isLastStop(currentStop);
                    if (isLastStop) {
                        backToTourList();
                    } else {
                        nextStop();
                    }

                }
            }
        });

        // Defaults to 0 when the extra is missing.
        mTourId = getIntent().getIntExtra(TOURID_EXTRA, 0);

        if (savedInstanceState != null) {
            /*
             * The activity is being recreated (e.g. after a rotation). Restore the stop positions;
             * the fragments are set up once the tour has been loaded in the AsyncTask.
             */
            mDeviceRotated = true;
            mCurrentStopNumber = savedInstanceState.getInt(CURRENT_STOP);
            mCurrentSubStopNumber = savedInstanceState.getInt(CURRENT_SUBSTOP);
            mWasShowingSubstops = savedInstanceState.getBoolean(WAS_SHOWING_SUBSTOP);
        }

        // The mixin outlives this activity; this activity's play listener is added in onStart and
        // removed in onStop.
        mMediaPlayerMixin = MYTApplication.getMediaPlayerMixin();

        // With a pager, each top-level stop is a page and onPageSelected tracks the current stop.
        // Without one, goToStop and the step methods replace the fragment in
        // R.id.fragment_container directly.
        if (mViewPager != null) {
            mPagerAdapter = new TourStopPagerAdapter(getSupportFragmentManager(), mTourStops);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.setOnPageChangeListener(this);

        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (mDrawerLayout != null) {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);

            mDrawerLayout.addDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        }

        // The image strip shares mImageAdapterAttachments with its adapter; the null stop given
        // here is replaced through setTourStop once a stop is shown.
        if (mImageListView != null) {
            mImageAdapter = new MYTTourStopImageScrollerAdapter(this,
                    mImageAdapterAttachments, null);
            mImageListView.setAdapter(mImageAdapter);
            mImageListView.setOnItemClickListener(new ImageScrollerItemClicked());
            mImageListView.setHorizontalScrollBarEnabled(false);
        }

        // Default parsers are cleared, so ranging decodes only the two layouts added below.
        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        mBeaconManager.getBeaconParsers().clear();

        mBeaconManager
                .getBeaconParsers()
                .add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        mBeaconManager
                .getBeaconParsers()
                .add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Ranging results go to mRangeNotifier, but ranging itself only starts in
        // onBeaconServiceConnect, after startLocationService binds the manager.
        mBeaconManager.addRangeNotifier(mRangeNotifier);

        // Set before recolorViews below, so that its early return depends only on whether a
        // palette is available yet.
        mViewsInitialised = true;

        // The load is asynchronous; gotTourFromDB continues setup on the UI thread when it
        // finishes.
        getTourFromDB();
        recolorViews();

        // Registered for the whole lifetime, unlike the model listener added in onStart, so
        // triggers still arrive while the activity is stopped; onDestroy removes it.
        MYTApplication.getApplicationModel().addGeofenceListener(this);

    }

    /**
     * Turns ranged beacons into stop triggers. For each beacon with a first identifier, it looks
     * for a beacon geofence of the current tour that is a tour stop, whose UUID matches ignoring
     * case, and whose major and minor are unset or equal.
     */
    private final RangeNotifier mRangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            if (beacons.size() > 0) {

                for (Beacon beacon : beacons) {
                    if (beacon.getId1() != null) {
                        final String uuid = beacon.getId1().toString();
                        final String major = beacon.getId2().toString();
                        final int majorInt = Integer.parseInt(major);
                        final String minor = beacon.getId3().toString();
                        final int minorInt = Integer.parseInt(minor);
                        final double distanceToBeacon = beacon.getDistance();

                        final List<MYTGeoFence> tourGeofences = MYTApplication.getApplicationModel().getCurrentTourGeofences();
                        final List<MYTApplicationModel.TriggeredTourStopGeofence> triggeredTourGeofences = MYTApplication.getApplicationModel().getTriggeredTourStopGeofences();

                        for (MYTGeoFence g : tourGeofences) {

                            // A null major or minor on the geofence acts as a wildcard. A fence
                            // with no major and minor 5 matches a beacon with major 12 and minor
                            // 5, but not one with minor 6.
                            if (g.isBeacon()
                                    && g.getBeaconUuid() != null
                                    && g.getBeaconUuid().equalsIgnoreCase(uuid)
                                    && (g.getBeaconMajor() == null || g.getBeaconMajor().intValue() == majorInt)
                                    && (g.getBeaconMinor() == null || g.getBeaconMinor().intValue() == minorInt)
                                    && (g instanceof MYTTourStop)) {
                                MYTTourStop tourStop = (MYTTourStop) g;

                                // The estimated distance must be within the stop's radius. A
                                // beacon at 4.2 against a radius of 3 is skipped in this callback
                                // and can still match on a later one.
                                if (distanceToBeacon > tourStop.getGeofenceRadius()) {
                                    continue;
                                }

                                // A stop fires only while it is absent from the model's triggered
                                // list, compared by version group id.
                                boolean exists = false;

                                for (MYTApplicationModel.TriggeredTourStopGeofence triggered : triggeredTourGeofences) {
                                    if (triggered.getStopId() == tourStop.getVersionGroupId()) {
                                        exists = true;
                                        break;
                                    }
                                }

                                // The trigger is recorded first, so later ranging callbacks for
                                // the same beacon find it in the exists check and do not repeat
                                // the notification.
                                if (!exists) {
                                    MYTApplication.getApplicationModel().addTriggeredTourStopGeofence(tourStop);

                                    // The analytics label combines the app id with the tour and
                                    // stop version group ids; the notification goes out before the
                                    // listeners run.
                                    final String label = String.format("/app/%s/tour/%s/stop/%s/geofence",
                                            getString(R.string.app_id),
                                            tourStop.getTourVersionGroupId(),
                                            tourStop.getVersionGroupId());
                                    MYTGoogleAnalyticsUtil.sendEvent("tour_geofence", "geofence_entered", label, 0l);
                                    final Intent notificationIntent = MYTGeofenceIntentService.buildTourStopIntent(getApplicationContext(), tourStop);

                                    MYTGeofenceIntentService.sendNotification(getApplicationContext(), tourStop, notificationIntent);

                                    final MYTTourStop finalTourStop = tourStop;
                                    // Listener calls are posted to the UI thread, and every
                                    // registered geofence listener, this activity included, gets
                                    // the tour and stop ids. An empty listener list is reported as
                                    // an exception instead.
                                    MYTApplication.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<MYTTourGeofenceListener> listeners = MYTApplication.getApplicationModel().getGeofenceListeners();
                                            if (listeners.isEmpty()) {
                                                IllegalStateException ex = new IllegalStateException("No Listeners - cannot play audio");
                                                MYTRaygunUtil.sendException(ex);
                                            } else {
                                                for (MYTTourGeofenceListener listener : listeners) {
                                                    listener.onGeofenceTriggered(finalTourStop.getTourVersionGroupId(), finalTourStop.getVersionGroupId());
                                                }
                                            }
                                        }
                                    });
                                    // Only the first new trigger per beacon is processed; other
                                    // beacons in the same callback are still checked.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Synced again after restored state is applied, so the toggle icon matches whether the
        // drawer is open.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The map returns a top-level stop index. If the tour is not loaded yet, the index is
        // stored and gotTourFromDB applies it.
        if (requestCode == MYTTourStopMapActivity.MAP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            final int stopFromMap = data.getIntExtra("go_to_stop_extra", 0);
            if (MYTApplication.isDebugging()) {
                JSALogUtil.currentMethod(stopFromMap);
            }

            if (mTour != null) {
                goToStop(stopFromMap);
            } else {
                mGoToStopFromMap = stopFromMap;
            }
        } else if (requestCode == KEYPAD_REQUEST_CODE && resultCode == RESULT_OK) {
            // The keypad returns the entered number as a string, which is matched against the
            // stops' keypad numbers.
            final String extra = data.getStringExtra("RESULT_EXTRA_STOP_NUMBER_ENTERED");

            goToStopForKeypadEntry(extra);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Defaults of -1 make a missing tour or stop id fail validateTourGeofence, which reports
        // it and returns -1, so the stop stays the same.
        final int tourId = intent.getIntExtra(TOURID_EXTRA, -1);
        final int stopId = intent.getIntExtra(TOUR_STOP_ID_EXTRA, -1);
        final boolean serviceNotification = intent.getBooleanExtra(SERVICE_NOTIFICATION_EXTRA, false);

        if (!serviceNotification) {
            final int stopIndex = validateTourGeofence(tourId, stopId);
            if (stopIndex != -1) {
                goToStop(stopIndex);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The model listener receives the colour-loaded event in onEvent and is unregistered again
        // in onStop.
        MYTApplication.getApplicationModel().registerListener(this);

        // Does nothing until the tour is loaded, because startLocationService needs mTour;
        // gotTourFromDB calls it again.
        startLocationService();

        mMediaPlayerMixin.addOnPlayListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the views from the stored position whenever the activity returns to the
        // foreground; before the tour loads it does nothing.
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);

        mMediaPlayerMixin.removeOnPlayListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then pops a sub-stop from the back stack, and finishes
        // the activity only when neither applies.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();

            // In this class only goToSubStop adds back-stack entries, so popping one returns to
            // the parent. Clearing mParentStop makes the title, bar, images, audio and menu show
            // the top-level stop again.
            if (isShowingSubStops()) {
                mParentStop = null;

                updateView();
                supportInvalidateOptionsMenu();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Running tasks are cancelled so their results are not delivered after destruction;
        // GetTourFromDBAsyncTask also checks isFinishing before delivering.
        if (mGetTourFromDBAsyncTask != null && mGetTourFromDBAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetTourFromDBAsyncTask.cancel(true);
        }
        mGetTourFromDBAsyncTask = null;

        if (mUpdateTourGeofencePreferencesTask != null && mUpdateTourGeofencePreferencesTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUpdateTourGeofencePreferencesTask.cancel(true);
        }
        mUpdateTourGeofencePreferencesTask = null;

        MYTApplication.getApplicationModel().removeGeofenceListener(this);

        // Both services are stopped on every destroy, recreation after rotation included;
        // startLocationService starts tracking again once the reloaded tour arrives.
        MYTLocationService.stop(this);
        MYTMediaPlayerService.stop(this);

        final MYTMediaMixin mediaPlayerMixin = MYTApplication.getMediaPlayerMixin();
        // Audio is paused here only when the activity is really finishing and the playing stop
        // belongs to this tour; a rotation or another tour's audio is left alone.
        if (isFinishing() && mediaPlayerMixin.getTourStopPlaying() != null && mTourId == mediaPlayerMixin.getTourStopPlaying().getTourVersionGroupId()) {
            mediaPlayerMixin.pauseAndReset();
        }

        mBeaconManager.removeRangeNotifier(mRangeNotifier);

        mBeaconManager.unbind(this);
    }

    /**
     * If the drawer toggle is not null, call its onConfigurationChanged
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }


    /**
     * Saves the current stop and if we are showing a sub stop
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only positions and a flag are saved, not the parent stop object. onCreate restores them,
        // and gotTourFromDB rebuilds mParentStop from mCurrentStopNumber.
        super.onSaveInstanceState(outState);

        outState.putInt(CURRENT_STOP, mCurrentStopNumber);
        outState.putInt(CURRENT_SUBSTOP, mCurrentSubStopNumber);
        outState.putBoolean(WAS_SHOWING_SUBSTOP, isShowingSubStops());

    }

    /**
     * Sends an analytics screen path built from the app id, the tour and stop version group ids,
     * and the tour and stop names. A sub-stop without a parent id sends nothing.
     */
    private void sendGAScreen(@NonNull MYTTourStop stop) {
        if (stop.isSubStop()) {
            final Integer parentId = stop.getParentStopVersionGroupId();
            if (parentId != null) {
                MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/tour/%s/point/%s/nested/%s [%s|%s (navigate)]",
                        getString(R.string.app_id),
                        stop.getTourVersionGroupId(),
                        parentId,
                        stop.getVersionGroupId(),
                        mTour.mName,
                        stop.getName()));
            }
        } else {
            MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/tour/%s/point/%s [%s|%s (navigate)]",
                    getString(R.string.app_id),
                    stop.getTourVersionGroupId(),
                    stop.getVersionGroupId(),
                    mTour.mName,
                    stop.getName()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item references are cached for hideMenuItems and recolorMenuIcons; until this runs,
        // mMenuMap is null and hideMenuItems does nothing.
        getMenuInflater().inflate(R.menu.tourstop, menu);

        mMenuMap = menu.findItem(R.id.menu_map);
        mMenuShare = menu.findItem(R.id.menu_share);
        mMenuLocation = menu.findItem(R.id.menu_location);
        mMenuKeyPad = menu.findItem(R.id.menu_keypad);
        mMenuGeofenceLogs = menu.findItem(R.id.menu_geofence_logs);

        recolorMenuIcons();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        hideMenuItems();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The map item shows only for top-level stops, share when the stop or sub-stop shown allows
     * sharing, and the keypad when the tour enables it; the geofence log item is always hidden.
     * Share stays hidden until the tour and its stops have loaded.
     */
    private void hideMenuItems() {
        if (mMenuMap != null) {
            boolean showShare = false;
            boolean showKeypad = mTour != null && mTour.isKeypadEnabled();

            if (mTour != null && !JSAArrayUtil.isEmpty(mTourStops)) {
                final MYTTourStop stop = isShowingSubStops()
                        ? mParentStop.getSubStops().get(mCurrentSubStopNumber)
                        : mTourStops.get(mCurrentStopNumber);
                showShare = stop.canShareStop();
            }

            mMenuMap.setVisible(!isShowingSubStops());
            mMenuShare.setVisible(showShare);
            mMenuKeyPad.setVisible(showKeypad);
            mMenuGeofenceLogs.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // When a drawer exists, its toggle consumes the home button; otherwise home finishes the
        // activity.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            // Both ids flip the same setting. The new value is the opposite of the item's check
            // state, and null for the other setting leaves it unchanged. The check mark itself is
            // not flipped here; it is rebuilt from mTour the next time the submenu opens.
            case MENU_SHOW_LOCATION_ALERTS:
            case R.id.menu_location_enabled: {
                final boolean newValue = !item.isChecked();
                updateTourGeofencePreferences(newValue, null);
            } return true;

            // Flips the autoplay setting only, leaving the geofence setting as null so it is not
            // changed.
            case MENU_PLAY_STOP_AUDIO: {
                final boolean newValue = !item.isChecked();
                updateTourGeofencePreferences(null, newValue);
            } return true;

            // The submenu is rebuilt on every open; each checkbox shows the tour's own setting, or
            // the global default when the tour has none.
            case R.id.menu_location: {
                final SubMenu subMenu = item.getSubMenu();
                subMenu.clear();

                final boolean geofencesEnabled = mTour.isGeofencesEnabled() != null
                        ? mTour.isGeofencesEnabled()
                        : MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled();
                subMenu.add(0, MENU_SHOW_LOCATION_ALERTS, 0, R.string.show_location_alerts)
                        .setCheckable(true)
                        .setChecked(geofencesEnabled);

                final boolean playAudio = mTour.isAutoPlayStopAudio() != null
                        ? mTour.isAutoPlayStopAudio()
                        : MYTApplication.getApplicationModel().getGlobalAutoPlayStopAudioForGeofence();
                subMenu.add(0, MENU_PLAY_STOP_AUDIO, 0, R.string.play_stop_audio)
                        .setCheckable(true)
                        .setChecked(playAudio);

                //List up to 5 of the most recently triggered stops, newest first; the item id is the stop's index
                final List<MYTApplicationModel.TriggeredTourStopGeofence> triggeredStops = MYTApplication.getApplicationModel().getTriggeredTourStopGeofences();
                final ListIterator<MYTApplicationModel.TriggeredTourStopGeofence> iterator = triggeredStops.listIterator(triggeredStops.size());
                int stopsAdded = 0;
                while (iterator.hasPrevious()) {
                    final MYTApplicationModel.TriggeredTourStopGeofence triggeredStop = iterator.previous();

                    // The stop's index is found by version group id. When no top-level stop
                    // matches, index ends at mTourStops.size(); with 10 stops the item gets id 10,
                    // fails the size check at the end of this method, and does nothing.
                    int index = 0;
                    for (MYTTourStop tourStop : mTourStops) {
                        if (tourStop.getVersionGroupId() == triggeredStop.getStopId()) {
                            break;
                        }
                        index++;
                    }

                    subMenu.add(0, index, 0, triggeredStop.getTitle());
                    stopsAdded++;
                    if (stopsAdded == 5) {
                        break;
                    }
                }
                return true;
            }

            // Passes the current top-level index and the names; the map's answer comes back in
            // onActivityResult under MAP_REQUEST_CODE.
            case R.id.menu_map: {
                final String tourName = mTour.mName;
                final String stopName = mTourStops.get(mCurrentStopNumber).getName();
                MYTTourStopMapActivity.startActivity(this, mTour.mVersionGroupID, mCurrentStopNumber, tourName, stopName);
                return true;
            }

            // Gathers every non-empty keypad number from the top-level stops and their sub-stops;
            // these are the same numbers goToStopForKeypadEntry searches for.
            case R.id.menu_keypad: {
                final int keypadDigits = mTour.getKeypadNumDigits();

                //Add valid number entries to the keypad
                final ArrayList<String> validStopNumbers = new ArrayList<>();
                for (MYTTourStop stop : mTourStops) {
                    if (!TextUtils.isEmpty(stop.getKeypadNumber())) {
                        validStopNumbers.add(stop.getKeypadNumber());
                    }

                    if (stop.hasSubStops()) {
                        for (MYTTourStop child : stop.getSubStops()) {
                            if (!TextUtils.isEmpty(child.getKeypadNumber())) {
                                validStopNumbers.add(child.getKeypadNumber());
                            }
                        }
                    }
                }

                MYTKeypadActivity.startActivity(this,
                        keypadDigits,
                        mTour.mUseAppColorScheme,
                        KEYPAD_REQUEST_CODE,
                        validStopNumbers);
                return true;
            }

            // Shares the sub-stop shown while in sub-stop mode, otherwise the current top-level
            // stop.
            case R.id.menu_share: {
                final MYTTourStop stop = isShowingSubStops()
                        ? mParentStop.getSubStops().get(mCurrentSubStopNumber)
                        : mTourStops.get(mCurrentStopNumber);
                MYTShareSelectionDialogFragment std = MYTShareSelectionDialogFragment.newInstance(stop);
                std.show(getSupportFragmentManager(), SHARE_SELECTION_DIALOG_TAG);
                return true;
            }

            // This case breaks instead of returning, so it carries on to the index check below.
            case R.id.menu_geofence_logs: {
                MYTGeofenceLogActivity.start(this);
            } break;

            default:
                break;
        }

        // Triggered-stop items from the location submenu use a stop index as their id and reach
        // this point through the default case.
        if (item.getItemId() < mTourStops.size()) {
            goToStop(item.getItemId());
            return true;
        }

        return false;
    }

    private void getTourFromDB() {
        // The task reads the tour by mTourId and hands it to gotTourFromDB; the reference is kept
        // so onDestroy can cancel it.
        mGetTourFromDBAsyncTask = new GetTourFromDBAsyncTask(MYTApplication.getContext(), mTourId);
        mGetTourFromDBAsyncTask.execute();
    }

    private void gotTourFromDB(MYTTour tour) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // The model's current tour and colour palette are set before the empty check and before
        // the recolouring below, which reads the palette back from the model.
        mTour = tour;

        mTourStops.clear();
        mTourStops.addAll(mTour.getTourStops());

        MYTApplication.getApplicationModel().setCurrentTour(tour);
        final MYTColorPalette palette = new MYTColorPalette(mTour, MYTApplication.getApplicationModel().getAppData());
        MYTApplication.getApplicationModel().setTourColorPalette(palette);

        // A tour without stops cannot be shown, so it is reported, an error toast is shown, and
        // the activity finishes.
        if (JSAArrayUtil.isEmpty(mTourStops)) {
            final IllegalStateException ex = new IllegalStateException("Tour must have stops");
            MYTRaygunUtil.sendException(ex);

            Toast.makeText(MYTApplication.getContext(), getString(R.string.re_download_tour_error), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // These model values are written only on a first load; on recreation they are left as
            // they are.
            if (!mDeviceRotated) {
                MYTApplication.getApplicationModel().setCurrentTourStops(mTourStops);
                MYTApplication.getApplicationModel().setCurrentTourGeofencesEnabled(mTour.isGeofencesEnabled());
            }

            startLocationService();

            if (mPagerAdapter != null) {
                mPagerAdapter.notifyDataSetChanged();
            }

            // Fills the image strip for the current top-level stop; updateView later refreshes it
            // through setImages.
            if (mImageListView != null) {
                MYTTourStop currentTourStop = mTourStops.get(mCurrentStopNumber);
                mImageAdapterAttachments.clear();
                mImageAdapterAttachments.addAll(currentTourStop.getTourStopImages());
                mImageAdapter.notifyDataSetChanged();
                mImageAdapter.setTourStop(currentTourStop);
            }

            mNavigationList.setStops(mTourStops);
            // When restoring a sub-stop, mParentStop is rebuilt from the saved top-level index,
            // which makes isShowingSubStops true for the rest of this method.
            if (mWasShowingSubstops) {
                mParentStop = mTourStops.get(mCurrentStopNumber);
                MYTTourStop toSelect = mParentStop.getSubStops().get(mCurrentSubStopNumber);
                mNavigationList.setSelectedSubStop(toSelect);
            }
            // A map selection that arrived during loading takes priority over the saved position.
            if (mGoToStopFromMap != null) {
                goToStop(mGoToStopFromMap);
            } else {
                // On a phone at stop 0 the pager is already on page 0, so setCurrentItem does not
                // fire onPageSelected; the screen hit and refresh are therefore done here.
                if (!isShowingSubStops()) {
                    goToStop(mCurrentStopNumber);
                    if (!MYTUtil.isTablet() && mCurrentStopNumber == 0) {
                        sendGAScreen(mTourStops.get(mCurrentStopNumber));
                        updateView();
                    }
                } else {
                    // While restoring a sub-stop, goToStop is skipped because it would pop the
                    // restored sub-stop fragment; only the views are refreshed.
                    updateView();
                }
            }

            hideMenuItems();

            recolorActionBar();
            recolorActionBarText();
            recolorMenuIcons();
            recolorViews();

            // Deep links are handled last, after the default stop has been shown, so the requested
            // stop replaces it.
            final boolean isDeepLink = getIntent().getBooleanExtra(IS_DEEP_LINK_EXTRA, false);
            if (isDeepLink) {
                final int stopId = getIntent().getIntExtra(TOUR_STOP_ID_EXTRA, -1);
                handleDeepLink(mTourId, stopId);
            }
        }
    }

    /**
     * Updates the activity based on current stop.<br>
     * This method should be all that is needed to update the entire Activity.
     */
    private void updateView() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // Every refresh below indexes mTourStops, so nothing happens until the tour is loaded.
        if (mTour != null) {
            setActionBarTitle();
            updateBottomBar();
            setListViewSelection();

            if (mImageListView != null) {
                // Passes the sub-stop index in sub-stop mode and the top-level index otherwise;
                // setImages decides which list the index refers to.
                setImages(isShowingSubStops() ? mCurrentSubStopNumber : mCurrentStopNumber);
            }

            attachAudioView();

            hideMenuItems();
        }
    }

    private void recolorViews() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // The palette may not exist yet when called from onCreate; onEvent calls this again once
        // the tour colours have loaded.
        MYTColorPalette tourColors = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if (tourColors == null || !mViewsInitialised) {
            return;
        }

        if (mAudioView != null) {
            mAudioView.setColors();
        }

        if (mLeftDivider != null) {
            mLeftDivider.setBackgroundColor(tourColors.getDividerColor());
        }

        getWindow().getDecorView().setBackgroundColor(tourColors.getBackgroundColor());
        mBottomBar.setBackgroundColor(tourColors.getBackgroundColor());
        mBottomBarDivider.setBackgroundColor(tourColors.getDividerColor());
        mBottomBarNextButton.setTextColor(tourColors.getTextColor());
        mBottomBarPreviousButton.setTextColor(tourColors.getTextColor());

        final Drawable previousStopIcon = tourColors.getPreviousStopIcon();
        mBottomBarPreviousButton.setCompoundDrawablesWithIntrinsicBounds(previousStopIcon, null, null, null);
    }

    private void recolorMenuIcons() {
        // Icons are set only on items that exist, so nothing happens for items that are not
        // inflated yet.
        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mTour);
        if (colorPalette != null) {
            if (mMenuMap != null) {
                mMenuMap.setIcon(colorPalette.getMapMenuIcon());
            }

            if (mMenuShare != null) {
                mMenuShare.setIcon(colorPalette.getShareMenuIcon());
            }

            if (mMenuLocation != null) {
                mMenuLocation.setIcon(colorPalette.getGeofenceMenuIcon());
            }

            if (mMenuKeyPad != null) {
                mMenuKeyPad.setIcon(colorPalette.getKeypadMenuIcon());
            }
        }
    }

    @Override
    protected void recolorActionBar() {
        recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false, mTour));
    }

    @Override
    protected void recolorActionBarText() {
        recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false, mTour));
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Only the colours-loaded event is handled; other property changes from the model are
        // ignored.
        if (event.getPropertyName().equals("event_tour_colors_loaded")) {
            recolorViews();
            recolorMenuIcons();
        }
    }

    private void setActionBarTitle() {
        String tempTitle;

        // A sub-stop title gets its 1-based position and its parent's sub-stop count, so index 2
        // of 5 passes 3 and 5. A top-level stop on the map gets its own stop number and the tour's
        // stop count; any other stop gets the information title.
        if (isShowingSubStops()) {
            tempTitle = String.format(getString(R.string.additional_section_x_of_y), mCurrentSubStopNumber + 1, mParentStop.getSubStops().size());
        } else {
            MYTTourStop tempStop = mTourStops.get(mCurrentStopNumber);

            if (tempStop.isPointOnMap()) {
                tempTitle = String.format(getString(R.string.stop_x_of_y), tempStop.getStopNumber(), mTour.getStopCount());
            } else {
                tempTitle = getString(R.string.information);
            }
        }

        setTitle(tempTitle);

    }

    private void setListViewSelection() {
        // The navigation list highlights the top-level stop, even while one of its sub-stops is
        // shown.
        mNavigationList.setSelected(mCurrentStopNumber);
    }

    /**
     * Sets the visibility of UI views based on the tour step.
     */
    private void updateBottomBar() {
        boolean isLastStop;
        boolean isFirstStop;

        // In sub-stop mode the ends are the first and last sub-stop. Otherwise the tour decides
        // whether the stop is last, and the stop reports whether it is first.
        if (isShowingSubStops()) {
            isLastStop = mCurrentSubStopNumber == (mParentStop.getSubStops().size() - 1);
            isFirstStop = mCurrentSubStopNumber == 0;
        } else {
            MYTTourStop currentStop = mTourStops.get(mCurrentStopNumber);
            isLastStop = mTour.isLastStop(currentStop);
            isFirstStop = currentStop.isFirstStop();
        }

        // Previous reads "back" on a first stop and is hidden only on the first top-level stop, so
        // on the first sub-stop it stays visible and pops to the parent. Next becomes the
        // tour-list action, without its arrow, only on the tour's last top-level stop.
        mBottomBarPreviousButton.setText(isFirstStop ? getString(R.string.back) : getString(R.string.previous));
        mBottomBarNextButton.setText(isLastStop && !isShowingSubStops() ? getString(R.string.tourstop_tour_list) : getString(R.string.next));
        mBottomBarPreviousButton.setVisibility(isFirstStop && !isShowingSubStops() ? View.INVISIBLE : View.VISIBLE);

        final MYTColorPalette tourColors = MYTApplication.getApplicationModel().getTourColorPalette(false);
        final Drawable nextStopIcon = tourColors.getNextStopIcon();

        mBottomBarNextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, isLastStop && !isShowingSubStops() ? null : nextStopIcon, null);
    }

    @Override
    public void onShareQuizScoreClick() {
        // The dialog asks for a name and answers through onNameEntered.
        mShareQuizScoreDialog = MYTGetUserNameDialogFragment.newInstance();
        mShareQuizScoreDialog.setFragmentListener(this);
        mShareQuizScoreDialog.show(getSupportFragmentManager(), TAG_SHARE_QUIZ_NAME);
    }

    @Override
    public void onNameEntered(String name) {
        if (mCurrentFragment instanceof MYTQuizScoreFragment) {
            ((MYTQuizScoreFragment) mCurrentFragment).onUserNameReturned(name);
        }
    }

    @Override
    public MYTTour getTour() {
        return mTour;
    }

    @Override
    public List<MYTTourStop> getTourStops() {
        return mTourStops;
    }

    @Override
    public boolean isShowingSubStops() {
        // Sub-stop mode is defined only by mParentStop being non-null; every branch between
        // top-level and sub-stop behaviour reads this.
        return mParentStop != null;
    }

    /**
     * Sets the current stop to the selected page and updates the views
     */
    @Override
    public void onPageSelected(int position) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }


        // Only phones send the analytics screen when the page changes.
        if (!MYTUtil.isTablet()) {
            sendGAScreen(mTourStops.get(position));
        }
        // In pager mode this is where mCurrentStopNumber follows the visible page; previousStop,
        // nextStop and goToStop only move the pager.
        mCurrentStopNumber = position;
        updateView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Moves to the previous stop<br>
     * Also for tablets updates the fragment
     */
    public void previousStop() {
        // Nothing happens on the first top-level stop. In pager mode the pager moves back one page
        // and onPageSelected updates the number; otherwise the previous stop's fragment replaces
        // the container contents.
        if (mCurrentStopNumber != 0) {
            if (mViewPager != null) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            } else {

                Fragment newFragment;
                MYTTourStop tourStop;
                String tag;

                tourStop = mTourStops.get(mCurrentStopNumber - 1);

                // Container-mode fragments are tagged by stop name, so a fragment already in the
                // manager is reused instead of being created again.
                tag = "MYTTourStopFragment " + tourStop.getName();
                newFragment = getSupportFragmentManager().findFragmentByTag(tag);

                if (newFragment == null) {
                    newFragment = MYTTourStopFragment.newInstance(tourStop);
                }

                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment, tag).commit();

                if (isShowingSubStops()) {
                    mCurrentSubStopNumber -= 1;
                } else {
                    mCurrentStopNumber -= 1;
                }

                updateView();
            }
        }
    }

    /**
     * Moves to the next stop<br>
     * Also for tablets updates the fragment
     */
    public void nextStop() {
        // Bounded by the last top-level index, so with 8 stops nothing happens at index 7; the
        // rest mirrors previousStop.
        if (mCurrentStopNumber != mTourStops.size() - 1) {
            if (mViewPager != null) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            } else {

                Fragment newFragment;
                MYTTourStop tourStop;
                String tag;

                tourStop = mTourStops.get(mCurrentStopNumber + 1);

                tag = "MYTTourStopFragment " + tourStop.getName();
                newFragment = getSupportFragmentManager().findFragmentByTag(tag);

                if (newFragment == null) {
                    newFragment = MYTTourStopFragment.newInstance(tourStop);
                }

                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment, tag).commit();

                if (isShowingSubStops()) {
                    mCurrentSubStopNumber += 1;
                } else {
                    mCurrentStopNumber += 1;
                }

                updateView();
            }
        }
    }

    /**
     * Finishes the activity with RESULT_OK to return to the tour list
     */
    @Override
    public void backToTourList() {
        // Unlike backToTourDetails, which finishes with the default result, this reports RESULT_OK
        // to the caller.
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    @Override
    public void backToTourDetails() {
        finish();
    }

    /**
     * Sets a specific stop to currentStop and updates the view.<br>
     * Mainly used by the fragment
     */
    @Override
    public void goToStop(int stopIndex) {

        // Sub-stop mode is left first by popping the sub-stop fragment and clearing mParentStop,
        // so a jump from the map, keypad, drawer or a notification lands on a top-level stop.
        if (isShowingSubStops()) {
            getSupportFragmentManager().popBackStack();
            mParentStop = null;
            updateView();
        }

        if (mViewPager != null) {
            // With the drawer open the page switch is deferred until after the close starts; in
            // pager mode the layout is expected to contain a drawer.
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                closeDrawerThenGoToStop(stopIndex);
            } else {
                mViewPager.setCurrentItem(stopIndex);
            }
        } else {

            Fragment newFragment;
            MYTTourStop tourStop;
            String tag;

            tourStop = mTourStops.get(stopIndex);

            tag = "MYTTourStopFragment " + tourStop.getName();
            newFragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (newFragment == null) {
                newFragment = MYTTourStopFragment.newInstance(tourStop);
            }

            // After recreation the fragment manager has already restored the container's fragment,
            // so the transaction is skipped once; the flag is then cleared so later jumps replace
            // it.
            if (!mDeviceRotated) {
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, newFragment, tag).commit();
            }
            mDeviceRotated = false;

            mCurrentStopNumber = stopIndex;

            updateView();
            hideMenuItems();
        }
    }

    /**
     * Any earlier pending switch is dropped, the switch is posted 310 ms later, and the drawer
     * starts closing at once; mCurrentStopNumber changes only when the pager reports the new page.
     */
    private void closeDrawerThenGoToStop(final int stopIndex) {
        //Remove any existing runnables
        mDrawerHandler.removeCallbacksAndMessages(null);

        //Go to the stop after a slight delay
        mDrawerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(stopIndex);
            }
        }, 310L);

        //Then close the drawer
        mDrawerLayout.closeDrawers();
    }

    /**
     * Loads a sub stop fragment into the main container and refreshes the view
     */
    @Override
    public void goToSubStop(MYTTourStop parentStop, int index) {

        // Picking the sub-stop already shown only closes the drawer. Switching to a different
        // sub-stop pops the current one first, so only one sub-stop entry is kept and one back
        // press returns to the parent.
        if (isShowingSubStops()) {
            if (mCurrentSubStopNumber == index) {
                closeDrawer();
                return;
            } else {
                mCurrentSubStopNumber = index;

                getSupportFragmentManager().popBackStack();
            }
        } else {
            // Entering sub-stop mode from a top-level stop records the parent, which the title,
            // bottom bar, images and audio then read.
            mParentStop = parentStop;
            mCurrentSubStopNumber = index;
        }

        String tag = "";
        MYTTourStop subStop = parentStop.getSubStops().get(index);

        switch (subStop.getPointType()) {
            // A panorama opens in its own activity instead of a fragment, so sub-stop mode is
            // left; before Lollipop only a toast is shown.
            case PANORAMA:
                mParentStop = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MYTPanoramaActivity.startActivity(this, subStop);
                } else {
                    Toast.makeText(this, R.string.panorama_images_require_lollipop, Toast.LENGTH_SHORT).show();
                }
                break;

            default: {
                // The tag is built from the sub-stop name; attachAudioView looks the fragment up
                // with the same format.
                tag = "MYTTourSubStopFragment " + subStop.getName();
                mCurrentFragment = getSupportFragmentManager().findFragmentByTag(tag);

                if (mCurrentFragment == null) {
                    // A quiz question that has answers and is not match-text gets the quiz
                    // fragment, and a quiz score gets the score fragment. Everything else,
                    // match-text questions and questions without answers included, gets the normal
                    // stop fragment.
                    if (subStop.getPointType() == MYTTourStop.PointType.QUIZ_QUESTION
                            && subStop.getQuizAnswers().size() > 0
                            && subStop.getQuizType() != MYTTourStop.QuizType.MATCH_TEXT) {
                        mCurrentFragment = MYTQuizFragment.newInstance(subStop);
                    } else if (subStop.getPointType() == MYTTourStop.PointType.QUIZ_SCORE) {
                        mCurrentFragment = MYTQuizScoreFragment.newInstance(subStop);
                    } else {
                        mCurrentFragment = MYTTourStopFragment.newInstance(subStop);
                    }
                }

                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_right);
                // The fragment is added over the top-level content rather than replacing it and is
                // put on the back stack, so popping it shows the parent again. Allowing state loss
                // keeps the commit from throwing after state has been saved.
                ft.add(R.id.fragment_container, mCurrentFragment, tag);
                ft.addToBackStack(tag);
                ft.commitAllowingStateLoss();

                mNavigationList.setSelectedSubStop(subStop);

                if (!MYTUtil.isTablet()) {
                    sendGAScreen(subStop);
                }

                updateView();
                hideMenuItems();

                closeDrawer();
            } break;
        }

    }

    @Override
    public void returnToPreviousStopActivity(int correctPosition) {
        // Sends the given top-level index back to the caller under SELECTED_TOP_LEVEL_STOP_INDEX.
        Intent data = new Intent();
        data.putExtra(SELECTED_TOP_LEVEL_STOP_INDEX, correctPosition);

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Handles setting and visibility of UI image components
     */
    private void setImages(int index) {
        // Callers reach this only when the image strip exists, and onCreate creates the adapter
        // together with it.
        if (mImageAdapter == null || mImageAdapterAttachments == null) {
            throw new IllegalStateException("Must have image adapter");
        }

        mImageAdapterAttachments.clear();
        if (isShowingSubStops()) {
            mImageAdapterAttachments.addAll(mParentStop.getSubStops().get(index).getTourStopImages());
        } else {
            mImageAdapterAttachments.addAll(mTourStops.get(index).getTourStopImages());
        }

        // The strip is hidden when the stop has no images; resizeListViewBasedOnChildren then
        // returns without resizing.
        mImageListView.setVisibility(JSAArrayUtil.isEmpty(mImageAdapterAttachments) ? View.GONE : View.VISIBLE);

        if (isShowingSubStops()) {
            mImageAdapter.setTourStop(mParentStop.getSubStops().get(index));
        } else {
            mImageAdapter.setTourStop(mTourStops.get(index));
        }

        mImageAdapter.notifyDataSetChanged();
        // resize image list view here since the height is set by xml
        // listview.setHight is not work at runtime
        resizeListViewBasedOnChildren(mImageListView, mImageAdapterAttachments);
    }

    /**
     * Launch MYTImageGalleryActivity.
     */
    @Override
    public void imageScrollerItemClicked(final int position) {
        // The gallery opens at the tapped position of the stop or sub-stop shown.
        MYTTourStop tourStop;
        if (isShowingSubStops()) {
            tourStop = mParentStop.getSubStops().get(mCurrentSubStopNumber);
        } else {
            tourStop = mTourStops.get(mCurrentStopNumber);
        }

        MYTImageGalleryActivity.startActivity(this, tourStop, position, mTour.mName);
    }

    @Override
    public void attachAudioView() {
        // Chooses which audio view the shared player drives. It is the activity's own view when
        // the layout has one, bound to the current stop or sub-stop; otherwise it is the audio
        // view inside the current fragment.
        if (mMediaPlayerMixin == null || JSAArrayUtil.isEmpty(mTourStops)) {
            return;
        }

        MYTTourStopAudioView tempAudioView;

        if (mAudioView != null) {
            mAudioView.setAudioData(isShowingSubStops() ? mParentStop.getSubStops().get(mCurrentSubStopNumber) : mTourStops.get(mCurrentStopNumber));

            tempAudioView = mAudioView;
        } else {
            MYTTourStopFragment currentStopFragment = null;

            // A sub-stop's fragment is found by the tag goToSubStop gave it; quiz fragments are
            // not MYTTourStopFragment, so the player keeps its previous view.
            if (mParentStop != null) {
                Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag("MYTTourSubStopFragment " + mParentStop.getSubStops().get(mCurrentSubStopNumber).getName());

                if (fragmentByTag instanceof MYTTourStopFragment) {
                    currentStopFragment = (MYTTourStopFragment) fragmentByTag;
                } else {
                    return;
                }

            } else {
                // Uses the pager's fragment for the current page; if none is found, the player's
                // view is left unchanged.
                currentStopFragment = (MYTTourStopFragment) mPagerAdapter.findFragmentByIndex(mViewPager.getCurrentItem());
            }

            if (currentStopFragment == null) {
                return;
            }
            tempAudioView = currentStopFragment.getAudioView();
        }

        mMediaPlayerMixin.setAudioView(tempAudioView);
    }

    /**
     * Resize a listview to fit its images, up to the screen width
     */
    @Override
    public void resizeListViewBasedOnChildren(TwoWayView listView, List<MYTTourStopAttachment> images) {
        // With no images there is nothing to size; setImages has already hidden the strip in that
        // case.
        if (JSAArrayUtil.isEmpty(images)) {
            return;
        }

        // Sums each image's width when scaled to the fixed strip height and stops once the sum
        // passes the screen width. With a 200 px height, images of 400x300 and 300x300 give 266 +
        // 200 = 466 px, which is below a 1080 px screen.
        float screenWidthPx = JSADimensionUtil.getDefaultDisplayWidth(this);
        int totalWidth = 0;
        int newWidth = 0;
        int newHeight = (int) getResources().getDimension(R.dimen.tour_coverimageview_height);

        for (MYTTourStopAttachment image : images) {
            float height = image.getHeight();
            float width = image.getWidth();
            float scale = width / height;

            newWidth = (int) (newHeight * scale);
            totalWidth += newWidth;

            if (totalWidth > screenWidthPx) {
                break;
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // A positive total narrower than the screen becomes the exact width, as in the 466 px
        // example; a total past the screen, or zero, falls back to MATCH_PARENT.
        if (totalWidth > 0 && totalWidth < screenWidthPx) {
            params.width = totalWidth;
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Pop up the audio transcript
     */
    public void showAudioTranscript() {
        // Uses the sub-stop shown in sub-stop mode; a stop without a transcript only gets a toast.
        MYTTourStop stop;

        if (isShowingSubStops()) {
            stop = mParentStop.getSubStops().get(mCurrentSubStopNumber);
        } else {
            stop = mTourStops.get(mCurrentStopNumber);
        }

        if (!stop.hasAudioTranscript()) {
            Toast.makeText(this, R.string.no_audio_transcript, Toast.LENGTH_SHORT).show();
        } else {
            // Create and show the dialog.
            MYTAudioTranscriptDialogFragment newFragment = MYTAudioTranscriptDialogFragment.newInstance(stop);
            newFragment.show(getSupportFragmentManager(), AUDIO_TRANSCRIPT_DIALOG_TAG);
        }
    }

    @Override
    public void closeDrawer() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Called when the shared player starts playing; a stop with slideshow sync opens the gallery
     * in slideshow mode for the stop or sub-stop shown.
     */
    @Override
    public void onPlay() {
        MYTTourStop tourStop;
        if (isShowingSubStops()) {
            tourStop = mParentStop.getSubStops().get(mCurrentSubStopNumber);
        } else {
            tourStop = mTourStops.get(mCurrentStopNumber);

        }

        if (tourStop.isSlideshowSyncEnabled()) {
            MYTImageGalleryActivity.startActivityForSlideshow(this, tourStop, mTour.mName);
        }
    }

    /**
     * Use a stop number that was just entered on the keypad to find the stop to go to.
     * @param extra the stop number entered; nothing happens if it is empty
     */
    private void goToStopForKeypadEntry(final @NonNull String extra) {
        // Top-level stops are checked before their sub-stops, in list order, and the first match
        // wins. A sub-stop match moves to its parent first and then opens it, so "12" on the first
        // sub-stop of the stop at index 2 calls goToStop(2) and then goToSubStop(stop, 0). An
        // unknown number does nothing.
        if (!TextUtils.isEmpty(extra)) {
            int count = 0;
            for (MYTTourStop tourStop : mTourStops) {
                if (!TextUtils.isEmpty(tourStop.getKeypadNumber()) && tourStop.getKeypadNumber().equals(extra)) {
                    goToStop(count);
                    return;
                }

                int childCount = 0;
                for (MYTTourStop child : tourStop.getSubStops()) {
                    if (!TextUtils.isEmpty(child.getKeypadNumber()) && child.getKeypadNumber().equals(extra)) {
                        goToStop(count);
                        goToSubStop(tourStop, childCount);
                        return;
                    }

                    childCount++;
                }

                count++;
            }
        }
    }

    /**
     * Validate that the tour ID and tour stop ID are the current tour and stop <br>
     * @param tourId must be a valid tour id
     * @param tourStopId must be a valid tour stop id
     * @see {@link #goToStop(int)}
     * @see {@link MYTGeoFence#isBeacon()}
     * @return -1 if the stop could not be found, otherwise the position of the stop in the list
     */
    private int validateTourGeofence(final int tourId, final int tourStopId) {
        // Only top-level stops are searched, by version group id, so a sub-stop id or another
        // tour's id is reported and yields -1.
        if (mTourId == tourId) {
            MYTTourStop selectedStop = null;
            int count = 0;
            for (MYTTourStop tourStop : mTourStops) {
                if (tourStop.getVersionGroupId() == tourStopId) {
                    selectedStop = tourStop;
                    break;
                }

                count++;
            }

            if (selectedStop == null) {
                final String errorString = "Geofence error: Selected stop not found in mTourStops";
                if (MYTApplication.isDebugging()) {
                    Log.e("MYT", errorString);
                }
                MYTRaygunUtil.sendException(new IllegalStateException(errorString));
                return -1;
            }

            return count;
        } else {
            final String errorString = "Geofence error: tour ids don't match tourId: " + tourId + " mTourId: " + mTourId;
            if (MYTApplication.isDebugging()) {
                Log.e("MYT", errorString);
            }
            MYTRaygunUtil.sendException(new IllegalStateException(errorString));
            return -1;
        }
    }

    /**
     * Called when the geofence has been triggered from beacons or GPS. <br>
     * Depending on the pref setting, the audio for the stop may be played.<br>
     * @param tourId must be a valid tour id
     * @param tourStopId must be a valid tour stop id
     */
    @Override
    public void onGeofenceTriggered(int tourId, int tourStopId) {
        // validateTourGeofence has already reported the failure; a second exception carrying both
        // ids is sent before returning.
        final int foundIndex = validateTourGeofence(tourId, tourStopId);
        if (foundIndex == -1) {
            MYTRaygunUtil.sendException(new IllegalArgumentException("ValidateTourGeofence: " + tourId + "-" + tourStopId));
            return;
        } else {
            final MYTTourStop stop = mTourStops.get(foundIndex);

            //Before Lollipop, offer to open the stop from a snackbar while the app is in the foreground
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (MYTApplication.isAppInForeground()) {
                    final String snackBarText = String.format(getString(R.string.you_have_reached_s), stop.getTitle());
                    Snackbar.make(findViewById(android.R.id.content), snackBarText, Snackbar.LENGTH_SHORT)
                            .setActionTextColor(ContextCompat.getColor(this, android.R.color.white))
                            .setAction(R.string.open, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goToStop(foundIndex);
                                }
                            })
                            .show();
                }
            }

            // The tour's own autoplay setting wins, and null falls back to the global one. Audio
            // starts only if the stop has audio and nothing is playing, so a trigger never
            // interrupts current playback; the audio check also keeps TourStopAudioTrack from
            // throwing.
            final Boolean autoplayAudio = mTour.isAutoPlayStopAudio();
            final boolean playGeofence = autoplayAudio != null ? autoplayAudio : MYTApplication.getApplicationModel().getGlobalAutoPlayStopAudioForGeofence();
            if (playGeofence) {
                if (stop.getTourStopAudio() != null) {
                    if (!mMediaPlayerMixin.isPlaying()) {
                        mMediaPlayerMixin.playPausePressed(new TourStopAudioTrack(stop), false);

                        final String label = String.format("/app/%s/tour/%s/stop/%s/geofence",
                                getString(R.string.app_id),
                                tourId,
                                tourStopId);
                        MYTGoogleAnalyticsUtil.sendEvent("tour_geofence", "geofence_audio_played", label, 0l);
                    }
                }
            }
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        try {
            // A region with no identifiers matches every beacon the registered parsers decode; the
            // results arrive in mRangeNotifier.
            mBeaconManager.startRangingBeaconsInRegion(new Region("MyToursBeaconId", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    private void handleDeepLink(final int tourId, final int stopId) {
        // Searches each top-level stop and then its sub-stops, in list order. A sub-stop match
        // opens it under its parent, so an id matching the second sub-stop of the stop at index 3
        // calls goToSubStop(parent, 1). When nothing matches, the failure is reported with both
        // ids as tags.
        int position = 0;
        for (MYTTourStop parent : mTourStops) {
            if (parent.getVersionGroupId() == stopId) {
                goToStop(position);
                return;
            }

            int subStopPosition = 0;
            for (MYTTourStop subStop : parent.getSubStops()) {
                if (subStop.getVersionGroupId() == stopId) {
                    goToSubStop(parent, subStopPosition);
                    return;
                }

                subStopPosition++;
            }

            position++;
        }

        //We didn't find the index
        final String errorString = "Deep link error: Selected stop not found";
        if (MYTApplication.isDebugging()) {
            Log.e("MYT", errorString);
        }

        final ArrayList<String> tags = new ArrayList<>();
        tags.add("tourId: " + tourId);
        tags.add("stopId: " + stopId);
        MYTRaygunUtil.sendException(new IllegalStateException(errorString), tags);
    }

    /**
     * @param geofencesEnabled The new value for geofences enabled, may be null if not changing
     * @param playStopAudio The new value for play audio stop, may be null if not changing
     */
    private void updateTourGeofencePreferences(@Nullable final Boolean geofencesEnabled, @Nullable final Boolean playStopAudio) {
        // A newer toggle cancels a save still in progress. Without the location permission, the
        // prompt is shown and no save is made for this toggle, even when only the autoplay setting
        // changes.
        if (mUpdateTourGeofencePreferencesTask != null && mUpdateTourGeofencePreferencesTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUpdateTourGeofencePreferencesTask.cancel(true);
        }
        if (checkHasPermissions(true)) {
            mUpdateTourGeofencePreferencesTask = new UpdateTourDbAsyncTask(MYTApplication.getContext(), String.valueOf(mTourId), geofencesEnabled, playStopAudio);
            mUpdateTourGeofencePreferencesTask.execute();
        }
    }

    private void startLocationService() {
        // The tour's own geofence setting overrides the global one. When enabled and permitted
        // (with a prompt if not), the location service starts and the beacon manager is bound,
        // which leads to onBeaconServiceConnect.
        if (mTour != null) {
            final Boolean geofencesEnabled = mTour.isGeofencesEnabled();
            final boolean useGeo = geofencesEnabled != null ? geofencesEnabled : MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled();
            if (useGeo && checkHasPermissions(true)) {
                MYTLocationService.start(this, mTour.mVersionGroupID, mTour.mName);
                mBeaconManager.bind(this);
            }
        }
    }

    /**
     * Saves a tour's geofence and autoplay settings, where either may be null to leave it
     * unchanged; the values are kept here so a successful save can be mirrored into mTour and the
     * model.
     */
    private class UpdateTourDbAsyncTask extends MYTDatabaseUtil.UpdateTourGeofencesDBAsyncTask {

        @Nullable
        private final Boolean mGeofencesEnabled;

        @Nullable
        private final Boolean mPlayStopAudio;

        public UpdateTourDbAsyncTask(Context context, @NonNull String tourVersionGroupId, @Nullable Boolean geofencesEnabled, @Nullable Boolean playStopAudio) {
            super(context, tourVersionGroupId, geofencesEnabled, playStopAudio);

            mGeofencesEnabled = geofencesEnabled;
            mPlayStopAudio = playStopAudio;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (MYTApplication.isDebugging()) {
                Log.d("UpdateTourDbAsyncTask", "Result: " + result);
            }
            // Only after a successful write is the in-memory tour updated. When the geofence
            // setting changed, tracking and beacon binding are started or stopped;
            // checkHasPermissions(false) checks without prompting.
            if (result) {
                if (mGeofencesEnabled != null) {
                    mTour.setGeofencesEnabled(mGeofencesEnabled);
                }

                if (mPlayStopAudio != null) {
                    mTour.setAutoPlayStopAudio(mPlayStopAudio);
                }

                if (mGeofencesEnabled != null) {
                    MYTApplication.getApplicationModel().setCurrentTourGeofencesEnabled(mGeofencesEnabled);
                    if (mGeofencesEnabled && checkHasPermissions(false)) {
                        MYTLocationService.start(getContext(), mTour.mVersionGroupID, mTour.mName);
                        mBeaconManager.bind(MYTTourStopActivity.this);
                    } else {
                        MYTLocationService.stop(getContext());
                        mBeaconManager.unbind(MYTTourStopActivity.this);
                    }
                 }
            }
        }
    }

    /**
     * Only fine location is checked. With requestAccess, the system prompt is shown and false is
     * returned now; the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkHasPermissions(final boolean requestAccess) {
        boolean hasPermission = false;
        //foreground access only
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (requestAccess) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION_GEOFENCES);
            }
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION_GEOFENCES) {
            // A grant retries startLocationService. A denial for which the system gives no
            // rationale, as after the user asked not to be prompted again, offers a shortcut to
            // the app settings instead.
            if (MYTPermissionUtil.verifyPermissions(grantResults)) {
                startLocationService();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Snackbar.make(findViewById(android.R.id.content), R.string.msg_permission_permanently_denied, Snackbar.LENGTH_SHORT)
                        .setActionTextColor(ContextCompat.getColor(this, android.R.color.white))
                        .setAction(R.string.title_activity_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = MYTPermissionUtil.getAppSettingsIntent(MYTTourStopActivity.this);
                                startActivity(intent);
                            }
                        }).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Delivers the loaded tour to gotTourFromDB unless the activity is finishing by then.
     */
    private class GetTourFromDBAsyncTask extends MYTLocalJobUtil.GetTourFromDBAsyncTask {

        public GetTourFromDBAsyncTask(Context context, int versionGroupId) {
            super(context, versionGroupId);
        }

        @Override
        protected void onPostExecute(MYTTour result) {
            super.onPostExecute(result);

            if (!MYTTourStopActivity.this.isFinishing()) {
                gotTourFromDB(result);
            }
        }
    }

    /**
     * Holds mTourStops by reference, so its count follows that list after notifyDataSetChanged; a
     * new stop fragment is created for each position the pager asks for.
     */
    private class TourStopPagerAdapter extends JSAFragmentPagerAdapter {

        public List<MYTTourStop> mStops;

        public TourStopPagerAdapter(FragmentManager fm, List<MYTTourStop> items) {
            super(fm);
            mStops = items;
        }

        @Override
        public Fragment getItem(int position) {
            return MYTTourStopFragment.newInstance(mStops.get(position));

        }

        @Override
        public int getCount() {
            return mStops.size();
        }

    }

    /**
     * Forwards taps on the image strip to imageScrollerItemClicked with the tapped position.
     */
    private class ImageScrollerItemClicked implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
            imageScrollerItemClicked(position);
        }
    }

    /**
     * Audio track given to the shared player for geofence autoplay. It rejects stops without an
     * audio attachment, and the stop resolves the file path of that attachment.
     */
    private static class TourStopAudioTrack implements MYTTourStopAudioTrack {

        final MYTTourStop mTourStop;
        final MYTTourStopAttachment mAudioAttachment;

        public TourStopAudioTrack(final @NonNull MYTTourStop stop) {
            mTourStop = stop;
            if (stop.getTourStopAudio() != null) {
                mAudioAttachment = stop.getTourStopAudio();
            } else {
                throw new IllegalArgumentException("Stop does not have audio attachment");
            }
        }

        @Override
        public @Nullable String getAudioFilePath() {
            return mTourStop.getFilePath(mAudioAttachment);
        }

        @Override
        public @Nullable MYTTourStopAttachment getAudioAttachment() {
            return mAudioAttachment;
        }

        @Override
        public @NonNull MYTTourStop getTourStop() {
            return mTourStop;
        }
    }
}
