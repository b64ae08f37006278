/*
 * Shows one selectable image file in a RecyclerView row: Glide loads it, a border marks selection,
 * and row taps go to the supplied callback.
 */
package com.syrera.habar.chat.image

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.syrera.habar.R

class SendImageViewHolder(itemView: View, val onClickListener: (ImageFileViewModel) -> Unit) : RecyclerView.ViewHolder(itemView) {
    fun bind(item: ImageFileViewModel) {
        with(itemView) {
            // Clearing first stops a pending load from this recycled row's previous item landing
            // in the image.
            Glide.clear(findViewById<ImageView>(R.id.list_item_send_image_image))
            Glide.with(context).load(item.file).into(findViewById<ImageView>(R.id.list_item_send_image_image))
            findViewById<ImageView>(R.id.list_item_send_image_image).background = if(item.isSelected) ContextCompat.getDrawable(context, R.drawable.white_border) else null
            setOnClickListener { onClickListener(item) }
        }
    }
}
