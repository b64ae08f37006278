/*
 * Hands the MVP framework a new ShareInView$$State whenever it needs the view state for
 * ShareInPresenter.
 */
package com.syrera.habar.share.`in`

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `ShareInPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `ShareInView$$State`()
    }
}
