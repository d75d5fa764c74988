/*
 * Checks that SetRingtoneService turns a track into a new default sound for each ringtone type,
 * both from a local file and from a remote URL that the audio cache holds. It also checks that an
 * uncached remote track gives an error and leaves the old default in place. Each request runs
 * onHandleIntent directly, and the service's local broadcast reply is captured as text.
 */
package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Prefix of the service's extras and reply actions; answers drop it, so an action reads
	 * RINGTONE_SET or ERROR.
	 */
	private static final String P = "com.lorvovo.ayo.nanonano.SetRingtoneService.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> answers = new ArrayList<>();

	/** Sets the item as the sound of that type, as a screen asks for it, and gives the answer. */
	private String set( AudioItem item, int type )
	{
		Intent intent = new Intent( context, SetRingtoneService.class );
		intent.putExtra( P + "AUDIO_ITEM", item );
		intent.putExtra( P + "AUDIO_FOLDER", "audio" );
		intent.putExtra( P + "RINGTONE_TYPE", type );
		answers.clear();
		// setupService creates the service, and onHandleIntent then runs synchronously on this
		// thread.
		Robolectric.setupService( SetRingtoneService.class ).onHandleIntent( intent );
		// The reply is a local broadcast, delivered only when the main looper runs.
		shadowOf( Looper.getMainLooper() ).idle();
		// Throws if the service sent no reply.
		return answers.get( 0 );
	}

	@Test
	public void trackBecomesTheDefaultRingtoneNotificationSoundAndAlarm() throws Exception
	{
		IntentFilter filter = new IntentFilter( P + "RINGTONE_SET" );
		filter.addAction( P + "ERROR" );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( context ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				String message = intent.getStringExtra( "com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE" );
				// e.g. an ERROR with a message gives "ERROR " followed by the message.
				answers.add( intent.getAction().substring( P.length() ) + ( message != null ? " " + message : "" ) );
			}
		}, filter );
		File track = folder.newFile( "morning.mp3" );
		try ( FileOutputStream out = new FileOutputStream( track ) )
		{
			out.write( new byte[] { (byte)0xff, (byte)0xfb, 0x10, 0 } );
		}
		// The notification sound is a remote track that the cache holds.
		AudioItem remote = new AudioItem( "http://127.0.0.1:8080/media/morning.mp3", "Morning", "", AudioItem.Type.URL );
		AudioCacheMap cache = new AudioCacheMap( null );
		// cacheDir is static, so it points every cache map at the temporary folder.
		AudioCacheMap.cacheDir = folder.getRoot().getPath();
		// Maps the remote URL to the local track and marks it cached, so there is a file to copy
		// for it.
		cache.setPath( remote.uri, track.getPath() );
		cache.setCached( remote.uri, true );
		// Registered statically, so it is cleared again at the end to keep it from later tests.
		AudioCacheService.registerCacheMap( "audio_cache.dat", cache );
		AudioItem local = new AudioItem( track.getPath(), "Morning", "", AudioItem.Type.FILE );
		AudioItem[] items = { local, remote, local };
		// Paired by index with items: ringtone and alarm come from the local file, the
		// notification from the cache.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		HashSet<Uri> defaults = new HashSet<>();
		for ( int i = 0; i < 3; i++ )
		{
			assertNull( RingtoneManager.getActualDefaultRingtoneUri( context, types[i] ) );
			assertEquals( "RINGTONE_SET", set( items[i], types[i] ) );
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri( context, types[i] );
			assertEquals( "audio/mpeg", context.getContentResolver().getType( sound ) );
			defaults.add( sound );
		}
		// Three distinct URIs: even the same local file gets its own entry per type.
		assertEquals( 3, defaults.size() );

		// A remote track that the cache doesn't hold can't be copied, and the default stays.
		cache.setCached( remote.uri, false );
		assertTrue( set( remote, RingtoneManager.TYPE_ALARM ).startsWith( "ERROR Unable to set the sound: " ) );
		// The alarm still points at one of the URIs set above.
		assertTrue( defaults.contains( RingtoneManager.getActualDefaultRingtoneUri( context, RingtoneManager.TYPE_ALARM ) ) );
		AudioCacheService.registerCacheMap( "audio_cache.dat", null );
	}
}
