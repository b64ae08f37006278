/*
 * Shows one call-participant tile per user in a SparseArray, each labelled with initials from the
 * user's full name. Callers switch tiles to video through the holder's methods, which show or hide
 * the surface, progress bar, name, keep icon and overlay in fixed combinations. Each holder
 * captures the listener when it is created, so setAdapterListener must be called before holders
 * are created.
 */
package com.syrera.habar.videocall;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syrera.habar.R;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;

class OpponentsFromCallAdapter extends RecyclerView.Adapter<OpponentsFromCallAdapter.ViewHolder> {

    private SparseArray<QBUser> opponents = new SparseArray<>();
    private OnAdapterEventListener adapterListener;

    OpponentsFromCallAdapter(SparseArray<QBUser> users) {
        // Keeps the caller's array itself rather than a copy, so removeItem also removes from the
        // caller's SparseArray.
        opponents = users;
    }

    void setAdapterListener(OnAdapterEventListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    @Override
    public int getItemCount() {
        return opponents.size();
    }

    /**
     * position is an index, not a user id; the later items shift down by one, so they are
     * re-announced as changed to rebind at their new positions.
     */
    void removeItem(int position) {
        opponents.removeAt(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, opponents.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_opponent_from_call, parent, false);

        ViewHolder holder = new ViewHolder(view, adapterListener);
        // Keeps RecyclerView from putting this holder into its recycle pool for reuse by other
        // items.
        holder.setIsRecyclable(false);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // This will update user info
        QBUser opponent = opponents.valueAt(position);
        holder.userId = opponent.getId();
        String opponentFullName = opponent.getFullName();
        if (opponentFullName != null) {
            // The trimmed name is split on runs of spaces, and each word gives one uppercased
            // first letter: "  anna  lee " gives "AL", while a blank name yields a single space.
            String[] fullName = opponentFullName.trim().split(" +");
            char[] abbreviation = new char[fullName.length];
            for (int i = 0; i < fullName.length; i++) {
                abbreviation[i] = fullName[i].isEmpty() ? ' ' : fullName[i].toUpperCase().charAt(0);
            }
            holder.opponentName.setText(String.valueOf(abbreviation));
        } else {
            holder.opponentName.setText("Вы");
            holder.progressBar.setVisibility(View.GONE);
            holder.setKeepVisibility(true);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind and read when the item is clicked, so a click reports the latest bound
         * user.
         */
        int userId;

        @BindView(R.id.opponentView)
        QBRTCSurfaceView opponentView;

        @BindView(R.id.progress_bar_adapter)
        ProgressBar progressBar;

        @BindView(R.id.opponentName)
        TextView opponentName;

        @BindView(R.id.keep)
        ImageView keep;

        @BindView(R.id.backgroundOverlay)
        View backgroundOverlay;

        // This will define listener for every item's click.
        public ViewHolder(View itemView, final OnAdapterEventListener adapterListener) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            opponentView.setZOrderMediaOverlay(true);
            itemView.setOnClickListener(view -> adapterListener.onItemClick(userId));
        }

        void hideProgressBar() {
            opponentName.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        void setKeepVisibility(boolean visible) {
            keep.setVisibility(visible ? View.VISIBLE : View.GONE);
            backgroundOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
            // The name stays shown while keep is on or the progress bar is still visible;
            // visible=false with progress GONE hides it.
            opponentName.setVisibility(visible || (progressBar.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                opponentView.setElevation(0);
        }

        public void showOnlyVideoView() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                opponentView.setElevation(10);
            opponentView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            opponentName.setVisibility(View.GONE);
            backgroundOverlay.setVisibility(View.GONE);
            keep.setVisibility(View.GONE);
        }
    }

    interface OnAdapterEventListener {
        void onItemClick(int userId);
    }
}
