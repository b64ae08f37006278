/*
 * Binds one sticker row: it forces the image to a square of the given size, wires the click and
 * loads the sticker's drawable, showing a placeholder until it arrives.
 */
package com.syrera.habar.chat.adapter

import android.support.v7.widget.RecyclerView
import android.view.View

import com.bumptech.glide.Glide
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.models.Sticker
import kotlinx.android.synthetic.main.list_item_stricker.view.*

class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(sticker: Sticker, onClick: (Sticker) -> Unit, size: Int) {

        // Set on every bind, so a recycled row always takes the current size, in pixels.
        itemView.iv_sticker.layoutParams.width = size
        itemView.iv_sticker.layoutParams.height = size
        // Replaced on each bind, so a recycled row reports the sticker it now shows; for sticker
        // id 12 the drawable looked up below is sticker_12.
        itemView.setOnClickListener { onClick(sticker) }
        // Sticker images are bundled drawables named "sticker_<id>"
        Glide.with(itemView.context)
                .load(itemView.resources.getIdentifier("sticker_" + sticker.id,
                        "drawable", HabarApp.getInstance().packageName))
                .placeholder(R.drawable.bg_sticker_placeholder_small)
                .dontAnimate()
                .into(itemView.iv_sticker)
    }
}
