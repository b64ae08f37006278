/*
 * Implements the shared feed operations on top of the feed and subscription REST APIs. Each loaded
 * post passes through composeWithLocalLikesCount, which substitutes a likes count cached in
 * LentDataManager while its expiry time is still ahead and drops stale entries. Subscribing and
 * unsubscribing update LentSubscriptionsDataManager once the API emits. toSubscriptionViewModels
 * fetches each publisher's profile on IO threads and replaces that manager's list.
 */
package com.syrera.habar.lent.base.interactor

import com.syrera.habar.lent.LentDataManager
import com.syrera.habar.lent.base.model.LentPostDetailModel
import com.syrera.habar.lent.base.model.LentPostModel
import com.syrera.habar.lent.base.model.LentPostsResponce
import com.syrera.habar.lent.base.model.LentSubscriptionModel
import com.syrera.habar.lent.base.model.LikeIdModel
import com.syrera.habar.lent.base.model.NewsIdModel
import com.syrera.habar.lent.base.model.PublisherModel
import com.syrera.habar.lent.base.model.SubscriptionIdModel
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import com.syrera.habar.lent.subscriptions.LentSubscriptionsDataManager
import com.syrera.habar.rest.services.LentService
import com.syrera.habar.utils.DateUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.database.UserHelper
import com.quickblox.users.QBUsers
import okhttp3.ResponseBody
import rx.Observable
import rx.Single
import rx.schedulers.Schedulers

/**
 * Base implementation of {@link ILentBaseInteractor}.
 */
abstract class LentBaseInteractor : ILentBaseInteractor {

    companion object {
        val TAG = "#HABAR ${LentBaseInteractor::class.java.simpleName}"
    }

    protected val api = LentService.lentApi
    protected val subscriptionApi = LentService.subscriptionsApi

    /**
     * Read once at construction and sent as the subscriber id in subscription requests.
     */
    val myId = SharedPrefsHelper.getInstance().qbUserId

    val lentSubscriptionsDataManager: LentSubscriptionsDataManager = LentSubscriptionsDataManager.getInstance()
    val lentDataManager: LentDataManager = LentDataManager.getInstance()

    /**
     * Every post in the page's news list is replaced by its cache-adjusted copy before conversion.
     * With RxJava 1, toSingle errors unless the source emits exactly one item.
     */
    override fun loadLentPortion(offset: Int, limit: Int): Single<LentPostsResponce> {
        return api.getLent(offset, limit).map { responce ->
            responce.copy(news = responce.news.map { composeWithLocalLikesCount(it) })
        }.toSingle()
    }

    override fun loadUserPortion(userId: Int, offset: Int, limit: Int): Single<LentPostsResponce> {
        return api.getUserNews(userId, offset, limit).map { responce ->
            responce.copy(news = responce.news.map { composeWithLocalLikesCount(it) })
        }.toSingle()
    }

    override fun like(idPost: Int): Single<LikeIdModel> {
        return api.like(NewsIdModel(idPost)).toSingle()
    }

    override fun dislike(idPost: Int): Single<LikeIdModel> {
        return api.dislike(NewsIdModel(idPost)).toSingle()
    }

    override fun removeMark(idPost: Int): Single<ResponseBody> {
        return api.removeMark(NewsIdModel(idPost)).toSingle()
    }

    override fun subscribe(idUser: Int): Observable<SubscriptionIdModel> {
        // The data manager is updated only when the API emits and the returned Observable has been
        // subscribed; an error leaves the manager unchanged.
        return subscriptionApi.createSubscription(LentSubscriptionModel(myId, idUser)).doOnNext {
            lentSubscriptionsDataManager.wasSubscribed(idUser)
        }
    }

    override fun unsubscribe(idUser: Int): Observable<ResponseBody> {
        return subscriptionApi.removeSubscription(LentSubscriptionModel(myId, idUser)).doOnNext {
            lentSubscriptionsDataManager.wasUnsubscribed(idUser)
        }
    }

    /**
     * Each publisher becomes a deferred fetch on an IO thread that builds a view model flagged as
     * subscribed. A null formatted date or thumbnail becomes an empty string.
     */
    protected fun toSubscriptionViewModels(publishers: List<PublisherModel>): Observable<List<LentSubscriptionViewModel>>? {
        val lentSubscriptionObservables = publishers.map { model ->
            Observable.fromCallable {
                val user = QBUsers.getUser(model.publisherId).perform()
                val entry = UserHelper.convertToEntry(user)
                LentSubscriptionViewModel(user.id, user.fullName,
                        DateUtils.toLentDateFormat(model.lastUpdate) ?: "",
                        entry.thumbnailUrl ?: "", true)
            }.subscribeOn(Schedulers.io())
        }
        // zip over no sources emits nothing, so an empty list is emitted directly instead. swap is
        // still called with that empty list.
        return if (publishers.isNotEmpty()) {
            // zip waits for every fetch and emits the results in publisher order. If any fetch
            // fails, the stream errors and swap is not called.
            Observable.zip(lentSubscriptionObservables) { lentSubscriptions ->
                lentSubscriptions.toList() as List<LentSubscriptionViewModel>
            }.doOnNext { lentSubscriptions ->
                lentSubscriptionsDataManager.swap(lentSubscriptions)
            }
        } else {
            Observable.just(emptyList<LentSubscriptionViewModel>()).doOnNext { lentSubscriptions ->
                lentSubscriptionsDataManager.swap(lentSubscriptions)
            }
        }
    }

    /* Prefer the locally cached likes count while its TTL has not expired */
    protected fun composeWithLocalLikesCount(model: LentPostDetailModel): LentPostDetailModel {
        val likesCounts = lentDataManager.likesCounts
        val likesTtls = lentDataManager.likesTtls

        // For example, if post 7 has a cached count of 12 and an expiry still ahead, the copy
        // shows 12 whatever the server sent. Once the expiry has passed, the server's model is
        // returned instead.
        return if (likesCounts.indexOfKey(model.id) >= 0
                && likesTtls[model.id] > System.currentTimeMillis())
            model.copy(likes = likesCounts[model.id])
        else {
            // Clearing both entries here makes later pages use the server count; removing a
            // missing key changes nothing.
            likesCounts.remove(model.id)
            likesTtls.remove(model.id)
            model
        }
    }

    /* Prefer the locally cached likes count while its TTL has not expired */
    protected fun composeWithLocalLikesCount(model: LentPostModel): LentPostModel {
        val likesCounts = lentDataManager.likesCounts
        val likesTtls = lentDataManager.likesTtls

        // Same rule as the detail-model overload, applied to the list post model.
        return if (likesCounts.indexOfKey(model.id) >= 0
                && likesTtls[model.id] > System.currentTimeMillis())
            model.copy(likes = likesCounts[model.id])
        else {
            likesCounts.remove(model.id)
            likesTtls.remove(model.id)
            model
        }
    }
}
