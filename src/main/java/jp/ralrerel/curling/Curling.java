package jp.ralrerel.curling;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The launcher activity. It builds the game view, hands itself in, fixes the orientation and
 * screen size before the surface exists, and gives the view what it asks of its host.
 */
public class Curling extends Activity
{
	/**
	 * Device switches the view reads. None is turned on here, so the view picks its layout from
	 * the configuration and its saved flags alone.
	 */
	static boolean keyBarMode;
	static boolean isEmulator;
	static boolean forcePortrait;
	static boolean disableEdgeCorrection;
	static boolean hideKeySwitch;
	static boolean raiseItems;
	static boolean narrowSideButtons;

	/**
	 * Launches counted in the view's "config" record, this one included.
	 */
	int launchCount;

	/**
	 * Set while the activity is paused; the game thread waits in waitWhileSuspended until it clears.
	 */
	volatile boolean suspended;

	/**
	 * The last key bar request; this host has no key bar of its own to show.
	 */
	boolean keyBarVisible;

	private CurlingView view;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		view = new CurlingView(this);
		view.setApp(this);
		// updateOrientation loads the config record and counts this launch, and both must run
		// before the surface exists: createSurface reads what setScreenSize sets.
		int orient = view.updateOrientation();
		// Asks for the orientation the game picked, as changeOrientation does: landscape for 1 and
		// -1, else portrait.
		setRequestedOrientation(orient == 1 || orient == -1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		launchCount = view.launchCount;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		view.setScreenSize(orient, metrics.widthPixels, metrics.heightPixels);
		setContentView(view);
		view.requestFocus();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		suspended = true;
		view.stopSounds();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		suspended = false;
		// Clears held keys; once the game has started it also redraws and restarts the music.
		view.resetState();
	}

	/**
	 * Shows or hides the status bar. The game thread asks for it, so the window is changed on the
	 * UI thread.
	 */
	void setFullScreen(final boolean on)
	{
		runOnUiThread(() ->
		{
			if (on)
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
	}

	void setKeyBarVisible(boolean visible)
	{
		keyBarVisible = visible;
	}

	/**
	 * Ends the activity; called from the game thread when the game quits.
	 */
	void terminate()
	{
		runOnUiThread(this::finish);
	}

	/*
	 * Ads: a plain stand-in. No ad is fetched or shown. The ad band is off (adEnabled false, no
	 * size), and an interstitial is over as soon as it is asked for, so interstitialShowing stays
	 * false and the game goes on as after a closed ad.
	 */
	static boolean adEnabled;
	static int adWidth;
	static int adHeight;
	static boolean interstitialShowing;

	void showInterstitial()
	{
		interstitialShowing = false;
	}
}
