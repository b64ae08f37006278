/*
 * Connects four tappable areas of the CallUserProfileActivity layout to the activity's message,
 * call, video call and clear-chat handlers, then detaches them on unbind. The constructor finds
 * each view by id under the source view, keeps it in a field and gives it a
 * DebouncingOnClickListener that forwards the click to the activity. unbind works once: it drops
 * the activity first, then clears each listener and view field in the same order they were bound.
 */
package com.syrera.habar.calls.activity;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrera.habar.R;

public final class CallUserProfileActivity_ViewBinding implements Unbinder {
    private CallUserProfileActivity target;

    private View messageView;

    private View callView;

    private View videoCallView;

    private View clearChatView;

    @UiThread
    public CallUserProfileActivity_ViewBinding(CallUserProfileActivity target) {
        // The window's decor view is the root of the activity's whole view tree, so every id below
        // is searched across the full screen.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public CallUserProfileActivity_ViewBinding(final CallUserProfileActivity target, View source) {
        this.target = target;

        // findRequiredView throws if the layout lacks this id; the text only names the bound
        // handler in that error message.
        messageView = Utils.findRequiredView(source, R.id.ll_message, "method 'onClickMessage'");
        messageView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickMessage();
            }
        });
        callView = Utils.findRequiredView(source, R.id.ll_call, "method 'onClickCall'");
        callView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickCall();
            }
        });
        videoCallView = Utils.findRequiredView(source, R.id.ll_videocall, "method 'onClickVideoCall'");
        videoCallView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickVideoCall();
            }
        });
        clearChatView = Utils.findRequiredView(source, R.id.ll_comand_clear_chat, "method 'onClearChatClick'");
        clearChatView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClearChatClick();
            }
        });
    }

    @Override
    public void unbind() {
        // A second unbind, or one after the activity was never bound, fails here instead of
        // clearing already null fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Removing the listener drops the anonymous class, which captures the activity, so the
        // view no longer keeps the activity reachable.
        messageView.setOnClickListener(null);
        messageView = null;
        callView.setOnClickListener(null);
        callView = null;
        videoCallView.setOnClickListener(null);
        videoCallView = null;
        clearChatView.setOnClickListener(null);
        clearChatView = null;
    }
}
