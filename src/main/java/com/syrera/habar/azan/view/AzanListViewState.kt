/*
 * Implements AzanListView as a Moxy view state. Each view call is wrapped in a command object,
 * queued in mViewCommands under its strategy, then forwarded to every attached view. When a view
 * attaches, restoreState replays the queued commands that view has not already received, so a
 * recreated screen gets back its list, settings label and loading flag. Each view's current-state
 * set records which commands it has seen. Both the direct call path and the command's apply add to
 * that set, which keeps replay from delivering a command twice.
 */
package com.syrera.habar.azan.view

import android.support.annotation.StringRes
import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.ViewCommands
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.getCurrentState
import com.syrera.habar.azan.ui_model.AzanUiModel

// Moxy resolves the view state by this generated class name.
class `AzanListView$$State` : MvpViewState<AzanListView>(), AzanListView {
    /**
     * Replays a notification-setting label; under AddToEndSingleStrategy a newer one replaces it
     * in the queue.
     */
    inner class FillNotificationSettingsCommand(@param:StringRes val notificationValueResId: Int) : ViewCommand<AzanListView>("fillNotificationSettings", AddToEndSingleStrategy::class.java) {
        override fun apply(view: AzanListView) {
            view.fillNotificationSettings(notificationValueResId)
            getCurrentState(view).add(this)
        }
    }

    /**
     * Carries the options and the selected index; OneExecutionStateStrategy removes it from the
     * queue once afterApply runs, so it is shown once rather than on every reattach.
     */
    inner class ShowNotificationSettingsCommand(val items: List<Int>, val selectedItem: Int) : ViewCommand<AzanListView>("showNotificationSettings", OneExecutionStateStrategy::class.java) {
        override fun apply(view: AzanListView) {
            view.showNotificationSettings(items, selectedItem)
            getCurrentState(view).add(this)
        }
    }

    /**
     * Stores the list reference it was given; only the newest one is kept for replay.
     */
    inner class ShowDataCommand(val newItems: List<AzanUiModel>) : ViewCommand<AzanListView>("showData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: AzanListView) {
            view.showData(newItems)
            getCurrentState(view).add(this)
        }
    }

    inner class ShowErrorCommand(val error: String) : ViewCommand<AzanListView>("showError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: AzanListView) {
            view.showError(error)
            getCurrentState(view).add(this)
        }
    }

    /**
     * AddToEndStrategy keeps every loading toggle in order, so replay walks through each show and
     * hide rather than only the last, e.g. true then false replays as true, false.
     */
    inner class SetLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<AzanListView>("setLoadingVisible", AddToEndStrategy::class.java) {
        override fun apply(view: AzanListView) {
            view.setLoadingVisible(isVisible)
            getCurrentState(view).add(this)
        }
    }

    inner class ShowMessageCommand(val message: String) : ViewCommand<AzanListView>("showMessage", AddToEndStrategy::class.java) {
        override fun apply(view: AzanListView) {
            view.showMessage(message)
            getCurrentState(view).add(this)
        }
    }

    inner class DispatchExceptionCommand(val throwable: Throwable?) : ViewCommand<AzanListView>("dispatchException", AddToEndStrategy::class.java) {
        override fun apply(view: AzanListView) {
            view.dispatchException(throwable)
            getCurrentState(view).add(this)
        }
    }

    /**
     * Queue of commands pending replay; the strategies decide what stays in it.
     */
    private var mViewCommands = ViewCommands<AzanListView>()

    /**
     * set holds the commands this view already has; reapply skips those and applies the rest, and
     * an empty queue means nothing to restore.
     */
    override fun restoreState(view: AzanListView, set: MutableSet<ViewCommand<AzanListView>>) {
        if (mViewCommands.isEmpty) return
        mViewCommands.reapply(view, set)
    }

    /**
     * Every call follows the same order: beforeApply queues the command, it is recorded for and
     * delivered to each attached view, then afterApply lets the strategy drop it.
     */
    override fun fillNotificationSettings(@StringRes notificationValueResId: Int) {
        val command = FillNotificationSettingsCommand(notificationValueResId)
        mViewCommands.beforeApply(command)
        // With no view attached the method returns before afterApply, so even a one-shot command
        // stays queued and restoreState delivers it when a view attaches.
        if (mViews == null || mViews.isEmpty()) return
        for (view in mViews) {
            // Marking the command first keeps a later restoreState from sending it to this view
            // again.
            getCurrentState(view).add(command)
            view.fillNotificationSettings(notificationValueResId)
        }
        mViewCommands.afterApply(command)
    }

    override fun showNotificationSettings(items: List<Int>, selectedItem: Int) {
        val command = ShowNotificationSettingsCommand(items, selectedItem)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) return
        for (view in mViews) {
            getCurrentState(view).add(command)
            view.showNotificationSettings(items, selectedItem)
        }
        // For this one-shot command, afterApply is where it leaves the queue.
        mViewCommands.afterApply(command)
    }

    override fun showData(list: List<AzanUiModel>) {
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
