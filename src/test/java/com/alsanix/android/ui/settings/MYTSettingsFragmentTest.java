/*
 * Robolectric tests that drive the settings screen by tapping rows of its preference list and then
 * check the effect elsewhere. They cover three effects: the chosen text size reaching the tour
 * details description, the location alerts switch following the permission answer, and the coupon
 * row opening the coupon dialog. Each test builds its own activity. Rows are addressed by fixed
 * list positions, so the position constants must follow the order of the preference screen.
 */
package com.alsanix.android.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.ui.MYTSettingsActivity;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.dialog.MYTEnterCouponDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTSettingsFragmentTest {

    /**
     * List positions of the tapped rows in the preference screen; reordering the screen's
     * preferences breaks these taps without any compile error.
     */
    private static final int TEXT_SIZE_POSITION = 0;
    private static final int LOCATION_ALERTS_POSITION = 1;
    private static final int ENTER_COUPON_POSITION = 4;
    private static final String[] LOCATION_PERMISSION = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * The settings fragment is a framework PreferenceFragment, so it is found through
     * getFragmentManager, not through the support manager used for the coupon dialog.
     */
    private static PreferenceFragment getSettingsFragment(MYTSettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Taps the row at the given position of the settings list.
     */
    private static void tapPreference(PreferenceFragment fragment, int position) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // The parent and view arguments are null and the id is 0; the screen resolves the row from
        // the position alone, as if the user had tapped it.
        screen.onItemClick(null, null, position, 0);
    }

    @Test
    public void chosenTextSizeReachesTourDetailsDescription() {
        MYTSettingsActivity settings = Robolectric.buildActivity(MYTSettingsActivity.class).setup().get();
        tapPreference(getSettingsFragment(settings), TEXT_SIZE_POSITION);
        // Lets the dialog window attach, as it is on screen before the user can pick.
        shadowOf(Looper.getMainLooper()).idle();

        // The size list dialog: the third entry is "Large".
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 and id 2 pick the third row of the dialog's list.
        sizes.performItemClick(null, 2, 2);
        // The choice is stored when the dismissed dialog reports back.
        shadowOf(Looper.getMainLooper()).idle();

        // The details screen is opened through its own start method and the intent recorded by the
        // shadow, so nothing in this test hands the size to the details screen directly.
        MYTTourDetailsActivity.startActivity(settings, MYTApplication.getApplicationModel().getTour(101));
        MYTTourDetailsActivity details = Robolectric.buildActivity(MYTTourDetailsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        TextView description = (TextView) details.findViewById(R.id.tour_description_textview);
        // Both sides are float pixel sizes from dimension resources, compared with a 0.01
        // tolerance.
        assertEquals(details.getResources().getDimension(R.dimen.application_text_large), description.getTextSize(), 0.01f);
    }

    @Test
    public void locationAlertsFollowThePermissionAnswer() {
        MYTSettingsActivity settings = Robolectric.buildActivity(MYTSettingsActivity.class).setup().get();
        PreferenceFragment fragment = getSettingsFragment(settings);
        SwitchPreference alerts = (SwitchPreference) fragment.findPreference(MYTApplicationModel.GEOFENCES_ENABLED_PREFERENCE);

        // Refused: the switch stays off.
        tapPreference(fragment, LOCATION_ALERTS_POSITION);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // The result carries the request code the activity itself used, so the activity matches it
        // to its own request; a refusal must leave both the switch and the model flag off.
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode,
                LOCATION_PERMISSION, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(alerts.isChecked());
        assertFalse(MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled());

        // Granted: the switch turns on.
        tapPreference(fragment, LOCATION_ALERTS_POSITION);
        // Granting in the shadow application as well makes any later permission check agree with
        // the granted result passed next.
        shadowOf(settings.getApplication()).grantPermissions(LOCATION_PERMISSION);
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode,
                LOCATION_PERMISSION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(alerts.isChecked());
        assertTrue(MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled());
    }

    @Test
    public void startMethodOpensSettingsWhereCouponEntryOpensTheCouponDialog() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Starting through the static start method checks that the intent it builds opens the
        // settings screen.
        MYTSettingsActivity.startActivity(caller);
        MYTSettingsActivity settings = Robolectric.buildActivity(MYTSettingsActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();

        tapPreference(getSettingsFragment(settings), ENTER_COUPON_POSITION);
        shadowOf(Looper.getMainLooper()).idle();
        // The coupon dialog is a support fragment, found by its tag in the support fragment
        // manager once the looper has run the commit.
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag(MYTEnterCouponDialogFragment.TAG));
    }
}
