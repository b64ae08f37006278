package com.syrera.habar.rest;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A callback for the app's requests; subclasses call through onResponse, which logs answers that
 * are not successful.
 */
public abstract class HabarCallback<T> implements Callback<T> {

    private static final String TAG = "#HABAR " + HabarCallback.class.getSimpleName();

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!response.isSuccessful()) {
            Log.w(TAG, call.request().url() + " answered " + response.code());
        }
    }
}
