/*
 * Robolectric tests that drive AudioCacheService end to end against a local HTTP server serving an
 * Ogg track and an HTML page. setUp records STATUS_CHANGE broadcasts as a list of status names and
 * every other AudioCache broadcast as intents, which last() looks up by action. It also registers
 * the cache names the tests use before creating the service. Tests start service actions through
 * ServiceHost, run the queued work, then check statuses, broadcasts, files on disk, notifications
 * and foreground state. The later tests also use AudioCacheMap directly, for eviction order and
 * for saving, loading, switching and merging cache files.
 */
package com.dalviza.dynamite.Fuazan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String EXTRA = "com.dalviza.dynamite.Fuazan.extra.";
    static final String BROADCAST = "com.dalviza.dynamite.Fuazan.AudioCache.broadcast.";
    /**
     * 16 characters repeated 4096 times give a 65536-character body. FileDownloader reads it in
     * four 16384-byte chunks when every read fills its buffer.
     */
    static final String AUDIO = "0123456789abcdef".repeat(4096);

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;
    private String track;

    @Before
    public void setUp() throws Exception {
        ServiceHost.newBroadcastManager();
        Map<String, String[]> files = new HashMap<>();
        files.put("/track.ogg", new String[] {"audio/ogg", AUDIO});
        files.put("/page.html", new String[] {"text/html", "<html></html>"});
        server = ServiceHost.serve(files);
        track = ServiceHost.url(server, "/track.ogg");
        IntentFilter filter = new IntentFilter();
        // An intent matches only if all its categories are in the filter, and FileDownloader adds
        // CATEGORY_DEFAULT to its broadcasts, so the filter must list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status changes are kept apart so that tests can compare the exact sequence, such
                // as QUEUED, DOWNLOADING, DOWNLOADED.
                if (intent.getAction().endsWith("STATUS_CHANGE")) {
                    statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
                } else {
                    broadcasts.add(intent);
                }
            }
        }, filter);
        // Every cache file name the tests switch to, preload or load is registered before the
        // service is created.
        for (String name : new String[] {"a", "b", "p", "missing"}) {
            AudioCacheService.registerCache(name, null);
        }
        service = host.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The scan runs from the end, so after repeated actions the newest broadcast of that name is
     * the one checked. It returns null if none arrived.
     */
    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private Intent action(String name) {
        return new Intent("com.dalviza.dynamite.Fuazan.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndAutoplays() throws Exception {
        // The autoplay PendingIntent sends a broadcast, so after the download it must be the first
        // broadcast recorded for the application.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        final List<Notification> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Captures the download notification at each PROGRESS broadcast, so the last capture shows
        // its state after the final chunk.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", track).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.runAll();

        // Exactly these three statuses must appear, in this order; any extra or repeated status
        // fails the test.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getItemPath(track), path);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals(AUDIO, new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertFalse(new File(service.getItemTempPath(track)).exists());
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        Notification last = progress.get(progress.size() - 1);
        assertEquals(app.getString(R.string.status_downloading), shadowOf(last).getContentTitle());
        // The final progress must equal the full body length, 65536, which shows that every chunk
        // was counted.
        assertEquals(AUDIO.length(), last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheManager client = ((ServiceBinder<? extends AudioCacheManager>) service.onBind(new Intent())).getService();
        assertTrue(client.isReady(track));
        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem(track).status);

        // A second request for a cached track still returns true. It answers ALREADY_IN_CACHE with
        // the same path and starts neither a service nor foreground work.
        assertTrue(client.startDownload(track, false, false, null));
        ServiceHost.idleMain();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anUnacceptableAnswerEndsInError() {
        String page = ServiceHost.url(server, "/page.html");
        // The HTML page must be rejected: the item ends in ERROR, the message names text/html, and
        // nothing exists at the cache path.
        assertTrue(service.requestDownload(page));
        host.runAll();
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getItemPath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noNetworkRefusesADownload() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtil.isAvailable is false and the request is refused
        // before any service starts. A foreground notification id of 0 means none was ever posted.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(track));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        service.requestDownload(track);
        service.cancelDownload(track);
        FileDownloader downloader = host.get(FileDownloader.class);
        // Pausing the downloader's looper keeps onHandleIntent from running while both start
        // commands are delivered. The cancel is therefore in cancelTimes before the queued
        // download is handled.
        shadowOf(ServiceHost.looperOf(downloader)).pause();
        // The download intent is delivered first and the cancel second, in the order they were
        // started.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        ServiceHost.drain(downloader);
        // The download ends CANCELLED without fetching anything, because the cancel's time is not
        // earlier than the request's.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(track).status);
        assertFalse(new File(service.getItemPath(track)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        service.requestDownload(track);
        host.runAll();
        String path = service.getItemPath(track);
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", track));
        // The test waits until the DELETED broadcast has arrived before checking the file.
        ServiceHost.awaitMain(() -> last("DELETED") != null);
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isReady(track));
        // Once the track has been deleted, a second delete returns false.
        assertFalse(service.deleteItem(track));

        service.requestDownload(track);
        host.runAll();
        broadcasts.clear();
        assertTrue(service.deleteItem(track));
        // The delete requested just before onDestroy must still finish, broadcast DELETED and
        // remove the file.
        service.onDestroy();
        ServiceHost.awaitMain(() -> last("DELETED") != null);
        assertFalse(new File(path).exists());
    }

    @Test
    public void aFullMapDeletesTheLeastRecentlyUsedFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity is 2. The callback records each evicted key and appends " kept" when done is
        // false.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + (done ? "" : " kept")));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("track", ".ogg");
            // Touching "0" before the third insert makes "1" the least recently used entry, so "1"
            // is the one evicted.
            if (i == 2) {
                map.getItem("0");
            }
            map.setPath(String.valueOf(i), files[i].getPath());
        }
        // There is exactly one eviction, of "1" with done true. Its file is gone, while "0" and
        // "2" stay.
        assertEquals(List.of("1"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.contains("0") && map.contains("2"));
    }

    @Test
    public void saveCacheWritesTheMapThatANewServiceLoads() {
        service.setActiveFile("a");
        host.runAll();
        // Size 42 and the flags are set directly, so the saved file holds known values to compare
        // after reloading.
        service.updateItemStatus(track, 42, CacheItem.Status.DOWNLOADED);
        service.setItemDownloaded(track, true);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a"));
        host.runAll();
        assertEquals("a", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        AudioCacheService.registerCache("a", null);
        // A separate service instance can see these values only by loading file "a" from disk.
        AudioCacheService other = new ServiceHost().get(AudioCacheService.class);
        other.setActiveFile("a");
        host.runAll();
        assertEquals("a", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = other.getItem(track);
        assertEquals(42, item.size);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);

        broadcasts.clear();
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        host.runAll();
        // Loading a name that was never saved yields exactly one broadcast, and it is an ERROR.
        assertEquals(1, broadcasts.size());
        assertEquals(BROADCAST + "ERROR", broadcasts.get(0).getAction());
    }

    @Test
    public void setActiveFileSavesTheOldFileAndSwitches() throws Exception {
        service.setItemStatus(track, CacheItem.Status.READY);
        // The item set before any file was active is still present once "a" becomes active.
        service.setActiveFile("a");
        assertTrue(service.containsItem(track));
        // Switching to "b" leaves the track out of the active map, while file "a" on disk still
        // holds it.
        service.setActiveFile("b");
        host.runAll();
        assertFalse(service.containsItem(track));
        assertTrue(AudioCacheMap.read(app, "a").contains(track));
        // Switching back to "a" brings the track back.
        service.setActiveFile("a");
        assertTrue(service.containsItem(track));
    }

    @Test
    public void preloadMergesAnotherFileIntoTheActiveMapAndDeletesIt() throws Exception {
        // A separate map written to file "p" gives preloadCache something to merge.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setPath("saved", "/x/saved.ogg");
        saved.write(app, "p");
        service.setActiveFile("a");
        service.setItemStatus(track, CacheItem.Status.READY);
        host.runAll();

        service.preloadCache("p");
        host.runAll();
        assertEquals("p", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.containsItem("saved") && service.containsItem(track));
        // The test waits until the preloaded file "p" no longer exists after the merge.
        ServiceHost.awaitMain(() -> !app.getFileStreamPath("p").exists());
        assertFalse(app.getFileStreamPath("p").exists());
        // With "p" gone, a second preload starts no service.
        service.preloadCache("p");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileUpdatesThatFilesMap() throws Exception {
        service.setActiveFile("a");
        host.runAll();
        service.requestDownload(track);
        // The download intent is captured before it runs, so it was issued while "a" was active
        // and only runs after "b" takes over.
        Intent download = shadowOf(app).getNextStartedService();
        service.setActiveFile("b");
        host.start(download);
        host.runAll();

        assertEquals(track, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The finished download is recorded in file "a" on disk and not in the map that is now
        // active for "b".
        CacheItem item = AudioCacheMap.read(app, "a").getItem(track);
        assertTrue(item.downloaded);
        assertTrue(new File(item.path).exists());
        assertFalse(service.containsItem(track));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
