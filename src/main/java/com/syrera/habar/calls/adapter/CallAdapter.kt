/*
 * Shows call-log entries in a RecyclerView and tracks which rows are selected. The selection lives
 * in a SparseBooleanArray keyed by adapter position. The toggle, clear and read methods and every
 * row bind all use it, so a row's mark shows whatever is stored for its current position. Binding
 * fills the row, loads the avatar asynchronously and wires buttons that start an audio or video
 * call through BackgroundService. A call is refused while the row is selected, when there is no
 * network, or when CallsManager reports another call.
 */
package com.syrera.habar.calls.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.syrera.habar.R
import com.syrera.habar.calls.CallModel
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModel
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.Toaster

import kotlinx.android.synthetic.main.item_calls.view.*

class CallAdapter(private val items: MutableList<CallModel>,
                  private val itemClick: (CallModel, Int) -> Unit,
                  private val longItemClick: (CallModel, Int) -> Boolean) :
        RecyclerView.Adapter<CallAdapter.CallViewHolder>() {

    companion object {
        val TAG = "#HABAR " + CallAdapter::class.java.simpleName
        /**
         * One CallsManager instance held in the companion and shared by every adapter and view
         * holder; the call buttons read it and write its isAudioCall flag.
         */
        val callsManager = CallsManager.getInstance()
    }

    // Keys are adapter positions, not items. An entry is only ever put as true and is deleted to
    // unselect, so the array's size equals the selected count.
    private val selectedItems = SparseBooleanArray()
    private var currentSelectedPos = -1

    override fun onBindViewHolder(holder: CallViewHolder, position: Int) = holder.bind(items[position], position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallViewHolder =
            CallViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_calls, parent, false), itemClick, longItemClick)

    override fun getItemCount() = items.size

    fun toggleSelection(pos: Int) {
        currentSelectedPos = pos
        // Each call flips the stored state: a first toggle of position 3 stores it, a second
        // deletes it. notifyItemChanged then rebinds only that row, so bind redraws its mark.
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos)
        } else {
            selectedItems.put(pos, true)
        }
        notifyItemChanged(pos)
    }

    fun clearSelections() {
        selectedItems.clear()
        // Any row may have carried a mark, so every row is rebound rather than only the changed
        // ones.
        notifyDataSetChanged()
    }

    fun getSelectedItemsCount() = selectedItems.size()

    // keyAt walks keys in ascending order, so the result follows list order, not click order:
    // toggling 5 and then 2 returns items[2] and then items[5].
    fun getSelectedItems(): ArrayList<CallModel> = ArrayList<CallModel>(selectedItems.size()).apply {
        (0 until selectedItems.size()).forEach {
            add(items[selectedItems.keyAt(it)])
        }
    }

    inner class CallViewHolder(itemView: View,
                               val itemClick: (CallModel, Int) -> Unit,
                               val longItemClick: (CallModel, Int) -> Boolean) :
            RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun bind(item: CallModel, position: Int) {
            // Both branches set the views because holders are recycled; without the else, a reused
            // row would keep the previous row's mark.
            if (selectedItems.get(position, false)) {
                itemView.ivSelectedMark.visibility = View.VISIBLE
                itemView.root.isSelected = true
            } else {
                itemView.ivSelectedMark.visibility = View.GONE
                itemView.root.isSelected = false
            }
            itemView.name.text = item.name
            // Colour comes from isMissingCall (red when missed, green otherwise) and direction
            // from isOutgoingCall (up when outgoing, down otherwise). The four branches cover
            // every combination.
            if (!item.isMissingCall && item.isOutgoingCall) {
                itemView.ivArrow.setImageResource(R.drawable.arrow_up_green)
            } else if (!item.isMissingCall && !item.isOutgoingCall) {
                itemView.ivArrow.setImageResource(R.drawable.arrow_down_green)
            } else if (item.isMissingCall && item.isOutgoingCall) {
                itemView.ivArrow.setImageResource(R.drawable.arrow_up_red)
            } else if (item.isMissingCall && !item.isOutgoingCall) {
                itemView.ivArrow.setImageResource(R.drawable.arrow_down_red)
            }
            // Displays the number of grouped calls, e.g. "(3)" for a group of three.
            itemView.tvCountItems.text = "(" + item.groupCallModels.size + ")"
            itemView.time.text = item.getTimeInFormat(itemView.context)
            // The avatar is set only when the lookup emits a non-null user; a failed lookup is
            // logged and leaves the avatar as it was.
            UserHelper.getUserModelByIdAsObservable(item.userId)
                    .subscribe({
                        it?.let {
                            itemView.rtAvatar.setModel(it as UserModel)
                        }
                    }, {
                        Log.e(TAG, it.message, it)
                    })
            // Both listeners capture the position passed to this bind, so a rebind is what updates
            // them.
            itemView.setOnClickListener { itemClick(item, position) }
            itemView.setOnLongClickListener { longItemClick(item, position) }

            itemView.ivTypeCall.setOnClickListener {
                if (itemView.root.isSelected) return@setOnClickListener // If item was click by longClick
                if (!NetworkConnectivityManager.isConnected()) {
                    Toaster.shortToast(R.string.NetNotReachableError)
                    return@setOnClickListener
                }
                // Passing true marks this as an audio attempt. The intent's video flag is false,
                // and isAudioCall is recorded only after the service was asked to start.
                if (!callsManager.isOtherCallStarted(true, item.dialogId)) {
                    itemView.context.startService(BackgroundService.getCallIntent(
                            itemView.context, false, item.listId, item.dialogId))
                    callsManager.isAudioCall = true
                } else {
                    Toaster.longToast(R.string.CallsFinishToStartNew)
                }
            }

            itemView.ivTypeVideoCall.setOnClickListener {
                if (itemView.root.isSelected) return@setOnClickListener // If item was click by longClick
                if (!NetworkConnectivityManager.isConnected()) {
                    Toaster.shortToast(R.string.NetNotReachableError)
                    return@setOnClickListener
                }
                // Mirrors the audio button with the video flag set to true and isAudioCall set to
                // false.
                if (!callsManager.isOtherCallStarted(false, item.dialogId)) {
                    itemView.context.startService(BackgroundService.getCallIntent(
                            itemView.context, true, item.listId, item.dialogId))
                    callsManager.isAudioCall = false
                } else {
                    Toaster.longToast(R.string.CallsFinishToStartNew)
                }
            }
        }
    }

    fun deleteItem(call: CallModel) {
        // indexOf and remove both match by equals, so the removed element is the one found at
        // index. A call that is not in the list changes nothing. Selection keys are not shifted by
        // the removal.
        val index = items.indexOf(call)
        if (index != -1) {
            items.remove(call)
            notifyItemRemoved(index)
        }
    }
}
