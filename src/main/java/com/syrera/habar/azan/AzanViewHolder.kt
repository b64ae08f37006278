/*
 * Fills one azan row from an AzanUiModel: the name, the prayer icon, and a lock marker and name
 * colour that follow isChecked. It also sets a play button whose icon shows either play or stop.
 * Row taps and play taps go to the callbacks given by AzanAdapter, which also decides through
 * canPlay whether the play button shows.
 */
package com.syrera.habar.azan

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.azan.ui_model.AzanUiModel
import com.syrera.habar.utils.extensions.makeVisibleOrInvisible

class AzanViewHolder(
    itemView: View,
    private val itemClick: (AzanUiModel) -> Unit,
    private val onAudioClick: (AzanUiModel) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    fun bind(item: AzanUiModel, canPlay: Boolean) {
        with(itemView) {
            // Listeners are set on every bind because recycled holders must point at the current
            // item, not the one they were first bound to.
            setOnClickListener { itemClick(item) }
            findViewById<TextView>(R.id.item_azan_text_view_name).text = item.name
            findViewById<ImageView>(R.id.item_azan_image_icon).setImageResource(item.namazIcon.iconResId)
            findViewById<View>(R.id.item_azan_image_lock).makeVisibleOrInvisible(item.isChecked)
            // Checked rows use colorPrimary and all others use black; ContextCompat.getColor turns
            // the resource id into a colour value.
            val color = if (item.isChecked) R.color.colorPrimary else R.color.black
            findViewById<TextView>(R.id.item_azan_text_view_name)
                .setTextColor(ContextCompat.getColor(context, color))

            val playImage = findViewById<ImageView>(R.id.item_azan_image_play)
            playImage.makeVisibleOrInvisible(canPlay)

            playImage.setOnClickListener { onAudioClick(item) }
            // When isPlaying is true the button shows the stop icon, otherwise the play icon. The
            // icon reflects the state at bind time and changes only when the row is bound again.
            playImage.setImageResource(if (item.isPlaying) R.drawable.ic_azan_stop else R.drawable.ic_azan_play)
        }
    }
}
