/*
 * Rebuilds the registered geofences from scratch. All current geofences are removed first, then
 * the stored geofences are gathered from the database, then the current tour's geofences are added
 * when tour geofences are enabled, and the combined list is registered. The result is false when
 * there is nothing to register, or when an exception occurs and is reported, and true otherwise.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSAArrayUtil;

public class MYTMonitorGeofencesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
    public static final String TAG = MYTMonitorGeofencesJob.class.getSimpleName();

    @Override
    public Boolean execute(Context context, Bundle input, Handler handler, JSAStoppableProcess process) throws Exception {
        // Execute job
        return execute();
    }

    private static Boolean execute() {
        // Remove geofences
        MYTGeoFenceUtil.removeAllGeoFences();

        List<MYTGeoFence> geoFences = new ArrayList<>();

        // Get stored geofences
        geoFences.addAll(MYTGetGeofencesDbJob.execute());

        // Get current tour geofences
        Boolean enableTourGeofences = MYTApplication.getApplicationModel().getCurrentTourGeofencesEnabled();
        // A null per-tour setting means the tour has not set one, so the global setting decides.
        if (enableTourGeofences == null) {
            enableTourGeofences = MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled();
        }

        if (enableTourGeofences) {
            List<MYTGeoFence> tourGeoFences = MYTApplication.getApplicationModel().getCurrentTourGeofences();

            for (MYTGeoFence geoFence : tourGeoFences) {
                geoFences.add(geoFence);
            }
        }

        // Process results
        if (JSAArrayUtil.isEmpty(geoFences)) {
            // Removal has already happened at this point, so an empty list leaves no geofences
            // registered.
            return false;
        }

        // Add geofences
        MYTGeoFenceUtil.addGeoFences(geoFences);

        return true;
    }

    @Override
    public Boolean handleException(Context context, Bundle input, Exception exception, Handler handler, JSAStoppableProcess process) {
        MYTRaygunUtil.sendException(exception);
        // Exceptions are reported and give the same false result as an empty list.
        return false;
    }
}
