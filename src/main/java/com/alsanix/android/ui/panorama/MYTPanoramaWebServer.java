package com.alsanix.android.ui.panorama;

import android.support.annotation.Nullable;

import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
        File tempFolder = new File(folder.getPath() + ".part");
        deleteRecursively(tempFolder);

        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zip));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(tempFolder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    int read;
                    while ((read = zipInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return false;
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return tempFolder.renameTo(folder);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.endsWith("/")) {
            uri += INDEX_FILE;
        }

        File folder = getPanoramaFolder();
        File file = new File(folder, uri);
        try {
            // Only files inside the panorama folder are served.
            if (folder == null || !file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
            InputStream in = new FileInputStream(file);
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), in, file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
