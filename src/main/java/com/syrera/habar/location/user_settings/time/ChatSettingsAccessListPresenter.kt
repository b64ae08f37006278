/*
 * Builds one row for each LocationSharingState, in the enum's declaration order, and sends the
 * list to the view through showData. Any error goes to dispatchException. A tap on a row calls
 * onStateSelected, which passes the state to the view's stateSelected.
 */
package com.syrera.habar.location.user_settings.time

import com.arellomobile.mvp.InjectViewState
import com.syrera.habar.base.mvp.presenter.BaseGroupieListPresenter
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.location.user_settings.LocationSharingState
import com.xwray.groupie.Group
import rx.Single

@InjectViewState
class ChatSettingsAccessListPresenter :
    BaseGroupieListPresenter<Group, ChatSettingsAccessListView>() {

    init {
        // This runs in init, so the list is built once for each presenter instance and not on
        // every view attach.
        Single.fromCallable {
                LocationSharingState.values().toList()
            }.map {
                it.map { state ->
                    ChatSettingsAccessListItem(state, this::onStateSelected)
                }
            }
            .applySchedulers().subscribe(
            { viewState.showData(it) },
            { viewState.dispatchException(it) }
        )
    }

    private fun onStateSelected(state: LocationSharingState) = viewState.stateSelected(state)
}
