/*
 * Builds a share dialog for one tour stop. newInstance stores the stop in the fragment arguments,
 * and onCreateDialog rebuilds a plain-text ACTION_SEND intent from it. It then asks the package
 * manager which activities accept that intent and lists their labels. Picking a row pins the
 * intent to that activity and starts it directly, without the system chooser. When no activity
 * matches, the dialog shows a message and only the cancel button.
 */
package com.alsanix.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTourStop;

import java.util.List;

/**
 * Lets the user pick an app that takes text and shares the tour stop's name and description with
 * it.
 */
public class MYTShareSelectionDialogFragment extends DialogFragment {
    /**
     * Argument key that newInstance writes the stop under and onCreateDialog reads it back from,
     * so both must use this same key.
     */
    private static final String EXTRA_TOUR_STOP = "extra_tour_stop";

    public static MYTShareSelectionDialogFragment newInstance(MYTTourStop tourStop) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_TOUR_STOP, tourStop);
        MYTShareSelectionDialogFragment fragment = new MYTShareSelectionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The stop is read from the arguments, which the fragment framework restores, so the
        // dialog can be rebuilt after the fragment is recreated.
        final Intent shareIntent = buildShareIntent((MYTTourStop) getArguments().getParcelable(EXTRA_TOUR_STOP));

        final PackageManager packageManager = getContext().getPackageManager();
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(shareIntent, 0);
        // appNames[i] is the label of apps.get(i), so the row index passed to the click listener
        // picks the matching ResolveInfo.
        final CharSequence[] appNames = new CharSequence[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            appNames[i] = apps.get(i).loadLabel(packageManager);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.share_stop_title)
                .setNegativeButton(android.R.string.cancel, null);

        if (apps.isEmpty()) {
            builder.setMessage(R.string.share_no_apps);
        } else {
            builder.setItems(appNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ResolveInfo app = apps.get(which);
                    // Setting the package and class makes the intent explicit, so it goes straight
                    // to the picked activity; the one intent built above is reused for whichever
                    // row is tapped.
                    shareIntent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                    startActivity(shareIntent);
                }
            });
        }
        return builder.create();
    }

    /**
     * The stop's name, then its description as plain text.
     */
    private static Intent buildShareIntent(MYTTourStop tourStop) {
        final StringBuilder text = new StringBuilder(tourStop.getName());
        if (tourStop.hasDescription()) {
            text.append("\n\n").append(Html.fromHtml(tourStop.getPointDescription()).toString().trim());
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, tourStop.getName());
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        return intent;
    }
}
