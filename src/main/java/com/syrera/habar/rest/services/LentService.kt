/*
 * Retrofit declarations for three backend areas, each turned into a live client through
 * MainTransport.init on first access: the news feed (LentApi), subscriptions (SubscriptionsApi)
 * and comments (CommentsApi). Every call returns an RxJava 1 Observable, or a Single for
 * likeComment, and no request goes out until it is subscribed. Paths are relative to the base URL
 * MainTransport configures; getDetailPostInfo and updatePost take their URL per call instead.
 * Removal and unmark calls return ResponseBody, so their answer is left unparsed.
 */
package com.syrera.habar.rest.services

import com.syrera.habar.lent.base.model.CommentIdModel
import com.syrera.habar.lent.base.model.CommentLikeIdModel
import com.syrera.habar.lent.base.model.FileIdModel
import com.syrera.habar.lent.base.model.LentChildCommentCreateModel
import com.syrera.habar.lent.base.model.LentCommentCreateModel
import com.syrera.habar.lent.base.model.LentCommentModel
import com.syrera.habar.lent.base.model.LentCreateModel
import com.syrera.habar.lent.base.model.LentPostDetailModel
import com.syrera.habar.lent.base.model.LentPostModel
import com.syrera.habar.lent.base.model.LentPostsResponce
import com.syrera.habar.lent.base.model.LentSubscriptionModel
import com.syrera.habar.lent.base.model.LentTagSearchModel
import com.syrera.habar.lent.base.model.LikeIdModel
import com.syrera.habar.lent.base.model.NewsIdModel
import com.syrera.habar.lent.base.model.PublisherModel
import com.syrera.habar.lent.base.model.SubscriptionIdModel
import com.syrera.habar.lent.report.model.ReportModel
import com.syrera.habar.rest.MainTransport
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url
import rx.Observable
import rx.Single

object LentService {
    interface LentApi {
        /**
         * Pages by offset and limit; getLent() asks for the first 20 posts, and the next page is
         * getLent(20) with the same limit.
         */
        @GET("newsline/feed")
        fun getLent(@Query("offset") offset: Int = 0, @Query("limit") limit: Int = 20): Observable<LentPostsResponce>

        /**
         * The same paging, limited to the posts of one user.
         */
        @GET("newsline/user_news")
        fun getUserNews(@Query("user_id") userId: Int, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 20): Observable<LentPostsResponce>

        /**
         * Takes the relative post URL, e.g. "newsline/42".
         */
        @GET
        fun getDetailPostInfo(@Url url: String): Observable<LentPostDetailModel>

        /**
         * Like and dislike both take the post id and answer with a LikeIdModel.
         */
        @POST("newsline/like")
        fun like(@Body data: NewsIdModel): Observable<LikeIdModel>

        @POST("newsline/dislike")
        fun dislike(@Body data: NewsIdModel): Observable<LikeIdModel>

        @POST("newsline/remove_mark")
        fun removeMark(@Body data: NewsIdModel): Observable<ResponseBody>

        @POST("newsline/remove")
        fun removePost(@Body data: NewsIdModel): Observable<ResponseBody>

        /**
         * Answers with the new post's id, the same NewsIdModel that like, dislike and removePost
         * take.
         */
        @POST("newsline")
        fun createPost(@Body data: LentCreateModel): Observable<NewsIdModel>

        @PUT
        fun updatePost(@Url url: String, @Body data: LentCreateModel): Observable<NewsIdModel>

        /**
         * The thumbnail part is left out when null.
         */
        @Multipart
        @POST("newsline/files")
        fun uploadFile(@Part file: MultipartBody.Part,
                       @Part("title") title: RequestBody,
                       @Part("type") type: RequestBody,
                       @Part thumbnail: MultipartBody.Part? = null): Observable<FileIdModel>

        /**
         * Takes back an upload by the FileIdModel that uploadFile returned.
         */
        @POST("newsline/files/remove")
        fun removeUploadedFile(@Body data: FileIdModel): Observable<ResponseBody>

        @GET("newsline/tags")
        fun searchTags(@Query("search") search: String): Observable<List<LentTagSearchModel>>

        /**
         * Retrofit repeats a list query, so tags ["a", "b"] are sent as tags=a&tags=b.
         */
        @GET("newsline/by_tags")
        fun searchByTags(@Query("tags") tags: List<String>): Observable<List<LentPostModel>>

        @POST("newsline/report")
        fun report(@Body data: ReportModel): Observable<ResponseBody>
    }

    /**
     * Subscribing and unsubscribing take the same LentSubscriptionModel body.
     */
    interface SubscriptionsApi {
        @GET("subscriptions")
        fun getSubscriptions(@Query("subscriber_id") subscriberId: Int): Observable<List<PublisherModel>>

        @POST("subscriptions")
        fun createSubscription(@Body data: LentSubscriptionModel): Observable<SubscriptionIdModel>

        @POST("subscriptions/remove")
        fun removeSubscription(@Body data: LentSubscriptionModel): Observable<ResponseBody>
    }

    interface CommentsApi {
        /**
         * Root comments older than startDate, newest first, each with its first replies in childs.
         */
        @GET("comments")
        fun getComments(@Query("news_id") newsId: Int, @Query("limit") limit: Int, @Query("start_date") startDate: String? = null): Observable<List<LentCommentModel>>

        /**
         * Replies newer than startDate, oldest first.
         */
        @GET("comments/childs")
        fun getChildComments(@Query("parent_id") parentId: Int, @Query("limit") limit: Int, @Query("start_date") startDate: String): Observable<List<LentCommentModel>>

        @POST("comments")
        fun createComment(@Body data: LentCommentCreateModel): Observable<CommentIdModel>

        @POST("comments/child")
        fun createChildComment(@Body data: LentChildCommentCreateModel): Observable<CommentIdModel>

        @POST("comments/remove")
        fun removeComment(@Body data: CommentIdModel): Observable<ResponseBody>

        /**
         * The only call here that returns a Single, so callers subscribe with one success and one
         * error handler.
         */
        @POST("comments/like")
        fun likeComment(@Body data: CommentIdModel): Single<CommentLikeIdModel>

        @POST("comments/remove_mark")
        fun removeMark(@Body data: CommentIdModel): Observable<ResponseBody>
    }

    /**
     * Each api is built once on first use. Kotlin's default lazy is synchronized.
     */
    val lentApi: LentApi by lazy { MainTransport.init(LentApi::class.java) }
    /**
     * Built lazily like lentApi, through the same MainTransport.init.
     */
    val subscriptionsApi: SubscriptionsApi by lazy { MainTransport.init(SubscriptionsApi::class.java) }
    val commentsApi: CommentsApi by lazy { MainTransport.init(CommentsApi::class.java) }
}
