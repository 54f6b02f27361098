/*
 * Category row that Jackson parses from JSON and ORMLite stores, and that is parcelled with its
 * collection item. Unknown JSON fields are skipped.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A category of collection items; items and categories are joined through
 * MYTDbCollectionItemCategoryJoin.
 *
 * Table name in database: COLLECTION_CATEGORY_TABLE
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "COLLECTION_CATEGORY_TABLE")
public class MYTDbCategory implements Parcelable
{
    public static final String ID_COLUMN = "id";
    public static final String NAME_COLUMN = "name";

    /**
     * The server's id is used as the primary key as given, not generated, so two categories with
     * the same id map to one row.
     */
    @JsonProperty("id")
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private Integer mId;

    @JsonProperty("name")
    @DatabaseField(columnName = NAME_COLUMN)
    private String mName;

    /**
     * ORMLite and Jackson create instances reflectively through this no-argument constructor.
     */
    public MYTDbCategory() { }

    public Integer getId() { return mId; }

    public String getName() { return mName; }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeValue stores a type tag with the value, so a null id comes back as null. The parcel
        // constructor must read the fields in this same order.
        dest.writeValue(this.mId);
        dest.writeString(this.mName);
    }

    protected MYTDbCategory(Parcel in)
    {
        // readValue returns an Object, so the cast restores the Integer or null that writeValue
        // stored.
        this.mId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mName = in.readString();
    }

    public static final Parcelable.Creator<MYTDbCategory> CREATOR = new Parcelable.Creator<MYTDbCategory>()
    {
        @Override
        public MYTDbCategory createFromParcel(Parcel source) {return new MYTDbCategory(source);}

        @Override
        public MYTDbCategory[] newArray(int size) {return new MYTDbCategory[size];}
    };
}
