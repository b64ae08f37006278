/*
 * Moxy view-state proxy that sits between a presenter and the LocationView instances attached to
 * it. Each view method wraps its arguments in a command, registers it with mViewCommands through
 * beforeApply, and forwards it to every attached view while recording it in that view's current
 * state. It then calls afterApply. When no view is attached the method returns before forwarding
 * and before afterApply, so the command stays queued until restoreState replays it to the next
 * view. The strategy class given to each command decides what the queue keeps between calls.
 */
package com.syrera.habar.location

import android.location.Location
import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.ViewCommands
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.getCurrentState
import com.google.android.gms.common.api.ResolvableApiException
import com.xwray.groupie.Group

/**
 * Implements LocationView itself, so the presenter calls it as if it were the view; mViews, from
 * MvpViewState, holds the views currently attached.
 */
class `LocationView$$State` : MvpViewState<LocationView>(), LocationView {

    /**
     * Queue shared by every forwarding method and by restoreState; its contents, shaped by each
     * command's strategy, are what a newly attached view receives.
     */
    private var mViewCommands = ViewCommands<LocationView>()

    /**
     * Called when a view attaches; currentState is the set of commands that view has already
     * received.
     */
    override fun restoreState(view: LocationView, currentState: MutableSet<ViewCommand<LocationView>>?) {
        if (mViewCommands.isEmpty()) {
            return
        }

        // Replays the queued commands to the view, with currentState passed so that commands the
        // view already holds can be told apart.
        mViewCommands.reapply(view, currentState)
    }

    /**
     * The command's tag is "setMapData" and its strategy is AddToEndSingleStrategy. For example,
     * setMapData(A) then setMapData(B) while detached leaves only the B command queued, and a view
     * attaching afterwards receives just B.
     */
    override fun setMapData(data: List<LocationItem>) {
        val viewCommand = SetMapDataCommand(data)
        // Queued before the view check, so a call made while no view is attached is still kept for
        // replay.
        mViewCommands.beforeApply(viewCommand)

        // Returning here skips afterApply. For one-shot commands that leaves them queued, to be
        // delivered to the next view that attaches.
        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            // Recorded in the view's current state as well as applied, so a later restoreState for
            // this same view can see the command was delivered.
            getCurrentState(view).add(viewCommand)
            view.setMapData(data)
        }

