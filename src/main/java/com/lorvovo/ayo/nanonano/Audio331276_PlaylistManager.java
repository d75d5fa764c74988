/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each stage is recorded
 * as a PlaylistStatus, both in a volatile field and in private SharedPreferences, and each outcome
 * is announced with a local broadcast. onHandleIntent dispatches on the action. LOAD reads a file
 * with Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from resource
 * string arrays and the static current playlist. SAVE writes the current playlist. onStartCommand
 * handles CANCEL on the main thread by setting flags that the worker checks between steps, and
 * static helpers let other components poll the stored status.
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

public class Audio331276_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives each service instance; loads, expansions and setCurrentPlaylist replace
   * it, and getCurrentPlaylist reads it from other components.
   */
  private static Playlist currentPlaylist;
  /**
   * The volatile fields are written by onStartCommand and onDestroy on the main thread and read by
   * onHandleIntent on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value given to writeStatus; broadcastError and the not-loaded broadcast
   * report it as the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio331276_PlaylistManager()
  {
    super("Audio331276_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.LOAD", null, context, Audio331276_PlaylistManager.class);
    intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 makes loadPlaylist accept a stored playlist of any age; when this extra
    // is absent, onHandleIntent uses one day instead.
    intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist only when the load succeeds, is not cancelled and passes the age
   * test; otherwise returns null with the reason in the status. Example: with a maximum of
   * 86,400,000 and a file stamped 7,200,000 ms ago, the age passes and the status becomes FRESH. A
   * timestamp in the future gives a negative age and STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Kept in a field so that a CANCEL or onDestroy can mark this loader cancelled while load is
    // running.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        // The clock is read before loading, so the time spent in load is not counted in the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isFailed())
          writeStatus(PlaylistStatus.ERROR_LOADING);
        // A cancelled or failed load returns null. A cancelled one writes no status, so the
        // LOADING status set by the caller stays.
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
          return playlist;
        // Age of the stored playlist; a non-positive maximum age accepts any age.
        long ageMillis = now - this.loader.timestamp;
        if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis)))
        {
          playlist = this.loader.getPlaylist(this);
          writeStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        writeStatus(PlaylistStatus.STALE);
        return null;
      }
      catch (FileNotFoundException e)
      {
        // This catch must precede the IOException one because FileNotFoundException is its
        // subclass; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
        writeStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Uses the same preferences file and key as writeStatus; a missing key gives UNKNOWN, and a
    // stored string that is not a constant name makes valueOf throw.
    SharedPreferences prefs = context.getSharedPreferences("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    // Shared start of the action and broadcast names used in this class.
    return "com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, null filename or empty filename skips straight to ERROR_SAVING and an error
    // broadcast carrying the filename.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      writeStatus(PlaylistStatus.SAVING);
      // Replaces any loader from a previous intent; onDestroy leaves it running while the status
      // is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        writeStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        // After a failed save, control falls through to the error status and broadcast below.
        e.printStackTrace();
      }
    }
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void writeStatus(PlaylistStatus status)
  {
    // The field is set first so that a following broadcastError reports this status.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so readStatus in another component sees the new value once
        // this returns.
        editor.commit();
      }
    }
  }

  /**
   * Either argument may be null, and each null one is left out of the broadcast.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading as well.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING also counts as saving here.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any onHandleIntent call, so every broadcast that follows has a
    // broadcaster.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running or pending loader is cancelled unless a save is in progress; a running or pending
    // expander is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Playlist expandedPlaylist = null;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.LOAD".equals(action))
      {
        writeStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME");
        // Intents from createLoadIntent carry 0 (any age); other senders that omit the extra get
        // one day.
        long maxAgeMillis = intent.getLongExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A cancel that arrives during the load wins over its result, even when loadPlaylist
        // returned a playlist.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          writeStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Null without cancellation: status is STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS", this.status.name());
          broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
          this.broadcaster.sendBroadcast(broadcastIntent);
          return;
        }
        if (playlist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced before the broadcast, so receivers calling
          // getCurrentPlaylist see the new playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcaster.sendBroadcast(broadcastIntent);
        }
        return;
      }
      if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.EXPAND".equals(action))
      {
        writeStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the current playlist; when there is none, it ends with ERROR_EXPANDING
        // and an error broadcast without an id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // A missing extra leaves 0, which is not a valid resource id for getStringArray.
          int filesResId = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME");
          // Saving needs both the flag and a non-empty filename; a null filename passes this test
          // and is then rejected by savePlaylist.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          // A cancel received before expansion starts stops here without reading any resources.
          if (this.cancelled)
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.key);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Category, description, author and cover art come from the source playlist; the
                // tracks come from the four resource arrays passed to expand.
                this.expander.category = playlist.category;
                this.expander.description = playlist.description;
                this.expander.author = playlist.author;
                this.expander.coverArt = playlist.coverArt;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion wins over a built result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            writeStatus(PlaylistStatus.EXPANDED);
            // AudioService, currentPlaylist and the broadcast all get the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
            return;
          }
          // The expander built nothing and was not cancelled.
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist writes SAVING again when its inputs are valid, and ERROR_SAVING when they
        // are not.
        writeStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread, so it can set the cancel flags while onHandleIntent is still busy;
    // the CANCEL intent still reaches onHandleIntent through super, where it does nothing.
    if ((intent != null) && ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service leads to onDestroy, which repeats the cancellation checks on the
      // loader and expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
