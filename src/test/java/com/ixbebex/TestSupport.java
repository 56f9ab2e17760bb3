package com.ixbebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.ixbebex.util.Util;

import it.jalvitra.ewc.types.Utente;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import stubs.chatserver.ChatServer;

/** What the tests share: the replacement server, waiting for the app's threads, the started screens. */
class TestSupport {

	/** A fresh replacement server for each test. */
	static void startServer() throws Exception {
		ChatServer.stop();
		ChatServer.start();
	}

	static IxbeBexApp app() {
		return (IxbeBexApp) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("EWCPreferences", Context.MODE_PRIVATE);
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

	/** Waits until the app's AsyncTasks and the main looper have nothing left to do. */
	static void settle() {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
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
		android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
		running.service = intent.getComponent();
		shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setServices(java.util.Collections.singletonList(running));
		return service;
	}

	/** Fires the polling alarm until the condition holds. */
	static void pollUntil(BooleanSupplier condition) {
		waitFor(() -> {
			app().sendBroadcast(new Intent(com.ixbebex.listener.AlarmReceiverListener.ACTION_REFRESH_SCHEDULE_ALARM));
			return condition.getAsBoolean();
		});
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

	/** A user as the app sends it; its position is its lat and lon. */
	static Utente user(String nick, String gender, double lat, double lon) {
		Utente u = new Utente();
		u.setId("");
		u.setNickname(nick);
		u.setAnnonascita("1980");
		u.setSesso(gender);
		u.setIndirizzoip("italy");
		u.setLat(lat);
		u.setLon(lon);
		u.setMipiace("false");
		u.setStato("ONLINE");
		u.setMessaggiopers("hello");
		u.setLocale("en");
		return u;
	}

	/** Saves the user on the server through the app's client and returns its id. */
	static String save(Utente u) {
		return Util.loadRestClient().SaveUtenteNew(u).getId();
	}

	/** A signed-up user standing at lat, lon: on the server and in the preferences. */
	static String signIn(String nick, double lat, double lon) {
		String id = save(user(nick, "M", lat, lon));
		prefs().edit().putString("UNIQUE_ID", id).putString("NICKNAME", nick).putString("GENDER", "M")
				.putString("BIRTHYEAR", "1980").putString("NATIONALITY", "italy").commit();
		EWCLocationListener.currentLat = lat;
		EWCLocationListener.currentLong = lon;
		return id;
	}

	static EWCChatTabs openTabs() {
		return (EWCChatTabs) startApp();
	}

	static Vector<User> tab(int index) {
		return app().getVector(app().getContent()[index]);
	}

	static List<String> nicks(List<User> users) {
		List<String> nicks = new ArrayList<String>();
		for (User u : new ArrayList<User>(users))
			nicks.add(u.getNickname());
		return nicks;
	}

	/** The first view of that class under root, or null. */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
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
