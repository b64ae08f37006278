/*
 * Buffers every UsersLocationView call so a presenter can issue commands whether or not a view is
 * attached. Each interface method wraps its arguments in a command and lets ViewCommands record it
 * under the command's strategy. It then sends the command to every attached view and notes in each
 * view's current state that it was delivered. When a view attaches, restoreState replays the
 * recorded queue, and the per-view state keeps commands already seen from being sent twice. The
 * strategy decides what stays queued: only the latest, all of them, or nothing after one delivery.
 */
package com.syrera.habar.location.user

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
 * Implements the view interface itself, so the presenter talks to this object as if it were the
 * view; mViews and the per-view current-state sets come from MvpViewState.
 */
open class `UsersLocationView$$State` : MvpViewState<UsersLocationView>(), UsersLocationView {
    /**
     * Queue shared by every method below; it outlives attached views, so commands sent while no
     * view is attached are kept here for restoreState.
     */
    private val mViewCommands = ViewCommands<UsersLocationView>()

    /**
     * Called for a newly attached view; currentState lists the commands that view already holds.
     */
    override fun restoreState(view: UsersLocationView, currentState: Set<ViewCommand<UsersLocationView>>) {
        if (mViewCommands.isEmpty) {
            return
        }
        // Replays the queued commands to this view, handing over its current state so the ones it
        // has already received are passed over.
        mViewCommands.reapply(view, currentState)
    }

