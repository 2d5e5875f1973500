package jp.ralrerel.curling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Saving at the shot setup (key #, and the in-game menu's 保存処理), and continuing the saved
 * match after a new start.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveContinueTest
{
	@After
	public void stop()
	{
		Match.stop();
	}

	@Test
	public void aSavedMatchContinuesAfterANewStart() throws Exception
	{
		GameHost host = Match.toShotSetup(1);
		Match.place(host, 1, -20, 850);
		Match.place(host, 0, 10, 990);
		ViewFields.set(host.view, "frameNumber", 3);
		host.press("POUND");
		assertTrue(host.get("hasSavedMatch"));
		// 保存しました！ waits for OK, then the shot setup is back.
		host.run(1500);
		host.press("DPAD_CENTER");
		assertEquals(21, (int) host.get("screenState"));
		// The in-game menu's last entry saves the same way.
		host.press("SOFT_RIGHT");
		host.press("DPAD_DOWN");
		host.press("DPAD_DOWN");
		host.press("DPAD_CENTER");
		host.run(1500);
		host.press("DPAD_CENTER");
		assertEquals(21, (int) host.get("screenState"));
		int[] y = Arrays.copyOf((int[]) host.get("stoneY"), 3);

		GameHost again = Match.start();
		assertTrue(ViewFields.reaches(again, 0));
		again.press("DPAD_CENTER");
		again.press("DPAD_CENTER");
		for (int i = 0; i < 4; i++)
		{
			again.press("DPAD_DOWN");
		}
		again.press("DPAD_CENTER");
		assertTrue(ViewFields.reaches(again, 21));
		assertEquals(3, (int) again.get("stoneCount"));
		assertEquals(3, (int) again.get("frameNumber"));
		assertTrue(again.get("chessMode"));
		assertArrayEquals(Arrays.copyOfRange(y, 1, 3), Arrays.copyOfRange((int[]) again.get("stoneY"), 1, 3));
		assertEquals(1, Match.inPlay(again, 1));
	}
}
