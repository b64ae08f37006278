package com.syrera.habar.database.repositories

import com.syrera.habar.database.SuraModel
import com.syrera.habar.rest.models.Sura
import rx.Single

/**
 * Интерфейс репозитория описания сур
 *
 */
interface ISuraRepository {

    /**
     * Добавить все переданные главы в хранилище
     */
    fun addAll(sures: List<Sura>, idKoranVariant: Int): Single<List<SuraModel>>

    /**
     * Получить [SuraModel] по индексу для указанного варианта Корана
     * [suraIndex] Индекс суры
     * [idKoranVariant] Идентификатор варианта чтения Корана
     * return [Single<SuraModel>]
     */
    fun getByIndex(suraIndex: Int, idKoranVariant: Int): Single<SuraModel>

    /**
     * Получить описания сур с указанными индексами для указанного варианта Корана
     * [indexes] Индексы сур
     * [idKoranVariant] Идентификатор варианта чтения Корана
     * return [Single<List<SuraModel>>]
     */
    fun getByIndexes(indexes: Set<Int>, idKoranVariant: Int): Single<List<SuraModel>>

    /**
     * Извлечь все суры варианта Корана
     */
    fun getByKoranVariant(id: Int): Single<List<SuraModel>>

    /**
     * Получить map сур варианта Корана
     */
    fun getMapByKoranVariant(id: Int): Single<Map<Int, SuraModel>>

    /**
     * Извлечь количество аятов по каждой суре
     * K - Индекс
     * Значение - Количество аят в суре
     */
    fun getCountAyats(): Single<HashMap<Int, Int>>
    /**
     * Deletes suras of this variant only; suras of other variants stay.
     */
    fun removeAllByKoranVariant(idKoranVariant: Int): Single<Boolean>
    /**
     * Deletes suras of every variant.
     */
    fun clearAll(): Single<Boolean>
}
