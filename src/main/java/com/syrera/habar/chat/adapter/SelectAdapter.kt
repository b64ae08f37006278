/*
 * Shows SelectViewModel items through an adapter-delegate manager. A contact delegate, built with
 * the activity and the click callback, and an empty delegate decide view types, create holders and
 * bind rows from the inherited data list. The two refresh overloads redraw only the row whose id
 * matches a contact's qbUserId or a user's id.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.syrera.habar.database.Contact
import com.syrera.habar.database.SelectViewModel
import com.syrera.habar.database.UserModel
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

open class SelectAdapter(activity: Activity, onClick: (SelectViewModel) -> Unit) : SearchableAdapter<SelectViewModel, RecyclerView.ViewHolder>() {

    private val delegatesManager by lazy {  AdapterDelegatesManager<List<SelectViewModel>>()}

    init {
        // Delegates are registered once per adapter, and the init block forces the lazy manager
        // straight away.
        delegatesManager
                .addDelegate(ContactSelectDelegate((activity), onClick))
                .addDelegate(EmptyDelegate())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return delegatesManager.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The whole list is passed along with the position, so each delegate reads its own item.
        delegatesManager.onBindViewHolder(data, position, viewHolder)
    }

    override fun getItemViewType(position: Int): Int {
        return delegatesManager.getItemViewType(data, position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun refresh(contact: Contact) {
        // indexOfFirst gives -1 when no row has this id, and that value is passed on as is.
        val i = data.indexOfFirst { it.id == contact.qbUserId }
        notifyItemChanged(i)
    }

    fun refresh(user: UserModel) {
        // Same lookup as above, keyed by the user model's id.
        val i = data.indexOfFirst { it.id == user.id }
        notifyItemChanged(i)
    }


}
