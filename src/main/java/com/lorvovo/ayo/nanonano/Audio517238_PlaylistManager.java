/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string and reporting each outcome as a local broadcast.
 * Every step records a PlaylistStatus in a field and in private shared preferences, so the static
 * helpers such as isLoadingOrExpanding can read the latest status from any context without a
 * reference to the service. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND and SAVE then work on, so a LOAD or a setCurrentPlaylist call has to come first. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander, and onHandleIntent checks those flags once the blocking work returns.
 */
package com.lorvovo.ayo.nanonano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads, expands and saves playlists in the background on a separate thread from the UI
 **/
public class Audio517238_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; while it is null, EXPAND records
     * ERROR_EXPANDING and SAVE records ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and each side reads what the other writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last recorded status, used for the STATUS extra of error and
     * not-loaded broadcasts; setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; once true, every later LOAD reports CANCELLED_LOADING and every
     * later EXPAND stops before expanding, for the life of this instance.
     */
    private volatile boolean cancelled;

    public Audio517238_PlaylistManager() {
        super("Audio517238_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist stored in the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness test, so any existing file is
        // accepted; an intent without this extra would fall back to one day in onHandleIntent.
        Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.action.LOAD", null, context, Audio517238_PlaylistManager.class);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * @see Playlist.PlaylistLoader
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field, not a local, so a CANCEL or onDestroy on the main thread can mark
        // this loader cancelled while load is still blocking.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long t0 = System.currentTimeMillis();
                // The outcome is read afterwards from the loader's cancelled and failed flags
                // rather than from a return value.
                loader.load(this, filename);

                // A cancelled or interrupted load returns null. An interrupted one records
                // ERROR_LOADING. A cancelled one leaves the status at LOADING, and the caller
                // reports the cancellation.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    // interrupted
                } else {
                    // Age is the load start time minus the loader's timestamp. With maxAgeMillis
                    // 86,400,000 and a timestamp 172,800,000 ms before t0, age exceeds the limit
                    // and the result is STALE with a null return; a negative age, a timestamp
                    // after t0, is also treated as stale.
                    long age = t0 - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        // file is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // file is current
                        Playlist playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                        // This is the only path that returns a playlist; every other path returns
                        // null and leaves a status saying why.
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; in the other order a missing
                // file would be recorded as ERROR_LOADING instead of NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads status from persistent store
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager", MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS")))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, is reported as an error broadcast;
        // broadcastError leaves out the filename extra when it is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced by a saving loader, so a CANCEL during a save reaches it,
            // while onDestroy leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // PLAYLIST_SAVED goes out only when save returns without an exception.
                    Intent intent = new Intent();
                    intent.setAction("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes the preferences before returning, which runs on the worker thread here, so the
     * static readers see the new status once setStatus is done.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // store a copy of this in persistent preferences
        SharedPreferences sp = getSharedPreferences("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra carries whatever setStatus last recorded, so every caller sets the failure
     * status first.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, not the field, so it can be called from other components while
     * the service runs.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        // The broadcaster must be obtained here before any intent is handled, since every branch
        // of onHandleIntent and savePlaylist sends through it.
        super.onCreate();

        // obtain broadcaster for sending broadcasts
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not flagged cancelled, so a save in progress can finish
        // writing; a pending or running expander is cancelled in either case.
        if ((status != PlaylistStatus.SAVING)) {
            if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles action Load Playlist, Expand Playlist and Save Playlist in the provided background thread with the provided parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one after another on a single worker thread, so a request waits
        // until the previous one returns.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0,
                // which turns the age test off.
                long maxAgeMillis = intent.getLongExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!("".equals(filename)))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is tested before the result, and it also picks up a cancelled
                    // expander left over from an earlier EXPAND.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so that receivers calling getCurrentPlaylist
                            // already see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // The STATUS extra tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot of the static field, so a setCurrentPlaylist call during
                // expansion does not change the source playlist.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistID = oldPlaylist.id;
                    Playlist newPlaylist = null;

                    // Each of the four IDs has to name a string array resource, because all four
                    // are read with getStringArray below.
                    final int filesResID = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME");
                    // Saving is asked for only when the flag is set and the filename is not empty;
                    // a null filename still passes this test and savePlaylist then records
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the old one's id and key, and the author,
                                // category, description and cover art are copied onto the expander
                                // before expand and build run.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.key);
                                if (expander != null) {
                                    String[] entries = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);

                                    expander.author = oldPlaylist.author;
                                    expander.category = oldPlaylist.category;
                                    expander.description = oldPlaylist.description;
                                    expander.coverArt = oldPlaylist.coverArt;

                                    newPlaylist = expander.expand(entries, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A CANCEL that arrived while expand was running is seen here, after the call
                    // returns.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (newPlaylist != null) {
                        // EXPANDED is recorded and the audio service is handed the playlist before
                        // the broadcast and the optional save; savePlaylist then moves the status
                        // on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist or no filename, savePlaylist turns this into
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            } else if ("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
        // while the worker is still busy; super is still called, which queues the CANCEL intent
        // too, where it reaches the empty branch of onHandleIntent.
        if ((intent != null) && ("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander that
            // is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
