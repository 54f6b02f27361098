/*
 * Draws a progress ring sized to the smaller padded side of the view, made of a faded full-circle
 * track under a round-capped arc, with a centred label. Setters only store values and call
 * invalidate, so onDraw recomputes all geometry from the current size on every draw.
 * setProgressWithAnimation moves mProgress through a ValueAnimator whose updates redraw each
 * frame. The track, arc and complete fill share the one colour from setColor and differ only in
 * alpha. An animation still running when the view leaves the window is cancelled.
 */
package com.alsanix.android.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to 100, with a text in its
 * middle. Progress changes are animated. In the complete state the inside of the ring is filled
 * with a light shade of the ring colour.
 */
public class MYTCircleProgressBar extends View {

    private static final long ANIMATION_DURATION_MS = 500;
    /**
     * Stroke width as a share of the diameter: a 200 px ring gets a 20 px stroke.
     */
    private static final float STROKE_WIDTH_FRACTION = 0.1f;
    private static final int TRACK_ALPHA = 60;
    private static final int COMPLETE_FILL_ALPHA = 50;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();

    /**
     * The drawn progress, 0 to 100. Only the animator writes it, so it lags the requested value
     * until the animation ends.
     */
    private float mProgress;
    private String mText = "";
    private boolean mComplete;
    private ValueAnimator mAnimator;

    public MYTCircleProgressBar(Context context) {
        this(context, null);
    }

    public MYTCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mFillPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // The defaults go through the public setters, so the track and fill alpha are applied the
        // same way as in later calls.
        setColor(Color.DKGRAY);
        setTextColor(Color.BLACK);
        // 14 sp, which setTextSize converts to pixels with the display's scaled density.
        setTextSize(14);
    }

    public void setColor(int color) {
        mProgressPaint.setColor(color);
        mTrackPaint.setColor(color);
        // Paint.setColor replaces the paint's alpha with the colour's own, so each alpha must be
        // set after its colour. The arc keeps the colour's own alpha.
        mTrackPaint.setAlpha(TRACK_ALPHA);
        mFillPaint.setColor(color);
        mFillPaint.setAlpha(COMPLETE_FILL_ALPHA);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    /**
     * The size is in sp.
     */
    public void setTextSize(float size) {
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setText(String text) {
        // A null text becomes empty, so measureText and drawText in onDraw always get a string.
        mText = text != null ? text : "";
        invalidate();
    }

    public void setComplete(boolean complete) {
        mComplete = complete;
        invalidate();
    }

    /**
     * Moves the ring from its current progress to the given one (0 to 100).
     */
    public void setProgressWithAnimation(float progress) {
        // Cancelling the running animator first stops two animators from writing mProgress. The
        // new one starts from wherever the cancelled one left off.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Only the target is clamped: 150 becomes 100 and -5 becomes 0.
        mAnimator = ValueAnimator.ofFloat(mProgress, Math.max(0, Math.min(100, progress)));
        mAnimator.setDuration(ANIMATION_DURATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops update callbacks from invalidating a view that is no longer attached.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The ring fits the shorter side and is centred along the longer one: 300 x 200 content
        // gives a 200 px diameter.
        final float diameter = Math.min(width, height);
        final float strokeWidth = diameter * STROKE_WIDTH_FRACTION;
        final float centreX = getPaddingLeft() + width / 2;
        final float centreY = getPaddingTop() + height / 2;
        // The radius runs to the middle of the stroke, so the outer edge touches the content box.
        // Diameter 200 and stroke 20 give radius 90 and an outer edge at 100.
        final float radius = (diameter - strokeWidth) / 2;

        // The stroke width is set on every draw because it depends on the current size.
        mTrackPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mArcBounds.set(centreX - radius, centreY - radius, centreX + radius, centreY + radius);

        // The fill is drawn first, so the track and arc paint over its edge.
        if (mComplete) {
            canvas.drawCircle(centreX, centreY, radius, mFillPaint);
        }
        canvas.drawCircle(centreX, centreY, radius, mTrackPaint);
        // The arc starts at -90 degrees (twelve o'clock) and sweeps clockwise: progress 25 gives a
        // 90 degree sweep.
        canvas.drawArc(mArcBounds, -90, 360 * mProgress / 100, false, mProgressPaint);

        // A text wider than the inside of the ring is drawn scaled down to fit. The baseline is
        // moved down by half the text's height so the text sits in the middle.
        final float textWidth = mTextPaint.measureText(mText);
        // This allows half a stroke of margin inside the ring's inner edge. Radius 90 and stroke
        // 20 give 140 px.
        final float maxTextWidth = 2 * (radius - strokeWidth);
        // save and restore keep the scale from reaching later drawing on this canvas.
        canvas.save();
        // If the ring is too small to leave any inner width, the text is drawn unscaled rather
        // than scaled to zero or below.
        if (textWidth > maxTextWidth && maxTextWidth > 0) {
            // Both axes are scaled by the same factor about the centre, so 280 px of text in a 140
            // px space draws at half size.
            canvas.scale(maxTextWidth / textWidth, maxTextWidth / textWidth, centreX, centreY);
        }
        final float textY = centreY - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, centreX, textY, mTextPaint);
        canvas.restore();
    }
}
