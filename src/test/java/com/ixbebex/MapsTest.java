/*
 * Checks the map screen that EWCMaps opens, either with the users of the tabs or with the one user
 * chosen in a chat. The tabs case opens the map from the tabs button and checks markers, centre,
 * zoom and paging between tabs. The single-user case opens the map from a UserChat menu and checks
 * that a user with a hidden or unknown position is refused with a toast.
 */
package com.ixbebex;

import static com.ixbebex.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.ixbebex.maps.EWCMaps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The users of the tabs on the map, and one user's position. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	@Before
	public void server() throws Exception {
		startServer();
	}

	/**
	 * Reads the first item of the overlay at the given index, which is where these tests find a
	 * user's marker.
	 */
	private static OverlayItem marker(MapView map, int overlay) {
		return ((ItemizedOverlay<?>) map.getOverlays().get(overlay)).getItem(0);
	}

	@Test
	public void mapShowsTheTabsUsersPagesAndSearchesAtRandom() {
		signIn("marta", 35.0, 35.0);
		save(user("max", "M", 35.001, 35.0));
		save(user("mia", "F", 35.0, 35.001));
		// hid sets mipiace to "true": tab 1 counts three users, yet the map shows three overlays
		// with max and mia at indexes 1 and 2.
		it.jalvitra.ewc.types.Utente hidden = user("hid", "M", 35.001, 35.001);
		hidden.setMipiace("true");
		save(hidden);
		EWCChatTabs tabs = openTabs();
		waitFor(() -> tab(1).size() == 3);

		tabs.findViewById(R.id.maps).performClick();
		EWCMaps maps = Robolectric.buildActivity(EWCMaps.class, nextStarted()).setup().get();
		MapView map = (MapView) maps.findViewById(R.id.mapview);
		TextView title = (TextView) maps.findViewById(R.id.title_map);
		assertEquals(3, map.getOverlays().size());
		assertEquals("max", marker(map, 1).getTitle());
		assertEquals("mia", marker(map, 2).getTitle());
		// The map centres on the signed-in user: latitude 35.0 becomes 35000000 in E6 units, at
		// zoom level 10.
		assertEquals(35000000, map.getMapCenter().getLatitudeE6());
		assertEquals(10, map.getZoomLevel());
		// Tapping max's marker shows his nickname as a toast.
		map.getOverlays().get(1).onTap(marker(map, 1).getPoint(), map);
		assertEquals("max", ShadowToast.getTextOfLatestToast());

		// Forward moves the map to the search tab, whose title is content[2]; that tab is empty,
		// so only one overlay remains until the random search adds markers.
		maps.findViewById(R.id.forward).performClick();
		assertEquals(app().getContent()[2], title.getText().toString());
		assertEquals(1, map.getOverlays().size());
		maps.findViewById(R.id.search_random_maps).performClick();
		waitFor(() -> map.getOverlays().size() > 1);
		// Two back clicks from the search tab pass through tab 1 to tab 0.
		maps.findViewById(R.id.back).performClick();
		maps.findViewById(R.id.back).performClick();
		assertEquals(app().getContent()[0], title.getText().toString());
	}

	@Test
	public void oneUsersPositionIsShownUnlessHiddenOrUnknown() {
		signIn("ugo", 36.0, 36.0);
		runService();
		// eva has latitude 0.0 and longitude 12.5 and is still shown, centred at 12500000 in E6
		// units, so a zero latitude alone does not count as unknown.
		User onMeridian = new User("eva", 30, "F", "", "eva-id", "italy", "ONLINE", 0.0, 12.5, "false");
		Intent chat = new Intent(app(), UserChat.class).putExtra("SELECTED_USER", onMeridian);
		UserChat userChat = Robolectric.buildActivity(UserChat.class, chat).setup().get();
		userChat.onOptionsItemSelected(new RoboMenuItem(R.id.maps));
		EWCMaps maps = Robolectric.buildActivity(EWCMaps.class, nextStarted()).setup().get();
		MapView map = (MapView) maps.findViewById(R.id.mapview);
		assertEquals("eva", ((TextView) maps.findViewById(R.id.title_map)).getText().toString());
		assertEquals(12500000, map.getMapCenter().getLongitudeE6());
		assertEquals("eva", marker(map, 0).getTitle());

		// nopos at 0.0, 0.0 and shy with mipiace "true" are both refused with the
		// alert_show_position toast, and no map is started.
		for (User refused : new User[] { new User("nopos", 30, "F", "", "nopos-id", "", "ONLINE", 0.0, 0.0, "false"),
				new User("shy", 30, "F", "", "shy-id", "", "ONLINE", 36.0, 36.0, "true") }) {
			chat = new Intent(app(), UserChat.class).putExtra("SELECTED_USER", refused);
			Robolectric.buildActivity(UserChat.class, chat).setup().get().onOptionsItemSelected(new RoboMenuItem(R.id.maps));
			assertEquals(app().getString(R.string.alert_show_position), ShadowToast.getTextOfLatestToast());
		}
	}
}
