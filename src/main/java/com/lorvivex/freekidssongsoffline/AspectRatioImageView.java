package com.lorvivex.freekidssongsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that maintains its aspect ratio to fit the image to the bounds of the view (either
 * vertically or horizontally or both).
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 1 of the fill attribute; with bit 2 also set, the image is scaled to fit inside both bounds.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @param context
	 *            The application context.
	 * @param attrs
	 *            A set of attributes from a layout XML file.
	 * @param defStyle
	 *            The default style which will be loaded if no style is
	 *            specified in the XML file.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fill, 0) & 1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fill, 0) & 2) == 2;
		// View.NO_ID means no reference view, and onMeasure then skips the ancestor search.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec)
				- paddingH;
		double height = MeasureSpec.getSize(heightMeasureSpec)
				- paddingV;

		// The reference view is looked up only when a ratio other than 1 is set. Only the nearest
		// ancestor with the matching id is used.
		if (referenceViewId != View.NO_ID
				&& (widthRatio != 1f || heightRatio != 1f)) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A fixed layout size takes precedence, because MATCH_PARENT and
						// WRAP_CONTENT are negative. Example: width 400, ratio 0.5, padding 20
						// gives a cap of 180.
						double refW = (params.width > 0 ? params.width : parent.getMeasuredWidth()) * widthRatio - paddingH;
						double refH = (params.height > 0 ? params.height : parent.getMeasuredHeight()) * heightRatio - paddingV;
						// The reference only shrinks the space. A cap of zero or less is ignored.
						if (refW > 0 && width > refW) {
							width = refW;
							widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width + .5) + paddingH, MeasureSpec.EXACTLY);
						}
						if (refH > 0 && height > refH) {
							height = refH;
							heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height + .5) + paddingV, MeasureSpec.EXACTLY);
						}
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale keeps the whole image inside the box. Example: 200x100 in
					// 300x300 gives min(1.5, 3) = 1.5, so the view is 300x150 plus padding.
					double scale = Math.min(
							Math.abs(width / intrinsicWidth),
							Math.abs(height / intrinsicHeight));
					super.onMeasure(
							MeasureSpec
									.makeMeasureSpec(
											(int) (intrinsicWidth * scale + .5)
													+ paddingH,
											MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (intrinsicHeight * scale + .5)
											+ paddingV,
									MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Height follows the width at the drawable's own ratio, and +.5 rounds to the
					// nearest pixel. The width spec is passed on, capped by the reference view.
					double scaledHeight = width * drawable.getIntrinsicHeight()
							/ intrinsicWidth;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (scaledHeight + .5)
									+ paddingV, MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double scaledWidth = height * drawable.getIntrinsicWidth()
							/ intrinsicHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (scaledWidth + .5)
									+ paddingH, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}
		// Reached with no drawable or an unknown intrinsic size (zero or negative). Default
		// ImageView measuring then applies.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
