/*
 * Implements the list view by turning each call into a command object, sending it to every
 * attached view and keeping a queue of commands for views that attach later. Each command carries
 * a Moxy strategy that decides whether it stays queued: selections and scrolls run once, the
 * dataset keeps only its latest copy, and loading, message and exception calls accumulate. On
 * restore the queued commands are replayed, and each command records itself in the view's
 * current-state set so that view does not get it twice.
 */
package com.syrera.habar.location.user_settings.time

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.ViewCommands
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.getCurrentState
import com.syrera.habar.location.user_settings.LocationSharingState
import com.xwray.groupie.Group

class `ChatSettingsAccessListView$$State` : MvpViewState<ChatSettingsAccessListView>(),
    ChatSettingsAccessListView {
    /**
     * Queue shared by all methods: the view calls update it through beforeApply and afterApply,
     * and restoreState reads it.
     */
    private val mViewCommands: ViewCommands<ChatSettingsAccessListView> = ViewCommands()
    /**
     * Replays queued commands onto a view being attached or recreated. currentState is the set of
     * commands that view already holds, so reapply can skip them.
     */
    override fun restoreState(
        view: ChatSettingsAccessListView,
        currentState: Set<ViewCommand<ChatSettingsAccessListView>?>
    ) {
        // An empty queue leaves nothing to replay.
        if (mViewCommands.isEmpty) {
            return
        }
        mViewCommands.reapply(view, currentState)
    }

    /**
     * Pattern shared by all six view calls: beforeApply lets the command's strategy update the
     * queue first. Each view then receives the command, and afterApply lets the strategy drop it
     * again, as the one-shot strategy does.
     */
    override fun stateSelected(state: LocationSharingState) {
        val command = StateSelectedCommand(state)
        mViewCommands.beforeApply(command)
        // With no attached views the method stops here. The command stays queued from beforeApply
        // for the next restoreState, and afterApply is skipped.
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            // Recorded in this view's current state before the call, so restoring the same view
            // does not replay it.
            getCurrentState(view).add(command)
            view.stateSelected(state)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * Single-entry strategy: a new dataset replaces an earlier queued one, so a re-attached view
     * gets only the latest list.
     */
    override fun showData(dataset: List<out Group>) {
        val command = ShowDataCommand(dataset)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.showData(dataset)
        }
        mViewCommands.afterApply(command)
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
     * Loading, message and exception commands add to the end, so every queued call is replayed in
     * order, not just the last one.
     */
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
     * The name and strategy class passed here are what the queue uses to match commands and keep
     * or drop them.
     */
    inner class StateSelectedCommand(val state: LocationSharingState) :
        ViewCommand<ChatSettingsAccessListView>(
            "stateSelected",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(view: ChatSettingsAccessListView) {
            view.stateSelected(state)
            // Added after the view call, so a replayed command counts as delivered to this view.
            getCurrentState(view).add(this)
        }
    }

    inner class ShowDataCommand(val dataset: List<out Group>) :
        ViewCommand<ChatSettingsAccessListView>(
            "showData",
            AddToEndSingleStrategy::class.java
        ) {
        override fun apply(view: ChatSettingsAccessListView) {
            view.showData(dataset)
            getCurrentState(view).add(this)
        }
    }

    inner class ScrollToPositionCommand(val position: Int) :
        ViewCommand<ChatSettingsAccessListView>(
            "scrollToPosition",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(view: ChatSettingsAccessListView) {
            view.scrollToPosition(position)
            getCurrentState(view).add(this)
        }
    }

    inner class SetLoadingVisibleCommand(val isVisible: Boolean) :
        ViewCommand<ChatSettingsAccessListView>(
            "setLoadingVisible",
            AddToEndStrategy::class.java
        ) {
        override fun apply(view: ChatSettingsAccessListView) {
            view.setLoadingVisible(isVisible)
            getCurrentState(view).add(this)
        }
    }

    inner class ShowMessageCommand(val message: String) :
        ViewCommand<ChatSettingsAccessListView>("showMessage", AddToEndStrategy::class.java) {
        override fun apply(view: ChatSettingsAccessListView) {
            view.showMessage(message)
            getCurrentState(view).add(this)
        }
    }

    inner class DispatchExceptionCommand(val throwable: Throwable?) :
        ViewCommand<ChatSettingsAccessListView>(
            "dispatchException",
            AddToEndStrategy::class.java
        ) {
        override fun apply(view: ChatSettingsAccessListView) {
            view.dispatchException(throwable)
            getCurrentState(view).add(this)
        }
    }
}
