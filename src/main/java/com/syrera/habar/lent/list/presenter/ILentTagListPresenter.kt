/*
 * Presenter contract that loads the feed posts carrying one given tag.
 */
package com.syrera.habar.lent.list.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter

interface ILentTagListPresenter: IPresenter {

    fun loadPostsByTag(tag: String)

}
