/*
 * Adapter that draws the geofence event log, one GeofenceEvent per geofence_log_event_row. For
 * each item, updateRow writes the event time, the title and a status label chosen by event type.
 * It then shows or hides two enabled markers, writes the coordinates with altitude and colours the
 * row background by whether the event came from a fence. Wrapper keeps the row and its six text
 * views and gives the text its palette colour once, when it is built.
 */
package com.alsanix.android.ui.geofences.logging;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.jsalibrary.android.widget.adapter.JSACustomRowWrapper;

public class MYTGeofenceEventAdapter extends JSACustomArrayAdapter<MYTGeoFenceEventFragment.GeofenceEvent, MYTGeofenceEventAdapter.Wrapper>
{


	/**
	 * Static, so every adapter instance shares this one formatter. It prints 24-hour hours,
	 * minutes and seconds, using the default locale at class load.
	 */
	public static DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

	public MYTGeofenceEventAdapter(Context context, List<MYTGeoFenceEventFragment.GeofenceEvent> fences)
	{
		super(MYTGeofenceEventAdapter.Wrapper.class, context, R.layout.geofence_log_event_row, fences);

	}

	@Override
	protected void updateRow(Wrapper rowWrapper, MYTGeoFenceEventFragment.GeofenceEvent fence)
	{
		rowWrapper.mTimeTextView.setText(DATE_FORMAT.format(fence.getCurrentTime()));
		rowWrapper.mTitleTextView.setText(fence.getTitle());

		// Each case below overwrites this initial blank.
		String statusText = "";
		switch (fence.getEvent())
		{
			case TRIGGERED:
				statusText = "TRIGGERED";
				break;
			case FAILED_ALTITUDE:
				statusText = "Fail: Alt";
				break;
			case FAILED_LINE:
				// A null box adds nothing. Box A gives "Fail: Line [A]" and any other box gives
				// "Fail: Line [B]".
				final String boxText = fence.getBox() == null ? "" : fence.getBox().equals(MYTGeoFenceEventFragment.GeofenceEvent.Box.A) ? " [A]" : " [B]";
				statusText = "Fail: Line" + boxText;
				break;
			case EXIT:
				statusText = "EXIT";
				break;
			// Plain location updates have no status text.
			case BASIC_LOCATION:
				statusText = "";
				break;
			// Any event value without a case here throws, so a new event type needs its own label
			// above.
			default:
				throw new IllegalArgumentException("Unsupported event type: " + fence.getEvent());
		}

		rowWrapper.mStatusTextView.setText(statusText);

		// A null Boolean counts as false. INVISIBLE still keeps the view's space in the layout,
		// unlike GONE.
		final boolean isAltitudeEnabled = fence.getAltitudeEnabled() != null && fence.getAltitudeEnabled();
		rowWrapper.mAltitudeEnabledTextView.setVisibility(isAltitudeEnabled ? View.VISIBLE : View.INVISIBLE);
		final boolean isLineEnabled = fence.getLineEnabled() != null && fence.getLineEnabled();
		rowWrapper.mLineEnabledTextView.setVisibility(isLineEnabled ? View.VISIBLE : View.INVISIBLE);

		final LatLng latLng     = fence.getEventLatLng();
		final double altitude   = fence.getEventAltitude();
		// Double.toString formatting with no rounding. For example, latitude -36.85, longitude
		// 174.76 and altitude 12.0 give "-36.85, 174.76, 12.0m".
		final String latLngText = latLng.latitude + ", " + latLng.longitude + ", " + altitude + "m";
		rowWrapper.mLatLngTextView.setText(latLngText);

		// Fence events get the first colour and all other events the second. The colour is set on
		// every call, so a reused row never keeps the previous item's colour.
		rowWrapper.mRow.setBackgroundColor(Color.parseColor(fence.wasFenceEvent() ? "#c5e1a5" : "#b3e5fc"));
	}

	public static class Wrapper extends JSACustomRowWrapper
	{
		/**
		 * Kept so that updateRow can colour the whole row's background.
		 */
		private final View mRow;
		private final TextView mTimeTextView;
		private final TextView mTitleTextView;
		private final TextView mStatusTextView;
		private final TextView mLatLngTextView;
		private final TextView mAltitudeEnabledTextView;
		private final TextView mLineEnabledTextView;

		public Wrapper(View row)
		{
			super(row);
			mRow = row;
			mTimeTextView = (TextView) row.findViewById(R.id.time_textview);
			mTitleTextView = (TextView) row.findViewById(R.id.title_textview);
			mStatusTextView = (TextView) row.findViewById(R.id.status_textview);
			mLatLngTextView = (TextView) row.findViewById(R.id.lat_lng_textview);
			mAltitudeEnabledTextView = (TextView) row.findViewById(R.id.altitude_enabled_textview);
			mLineEnabledTextView = (TextView) row.findViewById(R.id.line_enabled_textview);

			// A null palette leaves the default colours.
			final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
			if (colorPalette != null)
			{
				mTimeTextView.setTextColor(colorPalette.getTextColor());
				mTitleTextView.setTextColor(colorPalette.getTextColor());
				mStatusTextView.setTextColor(colorPalette.getTextColor());
				mLatLngTextView.setTextColor(colorPalette.getTextColor());
				mAltitudeEnabledTextView.setTextColor(colorPalette.getTextColor());
				mLineEnabledTextView.setTextColor(colorPalette.getTextColor());
			}
		}
	}
}
