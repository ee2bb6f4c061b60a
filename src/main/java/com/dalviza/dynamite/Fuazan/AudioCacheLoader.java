/*
 * Loads one cache file into memory on IntentService's worker thread, handling one request at a
 * time. The FILENAME extra does two jobs: it names the app-private file that AudioCacheMap.read
 * parses, and it is the name the resulting map is registered under in AudioCacheService. The
 * outcome goes back as a local broadcast through AudioCacheSaver.broadcast, which copies every
 * extra of the request.
 */
package com.dalviza.dynamite.Fuazan;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new cache map and registers it under that name
 * before broadcasting LOADED; FILE_NOT_FOUND or ERROR otherwise. Each broadcast carries FILENAME
 * and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME");
        try {
            // The map is registered only after read returns. A missing or unparsable file
            // therefore leaves any map already registered under that name in place. LOADED is sent
            // only after registration, so a receiver can fetch the map at once.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            AudioCacheSaver.broadcast(this, "com.dalviza.dynamite.Fuazan.AudioCacheLoader.broadcast.LOADED", intent);
        } catch (FileNotFoundException e) {
            AudioCacheSaver.broadcast(this, "com.dalviza.dynamite.Fuazan.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, "com.dalviza.dynamite.Fuazan.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }
}
