// Stand-in for ThinDownloadManager: runs each DownloadRequest with OkHttp on a background thread
// (a resumable one continues a partial file with a Range header) and reports status on the main
// thread. HTTP errors are reported with their status code, a cancel or pause with 1008.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs each added request on one of three daemon worker threads, keyed by an id from a counter
 * starting at 1, which query, cancel and pause look up in a shared map. Pause here is the same
 * call as cancel: it only sets the request's cancelled flag, which the worker checks before
 * starting and between 8 KB buffers. Status is set on the worker thread, and listener callbacks
 * are posted to the main looper.
 */
public class ThinDownloadManager {
    public static final int STATUS_PENDING = 1, STATUS_RUNNING = 8, STATUS_SUCCESSFUL = 16, STATUS_FAILED = 32, STATUS_NOT_FOUND = 64;
    public static final int ERROR_IO = 1001, ERROR_DOWNLOAD_CANCELLED = 1008;

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "ThinDownloadManager");
        thread.setDaemon(true);
        return thread;
    });

    public int add(DownloadRequest request) {
        request.id = ids.incrementAndGet();
        requests.put(request.id, request);
        executor.execute(() -> run(request));
        return request.id;
    }

    public int query(int id) {
        DownloadRequest request = requests.get(id);
        return request == null ? STATUS_NOT_FOUND : request.status;
    }

    public int cancel(int id) {
        DownloadRequest request = requests.get(id);
        if (request == null) return 0;
        request.cancel();
        return 1;
    }

    /** Stops the download and keeps its partial file, which a resumable request continues. */
    public int pause(int id) {
        return cancel(id);
    }

    public void cancelAll() {
        for (DownloadRequest request : requests.values()) request.cancel();
    }

    private void run(DownloadRequest request) {
        for (int attempt = 0; ; attempt++) {
            try {
                download(request);
                return;
            } catch (IOException e) {
                if (request.cancelled || attempt >= request.retryPolicy.maxRetries) {
                    fail(request, request.cancelled ? ERROR_DOWNLOAD_CANCELLED : ERROR_IO, String.valueOf(e));
                    return;
                }
            }
        }
    }

    private void download(DownloadRequest request) throws IOException {
        if (request.cancelled) {
            fail(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
            return;
        }
        request.status = STATUS_RUNNING;
        File file = new File(request.destinationUri.getPath());
        long existing = request.resumable && file.exists() ? file.length() : 0;
        Request.Builder http = new Request.Builder().url(request.uri.toString());
        if (existing > 0) http.header("Range", "bytes=" + existing + "-");
        int timeout = request.retryPolicy.timeoutMs;
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS).build();
        try (Response response = client.newCall(http.build()).execute()) {
            if (!response.isSuccessful()) {
                fail(request, response.code(), response.message());
                return;
            }
            boolean append = response.code() == 206;
            long done = append ? existing : 0;
            long length = response.body().contentLength();
            long total = length < 0 ? -1 : length + done;
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int lastProgress = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (request.cancelled) {
                        fail(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    int progress = total > 0 ? (int) (done * 100 / total) : -1;
                    if (progress != lastProgress || total <= 0) {
                        lastProgress = progress;
                        long downloaded = done;
                        post(request, l -> l.onProgress(request, total, downloaded, progress));
                    }
                }
            }
        }
        request.status = STATUS_SUCCESSFUL;
        post(request, l -> l.onDownloadComplete(request));
    }

    private void fail(DownloadRequest request, int code, String message) {
        request.status = STATUS_FAILED;
        post(request, l -> l.onDownloadFailed(request, code, message == null ? "" : message));
    }

    private interface Notice {
        void on(DownloadStatusListenerV1 listener);
    }

    private void post(DownloadRequest request, Notice notice) {
        if (request.listener != null) main.post(() -> notice.on(request.listener));
    }
}
