/*
 * Shows each url of the given list as an image loaded by Glide. The list is read at bind time, so
 * changes to it appear once the adapter is notified. A tap opens the confirm screen for that url.
 */
package com.syrera.habar.namaz.postcards

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.syrera.habar.R

/**
 * The postcard grid. A tap opens the postcard in PostcardConfirmActivity, whose confirmation comes
 * back to PostcardListActivity as an ImageConfirmEvent.
 */
class PostcardAdapter(private val urls: MutableList<String>) : RecyclerView.Adapter<PostcardAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_postcard, parent, false))

    override fun getItemCount(): Int = urls.size

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(urls[position])

    /**
     * A nested class, so a holder keeps no reference to the adapter.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(url: String) {
            Glide.with(itemView.context)
                    .load(url)
                    .into(itemView.findViewById<ImageView>(R.id.item_postcard_image))
            // Set on every bind, so a recycled view opens the url it currently shows.
            itemView.setOnClickListener { PostcardConfirmActivity.startActivity(itemView.context, url) }
        }
    }
}
