/*
 * Join row that links a collection item to a category, giving a many-to-many relation. Each row
 * stores only the two referenced ids under its own generated key.
 */
package com.alsanix.android.eo.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a collection item to one of its categories.
 *
 * Table name in database: COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE
 */
@DatabaseTable(tableName = "COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE")
public class MYTDbCollectionItemCategoryJoin
{
    public static final String ID_COLUMN = "_id";
    public static final String COLLECTION_ITEM_COLUMN = "collection_item";
    public static final String CATEGORY_COLUMN = "category";

    /**
     * The key is generated on insert. Nothing declared here makes an (item, category) pair unique,
     * so the same pair can be stored twice.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private int mId;

    /**
     * Foreign fields store only the ids of the referenced item and category.
     */
    @DatabaseField(foreign = true, columnName = COLLECTION_ITEM_COLUMN)
    private MYTDbCollectionItem mCollectionItem;

    @DatabaseField(foreign = true, columnName = CATEGORY_COLUMN)
    private MYTDbCategory mCategory;

    /**
     * ORMLite needs a no-argument constructor to build rows it reads.
     */
    public MYTDbCollectionItemCategoryJoin() { }

    /**
     * Both objects must carry their ids, because only the ids are written.
     */
    public MYTDbCollectionItemCategoryJoin(MYTDbCollectionItem collectionItem, MYTDbCategory category)
    {
        mCollectionItem = collectionItem;
        mCategory = category;
    }
}
