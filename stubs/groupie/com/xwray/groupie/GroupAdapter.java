// Stand-in for Groupie's GroupAdapter: a RecyclerView adapter over the items of its groups. Each
// item's getLayout() is its view type, inflated into a ViewHolder and filled by the item's bind().
package com.xwray.groupie;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Copies each group's items into one flat list when they are added, so a group that later grows or
 * shrinks goes unseen, unlike Groupie, which observes its groups.
 */
public class GroupAdapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH> {
    private final List<Item> items = new ArrayList<>();

    public void clear() {
        for (Item item : items) item.adapter = null;
        items.clear();
        notifyDataSetChanged();
    }

    public void addAll(@NonNull Collection<? extends Group> groups) {
        int start = items.size();
        for (Group group : groups) {
            for (int i = 0; i < group.getItemCount(); i++) {
                Item item = group.getItem(i);
                item.adapter = this;
                items.add(item);
            }
        }
        notifyItemRangeInserted(start, items.size() - start);
    }

    int indexOf(Item item) {
        return items.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getLayout();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int layoutResId) {
        return (VH) new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull VH holder, int position) {
        items.get(position).bind(holder, position);
    }
}
