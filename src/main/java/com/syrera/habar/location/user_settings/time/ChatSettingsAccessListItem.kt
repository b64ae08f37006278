/*
 * One row of the access list that shows the icon and label of a LocationSharingState. A tap calls
 * the given listener with that state, and the presenter passes it on to the view.
 */
package com.syrera.habar.location.user_settings.time

import android.widget.ImageView
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.location.user_settings.LocationSharingState
import com.syrera.habar.utils.extensions.setImageDrawable
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class ChatSettingsAccessListItem(
    val state: LocationSharingState,
    val onClickListener: (LocationSharingState) -> Unit
) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) = viewHolder.itemView.run {
        // The listener is attached to the whole row, and each bind replaces the one from the row's
        // earlier state.
        setOnClickListener { onClickListener(state) }

        findViewById<ImageView>(R.id.li_chat_settings_access_image).setImageDrawable(
            state.drawableResId
        )
        findViewById<TextView>(R.id.li_chat_settings_access_text).setText(state.textResId)
    }

    override fun getLayout(): Int = R.layout.li_chat_settings_access
}
