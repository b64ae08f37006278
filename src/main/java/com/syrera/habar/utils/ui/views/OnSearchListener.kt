/*
 * Callbacks for a submitted search query and for each change, either possibly null.
 */
package com.syrera.habar.utils.ui.views

interface OnSearchListener {
    fun onSearchSubmit(query: String?)
    fun onSearchChanged(query: String?)
}
