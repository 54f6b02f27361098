package nz.co.jsalibrary.android.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import java.io.IOException;

/**
 * Replacement of the jsalibrary helper (no registry serves it). Owns a real MediaPlayer and a bound
 * seek bar. While the player plays, a main-thread ticker calls playTickerTick every
 * TICK_INTERVAL_MS; it stops on pause, on completion, or at the first tick that finds the player
 * not playing (play restarts it). Completion calls onMediaCompletion.
 */
public class JSAMediaPlayerMixin {
    public static final long TICK_INTERVAL_MS = 200;

    protected MediaPlayer mMediaPlayer;
    protected SeekBar mSeekBar;

    private final Handler mTickHandler = new Handler(Looper.getMainLooper());
    private boolean mTicking;
    private boolean mSeekBarTracking;

    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                playTickerTick();
                mTickHandler.postDelayed(this, TICK_INTERVAL_MS);
            } else {
                mTicking = false;
            }
        }
    };

    public JSAMediaPlayerMixin() {
        createMediaPlayerIfRequired();
    }

    protected MediaPlayer createMediaPlayerIfRequired() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onMediaCompletion();
                }
            });
        }
        return mMediaPlayer;
    }

    public MediaPlayer getMediaPlayer() {
        return createMediaPlayerIfRequired();
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Sets the track as the player's source and prepares it before returning.
     */
    public void load(String track) throws IllegalArgumentException, IllegalStateException, IOException {
        MediaPlayer mediaPlayer = createMediaPlayerIfRequired();
        mediaPlayer.reset();
        mediaPlayer.setDataSource(track);
        mediaPlayer.prepare();
    }

    public void play(String path) throws IOException {
        load(path);
        play();
    }

    public void play() {
        createMediaPlayerIfRequired().start();
        startTicker();
    }

    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
        stopTicker();
    }

    /**
     * Called on the main thread every tick while playing.
     */
    protected void playTickerTick() {
    }

    protected void onMediaCompletion() {
        stopTicker();
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
    }

    /**
     * Called once a seek bar is bound; by default the bar seeks the player when the user lets go.
     */
    protected void initialise() {
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seekBarStartTrackingTouchHandler();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekBarStopTrackingTouchHandler();
                }
            });
        }
    }

    /**
     * Shows the player's position on the seek bar: 50,000 of 200,000 ms on a bar of max 100 gives 25.
     * Does nothing while the user drags the bar or before the duration is known.
     */
    protected void updateSeekBarProgress() {
        if (mSeekBar == null || mSeekBarTracking || mMediaPlayer == null) {
            return;
        }
        int duration = mMediaPlayer.getDuration();
        if (duration <= 0) {
            return;
        }
        mSeekBar.setProgress((int) ((long) mMediaPlayer.getCurrentPosition() * mSeekBar.getMax() / duration));
    }

    protected void seekBarStartTrackingTouchHandler() {
        mSeekBarTracking = true;
    }

    /**
     * Seeks to the bar's position: 25 of max 100 on a 200,000 ms track seeks to 50,000 ms.
     */
    protected void seekBarStopTrackingTouchHandler() {
        mSeekBarTracking = false;
        if (mSeekBar == null || mSeekBar.getMax() <= 0 || mMediaPlayer == null) {
            return;
        }
        int duration = mMediaPlayer.getDuration();
        if (duration > 0) {
            mMediaPlayer.seekTo((int) ((long) mSeekBar.getProgress() * duration / mSeekBar.getMax()));
        }
    }

    private void startTicker() {
        if (!mTicking) {
            mTicking = true;
            mTickHandler.postDelayed(mTickRunnable, TICK_INTERVAL_MS);
        }
    }

    private void stopTicker() {
        mTicking = false;
        mTickHandler.removeCallbacks(mTickRunnable);
    }
}
