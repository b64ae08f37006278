/*
 * Turns each view call into a Moxy command, which passes through the command queue's strategy,
 * goes to every attached view and is recorded there, so restoreState can replay the queue to a
 * view that attaches later. The strategy set on each command decides what stays in the queue.
 * showData keeps only its latest list, showError is delivered once, and the other commands pile up
 * in call order. When no view is attached, a method returns after queuing, so the command waits
 * for the next restoreState.
 */
package com.syrera.habar.calls.view

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.ViewCommands
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.getCurrentState
import com.syrera.habar.calls.CallModel

// Moxy finds the view state by the "$$State" class name, so it must stay as is.
class `CallListView$$State` : MvpViewState<CallListView>(), CallListView {

    /**
     * Shared queue of commands kept for replay; each view method adds to it through beforeApply
     * before touching any view.
     */
    private val mViewCommands = ViewCommands<CallListView>()

    /**
     * A view that attaches with nothing queued gets nothing; otherwise reapply replays the queue,
     * passing the view's current state so commands it already holds can be skipped.
     */
    override fun restoreState(view: CallListView, currentState: MutableSet<ViewCommand<CallListView>>?) {
        if (mViewCommands.isEmpty()) {
            return
        }

        mViewCommands.reapply(view, currentState)
    }

    override fun toggleSelection(itemsCount: Int) {
        val command = ToggleSelectionCommand(itemsCount)
        mViewCommands.beforeApply(command)

        // With no view attached, afterApply is skipped too, so the command stays queued as
        // beforeApply left it and is delivered on the next restoreState.
        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            // Recording the command in the view's state before calling the view marks it as
            // received, so a later restoreState does not hand it to this view again.
            getCurrentState(view).add(command)
            view.toggleSelection(itemsCount)
        }

        // afterApply lets the strategy adjust the queue once all views have the command.
        mViewCommands.afterApply(command)
    }

    override fun showData(newItems: List<CallModel>) {
        val command = ShowDataCommand(newItems)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(command)
            view.showData(newItems)
        }

        mViewCommands.afterApply(command)
    }

    override fun showError(error: String) {
        val command = ShowErrorCommand(error)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            getCurrentState(view).add(command)
            view.showError(error)
        }

        mViewCommands.afterApply(command)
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
     * AddToEndSingleStrategy drops any earlier showData from the queue, so after showData(a) then
     * showData(b) a newly attached view receives only b.
     */
    inner class ShowDataCommand internal constructor(@JvmField val newItems: List<CallModel>)
        : ViewCommand<CallListView>("showData", AddToEndSingleStrategy::class.java) {

        override fun apply(view: CallListView) {
            view.showData(newItems)
            getCurrentState(view).add(this)
        }
    }

    /**
     * AddToEndStrategy keeps every toggle, so three calls made while detached replay as three
     * toggleSelection calls, in order.
     */
    inner class ToggleSelectionCommand internal constructor(@JvmField val itemsCount: Int)
        : ViewCommand<CallListView>("toggleSelection", AddToEndStrategy::class.java) {

        override fun apply(view: CallListView) {
            view.toggleSelection(itemsCount)
            getCurrentState(view).add(this)
        }
    }

    /**
     * OneExecutionStateStrategy lets an error reach a view once, rather than being shown again on
     * each reattach.
     */
    inner class ShowErrorCommand internal constructor(@JvmField val error: String)
        : ViewCommand<CallListView>("showError", OneExecutionStateStrategy::class.java) {

        override fun apply(view: CallListView) {
            view.showError(error)
            getCurrentState(view).add(this)
        }
    }

    /**
     * Every change is kept, so true followed by false replays both and ends with the loader
     * hidden.
     */
    inner class SetLoadingVisibleCommand internal constructor(@JvmField val isVisible: Boolean)
        : ViewCommand<CallListView>("setLoadingVisible", AddToEndStrategy::class.java) {

        override fun apply(view: CallListView) {
            view.setLoadingVisible(isVisible)
            getCurrentState(view).add(this)
        }
    }

    inner class ShowMessageCommand internal constructor(@JvmField val message: String)
        : ViewCommand<CallListView>("showMessage", AddToEndStrategy::class.java) {

        override fun apply(view: CallListView) {
            view.showMessage(message)
            getCurrentState(view).add(this)
        }
    }

    /**
     * A null throwable is queued and passed on unchanged.
     */
    inner class DispatchExceptionCommand internal constructor(@JvmField val throwable: Throwable?)
        : ViewCommand<CallListView>("dispatchException", AddToEndStrategy::class.java) {

        override fun apply(view: CallListView) {
            view.dispatchException(throwable)
            getCurrentState(view).add(this)
        }
    }


}
