/*
 * Handles download requests one at a time on the IntentService worker thread. A 200 response whose
 * media type is not in UNACCEPTABLE_MIME_TYPES is streamed to TO_PATH in 8 KB chunks. Each step is
 * announced by a local broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * or ERROR. Cancels are stored in cancelTimes by onStartCommand on the main thread. The worker
 * reads them before the download starts and between chunks.
 */
package com.ixlerel.dev5820.app776016;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after another. Every reply carries the
 * request's extras. A cancel intent stops the running or a queued download of its URI that was
 * requested before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app776016.FileDownloader.action.CANCEL";

    private LocalBroadcastManager broadcastManager;
    /** Cancelled URIs with the time of their cancel; written on the main thread. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel reaches the download that is running. The superclass
     * queues the cancel intent as well, and onHandleIntent skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP takes the current time, so it covers every request
                // for that URI that is already stamped.
                cancelTimes.put(uri, intent.getLongExtra("com.ixlerel.dev5820.app776016.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when its URI's cancel time is at or after the request's own
     * TIMESTAMP, which is read as 0 when absent. For example, a cancel at 2000 stops a request
     * stamped 1500 but not one stamped 2500.
     */
    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI"));
        return cancelTime != null && cancelTime >= intent.getLongExtra("com.ixlerel.dev5820.app776016.extra.TIMESTAMP", 0L);
    }

    private void reply(Intent request, String status, String errorMessage, long loaded, long total) {
        Intent intent = new Intent("com.ixlerel.dev5820.app776016.FileDownloader.broadcast." + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras() is non-null here, because onHandleIntent returns before sending any reply
        // for a request without extras.
        intent.putExtras(request.getExtras());
        if (errorMessage != null) {
            intent.putExtra("com.ixlerel.dev5820.app776016.extra.ERROR_MESSAGE", errorMessage);
        }
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.PROGRESS_BYTES", loaded);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A request cancelled while still queued replies CANCELLED with zero bytes and opens no
        // connection.
        if (isCancelled(intent)) {
            reply(intent, "CANCELLED", null, 0, 0);
            return;
        }
        String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any other status, for example 404, becomes an ERROR reply whose message is the URI
            // followed by ": HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixlerel.dev5820.app776016.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lower-cased. "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the list needs lower-case entries.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(fromUri + ": " + type);
            }
            // getContentLength returns -1 when the length is unknown, and TOTAL_BYTES is then -1
            // in every reply of this download.
            long total = connection.getContentLength();
            long loaded = 0;
            reply(intent, "DOWNLOADING", null, loaded, total);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel check comes before each write, so the chunk read at that moment is
                // dropped and no PROGRESS reply follows it.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    loaded += n;
                    reply(intent, "PROGRESS", null, loaded, total);
                }
            }
            // This is checked again after the streams close, so a cancel that came during the last
            // chunk still deletes the written file.
            if (isCancelled(intent)) {
                file.delete();
                reply(intent, "CANCELLED", null, loaded, total);
            } else {
                reply(intent, "DOWNLOADED", null, loaded, total);
            }
        } catch (IOException | RuntimeException e) {
            // A failure deletes whatever was written and reports 0 bytes. The message falls back
            // to toString when the exception has none.
            file.delete();
            reply(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString(), 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
