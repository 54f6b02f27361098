/*
 * Base list fragment for geofence log screens: each subclass supplies the row adapter through
 * createAdapter, and this class attaches it to the list and applies the colour palette.
 * onCreateView inflates the shared layout and binds the empty-state text and parent container with
 * ButterKnife. onActivityCreated then picks a listener, installs the adapter and this fragment as
 * the click handler, sets mViewsInitialised and recolours. That flag makes updateView and
 * recolorViews skip their work until the views exist.
 */
package com.alsanix.android.ui.geofences.logging;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;

import nz.co.jsalibrary.android.util.JSALogUtil;

public abstract class MYTGeoFenceLogFragment extends ListFragment implements AdapterView.OnItemClickListener
{
	public static final String                       TAG = MYTGeoFenceLogFragment.class.getSimpleName();

	/**
	 * Null until onActivityCreated calls createAdapter; a new adapter replaces it each time the
	 * activity is created.
	 */
	protected       ArrayAdapter                     mAdapter;
	/**
	 * Set to true only at the end of onActivityCreated, after the adapter is attached.
	 */
	protected       boolean                          mViewsInitialised;
	private         FragmentListener                 mFragmentListener;

	/**
	 * Its result goes straight to the list view, so it must not return null.
	 */
	@NonNull
	abstract ArrayAdapter createAdapter();

	/**
	 * ListFragment shows the view with this id when the adapter is empty.
	 */
	@BindView(android.R.id.empty)
	TextView                                        mEmptyView;
	@BindView(R.id.parent_container)
	View                                            mParentContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View           view  = inflater.inflate(R.layout.geofence_log_fragment, container, false);
		// Binding must happen here, because recolorViews later uses mEmptyView and
		// mParentContainer.
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		if (MYTApplication.isDebugging())
			JSALogUtil.currentMethod();
		super.onActivityCreated(savedInstanceState);

		// The parent fragment is preferred over the activity. If neither implements
		// FragmentListener, the field keeps its earlier value.
		if (getParentFragment() instanceof MYTGeoFenceLogFragment.FragmentListener)
			mFragmentListener = (MYTGeoFenceLogFragment.FragmentListener) getParentFragment();
		else if (getActivity() instanceof MYTGeoFenceLogFragment.FragmentListener)
			mFragmentListener = (MYTGeoFenceLogFragment.FragmentListener) getActivity();

		mAdapter = createAdapter();

		getListView().setAdapter(mAdapter);
		getListView().setOnItemClickListener(this);


		// The flag is set before recolorViews because recolorViews does nothing while it is false.
		mViewsInitialised = true;
		recolorViews();
	}

	@Override
	public void onStart()
	{
		if (MYTApplication.isDebugging())
			JSALogUtil.currentMethod();
		super.onStart();
		updateView();
	}

	@Override
	public void onStop()
	{
		if (MYTApplication.isDebugging())
			JSALogUtil.currentMethod();
		super.onStop();
	}

	private void updateView()
	{
		if (!isAdded() || !mViewsInitialised)
		{
			// probably can't update data here as we haven't been added yet...
			return;
		}
		else
		{
		}
	}

	private void recolorViews()
	{
		// A null palette leaves the list, container and empty text in their layout colours.
		final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
		if (colorPalette != null && mViewsInitialised)
		{
			getListView().setDivider(colorPalette.getDividerStyle());
			// The height is set after setDivider because ListView's setDivider resets the height
			// to the drawable's own height. The value 1 is in pixels.
			getListView().setDividerHeight(1);
			mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
			mEmptyView.setTextColor(colorPalette.getTextColor());
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}



	public interface FragmentListener
	{
	}
}
