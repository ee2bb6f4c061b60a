/*
 * Runs one set of scenarios against two playlist manager IntentServices, which differ only in
 * class, action and extra prefixes, static accessors and status helpers. A Manager row holds these
 * differences, and each test loops over MANAGERS. Intents built by Manager.intent are delivered
 * through a fresh ServiceHost. Every broadcast either manager sends goes to one receiver
 * registered in listen() and is kept in order, and each check reads the action and the STATUS
 * extra of a broadcast. Saved playlist files and SharedPreferences are shared by both managers
 * within a test.
 */
package com.dalviza.dynamite.Fuazan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Both playlist managers, each started by intent and answering its own action strings.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** What tells the two managers apart. */
    static final class Manager {
        /**
         * The service class, which is also the explicit component of every intent.
         */
        final Class<? extends IntentService> type;
        /**
         * The start of every action and broadcast name, for example prefix + "action.SAVE" or
         * prefix + "broadcast.ERROR".
         */
        final String prefix;
        /**
         * The start of every extra key. It is passed separately because it need not match the
         * action prefix.
         */
        final String extra;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * Reads the status that the manager stored, through the given context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> saving;
        final Predicate<ContextWrapper> expanding;
        /** The metadata field that this manager copies into an expanded playlist. */
        final Function<Playlist, String> copiedField;

        Manager(Class<? extends IntentService> type, String prefix, String extra, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving,
                Predicate<ContextWrapper> expanding, Function<Playlist, String> copiedField) {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
            this.setCurrent = setCurrent;
            this.current = current;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
            this.copiedField = copiedField;
        }

        /**
         * The FILENAME extra is always put, even when it is null, as it is for CANCEL.
         */
        Intent intent(String action, String filename) {
            return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), type)
                    .putExtra(extra + "FILENAME", filename);
        }
    }

    /**
     * The rows are not symmetric. The first reads its status with readStatus and uses combined
     * predicates, and its expanded playlist keeps the title. The second uses getStoredStatus and
     * single predicates, and keeps the creator.
     */
    static final Manager[] MANAGERS = {
            new Manager(Audioplayer_1602126761_970cb378d8_PlaylistManager.class,
                    Audioplayer_1602126761_970cb378d8_PlaylistManager.getPrefix(),
                    "com.dalviza.dynamite.Fuazan.PlaylistManager.extra.",
                    Audioplayer_1602126761_970cb378d8_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1602126761_970cb378d8_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1602126761_970cb378d8_PlaylistManager::readStatus,
                    Audioplayer_1602126761_970cb378d8_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1602126761_970cb378d8_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1602126761_970cb378d8_PlaylistManager::isExpanding,
                    playlist -> playlist.title),
            new Manager(PlaylistManager.class, PlaylistManager.getPrefix(),
                    "com.dalviza.dynamite.Dorian.PlaylistManager.extra.",
                    PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist,
                    PlaylistManager::getStoredStatus, PlaylistManager::isLoading, PlaylistManager::isSaving,
                    PlaylistManager::isExpanding, playlist -> playlist.creator),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The broadcasts in delivery order. Each run() clears them first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        ServiceHost.newBroadcastManager();
        IntentFilter filter = new IntentFilter();
        // An IntentFilter rejects any intent whose categories it does not list, so the default
        // category is added in case the managers' broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent run(Manager m, Intent intent) {
        broadcasts.clear();
        new ServiceHost().start(intent);
        // A new host creates the service anew for every intent. The last broadcast is returned; if
        // none was sent, get() throws.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static void assertBroadcast(Manager m, String name, PlaylistStatus status, Intent broadcast) {
        // The manager's class name is the failure message, so a failing check shows which manager
        // broke it.
        assertEquals(m.type.getSimpleName(), m.prefix + "broadcast." + name, broadcast.getAction());
        // A null status skips the STATUS extra check, because some broadcasts are checked by
        // action alone.
        if (status != null) {
            assertEquals(m.type.getSimpleName(), status.name(), broadcast.getStringExtra(m.extra + "STATUS"));
        }
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("list", "List");
        playlist.creator = "creator";
        playlist.title = "title";
        // One track of each type. The stream has a null description, which must survive a save and
        // a load.
        playlist.tracks.add(new AudioItem("One", "http://localhost/one.ogg", "first", "file"));
        playlist.tracks.add(new AudioItem("Radio", "http://localhost/radio.m3u", null, "stream"));
        return playlist;
    }

    @Test
    public void saveThenLoadFreshStaleMissingUnreadableAndUnnamed() throws Exception {
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(playlist());
            assertBroadcast(m, "PLAYLIST_SAVED", null, run(m, m.intent("SAVE", "saved")));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));

            m.setCurrent.accept(null);
            // The maximum age is one day (86400000 ms), so a file saved moments ago loads as
            // FRESH.
            Intent load = m.intent("LOAD", "saved").putExtra(m.extra + "MAX_AGE_MILLISECS", 86400000L);
            assertBroadcast(m, "PLAYLIST_LOADED", null, run(m, load));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            Playlist loaded = m.current.get();
            // Loading also hands the same playlist object to AudioService.
            assertSame(loaded, AudioService.playlist);
            assertEquals("List", loaded.name);
            assertEquals("creator", loaded.creator);
            assertEquals("title", loaded.title);
            assertEquals(2, loaded.tracks.size());
            assertEquals("http://localhost/radio.m3u", loaded.tracks.get(1).path);
            assertTrue(loaded.tracks.get(1).isLiveStream());
            assertEquals(null, loaded.tracks.get(1).description);

            // The 5 ms sleep makes the saved file older than the 1 ms maximum age set next, so the
            // load is refused as STALE.
            Thread.sleep(5);
            // putExtra replaces the earlier value on the same intent.
            load.putExtra(m.extra + "MAX_AGE_MILLISECS", 1L);
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run(m, load));
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run(m, m.intent("LOAD", "missing")));
            try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
                // Truncated JSON, so the file exists but cannot be parsed.
                out.write("{\"id\":".getBytes("UTF-8"));
            }
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, run(m, m.intent("LOAD", "broken")));
            // An empty filename gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED, while the
            // status is still ERROR_LOADING.
            assertBroadcast(m, "ERROR", PlaylistStatus.ERROR_LOADING, run(m, m.intent("LOAD", "")));
        }
    }

    @Test
    public void expandAddsTheShippedTracksKeepsMetadataAndSaves() {
        for (Manager m : MANAGERS) {
            Playlist current = playlist();
            m.setCurrent.accept(current);
            // The four resource ids name parallel arrays for files, titles, descriptions and track
            // types. With SAVE_AFTER_EXPANDING set, the first broadcast is PLAYLIST_EXPANDED and
            // the last is PLAYLIST_SAVED.
            Intent expand = m.intent("EXPAND", "expanded")
                    .putExtra(m.extra + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(m.extra + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(m.extra + "SAVE_AFTER_EXPANDING", true);
            assertBroadcast(m, "PLAYLIST_SAVED", null, run(m, expand));
            assertBroadcast(m, "PLAYLIST_EXPANDED", null, broadcasts.get(0));
            Playlist expanded = m.current.get();
            assertSame(expanded, AudioService.playlist);
            // The id and the manager's copied field come from the current playlist.
            assertEquals("list", expanded.id);
            assertEquals(m.copiedField.apply(current), m.copiedField.apply(expanded));
            String[] titles = new String[expanded.tracks.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = expanded.tracks.get(i).title;
            }
            // The expanded track list equals the shipped titles exactly, so the two tracks of the
            // current playlist are not in it.
            assertArrayEquals(app.getResources().getStringArray(R.array.playlist_titles), titles);
            // The third shipped track is the live stream.
            assertTrue(expanded.tracks.get(2).isLiveStream());
            assertTrue(app.getFileStreamPath("expanded").exists());

            m.setCurrent.accept(null);
            // Expanding needs a current playlist; without one, the manager sends ERROR with
            // ERROR_EXPANDING.
            assertBroadcast(m, "ERROR", PlaylistStatus.ERROR_EXPANDING, run(m, expand));
        }
    }

    @Test
    public void cancelStopsAQueuedLoadAndExpand() {
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(playlist());
            // Saves first, so that the LOAD below has a file to read.
            new ServiceHost().start(m.intent("SAVE", "saved"));
            for (String action : new String[] {"LOAD", "EXPAND"}) {
                broadcasts.clear();
                IntentService service = Robolectric.buildService(m.type).create().get();
                // Pausing the worker looper keeps the LOAD or EXPAND from running when it is
                // delivered, so CANCEL arrives while it is still queued; drain() then runs the
                // queue.
                shadowOf(ServiceHost.looperOf(service)).pause();
                service.onStartCommand(m.intent(action, "saved"), 0, 1);
                // Start ids 1 and 2 give the CANCEL a later id than the work it cancels.
                service.onStartCommand(m.intent("CANCEL", null), 0, 2);
                ServiceHost.drain(service);
                PlaylistStatus cancelled = action.equals("LOAD")
                        ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.CANCELLED_EXPANDING;
                // The first broadcast after the clear is the cancellation, so the cancelled work
                // sent nothing before it.
                assertBroadcast(m, "ERROR", cancelled, broadcasts.get(0));
                // Cancelling leaves the playlist set before the save in place.
                assertNotNull(m.current.get());
            }
        }
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        for (Manager m : MANAGERS) {
            // The preferences name is the prefix minus its last character.
            String prefs = m.prefix.substring(0, m.prefix.length() - 1);
            // With nothing stored yet, the status is UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, m.status.apply(app));
            // Each row matches statuses by index. The columns are loading, expanding and saving,
            // which is not the order of the Manager fields. EXPANDING makes all three predicates
            // true.
            boolean[][] expected = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
            PlaylistStatus[] statuses = {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED};
            for (int i = 0; i < statuses.length; i++) {
                // commit() writes synchronously, so the next read sees the new status.
                app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", statuses[i].name()).commit();
                assertEquals(statuses[i], m.status.apply(app));
                assertEquals(statuses[i].name(), expected[i][0], m.loading.test(app));
                assertEquals(statuses[i].name(), expected[i][1], m.expanding.test(app));
                assertEquals(statuses[i].name(), expected[i][2], m.saving.test(app));
            }
        }
    }
}
