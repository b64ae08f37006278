/*
 * View contract for Groupie lists, where the latest dataset is kept and replayed to reattached
 * views.
 */
package com.syrera.habar.base.mvp.view

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.xwray.groupie.Group

interface BaseGroupieListView<M: Group>: BaseView {

    /**
     * Показать данные для списка.
     * @param dataset Набор данных.
     */
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun showData(dataset: List<M>)

    /**
     * Runs once only, so a recreated view is not scrolled to a stale position.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun scrollToPosition(position: Int)
}
