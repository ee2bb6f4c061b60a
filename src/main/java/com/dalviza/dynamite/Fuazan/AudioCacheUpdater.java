/*
 * Records a finished download in a cache map and saves it at once. Each request runs on
 * IntentService's worker thread, after onCreate has put the service in the foreground through
 * AudioCacheSaver.startForeground. When no map is registered, the file's map is read, changed and
 * written back without being registered, so only the file keeps the change.
 */
package com.dalviza.dynamite.Fuazan;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache map of AUDIO_CACHE_FILENAME (the registered map, else
 * the one in its file) and writes that file, then broadcasts SAVED, or ERROR, with the extras it
 * was started with.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dalviza.dynamite.Fuazan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action, including a null one, is dropped without a broadcast.
            return;
        }
        String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.KEY");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A missing file throws FileNotFoundException here, which the catch reports as
                // ERROR.
                cache = AudioCacheMap.read(this, fileName);
            }
            // The path is set before the status, so a status listener that hears DOWNLOADED
            // already sees the new path.
            cache.setPath(key, intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even when the registered map was changed, so the file matches
            // memory at once.
            cache.write(this, fileName);
            AudioCacheSaver.broadcast(this, "com.dalviza.dynamite.Fuazan.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, "com.dalviza.dynamite.Fuazan.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }
}
