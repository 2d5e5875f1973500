package jp.ralrerel.curling;

import java.io.File;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchPlay
{
	static Object get(Object o, String name) throws Exception
	{
		Field f = CurlingView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object v) throws Exception
	{
		Field f = CurlingView.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	int n;

	void shot(GameHost host, String step) throws Exception
	{
		host.screenshot(new File(String.format("target/screens/%02d-%s.png", ++n, step.replaceAll("[^A-Za-z0-9]", "_"))));
		System.out.println("step " + n + " " + step + " state=" + get(host.view, "screenState"));
	}

	@Test
	public void news() throws Exception
	{
		StandInServer server = StandInServer.start();
		for (int i = 0; i < 2; i++)
		{
			GameHost h = new GameHost();
			h.run(1500);
			System.out.println("launch " + get(h.view, "frameCounter") + " streak " + get(h.view, "dayStreak") + " state " + get(h.view, "screenState") + " popup " + get(h.view, "popupActive"));
			h.controller.pause();
		}
		GameHost host = new GameHost();
		host.run(2000);
		System.out.println("scale " + get(host.view, "scale") + " off " + get(host.view, "offsetX") + "," + get(host.view, "offsetY") + " ad " + get(host.view, "adOriginX") + " size " + host.view.getWidth() + "x" + host.view.getHeight() + " cell " + get(host.view, "cellX") + "," + get(host.view, "cellY") + "," + get(host.view, "cellWidth") + "," + get(host.view, "cellHeight"));
		System.out.println("launch " + get(host.view, "frameCounter") + " streak " + get(host.view, "dayStreak") + " popup " + get(host.view, "popupActive") + " msgs0=" + ((String[]) get(host.view, "messages"))[0]);
		shot(host, "third");
		for (String step : System.getProperty("steps", "").trim().split("\\s+"))
		{
			if (step.isEmpty()) continue;
			if (step.startsWith("wait:")) host.run(Long.parseLong(step.substring(5)));
			else if (step.startsWith("tap:")) { String[] xy = step.substring(4).split(","); host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])); }
			else host.press(step);
			host.run(300);
			shot(host, step);
			System.out.println("popup " + get(host.view, "popupActive") + " intent " + org.robolectric.Shadows.shadowOf(host.activity).getNextStartedActivity());
		}
		StandInServer.stop();
	}

	@Test
	public void play() throws Exception
	{
		StandInServer server = StandInServer.start();
		GameHost host = new GameHost();
		host.run(3000);
		shot(host, "start");
		((int[][]) get(host.view, "rankingTable"))[0][0] = 50;
		set(host.view, "screenState", 4);
		set(host.view, "needsRedraw", true);
		host.run(500);
		shot(host, "state4");
		for (String step : System.getProperty("steps", "").trim().split("\\s+"))
		{
			if (step.isEmpty()) continue;
			if (step.startsWith("wait:")) host.run(Long.parseLong(step.substring(5)));
			else if (step.startsWith("text:")) host.type(step.substring(5).replace('_', ' '));
			else if (step.equals("better")) ((int[][]) get(host.view, "rankingTable"))[0][0] = 80;
			else host.press(step);
			host.run(500);
			shot(host, step);
		}
		System.out.println("comment=" + server.getComment("Curling_1", 1) + " rank=" + get(host.view, "myRank") + " powerMax=" + get(host.view, "powerMax"));
		StandInServer.stop();
	}
}
