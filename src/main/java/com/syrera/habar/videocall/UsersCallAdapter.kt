/*
 * RecyclerView adapter over a fixed list of users that forwards view type, holder creation and
 * binding to an AdapterDelegatesManager holding one UserCallDelegate.
 */
package com.syrera.habar.videocall

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.syrera.habar.database.UserModel
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

class UsersCallAdapter(activity: Activity, private val data: List<UserModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val delegatesManager: AdapterDelegatesManager<List<UserModel>> by lazy {
        AdapterDelegatesManager<List<UserModel>>()
    }

    init {
        // Registering here creates the lazy manager during construction.
        delegatesManager.addDelegate(UserCallDelegate(activity))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
            = delegatesManager.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int)
            = delegatesManager.onBindViewHolder(data, position, viewHolder)

    /**
     * The manager asks each delegate's isForViewType, so with only UserCallDelegate registered
     * every position resolves to its type.
     */
    override fun getItemViewType(position: Int): Int
            = delegatesManager.getItemViewType(data, position)

    override fun getItemCount(): Int = data.size
}
