/*
 * Holds one sura's per-ayat audio timings and converts between ayat numbers and playback offsets
 * in milliseconds.
 */
package com.syrera.habar.koran.mvp.model

class AudioIndex(
    val indexSura: Int,
    val indexItems: List<AudioIndexItem>,
    val totalTime: Int, // всё время
    val lastAyat: Int
) {
    companion object {
        val TAG = "#HABAR " + AudioIndex::class.java.simpleName
    }

    /**
     * Sums durations of earlier ayats. For example, with times 3, 5 and 4 for ayats 1 to 3, ayat 3
     * gives 8000.
     */
    fun getMillsBeforeAyat(indexAyat: Int): Int {
        return indexItems
            .filter { it.aya < indexAyat }
            .fold(0) { sum, curr -> sum + curr.time_sec } * 1000
    }

    /**
     * Returns the first ayat whose cumulative end reaches the offset. With the same times, 6000
     * gives ayat 2.
     */
    fun getAyatIndexBySeek(offsetMills: Int): Int {
        var sumMills = 0

        indexItems.forEachIndexed { i, item ->
            sumMills += item.time_sec * 1000

            if (sumMills >= offsetMills) {
                return indexItems[i].aya
            }
        }

        // An offset past the end gives the last ayat. With no items this gives 0.
        return indexItems.lastOrNull()?.aya ?: sumMills
    }

    fun isFirstSura() = indexSura <= 1

    fun isLastSura() = indexSura >= 114
}
