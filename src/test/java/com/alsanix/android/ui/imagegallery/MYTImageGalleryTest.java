/*
 * Checks that the image gallery opens at the right page, both after a tap on the stop's image
 * scroller and in the slideshow that playback starts. Each test opens the sample tour, moves to
 * the Fish Market stop and builds the gallery from the intent the tour stop screen started. The
 * slideshow test starts the audio inside the gallery, seeks past the second image's sync time and
 * idles so the pager can follow the playback position.
 */
package com.alsanix.android.ui.imagegallery;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.MYTImageGalleryActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.tourstop.MYTTourStopScreens;
import com.alsanix.android.ui.widgets.MYTImagePager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sample tour's Fish Market stop has the images market.jpg (slideshow start 0 s) and
 * stalls.jpg (1 s), then a video.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTImageGalleryTest {

    /**
     * The stop index passed to goToStop.
     */
    private static final int FISH_MARKET = 1;

    /**
     * Takes the most recent activity intent the tour stop screen started, fails unless it targets
     * the gallery, and builds the gallery from it through its whole setup lifecycle.
     */
    private static MYTImageGalleryActivity openStartedGallery(MYTTourStopActivity tourStopActivity) {
        Intent intent = shadowOf(tourStopActivity).getNextStartedActivity();
        assertEquals(MYTImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MYTImageGalleryActivity.class, intent).setup().get();
    }

    @Test
    public void galleryOpensAtTheTappedImage() throws Exception {
        MYTTourStopActivity tourStopActivity = MYTTourStopScreens.openTour();
        tourStopActivity.goToStop(FISH_MARKET);

        // Item 1 of the scroller is stalls.jpg, so the gallery must open on page 1.
        tourStopActivity.imageScrollerItemClicked(1);

        MYTImagePager pager = (MYTImagePager) openStartedGallery(tourStopActivity).findViewById(R.id.photo_pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void slideshowShowsTheImageWhoseSyncTimeTheAudioHasPassed() throws Exception {
        MYTTourStopActivity tourStopActivity = MYTTourStopScreens.openTour();
        tourStopActivity.goToStop(FISH_MARKET);
        // Playback of a slideshow stop opens the slideshow.
        tourStopActivity.onPlay();
        MYTImageGalleryActivity gallery = openStartedGallery(tourStopActivity);
        MYTImagePager pager = (MYTImagePager) gallery.findViewById(R.id.photo_pager);
        assertEquals(0, pager.getCurrentItem());

        // Playback starts from the gallery's own play button, and the looper is idled so the
        // player is running before the seek.
        gallery.findViewById(R.id.tourstop_audio_play_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // At 1500 ms the audio has passed stalls.jpg's 1 s sync time, so after another 500 ms of
        // idling the pager must show page 1 and be visible.
        MYTApplication.getMediaPlayerMixin().getMediaPlayer().seekTo(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getCurrentItem());
    }
}
