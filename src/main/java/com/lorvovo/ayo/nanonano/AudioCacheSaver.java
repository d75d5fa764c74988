/*
 * Writes to the app's private files a cache map that AudioCacheService already holds in memory. It
 * looks the map up by file name on its worker thread and broadcasts the outcome locally. It never
 * loads or creates a map, so a file name with no registered map gives ERROR.
 */
package com.lorvovo.ayo.nanonano;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and broadcasts
 * SAVED, or ERROR when there is no such map or the write fails. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A started foreground service must call startForeground at once; AudioCacheService has made
     * the "audio_cache" channel.
     */
    static void startForeground(Service service) {
        // AudioCacheUpdater calls this too, so both services show the same notification id and
        // channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(audioCacheFilename);
        // Starts as ERROR, so a missing map and a failed write both reach the same broadcast.
        String result = "ERROR";
        try {
            if (cacheMap != null) {
                cacheMap.save(getFileStreamPath(audioCacheFilename));
                result = "SAVED";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent broadcast = new Intent("com.lorvovo.ayo.nanonano.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, only the file name is sent back, not the request's
        // other extras.
        broadcast.putExtra("com.lorvovo.ayo.nanonano.extra.FILENAME", audioCacheFilename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
