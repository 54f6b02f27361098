/*
 * Robolectric tests that download tour 101 from a local HTTP server through the details screen's
 * action button, driving MYTDownloadToursService by hand from the intents the screen starts. Tests
 * poll the tour's state and run the main looper between polls, because the service's worker posts
 * its progress there. They cover a full install followed by starting the tour, and deleting the
 * installed tour while the screen is shown. They also cover a download cancelled while a server
 * holds it at 10,000 bytes and later resumed. The service controller and the stalling server live
 * for one test and are stopped in tearDown.
 */
package com.alsanix.android.ui.tourdetails;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.service.MYTDownloadToursService;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTFileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import fi.iki.elonen.NanoHTTPD;

import static com.alsanix.android.ui.tourdetails.MYTTourDetailsScreenTest.openFromTourList;
import static com.alsanix.android.ui.tourdetails.MYTTourDetailsScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloading tour 101 from the content server replacement, through the details screen's button.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourDownloadTest {

    /**
     * Path to the tour zip, relative to the working directory of the test run; the stalling server
     * serves its bytes.
     */
    private static final File TOUR_ZIP = new File("stubs/server/tours/101.zip");

    /**
     * Created on the first tapAction and reused, so a later tap reaches the same service instance
     * that is running the download.
     */
    private ServiceController<MYTDownloadToursService> mService;
    /**
     * Only the cancel test sets this; tearDown stops it when set.
     */
    private NanoHTTPD mStallingServer;

    @After
    public void tearDown() {
        // Stops both servers so the next test can bind the same host and port.
        MYTTestServer.stop();
        if (mStallingServer != null) {
            mStallingServer.stop();
        }
    }

    private static MYTTour.TourState state() {
        // The tour's state as seen without the app-wide coupon.
        return MYTApplication.getApplicationModel().getTour(101).getCurrentState(false);
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Runs the main looper, where the service's worker posts its progress, until the condition
     * holds.
     */
    private static void waitUntil(Condition condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling the looper each time so posted progress
        // updates the state the condition reads; on timeout the failure names the state at that
        // moment.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out; the tour is " + state());
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitForState(final MYTTour.TourState state) throws InterruptedException {
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return state() == state;
            }
        });
    }

    /**
     * Taps the action button and hands the service intent it starts to the service.
     */
    private void tapAction(MYTTourDetailsActivity activity) {
        // The same button starts a download, cancels one in progress or resumes, depending on the
        // state.
        activity.findViewById(R.id.tour_action_textview).performClick();
        Intent intent = shadowOf(MYTApplication.getApplication()).getNextStartedService();
        assertEquals(MYTDownloadToursService.class.getName(), intent.getComponent().getClassName());
        // The service is created once; each tap delivers its intent by startCommand with flags 0
        // and start id 1.
        if (mService == null) {
            mService = Robolectric.buildService(MYTDownloadToursService.class, intent).create();
        }
        mService.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void downloadInstallsTheTourAndStartOpensIt() throws Exception {
        MYTTestServer.start();
        MYTTourDetailsActivity activity = openFromTourList(101);
        assertEquals(MYTTour.TourState.DOWNLOADABLE, state());

        tapAction(activity);
        waitForState(MYTTour.TourState.STARTABLE);

        // Five stops in the database, files unpacked into the tour folder, and no download.zip
        // left there.
        assertEquals(5, MYTDatabaseUtil.getTour(101).getTourStops().size());
        File folder = MYTFileUtil.getTourStorageFolder(101);
        assertTrue(new File(folder, "attachments/4002/gate.wav").isFile());
        assertTrue(new File(folder, "uploaded_files/6003/correct.webp").isFile());
        assertFalse(new File(folder, "download.zip").exists());
        // Once installed, the label is exactly the start text and a space, and tapping it starts
        // the stop screen.
        assertEquals(activity.getString(R.string.start_tour) + " ", text(activity, R.id.tour_action_textview));

        activity.findViewById(R.id.tour_action_textview).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTTourStopActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheToursFilesAndStateWhileTheScreenIsShown() throws Exception {
        MYTTestServer.start();
        MYTTourDetailsActivity activity = openFromTourList(101);
        tapAction(activity);
        waitForState(MYTTour.TourState.STARTABLE);
        File folder = MYTFileUtil.getTourStorageFolder(101);

        // The delete item is shown for the installed tour, in the tour's delete colour.
        MenuItem deleteItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_delete);
        assertTrue(deleteItem.isVisible());
        Spanned title = (Spanned) deleteItem.getTitle();
        // The delete title carries a foreground colour span whose colour must be the palette's
        // delete colour; only the first span is checked.
        int deleteColor = MYTApplication.getApplicationModel().getTourColorPalette(false).getDeleteButtonColor();
        assertEquals(deleteColor, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        Intent intent = shadowOf(MYTApplication.getApplication()).getNextStartedService();
        // The intent service is run synchronously with handleIntent rather than on a worker
        // thread.
        Robolectric.buildIntentService(MYTDatabaseUtil.DeleteToursIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The "event_deleted_tour" broadcast refreshes the shown screen.
        assertEquals(MYTTour.TourState.DOWNLOADABLE, state());
        assertTrue(text(activity, R.id.tour_action_textview).startsWith(activity.getString(R.string.download) + " "));
        assertFalse(new File(folder, "tour.xml").exists());
        assertNull(MYTDatabaseUtil.getTour(101));
    }

    @Test
    public void cancelledDownloadResumesWhereItStopped() throws Exception {
        // A server that sends the first 10,000 bytes of the zip, then holds the rest until released.
        final byte[] zip = Files.readAllBytes(TOUR_ZIP.toPath());
        final CountDownLatch release = new CountDownLatch(1);
        // Binds the same host and port as MYTTestServer, so that server must not run meanwhile; it
        // is started again only after this one is stopped.
        mStallingServer = new NanoHTTPD(MYTTestServer.HOST, MYTTestServer.PORT) {
            @Override
            public Response serve(IHTTPSession session) {
                InputStream body = new ByteArrayInputStream(zip) {
                    @Override
                    public synchronized int read(byte[] buffer, int offset, int length) {
                        // Because earlier reads are capped, the position lands exactly on 10,000
                        // and the read blocks until released; an interrupt ends the stream with
                        // -1.
                        if (pos == 10000) {
                            try {
                                release.await();
                            } catch (InterruptedException e) {
                                return -1;
                            }
                        }
                        // Reads below the mark are capped at the bytes left before it: with pos
                        // 8,192 and a request of 8,192, only 1,808 bytes are returned.
                        return super.read(buffer, offset, pos < 10000 ? Math.min(length, 10000 - pos) : length);
                    }
                };
                // The full length is declared so the client knows the total size even though only
                // part arrives at first.
                return newFixedLengthResponse(Response.Status.OK, "application/zip", body, zip.length);
            }
        };
        // Not run as a daemon thread; the server is stopped explicitly in the test or in tearDown.
        mStallingServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);

        MYTTourDetailsActivity activity = openFromTourList(101);
        tapAction(activity);
        waitForState(MYTTour.TourState.DOWNLOADING);
        // Waits until the held part has arrived: the worker then waits inside its read.
        final MYTTour tour = MYTApplication.getApplicationModel().getTour(101);
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                // The expected percentage uses integer division: with a 50,000-byte zip it is
                // 10000 * 100 / 50000 = 20.
                return MYTApplication.getApplicationModel().getDownloadPercentage(tour) >= 10000 * 100 / zip.length;
            }
        });
        assertEquals(activity.getString(R.string.downloading) + " " + (10000 * 100 / zip.length) + "%", text(activity, R.id.tour_action_textview));

        // Tapping while downloading cancels; the part downloaded stays for the resume.
        tapAction(activity);
        // The hold is released only after the cancel tap, so the cancel is delivered while the
        // transfer is still stuck at the mark.
        release.countDown();
        waitForState(MYTTour.TourState.RESUME_DOWNLOAD);
        long downloaded = tour.getDownloadedSize();
        // At least the held part is kept, but not the whole file.
        assertTrue(downloaded >= 10000 && downloaded < zip.length);
        assertTrue(text(activity, R.id.tour_action_textview).startsWith(activity.getString(R.string.resume_tour)));
        // The stalling server is stopped and cleared before MYTTestServer takes the port back for
        // the resumed download.
        mStallingServer.stop();
        mStallingServer = null;

        MYTTestServer.start();
        // The same service controller receives the resume tap, and the install must still produce
        // five stops.
        tapAction(activity);
        waitForState(MYTTour.TourState.STARTABLE);
        assertEquals(5, MYTDatabaseUtil.getTour(101).getTourStops().size());
    }
}
