/*
 * Copies a 2x2 region from (2, 1) of a 4x4 image to (5, 6) of a 10x10 buffer, so red at image (2,
 * 1) lands on (5, 6) and blue at (3, 2) lands on (6, 7).
 */
package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PainterTest
{
	@Test
	public void anImageRegionLandsWhereAsked()
	{
		Sprite image = Sprite.createImage(4, 4);
		image.bitmap.setPixel(2, 1, Color.RED);
		image.bitmap.setPixel(3, 2, Color.BLUE);
		Sprite buffer = Sprite.createImage(10, 10);

		new Painter(buffer).drawImageRegion(image, 5, 6, 2, 1, 2, 2);

		assertEquals(Color.RED, buffer.bitmap.getPixel(5, 6));
		assertEquals(Color.BLUE, buffer.bitmap.getPixel(6, 7));
		// The buffer at the source coordinates stays 0, so the region is placed by the target
		// position, not the source one.
		assertEquals(0, buffer.bitmap.getPixel(2, 1));
	}
}
