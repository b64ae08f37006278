/*
 * Stands in for SendImageConfirmView between the presenter and the real views, and records each
 * call so it can be replayed. Each method wraps its arguments in a ViewCommand and lets
 * mViewCommands.beforeApply update the stored queue by that command's strategy. It then runs the
 * call on every attached view, adds the command to that view's current state, and calls
 * afterApply. restoreState replays the queue onto a view that attaches later.
 * AddToEndSingleStrategy keeps only the newest command of a kind, AddToEndStrategy keeps all of
 * them, and OneExecutionStateStrategy drops a command once it has run.
 */
package com.syrera.habar.chat.image

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.ViewCommands
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.getCurrentState

open class `SendImageConfirmView$$State` : MvpViewState<SendImageConfirmView>(), SendImageConfirmView {
    /**
     * Command queue shared by every attached view; its contents are what restoreState replays.
     */
    private val mViewCommands = ViewCommands<SendImageConfirmView>()

    /**
     * Passes the view's already-applied commands along, so reapply can tell which stored commands
     * this view still lacks; nothing happens while the queue is empty.
     */
    public override fun restoreState(view: SendImageConfirmView?, set: MutableSet<ViewCommand<SendImageConfirmView>>?) {
        if (!this.mViewCommands.isEmpty) {
            this.mViewCommands.reapply(view, set)
        }
    }

    override fun fillFiles(items: List<ImageFileViewModel>) {
        // The command keeps the list reference it is given. The presenter passes its own mutable
        // items, so a later replay shows the list as it is at that time.
        val command = FillFilesCommand(items)
        this.mViewCommands.beforeApply(command)
        // With no view attached, the command is only queued and afterApply is skipped, so it waits
        // for restoreState.
        if (this.mViews != null && !this.mViews.isEmpty()) {
            val iterator = this.mViews.iterator()

            while (iterator.hasNext()) {
                val view = iterator.next()
                // Recording the command as applied for this view lets restoreState skip it for the
                // same view.
                this.getCurrentState(view).add(command)
                view.fillFiles(items)
            }

            this.mViewCommands.afterApply(command)
        }
    }

    override fun loadSelectedImage(item: ImageFileViewModel) {
        // Example: selecting item A and then item B queues two calls, but AddToEndSingleStrategy
        // keeps only B's command, so a new view loads only B.
        val command = LoadSelectedImageCommand(item)
        this.mViewCommands.beforeApply(command)
        if (this.mViews != null && !this.mViews.isEmpty()) {
            val iterator = this.mViews.iterator()

            while (iterator.hasNext()) {
                val view = iterator.next()
                this.getCurrentState(view).add(command)
                view.loadSelectedImage(item)
            }

            this.mViewCommands.afterApply(command)
        }
    }

    /**
     * Example: calling exit() with no view attached leaves ExitCommand queued, because afterApply
     * is skipped; the next view to attach runs it when its state is restored.
     */
    override fun exit() {
        val command = ExitCommand()
        this.mViewCommands.beforeApply(command)
        if (this.mViews != null && !this.mViews.isEmpty()) {
            val iterator = this.mViews.iterator()

            while (iterator.hasNext()) {
                val view = iterator.next()
                this.getCurrentState(view).add(command)
                view.exit()
            }

            this.mViewCommands.afterApply(command)
        }
    }

    /**
     * The presenter calls this first, so it stays ahead of the fillFiles and loadSelectedImage
     * commands that follow it in the queue.
     */
    override fun init() {
        val command = InitCommand()
        this.mViewCommands.beforeApply(command)
        if (this.mViews != null && !this.mViews.isEmpty()) {
            val iterator = this.mViews.iterator()

            while (iterator.hasNext()) {
                val view = iterator.next()
                this.getCurrentState(view).add(command)
                view.init()
            }

            this.mViewCommands.afterApply(command)
        }
    }

    override fun exitWithResult(items: List<ImageFileViewModel>) {
        // Holds the same items reference as fillFiles. OneExecutionStateStrategy drops it after it
        // runs, so a recreated view does not exit again.
        val command = ExitWithResultCommand(items)
        this.mViewCommands.beforeApply(command)
        if (this.mViews != null && !this.mViews.isEmpty()) {
            val iterator = this.mViews.iterator()

            while (iterator.hasNext()) {
                val view = iterator.next()
                this.getCurrentState(view).add(command)
                view.exitWithResult(items)
            }

            this.mViewCommands.afterApply(command)
        }
    }

