/*
 * Shows the details of one tour: a header image, the title, an HTML description with in-app links,
 * a row of info icons, and action buttons whose label, color and click behaviour follow the tour's
 * current state. The tour comes from saved state or from the host activity through
 * FragmentListener, and it is kept across configuration changes because the instance is retained.
 * Fresher copies of the tour arrive in two ways. Application-model property events go to onEvent.
 * Broadcasts go to onReceiveBroadcast, and those logged by the application while the fragment was
 * stopped are replayed in onStart. Both paths swap mTour and redraw the action button. Download,
 * delete and quiz-reset work is handed to services by intent, while start, purchase and coupon use
 * are delegated to the host activity.
 */
package com.alsanix.android.ui.tourdetails;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.service.MYTDownloadToursService;
import com.alsanix.android.ui.MYTViewLinkActivity;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioView;
import com.alsanix.android.ui.widgets.MYTImageViewWithAspectRatio;
import com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTTextUtil;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nz.co.jsalibrary.android.broadcast.JSABroadcastHandler;
import nz.co.jsalibrary.android.broadcast.JSABroadcastReceiver;
import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSADeviceUtil;
import nz.co.jsalibrary.android.util.JSADimensionUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;
import nz.co.jsalibrary.android.util.JSANetworkUtil;

/**
 * Acts as its own model-event listener, broadcast receiver and global-layout listener. The layout
 * listener is used only to swap the overflow icon once the toolbar exists.
 */
public class MYTTourDetailsFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, JSABroadcastReceiver, ViewTreeObserver.OnGlobalLayoutListener {
    protected static final String SHARE_SELECTION_DIALOG_TAG = "SHARE_SELECTION_DIALOG_TAG";
    /**
     * Bundle key for the parcelable tour, both in the arguments and in saved instance state.
     */
    private static final String TOUR_EXTRA = "tour_extra";
    /**
     * Key for a tour id, both in the arguments and in the intent sent to the download service.
     */
    private static final String TOURID_EXTRA = "tourid_extra";
    private static final String MAP_PREVIEW_TAG = "map_preview_tag";
    private static final String VIDEO_TAG = "video_tag";

    private TextView mTourTitleTextView;
    private MYTImageViewWithAspectRatio mTourImageView;
    private TextView mTourDescriptionTextView;
    private TextView mTourActionTextView;
    private TextView mTourActionCouponTextView;
    private TextView mTourActionPurchaseTextView;
    private View mParentContainer;

    private MYTTour mTour;
    private JSABroadcastHandler mBroadcastHandler;

    private FragmentListener mFragmentListener;
    /**
     * Becomes true at the end of onActivityCreated. Until then updateView, recolorViews and
     * onCouponRedeemedSuccessfully do nothing, because mTour and the colors may not be ready.
     */
    private boolean mViewsInitialised;
    private ImageLoader mImageLoader;
    /**
     * Reset to false on each onCreateOptionsMenu and set true only after changeOverFlowIcon finds
     * and replaces the overflow button. While it is false, onPrepareOptionsMenu and onGlobalLayout
     * keep retrying.
     */
    private boolean mOverflowRecolored;

    private View mTopDelimiter;
    private View mBottomDelimiter;

    /**
     * Placeholder whose size is fixed in onCreateView to the header image's aspect ratio at full
     * display width.
     */
    private View mStubView;

    private View mTourPointCountParent;
    private View mTourSoundCountParent;
    private View mTourVideoCountParent;
    private View mTourDurationParent;
    private View mTourDistanceParent;
    private View mTourTypeParent;
    /**
     * Row container from which calculateIconRowWidth removes info rows that do not fit on a phone
     * screen.
     */
    private LinearLayout mIconsContainerParent;

    private TextView mTourPointCountTextView;
    private TextView mTourDurationTextView;
    private TextView mTourDistanceTextView;
    private TextView mTourTypeTextView;

    private ImageView mTourTypeImageView;
    private ImageView mTourDistanceImageView;

    private ScrollView mScrollView;

    /**
     * Kept so that updateView can change its visibility after the menu exists. It is null before
     * the menu has been created.
     */
    private MenuItem mDeleteMenuItem;
    private MenuItem mMenuShare;
    private Runnable mRunnable;
    private MenuItem mConsumeMenuItem;
    private MYTTourDetailsAudioView mAudioView;

    private MYTTourDetailsMediaMixin mMediaPlayerMixin;
    private MediaPlayer mPlayer;

    private MyDeleteToursFileAsyncTask mDeleteTourAsyncTask;

    private AsyncTask<Bundle,Void,Boolean> mCheckTourHasQuizzesTask;
    /**
     * Drives the visibility of the reset-quiz menu item. It stays false until
     * CheckTourHasQuizzesAsyncTask reports a result.
     */
    private boolean mTourHasQuizzes = false;
    /**
     * Once set, calculateIconRowWidth returns at once, so the row is fitted at most once per
     * fragment instance.
     */
    private boolean mIconsRemoved;

