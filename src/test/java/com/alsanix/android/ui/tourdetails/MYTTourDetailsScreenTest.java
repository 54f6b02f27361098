/*
 * Robolectric tests of the tour details screen, each reached as a user would reach it, by tapping
 * a tour in the tour list and building the activity from the started intent. They check the
 * fields, colour and description link of tour 101, and the audio preview's play, seek, pause and
 * audio focus handling. They also run quiz checks that finish after the screen is destroyed, and
 * exercise the purchase and coupon buttons of tour 102. The helpers openFromTourList and text are
 * package-visible and reused by the download tests. The model and the media mixin come from static
 * MYTApplication getters, so tests read and change shared application state.
 */
package com.alsanix.android.ui.tourdetails;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.MYTTourListActivity;
import com.alsanix.android.ui.MYTViewLinkActivity;
import com.alsanix.android.ui.dialog.MYTEnterCouponDialogFragment;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioView;
import com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin;
import com.alsanix.android.util.billing.CouponRedeemer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The details screen as it is reached from the tour list: fields, description link, audio
 * preview, purchase and coupon.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourDetailsScreenTest {

    /**
     * Taps the tour in the launcher's list and opens the details screen it starts.
     */
    static MYTTourDetailsActivity openFromTourList(int versionGroupId) {
        // The list activity is fully set up so its list is filled before a row is tapped.
        MYTTourListActivity listActivity = Robolectric.buildActivity(MYTTourListActivity.class).setup().get();
        ListView listView = (ListView) listActivity.findViewById(R.id.tour_listview);
        // The row position is the tour's index in the model's tour list, which relies on the list
        // showing tours in that same order.
        int position = MYTApplication.getApplicationModel().getTours().indexOf(MYTApplication.getApplicationModel().getTour(versionGroupId));
        shadowOf(listView).performItemClick(position);
        // Robolectric records started intents instead of launching them, so the details activity
        // is built by hand from that intent.
        Intent intent = shadowOf(listActivity).getNextStartedActivity();
        MYTTourDetailsActivity activity = Robolectric.buildActivity(MYTTourDetailsActivity.class, intent).setup().get();
        // Runs the work the details screen posted during setup so its views are filled before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads a view's text as a plain String; the id must name a TextView or the cast fails.
     */
    static String text(MYTTourDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePackagedToursFields() {
        MYTTourDetailsActivity activity = openFromTourList(101);
        MYTTour tour = MYTApplication.getApplicationModel().getTour(101);

        assertEquals("Harbour Walk", text(activity, R.id.tour_title_textview));
        assertEquals("Harbour Walk", activity.findViewById(R.id.tour_imageview).getContentDescription());
        assertTrue(text(activity, R.id.tour_description_textview).startsWith("A short walk along the old harbour (its history)."));
        assertEquals(tour.getFormattedTourDurationRange(), text(activity, R.id.duration_textview));
        // The expected grade label is built from the format string and the grade string of the
        // tour's sub type, so the check follows the resources rather than a fixed text.
        assertEquals(activity.getString(R.string.grade_s, activity.getString(tour.getTourSubType().getGradeValue())), text(activity, R.id.tour_type_textview));
        // Only the start is checked: the label is the download string, a space and further text.
        assertTrue(text(activity, R.id.tour_action_textview).startsWith(activity.getString(R.string.download) + " "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_view).getVisibility());
        int background = MYTApplication.getApplicationModel().getTourColorPalette(false, tour).getBackgroundColor();
        // The layout's root is the parent container; the fragment tag gives it the id "fragment".
        View parentContainer = activity.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        // The cast assumes the container's background is a plain ColorDrawable; its colour must
        // equal the palette background for this tour with the false flag.
        assertEquals(background, ((ColorDrawable) parentContainer.getBackground()).getColor());

        // The description's link opens in the in-app link screen.
        Spanned description = (Spanned) ((TextView) activity.findViewById(R.id.tour_description_textview)).getText();
        // Exactly one clickable span must be in the description; clicking it starts the link
        // screen with the address in the "url_extra" extra.
        ClickableSpan[] links = description.getSpans(0, description.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(activity.findViewById(R.id.tour_description_textview));
        Intent linkIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTViewLinkActivity.class.getName(), linkIntent.getComponent().getClassName());
        assertEquals("https://example.org/harbour-history", linkIntent.getStringExtra("url_extra"));
    }

    @Test
    public void audioPreviewPlaysSeeksAndPauses() {
        MYTTourDetailsActivity activity = openFromTourList(101);
        MYTTourDetailsAudioView audioView = (MYTTourDetailsAudioView) activity.findViewById(R.id.audio_view);
        View playButton = activity.findViewById(R.id.audio_play_button);

        playButton.performClick();
        // Lets the player's posted work run for one second of looper time so playback has started
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(MYTApplication.getTourDetailsMediaPlayerMixin().isPlaying());
        assertEquals(activity.getString(R.string.tourdetails_pause_audio), playButton.getContentDescription());
        assertEquals("1:00", text(activity, R.id.audio_duration_textview));

        // Dragging the thumb to half way seeks to half the track.
        SeekBar seekBar = audioView.getSeekBar();
        // The drag is replayed by calling the listener directly in the order a touch gives: start
        // tracking, a user progress change to half the maximum, then stop tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seekBar.getMax() / 2);
        listener.onProgressChanged(seekBar, seekBar.getMax() / 2, true);
        listener.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:30", text(activity, R.id.audio_elapsed_textview));
        // The track lasts one minute, so half the bar maps to 30,000 ms; the player position is
        // allowed 1,000 ms of slack.
        assertEquals(30000, MYTApplication.getTourDetailsMediaPlayerMixin().getMediaPlayer().getCurrentPosition(), 1000);

        // A second tap on the same button pauses, and its description switches back to the play
        // text.
        playButton.performClick();
        assertFalse(MYTApplication.getTourDetailsMediaPlayerMixin().isPlaying());
        assertEquals(activity.getString(R.string.tourdetails_play_audio), playButton.getContentDescription());
    }

    @Test
    public void audioPausedAfterAFocusLossStaysPausedWhenFocusReturns() {
        MYTTourDetailsActivity activity = openFromTourList(101);
        View playButton = activity.findViewById(R.id.audio_play_button);
        MYTTourDetailsMediaMixin mixin = MYTApplication.getTourDetailsMediaPlayerMixin();
        playButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A transient focus loss pauses the preview and regaining focus resumes it.
        mixin.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mixin.isPlaying());
        mixin.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mixin.isPlaying());

        // This tap pauses by hand; the duck-able loss and the gain that follow must not restart
        // playback, since the pause came from the user.
        playButton.performClick();
        mixin.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        mixin.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(mixin.isPlaying());
    }

    @Test
    public void quizChecksStartedByTheScreenEndWithIt() {
        final List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the checks the screen starts can be run only
        // after it is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable runnable) {
                queued.add(runnable);
            }
        });
        MYTTourListActivity listActivity = Robolectric.buildActivity(MYTTourListActivity.class).setup().get();
        // The intent comes from createIntent rather than from a list tap, and the controller is
        // kept so the lifecycle can be ended.
        ActivityController<MYTTourDetailsActivity> controller = Robolectric.buildActivity(MYTTourDetailsActivity.class,
                MYTTourDetailsActivity.createIntent(listActivity, MYTApplication.getApplicationModel().getTour(101))).setup();
        // The full pause, stop, destroy sequence ends the screen before any queued check has run.
        controller.pause().stop().destroy();

        // The checks started on creation and on each view update finish after the screen has gone.
        for (Runnable runnable : queued) {
            // The test passes if running every queued check, and the main looper afterwards,
            // throws nothing.
            runnable.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseLeavesTheTourPurchasable() {
        // Tour 102 is shown with a visible purchase button labelled with its price.
        MYTTourDetailsActivity activity = openFromTourList(102);
        TextView purchase = (TextView) activity.findViewById(R.id.tour_action_purchase_textview);
        assertEquals(View.VISIBLE, purchase.getVisibility());
        assertEquals("Purchase $2.99", purchase.getText().toString());

        // After the tap and the looper run, the tour is still COUPON_AND_PURCHASABLE, the purchase
        // button stays and the download action stays hidden.
        purchase.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MYTTour tour = MYTApplication.getApplicationModel().getTour(102);
        assertEquals(MYTTour.TourState.COUPON_AND_PURCHASABLE, tour.getCurrentState(MYTApplication.getApplicationModel().hasUsedAppWideCoupon()));
        assertEquals(View.VISIBLE, purchase.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tour_action_textview).getVisibility());
    }

    /**
     * Taps the coupon button and enters the code in the dialog it shows.
     */
    private static AlertDialog enterCoupon(MYTTourDetailsActivity activity, String code) {
        // After tapping the coupon button the looper must run for the dialog fragment to be added
        // under its tag; the null check fails early if it was not shown.
        activity.findViewById(R.id.tour_action_coupon_textview).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MYTEnterCouponDialogFragment.TAG);
        assertNotNull(dialogFragment);
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        ((EditText) dialog.findViewById(R.id.coupon_edittext)).setText(code);
        // The positive button submits; the looper run afterwards delivers the outcome before the
        // dialog is returned for the caller to inspect.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void refusedCouponChangesNothing() {
        MYTTourDetailsActivity activity = openFromTourList(102);
        // This code was never passed to CouponRedeemer.allowCode in the test.
        AlertDialog dialog = enterCoupon(activity, "HARBOUR-FREE");

        // On refusal the dialog stays open with its error shown, and neither the tour's coupon
        // flag nor the app-wide coupon flag changes.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.coupon_error_textview).getVisibility());
        MYTTour tour = MYTApplication.getApplicationModel().getTour(102);
        assertFalse(tour.isUsedCoupon());
        assertFalse(MYTApplication.getApplicationModel().hasUsedAppWideCoupon());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tour_action_coupon_textview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tour_action_purchase_textview).getVisibility());
    }

    @Test
    public void acceptedCouponUnlocksTheShownTour() {
        MYTTourDetailsActivity activity = openFromTourList(102);
        // Registers the code as accepted before it is entered.
        CouponRedeemer.allowCode("NIGHT-OWL");
        AlertDialog dialog = enterCoupon(activity, "NIGHT-OWL");

        // An accepted code closes the dialog and unlocks only tour 102: the app-wide coupon flag
        // stays false, the tour becomes downloadable and the coupon button is hidden.
        assertFalse(dialog.isShowing());
        assertFalse(MYTApplication.getApplicationModel().hasUsedAppWideCoupon());
        assertEquals(MYTTour.TourState.DOWNLOADABLE, MYTApplication.getApplicationModel().getTour(102).getCurrentState(false));
        assertEquals(View.GONE, activity.findViewById(R.id.tour_action_coupon_textview).getVisibility());
        assertTrue(text(activity, R.id.tour_action_textview).startsWith(activity.getString(R.string.download) + " "));
    }
}
