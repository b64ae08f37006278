/*
 * Declares the commands a presenter can send to the users map screen, on top of the list commands
 * inherited from BaseGroupieListView. Each annotation picks the Moxy state strategy. OneExecution
 * calls reach a view once and are then dropped. AddToEndSingle calls keep only their latest
 * invocation, so a reattaching view gets back the current map data, camera and users loader.
 */
package com.syrera.habar.location.user

import android.location.Location
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.google.android.gms.common.api.ResolvableApiException
import com.syrera.habar.base.mvp.view.BaseGroupieListView
import com.xwray.groupie.Group

interface UsersLocationView : BaseGroupieListView<Group> {
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun addMyLocationMarker(location: Location)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun setLocation(location: Location, withAnimate: Boolean)

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun refreshCamera(data: List<UserClusterItem>)

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun setMapData(data: List<UserClusterItem>)

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun setUsersLoadingVisible(isVisible: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun animatePosition(toTop: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun setResolvableApiException(error: ResolvableApiException)

    /**
     * Asks the view to run its own location lookup; this is delivered once, so it is not repeated
     * when the view is recreated.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun findCurrentLocationWithCheck()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun fetchCurrentLocationInnerForMarkerWithCheck()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun onPlaceSelected(value: Location, name: String?)
}
