/*
 * Drives PersonalProfile, the first screen when no profile is stored, through sign-up, nickname
 * checks, edits and restore. Each test starts the app from the launcher, fills the nickname, age,
 * nationality and gender widgets, then clicks login. It checks the started activity, the toasts,
 * the stored preferences and the user kept on the chat server. The server is restarted before and
 * after each test, because one test stops it.
 */
package com.ixbebex;

import static com.ixbebex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.ixbebex.util.Util;

import it.jalvitra.ewc.types.Utente;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.chatserver.ChatServer;

/** Sign up, edit the profile, restore it by phone number. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void server() throws Exception {
		startServer();
	}

	@After
	public void serverBack() throws Exception {
		startServer();
	}

	/** Types the nickname and leaves the field, which checks it with the server. */
	private static void enterNickname(Activity profile, String nick) {
		EditText nickname = (EditText) profile.findViewById(R.id.nickname);
		nickname.setText(nick);
		// The focus listener is called by hand because setText moves no focus; the check runs in
		// the background, so the wait ends when the loading bar is hidden again.
		nickname.getOnFocusChangeListener().onFocusChange(nickname, false);
		waitFor(() -> profile.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
	}

	private static void fill(Activity profile, String nick, int year, int nation) {
		enterNickname(profile, nick);
		choose(profile, year, nation);
	}

	/**
	 * Sets the age and nationality spinners by position and always picks female; these asserts
	 * pair age position 3 with 1965, 5 with 1975 and 6 with 1980.
	 */
	private static void choose(Activity profile, int year, int nation) {
		((Spinner) profile.findViewById(R.id.age)).setSelection(year);
		((Spinner) profile.findViewById(R.id.nationality)).setSelection(nation);
		((RadioGroup) profile.findViewById(R.id.gender)).check(R.id.female);
	}

	private static String toast(int id) {
		return app().getString(id);
	}

	@Test
	public void signUpKeepsTheServerIdAndTheNextStartOpensTheTabs() {
		Activity profile = startApp();
		// A touch user taps Enter with the focus still in the nickname field, so the click checks it.
		((EditText) profile.findViewById(R.id.nickname)).setText("alice");
		// Age position 3 and nationality position 2 are stored as "1965" and "germany".
		choose(profile, 3, 2);
		((CheckBox) profile.findViewById(R.id.accept_condition)).setChecked(true);
		profile.findViewById(R.id.login).performClick();

		assertEquals(EWCChatTabs.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.checknick).getVisibility());
		// After the login click has checked the nickname, the check mark is visible and built from
		// the ok drawable.
		assertEquals(R.drawable.ok, shadowOf(((ImageView) profile.findViewById(R.id.checknick)).getDrawable()).getCreatedFromResId());
		String id = prefs().getString("UNIQUE_ID", "");
		assertFalse(id.equals(""));
		assertEquals("alice", Util.loadRestClient().GetUtenteById(id).getNickname());
		assertEquals("1965", prefs().getString("BIRTHYEAR", ""));
		assertEquals("germany", prefs().getString("NATIONALITY", ""));
		// Once UNIQUE_ID is stored, the next start goes straight to the tabs.
		assertTrue(startApp() instanceof EWCChatTabs);
	}

	@Test
	public void returningUserGoesStraightToTheTabsUnlessAChangeIsConfirmed() {
		Activity profile = startApp();
		fill(profile, "bruno", 4, 1);
		((CheckBox) profile.findViewById(R.id.accept_condition)).setChecked(true);
		profile.findViewById(R.id.login).performClick();
		nextStarted();
		// A stored chat with peer-1 lets the test see whether a confirmed change clears the chat
		// histories.
		prefs().edit().putString("HISTORY", "peer-1").commit();
		app().getSharedPreferences("peer-1", Context.MODE_PRIVATE).edit().putString("HISTORY", "Me: hi#10:00!,!").commit();

		profile = Robolectric.buildActivity(PersonalProfile.class).setup().get();
		assertEquals("bruno", ((EditText) profile.findViewById(R.id.nickname)).getText().toString());
		// With nothing changed, login shows no confirmation dialog and opens the tabs directly.
		profile.findViewById(R.id.login).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(EWCChatTabs.class.getName(), nextStarted().getComponent().getClassName());

		((Spinner) profile.findViewById(R.id.age)).setSelection(5);
		profile.findViewById(R.id.login).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(EWCChatTabs.class.getName(), nextStarted().getComponent().getClassName());
		waitFor(() -> app().getSharedPreferences("peer-1", Context.MODE_PRIVATE).getString("HISTORY", "").equals(""));
		assertEquals("1975", Util.loadRestClient().GetUtenteById(prefs().getString("UNIQUE_ID", "")).getAnnonascita());
	}

	@Test
	public void nicknameRules() {
		Activity profile = startApp();
		ImageView check = (ImageView) profile.findViewById(R.id.checknick);
		profile.findViewById(R.id.login).performClick();
		assertEquals(toast(R.string.alert_nickname_null), ShadowToast.getTextOfLatestToast());
		// A space and "!" are rejected before any server reply, with the not_ok check mark.
		enterNickname(profile, "bad name!");
		assertEquals(toast(R.string.alert_nickname_not_valid), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.not_ok, shadowOf(check.getDrawable()).getCreatedFromResId());

		Util.loadRestClient().SaveUtenteNew(user("carla", "F", 45.4642, 9.19));
		// "Carla" counts as busy although the server holds "carla", so the check ignores letter
		// case.
		enterNickname(profile, "Carla");
		assertEquals(toast(R.string.alert_nickname_busy), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.not_ok, shadowOf(check.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void termsMustBeAccepted() {
		Activity profile = startApp();
		fill(profile, "dario", 1, 1);
		profile.findViewById(R.id.login).performClick();
		assertEquals(toast(R.string.alert_condition), ShadowToast.getTextOfLatestToast());
		// Without the accepted terms, login saves no UNIQUE_ID.
		assertEquals("", prefs().getString("UNIQUE_ID", ""));
	}

	@Test
	public void unreachableServerIsReported() {
		Activity profile = startApp();
		// The server stops after the profile screen is up, so the nickname check itself reports
		// alert_connection.
		ChatServer.stop();
		enterNickname(profile, "elena");
		assertEquals(toast(R.string.alert_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startRestoresTheProfileFoundByPhoneNumber() {
		// The stored PHONE_NUMBER matches franco's phone on the server, so the start copies his
		// profile into the preferences: 1980 at age position 6 and italy at nationality position
		// 3.
		Utente u = user("franco", "M", 45.4642, 9.19);
		u.setTelefono("+390200000001");
		String id = Util.loadRestClient().SaveUtenteNew(u).getId();
		prefs().edit().putString("PHONE_NUMBER", "+390200000001").commit();

		assertTrue(startApp() instanceof EWCChatTabs);
		assertEquals(id, prefs().getString("UNIQUE_ID", ""));
		assertEquals("franco", prefs().getString("NICKNAME", ""));
		assertEquals("M", prefs().getString("GENDER", ""));
		assertEquals("1980", prefs().getString("BIRTHYEAR", ""));
		assertEquals(6, prefs().getLong("BIRTHYEARPOSITION", -1));
		assertEquals("italy", prefs().getString("NATIONALITY", ""));
		assertEquals(3, prefs().getLong("NATPOS", -1));
		// After the restore, login on a new profile screen opens the tabs.
		Robolectric.buildActivity(PersonalProfile.class).setup().get().findViewById(R.id.login).performClick();
		assertEquals(EWCChatTabs.class.getName(), nextStarted().getComponent().getClassName());
	}
}
