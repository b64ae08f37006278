package com.syrera.habar.utils.async;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background work may throw: the result goes to onResult, an exception to
 * onException, both on the main thread.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private Exception exception;

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return performInBackground(params);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (exception != null) {
            onException(exception);
        } else {
            onResult(result);
        }
    }

    public abstract Result performInBackground(Params... params) throws Exception;

    public abstract void onResult(Result result);

    public abstract void onException(Exception e);
}
