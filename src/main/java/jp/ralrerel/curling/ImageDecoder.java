package jp.ralrerel.curling;

import java.io.ByteArrayInputStream;

/**
 * Starts loading an image (from its file name or its bytes) or a sound; ImageBuilder then decodes
 * the image.
 */
class ImageDecoder
{
	/**
	 * Opens the named image. A name that is listed only as its double-size "-i2x" variant
	 * (AndUp.png as AndUp-i2x.png) opens that variant, decoded at half size.
	 */
	public static ImageBuilder loadImage(String name)
	{
		if (ButtonImageLookup.resolveButtonImage(name) != -1)
		{
			return new ImageBuilder(ResourceLoader.open(name), 1);
		}
		int dot = name.lastIndexOf('.');
		return new ImageBuilder(ResourceLoader.open(name.substring(0, dot) + "-i2x" + name.substring(dot)), 2);
	}

	/**
	 * Takes image file bytes (GIF, PNG, ...), e.g. a GIF whose palette the caller has patched.
	 */
	public static ImageBuilder loadImage(byte[] data)
	{
		return new ImageBuilder(new ByteArrayInputStream(data), 1);
	}

	public static MldFile loadSound(String name)
	{
		return new MldFile(ButtonImageLookup.resolveButtonImage(name));
	}
}
