/*
 * Renders selectable contact rows in a delegate-based RecyclerView whose list mixes
 * SelectViewModel kinds. The delegate takes only SelectContactViewModel positions, so the casts in
 * binding hold, and the ViewHolder shows the avatar, the name and a check mark driven by the
 * model's selected flag.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrera.habar.R
import com.syrera.habar.database.SelectContactViewModel
import com.syrera.habar.database.SelectViewModel
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import kotlinx.android.synthetic.main.item_select_contact.view.*
import org.jetbrains.anko.onClick

class ContactSelectDelegate(activity: Activity, val onClick: (SelectViewModel) -> Unit)
    : AdapterDelegate<List<SelectViewModel>>() {
    private val inflater: LayoutInflater
    init {
        inflater= activity.layoutInflater
    }

    override fun isForViewType(items: List<SelectViewModel>, position: Int): Boolean = items[position] is SelectContactViewModel

    public override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            ViewHolder(inflater.inflate(R.layout.item_select_contact, parent, false))


    override fun onBindViewHolder(items: List<SelectViewModel>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        (holder as ViewHolder).bind((items[position] as SelectContactViewModel), onClick)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(contact: SelectContactViewModel, onClick: (SelectViewModel) -> Unit) {
            itemView.apply {
                ivUserSelected.visibility =  if( contact.selected )  View.VISIBLE else View.GONE
                ivUserAvatar.setModel(contact.contact)
                tvUserName.text = contact.contact.toString()
                onClick {
                    // Tapping only selects, never deselects: the flag is set on the shared model
                    // and the mark shown at once without a rebind, so onClick fires just on the
                    // first tap until selected is cleared elsewhere.
                    if(!contact.selected) {
                        contact.selected = true
                        ivUserSelected.visibility = View.VISIBLE
                        onClick(contact)
                    }
                }
            }
        }

    }
}
