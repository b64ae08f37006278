/*
 * Declares what the azan list screen can be told to show beyond the shared list view calls.
 */
package com.syrera.habar.azan.view

import android.support.annotation.StringRes
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.syrera.habar.azan.ui_model.AzanUiModel
import com.syrera.habar.base.mvp.view.BaseListView

interface AzanListView : BaseListView<AzanUiModel> {
    /**
     * Only the latest value is kept and replayed to a reattached view.
     */
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun fillNotificationSettings(@StringRes notificationValueResId: Int)

    /**
     * Delivered once and not replayed after it reaches a view.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showNotificationSettings(items: List<Int>, selectedItem: Int)
}
