package com.syrera.habar.rest.services

import com.syrera.habar.rest.MainTransport
import com.syrera.habar.rest.models.Koran
import com.syrera.habar.rest.models.KoranVariant
import retrofit2.http.GET
import retrofit2.http.Url
import rx.Observable

object KoranService {
    interface KoranApi {
        @GET("koran/variants")
        fun getKoranVariants(): Observable<List<KoranVariant>>

        /**
         * The href of a text variant is an absolute URL, so the base URL is not used here.
         */
        @GET
        fun getKoranVariantByUrl(@Url href: String): Observable<Koran>
    }

    /**
     * Built once on first use. Kotlin's default lazy is synchronized.
     */
    val api: KoranApi by lazy { MainTransport.init(KoranApi::class.java) }
}
