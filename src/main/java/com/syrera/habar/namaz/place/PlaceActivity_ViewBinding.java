/*
 * Binds PlaceActivity's toolbar, back arrow, title, error text and progress bar to their views
 * after the base class binds its own, and clears them again on unbind.
 */
package com.syrera.habar.namaz.place;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.google.android.gms.R;
import com.syrera.habar.base.BaseListActivity_ViewBinding;

public class PlaceActivity_ViewBinding extends BaseListActivity_ViewBinding {
  private PlaceActivity target;

  @UiThread public PlaceActivity_ViewBinding(PlaceActivity target) {
    // With no explicit root given, views are looked up in the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread public PlaceActivity_ViewBinding(PlaceActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup is required: a missing view, or one of another type, fails at bind time instead
    // of leaving the field null.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", LinearLayout.class);
    target.arrow = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.imageView4, "field 'arrow'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.textView12, "field 'title'", TextView.class);
    target.tvErrorMsg = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.namaz_tv_error_msg, "field 'tvErrorMsg'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.namaz_pb_loading, "field 'progressBar'", ProgressBar.class);
  }

  @Override public void unbind() {
    PlaceActivity target = this.target;
    // A second unbind fails at once; this class nulls its fields before the base class clears its
    // own.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.arrow = null;
    target.title = null;
    target.tvErrorMsg = null;
    target.progressBar = null;

    super.unbind();
  }
}
