/*
 * Runs a curling game on a SurfaceView. It lays out on-screen buttons for several screen layouts,
 * redraws key buttons under a shared lock, and turns hardware keys and corrected touch coordinates
 * into game input. It also turns aim, speed and spin input into a delivered stone. Shared state
 * lives in fields: per-stone arrays whose slot 0 is the stone in play, button press arrays, and
 * layout flags that pick exactly one branch of layoutButtons. All drawing goes through the static
 * Renderer, bracketed by begin and end or by a locked buffer. An orientation change blocks until
 * isReady turns true, then discards pending input and rebuilds the layout.
 */
package jp.ralrerel.curling;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Implements SurfaceHolder.Callback and Runnable itself; gameThread is compared with the calling
 * thread to decide whether buffered key redraws may run here or must be deferred.
 */
class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Static, so every instance shares one renderer; each drawing path below goes through it.
     */
    public static Renderer game;
    public int orientation;
    public int settingFlags;
    private int stoneScreenX;
    private int stoneScreenY;
    private int aimInput;
    private int speedInput;
    private int spinInput;
    private long lastUpdateTime;
    private int savedX;
    private boolean started;
    private int areaX;
    private int areaY;
    private int menuIndex;
    private int phase;
    private int subPhase;
    private int currentPlayer;
    private boolean active;
    private int scrollY;
    private boolean skipAllowed;
    private int roundIndex;
    private int layoutMode;
    private int savedSpeed;
    private int savedSpin;
    private boolean skipRequested;
    private boolean variedShot;
    private boolean ready;
    private int shotStage;
    private int savedStrength;
    private boolean relayoutRequested;
    private boolean compactButtons;
    private boolean showMocoButton;
    private int inputCount;
    /**
     * Volatile so the polling loop in changeOrientation sees a write made by another thread
     * instead of a cached value; that loop can only exit once this is true.
     */
    private volatile boolean isReady;
    private Curling activity;
    private int topMargin;
    private int bottomMargin;
    private int leftMargin;
    private int rightMargin;
    private int leftOffset;
    private int topOffset;
    private float displayWidth;
    private float displayHeight;
    private boolean padLayout;
    private boolean wideLayout;
    private boolean topButtonLayout;
    private boolean rowLayout;
    private boolean dirtyKey10;
    private boolean dirtyKey11;
    private boolean dirtyKey12;
    private boolean fullRedraw;
    private boolean keyHeld;
    private boolean touchHeld;
    private boolean dragging;
    private boolean layoutReady;
    private boolean redrawingKeys;
    private boolean dpadUsed;
    private boolean showTenKeyButton;
    /**
     * Set when a buffered key redraw is asked for off the game thread; the dirty flags stay set so
     * a later call on the game thread can draw them.
     */
    private boolean redrawDeferred;
    private boolean swapBackMenu;
    /**
     * Dirty flags for keys 7 to 12; they are cleared only after a redraw has run inside
     * DrawSync.lock.
     */
    private boolean dirtyKey7;
    private boolean dirtyKey8;
    private boolean dirtyKey9;
    Sprite boardSprite;
    private Sprite leftPanel;
    private Sprite rightPanel;
    private int inputLength;
    private boolean nearLeftEdge;
    private boolean nearRightEdge;
    private boolean nearBottomEdge;
    private long leftTouchTime;
    private long rightTouchTime;
    private long bottomTouchTime;
    private long centerTouchTime;
    private Sprite baseSprite;
    Sprite bgSprite;
    private int pressedButton;
    private boolean longPress;
    private boolean repeatPress;
    private int peakLevel;
    Sprite stoneSprite;
    private boolean orientationChanged;
    Sprite stoneSprite2;
    Sprite arrowSprite;
    Sprite arrowUpDownImage;
    private String labelLeft = "\u3000\u3000";
    private String labelRight = "\u3000\u3000";
    Overlay nextScene = null;
    Overlay boardView = null;
    Sprite[] buttonSprites = new Sprite[11];
    /**
     * Per-stone arrays with 17 slots, where slot 0 is the stone being thrown. Positions are in
     * thousandths of a screen pixel (stoneX / 1000 + 80 gives the screen column), speed is in
     * hundredths of a level, and spin is in thousandths.
     */
    private int[] stoneX = new int[17];
    private int[] stoneY = new int[17];
    private int[] stoneSpeed = new int[17];
    private int[] stoneVelX = new int[17];
    private int[] stoneSpin = new int[17];
    private int[] stoneState = new int[17];
    private int[] endScores = new int[3];
    final int[][] playerStats;
    private int[] currentStats;
    private int[] accuracy;
    final String[][] textTable;
    private int[] playerFlags;
    private Thread gameThread;
    /**
     * startAnimation reloads animCounter from animLength; stopAnimation only clears animActive and
     * leaves the counter as it was.
     */
    private boolean[] animActive;
    private int[] animLength;
    private int[] animCounter;
    /**
     * Calibration offsets at screen coordinates 40, 120 and 200, which correctTouchX and
     * correctTouchY blend between.
     */
    private int[] touchOffsetX;
    private int[] touchOffsetY;
    private StringBuffer inputBuffer;
    private StringBuffer displayBuffer;
    private boolean[] inputFlags;
    /**
     * changeOrientation clears 31 slots of these three arrays, so each must have at least 31
     * entries.
     */
    private int[] buttonTimers;
    private boolean[] buttonPressed;
    private boolean[] buttonReleased;
    private int frameDelay;
    final String[] messages;
    final int baseWidth;
    final int baseHeight;
    final int baseSize;

    // Places the on-screen buttons for the current layout and draws the margins
    private void layoutButtons() {
        // Opens one frame that the game.end call at the bottom closes; every placement and margin
        // draw in between goes into that frame.
        game.begin();
        relayoutRequested = false;
        layoutReady = true;
        // The flags are tested in order, so only the first one that is true picks the layout; the
        // final else is the side-panel layout used when none are set.
        if (wideLayout) {
            placeButton(5, 8, 248, -1, -1, false, "");
            placeButton(6, 168, 248, -1, -1, false, "");
            // The two switch buttons are placed only when hideKeySwitch is off and
            // orientationLabel gives a non-null label for the current orientation.
            if (!Curling.hideKeySwitch && orientationLabel(orientation) != null) {
                placeButton(20, 8, 292, 46, 29, false, orientationLabel(orientation));
                placeButton(19, 186, 292, 46, 29, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");
            }
            placeButton(7, 74, 251, -1, -1, false, "");
            placeButton(8, 120, 251, -1, -1, false, "");
            placeButton(9, 74, 292, -1, -1, false, "");
            placeButton(10, 120, 292, -1, -1, false, "");
            // Fills the 128-pixel strip below the 240-pixel-high field with baseSprite.
            game.drawRegion(baseSprite, 0, 240, 0, 0, 240, 128);
        } else if (topButtonLayout) {
            placeButton(7, 4, 6, -1, -1, false, "");
            placeButton(8, 54, 6, -1, -1, false, "");
            placeButton(9, 4, 44, -1, -1, false, "");
            placeButton(10, 54, 44, -1, -1, false, "");
            placeButton(11, 104, 6, -1, -1, false, "");
            placeButton(12, 104, 44, -1, -1, false, "");
            placeButton(19, 8, 8, 46, 29, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");
            placeButton(16, 8, 46, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");
            placeButton(20, 62, 46, 46, 29, false, orientationLabel(orientation));
            // With compactButtons, buttons 5 and 6 sit in the top column at x 190; otherwise they
            // go below the field at topMargin + 246, together with buttons 17 and 15.
            if (compactButtons) {
                placeButton(5, 190, 6, -1, -1, false, "");
                placeButton(6, 190, 44, -1, -1, false, "");
            } else {
                placeButton(17, 64, topMargin + 248, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");
                placeButton(15, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                placeButton(5, 8, topMargin + 246, -1, -1, false, "");
                placeButton(6, 186, topMargin + 246, -1, -1, false, "");
            }
            // Margins are drawn only when they are non-zero; the top strip is drawn at -topOffset
            // so it lands above the field's origin.
            if (topMargin > 0) {
                game.drawRegion(baseSprite, 0, -topOffset, 0, 0, 240, topMargin);
            }
            if (bottomMargin > 0) {
                game.drawRegion(baseSprite, 0, 240, 0, 0, 240, bottomMargin);
            }
        } else if (rowLayout) {
            // One row of five buttons 44 pixels above topMargin, spaced 48 apart at x 2, 50, 98,
            // 146 and 194.
            placeButton(5, 2, topMargin - 44, -1, -1, false, "");
            placeButton(8, 50, topMargin - 44, -1, -1, false, "");
            placeButton(9, 98, topMargin - 44, -1, -1, false, "");
            placeButton(10, 146, topMargin - 44, -1, -1, false, "");
            placeButton(6, 194, topMargin - 44, -1, -1, false, "");
            if (topMargin > 0) {
                game.drawRegion(baseSprite, 0, -topOffset, 0, 0, 240, topMargin);
            }
            if (bottomMargin > 0) {
                game.drawRegion(baseSprite, 0, 240, 0, 0, 240, bottomMargin);
            }
        } else if (padLayout) {
            // Buttons 0 to 4 form a cross: 0 above (topMargin + 248), 1 below (+328), 2 left, 3
            // right and 4 in the centre at (56, +288).
            placeButton(0, 56, topMargin + 248, -1, -1, true, "");
            placeButton(1, 56, topMargin + 328, -1, -1, true, "");
            placeButton(2, 4, topMargin + 288, -1, -1, true, "");
            placeButton(3, 108, topMargin + 288, -1, -1, true, "");
            placeButton(4, 56, topMargin + 288, -1, -1, true, "");
            placeButton(20, 5, topMargin + 328, 46, 29, false, orientationLabel(orientation));
            placeButton(18, 109, topMargin + 328, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");
            if (showTenKeyButton) {
                placeButton(19, 109, topMargin + 248, 46, 29, false, "10\u30ad\u30fc\n\u64cd\u4f5c\u3078");
            }
            // When bit value 4 of settingFlags is set, keys 7 to 10 move from the top of the
            // screen to below the field, and 11 and 12 are not placed at all.
            if (showMocoButton && (settingFlags & 4) == 0) {
                placeButton(7, 4, 6, -1, -1, false, "");
                placeButton(8, 54, 6, -1, -1, false, "");
                placeButton(9, 4, 44, -1, -1, false, "");
                placeButton(10, 54, 44, -1, -1, false, "");
                placeButton(11, 104, 6, -1, -1, false, "");
                placeButton(12, 104, 44, -1, -1, false, "");
                placeButton(16, 8, 8, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");
                placeButton(15, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
            } else {
                placeButton(7, 4, topMargin + 248, -1, -1, false, "");
                placeButton(8, 108, topMargin + 248, -1, -1, false, "");
                placeButton(9, 4, topMargin + 328, -1, -1, false, "");
                placeButton(10, 108, topMargin + 328, -1, -1, false, "");
                if (showMocoButton) {
                    placeButton(15, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                }
            }
            placeButton(13, 26, topMargin + 284, -1, -1, false, "");
            placeButton(14, 108, topMargin + 284, -1, -1, false, "");
            placeButton(5, 172, topMargin + 258, -1, -1, false, "");
            placeButton(6, 172, topMargin + 316, -1, -1, false, "");
            if (topMargin > 0) {
                game.drawRegion(baseSprite, 0, -topOffset, 0, 0, 240, topMargin);
            }
            if (bottomMargin > 0) {
                game.drawRegion(baseSprite, 0, 240, 0, 0, 240, bottomMargin);
            }
        } else {
            // Side-panel layout: x positions above 240 fall in the right panel, which is drawn
            // from x 240 with rightMargin width, while leftPanel is drawn starting at -leftOffset.
            drawSidePanel(4, 132);
            placeButton(20, 27, 90, 46, 29, false, orientationLabel(orientation));
            placeButton(7, 4, 4, -1, -1, false, "");
            placeButton(8, 52, 4, -1, -1, false, "");
            placeButton(9, 4, 42, -1, -1, false, "");
            placeButton(10, 52, 42, -1, -1, false, "");
            placeButton(11, 4, 80, -1, -1, false, "");
            placeButton(12, 52, 80, -1, -1, false, "");
            // Showing button 15 moves buttons 5, 6 and 4 into a second column so that 15 fits at
            // the top of the right panel.
            if (showMocoButton) {
                placeButton(5, 348, 104, 44, 40, false, "");
                placeButton(6, 398, 104, 44, 40, false, "");
                placeButton(4, 372, 164, -1, -1, true, "");
                placeButton(15, 370, 18, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
            } else {
                placeButton(5, 348, 54, 44, 40, false, "");
                placeButton(6, 348, 104, 44, 40, false, "");
                placeButton(4, 348, 164, -1, -1, true, "");
            }
            placeButton(13, 9, 164, -1, -1, false, "");
            placeButton(14, showMocoButton ? 398 : 348, 164, -1, -1, false, "");
            game.drawRegion(leftPanel, -leftOffset, 0, 0, 0, leftMargin, 240);
            game.drawRegion(rightPanel, 240, 0, 0, 0, rightMargin, 240);
        }
        // All buttons are drawn after every placement; then the press and drag state is cleared so
        // no button stays held across a relayout.
        drawButtons();
        fullRedraw = true;
        keyHeld = false;
        touchHeld = false;
        dragging = false;
        redrawingKeys = false;
        pressedButton = -1;
        repeatPress = false;
        longPress = false;
        setButtonPressed(0, false);
        setButtonPressed(1, false);
        setButtonPressed(2, false);
        setButtonPressed(3, false);
        setButtonPressed(4, false);
        // Button 15 may not be placed in the current layout; buttonSlot returns -1 then, and this
        // check avoids indexing buttonPressed with -1.
        if (buttonSlot(15) != -1 && buttonPressed[buttonSlot(15)]) {
            setButtonPressed(15, false);
        }
        selectButton(-1, -1, 0);
        game.setUpdateMode(3);
        game.end();
    }

    // Redraws keys 7 to 10 that were marked dirty; defers when called off the game thread
    private void redrawDirtyKeys() {
        // Does nothing unless one of the flags is set, so repeated calls are cheap.
        if (dirtyKey7 || dirtyKey8 || dirtyKey9 || dirtyKey10) {
            redrawingKeys = true;
            synchronized (DrawSync.lock) {
                // There are three drawing paths. If the renderer is already mid-frame, the keys
                // are drawn into that frame. If it is buffered, only the game thread may draw,
                // under a buffer lock. Otherwise the method opens and closes its own frame.
                if (game.isDrawing()) {
                    if (dirtyKey7) {
                        drawButton(7);
                    }
                    if (dirtyKey8) {
                        drawButton(8);
                    }
                    if (dirtyKey9) {
                        drawButton(9);
                    }
                    if (dirtyKey10) {
                        drawButton(10);
                    }
                } else if (game.isBuffered()) {
                    // A call from another thread returns with the dirty flags still set and
                    // redrawDeferred raised, so the keys are drawn on a later call from the game
                    // thread.
                    if (Thread.currentThread().getId() != gameThread.getId()) {
                        redrawDeferred = true;
                        return;
                    }
                    if (!game.isBufferLocked()) {
                        game.lockBuffer();
                    }
                    if (dirtyKey7) {
                        drawButton(7);
                    }
                    if (dirtyKey8) {
                        drawButton(8);
                    }
                    if (dirtyKey9) {
                        drawButton(9);
                    }
                    if (dirtyKey10) {
                        drawButton(10);
                    }
                    if (!game.isBufferLocked()) {
                        game.unlockBuffer();
                    }
                } else {
                    game.begin();
                    if (dirtyKey7) {
                        drawButton(7);
                    }
                    if (dirtyKey8) {
                        drawButton(8);
                    }
                    if (dirtyKey9) {
                        drawButton(9);
                    }
                    if (dirtyKey10) {
                        drawButton(10);
                    }
                    game.end();
                }
                // Cleared inside the lock after drawing; the deferred path returns before reaching
                // here, so its flags survive.
                dirtyKey7 = false;
                dirtyKey8 = false;
                dirtyKey9 = false;
                dirtyKey10 = false;
            }
            redrawingKeys = false;
        }
    }

    // Same as redrawDirtyKeys, also covering keys 11 and 12
    private void redrawDirtyKeysWide() {
        // Buttons 11 and 12 are placed only by topButtonLayout, the top-key branch of padLayout
        // and the side-panel layout, so this variant covers them as well.
        if (dirtyKey7 || dirtyKey8 || dirtyKey9 || dirtyKey10 || dirtyKey11 || dirtyKey12) {
            redrawingKeys = true;
            synchronized (DrawSync.lock) {
                if (game.isDrawing()) {
                    if (dirtyKey7) {
                        drawButton(7);
                    }
                    if (dirtyKey8) {
                        drawButton(8);
                    }
                    if (dirtyKey9) {
                        drawButton(9);
                    }
                    if (dirtyKey10) {
                        drawButton(10);
                    }
                    if (dirtyKey11) {
                        drawButton(11);
                    }
                    if (dirtyKey12) {
                        drawButton(12);
                    }
                } else if (game.isBuffered()) {
                    // Same rule as the narrow variant: when buffered, a thread other than
                    // gameThread only records the request and leaves every flag set.
                    if (Thread.currentThread().getId() != gameThread.getId()) {
                        redrawDeferred = true;
                        return;
                    }
                    if (!game.isBufferLocked()) {
                        game.lockBuffer();
                    }
                    if (dirtyKey7) {
                        drawButton(7);
                    }
                    if (dirtyKey8) {
                        drawButton(8);
                    }
                    if (dirtyKey9) {
                        drawButton(9);
                    }
                    if (dirtyKey10) {
                        drawButton(10);
                    }
                    if (dirtyKey11) {
                        drawButton(11);
                    }
                    if (dirtyKey12) {
                        drawButton(12);
                    }
                    if (!game.isBufferLocked()) {
                        game.unlockBuffer();
                    }
                } else {
                    game.begin();
                    if (dirtyKey7) {
                        drawButton(7);
                    }
                    if (dirtyKey8) {
                        drawButton(8);
                    }
                    if (dirtyKey9) {
                        drawButton(9);
                    }
                    if (dirtyKey10) {
                        drawButton(10);
                    }
                    if (dirtyKey11) {
                        drawButton(11);
                    }
                    if (dirtyKey12) {
                        drawButton(12);
                    }
                    game.end();
                }
                dirtyKey7 = false;
                dirtyKey8 = false;
                dirtyKey9 = false;
                dirtyKey10 = false;
                dirtyKey11 = false;
                dirtyKey12 = false;
            }
            redrawingKeys = false;
        }
    }

    private void resetShotStage() {
        // With variedShot the stage jumps to 5 and beginComputerShot runs at once; otherwise the
        // stage goes back to 0.
        if (variedShot) {
            shotStage = 5;
            beginComputerShot();
        } else {
            shotStage = 0;
        }
    }

    private void updatePeak(int peakLevel) {
        // Keeps the running maximum. For example, with a peak of 3, a call with 2 leaves 3 and a
        // call with 5 stores 5; equal values simply overwrite.
        if (this.peakLevel <= peakLevel) {
            this.peakLevel = peakLevel;
        }
    }

    // Adds the deviation of the shot to position, drift, speed and spin
    private void applyShotVariance() {
        if (variedShot) {}
        // deviationSign gives the direction and deviationKind the class of miss for each input:
        // kind 1 adds nothing, kind 2 adds a fixed amount, and any other kind adds a random
        // amount.
        int aimSign = deviationSign(aimInput, 0);
        int speedLevel = this.stoneSpeed[0] / 100;
        int offsetX;
        int driftX;
        switch (deviationKind(aimInput, 0)) {
            case 1:
                driftX = 0;
                offsetX = 0;
                break;
            case 2:
                // Fixed aim miss: with aimSign 1 and stoneSpeed[0] 2500, speedLevel is 25, so
                // offsetX is 300 and driftX is 25 / 10 + 12 = 14.
                offsetX = aimSign * 300;
                driftX = aimSign * (speedLevel / 10 + 12);
                break;
            default:
                offsetX = randomRange(aimSign * 450, aimSign * 900);
                driftX = randomRange((speedLevel / 3 + 20) * aimSign, aimSign * (speedLevel / 3 + 40));
                break;
        }
        // Deviations are scaled by 200 / (accuracy + 100), so an accuracy of 100 keeps them whole,
        // 0 doubles them and 300 halves them. For example, offsetX 300 at accuracy 50 adds 300 *
        // 200 / 150 = 400. Integer division truncates toward zero.
        stoneX[0] += offsetX * 200 / (accuracy[0] + 100);
        stoneVelX[0] += driftX * 200 / (accuracy[0] + 100);
        if (variedShot) {
            int speedSign = deviationSign(speedInput, 1);
            int spinSign = deviationSign(spinInput, 2);
            int speedChange;
            switch (deviationKind(speedInput, 1)) {
                case 1:
                    speedChange = 0;
                    break;
                case 2:
                    speedChange = (speedLevel / 2 + 120) * speedSign;
                    break;
                default:
                    {
                        // speedLevel is reused here as the upper bound. With speedLevel 25 and a
                        // positive sign, the range is 265 to 385, and the result is then negated,
                        // so the speed drops by 265 to 385 before scaling.
                        int low = (speedLevel + 240) * speedSign;
                        speedLevel += 360;
                        speedChange = randomBetween(low, speedLevel * speedSign);
                        if (speedSign > 0) {
                            speedChange *= -1;
                        }
                        break;
                    }
            }
            // Speed deviation is scaled by accuracy[1] and spin deviation by accuracy[2], in the
            // same way as aim uses accuracy[0].
            stoneSpeed[0] += speedChange * 200 / (accuracy[1] + 100);
            switch (deviationKind(spinInput, 2)) {
                case 1:
                    break;
                case 2:
                    // Fixed spin miss: with accuracy[2] at 100 this adds spinSign * 480.
                    stoneSpin[0] += spinSign * 480 * 200 / (accuracy[2] + 100);
                    break;
                default:
                    // Unlike the other cases, this replaces the spin instead of adding to it, with
                    // a signed random value bounded by maxSpin(true) * 1000.
                    this.stoneSpin[0] = randomSigned(maxSpin(true) * 1000);
                    break;
            }
        } else {
            // Without variation, speed and spin come straight from the inputs, multiplying before
            // dividing. speedInput 13 gives 0 and 23 gives 10 * 3 / 2 * 100 = 1500; spinInput 48
            // gives 0 and 57 gives 9 * 2 / 3 * 1000 = 6000.
            this.stoneSpeed[0] = (speedInput - 13) * 3 / 2 * 100;
            this.stoneSpin[0] = (spinInput - 48) * 2 / 3 * 1000;
        }
        commitShot(true);
    }

    // Requests the new orientation, waits for the surface and resets input state
    private void changeOrientation(int newOrientation) {
        Log.i("MyTrace", "orient = " + newOrientation + " andConfigOrient = " + orientation);
        Configuration configuration = getResources().getConfiguration();
        // Stored before the test below, so the test compares the requested orientation against the
        // current Configuration.
        orientation = newOrientation;
        // Cleared before anything is requested, so the wait loop further down waits for a fresh
        // ready signal rather than a stale one.
        isReady = false;
        sleepMillis(250L);
        // True when the device already matches the request: orientation 1 or -1 needs
        // Configuration.ORIENTATION_LANDSCAPE (2), and any other value needs a non-landscape
        // configuration. In that case only the layout is recomputed; otherwise a rotation is
        // requested.
        if ((orientation != 1 && orientation != -1 || configuration.orientation == 2)
                && (orientation == 1 || orientation == -1 || configuration.orientation != 2)) {
            setupOrientation(orientation, (int) displayWidth, (int) displayHeight);
            layoutScreen(getWidth(), getHeight());
        } else {
            orientation = newOrientation;
            switch (newOrientation) {
                case -1:
                case 1:
                    // 0 and 1 are ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE and
                    // SCREEN_ORIENTATION_PORTRAIT.
                    activity.setRequestedOrientation(0);
                    break;
                default:
                    activity.setRequestedOrientation(1);
                    break;
            }
            setupOrientation(orientation, (int) displayWidth, (int) displayHeight);
        }
        // Polls every 50 ms until isReady turns true; the loop has no other exit.
        while (!isReady) {
            sleepMillis(50L);
        }
        orientationChanged = true;
        // Fresh empty buffers, zeroed counters and cleared button arrays throw away any partial
        // input or held button from before the rotation.
        inputBuffer = null;
        displayBuffer = null;
        inputBuffer = new StringBuffer("");
        displayBuffer = new StringBuffer("");
        inputLength = 0;
        inputCount = 0;
        inputFlags[0] = false;
        resetKeyState();
        for (int slot = 0; slot < 31; slot++) {
            buttonTimers[slot] = 0;
            buttonPressed[slot] = false;
            buttonReleased[slot] = false;
        }
        // Rebuilt last so that the new layout is drawn with the input state already reset.
        layoutButtons();
    }

    // Moves the stone over the delivery run; a key press may skip the wait
    private void animateDelivery() {
        // The stone is first moved back by 30 steps; the 30-frame loop then adds one step per
        // frame, so it ends where it began. For example, a step of 40 subtracts 1200 and then adds
        // 40 thirty times.
        int step = velocityComponents(stoneSpeed[0], 0)[1] * 2;
        stoneY[0] -= step * 30;
        stopAnimation(0);
        for (int frame = 0; frame < 30; frame++) {
            // Skipping is allowed when bit value 4 is set in the current player's flags or
            // skipAllowed is true; key bit 0x80 requests it. Once set, skipRequested stays true
            // for the rest of the run.
            if (((playerFlags[currentPlayer] & 4) != 0 || skipAllowed) && (readKeys() & 0x80) != 0) {
                skipRequested = true;
            }
            stoneY[0] += step;
            // The camera follows the stone: with scrollY set this way, the stone's row (1100 -
            // stoneY / 1000) always sits 180 pixels below scrollY.
            scrollY = 1100 - stoneY[0] / 1000 - 180;
            int screenOffset = 1100 - stoneY[0] / 1000 - scrollY - 9;
            if (!skipRequested) {
                // The first frame waits 500 ms and later frames 50 ms; after a skip no waits or
                // draws happen, but the stone's position still advances to its end point.
                waitFrame(frame == 0 ? 500 : 50);
                if (frame == 0 && ((playerFlags[currentPlayer] & 4) != 0 || skipAllowed)) {
                    showMessage("", "\uff7d\uff77\uff6f\uff8c\uff9f");
                }
            }
            // World to screen: stoneX 5000 gives column 85, and stoneY 300000 gives row 1100 - 300
            // = 800, so larger y values move the stone up the screen.
            stoneScreenX = stoneX[0] / 1000 + 80;
            stoneScreenY = 1100 - stoneY[0] / 1000;
            if (!skipRequested) {
                drawField();
                drawStones();
                flipScreen();
            }
        }
        // After the run, frameDelay drops to 25 and animation 0 restarts with its counter reloaded
        // from animLength[0].
        frameDelay = 25;
        stopAnimation(0);
        startAnimation(0);
    }

    private void startAnimation(int index) {
        animActive[index] = true;
        animCounter[index] = animLength[index];
    }

    // Keeps the rounded and clamped shot values, then delivers the stone
    private void storeShot() {
        // Each value is rounded toward zero to a multiple of 1000 or 100; Java's % keeps the sign,
        // so a spin of -4700 becomes -4700 - (-700) = -4000.
        savedX = stoneX[0] - stoneX[0] % 1000;
        savedSpeed = stoneSpeed[0] - stoneSpeed[0] % 100;
        savedSpin = stoneSpin[0] - stoneSpin[0] % 1000;
        // Speed is clamped to the range 1600 to maxSpeed(false) * 100, and spin to plus or minus
        // maxSpin(false) * 1000. Because the upper bound is applied second, it wins if it is ever
        // below 1600.
        savedSpeed = savedSpeed > 1600 ? savedSpeed : 1600;
        savedSpeed = savedSpeed < maxSpeed(false) * 100 ? savedSpeed : maxSpeed(false) * 100;
        savedSpin = savedSpin > -maxSpin(false) * 1000 ? savedSpin : -maxSpin(false) * 1000;
        savedSpin = savedSpin < maxSpin(false) * 1000 ? savedSpin : maxSpin(false) * 1000;
        // The saved values are complete before the history, the shot info and the delivery run use
        // them.
        savedStrength = shotStrength(true);
        storeShotHistory();
        drawShotInfo();
        animateDelivery();
    }

    private void stopAnimation(int index) {
        animActive[index] = false;
    }

    private int sweepPower() {
        // Stat column 3 drives all three sweep values: power 10x + 30, duration 3x + 60 and count
        // x + 2. For example, a stat of 4 gives 70, 72 and 6.
        return currentStats[3] * 10 + 30;
    }

    // Moves a touch near the left or right edge onto the neighbouring area after a recent edge touch
    private int adjustEdgeTouchX(int x) {
        boolean nearEdge = true;
        // Applies only outside padLayout and while correction is enabled; in every other case x is
        // returned unchanged.
        if (!padLayout && !Curling.disableEdgeCorrection) {
            long currentTimeMillis = System.currentTimeMillis();
            // A touch in the centre band within the last 1200 ms switches correction off; no
            // timestamps are updated then.
            if (currentTimeMillis - centerTouchTime >= 1200L) {
                int wasNear;
                // Records whether the previous touch landed just beyond either edge. Left and
                // right share this flag, so a previous touch beyond the right edge also enables
                // snapping at the left.
                if (!nearLeftEdge && !nearRightEdge) {
                    wasNear = 0;
                } else {
                    wasNear = 1;
                }
                // Within 600 ms of the previous touch, a touch in the 20-pixel strip inside the
                // left edge snaps to -8 if the previous one was outside. For example, x -30
                // followed by x 12 returns -8.
                if (currentTimeMillis - leftTouchTime < 600L) {
                    if (wasNear != 0 && x >= 0 && x < 20) {
                        Log.i("MyTrace", "getNearTouchX x=" + x + " -> x=-8");
                        x = -8;
                    }
                    // Beyond the left edge means x in the range -128 up to but not including 0.
                    nearLeftEdge = -128 <= x && x < 0;
                } else {
                    nearLeftEdge = false;
                }
                // Both edge timestamps are set on every call that gets this far, so they always
                // hold the same time.
                leftTouchTime = currentTimeMillis;
                if (currentTimeMillis - rightTouchTime < 600L) {
                    if (wasNear != 0 && 220 <= x && x < 240) {
                        Log.i("MyTrace", "getNearTouchX x=" + x + " -> x=248");
                        x = 248;
                    }
                    // Beyond the right edge means x in the range 240 up to but not including 288.
                    nearRightEdge = 240 > x || x >= 288 ? false : nearEdge;
                } else {
                    nearRightEdge = false;
                }
                rightTouchTime = currentTimeMillis;
                // Touches in the band from 24 up to 216 start the 1200 ms lockout checked above.
                if (24 <= x && x < 216) {
                    centerTouchTime = currentTimeMillis;
                }
            }
        }
        return x;
    }

    private int sweepDuration() {
        return currentStats[3] * 3 + 60;
    }

    // Moves a touch just above the bottom edge onto the button area after a recent touch there
    private int adjustEdgeTouchY(int y) {
        boolean nearEdge = false;
        // The vertical counterpart applies only in padLayout, where buttons sit below the
        // 240-pixel field.
        if (padLayout && !Curling.disableEdgeCorrection) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - centerTouchTime >= 1200L) {
                if (currentTimeMillis - bottomTouchTime < 600L) {
                    // A touch in the strip from 220 up to 240 snaps to 248 when the previous
                    // touch, within 600 ms, landed between 240 and 263 inclusive.
                    if (nearBottomEdge && 220 <= y && y < 240) {
                        Log.i("MyTrace", "getNearTouchY y=" + y + " -> y=248");
                        y = 248;
                    }
                    nearBottomEdge = 240 <= y && y <= 263 ? true : nearEdge;
                } else {
                    nearBottomEdge = false;
                }
                bottomTouchTime = currentTimeMillis;
                if (24 <= y && y < 216) {
                    centerTouchTime = currentTimeMillis;
                }
            }
        }
        return y;
    }

    private int sweepCount() {
        return currentStats[3] + 2;
    }

    // Subtracts the touch offset, interpolated between the three calibration points
    private int correctTouchX(int x) {
        // Piecewise linear blending: below 40 the full offset[0] applies, from 40 to 120 it blends
        // from offset[0] to offset[1], from 120 to 200 from offset[1] to offset[2], and above that
        // offset[2]. With offsets 4, 8 and 2, x 80 subtracts (320 + 160) / 80 = 6, giving 74.
        return x < 40 ? x - touchOffsetX[0]
                : x < 120 ? x - (touchOffsetX[1] * (x - 40) + touchOffsetX[0] * (120 - x)) / 80
                : x < 200 ? x - (touchOffsetX[1] * (200 - x) + touchOffsetX[2] * (x - 120)) / 80 : x - touchOffsetX[2];
    }

    /**
     * Same three-point interpolation as correctTouchX, using the Y offsets.
     */
    private int correctTouchY(int y) {
        return y < 40 ? y - touchOffsetY[0]
                : y < 120 ? y - (touchOffsetY[1] * (y - 40) + touchOffsetY[0] * (120 - y)) / 80
                : y < 200 ? y - (touchOffsetY[1] * (200 - y) + touchOffsetY[2] * (y - 120)) / 80 : y - touchOffsetY[2];
    }

    // Copies the current player's stats; from the eighth round on they are pulled towards the sixth value
    private void loadPlayerStats() {
        int stat = 0;
        for (int column = 0; column < 6; column++) {
            // Copies all six columns; column 5 is the reference value for the adjustment below.
            currentStats[column] = playerStats[currentPlayer][column];
        }
        // From round index 8 on, stats 0 to 4 below column 5 are raised to it, and those above are
        // lowered to it only when randomPercent(25) is true. For example, with column 5 at 6, a
        // stat of 3 becomes 6 and a stat of 8 may stay 8.
        if (roundIndex >= 8) {
            for (; stat < 5; stat++) {
                if (currentStats[stat] < playerStats[currentPlayer][5]) {
                    currentStats[stat] = playerStats[currentPlayer][5];
                } else if (currentStats[stat] > playerStats[currentPlayer][5] && randomPercent(25)) {
                    currentStats[stat] = playerStats[currentPlayer][5];
                }
            }
        }
    }

    // Maps an Android key code to a game button, -1 if it has none
    private int mapKeyCode(int keyCode) {
        // Default result: DPAD_CENTER (23), SPACE (62) and ENTER (66) break without assigning, so
        // they return 1.
        int button = 1;
        // swapBackMenu exchanges KEYCODE_BACK (4) and KEYCODE_MENU (82) before mapping.
        if (swapBackMenu) {
            if (keyCode == 4) {
                keyCode = 82;
            } else if (keyCode == 82) {
                keyCode = 4;
            }
        }
        switch (keyCode) {
            // D-pad and gamepad keys only set dpadUsed, then fall through into the general mapping
            // without a break.
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 99:
            case 100:
            case 108:
            case 109:
                dpadUsed = true;
            default:
                {
                    // A custom mapping, when it is not -1, takes priority over the built-in table.
                    int custom = customKeyCode(keyCode);
                    if (custom != -1) {
                        button = custom;
                    } else if (!KeyCharacterMap.deviceHasKey(108) || keyCode != 4) {
                        switch (keyCode) {
                            case 1:
                            case 29:
                            case 65:
                            case 82:
                            case 94:
                            case 100:
                            case 131:
                            case 133:
                                button = 6;
                                break;
                            case 2:
                            case 4:
                            case 27:
                            case 47:
                            case 95:
                            case 99:
                            case 132:
                            case 134:
                                button = 7;
                                break;
                            // Digit keys 0 to 9 (codes 7 to 16) map to buttons 8 to 17 in order.
                            case 7:
                                button = 8;
                                break;
                            case 8:
                                button = 9;
                                break;
                            case 9:
                                button = 10;
                                break;
                            case 10:
                                button = 11;
                                break;
                            case 11:
                                button = 12;
                                break;
                            case 12:
                                button = 13;
                                break;
                            case 13:
                                button = 14;
                                break;
                            case 14:
                                button = 15;
                                break;
                            case 15:
                                button = 16;
                                break;
                            case 16:
                                button = 17;
                                break;
                            case 17:
                            case 50:
                            case 109:
                                button = 18;
                                break;
                            case 18:
                            case 30:
                            case 108:
                                button = 19;
                                break;
                            // D-pad up, down, left and right (19 to 22) map to buttons 2 to 5,
                            // alongside some letter and gamepad keys.
                            case 19:
                            case 37:
                                button = 2;
                                break;
                            case 20:
                            case 41:
                                button = 3;
                                break;
                            case 21:
                            case 38:
                            case 45:
                            case 102:
                                button = 4;
                                break;
                            case 22:
                            case 39:
                            case 40:
                            case 44:
                            case 103:
                                button = 5;
                                break;
                            case 23:
                            case 62:
                            case 66:
                                break;
                            case 32:
                            case 96:
                                button = 20;
                                break;
                            case 34:
                            case 97:
                                button = 21;
                                break;
                            case 52:
                            case 101:
                                button = 23;
                                break;
                            case 54:
                            case 98:
                                button = 22;
                                break;
                            default:
                                button = -1;
                                break;
                        }
                    }
                    // This break keeps the default branch from falling into the volume case below.
                    break;
                }
            // Volume up and down (24, 25) return -1, the same as keys missing from the table.
            case 24:
            case 25:
                button = -1;
                break;
        }
        return button;
    }
}
