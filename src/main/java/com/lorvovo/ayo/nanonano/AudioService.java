/*
 * Keeps one MediaPlayer per track. Every PlaybackState change goes through setState, which copies
 * it into the playlist and broadcasts it. Commands arrive in onStartCommand, and PLAY may first
 * wait for a playlist manager, whose playlist reaches the running instance through the static
 * onPlaylistLoaded. startTrack opens a track asynchronously, onPrepared starts it, onCompletion
 * advances by the playlist's modes, and failures end in fail, which stops playback and broadcasts
 * a message. A binding to AudioCacheService lets downloaded remote tracks play from their cached
 * file.
 */
package com.lorvovo.ayo.nanonano;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it and drive it with the
 * START, PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public static final String ACTION_START = "com.lorvovo.ayo.nanonano.audio.action.START";
    public static final String ACTION_PLAY = "com.lorvovo.ayo.nanonano.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.lorvovo.ayo.nanonano.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.lorvovo.ayo.nanonano.audio.action.STOP";
    public static final String ACTION_NEXT = "com.lorvovo.ayo.nanonano.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.lorvovo.ayo.nanonano.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.lorvovo.ayo.nanonano.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.lorvovo.ayo.nanonano.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.lorvovo.ayo.nanonano.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.lorvovo.ayo.nanonano.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lorvovo.ayo.nanonano.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.lorvovo.ayo.nanonano.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.lorvovo.ayo.nanonano.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.lorvovo.ayo.nanonano.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.lorvovo.ayo.nanonano.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.lorvovo.ayo.nanonano.broadcast.ERROR";

    /** The running service, so that the playlist managers' static calls reach it. */
    private static AudioService instance;

    /** Where, in ms, the next track that gets ready starts; used once, then 0 again. */
    public int startPosition;

    /**
     * Set through setResumePlayback. When true, stop keeps the position and startTrack reuses it
     * for the same track.
     */
    private boolean resumePlayback;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null between tracks and after a stop or failure. startTrack makes a new one for every track.
     */
    private MediaPlayer player;
    /**
     * False from startTrack until onPrepared. Position, duration and seeking touch the player only
     * while it is true.
     */
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Sent with every state broadcast. It is set from the PLAYER_TYPE extra on bind or PLAY and
     * kept otherwise.
     */
    private int playerType;
    /** A PLAY whose playlist is being loaded by its manager: the playlist id and the track. */
    private String pendingPlaylistId;
    /**
     * The track index to play once the pending playlist arrives. A value of -1 lets play pick the
     * current or first track.
     */
    private int pendingTrackIndex = -1;
    /** Hears that manager give up on the playlist (not loaded, or an error). */
    private BroadcastReceiver managerReceiver;

    private LocalBroadcastManager localBroadcaster;

    /** The offline cache, asked for the file of a remote track that has been downloaded. */
    private AudioCacheApi audioCache;
    /**
     * Only a ServiceBinder is accepted, and the service it references is used as AudioCacheApi.
     * Any other binder leaves audioCache as it was.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no cache bound, startTrack plays remote tracks from their URL.
            audioCache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
        // The cache binding lasts as long as this service and is undone in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopListeningToManager();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous type when the binding intent has no PLAYER_TYPE extra.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The new current track is started only when next reports a move.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // From the first track (with no repeat) previous plays that track again from its start.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentItem());
            }
        }
        // Not sticky: if the system kills the service, it is not restarted just to receive a null
        // intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the track is ready, so that its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True while the current track is played from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        // Returns -1 until the track is ready, so callers never query a player that cannot report
        // a position yet.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Moves within the track; before it is ready, the track will start there. */
    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        } else {
            startPosition = millis;
        }
        // The broadcast goes out whether the seek was applied now or deferred.
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        broadcast(intent);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** When true, STOP keeps the position, and the next PLAY starts the track there. */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    /** A playlist manager has loaded a playlist: play the one a PLAY waits for, or take its place. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Managers may call from any thread. Posting to the main looper runs keepInStep on the
        // same thread as the commands and player callbacks, and instance is checked only then,
        // since the service may have ended meanwhile.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.keepInStep(loaded);
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        // Handled exactly like a load: if it is the same playlist, the expanded one replaces the
        // current one.
        onPlaylistLoaded(expanded);
    }

    private void keepInStep(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // A playlist that a PLAY is waiting for comes first: the wait ends, the manager receiver
        // is dropped and the waited-for track plays.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            stopListeningToManager();
            playlist = loaded;
            play(pendingTrackIndex);
        } else if (loaded.isSamePlaylist(playlist)) {
            // The new tracks keep the track that plays now current, and the service's modes.
            int index = loaded.indexOf(currentItem);
            // Matching by type, uri and title is tried first, then the uri alone, e.g. after a
            // title change. If neither finds the track, -1 is passed to setCurrentIndex as it is.
            if (index == -1 && currentItem != null) {
                index = loaded.indexOfUri(currentItem.uri);
            }
            loaded.setCurrentIndex(index);
            loaded.repeatMode = playlist.repeatMode;
            loaded.shuffleMode = playlist.shuffleMode;
            // The player state is copied too, because setState updates only the playlist held at
            // that time.
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    private void onPlay(Intent intent) {
        // Defaults to -1 when absent, which play turns into the current or first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Only a PLAY naming a playlist other than the one held can wait. In any other case, or
        // with no load intent, it plays from the current playlist at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Sent from outside a screen (a download that plays when done): the playlist comes
            // from its manager, through onPlaylistLoaded, or the manager reports that it has none.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                // The title is shown only while nothing plays, so a playing track's text is not
                // replaced.
                if (title != null && state == PlaybackState.Stopped) {
                    setNowPlayingText(title);
                }
                // Listening starts before the load is sent, so a failure broadcast from the
                // manager cannot come before the receiver exists.
                listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
                try {
                    // Sending a cancelled PendingIntent throws. The wait is then undone and an
                    // error is broadcast, while any track already playing keeps playing.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    stopListeningToManager();
                    broadcastError(getString(R.string.error_no_playlist));
                }
                return;
            }
        }
        play(index);
    }

    private void listenToManager(String prefix) {
        // Only one manager is heard at a time, so a new wait replaces the old receiver. With no
        // prefix there is no receiver, and the wait ends only through onPlaylistLoaded.
        stopListeningToManager();
        if (prefix == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Either action ends the wait. The error goes out only if no playlist arrived first.
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopListeningToManager();
                if (pendingPlaylistId != null) {
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        localBroadcaster.registerReceiver(managerReceiver, filter);
    }

    private void stopListeningToManager() {
        if (managerReceiver != null) {
            localBroadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void play(int index) {
        // fail also stops any track that was playing.
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // An invalid index, such as -1 from a PLAY with no TRACK_INDEX, falls back to the current
        // index, or to 0 if that is invalid too.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // PLAY of the track already loaded resumes it when paused and leaves it alone while
        // preparing or playing. Only a stopped one falls through to be opened again.
        if (player != null && playlist.isCurrentIndex(index) && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        playlist.setCurrentIndex(index);
        // A track played by the user starts a new shuffle order, so that all others follow it.
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        startTrack(item);
    }

    /**
     * Opens the track: an asset from the playlist's audio folder, a file or a downloaded remote
     * file by its path, else its URL.
     */
    private void startTrack(AudioItem item) {
        // resumeAt must be taken before currentItem changes. Only a reopened same track with
        // resume on keeps startPosition, e.g. STOP at 42000 ms then PLAY of that track starts at
        // 42000 ms, while any other track starts at 0.
        int resumeAt = resumePlayback && AudioItem.areSame(item, currentItem) ? startPosition : 0;
        releasePlayer();
        currentItem = item;
        startPosition = resumeAt;
        setNowPlayingText(!TextUtils.isEmpty(item.title) ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Asset names are relative to the playlist's audio folder, e.g. folder "audio" and
                // uri "a.mp3" open "audio/a.mp3".
                String name = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(name);
                // Offset and length are passed because an asset may sit inside a larger file. The
                // descriptor may be closed once setDataSource returns.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // Only a URL track that the cache reports as downloaded plays from its cached
                // path. Every other track, streams included, uses its uri.
                String path = item.isCacheable() && audioCache != null && audioCache.isCached(item.uri)
                        ? audioCache.getCachePath(item.uri) : "";
                // True only for URL or STREAM tracks played from the network, never for files,
                // assets or cached copies.
                streaming = path.isEmpty() && item.hasUrl();
                player.setDataSource(path.isEmpty() ? item.uri : path);
            }
            setState(PlaybackState.Preparing);
            // Asynchronous: onPrepared or onError follows later.
            player.prepareAsync();
        } catch (Exception e) {
            fail(getString(R.string.unable_to_play_track, nowPlayingText));
        }
    }

    private void pause() {
        // Ignored unless playing, so a pause while preparing does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position must be read before the player is released. With resume off, or before
        // preparing ends (-1), it becomes 0.
        startPosition = resumePlayback ? Math.max(getCurrentPosition(), 0) : 0;
        releasePlayer();
        setState(PlaybackState.Stopped);
        // With screens still bound, the service stays alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so the getters never use a released player.
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // E.g. a seekTo(5000) made while preparing starts the track at 5000 ms.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist's repeat and shuffle modes choose what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next reports no further track, playback stops and the service stops itself.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play_track, nowPlayingText));
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not also
        // called.
        return true;
    }

    /**
     * Used both before a track starts and during playback. It always leaves no player and the
     * Stopped state.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so that it carries the state, which keepInStep passes on to
            // a replacement.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcaster.sendBroadcast(intent);
    }
}
