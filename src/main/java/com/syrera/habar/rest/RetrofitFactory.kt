/*
 * Keeps two Retrofit instances, each built on the first get and reused until its public field is
 * reset to null. getInstance runs on MainTransport's token-handling client with a default Gson, so
 * Date fields do not get the Unix-seconds reading used by MainTransport's services.
 * getFileInstance uses its own client and no converter.
 */
package com.syrera.habar.rest

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.jvm.JvmField
import java.util.concurrent.TimeUnit

object RetrofitFactory {

    @JvmField
    var instance: Retrofit? = null

    @JvmField
    var fileInstance: Retrofit? = null
    val TAG = "#HABAR " + RetrofitFactory::class.java.simpleName

    private fun getHttpClient(): OkHttpClient {
        return MainTransport.httpClient
    }

    /**
     * This is a getter, so each read builds a new client. It is read only while fileInstance is
     * null, and it logs full bodies in every build.
     */
    private val fileHttpClient: OkHttpClient
        get() {
            val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
            return OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(logging)
                    .cache(null)
                    .build()
        }

    fun getInstance(): Retrofit {
        if (instance == null) {
            instance = Retrofit.Builder()
                    .baseUrl(System.getProperty("habar.api.url", "http://dev.backend.example:7788/api/v1/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .client(getHttpClient())
                    .build()
        }
        return instance!!
    }

    fun getFileInstance(): Retrofit {
        if (fileInstance == null) {
            // With no converter factory, service methods can use only Retrofit's built-in body
            // types, such as ResponseBody and RequestBody.
            fileInstance = Retrofit.Builder()
                    .baseUrl(System.getProperty("habar.api.url", "http://dev.backend.example:7788/api/v1/"))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .client(fileHttpClient)
                    .build()
        }
        return fileInstance!!
    }
}
