package com.lorvivex.freekidssongsoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the host's part in tests: runs started services, binds real services, idles the main looper. */
final class Host {
	/** Services made by bind(). A service exists once on Android, so intents started for their class go to them. */
	private static final List<Service> boundServices = new ArrayList<>();

	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every started service (and what those start) as Android would, then idles. */
	@SuppressWarnings("unchecked")
	static void runStartedServices() throws Exception {
		Intent intent;
		int startId = 1;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = boundService(cls);
			if (service == null) {
				service = Robolectric.buildService(cls, intent).create().get();
			}
			if (service instanceof IntentService) {
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, startId++);
			}
			idle();
		}
		idle();
	}

	/** Creates the real service and hands its binder to whoever binds to it. */
	static <T extends Service> T bind(Class<T> cls) {
		Intent intent = new Intent(app(), cls);
		T service = Robolectric.buildService(cls, intent).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), service.onBind(intent));
		boundServices.add(service);
		return service;
	}

	private static Service boundService(Class<?> cls) {
		for (Service service : boundServices) {
			if (service.getClass() == cls && service.getApplication() == app()) {
				return service;
			}
		}
		return null;
	}
}
