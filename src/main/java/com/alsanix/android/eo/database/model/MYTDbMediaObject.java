/*
 * Media object row that Jackson parses from JSON, ORMLite stores under its collection item, and
 * the gallery pager shows through MYTPagerImage. Its content type decides whether it plays as a
 * video. It is parcelled with its item, but the parcel leaves out the item reference.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTPagerImage;

/**
 * An image or video of a collection item.
 *
 * Table name in database: COLLECTION_MEDIA_OBJECT_TABLE
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "COLLECTION_MEDIA_OBJECT_TABLE")
public class MYTDbMediaObject implements Parcelable, MYTPagerImage
{
    public static final String ID_COLUMN = "id";
    public static final String COLLECTION_ITEM_COLUMN = "collection_item";
    public static final String NAME_COLUMN = "name";
    public static final String CONTENT_TYPE_COLUMN = "content_type";
    public static final String URL_COLUMN = "url";

    /**
     * Any content type beginning with this prefix counts as a video.
     */
    private static final String TYPE_VIDEO = "video/";

    /**
     * The server's id is used as the primary key as given. It also orders an item's media objects
     * when they are read.
     */
    @JsonProperty("id")
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private Integer mId;

    /**
     * Not carried in the parcel.
     */
    @DatabaseField(foreign = true, columnName = COLLECTION_ITEM_COLUMN)
    private MYTDbCollectionItem mCollectionItem;

    @JsonProperty("name")
    @DatabaseField(columnName = NAME_COLUMN)
    private String mName;

    @JsonProperty("content_type")
    @DatabaseField(columnName = CONTENT_TYPE_COLUMN)
    private String mContentType;

    @JsonProperty("url")
    @DatabaseField(columnName = URL_COLUMN)
    private String mUrl;

    /**
     * ORMLite and Jackson create instances reflectively through this no-argument constructor.
     */
    public MYTDbMediaObject() { }

    public Integer getId() { return mId; }

    /**
     * The foreign column stores the item's id; a parceled copy has none until this is set.
     */
    public void setCollectionItem(MYTDbCollectionItem collectionItem) { mCollectionItem = collectionItem; }

    public String getName() { return mName; }

    public String getContentType() { return mContentType; }

    public String getUrl() { return mUrl; }

    public void setUrl(String url) { mUrl = url; }

    /**
     * Case-sensitive prefix test: "video/mp4" is a video, while "image/jpeg", "Video/mp4" and a
     * null type are not.
     */
    @Override
    public boolean isVideo() { return mContentType != null && mContentType.startsWith(TYPE_VIDEO); }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order here must match the parcel constructor. writeValue keeps a null id as null.
        dest.writeValue(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mContentType);
        dest.writeString(this.mUrl);
    }

    protected MYTDbMediaObject(Parcel in)
    {
        // Reads the fields back in the order writeToParcel wrote them.
        this.mId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mName = in.readString();
        this.mContentType = in.readString();
        this.mUrl = in.readString();
    }

    public static final Parcelable.Creator<MYTDbMediaObject> CREATOR = new Parcelable.Creator<MYTDbMediaObject>()
    {
        @Override
        public MYTDbMediaObject createFromParcel(Parcel source) {return new MYTDbMediaObject(source);}

        @Override
        public MYTDbMediaObject[] newArray(int size) {return new MYTDbMediaObject[size];}
    };
}
