/*
 * Builds an in-memory collection from the page files in the app's collections folder. Page 1 is
 * read once and its meta gives the page count; each page's items array is converted with Jackson
 * and appended in page order, and every media URL is then prefixed with the server base URL. The
 * collection takes its id from the argument and its name and updatedAt from page 1, with no
 * display order set. File names come from constructFileName, which the copy and download jobs also
 * use, so all three agree on where a page lives.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.R;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.server.model.MYTJsonCollectionMeta;
import com.alsanix.android.util.MYTRaygunUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a collection's item page files (packaged copies or downloads) into a collection with its
 * items. Page 1's meta gives the page count. A page is the collection's JSON object with "meta" and
 * that page's "items".
 */
public class MYTParseCollectionItemsJob {

    private static final String COLLECTIONS_FOLDER = "collections";

    /**
     * Null when page 1 is missing or unreadable.
     */
    @Nullable
    public static MYTDbCollection execute(Context context, int collectionId) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode firstPage = readPage(mapper, context, constructFileName(collectionId, 1));
            // The meta is read before the loop because total_pages bounds it; a total of 0 gives a
            // collection with no items.
            MYTJsonCollectionMeta meta = mapper.treeToValue(firstPage.get("meta"), MYTJsonCollectionMeta.class);

            List<MYTDbCollectionItem> items = new ArrayList<>();
            for (int page = 1; page <= meta.getTotalPages(); page++) {
                // Page 1's tree is reused rather than read twice. A later page that is missing
                // throws IOException, so the whole parse gives null rather than a partial
                // collection.
                JsonNode pageNode = page == 1 ? firstPage : readPage(mapper, context, constructFileName(collectionId, page));
                // Items of the wrong shape make convertValue throw IllegalArgumentException, which
                // the catch below treats like a read failure.
                List<MYTDbCollectionItem> pageItems = mapper.convertValue(pageNode.get("items"), new TypeReference<List<MYTDbCollectionItem>>() {});
                items.addAll(pageItems);
            }

            // Media URLs are relative to the content server.
            String baseUrl = context.getString(R.string.server_base_url);
            for (MYTDbCollectionItem item : items) {
                for (MYTDbMediaObject mediaObject : item.getMediaObjects()) {
                    // A stored URL of media/3.jpg becomes the base URL string followed directly by
                    // media/3.jpg; no slash is added or checked between them.
                    mediaObject.setUrl(baseUrl + mediaObject.getUrl());
                }
            }

            MYTDbCollection collection = new MYTDbCollection();
            collection.setId(collectionId);
            collection.setName(firstPage.get("name").asText());
            collection.setUpdatedAt(firstPage.get("updated_at").asText());
            collection.setItems(items);
            return collection;

        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return null;
        }
    }

    /**
     * Null when the file is missing or holds no readable meta.
     */
    @Nullable
    public static MYTJsonCollectionMeta parseCollectionMeta(Context context, String fileName) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Reads the named file whole and maps only its meta object, giving the page count
            // without converting any items.
            return mapper.treeToValue(readPage(mapper, context, fileName).get("meta"), MYTJsonCollectionMeta.class);
        } catch (IOException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return null;
        }
    }

    /**
     * Collection 4, page 2 gives "collection_4_page_2.json".
     */
    public static String constructFileName(int collectionId, int page) {
        return constructFilePrefix(collectionId) + page + ".json";
    }

    public static String constructFilePrefix(int collectionId) {
        return "collection_" + collectionId + "_page_";
    }

    /**
     * The folder holding the page files: <filesDir>/collections/.
     */
    @NonNull
    public static File getCollectionsFolder(Context context) {
        return new File(context.getFilesDir(), COLLECTIONS_FOLDER);
    }

    private static JsonNode readPage(ObjectMapper mapper, Context context, String fileName) throws IOException {
        return mapper.readTree(new File(getCollectionsFolder(context), fileName));
    }
}
