/*
 * Flattens the stops from setStops into Entry rows, each carrying its top-level index and sub-stop
 * index, and shows them through the inner NavigationAdapter. Selection lives in mSelectedIndex and
 * mSelectedSubStop, set by setSelected and setSelectedSubStop. Every change runs updateView, which
 * does nothing until onCreateView has created the list. A tapped row is turned back into a
 * goToStop or goToSubStop call on the host, using the same indices.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTColorPalette;

import java.util.ArrayList;
import java.util.List;

/**
 * The tour's stop list, each top-level stop followed by its sub-stops, in the drawer or side pane
 * of the tour stop screen. It is declared in the layout, so it takes its listener from the host
 * activity, which must implement FragmentListener. The stops may arrive before or after its view.
 */
public class MYTTourStopNavigationFragment extends Fragment {

    private FragmentListener mFragmentListener;
    private ListView mListView;
    /**
     * Created with the fragment, so entries set before the view exists are shown once the list
     * takes the adapter.
     */
    private final NavigationAdapter mAdapter = new NavigationAdapter();

    private List<MYTTourStop> mStops = new ArrayList<>();
    /**
     * One entry per list row, in row order, so a row position indexes it directly.
     */
    private final List<Entry> mEntries = new ArrayList<>();

    /** The top-level stop shown, or the parent of the sub-stop shown */
    private int mSelectedIndex;
    /** The sub-stop shown, null outside sub-stop mode */
    @Nullable private MYTTourStop mSelectedSubStop;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tourstop_navigation_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.tourstop_navigation_listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClicked(mEntries.get(position));
            }
        });
        updateView();
        return view;
    }

    /**
     * The list is the activity's own, refilled in place before each call.
     */
    public void setStops(List<MYTTourStop> stops) {
        mStops = stops;

        mEntries.clear();
        for (int i = 0; i < stops.size(); i++) {
            // For example, stop A with sub-stops a1 and a2, followed by stop B, gives the rows
            // A(0,-1), a1(0,0), a2(0,1), B(1,-1).
            mEntries.add(new Entry(stops.get(i), i, -1));
            final List<MYTTourStop> subStops = stops.get(i).getSubStops();
            for (int j = 0; j < subStops.size(); j++) {
                mEntries.add(new Entry(subStops.get(j), i, j));
            }
        }
        updateView();
    }

    /**
     * Called on every update of the activity, also in sub-stop mode, so the sub-stop highlight is
     * only cleared once the activity has left that mode.
     */
    public void setSelected(int topLevelIndex) {
        mSelectedIndex = topLevelIndex;
        if (!mFragmentListener.isShowingSubStops()) {
            mSelectedSubStop = null;
        }
        updateView();
    }

    public void setSelectedSubStop(MYTTourStop subStop) {
        mSelectedSubStop = subStop;
        updateView();
    }

    private void updateView() {
        // There is no list before onCreateView, which calls this again once the list exists.
        if (mListView == null) {
            return;
        }

        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if (colorPalette != null) {
            mListView.setBackgroundColor(colorPalette.getBackgroundColor());
        }
        // Rows are rebuilt from the current entries and selection, including the highlights and
        // the palette colours.
        mAdapter.notifyDataSetChanged();
    }

    private void onEntryClicked(Entry entry) {
        if (entry.mSubStopIndex == -1) {
            // The stop already shown only closes the drawer.
            if (entry.mTopLevelIndex == mSelectedIndex && !mFragmentListener.isShowingSubStops()) {
                mFragmentListener.closeDrawer();
            } else {
                mFragmentListener.goToStop(entry.mTopLevelIndex);
            }
        } else {
            // A sub-stop of another stop first moves to that stop's page, so the sub-stop opens
            // over its own parent.
            if (entry.mTopLevelIndex != mSelectedIndex) {
                mFragmentListener.goToStop(entry.mTopLevelIndex);
            }
            // The top-level index was recorded when the entries were built, so mStops must still
            // hold the same stops in the same order.
            mFragmentListener.goToSubStop(mStops.get(entry.mTopLevelIndex), entry.mSubStopIndex);
        }
    }

    private boolean isSelected(Entry entry) {
        if (entry.mSubStopIndex == -1) {
            // A top-level row is highlighted only when no sub-stop is selected, so a parent and
            // its sub-stop are never both marked.
            return mSelectedSubStop == null && entry.mTopLevelIndex == mSelectedIndex;
        }
        // The shown sub-stop may be another copy of the same stop, so it is matched by id.
        return mSelectedSubStop != null && mSelectedSubStop.getVersionGroupId() == entry.mStop.getVersionGroupId();
    }

    /**
     * A row of the list: a top-level stop (sub-stop index -1) or one of its sub-stops.
     */
    private static class Entry {
        final MYTTourStop mStop;
        final int mTopLevelIndex;
        final int mSubStopIndex;

        Entry(MYTTourStop stop, int topLevelIndex, int subStopIndex) {
            mStop = stop;
            mTopLevelIndex = topLevelIndex;
            mSubStopIndex = subStopIndex;
        }
    }

    private class NavigationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Entry getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) convertView;
            if (row == null) {
                row = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.tourstop_navigation_row, parent, false);
            }

            final Entry entry = getItem(position);
            final int padding = getResources().getDimensionPixelSize(R.dimen.tourstop_navigation_row_padding);
            // Sub-stops are indented under their parent.
            row.setPadding(entry.mSubStopIndex == -1 ? padding : padding * 3, padding, padding, padding);
            row.setText(entry.mStop.getName());

            final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
            if (colorPalette != null) {
                row.setTextColor(colorPalette.getTextColor());
            }
            if (isSelected(entry)) {
                // Without a palette, the selection falls back to light grey and the text keeps the
                // layout's colour.
                row.setBackgroundColor(colorPalette != null ? colorPalette.getDividerColor() : Color.LTGRAY);
            } else {
                // Set explicitly because a recycled row may still carry an earlier highlight.
                row.setBackgroundColor(Color.TRANSPARENT);
            }
            return row;
        }
    }

    /**
     * Required interface for hosting activities.
     */
    public interface FragmentListener {
        List<MYTTourStop> getTourStops();

        boolean isShowingSubStops();

        void goToStop(int stopIndex);

        void goToSubStop(MYTTourStop parentStop, int index);

        void returnToPreviousStopActivity(int correctPosition);

        void closeDrawer();
    }
}
