/*
 * Checks that Assets puts a committed write at its offset in a zero-filled record, and that a
 * write never committed leaves the record unchanged.
 */
package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest
{
	@Test
	public void aWriteAtAnOffsetReadsBackInPlaceOnceCommittedAndNotBefore() throws Exception
	{
		// Assets finds record files through this context, so it must be set first.
		CurlingView.appContext = RuntimeEnvironment.getApplication();
		Assets.open("0", 100);
		DataOutputStream out = Assets.openOutput("0", 40);
		out.writeInt(1234);
		out.close();
		Assets.commit();
		out = Assets.openOutput("0", 36);
		out.writeInt(7);
		out.writeInt(8);
		out.close();

		// The 7 and 8 were never committed, so 0 and 1234 remain; three ints from 36 end at 48,
		// leaving 52 bytes.
		DataInputStream in = Assets.openInput("0", 36);
		assertEquals(0, in.readInt());
		assertEquals(1234, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(100 - 48, in.available());
		in.close();
	}
}
