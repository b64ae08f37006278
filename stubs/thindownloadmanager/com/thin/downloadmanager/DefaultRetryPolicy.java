// Stand-in for ThinDownloadManager's DefaultRetryPolicy: a 5 s connect/read timeout and one retry
// after an I/O failure.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    final int timeoutMs = 5000;
    final int maxRetries = 1;
}
