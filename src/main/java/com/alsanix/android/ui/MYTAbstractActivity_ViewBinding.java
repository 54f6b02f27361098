/*
 * Looks up the toolbar in the given view tree and stores it on the target activity, or stores null
 * when the layout has none. unbind clears that field and drops the target, so each binding can be
 * unbound only once.
 */
package com.alsanix.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsanix.android.R;

/**
 * Binds the base activity's toolbar. ButterKnife falls back to this binding for every subclass
 * that has none of its own.
 */
public class MYTAbstractActivity_ViewBinding<T extends MYTAbstractActivity> implements Unbinder {
  protected T target;

  @UiThread
  public MYTAbstractActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Optional: layouts without R.id.toolbar leave mToolbar null.
    target.mToolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;

    this.target = null;
  }
}
