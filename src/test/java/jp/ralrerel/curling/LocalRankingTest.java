package jp.ralrerel.curling;

import static jp.ralrerel.curling.ViewFields.endRun;
import static jp.ralrerel.curling.ViewFields.get;
import static jp.ralrerel.curling.ViewFields.reaches;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local best 5 (state 4): a finished run's points enter the table of its mode, and the
 * main menu's 成績表示 shows the tables.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalRankingTest
{
	private GameHost host;

	@After
	public void pause()
	{
		host.controller.pause();
	}

	@Test
	public void aFinishedRunEntersTheBest5AndTheMenuShowsIt() throws Exception
	{
		host = new GameHost();
		assertTrue(reaches(host, 0));
		assertTrue(endRun(host, 40));
		int[][] table = get(host.view, "rankingTable");
		assertArrayEquals(new int[] {40, 3, 3, 3, 3, 3, 3, 3, 3, 3}, table[0]);
		assertEquals(1, (int) get(host.view, "delayTicks"));
		host.press("BACK");
		assertTrue(reaches(host, 0));
		// 成績表示, the third item of the main menu, then the normal mode's table
		host.press("DPAD_CENTER");
		host.press("DPAD_DOWN");
		host.press("DPAD_DOWN");
		host.press("DPAD_CENTER");
		assertTrue(reaches(host, 3));
		host.press("DPAD_CENTER");
		assertTrue(reaches(host, 4));
		assertEquals(0, (int) get(host.view, "delayTicks"));
		host.press("BACK");
		assertTrue(reaches(host, 3));
	}
}
