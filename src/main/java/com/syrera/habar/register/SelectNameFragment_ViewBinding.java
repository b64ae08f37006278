/*
 * Connects a SelectNameFragment to its name field and Next button, and routes Next clicks to the
 * fragment's next method through a debouncing listener. unbind clears the fields, detaches the
 * click listener and drops the fragment. Calling unbind twice throws IllegalStateException.
 */
package com.syrera.habar.register;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrera.habar.R;

public class SelectNameFragment_ViewBinding implements Unbinder {
  private SelectNameFragment target;

  /**
   * Keeps the Next button so that unbind can remove its click listener.
   */
  private View view2131821174;

  @UiThread
  public SelectNameFragment_ViewBinding(final SelectNameFragment target, View source) {
    this.target = target;

    View view;
    target.nameView = Utils.findRequiredViewAsType(source, R.id.fsn_et_name, "field 'nameView'", EditText.class);
    view = Utils.findRequiredView(source, R.id.fsn_bv_next, "field 'nextButton' and method 'next'");
    target.nextButton = Utils.castView(view, R.id.fsn_bv_next, "field 'nextButton'", Button.class);
    view2131821174 = view;
    // DebouncingOnClickListener filters out rapid repeat clicks before they reach next.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.next();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectNameFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameView = null;
    target.nextButton = null;

    view2131821174.setOnClickListener(null);
    view2131821174 = null;
  }
}
