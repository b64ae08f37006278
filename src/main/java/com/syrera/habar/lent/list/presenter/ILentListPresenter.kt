/*
 * Presenter contract for the main feed; loadFirstLentPosts requests the opening page.
 */
package com.syrera.habar.lent.list.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter

interface ILentListPresenter: IPresenter {

    fun loadFirstLentPosts()
}
