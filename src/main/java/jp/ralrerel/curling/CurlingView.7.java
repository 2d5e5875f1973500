/*
 * Runs a curling game on a SurfaceView: each frame, updateFrame moves and bounces every thrown
 * stone and moves the slider position, and once nothing moves it hands over to processTurn.
 * processTurn scores the shot, advances the shot, end and match counters, and shows the end and
 * match results. Many int fields hold shared game state, and screenState picks which field
 * setStateValue writes and how mapCursorKey and mapSpriteIndex remap values. All drawing goes
 * through the static painter under SyncLock.lock. syncRenderer postpones its flush when another
 * thread calls it while the painter is active.
 */
package jp.ralrerel.curling;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Calendar;

class CurlingView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {
	/**
	 * Shared by every instance; each drawing path here wraps its work in begin/end or lock/unlock.
	 */
	public static Painter painter;
	/**
	 * syncRenderer compares the calling thread's id with this thread's id to decide whether to
	 * apply pending changes now or defer them.
	 */
	private Thread gameThread;
	public int orientation, flags, deviceSetting, frameCounter;
	private int stoneCount, activeStone, animFrame;
	private int aimX, aimY, cursorX, cursorY;
	private int currentTeam, frameTick, aimOffsetB;
	private int activeTeam, dragDelta, selectedIndex;
	private int experience, bonusPoints, cursorRow;
	private int currentTeam2, aimX2, sliderVel, elapsedFrames;
	private boolean busy, isVersus, hideExpGain;
	private int level, endNumber, bestScore, cursorCol, musicId;
	private boolean endRequested2;
	private int baseScore, dragDistance;
	private boolean hammerTurn, dialogOpen, spritesReady, layoutReady;
	private boolean flipCurrent;
	private int elapsedMs, adOriginX, adOriginY;
	private int offsetX, offsetY;
	private float screenWidth2, screenHeight2, scale;
	private boolean landscape, isLmw, exitPending, deferredFlush, nameChanged, infoChanged;
	Sprite bgSprite;
	private Sprite rightSprite, label2Sprite, label3Sprite, label4Sprite, enterSprite,
			leftPanel, clockSprite;
	private Sprite spriteDirH, spriteDirV, spriteDirCW, spriteDirCCW,
			spriteHit, spriteCue, miniGamesSprite, spriteSlot;
	private int prevTouchX, prevTouchY, holdCount, repeatCount;
	private long lastTouchMillis;
	private Sprite baseSprite, spriteSkill0, downSprite, leftSprite;
	Sprite stoneSprite;
	private Sprite splashSprite;
	private boolean aiming, bonusHint;
	private int idleTime, hintY, gameMode, listY2, bonusCounter;
	Sprite boardSprite;
	private boolean needsRedraw2;
	Sprite arrowSprite, arrowUpDownImage, boardSprite3;
	Overlay nextScene = null;
	Sprite[] arrowSprites = new Sprite[2];
	/**
	 * Per-stone tables sized 17 and indexed by stone number. updateSlider divides stoneY[0] by
	 * 1000, so positions are stored at 1000 times the scale the slider uses.
	 */
	private int[] stoneX = new int[17];
	private int[] stoneY = new int[17];
	private int[] bestTimes = new int[17];
	private int[] bestStrokes = new int[17];
	private int[] stoneSpin = new int[17];
	private int[] scoreTable = new int[17];
	private int[] stoneTeam = new int[17];
	private boolean[] slotFlags = new boolean[17];
	private int[] entryLimits = new int[17];
	private int[] restY = new int[17];
	/**
	 * Running match totals: index 0 is the player (Japan in versus mode) and index 1 is the
	 * opponent (Canada). processTurn adds each end's points to them.
	 */
	private int[] endScores2;
	private final int[] skillLevels;
	final String[][] menuLabels3;
	final int[][] helpValues;
	final String[][] skillNames;
	/**
	 * Read only at indices 1 to 27 by findFirstWaiting, findFirstPending and clearFlags, so both
	 * arrays need at least 28 entries.
	 */
	private boolean[] stoneInPlay, pendingFlags;
	private int frameCounter2;
	private int[] eventIds, eventParams;
	final int[][] buttonPositions;
	final int boardWidth;
	private int screenState;
	final String[] labels2;

