package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The end's score, the next end, and the match result with experience and unlocks. Each starts
 * at the last stone of an end: the player throws second, frame 8, in chess mode.
 */
@RunWith(RobolectricTestRunner.class)
public class EndAndResultTest
{
	@After
	public void stop()
	{
		Match.stop();
	}

	static GameHost lastStone(int endNumber, int ours, int theirs) throws Exception
	{
		GameHost host = Match.toShotSetup(1);
		ViewFields.set(host.view, "playerThrowsFirst", false);
		ViewFields.set(host.view, "firstThrowerTurn", false);
		ViewFields.set(host.view, "frameNumber", 8);
		ViewFields.set(host.view, "endNumber", endNumber);
		((int[]) host.get("totalScores"))[0] = ours;
		((int[]) host.get("totalScores"))[1] = theirs;
		return host;
	}

	/** Throws through the back line, then answers the result boxes with OK until the condition. */
	static void throwAndAnswer(GameHost host, BooleanSupplier until) throws Exception
	{
		host.press("5");
		host.press("DPAD_CENTER");
		for (int i = 0; i < 20 && !host.runUntil(until, 2500); i++)
		{
			host.press("DPAD_CENTER");
		}
		assertTrue(until.getAsBoolean());
	}

	@Test
	public void stonesNearerThanAnyOpponentsScoreAndTheNextEndFollows() throws Exception
	{
		GameHost host = lastStone(1, 0, 0);
		Match.place(host, 0, 30, 978);
		Match.place(host, 0, -30, 960);
		Match.place(host, 1, 60, 1030);
		throwAndAnswer(host, () -> (int) host.get("screenState") == 21);
		assertEquals(2, ((int[]) host.get("totalScores"))[0]);
		assertEquals(0, ((int[]) host.get("totalScores"))[1]);
		assertEquals(2, (int) host.get("endNumber"));
		assertEquals(1, (int) host.get("frameNumber"));
		// The scorer throws first in the next end; no stone is left on the sheet.
		assertTrue(host.get("playerThrowsFirst"));
		assertEquals(1, (int) host.get("stoneCount"));
	}

	@Test
	public void aWonMatchGivesExperienceAndOpensTheNextTeam() throws Exception
	{
		GameHost host = lastStone(4, 3, 0);
		int experience = host.get("experience");
		throwAndAnswer(host, () -> (int) host.get("screenState") == 20);
		assertTrue((int) host.get("experience") > experience);
		assertEquals(1, (int) host.get("opponentTeam"));
		int[] teams = host.get("stageFlags");
		assertEquals(4, teams[0] & 4);
		assertEquals(1, teams[1] & 1);
	}

	@Test
	public void aLostMatchEndsWithTheSkillsLearnedAndHiddenTeamsOpened() throws Exception
	{
		GameHost host = lastStone(4, 0, 5);
		// The skill ability at 20 is due skills 0 and 1; a win over Sweden (8) opens team 2.
		((int[]) host.get("abilities"))[4] = 20;
		((int[]) host.get("stageFlags"))[8] |= 4;
		throwAndAnswer(host, () -> (int) host.get("screenState") == 30);
		assertEquals(false, (boolean) host.get("hasSavedMatch"));
		throwAndAnswer(host, () -> (int) host.get("screenState") == 4);
		assertEquals(3, (int) host.get("unlockedSkills"));
		assertEquals(1, ((int[]) host.get("stageFlags"))[2] & 1);
	}
}
