/*
 * Base for list-adapter holders. getView reuses a recycled row view or creates one through init
 * and tags it with this holder, then always calls bind with the current item and position.
 * Subclasses supply init and bind, while the id and unbind are optional hooks.
 */
package com.syrera.habar.utils.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewHolder<T> {

    private long id;
    private View view;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Deprecated
    public View getView(View view, T item, int position, ViewGroup parent, Context context) {
        this.view = view;
        if (this.view == null) {
            this.view = init(item, parent, context);
            this.view.setTag(this);
        }
        bind(item, position, context);
        return this.view;
    }

    @Deprecated
    public abstract View init(T item, ViewGroup parent, Context context);

    public abstract void bind(T item, int position, Context context);

    public void unbind(boolean free) {
    }
}
