package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the game's news server (info.example, getinfo.php) and ranking server
 * (ranking.example, rankingreg.php), for tests and local runs. It is not the real servers: it
 * keeps the registered scores in memory only and answers in the formats the game parses.
 *
 * The game's URLs stay as written. start() sets http.proxyHost / http.proxyPort, so java.net
 * requests for any host come here as absolute URLs, and the path picks the answer.
 */
public class StandInServer
{
	/** Ranks past this are reported as this rank with the below flag set ("100位以下"). */
	private static final int RANK_LIMIT = 100;
	/** The second rank is taken among the latest this many players ("最新100人中"). */
	private static final int LATEST = 100;
	private static final int BAD_CODE = Integer.MIN_VALUE;

	private static StandInServer running;

	private HttpServer server;
	/** Per app name (Curling_1..3): player id to best score. */
	private final Map<String, Map<Integer, Integer>> bests = new HashMap<>();
	/** Per app name: player id to last sent score, oldest first, at most LATEST players. */
	private final Map<String, LinkedHashMap<Integer, Integer>> latest = new HashMap<>();
	/** Per app name: player id to the comment (user name) sent with the score. */
	private final Map<String, Map<Integer, String>> comments = new HashMap<>();
	private int nextId = 1;

	/** Starts a stand-in on a free loopback port and points the JVM's http proxy at it. */
	public static synchronized StandInServer start() throws IOException
	{
		return start(0);
	}

	public static synchronized StandInServer start(int port) throws IOException
	{
		if (running == null)
		{
			running = new StandInServer();
			running.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			running.server.createContext("/", running::handle);
			running.server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(running.getPort()));
		System.setProperty("http.nonProxyHosts", "");
		return running;
	}

	public static synchronized void stop()
	{
		if (running != null)
		{
			running.server.stop(0);
			running = null;
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** Runs the stand-in until killed; an argument gives the port, none takes a free one. */
	public static void main(String[] args) throws IOException
	{
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("stand-in news/ranking server on 127.0.0.1:" + s.getPort()
				+ " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort() + ")");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		// Through a proxy the request URI is absolute, e.g. http://ranking.example/app/...
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String reply;
		int status = 200;
		if (path.endsWith("/common/getinfo.php"))
		{
			reply = news(query);
		}
		else if (path.endsWith("/rankingreg.php"))
		{
			reply = ranking(query);
		}
		else
		{
			reply = "NG";
			status = 404;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/**
	 * getinfo.php?last=<month code>&app=Curling&type=2 answers OK|<next code>|text|link|... with
	 * ten text/link pairs (twenty messages). The next code is next month's code (year*100 +
	 * month), so the game fetches again when the month changes.
	 */
	private String news(Map<String, String> query)
	{
		if (!"Curling".equals(query.get("app")))
		{
			return "NG";
		}
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH) + 1;
		int next = month == 12 ? (now.get(Calendar.YEAR) + 1) * 100 + 1 : now.get(Calendar.YEAR) * 100 + month + 1;
		StringBuilder sb = new StringBuilder("OK|" + next);
		for (int i = 1; i <= 10; i++)
		{
			sb.append("|Stand-in news ").append(i).append(" (last fetch ").append(query.get("last")).append(')');
			sb.append("|http://info.example/news/").append(i).append(".html");
		}
		return sb.toString();
	}

	/**
	 * rankingreg.php?app=Curling_<n>&score=<code>&id=<id>[&comment=<name>]&ver=3[&getonly=on]
	 * answers status|rank|below|latest rank|top1|top2|top3|id|players. Rank is all-time among the
	 * players' best scores, the latest rank is among the last LATEST players; higher scores rank
	 * first. An error still carries nine fields, since the game reads them all.
	 */
	private String ranking(Map<String, String> query)
	{
		String app = query.get("app");
		int score = readScore(query.get("score"));
		int id = parseInt(query.get("id"));
		if (app == null || score == BAD_CODE)
		{
			return "NG|0|0|0|0|0|0|" + id + "|0";
		}
		Map<Integer, Integer> best = bests.computeIfAbsent(app, k -> new HashMap<>());
		LinkedHashMap<Integer, Integer> last = latest.computeIfAbsent(app, k -> new LinkedHashMap<>());
		int rank = 0;
		int below = 0;
		int latestRank = 0;
		if (!"on".equals(query.get("getonly")) && score >= 0)
		{
			if (id == 0)
			{
				id = nextId++;
			}
			best.merge(id, score, Math::max);
			last.remove(id);
			last.put(id, score);
			if (last.size() > LATEST)
			{
				last.remove(last.keySet().iterator().next());
			}
			if (query.containsKey("comment"))
			{
				comments.computeIfAbsent(app, k -> new HashMap<>()).put(id, query.get("comment"));
			}
			int mine = best.get(id);
			rank = 1 + (int) best.values().stream().filter(s -> s > mine).count();
			latestRank = 1 + (int) last.values().stream().filter(s -> s > score).count();
			if (rank > RANK_LIMIT)
			{
				rank = RANK_LIMIT;
				below = 1;
			}
		}
		List<Integer> top = new ArrayList<>(best.values());
		top.sort(Collections.reverseOrder());
		top.addAll(List.of(0, 0, 0));
		return "OK|" + rank + "|" + below + "|" + latestRank + "|" + top.get(0) + "|" + top.get(1) + "|" + top.get(2) + "|" + id
				+ "|" + best.size();
	}

	/** The comment (user name) last registered by a player, or null. */
	public synchronized String getComment(String app, int id)
	{
		Map<Integer, String> m = comments.get(app);
		return m == null ? null : m.get(id);
	}

	/**
	 * Reads the score code the game sends: <sum % 10>DY<s>XU<sum / 10>, where s is one lead
	 * digit, the multiplier digit, body = (score * 2 + offset) * multiplier, the two-digit offset
	 * and one tail digit, and sum is the digit sum of s. Gives BAD_CODE when a check fails.
	 */
	static int readScore(String code)
	{
		if (code == null || !code.matches("\\d+DY\\d{5,18}XU\\d+"))
		{
			return BAD_CODE;
		}
		int a = code.indexOf("DY");
		int b = code.lastIndexOf("XU");
		String s = code.substring(a + 2, b);
		int sum = 0;
		for (int i = 0; i < s.length(); i++)
		{
			sum += s.charAt(i) - '0';
		}
		if (!code.substring(0, a).equals("" + sum % 10) || !code.substring(b + 2).equals("" + sum / 10))
		{
			return BAD_CODE;
		}
		int multiplier = s.charAt(1) - '0';
		long body = Long.parseLong(s.substring(2, s.length() - 3));
		int offset = Integer.parseInt(s.substring(s.length() - 3, s.length() - 1));
		if (multiplier == 0 || body % multiplier != 0 || (body / multiplier - offset) % 2 != 0)
		{
			return BAD_CODE;
		}
		return (int) ((body / multiplier - offset) / 2);
	}

	private static int parseInt(String s)
	{
		return s != null && s.matches("-?\\d{1,9}") ? Integer.parseInt(s) : 0;
	}

	private static Map<String, String> parseQuery(String raw)
	{
		Map<String, String> query = new HashMap<>();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}
}
