/*
 * A Groupie list row for one user in the location filter. It draws the user's icon, name, optional
 * place, visibility switch and color swatch from the view model. Taps on the switch and on the
 * color area are sent to the two callbacks, which receive this item itself, so the owner can reach
 * its view model.
 */
package com.syrera.habar.location.user_filter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.syrera.habar.R
import com.syrera.habar.extensions.asDPtoPX
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.li_user_geo_filter.view.*

class UserFilterItem(val viewModel: UserFilterViewModel,
                     private val onItemClickListener: (UserFilterItem) -> Unit,
                     private val onColorClickListener: (UserFilterItem) -> Unit ) : Item<ViewHolder>() {

    override fun getLayout(): Int {
        return R.layout.li_user_geo_filter
    }


    override fun bind(viewHolder: ViewHolder, position: Int) {
        // Listeners are set again on every bind because recycled views still hold the previous
        // row's listeners.
        viewHolder.itemView.li_user_geo_filter_container_color_picker.setOnClickListener { onColorClickListener.invoke(this@UserFilterItem) }

        // Any pending load on the recycled image view is cancelled so an earlier row's picture
        // cannot land here.
        Glide.clear(viewHolder.itemView.li_user_geo_filter_image)
        Glide.with(viewHolder.itemView.context)
                .load(viewModel.icon())
                .asBitmap()
                .override(40.asDPtoPX(), 40.asDPtoPX())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .placeholder(R.drawable.ic_person_24dp)
                .error(R.drawable.ic_person_24dp)
                .into(viewHolder.itemView.li_user_geo_filter_image)

        viewHolder.itemView.li_user_geo_filter_text_view_name.text = viewModel.name
        viewHolder.itemView.li_user_geo_filter_switch.isChecked = viewModel.isVisible
        // The description is hidden when there is no place, and its text is still set to null.
        viewHolder.itemView.li_user_geo_filter_text_view_desc.makeVisibleOrGone(viewModel.place != null)
        viewHolder.itemView.li_user_geo_filter_text_view_desc.text = viewModel.place

        viewHolder.itemView.li_user_geo_filter_switch.setOnClickListener { onItemClickListener.invoke(this@UserFilterItem) }

        // The same color fills both the image border and the swatch, so the two always match.
        viewHolder.itemView.li_user_geo_filter_image_border.setBackgroundColor(viewModel.color)
        viewHolder.itemView.li_user_geo_filter_image_color.setBackgroundColor(viewModel.color)
    }
}
