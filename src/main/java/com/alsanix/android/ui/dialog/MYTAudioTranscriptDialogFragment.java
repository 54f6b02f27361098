/*
 * Builds an alert dialog for one tour stop passed in the fragment arguments. newInstance parcels
 * the stop, and onCreateDialog reads it back, titles the dialog with the stop's name and shows the
 * transcript rendered from HTML, with an OK button that only closes it.
 */
package com.alsanix.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTTextUtil;

/**
 * Shows the audio transcript of a tour stop.
 */
public class MYTAudioTranscriptDialogFragment extends DialogFragment {
    private static final String EXTRA_TOUR_STOP = "extra_tour_stop";

    public static MYTAudioTranscriptDialogFragment newInstance(MYTTourStop tourStop) {
        Bundle args = new Bundle();
        // Fragment arguments survive recreation, so the stop is still there when the dialog is
        // rebuilt.
        args.putParcelable(EXTRA_TOUR_STOP, tourStop);
        MYTAudioTranscriptDialogFragment fragment = new MYTAudioTranscriptDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back under the same key that newInstance used.
        final MYTTourStop tourStop = getArguments().getParcelable(EXTRA_TOUR_STOP);

        // The transcript may hold HTML, like the stop description.
        return new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.audio_transcript_title_s, tourStop.getName()))
                .setMessage(Html.fromHtml(tourStop.getAudioTranscript(), null, new MYTTextUtil.UnorderedListTagHandler()))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
