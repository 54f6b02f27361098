/*
 * Checks which geofences MYTMonitorGeofencesJob registers with Play services when the current
 * tour's fences are disabled and when they are enabled. Two stored app fences, one already
 * triggered, and one current tour stop are set up. The job then runs once per setting, while
 * LocationServices.getGeofencingClient is statically mocked to return a recording client. The two
 * captured requests are compared by their request ids.
 */
package com.alsanix.android.local.job;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/**
 * Play services' geofencing client is stood in for by a mock, which records what is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTMonitorGeofencesJobTest {

    @Test
    public void registersTheCurrentTourFencesWhenTheTourEnablesThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fence 9 is not triggered, so it is expected in both requests.
        MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class).createOrUpdate(
                new MYTDbGeoFence(9, "Old town gate", "", "", -41.29, 174.776, 150));
        // Fence 8 is marked triggered, so it is expected in neither request.
        MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class).createOrUpdate(
                new MYTDbGeoFence(8, "Visited", "", "", -41.29, 174.776, 150).setTriggered(true));
        // Stop 701 becomes the only current tour stop, and its fence should appear only while tour
        // fences are enabled.
        MYTTourStop stop = new Persister().read(MYTTourStop.class,
                "<point><id>701</id><version-group-id>701</version-group-id><name>Stop 701</name><lat>-41.29</lat><lng>174.78</lng></point>", false);
        MYTApplication.getApplicationModel().setCurrentTourStops(Collections.singletonList(stop));

        GeofencingClient client = mock(GeofencingClient.class);
        // Both calls return already-completed tasks, so the job sees a successful removal and
        // registration.
        when(client.removeGeofences(any(PendingIntent.class))).thenReturn(Tasks.<Void>forResult(null));
        when(client.addGeofences(any(GeofencingRequest.class), any(PendingIntent.class))).thenReturn(Tasks.<Void>forResult(null));
        // The static mock lasts only for the try block; inside it, any context passed to
        // getGeofencingClient yields the mock client.
        try (MockedStatic<LocationServices> services = mockStatic(LocationServices.class)) {
            services.when(new MockedStatic.Verification() {
                @Override
                public void apply() {
                    LocationServices.getGeofencingClient(any(Context.class));
                }
            }).thenReturn(client);

            // Runs are ordered disabled first and then enabled, so captured request 0 is the
            // disabled run and request 1 the enabled one.
            MYTApplication.getApplicationModel().setCurrentTourGeofencesEnabled(false);
            new MYTMonitorGeofencesJob().execute(context, new Bundle(), null, null);
            MYTApplication.getApplicationModel().setCurrentTourGeofencesEnabled(true);
            new MYTMonitorGeofencesJob().execute(context, new Bundle(), null, null);
        }

        ArgumentCaptor<GeofencingRequest> requests = ArgumentCaptor.forClass(GeofencingRequest.class);
        // Each run first removes fences registered under the application's geofence PendingIntent.
        verify(client, times(2)).removeGeofences(MYTApplication.getApplication().getGeofencePendingIntent());
        verify(client, times(2)).addGeofences(requests.capture(), any(PendingIntent.class));
        // Stored app geofences are registered either way, except those already triggered.
        List<String> disabled = requestIds(requests.getAllValues().get(0));
        List<String> enabled = requestIds(requests.getAllValues().get(1));
        assertTrue(disabled.contains("false9") && !disabled.contains("false8") && !disabled.contains("true701"));
        assertTrue(enabled.contains("false9") && !enabled.contains("false8") && enabled.contains("true701"));
    }

    private static List<String> requestIds(GeofencingRequest request) {
        // Collects each geofence's request id in the order the request lists them.
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : request.getGeofences()) {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }
}
