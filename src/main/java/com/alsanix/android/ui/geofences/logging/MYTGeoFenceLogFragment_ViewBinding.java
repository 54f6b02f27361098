/*
 * Keeps a fragment while its two view fields are filled from the inflated layout, and clears them
 * again on unbind. The constructor looks both views up by id and throws if either is missing.
 * unbind nulls both fields and the stored target, so a second unbind throws.
 */
package com.alsanix.android.ui.geofences.logging;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsanix.android.R;

/**
 * Binds the views of the geofence log list. Found by ButterKnife for each subclass through the
 * superclass lookup.
 */
public class MYTGeoFenceLogFragment_ViewBinding<T extends MYTGeoFenceLogFragment> implements Unbinder {
  protected T target;

  @UiThread
  public MYTGeoFenceLogFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mEmptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'mEmptyView'", TextView.class);
    target.mParentContainer = Utils.findRequiredView(source, R.id.parent_container, "field 'mParentContainer'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mEmptyView = null;
    target.mParentContainer = null;

    this.target = null;
  }
}
