/*
 * Produces one track's local file off the main thread. start runs fetch on a new thread. fetch
 * returns the downloaded copy when that file exists; otherwise it streams item.url into a
 * "fetched" folder under the cache directory, posting status calls along the way. The file, or
 * null, is then posted to onResult. Every callback goes through the main-looper Handler and is
 * checked against the volatile cancelled flag when it runs, so cancel both stops the copy loop and
 * silences callbacks already queued.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gives a track's local file: the downloaded copy when there is one, else the track downloaded
 * into the app's cache folder. Reports progress (0..100) and errors (-1 input/output error, -3
 * refused by the server or not audio) through onStatus, then the result, on the main thread.
 */
final class Fetcher {

    interface FetchListener {
        void onResult(FetchResult result);

        void onStatus(String message, int code);
    }

    static final int ERROR_IO = -1;
    static final int ERROR_REFUSED = -3;

    private final Context context;
    private final AudioItem item;
    private final String downloadedPath;
    private final FetchListener listener;
    /**
     * Bound to the main looper, so onResult and onStatus always run on the main thread, whichever
     * thread calls post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because cancel is called on one thread while the fetch thread and main thread read
     * the flag.
     */
    private volatile boolean cancelled;

    /** downloadedPath is the audio cache's copy of the track, or null. */
    Fetcher(Context context, AudioItem item, String downloadedPath, FetchListener listener) {
        this.context = context;
        this.item = item;
        this.downloadedPath = downloadedPath;
        this.listener = listener;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = fetch();
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(new FetchResult(file));
                    }
                });
            }
        }, "Fetcher").start();
    }

    /** No more callbacks reach the listener. */
    void cancel() {
        cancelled = true;
    }

    /**
     * The flag is checked when the callback runs, not when it is queued. A cancel that comes after
     * posting but before running still drops the callback.
     */
    private void post(Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    callback.run();
                }
            }
        });
    }

    private void status(final String message, final int code) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStatus(message, code);
            }
        });
    }

    private File fetch() {
        // A downloaded copy wins without any network access; a path whose file is gone falls
        // through to a download.
        if (downloadedPath != null && new File(downloadedPath).exists()) {
            return new File(downloadedPath);
        }
        final File folder = new File(context.getCacheDir(), "fetched");
        // The file name is the URL's last path segment, so two URLs ending in the same segment
        // write to the same cache file.
        final File file = new File(folder, Uri.parse(item.url).getLastPathSegment());
        HttpURLConnection connection = null;
        try {
            folder.mkdirs();
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setRequestProperty("Accept", "audio/*");
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            // Only a 2xx response with an audio content type is accepted. For example, 404, or 200
            // with "text/html", posts ERROR_REFUSED and yields null.
            if (code < 200 || code > 299 || type == null || !type.startsWith("audio/")) {
                status("HTTP " + code + " " + type + " for " + item.url, ERROR_REFUSED);
                return null;
            }
            // getContentLength gives -1 when the length is unknown; the check below then skips
            // every progress report.
            final long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[16384];
                // A read of 0 or -1 ends the loop, and so does cancel. A cancelled download still
                // returns its partial file, but post then drops the result.
                for (int n; (n = in.read(buffer)) > 0 && !cancelled; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // The percentage uses long arithmetic before the cast: with a total of
                        // 40000, a first read of 16384 bytes gives 1638400 / 40000 = 40.
                        status(item.url, (int) (100 * done / total));
                    }
                }
            }
            return file;
        } catch (IOException e) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null to the listener.
            status(String.valueOf(e.getMessage()), ERROR_IO);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
