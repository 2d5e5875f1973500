package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shot setup (21): aim mode, speed, presets, spin, the rink check, the in-game menu and the
 * normal throw through the meter (23, 24).
 */
@RunWith(RobolectricTestRunner.class)
public class ShotSetupTest
{
	@After
	public void stop()
	{
		Match.stop();
	}

	static int speed(GameHost host)
	{
		return ((int[]) host.get("stoneSpeed"))[0];
	}

	@Test
	public void keysSetTheShotAndTheMeterThrowsIt() throws Exception
	{
		GameHost host = Match.toShotSetup(0);
		// Outside aim mode ↑ turns it on; in it ↑ raises the speed, 8 is the third preset (46)
		// and 1/3 turn the spin.
		host.press("DPAD_UP");
		assertTrue(host.get("aimMode"));
		host.press("8");
		assertEquals(4600, speed(host));
		host.press("DPAD_UP");
		assertEquals(4700, speed(host));
		host.press("3");
		host.press("3");
		host.press("1");
		assertEquals(1000, ((int[]) host.get("stoneSpin"))[0]);
		host.press("0");
		assertFalse(host.get("aimMode"));
		// The rink check and the in-game menu open and close.
		host.press("SOFT_LEFT");
		assertTrue(host.get("checkingStones"));
		host.press("SOFT_LEFT");
		assertFalse(host.get("checkingStones"));
		host.press("SOFT_RIGHT");
		assertEquals(28, (int) host.get("screenState"));
		host.press("SOFT_RIGHT");
		assertEquals(21, (int) host.get("screenState"));
		// Once the aim-mode banner is gone, OK: the opponent's info, 投球開始, then the meter: OK
		// starts it, three more stop aim, speed and spin, and the stone runs.
		assertTrue(host.runUntil(() -> (int) host.get("cooldown") <= 0, 5000));
		host.press("DPAD_CENTER");
		host.run(500);
		host.press("DPAD_CENTER");
		assertTrue(ViewFields.reaches(host, 23));
		host.press("DPAD_CENTER");
		assertEquals(24, (int) host.get("screenState"));
		for (int i = 0; i < 3; i++)
		{
			host.run(300);
			host.press("DPAD_CENTER");
		}
		assertTrue(ViewFields.reaches(host, 25));
		assertEquals(3, (int) host.get("gaugeStep"));
		// A normal throw costs no stamina.
		assertEquals(20, (int) host.get("stamina"));
	}

	@Test
	public void afterAThrowTheNextShotSetupTakesADrag() throws Exception
	{
		GameHost host = Match.toShotSetup(0);
		// One throw by keys; the computer's stone follows and the player's turn comes back.
		assertTrue(Match.throwStone(host));
		assertTrue(host.runUntil(() -> (int) host.get("screenState") == 21, 40000));
		// A drag up in the new setup turns 狙い投げモード on, as on the first throw.
		long down = SystemClock.uptimeMillis();
		host.touch(down, MotionEvent.ACTION_DOWN, 240, 250);
		host.run(100);
		host.touch(down, MotionEvent.ACTION_MOVE, 240, 180);
		host.run(100);
		host.touch(down, MotionEvent.ACTION_UP, 240, 180);
		assertTrue(host.runUntil(() -> host.get("aimMode"), 2000));
	}

	@Test
	public void aLowerBandTapInAimModeTurnsTheSpin() throws Exception
	{
		GameHost host = Match.toShotSetup(0);
		host.press("DPAD_UP");
		// Right of the stone in the band below the sheet's y 200: one step of right spin.
		host.tap(320, 285);
		assertTrue(host.runUntil(() -> ((int[]) host.get("stoneSpin"))[0] == 1000, 2000));
	}

	@Test
	public void afterTheGiveUpPromptsNoATapMovesTheMenuCursor() throws Exception
	{
		GameHost host = Match.toShotSetup(0);
		host.press("SOFT_RIGHT");
		host.press("DPAD_DOWN");
		host.press("DPAD_DOWN");
		host.press("DPAD_DOWN");
		host.press("DPAD_CENTER");
		assertEquals(12, (int) host.get("screenState"));
		host.press("DPAD_CENTER");
		// Where いいえ stood, the row 相手チーム情報 takes the tap and the menu stays.
		host.tap(268, 192);
		host.run(500);
		assertEquals(28, (int) host.get("screenState"));
		assertEquals(5, (int) host.get("ingameMenuCursor"));
	}

	@Test
	public void theSheetShowsUnderTheShotSetup() throws Exception
	{
		GameHost host = Match.toShotSetup(0);
		host.run(300);
		// The screen shows the ice and no pixel of the menus' backdrop (Sub.gif).
		Bitmap screen = ((Sprite) host.get("backBuffer")).bitmap;
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		int backdrop = ((Sprite) host.get("helpSprite")).bitmap.getPixel(120, 120);
		assertFalse(IntStream.of(pixels).anyMatch(p -> p == backdrop));
	}

	@Test
	public void theCoachJudgesAThrowAgainstTheBoardBeforeIt() throws Exception
	{
		GameHost host = Match.toShotSetup(0);
		ViewFields.set(host.view, "frameNumber", 3);
		// Ours lie in the house off the centre line; a throw through the back line leaves the
		// board as it was, which is not a good shot.
		Match.place(host, 0, 40, 978);
		Match.place(host, 0, -40, 978);
		host.press("DPAD_UP");
		host.press("5");
		assertTrue(host.runUntil(() -> (int) host.get("cooldown") <= 0, 5000));
		assertTrue(Match.throwStone(host));
		// The coach's line, as drawn on the screen
		assertTrue(ViewFields.draws(host, "いまいちだったかな…", 20000));
	}
}
