/*
 * Holds the per-stone state and helper logic for a curling game drawn on a SurfaceView. Stone data
 * lives in parallel arrays indexed by slot, with coordinates scaled by 1000. handleKey switches on
 * the integer screenState to move between menus and dialogs. getScore plays the current layout
 * forward with moveStone and bounceStone, reads computeScore, then puts positions back.
 * removeOutOfBounds compacts the arrays and shifts every stone up one slot, so slot 0 is free for
 * the next throw.
 */
package jp.ralrerel.curling;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

@SuppressWarnings("unused")
class CurlingView extends SurfaceView
                        implements SurfaceHolder.Callback, Runnable {
    Sprite       stoneSprite;
    Sprite[]     buttonSprites  = new Sprite[11];
    Sprite       boardSprite, arrowSprite, arrowSprite2;

    private int stoneCount = 0, initScore;

    /**
     * Has 17 slots, like the arrays below, because removeOutOfBounds shifts up to 16 stones into
     * indices 1..16.
     */
    private int[] scoreTable = new int[17];

    /** 石ごとの状態（座標は 1000 倍の値） */
    private int[]   apX = new int[17],    apY = new int[17];
    private int[]   apS = new int[17],    apA = new int[17];
    private int[]   apR = new int[17],    apT = new int[17];
    private byte[]  pref;
    /**
     * A stone counts for countStoneOn and the passive distance queries only while its apU entry is
     * false.
     */
    private boolean apU[] = new boolean[17];

    public int setting, mode, fps;

    final int boardWidth;
    private boolean touched, fanfare, belowLimit, canRetry;
    private int     nextStoneIndex, endIndex, simulationIndex;
    private boolean throwing, freezeStone, playerStarts;
    private int     characterIndex, guideFrame, initScore2;

    private int     shotCount, simulationSteps, exitState;
    private boolean busy;

    private boolean audio;
    private int     backTarget, pendingSplash;

    private boolean resetFlag;

    private int myRank;
    private int powerMax;
    private int gaugeReady;

    private int screenState;

    private int[][] rankingTable;
    private int[]   choiceSlots;

    private final int[] levelTable;

    final String[] scoreColors;

    private Random  rand;

    private int messageIndex;

    private String[] message;

    /**
     * 区切り文字を 22 個付け足してから分割する
     */
    private String[] splitWithLimit(char c, String s) {
        // Appending 22 separators makes sure callers get at least 21 trailing empty entries, so
        // they can index past the real fields. Text after the final separator is dropped, and it
        // is always empty here. For example, "a,b" with ',' has 23 separators and yields "a", "b"
        // and 21 empty strings.
        for (int i = 0; i < 22; i++) {
            s += c;
        }

        int count = 0;
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, i + 1)) {
            count++;
        }

        String as[] = new String[count];
        int start = 0;
        int k = 0;
        // Each piece runs from just after the previous separator (start) up to the next one; the
        // first piece starts at index 0.
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
            as[k++] = s.substring(start, i);
            start = i + 1;
        }
        return as;
    }

    /**
     * 点数に「点」を付けて返す。
     */
    private String formatPoints(int point) {
        return "  "+point+"点";
    }

    /**
     * 走行を止め、次の石へ進める
     */
    private void endTurn() {
        setRunning(false);
        // In screenState 25 the turn stops, but the stone index does not advance and touched is
        // not set.
        if (screenState == 25) return;
        nextStoneIndex += 1;
        touched = true;
    }

    /**
     * 石が止まるまで動きを試算し、その結果の得点を返す。
     * 石の位置などは試算前の値に戻す。
     */
    private int getScore() {
        simulationSteps = 0;
        // freezeStone stays true only while the simulation runs and is cleared before returning.
        freezeStone = true;

        // Saves only the positions of at most 16 stones, plus the angle, speed and spin of slot 0.
        // Only those values are restored afterwards.
        int[] ptmpX = new int[16];
        int[] ptmpY = new int[16];

        int angle = apA[0];
        int speed = apS[0];
        int rot   = apR[0];
        for (int i = 0; i < stoneCount; i++) {
            ptmpX[i] = apX[i];
            ptmpY[i] = apY[i];
        }

        boolean stonesMoving;

        // Each round moves every stone once, then resolves collisions. The loop ends on the first
        // round in which no moveStone call reports motion, so simulationSteps is at least 1.
        do {
            stonesMoving = false;
            for (int i = 0; i < stoneCount; i++)
                stonesMoving |= moveStone(i);

            for (int j = 0; j < stoneCount; j++)
                bounceStone(j);

            simulationSteps++;
        } while (stonesMoving);

        int result = computeScore(playerStarts, initScore2, initScore);

        for (int l = 0; l < stoneCount; l++) {
            apX[l] = ptmpX[l];
            apY[l] = ptmpY[l];
        }

        apA[0] = angle;
        apS[0] = speed;
        apR[0] = rot;
        simulationIndex = 0;
        freezeStone = false;
        return result;
    }

    /**
     * 指定されたキーイベントによって、状態を変更させる。
     * @param keyCode メニューで選択されたボタンまたはキーに対応する番号
     */
    private void handleKey(int keyCode) {
        // Recomputed on every key press, before the screen-specific handling.
        belowLimit = choiceSlots[characterIndex] < rankingTable[characterIndex][0];
        switch (screenState) {
        case -4 :
            switch (keyCode) {
            case 1 :
                exitGame();
                break;
            case 6 :
                // The link text is the message entry right after the current messageIndex.
                openUrl(message[messageIndex + 1]);
                break;
            }
            break;

        case -3 :
            closeSettings();
            break;

        case 4  :
            switch (keyCode) {
            case 6:
                screenState = 12;
                backTarget = 0;
                break;

            case 7:
                if (canRetry) {
                    pendingSplash = 0;
                    screenState = 3;
                    break;
                }
                // canRetry でなければ 1 と同じ処理
            case 1:
                // A pendingSplash of -99 skips the splash when returning to screen 0.
                if (pendingSplash != -99)
                    showSplash();
                pendingSplash = 0;
                screenState = 0;
                break;
            }
            break;

        case 6  :
            switch (keyCode) {
            case 1:
            case 7:
                // The rank must lie in 1..100 and below powerMax / 100 + 5. With powerMax 300,
                // ranks 1 to 7 open the yes/no screen with backTarget 1, and everything else
                // returns to screen 4.
                if (gaugeReady == 1 && 1 <= myRank && myRank <= 100 && myRank < powerMax / 100 + 5) {
                    screenState = 12;
                    backTarget = 1;
                } else {
                    screenState = 4;
                }
                break;
            }
            break;

        case 9  :
            switch (keyCode) {
            case 1:
            case 7:
                screenState = 4;
                break;
            }
            break;

        case 10 :
            switch (keyCode) {
            case 1:
            case 7:
                screenState = 0;
                break;

            case 4:
                // guideFrame cycles through pages 1..23. Key 4 on page 1 wraps to 23, and key 5 on
                // page 23 wraps to 1.
                guideFrame = guideFrame <= 1 ? 23 : guideFrame - 1;
                break;

            case 5:
                guideFrame = guideFrame < 23 ? guideFrame + 1 : 1;
                break;

            case 6: // web site
                // The link opens only from the last guide page.
                if (guideFrame == 23) {
                    openUrl("http://vendor.example/app/Sports.phtml");
                }
                break;
            }
            break;

        // backTarget records which screen opened the dialog. Key 1 confirms, taking the branch
        // chosen by the audio flag that keys 4 and 5 toggle. Key 7 returns to the screen that
        // matches backTarget.
        case 12 : // はい/いいえ
            switch (keyCode) {
            case 1:
                switch (backTarget) {
                case 0:
                    if (audio) {
                        screenState = 5;
                    } else {
                        screenState = 4;
                    }
                    break;

                case 1:
                    if (audio) {
                        screenState = 8;
                        resetFlag = true;
                    } else {
                        screenState = 4;
                    }
                    break;

                case 2:
                    if (audio) {
                        paintCurlingBoard();
                        showExitMessage();
                    } else {
                        screenState = 1;
                    }
                    break;

                case 3:
                    if (audio) {
                        setInputEnabled(true);
                        throwing = false;
                        saveSettings();
                        screenState = 16;
                    } else {
                        screenState = 14;
                    }
                    break;
                }
                break;

            case 4:
            case 5:
                audio = !audio;
                break;

            case 7:
                switch (backTarget) {
                case 0:
                    screenState = 4;
                    break;

                case 1:
                    screenState = 4;
                    break;

                case 2:
                    screenState = 1;
                    break;

                case 3:
                    screenState = 14;
                    break;
                }
                break;
            }
            break;

        default:
            // Every screenState not listed above is handled as gameplay input.
            handleGameKey(keyCode);
            break;
        }
    }

    private String formatSpeedLabel(int i) {
        String s = "";
        // A pref value of 120 shows a stone-check label instead of a numeric speed.
        switch (pref[i]) {
        case 120: // 'x' 停止
            s = "ｽﾄｰﾝ確認";
            break;

        default:
            s = "速度"+(int)pref[i];
            break;
        }
        return s;
    }

    /**
     * 範囲外の石やホッグラインを超えなかった石を取り除き、
     * 残りの石を一つ後ろへずらす
     */
    private void removeOutOfBounds() {
        int i=0;
        for (i = 0; i < stoneCount; i++) {
            boolean fault;

            // Integer division truncates toward zero, so an apX of -92500 gives 92, which is more
            // than 91, and the stone is removed.
            int tmp = apX[i] / 1000 > 0 ? apX[i] / 1000 : -(apX[i] / 1000);
            // A stone survives only if |x| ≤ 91 and 808 ≤ y ≤ 1063, in units of apX / 1000 and apY
            // / 1000.
            if (tmp <= 91 && apY[i] / 1000 <= 1063) {
                if (apY[i] / 1000 >= 808) {
                    fault = false;
                } else {
                    beginMessage();
                    showMessage("ホッグラインを超えなかったので、\n石が取り除かれます。");
                    endMessage();
                    delay(1500);
                    // A short stone in slot 0 with apT 0 also sets fanfare.
                    if (i == 0 && apT[i] == 0) {
                        fanfare = true;
                    }
                    fault = true;
                }
            } else if (i == 0 && apT[i] == 0 && endIndex == 0) {
                fanfare = true;
                fault = true;
            } else {
                fault = true;
            }

            if (!fault) continue;

            playEffect(3);

            // Compaction moves only position, apT and scoreTable. Speed, angle, spin and apU stay
            // in their old slots.
            for (int j = i + 1; j < stoneCount; j++) {
                apX[j - 1] = apX[j];
                apY[j - 1] = apY[j];

                apT[j - 1] = apT[j];
                scoreTable[j - 1] = scoreTable[j];
            }

            // Steps back so the stone that was just moved into slot i is checked too.
            i--;
            stoneCount--;
        }

        // Shifts the survivors up one slot, so at most 16 stones fit in the 17-slot arrays.
        for (i = stoneCount - 1; i >= 0; i--) {
            apX[i + 1] = apX[i];
            apY[i + 1] = apY[i];
            apT[i + 1] = apT[i];
            scoreTable[i + 1] = scoreTable[i];
        }

        // Sets y to 1100 units, beyond the 1063 limit used above, as the starting place for the
        // next stone.
        apY[0] = 1100000;
    }

    private int maxActiveDistance() {
        // Returns -9999 when no stone has a nonzero angle.
        int distance = -9999;
        for (int i = 0; i < stoneCount; i++)
            if (distance < (apY[i] / 1000) && apA[i] != 0) distance = apY[i] / 1000;
        return distance;
    }

    private String labelOf(int point) {
        return ""+scoreColors[point];
    }

    private int minActiveDistance() {
        // Returns 9999 when no stone has a nonzero angle.
        int j = 9999;
        for (int i = 0; i < stoneCount; i++)
            if (j > (apY[i] / 1000) && apA[i] != 0) j = apY[i] / 1000;
        return j;
    }

    private boolean rollChance(int percent) {
        // True when the draw falls in 0..percent-1. With percent 30, that is 30 of the 100
        // possible values.
        return randomBelow2(100) < percent;
    }

    private int maxPassiveDistance() {
        // Returns -9999 when every stone has apU set.
        int j = -9999;
        for (int i = 0; i < stoneCount; i++)
            if (!apU[i] && j < (apY[i] / 1000)) j = apY[i] / 1000;
        return j;
    }

    private int randomBelow2(int bound) {
        if (bound <= 0) {
            return 0;
        } else {
            // Dividing by 100 first means the value can never be Integer.MIN_VALUE, so the
            // negation below always gives a non-negative number.
            int rand = this.rand.nextInt() / 100;
            rand = rand >= 0 ? rand : -rand;
            return rand % bound;
        }
    }

    private int minPassiveDistance() {
        // Returns 9999 when every stone has apU set.
        int i = 9999;
        for (int j = 0; j < stoneCount; j++)
            if (!apU[j] && i > (apY[j] / 1000)) i = apY[j] / 1000;
        return i;
    }

    private void pause(int milli) {
        try {
            // Any interruption is ignored, and the sleep may end early.
            Thread.sleep(milli);
        } catch (Exception exception) {
        }
    }

    private int countStoneOn() {
        int count = 0;
        for (int i = 0; i < stoneCount; i++)
            if (!apU[i]) count++;

        return count;
    }

    /**
     * 得点からコード文字列を作る
     */
    private String generateCode(int score) {
        Random random = new Random();
        int digitSum = 0;
        // The remainder lies in -8..8. After the absolute value and the increment below,
        // multiplier ranges from 1 to 9, offset from 10 to 99, and lead and tail from 0 to 9.
        int multiplier = random.nextInt() / 10 % 9;
        int offset = random.nextInt() / 10 % 90;
        int lead = random.nextInt() / 10 % 10;
        int tail = random.nextInt() / 10 % 10;
        multiplier = multiplier >= 0 ? multiplier : -multiplier;
        offset = offset >= 0 ? offset : -offset;
        tail = tail >= 0 ? tail : -tail;
        multiplier++;
        offset += 10;
        // Example: score 50, multiplier 3, offset 15, lead 4, tail 7 gives body (100 + 15) * 3 =
        // 345 and s "43345157".
        int body = score * 2 + offset;
        body *= multiplier;
        String s = ""+(lead >= 0 ? lead : -lead);
        s += multiplier;
        s += body;
        s += offset;
        s += tail;
        // Subtracting 48 turns each digit character into its value. For "43345157" the sum is 32,
        // so the result is "2DY43345157XU3".
        for (int idx = 0; idx < s.length(); idx++)
            digitSum += s.charAt(idx) - 48;

        return digitSum % 10 + "DY" + s + "XU" + digitSum / 10;
    }

    private String formatSpeedLabelMultiline(int setting) {
        String s = "";
        // Same as formatSpeedLabel, except the stone-check label is split over two lines.
        switch (pref[setting]) {
        case 120: // 'x' 停止
            s = "ｽﾄｰﾝ\n確認";
            break;

        default:
            s = "速度"+(int)pref[setting];
            break;
        }
        return s;
    }

}
