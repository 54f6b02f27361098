/*
 * Static helpers for a downloaded tour's files on internal storage: finding or creating its
 * folder, giving sizes in whole megabytes, unpacking a zip into a folder, and deleting a file
 * tree. They share no state and work only on the paths passed in or built from the app's files
 * directory.
 */
package com.alsanix.android.util;

import android.support.annotation.NonNull;

import com.alsanix.android.core.MYTApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MYTFileUtil {

    private static final String TOURS_DIR = "tours";

    /**
     * A long, so the size division below stays in long arithmetic.
     */
    private static final long BYTES_PER_MB = 1024 * 1024;

    /**
     * The folder holding a downloaded tour's files: <filesDir>/tours/<tourVersionGroupId>/. It is
     * created when missing.
     */
    public static @NonNull File getTourStorageFolder(int tourVersionGroupId) throws IOException {
        File folder = new File(new File(MYTApplication.getContext().getFilesDir(), TOURS_DIR), String.valueOf(tourVersionGroupId));
        // isDirectory is checked first so that an existing folder skips mkdirs, whose false result
        // would otherwise count as a failure. mkdirs also creates the tours folder. A plain file
        // at this path makes the call throw.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Unable to create tour folder " + folder.getPath());
        }
        return folder;
    }

    /**
     * Whole megabytes, rounded down: 1,572,864 bytes gives 1.
     */
    public static long getFileSizeInMB(long bytes) {
        // Integer division: 1,048,575 bytes gives 0.
        return bytes / BYTES_PER_MB;
    }

    /**
     * Extracts every entry of the zip below the folder, keeping the entries' paths.
     */
    public static void unzip(@NonNull File zipFile, @NonNull File folder) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            // One buffer is reused for every entry.
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            // getNextEntry closes the previous entry. read returns -1 at the end of the current
            // entry, not the end of the whole zip.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created because a file entry may come before its directory
                // entry, or have none at all.
                file.getParentFile().mkdirs();
                // An existing file at this path is overwritten.
                OutputStream outputStream = new FileOutputStream(file);
                try {
                    int read;
                    while ((read = zipInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                } finally {
                    // Each output is closed even if a write fails. The exception then ends the
                    // extraction, leaving the files already written in place.
                    outputStream.close();
                }
            }
        } finally {
            zipInputStream.close();
        }
    }

    /**
     * Deletes the file, or the folder with everything below it. True when all of it is gone.
     */
    public static boolean deleteRecursively(@NonNull File file) {
        boolean deleted = true;
        // listFiles returns null for a plain file or an unreadable folder, so the recursion stops
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // &= does not short-circuit, so every child is still tried after one fails.
                deleted &= deleteRecursively(child);
            }
        }
        // file.delete() comes first, so it is always attempted. A folder's delete fails if any of
        // its children remain.
        return file.delete() && deleted;
    }
}
