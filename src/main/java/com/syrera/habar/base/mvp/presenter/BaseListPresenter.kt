/*
 * Presenter base for plain-item lists; onSwipeToRefresh does nothing until a subclass overrides
 * it.
 */
package com.syrera.habar.base.mvp.presenter

import com.syrera.habar.base.mvp.view.BaseListView

open class BaseListPresenter<M, V : BaseListView<*>> : BasePresenter<V>() {

    open fun onSwipeToRefresh() {
    }

}
