/*
 * resolve starts a new thread for each call and opens the URL with redirects followed. It
 * classifies the answer by status code, content type and final path. Playlist answers go through
 * firstEntry, other text answers count as no stream, and anything else yields the final URL. The
 * outcome is posted to the main looper, where exactly one of onResolved or onError runs.
 */
package com.dalviza.dynamite.Fuazan;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves a track's URL to the stream to play, off the main thread: the URL itself, after
 * redirects, or the first entry of an M3U or PLS playlist that it answers with.
 */
public final class StreamResolver {
    public interface Callback {
        void onResolved(StreamInfo response);

        void onError(String url, int errorCode);
    }

    /** The URL could not be opened or read. */
    public static final int ERROR_IO = -1;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -2;
    /** The answer holds no stream: a page, or a playlist without entries. */
    public static final int ERROR_NO_STREAM = -3;

    private StreamResolver() {
    }

    public static void resolve(final String url, final Callback callback) {
        // The handler is created on the calling thread but bound to the main looper, so callbacks
        // run on the main thread whichever thread calls resolve.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                StreamInfo info = null;
                // The code starts as ERROR_IO, so an exception before classification is reported
                // as an I/O failure.
                int errorCode = ERROR_IO;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setInstanceFollowRedirects(true);
                    try {
                        // getContentType makes the connection and fetches the response. getURL
                        // then gives the address after redirects, so a redirect to a ".pls" path
                        // is recognised by that path.
                        String type = connection.getContentType();
                        String lowerType = type != null ? type.toLowerCase() : "";
                        String path = connection.getURL().getPath().toLowerCase();
                        if (connection.getResponseCode() >= 400) {
                            errorCode = ERROR_HTTP;
                        } else if (lowerType.contains("mpegurl") || lowerType.contains("scpls")
                                || path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls")) {
                            // PLS rules are chosen by an scpls type or a .pls path. Everything
                            // else in this branch, such as an mpegurl type or a .m3u8 path, uses
                            // M3U rules.
                            String entry = firstEntry(connection, lowerType.contains("scpls") || path.endsWith(".pls"));
                            // This is set only after firstEntry returns, so a read failure keeps
                            // ERROR_IO. When an entry was found, the non-null info wins and the
                            // code is never used.
                            errorCode = ERROR_NO_STREAM;
                            info = entry != null ? new StreamInfo(entry) : null;
                        } else if (lowerType.startsWith("text/")) {
                            errorCode = ERROR_NO_STREAM;
                        } else {
                            info = new StreamInfo(connection.getURL().toString());
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    errorCode = ERROR_IO;
                }
                final StreamInfo result = info;
                final int code = errorCode;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onResolved(result);
                        } else {
                            callback.onError(url, code);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The first entry of a PLS (a FileN= line) or M3U (a line that is no comment) playlist.
     */
    private static String firstEntry(HttpURLConnection connection, boolean pls) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                // For PLS, the first line with a case-insensitive "FileN=" key and a value wins,
                // so "File1=stream.mp3" yields "stream.mp3". For M3U, it is the first non-blank
                // line not starting with "#", which skips "#EXTM3U" and "#EXTINF" lines.
                if (pls ? line.matches("(?i)file\\d+=.+") : line.length() > 0 && !line.startsWith("#")) {
                    return pls ? line.substring(line.indexOf('=') + 1).trim() : line;
                }
            }
            // Null when no line matches, which resolve reports as ERROR_NO_STREAM.
            return null;
        } finally {
            reader.close();
        }
    }
}
