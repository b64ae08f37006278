/*
 * Supplies the view state for UserSettingLocationPresenter; each call to getViewState returns a
 * new UserSettingLocationView$$State.
 */
package com.syrera.habar.location.user_settings

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `UserSettingLocationPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `UserSettingLocationView$$State`()
    }
}
