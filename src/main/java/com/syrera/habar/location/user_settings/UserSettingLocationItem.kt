/*
 * Renders one user row in the location-sharing settings list with the user's avatar, full name and
 * a time string. accessToLocation picks the time color and the lock icon, and a tap passes this
 * item to the callback.
 */
package com.syrera.habar.location.user_settings

import android.support.v4.content.ContextCompat

import com.syrera.habar.R
import com.syrera.habar.database.UserModel
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.li_user_geo_setting.view.*

class UserSettingLocationItem(
        val user: UserModel,
        private val userTime: String,
        private val accessToLocation: Boolean,
        private val onClickListener: (UserSettingLocationItem) -> Unit) : Item<ViewHolder>() {
    override fun getLayout(): Int = R.layout.li_user_geo_setting

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.apply {
            // True yields the primary color and an open lock, false yields red and a closed lock,
            // the same as the chat row that shares this layout.
            val resColor = if (accessToLocation) R.color.primary else R.color.red
            val resId = if (accessToLocation) R.drawable.ic_lock_open else R.drawable.ic_lock

            itemView.apply {
                li_user_geo_setting_image_avatar.setModel(user)
                li_user_geo_setting_text_view_name.text = (user.fullName)
                li_user_geo_setting_text_view_time.text = (userTime)
                li_user_geo_setting_text_view_time.setTextColor(ContextCompat.getColor(context, resColor))
                li_user_geo_setting_image_status.setImageResource(resId)
                setOnClickListener {
                    // Passing the item itself lets the listener read user, for example its id for
                    // ARG_USER.
                    onClickListener.invoke(this@UserSettingLocationItem)
                }
            }
        }
    }
}
