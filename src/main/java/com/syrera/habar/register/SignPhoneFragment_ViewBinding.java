/*
 * Connects a SignPhoneFragment to its country button, code and number fields, Continue button and
 * progress bar. Clicks on the two buttons go to selectCountry and next through debouncing
 * listeners. unbind reverses this: it nulls the fields, removes both listeners and drops the
 * fragment, and a second call throws IllegalStateException.
 */
package com.syrera.habar.register;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrera.habar.R;

public class SignPhoneFragment_ViewBinding implements Unbinder {
  private SignPhoneFragment target;

  /**
   * The country button, and the Continue button below, are kept so that unbind can detach their
   * click listeners.
   */
  private View view2131821337;

  private View view2131821342;

  @UiThread
  public SignPhoneFragment_ViewBinding(final SignPhoneFragment target, View source) {
    this.target = target;

    View view;
    // Using findRequiredView plus castView keeps the untyped view for the listener while the field
    // receives the Button.
    view = Utils.findRequiredView(source, R.id.button_country_select, "field 'countrySelectButton' and method 'selectCountry'");
    target.countrySelectButton = Utils.castView(view, R.id.button_country_select, "field 'countrySelectButton'", Button.class);
    view2131821337 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectCountry();
      }
    });
    // Views without a click handler are fetched typed in one step; a missing or mistyped view
    // throws, naming the quoted field.
    target.countryCodeEditText = Utils.findRequiredViewAsType(source, R.id.et_country_code, "field 'countryCodeEditText'", EditText.class);
    target.phoneNumberEditText = Utils.findRequiredViewAsType(source, R.id.tv_phone_number, "field 'phoneNumberEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.button_continue, "field 'buttonSingPhoneContinue' and method 'next'");
    target.buttonSingPhoneContinue = Utils.castView(view, R.id.button_continue, "field 'buttonSingPhoneContinue'", Button.class);
    view2131821342 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.next();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignPhoneFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes any repeated unbind fail at the check above.
    this.target = null;

    target.countrySelectButton = null;
    target.countryCodeEditText = null;
    target.phoneNumberEditText = null;
    target.buttonSingPhoneContinue = null;
    target.progressBar = null;

    view2131821337.setOnClickListener(null);
    view2131821337 = null;
    view2131821342.setOnClickListener(null);
    view2131821342 = null;
  }
}
