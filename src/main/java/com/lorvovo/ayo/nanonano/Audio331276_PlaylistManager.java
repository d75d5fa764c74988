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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, while CANCEL is
 * acted on in onStartCommand. Each step's status is kept in shared preferences so other components
 * can read it through readStatus.
 */
public class Audio331276_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcaster;
  /**
   * This is static and so shared across service instances. It is replaced only after a successful
   * load or expansion, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio331276_PlaylistManager()
  {
    super("Audio331276_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.LOAD", null, paramContext, Audio331276_PlaylistManager.class);
    localIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 makes loadPlaylist accept a stored playlist of any age. Without this
    // extra, onHandleIntent uses one day (86400000 ms).
    localIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if (this.loader.isFailed())
          writeStatus(PlaylistStatus.ERROR_LOADING);
        // A cancelled or failed load returns null. A cancelled one writes no status, so the
        // LOADING status set by the caller stays.
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
          return localPlaylist;
        // Age of the stored playlist; a non-positive maximum age accepts any age.
        long l2 = l1 - this.loader.timestamp;
        // Example with a maximum of 86400000: age 7200000 (two hours) is FRESH. A negative age
        // (timestamp ahead of the clock) or an age above the maximum is STALE.
        if ((paramLong <= 0L) || ((l2 >= 0L) && (l2 <= paramLong)))
        {
          localPlaylist = this.loader.getPlaylist(this);
          writeStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        writeStatus(PlaylistStatus.STALE);
        return null;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        writeStatus(PlaylistStatus.NOT_FOUND);
        return localPlaylist;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
    return localPlaylist;
  }

  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localStatus;
  }

  public static String getActionPrefix()
  {
    return "com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING with an
    // error broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      writeStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        writeStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached on invalid input or after an IOException from save.
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void writeStatus(PlaylistStatus paramStatus)
  {
    this.status = paramStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramStatus.name());
        // commit writes synchronously, so a readStatus right after this call sees the new value.
        localEditor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name. File name and playlist id are added only when
   * non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is marked cancelled only when status is not SAVING, so a save under way is left to
    // finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    Playlist localPlaylist1 = null;
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.LOAD".equals(str1))
      {
        writeStatus(PlaylistStatus.LOADING);
        String str3 = paramIntent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str3 == null) || ("".equals(str3)))
        {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str3, null);
          return;
        }
        Playlist localPlaylist2 = loadPlaylist(str3, l);
        // Cancellation is checked after loadPlaylist returns, so a cancelled run reports
        // CANCELLED_LOADING even if a playlist was read.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          writeStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str3, null);
          return;
        }
        // Null without cancellation: status is STALE, NOT_FOUND or ERROR_LOADING.
        if (localPlaylist2 == null)
        {
          Intent localIntent4 = new Intent();
          localIntent4.setAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent4.addCategory("android.intent.category.DEFAULT");
          localIntent4.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS", this.status.name());
          localIntent4.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", str3);
          this.broadcaster.sendBroadcast(localIntent4);
          return;
        }
        if (localPlaylist2 != null)
        {
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist2;
          localIntent3.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", str3);
          localIntent3.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.broadcaster.sendBroadcast(localIntent3);
        }
        return;
      }
      if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.EXPAND".equals(str1))
      {
        writeStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist left by an earlier LOAD. With none, status becomes
        // ERROR_EXPANDING and the error broadcast has no id.
        Playlist localPlaylist3 = currentPlaylist;
        if (localPlaylist3 != null)
        {
          String str2 = localPlaylist3.id;
          // Each of these extras must hold a string-array resource id. getStringArray throws
          // Resources.NotFoundException for an id that names none.
          int i = paramIntent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME");
          // Saving needs the flag and a non-empty name. A null name passes this check, and
          // savePlaylist then reports ERROR_SAVING.
          boolean bool = (!"".equals(str3)) && (paramIntent.getBooleanExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (this.cancelled)
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist3.id);
            return;
          }
          else if (localPlaylist3 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist3.id, localPlaylist3.key);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                this.expander.category = localPlaylist3.category;
                this.expander.description = localPlaylist3.description;
                this.expander.author = localPlaylist3.author;
                this.expander.coverArt = localPlaylist3.coverArt;
                localPlaylist1 = this.expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          if (localPlaylist1 != null)
          {
            writeStatus(PlaylistStatus.EXPANDED);
            // AudioService, currentPlaylist and the broadcast all get the expanded playlist.
            AudioService.onPlaylistExpanded(localPlaylist1);
            if (localPlaylist1 != null)
            {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist1;
              localIntent2.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
              this.broadcaster.sendBroadcast(localIntent2);
            }
            if (bool)
              savePlaylist(localPlaylist1, str3);
            return;
          }
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.SAVE".equals(str1))
      {
        writeStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds. If nothing was loaded, this ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.CANCEL".equals(str1))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here because onHandleIntent may still be busy with an earlier intent.
    // Flagging the running loader and expander lets that work stop. The CANCEL intent is still
    // queued afterwards.
    if ((paramIntent != null) && ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // This stays true for the rest of this instance, so later LOAD and EXPAND intents it handles
      // also report cancellation.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
