/*
 * Drawer entry for one saved ayat position, built on the material drawer's describable item.
 * bindView sets the sura name as the title and a localized ayat label with the ayat index as the
 * description, and puts the Arabic sura name in an extra text view. The view holder looks up the
 * three text views once, and getType keeps ayat rows apart from other drawer rows when views are
 * recycled.
 */
package com.syrera.habar.koran.mvp.view

import android.view.View
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.koran.mvp.model.DrawerAyatViewModel
import com.mikepenz.materialdrawer.model.BaseDescribeableDrawerItem
import com.mikepenz.materialdrawer.model.BaseViewHolder
import com.mikepenz.materialize.holder.StringHolder

class AyatDrawerItem(val drawerAyatViewModel: DrawerAyatViewModel): BaseDescribeableDrawerItem<AyatDrawerItem, AyatDrawerItem.AyatDrawerViewHolder>() {
    override fun getViewHolder(v: View): AyatDrawerViewHolder {
        return AyatDrawerViewHolder(v)
    }

    override fun bindView(viewHolder: AyatDrawerViewHolder, payloads: MutableList<Any>) {
        super.bindView(viewHolder, payloads)
        // withName and withDescription only store values on the item, so they run before
        // bindViewHelper, which writes them into the holder's name and description views.
        withName(drawerAyatViewModel.koranPosition.suraName)
        // For ayatIndex 7, the description is the QuranAyaName string, a space, then "7".
        withDescription(viewHolder.itemView.context.getString(R.string.QuranAyaName) + " " + drawerAyatViewModel.koranPosition.ayatIndex)
        StringHolder.applyTo(StringHolder(drawerAyatViewModel.arabicSuraName), viewHolder.arabic)
        bindViewHelper(viewHolder)
        // Runs the item's post-bind hook after all three text views are filled.
        onPostBindView(this, viewHolder.itemView)
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_drawer_ayat
    }

    override fun getType(): Int {
        // A resource id serves as the view type, so a recycled holder is handed only to items with
        // this same type.
        return R.id.item_drawer_ayat
    }

    /**
     * name and description are BaseViewHolder fields; arabic is the extra field that only these
     * rows have.
     */
    class AyatDrawerViewHolder(view: View): BaseViewHolder(view) {
        val arabic: TextView

        init {
            name = view.findViewById<TextView>(R.id.item_drawer_ayat_name)
            description = view.findViewById<TextView>(R.id.item_drawer_ayat_description)
            arabic = view.findViewById(R.id.item_drawer_ayat_arabic)
        }
    }

    companion object {
        val TAG = "#HABAR " + AyatDrawerItem::class.java.simpleName
    }

}
