/*
 * Adapter delegate that draws each UserModel as a row with its avatar and full name, and passes
 * the tapped user to onClick.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.syrera.habar.R
import com.syrera.habar.database.UserModel
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import kotlinx.android.synthetic.main.item_user.view.*

import org.jetbrains.anko.onClick

class UserDelegate(activity: Activity, val onClick: (UserModel) -> Unit) : AdapterDelegate<List<UserModel>>() {

    /**
     * Taken from the activity once and reused for every row this delegate inflates.
     */
    private val inflater = activity.layoutInflater

    /**
     * Accepts every position, so in a delegates manager no delegate registered after this one is
     * ever chosen.
     */
    override fun isForViewType(items: List<UserModel>, position: Int): Boolean = true

    override fun onBindViewHolder(items: List<UserModel>, position: Int,
                                  holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        (holder as ViewHolder).bind(items[position], onClick)
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_user, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Everything, including the click listener, is set again on each bind, so a recycled row
         * shows and reports the user now at its position.
         */
        fun bind(item: UserModel, onClick: (UserModel) -> Unit) {
            itemView.ivUserAvatar.setModel(item)
            itemView.tvUserName.text = item.fullName
            itemView.onClick { onClick(item) }
        }
    }
}
