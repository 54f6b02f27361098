/*
 * Each DOWNLOAD command for a tour with no running download starts one TourDownload thread, which
 * stays in mDownloads under its version group id until it ends; a CANCEL only sets that thread's
 * flag. The thread streams the zip, unzips it and stores the tour, and it reports back only by
 * posting Runnables to the main handler. Every change to the shared MYTTour and to mDownloads
 * therefore happens on the main thread, in posting order. onDownloadFinished is always a thread's
 * last post: it clears the flags, records either the install or the partial size, and stops the
 * service once no download is left.
 */
package com.alsanix.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Downloads a tour's zip from the content server (<server_base_url>tours/<versionGroupId>.zip),
 * unzips it into the tour's storage folder and stores the parsed tour XML with its stops. The
 * catalogue tour of the application model carries the state: progress goes out as
 * "download_percentage", state changes as "event_tour_updated", and the local broadcasts
 * "event_downloading_tour" and "event_downloaded_tour" mark the start and the install. A CANCEL
 * stops a running download and keeps the part already downloaded, which the next DOWNLOAD resumes
 * with a range request.
 */
public class MYTDownloadToursService extends Service {

    public enum Action {
        DOWNLOAD,
        CANCEL
    }

    private static final String TOURID_EXTRA = "tourid_extra";
    private static final String ACTION_EXTRA = "action_extra";

    public static final String EVENT_DOWNLOADING_TOUR = "event_downloading_tour";
    public static final String EVENT_DOWNLOADED_TOUR = "event_downloaded_tour";

    private static final String TOUR_XML_FILE = "tour.xml";
    private static final String DOWNLOAD_FILE = "download.zip";

    // Running downloads by tour version group id; touched on the main thread only
    private final SparseArray<TourDownload> mDownloads = new SparseArray<>();
    private Handler mMainHandler;


    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(Looper.getMainLooper());
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int tourId = intent.getIntExtra(TOURID_EXTRA, 0);
            Action action = (Action) intent.getSerializableExtra(ACTION_EXTRA);
            TourDownload download = mDownloads.get(tourId);

