package com.lorvovo.ayo.nanonano;

/**
 * What a LiveStreamInfoTask answers, on the main thread. The html is the status page's text, or
 * null when none was read; the task is given no AudioItem, so item is null.
 */
public interface LiveStreamInfoApi
{
	/**
	 * info is ShoutcastInfo.empty() when the page holds no station data.
	 */
	void onLiveStreamInfoLoaded( String html, AudioItem item, ShoutcastInfo info );

	void onLiveStreamInfoCancelled( String html, AudioItem item );

	void onLiveStreamInfoException( Exception e, String html, AudioItem item );
}
