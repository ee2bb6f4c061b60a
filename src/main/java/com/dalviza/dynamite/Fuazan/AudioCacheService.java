/*
 * Keeps the records of downloaded audio items for whichever file name is active, and runs helper
 * services to download files and to save, load or update those records, relaying every result as a
 * local broadcast. Interface calls and onStartCommand change the active AudioCacheMap and start
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. Their results come back
 * through four receivers registered in onCreate, which update the active map, the pending URI set
 * and the foreground download count. The static caches registry lets other code fetch a map by
 * file name, while savingFileName and loadingFileName stop a save or load of the same name from
 * starting twice. A save is due when lastChangeTime is later than lastSaveTime, and onCreate must
 * run before any other call because it sets localBroadcastManager, which every broadcast helper
 * uses.
 */
package com.dalviza.dynamite.Fuazan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Name of the private preferences file that holds the "notfound_" flags; markNotFound writes
     * them and preloadCache reads them.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates, and
     * returned by getDefaultCacheSize so other code can use the same value.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static so it outlives any one service instance and can be read through the static getCache
     * without a service reference. It stays null until the first registerCache call, so every
     * reader checks for null first.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * Set in onCreate; each broadcast helper and receiver sends through it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name under which the active map is registered, or empty while the unnamed startup map is
     * active. Download requests are tagged with it, and the receivers compare their results
     * against it to decide whether a result belongs to the active map.
     */
    private String currentFileName = "";

    /**
     * Both times are wall-clock milliseconds. lastChangeTime moves on every item status change,
     * load or merge, and lastSaveTime moves only when a save of the active name reports SAVED.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Goes up once for each download started in startDownload and down once for each counted
     * result in the receivers. It is clamped at zero, and reaching zero saves pending changes and
     * drops the foreground notification.
     */
    private int activeDownloadCount;
    /**
     * URIs whose downloads are still in flight. It is created on first use and set back to null
     * whenever it empties, so every reader checks for null.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty when none is running. startSaving skips a second save
     * of this name, and AudioCacheSaverReceiver accepts only results that carry this name.
     */
    private String savingFileName;
    /**
     * When the running save started; a SAVED result stamps lastSaveTime with it.
     */
    private long savingStartTime;
    /**
     * When non-empty, the saver receiver starts a load of this name as soon as the running save
     * ends, whatever its outcome; loadCache clears it when it starts that load itself.
     */
    private String queuedFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the plain load in progress, or empty. loadCache refuses to start it again until a
     * loader result for this name clears it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service creates or adopts, so a deletion reported by a map
     * becomes a DELETED broadcast on success or an ERROR broadcast carrying the path on failure.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastDeleteError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Before any file is made active, items are gathered in this unnamed map; the first
     * setActiveFile call merges them into the map for that file.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);

    /**
     * Each status change on the active map counts as an unsaved change, is broadcast as
     * STATUS_CHANGE with the status name, and is passed on to statusListener when one is set.
     */
    private AudioCacheManager.StatusListener itemListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dalviza.dynamite.Fuazan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalviza.dynamite.Fuazan.extra.STATUS", status.name());
            intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * startForeground is called with the same notification id on every download, so repeated calls
     * update a single notification while the counter grows. Each increment must be matched by
     * exactly one decrement in a receiver, or the notification never goes away.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /// registers a cache map under its file name, or removes it when the map is null
    public static void registerCache(String mediaId, AudioCacheMap cache) {
        // A null or empty name is ignored, because the registry is keyed by file name and an empty
        // key would match nothing useful.
        if (mediaId == null || mediaId.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }

        // A null map removes the entry rather than storing null, which ConcurrentHashMap would
        // reject.
        if (cache != null) {
            caches.put(mediaId,cache);
        } else {
            caches.remove(mediaId);
        }
    }

    /// gets the cache map registered under the file name
    public static AudioCacheMap getCache(String mediaId) {
        // Returns null for a null or empty name, before the registry exists, or when nothing is
        // registered under the name.
        return mediaId != null && mediaId.length() > 0 && caches != null ? caches.get(mediaId) : null;
    }

    /**
     * Marks the name so preloadCache never starts another merge load for it. apply() writes the
     * change to disk asynchronously, but later reads in this process already see it.
     */
    private static void markNotFound(Context context, String mediaId) {
        if (mediaId != null && mediaId.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + mediaId, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so getCache(mediaId) returns
     * it for as long as the save runs. Only one save name is tracked at a time, so starting a save
     * of a different name replaces savingFileName and savingStartTime, and results for the earlier
     * save are then ignored.
     */
    private void startSaving(String mediaId, AudioCacheMap cache) {
        if (mediaId == null || mediaId.length() <= 0 || cache == null)
            return;
        // A repeat request made while the same name is still saving is dropped. Any changes made
        // after that save started stay unsaved, because lastSaveTime is stamped with the earlier
        // start time.
        if (mediaId.equals(savingFileName)) {
            return;// prevent repeated saving of the same item
        }

        // start service
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(mediaId,cache);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME", mediaId);
        savingFileName = mediaId;
        savingStartTime = System.currentTimeMillis();
        // startForegroundService lets the saver start while the app is in the background on API 26
        // and later.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Always saves the active map, even if fileName names some other file; the map is registered
     * under fileName.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * Only plain loads go through here; merge loads from preloadCache bypass the loadingFileName
     * guard. The result arrives at AudioCacheLoaderReceiver, which clears the guard.
     */
    final void loadCache(String mediaId) {
        if (mediaId == null || mediaId.length() <= 0)
            return;
        if (mediaId.equals(loadingFileName)) {
            return;// prevent loading the same file first time or repeatedly
        }

        // start service
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME", mediaId);
        loadingFileName = mediaId;
        startService(intent);
        if (mediaId.equals(queuedFileName)) {
            queuedFileName = "";// loading will start now
        }
    }

    /**
     * With no map registered under mediaId, a fresh map replaces the active one, taking its items
     * when canSave is true, and a load is started. With a registered map, the active map's items
     * are merged into it only when canSave is true and they are different objects.
     */
    private void switchToCache(String mediaId, boolean canSave) {
        // For example, the first setActiveFile("a") finds nothing registered under "a". The
        // unnamed map's items are copied into a fresh map, which is registered as "a", and a load
        // of "a" starts. When the load reports LOADED, switchToCache("a", true) runs again and
        // finds the map registered under "a". If that is not the interim map, the interim items
        // are merged into it and it becomes active.
        AudioCacheMap newCache = getCache(mediaId);
        if (newCache == null) {
            AudioCacheMap gathered = currentCache;
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
            if (canSave && gathered != null) {
                currentCache.merge(gathered);// merging items gathered before the first active file
            }
            // Without this listener, status changes on the fresh map would neither count as
            // unsaved changes nor be broadcast.
            currentCache.statusListener = itemListener;
            registerCache(mediaId,currentCache);
            loadCache(mediaId);
        }
        else {
            // Reassigning both listeners sends the adopted map's deletions and status changes to
            // this service.
            newCache.deleteListener = cacheListener;
            newCache.statusListener = itemListener;
            if (canSave && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);// merging unsaved items from it to the new cache
            }
            currentCache = newCache;// switch to another cache
        }
        // Set only after the map switch, so during the switch currentFileName still names the map
        // being replaced.
        currentFileName = mediaId;
    }

    /**
     * Saves the active map under the active name only if something changed since the last
     * successful save started. With an empty currentFileName, startSaving returns without doing
     * anything.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName,currentCache);
        }
    }

    /**
     * Sent when a requested file already exists on disk, so listeners can use toPath without
     * waiting for a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalviza.dynamite.Fuazan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalviza.dynamite.Fuazan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalviza.dynamite.Fuazan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but carries a message and the item key in
     * FILE.
     */
    final void broadcastDeleteError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dalviza.dynamite.Fuazan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalviza.dynamite.Fuazan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalviza.dynamite.Fuazan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE extra and no message, used when no item key or text is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalviza.dynamite.Fuazan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strict comparison: a change at time 1000 with a save started at 1000 counts as saved, while
     * a change at 1001 makes a save due.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates change the same builder that the foreground
     * notification came from. The "audio_cache" channel it names is created in onCreate on API 26
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is created again here after the receivers set it to null on emptying.
     */
    private void addPendingDownload(String fromUri) {
        /// add uri to the pending set
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe, so it returns false when no download is pending or fromUri is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    ///
    /// interface methods
    ///
    public final boolean requestDownload(String fromUri) {
        // Plain request with no overwrite and no autoplay; returns what startDownload returns.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when the file is already cached and present on
     * disk, or when a download was started. Returns false for an empty URI, when there is no
     * active map, or when the network is unavailable.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;// download is already in progress
        }

        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // An item marked downloaded whose file has vanished falls through and is
                // downloaded again.
                if (!overwrite && currentCache.isDownloaded(fromUri)) {
                    String path = currentCache.getPath(fromUri);
                    if (new File(path).exists()) {
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;// file is already downloaded, no need to start new request
                    }
                }
                // The network is checked only after the cache shortcut, so files already on disk
                // are still served offline.
                if (!NetworkUtil.isAvailable()) {
                    return false;
                }
                // Setting QUEUED first fires itemListener, which records an unsaved change and
                // broadcasts the status before the downloader starts.
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates the cache directory if needed; makePath builds the target path inside
                // it, and the file cannot be written unless the directory exists.
                new File(currentCache.getDirectory()).mkdirs();
                String path = currentCache.makePath(fromUri);
                currentCache.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI", fromUri);
                intent.putExtra("com.dalviza.dynamite.Fuazan.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.dalviza.dynamite.Fuazan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalviza.dynamite.Fuazan.extra.AUTOPLAY", autoplay);
                // Tags the request with the map it was made for, so FileDownloaderReceiver can
                // tell whether a result belongs to the active map or must go to AudioCacheUpdater.
                intent.putExtra("com.dalviza.dynamite.Fuazan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.dalviza.dynamite.Fuazan.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.dalviza.dynamite.Fuazan.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.dalviza.dynamite.Fuazan.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dalviza.dynamite.Fuazan.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);

                // The counter is raised and the service moved to the foreground before the
                // downloader starts, so that the downloader's results, which lower the counter,
                // always come after the raise.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Marked pending last; a second request for the same URI then returns early at the
                // isPending check.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Optional outside listener; itemListener forwards every status change to it while it is
     * non-null.
     */
    private StatusListener statusListener;

    /**
     * Falls back to CacheItem.empty() when no map is active, which is the state after onDestroy.
     */
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final String getItemPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    public final boolean isReady(String key)
    {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Size and status are updated in a single call on the active map; nothing happens when no map
     * is active.
     */
    public final void updateItemStatus(String key, int size, CacheItem.Status status)
    {
        if (currentCache != null) {
            currentCache.update(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (currentCache != null) {
            currentCache.setStatus(key,status);
        }
    }

    public final void setItemSize(String key, int size)
    {
        if (currentCache != null) {
            currentCache.setSize(key,size);
        }
    }

    public final void setItemDownloaded(String key, boolean fromQueue)
    {
        if (currentCache != null) {
            currentCache.setDownloaded(key,fromQueue);
        }
    }

    /**
     * Three paths. The same name as now does nothing. A first name while the unnamed map is active
     * merges the gathered items through switchToCache(fileName, true). Otherwise the current map
     * is registered and saved under its own name before the switch, and the new file starts
     * without those items. If no map is active, the switch happens without a save.
     */
    public final void setActiveFile(String fileName)
    {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                /// save state of the current cache
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCache(currentFileName,currentCache);
                    // The save must start before the switch, because saveCache saves whatever
                    // currentCache holds at that moment.
                    saveCache(currentFileName);
                }
                else {
                    switchToCache(fileName,true);/// no need to save unsaved cache state
                    return;
                }
            }

            /// switch to the new cache
            switchToCache(fileName,false);
        }
    }

    /**
     * Starts a merge load of another file, unless that file is marked not found or is the active
     * one. The result is handled in the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver, and
     * loadingFileName is not set, so repeated preloads are not blocked here.
     */
    public final void preloadCache(String fileName)
    {
        if (fileName.length() > 0) {
            boolean notFound = false;
            // Read once; a name flagged by markNotFound is never preloaded again.
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                // start service
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME", fileName);
                intent.putExtra("com.dalviza.dynamite.Fuazan.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns false, changing nothing, for an empty key, no active map, no network, or an item not
     * marked downloaded. Otherwise it returns true, even when the path is empty or when an
     * existing file's deletion has not finished yet and may still fail.
     */
    public final boolean deleteItem(String key)
    {
        if (currentCache == null || key == null || key.length() <= 0 || !NetworkUtil.isAvailable()
                || !currentCache.isDownloaded(key)) {
            return false;
        }

        final String path = currentCache.getPath(key);
        if (path != null && path.length() > 0) {
            final String uri = key;
            if (new File(path).exists()) {
                // Deletion finishes asynchronously. The callback updates whatever map is active
                // when it runs, if the service still has one.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            if (currentCache != null) {
                                currentCache.setDownloaded(uri,false);
                                currentCache.setStatus(uri,CacheItem.Status.READY);
                            }
                            broadcastDeleted(uri, path);
                        }
                        else {
                            broadcastDeleteError(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the item is reset at once and no DELETED broadcast
                // is sent.
                currentCache.setDownloaded(uri,false);
                currentCache.setStatus(uri,CacheItem.Status.READY);
            }
        }
        return true;
    }

    public final boolean containsItem(String key)
    {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The outcome arrives later as a
     * CANCELLED broadcast to FileDownloaderReceiver, which lowers the download count.
     */
    public final void cancelDownload(String fromUri)
    {
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = currentCache.getStatus(fromUri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    // queued yet or downloading
                    Intent cancelIntent = new Intent("com.dalviza.dynamite.Fuazan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.dalviza.dynamite.Fuazan.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.dalviza.dynamite.Fuazan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Returns an empty string when no map is active; otherwise the active map works out the
     * temporary path for the key.
     */
    public final String getItemTempPath(String key) {
        if (currentCache != null) {
            return currentCache.getTempPath(key);
        }
        return "";
    }

    ///
    /// service methods
    ///

    @Override
    public void onCreate() {
        // Static state shared with AudioCacheMap and NetworkUtil is set here, before any interface
        // call can reach those classes.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        NetworkUtil.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The builder posts to the "audio_cache" channel, which must exist on API 26 and later.
        // Low importance and disabled lights, vibration and badge keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map, so this replaces it only when it is the
        // shared EMPTY map or null.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
        }
        // Attaching the item listener here makes status changes on the startup map count as
        // unsaved changes.
        currentCache.statusListener = itemListener;

        // Each receiver is registered only if its field is still null, so a second onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalviza.dynamite.Fuazan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalviza.dynamite.Fuazan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalviza.dynamite.Fuazan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset here, and cleared again in onDestroy, so a stale name cannot block the
                // first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalviza.dynamite.Fuazan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalviza.dynamite.Fuazan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalviza.dynamite.Fuazan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalviza.dynamite.Fuazan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalviza.dynamite.Fuazan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalviza.dynamite.Fuazan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalviza.dynamite.Fuazan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing, and unknown actions fall
     * through. START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.dalviza.dynamite.Fuazan.AudioCache.action.START")) {
        }
        else if (action.equals("com.dalviza.dynamite.Fuazan.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME");
            // A missing or empty FILENAME falls back to the active file; if neither exists,
            // saveCache receives the empty or null name and startSaving ignores it.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.dalviza.dynamite.Fuazan.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when a change happened after the last save
            // started; without it, the save always runs.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.dalviza.dynamite.Fuazan.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Uses the same fallback to the active name as SAVE_CACHE; loadCache ignores a null or
            // empty result.
            loadCache(fileName);
        }
        else if (action.equals("com.dalviza.dynamite.Fuazan.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dalviza.dynamite.Fuazan.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalviza.dynamite.Fuazan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalviza.dynamite.Fuazan.extra.AUTOPLAY", false);
            // The PendingIntent is passed on to the downloader and sent when that download
            // finishes.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalviza.dynamite.Fuazan.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dalviza.dynamite.Fuazan.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when a client binds
        // again.
        return true; // Ensures onRebind() is called when a client re-binds.
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no result arrives while the state is torn down. The
     * guard names are cleared before saveIfChanged, so startSaving cannot skip this final save.
     * The saver gets the map through the registry, which keeps it after currentCache is set to
     * null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (currentCache != null) {
            // The map stays in the static registry, so its listeners are detached to stop it
            // calling back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    ///
    /// internal service classes
    ///

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A downloader result applies to the active map when it is tagged with currentFileName or
         * when the active map holds its URI. DOWNLOADED results for any other file are also sent
         * to AudioCacheUpdater so that file's saved map records them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri = "";
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFileDownloader = fileName != null && fileName.equals(currentFileName);

            if ("com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A result from another file's download whose URI is not in the active map
                    // changes nothing here.
                    if (!isCurrentFileDownloader && !currentCache.contains(fromUri)) {
                        // do nothing as downloader belongs to another file
                    }
                    else {
                        String toPath = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URI pending again in case it was removed, so later results for
                        // it are counted.
                        addPendingDownload(fromUri);

                        Intent newIntent = new Intent();
                        newIntent.setAction("com.dalviza.dynamite.Fuazan.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI", fromUri);
                        newIntent.putExtra("com.dalviza.dynamite.Fuazan.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(newIntent);
                    }
                }
            }

            if ("com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Example: a download starts while "a" is active, raising the count to 1, and
                    // then the user switches to "b", whose map also holds the URI. The result is
                    // tagged "a", not "b", but the URI is still pending, so it is counted and the
                    // count drops to 0.
                    boolean downloadIsIncluded = true;

                    if (isCurrentFileDownloader || currentCache.contains(fromUri)) {
                        downloadIsIncluded = true;
                        String toPath = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.TO_PATH");

                        // Marked downloaded before the DOWNLOADED status, so a listener reacting
                        // to the status sees the downloaded flag already set.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.dalviza.dynamite.Fuazan.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.dalviza.dynamite.Fuazan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so a lost autoplay
                                    // target does not stop the bookkeeping below.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI leaves the pending set; computing it after the
                        // removal would always make a pending-only download count as not included.
                        downloadIsIncluded = isCurrentFileDownloader || isPending(fromUri);

                        /// remove uri from the pending set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (downloadIsIncluded) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // When the last counted download ends, pending changes are saved
                                // before the foreground notification is removed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for any result not tagged with the active name, including one just
                    // recorded in the active map because it held the URI. In that case the URI has
                    // already left the pending set, so the updater's result does not lower the
                    // count a second time.
                    if (!isCurrentFileDownloader) {// if download does not belong to the current cache file
                        String toPath = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {

                            Intent updaterIntent = new Intent("com.dalviza.dynamite.Fuazan.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle bundle = intent.getExtras();
                                // All downloader extras are copied, so autoplay flags reach the
                                // updater, and the explicit file, key and path extras are then
                                // added on top.
                                updaterIntent.putExtras(bundle);
                            }
                            updaterIntent.putExtra("com.dalviza.dynamite.Fuazan.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.dalviza.dynamite.Fuazan.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dalviza.dynamite.Fuazan.extra.PATH", toPath);
                            // AudioCacheUpdaterReceiver handles the outcome and lowers the count
                            // only if the URI is still pending.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            if ("com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileDownloader || currentCache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.dalviza.dynamite.Fuazan.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dalviza.dynamite.Fuazan.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.TO_PATH");
                        String progressString = "";
                        if (toPath != null) {
                            // get only filename
                            int lastSlash = toPath.lastIndexOf('/');
                            // Falls back to a backslash separator; a path with neither separator
                            // is shown whole.
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                // For example, "a/b/c.mp3" becomes "c.mp3", which is shown as the
                                // notification text.
                                toPath = toPath.substring(lastSlash + 1);
                            }
                            progressString = toPath;
                        }

                        Notification notify = getNotificationBuilder()
                            .setContentText(progressString)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // Posting with the foreground notification's id updates that notification
                        // instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notify);
                    }
                }
                return;
            }

            if ("com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileDownloader || currentCache.contains(fromUri)) {
                        // The CANCELLED status also records an unsaved change through
                        // itemListener, so the final save writes it.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean downloadIsIncluded = isCurrentFileDownloader || isPending(fromUri);

                        if (downloadIsIncluded) {
                            /// remove uri from the pending set
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.dalviza.dynamite.Fuazan.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileDownloader || currentCache.contains(fromUri)) {
                        // The ERROR status is set before the broadcast, so a listener reading the
                        // item sees the failure.
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String brief = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.ERROR_MESSAGE");
                        // With a message, the URI and text are broadcast; without one, the generic
                        // error with an empty FILE is sent.
                        if (brief != null && brief.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dalviza.dynamite.Fuazan.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dalviza.dynamite.Fuazan.extra.ERROR_MESSAGE", brief);
                            errorIntent.putExtra("com.dalviza.dynamite.Fuazan.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        // Uses the same counting rule as DOWNLOADED: counted only when tagged with
                        // the active name or still pending.
                        boolean downloadIsIncluded = isCurrentFileDownloader || isPending(fromUri);

                        if (downloadIsIncluded) {
                            /// remove uri from the pending set
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results for downloads that AudioCacheUpdater recorded in a file other than the
     * active one. The active map is not touched; only the pending set, the count and the outward
     * broadcasts change.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = "";
            final String action = intent.getAction();

            if ("com.dalviza.dynamite.Fuazan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.dalviza.dynamite.Fuazan.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.dalviza.dynamite.Fuazan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a URI still pending lowers the count. A URI already removed by
                    // FileDownloaderReceiver was counted there.
                    boolean downloadIsIncluded = false;
                    if (isPending(key)) {
                        downloadIsIncluded = true;
                        /// remove uri from the pending set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // Sent whether or not the download was counted, so listeners learn of every
                    // finished update.
                    broadcastDownloaded(key, path);

                    if (downloadIsIncluded) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.dalviza.dynamite.Fuazan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update counts as finished for the pending set and the
                    // foreground count, with no broadcast of its own.
                    boolean downloadIsIncluded = isPending(key);

                    if (downloadIsIncluded) {
                        /// remove uri from the pending set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.dalviza.dynamite.Fuazan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean downloadIsIncluded = isPending(key);

                    if (downloadIsIncluded) {
                        /// remove uri from the pending set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Turns saver results into outward broadcasts and frees the save slot. Each outcome then
     * starts any load waiting in queuedFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalviza.dynamite.Fuazan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME");
                // Results for names other than the current save are ignored. lastSaveTime is the
                // start time of the save, so changes made while the save was running stay unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;

                    Intent newIntent = new Intent();
                    newIntent.setAction("com.dalviza.dynamite.Fuazan.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(newIntent);

                    savingFileName = "";
                    // The queued load starts only after the save slot is free, so the saved file
                    // is not read while it is still being written.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";// loading will start now
                    }
                }
            } else if ("com.dalviza.dynamite.Fuazan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is left as it was, so the changes stay unsaved and the next
                    // saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";// loading will start now
                    }
                }
            } else if ("com.dalviza.dynamite.Fuazan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";// loading will start now
                    }
                }
            }
        }
    }

    /**
     * Plain loads switch to the loaded map for the active file. Merge loads from preloadCache fold
     * another file's records into the active map and delete that file. Failures clear the load
     * guard only for plain loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalviza.dynamite.Fuazan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // load and delete
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalviza.dynamite.Fuazan.extra.MERGE_AND_DELETE", false);
                    // Example: with "a" active, preloadCache("b") loads "b" into the registry.
                    // Here "a"'s items are merged into the "b" map, which then becomes active and
                    // is registered under "a". The "b" file is deleted and flagged not found, and
                    // "b" is dropped from the registry, while currentFileName stays "a".
                    if (mergeAndDelete) {
                        boolean merge = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap newCache = getCache(fileName);
                            if (newCache != null) {
                                merge = true;
                                if (newCache != null) {
                                    newCache.deleteListener = cacheListener;
                                    newCache.statusListener = itemListener;
                                    if (!(newCache == currentCache) && currentCache != null) {
                                        newCache.merge(currentCache);// merging unsaved items from it to the new cache
                                    }
                                    currentCache = newCache;// switch to another cache
                                    registerCache(currentFileName, currentCache);
                                }

                                // delete file
                                File file = getFileStreamPath(fileName);

                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                // Flagged even if the file did not exist or its deletion fails
                                // later, so preloadCache will not merge it again.
                                markNotFound(AudioCacheService.this,fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                            }
                        }

                        if (merge) {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under the active name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    // load
                    else {
                        // Plain load results for a file that is no longer active are dropped once
                        // they release the guard against loading that file again. For
                        // the active file, an interim map started by switchToCache is merged into
                        // the registered map when one exists.
                        if (fileName.equals(currentFileName)) {
                            // Loading the active file merges any interim items into the registered
                            // map and makes it active.
                            switchToCache(fileName,true);
                        }
                        else {
                            if (fileName.equals(loadingFileName)) {
                                loadingFileName = "";
                            }
                            return;
                        }

                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";// loading will start now
                        }
                        // Treats the load as a change, so the map is saved again on the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.dalviza.dynamite.Fuazan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME");
                // Only the load being tracked is reported; a cancel for any other name is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.dalviza.dynamite.Fuazan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME");
                // load and delete
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalviza.dynamite.Fuazan.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge load is flagged so preloadCache skips it from now on;
                // a missing file in a plain load is reported as a generic error and releases the
                // load guard.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.dalviza.dynamite.Fuazan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalviza.dynamite.Fuazan.extra.FILENAME");
                // load and delete
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalviza.dynamite.Fuazan.extra.MERGE_AND_DELETE", false);
                // load
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
