/*
 * Mutable audio position in the Koran: sura and ayat indices, sura name and variant name.
 */
package com.syrera.habar.settings.koran.model

class KoranAudioPosition(
    var suraIndex : Int,
    var ayatIndex : Int,
    var suraName: String,
    var koranVariantName: String
) {
    companion object {
        val TAG  = "#MY " + KoranAudioPosition::class.java.simpleName
    }
}
