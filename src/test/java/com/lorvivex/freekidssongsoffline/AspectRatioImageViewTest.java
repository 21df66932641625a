/*
 * Robolectric tests of how AspectRatioImageView measures itself. Every view gets a 200 by 100
 * drawable, a 2:1 ratio, and is then measured with chosen specs. One test checks the fill
 * attribute fitting the width, the height or both. The other checks a width ratio taken from a
 * named ancestor, less the view's horizontal padding.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * Builds the view from the given fill value unless a whole attribute set is passed, in which
	 * case fill is ignored.
	 */
	private static AspectRatioImageView view(String fill, AttributeSet extra) {
		AttributeSet attrs = extra != null ? extra
				: Robolectric.buildAttributeSet().addAttribute(R.attr.fill, fill).build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		return view;
	}

	private static void measure(AspectRatioImageView view, int w, int wMode, int h, int hMode) {
		view.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
	}

	@Test
	public void fitsWidthHeightOrBoth() {
		AspectRatioImageView width = view("width", null);
		measure(width, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView height = view("height", null);
		measure(height, 1000, MeasureSpec.AT_MOST, 300, MeasureSpec.EXACTLY);
		// Fitting the height sets the width to 2 × 300 = 600, inside the AT_MOST limit of 1000.
		assertEquals(600, height.getMeasuredWidth());
		assertEquals(300, height.getMeasuredHeight());

		AspectRatioImageView both = view("width|height", null);
		measure(both, 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY);
		assertEquals(300, both.getMeasuredWidth());
		// With both sides fixed at 300, the wide image is bound by the width, so the height
		// shrinks to 300 / 2 = 150 despite the EXACTLY spec.
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void referenceAncestorCapsTheFittedSide() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fill, "width")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.referenceView, "@android:id/list")
				.build();
		AspectRatioImageView view = view(null, attrs);
		view.setPadding(10, 0, 10, 0);
		FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
		reference.setId(android.R.id.list);
		// The reference is never measured here, so the 400 width it caps with comes from these
		// layout params.
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
		reference.addView(view);

		measure(view, 1000, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);

		// 400 * 0.5 - 20 caps the image at 180, so the view is 200 wide and 90 high.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(90, view.getMeasuredHeight());
	}
}
