package com.syrera.habar.base.mvp.view

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType

/**
 * The latest showData call is replayed when a view reattaches. showError is delivered once only.
 */
interface BaseListView<M>: BaseView {

    /**
     * Показать еще неотображенные данные для списка.
     * @param newItems Набор новых данных.
     */
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun showData(newItems: List<M>)

    /**
     * @param error Ошибка.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showError(error: String)

}
