/*
 * Moxy view contract for the location screen, added on top of the list view contract it extends.
 * The strategy annotation on each method decides what the view-state keeps for views that attach
 * later. With AddToEndSingleStrategy only the latest call is kept and replayed. With
 * OneExecutionStateStrategy a call is delivered once and then dropped, even if it has to wait for
 * a view to attach.
 */
package com.syrera.habar.location

import android.location.Location
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.google.android.gms.common.api.ResolvableApiException
import com.syrera.habar.base.mvp.view.BaseGroupieListView
import com.xwray.groupie.Group

interface LocationView : BaseGroupieListView<Group> {

    /**
     * Only the most recent list is kept, so a recreated view gets the latest markers and not every
     * earlier list.
     */
    @StateStrategyType(value = AddToEndSingleStrategy::class)
    fun setMapData(data: List<LocationItem>)

    /**
     * One-shot: a camera move is not replayed when a view is recreated, so it does not jump back
     * to an old position.
     */
    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun setLocation(location: Location, withAnimate: Boolean)

    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun setCursorVisibility(isVisible: Boolean)

    /**
     * The exception is handed to the view once, so any resolution prompt it triggers is not
     * repeated on recreation.
     */
    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun setResolvableApiException(error: ResolvableApiException)

    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun findCurrentLocationWithCheck()

    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun onPlaceSelected(value: Location, name: String?)

    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun toggleZoom(zoomed: Boolean)

    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun animatePosition(toTop: Boolean)
}
