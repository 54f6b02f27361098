/*
 * Plays the audio of a single tour stop, the same way MYTTourDetailsAudioView does for a tour.
 * setAudioData takes the stop and its audio attachment, and the play button hands the view to
 * MYTMediaMixin. updateView, setPlaying and resetView show the player's state. Unlike the details
 * view, it binds itself to the application-wide media player mixin on the first press if it has no
 * mixin yet, and it enables its seek bar on the first update. The transcript button opens the
 * transcript by finding the hosting MYTTourStopActivity through the context chain.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.util.MYTColorPalette;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A tour stop's audio player: play/pause button, elapsed time, seek bar, total time and a
 * transcript button. The view is its own track: a press hands it to the mixin's playPausePressed.
 * It is hidden when the stop has no audio.
 */
public class MYTTourStopAudioView extends LinearLayout implements MYTTourStopAudioTrack
{
    private ImageButton mPlayButton;
    private TextView    mElapsedTextView;
    private TextView    mDurationTextView;
    private SeekBar     mSeekBar;
    private Button      mTranscriptButton;

    private MYTTourStop           mTourStop;
    /**
     * Comes from the stop's getTourStopAudio; null hides the view and makes the play button do
     * nothing.
     */
    private MYTTourStopAttachment mAudioAttachment;
    /**
     * Null until setMediaMixin; updateView does nothing while it is null.
     */
    private MYTMediaMixin         mMediaMixin;

    public MYTTourStopAudioView(Context context)
    {
        super(context);
        init(context);
    }

    public MYTTourStopAudioView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.tourstop_audio_view, this, true);
        mPlayButton = (ImageButton) findViewById(R.id.tourstop_audio_play_button);
        mElapsedTextView = (TextView) findViewById(R.id.tourstop_audio_elapsed_textview);
        mDurationTextView = (TextView) findViewById(R.id.tourstop_audio_duration_textview);
        mSeekBar = (SeekBar) findViewById(R.id.tourstop_audio_seekbar);
        mTranscriptButton = (Button) findViewById(R.id.tourstop_audio_transcript_button);

        mPlayButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mAudioAttachment == null)
                {
                    return;
                }
                // A view the player has not been bound to yet binds itself first, so the player
                // updates this view.
                if (mMediaMixin == null)
                {
                    MYTApplication.getMediaPlayerMixin().setAudioView(MYTTourStopAudioView.this);
                }
                mMediaMixin.playPausePressed(MYTTourStopAudioView.this, true);
            }
        });

        mTranscriptButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A view hosted by any other activity finds none, and the click does nothing.
                final MYTTourStopActivity activity = findTourStopActivity();
                if (activity != null)
                {
                    activity.showAudioTranscript();
                }
            }
        });
        // Starts at 0:00 with a disabled seek bar and the play icon.
        resetView();
    }

    /**
     * Takes the stop's first audio attachment. The view hides itself when the stop has none.
     */
    public void setAudioData(MYTTourStop stop)
    {
        mTourStop = stop;
        // The stop is dereferenced here, so callers must pass a non-null stop.
        mAudioAttachment = stop.getTourStopAudio();
        setVisibility(mAudioAttachment == null ? GONE : VISIBLE);
    }

    public void hideTranscriptButton()
    {
        mTranscriptButton.setVisibility(GONE);
    }

    @Nullable
    @Override
    public String getAudioFilePath()
    {
        // The stop builds the path from the attachment; with no attachment, null is returned
        // without asking the stop.
        return mAudioAttachment == null ? null : mTourStop.getFilePath(mAudioAttachment);
    }

    @Nullable
    @Override
    public MYTTourStopAttachment getAudioAttachment()
    {
        return mAudioAttachment;
    }

    @NonNull
    @Override
    public MYTTourStop getTourStop()
    {
        return mTourStop;
    }

    public void setMediaMixin(MYTMediaMixin mediaMixin)
    {
        mMediaMixin = mediaMixin;
    }

    public SeekBar getSeekBar()
    {
        return mSeekBar;
    }

    public void setPlaying(boolean playing)
    {
        // Swaps both the icon and the accessibility description to match the action the next press
        // will take.
        mPlayButton.setImageResource(playing ? R.drawable.ic_audio_pause : R.drawable.ic_audio_play);
        mPlayButton.setContentDescription(getContext().getString(playing ? R.string.pause : R.string.play));
    }

    /**
     * Called only for the active track. A null time reads the player's position; a given time
     * (the seek bar thumb while dragged) is shown instead.
     */
    public void updateView(@Nullable Integer playTimeMs)
    {
        if (mMediaMixin == null)
        {
            return;
        }
        // For example, a thumb dragged to 125,000 ms shows 2:05 while the duration label still
        // comes from the player.
        int position = playTimeMs != null ? playTimeMs : mMediaMixin.getMediaPlayer().getCurrentPosition();
        mElapsedTextView.setText(formatTime(position));
        mDurationTextView.setText(formatTime(mMediaMixin.getMediaPlayer().getDuration()));
        // The player enables the bar only when it binds this view; a track started here enables
        // it on its first update.
        mSeekBar.setEnabled(true);
    }

    /**
     * Disables the seek bar again; the next updateView for the active track re-enables it.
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
        // The palette is requested without a tour, unlike in the details audio view.
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if (colorPalette == null)
        {
            return;
        }
        // One text colour covers the button, the seek bar progress and both labels; only the
        // transcript button takes the link colour.
        int color = colorPalette.getTextColor();
        mPlayButton.setColorFilter(color);
        mSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mElapsedTextView.setTextColor(color);
        mDurationTextView.setTextColor(color);
        mTranscriptButton.setTextColor(colorPalette.getLinkColor());
    }

    /**
     * The view's context may be wrapped, e.g. by a theme wrapper.
     */
    @Nullable
    private MYTTourStopActivity findTourStopActivity()
    {
        Context context = getContext();
        // Each pass unwraps one ContextWrapper layer. An Activity is itself a ContextWrapper, so
        // it is tested before unwrapping, and a chain that ends in a plain Context gives null.
        while (context instanceof ContextWrapper)
        {
            if (context instanceof MYTTourStopActivity)
            {
                return (MYTTourStopActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Minutes and seconds, e.g. 83,400 ms gives "1:23".
     */
    private static String formatTime(int timeMs)
    {
        // For example, 605,000 ms gives 10 minutes and 605 − 600 = 5 seconds, shown as 10:05.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs) - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
