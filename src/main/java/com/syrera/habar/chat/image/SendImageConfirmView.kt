/*
 * Declares the commands the send-confirm screen accepts, each with the Moxy strategy its replay
 * follows: init, the preview and the file list keep only their latest call, while both exits run
 * once and are not replayed.
 */
package com.syrera.habar.chat.image

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.syrera.habar.base.mvp.view.BaseView

interface SendImageConfirmView: BaseView {

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun init()

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun loadSelectedImage(item: ImageFileViewModel)

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun fillFiles(items: List<ImageFileViewModel>)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun exit()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun exitWithResult(items: List<ImageFileViewModel>)

}
