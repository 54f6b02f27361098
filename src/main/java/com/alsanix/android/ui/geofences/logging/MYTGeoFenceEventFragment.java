/*
 * Keeps a running log of geofence and location events for the geofence log screen, newest first.
 * From onActivityCreated until onDestroy the fragment is a geofence log listener on the
 * application model. Each event is posted to the UI thread, inserted at the front of mEvents, and
 * the adapter built on that list is notified. GeofenceEvent is the record for one entry; it is
 * built only through its static factories, each of which fixes the event kind and which optional
 * fields are set, and records the time of creation.
 */
package com.alsanix.android.ui.geofences.logging;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.alsanix.android.core.MYTApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MYTGeoFenceEventFragment extends MYTGeoFenceLogFragment implements MYTGeofenceLogListener {


    public final static String TAG = MYTGeoFenceEventFragment.class.getSimpleName();

    /**
     * Shared with the adapter from createAdapter; this class only adds to it, index 0 always holds
     * the latest event, and it is changed only inside runnables posted to the UI thread.
     */
    private List<GeofenceEvent> mEvents = new ArrayList<>();


    public static MYTGeoFenceLogFragment newInstance() {
        final Bundle bundle = new Bundle();

        final MYTGeoFenceLogFragment fragment = new MYTGeoFenceEventFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    @NonNull
    ArrayAdapter createAdapter() {
        return new MYTGeofenceEventAdapter(getContext(), mEvents);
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
        if (isAdded() && !mViewsInitialised) {
            // Nothing to do.
        }

    }


    @Override
    public void onGeofenceEvent(@NonNull final GeofenceEvent event) {
        // Both the insertion and the notification run in the posted runnable, so the list the
        // adapter reads changes only on the UI thread.
        MYTApplication.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Inserting at index 0 keeps the list newest first; on this ArrayList each insert
                // shifts every existing entry, so the cost grows with the length of the log.
                mEvents.add(0, event); // Add event to the top of the list.
                mAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onLocationListenerUpdated(boolean fasterUpdates) {
        // Do nothing for this log
    }


    /**
     * One log entry. Which nullable fields are filled depends on the factory: altitude bounds only
     * for failed altitude, a box only for createForFailedLine, and the two enabled flags only for
     * triggered events; the other factories leave them null.
     */
    public static class GeofenceEvent {


        @NonNull
        private Event mEvent;


        @NonNull
        private String mTitle;

        @NonNull
        private LatLng mEventLatLng;

        /**
         * Altitude of the location at the event, stored exactly as passed; nothing here converts
         * units.
         */
        private double mEventAltitude;


        @NonNull
        private Type mType;


        @Nullable
        private Integer mMinAltitude;

        @Nullable
        private Integer mMaxAltitude;


        @Nullable
        private Box mBox;


        @Nullable
        private Boolean mAltitudeEnabled;

        @Nullable
        private Boolean mLineEnabled;


        /**
         * True when the geofence itself produced the event; basic location events always store
         * false.
         */
        private boolean mWasFenceEvent;

        /**
         * Wall-clock time at which the record was built, not the time of the location fix it
         * describes.
         */
        @NonNull
        private Date mCurrentTime;


        /**
         * Full constructor used by the factories that set optional fields; the timestamp is taken
         * here, so it marks when the record was created.
         */
        private GeofenceEvent(@NonNull Event event,
                              @NonNull String title,
                              @NonNull LatLng eventLatLng,
                              double eventAltitude,
                              @NonNull Type type,
                              @Nullable Integer minAltitude,
                              @Nullable Integer maxAltitude,
                              @Nullable Box box,
                              @Nullable Boolean fenceAltitudeEnabled,
                              @Nullable Boolean fenceLineEnabled,
                              boolean wasFenceEvent) {

            mEvent = event;
            mTitle = title;
            mEventLatLng = eventLatLng;
            mEventAltitude = eventAltitude;
            mType = type;
            mMinAltitude = minAltitude;
            mMaxAltitude = maxAltitude;
            mBox = box;
            mAltitudeEnabled = fenceAltitudeEnabled;
            mLineEnabled = fenceLineEnabled;
            mWasFenceEvent = wasFenceEvent;

            mCurrentTime = new Date();
        }


        /**
         * Short form for events without optional details: the type is fixed to GEOFENCE and every
         * optional field is null.
         */
        private GeofenceEvent(@NonNull Event event,
                             @NonNull String title,
                             @NonNull LatLng eventLatLng,
                             double eventAltitude,
                             boolean wasFenceEvent) {

            mEvent = event;
            mTitle = title;
            mEventLatLng = eventLatLng;
            mEventAltitude = eventAltitude;
            mType = Type.GEOFENCE;
            mMinAltitude = null;
            mMaxAltitude = null;
            mBox = null;
            mAltitudeEnabled = null;
            mLineEnabled = null;

            mWasFenceEvent = wasFenceEvent;

            mCurrentTime = new Date();
        }


        /**
         * Either altitude bound may be null independently and is stored as given; the type is
         * GEOFENCE and the box and enabled flags stay null.
         */
        @NonNull
        public static GeofenceEvent createForFailedAltitude(@NonNull String title,
                                                            @NonNull LatLng eventLatLng,
                                                            double eventAltitude,
                                                            @Nullable Integer minAltitude,
                                                            @Nullable Integer maxAltitude,
                                                            boolean wasFenceEvent) {

            return new GeofenceEvent(Event.FAILED_ALTITUDE,
                                     title,
                                     eventLatLng,
                                     eventAltitude,
                                     Type.GEOFENCE,
                                     minAltitude,
                                     maxAltitude,
                                     null,
                                     null,
                                     null,
                                     wasFenceEvent);
        }


        /**
         * Has the same kind, FAILED_LINE, as createForFailedLine but no box, so getBox returns
         * null; the null box is what separates these events from the boxed ones.
         */
        @NonNull
        public static GeofenceEvent createForFailedLineOutside(@NonNull String title,
                                                               @NonNull LatLng eventLatLng,
                                                               double eventAltitude,
                                                               boolean wasFenceEvent) {

            return new GeofenceEvent(Event.FAILED_LINE,
                                     title,
                                     eventLatLng,
                                     eventAltitude,
                                     wasFenceEvent);
        }


        /**
         * @param boxA Whether the event is for box A rather than box B
         * @return  GeofenceEvent
         */
        @NonNull
        public static GeofenceEvent createForFailedLine(@NonNull String title,
                                                        @NonNull LatLng eventLatLng,
                                                        double eventAltitude,
                                                        boolean boxA,
                                                        boolean wasFenceEvent) {

            // boxA true gives Box.A and false gives Box.B, so events from this factory always have
            // a box.
            return new GeofenceEvent(Event.FAILED_LINE,
                                     title,
                                     eventLatLng,
                                     eventAltitude,
                                     Type.GEOFENCE,
                                     null,
                                     null,
                                     boxA ? Box.A : Box.B,
                                     null,
                                     null,
                                     wasFenceEvent);
        }


        /**
         * @param altitudeEnabled Was altitude enabled for this Geofence?
         * @param lineEnabled Was line enabled for this Geofence?
         * @param wasFenceEvent  Was the geofence invoking the event?
         * @return  GeofenceEvent
         */
        @NonNull
        public static GeofenceEvent createForTriggered(@NonNull String title,
                                                       @NonNull LatLng eventLatLng,
                                                       double eventAltitude,
                                                       boolean altitudeEnabled,
                                                       boolean lineEnabled,
                                                       boolean wasFenceEvent) {

            // The two primitive flags are boxed into Boolean fields, which makes triggered events
            // the only ones with non-null enabled flags.
            return new GeofenceEvent(Event.TRIGGERED,
                                     title,
                                     eventLatLng,
                                     eventAltitude,
                                     Type.GEOFENCE,
                                     null,
                                     null,
                                     null,
                                     altitudeEnabled,
                                     lineEnabled,
                                     wasFenceEvent);
        }


        @NonNull
        public static GeofenceEvent createForExitedFence(@NonNull String title,
                                                         @NonNull LatLng eventLatLng,
                                                         double eventAltitude,
                                                         boolean wasFenceEvent) {

            // Exit events carry only the basic fields, with type GEOFENCE and no optional details.
            return new GeofenceEvent(Event.EXIT,
                                     title,
                                     eventLatLng,
                                     eventAltitude,
                                     wasFenceEvent);
        }


        /**
         * @param eventLatLng LatLng of this location
         * @param eventAltitude Altitude of this location
         *
         * @return GeofenceEvent
         */
        @NonNull
        public static GeofenceEvent createBasicLocationEvent(@NonNull LatLng eventLatLng,
                                                             double eventAltitude) {

            // Plain location fixes get a fixed placeholder title, type LOCATION, no optional
            // fields and wasFenceEvent false.
            return new GeofenceEvent(Event.BASIC_LOCATION,
                                     "(Location Event)",
                                     eventLatLng,
                                     eventAltitude,
                                     Type.LOCATION,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     false);
        }


        @NonNull
        public Event getEvent() {
            return mEvent;
        }

        @NonNull
        public String getTitle() {
            return mTitle;
        }

        @NonNull
        public LatLng getEventLatLng() {
            return mEventLatLng;
        }

        public double getEventAltitude() {
            return mEventAltitude;
        }

        @NonNull
        public Type getType() {
            return mType;
        }

        @Nullable
        public Integer getMinAltitude() {
            return mMinAltitude;
        }

        @Nullable
        public Integer getMaxAltitude() {
            return mMaxAltitude;
        }

        @Nullable
        public Box getBox() {
            return mBox;
        }

        @Nullable
        public Boolean getAltitudeEnabled() {
            return mAltitudeEnabled;
        }

        @Nullable
        public Boolean getLineEnabled() {
            return mLineEnabled;
        }

        /**
         * Returns the stored Date object itself, so changing it changes this record's time.
         */
        @NonNull
        public Date getCurrentTime() {
            return mCurrentTime;
        }

        public boolean wasFenceEvent() {
            return mWasFenceEvent;
        }

        /**
         * Source of the entry: all fence-based factories set GEOFENCE, and only
         * createBasicLocationEvent sets LOCATION.
         */
        enum Type {
            BEACON,
            GEOFENCE,
            /** Represents location events **/
            LOCATION,
        }


        /**
         * Outcome recorded for the entry; FAILED_LINE covers both boxed and unboxed line failures,
         * told apart by getBox.
         */
        enum Event {
            FAILED_ALTITUDE,
            FAILED_LINE,
            TRIGGERED,
            EXIT,
            /** Represents basic location events **/
            BASIC_LOCATION,
        }


        /**
         * The sequential line box the user is inside
         */
        enum Box {
            A, B,
        }
    }
}
