package com.ixbebex;

import static com.ixbebex.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.TitleProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start, from the launcher activity; also the README's start command, which prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void server() throws Exception {
		startServer();
	}

	@Test
	public void firstStartOpensTheProfile() {
		Activity screen = startApp();
		System.out.println(screen(screen));
		assertTrue(screen instanceof PersonalProfile);
		assertTrue(screen.findViewById(R.id.nickname).isShown());
		assertTrue(screen.findViewById(R.id.login).isShown());
	}

	@Test
	public void storedProfileOpensTheTabs() {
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
}
