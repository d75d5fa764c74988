package com.lorvovo.ayo.nanonano;

/**
 * Attribute arrays read by the custom views, indexed as the views read them.
 */
final class ViewAttrs
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
