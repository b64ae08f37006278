package com.syrera.habar.rest

import com.pixplicity.easyprefs.library.Prefs
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Http interceptor.
 * Workflow:
 * 1) if token exist set tokens to request
 * 2) make request
 * 3) if response code is auth error then
 * 3.1) refresh token
 * 3.2) if the refresh succeeded, the request is repeated with the new tokens
 * 3.3) if the refresh failed with a client error, logout (check_device responses are returned as is)
 * 3.4) otherwise the request is repeated and its result returns to app
 */
abstract class HabarInterceptor : Interceptor {

    companion object {
        private const val ACCESS_TOKEN = "access-token"
        private const val TOKEN_TYPE = "token-type"
        private const val CLIENT = "client"
        private const val EXPIRY = "expiry"
        private const val UID = "uid"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = requestProceed(chain)
        val authHeaders = authHeaders
        val hasAuthData = !authHeaders.isEmpty() && authHeaders.any { it.value != null }
        if (hasAuthData && (response.code() == 401 || response.code() == 403)) {
            synchronized(httpClient) {
                val responseRefreshToken = this.refreshToken()
                when (responseRefreshToken / 100) {
                    2 -> {
                        response.close()
                        return requestProceed(chain)
                    }
                    4 -> {
                        val segments = response.request().url().pathSegments()
                        if (segments.last() == "check_device") {
                            return response
                        } else {
                            logout()
                            response.close()
                            return requestProceed(chain)
                        }
                    }
                    else -> {
                        response.close()
                        return requestProceed(chain)
                    }
                }
            }
        }
        return response
    }

    private fun requestProceed(chain: Interceptor.Chain): Response {
        val authHeaders = authHeaders
        val hasAuthData = !authHeaders.isEmpty() && authHeaders.any { it.value != null }
        val request = if (hasAuthData) {
            val builder = chain.request().newBuilder()
            authHeaders.entries.forEach {
                it.value?.let { v -> builder.addHeader(it.key, v) }
            }
            builder.build()
        } else {
            chain.request()
        }
        return chain.proceed(request).also { saveAuthHeaders(it) }
    }

    /** Keeps the auth headers that [response] brings. */
    fun saveAuthHeaders(response: Response) {
        authHeaders.entries.forEach {
            response.header(it.key)?.let { s ->
                Prefs.putString(it.key, s)
            }
        }
    }

    private val authHeaders: HashMap<String, String>
        get() {
            return hashMapOf(
                    ACCESS_TOKEN to Prefs.getString(ACCESS_TOKEN, null),
                    TOKEN_TYPE to Prefs.getString(TOKEN_TYPE, null),
                    CLIENT to Prefs.getString(CLIENT, null),
                    EXPIRY to Prefs.getString(EXPIRY, null),
                    UID to Prefs.getString(UID, null)
            )
        }

    abstract val httpClient: OkHttpClient
    @Throws(IOException::class)
    abstract fun refreshToken(): Int

    abstract fun logout()
}
