/*
 * Marks one download as finished in a cache file, on a worker thread. It uses the map
 * AudioCacheService holds, so that memory and file agree. With no such map it loads the file, or
 * starts empty when no file exists, then changes that map and writes it back.
 */
package com.lorvovo.ayo.nanonano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME, through
 * its registered map if it has one, and saves that file. SAVED or ERROR echoes the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(audioCacheFilename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(audioCacheFilename);
            if (cacheMap == null) {
                // A map loaded or created here is not registered, so only the file records the
                // change.
                cacheMap = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // setPath runs first, so a file under an earlier name is deleted before the entry is
            // marked cached. setStatus runs last, so a status listener sees the path and cached
            // flag already set.
            cacheMap.setPath(key, intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(file);
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lorvovo.ayo.nanonano.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
