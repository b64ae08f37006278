/*
 * Builds the map-filter rows for the people in the user's chat dialogs and applies the visibility
 * and color changes made on those rows. The init chain turns dialog IDs into geo records and drops
 * the signed-in user. It pairs each record with a local user and an address, then wraps each in an
 * item whose clicks call back here. Each change is saved on the user, copied into the row's view
 * model, then redrawn.
 */
package com.syrera.habar.location.user_filter

import android.location.Geocoder
import com.arellomobile.mvp.InjectViewState
import com.syrera.habar.HabarApp
import com.syrera.habar.base.mvp.presenter.BaseGroupieListPresenter
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.location.user_settings.getColorForMap
import com.syrera.habar.location.user_settings.getMapVisibility
import com.syrera.habar.location.user_settings.setColorForMap
import com.syrera.habar.location.user_settings.setMapVisibility
import com.syrera.habar.rest.services.GeoService
import com.syrera.habar.utils.SharedPrefsHelper
import com.xwray.groupie.Group
import rx.Single
import java.io.IOException
import java.util.Locale

@InjectViewState
class UserFilterPresenter: BaseGroupieListPresenter<Group, UserFilterView>() {

    init {
        Single.fromCallable {
            ChatHelper.getQbChatDialogs().map { it.value.dialogId }
        }.flatMap {
            // One request carries every dialog ID at once.
            GeoService.api.getUserGeo(it)
        }.map {
            // Leave out the signed-in user
            it.filter { it.qbUserId != SharedPrefsHelper.getInstance().qbUser?.id  }
        }.map {
            // A record whose user has no local model is dropped, so the list can be shorter than
            // the server's reply.
            it.mapNotNull { geo ->
                val address = try {
                    Geocoder(HabarApp.getInstance(), Locale.getDefault())
                            .getFromLocation(geo.latitude, geo.longitude, 1).firstOrNull()
                } catch (e: IOException) {
                    // A failed lookup only leaves the address empty; the row is still shown.
                    null
                }

                val userModel = UserHelper.getUserModelById(geo.qbUserId)
                userModel?.let {
                    // The first non-null value wins: with no full name but login "ann", the title
                    // is "ann"; with all three null it is the numeric ID.
                    val title = it.fullName ?: it.login ?: it.phone ?: geo.qbUserId.toString()
                    UserFilterViewModel(
                            title,
                            userModel.avatarUrl,
                            it.getMapVisibility(),
                            it.getColorForMap(),
                            address?.getAddressLine(address.maxAddressLineIndex),
                            it
                    )
                }
            }
        }.map {
            it.map {
                UserFilterItem(it, ::onItemClick, ::onColorPickerClick)
            }
        }.applySchedulers()
         .subscribe(viewState::showData, viewState::dispatchException)
    }

    private fun onColorPickerClick(userFilterItem: UserFilterItem) {
        viewState.showColorPicker(userFilterItem)
    }

    private fun onItemClick(userFilterItem: UserFilterItem) {
        // This line and the next both negate the old flag, so the saved state and the shown state
        // flip together.
        userFilterItem.viewModel.user.setMapVisibility(!userFilterItem.viewModel.isVisible)
        userFilterItem.viewModel.isVisible = !userFilterItem.viewModel.isVisible
        userFilterItem.notifyChanged()
    }

    /**
     * Called by the view once a color is chosen for the row that was handed to showColorPicker.
     */
    fun onColorSelected(selectedColor: Int, userFilterItem: UserFilterItem) {
        userFilterItem.viewModel.user.setColorForMap(selectedColor)
        userFilterItem.viewModel.color = selectedColor
        userFilterItem.notifyChanged()
    }
}
