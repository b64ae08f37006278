/*
 * Groupie list row for one LocationViewModel: it shows the place icon in grayscale, the name and
 * the address, plus a selected marker. Taps on the whole row and on its send control go to the two
 * callbacks passed in, and each callback receives this item.
 */
package com.syrera.habar.location

import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.syrera.habar.utils.ui.transformers.GrayScaleTransformation
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.li_google_place.view.*

class LocationItem(val value: LocationViewModel, val onClickListener: (item: LocationItem) -> Unit, val onSendClickListener: (item: LocationItem) -> Unit) : Item<ViewHolder>() {

    override fun getLayout(): Int = R.layout.li_google_place

    override fun bind(viewHolder: ViewHolder, position: Int) {
        with(viewHolder.itemView) {
            // Rows are recycled, so clearing first cancels any Glide load still pending for this
            // image view. Without it, an icon from an earlier binding could arrive late and
            // overwrite this row's icon.
            Glide.clear(li_google_place_image)
            Glide
                    .with(context)
                    .load(value.icon)
                    .fitCenter()
                    .bitmapTransform(GrayScaleTransformation(context))
                    .into(li_google_place_image)

            li_google_place_text_view_name.text = value.name
            li_google_place_text_view_address.text = value.address
            // Listeners are reassigned on every bind and capture this item, not the adapter
            // position.
            setOnClickListener { onClickListener(this@LocationItem) }

            li_google_place_send.setOnClickListener { onSendClickListener(this@LocationItem) }
            // isSelected is a mutable field, so the marker only changes when the row is bound
            // again.
            li_google_place_image_selected.makeVisibleOrGone(value.isSelected)
        }
    }
}
