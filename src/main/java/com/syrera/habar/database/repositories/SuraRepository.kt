/*
 * Reads and writes sura rows in the app-wide data store reached through HabarApp, grouped by Koran
 * variant and sura index. Most queries run at once on the calling thread, and Single.just only
 * wraps the finished result. addAll and the delete methods return the store's own Singles instead.
 * The companion converts REST Sura objects into SuraModelEntity rows and rows into SuraViewModel
 * objects that carry a generated title image name.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.HabarApp
import com.syrera.habar.database.SuraModel
import com.syrera.habar.database.SuraModelEntity
import com.syrera.habar.database.SuraModelEntity.ID_KORAN_VARIANT
import com.syrera.habar.database.SuraModelEntity.INDEX
import com.syrera.habar.koran.mvp.model.SuraViewModel
import com.syrera.habar.rest.models.Sura
import rx.Single

class SuraRepository : ISuraRepository {

    override fun getByIndexes(indexes: Set<Int>, idKoranVariant: Int): Single<List<SuraModel>> {
        return Single.just(
            HabarApp.getInstance()!!.data
                .select(SuraModel::class.java)
                .where(INDEX.`in`(indexes))
                .and(ID_KORAN_VARIANT.eq(idKoranVariant))
                .get().toList()
        )
    }

    /**
     * Counts ayat rows per sura with raw SQL; each column is read as Number and narrowed through
     * Long to Int. For example, three AyatModel rows with suraIndex 2 give map[2] = 3, and suras
     * with no ayats get no key.
     */
    override fun getCountAyats(): Single<HashMap<Int, Int>> {
        val result = HabarApp.getInstance()!!.data.raw("select suraIndex, count(*) from AyatModel group by suraIndex;")
            .toList()
        val hashMap: HashMap<Int, Int> = HashMap()
        for (tuple in result){
            hashMap[tuple.get<Number>(0).toLong().toInt()] = tuple.get<Number>(1).toLong().toInt()
        }
        return Single.just(hashMap)
    }

    override fun getByKoranVariant(id: Int): Single<List<SuraModel>> {
        return Single.just(
            HabarApp.getInstance()!!.data
                .select(SuraModel::class.java)
                .where(ID_KORAN_VARIANT.eq(id))
                .get().toList()
        )
    }

    /**
     * Keys rows by sura index; if two rows share an index, the later one overwrites the earlier.
     */
    override fun getMapByKoranVariant(id: Int): Single<Map<Int, SuraModel>> {
        val sures = HabarApp.getInstance()!!.data
            .select(SuraModel::class.java)
            .where(ID_KORAN_VARIANT.eq(id))
            .get().toList()
        val suresMap: HashMap<Int, SuraModel> = HashMap()
        for (sura in sures) {
            suresMap[sura.index] = sura
        }
        return Single.just(suresMap)
    }

    /**
     * first() throws NoSuchElementException when nothing matches, and it throws at call time
     * rather than as a Single error.
     */
    override fun getByIndex(suraIndex: Int, idKoranVariant: Int): Single<SuraModel> {
        return Single.just(
            HabarApp.getInstance()!!.data
                .select(SuraModel::class.java)
                .where(ID_KORAN_VARIANT.eq(idKoranVariant))
                .and(INDEX.eq(suraIndex))
                .get().toList().first()
        )
    }

    /**
     * Every Sura is stamped with the given variant id before insertion.
     */
    override fun addAll(sures: List<Sura>, idKoranVariant: Int): Single<List<SuraModel>> {
        return HabarApp.getInstance()!!.data
            .insert(sures.map { toDbForm(it, idKoranVariant)})
            .map { it.toList() }
    }

    /**
     * Emits true when at least one row was deleted, false when the count is 0.
     */
    override fun removeAllByKoranVariant(idKoranVariant: Int): Single<Boolean> {
        return HabarApp.getInstance()!!.data
            .delete(SuraModel::class.java)
            .where(ID_KORAN_VARIANT.eq(idKoranVariant))
            .get().toSingle().map { it != 0 }
    }

    /**
     * Deletes every variant's rows, with the same true/false rule as removeAllByKoranVariant.
     */
    override fun clearAll(): Single<Boolean> {
        return HabarApp.getInstance()!!.data.delete(SuraModel::class.java).get().toSingle().map { it != 0 }
    }

    companion object {

        /**
         * For index 7 this gives "suraTitle7.png".
         */
        fun getImgName(index: Int) = "$IMG_PREFIX$index.png"

        fun toDbForm(sura: Sura, idKoranVariant: Int): SuraModel {
            return (SuraModelEntity()).apply {
                index = sura.index.toInt()
                name = sura.name
                this.idKoranVariant = idKoranVariant
            }
        }

        /**
         * Pairs the stored name with a caller-supplied subname and ayat count.
         */
        fun toViewModelForm(suraModel: SuraModel, subname: String, countAyats: Int) =
            SuraViewModel(
                suraModel.id,
                suraModel.index,
                suraModel.idKoranVariant,
                suraModel.name,
                subname,
                getImgName(suraModel.index),
                countAyats)

        /**
         * Swaps slots: an empty string takes the name position and the stored name takes the
         * subname position, with an ayat count of 0.
         */
        fun toTranslitViewModelForm(sura: SuraModel) : SuraViewModel{
            return SuraViewModel(
                sura.id,
                sura.index,
                sura.idKoranVariant,
                "",
                sura.name,
                getImgName(sura.index),
                0)
        }

        val IMG_PACKAGE = "suraTitles"

        private val IMG_PREFIX = "suraTitle"

        val TAG = "#HABAR " + SuraRepository::class.java.simpleName
    }
}
