/*
 * Stacks a swipe-lockable ViewPager and a bottom-centred page counter inside a FrameLayout.
 * setPhotos copies the caller's list into mPhotos, then resets the page and the counter. The inner
 * adapter reads mPhotos for its count and builds each page on demand. Each page is an image view
 * filled by the app's image loader, with a play icon for videos, and a click on it reports the
 * position and image to the listener. The counter is refreshed on every page change. The tour stop
 * given with the photos is kept only to resolve attachment file paths.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-size image pager with a page indicator ("2 / 5") over its bottom edge. Images of a tour
 * stop are loaded from the stop's files, media objects of a collection item from their URL.
 */
public class MYTImagePager extends FrameLayout {

    private LockableViewPager mViewPager;
    private TextView mPagerIndicator;
    /**
     * Once hidePagerIndicator clears this flag, nothing sets it back.
     */
    private boolean mShowPagerIndicator = true;

    /**
     * An owned copy, so later changes to the caller's list do not reach the adapter until
     * setPhotos is called again.
     */
    private final List<MYTPagerImage> mPhotos = new ArrayList<>();
    private MYTTourStop mTourStop;
    /**
     * May be null, in which case page clicks do nothing.
     */
    private OnImageClickListener mOnImageClickListener;

    public interface OnImageClickListener {
        void onImageClick(int position, MYTPagerImage image);
    }

    public MYTImagePager(Context context) {
        super(context);
        init(context);
    }

    public MYTImagePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The inner adapter reads mPhotos. That list is already built here, because field
        // initialisers run before the constructor body.
        mViewPager = new LockableViewPager(context);
        mViewPager.setAdapter(new ImagePagerAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePagerIndicator();
            }
        });
        // The pager is added first, so the counter added after it is drawn on top.
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mPagerIndicator = new TextView(context);
        mPagerIndicator.setTextColor(Color.WHITE);
        int padding = getResources().getDimensionPixelSize(R.dimen.image_pager_indicator_padding);
        mPagerIndicator.setPadding(padding, padding, padding, padding);
        addView(mPagerIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Shows the photos starting at startIndex. The tour stop builds the file paths of its
     * attachments and is null for collection media objects.
     */
    public void setPhotos(@NonNull List<? extends MYTPagerImage> photos, int startIndex, @Nullable MYTTourStop tourStop) {
        // Set before notifyDataSetChanged, because the rebuilt pages resolve attachment paths
        // through mTourStop.
        mTourStop = tourStop;
        mPhotos.clear();
        mPhotos.addAll(photos);
        // Because getItemPosition returns POSITION_NONE, this drops and rebuilds every existing
        // page.
        mViewPager.getAdapter().notifyDataSetChanged();
        // Jumps without a scroll animation. ViewPager clamps an out-of-range index to the first or
        // last page.
        mViewPager.setCurrentItem(startIndex, false);
        // Called directly because onPageSelected only fires when the page changes, which does not
        // happen when startIndex equals the current page.
        updatePagerIndicator();
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        mOnImageClickListener = onImageClickListener;
    }

    public void hidePagerIndicator() {
        mShowPagerIndicator = false;
        updatePagerIndicator();
    }

    public void disablePaging() {
        // Only touch swiping is blocked: setCurrentItem still moves the pager.
        mViewPager.setPagingEnabled(false);
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    public void setCurrentItem(int item) {
        // Unlike the jump in setPhotos, this call smooth-scrolls once the pager has been laid out.
        mViewPager.setCurrentItem(item);
    }

    private void updatePagerIndicator() {
        // An empty list or a single photo shows no counter, and neither does a pager whose counter
        // was hidden.
        if (mShowPagerIndicator && mPhotos.size() > 1) {
            // The position is shown from 1: the third of five photos fills the string with 3 and
            // 5.
            mPagerIndicator.setText(getContext().getString(R.string.image_x_of_y, mViewPager.getCurrentItem() + 1, mPhotos.size()));
            mPagerIndicator.setVisibility(View.VISIBLE);
        } else {
            mPagerIndicator.setVisibility(View.GONE);
        }
    }

    @Nullable
    private String getImageUri(MYTPagerImage image) {
        // Attachments are resolved only when a stop was given with the photos.
        if (image instanceof MYTTourStopAttachment && mTourStop != null) {
            // Local videos show their "_display.jpg" thumbnail.
            return mTourStop.getFilePathUIL((MYTTourStopAttachment) image);
        } else if (image instanceof MYTDbMediaObject && !image.isVideo()) {
            return ((MYTDbMediaObject) image).getUrl();
        }
        // null means the page's image view stays empty.
        return null;
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The count is read live from mPhotos, so it matches the list after each setPhotos.
            return mPhotos.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The page view itself is the key object returned by instantiateItem.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            final MYTPagerImage image = mPhotos.get(position);

            FrameLayout page = new FrameLayout(container.getContext());
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            String uri = getImageUri(image);
            if (uri != null) {
                // A page with no URI gets no load request.
                MYTApplication.getImageLoader().displayImage(uri, imageView);
            }

            if (image.isVideo()) {
                ImageView playView = new ImageView(container.getContext());
                playView.setImageResource(R.drawable.ic_play_video);
                page.addView(playView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }

            // The position is captured when the page is built. Every page is rebuilt when the data
            // changes, so it stays in step with mPhotos.
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnImageClickListener != null) {
                        mOnImageClickListener.onImageClick(position, image);
                    }
                }
            });

            // PagerAdapter requires instantiateItem to add the page to the container itself.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object is the page view returned by instantiateItem, as isViewFromObject
            // expects.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages are rebuilt when the photo list changes.
            return POSITION_NONE;
        }
    }

    /**
     * A ViewPager whose swiping can be turned off; setCurrentItem still moves it.
     */
    private static class LockableViewPager extends ViewPager {

        private boolean mPagingEnabled = true;

        LockableViewPager(Context context) {
            super(context);
        }

        void setPagingEnabled(boolean pagingEnabled) {
            mPagingEnabled = pagingEnabled;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // While paging is disabled, returning false stops the pager from taking drags away
            // from its pages or handling them itself, so page clicks still arrive.
            return mPagingEnabled && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return mPagingEnabled && super.onTouchEvent(event);
        }
    }
}
