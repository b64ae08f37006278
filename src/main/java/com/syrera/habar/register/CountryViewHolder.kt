/*
 * Binds one country row: name resource, phone code with a leading plus (7 becomes +7) and a click
 * handler.
 */
package com.syrera.habar.register

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.register.models.Country

class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(item: Country, onClick: (Country) -> Unit) {
        // Set again on every bind so a recycled row reports its current country.
        itemView.setOnClickListener {
            onClick(item)
        }
        with(itemView) {
            findViewById<TextView>(R.id.tv_country_name).text = item.fullNameRes
            findViewById<TextView>(R.id.tv_country_code).text = "+${item.phoneCode}"
        }
    }
}
