/*
 * Manages the user's Quran variant settings. It reads the chosen variants from preferences,
 * fetches the variant catalogue from the network with a database fallback, and downloads the
 * default variants that are not yet loaded. loadAllDefaults splits those defaults in two: each
 * non-database variant goes through loadVariant, and all database variants go as one batch through
 * loadAllDbVariants, which builds suras, ayats and ayat variants. The two results are zipped into
 * one Boolean. Shared state lives in the Prefs keys of the companion object and in the
 * repositories and api inherited from the base class.
 */
package com.syrera.habar.settings.koran.interactor

import android.util.Log
import com.syrera.habar.database.SuraModel
import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.rest.models.Koran
import com.syrera.habar.rest.models.KoranVariant
import com.pixplicity.easyprefs.library.Prefs
import rx.Observable
import rx.Single
import rx.schedulers.Schedulers

class SettingsKoranInteractor () : BaseSettingsKoranInteractor(), ISettingsKoranInteractor {

    /**
     * Once a database batch has succeeded and set the flag, only non-database defaults are
     * checked; otherwise the full defaults check is used.
     */
    override fun isAllDefaultsLoaded() =
            if (Prefs.getBoolean(KEY_IS_ALL_DB_VARIANTS_LOADED, false)) {
                koranVariantRepository.isAllNotDbDefaultsLoaded()
            } else {
                koranVariantRepository.isAllDefaultsLoaded()
            }

    /**
     * Emits true only when every non-database load and the database batch both report true.
     */
    override fun loadAllDefaults(): Single<Boolean> {

        Log.d(TAG, "start loading defaults")

        return koranVariantRepository
                .getNotLoadedDefaults()
                .flatMap({
                    list ->

                    val notLoadedVariants = list.map { KoranVariantRepository.toStandartForm(it) }
                    Log.d(TAG, "not loaded defaults:")
                    notLoadedVariants.forEach { e -> Log.d(TAG, e.toString()) }

                    // These Singles only run when the returned zip is subscribed. If there are no
                    // non-database variants, the final zip uses Single.just(true) instead, so
                    // having none counts as success.
                    val notDbVariantsLoaded = ArrayList<Single<Boolean>>(notLoadedVariants
                            .filterNot(KoranVariant::isDbVariant)
                            .map { variant ->
                                loadVariant(variant)
                            })

                    // The flag is set only on true. Errors inside the batch become false, so the
                    // flag stays unset and isAllDefaultsLoaded keeps using the full check.
                    val dbVariantsLoaded = loadAllDbVariants(notLoadedVariants)
                            .map { allDbVariants ->
                                if (allDbVariants) {
                                    Prefs.putBoolean(KEY_IS_ALL_DB_VARIANTS_LOADED, true)
                                }
                                allDbVariants
                            }

                    // This lookup is its own subscription, started as soon as the list arrives;
                    // the returned Single does not wait for it. A null result leaves the stored
                    // sound id unchanged.
                    koranVariantRepository.getDefaultSound().subscribe({
                        if (it != null) {
                            Log.d(TAG, "checked default sound ${it.id}")
                            Prefs.putInt(KEY_CHECKED_SOUND_VARIANT, it.id)
                        }
                    })

                    (Single.zip(if (notDbVariantsLoaded.isEmpty()) Single.just(true)
                            else Single.zip(notDbVariantsLoaded) { it.all { it as Boolean } },
                            dbVariantsLoaded) { notDbLoaded, dbVariantsLoaded ->
                        notDbLoaded && dbVariantsLoaded
                    })
                })
    }

    /**
     * Reads four stored ids, using -1 for any unset key. The result keeps the order Arabic,
     * transliteration, translation, sound.
     */
    override fun getCheckedKoranVariants(): Single<List<KoranVariant>> {
        arrayListOf<Single<KoranVariant>>(koranVariantRepository
                .getById(Prefs.getInt(KEY_CHECKED_ARABIAN_VARIANT, -1))
                .map { KoranVariantRepository.toStandartForm(it) },
                koranVariantRepository
                        .getById(Prefs.getInt(KEY_CHECKED_TRANSLIT_VARIANT, -1))
                        .map { KoranVariantRepository.toStandartForm(it) },
                koranVariantRepository
                        .getById(Prefs.getInt(KEY_CHECKED_TRANSLATE_VARIANT, -1))
                        .map { KoranVariantRepository.toStandartForm(it) },
                koranVariantRepository
                        .getById(Prefs.getInt(KEY_CHECKED_SOUND_VARIANT, -1))
                        .map { KoranVariantRepository.toStandartForm(it) })
                .let {
                    // zip passes an array of untyped values in source order, so each one is cast
                    // back to KoranVariant and the order of the list above is kept.
                    return Single.zip(it) { variants ->
                        variants.map { it as KoranVariant }
                    }
                }
    }

    /**
     * Any network error is logged and replaced by the stored variants, so callers get a possibly
     * stale list instead of an error.
     */
    override fun getKoranVariants(): Single<List<KoranVariant>> =
        getKoranVariantsFromNetwork().onErrorResumeNext {
            error ->
            Log.d(TAG, error.message, error)
            getKoranVariantsFromDb()
        }

