/*
 * Static helpers around the Play Services geofencing client and the geometry of the app's fences.
 * Fence objects are turned into circular Geofence entries whose request ids join the tour flag and
 * the unique id, then registered asynchronously against the application's shared pending intent,
 * where removeAllGeoFences also clears them. Add and remove failures are printed and sent to
 * MYTRaygunUtil rather than passed back to the caller. JSON beacon attributes mark a fence as a
 * line fence, and set altitude bounds mark it as an altitude fence, which decides the transitions
 * it listens for. Spherical helpers compute destination points and the two half-square polygons
 * drawn around a line fence.
 */
package com.alsanix.android.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.tuple.JSATuple;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Static GeoFence helper class.
 */
public class MYTGeoFenceUtil {

    /**
     * Messages returned by getErrorString for the three status codes it recognises.
     */
    public static final String GEOFENCES_NOT_AVAILABLE = "Geofence service is not available now";
    public static final String GEOFENCES_TOO_MANY_GEOFENCES =
            "Your app has registered too many geofences";
    public static final String GEOFENCES_TOO_MANY_PENDING_INTENTS =
            "You have provided too many PendingIntents to the addGeofences() call";
    public static final String GEOFENCES_UNKNOWN_ERROR = "Unknown error: the Geofence service is not available now - ";

    /**
     * Any code outside the three known ones gets the generic message with the numeric code
     * appended after the dash, so no code ever maps to a null or empty string.
     */
    public static String getErrorString(int errorCode) {
        String error;
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                error = GEOFENCES_NOT_AVAILABLE;
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                error = GEOFENCES_TOO_MANY_GEOFENCES;
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                error = GEOFENCES_TOO_MANY_PENDING_INTENTS;
                break;
            default:
                error = GEOFENCES_UNKNOWN_ERROR + errorCode;
                break;
        }

