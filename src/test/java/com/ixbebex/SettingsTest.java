/*
 * Checks the SettingMenu screen: the test notification, the about and conditions pages, and saving
 * the user when the screen is left. Preference clicks go straight to each preference's click
 * listener. The dialogs' pages are read from their WebView, and the notification from the
 * NotificationManager shadow.
 */
package com.ixbebex;

import static com.ixbebex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.ixbebex.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void server() throws Exception {
		startServer();
	}

	private static void click(SettingMenu settings, String key) {
		// Calls the preference's click listener directly, so no click has to pass through the
		// preference list view.
		Preference preference = settings.getPreferenceScreen().findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/**
	 * Returns the URL last loaded by the first WebView in the latest dialog.
	 */
	private static String page() {
		return shadowOf(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
	}

	@Test
	public void testNotificationPagesAndLeavingSavesTheUser() {
		String me = signIn("sofia", 37.0, 37.0);
		ActivityController<SettingMenu> controller = Robolectric.buildActivity(SettingMenu.class).setup();
		SettingMenu settings = controller.get();
		NotificationManager manager = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		// The test notification is posted under id 99999, and with default settings it vibrates
		// with the pattern 0, 300, 0 and plays a sound.
		click(settings, "test_notifications");
		Notification loud = shadowOf(manager).getNotification(99999);
		assertArrayEquals(new long[] { 0, 300, 0 }, loud.vibrate);
		assertNotNull(loud.sound);
		// show_position is also turned on here; the last line expects it to reach the server when
		// the screen is left.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("vibration", false).putBoolean("sound", false)
				.putBoolean("show_position", true).commit();
		click(settings, "test_notifications");
		Notification quiet = shadowOf(manager).getNotification(99999);
		assertNull(quiet.vibrate);
		assertNull(quiet.sound);

		click(settings, "about");
		assertEquals("file:///android_asset/about.html", page());
		click(settings, "conditions");
		assertEquals("file:///android_asset/conditions.html", page());

		// Pausing and stopping the screen cancels the test notification and saves the user, whose
		// mipiace on the server becomes "true".
		controller.pause().stop();
		assertNull(shadowOf(manager).getNotification(99999));
		waitFor(() -> "true".equals(Util.loadRestClient().GetUtenteById(me).getMipiace()));
	}
}
