/*
 * Shows Contact lists in a RecyclerView by handing view creation, binding and view-type lookup to
 * an AdapterDelegatesManager, with the item list taken from `data` in SearchableAdapter. Two
 * delegates are registered when the adapter is built: a contact row wired to the click callback,
 * and an empty row.
 */
package com.syrera.habar.contacts

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.syrera.habar.chat.adapter.ContactDelegate
import com.syrera.habar.chat.adapter.EmptyDelegate
import com.syrera.habar.chat.adapter.SearchableAdapter
import com.syrera.habar.database.Contact
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

open class ContactsAdapter(activity: Activity, onClick: (Contact) -> Unit) : SearchableAdapter<Contact, RecyclerView.ViewHolder>() {

    private val delegatesManager: AdapterDelegatesManager<List<Contact>> by lazy {
        AdapterDelegatesManager<List<Contact>>()
    }

    init {
        // Order matters: the manager picks the first delegate that accepts an item, so
        // ContactDelegate is asked before EmptyDelegate.
        delegatesManager
                .addDelegate(ContactDelegate(activity, onClick))
                .addDelegate(EmptyDelegate())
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

    /**
     * The count comes straight from `data`, so an empty list binds no rows at all, not even an
     * empty one.
     */
    override fun getItemCount(): Int {
        return data.size
    }
}
