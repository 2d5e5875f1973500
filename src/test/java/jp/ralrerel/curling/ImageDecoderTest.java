/*
 * Checks ImageDecoder's two ways in: bytes read from a GIF and patched, and an image name resolved
 * from resources. Both are decoded through an ImageBuilder into a Sprite. Each test sets
 * CurlingView.appContext before it loads anything.
 */
package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageDecoderTest
{
	@Test
	public void aColourWrittenIntoThePaletteShowsInTheDecodedImage() throws Exception
	{
		CurlingView.appContext = RuntimeEnvironment.getApplication();
		// A single read into the 8000-byte buffer is taken to hold the whole file.
		byte[] data = new byte[8000];
		InputStream in = ResourceLoader.open("Players.gif");
		in.read(data);
		in.close();
		// Palette entry 4 (bytes 25-27), as createSprite writes the main colour.
		data[25] = 0x12;
		data[26] = 0x34;
		data[27] = 0x56;

		ImageBuilder builder = ImageDecoder.loadImage(data);
		builder.decode();
		Sprite sprite = builder.getSprite();

		int[] pixels = new int[sprite.getWidth() * sprite.getHeight()];
		sprite.bitmap.getPixels(pixels, 0, sprite.getWidth(), 0, 0, sprite.getWidth(), sprite.getHeight());
		int recoloured = 0;
		for (int pixel : pixels)
		{
			recoloured += pixel == 0xFF123456 ? 1 : 0;
		}
		assertTrue(recoloured > 0);
	}

	@Test
	public void aNameListedOnlyAtDoubleSizeLoadsAtHalfSize()
	{
		CurlingView.appContext = RuntimeEnvironment.getApplication();
		ImageBuilder builder = ImageDecoder.loadImage("AndSplash.png");
		builder.decode();
		// Only a double-size image exists under this name, so the decoder halves it, giving a
		// width of 200 pixels.
		assertEquals(200, builder.getSprite().getWidth());
	}
}
