/*
 * Runs one set-sound request per intent on the IntentService worker thread. onHandleIntent reads
 * the track, its folder and the ringtone type from the extras. It has store copy the bytes to
 * shared storage and register them with MediaStore, then makes the returned uri the default of
 * that type. Any IOException or RuntimeException on the way turns the reply from RINGTONE_SET into
 * ERROR. Either reply is a local broadcast, so only receivers in this process get it.
 */
package com.lorvovo.ayo.nanonano;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (the RingtoneManager type): copies the
 * track (an asset of the playlist's audio folder, a file, or a remote file that the cache holds) to
 * the sounds of that type on shared storage, registers it with MediaStore and makes it the default
 * of that type. It answers with the local broadcast RINGTONE_SET, or ERROR with its message.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super( "SetRingtoneService" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		AudioItem item = intent.getParcelableExtra( "com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_ITEM" );
		String folder = intent.getStringExtra( "com.lorvovo.ayo.nanonano.SetRingtoneService.AUDIO_FOLDER" );
		// A missing type extra means the phone's ringtone.
		int type = intent.getIntExtra( "com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE );
		Intent result = new Intent( "com.lorvovo.ayo.nanonano.SetRingtoneService.RINGTONE_SET" );
		try
		{
			// store runs first, so the default changes only after the file has been written and
			// registered.
			RingtoneManager.setActualDefaultRingtoneUri( this, type, store( item, folder, type ) );
		}
		catch ( IOException | RuntimeException e )
		{
			result = new Intent( "com.lorvovo.ayo.nanonano.SetRingtoneService.ERROR" );
			// String.valueOf turns a missing exception message into the text "null" rather than
			// failing while the error is built.
			result.putExtra( "com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE",
					getString( R.string.unable_to_set_sound, String.valueOf( e.getMessage() ) ) );
		}
		// A receiver's filter must hold every category of the intent, so receivers need the
		// default category to get this reply.
		result.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
	}

	/**
	 * Copies the track to the sounds of its type and registers it: returns its MediaStore uri.
	 */
	private Uri store( AudioItem item, String folder, int type ) throws IOException
	{
		String path = item.uri;
		if ( !item.isAsset() )
		{
			// Read from its file in the screens' cache, else from its uri as a path (a remote file that
			// the cache lacks can't be read).
			AudioCacheMap cache = AudioCacheService.getCacheMap( PlaylistAdapter.CACHE_FILE );
			path = cache != null && cache.isCached( item.uri ) ? cache.getPath( item.uri ) : item.uri;
		}
		else if ( folder != null && folder.length() > 0 )
		{
			// An asset sits under the playlist's audio folder; with no folder, its uri is already
			// the asset path.
			path = folder + "/" + item.uri;
		}
		// The whole track is read into memory before anything is inserted, so a read failure
		// leaves MediaStore untouched.
		byte[] data = InfoLoadingTask.readAll( item.isAsset() ? getAssets().open( path ) : new FileInputStream( path ) );
		// The name comes from the uri, not the resolved path, so a cached copy keeps the track's
		// own file name.
		String name = new File( item.uri ).getName();
		String mimeType = URLConnection.guessContentTypeFromName( name );
		String directory = Environment.DIRECTORY_RINGTONES;
		String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		// Ringtone is the default; TYPE_NOTIFICATION and TYPE_ALARM each pick their own public
		// directory and MediaStore flag column.
		if ( type == RingtoneManager.TYPE_NOTIFICATION )
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		}
		else if ( type == RingtoneManager.TYPE_ALARM )
		{
			directory = Environment.DIRECTORY_ALARMS;
			kind = MediaStore.Audio.AudioColumns.IS_ALARM;
		}
		ContentValues values = new ContentValues();
		values.put( MediaStore.MediaColumns.TITLE, item.title );
		// A name whose type can't be guessed is stored as audio/mpeg.
		values.put( MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg" );
		values.put( kind, true );
		ContentResolver resolver = getContentResolver();
		Uri uri;
		OutputStream out;
		// From Android 10 (Q), MediaStore creates the file, places it by RELATIVE_PATH and hands
		// back a stream to it. Before that, the file is written directly in the public directory
		// and its path goes in the DATA column.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
		{
			values.put( MediaStore.MediaColumns.DISPLAY_NAME, name );
			values.put( MediaStore.MediaColumns.RELATIVE_PATH, directory );
			uri = resolver.insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
			out = resolver.openOutputStream( uri );
		}
		else
		{
			File file = new File( Environment.getExternalStoragePublicDirectory( directory ), name );
			// The public directory may not exist yet.
			file.getParentFile().mkdirs();
			values.put( MediaStore.MediaColumns.DATA, file.getPath() );
			uri = resolver.insert( MediaStore.Audio.Media.getContentUriForPath( file.getPath() ), values );
			out = new FileOutputStream( file );
		}
		try
		{
			out.write( data );
		}
		finally
		{
			// Closed even when write throws, so the stream is never left open.
			out.close();
		}
		return uri;
	}
}
