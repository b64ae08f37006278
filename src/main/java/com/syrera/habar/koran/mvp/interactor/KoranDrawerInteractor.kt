/*
 * Supplies the Koran drawer's data: the juz list, lists of favorite, viewed, noted and highlighted
 * ayats, text search, and changes to an ayat's viewed, favorite, note and highlight state. Each
 * list method reads the checked variant ids from Prefs, runs the ayat query next to two
 * sura-by-index maps (transliteration and Arabic) and maps every ayat to a drawer model that
 * carries both sura names. Each write method calls a repository, then tells the shared
 * AyatDataManager about the change. Removing highlights also drops that ayat from the lazily
 * loaded highlight cache.
 */
package com.syrera.habar.koran.mvp.interactor

import android.util.Log
import com.syrera.habar.database.AyatHighlightModel
import com.syrera.habar.database.repositories.AyatHighlightRepository
import com.syrera.habar.database.repositories.AyatRepository
import com.syrera.habar.database.repositories.AyatVariantRepository
import com.syrera.habar.database.repositories.JuzRepository
import com.syrera.habar.database.repositories.SuraRepository
import com.syrera.habar.koran.AyatDataManager
import com.syrera.habar.koran.mvp.model.DrawerAyatViewModel
import com.syrera.habar.koran.mvp.model.JuzViewModel
import com.syrera.habar.koran.mvp.model.SearchAyatViewModel
import com.pixplicity.easyprefs.library.Prefs
import rx.Single

/**
 * Subclasses reach the repositories and the highlight cache through their protected members.
 */
abstract class KoranDrawerInteractor : IKoranDrawerInteractor {

    private val juzRepository = JuzRepository()
    protected val ayatRepository = AyatRepository()
    protected val ayatVariantRepository = AyatVariantRepository()
    protected val suraRepository = SuraRepository()
    protected val highlightRepository = AyatHighlightRepository()

    // Highlights per ayat id, loaded from the repository on first access
    protected val highlightsCache: HashMap<Int, List<AyatHighlightModel>> by lazy {
        // This map is loaded only once. In this class, only removeHighlights changes it after
        // that.
        highlightRepository.highlightsMap
    }

    companion object {
        val TAG = "#HABAR ${KoranDrawerInteractor::class.java.simpleName}"
    }

    private val ayatDataManager = AyatDataManager.getInstance()

    override fun getJuzes(): Single<List<JuzViewModel>> {
        return juzRepository.getJuzes()
    }

    override fun getFavorites(): Single<List<DrawerAyatViewModel>> {
        // If no variant has ever been checked, -1 is passed to the sura repository as the variant
        // id.
        val translitId = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)
        val arabianId = Prefs.getInt("KEY_CHECKED_ARABIAN_VARIANT", -1)

