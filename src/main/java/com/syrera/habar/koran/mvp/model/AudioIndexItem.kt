package com.syrera.habar.koran.mvp.model

/**
 * One ayat's audio index entry. AudioIndex converts time_sec to milliseconds.
 */
data class AudioIndexItem(val sura: Int, val aya: Int, val time_sec: Int, val size_kb: Int) {
    companion object {
        val TAG = "#HABAR " + AudioIndexItem::class.java.simpleName
    }
}
