/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a field
 * and mirrors it to private shared preferences, so other components can poll progress through
 * readStatus and its helpers. Loaded or expanded playlists go into a static field shared across
 * the package, and EXPAND works on whatever playlist is current, so a LOAD or a setCurrentPlaylist
 * call must come first. Cancel requests arrive through onStartCommand on the main thread and flag
 * the volatile fields that the worker checks.
 */
package com.lorvovo.ayo.nanonano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */



public class Audio331285_PlaylistManager extends IntentService {

    /**
     * Read by broadcastError for the STATUS extra and by onDestroy; setStatus is the only writer,
     * and it keeps shared preferences in step.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by a CANCEL request and never cleared, so once set, every later LOAD or EXPAND on
     * this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the most recent loader from either loadPlaylist or savePlaylist, so it may wrap a
     * playlist being saved instead of one being loaded.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it outlives this service instance and is shared with any code that calls the
     * package-level accessors.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio331285_PlaylistManager() {
        super("Audio331285_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Shared prefix for every action and broadcast name; senders and receivers must build names
     * from it to match.
     */
    public static String getActionPrefix() {
        return "com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when the
     * value is above zero; an intent with no such extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent( getActionPrefix() + "action.LOAD", null, context, Audio331285_PlaylistManager.class);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value before
     * the broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // store status in app shared preferences
        SharedPreferences prefs = getSharedPreferences("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // LocalBroadcastManager delivers only to receivers registered in this process, so each
        // result broadcast stays inside the app.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending loader is marked cancelled unless the status is SAVING, because during
     * a save the loader field holds the playlist being written.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the action string; CANCEL is acted on earlier in onStartCommand, so its branch
     * here is empty.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME");

                // Falls back to one day when the extra is absent; createLoadIntent always sets it
                // to 0.
                long maxFileAgeMillisecs = intent.getLongExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename, maxFileAgeMillisecs);

                // Checks the service flag, the loader and any expander left from an earlier
                // EXPAND, so a cancel that arrived during loading wins over a loaded result.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    if (p != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees the new playlist.
                        currentPlaylist = p;
                        broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The STATUS extra tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot so the whole expansion works on one playlist even if the static
                // field is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each of the four ids defaults to 0, which is not a valid resource, so callers
                // must supply all of them for getStringArray to succeed.
                final int filesResourceId = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResourceId = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResourceId = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResourceId = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so with the save flag set,
                // savePlaylist is still called and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the id and key of the current playlist, and the
                        // following lines copy its metadata so the built playlist keeps them.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.key);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.coverArt = playlist.coverArt;
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation is checked only after expand and build return, so a cancelled
                // expansion still runs to completion but its result is thrown away.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);


                    // AudioService hears about the new playlist before any broadcast receiver
                    // does.
                    AudioService.onPlaylistExpanded(expandedPlaylist);


                    if (expandedPlaylist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME"));

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * CANCEL can reach a job that is already running. The CANCEL intent is still passed to super,
     * which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop so onDestroy runs and marks any loader or expander
                // still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null, with a status explaining why, whenever no usable playlist is produced.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the file's age is measured from the start of
                // the request.
                long currMillisecs = System.currentTimeMillis();

                loader.load(this, filename);

                // Only failure sets a status here; a cancelled load keeps LOADING, and
                // onHandleIntent then reports it as cancelled.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled or failed: nothing to return
                } else {
                    // Example: a timestamp 1,000 ms before currMillisecs gives an age of 1,000 ms.
                    long lastModAgeOfPlaylistFileInMillisecs = currMillisecs - loader.timestamp;

                    // Example: with the 24-hour default, a file whose timestamp is 90,000,000 ms
                    // old is STALE. A negative age, meaning timestamp lies in the future, is also
                    // STALE.
                    if (maxFileAgeMillisecs > 0) {
                        if (lastModAgeOfPlaylistFileInMillisecs < 0 ||
                                lastModAgeOfPlaylistFileInMillisecs > maxFileAgeMillisecs) {

                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // FRESH is set even if getPlaylist returns null, in which case the caller
                    // broadcasts PLAYLIST_NOT_LOADED with status FRESH.
                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);


                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException fex) {
                // Caught ahead of IOException, its superclass, so a missing file yields NOT_FOUND
                // instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validates before saving; a null playlist or a null or empty filename ends with ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so onDestroy now sees a loader that wraps the playlist being
        // saved and leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(p);

        if (loader == null)
            return;

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers must call setStatus before
     * this method to report the right reason.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null)
            broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", playlistFilename);
        if (playlistId != null)
            broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

}
