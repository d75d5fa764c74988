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
 * An {@link IntentService} subclass for handling custom actions in a background thread.
 */
public class Audio331287_PlaylistManager extends IntentService {

    /* Actions */
    public static final String ACTION_LOAD = "com.lorvovo.ayo.nanonano.Audio331287.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.lorvovo.ayo.nanonano.Audio331287.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.lorvovo.ayo.nanonano.Audio331287.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.lorvovo.ayo.nanonano.Audio331287.PlaylistManager.action.CANCEL";

    /* Broadcasts */
    public static final String BROADCAST_ERROR = "com.lorvovo.ayo.nanonano.Audio331287.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.lorvovo.ayo.nanonano.Audio331287.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvovo.ayo.nanonano.Audio331287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvovo.ayo.nanonano.Audio331287.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.lorvovo.ayo.nanonano.Audio331287.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /* Extra information */
    public static final String EXTRA_STATUS = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID";

    /* Preference keys */
    /**
     * Name of the shared preferences file holding the status.
     */
    private static final String PREFS_NAME = "com.lorvovo.ayo.nanonano.Audio331287.PlaylistManager";

    /**
     * Status of playlist manager (constant from PlaylistStatus enum).
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /* Instance variables */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread. It mirrors the last value that setStatus
     * wrote to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing here resets
     * it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned on the worker thread. onStartCommand and onDestroy reach into it from the main
     * thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Assigned on the worker thread and cancelled from the main thread, like playlistFile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /* Statics */
    private static Playlist currentPlaylist; // current Playlist object

