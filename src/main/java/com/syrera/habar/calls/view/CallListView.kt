/*
 * Declares the call list view contract, adding a selection toggle.
 */
package com.syrera.habar.calls.view

import com.syrera.habar.base.mvp.view.BaseListView
import com.syrera.habar.calls.CallModel

interface CallListView : BaseListView<CallModel> {


    fun toggleSelection(itemsCount: Int)

}