    /**
     * Builds a fragment whose arguments carry only the tour id, under TOURID_EXTRA.
     */
    public static MYTTourDetailsFragment newInstance(int tourID) {
        Bundle args = new Bundle();
        MYTTourDetailsFragment fragment = new MYTTourDetailsFragment();
        args.putInt(TOURID_EXTRA, tourID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment whose arguments carry the whole parcelable tour, under TOUR_EXTRA.
     */
    public static MYTTourDetailsFragment newInstance(MYTTour tour) {
        Bundle args = new Bundle();
        MYTTourDetailsFragment fragment = new MYTTourDetailsFragment();
        args.putParcelable(TOUR_EXTRA, tour);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view field, then sizes the stub from the header aspect ratio. Nothing
        // tour-specific is drawn here; updateView does that later in onStart.
        View view = inflater.inflate(R.layout.tourdetails_fragment, container, false);

        mParentContainer = view.findViewById(R.id.parent_container);

        mTourImageView = (MYTImageViewWithAspectRatio)view.findViewById(R.id.tour_imageview);
        mTourTitleTextView = (TextView) view.findViewById(R.id.tour_title_textview);
        mTourDescriptionTextView = (TextView)view.findViewById(R.id.tour_description_textview);
        mTourActionTextView = (TextView) view.findViewById(R.id.tour_action_textview);
        mTourActionCouponTextView = (TextView)view.findViewById(R.id.tour_action_coupon_textview);
        mTourActionPurchaseTextView = (TextView) view.findViewById(R.id.tour_action_purchase_textview);

        mTopDelimiter = view.findViewById(R.id.tour_details_top_delimiter);
        mBottomDelimiter = view.findViewById(R.id.tour_details_bottom_delimiter);

        mScrollView = (ScrollView)view.findViewById(R.id.tour_scrollview);

        mStubView = view.findViewById(R.id.tour_view_stub);

        mTourSoundCountParent = view.findViewById(R.id.audio_count_row);
        mTourVideoCountParent = view.findViewById(R.id.video_count_row);
        mTourDurationParent = view.findViewById(R.id.duration_row);
        mTourDistanceParent = view.findViewById(R.id.distance_row);
        mTourTypeParent = view.findViewById(R.id.tour_type_row);
        mTourPointCountParent = view.findViewById(R.id.point_count_row);
        mIconsContainerParent = (LinearLayout) view.findViewById(R.id.icons_container);
        mTourPointCountTextView = (TextView)view.findViewById(R.id.point_count_textview);
        mTourDurationTextView = (TextView)view.findViewById(R.id.duration_textview);
        mTourDistanceTextView = (TextView)view.findViewById(R.id.distance_textview);
        mTourTypeTextView = (TextView)view.findViewById(R.id.tour_type_textview);
        mTourTypeImageView = (ImageView)view.findViewById(R.id.tour_type_imageview);
        mTourDistanceImageView = (ImageView)view.findViewById(R.id.distance_imageview);

        mAudioView = (MYTTourDetailsAudioView)view.findViewById(R.id.audio_view);

        Pair<Float, Float> imageDimensions;
        // Sets up headerView parameters according to Device
        if (!MYTUtil.isTablet()) {
            mTourImageView.setTourHeaderPhoneRatio();
            imageDimensions = MYTConstants.IMAGE_TOUR_PORTRAIT;
        } else {
            if (JSADeviceUtil.isOrientationLandscape(getActivity())) {
                mTourImageView.setTourHeaderTabLandRatio();
                imageDimensions = MYTConstants.IMAGE_TOUR_TABLET_LANDSCAPE;
            } else {
                mTourImageView.setTourHeaderTabPortRatio();
                imageDimensions = MYTConstants.IMAGE_TOUR_TABLET_PORTRAIT;
            }
        }

        // The height-to-width factor is second divided by first. For a pair of (1600, 900) on a
        // 1080-pixel-wide display, the ratio is 0.5625 and the stub height is 607.5, truncated to
        // 607.
        float ratio = imageDimensions.second/imageDimensions.first;
        int displayWidth =  JSADimensionUtil.getDefaultDisplayWidth(getActivity());
        int newHeight = (int)(displayWidth * ratio);
        // The stub gets the full display width and the derived height, as LinearLayout parameters.
        mStubView.setLayoutParams(new LinearLayout.LayoutParams(displayWidth, newHeight));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the instance retained, fields such as mTour survive rotation, so the null check
        // below skips reloading the tour on recreation.
        super.setRetainInstance(true);

        // Check that the activity is using the layout with a fragment attached
        if (getActivity() instanceof FragmentListener){
            // When there is no saved state, the host must implement FragmentListener, because
            // getTour is then called on this field.
            mFragmentListener = (FragmentListener) getActivity();
        }

        // mTour is already set when this retained instance is reattached after a configuration
        // change.
        if (mTour == null){
            if (savedInstanceState != null){
                mTour = savedInstanceState.getParcelable(TOUR_EXTRA);
            }else{
                mTour = mFragmentListener.getTour();
                // The screen view is reported only on a fresh load, not when the tour is restored
                // from saved state.
                sendGAScreen();
            }
        }

        setHasOptionsMenu(true);

        // Listens for the three tour broadcasts that notifyAdapterDataSetChanged handles. Handling
        // starts in onStart and stops in onStop.
        mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
        mBroadcastHandler.addAction("event_downloaded_tour");
        mBroadcastHandler.addAction("event_downloading_tour");
        mBroadcastHandler.addAction("event_deleted_tour");
        mImageLoader = MYTApplication.getImageLoader();

        // The media mixin comes from the application and is shared, so it is given this fragment's
        // audio view before the tour's audio data is set.
        mMediaPlayerMixin = MYTApplication.getTourDetailsMediaPlayerMixin();
        mMediaPlayerMixin.setAudioView(mAudioView);
        mAudioView.setAudioData(mTour);

        startTourHasQuizzesAsyncTask();
        // Must be set before recolorViews, which does nothing while the flag is false.
        mViewsInitialised = true;
        recolorViews();
        // Removed again in onGlobalLayout as soon as the overflow icon has been replaced.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onStart() {
        // Starts receiving broadcasts and model events. It then replays any broadcast actions that
        // the application logged while the fragment was stopped, and finally redraws the whole
        // view.
        super.onStart();
        mBroadcastHandler.startHandling();
        MYTApplication.getApplicationModel().registerListener(this);

        // Lets now process any broadcast events that happened whilst the activity was paused
        Set<String> bridgeLoggedActions = MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
        // An empty set means nothing changed while stopped, so the replay is skipped.
        if (bridgeLoggedActions.size() != 0) {
            notifyAdapterDataSetChanged(bridgeLoggedActions);
        }

        updateView();
    }

    @Override
    public void onStop() {
        // Mirrors onStart. While stopped, broadcasts are not handled directly but logged by the
        // application for the next onStart. A pending quiz check is cancelled, so its result does
        // not invalidate a menu in the background.
        super.onStop();
        mBroadcastHandler.stopHandling();
        MYTApplication.getApplicationModel().unregisterListener(this);
        MYTApplication.getApplication().startBridgeLogging(mBroadcastHandler);

        cancelTourHasQuizzesAsyncTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the bridge logging that onStop started, so nothing keeps logging for a view that no
        // longer exists.
        MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);

        // The mixin is application-wide, so on a plain view recreation such as a rotation,
        // playback carries on.
        if (getActivity().isFinishing()) { // Only pause and reset the media when the activity is finishing
            mMediaPlayerMixin.pauseAndReset();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated when the instance was not retained and mTour is null.
        outState.putParcelable(TOUR_EXTRA, mTour);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cancelAsyncTasks();
    }

    /**
     * Only a running task is cancelled, but the reference is cleared in every case.
     */
    private void cancelAsyncTasks() {
        if (mDeleteTourAsyncTask != null && mDeleteTourAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mDeleteTourAsyncTask.cancel(true);
        }
        mDeleteTourAsyncTask = null;

    }

    private void sendGAScreen() {
        // /app/{app_name}/tour/{tour_id}/tour_overview [{tour_name}| (tour_overview)]
        MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/tour/%s/tour_overview [%s| (tour_overview)]",
                getString(R.string.app_id),
                mTour.mVersionGroupID,
                mTour.mName));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The delete item shows only for a downloaded tour, and the update item only for a
        // downloaded tour with an update available. Both lookups are null-checked in case the menu
        // resource lacks them.
        inflater.inflate(R.menu.tourdetails, menu);
        mDeleteMenuItem = menu.findItem(R.id.menu_delete);
        if (mDeleteMenuItem != null) {
            mDeleteMenuItem.setVisible(mTour.isDownloaded());
            recolorOverflowMenuText();
        }

        MenuItem menuUpdate = menu.findItem(R.id.menu_update);
        if (menuUpdate != null) {
            menuUpdate.setVisible(mTour.isDownloaded() && mTour.isUpdateAvailable());
        }

        // A freshly inflated menu brings a new overflow button, so the icon swap must be redone.
        mOverflowRecolored = false;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!mOverflowRecolored) {
            changeOverFlowIcon();
        }

