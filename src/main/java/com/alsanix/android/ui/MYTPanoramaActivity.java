/*
 * Shows a tour stop's panorama, served by a local web server on port 8080. onCreate requires a
 * tour stop extra and starts the server. If the panorama is not yet unzipped, it runs a background
 * task that unzips while a non-cancelable progress dialog is shown, and then notifies the panorama
 * fragment. The fragment reads the stop, URL and readiness through the listener methods. onDestroy
 * cancels the task, dismisses the dialog and stops the server.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.panorama.MYTPanoramaFragment;
import com.alsanix.android.ui.panorama.MYTPanoramaWebServer;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.IOException;

public class MYTPanoramaActivity extends MYTAbstractActivity implements MYTPanoramaFragment.FragmentListener {

  private static final String TOUR_STOP_EXTRA = "tour_stop_extra";

  private static final String TAG = MYTPanoramaActivity.class.getSimpleName();

  private UnzipFilesTask mUnzipFilesTask;
  private MYTPanoramaWebServer mWebServer;
  private ProgressDialog mProgressDialog;

  private MYTTourStop mTourStop;

  public static Intent startActivity(@NonNull final Activity activity, @NonNull MYTTourStop stop) {
    Intent intent = new Intent(activity, MYTPanoramaActivity.class);
    intent.putExtra(TOUR_STOP_EXTRA, (Parcelable) stop);
    activity.startActivity(intent);
    return intent;
  }

  // Life cycle:

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.panorama_activity);
    ButterKnife.bind(this, this);
    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    mTourStop = getIntent().getParcelableExtra(TOUR_STOP_EXTRA);

    // Without a tour stop there is nothing to serve, so creation fails immediately.
    if (mTourStop == null) {
      throw new IllegalStateException("Cannot start MYTPanoramaActivity without a tour stop");
    }

    setTitle(mTourStop.getTitle());
    // The server must exist before the unzip check, because that check is made on the server.
    startWebServer();

    if (!mWebServer.isPanoramaUnzipped()) {
      mUnzipFilesTask = new UnzipFilesTask(this, mWebServer);
      // Until this task succeeds, isServerReady returns false.
      mUnzipFilesTask.execute();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mUnzipFilesTask != null) {
      mUnzipFilesTask.cancel(true);
    }
    mUnzipFilesTask = null;
    // A cancelled task never reaches onPostExecute, so its dialog is dismissed here.
    hideLoadingView();
    stopWebServer();
  }

  // Action bar:
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      // Up finishes the activity, and the item is still passed on to super.
      case android.R.id.home:
        finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  @NonNull
  public MYTTourStop getTourStop() {
    return mTourStop;
  }

  @Override
  @NonNull
  public String getUrl() {
    final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    final String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    return "http://" + ip + ":8080/";
  }

  @Override
  public boolean isServerReady() {
    // Ready only when the server is alive and the files have been unzipped.
    return isWebServerRunning() && mWebServer.isPanoramaUnzipped();
  }

  // Loading view:

  private void showLoadingView() {
    // Dismisses any earlier dialog first, so only one is ever shown.
    hideLoadingView();
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setMessage(getString(R.string.downloading));
    // Cannot be dismissed by the user while unzipping is still running.
    mProgressDialog.setCancelable(false);
    mProgressDialog.show();
  }

  private void hideLoadingView() {
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
    mProgressDialog = null;
  }

  /**
   * Does nothing if R.id.fragment holds no panorama fragment.
   */
  private void notifyFragmentPanoramaUnzipped() {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
    if (fragment instanceof MYTPanoramaFragment) {
      ((MYTPanoramaFragment) fragment).onPanoramaUnzipped();
    }
  }

  // Web Server:

  private void startWebServer() {
    // Stops any earlier server before a new one replaces it.
    stopWebServer();

    mWebServer = new MYTPanoramaWebServer(mTourStop);
    try {
      mWebServer.start();
    } catch (IOException e) {
      e.printStackTrace();
      MYTRaygunUtil.sendException(e);
    }
  }

  private void stopWebServer() {
    if (mWebServer != null) {
      mWebServer.stop();
    }
  }

  private boolean isWebServerRunning() {
    return mWebServer != null && mWebServer.isAlive();
  }

  //------------------------------------------------------------------------------------------------
  // region : UnzipFilesTask

  private class UnzipFilesTask extends AsyncTask<Boolean, Void, Boolean> {

    /**
     * Inner class that calls the activity's dialog and notify methods, and keeps its own reference
     * to the server it was given.
     */
    @NonNull
    private final Context mContext;
    @NonNull
    private final MYTPanoramaWebServer mWebServer;

    public UnzipFilesTask(@NonNull Context context, @NonNull MYTPanoramaWebServer webServer) {
      mContext = context;
      mWebServer = webServer;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showLoadingView();
    }

    @Override
    protected Boolean doInBackground(Boolean... any) {
      // Runs off the main thread; the parameters are ignored.
      return mWebServer.unzipPanorama();
    }

    @Override
    protected void onPostExecute(Boolean success) {
      hideLoadingView();
      // A null or false result skips the notification, but the dialog has already been dismissed
      // either way.
      if (success != null && success) {
        notifyFragmentPanoramaUnzipped();
      }
    }
  }

  // endregion
}
