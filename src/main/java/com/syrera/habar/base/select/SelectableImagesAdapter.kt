/*
 * Shows drawable wallpapers loaded as bitmaps with Glide and marks the one stored in preferences
 * with a check. A tap opens the confirmation screen with that drawable id and the item's position,
 * using the context captured when the holders are created.
 */
package com.syrera.habar.base.select

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.settings.chat.ChatWallpaperConfirmActivity
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.item_selectable_image.view.*

class SelectableImagesAdapter(private val images: List<Int>) : RecyclerView.Adapter<SelectableImagesAdapter.VH>() {

    // Overwritten with the parent's application context each time a holder is created, and then
    // passed to the confirmation screen on click.
    var applicationContext: Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        applicationContext = parent.context.applicationContext

        val view = LayoutInflater.from(applicationContext).inflate(R.layout.item_selectable_image, parent, false)
        return VH(view)
    }

    override fun getItemCount(): Int = images.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(images[position])
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(@DrawableRes url: Int) {
            // The stored wallpaper is read again on every bind, so checks update on rebind. When
            // nothing is stored, the item for the default pattern is the one checked.
            val current = Prefs.getInt("KEY_CHAT_SETTINGS_WALLPAPER", R.drawable.chat_bg_pattern)

            if (current == url) itemView.imageCheck.visibility = View.VISIBLE
            else itemView.imageCheck.visibility = View.GONE

            Glide.with(itemView.context)
                    .load(url)
                    .asBitmap()
                    .into(itemView.image)

            itemView.setOnClickListener {
                // layoutPosition is read when the click happens, so it reflects the holder's
                // current position and not its position at bind time.
                ChatWallpaperConfirmActivity.start(applicationContext, url, layoutPosition)
            }
        }
    }
}
