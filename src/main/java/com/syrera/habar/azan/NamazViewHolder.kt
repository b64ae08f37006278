/*
 * Binds one NamazSettings to a row: a state icon, the settings' title as subtitle text and the
 * prayer's title resource as the main title. A tap on the row reports that settings object.
 */
package com.syrera.habar.azan

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.utils.namaz.NamazSettings

class NamazViewHolder(
    itemView: View,
    private val itemClick: (NamazSettings) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    fun bind(item: NamazSettings) {
        with(itemView) {
            // Reset on every bind so that a recycled row reports its current item.
            setOnClickListener { itemClick(item) }
            findViewById<ImageView>(R.id.item_namaz_image_state).setImageResource(item.namazState.iconResId)
            findViewById<TextView>(R.id.item_namaz_text_view_subtitle).text = item.title
            // setText with a resource id looks up the string, unlike the subtitle, which takes the
            // title text directly.
            findViewById<TextView>(R.id.item_namaz_text_view_title).setText(item.namaz.titleResId)
        }
    }
}
