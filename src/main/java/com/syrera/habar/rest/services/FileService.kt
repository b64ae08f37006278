/*
 * Retrofit endpoint that downloads a file from a full URL and streams the body rather than
 * buffering it in memory.
 */
package com.syrera.habar.rest.services

import com.syrera.habar.rest.RetrofitFactory
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url
import rx.Observable

object FileService {

    interface Api {
        @Streaming
        @GET
        fun downloadFile(@Url fileUrl: String): Observable<Response<ResponseBody>>
    }

    /**
     * create runs on every access; nothing is cached here.
     */
    val api: Api get() {
        return RetrofitFactory.getFileInstance().create(Api::class.java)
    }


}
