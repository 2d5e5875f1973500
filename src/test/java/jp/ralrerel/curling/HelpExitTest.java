/*
 * Drives the title screen through a GameHost by key presses and taps, checking the help pages and
 * the quit dialog. Help is the fourth main menu row. Its pages wrap at both ends, and soft key 1
 * opens the site only from the last page, checked through Robolectric's record of started
 * activities. Back on the title opens a yes/no dialog that comes up on its own, so the tests poll
 * with runUntil for up to 3 s. Choosing yes leads to the exit notice (state -4), and one more OK
 * finishes the activity.
 */
package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The help pages with the site link, and the exit sequence from the title.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpExitTest
{
	/**
	 * The address that both the last help page and the title's soft key 1 must open.
	 */
	private static final String SITE = "http://vendor.example/app/Sports.phtml";

	@Test
	public void helpPagesWrapAndTheLastLinksTheSite() throws Exception
	{
		GameHost host = TitleMenuTest.title();
		host.press("DPAD_CENTER");
		// Three downs from the first main menu row select the fourth row, help.
		for (int i = 0; i < 3; i++)
		{
			host.press("DPAD_DOWN");
		}
		host.press("DPAD_CENTER");
		// State 10 is the help screen, and it opens on page 1.
		assertEquals(10, (int) host.get("screenState"));
		assertEquals(1, (int) host.get("helpPage"));
		host.press("SOFT_LEFT");
		// On page 1, soft key 1 starts nothing. getNextStartedActivity also removes each intent it
		// returns, so later checks see only new starts.
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		// Left from page 1 wraps round to the last page, 23.
		host.press("DPAD_LEFT");
		assertEquals(23, (int) host.get("helpPage"));
		host.press("SOFT_LEFT");
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(SITE, intent.getDataString());
		// Right from page 23 wraps back to page 1.
		host.press("DPAD_RIGHT");
		assertEquals(1, (int) host.get("helpPage"));
		// Soft key 2 leaves help for the title (state 0).
		host.press("SOFT_RIGHT");
		assertEquals(0, (int) host.get("screenState"));
		// The title's own soft key 1 is the site too.
		host.press("SOFT_LEFT");
		assertEquals(SITE, shadowOf(host.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void backOnTheTitleAsksThenShowsTheNoticeAndEnds() throws Exception
	{
		GameHost host = TitleMenuTest.title();
		host.press("BACK");
		// isDialogList false marks the yes/no form of the dialog, as opposed to a list.
		assertTrue(host.runUntil(() -> (boolean) host.get("inDialogLoop"), 3000));
		assertFalse(host.get("isDialogList"));
		// "No" keeps the game.
		host.press("DPAD_RIGHT");
		host.press("DPAD_CENTER");
		assertTrue(host.runUntil(() -> !(boolean) host.get("inDialogLoop"), 3000));
		assertEquals(0, (int) host.get("screenState"));
		host.press("BACK");
		assertTrue(host.runUntil(() -> (boolean) host.get("inDialogLoop"), 3000));
		// Yes is the starting choice, so OK alone confirms it and reaches the exit notice while
		// the activity keeps running.
		host.press("DPAD_CENTER");
		assertTrue(host.runUntil(() -> (int) host.get("screenState") == -4, 3000));
		assertFalse(host.activity.isFinishing());
		host.press("DPAD_CENTER");
		assertTrue(host.runUntil(host.activity::isFinishing, 3000));
	}

	@Test
	public void tapsOnTheQuitDialogTakeTheTouchedChoice() throws Exception
	{
		GameHost host = TitleMenuTest.title();
		host.press("BACK");
		assertTrue(host.runUntil(() -> (boolean) host.get("inDialogLoop"), 3000));
		// いいえ keeps the title; はい shows the exit notice.
		host.tap(310, 176);
		assertTrue(host.runUntil(() -> !(boolean) host.get("inDialogLoop"), 3000));
		assertEquals(0, (int) host.get("screenState"));
		// Once the dialog is gone the title takes a tap (its menu opens), and where はい stood
		// nothing answers.
		host.tap(240, 230);
		assertTrue(host.runUntil(() -> (boolean) host.get("mainMenuOpen"), 3000));
		// With the dialog closed, a tap where yes stood leaves the state at 0 after 500 ms.
		host.tap(205, 176);
		host.run(500);
		assertEquals(0, (int) host.get("screenState"));
		host.press("BACK");
		assertTrue(host.runUntil(() -> (boolean) host.get("inDialogLoop"), 3000));
		// The same point, with the dialog up again, picks yes and reaches the exit notice.
		host.tap(205, 176);
		assertTrue(host.runUntil(() -> (int) host.get("screenState") == -4, 3000));
	}
}
