/*
 * Shows users in a RecyclerView through one UserDelegate, which is registered at construction.
 * View creation, binding and view-type lookups are passed to AdapterDelegatesManager along with
 * the adapter's data list. animateTo drops the signed-in user before handing the list to
 * SearchableAdapter.
 */
package com.syrera.habar.chat.group.info

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.syrera.habar.chat.adapter.SearchableAdapter
import com.syrera.habar.chat.adapter.UserDelegate
import com.syrera.habar.database.UserModel
import com.syrera.habar.utils.SharedPrefsHelper
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

open class UsersAdapter(activity: Activity, onClick: (UserModel) -> Unit) : SearchableAdapter<UserModel, RecyclerView.ViewHolder>() {

    private val delegatesManager: AdapterDelegatesManager<List<UserModel>> by lazy {AdapterDelegatesManager<List<UserModel>>()}

    /**
     * Read lazily, on the first animateTo, from the user stored in SharedPrefsHelper.
     */
    private val currentUserId: Int by lazy {
        SharedPrefsHelper.getInstance().qbUserId
    }

    init {
        // Must be registered before the first view-type or view-holder request, since the manager
        // picks only among added delegates.
        delegatesManager.addDelegate(UserDelegate(activity, onClick))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = delegatesManager.onCreateViewHolder(parent, viewType)
        return holder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager.onBindViewHolder(data, position, viewHolder)
    }

    override fun getItemViewType(position: Int): Int {
        return delegatesManager.getItemViewType(data, position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Filtering builds a new list, so the caller's list is left unchanged. For example, with ids
     * [3, 7, 9] and a current user of 7, the adapter receives [3, 9].
     */
    override fun animateTo(models: List<UserModel>) {
        val copy = ArrayList<UserModel>()
        for (model in models) {
            if (model.id != currentUserId) {
                copy.add(model)
            }
        }
        super.animateTo(copy)
    }
}
