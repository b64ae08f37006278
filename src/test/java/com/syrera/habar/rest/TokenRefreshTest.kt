/*
 * Checks how the REST layer renews a session. signedIn() registers a number by calling AuthService
 * directly: it requests a code, validates it, keeps the credentials and signs in.
 * BackendServer.expireSessions() then invalidates the session before an AzanService call. That
 * call either succeeds after a second sign_in with a new access token, or, when sign-in is
 * refused, SplashActivity opens and the saved login is cleared.
 */
package com.syrera.habar.rest

import com.pixplicity.easyprefs.library.Prefs
import com.syrera.habar.StandIns
import com.syrera.habar.idleUntil
import com.syrera.habar.splash.SplashActivity
import com.syrera.habar.rest.services.AuthService
import com.syrera.habar.rest.services.AzanService
import com.syrera.habar.stub.server.BackendServer
import com.syrera.habar.utils.SharedPrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {
    @get:Rule
    val standIns = StandIns()

    /** Registers a number the way the code step does: validate, keep the credentials, sign in. */
    private fun signedIn() {
        val phone = "+79001112233"
        AuthService.requestCode(phone, "device-a").execute()
        // The user returned by validate is kept as the credentials that signIn uses.
        SharedPrefsHelper.saveUserCredentials(AuthService.validate(BackendServer.lastCode(phone), phone, "device-a").execute().body()!!.user)
        AuthService.signIn().execute()
    }

    @Test
    fun expiredSessionIsRenewedSilently() {
        signedIn()
        // The token from before expiry, to compare with the renewed one.
        val token = Prefs.getString("access-token", null)
        BackendServer.expireSessions()
        val response = AzanService.getAzanList().execute()
        assertEquals(200, response.code())
        assertNotEquals(token, Prefs.getString("access-token", null))
        // Two sign_in requests: one from signedIn() and one from the renewal.
        assertEquals(2, BackendServer.requests().count { it.contains("auth/sign_in") })
    }

    @Test
    fun refusedRenewalLogsOut() {
        signedIn()
        BackendServer.expireSessions()
        BackendServer.refuseSignIn(true)
        AzanService.getAzanList().execute()
        val app = RuntimeEnvironment.getApplication()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // After logout the saved login reads as an empty string.
        assertEquals("", SharedPrefsHelper.getUserLogin())
    }
}
