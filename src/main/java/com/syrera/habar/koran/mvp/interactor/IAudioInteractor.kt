/*
 * Contract for audio data, all delivered as Singles: the file for one ayat of a sura, a sura's
 * audio index, and display names for a sura and for the current variant.
 */
package com.syrera.habar.koran.mvp.interactor

import com.syrera.habar.koran.mvp.model.AudioIndex
import java.io.File
import rx.Single

interface IAudioInteractor {
    fun getAudioFile(indexSura: Int, indexAyat: Int):Single<File>
    fun getAudioIndex(indexSura: Int): Single<AudioIndex>
    fun getSuraName(suraIndex:Int): Single<String>
    fun getVariantName(): Single<String>
}
