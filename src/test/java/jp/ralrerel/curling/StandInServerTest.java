package jp.ralrerel.curling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.StandInServer;

public class StandInServerTest
{
	private StandInServer server;

	@Before
	public void startStandIn() throws IOException
	{
		server = StandInServer.start();
	}

	@After
	public void stopStandIn()
	{
		StandInServer.stop();
	}

	/** The score code as CurlingView.generateCode (6:510) makes it. */
	private static String generateCode(int score)
	{
		Random random = new Random();
		int multiplier = Math.abs(random.nextInt() / 10 % 9) + 1;
		int offset = Math.abs(random.nextInt() / 10 % 90) + 10;
		int lead = Math.abs(random.nextInt() / 10 % 10);
		int tail = Math.abs(random.nextInt() / 10 % 10);
		String s = "" + lead + multiplier + (score * 2 + offset) * multiplier + offset + tail;
		int digitSum = 0;
		for (int i = 0; i < s.length(); i++)
		{
			digitSum += s.charAt(i) - 48;
		}
		return digitSum % 10 + "DY" + s + "XU" + digitSum / 10;
	}

	/** A plain GET of the game's absolute URL; the proxy settings send it to the stand-in. */
	private static String get(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** The request of submitRanking(int, int) (17:330); score -1 only fetches. */
	private static String[] submit(int score, int id) throws IOException
	{
		String url = "http://ranking.example/app/Curling/rankingreg.php?app=Curling_1&score=" + generateCode(score) + "&id=" + id
				+ "&ver=3";
		return get(score == -1 ? url + "&getonly=on" : url).split("\\|", -1);
	}

	@Test
	public void registersTwoScoresAndRanksThem() throws IOException
	{
		String[] first = submit(50, 0);
		assertEquals(9, first.length);
		int firstId = Integer.parseInt(first[7]);
		assertTrue(firstId != 0);
		assertArrayEquals(new String[] {"OK", "1", "0", "1", "50", "0", "0", first[7], "1"}, first);

		String[] second = submit(120, 0);
		assertArrayEquals(new String[] {"OK", "1", "0", "1", "120", "50", "0", second[7], "2"}, second);
		assertTrue(Integer.parseInt(second[7]) != firstId);

		// The first player sends the same best again, now ranked second of two.
		assertArrayEquals(new String[] {"OK", "2", "0", "2", "120", "50", "0", first[7], "2"}, submit(50, firstId));
		assertArrayEquals(new String[] {"OK", "0", "0", "0", "120", "50", "0", "0", "2"}, submit(-1, 0));

		// registerRanking's form (5:936) adds the comment; only field 0 is read.
		String comment = URLEncoder.encode("カーラー", StandardCharsets.UTF_8);
		assertEquals("OK", get("http://ranking.example/app/Curling/rankingreg.php?app=Curling_1&score=" + generateCode(120) + "&id="
				+ second[7] + "&comment=" + comment + "&ver=3").split("\\|")[0]);
		assertEquals("カーラー", server.getComment("Curling_1", Integer.parseInt(second[7])));
		assertEquals("NG", get("http://ranking.example/app/Curling/rankingreg.php?app=Curling_1&score=1DY123XU0&id=0&ver=3")
				.split("\\|")[0]);
	}

	@Test
	public void newsAnswersOkWithANextCodeAndTwentyMessages() throws IOException
	{
		String[] fields = get("http://info.example/common/getinfo.php?last=0&app=Curling&type=2").split("\\|", -1);
		assertEquals(22, fields.length);
		assertEquals("OK", fields[0]);
		assertTrue(Integer.parseInt(fields[1]) > 200000);
		assertTrue(fields[3].startsWith("http://"));
	}
}
