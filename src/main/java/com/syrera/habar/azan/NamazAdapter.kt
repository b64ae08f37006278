/*
 * Lists NamazSettings entries, inflating item_namaz for each row and passing that row's settings
 * to itemClick when it is tapped. The list is set at construction, and the adapter offers no
 * method to change it.
 */
package com.syrera.habar.azan

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.syrera.habar.R
import com.syrera.habar.utils.namaz.NamazSettings

class NamazAdapter(
    private val items: List<NamazSettings>,
    private val itemClick: (NamazSettings) -> Unit
) : RecyclerView.Adapter<NamazViewHolder>() {
    override fun onBindViewHolder(holder: NamazViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NamazViewHolder  = NamazViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_namaz, parent, false),
        itemClick
    )

    override fun getItemCount(): Int = items.size
}
