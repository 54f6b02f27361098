/*
 * Fills a list view with the names of the tours from the application model and, on a tap, opens
 * the details screen of the tour at that position.
 */
package com.alsanix.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the tours of the app model by name and opens the tour details screen of the
 * one tapped.
 */
public class MYTTourListActivity extends MYTAbstractActivity {

    /**
     * Holds the tours in the same order as the adapter's names, so one list position indexes both.
     */
    private List<MYTTour> mTours;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tourlist_activity);
        ButterKnife.bind(this, this);

        setSupportActionBar(mToolbar);
        setTitle(R.string.app_name);

        mTours = MYTApplication.getApplicationModel().getTours();
        // The adapter shows plain strings, one simple_list_item_1 row per tour; an empty tour list
        // gives an empty list.
        List<String> names = new ArrayList<>();
        for (MYTTour tour : mTours) {
            names.add(tour.mName);
        }

        ListView listView = (ListView) findViewById(R.id.tour_listview);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is a row of the adapter built from mTours, so it is a valid index into
                // mTours.
                MYTTourDetailsActivity.startActivity(MYTTourListActivity.this, mTours.get(position));
            }
        });
    }
}
