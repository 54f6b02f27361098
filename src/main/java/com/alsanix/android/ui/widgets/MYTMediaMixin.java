/*
 * Plays one tour stop's audio attachment at a time on top of JSAMediaPlayerMixin, and keeps a
 * bound audio view, its seek bar, the media player service, audio focus and Google Analytics
 * events in step. playPausePressed either toggles the track whose attachment id equals
 * mCurrentlyPlayingAudio, or loads a new file and records that track's id and stop. The base
 * class's playTickerTick hook then refreshes the view, informs tick listeners and reports
 * percentage checkpoints once each. Completion and pauseAndReset set the id back to -1 and clear
 * the stop and the sent checkpoints.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.SeekBar;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.service.MYTMediaPlayerService;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioTrack;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioView;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import nz.co.jsalibrary.android.media.JSAMediaPlayerMixin;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Acts as its own audio focus listener: requestAudioFocus registers this object, so
 * onAudioFocusChange receives focus changes until abandonAudioFocus is called.
 */
public class MYTMediaMixin extends JSAMediaPlayerMixin implements AudioManager.OnAudioFocusChangeListener
{
    private MYTTourStopAudioView mAudioView;
    private MYTTourStop          mTourStop;
    /**
     * Attachment id of the loaded track, or -1 when none is loaded; view updates compare it with
     * the bound view's attachment id to decide whether that view shows this player's audio.
     */
    private long                 mCurrentlyPlayingAudio = -1;
    /**
     * Checkpoint percentages already reported for the current track; cleared on a new load, on
     * completion and in pauseAndReset, so each checkpoint is sent at most once per play-through.
     */
    private ArrayList<Integer>   mSentCheckPointEvents  = new ArrayList<>();
    /**
     * Set on a focus loss from whether audio was playing, then read and cleared on the next focus
     * gain to decide whether to resume.
     */
    private boolean              mWasPlayingBeforeFocusLoss;

    /**
     * Sets ignore a repeated registration of the same listener; the loops iterate a copy, so a
     * listener may add or remove listeners from inside its callback.
     */
    private final Set<TickListener>   mTickListeners   = new HashSet<>();
    private final Set<OnPlayListener> mOnPlayListeners = new HashSet<>();

    public MYTMediaMixin()
    {
        super();
        mMediaPlayer.setWakeMode(MYTApplication.getContext(), PowerManager.PARTIAL_WAKE_LOCK);
    }

    public MYTTourStop getTourStopPlaying()
    {
        return mTourStop;
    }

