/*
 * Maps a geofence to a row of GEOFENCE_TABLE through ORMLite and lets it pass between Android
 * components as a Parcelable. Instances are built from a server JSON geofence, from explicit field
 * values, or from a Parcel, and all are read through the MYTGeoFence interface. After construction
 * only the triggered flag can change, through setTriggered. The altitude and beacon accessors
 * always return null and the tour and beacon checks always return false, so these rows hold plain
 * circular fences only.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.server.model.MYTJsonGeoFence;

@DatabaseTable(tableName = "GEOFENCE_TABLE")
public class MYTDbGeoFence implements MYTGeoFence, Parcelable
{
    private static final long serialVersionUID = 3186270751606208052L;

    /**
     * Column names are constants so the annotations below and any query built with them share one
     * spelling.
     */
    public static final String ID_COLUMN = "_id";
    public static final String TITLE_COLUMN = "title";
    public static final String BODY_COLUMN = "body";
    public static final String NOTIFICATION_TEXT_COLUMN = "notification_text";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String RADIUS_COLUMN = "radius";
    public static final String TRIGGERED_COLUMN = "triggered";

    /**
     * With id = true the primary key is taken from the object rather than generated by the
     * database, so the server's unique ID identifies the row.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private Integer id;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = BODY_COLUMN)
    private String body;

    @DatabaseField(columnName = NOTIFICATION_TEXT_COLUMN)
    private String notificationText;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private Double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private Double longitude;

    @DatabaseField(columnName = RADIUS_COLUMN)
    private Integer radius;

    /**
     * Primitive, so a fence built without a value starts out not triggered.
     */
    @DatabaseField(columnName = TRIGGERED_COLUMN)
    private boolean triggered;

    /**
     * No-argument constructor that ORMLite uses before filling the fields from a row.
     */
    public MYTDbGeoFence() { }

    /**
     * Copies every geofence value from the server object; triggered has no counterpart there and
     * stays false until setTriggered is called.
     */
    public MYTDbGeoFence(final MYTJsonGeoFence jsonGeoFence)
    {
        this.id = jsonGeoFence.getUniqueId();
        this.title = jsonGeoFence.getTitle();
        this.body = jsonGeoFence.getGeofenceBody();
        this.notificationText = jsonGeoFence.getNotificationText();
        this.latitude = jsonGeoFence.getGeofenceLatitude();
        this.longitude = jsonGeoFence.getGeofenceLongitude();
        this.radius = jsonGeoFence.getGeofenceRadius();
    }

    @NonNull
    @Override
    public Integer getUniqueId()
    {
        return this.id;
    }

    @NonNull
    @Override
    public String getTitle()
    {
        return this.title;
    }

    @NonNull
    @Override
    public String getGeofenceBody()
    {
        return this.body;
    }

    @NonNull
    @Override
    public String getNotificationText()
    {
        return this.notificationText;
    }

    @Override
    public double getGeofenceLatitude()
    {
        // Unboxes the stored Double, so latitude must have been set; the same holds for longitude
        // below.
        return this.latitude;
    }

    @Override
    public double getGeofenceLongitude()
    {
        return this.longitude;
    }

    @NonNull
    @Override
    public Integer getGeofenceRadius()
    {
        return this.radius;
    }

    /**
     * No altitude limits are stored, so both bounds are reported as absent.
     */
    @Nullable
    @Override
    public Integer getGeofenceMinAltitude()
    {
        return null;
    }

    @Nullable
    @Override
    public Integer getGeofenceMaxAltitude()
    {
        return null;
    }

    @Override
    public boolean isTriggered()
    {
        return this.triggered;
    }

    @Override
    public boolean isTourGeofence()
    {
        return false;
    }

    @Override
    public boolean isBeacon()
    {
        return false;
    }

    @Nullable
    @Override
    public Integer getBeaconMajor()
    {
        return null;
    }

    @Nullable
    @Override
    public Integer getBeaconMinor()
    {
        return null;
    }

    @Nullable
    @Override
    public String getBeaconUuid()
    {
        return null;
    }

    @Nullable
    @Override
    public String getBeaconAttributes()
    {
        return null;
    }

    /**
     * Returns this so the call can be chained, for example straight into a save.
     */
    public MYTDbGeoFence setTriggered(final boolean triggered)
    {
        this.triggered = triggered;
        return this;
    }



    @SuppressWarnings("unused")
    public MYTDbGeoFence(Integer id, String title, String body, String notificationText, Double latitude, Double longitude, Integer radius)
    {
        this.id = id;
        this.title = title;
        this.body = body;
        this.notificationText = notificationText;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    // Parcelable implementation
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Fields are written in a fixed order that the Parcel constructor reads back in the same
     * order, so adding or reordering a field means changing both; writeValue is used for the boxed
     * numbers because it also records null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(this.id);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.notificationText);
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
        dest.writeValue(this.radius);
        // Stored as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte(triggered ? (byte) 1 : (byte) 0);
    }


    protected MYTDbGeoFence(Parcel in)
    {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.title = in.readString();
        this.body = in.readString();
        this.notificationText = in.readString();
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
        this.radius = (Integer) in.readValue(Integer.class.getClassLoader());
        this.triggered = in.readByte() != 0;
    }

    /**
     * Rebuilds instances from a Parcel through the protected constructor and sizes arrays of them,
     * as Parcelable requires.
     */
    public static final Parcelable.Creator<MYTDbGeoFence> CREATOR = new Parcelable.Creator<MYTDbGeoFence>()
    {
        @Override
        public MYTDbGeoFence createFromParcel(Parcel source)
        {
            return new MYTDbGeoFence(source);
        }

        @Override
        public MYTDbGeoFence[] newArray(int size)
        {
            return new MYTDbGeoFence[size];
        }
    };
}
