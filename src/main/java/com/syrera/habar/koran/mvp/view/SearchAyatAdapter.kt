/*
 * Shows Koran search results as a RecyclerView list. swap replaces the whole backing list and
 * redraws it. Each view holder fills its row with the sura name, a localized ayat label and an
 * image loaded from the sures directory. Tapping a row opens AyatActivity at that sura and ayat,
 * then tells the shared drawer presenter that a search result is opening.
 */
package com.syrera.habar.koran.mvp.view

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.syrera.habar.R
import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.model.SearchAyatViewModel
import com.syrera.habar.koran.mvp.presenter.IKoranDrawerPresenter
import com.syrera.habar.utils.FileUtils

import instruments.extensions.bindView

class SearchAyatAdapter(val presenter: IKoranDrawerPresenter) : RecyclerView.Adapter<SearchAyatAdapter.SearchAyatViewHolder>() {
    /**
     * Only swap changes this list, so getItemCount and onBindViewHolder always read the same
     * contents.
     */
    private val searchResults: MutableList<SearchAyatViewModel> = mutableListOf()

    /**
     * Copies newResults rather than keeping the caller's list, so later changes to that list do
     * not reach the adapter; an empty list clears every row.
     */
    fun swap(newResults: List<SearchAyatViewModel>) {
        this.searchResults.clear()
        this.searchResults.addAll(newResults)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchAyatViewHolder {
        return SearchAyatViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_search_ayat, parent, false))
    }

    override fun onBindViewHolder(holder: SearchAyatViewHolder, position: Int) {
        holder.bind(searchResults[position])
    }

    override fun getItemCount(): Int = searchResults.size

    /**
     * Inner so the click handler can reach the adapter's presenter.
     */
    inner class SearchAyatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val suraName: TextView by bindView(R.id.item_search_ayat_sura_name)
        private val ayatIndex: TextView by bindView(R.id.item_search_ayat_index)
        private val image: ImageView by bindView(R.id.item_search_ayat_img)

        fun bind(model: SearchAyatViewModel) {
            suraName.text = model.suraName
            ayatIndex.text =
                    itemView.context.getString(R.string.QuranAyaName) + " " + model.ayatIndex

            // The path joins the sures directory and imgName with a slash, for example dir + "/" +
            // imgName; with DiskCacheStrategy.NONE, Glide writes nothing to its disk cache for
            // these files.
            val imageFilePath = FileUtils.getSuresDir().absolutePath + "/" + model.imgName
            Glide.with(itemView.context)
                    .load(imageFilePath)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(image)

            // Set on every bind because holders are recycled; the lambda captures the current
            // model, so a reused row opens its new ayat.
            itemView.setOnClickListener {
                AyatActivity.startActivity(
                        itemView.context,
                        KoranPosition(model.suraIndex, model.suraName, model.ayatIndex))
                // The presenter is notified only after the ayat screen has been started.
                presenter.searchResultOpening()
            }
        }
    }

    companion object {
        val TAG = "#HABAR ${SearchAyatAdapter::class.java.simpleName}"
    }
}
