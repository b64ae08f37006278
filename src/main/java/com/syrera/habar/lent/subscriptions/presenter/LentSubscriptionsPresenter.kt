/*
 * Links the subscriptions screen to its interactor. Each method starts an Rx request and applies
 * the shared scheduler transformer from RxUtils. On success it reports back to the view. On
 * failure it only logs, so the view gets no callback. Subscribe and unsubscribe pass the requested
 * user id to the view instead of anything read from the response.
 */
package com.syrera.habar.lent.subscriptions.presenter

import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.lent.base.model.SubscriptionIdModel
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import com.syrera.habar.lent.subscriptions.interactor.LentSubscriptionsInteractor
import com.syrera.habar.lent.subscriptions.view.ILentSubscriptionsView
import com.syrera.habar.utils.RxUtils
import okhttp3.ResponseBody

class LentSubscriptionsPresenter(val view: ILentSubscriptionsView): AbstractPresenter(),
        ILentSubscriptionsPresenter{

    companion object {
        val TAG = "#HABAR ${LentSubscriptionsPresenter::class.java.simpleName}"
    }

    /**
     * One interactor per presenter.
     */
    private val interactor = LentSubscriptionsInteractor()

    override fun loadSubscriptions() {
        interactor.loadMySuscriptions()
                .compose(RxUtils.applySingleSchedulers<List<LentSubscriptionViewModel>>())
                .subscribe({ view.subscriptionsLoaded(it) }, { Log.e(TAG, it.message, it) })
    }

    override fun subscribe(idUser: Int) {
        // The returned subscription is discarded, so nothing here cancels the request.
        interactor.subscribe(idUser).compose(RxUtils.applySchedulers<SubscriptionIdModel>())
                .subscribe({ view.subscribed(idUser) }, { Log.e(TAG, it.message, it) })
    }

    override fun unsubscribe(idUser: Int) {
        interactor.unsubscribe(idUser).compose(RxUtils.applySchedulers<ResponseBody>())
                .subscribe({ view.unsubscribed(idUser) }, { Log.e(TAG, it.message, it) })
    }

}
