package com.ixbebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.chatserver.ChatServer;

/** What the tests share: the replacement server, waiting for the app's threads, the started screens. */
class TestSupport {

	static void startServer() throws Exception {
		ChatServer.start();
	}

	static IxbeBexApp app() {
		return (IxbeBexApp) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("EWCPreferences", 0);
	}

	/** Runs the main looper until the condition holds, for up to 15 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void gpsOn() {
		shadowOf((LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Waits for the next activity that the app starts and returns its intent. */
	static Intent nextStarted() {
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Creates EWCService and hands its binder to the screens that bind it, as the device would. */
	static EWCService runService() {
		EWCService service = Robolectric.buildService(EWCService.class).create().get();
		Intent intent = new Intent(app(), EWCService.class);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return service;
	}

	/** Starts the launcher activity and returns the screen it opens next, started. */
	static Activity startApp() {
		gpsOn();
		runService();
		Robolectric.buildActivity(SplashScreen.class).setup();
		Intent next = nextStarted();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(screen, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts that the screen shows, one line each. */
	static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), sb);
	}
}
