/*
 * Stands between a presenter and its attached ShareInView instances: each interface call is
 * wrapped in a command object, recorded in a shared queue, and forwarded to every attached view.
 * The queue follows each command's strategy, so a view that attaches or is recreated later gets
 * the retained commands replayed through restoreState. Each outgoing call must go through
 * beforeApply, then delivery, then afterApply, in that order, for the queue to stay consistent
 * with what views have seen.
 */
package com.syrera.habar.share.`in`

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.ViewCommands
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.getCurrentState
import com.syrera.habar.database.ChatModel
import com.xwray.groupie.Group

class `ShareInView$$State` : MvpViewState<ShareInView>(), ShareInView
{
    // Queue of commands kept for replay, shared by every public method here and by restoreState;
    // the strategies decide what stays in it.
    private var mViewCommands: ViewCommands<ShareInView> = ViewCommands()

    override fun restoreState(view: ShareInView?, currentState: MutableSet<ViewCommand<ShareInView>>?)
    {
        // With nothing queued there is nothing to replay, so the view is left untouched.
        if (mViewCommands.isEmpty())
        {
            return
        }

        // Moxy replays the queued commands in order and skips those already in currentState, so a
        // view that kept its state does not get them twice.
        mViewCommands.reapply(view, currentState)
    }

    override fun focusOnSearchView()
    {
        val viewCommand = FocusOnSearchViewCommand()
        // beforeApply lets the command's strategy edit the queue first; for
        // OneExecutionStateStrategy the command is queued so it is not lost if no view is
        // attached.
        mViewCommands.beforeApply(viewCommand)

        // With no attached view the method returns before afterApply, so the command stays queued
        // and runs when a view next attaches through restoreState.
        if (mViews == null || mViews.isEmpty())
        {
            return
        }

        for (view in mViews)
        {
            // Recording the command in the view's current state before calling it marks it as
            // seen, so a later restoreState for this view skips it.
            getCurrentState(view).add(viewCommand)
            view.focusOnSearchView()
        }

        // afterApply runs only once every attached view has the command; for a one-execution
        // command this drops it from the queue so it is not replayed.
        mViewCommands.afterApply(viewCommand)
    }

    override fun refreshCount(all: Int, selected: Int)
    {
        // AddToEndSingleStrategy replaces any earlier queued refreshCount, so after calls (10, 2)
        // then (10, 3) only (10, 3) would be replayed.
        val viewCommand = RefreshCountCommand(all, selected)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty())
        {
            return
        }

