/*
 * Runs the screens of a curling game on a SurfaceView that also acts as a Runnable, keeping all
 * screen, menu, aim and settings state in fields shared by its methods. The field screenState
 * selects the current screen, and methods such as playShot, enterScene and showResult move between
 * screens by changing it. Input is read once per frame by updateAim, which moves the aim and shot
 * values and sets needsRedraw2 whenever the aim screen must be repainted. Drawing helpers size
 * their boxes from text metrics and centre them on a 240-pixel-wide area. Settings are read by
 * initGameData before any screen starts, and images and sounds are loaded by loadImages.
 */
package jp.ralrerel.curling;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class CurlingView extends SurfaceView  implements SurfaceHolder.Callback, Runnable {

	/**
	 * Static, so every instance draws text and sets modes through this one Painter, unlike the
	 * per-instance canvas field.
	 */
	public static Painter painter;

	public int   extraScore;
	public int   bonusScore;
	public int   flags;
	public int   deviceSetting;

	private int aimAngle;
	private int cursorX;
	private int cursorY;
	private int currentTeam2;
	private int ballsLeft;
	private int menuCursor;
	private boolean helpRequested;
	private boolean dragging;
	private int aimX2;
	private int sliderVel;
	private int elapsedFrames;
	private boolean busy;
	private boolean shown;
	private boolean hideExpGain;
	private boolean isVersus;
	private int frameCounter;
	private int sliderVel2;
	private boolean bonusEnabled;
	private int achievedFlags;
	private boolean dirtyMenu;
	private boolean inDialog;
	private boolean endRequested;
	private boolean dragging2;
	private boolean autoRepeat;
	private boolean ended;
	private int cooldown;
	private int bodyPosition;
	private int animTimer;
	private boolean animating;
	private int displayRow;
	private boolean targetVisible;
	int nextState;
	String nextText;
	private int phase;
	private Painter canvas;
	private Sprite bufferImage_;
	private Curling game;
	private int offsetX;
	private int offsetY;
	private boolean allowMain;
	private boolean aimLocked;
	private boolean allowGuard;
	private boolean allowRock;
	private boolean allowDraw;
	private boolean exitPending;
	Sprite bgSprite;
	Sprite stoneSprite;
	private int prevMode;
	private String savedTextA_;
	private String savedTextB_;
	private Sprite panelImage;
	private volatile boolean finished;
	private boolean initDone;
	private int frameIndex;
	private boolean inPageMode;
	private byte colorRed;
	private byte colorGreen;
	private byte colorBlue;
	private byte colorAlpha;
	private byte dataVersion;
	private int   bgmVolume;
	private int   seVolume;
	private boolean aiming;
	private boolean canReplay;
	private String pendingFile;
	private boolean hasPendingMessage;
	boolean inputShown;
	private int characterIndex;
	Sprite boardSprite;
	private boolean needsRedraw2;
	private Random random;
	Sprite helpSprite;
	Sprite boardSprite2;
	Sprite backgroundTile;
	Sprite arrowSprite;
	Sprite helpImage;
	Sprite arrowUpImage;
	Sprite arrowUpDownImage;
	Sprite arrowUp2Image;
	Sprite aimSprite;
	Sprite arrowSprite2;
	Sprite stoneSprite2;
	Sprite blankImage;
	Sprite iconSprite;
	Sprite boardSprite3;
	Overlay hitSprite       = null;
	Overlay hitSprite2      = null;
	Overlay boardView       = null;
	Overlay nextScene      = null;
	/**
	 * One sprite per entry of menuLabels3, loaded in loadImages from each entry's third string
	 * plus ".gif"; the 11 slots match the team indexes up to 10 used by showTeamInfo.
	 */
	Sprite[] buttonSprites = new Sprite[11];
	Sprite[]  arrowSprites = new Sprite[2];
	Sprite[] altBuffers = new Sprite[2];
	/**
	 * Only element 0 is changed in the shown code: updateAim moves it in steps of 1000 or 3000 and
	 * keeps it within -90000 to 90000.
	 */
	private int[] stoneX = new int[17];
	private byte[] byteSettings;
	private final int[][] menuAreas;
	private final int[] skillLevels;
	final String[][] menuLabels3;
	final int[][] teamStats;
	final String[] menuLabels;
	final int[][] angleTable;
	private int[] bonusLevels;
	final int[][] helpValues;
	private int cellValues[];
	private int[][] boardPos;
	private Thread gameThread;
	private boolean pauseStates[];
	private int menuCursors[];
	private int configValuesA[];
	private int configValuesB[];
	private int frameCounter2;
	private int itemX[];
	private int itemY[];
	private int itemW[];
	private int itemH[];
	private boolean bufferSet[];
	private boolean itemDrawn[];
	private StringBuffer itemTexts[];
	private String menuLabels2[];
	private int menuActions[];
	private int gridX[];
	private int gridY[];
	private int screenState;
	private int[][] rankingTable;
	private int choiceSlots[];
	final String[] labels2;
	final int screenWidth;
	final int screenHeight;

	/**
	 * Rebuilds achievedFlags from zero by calling getUnlockedSkill until it returns -1, saving
	 * after each bit is set. A learned-skill screen is shown only for bits that were absent from
	 * the old value, so skills already held are re-added silently. After the bonus checks,
	 * canReplay chooses screen 14, or screen 4 with a transition and playIntro(2).
	 */
	private void playShot() {
		int i;
		// Keeps the old flags for comparison; for example, if bit 3 was already set and
		// getUnlockedSkill returns 3, the bit is set again but no message appears.
		int j = achievedFlags;
		achievedFlags = 0;
		do {
			if ((i = getUnlockedSkill()) == -1)
				break;
			achievedFlags = achievedFlags | (1 << i);
			saveSettings();
			if ((j & (1 << i)) == 0) {
				setNames("", "");
				isBusy();
				drawSkillLearned(i);
				hasStones();
				refreshScreen();
			}
		} while (true);
		checkAchievements();
		if (canReplay) {
			screenState = 14;
			setInputEnabled(false);
			saveSettings();
		} else {
			exitPending = false;
			screenState = 4;
			saveSettings();
			setInputEnabled(false);
			drawTransition();
			playIntro(2);
		}
	}
	
	/**
	 * menuActions maps a menu row to an action; each action toggles one setting bit and rewrites
	 * that row's label in menuLabels2. An action value outside 0 to 4 changes nothing.
	 */
	private void handleMenuAction(int i) {
		switch (menuActions[i]) {
		case 0: // '\0'
			flags = flags ^ 1;
			frameCounter2 = 0;
			menuLabels2[i] = getFlagText();
			// drawClock receives the new state of bit 0 after the toggle.
			drawClock((flags & 1) != 0);
			break;

		case 1: // '\001'
			flags ^= 4;
			menuLabels2[i] = getPositionText();
			break;

		case 2: // '\002'
			deviceSetting ^= 1;
			menuLabels2[i] = getModeText();
			break;

		case 3: // '\003'
			flags ^= 0x400;
			menuLabels2[i] = getDisplayText();
			break;

		case 4: // '\004'
			// finished is volatile, so a thread reading it sees this change.
			finished = true;
			break;
		}
	}


	/**
	 * Adds 10 points when sumBonus reaches 500 and 2 points when bit 4 of cellValues[8] is set;
	 * these run on every call. The message for achievedFlags bit 0x200 appears only once, because
	 * bonusEnabled latches it.
	 */
	private void checkAchievements() {
		if (sumBonus() >= 500)
			addScore(10);
		if ((cellValues[8] & 4) != 0)
			addScore(2);
		if ((achievedFlags & 0x200) != 0 && !bonusEnabled) {
			bonusEnabled = true;
			isBusy();
			drawCenteredText("体力の上限が 500 に\nなりました！");
			hasStones();
			refreshScreen();
		}
	}

	/**
	 * Only scenes 6 and 7 do anything beyond clearing initDone. Scene 7 returns at once to
	 * prevMode. Scene 6 resets the calibration when frameIndex is 0, averages the grid when
	 * frameIndex is 9 or more, and does nothing for frames 1 to 8.
	 */
	private void enterScene(int i) {
		boolean flag = false;
		initDone = false;
		switch (i) {
		case 7: // '\007'
			flag = true;
			break;

		case 6: // '\006'
			if (frameIndex == 0 || frameIndex >= 9) {
				if (frameIndex == 0) {
					initDone = true;
					for (int j = 0; j < 3; j++) {
						configValuesA[j] = 0;
						configValuesB[j] = 0;
					}

				} else {
					// Each A value averages one column of the 3x3 grid (gridX at k, k+3 and k+6),
					// and each B value averages one row (gridY at 3k to 3k+2). For example, gridX
					// values of 10, 20 and 33 give 63/3 = 21.
					configValuesA[0] = (gridX[0] + gridX[3] + gridX[6]) / 3;
					configValuesB[0] = (gridY[0] + gridY[1] + gridY[2]) / 3;
					configValuesA[1] = (gridX[1] + gridX[4] + gridX[7]) / 3;
					configValuesB[1] = (gridY[3] + gridY[4] + gridY[5]) / 3;
					configValuesA[2] = (gridX[2] + gridX[5] + gridX[8]) / 3;
					configValuesB[2] = (gridY[6] + gridY[7] + gridY[8]) / 3;
					// Clamps every value to -16..16, so the 21 from the example becomes 16; the
					// division truncates toward zero, so -50/3 gives -16.
					for (int k = 0; k < 3; k++) {
						configValuesA[k] = configValuesA[k] >= 16 ? 16
								: configValuesA[k];
						configValuesB[k] = configValuesB[k] >= 16 ? 16
								: configValuesB[k];
						configValuesA[k] = configValuesA[k] <= -16 ? -16
								: configValuesA[k];
						configValuesB[k] = configValuesB[k] <= -16 ? -16
								: configValuesB[k];
					}

					flag = true;
				}
				// Saves both the zeroed values and the averaged ones.
				saveConfig();
			}
			break;
		}
		// Restores the previous screen by copying panelImage into the back buffer and putting back
		// the two saved text lines before syncRenderer.
		if (flag) {
			screenState = prevMode;
			clearFlags();
			phase = 3;
			new Painter(bufferImage_).drawImage(panelImage, 0, 0);
			painter.setMode(3);
			updateText(1, savedTextA_);
			updateText(2, savedTextB_);
			syncRenderer();
		}
	}

	/**
	 * Returns the formatted points stored for the current characterIndex at column i of
	 * rankingTable.
	 */
	private String teamName(int i) {
		return formatPoints(rankingTable[characterIndex][i]);
	}

	/**
	 * Reads an input bit mask each frame. Bits 4 and 8 move aimX2 only while endRequested is set,
	 * while bits 0x1000 and 0x8000 always move it. Bits 0x20 and 0x10 move stoneX[0]. ballsLeft
	 * counts consecutive frames with movement and sets the step size.
	 */
	private void updateAim() {
		boolean flag = false;
		boolean flag1 = false;
		boolean flag2 = false;
		boolean flag3 = false;
		int i = getElapsedTime();
		if ((i & 4) != 0 || (i & 0x1000) != 0)
			flag = true;
		if ((i & 8) != 0 || (i & 0x8000) != 0)
			flag1 = true;
		if ((i & 0x20) != 0)
			flag2 = true;
		if ((i & 0x10) != 0)
			flag3 = true;
		boolean flag4 = endRequested || (i & 0x1000) != 0
				|| (i & 0x8000) != 0;
		// 長押しで狙い投げモードを切り替える
		if (helpRequested && (i & 2) != 0) {
			// Pressing while a cooldown runs cancels the cooldown and sets the 999 latch, so this
			// press can neither toggle the mode nor throw.
			if (cooldown > 0) {
				cooldown = 0;
				menuCursor = 999;
				needsRedraw2 = true;
			}
			// menuCursor counts held frames; on frame 31 the mode toggles once, and 999 then
			// blocks any further toggle until the press is released.
			if (menuCursor < 30) {
				menuCursor++;
			} else {
				if (menuCursor != 999) {
					autoRepeat = !autoRepeat;
					updateIdleState();
					hasStones();
					drawTitle((new StringBuilder("狙い投げモード：")).append(
							autoRepeat ? "ON" : "OFF").toString());
					hasStones();
					waitForButtonPress(1500);
					needsRedraw2 = true;
				}
				menuCursor = 999;
				return;
			}
		} else {
			helpRequested = false;
			// A release after 1 to 14 held frames counts as a tap and starts a throw. A release
			// after 15 to 30 frames does nothing.
			if (menuCursor >= 1 && menuCursor < 15) {
				tryStartThrow();
				menuCursor = 0;
				needsRedraw2 = true;
				return;
			}
			menuCursor = 0;
		}
		boolean flag5 = false;
		if (flag4) {
			if (flag) {
				flag5 = true;
				dragging2 = true;
				// Step sizes by ballsLeft: 0 gives 1, 1 to 4 gives 0, 5 to 20 gives 1, and above
				// 20 gives 1+5 = 6. The first frame moves once, then a short pause passes before
				// repeating and speeding up.
				if (ballsLeft == 0 || 5 <= ballsLeft)
					aimX2--;
				if (ballsLeft > 20)
					aimX2 = aimX2 - 5;
				flag5 = true;
				needsRedraw2 = true;
			}
			if (flag1) {
				flag5 = true;
				dragging2 = true;
				if (ballsLeft == 0 || 5 <= ballsLeft)
					aimX2++;
				if (ballsLeft > 20)
					aimX2 = aimX2 + 5;
				flag5 = true;
				needsRedraw2 = true;
			}
			// Keeps aimX2 within 0..280.
			aimX2 = aimX2 <= 0 ? 0 : aimX2;
			aimX2 = aimX2 >= 280 ? 280 : aimX2;
		}
		// These two bits are not gated by flag4. They move stoneX[0] by 1000, or by 3000 once
		// ballsLeft exceeds 20.
		if (flag2) {
			if (ballsLeft == 0 || 5 <= ballsLeft)
				stoneX[0] += 1000;
			if (ballsLeft > 20)
				stoneX[0] += 2000;
			flag5 = true;
			needsRedraw2 = true;
		}
		if (flag3) {
			if (ballsLeft == 0 || 5 <= ballsLeft)
				stoneX[0] -= 1000;
			if (ballsLeft > 20)
				stoneX[0] -= 2000;
			flag5 = true;
			needsRedraw2 = true;
		}
		stoneX[0] = stoneX[0] <= -90000 ? -90000 : stoneX[0];
		stoneX[0] = stoneX[0] >= 90000 ? 90000 : stoneX[0];
		// Any frame without movement resets ballsLeft to 0, so the next press starts again with a
		// single step.
		if (flag5) {
			needsRedraw2 = true;
			ballsLeft++;
		} else {
			if (dragging2) {
				dragging2 = false;
				needsRedraw2 = true;
			}
			ballsLeft = 0;
		}
		if (animTimer > 0) {
			animTimer--;
			if (animTimer == 0) {
				animating = false;
				needsRedraw2 = true;
			}
		}
		
		if (cooldown > 0) {
			cooldown--;
			if (cooldown == 0)
				needsRedraw2 = true;
		}
		// Any input reloads the countdown with 20, and it is then decremented in the same frame.
		// simulateStones therefore runs once, on the 19th idle frame, and not again until new
		// input arrives.
		if (dirtyMenu) {
			if (i != 0)
				bodyPosition = 0x14;
			if (bodyPosition > 0) {
				bodyPosition--;
				if (bodyPosition == 0) {
					simulateStones(inDialog);
					needsRedraw2 = true;
				}
			}
		}
	}

	

	/**
	 * The box height is newlines*14 + 52 + i, and the box is centred in 240x240. The method
	 * returns a y just below the text; for example, one newline and i=0 give a height of 66, a top
	 * of 87, text at 99 and a return value of 99 + 28 + 4 = 131.
	 */
	private int drawDialog(String s, int i, int j, boolean flag) {
		int k = countChar(s, '\n') * 14 + 52 + i;
		int l = (240 - j) / 2;
		int i1 = (240 - k) / 2;
		drawYesNo(l, i1, j, k, flag);
		drawCenteredLines(s, i1 + 12);
		return i1 + 12 + (countChar(s, '\n') + 1) * 14 + 4;
	}

	/**
	 * The box width is the widest line plus 24 pixels of margin.
	 */
	private int drawCenteredDialog(String s, int i, boolean flag) {
		return drawDialog(s, i, measureLines(s) + 24, flag);
	}

	private void drawFrame(int i, int j) {
		canvas.drawImage(stoneSprite, i, j);
	}

	/*
	 * modes
	 * 0 red
	 * 1 green
	 * 2 yellow
	 */
	private void drawBar(int len, int teamIdx, int mode) {
		// The x position always comes from row 0 of boardPos and the y position from teamIdx's
		// row, so all bars start in the same column. A len of 0 or less, or an unknown mode, draws
		// nothing.
		int bx = boardPos[0][0];
		int by = boardPos[teamIdx][1]; 
		if (len > 0)
			switch (mode) {
			case 0: // '\0'
				drawColorGradient(bx, by, len, 255, 64, 64);
				break;

			case 1: // '\001'
				drawColorGradient(bx, by, len, 32, 238, 32);
				break;

			case 2: // '\002'
				drawColorGradient(bx, by, len, 255, 238, 0);
				break;
			}
	}

	private void drawConfirmButton(int x, int y, int w, int h) {
		drawPanel(x, y, w, h);
		// The label sits 18 pixels above the panel's bottom edge, and addInfoPopup is given that
		// same y.
		drawCenteredText2("了解", (y + h) - 18, Color.rgb(0, 0, 0), Color.rgb(102, 170, 255));
		refreshMenu();
		addInfoPopup((y + h) - 18);
	}

	private void drawFrameRect(int x, int y, int w, int h, int mode) {
		drawArrowButton(x, y, w, h, mode, 0);
	}

	/**
	 * A true flag fills the box with solid orange. Otherwise the box gets a black base and rows
	 * that darken from top to bottom: in page mode grey goes from 11900/50 = 238 down to 11900/65
	 * = 183; otherwise blue-tinted rows go from (80,160,255) down to about (47,94,150).
	 */
	private void drawBox(int x, int y, int w, int h, boolean transparent) {
		int i;
		if (inPageMode) {
			if (transparent) {
				fillRect(x, y, w, h, Color.rgb(255, 128, 0));
			} else {
				fillRect(x, y, w, h, Color.rgb(0, 0, 0));
				int j = w - 1;
				int k = h - 1;
				for (i = 0; i < k; i++)
					fillRect(x, y + i, j, 1, Color.rgb(11900 / (50 + (i * 15) / (k - 1)), 11900 / (50 + (i * 15) / (k - 1)), 11900 / (50 + (i * 15) / (k - 1))));

			}
		} else if (transparent) {
			fillRect(x, y, w, h, Color.rgb(255, 128, 0));
		} else {
			fillRect(x, y, w, h, Color.rgb(0, 0, 0));
			int l = w - 1;
			int i1 = h - 1;
			for (i = 0; i < i1; i++)
				fillRect(x, y + i, l, 1, Color.rgb(4000 / (50 + (i * 35) / (i1 - 1)), 8000 / (50 + (i * 35) / (i1 - 1)), 12750 / (50 + (i * 35) / (i1 - 1))));

		}
	}

	private void setSpriteState(int i, int j, boolean flag) {
		menuCursors[i] = j;
		pauseStates[i] = flag;
	}

	/**
	 * Clears a 74x12 area and prints s to its right. It then scans 70 columns with checkZone,
	 * where k is the first zone-2 column, i the first zone-1 column, t counts zone 1 and zone 2
	 * together, and w1 counts zone 1 only. For example, zone 1 on columns 10-19 and zone 2 on
	 * 20-29 give k=20 and t=20, so the lock-coloured bar starts at ox+19 with width 20, then an
	 * orange bar of width 10 starts at ox+9.
	 */
	private void drawPlayerRow(int row, String s) {
		int ox = boardPos[0][0]; 
		int oy = boardPos[row][1]; 
		fillRect(ox - 1, oy - 1, 74, 12, Color.rgb(0, 0, 0));

		drawOutlinedText2(s, ox + 76, oy, Color.rgb(255, 255, 255),
				Color.rgb(0, 0, 0));
		int i = -1;
		int w1 = 0;
		int k = -1;
		int t = 0;
		

		for (int j = 0; j < 70; j++) {
			switch (checkZone(j, row)) {
			case 2: // '\002'
				if (k == -1) {
					k = j;
				}
				t++;
				break;

			case 1: // '\001'
				if (i == -1) {
					i = j;
				}
				w1++;
				t++;
				break;
			}
		}

		// Start columns below 1 are raised to 1, so the fill, offset by -1, never begins left of
		// ox.
		if (k <= 1)
			k = 1;
		if (i <= 1)
			i = 1;
		if (k != -1) {
			if (isSlotUnlocked(row))
				fillRect((ox + k) - 1, oy, t, 10, Color.rgb(119, 119, 170));
			else
				fillRect((ox + k) - 1, oy, t, 10, Color.rgb(68, 68, 68));
		}
		if (i != -1) {
			fillRect((ox + i) - 1, oy, w1, 10, Color.rgb(255, 170, 0));
		}
	}

	/**
	 * A negative slot index draws nothing. A slot with button text is drawn shifted by the scroll
	 * offsets, and itemDrawn records the highlight flag. Otherwise the area is cleared, but only
	 * when the id passes its gate: 4 needs allowMain, 21-30 need aimLocked, 7-12 need allowDraw,
	 * and 13-14 need allowRock or allowGuard. A gated id, such as 9 with allowDraw false, leaves
	 * both the screen and itemDrawn unchanged.
	 */
	private void drawItem(int i, boolean flag) {
		int j = findSlotIndex(i);
		if (j >= 0) {
			if (bufferSet[j]) {
				drawButton(i, new String(itemTexts[j]), itemX[j] - offsetX, itemY[j] - offsetY, itemW[j], itemH[j], flag);
				itemDrawn[j] = flag;
			} else if ((4 != i || allowMain) && (21 > i || i > 30 || aimLocked) && (7 > i || i > 12 || allowDraw) && (13 > i || i > 14 || allowRock || allowGuard) && (14 != i || allowGuard || allowRock)) {
				drawClipped(itemX[j] - 1, itemY[j] - 1, itemW[j] + 2, itemH[j] + 2);
				itemDrawn[j] = false;
			}
		}
	}

	/**
	 * Any exception, including an interrupt, just ends the sleep early.
	 */
	private void pause(long i) {
		try {
			Thread.sleep(i);
		} catch (Exception _ex) {
		}
	}

	 
	private void drawCenteredText(String s) {
		showCenterMessage(s, measureLines(s) + 24);
	}
	/*
	 *中央
	 */
	private void drawCenteredTextAt(String s, int y) {
		// Centres a box that is the text width plus 20; for example, text 100 wide gives x =
		// (240-120)/2 = 60.
		int dx = (240 - (measureLines(s) + 20)) / 2;
		drawTextBox(s, dx, y);
	}
	
	private void drawTextBox(String s, int x, int y) {
		// The box height is newlines*14 + 26, and the text is inset by 10 and 7.
		drawGradientBox(x, y, measureLines(s) + 20, countChar(s, '\n') * 14 + 26);
		drawTextRow(s, x + 10, y + 7);
	}

	/**
	 * Sets the colour on the static painter, while drawTextSprite sets it on this view's canvas.
	 */
	private void drawTextWithColor(String s, int x, int y, int c) {
		painter.setColor(c);
		drawMultiline(s, x, y);
	}

	private void drawTextSprite(String s, int x, int y, int color, int w) {
		drawTextShade(s, x, y, w);
		canvas.setColor(color);
		drawMultilineText(s, x, y);
	}

	private void drawTitleBox(String s, String s1, int x, int y) {
		// Margins are symmetric inside 240x240; for example, x=5 and y=5 give a 230x230 box, and
		// the body text is wrapped to a width of 230-24 = 206.
		int w = 240 - x * 2;
		drawConfirmButton(x, y, w, 240 - y * 2);
		drawLabelCentered(s, y + 4, Color.rgb(255, 255, 0), Color
				.rgb(0, 0, 0));
		drawShadowText(formatRow(s1, w - 24), y + 28, Color.rgb(0, 0, 0));
	}

	/**
	 * Each stat value in teamStats is used minus one as an index into menuLabels, so stats must
	 * run from 1 up to the label count. Teams 2 and 10 are labelled as hidden, and bits 2 and 4 of
	 * cellValues select the not-played and not-won notes. The side arrows appear only for a new
	 * game when bit 1 of cellValues[1] is set.
	 */
	private void showTeamInfo(boolean newgame) {
		ensureCursorSprite();
		String s3 = newgame ? "開始相手チーム" : "相手チーム情報";
		drawButtons();
		drawTitleBox(s3, "", 5, 5);
		drawShadowText(menuLabels3[currentTeam2][0], 34, Color.rgb(0, 0, 255));
		String s = (currentTeam2 == 2 || currentTeam2 == 10) ? "隠しチーム" : "通常チーム";
		s = s + countSlots(currentTeam2);
		if ((cellValues[currentTeam2] & 2) == 0)
			s = s + " - 未対戦";
		else if ((cellValues[currentTeam2] & 4) == 0)
			s = s + " - 未勝利";
		drawShadowText(s, 52, Color.rgb(0, 0, 0));
		if (newgame && (cellValues[1] & 1) != 0) {
			drawFrameRect(60, 40, Color.rgb(0, 0, 255), 0, -20);
			drawFrameRect(180, 40, Color.rgb(0, 0, 255), 1, 20);
		}
		fillRect(116, 72, 100, 96, Color.rgb(170, 170, 204));
		drawTextAt((new StringBuilder("方向精度  ")).append(
				menuLabels[teamStats[currentTeam2][0] - 1]).toString(), 128,
				78, Color.rgb(0, 0, 146));
		drawTextAt((new StringBuilder("強さ精度  ")).append(
				menuLabels[teamStats[currentTeam2][1] - 1]).toString(), 128,
				92, Color.rgb(0, 0, 146));
		drawTextAt((new StringBuilder("回転精度  ")).append(
				menuLabels[teamStats[currentTeam2][2] - 1]).toString(), 128,
				106, Color.rgb(0, 0, 146));
		drawTextAt((new StringBuilder("限界      ")).append(
				menuLabels[teamStats[currentTeam2][3] - 1]).toString(), 128,
				120, Color.rgb(0, 0, 146));
		drawTextAt((new StringBuilder("戦術      ")).append(
				menuLabels[teamStats[currentTeam2][4] - 1]).toString(), 128,
				134, Color.rgb(0, 0, 146));
		drawTextAt((new StringBuilder("底力      ")).append(
				menuLabels[teamStats[currentTeam2][5] - 1]).toString(), 128,
				148, Color.rgb(0, 0, 146));
		canvas.drawRegion(blankImage, 18, 86, 40, 0, 80, 66);
		drawShadowText(menuLabels3[currentTeam2][1], 180, Color.rgb(0, 0, 0));
	}

	private void setPixelColor(byte abyte0[], int i, int j, int k) {
		// Splits j into red, green and blue, then scales only green and blue by k/10, capping them
		// at 255. For example, 0x3050A0 with k=20 gives green 160 and blue 320, capped to 255,
		// while red stays 0x30.
		int l = (0xff0000 & j) >> 16;
		int i1 = (0xff00 & j) >> 8;
		int j1 = (j & 0xff) >> 0;
		i1 = i1 * k / 10 <= 255 ? i1 * k / 10 : 255;
		j1 = j1 * k / 10 <= 255 ? j1 * k / 10 : 255;
		abyte0[i + 0 + 0] = (byte) l;
		abyte0[i + 0 + 1] = (byte) i1;
		abyte0[i + 0 + 2] = (byte) j1;
	}

	private boolean inRect(int i, int j, int k, int l, int i1, int j1) {
		// Bounds are inclusive, and the argument order is left, right, top, bottom, then the
		// point's x and y.
		return i <= i1 && i1 <= j && k <= j1 && j1 <= l;
	}

	private void showResult() {
		screenState = -4;
		game.terminate();
		gameThread = null;
	}

	/**
	 * Handles at most one pending item per call: input display first, then a queued message.
	 * Returns false when neither is set.
	 */
	private boolean handlePendingAction() {
		boolean flag = true;
		if (inputShown) {
			inputShown = false;
			nextState = 1;
			nextText = "";
		} else if (hasPendingMessage) {
			hasPendingMessage = false;
			setMessage(pendingFile);
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * A colorRed other than 12 after loading triggers a full reset to defaults. That reset sets
	 * colorGreen to -1, which forces the ranking reset below as well. Each later marker other than
	 * 2 resets only its own group.
	 */
	private void initGameData() {
		random = new Random();
		loadSettings();
		byte byteval = dataVersion;
		if (colorRed != 12) {
			clearRecord(0, 12500, 0);
			loadSettings();
			bgmVolume = 60;
			seVolume = 100;
			byteSettings[0] = 70;
			byteSettings[1] = 58;
			byteSettings[2] = 46;
			byteSettings[3] = 120;
			cellValues[0] = cellValues[0] | 1;
			for (int i = 0; i < 6; i++)
				bonusLevels[i] = helpValues[i][0];

			// Puts back the version read before clearRecord, so the reset does not lose it.
			dataVersion = byteval;
			saveSettings();
			colorGreen = -1;
		}
		if (colorGreen != 2) {
			choiceSlots[0] = 3;
			choiceSlots[1] = 3;
			choiceSlots[2] = 3;
			for (int i = 0; i < 10; i++) {
				rankingTable[0][i] = 3;
				rankingTable[1][i] = 3;
				rankingTable[2][i] = 3;
			}

			saveSettings();
		}
		if (colorBlue != 2) {
			// The switch always takes case 2, so this block only clears hideExpGain.
			switch (2) {
			case 2: // '\002'
				hideExpGain = false;
				break;
			}
		}
		if (colorAlpha != 2) {
			aiming = false;
			saveSettings();
		}
		setSpriteState(0, 50, true);
		setSpriteState(1, 100, true);
		screenState = -2;
	}

	/**
	 * If loading the main track throws, the hit sounds are never loaded, and no error is reported.
	 */
	private void loadMlds() {
		try {
			loadMainMld();
			loadHitMlds();
		} catch (Exception _ex) {
		}
	}

	private void loadMainMld() {
		MldFile MldFilean = ImageDecoder.loadSound("Main.mld");
		MldFilean.use();
		nextScene = Overlay.getInstance(0);
		nextScene.setSound(MldFilean);
		nextScene.setRepeat(true);
	}

	private void loadHitMlds() {
		MldFile MldFilean = ImageDecoder.loadSound("Hit.mld");
		MldFilean.use();
		hitSprite = Overlay.getInstance(1);
		hitSprite.setSound(MldFilean);
		// All three effect overlays take their volume from seVolume as it stands when this method
		// runs.
		hitSprite.setVolume(seVolume);
		MldFile MldFile2 = ImageDecoder.loadSound("Hit2.mld");
		MldFile2.use();
		hitSprite2 = Overlay.getInstance(2);
		hitSprite2.setSound(MldFile2);
		hitSprite2.setVolume(seVolume);
		MldFile MldFile3 = ImageDecoder.loadSound("Hit3.mld");
		MldFile3.use();
		boardView = Overlay.getInstance(2);
		boardView.setSound(MldFile3);
		boardView.setVolume(seVolume);
	}

	/**
	 * The first failed load skips every later image and the sound loading, leaving those sprites
	 * null. The dirty-clearing and snapshot calls after the try block still run.
	 */
	private void loadImages() {
		try {
			ImageBuilder imgBldr = ImageDecoder.loadImage("Title.gif");
			imgBldr.use();
			bgSprite = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("MenuArrow.gif");
			imgBldr.use();
			stoneSprite = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("Sub.gif");
			imgBldr.use();
			helpSprite = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("Link.gif");
			imgBldr.use();
			boardSprite2 = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("Link2.gif");
			imgBldr.use();
			backgroundTile = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("SepL.gif");
			imgBldr.use();
			arrowSprite = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("HelpL.gif");
			imgBldr.use();
			helpImage = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("SerifuR.gif");
			imgBldr.use();
			iconSprite = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("ArrowU.gif");
			imgBldr.use();
			arrowUpImage = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("ArrowUD.gif");
			imgBldr.use();
			arrowUpDownImage = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("Number.gif");
			imgBldr.use();
			arrowSprite2 = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("StoneTh.gif");
			imgBldr.use();
			boardSprite3 = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("StoneY.gif");
			imgBldr.use();
			arrowSprites[0] = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("StoneR.gif");
			imgBldr.use();
			arrowSprites[1] = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("StoneYS.gif");
			imgBldr.use();
			altBuffers[0] = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("StoneRS.gif");
			imgBldr.use();
			altBuffers[1] = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("ArrowH.gif");
			imgBldr.use();
			aimSprite = imgBldr.getImage();
			imgBldr = ImageDecoder.loadImage("ArrowU2.gif");
			imgBldr.use();
			arrowUp2Image = imgBldr.getImage();
			stoneSprite2 = createButton(15658734, 1118481, 16763545, 6697728);
			blankImage = null;
			imgBldr = ImageDecoder.loadImage("Jp.gif");
			imgBldr.use();
			boardSprite = imgBldr.getImage();
			// Builds each team's sprite name from the third string of its menuLabels3 entry.
			for (int i = 0; i < 11; i++)
				buttonSprites[i] = createLabel((new StringBuilder()).append(menuLabels3[i][2]).append(".gif").toString());

			loadMlds();
			setProgressVisible(true);
		} catch (Exception _ex) {
		}
		// Snapshot 1 is prepared before snapshot 0, each cleared and then saved.
		clearDirty(1);
		saveSnapshot(1);
		clearDirty(0);
		saveSnapshot(0);
	}
}
