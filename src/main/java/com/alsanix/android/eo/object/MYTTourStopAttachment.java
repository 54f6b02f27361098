/*
 * Holds one stop attachment in three forms: as Simple XML reads it from the tour XML, as ORMLite
 * stores it in TOURSTOPATTACHMENT_TABLE, and as it travels between Android components in a Parcel.
 * All three mappings share the same fields, so a new field usually needs its annotations, a parcel
 * write and a matching parcel read. The getters turn absent optional values into defaults. The is*
 * checks sort the attachment by the prefix of its content type, and YouTube is matched as its own
 * exact type. The owning stop is kept only in memory and as the database link.
 */
package com.alsanix.android.eo.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTPagerImage;

import java.io.Serializable;

/**
 * A file attached to a tour stop: image, video, audio or panorama zip. The files live under
 * attachments/<attachment id>/<file name> in the tour folder (see MYTTourStop.getAbsoluteFilePath).
 *
 * Table name in database: TOURSTOPATTACHMENT_TABLE
 */
@org.simpleframework.xml.Root(name = "attachment", strict = false)
@DatabaseTable(tableName = "TOURSTOPATTACHMENT_TABLE")
public class MYTTourStopAttachment implements Serializable, Parcelable, MYTPagerImage
{
    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 6270532017436391427L;

    /**
     * The field annotations below use these column names, so renaming one renames the database
     * column.
     */
    public static final String PRIMARY_KEY_COLUMN = "primary_key";
    public static final String ID_COLUMN = "id";
    public static final String TOUR_STOP_COLUMN = "tour_stop";
    public static final String POSITION_COLUMN = "position";
    public static final String CONTENT_TYPE_COLUMN = "content_type";
    public static final String FILE_NAME_COLUMN = "file_name";
    public static final String FILE_SIZE_COLUMN = "file_size";
    public static final String WIDTH_COLUMN = "width";
    public static final String HEIGHT_COLUMN = "height";
    public static final String SLIDESHOW_SYNC_START_TIME_COLUMN = "slideshow_sync_start_time";
    public static final String IMAGE_DESCRIPTION_COLUMN = "image_description";

    /**
     * YouTube videos carry this content type; their file name holds the video URL.
     */
    public static final String TYPE_YOUTUBE = "video/youtube";

    /**
     * ORMLite assigns this when the row is created, and it is separate from the attachment id
     * given in the XML. It is written to parcels so that a copy keeps its row identity.
     */
    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    private int mPrimaryKey;

    @DatabaseField(columnName = ID_COLUMN)
    @org.simpleframework.xml.Element(name = "id", required = true)
    private long mAttachmentId;

    /**
     * The id of the stop this attachment belongs to, as given in the XML. Used only to link the
     * attachment to its stop when a tour is stored.
     */
    @org.simpleframework.xml.Element(name = "point-id", required = false)
    private long mPointId;

    /**
     * transient keeps the stop out of Java serialization. In the table it is stored as the stop's
     * foreign key, set through setTourStop.
     */
    @DatabaseField(foreign = true, columnName = TOUR_STOP_COLUMN)
    private transient MYTTourStop mTourStop;

    @DatabaseField(columnName = POSITION_COLUMN)
    @org.simpleframework.xml.Element(name = "position", required = false)
    private int mPosition;

    @DatabaseField(columnName = CONTENT_TYPE_COLUMN)
    @org.simpleframework.xml.Element(name = "content-type", required = false)
    private String mContentType;

    @DatabaseField(columnName = FILE_NAME_COLUMN)
    @org.simpleframework.xml.Element(name = "file-name", required = false)
    private String mFileName;

    @DatabaseField(columnName = FILE_SIZE_COLUMN)
    @org.simpleframework.xml.Element(name = "file-size", required = false)
    private long mFileSize;

    /**
     * Integer rather than int, so a missing XML element stays null, which getWidth and getHeight
     * report as 0. For example, an image listed without a width reads as width 0.
     */
    @DatabaseField(columnName = WIDTH_COLUMN)
    @org.simpleframework.xml.Element(name = "width", required = false)
    private Integer mWidth;

    @DatabaseField(columnName = HEIGHT_COLUMN)
    @org.simpleframework.xml.Element(name = "height", required = false)
    private Integer mHeight;

