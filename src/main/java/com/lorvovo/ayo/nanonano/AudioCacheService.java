/*
 * Runs as an Android service that tracks, for one current cache file at a time, which audio URLs
 * have been downloaded to which local paths, and relays each change to the rest of the app.
 * Loading, saving, downloading and updating run in separate services started by intent. Their
 * results come back as local broadcasts to the four inner receivers, which update the current
 * AudioCacheMap, the set of queued URLs and the download count, then rebroadcast under AudioCache
 * actions. A static registry keyed by filename keeps maps alive across file switches. download
 * raises the count and starts foreground, matching finish, cancel or error broadcasts lower it,
 * and at zero pending changes are saved and foreground ends.
 */
package com.lorvovo.ayo.nanonano;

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

/**
 * Clients reach it two ways: bound clients get a ServiceBinder built around this instance and call
 * the AudioCacheApi methods directly, while started clients send action intents that
 * onStartCommand turns into the same calls.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The same id names the channel created in onCreate and the channel the builder posts to, so
     * the two must stay equal for notifications to show on Android O and later.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Assigned in onCreate; every broadcast helper and receiver uses it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcaster;

    /**
     * A non-null receiver field means that receiver is registered; onCreate registers only null
     * ones and onDestroy unregisters and nulls each.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Built lazily by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Name of the file whose save or load is in flight, or empty when idle. startSave and
     * startLoad drop a second request for the same name, and the receivers clear the field only
     * when a broadcast names that file.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Empty means no file chosen yet; changeFile then adopts the first name and merges the entries
     * gathered so far instead of saving them under an empty name.
     */
    private String currentFilename = "";
    /**
     * A non-empty name is loaded as soon as the running save ends, whether it was saved, cancelled
     * or failed; startLoad and LOADED also clear it once that file is loading.
     */
    private String pendingFilename = "";

    /**
     * hasPendingChanges compares these two times. lastChangeTime moves on every status change and
     * after a load. When a save of the current file is confirmed, lastSaveTime takes saveStartTime,
     * the time that save started.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * startSave overwrites it at each start, and SAVED is acted on only for the latest
     * savingFilename, so the value copied into lastSaveTime belongs to that save.
     */
    private long saveStartTime;

    /**
     * URIs sent to the downloader, or reported as downloading; membership decides whether a later
     * finish, cancel or error releases a download count. Null stands for empty, since
     * removeQueuedUrl drops the set when its last entry goes.
     */
    private Set<String> queuedUrls;
    /**
     * Downloads holding the foreground notification; onDownloadFinished clamps it at zero.
     */
    private int activeDownloads;

    /**
     * Static, so it is shared by every instance of the service in the process and outlives a
     * destroyed one. It is created on the first registerCacheMap, and a map stays in it until
     * mergeCache removes it or a null map is registered under its name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns the map's delete results into a DELETED broadcast, or an ERROR broadcast whose message
     * names the path that could not be removed.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        public void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // This is the actual cache for the current song stored in currentFilename
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    // Report to the listener as well as broadcast all status changes
    private AudioCacheApi.StatusListener listener;
    /**
     * Attached to each map that becomes current. It marks the cache dirty, broadcasts
     * STATUS_CHANGE with the state name and URI, then forwards the change to listener when one is
     * set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        public void onStatusChanged(String fromUri, CacheItem.CacheState cacheState) {
            // This time is what hasPendingChanges compares with lastSaveTime, so any status
            // change, even one that sets the same state again, makes the cache count as unsaved.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.lorvovo.ayo.nanonano.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorvovo.ayo.nanonano.extra.STATUS", cacheState.name());
            intent.putExtra("com.lorvovo.ayo.nanonano.extra.FILE", fromUri);
            localBroadcaster.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, cacheState);
            }
        }
    };

    /**
     * Hands a finished download for a cache file that is no longer current to AudioCacheUpdater,
     * which reports back to AudioCacheUpdaterReceiver. An empty or null name, URL or path returns
     * without starting anything.
     */
    private void startUpdater(String audioCacheFilename, String originalUrl, String destPath, Intent intent) {
        if (audioCacheFilename == null || audioCacheFilename.isEmpty() || originalUrl == null || originalUrl.isEmpty() ||
                destPath == null || destPath.isEmpty()) {
            return;
        }
        Intent updateIntent = new Intent(
                "com.lorvovo.ayo.nanonano.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);
        if (intent != null) {
            // The downloader's extras, including the autoplay ones, are copied first, so the three
            // keys put below win over any same-named extras in that intent.
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("com.lorvovo.ayo.nanonano.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        updateIntent.putExtra("com.lorvovo.ayo.nanonano.extra.KEY", originalUrl);
        updateIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PATH", destPath);
        // ContextCompat picks startForegroundService on Android O and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * A null map removes the name's entry, and an empty or null name is ignored, so an empty
     * current filename never enters the registry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name or before anything was ever registered, and setCurrentFile
     * takes null as the cue to create a map and load from disk.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Called when the download count reaches zero and from onDestroy, so a batch of downloads ends
     * in at most one save of the current file.
     */
    private void saveCurrentIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Stores a per-file flag in the private preferences file "AudioCacheService" under "notfound_"
     * plus the name. mergeAndDelete reads it through markedNotFound and returns early for a
     * flagged name, so a merged or missing file is not requested again, even after a restart.
     */
    private static void markNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + audioCacheFilename, true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // markedNotFound sees the flag immediately.
        editor.apply();
    }

    private static boolean markedNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean("notfound_" + audioCacheFilename, false);
    }

    /**
     * Saves the current map under the given name, whether or not that name is the current file.
     */
    private void saveFile(String audioCacheFilename) {
        startSave(audioCacheFilename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for the name; its result comes back to AudioCacheLoaderReceiver,
     * where only a LOADED for the name that is still current installs the loaded map. An empty
     * name, or the name already loading, is ignored.
     */
    void startLoad(String audioCacheFilename) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0 ||
                audioCacheFilename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FILENAME", audioCacheFilename);
        loadingFilename = audioCacheFilename;
        startService(intent);
        // If this is the pending file then we can clear it since we're now loading it.
        if (audioCacheFilename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * The saver is given only the filename, so the map is registered under that name first. An
     * empty name, a null map or a save already running for that name returns without starting
     * anything.
     */
    private void startSave(String audioCacheFilename, AudioCacheMap cacheMapToSave) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0 ||
                cacheMapToSave == null || audioCacheFilename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(audioCacheFilename, cacheMapToSave);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FILENAME", audioCacheFilename);
        savingFilename = audioCacheFilename;
        // Recorded before the saver starts, so a change made while it runs is newer than this time
        // and still counts as unsaved after SAVED copies it into lastSaveTime.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If the registry already holds a map for the name it is reused, with this service's callbacks
     * attached and, when asked, the current entries merged in. Otherwise an empty map is created,
     * registered and filled later from disk by startLoad. When LOADED calls this again with merge
     * true and the registry then holds a different map for the name, the entries gathered
     * meanwhile are merged into that map.
     */
    private void setCurrentFile(String audioCacheFilename, boolean mergeOldCache) {
        AudioCacheMap newCache = getCacheMap(audioCacheFilename);
        if (newCache == null) {
            // Don't merge the old one when we are creating a new one because the old list should contain
            // stuff from some other file
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(audioCacheFilename, cacheMap);
            startLoad(audioCacheFilename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the name's
            // registered map is already the current one.
            if (mergeOldCache && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // The name is switched only after the map, so currentFilename always names the file
        // cacheMap belongs to once this returns.
        currentFilename = audioCacheFilename;
    }

    /**
     * Example: a change at 100 after a save that started at 90 gives 100 > 90, so true; at start
     * both are 0 and the result is false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Folds another cache file into the current one: that file's registered map takes in the
     * current entries and becomes the current map under currentFilename, its disk file is deleted,
     * it is flagged not found and dropped from the registry. Returns false for an empty name, the
     * current name, or a name with no registered map. Example: current "a" and merged "b": b's map
     * gains a's entries, is registered as "a", and file b is deleted.
     */
    private boolean mergeCache(String audioCacheFilename) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0 ||
                audioCacheFilename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap newCache = getCacheMap(audioCacheFilename);
        if (newCache == null) {
            return false;
        }

        if (newCache != null) {
            newCache.deleteCallback = this.deleteCallback;
            newCache.statusListener = this.statusListener;
            if (newCache != cacheMap && cacheMap != null) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
            // Registering under currentFilename makes the next save of the current file write the
            // merged map.
            registerCacheMap(currentFilename, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // cache files themselves are kept.
        File cacheFile = getFileStreamPath(audioCacheFilename);
        String cacheFilePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            // The delete result is not acted on; the flag and the registry removal below happen
            // whether or not the file went away.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                public void onResult(boolean success) {
                }
            });
            task.execute(cacheFilePath);
        }

        markNotFound(this, audioCacheFilename);

        // Release this old one into the wild
        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(audioCacheFilename);
        }
        return true;
    }

    /**
     * Keeps the part after the last '/', or after the last '\' only when there is no '/'.
     * Examples: "/music/a/song.mp3" gives "song.mp3", "C:\x\y.ogg" gives "y.ogg", a name with
     * neither is returned whole, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            path = path.substring(i + 1);
        }
        return path;
    }

    /**
     * Settings made by one caller stay on the shared builder for the next: PROGRESS sets text and
     * a progress bar, while download resets only the text, so a bar set earlier remains on it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared by all download notifications
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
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
     * Sent with an empty FILE and no ERROR_MESSAGE, which is how it differs from
     * broadcastErrorMessage for listeners of the same action.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorvovo.ayo.nanonano.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Receivers send this only after the map has been updated, so a listener reading the cache on
     * this broadcast sees the new path and state.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorvovo.ayo.nanonano.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Relays a downloader DOWNLOADING under the service's own action, with the same URI and path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorvovo.ayo.nanonano.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lorvovo.ayo.nanonano.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorvovo.ayo.nanonano.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both load and save cancellations; the FILENAME extra says which file, not which
     * operation.
     */
    void broadcastCancelled(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.lorvovo.ayo.nanonano.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FILENAME", audioCacheFilename);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.lorvovo.ayo.nanonano.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FILENAME", audioCacheFilename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Dropping the set when it empties keeps null as the single empty value that isQueued and
     * addQueuedUrl handle.
     */
    private void removeQueuedUrl(String originalUrl) {
        if (queuedUrls != null) {
            queuedUrls.remove(originalUrl);
            if (queuedUrls.isEmpty()) {
                queuedUrls = null;
            }
        }
    }

    /**
     * Example: two downloads give a count of 2; the first finish leaves 1 and changes nothing, the
     * second reaches 0, saves pending changes and removes the notification. A release with the
     * count already at 0 goes to -1, is clamped back to 0 and runs the same save and stop.
     */
    private void onDownloadFinished() {
        // Hide notification if no more active downloads
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true); // true = remove notification
        }
    }

    /**
     * Null-safe on both the set and the URI, so callers can pass an unchecked extra.
     */
    boolean isQueued(String fromUri) {
        return queuedUrls != null && fromUri != null && queuedUrls.contains(fromUri);
    }

    /**
     * Being a set, a URI added twice is stored once; the download count is kept separately and
     * does not follow the set's size.
     */
    private void addQueuedUrl(String fromUri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(fromUri);
    }

    /**
     * Handles downloader broadcasts. One is acted on when it was tagged with the current file, or
     * when its URI is tracked in the current map; a DOWNLOADED tagged with another file is also
     * handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.AUDIO_CACHE_FILENAME");
            // The tag is the currentFilename at the time download or cancelDownload sent the
            // request, so after a file switch it no longer matches.
            boolean isForCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            // This if stands apart from the chain below, but since the actions differ at most one
            // branch runs for any broadcast.
            if ("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrentFile || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI here means its later DOWNLOADED, CANCELLED or ERROR counts as
                    // queued and releases one download count.
                    addQueuedUrl(fromUri);
                    // Retransmit the broadcast
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isForCurrentFile || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH");

                        // First update cache before broadcasting downloaded
                        cacheMap.setCached(fromUri, true);
                        // The status change runs statusListener after setCached, so STATUS_CHANGE
                        // listeners already see the item as cached.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay request travels with the download; a PendingIntent that was
                        // cancelled meanwhile is skipped without error.
                        boolean wasAutoplay = intent.getBooleanExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", false);
                        if (wasAutoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Computed before removeQueuedUrl, which would otherwise make isQueued
                        // false and leave the count unreleased.
                        boolean isQueuedUrl = isForCurrentFile || isQueued(fromUri);
                        removeQueuedUrl(fromUri);
                        // Broadcast before the release, since onDownloadFinished may save and take
                        // the service out of foreground.
                        broadcastDownloaded(fromUri, toPath);
                        if (isQueuedUrl) {
                            onDownloadFinished();
                        }
                    }

                    // Runs even when the block above ran for a URI tracked in the current map, so
                    // a download tagged with another file updates both that file and the current
                    // map.
                    if (!isForCurrentFile) {
                        String toPath = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH");
                        startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isForCurrentFile && !cacheMap.isTracked(fromUri)) {
                    return;
                }

                // Missing extras read as 0; the long byte counts are cast to int for the
                // notification's progress bar.
                long progressBytes = intent.getLongExtra("com.lorvovo.ayo.nanonano.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.lorvovo.ayo.nanonano.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH");

                String title = toPath != null ? fileNameOf(toPath) : "";
                NotificationCompat.Builder builder = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) totalBytes, (int) progressBytes, false);

                Notification n = builder.build();
                // Posting under the id passed to startForeground updates the foreground
                // notification in place.
                notificationManager.notify(R.id.audio_download_notification, n);
            } else if ("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrentFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
                // Released even when the status was not set above, as long as the URI is tagged
                // current or queued.
                releaseDownload(fromUri, isForCurrentFile);
            } else if ("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrentFile || cacheMap.isTracked(fromUri))) {
                    // The status is set first, so listeners see ERROR before the error broadcast
                    // arrives.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorBroadcast = new Intent();
                        errorBroadcast.setAction("com.lorvovo.ayo.nanonano.AudioCache.broadcast.ERROR");
                        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        errorBroadcast.putExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE", errorMessage);
                        errorBroadcast.putExtra("com.lorvovo.ayo.nanonano.extra.FILE", fromUri);
                        localBroadcaster.sendBroadcast(errorBroadcast);
                    } else {
                        broadcastError();
                    }
                }
                releaseDownload(fromUri, isForCurrentFile);
            }
        }

        /**
         * Ends a cancelled or failed download. Only URIs tagged with the current file or counted
         * as queued release one count, so an unrelated cancel or error cannot end foreground
         * early. One queued for a file that is no longer current releases its count too.
         */
        private void releaseDownload(String fromUri, boolean isForCurrentFile) {
            if (fromUri != null && fromUri.length() > 0 && (isForCurrentFile || isQueued(fromUri))) {
                removeQueuedUrl(fromUri);
                onDownloadFinished();
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished after their file stopped being
     * current. Every SAVED fires autoplay and broadcasts DOWNLOADED; only a queued URI also
     * releases a download count, on SAVED, CANCELLED or ERROR alike.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvovo.ayo.nanonano.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String originalUrl = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.KEY");
                if (originalUrl == null || originalUrl.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.PATH");

                boolean wasAutoplay = intent.getBooleanExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", false);
                if (wasAutoplay) {
                    PendingIntent pending = intent.getParcelableExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY_INTENT");
                    if (pending != null) {
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }

                // Both branches broadcast; the queued branch removes the URI first and releases
                // its count after the broadcast, so listeners hear of it before foreground may
                // stop.
                if (isQueued(originalUrl)) {
                    removeQueuedUrl(originalUrl);
                    broadcastDownloaded(originalUrl, toPath);
                    onDownloadFinished();
                } else {
                    broadcastDownloaded(originalUrl, toPath);
                }
            } else if ("com.lorvovo.ayo.nanonano.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String originalUrl = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.KEY");
                if (originalUrl != null && originalUrl.length() > 0 && isQueued(originalUrl)) {
                    removeQueuedUrl(originalUrl);
                    onDownloadFinished();
                }
            } else if ("com.lorvovo.ayo.nanonano.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String originalUrl = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.KEY");
                if (originalUrl != null && originalUrl.length() > 0 && isQueued(originalUrl)) {
                    removeQueuedUrl(originalUrl);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED with MERGE_AND_DELETE folds another file into the
     * current one through mergeCache; a plain LOADED installs the map only if its name is still
     * current and is dropped otherwise; failures raise ERROR only for the plain load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvovo.ayo.nanonano.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FILENAME");
                if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
                    return;
                }

                // The merge path leaves loadingFilename alone, because mergeAndDelete starts its
                // loads without setting it.
                if (intent.getBooleanExtra("com.lorvovo.ayo.nanonano.extra.MERGE_AND_DELETE", false)) {
                    if (mergeCache(audioCacheFilename)) {
                        // Marking the change makes the merged entries count as unsaved, so
                        // saveCurrentIfChanged writes them out.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(audioCacheFilename);
                    }
                } else if (!audioCacheFilename.equals(currentFilename)) {
                    return;
                } else {
                    // Merging keeps entries gathered in the placeholder map created while the load
                    // was running.
                    setCurrentFile(audioCacheFilename, true);

                    // If this is the pending file then we can clear it since we're now loading it.
                    if (audioCacheFilename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(audioCacheFilename);

                    // Cleared last, which allows a later startLoad of the same name again.
                    loadingFilename = "";
                }
            } else if ("com.lorvovo.ayo.nanonano.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename)) {
                    broadcastCancelled(audioCacheFilename);
                    loadingFilename = "";
                }
            } else if ("com.lorvovo.ayo.nanonano.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FILENAME");
                if (intent.getBooleanExtra("com.lorvovo.ayo.nanonano.extra.MERGE_AND_DELETE", false)) {
                    // A file asked for only to be merged is flagged instead, so mergeAndDelete
                    // does not request it again; no error is broadcast for it.
                    markNotFound(AudioCacheService.this, audioCacheFilename);
                } else if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.lorvovo.ayo.nanonano.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FILENAME");
                // Errors while loading a file only to merge it are ignored; a plain load in flight
                // gets a generic ERROR.
                if (!intent.getBooleanExtra("com.lorvovo.ayo.nanonano.extra.MERGE_AND_DELETE", false) &&
                        audioCacheFilename != null && audioCacheFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight. On SAVED, CANCELLED or ERROR it
     * clears savingFilename and starts any pending load; only SAVED of the current file moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvovo.ayo.nanonano.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FILENAME");
                if (audioCacheFilename == null || !audioCacheFilename.equals(savingFilename)) {
                    // A result for a file other than the save in flight is ignored, which keeps an
                    // older save from overwriting the state of the newer one.
                    return;
                }

                // lastSaveTime takes the time the save started, and only for the current file. So
                // a change made while the saver ran, or a save of a file left since, still counts
                // as unsaved. Example: save starts at 90, a status change at 100, SAVED arrives at
                // 120; 90 < 100, so hasPendingChanges is true.
                if (audioCacheFilename.equals(currentFilename)) {
                    lastSaveTime = saveStartTime;
                }

                // Rebroadcast to our listeners
                Intent savedBroadcast = new Intent();
                savedBroadcast.setAction("com.lorvovo.ayo.nanonano.AudioCache.broadcast.SAVED");
                savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcast.putExtra("com.lorvovo.ayo.nanonano.extra.FILENAME", audioCacheFilename);
                localBroadcaster.sendBroadcast(savedBroadcast);

                // Cleared before the pending load starts, which allows a new startSave of the same
                // name right away.
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoad(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.lorvovo.ayo.nanonano.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(savingFilename)) {
                    broadcastCancelled(audioCacheFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.lorvovo.ayo.nanonano.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    //
    // Service Lifecycle
    //

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder built around this instance, through which clients call the
        // AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // Static, so every AudioCacheMap and getCachedFilePath resolve paths against this folder
        // once any instance has been created.
        AudioCacheMap.cacheDir = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and posting there needs one; older
        // versions use the builder's settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance channel that stays hidden on the lock screen and shows no badge,
            // light or vibration for background downloads.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY map is replaced by a real one before the listener is attached, so status
        // changes from the start are recorded and broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = this.statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorvovo.ayo.nanonano.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorvovo.ayo.nanonano.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Starts it at empty, the same idle value the receivers restore.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorvovo.ayo.nanonano.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorvovo.ayo.nanonano.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorvovo.ayo.nanonano.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorvovo.ayo.nanonano.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorvovo.ayo.nanonano.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can change the state during the
        // teardown below.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saving comes before the detach and the null below, because startSave needs cacheMap and
        // currentFilename.
        saveCurrentIfChanged();

        // cacheMap, and the maps of files changed away from, may still sit in the static
        // cacheMaps registry. Detaching the listener and callback keeps that registry from
        // holding references back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteCallback = null;
            }
        }
        // From here on the API methods fall back to their empty results through their cacheMap
        // null checks.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Turns started-service actions into the API calls: DOWNLOAD, SAVE_CACHE, LOAD_CACHE and
     * DELETE; START and SET_ITEM only get the service running. SAVE_CACHE and LOAD_CACHE fall back
     * to the current file when no name is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorvovo.ayo.nanonano.AudioCache.action.START")) {
        } else if (action.equals("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorvovo.ayo.nanonano.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lorvovo.ayo.nanonano.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lorvovo.ayo.nanonano.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FILENAME");
            if ((audioCacheFilename == null || audioCacheFilename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                audioCacheFilename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only if hasPendingChanges is true, and that test
            // is kept for the current file even when another name was given.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lorvovo.ayo.nanonano.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(audioCacheFilename);
            }
        } else if (action.equals("com.lorvovo.ayo.nanonano.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FILENAME");
            if ((audioCacheFilename == null || audioCacheFilename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                audioCacheFilename = currentFilename;
            }
            startLoad(audioCacheFilename);
        } else if (action.equals("com.lorvovo.ayo.nanonano.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY; // Do not restart if terminated
    }

    //
    // AudioCacheApi
    //

    // These methods are for those who are retrieving a bindable instance of the service which they
    // will be able to access directly.
    public void changeFile(String audioCacheFilename) {
        // If the name is already current nothing happens. If no file was current yet the name is
        // adopted with a merge, keeping the entries gathered so far. Otherwise the old map is
        // saved under the old name and the new file is made current without merging.
        if (audioCacheFilename.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (audioCacheFilename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                setCurrentFile(audioCacheFilename, true);
                return;
            }
            // Keeping the old map in the registry lets a later switch back reuse it through
            // setCurrentFile instead of loading it from disk.
            registerCacheMap(currentFilename, cacheMap);
            saveFile(currentFilename);
        }

        // Also reached when cacheMap is null, in which case nothing is saved before the switch.
        setCurrentFile(audioCacheFilename, false);
    }

    /**
     * Asks AudioCacheLoader to load another file with MERGE_AND_DELETE; the LOADED result goes to
     * mergeCache. A file flagged not found, or the current file, is skipped, and loadingFilename
     * is not set, so a normal load can run alongside.
     */
    public void mergeAndDelete(String audioCacheFilename) {
        if (audioCacheFilename.length() <= 0) {
            return;
        }
        if (markedNotFound(this, audioCacheFilename)) {
            return;
        }
        if (audioCacheFilename.equals(currentFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FILENAME", audioCacheFilename);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public boolean enqueueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URI is already queued, without counting it again. Otherwise the count
     * rises and foreground starts first, so every exit must release that count: the cached-file
     * shortcut and the failure exit release it here, and a queued download is released later by
     * the downloader's broadcasts. Returns false when the URI is empty or caching is off.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) {
            return true;
        }

        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // The id is the one PROGRESS updates, so progress replaces this placeholder notification.
        startForeground(R.id.audio_download_notification, n);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // Don't overwrite an existing file
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // Example: a cached URI whose file still exists at its recorded path is only
                // marked READY and announced as ALREADY_IN_CACHE, with no download; a missing file
                // falls through to a new download.
                String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.lorvovo.ayo.nanonano.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(intent);
                    onDownloadFinished();
                    return true;
                }
            }

            // With caching disabled no download is sent and the count taken above is released at
            // the end.
            if (CacheSettings.isCacheEnabled()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Make sure there is a destination folder
                File toFolder = new File(cacheMap.getCacheDir());
                toFolder.mkdirs();

                // Every existing file in the map should get a new path. This will make sure a new
                // file is downloaded.
                String toPath = cacheMap.getNewPath(fromUri);
                // The new path is stored before the intent is built, so the path read back for
                // TO_PATH is the one just chosen.
                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", fromUri);
                intent.putExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.lorvovo.ayo.nanonano.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", autoplay);

                // Tag the download with the cache file that was current when it was queued
                intent.putExtra("com.lorvovo.ayo.nanonano.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // Each request carries the time it was sent.
                intent.putExtra("com.lorvovo.ayo.nanonano.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always gets false here; the overwrite parameter only decides
                // whether the already-cached shortcut above is taken.
                intent.putExtra("com.lorvovo.ayo.nanonano.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                // A text/html response is marked unacceptable for an audio download.
                intent.putStringArrayListExtra("com.lorvovo.ayo.nanonano.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Queued after the request is sent, so its DOWNLOADED, CANCELLED or ERROR will
                // release the count taken above.
                addQueuedUrl(fromUri);

                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Returns false when there is no map, the URI is empty, caching is off or the URI is not
     * cached. When the file exists it is deleted in the background and the map is updated only on
     * success; when it is already gone the record is cleared at once. Both cases return true, as
     * does an empty recorded path, which changes nothing.
     */
    public boolean deleteCachedFile(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!CacheSettings.isCacheEnabled() || !cacheMap.isCached(fromUri)) {
            return false;
        }

        final String toPath = cacheMap.getPath(fromUri);
        if (toPath != null && toPath.length() > 0) {
            if (new File(toPath).exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    public void onResult(boolean success) {
                        if (success) {
                            // Runs later, after the background delete, so it updates whichever map
                            // is current at that time.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, toPath);
                        } else {
                            broadcastErrorMessage(fromUri,
                                    getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                });
                task.execute(toPath);
                return true;
            }
            cacheMap.setCached(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Only a URI in QUEUED or DOWNLOADING state is cancelled. The request is tagged with the
     * current file, so its CANCELLED broadcast is handled as current and releases its download
     * count.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cacheMap.getStatus(fromUri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }

        Intent intent = new Intent("com.lorvovo.ayo.nanonano.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.lorvovo.ayo.nanonano.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    public CacheItem getCacheItem(String fromUri) {
        // After onDestroy, when there is no map, callers get an empty item instead of null.
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public boolean isTracked(String fromUri) {
        return cacheMap != null ? cacheMap.isTracked(fromUri) : false;
    }

    public boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    public String getCachePath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * The absolute path of a CacheItem's fileName in the cache folder.
     */
    public String getCachedFilePath(String fileName) {
        return new File(AudioCacheMap.cacheDir, fileName).getPath();
    }

    /**
     * This and the two setters below write to the current map and do nothing once onDestroy has
     * set it to null.
     */
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public void setCached(String fromUri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, value);
        }
    }

    public void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

}
