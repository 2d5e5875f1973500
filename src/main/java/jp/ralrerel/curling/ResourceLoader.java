package jp.ralrerel.curling;

import java.io.InputStream;

/**
 * Opens the raw bytes of an image or sound named by its file name (Players.gif), found through
 * ButtonImageLookup.
 */
class ResourceLoader
{
	/**
	 * @throws android.content.res.Resources.NotFoundException if the name is not listed.
	 */
	public static InputStream open(String name)
	{
		return CurlingView.appContext.getResources().openRawResource(ButtonImageLookup.resolveButtonImage(name));
	}
}
