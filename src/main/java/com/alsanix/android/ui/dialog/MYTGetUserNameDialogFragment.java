/*
 * Prompts for a name in an alert dialog and passes it on through FragmentListener. The host sets
 * the listener, or onAttach takes the activity after a recreation. Pressing OK trims the text and
 * calls onNameEntered when anything is left; the dialog closes either way.
 */
package com.alsanix.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alsanix.android.R;

/**
 * Asks for the user's name and hands a non-empty name to the listener.
 */
public class MYTGetUserNameDialogFragment extends DialogFragment {

    /**
     * Null when neither the host nor the activity supplies one; OK then only closes the dialog.
     */
    private FragmentListener mFragmentListener;

    public static MYTGetUserNameDialogFragment newInstance() {
        return new MYTGetUserNameDialogFragment();
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // After a recreation the listener set by the host is gone; the host activity takes its
        // place when it is a listener.
        if (mFragmentListener == null && getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = View.inflate(getContext(), R.layout.dialog_get_user_name, null);
        // Captured as final so the OK listener reads the field's text at the moment of the press.
        final EditText nameEditText = (EditText) view.findViewById(R.id.user_name_edittext);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.share_quiz_score_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming first turns a name of only spaces into an empty one, which is
                        // dropped; "  abc " arrives as "abc".
                        final String name = nameEditText.getText().toString().trim();
                        if (!TextUtils.isEmpty(name) && mFragmentListener != null) {
                            // The standard positive button closes the dialog after this listener,
                            // whether or not a name was passed on.
                            mFragmentListener.onNameEntered(name);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public interface FragmentListener {
        void onNameEntered(String name);
    }
}
