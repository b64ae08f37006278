/*
 * Shows the call history list and lets the user select calls for deletion through a contextual
 * action mode. Tapping a row opens that call's profile screen unless some row is already selected,
 * in which case the tap toggles the row just as a long press does. The first toggle starts the
 * action mode, and emptying the selection finishes it. Confirming Delete asks the presenter to
 * delete the selected calls, then removes each one from the adapter and notifies DialogsManager.
 * When the action mode is destroyed, selections are cleared and actionMode is reset, so the next
 * toggle starts a new mode.
 */
package com.syrera.habar.calls.fragment

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.afollestad.materialdialogs.MaterialDialog
import com.arellomobile.mvp.presenter.InjectPresenter
import com.syrera.habar.R
import com.syrera.habar.base.mvp.BaseListFragment
import com.syrera.habar.calls.CallModel
import com.syrera.habar.calls.activity.CallUserProfileActivity
import com.syrera.habar.calls.adapter.CallAdapter
import com.syrera.habar.calls.presenter.CallListPresenter
import com.syrera.habar.calls.view.CallListView
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.Toaster

import rx.functions.Action0
import rx.functions.Action1

class CallListFragment : BaseListFragment<CallModel>(), CallListView {
    companion object {
        fun newInstance(): CallListFragment {
            return CallListFragment()
        }
    }

    @InjectPresenter
    lateinit var presenter: CallListPresenter

    /**
     * Non-null only while the contextual action mode is on screen; onDestroyActionMode sets it
     * back to null.
     */
    private var actionMode: ActionMode? = null
    /**
     * Assigned in onViewCreated. toggleSelection casts it to non-null, so selection must not
     * happen before the view is created.
     */
    private var actionModeCallback: ActionMode.Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_calls, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        actionModeCallback = ActionModeCallBack()

        swipeToRefreshEnabled = true
    }

    /**
     * A short click toggles the row while any row is selected, and otherwise opens the profile
     * with the item's user, dialog and grouped calls. A long click always toggles the row and
     * returns true to consume the event.
     */
    override fun createAdapter(): RecyclerView.Adapter<*>
            = CallAdapter(dataset, { item, position ->
        if ((adapter as CallAdapter).getSelectedItemsCount() > 0) {
            toggleSelection(position)
        } else {
            activity?.let {
                startActivity(CallUserProfileActivity.getIntent(it, item.userId, item.dialogId, item.groupCallModels))
            }
        }
    }, { _, position ->
        toggleSelection(position)
        true
    })

    override fun onSwipeToRefresh() {
        presenter.onSwipeToRefresh()
    }

    override fun showData(newItems: List<CallModel>) {
        super.showData(newItems)
        // The scroll is posted so that it runs after the list has laid out the new items, then
        // moves smoothly back to the first row.
        view!!.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler).post {
            view!!.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler).smoothScrollToPosition(0)
        }

    }

    override fun toggleSelection(position: Int) {
        // The mode is started before the toggle, so the first long press both opens the mode and
        // shows a title of 1.
        if (actionMode == null) {
            actionMode = (activity as AppCompatActivity).startSupportActionMode(actionModeCallback as ActionMode.Callback)
        }
        val callAdapter = adapter as CallAdapter
        callAdapter.toggleSelection(position)
        val selectedItemsCount = callAdapter.getSelectedItemsCount()
        // For example, selecting one row and tapping it again drops the count to 0. That finishes
        // the mode, and onDestroyActionMode then clears the selections.
        if (selectedItemsCount == 0) {
            actionMode?.finish()
        } else {
            actionMode?.title = selectedItemsCount.toString()
            actionMode?.invalidate()
        }
    }

    fun closeActionMode() {
        actionMode?.finish()
    }

    inner class ActionModeCallBack : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode?.menuInflater?.inflate(R.menu.menu_calls_action_mode, menu)

            // Returning true lets the action mode open with the inflated delete menu.
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // False means the menu needs no update when invalidate is called.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            // When offline, Delete does nothing and the mode stays open.
            if (item?.itemId == R.id.action_delete && NetworkConnectivityManager.isConnected()) {
                val callAdapter = adapter as CallAdapter
                val selectedItems = callAdapter.getSelectedItems()
                val message = createDialogMessage(selectedItems.size)
                activity?.let {
                    MaterialDialog.Builder(it)
                            .content(message)
                            .positiveText(R.string.DialogOk)
                            .negativeText(R.string.ButtonCancel)
                            .onPositive { _, _ ->
                                presenter.deleteCalls(selectedItems).applySchedulers()
                                        .subscribe(Action0 {
                                            // Rows are removed only after the delete completes. On
                                            // error, only a toast is shown and the rows stay.
                                            for (model: CallModel in selectedItems) {
                                                callAdapter.deleteItem(model)
                                                DialogsManager.getInstance().notifyDialogUpdated(model.dialogId)
                                            }
                                        }, Action1 { Toaster.shortToast(R.string.Errors) })
                                // The mode finishes as soon as the request is subscribed, without
                                // waiting for the result.
                                mode?.finish()
                            }
                            .show()
                }
            }
            // False is returned even after handling Delete.
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            (adapter as CallAdapter).clearSelections()
            // Resetting this lets the next toggleSelection start a new action mode.
            actionMode = null;
        }

        private fun createDialogMessage(countOfItems: Int): String {
            // For example, 3 selected calls use RemoveCalls, and 1 uses RemoveCall.
            if (countOfItems > 1) {
                return resources.getString(R.string.RemoveCalls)
            }
            return resources.getString(R.string.RemoveCall)
        }

    }

}
