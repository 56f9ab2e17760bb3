/*
 * Robolectric tests of the extras reached from EWCChatTabs: Facebook and Twitter sharing through
 * the Facebook and TwitterStandIn classes, premium and its ads, and the prompt to rate the app.
 * Each test starts the chat server and signs a user in. The billing and Facebook classes keep
 * static state, which unpaid resets after each test.
 */
package com.ixbebex;

import static com.ixbebex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.Facebook;
import com.google.ads.AdView;
import com.ixbebex.social.facebook.ShareOnFacebook;
import com.ixbebex.social.twitter.PrepareRequestTokenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.chatserver.TwitterStandIn;

/** Sharing on Facebook and Twitter, premium, ads, the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

	@Before
	public void server() throws Exception {
		startServer();
	}

	@After
	public void unpaid() {
		// Sets no owned subscriptions and a granted next sign-in, so one test's settings do not
		// carry over to the next.
		IInAppBillingService.Stub.setOwnedSubscriptions();
		Facebook.setNextSignIn(Facebook.Outcome.GRANTED);
	}

	@Test
	public void facebookShareTellsPostedCancelledOrFailed() {
		signIn("fede", 38.0, 38.0);
		EWCChatTabs tabs = openTabs();
		tabs.findViewById(R.id.facebook).performClick();
		Intent share = nextStarted();
		assertEquals(ShareOnFacebook.class.getName(), share.getComponent().getClassName());
		// Each outcome is paired with the toast it must produce, and every screen must close.
		Facebook.Outcome[] outcomes = { Facebook.Outcome.GRANTED, Facebook.Outcome.CANCELLED, Facebook.Outcome.FAILED };
		int[] toasts = { R.string.alert_posted_on_wall, R.string.alert_auth_fb_canc, R.string.alert_auth_fb_failed };
		for (int i = 0; i < 3; i++) {
			Facebook.setNextSignIn(outcomes[i]);
			ShareOnFacebook screen = Robolectric.buildActivity(ShareOnFacebook.class, share).setup().get();
			screen.findViewById(R.id.FacebookShareButton).performClick();
			assertEquals(app().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertTrue(screen.isFinishing());
		}
		// Only the granted sign-in posts, so the wall's last post is the share text.
		assertEquals(app().getString(R.string.share_content), Facebook.getWall().get(Facebook.getWall().size() - 1));
	}

	@Test
	public void twitterSignsInOnceThenTweetsAtOnce() throws Exception {
		signIn("tina", 39.0, 39.0);
		EWCChatTabs tabs = openTabs();
		int before = TwitterStandIn.getTweets().size();
		tabs.findViewById(R.id.twitter).performClick();
		Intent prepare = nextStarted();
		assertEquals(PrepareRequestTokenActivity.class.getName(), prepare.getComponent().getClassName());
		// setup runs onCreate, which fetches a request token and opens the authorization page; the
		// test takes that page as the next started intent.
		ActivityController<PrepareRequestTokenActivity> signIn = Robolectric.buildActivity(PrepareRequestTokenActivity.class, prepare).setup();

		Intent browser = nextStarted();
		HttpURLConnection authorize = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the Location header, which is the callback with the
		// verifier, can be passed to the screen as a new intent.
		authorize.setInstanceFollowRedirects(false);
		Uri callback = Uri.parse(authorize.getHeaderField("Location"));
		signIn.newIntent(new Intent(Intent.ACTION_VIEW, callback));
		waitFor(() -> signIn.get().isFinishing());
		// The tweet must be the twit_msg text, and the token must now be stored.
		assertEquals(app().getString(R.string.twit_msg), TwitterStandIn.getTweets().get(before));
		assertFalse(prefs().getString("oauth_token", "").equals(""));

		ShadowToast.reset();
		tabs.findViewById(R.id.twitter).performClick();
		// Once signed in, a second click tweets straight away with the twit_sent toast and starts
		// no activity; the count is before + 2 because the first tweet is already there.
		waitFor(() -> app().getString(R.string.twit_sent).equals(ShadowToast.getTextOfLatestToast()) && TwitterStandIn.getTweets().size() == before + 2);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void premiumIsOfferedWhileAdsShowAndAPurchaseIsNotPaid() {
		signIn("paolo", 40.5, 40.5);
		EWCChatTabs tabs = openTabs();
		// Without a subscription, both tab fragments carry an ad and the menu offers premium.
		settle();
		assertNotNull(find(fragmentView(tabs, 1), AdView.class));
		assertNotNull(find(fragmentView(tabs, 0), AdView.class));
		RoboMenu menu = new RoboMenu(tabs);
		tabs.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.premium));

		// Choosing premium here changes nothing: ads stay on, no screen starts, and a chat still
		// shows an ad.
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.premium));
		assertTrue(app().showAdv());
		assertNull(shadowOf(app()).getNextStartedActivity());
		User bob = new User("bob", 30, "M", "", "bob-id", "", "ONLINE", 1.0, 1.0, "false");
		UserChat chat = Robolectric.buildActivity(UserChat.class, new Intent(app(), UserChat.class).putExtra("SELECTED_USER", bob)).setup().get();
		assertNotNull(find(chat.findViewById(R.id.RootViewUC), AdView.class));
	}

	@Test
	public void anOwnedSubscriptionHidesTheAds() {
		// Owning "premium_no_adv_02" turns ads off and removes the premium menu item.
		IInAppBillingService.Stub.setOwnedSubscriptions("premium_no_adv_02");
		signIn("ricco", 41.5, 41.5);
		EWCChatTabs tabs = openTabs();
		settle();
		assertFalse(app().showAdv());
		assertNull(find(fragmentView(tabs, 1), AdView.class));
		RoboMenu menu = new RoboMenu(tabs);
		tabs.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.premium));
	}

	private static android.view.View fragmentView(EWCChatTabs tabs, int index) {
		return tabs.mAdapter.getItem(index).getView();
	}

	private static AlertDialog ratePrompt() {
		// The rate prompt is the shown AlertDialog titled with R.string.title; the method returns
		// null if there is none.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && app().getString(R.string.title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				return (AlertDialog) dialog;
		return null;
	}

	private static AlertDialog launchWithRatePrompt(long launches, long daysAgo, boolean crashed) {
		// Sets the stored launch count, a first launch daysAgo days back at 86400000 ms a day, and
		// the crash flag; the tabs then show the prompt or not.
		app().getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE).edit().clear().putLong("launch_count", launches)
				.putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * 86400000L).putBoolean("app_has_crashed", crashed).commit();
		ShadowDialog.reset();
		openTabs();
		return ratePrompt();
	}

	@Test
	public void ratePromptComesAfterTenLaunchesAndThreeDaysNeverAfterACrash() {
		signIn("rosa", 42.5, 42.5);
		prefs().edit().putLong("SHARE_REQUEST", 1).commit();
		// The prompt shows with 9 launches stored but not with 8, so the launch made by openTabs
		// counts. Two days are too few, and a crash rules the prompt out.
		assertNull(launchWithRatePrompt(8, 4, false));
		assertNull(launchWithRatePrompt(20, 2, false));
		assertNull(launchWithRatePrompt(20, 4, true));

		// After the neutral button is pressed, the next launch shows no prompt.
		launchWithRatePrompt(9, 4, false).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		ShadowDialog.reset();
		openTabs();
		assertNull(ratePrompt());

		// The positive button opens the app's market page, and no prompt follows after it either.
		launchWithRatePrompt(9, 4, false).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("market://details?id=com.ixbebex", shadowOf(app()).getNextStartedActivity().getDataString());
		ShadowDialog.reset();
		openTabs();
		assertNull(ratePrompt());

		AlertDialog prompt = launchWithRatePrompt(9, 4, false);
		// checkActivities(true) makes starting an activity that nothing handles fail, so the
		// positive button gives the no_market_found toast.
		shadowOf(app()).checkActivities(true);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> app().getString(R.string.no_market_found).equals(ShadowToast.getTextOfLatestToast()));
	}
}
