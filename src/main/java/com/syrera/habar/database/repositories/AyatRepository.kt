/*
 * Reads and updates ayat rows in the app-wide database reached through
 * HabarApp.getInstance().data, and returns each result as an rx Single. The list and note reads
 * run their query as soon as the method is called and hand the finished value to Single.just, so
 * the database work happens on the caller's thread before anything subscribes. The count, update
 * and delete calls instead convert the store's own result with toSingle. getAllOrCreateAll seeds
 * the table from a supplied list only once per repository instance, guarded by an instance flag.
 * The companion converts network and database ayat objects into drawer and search view models.
 */
package com.syrera.habar.database.repositories

import android.util.Log
import com.syrera.habar.HabarApp
import com.syrera.habar.database.AyatModel
import com.syrera.habar.database.AyatModelEntity
import com.syrera.habar.database.AyatVariantModel
import com.syrera.habar.database.AyatVariantModelEntity
import com.syrera.habar.database.SuraModel
import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.model.DrawerAyatViewModel
import com.syrera.habar.koran.mvp.model.SearchAyatViewModel
import com.syrera.habar.rest.models.Ayat
import rx.Single

class AyatRepository : IAyatRepository {
    /**
     * Only getAllOrCreateAll sets this flag. It stops a second call on the same instance from
     * inserting again while the count still reads zero. Each other AyatRepository instance has its
     * own flag.
     */
    private var isAyatsCreated = false

    /**
     * The query and first() run right here rather than on subscription, so any error from them is
     * thrown to the caller instead of being delivered through the Single.
     */
    override fun getNote(id: Int): Single<String?> {
        return Single.just(
            HabarApp.getInstance().data
                .select(AyatModel::class.java)
                .where(AyatModelEntity.ID.eq(id))
                .get()
                .first()
                .note
        )
    }

    /**
     * Ids with no matching row are simply missing from the result, and with no ordering clause the
     * list order is whatever the database returns.
     */
    override fun getByIds(ids: Set<Int>): Single<List<AyatModel>> {
        return Single.just(
            HabarApp.getInstance().data
                .select(AyatModel::class.java)
                .where(AyatModelEntity.ID.`in`(ids))
                .get()
                .toList()
        )
    }

    override fun getBySura(suraIndex: Int): Single<List<AyatModel>> {
        return Single.just(
            HabarApp.getInstance().data
                .select(AyatModel::class.java)
                .where(AyatModelEntity.SURA_INDEX.eq(suraIndex))
                .get()
                .toList()
        )
    }

    override fun getAyatVariantsById(idAyat: Int): Single<List<AyatVariantModel>> {
        return Single.just(
            HabarApp.getInstance().data
                .select(AyatVariantModel::class.java)
                .where(AyatVariantModelEntity.ID_AYAT.eq(idAyat))
                .get()
                .toList()
        )
    }

    /**
     * Example: with an empty table and a list of 7 ayats, the first call inserts those 7 and emits
     * them. A later call finds a count above zero, or the flag already set, and emits every stored
     * row instead.
     */
    override fun getAllOrCreateAll(list: List<AyatModel>): Single<List<AyatModel>> {
        return HabarApp.getInstance().data
                .count(AyatModel::class.java)
                .get()
                .toSingle()
                .flatMap {
                    // создаем аяты (можно вызвать только 1 раз)
                    if (it <= 0 && !isAyatsCreated) {
                        // The flag is set before the insert runs, so if the insert fails it stays
                        // true and later calls on this instance take the select branch.
                        isAyatsCreated = true
                        Log.d(TAG, "AYATS EMPTY, CREATING ${list.size}")
                        HabarApp.getInstance().data
                            .insert(list)
                            .map { it.toList() }
                    } else {
                        // This branch is also reached when the table is empty but the flag is
                        // already set, and it then emits an empty list. The select runs only after
                        // the count has emitted.
                        Single.just(
                            HabarApp.getInstance().data.select(AyatModel::class.java).get().toList()
                        )
                    }
                }
    }

    override fun getViewed(): Single<List<AyatModel>> {
        return Single.just(
            HabarApp.getInstance().data
                .select(AyatModel::class.java)
                .where(AyatModelEntity.SEEN.eq(true))
                .get()
                .toList()
        )
    }

