/*
 * Stands between the presenter and any attached UserFilterView, recording each call as a command
 * before passing it on. Each method builds a command and lets the queue apply its strategy. It
 * then forwards the call to each attached view, marking the command as seen for that view, and
 * lets the queue finish with it. With no view attached, the forwarding is skipped and the command
 * stays queued, so restoreState can replay it to the next view.
 */
package com.syrera.habar.location.user_filter

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.ViewCommands
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.getCurrentState
import com.xwray.groupie.Group

class `UserFilterView$$State`: MvpViewState<UserFilterView>(), UserFilterView {

    /**
     * Queue of commands kept for replay; what it holds depends on each command's strategy.
     */
    private val mViewCommands = ViewCommands<UserFilterView>()

    override fun restoreState(view: UserFilterView, currentState: Set<ViewCommand<UserFilterView>>) {
        // Nothing was ever recorded, so there is nothing to replay.
        if (mViewCommands.isEmpty()) {
            return
        }
        // currentState holds the commands this view has already been given, which lets the queue
        // skip them instead of repeating them.
        mViewCommands.reapply(view, currentState)
    }

    override fun showColorPicker(userFilterItem: UserFilterItem) {
        val command = ShowColorPickerCommand(userFilterItem)
        // Recorded before the view check so the call survives when no view is attached.
        mViewCommands.beforeApply(command)

        // Returning here also skips afterApply, which leaves the command queued for the next view.
        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            // Marking the command as seen before calling the view keeps a later restore from
            // delivering it twice.
            getCurrentState(view).add(command)
            view.showColorPicker(userFilterItem)
        }

        // Runs only after every attached view got the call; for a one-time strategy, this is where
        // the command leaves the queue.
        mViewCommands.afterApply(command)
    }

    override fun showData(dataset: List<Group>) {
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
     * OneExecution: each error is delivered once, not replayed to a recreated view.
     */
    inner class DispatchExceptionCommand(val throwable: Throwable?):
            ViewCommand<UserFilterView>("dispatchException", OneExecutionStateStrategy::class.java) {
        /**
         * On replay, the command records itself as seen by this view after delivering the call.
         */
        override fun apply(view: UserFilterView) {
            view.dispatchException(throwable)
            getCurrentState(view).add(this)
        }
    }

    /**
     * AddToEnd keeps every message, so a restored view sees them all again, in order.
     */
    inner class ShowMessageCommand(val message: String):
            ViewCommand<UserFilterView>("showMessage", AddToEndStrategy::class.java) {
        override fun apply(view: UserFilterView) {
            view.showMessage(message)
            getCurrentState(view).add(this)
        }
    }

    /**
     * Also AddToEnd, so each loading toggle is replayed and the last one replayed sets the final
     * state.
     */
    inner class SetLoadingVisibleCommand(val isVisible: Boolean):
            ViewCommand<UserFilterView>("setLoadingVisible", AddToEndStrategy::class.java) {
        override fun apply(view: UserFilterView) {
            view.setLoadingVisible(isVisible)
            getCurrentState(view).add(this)
        }
    }

    /**
     * A scroll happens once and is not repeated on restore.
     */
    inner class ScrollToPositionCommand(val position: Int):
            ViewCommand<UserFilterView>("scrollToPosition", OneExecutionStateStrategy::class.java) {
        override fun apply(view: UserFilterView) {
            view.scrollToPosition(position)
            getCurrentState(view).add(this)
        }
    }

    /**
     * AddToEndSingle keeps only the latest showData, so a restored view gets the newest list and
     * none of the earlier ones.
     */
    inner class ShowDataCommand(val dataset: List<Group>):
            ViewCommand<UserFilterView>("showData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: UserFilterView) {
            view.showData(dataset)
            getCurrentState(view).add(this)
        }
    }

    /**
     * The picker opens once; a recreated view does not reopen it.
     */
    inner class ShowColorPickerCommand(val userFilterItem: UserFilterItem):
            ViewCommand<UserFilterView>("showColorPicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: UserFilterView) {
            view.showColorPicker(userFilterItem)
            getCurrentState(view).add(this)
        }
    }

}
