/*
 * Loads the data the main feed screen starts with as one-shot Rx Singles: the user's latest post,
 * their subscriptions and the latest feed posts. It builds on api, subscriptionApi and myId
 * inherited from LentBaseInteractor. Both post loads keep the response as it is but pass every
 * news item through composeWithLocalLikesCount. Each chain ends in toSingle, which fails unless
 * the source emits exactly one value.
 */
package com.syrera.habar.lent.main.interactor

import com.syrera.habar.lent.base.interactor.LentBaseInteractor
import com.syrera.habar.lent.base.model.LentPostsResponce
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import rx.Single

class LentMainInteractor : LentBaseInteractor() {

    companion object {
        val TAG = "#HABAR " + LentMainInteractor::class.java.simpleName
    }

    fun loadLastMyPosts(): Single<LentPostsResponce> {
        // limit = 1 asks only for the newest of the user's posts; copy keeps count and the other
        // response fields and swaps in the mapped news list.
        return api.getUserNews(myId, limit = 1)
                .map { responce -> responce.copy(news = responce.news.map { composeWithLocalLikesCount(it) }) }
                .toSingle()
    }

    fun loadLastActiveSuscriptions(): Single<List<LentSubscriptionViewModel>> {
        // flatMap lets toSubscriptionViewModels return its own stream, whose single result becomes
        // the Single's value.
        return subscriptionApi.getSubscriptions(myId)
                .flatMap { models -> toSubscriptionViewModels(models) }
                .toSingle()
    }

    fun loadLastLentPosts(): Single<LentPostsResponce> {
        // Same mapping as loadLastMyPosts, but for the general feed with up to ten posts.
        return api.getLent(limit = 10)
                .map { responce -> responce.copy(news = responce.news.map { composeWithLocalLikesCount(it) }) }
                .toSingle()
    }
}
