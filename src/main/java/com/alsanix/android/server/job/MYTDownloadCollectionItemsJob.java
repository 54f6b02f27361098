/*
 * Fetches one page of a collection's changed items over HttpURLConnection and streams the body,
 * unchanged, into the collections folder under the shared page file name, where
 * MYTParseCollectionItemsJob later reads it. The optional stoppable process is checked only once,
 * before the request, so a stop after that point does not cut a running download short.
 * deleteFiles clears a collection's page files by name prefix, which removes packaged copies and
 * downloads alike.
 */
package com.alsanix.android.server.job;

import android.content.Context;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTParseCollectionItemsJob;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Downloads one page of a collection's items changed since a date from the content server, into
 * the file MYTParseCollectionItemsJob.constructFileName names.
 */
public class MYTDownloadCollectionItemsJob {

    /**
     * Deletes every page file of the collection, packaged or downloaded.
     */
    public static void deleteFiles(Context context, Integer collectionId) {
        String prefix = MYTParseCollectionItemsJob.constructFilePrefix(collectionId);
        File[] files = MYTParseCollectionItemsJob.getCollectionsFolder(context).listFiles();
        if (files != null) {
            for (File file : files) {
                // The prefix ends in _page_, so collection 4's prefix does not match the files of
                // collection 40, whose names start with collection_40_page_.
                if (file.getName().startsWith(prefix)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns false when the download fails or the process was stopped; never null.
     */
    public Boolean execute(Context context, String collectionId, String updatedAt, String page, JSAStoppableProcess process) {
        if (process != null && process.isStopped()) {
            return false;
        }

        HttpURLConnection connection = null;
        try {
            // Base "http://host/", collection 4, page 2 give
            // "http://host/collections/4/page_2.json?updated_since=2024-05-01T10%3A00%3A00Z".
            URL url = new URL(context.getString(R.string.server_base_url) + "collections/" + collectionId
                    + "/page_" + page + ".json?updated_since=" + URLEncoder.encode(updatedAt, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();

            // Any status other than 200 ends the job with false before the folder or the file is
            // touched, so an earlier copy of the page stays.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (MYTApplication.isDebugging()) JSALogUtil.e("Collection page " + url + " answered " + connection.getResponseCode());
                return false;
            }

            File folder = MYTParseCollectionItemsJob.getCollectionsFolder(context);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Unable to create " + folder.getPath());
            }
            // collectionId and page arrive as strings; a non-numeric value throws
            // NumberFormatException here, which is not an IOException and so propagates out of
            // this method.
            String fileName = MYTParseCollectionItemsJob.constructFileName(Integer.valueOf(collectionId), Integer.parseInt(page));

            InputStream in = connection.getInputStream();
            // The file is opened without append, so a new download replaces any earlier page of
            // the same name, whether packaged or downloaded.
            OutputStream out = new FileOutputStream(new File(folder, fileName));
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
