/*
 * Declares what the user filter screen adds to the shared list view: a color picker for one row,
 * delivered only once.
 */
package com.syrera.habar.location.user_filter

import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.syrera.habar.base.mvp.view.BaseGroupieListView
import com.xwray.groupie.Group

interface UserFilterView: BaseGroupieListView<Group> {

    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun showColorPicker(userFilterItem: UserFilterItem)
}
