/*
 * Drives MYTGeofenceIntentService with hand-built Play services transition intents. The tests
 * check notifications, the activity opened from an app fence, tour-stop triggers and the switch to
 * fast location updates when an altitude range is missed. setUp makes AsyncTask work run inline
 * and registers listeners on the shared application model. Each test then reads what those
 * listeners recorded. The altitude test also starts MYTLocationService through helpers from
 * MYTLocationServiceTest, so the two services are exercised together.
 */
package com.alsanix.android.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceLogListener;
import com.google.android.gms.location.Geofence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import static com.alsanix.android.service.MYTLocationServiceTest.LAT;
import static com.alsanix.android.service.MYTLocationServiceTest.LNG;
import static com.alsanix.android.service.MYTLocationServiceTest.TOUR_ID;
import static com.alsanix.android.service.MYTLocationServiceTest.deliver;
import static com.alsanix.android.service.MYTLocationServiceTest.fix;
import static com.alsanix.android.service.MYTLocationServiceTest.notification;
import static com.alsanix.android.service.MYTLocationServiceTest.runStartedService;
import static com.alsanix.android.service.MYTLocationServiceTest.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geofence transitions reach the service as Play services sends them: an intent with the extras
 * that GeofencingEvent.fromIntent reads. The database look-ups run inline.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTGeofenceIntentServiceTest {

    private Application mApp;
    /**
     * Each tour-stop trigger is recorded as tourId/stopId, for example 101/601.
     */
    private final List<String> mTriggered = new ArrayList<>();
    /**
     * Every fastUpdates value reported to the log listener, in order, so a switch on then off
     * reads [true, false].
     */
    private final List<Boolean> mFastUpdates = new ArrayList<>();
    /**
     * Geofence log events, used to check the altitude limits reported for a missed range.
     */
    private final List<MYTGeoFenceEventFragment.GeofenceEvent> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Running each AsyncTask command at once on the calling thread means the database look-ups
        // finish inside onHandleIntent, before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(@NonNull Runnable command) {
                command.run();
            }
        });
        // Listeners are added to the application model, so they hear triggers from both the
        // geofence service and the location service.
        MYTApplication.getApplicationModel().addGeofenceListener(new MYTTourGeofenceListener() {
            @Override
            public void onGeofenceTriggered(int tourId, int tourStopId) {
                mTriggered.add(tourId + "/" + tourStopId);
            }
        });
        MYTApplication.getApplicationModel().addGeofenceLogListener(new MYTGeofenceLogListener() {
            @Override
            public void onGeofenceEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent event) {
                mEvents.add(event);
            }

            @Override
            public void onLocationListenerUpdated(boolean fastUpdates) {
                mFastUpdates.add(fastUpdates);
            }
        });
    }

    /**
     * The geofence is a 50 m circle at the given location that never expires and uses the same
     * transition type as the event sent.
     */
    private void sendTransition(int transition, String requestId, Location location) {
        Geofence geofence = new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), 50)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transition)
                .build();
        // The geofence list extra holds marshalled parcels, so the geofence is written to a Parcel
        // and its bytes kept before the parcel is recycled.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();

        Intent intent = new Intent(mApp, MYTGeofenceIntentService.class);
        intent.putExtra("com.google.android.location.intent.extra.transition", transition);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        intent.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // onHandleIntent is called directly on a created service, so the transition is handled on
        // the test thread.
        Robolectric.buildIntentService(MYTGeofenceIntentService.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper runs whatever handling the service posted there before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stop is stored, as a downloaded tour's stops are, and is the current tour's stop. */
    private MYTTourStop currentStoredStop(int id, String extraXml) throws Exception {
        MYTTourStop stop = stop(id, extraXml);
        // Stored in the tour stop table as well, since the service looks stops up in the database.
        MYTApplication.getDbHelper().getTable(MYTTourStop.class).create(stop);
        // The stop replaces the current tour stops, so it is the only candidate for a tour-stop
        // trigger.
        MYTApplication.getApplicationModel().setCurrentTourStops(Collections.singletonList(stop));
        return stop;
    }

    @Test
    public void appGeofenceTransitionNotifiesAndOpensGeofenceActivity() throws Exception {
        MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class).createOrUpdate(
                new MYTDbGeoFence(9, "Old town gate", "The gate marks the start of the old town.", "You are at the old town gate", LAT, LNG, 150));

        // The id false9 refers to stored app fence 9, and the fix is at the fence centre with
        // altitude 0.
        sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "false9", fix(LAT, LNG, 0));

        // The app fence's notification is posted under the fence id, 9, and titled with the fence
        // name.
        Notification notification = notification(9);
        assertEquals("Old town gate", notification.extras.getString(Notification.EXTRA_TITLE));
        // The content intent is then used to build MYTGeoFenceActivity, which shows the stored
        // title and body.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MYTGeoFenceActivity.class.getName(), opened.getComponent().getClassName());

        MYTGeoFenceActivity activity = Robolectric.buildActivity(MYTGeoFenceActivity.class, opened).setup().get();
        assertEquals("Old town gate", ((TextView) activity.findViewById(R.id.geofence_title_textview)).getText().toString());
        assertEquals("The gate marks the start of the old town.", ((TextView) activity.findViewById(R.id.geofence_body_textview)).getText().toString());
    }

    @Test
    public void tourStopTransitionTriggersTheStop() throws Exception {
        currentStoredStop(601, "");

        // The id true601 refers to tour stop 601 of tour 101.
        sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "true601", fix(LAT, LNG, 0));

        assertEquals("Stop 601", notification(601).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Collections.singletonList(TOUR_ID + "/601"), mTriggered);
        // The trigger is also kept in the model's list of triggered tour-stop fences.
        assertEquals(601, MYTApplication.getApplicationModel().getTriggeredTourStopGeofences().get(0).getStopId());
    }

    @Test
    public void fixOutsideAltitudeRangeTurnsOnFastUpdatesUntilTheStopTriggers() throws Exception {
        // The stop's altitude range is 100 to 200, so the fix below at altitude 10 is outside it.
        currentStoredStop(602, "<geofence-min-altitude>100</geofence-min-altitude><geofence-max-altitude>200</geofence-max-altitude>");

        sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "true602", fix(LAT, LNG, 10));

        // A missed range gives no notification. Instead it logs an event carrying the minimum of
        // 100, marks the fence as closely monitored and starts the location service with fast
        // updates.
        assertNull(notification(602));
        assertEquals(Integer.valueOf(100), mEvents.get(0).getMinAltitude());
        assertEquals(1, MYTApplication.getApplicationModel().getCloselyMonitoredFences().size());
        // Building the service from the start intent the transition caused is what reports fast
        // updates as true.
        MYTLocationService service = runStartedService(mApp);
        assertEquals(Collections.singletonList(true), mFastUpdates);

        // The next fast fix in range triggers the stop, and the service returns to regular updates.
        deliver(service, true, fix(LAT, LNG, 150));
        assertNotNull(notification(602));
        assertEquals(Collections.singletonList(TOUR_ID + "/602"), mTriggered);
        // The trigger started the location service again. Handing that intent to onStartCommand,
        // with start id 2, turns fast updates off and appends false.
        service.onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 2);
        assertEquals(Arrays.asList(true, false), mFastUpdates);
    }
}
