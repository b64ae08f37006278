/*
 * View contract that receives the loaded lent posts as view models.
 */
package com.syrera.habar.lent.list.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel

interface ILentListView : IView {
    fun lentLoaded(posts: List<LentPostViewModel>)
}
