/*
 * Lets MYTTourDetailsMediaMixin take a tour-level audio source from a view: the URL to play and
 * the tour it belongs to.
 */
package com.alsanix.android.ui.tourstop;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.eo.object.MYTTour;

/**
 * A tour's overview audio, as handed to MYTTourDetailsMediaMixin.playPausePressed.
 */
public interface MYTTourDetailsAudioTrack
{
    /**
     * Null when the tour has no audio preview.
     */
    @Nullable String getAudioUrl();

    @NonNull MYTTour getTour();
}
