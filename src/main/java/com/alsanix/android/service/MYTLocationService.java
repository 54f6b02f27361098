/*
 * Runs as a foreground service that receives fused location fixes and decides, for each fix,
 * whether an untriggered tour-stop geofence of the current tour has been entered. Callers use
 * start, update and stop, and the first two send intents that reach onStartCommand. That method
 * refreshes the notification and chooses the 2000 ms or 500 ms update mode depending on whether
 * the application model still lists closely monitored fences. Each fix is logged to geofence log
 * listeners, filtered by radius, and passed to checkIfFenceTriggered, which applies optional
 * altitude and two-box line tests before marking the stop triggered and informing tour geofence
 * listeners. Triggered stops and box-A entries are read from and written to the shared application
 * model.
 */
package com.alsanix.android.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.object.MYTTourStop;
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
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Service that monitors device location in background - dispatches back to application model
 */
public class MYTLocationService extends Service {

    private static final String TAG = "MYTLocationService";
    private static final String CHANNEL_ID = "LocationService";
    /**
     * Intent extra keys read back in onStartCommand; only start supplies the name.
     */
    private static final String EXTRA_TOUR_ID = "EXTRA_TOUR_ID";
    private static final String EXTRA_TOUR_NAME = "EXTRA_TOUR_NAME";

    /**
     * Created in onCreate through createLocationRequest and shared by both update modes;
     * stopLocationListener null-checks it before removing callbacks.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;

    /**
     * Fast-mode pair used while closely monitored fences exist; its callback runs the same per-fix
     * steps as mLocationCallback.
     */
    private LocationCallback mFasterLocationCallback;
    private LocationRequest mFasterLocationRequest;

    /**
     * Last non-empty tour name received, kept so that update(), which sends no name, still shows
     * the title from the earlier start() call.
     */
    private String mTourName;

    /**
     * If the service is already running, another start only delivers a new command to
     * onStartCommand; no second instance is created.
     */
    public static void start(@NonNull Context context, int tourId, @NonNull String tourName) {
        Intent i = new Intent(context, MYTLocationService.class);
        i.putExtra(EXTRA_TOUR_ID, tourId);
        i.putExtra(EXTRA_TOUR_NAME, tourName);
        context.startService(i);
    }

    /**
     * Sends only the tour id, so onStartCommand keeps the stored mTourName and re-evaluates fast
     * versus slow mode; checkIfFenceTriggered calls this once the closely monitored list becomes
     * empty.
     */
    public static void update(@NonNull Context context, int tourId) {
        Intent i = new Intent(context, MYTLocationService.class);
        i.putExtra(EXTRA_TOUR_ID, tourId);
        context.startService(i);
    }

    /**
     * Leads to onDestroy, which removes both location callbacks and the foreground notification.
     */
    public static void stop(@NonNull Context context) {
        context.stopService(new Intent(context, MYTLocationService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(TAG);
        }
        // Builds the client, both requests and both callbacks once per instance, before any
        // onStartCommand can use them.
        createLocationRequest();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing id yields -1, which then becomes the PendingIntent request code and the
        // activity intent's tour id.
        int tourId = intent.getIntExtra(EXTRA_TOUR_ID, -1);

        String tourName = intent.getStringExtra(EXTRA_TOUR_NAME);
        // Empty or absent names keep the previous value, which is how update() calls keep the
        // title.
        if (!TextUtils.isEmpty(tourName)) {
            mTourName = tourName;
        }

        // Posted on every command, so a new tour id also replaces the notification's tap target.
        showNotification(tourId, mTourName);

        // Re-run on every command so the update mode follows the current closely monitored fence
        // list.
        startLocationListener();

        // If the process is killed, the system does not recreate the service, so tracking resumes
        // only when a caller sends start or update again.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(TAG);
        }
        stopLocationListener();
        mTourName = null;
    }

    private void showNotification(int tourId,
                                  @NonNull String tourName) {

        // The request code is the tour id, so each tour gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
        Intent intent = MYTTourStopActivity.buildIntentForServiceNotification(
                getApplicationContext(),
                tourId);

        // The channel must exist before a notification using CHANNEL_ID is posted on Android O and
        // later.
        createNotificationChannel();

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                tourId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        String title = String.format(getString(R.string.location_service_title_s), tourName);
        String content = getString(R.string.location_service_subtitle);
        builder.setSmallIcon(R.drawable.ic_action_geofence_white)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setChannelId(CHANNEL_ID);

        // Notification id -3 stays the same on every call, so repeated commands update the shown
        // notification instead of adding another.
        startForeground(-3, builder.build());
    }

