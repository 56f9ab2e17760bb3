/*
 * Exercises the three-tab main screen against the restarted chat server. Each test signs in a user
 * at a chosen position, saves other users through the app's REST client and opens the tabs through
 * the launcher. It then drives clicks, dialogs and menu items, and waits for the shared tab
 * vectors from tab() to change. The tests treat tab 0 as the chat history, tab 1 as the users in
 * range and tab 2 as search results. Every wait goes through waitFor, which runs the main looper,
 * so the app's background work and its posted UI updates both get to finish.
 */
package com.ixbebex;

import static com.ixbebex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixbebex.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The three tabs of EWCChatTabs, their filter, dialogs, context menu and menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void server() throws Exception {
		startServer();
	}

	/**
	 * The pager adapter hands out the EWCFragment for each tab index, and the tests reach a tab's
	 * view and its context-menu handler through it.
	 */
	private static EWCFragment fragment(EWCChatTabs tabs, int index) {
		return (EWCFragment) tabs.mAdapter.getItem(index);
	}

	/**
	 * Takes the first ListView found depth-first under the fragment's view, which only exists once
	 * the tabs activity has been set up.
	 */
	private static ListView list(EWCChatTabs tabs, int index) {
		return find(fragment(tabs, index).getView(), ListView.class);
	}

	/**
	 * The tests use the group id to pick the context action and the item id to carry the list
	 * position: group 7 drops a chat from history, 4 blocks, 3 unblocks and 9 opens the map.
	 */
	private static RoboMenuItem contextItem(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	/**
	 * Returns whichever dialog was shown last anywhere, so callers read it straight after the
	 * click that opens it.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void neighboursInTheRangeAreListedAndTheRangeDialogSearchesAgain() {
		// nina is 0.001 degrees away and is listed; otto is 0.1 degrees of latitude away, about 11
		// km, and stays out until the range is widened.
		signIn("mario", 45.5, 9.5);
		save(user("nina", "F", 45.501, 9.501));
		save(user("otto", "M", 45.6, 9.5));
		EWCChatTabs tabs = openTabs();
		waitFor(() -> nicks(tab(1)).contains("nina"));
		assertFalse(nicks(tab(1)).contains("otto"));
		assertEquals(View.GONE, EWCFragment.background_message.getVisibility());

		tabs.findViewById(R.id.range).performClick();
		// The third entry of the range dialog stores 50000 under RANGE_VALUE, relabels the button
		// "50 km" and reruns the search, which then reaches otto.
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(50000, prefs().getInt("RANGE_VALUE", -1));
		assertEquals("50 km", ((Button) tabs.findViewById(R.id.range)).getText().toString());
		waitFor(() -> nicks(tab(1)).contains("otto"));

		// paola is saved after the tabs have loaded, so she only appears once the refresh menu
		// item runs the search again.
		save(user("paola", "F", 45.502, 9.5));
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		waitFor(() -> nicks(tab(1)).contains("paola"));
	}

	@Test
	public void nobodyAroundShowsNoUserFound() {
		// Nobody else is saved near this position, so tab 1 stays empty and the background message
		// shows the no_user_found text.
		signIn("robinson", -40.0, 100.0);
		openTabs();
		waitFor(() -> EWCFragment.background_message.getVisibility() == View.VISIBLE);
		assertEquals(app().getString(R.string.no_user_found), EWCFragment.background_message.getText().toString());
		assertTrue(tab(1).isEmpty());
		// Calling refreshUser on the empty tab with an empty vector and a null third argument must
		// complete without throwing.
		EWCFragment.newInstance(app().getContent()[1], new java.util.Vector<User>(), null).refreshUser(tab(1));
	}

	@Test
	public void searchByNicknameLeavesOutMyselfAndClears() {
		signIn("sara", 10.0, 10.0);
		save(user("saverio", "M", 10.0, 10.0));
		save(user("sarah", "F", 50.0, 50.0));
		EWCChatTabs tabs = openTabs();
		View search = fragment(tabs, 2).getView();
		// With the field still empty, the click on view 9999 only raises the alert_nickname_null
		// toast and starts no search.
		search.findViewById(9999).performClick();
		assertEquals(app().getString(R.string.alert_nickname_null), ShadowToast.getTextOfLatestToast());

		((EditText) search.findViewById(9996)).setText("sa");
		search.findViewById(9999).performClick();
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
		// The search matches by nickname whatever the distance (sarah is 40 degrees away), puts
		// its results in tab 2 and moves the pager there; the signed-in user is left out.
		waitFor(() -> pager.getCurrentItem() == 2 && nicks(tab(2)).containsAll(Arrays.asList("saverio", "sarah")));
		assertFalse(nicks(tab(2)).contains("sara"));

		// A click on view 9998 empties tab 2.
		search.findViewById(9998).performClick();
		assertTrue(tab(2).isEmpty());
	}

	@Test
	public void randomSearchKeepsToMyLanguageWhenAsked() {
		signIn("luca", 20.0, 20.0);
		// rita's locale is "it", while luca and eric keep the "en" set by user().
		it.jalvitra.ewc.types.Utente rita = user("rita", "F", 20.0, 20.0);
		rita.setLocale("it");
		save(rita);
		save(user("eric", "M", 20.0, 20.0));
		EWCChatTabs tabs = openTabs();
		tabs.findViewById(R.id.search_random).performClick();
		waitFor(() -> nicks(tab(2)).contains("rita"));

		// This flag lives in the default shared preferences, not in EWCPreferences; with it on,
		// the random search keeps only eric, who shares luca's locale.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("locale", true).commit();
		tabs.findViewById(R.id.search_random).performClick();
		waitFor(() -> nicks(tab(2)).equals(Arrays.asList("eric")));
	}

	@Test
	public void historyReloadsInItsOrderAndLosesOneChatOrAll() {
		signIn("hugo", 30.0, 30.0);
		save(user("zed", "M", 1.0, 1.0));
		save(user("amy", "F", 2.0, 2.0));
		// Each HSTORY_LIST entry ends with "!,!", and the tab keeps their order; settle waits for
		// the AsyncTasks because no single condition marks the end of the load.
		prefs().edit().putString("HSTORY_LIST", "zed!,!amy!,!").commit();
		EWCChatTabs tabs = openTabs();
		settle();
		assertEquals(Arrays.asList("zed", "amy"), nicks(tab(0)));

		// Group 7 at position 0 removes zed from the tab and rewrites the stored list without him.
		assertTrue(fragment(tabs, 0).onContextItemSelected(contextItem(7, 0)));
		assertEquals(Arrays.asList("amy"), nicks(tab(0)));
		assertEquals("amy!,!", prefs().getString("HSTORY_LIST", ""));

		((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(0);
		tabs.findViewById(R.id.delete_history).performClick();
		// Confirming the dialog empties tab 0 and leaves HSTORY_LIST as an empty string.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> tab(0).isEmpty());
		assertEquals("", prefs().getString("HSTORY_LIST", ""));
	}

	@Test
	public void genderFilterShowsMenOrWomenOrAll() {
		signIn("gino", 40.0, 40.0);
		save(user("fabio", "M", 40.001, 40.0));
		save(user("flora", "F", 40.0, 40.001));
		EWCChatTabs tabs = openTabs();
		waitFor(() -> tab(1).size() == 2);
		ListView list = list(tabs, 1);

		// The gender buttons only change what the list adapter shows; tab(1) keeps both users,
		// which the lines below rely on.
		tabs.findViewById(R.id.onlyf).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1 && ((User) list.getAdapter().getItem(0)).getNickname().equals("flora"));
		tabs.findViewById(R.id.onlym).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1 && ((User) list.getAdapter().getItem(0)).getNickname().equals("fabio"));
		tabs.findViewById(R.id.all).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);

		// Filtering to the second user's gender leaves that user's row as the only one, and the
		// wait also needs the row laid out because the long click goes to a real child view.
		User second = tab(1).get(1);
		tabs.findViewById("F".equals(second.getGender()) ? R.id.onlyf : R.id.onlym).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		list.getChildAt(0).performLongClick();
		// The first entry of the long-click dialog blocks that user, and the user filtered out
		// stays unblocked.
		shadowOf(dialog()).clickOnItem(0);
		assertTrue(app().isBlocked(second.getId()));
		assertFalse(app().isBlocked(tab(1).get(0).getId()));
	}

	@Test
	public void personalMessageAndStatusGoToTheServerAndCheckInOffersNearPlaces() {
		String me = signIn("pia", 45.4642, 9.19);
		EWCChatTabs tabs = openTabs();
		tabs.findViewById(R.id.personal_msg_button).performClick();
		AlertDialog dialog = dialog();
		// The quotes must survive the round trip: the server stores the exact text, and spinner
		// position 1 sets the status to OFFLINE.
		tabs.input.setText("at the \"gym\"");
		find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "at the \"gym\"".equals(((TextView) tabs.findViewById(R.id.personal_msg)).getText().toString()));
		waitFor(() -> "OFFLINE".equals(Util.loadRestClient().GetUtenteById(me).getStato()));
		assertEquals("at the \"gym\"", Util.loadRestClient().GetUtenteById(me).getMessaggiopers());

		tabs.findViewById(R.id.personal_msg_button).performClick();
		// The first Button in the message dialog asks for nearby places; the list arrives later,
		// so the test waits until a dialog newer than the message dialog is shown.
		find(dialog().getWindow().getDecorView(), Button.class).performClick();
		AlertDialog places = dialog();
		waitFor(() -> dialog() != places);
		// Three places are offered, and choosing the first writes it into the message field
		// prefixed with "@".
		assertEquals(3, dialog().getListView().getCount());
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("@Piazza del Duomo, 20122 Milano MI, Italy", tabs.input.getText().toString());
	}

	@Test
	public void contextMenuBlocksUnblocksAndShowsThePosition() {
		signIn("carlo", 50.0, 5.0);
		String bea = save(user("bea", "F", 50.001, 5.0));
		EWCChatTabs tabs = openTabs();
		waitFor(() -> nicks(tab(1)).contains("bea"));
		ListView list = list(tabs, 1);

		// getView(0, null, list) builds a fresh row, so the blocked marker it shows follows the
		// state left by each context action.
		assertTrue(fragment(tabs, 1).onContextItemSelected(contextItem(4, 0)));
		assertTrue(app().isBlocked(bea));
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.blocked).getVisibility());
		assertTrue(fragment(tabs, 1).onContextItemSelected(contextItem(3, 0)));
		assertFalse(app().isBlocked(bea));
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.blocked).getVisibility());

		// Group 9 starts EWCMaps with the selected user as the serializable SELECTED_USER extra.
		assertTrue(fragment(tabs, 1).onContextItemSelected(contextItem(9, 0)));
		Intent map = nextStarted();
		assertEquals("com.ixbebex.maps.EWCMaps", map.getComponent().getClassName());
		assertEquals("bea", ((User) map.getSerializableExtra("SELECTED_USER")).getNickname());
	}

	@Test
	public void menuOpensProfileSettingsShareFeedbackClearsChronologyAndExitsBackHides() throws Exception {
		signIn("menu", 60.0, 60.0);
		EWCChatTabs tabs = openTabs();
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.profile));
		assertEquals(PersonalProfile.class.getName(), nextStarted().getComponent().getClassName());
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		assertEquals(SettingMenu.class.getName(), nextStarted().getComponent().getClassName());
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Share and feedback start a wrapper intent whose EXTRA_INTENT holds the real one, as a
		// chooser carries it, so the test reads the text and address from the inner intent.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app().getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.feedback));
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app().getString(R.string.feedback_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// HISTORY names peer-9's preferences file; the clear action must empty that file's HISTORY
		// and delete the image saved under ixbebex on external storage.
		prefs().edit().putString("HISTORY", "peer-9").commit();
		app().getSharedPreferences("peer-9", Context.MODE_PRIVATE).edit().putString("HISTORY", "x: hi#10:00!,!").commit();
		File image = new File(Environment.getExternalStorageDirectory(), "ixbebex/IMG1.jpeg");
		image.getParentFile().mkdirs();
		image.createNewFile();
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.clear));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !image.exists() && app().getSharedPreferences("peer-9", Context.MODE_PRIVATE).getString("HISTORY", "").equals(""));

		// Back only moves the task behind others and leaves the activity running, while the exit
		// menu item finishes it.
		tabs.onBackPressed();
		assertTrue(shadowOf(tabs).isTaskMovedToBack());
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		assertTrue(tabs.isFinishing());
	}
}
