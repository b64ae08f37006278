/*
 * A RecyclerView adapter that lists suras, with an optional "last viewed" row at position 0 that
 * shifts every sura row down by one. swap replaces the sura list, and
 * setLastViewedSuraWithPosition adds or refreshes the head row. getItemCount, getItemViewType and
 * onBindViewHolder each branch on whether lastViewedSura is set, so they must agree on that
 * one-row offset. Each row highlights the sura that matches the presenter's audio position and
 * opens AyatActivity when tapped.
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
import com.syrera.habar.koran.mvp.model.SuraViewModel
import com.syrera.habar.koran.mvp.presenter.ISuraPresenter
import com.syrera.habar.utils.FileUtils

import instruments.extensions.bindView

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.onClick

class SuraAdapter(private val presenter: ISuraPresenter)
    : RecyclerView.Adapter<SuraAdapter.SuraViewHolder>() {

    private val sures = ArrayList<SuraViewModel>(64)
    private var lastViewedSura: SuraViewModel? = null
    /**
     * Only SuraLastPositionViewHolder reads this, and that holder exists only after
     * setLastViewedSuraWithPosition has set this field together with lastViewedSura.
     */
    private lateinit var lastViewedPosition: KoranPosition

    @Suppress("EnumEntryName")
    companion object {
        val TAG = "#HABAR ${SuraAdapter::class.java.simpleName}"

        /**
         * The i values are what getItemViewType returns and what onCreateViewHolder matches on.
         */
        enum class Types(val i: Int) {
            SURA(0),
            LAST_VIEWED(1)
        }
    }

    /**
     * Replaces the whole list and rebinds every row; the last-viewed row stays as it was.
     */
    fun swap(newSures: List<SuraViewModel>) {
        sures.clear()
        sures.addAll(newSures)
        notifyDataSetChanged()
    }

    fun setLastViewedSuraWithPosition(position: KoranPosition, sura: SuraViewModel) {
        // This is checked before the assignment. The first call inserts row 0, so the count grows
        // by one, and later calls only rebind that row.
        val hadSura = lastViewedSura != null
        lastViewedSura = sura
        lastViewedPosition = position
        if (hadSura) {
            notifyItemChanged(0)
        } else {
            notifyItemInserted(0)
        }
    }

    /**
     * For example, with a last-viewed sura and 114 suras the count is 115: position 0 binds the
     * last-viewed sura and position 5 binds sures[4]. With no last-viewed sura, positions map
     * straight to indexes.
     */
    override fun onBindViewHolder(holder: SuraViewHolder, position: Int) {
        lastViewedSura?.let {
            if (position > 0) holder.bind(sures[position - 1])
            else holder.bind(it)
        } ?: holder.bind(sures[position])
    }

    override fun getItemCount(): Int {
        return lastViewedSura?.let { sures.size + 1 }
                ?: sures.size
    }

    override fun getItemViewType(position: Int): Int {
        return lastViewedSura?.let {
            if (position > 0) Types.SURA.i
            else Types.LAST_VIEWED.i
        } ?: Types.SURA.i
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuraViewHolder {
        val row: SuraViewHolder
        when (viewType) {
            Types.SURA.i -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_sura, parent, false)
                row = SuraViewHolder(view)
            }
            Types.LAST_VIEWED.i -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_sura_last_viewed, parent, false)
                row = SuraLastPositionViewHolder(view)
            }
            else -> throw IllegalArgumentException("incorrect sura type $viewType")
        }
        return row
    }

    open inner class SuraViewHolder(item: View) : RecyclerView.ViewHolder(item) {

        private val name by bindView<TextView>(this, R.id.item_sura_name)
        protected val subname by bindView<TextView>(this, R.id.item_sura_subame)
        private val number by bindView<TextView>(this, R.id.item_sura_number)
        protected val image by bindView<ImageView>(this, R.id.item_sura_img)
        protected val container by bindView<View>(this, R.id.item_sura)

        open fun bind(sura: SuraViewModel) {
            val subNameStr = "${sura.nameTranslation} (${sura.countAyats})"
            name.text = sura.nameTranslit
            subname.text = subNameStr
            number.text = sura.index.toString()
            // The background is set on every bind because holders are recycled and could otherwise
            // keep an earlier row's highlight.
            refreshAudioPlayed(sura.index)
            val imagePath = "${FileUtils.getSuresDir().absolutePath}/${sura.imageName}"
            Glide.with(itemView.context)
                    .load(imagePath)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(image)

            // The listener is replaced on each bind, so a recycled row opens the sura it now
            // shows, at ayat 1.
            container.onClick {
                AyatActivity.startActivity(itemView.context, KoranPosition(sura.index, sura.nameTranslit, 1))
            }
        }

        private fun refreshAudioPlayed(suraIndex: Int) {
            // highlight the sura whose audio position matches
            if (presenter.getAudioPosition().suraIndex == suraIndex)
                container.backgroundColor = itemView.context.resources.getColor(R.color.koran_audio_played_bg)
            else
                container.backgroundColor = itemView.context.resources.getColor(R.color.white)
        }
    }


    inner class SuraLastPositionViewHolder(item: View) : SuraViewHolder(item) {
        /**
         * super.bind is not called, so only the subtitle, image and click action are set here. The
         * subtitle shows the transliterated name and the saved ayat index.
         */
        override fun bind(sura: SuraViewModel) {
            // overwrite of subname for last position
            val subNameStr = "${sura.nameTranslit} (${lastViewedPosition.ayatIndex})"
            subname.text = subNameStr
            val imagePath = FileUtils.getSuresDir().absolutePath +  "/" + sura.imageName
            Glide.with(itemView.context)
                    .load(imagePath)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(image)

            container.onClick {
                // Opens at the saved position rather than at ayat 1.
                AyatActivity.startActivity(itemView.context, lastViewedPosition)
            }
        }
    }
}
