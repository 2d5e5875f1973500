package jp.ralrerel.curling;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.stream.IntStream;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Reads and sets the view's private fields for tests: what a screen shows is kept in them.
 */
final class ViewFields
{
	private ViewFields()
	{
	}

	@SuppressWarnings("unchecked")
	static <T> T get(CurlingView view, String name)
	{
		try
		{
			Field field = CurlingView.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(view);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException(name, e);
		}
	}

	static void set(CurlingView view, String name, Object value)
	{
		try
		{
			Field field = CurlingView.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(view, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException(name, e);
		}
	}

	/** Runs the game until it shows the given screen (screenState), at most 10 s. */
	static boolean reaches(GameHost host, int state)
	{
		return host.runUntil(() -> (int) get(host.view, "screenState") == state, 10000);
	}

	/** Runs the game until the screen's painter draws the text, at most the given time. */
	static boolean draws(GameHost host, String text, long millis) throws ReflectiveOperationException
	{
		Field field = Painter.class.getDeclaredField("canvas");
		field.setAccessible(true);
		ShadowCanvas canvas = shadowOf((Canvas) field.get(CurlingView.painter));
		return host.runUntil(() -> IntStream.range(0, canvas.getTextHistoryCount())
				.anyMatch(i -> canvas.getDrawnTextEvent(i).text.equals(text)), millis);
	}

	/** From the title: the main menu, its third item 成績表示, and the ranking choice (3). */
	static boolean toRankingChoice(GameHost host) throws ReflectiveOperationException
	{
		if (!reaches(host, 0))
		{
			return false;
		}
		host.press("DPAD_CENTER");
		host.press("DPAD_DOWN");
		host.press("DPAD_DOWN");
		host.press("DPAD_CENTER");
		return reaches(host, 3);
	}

	/**
	 * Stands in for a single-player run played to its end: its points banked in score and the
	 * result screen (30) up, as the match-end code leaves them; then OK there leads to the best 5
	 * (state 4) after a curtain wipe of about a second, during which keys wait.
	 */
	static boolean endRun(GameHost host, int points) throws ReflectiveOperationException
	{
		set(host.view, "score", points);
		// The opponent's picture, which the opponent screen builds before a match
		Method opponent = CurlingView.class.getDeclaredMethod("ensureOpponentImage");
		opponent.setAccessible(true);
		opponent.invoke(host.view);
		set(host.view, "screenState", 30);
		host.press("DPAD_CENTER");
		boolean shown = reaches(host, 4);
		host.run(1500);
		return shown;
	}
}
