/*
 * Checks that the geofence log screen lists active fences and events, and draws map markers, after
 * the location service receives a fix. The test puts two stops into the application model: one
 * plain point and one with line beacon attributes. It then opens the log screen, starts the
 * location service and feeds a GPS fix at the first stop into the service's callback field. Next
 * it reads the adapters of the active-fence and event fragments. Last, it hands a mocked GoogleMap
 * to the map view's pending ready callback and records the markers added, by title. The fix is
 * delivered before the map becomes ready, so the marker icons show the triggered state.
 */
package com.alsanix.android.ui.geofences.logging;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.service.MYTLocationService;
import com.alsanix.android.ui.MYTGeofenceLogActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.simpleframework.xml.core.Persister;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/**
 * The log screen with its three tabs, fed by the location service as a fix arrives. The map is a
 * mocked GoogleMap handed to the map fragment's own ready callback.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTGeofenceLogActivityTest {

    /**
     * Stop 801 and the fix share these coordinates. Stop 802 lies 0.01 degrees further north at
     * the same longitude.
     */
    private static final double LAT = -41.29;
    private static final double LNG = 174.78;

    /**
     * Parses a stop from XML with the Simple XML Persister in non-strict mode. The id serves as
     * both id and version group id, and the name is "Stop " plus the id. For example, stop(801,
     * -41.29, "") yields "Stop 801" at -41.29, 174.78. extraXml is appended inside the point
     * element, which is how beacon attributes are added.
     */
    private static MYTTourStop stop(int id, double lat, String extraXml) throws Exception {
        String xml = "<point><id>" + id + "</id><version-group-id>" + id + "</version-group-id><name>Stop " + id + "</name>"
                + "<lat>" + lat + "</lat><lng>" + LNG + "</lng>" + extraXml + "</point>";
        MYTTourStop stop = new Persister().read(MYTTourStop.class, xml, false);
        // The owning tour is set to 101, the same tour id the service is started with below.
        stop.setTourVersionGroupId(101);
        return stop;
    }

    /**
     * Returns the first attached fragment of the given type. If there is none it throws an
     * AssertionError naming the type, so a missing tab fails the test with a readable message.
     */
    private static <T extends Fragment> T fragment(MYTGeofenceLogActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    @Test
    public void showsTheActiveFencesTheEventsAndTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before either the screen or the service is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The stops go into the application model directly, not into the database. Stop 802's line
        // attributes are why it is listed as LINE, while 801, with no attributes, is a POINT.
        MYTApplication.getApplicationModel().setCurrentTourStops(Arrays.asList(stop(801, LAT, ""),
                stop(802, LAT + 0.01, "<beacon-attributes>{\"type\":\"line\",\"degrees\":90}</beacon-attributes>")));
        MYTGeofenceLogActivity activity = Robolectric.buildActivity(MYTGeofenceLogActivity.class).setup().get();

        // A fix at stop 801 reaches the location service, which logs it and triggers the stop.
        MYTLocationService.start(app, 101, "Harbour walk");
        // start() only records an intent on the shadow application, and the service is then built
        // from that intent.
        Intent start = shadowOf(app).getNextStartedService();
        MYTLocationService service = Robolectric.buildService(MYTLocationService.class, start).create().startCommand(0, 1).get();
        Location fix = new Location("gps");
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        // The service's mLocationCallback is called directly with a one-fix result, as the
        // location provider would call it.
        LocationCallback callback = ReflectionHelpers.getField(service, "mLocationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // Lets the posted updates reach the log fragments before their adapters are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter active = fragment(activity, MYTGeoFenceActiveLogFragment.class).getListView().getAdapter();
        // Both stops are listed as active fences, but only the first, at the fix, is triggered.
        assertEquals(2, active.getCount());
        MYTGeoFenceActiveLogFragment.GeofenceInfo first = (MYTGeoFenceActiveLogFragment.GeofenceInfo) active.getItem(0);
        MYTGeoFenceActiveLogFragment.GeofenceInfo second = (MYTGeoFenceActiveLogFragment.GeofenceInfo) active.getItem(1);
        assertTrue(first.isTriggered());
        assertEquals(MYTGeoFenceActiveLogFragment.GeofenceInfo.Type.POINT, first.getType());
        assertEquals(MYTGeoFenceActiveLogFragment.GeofenceInfo.Type.LINE, second.getType());

        ListAdapter events = fragment(activity, MYTGeoFenceEventFragment.class).getListView().getAdapter();
        // Events are newest first: index 0 is the trigger of Stop 801, and index 1 is the basic
        // location event logged for the fix itself.
        assertEquals(2, events.getCount());
        MYTGeoFenceEventFragment.GeofenceEvent newest = (MYTGeoFenceEventFragment.GeofenceEvent) events.getItem(0);
        assertEquals(MYTGeoFenceEventFragment.GeofenceEvent.Event.TRIGGERED, newest.getEvent());
        assertEquals("Stop 801", newest.getTitle());
        assertEquals(MYTGeoFenceEventFragment.GeofenceEvent.Event.BASIC_LOCATION, ((MYTGeoFenceEventFragment.GeofenceEvent) events.getItem(1)).getEvent());

        // Play services 17.0.0 keeps the callbacks of a map that never became ready in MapView.zzbg.zzbf.
        MapView mapView = (MapView) fragment(activity, MYTGeofenceMapFragment.class).getView().findViewById(R.id.map);
        // The first callback in this list is the map fragment's own, and onMapReady is delivered
        // through it below.
        List<OnMapReadyCallback> callbacks = ReflectionHelpers.getField(ReflectionHelpers.getField(mapView, "zzbg"), "zzbf");
        GoogleMap map = mock(GoogleMap.class);
        // A LinkedHashMap keeps insertion order, so its key list shows the order in which the
        // markers were added.
        final Map<String, Marker> markers = new LinkedHashMap<>();
        // An unstubbed mock would return null for getUiSettings, so a UiSettings mock is supplied
        // for the fragment's settings calls.
        when(map.getUiSettings()).thenReturn(mock(UiSettings.class));
        // Every addMarker call gets its own Marker mock, keyed by the marker's title, so the icon
        // each stop receives can be verified separately.
        when(map.addMarker(any(MarkerOptions.class))).thenAnswer(new Answer<Marker>() {
            @Override
            public Marker answer(InvocationOnMock invocation) {
                Marker marker = mock(Marker.class);
                markers.put(((MarkerOptions) invocation.getArgument(0)).getTitle(), marker);
                return marker;
            }
        });
        // All addCircle calls share one Circle mock, so two fences appear as two setRadius calls
        // on it.
        Circle circle = mock(Circle.class);
        when(map.addCircle(any(CircleOptions.class))).thenReturn(circle);
        BitmapDescriptor green = mock(BitmapDescriptor.class);
        BitmapDescriptor red = mock(BitmapDescriptor.class);
        // The marker icons need Play services; they are stood in for while the map is drawn.
        try (MockedStatic<BitmapDescriptorFactory> icons = mockStatic(BitmapDescriptorFactory.class)) {
            icons.when(new MockedStatic.Verification() {
                @Override
                public void apply() {
                    BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                }
            }).thenReturn(green);
            icons.when(new MockedStatic.Verification() {
                @Override
                public void apply() {
                    BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
                }
            }).thenReturn(red);
            callbacks.get(0).onMapReady(map);
        }

        // Markers appear in stop order. The triggered 801 gets the green icon and 802 the red one,
        // and each fence sets its circle radius to 50.0.
        assertEquals(Arrays.asList("Stop 801", "Stop 802"), Arrays.asList(markers.keySet().toArray()));
        verify(markers.get("Stop 801")).setIcon(green);
        verify(markers.get("Stop 802")).setIcon(red);
        verify(circle, times(2)).setRadius(50.0);
    }
}
