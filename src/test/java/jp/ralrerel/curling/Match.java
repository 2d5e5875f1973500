package jp.ralrerel.curling;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays into a match from the title as a user does, for the match tests. The dice always fall to
 * 0, so the coin toss gives the player the first stone and the computer's choices are fixed.
 */
final class Match
{
	private static final List<GameHost> started = new ArrayList<>();

	private Match()
	{
	}

	/** A new start of the game, whose thread stop() ends. */
	static GameHost start()
	{
		GameHost host = new GameHost();
		started.add(host);
		return host;
	}

	/** Ends the game threads of the starts above (as leaving the app does), for the next test. */
	static void stop()
	{
		for (GameHost host : started)
		{
			ViewFields.set(host.view, "gameThread", null);
		}
		started.clear();
	}

	/** Title, main menu, ゲーム開始, the mode (0 normal, 1 chess), the opponent, the shot setup (21). */
	static GameHost toShotSetup(int mode) throws ReflectiveOperationException
	{
		GameHost host = start();
		assertTrue(ViewFields.reaches(host, 0));
		host.press("DPAD_CENTER");
		host.press("DPAD_CENTER");
		for (int i = 0; i < mode; i++)
		{
			host.press("DPAD_DOWN");
		}
		host.press("DPAD_CENTER");
		host.press("DPAD_CENTER");
		ViewFields.set(host.view, "random", new Random()
		{
			@Override
			public int nextInt()
			{
				return 0;
			}
		});
		host.press("DPAD_CENTER");
		// The two tutorials of a first match each wait for OK.
		for (int i = 0; i < 10 && (int) ViewFields.get(host.view, "shownTutorials") != 3; i++)
		{
			host.run(400);
			host.press("DPAD_CENTER");
		}
		assertTrue(ViewFields.reaches(host, 21));
		return host;
	}

	/**
	 * From the shot setup, by keys: OK for the opponent's info and 投球開始, then the meter: OK
	 * starts it and three more stop it. Returns whether the stone runs (25).
	 */
	static boolean throwStone(GameHost host) throws ReflectiveOperationException
	{
		host.press("DPAD_CENTER");
		host.run(500);
		host.press("DPAD_CENTER");
		if (!ViewFields.reaches(host, 23))
		{
			return false;
		}
		for (int i = 0; i < 4; i++)
		{
			host.press("DPAD_CENTER");
		}
		return ViewFields.reaches(host, 25);
	}

	/** Puts a resting stone of the team at (x, y) (sheet units) into the next free slot. */
	static void place(GameHost host, int team, int x, int y)
	{
		int n = ViewFields.get(host.view, "stoneCount");
		((int[]) ViewFields.get(host.view, "stoneX"))[n] = x * 1000;
		((int[]) ViewFields.get(host.view, "stoneY"))[n] = y * 1000;
		((int[]) ViewFields.get(host.view, "stoneTeam"))[n] = team;
		((int[]) ViewFields.get(host.view, "stoneSpeed"))[n] = 0;
		ViewFields.set(host.view, "stoneCount", n + 1);
	}

	/** Stones of the team now in play (slots 1 on; slot 0 is the stone to throw). */
	static int inPlay(GameHost host, int team)
	{
		int count = 0;
		int[] teams = ViewFields.get(host.view, "stoneTeam");
		for (int i = 1; i < (int) ViewFields.get(host.view, "stoneCount"); i++)
		{
			count += teams[i] == team ? 1 : 0;
		}
		return count;
	}
}
