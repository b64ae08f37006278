/*
 * Shows a list of Koran variants in a RecyclerView and marks the one whose id matches the int
 * stored in Prefs under KEY_CHECKED_ARABIAN_VARIANT. Taps on unmarked rows go to the presenter.
 * The presenter supplies rows through swap. The stored choice is read only when the adapter is
 * built and in refresh, so refresh has to run after a new choice is saved, or the mark stays on
 * the old row. Each bind hands the adapter's current checked id to the holder.
 */
package com.syrera.habar.settings.koran.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.koran.presenter.ISettingsKoranArabicPresenter
import com.pixplicity.easyprefs.library.Prefs

import instruments.extensions.bindView

import org.jetbrains.anko.onClick

class SettingsKoranArabicAdapter(private val presenter: ISettingsKoranArabicPresenter): RecyclerView.Adapter<SettingsKoranArabicAdapter.SettingsKoranArabicViewHolder>() {

    private val koranVariants = ArrayList<KoranVariant>(8)
    /**
     * The default -1 marks no row, unless some variant has id -1.
     */
    private var checkedVariant = Prefs.getInt("KEY_CHECKED_ARABIAN_VARIANT", -1)

    companion object {
        val TAG = "#HABAR " + SettingsKoranArabicAdapter::class.java.simpleName
    }

    /**
     * Replaces the whole list and redraws every row, but does not reread the stored choice.
     */
    fun swap(newVariants: List<KoranVariant>) {
        koranVariants.clear()
        koranVariants.addAll(newVariants)
        notifyDataSetChanged()
    }

    fun refresh() {
        checkedVariant = Prefs.getInt("KEY_CHECKED_ARABIAN_VARIANT", -1)
        notifyDataSetChanged()
    }

    inner class SettingsKoranArabicViewHolder(item: View): RecyclerView.ViewHolder(item) {

        private val container: ViewGroup by bindView(R.id.item_koran_arabic)
        private val name: TextView by bindView(R.id.item_koran_arabic_name)
        private val subname: TextView by bindView(R.id.item_koran_arabic_subname)
        private val checked: ImageView by bindView(R.id.item_koran_arabic_checked)
        private val unchecked: ImageView by bindView(R.id.item_koran_arabic_unchecked)

        fun bind(koranVariant: KoranVariant, checkedVariant: Int) {
            name.text = koranVariant.name
            subname.text = koranVariant.subname
            if (koranVariant.id == checkedVariant) {
                checked.visibility = View.VISIBLE
                unchecked.visibility = View.GONE
            } else {
                checked.visibility = View.INVISIBLE
                unchecked.visibility = View.VISIBLE
            }

            // Holders are reused, so the listener is set again on each bind. It captures the
            // checked id from that bind, which makes a tap on the row already chosen do nothing.
            container.onClick {
                if (koranVariant.id != checkedVariant)
                    presenter.onCheckVariant(koranVariant)
            }
        }

    }

    override fun onBindViewHolder(holder: SettingsKoranArabicViewHolder, position: Int) {
        // Every row is compared against the same adapter-level checked id, so one refresh updates
        // all marks.
        holder.bind(koranVariants[position], checkedVariant)
    }

    override fun getItemCount(): Int {
        return koranVariants.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsKoranArabicViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_koran_arabic, parent, false)
        return SettingsKoranArabicViewHolder(view)
    }
}
