/*
 * Each callback writes one info line under a single tag and does nothing else, so overriding
 * without calling super loses that line only.
 */
package com.syrera.habar.utils.qb;

import android.util.Log;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Logs every change of the chat connection; subclasses override the events they act on and call
 * super to keep the log.
 */
public class VerboseQbChatConnectionListener implements ConnectionListener {
    /**
     * The prefix lets these lines be filtered together with the app's other log output.
     */
    private static final String TAG = "#HABAR " + VerboseQbChatConnectionListener.class.getSimpleName();

    @Override
    public void connected(XMPPConnection connection) {
        Log.i(TAG, "connected()");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        Log.i(TAG, "authenticated(), resumed: " + resumed);
    }

    @Override
    public void connectionClosed() {
        Log.i(TAG, "connectionClosed()");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // Only the exception's text is logged, not its stack trace.
        Log.i(TAG, "connectionClosedOnError(): " + e);
    }

    @Override
    public void reconnectingIn(int seconds) {
        // The argument is the seconds until the next reconnection attempt.
        Log.i(TAG, "reconnectingIn(): " + seconds);
    }

    @Override
    public void reconnectionSuccessful() {
        Log.i(TAG, "reconnectionSuccessful()");
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.i(TAG, "reconnectionFailed(): " + e);
    }
}
