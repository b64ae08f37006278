/*
 * Wraps a UsersLocationViewModel as a cluster item, taking its position from latitude and
 * longitude, its title from name and its snippet from date, with the position built once on first
 * use.
 */
package com.syrera.habar.location.user

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

data class UserClusterItem(
    val viewModel: UsersLocationViewModel
) : ClusterItem {

    private val userPosition: LatLng by lazy {
        LatLng(this.viewModel.latitude, this.viewModel.longitude)
    }

    override fun getSnippet(): String {
        return viewModel.date
    }

    override fun getTitle(): String {
        return viewModel.name
    }

    override fun getPosition(): LatLng {
        return userPosition
    }
}
