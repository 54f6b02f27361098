/*
 * Builds the page from the stop in its arguments once the host activity exists. onActivityCreated
 * probes the activity's layout for a shared audio view and a shared image strip, and hides the
 * page's own copies when they are there. Clicks on images and on sub-stop rows, the sizing of the
 * strip, the tour used for colours and the binding of the page's own audio view all go to the
 * FragmentListener captured in onAttach. getAudioView tells the host which audio view, if any,
 * this page owns.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTTextUtil;

import org.lucasr.twowayview.TwoWayView;

import java.util.List;

/**
 * One tour stop page: name, subtitle, directions, description, the stop's image strip, its audio
 * player and its sub-stops. The image strip and the audio player are only shown when the host
 * layout has no shared ones. The host activity must implement FragmentListener.
 */
public class MYTTourStopFragment extends Fragment {
    private static final String EXTRA_TOUR_STOP = "extra_tour_stop";

    /**
     * Set only when the activity implements the interface; the page relies on it for colours,
     * clicks, sizing and audio binding.
     */
    private FragmentListener mFragmentListener;
    private MYTTourStop mTourStop;

    private TextView mNameTextView;
    private TextView mSubtitleTextView;
    private TextView mDirectionsTextView;
    private TextView mDescriptionTextView;
    private TwoWayView mImageListView;
    /**
     * Always the layout's view; it either becomes mOwnAudioView or is hidden.
     */
    private MYTTourStopAudioView mAudioView;
    private TextView mSubStopsLabelTextView;
    private LinearLayout mSubStopsContainer;

    /**
     * Null when the host layout has a shared audio view.
     */
    private MYTTourStopAudioView mOwnAudioView;

