/*
 * Checks a coupon code typed into an alert dialog and records its effect in the application model.
 * onCreateDialog inflates the field and the error text, onStart attaches the redeem button's
 * listener, and redeemCoupon checks the trimmed code with CouponRedeemer.redeem. On success it
 * marks the app-wide coupon or the chosen tour as used, tells the listener and dismisses. On
 * failure it shows the error text and leaves the dialog open.
 */
package com.alsanix.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.billing.CouponRedeemer;

/**
 * Asks for a coupon code and has it checked. A refused code is said so in the dialog, which stays
 * open. An accepted code unlocks one tour (newInstance with its version group id) or, without a
 * tour, every tour (the app-wide coupon); the listener is told and the dialog closes.
 */
public class MYTEnterCouponDialogFragment extends DialogFragment {

    public static final String TAG = "MYTEnterCouponDialogFragment";

    /**
     * Stored as a string and parsed to an int in redeemCoupon.
     */
    private static final String TOUR_VERSION_GROUP_ID_EXTRA = "tour_version_group_id_extra";

    /**
     * Set by the host through setFragmentListener or filled from the activity in onAttach; while
     * it is null, a success is only recorded in the model.
     */
    private FragmentListener mFragmentListener;
    private EditText mCouponEditText;
    private TextView mErrorTextView;

    /**
     * Has no arguments, so a redeemed code counts as the app-wide coupon.
     */
    public static MYTEnterCouponDialogFragment newInstance() {
        return new MYTEnterCouponDialogFragment();
    }

    public static MYTEnterCouponDialogFragment newInstance(String tourVersionGroupId) {
        MYTEnterCouponDialogFragment fragment = new MYTEnterCouponDialogFragment();
        Bundle args = new Bundle();
        args.putString(TOUR_VERSION_GROUP_ID_EXTRA, tourVersionGroupId);
        fragment.setArguments(args);
        return fragment;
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
        final View view = View.inflate(getContext(), R.layout.dialog_enter_coupon, null);
        mCouponEditText = (EditText) view.findViewById(R.id.coupon_edittext);
        mErrorTextView = (TextView) view.findViewById(R.id.coupon_error_textview);

        // The positive button gets its listener in onStart, so a refused code keeps the dialog open.
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.enter_coupon)
                .setView(view)
                .setPositiveButton(R.string.redeem_coupon, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, so its buttons exist from here on. Replacing the
        // positive button's click listener skips the dismiss an AlertDialog button would otherwise
        // do.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemCoupon();
            }
        });
    }

    private void redeemCoupon() {
        // Surrounding spaces are dropped before the check, so " ABC " is checked as "ABC".
        String code = mCouponEditText.getText().toString().trim();
        if (!CouponRedeemer.redeem(code)) {
            // The dialog stays open, so the code can be edited and redeemed again.
            mErrorTextView.setVisibility(View.VISIBLE);
            return;
        }

        // getArguments is null after the no-argument newInstance, which leads to the app-wide
        // branch.
        String tourVersionGroupId = getArguments() == null ? null : getArguments().getString(TOUR_VERSION_GROUP_ID_EXTRA);
        if (tourVersionGroupId == null) {
            MYTApplication.getApplicationModel().setHasUsedAppWideCoupon(true);
        } else {
            // Example: "42" is parsed to 42 and that tour is looked up; an unknown id records
            // nothing but still counts as a success below.
            MYTTour tour = MYTApplication.getApplicationModel().getTour(Integer.parseInt(tourVersionGroupId));
            if (tour != null) {
                tour.setUsedCoupon(true);
                MYTApplication.getApplicationModel().notifyTourUpdated(tour);
            }
        }

        if (mFragmentListener != null) {
            mFragmentListener.onCouponRedeemedSuccessfully();
        }
        // Dismissed only on success, because every refused code has already returned.
        dismiss();
    }

    public interface FragmentListener {
        void onCouponRedeemedSuccessfully();
    }
}
