/*
 * Shows the current playlist's tracks in a two-column grid and ties together the playlist manager,
 * the audio cache and the player service. onCreate registers for playlist broadcasts, starts and
 * binds AudioCacheService, then asks the playlist manager to load PLAYLIST_FILENAME. If no
 * playlist is found, one is expanded from resources and saved; a loaded or expanded playlist
 * refills the grid. A tap resolves the track's stream and plays either the cached copy or the
 * stream through AudioService. A long press reads tags on a worker thread and hands the result to
 * the main thread through handler, where the nested callbacks fill the track fields and show the
 * info dialog.
 */
package com.dalviza.dynamite.Fuazan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a grid. Tapping a track plays it, a long
 * press shows its info.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Passed to the playlist manager as the file to load and, after expanding, the file to save
     * to.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Becomes the cache service's active file as soon as the binding connects.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache.json";
    /**
     * These ids are passed to showDialog and matched in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_TRACK_INFO = 3;
    /**
     * Prefix of the extra names that the EXPAND request carries.
     */
    private static final String PLAYLIST_EXTRA = "com.dalviza.dynamite.Fuazan.PlaylistManager.extra.";

    /**
     * Set by PlayResolvedStream.onError to the url whose resolution failed with ERROR_IO or
     * ERROR_NO_STREAM.
     */
    String errorUrl;
    /**
     * The fields from trackTitle to trackInfoText describe the track in the info dialog. They are
     * set only on the main thread, by ShowTrackInfo and ShowTrackWithoutInfo.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoShown;
    String trackInfoText = "";
    /**
     * The retriever of the running track info lookup, released once its result is shown.
     */
    volatile MediaMetadataRetriever trackInfoRetriever;
    /**
     * Null until the binding connects and again after disconnection. When it is null, playResolved
     * plays the stream without the cache.
     */
    AudioCacheManager audioCache;
    /**
     * Backs the adapter and changes only on the main thread, where local broadcasts are delivered.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Created with the activity on the main thread, so its posted tasks run there.
     */
    private final Handler handler = new Handler();
    private TrackAdapter adapter;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to a ServiceBinder whose getService returns the cache manager.
            // The active file is set before any other call.
            audioCache = ((ServiceBinder<? extends AudioCacheManager>) service).getService();
            audioCache.setActiveFile(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because the action names start with the manager's prefix.
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the other branch.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandShippedPlaylist();
            } else {
                // Cleared before refilling so the grid mirrors the current playlist; a null
                // playlist leaves the grid empty.
                tracks.clear();
                Playlist playlist = Audioplayer_1602126761_970cb378d8_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    tracks.addAll(playlist.tracks);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView grid = (RecyclerView) findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new TrackAdapter();
        grid.setAdapter(adapter);

        String prefix = Audioplayer_1602126761_970cb378d8_PlaylistManager.getPrefix();
        // The receiver is registered before the load request below, so the result broadcast cannot
        // arrive before anyone listens.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // Results are broadcast with CATEGORY_DEFAULT, and a filter matches only if it lists every
        // category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Intent cache = new Intent("com.dalviza.dynamite.Fuazan.AudioCache.action.START", null, this, AudioCacheService.class);
        // Started as well as bound, so the cache service keeps running after unbindService until
        // it is stopped.
        startService(cache);
        bindService(cache, cacheConnection, BIND_AUTO_CREATE);
        // The result comes back as one of the three broadcasts registered above.
        startService(Audioplayer_1602126761_970cb378d8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Undoes the registration and the binding made in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no saved playlist, a new one is expanded from the shipped arrays and saved.
     */
    private void expandShippedPlaylist() {
        // A new playlist, named after the package and the app name, becomes current before the
        // EXPAND request is sent.
        Audioplayer_1602126761_970cb378d8_PlaylistManager.setCurrentPlaylist(
                new Playlist(getPackageName(), getString(R.string.app_name)));
        Intent expand = new Intent(Audioplayer_1602126761_970cb378d8_PlaylistManager.getPrefix() + "action.EXPAND",
                null, this, Audioplayer_1602126761_970cb378d8_PlaylistManager.class);
        // The four array resources supply files, titles, descriptions and track types. Because
        // SAVE_AFTER_EXPANDING is true, the manager also saves the result to PLAYLIST_FILENAME.
        expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    void play(AudioItem item) {
        // Resolution may finish later. The callback keeps the item so the cache lookup uses the
        // track's own path.
        StreamResolver.resolve(item.path, new PlayResolvedStream(this, item));
    }

    /**
     * Plays the cached file when the cache holds the track, else the resolved stream, and has a
     * file track downloaded for next time.
     */
    static void playResolved(AudioplayerActivity activity, AudioItem item, StreamInfo info) {
        // Starts as the resolved url and becomes the cached file's path only on a cache hit. For
        // example, a ready item for "a.mp3" plays its cached copy even though a url was resolved.
        String path = info.url;
        AudioCacheManager cache = activity.audioCache;
        // The track's path is the cache key, both for this lookup and for the download request.
        if (cache != null && cache.isReady(item.path)) {
            path = cache.getItemPath(item.path);
        } else if (cache != null && !item.isLiveStream()) {
            // Only a non-live track is requested, and this play still uses the stream url; the
            // cached copy is used from the next play on.
            cache.requestDownload(item.path);
        }
        // AudioService receives one path and plays it, replacing whatever it was playing.
        activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, path));
    }

    /**
     * Reads the track's tags off the main thread while the reading dialog shows; a live stream
     * has none.
     */
    void showTrackInfo(final AudioItem item) {
        // Shown first; every outcome below removes it on the main thread.
        showDialog(DIALOG_READING_TRACK_INFO);
        if (item.isLiveStream()) {
            // Posted rather than run directly, so a live stream takes the same main-thread route
            // as a lookup result.
            handler.post(new ShowTrackWithoutInfo(this, item));
            return;
        }
        final TrackInfoCallback callback = new ShowTrackInfo(this, item);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Published through the volatile field so the main thread can release the
                // retriever when it shows the result.
                trackInfoRetriever = retriever;
                try {
                    // setDataSource throws IllegalArgumentException, a RuntimeException, for a
                    // source it cannot open.
                    retriever.setDataSource(item.path, new HashMap<String, String>());
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // A TrackInfo is built if any of the three tags is present; for example, only
                    // an artist gives a TrackInfo with null album and genre. With no tags the
                    // result is null, which ShowTrackInfo turns into empty fields.
                    final TrackInfo info = artist == null && album == null && genre == null
                            ? null : new TrackInfo(artist, album, genre);
                    // Dialogs and activity fields are changed only on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // On failure the retriever is released here, on the worker thread; on success
                    // ShowTrackInfo releases it.
                    releaseTrackInfoRetriever(AudioplayerActivity.this);
                    handler.post(new ShowTrackInfoError(AudioplayerActivity.this));
                }
            }
        }).start();
    }

    /**
     * Composes the track info dialog's text from the track fields that have a value.
     */
    static void composeTrackInfoText(AudioplayerActivity activity) {
        // Labels are matched to values by position, so the array needs at least five entries.
        String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
        String[] values = {activity.trackArtist, activity.trackAlbum, activity.trackGenre,
                activity.trackComment, activity.trackPath};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Null and empty values are left out. For example, a live stream yields only its path
            // line: labels[4], then ": ", then the path.
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // trim drops the final newline; with no values the text is empty.
        activity.trackInfoText = text.toString().trim();
    }

    /**
     * Removes the old track info dialog so that it is built anew with the new track.
     */
    static void removeTrackInfoDialog(AudioplayerActivity activity) {
        // Without removal, showDialog would reuse the dialog built earlier and show the previous
        // track's title and text.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Ends the finished lookup by releasing its retriever.
     */
    static void releaseTrackInfoRetriever(AudioplayerActivity activity) {
        // The field is read and cleared before releasing, so a second call finds null and does
        // nothing.
        MediaMetadataRetriever retriever = activity.trackInfoRetriever;
        activity.trackInfoRetriever = null;
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                // The lookup is over either way.
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            // The title and message are fixed when the dialog is built, which is why
            // removeTrackInfoDialog runs before each show.
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * A static class holding an explicit activity reference; it carries the item from play to
     * playResolved.
     */
    static final class PlayResolvedStream implements StreamResolver.Callback {
        final AudioplayerActivity activity;
        final AudioItem item;

        PlayResolvedStream(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResolved(StreamInfo response) {
            // The resolved stream is passed on together with the item it was requested for.
            playResolved(activity, item, response);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only ERROR_IO and ERROR_NO_STREAM record the failing url in errorUrl. Every other
            // code is ignored.
            switch (errorCode) {
            case StreamResolver.ERROR_IO:
            case StreamResolver.ERROR_NO_STREAM:
                activity.errorUrl = url;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs on the main thread through handler with the lookup result, which may be null.
     */
    static final class ShowTrackInfo implements TrackInfoCallback {
        final AudioplayerActivity activity;
        final AudioItem item;

        ShowTrackInfo(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The reading dialog is removed before any track fields change, and the track info
            // dialog is shown only after all of them are set.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            removeTrackInfoDialog(activity);
            activity.trackTitle = item.title;
            // Missing track info gives empty strings rather than nulls for artist, album and genre.
            if (info != null) {
                activity.trackArtist = info.artist;
                activity.trackAlbum = info.album;
                activity.trackGenre = info.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }
            activity.trackComment = "";
            activity.trackPath = item.path;
            // Here releaseTrackInfoRetriever runs after the fields are set, while
            // ShowTrackWithoutInfo calls it before setting them.
            composeTrackInfoText(activity);
            activity.trackInfoShown = true;
            releaseTrackInfoRetriever(activity);
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Handles a live stream, for which no lookup runs.
     */
    static final class ShowTrackWithoutInfo implements Runnable {
        final AudioplayerActivity activity;
        final AudioItem item;

        ShowTrackWithoutInfo(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This fills in the track details without looking up any info. Only the title and path
            // come from the item, and every other field is empty.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            removeTrackInfoDialog(activity);
            releaseTrackInfoRetriever(activity);
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackPath = item.path;
            composeTrackInfoText(activity);
            // The flag is set before the track info dialog is shown.
            activity.trackInfoShown = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the lookup threw; the track info dialog is not shown.
     */
    static final class ShowTrackInfoError implements Runnable {
        final AudioplayerActivity activity;

        ShowTrackInfoError(AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            // Only the reading dialog is removed and a long toast is shown. No track fields or
            // flags are changed.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads tracks directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // The padding is in pixels.
            view.setPadding(24, 24, 24, 24);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps the bound item so its click handlers act on the track now shown in
            // that row.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AudioItem item;

        TrackHolder(TextView view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Uses the item bound last, which changes when the row is recycled.
            play(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
