/*
 * Moxy view state for NamazListView. It wraps every view call in a command, keeps the command in
 * mViewCommands according to its strategy, and passes it to each attached view. Reattached views
 * get the kept commands through restoreState, minus those already in their current-state set. The
 * list uses AddToEndSingleStrategy, so only the newest showData survives, while navigation and
 * errors are one-shot.
 */
package com.syrera.habar.azan.view

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.ViewCommands
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.getCurrentState
import com.syrera.habar.utils.namaz.NamazSettings

// Moxy resolves the view state by this generated class name.
class `NamazListView$$State` : MvpViewState<NamazListView>(), NamazListView {
    /**
     * A navigation request; being one-shot, it leaves the queue after it reaches a view, so
     * recreating the screen does not navigate a second time.
     */
    inner class NavigateToAzanCommand(val namaz: NamazSettings) : ViewCommand<NamazListView>("navigateToAzan", OneExecutionStateStrategy::class.java) {
        override fun apply(view: NamazListView) {
            view.navigateToAzan(namaz)
            getCurrentState(view).add(this)
        }
    }

    /**
     * A newer showData removes this one from the queue, so replay shows only the current list; two
     * loads replay as a single call with the second list.
     */
    inner class ShowDataCommand(val newItems: List<NamazSettings>) : ViewCommand<NamazListView>("showData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: NamazListView) {
            view.showData(newItems)
            getCurrentState(view).add(this)
        }
    }

    /**
     * Errors are one-shot as well, so a reattached screen does not show an old error.
     */
    inner class ShowErrorCommand(val error: String) : ViewCommand<NamazListView>("showError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: NamazListView) {
            view.showError(error)
            getCurrentState(view).add(this)
        }
    }

    /**
     * Loading toggles accumulate; replay repeats each in order and ends on the last value.
     */
    inner class SetLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<NamazListView>("setLoadingVisible", AddToEndStrategy::class.java) {
        override fun apply(view: NamazListView) {
            view.setLoadingVisible(isVisible)
            getCurrentState(view).add(this)
        }
    }

    /**
     * Messages also accumulate, so each queued one is shown to a newly attached view that has not
     * received it.
     */
    inner class ShowMessageCommand(val message: String) : ViewCommand<NamazListView>("showMessage", AddToEndStrategy::class.java) {
        override fun apply(view: NamazListView) {
            view.showMessage(message)
            getCurrentState(view).add(this)
        }
    }

    /**
     * throwable may be null and is passed on as is.
     */
    inner class DispatchExceptionCommand(val throwable: Throwable?) : ViewCommand<NamazListView>("dispatchException", AddToEndStrategy::class.java) {
        override fun apply(view: NamazListView) {
            view.dispatchException(throwable)
            getCurrentState(view).add(this)
        }
    }

    /**
     * Holds what a future view should receive; in this class it changes only through beforeApply,
     * afterApply and reapply.
     */
    private var mViewCommands = ViewCommands<NamazListView>()

    /**
     * Receives the commands this view already holds; those are skipped during reapply.
     */
    override fun restoreState(view: NamazListView, set: MutableSet<ViewCommand<NamazListView>>) {
        if (mViewCommands.isEmpty) return
        mViewCommands.reapply(view, set)
    }

    /**
     * settings is forwarded unchanged; the command is recorded for each view before navigateToAzan
     * is called on it.
     */
    override fun navigateToAzan(settings: NamazSettings) {
        val command = NavigateToAzanCommand(settings)
        mViewCommands.beforeApply(command)
        // If no screen is attached, the navigation waits in the queue and fires on the next
        // restoreState.
        if (mViews == null || mViews.isEmpty()) return
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.navigateToAzan(settings)
        }
        // Here the one-shot strategy removes the navigation from the queue.
        mViewCommands.afterApply(command)
    }

    override fun showData(list: List<NamazSettings>) {
        val command = ShowDataCommand(list)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) return
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.showData(list)
        }
        mViewCommands.afterApply(command)
    }

    override fun showError(error: String) {
        val command = ShowErrorCommand(error)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) return
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.showError(error)
        }
        mViewCommands.afterApply(command)
    }

    override fun setLoadingVisible(isVisible: Boolean) {
        val command = SetLoadingVisibleCommand(isVisible)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) return
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.setLoadingVisible(isVisible)
        }
        mViewCommands.afterApply(command)
    }

    override fun showMessage(message: String) {
        val command = ShowMessageCommand(message)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) return
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.showMessage(message)
        }
        mViewCommands.afterApply(command)
    }

    override fun dispatchException(throwable: Throwable?) {
        val command = DispatchExceptionCommand(throwable)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) return
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.dispatchException(throwable)
        }
        mViewCommands.afterApply(command)
    }

}
