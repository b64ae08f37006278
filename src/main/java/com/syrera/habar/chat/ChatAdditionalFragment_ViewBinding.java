/*
 * Binds the fragment's root view both to its root field and to its onRootClick handler, and
 * reverses both on unbind. The class is not final and unbind is marked CallSuper, so a subclass
 * that extends it must call this unbind as well.
 */
package com.syrera.habar.chat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrera.habar.R;

public class ChatAdditionalFragment_ViewBinding implements Unbinder {
    private ChatAdditionalFragment target;

    private View rootClickView;

    @UiThread
    public ChatAdditionalFragment_ViewBinding(final ChatAdditionalFragment target, View source) {
        this.target = target;

        View view;
        // A single lookup serves two purposes, as the fragment's root field and as the click
        // target, so the same view is stored in both places.
        view = Utils.findRequiredView(source, R.id.chat_additional_root, "field 'root' and method 'onRootClick'");
        target.root = view;
        rootClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRootClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // The target is read into a local before the field is cleared, so its root field can still
        // be nulled after this binding forgets it.
        ChatAdditionalFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.root = null;

        rootClickView.setOnClickListener(null);
        rootClickView = null;
    }
}
