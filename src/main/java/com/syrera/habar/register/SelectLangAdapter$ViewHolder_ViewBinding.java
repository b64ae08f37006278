/*
 * Connects a SelectLangAdapter.ViewHolder to the checkbox and the caption inside its row view, and
 * later detaches them. The constructor fills both holder fields at once. unbind clears them and
 * drops the holder, so a second unbind call fails.
 */
package com.syrera.habar.register;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syrera.habar.R;

public class SelectLangAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SelectLangAdapter.ViewHolder target;

  @UiThread
  public SelectLangAdapter$ViewHolder_ViewBinding(SelectLangAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mRadio = Utils.findRequiredViewAsType(source, R.id.language_item_checkbox, "field 'mRadio'", CheckBox.class);
    target.caption = Utils.findRequiredViewAsType(source, R.id.language_item_caption, "field 'caption'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectLangAdapter.ViewHolder target = this.target;
    // Because target is nulled right after this check, unbind works only once and any later call
    // throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRadio = null;
    target.caption = null;
  }
}