        return error;
    }

    /**
     * When no fences are given, the request is null and the method returns without checking
     * permission or logging. Otherwise it only starts registration and returns before the outcome
     * is known.
     */
    public static void addGeoFences(@NonNull List<? extends MYTGeoFence> geofences) {
        GeofencingRequest request = getGeofencingRequest(geofences);

        if(request != null) {

            //Permission check
            if (ActivityCompat.checkSelfPermission(MYTApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Registration is skipped quietly when fine location is not granted, so callers
                // get no signal beyond the debug log.
                if(MYTApplication.isDebugging()) JSALogUtil.e("Location permission not granted - Cannot add fences");
                return;
            }

            if(MYTApplication.isDebugging()) JSALogUtil.currentMethod("Attempting to add " + geofences.size() + " fence(s)...");

            // Registering against the application's pending intent means these fences are among
            // those that removeAllGeoFences clears.
            GeofencingClient client = LocationServices.getGeofencingClient(MYTApplication.getContext());
            client
                    .addGeofences(request, MYTApplication.getApplication().getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if(MYTApplication.isDebugging()) JSALogUtil.currentMethod("Successfully added");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if(MYTApplication.isDebugging()) JSALogUtil.currentMethod("Failed to add fences");
                            // Failures are printed and reported but not rethrown, so the caller
                            // cannot tell that the fences were not added.
                            e.printStackTrace();
                            MYTRaygunUtil.sendException(e);
                        }
                    });
        }
    }

    /**
     * Removes every fence registered with the shared pending intent, whatever its request id. The
     * result only arrives later in the listeners.
     */
    public static void removeAllGeoFences() {
        if(MYTApplication.isDebugging()) JSALogUtil.currentMethod("Attempting to remove ALL fences...");
        GeofencingClient client = LocationServices.getGeofencingClient(MYTApplication.getContext());
        client
                .removeGeofences(MYTApplication.getApplication().getGeofencePendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if(MYTApplication.isDebugging()) JSALogUtil.currentMethod("Successfully removed all");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if(MYTApplication.isDebugging()) JSALogUtil.currentMethod("Failed to remove fences");
                        e.printStackTrace();
                        MYTRaygunUtil.sendException(e);
                    }
                });
    }

    /**
     * Ids must be in the createRequestId format, for example "true42", or they will not match any
     * registered fence.
     */
    public static void removeGeoFences(@NonNull List<String> requestIds) {
        if(MYTApplication.isDebugging()) JSALogUtil.currentMethod("Attempting to remove " + requestIds.size() + " fence(s)...");
        GeofencingClient client = LocationServices.getGeofencingClient(MYTApplication.getContext());
        client
                .removeGeofences(requestIds)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if(MYTApplication.isDebugging()) JSALogUtil.currentMethod("Successfully removed");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        MYTRaygunUtil.sendException(e);
                    }
                });
    }


    /**
     * Returns null when no Geofence is produced, which addGeoFences treats as nothing to register.
     * INITIAL_TRIGGER_ENTER makes a device already inside a fence at registration get an enter
     * event straight away.
     */
    private static @Nullable GeofencingRequest getGeofencingRequest(@NonNull List<? extends MYTGeoFence> geoFences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        ArrayList<Geofence> newGeofences = createGeofences(geoFences);
        if(JSAArrayUtil.isEmpty(newGeofences))
            return null;
        else {
            builder.addGeofences(newGeofences);
            return builder.build();
        }
    }

    /**
     * Builds a never-expiring circular Geofence for each of the given fences.
     * Line and altitude fences listen for both enter and exit, all others for enter only.
     */
    private static @NonNull ArrayList<Geofence> createGeofences(@NonNull List<? extends MYTGeoFence> geoFences) {
        // The output has one Geofence per input fence, in the same order.
        ArrayList<Geofence> newGeofences = new ArrayList<>();

        for(MYTGeoFence geoFence : geoFences) {
            int transitions = 0;

            // Each call parses the fence's JSON attributes again, so a malformed attribute string
            // is reported once per registration.
            boolean isLine = isGeofenceLine(geoFence);
            boolean isAltitude = isGeofenceAltitude(geoFence);
            // Line and altitude fences also need exit events, because leaving the circle matters
            // for them. Plain fences only react to entry.
            if(isLine || isAltitude)
                transitions = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
            else
                transitions = Geofence.GEOFENCE_TRANSITION_ENTER;

            // intValue drops any fraction of the radius, so 49.9 becomes a 49 metre circle.
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(createRequestId(geoFence))
                    .setCircularRegion(geoFence.getGeofenceLatitude(), geoFence.getGeofenceLongitude(), geoFence.getGeofenceRadius().intValue())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transitions)
                    .build();
            newGeofences.add(geofence);
        }

        return newGeofences;
    }


    /**
     * Produces the text of the tour flag followed by the unique id, so tour fence "42" gives
     * "true42" and a non-tour fence gives "false42". It must keep matching the other overload, so
     * that ids rebuilt from stored fields find the registered fence.
     */
    public static @NonNull String createRequestId(@NonNull MYTGeoFence geoFence) {
        return "" + geoFence.isTourGeofence() + geoFence.getUniqueId();
    }

    public static @NonNull String createRequestId(@NonNull String uniqueId, boolean isTourGeofence) {
        return isTourGeofence + uniqueId;
    }


    /**
     * Both bounds are inclusive, and a null bound is ignored. For example, altitude 120 with min
     * 100 and max 110 fails on the max check, while both bounds null always passes.
     */
    public static boolean wasEventInAltitudeRange(double altitude, @Nullable Integer minAltitude, @Nullable Integer maxAltitude) {
        boolean valid = true;
        if(minAltitude != null || maxAltitude != null) {
            if (minAltitude != null && altitude < minAltitude)
                valid = false;
            else if (maxAltitude != null && altitude > maxAltitude)
                valid = false;
        }
        return valid;
    }


    /**
     * Computes the great-circle destination point on a sphere of radius 6378.1 km, returning
     * latitude in A and longitude in B, both in degrees. For example, 1000 m due north from 0,0
     * gives an angular distance of 1/6378.1 rad, so latitude is about 0.00898 and longitude stays
     * 0. The returned longitude is not wrapped into the range -180 to 180.
     */
    public static @NonNull JSATuple<Double, Double> getPointFromLatLngBearing(double lat, double lng, double distanceInMetres, double bearingDegree){
        double EARTH_RADIUS_IN_KM = 6378.1;
        double d = distanceInMetres / 1000.0; //convert metre into km to be used by haversine equation
        double brng = Math.toRadians(bearingDegree);
        double lat1 = Math.toRadians(lat);
        double lng1 = Math.toRadians(lng);

        // The destination latitude depends on the start latitude, the angular distance d/R and the
        // bearing's north component.
        double lat2 = Math.asin(  Math.sin(lat1) * Math.cos(d/ EARTH_RADIUS_IN_KM) +
                            Math.cos(lat1) * Math.sin(d / EARTH_RADIUS_IN_KM) * Math.cos(brng) );

        // The longitude offset uses atan2, so the result keeps the correct sign for bearings in
        // every quadrant.
        double lng2 = lng1 + Math.atan2(Math.sin(brng) * Math.sin(d / EARTH_RADIUS_IN_KM) * Math.cos(lat1), Math.cos(d / EARTH_RADIUS_IN_KM) - Math.sin(lat1) * Math.sin(lat2));

        lat2 = Math.toDegrees(lat2);
        lng2 = Math.toDegrees(lng2);

        return new JSATuple<>(lat2, lng2);
    }

    /**
     * Outlines a square centred on the point, with side twice the radius, split by a line through
     * the centre along the given bearing. A holds the half on the bearing+90 side and B the half
     * on the bearing+270 side. Each list has six points ending at the centre. The edge from the
     * centre back to the first point lies along the dividing line.
     */
    public static @NonNull JSATuple<ArrayList<LatLng>, ArrayList<LatLng>> createBoundsForHorizontalLineFence(double latitude, double longitude, double radius, double degrees) {
        //Point 2 - at the given bearing
        JSATuple<Double, Double> p2Tpl = getPointFromLatLngBearing(latitude, longitude, radius, degrees);

        //Point 3 - bearing + 90
        double degrees90 = degrees + 90;
        // Each bearing is built from the already wrapped previous one. For example, 300 gives 30,
        // then 120, then 210. A value of exactly 360 is left as it is, since sine and cosine treat
        // it the same as 0.
        if(degrees90 > 360)
            degrees90 = degrees90 - 360; //Wrap around to 0
        JSATuple<Double, Double> p3Tpl = getPointFromLatLngBearing(latitude, longitude, radius, degrees90);

        //Point 4 - bearing + 180
        double degrees180 = degrees90 + 90;
        if(degrees180 > 360)
            degrees180 = degrees180 - 360; //Wrap around to 0
        JSATuple<Double, Double> p4Tpl = getPointFromLatLngBearing(latitude, longitude, radius, degrees180);

        //Point 5 - bearing + 270
        double degrees270 = degrees180 + 90;
        if(degrees270 > 360)
            degrees270 = degrees270 - 360; //Wrap around to 0
        JSATuple<Double, Double> p5Tpl = getPointFromLatLngBearing(latitude, longitude, radius, degrees270);



        /*
         * These are the 4 corner points
         */

        //Point 6 - from Point 2 towards bearing + 90
        JSATuple<Double, Double> p6Tpl = getPointFromLatLngBearing(p2Tpl.getA(), p2Tpl.getB(), radius, degrees90);

        //Point 7 - from Point 3 towards bearing + 180
        JSATuple<Double, Double> p7Tpl = getPointFromLatLngBearing(p3Tpl.getA(), p3Tpl.getB(), radius, degrees180);

        //Point 8 - from Point 4 towards bearing + 270
        JSATuple<Double, Double> p8Tpl = getPointFromLatLngBearing(p4Tpl.getA(), p4Tpl.getB(), radius, degrees270);

        //Point 9 - from Point 5 towards the given bearing
        JSATuple<Double, Double> p9Tpl = getPointFromLatLngBearing(p5Tpl.getA(), p5Tpl.getB(), radius, degrees);



        //Point 1 - Center
        LatLng center = new LatLng(latitude, longitude);

        /*
         * Portion [1.] of the outside bounds
         */
        ArrayList<LatLng> boundsPart1 = new ArrayList<>(6);
        // Part 1 runs from the bearing point through the two corners on the +90 side to the
        // opposite point.
        boundsPart1.add(new LatLng(p2Tpl.getA(), p2Tpl.getB()));
        boundsPart1.add(new LatLng(p6Tpl.getA(), p6Tpl.getB()));
        boundsPart1.add(new LatLng(p3Tpl.getA(), p3Tpl.getB()));
        boundsPart1.add(new LatLng(p7Tpl.getA(), p7Tpl.getB()));
        boundsPart1.add(new LatLng(p4Tpl.getA(), p4Tpl.getB()));

        //Loop Back to Center
        boundsPart1.add(center);



        /*
         * Portion [2.] of the outside bounds
         */
        ArrayList<LatLng> boundsPart2 = new ArrayList<>(6);
        // Part 2 mirrors part 1 on the +270 side, running from the opposite point back to the
        // bearing point.
        boundsPart2.add(new LatLng(p4Tpl.getA(), p4Tpl.getB()));
        boundsPart2.add(new LatLng(p8Tpl.getA(), p8Tpl.getB()));
        boundsPart2.add(new LatLng(p5Tpl.getA(), p5Tpl.getB()));
        boundsPart2.add(new LatLng(p9Tpl.getA(), p9Tpl.getB()));
        boundsPart2.add(new LatLng(p2Tpl.getA(), p2Tpl.getB()));

        //Loop Back to Center
        boundsPart2.add(center);


        return new JSATuple<>(boundsPart1, boundsPart2);
    }


    /*
     * Geofence line attributes Json Helpers
     */
    private class MYTGeofenceLineAttributes {
        /**
         * Attributes count as a line fence only when their type equals this string exactly, case
         * included.
         */
        static final String TYPE_LINE = "line";

        /**
         * Gson fills these private fields by their JSON keys, so the keys must stay "type" and
         * "degrees".
         */
        @SerializedName("type")
        private String type;

        @SerializedName("degrees")
        private Double degrees;
    }

    @Nullable
    public static Double getGeofenceLineDegrees(@Nullable String attributes) {
        Double degrees = null;

        if(!TextUtils.isEmpty(attributes)) {
            Gson gson = new GsonBuilder().create();
            Type lineAttributesType = new TypeToken<MYTGeofenceLineAttributes>() {
            }.getType();
            try {
                MYTGeofenceLineAttributes lineAttributes = gson.fromJson(attributes, lineAttributesType);
                if (!TextUtils.isEmpty(lineAttributes.type) && lineAttributes.type.equals(MYTGeofenceLineAttributes.TYPE_LINE))
                    degrees = lineAttributes.degrees;
            } catch (Exception e) {
                e.printStackTrace();
                ArrayList<String> tags = new ArrayList<>();
                tags.add(attributes);
                MYTRaygunUtil.sendException(e, tags);
            }
        }
        return degrees;
    }

    /**
     * A fence is a line fence only when its attributes parse to type "line" with degrees present,
     * so a line type without degrees counts as a plain fence.
     */
    public static boolean isGeofenceLine(@NonNull MYTGeoFence geoFence) {
        return getGeofenceLineDegrees(geoFence.getBeaconAttributes()) != null;
    }

    /**
     * Either bound is enough, which matches wasEventInAltitudeRange ignoring whichever bound is
     * null.
     */
    public static boolean isGeofenceAltitude(@NonNull MYTGeoFence geoFence) {
        return geoFence.getGeofenceMinAltitude() != null || geoFence.getGeofenceMaxAltitude() != null;
    }



    /**
     * Checked exception carrying a message and an optional cause.
     */
    public static class MYTGeoFenceException extends Exception {
        private static final long serialVersionUID = -2090226019648708817L;
        public MYTGeoFenceException(String msg, Throwable t) { super(msg, t);}
        public MYTGeoFenceException(String msg) { super(msg);}
    }
}
