/*
 * Supplies the view state for CallListPresenter by creating a new CallListView$$State on each
 * getViewState call.
 */
package com.syrera.habar.calls.presenter

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState
import com.syrera.habar.calls.view.`CallListView$$State`

class `CallListPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `CallListView$$State`()
    }
}
