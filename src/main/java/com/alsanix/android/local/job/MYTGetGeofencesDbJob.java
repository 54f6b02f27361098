/*
 * Queries the geofence table in one equality query for rows whose triggered column is false, so a
 * geofence drops out of the result once it is marked triggered. Errors are printed and reported,
 * then returned as an empty list, which callers see the same as having nothing to monitor.
 */
package com.alsanix.android.local.job;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the stored app geofences that have not been triggered yet, so only those are monitored.
 * A failed read is reported and gives an empty list.
 */
public class MYTGetGeofencesDbJob {

    public static List<MYTDbGeoFence> execute() {
        try {
            Dao<MYTDbGeoFence, ?> dao = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
            return dao.queryBuilder().where().eq(MYTDbGeoFence.TRIGGERED_COLUMN, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return new ArrayList<>();
        }
    }
}
