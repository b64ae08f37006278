/*
 * Keeps a list and moves it to a new target list with per-item notifications, so RecyclerView can
 * animate the changes. animateTo removes items missing from the target, inserts the absent ones,
 * then moves items into place. Assigning data instead replaces the whole list. Matching relies on
 * equals of T, and duplicates resolve to their first occurrence.
 */
package com.syrera.habar.chat.adapter

import android.support.v7.widget.RecyclerView

abstract class SearchableAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    var data: ArrayList<T> = ArrayList()
        set(value) {
            field = value
            // A full refresh, so no item animations play.
            this.notifyDataSetChanged()
        }

    open fun animateTo(models: List<T>) {
        // The order matters: once removals and additions are done, data holds exactly the target's
        // items, so every move finds its model.
        applyAndAnimateRemovals(models)
        applyAndAnimateAdditions(models)
        applyAndAnimateMovedItems(models)
    }


    private fun applyAndAnimateRemovals(newModels: List<T>) {
        // Iterating from the end keeps the indices not yet visited valid as items are removed.
        // Example: with [A, B, C] and a target of [C], B and then A are removed.
        for (i in data.size - 1 downTo 0) {
            val model = data[i]
            if (!newModels.contains(model)) {
                removeItem(i)
            }
        }
    }

    private fun applyAndAnimateAdditions(newModels: List<T>) {
        var i = 0
        val count = newModels.size
        while (i < count) {
            val model = newModels[i]
            if (!data.contains(model)) {
                // Index i is never beyond data.size, because every earlier target item is already
                // present.
                addItem(i, model)
            }
            i++
        }
    }

    private fun applyAndAnimateMovedItems(newModels: List<T>) {
        for (toPosition in newModels.indices.reversed()) {
            val model = newModels[toPosition]
            val fromPosition = data.indexOf(model)
            // A result of -1 means the model is absent and is skipped.
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
        }
    }

    private fun removeItem(position: Int): T {
        val model = data.removeAt(position)
        notifyItemRemoved(position)
        return model
    }

    private fun addItem(position: Int, model: T) {
        data.add(position, model)
        notifyItemInserted(position)
    }

    private fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = data.removeAt(fromPosition)
        data.add(toPosition, model)
        notifyItemMoved(fromPosition, toPosition)
    }


}
