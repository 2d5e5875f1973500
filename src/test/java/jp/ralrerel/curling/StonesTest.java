package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stones' motion (25), collisions and the rules applied when they stop, thrown in chess mode,
 * where OK throws at once with the speed set.
 */
@RunWith(RobolectricTestRunner.class)
public class StonesTest
{
	@After
	public void stop()
	{
		Match.stop();
	}

	/** Throws with a speed preset key (5: 70, 8: 46) and runs until the turn has been judged. */
	static void throwWith(GameHost host, String preset) throws Exception
	{
		host.press(preset);
		host.press("DPAD_CENTER");
		assertEquals(25, (int) host.get("screenState"));
		assertTrue(host.runUntil(() -> !(boolean) host.get("firstThrowerTurn"), 20000));
	}

	static int y(GameHost host, int slot)
	{
		return ((int[]) host.get("stoneY"))[slot] / 1000;
	}

	@Test
	public void aDrawAtSpeed46RestsOnTheTeeAndOkRunsItFast() throws Exception
	{
		GameHost host = Match.toShotSetup(1);
		host.press("8");
		host.press("DPAD_CENTER");
		// OK while it runs: 40 steps a frame, so the turn is judged well before the 4 s or so of a
		// run at normal speed; the next run starts at normal speed again.
		host.press("DPAD_CENTER");
		assertTrue(host.runUntil(() -> !(boolean) host.get("firstThrowerTurn"), 2000));
		assertFalse(host.get("fastForward"));
		assertEquals(1, Match.inPlay(host, 0));
		assertTrue(Math.abs(y(host, 1) - 978) < 20);
	}

	@Test
	public void aStonePastTheBackLineLeavesPlay() throws Exception
	{
		GameHost host = Match.toShotSetup(1);
		throwWith(host, "5");
		assertEquals(0, Match.inPlay(host, 0));
	}

	@Test
	public void takingOutAFreeGuardInTheFirstShotsPutsItBack() throws Exception
	{
		GameHost host = Match.toShotSetup(1);
		Match.place(host, 1, 0, 860);
		throwWith(host, "5");
		// The guard is back where it stood; the stone that hit it is out of play.
		assertEquals(0, Match.inPlay(host, 0));
		assertEquals(1, Match.inPlay(host, 1));
		assertEquals(860, y(host, 1));
	}

	@Test
	public void aStoneTakenOutOfTheHouseInTheFirstShotsStaysOut() throws Exception
	{
		GameHost host = Match.toShotSetup(1);
		Match.place(host, 1, 0, 950);
		throwWith(host, "5");
		// The free guard zone ends at the house.
		assertEquals(0, Match.inPlay(host, 1));
	}

	@Test
	public void theViewEasesToItsTargetAfterASnapFromBelow() throws Exception
	{
		GameHost host = Match.start();
		assertTrue(ViewFields.reaches(host, 0));
		// One stone at y 500: the view's target is 1100 - 500 - 180 = 420. The last snap came
		// from below the target, so sliderVel is negative.
		ViewFields.set(host.view, "stoneCount", 1);
		((int[]) host.get("stoneY"))[0] = 500000;
		ViewFields.set(host.view, "elapsedFrames", 11);
		ViewFields.set(host.view, "sliderVel", -1);
		ViewFields.set(host.view, "scrollY", 0);
		java.lang.reflect.Method update = CurlingView.class.getDeclaredMethod("updateSlider");
		update.setAccessible(true);
		for (int frame = 0; frame < 300; frame++)
		{
			update.invoke(host.view);
		}
		assertEquals(420, (int) host.get("scrollY"));
	}
}
