/*
 * Activity for one playlist of audio tracks: it lists the tracks, drives the bound AudioService
 * for playback, mirrors AudioCacheService's per-track cache state, and offers per-track actions
 * such as info, share, download and setting a sound. The playlist comes straight from resource
 * arrays or, when expandable, from a round trip to Audio331287_PlaylistManager, whose broadcasts
 * replace the playlist field. onStart binds both services and registers both receivers, and onStop
 * undoes all of it, so audioService and audioCacheService may be null at almost any point.
 * AudioServiceReceiver carries player broadcasts into the controls, and CacheSyncTask brings the
 * cache markers in line.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio screen 331287: its playlist comes from R.array.Audio331287_track_* and, when expandable,
 * from Audio331287_PlaylistManager. Track info is looked up by Audio331287_StreamInfoCallback
 * (live stream), Audio331287_TrackTagsListener (file tags), Audio331287_BasicTrackInfo (fallback)
 * and Audio331287_TrackInfoFailure (failure).
 */
public class Audio331287 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuCreator {

    /**
     * Shared by every instance; NavigationHelper keeps no state of its own, so one static object
     * serves all.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * The same file name goes with load, save and expand requests, so all three work on one stored
     * playlist.
     */
    private static final String PLAYLIST_FILE = "Audio331287_playlist.json";
    /**
     * Set on every playlist built by newExpander.
     */
    private static final String PLAYLIST_KEY = "Audio331287/playlist_811027_647135_331287";
    // Context menu groups 1, 2 and 3 (and the permission request codes) in RingtoneManager terms.
    private static final int[] RINGTONE_TYPES = {0, RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    /**
     * Checks every track's cache entry against the files on disk and, with the player bound,
     * against its playback, then redraws the list once if anything changed. It checks nothing
     * until both the playlist and the cache service are here, so it runs when either arrives.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected final Boolean doInBackground(final Object... params) {
            // Starts false; each state change sets it, and one redraw at the end covers them all.
            boolean needRefreshUI = false;
            if (playlist == null || audioCacheService == null) {
                return needRefreshUI;
            }
            // Both settings are read once per pass, so a change made during a pass is seen only by
            // the next one.
            boolean cachePermitted = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            boolean isCurPlaylist = isPlayingCurrentPlaylist();
            // When another playlist plays, isCurPlaylist is false and so isCurItem is false for
            // every track; AudioItem.empty() only keeps curItem non-null.
            AudioItem curItem = isCurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
            // onStop's cancel(true) ends the pass at the next track.
            for (int i = 0 ; i < playlist.size() && !isCancelled() ; i++) {
                AudioItem item = playlist.getItem(i);
                // Null slots in the playlist are skipped and leave the cache untouched.
                if (item == null) {
                    continue;
                }
                boolean isCurItem = isCurPlaylist && item.matches(curItem);
                // Only tracked uris have an entry to correct; an untracked current track can still
                // get a playback marker below.
                if (audioCacheService.isTracked(item.uri)) {
                    CacheItem cacheItem = audioCacheService.getCacheItem(item.uri);
                    // A file counts as in the cache only when caching is on, the entry names a
                    // file and that file exists. Turning caching off therefore clears every cached
                    // flag on the next pass.
                    boolean itemInCache = cachePermitted && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                            && new File(audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                    // A custom entry only loses its cached flag; a DOWNLOADED one becomes cached or NONE.
                    if (cacheItem.cached && !itemInCache) {
                        audioCacheService.setCached(item.uri, false);
                        needRefreshUI = true;
                    } else if (!cacheItem.cached && cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (itemInCache) {
                            audioCacheService.setCached(item.uri, true);
                        } else {
                            audioCacheService.setStatus(item.uri, CacheItem.CacheState.NONE);
                        }
                        needRefreshUI = true;
                    }
                    // With the player bound, queued downloads start and stale playing markers go.
                    CacheItem.CacheState state = cacheItem.state;
                    // Queued downloads start only while the player is bound and auto download is
                    // on; live streams and items that are not cacheable stay queued.
                    if (audioService != null && autoDownload && state == CacheItem.CacheState.QUEUED
                            && item.isCacheable() && !item.type.isLiveStream()) {
                        audioCacheService.enqueueDownload(item.uri);
                    } else if (audioService != null && !isCurItem
                            && (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                        // Example: once playback has moved from track 2 to track 3, a PLAYING
                        // marker left on track 2 becomes STOPPED on the next pass.
                        audioCacheService.setStatus(item.uri, CacheItem.CacheState.STOPPED);
                        needRefreshUI = true;
                    }
                }
                // The service's current track of this playlist takes its marker from the player.
                if (isCurItem && audioService.isPlaying()) {
                    // isCurItem requires isCurPlaylist, which requires audioService, so the
                    // service is non-null here; isStreaming picks STREAMING over PLAYING.
                    audioCacheService.setStatus(item.uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    needRefreshUI = true;
                } else if (isCurItem && audioService.isPaused()) {
                    audioCacheService.setStatus(item.uri, CacheItem.CacheState.PAUSED);
                    needRefreshUI = true;
                }
            }
            return needRefreshUI;
        }

        @Override
        protected final void onPostExecute(final Boolean needRefreshUI) {
            // onPostExecute runs on the main thread, where the adapter may be notified; AsyncTask
            // does not call it for a cancelled pass.
            if (needRefreshUI) {
                notifyListChanged();
            }
        }
    }

    /**
     * Handles replies from Audio331287_PlaylistManager. The playlist comes through the manager's
     * static current playlist, not through the intent extras.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (Audio331287_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio331287_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // The service is pointed at the new instance only when it has no playlist or
                // holds this same playlist.
                Playlist curPlaylist = audioService != null ? audioService.getPlaylist() : null;
                // Computed against the old playlist, before the field is replaced. An idle service
                // without a playlist, or one holding this playlist, gives true; a service on
                // another screen's playlist gives false, and the new instance then stays local.
                boolean isCurPlaylist = audioService != null
                        && (curPlaylist == null || curPlaylist.isSamePlaylist(playlist));
                // Taken from the manager's static slot. A null slot leaves the screen and the
                // service as they were, though an expansion still stops the animation.
                Playlist newPlaylist = Audio331287_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // From here on, the screen works with the manager's instance.
                    playlist = newPlaylist;
                    // The stored repeat and shuffle settings always win over the file's.
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    // When the service plays the same playlist, inlineReplacePlaylist carries its
                    // current track and player state into the new instance.
                    inlineReplacePlaylist(playlist);
                    // updateList gives the adapter the new instance and starts a cache sync for
                    // it.
                    updateList();
                    updateShuffleIndicator(playlist.shuffleMode);
                    updateRepeatIndicator(playlist.repeatMode);
                    if (Audio331287_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                        // An expansion saves by itself (SAVE_AFTER_EXPANDING); a load is written
                        // back at once.
                        savePlaylist();
                    }
                    if (isCurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A paused service gets its blinking time back after the swap.
                    if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }
                if (Audio331287_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                    stopRefreshAnimation();
                }
            } else if (Audio331287_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No stored playlist (or too old), so build it from its sources.
                expandPlaylist();
            } else if (Audio331287_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // Only an expansion error stops the animation, because only expandPlaylist starts it.
                String statusText = intent.getStringExtra(Audio331287_PlaylistManager.EXTRA_STATUS);
                // A missing status extra is ignored; a text that is not a PlaylistStatus name
                // makes valueOf throw IllegalArgumentException.
                if (statusText != null && PlaylistStatus.valueOf(statusText) == PlaylistStatus.ERROR_EXPANDING) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the player controls. Every action is dropped unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the action, so state, text and error broadcasts for another screen's
            // playlist leave these controls alone.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlaybackState name; valueOf throws on anything else,
                // including null.
                String value = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(value)) {
                    case Preparing:
                        // Preparing already shows the pause button and clears the old progress
                        // before any sound plays.
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        resetProgress();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already reads "no track", which then
                        // stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // If play started from another screen, the seek bar must be updated.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // The current time blinks until another state stops it.
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;
                    default:
                        break;
                }
                // The per-track play and cache markers follow playback.
                notifyListChanged();
            } else if ("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra counts as position 0.
                int position = intent.getIntExtra("com.lorvovo.ayo.nanonano.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". A text that arrives while stopped is replaced
                // by an empty one, unless the title still reads "no track", in which case the text
                // is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lorvovo.ayo.nanonano.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE");
                // A missing message keeps the current title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /*
     * Instance data members
     */

    // True if the playlist can be reloaded (expanded) from its sources; it shows the refresh action.
    private boolean playlistExpandable;
    // True if the refresh animation must start once the refresh menu item exists.
    private boolean refreshInProgress;
    /**
     * The refresh action; null before onCreateOptionsMenu runs, and always null for a playlist
     * that cannot be expanded.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    /**
     * Null until the resource arrays or a manager broadcast supply it; after a bind, it may be the
     * very instance the service holds.
     */
    private Playlist playlist;

    /**
     * True while dialog 2 is shown or is about to be shown; it survives recreation through the
     * saved state and is cleared by the dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset that dialog 2 restores when prepared; this class only ever sets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2, written by the lookup callbacks and by showTrackInfo, and saved across
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched; null when no lookup is pending. It is saved so that a
     * recreated screen knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; dialog 3's cancel and onDestroy cancel it.
     */
    InfoLoadingTask pendingTask;
    /**
     * Live-stream uri recorded by the stream callback on some failures; a new lookup for the same
     * uri shows the item without fetching. It is volatile, so a write from another thread is seen
     * on the main thread.
     */
    volatile String lastBad7Html;
    /**
     * Index of the app label used by the share fallback; set in onCreate from AppLabels.
     */
    int themeIndex = -1;
    // 1, 2 or 3 (ringtone, notification, alarm) and the track index waiting for a permission; -1 = none.
    private int pendingPermissionWhat = -1;
    private int pendingRingtoneIndex = -1;

    /**
     * Looked up again in updatePlaybackUi and nulled in onStop, so every other user checks it for
     * null.
     */
    private SeekBar seekBar;
    /**
     * Filled lazily by the text setters. titleView is also nulled in onStop and by playTrack, so
     * the next setTrackTitle looks it up again.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private Toast toast = null;
    // ARGB white with alpha 0xDF, until applyToolbarColor finds the theme's colours.
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour of inactive indicators; active ones use accentColor.
     */
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Set by playerConnection and nulled in onDestroy; null until the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The latest sync pass; startCacheSync cancels whichever pass came before.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * True from onServiceConnected until the unbind in onStop or a disconnect.
     */
    private boolean serviceBound = false;
    // Keeps onStart from binding a second time while a bind is still in flight.
    private boolean serviceBinding = false;
    /**
     * True while the cache service is connected; onStop resets it.
     */
    private boolean cacheBound = false;
    /**
     * The visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * A Handler made without a looper uses the creating thread's, which is the main thread for an
     * activity, so posted work runs there.
     */
    private final Handler handler = new Handler();
    // Copy of the last text passed to setTrackTitle.
    private String statusText;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // When the service already holds the same playlist, its instance wins, so this screen and
        // the service share one object.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service. The flag is set even when no playlist
            // is known yet.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's playlist, with no
                // resumed position.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(current)) {
                    playlist = current;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    // The adapter is given the service's instance, so the list and the service
                    // share one playlist object.
                    updateList();
                }
            }
            // Controls are refreshed after the playlist choice, because isPlayingCurrentPlaylist
            // depends on it.
            updatePlaybackUi();
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }
            // The indicators show the stored modes, not those of the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is used, and this screen's own file is folded into it.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio331287_cache.dat");
            // The redraw shows the merged cache at once; the sync pass then checks the entries
            // against the files.
            notifyListChanged();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    // Blinks the current time view while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Until the view has been looked up, nothing blinks.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop needs both the service and the bar; with either one gone, it stops without
            // reposting.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                // A position of -1 shows 0:00.
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The runnable reposts itself only while playing, so a pause or stop ends the
                // loop; updatePlaybackUi runs it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /*
     * Audio screen code
     */

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * "Title (album, artist, year)" with the parts that are known, plus the uri of a remote track;
     * the uri alone without a title.
     */
    private String getListeningText(final AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                StringBuilder sb = new StringBuilder();
                // Example: title "Song", an empty album, artist "Band" and year "1999" give "Song
                // (Band, 1999)"; a remote track then adds a space and its uri.
                for (String part : new String[]{audioItem.album, audioItem.artist, audioItem.year}) {
                    if (part != null && part.length() > 0) {
                        // The separator goes before every part except the first.
                        sb.append(sb.length() > 0 ? ", " : "").append(part);
                    }
                }
                listeningText = sb.length() > 0 ? title + " (" + sb + ")" : title;
                if (audioItem.hasUrl()) {
                    listeningText += " " + audioItem.uri;
                }
            } else if (audioItem.uri != null) {
                listeningText = audioItem.uri;
            }
        }
        // A null item still gives the listening_to text, with an empty part.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * what is 1, 2 or 3 (ringtone, notification, alarm) and also the permission request code;
     * index is the track. The pending pair lets onRequestPermissionsResult finish the job.
     */
    private void checkPermissionAndSet(final int what, final int index) {
        // Stored before any branch, so the rationale dialog and onRequestPermissionsResult can
        // finish the job later.
        pendingPermissionWhat = what;
        pendingRingtoneIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Already granted: the sound is set at once and nothing stays pending.
            setAsRingtoneType(index, RINGTONE_TYPES[what]);
            clearPendingPermission();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The stored what doubles as the request code, so the result comes back as
                        // 1, 2 or 3.
                        ActivityCompat.requestPermissions(Audio331287.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionWhat);
                    } else {
                        clearPendingPermission();
                    }
                }
            });
        } else {
            // The system's answer arrives in onRequestPermissionsResult with what as its request
            // code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
        }
    }

    /**
     * Sends the user to the system's write-settings screen; onActivityResult (code 50) resumes.
     */
    private void requestWriteSettingsPermission(final int what, final int index) {
        pendingPermissionWhat = what;
        pendingRingtoneIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The data uri names this app's package, so the settings screen opens on this
                    // app's entry.
                    intent.setData(Uri.parse("package:com.lorvovo.ayo.nanonano"));
                    startActivityForResult(intent, 50);
                } else {
                    clearPendingPermission();
                }
            }
        });
    }

    private void clearPendingPermission() {
        pendingPermissionWhat = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * An ok/cancel dialog; cancelling it counts as the negative button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener dialogClickListener) {
        // Both buttons go to one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        clearPendingPermission();
                    }
                })
                .create().show();
    }

    /**
     * Starts the service that sets the track as ringtone, notification or alarm sound, after the
     * checks: storage mounted, playlist present, index valid, not a live stream, and telephony for
     * a ringtone.
     */
    private void setAsRingtoneType(final int index, final int ringToneType) {
        // The label is computed first, so an unknown type throws before any check runs.
        String typeLabel = getTypeLabel(ringToneType);
        // Example: index 5 in a three-track playlist gives null and the
        // could-not-get-selected-item toast.
        AudioItem selected = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        // The checks run in order, and only the first failure is reported.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (selected == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (selected.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringToneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The item, the playlist's audio folder and the RingtoneManager type go to
            // SetRingtoneService as extras; this screen gets no reply.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_ITEM", selected);
            ringtoneIntent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            ringtoneIntent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_TYPE", ringToneType);
            startService(ringtoneIntent);
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // Below API 23 (M) writing system settings needs no runtime grant.
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means none.
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Track info: dialog 3 while the lookup runs, then dialog 2 with what was found.
     */

    /**
     * Ends the pending lookup, then fills the fields from the stream's status (or the item alone
     * when info is empty) and shows dialog 2, on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Cleared on the caller's thread right away, so a cancel from dialog 3 finds no task left
        // to stop.
        clearTrackInfoTask();
        clearTrackInfoItem();
        // The dialog work is posted to the handler, which runs it on the main thread whatever
        // thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String newLine = System.getProperty("line.separator");
                trackInfoTitle = audioItem.title;
                trackInfoShoutcast = "";
                // Compared by identity with ShoutcastInfo.empty(), which startTrackInfoLookup
                // passes for a uri that has already failed.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        // Example: item title "Radio" and song title "News" give "Radio", a blank
                        // line, then "News".
                        trackInfoTitle = audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
                    }
                    // A status of 0 reads as offline and any other value as online; the listener
                    // counts and bitrate fill the lines that follow.
                    trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                // Stream info carries no tags, so these are always blank on this path.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                resetTrackInfoScroll();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    // Ends the pending lookup task.
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    // A fresh dialog 2 opens at the top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Forgets the item whose info was pending.
    void clearTrackInfoItem() {
        pendingItem = null;
    }

    // True for any non-null uri other than the last page that gave no stream info.
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Starts the lookup for pendingItem: a live stream's status page, or the tags of an asset or
     * local file. Without an item, dialog 3 goes with a toast.
     */
    private void startTrackInfoLookup() {
        // Read once into a local, because callbacks and cancels may clear pendingItem while this
        // runs.
        final AudioItem item = pendingItem;
        if (item == null) {
            // Posted rather than run directly, because this is called from onPrepareDialog while
            // dialog 3 is still being shown.
            handler.post(new Audio331287_TrackInfoFailure(this));
        } else if (item.type.isLiveStream()) {
            // A uri that has already failed goes straight to the item-only view, with no new
            // request.
            if (isNewBadHtml(item.uri)) {
                LiveStreamInfoTask infoTask = new LiveStreamInfoTask(new Audio331287_StreamInfoCallback(this, item));
                // pendingTask is set before execute, so a cancel from dialog 3 can reach the task.
                pendingTask = infoTask;
                infoTask.execute(item.uri);
            } else {
                showTrackInfo(item, ShoutcastInfo.empty());
            }
        } else if (item.isAsset()) {
            AssetInfoTask infoTask = new AssetInfoTask(new Audio331287_TrackTagsListener(this, item));
            pendingTask = infoTask;
            try {
                // Asset paths are relative to the playlist's audio folder when one is set.
                String assetsFileName = item.uri;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3".
                if (playlist.audioFolder != null && !"".equals(playlist.audioFolder)) {
                    assetsFileName = playlist.audioFolder + "/" + assetsFileName;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetsFileName);
                infoTask.execute(afd);
            } catch (IOException e) {
                // A missing asset still opens the dialog, without the tags.
                handler.post(new Audio331287_BasicTrackInfo(this, item));
            }
        } else {
            // Any other item is read as a local file by its uri.
            LocalInfoTask infoTask = new LocalInfoTask(new Audio331287_TrackTagsListener(this, item));
            pendingTask = infoTask;
            infoTask.execute(item.uri);
        }
    }

    // Shows a section's heading, divider and text only when the text is non-empty.
    private void showTrackInfoSection(final int headingId, final int lineId, final int textId, final String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        // The text is set even when the section is hidden.
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /*
     * Shuffle and repeat
     */

    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // A layout without the button leaves nothing to draw.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            // SRC_IN repaints the icon in one colour: the accent while shuffling, the inactive
            // colour otherwise.
            button.setColorFilter(mode == Playlist.ShuffleMode.SHUFFLE ? accentColor : indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's and the service's playlist and keeps it under PLAYLIST_MODE.
     * The service's order is rebuilt only when it has other tracks.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Each switch to SHUFFLE reshuffles and gives a new order.
                playlist.shuffle();
            }
        }
        Playlist curPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (curPlaylist != null) {
            curPlaylist.shuffleMode = mode;
            // A service playlist with the same tracks as this one is not shuffled a second time;
            // one whose tracks differ gets its own shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !curPlaylist.hasSameTracks(playlist))) {
                curPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes at once, so the stored mode is current before the toast appears.
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        showToast(statusMessage);
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS share the plain icon and
            // differ only in colour.
            indicator.setImageDrawable(getResources().getDrawable(mode == Playlist.RepeatMode.ONE_TRACK
                    ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(mode == Playlist.RepeatMode.OFF ? indicatorColor : accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // The service gets the mode first; it is kept under REPEAT_MODE even with neither playlist.
    private void setRepeatMode(final Playlist.RepeatMode mode, final String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        showToast(statusMessage);
    }

    // The named store shared by the audio screens, apart from getPreferences.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorvovo.ayo.nanonano.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // No stored value gives OFF; a stored text that is not a RepeatMode name makes valueOf
        // throw.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // No stored value gives SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    // One Toast is reused, so a new message replaces the one on screen. Null or empty shows nothing.
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    // -1 asks for the theme's foreground colour; the indicators' inactive colour follows from it.
    private void applyToolbarColor(final int color) {
        // 0 when the theme sets no toolbar_theme. Then, for color -1, the accent stays as it was
        // and the inactive colour equals it.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (color != -1) {
            accentColor = color;
        } else if (themeResId != 0) {
            accentColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, themeResId));
        }
        indicatorColor = themeResId != 0
                ? ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeResId), accentColor) : accentColor;
        // Both indicators are redrawn in the new colours.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /*
     * Playback
     */

    /**
     * Sets the track as current, hands the playlist to the service and asks it to play index.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            // Set even without a bound service, so the play button later starts from this track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter, or no item at the index, nothing
        // plays.
        AudioItem selected = adapter != null ? adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // Built from the service's own play action and class, so the same intent also serves
            // for the bind below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulled so that the next setTrackTitle looks the view up again.
            titleView = null;
            // The UI update waits for onServiceConnected when the screen is not bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Starts the service with one of its actions (pause, stop, next, previous).
    private void sendServiceAction(final String action) {
        // Needs a non-null audioService; every caller checks it, or isPlayingCurrentPlaylist,
        // first.
        startService(new Intent(action, null, this, audioService.getClass()));
    }

    // Pause is shown only while starting on this playlist; otherwise play.
    private void updatePlayPauseButtons(final boolean starting) {
        boolean showPause = starting && isPlayingCurrentPlaylist();
        findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(final String title) {
        // statusText keeps the text, so other code can test whether the title reads "no track".
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        titleView.setText(title);
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        totalTimeView.setText(timeText);
    }

    private void resetProgress() {
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Leaves the time view visible, since blinking may have stopped while it was hidden.
    private void stopBlinking() {
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False while either is missing; otherwise isSamePlaylist decides whether the service
        // plays this playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void notifyListChanged() {
        // Nothing happens before the adapter is set.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * When the service is not on this playlist every control is reset to zero and "no track";
     * otherwise the controls show the service's track, position and duration.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so the rows show the idle state.
            notifyListChanged();
            return;
        }
        seekBar.setEnabled(true);
        // An unprepared player leaves the bar enabled at 0 without a new maximum.
        if (!audioService.isPrepared()) {
            seekBar.setProgress(0);
        } else {
            // The bar's maximum is the duration, in the same units as the positions used by the
            // seek events and progressUpdater.
            seekBar.setMax(audioService.getDuration());
            // An error text set by a broadcast stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // Run directly: it sets the position once and, while playing, schedules the per-second
            // updates.
            progressUpdater.run();
            int duration = audioService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only user drags seek, and only on this playlist; setProgress calls from code are
                // ignored.
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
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
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /*
     * Playlist
     */

    // Asks the manager for the stored playlist, if it is at most maxAge milliseconds old.
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent(Audio331287_PlaylistManager.ACTION_LOAD, null, this, Audio331287_PlaylistManager.class);
        intent.putExtra(Audio331287_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio331287_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(Audio331287_PlaylistManager.ACTION_SAVE, null, this, Audio331287_PlaylistManager.class);
        intent.putExtra(Audio331287_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The manager reads the playlist from its static slot.
        Audio331287_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // A playlist without tracks, carrying this screen's key, id and modes.
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        return expander;
    }

    /**
     * Asks Audio331287_PlaylistManager to expand the playlist from its sources and save it.
     */
    private void expandPlaylist() {
        // The application context is used for this request.
        Intent intent = new Intent(Audio331287_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio331287_PlaylistManager.class);
        // The slot gets a trackless playlist carrying this screen's key and modes, which the
        // manager fills from the resource arrays named below.
        Audio331287_PlaylistManager.setCurrentPlaylist(newExpander().build());
        intent.putExtra(Audio331287_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio331287_track_files);
        intent.putExtra(Audio331287_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio331287_track_titles);
        intent.putExtra(Audio331287_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio331287_track_descriptions);
        intent.putExtra(Audio331287_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio331287_track_types);
        intent.putExtra(Audio331287_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio331287_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    private void updateList() {
        // The adapter is created once; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331287));
        } else {
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Every new playlist gets a fresh cache sync.
        startCacheSync();
    }

    private void startCacheSync() {
        if (cacheSyncTask != null) {
            // Only the latest pass goes on: the previous one is cancelled and stops before its
            // next track.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Gives newPlaylist to the service unless it plays a third playlist. When it plays the same
     * playlist under another instance, the current track and player state carry over.
     */
    private void inlineReplacePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                // When the service still holds this screen's old playlist, the carry-over below is
                // skipped and only the player state is copied.
                if (!curPlaylist.equals(playlist)) {
                    if (!curPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item.
                    int index = curPlaylist.getCurrentIndex();
                    AudioItem curItem = audioService.getCurrentItem();
                    // Example: if a track was inserted before it, the current item moves from
                    // index 2 to 3 and is found by indexOf or, failing that, by uri.
                    if (index == -1 || !AudioItem.areSame(curPlaylist.getItem(index), curItem)) {
                        index = curItem == null ? -1 : newPlaylist.indexOf(curItem);
                        if (index == -1 && curItem != null) {
                            index = newPlaylist.indexOfUri(curItem.uri);
                        }
                    }
                    // An item that is not found leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state, so the new instance knows whether it is playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Without the menu item, refreshInProgress defers the start to onCreateOptionsMenu.
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Expanding the item's action view shows the animation; collapsing it ends the
            // animation.
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /*
     * Context menu: group 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share; the item id
     * is the track. The adapter adds the play and cache groups 11 to 19.
     */

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // An invalid position gets no items at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The item id is the track position, which onContextItemSelected reads back.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices without telephony get no ringtone item; setAsRingtoneType checks again
            // anyway.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId(); // track index
        // Items with id -1 are not track items.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem selected = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        // Computed once, for the pause, stop and restart groups.
        boolean onCurrentTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
            case 2:
            case 3:
                // Ringtone, notification or alarm sound: write-settings access first, then storage.
                if (canWriteSettings()) {
                    // The group id doubles as the what value, 1 to 3.
                    checkPermissionAndSet(item.getGroupId(), index);
                } else {
                    requestWriteSettingsPermission(item.getGroupId(), index);
                }
                return true;

            case 6:
                // Track info: dialog 3 starts the lookup in onPrepareDialog.
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
                return true;

            case 4:
                if (selected == null) {
                    Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    // Breaks to the final return true, so the selection still counts as handled.
                    break;
                }
                share(getListeningText(selected));
                return true;

            case 11:
                // Download and play: the cache service sends the play intent when the file is in.
                if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                    Intent serviceIntent = new Intent("com.lorvovo.ayo.nanonano.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", index);
                    // PLAYER_TYPE 0 is the same value that onStart and the play button send.
                    serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
                    serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_ID", playlist.id);
                    serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_MANAGER_PREFIX", Audio331287_PlaylistManager.getActionPrefix());
                    if (selected.title != null && !selected.title.isEmpty()) {
                        serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TITLE", selected.title);
                    }
                    // The service reloads the playlist through this intent before playing.
                    Intent loadIntent = Audio331287_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    // Each PendingIntent takes a fresh request code from RequestCodes, so it does
                    // not replace an earlier one with an equal intent.
                    serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (audioCacheService != null) {
                        // With the cache service bound, the download starts directly; otherwise an
                        // intent to AudioCacheService carries the same uri and autoplay intent.
                        audioCacheService.download(selected.uri, false, true, pendingIntent);
                    } else {
                        intent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", true);
                        intent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                    return true;
                }
                // Items that are not cacheable, and live streams, fall to the final return true
                // with nothing done.
                break;

            case 12:
                // Download
                if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(selected.uri);
                    } else {
                        intent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
                break;

            case 13:
                // Cancel the download
                if (selected != null && audioCacheService != null) {
                    audioCacheService.cancelDownload(selected.uri);
                    return true;
                }
                break;

            case 14:
            case 15:
                // Both groups restart the track through playTrack.
                playTrack(index);
                return true;

            case 16:
            case 17:
                // Pause or stop, for this playlist's current track
                if (onCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    // Group 16 pauses and group 17 stops.
                    sendServiceAction(item.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction());
                    return true;
                }
                break;

            case 18:
                // Restart from the beginning: the service rewinds its current track, and the
                // stored progress is reset.
                if (playlist != null && audioService != null && (onCurrentTrack || audioCacheService != null)) {
                    if (onCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                    }
                    if (audioCacheService != null) {
                        // The stored progress is reset by the playlist's uri for this index,
                        // whether or not that track is playing.
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    notifyListChanged();
                    return true;
                }
                break;

            case 19:
                // Delete from cache
                if (selected != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selected.uri);
                    } else {
                        intent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", selected.uri);
                        startService(intent);
                    }
                    return true;
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void share(final String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
    }

    /*
     * AndromoActivity hooks
     */

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // -1 means no background colour, and the controls keep the layout's own.
        if (backgroundColor != -1) {
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }
        }
        // The foreground, a colour or -1, decides the indicator colours.
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Every screen named here, except this one, becomes a menu item when it is declared.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     * Activity life cycle, menus and dialogs
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super sets the layout and toolbar, so the lookups below find their views.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio331287_activity_title);

        // The stub is inflated here, before onPostCreate colours the controls; with NO_ID, the
        // inflated root keeps the id set in its own layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            controlsStub.inflate();
        }
        // All six controls must be in the inflated layout, and each is routed to onClick.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        themeIndex = AppLabels.getLabelIndex(this);

        // A saved pending item means a track info lookup was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        }

        // Fixed for the screen's life; it decides which playlist path onCreate, onRestart, onStop
        // and the menu take.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio331287_track_types, R.array.Audio331287_track_files);
        if (Audio331287_PlaylistManager.isLoading(this)) {
            // That job's broadcast fills the list.
            if (Audio331287_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else if (playlistExpandable) {
            // Max age is 0 while track info is shown or being fetched; otherwise one day.
            loadPlaylist(showingTrackInfo || pendingItem != null ? 0L : DateUtils.DAY_IN_MILLIS);
        } else {
            // Built right away from the resource arrays, with no manager round trip.
            playlist = newExpander().addTracks(this, R.array.Audio331287_track_files, R.array.Audio331287_track_titles,
                    R.array.Audio331287_track_descriptions, R.array.Audio331287_track_types).build();
            updateList();
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the colours from the theme before the views appear.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound && !serviceBinding) {
            // The START action with PLAYER_TYPE 0 binds the player; the flag set below blocks a
            // second bind until onStop.
            Intent intent = new Intent("com.lorvovo.ayo.nanonano.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            serviceBinding = true;
        }
        if (!cacheBound) {
            // Bound on every start, because onStop always unbinds; its connection starts a cache
            // sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers live from onStart to onStop, so broadcasts only reach a started screen.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio331287_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio331287_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio331287_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio331287_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Shows idle controls until the player connects, or the current playback if it is already
        // connected.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The manager's stored status picks the path: EXPANDED expands again, SAVED loads the
        // stored file if it is at most one day old.
        if (playlistExpandable) {
            // Other statuses do nothing here.
            PlaylistStatus readStatus = Audio331287_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves of the same file do not
        // overlap.
        if (playlistExpandable && !Audio331287_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // Cancelled so that the pass does not touch the list after the screen stops.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // The player is unbound whether it is connected or still binding, and both flags reset
            // so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache service whenever it is not bound, so a binding stands here,
        // connected or still pending.
        unbindService(cacheConnection);
        cacheBound = false;
        // Receivers are unregistered and nulled so that onStart registers fresh ones.
        broadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
        broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
        // Views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            // A lookup still running is cancelled, and the references are dropped with it.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // Saved only while a lookup is pending, so onCreate's restore can tell that one was
            // under way.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Restores the deferred animation start after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the what values from checkPermissionAndSet; a denial drops the request.
        if (requestCode < 1 || requestCode > 3) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // RINGTONE_TYPES maps the code to the RingtoneManager type, for example 2 to
            // TYPE_NOTIFICATION.
            setAsRingtoneType(pendingRingtoneIndex, RINGTONE_TYPES[requestCode]);
        }
        // Cleared in every case, also after codes outside 1 to 3.
        clearPendingPermission();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen; the request resumes only if granted.
        if (requestCode == 50) {
            // With access granted but nothing pending, nothing happens.
            if (canWriteSettings() && pendingPermissionWhat != -1 && pendingRingtoneIndex != -1) {
                checkPermissionAndSet(pendingPermissionWhat, pendingRingtoneIndex);
            } else if (!canWriteSettings()) {
                // Access refused on the settings screen drops the pending request.
                clearPendingPermission();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            // Share is always shown as an icon in the toolbar.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        // The refresh action exists only for expandable playlists.
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // false keeps the other-screen items in the overflow menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the items of the stored modes in the two submenus.
        checkSubMenuItem(menu, R.id.shuffle_mode, getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
        checkSubMenuItem(menu, R.id.repeat_mode, repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        return super.onPrepareOptionsMenu(menu);
    }

    private void checkSubMenuItem(final Menu menu, final int parentId, final int itemId) {
        MenuItem parentItem = menu.findItem(parentId);
        SubMenu subMenu = parentItem != null ? parentItem.getSubMenu() : null;
        // Menus without the submenu or the item stay unchanged.
        if (subMenu != null && subMenu.findItem(itemId) != null) {
            subMenu.findItem(itemId).setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Refresh rebuilds the playlist from its sources instead of loading the stored file.
            case R.id.refresh:
                expandPlaylist();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    sendServiceAction(audioService.getStopAction());
                }
                return true;
            case R.id.share:
                // What is playing, else this playlist's current track, else the app's label.
                String term = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // Example: with "Song" playing from a remote item, the text is the
                    // listening_to text for "Song", then a space and the uri.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        term = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        term += (term.length() > 0 ? " " : "") + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared player, the share text falls back to this playlist's
                    // current track.
                    term = getListeningText(playlist.getCurrentItem());
                }
                if (term.length() == 0) {
                    term = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                }
                share(term);
                return true;
            case R.id.goto_current_track:
                // This screen only tells the user there is no current track; it never scrolls to
                // one.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.repeat_mode_off:
                // Menu choices pass null, so no toast is shown; the indicator taps pass a message.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The play button hands this screen's playlist to the service even while the
                    // service plays another one; without a playlist, it asks for index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    sendServiceAction(audioService.getPauseAction());
                }
                break;
            case R.id.prev:
            case R.id.next:
                // The service steps when it plays this playlist; otherwise only this screen's
                // current index moves.
                if (isPlayingCurrentPlaylist()) {
                    sendServiceAction(view.getId() == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    if (view.getId() == R.id.prev) {
                        // Example: with another playlist playing, next moves this playlist's
                        // current index from 2 to 3 and redraws; nothing plays.
                        playlist.previous();
                    } else {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                    }
                    notifyListChanged();
                }
                break;
            case R.id.indicator_shuffle:
                // The stored mode, not the playlist's, decides the toggle.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // Track info; OK or cancel clears showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Dialog 2 is built once and reused; onPrepareDialog refills its views on each
                // showing.
                return new AlertDialog.Builder(this)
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
                        })
                        .create();
            }
            case 3: {
                // Getting track info; cancelling stops a running lookup and forgets the item.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancel only acts while a task is running; with none, the dialog just closes and
                // pendingItem stays.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog makes the next showDialog(3) build a new dialog.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        // trackInfoView exists only after onCreateDialog(2) has built it.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Posted so that the scroll runs after the refilled views are laid out.
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            // Runs on every showing of dialog 3 and works on whatever pendingItem holds; null
            // gives the failure toast.
            startTrackInfoLookup();
        }
    }
}
