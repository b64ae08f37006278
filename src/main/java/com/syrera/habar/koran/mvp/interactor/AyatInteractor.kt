/*
 * Builds the data for a sura's reading screen: ayats joined with their Arabic, translation and
 * transliteration texts, the sura name, and each ayat's highlights. Which variant fills each of
 * the three roles is read from preferences on every call, so a change of choice takes effect on
 * the next request. Highlights are served from highlightsCache, keyed by ayat id. saveHighlight
 * writes to the repository, reloads that ayat's cache entry and then sorts its highlights into one
 * list per role.
 */
package com.syrera.habar.koran.mvp.interactor

import com.syrera.habar.database.AyatHighlightModel
import com.syrera.habar.database.repositories.AyatVariantRepository
import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.model.HighlightViewModel
import com.syrera.habar.utils.RxUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.pixplicity.easyprefs.library.Prefs
import kotlin.Unit
import rx.Single

class AyatInteractor : KoranDrawerInteractor(), IAyatInteractor {

    companion object {
        val TAG = "#HABAR " + AyatInteractor::class.java.simpleName
    }

    override fun getAyats(indexSura: Int): Single<List<AyatViewModel>> {
        // Each preference falls back to -1 when no variant has been chosen, and that id goes to
        // the repository unchanged.
        val idKoranVariantArabian = Prefs.getInt("KEY_CHECKED_ARABIAN_VARIANT", -1)
        val idKoranVariantTranslate = Prefs.getInt("KEY_CHECKED_TRANSLATE_VARIANT", -1)
        val idKoranVariantTranslit = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)

        return ayatRepository.getBySura(indexSura)
                .flatMap { ayats ->
                    val idsAyatsOfSura = ayats.map { it.id }.toHashSet()
                    // zip emits only after all three variant lookups succeed and fails as soon as
                    // any one fails, so the sura arrives with all three texts or as an error.
                    Single.zip(
                            ayatVariantRepository.getByKoranVariant(idKoranVariantArabian, idsAyatsOfSura),
                            ayatVariantRepository.getByKoranVariant(idKoranVariantTranslate, idsAyatsOfSura),
                            ayatVariantRepository.getByKoranVariant(idKoranVariantTranslit, idsAyatsOfSura),
                            { arabicAyats, translations, translits ->
                                // variants are matched to the ayats of the sura by position
                                arabicAyats.mapIndexed { index, ayatVariantModel ->
                                    val ayatModel = ayats[index]
                                    // The result is as long as the Arabic list, and index 0 of
                                    // each list is paired with the first ayat that getBySura
                                    // returned.
                                    val translate = translations[index]
                                    val translit = translits[index]
                                    AyatVariantRepository.toViewModelForm(ayatModel, ayatVariantModel, translate, translit)
                                }
                            })
                }
    }

    override fun getSuraNameByIndex(indexSura: Int): Single<String> {
        val idKoranTranslitVariant = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)
        // The name is looked up with the transliteration variant id, not with the Arabic or
        // translation one.
        return suraRepository.getByIndex(indexSura, idKoranTranslitVariant).map { it.name }
    }

    override fun refreshLastViewedPosition(koranPosition: KoranPosition) {
        // The position is saved right away on the caller's thread, before the Single is built.
        SharedPrefsHelper.getInstance().saveLastViewedKoranPosition(koranPosition)
        Single
                .just(Unit)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe()
    }

    override fun getHighlightsOfAyat(idAyat: Int): HighlightViewModel? {
        // Only the cache is read, never the repository, and an ayat with no cache entry gives null
        // rather than an empty view model.
        return highlightsCache[idAyat]?.run { clusterizeHighlights(this) }
    }

    override fun saveHighlight(idAyat: Int, idKoranVariant: Int, startPosition: Int, endPosition: Int): Single<HighlightViewModel> {
        return ayatVariantRepository.getByKoranVariant(idKoranVariant, idAyat)
                .flatMap { ayatVariant ->
                    highlightRepository.saveHighlight(ayatVariant, startPosition, endPosition)
                            .map {
                                // The cache is reloaded before it is read, so the returned view
                                // model includes the highlight just saved.
                                requestAyatHighlightCache(idAyat)
                                clusterizeHighlights(highlightsCache[idAyat]!!)
                            }
                }
    }

    override fun getKoranVariantByType(type: KoranVariantRepository.Companion.Types): Int = when (type) {
        KoranVariantRepository.Companion.Types.ARABIC -> Prefs.getInt("KEY_CHECKED_ARABIAN_VARIANT", -1)
        KoranVariantRepository.Companion.Types.TRANSLATION -> Prefs.getInt("KEY_CHECKED_TRANSLATE_VARIANT", -1)
        KoranVariantRepository.Companion.Types.TRANSLIT -> Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)
        else -> -2
    }

    /**
     * Sorts highlights into Arabic, translation and transliteration lists by comparing each
     * highlight's variant id with the three ids currently chosen in preferences.
     */
    private fun clusterizeHighlights(highlights: List<AyatHighlightModel>): HighlightViewModel {
        val idKoranVariantArabian = Prefs.getInt("KEY_CHECKED_ARABIAN_VARIANT", -1)
        val idKoranVariantTranslate = Prefs.getInt("KEY_CHECKED_TRANSLATE_VARIANT", -1)
        val idKoranVariantTranslit = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)
        val highlightsArabian = ArrayList<AyatHighlightModel>(highlights.size)
        val highlightsTranslate = ArrayList<AyatHighlightModel>(highlights.size)
        val highlightsTranslit = ArrayList<AyatHighlightModel>(highlights.size)
        highlights.forEach {
            // The branches are tried in order, so if two preferences hold the same id the
            // highlight goes to the first matching list, and a highlight that matches none of the
            // three is left out. Example: with ids 3, 7 and 9, a highlight on variant 7 lands in
            // the translation list and one on variant 5 lands in none.
            when (it.ayatVariant.idKoranVariant) {
                idKoranVariantArabian -> highlightsArabian.add(it)
                idKoranVariantTranslate -> highlightsTranslate.add(it)
                idKoranVariantTranslit -> highlightsTranslit.add(it)
            }
        }
        return HighlightViewModel(highlightsArabian, highlightsTranslate, highlightsTranslit)
    }

    private fun requestAyatHighlightCache(idAyat: Int) {
        // Reads synchronously from the repository, not through a Single. An empty result removes
        // the entry, so later getHighlightsOfAyat calls return null for that ayat.
        highlightRepository.getHighlightsOfAyat(idAyat).run {
            if (isNotEmpty()) {
                highlightsCache.put(idAyat, this)
            } else {
                highlightsCache.remove(idAyat)
            }
        }

    }
}
