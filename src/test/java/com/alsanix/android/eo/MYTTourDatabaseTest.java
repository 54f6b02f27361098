/*
 * Round-trips the sample tour through the database and the app's tour jobs. Each test starts with
 * the sample stored once, then reads it back through the app's async tasks or runs intent services
 * on the test thread through small subclasses. Together the tests cover stop order and nesting,
 * lookup by version group id, quiz results and tour reset, the geofence settings update, and
 * deletion of rows, files and the broadcast that announces it.
 */
package com.alsanix.android.eo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.util.MYTFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTTourDatabaseTest {

    /**
     * The sample tour's version group id.
     */
    private static final int TOUR_VERSION_GROUP_ID = 901;

    private Context mContext;

    /**
     * Lets a test run a service's onHandleIntent on the calling thread.
     */
    public static class ResetService extends MYTLocalJobUtil.ResetTourIntentService {
        void handle(Intent intent) { onHandleIntent(intent); }
    }

    public static class QuizCorrectService extends MYTLocalJobUtil.SetTourStopQuizCorrectIntentService {
        void handle(Intent intent) { onHandleIntent(intent); }
    }

    public static class DeleteService extends MYTDatabaseUtil.DeleteToursIntentService {
        void handle(Intent intent) { onHandleIntent(intent); }
    }

    private static MYTTour parseSample() throws Exception {
        // The sample is a test resource found on the class path; it is parsed fresh on each call,
        // and the stream closes even if parsing fails.
        InputStream inputStream = MYTTourDatabaseTest.class.getClassLoader().getResourceAsStream("tour_sample.xml");
        try {
            return MYTTour.fromXml(inputStream);
        } finally {
            inputStream.close();
        }
    }

    private static List<String> names(List<MYTTourStop> stops) {
        List<String> names = new ArrayList<>();
        for (MYTTourStop stop : stops) {
            names.add(stop.getName());
        }
        return names;
    }

    private MYTTourStop getStop(int versionGroupId) throws Exception {
        // execute().get() blocks until the background task has returned the stop, or null if none
        // matches.
        return new MYTLocalJobUtil.GetTourStopDBAsyncTask(mContext, versionGroupId).execute().get();
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Each test starts with the sample tour stored once.
        MYTDatabaseUtil.insertOrReplaceTour(parseSample());
    }

    @Test
    public void storedTourReadsBackWithItsStopsInOrderAndSubStopsUnderTheirParent() throws Exception {
        // Installing the same tour again replaces its rows.
        MYTDatabaseUtil.insertOrReplaceTour(parseSample());

        // Reads the tour through the same task the app's screens use.
        MYTTour tour = new MYTLocalJobUtil.GetTourFromDBAsyncTask(mContext, TOUR_VERSION_GROUP_ID).execute().get();

        // Top-level stops come back in tour order; the quiz stop is not among them.
        assertEquals(Arrays.asList("Quay", "Lighthouse", "Market"), names(tour.getTourStops()));
        MYTTourStop quay = tour.getTourStops().get(0);
        // The quiz is a sub-stop listed under Quay.
        assertEquals(Arrays.asList("Quay quiz"), names(quay.getSubStops()));
        List<MYTTourStopAttachment> attachments = quay.getTourStopAttachments();
        assertEquals(2, attachments.size());
        assertEquals("quay.jpg", attachments.get(0).getFilename());
        assertEquals("quay.mp3", quay.getTourStopAudio().getFilename());

        MYTTourStop quiz = quay.getSubStops().get(0);
        // The sub-stop keeps the tour's version group id.
        assertEquals(TOUR_VERSION_GROUP_ID, quiz.getTourVersionGroupId());
        List<MYTTourStopQuizAnswer> answers = quiz.getQuizAnswers();
        // Answers come back in id order, and the first is the correct one.
        assertEquals(8001L, answers.get(0).getId());
        assertTrue(answers.get(0).isCorrect());
        assertEquals(8002L, answers.get(1).getId());
        // The stop's created date survives the round trip, parsed with the stop's own date format.
        assertEquals(MYTTourStop.DATE_FORMAT.parse("2024-05-01T10:00:00"), tour.getTourStops().get(1).getCreatedAt());

        // Four stop rows: three top-level stops and the one sub-stop; together with the two
        // answers and two attachments this shows storing the tour a second time left no
        // duplicates.
        assertEquals(4, MYTApplication.getDbHelper().getTable(MYTTourStop.class).countOf());
        assertEquals(2, MYTApplication.getDbHelper().getTable(MYTTourStopQuizAnswer.class).countOf());
        assertEquals(2, MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class).countOf());
    }

    @Test
    public void stopIsFoundByItsVersionGroupId() throws Exception {
        // 203 is the quiz stop's version group id; 5003 matches no stop, so the task returns null.
        assertEquals("Quay quiz", getStop(203).getName());
        assertNull(getStop(5003));
    }

    @Test
    public void quizResultIsStoredAndTheTourResetClearsIt() throws Exception {
        // The sample tour has at least one quiz stop.
        assertTrue(new MYTLocalJobUtil.GetTourHasQuizzesAsyncTask(TOUR_VERSION_GROUP_ID).execute().get());
        MYTTourStop quiz = getStop(203);
        quiz.addQuizUserAnswer(8001L);
        // The user's answer is written to the stop row before the result is set.
        MYTApplication.getDbHelper().getTable(MYTTourStop.class).update(quiz);

        MYTLocalJobUtil.SetTourStopQuizCorrectIntentService.startService(mContext, quiz.getId(), true);
        // Running the service intent on this thread stores the correct result before the read that
        // follows.
        new QuizCorrectService().handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(Boolean.TRUE, getStop(203).quizAnsweredCorrectly());

        // The reset runs with the value 1901, and afterwards both the result and the stored
        // answers of stop 203 are null.
        MYTLocalJobUtil.ResetTourIntentService.startService(mContext, 1901);
        new ResetService().handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(getStop(203).quizAnsweredCorrectly());
        assertNull(getStop(203).getSelectedAnswerIdsConcat());
    }

    @Test
    public void geofenceSettingsUpdateOnlyTheGivenValue() throws Exception {
        // Sets geofences off and passes null for audio auto-play; true means a tour row was
        // updated.
        assertTrue(new MYTDatabaseUtil.UpdateTourGeofencesDBAsyncTask(mContext, String.valueOf(TOUR_VERSION_GROUP_ID), false, null).execute().get());

        MYTTour tour = MYTDatabaseUtil.getTour(TOUR_VERSION_GROUP_ID);
        assertEquals(Boolean.FALSE, tour.isGeofencesEnabled());
        // The null argument leaves auto-play as it was, still null.
        assertNull(tour.isAutoPlayStopAudio());
        // No tour has id 555, so nothing is updated and the task returns false.
        assertFalse(new MYTDatabaseUtil.UpdateTourGeofencesDBAsyncTask(mContext, "555", true, null).execute().get());
    }

    @Test
    public void deletingToursRemovesTheirRowsAndFilesAndTellsTheScreens() throws Exception {
        File tourFile = new File(MYTFileUtil.getTourStorageFolder(TOUR_VERSION_GROUP_ID), "attachments/7001/quay.jpg");
        // The file is created under the tour's storage folder, so deleting the tour has a real
        // file to remove.
        assertTrue(tourFile.getParentFile().mkdirs() && tourFile.createNewFile());
        final List<String> received = new ArrayList<>();
        // The receiver records each action it gets, so a repeated or missing broadcast shows in
        // the list.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("event_deleted_tour"));

        ArrayList<MYTTour> tours = new ArrayList<>();
        tours.add(MYTDatabaseUtil.getTour(TOUR_VERSION_GROUP_ID));
        MYTDatabaseUtil.DeleteToursIntentService.startService(mContext, tours);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is created through Robolectric and then handles the recorded start intent on
        // this thread.
        Robolectric.buildIntentService(DeleteService.class, intent).create().get().handle(intent);
        // LocalBroadcastManager delivers on the main looper, so it has to be idled before the
        // receiver sees the broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(MYTDatabaseUtil.getTour(TOUR_VERSION_GROUP_ID));
        // Deleting the tour also removes its stops and attachments.
        assertEquals(0, MYTApplication.getDbHelper().getTable(MYTTourStop.class).countOf());
        assertEquals(0, MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class).countOf());
        assertFalse(tourFile.exists());
        // Exactly one delete broadcast, for the one tour deleted.
        assertEquals(Arrays.asList("event_deleted_tour"), received);
    }
}
