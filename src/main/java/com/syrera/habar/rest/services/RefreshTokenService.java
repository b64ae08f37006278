/*
 * Sends the same auth/sign_in request as AuthService.signIn, with the login and password stored in
 * SharedPrefsHelper, but its proxy comes from MainTransport.initWithoutHabarInterceptor instead of
 * init. The proxy is created on first use and cached in a static field.
 */
package com.syrera.habar.rest.services;

import com.syrera.habar.rest.MainTransport;
import com.syrera.habar.rest.models.HabarUser;
import com.syrera.habar.rest.models.SignInRequest;
import com.syrera.habar.utils.SharedPrefsHelper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public final class RefreshTokenService {
    private static RefreshTokenRest sService = null;

    public static Call<HabarUser> signIn() {
        final String login  = SharedPrefsHelper.getUserLogin();
        final String password = SharedPrefsHelper.getUserPassword();
        return getService().signIn(new SignInRequest(login, password));
    }

    private interface RefreshTokenRest {

        @POST("auth/sign_in")
        Call<HabarUser> signIn(
                @Body SignInRequest request
        );
    }

    private static RefreshTokenRest getService() {
        if (sService == null) {
            sService = MainTransport.INSTANCE.initWithoutHabarInterceptor(RefreshTokenRest.class);
        }
        return sService;
    }
}