    @Override
    protected void playTickerTick()
    {
        if (mAudioView != null && mAudioView.getAudioAttachment() != null)
        {
            if (mCurrentlyPlayingAudio == mAudioView.getAudioAttachment().getAttachmentId())
            {
                if (mMediaPlayer.isPlaying())
                {
                    // Progress is left alone while the seek bar is pressed, so the ticker does not
                    // pull the thumb away from the user's drag.
                    if (mSeekBar != null && !mSeekBar.isPressed())
                    {
                        updateSeekBarProgress();
                    }

                    if (mSeekBar != null && mAudioView != null && !mSeekBar.isPressed())
                    {
                        mAudioView.updateView(null);
                    }

                    for (TickListener tickListener : new ArrayList<>(mTickListeners))
                    {
                        tickListener.onTick();
                    }
                    sendGAEventCheckPoint(mMediaPlayer.getCurrentPosition());
                }
            }
            else if (mSeekBar != null)
            {
                // The bound view shows a track other than the loaded one, so its seek bar stays
                // disabled.
                mSeekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onMediaCompletion()
    {
        super.onMediaCompletion();
        abandonAudioFocus();
        // The duration is read before the state below is cleared, and it is reported in whole
        // seconds only when a stop was recorded, because sendGAEvent dereferences the stop.
        int audioDurationInMS         = getDurationSafely(); // Calling Google Analytics Util - need to send audio duration in Seconds
        long audioDurationInSeconds   = convertMilliSecondsToSeconds(audioDurationInMS);
        if (mTourStop != null)
        {
            sendGAEvent("completed_audio", audioDurationInSeconds, mTourStop);
        }
        // With the id back at -1, later ticks, play button updates and setAudioView no longer
        // match the bound view's attachment.
        mCurrentlyPlayingAudio = -1;
        mTourStop              = null;
        mSentCheckPointEvents.clear();
        if (mAudioView != null)
        {
            mAudioView.resetView();
        }

        for (TickListener tickListener : new ArrayList<>(mTickListeners))
        {
            tickListener.onCompleted();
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
                        // Only the displayed time follows the drag here; the player's position is
                        // not changed in this callback. Example: a 200000 ms track at progress 25
                        // of max 100 gives 200000 * 25 / 100 = 50000 ms shown. The product is
                        // computed in int before it is widened to double.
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
        // Focus is requested after the base class starts playback, and the request's result is not
        // checked, so playback goes on even if focus is refused.
        requestAudioFocus();
    }

    @Override
    public void pause()
    {
        super.pause();
        // Abandoning focus on a user pause means no further focus callbacks arrive, so no focus
        // gain can restart audio the user paused.
        abandonAudioFocus();
        updateAudioViewPlayButton();
        updateMediaNotification();
    }

    /**
     * Pauses and then forgets the loaded track, so the next playPausePressed loads its track anew
     * instead of resuming it.
     */
    public void pauseAndReset()
    {
        pause();
        mCurrentlyPlayingAudio = -1;
        mTourStop              = null;
        mSentCheckPointEvents.clear();
    }

    /**
     * Returns 0 instead of throwing when the player cannot report a duration. Callers then report
     * 0 seconds, and in sendGAEventCheckPoint the double division by zero gives Infinity or NaN,
     * which the int cast turns into Integer.MAX_VALUE or 0.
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
     * A null view is ignored and the previous view stays bound. Otherwise initialise puts a fresh
     * listener on the view's seek bar and disables it; the code below re-enables the bar and
     * restores progress only when the view shows the loaded track, and resets any other view.
     */
    public void setAudioView(@Nullable MYTTourStopAudioView audioView)
    {
        if (audioView != null)
        {
            mAudioView = audioView;
            mAudioView.setMediaMixin(this);
            mSeekBar = mAudioView.getSeekBar();
            initialise();
            if (mAudioView.getAudioAttachment() == null)
            {
                mAudioView.resetView();
                mAudioView.setPlaying(false);
            }
            else
            {
                mAudioView.setPlaying(getMediaPlayer().isPlaying() && mCurrentlyPlayingAudio == mAudioView.getAudioAttachment().getAttachmentId());

                if (mCurrentlyPlayingAudio == mAudioView.getAudioAttachment().getAttachmentId())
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
     * A press on the loaded track toggles play and pause, and with pauseIfPlaying false a press on
     * playing audio returns early and changes nothing, not even the view. Any other track is
     * loaded from its file path and replaces the current one.
     */
    public void playPausePressed(@NonNull MYTTourStopAudioTrack audioTrack, boolean pauseIfPlaying)
    {
        if (audioTrack.getAudioAttachment() == null)
        {
            throw new IllegalStateException("Should not be able to play a tour stop audio track if null");
        }

        if (mCurrentlyPlayingAudio == audioTrack.getAudioAttachment().getAttachmentId())
        {
            // The position is read before the toggle, so both events report in whole seconds where
            // playback stood at the press.
            int audioPlayingProgress     = getMediaPlayer().getCurrentPosition(); // Google Analytics Util - need to send audio duration in Seconds
            long audioPlayingProgressInSeconds = convertMilliSecondsToSeconds(audioPlayingProgress);
            if (mMediaPlayer.isPlaying())
            {
                if (!pauseIfPlaying)
                {
                    return;
                }
                // Stop playing
                pause();
                sendGAEvent("pause_audio", audioPlayingProgressInSeconds, mTourStop);
            }
            else
            {
                // Start playing
                play();
                sendGAEvent("start_audio", audioPlayingProgressInSeconds, mTourStop);
                for (OnPlayListener onPlayListener : new ArrayList<>(mOnPlayListeners))
                {
                    onPlayListener.onPlay();
                }
            }
        }
        else
        {
            try
            {
                // Cleared before loading so that checkpoints sent for the previous track do not
                // suppress those of the new one.
                mSentCheckPointEvents.clear();
                // The id and stop are recorded only after play(path) returns. An IOException
                // clears them below, since the load has already reset the player.
                play(audioTrack.getAudioFilePath());
                mCurrentlyPlayingAudio = audioTrack.getAudioAttachment().getAttachmentId();
                mTourStop              = audioTrack.getTourStop();

                sendGAEvent("start_audio", 0, mTourStop);
                for (OnPlayListener onPlayListener : new ArrayList<>(mOnPlayListeners))
                {
                    onPlayListener.onPlay();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                mCurrentlyPlayingAudio = -1;
                mTourStop              = null;
            }
        }
        updateAudioViewPlayButton();
        updateMediaNotification();
    }

    private void updateAudioViewPlayButton()
    {
        if (mAudioView != null && mAudioView.getAudioAttachment() != null && mCurrentlyPlayingAudio == mAudioView.getAudioAttachment().getAttachmentId())
        {
            mAudioView.setPlaying(getMediaPlayer().isPlaying());
        }
    }

    private void updateMediaNotification()
    {
        // Starts the media player service while audio plays and stops it otherwise; it is called
        // after pauses, loads, completion and focus changes.
        if (this.isPlaying())
        {
            MYTMediaPlayerService.start(MYTApplication.getContext());
        }
        else
        {
            MYTMediaPlayerService.stop(MYTApplication.getContext());
        }
    }

    private void requestAudioFocus()
    {
        AudioManager audioManager = (AudioManager) MYTApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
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
                // Resumes only audio that a focus loss paused; audio the user paused stays paused.
                if (mMediaPlayer == null || (mWasPlayingBeforeFocusLoss && !mMediaPlayer.isPlaying()))
                {
                    play();
                }
                // Cleared once used, so a later gain does not resume audio the user paused since.
                mWasPlayingBeforeFocusLoss = false;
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
                // Recorded before pausing. The player is paused directly rather than through
                // pause(), which would abandon focus and so prevent the gain callback that resumes
                // playback.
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
                    // Ducks to a tenth of full volume; the GAIN case sets it back to 1.0.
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
     * @param tourStop      The tour stop that contains the tour and version group ids
     */
    private void sendGAEvent(final String actionType, final long audioDuration, final MYTTourStop tourStop)
    {
        final String appId           = MYTApplication.getContext().getString(R.string.app_id);
        final String category        = "tour_media";
        final int tourVersionGroupId = tourStop.getTourVersionGroupId();
        final int tourStopVersionId  = tourStop.getVersionGroupId();
        // Example: with app id A, tour version group 12 and stop version group 34 the url is
        // /app/A/tour/12/stop/34/media; tourStop must be non-null.
        final String url             = String.format("/app/%s/tour/%s/stop/%s/media", appId, tourVersionGroupId, tourStopVersionId);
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
        // Truncates to a whole percent. Example: 45300 ms of 90000 ms is 50.33 percent, giving 50.
        // A checkpoint therefore matches any tick within its one-percent window, and a window that
        // no tick falls in is not reported.
        final double slidePositionProgress = (double) currentPosition / audioDurationInMS * 100;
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
            sendGAEvent(action, watchPercentage, mTourStop);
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
        // Truncates toward zero: 1999 ms gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(timeInMS);
    }

    // Listeners

    public interface TickListener
    {
        void onTick();

        void onCompleted();
    }

    public void addTickListener(@NonNull TickListener tickListener)
    {
        mTickListeners.add(tickListener);
    }

    public void removeTickListener(@NonNull TickListener tickListener)
    {
        mTickListeners.remove(tickListener);
    }

    public interface OnPlayListener
    {
        /**
         * Called after playPausePressed starts or resumes playback, but not when a focus gain
         * resumes it.
         */
        void onPlay();
    }

    public void addOnPlayListener(@NonNull OnPlayListener onPlayListener)
    {
        mOnPlayListeners.add(onPlayListener);
    }

    public void removeOnPlayListener(@NonNull OnPlayListener onPlayListener)
    {
        mOnPlayListeners.remove(onPlayListener);
    }
}
