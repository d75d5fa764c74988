/*
 * Keeps per-URI CacheItem entries in a concurrent map and converts them to and from a JSON file.
 * Setters create an entry on first use through itemFor. Getters return CacheItem.empty() for
 * unknown or null URIs, so reading never adds entries. setStatus also notifies statusListener, and
 * setPath deletes a file left behind by a rename and reports that to deleteCallback.
 */
package com.lorvovo.ayo.nanonano;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by source URI. Cached files live in cacheDir, which
 * AudioCacheService sets when it is created; an entry keeps only its file's name. The file is
 * JSON: one object per URI with its state, cached flag, file name and progress.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Static, so every map resolves its file names against the same folder.
     */
    static String cacheDir = "";

    /**
     * A concurrent map lets the loader, saver and updater worker threads change entries while
     * other code reads them. Iteration in save and isNameTaken does not throw when entries change
     * meanwhile.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    AudioCacheApi.StatusListener statusListener;
    DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the entry for the URI, adding a fresh CacheItem first if there is none; every setter
     * goes through here. A null fromUri makes ConcurrentHashMap throw NullPointerException.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Entries of other replace this map's entries for the same URI. The CacheItem objects are
     * shared between the two maps, not copied.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean isTracked(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * A null or unknown URI gives CacheItem.empty() instead of null, so callers can read fields
     * without checks and no entry is added.
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    public void setStatus(String fromUri, CacheItem.CacheState state) {
        itemFor(fromUri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, state);
        }
    }

    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public void setCached(String fromUri, boolean cached) {
        itemFor(fromUri).cached = cached;
    }

    public void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * Joins the entry's file name to cacheDir, e.g. cacheDir "/c" and fileName "a.mp3" give
     * "/c/a.mp3". An entry with no file name gives an empty string.
     */
    public String getPath(String fromUri) {
        String fileName = getItem(fromUri).fileName;
        return fileName.length() > 0 ? new File(cacheDir, fileName).getPath() : "";
    }

    /**
     * A file left behind under the entry's previous name is deleted and reported to deleteCallback.
     */
    public void setPath(String fromUri, String toPath) {
        // The old path must be read before the name is replaced, because getPath derives it from
        // the stored name.
        String oldPath = getPath(fromUri);
        // Only the last part of toPath is stored, e.g. "/x/y/b.mp3" keeps "b.mp3", so the file is
        // always looked for in cacheDir.
        itemFor(fromUri).fileName = new File(toPath).getName();
        // Deletes only when there was an old file name, the resulting path differs from the new
        // one, and that file still exists on disk.
        if (oldPath.length() > 0 && !oldPath.equals(getPath(fromUri)) && new File(oldPath).exists()) {
            boolean success = new File(oldPath).delete();
            if (deleteCallback != null) {
                deleteCallback.onDelete(fromUri, oldPath, success);
            }
        }
    }

    /**
     * A path in cacheDir named after the URI that no file and no entry uses yet, e.g. "a.mp3",
     * then "1_a.mp3".
     */
    public String getNewPath(String fromUri) {
        // URLUtil picks a file name from the URL.
        String name = URLUtil.guessFileName(fromUri, null, null);
        File file = new File(cacheDir, name);
        // Both the disk and the names that other entries hold are checked. Each try prefixes the
        // original name, not the previous try, so names never stack up as "1_1_a.mp3".
        for (int i = 1; file.exists() || isNameTaken(file.getName()); i++) {
            file = new File(cacheDir, i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isNameTaken(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole file and builds a map with no delete callback. Each top-level key is a URI
     * whose object must hold all four fields.
     */
    static AudioCacheMap load(File file) throws IOException {
        byte[] data = InfoLoadingTask.readAll(new FileInputStream(file));
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String fromUri = keys.next();
                JSONObject entry = json.getJSONObject(fromUri);
                CacheItem item = map.itemFor(fromUri);
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.cached = entry.getBoolean("cached");
                item.fileName = entry.getString("fileName");
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex.getMessage());
        }
        return map;
    }

    /**
     * Synchronized, so two saves of the same map do not write at once. Changes that setters make
     * during the loop may or may not be included.
     */
    synchronized void save(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
            }
        } catch (JSONException ex) {
            throw new IOException(ex.getMessage());
        }
        // The file is opened only after the JSON is built, so a JSON failure leaves the old file
        // untouched. The stream is closed even when the write fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
