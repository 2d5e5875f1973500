/*
 * Runs a curling game on a SurfaceView with its own game thread. surfaceCreated starts that
 * thread. run loads assets, then loops, sleeping between frames, turning queued key presses and
 * releases into dispatchEvent calls, counting down seven timers and handling pending redraw,
 * orientation and button-reset requests. Key, touch and trackball callbacks on the UI thread
 * mostly set bits in keyState and flags in keyPressed and keyReleased, which the loop consumes
 * once per frame. screenState selects what drawState paints. setMode handles the four event kinds
 * the loop dispatches: 0 key, 1 release, 2 timer and 3 redraw.
 */
package jp.ralrerel.curling;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable
	{
		public static Painter painter;

		public int orientation;

		// Orientation and display option bits
		public int flags;

		public int frameCounter;

		private int turn;

		private int currentEnd;

		private int shotCount;

		private int stoneCount;

		private int sweepPower;

		private int curlDirection;

		private int throwPower;

		private long shotStartTime;

		private int aimX;

		private int aimY;

		private int hitSoundIndex;

		private boolean gameOver;

		private boolean paused;

		private boolean demoPlaying;

		private boolean sweeping;

		private int cpuLevel;

		private int gameMode;

		private int playerTeam;

		private boolean soundEnabled;

		private boolean vibrationEnabled;

		private boolean dataLoaded;

		private int menuCursor;

		private long lastFrameTime;

		int inputResultType;

		String inputResultText;

		private long lastRepeatTime;

		private long lastSwipeTime;

		// Bit set of the game keys currently held
		private int keyState;

		private int inputDelay;

		/**
		 * Read only by surfaceChanged, which rebuilds the surface only while this is false.
		 */
		private volatile boolean running;

		/**
		 * Every drawing pass in drawState and showSplash sits between canvas.lock() and
		 * canvas.unlock().
		 */
		private Painter canvas;

		private Curling game;

		private int adOriginX;
		private int adOriginY;
		private int offsetX;
		private int offsetY;
		private float screenWidth2;
		private float screenHeight2;
		private float scale;

		private boolean landscape;

		private boolean flipped;

		private boolean inTitleMode;

		private boolean compact;

		private boolean extendedHeaders;

		private long messageExpiry;

		private boolean allowMain;

		private int lastKey;

		private boolean backDown;
		private boolean menuDown;
		private boolean volUpDown;
		private boolean volDownDown;

		private float trackX;
		private float trackY;
		private boolean trackHeld;

		private int lastState;

		private boolean showHint;

		private boolean autoRotate;

		private boolean inDialog2;

		private boolean exitRequested;

		private boolean needsRedraw;
		private boolean needsMenuRedraw;
		private boolean deferredFlush;
		private boolean saveRequested;
		private boolean actionPending;
		private boolean touchDispatch;
		private boolean timerDispatch;

		Sprite stoneSprite;

		Sprite arrowSprite;

		private long lastAdTime;

		private int longPressKey;

		private int longPressCount;

		private boolean blinkOn;

		private boolean registerMode;

		private int bgmVolume;

		private int seVolume;

		private int myRank;

		private int rankCount;

		private boolean rankBelowFlag;

		private int totalRanked;

		private int rankScore1;

		private int rankScore2;

		private int rankScore3;

		private int waitTime;

		private int tickCount;

		private boolean touchDisabled;

		private int rankIndex;

		private boolean confirmYes;

		private int heldKey;

		private int keyRepeatCount;

		private int pauseFlag;

		private int registResult;

		private int confirmType;

		private boolean messageShown;

		private String userName;

		Sprite backgroundSprite;

		private boolean redrawNow;

		private boolean updateCheckRequired;

		Sprite fontSprite;

		Sprite titleSprite;

		Sprite menuSprite;

		Sprite numberSprite;

		Sprite rankingSprite;

		Sprite iconSprite;

		Sprite effectSprite;

		private String indent = "\u3000\u3000";

		Overlay hitSprite = null;
		Overlay hitSprite2 = null;
		Overlay boardView = null;
		Overlay nextScene = null;

		Sprite[] imageSet = new Sprite[11];

		/**
		 * Stone coordinates are kept scaled by 1000; isInHouse divides by 1000 before comparing.
		 */
		private int[] stoneX = new int[17];

		private int[] stoneY = new int[17];

		private int[] stoneVx = new int[17];

		private int[] stoneVy = new int[17];

		private int[] stoneSpin = new int[17];

		private boolean[] stoneMoving = new boolean[17];

		private int[] stoneSortKey = new int[17];

		private int[] stoneOrder = new int[17];

		private int[] scoreSlots = new int[3];

		private byte[] saveData;

		final int[][] positionTable;

		private int[] menuItems;

		private int[] menuValues;

		private int[] menuLimits;

		private boolean[] menuFlags;

		private int[] menuOffsets;

		private int sdkVersion;

		private Thread gameThread;

		/**
		 * Seven timer slots, indexed 0 to 6, that run counts down in milliseconds; repeating slots
		 * reload from timerInterval.
		 */
		private boolean[] timerActive;

		private boolean[] timerRepeat;

		private int[] timerInterval;

		private int[] timerRemaining;

		private int lastTrackDirection;

		/**
		 * Set by pressButton and releaseButton on the UI thread; run clears one of each per frame
		 * after dispatching it.
		 */
		private boolean[] keyPressed;

		private boolean[] keyReleased;

		/**
		 * setRepeatDelay stores the current time plus 100 ms here.
		 */
		private long[] keyRepeatTime;

		private int[] charWidths;

		private int screenState;

		private int[][] rankScores;

		private int[] rankIds;

		final int baseWidth;

		final int baseHeight;

		private TouchTracker touchTracker;

		// True when the stone lies inside the house circle around (0, 978)
		private boolean isInHouse(int i)
			{
				// Integer division truncates toward zero, so -999 counts as 0. Example: x 10500
				// and y 950000 give 10 and 950; 100 + 784 = 884 <= 1849, 950 < 978 and |10| < 20,
				// so the stone is in.
				return stoneX[i] / 1000 * (stoneX[i] / 1000) + (stoneY[i] / 1000 - 978) * (stoneY[i] / 1000 - 978) <= 1849
						&& stoneY[i] / 1000 < 978 && (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) < 20;
			}

		// Sends the score to the ranking server (score -1 only fetches) and reads back the ranking fields
		private boolean submitRanking(int score, int mode)
			{
				// mode is zero-based; modeNumber goes into the request and, minus one, indexes
				// rankIds, so mode 0 uses rankIds[0].
				int modeNumber = mode + 1;
				String url = "http://ranking.example/app/Curling/rankingreg.php?app=Curling_" + modeNumber + "&score="
						+ encodeScore(score) + "&id=" + rankIds[modeNumber - 1];
				String versioned = url + "&ver=3";
				// A score of -1 adds the fetch-only parameter, so the server reports the ranking
				// without registering.
				String request = score == -1 ? versioned + "&getonly=on" : versioned;
				checkConnection(false);
				// The reply must split on '|' into at least nine fields: a status, then rank,
				// below flag, total, three scores, id and count, stored in that order.
				String[] fields = split('|', httpGet(request));
				myRank = parseInt(fields[1]);
				rankBelowFlag = parseInt(fields[2]) == 1;
				totalRanked = parseInt(fields[3]);
				rankScore1 = parseInt(fields[4]);
				rankScore2 = parseInt(fields[5]);
				rankScore3 = parseInt(fields[6]);
				rankIds[modeNumber - 1] = parseInt(fields[7]);
				rankCount = parseInt(fields[8]);
				// A zero id from the server is replaced by a random negative id, which the next
				// request sends.
				if (rankIds[modeNumber - 1] == 0)
					{
						rankIds[modeNumber - 1] = -random(1073741823);
					}
				// The parsed fields are stored even when the status is not "OK"; only the return
				// value reports it.
				return fields[0].equals("OK");
			}

		public void waitForExit()
			{
				int i = 0;

				// Polls every 500 ms while the app is suspended. After 172800 polls (172800 × 0.5
				// s, one day) it calls showResult and stops waiting.
				while (game.suspended)
					{
						if (i++ >= 172800)
							{
								showResult();
								break;
							}
						try
							{
								Thread.sleep(500L);
							}
						catch (Exception e)
							{
							}
					}
			}

		public void pressButton(int pos)
			{
				// remapCode returns -1 for codes with no game key; those are ignored.
				int p = remapCode(pos);

				if (p != -1)
					{
						keyState |= 1 << p;
						keyPressed[p] = true;
					}
			}

		public void setMode(int i, int j)
			{
				// Cleared first so that only this call's handling, including auto-repeat in
				// onTick, decides whether to redraw.
				redrawNow = false;
				switch (i)
					{
				case 0:
					redrawNow = true;
					// A new press restarts the repeat count and becomes heldKey, which onTick
					// auto-repeats while it stays down.
					keyRepeatCount = 0;
					heldKey = j;
					handleKey(j);
					break;
				case 1:
					if (messageShown)
						{
							messageShown = false;
							displayInfo("", 0);
						}
					break;
				case 2:
					onTick(j);
					break;
				case 3:
					redrawNow = true;
					break;
				default:
					break;
					}
				// Drawing here clears needsRedraw, so the run loop will not repaint the same state
				// again.
				if (redrawNow)
					{
						drawState();
						needsRedraw = false;
					}
			}

		public void setScreenSize(int i, int j, int k)
			{
				Log.i("MyTrace", "orient = " + i + " width = " + j + " height = " + k);
				// Orientation 1 is portrait. Flag 0x200 wins over 0x100, and 0x80 applies only
				// without compact. Example in landscape: flags 0x180 give compact true, flipped
				// false, extendedHeaders true; flags 0x380 give inTitleMode true, compact false,
				// flipped true, extendedHeaders false.
				landscape = i != 1;
				inTitleMode = landscape && (flags & 0x200) != 0;
				compact = !inTitleMode && landscape && (flags & 0x100) != 0;
				flipped = landscape && !compact && (flags & 0x80) != 0;
				extendedHeaders = !inTitleMode && (i == 1 || compact);

				screenWidth2 = j;
				screenHeight2 = k;
			}

		public void setUserName(int i, String s)
			{
				// Only input result types 1 and 2 are handled. A non-empty name goes to state 7,
				// which registers on the next drawState; an empty one goes to state 9 with result
				// 0.
				if (i == 2 || i == 1)
					{
						userName = s;
						if (!"".equals(userName))
							{
								screenState = 7;
							}
						else
							{
								screenState = 9;
								registResult = 0;
							}
						drawState();
					}
			}

		public void setApp(Curling curling)
			{
				game = curling;
			}

		public void setProgressVisible(boolean enable)
			{
				// nextScene is the background track; it plays only when enabled with a positive
				// bgmVolume, and otherwise it is stopped.
				if (nextScene != null)
					{
						if (enable && bgmVolume > 0)
							{
								nextScene.setVolume(bgmVolume);
								nextScene.play();
							}
						else
							{
								nextScene.stop();
							}
					}
			}

		public void resetState()
			{
				if (timerRepeat[1])
					{
						painter.invalidate(3);
						redrawAll();
					}

				// Clears every held key bit so no key stays down. saveRequested copies allowMain,
				// so buttons 4 to 6 are reset on the next loop pass only when allowMain is set.
				keyState = 0;
				saveRequested = allowMain;
			}

		public void releaseButton(int pos)
			{
				int p = remapCode(pos);

				if (p != -1)
					{
						keyState &= ~(1 << p);
						keyReleased[p] = true;
					}
			}

		public void stopSounds()
			{
				if (hitSprite != null) hitSprite.stop();
				if (hitSprite2 != null) hitSprite2.stop();
				if (boardView != null) boardView.stop();
				if (nextScene != null) nextScene.stop();
			}

		public void triggerKey(int key)
			{
				pressButton(key);
				setRepeatDelay(key);
			}

		public void setRepeatDelay(int posJoin)
			{
				// Marks the key so it repeats no sooner than 100 ms from now.
				int p = remapCode(posJoin);
				keyRepeatTime[p] = System.currentTimeMillis() + 100L;
			}

		public boolean isIdle()
			{
				// An open second dialog makes the view busy whatever the screen state; only states
				// -10399, -4 and 0 count as idle.
				if (inDialog2) return false;

				switch (screenState)
					{
				case -10399:
				case -4:
				case 0:
					return true;
				default:
					break;
					}

				return false;
			}

		public void onTick(int type)
			{
				// Type 1 is the periodic tick; every other type goes to updatePhase.
				if (type == 1)
					{
						// waitTime counts down once per tick and stops at 0.
						if (waitTime > 0)
							{
								--waitTime;
							}
						if (isWaitingState()) switch (heldKey)
							{
							case 2:
							case 3:
							case 4:
							case 5:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
								// Auto-repeat a held key on the third tick and from the fifth on
								if ((getHeldKeys() & 1 << heldKey) != 0)
									{
										keyRepeatCount++;
										if (keyRepeatCount == 3 || keyRepeatCount >= 5)
											{
												handleKey(heldKey);
												redrawNow = true;
											}
									}
								else
									{
										// Releasing the key resets the count, so the next hold
										// starts its repeat delay over.
										keyRepeatCount = 0;
									}
								break;
							default:
								break;
							}

						// Post-increment makes ticks 0, 5, 10 and so on toggle blinkOn. States 0,
						// 4 and 6 redraw so the blink shows.
						if (tickCount++ % 5 == 0)
							{
								blinkOn ^= true;

								switch (screenState)
									{
								case 0:
								case 4:
								case 6:
									redrawNow = true;
									break;
								default:
									break;
									}
							}
					}
				else updatePhase(type);
			}

		public boolean isEmulatorPortrait()
			{
				return Curling.isEmulator && !landscape;
			}

		void showSplash()
			{
				boolean flag = false;

				// The condition reduces to an even launchCount, e.g. 0, 2 and 4. Those launches
				// show the ad at most once per 600000 ms (ten minutes) and wait for it to close.
				// Odd launches show it with no time check and no wait.
				if (game.launchCount + 1 == 1 || (game.launchCount + 1 - 1) % 2 == 0)
					{
						flag = true;
						Log.i("MyTrace", "System.currentTimeMillis() - andInterTimePrev = "
								+ (System.currentTimeMillis() - lastAdTime));
						if (System.currentTimeMillis() - lastAdTime < 600000L) return;
						lastAdTime = System.currentTimeMillis();
					}

				game.showInterstitial();

				if (flag)
					{
						// Blanks the 240 by 240 area, then polls every 30 ms until the
						// interstitial is no longer showing.
						canvas.lock();
						fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
						canvas.unlock();
						while (Curling.interstitialShowing)
							{
								pause(30L);
							}
					}
			}

		public int updateOrientation()
			{
				// An orientation of 0 means not yet chosen, and each branch assigns only while it
				// is still 0, so an emulator setting made earlier wins. Every branch sets 1 when
				// it is still 0, so the method never returns 0.
				updateDailyCount();

				int d = orientation;
				Configuration config = getResources().getConfiguration();

				if (orientation == 0 && Curling.isEmulator && !Curling.forcePortrait)
					{
						Log.i("MyTrace", "Orient: ORIENT_YOKO (Emulator)");
						orientation = 1;
					}

				if ((config.keyboard == Configuration.KEYBOARD_QWERTY && !Curling.forcePortrait)
						|| KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START))
					{
						showHint = true;
						if (orientation == 0)
							{
								Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
								orientation = 1;
							}
					}
				else if (config.keyboard == Configuration.KEYBOARD_12KEY)
					{
						showHint = true;
						autoRotate = true;
						if (orientation == 0)
							{
								orientation = 1;
								// On a 12-key device with a D-pad, the 0x200 flag is set and
								// orientation becomes 2.
								if (config.navigation == Configuration.NAVIGATION_DPAD)
									{
										flags |= 0x200;
										orientation = 2;
									}
								Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
							}
					}
				else
					{
						if (orientation == 0)
							{
								orientation = 1;
								Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
							}
					}

				// 0x200 survives only with autoRotate, and 0x100 always clears it, so at most one
				// of those two flags remains.
				if ((flags & 0x200) != 0 && !autoRotate)
					{
						flags &= ~0x200;
					}

				if ((flags & 0x100) != 0)
					{
						flags &= ~0x200;
					}

				return orientation;
			}

		public void redrawAll()
			{
				// Clears and snapshots layer 1 before layer 0, then resumes background music
				// unless pauseFlag is set.
				clearDirty(1);
				saveSnapshot(1);
				clearDirty(0);
				saveSnapshot(0);

				if (pauseFlag == 0) setProgressVisible(true);
			}

		// Plays the hit sound on the three players in turn
		public void playHitSound()
			{
				switch (hitSoundIndex % 3)
					{
				case 0:
					if (seVolume > 0 && hitSprite != null)
						{
							hitSprite.setVolume(seVolume);
							hitSprite.play();
						}
					break;
				case 1:
					if (seVolume > 0 && hitSprite2 != null)
						{
							hitSprite2.setVolume(seVolume);
							hitSprite2.play();
						}
					break;
				case 2:
					if (seVolume > 0 && boardView != null)
						{
							boardView.setVolume(seVolume);
							boardView.play();
						}
					break;
				default:
					break;
					}
				// The index advances even when no sound plays, so the rotation across the three
				// players continues.
				hitSoundIndex++;
			}

		public void drawState()
			{
				canvas.lock();
				canvas.setFontSize(12);
				switch (screenState)
					{
				case -2:
					fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
					// When the connection check fails and an update check is required, the message
					// is drawn and state -3 ends this pass. Otherwise the title is initialised and
					// drawing falls through to state 0.
					if (!checkConnection(true) && updateCheckRequired)
						{
							fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
							drawCenteredText("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n\u66f4\u65b0\u60c5\u5831\u53d6\u5f97\u306e\u70ba\u3001\u901a\u4fe1\u3092\u8a31\u53ef\u3057\u3066\n\u4e0b\u3055\u3044\u3002\u3053\u306e\u901a\u4fe1\u306f\u6570\u30f6\u6708\u306b1\u56de\u306e\u307f\n\u767a\u751f\u3057\u307e\u3059\u3002",
									76, Color.rgb(255, 255, 255));
							screenState = -3;
							break;
						}
					fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
					initTitle();
					tickCount = 0;
					// The lock is released and taken again between initTitle and drawing the title
					// screen.
					canvas.unlock();
					canvas.lock();
					screenState = 0;
					// falls through
				case 0:
					drawTitleScreen();
					break;
				case 1:
					drawGameScreen();
					break;
				case 3:
					drawResultScreen();
					break;
				case 4:
					if (registerMode)
						{
							setSoftKey(1, "\u767b\u9332");
						}
					else
						{
							setSoftKey(1, "\u8868\u793a");
						}
					setSoftKey(2, "\u623b\u308b");
					drawSoftKeys();
					break;
				case 5:
					// Draws the connecting message, blocks in loadRanking, then falls into state
					// 6, so a single call both fetches and shows the ranking.
					drawConnecting();
					loadRanking();
					screenState = 6;
					// falls through
				case 6:
					setCommandLabel(1, "");
					setCommandLabel(2, "\u623b\u308b");
					drawBackground();
					drawSoftKeys();
					break;
				case 7:
					setCommandLabel(1, "");
					setCommandLabel(2, "");
					drawBackground();
					drawConnecting();
					// registResult becomes 1 on success or -1 on failure, and state 9 then shows
					// the matching message in the same call.
					registResult = registerRanking(rankScores[rankIndex][0], myRank, userName, rankIndex) ? 1 : -1;
					screenState = 9;
					// falls through
				case 9:
					setCommandLabel(1, "");
					setCommandLabel(2, "");
					drawBackground();
					switch (registResult)
						{
					case -1:
						drawMessage("\u767b\u9332\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f");
						break;
					case 0:
						drawMessage("\u767b\u9332\u3057\u307e\u305b\u3093\u3067\u3057\u305f");
						break;
					case 1:
						drawMessage("\u767b\u9332\u3057\u307e\u3057\u305f");
						break;
					default:
						break;
						}
					break;
				case 10:
					drawInfoScreen();
					break;
				case 11:
					drawMenuScreen();
					break;
				case 12:
					setCommandLabel(1, "");
					setCommandLabel(2, "\u623b\u308b");
					drawBackground();
					// confirmType selects the prompt; types 2 and 3 share one prompt, and type 0
					// depends on registerMode.
					switch (confirmType)
						{
					case 0:
						if (registerMode)
							{
								drawConfirm("\u30e9\u30f3\u30ad\u30f3\u30b0\u306b\u767b\u9332(\u901a\u4fe1)\n\u3057\u307e\u3059\u304b\uff1f",
										confirmYes);
								break;
							}
						drawConfirm("\u30e9\u30f3\u30ad\u30f3\u30b0\u3092\u8868\u793a(\u901a\u4fe1)\n\u3057\u307e\u3059\u304b\uff1f",
								confirmYes);
						break;
					case 1:
						drawConfirm("\u4e0a\u4f4d\u306a\u306e\u3067\u30b3\u30e1\u30f3\u30c8\u6b8b\u305b\u307e\u3059\u3002\n\u30b3\u30e1\u30f3\u30c8\u6b8b\u3057\u307e\u3059\u304b\uff1f\n(20\u6587\u5b57\u4ee5\u5185 \u7d75\u6587\u5b57\u4e0d\u53ef)",
								confirmYes);
						break;
					case 2:
					case 3:
						drawConfirm("\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u304c\u6d88\u3048\u307e\u3059\u304c\u3001\n\u672c\u5f53\u306b\u826f\u3044\u3067\u3059\u304b\uff1f",
								confirmYes);
						break;
					default:
						break;
						}
					break;
				default:
					drawOtherScreen();
					break;
					}
				canvas.unlock();
			}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
			{
				// These held flags are cleared again in onKeyUp.
				if (keyCode == KeyEvent.KEYCODE_BACK) backDown = true;
				if (keyCode == KeyEvent.KEYCODE_MENU) menuDown = true;
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) volUpDown = true;
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) volDownDown = true;

				switch (screenState)
					{
				case -10399:
				case 0:
					// Back on the title screen asks the run loop to exit, unless the second dialog
					// is open.
					if (keyCode == KeyEvent.KEYCODE_BACK && !inDialog2)
						{
							exitRequested = true;
						}
					break;
				default:
					break;
					}

				// lastKey drops the system's repeated key-down events, so a key is pressed only
				// once until onKeyUp resets lastKey to -1.
				if (!exitRequested && lastKey != keyCode)
					{
						lastKey = keyCode;
						pressButton(toGameKey(keyCode));
					}

				// Back and Menu are consumed; every other key also goes to the superclass.
				return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU ? super.onKeyDown(keyCode, event) : true;
			}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
			{
				boolean handled = true;
				// In title mode with input blocked, the whole release is ignored and true is
				// returned.
				if (!inTitleMode || !isInputBlocked())
					{
						if (keyCode == KeyEvent.KEYCODE_BACK) backDown = false;
						if (keyCode == KeyEvent.KEYCODE_MENU) menuDown = false;
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) volUpDown = false;
						if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) volDownDown = false;

						lastKey = -1;
						releaseButton(toGameKey(keyCode));
						longPressKey = -1;
						longPressCount = -1;
						if (keyCode == KeyEvent.KEYCODE_BACK)
							{
								// Releasing Back clears every held game key, not just its own bit.
								keyState = 0;
							}
						if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU)
							{
								handled = super.onKeyUp(keyCode, event);
							}
					}
				return handled;
			}

		@Override
		public boolean onTouchEvent(MotionEvent event)
			{
				// Action 1 is ACTION_UP. Other actions are dropped while touchDisabled, an up is
				// dropped while input is blocked, and nothing runs without a painter.
				if ((event.getAction() == 1 || !touchDisabled) && (event.getAction() != 1 || !isInputBlocked()) && painter != null)
					{
						if (messageExpiry != 0L)
							{
								messageExpiry = System.currentTimeMillis();
							}
						float[] xs = new float[4];
						float[] ys = new float[4];
						int action = event.getAction();
						xs[0] = event.getX();
						ys[0] = event.getY();
						int count;
						int index;
						// From SDK 5 the tracker supplies up to four pointers and the index of the
						// changed one. Its action 3 is returned at once without handling.
						if (sdkVersion >= 5)
							{
								action = touchTracker.getAction(event);
								if (action == 3)
									{
										return true;
									}
								count = touchTracker.getPointerCount();
								index = touchTracker.getActionIndex();
								touchTracker.getPositions(xs, ys);
							}
						else
							{
								count = 1;
								index = 0;
							}

						// Convert screen coordinates into game coordinates
						for (int p = 0; p < count; p++)
							{
								// Example: adOriginX 0, offsetX 10, scale 2 and raw x 100 give
								// (100 - 0 - 20) / 2 = 40. y also has 2 subtracted.
								xs[p] = (xs[p] - adOriginX - offsetX * scale) / scale;
								ys[p] = (ys[p] - adOriginY - offsetY * scale) / scale - 2.0F;
								// State -10340 keeps the scaled view coordinates without the
								// toGameX and toGameY mapping.
								if (screenState != -10340)
									{
										xs[p] = toGameX((int) xs[p]);
										ys[p] = toGameY((int) ys[p]);
									}
							}

						int waited = 0;
						// Waits in 5 ms steps for the painter lock. After more than 180 waits
						// (about 0.9 s) it force-unlocks on each further pass.
						while (painter.isLocked())
							{
								pause(5L);
								if (waited++ > 180)
									{
										Log.i("MyTrace", "Force unlock!!!");
										painter.unlock();
									}
							}

						int retries = 0;
						// handleTouch runs at most four times, 25 ms apart; after the fourth
						// failure the event is consumed without being handled.
						while (!handleTouch(action, index, count, xs, ys))
							{
								pause(25L);
								if (retries++ > 2)
									{
										return true;
									}
							}
					}
				return true;
			}

		@Override
		public boolean onTrackballEvent(MotionEvent event)
			{
				trackX = event.getX();
				trackY = event.getY();

				switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						trackHeld = true;

						// Trackball press and release map to game key 1.
						pressButton(1);
						break;

					case MotionEvent.ACTION_UP:
						trackHeld = false;

						releaseButton(1);
						break;

					case MotionEvent.ACTION_MOVE:
						int key;
						float vX = (trackX > 0.0F ? trackX : -trackX);
						float vY = (trackY > 0.0F ? trackY : -trackY);

						// The larger axis picks the key: right 5, left 4, down 3, up 2, and 0 when
						// that axis did not move.
						if (vX > vY)
							{
								if (trackX > 0.0F)
									key = 5;
								else if (trackX < -0.0F)
									key = 4;
								else
									key = 0;
							}
						else
							{
								if (trackY > 0.0F)
									key = 3;
								else if (trackY < -0.0F)
									key = 2;
								else
									key = 0;
							}

						long currentTime = System.currentTimeMillis();

						int diffTime, count;

						// A new direction counts as 1000 ms since the last movement, so it always
						// starts with a single step.
						if (key == lastTrackDirection)
							{
								diffTime = (int) (currentTime - lastSwipeTime);
							}
						else
							{
								diffTime = 1000;
							}

						// Faster trackball movement gives a larger step count
						if (diffTime <= 25)
							{
								diffTime = 25;
							}
						// Example: 25 ms gives 100 / 25 + 1 = 5 steps, 50 ms gives 3, and 1000 ms
						// gives 1.
						count = 100 / diffTime + 1;

						// If handleTrackball takes the movement, the direction and time are
						// recorded and no key is injected.
						if (handleTrackball(key, trackX, trackY, count))
							{
								lastTrackDirection = key;
								lastSwipeTime = currentTime;
								return true;
							}

						lastSwipeTime = currentTime;
						// Otherwise a direction key is injected at most once per 100 ms.
						if (currentTime - lastRepeatTime > 100L)
							{
								triggerKey(key);
								lastTrackDirection = key;
								lastRepeatTime = currentTime;
							}
						break;

					default:
						break;
					}

				return true;
			}

		@Override
		public void run()
			{
				// surfaceCreated starts the thread and only then does the assignment return, so
				// run waits until gameThread is set.
				while (gameThread == null)
					{
						pause(50L);
					}

				// Loading order: splash, assets, game data, menu, sprites, images, settings, then
				// layout before the first draw.
				drawSplash();
				Assets.open("0", 12500);
				initGameData();
				buildMenuItems();

				// dx is the sleep before each frame in milliseconds, reset to 35 and lowered
				// toward the nearest timer.
				int dx = 35;

				if ((flags & 0x10) != 0) game.setFullScreen(true);

				loadButtonSprites();
				loadImages();
				loadSettings();
				layoutScreen();
				drawState();

				while (gameThread != null)
					{
						long startTime = System.currentTimeMillis();
						pause((long) dx);
						// Blocks here while the app is suspended, so no frame work runs in the
						// background.
						waitForExit();

						if (lastState != screenState)
							{
								lastState = screenState;
								painter.invalidate(1);
							}

						checkClock();
						updateTouchHold();
						updateTimers();

						// flushPendingSlots runs before updateMenu except on the title states 0
						// and -10399, where it runs after.
						if (screenState != 0 && screenState != -10399)
							{
								flushPendingSlots();
							}

						updateMenu();

						if (screenState == 0 || screenState == -10399)
							{
								flushPendingSlots();
							}

						// inputDelay counts down one per frame; while it is above 0, presses are
						// taken off the queue but not dispatched.
						if (inputDelay > 0) inputDelay--;

						// Text input arrives from another thread through inputResultType and
						// inputResultText; setUserName applies it here on the game thread.
						if (inputResultType != 0)
							{
								painter.invalidate(3);
								setUserName(inputResultType, inputResultText);
								inputResultType = 0;
							}

						// At most one press and one release are handled per frame; any others wait
						// for later frames.
						int n = findPressedKey();

						if (n != -1)
							{
								keyPressed[n] = false;

								int e = toActionKey(n);

								if (e != -1 && inputDelay == 0)
									{
										touchDispatch = true;
										dispatchEvent(0, e);
										touchDispatch = false;
									}
							}

						n = findReleasedKey();

						if (n != -1)
							{
								keyReleased[n] = false;
								touchDispatch = true;
								dispatchEvent(1, n);
								touchDispatch = false;
							}

						if (exitRequested)
							{
								exitApp();
								exitRequested = false;
								needsRedraw = true;
							}

						if (needsRedraw || needsMenuRedraw)
							{
								needsRedraw = false;
								needsMenuRedraw = false;
								dispatchEvent(3, 0);
							}

						if (deferredFlush)
							{
								deferredFlush = false;
								drawBackground();
								refreshScreen();
							}

						if (actionPending)
							{
								actionPending = false;
								applyOrientation();
							}

						if (saveRequested)
							{
								saveRequested = false;
								// Buttons 4 to 6 are reset inside one painter update while holding
								// RenderLock.lock.
								synchronized (RenderLock.lock)
									{
										painter.beginUpdate();
										setButtonState(4, false);
										setButtonState(5, false);
										setButtonState(6, false);
										painter.endUpdate();
									}
							}

						long endTime = System.currentTimeMillis();
						long dt = endTime - startTime;
						dx = 35;

						// Count down the timers, fire the expired ones and take the nearest as the next wait
						for (int i = 0; i < 7; i++)
							{
								if (timerActive[i])
									{
										// Example: a repeating slot with interval 100 and 20 ms
										// left, after a 10 ms frame, has 10 left. Since that is
										// under 15 it fires and reloads to 110. After a long
										// stall, the clamp to -100 makes a slot fire once more
										// soon rather than drift further behind.
										timerRemaining[i] -= dt;
										if (timerRemaining[i] < 15)
											{
												if (timerRepeat[i])
													{
														if (timerRemaining[i] < -100) timerRemaining[i] = -100;

														timerRemaining[i] += timerInterval[i];
													}
												else
													{
														timerActive[i] = false;
													}

												timerDispatch = true;
												dispatchEvent(2, i);
												timerDispatch = false;
											}
										// The next sleep is the smallest remaining time among
										// active timers, floored at 15 ms.
										if (dx > timerRemaining[i]) dx = timerRemaining[i];
									}
							}

						if (dx < 15) dx = 15;

						// Time spent in the timer dispatches is also taken off every active timer.
						startTime = System.currentTimeMillis();
						dt = startTime - endTime;

						for (int i = 0; i < 7; i++)
							{
								if (timerActive[i])
									{
										timerRemaining[i] -= dt;
									}
							}

						endFrame(startTime);
					}
			}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				Log.i("MyTrace", "surfaceChanged is called!");

				if (!running)
					{
						// Rebuilds the surface for the new size only while running is false.
						createSurface(width, height);
					}
			}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
			{
				Log.i("MyTrace", "surfaceCreated is called!");

				if (gameThread == null)
					{
						createSurface(getWidth(), getHeight());

						// Created only once with a 1048576-byte stack request. Later surface
						// creations just restore the painter.
						gameThread = new Thread(new ThreadGroup("main"), this, "name", 1048576L);
						gameThread.start();
					}
				else
					{
						painter.restore();
					}
			}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
			{
				Log.i("MyTrace", "surfaceDestroyed is called!");
			}
	}
