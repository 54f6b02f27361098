/*
 * Loads the settings screen from XML and attaches behaviour to three entries by key. Turning
 * location alerts on is vetoed and handed to the activity's permission check, which later sets the
 * switch through handleLocationPermissionResult. Turning them off goes through normally. A
 * language change is saved by hand before the activity restarts, and the coupon entry opens a
 * dialog through the listener.
 */
package com.alsanix.android.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.ui.MYTSettingsActivity;
import com.alsanix.android.util.MYTUtil;

/**
 * The settings screen (res/xml/preferences.xml). Location alerts are only turned on once the
 * location permission is granted; the host activity asks for it and reports back through
 * handleLocationPermissionResult. The host activity must implement FragmentListener.
 */
public class MYTSettingsFragment extends PreferenceFragment {

    /**
     * Key of the coupon entry, which must match the key in the preferences XML or findPreference
     * returns null.
     */
    private static final String ENTER_COUPON_PREFERENCE = "enter_coupon_preference";

    private FragmentListener mFragmentListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Set in onAttach, which runs before onCreate attaches the handlers that use the listener.
        if (activity instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findPreference calls below, which look entries up in the hierarchy
        // loaded here.
        addPreferencesFromResource(R.xml.preferences);

        findPreference(MYTApplicationModel.GEOFENCES_ENABLED_PREFERENCE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    // The switch stays as it is; handleLocationPermissionResult sets it from the
                    // permission answer.
                    mFragmentListener.checkLocationPermission(true);
                    return false;
                }
                // Turning alerts off needs no check, so returning true lets the preference store
                // false at once.
                return true;
            }
        });

        findPreference(MYTUtil.LANGUAGE_PREFERENCE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is stored before the restart, so the new screen loads in the new
                // language.
                ((ListPreference) preference).setValue((String) newValue);
                MYTSettingsActivity.restartActivity(getActivity());
                // Returning false keeps the framework from storing the value a second time, since
                // setValue already did.
                return false;
            }
        });

        findPreference(ENTER_COUPON_PREFERENCE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mFragmentListener.showEnterCouponDialog();
                // True marks the click as handled.
                return true;
            }
        });
    }

    /**
     * Turns location alerts on when the permission was granted, and off when it was not.
     */
    public void handleLocationPermissionResult(boolean isEnabled) {
        ((SwitchPreference) findPreference(MYTApplicationModel.GEOFENCES_ENABLED_PREFERENCE)).setChecked(isEnabled);
    }

    public interface FragmentListener {
        void checkLocationPermission(boolean requestPermission);

        void showEnterCouponDialog();
    }
}
