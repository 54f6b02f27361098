/*
 * Collection item row that Jackson parses from JSON, ORMLite stores and the app passes between
 * screens as a parcel. Media objects and potential actions are foreign collections loaded with the
 * item. Categories exist only on parsed or unparcelled items and are stored as join rows. The list
 * getters never return null, and the parcel writes and reads the id, texts and three lists in one
 * fixed order.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One item of a collection, with its media objects, potential actions and categories. It is
 * Parcelable but deliberately not Serializable, so an uncast Intent.putExtra picks the Parcelable
 * overload.
 *
 * Table name in database: COLLECTION_ITEM_TABLE
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "COLLECTION_ITEM_TABLE")
public class MYTDbCollectionItem implements Parcelable
{
    public static final String ID_COLUMN = "id";
    public static final String COLLECTION_COLUMN = "collection";
    public static final String NAME_COLUMN = "name";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String UPDATED_AT_COLUMN = "updated_at";
    public static final String MEDIA_OBJECTS_COLUMN = "media_objects";
    public static final String POTENTIAL_ACTIONS_COLUMN = "potential_actions";

    /**
     * The server's id is used as the primary key as given, not generated.
     */
    @JsonProperty("id")
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private Integer mId;

    /**
     * Not carried in the parcel.
     */
    @DatabaseField(foreign = true, columnName = COLLECTION_COLUMN)
    private MYTDbCollection mCollection;

    @JsonProperty("name")
    @DatabaseField(columnName = NAME_COLUMN)
    private String mName;

    @JsonProperty("description")
    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String mDescription;

    /**
     * MYTUtil.TIME_FORMAT, UTC.
     */
    @JsonProperty("updated_at")
    @DatabaseField(columnName = UPDATED_AT_COLUMN)
    private String mUpdatedAt;

    /**
     * Filled by Jackson when parsed, or by ORMLite, ordered by id, when read.
     */
    @JsonProperty("media_objects")
    @ForeignCollectionField(columnName = MEDIA_OBJECTS_COLUMN, eager = true, orderColumnName = MYTDbMediaObject.ID_COLUMN)
    private Collection<MYTDbMediaObject> mMediaObjects;

    /**
     * Also loaded eagerly and sorted by action id; when parsed, Jackson fills it from
     * "potential_actions".
     */
    @JsonProperty("potential_actions")
    @ForeignCollectionField(columnName = POTENTIAL_ACTIONS_COLUMN, eager = true, orderColumnName = MYTDbPotentialAction.ID_COLUMN)
    private Collection<MYTDbPotentialAction> mPotentialActions;

    /**
     * Filled only when parsed; in the database the categories are reached through
     * MYTDbCollectionItemCategoryJoin.
     */
    @JsonProperty("categories")
    private List<MYTDbCategory> mCategories;

    /**
     * ORMLite and Jackson create instances reflectively through this no-argument constructor.
     */
    public MYTDbCollectionItem() { }

    public Integer getId() { return mId; }

    /**
     * The foreign column stores this collection's id. An item rebuilt from a parcel has no
     * collection until this is set again.
     */
    public void setCollection(MYTDbCollection collection) { mCollection = collection; }

    public String getName() { return mName; }

    public String getDescription() { return mDescription; }

    public String getUpdatedAt() { return mUpdatedAt; }

    /**
     * Returns a new list each call, so changes to it never reach the item.
     */
    public @NonNull List<MYTDbMediaObject> getMediaObjects()
    {
        return mMediaObjects != null ? new ArrayList<>(mMediaObjects) : new ArrayList<MYTDbMediaObject>();
    }

    public @NonNull List<MYTDbPotentialAction> getPotentialActions()
    {
        return mPotentialActions != null ? new ArrayList<>(mPotentialActions) : new ArrayList<MYTDbPotentialAction>();
    }

    /**
     * Returns the held list itself when one is set, so changes to it reach the item, unlike the
     * copies above.
     */
    public @NonNull List<MYTDbCategory> getCategories()
    {
        return mCategories != null ? mCategories : new ArrayList<MYTDbCategory>();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mDescription);
        dest.writeString(this.mUpdatedAt);
        // The getters turn a null collection into an empty list, so it comes back from the parcel
        // empty rather than null.
        dest.writeTypedList(getMediaObjects());
        dest.writeTypedList(getPotentialActions());
        dest.writeTypedList(getCategories());
    }

    protected MYTDbCollectionItem(Parcel in)
    {
        // Fields are read in exactly the order writeToParcel wrote them.
        this.mId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mName = in.readString();
        this.mDescription = in.readString();
        this.mUpdatedAt = in.readString();
        // These come back as plain ArrayLists rather than ORMLite collections, and their items
        // carry no link back to this item.
        this.mMediaObjects = in.createTypedArrayList(MYTDbMediaObject.CREATOR);
        this.mPotentialActions = in.createTypedArrayList(MYTDbPotentialAction.CREATOR);
        this.mCategories = in.createTypedArrayList(MYTDbCategory.CREATOR);
    }

    public static final Parcelable.Creator<MYTDbCollectionItem> CREATOR = new Parcelable.Creator<MYTDbCollectionItem>()
    {
        @Override
        public MYTDbCollectionItem createFromParcel(Parcel source) {return new MYTDbCollectionItem(source);}

        @Override
        public MYTDbCollectionItem[] newArray(int size) {return new MYTDbCollectionItem[size];}
    };
}
