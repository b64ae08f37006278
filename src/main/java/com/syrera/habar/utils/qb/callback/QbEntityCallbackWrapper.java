package com.syrera.habar.utils.qb.callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

/**
 * Hands a QuickBlox result on to the wrapped callback on the main thread. Subclasses override
 * onSuccess/onError to do their own work first and call the *InMainThread methods to pass it on.
 */
public class QbEntityCallbackWrapper<T> implements QBEntityCallback<T> {

    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private final QBEntityCallback<T> wrappedCallback;

    public QbEntityCallbackWrapper(QBEntityCallback<T> callback) {
        this.wrappedCallback = callback;
    }

    @Override
    public void onSuccess(T result, Bundle bundle) {
        onSuccessInMainThread(result, bundle);
    }

    @Override
    public void onError(QBResponseException e) {
        onErrorInMainThread(e);
    }

    protected void onSuccessInMainThread(final T result, final Bundle bundle) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedCallback.onSuccess(result, bundle);
            }
        });
    }

    protected void onErrorInMainThread(final QBResponseException e) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedCallback.onError(e);
            }
        });
    }
}
