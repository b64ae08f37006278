/*
 * Renders any contact as a plain row with a first-letter group header and a marker for Habar
 * users, in a delegate-based RecyclerView over a List<Contact>. Binding computes the header flag
 * from neighbouring names, and the ViewHolder fills the views and forwards row taps to onClick.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrera.habar.R
import com.syrera.habar.database.Contact
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import kotlinx.android.synthetic.main.item_contact.view.*

class ContactDelegate(activity: Activity, val onClick: (Contact) -> Unit)
    : AdapterDelegate<List<Contact>>() {
    private val inflater: LayoutInflater = activity.layoutInflater
    public override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_contact, parent, false))
    }

    // Accepts every position, so this delegate serves as the catch-all row for the list.
    override fun isForViewType(items: List<Contact>, position: Int): Boolean = true

    override fun onBindViewHolder(items: List<Contact>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        (holder as ViewHolder).bind(items[position], position == 0 || items[position].toString().firstOrNull() != items[position-1].toString().firstOrNull(), onClick)
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(contact: Contact, needLetter: Boolean, onClick: (Contact) -> Unit) {

            itemView.apply {
                tvLetter.visibility = if(needLetter) View.VISIBLE else View.INVISIBLE
                ivUserAvatar.setModel(contact)
                // Blank names fall back to a placeholder, which also keeps first() below from
                // throwing; the header flag in onBindViewHolder still compares the raw names.
                val nameStr = if (contact.toString().isNullOrBlank()) "Без имени" else contact.toString()
                tvLetter.text = nameStr.first().toString()
                tvUserName.text = nameStr
                setOnClickListener{
                    onClick(contact)
                }

                tvUserPhone.text = contact.phone

                // GONE removes the marker's space entirely for contacts who are not Habar users.
                ivHabar.visibility = if (contact.isHabarUser) View.VISIBLE else View.GONE
            }
        }

    }
}
