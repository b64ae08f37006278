// Stand-in for Groupie's Item: one row whose layout is getLayout() and whose views are filled by
// bind(). notifyChanged() rebinds the row in the adapter that shows it.
package com.xwray.groupie;

import android.support.annotation.LayoutRes;

public abstract class Item<VH extends ViewHolder> implements Group {
    GroupAdapter<?> adapter;

    public abstract void bind(VH viewHolder, int position);

    @LayoutRes
    public abstract int getLayout();

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Item getItem(int position) {
        return this;
    }

    public void notifyChanged() {
        int position = adapter == null ? -1 : adapter.indexOf(this);
        if (position >= 0) adapter.notifyItemChanged(position);
    }
}
