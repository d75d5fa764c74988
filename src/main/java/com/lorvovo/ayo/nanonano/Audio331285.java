/*
 * Shows a playlist of audio tracks in a scrolling list with a mini player bar, and drives a
 * separately bound audio service and cache service by sending them start-service intents. The
 * playlist is either built here from four resource arrays or, when expandable, loaded, expanded
 * and saved by a playlist manager service that reports back through local broadcasts handled by
 * PlaylistManagerReceiver. The audio service reports its state, position and now-playing text
 * through local broadcasts too, and AudioServiceReceiver turns them into seek bar, time, title and
 * button updates. onStart makes the bindings and registers the receivers, and onStop undoes them,
 * so every use of audioService or audioCacheService must allow for null before a connection
 * arrives. Track info lookups, ringtone setting with its two permission steps, and a background
 * cache sync run from the context menu and the service connections.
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
import android.graphics.Color;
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
 * Listens to the player bar's buttons itself, and gets row clicks and row context menus from
 * PlaylistAdapter through the two adapter interfaces.
 */
public class Audio331285 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	private static final String EVENT_NAME = "Audio";
	private static boolean defaultFlag = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private int toolbarColor;
	/**
	 * -1 means the label index has not been looked up yet; onCreate fills it from AppLabels, and
	 * both share paths use it for fallback text when no track text is available.
	 */
	int defaultStationId = -1;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide when a stopped player's
	 * title is blanked.
	 */
	private String statusText;
	/**
	 * Null until audioServiceConnection connects, so every use below checks it first or goes
	 * through isPlayingCurrentPlaylist, which does.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only by cacheServiceConnection and cleared in onStop and on disconnect; onStart binds
	 * the cache service again whenever this is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view; saved only while that dialog shows,
	 * and reset to 0 each time fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what dialog 2 displays; a showTrackInfo overload fills them, and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is pending behind the progress dialog (dialog 3). A non-null value
	 * restored in onCreate counts as restoring track info.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running lookup task; cancelling the progress dialog cancels it, and the result paths set it
	 * back to null.
	 */
	InfoLoadingTask trackInfoTask;
	/**
	 * volatile makes a write from any thread visible to the next read. hasChangedHtml compares a
	 * live stream's uri against it to decide whether a new stream lookup runs.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) instead of
	 * being built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit auto-play index is set, refreshPlaylistView or the service
	 * connection plays track 0 and clears it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set true while a configuration change retains this instance, and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Context menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission; -1 means
	 * nothing waits. It is also the request code passed to requestPermissions.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index that goes with permissionRequestCode; the two are always set and cleared
	 * together.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors keep this starting value until applyToolbarTheme overwrites them. activeColor
	 * tints the buttons and an active indicator, inactiveColor an indicator in its off state.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is true only once onServiceConnected ran; serviceBindRequested is true from the
	 * bindService call on, so a bind still in progress is not requested twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was asked for before the options menu existed; onCreateOptionsMenu
	 * then starts the progress. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
	 * it, and onCreate uses it to avoid a playlist reload that ignores cache age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private SeekBar seekBar;
	private boolean blinkVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread, which the track info callbacks depend on.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, either when the service connects or when the playlist view is refreshed.
	 */
	private int autoPlayTrackIndex = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The ViewStub for the player bar is inflated before any button lookup, because the play,
		// pause and other controls live in the inflated layout.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio331285_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id given in its own layout rather than one
			// imposed by the stub.
			viewStub.setInflatedId(View.NO_ID);
			View controls = viewStub.inflate();
			if (controls == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached fields also looked up lazily in
		// updatePlayPauseButtons, so each lookup is guarded by a null check.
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Looked up only once per instance, since -1 marks the unset state.
		if (defaultStationId == -1) {
			defaultStationId = AppLabels.getLabelIndex(this);
		}
		// Track info counts as restoring when the dialog was showing or a lookup was pending; in
		// that case the playlist load below passes an age of 0 instead of one day.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				restoringTrackInfo = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// autoPlayTrackIndex stays -1 when the extra is absent, which disables auto play.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// A manager operation started before recreation is not started again: only the flags are
		// set on a fresh create, and the refresh spinner is shown if an expansion is running. The
		// result arrives later through PlaylistManagerReceiver, which onStart registers.
		if (Audio331285_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio331285_track_types, R.array.Audio331285_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio331285_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// For an expandable list the load asks for a copy at most 24 * 60 * 60 * 1000 =
			// 86,400,000 ms (one day) old, or passes 0 when track info is being restored.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio331285_track_types, R.array.Audio331285_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// A non-expandable list is built right here from the files, titles, descriptions
				// and types arrays, with the shuffle and repeat modes saved in preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio331285/playlist_811027_647135_331285";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio331285_track_files, R.array.Audio331285_track_titles, R.array.Audio331285_track_descriptions, R.array.Audio331285_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				// The class name is the playlist id, as in expandPlaylist, so both routes produce
				// lists with the same id for the audio service to compare against.
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Color.WHITE makes applyToolbarTheme take the foreground color from the toolbar theme
		// instead of a swatch color.
		applyToolbarTheme(Color.WHITE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the toolbar when enabled and removed otherwise. The refresh
		// item is kept only when needRefreshAction holds, and its reference is stored so
		// showRefreshProgress and hideRefreshProgress can expand or collapse it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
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
		// If refresh progress was requested before the menu existed, progressWhenReady is true and
		// the spinner starts now that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case sets handled when it consumed the item; any item left unhandled goes to the
		// base class, and only its refusal makes this method return false.
		boolean handled = false;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// The list's scroll position is stored before expanding, so refreshPlaylistView
				// can scroll back to it once the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				// The share text is built in order of preference: the service's now-playing text
				// (skipped when it equals no_track) followed by a space and the playing item's
				// uri, then the playlist's current item, then the station label. For example,
				// now-playing text "Song A" on an item with a url gives the listening_to text for
				// "Song A", a space, and that url.
				String msg = "";
				String title = null;
				if (audioService != null && audioService.isPrepared()) {
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							msg = getString(R.string.listening_to, title);  // status text
						}
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.hasUrl()) {
						if (msg.length() > 0) {
							msg += " ";  // space after status text
						}
						msg += nowPlaying.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the service has nothing prepared; getCurrentIndex() == -1
					// means no track is selected.
					AudioItem currentItem = playlist.getCurrentItem();
					msg = buildNowPlayingText(currentItem);
				}
				// An empty message falls back to the app label chosen by defaultStationId.
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppLabels.getLabel(this, defaultStationId));
				}
				// make Intent and launch Activity
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// Shuffle menu items leave handled false, so the base class also sees them and its
				// answer becomes this method's result.
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					// The stop action goes through startService with the service's own class, the
					// same way as the player bar's stop button.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		// Unhandled items are passed up; true is returned either when handled here or when the
		// base class handled them.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
		// save current task dialog info
		if (gettingTrackItem != null) {
			// Stored only while a lookup is pending; onCreate treats its presence as a cue to
			// restore track info.
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll offset is saved only while the info dialog is visible; otherwise the key is
		// absent and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private static String getEventName() {
		// Lowercases EVENT_NAME and appends a suffix, giving "audio_event".
		return EVENT_NAME.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio331285_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are listed in a resource string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate fills.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onItemClick(int index) {
		// A negative index, such as a click that maps to no row, is ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrackAt(int index) {
		// The playlist's current index moves first, so the list highlight follows the tap even
		// when no service is connected yet.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// if no player is active, play selected track now
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; without an adapter or an item at that index nothing
		// plays.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				// update service playlist no matter what happens next
				audioService.setPlaylist(playlist);
				// Every setPlaylist is paired with startPosition = 0, and resume is switched off,
				// so the chosen track starts at its beginning.
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", index);
				this.startService(intent);
				trackTitleView = null;
				// The play intent doubles as the bind intent when not bound yet; updatePlayerUi
				// then runs from onServiceConnected instead of here. Clearing trackTitleView just
				// before makes updatePlayerUi take the title from the service again.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private void updatePlayerUi() {
		// The seek bar is looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service is playing this activity's playlist;
			// otherwise the else branch resets them to the idle state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Max is the track duration, in the same units as the positions passed to
					// setProgress and TimeFormatter.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position of -1 means unknown and shows as 0:00 with the bar at 0; the same
					// applies to a duration of -1.
					int position = audioService.getCurrentPosition();
					String timeText = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);
					position = audioService.getDuration();
					timeText = "0:00";
					if (position != -1) {
						timeText = TimeFormatter.format(position);
					}
					setTotalTimeText(timeText);
					// progressUpdater repeats itself every 1000 ms for as long as the service
					// keeps playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call, so exactly one listener is attached at a
				// time.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only user drags seek the service, and only when it still plays
								// this playlist; programmatic setProgress calls from the updater
								// and broadcasts do not seek.
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist()) {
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
						}
				);
				// The play and pause buttons follow the service state each time the UI refreshes.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// In the idle state the bar is disabled, times show 0:00, the title shows
				// no_track, blinking stops, and the list redraws so no row keeps a playing mark.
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

	private void setCurrentTimeText(String text) {
		// The view is cached after the first lookup; if the layout lacks it, the text is dropped
		// silently.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service is playing and its playlist is this one; exactly one
		// of the two buttons is visible at a time.
		boolean showPause = playing && isPlayingCurrentPlaylist();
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

	private void stopBlinking() {
		// Blinking may have left the time view INVISIBLE, so it is forced back to VISIBLE once the
		// timer stops. Nothing happens if either the timer or the view is missing.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each menu item uses the track index as its item id and the action code as its group id,
		// which onContextItemSelected decodes. An invalid index leaves the menu empty.
		Playlist currentList = playlist;
		if (currentList != null && currentList.isValidIndex(index)) {
			AudioItem item = currentList.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info lookup; it is offered only when the index resolves
				// to an item.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);  // segment context menu title
			}
			// The ringtone option needs a phone radio, as isPhoneCapable reports; setRingtone
			// checks that again before acting.
			if (contextRingtoneEnabled && isPhoneCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);  // Set as phone ringtone
			}
			if (contextNotificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);  // Set as notification sound
			}
			if (contextAlarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);  // Set as alarm sound
			}
			if (contextShareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);  // Share
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set by onCreateTrackContextMenu; -1 marks a menu item not
		// built from a track, which goes to the base class.
		int index = item.getItemId();
		if (index == -1) {
			// Not an item menu?
			boolean handled = super.onContextItemSelected(item);
			return handled;
		}
		// The group id picks the action; codes not handled below fall through to the base class.
		int groupId = item.getGroupId();
		AudioItem trackItem = null;
		switch (groupId) {
			// Group 19 deletes the track's cached file, directly through the bound cache service
			// or, when unbound, with a DELETE intent that starts it.
			case 19:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(trackItem.uri);
						} else {
							// cache service seems to be unavailable...
							Intent cacheIntent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							// The track's uri identifies the cache entry for every cache action
							// here.
							cacheIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", trackItem.uri);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			// Group 13 cancels a download, but only through a bound cache service; there is no
			// intent fallback.
			case 13:
				if (playlist != null && audioCacheService != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			// Group 12 queues a download, allowed only for cacheable items that are not live
			// streams. The fallback intent sets AUTOPLAY to false so the file is just stored.
			case 12:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(trackItem.uri);
							} else {
								// cache service seems to be unavailable...
								Intent cacheIntent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", trackItem.uri);
								cacheIntent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", false);
								this.startService(cacheIntent);
							}
						}
					}
				}
				break;
			// Group 11 downloads a track and then plays it. A PLAY intent for AudioService is
			// prepared with the track index, player type 0, playlist id, the manager's action
			// prefix and the title, and is handed to the cache service to fire once the download
			// is done.
			case 11:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), so separate requests do not replace one
							// another.
							int uniqueKey = RequestCodes.next();
							Playlist playlistArg = playlist;
							String titleArg = trackItem.title;
							Intent playIntent = new Intent("com.lorvovo.ayo.nanonano.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
							// The playlist id is attached only when a playlist exists; an empty
							// title is not attached.
							if (playlistArg != null) {
								playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_ID", playlistArg.id);
							}
							playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_MANAGER_PREFIX", Audio331285_PlaylistManager.getActionPrefix());
							if (titleArg != null && !titleArg.isEmpty()) {
								playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TITLE", titleArg);
							}
							// A pending load intent travels with the play intent so the service
							// can reload the saved playlist file before playing.
							Intent playlistLoadIntent = Audio331285_PlaylistManager.createLoadIntent(this, "Audio331285_playlist.json");
							playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
							// start download first
							PendingIntent playIntentWrapper = PendingIntent.getService(this, uniqueKey, playIntent, 0);
							// If the PendingIntent cannot be created, the user sees an error toast
							// instead of a download.
							if (playIntentWrapper != null) {
								if (audioCacheService != null) {
									audioCacheService.download(trackItem.uri, false, true, playIntentWrapper);
								} else {
									// cache service seems to be unavailable...
									Intent cacheIntent = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", trackItem.uri);
									cacheIntent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY_INTENT", playIntentWrapper);
									this.startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								// failed to create pending intent
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Group 18 rewinds. For the track the service is on, playback seeks to 0 and the
			// cached progress is reset; for any other track only the cached progress is reset,
			// which needs the cache service. The list redraws only when something was rewound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					// isSamePlaylist with isCurrentIndex limits the seek to the exact track the
					// service is on.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Groups 16 and 17 pause or stop only when the chosen row is the service's current
			// track in this playlist; any other row does nothing.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track, the same as a row tap.
			case 14:
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Group 6 stores the item and shows the progress dialog; onPrepareDialog for dialog 3
			// starts the actual lookup from gettingTrackItem.
			case 6:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (!trackItem.type.isLiveStream()) {
							gettingTrackItem = trackItem;
							showDialog(3);
						} else {
							gettingTrackItem = trackItem;
							showDialog(3);
						}
					}
				}
				break;
			// Groups 1 to 3 first need the system write settings permission; once it is granted,
			// startSetRingtoneFlow checks storage permission and then sets the sound.
			case 1:
				if (contextRingtoneEnabled) {
					// Without the permission, the group and index are parked and the settings
					// screen is offered; onActivityResult resumes the flow.
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, index);
					} else {
						startSetRingtoneFlow(1, index);
					}
				}
				break;
			case 2:
				if (contextNotificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, index);
					} else {
						startSetRingtoneFlow(2, index);
					}
				}
				break;
			case 3:
				if (contextAlarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, index);
					} else {
						startSetRingtoneFlow(3, index);
					}
				}
				break;
			// Group 4 shares the chosen track's text; a missing playlist or item shows an error
			// toast, and nothing is sent.
			case 4:
				if (contextShareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						trackItem = playlist.getItem(index);
						if (trackItem != null) {
							// An empty text falls back to the station label, the same as the
							// toolbar share.
							String text = buildNowPlayingText(trackItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppLabels.getLabel(this, defaultStationId));
							}
							// make Intent and launch Activity
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Unknown groups go to the base class, whose answer is returned directly.
			default:
				boolean handled = super.onContextItemSelected(item);
				return handled;
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Views without an id never match any branch, so such clicks are ignored.
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play sends the playlist's current index, or 0 without a playlist, and player
					// type 0. Unlike playTrackAt it leaves the service's resume setting as it is.
					intent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list it moves to the previous track itself;
				// otherwise only the playlist's cursor moves and the list redraws to show it.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else {
					// Next uses AdvanceType.MANUAL on the local list, which playlist.next treats
					// as a user step rather than the end of a track.
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
				// the new mode.
				Playlist.ShuffleMode lastMode = getShuffleMode();
				if (lastMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode lastMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (lastMode) {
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
	protected void onStart() {
		// The player type is read from preferences on every start, in case it changed while this
		// screen was stopped.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The bind uses the START action and player type 0. Both flags must be clear, so a bind
		// already requested by playTrackAt is not repeated.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.lorvovo.ayo.nanonano.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever the flag is clear; its connection starts a cache
		// sync.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Receivers are registered only when their field is null, and onStop nulls each one after
		// unregistering, so one is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.lorvovo.ayo.nanonano.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.lorvovo.ayo.nanonano.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		// Ringtone results come back as local broadcasts from SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.lorvovo.ayo.nanonano.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				// Broadcast receiver for results
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		// The playlist manager's load, expand, save and error results arrive here.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerfilter = new IntentFilter("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerfilter.addAction("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerfilter.addAction("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerfilter.addAction("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerfilter.addAction("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.broadcast.ERROR");
			playlistManagerfilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				// Broadcast receiver for results
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerfilter);
			}
		}
		// Before any connection this shows the idle state; onServiceConnected calls updatePlayerUi
		// again once the service is there.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		// The playlist is saved only for expandable lists, and not while the manager is already
		// saving or expanding.
		super.onStop();  // Always call the superclass method first
		if (playlistExpandable) {
			if (!Audio331285_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// A running cache sync is cancelled so it stops touching this activity after it is
		// stopped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so onStart binds again next time. A pending bind is unbound too.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// onStart binds the cache service whenever it is not bound, so a binding stands here,
		// connected or still pending.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		// Each receiver is unregistered and nulled, matching the null checks in onStart.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again on the next start; progressUpdater
		// also stops once seekBar is null.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh spinner and clears the pending-progress flag.
		hideRefreshProgress();
	}

	@Override
	protected void onPause() {
		// The list position and playlist state are written on every pause, including configuration
		// changes.
		super.onPause();
		savePlaylistPosition();
		// Cleared after each pause, so configChanging holds only between a retain and the next
		// onPause.
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			// Request code 50 comes from requestWriteSettingsPermission. If the permission was
			// granted, the parked group and index resume the ringtone flow; if not, both are
			// cleared.
			if (canWriteSettings()) {
				// Both parked values must be set; -1 in either means nothing was waiting.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					startSetRingtoneFlow(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// Always call the superclass so it can handle it
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// A white swatch counts as no swatch and leaves the player bar background unchanged; the
		// title color is applied either way.
		if (swatchColor != Color.WHITE) {
			toolbarColor = swatchColor;
			LinearLayout miniLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (miniLayout != null) {
				miniLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleColor);
	}

	private void applyToolbarTheme(int swatchTextColor) {
		// White means take the foreground color from the toolbar theme; any other color is used as
		// the active color directly. If the theme attribute does not resolve, activeColor keeps
		// its previous value.
		if (swatchTextColor == Color.WHITE) {
			int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, styleResId));
			}
		} else {
			activeColor = swatchTextColor;
		}
		// inactiveColor starts equal to activeColor and is then derived from it through the
		// toolbar theme when that theme resolves.
		inactiveColor = activeColor;
		int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, styleResId), activeColor);
		}
		// SRC_IN replaces each icon's color with the tint while keeping its shape. The shuffle and
		// repeat indicators start inactive, and updateShuffleIndicator and updateRepeatIndicator
		// tint them active as needed.
		ImageView play = (ImageView)this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView trackCurrentTime = (TextView)this.findViewById(R.id.time_current);
		if (trackCurrentTime != null) {
			trackCurrentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTotalTime = (TextView)this.findViewById(R.id.time_total);
		if (trackTotalTime != null) {
			trackTotalTime.setTextColor(activeColor);
		}
	}

	// Saves the list position and the playlist state, so they
	// can be restored when the user comes back to the list.
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as on an empty list or when no
			// row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			// getPreferences is private to this activity, separate from the shared mode
			// preferences used for shuffle and repeat.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The player state is stored by its enum name and the current track by
						// index, next to the scroll position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Each tick flips the current time view between visible and invisible, making the time blink
	 * while paused; stopBlinking ends it and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	/**
	 * Reads the service position once per second and moves the bar and the time text; it stops
	 * rescheduling when the service stops playing or when the service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					// A position of -1 reaches setProgress unchanged, and the bar clamps it to its
					// minimum; the time text shows 0:00.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// check again in 1 sec
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs when the system retains this instance across a configuration change.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 shows the progress while a lookup runs;
		// onPrepareDialog fills or starts each of them on every show.
		switch (id) {
			// The info view is inflated once per created dialog and kept in trackInfoView, so
			// onPrepareDialog and onSaveInstanceState can reach its children.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo, so a later state save
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				Dialog trackInfoDialog = trackInfoBuilder.create();
				return trackInfoDialog;
			// The progress dialog is indeterminate because the lookup reports no progress.
			case 3:
				ProgressDialog gettingTrackDialog = new ProgressDialog(this);
				gettingTrackDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackDialog.setIndeterminate(true);
				gettingTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup, forgets the pending item and removes the
						// dialog so the next show creates it again. When no task is running,
						// cancelling leaves these fields as they are.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return gettingTrackDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		// onPrepareDialog runs on every showDialog, so each show of dialog 3 starts a new lookup.
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream info, description) shows its heading, divider
		// and text only when its value is non-empty, and hides all three otherwise.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or missing title shows the track_has_no_title text instead.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is restored by a post so it runs after the dialog has
							// laid out its content; before layout the scroll view cannot move.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// The pending item is copied to a final local so the tasks and callbacks below keep
			// this item even if the field changes.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// Live streams look up stream info; other tracks read tags from the file.
				if (item.type.isLiveStream()) {
					// A new lookup runs only when the stream uri differs from lastBad7Html;
					// otherwise the info shows at once with ShoutcastInfo.empty().
					if (hasChangedHtml(item.uri)) {
						gettingTrackItem = item;
						// A page without station data is remembered in lastBad7Html, and the track
						// info shows anyway.
						LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio331285_StreamInfoCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						// This path clears the task and pending item and posts the dialog switch,
						// as every result path does.
						showTrackInfoFor(item, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackItem = item;
					// Shows the file's tags with the track's title and description.
					TagListener listener = new Audio331285_TrackTagsListener(this, item);
					// Assets are opened through an AssetFileDescriptor; other items are passed to
					// LocalInfoTask by uri.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String fileUri = item.uri;
							// A non-empty audioFolder is prefixed with a slash, so folder "audio"
							// and uri "a.mp3" open "audio/a.mp3".
							String folderName = playlist.audioFolder;
							if (folderName != null && !"".equals(folderName)) {
								fileUri = folderName + "/" + fileUri;
							}
							// A failure to open the asset clears the task and pending item in the
							// catch block below and shows the track's own info without tags.
							AssetFileDescriptor afd = getAssets().openFd(fileUri);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							// The track's own info shows without tags.
							if (handler != null) {
								handler.post(new Audio331285_BasicTrackInfo(this, item));
							}
						}
					} else {
						LocalInfoTask task = new LocalInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// No track to look up: the user is told that there is no info.
				if (handler != null) {
					// Without a pending item nothing is looked up, and the posted runnable reports
					// that there is no info.
					handler.post(new Audio331285_TrackInfoFailure(this));
				}
			}
		}
	}

	private boolean hasChangedHtml(String newUrl) {
		// A null uri counts as unchanged, so a live stream without a uri shows the empty info
		// directly. An equal uri also returns false, which skips the lookup.
		return newUrl != null && !newUrl.equals(lastBad7Html);
	}

	// Ends the pending lookup: its task is done with.
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	// A fresh track info dialog opens at the top.
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	// The paired clear: no track waits for its info any more.
	void clearTrackInfoItem() {
		gettingTrackItem = null;
	}

	void showTrackInfoFor(final AudioItem item, final ShoutcastInfo info) {
		// The task and pending item are cleared at once, and the dialog switch is posted so it
		// runs on the UI thread even when a callback calls this from elsewhere.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					showTrackInfo(item, info);
					// A fresh result always opens at the top of the info dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		String shoutcast;
		// empty() is compared by identity, so only that shared instance counts as no info.
		if (info != null && info != ShoutcastInfo.empty()) {
			String nl = System.getProperty("line.separator");
			// A non-empty song title is appended after two line separators, so the dialog title
			// shows the item title, a blank line, then the song.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
			// The stream info text is built as lines: online or offline (any non-zero status
			// counts as online), current and unique listeners, peak, maximum, and bitrate.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
			shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
			shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
			shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
			shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked so values from an earlier file lookup do not show
		// with a stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfoFor(final AudioItem item, final TrackTags info) {
		// Same switch as the stream overload, but with the file's tags; the dialog is replaced on
		// the UI thread.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					showTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * A tag value replaces the playlist item's title only when it is non-empty; the description is the
	 * item's own, as a file's tags hold none.
	 */
	private void showTrackInfo(final AudioItem item, final TrackTags info) {
		// Starts from the item's own title and description with the tag fields empty.
		String title = item.title;
		String artist = "";
		String album = "";
		String year = "";
		String description = item.description;
		if (info != null) {
			if (info.title.length() > 0) title = info.title;
			if (info.album.length() > 0) album = info.album;
			if (info.artist.length() > 0) artist = info.artist;
			if (info.year.length() > 0) year = info.year;
		}
		trackInfoTitle = title;
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoShoutcast = "";
		trackInfoDescription = description;
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// A service without a playlist skips the index matching and the state copy, and simply
			// takes the new list.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Both callers assign the new list to playlist before calling, so this check and
				// the isSamePlaylist() below both compare the service's list with the incoming one.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own current index is kept when it still points at the item the
					// service is playing. Otherwise the new list is searched for that item, first
					// as an item and then by uri; no match leaves the new list's index as it was.
					int newIndex = servicePlaylist.getCurrentIndex();
					// For example, if the service is on index 3 but its current item moved to
					// index 5 in the new list, indexOf finds 5 and the new list's cursor is set
					// there.
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								// by url
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index of -1, or one out of range, is not applied.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The new list takes over the service's playback state, so rows show the right
				// playing or paused mark.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every setPlaylist call in this class is followed by resetting startPosition to 0.
			// Keep the pair together.
			audioService.startPosition = 0;
		}
	}

	private boolean cachedFileExists(String path) {
		// The cache service maps the stored file name to a real path; false without the service or
		// for a null or empty name.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * Each result reads the list from the manager's static getCurrentPlaylist rather than from the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An action matching none of the branches below is ignored.
			String action = intent.getAction();
			boolean reconfig = false;
			if ("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// reconfig is computed before playlist is replaced, so it compares the service's
				// list with the old local list; a service with no list counts as a match.
				reconfig = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null result from the manager leaves the current list and UI untouched.
				Playlist loadedPlaylist = Audio331285_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The shuffle and repeat modes saved in preferences override whatever the
					// loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the list view redraws, so row marks reflect the
					// service's track and state.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved straight back through the manager.
					savePlaylist();
					if (reconfig) {
						// set settings for audio service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					// A paused service on this list makes the time blink, the same as on
					// connection.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to building the list again from the track resources.
				expandPlaylist();
			} else if ("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same steps as after a load, except no save here, since expandPlaylist
				// already set SAVE_AFTER_EXPANDING on its request; the spinner is hidden
				// afterwards.
				reconfig = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio331285_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (reconfig) {
						// set settings for audio service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Reached whether or not an expanded list was available, so the spinner never
				// stays up after an expansion result.
				hideRefreshProgress();
			} else if ("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, since valueOf throws on
				// any other name.
				String status = intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						// Only an expansion error affects the UI here, by hiding the spinner; load
						// and save errors are ignored.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lorvovo.ayo.nanonano.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Request codes 1 to 3 are the context menu groups passed to requestPermissions by
	 * startSetRingtoneFlow. A cancelled request delivers empty arrays, which the length check
	 * treats as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The parked group and index are cleared after every result, granted or not, and for any
		// request code.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Events from the service are ignored unless the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// ignore events for different playlists
				return;
			}
			if ("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold a PlaybackState constant name; valueOf throws on a
				// missing or unknown name.
				String stateName = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.STATE");
				intent.getIntExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Playing refreshes the whole bar, which also starts progressUpdater, and ends
					// any blinking.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets the bar and time to zero. The title is blanked unless it
					// already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The no_track title is kept so an empty player still says so.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					// Preparing shows the service's now-playing text and the pause button before
					// the audio starts.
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
					default:
						break;
				}
				// Every state change redraws the list so each row's status mark follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.lorvovo.ayo.nanonano.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A real text is blanked while the service is
				// stopped, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// we'll see if we should blank it out
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.lorvovo.ayo.nanonano.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lorvovo.ayo.nanonano.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title; an error without a message
				// changes nothing.
				String errorMessage = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only with a service and a local playlist, and with the service's list the same
		// playlist as this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 (Marshmallow) the permission is granted at install, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check if we have write settings permission
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE counts as not
		// capable.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}

	private void requestWriteSettingsPermission(final int contextMenuGroup, final int index) {
		// The group and index are parked before the dialog so onActivityResult can resume the
		// flow.
		permissionRequestCode = contextMenuGroup;
		pendingTrackIndex = index;
		// OK opens the system screen where the user grants write settings to this package;
		// negative and cancel clear the parked values.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case  DialogInterface.BUTTON_POSITIVE:
								// android.Manifest.permission.WRITE_SETTINGS
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lorvovo.ayo.nanonano"));
								// Request code 50 ties the result to the check in
								// onActivityResult.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// cancel
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void savePlaylist() {
		// save specified playlist file
		Intent saveIntent = new Intent("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.action.SAVE", null, this, Audio331285_PlaylistManager.class);
		// Only the file name travels in the intent; the playlist itself goes through the manager's
		// static setCurrentPlaylist.
		saveIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331285_playlist.json");
		// The list is handed over before the intent is sent, so it is in place when the manager
		// handles the save.
		Audio331285_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// load specified playlist file
		Intent intent = new Intent("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.action.LOAD", null, this, Audio331285_PlaylistManager.class);
		// The manager receives the file to load and a maximum age in milliseconds, such as
		// 86,400,000 for one day.
		intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331285_playlist.json");
		intent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void expandPlaylist() {
		// expand the playlist from the track resources
		Intent expandIntent = new Intent("com.lorvovo.ayo.nanonano.Audio331285.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331285_PlaylistManager.class);
		// The expander builds the starting list with the same key, id and saved modes as the
		// non-expandable path in onCreate, and sets it as the manager's current list.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio331285/playlist_811027_647135_331285";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The class name as playlist id keeps expanded lists matching this activity's earlier
		// lists in isSamePlaylist checks.
		expander.playlistId = getClass().getName();
		Playlist fromPlaylist = expander.build();
		Audio331285_PlaylistManager.setCurrentPlaylist(fromPlaylist);
		// The manager gets the four resource array ids and rebuilds the tracks from them.
		expandIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331285_track_files);
		expandIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331285_track_titles);
		expandIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331285_track_descriptions);
		expandIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331285_track_types);
		expandIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio331285_playlist.json");
		// The manager is asked to save right after expanding, which is why the EXPANDED handler
		// does not save again.
		expandIntent.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		// The spinner shows until PLAYLIST_EXPANDED or an expansion error hides it.
		showRefreshProgress();
	}

	private void refreshPlaylistView() {
		// Nothing happens before the list view exists.
		if (recyclerView == null) {
			return;
		}
		// Check every track's cache entry now that the playlist is here; it checks nothing
		// until the cache service is here too, whose connection starts it again.
		cacheSyncTask = new CacheSyncTask();
		// The activity field must be set before execute, since doInBackground reads everything
		// through it.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
		// The adapter is created once with this activity as click listener and context menu
		// creator, and gets the new list on later refreshes.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331285);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls back to the row stored by savePlaylistPosition, or the top if none was
			// stored.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// start a pending auto play
		if (playlist != null && audioService != null) {
			// Auto play runs only when the service is stopped, or paused on a different list.
			// autoPlayTrackIndex is cleared either way.
			if (autoPlayTrackIndex >= 0) {
				// With an auto-play index set, playback starts only if the service is stopped, or
				// paused on a different list; a list paused on this one is left alone.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (pendingAutoPlay) {
				// pendingAutoPlay plays the first track under the same conditions and is cleared
				// after the check.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
			} else {
				// playlist is not auto-playing
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getModePreferences() {
		// Shuffle and repeat modes live in this named preferences file, apart from the
		// activity-private file used for list position.
		SharedPreferences preferences = getSharedPreferences("com.lorvovo.ayo.nanonano.AudioActivity", MODE_PRIVATE);
		return preferences;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Stored names default to OFF; valueOf throws if the stored name is not a RepeatMode
		// constant.
		Playlist.RepeatMode lastMode = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			// With a preferences file the stored or default mode always wins; the fallback chain
			// below applies only when preferences are null.
			String repeatId = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			lastMode = Playlist.RepeatMode.valueOf(repeatId);
		}
		// Without preferences the mode comes from the local list, then the service, then OFF.
		if (lastMode == null) {
			if (playlist != null) {
				lastMode = playlist.repeatMode;
			} else if (audioService != null) {
				lastMode = audioService.getRepeatMode();
			} else {
				lastMode = Playlist.RepeatMode.OFF;
			}
		}
		return lastMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusString) {
		// The mode goes to the service, the local list and the indicator, and is committed to
		// preferences so it survives restarts.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast; the indicator button passes a status text.
		if (statusString != null && statusString.length() > 0) {
			showToast(statusString);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode with SEQUENTIAL as the default; an unknown stored name
		// makes valueOf throw.
		Playlist.ShuffleMode lastMode = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			String shuffleModeId = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			lastMode = Playlist.ShuffleMode.valueOf(shuffleModeId);
		}
		if (lastMode == null) {
			if (playlist != null) {
				lastMode = playlist.shuffleMode;
			} else if (audioService != null) {
				lastMode = audioService.getShuffleMode();
			} else {
				lastMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return lastMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusString) {
		// Turning shuffle on reshuffles the local list right away.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's list is updated separately, since it may be a different list object from
		// the local one.
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when it holds different tracks from the local
			// list, or when there is no local list.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameTracks(playlist) : true)) {
				currentPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (statusString != null && statusString.length() > 0) {
			showToast(statusString);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL shows the shuffle icon in the inactive tint. SHUFFLE keeps the current icon
		// and tints it active.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF shows the repeat icon inactive; ONE_TRACK switches to the repeat-one icon and
		// ALL_TRACKS to the repeat icon, both tinted active.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(primaryColor);
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRingtone(int trackIndex, int ringtoneType) {
		// Setting a sound needs mounted external storage; otherwise a toast names the requested
		// sound type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					String name = null;
					// Live streams cannot become a sound, and the toast says so for the chosen
					// type.
					if (item.type.isLiveStream()) {
						name = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs a phone radio; notification and alarm sounds do not.
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist's audio folder and the type are sent to
					// SetRingtoneService, which reports back through the broadcasts
					// SetRingtoneReceiver listens for.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					setRingtoneIntent.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Cannot access external storage.
			String name = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
		}
	}

	private String buildNowPlayingText(AudioItem trackItem) {
		// The text is item title, an optional bracket of artist, album and year, and the uri when
		// the item has a url, all wrapped in the listening_to string.
		String messageText = "";
		if (trackItem != null) {
			String title = trackItem.title;
			// For title "Song", artist "A", album "B" and no year, the bracket makes "Song (A,
			// B)"; with only a year it makes "Song (year)".
			if (title != null && title.length() > 0) {
				String artistName = trackItem.artist;
				String albumName = trackItem.album;
				String release = trackItem.year;
				boolean gotArtist = false;
				boolean gotAlbum = false;
				boolean gotRelease = false;
				if (artistName != null && artistName.length() > 0) {
					gotArtist = true;
				}
				if (albumName != null && albumName.length() > 0) {
					gotAlbum = true;
				}
				if (release != null && release.length() > 0) {
					gotRelease = true;
				}
				// The bracket is added only when at least one of artist, album or year is
				// non-empty.
				if (gotArtist || gotAlbum || gotRelease) {
					title = title + " (";
					if (gotArtist) {
						title = title + artistName;
						if (gotAlbum) {
							title = title + ", " + albumName;
						}
						if (gotRelease) {
							title = title + ", " + release;
						}
					} else {
						if (gotAlbum) {
							title = title + albumName;
							if (gotRelease) {
								title = title + ", " + release;
							}
						} else if (gotRelease) {
							title = title + release;
						}
					}
					title = title + ")";
				}
				// A url is appended after a space, the same as the toolbar share.
				if (trackItem.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += trackItem.uri;
				}
				messageText = title;
			} else if (trackItem.uri != null && trackItem.uri.length() > 0) {
				// A titleless item falls back to its uri alone.
				messageText = trackItem.uri;
			}
		}
		// A null item or one with no title and no uri still yields the listening_to string, around
		// an empty name.
		return getString(R.string.listening_to, messageText);
	}

	private void showToast(String message) {
		// Null or empty messages are skipped.
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps on shuffle or repeat replace its text instead of
			// queueing separate toasts.
			if (toast == null) {
				// Create string toast
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void startSetRingtoneFlow(final int contextMenuGroup, final int index) {
		// The group and index are parked first, so onRequestPermissionsResult can act on them
		// after the system prompt.
		permissionRequestCode = contextMenuGroup;
		pendingTrackIndex = index;
		// This second step checks external storage write access, which setRingtone needs in
		// addition to write settings.
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean allowedNow = permissionCheck == PackageManager.PERMISSION_GRANTED;
		if (allowedNow) {
			// With access granted, the group picks the sound type; any other group sets nothing.
			switch (permissionRequestCode) {
				case 1: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			// On the direct path the parked values are cleared here, since no permission result
			// follows.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			// ask for permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system says a rationale is due, a confirm dialog explains it first; OK
				// sends the permission request with the group as request code, and cancel clears
				// the parked values.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio331285.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// cancel
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Maps the three RingtoneManager types to display names for toasts.
		String name = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				// Any other type throws, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
				// TYPE_RINGTONE.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void setTrackTitle(String text) {
		// statusText is stored before the view lookup, so the title survives recreation even when
		// no view was found.
		statusText = text;
		// A null trackTitleView triggers a fresh lookup; playTrackAt and onStop null it for that
		// reason.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showRefreshProgress() {
		// The spinner shows by expanding the refresh item's action view.
		boolean showWhenReady = false;
		if (refreshMenuItem != null) {
			// Without a menu item yet, the request is parked in progressWhenReady for
			// onCreateOptionsMenu.
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			// set flag to start refreshing when the menu is created (onCreateOptionsMenu)
			showWhenReady = true;
		}
		// Cleared whenever the item existed, so the spinner is not started twice.
		progressWhenReady = showWhenReady;
	}

	private void hideRefreshProgress() {
		// Collapsing ends the spinner; the flag is cleared even with no item, so a later menu does
		// not start it.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				// Any mode other than SEQUENTIAL checks the on entry.
				MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				// The repeat entry defaults to off for a mode not listed in the switch.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(menuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		// Runs only when returning to a stopped activity, not on first launch.
		super.onRestart();
		// Only manager-driven lists are refreshed: an EXPANDED status expands again and a SAVED
		// status loads the saved file.
		if (playlistExpandable) {
			// Refreshes the ad helper's state along with the playlist.
			AdHelper.refresh();
			// Any other status, such as an error, triggers no reload here.
			PlaylistStatus status = Audio331285_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// The same one-day age that onCreate passes.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// When the service connects, the bar is refreshed, the service and local playlists are
		// reconciled, and a pending auto play is started.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference, whose get() returns the
			// running AudioService.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			// serviceBound stays true until the connection drops or onStop unbinds.
			serviceBound = true;
			// set up UI with service and playlist references
			updatePlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// Reconciling needs both a local list and a service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, simply receives the local list and
				// starts from the beginning.
				boolean noRef = servicePlaylist == null || servicePlaylist.size() == 0;
				boolean samePlaylist;
				if (noRef) {
					// setPlaylist is again followed by startPosition = 0, keeping the pair
					// together as elsewhere in this class.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else {
					// The same playlist already held by the service replaces the local instance,
					// so both share one current index and state; a different list is left with the
					// service untouched.
					samePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (samePlaylist) {
						// reuse existing playlist
						playlist = servicePlaylist;
						// The adapter gets the service's instance too, so row marks follow the
						// service's list.
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit auto-play index wins over pendingAutoPlay, and both are cleared once
				// playback is requested.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; onStop still unbinds while serviceBindRequested is
			// set.
			serviceBound = false;
		}
	};

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// When the cache service connects, it is pointed at its data file and then the cache sync
		// starts, since sync needs the service.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The cache binder exposes its service through the same serviceReference field as the
			// audio binder.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			// changeFile runs before mergeAndDelete, and both finish before the sync task starts.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio331285_cache.dat");
			// Check every track's cache entry now that the service is here.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio331285.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag and cacheApi are cleared; onStart binds again whenever the flag is
			// false.
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Reconciles each track's cache entry with the files on disk and the service's playback, in
	 * the background; it returns whether any entry changed, and the list redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the creator before execute; every field read in doInBackground goes through this
		 * reference.
		 */
		Audio331285 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// dirty becomes true at every write to the cache service and is returned as a Boolean
			// to onPostExecute.
			boolean dirty = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// The cache settings are read once per run, so a setting change takes effect on
				// the next sync.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				// With an audio service the sync also fixes playing and streaming marks; without
				// one, only the cached flags are checked.
				if (activity.audioService != null) {
					// Only a service playing this list supplies a current item; otherwise
					// AudioItem.empty() stands for no current item.
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						// True only for the item the service is on, which later gets its live
						// status.
						boolean playingThisItem = item.matches(playingItem);
						// Untracked urls are skipped, so the sync never creates cache entries.
						if (activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// An entry marked cached loses the mark when caching is off or its
							// file is gone.
							if (cacheItem.cached) {
								// drop the cached flag when the file is gone
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setCached(url, false);
									dirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// mark as cached when the file exists, else reset the status
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									// A finished download with its file present is marked cached;
									// without the file, or with caching off, its status goes back
									// to NONE.
									activity.audioCacheService.setCached(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
							// The status is read from the entry fetched above, before the changes
							// made in this pass.
							CacheItem.CacheState status = cacheItem.state;
							// Queued items are handed back to the download queue only when
							// auto-download is on and the item is cacheable and not a live stream.
							if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								// A playing or streaming mark on any row other than the service's
								// current track becomes STOPPED.
								if (!playingThisList || !playingThisItem) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
						}
						// The service's current track gets STREAMING or PLAYING while it plays,
						// and PAUSED while paused.
						if (playingThisList && playingThisItem) {
							// update actual status
							CacheItem.CacheState status = null;
							// isStreaming tells a stream from a local or cached play.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									status = CacheItem.CacheState.STREAMING;
								} else {
									status = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
							} else {
								// Any other service state leaves the entry as it is.
								continue;
							}
							activity.audioCacheService.setStatus(url, status);
							dirty = true;
						}
					}
				} else {
					// Without an audio service only the cached flag is corrected, as in the first
					// branch.
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A cached entry with its file present and caching on needs no change;
							// otherwise the mark is dropped.
							if (cacheItem.cached) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setCached(url, false);
							} else {
								// Entries neither cached nor DOWNLOADED are left alone.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setCached(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							// Reached only when one of the writes above ran.
							dirty = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Without a cache service or playlist nothing runs and false is returned.
			return dirty;
		}

		@Override
		protected void onPostExecute(Object object) {
			// The background result is always a Boolean, so the cast holds.
			Boolean result = (Boolean)object;
			// A cancelled task, as after onStop, never touches the list.
			if (!isCancelled() && result.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
