/*
 * Persists a registered cache map and reports the result. onCreate puts the service in the
 * foreground. onHandleIntent runs each request on IntentService's worker thread, looks up the map
 * AudioCacheService registered under FILENAME and writes it through AudioCacheMap.write. The
 * static helpers are shared: AudioCacheUpdater uses startForeground, and the loader and updater
 * send their results through broadcast.
 */
package com.dalviza.dynamite.Fuazan;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, then broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Every service that calls startForeground here posts under this one notification id.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the cache file services go to the foreground at once.
     */
    static void startForeground(Service service) {
        // Called from onCreate, before any request is handled. This meets the platform rule that a
        // service started with startForegroundService must call startForeground promptly.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    static void broadcast(Service service, String action, Intent request) {
        Intent broadcast = new Intent(action);
        // A filter that accepts this broadcast must list CATEGORY_DEFAULT, as the activity's
        // filter does.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request travel back, so a receiver can tell which file or key the
        // result is for.
        broadcast.putExtras(request);
        // Sent through LocalBroadcastManager, so it reaches only receivers registered in this
        // process.
        LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            // A missing map takes the same path as a failed write, so the caller receives ERROR.
            if (cache == null) {
                throw new IOException("No cache map registered under " + fileName);
            }
            cache.write(this, fileName);
            broadcast(this, "com.dalviza.dynamite.Fuazan.AudioCacheSaver.broadcast.SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(this, "com.dalviza.dynamite.Fuazan.AudioCacheSaver.broadcast.ERROR", intent);
        }
    }
}
