/*
 * Gives the Moxy MVP library a new SendImageConfirmView$$State each time it needs a view state for
 * this presenter.
 */
package com.syrera.habar.chat.image

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

open class `SendImageConfirmPresenter$$ViewStateProvider`: ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `SendImageConfirmView$$State`()
    }
}
