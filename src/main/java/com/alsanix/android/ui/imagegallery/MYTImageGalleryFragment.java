/*
 * Hosts a MYTImagePager whose images, start index and tour stop all come from the hosting activity
 * through FragmentListener. The pager is created in onCreateView and filled in onActivityCreated,
 * once the activity is attached, and the fragment registers itself for the pager's taps. A tap on
 * a video page is routed by image type. YouTube attachments open in the browser, while other stop
 * attachments and collection media objects are played through MYTImageGalleryActivity.
 */
package com.alsanix.android.ui.imagegallery;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanix.android.R;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTImageGalleryActivity;
import com.alsanix.android.ui.widgets.MYTImagePager;
import com.alsanix.android.util.MYTUtil;

import java.util.List;

/**
 * Full-screen swipe gallery of a tour stop's images and videos, or of a collection item's media
 * objects, opened at the listener's index. Tapping a video page plays it.
 */
public class MYTImageGalleryFragment extends Fragment implements MYTImagePager.OnImageClickListener {

    // Views
    private MYTImagePager mImagePager;
    // Data
    private FragmentListener mFragmentListener;

    /**
     * Required interface for hosting activities.
     */
    public interface FragmentListener {

        @NonNull
        List<? extends MYTPagerImage> getImages();

        /**
         * Null when the gallery shows a collection item.
         */
        @NonNull
        MYTTourStop getTourStop();

        MYTDbCollectionItem getCollectionItem();

        int getIndex();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photogallery_fragment, container, false);

        mImagePager = (MYTImagePager) v.findViewById(R.id.photo_pager);
        mImagePager.setOnImageClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        // Runs after onCreateView, so mImagePager is already set; the listener's index selects the
        // page shown first.
        mImagePager.setPhotos(mFragmentListener.getImages(), mFragmentListener.getIndex(), mFragmentListener.getTourStop());
    }

    @Override
    public void onImageClick(int position, MYTPagerImage image) {
        // Taps on pictures that are not videos, and taps under any host other than
        // MYTImageGalleryActivity, are ignored.
        if (!image.isVideo() || !(getActivity() instanceof MYTImageGalleryActivity)) {
            return;
        }

        MYTImageGalleryActivity activity = (MYTImageGalleryActivity) getActivity();
        if (image instanceof MYTTourStopAttachment && ((MYTTourStopAttachment) image).isYoutubeVideo()) {
            // A YouTube attachment's file name is the video's URL.
            MYTUtil.openUrlInBrowser(((MYTTourStopAttachment) image).getFilename());
        } else if (image instanceof MYTTourStopAttachment) {
            // A stop attachment is started with the group ids of the stop the listener returns,
            // not ids read from the attachment.
            MYTTourStop stop = mFragmentListener.getTourStop();
            activity.startVideo((MYTTourStopAttachment) image, stop.getTourVersionGroupId(), stop.getVersionGroupId());
        } else if (image instanceof MYTDbMediaObject) {
            activity.startVideo((MYTDbMediaObject) image);
        }
    }
}
