package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * After the player's stone, the computer plans, throws and hands the turn back.
 */
@RunWith(RobolectricTestRunner.class)
public class ComputerShotTest
{
	@After
	public void stop()
	{
		Match.stop();
	}

	@Test
	public void theComputerThrowsAfterThePlayerAndTheTurnComesBack() throws Exception
	{
		GameHost host = Match.toShotSetup(1);
		host.press("8");
		host.press("DPAD_CENTER");
		host.press("DPAD_CENTER");
		assertTrue(host.runUntil(() -> !(boolean) host.get("firstThrowerTurn"), 3000));
		// The computer's turn: it thinks (without waiting for a key), throws, and its stone is
		// judged; then the next pair of shots begins with the player's.
		assertTrue(host.runUntil(() -> (int) host.get("screenState") == 21, 30000));
		assertEquals(2, (int) host.get("frameNumber"));
		assertEquals((boolean) host.get("playerThrowsFirst"), (boolean) host.get("firstThrowerTurn"));
		assertEquals(1, Match.inPlay(host, 0));
		// With its first stone of the end it lays a guard in front of the house.
		assertEquals(1, Match.inPlay(host, 1));
		int guard = ((int[]) host.get("stoneY"))[1] / 1000;
		assertTrue(808 <= guard && guard < 891);
	}

	@Test
	public void theComputerPlansFromTheDeliveryHeadingAndReachesTheHouse() throws Exception
	{
		GameHost host = Match.toShotSetup(1);
		ViewFields.set(host.view, "frameNumber", 3);
		// A curled draw ends turned far aside, yet the computer's trial stones start up the sheet.
		host.press("8");
		for (int i = 0; i < 6; i++)
		{
			host.press("3");
		}
		host.press("DPAD_CENTER");
		assertTrue(host.runUntil(() -> !(boolean) host.get("firstThrowerTurn"), 20000));
		assertTrue(host.runUntil(() -> (boolean) host.get("firstThrowerTurn"), 30000));
		// It takes the draw out and stays in the house.
		assertEquals(0, Match.inPlay(host, 0));
		assertEquals(1, Match.inPlay(host, 1));
		assertTrue(Math.abs(((int[]) host.get("stoneY"))[1] / 1000 - 978) < 40);
	}
}
