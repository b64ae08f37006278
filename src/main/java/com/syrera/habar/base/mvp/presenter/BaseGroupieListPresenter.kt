/*
 * Presenter base for Groupie-backed lists; swipe-to-refresh does nothing unless a subclass
 * overrides it.
 */
package com.syrera.habar.base.mvp.presenter

import com.syrera.habar.base.mvp.view.BaseGroupieListView
import com.xwray.groupie.Group

open class BaseGroupieListPresenter<M: Group, V : BaseGroupieListView<*>> : BasePresenter<V>() {

    open fun onSwipeToRefresh() {
    }

}