	// Called once all stones have stopped: scores the end and announces the result
	private void processTurn() {
		setNames("", "");
		isBusy();
		refreshView();
		hasStones();
		delay(500);
		// computeScore runs only in single-player mode, and only on shots where dialogOpen and
		// hammerTurn differ.
		if ((this.dialogOpen != this.hammerTurn) && (!this.isVersus))
			computeScore(this.hammerTurn, this.level, this.endNumber);
		// checkFoul receives 0 when dialogOpen equals hammerTurn and 1 otherwise.
		checkFoul(this.dialogOpen == this.hammerTurn ? 0 : 1);
		removeOutOfBounds();
		// This count is the number of stones updateFrame iterates over, so the stone just thrown
		// is included from the next frame on.
		this.stoneCount += 1;
		if (this.busy)
			this.dragDistance = evaluateScore(false);
		// dialogOpen flips after every shot, so the block below runs on every second shot, and
		// level counts those pairs of shots.
		this.dialogOpen = (!this.dialogOpen);
		if (dialogOpen) {
			// Experience rises by one only when level is even before the increment, that is on
			// levels 0, 2, 4, 6 and 8.
			if (this.level % 2 == 0)
				this.experience += 1;
			this.level += 1;
			// Once level passes 8, the end is finished and both sides' points are counted.
			if (this.level > 8) {
				int ourPoints = countBetter(0);
				int theirPoints = countBetter(1);
				setPosition(ourPoints, theirPoints);
				if (this.isVersus)
					if (ourPoints > theirPoints)
						showMessage(ourPoints
								+ " 対 "
								+ theirPoints
								+ " で、\nこのエンドは、日本の勝ちです！");
					else if (ourPoints < theirPoints)
						showMessage(ourPoints
								+ " 対 "
								+ theirPoints
								+ " で、\nこのエンドは、カナダの勝ちです！");
					else
						showMessage(ourPoints
								+ " 対 "
								+ theirPoints
								+ " で、\nこのエンドは、引き分けです。");
				else if (ourPoints > theirPoints)
					showMessage(ourPoints
							+ " 対 "
							+ theirPoints
							+ " で、\nこのエンドは、あなたの勝ちです！");
				else if (ourPoints < theirPoints)
					showMessage(ourPoints
							+ " 対 "
							+ theirPoints
							+ " で、\nこのエンドは、あなたの負けです…");
				else
					showMessage(ourPoints
							+ " 対 "
							+ theirPoints
							+ " で、\nこのエンドは、引き分けです。");
				isBusy();
				refreshView();
				hasStones();
				refreshScreen();
				this.endScores2[0] += ourPoints;
				this.endScores2[1] += theirPoints;
				boolean flag = false;
				if (!this.isVersus) {
					// An endNumber of 4 or more is treated as the last end, or as an extra end
					// after a tie.
					if (this.endNumber >= 4)
					{
						if (this.endScores2[0] == this.endScores2[1])
							showResult("延長戦よ！\n頑張ろうね！");
						else if (this.endScores2[0] > this.endScores2[1])
							showResult("やった！\n勝ったわ！");
						else
							showResult("残念だけど負けね…");
					}
					else if (ourPoints == theirPoints)
						showResult("引き分けね…\n次は取ろう！");
					else if (ourPoints > theirPoints) {
						// hammerTurn true means the player throws first (see the next-end message
						// below), so scoring in that state is reported as a steal.
						if (this.hammerTurn)
							showResult("やった！\nスティール成功よ！");
						else if (ourPoints == theirPoints + 1)
							showResult("1点しか\n取れなかったね…");
						else
							showResult("次、スティール\n目指そう！");
					} else if (this.hammerTurn) {
						if (ourPoints + 1 == theirPoints)
							showResult("1点だから良しよ！");
						else
							showResult("次のエンド頑張ろう！");
					} else
						showResult("スティール\n許しちゃったね…");
					// The side that scored throws first in the next end. A blank end, with equal
					// points, leaves hammerTurn unchanged.
					if (ourPoints < theirPoints)
						this.hammerTurn = false;
					else if (ourPoints > theirPoints) {
						// Stolen points count double. For example, stealing 3 adds 6, while 3
						// points scored with the last stone add 3.
						if (this.hammerTurn)
							this.bonusCounter += ourPoints * 2;
						else
							this.bonusCounter += ourPoints;
						// Big ends add a further bonus. For example, 6 points without a steal
						// gives 6 + 3 = 9.
						switch (ourPoints) {
						case 6:
							this.bonusCounter += 3;
							break;
						case 7:
							this.bonusCounter += 5;
							break;
						case 8:
							this.bonusCounter += 10;
						}
						this.hammerTurn = true;
					}
					// The opponent concedes when the lead is large enough for the ends left
					if ((this.endNumber < 4)
							&& ((this.endScores2[0] - this.endScores2[1] >= 7 - this.endNumber
									&& this.endNumber >= 2 && this.hammerTurn)
									|| (this.endScores2[0] - this.endScores2[1] >= 5 - this.endNumber
											&& this.endNumber >= 2 && !this.hammerTurn))) {
						isBusy();
						refreshView();
						drawCenteredText("なんと、相手チームが\nギブアップを宣言しました！");
						hasStones();
						refreshScreen();
						this.bonusCounter += 5;
						flag = true;
					}
				}
				// Versus mode applies the same first-throw rule but gives no bonus points and has
				// no concession.
				if (this.isVersus) {
					if (ourPoints < theirPoints)
						this.hammerTurn = false;
					else if (ourPoints > theirPoints)
						this.hammerTurn = true;
					// A tie at the last end falls through to the reset below, so another end is
					// played.
					if (this.endNumber >= 4)
						if (this.endScores2[0] == this.endScores2[1]) {
							showMessage("トータル " + this.endScores2[0] + " 対 "
									+ this.endScores2[1] + " で、\n引き分けなので、延長戦です。");
						} else {
							setPosition(this.endScores2[0], this.endScores2[1]);
							isBusy();
							refreshView();
							if (this.endScores2[0] > this.endScores2[1])
								drawCenteredText("トータル " + this.endScores2[0]
										+ " 対 " + this.endScores2[1]
										+ " で、\nこの試合、日本の勝ちです！");
							else if (this.endScores2[0] < this.endScores2[1])
								drawCenteredText("トータル " + this.endScores2[0]
										+ " 対 " + this.endScores2[1]
										+ " で、\nこの試合、カナダの勝ちです！");
							hasStones();
							refreshScreen();
							this.aiming = false;

							saveSettings();
							showMessage("ここでゲーム終了です。");
							this.exitPending = false;
							this.screenState = 0;
							setInputEnabled(false);
							drawTransition();
							playIntro(2);
							return;
						}
				} else if ((this.endNumber >= 4) || (flag)) {
					if (this.endScores2[0] == this.endScores2[1]) {
						showMessage("トータル " + this.endScores2[0] + " 対 "
								+ this.endScores2[1] + " で、\n引き分けなので、延長戦です。");
					} else {
						setPosition(this.endScores2[0], this.endScores2[1]);
						isBusy();
						refreshView();
						if (this.endScores2[0] > this.endScores2[1]) {
							drawCenteredText("トータル " + this.endScores2[0] + " 対 "
									+ this.endScores2[1] + " で、\nこの試合、あなたの勝ちです！");
							// The gain shrinks as rating plus experience rises and is clamped to
							// the range 0..24. For example, countScore 20, playerRating 150 and
							// experience 10 give 20 - 60/10 = 14, so experience becomes 24.
							int gained = countScore(this.currentTeam2)
									- (playerRating() + this.experience - 100) / 10;
							if (gained >= 24)
								gained = 24;
							this.experience = (gained <= 0 ? 0 : gained)
									+ this.experience;
							if (this.endScores2[1] == 0)
								this.bonusCounter += 3;
							// Without bonusHint, experience is scaled by integer math: 24 * 83 /
							// 100 = 19.
							if (!this.bonusHint)
								this.experience = this.experience * 83 / 100;
						} else if (this.endScores2[0] < this.endScores2[1])
							drawCenteredText("トータル " + this.endScores2[0] + " 対 "
									+ this.endScores2[1] + " で、\nこの試合、あなたの負けです…");
						hasStones();
						refreshScreen();
						this.aiming = false;

						saveSettings();
						if (!this.hideExpGain) {
							showMessage(this.experience + "ptの経験値を獲得！");
						}
						advanceStage();
						// After a win, if measureLabel gives a next team, play moves to
						// screenState 20. Otherwise, and after any loss, it moves to 30.
						if ((this.endScores2[0] > this.endScores2[1])
								&& (measureLabel(this.currentTeam2) != -1)) {
							this.currentTeam2 = measureLabel(this.currentTeam2);
							this.screenState = 20;
							showMessage("次の対戦チームの登場です！");
							return;
						} else {
							showMessage((this.endScores2[0] > this.endScores2[1]) ? "ここでゲーム終了です！" : "ここでゲーム終了となります…");
							this.screenState = 30;
							return;
						}
					}
				}
				// Clears the thrown-stone count so the next end starts with no stones in play.
				this.stoneCount = 0;
				if (this.isVersus)
					showMessage("次のエンドは、"
							+ (this.hammerTurn ? "日本が" : "カナダが")
							+ "先攻です");
				else
					showMessage("次のエンドは、あなたは"
							+ (this.hammerTurn ? "先攻です。" : "後攻です。"));
				// Order matters: the end number advances before resetGame, removeStone(2) and
				// setLocked(true) prepare the next end.
				this.endNumber += 1;
				resetGame();
				removeStone(2);
				setLocked(true);
				return;
			}
		}
		// Feedback for a shot that did not close an end. dragDistance minus 150 is compared with
		// bands around baseScore. For example, baseScore 2000 and dragDistance 2650 give 2500,
		// which is not below 2500 but is below 3000, so the fourth band is chosen.
		if (this.busy) {
			this.dragDistance -= 150;
			// A requested end overrides the bands, and the first shot is judged only by
			// isStoneOnBoard(1).
			if (this.endRequested2)
				showResult("ミスだね…\nドンマイ！");
			else if (this.level == 1)
				showResult((isStoneOnBoard(1)) ? "最初はこんなもんね！"
						: "フリーガードゾーンに\n置きたかったね…");
			else if (this.dragDistance < this.baseScore - 1000)
				showResult((rollChance(50)) ? "良くないね…\n次、頑張ろう！" : "まずいね…\n次、取り返そう！");
			else if (this.dragDistance < this.baseScore)
				showResult((rollChance(50)) ? "いまいちだったかな…" : "う〜ん…\nあんま良くないね…");
			else if (this.dragDistance < this.baseScore + 500)
				showResult((rollChance(50)) ? "良かったと\n思うけどね！" : "悪くはないかな！？");
			else if (this.dragDistance < this.baseScore + 1000)
				showResult((rollChance(50)) ? "良い感じね！" : "まずまずだね！");
			else
				showResult((rollChance(50)) ? "いいショットね！\n流れに乗りたいね！"
						: "ナイスショット！\nこの調子でいこうね！");
		}
		// Reached after every shot that does not finish an end. The end-finishing paths return
		// before this line.
		setLocked(false);
	}

