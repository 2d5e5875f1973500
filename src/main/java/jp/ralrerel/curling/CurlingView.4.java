/*
 * Runs a curling game on a SurfaceView. Every stone lives at the same index across fixed arrays of
 * 17 slots, and slot 0 is treated as the stone being thrown or measured. processFrame sends each
 * frame to the aim screen (21), the throw screen (24) or the physics loop (25). startNewGame and
 * startTurn reset the shared flags before showShotMenu switches to screen 21. evaluateBoard scores
 * layouts for the computer, and the simulating, fastForward and autoPlay flags mute sound and
 * counters during those trial runs. The button helpers append entries to parallel arrays indexed
 * by buttonCount, which a touch lookup then reads.
 */
package jp.ralrerel.curling;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

/**
 * Acts as its own surface callback and Runnable, so the drawing thread and the frame logic share
 * every field below without any locking in the shown code.
 */
class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * Static, so it is shared by every instance; the button helpers read its font height for each
	 * entry they add.
	 */
	public static Painter game;
	public int resultCode;
	private int cursorPosition;
	private int stoneCount;
	private int collisionCount;
	private int scrollOffset;
	private int messageTimer;
	private int aimAngle;
	private int throwPower;
	private boolean menuActive;
	private int tickCount;
	private int roundScore;
	private int bonusScore;
	private int remainingPoints;
	private int throwCount;
	private int turnLimit;
	private int frameCount;
	private boolean playerShot;
	private boolean secondModeFlag;
	private boolean firstModeFlag;
	private boolean gameEnded;
	private int shotNumber;
	private int sweepCount;
	private boolean autoPlay;
	private boolean autoPlayOption;
	private boolean simulating;
	private boolean finished;
	private boolean shotReleased;
	private boolean fastForward;
	private boolean foulCommitted;
	private boolean measuringShot;
	private boolean sweeping;
	private int turnTimer;
	private boolean stopped;
	private int baseStat;
	private int shotLoad;
	private boolean playerTeamFlag;
	private boolean currentTeamFlag;
	private Painter textPainter;
	/**
	 * Sprites for the background, the stone and the arrows; only their names appear in the code
	 * shown.
	 */
	Sprite bgSprite, stoneSprite, boardSprite2, arrowSprite, arrowUpDownImage, arrowUp2Image;
	private int buttonCount;
	private boolean shotInProgress;
	private int inputBlockTimer;
	private int gameMode;
	private int modeIndex;
	private boolean soundOn;
	private int holdFrames;
	private int endNumber;
	private boolean keyHandled;
	private Random random;
	/**
	 * Both overlays start as null.
	 */
	Overlay boardView = null, nextScene = null;
	Sprite spriteCM[] = new Sprite[11], spriteNB[] = new Sprite[2];

	/**
	 * Positions in fixed point: checks divide by 1000 for sheet units and by 100 for collision
	 * distance.
	 */
	private int stoneX[] = new int[17];
	private int stoneY[] = new int[17];
	private int stoneSpeed[] = new int[17];
	/**
	 * Headings are stored at ten times the scale that velocityVector and computeAngle use, hence
	 * the /10 and *10 around those calls.
	 */
	private int stoneAngle[] = new int[17];
	private int stoneSpin[] = new int[17];
	private int stoneTeam[] = new int[17];
	/**
	 * Positions copied before a shot, so checkFreeGuardZone can put a stone back where it was.
	 */
	private int savedStoneX[] = new int[17];
	private int savedStoneY[] = new int[17];
	/**
	 * Indexed by team, 0 or 1, and cleared by startNewGame.
	 */
	private int[] totalScores;
	private final int[] initialTable;
	final String[][] messageTable;
	final String[] labelList;
	final int[][] layoutTable;
	private int[] statValues;
	private int[] statBonus;
	final String[][] descriptionTable;
	final int[][] statLimits;
	final String[][] nameTable;
	/**
	 * Only bit 0 of each of the 11 entries is read, by nextFlaggedItem.
	 */
	private int[] itemFlags;
	private int[] eventIds;
	private int[] eventParams;
	/**
	 * buttonX through alertTops, menuLabels and itemTexts form one record per button at the same
	 * index, filled in order by the add*Button helpers.
	 */
	private int []buttonX;
	private int []buttonY;
	private int []buttonWidth;
	private int buttonHeight[];
	private int []alertTypes;
	private int []alertTops;
	private String[] menuLabels;
	private String[] itemTexts;
	final int[][] paramTable;
	final int paramCount;
	/**
	 * Values used here are 19 for the start menu, 21 for the shot menu and aiming, 24 for the
	 * throw and 25 for the moving stones.
	 */
	private int screenState;

	// Handles a collision of the moving stone with any other stone; returns true if one happened
	private boolean collideStone(int index) {
		// Only the first stone hit is handled; the method returns at once, so any other contact is
		// left for a later call.
		boolean collided = false;
		if (stoneSpeed[index] != 0) {
			for (int other = 0; other < stoneCount; other++) {
				if (other != index) {
					// Each axis is divided by 100 before squaring, which truncates and keeps the
					// product small. 32400 is 180 squared, so a contact means the two stones are
					// under 180 units apart.
					int distSq = (stoneX[index] - stoneX[other]) / 100 * ((stoneX[index] - stoneX[other]) / 100)
							+ (stoneY[index] - stoneY[other]) / 100 * ((stoneY[index] - stoneY[other]) / 100);
					if (distSq < 32400) {
						// Each stone's next position is predicted from its current speed and
						// heading, so contact only counts when the gap is closing.
						int[] move = velocityVector(stoneSpeed[index], stoneAngle[index] / 10);
						int nextX = stoneX[index] + move[0];
						int curY = stoneY[index];
						int nextY = move[1] + curY;
						int[] otherMove = velocityVector(stoneSpeed[other], stoneAngle[other] / 10);
						int otherNextX = stoneX[other] + otherMove[0];
						int otherY = stoneY[other];
						int otherNextY = otherMove[1] + otherY;
						int dx = (nextX - otherNextX) / 100;
						int dxSq = (nextX - otherNextX) / 100 * dx;
						int dy = (nextY - otherNextY) / 100;
						// the stones are getting closer
						if (distSq > (nextY - otherNextY) / 100 * dy + dxSq) {
							// Sound plays only for a live, normal-speed throw, and only above
							// speed 300, so light touches stay quiet.
							if (!simulating && !fastForward && !autoPlay && stoneSpeed[index] > 300) {
								playHitSound();
							}
							int hitAngle = computeAngle(stoneX[other] - stoneX[index], stoneY[other] - stoneY[index]) * 10;
							int deflectAngle;
							// The moving stone leaves at a right angle to the line of centres,
							// turned 9000 units toward the side it was already heading.
							if (hitAngle <= stoneAngle[index]) {
								deflectAngle = hitAngle + 9000;
							} else {
								deflectAngle = hitAngle - 9000;
							}
							int hitSpeed = cosValue((stoneAngle[index] - hitAngle) / 10);
							int keepSpeed = cosValue((stoneAngle[index] - deflectAngle) / 10);
							// scale both parts so that together they match the speed before the hit
							if (keepSpeed * keepSpeed + hitSpeed * hitSpeed > stoneSpeed[index] * stoneSpeed[index]) {
								for (; keepSpeed * keepSpeed + hitSpeed * hitSpeed > stoneSpeed[index] * stoneSpeed[index]; keepSpeed = keepSpeed * 95 / 100, hitSpeed = hitSpeed * 95 / 100) {}
								int steps = 0;
								while (keepSpeed * keepSpeed + hitSpeed * hitSpeed < stoneSpeed[index] * stoneSpeed[index]) {
									keepSpeed = keepSpeed * 101 / 100;
									hitSpeed = hitSpeed * 101 / 100;
									int nextStep = steps + 1;
									// The check comes after the scaling, so with steps at 5 the
									// sixth scaling has already been applied before the break.
									if (steps >= 5) {
										break;
									}
									steps = nextStep;
								}
							} else {
								for (; keepSpeed * keepSpeed + hitSpeed * hitSpeed < stoneSpeed[index] * stoneSpeed[index]; keepSpeed = keepSpeed * 110 / 100, hitSpeed = hitSpeed * 110 / 100) {}
								int steps = 0;
								while (keepSpeed * keepSpeed + hitSpeed * hitSpeed > stoneSpeed[index] * stoneSpeed[index]) {
									keepSpeed = keepSpeed * 99 / 100;
									hitSpeed = hitSpeed * 99 / 100;
									int nextStep = steps + 1;
									if (steps >= 10) {
										break;
									}
									steps = nextStep;
								}
							}
							// A further 1% is lost on each hit, and the shooter's spin is cleared
							// so the curl stops.
							int newSpeed = keepSpeed * 99 / 100;
							int passedSpeed = hitSpeed * 99 / 100;
							stoneSpeed[index] = newSpeed;
							stoneAngle[index] = deflectAngle;
							stoneSpin[index] = 0;
							stoneSpeed[other] = passedSpeed;
							// The struck stone takes the line of centres as its heading and gets
							// the share of speed passed across.
							stoneAngle[other] = hitAngle;
							// Trial runs by the computer must not change the real collision tally.
							if (!simulating) {
								collisionCount++;
							}
							return true;
						}
					}
				}
			}
		}
		return collided;
	}

	private void resetShotFlags() {
		sweepCount = 0;
		finished = false;
		shotReleased = false;
		sweeping = false;
		stopped = false;
		// modeIndex is the only value here that depends on the game mode, not on the shot.
		modeIndex = firstModeFlag ? 1 : 0;
	}

	// Puts back the opponent's guards that were removed against the free guard zone rule
	private void checkFreeGuardZone(int team) {
		// Applies only while shotNumber is 2 or less. Slot 0 is skipped, and only stones of the
		// team other than the one passed in are checked.
		if (shotNumber <= 2) {
			for (int i = 1; i < stoneCount; i++) {
				// |x|/1000 above 91 or y/1000 above 1063 marks a stone as outside the allowed
				// area. Integer division makes anything within ±999 count as 0.
				if (isOnSheet(i) && stoneTeam[i] == (team ^ 1)
						&& ((stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) > 91 || stoneY[i] / 1000 > 1063)) {
					beginMessage();
					showMessage("\u30d5\u30ea\u30fc\u30ac\u30fc\u30c9\u30be\u30fc\u30f3\u30eb\u30fc\u30eb\u306b\n\u9055\u53cd\u3057\u305f\u306e\u3067\u3001\u76f8\u624b\u77f3\u304c\u623b\u3055\u308c\u307e\u3059\u3002");
					endMessage();
					// Each offending stone gets its own message and 1500 ms wait, so two restored
					// stones mean two pauses.
					waitMillis(1500);
					setCommand(4);
					// Sends the thrown stone far beyond any range the other checks test, taking it
					// out of play.
					stoneY[0] = 9999000;
					stoneX[i] = savedStoneX[i];
					stoneY[i] = savedStoneY[i];
					// Only a player shot records the foul.
					if (playerShot) {
						foulCommitted = true;
					}
				}
			}
		}
	}

	// Returns the next index whose flag bit is set, or -1
	private int nextFlaggedItem(int index) {
		do {
			index++;
			if (index >= 11) {
				index = -1;
				return index;
			}
		} while ((itemFlags[index] & 1) == 0);
		return index;
	}

	private void startNewGame() {
		setRedraw(true);
		// Mode 1 sets only firstModeFlag, mode 2 only secondModeFlag, mode 3 both and mode 0
		// neither.
		secondModeFlag = gameMode == 2 || gameMode == 3;
		firstModeFlag = gameMode == 1 || gameMode == 3;
		gameEnded = false;
		shotInProgress = false;
		resetStones();
		resetShotFlags();
		endNumber = 0;
		roundScore = 0;
		bonusScore = 0;
		// Keeps the stat at index 5 as it was when the game started.
		baseStat = statValues[5];
		turnLimit = 20;
		for (int team = 0; team < 2; team++) {
			totalScores[team] = 0;
		}
		throwCount = 0;
		menuActive = true;
		setSoftKeys("", "\u623b\u308b");
		screenState = 19;
	}

	private void startTurn() {
		setRedraw(true);
		shotInProgress = false;
		resetStones();
		turnTimer = 0;
		menuActive = false;
		// With secondModeFlag set, every shot counts as the player's, whichever team is throwing.
		playerShot = currentTeamFlag == playerTeamFlag || secondModeFlag;
		resetShotFlags();
		showShotMenu();
		if (autoPlay) {
			startAutoPlay(autoPlayOption);
		}
	}

	private void processFrame(int event) {
		// While input is blocked, the whole frame is skipped, including the tickCount advance.
		if (inputBlockTimer > 0) {
			keyHandled = false;
		} else {
			int stepInterval = 2;
			switch (event) {
				case 0:
					switch (screenState) {
						case 21:
							updateAimScreen();
							break;
						case 24:
							updateThrowScreen();
							break;
						case 25:
							if ((getKeyState() & 2) != 0) {
								stepInterval = 4;
							}
							if (fastForward) {
								stepInterval = 40;
							}
							// Keeps calling stepSimulation in one frame until it returns true,
							// frameCount is a multiple of stepInterval, or the screen leaves 25.
							// Fast forward is checked last, so its 40 overrides the 4 set by key
							// bit 2.
							while (!stepSimulation() && frameCount % stepInterval != 0 && screenState == 25) {}
							break;
						default:
							break;
					}
					tickCount++;
					break;
				default:
					break;
			}
		}
	}

	private int randomInt(int range) {
		// Returns 0 for range 0 instead of dividing by zero. The remainder keeps the sign of
		// nextInt, so range 5 gives values from -4 to 4.
		return range == 0 ? 0 : random.nextInt() % range;
	}

	private void showShotMenu() {
		setCommand(5);
		// Commands 6 and 7 are offered only when firstModeFlag is clear.
		if (!firstModeFlag) {
			setCommand(6);
			setCommand(7);
		}
		// The left soft key label changes once the turn has finished.
		setSoftKeys(finished ? "\u7d42\u4e86" : "\uff98\uff9d\uff78\n\u78ba\u8a8d", "\uff92\uff86\uff6d\uff70");
		screenState = 21;
	}

	private int signedRandom(int range) {
		// A negative range is negated before the call, so the result always has the sign of range
		// or is 0.
		return range < 0 ? -randomInt(-range) : randomInt(range);
	}

	// Adds up the load of a shot thrown too hard or with too much spin
	private void accumulateShotLoad() {
		// Only counts while measuringShot is set, and only stone 0 is read.
		if (measuringShot) {
			if (stoneSpeed[0] > 7000) {
				// Each 100 of speed above 7000 adds 1, so speed 8250 adds 12.
				this.shotLoad += (stoneSpeed[0] - 7000) / 100;
			}
			if ((stoneSpin[0] > 0 ? stoneSpin[0] : -stoneSpin[0]) > 9000) {
				int load = this.shotLoad;
				int spin;
				if (stoneSpin[0] > 0) {
					spin = stoneSpin[0];
				} else {
					spin = -stoneSpin[0];
				}
				// Spin is taken by magnitude, and each 500 above 9000 adds 1, so spin -10200 adds
				// 2.
				spin -= 9000;
				this.shotLoad = spin / 500 + load;
			}
		}
	}

	// Moves points between the pool and a stat; the step grows while the key is held
	private int adjustStat(int index, boolean increase, boolean forceTen, boolean forceHundred) {
		int change = 0;
		// An increase needs points left in the pool; a decrease is always tried.
		if (remainingPoints != 0 || !increase) {
			int current = statValues[index];
			int bonus = statBonus[index];
			int max = maxStat(index);
			int min = statLimits[index][0];
			// Holding the key for 50 frames, or forceHundred, gives up to 100 unit steps; 20
			// frames, or forceTen, gives up to 10. Steps stop early when the pool empties during
			// an increase. A step at max or min changes nothing but still uses up a turn of the
			// loop.
			if (!forceHundred && holdFrames >= 50 || forceHundred) {
				for (int i = 0; i < 100 && (remainingPoints != 0 || !increase); i++) {
					if (increase) {
						if (current < max) {
							remainingPoints--;
							change++;
							current++;
						}
					} else if (min < current) {
						remainingPoints++;
						change--;
						current--;
					}
				}
			} else if (!forceTen && holdFrames >= 20 || forceTen) {
				// Example: holdFrames 25, current 48, max 50, pool 5. The loop runs ten times,
				// adds 2, and leaves 3 in the pool.
				for (int i = 0; i < 10 && (remainingPoints != 0 || !increase); i++) {
					if (increase) {
						if (current < max) {
							remainingPoints--;
							change++;
							current++;
						}
					} else if (min < current) {
						remainingPoints++;
						change--;
						current--;
					}
				}
			} else if (increase) {
				if (current < max) {
					remainingPoints--;
					change = 1;
				}
			} else if (min < current) {
				remainingPoints++;
				change = -1;
			}
		}
		return change;
	}

	private int countChar(String text, char target) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == target) {
				count++;
			}
		}
		return count;
	}

	// Rates the stone layout from the view of team 1
	private int evaluateBoard(boolean hammer, int shot, int endState) {
		int count = 0;
		if (!simulating) {}
		int playerScore = scoreFor(0);
		int cpuScore = scoreFor(1);
		int strategy = hammer ? shot >= 8 ? 3 : 2 : 1;
		if (shot <= 2) {
			strategy = 0;
		}
		int value;
		// Any layout where stone 0 stopped short of y/1000 808 is rejected outright.
		if (stoneY[0] / 1000 < 808) {
			value = -999999;
		} else {
			if (shot <= 2) {
				// Early on, any on-sheet stone past |x|/1000 91 or y/1000 1063 also rejects the
				// layout, mirroring the area checkFreeGuardZone tests.
				for (int i = 1; i < stoneCount; i++) {
					if (isOnSheet(i) && (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) > 91
							|| isOnSheet(i) && stoneY[i] / 1000 > 1063) {
						return -999999;
					}
				}
			}
			switch (strategy) {
				case 0:
					{
						if (!simulating) {}
						int total = 0;
						for (int i = 0; i < stoneCount; i++) {
							if (isInHouse(i)) {
								if (stoneTeam[i] == 1) {
									// Team 1 house stones earn twice their house value plus a flat
									// 2000 each.
									total = total + houseValue(i) * 2 + 2000;
								} else {
									total += houseValue(i);
								}
							}
						}
						if (!simulating) {}
						for (int i = 0; i < stoneCount; i++) {
							if (isGuard(i)) {
								if (stoneTeam[i] == 1) {
									total += guardValue(i) / 2;
								} else {
									total -= guardValue(i);
								}
							}
						}
						if (!simulating) {}
						value = total + centerBonus();
						if (!simulating) {}
						for (int i = 0; i < stoneCount; i++) {
							// Team 0 stones at y/1000 978 or beyond add 10 per unit past 978.
							if (stoneTeam[i] == 0 && stoneY[i] / 1000 >= 978) {
								value += (stoneY[i] / 1000 - 978) * 10;
							}
						}
						// A centred stone 0 is worth 3000, but every team 1 stone that is not
						// centred costs 2000 against it.
						if ((shot == 1 || !hammer) && isCentered(0)) {
							value += 3000;
							for (int i = 0; i < stoneCount; i++) {
								if (stoneTeam[i] == 1 && !isCentered(i)) {
									value -= 2000;
								}
							}
						}
						if (shot == 1) {
							// Uses the count field as its loop variable, so count is used up here.
							for (; count < stoneCount; count++) {
								if (stoneTeam[count] == 0 && isCentered(count)) {
									value -= 500;
								}
							}
						}
						break;
					}
				case 1:
					{
						if (!simulating) {}
						int centered = 0;
						int total = 0;
						for (int i = 0; i < stoneCount; i++) {
							if (isInHouse(i)) {
								// The weights depend on whether team 1 already has a stone in the
								// house. Team 1 stones within |x|/1000 10 earn 1200 with one there
								// and 600 without, and each is counted as centred.
								if (houseCount(1) > 0) {
									if (stoneTeam[i] == 1) {
										if ((stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 10) {
											centered++;
											total += 1200;
										}
										total += houseValue(i) * 5 / 2;
									} else {
										total -= houseValue(i) / 2;
									}
								} else if (stoneTeam[i] == 1) {
									if ((stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 10) {
										centered++;
										total += 600;
									}
									total += houseValue(i) * 2;
								} else {
									total -= houseValue(i) / 2;
								}
							}
						}
						if (!simulating) {}
						if (houseCount(1) > 0) {
							for (int i = 0; i < stoneCount; i++) {
								if (isGuard(i)) {
									if (stoneTeam[i] == 1) {
										if (centered > 0) {
											total += guardValue(i) * cpuScore;
										}
									} else {
										total -= guardValue(i) / 2;
										// These tests read the shotNumber field, not the shot
										// parameter.
										if (shotNumber > 4) {
											total -= guardValue(i) * 2;
										}
									}
								}
							}
						} else {
							for (int i = 0; i < stoneCount; i++) {
								if (isGuard(i)) {
									if (stoneTeam[i] == 1) {
										if (centered > 0) {
											total += guardValue(i) / 2;
										}
									} else {
										total -= guardValue(i);
										if (shotNumber > 4) {
											total -= guardValue(i) * 4;
										}
									}
								}
							}
						}
						if (!simulating) {}
						for (int i = 0; i < stoneCount; i++) {
							// Stones at y/1000 978 or less within |x|/1000 87 earn 255 for team 1
							// and cost 125 for team 0.
							if (stoneY[i] / 1000 <= 978 && (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 87) {
								if (stoneTeam[i] == 1) {
									total += 255;
								} else {
									total -= 125;
								}
							}
						}
						value = total + guardBonus() + centerBonus() * 3 / 2;
						if (!simulating) {}
						for (int i = 0; i < stoneCount; i++) {
							if (stoneTeam[i] == 0 && stoneY[i] / 1000 >= 978) {
								value += (stoneY[i] / 1000 - 1063) * 5;
							}
						}
						if (houseCount(1) <= 1) {
							for (int i = 0; i < stoneCount; i++) {
								if (stoneTeam[i] == 0 && (stoneY[i] / 1000 <= 948
										&& (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 10 || isGuard(i))) {
									// count grows before each penalty, so the penalties build up:
									// three such stones cost 440 + 880 + 1320 = 2640.
									count++;
									value -= count * 440;
								}
							}
						}
						if (shotNumber >= 7) {
							if (houseCount(1) >= 2) {
								value = (centered >= 1 ? 1000 : 500) * houseCount(1) + value;
							}
							if (count == 0) {
								value += 2000;
							}
						}
						break;
					}
				case 2:
					{
						if (!simulating) {}
						int centered = 0;
						int total = 0;
						for (int i = 0; i < stoneCount; i++) {
							if (isInHouse(i)) {
								if (stoneTeam[i] == 1) {
									if ((stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 10) {
										centered++;
									}
									total += houseValue(i);
								} else {
									total -= houseValue(i);
								}
							}
						}
						if (!simulating) {}
						if (houseCount(1) > 0) {
							for (int i = 0; i < stoneCount; i++) {
								if (isGuard(i)) {
									if (stoneTeam[i] == 1) {
										// Team 1 guards count only when team 1 has a centred stone
										// or scoreFor(1) exceeds 1, and are then weighted by that
										// score.
										if (centered > 0 || cpuScore > 1) {
											total += guardValue(i) * cpuScore;
										}
									} else {
										total -= guardValue(i);
									}
								}
							}
						} else {
							for (int i = 0; i < stoneCount; i++) {
								if (isGuard(i)) {
									if (stoneTeam[i] == 1) {
										total += guardValue(i) / 2;
									} else {
										total -= guardValue(i) * 2;
									}
								}
							}
						}
						if (!simulating) {}
						value = guardBonus() + total;
						if (!simulating) {}
						if (shotNumber >= 7) {
							value += houseCount(1) * 500;
						}
						for (int i = 0; i < stoneCount; i++) {
							if (stoneTeam[i] == 0 && stoneY[i] / 1000 >= 978) {
								value += (stoneY[i] / 1000 - 1063) * 10;
							}
						}
						if (houseCount(1) <= 1) {
							for (int i = 0; i < stoneCount; i++) {
								if (stoneTeam[i] == 0 && (stoneY[i] / 1000 <= 948
										&& (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 10 || isGuard(i))) {
									count++;
									value -= count * 440;
								}
							}
						}
						if (shotNumber >= 7 && count == 0) {
							value += 2000;
						}
						break;
					}
				case 3:
					if (!simulating) {}
					// With both scores 0, the end is blank. That is worth 10000 when team 1 is
					// level or ahead in totalScores and endState is 2 or 3, and 6000 in the
					// remaining blank cases. Otherwise each counting stone is worth 4000 to its
					// side.
					if (totalScores[1] >= totalScores[0] && (endState == 3 || endState == 2)) {
						if (playerScore == 0 && cpuScore == 0) {
							value = 10000;
						} else {
							value = scoreFor(1) * 4000 + 0 - scoreFor(0) * 4000;
						}
					} else if (totalScores[1] < totalScores[0] && endState == 4) {
						value = scoreFor(1) * 4000 + 0 - scoreFor(0) * 4000;
					} else if (playerScore == 0 && cpuScore == 0) {
						value = 6000;
					} else {
						value = scoreFor(1) * 4000 + 0 - scoreFor(0) * 4000;
					}
					for (; count < stoneCount; count++) {
						if (isGuard(count)) {
							if (stoneTeam[count] == 1) {
								value += guardValue(count);
							} else {
								value -= guardValue(count);
							}
						}
					}
					break;
				default:
					value = 0;
					break;
			}
			if (!simulating) {}
		}
		return value;
	}

	private int maxStringWidth(String[] lines) {
		int width = 0;
		for (int i = 0; i < lines.length; i++) {
			// Returns 0 for an empty array; on equal widths the later line simply overwrites.
			if (width <= textPainter.stringWidth(lines[i])) {
				width = textPainter.stringWidth(lines[i]);
			}
		}
		return width;
	}

	// Replaces every occurrence of part in joined with joinWith
	private String joinParts(String joined, String part, String joinWith) {
		int indexOf = joined.indexOf(part);
		if (indexOf != -1) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(joined.substring(0, indexOf) + joinWith);
			if (part.length() + indexOf < joined.length()) {
				buffer.append(joinParts(joined.substring(indexOf + part.length(), joined.length()), part, joinWith));
			}
			joined = buffer.toString();
		}
		return joined;
	}

	// Patches the colours into the image data and builds a sprite from it
	private Sprite createSprite(byte[] data, int mainColor, int subColor, int shadeColor, int edgeColor) {
		// Writes the four colours into the caller's array in place before loading, so the same
		// array then holds those colours.
		writeShadedPixel(data, 16, shadeColor, 9);
		writeShadedPixel(data, 19, shadeColor, 10);
		setPixelColor(data, 22, mainColor, 9);
		setPixelColor(data, 25, mainColor, 10);
		setPixelColor(data, 28, subColor, 9);
		setPixelColor(data, 31, subColor, 10);
		setPixelColor(data, 34, edgeColor, 8);
		setPixelColor(data, 37, edgeColor, 10);
		// The loader's result must be built before getSprite is called.
		SpriteData spriteData = SpriteLoader.load(data);
		spriteData.build();
		return spriteData.getSprite();
	}

	private void showOkDialog(int x, int y, int width, int height) {
		drawDialogFrame(x, y, width, height);
		// The label sits 18 pixels above the dialog bottom, and waitForOk is given that same row.
		drawCenteredText("\u4e86\u89e3", y + height - 18, Color.rgb(0, 0, 0), Color.rgb(102, 170, 255));
		flushScreen();
		waitForOk(y + height - 18);
	}

	private void addChoiceButton(int x, int y, int width, int height, int type)
	{
		String label;
		if (type == 0)
			label = "\u306f\u3044";
		else
			label = "\u3044\u3044\u3048";
		// The hit area is inset 2 pixels from the outline on each side.
		this.buttonX[this.buttonCount] = (x + 2);
		this.buttonY[this.buttonCount] = (y + 2);
		this.menuLabels[this.buttonCount] = label;
		this.itemTexts[this.buttonCount] = null;
		this.buttonWidth[this.buttonCount] = (width - 4);
		this.alertTops[this.buttonCount] = game.getFontHeight();
		this.buttonHeight[this.buttonCount] = (height - 4);
		this.alertTypes[this.buttonCount] = type;
		// Outlines in orange whichever of yes (type 0) or no (type 1) matches the current soundOn
		// setting, drawn before the item so the item lies on top.
		if (((this.soundOn) && (type == 0)) || ((!this.soundOn) && (type == 1)))
		{
			fillRect(x + 1, y + 1, this.buttonWidth[this.buttonCount] + 1, this.buttonHeight[this.buttonCount] + 1, Color.rgb(255, 128, 0));
			fillRect(x, y, this.buttonWidth[this.buttonCount] + 3, this.buttonHeight[this.buttonCount] + 3, Color.rgb(255, 128, 0));
		}
		this.buttonCount += 1;
		// The item is drawn pressed when the first stored event touches this entry's type.
		drawItem2(type, findTouchedItem(this.eventIds[0], this.eventParams[0], false) == type);
	}

	// Draws ten rows whose colour fades step by step
	private void drawGradient(int x, int y, int width, int red, int green, int blue) {
		for (int step = 0; step < 10; step++) {
			// Each step draws one row 1 pixel high and moves down, so the block covers y to y+9.
			fillBox(x, y, width, 1, Color.rgb(fadeComponent(red, step), fadeComponent(green, step), fadeComponent(blue, step)));
			y++;
		}
	}

	private void drawBorderedBox(int x, int y, int width, int height, int lightColor, int fillColor, int darkColor)
	{
		// Light edges run two pixels thick along the top and left, dark edges along the bottom and
		// right. Calls passing 1 take a width as length and calls passing 0 take a height.
		fillRows(x, y, width, 1, lightColor, 1);
		fillRows(x, y + 1, width - 1, 1, lightColor, 1);
		fillRows(x, y, height, 0, lightColor, 1);
		fillRows(x + 1, y, height - 1, 0, lightColor, 1);

		fillRows(x + 2, y + height - 2, width - 2, 1, darkColor, 1);
		fillRows(x + 1, y + height - 1, width - 1, 1, darkColor, 1);
		fillRows(x + width - 2, y + 2, height - 2, 0, darkColor, 1);
		fillRows(x + width - 1, y + 1, height - 1, 0, darkColor, 1);

		// The fill is inset 2 pixels, inside both bevel rows.
		fillBox(x + 2, y + 2, width - 4, height - 4, fillColor);
	}

	private void addTextButton(int x, int y, int width, int height, int type, String label)
	{
		// Stores ids offset by 7, which keeps non-negative types apart from ids 0 and 1 used by
		// the choice buttons.
		int i = type + 7;
		this.buttonX[this.buttonCount] = x;
		this.buttonY[this.buttonCount] = y;
		this.menuLabels[this.buttonCount] = label;
		this.itemTexts[this.buttonCount] = null;
		this.buttonWidth[this.buttonCount] = width;
		this.alertTops[this.buttonCount] = game.getFontHeight();
		this.buttonHeight[this.buttonCount] = height;
		this.alertTypes[this.buttonCount] = i;
		this.buttonCount += 1;
		drawItem2(i, findTouchedItem(this.eventIds[0], this.eventParams[0], false) == i);
	}
	private void addLabeledButton(int x, int y, int width, int height, int type, String label, String text)
	{
		int i = type + 7;
		this.buttonX[this.buttonCount] = x;
		this.buttonY[this.buttonCount] = y;
		this.menuLabels[this.buttonCount] = label;
		this.itemTexts[this.buttonCount] = text;
		this.buttonWidth[this.buttonCount] = width;
		this.alertTops[this.buttonCount] = game.getFontHeight();
		this.buttonHeight[this.buttonCount] = height;
		this.alertTypes[this.buttonCount] = i;
		this.buttonCount += 1;
		drawItem2(i, findTouchedItem(this.eventIds[0], this.eventParams[0], false) == i);
	}
}
