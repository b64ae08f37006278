/*
 * Downloads a Koran variant described by a KoranVariant, stores it through the repositories, and
 * records the selected variant id per type in Prefs. loadVariant picks the path by type: the three
 * text types go through loadDbVariant, and IMAGE goes through loadZip, which downloads and unzips
 * an archive. loadDbVariant chains its steps with flatMap: mark the variant loaded, store sures,
 * store ayats, then store ayat variants. Each step needs what the step before it produced, so the
 * order is fixed. A text load that fails resolves to false, while archive failures reach
 * subscribers as errors. Subclasses can reuse the first steps through loadSuresInDb and
 * loadAyatsForSura.
 */
package com.syrera.habar.settings.koran.interactor

import android.util.Log
import com.syrera.habar.database.AyatModel
import com.syrera.habar.database.SuraModel
import com.syrera.habar.database.repositories.AyatRepository
import com.syrera.habar.database.repositories.AyatVariantRepository
import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.database.repositories.SuraRepository
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.rest.models.Koran
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.rest.services.FileService
import com.syrera.habar.rest.services.KoranService
import com.syrera.habar.utils.FileUtils
import com.pixplicity.easyprefs.library.Prefs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import rx.Observable
import rx.Single
import rx.Subscriber

abstract class BaseSettingsKoranInteractor {

    companion object {
        /**
         * The tag is built from the base class, so every subclass logs under the same tag.
         */
        val TAG = "#HABAR " + BaseSettingsKoranInteractor::class.java.simpleName
    }

    /**
     * Both services come from shared holders, while each interactor creates its own four
     * repositories for the load chains below.
     */
    val api = KoranService.api
    val fileApi = FileService.api
    val koranVariantRepository = KoranVariantRepository()
    val suraRepository = SuraRepository()
    val ayatVariantRepository = AyatVariantRepository()
    val ayatRepository = AyatRepository()

    /**
     * Writes the id under the pref key for its type, the same keys loadVariant writes after a
     * successful load. IMAGE and unrecognised types match no branch, so nothing is stored for
     * them.
     */
    fun setVariantChecked(koranVariant: KoranVariant) {
        when (koranVariant.type) {
            KoranVariantRepository.Companion.Types.ARABIC.type -> Prefs.putInt("KEY_CHECKED_ARABIAN_VARIANT", koranVariant.id)
            KoranVariantRepository.Companion.Types.TRANSLIT.type -> Prefs.putInt("KEY_CHECKED_TRANSLIT_VARIANT", koranVariant.id)
            KoranVariantRepository.Companion.Types.TRANSLATION.type -> Prefs.putInt("KEY_CHECKED_TRANSLATE_VARIANT", koranVariant.id)
        }
    }

    /**
     * Text types save the checked id only when the load emitted true, so a failed load keeps
     * whatever id was stored before. IMAGE saves no key, and any other type emits true without
     * loading anything.
     */
    protected fun loadVariant(koranVariant: KoranVariant): Single<Boolean> {
        return when (koranVariant.type) {
            KoranVariantRepository.Companion.Types.ARABIC.type -> {
                Log.d(TAG, "start load arabic")
                loadDbVariant(koranVariant).map { isLoaded ->
                    if (isLoaded) Prefs.putInt("KEY_CHECKED_ARABIAN_VARIANT", koranVariant.id)
                    return@map isLoaded
                }
            }
            KoranVariantRepository.Companion.Types.TRANSLIT.type -> {
                Log.d(TAG, "start load translit")
                loadDbVariant(koranVariant).map { isLoaded ->
                    if (isLoaded) Prefs.putInt("KEY_CHECKED_TRANSLIT_VARIANT", koranVariant.id)
                    return@map isLoaded
                }
            }
            KoranVariantRepository.Companion.Types.TRANSLATION.type -> {
                Log.d(TAG, "start load translation")
                loadDbVariant(koranVariant).map { isLoaded ->
                    if (isLoaded) Prefs.putInt("KEY_CHECKED_TRANSLATE_VARIANT", koranVariant.id)
                    return@map isLoaded
                }
            }
            KoranVariantRepository.Companion.Types.IMAGE.type -> {
                loadZip(koranVariant)
            }
            else -> {
                Single.just(true)
            }
        }
    }

    /**
     * Emits the stored sura models, the parsed Koran and the variant id together, so a subclass
     * can continue the chain without fetching again. The variant is flagged as loaded before the
     * sures are written.
     */
    protected fun loadSuresInDb(koranVariant: KoranVariant): Observable<Triple<List<SuraModel>, Koran, Int>> {
        val id = koranVariant.id

        return api.getKoranVariantByUrl(koranVariant.href)
                .flatMap { koran ->
                    Log.d(TAG, "checked in db koran variant ${koranVariant.name} as loaded")
                    koranVariantRepository.setDefaultLoaded(koranVariant)
                            .map { koran }
                            .toObservable()
                }.flatMap { koran ->
                    Log.d(TAG, "before adding all sures for ${koranVariant.name}")
                    suraRepository.addAll(koran.quran.sura, id)
                            .map { it -> Triple(it, koran, id) }
                            .toObservable()
                }
    }

