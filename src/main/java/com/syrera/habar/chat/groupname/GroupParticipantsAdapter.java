/*
 * Shows a list of Contact entries as vertical contact rows and reports a tapped row to an optional
 * listener. setData replaces the list and addData appends to it, both followed by a full refresh.
 * Each row gets its holder fields through ButterKnife, and onBindViewHolder fills the name, a
 * colored avatar with prefix, and the phone number.
 */
package com.syrera.habar.chat.groupname;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syrera.habar.R;
import com.syrera.habar.database.Contact;
import com.syrera.habar.utils.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupParticipantsAdapter extends RecyclerView.Adapter<GroupParticipantsAdapter.ViewHolder> {
    private List<Contact> list = new ArrayList<>();
    private OnSelectContactListener listener;

    public void setData(List<Contact> list) {
        // The adapter keeps the caller's list object itself, so later addData calls append to that
        // same list.
        this.list = list;
        notifyDataSetChanged();
    }

    public void addData(List<Contact> list) {
        // notifyDataSetChanged redraws every row, not just the appended ones.
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void setListener(OnSelectContactListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Contact contact = list.get(position);
        holder.login.setText(contact.toString());
        UiUtils.setColoredIcon(holder.avatar, holder.loginPrefix, contact.toString());
        // The listener is read at click time, so one set after rows are bound still receives
        // clicks; with none set a tap does nothing.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onSelectContact(contact);
            }
        });
        holder.phone.setText(contact.getPhone());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView add the row itself while still
        // using the parent's layout parameters.
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_contact_vertical, viewGroup, false));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ic_tv_login)
        TextView login;
        @BindView(R.id.ic_iv_avatar)
        ImageView avatar;
        @BindView(R.id.login_prefix)
        TextView loginPrefix;
        @BindView(R.id.ic_tv_phone)
        TextView phone;

        ViewHolder(View itemView) {
            super(itemView);
            // Binding here fills login, avatar, loginPrefix and phone once per holder, before
            // onBindViewHolder reads them.
            ButterKnife.bind(this, itemView);
        }
    }

    public interface OnSelectContactListener {
        void onSelectContact(Contact contact);
    }
}
