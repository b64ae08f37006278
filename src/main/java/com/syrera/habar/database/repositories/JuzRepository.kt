/*
 * Builds the juz list from a fixed table of juz start positions. Each start sura is named from two
 * sura sets read from the database: one for the transliteration variant and one for the Arabic
 * variant chosen in preferences. Both query results are keyed by sura index, so each table entry
 * is resolved by a map lookup.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.HabarApp
import com.syrera.habar.database.SuraModel
import com.syrera.habar.database.SuraModelEntity
import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.model.JuzViewModel
import com.pixplicity.easyprefs.library.Prefs
import rx.Single

/**
 * Базовая имплементация репозитория по работе с джузами
 */
class JuzRepository: IJuzRepository {

    /**
     * Entry order sets the juz numbering: the first of the 30 entries becomes juz 1 and the last
     * becomes juz 30. The empty names are filled in by getJuzes.
     */
    companion object {
        val TAG: String = "#HABAR " + JuzRepository::class.java.simpleName;

        /**
         * Позиции начала juzes в коране
         */
        val juzesPositions = listOf(
            KoranPosition(1, "", 1),
            KoranPosition(2, "", 142),
            KoranPosition(2, "", 253),
            KoranPosition(3, "", 93),
            KoranPosition(4, "", 24),
            KoranPosition(4, "", 148),
            KoranPosition(5, "", 82),
            KoranPosition(6, "", 111),
            KoranPosition(7, "", 88),
            KoranPosition(8, "", 41),
            KoranPosition(9, "", 93),
            KoranPosition(11, "", 6),
            KoranPosition(12, "", 53),
            KoranPosition(15, "", 1),
            KoranPosition(17, "", 1),
            KoranPosition(18, "", 75),
            KoranPosition(21, "", 1),
            KoranPosition(23, "", 1),
            KoranPosition(25, "", 21),
            KoranPosition(27, "", 56),
            KoranPosition(29, "", 46),
            KoranPosition(33, "", 31),
            KoranPosition(36, "", 28),
            KoranPosition(39, "", 32),
            KoranPosition(41, "", 47),
            KoranPosition(46, "", 1),
            KoranPosition(51, "", 31),
            KoranPosition(58, "", 1),
            KoranPosition(67, "", 1),
            KoranPosition(78, "", 1)
        )
    }

    override fun getJuzes(): Single<List<JuzViewModel>> {
        val transliterationVariantId = Prefs.getInt("KEY_CHECKED_TRANSLIT_VARIANT", -1)
        val arabianVariantId = Prefs.getInt("KEY_CHECKED_ARABIAN_VARIANT", -1)

        // toSortedSet drops repeated sura indexes, so 2 and 4, which each appear twice in the
        // table, are queried once. associate keeps the last row for each index.
        val translitSuras = HabarApp.getInstance().data.select(SuraModel::class.java)
            .where(SuraModelEntity.ID_KORAN_VARIANT.eq(transliterationVariantId))
            .and(SuraModelEntity.INDEX.`in`(juzesPositions.map { it.suraIndex }.toSortedSet()))
            .get()
            .toList()
            .associate { it.index to it }

        val arabicSuras = HabarApp.getInstance().data.select(SuraModel::class.java)
            .where(SuraModelEntity.ID_KORAN_VARIANT.eq(arabianVariantId))
            .and(SuraModelEntity.INDEX.`in`(juzesPositions.map { it.suraIndex }.toSortedSet()))
            .get()
            .toList()
            .associate { it.index to it }

        // withIndex counts from zero, so the entry KoranPosition(2, "", 142) at position 1 becomes
        // juz 2.
        val juzViewModels = juzesPositions.withIndex().map {
            val translitSura = translitSuras[it.value.suraIndex]
            val arabicSura = arabicSuras[it.value.suraIndex]

            // Both variants must hold a sura for every index in the table. If one is missing, !!
            // throws a NullPointerException.
            JuzViewModel(
                koranPosition = it.value.copy(suraName = translitSura!!.name),
                index = it.index + 1,
                arabicSuraName = arabicSura!!.name
            )
        }

        // Single.just wraps a list that is already computed, so the database work runs on the
        // calling thread when getJuzes is called, not on subscription.
        return Single.just(juzViewModels)
    }
}