    /**
     * Pairs stored sura i with koran.quran.sura[i] by position, so the sura list must be in the
     * same order as the Koran's suras and no longer than them. For example, two sures with 7 and
     * 286 ayats give 293 rows, each tagged with its sura model's index.
     */
    protected fun loadAyatsForSura(pair: Pair<List<SuraModel>, Koran>): Observable<List<AyatModel>> {
        val (sures, koran) = pair

        val ayats = sures.mapIndexed { index, model ->
            koran.quran.sura[index]
                    .aya.map { ayat -> AyatRepository.toDbForm(ayat, model.index) }
        }.flatMap { it }

        return ayatRepository.getAllOrCreateAll(ayats).toObservable()
    }

    /**
     * Same steps as loadSuresInDb and loadAyatsForSura, followed by the ayat variants. Any error
     * in the chain is logged and replaced by a single false, so callers only see success or
     * failure.
     */
    private fun loadDbVariant(koranVariant: KoranVariant): Single<Boolean> {
        val idKoranVariant = koranVariant.id
        return api.getKoranVariantByUrl(koranVariant.href)
                .flatMap { koran ->
                    Log.d(TAG, "Setting koran variant ${koranVariant.name} loaded")
                    koranVariantRepository.setDefaultLoaded(koranVariant)
                            .map { koran }
                            .toObservable()
                }.flatMap { koran ->
                    Log.d(TAG, "before adding all sures")
                    suraRepository.addAll(koran.quran.sura, idKoranVariant)
                            .map { it -> Pair(it, koran) }
                            .toObservable()
                }.flatMap { (sures, koran) ->
                    Log.d(TAG, "before creating ayats for every sura")
                    val ayats = sures.mapIndexed { index, model ->
                        koran.quran.sura[index]
                                .aya.map { ayat -> AyatRepository.toDbForm(ayat, model.index) }
                    }.flatMap { it }

                    // The Koran is carried along in the Pair because the next step needs the raw
                    // ayat texts next to the stored ids.
                    ayatRepository.getAllOrCreateAll(ayats).map { Pair(it, koran) }.toObservable()
                }.flatMap { (ayats, koran) ->
                    Log.d(TAG, "before creating ayat variant for every ayat")

                    // stored ayats come back in the same order as the flattened ayats of all sures
                    val pairs = koran.quran.sura.flatMap { it.aya }
                            .mapIndexed { index, ayat -> Pair(ayats[index].id, ayat) }

                    // Each variant text is saved against its ayat's id. Only after that does the
                    // chain log the analytics event and emit true.
                    ayatVariantRepository.addAll(pairs, idKoranVariant)
                            .map { AnalyticsService.logKoranVariantLoaded(koranVariant); true }
                            .toObservable()
                }
                .doOnError { e -> Log.e(TAG, "error when loading koran " + e.message, e) }
                .onErrorResumeNext(Observable.just(false))
                .toSingle()
    }

    /**
     * The variant is flagged as loaded as soon as the download responds, before the archive is
     * written or unpacked.
     */
    private fun loadZip(koranVariant: KoranVariant): Single<Boolean> {
        return fileApi.downloadFile(koranVariant.href)
                .flatMap { response ->
                    Log.d(TAG, "Setting koran variant ${koranVariant.name} loaded")
                    koranVariantRepository.setDefaultLoaded(koranVariant)
                            .map { _ -> response }
                            .toObservable()
                }.flatMap { response ->
                    Observable.create { subscriber: Subscriber<in Boolean> ->
                        try {
                            Log.d(TAG, "archieve received")
                            FileUtils.getSuresDir().delete()
                            val suresDir = FileUtils.getSuresDir()
                            // The file name joins the variant name and id, so a name "Mushaf" with
                            // id 3 gives "Mushaf3.zip".
                            val outputFile = File(suresDir, koranVariant.name + koranVariant.id.toString() + ".zip");
                            // Canonical paths resolve components such as "..". A name that would
                            // place the file outside the sures directory throws an IOException,
                            // which the catch below passes to onError.
                            if (!outputFile.canonicalPath.startsWith(suresDir.canonicalPath + File.separator)) {
                                throw IOException("Archive file name is outside of the sures directory")
                            }

                            val outputStream = FileOutputStream(outputFile)
                            try {
                                // Only the first contentLength bytes of the body are written to the
                                // archive; an unknown length writes the whole body.
                                val bytes = response.body()!!.bytes()
                                val length = response.body()!!.contentLength().toInt()
                                outputStream.write(Arrays.copyOfRange(bytes, 0, if (length < 0) bytes.size else length))
                                Log.d(TAG, "archieve was written")
                            } finally {
                                // Closing in finally releases the file even if the write throws,
                                // before that exception reaches the catch.
                                outputStream.close()
                            }

                            // Unzipping runs only after the stream is closed, so the archive on
                            // disk is complete.
                            FileUtils.unzip(outputFile)
                            Log.d(TAG, "archieve was unziped")
                            subscriber.onNext(true)
                            subscriber.onCompleted()
                        } catch (e: IOException) {
                            e.printStackTrace();
                            subscriber.onError(e)
                        }
                    }
                }.toSingle()

    }
}
