/*
 * Wires UserProfileActivity's handler methods to five views. A switch forwards its new checked
 * state to onDndSwitch, and four clickable views call the message, call, video call and clear chat
 * handlers. Each view is kept in a field so unbind can remove its listener. The click listeners
 * debounce, so a further click is ignored until the main thread has moved past the first one. All
 * lookups are required, so a missing id fails at bind time.
 */
package com.syrera.habar.profile;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrera.habar.R;

public final class UserProfileActivity_ViewBinding implements Unbinder {
  private UserProfileActivity target;

  private View view2131820792;

  private View view2131820785;

  private View view2131820786;

  private View view2131820787;

  private View view2131820796;

  @UiThread
  public UserProfileActivity_ViewBinding(UserProfileActivity target) {
    // Without an explicit source view, the window decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserProfileActivity_ViewBinding(final UserProfileActivity target, View source) {
    this.target = target;

    View view;
    // The cast assumes the profile_dnd_switch view is a CompoundButton.
    view = Utils.findRequiredView(source, R.id.profile_dnd_switch, "method 'onDndSwitch'");
    view2131820792 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // Only the new checked state is passed on, not the switch itself.
        target.onDndSwitch(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.imageView5, "method 'onClickMessage'");
    view2131820785 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClickMessage();
      }
    });
    view = Utils.findRequiredView(source, R.id.imageView7, "method 'onClickCall'");
    view2131820786 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClickCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.imageView6, "method 'onClickVideoCall'");
    view2131820787 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClickVideoCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.chatCleanContainer, "method 'onClearChatClick'");
    view2131820796 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClearChatClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    ((CompoundButton) view2131820792).setOnCheckedChangeListener(null);
    view2131820792 = null;
    view2131820785.setOnClickListener(null);
    view2131820785 = null;
    view2131820786.setOnClickListener(null);
    view2131820786 = null;
    view2131820787.setOnClickListener(null);
    view2131820787 = null;
    view2131820796.setOnClickListener(null);
    view2131820796 = null;
  }
}
