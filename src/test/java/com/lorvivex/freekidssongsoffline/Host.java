/*
 * Stands in for the Android host in Robolectric tests. bind creates real service instances,
 * registers their binders and remembers each in bound for the current application.
 * runStartedServices then drains the queue of started intents. It sends those for a bound class to
 * that instance, builds a fresh instance for the rest, and idles the main looper after each. A
 * test that binds must call destroyBound at its end. The remaining helpers drive screens: reading
 * the track list's visible rows, opening and picking from a row's context menu, tapping, and
 * checks shared by several screen tests.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Does the host's part in tests: runs started services, binds real services, idles the main looper. */
final class Host {
	/** The running instance of each service that Host.bind created in this test's application. */
	private static final Map<Class<?>, Service> bound = new HashMap<>();
	/**
	 * The application the entries of bound were made in; each test gets a new application, so
	 * entries from another are ignored and later cleared.
	 */
	private static Application boundApp;

	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs every started service (and what those start) as Android would, then idles. A service
	 * that Host.bind created gets its intents on that running instance; Robolectric also lists
	 * bind intents among the started ones, and those without an action are passed over there.
	 */
	@SuppressWarnings("unchecked")
	static void runStartedServices() throws Exception {
		Intent intent;
		// Start ids rise with each delivery, starting again at 1 on each call.
		int startId = 1;
		// Services started while this runs join the same queue and are handled in this loop too.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// A service bound in an earlier test's application is never reused.
			Service service = boundApp == app() ? bound.get(cls) : null;
			if (service != null) {
				// A bind intent has no action and is skipped; only commands reach the bound
				// instance.
				if (intent.getAction() != null) {
					service.onStartCommand(intent, 0, startId++);
				}
				idle();
				continue;
			}
			// Otherwise each intent gets a new instance, created but never destroyed here.
			service = Robolectric.buildService(cls, intent).create().get();
			if (service instanceof IntentService) {
				// The handler is called directly on this thread; getDeclaredMethod needs the class
				// itself to declare onHandleIntent, or it throws.
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, startId++);
			}
			idle();
		}
		// Idles once more, also for a queue that was empty from the start.
		idle();
	}

	/**
	 * Creates the real service and hands its binder to whoever binds to it: to a bind by its plain
	 * intent (no action), and, when it is the first service bound, to every other bind
	 * (Robolectric tells binds apart by the whole intent, not by the service it names).
	 */
	static <T extends Service> T bind(Class<T> cls) {
		Intent intent = new Intent(app(), cls);
		T service = Robolectric.buildService(cls, intent).create().get();
		// A new application makes the old entries stale, so the map is cleared before this one
		// goes in; a size of 1 below then means the first service bound in this application.
		if (boundApp != app()) {
			bound.clear();
			boundApp = app();
		}
		bound.put(cls, service);
		ComponentName name = new ComponentName(app(), cls);
		IBinder binder = service.onBind(intent);
		// Binds by this exact intent get the binder.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
		if (bound.size() == 1) {
			shadowOf(app()).setComponentNameAndServiceForBindService(name, binder);
		}
		return service;
	}

	/**
	 * Ends the services Host.bind created, as Android does when the app goes; their receivers
	 * would otherwise take the next test's local broadcasts.
	 */
	static void destroyBound() {
		for (Service service : bound.values()) {
			service.onDestroy();
		}
		bound.clear();
	}

	/** The titles a screen's track list shows. */
	static List<String> rows(Activity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		// Only attached children are read, so rows scrolled off screen are left out.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/** Long-presses a row of a screen's track list, picks the context-menu item of that title, idles. */
	static void pickFromRowMenu(Activity screen, int row, String title) {
		AlertDialog menu = openRowMenu(screen, row);
		// indexOf gives -1 for a missing title, turned into a clear failure.
		int item = titles(menu).indexOf(title);
		if (item < 0) {
			throw new AssertionError("no menu item " + title);
		}
		shadowOf(menu).clickOnItem(item);
		idle();
	}

	/** Long-presses a row of a screen's track list and gives the titles its context menu offers, then closes it. */
	static List<String> rowMenu(Activity screen, int row) {
		AlertDialog menu = openRowMenu(screen, row);
		List<String> titles = titles(menu);
		menu.dismiss();
		idle();
		return titles;
	}

	private static AlertDialog openRowMenu(Activity screen, int row) {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		// The newest dialog is taken to be the menu the long press opened.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<String> titles(AlertDialog menu) {
		ListAdapter items = menu.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			// Each adapter entry is a MenuItem; its title is what the menu shows.
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		}
		return titles;
	}

	/** Taps a view of the screen, then runs the services that started. */
	static void tap(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		runStartedServices();
	}

	/** Taps a row of the screen's track list, then runs the services that started. */
	static void tapRow(Activity screen, int row) throws Exception {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
		runStartedServices();
	}

	/** The text of the share the screen last started. */
	static String sharedText(Activity screen) {
		// Consumes the next started activity, which must be a send intent.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Lets or stops the app changing system settings (the WRITE_SETTINGS special access). */
	static void allowWriteSettings(boolean allowed) {
		AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
		// The mode is set for this app's package and uid; denial uses MODE_ERRORED.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Asks for the second row's track info and recreates the screen before its tags are read;
	 * Android then shows the wait dialog again before the list is loaded. Returns the title that
	 * the track-info dialog shows.
	 */
	static String trackInfoAfterARotationMidLookup(ActivityController<? extends Activity> screen) throws Exception {
		// Tasks submitted now are dropped, so the lookup the menu pick starts never finishes
		// before the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		pickFromRowMenu(screen.get(), 1, "Track info");
		screen.recreate();
		// Restored before the new instance's work, which then runs at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen.get().showDialog(3);
		runStartedServices();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
	}

	/**
	 * Taps the shuffle button until the rows show a new order, then taps the first row: the track
	 * that plays is the one that row shows.
	 */
	static void shuffledRowPlaysWhatItShows(Activity screen, AudioService service) throws Exception {
		List<String> before = rows(screen);
		// Up to 40 taps; if the order never changes, the assertion after the loop fails.
		for (int i = 0; i < 40 && rows(screen).equals(before); i++) {
			tap(screen, R.id.indicator_shuffle);
		}
		assertNotEquals(before, rows(screen));
		tapRow(screen, 0);
		assertEquals(rows(screen).get(0), service.getCurrentItem().title);
	}

	/** Saves a screen's playlist file with 40 tracks, "Song 1" to "Song 40", all of the given asset. */
	static void saveLongPlaylist(String id, String name, String fileName, String asset) throws IOException {
		// Every track is the same asset, and titles count from 1, so index i holds Song i+1.
		String[] files = new String[40];
		String[] titles = new String[40];
		for (int i = 0; i < 40; i++) {
			files[i] = asset;
			titles[i] = "Song " + (i + 1);
		}
		Playlist list = new Playlist.PlaylistBuilder(id, name).addTracks(files, titles, null, null).build();
		new Playlist.PlaylistFile(list).save(app(), fileName);
	}

	/**
	 * On a list longer than the screen: "Go to current track" shows a toast while nothing plays;
	 * once a far row plays and the list is back at its top, it brings that row onto the screen.
	 */
	static void goToCurrentTrackShowsItsRow(Activity screen, int row) throws Exception {
		String noCurrentTrack = screen.getString(R.string.no_current_track);
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(noCurrentTrack, ShadowToast.getTextOfLatestToast());
		// Reset so the later check sees only toasts shown after a track plays.
		ShadowToast.reset();

		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(row);
		idle();
		// Scrolling and idling lay the far row out, so its view holder exists to be clicked.
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		runStartedServices();
		list.scrollToPosition(0);
		idle();
		// Rows count from 0 and titles from 1, so row 30 shows Song 31.
		String title = "Song " + (row + 1);
		// Back at the top, the far row is no longer attached, so rows doesn't list it.
		assertFalse(rows(screen).contains(title));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		idle();
		assertTrue(rows(screen).contains(title));
		assertFalse(ShadowToast.showedToast(noCurrentTrack));
	}
}
