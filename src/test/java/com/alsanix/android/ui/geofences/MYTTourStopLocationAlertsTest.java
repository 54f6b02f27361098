/*
 * Checks, under Robolectric, how the tour stop screen of tour 101 turns location alerts on and how
 * it reacts when a beacon is ranged. Each test installs the sample tour through MYTTourStopScreens
 * and then opens the screen with the tour id extra, waiting until the tour has loaded. It then
 * drives the options menu or the beacon callback directly. Results are read back from the
 * database, the application model, the shadow application's started services and the notification
 * manager. Both tests call installTour before open(), because open() waits for a loaded tour.
 */
package com.alsanix.android.ui.geofences;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.SubMenu;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.service.MYTLocationService;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.tourstop.MYTTourStopScreens;

import com.j256.ormlite.stmt.UpdateBuilder;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location alerts on the tour stop screen of the downloaded sample tour: the location menu and
 * beacon ranging, whose callback a test calls as AltBeacon would.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourStopLocationAlertsTest {

    /**
     * TOUR_ID is both the screen's tour extra and the version group id used to read the tour row
     * back. LIGHTHOUSE is a stop's version group id, and it is also the id under which its
     * notification is looked up.
     */
    private static final int TOUR_ID = 101;
    private static final int LIGHTHOUSE = 3003;
    /**
     * The same string is written onto the lighthouse stop and set as id1 of the ranged beacon, so
     * the ranging test depends on the two matching.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    /**
     * Builds the screen through its whole setup lifecycle with the tour id in "tourid_extra".
     * Setup returns before getTour() is set, so the method idles until the tour is non-null, and
     * callers always get a screen whose tour is ready.
     */
    private static MYTTourStopActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MYTTourStopActivity.class);
        intent.putExtra("tourid_extra", TOUR_ID);
        final MYTTourStopActivity activity = Robolectric.buildActivity(MYTTourStopActivity.class, intent).setup().get();
        MYTTourStopScreens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getTour() != null;
            }
        });
        return activity;
    }

    /** The location submenu as the screen builds it when the menu item is opened. */
    private static SubMenu openLocationMenu(MYTTourStopActivity activity) {
        // A fresh MenuBuilder is filled by the screen's own onCreateOptionsMenu, so each call
        // reflects the state at that moment, such as a checked toggle after alerts are turned on.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // The submenu is read only after onOptionsItemSelected has handled the location item, so
        // whatever that handler puts into it is included.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_location));
        return menu.findItem(R.id.menu_location).getSubMenu();
    }

    @Test
    public void turningAlertsOnAsksForPermissionThenStoresTheChoiceAndStartsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MYTTourStopScreens.installTour();
        final MYTTourStopActivity activity = open();

        SubMenu location = openLocationMenu(activity);
        // Item 0 is the alerts toggle. It starts unchecked, and the first tap only requests the
        // fine location permission.
        assertFalse(location.getItem(0).isChecked());
        activity.onOptionsItemSelected(location.getItem(0));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The permission is granted in the shadow application before the result is replayed with
        // the recorded request code, so the screen's own permission check also passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Earlier service starts are cleared so that getNextStartedService below returns the start
        // caused by the second tap.
        shadowOf(app).clearStartedServices();
        // With the permission held, this second tap on a newly built menu turns alerts on.
        activity.onOptionsItemSelected(openLocationMenu(activity).getItem(0));
        // The stored flag is set after the tap returns, so the test idles until the loaded tour
        // reports geofences enabled.
        MYTTourStopScreens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Boolean.TRUE.equals(activity.getTour().isGeofencesEnabled());
            }
        });

        // The tour is queried again by version group id, which proves the choice was written to
        // the database and is not only held in memory.
        MYTTour stored = MYTApplication.getDbHelper().getTable(MYTTour.class).queryBuilder().where().eq(MYTTour.VERSION_GROUP_ID_COLUMN, TOUR_ID).queryForFirst();
        assertEquals(Boolean.TRUE, stored.isGeofencesEnabled());
        assertEquals(Boolean.TRUE, MYTApplication.getApplicationModel().getCurrentTourGeofencesEnabled());
        assertTrue(openLocationMenu(activity).getItem(0).isChecked());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MYTLocationService.class.getName(), start.getComponent().getClassName());
        // The started intent is run through create and startCommand. The foreground notification's
        // title must carry the tour name.
        MYTLocationService service = Robolectric.buildService(MYTLocationService.class, start).create().startCommand(0, 1).get();
        assertEquals("Harbour Walk: location alerts are on",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString());
    }

    @Test
    public void rangedBeaconTriggersItsStopPlaysItsAudioAndListsItInRecentStops() throws Exception {
        MYTTourStopScreens.installTour();
        // The lighthouse stop carries a beacon.
        UpdateBuilder<MYTTourStop, ?> update = MYTApplication.getDbHelper().getTable(MYTTourStop.class).updateBuilder();
        // Writes the beacon UUID straight into the stored lighthouse row before the screen opens,
        // so the tour it loads already carries the beacon.
        update.updateColumnValue("beacon_uuid", UUID).where().eq(MYTTourStop.VERSION_GROUP_ID_COLUMN, LIGHTHOUSE);
        update.update();
        MYTTourStopActivity activity = open();

        // id1 carries the UUID stored on the lighthouse stop.
        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2("1").setId3("2").setRssi(-60).setTxPower(-59).build();
        // The screen's mRangeNotifier is fetched by reflection and called directly, so no beacon
        // service has to run.
        RangeNotifier notifier = ReflectionHelpers.getField(activity, "mRangeNotifier");
        notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("all", null, null, null));
        // The same beacon is ranged twice, yet the size check below expects exactly one triggered
        // geofence.
        notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("all", null, null, null));
        // Runs the work posted by the callbacks before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up under the stop's version group id, 3003.
        Notification notification = shadowOf(notifications).getNotification(LIGHTHOUSE);
        assertNotNull(notification);
        assertEquals(1, MYTApplication.getApplicationModel().getTriggeredTourStopGeofences().size());
        assertTrue(MYTApplication.getMediaPlayerMixin().isPlaying());
        assertEquals(LIGHTHOUSE, MYTApplication.getMediaPlayerMixin().getTourStopPlaying().getVersionGroupId());

        SubMenu location = openLocationMenu(activity);
        // After the trigger the location submenu holds three entries, and the third is the
        // lighthouse stop by name. Selecting it moves the pager to page 2.
        assertEquals(3, location.size());
        assertEquals("Lighthouse", location.getItem(2).getTitle().toString());
        activity.onOptionsItemSelected(location.getItem(2));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
