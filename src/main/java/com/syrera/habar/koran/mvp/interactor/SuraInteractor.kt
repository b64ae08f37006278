/*
 * Builds sura data for the Koran screens by reading the chosen translit and translation variant
 * ids from Prefs and combining repository queries into Rx Singles. Each variant id defaults to -1
 * when none is stored.
 */
package com.syrera.habar.koran.mvp.interactor

import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.database.repositories.SuraRepository
import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.model.SuraViewModel
import com.syrera.habar.utils.SharedPrefsHelper
import com.pixplicity.easyprefs.library.Prefs
import rx.Single

class SuraInteractor : KoranDrawerInteractor(), ISuraInteractor {
    private val koranVariantRepository = KoranVariantRepository()

    companion object {
        val TAG = "#HABAR " + SuraInteractor::class.java.simpleName
    }

    /**
     * The stored flag chooses which repository check answers whether defaults are loaded.
     */
    override fun isAllDefaultsLoaded(): Single<Boolean> {
        return if (Prefs.getBoolean("KEY_IS_ALL_DB_VARIANTS_LOADED", false)) {
            koranVariantRepository.isAllNotDbDefaultsLoaded()
        } else {
            koranVariantRepository.isAllDefaultsLoaded()
        }
    }

    override fun getSures(): Single<List<SuraViewModel>> {
        val translateVariant = Prefs.getInt("KEY_CHECKED_TRANSLATE_VARIANT", -1)
        val translitVariant = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)

        // zip emits only after all three queries succeed. Translit names are matched by list
        // position, so both lists must share order and the translit list must be at least as long.
        // A sura with no ayat count gets 0.
        return Single.zip(
            suraRepository.getByKoranVariant(translitVariant),
            suraRepository.getByKoranVariant(translateVariant),
            suraRepository.getCountAyats()
        ) { translitSures, translationSures, ayatCountsBySura ->
            translationSures.mapIndexed { index, translationSura ->
                SuraRepository.toViewModelForm(
                    translationSura,
                    translitSures[index].name,
                    ayatCountsBySura[translationSura.index] ?: 0
                )
            }
        }
    }

    override fun getLastViewedSuraWithPosition(): Single<Pair<KoranPosition, SuraViewModel>> {
        val translitVariant = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)
        val sharedPrefsHelper = SharedPrefsHelper.getInstance()

        return Single.just(sharedPrefsHelper.lastViewedKoranPosition).flatMap {
            when (it) {
                // With no saved position this emits null instead of a pair, so callers must handle
                // null.
                null -> Single.just(null)

                else -> suraRepository.getByIndex(it.suraIndex, translitVariant).map { sura ->
                    Pair(
                        it,
                        SuraRepository.toTranslitViewModelForm(sura)
                    )
                }
            }
        }
    }
}
