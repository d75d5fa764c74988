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
 * The activity is its own click listener for the control buttons and its own adapter callback
 * target, so row taps reach playTrack and row long-presses reach onCreateTrackContextMenu.
 */
public class Audio331280 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private static boolean defaultEnabled = true;

    /**
     * -1 means the label index has not been looked up yet; onCreate fills it, and both share paths
     * use it to build the fallback text when no track text is available.
     */
    int appLabelIndex = -1;
    /**
     * Holds a sound request while the write-settings screen, the rationale dialog or the
     * permission prompt is open. The values are 1 ringtone, 2 notification and 3 alarm, and -1
     * means no request is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that goes with permissionRequestCode; onRequestPermissionsResult reads it
     * because the permission callback carries only the request code. -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both colors are only initial values; applyThemeColor replaces them. activeColor tints the
     * play, pause, previous and next icons and the text, and inactiveColor tints shuffle and
     * repeat while they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // True while bound to the audio service.
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared only in onStop, so onStop also unbinds a bind that
     * has not connected yet, and onStart does not bind a second time.
     */
    private boolean serviceBinding = false;     // flag indicating bind in progress but not done yet

    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop, so the
     * controls follow the service only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's playlist are dropped, so playback of a different
            // list never changes these controls.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED".equals(action)) {
                // New state
                String stateName = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.STATE");
                intent.getIntExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the extra is missing or names no constant, so the
                // service must always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: the pause button shows, blinking stops, and
                    // progress resets to 0:00 because no position exists yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlayerUi reads the duration and position now that playback runs, and
                    // it schedules progressUpdater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, blinkTimer toggles the current time label on and off until the
                    // next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no-track string, so the
                        // idle text is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state broadcast redraws all rows, whatever the state was.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress bar and current time
                if (seekBar != null) {
                    // The position is applied as seek bar progress, in the same units as the
                    // maximum that updatePlayerUi takes from getDuration.
                    int seekPosition = intent.getIntExtra("com.lorvovo.ayo.nanonano.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Track title changed
                String nowPlayingText = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no-track string instead of a blank title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the text if the service is stopped while a status is showing
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lorvovo.ayo.nanonano.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvovo.ayo.nanonano.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorvovo.ayo.nanonano.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist. The list arrives through
     * Audio331280_PlaylistManager.getCurrentPlaylist, not in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so it compares against the old list.
                // Example: the service plays list A and this screen showed A, so autoPlay stays
                // true; the service plays B, or no service is bound, so it becomes false.
                boolean autoPlay = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = false;
                }
                // The modes come from preferences, so the user's last choices override whatever
                // the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio331280_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio331280.this.playlist = playlist;
                    Audio331280.this.playlist.repeatMode = repeatMode;
                    Audio331280.this.playlist.shuffleMode = shuffleMode;
                    // The service gets the new list, keeping its current track when it played the
                    // same list.
                    syncServicePlaylist(Audio331280.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Sends the loaded list, now carrying the preference modes, back to the
                    // manager to be written.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(Audio331280.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // A service paused on this list brings back the blinking time label that
                    // updatePlayerUi does not start.
                    if ((audioService != null) && isCurrentPlaylistActive()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored list could be loaded, the list is rebuilt from the resource
                // arrays through expandPlaylist.
                expandPlaylist();
            } else if ("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but savePlaylist and updatePlayerUi are not
                // called here; expandPlaylist already asks the manager to save after expanding.
                boolean autoPlay = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio331280_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio331280.this.playlist = playlist;
                    Audio331280.this.playlist.repeatMode = repeatMode;
                    Audio331280.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio331280.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (autoPlay) {
                        audioService.setPlaylist(Audio331280.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only an
                // expansion error needs work here: stopping the animation that expandPlaylist
                // started.
                String statusText = intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * True when the track arrays must go through the manager. It picks load versus direct build in
     * onCreate, a reload in onRestart and a save in onStop, and it survives recreation through
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the list and the service are present; it is cleared
     * wherever the request is handled.
     */
    private boolean pendingAutoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; onStart and onStop use it for all three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Found in onCreate. Several handlers call getAdapter on it directly, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds it, and null when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list this screen shows; it can be null until the manager delivers it. When the service
     * already plays the same list, onServiceConnected replaces it with the service's instance.
     */
    private Playlist playlist;
    private boolean showShareAction = true;

    /**
     * Set when the refresh animation was requested before the refresh menu item existed, so that
     * it is started once the options menu is created.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Whether the options menu shows a refresh action.
     */
    private boolean needRefreshAction;

    /**
     * Text and state of the track info dialog (id 2). onSaveInstanceState saves them and onCreate
     * reads them back, so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set while a lookup for this item runs; saved as a parcelable so a recreated screen knows a
     * lookup was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. The progress dialog's cancel listener and onDestroy cancel it.
     */
    InfoLoadingTask infoTask;
    private View trackInfoView;
    /**
     * isNewUrl compares against this; a live stream whose URL equals it skips the lookup. volatile
     * makes a write from another thread visible here.
     */
    volatile String lastBadHtml;

    /**
     * At most one pass is kept; startCacheSync cancels the old task before starting the next, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Taken from the binder in onServiceConnected. It is not cleared on disconnect or in onStop,
     * only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Latest background color from onToolbarSwatchReady, also painted on the control bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. Later updates compare it with the no-track string to
     * decide whether to overwrite, and it is saved in instance state.
     */
    private String statusText;
    /**
     * From the launching intent's "AutoPlayTrack" extra; -1 means none. refreshPlaylistView or
     * onServiceConnected consumes it, whichever finds both the list and the service.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Each flag gates both the context menu entry and its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Flipped on every blink tick to alternate the time label's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity, the main thread, so posted runnables touch
     * views safely from there.
     */
    private final Handler handler = new Handler();

    /**
     * Views looked up lazily by their setters; onStop drops trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Requests file save permission for setting ringtone, notification, and alarm sounds. If
     * permission is already granted the requested sound is set immediately.
     *
     * @param requestAction request code (1 ringtone, 2 notification, 3 alarm)
     * @param trackIndex index of track to set sound
     */
    private void checkPermissionAndSetSound(int requestAction, int trackIndex) {
        // Stored first because the answer arrives later: the rationale dialog and
        // onRequestPermissionsResult read these fields.
        permissionRequestCode = requestAction;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True when the user has denied the permission before; an explanation is shown first,
            // and the system prompt follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the action 1 to 3, so
                                        // onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio331280.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the pending request so
                                        // a later result cannot act on it.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestAction);
            }
        } else {
            // Permission is already held, so the sound is set at once. Example: requestAction 2
            // with trackIndex 4 calls setRingtone(4, TYPE_NOTIFICATION).
            switch (requestAction) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after the direct path as well, so no pending request remains.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Load playlist asynchronously with desired maximum age.
     *
     * @param maxAgeMillisecs maximum age of playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The answer is expected as one of the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
        // broadcasts that PlaylistManagerReceiver listens for.
        Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.action.LOAD", null,
                this, Audio331280_PlaylistManager.class);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331280_playlist.json");
        // onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally and 0 while track info
        // is open; onRestart passes a day.
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Fills the track info fields shown by the track info dialog.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // Empty info is detected by reference to ShoutcastInfo.empty(), not by equals.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Morning" and song title "Song X" give "Morning", a blank line,
            // then "Song X"; an empty song title leaves just "Morning".
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + newline + newline + info.getSongTitle() : item.title;

            // A nonzero status reads as online; listener counts, peak, maximum and bitrate follow,
            // each on its own line.
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a lookup's result. It clears the pending task and item at once, then on the main
     * thread removes progress dialog 3, fills the fields and shows info dialog 2 scrolled to the
     * top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                fillTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewUrl(item.uri);
            }
        });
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
        trackInfoItem = null;
    }

    /**
     * Updates shuffle indicator in music controls display.
     *
     * @param shuffleMode shuffle mode for current playlist
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Only the tint tells the two modes apart: SEQUENTIAL resets the icon with inactiveColor,
        // and SHUFFLE keeps the icon with activeColor.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets shuffle mode for the current playlist and the service's playlist, updates the shuffle
     * indicator and stores the mode in the preferences.
     *
     * @param shuffleMode desired shuffle mode
     * @param msg message to show using Toast. If null, no message is shown
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Turning shuffle on reorders the local list at once; turning it off only changes the mode
        // field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list also takes the mode. It is shuffled separately only when there is no
        // local list or when hasSameTracks says it differs from the local one.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !serviceList.hasSameTracks(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads back; commit writes
                // before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint, while ONE_TRACK
     * switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The service keeps its own repeat mode and is told through setRepeatMode, while the local
        // list's field is set directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE, which getRepeatMode and every newly received list
                // read.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The buttons show playing only when the service plays this screen's list; another list's
        // playback leaves the play button visible.
        isPlaying = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of play and pause is visible at a time.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: an empty or null file name, or no bound cache service, gives false without touching
     * storage; otherwise the cache service's path for the name is checked on disk.
     */
    private boolean cacheFileExists(String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getCachedFilePath(filename)).exists();
    }

    /**
     * Example: a null URL gives false, a URL equal to lastBadHtml gives false, and any other URL
     * gives true.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = false;
        if (url != null) {
            isNew = !url.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track if the service
     * plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            // With no list in the service, only the hand-over at the end runs.
            if (serviceList != null) {
                Playlist.validate();
                // When the service's list differs from this screen's current list, it is handed
                // over only if it is the same playlist, and the service's current track is carried
                // over.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // The service plays a different playlist, so it keeps its list and nothing
                        // is handed over.
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. Example: the current track sits at index 5 in
                    // the new list, so 5 is used.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1 when the track is not found,
                    // leaves the new list's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The list records the service's state, which savePlaybackState later stores.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition is reset to 0 every time a list is handed to the service, as in the
            // other places that call setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is reached through the binder's serviceReference and may come
            // back null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if ((audioService != null) && isCurrentPlaylistActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // If the service already holds a non-empty list of the same playlist, this screen
            // adopts the service's instance and gives it to the adapter. If the service holds no
            // tracks, it receives this list instead, and another playlist in the service is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Auto-play requests wait here when the list arrived before the service. Example:
                // launched with AutoPlayTrack 2, playTrack(2) runs now and the request resets to
                // -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlayFirst = false;
                } else if (pendingAutoPlayFirst) {
                    playTrack(0);
                    pendingAutoPlayFirst = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio331280_cache.dat");
            // Check every track's cache entry now that the service is here.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    private AudioCacheApi cacheListener;

    /**
     * Each tick flips the current time label between visible and invisible; stopBlinking leaves it
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Posted through the seek bar so it runs on the main thread. It re-posts itself every 1000 ms
     * while the service reports playing and stops re-posting once playback halts.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    String time;
                    // A position of -1 means none is known; the label shows 0:00, and the progress
                    // bar clamps the -1 progress to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is present only while a lookup is pending, so onCreate treats its presence as a
        // lookup in progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog's ScrollView, so reopening restores
        // the same spot.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the ones onCreate reads.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Saved state is read back in onCreate, not here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets track title text and saves title in statusText variable
     * @param status status to show
     */
    private void setTrackTitle(String status) {
        // The text is kept even when the view is missing, so later comparisons against the
        // no-track string still see it.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Start PlaylistManager to expand playlist and show the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio331280_PlaylistManager.class);

        // This expander gets only the key, modes and id, no tracks, unlike the direct build in
        // onCreate that calls addTracks; the track arrays travel in the intent as resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio331280/playlist_811027_647135_331280";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio331280_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331280_track_files);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331280_track_titles);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331280_track_descriptions);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331280_track_types);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331280_playlist.json");
        // Because the manager is asked to save after expanding, the PLAYLIST_EXPANDED handler does
        // not call savePlaylist.
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Stopped again by the EXPANDED broadcast, by an ERROR_EXPANDING status, or in onStop.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as click listener and menu creator;
        // later calls only swap its list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio331280));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Every new list gets a fresh cache check pass.
        startCacheSync();
        // The activity's own preferences file, separate from getAppPreferences; "listIndex" is the
        // first fully visible row saved by savePlaybackState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // A requested auto-play only starts if the service is stopped, or is paused
                // on a different list. Playback the user already has running is not interrupted.
                // When the service is null, both requests are kept for onServiceConnected.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is consumed even when it was skipped because the user's playback
                    // was running, so it runs at most once.
                    autoPlayTrack = -1;
                } else if (pendingAutoPlayFirst) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                pendingAutoPlayFirst = false;
            }
        }
    }

    /**
     * Starts a new cache check pass. It checks nothing until both the playlist and the cache
     * service are here, so it runs when either arrives.
     */
    private void startCacheSync() {
        // cancel only asks the old pass to stop; its loop checks isCancelled between tracks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity must be set before execute because doInBackground reads every field through
        // it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * A fixed file name, unlike getPreferences, which is tied to this activity class; both mode
     * preferences live here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.lorvovo.ayo.nanonano.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Enum.valueOf returns a constant or throws, so the fallbacks below run only when no
            // preferences object comes back. Example: nothing stored yields "OFF" and so OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Same scheme as getRepeatMode: nothing stored yields SEQUENTIAL, and a stored name
            // that is not a constant throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.
                    getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // -1 comes back when no row is fully visible, and it is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Row, player state and current track go to the activity's preferences;
                // refreshPlaylistView reads "listIndex" to restore the scroll.
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Show a Toast message, reusing a single Toast so a new message replaces the one shown.
     * @param msg message to display. Null or empty messages are ignored
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // Made once with empty text and then only retargeted, so rapid messages replace each
            // other.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int toolbarColor) {
        // When passed the value onCreate uses, the theme's toolbar foreground color is taken if a
        // toolbar theme resolves; any other value is used as is.
        if (toolbarColor == 0xffffffff) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, resId));
            }
        } else {
            activeColor = toolbarColor;
        }
        // Without a toolbar theme, inactiveColor equals activeColor, so shuffle and repeat look
        // the same on and off.
        inactiveColor = activeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, resId), activeColor);
        }
        // SRC_IN repaints each icon's opaque pixels in the given color while keeping its shape.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView status = (TextView) findViewById(R.id.track_title);
        if (status != null) {
            status.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year) uri" and wraps it in the listening_to string. Example:
     * title "Song", artist "A", no album, year "1999" and a URL give "Song (A, 1999) " plus the
     * URI.
     */
    private String getListeningToText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the parts present are listed, comma-separated; with none, the parentheses
                // are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum){
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                trackInfo = trackTitle;
                if (item.hasUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                // With no title, the URI alone is used; with neither, the wrapped text has an
                // empty track part.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    // Brings the cache states of the playlist items in line with the cache files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the list and both services
         * through it on a worker thread.
         */
        Audio331280 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Outside the playing list, isCurrent is never used alone: both uses below
                    // combine it with isPlayingList.
                    boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = activity.playlist.size();
                    for (int n = 0; (n < tracks) && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(curItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached flag survives only while caching is enabled and its
                                // file exists. Example: a flagged track whose file was deleted is
                                // unflagged and counts as a change.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable tracks that are not live
                                // streams are sent to the download queue. A PLAYING or STREAMING
                                // mark on any track other than the service's current one becomes
                                // STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingList || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other player states leave it as
                            // it is.
                            if (isPlayingList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-file checks run, and playback
                    // marks are not touched.
                    int tracks = activity.playlist.size();
                    for (int n = 0; (n < tracks) && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changedResult = (Boolean) result;
            // Runs on the main thread; rows redraw only when the pass changed something and was
            // not cancelled.
            if (!isCancelled() && changedResult && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local index moves first, even when no service is bound to act on it.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        // Playback starts only when the adapter has an item at this position and a service
        // reference exists.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent audioPlayIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The service's own play action and class are used, and TRACK_INDEX says which track
            // to start.
            audioPlayIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", position);
            startService(audioPlayIntent);

            // The next setTrackTitle looks the view up again.
            trackTitleView = null;

            // audioService can still be set while unbound, because onStop and
            // onServiceDisconnected do not clear it; the same intent then binds again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioPlayIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Settings.System.canWrite exists from API 23 on; older versions need no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Only the three RingtoneManager types map to a label; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private boolean isPhoneCapable() {
        boolean isPhone = true;
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephony != null) && (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            isPhone = false;
        }
        return isPhone;
    }

    private boolean isCurrentPlaylistActive() {
        // The gate used by the receiver, the seek bar and the controls: the service exists, a list
        // exists, and the service plays that same playlist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the animation; without the item, the
        // request waits in startProgressWhenActionReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayerUi() {
        // Looked up on every call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when nothing or the no-track text is showing,
                    // so a status or error message from a broadcast stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int dur = audioService.getDuration();
                    // A duration of -1 shows 0:00 in the total time label.
                    timeText = (dur != -1) ? TimeFormatter.format(dur) : "0:00";
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek; progress set by code has fromUser false and never calls
                // seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistActive()) {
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
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // With no service or another list playing, the whole bar resets to the idle
                // no-track state.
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
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.action.SAVE", null, this,
                Audio331280_PlaylistManager.class);
        intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331280_playlist.json");

        // The intent carries only the file name, so the list is handed over through the manager's
        // static slot before the request starts.
        Audio331280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            // Only when the time view has been looked up is the timer stopped and the label made
            // visible again.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateModeIndicators() {
        // Both indicators are drawn from the stored preferences, not from the list's fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /****************** BEGIN PlaylistAdapter.ItemClickListener ********************/

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /****************** END PlaylistAdapter.ItemClickListener ********************/

    /****************** BEGIN PlaylistAdapter.ContextMenuCreator ********************/

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int groupId) {
        // groupId is the track index. Each entry is added with its action as the group (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share) and the track index as the item id, which
        // onContextItemSelected reads back.
        if ((playlist != null) && playlist.isValidIndex(groupId)) {
            AudioItem item = playlist.getItem(groupId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setRingtone.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, groupId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /****************** END PlaylistAdapter.ContextMenuCreator ********************/

    /****************** BEGIN AndromoActivity implementation ********************/

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /****************** END AndromoActivity implementation ********************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio331280_activity_title);

        // With NO_ID, inflate leaves the root view's own id from the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(com.lorvovo.ayo.nanonano.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View ctrl = stub.inflate();
            if (ctrl == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick, which tells them apart by view id.
        playButton = (ImageButton) findViewById(com.lorvovo.ayo.nanonano.R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(com.lorvovo.ayo.nanonano.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(com.lorvovo.ayo.nanonano.R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(com.lorvovo.ayo.nanonano.R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(com.lorvovo.ayo.nanonano.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The adapter's changes do not resize the RecyclerView itself, so it can skip relayout of
        // its own bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelIndex == -1) {
            appLabelIndex = AppLabels.getLabelIndex(this);
        }

        boolean gettingTrackInfo;
        // gettingTrackInfo is true when the info dialog was open or a lookup was pending; it
        // forces a maximum age of 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load playlist from local file if already downloaded and expanded or from resources
        pendingAutoPlayFirst = false;
        // A load or expansion already running, such as one left over from before recreation, is
        // not started again.
        if (!Audio331280_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331280_track_types, R.array.Audio331280_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day is the maximum accepted age of the stored playlist. 0 is
                // passed instead while the track info dialog is shown or being fetched.
                long maxAgeMillisecs = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A list that needs no expansion is built here from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio331280/playlist_811027_647135_331280";
                expander = expander.addTracks(this, R.array.Audio331280_track_files,
                        R.array.Audio331280_track_titles, R.array.Audio331280_track_descriptions,
                        R.array.Audio331280_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags come from the resources; after recreation they were
            // already restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331280_track_types, R.array.Audio331280_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its refresh animation back.
            if (Audio331280_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow volume buttons to control volume of stream, otherwise they control the ringer volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints the controls from the theme until onToolbarSwatchReady supplies real colors.
        applyThemeColor(0xffffffff);
    }

    @Override
    protected void onDestroy() {
        // A pending lookup is cancelled so it cannot show a dialog on a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code promptWriteSettings uses for the system write-settings screen. The result
        // code is ignored and canWrite is checked again; on success the saved action and track
        // continue to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkPermissionAndSetSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an expanded list is expanded again. A saved list is reloaded if
        // it is at most a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio331280_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio331280_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The pass reads activity fields, so it stops with the screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service, also while the bind is still pending
        if (serviceBound || serviceBinding) {
            // The audio connection is unbound whether it connected or is still pending, and both
            // flags reset so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache service whenever it is not bound, so a binding stands here,
        // connected or still pending.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // onRestart expands again when needed, which restarts the animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bound once; serviceBinding is set before bindService so a pending bind is still unbound
        // in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.lorvovo.ayo.nanonano.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound becomes true only on connect, so a pending bind does not block a
        // second bind here.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvovo.ayo.nanonano.broadcast.ERROR");
            // Senders need not add this category: a filter matches when every category of the
            // intent appears in it, and an intent with none always passes.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for custom broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvovo.ayo.nanonano.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvovo.ayo.nanonano.Audio331280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the service's state, or the idle state while the service has not connected yet.
        updatePlayerUi();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and starts its current index, or track 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent audioPlayIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    audioPlayIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX",
                            (playlist != null) ? (playlist.getCurrentIndex()) : 0);
                    audioPlayIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
                    startService(audioPlayIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
            } else if (view.getId() == R.id.prev) {
                // When the service plays this list, it moves to the previous track itself;
                // otherwise only the local list's index moves and the rows redraw.
                if (isCurrentPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                // Same split as previous: the service advances when it plays this list, otherwise
                // the local list advances as a manual step.
                if (isCurrentPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the track index and the group is the action, as set in
        // onCreateTrackContextMenu; id -1 goes straight to super.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            AudioItem audioItem;
            switch (group) {
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            // Shows progress dialog 3; its onPrepareDialog case starts the lookup
                            // for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 1:
                    // The write-settings grant comes first (promptWriteSettings);
                    // checkPermissionAndSetSound then handles storage permission and calls
                    // setRingtone.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(1, position);
                        } else {
                            promptWriteSettings(1, position);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(2, position);
                        } else {
                            promptWriteSettings(2, position);
                        }
                    }
                    handled = true;
                    break;

                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(3, position);
                        } else {
                            promptWriteSettings(3, position);
                        }
                    }
                    handled = true;
                    break;

                case 4: // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Text from getListeningToText is sent as plain text through
                                // ACTION_SEND.
                                String trackInfo = getListeningToText(audioItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
                                }
                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                case 11: // Download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Separate codes from RequestCodes.next() keep the load and play
                            // PendingIntents from matching each other or an earlier pair.
                            int cacheRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.lorvovo.ayo.nanonano.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio331280_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio331280_PlaylistManager.createLoadIntent(this, "Audio331280_playlist.json");
                            playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Wraps the play intent for the audio service and hands it to the
                            // cache service with the download.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    handled = true;
                    break;

                case 12: // Download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Only cacheable tracks that are not live streams are queued.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16: // Pause
                    // Pause and stop act only when the row is the current track of the list the
                    // service plays.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                    handled = true;
                    break;

                case 17: // Stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                    handled = true;
                    break;

                case 18: // Restart from the beginning
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        // The playing track seeks to 0 and its saved progress resets; for any
                        // other track only the saved progress in the cache resets.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19: // Delete downloaded file
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Groups not handled here fall back to super.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Prompts user to allow setting ringtones.
     */
    private void promptWriteSettings(int requestAction, int trackPosition) {
        // The pending request is kept; OK opens the system write-settings screen for this package,
        // and onActivityResult continues under request code 50.
        permissionRequestCode = requestAction;
        pendingTrackIndex = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvovo.ayo.nanonano"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action stays only when needed, and an animation asked for before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio items follow the stored modes.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = submenu.findItem(menuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = submenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Scroll position and player state are saved first, then the whole list is expanded
            // again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // handled stays false for the shuffle items, so they are also passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // The repeat items count as handled only when a list exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String text = "";
                String trackInfo = "";
                // Share text comes from the prepared service's now-playing text plus the current
                // URI, else from the local current track, else from the app label. Example: no
                // service and index -1 gives the label text.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackInfo = getListeningToText(playlist.getCurrentItem());
                }
                text = trackInfo;
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 are the actions from checkPermissionAndSetSound; an empty
                // result array, from an interrupted request, or a denial sets nothing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Done referencing these requestCodes and indexes, reset to initial values
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        // -1 leaves the control bar's background untouched.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout ctrls = (LinearLayout) findViewById(R.id.music_controls);
            if (ctrls != null) {
                ctrls.setBackgroundColor(toolbarColor);
            }
        }
        // Tints are reapplied every time; primaryTextColor equal to the onCreate value picks the
        // theme color again.
        applyThemeColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // External storage must be mounted. A live stream is refused, a ringtone is refused on
        // devices without telephony, and otherwise SetRingtoneService gets the item, folder and
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Runs each time dialog 2 is shown. The title falls back to track_has_no_title,
                // and each empty section hides its heading, divider line and text.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after layout, restoring the
                                // saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams are looked up unless their URL equals lastBadHtml, in which
                    // case the info shows without station data.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            // A page without station data is remembered in lastBadHtml, and the
                            // track info shows anyway.
                            LiveStreamInfoTask.TrackCallback callback = new Audio331280_StreamInfoCallback(this, item);
                            LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Shows the file's tags with the track's title and description.
                        TagListener tagListener = new Audio331280_TrackTagsListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(tagListener);
                            infoTask = task;
                            try {
                                String fileName = item.uri;
                                // Example: folder "audio" and URI "a.mp3" open the asset
                                // "audio/a.mp3".
                                String folder = playlist.audioFolder;
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the basic info in the catch.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                // The track's own info shows without tags.
                                if (handler != null) {
                                    handler.post(new Audio331280_BasicTrackInfo(this, item));
                                }
                            }
                        } else {
                            // Any track that is not an asset is read by URI.
                            LocalInfoTask task = new LocalInfoTask(tagListener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, the dialog is removed through the handler, and the
                    // user is told that there is no info. The removal runs after the current
                    // showDialog(3) call has returned.
                    if (handler != null) {
                        handler.post(new Audio331280_TrackInfoFailure(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads
                // the scroll offset from.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so
                                // recreation does not reopen the dialog.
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
                break;

            case 3:
                // Managed dialogs are created once per id; removeDialog(3) here and in
                // showTrackInfo forces a fresh one on the next showDialog(3).
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out cancels the lookup and forgets the item, so a late result is
                        // not shown.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

}
