package com.alsanix.android.local.job;

import android.support.annotation.NonNull;

import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.object.MYTAppData;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the app data's collection list into collection records without items.
 */
public class MYTParseCollectionsJob {

    @NonNull
    public static List<MYTDbCollection> execute(@NonNull MYTAppData appData) {
        List<MYTDbCollection> collections = new ArrayList<>();
        for (MYTAppData.AppCollection appCollection : appData.getCollections()) {
            MYTDbCollection collection = new MYTDbCollection();
            collection.setId(appCollection.getId());
            collection.setName(appCollection.getName());
            collection.setDisplayOrder(appCollection.getDisplayOrder());
            collection.setUpdatedAt(appCollection.getUpdatedAt());
            collections.add(collection);
        }
        return collections;
    }
}
