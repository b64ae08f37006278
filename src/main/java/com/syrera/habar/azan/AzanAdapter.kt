/*
 * Shows a fixed list of azan choices, creating an AzanViewHolder from item_azan for each row and
 * forwarding row taps and play-button taps to the two callbacks.
 */
package com.syrera.habar.azan

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.syrera.habar.R
import com.syrera.habar.azan.ui_model.AzanUiModel

class AzanAdapter(
    private val items: List<AzanUiModel>,
    private val itemClick: (AzanUiModel) -> Unit,
    private val onAudioClick: (AzanUiModel) -> Unit
) : RecyclerView.Adapter<AzanViewHolder>() {
    /**
     * canPlay is false only for positions 0 and 1; position 2 gives 1 < 2, so its play button is
     * shown.
     */
    override fun onBindViewHolder(holder: AzanViewHolder, position: Int) {
        // the first two items have no audio to play
        holder.bind(items[position], position < 0 || 1 < position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AzanViewHolder  = AzanViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_azan, parent, false),
        itemClick, onAudioClick
    )

    override fun getItemCount(): Int = items.size
}
