/*
 * Small static helpers that read single theme attributes and mix packed ARGB colours. The
 * attribute readers fetch a one-entry TypedArray, read index 0 and recycle it before returning.
 * getControlColor and getThemeValue build on getAttrColor, and getThemeValue first lays a theme
 * over the context with wrapTheme.
 */
package com.lorvivex.freekidssongsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from themes.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * Resource the theme attribute points at, 0 when unset.
	 */
	static int getAttrResourceId(Context context, int attr) {
		// The array must be recycled once read; the int is taken out first, so recycling cannot
		// change the returned value.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/**
	 * Colour the theme attribute gives, 0 when unset.
	 */
	static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The context with the theme applied on top of its own.
	 */
	static Context wrapTheme(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * Primary text colour of the context's theme, the colour controls are drawn in.
	 */
	static int getControlColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The colour dimmed by the theme's disabled alpha.
	 */
	static int getInactiveColor(Context context, int color) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Only the alpha byte changes: 0xFF202020 with a disabled alpha of 0.5 gives round(127.5)
		// = 128, so 0x80202020. A theme without the attribute uses 0.5.
		return (color & 0x00ffffff) | (Math.round(Color.alpha(color) * alpha) << 24);
	}

	/**
	 * Text colour of the given theme.
	 */
	static int getThemeValue(Context context, int themeRes) {
		return getControlColor(wrapTheme(context, themeRes));
	}

	/**
	 * Black or white, whichever stands out against the colour.
	 */
	static int getContrastColor(int color) {
		// The weighted luma stays within 0 to 255 and ignores alpha: yellow (255, 255, 0) gives
		// 225 and black, grey 128 gives 128 and black, grey 127 gives white.
		int luma = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
		return luma > 127 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The top colour laid over the base colour by its alpha.
	 */
	static int blendColor(int top, int base) {
		float a = Color.alpha(top) / 255f;
		float b = 1 - a;
		// Source-over mix: 0x80FF0000 over opaque white gives a = 128/255, alpha 128 + 127 = 255,
		// red 255, green and blue 127, so 0xFFFF7F7F.
		return Color.argb(Math.round(255 * a + Color.alpha(base) * b),
				Math.round(Color.red(top) * a + Color.red(base) * b),
				Math.round(Color.green(top) * a + Color.green(base) * b),
				Math.round(Color.blue(top) * a + Color.blue(base) * b));
	}
}
