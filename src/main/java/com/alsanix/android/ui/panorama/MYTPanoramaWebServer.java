/*
 * A NanoHTTPD server that maps request paths onto files in the unzipped panorama folder. The zip
 * and folder locations are recomputed from the stop on every call, so nothing about them is
 * cached. unzipPanorama has to produce the folder before serve can find anything; until then every
 * request gets a 404.
 */
package com.alsanix.android.ui.panorama;

import android.support.annotation.Nullable;

import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves a tour stop's panorama on port 8080 of every interface. The panorama comes as a zip
 * attachment, which is unzipped once into a folder beside it ("pano.zip" into "pano/"); "/" is the
 * folder's index.html.
 */
public class MYTPanoramaWebServer extends NanoHTTPD {

    private static final int PORT = 8080;
    private static final String INDEX_FILE = "index.html";

    private final MYTTourStop mTourStop;

    public MYTPanoramaWebServer(MYTTourStop stop) {
        super(PORT);
        mTourStop = stop;
    }

    /**
     * Null when the stop has no panorama attachment.
     */
    @Nullable
    private File getPanoramaZip() {
        MYTTourStopAttachment panorama = mTourStop.getTourStopPanorama();
        return panorama == null ? null : new File(mTourStop.getFilePath(panorama));
    }

    @Nullable
    private File getPanoramaFolder() {
        File zip = getPanoramaZip();
        if (zip == null) {
            return null;
        }
        String name = zip.getName();
        int dot = name.lastIndexOf('.');
        // The folder is the zip name without its last extension, so "pano.zip" gives "pano". A
        // name with no dot, or whose only dot comes first such as ".zip", gets "_unzipped"
        // appended instead ("pano_unzipped", ".zip_unzipped"), so the folder never shares the
        // zip's own path.
        return new File(zip.getParentFile(), dot > 0 ? name.substring(0, dot) : name + "_unzipped");
    }

    public boolean isPanoramaUnzipped() {
        File folder = getPanoramaFolder();
        return folder != null && folder.isDirectory();
    }

    /**
     * Unzips into a temporary folder that is renamed when complete, so an interrupted unzip is
     * never taken for a finished one.
     */
    public Boolean unzipPanorama() {
        File zip = getPanoramaZip();
        if (zip == null || !zip.isFile()) {
            return false;
        }

        File folder = getPanoramaFolder();
        // getPanoramaFolder only returns null when there is no zip, which the check above has
        // ruled out.
        File tempFolder = new File(folder.getPath() + ".part");
        // Removes whatever an earlier interrupted unzip left, so the new unzip starts from an
        // empty folder.
        MYTFileUtil.deleteRecursively(tempFolder);

        try {
            MYTFileUtil.unzip(zip, tempFolder);
        } catch (IOException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return false;
        }

        // The finished folder only appears under its final name through this rename, so the
        // rename's success is the method's result.
        return tempFolder.renameTo(folder);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // A path ending in a slash, including "/" itself, is served as that directory's
        // index.html.
        if (uri.endsWith("/")) {
            uri += INDEX_FILE;
        }

        File folder = getPanoramaFolder();
        // When folder is null this is just the request path, which the null check below rejects
        // before the file is used.
        File file = new File(folder, uri);
        try {
            // Only files inside the panorama folder are served.
            if (folder == null || !file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
            InputStream in = new FileInputStream(file);
            // The response takes the open stream together with the file length; getMimeTypeForFile
            // picks the content type from the URI's extension.
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), in, file.length());
        } catch (IOException e) {
            // Any I/O failure, including one while resolving canonical paths, becomes a 500
            // response carrying the exception message.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
