/*
 * Shows a list of places in a RecyclerView, with one header row before them and one footer row
 * after them. getItemViewType picks the row kind from the position, onCreateViewHolder inflates
 * the matching layout and holder, and onBindViewHolder fills it in. Item rows map to list index
 * position - 1. Each item row shows the address, the name and the distance from the location given
 * to setLocation, and a tap passes the place to the listener given to setOnItemClickListener.
 */
package com.syrera.habar.namaz.meck;

import android.content.Context;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrera.habar.R;
import com.syrera.habar.base.OnItemClickListener;
import com.syrera.habar.rest.models.GooglePlace;
import com.syrera.habar.rest.models.LocationGoogle;
import com.syrera.habar.utils.DistanceUtils;

import java.util.List;

class MeckAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int TYPE_HEADER = 0;
    private final int TYPE_FOOTER = 1;
    private final int TYPE_ITEM = 2;
    /**
     * Counts the header row and the footer row that are added around the places.
     */
    private final int NUMBER_OF_EXTRA_ELEMENTS = 2;
    private Context mContext;
    private Location mLocation;
    /**
     * Kept as given, not copied, so the rows show whatever the caller's list holds.
     */
    private List<GooglePlace> mDataSet;
    private OnItemClickListener<GooglePlace> mOnItemClickListener;

    MeckAdapter(Context context, List<GooglePlace> data) {
        mContext = context;
        mDataSet = data;
    }

    public List<GooglePlace> getItems() {
        return mDataSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type gets its own layout, and the holder class chosen here is what
        // onBindViewHolder tests with instanceof.
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_place, parent, false);
            return new ViewHolder(v);
        } else if (viewType == TYPE_HEADER) {
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_header, parent, false);
            return new HeaderViewHolder(header);
        } else if (viewType == TYPE_FOOTER) {
            View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_footer, parent, false);
            return new FooterViewHolder(footer);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MeckAdapter.HeaderViewHolder) {
            MeckAdapter.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The footer always shows the same string resource.
            footerHolder.footerText.setText(R.string.InformationByGoogle);
        } else if (holder instanceof ViewHolder) {
            ViewHolder meckHolder = (ViewHolder) holder;
            // Item rows read the place at position - 1 because row 0 is the header; for example,
            // position 1 shows mDataSet.get(0).
            if (!isPositionHeader(position) && position != mDataSet.size() + NUMBER_OF_EXTRA_ELEMENTS) {

                // The listener is checked at click time, so a listener set after binding still
                // receives clicks; the place is looked up from the position captured at bind time.
                meckHolder.rootView.setOnClickListener(v -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClickListener(v, mDataSet.get(position - 1));
                    }
                });


                meckHolder.address.setText(mDataSet.get(position - 1).getVicinity());
                meckHolder.name.setText(mDataSet.get(position - 1).getName());
                com.syrera.habar.rest.models.LocationGoogle locationGoogle = mDataSet.get(position - 1).getGeometry().getLocation();
                // The place's coordinates are copied into a Location so DistanceUtils can measure
                // from mLocation, which stays null until setLocation is called.
                Location destinationLocation = new Location("meck");
                destinationLocation.setLatitude(locationGoogle.getLat());
                destinationLocation.setLongitude(locationGoogle.getLng());
                meckHolder.distance.setText(DistanceUtils.getDistance(mContext, mLocation, destinationLocation));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        if (isPositionFooter(position))
            return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    private boolean isPositionFooter(int position) {
        // Any position past the last place is the footer; with 3 places, position 4 is the footer.
        return position > mDataSet.size();
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public int getItemCount() {
        // With 3 places the count is 5: the header at 0, the places at 1 to 3 and the footer at 4.
        // An empty list gives 0 rows, so neither the header nor the footer appears.
        return mDataSet.size() > 0 ? mDataSet.size() + NUMBER_OF_EXTRA_ELEMENTS : 0;
    }

    /**
     * Holds the views of one place row, each found once by id in the inflated item layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout rootView;
        private final TextView address;
        private final TextView name;
        private final TextView distance;
        private final ImageView icon;

        public ViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.rootView);
            address = view.findViewById(R.id.item_place_address);
            name = view.findViewById(R.id.item_place_name);
            distance = view.findViewById(R.id.item_place_distance);
            icon = view.findViewById(R.id.item_place_icon);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerTitle;

        HeaderViewHolder(View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.header_text);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.footer_text);
        }
    }

    /**
     * Sets the point that distances are measured from; rows bound before this call pass a null
     * location to DistanceUtils.
     */
    void setLocation(Location location) {
        mLocation = location;
    }

    void setOnItemClickListener(OnItemClickListener<GooglePlace> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
}
