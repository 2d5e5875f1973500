package jp.ralrerel.curling;

import android.media.SoundPool;

/**
 * A sound channel: plays one MldFile at a volume, once or repeating. A new play or a new sound
 * stops what the channel was playing.
 */
class Overlay
{
	private static final int CHANNELS = 4;
	static final SoundPool pool = new SoundPool.Builder().setMaxStreams(CHANNELS).build();

	private MldFile sound;
	private float volume = 1f;
	private boolean repeat;
	private int streamId;

	/**
	 * @param channel the caller's number for the channel; each call gives a channel of its own,
	 *        so each keeps its own sound.
	 */
	public static Overlay getInstance(int channel)
	{
		return new Overlay();
	}

	public void setSound(MldFile sound)
	{
		stop();
		this.sound = sound;
	}

	/**
	 * @param percent 0 (silent) to 100 (full); also applies to the sound now playing.
	 */
	public void setVolume(int percent)
	{
		volume = percent / 100f;
		pool.setVolume(streamId, volume, volume);
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public void play()
	{
		stop();
		if (sound != null)
		{
			streamId = pool.play(sound.soundId, volume, volume, 1, repeat ? -1 : 0, 1f);
		}
	}

	public void stop()
	{
		if (streamId != 0)
		{
			pool.stop(streamId);
			streamId = 0;
		}
	}
}
