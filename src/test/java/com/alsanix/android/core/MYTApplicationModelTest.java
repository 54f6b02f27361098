/*
 * Tests the application model's behaviour as the rest of the app drives it. Toolbar colouring is
 * checked on a live activity. Geofence enter and exit are fed into the real geofence intent
 * service as the intents Play services would send, with the stop lookup forced to run inline.
 * Collection state is checked by building a second model and reading the persisted values back.
 */
package com.alsanix.android.core;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.service.MYTGeofenceIntentService;
import com.alsanix.android.service.MYTLocationService;
import com.alsanix.android.ui.MYTGeofenceLogActivity;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.google.android.gms.location.Geofence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTApplicationModelTest {

    /**
     * The stop's coordinates, reused for its fence region and for the triggering location.
     */
    private static final double LAT = -41.29;
    private static final double LNG = 174.78;

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The stop lookup of the geofence service runs inline, its result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable runnable) {
                runnable.run();
            }
        });
    }

    /**
     * Each call is a separate load of stop 501 of tour 101.
     */
    private static MYTTourStop loadStop() throws Exception {
        // Parsed with Persister's non-strict read, so elements the stop class does not map are
        // ignored.
        String xml = "<point><id>501</id><version-group-id>501</version-group-id><name>Harbour</name>"
                + "<lat>" + LAT + "</lat><lng>" + LNG + "</lng><geofence-radius>50</geofence-radius></point>";
        MYTTourStop stop = new Persister().read(MYTTourStop.class, xml, false);
        // The tour version group comes from the tour, not the stop XML, so it is set by hand.
        stop.setTourVersionGroupId(101);
        return stop;
    }

    /**
     * Sends the geofence service the intent Play services would send for the stop's fence.
     */
    private void sendGeofenceTransition(MYTTourStop stop, int transition) {
        // The request id comes from the same helper the app uses to register fences, so the
        // service can map the fence back to stop 501.
        Geofence geofence = new Geofence.Builder()
                .setRequestId(MYTGeoFenceUtil.createRequestId(stop))
                .setCircularRegion(LAT, LNG, 50)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transition)
                .build();
        // Each Geofence is marshalled into a Parcel and its bytes put in the list, the form the
        // geofence list extra takes.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();

        Location location = new Location("gps");
        location.setLatitude(LAT);
        location.setLongitude(LNG);

        Intent intent = new Intent(mApp, MYTGeofenceIntentService.class);
        // These keys are the extras Play services reads when it builds a GeofencingEvent from the
        // intent.
        intent.putExtra("com.google.android.location.intent.extra.transition", transition);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        intent.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // handleIntent runs onHandleIntent on this thread, so the transition is fully handled
        // before this returns.
        Robolectric.buildIntentService(MYTGeofenceIntentService.class, intent).create().handleIntent();
        // Delivers the lookup task's onPostExecute, where the model is updated.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void activityToolbarIsBoundAndRecolouredOnTourColorsLoaded() {
        // setup() runs the lifecycle through resume, so toolbar binding and the first colouring
        // have happened.
        MYTGeofenceLogActivity activity = Robolectric.buildActivity(MYTGeofenceLogActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        int titleBarColor = MYTApplication.getApplicationModel().getColorPalette().getTitleBarColor();
        // With a NoActionBar theme, an action bar exists only if binding set mToolbar.
        assertNotNull(activity.getSupportActionBar());
        // The first colouring already used the model's current title bar colour.
        assertEquals(titleBarColor, ((ColorDrawable) toolbar.getBackground()).getColor());

        // Magenta is a colour the palette is not expected to use, so a matching colour afterwards
        // shows the activity recoloured the toolbar.
        toolbar.setBackgroundColor(Color.MAGENTA);
        // The new palette has to report the same title bar colour as the one read above for the
        // assertion below to hold.
        MYTApplication.getApplicationModel().setTourColorPalette(new MYTColorPalette());

        assertEquals(titleBarColor, ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void closelyMonitoredStopLoadedTwiceIsRemovedAndFastUpdatesEnd() throws Exception {
        // The stop row must exist, since the service reads the stop from the database before
        // acting on it.
        MYTApplication.getDbHelper().getTable(MYTTourStop.class).create(loadStop());
        MYTApplication.getApplicationModel().addCloselyMonitoredFence(loadStop());
        // Clears the services started so far, so the next started service is the one caused by the
        // exit.
        shadowOf(mApp).clearStartedServices();

        // The exit is handled with the stop read from the database, another load than the one added.
        sendGeofenceTransition(loadStop(), Geofence.GEOFENCE_TRANSITION_EXIT);

        // Removal works although this object was never added, so fences are matched by their
        // stop's values rather than by reference.
        assertTrue(MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty());
        // Ending close monitoring starts the location service again, which is how fast updates
        // end.
        Intent update = shadowOf(mApp).getNextStartedService();
        assertNotNull(update);
        assertEquals(MYTLocationService.class.getName(), update.getComponent().getClassName());
    }

    @Test
    public void stopTriggeredAgainIsListedOnce() throws Exception {
        MYTApplication.getDbHelper().getTable(MYTTourStop.class).create(loadStop());

        // Two enter events for the same stop.
        sendGeofenceTransition(loadStop(), Geofence.GEOFENCE_TRANSITION_ENTER);
        sendGeofenceTransition(loadStop(), Geofence.GEOFENCE_TRANSITION_ENTER);

        // The second trigger adds no entry, so the triggered list holds one item per stop.
        assertEquals(1, MYTApplication.getApplicationModel().getTriggeredTourStopGeofences().size());
        assertEquals(501, MYTApplication.getApplicationModel().getTriggeredTourStopGeofences().get(0).getStopId());
    }

    @Test
    public void persistedCollectionStateSurvivesNewModel() {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        // Each setter here stores its value, and the new model below must read it back from
        // storage.
        model.clearFirstCollectionsLaunch();
        model.setParsingCollections(new ArrayList<>(Arrays.asList(1, 2, 3)));
        // Removes collection 2 from the queue, leaving 1 and 3.
        model.removeParsedCollection(2);
        // An arbitrary epoch-millisecond value, compared exactly after the reload.
        model.setLastCollectionsUpdateTime(1714557600000L);

        MYTApplicationModel newModel = new MYTApplicationModel(mApp);

        assertFalse(newModel.isFirstCollectionsLaunch());
        // Compared as a set, so the queue's order is not checked.
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), newModel.getCollectionParsingQueue());
        assertEquals(1714557600000L, newModel.getLastCollectionsUpdateTime());
    }
}
