package jp.ralrerel.curling;

import android.os.SystemClock;
import android.view.MotionEvent;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StandInServer;

/**
 * The start command (see README): starts the stand-in of the game's servers, launches the game
 * and plays the steps given in -Dsteps, separated by spaces, writing what the screen shows to
 * target/screens/NN.png after each step:
 * a key name without "KEYCODE_" (DPAD_CENTER, SOFT_LEFT, 5, STAR, ...) presses and releases it;
 * tap:X,Y taps surface pixel (X,Y); drag:X1,Y1,X2,Y2 puts a finger down at (X1,Y1), moves it to
 * (X2,Y2) in a few steps and lifts it; hold:X,Y,MS keeps a finger on (X,Y) for MS milliseconds;
 * text:WORDS types WORDS (underscores for spaces) into the open
 * entry dialog and presses OK; wait:MS lets the game run MS milliseconds.
 * The game's files folder is kept between runs in target/game-files, as a device keeps an app's
 * files between launches: put back before the launch, stored again after the steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
	@Test
	public void play() throws Exception
	{
		// The last run's pictures go, so the folder shows this run's steps only.
		File[] old = new File("target/screens").listFiles();
		for (File file : old == null ? new File[0] : old)
		{
			file.delete();
		}
		File kept = new File("target/game-files");
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		copy(kept, files);
		StandInServer.start();
		GameHost host = new GameHost();
		host.run(3000);
		int n = 0;
		host.screenshot(new File("target/screens/00-start.png"));
		for (String step : System.getProperty("steps", "").trim().split("\\s+"))
		{
			if (step.isEmpty())
			{
				continue;
			}
			if (step.startsWith("wait:"))
			{
				host.run(Long.parseLong(step.substring(5)));
			}
			else if (step.startsWith("tap:"))
			{
				String[] xy = step.substring(4).split(",");
				host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			}
			else if (step.startsWith("drag:") || step.startsWith("hold:"))
			{
				int[] v = Arrays.stream(step.substring(5).split(",")).mapToInt(Integer::parseInt).toArray();
				boolean drag = step.startsWith("drag:");
				// Where the finger lifts: the drag's end, or where the hold went down
				int x = drag ? v[2] : v[0];
				int y = drag ? v[3] : v[1];
				long down = SystemClock.uptimeMillis();
				host.touch(down, MotionEvent.ACTION_DOWN, v[0], v[1]);
				host.run(drag ? 100 : v[2]);
				for (int i = 1; drag && i <= 5; i++)
				{
					host.touch(down, MotionEvent.ACTION_MOVE, v[0] + (x - v[0]) * i / 5, v[1] + (y - v[1]) * i / 5);
					host.run(60);
				}
				host.touch(down, MotionEvent.ACTION_UP, x, y);
			}
			else if (step.startsWith("text:"))
			{
				host.type(step.substring(5).replace('_', ' '));
			}
			else
			{
				host.press(step);
			}
			host.run(500);
			String name = String.format("target/screens/%02d-%s.png", ++n, step.replaceAll("[^A-Za-z0-9]", "_"));
			host.screenshot(new File(name));
			System.out.println("step " + n + " " + step + " -> " + name);
		}
		StandInServer.stop();
		copy(files, kept);
	}

	/**
	 * Copies the files of one folder into another, made where missing.
	 */
	private static void copy(File from, File to) throws Exception
	{
		File[] list = from.listFiles();
		to.mkdirs();
		for (File file : list == null ? new File[0] : list)
		{
			if (file.isFile())
			{
				Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
