/*
 * Shows a fixed set of report reasons in a RecyclerView and lets the user mark one of them. Each
 * row's model lives in reportReasons, and onBindViewHolder reads it by shifting the adapter
 * position up by one. A row click replaces the previously checked entry with a freshly built model
 * and stores a checked copy of the clicked one. It then records its id in checkedId and redraws
 * every row, so the highlight colour follows the stored models.
 */
package com.syrera.habar.lent.report.view

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.lent.report.model.ReportReasonViewModel

import instruments.extensions.bindView

import org.jetbrains.anko.onClick

class ReportAdapter: RecyclerView.Adapter<ReportAdapter.ReportViewHolder>() {
    companion object {
        val TAG = "#HABAR ${ReportAdapter::class.java.simpleName}"
    }

    // Keyed by reason id, ids start at 1
    val reportReasons = SparseArray<ReportReasonViewModel>(8).apply {
        put(1, ReportReasonViewModel(1))
        put(2, ReportReasonViewModel(2))
        put(3, ReportReasonViewModel(3))
        put(4, ReportReasonViewModel(4))
        put(5, ReportReasonViewModel(5))
        put(6, ReportReasonViewModel(6))
        put(7, ReportReasonViewModel(7))
        put(8, ReportReasonViewModel(8))
    }
    /**
     * Stays null until the first row click; only the click handler changes it, but callers can
     * read it.
     */
    var checkedId: Int? = null
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lent_report, parent, false)
        return ReportViewHolder(view)
    }

    override fun getItemCount() = reportReasons.size()

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        holder.setIsRecyclable(false)

        // Position 0 reads key 1 and position 7 reads key 8, so the keys must stay contiguous from
        // 1 up to the item count.
        holder.bind(reportReasons[position + 1])
    }

    inner class ReportViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val reportReasonTv: TextView by bindView(R.id.item_lent_report_reason_tv)

        fun bind(model: ReportReasonViewModel) {
            with(reportReasonTv) {
                text = model.getName(itemView.context)
            }

            if (model.isChecked)
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.chat_selected_color))
            else
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.white))

            // The old id is reset before the new one is stored, so clicking the already checked
            // row first rebuilds it and then puts the checked copy back, leaving it checked.
            itemView.onClick {
                it?.requestFocus()

                checkedId?.let { reportReasons.put(it, ReportReasonViewModel(it)) }
                reportReasons.put(model.id, model.copy(isChecked = true))

                checkedId = model.id

                // A full refresh is used because up to two rows change colour on each click.
                notifyDataSetChanged()
            }
        }
    }
}
