/*
 * Supplies the view state that the presenter's viewState uses, creating a new
 * UsersLocationView$$State each time it is requested.
 */
package com.syrera.habar.location.user

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `UsersLocationPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `UsersLocationView$$State`()
    }
}
