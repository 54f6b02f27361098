package com.alsanix.android.ui.tourstop;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.alsanix.android.R;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.MYTTourStopMapActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen of the tour stop screen. Play services never call back here, so the map's
 * callback gets a mocked GoogleMap.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourStopMapActivityTest {

    @Test
    public void returnsTheIndexOfThePickedMarker() throws Exception {
        MYTTourStopActivity tourStopActivity = MYTTourStopScreens.openTour();
        shadowOf(tourStopActivity).clickMenuItem(R.id.menu_map);
        ShadowActivity.IntentForResult mapRequest = shadowOf(tourStopActivity).getNextStartedActivityForResult();
        final MYTTourStopMapActivity activity = Robolectric.buildActivity(MYTTourStopMapActivity.class, mapRequest.intent).setup().get();

        final GoogleMap map = mock(GoogleMap.class);
        final List<MarkerOptions> markerOptions = new ArrayList<>();
        final List<Object> markerTags = new ArrayList<>();
        final List<Marker> markers = new ArrayList<>();
        when(map.addMarker(any(MarkerOptions.class))).thenAnswer(new Answer<Marker>() {
            @Override
            public Marker answer(InvocationOnMock invocation) {
                final Marker marker = mock(Marker.class);
                markerOptions.add((MarkerOptions) invocation.getArgument(0));
                markers.add(marker);
                final int index = markers.size() - 1;
                markerTags.add(null);
                // The mocked marker keeps the tag it is given.
                org.mockito.Mockito.doAnswer(new Answer<Void>() {
                    @Override
                    public Void answer(InvocationOnMock tagInvocation) {
                        markerTags.set(index, tagInvocation.getArgument(0));
                        return null;
                    }
                }).when(marker).setTag(any());
                when(marker.getTag()).thenAnswer(new Answer<Object>() {
                    @Override
                    public Object answer(InvocationOnMock tagInvocation) {
                        return markerTags.get(index);
                    }
                });
                return marker;
            }
        });

        // The camera factory needs Play services; it is stood in for while the markers are placed.
        try (MockedStatic<CameraUpdateFactory> cameraUpdates = mockStatic(CameraUpdateFactory.class)) {
            activity.onMapReady(map);
            MYTTourStopScreens.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return markers.size() == 5;
                }
            });
        }
        assertEquals("Fish Market", markerOptions.get(1).getTitle());
        // The current stop's marker is the selected one.
        verify(markers.get(0)).showInfoWindow();

        ArgumentCaptor<GoogleMap.OnInfoWindowClickListener> listener = ArgumentCaptor.forClass(GoogleMap.OnInfoWindowClickListener.class);
        verify(map).setOnInfoWindowClickListener(listener.capture());
        listener.getValue().onInfoWindowClick(markers.get(1));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("go_to_stop_extra", -1));

        // The stop screen goes to the picked stop.
        shadowOf(tourStopActivity).receiveResult(mapRequest.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) tourStopActivity.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
