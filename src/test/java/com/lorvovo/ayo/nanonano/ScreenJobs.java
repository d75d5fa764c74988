package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The jobs of a screen that the launcher opens from its menu, run as its user does. Each screen
 * does them in its own code; the run (services, loopback content) is LauncherRun's.
 */
public abstract class ScreenJobs {
	final LauncherRun run = new LauncherRun();
	Activity screen;
	ActivityController<? extends Activity> launcher;

	abstract Class<? extends Activity> screenClass();

	/** Closes the launcher too; the run closes the screen and the services. */
	@After
	public void end() {
		if ( launcher != null && launcher != run.controller ) {
			launcher.pause().stop().destroy();
		}
		run.end();
	}

	/** Starts the launcher and picks this screen in its menu. */
	void open() throws Exception {
		run.start();
		launcher = run.controller;
		Menu menu = new MenuBuilder( launcher.get() );
		launcher.get().onCreateOptionsMenu( menu );
		for ( int i = 0; i < menu.size(); i++ ) {
			Intent intent = menu.getItem( i ).getIntent();
			if ( intent != null && screenClass().getName().equals( intent.getComponent().getClassName() ) ) {
				launcher.get().startActivity( intent );
			}
		}
		run.controller = Robolectric.buildActivity( screenClass(), shadowOf( run.app ).getNextStartedActivity() ).setup();
		screen = run.controller.get();
		assertTrue( "the list fills", run.waitFor( () -> run.rows() >= 5 ) );
	}

	String text( int id ) {
		return String.valueOf( ( (TextView) screen.findViewById( id ) ).getText() );
	}

	AudioService player() {
		return run.service( AudioService.class );
	}

	void click( int id ) {
		screen.findViewById( id ).performClick();
		run.settle();
	}

	void menu( int id ) {
		shadowOf( screen ).clickMenuItem( id );
		run.settle();
	}

	View row( int position ) {
		return run.list().findViewHolderForAdapterPosition( position ).itemView;
	}

	/** Long-presses a row and picks the item of the group in the context menu it shows. */
	void pick( int position, int group ) {
		ContextMenuBuilder menu = new ContextMenuBuilder( screen );
		row( position ).createContextMenu( menu );
		for ( int i = 0; i < menu.size(); i++ ) {
			if ( menu.getItem( i ).getGroupId() == group ) {
				screen.onContextItemSelected( menu.getItem( i ) );
				run.settle();
				return;
			}
		}
		fail( "row " + position + " offers no item of group " + group );
	}

	/** The text of a view in the dialog shown last. */
	String dialogText( int id ) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById( id ) != null
				? String.valueOf( ( (TextView) dialog.findViewById( id ) ).getText() ) : "";
	}

	@Test
	public void playsWithItsControls() throws Exception {
		open();
		row( 1 ).performClick();
		assertTrue( run.waitFor( () -> player().isPlaying() && text( R.id.track_title ).contains( "Evening" ) ) );
		assertEquals( 1, player().getPlaylist().getCurrentIndex() );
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
		assertTrue( player().getCurrentPosition() >= 60000 );
		assertEquals( "1:00", text( R.id.time_current ) );
		menu( R.id.stop );
		assertTrue( player().isStopped() );
	}

	@Test
	public void keepsShuffleAndRepeat() throws Exception {
		open();
		click( R.id.indicator_shuffle );
		click( R.id.indicator_repeat );
		menu( R.id.repeat_mode_single );
		run.controller.recreate();
		screen = run.controller.get();
		run.settle();
		row( 0 ).performClick();
		assertTrue( run.waitFor( () -> player().isPlaying() ) );
		assertEquals( Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode() );
		assertEquals( Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode() );
		assertEquals( "ONE_TRACK", screen.getSharedPreferences( "com.lorvovo.ayo.nanonano.AudioActivity", Context.MODE_PRIVATE )
				.getString( "REPEAT_MODE", null ) );
	}

	@Test
	public void showsTrackInfo() throws Exception {
		open();
		pick( 0, 6 );
		assertTrue( run.waitFor( () -> dialogText( R.id.title_text ).equals( "Chime" ) ) );
		assertEquals( "nanonano", dialogText( R.id.artist_text ) );
		assertEquals( "2026", dialogText( R.id.year_text ) );
		// Robolectric's showDialog prepares a dialog only when it creates it.
		screen.removeDialog( 2 );
		pick( 2, 6 );
		assertTrue( run.waitFor( () -> dialogText( R.id.title_text ).contains( "Loopback Trio - Night" ) ) );
		assertTrue( dialogText( R.id.shoutcast_text ).contains( "128" ) );
	}

	@Test
	public void setsRingtoneOnceStorageIsGranted() throws Exception {
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		open();
		pick( 0, 1 );
		assertTrue( shadowOf( run.app ).getNextStartedActivity().getAction().endsWith( "REQUEST_PERMISSIONS" ) );
		shadowOf( run.app ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		screen.onRequestPermissionsResult( 1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED } );
		assertTrue( run.waitFor( () -> RingtoneManager.getActualDefaultRingtoneUri( screen, RingtoneManager.TYPE_RINGTONE ) != null ) );
	}

	@Test
	public void sharesATrackAndWhatPlays() throws Exception {
		open();
		pick( 1, 4 );
		assertTrue( shadowOf( run.app ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ).contains( "Evening" ) );
		row( 3 ).performClick();
		assertTrue( run.waitFor( () -> player().isPlaying() ) );
		menu( R.id.share );
		Intent share = shadowOf( run.app ).getNextStartedActivity();
		String text = share.hasExtra( Intent.EXTRA_INTENT ) ? ( (Intent) share.getParcelableExtra( Intent.EXTRA_INTENT ) ).getStringExtra( Intent.EXTRA_TEXT )
				: share.getStringExtra( Intent.EXTRA_TEXT );
		assertTrue( text, text.contains( "Morning" ) && text.contains( "http://127.0.0.1" ) );
	}

	@Test
	public void cachesFromTheContextMenu() throws Exception {
		open();
		String uri = ( (PlaylistAdapter) run.list().getAdapter() ).getItem( 1 ).uri;
		AudioCacheService cache = run.service( AudioCacheService.class );
		pick( 1, 12 );
		assertTrue( "downloaded", run.waitFor( () -> cache.isCached( uri ) ) );
		pick( 1, 19 );
		assertTrue( "deleted", run.waitFor( () -> !cache.isCached( uri ) ) );
		pick( 1, 11 );
		assertTrue( "downloaded and playing", run.waitFor( () -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 1 ) );
	}

	@Test
	public void refreshesItsPlaylist() throws Exception {
		open();
		int before = run.requests;
		menu( R.id.refresh );
		assertTrue( run.waitFor( () -> run.requests > before && run.rows() == 5
				&& screen.getFileStreamPath( screenClass().getSimpleName() + "_playlist.json" ).exists() ) );
	}
}
