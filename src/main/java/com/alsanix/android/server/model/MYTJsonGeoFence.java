/*
 * Holds one geofence as Jackson reads it from JSON, mapping keys such as alert_message onto
 * fields, and exposes it through the MYTGeoFence interface. Coordinates arrive as strings and are
 * parsed to doubles on each getter call. The altitude and beacon getters return null, and the
 * triggered, tour and beacon flags return false. It is also Parcelable: writeToParcel and the
 * Parcel constructor move the same seven fields in the same order.
 */
package com.alsanix.android.server.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

public class MYTJsonGeoFence implements MYTGeoFence {

    private static final long serialVersionUID = -5938050975426615351L;

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("title")
    private String title;

    @JsonProperty("body")
    private String body;

    @JsonProperty("alert_message")
    private String notificationText;

    @JsonProperty("latitude")
    private String latitude;

    @JsonProperty("longitude")
    private String longitude;

    @JsonProperty("radius")
    private Integer radius;

    /**
     * No-argument constructor that Jackson uses to create the object before filling the annotated
     * fields.
     */
    public MYTJsonGeoFence() {
    }

    @NonNull
    @Override
    public Integer getUniqueId() {
        return id;
    }

    @NonNull
    @Override
    public String getTitle() {
        return title;
    }

    @NonNull
    @Override
    public String getGeofenceBody() {
        return body;
    }

    @NonNull
    @Override
    public String getNotificationText() {
        return notificationText;
    }

    @Override
    public boolean isTriggered() {
        // Hard-coded false because this type keeps no triggered state, so a fence built from JSON
        // always reads as untriggered.
        return false;
    }

    @Override
    public boolean isTourGeofence() {
        return false;
    }

    @Override
    public double getGeofenceLatitude() {
        // Falls back to 0.0 when the string is not a number: for example, "abc" has its
        // NumberFormatException reported, and the method returns 0.0 instead of throwing to the
        // caller.
        double result = 0.0;
        try {
            result = Double.parseDouble(latitude);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        return result;
    }

    @Override
    public double getGeofenceLongitude() {
        // Same parse-or-0.0 rule as the latitude getter, applied to the longitude string.
        double result = 0.0;
        try {
            result = Double.parseDouble(longitude);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        return result;
    }

    @NonNull
    @Override
    public Integer getGeofenceRadius() {
        return radius;
    }

    @Nullable
    @Override
    public Integer getGeofenceMinAltitude() {
        return null;
    }

    @Nullable
    @Override
    public Integer getGeofenceMaxAltitude() {
        return null;
    }

    @Nullable
    @Override
    public Integer getBeaconMinor() {
        return null;
    }

    @Nullable
    @Override
    public Integer getBeaconMajor() {
        return null;
    }

    @Nullable
    @Override
    public String getBeaconAttributes() {
        return null;
    }

    @Nullable
    @Override
    public String getBeaconUuid() {
        return null;
    }

    @Override
    public boolean isBeacon() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly; id and radius use writeValue
        // so that a null Integer survives the round trip.
        dest.writeValue(this.id);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.notificationText);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeValue(this.radius);
    }

    /**
     * Reads fields back in the order writeToParcel wrote them; swapping two reads would shift
     * values, for example putting the title into body.
     */
    protected MYTJsonGeoFence(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.title = in.readString();
        this.body = in.readString();
        this.notificationText = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.radius = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Static creator that Android requires to rebuild single instances and arrays from a Parcel
     * through the protected constructor.
     */
    public static final Parcelable.Creator<MYTJsonGeoFence> CREATOR = new Parcelable.Creator<MYTJsonGeoFence>() {
        @Override
        public MYTJsonGeoFence createFromParcel(Parcel source) {
            return new MYTJsonGeoFence(source);
        }

        @Override
        public MYTJsonGeoFence[] newArray(int size) {
            return new MYTJsonGeoFence[size];
        }
    };
}
