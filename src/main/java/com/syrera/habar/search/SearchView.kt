/*
 * Adds search-screen actions to the shared grouped list view: focusing the search field, opening a
 * chat, and opening a message together with its query.
 */
package com.syrera.habar.search

import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.syrera.habar.base.mvp.view.BaseGroupieListView
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageModel
import com.xwray.groupie.Group

interface SearchView: BaseGroupieListView<Group> {
  /**
   * With OneExecutionStateStrategy, these actions reach the attached views once. They are not
   * replayed after a view is recreated.
   */
  @StateStrategyType(OneExecutionStateStrategy::class)
  fun focusOnSearchView()
  @StateStrategyType(OneExecutionStateStrategy::class)
  fun navigateToChat(chat: ChatModel)
  @StateStrategyType(OneExecutionStateStrategy::class)
  fun navigateToMessage(chatModel: ChatModel, message: MessageModel, query: String)
}
