/*
 * Connects MecksActivity's annotated view fields to views found by id, after the base binding has
 * bound the inherited fields. The one-argument constructor searches the window's decor view.
 * unbind sets those fields to null before calling the base unbind, and a second call throws
 * IllegalStateException because target is already null.
 */
package com.syrera.habar.namaz.meck;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.google.android.gms.R;
import com.syrera.habar.base.BaseListActivity_ViewBinding;

public class MecksActivity_ViewBinding extends BaseListActivity_ViewBinding {
  private MecksActivity target;

  @UiThread
  public MecksActivity_ViewBinding(MecksActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MecksActivity_ViewBinding(MecksActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup needs a view with this id and this type, and the string names the field in the
    // failure message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", LinearLayout.class);
    target.arrow = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.imageView4, "field 'arrow'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.textView12, "field 'title'", TextView.class);
    target.tvErrorMsg = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.tvErrorMsg, "field 'tvErrorMsg'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    MecksActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail the check above.
    this.target = null;

    target.toolbar = null;
    target.arrow = null;
    target.title = null;
    target.tvErrorMsg = null;
    target.progressBar = null;

    super.unbind();
  }
}
