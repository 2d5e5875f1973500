package jp.ralrerel.curling;

import static jp.ralrerel.curling.ViewFields.endRun;
import static jp.ralrerel.curling.ViewFields.get;
import static jp.ralrerel.curling.ViewFields.reaches;
import static jp.ralrerel.curling.ViewFields.toRankingChoice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StandInServer;

/**
 * The save record "0" (saveSettings / loadSettings) and the launch count in record "config"
 * across a restart of the Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest
{
	private GameHost host;

	@After
	public void stop()
	{
		host.controller.pause();
		StandInServer.stop();
	}

	private byte[] record() throws Exception
	{
		return Files.readAllBytes(new File(host.activity.getFilesDir(), "0").toPath());
	}

	@Test
	public void theRecordAndTheLaunchCountComeBackAfterARestart() throws Exception
	{
		StandInServer.start();
		host = new GameHost();
		assertEquals(1, host.activity.launchCount);
		assertTrue(toRankingChoice(host));
		assertTrue(endRun(host, 40));
		String news = ((String[]) get(host.view, "messages"))[0];
		byte[] saved = record();
		host.controller.pause();
		// No server now: the news of this month must come from the record too.
		StandInServer.stop();
		host = new GameHost();
		assertTrue(reaches(host, 0));
		assertEquals(2, host.activity.launchCount);
		assertEquals(-1, (int) get(host.view, "dayStreak"));
		assertEquals(40, ((int[][]) get(host.view, "rankingTable"))[0][0]);
		assertEquals(news, ((String[]) get(host.view, "messages"))[0]);
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1, (int) get(host.view, "newsMonth"));
		// オプション, left unchanged, saves what was loaded: every value read back as written.
		host.press("DPAD_CENTER");
		for (int i = 0; i < 4; i++)
		{
			host.press("DPAD_DOWN");
		}
		host.press("DPAD_CENTER");
		assertTrue(reaches(host, 11));
		host.press("BACK");
		assertTrue(reaches(host, 0));
		assertArrayEquals(saved, record());
	}
}
