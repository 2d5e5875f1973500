package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, the title with its main menu, and the mode list up to the first throw.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleMenuTest
{
	static GameHost title()
	{
		GameHost host = new GameHost();
		assertTrue(host.runUntil(() -> (int) host.get("screenState") == 0, 10000));
		return host;
	}

	@Test
	public void theGameTurnsToItsLayoutAndTheOrientationKeySwitchesIt() throws Exception
	{
		GameHost host = title();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
		assertEquals(470, host.view.getWidth());
		// The 向き key in the left panel: the tall layout on the turned display, and its popup.
		host.run(1500);
		host.tap(57, 148);
		assertTrue(host.runUntil(() -> (boolean) host.get("padLayout"), 5000));
		assertEquals(2, host.view.orientation);
		assertEquals(470, host.view.getHeight());
		assertTrue(host.get("messageVisible"));
		// The title's soft keys show again on the new layout's keys.
		assertTrue(ViewFields.draws(host, "\uff7b\uff72\uff84", 3000));
		// Taps on the tall layout's OK and DOWN keys open the menu and move its cursor.
		host.run(1000);
		host.tap(108, 390);
		assertTrue(host.get("mainMenuOpen"));
		host.tap(108, 445);
		assertEquals(1, (int) host.get("mainMenuCursor"));
	}

	@Test
	public void aTapOnTheMiddleOfEachCrossKeyPressesThatKey() throws Exception
	{
		GameHost host = title();
		host.run(1500);
		// Where drawItemButton draws UP, DOWN, LEFT and RIGHT (keys 0 to 3) in the side panel's pad
		int[][] anchors = {{14, 4}, {14, 51}, {4, 13}, {51, 13}};
		String[] art = {"sideUpSprite", "sideDownSprite", "sideLeftSprite", "sideRightSprite"};
		float scale = host.get("scale");
		for (int key = 0; key < 4; key++)
		{
			// The middle of the shape in the art's upper (unpressed) half
			Bitmap bitmap = ((Sprite) host.get(art[key])).bitmap;
			int left = bitmap.getWidth(), top = bitmap.getHeight(), right = 0, bottom = 0;
			for (int x = 0; x < bitmap.getWidth(); x++)
			{
				for (int y = 0; y < bitmap.getHeight() / 2; y++)
				{
					if (bitmap.getPixel(x, y) >>> 24 != 0)
					{
						left = Math.min(left, x);
						right = Math.max(right, x);
						top = Math.min(top, y);
						bottom = Math.max(bottom, y);
					}
				}
			}
			int x = (int) host.get("gameOriginX") + (int) (((int) host.get("btnX1") + anchors[key][0] + (left + right) / 2 + 0.5f) * scale);
			int y = (int) host.get("gameOriginY") + (int) (((int) host.get("btnY1") + anchors[key][1] + (top + bottom) / 2 + 0.5f) * scale);
			long now = SystemClock.uptimeMillis();
			host.view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			assertEquals(key, ((int[]) host.get("pressedKey"))[0]);
			host.view.onTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	@Test
	public void keysWithoutAnEdgeZoneStillAnswerAfterATapInOne() throws Exception
	{
		GameHost host = title();
		host.run(1500);
		// Just below OK, in its enlarged edge zone: the menu opens.
		host.tap(433, 275);
		assertTrue(host.get("mainMenuOpen"));
		// 端末設定, the soft key above, has no edge zone; it opens the device settings.
		host.tap(433, 165);
		assertTrue(host.get("inDialogLoop"));
	}

	@Test
	public void buttonFlipMirrorsTheKeysBelowTheFieldAndASecondTapRestoresThem() throws Exception
	{
		GameHost host = title();
		host.run(1500);
		host.tap(57, 148);
		assertTrue(host.runUntil(() -> (boolean) host.get("padLayout"), 5000));
		host.run(1000);
		// ボタン反転 right of DOWN; mirrored, it stands where DOWN stood and DOWN at its right.
		host.tap(195, 440);
		assertTrue(host.runUntil(() -> (boolean) host.get("flipped"), 3000));
		host.run(1000);
		host.tap(125, 440);
		assertTrue(host.runUntil(() -> !(boolean) host.get("flipped"), 3000));
	}

	@Test
	public void titleBlinksAndOpensTheMenu() throws Exception
	{
		GameHost host = title();
		boolean blink = host.get("blinkOn");
		assertTrue(host.runUntil(() -> (boolean) host.get("blinkOn") != blink, 3000));
		assertFalse(host.get("mainMenuOpen"));
		host.press("DPAD_CENTER");
		assertTrue(host.get("mainMenuOpen"));
		host.press("DPAD_DOWN");
		host.press("DPAD_DOWN");
		assertEquals(2, (int) host.get("mainMenuCursor"));
		// Records: chess mode's best five, and back to the menu.
		host.press("DPAD_CENTER");
		assertEquals(3, (int) host.get("screenState"));
		host.press("DPAD_DOWN");
		host.press("DPAD_CENTER");
		assertEquals(4, (int) host.get("screenState"));
		assertEquals(1, (int) host.get("rankingMode"));
		host.press("SOFT_RIGHT");
		assertEquals(3, (int) host.get("screenState"));
		host.press("SOFT_RIGHT");
		assertEquals(0, (int) host.get("screenState"));
		assertTrue(host.get("mainMenuOpen"));
	}

	@Test
	public void aTapOnAMenuRowMovesTheCursorThereForOk() throws Exception
	{
		GameHost host = title();
		host.run(1500);
		// A tap on the title opens the menu; one on its last row, オプション (at
		// the start of its text, as the default graphics measure text narrow), and OK opens that.
		host.tap(240, 230);
		host.run(500);
		host.tap(268, 216);
		host.run(500);
		host.press("DPAD_CENTER");
		assertEquals(11, (int) host.get("screenState"));
	}

	@Test
	public void normalModeReachesTheShotSetup() throws Exception
	{
		GameHost host = title();
		host.press("DPAD_CENTER");
		host.press("DPAD_CENTER");
		assertEquals(1, (int) host.get("screenState"));
		host.press("DPAD_CENTER");
		assertEquals(19, (int) host.get("screenState"));
		assertFalse(host.get("isVersus"));
		assertFalse(host.get("chessMode"));
		host.press("DPAD_CENTER");
		assertEquals(20, (int) host.get("screenState"));
		// The opponent screen, the coin toss, the tutorials and maybe the computer's first shot.
		for (int i = 0; i < 100 && (int) host.get("screenState") != 21; i++)
		{
			host.press("DPAD_CENTER");
		}
		assertEquals(21, (int) host.get("screenState"));
	}

	@Test
	public void continueResumesOnlyASavedMatch() throws Exception
	{
		GameHost host = title();
		host.press("DPAD_CENTER");
		host.press("DPAD_CENTER");
		for (int i = 0; i < 4; i++)
		{
			host.press("DPAD_DOWN");
		}
		// Nothing saved: the last mode is refused.
		host.press("DPAD_CENTER");
		assertEquals(1, (int) host.get("screenState"));
		// A match saved as saveAndNotify leaves it: hasSavedMatch set, record "0" written.
		java.lang.reflect.Field hasSavedMatch = CurlingView.class.getDeclaredField("hasSavedMatch");
		hasSavedMatch.setAccessible(true);
		hasSavedMatch.set(host.view, true);
		java.lang.reflect.Method save = CurlingView.class.getDeclaredMethod("saveSettings");
		save.setAccessible(true);
		save.invoke(host.view);
		// A new start continues it, at the shot setup.
		GameHost again = title();
		again.press("DPAD_CENTER");
		again.press("DPAD_CENTER");
		for (int i = 0; i < 4; i++)
		{
			again.press("DPAD_DOWN");
		}
		again.press("DPAD_CENTER");
		for (int i = 0; i < 20 && (int) again.get("screenState") != 21; i++)
		{
			again.press("DPAD_CENTER");
		}
		assertEquals(21, (int) again.get("screenState"));
	}

	@Test
	public void versusChessSetsBothModeFlags() throws Exception
	{
		GameHost host = title();
		host.press("DPAD_CENTER");
		host.press("DPAD_CENTER");
		host.press("DPAD_DOWN");
		host.press("DPAD_DOWN");
		host.press("DPAD_DOWN");
		host.press("DPAD_CENTER");
		assertEquals(19, (int) host.get("screenState"));
		assertTrue(host.get("isVersus"));
		assertTrue(host.get("chessMode"));
		host.press("SOFT_RIGHT");
		assertEquals(1, (int) host.get("screenState"));
	}
}
