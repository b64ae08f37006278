// Stand-in for QuickBlox's Performer: one request to the in-process chat service (com.quickblox.chat.QBServer).
// perform() runs it on the calling thread; performAsync() does the same and hands the outcome to the callback
// on that thread.
package com.quickblox.core.server;

import android.os.Bundle;
import com.quickblox.chat.QBServer;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import java.util.concurrent.Callable;

public class Performer<T> {
    private final Callable<T> task;
    private volatile boolean canceled;

    public Performer(Callable<T> task) {
        this.task = task;
    }

    public T perform() throws QBResponseException {
        if (canceled) throw new QBResponseException("Request canceled");
        try {
            synchronized (QBServer.class) {
                return task.call();
            }
        } catch (QBResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new QBResponseException(String.valueOf(e.getMessage()));
        }
    }

    /** perform() for callers that name the result type, as in perform<QBChatDialog>(). */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public final <R> R perform(R... none) throws QBResponseException {
        return (R) perform();
    }

    public void performAsync(QBEntityCallback<T> callback) {
        T result;
        try {
            result = perform();
        } catch (QBResponseException e) {
            if (callback != null) callback.onError(e);
            return;
        }
        // A caller that wants no answer passes no callback.
        if (callback != null) callback.onSuccess(result, new Bundle());
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
