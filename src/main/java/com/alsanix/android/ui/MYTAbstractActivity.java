/*
 * Base activity that keeps the toolbar, status bar and recents-screen entry colored from the
 * application model's color palette, and applies the preferred locale before the activity is
 * created. onStart registers for property-change events and recolors, and onStop unregisters, so
 * only a started activity recolors on palette events. onEvent recolors again when either of two
 * palette-loaded events arrives. The latest support action mode is remembered so that Back closes
 * it before normal back handling.
 */
package com.alsanix.android.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;

import butterknife.BindView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTAdTrackingUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import java.util.Locale;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSALogUtil;

@SuppressWarnings("Convert2Diamond")
public class MYTAbstractActivity extends AppCompatActivity implements JSAOnEventListener<JSAPropertyChangeEvent> {

  /**
   * Stays null when the layout has no R.id.toolbar view, so every use checks it for null first.
   */
  @Nullable
  @BindView(R.id.toolbar)
  Toolbar mToolbar;

  /**
   * Holds the most recently started support action mode, set in onSupportActionModeStarted.
   */
  protected ActionMode mActionMode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Tablets may rotate freely, while phones are locked to portrait.
    setRequestedOrientation(MYTApplication.getIsTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registered here and removed in onStop, so palette events only recolor a started activity.
    MYTApplication.getApplicationModel().registerListener(this);
    // Recoloring on each start picks up a palette that was loaded while the activity was stopped.
    recolorActionBar();
    recolorActionBarText();
  }

  @Override
  public void onStop() {
    super.onStop();
    MYTApplication.getApplicationModel().unregisterListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    MYTAdTrackingUtil.trackFacebookActivateApp(MYTAdTrackingUtil.getBuildAttributes());
  }

  @Override
  public void onBackPressed() {
    // An open action mode is finished first, and the default back handling then runs as well.
    if (mActionMode != null) {
      mActionMode.finish();
    }
    super.onBackPressed();
  }

  @Override
  public void onEvent(JSAPropertyChangeEvent event) {
    // Only these two property names trigger a recolor; all other property-change events are
    // ignored.
    if (event.getPropertyName().equals("event_app_colors_loaded") || event.getPropertyName().equals("event_tour_colors_loaded")) {
      if (MYTApplication.isDebugging()) {
        JSALogUtil.e("MYTAbstractActivity - onEvent " + event);
      }
      recolorActionBar();
      recolorActionBarText();
    }
  }

  /**
   * A null palette leaves the toolbar, status bar and task description unchanged.
   */
  protected void recolorActionBar(@Nullable MYTColorPalette colorPalette) {
    if (colorPalette != null) {
      final int titleBarColor = colorPalette.getTitleBarColor();

      if (mToolbar != null) {
        mToolbar.setBackgroundColor(titleBarColor);
      }

      // Status bar color and task descriptions are only available from API 21.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(titleBarColor);

        String appName = getString(R.string.app_name);
        Bitmap myIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // The recents screen then shows the app name and launcher icon on the title bar color.
        ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(appName, myIcon, titleBarColor);
        this.setTaskDescription(description);
      }
    }
  }

  protected void recolorActionBar() {
    recolorActionBar(MYTApplication.getApplicationModel().getColorPalette());
  }

  protected void recolorActionBarText(@Nullable MYTColorPalette colorPalette) {
    if (mToolbar != null && colorPalette != null) {
      final int actionBarTextColor = colorPalette.getActionBarTextColor();
      mToolbar.setTitleTextColor(actionBarTextColor);
    }
  }

  protected void recolorActionBarText() {
    recolorActionBarText(MYTApplication.getApplicationModel().getColorPalette());
  }

  @Override
  public void setTitle(CharSequence title) {
    super.setTitle(title);
  }

  @Override
  protected void attachBaseContext(Context base) {
    // The locale must be applied before the base context is attached, so that resources resolve in
    // the preferred locale from creation onward.
    super.attachBaseContext(updateBaseContextLocale(base));
  }

  private Context updateBaseContextLocale(Context context) {
    Locale locale = MYTUtil.getPreferredLocale();
    // This also changes the process-wide default locale used by the JVM, for example by
    // String.format.
    Locale.setDefault(locale);

    // API 24 and later return a new configuration context; older versions update the existing
    // resources in place and return the same context.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return updateResourcesLocale(context, locale);
    }

    return updateResourcesLocaleLegacy(context, locale);
  }

  @TargetApi(Build.VERSION_CODES.N)
  private Context updateResourcesLocale(Context context, Locale locale) {
    Configuration configuration = context.getResources().getConfiguration();
    configuration.setLocale(locale);
    return context.createConfigurationContext(configuration);
  }

  @SuppressWarnings("deprecation")
  private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
    Resources resources = context.getResources();
    Configuration configuration = resources.getConfiguration();
    configuration.locale = locale;
    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    return context;
  }

  @Override
  public void onSupportActionModeStarted(ActionMode mode) {
    // Stored so that onBackPressed can finish the mode.
    this.mActionMode = mode;
    super.onSupportActionModeStarted(mode);
  }
}
