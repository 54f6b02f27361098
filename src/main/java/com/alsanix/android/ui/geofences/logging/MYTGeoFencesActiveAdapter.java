/*
 * Adapter that draws the active-geofence rows, one GeofenceInfo per geofence_log_active_row. The
 * library base class is given the Wrapper class and the list, and for each shown item it calls
 * updateRow with a Wrapper for that row. updateRow writes the title plus one-letter type and
 * status codes into the wrapper's three text views.
 */
package com.alsanix.android.ui.geofences.logging;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.jsalibrary.android.widget.adapter.JSACustomRowWrapper;

public class MYTGeoFencesActiveAdapter extends JSACustomArrayAdapter<MYTGeoFenceActiveLogFragment.GeofenceInfo, MYTGeoFencesActiveAdapter.Wrapper>
{
	/**
	 * The fence list is passed to the base adapter as its item list.
	 */
	public MYTGeoFencesActiveAdapter(Context context, List<MYTGeoFenceActiveLogFragment.GeofenceInfo> fences)
	{
		super(MYTGeoFencesActiveAdapter.Wrapper.class, context, R.layout.geofence_log_active_row, fences);
	}

	@Override
	protected void updateRow(Wrapper rowWrapper, MYTGeoFenceActiveLogFragment.GeofenceInfo fence)
	{
		rowWrapper.mTitleTextView.setText(fence.getTitle());
		// BEACON shows "B" and LINE shows "L". Any other type shows "P".
		rowWrapper.mTypeTextView.setText(fence.getType().equals(MYTGeoFenceActiveLogFragment.GeofenceInfo.Type.BEACON) ? "B" : fence.getType().equals(MYTGeoFenceActiveLogFragment.GeofenceInfo.Type.LINE) ? "L" : "P");
		// Triggered takes precedence: a triggered fence shows "T" whatever its box. Otherwise a
		// null box shows a single space, box A shows "A" and any other box shows "B".
		final String statusText = fence.isTriggered() ? "T" : fence.getBox() == null ? " " : fence.getBox().equals(MYTGeoFenceActiveLogFragment.GeofenceInfo.Box.A) ? "A" : "B";
		rowWrapper.mStatusTextView.setText(statusText);
	}

	/**
	 * Caches the three text views of one row so that updateRow does not search for them again.
	 */
	public static class Wrapper extends JSACustomRowWrapper
	{
		private final TextView mTitleTextView;
		private final TextView mTypeTextView;
		private final TextView mStatusTextView;

		public Wrapper(View row)
		{
			super(row);
			mTitleTextView = (TextView) row.findViewById(R.id.title_textview);
			mTypeTextView = (TextView) row.findViewById(R.id.type_textview);
			mStatusTextView = (TextView) row.findViewById(R.id.status_textview);

			// Colours are applied once when the wrapper is built, not on each updateRow. A null
			// palette leaves the default colours.
			final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
			if (colorPalette != null)
			{
				mTitleTextView.setTextColor(colorPalette.getTextColor());
				mTypeTextView.setTextColor(colorPalette.getTextColor());
				mStatusTextView.setTextColor(colorPalette.getTextColor());
			}
		}
	}
}
