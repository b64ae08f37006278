/*
 * Binds the four list views of BaseListActivity: the constructor looks up each required view under
 * source and stores it in the target's field, and unbind clears those fields again. Unbind may run
 * only once.
 */
package com.syrera.habar.base;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syrera.habar.R;

/**
 * Binds the list views of BaseListActivity; the subclasses' bindings extend it.
 */
public class BaseListActivity_ViewBinding implements Unbinder {
  private BaseListActivity target;

  @UiThread
  public BaseListActivity_ViewBinding(BaseListActivity target) {
    // With the decor view as the root, the views are found anywhere in the window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseListActivity_ViewBinding(BaseListActivity target, View source) {
    this.target = target;

    // A view that is missing or of the wrong type throws, and the exception names the field.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.list_swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mEmptyView = Utils.findRequiredView(source, R.id.list_empty_view, "field 'mEmptyView'");
    target.mProgressBarContainer = Utils.findRequiredView(source, R.id.list_progress_bar_container, "field 'mProgressBarContainer'");
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseListActivity target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mSwipeRefreshLayout = null;
    target.mEmptyView = null;
    target.mProgressBarContainer = null;
  }
}