    /* Core methods */
    public Audio331287_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio331287_PlaylistManager");

    }

    /* Getters and setters */
    /**
     * Returns an intent for loading a playlist.
     * @param filename absolute path to playlist file.
     * @return intent for loading playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio331287_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Must be passed explicitly. onHandleIntent falls back to 86400000 ms (24 × 60 × 60 ×
        // 1000, one day) when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Sets the current {@link Playlist} object.
     * @param playlist Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it outlives service instances. ACTION_EXPAND and ACTION_SAVE read whatever
        // was set last.
        Audio331287_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the current {@link Playlist} object.
     *
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the 'expanding' status.
     *
     * @param context Context.
     * @return True if expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the field, so callers outside a running service instance
        // get an answer. That answer may be stale.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the 'loading' status.
     *
     * @param context Context.
     * @return True if loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the 'saving' status.
     *
     * @param context Context.
     * @return True if saving or expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the status value saved in shared preferences.
     *
     * @param context Context.
     * @return Playlist manager status. (WARNING: This status might be stale, as it is kept in
     * shared preferences across sessions.)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the String prefixed to actions and broadcasts.
     *
     * @return Prefix string.
     */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ constant. The EXTRA_ constants use a
        // shorter prefix and do not start with this.
        return "com.lorvovo.ayo.nanonano.Audio331287.PlaylistManager.";
    }

    /**
     * Saves a playlist to a file.
     * @param playlist        playlist.
     * @param filename        absolute path to file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Save the expanded playlist
        if (playlist != null && filename != null && ! "".equals(filename)) {
            // Set again even after ACTION_SAVE set it, because the expand path calls this method
            // directly.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            // Only IOException is caught. It falls through to the ERROR_SAVING path below.
            try {

                // Save playlist
                playlistFile.save(this, filename);

                // Tell the activity the playlist has been saved
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                // Returning skips the error status and broadcast below.
                return;

            } catch (IOException e) {

                // Error saving playlist
                e.printStackTrace();
            }
        }

        // Tell the activity there was an error saving the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached for a null playlist, a null or empty filename, or a failed write. A null
        // filename leaves EXTRA_FILENAME out of the broadcast.
        broadcastError(filename, null);
    }

    /**
     * Set the playlist loader and expander status.
     *
     * @param value Value to set.
     */
    private void setStatus(PlaylistStatus value) {
        // The field is updated first so that broadcastError, called right after on the same
        // thread, sends the new status.
        status = value;

        // Write to shared preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, value.name());
                // commit() blocks until the value is written, so readStatus sees it before any
                // broadcast that follows. Every caller runs on the worker thread, so the wait does
                // not hold up the UI.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message.
     *
     * @param filename   Filename.
     * @param playlistId Playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which operation failed from this value, e.g. ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name()); // can re-read this later, as
        // statuses are kept in shared preferences
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads a playlist from a file.
     * @param filename        absolute path to playlist file.
     * @param maxAgeMillisecs if playlist last-modified date is older than this, it is not loaded
     *                        (0 or less disables the check).
     * @return playlist loaded. Null if one couldn't be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on every early exit.
        Playlist playlist = null;

        // Load playlist
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {

            try {
                // Taken before reading, so the time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();

                // Read playlist file
                playlistFile.load(this, filename);
                // Returns null. A failed load records ERROR_LOADING; a cancelled one sets no
                // status, so the status stays LOADING as set by onHandleIntent.
                if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    return playlist;
                }

                // Check playlist age
                long ageMillisecs = now - playlistFile.timestamp;
                // Example: with a limit of 86400000 and a file modified 90000000 ms ago, the
                // playlist is STALE. A negative age (modified time in the future) is also STALE. A
                // limit of 0 or less skips this check.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs >
                        maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Copy Playlist object
                playlist = playlistFile.getPlaylist(this);
                // FRESH is stored before AudioService is told about the playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // playlist will be null
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                // A missing file is caught above as NOT_FOUND. Any other read error lands here.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return playlist or null
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // We need a handle on the broadcast manager to send stuff back to the activity
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a write in progress is not cut off. The
        // expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {

            // Cancel any playlist loading
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                // Cancelled by setting the loader's state directly.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel any playlist expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Destroy
        super.onDestroy();
    }

    /*
     * Runs asynchronously in a background thread - whereas onStartCommand() is run in the UI
     * thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            /* Load playlist and pass it back to the activity. */
            if (ACTION_LOAD.equals(action)) {

                // Loads the playlist into a Playlist object
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day (86400000 ms) when the sender omits the extra.
                // createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // Checked after LOADING is stored, so ERROR_LOADING replaces it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Broadcast loaded playlist
                if (! cancelled && (playlistFile == null || ! playlistFile.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    // EXTRA_STATUS tells receivers why. It can be NOT_FOUND, STALE or ERROR_LOADING.
                    if (playlist == null) {
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failedIntent);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set local Playlist object to be same as the one just loaded
                        // (needed for when saving the playlist)
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get only the id; the object itself is reached through
                        // getCurrentPlaylist().
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }

                // LOADING > CANCELLED LOADING
                } else {
                    // Reached on a cancel flag or a cancelled loader or expander, even if the load
                    // succeeded; the loaded playlist is then discarded. The expander checked may
                    // be left over from an earlier ACTION_EXPAND on this instance.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            // Loads external files into Playlist object (from string array resources)
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get Playlist object
                Playlist playlist = currentPlaylist;
                // Expanding needs a playlist already loaded or set through setCurrentPlaylist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                // Captured before expanding so the error broadcasts below can name the source
                // playlist.
                String playlistId = playlist.id;
                // A missing extra gives 0, which is not a valid resource id, so getStringArray
                // throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "1" means save afterwards. A null filename still passes the empty check, and
                // savePlaylist then reports ERROR_SAVING.
                String saveAfterExpandingString = ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ?
                            "1" : "";

                // A cancel that arrived before this point skips expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {

                    // Expand playlist
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.key);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray
                                    (descriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);
                            // The expander constructor takes only id and key, so the remaining
                            // metadata is copied over by hand.
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.coverArt = playlist.coverArt;

                            // Expand into a new Playlist object
                            expanded = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();

                        }
                    }
                }
                // Checked after expanding because onStartCommand can cancel the expander from the
                // main thread while expand runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Tell the activity that we've expanded the Playlist object
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);

                    // Broadcast the expanded playlist
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set local Playlist object to be same as the one just expanded (needed
                        // for when saving the playlist)
                        currentPlaylist = expanded;
                        // currentPlaylist now holds the expanded object, so a later ACTION_SAVE
                        // writes the expanded version.
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Save expanded playlist
                    if (saveAfterExpandingString.length() > 0) {
                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                        // then SAVED or an error.
                        savePlaylist(expanded, filename);
                    }

                // Tell the activity there was an error expanding the playlist
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }


            /* Save the current Playlist object. */
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now, i.e. the last playlist loaded,
                // expanded or set.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save playlist
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel playlist loading or expanding and kill self
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so this takes
            // effect while the worker is still busy. The CANCEL intent itself is queued afterwards
            // and handled as a no-op.
            cancelled = true;

            // Cancel playlist loading
            if (playlistFile != null) {
                // Sets the loader's state directly, as onDestroy does.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel playlist expanding
            if (expander != null) {
                expander.cancel();
            }

            // Kill self
            stopSelf();
        }
        // The superclass queues the intent for onHandleIntent, including ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
