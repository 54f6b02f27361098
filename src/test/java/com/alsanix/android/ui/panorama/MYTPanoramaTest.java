/*
 * Checks the panorama sub-stop: its page is served over HTTP to a WebView while the panorama
 * screen lives, and the server stops answering once the screen is destroyed. The test opens the
 * Lighthouse's first sub-stop and builds the panorama screen from the started intent. It waits
 * until the WebView has loaded a URL, fetches that URL with HttpURLConnection and checks the page
 * title. It then drives the screen to destroy and expects the next fetch to be refused.
 */
package com.alsanix.android.ui.panorama;

import android.content.Intent;
import android.webkit.WebView;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTPanoramaActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.tourstop.MYTTourStopScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTPanoramaTest {

    /**
     * An index into getTourStops(), not a version group id.
     */
    private static final int LIGHTHOUSE = 2;

    /**
     * Fails unless the status is 200, then reads the whole body as one UTF-8 string: the "\A"
     * delimiter matches only at the start of input, so next() returns everything. An empty body
     * would make next() throw. A refused connection throws ConnectException from getResponseCode,
     * which the end of the test relies on. The connection is always disconnected in the finally
     * block.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            assertEquals(200, connection.getResponseCode());
            InputStream in = connection.getInputStream();
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void panoramaIsUnzippedServedAndLoadedUntilTheScreenCloses() throws Exception {
        MYTTourStopActivity tourStopActivity = MYTTourStopScreens.openTour();
        MYTTourStop lighthouse = tourStopActivity.getTourStops().get(LIGHTHOUSE);
        // The Lighthouse's sub-stop is its panorama.
        tourStopActivity.goToSubStop(lighthouse, 0);
        Intent intent = shadowOf(tourStopActivity).getNextStartedActivity();
        ActivityController<MYTPanoramaActivity> controller = Robolectric.buildActivity(MYTPanoramaActivity.class, intent).setup();

        final WebView webView = (WebView) controller.get().findViewById(R.id.panorama_webview);
        // The URL is loaded after setup returns, so the test idles until the WebView shadow has
        // recorded a load.
        MYTTourStopScreens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(webView).getLastLoadedUrl() != null;
            }
        });

        String url = shadowOf(webView).getLastLoadedUrl();
        // The loaded URL must be the one the screen itself reports.
        assertEquals(controller.get().getUrl(), url);
        String page = get(url);
        // The page is passed as the failure message, so a failed check shows what was served.
        assertTrue(page, page.contains("<title>Lighthouse panorama</title>"));

        // Once the screen has been paused, stopped and destroyed, a fetch must throw
        // ConnectException. A 200 response reaches fail(), and any other status fails inside
        // get().
        controller.pause().stop().destroy();
        try {
            get(url);
            fail("the server still answers");
        } catch (ConnectException expected) {
            assertNotNull(expected);
        }
    }
}
