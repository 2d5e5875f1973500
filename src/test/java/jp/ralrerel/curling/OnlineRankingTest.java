/*
 * Tests registering a best score online against the local HTTP server that StandInServer runs.
 * Before each test, the server starts, a new GameHost reaches the ranking choice, and a run ends
 * with 40 points. After each test, the host is paused and the server stopped. register() sends the
 * best and waits for the net ranking (6). The comment then passes through the yes/no dialog (12)
 * and the text entry, ending at the result message (9).
 */
package jp.ralrerel.curling;

import static jp.ralrerel.curling.ViewFields.endRun;
import static jp.ralrerel.curling.ViewFields.get;
import static jp.ralrerel.curling.ViewFields.reaches;
import static jp.ralrerel.curling.ViewFields.toRankingChoice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StandInServer;

/**
 * The online ranking from the best 5 (state 4): the yes/no dialog (12), the connection (5), the
 * net ranking (6), the comment prompt and entry, and the registration (7) with its message (9).
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineRankingTest
{
	/**
	 * The running server, asked for the comment stored under a ranking id.
	 */
	private StandInServer server;
	private GameHost host;

	@Before
	public void start() throws Exception
	{
		server = StandInServer.start();
		host = new GameHost();
		assertTrue(toRankingChoice(host));
		assertTrue(endRun(host, 40));
	}

	@After
	public void stop()
	{
		host.controller.pause();
		StandInServer.stop();
	}

	/** Key 6, then はい: the best is sent and the net ranking shows its place. */
	private void register() throws Exception
	{
		// Soft key 1 opens the yes/no dialog. If no is selected, left moves the choice to yes
		// before OK.
		host.press("SOFT_LEFT");
		if (!(boolean) get(host.view, "confirmYes"))
		{
			host.press("DPAD_LEFT");
		}
		host.press("DPAD_CENTER");
		assertTrue(reaches(host, 6));
	}

	@Test
	public void aNewBestIsRegisteredWithAComment() throws Exception
	{
		register();
		// A sync result of 1, rank 1 and score 40 show that the best that was sent tops the
		// ranking.
		assertEquals(1, (int) get(host.view, "rankingSyncResult"));
		assertEquals(1, (int) get(host.view, "myRank"));
		assertEquals(40, (int) get(host.view, "rankScore1"));
		// A top place offers the comment; はい is still chosen.
		host.press("DPAD_CENTER");
		assertTrue(reaches(host, 12));
		host.press("DPAD_CENTER");
		host.type("一番乗り");
		assertTrue(reaches(host, 9));
		assertEquals(1, (int) get(host.view, "registResult"));
		// The comment is read back from board Curling_1 under the first rank id.
		assertEquals("一番乗り", server.getComment("Curling_1", ((int[]) get(host.view, "rankIds"))[0]));
		host.press("DPAD_CENTER");
		assertTrue(reaches(host, 4));
	}

	@Test
	public void aReplyFieldOfALoneSignOrWithASignAfterItsDigitsReadsAsItsLeadingNumber() throws Exception
	{
		// parseLeadingInt is private, so the test calls it through reflection: "-" gives 0, "12-"
		// gives 12, "-7x" gives -7.
		java.lang.reflect.Method parse = CurlingView.class.getDeclaredMethod("parseLeadingInt", String.class);
		parse.setAccessible(true);
		assertEquals(0, parse.invoke(host.view, "-"));
		assertEquals(12, parse.invoke(host.view, "12-"));
		assertEquals(-7, parse.invoke(host.view, "-7x"));
	}

	@Test
	public void aFailedConnectionShowsTheErrorAndOffersNoComment() throws Exception
	{
		// The test sets http.proxyPort to 1 and expects the exchange to fail: the sync result is
		// -1, and OK returns straight to the best 5 with no comment offered.
		System.setProperty("http.proxyPort", "1");
		register();
		assertEquals(-1, (int) get(host.view, "rankingSyncResult"));
		host.press("DPAD_CENTER");
		assertTrue(reaches(host, 4));
	}

	@Test
	public void aCancelledCommentRegistersNoneAndTheNextPromptOpensAgain() throws Exception
	{
		register();
		host.press("DPAD_CENTER");
		host.press("DPAD_CENTER");
		// Waits up to 5 s for the entry field, then presses the negative button of the latest
		// alert dialog.
		host.runUntil(() -> get(host.view, "inputField") != null, 5000);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(reaches(host, 9));
		// Cancelling gives registResult 0 and leaves no comment stored.
		assertEquals(0, (int) get(host.view, "registResult"));
		assertNull(server.getComment("Curling_1", ((int[]) get(host.view, "rankIds"))[0]));
		host.press("DPAD_CENTER");
		// OK and Back return to the ranking choice, so a better run of 50 can end there.
		host.press("BACK");
		// A better run later: its comment prompt opens the entry again.
		assertTrue(endRun(host, 50));
		// The second registration opens the entry again, and its comment replaces nothing but is
		// stored fresh.
		register();
		host.press("DPAD_CENTER");
		host.press("DPAD_CENTER");
		host.type("again");
		assertTrue(reaches(host, 9));
		assertEquals("again", server.getComment("Curling_1", ((int[]) get(host.view, "rankIds"))[0]));
	}
}