        MenuItem resetQuizMenuItem = menu.findItem(R.id.menu_reset_quiz);
        // The menu resource must contain this item, because findItem's result is used without a
        // null check.
        resetQuizMenuItem.setVisible(mTourHasQuizzes);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_location:
                // The location item only invalidates the menu, which rebuilds it through
                // onCreateOptionsMenu.
                getActivity().invalidateOptionsMenu();
                handled = true;
                break;
            case R.id.menu_delete:
                // The argument passed is false.
                deleteTour(false);
                handled = true;
                break;
            case R.id.menu_update:
                updateTour();
                handled = true;
                break;
            case R.id.menu_reset_quiz:
                resetQuiz();
                break;
        }

        return handled;
    }

    private void resetQuiz() {
        // The reset service is keyed by the tour's mID, while downloads use mVersionGroupID.
        MYTLocalJobUtil.ResetTourIntentService.startService(MYTApplication.getContext(), mTour.mID);
    }

    private void updateView() {
        // Skipped until the fragment is attached and onActivityCreated has finished. Otherwise
        // mTour or the views could be missing.
        if (isAdded() && mViewsInitialised){
            mTourTitleTextView.setText(mTour.mName);

            mTourImageView.setContentDescription(mTour.mName);

            if (mTour.mDescription != null){
                // The description is HTML. Unordered-list tags are handled by the custom tag
                // handler, and each URLSpan is then swapped for a ClickableSpan through
                // makeLinkClickable.
                Spanned fromHtml = Html.fromHtml(mTour.mDescription, null, new MYTTextUtil.UnorderedListTagHandler());
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(fromHtml);
                URLSpan[] urls = strBuilder.getSpans(0, fromHtml.length(), URLSpan.class);
                // Spans are collected before the loop because makeLinkClickable removes each one
                // from the builder as it goes.
                for (URLSpan span : urls) {
                    makeLinkClickable(strBuilder, span);
                }
                mTourDescriptionTextView.setText(strBuilder);
                mTourDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Get the text size @ID. The "text_size_preference" contains the preference which corresponds to the text size.
            Integer sizeId = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext()).
                    getString("text_size_preference", String.valueOf(R.integer.normal_text)));

            // Get dimension @ID according to textSizeId
            // Does not get the dimension directly because when we want to set a textSize
            // We also need to divide by the display density.
            int sizeDimenResource = R.dimen.application_text_medium;
            // The preference is stored as a numeric string, and Integer.valueOf throws if it is
            // not one. It is compared with the small and large integer resource values, and any
            // other value gives the medium size.
            if (sizeId == getResources().getInteger(R.integer.small_text)) {
                sizeDimenResource = R.dimen.application_text_small;
            } else if (sizeId == getResources().getInteger(R.integer.large_text)) {
                sizeDimenResource = R.dimen.application_text_large;
            }
            // getDimension returns pixels, and setTextSize(float) takes scaled pixels. Dividing by
            // density converts back: a 16dp dimension on a 2.0-density screen is 32 pixels, which
            // gives 16.
            mTourDescriptionTextView.setTextSize(getResources().getDimension(sizeDimenResource) / getResources().getDisplayMetrics().density);

            mTourPointCountTextView.setText(String.valueOf(mTour.mPointCount));
            // The accessibility text is the count inserted into the stops string, while the
            // visible text is the bare number.
            mTourPointCountTextView.setContentDescription(String.format(getString(R.string.stops), mTour.mPointCount));

            // Audio is a flag, so the audio row shows only when the tour has audio. The video row
            // shows only for a count above zero.
            mTourSoundCountParent.setVisibility(mTour.mHasAudio ? View.VISIBLE : View.GONE);
            mTourVideoCountParent.setVisibility(mTour.mVideoCount > 0 ? View.VISIBLE : View.GONE);

            String formattedTourDuration = mTour.getFormattedTourDurationRange();
            mTourDurationTextView.setText(formattedTourDuration);
            // An empty duration string hides the whole row.
            mTourDurationParent.setVisibility(formattedTourDuration.equals("") ? View.GONE : View.VISIBLE);
            mTourDurationTextView.setContentDescription(mTour.getFormattedTourDurationRangeForContentDescription());

            double distance = mTour.getDistance();
            boolean inKm = MYTUtil.getDefaultDistanceUnits().equals(MYTUtil.DistanceUnits.METRIC);
            String formattedDistance = mTour.getFormattedDistance(inKm);
            mTourDistanceTextView.setText(formattedDistance);
            // A distance of exactly zero hides the row. The icon then shows whether the distance
            // is for a return trip or one way.
            mTourDistanceParent.setVisibility(distance == 0 ? View.GONE : View.VISIBLE);
            boolean distanceIsReturn = mTour.isDistanceIsReturn();
            mTourDistanceImageView.setImageResource(distanceIsReturn ? R.drawable.ic_tour_distance_return : R.drawable.ic_tour_distance_one_way);

            MYTUtil.TourType tourType = mTour.getTourType();
            if (tourType == null){
                mTourTypeParent.setVisibility(View.GONE);
            }else{
                mTourTypeParent.setVisibility(View.VISIBLE);
                // The grade text is cleared and hidden first. Only a walking tour with a non-null
                // subtype shows it again and replaces the type icon with the subtype icon.
                mTourTypeTextView.setText(null);
                mTourTypeTextView.setVisibility(View.GONE);
                mTourTypeImageView.setImageDrawable(getResources().getDrawable(tourType.getIcon()));

                if (tourType.equals(MYTUtil.TourType.WALKING)){
                    MYTUtil.WalkingTourSubType tourSubType = mTour.getTourSubType();

                    if (tourSubType != null){
                        mTourTypeImageView.setImageDrawable(getResources().getDrawable(tourSubType.getIcon()));
                        String gradeText = String.format(getString(R.string.grade_s), getString(tourSubType.getGradeValue()));
                        mTourTypeTextView.setText(gradeText);
                        mTourTypeTextView.setVisibility(View.VISIBLE);
                    }
                }
            }


            // The state is recomputed at click time, so the action follows the model as it is now,
            // even if the label is stale. COUPON_AND_PURCHASABLE needs no case here because
            // updateActionText hides this button in that state.
            mTourActionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean hasUsedAppWideCoupon = MYTApplication.getApplicationModel().hasUsedAppWideCoupon();
                    MYTTour.TourState tourState = mTour.getCurrentState(hasUsedAppWideCoupon);
                    switch (tourState) {
                        case COUPON_ONLY:
                            mFragmentListener.useCoupon(mTour);
                            break;

                        case DOWNLOADABLE:
                            // Starting or resuming a download needs a network. Without one, only a
                            // toast is shown.
                            if (JSANetworkUtil.isNetworkConnected(getActivity())) {
                                startOrStopDownload(MYTDownloadToursService.Action.DOWNLOAD, mTour.mVersionGroupID);
                                // A fresh download reports the full tour size in MB, while a
                                // resume reports the size already downloaded.
                                sendGAEvent("start_tourdl", MYTFileUtil.getFileSizeInMB(mTour.mSize));
                            } else {
                                noNetworkMessage();
                            }
                            break;
                        case RESUME_DOWNLOAD:
                            if (JSANetworkUtil.isNetworkConnected(getActivity())) {
                                startOrStopDownload(MYTDownloadToursService.Action.DOWNLOAD, mTour.mVersionGroupID);
                                sendGAEvent("resume_tourdl", MYTFileUtil.getFileSizeInMB(mTour.getDownloadedSize()));
                            } else {
                                noNetworkMessage();
                            }
                            break;
                        case INITIALISING_DOWNLOAD:
                            // Both the initialising and the downloading states send CANCEL to the
                            // same service that DOWNLOAD starts.
                            startOrStopDownload(MYTDownloadToursService.Action.CANCEL, mTour.mVersionGroupID);
                            break;
                        case DOWNLOADING:
                            startOrStopDownload(MYTDownloadToursService.Action.CANCEL, mTour.mVersionGroupID);
                            sendGAEvent("pause_tourdl", MYTFileUtil.getFileSizeInMB(mTour.getDownloadedSize()));
                            break;

                        case PURCHASABLE_ONLY:
                            mFragmentListener.startPurchase(mTour);
                            break;

                        case STARTABLE:
                            // The mixin is shared, so any description audio still playing is
                            // paused before the tour starts.
                            if (mMediaPlayerMixin.isPlaying()) {
                                mMediaPlayerMixin.pause();
                            }
                            mFragmentListener.startTour(mTour);
                            break;
                        // DELETING and INSTALLING fall through to the default case, so taps are
                        // ignored during those states.
                        case DELETING:
                        case INSTALLING:
                            // Nothing
                        default:
                            break;
                    }
                }
            });

            // The purchase and coupon buttons are shown only in the COUPON_AND_PURCHASABLE state,
            // where they replace the single action button.
            mTourActionPurchaseTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragmentListener.startPurchase(mTour);
                }
            });

            mTourActionCouponTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragmentListener.useCoupon(mTour);
                }
            });

            loadHeaderImage();

            // Null until onCreateOptionsMenu has run.
            if (mDeleteMenuItem != null){
                mDeleteMenuItem.setVisible(mTour.isDownloaded());
            }
            updateActionText();
            // The icon row is fitted after its rows' visibility has been set above, because hidden
            // rows take no width.
            calculateIconRowWidth();
        }
    }

    private void calculateIconRowWidth() {
        // Fitting applies only to phones and only once.
        if (mIconsRemoved || MYTUtil.isTablet()) {
            return;
        }

        int margin = (int) getResources().getDimension(R.dimen.content_margin);
        int displayWidth =  JSADimensionUtil.getDefaultDisplayWidth(getActivity());

        // Rows are listed in display order. When one does not fit, that row and every row after it
        // are removed.
        List<View> viewsToRemove = new ArrayList<View>();
        viewsToRemove.add(mTourTypeParent);
        viewsToRemove.add(mTourDurationParent);
        viewsToRemove.add(mTourDistanceParent);
        viewsToRemove.add(mTourPointCountParent);
        viewsToRemove.add(mTourSoundCountParent);
        viewsToRemove.add(mTourVideoCountParent);


        // The running total starts with two margins. Each visible row adds its measured width plus
        // one margin, and a row set to GONE adds nothing.
        int totalTourIconWidth = 2 * margin;
        if (mTourTypeParent.getVisibility() != View.GONE) {
            mTourTypeParent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            totalTourIconWidth += mTourTypeParent.getMeasuredWidth() + margin;
        }

        // For a 1080-pixel display with a 40-pixel margin, the total starts at 80. A 300-pixel
        // type row gives 420 and a 400-pixel duration row gives 840. A 300-pixel distance row then
        // gives 1180, which is over 1080, so distance, point count, sound and video are removed.
        if (totalTourIconWidth > displayWidth) {
            removeAllChildViews(viewsToRemove, totalTourIconWidth - displayWidth);
            return;
        } else {
            // A row that fits leaves the removal list, so only rows after it can still be removed.
            viewsToRemove.remove(mTourTypeParent);
            if (mTourDurationParent.getVisibility() != View.GONE) {
                mTourDurationParent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                totalTourIconWidth += mTourDurationParent.getMeasuredWidth() + margin;
            }

            if (totalTourIconWidth > displayWidth) {
                removeAllChildViews(viewsToRemove, totalTourIconWidth - displayWidth);
                return;
            } else {
                viewsToRemove.remove(mTourDurationParent);
                if (mTourDistanceParent.getVisibility() != View.GONE) {
                    mTourDistanceParent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    totalTourIconWidth += mTourDistanceParent.getMeasuredWidth() + margin;
                }

                if (totalTourIconWidth > displayWidth) {
                    removeAllChildViews(viewsToRemove, totalTourIconWidth - displayWidth);
                    return;
                } else {
                    viewsToRemove.remove(mTourDistanceParent);
                    if (mTourPointCountParent.getVisibility() != View.GONE) {
                        mTourPointCountParent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        totalTourIconWidth += mTourPointCountParent.getMeasuredWidth() + margin;
                    }

                    if (totalTourIconWidth > displayWidth) {
                        removeAllChildViews(viewsToRemove, totalTourIconWidth - displayWidth);
                        return;
                    } else {
                        viewsToRemove.remove(mTourPointCountParent);
                        if (mTourSoundCountParent.getVisibility() != View.GONE) {
                            mTourSoundCountParent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            totalTourIconWidth += mTourSoundCountParent.getMeasuredWidth() + margin;
                        }

                        if (totalTourIconWidth > displayWidth) {
                            removeAllChildViews(viewsToRemove, totalTourIconWidth - displayWidth);
                            return;
                        } else {
                            viewsToRemove.remove(mTourSoundCountParent);
                            if (mTourVideoCountParent.getVisibility() != View.GONE) {
                                mTourVideoCountParent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                totalTourIconWidth += mTourVideoCountParent.getMeasuredWidth() + margin;
                            }

                            if (totalTourIconWidth > displayWidth) {
                                removeAllChildViews(viewsToRemove, totalTourIconWidth - displayWidth);
                                return;
                            } else {
                                viewsToRemove.remove(mTourVideoCountParent);
                                // Every row fits. The flag is still set so that later updates do
                                // not measure the row again.
                                mIconsRemoved = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Detaches every listed row from the icon container and marks the row as fitted. The excess
     * argument is not read.
     */
    private void removeAllChildViews(@NonNull List<View> viewsToRemove, int excess) {
        for (View view : viewsToRemove) {
            mIconsContainerParent.removeView(view);
        }

        mIconsRemoved = true;
    }

    private void recolorOverflowMenuText() {
        // Uses the palette looked up without a tour. When it or the delete item is null, the title
        // keeps its default color.
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if (colorPalette != null && mDeleteMenuItem != null){
            int textColor = MYTApplication.getApplicationModel().getTourColorPalette(false).getDeleteButtonColor();
            SpannableString s = new SpannableString(getString(R.string.delete_tour));
            // One foreground span covers the whole title string.
            s.setSpan(new ForegroundColorSpan(textColor), 0, s.length(), 0);
            mDeleteMenuItem.setTitle(s);
        }
    }

    /**
     * Picks the header image URL by device and orientation, using the same three cases as
     * onCreateView. If the full image is not in the disk cache, the large thumbnail is used as the
     * loading placeholder while the full image loads. It is looked up in the memory cache first
     * and then on disk.
     */
    private void loadHeaderImage() {
        DisplayImageOptions fadeInOptions = MYTApplication.getFadeInImageLoaderOptions();
        DisplayImageOptions.Builder fadeInImageLoaderOptionsBuilder = MYTApplication.getFadeInImageLoaderOptionsBuilder();

        String imageUrl;
        if (!MYTUtil.isTablet()){
            imageUrl = mTour.mHeaderImagePhone;
        }else{
            if (JSADeviceUtil.isOrientationLandscape(getActivity())){
                imageUrl = mTour.mHeaderImageLandscape;
            }else{
                imageUrl = mTour.mHeaderImagePortrait;
            }
        }

        if (MYTApplication.isDebugging()) {
            JSALogUtil.i("best image: " + imageUrl);
        }
        // The disk cache returns a File for the URL, and exists() tells whether the image is
        // actually cached.
        File file = mImageLoader.getDiscCache().get(imageUrl);
        if (MYTApplication.isDebugging()) {
            JSALogUtil.i("best file exists: " + file.exists());
        }

        if (!file.exists()) {
            Bitmap bitmap = mImageLoader.getMemoryCache().get(mTour.mThumbImageLarge);
            if (MYTApplication.isDebugging()) {
                JSALogUtil.i("thumb large file exists (memory): " + (bitmap != null));
            }


            if (bitmap == null) {
                file = mImageLoader.getDiscCache().get(mTour.mThumbImageLarge);
                if (MYTApplication.isDebugging()) {
                    JSALogUtil.i("thumb large file exists (disk): " + file.exists());
                }

                if (file.exists()) {
                    try {
                        // A decode failure is only printed, and the bitmap stays null so no
                        // placeholder is used.
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (bitmap != null) {
                if (MYTApplication.isDebugging()) {
                    JSALogUtil.i("Using ThumbLarge as loading image");
                }

                try {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(MYTApplication.getContext().getResources(), bitmap);
                    fadeInImageLoaderOptionsBuilder.showImageOnLoading(bitmapDrawable);
                    // The rebuilt options are used only when a placeholder was set. Otherwise the
                    // application's default fade-in options apply.
                    fadeInOptions = fadeInImageLoaderOptionsBuilder.build();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Loading runs through the image loader, which fills mTourImageView with the chosen
        // options.
        mImageLoader.displayImage(imageUrl, mTourImageView, fadeInOptions);
    }

    /**
     * Applies this tour's palette to the background, text, delimiters, icons and audio view. It
     * runs from onActivityCreated and again when the model reports that tour colors have loaded.
     */
    private void recolorViews() {
        if (MYTApplication.isDebugging()){
            JSALogUtil.currentMethod();
        }
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mTour);
        if (colorPalette != null && mViewsInitialised){
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());

            mTourTitleTextView.setTextColor(colorPalette.getTextColor());
            mTourDescriptionTextView.setTextColor(colorPalette.getTextColor());
            mTourDescriptionTextView.setLinkTextColor(colorPalette.getLinkColor());

            mTopDelimiter.setBackgroundColor(colorPalette.getSecondaryColor());
            // The bottom delimiter is optional, so it may be absent from the layout.
            if (mBottomDelimiter != null){
                mBottomDelimiter.setBackgroundColor(colorPalette.getSecondaryColor());
            }
            mTourPointCountTextView.setTextColor(colorPalette.getSecondaryColor());

            mTourDurationTextView.setTextColor(colorPalette.getSecondaryColor());
            mTourDistanceTextView.setTextColor(colorPalette.getSecondaryColor());
            mTourTypeTextView.setTextColor(colorPalette.getSecondaryColor());

            // The icons are looked up through the activity. Rows removed by calculateIconRowWidth
            // are no longer in the hierarchy and come back null, so each one is checked before it
            // is tinted.
            View pointCountImageview = getActivity().findViewById(R.id.point_count_imageview);
            View audioCountImageview = getActivity().findViewById(R.id.audio_count_imageview);
            View videoCountImageview = getActivity().findViewById(R.id.video_count_imageview);
            View durationImageview = getActivity().findViewById(R.id.duration_imageview);
            View distanceImageview = getActivity().findViewById(R.id.distance_imageview);
            View tourTypeImageview = getActivity().findViewById(R.id.tour_type_imageview);

            int color = colorPalette.getSecondaryColor();

            if (pointCountImageview != null){
                ((ImageView)pointCountImageview).setColorFilter(color);
            }

            if (audioCountImageview != null){
                ((ImageView)audioCountImageview).setColorFilter(color);
            }

            if (videoCountImageview != null){
                ((ImageView)videoCountImageview).setColorFilter(color);
            }

            if (durationImageview != null){
                ((ImageView)durationImageview).setColorFilter(color);
            }

            if (distanceImageview != null){
                ((ImageView)distanceImageview).setColorFilter(color);
            }

            if (tourTypeImageview != null){
                ((ImageView)tourTypeImageview).setColorFilter(color);
            }

            mAudioView.setColors();
        }
    }

    /**
     * Redraws the action buttons for the current state. It first resets to the single action
     * button, then lets the state pick its label, background color and extra text. A null palette
     * is replaced by a default palette.
     */
    private void updateActionText() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mTour);
        if (colorPalette == null){
            colorPalette = new MYTColorPalette();
        }

        mTourActionCouponTextView.setVisibility(View.GONE);
        mTourActionPurchaseTextView.setVisibility(View.GONE);
        mTourActionTextView.setVisibility(View.VISIBLE);

        mTourActionCouponTextView.setBackgroundColor(colorPalette.getCouponButtonColor());
        mTourActionPurchaseTextView.setBackgroundColor(colorPalette.getTitleBarColor());
        int textColor = colorPalette.getTourDetailsActionButtonTextColor();
        mTourActionTextView.setTextColor(textColor);
        mTourActionCouponTextView.setTextColor(textColor);
        mTourActionPurchaseTextView.setTextColor(textColor);
        String action = "";

        int backgroundColor = colorPalette.getTitleBarColor();

        boolean hasUsedAppWideCoupon = MYTApplication.getApplicationModel().hasUsedAppWideCoupon();
        MYTTour.TourState tourState = mTour.getCurrentState(hasUsedAppWideCoupon);
        switch (tourState) {
            // This is the only state that shows both the coupon and purchase buttons together. The
            // label stays empty.
            case COUPON_AND_PURCHASABLE:
                mTourActionCouponTextView.setVisibility(View.VISIBLE);
                mTourActionPurchaseTextView.setVisibility(View.VISIBLE);
                mTourActionTextView.setVisibility(View.GONE);
                break;
            case COUPON_ONLY:
                action = getString(R.string.use_coupon);
                backgroundColor = colorPalette.getCouponButtonColor();
                break;
            case DOWNLOADABLE:
                action = getString(R.string.download);
                backgroundColor = colorPalette.getDownloadButtonColor();
                // A downloadable tour triggers a new quiz check, which is cancelled and restarted
                // on each redraw in this state.
                startTourHasQuizzesAsyncTask();
                break;
            case RESUME_DOWNLOAD:
                action = getString(R.string.resume_tour);
                backgroundColor = colorPalette.getDownloadButtonColor();
                break;
            case INITIALISING_DOWNLOAD:
                action = getString(R.string.initialising_download);
                backgroundColor = colorPalette.getDownloadButtonColor();
                break;
            case DOWNLOADING:
                action = getString(R.string.downloading);
                backgroundColor = colorPalette.getDownloadButtonColor();
                break;
            case INSTALLING:
                action = getString(R.string.installing);
                backgroundColor = colorPalette.getDownloadButtonColor();
                break;
            case STARTABLE:
                action = getString(R.string.start_tour);
                backgroundColor = colorPalette.getStartButtonColor();
                startTourHasQuizzesAsyncTask(); // used for reset tour
                break;
            case DELETING:
                action = getString(R.string.deleting_tour);
                backgroundColor = colorPalette.getDownloadButtonColor();
                break;
            default:
                // EMPTY
                break;
        }

        // States that set no color keep the title-bar color, as PURCHASABLE_ONLY does.
        mTourActionTextView.setBackgroundColor(backgroundColor);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The label is followed by a space and any extra text. For example, DOWNLOADABLE shows the
        // download label, a space, then the formatted download size.
        sb.append(action);
        sb.append(" ");

        if (tourState == MYTTour.TourState.DOWNLOADABLE) {
            sb.append(mTour.getFormattedDownloadSize());
        }

        if (tourState == MYTTour.TourState.RESUME_DOWNLOAD) {
            sb.append(mTour.getFormattedResumeDownloadSize());
        }

        // Both purchase states replace the builder with the price text. In PURCHASABLE_ONLY the
        // price also becomes the main button's text, and a tap there starts the purchase.
        if (tourState == MYTTour.TourState.PURCHASABLE_ONLY || tourState == MYTTour.TourState.COUPON_AND_PURCHASABLE) {
            sb = new SpannableStringBuilder();
            sb.append(formatPrice());
            mTourActionPurchaseTextView.setText(sb);

        }

        if (tourState == MYTTour.TourState.DOWNLOADING) {
            // The percentage is appended after the label, for example the downloading label
            // followed by 42 and a percent sign. The accessibility text also adds the tap-to-stop
            // hint.
            sb.append(String.valueOf(MYTApplication.getApplicationModel().getDownloadPercentage(mTour))).append("%");
            mTourActionTextView.setContentDescription(sb + getString(R.string.tap_to_stop_download));
        } else {
            // In any other state the accessibility description is cleared, so the visible text is
            // read.
            mTourActionTextView.setContentDescription(null);
        }
        mTourActionTextView.setText(sb);
    }

    @NonNull
    private String formatPrice() {
        String formattedPrice = mTour.getFormattedPrice();
        formattedPrice = String.format(getString(R.string.purchase), formattedPrice);
        formattedPrice = formattedPrice.replace(" ($)", "").replace("($) ","");
        return formattedPrice;
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        if (event.getPropertyName().equals("download_percentage")) {
            if (((MYTTour) event.getValue()).mVersionGroupID == mTour.mVersionGroupID) {
                mTour = (MYTTour) event.getValue();
                updateActionText();
            }
        } else if (event.getPropertyName().equals("event_tour_updated")) { // To catch if tour isInstalling / is not isInstalling
            if (((MYTTour) event.getValue()).mVersionGroupID == mTour.mVersionGroupID) {
                mTour = (MYTTour) event.getValue();
                getActivity().supportInvalidateOptionsMenu(); // To change overflow icon
                updateActionText();
            }
        } else if (event.getPropertyName().equals("event_inventory_updated")) {
            // Purchases can change the tour state, so the action text is recomputed for any
            // inventory change, not only for this tour.
            updateActionText();

            boolean hasPurchased = MYTApplication.getApplicationModel().getInventory().hasPurchase(mTour.getSku());
            if (mConsumeMenuItem != null) {
                mConsumeMenuItem.setVisible(hasPurchased && MYTApplication.isDebugging());
            }
        } else if (event.getPropertyName().equals("event_tour_colors_loaded")) {
            recolorViews();
        } else if (event.getPropertyName().equals("EVENT_WIFI_CONNECTED")) {
            // A Wi-Fi connection gives a failed header load another try.
            loadHeaderImage();
        }
    }

    @Override
    public void onReceiveBroadcast(String action, Intent intent) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.e("sam - onReceiveBroadcast");
        }

        // A single broadcast is wrapped in a set so that it takes the same path as the replayed
        // logged actions.
        notifyAdapterDataSetChanged(new HashSet<>(Arrays.asList(action)));
    }

    /**
     * For each of the three tour broadcasts, reloads the tour by mVersionGroupID from the
     * application model, keeping the current copy if the model returns null. It then invalidates
     * the menu and redraws the action button. Other actions are ignored.
     */
    private void notifyAdapterDataSetChanged(Set<String> actions) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.e("sam - notifyAdapterDataSetChanged");
        }

        Iterator<String> iterator = actions.iterator();
        if (MYTApplication.isDebugging()) {
            JSALogUtil.e("sam Number of logged events: " + actions.size());
        }

        while (iterator.hasNext()) {
            String nextAction = iterator.next();
            if (MYTApplication.isDebugging()) {
                JSALogUtil.e("sam TourDetailsFragment - onReceiveBroadcast - " + nextAction);
            }

            if (nextAction.equals("event_downloaded_tour") || nextAction.equals("event_deleted_tour") ||
                    nextAction.equals("event_downloading_tour")) {
                // Need to get latest tour to know if is installing
                MYTTour tour = MYTApplication.getApplicationModel().getTour(mTour.mVersionGroupID);
                if (MYTApplication.isDebugging()) {
                    JSALogUtil.e("sam TourDetailsFragment - onReceiveBroadcast - tour" + mTour);
                }
                if (tour != null) {
                    mTour = tour;
                }
                getActivity().supportInvalidateOptionsMenu();
                updateActionText();
            }
        }
    }

    /**
     * One intent path serves both DOWNLOAD and CANCEL. The service receives the tour id under
     * TOURID_EXTRA and the action under "action_extra".
     */
    private void startOrStopDownload(MYTDownloadToursService.Action action, int tourId) {
        Intent intent = new Intent(MYTApplication.getContext(), MYTDownloadToursService.class);
        intent.putExtra(TOURID_EXTRA, tourId);
        intent.putExtra("action_extra", action);

        MYTApplication.getContext().startService(intent);
    }

    /**
     * An update is requested as a normal DOWNLOAD and is reported with the same event as a fresh
     * download.
     */
    private void updateTour() {
        if (JSANetworkUtil.isNetworkConnected(getActivity())) {
            startOrStopDownload(MYTDownloadToursService.Action.DOWNLOAD, mTour.mVersionGroupID);
            sendGAEvent("start_tourdl", MYTFileUtil.getFileSizeInMB(mTour.mSize));
        } else {
            noNetworkMessage();
        }
    }

    private void deleteTour(boolean wasForUpdate) {
        // Marking the tour as deleting and redrawing first makes the button show the deleting
        // label before the service runs.
        mTour.setDeleting(true);
        updateView();

        ArrayList<MYTTour> tours = new ArrayList<>(1);
        tours.add(mTour);
        // The delete service takes a list, here holding this single tour.
        MYTDatabaseUtil.DeleteToursIntentService.startService(MYTApplication.getContext(), tours);
    }

    /**
     * Each call cancels the running task before starting a new one, so cancelling the stored
     * reference reaches every task started.
     */
    public void startTourHasQuizzesAsyncTask() {
        cancelTourHasQuizzesAsyncTask();
        // Keyed by mVersionGroupID. The result arrives in
        // CheckTourHasQuizzesAsyncTask.onPostExecute.
        mCheckTourHasQuizzesTask = new CheckTourHasQuizzesAsyncTask(mTour.mVersionGroupID).execute();
    }

    public void cancelTourHasQuizzesAsyncTask() {
        // A cancelled AsyncTask does not call onPostExecute, so a cancelled check never changes
        // mTourHasQuizzes.
        if (mCheckTourHasQuizzesTask != null && mCheckTourHasQuizzesTask.getStatus() == AsyncTask.Status.RUNNING){
            mCheckTourHasQuizzesTask.cancel(true);
        }
        mCheckTourHasQuizzesTask = null;
    }

    private void noNetworkMessage() {
        Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
    }

    /**
     * The category is fixed, and the label is a path built from the app id and mVersionGroupID.
     * The value is a size in MB.
     */
    private void sendGAEvent(String action, long value) {
        // Googles analytics for downloading tours
        String category = "tour_download";
        // e.g. /app/{app_id}/tour/{tour_id}/download
        String label = String.format("/app/%s/tour/%s/download", getString(R.string.app_id), mTour.mVersionGroupID);
        MYTGoogleAnalyticsUtil.sendEvent(category, action, label, value);
    }

    /**
     * Host actions this fragment cannot perform itself. getTour supplies the tour on a fresh load.
     */
    public interface FragmentListener{
        public MYTTour getTour();

        public void startTour(MYTTour tour);

        public void startPurchase(MYTTour tour);

        public void useCoupon(@NonNull MYTTour tour);
    }

    /**
     * Delete task that queues a download for the same tour once the parent task reports success.
     */
    public class MyDeleteToursFileAsyncTask extends MYTDatabaseUtil.DeleteTourFileAsyncTask{
        private final int mTourVersionGroupID;

        public MyDeleteToursFileAsyncTask(Context context, MYTTour tour, boolean wasForUpdate) {
            super(context, tour, wasForUpdate);

            // The tour's mVersionGroupID is copied at construction and later used for the download
            // request.
            mTourVersionGroupID = tour.mVersionGroupID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (MYTApplication.isDebugging()) {
                JSALogUtil.e("MyDeleteToursFileAsyncTask onPostExecute : " + result);

                boolean hasUsedAppWideCoupon = MYTApplication.getApplicationModel().hasUsedAppWideCoupon();
                JSALogUtil.e("MyDeleteToursFileAsyncTask onPostExecute : state " + mTour.getCurrentState(hasUsedAppWideCoupon));
            }
            // Only a true result starts the download.
            if (result) {
                startOrStopDownload(MYTDownloadToursService.Action.DOWNLOAD, mTourVersionGroupID);
            }
        }
    }

    /**
     * Stores the quiz result and invalidates the menu, so onPrepareOptionsMenu shows or hides the
     * reset-quiz item.
     */
    public class CheckTourHasQuizzesAsyncTask extends MYTLocalJobUtil.GetTourHasQuizzesAsyncTask{
        CheckTourHasQuizzesAsyncTask(long tourVersionGroupId) {
            super(tourVersionGroupId);
        }

        @Override
        protected void onPostExecute(Boolean hasQuizzes) {
            mTourHasQuizzes = hasQuizzes;
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Finds the overflow button in the window's decor by content description and sets the badged
     * icon when a downloaded tour has an update available. Otherwise it sets the plain icon. Any
     * failure, including a first match that is not an AppCompatImageView, is caught and printed,
     * leaving the flag false.
     */
    private void changeOverFlowIcon() {
        if (MYTApplication.isDebugging()){
            JSALogUtil.currentMethod("Preparing to update overflow menu drawable...");
        }

        String overflowDesc = getString(R.string.accessibility_overflow);
        String overflowDescUpdate = getString(R.string.accessibility_overflow_update_available);

        ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
        boolean updateAvailable = mTour.isDownloaded() && mTour.isUpdateAvailable();

        if (MYTApplication.isDebugging()){
            JSALogUtil.currentMethod("UpdateAvailable? " + updateAvailable);
        }
        try {
            ArrayList<View> outViews = new ArrayList<View>();

            decor.findViewsWithText(outViews, overflowDesc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            // Both descriptions are searched because this method switches the button between them.
            // A button changed earlier must still be found.
            decor.findViewsWithText(outViews, overflowDescUpdate, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

            // Not found means the toolbar is not laid out yet. The flag stays false so that the
            // next layout pass retries.
            if (outViews.isEmpty()) {
                if (MYTApplication.isDebugging()){
                    JSALogUtil.currentMethod("Overflow menu NOT FOUND! Cannot set drawable.");
                }
                return;
            }

            if (MYTApplication.isDebugging()){
                JSALogUtil.currentMethod("Overflow found : " + outViews.get(0));
            }

            // Only the first match is changed.
            AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
            Drawable drawable;
            if (updateAvailable) {
                drawable = getResources().getDrawable(R.drawable.ic_action_overflow_round_badge);
            }else{
                drawable = getResources().getDrawable(R.drawable.ic_action_overflow_round);
            }

            overflow.setImageDrawable(drawable);
            // The description is kept in step with the icon, so screen readers hear about the
            // update and later searches still match.
            overflow.setContentDescription(getString(updateAvailable ? R.string.accessibility_overflow_update_available : R.string.accessibility_overflow));
            mOverflowRecolored = true;

            if (MYTApplication.isDebugging()){
                JSALogUtil.currentMethod("Finished setting updated drawable.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGlobalLayout() {
        if (MYTApplication.isDebugging()){
            JSALogUtil.currentMethod();
        }

        changeOverFlowIcon();

        if (mOverflowRecolored){
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // Links starting with "mailto" or "tel" keep their original URLSpan and its default
        // handling.
        if (span.getURL().startsWith("mailto") || span.getURL().startsWith("tel")){
            return;
        }

        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        // The new span covers the same range with the same flags. A URL containing "youtube" opens
        // in the external browser, and every other link opens in the in-app link activity.
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (!span.getURL().contains("youtube")) {
                    MYTViewLinkActivity.startActivity(getActivity(), span.getURL(), true);
                }else{
                    MYTUtil.openUrlInBrowser(span.getURL());
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // The old span is removed so that a tap runs only the new handler.
        strBuilder.removeSpan(span);
    }

    /**
     * Lets the host refresh the buttons after a coupon is redeemed. It does nothing while the
     * fragment is detached or not yet set up.
     */
    public void onCouponRedeemedSuccessfully() {
        if (isAdded() && mViewsInitialised){
            updateActionText();
        }
    }
}
