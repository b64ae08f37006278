/*
 * Lists every stored user except the logged-in one as unselected checkbox rows, and tells the host
 * activity each time a row is toggled. Users are read from UserHelper inside a Single, scheduled
 * by applySchedulers, then given to showData.
 */
package com.syrera.habar.base.select

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import com.syrera.habar.R
import com.syrera.habar.base.BaseListFragment
import com.syrera.habar.database.UserHelper
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.utils.SharedPrefsHelper
import rx.Single

class UsersFragment : BaseListFragment<SelectableUserModel>() {

    override fun getLayoutResId() = R.layout.fragment_users

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All users except the current one, none selected
        val obs = Single
                .fromCallable { UserHelper.getUsers() }
                .map { users ->
                    users.filter { it.id != SharedPrefsHelper.getInstance().qbUser!!.id }
                            .map { SelectableUserModel(it) }
                }.applySchedulers()
        // On a load error the trace is only printed and showData is not called.
        obs.subscribe({showData(it)}, {it.printStackTrace()})
    }

    /**
     * If the host is not a SelectUserOrChatActivity, the toggle still happens but no one is told.
     */
    override fun createAdapter(): RecyclerView.Adapter<*> = UsersCheckboxAdapter(dataset) {
        (activity as? SelectUserOrChatActivity)?.onItemsCountChanged()
    }
}
