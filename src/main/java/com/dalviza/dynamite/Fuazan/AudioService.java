/*
 * Plays one path at a time. onStartCommand takes the path from a PLAY intent, and play prepares a
 * single reused MediaPlayer asynchronously. onPrepared starts playback once the player is ready,
 * and onDestroy releases it. The static playlist is replaced whenever the playlist manager reports
 * a load or an expansion.
 */
package com.dalviza.dynamite.Fuazan;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the URL or file path it is handed with PLAY, and holds the playlist that the
 * PlaylistManagers last loaded or expanded as the one it plays from.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    static final String ACTION_PLAY = "com.dalviza.dynamite.Fuazan.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.dalviza.dynamite.Fuazan.extra.PATH";

    /**
     * Volatile, so a playlist published from another thread is seen by later readers.
     */
    static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, so playback
        // does not resume.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
        } else {
            // reset returns a used player to the idle state, which setDataSource requires.
            player.reset();
        }
        try {
            player.setDataSource(path);
            // Preparation does not block the main thread; onPrepared starts playback when it
            // finishes.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that fails to open is only logged, and the player stays unprepared until
            // the next PLAY.
            Log.e("AudioService", "Unable to play " + path, e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            // Cleared so that a later play creates a new player instead of using the released one.
            player = null;
        }
        super.onDestroy();
    }
}
