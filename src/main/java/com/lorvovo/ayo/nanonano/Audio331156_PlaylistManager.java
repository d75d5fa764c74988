/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so readStatus and the isLoading, isBusy and
 * isExpanding helpers can query it from other components. The last loaded or expanded playlist
 * sits in a static field shared across the process, and AudioService is told about loads and
 * expansions directly. Cancellation arrives through onStartCommand on the main thread, which flags
 * the loader and expander while a job may still be running; onHandleIntent checks those flags
 * after the work returns.
 */
package com.lorvovo.ayo.nanonano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio331156_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance; it is set by successful loads and expansions
     * and by setCurrentPlaylist, and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * The max age of 0 makes loadPlaylist accept a file of any age; onHandleIntent falls back to
     * 24 hours only when the extra is absent.
     */
    static Intent createLoadIntent ( Context context, String filename )
    {
        Intent intent = new Intent( getActionPrefix() + "action.LOAD", null, context, Audio331156_PlaylistManager.class );
        intent.putExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename );
        intent.putExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l );
        return intent;
    }

    /**
     * Load the specified playlist file and return the resulting Playlist object. If the file is empty, can't be found or
     * is older than the specified maximum age, return null.
     * 
     * @param filename
     *            The playlist file to the loaded.
     * @param maxAgeMillis
     *            The oldest the file is allowed to be, or 0 for any age.
     * @return The resulting playlist.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The clock is read before loading, so the file's age is measured from the start
                // of the request rather than after the read.
                long rightNow = System.currentTimeMillis();
                loader.load( this, filename );
                // A loader that reported an error records ERROR_LOADING. A cancelled one returns
                // null without a new status, and onHandleIntent reports it as cancelled.
                if ( loader.isFailed() ) {
                    saveStatus( PlaylistStatus.ERROR_LOADING );
                }
                if ( !loader.isCancelled() && !loader.isFailed() ) {
                    // Check the age of the playlist file
                    long age = rightNow - loader.timestamp;
                    // A max age of 0 or less skips the check; otherwise the timestamp must not lie
                    // in the future and must be within the limit. With a 86,400,000 ms limit, a
                    // file stamped 90,000,000 ms ago is STALE and null is returned.
                    if ( maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis ) ) {
                        // On success FRESH is recorded and AudioService is told here; the
                        // broadcast is left to onHandleIntent.
                        playlist = loader.getPlaylist( this );
                        saveStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded( playlist );
                    } else {
                        saveStatus( PlaylistStatus.STALE );
                    }
                }
            } catch ( FileNotFoundException e ) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be told apart as NOT_FOUND.
                saveStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException e ) {
                e.printStackTrace();
                saveStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    public Audio331156_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super( Audio331156_PlaylistManager.class.getSimpleName() );
    }

    /**
     * Read the current PlaylistManager status from the shared preferences.
     * 
     * @param context
     *            A context to use.
     * @return The status, or PlaylistStatus.UNKNOWN if it cannot be found, or shared preferences cannot be accessed.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot; saveStatus uses
        // the same name, so reads and writes meet in one file.
        SharedPreferences prefs = context.getSharedPreferences( getActionPrefix().substring( 0, getActionPrefix().length() - 1 ),
                        Context.MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) ) {
            // The stored value is an enum name written by saveStatus and turned back into the
            // constant with valueOf.
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.lorvovo.ayo.nanonano.Audio331156.PlaylistManager.";
    }

    /**
     * A plain setter... Allow the clients to update the app-wide currentPlaylist variable.
     * 
     * @param playlist
     *            The playlist to become the new current playlist.
     */
    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * Tries to write the supplied playlist to disk.
     * 
     * @param playlist
     *            The playlist to be saved to disk.
     * @param filename
     *            The absolute path of the file.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        // A missing playlist or a null or empty filename records ERROR_SAVING and broadcasts an
        // error without touching the disk.
        if ( playlist == null || filename == null || "".equals( filename ) ) {
            saveStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        // SAVING is recorded before the write so onDestroy leaves this loader running until the
        // save ends.
        saveStatus( PlaylistStatus.SAVING );
        loader = new Playlist.PlaylistLoader( playlist );
        if ( loader != null ) {
            try {
                loader.save( this, filename );
                saveStatus( PlaylistStatus.SAVED );
                // A save that completes is announced with its filename; failures go out as ERROR
                // broadcasts instead.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                broadcastIntent.putExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename );
                broadcastManager.sendBroadcast( broadcastIntent );
            } catch ( IOException e ) {
                e.printStackTrace();
                saveStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        }
    }

    private void saveStatus( PlaylistStatus status ) {
        // The field is set first because broadcastError reads it; commit writes synchronously, so
        // a readStatus call made afterwards sees the new value.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences( getActionPrefix().substring( 0, getActionPrefix().length() - 1 ),
                        Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                String statusName = status.name();
                edit.putString( "STATUS", statusName );
                edit.commit();
            }
        }
    }

    /**
     * Send out an Intent notifying any observers of the current status and, if present, the playlist filename and
     * playlistId which caused the error.
     * 
     * @param filename
     *            The filename of the playlist, or null
     * @param playlistId
     *            The playlistId, or null
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status extra always carries the field as last set by saveStatus, so callers record a
        // status before broadcasting an error.
        broadcastIntent.putExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null ) {
            broadcastIntent.putExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null ) {
            broadcastIntent.putExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    /**
     * A plain getter... Allows the clients to find out which playlist is currently being eyed up.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding( ContextWrapper context ) {
        return ( readStatus( context ) == PlaylistStatus.EXPANDING );
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * Busy covers SAVING and EXPANDING but not LOADING.
     */
    static boolean isBusy( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    @Override
   public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before onHandleIntent runs, since every outcome is
        // reported through it.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped while saving so a save can finish, whereas a running or
        // pending expander is cancelled in every case.
        if ( status != PlaylistStatus.SAVING ) {
            // Clear up any running thingies but allow a save to complete without interruption
            if ( loader != null && ( loader.isRunning() || loader.isPending() ) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) ) {
                // LOADING is recorded before any work so isLoading reports true for the whole job.
                saveStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME" );
                // Without the extra the limit defaults to 24 hours, which is 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", ( 24 * 60 * 60 * 1000 ) );
                if ( filename != null && !"".equals( filename ) ) {
                    Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
                    // Cancellation is only checked after loading returns.
                    if ( cancelled || ( loader != null && loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) ) {
                        // A cancel flagged during loading wins: any playlist that was loaded is
                        // dropped and CANCELLED_LOADING goes out as an error.
                        saveStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                        return;
                    }
                    if ( playlist != null ) {
                        if ( playlist != null ) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // currentPlaylist changes only when a playlist was loaded and no
                            // cancel was flagged.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename );
                            broadcastIntent.putExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                            broadcastManager.sendBroadcast( broadcastIntent );
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The status carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS", status.name() );
                        broadcastIntent.putExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename );
                        broadcastManager.sendBroadcast( broadcastIntent );
                    }
                } else {
                    // A null or empty filename is treated as a load error without calling
                    // loadPlaylist.
                    saveStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            } else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) ) {
                saveStatus( PlaylistStatus.EXPANDING );
                Playlist playlist = null;
                // The job works from a local reference, so later changes to currentPlaylist don't
                // affect the expansion in progress.
                Playlist workingPlaylist = currentPlaylist;
                String playlistId = null;
                if ( workingPlaylist != null ) {
                    playlistId = workingPlaylist.id;
                    int filesResId = intent.getIntExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID", 0 );
                    int titlesResId = intent.getIntExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int descriptionsResId = intent.getIntExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesResId = intent.getIntExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    String filename = intent.getStringExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME" );
                    // An empty filename turns saving off; a null filename leaves the flag as sent,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals( filename ) ? false : intent.getBooleanExtra(
                            "com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                    // Expand the current playlist
                    if ( cancelled ) {
                        // A cancel that arrived before this job started ends it before any
                        // resources are read.
                        saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, workingPlaylist.id );
                        return;
                    } else if ( workingPlaylist != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it while expand runs.
                            this.expander = new Playlist.PlaylistExpander( workingPlaylist.id, workingPlaylist.key );
                            if ( this.expander != null ) {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] tracktypes = resources.getStringArray( trackTypesResId );
                                // Make sure any saving after expanding maintains the same author,
                                // description, category and cover art.
                                expander.author = workingPlaylist.author;
                                expander.description = workingPlaylist.description;
                                expander.category = workingPlaylist.category;
                                expander.coverArt = workingPlaylist.coverArt;
                                // The four arrays come from the resource ids in the intent and are
                                // handed to expand together; build produces the new playlist.
                                playlist = expander.expand( files, titles, descriptions, tracktypes ).build();
                            }
                        }
                    }

                    // A cancel during expand discards the result, so currentPlaylist is left as it
                    // was.
                    if ( this.expander != null && this.expander.isCancelled() ) {
                        saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                        return;
                    }
                    if ( playlist != null ) {
                        saveStatus( PlaylistStatus.EXPANDED );
                        // AudioService and the broadcast both get the expanded playlist.
                        AudioService.onPlaylistExpanded( playlist );
                        if ( playlist != null ) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                            broadcastManager.sendBroadcast( broadcastIntent );
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if ( saveAfterExpanding ) {
                            savePlaylist( playlist, filename );
                        }
                    } else {
                        saveStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                } else {
                    saveStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) ) {
                // SAVE writes currentPlaylist; if that is null, savePlaylist records ERROR_SAVING.
                saveStatus( PlaylistStatus.SAVING );
                String filename = intent.getStringExtra( "com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME" );
                savePlaylist( currentPlaylist, filename );
            } else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) {
                // Most of the actual cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // If Audio331156_PlaylistManager is currently running and intent signals cancel, drop everything and finish now
        if ( intent != null ) {
            final String action = intent.getAction();
            // CANCEL is acted on here because onHandleIntent would only reach it after the running
            // job finished.
            if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but its onHandleIntent branch does
        // nothing.
        return super.onStartCommand( intent, flags, startId );
    }

}
