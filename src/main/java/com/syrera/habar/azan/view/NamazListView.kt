/*
 * Declares the namaz list screen: it shows NamazSettings items and can be told to open the azan
 * screen for one.
 */
package com.syrera.habar.azan.view

import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.syrera.habar.base.mvp.view.BaseListView
import com.syrera.habar.utils.namaz.NamazSettings

interface NamazListView : BaseListView<NamazSettings> {
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun navigateToAzan(namaz: NamazSettings)
}
