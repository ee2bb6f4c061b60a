/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a process-wide static, and reports each outcome as a local
 * broadcast. A load reads a file through a Playlist.PlaylistLoader and may reject it by age; an
 * expand builds a new playlist from the current one plus four string-array resources through a
 * Playlist.PlaylistExpander, optionally saving it; a save writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll progress through the static status helpers. A cancel intent is acted on in
 * onStartCommand on the main thread, setting flags the worker checks once its current work
 * returns.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Audioplayer_1602126761_970cb378d8_PlaylistManager extends IntentService {

    /**
     * Static so it outlives a service instance: an IntentService stops itself once its queue
     * drains, and later expand or save intents read the playlist that an earlier load stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent on the main thread and read by the worker; nothing here clears
     * it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of whichever load or save ran last, since savePlaylist replaces it too;
     * cancel and onDestroy act on that one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String ACTION_LOAD = "com.dalviza.dynamite.Fuazan.Audioplayer_1602126761_970cb378d8.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dalviza.dynamite.Fuazan.Audioplayer_1602126761_970cb378d8.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dalviza.dynamite.Fuazan.Audioplayer_1602126761_970cb378d8.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dalviza.dynamite.Fuazan.Audioplayer_1602126761_970cb378d8.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalviza.dynamite.Fuazan.Audioplayer_1602126761_970cb378d8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalviza.dynamite.Fuazan.Audioplayer_1602126761_970cb378d8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalviza.dynamite.Fuazan.Audioplayer_1602126761_970cb378d8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.dalviza.dynamite.Fuazan.Audioplayer_1602126761_970cb378d8.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalviza.dynamite.Fuazan.Audioplayer_1602126761_970cb378d8.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "com.dalviza.dynamite.Fuazan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dalviza.dynamite.Fuazan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalviza.dynamite.Fuazan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalviza.dynamite.Fuazan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalviza.dynamite.Fuazan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalviza.dynamite.Fuazan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Milliseconds; zero or less skips the age check in loadPlaylist, and an intent without this
     * extra gets one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalviza.dynamite.Fuazan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalviza.dynamite.Fuazan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalviza.dynamite.Fuazan.PlaylistManager.extra.STATUS";

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String ID = Audioplayer_1602126761_970cb378d8_PlaylistManager.class.getSimpleName();
    /**
     * Shared preferences file holding the status under KEY_STATUS, written by persistStatus and
     * read by readStatus.
     */
    private static final String PREFS_FILENAME = "com.dalviza.dynamite.Fuazan.Audioplayer_1602126761_970cb378d8.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    public Audioplayer_1602126761_970cb378d8_PlaylistManager() {
        super(ID);
    }

//------------------------------------------------------------------------------
// Static member accessors.
//------------------------------------------------------------------------------

    /**
     * Helper method to create a load {@link Intent} without binding it to this
     * service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1602126761_970cb378d8_PlaylistManager.class);

        // A max age of 0 disables the freshness check when loading.
        intent.putExtra(EXTRA_FILENAME, filename);
        // Because of this 0L, loads started from this intent never come back STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1602126761_970cb378d8_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any component with a
     * context even when no service instance exists; a missing key gives UNKNOWN, and a stored
     * string that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns true if the persisted status says a playlist is being loaded or expanded.
     *
     * @param contextWrapper - caller's {@link ContextWrapper}
     * @return true if loading or expanding is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the preferences file name followed by a dot, e.g. "....PlaylistManager.", as a
     * namespace for keys.
     */
    public static String getPrefix() {
        return PREFS_FILENAME + ".";
    }

//------------------------------------------------------------------------------
// IntentService overrides: onCreate, onDestroy, onStartCommand, onHandleIntent.
//------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, and the system calls onCreate before any intent
        // reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work; a load is left alone while a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while the worker may still be inside loader.load or
            // expander.addTracks, so the cancel reaches that work and the worker then sees it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // This will cancel the loading or expanding of a playlist or both.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service whatever start ids are
                // outstanding, so onDestroy follows and repeats the cancellation.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super and reaches onHandleIntent, which does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent bIntent;
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so pollers see LOADING even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the final status itself, which the not-loaded branch below
                    // forwards.
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                    // Any cancel signal wins over a loaded playlist, including one that arrived
                    // after loading finished.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before sending, so receivers
                            // calling getCurrentPlaylist see the one just loaded.
                            setCurrentPlaylist(playlist);
                            bIntent.putExtra(EXTRA_FILENAME, filename);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(bIntent);
                        }
                    } else {
                        bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bIntent.putExtra(EXTRA_STATUS, this.status.name());
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever a previous load or expand stored; with none, the
                // else branch at the end reports ERROR_EXPANDING.
                final Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    String[] files = null, titles = null, descriptions = null, trackTypes = null;
                    Resources res = null;
                    String name = playlist != null ? playlist.id : null;
                    Playlist newPlaylist = null;

                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came before this point skips building entirely and reports
                    // CANCELLED_EXPANDING at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            res = getResources();
                            if (res != null) {
                                // Stored in the field before addTracks runs, so a cancel on the
                                // main thread can reach this expander while it is building.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    trackTypes = res.getStringArray(trackTypesResId);
                                    // Copies the display fields so the expanded playlist keeps the
                                    // title, description, subtitle and artwork of the current one.
                                    expander.title = playlist.title;
                                    expander.description = playlist.description;
                                    expander.subtitle = playlist.subtitle;
                                    expander.artwork = playlist.artwork;
                                    // A null result from build() ends in ERROR_EXPANDING below
                                    // unless a cancel came first.
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built just before
                    // the cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, name);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist before currentPlaylist
                        // is replaced by it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in the load branch, so receivers
                            // read the expanded playlist.
                            setCurrentPlaylist(newPlaylist);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(bIntent);
                        }
                        // The save runs synchronously on this same worker thread after the
                        // EXPANDED broadcast, moving the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, name);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at the moment this intent is handled, not
                // when it was queued.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * The error carries the status field as it stands, so every caller sets the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bIntent);
    }

    /**
     * The field is set before the write, so the worker's own broadcasts never wait on the
     * preferences file to get the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns null on every failure path; the status left behind tells them apart: CANCELLED
     * leaves LOADING for the caller to replace, and the others give ERROR_LOADING, STALE or
     * NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Assigned to the field before load starts so a cancel or onDestroy can mark it during the
        // read.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            playlist = null;
            try {
                // Taken before loading, so the age is measured from when the request began rather
                // than from when the file was read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // Loading was cancelled.
                    playlist = null;
                } else if (loader.hasFailed()) {
                    // Error loading.
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: now 1,000,000 and timestamp 940,000 give 60,000 ms, fresh for the
                    // one-day default but STALE with a maxAge of 30,000; a timestamp later than
                    // now gives a negative value, which also counts as STALE.
                    long ttl = now - loader.timestamp;
                    if (maxAge > 0L) {
                        // Check if it's fresh.
                        if (ttl >= 0L && ttl <= maxAge) {
                            // The cached playlist was fresh.
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is notified only on the two paths that return a
                            // playlist.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            playlist = null;
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Handled before the IOException catch because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported as an error broadcast rather than an exception, since nothing
        // on the worker thread could catch one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; status is already SAVING
            // at this point, which is what onDestroy checks to leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and the saved broadcast happen only if save returned without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Unlike the error broadcast, this carries only the filename and no status extra.
     */
    private void broadcastSaved(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bIntent);
    }
}
