package com.lorvovo.ayo.nanonano;

/**
 * What an AssetInfoTask or LocalInfoTask answers, on the main thread. file is the path that a
 * LocalInfoTask read (null for an asset); the task is given no AudioItem, so item is null.
 */
public interface InfoApi
{
	/**
	 * tags is null when the file holds no tags.
	 */
	void onInfoLoaded( String file, AudioItem item, TrackTags tags );

	void onInfoCancelled( String file, AudioItem item );

	void onInfoException( Exception e, String file, AudioItem item );
}