    private void createNotificationChannel() {

        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.location_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void startLocationListener() {
        // ensure location permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // Any closely monitored fence switches to the 500 ms request.
            boolean fasterUpdates = !MYTApplication.getApplicationModel()
                    .getCloselyMonitoredFences()
                    .isEmpty();
            if (fasterUpdates) {

                // Removing the other mode's callback first keeps only one mode active, so the same
                // fixes are not processed twice.
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                mFusedLocationClient.requestLocationUpdates(mFasterLocationRequest, mFasterLocationCallback, null /* Looper */);

            } else {
                mFusedLocationClient.removeLocationUpdates(mFasterLocationCallback);
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null /* Looper */);

            }
            // Log listeners are told which mode is active every time this runs, including when the
            // mode did not change.
            List<MYTGeofenceLogListener> listeners = MYTApplication.getApplicationModel().getGeofenceLogListeners();
            for (MYTGeofenceLogListener listener : listeners) {
                // Notify the geofence log listener of location listener update (regular or fast)
                listener.onLocationListenerUpdated(fasterUpdates);
            }
        }
    }

    private void stopLocationListener() {
        // Both callbacks are removed because either mode may be the active one.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mFasterLocationCallback);
        }

        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
    }

    protected void createLocationRequest() {

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationRequest = new LocationRequest();
        // Slow mode: interval and fastest interval are both 2000 ms, so fixes arrive at most every
        // 2 s.
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the newest fix of a batch is used; its altitude and position feed logging,
                // the radius filter and the trigger check.
                Location result = locationResult.getLastLocation();
                double altitude = result.getAltitude();
                LatLng location = new LatLng(result.getLatitude(), result.getLongitude());
                MYTLocationService.this.dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createBasicLocationEvent(location, altitude));
                // Recomputed on every fix, so stops marked triggered by earlier fixes are skipped.
                List<MYTTourStop> fences  = MYTLocationService.this.getUntriggeredGeofences();
                for (MYTTourStop fence : fences) {
                    boolean fenceInRange = MYTLocationService.this.isFenceInRange(fence, location);
                    // Only fences whose centre is within their radius get the altitude and line
                    // tests.
                    if (fenceInRange) {
                        MYTLocationService.this.checkIfFenceTriggered(MYTLocationService.this, fence, altitude, location);
                    }
                }
            }
        };

        mFasterLocationRequest = new LocationRequest();
        // Fast mode at 500 ms, four times the rate of the 2000 ms slow request.
        mFasterLocationRequest.setInterval(500);
        mFasterLocationRequest.setFastestInterval(500);
        mFasterLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mFasterLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location result = locationResult.getLastLocation();
                double altitude = result.getAltitude();
                LatLng location = new LatLng(result.getLatitude(), result.getLongitude());
                MYTLocationService.this.dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createBasicLocationEvent(location, altitude));
                List<MYTTourStop> fences  = MYTLocationService.this.getUntriggeredGeofences();
                for (MYTTourStop fence : fences) {
                    boolean fenceInRange = MYTLocationService.this.isFenceInRange(fence, location);
                    if (fenceInRange) {
                        MYTLocationService.this.checkIfFenceTriggered(MYTLocationService.this, fence, altitude, location);
                    }
                }
            }
        };

    }

    @NonNull
    private List<MYTTourStop> getUntriggeredGeofences() {
        List<MYTApplicationModel.TriggeredTourStopGeofence> triggeredFences = MYTApplication.getApplicationModel().getTriggeredTourStopGeofences();
        // Reduces triggered entries to their stop ids for the membership test below.
        ArrayList<Integer> triggerdStopIds = JSAArrayUtil.map(triggeredFences, new JSAArrayUtil.MapFunction<MYTApplicationModel.TriggeredTourStopGeofence, Integer>() {
            @Override
            public Integer map(MYTApplicationModel.TriggeredTourStopGeofence item) {
                return item.getStopId();
            }
        });
        List<MYTGeoFence> currentTourGeofences = MYTApplication.getApplicationModel().getCurrentTourGeofences();
        List<MYTTourStop> result = new ArrayList<>();
        for (MYTGeoFence currentTourGeofence : currentTourGeofences) {
            // Keeps only non-beacon tour stops whose getUniqueId is absent from the triggered stop
            // ids; other geofence types and beacons are never range-checked here.
            if (currentTourGeofence instanceof MYTTourStop && !currentTourGeofence.isBeacon()) {
                Integer stopId = currentTourGeofence.getUniqueId();
                if (!triggerdStopIds.contains(stopId)) {
                    result.add((MYTTourStop) currentTourGeofence);
                }
            }
        }
        return result;
    }

    private boolean isFenceInRange(@NonNull MYTTourStop stop, @NonNull LatLng location) {
        // distanceBetween writes the distance in metres to results[0] and bearings to the later
        // slots, so the array needs room for them.
        float[] results = new float[3];
        double geofenceLatitude = stop.getGeofenceLatitude();
        double geofenceLongitude = stop.getGeofenceLongitude();
        Location.distanceBetween(geofenceLatitude,
                geofenceLongitude,
                location.latitude,
                location.longitude,
                results);
        float distanceTo = results[0];
        // Strict comparison: with a radius of 50, a distance of exactly 50.0 m counts as out of
        // range.
        return distanceTo < stop.getGeofenceRadius();
    }

    /**
     * Runs the optional altitude test, then the optional line test, and returns after logging the
     * first failure. A fence that passes both is removed from close monitoring, recorded as
     * triggered, unregistered as a geofence, logged, and announced to tour geofence listeners.
     */
    private void checkIfFenceTriggered(@NonNull Context context, @NonNull MYTTourStop fence, double altitude, @NonNull LatLng location) {
        Integer geofenceMinAltitude = fence.getGeofenceMinAltitude();
        Integer geofenceMaxAltitude = fence.getGeofenceMaxAltitude();

        String beaconAttributes = fence.getBeaconAttributes();
        // The line angle comes from the beacon attributes string; a null result means the fence
        // has no line test.
        Double geofenceLineDegrees = MYTGeoFenceUtil.getGeofenceLineDegrees(beaconAttributes);

        // test altitude
        if (geofenceMinAltitude != null || geofenceMaxAltitude != null) {
            // Applied only when at least one bound is set. A failure logs the bounds and ends
            // processing for this fix, so the stop stays untriggered and is checked again on the
            // next fix.
            boolean inAltRange = MYTGeoFenceUtil.wasEventInAltitudeRange(altitude,
                    geofenceMinAltitude,
                    geofenceMaxAltitude);
            if (!inAltRange) {
                dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedAltitude(fence.getTitle(),
                        location,
                        altitude,
                        geofenceMinAltitude,
                        geofenceMaxAltitude,
                        false));
                return;
            }
        }

        // test line
        if (geofenceLineDegrees != null) {
            double centerLat = fence.getGeofenceLatitude();
            double centerLong = fence.getGeofenceLongitude();
            Integer radius = fence.getGeofenceRadius();
            // Builds two polygons around the fence centre from its radius and line angle; box B
            // only counts once box A has been recorded for this stop.
            JSATuple<ArrayList<LatLng>, ArrayList<LatLng>> result = MYTGeoFenceUtil.createBoundsForHorizontalLineFence(centerLat,
                    centerLong,
                    radius,
                    geofenceLineDegrees);
            ArrayList<LatLng> firstLocs = result.getA();
            // Non-geodesic means the polygon edges are treated as rhumb lines.
            boolean enteredA = PolyUtil.containsLocation(location, firstLocs, false /* isGeodesic */);

            ArrayList<LatLng> secondLocs = result.getB();
            boolean enteredB = PolyUtil.containsLocation(location, secondLocs, false /* isGeodesic */);
            if (MYTApplication.isDebugging()) {
                Log.d(TAG, "onPostExecute: Checking Line/Box for " + fence.getTitle());
            }

            if (MYTApplication.isDebugging()) {
                Log.d(TAG, "onPostExecute: Box A: " + enteredA + " B: " + enteredB);
            }
            // Four outcomes: inside A only records box A in the model and logs a failure; inside
            // neither logs an outside failure; inside B with A recorded falls through to the
            // trigger; inside B without A logs a failure. A fix inside both boxes is handled as B.
            if (!enteredB) {

                if (enteredA) {
                    MYTApplication.getApplicationModel().addGeofenceLineEventForBoxA(fence.getUniqueId());
                    dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLine(fence.getTitle(),
                            location,
                            altitude,
                            true, /* isEnteredBoxA */
                            false /* isPassedThrough */));
                } else {
                    dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLineOutside(fence.getTitle(),
                            location,
                            altitude,
                            false /* isTriggered */));
                }
                return;
            } else {
                // box B only counts once box A has been entered
                if (!MYTApplication.getApplicationModel().hasGeofenceLineEventForBoxA(fence.getUniqueId())) {
                    dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLine(fence.getTitle(),
                            location,
                            altitude,
                            false, /* isEnteredBoxA */
                            false /* isPassedThrough */));
                    return;
                }
            }
        }

        if (MYTApplication.isDebugging()) {
            Log.d(TAG, "onPostExecute: Showing notification " + fence.getTitle());
        }
        // Removing this fence first lets the emptiness check below decide whether fast mode is
        // still needed.
        MYTApplication.getApplicationModel().removeCloselyMonitoredFence(fence);
        boolean shouldStopFasterListener = MYTApplication.getApplicationModel()
                .getCloselyMonitoredFences()
                .isEmpty();
        if (shouldStopFasterListener) {
            // if there are no other fences to monitor... reset to general mode by removing and adding slow updates
            if(MYTApplication.isDebugging()) {
                Log.d(TAG, "Stopping FasterLocationService!");
            }
            if (MYTApplication.isDebugging()) {
                Toast.makeText(context, "Should stop fast listener", Toast.LENGTH_SHORT).show();
            }
            // update re-enters onStartCommand, which sees the now empty list and swaps back to the
            // 2000 ms request, keeping the notification on this fence's tour.
            update(context, fence.getTourVersionGroupId());
        }
        // For example, app id X, tour group 7 and stop group 12 give
        // /app/X/tour/7/stop/12/geofence.
        String label = String.format("/app/%s/tour/%s/stop/%s/geofence",
                context.getString(R.string.app_id),
                fence.getTourVersionGroupId(),
                fence.getVersionGroupId());
        MYTGoogleAnalyticsUtil.sendEvent("tour_geofence", "geofence_entered", label, 0);
        List<MYTApplicationModel.TriggeredTourStopGeofence> triggeredFences = MYTApplication.getApplicationModel().getTriggeredTourStopGeofences();
        ArrayList<Integer> triggerdStopIds = JSAArrayUtil.map(triggeredFences, new JSAArrayUtil.MapFunction<MYTApplicationModel.TriggeredTourStopGeofence, Integer>() {
            @Override
            public Integer map(MYTApplicationModel.TriggeredTourStopGeofence item) {
                return item.getStopId();
            }
        });

        Integer stopId = fence.getUniqueId();
        // Computed before addTriggeredTourStopGeofence below, so the first trigger of a stop shows
        // the notification and informs listeners, while a later pass for the same stop would not.
        boolean showNotification = !triggerdStopIds.contains(stopId);
        if (showNotification) {
            Intent intent = MYTGeofenceIntentService.buildTourStopIntent(context, fence);
            MYTGeofenceIntentService.sendNotification(context, fence, intent);
        }

        // Recording the stop here removes it from getUntriggeredGeofences on the next fix.
        MYTApplication.getApplicationModel().addTriggeredTourStopGeofence(fence);

        // Remove the geofence, as it has been triggered
        String requestId = MYTGeoFenceUtil.createRequestId(fence);
        // Also unregisters the geofence held under the request id built from this stop.
        MYTGeoFenceUtil.removeGeoFences(Collections.singletonList(requestId));

        // add event to log
        boolean altitudeEnabled = !(geofenceMinAltitude == null &&
                geofenceMaxAltitude == null);
        boolean lineEnabled = geofenceLineDegrees != null;
        dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForTriggered(fence.getTitle(),
                location,
                altitude,
                altitudeEnabled,
                lineEnabled,
                false /* isPassedThrough */));

        List<MYTTourGeofenceListener> listeners = MYTApplication.getApplicationModel().getGeofenceListeners();
        // An empty listener list is reported and ends the method; the stop is already marked
        // triggered by then, so it is not retried.
        if (listeners.isEmpty()) {
            MYTRaygunUtil.sendException(new IllegalStateException("No Listeners - cannot play audio"));
            return;
        }
        if (showNotification) {
            // We want to update the audio has been triggered - go across all listeners
            for (MYTTourGeofenceListener listener : listeners) {
                listener.onGeofenceTriggered(fence.getTourVersionGroupId(), fence.getVersionGroupId());
            }
        }
    }

    /**
     * Delivers the event in list order to every log listener currently held by the application
     * model.
     */
    private void dispatchGeofenceLogEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent event) {
        List<MYTGeofenceLogListener> listeners = MYTApplication.getApplicationModel().getGeofenceLogListeners();
        for (MYTGeofenceLogListener listener : listeners) {
            listener.onGeofenceEvent(event);
        }
    }
}
