package com.alsanix.android.ui.imagegallery;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioView;
import com.alsanix.android.ui.widgets.MYTImagePager;
import com.alsanix.android.ui.widgets.MYTMediaMixin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment that hosts the slideshow mode of the image gallery.
 *
 */
public class MYTImageSlideshowGalleryFragment extends Fragment implements MYTMediaMixin.TickListener {

    // Views
    private MYTImagePager mImagePager;
    private MYTTourStopAudioView mAudioView;
    // Data
    private FragmentListener mFragmentListener;
    private MYTTourStop mTourStop;
    private boolean mViewsInitialised;
    private ArrayList<MYTTourStopAttachment> mImages = new ArrayList<>();
    private MYTMediaMixin mMediaPlayerMixin;


    /**
     * Required interface for hosting activities.
     */
    public interface FragmentListener {
        /**
         * Get the current index to display
         *
         * @return a {@link Integer}
         */
        int getIndex();


        /**
         * Get the tour stop associated with this fragment.
         *
         * @return a {@link MYTTourStop}
         */
        @NonNull
        MYTTourStop getTourStop();


        /**
         * Get the images to use with this fragment.
         *
         * @return a {@link List<? extends MYTPagerImage>}
         */
        @NonNull
        List<? extends MYTPagerImage> getImages();


        /**
         * Called when the slideshow completes.
         */
        void onSlideshowComplete();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_slideshow_fragment, container, false);

        // View binding
        mImagePager = (MYTImagePager) v.findViewById(R.id.photo_pager);
        mAudioView = (MYTTourStopAudioView) v.findViewById(R.id.audio_view);

        mImagePager.hidePagerIndicator();
        // The shown image follows the audio position, so manual swiping is turned off.
        mImagePager.disablePaging();
        mAudioView.hideTranscriptButton();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The instance is retained, so mImages outlives re-creation and is cleared before it is
        // refilled to avoid duplicate entries.
        super.setRetainInstance(true);

        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        // The hosting activity must implement FragmentListener, or mFragmentListener is still null
        // here.
        mTourStop = mFragmentListener.getTourStop();

        // Get the list of images to use in this view
        mImages.clear();
        for (MYTPagerImage image : mFragmentListener.getImages()) {
            if (!image.isVideo() && image instanceof MYTTourStopAttachment) {
                MYTTourStopAttachment attachment = (MYTTourStopAttachment) image;
                // Only images with a start time of zero or more take part in the slideshow.
                if (attachment.getSlideshowSyncStartTime() != null && attachment.getSlideshowSyncStartTime() >= 0) {
                    mImages.add(attachment);
                }
            }
        }

        // Sort the images according to their sync start time
        Collections.sort(mImages, new Comparator<MYTTourStopAttachment>() {
            @Override
            public int compare(MYTTourStopAttachment lhs, MYTTourStopAttachment rhs) {

                // Null start times sort after all others.
                if (lhs.getSlideshowSyncStartTime() == null) {
                    return (rhs.getSlideshowSyncStartTime() == null) ? 0 : 1;
                } else if (rhs.getSlideshowSyncStartTime() == null) {
                    return -1;
                } else {
                    return lhs.getSlideshowSyncStartTime().compareTo(rhs.getSlideshowSyncStartTime());
                }
            }
        });

        // Initialise the views
        mImagePager.setPhotos(mImages, 0, mTourStop);

        mMediaPlayerMixin = MYTApplication.getMediaPlayerMixin();
        mAudioView.setAudioData(mTourStop);
        mMediaPlayerMixin.setAudioView(mAudioView);
        mAudioView.setColors();

        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register this fragment as a tick listener to receive media player updates
        mMediaPlayerMixin.addTickListener(this);

        // Set up the current image to display
        updateCurrentItemForMediaPosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onDestroy can run without onActivityCreated having set the mixin.
        if (mMediaPlayerMixin != null) {
            mMediaPlayerMixin.removeTickListener(this);
        }
    }

    @Override
    public void onTick() {
        MediaPlayer mp = mMediaPlayerMixin.getMediaPlayer();

        // While paused the current image is left as is; onStart still syncs it once.
        if (mp.isPlaying()) {
            updateCurrentItemForMediaPosition();
        }
    }

    @Override
    public void onCompleted() {
        mFragmentListener.onSlideshowComplete();
    }

    /**
     * Updates the {@link MYTImagePager} to show the image corresponding to the current media position.
     */
    private void updateCurrentItemForMediaPosition() {

        // Get the current position seconds
        MediaPlayer mp = mMediaPlayerMixin.getMediaPlayer();
        // Position is truncated to whole seconds to match the sync start times, so 2999 ms counts
        // as second 2.
        int currentPositionSeconds = mp.getCurrentPosition() / 1000;

        int imageIndex = -1;
        // Relies on mImages being sorted by start time: the last image whose start is at or before
        // the position wins, and the first later start ends the scan. For starts 0, 5, 12 at
        // second 7 the index is 1.
        for (int i = 0; i < mImages.size(); i++) {
            MYTTourStopAttachment currentImage = mImages.get(i);

            // Try and get the sync start time
            Integer startTime = currentImage.getSlideshowSyncStartTime();
            if (startTime != null) {
                if (startTime <= currentPositionSeconds) {
                    imageIndex = i;

                } else if (startTime > currentPositionSeconds) {
                    break;
                }
            }
        }

        // The index stays -1 when the list is empty or playback is before the first start time,
        // and the pager is then hidden.
        if(imageIndex != -1) {
            mImagePager.setVisibility(View.VISIBLE);
            // Only moves the pager on a real change, since this runs on every tick while playing.
            if(mImagePager.getCurrentItem() != imageIndex) {
                mImagePager.setCurrentItem(imageIndex);
            }

        } else {
            mImagePager.setVisibility(View.GONE);
        }
    }
}
