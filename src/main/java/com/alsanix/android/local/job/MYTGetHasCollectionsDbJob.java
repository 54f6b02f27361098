/*
 * Counts the rows of the collection table without loading them and answers true for one or more. A
 * read error is printed and reported and then reads as false, so callers treat it like an empty
 * table.
 */
package com.alsanix.android.local.job;

import android.support.annotation.NonNull;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;

/**
 * Whether any collection is stored. A failed read counts as none.
 */
public class MYTGetHasCollectionsDbJob {

    @NonNull
    public static Boolean execute() {
        try {
            return MYTApplication.getDbHelper().getTable(MYTDbCollection.class).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return false;
        }
    }
}
