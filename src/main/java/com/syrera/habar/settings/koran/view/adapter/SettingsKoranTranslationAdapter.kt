/*
 * Lists Koran translation variants as view models, each with a checkbox, an optional image, a name
 * and a remove button. The selected id is read from Prefs under the key passed to the constructor,
 * so the same class can serve different preference keys. Check and remove taps go to the
 * presenter. A check sends the variant converted by KoranVariantRepository.toStandartForm together
 * with that key. Each row's isLoaded flag changes in two ways: itemRemoved clears it and redraws
 * the row, while binding the selected row sets it quietly. As in the Arabic list, refresh must run
 * after a new choice is stored.
 */
package com.syrera.habar.settings.koran.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.settings.koran.model.KoranVariantViewModel
import com.syrera.habar.settings.koran.presenter.ISettingsKoranTranslationPresenter
import com.pixplicity.easyprefs.library.Prefs

import instruments.extensions.bindView

import org.jetbrains.anko.onClick

class SettingsKoranTranslationAdapter(private val prefsKey: String, private val presenter: ISettingsKoranTranslationPresenter)
    : RecyclerView.Adapter<SettingsKoranTranslationAdapter.SettingsKoranTranslationViewHolder>() {

    private val koranVariants = ArrayList<KoranVariantViewModel>(8)
    /**
     * -1 means nothing is stored for prefsKey, so no row is checked unless some id is -1.
     */
    private var checkedVariant = Prefs.getInt(prefsKey, -1)

    companion object {
        val TAG = "#HABAR " + SettingsKoranTranslationAdapter::class.java.simpleName
        // A variant whose name equals this placeholder shows the localized
        // R.string.Qurantranslitdefault text instead.
        private const val KORAN_DEFAULT_TRANSLIT = "%Qurantranslitdefault%"
    }

    fun swap(newVariants: List<KoranVariantViewModel>) {
        koranVariants.clear()
        koranVariants.addAll(newVariants)
        notifyDataSetChanged()
    }

    fun refresh() {
        checkedVariant = Prefs.getInt(prefsKey, -1)
        notifyDataSetChanged()
    }

    /**
     * Items are swapped for copies rather than edited in place. For example, with ids [3, 5, 7],
     * itemRemoved(5) puts a copy with isLoaded=false at index 1 and redraws only row 1. An id that
     * is not in the list changes nothing.
     */
    fun itemRemoved(idKoranVariant: Int) {
        val i = koranVariants.indexOfFirst { it.id == idKoranVariant }
        if (i >= 0) {
            val newItem = koranVariants[i].copy(isLoaded = false)
            koranVariants.removeAt(i)
            koranVariants.add(i, newItem)
            notifyItemChanged(i)
        }
    }

    // Called while binding, so the item is replaced without notifying the adapter
    private fun updateIsLoaded(idKoranVariant: Int) {
        val i = koranVariants.indexOfFirst { it.id == idKoranVariant }
        if (i >= 0) {
            val newItem = koranVariants[i].copy(isLoaded = true)
            koranVariants.removeAt(i)
            koranVariants.add(i, newItem)
        }
    }

    inner class SettingsKoranTranslationViewHolder(item: View, private val presenter: ISettingsKoranTranslationPresenter): RecyclerView.ViewHolder(item) {

        private val name: TextView by bindView(R.id.item_koran_translation_name)
        private val subname: TextView by bindView(R.id.item_koran_translation_subname)
        private val isChecked: CheckBox by bindView(R.id.item_koran_translation_is_checked)
        private val image: ImageView by bindView(R.id.item_koran_translation_image)
        private val removeBtn: ImageButton by bindView(R.id.item_koran_translation_remove)

        fun bind(koranVariant: KoranVariantViewModel, checkedVariant: Int) {
            // Glide.clear on a missing image keeps a reused holder from showing the previous row's
            // picture or receiving its pending load.
            if (koranVariant.image != null)
                Glide.with(itemView.context)
                        .load(koranVariant.image)
                        .asBitmap()
                        .into(image)
            else {
                Glide.clear(image)
                image.setImageDrawable(null)
            }

            if (koranVariant.name == KORAN_DEFAULT_TRANSLIT)
                name.text = itemView.context.getString(R.string.Qurantranslitdefault)
            else
                name.text = koranVariant.name

            subname.text = koranVariant.subname

            val isCheckedVariant = koranVariant.id == checkedVariant
            isChecked.isChecked = isCheckedVariant
            // The selected box cannot be clicked, so tapping it cannot uncheck the current
            // translation.
            isChecked.isClickable = !isCheckedVariant

            // This bind still uses the old object with isLoaded=false. Because the row is checked,
            // the remove button is hidden either way, and later binds see isLoaded=true.
            if (isCheckedVariant && !koranVariant.isLoaded)
                updateIsLoaded(koranVariant.id)

            // The remove button appears only for loaded rows that are not selected. A selected row
            // or a row that is not loaded hides it and makes it unclickable.
            if (koranVariant.isLoaded && !isCheckedVariant) {
                removeBtn.isClickable = true
                removeBtn.visibility = View.VISIBLE
            } else {
                removeBtn.isClickable = false
                removeBtn.visibility = View.GONE
            }

            // Passing prefsKey tells the presenter which stored setting the new choice belongs to.
            isChecked.onClick {
                presenter.onCheckVariant(KoranVariantRepository.toStandartForm(koranVariant), prefsKey)

            }
            removeBtn.onClick {
                presenter.onRemoveVariant(koranVariant.id)
            }
        }

    }

    /**
     * The row is bound from the list as it is at this moment, which includes any isLoaded copies
     * made by itemRemoved or updateIsLoaded.
     */
    override fun onBindViewHolder(holder: SettingsKoranTranslationViewHolder, position: Int) {
        holder.bind(koranVariants[position], checkedVariant)
    }

    override fun getItemCount(): Int {
        return koranVariants.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsKoranTranslationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_koran_translation, parent, false)
        return SettingsKoranTranslationViewHolder(view, presenter)
    }
}
