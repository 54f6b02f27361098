/*
 * Callback that takes the ids of the tour and its triggered stop.
 */
package com.alsanix.android.data;

/**
 * Told when a stop of the current tour is triggered by its geofence or beacon.
 */
public interface MYTTourGeofenceListener
{
    void onGeofenceTriggered(int tourId, int tourStopId);
}
