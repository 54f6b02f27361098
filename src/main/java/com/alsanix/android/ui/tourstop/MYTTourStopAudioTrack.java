/*
 * Gives MYTMediaMixin what it needs from a stop's audio view: the local file to play, the
 * attachment it comes from and the stop that owns it.
 */
package com.alsanix.android.ui.tourstop;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;

/**
 * A tour stop's audio attachment, as handed to MYTMediaMixin.playPausePressed.
 */
public interface MYTTourStopAudioTrack
{
    /**
     * The local file of the audio attachment, or null when there is none.
     */
    @Nullable String getAudioFilePath();

    @Nullable MYTTourStopAttachment getAudioAttachment();

    @NonNull MYTTourStop getTourStop();
}
