/*
 * Shows the details of one tour passed in as a Parcelable extra and acts as listener for the
 * details fragment, the in-app billing helper, application-model property events and the coupon
 * dialog. onCreate builds a colour palette for the tour and stores it in the shared application
 * model, and the window and action-bar recolouring read it back from there. The
 * "event_tour_colors_loaded" event recolours again while the activity is started. Starting the
 * tour opens the stop screen for a result; each return from it clears stop notifications and the
 * model's current tour stops and geofences, and onStart does the same when the model still lists
 * geofences.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.dialog.MYTEnterCouponDialogFragment;
import com.alsanix.android.ui.tourdetails.MYTTourDetailsFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.billing.IabHelper;
import com.alsanix.android.util.billing.IabResult;
import com.alsanix.android.util.billing.Purchase;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTTourDetailsActivity extends MYTAbstractActivity implements MYTTourDetailsFragment.FragmentListener,
                                                                           IabHelper.OnIabPurchaseFinishedListener,
                                                                           JSAOnEventListener<JSAPropertyChangeEvent>,
                                                                           MYTEnterCouponDialogFragment.FragmentListener {


    /**
     * Extra key under which each builder below stores the tour and onCreate reads it back.
     */
    private static final String TOUR_EXTRA = "tour_extra";

    /**
     * Request code for intent while purchasing a new tour
     */
    private static final int PURCHASE_REQUEST_CODE = 101;

    // The tour resolved for this activity
    private MYTTour mTour;


    public static Intent startActivity(Activity activity, MYTTour tour) {
        Intent tourIntent = new Intent(activity, MYTTourDetailsActivity.class);
        // The cast selects the Parcelable overload of putExtra, which matches getParcelableExtra
        // in onCreate.
        tourIntent.putExtra(TOUR_EXTRA, (Parcelable) tour);
        activity.startActivity(tourIntent);
        return tourIntent;
    }


    /**
     * Starts the screen as the root of a fresh task: NEW_TASK with CLEAR_TASK drops every activity
     * the task held, so back from here leaves the task instead of returning to the caller.
     */
    public static Intent startActivityForDeepLink(@NonNull Activity activity, @NonNull MYTTour tour) {
        Intent intent = new Intent(activity, MYTTourDetailsActivity.class);
        intent.putExtra(TOUR_EXTRA, (Parcelable) tour);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        activity.startActivity(intent);
        return intent;
    }


    /**
     * Builds the same intent as startActivity without launching it, so the caller decides how and
     * when to start it.
     */
    @NonNull
    public static Intent createIntent(@NonNull Activity activity, @NonNull MYTTour tour) {

        Intent intent = new Intent(activity, MYTTourDetailsActivity.class);
        intent.putExtra(TOUR_EXTRA, (Parcelable) tour);
        return intent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tourdetails_activity);
        ButterKnife.bind(this, this);

        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_activity_tour_details);

        // Get tour from the passed in object
        mTour = getIntent().getParcelableExtra(TOUR_EXTRA);

        // The palette is stored in the application model; recolorViews and the action-bar
        // overrides fetch it from the model instead of keeping their own reference.
        final MYTColorPalette colorPalette = new MYTColorPalette(mTour, MYTApplication.getApplicationModel().getAppData());
        MYTApplication.getApplicationModel().setTourColorPalette(colorPalette);

        recolorViews();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterListener in onStop, so colour events reach this activity only
        // while it is started.
        MYTApplication.getApplicationModel().registerListener(this);
        invalidateOptionsMenu();

        // On return to the details screen, leftover tour notifications and tour state are cleared,
        // but only when the model still lists geofences.
        if (!MYTApplication.getApplicationModel().getCurrentTourGeofences().isEmpty()) {
            clearTourGeofences();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // On any result from the tour stop screen, the menu and the geofences are reset. RESULT_OK
        // also closes this screen.
        if (requestCode == MYTTourStopActivity.BACK_TO_TOUR_LIST_REQUEST_CODE) {
            invalidateOptionsMenu();
            clearTourGeofences();

            if (resultCode == Activity.RESULT_OK) {
                finish();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    private void recolorViews() {
        // If the model returns no palette, the background keeps its current colour; onEvent calls
        // this again when tour colours load.
        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mTour);
        if (colorPalette != null) {
            getWindow().getDecorView().setBackgroundColor(colorPalette.getBackgroundColor());
        }
    } // recolorViews()


    /**
     * Both overrides pass the tour's palette from the model to the superclass helpers, so the
     * action bar and its text use the tour's colours.
     */
    @Override
    protected void recolorActionBar() {
        recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false, mTour));
    }


    @Override
    protected void recolorActionBarText() {
        recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false, mTour));
    }


    @Override
    public void onEvent(JSAPropertyChangeEvent evt) {
        // Only this property name triggers work; every other property change from the model is
        // ignored, so the string must match the name the model fires.
        if (evt.getPropertyName().equals("event_tour_colors_loaded")) {
            recolorViews();
        }
    } // onEvent()


    /**
     * FragmentListener event to start tour
     */
    @Override
    public void startTour(MYTTour tour) {
        // Started for a result so onActivityResult can reset the menu and geofences when the stop
        // screen returns; the stop screen receives the tour's version group ID.
        MYTTourStopActivity.startActivityForResult(this, tour.mVersionGroupID);
    }


    @Override
    public MYTTour getTour() {
        return mTour;
    }


    @Override
    public void startPurchase(MYTTour tour) {
        // PURCHASE_REQUEST_CODE tags the billing flow; the helper reports the outcome to
        // onIabPurchaseFinished on this activity.
        MYTApplication.getIabHelper().launchPurchaseFlow(this,
                                                         tour.getSku(),
                                                         PURCHASE_REQUEST_CODE,
                                                         this);
    }


    @Override
    public void useCoupon(@NonNull MYTTour tour) {
        // The dialog receives the tour's version group ID as a string; a successful redemption
        // comes back through onCouponRedeemedSuccessfully.
        final MYTEnterCouponDialogFragment dialog = MYTEnterCouponDialogFragment.newInstance(String.valueOf(mTour.mVersionGroupID));
        dialog.setFragmentListener(this);
        dialog.show(getSupportFragmentManager(), MYTEnterCouponDialogFragment.TAG);
    }


    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // A failed purchase is only logged, and only when debugging is on; no state changes.
        if (result.isFailure()) {
            if (MYTApplication.isDebugging()) {
                JSALogUtil.d("Error purchasing: " + result);
            }

        } else if ((info.getSku().equals(mTour.getSku()))) { // Check that this is the purchase for this tour
            if (MYTApplication.isDebugging()) {
                JSALogUtil.d("Purchased       : " + result);
            }

            //refresh purchases
            MYTApplication.refreshPurchases();
        }
    }


    /**
     * Cancels the notification whose ID is each current geofence's unique ID, then sets the
     * model's current tour stops and geofence enablement to null.
     */
    private void clearTourGeofences() {
        // Clear existing tour geofences
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (MYTGeoFence geofence : MYTApplication.getApplicationModel().getCurrentTourGeofences()) {
            mNotificationManager.cancel(geofence.getUniqueId());
        }
        MYTApplication.getApplicationModel().setCurrentTourStops(null);
        MYTApplication.getApplicationModel().setCurrentTourGeofencesEnabled(null);
    }


    /**
     * Called when user has successfully redeemed the coupon
     */
    @Override
    public void onCouponRedeemedSuccessfully() {
        // The redemption is forwarded to the details fragment held in R.id.fragment, looked up in
        // the support fragment manager; if another fragment is there the call is dropped.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment instanceof MYTTourDetailsFragment) {
            final MYTTourDetailsFragment detailsFragment = (MYTTourDetailsFragment) fragment;
            detailsFragment.onCouponRedeemedSuccessfully();
        }
    }


}
