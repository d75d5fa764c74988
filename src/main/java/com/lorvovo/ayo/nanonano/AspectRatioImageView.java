/*
 * Sizes an ImageView so its box follows the drawable's aspect ratio, optionally capped by a
 * fraction of a chosen ancestor view's size. The constructor reads the ratio flags, ancestor id
 * and fractions from XML attributes once. onMeasure takes the space offered by the measure specs
 * minus padding and shrinks it to the ancestor cap when one applies. It then turns the drawable's
 * intrinsic proportions into EXACTLY specs for ImageView's own measuring. Without a drawable, a
 * usable intrinsic size or a ratio flag, the incoming specs pass through unchanged.
 */
package com.lorvovo.ayo.nanonano;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * -1 means no ancestor cap; any other value is the id of an ancestor whose size, scaled by
	 * widthRatio and heightRatio, bounds this view.
	 */
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}

	public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		TypedArray ta = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
		// The aspectRatio attribute is a bit mask: 1 keeps the width and derives the height, 2
		// keeps the height and derives the width, 3 fits the drawable inside both, and the default
		// 0 turns ratio sizing off.
		useWidthRatio = ( ta.getInt( R.styleable.AspectRatioImageView_aspectRatio, 0 ) & 1 ) == 1 ;
		useHeightRatio = ( ta.getInt( R.styleable.AspectRatioImageView_aspectRatio, 0 ) & 2 ) == 2 ;
		ratioParentId = ta.getResourceId( R.styleable.AspectRatioImageView_ratioParent, -1 );
		widthRatio = ta.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f );
		heightRatio = ta.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f );

		ta.recycle();
	}

	@Override
	protected void onMeasure( int widthSpec, int heightSpec )
	{
		final int widthMode = MeasureSpec.getMode( widthSpec );
		final int heightMode = MeasureSpec.getMode( heightSpec );
		final int widthSize = MeasureSpec.getSize( widthSpec );
		final int heightSize = MeasureSpec.getSize( heightSpec );

		final int hPadding =  getPaddingLeft() + getPaddingRight();
		final int vPadding =  getPaddingTop() + getPaddingBottom();

		// Padding is taken off first so the ratio maths works on content size only; it is added
		// back when the specs are rebuilt.
		double measuredWidth = MeasureSpec.getSize( widthSpec ) - hPadding;
		double measuredHeight = MeasureSpec.getSize( heightSpec ) - vPadding;

		// The ancestor search runs only when an id is set and at least one fraction differs from
		// 1.0, so with both at 1.0 no cap applies.
		if ( ratioParentId != -1 && ( widthRatio != 1.0 || heightRatio != 1.0 ) )
		{
			// Traverse up the view hierarchy and find the parent view; the window root above the
			// top view is no View, and ends the search
			ViewParent parent = getParent();
			while ( parent instanceof View )
			{
				View view = (View) parent;
				if ( view.getId() == ratioParentId )
				{
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if ( lp != null )
					{
						double parentWidth = 0;
						double parentHeight = 0;

						// A positive layout size wins; MATCH_PARENT and WRAP_CONTENT are negative
						// constants, so they fall back to the ancestor's measured size, which is 0
						// if it hasn't been measured yet.
						if ( lp.width > 0 )
						{
							parentWidth = lp.width;
						}
						else
						{
							parentWidth = view.getMeasuredWidth();
						}
						// For example, a 1000 px wide ancestor with widthRatio 0.5 and 20 px of
						// horizontal padding gives a cap of 480.
						double constrainedParentWidth = ( parentWidth * widthRatio ) - hPadding;

						if ( lp.height > 0 )
						{
							parentHeight = lp.height;
						}
						else
						{
							parentHeight = view.getMeasuredHeight();
						}
						double constrainedParentHeight = ( parentHeight * heightRatio ) - vPadding;

						// Adjust width and height to fit within these max sizes
						if ( constrainedParentWidth > 0 && measuredWidth > constrainedParentWidth )
						{
							measuredWidth = constrainedParentWidth;
						}
						if ( constrainedParentHeight > 0 && measuredHeight > constrainedParentHeight )
						{
							measuredHeight = constrainedParentHeight;
						}
					}
					// Found the ratio parent; stop now
					break;
				}
				parent = view.getParent();
			}
		}

		// Work out final size based on the drawable's aspect ratio
		Drawable drawable = getDrawable();
		if ( drawable != null )
		{
			// With both flags the drawable is scaled by the smaller factor so it fits both sides:
			// 400x300 content space and a 200x200 drawable give factors 2.0 and 1.5, so the view
			// becomes 300x300 plus padding.
			if ( useWidthRatio && useHeightRatio )
			{
				double iWidth = drawable.getIntrinsicWidth();
				double iHeight = drawable.getIntrinsicHeight();
				if (iWidth > 0 && iHeight > 0)
				{
					double ratioWidth = Math.abs( measuredWidth / iWidth );
					double ratioHeight = Math.abs( measuredHeight / iHeight );
					double ratio = Math.min( ratioWidth, ratioHeight );
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					widthSpec = MeasureSpec.makeMeasureSpec( (int) ( ( ratio * iWidth ) + 0.5 ) + hPadding, MeasureSpec.EXACTLY );
					heightSpec = MeasureSpec.makeMeasureSpec( (int) ( ( ratio * iHeight ) + 0.5 ) + vPadding, MeasureSpec.EXACTLY );
					super.onMeasure( widthSpec, heightSpec );
				}
				else
				{
					// Don't know how to scale using a ratio; let image view figure it out
					super.onMeasure( widthSpec, heightSpec );
				}
			}
			else
			{
				if ( useWidthRatio )
				{
					double iWidth = drawable.getIntrinsicWidth();
					if ( iWidth > 0 )
					{
						// The width spec stays as offered and the height becomes width times
						// height/width of the drawable: 300 px of content width and a 600x400
						// drawable give 200, plus vertical padding.
						heightSpec = MeasureSpec.makeMeasureSpec( (int) ( 0.5 + measuredWidth * drawable.getIntrinsicHeight( ) / iWidth ) + vPadding, MeasureSpec.EXACTLY );
						super.onMeasure( widthSpec, heightSpec );
					}
					else
					{
						// No width; let the image view handle it
						super.onMeasure( widthSpec, heightSpec );
					}
				}
				else
				{
					if ( useHeightRatio )
					{
						double iHeight = drawable.getIntrinsicHeight();
						if ( iHeight > 0 )
						{
							// Mirror of the width case: the height spec stays and the width is
							// derived, so 200 px of content height and a 600x400 drawable give 300
							// plus horizontal padding.
							widthSpec = MeasureSpec.makeMeasureSpec( (int) ( 0.5 + measuredHeight * drawable.getIntrinsicWidth( ) / iHeight ) + hPadding, MeasureSpec.EXACTLY );
							super.onMeasure( widthSpec, heightSpec );
						}
						else
						{
							// No height; let the image view handle it
							super.onMeasure( widthSpec, heightSpec );
						}
					}
					else {
						// No ratio; let the image view handle it
						super.onMeasure( widthSpec, heightSpec );
					}
				}
			}
		}
		else
		{
			// No drawable? Not much we can do...
			super.onMeasure( widthSpec, heightSpec );
		}
	}


}