        for (view in mViews)
        {
            getCurrentState(view).add(viewCommand)
            view.refreshCount(all, selected)
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun showLoadingDialog()
    {
        val viewCommand = ShowLoadingDialogCommand()
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty())
        {
            return
        }

        for (view in mViews)
        {
            getCurrentState(view).add(viewCommand)
            view.showLoadingDialog()
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun showChatList()
    {
        val viewCommand = ShowChatListCommand()
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty())
        {
            return
        }

        for (view in mViews)
        {
            getCurrentState(view).add(viewCommand)
            view.showChatList()
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun hideLoadingDialog()
    {
        val viewCommand = HideLoadingDialogCommand()
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty())
        {
            return
        }

        for (view in mViews)
        {
            getCurrentState(view).add(viewCommand)
            view.hideLoadingDialog()
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun showChat(chat: ChatModel)
    {
        val viewCommand = ShowChatCommand(chat)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty())
        {
            return
        }

        for (view in mViews)
        {
            getCurrentState(view).add(viewCommand)
            view.showChat(chat)
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun showData(dataset: List<Group>)
    {
        // Same flow as the methods above; with AddToEndSingleStrategy only the most recent dataset
        // stays queued for replay.
        val viewCommand = ShowDataCommand(dataset)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty())
        {
            return
        }

        for (view in mViews)
        {
            getCurrentState(view).add(viewCommand)
            view.showData(dataset)
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun scrollToPosition(position: Int)
    {
        // Scrolling is one-execution, so a queued scroll is dropped once delivered and not
        // repeated when a recreated view restores.
        val viewCommand = ScrollToPositionCommand(position)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty())
        {
            return
        }

        for (view in mViews)
        {
            getCurrentState(view).add(viewCommand)
            view.scrollToPosition(position)
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun setLoadingVisible(isVisible: Boolean)
    {
        // AddToEndStrategy keeps every call, so replay repeats each visibility change in order;
        // for example true then false leaves the view hidden.
        val viewCommand = SetLoadingVisibleCommand(isVisible)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty())
        {
            return
        }

        for (view in mViews)
        {
            getCurrentState(view).add(viewCommand)
            view.setLoadingVisible(isVisible)
        }

        mViewCommands.afterApply(viewCommand)
    }

    override fun showMessage(message: String)
    {
        val viewCommand = ShowMessageCommand(message)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty())
        {
            return
        }

        for (view in mViews)
        {
            getCurrentState(view).add(viewCommand)
            view.showMessage(message)
        }

        mViewCommands.afterApply(viewCommand)
    }

    // The throwable may be null; it is passed through unchanged to each view and kept with
    // AddToEndStrategy like showMessage.
    override fun dispatchException(t: Throwable?)
    {
        val viewCommand = DispatchExceptionCommand(t)
        mViewCommands.beforeApply(viewCommand)

        if (mViews == null || mViews.isEmpty())
        {
            return
        }

        for (view in mViews)
        {
            getCurrentState(view).add(viewCommand)
            view.dispatchException(t)
        }

        mViewCommands.afterApply(viewCommand)
    }

    // Each inner command stores its call's arguments and a name plus strategy class for Moxy;
    // apply is what restoreState uses during replay.
    inner class FocusOnSearchViewCommand : ViewCommand<ShareInView>("focusOnSearchView", OneExecutionStateStrategy::class.java)
    {
        override fun apply(view: ShareInView)
        {
            view.focusOnSearchView()
            // Adding itself after the call records that this view has now seen the command,
            // mirroring the loop in the public methods.
            getCurrentState(view).add(this)
        }
    }

    inner class RefreshCountCommand(val all: Int, val selected: Int) : ViewCommand<ShareInView>("refreshCount", AddToEndSingleStrategy::class.java)
    {
        override fun apply(view: ShareInView)
        {
            view.refreshCount(all, selected)
            getCurrentState(view).add(this)
        }
    }

    inner class ShowLoadingDialogCommand : ViewCommand<ShareInView>("showLoadingDialog", OneExecutionStateStrategy::class.java)
    {
        override fun apply(view: ShareInView)
        {
            view.showLoadingDialog()
            getCurrentState(view).add(this)
        }
    }

    inner class ShowChatListCommand : ViewCommand<ShareInView>("showChatList", OneExecutionStateStrategy::class.java)
    {
        override fun apply(view: ShareInView)
        {
            view.showChatList()
            getCurrentState(view).add(this)
        }
    }

    inner class HideLoadingDialogCommand : ViewCommand<ShareInView>("hideLoadingDialog", OneExecutionStateStrategy::class.java)
    {
        override fun apply(view: ShareInView)
        {
            view.hideLoadingDialog()
            getCurrentState(view).add(this)
        }
    }

    inner class ShowChatCommand(val chat: ChatModel) : ViewCommand<ShareInView>("showChat", OneExecutionStateStrategy::class.java)
    {
        override fun apply(view: ShareInView)
        {
            view.showChat(chat)
            getCurrentState(view).add(this)
        }
    }

    inner class ShowDataCommand(val dataset: List<Group>) : ViewCommand<ShareInView>("showData", AddToEndSingleStrategy::class.java)
    {
        override fun apply(view: ShareInView)
        {
            view.showData(dataset)
            getCurrentState(view).add(this)
        }
    }

    inner class ScrollToPositionCommand(val position: Int) : ViewCommand<ShareInView>("scrollToPosition", OneExecutionStateStrategy::class.java)
    {
        override fun apply(view: ShareInView)
        {
            view.scrollToPosition(position)
            getCurrentState(view).add(this)
        }
    }

    inner class SetLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<ShareInView>("setLoadingVisible", AddToEndStrategy::class.java)
    {
        override fun apply(view: ShareInView)
        {
            view.setLoadingVisible(isVisible)
            getCurrentState(view).add(this)
        }
    }

    inner class ShowMessageCommand(val message: String) : ViewCommand<ShareInView>("showMessage", AddToEndStrategy::class.java)
    {
        override fun apply(view: ShareInView)
        {
            view.showMessage(message)
            getCurrentState(view).add(this)
        }
    }

    // The stored throwable is handed to the view as it was, null included.
    inner class DispatchExceptionCommand(val throwable: Throwable?) : ViewCommand<ShareInView>("dispatchException", AddToEndStrategy::class.java)
    {
        override fun apply(view: ShareInView)
        {
            view.dispatchException(throwable)
            getCurrentState(view).add(this)
        }
    }
}
