/*
 * An IntentService that handles download requests one after another on its worker thread and
 * reports each step as a local broadcast. onStartCommand records a CANCEL in cancelTimes on the
 * main thread as soon as the intent arrives. onHandleIntent checks those times before connecting
 * and after each read, so a cancel can stop queued requests and the running one. A download that
 * gets through rejects non-200 answers and listed content types, streams the body into the
 * temporary file, and renames it over TO_PATH only once the whole body is read.
 */
package com.dalviza.dynamite.Fuazan;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, writing to the temporary path
 * until the download completes. Every broadcast carries back the extras it was started with.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dalviza.dynamite.Fuazan.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.dalviza.dynamite.Fuazan.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dalviza.dynamite.Fuazan.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.dalviza.dynamite.Fuazan.extra.TIMESTAMP";

    /**
     * The time of the last CANCEL for each URI; it stops every download of that URI requested
     * before it. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here and not in onHandleIntent because handling is serial:
        // otherwise a cancel queued behind a running download would only be seen after that
        // download had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request counts as cancelled when a cancel for its URI carries the same or a later time. A
     * cancel stamped 2000 stops requests stamped 1500 or 2000 but not one stamped 2500, so a fresh
     * request made after a cancel still runs.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(String action, Intent request, String errorMessage, long progressBytes, long totalBytes) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match every broadcast to its request by
        // FROM_URI and TO_PATH. The error text and byte counts are added afterwards, on top of
        // those extras.
        broadcast.putExtras(request);
        broadcast.putExtra("com.dalviza.dynamite.Fuazan.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.dalviza.dynamite.Fuazan.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.dalviza.dynamite.Fuazan.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File temp = new File(AudioCacheMap.toTempPath(target.getPath()));
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // This check comes before any network work, so a request cancelled while still queued ends
        // as CANCELLED with zero byte counts.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent, null, 0, 0);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent, null, 0, 0);
        if (!intent.getBooleanExtra("com.dalviza.dynamite.Fuazan.extra.OVERWRITE", false) && target.exists()) {
            // The file is already complete and is kept.
            broadcast(BROADCAST_DOWNLOADED, intent, null, 0, 0);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.ACCEPT_HEADER"));
            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, ends in ERROR with the code
            // and reason phrase, such as "HTTP 404 Not Found".
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcast(BROADCAST_ERROR, intent, "HTTP " + responseCode + " " + connection.getResponseMessage(), 0, 0);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dalviza.dynamite.Fuazan.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=UTF-8"
            // is matched as "text/html". A missing type or a missing list lets the body through.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                broadcast(BROADCAST_ERROR, intent, "Unacceptable content type " + contentType, 0, 0);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                // Each read of up to 16384 bytes yields one PROGRESS broadcast with the running
                // total. A 65536-byte body gives four when every read fills the buffer.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // The cancel check sits between the read and the write, so the partial
                    // temporary file is closed and removed. CANCELLED then reports only the bytes
                    // already written.
                    if (isCancelled(fromUri, timestamp)) {
                        out.close();
                        temp.delete();
                        broadcast(BROADCAST_CANCELLED, intent, null, progressBytes, totalBytes);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    broadcast(BROADCAST_PROGRESS, intent, null, progressBytes, totalBytes);
                }
            } finally {
                out.close();
                in.close();
            }
            // The old target is removed first and the finished temporary file takes its place. A
            // failed rename becomes an IOException and is handled below like a network failure.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            broadcast(BROADCAST_DOWNLOADED, intent, null, progressBytes, totalBytes);
        } catch (IOException e) {
            // Any I/O failure (connect, read or rename) removes the temporary file and reports
            // ERROR with the exception text and zero byte counts.
            temp.delete();
            broadcast(BROADCAST_ERROR, intent, e.toString(), 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
