/*
 * Connects a user-info view to a LentUserInfoInteractor: each action starts one Rx call, applies
 * schedulers from RxUtils, and on success calls back into the view, while errors are only logged,
 * so the view gets no callback on failure.
 */
package com.syrera.habar.lent.base.presenter

import android.util.Log

import com.syrera.habar.lent.base.interactor.LentUserInfoInteractor
import com.syrera.habar.lent.base.view.ILentUserInfoView
import com.syrera.habar.lent.list.presenter.LentUserListPresenter
import com.syrera.habar.utils.RxUtils

class LentUserInfoPresenter(private val view: ILentUserInfoView): ILentUserInfoPresenter {

    companion object {
        val TAG = "#HABAR ${LentUserInfoPresenter::class.java.simpleName}"
    }

    /**
     * Each presenter creates its own interactor here instead of receiving one.
     */
    private val interactor: LentUserInfoInteractor = LentUserInfoInteractor()


    override fun loadUserInfo(idUser: Int) {
        interactor.getUserInfo(idUser)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({view.modelLoaded(it)},
                        {Log.e(TAG, it.message , it)})
    }

    /**
     * Reads myId from the interactor on every call instead of caching it.
     */
    override fun getMyId() = interactor.myId

    /**
     * Uses applySchedulers rather than the Single variant used by loadUserInfo, and logs failures
     * under LentUserListPresenter's tag.
     */
    override fun subscribe(idUser: Int) {
        interactor.subscribe(idUser)
                .compose(RxUtils.applySchedulers())
                .subscribe({ view.subscribed() },
                        { Log.e(LentUserListPresenter.TAG, it.message, it) })
    }

    /**
     * Mirrors subscribe and calls unsubscribed on the view only when the stream succeeds.
     */
    override fun unsubscribe(idUser: Int) {
        interactor.unsubscribe(idUser)
                .compose(RxUtils.applySchedulers())
                .subscribe({ view.unsubscribed() },
                        { Log.e(LentUserListPresenter.TAG, it.message, it) })
    }
}
