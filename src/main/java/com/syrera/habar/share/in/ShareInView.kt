/*
 * Declares the commands a presenter sends to the share-in screen, adding to the list commands of
 * BaseGroupieListView; each annotation picks how Moxy keeps a command for views attached later.
 */
package com.syrera.habar.share.`in`

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.syrera.habar.base.mvp.view.BaseGroupieListView
import com.syrera.habar.database.ChatModel
import com.xwray.groupie.Group

interface ShareInView : BaseGroupieListView<Group>
{
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun focusOnSearchView()

    /**
     * Only the latest count is kept for replay, so a recreated view shows the last totals.
     */
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun refreshCount(all: Int, selected: Int)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showLoadingDialog()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showChatList()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun hideLoadingDialog()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showChat(chat: ChatModel)
}
