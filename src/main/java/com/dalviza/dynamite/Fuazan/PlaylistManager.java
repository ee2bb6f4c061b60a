/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome to in-process receivers through local broadcasts. Callers start it with intents
 * carrying one of the action strings, such as the one built by createLoadIntent. onHandleIntent
 * dispatches on that action, while cancel requests are caught early in onStartCommand so they can
 * reach a loader or expander that is mid-run. Each step records its PlaylistStatus both in a field
 * and in private shared preferences, so other components can poll progress through the static
 * status queries. A loaded or expanded playlist is kept in a static field that every instance
 * shares, read through getCurrentPlaylist.
 */
package com.dalviza.dynamite.Fuazan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues each start intent and hands it to onHandleIntent on a single worker thread,
 * while onStartCommand runs on the main thread; the volatile fields below carry cancel state
 * between the two.
 */
public class PlaylistManager extends IntentService {

    // Action types supported by this service
    private static final String ACTION_LOAD = "com.dalviza.dynamite.Dorian.Audioplayer_1602126135_0ecb2759b9.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalviza.dynamite.Dorian.Audioplayer_1602126135_0ecb2759b9.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalviza.dynamite.Dorian.Audioplayer_1602126135_0ecb2759b9.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalviza.dynamite.Dorian.Audioplayer_1602126135_0ecb2759b9.PlaylistManager.action.CANCEL";

    // Shared preferences
    private static final String SHARED_PREFS_NAME = "com.dalviza.dynamite.Dorian.Audioplayer_1602126135_0ecb2759b9.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // Extra keys
    private static final String EXTRA_FILENAME = "com.dalviza.dynamite.Dorian.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalviza.dynamite.Dorian.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalviza.dynamite.Dorian.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalviza.dynamite.Dorian.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalviza.dynamite.Dorian.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalviza.dynamite.Dorian.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Both extras on this line are read only by the EXPAND action; the boolean asks for the
     * expanded playlist to be written to the file named by EXTRA_FILENAME afterwards.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalviza.dynamite.Dorian.PlaylistManager.extra.TRACK_TYPES_RES_ID";    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalviza.dynamite.Dorian.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dalviza.dynamite.Dorian.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast types that can be sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalviza.dynamite.Dorian.Audioplayer_1602126135_0ecb2759b9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalviza.dynamite.Dorian.Audioplayer_1602126135_0ecb2759b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalviza.dynamite.Dorian.Audioplayer_1602126135_0ecb2759b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalviza.dynamite.Dorian.Audioplayer_1602126135_0ecb2759b9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalviza.dynamite.Dorian.Audioplayer_1602126135_0ecb2759b9.PlaylistManager.broadcast.ERROR";

    // Variables for internal use
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError and broadcastPlaylistNotLoaded
     * copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset, so every later intent this instance handles sees
     * it.
     */
    private volatile boolean cancelled;

    /**
     * Returns an Intent to start loading a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Names this class explicitly, so the intent can start only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started here
        // accepts a file of any age; the one-day default applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Store the current status of this service in shared preferences
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Update status variable and persist it in shared preferences
        status = newStatus;
        // commit writes synchronously, so getStoredStatus sees the new value before this returns
        // and before any broadcast that follows it.
        putStoredStatus(STATUS_KEY, status);
    }

    /**
     * Store the specified status in shared preferences under the specified key.
     */
    private void putStoredStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Retrieve the stored service status from shared preferences.
     *
     * @param context the Context to use for accessing shared preferences
     * @return the stored status, or PlaylistStatus.UNKNOWN if no status was stored
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                String status = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }
        return playlistStatus;
    }

    static boolean isLoading(ContextWrapper context) {
        // Reads the persisted value, so it reports the last step recorded by any instance, even
        // one already destroyed.
        PlaylistStatus status = PlaylistManager.getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ name above, but not the EXTRA_ keys,
        // which use a shorter prefix.
        return "com.dalviza.dynamite.Dorian.Audioplayer_1602126135_0ecb2759b9.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public PlaylistManager() {
        // The name passed to the superclass labels the worker thread.
        super("Audioplayer_1602126135_0ecb2759b9_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain a reference to the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    // Must precede broadcastError, which reads the status field when it builds the
                    // intent; otherwise the broadcast would carry LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checks the flag and both workers because a cancel from onStartCommand may
                    // arrive while loadPlaylist runs; an expander left from an earlier expand on
                    // this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Send broadcast to notify clients that loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The broadcast carries the status left by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the steps below work on one playlist even if the static
                // field is replaced meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING; only an empty filename turns saving off.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                // Each of the four resource ids must name a string-array resource;
                                // the arrays are passed together to addTracks.
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander constructor takes only id and name, so the
                                // remaining metadata is copied from the current playlist to carry
                                // it into the expanded one.
                                expander.creator = current.creator;
                                expander.location = current.location;
                                expander.info = current.info;
                                expander.image = current.image;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build because a cancel can arrive from onStartCommand
                    // while addTracks is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static current playlist
                        // is replaced afterwards, inside broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // getCurrentPlaylist may return null and the filename extra may be missing;
                // savePlaylist turns either case into ERROR_SAVING and an error broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The onStartCommand() method handles cancelling the service.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while onHandleIntent may be busy on the worker, so the
                // running loader and expander are told directly instead of waiting for this
                // intent's turn in the queue.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Passing every intent on, cancel included, keeps the IntentService queueing that feeds
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the playlist being written, so it is left alone
        // then; otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Attempts to load the Playlist stored in the file specified by the filename parameter.
     * Returns null if the file is missing, older than maxAge or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so age is measured from when loading began. Example: with
                // maxAge 86,400,000 (one day) and a file stamped 90,000,000 ms before now, age
                // exceeds maxAge and the status becomes STALE; a timestamp in the future gives a
                // negative age, also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load was cancelled or failed without an exception, null is returned; a
                // failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is returned but not made current here;
                        // broadcastPlaylistLoaded does that after the cancel check in
                        // onHandleIntent.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before any loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Attempts to save the playlist to the specified file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the request before touching the loader, so a failed precondition leaves the
        // loader field unchanged.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because this method is also reached after an expand, where the status
        // would otherwise still read EXPANDED during the write.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, which lets the SAVING check in onDestroy recognise this
        // loader as a save in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // Set before the broadcast so receivers that query getStoredStatus already see
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Broadcasts an intent to notify clients that the expanded version of the current playlist is available.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending so receivers calling getCurrentPlaylist see the expanded
            // playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Broadcasts an intent to notify clients that the playlist has been saved successfully.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is already checked non-empty by savePlaylist, the only caller.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts an error which occurred while loading, expanding or saving a playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which step failed or was cancelled; filename and playlist id
        // are added only when the caller knows them.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts an intent to notify clients that a playlist has been loaded and stored as the current playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so a receiver calling getCurrentPlaylist gets this
            // playlist, whose id also travels in the intent.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Broadcasts an intent to notify clients that the playlist could not be loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // The filename is non-empty here because onHandleIntent handles the null and empty cases
        // before loading.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

}
