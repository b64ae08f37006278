/*
 * Declares the location settings screen's own calls; both dialog overloads and the navigation to
 * chat creation are one-shot, so each is delivered once and never replayed to a recreated view.
 */
package com.syrera.habar.location.user_settings

import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.syrera.habar.base.mvp.view.BaseGroupieListView
import com.xwray.groupie.Group

interface UserSettingLocationView : BaseGroupieListView<Group> {
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showSelectAccessSettingsDialog(user: UserSettingLocationItem)
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showSelectAccessSettingsDialog(chat: ChatSettingLocationItem)
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun navigateToCreateChat()
}
