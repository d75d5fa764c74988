/*
 * Checks how AspectRatioImageView measures a 150x100 drawable under an AT_MOST 300x300 spec, for
 * each aspectRatio mode and with a width cap taken from an ancestor. measure builds the
 * attributes, nests the view in a FrameLayout that carries the android list id and 400x200 layout
 * params, and measures it. The expected sizes follow from the drawable's 3:2 ratio.
 */
package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();

	/** A view with the given attributes, showing a 150x100 drawable, measured in a 300x300 box. */
	private AspectRatioImageView measure( String mode, String widthRatio, String heightRatio )
	{
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		if ( mode != null ) builder.addAttribute( R.attr.aspectRatio, mode );
		if ( widthRatio != null ) builder.addAttribute( R.attr.widthRatio, widthRatio );
		if ( heightRatio != null ) builder.addAttribute( R.attr.heightRatio, heightRatio );
		// The view looks for the ancestor named here; the box below carries that id.
		builder.addAttribute( R.attr.ratioParent, "@android:id/list" );
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView( activity, attrs );
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth( 150 );
		drawable.setIntrinsicHeight( 100 );
		view.setImageDrawable( drawable );
		FrameLayout box = new FrameLayout( activity );
		box.setId( android.R.id.list );
		box.setLayoutParams( new ViewGroup.LayoutParams( 400, 200 ) );
		box.addView( view );
		view.measure( View.MeasureSpec.makeMeasureSpec( 300, View.MeasureSpec.AT_MOST ),
				View.MeasureSpec.makeMeasureSpec( 300, View.MeasureSpec.AT_MOST ) );
		return view;
	}

	@Test
	public void sizesItselfFromTheDrawableRatio()
	{
		// One side driven: the other side is forced from the available size of the driving one.
		assertEquals( 200, measure( "width", null, null ).getMeasuredHeight() );
		// In height mode, 300 high gives 300 * 150 / 100 = 450 wide, beyond the 300 limit.
		assertEquals( 450, measure( "height", null, null ).getMeasuredWidth() );

		AspectRatioImageView both = measure( "width|height", null, null );
		// With both, the drawable fits into 300x300 as 300x200.
		assertEquals( 300, both.getMeasuredWidth() );
		assertEquals( 200, both.getMeasuredHeight() );
	}

	@Test
	public void isCappedByItsAncestor()
	{
		// The ancestor is 400x200: half its width caps the content at 200 px, so 200x133.
		AspectRatioImageView capped = measure( "width|height", "0.5", null );
		assertEquals( 200, capped.getMeasuredWidth() );
		// 200 * 100 / 150 = 133.3, which comes out as 133.
		assertEquals( 133, capped.getMeasuredHeight() );

		// Shown in a window that has no view with that id: nothing caps it.
		View box = (View) capped.getParent();
		box.setId( View.NO_ID );
		activity.setContentView( box );
		capped.measure( View.MeasureSpec.makeMeasureSpec( 300, View.MeasureSpec.AT_MOST ),
				View.MeasureSpec.makeMeasureSpec( 300, View.MeasureSpec.AT_MOST ) );
		// Only the 300 spec now limits the width.
		assertEquals( 300, capped.getMeasuredWidth() );
	}
}
