/*
 * Displays one geofence handed over in the launching intent. buildIntent parcels it into an
 * intent, and onCreate reads it back, puts its title in the toolbar and in a text view, and shows
 * its body below. The toolbar's up arrow closes the screen.
 */
package com.alsanix.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;

/**
 * Shows an app geofence opened from its notification: its title and body.
 */
public class MYTGeoFenceActivity extends MYTAbstractActivity {

    private static final String EXTRA_GEOFENCE = "extra_geofence";

    /**
     * Puts the geofence into the given intent and returns that intent.
     */
    @NonNull
    public static Intent buildIntent(@NonNull Intent intent, @NonNull MYTDbGeoFence geofence) {
        // The cast selects the Parcelable overload of putExtra, so the geofence travels parcelled;
        // onCreate reads it back with getParcelableExtra under the same key.
        intent.putExtra(EXTRA_GEOFENCE, (Parcelable) geofence);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geofence_activity);

        // Binding before setSupportActionBar fills mToolbar from the layout just set.
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final MYTDbGeoFence geofence = getIntent().getParcelableExtra(EXTRA_GEOFENCE);

        setTitle(geofence.getTitle());
        ((TextView) findViewById(R.id.geofence_title_textview)).setText(geofence.getTitle());
        ((TextView) findViewById(R.id.geofence_body_textview)).setText(geofence.getGeofenceBody());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
