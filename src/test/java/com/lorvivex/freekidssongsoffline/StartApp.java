package com.lorvivex.freekidssongsoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * README's Start command (not part of the tests): starts the app's launcher screens as Android's
 * launcher would, lets each settle and prints what it shows.
 *
 *     mvn -q test -Dtest=StartApp [-Dscreen=Audio540731]
 */
@RunWith(RobolectricTestRunner.class)
// A phone of today's size, tall enough for a whole list under the player controls
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		PackageManager pm = Host.app().getPackageManager();
		// Android creates a bound service when a screen binds it. Robolectric hands one binder to
		// every bindService, so it is the binder of the one service the screens bind.
		Host.bind(AudioService.class);
		String only = System.getProperty("screen");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(Host.app().getPackageName());
		List<ResolveInfo> screens = pm.queryIntentActivities(launcher, 0);
		for (ResolveInfo screen : screens) {
			String name = screen.activityInfo.name;
			if (only != null && !name.endsWith("." + only)) {
				continue;
			}
			Class<? extends Activity> cls;
			try {
				cls = Class.forName(name).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				System.out.println("== " + name + ": not in the build yet");
				continue;
			}
			Intent intent = new Intent(launcher).setClassName(Host.app(), name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			Host.runStartedServices();
			Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
			CharSequence title = toolbar != null ? toolbar.getTitle() : activity.getTitle();
			System.out.println("== " + cls.getSimpleName() + ": " + title);
			List<String> rows = Host.rows(activity);
			for (int i = 0; i < rows.size(); i++) {
				System.out.println("  " + (i + 1) + ". " + rows.get(i));
			}
		}
	}
}
