/*
 * Renders one chosen contact as a row in a delegate-based RecyclerView, claiming only items that
 * are SelectContactViewModel. The delegate inflates the row layout, and its ViewHolder fills in
 * the avatar and name from the wrapped contact. When showIcon is true, the row shows its icon, and
 * a tap clears the model's selected flag before handing the model to onClick.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.syrera.habar.R
import com.syrera.habar.database.SelectContactViewModel
import com.syrera.habar.database.SelectViewModel
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import kotlinx.android.synthetic.main.item_selected_contact.view.*
import org.jetbrains.anko.onClick

class ContactSelectedDelegate(
        activity: Activity,
        val onClick: (SelectViewModel) -> Unit,
        val showIcon: Boolean = true
) : AdapterDelegate<List<SelectViewModel>>() {

    private val inflater = activity.layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_selected_contact, parent, false)
        return ViewHolder(view)
    }

    /**
     * Other kinds of SelectViewModel in the same list are left to other delegates.
     */
    override fun isForViewType(items: List<SelectViewModel>, position: Int): Boolean {
        return items[position] is SelectContactViewModel
    }

    override fun onBindViewHolder(items: List<SelectViewModel>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        val viewHolder = holder as ViewHolder
        // This cast relies on isForViewType having matched this position.
        val model = items[position] as SelectContactViewModel
        viewHolder.bind(model, onClick, showIcon)
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(contact: SelectContactViewModel, onClick: ((SelectViewModel) -> Unit), showIcon: Boolean) {

            itemView.ivUserSelected.makeVisibleOrGone(showIcon)

            itemView.ivUserAvatar.setModel(contact.contact)

            itemView.tvUserName.text = contact.contact.toString()

            // With showIcon false, the icon is gone and this bind sets no click handler on the
            // row.
            if (showIcon) {
                itemView.onClick {
                    // The flag is cleared first, so the callback already sees the contact as
                    // unselected.
                    contact.selected = false
                    onClick.invoke(contact)
                }
            }
        }
    }

}