	/**
	 * Computes aimX2, the slider position. During the first 10 frames it follows the lead stone:
	 * stoneY[0] = 500000 gives 1100 - 500 - 180 = 420. After that, it aims at the free stones, or
	 * during screenState 25 at stoneY[0], and eases toward that target.
	 */
	private void updateSlider() {
		int minDist = 0;
		int maxDist;
		if (this.elapsedFrames < 10)
			this.aimX2 = (1100 - this.stoneY[0] / 1000 - 180);
		else if ((countFreeStones() != 0) || (this.screenState == 25)) {
			maxDist = maxFreeDistance();
			minDist = minFreeDistance();
			// With no free stones, which is possible only in screenState 25, the range collapses
			// to the lead stone's distance.
			if (countFreeStones() == 0) {
				maxDist = this.stoneY[0] / 1000;
				minDist = this.stoneY[0] / 1000;
			}
			// A spread wider than 140 is first narrowed to the active stones. Any excess that
			// remains over 140 then pulls the target back by that excess.
			if (maxDist - minDist > 140)
				maxDist = maxActiveDistance();
			if (maxDist - minDist > 140)
				minDist = minActiveDistance();
			int target = 1100 - minDist - 180;
			if (maxDist - minDist > 140)
				target -= maxDist - minDist - 140;
			// Only frames after the 10th ease toward the target. Frame 10 exactly snaps to it.
			// Easing moves by sliderVel + 1 each frame, then snaps once within that step and
			// stores the last gap in sliderVel.
			if (this.elapsedFrames > 10) {
				int distance = this.aimX2 - target > 0 ? this.aimX2 - target : -(this.aimX2 - target);
				int step = this.sliderVel > 0 ? this.sliderVel : -this.sliderVel;
				step++;
				if (distance > step) {
				    this.aimX2 += (this.aimX2 - target > 0 ? -(this.sliderVel + 1) : (this.sliderVel + 1));
				}
				else {
					this.sliderVel = (this.aimX2 - target);
					this.aimX2 = target;
				}
			} else {
				this.sliderVel = (this.aimX2 - target);
				this.aimX2 = target;
			}
			// Keeps the slider from going below zero.
			this.aimX2 = (this.aimX2 > 0 ? this.aimX2 : 0);
		}
	}

