/*
 * Callback through which the tag-reading tasks deliver what they found.
 */
package com.lorvovo.ayo.nanonano;

/**
 * Takes the tags that an AssetInfoTask or LocalInfoTask read; null when the file holds none or
 * could not be read.
 */
public interface TagListener
{
	void onTrackTags( TrackTags tags );
}
