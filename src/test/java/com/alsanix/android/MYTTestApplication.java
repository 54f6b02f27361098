/*
 * Prepares the Robolectric host before the app's own startup runs: Fresco's native loader is set
 * to test mode, and every media source reports a fixed duration so media players can prepare.
 * After MYTApplication.onCreate it waits for the two launch jobs, so tests start from the state
 * those jobs leave.
 */
package com.alsanix.android;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTLoadCollectionsJob;
import com.alsanix.android.local.job.MYTMonitorGeofencesJob;
import com.facebook.soloader.SoLoader;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The application under Robolectric: does the host's part before MYTApplication.onCreate.
 * Fresco's native loader runs in test mode, and every media data source gets a MediaInfo,
 * standing in for the device's decoder. The jobs that the app starts at launch end before a test
 * looks at what they change.
 */
public class MYTTestApplication extends MYTApplication {

    /**
     * Every media source reports this duration, 60000 ms or one minute.
     */
    public static final int MEDIA_DURATION_MS = 60000;

    @Override
    public void onCreate() {
        // Must come before super.onCreate, which starts the app's own setup, so the loader is in
        // test mode before anything loads native code.
        SoLoader.setInTestMode();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The second argument is the preparation delay; 0 makes prepare finish at once.
                return new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0);
            }
        });
        super.onCreate();
        // Finds the job threads by their names, which must equal the job classes' simple names; a
        // thread named otherwise is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(MYTLoadCollectionsJob.class.getSimpleName())
                    || thread.getName().equals(MYTMonitorGeofencesJob.class.getSimpleName())) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // An interrupted wait fails startup instead of letting tests run against
                    // half-loaded data.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
