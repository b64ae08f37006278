/*
 * Shows Contact lists with call actions in a RecyclerView by handing creation, binding and
 * view-type lookup to an AdapterDelegatesManager that reads `data` from SearchableAdapter. The row
 * click goes to onClick, and the audio and video buttons go to their own callbacks.
 */
package com.syrera.habar.contacts

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.syrera.habar.chat.adapter.ContactCallDelegate
import com.syrera.habar.chat.adapter.ContactDelegate
import com.syrera.habar.chat.adapter.SearchableAdapter
import com.syrera.habar.database.Contact
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

open class ContactsCallAdapter(activity: Activity,
                               onClick: (Contact) -> Unit,
                               onAudioClick: (Contact) -> Unit,
                               onVideoClick: (Contact) -> Unit) : SearchableAdapter<Contact, RecyclerView.ViewHolder>() {

    private val delegatesManager: AdapterDelegatesManager<List<Contact>> by lazy {
        AdapterDelegatesManager<List<Contact>>()
    }

    init {
        // ContactCallDelegate is registered first, so it is tried first for each item;
        // ContactDelegate only draws contacts the call delegate turns down, and both share the
        // same onClick.
        delegatesManager
                .addDelegate(ContactCallDelegate(activity, onClick, onAudioClick, onVideoClick))
                .addDelegate(ContactDelegate(activity, onClick))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return delegatesManager.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager.onBindViewHolder(data, position, viewHolder)
    }

    override fun getItemViewType(position: Int): Int {
        return delegatesManager.getItemViewType(data, position)
    }

    override fun getItemCount(): Int {
        // The row count is just the size of `data`, and there is no empty delegate, so an empty
        // list shows nothing.
        return data.size
    }
}
