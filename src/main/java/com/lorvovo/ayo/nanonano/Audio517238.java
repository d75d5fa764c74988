/*
 * Shows a playlist of audio tracks with playback controls, and drives a bound background audio
 * service through start intents while a second bound service keeps track of cached downloads. The
 * playlist is either built here from resource arrays or loaded and expanded by a playlist manager
 * service. The manager's local broadcasts swap in the new playlist and hand it to the audio
 * service, and the audio service's broadcasts update the seek bar, times, title and play/pause
 * buttons. Shuffle and repeat modes are stored in shared preferences and copied into both the
 * activity's playlist and the service's. Services are bound and receivers registered in onStart
 * and released in onStop, so every path that touches a service checks it for null. The track
 * context menu offers track info, sharing, cache actions and setting the track as a system sound,
 * the last after write-settings and storage permission steps.
 */
package com.lorvovo.ayo.nanonano;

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
 * Displays a list of Audio tracks.
 */
public class Audio517238 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	
	// Fields
	int themeColor = -1;
	
	// Usually set when an action needs permissions.
	private int permissionType = -1, permissionTrackIndex = -1;

    private static boolean defaultFlag = true;
	
	// The type of player to use that is saved in the podcast preferences.
	private PlayerType playerType = PlayerType.STREAM;
	
	// Shows toasts.
	private Toast toast = null;
	
	// The active and inactive colors for the music controls.
	private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
	
	// Used to remind us when the audio service is bound or a bind is pending.
	private boolean serviceBound = false;
	/**
	 * Set in onStart and playTrackAt before a connection exists; onStop checks it together with
	 * serviceBound, so a bind that has not yet reached onServiceConnected is still unbound there.
	 */
	private boolean serviceBindPending = false;
	
	// Whether to show the extra context menu actions or not.
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Unlike the flags above, which add and recheck the context menu entries, this one governs the
	 * share action in the options menu; onCreateOptionsMenu removes that item when it is false.
	 */
	private boolean shareMenuEnabled = true;
	
	// Used to post track info updates on the main thread.
	private final Handler handler = new Handler();
	
	// The display rotation when the activity was created.
	private int displayRotation = -1;
	
	/**
	 * Reacts to the playlist manager's broadcasts. A loaded or expanded playlist replaces the
	 * current one and is handed to the audio service, a failed load falls back to expanding, and
	 * an expansion error only ends the refresh animation. It is registered in onStart and
	 * unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// autoPlay is worked out before the playlist field is replaced, so it compares the
			// service's playlist with the old list, not the new one.
			if ("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it has none or already plays this playlist.
				boolean autoPlay = (null != audioService)
						&& ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
				// Keep the current repeat mode and shuffle mode.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before the swap, so when no preferences object is returned
				// the old playlist's modes are the ones copied onto the new list.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null result from the manager leaves the current playlist, service and view
				// untouched.
				final Playlist newPlaylist = Audio517238_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing runs before the adapter refresh, so the new list already carries the
					// service's current index and player state when its rows are drawn.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Save the playlist.
					savePlaylist();
					// Repeats the handover when autoPlay holds, and resets startPosition to 0 as
					// every handover in this class does.
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					// refreshUi now compares the service with the new playlist object, which
					// decides whether the controls show a live track or reset to no track.
					refreshUi();
					
					if (null != audioService && isServicePlayingPlaylist() 
							&& (AudioService.PlaybackState.Paused == audioService.getState())) {
						// If the music is paused, blink the current time.
						if (null != blinker) {
							blinker.start();
						}
					}
                }
			} else if ("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Couldn't load playlist, so start expanding it.
				expandPlaylist();
			} else if ("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, but without savePlaylist, because
				// expandPlaylist already asked the manager to save after expanding; refreshUi and
				// the blinker are not touched here.
				boolean autoPlay = (null != audioService)
						&& ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio517238_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when no playlist came back, so the animation started by expandPlaylist
				// ends with this broadcast either way.
				stopRefreshAnimation();
			} else if ("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; valueOf throws IllegalArgumentException for
				// a name PlaylistStatus does not declare.
				String s = intent.getStringExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.STATUS");
				if (null != s) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					// Only a failed expansion changes the UI, by ending the refresh animation;
					// load and save errors are left without visible effect.
					switch (status) {
						case ERROR_LOADING:
							break;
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
	 * Mirrors the audio service's broadcasts in the music controls: state changes, position
	 * updates, now-playing text and errors. Everything is ignored while the service plays a
	 * different playlist, so another list's playback never reaches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// If the user switched playlists, then ignore this.
			if (!isServicePlayingPlaylist()) { return; }
			
			if ("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.STATE");
				intent.getIntExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
				
				// Paused starts the blinker over the current time, Playing redraws everything and
				// stops blinking, Preparing zeroes the seek bar and time, and Stopped also blanks
				// the title.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Paused:
					updatePlayPauseButtons(false);
					if (null != blinker) {
						blinker.start();
					}
					break;
				case Playing:
					refreshUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Preparing:
					if (null != audioService) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (null != seekBar) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop drops the cached seekBar reference, so it may have to be looked up
					// again before it can be reset.
					if (null == seekBar) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (null != seekBar) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only while it shows a track; the no-track text stays in
					// place.
					if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				
				// Every state change rebinds all rows so they match the new playback state.
				RecyclerView.Adapter r_adapter = recyclerView.getAdapter();
				if (null != r_adapter) {
					r_adapter.notifyDataSetChanged();
				}
			} else if ("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					// The position extra defaults to 0 when absent and drives both the seek bar
					// and the formatted current time.
					int position = intent.getIntExtra("com.lorvovo.ayo.nanonano.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					
					final String timeStr = TimeFormatter.format(position);
					setCurrentTimeText(timeStr);
				}
			} else if ("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newStatus = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string; a real text is
				// replaced by an empty title while the service is stopped, unless the title
				// already reads no track.
				if ((null == newStatus) || (0 == newStatus.length())) {
					newStatus = getString(R.string.no_track);
				} else {
					if ((null != audioService) && (AudioService.PlaybackState.Stopped == audioService.getState())) {
						if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
							newStatus = "";
						}
					}
				}
				setTrackTitle(newStatus);
			} else if ("com.lorvovo.ayo.nanonano.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lorvovo.ayo.nanonano.broadcast.ERROR".equals(action)) {
				final String newStatus = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE");
				if (null != newStatus) {
					setTrackTitle(newStatus);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lorvovo.ayo.nanonano.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	// Intent receivers, registered with the local broadcast manager.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	// These are our two service connections - one for the cache service and one for the audio service.
	private AudioService audioService;
	/**
	 * On connect the activity takes the service object from the binder, redraws, reconciles its
	 * playlist with the service's and runs any pending auto-play. Disconnect only clears
	 * serviceBound; audioService keeps its last value until onDestroy.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the AudioService instance from the binder.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			// After the background service is connected, update the seekbar and time and title.
			refreshUi();
			
			// Make sure the blinker is on when we are paused.
			if (null != audioService && isServicePlayingPlaylist() 
					&& (AudioService.PlaybackState.Paused == audioService.getState())) {
				if (null != blinker) {
					blinker.start();
				}
			}
			
			// Auto-play waits for both the playlist and the service. This block covers the service
			// arriving after the playlist, and refreshPlaylistView covers the playlist arriving
			// after the service.
			if ((null != playlist) && (null != audioService)) {
				Playlist p = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by the activity's; a non-empty
				// one is replaced only by the later play actions, never here.
				if ((null == p) || (0 == p.size())) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else {
					// If the service already plays this playlist, then use its instance.
					if (playlist.isSamePlaylist(p)) {
						// From here on both sides hold the same object, so a current index changed
						// by either is seen by the other and by the adapter.
						playlist = p;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						
						// Now update the playlist adapter.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(p);
						}
					}
				}
				
				// If auto-play is on, play the selected track.
				if (autoPlayTrack >= 0) {
					// A track index from the launching intent takes priority over
					// playFirstOnConnect; both are cleared so a later reconnect does not start
					// playback again.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrackAt(0);
					playFirstOnConnect = false;
				}
			}
			
			// Update mode indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	private AudioCacheService cacheService;
	private AudioCacheApi cacheHolder;
	private boolean cacheServiceBound;
	/**
	 * Binding the cache service starts a new CacheSyncTask, because the task does nothing while
	 * cacheService is null. Disconnect clears the bound flag and cacheHolder but keeps the
	 * cacheService reference.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the AudioCacheService instance from the binder.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			
			// Both calls run before the task is created below, so the sync task sees the service
			// only after them.
			cacheService.changeFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio517238_cache.dat");
			// Check every track's cache entry now that the service is here.
			cacheTask = new CacheSyncTask();
			// The task reaches the activity's playlist and services through this field.
			cacheTask.activity = Audio517238.this;
			cacheTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheHolder = null;
		}
	};
	
	// Used for the current status, which can be either the title or a message.
	private String statusText;
	
	// Set when we need to autoplay the first track in this list.
	private boolean playFirstOnConnect;
	
	// Set while the activity is being recreated with a retained instance.
	private boolean retainingInstance;
	
	// Synchronizes the cache states with the playlist in the background.
	private CacheSyncTask cacheTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// The refresh action.
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it then, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists in onCreate
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	
	// Whether the playlist is expanded by the playlist manager.
	private boolean playlistExpandable;
	
	// For storing track info
	View trackInfoView;
	/**
	 * True while the track info dialog (id 2) is open; it decides whether onPrepareDialog fills
	 * that dialog and whether onSaveInstanceState records its scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved with the instance state and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog; showTrackInfo sets them and onSaveInstanceState stores each
	 * one under its own key.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set when Track info is chosen, cleared when the
	 * result is shown or cancelled, and when restored in onCreate it makes the playlist reload
	 * with no age allowance.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	InfoLoadingTask trackInfoTask;
	/**
	 * A live-stream URI that isNewHtml treats as already tried, so onPrepareDialog skips the
	 * network lookup for it and shows the basic info at once.
	 */
	volatile String lastBadHtml;
	
	// For showing the time in the music controls.
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	
	// The play and pause buttons.
	private ImageButton playButton, pauseButton;
	
	// The playlist.
	private Playlist playlist;
	
	// Set when we need to autoplay a track in this list.
	private int autoPlayTrack = -1;
	
	// Blinks the current time while paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick toggles the current-time view. blinkVisible starts false, so the first tick
		// hides the text and the second shows it again; stopBlinking leaves it visible.
		@Override
		public void run() {
			if (null != currentTimeView) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	
	// Updates the progress bar.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// While the service plays, update the progress display once per second.
			if (null != audioService) {
				if (null != seekBar) {
					// Get the current time from the background audio service.
					int progress = audioService.getCurrentPosition();
					
					// -1 means the service has no position; the seek bar receives it as is while
					// the time text falls back to 0:00.
					if (-1 != progress) {
						seekBar.setProgress(progress);
						
						// Update the current time.
						final String timeStr = TimeFormatter.format(progress);
						setCurrentTimeText(timeStr);
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					
					// Rescheduling stops by itself once the service is not playing; refreshUi,
					// which a Playing broadcast calls, starts the loop again.
					if (audioService.isPlaying()) {
						// Update the progress once per second. Since we're in the main thread, we don't need to sync.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
		
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// A null view or an unknown id does nothing. Play, pause and stop need the bound service,
		// because their intents take the action and class from that instance.
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			// Play first hands this activity's playlist to the service, so pressing play switches
			// the service to this list even when it was on another.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// trackIndex falls back to 0 without a playlist; the intent targets the bound
			// service's own class.
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			int trackIndex = (null != playlist) ? playlist.getCurrentIndex() : 0;
			i.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", trackIndex);
			i.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
			startService(i);
			
			getEventKey();
			getActivityTitleForAnalytics();
			return;
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(i);
			return;
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(i);
			return;
		} else if (id == R.id.prev) {
			// Previous and next go to the service only while it plays this playlist; otherwise
			// they only move the list's current index and redraw the rows, without starting
			// playback.
			if (isServicePlayingPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
				return;
			}
			if (null != playlist) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
				return;
			}
			if (null != playlist) {
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.indicator_shuffle) {
			// The indicator flips between the two modes; setShuffleMode also reshuffles, saves the
			// choice and shows the toast.
			Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an
			// unexpected mode leaves it unchanged.
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch(currentMode) {
			case OFF:
				// And so on.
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
			return;
		}
	}
	
	/**
	 * True only when both sides exist and isSamePlaylist says the service holds this list;
	 * AudioServiceReceiver ignores every broadcast while it is false, and several controls depend
	 * on it.
	 */
	private boolean isServicePlayingPlaylist() {
		return (null != audioService) && (null != playlist) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A null value is never new; any other value is new unless it equals lastBadHtml, so while
	 * lastBadHtml is null every non-null value passes.
	 */
	private boolean isNewHtml(String html) {
		return (null != html && !html.equals(lastBadHtml));
	}
	
	/**
	 * Before API 23 no runtime grant exists for writing system settings, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this) 
				: true;
	}
	
	/**
	 * Defaults to true when no TelephonyManager is available; only a reported PHONE_TYPE_NONE
	 * counts as a device without telephony.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (null != tm) {
			if (TelephonyManager.PHONE_TYPE_NONE == tm.getPhoneType()) {
				result = false;
			}
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes back from the write-settings screen opened by
		// requestWriteSettingsPermission. If writing is now allowed and a request is pending, it
		// continues to the storage step; otherwise the pending request is dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (-1 != permissionType && -1 != permissionTrackIndex) {
					requestSoundPermission(permissionType, permissionTrackIndex);
				}
			} else {
				permissionType = -1;
				permissionTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Updates the play/pause buttons.
	private void updatePlayPauseButtons(boolean visible) {
		// visible means show pause; it is forced to false unless the service plays this playlist,
		// so a list the service is not on always offers play.
		visible = visible && isServicePlayingPlaylist();
		
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set. The pending type and track are stored
	 * first because both the dialog and the system request answer later.
	 */
	private void requestSoundPermission(int type, int trackIndex) {
		permissionType = type;
		permissionTrackIndex = trackIndex;
		
		// We don't have permission, but should we display an explanation?
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Ask for it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// permissionType is read when the button is pressed, so the
								// request code matches the stored pending type.
								ActivityCompat.requestPermissions(Audio517238.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionType = -1;
								permissionTrackIndex = -1;
								break;
							default:
								permissionType = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionType = -1;
						permissionTrackIndex = -1;
					}
				};
				
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// No explanation needed: request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Permission has already been granted.
			switch (type) {
			// With storage already granted the sound is set at once and the pending request is
			// cleared; no dialog appears and no result callback follows.
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionType = -1;
			permissionTrackIndex = -1;
		}
	}
	
	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50, and onActivityResult resumes from there. Cancel, the negative button or dismissing
	 * the dialog drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		permissionType = type;
		permissionTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.lorvovo.ayo.nanonano"));
						Audio517238.this.startActivityForResult(i, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionType = -1;
						permissionTrackIndex = -1;
						break;
					default:
						permissionType = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionType = -1;
				permissionTrackIndex = -1;
			}
		};
		
		showConfirmDialog(message, listener, cancelListener);
	}
	
	// Shows a dialog with OK and Cancel buttons; both buttons report to the same listener.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument, so callers
		// handle positive, negative and other values in a single switch.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	// This is called after the user answers the storage permission request.
	// If granted, perform the original action that caused this.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requestCode is the sound type sent by requestSoundPermission, while the track comes from
		// the stored permissionTrackIndex; both pending values are cleared whatever the outcome.
		switch (requestCode) {
			case 1:
				// An empty grantResults array, which the platform delivers when the request is
				// interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionType = -1;
		permissionTrackIndex = -1;
	}
	
	@Override
	public void onItemClick(int trackIndex) {
		// Negative indices, such as -1 for no position, are ignored.
		if (trackIndex < 0) {
			return;
		}
		
		// Play the selected track.
		playTrackAt(trackIndex);
		
		getEventKey();
		getActivityTitleForAnalytics();
	}
	
	// Handle requests for context menus.
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Each entry carries its action in the group id and the track index in the item id, and
		// onContextItemSelected reads them back the same way. An invalid index or missing playlist
		// leaves the menu empty.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) { return; }
		
		AudioItem item = playlist.getItem(trackIndex);
		
		if (null != item) {
			menu.setHeaderTitle(item.title);
				
			final int TRACK_INFO_CONTEXT_MENU_ID = 6;
			menu.add(TRACK_INFO_CONTEXT_MENU_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also needs telephony, the same condition setAsSound checks before
		// setting a ringtone.
		if (ringtoneEnabled && hasTelephony()) {
			final int RINGTONE_CONTEXT_MENU_ID = 1;
			menu.add(RINGTONE_CONTEXT_MENU_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			final int NOTIFICATION_SOUND_CONTEXT_MENU_ID = 2;
			menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			final int ALARM_SOUND_CONTEXT_MENU_ID = 3;
			menu.add(ALARM_SOUND_CONTEXT_MENU_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			final int SHARE_CONTEXT_MENU_ID = 4;
			menu.add(SHARE_CONTEXT_MENU_ID, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// -1 is never a track index, so such items go straight to the base class.
		final int menuItemId = item.getItemId();
		if (menuItemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Groups 1 to 4 and 6 come from onCreateTrackContextMenu; groups 11 to 19 are handled here
		// as well and use the same item-id-as-index rule.
		final int id = item.getGroupId();
		final int position = menuItemId;
		switch (id) {
		case 1:
			// Each sound entry first rechecks its flag. With write-settings already allowed it
			// goes straight to the storage step; otherwise the settings grant comes first and
			// continues through onActivityResult.
			if (!ringtoneEnabled) { break; }
			if (canWriteSettings()) {
				requestSoundPermission(1, position);
				return true;
			}
			requestWriteSettingsPermission(1, position);
			return true;
			
		case 2:
			if (!notificationEnabled) { break; }
			if (canWriteSettings()) {
				requestSoundPermission(2, position);
				return true;
			}
			requestWriteSettingsPermission(2, position);
			return true;
		case 3:
			if (!alarmEnabled) { break; }
			if (canWriteSettings()) {
				requestSoundPermission(3, position);
				return true;
			}
			requestWriteSettingsPermission(3, position);
			return true;
		case 4:
			if (!shareEnabled) { break; }
			// The shared text is the chosen track's now-playing text. When no item or playlist is
			// found a toast explains, no chooser starts, and the switch breaks to the final
			// return.
			Intent intent = null;
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(position);
				if (null != audioItem) {
					String eventMessage = getNowPlayingText(audioItem);
					
					// If that returned nothing, then share the app label instead.
					if (0 == eventMessage.length()) {
						eventMessage = getString(R.string.listening_to, 
								AppLabels.getLabel(Audio517238.this, themeColor));
					}
					
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, eventMessage);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (null != intent) {
				startActivity(intent);
				return true;
			}
			break;
		// The item is stored in trackInfoItem and progress dialog 3 opens; preparing that dialog
		// starts the lookup. The selection counts as handled even without a playlist.
		case 6:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);

					if (null != audioItem) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
			return true;
			
		case 11:
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(position);
				// Only cacheable, non-live tracks are downloaded; anything else is silently
				// consumed.
				if ((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent separate, since PendingIntents
					// that differ only in extras would otherwise match an existing one and reuse
					// it.
					final int code = RequestCodes.next();
					Playlist pl = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.lorvovo.ayo.nanonano.audio.action.PLAY", null, this, 
							AudioService.class);
					playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
					
					if (pl != null) {
						playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_ID", pl.id);
					}
					playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_MANAGER_PREFIX", Audio517238_PlaylistManager.getActionPrefix());
					if ((null != title) && !title.isEmpty()) {
						playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TITLE", title);
					}
					// Make it reload that playlist.
					Intent loadIntent = Audio517238_PlaylistManager.createLoadIntent(this, 
							"Audio517238_playlist.json");
					// The load request rides along as its own PendingIntent with its own request
					// code, so the play intent can bring the saved playlist back.
					playIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					// A null PendingIntent is reported as a failure to start the audio service,
					// and nothing is downloaded.
					PendingIntent pi = PendingIntent.getService(this, code, playIntent, 0);
					if (null != pi) {
						// With the service bound the download starts directly; otherwise a
						// DOWNLOAD intent carries the same URI and autoplay PendingIntent to the
						// service.
						if (null != cacheService) {
							cacheService.download(audioItem.uri, false, true, pi);
						} else {
							Intent i = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", true);
							i.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY_INTENT", pi);
							startService(i);
						}
						
						getEventKey();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			return true;
		// Queues a download without playback; the unbound fallback sends AUTOPLAY false and no
		// play intent.
		case 12:
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(position);
				if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (null != cacheService) {
						cacheService.enqueueDownload(audioItem.uri);
					} else {
						Intent i = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", audioItem.uri);
						i.putExtra("com.lorvovo.ayo.nanonano.extra.AUTOPLAY", false);
						startService(i);
					}
					return true;
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache service; there is no intent fallback, and the item
			// counts as handled either way.
			if (null != playlist && null != cacheService) {
				AudioItem audioItem = playlist.getItem(position);
				if (null != audioItem) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;
		case 14:
		case 15:
			// Groups 14 and 15 both play the chosen track.
			playTrackAt(position);
			getEventKey();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause (16) and stop (17) act only when the chosen track is the service's current
			// track on this playlist; otherwise the selection is consumed with no effect.
			if (null != audioService && null != playlist) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isActive) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
			}
			return true;
		case 17:
			if (null != audioService && null != playlist) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isActive) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
			}
			return true;
		case 18:
			// Restart (18): for the active track the service seeks to 0 and its cached progress is
			// reset; for any other track only the cached progress is reset, which needs the cache
			// service. The rows redraw when either happened.
			if (null != audioService && null != playlist) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				boolean playingCurrentTrack = false;
				if (isActive) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);
					if (null != cacheService) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					playingCurrentTrack = true;

				} else if (null != cacheService) {
					cacheService.setProgress(playlist.getUri(position), 0);
					playingCurrentTrack = true;

				}
				if (playingCurrentTrack) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		case 19:
			// Deletes the cached file, falling back to a DELETE intent to the cache service when
			// it is not bound.
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(position);
				if (null != audioItem) {
					if (null != cacheService) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent i = new Intent("com.lorvovo.ayo.nanonano.AudioCache.action.DELETE", null, 
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", audioItem.uri);
						startService(i);
					}
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached by break from groups 1 to 4 when a flag is off or sharing found nothing; the
		// item still counts as handled.
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio517238_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }
	
	@Override
	public String[] getParentClassNamesArray() { 
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
        return false;
    }
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtained before onStart registers the three receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio517238_activity_title);
		
		// Inflate the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Add button listeners
		if (playButton == null) {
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
		
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}
		
		ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 marks the label index as not yet computed; it is passed to AppLabels.getLabel when
		// sharing needs a fallback text.
		if (themeColor == -1) {
			themeColor = AppLabels.getLabelIndex(this);
		}
		
		// Track info state is restored so a dialog that was open or loading before recreation can
		// be rebuilt with the same texts and scroll offset.
		if (null != savedInstanceState) {
			// Try to fill in the data from the last time.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Currently showing track name.
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle writes the value back into statusText and shows it if the title view
			// exists.
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
			
		// Check if we've been instructed to play a certain auto play track.
		Intent i = getIntent();
		if (i != null) {
			// -1 means no auto-play track. The value is consumed by refreshPlaylistView or
			// onServiceConnected, whichever first finds both the playlist and the service present.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		
		playFirstOnConnect = false;
		
		// Load or build the playlist unless the playlist manager is already busy with it.
		if (!Audio517238_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist goes through the playlist manager and arrives by broadcast;
			// any other is built here synchronously from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio517238_track_types, 
					R.array.Audio517238_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Reload right away when restoring track info, otherwise accept a playlist up to a day old.
				long expirationPeriod = (showingTrackInfo || trackInfoItem != null) ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(expirationPeriod);
			} else {
				// Uses the same key and playlist id that expandPlaylist uses, so both routes label
				// the list alike.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio517238/playlist_811027_647135_517238";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio517238_track_files, 
					R.array.Audio517238_track_titles, R.array.Audio517238_track_descriptions, R.array.Audio517238_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();
				// This route needs no manager broadcast, so the list view is filled right away.
				playlist = tracks.build();
				
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy its broadcast will deliver the playlist. Only a fresh
			// start recomputes the flags here, because a recreated activity already restored them
			// from the bundle.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio517238_track_types, 
						R.array.Audio517238_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress restarts the refresh animation, or marks it to start once
			// the options menu exists.
			if (Audio517238_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}
		
		// Set volume control to STREAM_MUSIC.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyToolbarColors derive the colors from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Dialog 2 shows track info and dialog 3 the loading progress. Both are managed dialogs,
		// so the view built here is kept and onPrepareDialog fills it each time the dialog is
		// shown.
		switch (id) {
		case 2:
			LayoutInflater li = LayoutInflater.from(this);
			// Kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState reads
			// its scroll offset.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Closing clears the flag, so onSaveInstanceState no longer records an open
					// dialog or its scroll offset.
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					showingTrackInfo = false;
				}
			};
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, listener)
				.setOnCancelListener(cancelListener)
				.create();
			break;
		case 3:
			ProgressDialog pDialog = new ProgressDialog(this);	
			pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
			
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
                @Override
                public void onCancel(DialogInterface d) {
                    // Cancelling stops the lookup and forgets the item, and removeDialog discards
                    // the managed dialog so it is built anew next time. Without a running task
                    // nothing changes.
                    if (trackInfoTask != null) {
                    	trackInfoTask.cancel(true);
                    	trackInfoTask = null;
                    	trackInfoItem = null;
                    	removeDialog(3);
                    }
                }
            });
			
			dialog = pDialog;
        	break;
        default:
        	dialog = null;
		}
		
		if (null == dialog) {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	// Prepare the activity and its menu.
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When sharing is allowed the share item is forced onto the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (null != shareMenuItem) {
				// Always show the share button.
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (null != shareMenuItem) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is cached for updateRefreshMenuItem and stopRefreshAnimation; without a
		// refresh action it is null and both leave the menu alone.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}
	
	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		
		AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
	}
	
	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so it cannot show its result after the activity is gone.
		if (null != trackInfoTask) {
			// Cancel any pending track info request.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		// progressUpdater, refreshUi and the click handlers all check this field for null, so
		// later callbacks stop using the service.
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
			
		// The list position is saved first so refreshPlaylistView can scroll back to it once the
		// expanded playlist arrives.
		case R.id.refresh:
			// Expand the playlist in the background.
			saveListPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.share:
			String eventMessage = "";
			// While the service has a prepared track, the message is its now-playing text, unless
			// that is the no-track text, followed by the track's URI when it has one. Otherwise
			// the playlist's current item is formatted by getNowPlayingText.
			if ((null != audioService) && audioService.isPrepared()) {
				// Get the now playing text.
				String status = audioService.getNowPlayingText();
				if ((null != status) && (0 != status.length()) && !status.equals(getString(R.string.no_track))) {
					eventMessage = getString(R.string.listening_to, status);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (null != audioItem) {
					if (audioItem.hasUrl()) {
						// A space separates text and URI only when both exist: text T and URI U
						// give "T U", while a URI alone gives just "U".
						if (0 < eventMessage.length()) {
							eventMessage += " ";
						}
						eventMessage += audioItem.uri;
					}
				}
			} else {
				// Otherwise, use the selected track of the playlist.
				if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
					AudioItem audioItem = playlist.getCurrentItem();
					eventMessage = getNowPlayingText(audioItem);
				}
			}
			
			// If that returned nothing, then share the app label instead.
			if (0 == eventMessage.length()) {
				eventMessage = getString(R.string.listening_to, 
						AppLabels.getLabel(Audio517238.this, themeColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, eventMessage);
			startActivity(intent);
			
			result = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// result stays false here, so the base class also receives the shuffle items after the
			// mode is set.
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.stop:
			if (null != audioService) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			
			result = true;
			break;
		default:
			break;
		}
        
        if (!result) {
        	result = super.onOptionsItemSelected(item);
        }
		
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Remember the list position.
		saveListPosition();
		
		// Only onRetainCustomNonConfigurationInstance sets this back to true.
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled only while showingTrackInfo holds. Each metadata block (artist,
		// album, year, stream status, description) shows its heading, divider and text only when
		// the value is non-empty, and hides all three otherwise.
		if (id == 2) {
			if (showingTrackInfo && (null != trackInfoView)) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != titleView) {
					// A null or empty title falls back to the no-title string.
					titleView.setText((null != trackInfoTitle) && (0 < trackInfoTitle.length())
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				
				// Hide the meta headers if no values are available.
				
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (null != divider) {
						divider.setVisibility(View.VISIBLE);
					}
					if (null != artistView) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.GONE);
					}
					if (null != divider) {
						divider.setVisibility(View.GONE);
					}
					if (null != artistView) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (null != divider) {
						divider.setVisibility(View.VISIBLE);
					}
					if (null != albumView) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.GONE);
					}
					if (null != divider) {
						divider.setVisibility(View.GONE);
					}
					if (null != albumView) {
						albumView.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0) {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (null != divider) {
						divider.setVisibility(View.VISIBLE);
					}
					if (null != yearView) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.GONE);
					}
					if (null != divider) {
						divider.setVisibility(View.GONE);
					}
					if (null != yearView) {
						yearView.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((null != trackInfoShoutcast) && (0 < trackInfoShoutcast.length())) {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (null != divider) {
						divider.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastView) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (null != divider) {
						divider.setVisibility(View.GONE);
					}
					if (null != shoutcastView) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (null != divider) {
						divider.setVisibility(View.VISIBLE);
					}
					if (null != descriptionView) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) {
							// Posting defers the scroll until the view has laid out the new text,
							// so the saved offset can take effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (null != divider) {
						divider.setVisibility(View.GONE);
					}
					if (null != descriptionView) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem infoItem = trackInfoItem;
			if (null != infoItem) {
				// Live streams query the stream for station data unless this URI is the one stored
				// in lastBadHtml; in that case the basic info shows at once with the empty info
				// object.
				if (infoItem.type.isLiveStream()) {
					if (isNewHtml(infoItem.uri)) {
						// Start the task to get the stream info.
						trackInfoItem = infoItem;
						// A page without station data is remembered in lastBadHtml, and the track
						// info shows anyway.
						LiveStreamInfoTask t = new LiveStreamInfoTask(new Audio517238_StreamInfoCallback(this, infoItem));
						// The task is kept in trackInfoTask so the progress dialog's cancel
						// listener and onDestroy can cancel it.
						trackInfoTask = t;
						t.execute(infoItem.uri);
						return;
					}
					showTrackInfo(infoItem, ShoutcastInfo.empty());
					return;
				}
				trackInfoItem = infoItem;
				// Shows the file's tags with the track's title and description.
				TagListener callback = new Audio517238_TrackTagsListener(this, infoItem);
				// Assets are read through a file descriptor; any other item goes to LocalInfoTask
				// by its URI.
				if (infoItem.isAsset()) {
					AssetInfoTask t = new AssetInfoTask(callback);
					trackInfoTask = t;
					try {
						// Assets inside the playlist folder are opened relative to it.
						String path = infoItem.uri;
						// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
						// or empty folder leaves the URI as it is.
						String root = playlist.audioFolder;
						if (null != root && !"".equals(root)) {
							path = root + "/" + path;
						}
						// openFd throws IOException when the asset is missing or stored
						// compressed; the catch below then shows the track without tags.
						AssetFileDescriptor afd = getAssets().openFd(path);
						t.execute(afd);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						// The track's own info shows without tags.
						if (null != handler) {
							handler.post(new Audio517238_BasicTrackInfo(this, infoItem));
						}
						return;
					}
				}
				LocalInfoTask t = new LocalInfoTask(callback);
				trackInfoTask = t;
				t.execute(infoItem.uri);
			} else {
				// Must be in a UI loop to show the error.
				if (null != handler) {
					handler.post(new Audio517238_TrackInfoFailure(this));
				}
			}
		}
	}
	
	// Prepares the options menu and updates the checked modes.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle mode.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		// The submenu item matching the stored shuffle mode is checked each time the menu is
		// prepared.
		if (null != shuffleMenuItem) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (null != shuffleSubMenu) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) 
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(shuffleModeMenuId);
				if (null != shuffleModeMenuItem) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}
		
		// Check the repeat mode.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatMenuItem) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (null != repeatSubMenu) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off item.
				int repeatModeMenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatModeMenuId = R.id.repeat_mode_all;
						break;
						
					case ONE_TRACK:
						repeatModeMenuId = R.id.repeat_mode_single;
						break;
						
					default:
						break;
				}
				MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatModeMenuId);
				if (null != repeatModeMenuItem) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}
		
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Re-expand or reload the playlist.
		if (playlistExpandable) {
			AdHelper.refresh();
			
			// The manager's last status decides: EXPANDED expands again, SAVED reloads a copy up
			// to a day old, and any other status does nothing.
			final PlaylistStatus status = Audio517238_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// trackInfoItem is written only when set, so onCreate reads null otherwise.
		if (null != trackInfoItem) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The offset is read from the live dialog view; when the dialog is closed the stored value
		// is not written and onCreate falls back to 0.
		if (showingTrackInfo && (null != trackInfoView)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service.
		if (!serviceBound && !serviceBindPending) {
			// Binding only when neither bound nor pending keeps one bind per connection, which
			// onStop releases with a single unbind.
			serviceBindPending = true;
			Intent i = new Intent("com.lorvovo.ayo.nanonano.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Listen to the audio service for pause, play, etc.
		if (null == audioServiceReceiver) {
			// Each receiver is created and registered only while its field is null, and onStop
			// unregisters it and nulls the field, so registrations pair one to one across start
			// and stop.
			IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.broadcast.STATE_CHANGED");
			filter.addAction("com.lorvovo.ayo.nanonano.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorvovo.ayo.nanonano.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorvovo.ayo.nanonano.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorvovo.ayo.nanonano.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (null == setRingtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvovo.ayo.nanonano.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// Listen to the playlist manager for loading, saving, and expanding.
		if (null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Redraws with whatever state is known now; the service connection redraws again once it
		// arrives.
		refreshUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save an expandable playlist unless the playlist manager is busy with it.
		if (this.playlistExpandable && !Audio517238_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// The task reads the cache service, which is unbound just below, so it is cancelled first.
		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Stop listening to the media service, also while the bind is still pending.
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		// onStart binds the cache service whenever it is not bound, so a binding stands here,
		// connected or still pending.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		
		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Both views are looked up again on next use, as refreshUi and setTrackTitle do when their
		// fields are null.
		trackTitleView = null;
		seekBar = null;
		
		// Also clears startProgressWhenReady, so the animation does not come back on its own.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		// -1 means no swatch; the music controls keep their background and only the colors are
		// reapplied.
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColors(color);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private int toolbarSwatch;
	
	/**
	 * A color of -1 takes the foreground color of the toolbar theme, and leaves activeColor as it
	 * was when no theme is set. The inactive color is derived from the active one through the same
	 * theme, or equals it without a theme.
	 */
	private void applyToolbarColors(int color) {
		if (color != -1) {
			activeColor = color;
		} else {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, theme));
			}
		}
		inactiveColor = activeColor;
		
		// Get the toolbar theme color and derive the inactive color.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
		}
		
		// Apply tint to play button.
		ImageView imageButton = (ImageView) findViewById(R.id.play);
		if (null != imageButton) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.pause);
		if (null != imageButton) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Update the other text.
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
		imageButton = (ImageView) findViewById(R.id.prev);
		if (null != imageButton) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.next);
		if (null != imageButton) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start in the inactive color here; updateShuffleIndicator and
		// updateRepeatIndicator retint them for the current modes.
		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imageButton) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageButton) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
	}
	
	// Saves the list position so it can be retrieved for the next time the
	// user returns to the playlist.
	private void saveListPosition() {
		// Without a layout manager nothing is saved. The values go to the activity's private
		// preferences; refreshPlaylistView reads listIndex back to scroll there.
		if (layoutManager == null) {
			return;
		}
		int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
		// Default to the first if no item is completely visible.
		if (currentTrack == -1) {
			currentTrack = 0;
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putInt("listIndex", currentTrack);
				
				if (null != playlist) {
					prefsEditor.putString("playerState", playlist.playerState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before the method returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Always yields "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}
	
	// Gets the display name of a sound type.
	private String getSoundTypeName(int audioSoundType) {
		int nameId = -1;
		
		switch (audioSoundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have names; any other value throws, and
				// both callers pass only those three.
				throw new IllegalArgumentException("Invalid type: " + audioSoundType);
		}
		
		return getString(nameId);
	}
	
	// Starts the refresh animation, or remembers to start it when the menu item exists.
	private void updateRefreshMenuItem() {
		// With the menu item present its action view is expanded now and the pending flag is
		// cleared; otherwise the flag stays set until onCreateOptionsMenu finds the item.
		boolean progress = false;
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			progress = true;
		}
		startProgressWhenReady = progress;
	}
	
	private void stopRefreshAnimation() {
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the seek bar up on every call, since onStop drops it. When the service plays this
	 * playlist it shows duration, position and title and wires seeking; otherwise it resets the
	 * controls to zero and no track.
	 */
	private void refreshUi() {
		// Update the seekbar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			if ((null != audioService) && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					
					// Flip the text to the current artist and title.
					if ((null == trackTitleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
						// The title is replaced only when the view is not cached yet, no status is
						// set, or it reads no track, so other text already shown stays.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Now update the time and the progress bar.
					int progress = audioService.getCurrentPosition();
					String timeStr;
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeStr = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						timeStr = "0:00";
					}
					setCurrentTimeText(timeStr);
					
					duration = audioService.getDuration();
					
					// -1 means an unknown duration and shows 0:00.
					timeStr = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(timeStr);

					if (audioService.isPlaying()) {
						// Update the progress once per second. Since we're in the main thread, we don't need to sync.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener is set on each refresh. Only user moves seek, and only while the
				// service plays this playlist, but the time text follows the thumb in every user
				// move.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (null != audioService)) {
							// Only seek if the service plays this playlist.
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							
							final String timeStr = TimeFormatter.format(progress);
							setCurrentTimeText(timeStr);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// Update the play/pause button.
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Update the play/pause button.
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				// Don't blink when there is no track
				stopBlinking();
				
				// The rows redraw so none of them keeps a playback state from before.
				final RecyclerView.Adapter r_adapter = recyclerView.getAdapter();
				if (null != r_adapter) {
					r_adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	// Updates the repeat indicator.
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and ONE_TRACK end tinted with
		// activeColor and OFF with inactiveColor.
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color;
			switch (repeatMode) {
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
				
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
					
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
				
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	// Updates the shuffle indicator.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// SHUFFLE keeps the current icon and tints it with the active color; SEQUENTIAL
			// restores the shuffle icon in the inactive color.
			switch (shuffleMode) {
			case SHUFFLE:
				color = activeColor;
				break;
				
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
				
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, appends the URI after a space
	 * when the item has one, and falls back to the bare URI without a title. Title "Song", album
	 * "A", year "1999", no artist or URL gives "Song (A, 1999)". The result always goes through
	 * the listening_to string, even when empty.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title = title + ")";
				}
				if (audioItem.hasUrl()) {
					nowPlaying = ((0 < title.length()) ? title + " " : title) + audioItem.uri;
				} else {
					nowPlaying = title;
				}
			} else if ((null != audioItem.uri) && (0 < audioItem.uri.length())) {
				nowPlaying = audioItem.uri;
			}
		}
		
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}
	
	/**
	 * The REPEAT_MODE preference is the source, with OFF when nothing was saved; valueOf throws
	 * for a stored name RepeatMode lacks. The playlist and then the service are consulted only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		String modeName;
		SharedPreferences settings = getSettingsPreferences();
		if (null != settings) {
			modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (null == repeatMode) {
			if (null != playlist) {
				return playlist.repeatMode;
			}
			if (null != audioService) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		String playlistMode;
		SharedPreferences settings = getSettingsPreferences();
		if (null != settings) {
			playlistMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
		}
		if (null == shuffleMode) {
			if (null != playlist) {
				return playlist.shuffleMode;
			}
			if (null != audioService) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	// Stops the blinker and changes the time text's visibility to on.
	private void stopBlinking() {
		// Without a current-time view the blinker is left running.
		if ((null != blinker) && (null != currentTimeView)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// Hands a newly loaded playlist to the audio service, keeping the current track if the service plays it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. When the service has no playlist, the
		// new one is handed over directly.
		if (null == audioService || null == newPlaylist) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (null != servicePlaylist) {
			Playlist.validate();
			// A service list that is a different object and not the same playlist is left alone:
			// the method returns and the service keeps its own list.
			if (!servicePlaylist.equals(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The service's index is trusted only while its item matches the service's current
				// item; otherwise that item is searched in the new list, first as an item and then
				// by URI. If the current track moved from index 3 to 5 after a reload, the search
				// finds 5.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (null != current) {
						index = newPlaylist.indexOf(current);
						if (index == -1) {
							index = newPlaylist.indexOfUri(current.uri);
						}
					} else {
						index = -1;
					}
				}
				// -1 or an out-of-range index leaves the new list's current index as it was.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The player state is copied even when the service already holds this very object.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	// Returns whether the cached file exists on disk.
	private boolean isCachedFileAvailable(String fileName) {
		// False without the cache service or with a null or empty name; otherwise it checks that
		// the file at the service's cached path exists.
		return (null != cacheService) && (null != fileName) && (0 < fileName.length())
				&& new File(cacheService.getCachedFilePath(fileName)).exists();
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
		trackInfoItem = null;
	}

	/**
	 * Clears the pending lookup right away, then on the handler's thread swaps progress dialog 3
	 * for info dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					
					// Compared by identity with the shared empty instance. Any other info puts its
					// song title under the track title after two line separators and builds the
					// stream status block.
					if ((null != info) && (ShoutcastInfo.empty() != info)) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = (0 < info.getSongTitle().length()) 
							? (item.title + lineSeparator + lineSeparator + info.getSongTitle())
							: item.title;
						// status 0 reads as offline and anything else as online; each following
						// line formats one listener figure or the bitrate.
						trackInfoShoutcast = getString(info.status != 0 
								? R.string.metadata_status_online 
								: R.string.metadata_status_offline) 
									+ lineSeparator
							+ getString(R.string.metadata_current_listeners, 
								info.currentListeners, info.uniqueListeners) 
									+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, 
								info.peakListeners) 
									+ lineSeparator
							+ getString(R.string.metadata_max_listeners, 
								info.maxListeners) 
									+ lineSeparator
							+ getString(R.string.metadata_bitrate, 
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// their blocks.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset the scroll amount to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The text is stored in statusText even without a title view, so onSaveInstanceState still
	 * saves it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace the message instead of queueing new
	 * toasts; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if ((null != message) && (0 < message.length())) {
			if (null == toast) {
				toast = Toast.makeText(Audio517238.this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Called from the shuffle menu item and indicator handlers.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The mode is set on the activity's playlist and on the service's; turning shuffle on
		// reshuffles the activity's list here.
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// The service's list is reshuffled only when it does not have the same tracks as the
		// activity's list, or when there is no activity list.
		Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Shuffle the service playlist too unless it is equivalent to the one just shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& ((null != playlist) ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		
		// Save the shuffle mode right away.
		SharedPreferences settings = getSettingsPreferences();
		if (null != settings) {
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if (null != prefsEditor) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// Stored at once, so getShuffleMode returns the new mode on its next call.
				prefsEditor.commit();
			}
		}
		
		if ((null != message) && (0 < message.length())) {
			showToast(message);
		}
	}

	// Called from the repeat menu item and indicator handlers.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set the audio service repeat mode.
		if (audioService != null) {
			// The service takes the mode through setRepeatMode and the playlist through its field;
			// the indicator and the preference follow.
			audioService.setRepeatMode(repeatMode);
		}
		// Set the playlist class values.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Update the repeat mode indicator.
		updateRepeatIndicator(repeatMode);
		
		// Save the repeat mode right away.
		SharedPreferences settings = getSettingsPreferences();
		if (null != settings) {
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if (null != prefsEditor) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ((null != message) && (0 < message.length())) {
			showToast(message);
		}
	}

	/**
	 * Checks in order: external storage mounted, a valid index, not a live stream, and telephony
	 * for ringtones; each failure shows a toast naming the sound type. On success
	 * SetRingtoneService receives the item, the playlist's audio folder and the RingtoneManager
	 * type.
	 */
	private void setAsSound(int trackIndex, int audioType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(audioType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (null != playlist) {
			// An invalid index gives null and the could-not-get-item toast.
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (null != item) {
				if (item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE) {
					String message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				Intent i = new Intent(this, SetRingtoneService.class);
				i.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_ITEM", item);
				i.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
				i.putExtra("com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_TYPE", audioType);
				startService(i);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeStr) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * Moves the playlist's current index even when nothing can play, so the list still marks the
	 * chosen track.
	 */
	private void playTrackAt(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so nothing plays before the list has an adapter, even
		// if a playlist exists.
		final AudioItem audioItem = (null != adapter) ? adapter.getItem(position) : null;
		
		if ((audioItem != null) && (null != audioService)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			
			// The intent carries only the track index; the playlist reaches the service through
			// setPlaylist just above.
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", position);
			startService(i);

			// Remove the reference to the current title text view so it's reattached.
			trackTitleView = null;
			
			if (!serviceBound) {
				// If it isn't bound, then bind it.
				serviceBindPending = true;
				// The play intent is reused for binding, and serviceBindPending stops onStart from
				// binding a second time.
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshUi();
			}
		}
	}

	private void setCurrentTimeText(String timeStr) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(timeStr);
		}
	}

	// Asks the playlist manager to expand the playlist from the track resources.
	private void expandPlaylist() {
		// The empty playlist set as the manager's current one is filled by the manager and comes
		// back through getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
		Intent i = new Intent("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
				Audio517238_PlaylistManager.class);
		
		// Create a playlist with no items and let the playlist manager fill it.
		final String className = getClass().getName();
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio517238/playlist_811027_647135_517238";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = className;
		
		Playlist toLoad = expander.build();
		// Set it as the current playlist of the playlist manager.
		Audio517238_PlaylistManager.setCurrentPlaylist(toLoad);
		
		i.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517238_track_files);
		i.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517238_track_titles);
		i.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517238_track_descriptions);
		i.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517238_track_types);
		
		i.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio517238_playlist.json");
		// Saving after expanding is why the receiver's expanded branch does not call savePlaylist.
		i.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(i);
		// Starts the refresh animation, which PLAYLIST_EXPANDED or an expansion error ends.
		updateRefreshMenuItem();
	}
	
	// Asks the playlist manager to load the saved playlist if it is not older than the given age.
	private void loadPlaylist(long validationTimeMilisecs) {
		// The age limit is in milliseconds: one day from onCreate and onRestart, and 0 while track
		// info is being restored.
		final Intent i = new Intent("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.action.LOAD", null, this, 
				Audio517238_PlaylistManager.class);
		i.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio517238_playlist.json");
		i.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.MAX_AGE_MILLISECS", validationTimeMilisecs);
		startService(i);
	}
	
	// Redraws playlist and plays a pending auto play track.
	private void refreshPlaylistView() {
		// Without a list view nothing happens, not even the cache sync.
		if (recyclerView == null) { return; }
		// Check every track's cache entry now that the playlist is here; it checks nothing
		// until the cache service is here too, whose connection starts it again.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
		
		// The first call creates the adapter for this playlist; later calls only swap the playlist
		// in, keeping the same adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
					R.layout.audio_list_row_audio517238));
		} else {
			// Update the adapter with the current playlist.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (null != settings) {
			// Falls back to the top when no position was saved.
			final int currentTrack = settings.getInt("listIndex", 0);
			final LinearLayoutManager lm = layoutManager;
			if (null != lm) {
				lm.scrollToPosition(currentTrack);
			}
		}
		
		if ((null != playlist) && (null != audioService)) {
			if (autoPlayTrack >= 0) {
				final boolean playingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Only start the track if the service is stopped, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !playingMyPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// The pending track is cleared even when it did not start, so it never plays
				// later.
				autoPlayTrack = -1;
			} else if (playFirstOnConnect) {
				final boolean playingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Only start the track if the service is stopped, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !playingMyPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing pending: return before clearing playFirstOnConnect.
				return;
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * A named preferences file, unlike getPreferences used for the list position, so the shuffle
	 * and repeat modes are shared with any code that opens the same name.
	 */
	private SharedPreferences getSettingsPreferences() {
		final SharedPreferences prefs = 
				getSharedPreferences("com.lorvovo.ayo.nanonano.AudioActivity", MODE_PRIVATE);
		return prefs;
	}
	
	private void savePlaylist() {
		// The manager saves its current playlist, so the playlist is set on the manager before the
		// intent is sent.
		Intent i = new Intent("com.lorvovo.ayo.nanonano.Audio517238.PlaylistManager.action.SAVE", null, this, Audio517238_PlaylistManager.class);
		i.putExtra("com.lorvovo.ayo.nanonano.PlaylistManager.extra.FILENAME", "Audio517238_playlist.json");
		
		// Set it as the current playlist of the playlist manager.
		Audio517238_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(i);
	}
	
	/**
	 * Reconciles the cache service's records with the files on disk and with the audio service's
	 * playback, track by track, off the main thread. It returns whether anything changed so
	 * onPostExecute can redraw, and does nothing until both a playlist and the cache service
	 * exist.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio517238 activity;
		
		@SuppressWarnings("unchecked")
        @Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			final Playlist p = activity.playlist;
			if ((null != p) && (null != activity.cacheService)) {
				// With caching off, exists is always false, so every cached record is marked
				// uncached and every DOWNLOADED one drops to NONE.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoResume = CacheSettings.isAutoDownloadEnabled();
				
				if (null != activity.audioService) {
					boolean playlistNeedsSync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = playlistNeedsSync ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					
					// The loop checks isCancelled, so onStop's cancel ends it between tracks.
					for (int index = 0; (index < count) && !isCancelled(); ++index) {
						final AudioItem audioItem = activity.playlist.getItem(index);
						if (null != audioItem) {
							String audioUrl = audioItem.uri;
							// needsSync marks the service's current track; when the service plays
							// another list the comparison is against AudioItem.empty().
							boolean needsSync = audioItem.matches(currentTrack);
							
							// Purge and update any stale cache states.
							if (activity.cacheService.isTracked(audioUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
								if (cacheItem.cached) {
									boolean exists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
									
									// If the file doesn't exist, then don't use this one.
									if (!exists) {
                                        activity.cacheService.setCached(audioUrl, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED record without the cached flag becomes cached
									// if its file exists, and otherwise drops to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
										if (exists) {
											activity.cacheService.setCached(audioUrl, true);
										} else {
											activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								// QUEUED tracks are enqueued again only when auto-download is on.
								// Otherwise a PLAYING or STREAMING record on a track that is not
								// the service's current one on this list becomes STOPPED.
								CacheItem.CacheState currentExistingState = cacheItem.state;
								
								// Resume queued downloads, or stop tracks that are no longer playing.
								if (autoResume && currentExistingState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable()) {
										// Only download tracks that are not live.
										if (!audioItem.type.isLiveStream()) {
											activity.cacheService.enqueueDownload(audioItem.uri);
										}
									}
								} else {
									// markedPlaying is true when the stored state is PLAYING or
									// STREAMING.
									boolean markedPlaying = 
											(currentExistingState == CacheItem.CacheState.PLAYING 
												|| currentExistingState == CacheItem.CacheState.STREAMING);
									boolean needsReset = 
											// The service doesn't play this playlist.
											!playlistNeedsSync 
											// Or this track isn't the current one.
											|| !needsSync;
									if (markedPlaying && needsReset) {
										activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track then copies the live state: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it as
							// set above.
							if (playlistNeedsSync && needsSync) {
								// Mirror the playback state of the current track.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, and play states are left
					// as they are.
					int count = activity.playlist.size();
					for (int index = 0; (index < count) && !isCancelled(); ++index) {
						final AudioItem audioItem = activity.playlist.getItem(index);
						if (null != audioItem) {
							String audioUrl = audioItem.uri;
							
							// Purge and update any stale cache states.
							if (activity.cacheService.isTracked(audioUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
								if (cacheItem.cached) {
									boolean exists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
									
									// If the file doesn't exist, then don't use this one.
									if (!exists) {
                                        activity.cacheService.setCached(audioUrl, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
										if (exists) {
											activity.cacheService.setCached(audioUrl, true);
										} else {
											activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService c = activity.cacheService;
			}
			
			return changed;
		}
		@Override
		protected final void onCancelled() {
		}
		@SuppressWarnings("unchecked")
        @Override
		protected final void onPostExecute(Object result) {
			// changed arrives boxed from doInBackground; a cancelled task leaves the list as it
			// is.
			Boolean changed = (Boolean) result;
			// If the task was cancelled, then leave the list as it is.
			if (!isCancelled() && changed && null != activity.recyclerView) {
				final RecyclerView.Adapter r_adapter = activity.recyclerView.getAdapter();
				if (null != r_adapter) {
					r_adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
