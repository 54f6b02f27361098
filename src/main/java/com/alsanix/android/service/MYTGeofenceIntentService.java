/*
 * Receives geofence transition intents from the location services and routes each triggering fence
 * by the prefix of its request id. Ids starting with "false" go through a database lookup task
 * that marks the app geofence as triggered, posts a notification and saves it. Ids starting with
 * "true" load a tour stop, whose task applies optional altitude and two-box line checks before it
 * treats the stop as reached. Both tasks share state in the application model: the closely
 * monitored fences, the box-A line events, the triggered tour stops and the listener lists.
 * Failures at each stage are reported through MYTRaygunUtil rather than thrown.
 */
package com.alsanix.android.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceLogListener;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.jsalibrary.android.tuple.JSATuple;
import nz.co.jsalibrary.android.util.JSAArrayUtil;

public class MYTGeofenceIntentService extends IntentService {

    /**
     * Used both as the worker thread name passed to IntentService and as the log tag in the nested
     * static tasks.
     */
    protected static final String TAG = MYTGeofenceIntentService.class.getSimpleName();

    /**
     * Shared by the channel created on API 26+ and by every notification builder, so the two must
     * stay the same string.
     */
    private static final String CHANNEL_ID = "GeofenceService";

    public MYTGeofenceIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent carries one event, which may hold several fences that all share the same
        // transition type and triggering location.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        Location triggeringLocation = geofencingEvent.getTriggeringLocation();

        if (MYTApplication.isDebugging()) {
            Log.i(TAG, "onHandleIntent: " + triggeringLocation);
        }

