package jp.ralrerel.curling;

import android.graphics.Bitmap;

/**
 * An image the game draws: a Bitmap, made blank at a size or decoded by ImageBuilder.
 */
class Sprite
{
	final Bitmap bitmap;

	Sprite(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	/**
	 * Makes a blank, fully transparent image of the given size.
	 */
	public static Sprite createImage(int width, int height)
	{
		return new Sprite(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	public int getWidth()
	{
		return bitmap.getWidth();
	}

	public int getHeight()
	{
		return bitmap.getHeight();
	}

	/**
	 * Frees the pixels; the sprite must not be drawn afterwards.
	 */
	public void release()
	{
		bitmap.recycle();
	}
}