    @DatabaseField(columnName = SLIDESHOW_SYNC_START_TIME_COLUMN)
    @org.simpleframework.xml.Element(name = "slideshow-sync-start-time", required = false)
    private Integer mSlideshowSyncStartTime;

    @DatabaseField(columnName = IMAGE_DESCRIPTION_COLUMN)
    @org.simpleframework.xml.Element(name = "image-description", required = false)
    private String mImageDescription;

    /**
     * ORMLite and Simple XML create instances reflectively through this no-argument constructor.
     */
    public MYTTourStopAttachment() { }

    public long getAttachmentId() { return mAttachmentId; }

    public long getPointId() { return mPointId; }

    public void setTourStop(MYTTourStop tourStop) { mTourStop = tourStop; }

    public int getPosition() { return mPosition; }

    /**
     * Never null; an attachment without a content type gives "".
     */
    public @NonNull String getContentType() { return mContentType != null ? mContentType : ""; }

    public String getFilename() { return mFileName; }

    public long getFileSize() { return mFileSize; }

    /**
     * 0 when not given.
     */
    public int getWidth() { return mWidth != null ? mWidth : 0; }

    public int getHeight() { return mHeight != null ? mHeight : 0; }

    /**
     * Seconds into the stop audio at which the image is shown; null when it takes no part in the
     * slideshow.
     */
    public @Nullable Integer getSlideshowSyncStartTime() { return mSlideshowSyncStartTime; }

    public @Nullable String getImageDescription() { return mImageDescription; }

    /**
     * These checks compare prefixes of the content type, so any subtype matches. getContentType
     * never returns null, so they cannot throw on an attachment without a type.
     */
    public boolean isAudio() { return getContentType().startsWith(MYTTourStop.TYPE_AUDIO); }

    public boolean isImage() { return getContentType().startsWith(MYTTourStop.TYPE_IMAGE); }

    public boolean isYoutubeVideo() { return getContentType().equals(TYPE_YOUTUBE); }

    /**
     * isVideo accepts every type with the video prefix; this variant also rules out the exact
     * YouTube type.
     */
    public boolean isLocalVideo() { return getContentType().startsWith(MYTTourStop.TYPE_VIDEO) && !isYoutubeVideo(); }

    @Override
    public boolean isVideo() { return getContentType().startsWith(MYTTourStop.TYPE_VIDEO); }

    /**
     * 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The stop is not written; an attachment read from a parcel has no stop.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order here must match the read order in the Parcel constructor exactly. The
        // Integer fields use writeValue because it also records null, which writeInt cannot.
        dest.writeInt(this.mPrimaryKey);
        dest.writeLong(this.mAttachmentId);
        dest.writeLong(this.mPointId);
        dest.writeInt(this.mPosition);
        dest.writeString(this.mContentType);
        dest.writeString(this.mFileName);
        dest.writeLong(this.mFileSize);
        dest.writeValue(this.mWidth);
        dest.writeValue(this.mHeight);
        dest.writeValue(this.mSlideshowSyncStartTime);
        dest.writeString(this.mImageDescription);
    }

    /**
     * Used only by CREATOR. It reads fields in the order writeToParcel wrote them, and any
     * mismatch shifts every later field.
     */
    protected MYTTourStopAttachment(Parcel in)
    {
        this.mPrimaryKey = in.readInt();
        this.mAttachmentId = in.readLong();
        this.mPointId = in.readLong();
        this.mPosition = in.readInt();
        this.mContentType = in.readString();
        this.mFileName = in.readString();
        this.mFileSize = in.readLong();
        // readValue gives back null where writeValue recorded null, so an absent width, height or
        // start time survives the round trip.
        this.mWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mSlideshowSyncStartTime = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mImageDescription = in.readString();
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling, so it must stay public
     * static and keep its name.
     */
    public static final Parcelable.Creator<MYTTourStopAttachment> CREATOR = new Parcelable.Creator<MYTTourStopAttachment>()
    {
        @Override
        public MYTTourStopAttachment createFromParcel(Parcel source) {return new MYTTourStopAttachment(source);}

        @Override
        public MYTTourStopAttachment[] newArray(int size) {return new MYTTourStopAttachment[size];}
    };
}
