package com.syrera.habar.utils.qb.callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

/**
 * Takes a QuickBlox result of type T and hands the wrapped callback a result of type R: the
 * subclass converts in onSuccess. Errors go to the wrapped callback on the main thread.
 */
public abstract class QbEntityCallbackTwoTypeWrapper<T, R> implements QBEntityCallback<T> {

    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private final QBEntityCallback<R> wrappedCallback;

    public QbEntityCallbackTwoTypeWrapper(QBEntityCallback<R> callback) {
        this.wrappedCallback = callback;
    }

    @Override
    public abstract void onSuccess(T result, Bundle bundle);

    @Override
    public void onError(final QBResponseException e) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedCallback.onError(e);
            }
        });
    }
}
