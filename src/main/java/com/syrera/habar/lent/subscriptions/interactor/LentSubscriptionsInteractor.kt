/*
 * Fetches the current user's subscriptions from the subscription API, turns them into view models
 * and hands them to the presenter as one Rx result.
 */
package com.syrera.habar.lent.subscriptions.interactor

import com.syrera.habar.lent.base.interactor.LentBaseInteractor
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import rx.Single

class LentSubscriptionsInteractor: LentBaseInteractor (){

    companion object {
        val TAG = "#HABAR ${LentSubscriptionsInteractor::class.java.simpleName}"
    }

    /**
     * The mapped stream is converted to a Single, so it must emit exactly one list.
     */
    fun loadMySuscriptions(): Single<List<LentSubscriptionViewModel>> = subscriptionApi.getSubscriptions(myId)
            .flatMap { toSubscriptionViewModels(it) }
            .toSingle()

}
