/*
 * Runs the game screen of a curling match: key handlers for each screen change shared state, and
 * the draw methods render that state afterwards. Per-stone data sits in parallel arrays of 17
 * slots, and slot 0 is always the stone being thrown. Positions are stored in thousandths (divide
 * by 1000 for field units), speed is stored in hundredths (divide by 100 for display), and spin is
 * shown in thousands. In aim mode, handlers that change speed or spin first save the old values,
 * so the stamina penalty applied at the end uses the pre-change figures.
 */
package jp.ralrerel.curling;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CurlingView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	private int stoneCount;
	private int activeStone;
	private int aimX;
	private int aimY;
	private int activeTeam;
	private int cameraX;
	private int aiCounter;
	private boolean backEnabled;
	private int animFrame;
	private int optionIndex;
	private int currentTeam2;
	private int tickCount;
	private int waitCount;
	private boolean helpRequested;
	private boolean dragging;
	private boolean busy;
	private boolean isVersus;
	private boolean hideExpGain;
	private boolean ended;
	private int level;
	private int endNumber;
	private int achievedFlags;
	private int bestScore;
	private int cursorCol;
	private int powerLimit;
	private int savedSpin;
	private boolean dirtyMenu;
	private boolean endRequested;
	private boolean dragging2;
	private boolean animationDone;
	private boolean autoRepeat;
	private boolean clockVisible;
	private int cooldown;
	private int animTimer;
	private boolean animating;
	private int stamina;
	private int bonusTotal;
	private boolean hammerTurn;
	private boolean dialogOpen;
	private Painter canvas;
	Sprite bgSprite;
	Sprite stoneSprite;
	private int idleTime;
	Sprite boardSprite;
	private boolean needsRedraw2;
	Sprite boardSprite2;
	Sprite arrowSprite;
	Sprite arrowUpImage;
	Sprite arrowUpDownImage;
	Sprite arrowUp2Image;
	Sprite aimSprite;
	Sprite arrowSprite2;
	Sprite blankImage;
	Sprite boardSprite3;
	Overlay boardView = null;
	Overlay nextScene = null;
	Sprite[] buttonSprites = new Sprite[11];
	private int[] stoneX = new int[17];
	private int[] stoneY = new int[17];
	private int[] bestTimes = new int[17];
	private int[] stoneDrift = new int[17];
	private int[] bestStrokes = new int[17];
	private int[] scoreTable = new int[17];
	private int[] stoneTeam = new int[17];
	private int[] entryLimits = new int[17];
	private int[] restY = new int[17];
	private int[] endScores2;
	private byte[] byteSettings;
	final String[][] menuLabels3;
	final int[][] teamStats;
	final String[] menuLabels;
	final int[][] menuAreas;
	final String[] labels;
	final String[][] descriptions;
	final int[][] descriptionValues;
	private boolean[] boolUnlocks;
	final String[][] skillNames;
	final int[][] skillCosts;
	private int[] cellValues;
	final String[] labels2;
	final String[] mainMenuItems;
	final String[] gameModes;
	final String[] buttonTexts;
	final String[] messageTexts;
	final String[] captionTexts;
	private int screenState;
	final String[] titleTexts;
	final int screenHeight;

	/**
	 * Builds blankImage lazily from the menuAreas row of currentTeam2, passing columns 1, 2, 0, 3
	 * in that order; handleMenuKey nulls it after changing team so the next call rebuilds it.
	 */
	private void ensureCursorSprite() {
		if (blankImage == null) {
			blankImage = createButton(menuAreas[currentTeam2][1], menuAreas[currentTeam2][2], menuAreas[currentTeam2][0], menuAreas[currentTeam2][3]);
		}
	}

	/**
	 * Turns a tap at screen point (i, j) into slot 0's x and speed; for example a tap at (130,
	 * 120) gives stoneX 30000 and speed (100*3/7)*100 = 4200.
	 */
	private void throwStone(int i, int j) {
		int k = (220 - j) * 3 / 7 * 100;
		// The old speed and spin are kept before being overwritten, because the penalty below is
		// charged on them, not on the new values.
		int l = bestTimes[0];
		int i1 = bestStrokes[0];
		stoneX[0] = (i - 100) * 1000;
		bestTimes[0] = k;
		clampCamera(true);
		if (autoRepeat) {
			// For example an old speed of 7500 costs 5, and an old spin of -12000 costs 6.
			if (l > 7000)
				bonusTotal -= (l - 7000) / 100;
			if ((i1 > 0 ? i1 : -i1) > 9000)
				bonusTotal -= ((i1 > 0 ? i1 : -i1) - 9000) / 500;
		}
		updateBonusTotals();
	}

	/**
	 * Integer division truncates toward zero, so a stone at x = -60999 still counts as -60 and
	 * passes the width test.
	 */
	private boolean isInHouse(int i) {
		return 808 <= stoneY[i] / 1000 && stoneY[i] / 1000 <= 918
				&& Math.abs(stoneX[i] / 1000) <= 60;
	}

	private void redrawView() {
		showTeamInfo(backEnabled);
	}


	/**
	 * Only taps in the bottom band (y >= 200) act: right of the stone's screen x by more than 10
	 * sends key 11 (spin +1000 in handleAction), left by more than 10 sends key 9 (spin -1000),
	 * and inside that band sends key 10 (spin reset).
	 */
	private void chooseThrowDirection(int i, int j) {
		if (j >= 200) {
			int k = 100 + stoneX[0] / 1000;
			if (k + 10 < i)
				triggerKey(11);
			else if (k - 10 > i)
				triggerKey(9);
			else
				triggerKey(10);
		}
	}

	private boolean isStoneActive(int i) {
		return isInPlay(i) && stoneY[i] / 1000 <= 978;
	}

	/**
	 * Starts at 500 and scans the other stones in the circle whose x lies within 30 of stone i:
	 * same-team stones add, opposing stones subtract half as much, and from level 3 any such stone
	 * within 10 of the centre line adds 500.
	 */
	private int evaluateThrow(int i) {
		int j = 500;
		for (int k = 0; k < stoneCount; k++)
			if (isInCircle(k) && k != i) {
				int l = (stoneX[k] - stoneX[i]) / 1000;
				l = l <= 0 ? -l : l;
				int i1 = 978 - stoneY[k] / 1000;
				if (l < 30) {
					if (stoneTeam[k] == stoneTeam[i])
						j += (30 - l) * 16 + i1 / 2;
					else
						j -= (30 - l) * 8 + i1 / 4;
					int j1 = stoneX[k] / 1000 <= 0 ? -(stoneX[k] / 1000) : stoneX[k] / 1000;
					if (j1 < 10 && level > 2)
						j += 500;
				}
			}

		// For example one same-team stone 10 across at y 958 gives 500 + 320 + 10 = 830, which
		// this step scales to 664.
		j = j * 8 / 10;
		return j;
	}

	// Rates a stone by its distance from the house centre (y = 978).
	private int scoreStone(int i) {
		// j is the squared distance from the centre point (0, 978), so the base score k falls
		// below zero once j exceeds 7569.
		int j = stoneX[i] / 1000 * (stoneX[i] / 1000) + (stoneY[i] / 1000 - 978) * (stoneY[i] / 1000 - 978);
		int k = (7569 - j) / 50;
		if (j < 400)
			k += ((400 - j) * 3) / 2;
		int l = 978 - stoneY[i] / 1000;
		l = l > 0 ? l : 0;
		// The bonus for lying short of the centre is cut to a sixth unless the stone is within
		// distance 40; for example a stone at (10, 968) gives j = 200, k = 147 + 300 = 447, and a
		// result of 670 + 60 = 730.
		if (j >= 1600)
			l /= 6;
		k = k * 15 / 10 + l * 6;
		return k;
	}

	/**
	 * Pads with leading spaces to width j, so padLeft(7, 3) gives "  7"; a number that is already
	 * wider comes back unchanged.
	 */
	private String padLeft(int i, int j) {
		String s = "" + i;
		for (int k = j - s.length(); k-- > 0; s = " " + s)
			;
		return s;
	}

	private void drawHelpText() {
		fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawShadowText("がちんこカーリング開始！", 12, Color.rgb(255, 255,
				255));
		String s = "";
		s += "            [遊び方]\n\n";
		s += "画面タップで投げ出し位置を調整し、\n";
		s += "決定キーで投げ出しを開始。メーター\n";
		s += "を適当な位置で止めて投球。\n\n";
		s += "画面上下ドラッグや決定キー長押しで、\n";
		s += "狙い投げモードに遷移。狙い投げモード\n";
		s += "時は、投げ出し速度や回転量も設定可能。\n\n";
		s += "十字キーなどでも設定は可能。その他、\n";
		s += "詳細およびルールなどは遊び方参照。\n";
		// With hideExpGain set, the help text is swapped for the one that describes exact
		// parameter throws.
		if (hideExpGain) {
			s = "";
			s += "            [遊び方]\n\n";
			s += "画面タップや上下左右キー、回転キーで\n";
			s += "投球パラメーターを調整し、決定キーで\n";
			s += "投球を開始します。\n\n";
			s += "チェスモード時は、パラメーター調整\n";
			s += "したとおりに投球されます。成長やアク\n";
			s += "ション性要素はなく、氷上のチェスト称\n";
			s += "されるカーリングのカーリングの戦略を\n";
			s += "楽しむのに向いています。\n\n";
			s += "目安として、速度46がハウス中心で\n";
			s += "止まる速度です。\n";
		}
		drawShadowText(s, 36, Color.rgb(255, 255, 255));
	}


	private boolean isStoneOnBoard(int i) {
		return isInRange(stoneX[i], stoneY[i]);
	}

	private void refreshView() {
		drawField(true);
	}

	private boolean isRestingStone(int i) {
		return isInRange(entryLimits[i], restY[i]);
	}

	private void drawBackground() {
		// Draws 18 one-pixel rows fading from (80, 80, 160) at the top to (4, 4, 8) on row 17.
		for (int i = 0; i < 18; i++)
			fillRect(0, i, 200, 1, Color.rgb((18 - i) * 80 / 18,
					(18 - i) * 80 / 18, (18 - i) * 160 / 18));

	}

	private void drawScoreboard() {
		drawBackground();
		canvas.drawImage(boardSprite, 4, 4);
		drawOutlinedText2(padLeft(endScores2[0],
				2), 24, 3, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		canvas.drawImage(buttonSprites[currentTeam2], 40, 4);
		drawOutlinedText2(padLeft(endScores2[1],
				2), 60, 3, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		// The frame count is capped at 8, both in this label and in the markers drawn below.
		drawOutlinedText2("E" + endNumber + " F" + (level < 8 ? level : 8), 84,
				3, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		int i = 122;
		// Each frame takes a 7-pixel-wide column from x = 122. Earlier frames use the tiles at
		// (0,0) and (0,7); the current frame's tiles depend on the combination of dialogOpen and
		// hammerTurn.
		for (int j = 1; j <= (level < 8 ? level : 8); j++) {
			if (j < level) {
				canvas.drawImageRegion(boardSprite3, i, 2, 0, 0, 7, 7);
				canvas.drawImageRegion(boardSprite3, i, 9, 0, 7, 7, 7);
			} else {
				if (dialogOpen && hammerTurn)
					canvas.drawImageRegion(boardSprite3, i, 2, 8, 0, 7, 7);
				if (!dialogOpen && hammerTurn)
					canvas.drawImageRegion(boardSprite3, i, 2, 0, 0, 7, 7);
				if (!dialogOpen && !hammerTurn)
					canvas.drawImageRegion(boardSprite3, i, 2, 8, 0, 7, 7);
				if (dialogOpen && !hammerTurn)
					canvas.drawImageRegion(boardSprite3, i, 9, 8, 7, 7, 7);
				if (!dialogOpen && hammerTurn)
					canvas.drawImageRegion(boardSprite3, i, 9, 8, 7, 7, 7);
				if (!dialogOpen && !hammerTurn)
					canvas.drawImageRegion(boardSprite3, i, 9, 0, 7, 7, 7);
			}
			i += 7;
		}

		if (level <= 8)
			drawOutlinedText2(dialogOpen ? "先" : "後", 184, 3, Color.rgb(255,
					255, 255), Color.rgb(0, 0, 0));
	}

	private void drawStaminaPanel() {
		// Hidden in versus, in hideExpGain mode and while dragging; the cost figure turns red once
		// bonusTotal exceeds stamina.
		if (!isVersus && !hideExpGain && !dragging) {
			drawBorderedBox(0, 18, 62, 39, Color.rgb(204, 204, 204), Color
					.rgb(85, 85, 85), Color.rgb(34, 34, 34));
			fillRect(34, 22, 23, 14, Color.rgb(0, 0, 0));
			drawOutlinedText2(padLeft(stamina, 3), 37, 23, Color.rgb(255, 255,
					255), Color.rgb(0, 0, 0));
			drawOutlinedText2("体力", 7, 23, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			fillRect(34, 39, 23, 14, Color.rgb(0, 0, 0));
			drawOutlinedText2(padLeft(bonusTotal, 3), 37, 40, bonusTotal > stamina ? Color.rgb(255, 0, 0)
					: Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			drawOutlinedText2("消費", 7, 40, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
	}

	private void resetStone(int i) {
		stoneX[0] = 0;
		stoneY[0] = 0;
		stoneDrift[0] = 0;
		scoreTable[0] = 0;
		stoneTeam[0] = i;
		activeStone = 0;
		// Team 0, and every team in versus, is flagged busy.
		busy = i == 0 || isVersus;
		if (isVersus)
			ended = hammerTurn != dialogOpen;
		// Versus always starts from the centre with speed 5000 and no spin, while team 0 in single
		// play gets its saved x, speed and spin back. For team 1 outside versus, only x is reset
		// and the previous speed and spin stay.
		if (isVersus) {
			stoneX[0] = 0;
			bestTimes[0] = 5000;
			bestStrokes[0] = 0;
		} else if (i == 0) {
			stoneX[0] = cameraX;
			bestTimes[0] = powerLimit;
			bestStrokes[0] = savedSpin;
			resetRound();
		}
	}

	private void drawSpeedPanel() {
		if (!dragging) {
			// On screen state 25 the panel shows aimX and aimY instead of slot 0; for example a
			// speed of 4600 shows as " 46".
			int i = screenState == 25 ? aimX : bestTimes[0];
			int j = screenState == 25 ? aimY : bestStrokes[0];
			drawBorderedBox(138, 18, 62, 39, Color.rgb(204, 204, 204), Color
					.rgb(85, 85, 85), Color.rgb(34, 34, 34));
			fillRect(144, 22, 23, 14, Color.rgb(0, 0, 0));
			drawOutlinedText2(padLeft(i / 100, 3), 147, 23, Color.rgb(255, 255,
					255), Color.rgb(0, 0, 0));
			drawOutlinedText2("速度", 171, 23, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			fillRect(144, 39, 23, 14, Color.rgb(0, 0, 0));
			drawOutlinedText2(padLeft(j / 1000, 3), 147, 40, Color.rgb(255, 255, 255), Color
					.rgb(0, 0, 0));
			drawOutlinedText2("回転", 171, 40, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
	}

	private void handleMenuKey(int i) {
		switch (i) {
			// Starts a match. hammerTurn comes from a 50% roll, or is forced true in versus, and
			// decides whether team 0 throws first with the menu shown or team 1 opens with
			// computeAiShot.
			case 1:
				setNames("", "");
				removeStone(0);
				removeStone(1);
				hammerTurn = rollChance(50) || isVersus;
				stoneCount = 0;
				resetTurnState();
				resetGame();
				backEnabled = false;
				if (isVersus)
					showMessage("日本が先攻です。");
				else
					showMessage("コイントスの結果\n"
							+ (hammerTurn ? "あなたが先攻です。" : "あなたは後攻です。"));
				if (hammerTurn) {
					resetStone(0);
					showMenu();
				} else {
					resetStone(1);
					computeAiShot();
					idleTime = 0;
					needsRedraw2 = false;
				}
				break;
			case 4:
			case 5:
				// The guard that cellValues[1] has bit 0 set ensures the wrap-around search below
				// finds an entry, so the do-while loops always end; indices cycle through 0 to 10.
				if (backEnabled && (cellValues[1] & 1) != 0) {
					switch (i) {
						case 4:
							do
								currentTeam2 = currentTeam2 <= 0 ? 10 : currentTeam2 - 1;
							while ((cellValues[currentTeam2] & 1) == 0);
							break;

						case 5:
							do
								currentTeam2 = currentTeam2 < 10 ? currentTeam2 + 1 : 0;
							while ((cellValues[currentTeam2] & 1) == 0);
							break;

						default:
							break;
					}
					blankImage = null;
				}
				break;
			case 7:
				if (backEnabled)
					screenState = 19;
				break;

			default:
				break;
		}
	}

	private void drawStone() {
		int i = 100 + stoneX[0] / 1000;
		// This inverts throwStone's mapping from tap to speed: 4200 gives 240 - 98 - 20 = 122.
		int j = 240 - (bestTimes[0] / 100) * 7 / 3 - 20;
		if (autoRepeat || hideExpGain) {
			canvas.drawImage(arrowUp2Image, i - 20, 20);
			canvas.drawImage(aimSprite, i - 6, j);
		} else {
			canvas.drawImage(arrowUpImage, i - 5, 20);
		}
	}

	private void handleAction(int i) {
		int l = 0;
		// The pre-change speed and spin are saved for the stamina penalty charged at the end of
		// this method.
		int j = bestTimes[0];
		int k = bestStrokes[0];
		if (endRequested)
			switch (i) {
				case 1:
					endRequested = false;
					clockVisible = false;
					showMenu();
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					needsRedraw2 = false;
					break;

				default:
					break;
			}
		else
			switch (i) {
				case 1:
					if (hideExpGain) {
						setNames("", "");
						launchStone();
					} else {
						helpRequested = true;
						needsRedraw2 = false;
					}
					break;

				case 2:
				case 3:
					if (autoRepeat || hideExpGain) {
						switch (i) {
							case 2:
								bestTimes[0] += 100;
								break;

							case 3:
								// Lowering stops at 1600, so the speed cannot fall below 1600 this
								// way.
								if (bestTimes[0] > 1600)
									bestTimes[0] -= 100;
								break;

							default:
								break;
						}
						break;
					}
					// Outside aim mode, keys 2 and 3 switch aim mode on instead of changing speed;
					// cooldown 50 keeps the mode title visible in drawFrame.
					cooldown = 50;
					autoRepeat = true;
					updateIdleState();
					break;

				case 4:
				case 5:
					needsRedraw2 = false;
					break;

				default:
					break;
			}
		switch (i) {
			case 6:
				endRequested = !endRequested;
				clockVisible = false;
				showMenu();
				break;
			case 7:
				bestScore = 0;
				screenState = 28;
				break;

			case 8:
				if (!hideExpGain) {
					for (; l < stoneCount; l++)
						;
					cooldown = 50;
					autoRepeat = !autoRepeat;
					updateIdleState();
				}
				break;

			case 13:
			case 14:
			case 16:
			// Keys 13, 14, 16 and 17 pick preset slots 0 to 3.
			case 17: {
				int slot;
				switch (i) {
					case 13:
						slot = 0;
						break;
					case 14:
						slot = 1;
						break;
					case 16:
						slot = 2;
						break;
					case 17:
						slot = 3;
						break;
					default:
						slot = 0;
						break;
				}
				// a preset of 120 toggles the end request instead of setting the speed
				if (byteSettings[slot] == 120) {
					if (endRequested) {
						endRequested = false;
						clockVisible = false;
						showMenu();
						break;
					}
					endRequested = true;
					clockVisible = true;
					break;
				}
			}
			// fall through
			case 9:
			case 10:
			case 11:
				// Preset keys reach this switch by falling through, and in aim mode set the speed
				// to the preset times 100. Outside aim mode, presets and spin keys only switch aim
				// mode on.
				if (autoRepeat || hideExpGain) {
					switch (i) {
						case 9:
							bestStrokes[0] -= 1000;
							animating = true;
							animTimer = 20;
							break;

						case 10:
							bestStrokes[0] = 0;
							animating = true;
							animTimer = 20;
							break;

						case 11:
							bestStrokes[0] += 1000;
							animating = true;
							animTimer = 20;
							break;

						case 13:
							bestTimes[0] = byteSettings[0] * 100;
							break;

						case 14:
							bestTimes[0] = byteSettings[1] * 100;
							break;

						case 16:
							bestTimes[0] = byteSettings[2] * 100;
							break;

						case 17:
							bestTimes[0] = byteSettings[3] * 100;
							break;

						default:
							break;
					}
				} else {
					cooldown = 50;
					autoRepeat = true;
					updateIdleState();
				}
				break;

			case 18:
				if (!hideExpGain) {
					// In versus this returns early, so the clampCamera call, the stamina penalty
					// and updateBonusTotals below are skipped.
					if (isVersus) {
						isBusy();
						showNotice("この機能は、対人モードでは\n使用出来ません！");
						hasStones();
						refreshScreen();
						showMenu();
						return;
					}
					checkSkillAvailable();
				}
				break;

			case 19:
				setNames("", "");
				saveGame();
				refreshScreen();
				break;

			default:
				break;
		}
		clampCamera(true);
		if (autoRepeat) {
			if (j > 7000)
				bonusTotal -= (j - 7000) / 100;
			if ((k > 0 ? k : -k) > 9000)
				bonusTotal -= ((k > 0 ? k : -k) - 9000) / 500;
		}
		updateBonusTotals();
	}

	private void drawFrame() {
		// The field flag is false while an end request or dragging2 is active.
		drawField(!endRequested && !dragging2);
		if (endRequested)
			canvas.drawImage(arrowUpDownImage, 4, 4);
		// The throw marker and panels appear only when hammerTurn equals dialogOpen, or in versus;
		// the panels also stay up during a spin animation, even when otherwise suppressed.
		if (hammerTurn == dialogOpen || isVersus) {
			drawStone();
			if (!endRequested && !dragging2 || animating) {
				drawStaminaPanel();
				if (autoRepeat || hideExpGain)
					drawSpeedPanel();
			}
		}
		// cooldown is set to 50 whenever aim mode is toggled, so this title stays visible for as
		// long as it is positive.
		if (cooldown > 0) {
			String s = autoRepeat ? "ON" : "OFF";
			drawTitle("狙い投げモード：" + s);
		}
	}

	private void handleStartKey(int i) {
		switch (i) {
			case 1:
				setRunning(true);
				break;

			case 7:
				if (activeTeam == 1)
					showMenu();
				break;

			default:
				break;
		}
	}

	private void handleCancelKey(int i) {
		switch (i) {
			case 7:
				// Acts only when the selected team's cellValues entry has bit 2 set, or in versus;
				// needsRedraw2 is cleared whatever the key.
				if ((cellValues[currentTeam2] & 4) != 0 || isVersus) {
					animationDone = true;
					setNames("", "");
				}
				break;

			default:
				break;
		}
		needsRedraw2 = false;
	}

	private boolean[] getEnabledSkills() {
		boolean enabled[] = new boolean[11];
		// Position i in the list maps to skill idx through findSetBit. A skill is enabled while
		// not yet unlocked, skills 2 and 3 exclude each other, and unlocking 7 disables 2 to 6.
		// Skill 8 stays enabled until 9 is unlocked, and 9 is always enabled. Entries beyond
		// countSkills() stay false.
		for (int i = 0; i < countSkills(); i++) {
			int idx = findSetBit(i);
			enabled[i] = !boolUnlocks[idx];
			switch (idx) {
				case 2:
					if (boolUnlocks[3])
						enabled[i] = false;
					break;
				case 3:
					if (boolUnlocks[2])
						enabled[i] = false;
					break;
				default:
					break;
			}
			switch (idx) {
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					if (boolUnlocks[7])
						enabled[i] = false;
					break;
				case 8:
					if (!boolUnlocks[9])
						enabled[i] = true;
					break;
				case 9:
					enabled[i] = true;
					break;
				case 10:
					enabled[i] = !boolUnlocks[idx];
					break;
				default:
					break;
			}
		}

		return enabled;
	}

	/**
	 * Counts the set bits among the low 11 bits of achievedFlags; for example 0b1011 gives 3.
	 */
	private int countSkills() {
		int count = 0;
		for (int i = 0; i < 11; i++)
			if ((achievedFlags & (1 << i)) != 0)
				count++;

		return count;
	}

	private void handleSelectKey(int key) {
		switch (key) {
			case 1:
				showMenu();
				break;
			case 7:
				showMenu();
				break;
		}
	}

	private void showSkillMenu() {
		setNames("", "戻る");
		// names has one entry per achieved skill, while prices is sized for all 11.
		String names[] = new String[countSkills()];
		String prices[] = new String[11];
		for (int i = 0; i < countSkills(); i++) {
			int idx = findSetBit(i);
			names[i] = skillNames[idx][0];
			prices[i] = skillCosts[idx][0] + "";
			// The toggle labels are chosen by list position i; once the skill is unlocked, its
			// text shows the on or off state from dirtyMenu.
			switch (i) {
				case 8:
					if (boolUnlocks[idx] && !boolUnlocks[9]) {
						names[i] = dirtyMenu ? "通常予測表示入" : "通常予測表示切";
					}
					break;
				case 9:
					if (boolUnlocks[idx])
						names[i] = dirtyMenu ? "全予測表示入" : "全予測表示切";
					break;
			}
		}

		drawMessageBox("スキル - 消費体力", "", 20, 8);
		drawAlignedRows(names, prices, 40, 32, 120, cursorCol);
		// The footer shows the second text column of the skill under cursorCol.
		drawCenteredText(skillNames[findSetBit(cursorCol)][1], 198);
	}

}
