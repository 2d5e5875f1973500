/*
 * Plays a loaded sound on Overlay channel 0 and checks, through Robolectric's SoundPool shadow,
 * the playback recorded for its raw resource.
 */
package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest
{
	@Test
	public void aChannelPlaysItsSoundAtItsVolumeRepeatingWhenAsked()
	{
		CurlingView.appContext = RuntimeEnvironment.getApplication();
		MldFile sound = ImageDecoder.loadSound("Main.mld");
		sound.use();
		Overlay channel = Overlay.getInstance(0);
		channel.setSound(sound);
		channel.setRepeat(true);
		channel.setVolume(60);
		channel.play();

		ShadowSoundPool.Playback playback = shadowOf(Overlay.pool).getResourcePlaybacks(R.raw.main).get(0);
		// A volume of 60 becomes 0.6 on SoundPool's 0-1 scale, and repeat becomes loop -1,
		// SoundPool's endless loop.
		assertEquals(0.6f, playback.leftVolume, 0.001f);
		assertEquals(-1, playback.loop);
	}
}
