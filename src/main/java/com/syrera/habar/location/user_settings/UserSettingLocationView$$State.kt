/*
 * Records each view call as a command, forwards it to every attached view, and keeps a command
 * queue so that a view that attaches later, or is recreated, can be brought back to the current
 * screen state. Each interface method first builds its command and lets ViewCommands apply the
 * command's strategy before delivery. It then loops over mViews, marking the command in each
 * view's current state, and finally lets ViewCommands apply the strategy after delivery. The
 * command classes carry the call arguments and replay them through apply. Each command's strategy
 * decides whether it stays in the queue for replay or is dropped after one delivery.
 */
package com.syrera.habar.location.user_settings

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.ViewCommands
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.getCurrentState
import com.xwray.groupie.Group

class `UserSettingLocationView$$State` : MvpViewState<UserSettingLocationView>(), UserSettingLocationView {
    /**
     * Queue of commands kept for replay; the methods below change it only through beforeApply and
     * afterApply.
     */
    private val mViewCommands = ViewCommands<UserSettingLocationView>()

    /**
     * Replays queued commands to a newly attached view; currentState is the set of commands this
     * view has already received, and it is passed along with the replay.
     */
    override fun restoreState(view: UserSettingLocationView, currentState: MutableSet<ViewCommand<UserSettingLocationView>>) {
        // Do not do full state restore if there are no saved commands
        if (mViewCommands.isEmpty) return
        mViewCommands.reapply(view, currentState)
    }

    /**
     * When no view is attached, the method returns after beforeApply but before afterApply, so a
     * one-shot command stays queued and is delivered when a view attaches; every method below has
     * the same early return.
     */
    override fun showSelectAccessSettingsDialog(user: UserSettingLocationItem) {
        val command = ShowSelectAccessSettingsDialogCommand(user)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            // Recording the command for this view before calling it lets a later restore tell
            // which commands the view has already seen.
            getCurrentState(view).add(command)
            view.showSelectAccessSettingsDialog(user)
        }
        mViewCommands.afterApply(command)
    }

    override fun showSelectAccessSettingsDialog(chat: ChatSettingLocationItem) {
        // Overload for a chat item; its command class uses the same command name as the user
        // overload.
        val command = ShowSelectAccessSettingsDialog1Command(chat)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.showSelectAccessSettingsDialog(chat)
        }
        mViewCommands.afterApply(command)
    }

    override fun navigateToCreateChat() {
        val command = NavigateToCreateChatCommand()
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.navigateToCreateChat()
        }
        mViewCommands.afterApply(command)
    }

    override fun showData(dataset: List<Group>) {
        // Under AddToEndSingle the queue keeps only the newest dataset, so a recreated view gets
        // the latest list rather than every earlier one.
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
        // The command is one-shot, so a recreated view does not scroll again.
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
        // AddToEnd keeps every toggle in order; if the calls were true and then false, both are
        // replayed to a recreated view, which ends with loading hidden.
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
        // AddToEnd keeps each message, so a recreated view is shown every message queued so far.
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
     * Delivered once, then dropped; a recreated view does not receive the exception again.
     */
    inner class DispatchExceptionCommand(val throwable: Throwable?) : ViewCommand<UserSettingLocationView>("dispatchException", OneExecutionStateStrategy::class.java) {
        /**
         * apply runs during replay; like the loop in dispatchException, it also adds the command
         * to the view's current state.
         */
        override fun apply(view: UserSettingLocationView) {
            view.dispatchException(throwable)
            getCurrentState(view).add(this)
        }

    }

    inner class ShowMessageCommand(val message: String) : ViewCommand<UserSettingLocationView>("showMessage", AddToEndStrategy::class.java) {
        override fun apply(view: UserSettingLocationView) {
            view.showMessage(message)
            getCurrentState(view).add(this)
        }

    }

    inner class SetLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<UserSettingLocationView>("setLoadingVisible", AddToEndStrategy::class.java) {
        override fun apply(view: UserSettingLocationView) {
            view.setLoadingVisible(isVisible)
            getCurrentState(view).add(this)
        }

    }

    inner class ScrollToPositionCommand(val position: Int) : ViewCommand<UserSettingLocationView>("scrollToPosition", OneExecutionStateStrategy::class.java) {
        override fun apply(view: UserSettingLocationView) {
            view.scrollToPosition(position)
            getCurrentState(view).add(this)
        }

    }

    inner class ShowDataCommand(val dataset: List<Group>) : ViewCommand<UserSettingLocationView>("showData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: UserSettingLocationView) {
            view.showData(dataset)
            getCurrentState(view).add(this)
        }
    }

    inner class NavigateToCreateChatCommand : ViewCommand<UserSettingLocationView>("navigateToCreateChat", OneExecutionStateStrategy::class.java) {
        override fun apply(view: UserSettingLocationView) {
            view.navigateToCreateChat()
            getCurrentState(view).add(this)
        }
    }

    inner class ShowSelectAccessSettingsDialog1Command(val chat: ChatSettingLocationItem) : ViewCommand<UserSettingLocationView>("showSelectAccessSettingsDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: UserSettingLocationView) {
            view.showSelectAccessSettingsDialog(chat)
            getCurrentState(view).add(this)
        }
    }

    inner class ShowSelectAccessSettingsDialogCommand(val user: UserSettingLocationItem) : ViewCommand<UserSettingLocationView>("showSelectAccessSettingsDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: UserSettingLocationView) {
            view.showSelectAccessSettingsDialog(user)
            getCurrentState(view).add(this)
        }
    }
}
