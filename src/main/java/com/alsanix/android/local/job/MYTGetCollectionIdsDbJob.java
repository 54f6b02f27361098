/*
 * Queries the collection table for just three columns, so the records it returns carry only those
 * values and no other field is read from the database. A failure is printed, reported through
 * MYTRaygunUtil and turned into an empty list, which callers cannot tell apart from having no
 * collections.
 */
package com.alsanix.android.local.job;

import android.support.annotation.NonNull;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored collections in database order, with only their id, display order and updatedAt
 * read. A failed read gives an empty list.
 */
public class MYTGetCollectionIdsDbJob {

    @NonNull
    public static List<MYTDbCollection> execute() {
        try {
            return MYTApplication.getDbHelper().getTable(MYTDbCollection.class).queryBuilder()
                    .selectColumns(MYTDbCollection.ID_COLUMN, MYTDbCollection.DISPLAY_ORDER_COLUMN, MYTDbCollection.UPDATED_AT_COLUMN)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return new ArrayList<>();
        }
    }
}
