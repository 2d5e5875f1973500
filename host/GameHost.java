package jp.ralrerel.curling;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part, as a device would do it: launches the Curling Activity under Robolectric,
 * creates and sizes its surface, and delivers keys, taps and typed text through the view's own
 * callbacks while the game thread runs. It holds no game logic. The start command (StartGame)
 * and the tests drive the game through it.
 */
class GameHost
{
	final ActivityController<Curling> controller;
	final Curling activity;
	final CurlingView view;

	GameHost()
	{
		controller = Robolectric.buildActivity(Curling.class).setup();
		activity = controller.get();
		view = (CurlingView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		turn();
		surface(true);
	}

	/**
	 * The surface callbacks: created (when asked), then changed to the view's size.
	 */
	private void surface(boolean create)
	{
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
		{
			if (create)
			{
				callback.surfaceCreated(holder);
			}
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
	}

	/**
	 * Turns the display to the orientation the activity asks for (landscape or portrait), as a
	 * device does: new qualifiers and a configuration change, then the view's new layout. Returns
	 * whether it turned.
	 */
	boolean turn()
	{
		int requested = activity.getRequestedOrientation();
		int wanted = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		if ((requested != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && requested != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) || activity.getResources().getConfiguration().orientation == wanted)
		{
			return false;
		}
		RuntimeEnvironment.setQualifiers(requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/**
	 * Lets the game thread run for the given time, handling what it posts to the UI thread.
	 */
	void run(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			// A turn asked for while the game runs gives the surface its new size.
			if (turn())
			{
				surface(false);
			}
			SystemClock.sleep(10);
		}
		while (System.currentTimeMillis() < end);
	}

	/**
	 * Runs the game until the condition holds, at most the given time; returns whether it held.
	 */
	boolean runUntil(java.util.function.BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			run(10);
		}
		return true;
	}

	/**
	 * Presses and releases a key, given by its KeyEvent name without "KEYCODE_" (DPAD_CENTER, 5).
	 */
	void press(String name) throws ReflectiveOperationException
	{
		int code = KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
		view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		run(150);
		view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		run(150);
	}

	/**
	 * Taps the screen at the given surface pixel.
	 */
	void tap(int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		touch(now, MotionEvent.ACTION_DOWN, x, y);
		run(150);
		touch(now, MotionEvent.ACTION_UP, x, y);
		run(150);
	}

	/**
	 * Hands the view one touch event of the touch that went down at the given time, at the given
	 * surface pixel, as the device does.
	 */
	void touch(long down, int action, int x, int y)
	{
		view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/**
	 * Types into the open text-entry dialog and presses its OK button.
	 */
	void type(String text)
	{
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		view.inputField.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(300);
	}

	/**
	 * Writes what the surface shows (the view's back buffer) to a PNG file.
	 */
	void screenshot(File file) throws Exception
	{
		Field field = CurlingView.class.getDeclaredField("backBuffer");
		field.setAccessible(true);
		Bitmap bitmap = ((Sprite) field.get(view)).bitmap;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	/**
	 * Reads a field of the view by name (the view's fields are private).
	 */
	<T> T get(String name)
	{
		return ViewFields.get(view, name);
	}
}
