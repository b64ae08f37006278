/*
 * Static facade over the authentication endpoints: each public method wraps its arguments in a
 * request body and returns an unexecuted Retrofit Call from a lazily created AuthRest proxy. The
 * proxy is built once through MainTransport and cached in a static field shared by every method.
 * signIn differs from the rest by reading the stored login and password from SharedPrefsHelper
 * rather than taking them as arguments.
 */
package com.syrera.habar.rest.services;

import com.syrera.habar.rest.MainTransport;
import com.syrera.habar.rest.models.AuthRequest;
import com.syrera.habar.rest.models.AuthResponse;
import com.syrera.habar.rest.models.ChangeDeviceRequest;
import com.syrera.habar.rest.models.CheckDeviceRequest;
import com.syrera.habar.rest.models.HabarUser;
import com.syrera.habar.rest.models.SignInRequest;
import com.syrera.habar.rest.models.ValidateCodeRequest;
import com.syrera.habar.utils.SharedPrefsHelper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public final class AuthService {
    /**
     * Stays null until the first getService call creates the proxy, which is reused afterwards.
     */
    private static AuthRest sService = null;
    public static Call<Void> requestCode(String login, String password) {
        return getService().requestCode(new AuthRequest(login, password));
    }

    public static Call<AuthResponse> validate(String code, String login, String password) {
        return getService().validate(new ValidateCodeRequest(code, login, password));
    }

    /**
     * Credentials are read from SharedPrefsHelper at the moment of the call, so they must already
     * have been saved before this is invoked.
     */
    public static Call<HabarUser> signIn() {
        final String login  = SharedPrefsHelper.getUserLogin();
        final String password = SharedPrefsHelper.getUserPassword();
        return getService().signIn(new SignInRequest(login, password));
    }

    public static Call<Void> changeDevice(final String deviceId) {
        return getService().changeDevice(new ChangeDeviceRequest(deviceId));
    }

    public static Call<Void> checkDevice(final String userId, final String code) {
        return getService().checkDevice(new CheckDeviceRequest(userId, code));
    }

    private interface AuthRest {
        @POST("auth/create_user")
        Call<Void> requestCode(
                @Body AuthRequest request
        );

        @POST("auth/validate")
        Call<AuthResponse> validate(
                @Body ValidateCodeRequest request
        );

        @POST("auth/sign_in")
        Call<HabarUser> signIn(
                @Body SignInRequest request
        );

        @POST("auth/change_device")
        Call<Void> changeDevice(
                @Body ChangeDeviceRequest request
        );

        @POST("auth/check_device")
        Call<Void> checkDevice(
                @Body CheckDeviceRequest request
        );
    }

    /**
     * Builds the proxy on first use; later calls return the same instance.
     */
    private static AuthRest getService() {
        if (sService == null) {
            sService = MainTransport.INSTANCE.init(AuthRest.class);
        }
        return sService;
    }
}