	private boolean canSkip(int sigCount) {
		return false;
	}

	/**
	 * Only screenState 21 remaps keys: 21 becomes 11 and 20 becomes 9. Every other key and state
	 * passes through unchanged.
	 */
	private int mapCursorKey(int key) {
		switch (this.screenState) {
		default:
			break;
		case 21:
			switch (key) {
			default:
				break;
			case 21:
				key = 11;
				break;
			case 20:
				key = 9;
			}
		}
		return key;
	}

	private boolean updateFrame() {
		boolean done = false;
		System.currentTimeMillis();
		boolean flag1 = false;
		// All stones advance before any bounce, so the bounce pass sees every stone's new
		// position. flag1 stays false only when no stone moved.
		for (int i = 0; i < this.stoneCount; i++)
			flag1 |= advanceStone(i);
		for (int i = 0; i < this.stoneCount; i++)
			bounceStone(i);
		updateSlider();
		this.elapsedFrames += 1;
		this.needsRedraw2 = true;
		if (!flag1) {
			processTurn();
			if ((!this.busy) && (this.elapsedFrames == 0)) {
				this.idleTime = 0;
				this.needsRedraw2 = false;
			}
			// Returns true only on the frame where every stone had stopped, after processTurn has
			// run.
			done = true;
		}
		return done;
	}

