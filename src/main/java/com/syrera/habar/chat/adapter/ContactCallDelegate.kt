/*
 * Renders Habar-user contacts as call rows in a delegate-based RecyclerView over a List<Contact>.
 * Binding decides whether a row starts a new first-letter group, then the ViewHolder fills the
 * views and wires row, audio and video taps to the given callbacks.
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
import kotlinx.android.synthetic.main.item_contact_call.view.*
import org.jetbrains.anko.onClick

class ContactCallDelegate(activity: Activity, val onItemClick: (Contact) -> Unit,
                      val onAudioClick: (Contact) -> Unit, val onVideoClick: (Contact) -> Unit )
    : AdapterDelegate<List<Contact>>() {
    private val inflater: LayoutInflater = activity.layoutInflater
    public override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_contact_call, parent, false))
    }

    /**
     * Claims only positions whose contact is a Habar user; other contacts fall to other delegates.
     */
    override fun isForViewType(items: List<Contact>, position: Int): Boolean = items[position].isHabarUser

    /**
     * The header letter shows at position 0 or when the first character of toString differs from
     * the previous item's, e.g. "Boris" after "Alex" shows "B" while "Anna" after "Alex" hides it.
     */
    override fun onBindViewHolder(items: List<Contact>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        (holder as ViewHolder).bind(items[position], position == 0 || items[position].toString().firstOrNull() != items[position-1].toString().firstOrNull(), onItemClick, onAudioClick, onVideoClick)
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Contact, needLetter: Boolean, onItemClick: (Contact) -> Unit,
                 onAudioClick: (Contact) -> Unit, onVideoClick: (Contact) -> Unit ) {
            itemView.apply {
                val nameStr = item.toString()
                // INVISIBLE rather than GONE keeps the letter column's width, so names stay
                // aligned across rows.
                tvLetter.visibility = if(needLetter) View.VISIBLE else View.INVISIBLE
                tvLetter.text = nameStr.take(1)
                ivUserAvatar.setModel(item)
                tvUserName.text = nameStr
                // Listeners are set again on each bind so a recycled row reports its current
                // contact.
                setOnClickListener{
                    onItemClick(item)
                }

                tvUserPhone.text = item.phone

                ivAudio.onClick{
                    onAudioClick(item)
                }

                ivVideo.onClick{
                    onVideoClick(item)
                }
            }
        }
    }
}
