/*
 * Binds one user's location row in a Groupie list. The avatar is loaded from the view model's icon
 * URL as a 40dp-square bitmap, with the person drawable shown while loading and on failure. The
 * name, date and border colour come straight from the view model.
 */
package com.syrera.habar.location.user

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.syrera.habar.R
import com.syrera.habar.extensions.asDPtoPX
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.li_user_geo.view.*

class UsersLocationItem(private val viewModel: UsersLocationViewModel) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
        with(viewHolder.itemView) {
            // Cancels any load the recycled row still has running, so an earlier avatar cannot
            // replace this one.
            Glide.clear(li_user_geo_image)
            Glide.with(context)
                    .load(viewModel.icon())
                    .asBitmap()
                    .override(40.asDPtoPX(), 40.asDPtoPX())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .placeholder(R.drawable.ic_person_24dp)
                    .error(R.drawable.ic_person_24dp)
                    .into(li_user_geo_image)
            li_user_geo_text_view_name.text = viewModel.name
            li_user_geo_text_view_desc.text = viewModel.date
            li_user_geo_image_border.setBackgroundColor(viewModel.color)
        }
    }

    override fun getLayout() = R.layout.li_user_geo
}
