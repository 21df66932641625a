/*
 * Base class for the playlist screens. onCreate asks the subclass to set its layout, then either
 * installs the layout's toolbar as the action bar or hides it. onPostCreate reports that there are
 * no swatch colours and posts the ad-load hook, so subclasses override hooks rather than lifecycle
 * methods. Up navigation and the static ParentChecker both use findParent, which walks the
 * subclass's parent class names. It returns an Intent for the first name that the package manager
 * knows as an activity of this app.
 */
package com.lorvivex.freekidssongsoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of every playlist screen. onCreate sets the screen's layout through its setContentView()
 * hook and puts the layout's toolbar in place of the action bar, so the screen can look up its
 * views right after super.onCreate. Up navigation is offered when one of the screen's parent
 * classes is an activity of this app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set here, before the toolbar lookup, because subclasses read their
		// views right after super.onCreate returns.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// A layout without an R.id.toolbar view skips both branches, so no Up arrow is set up
		// here.
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				setSupportActionBar(toolbar);
				// getSupportActionBar is non-null right after setSupportActionBar.
				// isParentReachable runs findParent, so the arrow shows only when a parent
				// activity resolves.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				toolbar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No artwork gives a colour swatch, so the screen derives its colours from its theme.
		onToolbarSwatchReady(-1, -1);
		// Posting to the decor view defers the ad hook to a later turn of the main thread's queue,
		// after the current lifecycle callbacks have returned.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Sets the screen's layout; called by onCreate before the screen looks up its views.
	 */
	protected abstract void setContentView();

	/**
	 * Shows the title in the toolbar.
	 */
	void setToolbarTitle(int resId) {
		// setTitle reaches the toolbar because onCreate installed it as the support action bar.
		setTitle(resId);
	}

	/**
	 * Finishes the options menu after the screen has inflated its own items. The base adds no
	 * items: no screen asks for the detail-screen items (the flag).
	 */
	boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called once the screen has been laid out, when its ads may load.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called after onCreate with the toolbar's colours; -1 for none.
	 */
	protected void onToolbarSwatchReady(int color, int color2) {
	}

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Class names of the screens Up leads to, first reachable one wins.
	 */
	public abstract String[] getParentClassNamesArray();

	@Override
	public Intent getSupportParentActivityIntent() {
		// Up navigation uses the same lookup as isParentReachable, so the arrow's presence and its
		// target agree.
		return findParent(this);
	}

	// Intent for the first parent class that is an activity of this app, null when there is none
	private static Intent findParent(AndromoActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				// Empty names and the screen's own class are skipped so Up never leads back to the
				// same screen; for example, names {"", own class, X} try only X.
				if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
					continue;
				}
				ComponentName component = new ComponentName(activity, name);
				try {
					// getActivityInfo throws NameNotFoundException for a class not declared as an
					// activity in this package, and that filters out such names; its return value
					// is not needed.
					activity.getPackageManager().getActivityInfo(component, 0);
					return new Intent().setComponent(component);
				} catch (PackageManager.NameNotFoundException e) {
					// Not a screen of this app; try the next one
				}
			}
		}
		// A null names array also ends here, so callers treat it as having no parent.
		return null;
	}

	/**
	 * Tells whether a screen has a parent that Up can lead to.
	 */
	public static class ParentChecker {

		public ParentChecker() {
		}

		/**
		 * The theme names the screen's navigation style; every style uses the toolbar's Up
		 * button, so it does not change the answer.
		 */
		boolean isReachable(Activity activity, String theme) {
			// A screen that is not an AndromoActivity is never reachable, because findParent needs
			// getParentClassNamesArray.
			return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
		}
	}
}
