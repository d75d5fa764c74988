package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio331287's jobs, each run from the launcher: its user opens it from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio331287Test {
	private final LauncherRun run = new LauncherRun();
	private Activity screen;
	private ActivityController<? extends Activity> launcher;

	/** Both screens stop, so that their receivers hear no later test (the broadcast manager is a static). */
	@After
	public void end() {
		for ( ActivityController<? extends Activity> controller : new ActivityController<?>[]{ run.controller, launcher } ) {
			if ( controller != null ) {
				controller.pause().stop().destroy();
			}
		}
		run.end();
	}

	private void open() throws Exception {
		run.start();
		launcher = run.controller;
		Menu menu = new MenuBuilder( launcher.get() );
		launcher.get().onCreateOptionsMenu( menu );
		for ( int i = 0; i < menu.size(); i++ ) {
			Intent intent = menu.getItem( i ).getIntent();
			if ( intent != null && Audio331287.class.getName().equals( intent.getComponent().getClassName() ) ) {
				launcher.get().startActivity( intent );
			}
		}
		Intent opened = shadowOf( run.app ).getNextStartedActivity();
		assertEquals( "the launcher's menu opens it", Audio331287.class.getName(), opened.getComponent().getClassName() );
		run.controller = Robolectric.buildActivity( Audio331287.class, opened ).setup();
		screen = run.controller.get();
		assertTrue( "the playlist is expanded from its sources", run.waitFor( () -> run.rows() == 5 ) );
	}

	private AudioService player() {
		return run.service( AudioService.class );
	}

	private String text( int id ) {
		return String.valueOf( ( (TextView) screen.findViewById( id ) ).getText() );
	}

	private void click( int id ) {
		assertTrue( screen.findViewById( id ).performClick() );
		run.settle();
	}

	private void menu( int id ) {
		assertTrue( shadowOf( screen ).clickMenuItem( id ) );
		run.settle();
	}

	private void tap( int position ) {
		assertTrue( run.waitFor( () -> run.list().findViewHolderForAdapterPosition( position ) != null ) );
		run.list().findViewHolderForAdapterPosition( position ).itemView.performClick();
		assertTrue( run.waitFor( () -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == position ) );
	}

	/** Long-presses the row and picks the item of the group in its context menu. */
	private void pick( int position, int group ) {
		ContextMenuBuilder menu = new ContextMenuBuilder( screen );
		run.list().findViewHolderForAdapterPosition( position ).itemView.createContextMenu( menu );
		MenuItem item = null;
		for ( int i = 0; i < menu.size(); i++ ) {
			item = menu.getItem( i ).getGroupId() == group ? menu.getItem( i ) : item;
		}
		assertTrue( "row " + position + " offers group " + group, item != null && screen.onContextItemSelected( item ) );
	}

	private String shared() {
		return shadowOf( run.app ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT );
	}

	@Test
	public void showsItsPlaylist() throws Exception {
		open();
		assertEquals( "Audio 331287", String.valueOf( screen.getTitle() ) );
		String shown = run.screenText();
		for ( String title : new String[]{ "\nChime  ", "\nEvening  ", "\nnanonano radio  ", "\nLoopback Trio - Morning  ", "\nnanonano night radio  " } ) {
			assertTrue( shown, shown.contains( title ) );
		}
		assertEquals( "No track", text( R.id.track_title ) );
	}

	@Test
	public void playsWithItsControls() throws Exception {
		open();
		tap( 1 );
		assertEquals( "Evening", text( R.id.track_title ) );
		assertEquals( "3:05", text( R.id.time_total ) );
		click( R.id.pause );
		assertTrue( player().isPaused() );
		click( R.id.play );
		assertTrue( player().isPlaying() );
		click( R.id.next );
		assertTrue( run.waitFor( () -> player().getPlaylist().getCurrentIndex() == 2 ) );
		click( R.id.prev );
		assertTrue( run.waitFor( () -> player().getPlaylist().getCurrentIndex() == 1 && player().isPlaying() ) );
		SeekBar seekBar = (SeekBar) screen.findViewById( R.id.seekbar );
		shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 60000, true );
		run.settle();
		assertEquals( 60000, player().getCurrentPosition() );
		assertEquals( "1:00", text( R.id.time_current ) );
		menu( R.id.stop );
		assertTrue( player().isStopped() );
	}

	@Test
	public void keepsShuffleAndRepeat() throws Exception {
		open();
		click( R.id.indicator_shuffle );
		assertEquals( "Shuffle is on", ShadowToast.getTextOfLatestToast() );
		click( R.id.indicator_repeat );
		menu( R.id.repeat_mode_all );
		run.controller.recreate();
		screen = run.controller.get();
		tap( 0 );
		assertEquals( Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode() );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode() );
	}

	private String dialogText( int id ) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? String.valueOf( ( (TextView) dialog.findViewById( id ) ).getText() ) : "";
	}

	@Test
	public void showsTrackInfoOfAFileAndOfALiveStream() throws Exception {
		open();
		pick( 0, 6 );
		assertTrue( run.waitFor( () -> dialogText( R.id.title_text ).equals( "Chime" ) ) );
		assertEquals( "nanonano", dialogText( R.id.artist_text ) );
		( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		// Robolectric prepares a managed dialog only when it creates it; Android prepares it at each show.
		screen.removeDialog( 2 );
		pick( 2, 6 );
		assertTrue( run.waitFor( () -> dialogText( R.id.title_text ).equals( "nanonano radio\n\nLoopback Trio - Night" ) ) );
		assertTrue( dialogText( R.id.shoutcast_text ).contains( "Bitrate: 128 kbps" ) );
	}

	@Test
	public void setsRingtoneNotificationAndAlarm() throws Exception {
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		shadowOf( run.app ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		open();
		// Without the right to change settings the user is asked, and sent to the settings screen.
		writeSettings( AppOpsManager.MODE_ERRORED );
		pick( 0, 1 );
		( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		run.settle();
		Intent settings = shadowOf( screen ).getNextStartedActivityForResult().intent;
		writeSettings( AppOpsManager.MODE_ALLOWED );
		shadowOf( screen ).receiveResult( settings, Activity.RESULT_OK, null );
		assertTrue( run.waitFor( () -> RingtoneManager.getActualDefaultRingtoneUri( screen, RingtoneManager.TYPE_RINGTONE ) != null ) );
		pick( 0, 2 );
		run.settle();
		pick( 0, 3 );
		for ( int type : new int[]{ RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM } ) {
			assertTrue( run.waitFor( () -> RingtoneManager.getActualDefaultRingtoneUri( screen, type ) != null ) );
		}
	}

	private void writeSettings( int mode ) {
		AppOpsManager appOps = (AppOpsManager) run.app.getSystemService( Context.APP_OPS_SERVICE );
		shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), run.app.getPackageName(), mode );
	}

	@Test
	public void sharesATrackAndWhatPlays() throws Exception {
		open();
		pick( 1, 4 );
		assertTrue( shared().matches( "Listening to Evening http://127\\.0\\.0\\.1:\\d+/media/evening\\.mp3" ) );
		tap( 0 );
		menu( R.id.share );
		assertEquals( "Listening to Chime", shared() );
	}

	@Test
	public void cachesFromTheContextMenu() throws Exception {
		open();
		AudioCacheService cache = run.service( AudioCacheService.class );
		String uri = ( (PlaylistAdapter) run.list().getAdapter() ).getItem( 1 ).uri;
		pick( 1, 12 );
		assertTrue( "downloaded", run.waitFor( () -> cache.isCached( uri ) ) );
		pick( 1, 19 );
		assertTrue( "deleted", run.waitFor( () -> !cache.isCached( uri ) ) );
		// A download is cancelled while it runs.
		run.hold = new CountDownLatch( 1 );
		pick( 1, 12 );
		assertTrue( run.waitFor( () -> cache.getCacheItem( uri ).state == CacheItem.CacheState.DOWNLOADING ) );
		pick( 1, 13 );
		run.hold.countDown();
		run.hold = null;
		assertTrue( run.waitFor( () -> cache.getCacheItem( uri ).state == CacheItem.CacheState.CANCELLED ) );
		assertFalse( cache.isCached( uri ) );
		pick( 1, 11 );
		assertTrue( "downloaded and playing", run.waitFor( () -> cache.isCached( uri ) && player().isPlaying()
				&& player().getPlaylist().getCurrentIndex() == 1 ) );
	}

	@Test
	public void refreshesItsPlaylist() throws Exception {
		open();
		int before = run.requests;
		menu( R.id.refresh );
		assertTrue( run.waitFor( () -> run.requests > before && run.rows() == 5
				&& Audio331287_PlaylistManager.readStatus( screen ) == PlaylistStatus.SAVED ) );
	}
}