	/**
	 * Only screens 17 and 21 remap indices 20 to 25. On screen 21, index 23 depends on
	 * hideExpGain. All other values return as given.
	 */
	private int mapSpriteIndex(int index) {
		switch (this.screenState)
		{
		case 17:
			switch (index)
			{
			case 20:
				return 18;
			case 21:
				return 19;
			case 22:
				return 9;
			case 23:
				return 11;
			case 24:
				return 12;
			case 25:
				return 14;
			default:
				return index;
			}
		case 21:
			switch (index)
			{
			case 22:
				return 10;
			case 23:
				return this.hideExpGain ? 16 : 8;
			case 24:
				return 13;
			case 25:
				return 14;
			default:
				return index;
			}
		default:
			break;
		}
		return index;
	}

	private void openMainMenu() {
		raiseProgress(3);
	}

	private int findFreeSlot(int n) {
		return -1;
	}

	private void onIdle() {
	}

	// Redraws the clock when the minute changes
	private void checkClock() {
		boolean flag = false;
		// The clock is drawn with flag set when bit 0 of flags is set or isLmw is true.
		if (((this.flags & 0x1) != 0) || (this.isLmw)) {
			flag = true;
		}
		// Checks on every call in portrait with flag, or while frameCounter2 is 0. Nothing is
		// drawn in screenState -4.
		if (((!this.landscape && flag) || (this.frameCounter2 == 0)) && (this.screenState != -4)) {
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			// Minutes since midnight: 13:05 gives 785. At 00:xx the value is below 60, and at
			// 00:00 it is 0, so the clock redraws on every call during that minute.
			int minutes = hour * 60 + cal.get(Calendar.MINUTE);
			if ((this.frameCounter2 != minutes) || (this.frameCounter2 == 0)) {
				this.frameCounter2 = minutes;
				drawClock(flag);
			}
		}
	}

