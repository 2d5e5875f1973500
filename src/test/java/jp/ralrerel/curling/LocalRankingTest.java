package jp.ralrerel.curling;

import static jp.ralrerel.curling.ViewFields.endRun;
import static jp.ralrerel.curling.ViewFields.get;
import static jp.ralrerel.curling.ViewFields.reaches;
import static jp.ralrerel.curling.ViewFields.toRankingChoice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local best 5 (state 4): the main menu's 成績表示 shows the tables, and a finished run's
 * points enter the table of its mode.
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
	public void theMenuShowsTheBest5AndAFinishedRunEntersIt() throws Exception
	{
		host = new GameHost();
		assertTrue(toRankingChoice(host));
		host.press("DPAD_CENTER");
		assertTrue(reaches(host, 4));
		int[][] table = get(host.view, "rankingTable");
		assertArrayEquals(new int[] {3, 3, 3, 3, 3, 3, 3, 3, 3, 3}, table[0]);
		host.press("BACK");
		assertTrue(reaches(host, 3));
		assertTrue(endRun(host, 40));
		assertArrayEquals(new int[] {40, 3, 3, 3, 3, 3, 3, 3, 3, 3}, table[0]);
		// Its place, highlighted with ランキングIN!, and the new best offered for registration
		assertEquals(1, (int) get(host.view, "newRecordPlace"));
		assertTrue(get(host.view, "registerMode"));
		host.press("BACK");
		assertTrue(reaches(host, 0));
	}
}
