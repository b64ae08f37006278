/*
 * Gives NamazListPresenter a new NamazListView$$State as its view state, through which the
 * presenter's viewState calls pass.
 */
package com.syrera.habar.azan.presenter

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState
import com.syrera.habar.azan.view.`NamazListView$$State`

class `NamazListPresenter$$ViewStateProvider` : ViewStateProvider() {
	override fun getViewState(): MvpViewState<out MvpView> {
		return `NamazListView$$State`()
	}
}
