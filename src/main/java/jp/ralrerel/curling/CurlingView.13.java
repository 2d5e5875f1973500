/*
 * Curling game screen built on a SurfaceView, driven by a shared integer screenState that chooses
 * soft-key labels, popups, dialogs and touch behaviour. Touches are recorded per pointer by
 * onTouch and then passed through a chain of handlers. Timers such as the hold-to-show key bar,
 * the popup timeout and the repeating throw direction are advanced by polling
 * System.currentTimeMillis on each update call. Modal dialogs block in a polling loop on an input
 * bit mask until a chosen bit appears. Settings are saved to and loaded from a "config" asset as a
 * fixed sequence of ints followed by a device id string, so the reader and writer must stay in the
 * same order.
 */
package jp.ralrerel.curling;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Besides the surface callbacks and Runnable, the view keeps all game, menu and layout state in
 * the fields below, and its methods share that state without locking, except where SyncLock.lock
 * guards drawing.
 */
class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    /**
     * Because it is static, one Painter is shared by every instance; the popup and dialog code
     * draw through it, while other drawing goes through viewPainter.
     */
    public static Painter painter;
    public int orientation;
    /**
     * saveConfig writes pendingOrientation instead of orientation whenever the two differ, so a
     * requested change is what gets saved.
     */
    public int pendingOrientation;
    /**
     * Bit field: 0x1, 0x4 and 0x400 drive the settings texts, 0x4 also hides the landscape button
     * grid, and loadConfig sets 0x80, 0x100 or 0x200 when it converts old orientation codes.
     */
    public int flags;
    /**
     * Kept at 0 or 1 by loadConfig and flipped with XOR in the settings dialog.
     */
    public int deviceSetting;
    /**
     * Saved counter, increased once per updateDailyCount call; updateTouchHold does nothing while
     * it is below 3.
     */
    public int frameCounter;
    private int powerLimit;
    private int currentTeam;
    private int savedSpin;
    private int bestScore;
    private int animTicks;
    private int maxStamina;
    private boolean hideExpGain;
    private int bonusTotal;
    private int baseScore;
    private int dragDirX;
    private int dragDirY;
    private int bodyPosition;
    private boolean hasResult;
    private boolean hammerTurn;
    private boolean pendingOk;
    private boolean inDialog;
    private boolean arrowPending;
    private boolean clockVisible;
    private boolean animationDone;
    private boolean autoRepeat;
    private boolean animating;
    private int resultTimer;
    private int animTimer;
    private int frameTimer;
    private boolean endRequested;
    private int bestResultIndex;
    private int turnNumber;
    private int cpuSkill;
    private int currentPlayer;
    private int touchTimer;
    private long lastFrameTime;
    private boolean dialogOpen;
    private boolean touchPressed;
    private boolean touchLocked;
    private boolean cpuAssist;
    private int phase;
    private Painter viewPainter;
    private Sprite backBuffer;
    private Curling curling;
    private int adHeightBase;
    private int offsetX;
    private int offsetY;
    private boolean landscape;
    private boolean compact;
    private boolean forcePanel;
    private boolean isDialogList;
    private boolean messageVisible;
    /**
     * A value of 0 means no popup is shown; otherwise it is the millisecond time at which
     * checkPopupTimeout clears it.
     */
    private long messageExpiry;
    /**
     * Day number counted since the epoch, as computed in updateDailyCount; 0 means no day has been
     * saved yet.
     */
    private int lastDay;
    private int dayStreak;
    private boolean needsDailySave;
    private boolean inDialog2;
    private boolean exitPending;
    private boolean needsRedraw;
    private boolean needsMenuRedraw;
    Sprite bgSprite;
    private boolean canMove;
    private boolean keyTouched;
    private int startTouchX;
    private int startTouchY;
    private int holdCount;
    private int repeatCount;
    private boolean inMenuLoop;
    private boolean blocked;
    private long lastTouchMillis;
    Sprite stoneSprite;
    private int cooldown;
    private boolean channelRequests;
    private long flashTime;
    private boolean flashOn;
    private long holdStartTime;
    private boolean holdReady;
    private boolean holdActive;
    private boolean popupActive;
    private boolean popupEnabled;
    private int menuCount;
    private int prevMode;
    private String savedTextA;
    private String savedTextB;
    private Sprite panelImage;
    /**
     * Volatile so that the polling loop in runDialogLoop sees a value set by another thread.
     */
    private volatile boolean finished;
    private boolean initDone;
    private int frameIndex;
    private int cellX;
    private int cellY;
    private int cellWidth;
    private int pressedButton;
    private int pendingKeyCode;
    private boolean hasPendingKey;
    private int selectedIndex;
    private int selectedSlot;
    private int areaY;
    private int cursorCol;
    private int scrollOffset;
    private int cursorX;
    private int cellHeight;
    private boolean soundOn;
    private int messageIndex;
    private int prevTouchX;
    private int prevTouchY;
    /**
     * Count of direction re-evaluations already made during the current vertical drag; updateMenu
     * compares it with the elapsed hold time.
     */
    private int dragSpeed;
    private long dragStartTime;
    private boolean dragVertical;
    Sprite houseSprite;
    Sprite sheetSprite;
    Sprite broomSprite;
    Sprite logoSprite;
    Sprite cursorSprite;
    Overlay activeOverlay = null;
    Overlay nextScene = null;
    Sprite[] sprites = new Sprite[11];
    Sprite[] leftArrowSprites = new Sprite[2];
    private int[][] stonePositions;
    private int[][] stoneVelocities;
    private int[] resultDisplay;
    /**
     * Ascending thresholds scaled by 1000, searched by computeAngle; indices 0 to 450 are read, so
     * at least 451 entries are needed.
     */
    private final int[] skillLevels;
    final String[] softKeyLabels;
    /**
     * Three saved values, written interleaved with configValuesB, and reset to 0 on load when
     * outside the range -16 to 16.
     */
    private int[] configValuesA;
    private int[] configValuesB;
    private StringBuffer inputNameA;
    private StringBuffer infoBuffer;
    /**
     * This and the following per-pointer arrays are indexed by the pointer number passed to
     * onTouch.
     */
    private boolean[] buttonEnabled;
    private boolean[] buttonHeld;
    private boolean[] buttonDown;
    private boolean[] menuFlags;
    private int[] eventIds;
    private int[] eventParams;
    private int[] startX;
    private int[] startY;
    /**
     * Per-slot marker used by flushPendingSlots so that each slot is redrawn once per change of
     * state, not on every call.
     */
    private boolean[] bufferSet;
    private String[] menuLabels2;
    /**
     * Filled by buildMenuItems; only the first menuCount entries are valid.
     */
    private int[] menuActions;
    /**
     * Nine calibration target points, read as [i][0] = x and [i][1] = y by drawInitScreen.
     */
    final int[][] buttonPositions;
    private int screenState;
    final int buttonWidth;
    private String[] messages;
    
    /**
     * Sets the six soft-key labels for the current screenState and, in state 21, keeps re-aiming
     * the throw while a vertical drag is held.
     */
    private void updateMenu() {
        switch (screenState)
        {
            case 17:
                applyLabels6( "最小", "最大","-10", "+10","+100","-100");
                break;
            case 21:
                // With hideExpGain set, the fourth key shows a third speed label instead of the
                // toggle between the two throw modes.
                if(hideExpGain)
                    applyLabels6( "左回転", "右回転","回転\nﾘｾｯﾄ", formatSpeedLabelMultiline(2), formatSpeedLabelMultiline(0), formatSpeedLabelMultiline(1));
                else
                    applyLabels6( "左回転", "右回転","回転\nﾘｾｯﾄ", autoRepeat?"通常\n投げへ":"狙い\n投げへ", formatSpeedLabelMultiline(0), formatSpeedLabelMultiline(1));
                
                // after a 0.5 s hold, the throw direction is re-evaluated every 100 ms
                if(dragVertical && (System.currentTimeMillis() - dragStartTime - 500 > 0?System.currentTimeMillis() - dragStartTime - 500:0 ) / 100 > dragSpeed)
                {
                    // Example: 800 ms after dragStartTime the quotient is (800 - 500) / 100 = 3,
                    // so dragSpeed steps 0, 1, 2, 3 over successive calls, one re-aim per call.
                    // Before 500 ms the ternary clamps the value to 0, which never exceeds
                    // dragSpeed.
                    dragSpeed ++;
                    chooseThrowDirection(prevTouchX, prevTouchY);
                }
                break;
            
            default:
                applyLabels6( "", "","", "", "", "");
                break;
        }
    }
    
    private int getBaseValue() {
        return 1;
    }
    
    private void drawButtonGrid() {
        // In compact layout the grid is always laid out; in landscape it needs cpuAssist and flag
        // 0x4 cleared.
        boolean showGrid = (landscape && cpuAssist && (flags & 0x4) == 0) || compact;
        if(showGrid){
            // Two rows of three 46x34 cells at x = 4, 54, 104 and y = 6, 44; the top row uses ids
            // 7, 9, 8 in that order.
            layoutText( 7, 4,  6, 46, 34, false, "");
            layoutText( 9, 54,  6, 46, 34, false, "");
            layoutText( 8, 104,  6, 46, 34, false, "");
            layoutText(10, 4,  44, 46, 34, false, "");
            layoutText(11, 54,  44, 46, 34, false, "");
            layoutText(12, 104,  44, 46, 34, false, "");
        }
    }

    private void reapplyOrientation() {
        // After the short pause, pendingOrientation is matched to orientation, so saveConfig then
        // writes orientation itself.
        pause(150L);
        setScreenOrientation(orientation);
        pendingOrientation = orientation;
        saveConfig();
        needsRedraw = true;
    }

    private int getButtonY() {
        return isEmulatorPortrait() ? 83 : 100;
    }

    private void onIdle() {}

    private int getPressedButton() {
        // Returns -1 whenever the primary pointer is not down, so a stale pressedButton is never
        // reported.
        return buttonEnabled[0] ? pressedButton : -1;
    }
    
    private void refreshMenu() {
        resetFrame(false);
    }
    
    private void resetMenu() {
        resetFrame(false);
    }
    
    private void resetSelection() {
        // -1 marks "nothing selected" for the index, cursor and cooldown fields.
        selectedSlot = 0;
        selectedIndex = -1;
        scrollOffset = 0;
        cursorX = -1;
        cursorCol = -1;
        cooldown = -1;
        channelRequests = false;
    }

    /**
     * Paints black the margins outside the 240x240 play area, drawing unclipped so that negative
     * offsets reach the screen edge. Nothing is drawn in landscape while Curling.keyBarMode is
     * set.
     */
    private void drawBackground2() {
        if (!landscape || !Curling.keyBarMode) {
            curling.setKeyBarVisible(true);
            if(landscape){
                if(compact || forcePanel){
                    // 上の黒い帯
                    viewPainter.beginUnclipped();
                    fillRect(0, -offsetY, 240, offsetY, Color.rgb(0,0,0));
                    viewPainter.endUnclipped();
                }
            } else {
                viewPainter.beginUnclipped();
                // In portrait the left margin is offsetX wide and the right strip starts at x =
                // 240 and is adHeightBase wide.
                fillRect(-offsetX, 0, offsetX, 240, Color.rgb(0,0,0));
                fillRect(240, 0, adHeightBase, 240, Color.rgb(0,0,0));
                viewPainter.endUnclipped();
            }
        }
    }
    
    /**
     * Handles two timers. Every 60 s it swaps the text of slot 15 between two labels. It also sets
     * holdReady once a special screenState has lasted a full second with no primary press, and in
     * key-bar mode shows the key bar only while holdReady is true.
     */
    private void updateTouchHold() {
        if (findSlotIndex(15) != -1 && screenState != -4) {
            if (flashTime == 0L) {
                flashTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - flashTime >= 60 * 1000) {
                flashOn = !flashOn;
                flashTime = System.currentTimeMillis();
                updateStringSlot(15, flashOn ? " 無料\nゲーム" : " Moco\nゲーム");
            }
        }
        
        // During this early return the hold flags keep their previous values, so the key bar is
        // left as it was.
        if (screenState == -4 || popupActive || frameCounter < 3) {
            return;
        }
        if (isSpecialCode(screenState)) {
            if (!holdActive) {
                holdActive = true;
                holdStartTime = System.currentTimeMillis();
            }
        }
        else {
            holdActive = false;
            holdReady = false;
        }
        // A press resets holdActive, so the one-second count starts again on the next call after
        // release.
        if (buttonEnabled[0]) {
            holdActive = false;
            holdReady = false;
        }
        if (holdActive && System.currentTimeMillis() - holdStartTime >= 1000L) {
            holdReady = true;
        }
        else {
            holdReady = false;
        }
        if (Curling.keyBarMode) {
            curling.setKeyBarVisible(holdReady);
        }
    }
    
    /**
     * Example: if the text measures 100 px, the box is 136 px wide at x = 52. y = 108 centres the
     * 24 px box in 240. The shared painter's font size is put back afterwards.
     */
    private void drawPopup() {
        if (messageExpiry != 0L) {
            int oldFontSize = painter.getFontSize();
            painter.setFontSize(12);
            String s = modeLabel(messageVisible);
            int popupW = measureLines(s) + 36;
            int x = (240 - popupW) / 2;
            int y = 108; // ちゃんと縦真ん中に来るように
            drawColoredRect(x, y, popupW, 24, Color.rgb(51, 51, 51));
            drawDisplay(x, y, popupW, 24, Color.rgb(255, 255, 0));
            drawTextWithColor(s, x + 18, y + 6, Color.rgb(255, 255, 255));
            painter.setFontSize(oldFontSize);
        }
    }
    
    private void checkPopupTimeout() {
        if (System.currentTimeMillis() >= messageExpiry && messageExpiry != 0L) {
            messageExpiry = 0L;
            needsRedraw = true;
        }
    }
    
    /**
     * Runs the popup timeout. A popup closes 8000 ms after holdStartTime, and once popupEnabled is
     * set the rest of this method is skipped for good. In states 0 and -10399, a primary touch
     * inside the cell rectangle opens the link text stored after messages[messageIndex].
     */
    private void updateTimers() {
        checkPopupTimeout();
        if (popupEnabled) {
            return;
        }
        if (popupActive && System.currentTimeMillis() - holdStartTime >= 8000L) {
            popupActive = false;
            popupEnabled = true;
            needsRedraw = true;
        }
        
        switch (screenState)
        {
        case -10399:
        case 0:
            if (buttonEnabled[0] && popupActive) {
                int x = eventIds[0];
                int y = eventParams[0];
                if (inRect(cellX, cellX + cellWidth, cellY, cellY + cellHeight, x, y)) {
                    String url = new String[] { messages[messageIndex + 1] }[0];
                    openUrl(url);
                }
            }
            // The popup is also dropped when exit is pending or the state is -10399, provided the
            // layout is compact, forced to panel, or areaY is 82 or less.
            if ((screenState == -10399 || exitPending) && (compact || forcePanel || areaY <= 82)) {
                popupActive = false;
                popupEnabled = true;
                needsRedraw = true;
            }
            break;
        default:
            break;
        }
    }
    
    private String getFlagText() {
        return (flags & 0x1) != 0 ? "有り" : "無し";
    }
    
    private String getModeText() {
        return deviceSetting == 0 ? "端末設定" : "しない";
    }
    
    private String getDisplayText() {
        return (flags & 0x400) != 0 ? "表示無し" : "有り";
    }
    
    private String getPositionText() {
        return (flags & 0x4) != 0 ? "下側" : "上側";
    }
    
    /**
     * Fills the dialog entries in display order. Entry 0 is portrait-only and entry 1 is
     * landscape-with-cpuAssist-only, so the two never appear together. menuCount therefore ends as
     * 4, or as 3 in landscape without cpuAssist, and menuActions needs room for 4.
     */
    private void buildMenuItems() {
        menuCount = 0;
        if (!landscape) {
            menuActions[menuCount++] = 0;
        }
        if (landscape && cpuAssist) {
            menuActions[menuCount++] = 1;
        }
        menuActions[menuCount++] = 2;
        menuActions[menuCount++] = 3;
        menuActions[menuCount++] = 4;
    }
    
    private void showDialog() {
        if (isDialogList) {
            // Example: 4 rows give a height of 44 + 104 = 148 and a y of 46, so the rows start at
            // y = 60 and step by 26.
            int dialogH = 44 + menuCount * 26;
            int dialogY = (240 - dialogH) / 2;
            painter.beginDraw();
            drawGradientBar(10, dialogY, 220, dialogH);
            refreshMenu();
            int y = dialogY + 14;
            for (int i = 0; i < menuCount; i++) {
                drawSettingRow(i, y);
                y += 26;
            }
            y += 8;
            drawCenteredText("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9",
                    y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            painter.endDraw();
        } else {
            painter.beginDraw();
            drawGradientBar(10, 80, 220, 80);
            drawCenteredText("本当にアプリを終了しますか？", 90, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            refreshMenu();
            addChoiceButton(40, 120, 70, 26, 0);
            addChoiceButton(130, 120, 70, 26, 1);
            painter.endDraw();
        }
    }
    
    /**
     * Runs a modal dialog on the calling thread. It saves the soft-key texts and a copy of the
     * back buffer, draws the dialog, and then polls getElapsedTime as an input bit mask, where 0
     * means nothing is held. The return value is true only for the confirmation dialog with
     * soundOn still set; the list dialog always returns false.
     */
    private boolean runDialogLoop() {
        boolean soundSaved = false;
        if (Curling.keyBarMode) {
            curling.setKeyBarVisible(true);
        }
        inDialog2 = true;
        soundOn = true;
        finished = false;
        savedTextA = new String(inputNameA);
        savedTextB = new String(infoBuffer);
        panelImage = Sprite.create(getWidth(), getHeight());
        new Painter(panelImage).drawImage(backBuffer, 0, 0);
        if (isDialogList) {
            updateText(1, "OK");
            updateText(2, "");
        } else {
            updateText(1, "");
            updateText(2, "");
        }
        syncRenderer();
        flushPendingSlots();
        painter.setFontSize(12);
        showDialog();
        // Waits for every input to be released, so the press that opened the dialog is not taken
        // as a choice.
        while (getElapsedTime() != 0) {
            pause(15L);
        }
        if (isDialogList) {
            // The list dialog stays open until finished is set or bit 0x40 appears; bit 0x80000
            // toggles deviceSetting and redraws.
            while (!finished && (getElapsedTime() & 0x40) == 0) {
                if ((getElapsedTime() & 0x80000) != 0) {
                    deviceSetting ^= 1;
                    menuLabels2[2] = getModeText();
                    showDialog();
                    while (getElapsedTime() != 0) {
                        pause(15L);
                    }
                }
            }
            // Waits for bit 0x40 to be released so that the closing press does not reach the
            // screen underneath.
            while ((getElapsedTime() & 0x40) != 0) {
                pause(15L);
            }
        } else {
            // The confirmation dialog ends on bit 0x2; bits 0x10 and 0x20 both flip the
            // highlighted choice kept in soundOn.
            while ((getElapsedTime() & 0x2) == 0) {
                if ((getElapsedTime() & 0x10) != 0 || (getElapsedTime() & 0x20) != 0) {
                    soundOn = !soundOn;
                    showDialog();
                    while (getElapsedTime() != 0) {
                        pause(15L);
                    }
                }
            }
        }
        resetSelection();
        clearFlags();
        phase = 3;
        // When finished is set the old screen is not restored, because enterInitMode replaces it
        // with the calibration screen.
        if (!finished) {
            // restore the screen saved before the dialog was drawn
            new Painter(backBuffer).drawImage(panelImage, 0, 0);
            painter.refresh(3);
            updateText(1, savedTextA);
            updateText(2, savedTextB);
            syncRenderer();
        }
        inDialog2 = false;
        saveConfig();
        if (isDialogList) {
            curling.setKeyBarVisible(false);
            saveConfig();
            if (finished) {
                enterInitMode();
            }
        } else {
            if (!soundOn) {
                curling.setKeyBarVisible(false);
            }
            saveConfig();
            soundSaved = soundOn;
        }
        return soundSaved;
    }
    
    
    /**
     * Only ids 16 to 20 are acted on, even though the loop counts from -1 to 30.
     */
    private void flushPendingSlots() {
        for (int i = -1; i < 31; i++)
        {
            if (16 <= i && i <= 20) {
                int slot = findSlotIndex(i);
                if (slot >= 0)
                {
                    switch (screenState) {
                        case -10399:
                        case 0:
                            // While inDialog2 is set the break below is skipped and control falls
                            // into default, so the slot is cleared as in other states.
                            if (!inDialog2) {
                                // A slot is drawn here only once, when one of the two text buffers
                                // first becomes non-empty.
                                if (!bufferSet[slot] && (!inputNameA.toString().equals("") || !infoBuffer.toString().equals(""))) {
                                    bufferSet[slot] = true;
                                    synchronized (SyncLock.lock) {
                                        painter.beginUnclipped();
                                        drawItem(i, false);
                                        painter.endUnclipped();
                                    }
                                }
                                break;
                            }
                        default:
                            if (bufferSet[slot])
                            {
                                bufferSet[slot] = false;
                                synchronized (SyncLock.lock) {
                                    painter.beginUnclipped();
                                    drawItem(i, false);
                                    painter.endUnclipped();
                                }
                            }
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * prevMode keeps the screen to go back to; -10340 is the calibration state that drawInitScreen
     * draws.
     */
    private void enterInitMode() {
        curling.setKeyBarVisible(false);
        frameIndex = 0;
        prevMode = screenState;
        initDone = false;
        screenState = -10340;
        needsMenuRedraw = true;
    }
    
    private void drawInitScreen() {
        viewPainter.setFontSize(12);
        // frameIndex counts the targets already tapped, so 9 or more means calibration is
        // complete.
        if (frameIndex >= 9) {
            updateText(1, "設定");
            updateText(2, "戻る");
        } else {
            updateText(1, frameIndex == 0 ? "初期化" : "");
            updateText(2, "戻る");
        }
        syncRenderer();
        fillRect(0, 0, 240, 240, Color.rgb(64, 64, 64));
        drawTextLine("9つの□の中心を左上から順にタップ。", 12, Color.rgb(255, 255, 255));
        if (initDone) {
            fillRect(40, 152, 160, 28, Color.rgb(0, 0, 0));
            drawTextLine("初期化しました。", 160, Color.rgb(255, 255, 255));
        } else if (frameIndex >= 9) {
            fillRect(10, 144, 220, 44, Color.rgb(0, 0, 0));
            drawTextLine("完全な調整をしたい場合、画面の向き\nを変えた際には再実行してください。", 152,
                    Color.rgb(255, 255, 255));
        }
        for (int i = 0; i < 9; i++) {
            int x = buttonPositions[i][0];
            int y = buttonPositions[i][1];
            // Targets not yet tapped are drawn with fillRect2 in white, and tapped ones are filled
            // orange.
            if (i >= frameIndex) {
                fillRect2(x - 5, y - 5, 10, 10, Color.rgb(255, 255, 255));
            } else {
                fillRect(x - 5, y - 5, 10, 10, Color.rgb(255, 128, 0));
            }
            drawTextWithColor("" + (i + 1), x - 3, y + 8, Color.rgb(255, 255, 255));
        }
    }
    
    /**
     * Loads the config, counts one more start and updates the streak by calendar day (UTC day
     * number since the epoch), then saves.
     */
    private void updateDailyCount() {
        loadConfig();
        pendingOrientation = orientation;
        int dayNumber = (int) (System.currentTimeMillis() / 86400000L);
        frameCounter++;
        // Example: when frameCounter becomes 1, 2 and 3, dayStreak becomes -2, -1 and 0. After
        // that it rises by one per call, and drops to 0 with a save request when 5 or more days
        // have passed since lastDay.
        if (frameCounter > 3) {
            dayStreak++;
            if (dayNumber - lastDay >= 5) {
                dayStreak = 0;
                needsDailySave = true;
            }
        } else {
            dayStreak = frameCounter - 3;
        }
        if (lastDay == 0) {
            needsDailySave = true;
        }
        lastDay = dayNumber;
        saveConfig();
    }
    
    private String getDeviceId() {
        return Build.PRODUCT + " " + Build.MODEL;
    }
    
    /**
     * Reads six ints, three interleaved A/B pairs and a device id string; this must match the
     * write order in saveConfig. If reading fails partway, fields already read keep their new
     * values and the rest keep their old ones.
     */
    private void loadConfig() {
        try {
            DataInputStream dis = Assets.openInput("config", 0);
            orientation = dis.readInt();
            flags = dis.readInt();
            deviceSetting = dis.readInt();
            frameCounter = dis.readInt();
            lastDay = dis.readInt();
            dayStreak = dis.readInt();
            for (int i = 0; i < 3; i++) {
                configValuesA[i] = dis.readInt();
                configValuesB[i] = dis.readInt();
            }
            String stringData = dis.readUTF();
            dis.close();
            Log.i("MyTrace", "andConfigOrient = " + orientation + " kishu = " + stringData + " getConfigKishu() = " + getDeviceId());
            // a config written on another device model is reset
            if((Build.VERSION.SDK_INT >= 23 ) && !stringData.equals("") && !stringData.equals(getDeviceId())){
                Log.i("MyTrace", "Init Config!");
                orientation = 0;
                for (int i = 0; i < 3; i++) {
                    configValuesA[i] = 0;
                    configValuesB[i] = 0;
                }
            }
            
        } catch (Exception ioexception) {
            // a missing or unreadable config keeps the current values
        }
        // Older orientation codes 3, 4, 5 and 7 are turned into 2 or 6 plus a flag bit before the
        // range check, so their meaning survives the clamp to 0..8.
        switch(orientation)
        {
            case 3: orientation = 2; flags = flags | 0x80; break;
            case 4: orientation = 2; flags = flags | 0x200; break;
            case 5: orientation = 2; flags = flags | 0x100; break;
                
            case 7: orientation = 6; flags = flags | 0x80; break;
            default: break;
        }
        orientation = orientation < 8 ? orientation : 8;
        orientation = orientation > 0 ? orientation : 0;
        deviceSetting = deviceSetting < 1 ? deviceSetting : 1;
        deviceSetting = deviceSetting > 0 ? deviceSetting : 0;
        for (int i = 0; i < 3; i++) {
            if(Math.abs(configValuesA[i]) > 16) configValuesA[i] = 0;
            if(Math.abs(configValuesB[i]) > 16) configValuesB[i] = 0;
        }
    }
    
    private void saveConfig() {
        try {
            DataOutputStream dos = Assets.openOutput("config", 0);
            // Writing pendingOrientation lets a requested orientation be saved before it has been
            // applied.
            if(pendingOrientation != orientation)
                dos.writeInt(pendingOrientation);
            else
                dos.writeInt(orientation);
            dos.writeInt(flags);
            dos.writeInt(deviceSetting);
            dos.writeInt(frameCounter);
            dos.writeInt(lastDay);
            dos.writeInt(dayStreak);
            for (int i = 0; i < 3; i++) {
                dos.writeInt(configValuesA[i]);
                dos.writeInt(configValuesB[i]);
            }
            dos.writeUTF(getDeviceId());
            dos.close();
            // The output is committed after close; any exception skips both steps, so an unsaved
            // change is not reported.
            Assets.commit();
        } catch (Exception ioexception) {
            // saving is best effort
        }
    }

    // Angle of the vector (direction, dragMode) in tenths of a degree, looked up in a tangent table
    private int computeAngle(int direction, int dragMode) {
        int divisor = 1;
        int ratio;
        
        if (Math.abs(direction) < Math.abs(dragMode)) {
            int scaled = Math.abs(direction) * 1000;
            if (Math.abs(dragMode) > 1) {
                divisor = Math.abs(dragMode);
            }
            ratio = scaled / divisor;
        } else {
            int scaled = Math.abs(dragMode) * 1000;
            if (Math.abs(direction) > 1) {
                divisor = Math.abs(direction);
            }
            ratio = scaled / divisor;
        }
        int angle = 0;
        while (true) {
            if (angle > 450) {
                angle = -1;
                break;
            }
            if (ratio <= skillLevels[angle]) {
                break;
            }
            angle++;
        }
        if (Math.abs(direction) < Math.abs(dragMode)) {
            if (direction < 0 || dragMode < 0) {
                if (direction < 0 && dragMode >= 0) {
                    angle = -angle;
                } else if (direction >= 0 && dragMode < 0) {
                    angle = 1800 - angle;
                } else if (direction < 0 && dragMode < 0) {
                    angle -= 1800;
                }
            }
        } else if (direction >= 0 && dragMode >= 0) {
            angle = 900 - angle;
        } else if (direction < 0 && dragMode >= 0) {
            angle -= 900;
        } else if (direction >= 0 && dragMode < 0) {
            angle += 900;
        } else if (direction < 0 && dragMode < 0) {
            angle = -angle - 900;
        }
        return angle;
    }
    
    private String replaceExitLabel(int index, String label) {
        // The index argument is not consulted; only the label and screenState decide whether the
        // exit label is swapped.
        return ((screenState == 0 || screenState == 1 || screenState == -1) && label.equals("終了")) ? "端末\n設定" : label;
    }
    
    /**
     * Acts only on the first event of each pointer, while menuFlags for it is still false; later
     * events are not handled here. Handlers are tried in turn: handleAction, then handleTouch for
     * the primary pointer outside menus and dialogs, then the touchable key area, and finally
     * general press handling.
     */
    private void onTouch(int rawX, int rawY, int pointer) {
        int x = filterTouchX(rawX);
        int y = filterTouchY(rawY);
        
        if (landscape) {
            if (x >= 240-1) {
                x = 240-1;
            }
            if (x <= 0) {
                x = 0;
            }
        }
        
        eventIds[pointer] = x;
        eventParams[pointer] = y;
        // In portrait only x is range-checked, so any y counts as inside.
        boolean inside = x >= 0 && x <= 240 && (!landscape || y >= 0 && y <= 240);
        
        if (!menuFlags[pointer]) {
            menuFlags[pointer] = true;
            startX[pointer] = eventIds[pointer];
            startY[pointer] = eventParams[pointer];
            buttonDown[pointer] = false;
            canMove = false;
            keyTouched = false;
            if (pointer == 0)
            {
                startTouchX = eventIds[pointer];
                startTouchY = eventParams[pointer];
                lastTouchMillis = System.currentTimeMillis();
                holdCount = 0;
                repeatCount = 0;
                canMove = inside;
            }
            if (!handleAction(eventIds[pointer], eventParams[pointer], inside)) {
                if (inMenuLoop || blocked || inDialog2 || pointer != 0 || !handleTouch(eventIds[pointer], eventParams[pointer], inside)) {
                    if (isTouchable(x, y) && inside) {
                        triggerKey(1);
                        keyTouched = true;
                    }
                    else if (screenState != -4 || landscape || x >= 0 && 240 > x) {
                        buttonHeld[pointer] = false;
                        buttonEnabled[pointer] = true;
                        handlePress(eventIds[pointer], eventParams[pointer], pointer);
                    }
                }
            }
        }
    }
    
    /**
     * Draws a vertical blue gradient using bands of 4 or 2 px when the height allows, which cuts
     * the number of fills. Example: a height of 80 uses 4 px bands whose grey level c falls from
     * 111 at the top to 35 in the last band.
     */
    private void drawGradient(int x, int y, int width, int height) {
        int step = 1;
        if (height >= 80 && height % 4 == 0) {
            step = 4;
        }
        else if (height >= 40 && height % 2 == 0) {
            step = 2;
        }
        int yy = y;
        for (int i = 0; i < height; i += step) {
            int c = 32 + (height - i) * 79 / height;
            fillRect(x, yy, width, step, Color.rgb(c, c, 223)); // 0xdf = 223
            yy += step;
        }
    }
    
    private void drawColoredRect(int x, int y, int w, int h, int color) {
        painter.setColor(color);
        painter.fillRect(x, y, w, h);
    }
    
    private void drawArrowButton(int side, int y, int barHeight, int cmd, int dx, int dy) {
        // The arrow is also drawn as pressed in compact or panel layouts and in states -10398, 4
        // and 10.
        boolean isPressed = touchLocked;
        
        if (compact || forcePanel) {
            isPressed = true;
        }
        
        switch (screenState) {
            case -10398:
            case 4:
            case 10:
                isPressed = true;
                break;
            default:
                break;
        }
        
        // cmd 0 places item 3 20 px left of side, and cmd 1 places item 4 at side; both are raised
        // 7 px.
        switch (cmd) {
            case 0:
                addArrowItem(side - 20 + dx, y + dy - 7, 3, isPressed);
                break;
            case 1:
                addArrowItem(side + dx, y + dy - 7, 4, isPressed);
                break;
            default:
                break;
        }
    }
    
    private void setPendingAction(int buttonId, int keyCode, boolean enabled) {
        // Only the four single directions and the diagonals 31 to 34 store a pending key.
        // Disabling clears the pending key whatever the button id.
        if (enabled) {
            switch (buttonId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 31:
                case 32:
                case 33:
                case 34:
                    hasPendingKey = true;
                    pendingKeyCode = keyCode;
                    break;
                default:
                    break;
            }
        } else {
            hasPendingKey = false;
        }
    }
    
    // combined directions 31-34 map onto two single buttons each
    private void setButtonState(int buttonType, boolean visible) {
        switch (buttonType) {
            case 31:
                drawItem(0, visible);
                drawItem(2, visible);
                break;
            case 32:
                drawItem(0, visible);
                drawItem(3, visible);
                break;
            case 33:
                drawItem(1, visible);
                drawItem(2, visible);
                break;
            case 34:
                drawItem(1, visible);
                drawItem(3, visible);
                break;
            // Every other id is drawn on its own.
            default:
                drawItem(buttonType, visible);
                break;
        }
    }
    
    private void showMessage(String s) {
        beginPaint();
        drawMessage(s);
        endPaint();
    }
    
    private void drawMessageBox(String text, int width) {
        int x = (240 - width) / 2;
        // Wraps the text to the width minus 24 px margins and sizes the box at 14 px per line plus
        // 13. Example: two lines give 41 px, so y = 99.
        int height = countChar(formatRow(text, width - 24), '\n') * 14 + 14 + 13;
        int y = (240 - height) / 2;
        
        drawGradientBox(x, y, width, height);
        drawLines(formatRow(text, width - 24), y + 8);
    }
}
