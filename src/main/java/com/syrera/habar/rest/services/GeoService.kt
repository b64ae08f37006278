/*
 * Retrofit endpoints for sharing geoposition: sending the user's own position, letting a user or a
 * group of groups observe it, and fetching the positions visible for a list of chats. The api
 * instance is built by MainTransport.init on first access and then reused.
 */
package com.syrera.habar.rest.services

import com.syrera.habar.rest.MainTransport
import com.syrera.habar.rest.models.LatLngGeo
import com.syrera.habar.rest.models.ObserveGroupGeo
import com.syrera.habar.rest.models.ObserveUserGeo
import com.syrera.habar.rest.models.UserGeo
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Completable
import rx.Single

object GeoService {
    interface GeoServiceApi {
        @POST("geoposition/set")
        fun sendGeo(@Body data: LatLngGeo): Completable

        @POST("geoposition/observe") // Позволить просматривать МОЮ локацию
        fun allowObserveUserGeo(@Body data: ObserveUserGeo): Completable

        @POST("geoposition/group_observe") // Позволить просматривать МОЮ локацию для группы ГРУПП
        fun allowObserveGroupGeo(@Body data: ObserveGroupGeo): Completable

        /**
         * Retrofit sends each id in the list as its own qb_chats query parameter.
         */
        @GET("geoposition/positions") // Запросить всех разрешённых локации (?)
        fun getUserGeo(@Query("qb_chats") chatsIds: List<String>): Single<List<UserGeo>>
    }

    val api: GeoServiceApi by lazy { MainTransport.init(GeoServiceApi::class.java) }
}
