/*
 * Adapts a list of day models to RecyclerView rows, inflating item_schedule for each new holder
 * and leaving all filling to ViewHolder.bind.
 */
package com.syrera.habar.namaz.schedule

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.syrera.habar.R
import com.syrera.habar.rest.models.NamazDayViewModel

class ScheduleAdapter(private val dataset: List<NamazDayViewModel>) : RecyclerView.Adapter<ViewHolder>() {

    private lateinit var mContext: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_schedule, parent, false)
        return ViewHolder(view)
    }

    /**
     * Rows are numbered from 1, so position 0 is shown as 1.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(position + 1, dataset[position])

    override fun getItemCount() = dataset.count()
}