	// SETTER
	private void setStateValue(int value) {
		// screenState chooses the field that receives the value. States not listed ignore it.
		switch (this.screenState) {
		case 0:
			this.hintY = value;
			break;
		case 1:
			this.gameMode = value;
			break;
		case 13:
			this.listY2 = value;
			break;
		case 17:
			this.cursorRow = value;
			break;
		case 22:
			this.cursorCol = value;
			break;
		case 28:
			this.bestScore = value;
			break;
		case 29:
			this.musicId = value;
		}
	}

	/**
	 * Returns the lowest index from 1 to 27 whose flag is set, or -1 if none is set. Index 0 is
	 * never checked.
	 */
	private int findFirstWaiting() {
		for (int i = 1; i < 28; i++)
			if (this.stoneInPlay[i])
				return i;
		return -1;
	}

	private int getDefaultLevel(int i) {
		return 1;
	}

	private int findFirstPending() {
		for (int i = 1; i < 28; i++)
			if (this.pendingFlags[i])
				return i;
		return -1;
	}

	private void onSelect(int actionId) {
	}

	private int lookupIndex(int key) {
		return -1;
	}

	/**
	 * Clears both flag arrays over the same range 1 to 27 that the finders scan.
	 */
	private void clearFlags() {
		for (int k = 1; k < 28; k++) {
			stoneInPlay[k] = false;
			pendingFlags[k] = false;
		}

	}

	// Derives a fling velocity from the last two touch positions
	private void updateTouchVelocity() {
		// Elapsed time is at least 1 ms.
		long elapsed = 1L > System.currentTimeMillis() - lastTouchMillis ? 1L
				: System.currentTimeMillis() - lastTouchMillis;
		// Within 100 ms, a move of more than 2 on either axis sets velocity to delta * (100 -
		// elapsed). For example, dx 10 after 40 ms gives 600. Smaller moves keep the previous
		// velocity, and after 100 ms it is reset to 0.
		if (elapsed < 100L) {
			if (((this.eventIds[0] - this.prevTouchX > 0 ? this.eventIds[0]
					- this.prevTouchX
					: -(this.eventIds[0] - this.prevTouchX)) > 2)
					|| ((this.eventParams[0]
							- this.prevTouchY > 0 ? this.eventParams[0]
							- this.prevTouchY
							: -(this.eventParams[0] - this.prevTouchY)) > 2)) {
				this.holdCount = ((this.eventIds[0] - this.prevTouchX) * (100 - (int) elapsed));
				this.repeatCount = ((this.eventParams[0] - this.prevTouchY) * (100 - (int) elapsed));
			}
		} else {
			this.holdCount = 0;
			this.repeatCount = 0;
		}
		// The position and time are always recorded, so the next call measures from this touch.
		this.prevTouchX = this.eventIds[0];
		this.prevTouchY = this.eventParams[0];
		this.lastTouchMillis = System.currentTimeMillis();
	}

	private int getElapsedTime() {
		// updateTimers runs first so the returned elapsedMs reflects the current time.
		updateTimers(System.currentTimeMillis());
		return this.elapsedMs;
	}

	// Applies pending flag changes; from another thread while drawing, it is deferred
	private void syncRenderer() {
		// Flag 6 (infoChanged) is always applied before flag 5 (nameChanged). Both flags are
		// cleared only after being applied.
		if ((this.nameChanged || this.infoChanged)) {
			synchronized (SyncLock.lock) {
				// A suspended painter is written without begin or end. An inactive painter is
				// bracketed with begin and end.
				if ((painter.isSuspended())) {
					if (infoChanged) {
						applyFlagFor(6);
					}
					if (nameChanged) {
						applyFlagFor(5);
					}
				} else if (!painter.isActive()) {
					painter.begin();
					if (infoChanged) {
						applyFlagFor(6);
					}
					if (nameChanged) {
						applyFlagFor(5);
					}
					painter.end();
				} else if (Thread.currentThread().getId() != gameThread
						.getId()) {
					// The change flags stay set, so a later call on the game thread applies them.
					deferredFlush = true;
					return;
				} else {
					if (!painter.isLocked()) {
						painter.lock();
					}
					if (infoChanged) {
						applyFlagFor(6);
					}
					if (nameChanged) {
						applyFlagFor(5);
					}
					if (!painter.isLocked()) {
						painter.unlock();
					}
				}
				this.nameChanged = false;
				this.infoChanged = false;
			}

		}
	}

