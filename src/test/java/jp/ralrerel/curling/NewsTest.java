package jp.ralrerel.curling;

import static jp.ralrerel.curling.ViewFields.get;
import static jp.ralrerel.curling.ViewFields.reaches;
import static jp.ralrerel.curling.ViewFields.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StandInServer;

/**
 * The news box on the title: the start fetches the news (getinfo.php); from the third launch on
 * the box shows one of them, closes after 8 s, and a tap on it opens its link.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest
{
	private GameHost host;

	@After
	public void stop()
	{
		host.controller.pause();
		StandInServer.stop();
	}

	private void launch()
	{
		if (host != null)
		{
			host.controller.pause();
		}
		host = new GameHost();
		assertTrue(reaches(host, 0));
	}

	/** Taps the game point (x, y) where the view shows it on the surface. */
	private void tap(int x, int y)
	{
		float scale = get(host.view, "scale");
		int surfaceX = (int) get(host.view, "gameOriginX") + Math.round((x + (int) get(host.view, "offsetX")) * scale);
		int surfaceY = (int) get(host.view, "gameOriginY") + Math.round((y + 2 + (int) get(host.view, "offsetY")) * scale);
		host.tap(surfaceX, surfaceY);
	}

	@Test
	public void theThirdLaunchShowsANewsBoxWhoseTapOpensItsLink() throws Exception
	{
		StandInServer.start();
		launch();
		launch();
		host.run(500);
		assertFalse(get(host.view, "popupActive"));
		launch();
		assertTrue(host.runUntil(() -> get(host.view, "popupActive"), 3000));
		String[] messages = get(host.view, "messages");
		assertEquals("Stand-in news 1 (last fetch 0)", messages[0]);
		assertEquals(0, (int) get(host.view, "messageIndex"));
		tap((int) get(host.view, "newsBoxX") + 10, (int) get(host.view, "newsBoxY") + 10);
		Intent link = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(messages[1], link.getDataString());
		host.run(500);
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		// 8 s after it appeared, the box closes, and a tap there opens nothing.
		set(host.view, "holdStartTime", System.currentTimeMillis() - 8000);
		assertTrue(host.runUntil(() -> !(boolean) get(host.view, "popupActive"), 2000));
		tap((int) get(host.view, "newsBoxX") + 10, (int) get(host.view, "newsBoxY") + 10);
		assertNull(shadowOf(host.activity).getNextStartedActivity());
	}
}