            if (action == Action.CANCEL) {
                if (download != null) {
                    download.cancel();
                }
            } else if (action == Action.DOWNLOAD && download == null) {
                MYTTour tour = MYTApplication.getApplicationModel().getTour(tourId);
                if (tour != null) {
                    tour.setInitialisingDownload(true);
                    MYTApplication.getApplicationModel().notifyTourUpdated(tour);
                    sendLocalBroadcast(EVENT_DOWNLOADING_TOUR);

                    download = new TourDownload(tour, getString(R.string.server_base_url) + "tours/" + tourId + ".zip");
                    // Registered before it starts, so a CANCEL handled next can find it and
                    // stopIfIdle below sees a running download and keeps the service alive.
                    mDownloads.put(tourId, download);
                    download.start();
                }
            }
        }
        // Runs after every command, so a CANCEL with nothing running, or a DOWNLOAD for an unknown
        // tour, stops the service straight away.
        stopIfIdle();
        // With START_NOT_STICKY the system does not recreate a killed service, so any partial zip
        // waits for the next DOWNLOAD command.
        return START_NOT_STICKY;
    }


    private void stopIfIdle() {
        if (mDownloads.size() == 0) {
            stopSelf();
        }
    }


    private void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }


    /**
     * Runs on the main thread once a download has ended, installed or not. A download that did not
     * install keeps its partial file, whose size makes the tour resumable.
     */
    private void onDownloadFinished(TourDownload download, boolean installed, long partialSize) {
        MYTTour tour = download.mTour;
        // Removed first, so the idle check at the end sees this download gone and a new DOWNLOAD
        // for the tour can start.
        mDownloads.remove(tour.mVersionGroupID);

        tour.setInitialisingDownload(false);
        tour.setDownloading(false);
        tour.setInstalling(false);
        if (installed) {
            tour.setDownloaded(true);
            tour.setUpdateAvailable(false);
            tour.setDownloadedSize(0);
        } else {
            // partialSize is 0 when the zip was removed, as after a failed unzip, so only a
            // cancelled or broken transfer leaves a resumable size.
            tour.setDownloadedSize(partialSize);
        }
        MYTApplication.getApplicationModel().notifyTourUpdated(tour);

        if (installed) {
            sendLocalBroadcast(EVENT_DOWNLOADED_TOUR);
        }
        stopIfIdle();
    }


    private class TourDownload extends Thread {
        private final MYTTour mTour;
        private final String mUrl;
        /**
         * Written by onStartCommand on the main thread and read by the download thread, hence
         * volatile.
         */
        private volatile boolean mCancelled;
        /**
         * Only the download thread touches it; -1 ensures the first 0% progress is still posted.
         */
        private int mLastPercentage = -1;

        TourDownload(MYTTour tour, String url) {
            super("MYTDownloadToursService " + tour.mVersionGroupID);
            mTour = tour;
            mUrl = url;
        }

        void cancel() {
            mCancelled = true;
        }

        @Override
        public void run() {
            boolean installed = false;
            File zipFile = null;
            try {
                File folder = MYTFileUtil.getTourStorageFolder(mTour.mVersionGroupID);
                zipFile = new File(folder, DOWNLOAD_FILE);

                // Only a download that ran to the end without a cancel goes on to install; a
                // cancelled one leaves its partial zip for resuming.
                if (download(zipFile)) {
                    // Posted before unzipping, and the main handler runs posts in order, so the
                    // installing state is always shown before onDownloadFinished clears it.
                    postInstalling();
                    try {
                        MYTFileUtil.unzip(zipFile, folder);
                        InputStream tourXml = new FileInputStream(new File(folder, TOUR_XML_FILE));
                        try {
                            MYTDatabaseUtil.insertOrReplaceTour(MYTTour.fromXml(tourXml));
                        } finally {
                            tourXml.close();
                        }
                    } finally {
                        // A zip that can't be installed is not resumed again.
                        zipFile.delete();
                    }
                    // Reached only when unzipping, parsing and storing have all returned; any
                    // exception skips it, and by then the zip is already deleted.
                    installed = true;
                }
            } catch (Exception exception) {
                JSALogUtil.e("Unable to download tour " + mTour.mVersionGroupID + ": " + exception);
                MYTRaygunUtil.sendException(exception);
            }

            final boolean tourInstalled = installed;
            // Read after the delete above, so an install or a failed install gives 0, while a
            // cancel or a failed transfer gives the bytes kept, e.g. 10,000 after a cancel at
            // 10,000 bytes.
            final long partialSize = zipFile != null ? zipFile.length() : 0;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadFinished(TourDownload.this, tourInstalled, partialSize);
                }
            });
        }

        /**
         * Downloads into the file, after the part it already holds when the server answers the
         * range. Returns false when cancelled.
         */
        private boolean download(File zipFile) throws IOException {
            if (mCancelled) {
                return false;
            }
            // The bytes already on disk decide whether to resume: 0 asks for the whole file, and
            // more asks for the rest with a Range header.
            long downloaded = zipFile.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            try {
                if (downloaded > 0) {
                    connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                }
                int responseCode = connection.getResponseCode();
                // Nothing is left after the part held: the file is already whole.
                if (downloaded > 0 && responseCode == 416) {
                    return true;
                }
                // A 206 means the server honoured the range, so the new bytes are appended. A 200
                // means it sent the whole file, so the count resets and the file is rewritten from
                // the start. Any other status fails the download and keeps the partial file.
                if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + responseCode + " for " + mUrl);
                    }
                    downloaded = 0;
                }
                // getContentLength counts only this response, so the part already held is added:
                // 10,000 held plus a 206 of 30,000 gives 40,000, and the first progress post shows
                // 25%. An unknown length gives -1, which with nothing held makes a total that
                // postProgress shows as 0%.
                long total = downloaded + connection.getContentLength();

                InputStream inputStream = connection.getInputStream();
                OutputStream outputStream = new FileOutputStream(zipFile, downloaded > 0);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    postProgress(downloaded, total);
                    // The flag is checked before each read, so a cancel takes effect within one
                    // buffer, and whatever was written so far stays in the file for the next
                    // resume.
                    while (!mCancelled && (read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        downloaded += read;
                        postProgress(downloaded, total);
                    }
                } finally {
                    outputStream.close();
                    inputStream.close();
                }
                return !mCancelled;
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Posted only when the whole percentage changes, e.g. 20,480 of 40,960 bytes gives 50.
         */
        private void postProgress(final long downloaded, long total) {
            // The product is computed in long before dividing, so files larger than about 21 MB
            // cannot overflow an int.
            final int percentage = total > 0 ? (int) (downloaded * 100 / total) : 0;
            if (percentage == mLastPercentage) {
                return;
            }
            mLastPercentage = percentage;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTour.setInitialisingDownload(false);
                    mTour.setDownloading(true);
                    mTour.setDownloadedSize(downloaded);
                    MYTApplication.getApplicationModel().setDownloadPercentage(mTour, percentage);
                }
            });
        }

        private void postInstalling() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTour.setDownloading(false);
                    mTour.setInstalling(true);
                    MYTApplication.getApplicationModel().notifyTourUpdated(mTour);
                }
            });
        }
    }
}