        // Test that there's no error.
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            String errorMessage = MYTGeoFenceUtil.getErrorString(errorCode);
            MYTGeoFenceUtil.MYTGeoFenceException geoFenceException = new MYTGeoFenceUtil.MYTGeoFenceException(errorMessage);
            geoFenceException.printStackTrace();
            MYTRaygunUtil.sendException(geoFenceException);
        }
        // Test that the reported transition was of interest.
        else {
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Dwell and any other transition types fall to the else branch and are reported as
            // invalid.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // Get the geofences that were triggered.
                final List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                for (Geofence geofence : triggeringGeofences) {

                    if (MYTApplication.isDebugging()) {
                        Log.i(TAG, "GeoFence Triggered: ["+geofenceTransition+"] " + geofence);
                    }

                    // The try sits inside the loop, so a malformed id on one fence is reported and
                    // the remaining fences are still handled.
                    try {
                        String requestId = geofence.getRequestId();

                        // The request id encodes the fence type before the numeric id: "true42"
                        // becomes tour stop 42 and "false7" becomes app geofence 7, because
                        // replace strips the prefix text before parsing.
                        if (requestId.startsWith("true")) {
                            Integer tourStopId = Integer.valueOf(requestId.replace("true", ""));

                            double altitude = triggeringLocation.getAltitude();
                            LatLng eventLatLng = new LatLng(triggeringLocation.getLatitude(), triggeringLocation.getLongitude());
                            // Altitude and position are copied out here because the asynchronous
                            // task runs after this method has returned.
                            this.getTourStop(tourStopId, altitude, eventLatLng, geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER);
                        } else if (requestId.startsWith("false")) {
                            Integer geofenceId = Integer.valueOf(requestId.replace("false", ""));
                            this.getAppGeofence(geofenceId);
                        } else {
                            MYTGeoFenceUtil.MYTGeoFenceException geoFenceException = new MYTGeoFenceUtil.MYTGeoFenceException("Geofence error: invalid request id" + requestId);
                            geoFenceException.printStackTrace();
                            MYTRaygunUtil.sendException(geoFenceException);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        MYTRaygunUtil.sendException(e);
                    }
                }
            } else {
                MYTGeoFenceUtil.MYTGeoFenceException geoFenceException = new MYTGeoFenceUtil.MYTGeoFenceException("Geofence transition error: invalid transition type " + geofenceTransition);
                geoFenceException.printStackTrace();
                MYTRaygunUtil.sendException(geoFenceException);
            }
        }
    }

    public static void sendNotification(@NonNull Context context, @NonNull MYTGeoFence geoFence, @NonNull Intent intent) {

        // Runs on every notification; creating a channel whose ID already exists does not reset
        // the settings a user has changed.
        createNotificationChannel(context);

        // The fence id is used as the request code so that each fence keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT replaces the extras when the same fence fires again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), geoFence.getUniqueId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        // Tour geofences format the "reached" string with the fence title.
        String title = geoFence.isTourGeofence() ? String.format(context.getString(R.string.you_have_reached_s), geoFence.getTitle()) : geoFence.getTitle();

        mBuilder.setSmallIcon(R.drawable.ic_notification_geofence)
                .setContentTitle(title)
                .setContentText(geoFence.getNotificationText())
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(geoFence.getNotificationText()))
                .setChannelId(CHANNEL_ID);

        // High priority with an empty vibration pattern is applied only on Lollipop and later
        // while the app is in the foreground; otherwise the builder keeps its default priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && MYTApplication.isAppInForeground()) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{})
            ;
        }

        // The notification is dismissed once the user taps it and the content intent opens.
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifying with the fence id means a repeat trigger for the same fence replaces its
        // earlier notification instead of adding another.
        int id = geoFence.getUniqueId();

        // id allows you to update the notification later on.
        mNotificationManager.notify(id, mBuilder.build());
    }

    private static void createNotificationChannel(@NonNull Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.geofence_notification_channel_name);
            // High importance is fixed when the channel is first created, and later calls do not
            // change it.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Only starts the database lookup; the notification and the save happen later in
     * GetGeofenceDetailsTask.onPostExecute.
     */
    private void getAppGeofence(@NonNull Integer geofenceId) {
        new GetGeofenceDetailsTask(geofenceId).execute();
    }


    private void getTourStop(@NonNull Integer tourStopId, double altitude, @NonNull LatLng eventLatLng, boolean entryEvent) {
        new GetTourStopTask(tourStopId, altitude, eventLatLng, entryEvent).execute();
    }

    /**
     * Loads an app geofence by id and, when it exists, marks it triggered, notifies the user and
     * persists the updated row.
     */
    private static class GetGeofenceDetailsTask extends MYTDatabaseUtil.GetGeofenceAsyncTask {

        /**
         * Kept only so that a failed lookup can name the missing id in the error message.
         */
        private final Integer mGeofenceId;

        GetGeofenceDetailsTask(@NonNull Integer geofenceId) {
            super(geofenceId);
            mGeofenceId = geofenceId;
        }


        @Override
        protected void onPostExecute(@Nullable MYTDbGeoFence geofence) {
            super.onPostExecute(geofence);

            if (geofence == null) {
                String errorMessage = "Geofence not found in database for id: " + mGeofenceId;
                Log.e(TAG, errorMessage);
                MYTGeoFenceUtil.MYTGeoFenceException geoFenceException = new MYTGeoFenceUtil.MYTGeoFenceException(errorMessage);
                MYTRaygunUtil.sendException(geoFenceException);
            } else {

                // The flag is set before the save below, so the stored row records the trigger.
                geofence.setTriggered(true);

                Intent intent = new Intent(getContext(), MYTGeoFenceActivity.class);

                MYTGeoFenceActivity.buildIntent(intent, geofence);

                MYTGeofenceIntentService.sendNotification(getContext(), geofence, intent);

                // Called after sendNotification, so the save runs even though the user has not
                // opened the notification yet.
                MYTDatabaseUtil.InsertOrUpdateGeofenceIntentService.startService(geofence);
            }
        }
    }

    /**
     * Decides whether a tour stop transition counts as reaching the stop, or whether the stop must
     * be watched more closely through MYTLocationService.
     */
    private static class GetTourStopTask extends MYTLocalJobUtil.GetTourStopDBAsyncTask {

        private final Integer mTourStopId;
        private final double mAltitude;
        @NonNull
        private final LatLng mEventLatLng;
        /**
         * True for an entry transition and false for an exit; exits skip every check and only end
         * close monitoring.
         */
        private boolean mEntryEvent;

        GetTourStopTask(@NonNull Integer tourStopId, double altitude, @NonNull LatLng eventLatLng, boolean entryEvent) {
            super(MYTApplication.getContext(), tourStopId);
            mTourStopId = tourStopId;
            mAltitude = altitude;
            mEventLatLng = eventLatLng;
            mEntryEvent = entryEvent;
        }


        @Override
        protected void onPostExecute(MYTTourStop tourStop) {
            super.onPostExecute(tourStop);

            if (tourStop == null) {

                String errorMessage = "Tour Stop not found in database for id: " + mTourStopId;
                MYTGeoFenceUtil.MYTGeoFenceException geoFenceException = new MYTGeoFenceUtil.MYTGeoFenceException(errorMessage);
                geoFenceException.printStackTrace();
                MYTRaygunUtil.sendException(geoFenceException);

            } else {

                // An exit removes the stop from close monitoring, and MYTLocationService.update is
                // called only once no stops remain closely monitored.
                if (!mEntryEvent) {
                    dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForExitedFence(tourStop.getName(), mEventLatLng, mAltitude, true));

                    // done monitoring this one
                    MYTApplication.getApplicationModel().removeCloselyMonitoredFence(tourStop);

                    if (MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty()) {
                        if (MYTApplication.isDebugging()) {
                            Log.d(TAG, "Stopping FasterLocationService!");
                        }
                        MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
                    } else {
                        int monitoring = MYTApplication.getApplicationModel().getCloselyMonitoredFences().size();
                        if (MYTApplication.isDebugging()) {
                            Log.d(TAG, "Not stopping FasterLocationService. Monitoring: " + monitoring);
                        }
                    }

                    // Exit handling ends here, so no notification or listener call happens on
                    // exit.
                    return;
                }


                Integer minAltitude = tourStop.getGeofenceMinAltitude();
                Integer maxAltitude = tourStop.getGeofenceMaxAltitude();

                Double tourGeofenceLineDegrees = MYTGeoFenceUtil.getGeofenceLineDegrees(tourStop.getBeaconAttributes());

                // The altitude check runs only when at least one bound is set;
                // wasEventInAltitudeRange receives the possibly null other bound.
                if (minAltitude != null || maxAltitude != null) {

                    if (!MYTGeoFenceUtil.wasEventInAltitudeRange(mAltitude, minAltitude, maxAltitude)) {

                        dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedAltitude(tourStop.getTitle(), mEventLatLng, mAltitude, minAltitude, maxAltitude, true));

                        // A failed altitude check adds the stop to close monitoring so that later
                        // location updates can retry, and it stops before the line check.
                        MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);

                        MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());

                        return;
                    }
                }

                if (tourGeofenceLineDegrees != null) {

                    double centerLat = tourStop.getGeofenceLatitude();
                    double centerLong = tourStop.getGeofenceLongitude();

                    // The line fence is split into two polygons, A and B, around the stop centre
                    // and radius at the angle from the beacon attributes; PolyUtil tests the event
                    // point against each one with the non-geodesic rule.
                    JSATuple<ArrayList<LatLng>, ArrayList<LatLng>> boxSides = MYTGeoFenceUtil.createBoundsForHorizontalLineFence(centerLat, centerLong, tourStop.getGeofenceRadius(), tourGeofenceLineDegrees);

                    ArrayList<LatLng> boxA = boxSides.getA();
                    boolean insideA = PolyUtil.containsLocation(mEventLatLng, boxA, false);
                    ArrayList<LatLng> boxB = boxSides.getB();
                    boolean insideB = PolyUtil.containsLocation(mEventLatLng, boxB, false);

                    if (MYTApplication.isDebugging()) {
                        Log.d(TAG, "onPostExecute: Checking Line/Box for " + tourStop.getName());
                    }
                    if (MYTApplication.isDebugging()) {
                        Log.d(TAG, "onPostExecute: Box A: " + insideA + " B: " + insideB);
                    }

                    // Entry through a line fence is accepted only if a box-A event was recorded
                    // earlier for this stop and the current point is in box B; every other case
                    // keeps the stop closely monitored and returns.
                    if (!insideB) { // didnt get both or on second part, make sure to start monitoring

                        if (insideA) {
                            // save if got a on A for later
                            MYTApplication.getApplicationModel().addGeofenceLineEventForBoxA(tourStop.getVersionGroupId());

                            MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);

                            dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLine(tourStop.getTitle(), mEventLatLng, mAltitude, true, true));

                            MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());

                            return;
                        } else {

                            dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLineOutside(tourStop.getTitle(), mEventLatLng, mAltitude, true));

                            MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);
                            MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());

                            return;
                        }

                    } else { // we got a B event at least

                        // A point inside B passes only if an earlier event left a box-A record for
                        // the same version group id.
                        boolean geofenceLineEventForBoxA = MYTApplication.getApplicationModel().hasGeofenceLineEventForBoxA(tourStop.getVersionGroupId());

                        if (!geofenceLineEventForBoxA) {
                            // didnt get a previous event on A so stop here and start monitoring
                            dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLine(tourStop.getTitle(), mEventLatLng, mAltitude, false, true));
                            MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);
                            MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());

                            return;
                        }
                    }
                }

                if (MYTApplication.isDebugging()) {
                    Log.d(TAG, "onPostExecute: Showing notification " + tourStop.getName());
                }

                // we made it!

                // done monitoring this one
                MYTApplication.getApplicationModel().removeCloselyMonitoredFence(tourStop);
                if (MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty()) {
                    MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
                }

                // Builds an analytics path such as "/app/<app_id>/tour/7/stop/12/geofence" from
                // the tour and stop version group ids.
                String customAction = String.format("/app/%s/tour/%s/stop/%s/geofence", getContext().getString(R.string.app_id), tourStop.getTourVersionGroupId(), tourStop.getVersionGroupId());
                MYTGoogleAnalyticsUtil.sendEvent("tour_geofence", "geofence_entered", customAction, 0L);

                List<MYTApplicationModel.TriggeredTourStopGeofence> triggeredTourStopGeofences = MYTApplication.getApplicationModel().getTriggeredTourStopGeofences();
                ArrayList<Integer> triggerdStopIds = JSAArrayUtil.map(triggeredTourStopGeofences, new JSAArrayUtil.MapFunction<MYTApplicationModel.TriggeredTourStopGeofence, Integer>() {
                    @Override
                    public Integer map(MYTApplicationModel.TriggeredTourStopGeofence item) {
                        return item.getStopId();
                    }
                });

                Integer stopId = tourStop.getUniqueId();

                // A stop already in the triggered list does not get a second notification, but it
                // is still added to the list again and its geofence is still removed below.
                boolean showNotification = !triggerdStopIds.contains(stopId);

                if (showNotification) {

                    Intent intent = buildTourStopIntent(getContext(), tourStop);

                    MYTGeofenceIntentService.sendNotification(getContext(), tourStop, intent);
                }

                MYTApplication.getApplicationModel().addTriggeredTourStopGeofence(tourStop);

                // remove the geofence, no need to fire again
                MYTGeoFenceUtil.removeGeoFences(Collections.singletonList(MYTGeoFenceUtil.createRequestId(tourStop)));

                // These flags tell the log event which checks applied: for example, no altitude
                // bounds and a line angle give false and true.
                boolean attemptedAlt = minAltitude != null || maxAltitude != null;
                boolean attemptedLine = tourGeofenceLineDegrees != null;

                dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForTriggered(tourStop.getTitle(), mEventLatLng, mAltitude, attemptedAlt, attemptedLine, true));

                List<MYTTourGeofenceListener> geofenceListeners = MYTApplication.getApplicationModel().getGeofenceListeners();
                // With no listeners the problem is reported even when no notification was due;
                // otherwise the audio callback runs only for a first trigger.
                if (geofenceListeners.isEmpty()) {
                    MYTRaygunUtil.sendException(new IllegalStateException("No Listeners - cannot play audio"));
                } else {
                    // attempt to play the audio, on a listener, if there is a notification
                    if (showNotification) {
                        for (MYTTourGeofenceListener geofenceListener : geofenceListeners) {
                            // Passes the original tour stop id rather than the loaded stop's
                            // unique id.
                            geofenceListener.onGeofenceTriggered(tourStop.getTourVersionGroupId(), mTourStopId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards an event to every registered geofence log listener; with none registered, the event
     * is dropped.
     */
    private static void dispatchGeofenceLogEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent) {

        for (MYTGeofenceLogListener geofenceLogListener : MYTApplication.getApplicationModel().getGeofenceLogListeners()) {
            geofenceLogListener.onGeofenceEvent(geofenceEvent);
        }
    }

    @NonNull
    public static Intent buildTourStopIntent(@NonNull Context context, @NonNull MYTTourStop tourStop) {

        // Uses the application context so that the intent does not depend on the task's own
        // context.
        return MYTTourStopActivity.buildIntentForTourStopNotification(
                context.getApplicationContext(),
                tourStop.getTourVersionGroupId(),
                tourStop.getVersionGroupId()
        );
    }
}
