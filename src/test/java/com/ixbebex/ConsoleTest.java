/*
 * Runs two console programs through their main methods, with System.in fed from a string and
 * System.out captured, then checks what they print or leave on the chat server.
 */
package com.ixbebex;

import static com.ixbebex.TestSupport.*;
import static org.junit.Assert.*;

import com.ixbebex.util.Util;

import it.alladex.til.be.managers.ProssimitaManager;
import it.alladex.til.be.types.Coordinate;
import it.jalvitra.ewc.types.Messaggio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

/** The two console programs, through their mains. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

	/**
	 * These are the real streams, kept so that restore can put them back after each test.
	 */
	private final InputStream in = System.in;
	private final PrintStream out = System.out;

	@After
	public void restore() {
		System.setIn(in);
		System.setOut(out);
	}

	private static String run(String input, ThrowingMain main) throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		// Autoflush makes each printed line reach the buffer before the buffer is read.
		System.setOut(new PrintStream(printed, true));
		main.run();
		return printed.toString();
	}

	interface ThrowingMain {
		void run() throws Exception;
	}

	@Test
	public void proximityBoxOfAPointAndARadius() throws Exception {
		String printed = run("45.0,9.0\n10\n", () -> it.alladex.til.be.test.TestMain.main(new String[0]));
		// The north limit is 45 degrees plus the 10 radius turned into degrees of latitude: 10 /
		// RAGGIO_POLARE radians times 180 / π.
		double north = 45.0 + 180 * 10 / (it.alladex.til.be.types.Utilities.RAGGIO_POLARE * Math.PI);
		assertTrue(printed, printed.contains("Limite NORD"));
		assertTrue(printed, printed.contains(String.valueOf(north)));
		assertTrue(printed.contains("Limite SUD") && printed.contains("Limite EST") && printed.contains("Limite OVEST"));
		Coordinate here = new Coordinate(12.0, 9.0);
		// A point's distance to itself must be 0.
		assertEquals(0, new ProssimitaManager().calcolaDistanza(here, here), 0);
	}

	@Test
	public void sixMessagesReachTheUserAfterFivePauses() throws Exception {
		startServer();
		// Five empty lines answer the program's five pauses. Afterwards the server holds six
		// messages for the fixed recipient id, the first being sender 1's message 1 and the last
		// its message 3.
		run("\n\n\n\n\n", () -> it.jalvitra.ewc.test.Test.main(new String[0]));
		List<Messaggio> messages = Util.loadRestClient().GetMessageNew("835a7487-b0a6-4156-a999-5a6a560824c2");
		assertEquals(6, messages.size());
		assertEquals("703a14d9-645c-4d0d-bfe7-3b8474335470!,!Mittente 1 - Messaggio 1", messages.get(0).getMessaggio());
		assertEquals("703a14d9-645c-4d0d-bfe7-3b8474335470!,!Mittente 1 - Messaggio 3", messages.get(5).getMessaggio());
	}
}
