/*
 * Writes a parsed collection and its items inside one TransactionManager transaction, so a failure
 * anywhere rolls back the collection row and every item written before it. execute stores the
 * collection row and then hands each item to insertOrUpdateItem. That method stores the item and
 * rebuilds its child rows: media objects and potential actions are deleted by item id and inserted
 * again, and category links are replaced through the join table, while the categories themselves
 * are only created or updated. Any SQLException is printed, reported and turned into false.
 */
package com.alsanix.android.local.job;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.MYTDbHelper;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbCollectionItemCategoryJoin;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.util.MYTRaygunUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Inserts or updates a collection and the items it holds, in one transaction. Stored items that
 * are not in the collection are kept, since downloads hold only the items changed since the last
 * check. A given item's media objects, potential actions and categories replace its stored ones.
 */
public class MYTInsertOrUpdateCollectionDbJob {

    public static Boolean execute(final MYTDbCollection collection) {
        final MYTDbHelper dbHelper = MYTApplication.getDbHelper();
        try {
            // callInTransaction commits when call returns and rolls back when it throws; the
            // failure then reaches the catch below.
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    dbHelper.getTable(MYTDbCollection.class).createOrUpdate(collection);

                    for (MYTDbCollectionItem item : collection.getItems()) {
                        insertOrUpdateItem(dbHelper, collection, item);
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return false;
        }
    }

    private static void insertOrUpdateItem(MYTDbHelper dbHelper, MYTDbCollection collection, MYTDbCollectionItem item) throws SQLException {
        // The parsed lists are taken before the item is stored.
        List<MYTDbMediaObject> mediaObjects = item.getMediaObjects();
        List<MYTDbPotentialAction> potentialActions = item.getPotentialActions();
        List<MYTDbCategory> categories = item.getCategories();

        item.setCollection(collection);
        // The item is linked to its collection and written before its children, which all point
        // back at it.
        dbHelper.getTable(MYTDbCollectionItem.class).createOrUpdate(item);

        Dao<MYTDbMediaObject, ?> mediaObjectDao = dbHelper.getTable(MYTDbMediaObject.class);
        DeleteBuilder<MYTDbMediaObject, ?> deleteMediaObjects = mediaObjectDao.deleteBuilder();
        // Deleting by item id first makes the inserts below a full replacement: a media object
        // missing from the new download does not survive, and one that stayed is written again.
        deleteMediaObjects.where().eq(MYTDbMediaObject.COLLECTION_ITEM_COLUMN, item.getId());
        deleteMediaObjects.delete();
        for (MYTDbMediaObject mediaObject : mediaObjects) {
            mediaObject.setCollectionItem(item);
            mediaObjectDao.createOrUpdate(mediaObject);
        }

        Dao<MYTDbPotentialAction, ?> potentialActionDao = dbHelper.getTable(MYTDbPotentialAction.class);
        DeleteBuilder<MYTDbPotentialAction, ?> deletePotentialActions = potentialActionDao.deleteBuilder();
        deletePotentialActions.where().eq(MYTDbPotentialAction.COLLECTION_ITEM_COLUMN, item.getId());
        deletePotentialActions.delete();
        for (MYTDbPotentialAction potentialAction : potentialActions) {
            potentialAction.setCollectionItem(item);
            potentialActionDao.createOrUpdate(potentialAction);
        }

        Dao<MYTDbCategory, ?> categoryDao = dbHelper.getTable(MYTDbCategory.class);
        Dao<MYTDbCollectionItemCategoryJoin, ?> joinDao = dbHelper.getTable(MYTDbCollectionItemCategoryJoin.class);
        DeleteBuilder<MYTDbCollectionItemCategoryJoin, ?> deleteJoins = joinDao.deleteBuilder();
        deleteJoins.where().eq(MYTDbCollectionItemCategoryJoin.COLLECTION_ITEM_COLUMN, item.getId());
        deleteJoins.delete();
        // Categories can be shared between items, so only this item's join rows are deleted; each
        // category row is created or updated, then one new join row links it to this item.
        for (MYTDbCategory category : categories) {
            categoryDao.createOrUpdate(category);
            joinDao.create(new MYTDbCollectionItemCategoryJoin(item, category));
        }
    }
}
