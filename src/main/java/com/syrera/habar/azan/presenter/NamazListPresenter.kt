/*
 * Fetches all stored prayer settings through applySchedulers and shows them. The loading indicator
 * is on while the fetch runs, and an empty list is shown if it fails. Pressing an item asks the
 * view to open the azan screen for that prayer's settings, where AzanListPresenter edits them.
 */
package com.syrera.habar.azan.presenter

import com.arellomobile.mvp.InjectViewState
import com.syrera.habar.azan.view.NamazListView
import com.syrera.habar.base.mvp.presenter.BaseListPresenter
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.extensions.splitErrorSubscribe
import com.syrera.habar.utils.namaz.NamazNotificationHelper
import com.syrera.habar.utils.namaz.NamazSettings
import rx.Single

@InjectViewState
class NamazListPresenter : BaseListPresenter<NamazSettings, NamazListView>() {

	init {
		viewState.setLoadingVisible(true)
		val single: Single<List<NamazSettings>> = Single.fromCallable { NamazNotificationHelper.getNamazSettings() }
		single
				.applySchedulers()
				.splitErrorSubscribe({
					viewState.setLoadingVisible(false)
					viewState.showData(it)
				},
						onAnyError = {
							viewState.showData(listOf())
							viewState.setLoadingVisible(false)
						}
				)
	}

	fun omItemPressed(namaz: NamazSettings) {
		viewState.navigateToAzan(namaz)
	}
}
