/*
 * Draws a curling game on a SurfaceView and turns touches into game input. Drawing goes through
 * the instance painter for the sheet, stones, thrower, mini-map, trails, windows and text, while
 * prompts and direct key, button and entry redraws go to the shared static screenPainter inside
 * lock/unlock. Stone and trail positions are kept in thousandths of a pixel and mapped to a
 * 240-pixel-wide virtual screen as x/1000 + 100 and 1100 - y/1000 - scrollY. Touch handlers
 * convert raw coordinates, record per-pointer state in parallel arrays, then offer pointer 0 to
 * state-specific handlers before falling back to soft-key handling. The state field picks which
 * branch each handler takes.
 */
package jp.ralrerel.curling;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.InputStream;

class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Static and shared: prompt text, screen rectangles and the key and entry redraws done during
     * touch handling all draw through it.
     */
    public static Painter screenPainter;
    /**
     * Number of leading slots in the 17-slot stone arrays that are drawn and ranked.
     */
    private int stoneCount;
    /**
     * Thrower position in screen pixels, used only once scrollY passes 860; throwerY is still
     * shifted by scrollY when drawn.
     */
    private int throwerX;
    private int throwerY;
    private int tickCount;
    /**
     * When set, the next dispatchKey flushes the painter before handling the key and clears the
     * flag.
     */
    private boolean pendingFlush;
    /**
     * Geometry of the last box drawn by drawWindowBox.
     */
    private int windowX;
    private int windowY;
    private int windowWidth;
    private int windowHeight;
    private int subState;
    private int cursorIndex;
    private int opponentIndex;
    private boolean scrollDrag;
    /**
     * Vertical scroll of the sheet in pixels; drawSheet switches what it draws at 120, 360 and
     * 860.
     */
    private int scrollY;
    /**
     * Bit 4 flips the sliding thrower between sprite rows 0 and 66 every four frames; values under
     * 120 show the guide in vs mode state 25.
     */
    private int animFrame;
    private boolean vsMode;
    private boolean altUniform;
    private boolean fixedStats;
    private boolean secondPlayer;
    /**
     * Bitmask over 11 skills; when bit n is set, drawTeamInfo lists skillTexts[n][0].
     */
    private int learnedSkills;
    private boolean showTrails;
    private boolean showAllTrails;
    private boolean shotInProgress;
    private boolean showRanks;
    private int stageNumber;
    private long lastDrawTime;
    private Painter painter;
    private boolean clampX;
    private boolean hasHardKeys;
    private boolean touchIgnored;
    private boolean keysDirty;
    private boolean modalActive;
    private boolean needsRedraw;
    private boolean calibrationUpdated;
    private boolean leftKeyChanged;
    private boolean rightKeyChanged;
    Sprite titleImage;
    private boolean gestureMode;
    private boolean releaseBlocked;
    private boolean softKeyboardShown;
    private boolean menuOpen;
    Sprite backImage;
    private boolean calibrationPending;
    /**
     * Count of accepted calibration taps, 0 to 9; indexes calibrationTargets and both offset
     * arrays.
     */
    private int calibrationCount;
    private int bannerX;
    private int bannerY;
    private int bannerWidth;
    private int touchedButton;
    private boolean holdFlag;
    private int touchedEntry;
    private int entryCount;
    private int dialogState;
    private boolean canEditTeam;
    private int bannerHeight;
    private boolean endingShown;
    private boolean endKeyHidden;
    private String promptText;
    private int promptValue;
    private boolean promptShown;
    private int selectedItem;
    Sprite ownTeamIcon;
    private int dragX;
    private int dragY;
    private int dragStartX;
    private int dragStartY;
    private int dragDistance;
    private long dragStartTime;
    private boolean dragInLowerArea;
    private boolean draggingOutside;
    Sprite houseImage;
    Sprite iceImage;
    Sprite miniMapImage;
    Sprite mainImage;
    Sprite playerImageA;
    Sprite playerImageB;
    Sprite bubbleImage;
    Sprite iconImage;
    Widget primaryWidget = null;
    Widget secondaryWidget = null;
    Sprite[] teamIcons = new Sprite[11];
    Sprite[] stoneImages = new Sprite[2];
    Sprite[] miniStoneImages = new Sprite[2];
    /**
     * Slot 0 is the stone that the thrower sprite follows. Example: stoneX 0, stoneY 1000000 draws
     * the stone centred at (100, 100 - scrollY).
     */
    private int[] stoneX = new int[17];
    private int[] stoneY = new int[17];
    private int[] stoneVx = new int[17];
    private int[] stoneRotation = new int[17];
    private int[] stoneTeam = new int[17];
    private boolean[] stoneActive = new boolean[17];
    private int[] stoneVy = new int[17];
    /**
     * Indexed [stone][point] with 50 points per stone, in the same thousandth units as the stone
     * arrays.
     */
    private int[][] trailX;
    private int[][] trailY;
    final String[] nameTable;
    final int[][] paramTable;
    /**
     * Only abilities[3] feeds calcPower and calcAccuracy.
     */
    private int[] abilities;
    final int[][] statTable;
    /**
     * Index 0 adds 5 to power and index 1 adds 2 to accuracy when the caller asks for skills.
     */
    private boolean[] skillActive;
    final String[][] skillTexts;
    final String[] textTable;
    private StringBuffer leftKeyLabel;
    private StringBuffer rightKeyLabel;
    /**
     * Per-pointer arrays indexed by pointer id; only pointer 0 reaches buttons, dialog entries and
     * the state handlers.
     */
    private boolean[] pointerDown;
    private boolean[] pointerDragging;
    private boolean[] pointerMoved;
    private boolean[] pointerHeld;
    /**
     * -1 when the touch did not start on a key.
     */
    private int[] pressedKey;
    private int[] pressedKeyCode;
    private int[] pointerX;
    private int[] pointerY;
    private int[] pointerStartX;
    private int[] pointerStartY;
    private boolean[] buttonVisible;
    private StringBuffer[] buttonTexts;
    /**
     * Parallel arrays for dialog entries; only the first entryCount slots are valid.
     */
    private int[] entryX;
    private int[] entryY;
    private int[] entryWidth;
    private int[] entryHeight;
    private int[] entryId;
    private int[] entryColor;
    private String[] entryLabel;
    private String[] entrySubLabel;
    private int[] calibrationOffsetX;
    private int[] calibrationOffsetY;
    /**
     * Rows of {x, y} targets for the calibration taps.
     */
    final int[][] calibrationTargets;
    /**
     * Current screen state; compared with dialogState to enable entry hits and switched on by the
     * touch handlers.
     */
    private int state;

    /**
     * Each glyph is a 32x25 cell cut from a vertical strip in mainImage, but the pen moves only 24
     * pixels, so glyphs overlap by 8. Digits sit at row (c - 48) * 28, so '3' comes from y 84; '-'
     * and 'A' have fixed rows, and a space only advances. Any other character takes the digit
     * path.
     */
    private void drawVectorNumber(String line, int x, int y) {
        int i;
        for (i = 0; i < line.length(); i++) {
            if (line.charAt(i) == ' ') {
                x += 24;
            } else if (line.charAt(i) == 'A') {
                this.painter.drawRegion(this.mainImage, x, y, 0, 308, 32, 25);
                x += 24;
            } else if (line.charAt(i) == '-') {
                this.painter.drawRegion(this.mainImage, x, y, 0, 280, 32, 25);
                x += 24;
            } else {
                this.painter.drawRegion(this.mainImage, x, y, 0, (line.charAt(i) - 48) * 28, 32, 25);
                x += 24;
            }
        }
    }

    /**
     * Centres by the widest line on the 240-pixel screen; a 100-pixel-wide text starts at x 70.
     */
    private void drawCenteredScreenString(String text, int y, int color, int outlineColor) {
        drawScreenOutlinedString(text, (240 - screenTextWidth(text)) / 2, y, color, outlineColor);
    }

    /**
     * Four one-pixel offsets in the outline colour are drawn first, so the main colour drawn last
     * stays on top.
     */
    private void drawOutlinedString(String str, int x, int y, int color, int outlineColor) {
        drawColoredString(str, x, y + 1, outlineColor);
        drawColoredString(str, x + 1, y, outlineColor);
        drawColoredString(str, x, y - 1, outlineColor);
        drawColoredString(str, x - 1, y, outlineColor);
        drawColoredString(str, x, y, color);
    }

    /**
     * Draws back to front: ice, house, stones, thrower, guide, rank labels, mini-map, trails and
     * then the optional overlay. Each later layer covers the earlier ones.
     */
    private void drawSheet(boolean withOverlay) {
        beginSheetDraw();
        if (this.scrollY > 120) {
            int iceY;
            // Steps iceY up by the 240-pixel tile height until it lands in 0 to 239, so the two
            // draws cover the screen. Example: scrollY 700 gives -340, then -100, then 140, drawn
            // at -100 and 140.
            for (iceY = 360 - this.scrollY; iceY < 0; iceY += 240) {
            }
            this.painter.drawImage(this.iceImage, 0, iceY - 240);
            this.painter.drawImage(this.iceImage, 0, iceY);
        }
        // The house is drawn after the ice, so it covers the ice while both show (scrollY 121 to
        // 359).
        if (this.scrollY < 360) {
            this.painter.drawImage(this.houseImage, 0, 0 - this.scrollY);
        }
        for (int i = 0; i < this.stoneCount; i++) {
            // Java's % keeps the sign, so a rotation of -1 gives -1 and is moved to frame 3; the
            // frame picks an 18-pixel column.
            int frame = this.stoneRotation[i] % 4;
            if (frame < 0) {
                frame += 4;
            }
            // The -9 offsets centre the 18x18 sprite on the stone position.
            this.painter.drawRegion(this.stoneImages[this.stoneTeam[i]], this.stoneX[i] / 1000 + 100 - 9, 1100 - this.stoneY[i] / 1000 - this.scrollY - 9, frame * 18, 0, 18, 18);
        }
        // Far down the sheet the thrower stands at its own position, using row 0 until stone 0
        // drops below -10. Otherwise, while stone 0 is under 795 pixels, a sliding sprite follows
        // it with the row chosen by animFrame.
        if (this.scrollY > 860) {
            int playerY = this.throwerY - this.scrollY + 3;
            this.painter.drawRegion(this.vsMode && !this.secondPlayer ? this.playerImageA : this.playerImageB, this.throwerX - 10, playerY - 6, 0, this.stoneY[0] < -10 ? 0 : 66, 40, 66);
        } else if (this.stoneY[0] / 1000 < 795) {
            this.painter.drawRegion(this.vsMode && !this.secondPlayer ? this.playerImageA : this.playerImageB, this.stoneX[0] / 1000 + 100 - 40, 1100 - this.stoneY[0] / 1000 - this.scrollY - 80, 40, (this.animFrame & 4) == 0 ? 0 : 66, 80, 66);
        }
        if (this.state == 25 && this.vsMode && this.animFrame < 120) {
            drawGuide();
        }
        // Stones whose rank is -1 get no label; the others get a black 10x14 box to the right of
        // the stone.
        if (this.showRanks) {
            for (int i = 0; i < this.stoneCount; i++) {
                int rank = stoneRank(i);
                if (rank != -1) {
                    int labelX = this.stoneX[i] / 1000 + 100 + 8;
                    int labelY = 1100 - this.stoneY[i] / 1000 - this.scrollY - 3;
                    fillRect(labelX, labelY, 10, 14, Color.rgb(0, 0, 0));
                    drawColoredString("" + rank, labelX + 2, labelY + 1, Color.rgb(255, 255, 255));
                }
            }
        }
        // The mini-map starts at x 200 and scales the sheet by 1/5. Example: stoneY 1000000 gives
        // (1100 - 1000) / 5 = 20, and the 4-pixel mark is drawn at y 18.
        this.painter.drawImage(this.miniMapImage, 200, 0);
        for (int i = 0; i < this.stoneCount; i++) {
            this.painter.drawImage(this.miniStoneImages[this.stoneTeam[i]], this.stoneX[i] / 1000 / 5 + 222 - 2, (1100 - this.stoneY[i] / 1000) / 5 - 2);
        }
        // Redraws the 3-pixel left strip of the mini-map over the marks just drawn, covering any
        // that reach its left edge.
        this.painter.drawRegion(this.miniMapImage, 200, 0, 200, 0, 3, 240);
        if (this.showTrails) {
            // Without showAllTrails only stone 0's trail is drawn; all 50 points are plotted each
            // time, on the sheet and on the mini-map.
            int trailCount = this.showAllTrails ? this.stoneCount : 1;
            for (int stone = 0; stone < trailCount; stone++) {
                for (int point = 0; point < 50; point++) {
                    fillRect(this.trailX[stone][point] / 1000 + 100 - 3, 1100 - this.trailY[stone][point] / 1000 - this.scrollY - 3, 6, 6, Color.rgb(255, 96, 0));
                    fillRect(this.trailX[stone][point] / 1000 / 5 + 222 - 1, (1100 - this.trailY[stone][point] / 1000) / 5 - 1, 2, 2, Color.rgb(255, 96, 0));
                }
            }
        }
        // The overlay is drawn last so that it stays above the sheet.
        if (withOverlay) {
            drawOverlay();
        }
        this.lastDrawTime = System.currentTimeMillis();
    }

    // 1 when the value lies in the first range, 2 when in the second, otherwise 0
    private int rangeIndex(int value, int key) {
        int[] ranges = rangesFor(key);
        int firstStart = ranges[0];
        int firstEnd = ranges[1];
        int secondStart = ranges[2];
        int secondEnd = ranges[3];
        // The first range is skipped when its start is -1 and is tested first, so a value in both
        // ranges gives 1. With ranges {10,20,30,40}: 15 gives 1, 35 gives 2 and 25 gives 0.
        return firstStart == -1 || firstStart > value || value > firstEnd
                ? (secondStart <= value && value <= secondEnd ? 2 : 0)
                : 1;
    }

    /**
     * Returns the entry's id, not its index, and only while the dialog state is current and
     * pointer 0 is down. The tight pass allows 4 pixels on each side and 2 below, and the earliest
     * matching entry wins.
     */
    private int findEntryAt(int x, int y, boolean loose) {
        if (this.state == this.dialogState && this.pointerDown[0]) {
            for (int i = 0; i < this.entryCount; i++) {
                if (this.entryX[i] - 4 <= x && x <= this.entryX[i] + this.entryWidth[i] + 4 && this.entryY[i] <= y && y <= this.entryY[i] + this.entryHeight[i] + 2) {
                    return this.entryId[i];
                }
            }
            if (loose) {
                // second pass with a wider margin around each entry
                for (int i = 0; i < this.entryCount; i++) {
                    if (this.entryX[i] - 12 <= x && x <= this.entryX[i] + this.entryWidth[i] + 12 && this.entryY[i] - 4 <= y && y <= this.entryY[i] + this.entryHeight[i] + 6) {
                        return this.entryId[i];
                    }
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * When clampX is set, x is kept within 0 to 239 so edge releases still match the screen.
     */
    private void onTouchUp(int rawX, int rawY, int pointer) {
        int x = toVirtualX(rawX);
        int y = toVirtualY(rawY);
        if (this.clampX) {
            if (x >= 239) {
                x = 239;
            }
            if (x <= 0) {
                x = 0;
            }
        }
        this.pointerX[pointer] = x;
        this.pointerY[pointer] = y;
        this.pointerHeld[pointer] = false;
        this.touchIgnored = false;
        if (pointer == 0) {
            updatePointerCursor();
        }
        // handleRelease runs only for pointer 0 when no keyboard, menu, release block or modal is
        // active, and it runs even when a key was pressed. The key release and flag clearing
        // happen if the release is blocked, handleRelease declines it, or the touch began on a
        // key; otherwise pointerDown stays set.
        if (this.softKeyboardShown || this.menuOpen || this.releaseBlocked || this.modalActive || pointer != 0
                || !handleRelease(this.pointerX[pointer], this.pointerY[pointer], this.gestureMode) || this.pressedKey[pointer] != -1) {
            releaseKey(this.pointerX[pointer], this.pointerY[pointer], pointer);
            this.pointerDragging[pointer] = false;
            this.pointerDown[pointer] = false;
            this.holdFlag = false;
        }
    }

    /**
     * The header is 20 pixels high and drawn over the top of the box.
     */
    private void drawTitledWindow(int x, int y, int width, int height) {
        drawWindowBox(x, y, width, height);
        drawWindowHeader(x, y, width, 20);
    }

    /**
     * Draws on the shared screenPainter, not the instance painter.
     */
    private void drawScreenRect(int x, int y, int width, int height, int color) {
        screenPainter.setColor(color);
        screenPainter.drawRect(x, y, width, height);
    }

    // draws count parallel lines: vertical ones side by side when direction is 0, horizontal ones otherwise
    private void drawLines(int x, int y, int length, int direction, int color, int count) {
        this.painter.setColor(color);
        // Post-decrement makes count lines, and none when count is 0 or negative. Example:
        // (10,10), length 5, direction 0, count 3 draws columns 10, 11 and 12 from y 10 to 14.
        while (count-- > 0) {
            if (direction == 0) {
                this.painter.drawLine(x, y, x, y + length - 1);
                x++;
            } else {
                this.painter.drawLine(x, y, x + length - 1, y);
                y++;
            }
        }
    }

    /**
     * Key 1 is the left label and key 2 the right; other keys are ignored. Nothing happens when
     * the fitted label is unchanged. Otherwise the label is stored, its changed flag is set, and
     * on-screen button 5 (left) or 6 (right), if present, is shown with the text or hidden when
     * the text is empty.
     */
    private void setSoftKeyLabel(int key, String text) {
        String label = fitLabel(key, normalizeLabel(key, text));
        switch (key) {
            case 1:
                if (!this.leftKeyLabel.toString().equals(label)) {
                    this.leftKeyLabel = new StringBuffer(label);
                    this.leftKeyChanged = true;
                    if (buttonIndexOf(5) >= 0) {
                        if (!label.equals("")) {
                            setButtonVisible(5, true);
                            setButtonLabel(5, label);
                            break;
                        }
                        setButtonVisible(5, false);
                    }
                }
                break;
            case 2:
                if (!this.rightKeyLabel.toString().equals(label)) {
                    this.rightKeyLabel = new StringBuffer(label);
                    this.rightKeyChanged = true;
                    if (buttonIndexOf(6) >= 0) {
                        if (!label.equals("")) {
                            setButtonVisible(6, true);
                            setButtonLabel(6, label);
                            break;
                        }
                        setButtonVisible(6, false);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void drawEntryById(int id, boolean pressed) {
        // An id that is not registered is logged and nothing is drawn.
        int index = entryIndexOf(id);
        if (index == -1) {
            Log.i("MyTrace", "id = " + id + " idiagEntry = " + this.entryCount);
        } else {
            drawEntry(this.entryLabel[index], this.entrySubLabel[index], this.entryX[index], this.entryY[index], this.entryWidth[index], this.entryHeight[index], this.entryColor[index], pressed);
        }
    }

    /**
     * Builds a full frame and then blocks for 1500 ms through waitFor.
     */
    private void showMessage(String message) {
        beginScreen();
        drawPlayfield();
        drawMessageBox(message);
        endScreen();
        waitFor(1500);
    }

    private void showWrappedMessage(String text, int width) {
        int x = (240 - width) / 2;
        // Newlines + 1 give the line count at 14 pixels each, plus 34 for padding. Example: text
        // wrapped into 3 lines gives 42 + 34 = 76 high, placed at y 82.
        int height = countChar(wrapText(text, width - 24), '\n') * 14 + 14 + 34;
        int y = (240 - height) / 2;
        drawWindow(x, y, width, height);
        drawCenteredLines(wrapText(text, width - 24), y + 8);
    }

    private void drawScreenLines(String text, int x, int y) {
        // Moves from the top y given by the caller to the first baseline; each later line is 16
        // pixels lower.
        int lineY = y + (screenPainter.getFontHeight() - screenPainter.getFontDescent());
        int start = 0;
        while (true) {
            int newline = text.indexOf('\n', start);
            if (newline == -1) {
                // The text after the last newline is always drawn, even when it is empty.
                screenPainter.drawString(text.substring(start), x, lineY);
                return;
            }
            screenPainter.drawString(text.substring(start, newline), x, lineY);
            start = newline + 1;
            lineY += 16;
        }
    }

    private void fillTextBackground(String text, int x, int y, int color) {
        this.painter.setColor(color);
        this.painter.fillRect(x, y, textWidth(text), this.painter.getFontHeight());
    }

    private void drawShadowedString(String str, int x, int y, int color, int shadowColor) {
        drawColoredString(str, x + 1, y + 1, shadowColor);
        drawColoredString(str, x, y, color);
    }

    /**
     * The editable variant uses a different header and adds a hint line at y 216. The alternate
     * player sprite is used only when altLook, altUniform and secondPlayer are all set. Learned
     * skills are listed 14 pixels apart from y 56.
     */
    private void drawTeamInfo(boolean altLook) {
        if (this.canEditTeam) {
            drawHeader("\u81ea\u30c1\u30fc\u30e0\u60c5\u5831", "", 5, 5);
            drawCenteredHint("\u6c7a\u5b9a\u30ad\u30fc\u3067\u80fd\u529b\u5909\u66f4\u53ef\u80fd", 216, Color.rgb(0, 0, 0));
        } else {
            drawHeaderPlain("\u81ea\u30c1\u30fc\u30e0\u60c5\u5831", "", 5, 5);
        }
        fillRect(16, 38, 104, 98, Color.rgb(170, 170, 204));
        drawTeamEmblem(30, 46, false);
        this.painter.drawRegion(altLook && this.altUniform && this.secondPlayer ? this.playerImageB : this.playerImageA, 24, 140, 40, 0, 80, 66);
        int lineY = 56;
        drawColoredString("\u7fd2\u5f97\u30b9\u30ad\u30eb", 148, 40, Color.rgb(0, 0, 146));
        for (int skill = 0; skill < 11; skill++) {
            if ((this.learnedSkills & 1 << skill) != 0) {
                drawColoredString(this.skillTexts[skill][0], 136, lineY, Color.rgb(0, 0, 0));
                lineY += 14;
            }
        }
    }

    /**
     * Values above 204 keep full strength through frame 4 and then scale by (29 - frame) / 24, so
     * 255 at frame 17 gives 127. Lower values scale by (5 - frame) / 6, so 204 at frame 2 gives
     * 102, and they reach 0 from frame 5.
     */
    private int fadeValue(int value, int frame) {
        if (value > 204) {
            if (frame >= 5) {
                value = (29 - frame) * value / 24;
            }
        } else {
            value = frame < 5 ? (5 - frame) * value / 6 : 0;
        }
        return value;
    }

    /**
     * With fixed stats power is always 88. Otherwise abilities[3] = 80 gives 80 / 8 + 68 = 78, or
     * 83 with skill 0 when withSkill is true.
     */
    private int calcPower(boolean withSkill) {
        int power;
        if (this.fixedStats) {
            power = 88;
        } else {
            power = this.abilities[3] / 8 + 68;
            if (this.skillActive[0] && withSkill) {
                power += 5;
            }
        }
        return power;
    }

    private void onTouchMove(int rawX, int rawY, int pointer) {
        int x = toVirtualX(rawX);
        int y = toVirtualY(rawY);
        if (this.clampX) {
            if (x >= 239) {
                x = 239;
            }
            if (x <= 0) {
                x = 0;
            }
        }
        this.pointerX[pointer] = x;
        this.pointerY[pointer] = y;
        // Marked as moved once either axis strays more than 12 pixels from the touch start; the
        // flag is not cleared here.
        if (Math.abs(this.pointerStartX[pointer] - this.pointerX[pointer]) > 12
                || Math.abs(this.pointerStartY[pointer] - this.pointerY[pointer]) > 12) {
            this.pointerMoved[pointer] = true;
        }
        if (pointer == 0) {
            updatePointerCursor();
        }
        // Same gate as onTouchUp except releaseBlocked; if the touch is blocked, handleDrag
        // declines it, or a key was pressed, the move is treated as a key drag.
        if (this.softKeyboardShown || this.menuOpen || this.modalActive || pointer != 0
                || !handleDrag(this.pointerX[pointer], this.pointerY[pointer], this.gestureMode) || this.pressedKey[pointer] != -1) {
            this.pointerDragging[pointer] = true;
            dragKey(this.pointerX[pointer], this.pointerY[pointer], pointer);
        }
    }

    // window with a vertical white-to-grey gradient and a double black frame
    private void drawWindowBox(int windowX, int windowY, int windowWidth, int windowHeight) {
        int bandHeight = windowHeight / 40 + 1;
        int bandCount = windowHeight / bandHeight;
        int color = -1;
        int[] top = {255, 255, 255};
        int[] bottom = {204, 204, 204};
        int bandY = windowY;
        for (int band = 0; band < bandCount; band++) {
            color = Color.rgb(top[0] + (bottom[0] - top[0]) * band / bandCount, top[1] + (bottom[1] - top[1]) * band / bandCount,
                    top[2] + (bottom[2] - top[2]) * band / bandCount);
            fillRect(windowX, bandY, windowWidth, bandHeight, color);
            bandY += bandHeight;
        }
        if (windowY + windowHeight - bandY > 0) {
            fillRect(windowX, bandY, windowWidth, windowY + windowHeight - bandY, color);
        }
        drawRectColored(windowX, windowY, windowWidth, windowHeight, Color.rgb(0, 0, 0));
        drawRectColored(windowX + 2, windowY + 2, windowWidth - 4, windowHeight - 4, Color.rgb(0, 0, 0));
        this.windowX = windowX;
        this.windowY = windowY;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
    }

    private void fillRect(int x, int y, int w, int h, int color) {
        this.painter.setColor(color);
        this.painter.fillRect(x, y, w, h);
    }

    /**
     * Same as setSoftKeyLabel, but redraws the soft keys immediately.
     */
    private void updateSoftKeyLabel(int key, String text) {
        setSoftKeyLabel(key, text);
        drawSoftKeys();
    }

    /**
     * The text starts 8 pixels higher when it has more than one line. waitForKey blocks for up to
     * 1500 ms.
     */
    private void showPlayerMessage(String message) {
        beginScreen();
        drawPlayfield();
        this.painter.drawImage(this.bubbleImage, 12, 57);
        this.painter.drawRegion(this.altUniform && (!this.vsMode || this.secondPlayer) ? this.playerImageB : this.playerImageA, 160, 70, 80, 0, 40, 66);
        if (countChar(message, '\n') > 0) {
            drawColoredString(message, 22, 68, Color.rgb(0, 0, 0));
        } else {
            drawColoredString(message, 22, 76, Color.rgb(0, 0, 0));
        }
        endScreen();
        waitForKey(1500);
    }

    /**
     * Draws the prompt on the screen painter, choosing the text by hasHardKeys, and flushes it.
     * The prompt text, value and promptShown flag are recorded only after that, for later
     * handling.
     */
    private void showKeyPrompt(String promptText, int promptValue) {
        screenPainter.beginDraw();
        screenPainter.setFontSize(12);
        drawPromptBox(60, 100, 120, 40);
        if (this.hasHardKeys) {
            drawScreenOutlinedString("\u4f55\u304b\u30ad\u30fc\u3092\n\u62bc\u3057\u3066\u304f\u3060\u3055\u3044", 66, 108,
                    Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        } else {
            drawScreenOutlinedString("\u30b9\u30af\u30ea\u30fc\u30f3\u30bf\u30c3\u30c1\u3067\n\u30ad\u30fc\u30dc\u30fc\u30c9\u8868\u793a", 66,
                    108, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        }
        screenPainter.flush();
        this.promptText = promptText;
        this.promptValue = promptValue;
        this.promptShown = true;
    }

    private void drawCenteredScreenText(String text, int y, int color) {
        // drawScreenLines uses the current colour, so it must be set first.
        screenPainter.setColor(color);
        drawScreenLines(text, (240 - screenTextWidth(text)) / 2, y);
    }

    private void drawColoredString(String str, int x, int y, int color) {
        this.painter.setColor(color);
        drawText(str, x, y);
    }

    private void drawColoredStringSpaced(String str, int x, int y, int color, int spacing) {
        this.painter.setColor(color);
        drawTextSpaced(str, x, y, spacing);
    }

    /**
     * Returns true only when the tap is used. In states -10398 and 4, a tap away from any stone
     * switches to state 1. In state -10340 a tap records its offset from the current target.
     * Example: target (40,40) and tap (50,35) store (10,-5) and advance the count; after 9
     * accepted taps, further taps are not recorded.
     */
    private boolean handleCalibrationTap(int x, int y, boolean enabled) {
        boolean handled = false;
        if (enabled) {
            switch (this.state) {
                case -10398:
                case 4:
                    if (findStoneAt(x, y) == -1) {
                        changeState(1);
                        handled = true;
                    }
                    break;
                case -10340:
                    this.calibrationPending = false;
                    if (this.calibrationCount < 9) {
                        int offsetX = x - this.calibrationTargets[this.calibrationCount][0];
                        int offsetY = y - this.calibrationTargets[this.calibrationCount][1];
                        Log.i("MyTrace", "andSetTPosTimes = " + this.calibrationCount + " xzure = " + offsetX + " yzure = " + offsetY);
                        // taps too far from the target are ignored
                        if (Math.abs(offsetX) <= 32 && Math.abs(offsetY) <= 32) {
                            this.calibrationOffsetX[this.calibrationCount] = offsetX;
                            this.calibrationOffsetY[this.calibrationCount] = offsetY;
                            this.calibrationCount++;
                            this.calibrationUpdated = true;
                            handled = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    // width of the widest line
    private int screenTextWidth(String text) {
        // Measures each newline-separated segment, then the final segment.
        int start = 0;
        int widest = 0;
        while (true) {
            int newline = text.indexOf('\n', start);
            if (newline == -1) {
                break;
            }
            int width = screenPainter.stringWidth(text.substring(start, newline));
            if (width >= widest) {
                widest = width;
            }
            start = newline + 1;
        }
        int width = screenPainter.stringWidth(text.substring(start));
        return width >= widest ? width : widest;
    }

    /**
     * abilities[3] / 15 + 5 gives 11 at 99, while exactly 100 is raised to 12; skill 1 adds 2 when
     * withSkill is true. With fixed stats accuracy is 6.
     */
    private int calcAccuracy(boolean withSkill) {
        int accuracy;
        if (this.fixedStats) {
            accuracy = 6;
        } else {
            accuracy = this.abilities[3] / 15 + 5;
            if (this.abilities[3] == 100) {
                accuracy = 12;
            }
            if (this.skillActive[1] && withSkill) {
                accuracy += 2;
            }
        }
        return accuracy;
    }

    /**
     * Reads the file into an 8000-byte buffer with a single read and crops the given rectangle
     * with createImage; any exception leaves the result null.
     */
    private Sprite loadPlayerImage(int x, int y, int width, int height) {
        Sprite image = null;
        try {
            InputStream stream = ResourceLoader.open("Players.gif");
            byte[] data = new byte[8000];
            stream.read(data);
            stream.close();
            image = createImage(data, x, y, width, height);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Shows both team icons, then the end number padded to two digits, a dash and the score in
     * vector digits, and blocks for 1500 ms.
     */
    private void showScore(int end, int score) {
        beginScreen();
        drawPlayfield();
        this.painter.drawImage(this.ownTeamIcon, 86, 88);
        this.painter.drawImage(this.teamIcons[this.opponentIndex], 142, 88);
        drawVectorNumber(padNumber(end, 2), 56, 104);
        drawVectorNumber("-", 106, 104);
        drawVectorNumber("" + score, 136, 104);
        endScreen();
        waitFor(1500);
    }

    private void onTouchDown(int x, int y, int pointer) {
        // A set touchIgnored drops the whole touch; onTouchUp clears it.
        if (!this.touchIgnored) {
            this.pressedKey[pointer] = -1;
            this.touchedButton = -1;
            this.touchedEntry = -1;
            // Any pointer can press a soft key; the redraw is done inside screenPainter
            // lock/unlock.
            if ((this.pressedKey[pointer] = findKey(x, y, pointer)) != -1) {
                setKeyPressed(this.pressedKey[pointer], pointer, true);
                this.keysDirty = true;
                screenPainter.lock();
                drawKey(this.pressedKey[pointer], true);
                screenPainter.unlock();
                boolean send;
                switch (this.pressedKey[pointer]) {
                    // Keys 15 to 20 store code 8 for the release but send nothing now.
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        this.pressedKeyCode[pointer] = 8;
                        send = false;
                        break;
                    // Keys 31 to 34 send 4 or 5 first and then 2 or 3, so one touch produces two
                    // presses.
                    case 31:
                        pressKey(4);
                        this.pressedKeyCode[pointer] = 2;
                        send = true;
                        break;
                    case 32:
                        pressKey(5);
                        this.pressedKeyCode[pointer] = 2;
                        send = true;
                        break;
                    case 33:
                        pressKey(4);
                        this.pressedKeyCode[pointer] = 3;
                        send = true;
                        break;
                    case 34:
                        pressKey(5);
                        this.pressedKeyCode[pointer] = 3;
                        send = true;
                        break;
                    default:
                        this.pressedKeyCode[pointer] = keyCodeFor(this.pressedKey[pointer]);
                        send = true;
                        break;
                }
                if (send) {
                    pressKey(this.pressedKeyCode[pointer]);
                }
            }
            // Only pointer 0 checks buttons and dialog entries; entries use the loose, wider hit
            // test.
            if (pointer == 0) {
                if ((this.touchedButton = findButton(x, y)) != -1) {
                    pressButton(this.touchedButton);
                    this.needsRedraw = true;
                }
                if ((this.touchedEntry = findEntryAt(x, y, true)) != -1) {
                    screenPainter.lock();
                    drawEntryById(this.touchedEntry, true);
                    screenPainter.unlock();
                    switch (this.touchedEntry) {
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            // In state 11, entries 7 to 15 select item 0 to 8 and trigger a redraw
                            // instead of selectEntry.
                            if (this.state == 11) {
                                this.selectedItem = this.touchedEntry - 7;
                                this.needsRedraw = true;
                                break;
                            }
                            selectEntry(this.touchedEntry);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void drawRectColored(int x, int y, int w, int h, int color) {
        this.painter.setColor(color);
        this.painter.drawRect(x, y, w, h);
    }

    /**
     * The text is always replaced, but it is redrawn only when it changed and the button is
     * visible, holding both RenderLock.lock and the screen painter lock.
     */
    private void updateButtonText(int button, String text) {
        int index = buttonIndexOf(button);
        if (index >= 0) {
            boolean changed = !this.buttonTexts[index].toString().equals(text);
            this.buttonTexts[index] = new StringBuffer(text);
            if (changed && this.buttonVisible[index]) {
                synchronized (RenderLock.lock) {
                    screenPainter.lock();
                    drawButton(button, false);
                    screenPainter.unlock();
                }
            }
        }
    }

    private void drawCenteredText(String text, int y) {
        drawText(text, (240 - textWidth(text)) / 2, y);
    }

    /**
     * Sets endingShown and shows the right soft key label unless endKeyHidden. The banner is sized
     * around the text with 12 pixels on each side: text width 100 gives bannerX 58 and width 124.
     * Height is the line count times (font height + 2) plus 14.
     */
    private void showEndBanner(String text, int unusedA, int unusedB) {
        int i = 0;
        this.endingShown = true;
        if (!this.endKeyHidden) {
            setSoftKeyLabel(2, "\u7d42\u4e86");
            drawSoftKeys();
        }
        int lineBreaks = 0;
        for (; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lineBreaks++;
            }
        }
        this.bannerX = (240 - textWidth(text)) / 2 - 12;
        this.bannerY = 142;
        this.bannerWidth = 240 - this.bannerX * 2;
        this.bannerHeight = (lineBreaks + 1) * (this.painter.getFontHeight() + 2) + 14;
        drawBanner(this.bannerX, this.bannerY, this.bannerWidth, this.bannerHeight);
        drawCenteredHint(text, 150, Color.rgb(255, 255, 255));
    }

    private void drawRightAlignedString(String text, int right, int y, int color) {
        // Measured with the painter, so the text ends at the right edge.
        drawColoredString(text, right - this.painter.stringWidth(text), y, color);
    }

    /**
     * Returns true only when a pending flush happened before the key was handled.
     */
    private boolean dispatchKey(int key) {
        boolean flushed = false;
        if (this.pendingFlush) {
            this.pendingFlush = false;
            this.painter.flush();
            handleKey(key);
            flushed = true;
        } else {
            handleKey(key);
        }
        return flushed;
    }

    /**
     * Whenever enabled, the drag state is reset first. Only state 21 uses the touch, and it always
     * counts as handled there.
     */
    private boolean handleShotTouch(int touchX, int touchY, boolean enabled) {
        boolean handled = false;
        if (enabled) {
            this.dragX = -1;
            this.dragY = -1;
            this.draggingOutside = false;
            this.scrollDrag = false;
            switch (this.state) {
                case 21:
                    // Left of the mini-map (x < 200) with no shot running, the touch starts an aim
                    // drag and records the start point and time. Touches at y 200 or more count as
                    // lower-area drags and do not aim at once.
                    if (!this.shotInProgress && touchX < 200) {
                        this.dragInLowerArea = touchY >= 200;
                        this.dragX = touchX;
                        this.dragStartX = touchX;
                        this.dragY = touchY;
                        this.dragStartY = touchY;
                        this.dragStartTime = System.currentTimeMillis();
                        this.dragDistance = 0;
                        if (!this.dragInLowerArea) {
                            aimAt(touchX, touchY);
                        }
                        this.needsRedraw = true;
                        handled = true;
                        break;
                    }
                    // During a shot, or on the mini-map, the touch starts a scroll drag instead.
                    this.dragX = touchX;
                    this.dragStartX = touchX;
                    this.dragY = touchY;
                    this.dragStartY = touchY;
                    this.draggingOutside = true;
                    this.scrollDrag = true;
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled;
    }
}
