package com.lorvivex.freekidssongsoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not part of this build: it loads no ad and leaves the
 * ad slot empty, so the screens' calls run.
 */
final class AdHelper {

	private AdHelper() {
	}

	/**
	 * Would load an ad into the screen's ad slot.
	 */
	static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Would refresh the ads when a screen comes back.
	 */
	static void refresh() {
	}
}
