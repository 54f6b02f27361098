package com.alsanix.android.util;

import android.support.annotation.NonNull;

import com.alsanix.android.core.MYTApplication;

import java.io.File;
import java.io.IOException;

public class MYTFileUtil {

    private static final String TOURS_DIR = "tours";

    private static final long BYTES_PER_MB = 1024 * 1024;

    /**
     * The folder holding a downloaded tour's files: <filesDir>/tours/<tourVersionGroupId>/. It is
     * created when missing.
     */
    public static @NonNull File getTourStorageFolder(int tourVersionGroupId) throws IOException {
        File folder = new File(new File(MYTApplication.getContext().getFilesDir(), TOURS_DIR), String.valueOf(tourVersionGroupId));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Unable to create tour folder " + folder.getPath());
        }
        return folder;
    }

    /**
     * Whole megabytes, rounded down: 1,572,864 bytes gives 1.
     */
    public static long getFileSizeInMB(long bytes) {
        return bytes / BYTES_PER_MB;
    }
}