    override fun getFavorites(): Single<List<AyatModel>> {
        return Single.just(
            HabarApp.getInstance().data
                .select(AyatModel::class.java)
                .where(AyatModelEntity.FAVORITE.eq(true))
                .get()
                .toList()
        )
    }

    /**
     * Both conditions are needed because setNote stores null for blank notes, while the second
     * filter also drops rows that hold an empty string.
     */
    override fun getNotes(): Single<List<AyatModel>> {
        return Single.just(
            HabarApp.getInstance().data
                .select(AyatModel::class.java)
                .where(AyatModelEntity.NOTE.notNull())
                .and(AyatModelEntity.NOTE.ne(""))
                .get()
                .toList()
        )
    }

    /**
     * Emits the number of rows updated, which is 0 when no ayat has this id.
     */
    override fun setViewed(id: Int, isViewed: Boolean): Single<Int> {
        return HabarApp.getInstance().data
                .update(AyatModel::class.java)
                .set(AyatModelEntity.SEEN, isViewed)
                .where(AyatModelEntity.ID.eq(id))
                .get()
                .toSingle()
    }

    override fun setFavorite(id: Int, isFavorite: Boolean): Single<Int> {
        return HabarApp.getInstance().data
                .update(AyatModel::class.java)
                .set(AyatModelEntity.FAVORITE, isFavorite)
                .where(AyatModelEntity.ID.eq(id))
                .get()
                .toSingle()
    }

    override fun setNote(id: Int, note: String): Single<Int> {
        // Blank input such as spaces becomes null, so the ayat then drops out of getNotes.
        val work: String? = if (note.isBlank()) null else note
        return HabarApp.getInstance().data
                .update(AyatModel::class.java)
                .set(AyatModelEntity.NOTE, work)
                .where(AyatModelEntity.ID.eq(id))
                .get()
                .toSingle()
    }

    /**
     * Deletes every ayat row and emits true if at least one was removed. It does not reset
     * isAyatsCreated, so on the same instance getAllOrCreateAll will not reseed after this.
     */
    override fun clearAll(): Single<Boolean> {
        return HabarApp.getInstance().data
                .delete(AyatModel::class.java)
                .get()
                .toSingle()
                .map { it != 0 }
    }

    companion object {
        val TAG = "#HABAR " + AyatRepository::class.java.simpleName

        /** Преобразовать в базу данных */
        fun toDbForm(ayat: Ayat, indexSura: Int): AyatModel {
            // Only the index, the sura and the two flags are set here, and favorite and seen both
            // start false.
            return AyatModelEntity().apply {
                index = ayat.index
                suraIndex = indexSura
                isFavorite = false
                isSeen = false
            }
        }

        /** В формат выдвижной панели */
        fun toDrawerForm(ayatWithSura: Triple<AyatModel, String, String>): DrawerAyatViewModel {
            // The Triple is read in the order ayat, transliterated sura name, Arabic sura name.
            return toDrawerForm(ayatWithSura.first, ayatWithSura.second, ayatWithSura.third)
        }

        /** В формат выдвижной панели */
        fun toDrawerForm(ayat: AyatModel,
                         translitSuraName: String,
                         arabicSuraName: String): DrawerAyatViewModel {
            return DrawerAyatViewModel(
                    ayat.id,
                    KoranPosition(
                            ayat.suraIndex,
                            translitSuraName,
                            ayat.index
                    ),
                    arabicSuraName
            )
        }

        /** В формат выдвижной панели */
        fun toDrawerForm(ayatViewModel: AyatViewModel,
                         suraIndex: Int,
                         suraName: String): DrawerAyatViewModel {
            // This overload fills the last slot with ayatViewModel.arabic, where the AyatModel
            // overload passes arabicSuraName.
            return DrawerAyatViewModel(
                    ayatViewModel.id,
                    KoranPosition(
                            suraIndex,
                            suraName,
                            ayatViewModel.index
                    ),
                    ayatViewModel.arabic
            )
        }

        /** В формат поиска */
        fun toSearchForm(ayatModel: AyatModel, suraModel: SuraModel): SearchAyatViewModel {
            // The sura number and name come from suraModel and only the ayat index comes from
            // ayatModel. The image name is derived from the sura index by
            // SuraRepository.getImgName.
            return SearchAyatViewModel(
                    suraModel.index,
                    suraModel.name,
                    ayatModel.index,
                    SuraRepository.getImgName(suraModel.index)
            )
        }
    }
}
