/*
 * Declares a list view that can also be told which location-sharing state the user selected.
 */
package com.syrera.habar.location.user_settings.time

import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.syrera.habar.base.mvp.view.BaseGroupieListView
import com.syrera.habar.location.user_settings.LocationSharingState
import com.xwray.groupie.Group

interface ChatSettingsAccessListView : BaseGroupieListView<Group> {
    /**
     * Run once, not replayed to views that attach later.
     */
    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun stateSelected(state: LocationSharingState)
}
