/*
 * Checks the game's sound through Robolectric's SoundPool shadow. The main music starts on the way
 * to the shot setup and loops. A thrown stone hitting a placed one plays a hit sound, and three
 * more hits play all three hit sounds.
 */
package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The music loops from the start (Main.mld) and stones hitting each other play the three hit sounds
 * in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
	@After
	public void stop()
	{
		// Ends the match, so the next test starts from a fresh one.
		Match.stop();
	}

	@Test
	public void musicLoopsAndACollisionSounds() throws Exception
	{
		ShadowSoundPool pool = shadowOf(Overlay.pool);
		pool.clearPlayed();
		GameHost host = Match.toShotSetup(1);
		// SoundPool's loop count of -1 repeats the sound until it is stopped.
		assertEquals(-1, pool.getResourcePlaybacks(R.raw.main).get(0).loop);
		assertTrue(!pool.wasResourcePlayed(R.raw.hitogg) && !pool.wasResourcePlayed(R.raw.hit2ogg));
		// A stone in slot 1 at y 900 lies in the path of the throw, so the thrown stone hits it.
		Match.place(host, 1, 0, 900);
		host.press("5");
		host.press("DPAD_CENTER");
		// Any of the three sounds counts, since the first hit can land on any of them.
		assertTrue(host.runUntil(() -> pool.wasResourcePlayed(R.raw.hitogg) || pool.wasResourcePlayed(R.raw.hit2ogg)
				|| pool.wasResourcePlayed(R.raw.hit3ogg), 8000));
		for (int i = 0; i < 3; i++)
		{
			host.view.playHitSound();
		}
		// Three more calls after the first hit cover all three sounds if they are played in
		// rotation.
		assertTrue(pool.wasResourcePlayed(R.raw.hitogg) && pool.wasResourcePlayed(R.raw.hit2ogg)
				&& pool.wasResourcePlayed(R.raw.hit3ogg));
	}
}
