package jp.ralrerel.curling;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image opened by ImageDecoder: decode() reads it, getSprite() hands it out.
 */
class ImageBuilder
{
	private final InputStream source;
	private final int sampleSize;
	private Sprite sprite;

	ImageBuilder(InputStream source, int sampleSize)
	{
		this.source = source;
		this.sampleSize = sampleSize;
	}

	/**
	 * Decodes the image at 1/sampleSize of its size, without density scaling, and closes the
	 * source.
	 */
	public void decode()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeStream(source, null, options);
		try
		{
			source.close();
		}
		catch (IOException e)
		{
		}
		sprite = bitmap == null ? null : new Sprite(bitmap);
	}

	/**
	 * @return the decoded image, or null before decode() or if the bytes are no image.
	 */
	public Sprite getSprite()
	{
		return sprite;
	}
}