    override fun getKoranVariantsFromNetwork(): Single<List<KoranVariant>> {
        Log.d(TAG, "getting koran variants from network")
        // The fetched list is upserted first, and the network list itself is emitted, so the
        // database is refreshed before the subscriber sees the result.
        return api
                .getKoranVariants()
                .toSingle()
                .flatMap { variants ->
                    koranVariantRepository
                            .upsertAll(variants)
                            .map { variants }
                }
    }

    /**
     * Unlike the network path, stored entries are passed through toStandartForm before they are
     * emitted.
     */
    override fun getKoranVariantsFromDb(): Single<List<KoranVariant>> {
        Log.d(TAG, "getting koran variants from db")
        return koranVariantRepository
                .getAll()
                .map { it.map { KoranVariantRepository.toStandartForm(it) } }
    }

    /**
     * Adds up the size of every not-loaded default; for example, sizes 10 and 25 give 35.
     */
    override fun getNeedLoadSize(): Single<Int> =
            koranVariantRepository
                    .getNotLoadedDefaults()
                    .map { it.map { it.size }.sum() }

    override fun clearAll() = koranVariantRepository.clearAll()

    /**
     * Each database variant is marked checked and loads its suras on a new thread. The zip waits
     * for all of them and yields triples of suras, Koran and variant id. An error anywhere yields
     * false, and completing without a value yields true.
     */
    private fun loadAllDbVariants(notLoadedVariants: List<KoranVariant>) =
            Observable
                    .zip(
                            notLoadedVariants
                                    .filter { it.isDbVariant() }
                                    .map { variant ->
                                        setVariantChecked(variant)
                                        // setVariantChecked runs at once while the list is built,
                                        // before any loading is subscribed.
                                        loadSuresInDb(variant).subscribeOn(Schedulers.newThread())
                                    },
                            { it })
                    .map { it.map { it as Triple<List<SuraModel>, Koran, Int> } }
                    .flatMap({
                        listOfSuresWithKoranVariant -> // triples of suras, Koran and variant id
                        Log.d(TAG, "Создание аятов (на основе сур варианта: ${listOfSuresWithKoranVariant.first().first.first().name} - ${listOfSuresWithKoranVariant.first().first.first().idKoranVariant})")

                        // Ayats are created only once, from the first variant's suras and Koran.
                        // That one ayat list is then paired with every variant's Koran and id, so
                        // all database variants share the same ayat ids.
                        loadAyatsForSura(
                                Pair(listOfSuresWithKoranVariant.first().first,
                                        listOfSuresWithKoranVariant.first().second)
                        ).map {
                            ayats ->
                            listOfSuresWithKoranVariant.map {
                                sura ->
                                Triple(ayats, sura.second, sura.third)
                            }
                        }
                    })
                    // triples of ayats, Koran and variant id
                    .flatMap({
                        listTriplesAyatsWithKoranVariant ->

                                val observables = listTriplesAyatsWithKoranVariant.map {
                                    (first, second, third) ->

                                    Log.d(TAG, "before creating ayat variant for every ayat of koran variant = $third")
                                    // Every sura's aya list is flattened in order, and index i is
                                    // matched to the i-th created ayat. For example, if sura 1 has
                                    // 7 ayas, the first aya of sura 2 gets index 7, which is the
                                    // id of the eighth ayat.
                                    ayatVariantRepository
                                            .addAll(
                                                    second
                                                            .quran
                                                            .sura
                                                            .flatMap { it.aya }
                                                            .mapIndexed { i, ayat ->
                                                                Pair(first[i].id, ayat)
                                                            },
                                                    third)
                                            .map { true }
                                            .toObservable()
                                            .subscribeOn(Schedulers.newThread())
                                }

                        // Waits for every variant's addAll. The result is true only if all report
                        // true, and analytics is logged for each database variant whatever that
                        // value is.
                        Observable
                                .zip(observables, { it })
                                .map { (it.all { it as Boolean }) }
                                .doOnNext {
                                    Log.d(TAG, "log loaded variants")
                                    notLoadedVariants.filter { it.isDbVariant() }
                                            .forEach {
                                                AnalyticsService
                                                        .logKoranVariantLoaded(it)
                                            }
                                }
                    })
                    .doOnError {
                        Log.e(TAG, "error when loading koran ${it.message}", it)
                    }
                    .onErrorResumeNext(Observable.just(false))
                    .defaultIfEmpty(true)
                    .toSingle()

    companion object {
        // Read by isAllDefaultsLoaded and written by loadAllDefaults after a successful database
        // batch.
        const val KEY_IS_ALL_DB_VARIANTS_LOADED = "KEY_IS_ALL_DB_VARIANTS_LOADED"

        // These keys hold the ids read by getCheckedKoranVariants; of the four, only the sound id
        // is written in this class.
        const val KEY_CHECKED_ARABIAN_VARIANT = "KEY_CHECKED_ARABIAN_VARIANT"
        const val KEY_CHECKED_TRANSLIT_VARIANT = "KEY_CHECKED_TRANSLIT_VARIANT"
        const val KEY_CHECKED_TRANSLATE_VARIANT = "KEY_CHECKED_TRANSLATE_VARIANT"
        const val KEY_CHECKED_SOUND_VARIANT = "KEY_CHECKED_SOUND_VARIANT"

        val TAG = "#HABAR ${SettingsKoranInteractor::class.java.simpleName}"
    }
}
