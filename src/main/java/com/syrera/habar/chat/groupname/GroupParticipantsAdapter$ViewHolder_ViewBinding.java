/*
 * Fills the four view fields of one GroupParticipantsAdapter.ViewHolder (login, avatar, login
 * prefix, phone) from the item view, and sets them back to null on unbind. No listeners are
 * installed, so unbinding only clears the holder's fields.
 */
package com.syrera.habar.chat.groupname;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syrera.habar.R;

public class GroupParticipantsAdapter$ViewHolder_ViewBinding implements Unbinder {
    private GroupParticipantsAdapter.ViewHolder target;

    @UiThread
    public GroupParticipantsAdapter$ViewHolder_ViewBinding(GroupParticipantsAdapter.ViewHolder target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or if the found view cannot be cast
        // to the given class.
        target.login = Utils.findRequiredViewAsType(source, R.id.ic_tv_login, "field 'login'", TextView.class);
        target.avatar = Utils.findRequiredViewAsType(source, R.id.ic_iv_avatar, "field 'avatar'", ImageView.class);
        target.loginPrefix = Utils.findRequiredViewAsType(source, R.id.login_prefix, "field 'loginPrefix'", TextView.class);
        target.phone = Utils.findRequiredViewAsType(source, R.id.ic_tv_phone, "field 'phone'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // The holder is kept in a local so its fields can be cleared after this binding drops its
        // own reference; a second unbind throws.
        GroupParticipantsAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.login = null;
        target.avatar = null;
        target.loginPrefix = null;
        target.phone = null;
    }
}
