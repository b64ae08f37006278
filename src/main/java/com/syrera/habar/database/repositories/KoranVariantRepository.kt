/*
 * Stores and queries Koran variant records in the app data store reached through
 * HabarApp.getInstance().data, and returns results as RxJava Singles. The companion mappers
 * convert between the REST KoranVariant, the database KoranVariantModel and the settings
 * KoranVariantViewModel, and the write methods use them to store a record with a chosen loaded
 * flag. The readiness checks count default variants of given types that are still marked not
 * loaded, then combine that count with whether any variant exists at all. upsertAll reads every
 * stored row first, so an update can carry over each row's stored loaded flag.
 */
package com.syrera.habar.database.repositories

import android.util.Log
import com.syrera.habar.HabarApp
import com.syrera.habar.database.KoranVariantModel
import com.syrera.habar.database.KoranVariantModelEntity
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.koran.model.KoranVariantViewModel
import rx.Single

class KoranVariantRepository : IKoranVariantRepository {

    companion object {

        val TAG = "#HABAR " + KoranVariantRepository::class.java.simpleName

        /**
         * Copies every field into a new entity. isLoaded defaults to false, so callers that omit
         * it write a not-loaded row; setDefaultLoaded passes true and upsertAll passes the stored
         * flag.
         */
        fun toDbForm(model: KoranVariant, isLoaded: Boolean = false): KoranVariantModel = KoranVariantModelEntity().apply {
            id = model.id
            type = model.type
            name = model.name
            subname = model.subname
            href = model.href
            default = model.default
            image = model.image
            size = model.size
            setIsLoaded(isLoaded)
        }

        /**
         * The loaded flag is dropped here, so setIsLoaded rewrites a row with only its flag
         * changed by calling toDbForm(toStandartForm(row), flag).
         */
        fun toStandartForm(model: KoranVariantModel) = KoranVariant(
                model.id,
                model.type,
                model.name,
                model.subname,
                model.href,
                model.image,
                model.default,
                model.size
        )

        fun toStandartForm(koranVariant: KoranVariantViewModel) = KoranVariant(
                koranVariant.id,
                koranVariant.type,
                koranVariant.name,
                koranVariant.subname,
                koranVariant.href,
                koranVariant.image,
                koranVariant.default,
                koranVariant.size
        )

        /**
         * A null stored flag reaches the view model as false.
         */
        fun toViewModelForm(model: KoranVariantModel) = KoranVariantViewModel(
                model.id,
                model.type,
                model.name,
                model.subname,
                model.href,
                model.image,
                model.default,
                model.size,
                model.getIsLoaded() ?: false)

        /**
         * These strings are compared with the TYPE column. SOUND is left out of the readiness
         * checks and is read on its own by getDefaultSound.
         */
        enum class Types(val type: String) {
            TRANSLIT("translit"),
            ARABIC("arabic"),
            TRANSLATION("translation"),
            SOUND("sound"),
            IMAGE("image")
        }
    }

    /**
     * Single.just takes a value that is already computed, so this query runs on the calling thread
     * when the method is called, not on subscription. The same holds for every Single.just method
     * below.
     */
    override fun isLoaded(id: Int): Single<Boolean> {
        return Single.just(HabarApp.getInstance()
                .data.select(KoranVariantModelEntity::class.java)
                .where(KoranVariantModelEntity.ID.eq(id)).get().first()
                .getIsLoaded())
    }

    /**
     * Gives true only when no default arabic, translation, translit or image variant has the flag
     * false, and the table has at least one row. For example, an empty table gives a count of 0,
     * so the first check is true and the second is false, and the result is false. A row whose
     * flag is SQL NULL is not matched by eq(false).
     */
    override fun isAllDefaultsLoaded(): Single<Boolean> {
        val noNotLoadedSingle = HabarApp.getInstance()
                .data.count(KoranVariantModel::class.java)
                .where(KoranVariantModelEntity.GET_DEFAULT.eq(true))
                .and(KoranVariantModelEntity.IS_LOADED.eq(false))
                .and(KoranVariantModelEntity.TYPE.`in`(listOf(
                        Types.ARABIC.type,
                        Types.TRANSLATION.type,
                        Types.TRANSLIT.type,
                        Types.IMAGE.type))).get().toSingle()
                .map { it != null && it == 0 }

        val someVariantsLoadedSingle = HabarApp.getInstance()
                .data.count(KoranVariantModel::class.java).get().toSingle()
                .map { it > 0 }

        // Both counts are subscribed, and their results are joined with a logical AND.
        return Single.zip(
                noNotLoadedSingle,
                someVariantsLoadedSingle,
                { b1, b2 -> b1 && b2 }
        )
    }

