/*
 * Runs the curling match screen: the computer's shot choice, board-scoring helpers, match and end
 * setup, stage unlocking, skill unlocking, command sprites and dialog buttons. The seventeen stone
 * slots are parallel arrays, and slot 0 always holds the stone being thrown. planComputerShot
 * writes each candidate throw into slot 0 and scores it with evaluateBoard. It then adds
 * ability-based error, previews the chosen shot and launches it. startMatch runs before
 * startFirstEnd, and prepareTurn runs before startThrowInput, which moves screenState to 23 for
 * the gauge phase.
 */
package jp.ralrerel.curling;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Also serves as its own surface callback and as a Runnable.
 */
class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/**
	 * Static, so every instance draws and measures text through the same Painter.
	 */
	public static Painter painter;
	private int travelDistance;
	/**
	 * Slot 0 is the stone in play, so startFirstEnd sets this to 1 before any stone is on the
	 * sheet.
	 */
	private int stoneCount; // 盤上のストーン数
	private int collisionCount;
	private int moveTicks;
	private int throwSpeed;
	private int throwSpin;
	private int gaugeValue;
	private int gaugeTimer;
	private int gaugeStep;
	private int gaugeDirection;
	private int gaugeCount;
	private int shotIndex;
	private boolean previewMode;
	private int menuCursor;
	private int menuScroll;
	private int menuTop;
	private int menuLeft;
	private int menuItemCount;
	private boolean menuOpen;
	private int selectedTeam;
	private int matchPoints;
	private int totalPoints;
	private int winCount;
	private int lossCount;
	private int stageIndex;
	private int turnTimer;
	private int turnCounter;
	private boolean soundEnabled;
	private boolean vibrationEnabled;
	private int throwCount;
	private int frameCount;
	private boolean unlimitedStamina;
	private boolean fineSpin;
	private int endNumber; // エンド数
	private int roundNumber;
	private int unlockedSkills; // 習得済みスキルのビットフラグ
	private int selectedSkill;
	private int cameraY;
	private int cameraOffset;
	private boolean simulating;
	private boolean hitOccurred;
	private boolean stoneOut;
	private boolean allStopped;
	private boolean powerThrow;
	private int stamina;
	private int maxStamina;
	private int staminaCost;
	private boolean openingDone;
	private boolean playerFirst;
	private boolean classicSprites;
	private boolean themeSprites;
	private boolean themeAlt;
	private boolean themeSpecial;
	private Sprite themeAimSprite;
	private Sprite themeTeamSprite;
	private Sprite themeTeamAltSprite;
	private Sprite menuSprite;
	private Sprite themeSkillSprite;
	private Sprite angleSprite;
	private Sprite powerSprite;
	private Sprite spinSprite;
	private Sprite aimSprite;
	private Sprite teamSprite;
	private Sprite optionSprite;
	private Sprite saveSprite;
	private Sprite stageSprite;
	private int buttonCount;
	private Sprite themeAngleSprite;
	private Sprite themePowerSprite;
	private Sprite themeSpinSprite;
	Sprite titleSprite;
	private int dialogButtonCount;
	private boolean saved;
	Sprite backSprite;
	Sprite frameSprite;
	Sprite cursorSprite;
	Sprite panelSprite;
	Sprite opponentSprite;
	private String blankLabelA = "\u3000\u3000";
	private String blankLabelB = "\u3000\u3000";
	Overlay boardView = null;
	Overlay nextScene = null;
	Sprite[] buttonSprites = new Sprite[11];
	/**
	 * Positions are in thousandths of a board unit; the helpers divide by 1000 before comparing
	 * against lane and house limits.
	 */
	private int[] stoneX = new int[17];
	private int[] stoneY = new int[17];
	/**
	 * Speeds are in hundredths, so a candidate speed of 46 is stored as 4600.
	 */
	private int[] stoneSpeed = new int[17];
	private int[] stoneDrift = new int[17];
	private int[] stoneSpin = new int[17];
	private int[] stoneTeam = new int[17];
	private boolean[] stoneTouched = new boolean[17];
	private int[] savedStoneX = new int[17];
	private int[] savedStoneY = new int[17];
	/**
	 * One entry per gauge stage; startThrowInput zeroes all three before screenState 23.
	 */
	private int[] gaugeResults = new int[3];
	private int[] teamScores;
	private final int[] stageTable;
	final String[][] skillNames;
	/**
	 * Each entry is read as 10 minus the value, so a higher ability gives smaller error and less
	 * random jitter.
	 */
	private int[] cpuAbilities; // CPUの能力値(0:方向 1:力量 2:回転 4:判断)
	final int[][] menuAreas;
	final String[] labels;
	private int[] playerStats;
	/**
	 * Eleven flags, one per skill index 0 to 10; startMatch and prepareTurn clear them all.
	 */
	private boolean[] skillActive;
	final String[][] menuLabels;
	/**
	 * Per-stage bits: 1 is set on the stage after a won stage, 2 when a match starts there, and 4
	 * when that stage is won.
	 */
	private int[] stageFlags;
	final String[] menuNames;
	private int[] touchX;
	private int[] touchY;
	private int[] buttonX;
	private int[] buttonY;
	private int[] buttonIds;
	private boolean[] buttonEnabled;
	private int[] dialogButtonX;
	private int[] dialogButtonY;
	private int[] dialogButtonWidth;
	private int[] dialogButtonHeight;
	private int[] dialogButtonIds;
	private int[] dialogTextHeight;
	private String[] dialogButtonLabels;
	private String[] dialogButtonSubLabels;
	private int screenState;
	final int screenMode;

	/**
	 * CPUの投球を決める。候補のショットを順に試し、評価値が最大のものを選ぶ
	 */
	private void planComputerShot() {
		setTitles("", "");
		long startTime = System.currentTimeMillis();
		beginMessage();
		refreshScreen();
		showMessage("\u76f8\u624b\u30c1\u30fc\u30e0\u304c\u6226\u7565\u958b\u59cb\uff01");
		pause(100);
		saveStonePositions();
		clearAimGuide();
		// Starts far below any real score, so the first evaluated candidate always becomes the
		// best.
		int bestScore = -1073741823;
		int bestX = -1;
		int bestSpeed = -1;
		int bestSpin = -1;
		// Judgment ability 7 gives (10-7)²·20 = 180, and ability 10 gives 0. This range goes to
		// randomJitter for every candidate, so weaker CPUs rank shots less consistently.
		int jitter = (10 - cpuAbilities[4]) * (10 - cpuAbilities[4]) * 20;
		int[] takeoutOffsets = {-2, 0, 2};
		int[] takeoutSpeeds = {72, 80, 88};
		int offsetCount = takeoutOffsets.length;
		int speedCount = takeoutSpeeds.length;
		showThinking("\u30c6\u30a4\u30af\u30a2\u30a6\u30c8\u691c\u8a0e\u4e2d\u2026");
		// Takeout pass: for each stone not on team 1 that isTakeoutTarget accepts, try aims 2
		// units either side of it at speeds 7200 to 8800. Combinations beyond maxAimOffset or
		// maxSpeed are skipped.
		for (int stone = 0; stone < this.stoneCount; stone++) {
			if (stoneTeam[stone] != 1 && isTakeoutTarget(stone)) {
				for (int o = 0; o < offsetCount; o++) {
					for (int s = 0; s < speedCount; s++) {
						if ((takeoutOffsets[o] > 0 ? takeoutOffsets[o] : -takeoutOffsets[o]) <= maxAimOffset() && takeoutSpeeds[s] <= maxSpeed()) {
							stoneX[0] = stoneX[stone] + takeoutOffsets[o] * 1000;
							this.stoneSpeed[0] = takeoutSpeeds[s] * 100;
							stoneSpin[0] = 0;
							// Every candidate reuses slot 0, so the collision tally is reset
							// before each evaluation.
							collisionCount = 0;
							int boardScore = evaluateBoard();
							int score = randomJitter(jitter) + boardScore;
							if (bestScore < score) {
								bestX = stoneX[0];
								bestSpeed = this.stoneSpeed[0];
								bestSpin = stoneSpin[0];
								bestScore = score;
							}
						}
					}
				}
			}
		}
		// From end 8 on, a wider spread of aims is also tried against any takeout target, whatever
		// its team.
		if (endNumber >= 8) {
			int[] wideOffsets = {-12, -10, -8, -4, 4, 8, 10, 12};
			int[] wideSpeeds = {72, 80, 88};
			int wideOffsetCount = wideOffsets.length;
			int wideSpeedCount = wideSpeeds.length;
			for (int stone = 0; stone < this.stoneCount; stone++) {
				if (isTakeoutTarget(stone)) {
					for (int o = 0; o < wideOffsetCount; o++) {
						for (int s = 0; s < wideSpeedCount; s++) {
							if ((wideOffsets[o] > 0 ? wideOffsets[o] : -wideOffsets[o]) <= maxAimOffset() && wideSpeeds[s] <= maxSpeed()) {
								stoneX[0] = stoneX[stone] + wideOffsets[o] * 1000;
								this.stoneSpeed[0] = wideSpeeds[s] * 100;
								stoneSpin[0] = 0;
								collisionCount = 0;
								int boardScore = evaluateBoard();
								int score = randomJitter(jitter) + boardScore;
								if (bestScore < score) {
									bestX = stoneX[0];
									bestSpeed = this.stoneSpeed[0];
									bestSpin = stoneSpin[0];
									bestScore = score;
								}
							}
						}
					}
				}
			}
		}
		// In end 1, before the opening is done, a random draw replaces the search result and gets
		// score 10000. Later passes must beat 10000 to replace it.
		if (endNumber == 1 && !openingDone) {
			bestX = randomRange(-5000, 5000);
			bestSpeed = randomRange(1550, 2900);
			bestSpin = 0;
			bestScore = 10000;
		}
		int[] hitOffsets = {-6, 3, 0, 3, 6};
		int[] hitSpeeds = {42, 46, 50};
		int hitOffsetCount = hitOffsets.length;
		int hitSpeedCount = hitSpeeds.length;
		// Hit pass: moderate speeds of 4200 to 5000 aimed near each stone whose team is not 0.
		showThinking("\u30d2\u30c3\u30c8\u30b7\u30e7\u30c3\u30c8\u691c\u8a0e\u4e2d\u2026");
		for (int stone = 0; stone < this.stoneCount; stone++) {
			if (stoneTeam[stone] != 0) {
				for (int o = 0; o < hitOffsetCount; o++) {
					for (int s = 0; s < hitSpeedCount; s++) {
						if ((hitOffsets[o] > 0 ? hitOffsets[o] : -hitOffsets[o]) <= maxAimOffset()) {
							stoneX[0] = stoneX[stone] + hitOffsets[o] * 1000;
							this.stoneSpeed[0] = hitSpeeds[s] * 100;
							stoneSpin[0] = 0;
							collisionCount = 0;
							int boardScore = evaluateBoard();
							int score = randomJitter(jitter) + boardScore;
							if (bestScore < score) {
								bestX = stoneX[0];
								bestSpeed = this.stoneSpeed[0];
								bestSpin = stoneSpin[0];
								bestScore = score;
							}
						}
					}
				}
			}
		}
		int[] drawOffsets = {-9, -6, 3, 0, 3, 6, 9};
		int[] drawSpeeds = {42, 46, 50};
		int drawOffsetCount = drawOffsets.length;
		int drawSpeedCount = drawSpeeds.length;
		// Draw pass: the same speed range aimed around each stone that isDrawTarget accepts.
		showThinking("\u30c9\u30ed\u30fc\u30b7\u30e7\u30c3\u30c8\u691c\u8a0e\u4e2d\u2026");
		for (int stone = 0; stone < this.stoneCount; stone++) {
			if (isDrawTarget(stone)) {
				for (int o = 0; o < drawOffsetCount; o++) {
					for (int s = 0; s < drawSpeedCount; s++) {
						if ((drawOffsets[o] > 0 ? drawOffsets[o] : -drawOffsets[o]) <= maxAimOffset()) {
							stoneX[0] = stoneX[stone] + drawOffsets[o] * 1000;
							this.stoneSpeed[0] = drawSpeeds[s] * 100;
							stoneSpin[0] = 0;
							collisionCount = 0;
							int boardScore = evaluateBoard();
							int score = randomJitter(jitter) + boardScore;
							if (bestScore < score) {
								bestX = stoneX[0];
								bestSpeed = this.stoneSpeed[0];
								bestSpin = stoneSpin[0];
								bestScore = score;
							}
						}
					}
				}
			}
		}
		// Open pass: these aims are absolute board positions, not offsets from a stone.
		int[] aimOffsets = {0, 10, -10, 20, -20, 30, -30, 40, -40, 60, -60, 80, -80, 55, -55, 65, -65, 75, -75};
		int[] speeds = {18, 24, 28, 30, 32, 36, 40, 42, 44, 46, 48, 50, 55, 60, 67, 75};
		int[] wideSpins = {0, 6, -6, 9, -9};
		int[] spins = {0, 3, -3, 6, -6};
		// Without fineSpin the coarser set (0, ±6, ±9) is used. Both sets have five entries, so
		// spinCount fits either.
		if (!fineSpin) {
			spins = wideSpins;
		}
		int aimCount = aimOffsets.length;
		int speedOptionCount = speeds.length;
		int spinCount = wideSpins.length;
		showThinking("\u4ed6\u306e\u30b7\u30e7\u30c3\u30c8\u691c\u8a0e\u4e2d\u2026");
		for (int a = 0; a < aimCount; a++) {
			// With 19 aims this fires at a = 9 and changes the progress message halfway through.
			if (aimCount / 2 == a) {
				showThinking("\u6700\u7d42\u76f8\u8ac7\u4e2d\u2026");
			}
			for (int s = 0; s < speedOptionCount; s++) {
				for (int r = 0; r < spinCount; r++) {
					// The last two clauses allow only spin of the opposite sign to the aim, or
					// zero. Aim 0 permits spin 0 or negative, aim 20 needs spin ≤ 0, and aim -20
					// needs spin ≥ 0.
					if ((aimOffsets[a] > 0 ? aimOffsets[a] : -aimOffsets[a]) <= maxAimOffset() && (speeds[s] <= maxSpeed()
							&& (spins[r] <= maxSpin() && ((aimOffsets[a] < 0 || spins[r] <= 0) && (aimOffsets[a] >= 0 || spins[r] >= 0))))) {
						// The odd aims 55, 65 and 75 are only tried at speeds 42 to 46.
						if (aimOffsets[a] % 10 != 0) {
							if (speeds[s] < 42) {
								continue;
							}
							if (46 < speeds[s]) {
								continue;
							}
						}
						// Speeds below 25 (18 and 24) are allowed only after end 2. Spin is
						// applied only at speeds 40 to 50.
						if ((speeds[s] >= 25 || endNumber > 2)
								&& ((speeds[s] >= 40 || spins[r] == 0) && (speeds[s] <= 50 || spins[r] == 0))) {
							stoneX[0] = aimOffsets[a] * 1000;
							this.stoneSpeed[0] = speeds[s] * 100;
							stoneSpin[0] = spins[r] * 1000;
							collisionCount = 0;
							int boardScore = evaluateBoard();
							int score = randomJitter(jitter) + boardScore;
							if (bestScore < score) {
								bestX = stoneX[0];
								bestSpeed = this.stoneSpeed[0];
								bestSpin = stoneSpin[0];
								bestScore = score;
							}
						}
					}
				}
			}
		}
		// The winning candidate goes back into slot 0 before error is added.
		stoneX[0] = bestX;
		this.stoneSpeed[0] = bestSpeed;
		stoneSpin[0] = bestSpin;
		collisionCount = 0;
		// 能力値に応じて投球に誤差を加える
		int speed = this.stoneSpeed[0] / 100;
		int aimSkill = 10 - cpuAbilities[0];
		int speedSkill = 10 - cpuAbilities[1];
		int spinSkill = 10 - cpuAbilities[2];
		// With aim ability 4, skill is 6 and the bounds are (0, 240). With ability 10 they are
		// (-240, 0).
		stoneX[0] += aimError((aimSkill - 6) * 40, aimSkill * 40);
		int[] drift = this.stoneDrift;
		int prevDrift = drift[0];
		// Drift bounds grow with speed: at 4600 the speed is 46, so the factor is 46/10+12 = 16,
		// and skill 6 gives (0, 96).
		drift[0] = aimError((aimSkill - 6) * (speed / 10 + 12), aimSkill * (speed / 10 + 12)) + prevDrift;
		int[] speedArray = this.stoneSpeed;
		int prevSpeed = speedArray[0];
		// At speed 46 the factor is 46/3+80 = 95, so speed skill 6 gives bounds (0, 570) in
		// hundredths.
		speedArray[0] = aimError((speedSkill - 6) * (speed / 3 + 80), (speed / 3 + 80) * speedSkill) + prevSpeed;
		stoneSpin[0] += aimError((spinSkill - 6) * 480, spinSkill * 480);
		// Skill 10, while active, widens the error on aim, speed, spin and drift.
		if (skillActive[10]) {
			stoneX[0] += extraError(50, 100);
			this.stoneSpeed[0] += extraError(750, 1500);
			stoneSpin[0] += extraError(150, 300);
			this.stoneDrift[0] += extraError(50, 100);
		}
		// Preview runs before launch, with the board saved by previewShot itself.
		setupThrow(false);
		previewShot();
		long elapsed = System.currentTimeMillis() - startTime;
		// Keeps the thinking phase at least one second long: an elapsed time of 300 ms sleeps a
		// further 700 ms.
		if (elapsed < 1000L) {
			sleepFor(1000 - (int) elapsed);
		}
		launchStone();
	}

	// ハウス手前の中央付近にあるチーム1のストーンを評価
	private int guardScoreTeam1() {
		// Guard-density counts for lanes; a stone adds 2 to its own lane and 1 to each neighbour.
		int[] laneCounts = new int[10];
		int score = 0;
		for (int i = 0; i < stoneCount; i++) {
			if (stoneY[i] / 1000 < 978 && stoneTeam[i] == 1) {
				// Lanes are 20 units wide starting at -100. For example, x = -15000 gives
				// (-15+100)/20 = 4.
				int lane = (stoneX[i] / 1000 + 100) / 20;
				// Only lanes 3 to 6 count, so lane-1 and lane+1 always stay inside the array.
				if (((lane < 7 ? 1 : 0) & (3 <= lane ? 1 : 0)) != 0) {
					// The first team-1 stone in a lane scores 300, a second in the same lane 100,
					// and one in a neighbouring lane 200. Stones short of 858 score nothing but
					// still shadow their lanes, and results depend on stone index order.
					if (laneCounts[lane] < 3 && stoneY[i] / 1000 >= 858) {
						score += (3 - laneCounts[lane]) * 100;
					}
					laneCounts[lane - 1]++;
					laneCounts[lane] += 2;
					laneCounts[lane + 1]++;
				}
			}
		}
		return score;
	}

	private int tutorialIconIndex(int id) {
		// In screen state -4, ids 7 and 20 get fixed icons; every other case defers to iconIndex.
		if (screenState == -4) {
			if (id == 7) {
				return 1;
			}
			if (id == 20) {
				return 6;
			}
		}
		return iconIndex(id);
	}

	// ハウス手前の中央付近にあるチーム0のストーンを評価
	private int guardScoreTeam0() {
		int[] laneCounts = new int[10];
		int score = 0;
		for (int i = 0; i < stoneCount; i++) {
			if (stoneY[i] / 1000 < 978 && stoneTeam[i] == 0) {
				int lane = (stoneX[i] / 1000 + 100) / 20;
				if (((lane < 7 ? 1 : 0) & (3 <= lane ? 1 : 0)) != 0) {
					if (laneCounts[lane] < 3 && stoneY[i] / 1000 >= 858) {
						score += (3 - laneCounts[lane]) * 100;
					}
					laneCounts[lane - 1]++;
					laneCounts[lane] += 2;
					laneCounts[lane + 1]++;
				}
			}
		}
		return score;
	}

	private void playCommandEffect(int command) {
		// Commands 31 and 33 share effect 4, and 32 and 34 share effect 5; other commands show
		// nothing.
		switch (command) {
			case 31:
				showEffect(4);
				break;
			case 32:
				showEffect(5);
				break;
			case 33:
				showEffect(4);
				break;
			case 34:
				showEffect(5);
				break;
			default:
				break;
		}
	}

	// 中央付近のレーンごとに1個目のガードストーンを加点
	private int centerLineScore() {
		boolean[] laneTaken = new boolean[10];
		int score = 0;
		for (int i = 0; i < stoneCount; i++) {
			// Only guard stones within 100 units of the centre line are considered.
			if (isGuardStone(i) && (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) < 100) {
				int lane = (stoneX[i] / 1000 + 100) / 20;
				// Lanes 2 to 7 score 500 once each, so two guards in one lane count once.
				if (((lane < 8 ? 1 : 0) & (2 <= lane ? 1 : 0)) != 0 && !laneTaken[lane]) {
					score += 500;
					laneTaken[lane] = true;
				}
			}
		}
		return score;
	}

	/**
	 * Slots 0 to 14 and 21 to 30 map to ids; any other slot, including 15 to 20, returns -1.
	 */
	private int commandIdForSlot(int slot) {
		int id = -1;
		switch (slot) {
			case 0:
				id = 2;
				break;
			case 1:
				id = 3;
				break;
			case 2:
				id = 4;
				break;
			case 3:
				id = 5;
				break;
			case 4:
				id = 1;
				break;
			case 5:
				id = 6;
				break;
			case 6:
				id = 7;
				break;
			case 7:
				id = 20;
				break;
			case 8:
				id = 21;
				break;
			case 9:
				id = 22;
				break;
			case 10:
				id = 23;
				break;
			case 11:
				id = 24;
				break;
			case 12:
				id = 25;
				break;
			case 13:
				id = 26;
				break;
			case 14:
				id = 27;
				break;
			case 21:
				id = 8;
				break;
			case 22:
				id = 9;
				break;
			case 23:
				id = 10;
				break;
			case 24:
				id = 11;
				break;
			case 25:
				id = 12;
				break;
			case 26:
				id = 13;
				break;
			case 27:
				id = 14;
				break;
			case 28:
				id = 15;
				break;
			case 29:
				id = 16;
				break;
			case 30:
				id = 17;
				break;
			default:
				break;
		}
		return id;
	}

	private int buttonRectY(int id) {
		// The id must already be registered, since the looked-up index is used directly.
		int index = findButtonIndex(id);
		return buttonRect(id, buttonX[index], buttonY[index])[1];
	}

	private void startMatch() {
		for (int i = 0; i < 11; i++) {
			skillActive[i] = false;
		}
		for (int i = 0; i < 2; i++) {
			teamScores[i] = 0;
		}
		// Marks that a match has started on this stage.
		stageFlags[stageIndex] |= 2;
		simulating = false;
		roundNumber = 1;
		matchPoints = 0;
		throwCount = 0;
	}

	private int findButtonIndex(int id) {
		int index;
		for (index = 0; index < buttonCount; index++) {
			if (buttonIds[index] == id) {
				return index;
			}
		}
		index = -1;
		return index;
	}

	private void startFirstEnd() {
		endNumber = 1;
		shotIndex = 0;
		// Reset camera position for the start of an end.
		cameraY = 5000;
		cameraOffset = 0;
		playerFirst = true;
		powerThrow = false;
		stoneCount = 1;
		throwCount = 0;
		// Stamina is refilled only here, at the first end.
		stamina = maxStamina;
	}

	private Sprite commandSprite(int command) {
		Sprite sprite = null;
		// Chooses the theme table or the default table. Commands that are unmapped, and stage
		// commands 22 to 30 outside the theme, return null.
		if (themeSprites) {
			switch (command) {
				case 0:
					sprite = themeAngleSprite;
					break;
				case 1:
					sprite = themePowerSprite;
					break;
				case 2:
					sprite = themeSpinSprite;
					break;
				case 3:
					sprite = themeAimSprite;
					break;
				case 4:
					sprite = themeSkillSprite;
					break;
				case 5:
				case 6:
					sprite = themeAlt ? themeTeamAltSprite : themeTeamSprite;
					// themeSpecial overrides either team sprite with the menu sprite.
					if (themeSpecial) {
						sprite = menuSprite;
					}
					break;
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					sprite = menuSprite;
					break;
				case 13:
				case 14:
					sprite = optionSprite;
					break;
				case 15:
					sprite = saveSprite;
					break;
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
					sprite = stageSprite;
					break;
				default:
					break;
			}
		} else {
			switch (command) {
				case 0:
					sprite = angleSprite;
					break;
				case 1:
					sprite = powerSprite;
					break;
				case 2:
					sprite = spinSprite;
					break;
				case 3:
					sprite = aimSprite;
					break;
				case 4:
				case 13:
				case 14:
					sprite = optionSprite;
					break;
				case 5:
				case 6:
					sprite = teamSprite;
					break;
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					sprite = menuSprite;
					break;
				case 15:
					sprite = saveSprite;
					break;
				default:
					break;
			}
		}
		// Applied last, so classicSprites restores the default sprites for commands 0 to 4 even
		// under a theme.
		if (classicSprites) {
			switch (command) {
				case 0:
					sprite = angleSprite;
					break;
				case 1:
					sprite = powerSprite;
					break;
				case 2:
					sprite = spinSprite;
					break;
				case 3:
					sprite = aimSprite;
					break;
				case 4:
					sprite = optionSprite;
					break;
				default:
					break;
			}
		}
		return sprite;
	}

	private void prepareTurn() {
		// Power throws cost 5 stamina; normal throws are free.
		staminaCost = powerThrow ? 5 : 0;
		selectedSkill = 0;
		turnTimer = 0;
		turnCounter = 0;
		for (int i = 0; i < 11; i++) {
			skillActive[i] = false;
		}
		resetCommandMenu();
	}

	private int scaleByBase(int percent) {
		// Integer percentage of baseStat: a base of 37 at 50% gives 1850/100 = 18.
		return baseStat() * percent / 100;
	}

	private void consumeStamina() {
		stamina -= staminaCost;
	}

	// 現在の投球設定で結果を試算する
	private void previewShot() {
		// The stone layout is recorded before simulate(true) runs.
		saveStonePositions();
		frameCount = 0;
		moveTicks = 0;
		simulating = false;
		hitOccurred = false;
		stoneOut = false;
		allStopped = false;
		// The throw is captured from slot 0, which planComputerShot fills before calling this.
		throwSpeed = stoneSpeed[0];
		throwSpin = stoneSpin[0];
		travelDistance = 0;
		simulating = true;
		simulate(true);
		simulating = false;
		frameCount = 0;
	}

	private void refreshButtonState(int id) {
		int index = findButtonIndex(id);
		// Ids with no button are ignored.
		if (index >= 0) {
			setButtonState(id, buttonEnabled[index]);
		}
	}

	private int findDialogButtonIndex(int id) {
		int index;
		for (index = 0; index < dialogButtonCount; index++) {
			if (dialogButtonIds[index] == id) {
				return index;
			}
		}
		index = -1;
		return index;
	}

	// 勝利時はステージをクリア済みにし、次のステージを開放する
	private void finishMatch() {
		// Match points are banked whatever the result.
		totalPoints += matchPoints;
		opponentSprite = null;
		// A tie or a loss unlocks nothing.
		if (teamScores[0] > teamScores[1]) {
			this.stageFlags[this.stageIndex] |= 4;
			int stage = this.stageIndex;
			do {
				// Stages 2 and 10 are stepped over when opening the next stage. Winning stage 0
				// opens 1, and winning stage 1 opens 3. Winning stage 9 reaches 10, where the loop
				// condition fails, so nothing opens; winning stage 10 opens nothing either.
				if (stage + 1 != 2 && stage + 1 != 10) {
					if (stage + 1 < 11) {
						int[] flags = this.stageFlags;
						stage++;
						flags[stage] |= 1;
					}
					return;
				}
				stage++;
			} while (stage + 1 < 11);
		}
	}

	private void saveStonePositions() {
		for (int i = 0; i < stoneCount; i++) {
			savedStoneX[i] = stoneX[i];
			savedStoneY[i] = stoneY[i];
			// Touch flags are reset with the snapshot, but only for the stones in play.
			stoneTouched[i] = false;
		}
	}

	private void addOkButton(int y) {
		dialogButtonY[dialogButtonCount] = y - 4;
		dialogButtonLabels[dialogButtonCount] = "\u4e86\u89e3";
		dialogButtonSubLabels[dialogButtonCount] = null;
		// extraPadding always returns 0, so the width is the text width plus 8.
		dialogButtonWidth[dialogButtonCount] = painter.textWidth("\u4e86\u89e3") + 8 + extraPadding(36);
		dialogTextHeight[dialogButtonCount] = painter.lineHeight();
		dialogButtonHeight[dialogButtonCount] = dialogTextHeight[dialogButtonCount] + 4 + extraPadding(4);
		// Centres the button on a 240-wide layout.
		dialogButtonX[dialogButtonCount] = (240 - dialogButtonWidth[dialogButtonCount]) / 2;
		dialogButtonIds[dialogButtonCount] = 2;
		dialogButtonCount++;
		// The button starts pressed if the first touch point already lies on id 2.
		setDialogSelection(2, hitButton(touchX[0], touchY[0], false) == 2);
	}

	private int extraPadding(int size) {
		return 0;
	}

	private void openSkillMenu() {
		if (unlockedSkills == 0) {
			setTitles("", "");
			beginMessage();
			showMessage("\u4f7f\u3048\u308b\u30b9\u30ad\u30eb\u304c\u3042\u308a\u307e\u305b\u3093\u2026");
			waitForTap();
			cancelCommand();
			redrawCommands();
		} else {
			screenState = 22;
		}
	}

	private void saveAndNotify() {
		// The flag is set before saveGame runs.
		saved = true;
		saveGame();
		beginMessage();
		showMessage("\u4fdd\u5b58\u3057\u307e\u3057\u305f\uff01");
		waitForTap();
	}

	private boolean isSuccessCode(int code) {
		boolean success;
		switch (code) {
			// Four codes count as success: -10399, -10398, 0 and 4.
			case -10399:
			case -10398:
			case 0:
			case 4:
				success = true;
				break;
			default:
				success = false;
				break;
		}
		return success;
	}

	private String orientationLabel(int orientation) {
		String label;
		switch (orientation) {
			case 1:
				label = "\u5411\u304d\n(\u6a2a)";
				break;
			case 2:
				label = "\u5411\u304d\n(\u7e26)";
				break;
			// Values other than 1, 2 and 6, including 4, fall to the default label.
			case 6:
				label = " \u5411\u304d\n(\u81ea\u52d5)";
				break;
			default:
				label = "\u753b\u9762\n\u56de\u8ee2";
				break;
		}
		return label;
	}

	private void startThrowInput() {
		// Power and normal throws load different image pairs, ids 10/11 and 8/9.
		if (powerThrow) {
			loadImage(10);
			loadImage(11);
		} else {
			loadImage(8);
			loadImage(9);
		}
		setTitles("", "");
		// Stamina is only checked here; it is deducted separately by consumeStamina.
		if (stamina < staminaCost && !unlimitedStamina) {
			beginMessage();
			showMessage("\u4f53\u529b\u304c\u8db3\u308a\u307e\u305b\u3093\uff01");
			waitForTap();
			cancelCommand();
		} else {
			beginMessage();
			showTeamInfo();
			waitForTap();
			beginMessage();
			showMessage("\u6295\u7403\u958b\u59cb\uff01");
			pause(1000);
			gaugeValue = 0;
			gaugeTimer = 0;
			gaugeStep = 0;
			gaugeDirection = 1;
			gaugeCount = 0;
			gaugeResults[0] = 0;
			gaugeResults[1] = 0;
			gaugeResults[2] = 0;
			// Gauge input phase.
			screenState = 23;
		}
	}

	// レベルに応じて次に習得するスキル番号を返す(なければ-1)
	private int nextSkillToUnlock() {
		int skill = 4;
		int level = playerStats[4];
		// Checks run in order, so skill 3 needs level 90 although it is tested after skill 6.
		// Level 55 with skills 0 to 2 learned returns 4.
		if (level >= 15 && (unlockedSkills & 1) == 0) {
			skill = 0;
		} else if (level >= 20 && (unlockedSkills & 2) == 0) {
			skill = 1;
		} else if (level >= 30 && (unlockedSkills & 4) == 0) {
			skill = 2;
		} else if (level < 50 || (unlockedSkills & 0x10) != 0) {
			skill = level >= 60 && (unlockedSkills & 0x20) == 0 ? 5
					: level >= 70 && (unlockedSkills & 0x40) == 0 ? 6
					: level >= 90 && (unlockedSkills & 8) == 0 ? 3
					: level >= 110 && (unlockedSkills & 0x80) == 0 ? 7
					: level >= 130 && (unlockedSkills & 0x100) == 0 ? 8
					: level >= 160 && (unlockedSkills & 0x200) == 0 ? 9 : level >= 200 && (unlockedSkills & 0x400) == 0 ? 10 : -1;
		}
		return skill;
	}

	// 画面の向き設定を順に切り替える(4と6は飛ばす)
	private int nextOrientation(int orientation) {
		int[] orientations = {1, 2, 4, 6};
		int index = 0;
		while (true) {
			// An unknown value leaves index at -1, and the increment below makes it 0.
			if (index >= 4) {
				index = -1;
				break;
			}
			if (orientations[index] == orientation) {
				break;
			}
			index++;
		}
		int skip;
		do {
			if (++index >= 4) {
				index = 0;
			}
			// Entries 4 and 6 are skipped, so the result alternates: 1 gives 2, and every other
			// input gives 1.
			skip = orientations[index] == 4 ? 1 : 0;
			if (orientations[index] == 6) {
				skip = 1;
			}
		} while (skip != 0);
		return orientations[index];
	}
}
