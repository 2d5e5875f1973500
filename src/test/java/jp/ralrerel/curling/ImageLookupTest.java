/*
 * Checks resolveButtonImage: button names map to drawables, other names fall through to the game's
 * image and sound lookup, and an unknown name gives -1.
 */
package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageLookupTest
{
	@Test
	public void buttonNamesResolveAndOthersPassOnToGameImagesThenEndInMinusOne()
	{
		assertEquals(R.drawable.andbase, ButtonImageLookup.resolveButtonImage("AndBase.png"));
		assertEquals(R.drawable.andyright_i2x, ButtonImageLookup.resolveButtonImage("AndYRight-i2x.png"));
		assertEquals(R.drawable.title, ButtonImageLookup.resolveButtonImage("Title.gif"));
		assertEquals(R.raw.hitogg, ButtonImageLookup.resolveButtonImage("Hit.mld"));
		assertEquals(R.drawable.stoneys_i2x, ButtonImageLookup.resolveButtonImage("StoneYS-i2x.gif"));
		// Matching is case-sensitive, so the lower-case title.gif resolves to nothing.
		assertEquals(-1, ButtonImageLookup.resolveButtonImage("title.gif"));
	}
}
