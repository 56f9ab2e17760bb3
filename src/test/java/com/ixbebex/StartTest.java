/*
 * Checks what the launcher leads to: the profile when nothing is stored, the tabs when a profile
 * is stored, and the start with no network. The start without a network shows a retry button;
 * after the retry it asks to share and then to turn on GPS before moving on. The first two tests
 * also print the texts that the opened screen shows.
 */
package com.ixbebex;

import static com.ixbebex.TestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.TitleProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, from the launcher activity; also the README's start command, which prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void server() throws Exception {
		startServer();
	}

	@Test
	public void firstStartOpensTheProfile() {
		// With no UNIQUE_ID stored, the launcher opens the profile; the printed lines list each
		// visible text on the screen.
		Activity screen = startApp();
		System.out.println(screen(screen));
		assertTrue(screen instanceof PersonalProfile);
		assertTrue(screen.findViewById(R.id.nickname).isShown());
		assertTrue(screen.findViewById(R.id.login).isShown());
	}

	@Test
	public void storedProfileOpensTheTabs() {
		// UNIQUE_ID and NICKNAME alone are enough for the launcher to open the tabs, whose three
		// titles come from the streams array in order.
		prefs().edit().putString("UNIQUE_ID", "start-test-id").putString("NICKNAME", "starter").commit();
		Activity screen = startApp();
		System.out.println(screen(screen));
		assertTrue(screen instanceof EWCChatTabs);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		String[] streams = screen.getResources().getStringArray(R.array.streams);
		assertEquals(3, pager.getAdapter().getCount());
		for (int i = 0; i < 3; i++)
			assertEquals(streams[i], ((TitleProvider) pager.getAdapter()).getTitle(i));
	}

	private static AlertDialog shownDialog() {
		// Waits for any dialog and returns the latest, which can still be an older dialog; the
		// caller therefore waits for a new one after dismissing the share dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startRetriesWithoutNetworkAsksToShareEveryEighthTimeAndForGps() {
		// SplashScreen is built directly here, so the service binding that startApp would set up
		// is done by hand.
		runService();
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// With no active network, the splash screen shows the retry button and the
		// alert_connection message.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Presetting the start counter to 7 makes this start the one that asks to share.
		prefs().edit().putInt("START_COUNT_SHARE", 7).commit();
		shadowOf((android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		waitFor(() -> splash.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
		assertEquals(app().getString(R.string.alert_connection), ((android.widget.TextView) splash.findViewById(R.id.splash_message)).getText().toString());

		shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		splash.findViewById(R.id.retry).performClick();
		AlertDialog share = shownDialog();
		// Declining to share brings the GPS request, because the GPS provider is off; declining
		// that opens the profile, since no profile is stored.
		share.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != share);
		AlertDialog gps = shownDialog();
		assertEquals(app().getString(R.string.gps_request), shadowOf(gps).getMessage().toString());
		gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(PersonalProfile.class.getName(), nextStarted().getComponent().getClassName());
	}
}
