/*
 * Shared helpers and tests for MYTLocationService. Stops are parsed from point XML and tied to
 * tour 101, and fixes are built as gps Locations. Fixes are delivered by calling the service's
 * private LocationCallback fields directly, and results are read from posted notifications and the
 * tour listener. MYTGeofenceIntentServiceTest reuses the package-private constants and static
 * helpers, so changing them affects both classes.
 */
package com.alsanix.android.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.object.MYTTourStop;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location fixes reach the service through its own location callback, as fused location would
 * deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTLocationServiceTest {

    /**
     * Fence centre and tour id used by both test classes; LAT and LNG also place the fixes.
     */
    static final int TOUR_ID = 101;
    static final double LAT = -41.29;
    static final double LNG = 174.78;

    private Application mApp;
    private final List<String> mTriggered = new ArrayList<>();

    /** A stop of tour 101 with its fence at LAT, LNG and a radius of 50 m. */
    static MYTTourStop stop(int id, String extraXml) throws Exception {
        // Every stop sits at LAT, LNG with a 50 m radius; extraXml is added inside the point for
        // attributes such as altitude limits or beacon-attributes.
        String xml = "<point><id>" + id + "</id><version-group-id>" + id + "</version-group-id><name>Stop " + id + "</name>"
                + "<lat>" + LAT + "</lat><lng>" + LNG + "</lng><geofence-radius>50</geofence-radius>" + extraXml + "</point>";
        MYTTourStop stop = new Persister().read(MYTTourStop.class, xml, false);
        // The tour link is set on the parsed object, not in the XML, and listeners report this
        // value as the tour id.
        stop.setTourVersionGroupId(TOUR_ID);
        return stop;
    }

    static Location fix(double lat, double lng, double altitude) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Altitude only matters for stops with an altitude range; the other tests pass 0.
        location.setAltitude(altitude);
        return location;
    }

    /** Builds the service from the start intent that start() or update() sent. */
    static MYTLocationService runStartedService(Application app) {
        // getNextStartedService takes the intent off the queue, so each call builds the service
        // from the next start that was sent; the service then runs onStartCommand with start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(MYTLocationService.class, intent).create().startCommand(0, 1).get();
    }

    static void deliver(MYTLocationService service, boolean fast, Location location) {
        // The callback is read by field name, so the names must match MYTLocationService's fields;
        // fast picks the faster-updates callback.
        LocationCallback callback = ReflectionHelpers.getField(service, fast ? "mFasterLocationCallback" : "mLocationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every trigger of a current tour stop is recorded as tourId/stopId.
        MYTApplication.getApplicationModel().addGeofenceListener(new MYTTourGeofenceListener() {
            @Override
            public void onGeofenceTriggered(int tourId, int tourStopId) {
                mTriggered.add(tourId + "/" + tourStopId);
            }
        });
    }

    @Test
    public void fixInsideStopFenceNotifiesOnceAndCallsTourListener() throws Exception {
        MYTApplication.getApplicationModel().setCurrentTourStops(Collections.singletonList(stop(501, "")));
        // Starting with the tour id and title posts the service's own notification under id -3.
        MYTLocationService.start(mApp, TOUR_ID, "Harbour walk");
        MYTLocationService service = runStartedService(mApp);

        assertNotNull(notification(-3));
        // Both fixes lie inside the 50 m fence, since 0.0001 degrees of latitude is about 11 m.
        // The single notification and single listener call show that the second fix does not
        // trigger the stop again.
        deliver(service, false, fix(LAT + 0.0001, LNG, 0));
        deliver(service, false, fix(LAT, LNG, 0));

        assertEquals("Stop 501", notification(501).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Collections.singletonList(TOUR_ID + "/501"), mTriggered);
        assertEquals(501, MYTApplication.getApplicationModel().getTriggeredTourStopGeofences().get(0).getStopId());
    }

    @Test
    public void lineFenceTriggersOnlyOnBoxBAfterBoxA() throws Exception {
        // A line at 0 degrees splits the fence into an east half (box A) and a west half (box B).
        MYTApplication.getApplicationModel().setCurrentTourStops(Collections.singletonList(
                stop(502, "<beacon-attributes>{\"type\":\"line\",\"degrees\":0}</beacon-attributes>")));
        MYTLocationService.start(mApp, TOUR_ID, "Harbour walk");
        MYTLocationService service = runStartedService(mApp);
        // 0.0002 degrees of longitude at 41.29 degrees south is about 17 m, so both fixes are
        // inside the 50 m fence but on opposite sides of the line.
        Location west = fix(LAT, LNG - 0.0002, 0);
        Location east = fix(LAT, LNG + 0.0002, 0);

        // A first fix on the west side alone does not trigger, and neither does moving east.
        deliver(service, false, west);
        assertNull(notification(502));
        deliver(service, false, east);
        assertNull(notification(502));
        assertEquals(0, mTriggered.size());

        // Returning west after being east is the A-then-B order that triggers the stop.
        deliver(service, false, west);
        assertNotNull(notification(502));
        assertEquals(Collections.singletonList(TOUR_ID + "/502"), mTriggered);
    }
}