        // The zip emits only after all three Singles succeed. If any one of them fails, the whole
        // list fails.
        return Single.zip(ayatRepository.getFavorites(),
                suraRepository.getMapByKoranVariant(translitId),
                suraRepository.getMapByKoranVariant(arabianId),
                { ayats, sures, arabianSures ->
                    ayats.mapTo(ArrayList(ayats.size)) {
                        // A sura that is missing from a variant's map gets an empty name rather
                        // than null, so the ayat is still listed. For example, with suraIndex 2
                        // absent from the Arabic map, arabianSuraName becomes "".
                        val translitSuraName = sures[it.suraIndex]?.name ?: ""
                        val arabianSuraName = arabianSures[it.suraIndex]?.name ?: ""
                        AyatRepository.toDrawerForm(it, translitSuraName, arabianSuraName)
                    }
                })
    }

    override fun getViewed(): Single<List<DrawerAyatViewModel>> {
        val translitId = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)
        val arabianId = Prefs.getInt("KEY_CHECKED_ARABIAN_VARIANT", -1)

        // Follows the same zip-and-map pattern as getFavorites; only the ayat query differs.
        return Single.zip(ayatRepository.getViewed(),
                suraRepository.getMapByKoranVariant(translitId),
                suraRepository.getMapByKoranVariant(arabianId),
                { ayats, sures, arabianSures ->
                    ayats.mapTo(ArrayList(ayats.size)) {
                        val translitSuraName = sures[it.suraIndex]?.name ?: ""
                        val arabianSuraName = arabianSures[it.suraIndex]?.name ?: ""
                        AyatRepository.toDrawerForm(it, translitSuraName, arabianSuraName)
                    }
                })
    }

    override fun getNotes(): Single<List<DrawerAyatViewModel>> {
        val translitId = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)
        val arabianId = Prefs.getInt("KEY_CHECKED_ARABIAN_VARIANT", -1)

        // Follows the same zip-and-map pattern as getFavorites, fed by the ayats that have notes.
        return Single.zip(ayatRepository.getNotes(),
                suraRepository.getMapByKoranVariant(translitId),
                suraRepository.getMapByKoranVariant(arabianId),
                { ayats, sures, arabianSures ->
                    ayats.mapTo(ArrayList(ayats.size)) {
                        val translitSuraName = sures[it.suraIndex]?.name ?: ""
                        val arabianSuraName = arabianSures[it.suraIndex]?.name ?: ""
                        AyatRepository.toDrawerForm(it, translitSuraName, arabianSuraName)
                    }
                })
    }

    override fun getHighlights(): Single<List<DrawerAyatViewModel>> {
        val translitId = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)
        val arabianId = Prefs.getInt("KEY_CHECKED_ARABIAN_VARIANT", -1)
        val translateId = Prefs.getInt("KEY_CHECKED_TRANSLATE_VARIANT", -1)

        // Highlights are searched across all three checked variants, including the translation.
        return Single.zip(ayatVariantRepository.getAyatsWithHighlight(setOf(arabianId, translateId, translitId))
                .flatMap {
                    // The set removes duplicate ayat ids. If ayat 7 is highlighted in both its
                    // Arabic and its translation variant, the ids {7, 7} collapse to {7} and the
                    // ayat is loaded once.
                    ayatRepository.getByIds(it.map { it.idAyat }.toSet())
                },
                suraRepository.getMapByKoranVariant(translitId),
                suraRepository.getMapByKoranVariant(arabianId),
                { ayats, sures, arabianSures ->
                    ayats.mapTo(ArrayList<DrawerAyatViewModel>(ayats.size)) {
                        val translitSuraName = sures[it.suraIndex]?.name ?: ""
                        val arabianSuraName = arabianSures[it.suraIndex]?.name ?: ""
                        AyatRepository.toDrawerForm(it, translitSuraName, arabianSuraName)
                    }
                })
    }

    /**
     * The matches cover all three checked variants, but sura names are fetched only for the
     * transliteration variant. Each step depends on the one before, so the calls run as a nested
     * flatMap chain rather than a zip.
     */
    override fun search(text: String): Single<List<SearchAyatViewModel>> {
        val translitId = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)
        val arabianId = Prefs.getInt("KEY_CHECKED_ARABIAN_VARIANT", -1)
        val translateId = Prefs.getInt("KEY_CHECKED_TRANSLATE_VARIANT", -1)

        return ayatVariantRepository
                .getBySubtext(setOf(arabianId, translateId, translitId), text)
                .flatMap { variants ->
                    ayatRepository.getByIds(variants.map { it.idAyat }.toSet())
                            .flatMap { ayats ->
                                suraRepository.getByIndexes(ayats.map { it.suraIndex }.toSet(), translitId)
                                        .map { sures ->
                                            val suraMap = sures.associateBy { it.index }
                                            ayats.mapTo(ArrayList<SearchAyatViewModel>(ayats.size)) {
                                                // A sura missing from the transliteration variant
                                                // gets an empty name, as in the other lists.
                                                suraMap[it.suraIndex]?.let { sura -> AyatRepository.toSearchForm(it, sura) }
                                                        ?: SearchAyatViewModel(it.suraIndex, "", it.index, SuraRepository.getImgName(it.suraIndex))
                                            }
                                        }
                            }
                }
    }

    override fun setViewed(id: Int, isViewed: Boolean): Single<Int> {
        return ayatRepository.setViewed(id, isViewed).map {
            Log.d(TAG, "setted viewed $it")
            // The value is the number of rows the repository reports. The data manager is told
            // only when exactly one row changed; an unknown id gives 0, and the cached state is
            // left alone. The count is returned unchanged either way.
            if (it == 1)
                ayatDataManager.onUpdateViewed(id, isViewed)
            it
        }
    }

    override fun setFavorite(id: Int, isFavorite: Boolean): Single<Int> {
        return ayatRepository.setFavorite(id, isFavorite).map {
            // As in setViewed, the data manager is notified only when one row was updated.
            if (it == 1)
                ayatDataManager.onUpdateFavorite(id, isFavorite)
            it
        }
    }

    override fun removeNote(idAyat: Int): Single<Int> {
        // The note is cleared by writing an empty string. Unlike setViewed and setFavorite, the
        // manager is notified whatever row count comes back.
        return ayatRepository.setNote(idAyat, "").map {
            ayatDataManager.onDeleteNote(idAyat)
            it
        }
    }

    override fun removeHighlights(idAyat: Int): Single<Int> {
        // Highlights are stored per ayat variant, so the ids of the ayat's variants are collected
        // first and then used to delete the highlights.
        return ayatRepository.getAyatVariantsById(idAyat).flatMap {
            highlightRepository.removeHighlights(it.map { it.id }.toSet()).map {
                // The cache entry is evicted only after the repository delete succeeds, so a
                // failed delete leaves the cache and the manager unchanged. The count returned is
                // the one from removeHighlights.
                highlightsCache.remove(idAyat)
                ayatDataManager.onDeleteHighlight(idAyat)
                it
            }
        }
    }
}
