/*
 * Supplies a new LocationView$$State as the view state whenever LocationPresenter's view state is
 * requested.
 */
package com.syrera.habar.location

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `LocationPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `LocationView$$State`()
    }
}
