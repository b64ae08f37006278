/*
 * Adapts a list of selectable contact view models for a share picker to a RecyclerView by handing
 * every view-holder call to a delegates manager. A contact row delegate and an empty-state
 * delegate are registered once at construction. The two refresh methods let callers redraw a
 * single row, found either by its contact or by its id.
 */
package com.syrera.habar.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.syrera.habar.chat.adapter.EmptyDelegate
import com.syrera.habar.chat.adapter.SearchableAdapter
import com.syrera.habar.database.Contact
import com.syrera.habar.database.SelectContactViewModel
import com.syrera.habar.database.SelectViewModel
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

open class SelectContactsForShareAdapter(activity: Activity,
                                         onClick: (Contact) -> Unit,
                                         type: ContactShareType)
    : SearchableAdapter<SelectContactViewModel,
        RecyclerView.ViewHolder>() {

    /**
     * Created on first access, which happens in the init block below, so the manager exists before
     * any adapter callback runs.
     */
    private val delegatesManager: AdapterDelegatesManager<List<SelectContactViewModel>> by lazy {
        AdapterDelegatesManager<List<SelectContactViewModel>>()
    }

    init {
        // The manager picks the delegate for each item by asking each registered delegate whether
        // it handles the item at that position. The contact delegate receives the activity, the
        // click callback and the share type.
        delegatesManager.addDelegate(ContactShareSelectDelegate(activity, onClick, type))
                .addDelegate(EmptyDelegate())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = delegatesManager.onCreateViewHolder(parent, viewType)
        return holder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Binding and getItemViewType both read the data list inherited from SearchableAdapter, so
        // the view type and the bound item always come from the same entry.
        delegatesManager.onBindViewHolder(data, position, viewHolder)
    }

    override fun getItemViewType(position: Int): Int =
            delegatesManager.getItemViewType(data, position)

    override fun getItemCount(): Int {
        return data.size
    }

    fun refresh(contact: Contact) {
        // Matches by equality of the contact, so only the first equal entry is redrawn.
        val index = data.indexOfFirst { it.contact == contact }
        notifyItemChanged(index)
    }

    fun refresh(selectViewModel: SelectViewModel) {
        // Matches on id rather than on the whole model, so a different SelectViewModel instance
        // with the same id still finds its row.
        val index = data.indexOfFirst { it.id == selectViewModel.id }
        notifyItemChanged(index)
    }
}
