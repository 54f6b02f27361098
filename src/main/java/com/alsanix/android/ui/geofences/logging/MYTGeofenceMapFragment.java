/*
 * Draws the current tour's non-beacon stop geofences on a Google map, as one marker and one radius
 * circle per stop. A marker is green if its stop id is in the application model's triggered list,
 * and red otherwise. onActivityCreated starts the MapView, requests the map asynchronously and
 * waits for the first layout with a nonzero width. updateView is called from onMapReady, onStart
 * and that first layout, and it draws only once the fragment is added, the views are initialised
 * and the map exists. Each draw clears the map and rebuilds it from the model. The remaining
 * lifecycle callbacks are forwarded to the MapView.
 */
package com.alsanix.android.ui.geofences.logging;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTGeoFenceUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTGeofenceMapFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener
{
	public static final String                            TAG = MYTGeofenceMapFragment.class.getSimpleName();

	/**
	 * Set to true near the end of onActivityCreated; updateView returns early while it is false.
	 */
	private boolean                                      mViewsInitialised;
	private FragmentListener                             mFragmentListener;
	private com.google.android.gms.maps.MapView          mMapView;
	/**
	 * Null until onMapReady runs, which can be after onStart.
	 */
	private GoogleMap                                    mMap;
	/**
	 * Holds the fences from the most recent draw. It is refilled on each updateView.
	 */
	private final List<FenceInfo>                        mFences = new ArrayList<>();

	/**
	 * The arguments bundle is empty; the fragment reads everything from the application model.
	 */
	public static MYTGeofenceMapFragment newInstance()
	{
		final Bundle args                   = new Bundle();
		final MYTGeofenceMapFragment result = new MYTGeofenceMapFragment();
		result.setArguments(args);
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.geofence_map_fragment, container, false);
		// Every lifecycle forward below uses this view, so the layout must contain R.id.map.
		mMapView = (com.google.android.gms.maps.MapView)view.findViewById(R.id.map);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		if (MYTApplication.isDebugging())
			JSALogUtil.currentMethod();
		super.onActivityCreated(savedInstanceState);

		// MapView must receive onCreate before the map is requested.
		mMapView.onCreate(savedInstanceState);
		mMapView.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				mMap = googleMap;

				// The my-location layer is turned on only when fine location permission is
				// granted, since the Maps API throws a SecurityException otherwise.
				if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					mMap.setMyLocationEnabled(true);
				}
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
				mMap.getUiSettings().setZoomControlsEnabled(true);
				mMap.getUiSettings().setCompassEnabled(false);
				mMap.getUiSettings().setMapToolbarEnabled(false);
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

				// Draws now if onStart ran before the map was ready.
				updateView();
			}
		});

		try
		{
			// A failure here is logged only in debug builds and is otherwise ignored.
			MapsInitializer.initialize(getActivity());
		}
		catch (Exception e)
		{
			if (MYTApplication.isDebugging())
				Log.e(MYTGeofenceMapFragment.class.getSimpleName(), e.getMessage());
		}

		mViewsInitialised = true;
		// The listener delays one extra draw until the map view has a real size.
		getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		updateView();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Resume, pause, destroy, low-memory and saved state each go to mMapView, as MapView needs its
	 * host to forward these.
	 */
	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		mMapView.onLowMemory();
		super.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mMapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	private void updateView()
	{
		// Any of the three gates may still be closed, depending on which of onStart, onMapReady
		// and the layout callback runs first.
		if (!isAdded() || !mViewsInitialised || mMap == null)
		{
			// probably can't update data here as we haven't been added yet...
			return;
		}
		else
		{
			// The list is replaced rather than appended, so repeated calls do not duplicate
			// fences.
			mFences.clear();
			mFences.addAll(getUntriggeredGeofences());

			// Clearing removes every earlier marker and circle, so each draw starts from an empty
			// map.
			mMap.clear();

			for (FenceInfo fence : mFences)
			{
				final Marker marker = mMap.addMarker(new MarkerOptions()
					.position(fence.mLatLng)
					.title(fence.mTitle));
				marker.setIcon(BitmapDescriptorFactory.defaultMarker(fence.mTriggered ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED));

				final Circle circle = mMap.addCircle(new CircleOptions().center(fence.mLatLng));
				// The Integer radius is unboxed to the circle's radius in metres.
				circle.setRadius(fence.mRadius);
			}
		}
	}

	@Override
	public void onGlobalLayout()
	{
		// A width of 0 means the view has not been laid out yet. The listener is removed on the
		// first nonzero width, so this path draws only once.
		if(mMapView.getWidth() > 0)
		{
			getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
			updateView();
		}
	}

	@NonNull
	private List<FenceInfo> getUntriggeredGeofences()
	{
		final List<MYTApplicationModel.TriggeredTourStopGeofence>           triggeredFences  = MYTApplication.getApplicationModel().getTriggeredTourStopGeofences();
		// Reduces the triggered entries to their stop ids for the membership test below.
		final ArrayList<Integer>                                            triggerdStopIds  = JSAArrayUtil.map(triggeredFences, new JSAArrayUtil.MapFunction<MYTApplicationModel.TriggeredTourStopGeofence, Integer>()
		{
			@Override
			public Integer map(MYTApplicationModel.TriggeredTourStopGeofence item)
			{
				return item.getStopId();
			}
		});

		final List<FenceInfo>       result           = new ArrayList<>();

		final List<MYTGeoFence>     tourGeofences    = MYTApplication.getApplicationModel().getCurrentTourGeofences();
		for (MYTGeoFence geoFence : tourGeofences)
		{
			// Stops that are not MYTTourStop, and beacon stops, are left out.
			if ((geoFence instanceof MYTTourStop) && !geoFence.isBeacon())
			{
				final Integer                       stopId               = geoFence.getUniqueId();
				// Compared with Integer equals. For example, triggered ids [3, 7] mark stop 7 as
				// triggered and stop 5 as not.
				final boolean                       isTriggered          = triggerdStopIds.contains(stopId);
				final Integer                       altitudeMin          = geoFence.getGeofenceMinAltitude();
				final Integer                       altitudeMax          = geoFence.getGeofenceMaxAltitude();
				final String                        lineAttributes       = geoFence.getBeaconAttributes();
				final Double                        lineDegrees          = MYTGeoFenceUtil.getGeofenceLineDegrees(lineAttributes);
				// Any altitude bound makes the fence ALTITUDE, even when line degrees are present.
				// Line degrees without any altitude bound give LINE, and all other stops are
				// NORMAL.
				final FenceInfo.FenceType           fenceType            =
							(altitudeMin != null || altitudeMax != null)?
								FenceInfo.FenceType.ALTITUDE
							: lineDegrees != null?
								FenceInfo.FenceType.LINE
							: FenceInfo.FenceType.NORMAL;

				final FenceInfo info = new FenceInfo(geoFence.getTitle(), isTriggered
					, new LatLng(geoFence.getGeofenceLatitude(), geoFence.getGeofenceLongitude())
					, geoFence.getGeofenceRadius()
					, fenceType);
				result.add(info);
			}

		}

		return result;
	}


	/**
	 * A snapshot of the values needed to draw one stop. It is built by getUntriggeredGeofences.
	 */
	private static class FenceInfo
	{
		final String mTitle;
		final boolean mTriggered;
		final LatLng mLatLng;
		final Integer mRadius;
		final FenceType mType;

		FenceInfo(String title, boolean isTriggered, LatLng latLng, Integer radius, FenceType type)
		{
			mTitle = title;
			mTriggered = isTriggered;
			mLatLng = latLng;
			mRadius = radius;
			mType = type;
		}

		enum FenceType
		{
			NORMAL,
			ALTITUDE,
			LINE
		}

	}

	public interface FragmentListener
	{
	}
}