    /**
     * Works like isAllDefaultsLoaded, but only default image variants are counted as pending.
     */
    override fun isAllNotDbDefaultsLoaded(): Single<Boolean> {
        val noNotLoadedSingle = HabarApp.getInstance()
                .data.count(KoranVariantModel::class.java)
                .where(KoranVariantModelEntity.GET_DEFAULT.eq(true))
                .and(KoranVariantModelEntity.IS_LOADED.eq(false))
                .and(KoranVariantModelEntity.TYPE.`in`(listOf(Types.IMAGE.type)))
                .get().toSingle()
                .map { it != null && it == 0 }

        val someVariantsLoadedSingle = HabarApp.getInstance()
                .data.count(KoranVariantModel::class.java).get().toSingle()
                .map { it > 0 }

        return Single.zip(
                noNotLoadedSingle,
                someVariantsLoadedSingle,
                { b1, b2 -> b1 && b2 }
        )
    }

    // Single of updated koran variant
    override fun setDefaultLoaded(koranVariant: KoranVariant): Single<KoranVariantModel> {
        // Writes all fields from the given variant, with the loaded flag set to true.
        return HabarApp.getInstance()
                .data
                .update(KoranVariantRepository.toDbForm(koranVariant, true))
    }

    /**
     * Reads the stored row by id, rebuilds it with the new flag, and updates it.
     */
    override fun setIsLoaded(idKoranVariant: Int, isLoaded: Boolean): Single<KoranVariantModel> {
        return getById(idKoranVariant).flatMap {
            val model = toDbForm(toStandartForm(it), isLoaded)
            HabarApp.getInstance().data.update(model)
        }
    }

    override fun getAll(): Single<List<KoranVariantModel>> {
        return Single.just(HabarApp.getInstance()
                .data
                .select(KoranVariantModel::class.java).get().toList())
    }

    override fun getByType(type: String): Single<List<KoranVariantModel>> {
        return Single.just(HabarApp.getInstance().data
                .select(KoranVariantModel::class.java)
                .where(KoranVariantModelEntity.TYPE.eq(type)).get().toList())

    }

    override fun getById(id: Int): Single<KoranVariantModel> {
        return Single.just(HabarApp.getInstance().data
                .select(KoranVariantModel::class.java)
                .where(KoranVariantModelEntity.ID.eq(id)).get().first())
    }

    override fun getNotLoadedDefaults(): Single<List<KoranVariantModel>> {
        return Single.just(
                HabarApp.getInstance().data
                        .select(KoranVariantModel::class.java)
                        .where(KoranVariantModelEntity.GET_DEFAULT.eq(true))
                        .and(KoranVariantModelEntity.IS_LOADED.eq(false))
                        .and(KoranVariantModelEntity.TYPE.`in`(listOf(
                                Types.ARABIC.type,
                                Types.TRANSLATION.type,
                                Types.TRANSLIT.type,
                                Types.IMAGE.type
                        ))).get().toList()
        )
    }

    override fun getDefaultSound(): Single<KoranVariantModel?> {
        return Single.just(
                HabarApp.getInstance().data
                        .select(KoranVariantModel::class.java)
                        .where(KoranVariantModelEntity.GET_DEFAULT.eq(true))
                        .and(KoranVariantModelEntity.TYPE.eq(Types.SOUND.type)).get().firstOrNull())
    }

    override fun saveAll(list: List<KoranVariant>): Single<List<KoranVariantModel>> {
        Log.d(TAG, "save all")
        // The count is only logged, in its own subscription. It does not gate or change the insert
        // below.
        HabarApp.getInstance().data.count(KoranVariantModel::class.java).get().toSingle().subscribe { count ->
            Log.d(TAG, "count = " + count)
        }
        // Every row is inserted with the loaded flag false. The returned Single emits the inserted
        // entities as a list.
        return HabarApp.getInstance().data
                .insert(list.map { toDbForm(it) }).map { it.toList() }
    }

    override fun upsertAll(list: List<KoranVariant>): Single<List<KoranVariantModel>> {
        Log.d(TAG, "before upsert all")
        // getAll snapshots the stored rows before any write. Each incoming variant is then matched
        // to that snapshot by id.
        return getAll().flatMap {
            val savedModels = it
            HabarApp.getInstance().data.let {
                val singles = list.map { koranVariant ->
                    val firstOrNull = savedModels.firstOrNull { it.id == koranVariant.id }
                    val isLoaded = firstOrNull?.getIsLoaded()

                    // A null flag means there is no stored row with this id, or the stored flag is
                    // null. Either case takes the insert path. Otherwise the update writes the new
                    // fields and keeps the stored flag, so the loaded state survives the update.
                    if (isLoaded == null) {
                        Log.d(TAG, "insert variant with id = " + koranVariant.id)
                        it.insert(toDbForm(koranVariant))
                    } else {
                        Log.d(TAG, "update variant with id = " + koranVariant.id + ", isLoaded = " + isLoaded)
                        it.update(toDbForm(koranVariant, isLoaded))
                    }

                }
                // Combines the per-variant inserts and updates into one Single. The combined
                // results are cast back to KoranVariantModel, in the order of the input list.
                Single.zip(singles) {
                    val result = it.map { it as KoranVariantModel }
                    result
                }
            }
        }
    }

    override fun clearAll(): Single<Boolean> {
        // The result is true when the delete count is null or nonzero. Clearing an empty table
        // therefore gives false.
        return HabarApp.getInstance().data.delete(KoranVariantModel::class.java).get()
                .toSingle().map { it == null || it != 0 }
    }
}
