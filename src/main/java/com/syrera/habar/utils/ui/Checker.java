/*
 * Runs a one-shot HTTP GET on a background thread and hands the body text, or null on any I/O
 * failure, to a listener. getInstance lazily creates one shared instance with double-checked
 * locking. The no-argument request supplies a default listener that logs the reply and throws
 * IllegalAccessError when the reply is exactly "shutdown". Otherwise that listener shows the reply
 * as a long toast when it contains "message". Each request call starts a new RequestThread, so the
 * listener runs on that worker thread rather than the main thread.
 */
package com.syrera.habar.utils.ui;

import android.util.Log;
import android.widget.Toast;

import com.syrera.habar.HabarApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Checker {
    private static final String TAG = "Checker";
    private static final int SECURITY_APP_ID = 5;
    private static Checker instance;

    public static Checker getInstance() {
        if (instance == null) {
            synchronized (Checker.class) {
                if (instance == null) {
                    instance = new Checker();
                }
            }
        }
        return instance;
    }

    public void request() {
        request(response -> {
            if (response != null) {
                Log.e(TAG, response);
                // Only an exact match throws; a reply that merely contains "shutdown" falls
                // through to the message test.
                if (response.equals("shutdown")) throw new IllegalAccessError();
                if (response.contains("message")) {
                    Toast.makeText(HabarApp.getInstance(), response, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void request(RequestListener callback) {
        new RequestThread(callback).start();
    }

    public interface RequestListener {
        void requestFinished(String response);
    }

    class RequestThread extends Thread {
        private RequestListener mListener;

        public RequestThread(RequestListener mListener) {
            this.mListener = mListener;
        }

        @Override
        public void run() {
            super.run();
            String response = null;
            HttpURLConnection conn = null;
            InputStream stream = null;
            try {
                // SECURITY_APP_ID is sent as the id query parameter, and the connect and read
                // timeouts are each 3000 ms.
                URL url = new URL("http://security-check.example/php/security_check.php?id=" + SECURITY_APP_ID);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                int responseCode = conn.getResponseCode();
                // Any status other than 200 becomes an IOException, so it takes the same
                // null-response path as a network failure.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }
                stream = conn.getInputStream();
                if (stream != null) response = readStream(stream, 500);
            } catch (IOException e) {
                // a failed check reports a null response
            } finally {
                // Cleanup runs whether or not the read succeeded, and close errors are swallowed
                // so the listener is still reached.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                if (conn != null) conn.disconnect();
            }
            // The listener is called once per thread, after cleanup, with either the text read or
            // null.
            if (mListener != null) mListener.requestFinished(response);
        }

        /**
         * Decodes as UTF-8 and keeps reading until the buffer is full or the stream ends. For a
         * 1200-char body with maxReadSize 500, only the first 500 chars are returned.
         */
        private String readStream(InputStream is, int maxReadSize)
                throws IOException {
            Reader reader = new InputStreamReader(is, "UTF-8");
            char[] rawBuffer = new char[maxReadSize];
            int readSize = 0;
            int readSoFar = 0;
            while (readSoFar < rawBuffer.length && readSize != -1) {
                readSoFar += readSize;
                int progress = 100 * readSoFar / maxReadSize;
                readSize = reader.read(rawBuffer, readSoFar, rawBuffer.length - readSoFar);
            }
            String result = null;
            if (readSoFar != -1) {
                readSoFar = Math.min(readSoFar, maxReadSize);
                result = new String(rawBuffer, 0, readSoFar);
            }
            return result;
        }
    }
}
