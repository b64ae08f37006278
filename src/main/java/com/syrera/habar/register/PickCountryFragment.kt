/*
 * Lets the user pick a country from the shared Countries list and returns it to the hosting
 * activity as a result. onViewCreated builds a CountryAdapter over a copy of that list.
 * initToolbar then wires a search view whose queries filter the full list and push the matches
 * into the adapter through refresh. Tapping a country sets RESULT_OK with its name, phone code and
 * short name as extras and finishes the activity.
 */
package com.syrera.habar.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.syrera.habar.R
import com.syrera.habar.register.models.Countries
import com.syrera.habar.register.models.Country

import kotlinx.android.synthetic.main.fragment_country_select.view.*

class PickCountryFragment : Fragment() {

    // Intent extra keys under which the chosen country is returned; the caller must read the
    // result with these same keys.
    companion object {

        val COUNTRY_ID = "country_id"
        val COUNTRY_CODE = "country_code"
        val COUNTRY_SHORT_NAME = "country_shortname"
    }

    private var adapter: CountryAdapter? = null

    // Source list for every search: filters always start from it rather than from what the adapter
    // currently shows, so deleting characters widens the results again.
    private val countries: ArrayList<Country> by lazy { Countries.getInstance().countries }

    // A new ArrayList handed to the adapter at construction, so the adapter does not start out
    // holding the singleton's own list instance.
    private val data: ArrayList<Country> = ArrayList(Countries.getInstance().countries)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_country_select, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Click callback: does nothing if the fragment is detached and activity is null; otherwise
        // it replies with the country and closes the picker.
        adapter = CountryAdapter(data) { country ->
            activity?.let {
                it.setResult(Activity.RESULT_OK, Intent().putExtra(COUNTRY_ID, country.fullNameRes).putExtra(COUNTRY_CODE, country.phoneCode).putExtra(COUNTRY_SHORT_NAME, country.shortName))
                it.finish()
            }
        }

        view.lv_countries.adapter = adapter
        view.lv_countries.layoutManager = LinearLayoutManager(activity)
        // initToolbar reads getView(), which is already set by the time onViewCreated runs, so the
        // call cannot move into onCreateView.
        initToolbar()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initToolbar() {
        view!!.toolbar?.let { toolbar ->
            toolbar.title = "Выберите страну"
            toolbar.inflateMenu(R.menu.search_menu)
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

            val searchToolbar = view!!.toolbar
            val item = searchToolbar.menu.findItem(R.id.action_search)
            val searchView = item.actionView as SearchView
            searchView.queryHint = getString(R.string.SearchCountryHint)
            val searchButton = searchView.findViewById(R.id.search_button) as ImageView
            val closeButton = searchView.findViewById(R.id.search_close_btn) as ImageView
            activity?.let {
                val color = ContextCompat.getColor(it, R.color.white)
                searchButton.setColorFilter(color)
                closeButton.setColorFilter(color)
            }

            // Restores the complete list when the search is closed; returning false lets
            // SearchView keep its default close handling.
            searchView.setOnCloseListener {
                adapter?.refresh(countries)
                false
            }

            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String?): Boolean {
                    if (query != null) {
                        // Matches case-insensitively on the name or on the phone code prefixed
                        // with "+". For example, query "37" matches code 375 because "+375"
                        // contains "37", and "+7" matches code 7.
                        val result = countries.filter { country ->
                            country.fullNameRes.contains(query, true) ||
                                    ("+${country.phoneCode}".contains(query, true))
                        }
                        adapter?.refresh(result)
                    }
                    return true
                }

                // Uses the same filter as submit, so the list updates on every keystroke; a null
                // query leaves the current list unchanged.
                override fun onQueryTextChange(query: String?): Boolean {
                    if (query != null) {
                        val result = countries.filter { country ->
                            country.fullNameRes.contains(query, true) ||
                                    ("+${country.phoneCode}".contains(query, true))
                        }
                        adapter?.refresh(result)
                    }
                    return true
                }
            })
             // Clicking the search button from code opens the search field as soon as the screen
             // appears.
             searchButton.callOnClick()
        }


    }
}
