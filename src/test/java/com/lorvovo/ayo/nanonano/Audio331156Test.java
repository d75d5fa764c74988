/*
 * Drives the launcher screen end to end through LauncherRun. Each test calls open to start the
 * screen and get the AudioService it uses. It acts through clicks, toolbar items and row context
 * menus, calls run.settle after each action, and uses run.waitFor for playback, downloads and
 * dialogs that finish later. end runs after every test. Context items are picked by group: 18
 * restart and 11 to 13 and 19 for caching, as in PlaylistAdapter, plus the screen's own 1 to 3
 * (ringtone, notification, alarm), 4 (share) and 6 (track info).
 */
package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The first screen's jobs, each run from the launcher as its user does them. */
@RunWith(RobolectricTestRunner.class)
public class Audio331156Test {
	/**
	 * One run per test instance; JUnit makes a new instance for each test.
	 */
	final LauncherRun run = new LauncherRun();
	Activity screen;
	AudioService player;

	@After
	public void end() {
		run.end();
	}

	void open() throws Exception {
		screen = run.start();
		// The player is the AudioService the started screen uses; assertions read its state
		// directly.
		player = run.service( AudioService.class );
	}

	/** Opens the screen again, as its user does after leaving it. */
	Activity launch() throws Exception {
		return run.launch();
	}

	private String text( int id ) {
		return ( (TextView) screen.findViewById( id ) ).getText().toString();
	}

	private void click( int id ) {
		// performClick returns false when the view has no click listener, which fails the test at
		// once.
		assertTrue( screen.findViewById( id ).performClick() );
		run.settle();
	}

	private Menu menu() {
		return ( (Toolbar) screen.findViewById( R.id.toolbar ) ).getMenu();
	}

	private void chooseFromMenu( int id ) {
		// False when no item has the id or nothing handles it.
		assertTrue( menu().performIdentifierAction( id, 0 ) );
		run.settle();
	}

	/** The item of the group that a long press on the row offers, as the window builds it. */
	private MenuItem contextItem( int position, int group ) {
		// createContextMenu fills the builder as the window does on a long press, so the row's
		// listener adds both the screen's items and the adapter's.
		ContextMenuBuilder menu = new ContextMenuBuilder( screen );
		run.list().findViewHolderForAdapterPosition( position ).itemView.createContextMenu( menu );
		for ( int i = 0; i < menu.size(); i++ ) {
			if ( menu.getItem( i ).getGroupId() == group ) {
				return menu.getItem( i );
			}
		}
		// Null when the row offers no item of that group, as for a download on a bundled track.
		return null;
	}

	private void choose( int position, int group ) {
		// onContextItemSelected must report the item as handled.
		assertTrue( screen.onContextItemSelected( contextItem( position, group ) ) );
		run.settle();
	}

	private String nextShared() {
		// Each call takes the next started activity, so two shares in a row are read in order.
		Intent intent = shadowOf( screen ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, intent.getAction() );
		return intent.getStringExtra( Intent.EXTRA_TEXT );
	}

	@Test
	public void showsItsPlaylistAndPlaysIt() throws Exception {
		open();
		String shown = run.screenText();
		// Each row reads as the title, two spaces, then the state text, which is empty for rows
		// with no state.
		assertTrue( shown, shown.contains( "Chime  \nEvening  \nnanonano radio  \nLoopback Trio - Morning  \nnanonano night radio" ) );
		assertEquals( "No track", text( R.id.track_title ) );

		run.list().findViewHolderForAdapterPosition( 0 ).itemView.performClick();
		assertTrue( run.waitFor( player::isPlaying ) );
		assertEquals( "Chime", text( R.id.track_title ) );
		// 185,000 ms formats as 3:05.
		assertEquals( "3:05", text( R.id.time_total ) );
		assertTrue( run.screenText().contains( "Chime  Playing" ) );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );

		SeekBar seekBar = (SeekBar) screen.findViewById( R.id.seekbar );
		// Calls the listener as a user drag would (fromUser true); 61000 ms shows as 1:01.
		shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 61000, true );
		run.settle();
		assertEquals( 61000, player.getCurrentPosition() );
		assertEquals( "1:01", text( R.id.time_current ) );

		click( R.id.pause );
		assertTrue( player.isPaused() );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.play ).getVisibility() );
		View time = screen.findViewById( R.id.time_current );
		// While paused, each 500 ms step flips the current time's visibility.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
		assertEquals( "the time blinks while paused", View.INVISIBLE, time.getVisibility() );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
		assertEquals( View.VISIBLE, time.getVisibility() );

		click( R.id.play );
		assertTrue( player.isPlaying() );
		assertEquals( View.VISIBLE, time.getVisibility() );
		// Group 18 on the playing row restarts the track.
		choose( 0, 18 );
		assertEquals( "restart from the beginning", 0, player.getCurrentPosition() );

		click( R.id.next );
		assertTrue( run.waitFor( player::isPlaying ) );
		assertEquals( "Evening", text( R.id.track_title ) );
		click( R.id.prev );
		assertTrue( run.waitFor( player::isPlaying ) );
		assertEquals( "Chime", text( R.id.track_title ) );

		chooseFromMenu( R.id.share );
		// The toolbar share of the current asset has no link; the row share of a remote track adds
		// the track's url.
		assertEquals( "Listening to Chime", nextShared() );
		choose( 1, 4 );
		assertTrue( nextShared().matches( "Listening to Evening http://127.0.0.1:\\d+/media/evening.mp3" ) );

		chooseFromMenu( R.id.stop );
		assertTrue( player.isStopped() );
		// After stop the title is empty, not the "No track" shown before anything played.
		assertEquals( "", text( R.id.track_title ) );
	}

	@Test
	public void opensTheOtherDeclaredScreensFromItsMenu() throws Exception {
		open();
		Set<String> declared = new TreeSet<>(), opened = new TreeSet<>();
		// Each other declared activity, keyed by label and class name, must match a menu item that
		// carries an intent.
		for ( ActivityInfo info : run.app.getPackageManager().getPackageInfo( run.app.getPackageName(), PackageManager.GET_ACTIVITIES ).activities ) {
			if ( !info.name.equals( screen.getClass().getName() ) ) {
				declared.add( info.loadLabel( run.app.getPackageManager() ) + " " + info.name );
			}
		}
		for ( int i = 0; i < menu().size(); i++ ) {
			if ( menu().getItem( i ).getIntent() != null ) {
				// invoke fires the item's intent; getNextStartedActivity then shows which class it
				// starts.
				assertTrue( ( (MenuItemImpl) menu().getItem( i ) ).invoke() );
				opened.add( menu().getItem( i ).getTitle() + " " + shadowOf( screen ).getNextStartedActivity().getComponent().getClassName() );
			}
		}
		// TreeSets make the comparison ignore menu order.
		assertEquals( declared, opened );
	}

	@Test
	public void keepsShuffleAndRepeatAfterARestart() throws Exception {
		open();
		click( R.id.indicator_shuffle );
		// Each indicator tap shows a toast naming the new mode.
		assertEquals( "Shuffle is on", ShadowToast.getTextOfLatestToast() );
		click( R.id.indicator_repeat );
		assertEquals( "Repeating the current track", ShadowToast.getTextOfLatestToast() );
		chooseFromMenu( R.id.repeat_mode_all );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode() );

		RecyclerView list = run.list();
		// The controller runs the screen down to destroy, as leaving it does.
		run.controller.pause().stop().destroy();
		assertNull( "the closed screen's list drops its adapter", list.getAdapter() );
		screen = launch();
		// Called directly so that the menu's check marks show the restored modes.
		screen.onPrepareOptionsMenu( menu() );
		assertTrue( menu().findItem( R.id.shuffle_mode_on ).isChecked() );
		assertTrue( menu().findItem( R.id.repeat_mode_all ).isChecked() );
		// Playing a track confirms that the player, not just the menu, took the saved modes.
		run.list().findViewHolderForAdapterPosition( 1 ).itemView.performClick();
		assertTrue( run.waitFor( player::isPlaying ) );
		assertEquals( Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode() );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode() );
	}

	/** Chooses track info for the row and gives the texts that its dialog shows. */
	private String trackInfo( int position ) {
		choose( position, 6 );
		// The dialog appears only after the track's info is loaded, so the test waits for it to
		// show.
		assertTrue( run.waitFor( () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing() ) );
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder out = new StringBuilder();
		// describe collects the dialog's texts, one per line.
		LauncherRun.describe( dialog.getWindow().getDecorView(), out, "\n" );
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		// Robolectric prepares a managed dialog only when it creates it.
		screen.removeDialog( 2 );
		return out.toString();
	}

	@Test
	public void showsTrackInfoOfAnAssetAndOfALiveStream() throws Exception {
		open();
		String asset = trackInfo( 0 );
		// The tag and description fields of the bundled asset.
		assertTrue( asset, asset.contains( "Chime\nArtist\nnanonano\nAlbum\nBundled Sounds\nYear\n2026\nDescription\nA bundled sound" ) );
		String stream = trackInfo( 2 );
		// The stream shows the station's status page: 3 listeners, 2 unique, peak 5, max 32, 128
		// kbps, and its song title.
		assertTrue( stream, stream.contains( "nanonano radio\n\nLoopback Trio - Night\nStation\nThe station is online\n"
				+ "Listeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps\nDescription\nA live stream" ) );
	}

	private void writeSettings( int mode ) {
		AppOpsManager appOps = (AppOpsManager) run.app.getSystemService( Context.APP_OPS_SERVICE );
		// Sets the app-op that decides whether the app may change system settings such as the
		// default ringtone.
		shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), run.app.getPackageName(), mode );
	}

	@Test
	public void setsATrackAsRingtoneNotificationSoundAndAlarm() throws Exception {
		// Mounted storage and the write permission let the sound file be written under the public
		// directories.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		shadowOf( run.app ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		open();
		// Without the right to change settings the user is sent to the settings screen first.
		writeSettings( AppOpsManager.MODE_ERRORED );
		choose( 0, 1 );
		( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		run.settle();
		// The settings screen is started for a result; answering it after the right is granted
		// lets the screen go on and set the ringtone.
		Intent settings = shadowOf( screen ).getNextStartedActivityForResult().intent;
		writeSettings( AppOpsManager.MODE_ALLOWED );
		shadowOf( screen ).receiveResult( settings, Activity.RESULT_OK, null );
		assertTrue( run.waitFor( () -> RingtoneManager.getActualDefaultRingtoneUri( run.app, RingtoneManager.TYPE_RINGTONE ) != null ) );

		// With the right granted, notification and alarm go straight through.
		choose( 0, 2 );
		choose( 0, 3 );
		assertTrue( run.waitFor( () -> RingtoneManager.getActualDefaultRingtoneUri( run.app, RingtoneManager.TYPE_NOTIFICATION ) != null
				&& RingtoneManager.getActualDefaultRingtoneUri( run.app, RingtoneManager.TYPE_ALARM ) != null ) );
	}

	@Test
	public void cachesATrackFromTheContextMenu() throws Exception {
		open();
		AudioCacheService cache = run.service( AudioCacheService.class );
		// Row 1 is a remote track, and its uri is the cache key.
		String uri = ( (PlaylistAdapter) run.list().getAdapter() ).getItem( 1 ).uri;
		assertNull( "a bundled track is not cached", contextItem( 0, 12 ) );

		choose( 1, 12 );
		assertTrue( run.waitFor( () -> cache.isCached( uri ) ) );
		// The screen's own cache check pass finds the file gone when it comes back (the launcher stays
		// stopped): the row shows it no longer cached.
		assertTrue( new File( cache.getCachedFilePath( cache.getCacheItem( uri ).fileName ) ).delete() );
		run.controller.pause().stop().restart().start().resume();
		assertTrue( run.waitFor( () -> !cache.isCached( uri ) && run.screenText().contains( "\nEvening  \n" ) ) );

		// A download is cancelled while it runs.
		run.hold = new CountDownLatch( 1 );
		choose( 1, 12 );
		// Cancel (13) is offered only while the entry is queued or downloading.
		assertTrue( run.waitFor( () -> cache.getCacheItem( uri ).state == CacheItem.CacheState.DOWNLOADING ) );
		choose( 1, 13 );
		// The latch is counted down only after the cancel is chosen, then set to null before the
		// next download.
		run.hold.countDown();
		run.hold = null;
		assertTrue( run.waitFor( () -> cache.getCacheItem( uri ).state == CacheItem.CacheState.CANCELLED ) );
		assertFalse( cache.isCached( uri ) );

		// Group 11 downloads the track and then plays it.
		choose( 1, 11 );
		assertTrue( run.waitFor( () -> cache.isCached( uri ) && player.isPlaying() ) );
		assertEquals( "Evening", player.getNowPlayingText() );
		// The row joins play and cache state with the separator.
		assertTrue( run.waitFor( () -> run.screenText().contains( "Evening  Playing · Cached" ) ) );
		// Group 19 deletes the cached copy.
		choose( 1, 19 );
		assertTrue( run.waitFor( () -> !cache.isCached( uri ) ) );
	}

	@Test
	public void refreshesItsExpandablePlaylist() throws Exception {
		open();
		// The requests already made while opening, to compare with after the refresh.
		int requests = run.requests;
		MenuItem refresh = menu().findItem( R.id.refresh );
		assertTrue( menu().performIdentifierAction( R.id.refresh, 0 ) );
		// The refresh item's action view stays expanded while loading runs and collapses when it
		// ends.
		assertTrue( "the refresh spins", refresh.isActionViewExpanded() );
		assertTrue( run.waitFor( () -> !refresh.isActionViewExpanded() ) );
		assertTrue( "the remote playlist was fetched again", run.requests > requests );
		// The reloaded list still has its five rows.
		assertEquals( 5, run.rows() );
	}
}
