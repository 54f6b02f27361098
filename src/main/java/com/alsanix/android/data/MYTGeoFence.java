/*
 * Common view of a fence that can be monitored: its identity, texts, centre and radius, optional
 * altitude bounds, state flags, and optional beacon major, minor, UUID and attributes. Because the
 * type is both Parcelable and Serializable, passing a value of it uncast to Intent.putExtra
 * matches two overloads and doesn't compile, so a cast must pick one.
 */
package com.alsanix.android.data;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * A fence the app can monitor: a tour stop, a stored app geofence or one read from JSON.
 */
public interface MYTGeoFence extends Parcelable, Serializable
{
    @NonNull Integer getUniqueId();

    @NonNull String getTitle();

    @NonNull String getGeofenceBody();

    @NonNull String getNotificationText();

    double getGeofenceLatitude();

    double getGeofenceLongitude();

    @NonNull Integer getGeofenceRadius();

    @Nullable Integer getGeofenceMinAltitude();

    @Nullable Integer getGeofenceMaxAltitude();

    boolean isTriggered();

    boolean isTourGeofence();

    boolean isBeacon();

    @Nullable Integer getBeaconMajor();

    @Nullable Integer getBeaconMinor();

    @Nullable String getBeaconUuid();

    @Nullable String getBeaconAttributes();
}