    /**
     * Get a new instance of the stop fragment for a tour stop
     */
    public static MYTTourStopFragment newInstance(MYTTourStop tourStop) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_TOUR_STOP, tourStop);
        MYTTourStopFragment fragment = new MYTTourStopFragment();
        fragment.setArguments(args);
        return fragment;
    }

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
        View view = inflater.inflate(R.layout.tourstop_fragment, container, false);
        mNameTextView = (TextView) view.findViewById(R.id.tourstop_name_textview);
        mSubtitleTextView = (TextView) view.findViewById(R.id.tourstop_subtitle_textview);
        mDirectionsTextView = (TextView) view.findViewById(R.id.tourstop_directions_textview);
        mDescriptionTextView = (TextView) view.findViewById(R.id.tourstop_description_textview);
        mImageListView = (TwoWayView) view.findViewById(R.id.tourstop_fragment_imagelist);
        mAudioView = (MYTTourStopAudioView) view.findViewById(R.id.tourstop_fragment_audioview);
        mSubStopsLabelTextView = (TextView) view.findViewById(R.id.tourstop_substops_label_textview);
        mSubStopsContainer = (LinearLayout) view.findViewById(R.id.tourstop_substops_container);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTourStop = getArguments().getParcelable(EXTRA_TOUR_STOP);

        setText(mNameTextView, mTourStop.getName());
        setText(mSubtitleTextView, mTourStop.getSubtitle());
        setText(mDirectionsTextView, mTourStop.getDirections());
        // The HTML is rendered with MYTTextUtil's tag handler, and LinkMovementMethod makes its
        // links respond to taps.
        if (mTourStop.hasDescription()) {
            mDescriptionTextView.setText(Html.fromHtml(mTourStop.getPointDescription(), null, new MYTTextUtil.UnorderedListTagHandler()));
            mDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mDescriptionTextView.setVisibility(View.GONE);
        }

        // The sub-stop rows must exist before recolorViews, which tints each row it finds in the
        // container.
        setUpImages();
        setUpSubStops();

        // The shared audio view of the host layout, if any, plays every stop.
        if (getActivity().findViewById(R.id.tourstop_audioview) == null) {
            // Only this branch gives the page's view the stop's audio data and colours; a shared
            // view gets neither from here.
            mOwnAudioView = mAudioView;
            mOwnAudioView.setAudioData(mTourStop);
            mOwnAudioView.setColors();
        } else {
            mAudioView.setVisibility(View.GONE);
        }

        recolorViews();

        // Called last, after the view holds the stop's audio data and colours; getAudioView
        // already returns it at this point.
        if (mOwnAudioView != null) {
            mFragmentListener.attachAudioView();
        }
    }

    /**
     * The stop's own audio view, or null when the host layout shares one.
     */
    @Nullable
    public MYTTourStopAudioView getAudioView() {
        return mOwnAudioView;
    }

    private void setUpImages() {
        final List<MYTTourStopAttachment> images = mTourStop.getTourStopImages();

        // A host layout with its own image strip shows the images there.
        if (getActivity().findViewById(R.id.tourstop_imagelist) != null || images.isEmpty()) {
            mImageListView.setVisibility(View.GONE);
            return;
        }

        // The adapter gets the stop so it can build the file paths; without a stop it would show
        // no items.
        mImageListView.setAdapter(new MYTTourStopImageScrollerAdapter(getActivity(), images, mTourStop));
        mImageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same image list that is passed to
                // resizeListViewBasedOnChildren below.
                mFragmentListener.imageScrollerItemClicked(position);
            }
        });
        // The listener sizes the strip from these images, matching the height-and-aspect sizing
        // the adapter uses for each thumbnail.
        mFragmentListener.resizeListViewBasedOnChildren(mImageListView, images);
    }

    /**
     * One row per sub-stop, under the stop's additional sections label.
     */
    private void setUpSubStops() {
        final List<MYTTourStop> subStops = mTourStop.getSubStops();
        // With no sub-stops, both the label and the container are hidden, which leaves
        // recolorViews no rows to tint.
        if (subStops.isEmpty()) {
            mSubStopsLabelTextView.setVisibility(View.GONE);
            mSubStopsContainer.setVisibility(View.GONE);
            return;
        }

        // If the label is empty, setText hides it while the rows still show.
        setText(mSubStopsLabelTextView, mTourStop.getAdditionalSectionsLabel());

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Cleared first, so running the setup again does not stack a second set of rows.
        mSubStopsContainer.removeAllViews();
        for (int i = 0; i < subStops.size(); i++) {
            // Each row keeps its own index; for example, the second of three rows calls
            // goToSubStop(stop, 1).
            final int index = i;
            final TextView row = (TextView) inflater.inflate(R.layout.tourstop_substop_row, mSubStopsContainer, false);
            row.setText(subStops.get(i).getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragmentListener.goToSubStop(mTourStop, index);
                }
            });
            mSubStopsContainer.addView(row);
        }
    }

    private void recolorViews() {
        // Colours follow the listener's tour; a null palette leaves the layout's colours in place.
        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mFragmentListener.getTour());
        if (colorPalette == null) {
            return;
        }

        // Sub-stop pages lie over the pager, so the page covers what is under it.
        getView().setBackgroundColor(colorPalette.getBackgroundColor());
        mNameTextView.setTextColor(colorPalette.getTextColor());
        mSubtitleTextView.setTextColor(colorPalette.getTextColor());
        mDirectionsTextView.setTextColor(colorPalette.getSecondaryColor());
        mDescriptionTextView.setTextColor(colorPalette.getTextColor());
        mDescriptionTextView.setLinkTextColor(colorPalette.getLinkColor());
        mSubStopsLabelTextView.setTextColor(colorPalette.getSecondaryColor());
        // The cast holds because setUpSubStops adds only TextView rows.
        for (int i = 0; i < mSubStopsContainer.getChildCount(); i++) {
            ((TextView) mSubStopsContainer.getChildAt(i)).setTextColor(colorPalette.getLinkColor());
        }
    }

    /**
     * Empty text hides the view.
     */
    private static void setText(TextView textView, @Nullable String text) {
        // Null and zero-length text both hide the view, and non-empty text makes it visible again.
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Required interface for hosting activities.
     */
    public interface FragmentListener {
        MYTTour getTour();

        void backToTourList();

        void backToTourDetails();

        void goToSubStop(MYTTourStop parentStop, int index);

        void imageScrollerItemClicked(int position);

        /**
         * Called only when the page owns its audio view, after that view is filled.
         */
        void attachAudioView();

        void resizeListViewBasedOnChildren(TwoWayView listView, List<MYTTourStopAttachment> images);
    }
}
