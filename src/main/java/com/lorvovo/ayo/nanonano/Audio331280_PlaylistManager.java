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
 * A class to load, expand and save playlist data as an {@link IntentService}.
 */
public class Audio331280_PlaylistManager
        extends IntentService {

    // Intent actions
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // Extra data
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra keys use their own literal prefix rather than getPrefix(), so code outside this class
     * must use these constants instead of building the key.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID =
            "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID";

    // Shared prefs
    private static final String SHARED_PREFS =
            "com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(). readStatus parses it back with valueOf, so renaming an enum
     * constant makes an already stored value throw IllegalArgumentException.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * LOAD and EXPAND replace it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set it stays true for the rest of this instance, so any LOAD or EXPAND still handled by
     * it ends as cancelled.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Create the load intent
     *
     * @param context  {@link Context}
     * @param filename {@link String} filename
     * @return {@link Intent}
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio331280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the age check off in loadPlaylist. Intents without this extra
        // get the one day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio331280_PlaylistManager() {
        // This name is given to the worker thread.
        super("Audio331280_PlaylistManager");
    }

    /**
     * Set the current playlist
     *
     * @param playlist input
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist
     *
     * @return {@link Playlist}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Read the current status
     *
     * @param contextWrapper {@link ContextWrapper}
     * @return {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN when nothing is stored. The stored value remains after the service stops, so it
        // can still read LOADING or SAVING if the process ended mid-task.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Is expanding
     *
     * @param contextWrapper {@link ContextWrapper}
     * @return boolean
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is loading or expanding
     *
     * @param contextWrapper {@link ContextWrapper}
     * @return boolean
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is saving or expanding
     *
     * @param contextWrapper {@link ContextWrapper}
     * @return boolean
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the prefix
     *
     * @return {@link String}
     */
    public static String getPrefix() {
        // Every action string is built from this prefix, so changing it changes what senders and
        // receivers must match.
        return "com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save in progress and is left to finish; only a load is
        // cancelled here.
        if (status != PlaylistStatus.SAVING) {
            // Cancel any loading
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel any expanding
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    // Load
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);

                    // Cancel can arrive during the load, so it is checked afterwards. A cancelled
                    // load is reported as CANCELLED_LOADING even when a playlist was read, and
                    // currentPlaylist is kept.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        // A null result is reported as NOT_LOADED with the status loadPlaylist
                        // recorded, such as STALE or NOT_FOUND, so listeners can tell the cases
                        // apart.
                        if (playlist != null) {
                            // Broadcast the loaded playlist
                            if (playlist != null) {
                                // currentPlaylist changes only when the load succeeded and was not
                                // cancelled.
                                Intent broadcast =
                                        new Intent();
                                // The action sent by the request
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                // Add the category DEFAULT
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Store the loaded playlist
                                currentPlaylist = playlist;
                                // Adds the filename
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                // Adds the playlist ID
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                // Broadcast
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // Broadcast the unloaded playlist
                            Intent broadcast =
                                    new Intent();
                            // The action sent by the request
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            // Add the category DEFAULT
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Adds the status
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            // Adds the filename
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            // Broadcast
                            broadcaster.sendBroadcast(broadcast);

                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Set first so isLoadingOrExpanding and isSavingOrExpanding report the expansion
                // while it runs.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist
                final Playlist playlist = currentPlaylist;

                // The reference is read once into a local, so setCurrentPlaylist during expansion
                // does not change which playlist is expanded.
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    // Callers must supply all four resource IDs. A missing extra gives 0, for
                    // which getStringArray throws Resources.NotFoundException.
                    final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is set and the filename is not empty. A null
                    // filename with the flag set reaches savePlaylist and ends as ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A CANCEL already received by this instance stops expansion before any
                    // resources are read.
                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        // Expand
                        Resources resources = getResources();
                        // The expander is stored in its field before the arrays are read, so a
                        // CANCEL on the main thread can stop it mid-expansion.
                        if (resources != null) {

                            // Create the expander
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.key);

                            if (expander != null) {
                                // Get the files, titles, descriptions and track types
                                String[] audioResources =
                                        resources.getStringArray(filesResourceID);
                                String[] audioTitles =
                                        resources.getStringArray(titlesResourceID);
                                String[] audioDescriptions =
                                        resources.getStringArray(descriptionsResourceID);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceID);

                                // Store the values
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.coverArt = playlist.coverArt;

                                // Expand the playlist
                                expandedPlaylist = expander.expand(audioResources, audioTitles,
                                        audioDescriptions, trackTypes).build();

                            } // expander != null
                        } // resources != null
                    } // currentPlaylist != null

                    // Checked after build because cancelling can happen during expansion. A
                    // cancelled expander wins over any built result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        // A null result means resources or the expander were unavailable, and is
                        // reported as ERROR_EXPANDING.
                        if (expandedPlaylist != null) {
                            // Completed successfully
                            setStatus(PlaylistStatus.EXPANDED);
                            // Pass the expanded playlist to the audio service
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Broadcast the playlist
                            if (expandedPlaylist != null) {
                                // currentPlaylist is replaced before the broadcast so receivers
                                // calling getCurrentPlaylist get the expanded playlist.
                                Intent broadcast =
                                        new Intent();
                                // The action sent by the request
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                // Add the category DEFAULT
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Store the playlist
                                currentPlaylist = expandedPlaylist;
                                // Add playlist ID
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                // Broadcast
                                broadcaster.sendBroadcast(broadcast);
                            }

                            // Save the playlist if specified
                            if (saveAfterExpanding) {
                                // Runs on the same worker thread after the EXPANDED broadcast;
                                // status then moves to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // Expansion error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    // No playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist has been loaded or set, so the error carries neither filename
                    // nor playlist ID.
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was sent.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is dealt with by onStartCommand() and onDestroy()

            } // action == ACTION_CANCEL
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here on the main thread because onHandleIntent runs intents one at a time,
            // so a CANCEL there would only run after the work it should stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // Cancel any loading
                if (loader != null) {
                    // Unlike onDestroy, this also marks a save in progress as cancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel any expanding
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on to IntentService; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the playlist file
     *
     * @param filename  filename
     * @param maxAgeMS maximum age of playlist in milliseconds
     * @return playlist parsed or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {

        // Null when cancelled, failed, stale, missing or unreadable; the status set here records
        // which.
        Playlist lastPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading so the time spent loading is not counted in the age.
                long nowMS = System.currentTimeMillis();

                // Load the playlist stored in the known filename
                loader.load(this, filename);

                // A failed load records ERROR_LOADING. A cancelled one leaves the status at LOADING.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // Check whether the playlist is too old
                    final long ageMS = nowMS - loader.timestamp;
                    // maxAgeMS <= 0 disables the check. A timestamp in the future gives a negative
                    // age, which counts as stale. With the one day limit, a file saved 3,600,000
                    // ms ago is FRESH and one saved 90,000,000 ms ago is STALE.
                    if ((maxAgeMS <= 0) || ((ageMS >= 0) && (ageMS <= maxAgeMS))) {
                        // Parse
                        lastPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Pass the playlist to the audio service
                        AudioService.onPlaylistLoaded(lastPlaylist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must stay before the
                // general one to record NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return lastPlaylist;
    }

    /**
     * Save the playlist
     *
     * @param playlist playlist to save
     * @param filename filename to save playlist as
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error
        // broadcast.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader field is replaced, so onDestroy sees it and does not
        // cancel the save.
        setStatus(PlaylistStatus.SAVING);

        // Save the playlist
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        // Save and set the status
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast
            Intent broadcast =
                    new Intent();
            // The action sent by the request
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            // Add the category DEFAULT
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Adds the filename
            broadcast.putExtra(EXTRA_FILENAME, filename);
            // Broadcast
            broadcaster.sendBroadcast(broadcast);

            // Returns here so the error status below is reached only after an IOException.
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the current status in shared prefs
     *
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcasts read it. commit() writes synchronously, so
        // readStatus sees the new value once this returns.
        this.status = status;

        // Store the status in the shared prefs
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error
     */
    private void broadcastError(String filename, String playlistID) {
        // EXTRA_STATUS reports the current status, so callers call setStatus first. Filename and
        // playlist ID are added only when non-null, so receivers must allow either to be absent.
        Intent broadcast =
                new Intent();
        // The action sent by the request
        broadcast.setAction(BROADCAST_ERROR);
        // Add the category DEFAULT
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Adds the status
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Adds the filename
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        // Add the playlist ID
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        // Broadcast
        broadcaster.sendBroadcast(broadcast);
    }
}
