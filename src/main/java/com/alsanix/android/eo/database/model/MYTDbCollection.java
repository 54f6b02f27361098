/*
 * Collection row holding its id, name, update time and display order. Its items live only in the
 * transient mItems list: they are attached while the collection is built and stored, and are never
 * persisted or restored by ORMLite. Unlike its items, the collection has no Jackson or Parcelable
 * support.
 */
package com.alsanix.android.eo.database.model;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of items, as listed in the app data. Its items are held only while it is parsed
 * and stored; each stored item points back to its collection.
 *
 * Table name in database: COLLECTION_TABLE
 */
@DatabaseTable(tableName = "COLLECTION_TABLE")
public class MYTDbCollection
{
    public static final String ID_COLUMN = "id";
    public static final String NAME_COLUMN = "name";
    public static final String UPDATED_AT_COLUMN = "updated_at";
    public static final String DISPLAY_ORDER_COLUMN = "display_order";

    /**
     * The server id, set before the row is created.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private Integer mId;

    @DatabaseField(columnName = NAME_COLUMN)
    private String mName;

    /**
     * MYTUtil.TIME_FORMAT, UTC.
     */
    @DatabaseField(columnName = UPDATED_AT_COLUMN)
    private String mUpdatedAt;

    /**
     * The table gives this column a default of 0.
     */
    @DatabaseField(columnName = DISPLAY_ORDER_COLUMN, defaultValue = "0")
    private Integer mDisplayOrder;

    /**
     * It has no DatabaseField, so ORMLite neither writes it nor fills it.
     */
    private List<MYTDbCollectionItem> mItems;

    /**
     * ORMLite needs a no-argument constructor to build rows it reads.
     */
    public MYTDbCollection() { }

    public Integer getId() { return mId; }

    public void setId(Integer id) { mId = id; }

    public String getName() { return mName; }

    public void setName(String name) { mName = name; }

    public String getUpdatedAt() { return mUpdatedAt; }

    public void setUpdatedAt(String updatedAt) { mUpdatedAt = updatedAt; }

    public Integer getDisplayOrder() { return mDisplayOrder; }

    public void setDisplayOrder(Integer displayOrder) { mDisplayOrder = displayOrder; }

    /**
     * The parsed items; empty for a collection read from the database or the app data.
     */
    public @NonNull List<MYTDbCollectionItem> getItems() { return mItems != null ? mItems : new ArrayList<MYTDbCollectionItem>(); }

    public void setItems(List<MYTDbCollectionItem> items) { mItems = items; }
}
