/*
 * Gives QuickBlox entity callbacks empty success and error handlers, so a subclass overrides only
 * the one it needs.
 */
package com.syrera.habar.utils.qb.callback;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public class QBEntityCallbackImpl<T> implements QBEntityCallback<T> {
    @Override
    public void onSuccess(T result, Bundle params) {
    }

    @Override
    public void onError(QBResponseException responseException) {
    }
}
