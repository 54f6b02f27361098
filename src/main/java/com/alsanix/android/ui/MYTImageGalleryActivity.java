/*
 * Gallery screen for the images of either a tour stop or a collection item, which arrive as
 * parcelable extras. Each static starter builds the intent, starts the activity and returns that
 * intent. onCreate picks the layout from the slideshow flag and loads the image list and start
 * index, which fragments then read through the listener getters. Videos open as a video fragment
 * added over android.R.id.content on the back stack. On first creation, a collection item whose
 * starting image is a video opens that video straight away.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.imagegallery.MYTImageGalleryFragment;
import com.alsanix.android.ui.imagegallery.MYTImageSlideshowGalleryFragment;
import com.alsanix.android.ui.tourdetails.MYTVideoFragment;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.util.List;

public class MYTImageGalleryActivity extends AppCompatActivity implements MYTImageGalleryFragment.FragmentListener, MYTImageSlideshowGalleryFragment.FragmentListener {

  private final static String EXTRA_TOUR_STOP = "extra_tour_stop";
  private final static String EXTRA_IMAGE_INDEX = "extra_image_index";
  private final static String EXTRA_COLLECTION_ITEM = "extra_collection_item";
  private final static String EXTRA_TOUR_NAME = "extra_tour_name";
  private final static String EXTRA_FOR_SLIDESHOW = "extra_for_slideshow";

  /**
   * Used both as the fragment tag and as the back stack entry name for the video fragment.
   */
  private final static String VIDEO_TAG = "video_tag";

  private MYTTourStop mTourStop;
  private MYTDbCollectionItem mCollectionItem;
  private List<? extends MYTPagerImage> mImages;
  private int mIndex;

  public static Intent startActivity(Activity activity, MYTTourStop tourStop, int index, @NonNull String tourName) {
    Intent intent = new Intent(activity, MYTImageGalleryActivity.class);
    // The cast selects the Parcelable overload of putExtra.
    intent.putExtra(EXTRA_TOUR_STOP, (Parcelable) tourStop);
    intent.putExtra(EXTRA_IMAGE_INDEX, index);
    intent.putExtra(EXTRA_TOUR_NAME, tourName);
    intent.putExtra(EXTRA_FOR_SLIDESHOW, false);
    activity.startActivity(intent);

    return intent;
  }


  public static Intent startActivityForSlideshow(Activity activity, MYTTourStop tourStop, @NonNull String tourName) {
    Intent intent = new Intent(activity, MYTImageGalleryActivity.class);
    intent.putExtra(EXTRA_TOUR_STOP, (Parcelable) tourStop);
    intent.putExtra(EXTRA_TOUR_NAME, tourName);
    intent.putExtra(EXTRA_FOR_SLIDESHOW, true);
    activity.startActivity(intent);

    return intent;
  }

  /**
   * Sets no tour name and no slideshow flag, so the slideshow flag reads as false.
   */
  public static Intent startActivity(Activity activity, MYTDbCollectionItem collectionItem, int index) {
    Intent intent = new Intent(activity, MYTImageGalleryActivity.class);
    intent.putExtra(EXTRA_COLLECTION_ITEM, collectionItem);
    intent.putExtra(EXTRA_IMAGE_INDEX, index);
    activity.startActivity(intent);

    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final boolean forSlideshow = getIntent().getBooleanExtra(EXTRA_FOR_SLIDESHOW, false);
    setContentView(forSlideshow ? R.layout.gallery_slideshow_activity : R.layout.photogallery_activity);

    // A missing index defaults to 0.
    mIndex = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);

    mTourStop = getIntent().getParcelableExtra(EXTRA_TOUR_STOP);
    mCollectionItem = getIntent().getParcelableExtra(EXTRA_COLLECTION_ITEM);

    // If both extras are present, the tour stop wins; if neither is present, mImages stays null.
    if (mTourStop != null) {
      mImages = mTourStop.getTourStopImages();
    } else if (mCollectionItem != null) {
      mImages = mCollectionItem.getMediaObjects();
    }

    // Sent only on first creation, so recreation after rotation does not count the screen again.
    if (savedInstanceState == null) {
      sendGAScreen();
    }

    // The saved-state check stops a restored video fragment from being added a second time. mIndex
    // must be a valid position in the list, or get throws.
    if (mCollectionItem != null && savedInstanceState == null) {
      MYTPagerImage image = mImages.get(mIndex);
      if (image instanceof MYTDbMediaObject && image.isVideo()) {
        startVideo((MYTDbMediaObject) image);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (MYTApplication.isDebugging()) {
      Log.e("ImageGalleryActivity", "onStop");
    }

    // onStop only logs the current content fragment and back stack size while debugging.
    Fragment fragmentById = getSupportFragmentManager().findFragmentById(android.R.id.content);
    if (fragmentById != null && fragmentById instanceof MYTVideoFragment) {
      if (MYTApplication.isDebugging()) {
        Log.e("ImageGalleryActivity", "fragmentById " + fragmentById);
      }
    }

    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      if (MYTApplication.isDebugging()) {
        Log.e("ImageGalleryActivity", "getBackStackEntryCount " + getSupportFragmentManager().getBackStackEntryCount());
      }
    }
  }

  private void sendGAScreen() {
    if (mTourStop != null) {
      final String tourName = getIntent().getStringExtra(EXTRA_TOUR_NAME);
      // For example, app id A, version group 7, tour "T" and stop "S" give
      // "/app/A/tour/7/image_browser [T|S (image_browser)]".
      MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/tour/%s/image_browser [%s|%s (image_browser)]"
          , getString(R.string.app_id), mTourStop.getTourVersionGroupId(), tourName, mTourStop.getName()));
    } else if (mCollectionItem != null) {

    }
  }

  // Region : MYTImageGalleryFragment.FragmentListener

  @NonNull
  @Override
  public List<? extends MYTPagerImage> getImages() {
    return mImages;
  }

  @NonNull
  @Override
  public MYTTourStop getTourStop() {
    return mTourStop;
  }

  @Override
  public MYTDbCollectionItem getCollectionItem() {
    return mCollectionItem;
  }

  @Override
  public int getIndex() {
    return mIndex;
  }

  // Region : MYTImageSlideshowGalleryFragment.FragmentListener

  @Override
  public void onSlideshowComplete() {
    // The activity closes once the slideshow has shown its last image.
    finish();
  }

  public void startVideo(MYTTourStopAttachment mediaObject, int tourVersionGroupId, int stopVersionGroupId) {
    Fragment fragmentById = getSupportFragmentManager().findFragmentById(android.R.id.content);

    // Adds a video fragment only when the top content fragment is not already one, so repeated
    // calls do not stack videos.
    if (fragmentById == null || !(fragmentById instanceof MYTVideoFragment)) {
      MYTVideoFragment fragment = MYTVideoFragment.newInstance(mediaObject, tourVersionGroupId, stopVersionGroupId);
      final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      // The back stack entry lets Back remove the video and return to the gallery.
      ft.add(android.R.id.content, fragment, VIDEO_TAG).addToBackStack(VIDEO_TAG);
      // Allows the commit even after the state has been saved, at the cost that this transaction
      // may be lost when the activity is restored.
      ft.commitAllowingStateLoss();
    }
  }

  /**
   * Same flow as the tour-stop overload, but builds the fragment from a database media object.
   */
  public void startVideo(MYTDbMediaObject mediaObject) {
    Fragment fragmentById = getSupportFragmentManager().findFragmentById(android.R.id.content);

    if (fragmentById == null || !(fragmentById instanceof MYTVideoFragment)) {
      MYTVideoFragment fragment = MYTVideoFragment.newInstance(mediaObject);
      final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(android.R.id.content, fragment, VIDEO_TAG).addToBackStack(VIDEO_TAG);
      ft.commitAllowingStateLoss();
    }
  }
}