    override fun setLoadingVisible(isVisible: Boolean) {
        // AddToEndStrategy keeps every call, so a call with true and then one with false are both
        // replayed in order, and the view ends hidden.
        val command = SetLoadingVisibleCommand(isVisible)
        this.mViewCommands.beforeApply(command)
        if (this.mViews != null && !this.mViews.isEmpty()) {
            val iterator = this.mViews.iterator()

            while (iterator.hasNext()) {
                val view = iterator.next()
                this.getCurrentState(view).add(command)
                view.setLoadingVisible(isVisible)
            }

            this.mViewCommands.afterApply(command)
        }
    }

    override fun showMessage(message: String) {
        // Every message stays queued, so a view that attaches later shows all earlier messages
        // again.
        val command = ShowMessageCommand(message)
        this.mViewCommands.beforeApply(command)
        if (this.mViews != null && !this.mViews.isEmpty()) {
            val iterator = this.mViews.iterator()

            while (iterator.hasNext()) {
                val view = iterator.next()
                this.getCurrentState(view).add(command)
                view.showMessage(message)
            }

            this.mViewCommands.afterApply(command)
        }
    }

    override fun dispatchException(e: Throwable?) {
        // A null throwable is queued and passed on unchanged.
        val command = DispatchExceptionCommand(e)
        this.mViewCommands.beforeApply(command)
        if (this.mViews != null && !this.mViews.isEmpty()) {
            val iterator = this.mViews.iterator()

            while (iterator.hasNext()) {
                val view = iterator.next()
                this.getCurrentState(view).add(command)
                view.dispatchException(e)
            }

            this.mViewCommands.afterApply(command)
        }
    }

    /**
     * Each command's apply is the replay path: it calls the view and records itself in that view's
     * state, just as the live methods do.
     */
    inner class DispatchExceptionCommand(@JvmField val throwable: Throwable?) : ViewCommand<SendImageConfirmView>("dispatchException", AddToEndStrategy::class.java) {
        override fun apply(view: SendImageConfirmView) {
            view.dispatchException(this.throwable)
            getCurrentState(view).add(this)
        }
    }

    inner class ShowMessageCommand(@JvmField val message: String) : ViewCommand<SendImageConfirmView>("showMessage", AddToEndStrategy::class.java) {
        override fun apply(view: SendImageConfirmView) {
            view.showMessage(this.message)
            getCurrentState(view).add(this)
        }
    }

    inner class SetLoadingVisibleCommand(@JvmField val isVisible: Boolean) : ViewCommand<SendImageConfirmView>("setLoadingVisible", AddToEndStrategy::class.java) {
        override fun apply(view: SendImageConfirmView) {
            view.setLoadingVisible(this.isVisible)
            getCurrentState(view).add(this)
        }
    }

    /**
     * Its strategy removes it after it has been applied, so it is not replayed again.
     */
    inner class ExitWithResultCommand(@JvmField val items: List<ImageFileViewModel>) : ViewCommand<SendImageConfirmView>("exitWithResult", OneExecutionStateStrategy::class.java) {
        override fun apply(view: SendImageConfirmView) {
            view.exitWithResult(this.items)
            getCurrentState(view).add(this)
        }
    }

    inner class InitCommand : ViewCommand<SendImageConfirmView>("init", AddToEndSingleStrategy::class.java) {
        override fun apply(view: SendImageConfirmView) {
            view.init()
            getCurrentState(view).add(this)
        }
    }

    inner class ExitCommand : ViewCommand<SendImageConfirmView>("exit", OneExecutionStateStrategy::class.java) {
        override fun apply(view: SendImageConfirmView) {
            view.exit()
            getCurrentState(view).add(this)
        }
    }

    inner class LoadSelectedImageCommand(@JvmField val item: ImageFileViewModel) : ViewCommand<SendImageConfirmView>("loadSelectedImage", AddToEndSingleStrategy::class.java) {
        override fun apply(view: SendImageConfirmView) {
            view.loadSelectedImage(this.item)
            getCurrentState(view).add(this)
        }
    }

    /**
     * AddToEndSingleStrategy keeps a single FillFilesCommand, so a restored view gets one list
     * fill.
     */
    inner class FillFilesCommand(@JvmField val items: List<ImageFileViewModel>) : ViewCommand<SendImageConfirmView>("fillFiles", AddToEndSingleStrategy::class.java) {
        override fun apply(view: SendImageConfirmView) {
            view.fillFiles(this.items)
            getCurrentState(view).add(this)
        }
    }
}
