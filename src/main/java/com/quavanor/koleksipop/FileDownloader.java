/*
 * Downloads one URL per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast. onStartCommand runs before the queue and records cancels in a shared map
 * keyed by URI. onHandleIntent checks that map before starting and after each chunk. Data is
 * written to a ".part" file that is renamed to TO_PATH only on success and deleted on cancel or
 * error. Every broadcast carries the request's extras, so receivers can match it to their request.
 */
package com.quavanor.koleksipop;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, through a partial file renamed at the end. It broadcasts
 * DOWNLOADING, PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.quavanor.koleksipop.FileDownloader.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA = "com.quavanor.koleksipop.extra.";
    static final String PARTIAL_SUFFIX = ".part";
    /**
     * At most one PROGRESS broadcast per half second, however small the chunks are.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** When each URI was last cancelled; a request made before then is not downloaded. */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, since queued intents reach onHandleIntent only after the running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP stores Long.MAX_VALUE, which cancels every request for
            // that URI, past or future. A later cancel for the same URI overwrites the earlier
            // time.
            cancelledAt.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        // The cancel intent is still queued by the superclass; onHandleIntent returns at once when
        // it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        final Long cancelTime = cancelledAt.get(fromUri);
        // A request is cancelled when the stored time is equal to or later than its own. With a
        // cancel at 1500, a request at 1000 or 1500 is cancelled, but one at 2000 runs.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void broadcast(Intent request, String name) {
        broadcast(request, name, new Intent());
    }

    private void broadcast(Intent request, String name, Intent intent) {
        // Copies all of the request's extras, such as FROM_URI and TO_PATH, before the action is
        // set.
        intent.putExtras(request);
        intent.setAction(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        final String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as time 0, so any cancel stored for its URI at time 0
        // or later stops it.
        final long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, requestTime)) {
            broadcast(request, "CANCELLED");
            return;
        }
        broadcast(request, "DOWNLOADING");
        // The partial file sits beside the target, so the rename at the end happens within one
        // directory.
        final File partial = new File(toPath + PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                // Thrown exceptions land in the catch below, which deletes the partial file and
                // broadcasts ERROR with the message.
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the part before ";" is compared. For example, "audio/mpeg; charset=x" is
            // checked as "audio/mpeg". A missing type or a missing refusal list lets the download
            // proceed.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Refused type " + type + " for " + fromUri);
            }
            // Sent unchanged as TOTAL_BYTES, so receivers may see -1 when the server gives no
            // length.
            final long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 lets the first chunk report as soon as elapsedRealtime is at least 500
            // ms past boot.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                final byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before writing, so a cancel that arrives mid-download adds no
                    // further bytes.
                    if (isCancelled(fromUri, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    final long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcast(request, "PROGRESS", new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Rechecked after the loop, both for a break and for a cancel that arrives after the
            // last chunk.
            if (isCancelled(fromUri, requestTime)) {
                partial.delete();
                broadcast(request, "CANCELLED");
            } else if (partial.renameTo(new File(toPath))) {
                broadcast(request, "DOWNLOADED");
            } else {
                throw new IOException("Unable to store " + toPath);
            }
        } catch (IOException e) {
            // Also removes the partial file when the error happened before anything was written;
            // deleting a missing file just returns false.
            partial.delete();
            broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
