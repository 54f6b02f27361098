/*
 * Shows a tour's stops as map markers and lets the user pick one. startActivity sends the tour id,
 * current stop and names, and onCreate sets up the toolbar, requests the map and starts a database
 * task for the tour. onMapReady and the task's onPostExecute can arrive in either order; both call
 * updateView, which draws only once the map and the stops are both there. A tapped info window
 * returns that marker's stop index as the result and finishes.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The tour's top-level stops on a map, with the current stop's marker selected. Tapping a
 * marker's info window returns that stop's index under GO_TO_STOP_EXTRA.
 */
public class MYTTourStopMapActivity extends MYTAbstractActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    public static final String GO_TO_STOP_EXTRA = "go_to_stop_extra";

    /** MYTTourStopActivity reads the picked stop for this request code */
    public static final int MAP_REQUEST_CODE = 1000;
    /**
     * Zoom level used when the camera moves to a stop.
     */
    private static final float STOP_ZOOM = 16f;

    private static final String TOURID_EXTRA = "tourid_extra";
    private static final String CURRENT_STOP_EXTRA = "current_stop_extra";
    private static final String TOUR_NAME_EXTRA = "tour_name_extra";
    private static final String STOP_NAME_EXTRA = "stop_name_extra";

    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * An index into mTourStops, matched against the loop index in updateView; 0 when the extra is
     * missing, which selects the first stop.
     */
    private int mCurrentStopNumber;
    /** The tour's top-level stops, in the order MYTTourStopActivity indexes them */
    private final List<MYTTourStop> mTourStops = new ArrayList<>();
    /**
     * Kept so onDestroy can cancel it.
     */
    private GetTourFromDBAsyncTask mGetTourFromDBAsyncTask;

    public static void startActivity(@NonNull final Activity activity, final int tourId, final int currentStopNumber, final String tourName, final String stopName) {
        final Intent intent = new Intent(activity, MYTTourStopMapActivity.class);
        intent.putExtra(TOURID_EXTRA, tourId);
        intent.putExtra(CURRENT_STOP_EXTRA, currentStopNumber);
        intent.putExtra(TOUR_NAME_EXTRA, tourName);
        intent.putExtra(STOP_NAME_EXTRA, stopName);

        // Always uses MAP_REQUEST_CODE, so the caller recognises this result by that code.
        activity.startActivityForResult(intent, MAP_REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tourstop_map_activity);

        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(getIntent().getStringExtra(STOP_NAME_EXTRA));
        }
        setTitle(getIntent().getStringExtra(TOUR_NAME_EXTRA));

        mCurrentStopNumber = getIntent().getIntExtra(CURRENT_STOP_EXTRA, 0);

        // MapView needs its host to forward lifecycle calls: onCreate here, the others below.
        mMapView = (MapView) findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        // The map arrives later through onMapReady.
        mMapView.getMapAsync(this);

        // The tour id extra is passed as the task's version group id; it is 0 when the extra is
        // missing.
        mGetTourFromDBAsyncTask = new GetTourFromDBAsyncTask(MYTApplication.getContext(), getIntent().getIntExtra(TOURID_EXTRA, 0));
        mGetTourFromDBAsyncTask.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map view is paused and stopped before the activity's own onPause and onStop, and
        // started and resumed after them, mirroring the lifecycle.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mMapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask skips onPostExecute, so a late load does not touch a destroyed
        // screen.
        mGetTourFromDBAsyncTask.cancel(true);
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Registering here routes info window taps to onInfoWindowClick.
        mMap.setOnInfoWindowClickListener(this);

        // The tour may load before or after the map.
        updateView();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // updateView gives every marker an Integer tag, so the unboxing cast holds.
        final int stopNumber = (Integer) marker.getTag();
        final Intent data = new Intent();
        data.putExtra(GO_TO_STOP_EXTRA, stopNumber);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * One marker per stop placed on the map, tagged with the stop's index. The camera goes to the
     * current stop, or to the first placed stop when the current one is not on the map.
     */
    private void updateView() {
        // The first of the two callbacks returns here; the second one draws.
        if (mMap == null || mTourStops.isEmpty()) {
            return;
        }

        // Clearing first keeps a repeated call from doubling the markers.
        mMap.clear();
        LatLng cameraTarget = null;
        for (int i = 0; i < mTourStops.size(); i++) {
            final MYTTourStop stop = mTourStops.get(i);
            if (!stop.isPointOnMap()) {
                // Skipped stops still use up their index, so marker tags keep matching positions
                // in mTourStops.
                continue;
            }

            final LatLng position = new LatLng(stop.getLatitude(), stop.getLongitude());
            final Marker marker = mMap.addMarker(new MarkerOptions().position(position).title(stop.getName()));
            marker.setTag(i);

            // Example: with stops 0 and 2 on the map and current stop 2, stop 0 first becomes the
            // camera target, then stop 2 replaces it and its info window opens.
            if (i == mCurrentStopNumber) {
                marker.showInfoWindow();
                cameraTarget = position;
            } else if (cameraTarget == null) {
                cameraTarget = position;
            }
        }

        // Null when no stop has a map point; the camera then stays where it is.
        if (cameraTarget != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraTarget, STOP_ZOOM));
        }
    }

    /**
     * Loads the tour through the shared task base class and hands its stops to updateView on the
     * main thread.
     */
    private class GetTourFromDBAsyncTask extends MYTLocalJobUtil.GetTourFromDBAsyncTask {

        public GetTourFromDBAsyncTask(Context context, int versionGroupId) {
            super(context, versionGroupId);
        }

        @Override
        protected void onPostExecute(MYTTour result) {
            super.onPostExecute(result);

            // A null tour or a finishing activity leaves the stops unchanged.
            if (result != null && !isFinishing()) {
                mTourStops.clear();
                // Replaces the list instead of appending to it, so a repeated result does not
                // duplicate stops.
                mTourStops.addAll(result.getTourStops());
                updateView();
            }
        }
    }
}
