/*
 * Gives Moxy the ChatSettingsAccessListView$$State instance that records view commands and replays
 * them to the view.
 */
package com.syrera.habar.location.user_settings.time

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `ChatSettingsAccessListPresenter$$ViewStateProvider` : ViewStateProvider() {

    public override fun getViewState(): MvpViewState<out MvpView> = `ChatSettingsAccessListView$$State`()

}
