package jp.ralrerel.curling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The options rows of the main menu, and the device settings (the title's exit soft key) with
 * the touch calibration.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest
{
	// Taps the surface where the game's 240-unit coordinate (x, y) lies.
	private static void tapAt(GameHost host, int x, int y)
	{
		float scale = host.get("scale");
		int left = (int) host.get("gameOriginX") + (int) Math.ceil((x + (int) host.get("offsetX")) * scale);
		int top = (int) host.get("gameOriginY") + (int) Math.ceil((y + 2 + (int) host.get("offsetY")) * scale);
		host.tap(left, top);
	}

	@Test
	public void optionRowsChangeAndAreSaved() throws Exception
	{
		GameHost host = TitleMenuTest.title();
		host.press("DPAD_CENTER");
		for (int i = 0; i < 4; i++)
		{
			host.press("DPAD_DOWN");
		}
		host.press("DPAD_CENTER");
		assertEquals(11, (int) host.get("screenState"));
		host.press("DPAD_CENTER");
		assertEquals(70, (int) host.get("bgmVolume"));
		host.press("DPAD_DOWN");
		host.press("DPAD_CENTER");
		assertEquals(0, (int) host.get("seVolume"));
		host.press("DPAD_DOWN");
		host.press("DPAD_CENTER");
		assertEquals(71, ((byte[]) host.get("shortcutSettings"))[0]);
		host.press("SOFT_RIGHT");
		assertEquals(0, (int) host.get("screenState"));
		// Read back from record "0" by a new start.
		GameHost again = TitleMenuTest.title();
		assertEquals(70, (int) again.get("bgmVolume"));
		assertEquals(71, ((byte[]) again.get("shortcutSettings"))[0]);
	}

	@Test
	public void calibrationAveragesTheNineTapsAndLetsTheSettingsAnswerAgain() throws Exception
	{
		GameHost host = TitleMenuTest.title();
		// The exit soft key of the title opens the device settings.
		host.press("SOFT_RIGHT");
		assertTrue(host.runUntil(() -> (boolean) host.get("inDialogLoop"), 3000));
		assertTrue(host.get("isDialogList"));
		// The fourth row of the device settings: touch position, "adjust".
		tapAt(host, 168, 149);
		assertTrue(host.runUntil(() -> (int) host.get("screenState") == -10340, 3000));
		int[][] targets = host.get("calibrationTargets");
		for (int i = 0; i < 9; i++)
		{
			tapAt(host, targets[i][0] + 6, targets[i][1] - 3);
		}
		assertEquals(9, (int) host.get("calibrationTaps"));
		host.press("SOFT_LEFT");
		assertTrue(host.runUntil(() -> (int) host.get("screenState") == 0, 3000));
		assertArrayEquals(new int[] {6, 6, 6}, host.get("touchOffsetX"));
		assertArrayEquals(new int[] {-3, -3, -3}, host.get("touchOffsetY"));
		// The adjust tap was let go: the settings open again and answer their OK key.
		host.press("SOFT_RIGHT");
		assertTrue(host.runUntil(() -> (boolean) host.get("inDialogLoop"), 3000));
		host.press("SOFT_LEFT");
		assertTrue(host.runUntil(() -> !(boolean) host.get("inDialogLoop"), 3000));
	}
}