        // Runs only after all attached views received the command; for one-shot strategies this is
        // where the command leaves the queue.
        mViewCommands.afterApply(viewCommand)
    }

    /**
     * One-shot, so a setLocation issued while detached is delivered once to the next attached view
     * and is not replayed after that.
     */
    override fun setLocation(location: Location, withAnimate: Boolean) {
        val viewCommand = SetLocationCommand(location, withAnimate)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.setLocation(location, withAnimate)
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun setCursorVisibility(isVisible: Boolean) {
        val viewCommand = SetCursorVisibilityCommand(isVisible)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.setCursorVisibility(isVisible)
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun setResolvableApiException(error: ResolvableApiException) {
        val viewCommand = SetResolvableApiExceptionCommand(error)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.setResolvableApiException(error)
        }

        mViewCommands.afterApply(viewCommand)
    }

    /**
     * Carries no arguments; the command exists only so the call can be queued and delivered once.
     */
    override fun findCurrentLocationWithCheck() {
        val viewCommand = FindCurrentLocationWithCheckCommand()
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.findCurrentLocationWithCheck()
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun onPlaceSelected(value: Location, name: String?) {
        val viewCommand = OnPlaceSelectedCommand(value, name)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.onPlaceSelected(value, name)
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun toggleZoom(zoomed: Boolean) {
        val viewCommand = ToggleZoomCommand(zoomed)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.toggleZoom(zoomed)
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun animatePosition(toTop: Boolean) {
        val viewCommand = AnimatePositionCommand(toTop)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.animatePosition(toTop)
        }

        mViewCommands.afterApply(viewCommand)
    }

    /**
     * Same single-latest rule as setMapData, but under the "showData" tag, so the list dataset and
     * the map data are replaced independently.
     */
    override fun showData(dataset: List<Group>) {
        val viewCommand = ShowDataCommand(dataset)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.showData(dataset)
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun scrollToPosition(position: Int) {
        val viewCommand = ScrollToPositionCommand(position)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.scrollToPosition(position)
        }

        mViewCommands.afterApply(viewCommand)
    }

    /**
     * SetLoadingVisibleCommand uses AddToEndStrategy, so every call is kept in order. For example,
     * true then false both stay queued, and a new view replays them in that order and ends up
     * hidden.
     */
    override fun setLoadingVisible(isVisible: Boolean) {
        val viewCommand = SetLoadingVisibleCommand(isVisible)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.setLoadingVisible(isVisible)
        }

        mViewCommands.afterApply(viewCommand)
    }

    /**
     * Also AddToEndStrategy: each message stays queued and can be shown again to a new view
     * instance that has not received it.
     */
    override fun showMessage(message: String) {
        val viewCommand = ShowMessageCommand(message)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.showMessage(message)
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun dispatchException(throwable: Throwable?) {
        val viewCommand = DispatchExceptionCommand(throwable)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(viewCommand)
            view.dispatchException(throwable)
        }

        mViewCommands.afterApply(viewCommand)
    }

    /**
     * apply is what replay uses. view!! throws NullPointerException if a null view is passed, and
     * the command adds itself to that view's current state after the call, just as the forwarding
     * methods do.
     */
    inner class SetMapDataCommand(val data: List<LocationItem>) : ViewCommand<LocationView>("setMapData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.setMapData(data)
            getCurrentState(view).add(this)
        }
    }

    inner class SetLocationCommand(val location: Location, val withAnimate: Boolean) : ViewCommand<LocationView>("setLocation", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.setLocation(location, withAnimate)
            getCurrentState(view).add(this)
        }
    }

    inner class SetCursorVisibilityCommand(val isVisible: Boolean) : ViewCommand<LocationView>("setCursorVisibility", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.setCursorVisibility(isVisible)
            getCurrentState(view).add(this)
        }
    }

    inner class SetResolvableApiExceptionCommand(val error: ResolvableApiException) : ViewCommand<LocationView>("setResolvableApiException", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.setResolvableApiException(error)
            getCurrentState(view).add(this)
        }
    }

    inner class FindCurrentLocationWithCheckCommand : ViewCommand<LocationView>("findCurrentLocationWithCheck", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.findCurrentLocationWithCheck()
            getCurrentState(view).add(this)
        }
    }

    inner class OnPlaceSelectedCommand(val value: Location, val name: String?) : ViewCommand<LocationView>("onPlaceSelected", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.onPlaceSelected(value, name)
            getCurrentState(view).add(this)
        }
    }

    inner class ToggleZoomCommand(val zoomed: Boolean) : ViewCommand<LocationView>("toggleZoom", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.toggleZoom(zoomed)
            getCurrentState(view).add(this)
        }
    }

    inner class AnimatePositionCommand(val toTop: Boolean) : ViewCommand<LocationView>("animatePosition", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.animatePosition(toTop)
            getCurrentState(view).add(this)
        }
    }

    inner class ShowDataCommand(val dataset: List<Group>) : ViewCommand<LocationView>("showData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.showData(dataset)
            getCurrentState(view).add(this)
        }
    }

    /**
     * One-shot, so scrollToPosition(5) made while detached scrolls the next view once and is not
     * repeated on later recreations.
     */
    inner class ScrollToPositionCommand(val position: Int) : ViewCommand<LocationView>("scrollToPosition", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.scrollToPosition(position)
            getCurrentState(view).add(this)
        }
    }

    inner class SetLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<LocationView>("setLoadingVisible", AddToEndStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.setLoadingVisible(isVisible)
            getCurrentState(view).add(this)
        }
    }

    inner class ShowMessageCommand(val message: String) : ViewCommand<LocationView>("showMessage", AddToEndStrategy::class.java) {
        override fun apply(view: LocationView?) {
            view!!.showMessage(message)
            getCurrentState(view).add(this)
        }
    }

    /**
     * The throwable may be null, and it is passed on to the view unchanged. It is delivered once;
     * a recreated view does not receive it again.
     */
    inner class DispatchExceptionCommand(val throwable: Throwable?) : ViewCommand<LocationView>("dispatchException", OneExecutionStateStrategy::class.java) {
        /**
         * Same replay path as the other commands: deliver, then mark this view as having received
         * it.
         */
        override fun apply(view: LocationView?) {
            view!!.dispatchException(throwable)
            getCurrentState(view).add(this)
        }
    }
}
