/*
 * Renders the place list as a header row, one row per place and a footer row with a fixed warning
 * text, so adapter position p shows data index p - 1. Each place row shows name, address, a
 * distance measured from the location given by setLocation, and an icon chosen from the place's
 * Google types. A tap passes the row's place to the listener. getItems returns the list the caller
 * passed in, so the caller can change it and then notify the adapter.
 */
package com.syrera.habar.namaz.place;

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

public class PlaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private final int TYPE_HEADER = 0;
  private final int TYPE_FOOTER = 1;
  private final int TYPE_ITEM = 2;

  /**
   * Added to the row count only when there is at least one place, so an empty list shows no header
   * or footer either.
   */
  private final int NUMBER_OF_EXTRA_ELEMENTS = 2;//Header and Footer

  private Context mContext;
  private List<GooglePlace> mDataSet;
  private OnItemClickListener<GooglePlace> mOnItemClickListener;
  /**
   * Origin for distance labels; the activity sets it after each first-page response.
   */
  private Location mLocation;

  PlaceAdapter(Context context, List<GooglePlace> dataSet) {
    mContext = context;
    mDataSet = dataSet;
  }

  public List<GooglePlace> getItems() {
    return mDataSet;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    if (viewType == TYPE_ITEM) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_place, parent, false);

      return new ViewHolder(v);
    } else if (viewType == TYPE_HEADER) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.layout_header, parent, false);

      return new HeaderViewHolder(v);
    } else if (viewType == TYPE_FOOTER) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.layout_footer, parent, false);

      return new FooterViewHolder(v);
    }

    return null;
  }

  private boolean isPositionHeader (int position) {
    return position == 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    if (holder instanceof HeaderViewHolder) {
      // The header binds nothing and is shown as inflated.
      HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
    } else if (holder instanceof FooterViewHolder) {
      FooterViewHolder footerHolder = (FooterViewHolder)holder;

      // Every footer bind sets the same halal warning string.
      footerHolder.footerText.setText(R.string.HalalWarningText);
    } else if (holder instanceof ViewHolder) {
      final ViewHolder viewHolder = (ViewHolder) holder;

      if (isPositionHeader(position) || position == mDataSet.size() + 2) {
        return;
      }


      // position is captured at bind time, so a click reports the place that was at that index
      // when the row was last bound.
      viewHolder.rootView.setOnClickListener(view -> {
        if (mOnItemClickListener != null) {
          mOnItemClickListener.onItemClickListener(view, mDataSet.get(position - 1));
        }
      });


      viewHolder.address.setText(mDataSet.get(position - 1).getVicinity());
      viewHolder.name.setText(mDataSet.get(position - 1).getName());

      // The geometry coordinates are copied into an Android Location so DistanceUtils can compare
      // them with mLocation.
      LocationGoogle googleLocation = mDataSet.get(position - 1).getGeometry().getLocation();

      Location locationGoogle = new Location("place");
      locationGoogle.setLatitude(googleLocation.getLat());
      locationGoogle.setLongitude(googleLocation.getLng());

      viewHolder.distance.setText(DistanceUtils.getDistance(mContext, mLocation, locationGoogle));

      List<String> googleTypes = mDataSet.get(position - 1).getTypes();
      // Checks run in order and the first match wins: clothing_store beats everything else, and
      // store-like types count only together with food. A place typed store and food gets the
      // store icon, while store alone falls through to the cafe check or the generic place icon.
      if (googleTypes.contains("clothing_store")) {
        viewHolder.icon.setImageResource(R.drawable.dress);
      } else if ((googleTypes.contains("convenience_store") ||
          googleTypes.contains("department_store") ||
          googleTypes.contains("store") ||
          googleTypes.contains("shopping_mall")) && googleTypes.contains("food")) {
        viewHolder.icon.setImageResource(R.drawable.store);
      } else if (googleTypes.contains("cafe") || googleTypes.contains("bakery") ||
          googleTypes.contains("meal_takeaway") || googleTypes.contains("restaurant")) {
        viewHolder.icon.setImageResource(R.drawable.cafe);
      } else {
        viewHolder.icon.setImageResource(R.drawable.place);
      }



    }

  }

  @Override
  public int getItemViewType(int position) {
    // With 3 places, position 0 is the header, 1 to 3 are places and 4 is the footer, which
    // matches a getItemCount of 5.
    if (isPositionHeader(position)) {
      return TYPE_HEADER;
    } else if (isPositionFooter(position)) {
      return TYPE_FOOTER;
    }
    return TYPE_ITEM;
  }

  private boolean isPositionFooter(int position) {
    // Any position past the last place index counts as the footer; with a non-empty list the only
    // such position is size + 1.
    return position > mDataSet.size();
  }

  void setOnItemClickListener(OnItemClickListener<GooglePlace> listener) {
    mOnItemClickListener = listener;
  }

  void setLocation(Location location) {
    mLocation = location;
  }

  @Override
  public int getItemCount() {
    return mDataSet.size() > 0 ? mDataSet.size() + NUMBER_OF_EXTRA_ELEMENTS : 0;
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    private final LinearLayout rootView;
    private final TextView address;
    private final TextView name;
    private final TextView distance;
    private final ImageView icon;

    /**
     * Views are looked up once per holder and reused on each bind.
     */
    public ViewHolder(View itemView) {
      super(itemView);

      rootView = (LinearLayout) itemView.findViewById(R.id.rootView);
      address = (TextView) itemView.findViewById(R.id.item_place_address);
      name = (TextView) itemView.findViewById(R.id.item_place_name);
      distance = (TextView) itemView.findViewById(R.id.item_place_distance);
      icon = (ImageView) itemView.findViewById(R.id.item_place_icon);
    }
  }


  private class HeaderViewHolder extends RecyclerView.ViewHolder {

    TextView headerTitle;

    HeaderViewHolder(View v) {
      super(v);
      headerTitle = (TextView) v.findViewById(R.id.header_text);
    }
  }

  private class FooterViewHolder extends RecyclerView.ViewHolder {

    TextView footerText;

    FooterViewHolder(View v) {
      super(v);
      footerText = (TextView) v.findViewById(R.id.footer_text);
    }
  }

}
