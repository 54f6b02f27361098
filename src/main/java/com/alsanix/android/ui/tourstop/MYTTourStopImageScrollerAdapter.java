/*
 * Serves one ImageView per attachment, reusing recycled views. Each view is sized from the strip
 * height dimension and the attachment's width and height, then filled by the application's image
 * loader from the path the stop builds. setTourStop lets one adapter follow a different stop
 * without being recreated.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;

import org.lucasr.twowayview.TwoWayView;

import java.util.List;

/**
 * Thumbnails of a stop's images and videos for the horizontal image strip. Each thumbnail is as
 * high as the strip and as wide as its attachment's aspect ratio gives, the same sizing that
 * MYTTourStopActivity.resizeListViewBasedOnChildren sums up. The list is the caller's own
 * instance, refilled in place.
 */
public class MYTTourStopImageScrollerAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<MYTTourStopAttachment> mAttachments;

    /** The stop the attachments belong to; their file paths depend on it. */
    private MYTTourStop mTourStop;

    public MYTTourStopImageScrollerAdapter(Context context, List<MYTTourStopAttachment> attachments, @Nullable MYTTourStop tourStop) {
        mContext = context;
        mAttachments = attachments;
        mTourStop = tourStop;
    }

    public void setTourStop(MYTTourStop tourStop) {
        mTourStop = tourStop;
    }

    @Override
    public int getCount() {
        // Without a stop no path can be built, so nothing is shown.
        return mTourStop == null ? 0 : mAttachments.size();
    }

    @Override
    public MYTTourStopAttachment getItem(int position) {
        return mAttachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(mContext);
            // Set only when the view is created; a recycled view keeps it.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        final MYTTourStopAttachment attachment = getItem(position);
        final int height = (int) mContext.getResources().getDimension(R.dimen.tour_coverimageview_height);
        float attachmentHeight = attachment.getHeight();
        float attachmentWidth = attachment.getWidth();
        // For a 200 px strip and a 1600×900 attachment, the width is 200 × 1600 / 900 ≈ 355 px;
        // the division is done in float, so ratios below 1 are not truncated to 0.
        imageView.setLayoutParams(new TwoWayView.LayoutParams((int) (height * (attachmentWidth / attachmentHeight)), height));

        // Images show their display file; local videos show their thumbnail.
        MYTApplication.getImageLoader().displayImage(mTourStop.getFilePathUIL(attachment), imageView);

        return imageView;
    }
}
