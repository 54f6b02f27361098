/*
 * Potential action row, a named target a collection item offers. Jackson parses it from JSON and
 * ORMLite stores it under its item. It is parcelled with the item, but the parcel carries only the
 * id, name and target, not the item reference.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Something the user can do with a collection item, such as opening its web page.
 *
 * Table name in database: COLLECTION_POTENTIAL_ACTION_TABLE
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "COLLECTION_POTENTIAL_ACTION_TABLE")
public class MYTDbPotentialAction implements Parcelable
{
    public static final String ID_COLUMN = "id";
    public static final String COLLECTION_ITEM_COLUMN = "collection_item";
    public static final String NAME_COLUMN = "name";
    public static final String TARGET_COLUMN = "target";

    /**
     * The server's id is used as the primary key as given. It also orders an item's actions when
     * they are read.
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

    /**
     * The URL the action opens.
     */
    @JsonProperty("target")
    @DatabaseField(columnName = TARGET_COLUMN)
    private String mTarget;

    /**
     * ORMLite and Jackson create instances reflectively through this no-argument constructor.
     */
    public MYTDbPotentialAction() { }

    public Integer getId() { return mId; }

    /**
     * The foreign column stores the item's id. An action rebuilt from a parcel has none until this
     * is set again.
     */
    public void setCollectionItem(MYTDbCollectionItem collectionItem) { mCollectionItem = collectionItem; }

    public String getName() { return mName; }

    public String getTarget() { return mTarget; }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order here must match the parcel constructor. writeValue keeps a null id as null,
        // while writeString keeps null texts.
        dest.writeValue(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mTarget);
    }

    protected MYTDbPotentialAction(Parcel in)
    {
        // Reads the fields back in the order writeToParcel wrote them. The cast restores the
        // Integer or null.
        this.mId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mName = in.readString();
        this.mTarget = in.readString();
    }

    public static final Parcelable.Creator<MYTDbPotentialAction> CREATOR = new Parcelable.Creator<MYTDbPotentialAction>()
    {
        @Override
        public MYTDbPotentialAction createFromParcel(Parcel source) {return new MYTDbPotentialAction(source);}

        @Override
        public MYTDbPotentialAction[] newArray(int size) {return new MYTDbPotentialAction[size];}
    };
}
