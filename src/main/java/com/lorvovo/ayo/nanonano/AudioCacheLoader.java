/*
 * Loads a saved cache map on IntentService's worker thread. It reports the outcome through a local
 * broadcast whose action ends in the result name. Requests are handled one at a time, so each
 * broadcast follows its own map's registration.
 */
package com.lorvovo.ayo.nanonano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService before it broadcasts
 * LOADED; a missing file gives FILE_NOT_FOUND, an unreadable one ERROR. The request's extras,
 * MERGE_AND_DELETE among them, go back with the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String audioCacheFilename = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FILENAME");
        String result = "LOADED";
        try {
            // registerCacheMap is reached only when load returns, so on FILE_NOT_FOUND or ERROR
            // nothing is registered.
            AudioCacheService.registerCacheMap(audioCacheFilename, AudioCacheMap.load(getFileStreamPath(audioCacheFilename)));
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lorvovo.ayo.nanonano.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
