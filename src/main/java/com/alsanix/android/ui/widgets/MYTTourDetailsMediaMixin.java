/*
 * Plays a tour's own audio from a URL on top of JSAMediaPlayerMixin, keyed by the tour's
 * mVersionGroupID, and keeps a bound tour details audio view, its seek bar, audio focus and Google
 * Analytics events in step. playPausePressed toggles the loaded tour or loads another. load
 * prepares the audio asynchronously with the view's play button disabled, and onPrepared starts
 * playback only while the view still shows the requested tour. The base class's playTickerTick
 * hook refreshes the view and reports percentage checkpoints once each. Completion and
 * pauseAndReset set the id to -1 and clear the tour and the sent checkpoints.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.SeekBar;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioTrack;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioView;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import nz.co.jsalibrary.android.media.JSAMediaPlayerMixin;
import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTTourDetailsMediaMixin extends JSAMediaPlayerMixin implements AudioManager.OnAudioFocusChangeListener
{
    private MYTTourDetailsAudioView mAudioView;
    private MYTTour              mTour;
    /**
     * Version group id of the tour whose audio is loaded, or -1; it is compared with the bound
     * view's tour id wherever this class decides whether that view shows the loaded audio.
     */
    private long                 mCurrentlyPlayingAudio = -1;
    private ArrayList<Integer>   mSentCheckPointEvents  = new ArrayList<>();
    private boolean              mWasPlayingBeforeFocusLoss;

    public MYTTourDetailsMediaMixin()
    {
        super();
        mMediaPlayer.setWakeMode(MYTApplication.getContext(), PowerManager.PARTIAL_WAKE_LOCK);
    }

    public MYTTour getTourCurrentlyPlaying()
    {
        return mTour;
    }

    @Override
    protected void playTickerTick()
    {
        if (mAudioView != null && mAudioView.getAudioUrl() != null)
        {
            // The view's tour is dereferenced whenever the view has an audio URL, so such a view
            // must carry a tour.
            if (mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID)
            {
                if (mMediaPlayer.isPlaying())
                {
                    if (mSeekBar != null && !mSeekBar.isPressed())
                    {
                        updateSeekBarProgress();
                    }

                    if (mSeekBar != null && mAudioView != null && !mSeekBar.isPressed())
                    {
                        mAudioView.updateView(null);
                    }
                    sendGAEventCheckPoint(mMediaPlayer.getCurrentPosition());
                }
            }
            else if (mSeekBar != null)
            {
                mSeekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onMediaCompletion()
    {
        super.onMediaCompletion();
        abandonAudioFocus();
        // The duration is taken before the state is cleared, and it is sent in whole seconds only
        // when a tour was recorded.
        int audioDurationInMS         = getDurationSafely(); // Calling Google Analytics Util - need to send audio duration in Seconds
        long audioDurationInSeconds   = convertMilliSecondsToSeconds(audioDurationInMS);
        if (mTour != null)
        {
            sendGAEvent("completed_audio", audioDurationInSeconds, mTour);
        }
        mCurrentlyPlayingAudio = -1;
        mTour = null;
        mSentCheckPointEvents.clear();
        if (mAudioView != null)
        {
            mAudioView.resetView();
        }

        updateMediaNotification();
    }

    @Override
    protected void initialise()
    {
        if (mSeekBar != null)
        {
            mSeekBar.setEnabled(false);
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        // Example: a 120000 ms track at progress 50 of max 100 shows 60000 ms; the
                        // player itself is not moved in this callback.
                        double precussedAudioSeekingDuration = getDurationSafely() * mSeekBar.getProgress();
                        int playTime = (int) (precussedAudioSeekingDuration / mSeekBar.getMax());
                        if (mAudioView != null)
                        {
                            mAudioView.updateView(playTime);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    seekBarStartTrackingTouchHandler();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    seekBarStopTrackingTouchHandler();
                }
            });
        }
    }

    @Override
    public void play()
    {
        super.play();
        // Enabling the seek bar here lets the user seek once playback starts, including when
        // onPrepared starts a newly loaded track.
        if (mSeekBar != null)
        {
            mSeekBar.setEnabled(true);
        }
        requestAudioFocus();
    }

    @Override
    public void pause()
    {
        super.pause();
        abandonAudioFocus();
        updateAudioViewPlayButton();
        updateMediaNotification();
    }

    public void pauseAndReset()
    {
        pause();
        mCurrentlyPlayingAudio = -1;
        mTour = null;
        mSentCheckPointEvents.clear();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void load(String track) throws IllegalArgumentException, IllegalStateException, IOException
    {
        // Loads without blocking: the player from createMediaPlayerIfRequired is reset, given the
        // track and prepared in the background, and onPrepared starts playback.
        createMediaPlayerIfRequired().reset();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setDataSource(track);

        // mAudioView is dereferenced here, so a view must be bound before load; the play button
        // stays disabled until preparation finishes.
        mAudioView.setPlayButtonEnabled(false);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                if (MYTApplication.isDebugging())
                {
                    Log.d("TourDetailsMediaMixin", "onPrepared() called");
                }

                if (mAudioView != null)
                {
                    mAudioView.setPlayButtonEnabled(true);
                    // playPausePressed sets the id only after load returns, and prepareAsync
                    // returns before preparation ends, so here the id normally names the requested
                    // tour. If the view has moved on to another tour, the prepared audio is left
                    // unplayed.
                    if (mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID)
                    {
                        play();
                        updateAudioViewPlayButton();
                    }
                }
            }
        });
        mMediaPlayer.prepareAsync();
    }

    /**
     * Returns 0 when the player throws; a checkpoint computed with a zero duration divides by zero
     * in double arithmetic.
     */
    private int getDurationSafely()
    {
        int audioDurationInMS;
        try
        {
            audioDurationInMS = mMediaPlayer.getDuration();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            audioDurationInMS = 0;
        }
        return audioDurationInMS;
    }

    /**
     * Null is ignored; otherwise the seek bar is disabled and re-enabled only when the view shows
     * the loaded tour, and any other view is reset.
     */
    public void setAudioView(@Nullable MYTTourDetailsAudioView audioView)
    {
        if (audioView != null)
        {
            mAudioView = audioView;
            mAudioView.setMediaMixin(this);
            mSeekBar = mAudioView.getSeekBar();
            initialise();
            if (mAudioView.getAudioUrl() == null)
            {
                mAudioView.resetView();
                mAudioView.setPlaying(false);
            }
            else
            {
                mAudioView.setPlaying(getMediaPlayer().isPlaying() && mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID);

                if (mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID)
                {
                    updateSeekBarProgress();
                    mAudioView.updateView(null);
                    mSeekBar.setEnabled(true);
                }
                else
                {
                    mAudioView.resetView();
                }
            }
        }
    }

    /**
     * Toggles the loaded tour's audio or loads another; when pauseIfPlaying is false, the early
     * return leaves playing audio and the view untouched.
     */
    public void playPausePressed(@NonNull MYTTourDetailsAudioTrack audioTrack, boolean pauseIfPlaying)
    {
        if (audioTrack.getAudioUrl() == null)
        {
            throw new IllegalStateException("Should not be able to play a tour audio track if null");
        }

        if (mCurrentlyPlayingAudio == audioTrack.getTour().mVersionGroupID)
        {
            // Read before the toggle, so the event reports the press position in whole seconds.
            int audioPlayingProgress     = getMediaPlayer().getCurrentPosition(); // Google Analytics Util - need to send audio duration in Seconds
            long audioPlayingProgressInSeconds = convertMilliSecondsToSeconds(audioPlayingProgress);
            if (mMediaPlayer.isPlaying())
            {
                // paused pressed
                if (!pauseIfPlaying)
                {
                    return;
                }
                // Stop playing
                pause();
                sendGAEvent("pause_audio", audioPlayingProgressInSeconds, mTour);
            }
            else
            {
                // Start playing
                play();
                sendGAEvent("start_audio", audioPlayingProgressInSeconds, mTour);
            }
        }
        else
        {
            try
            {
                mSentCheckPointEvents.clear();
                // Loads the bound view's URL rather than the track's, so a view must be bound; the
                // start event below is sent before preparation completes, with value 0.
                load(mAudioView.getAudioUrl());
                mCurrentlyPlayingAudio = audioTrack.getTour().mVersionGroupID;
                mTour = audioTrack.getTour();
                sendGAEvent("start_audio", 0, mTour);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The player was reset by load, so no tour stays active.
                mCurrentlyPlayingAudio = -1;
                mTour = null;
            }
        }
        updateAudioViewPlayButton();
        updateMediaNotification();
    }

    private void updateAudioViewPlayButton()
    {
        // A bound view must carry a tour, because it is dereferenced here.
        if (mAudioView != null && mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID)
        {
            mAudioView.setPlaying(getMediaPlayer().isPlaying());
        }
    }

    /**
     * The body is empty, so the focus and state changes that call this start or stop no service.
     */
    private void updateMediaNotification()
    {

    }

    private void requestAudioFocus()
    {
        AudioManager audioManager = (AudioManager) MYTApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Requests long-term focus for the music stream; the result is ignored.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus()
    {
        AudioManager audioManager = (AudioManager) MYTApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback
                if (MYTApplication.isDebugging())
                {
                    JSALogUtil.i("AUDIOFOCUS_GAIN", "MYT");
                }
                // Resumes only audio that a focus loss paused, not audio the user paused, since
                // pause() abandons focus.
                if (mMediaPlayer == null || (mWasPlayingBeforeFocusLoss && !mMediaPlayer.isPlaying()))
                {
                    play();
                }
                // Cleared once used, so a later gain does not resume audio the user paused since.
                mWasPlayingBeforeFocusLoss = false;
                // Rebinding the view refreshes it and, for the loaded tour, re-enables its seek
                // bar.
                setAudioView(mAudioView);
                mMediaPlayer.setVolume(1.0f, 1.0f);
                updateMediaNotification();
                break;


            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                if (MYTApplication.isDebugging())
                {
                    JSALogUtil.i("AUDIOFOCUS_LOSS", "MYT");
                }
                // Captured before pausing; the player is paused directly, so focus is kept and the
                // resuming GAIN callback can still arrive.
                mWasPlayingBeforeFocusLoss = mMediaPlayer.isPlaying();
                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.pause();
                }
                updateAudioViewPlayButton();
                updateMediaNotification();
                break;


            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pause playback, resume when focus is regained
                if (MYTApplication.isDebugging())
                {
                    JSALogUtil.i("AUDIOFOCUS_LOSS_TRANSIENT", "MYT");
                }
                mWasPlayingBeforeFocusLoss = mMediaPlayer.isPlaying();
                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.pause();
                }
                updateAudioViewPlayButton();
                updateMediaNotification();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lower the volume
                if (MYTApplication.isDebugging())
                {
                    JSALogUtil.i("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK", "MYT");
                }
                if (mMediaPlayer.isPlaying())
                {
                    // Volume drops to 0.1 and returns to 1.0 on GAIN.
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    /***
     * Send a Google Analytics event
     *
     * @param actionType    The event action
     * @param audioDuration The event value
     * @param tour          The tour that contains the version group id
     */
    private void sendGAEvent(final String actionType, final long audioDuration, final MYTTour tour)
    {
        final String appId           = MYTApplication.getContext().getString(R.string.app_id);
        final String category        = "tour_media";
        final int tourVersionGroupId = tour.mVersionGroupID;
        // Example: app id A and tour version group 12 give /app/A/tour/12/media; tour must be
        // non-null.
        final String url             = String.format("/app/%s/tour/%s/media", appId, tourVersionGroupId);
        MYTGoogleAnalyticsUtil.sendEvent(category, actionType, url, audioDuration);
    }

    /***
     * Sends Google Analytics event for audio completion percentage checkpoints
     *
     * @param currentPosition The current position of the track in milliseconds
     */
    private void sendGAEventCheckPoint(final int currentPosition)
    {
        final int audioDurationInMS        = getDurationSafely();
        final double slidePositionProgress = (double) currentPosition / audioDurationInMS * 100;
        // Example: 30000 ms of 120000 ms is 25.0 percent, giving 25, which is sent once if 25 is a
        // checkpoint. A zero duration makes the division Infinity or NaN, which the cast turns
        // into Integer.MAX_VALUE or 0.
        final int watchPercentage          = (int) slidePositionProgress;

        boolean isCheckPoint = false;
        for (int checkpoint : MYTGoogleAnalyticsUtil.AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS)
        {
            if (checkpoint == watchPercentage)
            {
                isCheckPoint = true;
                break;
            }
        }

        // Only send the Google Analytics event if the checkpoint has not already been fired
        if (isCheckPoint && !mSentCheckPointEvents.contains(watchPercentage))
        {
            mSentCheckPointEvents.add(watchPercentage);
            final String action = String.format("audio_complete_%d", watchPercentage);
            // The event value is the percentage, not a time in seconds.
            sendGAEvent(action, watchPercentage, mTour);
        }
    }

    /***
     * Converts the milliseconds to seconds
     *
     * @param timeInMS The time value in MS
     * @return         The time value converted to seconds
     */
    private long convertMilliSecondsToSeconds(final long timeInMS)
    {
        // Truncates toward zero: 59999 ms gives 59 seconds.
        return TimeUnit.MILLISECONDS.toSeconds(timeInMS);
    }
}
