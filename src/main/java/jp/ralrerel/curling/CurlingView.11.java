/*
 * Keeps a curling game's state in one view, saves and restores it as a fixed binary record, and
 * draws the ranking and options screens. saveSettings and loadSettings must write and read exactly
 * the same field sequence, because each value is placed only by its position in the stream.
 * syncOnlineScore sets gaugeReady, which drawNetworkRankingScreen then reads when screenState is 6
 * to choose between the error text, the personal-rank layout and the plain ranking layout.
 * rankingTable, choiceSlots and characterIndex link the saved records to the online submission.
 */
package jp.ralrerel.curling;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A surface-backed view whose fields are shared by the persistence, network and drawing methods
 * below, so changing a field's meaning affects all of them.
 */
class CurlingView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {
	private int animTicks;
	private int bonusPoints;
	private int turnTimer;
	private int score;
	private int experience;
	private int level;
	private int endNumber;
	private int numEnds;
	private int aimAngle;
	private boolean swapStones;
	private boolean bonusModeActive;
	private boolean ended;
	private int pendingHammer;
	private int nextHammer;
	private boolean isLastEnd;
	private int setsCompleted;
	private int teamCount;
	private boolean bonusEnabled;
	private boolean hammerTurn;
	private boolean autoRepeat;
	private int score2;
	private int score3;
	private int frameTick;
	private boolean hideExpGain;
	private boolean ingRetry;
	private Painter canvas;
	Sprite bgSprite;
	Sprite boardSprite;
	private boolean netEnabled;
	private boolean belowMinimum;
	private int delayTicks;
	private byte dataVersion;
	private byte colorRed;
	private byte colorGreen;
	private byte colorBlue;
	private byte colorAlpha;
	private int bonusTimer;
	private int bgmVolume;
	private int seVolume;
	private boolean tutorialFlag;
	private int myRank;
	private int totalRanked;
	private boolean rankBelowFlag;
	private int powerMax;
	private int c_rankScore1;
	private int c_rankScore2;
	private int c_rankScore3;
	private int gaugeReady;
	private int characterIndex;
	private int elapsedFrames;
	Sprite boardSprite2;
	private int endsPerMatch;
	private int experienceRatio;
	Sprite stoneSprite;
	Sprite arrowUpDownImage;
	Overlay nextScene = null;
	Sprite[] buttonSprites = new Sprite[11];
	/**
	 * Each per-stone array has 17 slots, but the saved record keeps position, spin and team only
	 * for indices 0 to 15, and speed, angle and curl only for index 0.
	 */
	private int[] stoneX = new int[17];
	private int[] stoneY = new int[17];
	private int[] stoneSpeed = new int[17];
	private int[] stoneCurl = new int[17];
	private int[] stoneAngle = new int[17];
	private int[] stoneTeam = new int[17];
	private int[] stoneSpin = new int[17];
	private int[] scoreTable;
	private byte[] byteSettings;
	private final int[][] teamStats;
	private final int[] skillLevels2;
	final int[][] angleTable;
	private int[] bonusLevels2;
	final String[] menuTexts;
	private int[] skillLevels;
	private int[] bestTimes;
	private boolean[] boolUnlocks;
	private int[] courseTotals;
	final String[] buttonTexts;
	private int screenState;
	/**
	 * Indexed as rankingTable[characterIndex][place], and the save layout stores rows 0 to 2 with
	 * 10 entries each; syncOnlineScore treats entry 0 of a row as that character's best score.
	 */
	private int[][] rankingTable;
	/**
	 * Holds, per character, the score last accepted by submitRanking; it is saved as three ints
	 * directly after the ranking rows.
	 */
	private int[] choiceSlots;
	private int[] endScores2;
	final int screenWidth;
	final int screenHeight;
	private String[] messages;

