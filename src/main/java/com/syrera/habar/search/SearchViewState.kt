/*
 * Stands between the presenter and the search views it drives: each SearchView call is wrapped in
 * a command object, queued in mViewCommands, and forwarded to every attached view. The queue's
 * strategy decides which commands survive, so a view that attaches later receives them through
 * restoreState. Each call runs beforeApply, then the forwarding loop, then afterApply, and this
 * order lets a strategy drop or keep a command once it has been applied.
 */
package com.syrera.habar.search

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.ViewCommands
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.getCurrentState
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageModel
import com.xwray.groupie.Group

class `SearchView$$State` : MvpViewState<SearchView>(), SearchView {
  /**
   * Commands kept for views that are not attached yet or are attached again later; each strategy
   * decides what stays in this queue.
   */
  private val mViewCommands = ViewCommands<SearchView>()

  /**
   * currentState is the set of commands this view has already received. It is passed to reapply
   * along with the queue.
   */
  override fun restoreState(view: SearchView?, currentState: MutableSet<ViewCommand<SearchView>>) {
    if (mViewCommands.isEmpty) return
    mViewCommands.reapply(view, currentState)
  }

  /**
   * beforeApply queues the command first, so it is still held when no view is attached.
   */
  override fun focusOnSearchView() {
    val command = FocusOnSearchViewCommand()
    mViewCommands.beforeApply(command)

    // With no views, the method returns before afterApply, so even a one-shot command stays queued
    // and runs once a view attaches.
    if (mViews == null || mViews.isEmpty()) return
    
    for (view in mViews) {
      // Recording the command in the view's current state marks it as delivered to that view.
      getCurrentState(view).add(command)
      view.focusOnSearchView()
    }

    // For OneExecutionStateStrategy commands, this is where they leave the queue, so they are not
    // delivered twice.
    mViewCommands.afterApply(command)
  }

  override fun navigateToChat(chat: ChatModel) {
    val command = NavigateToChatCommand(chat)
    mViewCommands.beforeApply(command)

    if (mViews == null || mViews.isEmpty()) return

    for (view in mViews) {
      getCurrentState(view).add(command)
      view.navigateToChat(chat)
    }

    mViewCommands.afterApply(command)
  }

  override fun navigateToMessage(chatModel: ChatModel, message: MessageModel, query: String) {
    val command = NavigateToMessageCommand(chatModel, message, query)
    mViewCommands.beforeApply(command)

    if (mViews == null || mViews.isEmpty()) return

    for (view in mViews) {
      getCurrentState(view).add(command)
      view.navigateToMessage(chatModel, message, query)
    }

    mViewCommands.afterApply(command)
  }

  override fun showData(dataset: List<Group>) {
    val command = ShowDataCommand(dataset)
    mViewCommands.beforeApply(command)

    if (mViews == null || mViews.isEmpty()) return

    for (view in mViews) {
      getCurrentState(view).add(command)
      view.showData(dataset)
    }

    mViewCommands.afterApply(command)
  }

  override fun scrollToPosition(position: Int) {
    val command = ScrollToPositionCommand(position)
    mViewCommands.beforeApply(command)

    if (mViews == null || mViews.isEmpty()) return

    for (view in mViews) {
      getCurrentState(view).add(command)
      view.scrollToPosition(position)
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

  inner class FocusOnSearchViewCommand :ViewCommand<SearchView>("focusOnSearchView", OneExecutionStateStrategy::class.java) {
    override fun apply(view: SearchView?) {
      view?.focusOnSearchView()
      getCurrentState(view).add(this)
    }
  }

  inner class NavigateToChatCommand(val chat: ChatModel):ViewCommand<SearchView>("navigateToChat", OneExecutionStateStrategy::class.java) {
    override fun apply(view: SearchView?) {
      view?.navigateToChat(chat)
      getCurrentState(view).add(this)
    }
  }

  inner class NavigateToMessageCommand(val chatModel: ChatModel, val message: MessageModel, val query: String):ViewCommand<SearchView>("navigateToMessage", OneExecutionStateStrategy::class.java) {
    override fun apply(view: SearchView?) {
      view?.navigateToMessage(chatModel, message, query)
      getCurrentState(view).add(this)
    }
  }

  /**
   * AddToEndSingleStrategy keeps only the latest call of this command, so a restored view gets the
   * newest result list rather than every earlier one.
   */
  inner class ShowDataCommand(val dataset: List<Group>):ViewCommand<SearchView>("showData", AddToEndSingleStrategy::class.java){
    override fun apply(view: SearchView?) {
      view?.showData(dataset)
      getCurrentState(view).add(this)
    }
  }

  inner class ScrollToPositionCommand(val position: Int):ViewCommand<SearchView>("scrollToPosition", OneExecutionStateStrategy::class.java){
    override fun apply(view: SearchView?) {
      view?.scrollToPosition(position)
      getCurrentState(view).add(this)
    }
  }

  /**
   * AddToEndStrategy appends each call, so a sequence such as true then false is replayed in that
   * order.
   */
  inner class SetLoadingVisibleCommand(val isVisible: Boolean):ViewCommand<SearchView>("setLoadingVisible", AddToEndStrategy::class.java) {
    override fun apply(view: SearchView?) {
      view?.setLoadingVisible(isVisible)
      getCurrentState(view).add(this)
    }
  }

  /**
   * Messages are appended like loading changes, so each queued message is shown again on restore.
   */
  inner class ShowMessageCommand(val message: String):ViewCommand<SearchView>("showMessage", AddToEndStrategy::class.java) {
    override fun apply(view: SearchView?) {
      view?.showMessage(message)
      getCurrentState(view).add(this)
    }
  }

  /**
   * The throwable may be null and is passed to the view unchanged.
   */
  inner class DispatchExceptionCommand(val throwable: Throwable?):ViewCommand<SearchView>("dispatchException", AddToEndStrategy::class.java) {
    override fun apply(view: SearchView?) {
      view?.dispatchException(throwable)
      getCurrentState(view).add(this)
    }
  }
}
