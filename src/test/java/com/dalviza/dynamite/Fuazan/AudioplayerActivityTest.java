/*
 * Robolectric tests that drive the audio player activity against a local HTTP server. Each test
 * launches the activity, lets ServiceHost run the services the activity starts, then taps or
 * long-presses cells of the track grid. It then checks what the media player was given, the URL
 * the activity records as failed, the track-info dialog or toast, and the span count of the grid.
 * setUp must finish before url() is used, because the server's port exists only after serve()
 * returns. Each test gets fresh state: a new broadcast manager, no current playlist, a new host
 * and a new server.
 */
package com.dalviza.dynamite.Fuazan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so every test gets its own host and services
     * from one test never carry over to the next.
     */
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Reset first, so receivers registered by an earlier test's services never hear this
        // test's broadcasts.
        ServiceHost.newBroadcastManager();
        // Clears the statically held playlist so that the launch reads the playlist from storage
        // or from the shipped tracks.
        Audioplayer_1602126761_970cb378d8_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(AudioplayerActivity.AUDIO_CACHE_FILENAME, null);
        // The activity's bindService now connects to the host's own cache service, which the tests
        // later query through activity.audioCache.
        host.bindable(AudioCacheService.class);
        // Each path maps to {content type, body}; paths absent from the map, such as /missing.ogg,
        // get a 404 from the server.
        Map<String, String[]> files = new HashMap<>();
        files.put("/track.ogg", new String[] {"audio/ogg", "OggS audio"});
        files.put("/redirected.ogg", new String[] {"audio/ogg", "OggS audio"});
        files.put("/live.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live\n/redirected.ogg\n"});
        // A playlist that declares zero entries, so resolving it yields no stream to play.
        files.put("/empty.pls", new String[] {"audio/x-scpls", "[playlist]\nNumberOfEntries=0\n"});
        server = ServiceHost.serve(files);
        // The handler reads this same array, so the edit is served even though the server is
        // already running. The relative entry inside the m3u becomes an absolute URL on the
        // server's port, which was unknown before serve().
        files.get("/live.m3u")[1] = files.get("/live.m3u")[1].replace("/redirected.ogg", url("/redirected.ogg"));
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return ServiceHost.url(server, path);
    }

    private AudioplayerActivity launch() {
        // setup() takes the activity through create, start and resume.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.runAll();
        // A second pass delivers any start that was queued by work run after the first pass had
        // found the queue empty.
        host.runAll();
        return activity;
    }

    private static RecyclerView grid(AudioplayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.tracks);
        // Measuring and laying out at 1000x2000 makes the RecyclerView create its child views;
        // without a layout, getChildCount stays 0.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        return grid;
    }

    private static String titles(AudioplayerActivity activity) {
        RecyclerView grid = grid(activity);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every cell is expected to be a TextView. The titles end up joined with a trailing
            // ';' each, for example "Morning;Evening;Live;".
            titles.append(((TextView) grid.getChildAt(i)).getText()).append(';');
        }
        return titles.toString();
    }

    /**
     * Launches the app with a saved playlist of the test's tracks.
     */
    private AudioplayerActivity launchWith(String... paths) throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        for (String path : paths) {
            // The title is the last path segment, and ".m3u" paths are typed "stream". For
            // example, url("/live.m3u") becomes a track titled "live.m3u" of type "stream".
            playlist.tracks.add(new AudioItem(path.substring(path.lastIndexOf('/') + 1), path, null,
                    path.endsWith(".m3u") ? "stream" : "file"));
        }
        // The playlist is saved under the activity's own playlist filename, so the launch shows
        // these tracks instead of the shipped ones.
        new Playlist.PlaylistLoader(playlist).save(app, AudioplayerActivity.PLAYLIST_FILENAME);
        return launch();
    }

    /** Taps a track and gives what AudioService plays, or null. */
    private DataSource tap(AudioplayerActivity activity, int position) throws Exception {
        // Cleared so that the wait below reacts only to an error from this tap.
        activity.errorUrl = null;
        grid(activity).getChildAt(position).performClick();
        // Returns once the tap has either failed or queued a service start, or after about five
        // seconds.
        ServiceHost.awaitMain(() -> activity.errorUrl != null
                || shadowOf(app).peekNextStartedService() != null);
        host.runAll();
        // get() creates AudioService if it is not yet running; a null player then means nothing
        // was played.
        AudioService audio = host.get(AudioService.class);
        if (audio.player == null) {
            return null;
        }
        // Lets the posted prepare-and-start run, so the player is playing before its data source
        // is read.
        ServiceHost.idleMain();
        assertTrue(audio.player.isPlaying());
        DataSource played = shadowOf(audio.player).getDataSource();
        // The player is reset after its source is read, so the next tap starts from a clean
        // player.
        audio.player.reset();
        return played;
    }

    private static DataSource playable(String path) {
        DataSource source = DataSource.toDataSource(path);
        // Registers a 1000 ms duration with no preparation delay, so the shadow player can prepare
        // this source. Callers build the source before tap() runs, because Java evaluates the
        // assertEquals arguments from left to right.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        return source;
    }

    @Test
    public void cleanInstallShowsShippedTracksAndRelaunchShowsSavedPlaylist() {
        assertEquals("Morning;Evening;Live;", titles(launch()));

        // Clears the current playlist again so that the second launch must read the file the first
        // launch saved, which is why its status is FRESH.
        Audioplayer_1602126761_970cb378d8_PlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity second = launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602126761_970cb378d8_PlaylistManager.readStatus(second));
        assertEquals("Morning;Evening;Live;", titles(second));
    }

    @Test
    public void tappingATrackPlaysItsStreamThenTheCachedFile() throws Exception {
        AudioplayerActivity activity = launchWith(url("/track.ogg"), url("/live.m3u"));
        // Tapping the m3u plays the URL listed inside it, not the m3u itself.
        assertEquals(playable(url("/redirected.ogg")), tap(activity, 1));
        // Nothing is left queued after the stream plays.
        assertNull(shadowOf(app).getNextStartedService());

        // The first tap on the file plays the remote URL. Once the cache reports it ready, the
        // next tap plays the cached local path.
        assertEquals(playable(url("/track.ogg")), tap(activity, 0));
        assertTrue(activity.audioCache.isReady(url("/track.ogg")));
        assertEquals(playable(activity.audioCache.getItemPath(url("/track.ogg"))), tap(activity, 0));
    }

    @Test
    public void aFailedResolveRecordsOnlyIoAndNoStreamErrors() throws Exception {
        // The three tracks are a port with no server (a connection failure), a path the server
        // answers with 404, and a playlist with zero entries.
        AudioplayerActivity activity = launchWith("http://127.0.0.1:1/closed.ogg", url("/missing.ogg"), url("/empty.pls"));
        assertNull(tap(activity, 0));
        assertEquals("http://127.0.0.1:1/closed.ogg", activity.errorUrl);
        // A sentinel value: if the HTTP error below reached errorUrl, it would overwrite "before".
        activity.errorUrl = "before";
        AudioplayerActivity.PlayResolvedStream callback = new AudioplayerActivity.PlayResolvedStream(activity, null);
        StreamResolver.resolve(url("/missing.ogg"), new StreamResolver.Callback() {
            @Override
            public void onResolved(StreamInfo response) {
            }

            @Override
            public void onError(String url, int errorCode) {
                assertEquals(StreamResolver.ERROR_HTTP, errorCode);
                callback.onError(url, errorCode);
                // This runs after callback.onError, so it marks that the error was fully handled;
                // awaitMain polls for it.
                activity.trackPath = "done";
            }
        });
        ServiceHost.awaitMain(() -> "done".equals(activity.trackPath));
        assertEquals("before", activity.errorUrl);
        // An empty playlist counts as a failed resolve, so its URL is recorded.
        assertNull(tap(activity, 2));
        assertEquals(url("/empty.pls"), activity.errorUrl);
    }

    private String trackInfo(AudioplayerActivity activity, int position) throws Exception {
        // A long press first shows a dialog at once, before the track info is ready.
        grid(activity).getChildAt(position).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.trackInfoShown = false;
        // Waits for either the info dialog or the failure toast.
        ServiceHost.awaitMain(() -> activity.trackInfoShown || ShadowToast.getLatestToast() != null);
        if (!activity.trackInfoShown) {
            return null;
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so the cast alone cannot tell the info dialog from
        // the progress dialog still showing.
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void trackInfoShowsTagsTitleAndPathOrAToast() throws Exception {
        AudioplayerActivity activity = launchWith(url("/track.ogg"), url("/live.m3u"), url("/broken.ogg"));
        // The shadow retriever matches metadata by DataSource, so the key is the URL together with
        // an empty header map.
        DataSource track = DataSource.toDataSource(url("/track.ogg"), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url("/broken.ogg"),
                new HashMap<String, String>()), new IllegalArgumentException("no decoder"));

        // The dialog title is the track title. The message lists the tags, one per line, followed
        // by the path.
        assertEquals("track.ogg|Artist: Artist\nGenre: Genre\nPath: " + url("/track.ogg"), trackInfo(activity, 0));
        // The retriever is released once the info is shown.
        assertNull(activity.trackInfoRetriever);
        // A track with no metadata registered shows only its path.
        assertEquals("live.m3u|Path: " + url("/live.m3u"), trackInfo(activity, 1));

        // The exception registered for broken.ogg leads to a toast instead of a dialog.
        assertNull(trackInfo(activity, 2));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheSpanCountFollowsTheWidth() {
        RecyclerView grid = grid(launch());
        ColumnGridLayoutManager layout = (ColumnGridLayoutManager) grid.getLayoutManager();
        int screenWidth = DisplayUtils.getScreenWidthInPixels(grid.getContext());
        grid.layout(0, 0, screenWidth * 3 / 2, 100);
        // The computed span count grows with the width. At 1.5 screen widths, 2 becomes 3; at 2
        // screen widths, it becomes 4.
        assertEquals(3, layout.computeSpanCount(2));
        grid.layout(0, 0, screenWidth * 2, 100);
        assertEquals(4, layout.computeSpanCount(2));
        // Computing a span count does not change the span count in use.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Restores the 1.5-width layout before the grid is detached and reattached twice. After
        // that, the span count in use is 3.
        grid.layout(0, 0, screenWidth * 3 / 2, 100);
        ViewGroup parent = (ViewGroup) grid.getParent();
        for (int i = 0; i < 2; i++) {
            parent.removeView(grid);
            parent.addView(grid);
        }
        assertEquals(3, layout.getSpanCount());
    }
}
