/*
 * Supplies the presenter's view state, a new UserFilterView$$State each time it is asked.
 */
package com.syrera.habar.location.user_filter

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `UserFilterPresenter$$ViewStateProvider`: ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `UserFilterView$$State`()
    }
}
