/*
 * Shows a list of countries in a RecyclerView and reports the tapped one through onClick. The
 * adapter holds the caller's mutable list, and refresh replaces its contents in place, dispatching
 * only the changes found by DiffUtil.
 */
package com.syrera.habar.register

import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.syrera.habar.R
import com.syrera.habar.chat.adapter.DefaultDiffCallback
import com.syrera.habar.register.models.Country

class CountryAdapter(private val countries: MutableList<Country>,
                     val onClick: (Country) -> Unit) : RecyclerView.Adapter<CountryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_country_select, parent, false)
        return CountryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.bind(countries[position], onClick)
    }

    override fun getItemCount(): Int = countries.size

    /**
     * The diff is computed before countries is cleared, since it needs the old contents to compare
     * against data.
     */
    fun refresh(data: List<Country>) {
        val result = DiffUtil.calculateDiff(DefaultDiffCallback(data, countries))
        countries.clear()
        countries.addAll(data)
        result.dispatchUpdatesTo(this)
    }
}
