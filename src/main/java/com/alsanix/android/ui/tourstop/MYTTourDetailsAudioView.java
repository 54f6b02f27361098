/*
 * Shows the state of a player owned by MYTTourDetailsMediaMixin. setMediaMixin must come before
 * updateView can show anything. setAudioData decides visibility and rebinds the mixin, and
 * setColors reads the palette of the tour stored there. The public setters and the exposed seek
 * bar let the playback side reflect its state here. Time labels go through formatTime as whole
 * minutes and zero-padded seconds.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin;
import com.alsanix.android.util.MYTColorPalette;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The tour's audio preview player on the details screen: play/pause button, elapsed time, seek bar
 * and total time. The view is its own track: a press hands it to the mixin's playPausePressed.
 * It is hidden when the tour has no audio preview.
 */
public class MYTTourDetailsAudioView extends LinearLayout implements MYTTourDetailsAudioTrack
{
    private ImageButton mPlayButton;
    private TextView    mElapsedTextView;
    private TextView    mDurationTextView;
    private SeekBar     mSeekBar;

    private MYTTour                  mTour;
    /**
     * Null whenever the tour is null or its preview is empty; this both hides the view and makes
     * play presses do nothing.
     */
    private String                   mAudioUrl;
    /**
     * Null until setMediaMixin; while it is null, presses are ignored and updateView returns
     * early.
     */
    private MYTTourDetailsMediaMixin mMediaMixin;

    public MYTTourDetailsAudioView(Context context)
    {
        super(context);
        init(context);
    }

    public MYTTourDetailsAudioView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.tourdetails_audio_view, this, true);
        mPlayButton = (ImageButton) findViewById(R.id.audio_play_button);
        mElapsedTextView = (TextView) findViewById(R.id.audio_elapsed_textview);
        mDurationTextView = (TextView) findViewById(R.id.audio_duration_textview);
        mSeekBar = (SeekBar) findViewById(R.id.audio_seekbar);

        mPlayButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mMediaMixin != null && mAudioUrl != null)
                {
                    // The view passes itself as the track, so the mixin reads the URL and the tour
                    // through getAudioUrl and getTour.
                    mMediaMixin.playPausePressed(MYTTourDetailsAudioView.this, true);
                }
            }
        });
        // Starts at 0:00 with a disabled seek bar and the play icon until a player reports
        // otherwise.
        resetView();
    }

    /**
     * Takes the tour's audio preview URL. The mixin may have been bound before the data arrived,
     * so it is bound again to pick up a tour that is already playing.
     */
    public void setAudioData(MYTTour tour)
    {
        mTour = tour;
        // TextUtils.isEmpty treats null and zero-length previews alike, so both leave the URL null
        // and hide the view.
        mAudioUrl = (tour == null || TextUtils.isEmpty(tour.getAudioPreview())) ? null : tour.getAudioPreview();
        setVisibility(mAudioUrl == null ? GONE : VISIBLE);
        if (mMediaMixin != null)
        {
            mMediaMixin.setAudioView(this);
        }
    }

    @Nullable
    @Override
    public String getAudioUrl()
    {
        return mAudioUrl;
    }

    @NonNull
    @Override
    public MYTTour getTour()
    {
        return mTour;
    }

    public void setMediaMixin(MYTTourDetailsMediaMixin mediaMixin)
    {
        mMediaMixin = mediaMixin;
    }

    public SeekBar getSeekBar()
    {
        return mSeekBar;
    }

    public void setPlayButtonEnabled(boolean enabled)
    {
        mPlayButton.setEnabled(enabled);
    }

    /**
     * Swaps both the icon and the accessibility description, so the button always announces the
     * action a press will take.
     */
    public void setPlaying(boolean playing)
    {
        mPlayButton.setImageResource(playing ? R.drawable.ic_tourdetails_audio_pause : R.drawable.ic_tourdetails_audio_play);
        mPlayButton.setContentDescription(getContext().getString(playing ? R.string.tourdetails_pause_audio : R.string.tourdetails_play_audio));
    }

    /**
     * A null time reads the player's position; a given time (the seek bar thumb while dragged)
     * is shown instead.
     */
    public void updateView(@Nullable Integer playTimeMs)
    {
        if (mMediaMixin == null)
        {
            return;
        }
        // For example, while the thumb is dragged to 45,000 ms the label reads 0:45, whatever the
        // player's own position is.
        int position = playTimeMs != null ? playTimeMs : mMediaMixin.getMediaPlayer().getCurrentPosition();
        int duration;
        // Any exception from getDuration is caught and shown as 0:00, so a player that cannot
        // report a duration does not break the update.
        try
        {
            duration = mMediaMixin.getMediaPlayer().getDuration();
        }
        catch (Exception e)
        {
            duration = 0;
        }
        mElapsedTextView.setText(formatTime(position));
        mDurationTextView.setText(formatTime(duration));
    }

    /**
     * Puts the labels at 0:00, disables the seek bar and shows the play icon; it does not touch
     * the mixin.
     */
    public void resetView()
    {
        mSeekBar.setProgress(0);
        mSeekBar.setEnabled(false);
        mElapsedTextView.setText(formatTime(0));
        mDurationTextView.setText(formatTime(0));
        setPlaying(false);
    }

    public void setColors()
    {
        // mTour is passed as set by setAudioData, and is null before that; with no palette the
        // layout's colours stay.
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mTour);
        if (colorPalette == null)
        {
            return;
        }
        // The secondary colour tints the button and the seek bar's progress, while the time labels
        // take the text colour.
        int color = colorPalette.getSecondaryColor();
        mPlayButton.setColorFilter(color);
        mSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mElapsedTextView.setTextColor(colorPalette.getTextColor());
        mDurationTextView.setTextColor(colorPalette.getTextColor());
    }

    /**
     * Minutes and seconds, e.g. 83,400 ms gives "1:23".
     */
    private static String formatTime(int timeMs)
    {
        // Seconds are the remainder after whole minutes: 83,400 ms is 83 whole seconds, minus 60
        // for the one minute, giving 23; minutes are not capped, so 3,600,000 ms reads 60:00.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs) - TimeUnit.MINUTES.toSeconds(minutes);
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
