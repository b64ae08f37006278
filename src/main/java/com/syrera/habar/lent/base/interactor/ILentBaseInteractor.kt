/*
 * Contract for feed operations: paged loading of the whole feed or of one user's posts by offset
 * and limit, liking, disliking or unmarking a post, and subscribing to or unsubscribing from a
 * user. Post actions return single results; subscription calls return streams.
 */
package com.syrera.habar.lent.base.interactor

import com.syrera.habar.lent.base.model.LentPostsResponce
import com.syrera.habar.lent.base.model.LikeIdModel
import com.syrera.habar.lent.base.model.SubscriptionIdModel
import okhttp3.ResponseBody
import rx.Observable
import rx.Single

interface ILentBaseInteractor {

    fun loadLentPortion(offset: Int, limit: Int): Single<LentPostsResponce>

    fun loadUserPortion(userId: Int, offset: Int, limit: Int): Single<LentPostsResponce>

    fun like(idPost: Int): Single<LikeIdModel>

    fun dislike(idPost: Int): Single<LikeIdModel>

    fun removeMark(idPost: Int): Single<ResponseBody>

    fun subscribe(idUser: Int): Observable<SubscriptionIdModel>

    fun unsubscribe(idUser: Int): Observable<ResponseBody>
}
