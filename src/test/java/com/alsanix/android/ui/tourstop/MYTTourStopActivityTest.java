/*
 * Robolectric tests of the tour stop screen on the installed sample tour, opened through
 * MYTTourStopScreens. They check which pager page and title follow taps in the navigation list,
 * including sub-stops that open over their parent's page, and a keypad number that leads to a stop
 * through an activity result. They also cover the stop audio with its foreground notification and
 * pause action, recolouring when a palette is set, audio focus handling, and opening a notified
 * stop on a cold start. Pages are read through the pager's adapter, and playback through the
 * shared MYTMediaMixin from MYTApplication.
 */
package com.alsanix.android.ui.tourstop;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.service.MYTMediaPlayerService;
import com.alsanix.android.ui.MYTKeypadActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.util.MYTColorPalette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import nz.co.jsalibrary.android.app.JSAFragmentPagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tour stop screen on the downloaded sample tour: its stops, navigation list, keypad and the
 * stop audio with its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourStopActivityTest {

    /**
     * Looks up the fragment the adapter holds for the index and reads its name view; the page's
     * view must already be created.
     */
    private static String pageName(MYTTourStopActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        Fragment page = ((JSAFragmentPagerAdapter) pager.getAdapter()).findFragmentByIndex(index);
        return ((TextView) page.getView().findViewById(R.id.tourstop_name_textview)).getText().toString();
    }

    /**
     * The pager's current item is the zero-based stop index, so "Stop 3 of 5" goes with page 2.
     */
    private static int currentPage(MYTTourStopActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem();
    }

    @Test
    public void showsTheFirstStopAndMovesWithTheNavigationList() throws Exception {
        MYTTourStopActivity activity = MYTTourStopScreens.openTour();
        assertEquals(0, currentPage(activity));
        assertEquals("Harbour Gate", pageName(activity, 0));
        assertEquals("Stop 1 of 5", activity.getTitle().toString());

        // Rows: Harbour Gate, its sub-stop Gate inscription, Fish Market, ...
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment).getView();
        // The navigation fragment's root view is the list itself; row 2 is the second stop,
        // because the first stop's sub-stop takes row 1.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, currentPage(activity));
        assertEquals("Fish Market", pageName(activity, 1));
        assertEquals("Stop 2 of 5", activity.getTitle().toString());

        // A sub-stop of another stop opens over its own parent's page.
        shadowOf(list).performItemClick(1);
        // Row 1 is the first stop's sub-stop: the pager moves back to page 0 and the sub-stop
        // fragment is added under a tag made of its class name and its own name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, currentPage(activity));
        assertTrue(activity.isShowingSubStops());
        Fragment subStop = activity.getSupportFragmentManager().findFragmentByTag("MYTTourSubStopFragment Gate inscription");
        assertEquals("Gate inscription", ((TextView) subStop.getView().findViewById(R.id.tourstop_name_textview)).getText().toString());
        // Sub-stops are counted on their own, as sections of their parent.
        assertEquals("Additional section 1 of 1", activity.getTitle().toString());

        // Picking the parent in the list leaves the sub-stop for the parent's page.
        shadowOf(list).performItemClick(0);
        // Row 0 is the parent itself, which closes the sub-stop view.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isShowingSubStops());
        assertEquals("Stop 1 of 5", activity.getTitle().toString());
    }

    @Test
    public void keypadNumberGoesToThatStop() throws Exception {
        MYTTourStopActivity activity = MYTTourStopScreens.openTour();
        shadowOf(activity).clickMenuItem(R.id.menu_keypad);
        // The keypad is opened for a result, so its request intent is kept to hand the result back
        // later.
        ShadowActivity.IntentForResult keypadRequest = shadowOf(activity).getNextStartedActivityForResult();
        MYTKeypadActivity keypad = Robolectric.buildActivity(MYTKeypadActivity.class, keypadRequest.intent).setup().get();

        // An unknown number is refused on the pad and returns nothing.
        for (int id : new int[] {R.id.keypad_button_1, R.id.keypad_button_9, R.id.keypad_button_9, R.id.keypad_button_go}) {
            // Three digits and go; a number matching no stop leaves the keypad open and resets the
            // entry to three empty places.
            keypad.findViewById(id).performClick();
        }
        assertFalse(keypad.isFinishing());
        assertEquals("___", ((TextView) keypad.findViewById(R.id.keypad_entry_textview)).getText().toString());

        // A known number finishes the keypad with RESULT_OK and a result intent.
        for (int id : new int[] {R.id.keypad_button_1, R.id.keypad_button_0, R.id.keypad_button_3, R.id.keypad_button_go}) {
            keypad.findViewById(id).performClick();
        }
        assertTrue(keypad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());

        // The result is handed back through the shadow; after the looper runs, the pager is on
        // page 2.
        shadowOf(activity).receiveResult(keypadRequest.intent, Activity.RESULT_OK, shadowOf(keypad).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, currentPage(activity));
        assertEquals("Stop 3 of 5", activity.getTitle().toString());
    }

    @Test
    public void stopAudioNotifiesForItsTourAndPausesFromTheNotification() throws Exception {
        MYTTourStopActivity activity = MYTTourStopScreens.openTour();
        // Clears services started while opening, so the next started service is the one the play
        // tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // The screen's shared player, below the pages.
        View playButton = activity.findViewById(R.id.tourstop_audioview).findViewById(R.id.tourstop_audio_play_button);
        // The screen's player is the tour stop audio view below the pages, not one inside a page.
        playButton.performClick();
        assertTrue(MYTApplication.getMediaPlayerMixin().isPlaying());

        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MYTMediaPlayerService.class.getName(), serviceIntent.getComponent().getClassName());
        // The service is built from the recorded intent and started by hand; its foreground
        // notification is then read from the shadow.
        MYTMediaPlayerService service = Robolectric.buildService(MYTMediaPlayerService.class, serviceIntent).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Harbour Gate", shadowOf(notification).getContentTitle().toString());
        // The notification opens the stop's tour.
        Intent contentIntent = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent carries the tour id in "tourid_extra"; the default 0 would mean the
        // extra is missing.
        assertEquals(MYTTourStopScreens.TOUR_ID, contentIntent.getIntExtra("tourid_extra", 0));

        // The first action pauses: sending it and running the looper stops the mixin and sets the
        // button back to the play description.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MYTApplication.getMediaPlayerMixin().isPlaying());
        assertEquals(activity.getString(R.string.play), playButton.getContentDescription());
        // Paused audio ends the ongoing notification's service.
        assertEquals(MYTMediaPlayerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tourColoursLoadedAfterResumeRecolourTheScreen() throws Exception {
        MYTTourStopActivity activity = MYTTourStopScreens.openTour();
        View bottomBar = activity.findViewById(R.id.bottom_bar);
        // Magenta marks the bar, so the check below passes only if setting the palette repaints
        // it.
        bottomBar.setBackgroundColor(Color.MAGENTA);

        MYTColorPalette palette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        // Setting the palette the model already returns is enough to repaint the open screen.
        MYTApplication.getApplicationModel().setTourColorPalette(palette);

        assertEquals(palette.getBackgroundColor(), ((ColorDrawable) bottomBar.getBackground()).getColor());
    }

    @Test
    public void audioPausedAfterAFocusLossStaysPausedWhenFocusReturns() throws Exception {
        MYTTourStopActivity activity = MYTTourStopScreens.openTour();
        View playButton = activity.findViewById(R.id.tourstop_audioview).findViewById(R.id.tourstop_audio_play_button);
        MYTMediaMixin mixin = MYTApplication.getMediaPlayerMixin();
        playButton.performClick();

        // A transient loss pauses and a gain resumes; after the tap pauses by hand, a duck-able
        // loss and a gain leave it paused.
        mixin.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mixin.isPlaying());
        mixin.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mixin.isPlaying());

        playButton.performClick();
        mixin.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        mixin.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(mixin.isPlaying());
    }

    @Test
    public void stopNotificationOpensTheNotifiedStopOnAColdStart() throws Exception {
        // Installs the tour without opening the stop screen, so the activity starts cold from the
        // notification intent.
        MYTTourStopScreens.installTour();
        // The notification of the Lighthouse stop (version group 3003).
        Intent intent = MYTTourStopActivity.buildIntentForTourStopNotification(RuntimeEnvironment.getApplication(), MYTTourStopScreens.TOUR_ID, 3003);
        final MYTTourStopActivity activity = Robolectric.buildActivity(MYTTourStopActivity.class, intent).setup().get();
        // Waits, through the helper, until the activity reports a tour before reading the page.
        MYTTourStopScreens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getTour() != null;
            }
        });

        // The notified stop is the third, at page index 2.
        assertEquals(2, currentPage(activity));
        assertEquals("Stop 3 of 5", activity.getTitle().toString());
    }
}