	private void loadButtonSprites() {
		if (!this.landscape && this.orientation != 6) {
		}
		// Each image follows the same open, prepare, build order on a reused builder. Both the
		// portrait and the landscape sets load on every call.
		ImageBuilder image = ImageDecoder.open("AndBase.png");
		image.prepare();
		this.baseSprite = image.build();
		image = ImageDecoder.open("AndUp.png");
		image.prepare();
		this.spriteSkill0 = image.build();
		image = ImageDecoder.open("AndDown.png");
		image.prepare();
		this.downSprite = image.build();
		image = ImageDecoder.open("AndLeft.png");
		image.prepare();
		this.leftSprite = image.build();
		image = ImageDecoder.open("AndRight.png");
		image.prepare();
		this.rightSprite = image.build();
		image = ImageDecoder.open("AndLabel2.png");
		image.prepare();
		this.label2Sprite = image.build();
		image = ImageDecoder.open("AndLabel3.png");
		image.prepare();
		this.label3Sprite = image.build();
		image = ImageDecoder.open("AndLabel4.png");
		image.prepare();
		this.label4Sprite = image.build();
		image = ImageDecoder.open("AndEnter.png");
		image.prepare();
		this.enterSprite = image.build();
		if (this.landscape && this.orientation != 6) {
		}
		image = ImageDecoder.open("AndYBase1.png");
		image.prepare();
		this.leftPanel = image.build();
		image = ImageDecoder.open("AndYBase2.png");
		image.prepare();
		this.clockSprite = image.build();
		image = ImageDecoder.open("AndYUp.png");
		image.prepare();
		this.spriteDirH = image.build();
		image = ImageDecoder.open("AndYDown.png");
		image.prepare();
		this.spriteDirV = image.build();
		image = ImageDecoder.open("AndYLeft.png");
		image.prepare();
		this.spriteDirCW = image.build();
		image = ImageDecoder.open("AndYRight.png");
		image.prepare();
		this.spriteDirCCW = image.build();
		image = ImageDecoder.open("AndYEnter.png");
		image.prepare();
		this.spriteCue = image.build();
		image = ImageDecoder.open("AndYLabel2.png");
		image.prepare();
		this.spriteHit = image.build();
		image = ImageDecoder.open("AndMGames.png");
		image.prepare();
		this.miniGamesSprite = image.build();
		image = ImageDecoder.open("AndYMini.png");
		image.prepare();
		this.spriteSlot = image.build();
		// Set only after every sprite has been built.
		this.spritesReady = true;
		this.layoutReady = true;
		this.flipCurrent = false;
		return;
	}

	private void drawSplash() {
		ImageBuilder image = ImageDecoder.open("AndSplash.png");
		image.prepare();
		this.splashSprite = image.build();
		painter.begin();
		// Centers the 200x33 splash in screen size divided by scale, shifted by the ad origin and
		// offset. For example, width 480 at scale 1.5 gives (320 - 200) / 2 = 60 before the
		// shifts.
		int width = (int) (this.screenWidth2 / this.scale);
		int height = (int) (this.screenHeight2 / this.scale);
		int originX = (int) (this.adOriginX / this.scale);
		int originY = (int) (this.adOriginY / this.scale);
		painter.drawSprite(this.splashSprite, (width - 200) / 2 - originX - this.offsetX,
				(height - 33) / 2 - originY - this.offsetY);
		painter.end();
		// The splash is released right after drawing and the field is nulled, so it is not kept.
		this.splashSprite.release();
		this.splashSprite = null;
		pause(250L);
	}


	private void onPause() {
	}

}
