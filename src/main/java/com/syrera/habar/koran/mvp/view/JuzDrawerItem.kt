/*
 * Drawer entry for one juz. bindView titles it with a localized juz label and the juz index,
 * describes it by the sura name and ayat index where the juz starts, and shows the Arabic sura
 * name in an extra view. The holder looks up its three text views once, and getType keeps juz rows
 * apart from ayat rows when views are recycled.
 */
package com.syrera.habar.koran.mvp.view

import android.view.View
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.koran.mvp.model.JuzViewModel
import com.mikepenz.materialdrawer.model.BaseDescribeableDrawerItem
import com.mikepenz.materialdrawer.model.BaseViewHolder
import com.mikepenz.materialize.holder.StringHolder

class JuzDrawerItem(private val juzViewModel: JuzViewModel): BaseDescribeableDrawerItem<JuzDrawerItem, JuzDrawerItem.JuzViewHolder>() {

    override fun getViewHolder(v: View): JuzViewHolder {
        return JuzViewHolder(v)
    }

    override fun bindView(viewHolder: JuzViewHolder, payloads: MutableList<Any>) {
        super.bindView(viewHolder, payloads)
        // For juz index 3, the title is the QuranRearJuz string, a space, then "3".
        withName(viewHolder.itemView.context.getString(R.string.QuranRearJuz) + " " + juzViewModel.index)
        // For sura name "Yasin" and ayat index 13, the description is "Yasin - 13".
        withDescription("${juzViewModel.koranPosition.suraName} - ${juzViewModel.koranPosition.ayatIndex}")
        // Copies the name and description stored just above into the holder's views, so it has to
        // follow the two with-calls.
        bindViewHelper(viewHolder)
        StringHolder.applyTo(StringHolder(juzViewModel.arabicSuraName), viewHolder.arabic)
        onPostBindView(this, viewHolder.itemView)
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_drawer_juz
    }

    override fun getType(): Int {
        // This type differs from the ayat item's type, so a holder made for one layout is never
        // reused for the other.
        return R.id.item_drawer_juz
    }

    class JuzViewHolder(view: View): BaseViewHolder(view) {
        val arabic: TextView

        init {
            name = view.findViewById<TextView>(R.id.item_drawer_juz_name)
            description = view.findViewById<TextView>(R.id.item_drawer_juz_description)
            arabic = view.findViewById(R.id.item_drawer_juz_arabic)
        }

    }

    companion object {
        val TAG = "#HABAR " + JuzDrawerItem::class.java.simpleName
    }

}
