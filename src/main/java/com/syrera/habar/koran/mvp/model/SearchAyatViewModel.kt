/*
 * Holds a sura index and name, an ayat index and an image name as one value.
 */
package com.syrera.habar.koran.mvp.model

// search result
data class SearchAyatViewModel(val suraIndex: Int, val suraName: String, val ayatIndex: Int,
                               val imgName: String) {

    companion object {
        val TAG = "#HABAR ${SearchAyatViewModel::class.java.simpleName}"
    }
}
