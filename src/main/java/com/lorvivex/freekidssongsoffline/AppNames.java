/*
 * Maps screens to their manifest labels by their position in the package's activity list.
 * getNameIndex finds the context's class in that list, and getName turns an index back into a
 * label. Both rebuild the list from the package manager on every call, so an index is meaningful
 * only against the same installed manifest.
 */
package com.lorvivex.freekidssongsoffline;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Names of the app's screens, as their manifest labels, by their index among the app's
 * activities.
 */
final class AppNames {

	private AppNames() {
	}

	/**
	 * Index of the context's screen among the app's activities, -1 when it is none of them.
	 */
	static int getNameIndex(Context context) {
		ActivityInfo[] activities = activities(context);
		for (int i = 0; i < activities.length; i++) {
			// Matching uses the exact runtime class name, so a subclass of a declared activity, or
			// a context that is not an activity, gives -1.
			if (activities[i].name.equals(context.getClass().getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Name of the screen at the index; the app's name for an index that names no screen.
	 */
	static String getName(Context context, int index) {
		ActivityInfo[] activities = activities(context);
		PackageManager pm = context.getPackageManager();
		// An index of -1 from getNameIndex, or any out-of-range value, falls through to the
		// application label.
		if (index >= 0 && index < activities.length) {
			return activities[index].loadLabel(pm).toString();
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}

	private static ActivityInfo[] activities(Context context) {
		try {
			ActivityInfo[] activities = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			// Both failure cases yield an empty array, so callers loop zero times instead of
			// checking for null.
			return activities != null ? activities : new ActivityInfo[0];
		} catch (PackageManager.NameNotFoundException e) {
			return new ActivityInfo[0];
		}
	}
}
