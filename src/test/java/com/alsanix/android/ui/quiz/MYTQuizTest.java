/*
 * Checks the quiz pages of sample tour 101 and of a small tour built from XML: answering, attempt
 * limits, stored results, the score page with sharing, and resetting from the details screen.
 * Pages are reached by clicking rows of the navigation list, and answers by clicking rows of the
 * quiz RecyclerView. The main looper is idled after each click so the status text and selection
 * are up to date. Stored answers are written by intent services that the screens only start.
 * runStartedQuizServices runs those services, and every test that reopens a tour from the database
 * calls it first.
 */
package com.alsanix.android.ui.quiz;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.tourstop.MYTTourStopScreens;

import net.ellerton.japng.android.api.MYTAnimationDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quiz stops of the downloaded sample tour 101: a text quiz (Herring right, Salmon and Cod
 * wrong, two attempts) under Fish Market, an image quiz (Sail right, Motor wrong, one attempt)
 * under Boat Yard, and the score page under Harbour View.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTQuizTest {

    // Rows of the navigation list: each top-level stop followed by its sub-stops.
    private static final int ROW_MARKET_QUIZ = 3;
    /**
     * Row 7 is the Boat Yard image quiz and row 9 is the Harbour View score page, so adding or
     * removing a stop in the sample tour shifts these numbers.
     */
    private static final int ROW_BOAT_QUIZ = 7;
    private static final int ROW_SCORE = 9;

    /**
     * Adapter positions of the answers in listed order. MOTOR is position 1 of the image quiz, so
     * it shares a value with SALMON from the text quiz.
     */
    private static final int HERRING = 0;
    private static final int SALMON = 1;
    private static final int COD = 2;
    private static final int MOTOR = 1;

    /**
     * A tour holding one quiz with two right answers (Red, Blue) and no maximum of attempts.
     */
    private static final String TWO_ANSWER_TOUR = "<tour><id>1901</id><version-group-id>901</version-group-id><name>Flag Walk</name><points>"
            + "<point><id>2901</id><version-group-id>3901</version-group-id><tour-id>1901</tour-id><parent-point-id>0</parent-point-id>"
            + "<name>Square</name><position>0</position><stop-number>1</stop-number><point-type>information_page</point-type></point>"
            + "<point><id>2902</id><version-group-id>3902</version-group-id><tour-id>1901</tour-id><parent-point-id>2901</parent-point-id>"
            + "<name>Flag quiz</name><position>0</position><point-description>Which colours are on the flag?</point-description>"
            + "<point-type>quiz_question</point-type><quiz-type>text</quiz-type><quiz-answers>"
            + "<quiz-answer><id>5901</id><text>Red</text><correct>true</correct></quiz-answer>"
            + "<quiz-answer><id>5902</id><text>Green</text><correct>false</correct></quiz-answer>"
            + "<quiz-answer><id>5903</id><text>Blue</text><correct>true</correct></quiz-answer>"
            + "</quiz-answers></point></points></tour>";

    /**
     * Works like opening the sample tour, but for any stored tour id. It idles until the tour is
     * loaded, so the pages it opens reflect what the database holds.
     */
    private static MYTTourStopActivity openStoredTour(int tourId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MYTTourStopActivity.class);
        intent.putExtra("tourid_extra", tourId);
        final MYTTourStopActivity activity = Robolectric.buildActivity(MYTTourStopActivity.class, intent).setup().get();
        MYTTourStopScreens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getTour() != null;
            }
        });
        return activity;
    }

    /**
     * Taps a row of the navigation list and returns the sub-stop page it opens.
     */
    private static Fragment openRow(MYTTourStopActivity activity, int row) {
        // The navigation fragment's view is itself the ListView. After the click and the idle, the
        // page it opened is whatever fragment now fills fragment_container.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment).getView();
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View answerRow(Fragment quiz, int position) {
        RecyclerView answers = (RecyclerView) quiz.getView().findViewById(R.id.quiz_recyclerview);
        // findViewHolderForAdapterPosition returns null when no holder is bound at that position,
        // and the next step would then throw.
        return answers.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks an answer row and idles, so callers can read the status right away.
     */
    private static void pick(Fragment quiz, int position) {
        answerRow(quiz, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static String status(Fragment quiz) {
        return text(quiz, R.id.question_status_textview);
    }

    /**
     * Runs the quiz jobs the screens started, as the system runs started intent services.
     */
    private static void runStartedQuizServices() {
        // Drains every started service, but runs only the quiz-correct and reset jobs; other
        // services are taken off the queue and skipped. Each job runs synchronously through
        // handleIntent.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(MYTLocalJobUtil.SetTourStopQuizCorrectIntentService.class.getName())) {
                Robolectric.buildIntentService(MYTLocalJobUtil.SetTourStopQuizCorrectIntentService.class, intent).create().handleIntent();
            } else if (service.equals(MYTLocalJobUtil.ResetTourIntentService.class.getName())) {
                Robolectric.buildIntentService(MYTLocalJobUtil.ResetTourIntentService.class, intent).create().handleIntent();
            }
        }
    }

    @Test
    public void rightAnswerEndsTheQuestionAsCorrectAndIsKept() throws Exception {
        MYTTourStopActivity activity = MYTTourStopScreens.openTour();
        Fragment quiz = openRow(activity, ROW_MARKET_QUIZ);
        // A fresh question shows choose_an_answer.
        assertEquals(activity.getString(R.string.choose_an_answer), status(quiz));

        pick(quiz, HERRING);
        assertEquals(activity.getString(R.string.correct), status(quiz));
        assertTrue(answerRow(quiz, HERRING).isSelected());
        // The correct animation (a webp) is loaded into its view over the quiz.
        assertNotNull(((SimpleDraweeView) quiz.getView().findViewById(R.id.quiz_webp_view)).getController());
        // Runs the job that stores the answer, because the page reopened below reads it from the
        // database.
        runStartedQuizServices();

        // Opened again from the database, the question shows its result and the picked answer.
        Fragment reopened = openRow(openStoredTour(101), ROW_MARKET_QUIZ);
        assertEquals(activity.getString(R.string.correct), status(reopened));
        assertTrue(answerRow(reopened, HERRING).isSelected());
        assertFalse(answerRow(reopened, SALMON).isSelected());
    }

    @Test
    public void wrongAnswersEndTheQuestionAsIncorrectOnceTheAttemptsAreUsed() throws Exception {
        MYTTourStopActivity activity = MYTTourStopScreens.openTour();
        Fragment quiz = openRow(activity, ROW_MARKET_QUIZ);

        // The text quiz allows two attempts. Salmon uses the first, tapping Salmon again uses
        // none, and Cod uses the second, which ends the question as incorrect.
        pick(quiz, SALMON);
        assertEquals(activity.getString(R.string.incorrect_try_again), status(quiz));
        // A second tap on a picked answer uses no attempt.
        pick(quiz, SALMON);
        assertEquals(activity.getString(R.string.incorrect_try_again), status(quiz));

        pick(quiz, COD);
        assertEquals(activity.getString(R.string.incorrect), status(quiz));
        // The quiz is over: the right answer can no longer be picked.
        pick(quiz, HERRING);
        assertEquals(activity.getString(R.string.incorrect), status(quiz));
        assertFalse(answerRow(quiz, HERRING).isSelected());
        // The incorrect animation (an apng) was played over the quiz.
        assertTrue(((ImageView) quiz.getView().findViewById(R.id.quiz_apng_view)).getDrawable() instanceof MYTAnimationDrawable);
    }

    @Test
    public void questionWithSeveralRightAnswersNeedsThemAll() throws Exception {
        MYTTourStopScreens.installTour();
        // The small tour is inserted after the sample tour is installed. It is opened by its
        // version group id, 901, not by its id, 1901.
        MYTDatabaseUtil.insertOrReplaceTour(MYTTour.fromXml(new ByteArrayInputStream(TWO_ANSWER_TOUR.getBytes("UTF-8"))));
        MYTTourStopActivity activity = openStoredTour(901);
        // Rows: Square, Flag quiz. The quiz gives no maximum of attempts, so it can be answered.
        Fragment quiz = openRow(activity, 1);

        // Red (0) is right but Blue is still missing, so the status is correct_pick_again with the
        // progress bar shown. Green (1) is wrong. Blue (2) completes the set, so the status
        // becomes correct.
        pick(quiz, 0);
        assertEquals(activity.getString(R.string.correct_pick_again), status(quiz));
        assertEquals(View.VISIBLE, quiz.getView().findViewById(R.id.quiz_circular_progressbar).getVisibility());

        pick(quiz, 1);
        assertEquals(activity.getString(R.string.incorrect_try_again), status(quiz));

        pick(quiz, 2);
        assertEquals(activity.getString(R.string.correct), status(quiz));
    }

    @Test
    public void scorePageCountsTheCorrectQuestionsAndSharesThemWithAName() throws Exception {
        MYTTourStopActivity activity = MYTTourStopScreens.openTour();
        // Herring answers the text quiz correctly. Motor is wrong on the one-attempt image quiz,
        // so the score is 1 out of 2.
        pick(openRow(activity, ROW_MARKET_QUIZ), HERRING);
        pick(openRow(activity, ROW_BOAT_QUIZ), MOTOR);

        Fragment score = openRow(activity, ROW_SCORE);
        assertEquals("1 out of 2 correct", text(score, R.id.quiz_score_textview));

        score.getView().findViewById(R.id.quiz_score_share_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The name dialog is found by its fragment tag. A name is typed and the positive button
        // pressed.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_SHARE_QUIZ_NAME")).getDialog();
        ((EditText) dialog.findViewById(R.id.user_name_edittext)).setText("Sam");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The share text is wrapped in a chooser intent, and its EXTRA_TEXT combines the typed
        // name, the score and the tour name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sam got 1 out of 2 questions right on the Harbour Walk quiz.", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void resetQuizOnTheDetailsScreenClearsTheAnswers() throws Exception {
        MYTTourStopActivity activity = MYTTourStopScreens.openTour();
        pick(openRow(activity, ROW_MARKET_QUIZ), HERRING);
        // The answer is stored first, so the reset has something to clear.
        runStartedQuizServices();

        MYTTourDetailsActivity details = Robolectric.buildActivity(MYTTourDetailsActivity.class,
                MYTTourDetailsActivity.createIntent(activity, MYTApplication.getApplicationModel().getTour(101))).setup().get();
        // The reset menu item starts a job, and running the services again executes it before the
        // tour is reopened.
        shadowOf(details).clickMenuItem(R.id.menu_reset_quiz);
        runStartedQuizServices();

        Fragment reopened = openRow(openStoredTour(101), ROW_MARKET_QUIZ);
        // After the reset the reopened question is back to choose_an_answer, with no answer
        // selected.
        assertEquals(activity.getString(R.string.choose_an_answer), status(reopened));
        assertFalse(answerRow(reopened, HERRING).isSelected());
    }
}
