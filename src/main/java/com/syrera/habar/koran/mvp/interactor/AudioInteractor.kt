/*
 * Supplies audio for the sound variant selected in Prefs. Each call looks up that variant, then
 * returns either the sura's timing index or one ayat's audio file. A missing file is downloaded
 * from the variant's href and written to disk first, so later calls read the local copy. Every
 * method reads the variant id from Prefs again, with -1 as default, so a new selection takes
 * effect on the next call. The disk and network work runs inside flatMap on the returned rx
 * Single.
 */
package com.syrera.habar.koran.mvp.interactor

import android.util.Log
import com.google.gson.Gson
import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.database.repositories.SuraRepository
import com.syrera.habar.koran.mvp.model.AudioIndex
import com.syrera.habar.koran.mvp.model.AudioIndexItem
import com.syrera.habar.rest.services.FileService
import com.syrera.habar.utils.FileUtils
import com.pixplicity.easyprefs.library.Prefs
import rx.Single
import java.io.File
import java.nio.charset.Charset

class AudioInteractor : IAudioInteractor {
    companion object {
        val TAG = "#HABAR ${AudioInteractor::class.java.simpleName}"
    }
    private val koranVariantRepository = KoranVariantRepository()
    private val suraRepository = SuraRepository()
    private val fileApi = FileService.api

    override fun getAudioIndex(indexSura: Int): Single<AudioIndex> {
        val indexVariant = Prefs.getInt("KEY_CHECKED_SOUND_VARIANT", -1)
        return koranVariantRepository.getById(indexVariant)
            .flatMap { variant ->
                val file = FileUtils.getKoranAudioIndexFile(variant.name)
                // On a cache miss the index.json for the whole variant is downloaded and saved.
                // Later calls for any sura then read the local file.
                if (!file.exists()) {
                    Log.d(TAG, "index file of ${variant.name} not exists, loading")

                    return@flatMap fileApi.downloadFile("${variant.href}/index.json")
                        .onErrorResumeNext { Log.e(TAG,"error when loading ${it.message}", it); null }
                        .map {
                            Log.d(TAG, "write in ${file.toURI()?.path}")
                            val bytes = it.body()!!.bytes()
                            FileUtils.writeBytesInFile(file, bytes)
                            return@map parseToIndex(bytes.toString(Charset.defaultCharset()), indexSura)
                    }.toSingle()
                }
                else{
                    Log.d(TAG, "reading from existed file")

                    // The lines are joined with no separator. Gson still parses them, because line
                    // breaks in JSON are only whitespace between tokens.
                    val index = file.readLines().fold("") { acc, s -> acc + s }
                    return@flatMap Single.just(parseToIndex(index, indexSura))
                }
            }
    }

    override fun getAudioFile(indexSura: Int, indexAyat: Int): Single<File> {
        val indexVariant = Prefs.getInt("KEY_CHECKED_SOUND_VARIANT", -1)
        return koranVariantRepository.getById(indexVariant)
            .flatMap { variant ->
                val file = FileUtils.getKoranAudioFile(variant.name, indexSura, indexAyat)
                if (!file.exists())
                    return@flatMap fileApi.downloadFile("${variant.href}/${FileUtils.getAudioName(indexSura, indexAyat)}")
                        .map { response ->
                            Log.d(TAG, "write in ${file.toURI()?.path}")
                            // A non-success HTTP response becomes an error in the Single before
                            // anything is written. No file is created, so the next call tries the
                            // download again.
                            if (!response.isSuccessful)
                                throw IllegalArgumentException("file ${file.name} not exists on server")

                            val bytes = response.body()!!.bytes()
                            FileUtils.writeBytesInFile(file, bytes)
                            file
                        }.toSingle()
                else
                    return@flatMap Single.just(file)
            }
    }

    override fun getVariantName(): Single<String> {
        val indexVariant = Prefs.getInt("KEY_CHECKED_SOUND_VARIANT", -1)
        return koranVariantRepository.getById(indexVariant).map { it.name }
    }

    override fun getSuraName(suraIndex: Int): Single<String> {
        // The sura name comes from the transliteration variant setting, not from the sound variant
        // used by the other methods.
        val indexVariant = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)
        return suraRepository.getByIndex(suraIndex, indexVariant).map { it.name }
    }

    private fun parseToIndex(strIndex: String, indexSura: Int) : AudioIndex {

        val allIndexes = Gson().run { fromJson(strIndex, Array<AudioIndexItem>::class.java) }
        // The parsed index covers every sura of the variant. Only the items whose sura equals
        // indexSura are kept.
        val suraIndex = allIndexes.filterTo(mutableListOf()) { indexSura == it.sura }
        // The duration is the sum of time_sec and the last ayat is the largest aya. For example,
        // items with aya 1, 2, 3 and time_sec 4, 5, 6 give 15 and 3. With no matching items the
        // result is 0 and -1.
        return AudioIndex(indexSura, suraIndex, suraIndex.fold(0) { acc, audioIndexItem -> acc + audioIndexItem.time_sec }, suraIndex.map { it.aya }.max() ?: -1)
    }
}
