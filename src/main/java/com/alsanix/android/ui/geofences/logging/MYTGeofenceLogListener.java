/*
 * Two callbacks: onGeofenceEvent takes each logged event, and onLocationListenerUpdated takes true
 * when fast updates start and false when regular ones resume.
 */
package com.alsanix.android.ui.geofences.logging;

import android.support.annotation.NonNull;

/**
 * Receives the geofence log: every location and fence event, and each switch between regular and
 * fast location updates. Callers may be on any thread.
 */
public interface MYTGeofenceLogListener {

    void onGeofenceEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent event);

    void onLocationListenerUpdated(boolean fastUpdates);
}
