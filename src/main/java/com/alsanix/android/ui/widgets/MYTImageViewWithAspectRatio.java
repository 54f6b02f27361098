/*
 * Sizes an image view from a width and height pair chosen by one of three setters, storing the
 * height over the width and requesting a new layout. onMeasure then takes the width it is offered
 * and derives the height from it.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Pair;

import com.alsanix.android.core.MYTConstants;

/**
 * An image view whose height follows its width by the ratio of one of the MYTConstants header
 * image sizes (second / first), so the header keeps the same shape as the stub that stands in for
 * it before the image loads. Without a ratio it measures like a plain ImageView.
 */
public class MYTImageViewWithAspectRatio extends AppCompatImageView
{
    /**
     * Height over width. It stays 0 until a setter runs, which keeps the default measurement.
     */
    private float mRatio;

    public MYTImageViewWithAspectRatio(Context context)
    {
        super(context);
    }

    public MYTImageViewWithAspectRatio(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MYTImageViewWithAspectRatio(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setTourHeaderPhoneRatio()
    {
        setRatio(MYTConstants.IMAGE_TOUR_PORTRAIT);
    }

    public void setTourHeaderTabLandRatio()
    {
        setRatio(MYTConstants.IMAGE_TOUR_TABLET_LANDSCAPE);
    }

    public void setTourHeaderTabPortRatio()
    {
        setRatio(MYTConstants.IMAGE_TOUR_TABLET_PORTRAIT);
    }

    private void setRatio(Pair<Float, Float> imageDimensions)
    {
        // first is the width and second the height: a 1600 x 900 pair gives 0.5625.
        mRatio = imageDimensions.second / imageDimensions.first;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (mRatio <= 0)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Same rounding as the fragment's stub: the height is truncated.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width * mRatio);
        setMeasuredDimension(width, height);
    }
}
