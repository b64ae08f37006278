/*
 * Connects SettingsNotificationsFragment's fields and click handlers to views in an inflated
 * layout. The constructor finds each required view by id, assigns it to the fragment field, and
 * attaches a DebouncingOnClickListener that forwards clicks to the matching handler. The three
 * switches are also cast to SwitchButton. Each clickable view is also kept in a field here, so
 * unbind can detach its listener. unbind may run only once: it nulls the fragment's fields,
 * removes the listeners and drops the view references.
 */
package com.syrera.habar.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrera.habar.R;
import com.kyleduo.switchbutton.SwitchButton;

public class SettingsNotificationsFragment_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, and null then marks the bindings as already cleared.
   */
  private SettingsNotificationsFragment target;

  /**
   * The six view fields are held only so unbind can remove the click listener from the same views
   * it was set on.
   */
  private View view2131821317;

  private View view2131821323;

  private View view2131821329;

  private View view2131821316;

  private View view2131821322;

  private View view2131821328;

  /**
   * findRequiredView and findRequiredViewAsType throw when an id is absent from source, so the
   * layout must contain all nine views.
   */
  @UiThread
  public SettingsNotificationsFragment_ViewBinding(final SettingsNotificationsFragment target,
      View source) {
    this.target = target;

    View view;
    target.messageSignalName = Utils.findRequiredViewAsType(source, R.id.settings_notification_message_signal_name, "field 'messageSignalName'", TextView.class);
    target.groupSignalName = Utils.findRequiredViewAsType(source, R.id.settings_notification_groupmessage_signal_name, "field 'groupSignalName'", TextView.class);
    target.callSignalName = Utils.findRequiredViewAsType(source, R.id.settings_notification_call_signal_name, "field 'callSignalName'", TextView.class);
    // The signal buttons stay plain Views with no cast, because only their visibility and clicks
    // are used.
    view = Utils.findRequiredView(source, R.id.settings_notification_message_signal_btn, "field 'messageSignalBtn' and method 'onNotificationSignalClick'");
    target.messageSignalBtn = view;
    view2131821317 = view;
    // Debouncing ignores a rapid repeated click, so one tap does not open the ringtone picker
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNotificationSignalClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_notification_groupmessage_signal_btn, "field 'groupMessageSignalBtn' and method 'onGroupNotificationSignalClick'");
    target.groupMessageSignalBtn = view;
    view2131821323 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGroupNotificationSignalClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_notification_calls_signal_btn, "field 'callsSignalBtn' and method 'onCallsNotificationSignalClick'");
    target.callsSignalBtn = view;
    view2131821329 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallsNotificationSignalClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_notification_message_switch, "field 'messageAudioSwitch' and method 'onMessageSwitch'");
    // The view is looked up first for the click listener, then cast to SwitchButton for the field,
    // because the same view serves both roles.
    target.messageAudioSwitch = Utils.castView(view, R.id.settings_notification_message_switch, "field 'messageAudioSwitch'", SwitchButton.class);
    view2131821316 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Forwards the clicked view, because the switch handlers take a View parameter, unlike the
        // picker handlers.
        target.onMessageSwitch(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_notification_groupmessage_switch, "field 'groupMessageAudioSwitch' and method 'onGroupMessageSwitch'");
    target.groupMessageAudioSwitch = Utils.castView(view, R.id.settings_notification_groupmessage_switch, "field 'groupMessageAudioSwitch'", SwitchButton.class);
    view2131821322 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGroupMessageSwitch(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_notification_calls_switch, "field 'callAudioSwitch' and method 'onCallSwitch'");
    target.callAudioSwitch = Utils.castView(view, R.id.settings_notification_calls_switch, "field 'callAudioSwitch'", SwitchButton.class);
    view2131821328 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallSwitch(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsNotificationsFragment target = this.target;
    // A second call fails with IllegalStateException rather than nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageSignalName = null;
    target.groupSignalName = null;
    target.callSignalName = null;
    target.messageSignalBtn = null;
    target.groupMessageSignalBtn = null;
    target.callsSignalBtn = null;
    target.messageAudioSwitch = null;
    target.groupMessageAudioSwitch = null;
    target.callAudioSwitch = null;

    // Removing the listeners matters because each anonymous listener captures the fragment, so a
    // view left attached would keep the fragment reachable.
    view2131821317.setOnClickListener(null);
    view2131821317 = null;
    view2131821323.setOnClickListener(null);
    view2131821323 = null;
    view2131821329.setOnClickListener(null);
    view2131821329 = null;
    view2131821316.setOnClickListener(null);
    view2131821316 = null;
    view2131821322.setOnClickListener(null);
    view2131821322 = null;
    view2131821328.setOnClickListener(null);
    view2131821328 = null;
  }
}
