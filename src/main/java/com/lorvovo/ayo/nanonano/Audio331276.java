/*
 * Shows one playlist in a RecyclerView under a playback control bar, and drives playback by
 * binding to AudioService and sending it play, pause, stop, previous and next intents. It also
 * binds AudioCacheService, and whenever the playlist or the cache service arrives it runs a
 * PlaybackCacheTask that reconciles each track's cache entry with the files on disk and with what
 * the service is playing. Expandable playlists are loaded, expanded and saved through
 * Audio331276_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver updates the buttons, seek bar and title from
 * the player's broadcasts. Shuffle and repeat modes live in shared preferences and are copied into
 * both the activity's playlist and the service's. onStart binds the services and registers the
 * receivers, and onStop undoes both, so the service fields are only dependable between those two
 * calls.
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
 * Acts as the click listener for the control-bar buttons and as the adapter's row-click and
 * context-menu callback, so taps on rows arrive in onItemClick and long presses build their menu
 * in onCreateTrackContextMenu.
 */
public class Audio331276 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    // Static fields
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" argument.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // Instance fields
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when no title view was found; it is saved and
     * restored across recreation and compared with the no_track string to decide whether a later
     * title may overwrite it.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; while it is null most playback
     * actions in this class do nothing and show no message.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the local broadcast manager; onStart creates and
     * registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; while it is null, download, queue and delete requests are
     * sent to AudioCacheService as start intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The one cache pass in flight; startCacheSync cancels the old task before replacing it, and
     * onStop cancels it and drops the reference.
     */
    private PlaybackCacheTask cacheTask;
    /**
     * Root of the track info layout, inflated in onCreateDialog for dialog 2 and filled field by
     * field in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text; it is saved only while the dialog is showing
     * and is reapplied after the dialog has laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching; a restored non-null value makes onCreate treat the
     * track info flow as under way, which changes the playlist's maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; the progress dialog's cancel listener only cancels and cleans up when
     * this is non-null.
     */
    InfoLoadingTask infoTask;
    /**
     * URL of the last live stream page found without station data; hasChangedHtml compares against
     * it so that page is not fetched again. Being volatile, a write on any thread is seen by later
     * reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expansion; such playlists go through the playlist
     * manager for loading, expanding and saving instead of being built inline in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist; whichever of
     * onServiceConnected or refreshTrackList sees both first consumes and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, null until the options menu is built or when refresh was removed;
     * showRefreshSpinner falls back to progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
     * once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; both of its dismiss paths clear it, and it is saved so a
     * recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi activeServiceHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not loaded yet; onCreate fills it from AppLabels, and it picks the brand label used
     * in share messages when a track has no metadata.
     */
    int artStyle = -1;
    /**
     * Ringtone request code (1 ringtone, 2 notification sound, 3 alarm) kept across the
     * write-settings and storage permission round trips; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track to save, paired with pendingRequestCode; both are reset to -1
     * together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the previous one
     * instead of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyToolbarTheme replaces it when a swatch color or a toolbar
     * theme is found and otherwise leaves this initial value.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from primaryColor in
     * applyToolbarTheme.
     */
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds; onStart binds only when
     * this and serviceBound are both false, so a pending bind is never repeated.
     */
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the current time text; each tick flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run there; the
     * track info code posts its dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 when no display is available.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is cleared
     * once a playlist and a bound service let it play.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService; on connect the activity reconciles its playlist with the
     * service's and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder; if its reference yields null, audioService
            // stays null and the null checks below skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs after audioService is set so the controls show the service's state as it is on
            // arrival.
            refreshPlaybackUi();
            // A connection to a service already paused on this playlist gets the same blinking
            // time that a Paused broadcast would start.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it; the activity adopts that object
                // only when it is the same playlist, and otherwise leaves the service playing its
                // other playlist. A service with no playlist, or an empty one, receives this
                // activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of this playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so an
                        // index change by either shows in both, and the adapter is pointed at it
                        // too.
                        playlist = servicePlaylist;
                        // Clears the service's start position and resume flag after the handover,
                        // the same pair of steps playTrackAt and the pause and stop menu actions
                        // use.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // An explicit track from the intent wins over the generic request; both flags are
                // cleared so refreshTrackList does not play again. Example: AutoPlayTrack 3 plays
                // index 3 here and then sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored modes because the service may
            // have brought its own playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true, so onStart does not bind a second time while the system
            // may still reconnect, and onStop still unbinds this connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection; from here cacheService answers direct
            // calls instead of start intents.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Runs on every connection, pointing the service at audio_cache.dat and then passing
            // this activity's own cache file name to mergeAndDelete.
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio331276_cache.dat");
            // Check every track's cache entry now that the service is here.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and the handle are cleared; cacheService keeps its old reference until
            // the next connection replaces it.
            cacheBound = false;
            activeServiceHandle = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Before the time view has been looked up, ticks do nothing and the flag stays as it
            // is.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing, so the updates
        // stop by themselves after a pause or stop.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar still receives -1,
                    // which ProgressBar clamps to its minimum, and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Also returns without rescheduling when the seek bar is gone, as after onStop
                    // sets it to null.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the control bar, restores saved state, then either builds the playlist inline or asks
     * the playlist manager for it; the list appears once a playlist exists, here or when
     * PLAYLIST_LOADED arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio331276_activity_title);

        // Setup a command bar for playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                // Hides the stub when inflation produced no view, so no empty space is left for
                // the bar.
                stub.setVisibility(View.GONE);
            }
        }

        // Set click listeners for buttons
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility later; the other buttons only need their listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Get the recycler view ready
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so item updates need
        // no new layout of the recycler itself.
        recyclerView.setHasFixedSize(true);

        // Create and associate a LayoutManager with the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Load art style
        if (artStyle == -1) {
            // Only loaded when still -1.
            artStyle = AppLabels.getLabelIndex(this);
        }

        // Restore saved state
        boolean hasTrackInfo;
        if (savedInstanceState != null) {
            // hasTrackInfo starts as "dialog was showing" and becomes true also when a fetch was
            // under way; it only affects the maximum age chosen below.
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly, including its odd
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the offset is saved only when the dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before the service connects; a null saved text
            // leaves the layout's default.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Starts false; only a true value makes refreshTrackList or onServiceConnected play track
        // 0.
        autoPlayPending = false;

        // Load or expand the playlist
        if (!Audio331276_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331276_track_types,
                    R.array.Audio331276_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed when a track info dialog is shown or being fetched.
                long maxAgeMilliseconds = !showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Set up the playlist
                Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
                // The same key is used in expandPlaylist; both builders must agree.
                ex.key = "Audio331276/playlist_811027_647135_331276";
                // Reads four parallel resource arrays, files, titles, descriptions and types, and
                // returns the expander configured below.
                Playlist.PlaylistExpander expander = ex.addTracks(this, R.array.Audio331276_track_files,
                        R.array.Audio331276_track_titles,
                        R.array.Audio331276_track_descriptions, R.array.Audio331276_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes come from preferences, so an inline playlist starts in the user's last
                // chosen shuffle and repeat modes.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The activity's class name becomes the playlist id.
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                // Creates the adapter, starts a cache pass, scrolls to the saved row and handles
                // auto-play, though auto-play only runs here when the service has already
                // connected.
                refreshTrackList();
            }
        } else {
            // On a restored instance the saved flags are already set, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331276_track_types,
                        R.array.Audio331276_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio331276_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only sets progressWhenReady; onCreateOptionsMenu
                // shows the spinner later.
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme the playback controls with the default colors
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must hold the ids looked up in onCreate, including the
        // music_controls stub and the recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" argument to the shared NavigationHelper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again after the superclass's delayed ad load, into the same
        // layout used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Optionally show Share
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Enforce Show As Action Always
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Add icon
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Optionally show Refresh
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            // Cleared so later spinner calls fall back to progressWhenReady instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleModeSubMenuItem = shuffleMenuItem.getSubMenu();
            if (shuffleModeSubMenuItem != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem item = shuffleModeSubMenuItem.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Check the current repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatModeSubMenuItem = repeatMenuItem.getSubMenu();
            if (repeatModeSubMenuItem != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not named in the switch, checks the "off" item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeSubMenuItem.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that only toggle a checkbox, or cannot act, set handled to false so the superclass
        // also sees them.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false; // Checkbox only
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false; // Checkbox only
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share the current song and album title
                String message = "";
                // Example: a prepared service playing "Song" gives the listening_to text for
                // "Song", then a space and the track's uri when it has one. Without a prepared
                // service, the playlist's current item goes through buildTrackLabel; with neither,
                // the brand label is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track placeholder is skipped, so the
                    // share message never names the placeholder as a song.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildTrackLabel(currentItem);
                }

                // Display brand if we don't have the metadata
                if (message.length() == 0) {
                    String brandName = AppLabels.getLabel(this, artStyle);
                    message = getString(R.string.listening_to, brandName);
                }

                // Share info
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // Saves the scroll position and player state before expansion replaces the list.
                savePlaybackState();
                expandPlaylist();

                // Analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                // The stop intent targets the bound service's own class and action; with no
                // service nothing happens.
                if (audioService != null) {
                    Intent stopSpecificAudioIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopSpecificAudioIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items go to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Find the ID of whatever was clicked
        final int id;
        // A null view is ignored.
        if (view != null) {
            id = view.getId();
        } else {
            return;
        }

        if (id == R.id.play) {
            // Play music at the current playlist position
            if (audioService != null) {
                // Prepare the service
                audioService.setPlaylist(playlist);

                // Reset the position
                audioService.startPosition = 0;

                // Start the service
                Intent playSpecificAudioIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Without a playlist index 0 is sent.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playSpecificAudioIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is the same value onStart uses when binding.
                playSpecificAudioIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
                startService(playSpecificAudioIntent);

                // Analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause the current track
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            // Stop playback
            if (audioService != null) {
                Intent stopAudioIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopAudioIntent);
            }
        } else if (id == R.id.prev) {
            // Play the previous track
            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Play the next track
            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                // MANUAL marks a user-driven advance; like previous, it only moves the local index
                // when the service holds another playlist.
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE and any other mode to SEQUENTIAL, each with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }
                case ONE_TRACK: {
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                }
                case ALL_TRACKS: {
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // 50 is the request code requestWriteSettingsPermission uses for the system
            // write-settings screen. The result code is not read; canWriteSettings checks the
            // permission itself.
            case 50: {
                if (canWriteSettings()) {
                    // Initiate saving the track as a ringtone, alarm or notification sound
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Continues the saved request, which may still ask for storage permission
                        // before the ringtone service starts.
                        saveTrackToStorage(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Permission still missing, so the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Every result also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        // Analytics event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        // An invalid position leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        } else {
            item = playlist.getItem(position);
        }

        // Set the title
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each menu item's group id selects the action and its item id carries the track
            // position; onContextItemSelected decodes both, and the groups 11 to 19 it also
            // handles follow the same scheme.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone choice is offered only when isNonGsmDevice returns true.
        if (ringtoneAllowed && isNonGsmDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Ignore context menu choices not provided by this app
        int position = menuItem.getItemId();
        // Items with id -1 did not come from `onCreateTrackContextMenu`, so the superclass handles
        // them.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Any case that breaks out of this switch reaches the final return true, so a disabled or
        // unavailable option is still reported as handled instead of going to the superclass.
        switch (menuItem.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Only the item is stored here; showDialog(3) makes onPrepareDialog start
                        // the fetch for it.
                        pendingTrackInfoItem = item;

                        // Initiate an asynchronous task to get the metadata
                        showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                if (ringtoneAllowed) {
                    // Without write-settings permission a confirmation dialog leads to the system
                    // settings screen, and onActivityResult resumes with the saved code and
                    // position; true is returned either way.
                    if (canWriteSettings()) {
                        saveTrackToStorage(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveTrackToStorage(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveTrackToStorage(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // buildTrackLabel already wraps the label in the listening_to text.
                            String message = buildTrackLabel(item);
                            if (message.length() == 0) {
                                // Display brand if we don't have the metadata
                                String brandName = AppLabels.getLabel(this, artStyle);
                                message = getString(R.string.listening_to, brandName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Downloads and plays the track once it is cached; live streams and tracks
                    // that cannot be cached fall through to the final return true.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        final String currentTrackUri = item.uri;

                        // Request code for the play intent
                        final int requestCode = RequestCodes.next();

                        final Playlist finalPlaylist = playlist;
                        final String title = item.title;

                        // Create a play intent to run once the track is downloaded
                        Intent nextIntent = new Intent("com.lorvovo.ayo.nanonano.audio.action.PLAY", null,
                                this, AudioService.class);
                        nextIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", position);
                        nextIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
                        if (finalPlaylist != null) {
                            nextIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_ID",
                                    finalPlaylist.id);
                        }
                        nextIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio331276_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            nextIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TITLE", title);
                        }

                        // Create a playlist load intent
                        Intent loadIntent = Audio331276_PlaylistManager.createLoadIntent(this,
                                "Audio331276_playlist.json");
                        nextIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                requestCode, nextIntent, 0);
                        // A bound cache service downloads directly with the pending play intent;
                        // otherwise the DOWNLOAD action starts the service with the same uri,
                        // autoplay flag and pending intent.
                        if (pendingPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(currentTrackUri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", currentTrackUri);
                                downloadIntent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            // Analytics event
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null pending intent only produces an error toast; the choice still
                        // counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Queues a download without playback; the same cacheable and non-live checks
                    // as group 11 apply.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        final String currentTrackUri = item.uri;
                        if (cacheService != null) {
                            cacheService.enqueueDownload(currentTrackUri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", currentTrackUri);
                        downloadIntent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound service; without it the choice falls through to the
                // final return true.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups play the chosen track through playTrackAt.
            case 14:
            case 15: {
                playTrackAt(position);

                // Analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pauses only when the service holds this playlist and the chosen row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                // Same conditions as the pause choice, but stops playback.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            case 18: {
                // Resets saved progress to 0: for the current track of this playlist the service
                // also seeks to 0, and for any other track only the cache entry changes. Rows
                // redraw only when something changed and an adapter exists.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    // A bound cache service deletes the file directly; otherwise the DELETE action
                    // is sent with the track's uri.
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                // Groups this method does not know go to the superclass.
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            // Written only while a fetch is pending, so onCreate reads back null otherwise.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the dialog shows;
        // otherwise no offset is stored and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Track info strings are saved even when the dialog is closed; onCreate reads each of
        // these keys back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 are the ringtone types that saveTrackToStorage passes as request codes;
            // a grant applies the saved track with the matching RingtoneManager type.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending request information in case the request was aborted
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on each start.
        playbackSource = PodcastPreferences.getPlayerType(this);
        // Both flags guard the bind, so a connection still pending from an earlier bind is not
        // duplicated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent playSpecificAudioIntent = new Intent("com.lorvovo.ayo.nanonano.audio.action.START", null, this, AudioService.class);
            playSpecificAudioIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
            bindService(playSpecificAudioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound whenever it is not connected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent through that manager
        // within this process reach them; each is registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before any service has connected this shows the stopped state: disabled seek bar, 0:00
        // times and the no_track title.
        refreshPlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if we haven't already
        if (playlistExpandable && !Audio331276_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stops the cache pass; doInBackground checks isCancelled before each track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is only unbound when bound or binding. Unbinding a connection that is not
        // bound throws.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache service whenever it is not bound, so a binding stands here,
        // connected or still pending.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up resources
        trackTitleView = null;
        // Dropped so the next refreshPlaybackUi and setTrackTitle look them up again.
        seekBar = null;

        // Collapses the spinner and clears progressWhenReady, so no stale spinner request survives
        // the stop.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and drops the pending item and service reference before the
        // activity is torn down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Recheck the playlist
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio331276_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and player state are persisted on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int solidColor) {
        // -1 means the swatch had no vibrant color, so the bar background keeps its current color.
        if (vibrantColor != -1) {
            // Color the playback controls background
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The solid color, possibly -1, becomes the primary tint through applyToolbarTheme.
        applyToolbarTheme(solidColor);
    }

    private void applyToolbarTheme(int solidColor) {
        // Example: with solidColor -1 and a toolbar theme present, primary becomes the theme's
        // foreground color and secondary becomes getInactiveColor of that primary; without a
        // theme, secondary equals primary.
        if (solidColor == -1) {
            // Use the toolbar theme to choose a primary color
            int headTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (headTheme != 0) {
                solidColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, headTheme));
                primaryColor = solidColor;
            }
        } else {
            primaryColor = solidColor;
        }
        secondaryColor = primaryColor;
        int headTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (headTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, headTheme), primaryColor);
        }

        ImageView imageView;
        TextView text;

        // Theme the primary playback controls
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        // Theme the secondary playback controls
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the first fully visible item position
            int firstVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, -1, when no row is fully visible, is saved as 0.
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            // Get shared preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs == null) {
                return;
            }

            // Save state
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return;
            }
            editor.putInt("listIndex", firstVisibleItemPosition);

            if (playlist != null) {
                // The current track index is stored as it is, which is -1 when the playlist has no
                // current track.
                String stateName = playlist.playerState.name();
                editor.putString("playerState", stateName);
                int currentTrack = playlist.getCurrentIndex();
                editor.putInt("currentTrack", currentTrack);
            }
            // commit writes synchronously, so the state is on disk before onPause returns.
            editor.commit();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing of a managed dialog: dialog 2 is filled from the saved track
        // info strings, and dialog 3 starts the metadata fetch.
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    // Update the dialog title
                    TextView titleText;
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView;
                    View lineView;
                    TextView textView;

                    // Set the artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the Shoutcast metadata
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set or hide the description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll back to the last place we were
                            // - this won't work until the ScrollView has actually been created
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolls to the saved offset, which onSaveInstanceState kept and
                                // showTrackInfo resets to 0 for a new track.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch station data only when the URL differs from lastBadHtml;
                    // example: when lastBadHtml equals item.uri, the dialog opens at once with
                    // empty stream info.
                    if (item.type.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            // Record the information required to build the metadata
                            pendingTrackInfoItem = item;

                            // Execute the metadata task. A page without station data is
                            // remembered in `lastBadHtml`, and the track info shows anyway.
                            LiveStreamInfoTask liveStreamTask = new LiveStreamInfoTask(new Audio331276_StreamInfoCallback(this, item));
                            infoTask = liveStreamTask;
                            liveStreamTask.execute(item.uri);
                        } else {
                            // Display the track info without stream metadata
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Record the information required to build the metadata
                        pendingTrackInfoItem = item;

                        // Shows the file's tags with the track's title and description.
                        TagListener listener = new Audio331276_TrackTagsListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist.audioFolder;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3" directly. This path reads
                                // playlist.audioFolder, so the playlist must be set here.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                // Execute the metadata task with a file descriptor for the asset
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Unable to open the asset
                                infoTask = null;
                                pendingTrackInfoItem = null;

                                // Show the saved track info
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio331276_BasicTrackInfo(this, item));
                                }
                            }
                            // Returns so the local file task below is not also started for an
                            // asset.
                            return;
                        }
                        LocalInfoTask localTask = new LocalInfoTask(listener);
                        infoTask = localTask;
                        // Other non-live tracks are read from their uri by LocalInfoTask.
                        localTask.execute(item.uri);
                    }
                } else {
                    // With no pending item there is nothing to fetch: the progress dialog is
                    // closed and the user is told that there is no info.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio331276_TrackInfoFailure(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Created once per id and reused until removeDialog; onPrepareDialog fills this
                // view before each showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case 3: {
                // Set up the progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Called when the dialog is cancelled (e.g., by the user pressing BACK)
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only while a fetch is active; removeDialog(3) discards the
                        // dialog, so the next request builds a fresh one.
                        if (infoTask != null) {
                            // Cancel the metadata task
                            infoTask.cancel(true);
                            infoTask = null;

                            // Remove the progress dialog
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Checks whether a URL differs from the one last marked as bad.
     *
     * @param url a String value.
     * @return true if the URL is not null and not the last bad one.
     */
    private boolean hasChangedHtml(String url) {
        // Example: with lastBadHtml null, any non-null URL counts as changed; a null URL never
        // does.
        return url != null && !url.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Report that our progress dialog is no longer showing
        infoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    // Closes the progress dialog before opening dialog 2, so the two are never
                    // shown together.
                    removeDialog(3);

                    String shoutcastMetaData;

                    // Display the stream status and listeners
                    String lineSeparator = System.getProperty("line.separator");
                    // Compared by identity with ShoutcastInfo.empty(); only a different object
                    // supplies stream lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // Show the now playing text
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune"; an empty song title leaves just "Radio".
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Display the stream as online or offline
                        shoutcastMetaData = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Show the number of listeners
                        String listenersLine = getString(
                                R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners);
                        shoutcastMetaData += lineSeparator + listenersLine;

                        // Show the peak listeners
                        String peakListenersLine = getString(
                                R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        shoutcastMetaData += lineSeparator + peakListenersLine;

                        // Show the max listeners
                        String maxListenersLine = getString(
                                R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        shoutcastMetaData += lineSeparator + maxListenersLine;

                        // Show the bit rate
                        String bitRateLine = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        shoutcastMetaData += lineSeparator + bitRateLine;
                    } else {
                        shoutcastMetaData = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastMetaData;
                    // This path shows only the title, stream lines and description, so artist,
                    // album and year are blanked and their rows hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Show the dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    // Ends the pending track info lookup
    void clearTrackInfoTask() {
        infoTask = null;
    }

    // A fresh track info dialog opens at the top
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Drops the track whose info was pending
    void clearTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    /**
     * Describe the current Activity
     *
     * @return a String value.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331276_activity_title);
    }

    /**
     * Describe the current Activity type
     *
     * @return a String value.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        // SEQUENTIAL redraws the shuffle icon with the inactive tint and SHUFFLE keeps the current
        // icon with the active tint; any other mode is drawn like sequential and returns early.
        if (indicatorShuffle != null) {
            int updatedColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    updatedColor = secondaryColor;
                    break;
                case SHUFFLE:
                    updatedColor = primaryColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(updatedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // Apply the new mode
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist gets the new mode too, but is reshuffled only when there
                // is no local playlist or the two do not hold the same tracks.
                if (playlist == null || !audioServicePlaylist.hasSameTracks(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Update the display
        updateShuffleIcon(newMode);

        // Save the state
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, where getShuffleMode reads it.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Show an optional message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int indicatorColor;
            // Any mode not listed falls into OFF. OFF uses the plain repeat icon with the inactive
            // tint, ONE_TRACK the repeat-one icon with the active tint, and ALL_TRACKS the plain
            // icon with the active tint.
            switch (mode) {
                default:
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicatorColor = primaryColor;
                    break;
            }
            indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // Update the playlist
        if (audioService != null) {
            // The service receives the mode through setRepeatMode, while the local playlist gets
            // it as a field.
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Update the display
        updateRepeatIcon(newMode);

        // Save the state
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE, where getRepeatMode reads it.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // Show an optional message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIcons() {
        // Both icons follow the stored modes, not the playlist's fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {

        // Add a dialog button for confirmation
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean showPlayer) {
        // Exactly one of the two buttons is visible: pause when showPlayer is true and the service
        // holds this playlist, play otherwise.
        boolean showPlayingThisPlaylist = showPlayer && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String path) {
        // False when the cache service is missing or the path is empty; otherwise the service maps
        // the cache file name to a path and the file's existence is checked. PlaybackCacheTask
        // calls this from its worker thread.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The OFF default keeps valueOf fed with a valid name; a stored string that names no
            // RepeatMode makes valueOf throw IllegalArgumentException.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        // The playlist, service and OFF fallbacks apply only when no preferences object was
        // returned.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Same pattern as getRepeatMode, with SEQUENTIAL as the default.
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getAudioPrefs() {
        // A named preferences file, so these modes are shared by every component that opens the
        // same name.
        return getSharedPreferences("com.lorvovo.ayo.nanonano.AudioActivity", Context.MODE_PRIVATE);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore our broadcasts if the Activity isn't playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED".equals(action)) {
                // Adjust play and pause buttons for the current state
                String stateString = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.STATE");
                intent.getIntExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws on a null or
                // unknown string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, the pause button and a reset bar and time,
                    // and stops any blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        String noTrackText = getString(R.string.no_track);
                        // Example: a title of "Song A" is blanked to "", while the no_track
                        // placeholder is left as it is.
                        if (statusText != null && !statusText.equals(noTrackText)) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole display, which also restarts the
                        // once-a-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the current time until playback
                        // resumes or stops.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows redraw on every state change so each row's playing or paused marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED".equals(action)) {
                // Adjust the seek bar for the current position
                if (seekBar != null) {
                    // Defaults to 0 when the broadcast carries no position.
                    int seekPosition = intent.getIntExtra("com.lorvovo.ayo.nanonano.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Adjust the track title
                String text = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track placeholder; while the service is
                // stopped, any other text becomes "" unless the current title is the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    String noTrackText = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrackText)) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.lorvovo.ayo.nanonano.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.lorvovo.ayo.nanonano.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE");
                // Errors replace the track title; a null message leaves it unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvovo.ayo.nanonano.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, then the ringtone type rule; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeString =
                                getRingtoneTypeLabel(ringtoneType);
                        String msg = getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeString);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds always proceed; a ringtone proceeds only
                        // when isNonGsmDevice is true, otherwise the wifi message appears.
                        if (isNonGsmDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService gets the item, the playlist's audio folder and
                            // the type; its outcome arrives as a RINGTONE_SET or ERROR broadcast.
                            Intent browse = new Intent(this, SetRingtoneService.class);
                            browse.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_ITEM", item);
                            browse.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            browse.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(browse);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeString =
                    getRingtoneTypeLabel(ringtoneType);
            String msg = getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeString);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        StringBuilder result = new StringBuilder();
        // Only the three RingtoneManager types have labels; any other value throws, and the
        // callers here pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result.append(getString(R.string.ringtone));
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result.append(getString(R.string.notification_sound));
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result.append(getString(R.string.alarm_sound));
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result.toString();
    }

    // True when there is no telephony service or the device has a phone radio
    private boolean isNonGsmDevice() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Example: a device reporting PHONE_TYPE_NONE returns false, which hides the ringtone
        // choice in the track menu.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            // Example: title "T", artist "A" and year "1999" give "T (A, 1999)"; album alone gives
            // "T (album)". A track with a URL then adds a space and its uri.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Without a title the label is the uri alone, or "" when there is none.
                title = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
            trackLabel = title;
        }
        // The label is always wrapped in the listening_to text, even when it is empty.
        return getString(R.string.listening_to, trackLabel);
    }

    private void setCurrentTimeText(String timeText) {
        // Looked up once and kept; onStop does not clear this view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            // Display the total time
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showRefreshSpinner() {
        // Show the progress indicator, or remember to once the menu is ready
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        // Does nothing before the time view has been found; otherwise the text is made visible so
        // a stop mid-blink never leaves it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Set the seek bar to 0 if it hasn't already closed
        if (seekBar == null) {
            // Looked up again after onStop set it to null.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void expandPlaylist() {
        // Set up the playlist
        Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio331276_PlaylistManager.class);
        Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
        ex.key = "Audio331276/playlist_811027_647135_331276";
        ex.loadMode = Playlist.LoadMode.AUTOMATIC;
        ex.shuffleMode = getShuffleMode();
        ex.repeatMode = getRepeatMode();
        ex.playlistId = getClass().getName();
        // The built playlist is handed to the manager through its static setter before the intent
        // is sent; the four resource array ids and the file name follow as extras.
        Audio331276_PlaylistManager.setCurrentPlaylist(ex.build());
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio331276_track_files);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio331276_track_titles);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio331276_track_descriptions);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio331276_track_types);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331276_playlist.json");
        // Asks the manager to save once expansion finishes; the result returns as
        // PLAYLIST_EXPANDED.
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress indicator
        showRefreshSpinner();
    }

    void refreshTrackList() {
        // Stop if we don't have a list view
        if (recyclerView == null) {
            return;
        }

        // Get the adapter if we have one
        if (recyclerView.getAdapter() == null) {
            // Create an adapter for the user interface elements
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio331276));
        } else {
            // Update the existing adapter
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Every list change starts a fresh cache pass for the new tracks.
        startCacheSync();

        // Scroll near the saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row index saved by savePlaybackState, 0 when none.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle auto play requests that wait until the playlist has been loaded
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Check if we are playing this playlist
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Since && binds tighter than ||, this reads stopped, or paused on a different
                // playlist. Example: a service paused on this playlist is left alone, though the
                // request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Returns without clearing autoPlayPending, which is already false.
                    return;
                }
                // Check if we are playing this playlist
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            // Reached only with both a playlist and a service, after either auto-play path.
            autoPlayPending = false;
        }
    }

    /**
     * Starts a new cache check pass. It checks nothing until both the playlist and the cache
     * service are here, so it runs when either arrives.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            // cancel(true) stops the old pass; a new task is created each time because an
            // AsyncTask can be executed only once.
            cacheTask.cancel(true);
        }
        cacheTask = new PlaybackCacheTask();
        // The activity field is set before execute because doInBackground reads it at once.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void savePlaylist() {
        // (Re-)Save the playlist
        Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.SAVE", null,
                this, Audio331276_PlaylistManager.class);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331276_playlist.json");
        // Same static handoff as expandPlaylist; the PLAYLIST_SAVED reply needs no action.
        Audio331276_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Keeps the service's current track when it receives a reloaded copy of its playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // The service's playlist is compared with the activity's playlist field; when they
                // are equal, no track lookup happens and only the player state and handover below
                // run.
                Playlist.validate();
                if (!audioServicePlaylist.equals(playlist)) {
                    // A service on a different playlist is left untouched: this returns before
                    // setPlaylist.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item there matches the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by uri. Example: a reload that moves the current track from
                    // index 1 to 2 finds it at 2.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not valid in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, which then receives this one.
            audioService.setPlaylist(newPlaylist);

            // Reset the position
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: false when the service is missing or
                // holds a different playlist, true when it holds this one or none.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The Playlist should already be stored in memory by the PlaylistManager
                Playlist loadedPlaylist = Audio331276_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshTrackList();

                    // Update the UI
                    updateModeIcons();

                    // The loaded playlist is saved again through the manager.
                    savePlaylist();

                    if (samePlaylist) {
                        // samePlaylist is only true with a service present, so this call cannot
                        // reach a null service.
                        audioService.setPlaylist(playlist);

                        // Reset the position
                        audioService.startPosition = 0;
                    }

                    // Refresh the play button
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist to load, it is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, UI refresh and blink; the
                // spinner is hidden even when no playlist arrived.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The Playlist should already be stored in memory by the PlaylistManager
                Playlist loadedPlaylist = Audio331276_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshTrackList();

                    // Update the UI
                    updateModeIcons();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);

                        // Reset the position
                        audioService.startPosition = 0;
                    }
                }

                // Hide the progress indicator
                hideRefreshSpinner();
            } else if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusNote = intent.getStringExtra(
                        "com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS");
                if (statusNote != null) {
                    // The STATUS extra must name a PlaylistStatus value; only ERROR_EXPANDING
                    // changes the display, by hiding the spinner.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(statusNote);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Hide the progress indicator
                            hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Refresh the display
        if (seekBar != null) {
            // Set the displays for the saved state
            if (audioService != null && isPlayingThisPlaylist()) {
                // Enable the seek bar
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, in the same units
                    // TimeFormatter.format receives for the position.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status text
                    // exists or the status is the placeholder, so an error message or restored
                    // title can remain.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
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

                    // Display the total time
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Only a playing service starts the once-a-second progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek the playback when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows only while the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Update the track list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request is saved first, so onActivityResult can resume it after the settings screen
        // returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        // Add a dialog button for confirmation
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request WRITE_SETTINGS permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings page for this package; result 50 brings
                        // control back to onActivityResult.
                        intent.setData(Uri.parse("package:com.lorvovo.ayo.nanonano"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Clear request information
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear request information
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Ask for confirmation
        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 (M) writing settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void saveTrackToStorage(int requestCode, int trackIndex) {
        // Initiate saving the track as a ringtone, alarm or notification sound
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean saveFile = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            saveFile = false;

            // Check need to show a rationale for requesting the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                // Add a dialog button for confirmation
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request WRITE_EXTERNAL_STORAGE permission
                                String[] permissions = new String[1];
                                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(
                                    Audio331276.this, permissions, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Clear request information
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear request information
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Request the permission.
                // The callback method gets the result of the request.
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        // Only when storage permission is already granted: codes 1, 2 and 3 map to the ringtone,
        // notification and alarm types, then the pending request is cleared.
        if (saveFile) {
            // Set the track as the requested ringtone
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            // Clear pending request information
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // (Re-)Load the playlist
        Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio331276.PlaylistManager.action.LOAD", null,
                this, Audio331276_PlaylistManager.class);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331276_playlist.json");
        // The maximum age goes to the manager; it answers with PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which triggers expansion.
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void playTrackAt(int position) {
        // Set the track number in the playlist
        if (playlist != null) {
            // The index is set on the local playlist first, so the playlist handed to the service
            // already points at the chosen track.
            playlist.setCurrentIndex(position);
        }

        // Get the track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so before the list is shown, or without a service,
        // nothing is sent.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Reset the position
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Cleared so the next title update finds the view again.
            trackTitleView = null;

            // When not bound yet, the play intent itself is used to bind, and onServiceConnected
            // refreshes the display later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Refresh and set up again
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // Set the user data and display it
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * doInBackground runs on a worker thread and reads the activity's fields directly;
     * onPostExecute runs on the main thread and redraws the rows when any cache entry changed.
     */
    final class PlaybackCacheTask extends AsyncTask {
        Audio331276 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // A cancelled pass never redraws, even when it had already changed some entries.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                // Notify the adapter that the item cache state changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] argument) {
            boolean cacheUpdated = false;
            // Needs both a playlist and the cache service; without either the pass reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass, not per track.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueForDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Examine the calling Activity's playlist
                    boolean playingThisActivity = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // isCurrentItem only matters when playingThisActivity is true, because both
                    // later checks use it together with that flag.
                    AudioItem currentItem =
                            playingThisActivity ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(fromUri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED entry not yet flagged becomes cached when
                                // caching is on and its file exists, and otherwise drops back to
                                // NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(fromUri, false);

                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    cacheUpdated = true;
                                }

                                // The state is read from the entry fetched above, before this
                                // track's status updates.
                                CacheItem.CacheState previousState = cacheItem.state;
                                // With auto-download on, QUEUED entries are handed to the download
                                // queue, skipping live streams and tracks that cannot be cached.
                                if (queueForDownload && previousState == CacheItem.CacheState.QUEUED) {
                                    // Queue the item for download
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((previousState == CacheItem.CacheState.PLAYING ||
                                        previousState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisActivity || !isCurrentItem)) {
                                    // Enforce the one playing track rule
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);

                                    cacheUpdated = true;
                                }
                            }

                            // Record the playback state
                            if (playingThisActivity && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);

                                    cacheUpdated = true;
                                }
                            }
                        }
                    }

                } else {
                    // We don't have an audio service
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;

                            // Check if URI is cached
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(fromUri, false);

                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed into a Boolean, which onPostExecute casts back.
            return cacheUpdated;
        }
    }
}