    /**
     * apply() runs only on replay; live calls go through showData below, which adds the command to
     * each view's state itself.
     */
    inner class ShowDataCommand constructor(val dataset: List<Group>) : ViewCommand<UsersLocationView>("showData", AddToEndSingleStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.showData(dataset)
            // Recording the command in the view's state after applying it keeps a later restore of
            // the same view from sending it again.
            getCurrentState(mvpView).add(this)
        }
    }
    override fun showData(dataset: List<Group>) {
        val command = ShowDataCommand(dataset)
        // The strategy records the command first, even with no view attached; under AddToEndSingle
        // any earlier showData command is dropped and this one is kept for replay.
        mViewCommands.beforeApply(command)
        // With no view attached the method stops here, before afterApply, so the command stays
        // queued and restoreState delivers it once a view attaches.
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            // Marking the command as held before the call means a restore of this view will not
            // deliver the same data a second time.
            getCurrentState(view).add(command)
            view.showData(dataset)
        }
        // afterApply lets the strategy prune the queue once the command has reached the views;
        // under AddToEndSingle the command stays for later replay.
        mViewCommands.afterApply(command)
    }

    /**
     * Only the latest map data is kept, so a view that reattaches gets the current clusters rather
     * than every earlier list.
     */
    inner class SetMapDataCommand constructor(val data: List<UserClusterItem>) : ViewCommand<UsersLocationView>("setMapData", AddToEndSingleStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.setMapData(data)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun setMapData(data: List<UserClusterItem>) {
        val command = SetMapDataCommand(data)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.setMapData(data)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * Example: setUsersLoadingVisible(true) then (false) while detached leaves only the false
     * command queued, so the view reattaches with the users loader hidden.
     */
    inner class SetUsersLoadingVisibleCommand constructor(val isVisible: Boolean) : ViewCommand<UsersLocationView>("setUsersLoadingVisible", AddToEndSingleStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.setUsersLoadingVisible(isVisible)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun setUsersLoadingVisible(isVisible: Boolean) {
        val command = SetUsersLoadingVisibleCommand(isVisible)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.setUsersLoadingVisible(isVisible)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * Unlike the users loader, this command uses AddToEndStrategy, so every call is kept: true
     * then false are both replayed in order, ending hidden.
     */
    inner class SetLoadingVisibleCommand constructor(val isVisible: Boolean) : ViewCommand<UsersLocationView>("setLoadingVisible", AddToEndStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.setLoadingVisible(isVisible)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun setLoadingVisible(isVisible: Boolean) {
        val command = SetLoadingVisibleCommand(isVisible)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.setLoadingVisible(isVisible)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * Also AddToEndSingle, so replay moves the camera once, using the last cluster list sent.
     */
    inner class RefreshCameraCommand constructor(val data: List<UserClusterItem>) : ViewCommand<UsersLocationView>("refreshCamera", AddToEndSingleStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.refreshCamera(data)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun refreshCamera(data: List<UserClusterItem>) {
        val command = RefreshCameraCommand(data)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.refreshCamera(data)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * One-execution commands reach attached views once and leave the queue in afterApply. Sent
     * while detached, they wait in the queue until the next view attaches and are removed after
     * that one delivery.
     */
    inner class ScrollToPositionCommand constructor(val position: Int) : ViewCommand<UsersLocationView>("scrollToPosition", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.scrollToPosition(position)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun scrollToPosition(position: Int) {
        val command = ScrollToPositionCommand(position)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.scrollToPosition(position)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * AddToEndStrategy keeps every message, so a newly created view is shown each message queued
     * so far, in the order sent.
     */
    inner class ShowMessageCommand constructor(val message: String) : ViewCommand<UsersLocationView>("showMessage", AddToEndStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.showMessage(message)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun showMessage(message: String) {
        val command = ShowMessageCommand(message)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.showMessage(message)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * A null throwable is passed on unchanged; it is delivered once and not queued.
     */
    inner class DispatchExceptionCommand constructor(val throwable: Throwable?) : ViewCommand<UsersLocationView>("dispatchException", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.dispatchException(throwable)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun dispatchException(throwable: Throwable?) {
        val command = DispatchExceptionCommand(throwable)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.dispatchException(throwable)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * One-execution, so an animation requested while detached runs once on the next attach and not
     * on later ones.
     */
    inner class AnimatePositionCommand constructor(val toTop: Boolean) : ViewCommand<UsersLocationView>("animatePosition", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.animatePosition(toTop)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun animatePosition(toTop: Boolean) {
        val command = AnimatePositionCommand(toTop)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.animatePosition(toTop)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * The place is delivered once; name may be null and is passed through as given.
     */
    inner class OnPlaceSelectedCommand constructor(val value: Location, val name: String?) : ViewCommand<UsersLocationView>("onPlaceSelected", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.onPlaceSelected(value, name)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun onPlaceSelected(value: Location, name: String?) {
        val command = OnPlaceSelectedCommand(value, name)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.onPlaceSelected(value, name)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * No arguments to carry; the command only triggers the view's marker location fetch, once per
     * call.
     */
    inner class FetchCurrentLocationInnerForMarkerWithCheckCommand : ViewCommand<UsersLocationView>("fetchCurrentLocationInnerForMarkerWithCheck", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.fetchCurrentLocationInnerForMarkerWithCheck()
            getCurrentState(mvpView).add(this)
        }
    }
    override fun fetchCurrentLocationInnerForMarkerWithCheck() {
        val command = FetchCurrentLocationInnerForMarkerWithCheckCommand()
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.fetchCurrentLocationInnerForMarkerWithCheck()
        }
        mViewCommands.afterApply(command)
    }

    /**
     * Each call queues its own command, so two calls made while detached are both replayed on
     * attach.
     */
    inner class FindCurrentLocationWithCheckCommand : ViewCommand<UsersLocationView>("findCurrentLocationWithCheck", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.findCurrentLocationWithCheck()
            getCurrentState(mvpView).add(this)
        }
    }
    override fun findCurrentLocationWithCheck() {
        val command = FindCurrentLocationWithCheckCommand()
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.findCurrentLocationWithCheck()
        }
        mViewCommands.afterApply(command)
    }

    /**
     * The command holds the exception, so if no view is attached it stays referenced until one
     * attaches and receives it.
     */
    inner class SetResolvableApiExceptionCommand constructor(val error: ResolvableApiException) : ViewCommand<UsersLocationView>("setResolvableApiException", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.setResolvableApiException(error)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun setResolvableApiException(error: ResolvableApiException) {
        val command = SetResolvableApiExceptionCommand(error)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.setResolvableApiException(error)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * One-execution like setLocation below: a marker request made while detached is applied once
     * when a view attaches.
     */
    inner class AddMyLocationMarkerCommand constructor(val location: Location) : ViewCommand<UsersLocationView>("addMyLocationMarker", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.addMyLocationMarker(location)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun addMyLocationMarker(location: Location) {
        val command = AddMyLocationMarkerCommand(location)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.addMyLocationMarker(location)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * withAnimate travels with the location, so a replayed command animates only if the original
     * call asked for it.
     */
    inner class SetLocationCommand constructor(val location: Location, val withAnimate: Boolean) : ViewCommand<UsersLocationView>("setLocation", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: UsersLocationView) {
            mvpView.setLocation(location, withAnimate)
            getCurrentState(mvpView).add(this)
        }
    }
    override fun setLocation(location: Location, withAnimate: Boolean) {
        val command = SetLocationCommand(location, withAnimate)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.setLocation(location, withAnimate)
        }
        mViewCommands.afterApply(command)
    }
}
