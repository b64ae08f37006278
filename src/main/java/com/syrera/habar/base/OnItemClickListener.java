package com.syrera.habar.base;

import android.view.View;

/**
 * A click on a list row showing item.
 */
public interface OnItemClickListener<T> {
    void onItemClickListener(View view, T item);
}
