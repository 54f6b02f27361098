package net.ellerton.japng.android.api;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the japng APNG library (no registry serves it): an AnimationDrawable that tells its
 * finish listener when a one-shot run has shown its last frame for that frame's duration, i.e. the
 * sum of all frame durations after start. The listener may be set after start.
 */
public class MYTAnimationDrawable extends AnimationDrawable {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AnimationFinishListener mAnimationFinishListener;

    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            if (isOneShot() && mAnimationFinishListener != null) {
                mAnimationFinishListener.onAnimationFinished();
            }
        }
    };

    public interface AnimationFinishListener {
        void onAnimationFinished();
    }

    public void setAnimationFinishListener(AnimationFinishListener listener) {
        mAnimationFinishListener = listener;
    }

    @Override
    public void start() {
        super.start();
        long totalDuration = 0;
        for (int i = 0; i < getNumberOfFrames(); i++) {
            totalDuration += getDuration(i);
        }
        mHandler.removeCallbacks(mFinishRunnable);
        mHandler.postDelayed(mFinishRunnable, totalDuration);
    }

    @Override
    public void stop() {
        super.stop();
        mHandler.removeCallbacks(mFinishRunnable);
    }
}
