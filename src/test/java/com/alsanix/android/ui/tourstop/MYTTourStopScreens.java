package com.alsanix.android.ui.tourstop;

import android.content.Intent;
import android.os.Looper;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.service.MYTDownloadToursService;
import com.alsanix.android.ui.MYTTourStopActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: downloads the sample tour from the content server replacement, as the details
 * screen does, and opens the tour stop screen on it.
 */
public final class MYTTourStopScreens {

    static final int TOUR_ID = 101;

    private MYTTourStopScreens() {
    }

    public static void installTour() throws Exception {
        MYTTestServer.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MYTDownloadToursService.class);
            intent.putExtra("tourid_extra", TOUR_ID);
            intent.putExtra("action_extra", MYTDownloadToursService.Action.DOWNLOAD);
            Robolectric.buildService(MYTDownloadToursService.class, intent).create().startCommand(0, 1);
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return MYTApplication.getApplicationModel().getTour(TOUR_ID).isDownloaded();
                }
            });
        } finally {
            MYTTestServer.stop();
        }
    }

    /**
     * The installed tour's stop screen, once its tour has loaded from the database.
     */
    public static MYTTourStopActivity openTour() throws Exception {
        installTour();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MYTTourStopActivity.class);
        intent.putExtra("tourid_extra", TOUR_ID);
        final MYTTourStopActivity activity = Robolectric.buildActivity(MYTTourStopActivity.class, intent).setup().get();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getTour() != null;
            }
        });
        return activity;
    }

    /**
     * Runs the main looper until the condition holds; background work (downloads, database tasks)
     * posts its results there.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }
}
