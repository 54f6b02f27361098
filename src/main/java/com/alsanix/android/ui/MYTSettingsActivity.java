/*
 * Hosts the settings screen: it sets up the toolbar with an up button and acts as listener for the
 * settings fragment and the coupon dialog. When the fragment asks about fine location, the
 * activity reports an existing grant straight back or, if asked to, requests the permission. The
 * system's answer comes to onRequestPermissionsResult, which passes the outcome to the fragment
 * through handleLocationPermissionResult. If the user denied and Android will no longer show a
 * rationale, a snackbar offers to open the app's page in system settings.
 */
package com.alsanix.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.ui.dialog.MYTEnterCouponDialogFragment;
import com.alsanix.android.ui.settings.MYTSettingsFragment;
import com.alsanix.android.util.MYTPermissionUtil;

public class MYTSettingsActivity extends MYTAbstractActivity implements MYTSettingsFragment.FragmentListener,
                                                                          MYTEnterCouponDialogFragment.FragmentListener {

    /**
     * Ties the requestPermissions call in checkLocationPermission to its branch in
     * onRequestPermissionsResult; results with any other code go to the superclass.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 100;


    /**
     * Starts the settings screen from the given activity and returns the intent that was already
     * sent.
     */
    public static Intent startActivity(Activity activity) {
        Intent intent = new Intent(activity, MYTSettingsActivity.class);
        activity.startActivity(intent);
        return intent;
    }


    /**
     * Relaunches this screen in place: the zero transition arguments suppress the animation, and
     * the calling activity finishes after the new one starts, so one copy stays on the back stack
     * when the caller is this screen.
     */
    public static Intent restartActivity(Activity activity) {
        Intent intent = new Intent(activity, MYTSettingsActivity.class);
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
        activity.finish();

        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        ButterKnife.bind(this, this);

        setSupportActionBar(mToolbar);

        // The up arrow is enabled only if an action bar exists after the toolbar is installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_activity_settings);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // verifyPermissions reduces the per-permission grant codes to a single flag; only fine
            // location was requested under this code.
            boolean permissionGranted = MYTPermissionUtil.verifyPermissions(grantResults);

            handleLocationPermissionResult(permissionGranted);

            // A denial with no rationale to show means the user chose not to be asked again, so a
            // new request would not show a prompt; the snackbar points to system settings instead.
            if (!permissionGranted && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                handlePermissionPermanentlyDenied();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void checkLocationPermission(boolean requestPermission) {
        // Check if the Location permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // With requestPermission false, the method only reports an existing grant and does
            // nothing otherwise, so the fragment can check state without prompting the user.
            if (requestPermission) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }

        } else {
            // Permission is granted
            handleLocationPermissionResult(true);
        }
    }


    /**
     * Shows a long snackbar over the content view whose action opens this app's page in system
     * settings, where a permanently denied permission can still be granted by hand.
     */
    private void handlePermissionPermanentlyDenied() {
        // Display a SnackBar with a button to open Settings
        Snackbar.make(this.findViewById(android.R.id.content), R.string.msg_permission_permanently_denied, Snackbar.LENGTH_LONG)
                .setActionTextColor(ContextCompat.getColor(this, android.R.color.white))
                .setAction(R.string.title_activity_settings, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Open Settings activity to application settings
                        Intent settingsIntent = MYTPermissionUtil.getAppSettingsIntent(MYTSettingsActivity.this);
                        MYTSettingsActivity.this.startActivity(settingsIntent);
                    }
                }).show();
    }


    /**
     * Passes the outcome to the settings fragment held in R.id.fragment; if another fragment or
     * none is there, only the title is set.
     */
    private void handleLocationPermissionResult(boolean isEnabled) {

        // Pass the result on to the settings fragment if it is shown
        Fragment prefFragment = getFragmentManager().findFragmentById(R.id.fragment);
        if (prefFragment instanceof MYTSettingsFragment) {
            ((MYTSettingsFragment) prefFragment).handleLocationPermissionResult(isEnabled);
        }


        setTitle(R.string.title_activity_settings);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen instead of navigating to a parent; the item is still
        // passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Called when user presses enter coupon in settings view.
     */
    @Override
    public void showEnterCouponDialog() {
        // The activity registers itself as listener, so the dialog's success arrives in
        // onCouponRedeemedSuccessfully below; the tag names the dialog in the support fragment
        // manager.
        final MYTEnterCouponDialogFragment dialog = MYTEnterCouponDialogFragment.newInstance();
        dialog.setFragmentListener(this);
        dialog.show(getSupportFragmentManager(), MYTEnterCouponDialogFragment.TAG);
    }


    /**
     * Called when the user has successfully redeemed a coupon code.
     */
    @Override
    public void onCouponRedeemedSuccessfully() {
    }


}
