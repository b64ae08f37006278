/*
 * Assigns ValidateCodeFragment's annotated fields from views found under the given root, and wires
 * the resend and confirm buttons to sendCode and confirmSmsCode through debouncing listeners. The
 * two clicked views are also kept in their own fields, so unbind can detach their listeners after
 * nulling every bound field and the target.
 */
package com.syrera.habar.register;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrera.habar.R;

public class ValidateCodeFragment_ViewBinding implements Unbinder {
  private ValidateCodeFragment target;

  /**
   * Resend button, held only so unbind can remove its click listener.
   */
  private View view2131821370;

  /**
   * Confirm button, held for the same reason.
   */
  private View view2131821371;

  @UiThread
  public ValidateCodeFragment_ViewBinding(final ValidateCodeFragment target, View source) {
    this.target = target;

    View view;
    target.container = Utils.findRequiredViewAsType(source, R.id.fragment_validate_code_container, "field 'container'", ViewGroup.class);
    target.sendHint = Utils.findRequiredViewAsType(source, R.id.sendHint, "field 'sendHint'", TextView.class);
    target.codeEnterEditText = Utils.findRequiredViewAsType(source, R.id.et_sms_code_enter, "field 'codeEnterEditText'", EditText.class);
    // Found once as a plain View, then both cast to Button and given a listener; the description
    // string is used in the error if the view is missing.
    view = Utils.findRequiredView(source, R.id.hfvc_send_again, "field 'sendAgain' and method 'sendCode'");
    target.sendAgain = Utils.castView(view, R.id.hfvc_send_again, "field 'sendAgain'", Button.class);
    view2131821370 = view;
    // Drops clicks that arrive in quick succession, so a double tap starts one resend rather than
    // two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendCode();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_confirm_sms_code, "field 'buttonConfirm' and method 'confirmSmsCode'");
    target.buttonConfirm = Utils.castView(view, R.id.button_confirm_sms_code, "field 'buttonConfirm'", Button.class);
    view2131821371 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmSmsCode();
      }
    });
    // This ID comes from Google Play services' R class, not the app's own.
    target.progressBar = Utils.findRequiredViewAsType(source, com.google.android.gms.R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ValidateCodeFragment target = this.target;
    // The target is cleared on the first call, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.sendHint = null;
    target.codeEnterEditText = null;
    target.sendAgain = null;
    target.buttonConfirm = null;
    target.progressBar = null;

    view2131821370.setOnClickListener(null);
    view2131821370 = null;
    view2131821371.setOnClickListener(null);
    view2131821371 = null;
  }
}
