/*
 * Copies every file packaged under the assets' collections folder, byte for byte, into the
 * collections folder in app storage, so MYTParseCollectionItemsJob reads packaged and downloaded
 * pages from the same place. A file of the same name is overwritten. Any I/O failure is reported
 * and ends the copy with false, and the files copied before it stay in place.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.content.res.AssetManager;

import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the collection item pages packaged in the assets' collections folder into the folder
 * MYTParseCollectionItemsJob reads, overwriting earlier copies.
 */
public class MYTCopyPackagedCollectionsJob {

    static final String ASSETS_FOLDER = "collections";

    public static boolean execute(Context context) {
        AssetManager assets = context.getAssets();
        File folder = MYTParseCollectionItemsJob.getCollectionsFolder(context);

        try {
            // isDirectory is checked first because mkdirs returns false when the folder already
            // exists, which would otherwise count as a failure.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Unable to create " + folder.getPath());
            }

            byte[] buffer = new byte[8192];
            for (String fileName : assets.list(ASSETS_FOLDER)) {
                InputStream in = assets.open(ASSETS_FOLDER + "/" + fileName);
                OutputStream out = new FileOutputStream(new File(folder, fileName));
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return false;
        }
    }
}
