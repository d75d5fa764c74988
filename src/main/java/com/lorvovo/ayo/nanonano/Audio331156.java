/*
 * Runs an audio playlist screen: it shows a track list, drives playback through a bound
 * AudioService, keeps each track's cache record in step with an AudioCacheService, and lets the
 * user set a track as ringtone, notification or alarm sound, share it or view its info. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio331156_PlaylistManager, which leaves the result in a static slot and signals through a
 * local broadcast that PlaylistManagerReceiver handles. Service bindings and the three receivers
 * are set up in onStart and released in onStop, so code that reads audioService or
 * audioCacheService checks them for null first. Playback changes arrive as broadcasts from the
 * service, while a CacheSyncTask pass reconciles cache records with files on disk whenever the
 * list or the cache service arrives. Repeat and shuffle modes live in shared preferences and are
 * copied onto each playlist that replaces the current one.
 */
package com.lorvovo.ayo.nanonano;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles list taps, long-press menus and the transport buttons in one instance; updateList passes
 * this activity for the adapter's context and listener arguments, and onCreate registers it as
 * click listener on each control.
 */
public class Audio331156 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /*
     * Inner classes
     */

    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by startCacheSync just before execute. doInBackground reads the activity's playlist,
         * audioService and audioCacheService through it off the main thread, so a pass sees
         * whatever those fields hold at each read.
         */
        Audio331156 activity;

        /**
         * Walks the playlist once, making each tracked cache record agree with the files on disk
         * and, when the audio service is bound, with what the service is playing. Returns true if
         * any record was touched, so onPostExecute redraws the list. Does nothing and returns
         * false until both the playlist and the cache service exist, which is why startCacheSync
         * is called both from updateList and from the cache connection.
         */
        @Override
        protected final Boolean doInBackground(final Object... params) {
            boolean needRefreshUI = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching turned off no file counts as present: custom items lose their
                // cached flag and DOWNLOADED items drop back to NONE.
                boolean cachePermitted = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // True when the service is playing this screen's playlist; only then can a row
                    // be the service's current item.
                    boolean isCurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem;
                    if (isCurPlaylist) {
                        curItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, AudioItem.empty() gives matches() a
                        // non-null argument; isCurItem has no effect in that case because every
                        // use of it also requires isCurPlaylist.
                        curItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // The loop also tests isCancelled, so a pass replaced by startCacheSync or
                    // stopped in onStop ends at the next track.
                    for (int i = 0 ; i < size && !isCancelled() ; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            // Do nothing
                        } else {
                            String uri = item.uri;
                            boolean isCurItem = item.matches(curItem);
                            // Only records the cache service already tracks are reconciled; an
                            // untracked track can still get a live status below if it is the
                            // service's current item.
                            if (activity.audioCacheService.isTracked(uri)) {
                                // The uri is known to the cache
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached record is kept only if its file can be found: a null or
                                // empty fileName, or a file that does not exist at the cache path,
                                // clears the flag. Example: fileName "t1.mp3" whose file was
                                // deleted gives itemInCache false, so setCached(uri, false) runs
                                // and the list is redrawn.
                                if (cacheItem.cached) {
                                    // It's a custom item
                                    boolean itemInCache = false;
                                    if (cachePermitted) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                            itemInCache = file.exists();
                                        }
                                    }
                                    if (!itemInCache) {
                                        // Custom item is not in cache
                                        activity.audioCacheService.setCached(uri, false);
                                        needRefreshUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemInCache = false;
                                    if (cachePermitted) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            // The cache file name is known
                                            File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                            itemInCache = file.exists();
                                        }
                                    }
                                    if (itemInCache) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefreshUI = true;
                                }

                                // state is taken from the record fetched above, before setCached
                                // or setStatus ran in this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED track is handed to the download
                                // queue again, but only if it is cacheable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurPlaylist || !isCurItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefreshUI = true;
                                    }
                                }
                            }
                            // The service's current track takes its status from the service
                            // itself: STREAMING or PLAYING while playing, PAUSED while paused. Any
                            // other service state leaves the record as set above.
                            if (isCurPlaylist && isCurItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefreshUI = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefreshUI = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefreshUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the on-disk checks run; PLAYING, STREAMING
                    // and QUEUED records are left as they are, since no current track is known.
                    int size = activity.playlist.size();
                    for (int i = 0 ; i < size && !isCancelled() ; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            // Do nothing
                        } else {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                // The uri is known to the cache
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // It's a custom item
                                    boolean itemInCache = false;
                                    if (cachePermitted) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                            itemInCache = file.exists();
                                        }
                                    }
                                    if (!itemInCache) {
                                        // Custom item is not in cache
                                        activity.audioCacheService.setCached(uri, false);
                                        needRefreshUI = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean itemInCache = false;
                                        if (cachePermitted) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                                itemInCache = file.exists();
                                            }
                                        }
                                        if (itemInCache) {
                                            activity.audioCacheService.setCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needRefreshUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean is delivered to onPostExecute on the main thread.
            return needRefreshUI;
        }

        @Override
        protected final void onPostExecute(final Boolean needRefreshUI) {
            if (!isCancelled()) {
                if (needRefreshUI && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Nothing is undone on cancel; records already updated by the interrupted pass keep their
         * new values.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so manager broadcasts sent while the
     * screen is stopped are not seen here; onRestart reads the manager's status to catch up.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (Audio331156.ACTION_PLAYLIST_LOADED.equals(action)) {
                // The loaded playlist is retrieved via static storage and not from the intent extras.
                boolean isCurPlaylist = false;
                // isCurPlaylist ends up true when the service is bound and either has no playlist
                // or holds the same playlist as the one being replaced; it stays false when no
                // service is bound or another playlist is playing.
                if (audioService == null) {
                    // No currently playing playlist
                } else {
                    Playlist curPlaylist = audioService.getPlaylist();
                    if (curPlaylist != null && !curPlaylist.isSamePlaylist(playlist)) {
                        // Currently playing playlist is a different playlist
                    } else {
                        isCurPlaylist = true;
                    }
                }

                // Replace this activity's playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read from preferences before the swap, so the stored user choice
                // wins over whatever the loaded playlist carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio331156_PlaylistManager.getCurrentPlaylist();
                // A null slot leaves the current playlist and the UI untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Use the repeat and shuffle settings from the persistent store
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the UI
                    inlineReplacePlaylist(playlist);
                    // inlineReplacePlaylist has already run, so the service's playlist is updated
                    // before updateList restores the scroll position, runs any pending auto-play
                    // and starts a cache pass.
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted playlist, now carrying the stored modes, is written back through
                    // the manager's SAVE action.
                    savePlaylist();

                    if (isCurPlaylist) {
                        // Force the playlist used by the service to match this activity
                        audioService.setPlaylist(playlist);
                        // startPosition is zeroed every time this screen hands the service a
                        // playlist.
                        audioService.startPosition = 0;
                    }

                    // If needed, update play/pause button
                    updatePlaybackUi();
                    // Resumes blinking of the time view when the service is paused on this
                    // playlist, matching what the Paused state broadcast does.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if (Audio331156.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No playlist file, so create one from scratch.
                Audio331156.this.expandPlaylist();
            } else if (Audio331156.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // The expanded playlist is retrieved via static storage and not from the intent extras.

                // Determine if currently playing playlist is this playlist
                boolean isCurPlaylist = false;
                // Same current-playlist test as for LOADED; here it runs against the playlist
                // about to be replaced by the freshly expanded one.
                if (audioService == null) {
                    // No currently playing playlist
                } else {
                    Playlist curPlaylist = audioService.getPlaylist();
                    if (curPlaylist != null && !curPlaylist.isSamePlaylist(playlist)) {
                        // Currently playing playlist is a different playlist
                    } else {
                        isCurPlaylist = true;
                    }
                }

                // Replace this activity's playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio331156_PlaylistManager.getCurrentPlaylist();
                // Unlike the LOADED branch nothing is saved here, because expandPlaylist sent its
                // request with SAVE_AFTER_EXPANDING set.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Use the repeat and shuffle settings from the persistent store
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the UI
                    inlineReplacePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurPlaylist) {
                        // Force the playlist used by the service to match this activity
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Turn off refresh animation
                Audio331156.this.stopRefreshAnimation();

            } else if (Audio331156.ACTION_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do after saving
            } else if (Audio331156.ACTION_ERROR.equals(action)) {
                // The status extra must hold the name of a PlaylistStatus constant for valueOf; an
                // absent extra leaves the error unhandled.
                String statusText = intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Only an expansion error changes the screen, by ending the refresh animation
                    // that expandPlaylist started; load and save errors cause no visible change.
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio331156.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives AudioService state, position, now-playing text, track and error broadcasts,
     * registered in onStart. Every broadcast is ignored unless the service is playing this
     * screen's playlist, so playback started from another screen cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore broadcast from any other playlist
                return;
            }
            if ("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.STATE");
                intent.getIntExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing shows the new title, the pause button, a steady time view and zero
                    // progress before audio starts.
                    case Preparing: {
                        // Update the current track view
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // Stopped resets progress and shows the play button. The title is cleared
                    // unless it currently reads the no-track text, so a stopped player shows an
                    // empty line instead of the last track's name.
                    case Stopped: {
                        inlineResetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Playing shows the pause button and a steady time view after updatePlaybackUi
                    // has set the seek bar range and started the once-a-second updater.
                    case Playing: {
                        // If play started from another screen, the seek bar must be updated.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    default:
                        break;
                }

                // Update the cache indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // After any state change the list is redrawn so per-row cache and playback
                // indicators follow the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is held, for example after onStop
                // cleared the reference.
                if (seekBar == null) {
                    // Do nothing
                } else {
                    int position = intent.getIntExtra("com.lorvovo.ayo.nanonano.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is shown as the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // When stopped, clear the text unless "no track" is shown.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lorvovo.ayo.nanonano.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change
            } else if ("com.lorvovo.ayo.nanonano.broadcast.ERROR".equals(action)) {
                // An error message takes the title line; a missing message leaves the title as it
                // was.
                String error = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions; both outcomes are
     * accepted without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone was set
            } else if ("com.lorvovo.ayo.nanonano.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do on error
            }
        }
    }

    /*
    *
    * Instance data members
    *
    */

    // True if the playlist can be reloaded (expanded) from its sources.
    private boolean playlistExpandable;
    /**
     * When true, updateList or onServiceConnected plays track 0 once playlist and service are both
     * present and then clears it; onCreate sets it false.
     */
    private boolean autoPlayPending;

    /**
     * Found in onCreate; several methods call getAdapter on it without a null check, so it must be
     * set before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // True if the refresh animation must start once the refresh menu item exists.
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item. Set in onCreate for expandable playlists
     * and carried across recreation as NeedRefreshAction.
     */
    private boolean needRefresh;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist this screen shows. Null until one is built in onCreate or delivered by the
     * manager; onServiceConnected replaces it with the service's own object when both are the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi dialogTask;

    /**
     * These five names are both the filter entries registered for PlaylistManagerReceiver in
     * onStart and the actions its onReceive compares against, so one definition serves both sides
     * of the match.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.lorvovo.ayo.nanonano.Audio331156.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.lorvovo.ayo.nanonano.Audio331156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.lorvovo.ayo.nanonano.Audio331156.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.lorvovo.ayo.nanonano.Audio331156.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = "com.lorvovo.ayo.nanonano.Audio331156.PlaylistManager.broadcast.ERROR";

    /**
     * The refresh menu item, or null before the menu exists and whenever needRefresh is false;
     * starting and stopping the refresh animation test it.
     */
    private MenuItem refreshItem;

    /**
     * True while the track info dialog is meant to be up; OK or cancel clears it. It is saved with
     * the instance state, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view, taken in onSaveInstanceState and reapplied
     * by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Section texts of the info dialog. onPrepareDialog shows each section only when its text is
     * non-empty, and all of them are kept in the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being looked up. A non-null value makes onPrepareDialog start the
     * lookup for dialog 3, and it is parcelled into the saved state under GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    InfoLoadingTask pendingTask;
    /**
     * Compared by isNewBadHtml: a live stream whose uri equals it is shown with basic info instead
     * of being fetched. Volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate asks AppLabels for it; share uses it to pick the app label when no track
     * text is available.
     */
    int themeIndex = -1;
    /**
     * 1, 2 or 3 while a ringtone, notification or alarm request waits for a permission, -1
     * otherwise; it is set and cleared together with pendingRingtoneIndex.
     */
    private int pendingPermissionWhat = -1;
    /**
     * The track index of the pending request. -1 means no request is waiting.
     */
    private int pendingRingtoneIndex = -1;

    /**
     * Found again on every updatePlaybackUi call and dropped in onStop.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by their setters; titleView is also reset in playTrack and onStop so the
     * next setTrackTitle finds the current view.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a quick second message replaces the first instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyToolbarColor replaces it with the given foreground color or
     * the toolbar theme's.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when they are off, derived from accentColor in
     * applyToolbarColor.
     */
    private int indicatorColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Set in onServiceConnected and cleared in onDestroy; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection callback until onStop or a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private View trackInfoView;
    /**
     * serviceBinding is raised when bindService is called and keeps onStart from binding a second
     * time while the connection is pending; onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context menu entries and the handlers for them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    // Share action in the options menu
    private boolean shareMenuVisible = true;
    // Blink state of the current time view
    private boolean blinkVisible = false;
    /**
     * Created in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one cache pass runs: startCacheSync cancels the previous task before starting a new
     * one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity, so posted work runs on the main thread; showTrackInfo and the
     * info lookup failure paths use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack extra, or -1. Played once by updateList or
     * onServiceConnected, whichever finds both playlist and service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle. Several branches compare it with the no-track string to
     * decide whether the title may be replaced or cleared, and it is saved as StatusText.
     */
    private String statusText;
    // The screen rotation
    private int rotation = -1;

    /**
     * Audio service connection
     */

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once a bindService call from onStart or playTrack connects.
        // Refreshes the controls, then decides which playlist object the service and this screen
        // share, and finally runs any pending auto-play.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service; the value from get() is checked for
            // null below before the playlist hand-off.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // updatePlaybackUi runs before the playlist hand-off below, so its
            // isPlayingCurrentPlaylist test sees the service's playlist as it was at connect time.
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // If the service has no playlist or an empty one, it gets this screen's; if it holds
            // the same playlist, this screen adopts the service's object so both work on one
            // instance. A different playlist in the service is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.size() == 0) {
                        // No current playlist so audio service starts with this one
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    } else if (playlist.isSamePlaylist(current)) {
                        // Use the audio service playlist
                        playlist = current;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // Update the UI
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }

                    // An explicit autoPlayTrack wins over autoPlayPending; each is cleared once
                    // used, so a later reconnect does not play again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are refreshed from stored preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Points the cache service at the shared cache file, then folds this screen's own
            // cache file into it with mergeAndDelete; both run on every connect.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio331156_cache.dat");
            // Check every track's cache entry now that the service is here.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops dialogTask.
            cacheBound = false;
            dialogTask = null;
        }
    };

    // Blinks the current time view while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each BlinkTimer tick flips the current time view between shown and hidden. blinkVisible
        // starts false, so the first tick hides the view; stopBlinking makes it visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once per second while playing
    private Runnable progressUpdater = new Runnable() {
        // Sets the seek bar and time text from the service's position, then schedules itself one
        // second later while the service is still playing. A position of -1 shows 0:00. It stops
        // by itself once playback stops, and does nothing without a service or seek bar.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     *
     * Audio screen code
     *
     */

    @Override
    public final void onItemClick(final int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text for one track: the title with any album, artist and year in brackets,
     * then the uri when the item has a url, all wrapped in the listening_to string. Example: title
     * "Song", album "A", year "1999" and no artist give "Song (A, 1999)". With no title the uri
     * alone is used, and a null item gives listening_to with an empty argument.
     */
    private String getListeningText(final AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Add album, artist and year info if available.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // The uri is appended only for items with a url, after one space.
                if (!audioItem.hasUrl()) {
                    listeningText = title;
                } else {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                    listeningText = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * what is 1, 2 or 3 (ringtone, notification, alarm) and also serves as the permission request
     * code. index is the track's. The pending pair is stored before any dialog or request, so
     * onRequestPermissionsResult can finish the job. It is cleared here once handled.
     */
    private void checkPermissionAndSet(final int what, final int index) {
        pendingPermissionWhat = what;
        pendingRingtoneIndex = index;
        // With WRITE_EXTERNAL_STORAGE already granted the sound is set at once and the pending
        // pair cleared; a what outside 1 to 3 does nothing.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (what) {
                case 1:
                    setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionWhat = -1;
            pendingRingtoneIndex = -1;
        } else {
            // When the system says a rationale should be shown, the confirm dialog explains first
            // and only OK requests the permission; otherwise the request goes straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingPermissionWhat at click
                                // time, which holds what unless a newer request has replaced it.
                                ActivityCompat.requestPermissions(Audio331156.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionWhat);
                                // The result handler clears the pending state
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the pending pair.
                                pendingPermissionWhat = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Dismissing the dialog without a button also drops it.
                        pendingPermissionWhat = -1;
                        pendingRingtoneIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, cancelListener);
            } else {
                // The request code is what, which onRequestPermissionsResult maps back to a
                // ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
                // The result handler clears the pending state
            }
        }
    }

    /**
     *  Ask Audio331156_PlaylistManager to load the playlist from persistent store.
     *
     *  @param maxAge The max age of the stored playlist in milliseconds.
     */
    private void loadPlaylist(final long maxAge) {
        // Sends LOAD to Audio331156_PlaylistManager with the playlist file name and maxAge.
        // PlaylistManagerReceiver handles LOADED by adopting the manager's playlist and NOT_LOADED
        // by calling expandPlaylist.
        Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio331156.PlaylistManager.action.LOAD", null, this, Audio331156_PlaylistManager.class);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331156_playlist.json");
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and the optional station info, then closes the
     * progress dialog and opens dialog 2. The work is posted to the handler so the dialog calls
     * run on the main thread whichever thread called in. Clearing pendingTask and pendingItem
     * first marks the lookup as finished.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; removeDialog also discards it, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);

                    String scInfoText = "";
                    // A null or empty() station info leaves only the track title and no station
                    // section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String songTitle = shoutcastInfo.getSongTitle();
                        // Example: item title "Radio X" and song title "Foo" give "Radio X", two
                        // line separators, then "Foo"; an empty song title leaves just "Radio X".
                        if (songTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A nonzero status reads as online and zero as offline; the listener
                        // counts and bitrate follow, one per line.
                        String status = shoutcastInfo.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        StringBuilder sb = new StringBuilder();
                        sb.append(status);
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate));
                        scInfoText = sb.toString();
                    }

                    // Leave artist, album and year blank; shoutcast info goes in its own section
                    trackInfoShoutcast = scInfoText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // in this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    // A freshly filled dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog through onCreateDialog on first use and
                    // fills it through onPrepareDialog each time.
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends the pending track info lookup: its task is done.
     */
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    /**
     * A freshly filled track info dialog opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * No track is waiting for its info any more.
     */
    void clearTrackInfoItem() {
        pendingItem = null;
    }

    /**
     * Tints the shuffle button: accentColor when shuffling, indicatorColor otherwise. A missing
     * button is skipped.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton button;
        int color;

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) {
            // Do nothing
        } else {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint and keeps whatever drawable the button already
                // has.
                case SHUFFLE:
                    color = accentColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, refreshes
     * the indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE builds a new order; switching to SEQUENTIAL just sets the
                // mode.
                playlist.shuffle();
            }
        }
        Playlist curPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (curPlaylist != null) {
            curPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Build new shuffle order.
                if (playlist != null) {
                    // The service's playlist gets a new order of its own only when its tracks
                    // differ from this screen's; with the same tracks it keeps its current order.
                    if (!curPlaylist.hasSameTracks(playlist)) {
                        curPlaylist.shuffle();
                    }
                } else {
                    // No viewable playlist so just rebuild
                    curPlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // Save the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back; commit writes
                // synchronously, so the value is stored before the method returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Shows repeat-one, repeat-all or repeat-off. ONE_TRACK and ALL_TRACKS use accentColor; OFF
     * and any other mode use indicatorColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView indicator;
        int color;

        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            // Do nothing
        } else {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(primaryColor);
                    color = accentColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service directly and to this screen's playlist, then updates
     * the indicator, stores the mode under REPEAT_MODE for getRepeatMode and shows the optional
     * message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the indicator
        updateRepeatIndicator(mode);

        // Save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * A confirmation dialog (ok/cancel) with ok and cancel listeners.
     */

    private void showConfirmDialog(final String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener dialogCancelListener) {
        // Both buttons share dialogClickListener, which tells them apart by its which argument;
        // back or an outside touch goes to dialogCancelListener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     */

    private void updatePlayPauseButtons(final boolean starting) {
        // Pause shows only when starting is true and the service is playing this screen's
        // playlist; in every other case the play button shows. Each button is looked up only while
        // its field is null.
        boolean showPause = starting && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml null, any
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(final String html) {
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Asks the user to grant the write settings permission.
     */

    private void requestWriteSettingsPermission(final int what, final int index) {
        pendingPermissionWhat = what;
        pendingRingtoneIndex = index;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user allows this app to write
                        // settings; request code 50 brings the result to onActivityResult, which
                        // retries with the stored pending pair.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvovo.ayo.nanonano"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining drops the pending pair.
                        pendingPermissionWhat = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionWhat = -1;
                pendingRingtoneIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, cancelListener);
    }

    private void showToast(final String message) {
        if (message == null || message.length() <= 0) {
            // Do nothing
        } else {
            // The toast is created once with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor and indicatorColor and tints the transport buttons, the time and title
     * texts and the two indicators. A color of -1 means use the foreground color of the toolbar
     * theme, if that theme attribute resolves.
     */
    private void applyToolbarColor(final int color) {
        boolean resetTheme = color == -1;
        if (resetTheme) {
            int themeResId = ThemeUtils.getThemeResId(Audio331156.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(Audio331156.this, themeResId));
            }
        } else {
            accentColor = color;
        }

        int foregroundColor = accentColor;
        indicatorColor = accentColor;
        // indicatorColor becomes an inactive variant of accentColor when a toolbar theme exists;
        // otherwise it equals accentColor.
        int themeResId = ThemeUtils.getThemeResId(Audio331156.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(Audio331156.this, themeResId), accentColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(foregroundColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(foregroundColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(foregroundColor);
        }
    }

    /**
     * Starts the service that sets the selected track as ringtone, notification or alarm sound.
     */

    private void setAsRingtoneType(final int index, final int ringToneType) {
        // Needs mounted external storage, a playlist, a valid index and a track that is not a live
        // stream; a ringtone also needs telephony. Each failure shows a long toast naming the
        // reason. Otherwise SetRingtoneService is started with the item, audio folder and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                final AudioItem selected;
                if (!playlist.isValidIndex(index)) {
                    selected = null;
                } else {
                    selected = playlist.getItem(index);
                }
                if (selected == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (selected.type.isLiveStream()) {
                    String typeLabel = getTypeLabel(ringToneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                } else {
                    // Devices without a phone radio cannot take a ringtone, but notification and
                    // alarm sounds still go ahead.
                    if (!hasTelephony() && ringToneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_ITEM", selected);
                        ringtoneIntent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        ringtoneIntent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_TYPE", ringToneType);
                        startService(ringtoneIntent);
                    }
                }
            }
        } else {
            String typeLabel = getTypeLabel(ringToneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes index current in this playlist, hands the playlist to the service and starts that
     * track through the service's play action. If the service is not yet bound it binds and leaves
     * the UI refresh to onServiceConnected.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selected;
        if (adapter != null) {
            selected = adapter.getItem(index);
        } else {
            selected = null;
        }

        // With no adapter, or a null item from it, nothing plays; the current index set above
        // stays.
        if (selected == null) {
            // Do nothing
        } else {
            if (audioService == null) {
                // Do nothing
            } else {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                Intent intent = new Intent(audioService.getPlayAction(), null /* URI */
                        , this, audioService.getClass());
                intent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;

                // Binding with the play intent lets onServiceConnected finish the UI; returning
                // here skips updatePlaybackUi, which needs the service.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                    return;
                }

                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels for error toasts; any other type
     * throws, so callers pass only those three.
     */
    private String getTypeLabel(final int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private void setTrackTitle(final String title) {
        // Remembered even when the view cannot be found, so later no-track comparisons and the
        // saved state still see it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks Audio331156_PlaylistManager to expand the playlist from its sources and save it.
     */

    private void expandPlaylist() {
        // Seeds the manager's static slot with a playlist carrying key, modes and id, built
        // without calling addTracks, and sends EXPAND with the track resource arrays. The manager
        // is asked to save afterwards, and the refresh animation runs until the receiver sees
        // EXPANDED or an expansion error.
        Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio331156.PlaylistManager.action.EXPAND", null /* URI */, getApplicationContext(), Audio331156_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio331156/playlist_811027_647135_331156";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist playlist = expander.build();

        Audio331156_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331156_track_files);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331156_track_titles);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331156_track_descriptions);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331156_track_types);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331156_playlist.json");
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list and starts any pending auto play.
     */

    private void updateList() {
        // Binds the playlist to the list, restores the saved scroll row, runs a pending auto-play
        // when the service is ready and starts a cache pass. Without a recycler view nothing
        // happens.
        if (recyclerView == null) {
            // Do nothing
        } else {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331156));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The row saved by savePosition in this activity's own preferences, or 0 when none
                // is stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {
                boolean playingCurPlaylist = false;
                if (autoPlayTrack >= 0) {
                    playingCurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play only interrupts a stopped service, or one paused on a different
                    // playlist. Example: a service paused on this same playlist keeps its pause,
                    // and autoPlayTrack is still reset to -1.
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    playingCurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurPlaylist)) {
                        playTrack(0);
                    }
                }
                // Cleared whenever playlist and service were both present, whether or not anything
                // played.
                autoPlayPending = false;
            }
            // Runs on every list update, cancelling any pass already running.
            startCacheSync();
        }
    }

    /**
     * Starts a new cache check pass. It checks nothing until both the playlist and the cache
     * service are here, so it runs when either arrives.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private SharedPreferences getPrefs() {
        // Named preferences file for repeat and shuffle modes, separate from the per-activity file
        // that holds the list position.
        SharedPreferences prefs = getSharedPreferences("com.lorvovo.ayo.nanonano.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored string goes through valueOf, so it must be a RepeatMode constant name;
            // setRepeatMode writes mode.name(), which keeps the two in step. With nothing stored
            // it defaults to OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null && playlist != null) {
            // Copy the settings from the currently loaded playlist if any
            repeatMode = playlist.repeatMode;
        } else if (repeatMode == null && audioService != null) {
            // Copy the settings from the Service's current playlist settings
            repeatMode = audioService.getRepeatMode();
        } else if (repeatMode == null) {
            // Default setting is OFF
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null && playlist != null) {
            // Copy the settings from the currently loaded playlist if any
            shuffleMode = playlist.shuffleMode;
        } else if (shuffleMode == null && audioService != null) {
            // Copy the settings from the Service's current playlist settings
            shuffleMode = audioService.getShuffleMode();
        } else if (shuffleMode == null) {
            // Default setting is SEQUENTIAL
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager == null) {
            // Do nothing
        } else {
            // The first fully visible row, or 0 when no row is fully visible, for example with an
            // empty list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Save the scroll position and the current track
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current track are stored next to listIndex, which
                        // updateList restores.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service and a playlist that isSamePlaylist reports equal to the
     * service's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurPlaylist;
        if (audioService == null || playlist == null) {
            playingCurPlaylist = false;
        } else {
            playingCurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingCurPlaylist;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 apps may write system settings without asking, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; PHONE_TYPE_NONE means no phone
        // radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu item exists; otherwise it records
     * refreshInProgress so onCreateOptionsMenu starts the animation once the item is there.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // Start once the menu item is available
            refreshInProgress = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later menu build does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. When the service is
     * missing or on another playlist everything resets to no track. Otherwise progress and times
     * come from the service once it is prepared, and a seek listener is installed.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's now-playing text only if nothing is
                    // shown yet or the no-track text is.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);

                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start the progress updates
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater, which keeps posting itself
                        // while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                // A new listener is set on each call. User drags move the time label, and they
                // seek the service only while it is playing this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The final button state follows whether the service is playing, independent of
                // the prepared check above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio331156.PlaylistManager.action.SAVE", null /* URI */, this, Audio331156_PlaylistManager.class);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331156_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent goes out.
        Audio331156_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service newPlaylist while keeping its playing track selected. If the service holds
     * a different playlist, nothing changes. When it holds another object of the same playlist,
     * the current index in newPlaylist is found from the service's current item and the service's
     * player state is copied. Both callers set playlist to newPlaylist beforehand.
     */
    private void inlineReplacePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.validate();
                // The index search runs only when the service's playlist is a different object
                // from this screen's.
                if (!curPlaylist.equals(playlist)) {
                    if (!curPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the playing track selected in the new playlist
                    int index = curPlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at the item being played;
                    // otherwise the item is looked up in newPlaylist, first by item and then by
                    // uri. Example: index -1 and the played item sitting at position 4 of
                    // newPlaylist give index 4; if neither search finds it, index stays -1 and
                    // goes through isValidIndex before use.
                    if (index == -1 || !AudioItem.areSame(curPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into newPlaylist whenever the service had
                // a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so an idle service receives
            // newPlaylist too.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void inlineResetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops the paused blink and leaves the time view visible, so stopping mid-blink cannot leave
     * it hidden. Does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
     *
     * Context menu item actions
     *
     */

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Builds the long-press menu for one row. The row position goes in as each entry's id and
        // the action as its group id, which onContextItemSelected switches on: 6 info, 1 ringtone,
        // 2 notification, 3 alarm, 4 share. No playlist or an invalid position gives an empty
        // menu.
        AudioItem audioItem;

        if (playlist == null) {
            // Do nothing
        } else if (!playlist.isValidIndex(position)) {
            // Do nothing
        } else {
            audioItem = playlist.getItem(position);

            // Set header title
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; the other entries depend on
                // the feature flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is left out on devices without a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,  R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     *
     * UI toolbar event handers
     *
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331156_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 leaves the controls' background as it is; the foreground goes to
     * applyToolbarColor, where -1 means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Request codes 1, 2 and 3 are the what values from checkPermissionAndSet, and the stored
     * pendingRingtoneIndex names the track. A grant sets the sound; a denial or an empty result
     * does nothing. The pending pair is cleared after any request code, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionWhat = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed from the manager's last
        // status: EXPANDED expands again, SAVED reloads the saved file with a one-day max age, and
        // other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus readStatus = Audio331156_PlaylistManager.readStatus(Audio331156.this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                Audio331156.this.expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                // Load a previously expanded playlist
                Audio331156.this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds the player with its START action unless a bind is done or pending; serviceBinding
        // is set so a second onStart before the connection arrives does not bind twice.
        if (!serviceBound && !serviceBinding) {
            Intent intent = new Intent("com.lorvovo.ayo.nanonano.audio.action.START", null /* URI */, this, AudioService.class);
            intent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            serviceBinding = true;
        }
        // The cache service is bound on each start where it is not already connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register to receive in-app messages from AudioService.
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // nulls it after unregistering, so repeated onStart calls do not register a second
            // copy.
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvovo.ayo.nanonano.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The UI is synced right away from whatever service is known; the connection callback
        // syncs again once bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is busy.
        if (playlistExpandable) {
            if (!Audio331156_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        // Stop the cache sync async task
        if (cacheSyncTask != null) {
            // The cache pass is cancelled and dropped so it cannot redraw a stopped screen.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or one whose service was disconnected, is unbound too.
        if (serviceBound || serviceBinding) {
            // Both flags clear after unbinding; audioService itself is kept until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache service whenever it is not bound, so a binding stands here,
        // connected or still pending.
        unbindService(cacheConnection);
        // Cleared here because unbinding does not trigger onServiceDisconnected.
        cacheBound = false;
        if (audioReceiver != null) {
            // Receivers are nulled after unregistering so the next onStart registers fresh ones.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release view references
        titleView = null;
        // View references are dropped so the next start looks them up again.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is parcelled only while a lookup is waiting; onCreate treats its presence as
        // a lookup in progress and then loads the playlist with a max age of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is shown; otherwise no offset is
        // saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These key names must match the ones onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so updateList can scroll back on return.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set; a refresh started before the menu
        // was built begins its animation now.
        if (needRefresh) {
            // Show refresh
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean wasHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh saves the list position first, so the reloaded list reopens at the same
                // row, then asks the manager to expand again.
                savePosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                wasHandled = true;
            }
            break;
            case R.id.stop:
                // Stop sends the service's stop action; without a service the item still counts as
                // handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null /* URI */, this, audioService.getClass()));
                }
                wasHandled = true;
                break;

            case R.id.share:
                String term = "";
                // While the service is prepared, the text is listening_to for a real now-playing
                // title, followed by the current item's uri when it has a url. Otherwise the
                // playlist's current item is described by getListeningText. Example: title "Song"
                // and an item with uri u give listening_to("Song"), a space, then u.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        term = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (term.length() > 0) {
                            term += " ";
                        }
                        term += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    term = getListeningText(audioItem);
                }
                // With no text gathered, the app label fills the listening_to string.
                if (term.length() == 0) {
                    String name = AppLabels.getLabel(this, themeIndex);
                    term = getString(R.string.listening_to, name);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, term);
                startActivity(shareIntent);
                wasHandled = true;
                break;

            // goto_current_track only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;

            // Repeat items count as handled only when a playlist exists; without one they fall to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;

            // Shuffle items leave wasHandled false, so they are also passed to super and its
            // answer is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }

        if (!wasHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        // Dialog 2 is the track info dialog and 3 the progress dialog shown during a lookup.
        switch (id) {
            case 2: // Track info
                // Fills the info view from the trackInfo fields. Each section's heading, line and
                // text are shown together when its text is non-empty and hidden together
                // otherwise; a missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoText;
                    View heading;

                    // Set title
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null) {
                        String title;
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        trackInfoText.setText(title);
                    }

                    // Show or hide artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide shoutcast status
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);

                            // Restore the scroll position after layout
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it happens after the new text is laid out;
                            // before layout the content may still be too short to reach
                            // trackInfoScrollY.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog is what starts the lookup for pendingItem; pendingTask
            // holds the running task so cancelling the dialog can stop it.
            case 3: // Getting track info
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A live stream goes online only if its uri is not the one remembered in
                        // lastBadHtml; a remembered one is shown at once with empty station info.
                        if (isNewBadHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;

                            // Go online to get actual title and other info. A stream whose page
                            // holds no station data is remembered in lastBadHtml, and the basic
                            // track info is shown.
                            LiveStreamInfoTask infoTask = new LiveStreamInfoTask(new Audio331156_StreamInfoCallback(this, item));
                            pendingTask = infoTask;
                            infoTask.execute(item.uri);
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        // Shows the file's tags with the track's title and description.
                        TagListener onInfoTaskDone = new Audio331156_TrackTagsListener(this, item);

                        // Assets are opened through the asset manager, prefixed with the
                        // playlist's audio folder when one is set. Example: folder "audio" and uri
                        // "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(onInfoTaskDone);
                            pendingTask = infoTask;
                            try {
                                String assetsFileName = item.uri;
                                String audioFolder = playlist.audioFolder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetsFileName = audioFolder + "/" + assetsFileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetsFileName);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                // Get asset file descriptor failed
                                if (handler != null) {
                                    handler.post(new Audio331156_BasicTrackInfo(this, item));
                                }
                            }
                        } else {
                            // Other items are read by LocalInfoTask from their uri.
                            LocalInfoTask infoTask = new LocalInfoTask(onInfoTaskDone);
                            pendingTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Reached when no item is pending. The progress dialog is removed after this
                    // prepare call returns, and the user is told that there is no info.
                    if (handler != null) {
                        handler.post(new Audio331156_TrackInfoFailure(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Check the current shuffle mode item
        int checkedId;
        // The submenu checks the item for the stored mode. checkedId holds the id to check, and
        // repeat falls back to OFF below.
        Playlist.ShuffleMode mode = getShuffleMode();
        // Checks the submenu item that matches the stored shuffle mode: off for SEQUENTIAL, on for
        // any other mode.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            checkedId = R.id.shuffle_mode_off;
        } else {
            checkedId = R.id.shuffle_mode_on;
        }
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(checkedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode item
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Repeat starts from the off item and moves to single or all only for those two modes.
        checkedId = R.id.repeat_mode_off;
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            checkedId = R.id.repeat_mode_single;
        } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            checkedId = R.id.repeat_mode_all;
        }
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(checkedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio331156_activity_title);

        // The music controls are inflated into the stub before any control is looked up, so the
        // findViewById calls below can find play, pause, prev, next and the indicators.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id instead of the stub's. A null
            // inflate hides the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells the recycler that adapter changes do not resize it; the layout manager
        // is kept for savePosition and updateList.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppLabels.getLabelIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog, title and refresh state written by onSaveInstanceState; a parcelled
        // pendingItem marks a lookup that was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the progress indicator state
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to play once the service and playlist are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading, the playlist is loaded or built now. Expandable
        // playlists go through the manager; others are built in place from the four resource
        // arrays and shown at once.
        if (!Audio331156_PlaylistManager.isLoading(this)) {
            // Determine whether playlist is expandable
            playlistExpandable = Playlist.isExpandable(Audio331156.this, R.array.Audio331156_track_types, R.array.Audio331156_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Max age is 0 while track info is shown or being fetched. Otherwise it is one
                // day.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                // Example: with the info dialog up or a lookup pending, maxAge is 0; otherwise it
                // is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio331156/playlist_811027_647135_331156";
                // addTracks returns the expander to keep using, so its result replaces expander.
                expander = expander.addTracks(this, R.array.Audio331156_track_files, R.array.Audio331156_track_titles, R.array.Audio331156_track_descriptions, R.array.Audio331156_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                updateList();
            }
        } else {
            // While the manager is loading, no playlist is requested here. Expandability is
            // computed only on a fresh start; a recreated screen keeps the value restored from its
            // saved state.
            if (savedInstanceState == null) {
                // Determine whether playlist is expandable
                needRefresh = playlistExpandable = Playlist.isExpandable(Audio331156.this, R.array.Audio331156_track_types, R.array.Audio331156_track_files);
            }
            // An expansion already under way restarts the refresh animation for this new instance.
            if (Audio331156_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Use the theme colors until onToolbarSwatchReady provides the actual colors.
        int foregroundColor = -1;
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is built around an inflated info view kept in trackInfoView for
        // onPrepareDialog; OK and cancel both mark it as no longer shown.
        switch (id) {
            case 2: {
                // Inflate the layout for the track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Audio331156.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                Dialog dialog = builder.create();
                return dialog;
            }
            case 3: {
                // Indeterminate progress while a lookup runs. Cancelling it stops the pending task
                // and discards the dialog, but only when a task is running.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the references to the pending item and the service are
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands this playlist to the service and plays its current index, or
                        // 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null /* URI */, Audio331156.this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null /* URI */, Audio331156.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null /* URI */, Audio331156.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When this playlist is the service's, prev and next go to the service.
                    // Otherwise only the local current index moves and the list is redrawn, so the
                    // next play starts from there. No playlist gives an error toast.
                    if (isPlayingCurrentPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null /* URI */, Audio331156.this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null /* URI */, Audio331156.this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast at each step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AudioItem selected;
        Intent intent;

        // The item id is the row position set by onCreateTrackContextMenu and the group id selects
        // the action; id -1 goes to super.
        int index = item.getItemId(); // track index
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Set ringtone
                if (ringtoneEnabled) {
                    // Without the write-settings grant the user is sent to grant it first; once it
                    // is held, the storage permission is checked and the sound set.
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    // Reported handled even when the request only opened a dialog; the result
                    // callbacks finish the work.
                    return true;
                }
                break;

            case 2:
                // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            case 6:
                // Show track info
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        // Setting pendingItem before showDialog(3) is what makes onPrepareDialog
                        // start the lookup for this track.
                        pendingItem = selected;
                        showDialog(3);
                    }
                }
                return true;

            case 4:
                // Share
                if (shareEnabled) {
                    // Share builds the text with getListeningText and falls back to the app label
                    // when that text is empty.
                    intent = null;

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String selectedText = getListeningText(audioItem);
                            if (selectedText.length() == 0) {
                                String name = AppLabels.getLabel(Audio331156.this, themeIndex);
                                selectedText = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, selectedText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Download and play: a service play request for this index and playlist is
                        // wrapped in a PendingIntent and handed over with the download; a nested
                        // PendingIntent carries the manager's load intent so the service can
                        // reload the playlist first.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = selected.title;

                        Intent serviceIntent = new Intent("com.lorvovo.ayo.nanonano.audio.action.PLAY", null /* URI */, Audio331156.this, AudioService.class);
                        serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_MANAGER_PREFIX", Audio331156_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TITLE", title);
                        }
                        // The service reloads the playlist through this intent before playing.
                        Intent loadIntent = Audio331156_PlaylistManager.createLoadIntent(this, "Audio331156_playlist.json");
                        // With flags 0, a PendingIntent that matches an existing one in action,
                        // component and request code is that existing one with its old extras.
                        // Play intents for two tracks differ only in extras, so the codes from
                        // RequestCodes.next() keep them apart.
                        serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes to it as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD", null /* URI */, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", true);
                                intent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Plain download: queued on the bound service, or sent as a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selected.uri);
                            return true;
                        }
                        intent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD", null /* URI */, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancel needs the bound cache service; without it the item falls through to the
                // final return true with nothing done.
                if (playlist != null && audioCacheService != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Play
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    intent = new Intent(audioService.getPauseAction(), null /* URI */, Audio331156.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    intent = new Intent(audioService.getStopAction(), null /* URI */, Audio331156.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    // Restart seeks the playing track to 0 when it is this row; for any other row
                    // only the progress stored in the cache is reset. When anything was reset, the
                    // list is redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        restarted = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        // Refresh the list to reset the progress display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete from cache
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        // Deletion goes to the bound cache service directly, or as a DELETE intent
                        // when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        intent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DELETE", null /* URI */, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", selected.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Groups whose guard failed break out to here and still report the item as handled.
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Result of the write-settings screen opened with request code 50. If the grant now holds
        // and a request is pending, the storage check and sound setting resume; if the grant is
        // still missing, the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionWhat != -1 && pendingRingtoneIndex != -1) {
                    checkPermissionAndSet(pendingPermissionWhat, pendingRingtoneIndex);
                }
            } else {
                pendingPermissionWhat = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
