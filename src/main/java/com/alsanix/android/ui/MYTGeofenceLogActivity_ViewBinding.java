/*
 * Binds the tab layout and view pager by id onto the activity after the base binding has run.
 * unbind calls the base unbind first and then clears both fields.
 */
package com.alsanix.android.ui;

import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.internal.Utils;

import com.alsanix.android.R;

public class MYTGeofenceLogActivity_ViewBinding<T extends MYTGeofenceLogActivity> extends MYTAbstractActivity_ViewBinding<T> {

  @UiThread
  public MYTGeofenceLogActivity_ViewBinding(T target, View source) {
    super(target, source);

    // Throws if the view is missing or has a different type, so the layout must contain both ids.
    target.mTabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabs'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.content_pager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();

    target.mTabs = null;
    target.mViewPager = null;
  }
}
