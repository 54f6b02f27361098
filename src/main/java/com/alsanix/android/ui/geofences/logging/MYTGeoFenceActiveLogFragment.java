/*
 * Builds a live list of the current tour's geofences for the geofence log screen, showing each
 * fence's title, kind, whether it has triggered and whether an exit box applies. The fragment is a
 * geofence log listener on the application model from onActivityCreated until onDestroy. Each
 * geofence event posts updateView to the UI thread, and onStart runs it once. updateView rebuilds
 * mGeoFences, the list shared with the adapter from createAdapter, from the model's current
 * geofences and triggered stops, then notifies the adapter.
 */
package com.alsanix.android.ui.geofences.logging;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTGeoFence;

import java.util.ArrayList;
import java.util.List;

public class MYTGeoFenceActiveLogFragment extends MYTGeoFenceLogFragment implements MYTGeofenceLogListener {


    public final static String TAG = MYTGeoFenceActiveLogFragment.class.getSimpleName();

    /**
     * Backing list handed to the adapter; updateView clears and refills this same instance so
     * notifyDataSetChanged shows the new rows, so the field must not be reassigned.
     */
    private List<GeofenceInfo> mGeoFences = new ArrayList<>();


    public static MYTGeoFenceLogFragment newInstance() {
        final Bundle bundle = new Bundle();

        final MYTGeoFenceLogFragment fragment = new MYTGeoFenceActiveLogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @NonNull
    ArrayAdapter createAdapter() {
        return new MYTGeoFencesActiveAdapter(getContext(), mGeoFences);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MYTApplication.getApplicationModel().addGeofenceLogListener(this);
    }



    @Override
    public void onStart() {
        super.onStart();
        updateView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        MYTApplication.getApplicationModel().removeGeofenceLogListener(this);
    }


    private void updateView() {
        // Runs only when the fragment is attached and the base class has set up its views, since
        // mAdapter is used at the end; earlier calls are dropped and onStart runs it again.
        if (isAdded() && mViewsInitialised) {
            mGeoFences.clear();

            final List<MYTGeoFence> fences = MYTApplication.getApplicationModel().getCurrentTourGeofences();
            final List<MYTApplicationModel.TriggeredTourStopGeofence> triggeredFences = MYTApplication.getApplicationModel().getTriggeredTourStopGeofences();
            for (final MYTGeoFence fence : fences) {

                boolean triggered = false;
                // A triggered stop matches this fence when its stop ID equals the fence's unique
                // ID.
                for (MYTApplicationModel.TriggeredTourStopGeofence stopGeofence : triggeredFences) {
                    if (stopGeofence.getStopId() == fence.getUniqueId()) {
                        triggered = true;

                        // You can't exit a geofence after its triggered so remove it.
                        triggeredFences.remove(stopGeofence);

                        // Breaking right after the removal stops the for-each loop from advancing
                        // over the changed list, which a fail-fast iterator would reject with
                        // ConcurrentModificationException; each triggered entry is matched to at
                        // most one fence.
                        break;
                    }
                }

                // Determine the type of fence
                final GeofenceInfo.Type type;
                // Beacon takes precedence: a beacon fence is BEACON whatever its attributes; a
                // non-beacon fence with non-empty beacon attributes is LINE, otherwise POINT. For
                // example, isBeacon false with attributes "x" gives LINE.
                if (fence.isBeacon()) {
                    type = GeofenceInfo.Type.BEACON;

                } else if (!TextUtils.isEmpty(fence.getBeaconAttributes())) {
                    type = GeofenceInfo.Type.LINE;

                } else {
                    type = GeofenceInfo.Type.POINT;
                }

                // Determine if you need to display a box because you must exit the geofence
                GeofenceInfo.Box box = null;

                // Box A is set only for an untriggered LINE fence for which the model has recorded
                // a box-A line event; every other fence gets a null box.
                if (type.equals(GeofenceInfo.Type.LINE)
                        && !triggered
                        && MYTApplication.getApplicationModel().hasGeofenceLineEventForBoxA(fence.getUniqueId())) {
                    box = GeofenceInfo.Box.A;
                }

                mGeoFences.add(new GeofenceInfo(fence.getTitle(),
                                                type,
                                                triggered,
                                                box));
            }

            // Refresh adapter
            mAdapter.notifyDataSetChanged();
        }

    }


    /**
     * The rebuild is posted to the UI thread because it changes the adapter's list and notifies
     * the adapter.
     */
    @Override
    public void onGeofenceEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent event) {
        // When geofence is triggered we need to show this in the active log, so update view
        MYTApplication.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateView();
            }
        });
    }


    @Override
    public void onLocationListenerUpdated(boolean fasterUpdates) {
        // Do nothing for this log
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public interface FragmentListener {

    }


    /**
     * Display row for one fence, built by updateView; all fields are set in the constructor and
     * only read afterwards.
     */
    public static class GeofenceInfo {

        @NonNull
        private String mTitle;

        @NonNull
        private Type mType;

        private boolean mTriggered;

        /**
         * Non-null only when Type = LINE and !mTriggered and you must exit geofence
         */
        @Nullable
        private Box mBox;


        public GeofenceInfo(@NonNull String title,
                                  @NonNull Type type,
                                  boolean triggered,
                                  @Nullable Box box) {

            mTitle = title;
            mType = type;
            mTriggered = triggered;
            mBox = box;
        }
        @NonNull
        public String getTitle() {
            return mTitle;
        }

        @NonNull
        public Type getType() {
            return mType;
        }

        public boolean isTriggered() {
            return mTriggered;
        }

        @Nullable
        public Box getBox() {
            return mBox;
        }


        enum Type {
            BEACON,
            POINT,
            LINE,
        }


        enum Box {
            A, B,
        }
    }
}
