// Stand-in for ThinDownloadManager's DownloadRequest: what to fetch, where to write it, whether a
// partial file is resumed, and who is told about it. Its id is set when the manager accepts it.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    final Uri uri;
    Uri destinationUri;
    boolean resumable;
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    DownloadStatusListenerV1 listener;
    int id = -1;
    volatile int status = ThinDownloadManager.STATUS_PENDING;
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public Uri getDestinationURI() {
        return destinationUri;
    }

    public DownloadRequest setDownloadResumable(boolean resumable) {
        this.resumable = resumable;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        this.listener = listener;
        return this;
    }

    public int getDownloadId() {
        return id;
    }

    /** Stops the download; the listener gets onDownloadFailed with ERROR_DOWNLOAD_CANCELLED. */
    public void cancel() {
        cancelled = true;
    }
}
