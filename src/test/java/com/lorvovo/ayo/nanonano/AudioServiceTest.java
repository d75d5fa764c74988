/*
 * Drives AudioService under Robolectric, with ShadowMediaPlayer standing in for the media player.
 * setUp builds a four-track playlist that alternates remote URLs and device paths, each registered
 * with a ten-second duration. It also records the service's state, position, text, track and error
 * broadcasts, and binds a real AudioCacheService for looking up downloaded files. It then binds
 * AudioService and hands it the playlist. send() delivers an action as a start command and idles
 * the main looper, so state and broadcasts can be checked right away. playToEnd moves the looper
 * clock past a track's length so end-of-track handling runs.
 */
package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Duration, in milliseconds, given to every data source; playToEnd idles 100 ms past it.
     */
    private static final int TRACK_MILLIS = 10000;
    private static final String[] TITLES = {"One", "Two", "Three", "Four"};

    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private AudioCacheService cacheService;
    private Playlist playlist;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        playlist = new Playlist();
        playlist.id = "test";
        for (int i = 0; i < TITLES.length; i++) {
            // A remote file and a file on the device: both are opened by their uri.
            String uri = i % 2 == 0 ? "http://127.0.0.1:8080/" + i + ".mp3" : "/sdcard/Music/" + i + ".mp3";
            // Even indexes are URL items and stream, odd ones are FILE items: so "One" and "Three"
            // stream, "Two" and "Four" do not.
            playlist.items.add(new AudioItem(uri, TITLES[i], "", i % 2 == 0 ? AudioItem.Type.URL : AudioItem.Type.FILE));
            // ShadowMediaPlayer opens only sources that have media info registered;
            // trackThatCannotBeOpenedEndsInError relies on this.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
                    new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // The service's broadcasts carry CATEGORY_DEFAULT, which the filter must list for them to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The cache that AudioService binds to, to find the file of a downloaded track.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes any bindService to AudioCacheService connect to this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), cacheService.onBind(null));
        controller = Robolectric.buildService(AudioService.class,
                new Intent(AudioService.ACTION_START)).create();
        service = controller.get();
        // As a screen does: bind, hand over the playlist, then send commands.
        controller.bind();
        service.setPlaylist(playlist);
        // Each track starts at position 0 and resume is turned off, so positions in the tests
        // start from zero.
        service.startPosition = 0;
        service.setResumePlayback(false);
    }

    /**
     * A negative trackIndex leaves out TRACK_INDEX and PLAYER_TYPE, as the pause, next, previous
     * and stop actions are sent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
        }
        // Every command reuses start id 1 on the same controller.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        // Searches from the newest entry and returns null when no broadcast has that action.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        // Fails with a NullPointerException if no state broadcast has arrived yet.
        return last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra("com.lorvovo.ayo.nanonano.extra.STATE");
    }

    private void playToEnd() {
        // Advances the main looper's clock by 10100 ms, past the track's end, so the completion
        // handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
    }

    @Test
    public void playsTrackAndObeysControls() {
        // Index 2 is "Three", a URL item, so the service reports streaming.
        send(service.getPlayAction(), 2);
        assertEquals("Three", service.getCurrentItem().title);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertEquals("Three", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra("com.lorvovo.ayo.nanonano.extra.NOW_PLAYING_TEXT"));
        assertNotNull(last(AudioService.BROADCAST_TRACK_CHANGED));

        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getCurrentPosition());
        assertEquals(4000, last(AudioService.BROADCAST_POSITION_CHANGED)
                .getIntExtra("com.lorvovo.ayo.nanonano.extra.SEEK_POSITION", -1));

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());
        // The play button sends the current index: the paused track goes on where it was.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        assertEquals(4000, service.getCurrentPosition());

        // Next from index 2 goes to "Four", a FILE item, so streaming is false.
        send(service.getNextAction(), -1);
        assertEquals("Four", service.getCurrentItem().title);
        assertTrue(service.isPlaying() && !service.isStreaming());
        // Two steps back from index 3 land on index 1, "Two".
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped() && !service.isPrepared());
        // With no prepared player the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffleModes() {
        // ONE_TRACK replays the same index when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last index, 3, back to 0.
        send(service.getPlayAction(), 3);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF the list goes on from 0 to 1, but the end of the last track stops
        // playback.
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPlayAction(), 3);
        playToEnd();
        assertEquals("Stopped", lastState());

        // Shuffle plays every track once, picked one first, then stops; the order differs from the
        // list's (each pass draws a new one: ten sequential draws in a row are one in 60 million).
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The list order when starting at 2 and wrapping: 2, 3, 0, 1.
        List<Integer> sequential = Arrays.asList(2, 3, 0, 1);
        List<Integer> played = new ArrayList<>(sequential);
        // A pass is repeated only while it matches the list order, at most 10 times.
        for (int pass = 0; pass < 10 && played.equals(sequential); pass++) {
            played.clear();
            send(service.getPlayAction(), 2);
            for (int i = 0; i < TITLES.length; i++) {
                played.add(playlist.getCurrentIndex());
                playToEnd();
            }
            assertTrue(service.isStopped());
            // The track asked for always comes first, and the set check shows that no track
            // repeats.
            assertEquals(2, (int) played.get(0));
            assertEquals(TITLES.length, new HashSet<>(played).size());
        }
        assertNotEquals(sequential, played);
    }

    @Test
    public void assetPlaysFromThePlaylistsAudioFolder() {
        // An asset is opened by its file descriptor, which no uri names: any source is known here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        playlist.audioFolder = "audio";
        playlist.items.add(new AudioItem("chime.mp3", "Chime", "", AudioItem.Type.ASSET));
        // Index 4 is the asset just added, opened from the "audio" folder.
        send(service.getPlayAction(), TITLES.length);
        assertTrue(service.isPlaying() && !service.isStreaming());
        playlist.audioFolder = "";
        // Track 0 is played first so the next PLAY for index 4 changes track instead of resuming
        // it; with the folder empty the asset cannot be opened.
        send(service.getPlayAction(), 0);
        send(service.getPlayAction(), TITLES.length);
        // The error text is "Unable to play " followed by the item's title.
        assertEquals("Unable to play Chime", last(AudioService.BROADCAST_ERROR).getStringExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE"));
    }

    @Test
    public void trackThatCannotBeOpenedEndsInError() {
        // No media info is registered for this URL, so the shadow player cannot open it.
        playlist.items.add(new AudioItem("http://127.0.0.1:8080/missing.mp3", "Missing", "", AudioItem.Type.URL));
        send(service.getPlayAction(), TITLES.length);
        Intent error = last(AudioService.BROADCAST_ERROR);
        assertEquals("Unable to play Missing", error.getStringExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE"));
        // A failed open leaves the service stopped.
        assertEquals("Stopped", lastState());
    }

    @Test
    public void downloadedTrackPlaysFromItsFileOnceItsPlaylistLoads() {
        Context context = RuntimeEnvironment.getApplication();
        String uri = playlist.getUri(0);
        // Marks track 0's URI for download; no downloader runs here, so its DOWNLOADED broadcast
        // is sent by hand with the cache path.
        cacheService.download(uri, false, false, null);
        String path = cacheService.getCachePath(uri);
        Intent downloaded = new Intent("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", uri);
        downloaded.putExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH", path);
        LocalBroadcastManager.getInstance(context).sendBroadcast(downloaded);
        // Registers the cached file so the player can open it by its path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));

        // The PLAY that a download sends when done, to a service that holds no playlist yet.
        service.setPlaylist(new Playlist());
        // Cleared so the next started service checked below is the load request.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The action is the manager prefix passed in PLAYLIST_MANAGER_PREFIX plus "action.LOAD";
        // only the fact that it is started is checked.
        Intent load = new Intent("com.lorvovo.ayo.nanonano.Test.PlaylistManager.action.LOAD");
        load.setClassName(context, "com.lorvovo.ayo.nanonano.Test_PlaylistManager");
        Intent play = new Intent("com.lorvovo.ayo.nanonano.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.lorvovo.ayo.nanonano.extra.TRACK_INDEX", 0);
        play.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYER_TYPE", 0);
        play.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_ID", "test");
        play.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_MANAGER_PREFIX", "com.lorvovo.ayo.nanonano.Test.PlaylistManager.");
        play.putExtra("com.lorvovo.ayo.nanonano.extra.TITLE", "One");
        // Without a matching playlist the service sends this PendingIntent, then waits stopped and
        // shows TITLE as its now-playing text.
        play.putExtra("com.lorvovo.ayo.nanonano.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 2, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        assertEquals("One", service.getNowPlayingText());
        // A manager that finds no playlist ends the wait in ERROR; the next PLAY asks again.
        Intent notLoaded = new Intent("com.lorvovo.ayo.nanonano.Test.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // The not-loaded broadcast also takes its action from the manager prefix.
        LocalBroadcastManager.getInstance(context).sendBroadcast(notLoaded.addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No playlist", last(AudioService.BROADCAST_ERROR).getStringExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE"));
        // This second PLAY is still waiting when the playlist arrives below.
        controller.withIntent(play).startCommand(0, 3);

        // Handing over the loaded playlist lets the waiting PLAY start index 0 from the downloaded
        // file, so the service does not stream.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(playlist, service.getPlaylist());
    }
}
