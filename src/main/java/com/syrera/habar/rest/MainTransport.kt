/*
 * Builds the app's Retrofit services over three OkHttp clients, each created lazily once and then
 * shared. Only the main client handles auth: its HabarInterceptor subclass refreshes tokens
 * through RefreshTokenService, stores the new headers and broadcasts logout. Each init function
 * builds a Gson that reads Date fields as Unix seconds, then a Retrofit on the matching client and
 * base URL, and returns the proxy for the given interface. Only initGoogle leaves out the RxJava
 * call adapter.
 */
package com.syrera.habar.rest

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.syrera.habar.HabarApp
import com.syrera.habar.rest.services.RefreshTokenService
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.support.v4.content.LocalBroadcastManager
import java.io.IOException
import java.lang.reflect.Type
import java.util.Date
import java.util.concurrent.TimeUnit

object MainTransport {

    // Requests with their headers (tokens among them) and bodies go to the log only in a debuggable build.
    private val logLevel
        get() = if (HabarApp.getInstance().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) HttpLoggingInterceptor.Level.BODY
                else HttpLoggingInterceptor.Level.NONE

    /**
     * Application interceptors run in the order added. The logger therefore sees the request
     * before HabarInterceptor adds auth headers, and logs only the final response after a refresh
     * retry. The Stetho network interceptor sees every real request.
     */
    val httpClient by lazy {
       return@lazy OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(StethoInterceptor())
                .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))
                .addInterceptor(object: HabarInterceptor() {
                   // HabarInterceptor locks on this value. Because the lazy client is a single
                   // instance, refreshes triggered by concurrent 401 or 403 responses run one at a
                   // time.
                   override val httpClient: OkHttpClient
                       get() = httpClientWithoutHabarInterceptor

                    @Throws(IOException::class) override fun refreshToken(): Int {
                       // Runs the sign-in synchronously on the interceptor's thread and saves its
                       // headers first, so the retry reads the new tokens from Prefs. The caller
                       // groups the code by hundreds: 201 gives 2 and a retry, and an IOException
                       // here leaves intercept.
                       return RefreshTokenService.signIn().execute().also { saveAuthHeaders(it.raw()) }.code()
                    }

                   override fun logout() {
                       val appContext = HabarApp.getInstance().applicationContext
                       // Only receivers registered with LocalBroadcastManager for the "logout"
                       // action in this process get this. HabarInterceptor still retries the
                       // request afterwards.
                       val intent = Intent().apply { this.action = "logout" }
                       LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
                   }
               })
               .build()
    }

    /**
     * Same timeouts and logging, but no Stetho and no token handling, so a 401 reaches the caller
     * unchanged.
     */
    val httpClientWithoutHabarInterceptor by lazy {
        return@lazy OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))
                .build()
    }

    /**
     * Private and used only by initGoogle, kept apart from the API clients.
     */
    private val googleHttpClient by lazy {
        return@lazy OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))
                .build()
    }

    /**
     * Initialize transport and returns the given service
     *
     * @return initialized service
     */
    fun <T> init(service: Class<T>) : T {

        val gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, object : JsonDeserializer<Date> {
                    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date {
                        // A value of 1500000000 seconds becomes 1500000000000 ms. A null json
                        // argument gives the epoch, and a value that is not a numeric primitive
                        // throws.
                        val unixSeconds = json?.asJsonPrimitive?.asLong ?: 0L
                        return Date(unixSeconds * 1000)
                    }
                })
                .create()

        // A new Gson and Retrofit are built on each call, so callers should keep the returned
        // service rather than calling init again.
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("habar.api.url", "http://dev.backend.example:7788/api/v1/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build()

        return retrofit.create(service)
    }

    /**
     * Initialize transport without the auth interceptor and returns the given service
     *
     * @return initialized service
     */
    fun <T> initWithoutHabarInterceptor(service: Class<T>) : T {

        val gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, object : JsonDeserializer<Date> {
                    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date {
                        val unixSeconds = json?.asJsonPrimitive?.asLong ?: 0L
                        return Date(unixSeconds * 1000)
                    }
                })
                .create()

        // Uses the client without HabarInterceptor, so no stored auth headers are added and auth
        // errors are not retried.
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("habar.api.url", "http://dev.backend.example:7788/api/v1/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClientWithoutHabarInterceptor)
                .build()

        return retrofit.create(service)
    }

    fun <T> initGoogle(service: Class<T>) : T {

        val gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, object : JsonDeserializer<Date> {
                    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date {
                        val unixSeconds = json?.asJsonPrimitive?.asLong ?: 0L
                        return Date(unixSeconds * 1000)
                    }
                })
                .create()

        // The base URL comes from "habar.google.url". With no RxJava adapter, this service's
        // methods can return only Retrofit's built-in Call type.
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("habar.google.url", "https://maps.googleapis.com/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(googleHttpClient)
                .build()

        return retrofit.create(service)
    }
}
