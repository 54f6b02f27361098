/*
 * Debug screen with three tabs over a view pager: active geofences, fence events and a map. The
 * tabs take their colors from the palette, and an options menu item shows whether location updates
 * are fast or slow. The activity registers as a geofence log listener in onCreate and removes
 * itself in onDestroy. When onLocationListenerUpdated reports a new rate, the flag is stored and
 * the menu is invalidated, so that onCreateOptionsMenu rebuilds it with the new title.
 */
package com.alsanix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceActiveLogFragment;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceLogListener;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceMapFragment;
import com.alsanix.android.util.MYTColorPalette;

import nz.co.jsalibrary.android.app.JSAFragmentPagerAdapter;

public class MYTGeofenceLogActivity extends MYTAbstractActivity implements MYTGeofenceLogListener {

    @BindView(R.id.tabs)
    TabLayout mTabs;

    @BindView(R.id.content_pager)
    ViewPager mViewPager;

    private PagerAdapter mAdapter;

    /**
     * Starts false, so the menu reads "SLOW" until the listener reports a rate.
     */
    private boolean mFasterLocationUpdates = false;

    public static void start(Context context) {
        Intent starter = new Intent(context, MYTGeofenceLogActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geofence_log_activity);

        // Binding must come before setSupportActionBar, because the binding is what fills
        // mToolbar.
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);

        mAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);

        // With three pages, a limit of 3 keeps every tab's fragment alive; from tab 0, pages 1 and
        // 2 both fall within the limit.
        mViewPager.setOffscreenPageLimit(3);
        mTabs.setupWithViewPager(mViewPager);

        // The palette is read once here, so tab colors do not follow later palette events the way
        // the toolbar does.
        recolorViews();

        // Add listener
        MYTApplication.getApplicationModel().addGeofenceLogListener(this);
    }

    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        if (colorPalette != null) {
            final int actionBarTextColor = colorPalette.getActionBarTextColor();
            // Normal and selected text use the same color, so only the indicator marks the
            // selected tab.
            mTabs.setTabTextColors(actionBarTextColor, actionBarTextColor);
            mTabs.setSelectedTabIndicatorColor(actionBarTextColor);
            mTabs.setBackgroundColor(colorPalette.getTitleBarColor());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        MYTApplication.getApplicationModel().removeGeofenceLogListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.geofence_logs, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_location_updates_rate);
        // The title reflects the last rate reported through onLocationListenerUpdated.
        menuItem.setTitle(mFasterLocationUpdates ? "FAST" : "SLOW");

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Geofence events need no handling in this activity.
     */
    @Override
    public void onGeofenceEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent) {

    }

    @Override
    public void onLocationListenerUpdated(boolean fastUpdates) {
        mFasterLocationUpdates = fastUpdates;
        // Invalidating the menu causes onCreateOptionsMenu to run again with the new flag.
        invalidateOptionsMenu();
    }

    private static class PagerAdapter extends JSAFragmentPagerAdapter {

        PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 must stay aligned with getPageTitle and getCount.
            switch (position) {
                case 0:
                    return MYTGeoFenceActiveLogFragment.newInstance();
                case 1:
                    return MYTGeoFenceEventFragment.newInstance();
                case 2:
                    return MYTGeofenceMapFragment.newInstance();
                default:
                    throw new IllegalArgumentException("Unsupported tab position: " + position);
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of cases handled in getItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Active";
                case 1:
                    return "Fence Events";
                case 2:
                    return "Map";
                default:
                    throw new IllegalArgumentException("No title set for position: " + position);
            }
        }
    }
}