	// Restores the saved settings and records; a failed read leaves the rest as it is.
	private void loadSettings() {
		int msgIndex = 0;
		DataInputStream stream = null;
		try {
			// Every read below depends on its position in record "0", so adding or reordering a
			// field here without the same change in saveSettings shifts every later value.
			stream = Storage.openInput("0", 0);
			dataVersion = stream.readByte();
			colorRed = stream.readByte();
			colorGreen = stream.readByte();
			colorBlue = stream.readByte();
			tutorialFlag = stream.readBoolean();
			tutorialFlag = stream.readBoolean();
			bonusModeActive = stream.readBoolean();
			colorAlpha = stream.readByte();
			for (int i = 0; i < 10; i++) {
				rankingTable[0][i] = stream.readInt();
			}
			for (int i = 0; i < 10; i++) {
				rankingTable[1][i] = stream.readInt();
			}
			for (int i = 0; i < 10; i++) {
				rankingTable[2][i] = stream.readInt();
			}
			choiceSlots[0] = stream.readInt();
			choiceSlots[1] = stream.readInt();
			choiceSlots[2] = stream.readInt();
			level = stream.readInt();
			experience = stream.readInt();
			score = stream.readInt();
			endNumber = stream.readInt();
			bgmVolume = stream.readInt();
			seVolume = stream.readInt();
			teamCount = stream.readInt();
			characterIndex = stream.readInt();
			bonusTimer = stream.readInt();
			setsCompleted = stream.readInt();
			for (int i = 0; i < 6; i++) {
				skillLevels[i] = stream.readInt();
			}
			for (int i = 0; i < 11; i++) {
				courseTotals[i] = stream.readInt();
			}
			for (int i = 0; i < 16; i++) {
				stoneX[i] = stream.readInt();
				stoneY[i] = stream.readInt();
				stoneSpin[i] = stream.readInt();
				stoneTeam[i] = stream.readInt();
			}
			for (int i = 0; i < 11; i++) {
				boolUnlocks[i] = stream.readBoolean();
			}
			for (int i = 0; i < 2; i++) {
				scoreTable[i] = stream.readInt();
			}
			stoneSpeed[0] = stream.readInt();
			stoneAngle[0] = stream.readInt();
			stoneCurl[0] = stream.readInt();
			bonusPoints = stream.readInt();
			pendingHammer = stream.readInt();
			nextHammer = stream.readInt();
			numEnds = stream.readInt();
			score2 = stream.readInt();
			score3 = stream.readInt();
			frameTick = stream.readInt();
			ingRetry = stream.readBoolean();
			hideExpGain = stream.readBoolean();
			autoRepeat = stream.readBoolean();
			isLastEnd = stream.readBoolean();
			byteSettings[0] = stream.readByte();
			byteSettings[1] = stream.readByte();
			byteSettings[2] = stream.readByte();
			byteSettings[3] = stream.readByte();
			swapStones = stream.readBoolean();
			ended = stream.readBoolean();
			bonusEnabled = stream.readBoolean();
			hammerTurn = stream.readBoolean();
			elapsedFrames = stream.readInt();
			bonusTimer = stream.readInt();
			bonusTimer = stream.readInt();
			endScores2[0] = stream.readInt();
			endScores2[1] = stream.readInt();
			endScores2[2] = stream.readInt();
			endsPerMatch = stream.readInt();
			experienceRatio = stream.readInt();
			// Twenty strings are read, so messages must hold at least 20 entries or the loop
			// throws and the catch below ends the load.
			for (; msgIndex < 20; msgIndex++) {
				messages[msgIndex] = stream.readUTF();
			}
			stream.close();
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception closeError) {}
		}
	}

	// Writes the settings and records in the order that loadSettings reads them.
	private void saveSettings() {
		int msgIndex = 0;
		DataOutputStream stream = null;
		try {
			stream = Storage.openOutput("0", 0);
			// The first four bytes are written as fixed constants, and loadSettings reads them
			// back into dataVersion, colorRed, colorGreen and colorBlue.
			stream.writeByte(12);
			stream.writeByte(2);
			stream.writeByte(2);
			stream.writeByte(2);
			stream.writeBoolean(tutorialFlag);
			stream.writeBoolean(tutorialFlag);
			stream.writeBoolean(bonusModeActive);
			stream.writeByte(colorAlpha);
			for (int i = 0; i < 10; i++) {
				stream.writeInt(rankingTable[0][i]);
			}
			for (int i = 0; i < 10; i++) {
				stream.writeInt(rankingTable[1][i]);
			}
			for (int i = 0; i < 10; i++) {
				stream.writeInt(rankingTable[2][i]);
			}
			stream.writeInt(choiceSlots[0]);
			stream.writeInt(choiceSlots[1]);
			stream.writeInt(choiceSlots[2]);
			stream.writeInt(level);
			stream.writeInt(experience);
			stream.writeInt(score);
			stream.writeInt(endNumber);
			stream.writeInt(bgmVolume);
			stream.writeInt(seVolume);
			stream.writeInt(teamCount);
			stream.writeInt(characterIndex);
			stream.writeInt(bonusTimer);
			stream.writeInt(setsCompleted);
			for (int i = 0; i < 6; i++) {
				stream.writeInt(skillLevels[i]);
			}
			for (int i = 0; i < 11; i++) {
				stream.writeInt(courseTotals[i]);
			}
			for (int i = 0; i < 16; i++) {
				stream.writeInt(stoneX[i]);
				stream.writeInt(stoneY[i]);
				stream.writeInt(stoneSpin[i]);
				stream.writeInt(stoneTeam[i]);
			}
			for (int i = 0; i < 11; i++) {
				stream.writeBoolean(boolUnlocks[i]);
			}
			for (int i = 0; i < 2; i++) {
				stream.writeInt(scoreTable[i]);
			}
			stream.writeInt(stoneSpeed[0]);
			stream.writeInt(stoneAngle[0]);
			stream.writeInt(stoneCurl[0]);
			stream.writeInt(bonusPoints);
			stream.writeInt(pendingHammer);
			stream.writeInt(nextHammer);
			stream.writeInt(numEnds);
			stream.writeInt(score2);
			stream.writeInt(score3);
			stream.writeInt(frameTick);
			stream.writeBoolean(ingRetry);
			stream.writeBoolean(hideExpGain);
			stream.writeBoolean(autoRepeat);
			stream.writeBoolean(isLastEnd);
			stream.writeByte(byteSettings[0]);
			stream.writeByte(byteSettings[1]);
			stream.writeByte(byteSettings[2]);
			stream.writeByte(byteSettings[3]);
			stream.writeBoolean(swapStones);
			stream.writeBoolean(ended);
			stream.writeBoolean(bonusEnabled);
			stream.writeBoolean(hammerTurn);
			stream.writeInt(elapsedFrames);
			stream.writeInt(bonusTimer);
			stream.writeInt(bonusTimer);
			stream.writeInt(endScores2[0]);
			stream.writeInt(endScores2[1]);
			stream.writeInt(endScores2[2]);
			stream.writeInt(endsPerMatch);
			stream.writeInt(experienceRatio);
			for (; msgIndex < 20; msgIndex++) {
				stream.writeUTF(messages[msgIndex]);
			}
			stream.close();
			// The record is committed only after the stream has been closed.
			Storage.commit();
		} catch (Exception e) {
			try {
				stream.close();
				Storage.commit();
			} catch (Exception closeError) {}
		}
	}

	/**
	 * Always lists the top five team names first, then adds either the online results (screenState
	 * 6) or the local ranking-entry notice (screenState 4).
	 */
	private void drawNetworkRankingScreen() {
		drawOverlay();
		drawLabelCentered(
				"ベスト５(" + this.buttonTexts[this.characterIndex] + ")",
				16, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));

		// Rows are 16 pixels apart starting at y 40, so place n sits at y 40 + 16 × (n − 1); the
		// highlight in case 4 relies on this spacing.
		drawMultilineText("1位", 60, 40);
		drawTextRight(teamName(0), 180, 40);
		drawMultilineText("2位", 60, 56);
		drawTextRight(teamName(1), 180, 56);
		drawMultilineText("3位", 60, 72);
		drawTextRight(teamName(2), 180, 72);
		drawMultilineText("4位", 60, 88);
		drawTextRight(teamName(3), 180, 88);
		drawMultilineText("5位", 60, 104);
		drawTextRight(teamName(4), 180, 104);

		switch (screenState) {
		case 6:
			// A value of -1 is what syncOnlineScore leaves behind when submitRanking did not
			// succeed.
			if (gaugeReady == -1) {
				drawShadowText("エラー", 128, Color.rgb(255, 0, 0));
				drawCenteredText3(
						"通信に失敗しました。電波・通信設定を確認して下さい。ﾊﾞｰｼﾞｮﾝｱｯﾌﾟが必要な可能性もあります。\n",
						156, Color.rgb(255, 255, 255), 196);
			} else {
				int startRow = 152;

				// When gaugeReady is 1, the best score was submitted, so the heading moves up to y
				// 120 to make room for the personal rank lines and the score rows start at 154
				// instead of 152.
				if (gaugeReady == 1) {
					drawShadowText("ネットランキング", 120, Color.rgb(255, 255, 255));

					drawCenteredString(
							"歴代："
									+ this.myRank
									+ "位"
									+ (this.rankBelowFlag ? "以下" : "") + "です",
							136);
					drawCenteredString("最新100人中" + this.totalRanked + "位",
							220);

					startRow = 154;
				} else {
					drawShadowText("ネットランキング", 128, Color.rgb(255, 255, 255));
				}

				drawMultilineText("1位", 60, startRow);
				drawTextRight(formatPoints(this.c_rankScore1), 180, startRow);
				startRow += 16;
				drawMultilineText("2位", 60, startRow);
				drawTextRight(formatPoints(this.c_rankScore2), 180, startRow);
				startRow += 16;
				drawMultilineText("3位", 60, startRow);
				drawTextRight(formatPoints(this.c_rankScore3), 180, startRow);
				startRow += 16;
				drawCenteredString("登録者数 " + this.powerMax + "人", 206);

				// The highlight coordinates 154, 170 and 186 are fixed and match the rows only
				// because this branch needs gaugeReady 1, which sets startRow to 154; for example,
				// myRank 2 redraws the second row at 154 + 16 = 170 in yellow.
				if (gaugeReady == 1 && netEnabled
						&& (1 <= this.myRank && this.myRank <= 3)) {
					switch (this.myRank) {
					case 1:
						drawTextAt("1位", 60, 154,
								Color.rgb(255, 255, 0));
						drawTextRightColored(formatPoints(this.c_rankScore1), 180,
								154, Color.rgb(255, 255, 0));
						break;
					case 2:
						drawTextAt("2位", 60, 170,
								Color.rgb(255, 255, 0));
						drawTextRightColored(formatPoints(this.c_rankScore2), 180,
								170, Color.rgb(255, 255, 0));
						break;
					case 3:
						drawTextAt("3位", 60, 186,
								Color.rgb(255, 255, 0));
						drawTextRightColored(formatPoints(this.c_rankScore3), 180,
								186, Color.rgb(255, 255, 0));
						break;
					default:
						break;
					}
				}
			}
			break;
		case 4:
			if (netEnabled) {
				if (belowMinimum) {
					drawShadowText("ネットランキング登録可能", 142,
							Color.rgb(255, 255, 255));
				} else {
					drawShadowText("ネットランキング見れます", 142,
							Color.rgb(255, 255, 255));
				}

				// delayTicks is used here as a one-based place and rank as the zero-based row; for
				// example, delayTicks 3 gives rank 2 and y 2 × 16 + 40 = 72, the "3位" row. Values
				// outside 1 to 5 draw no highlight.
				int rank = delayTicks - 1;
				if (1 <= delayTicks && delayTicks <= 5) {
					drawTextAt(delayTicks + "位", 60, rank * 16 + 40,
							Color.rgb(255, 255, 0));
					drawTextRightColored(teamName(rank), 180, rank * 16 + 40,
							Color.rgb(255, 255, 0));
					drawShadowText("ランキングIN!", 128,
							Color.rgb(255, 255, 0));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the connecting label and pushes it to the display at once through render and flush.
	 */
	private void showConnecting() {
		drawTitle("通信中…");
		canvas.render();
		canvas.flush();
	}

	private void syncOnlineScore() {
		// Starting at -1 means any path where submitRanking returns false leaves the ranking
		// screen showing the error message.
		gaugeReady = -1;
		clearDirty(1);
		// When belowMinimum is set, the character's best local score is submitted; on success it
		// is copied into choiceSlots and saved before gaugeReady becomes 1. Otherwise -1 is sent
		// in place of a score, and success gives gaugeReady 0.
		if (belowMinimum) {
			if (submitRanking(rankingTable[characterIndex][0], characterIndex)) {
				choiceSlots[characterIndex] = rankingTable[characterIndex][0];
				saveSettings();
				gaugeReady = 1;
			}
		} else {
			if (submitRanking(-1, characterIndex)) {
				gaugeReady = 0;
			}
		}

		// These calls run whether or not the submission succeeded.
		clearDirty(1);
		saveSnapshot(1);
	}

	/**
	 * Draws five rows with indices 0 to 4: the two volumes padded to width 4, then three shortcut
	 * speeds taken from formatSpeedLabel with slots 0 to 2.
	 */
	private void drawOptionsScreen() {
		// The soft-key labels are set before syncRenderer, so the blank first key and the back
		// label appear with this frame.
		updateText(1, "");
		updateText(2, "戻る");
		syncRenderer();
		drawOverlay();
		drawLabelCentered("オプション", 10, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));

		drawRankRow("タイトル音楽", padLeft(bgmVolume, 4),
				"タイトルの音楽の音量設定です。決定キーで設定変更します。",
				0);
		drawRankRow("ストーン衝突音", padLeft(seVolume, 4),
				"ストーン衝突時の効果音の音量設定です。機種によっては、鳴りません。",
				1);
		drawRankRow("ショートカット1",
				formatSpeedLabel(0),
				"ショートカットキー1を押したときの機能です。デフォルトは速度70ですが、初期能力では上限69です。",
				2);
		drawRankRow("ショートカット2",
				formatSpeedLabel(1),
				"ショートカットキー2を押したときの機能です。デフォルトは速度58です。",
				3);
		drawRankRow("ショートカット3",
				formatSpeedLabel(2),
				"ショートカットキー3を押したときの機能です。デフォルトは速度46です。チェスモード時のみ出ます。",
				4);
	}
}
