/*
 * Implements a game screen drawn onto a surface view, with a logical drawing area 240 units wide
 * into which menus, dialogs, status lists, record rows and touch buttons are laid out. Touch items
 * live in parallel slot arrays that placeItem fills and reuses by id, and button rows live in a
 * second set of arrays grown by addArrowButton. In a flipped landscape layout, items are mirrored
 * about that 240-unit width, and on small portrait screens they are scaled. Menu drawers register
 * a selection area before querying the selected row, and touch input is dispatched under a shared
 * lock. Scores are posted to a ranking service over HTTP, and the reply is parsed as fields
 * separated by '|'.
 */
package jp.ralrerel.curling;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.IOException;
import java.io.InputStream;

class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Static, so every instance draws and measures text through the same Painter; font size
     * changes made here are seen by all later callers.
     */
    public static Painter game;
    public int screenFlags;
    /**
     * Only declared in the shown code.
     */
    private int frameTick;
    private long startTime;
    private int cameraX;
    private int selectedIndex;
    private int experience;
    private int endCount;
    private int cursorRow;
    private int cursorCol;
    private int savedSpin;
    private boolean dirtyMenu;
    private boolean inDialog;
    private int animTicks;
    private boolean altLayout;
    private boolean cpuAssist;
    private boolean spritesReady;
    private boolean layoutReady;
    private boolean flipCurrent;
    private int btnX1;
    private int btnY1;
    /**
     * Despite its name, used as a bit mask by releaseExpiredKeys: bit k is cleared when key k's
     * scheduled time passes.
     */
    private int elapsedMs;
    private Painter canvas;
    private int viewWidth;
    private int offsetX;
    private int offsetY;
    private boolean landscape;
    private boolean flipped;
    private boolean compact;
    private boolean forcePanel;
    private boolean extendedHeaders;
    private boolean fire4Pending;
    private boolean fire5Pending;
    private boolean fire6Pending;
    private boolean mirrorFlag;
    private boolean keyPending7;
    private boolean keyPending8;
    private boolean keyPending9;
    Sprite bgSprite;
    /**
     * Number of occupied slots in the item arrays; new items are appended at this index.
     */
    private int itemCount;
    Sprite stoneSprite;
    private int lastArrowScreen;
    private boolean arrowPending;
    private boolean menuDirty;
    private int hitGroup;
    private int flagCount;
    private int areaX;
    private int areaY;
    private int areaW;
    private int areaH;
    /**
     * Next free index in the button arrays; addArrowButton writes there and then increments it.
     */
    private int buttonCount;
    private boolean aiming;
    private int highlightRow;
    Sprite boardSprite;
    Sprite boardSprite2;
    Sprite arrowUpImage;
    Sprite arrowUp2Image;
    Sprite arrowSprite2;
    Sprite stoneSprite2;
    private String blankLabelA = "\u3000\u3000";
    private String blankLabelB = "\u3000\u3000";
    Overlay boardView = null;
    Overlay nextScene = null;
    Sprite[] buttonSprites = new Sprite[11];
    private int[] scoreTable = new int[17];
    private int[][] trailX;
    private int[][] trailY;
    final String[] menuLabels;
    private int[] bonusLevels;
    private int[] bonusBackup;
    final String[][] descriptions;
    private boolean[] boolUnlocks;
    final int[][] skillCosts;
    final String[] itemNames;
    private boolean[] pendingFlags;
    /**
     * Scheduled release time per key; 0 means nothing is scheduled for that key.
     */
    private long[] stoneTimes;
    private int[] eventIds;
    private int[] eventParams;
    private int[] itemX;
    private int[] itemY;
    private int[] itemW;
    private int[] itemH;
    /**
     * Unscaled placement values; labelSpriteId and labelSpriteHalf actually receive the unscaled
     * width and height passed to placeItem.
     */
    private int[] labelBaseX;
    private int[] labelBaseY;
    private int[] labelSpriteId;
    private int[] labelSpriteHalf;
    private int[] counts;
    private boolean[] bufferSet;
    private StringBuffer[] itemTexts;
    /**
     * Per-row enable flags for the current selection area; index i matches row i.
     */
    private boolean[] cueSelected;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth2;
    private int[] buttonHeight;
    private int[] alertTypes;
    private int[] alertTops;
    private String[] menuLabels2;
    private String[] itemTexts2;
    private int screenState;
    private int[] rankingIds;

    /**
     * Registers or updates a touch item by id. The item's scaled rectangle, id, enabled flag and
     * label go into a slot: a new slot at itemCount, or the existing slot if findItemSlot finds
     * the id. A null label skips all work.
     */
    private void placeItem(int id, int x, int y, int width, int height, boolean enabled, String label) {
        boolean isNew = true;
        if (label != null) {
            int[] offset = itemOffset(id, x, y);
            int baseX = offset[0] + x;
            int baseY = y + offset[1];
            int screenX = itemScreenX(id, baseX, baseY);
            // Only items below y 240 are mirrored, and only when both landscape and flipped hold.
            if (landscape && flipped && baseY > 240) {
                Sprite sprite = spriteFor(id);
                // Without a sprite, the caller's explicit width is used as the mirrored item's
                // width.
                int spriteWidth = sprite == null && width != -1 && height != -1 ? width : sprite.getWidth();
                // Mirrored layout: swap each item with its left/right counterpart
                switch (id) {
                    case 2:
                        id = 3;
                        break;
                    case 3:
                        id = 2;
                        break;
                    case 7:
                        if (spritesReady) {
                            id = 8;
                        }
                        break;
                    case 8:
                        if (spritesReady) {
                            id = 7;
                        }
                        break;
                    case 9:
                        // The condition reduces to: keep the id only when layoutReady is false,
                        // cpuAssist is true and bit 4 of screenFlags is clear; otherwise ids 9 and
                        // 10 swap.
                        if (!layoutReady && (!cpuAssist || (screenFlags & 4) == 0) && cpuAssist) {
                            break;
                        }
                        id = 10;
                        break;
                    case 10:
                        if (!layoutReady && (!cpuAssist || (screenFlags & 4) == 0) && cpuAssist) {
                            break;
                        }
                        id = 9;
                        break;
                    case 11:
                        if (flipCurrent) {
                            id = 12;
                        }
                        break;
                    case 12:
                        if (flipCurrent) {
                            id = 11;
                        }
                        break;
                    case 13:
                        if (mirrorFlag) {
                            id = 14;
                        }
                        break;
                    case 14:
                        if (mirrorFlag) {
                            id = 13;
                        }
                        break;
                    case 22:
                        // Paired ids also swap their label text, so a mirrored key still shows the
                        // label of the position it now occupies.
                        id = 24;
                        label = "3";
                        break;
                    case 24:
                        id = 22;
                        label = "1";
                        break;
                    case 25:
                        id = 27;
                        label = "6";
                        break;
                    case 27:
                        id = 25;
                        label = "4";
                        break;
                    case 28:
                        label = "9";
                        id = 30;
                        break;
                    case 30:
                        id = 28;
                        label = "7";
                        break;
                    default:
                        break;
                }
                // Mirrors the left edge within 240 units, so the right edge lands where the left
                // one was. Example: screenX 20 with width 40 becomes 240 - 60 = 180.
                screenX = 240 - (screenX + spriteWidth);
                if (altLayout) {
                    // Tested after the swap, so the id here is the mirrored one.
                    switch (id) {
                        case 0:
                        case 1:
                            screenX += 12;
                            break;
                        default:
                            break;
                    }
                }
            }
            // Looked up with the possibly swapped id, so a mirrored item reuses the slot stored
            // under its counterpart's id.
            int slot = findItemSlot(id);
            // A -1 dimension means the size is taken from the sprite. Height is half the sprite
            // height because the sheet holds the normal and pressed images stacked, as
            // drawItemButton draws them.
            if (width == -1 || height == -1) {
                Sprite sprite = spriteFor(id);
                width = sprite.getWidth();
                height = sprite.getHeight() / 2;
            }
            if (slot == -1) {
                slot = itemCount;
            } else {
                isNew = false;
            }
            labelBaseX[slot] = screenX;
            labelBaseY[slot] = baseY;
            labelSpriteId[slot] = width;
            labelSpriteHalf[slot] = height;
            // On small portrait screens, items left of x 200 scale toward the left edge and the
            // rest stay anchored to the right edge. Example with viewWidth 240, screenX 220 and
            // 80%: fromRight = 220 - 160 = 60, and screenX = 240 - 180 * 80 / 100 = 96.
            if (!landscape && isSmallScreen()) {
                if (screenX < 200) {
                    screenX = screenX * scalePercent() / 100;
                } else {
                    int fromRight = screenX - (400 - viewWidth);
                    screenX = viewWidth - (viewWidth - fromRight) * scalePercent() / 100;
                }
            }
            if (isSmallScreen() && 21 <= id && id <= 30) {
                screenX += 2;
            }
            // Scales vertically about y 132, which stays fixed. Example: baseY 232 at 80% gives
            // 100 * 80 / 100 + 132 = 212.
            int screenY = (baseY - 132) * scalePercent() / 100 + 132;
            int scaledWidth = scaled(width);
            int scaledHeight = scaled(height);
            if (label != null) {
                itemX[slot] = screenX;
                itemY[slot] = screenY;
                itemW[slot] = scaledWidth;
                itemH[slot] = scaledHeight;
                counts[slot] = id;
                bufferSet[slot] = enabled;
                itemTexts[slot] = new StringBuffer(label);
            } else if (itemX[slot] != screenX || itemY[slot] != screenY) {
                if (!game.isSoftKeyLocked()) {
                    setSoftKeys("", "", "", "");
                }
                itemX[slot] = screenX;
                itemY[slot] = screenY;
            }
            // Only a freshly appended slot grows itemCount; an updated slot leaves the count
            // unchanged.
            if (isNew) {
                itemCount++;
            }
        }
    }

    /**
     * Defines the rectangle and row pitch of a selectable list for the current screenState,
     * enables every row, then applies the first three flags to rows 0 to 2. cueSelected must hold
     * at least count entries.
     */
    private void setSelectionArea(int x, int y, int width, int rowHeight, int count, boolean first, boolean second, boolean third) {
        hitGroup = screenState;
        this.areaX = x;
        this.areaY = y;
        this.areaW = width;
        this.areaH = rowHeight;
        this.flagCount = count;
        for (int i = 0; i < count; i++) {
            cueSelected[i] = true;
        }
        if (count > 0) {
            cueSelected[0] = first;
        }
        if (1 < count) {
            cueSelected[1] = second;
        }
        if (2 < count) {
            cueSelected[2] = third;
        }
        updateSelectionArea();
    }

    /**
     * Same as the three-flag form, but also sets rows 3 and 4. Flags beyond count are ignored.
     */
    private void setSelectionArea(int x, int y, int width, int rowHeight, int count, boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
        hitGroup = screenState;
        this.areaX = x;
        this.areaY = y;
        this.areaW = width;
        this.areaH = rowHeight;
        this.flagCount = count;
        for (int i = 0; i < count; i++) {
            cueSelected[i] = true;
        }
        if (count > 0) {
            cueSelected[0] = first;
        }
        if (1 < count) {
            cueSelected[1] = second;
        }
        if (2 < count) {
            cueSelected[2] = third;
        }
        if (3 < count) {
            cueSelected[3] = fourth;
        }
        if (4 < count) {
            cueSelected[4] = fifth;
        }
        updateSelectionArea();
    }

    /**
     * Both branches register the same two touch areas, index 0 at x 80 and index 1 at x 132; only
     * the highlight moves between the two labels. The touch list is cleared first, so earlier
     * areas are dropped.
     */
    private void drawYesNoDialog(int x, int y, int width, int height, boolean yesSelected) {
        drawWindowFrame(x, y, width, height);
        if (yesSelected) {
            drawHighlightedText("\u306f\u3044", 80, y + height - 18, Color.rgb(0, 0, 0), Color.rgb(102, 170, 255));
            drawText("\u3044\u3044\u3048", 132, y + height - 18, Color.rgb(0, 0, 0));
            clearTouchAreas();
            addTouchArea(80, y + height - 18, 0);
            addTouchArea(132, y + height - 18, 1);
        } else {
            drawText("\u306f\u3044", 80, y + height - 18, Color.rgb(0, 0, 0));
            drawHighlightedText("\u3044\u3044\u3048", 132, y + height - 18, Color.rgb(0, 0, 0), Color.rgb(102, 170, 255));
            clearTouchAreas();
            addTouchArea(80, y + height - 18, 0);
            addTouchArea(132, y + height - 18, 1);
        }
    }

    /**
     * Appends one button to the button arrays and sets its pressed state. The button counts as
     * pressed when arrowAt maps the first recorded event to this same direction. Directions other
     * than 3 to 6 get an empty label.
     */
    private void addArrowButton(int x, int y, int direction, boolean large) {
        boolean pressed = false;
        String arrow = "";
        // A large button is 8 units wider, so on the right half it is shifted left by that amount.
        if (large && x > 120) {
            x -= 8;
        }
        switch (direction) {
            case 3:
                arrow = "\u2190";
                break;
            case 4:
                arrow = "\u2192";
                break;
            case 5:
                arrow = "\u2191";
                break;
            case 6:
                arrow = "\u2193";
                break;
            default:
                break;
        }
        buttonX[buttonCount] = x;
        buttonY[buttonCount] = y;
        menuLabels2[buttonCount] = arrow;
        itemTexts2[buttonCount] = null;
        // Width is text width plus 8, and 8 more if large; height is font size plus 4, and 4 more
        // if large.
        buttonWidth2[buttonCount] = (large ? 8 : 0) + (game.stringWidth(arrow) + 8);
        alertTops[buttonCount] = game.getFontSize();
        buttonHeight[buttonCount] = (large ? 4 : 0) + (alertTops[buttonCount] + 4);
        alertTypes[buttonCount] = direction;
        switch (direction) {
            case 3:
            case 4:
                // Only directions 3 and 4 record which screen created them and raise arrowPending.
                lastArrowScreen = screenState;
                arrowPending = true;
                break;
            default:
                break;
        }
        buttonCount++;
        setArrowPressed(direction, arrowAt(eventIds[0], eventParams[0], false) == direction ? true : pressed);
    }

    /**
     * Draws six stat rows 14 units apart, with each value 56 units right of its name. In
     * selectable mode it also sets a selection area as wide as the widest name, highlights the
     * selected row and adds a level column with a cursor mark.
     */
    private void drawStatusList(int x, int y, boolean selectable) {
        int maxWidth = 0;
        canvas.setColor(Color.rgb(0, 0, 0));
        if (!selectable) {
            // Non-selectable mode clears the menu first, so no stale selection from another screen
            // stays active.
            clearMenu();
        }
        int rowY = y;
        for (int row = 0; row < 6; row++) {
            drawStat(descriptions[row][0], bonusBackup[row], x, rowY);
            if (maxWidth <= textWidth(descriptions[row][0])) {
                maxWidth = textWidth(descriptions[row][0]);
            }
            rowY += 14;
        }
        if (selectable) {
            // Must run before selectedRow(), which reads the area set here.
            setSelectionArea(x, y, maxWidth, 14, 6, true, true, true);
            if (selectedRow() >= 0) {
                int boxY = selectedRow() * 14 + y - 1;
                maxWidth += 4;
                // The box is widened by 4 and offset by 2 and 1 so it surrounds the text; the name
                // is then redrawn on top so it stays visible.
                fillBox(x - 2, boxY, maxWidth, 14, Color.rgb(255, 128, 0));
                drawText(descriptions[selectedRow()][0], x, selectedRow() * 14 + y, Color.rgb(0, 0, 0));
            }
            int valueX = x + 82;
            int valueY = y;
            for (int row = 0; row < 6; row++) {
                drawPlainText(" \u2192 " + padNumber(bonusLevels[row], 3) + " / " + levelCapLabel(row), valueX, valueY);
                valueY += 14;
            }
            drawCursorMark(x - 20, y + 4 + cursorRow * 14, Color.rgb(0, 0, 255), 1);
        }
    }

    /**
     * Draws a touch item from its sprite, using the top half normally and the bottom half when
     * pressed. Without a sprite it fills a plain rectangle. The label is then centered, and a
     * single newline splits it into two lines.
     */
    private void drawItemButton(int id, String label, int x, int y, int width, int height, boolean pressed) {
        if (isSmallScreen()) {
            game.setFontSize(10);
        }
        int labelWidth = fontTextWidth(label);
        int fontHeight = game.getFontSize();
        Sprite sprite = spriteFor(id);
        int drawY;
        // In the alternate layout, ids 0 to 3 ignore the given position and are placed at scaled
        // offsets from btnX1 and btnY1, less the view offset.
        if (altLayout) {
            switch (id) {
                case 0:
                    {
                        int anchorX = btnX1 + scaled(14);
                        int anchorY = btnY1 + scaled(4);
                        x = anchorX - offsetX;
                        drawY = anchorY - offsetY;
                        break;
                    }
                case 1:
                    {
                        int anchorX = btnX1 + scaled(14);
                        int anchorY = btnY1 + scaled(51);
                        x = anchorX - offsetX;
                        drawY = anchorY - offsetY;
                        break;
                    }
                case 2:
                    {
                        int anchorX = btnX1 + scaled(4);
                        int anchorY = btnY1 + scaled(13);
                        x = anchorX - offsetX;
                        drawY = anchorY - offsetY;
                        break;
                    }
                case 3:
                    {
                        int anchorX = btnX1 + scaled(51);
                        int anchorY = btnY1 + scaled(13);
                        x = anchorX - offsetX;
                        drawY = anchorY - offsetY;
                        break;
                    }
                default:
                    drawY = y;
                    break;
            }
        } else {
            drawY = y;
        }
        if (sprite != null) {
            game.drawRegion(sprite, x, drawY, 0, pressed ? sprite.getHeight() / 2 : 0, sprite.getWidth(), sprite.getHeight() / 2, scalePercent());
        } else {
            fillRect(x, drawY, width, height, pressed ? Color.rgb(102, 102, 102) : Color.rgb(51, 51, 51));
        }
        int textY = drawY + 1;
        // Ids 16 to 20 use a font 2 smaller and flat grey text instead of white outlined text.
        if (16 <= id && id <= 20) {
            game.setFontSize(game.getFontSize() - 2);
            labelWidth = fontTextWidth(label);
            fontHeight = game.getFontSize();
        }
        if (label.indexOf("\n") >= 0) {
            int newline = label.indexOf("\n");
            int totalHeight = fontHeight + (game.getFontSize() + 1);
            String firstLine = label.substring(0, newline);
            String secondLine = label.substring(newline + 1);
            if (16 <= id && id <= 20) {
                drawRawText(firstLine, (width - labelWidth) / 2 + x, (height - totalHeight) / 2 + y, Color.rgb(170, 170, 170));
                drawRawText(secondLine, x + (width - labelWidth) / 2, (height - totalHeight) / 2 + y + game.getFontSize(), Color.rgb(170, 170, 170));
            } else {
                drawOutlinedText(firstLine, x + (width - labelWidth) / 2, (height - totalHeight) / 2 + textY - 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                drawOutlinedText(secondLine, x + (width - labelWidth) / 2, (height - totalHeight) / 2 + textY + game.getFontSize(), Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        } else if (16 <= id && id <= 20) {
            drawRawText(label, (width - labelWidth) / 2 + x, (height - fontHeight) / 2 + y - 1, Color.rgb(170, 170, 170));
        } else {
            drawOutlinedText(label, x + (width - labelWidth) / 2, (height - fontHeight) / 2 + textY - 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        }
        // Always leaves the font at 12, whatever size was set before the call.
        game.setFontSize(12);
    }

    /**
     * Unknown ids are ignored because findItemSlot returns a negative slot for them.
     */
    private void setItemEnabled(int id, boolean enabled) {
        int slot = findItemSlot(id);
        if (slot >= 0) {
            bufferSet[slot] = enabled;
        }
    }

    // Releases the first key whose scheduled time has passed
    private void releaseExpiredKeys(long now) {
        // Scans keys 1 to 27 and stops at the first expired one, so several expired keys are
        // released one per call.
        for (int key = 1; key < 28; key++) {
            if (stoneTimes[key] != 0L && stoneTimes[key] <= now) {
                pendingFlags[key] = true;
                stoneTimes[key] = 0L;
                elapsedMs = ~(1 << key) & elapsedMs;
                break;
            }
        }
    }

    private void showPopup(String text) {
        // Pads the popup 24 units beyond the text width, 12 on each side.
        showPopup(text, textWidth(text) + 24);
    }

    private void drawCentered(String text, int y) {
        drawCentered(text, y, true);
    }

    private void drawLine(String text, int x, int y) {
        drawLine(text, x, y, true);
    }

    /**
     * The value is padded to 4 digits and placed 56 units right of the name, so the columns line
     * up across rows.
     */
    private void drawStat(String name, int value, int x, int y) {
        drawPlainText(name, x, y);
        drawPlainText(padNumber(value, 4), x + 56, y);
    }

    /**
     * Draws the outline color at four one-unit offsets, then the main color last so it ends up on
     * top.
     */
    private void drawOutlinedText(String text, int x, int y, int color, int outlineColor) {
        drawRawText(text, x, y + 1, outlineColor);
        drawRawText(text, x + 1, y, outlineColor);
        drawRawText(text, x, y - 1, outlineColor);
        drawRawText(text, x - 1, y, outlineColor);
        drawRawText(text, x, y, color);
    }

    private void drawLine(String text, int x, int y, boolean enabled) {
        if (enabled) {
            drawText(text, x, y, Color.rgb(0, 0, 0));
        } else {
            drawText(text, x, y, Color.rgb(170, 170, 170));
        }
    }

    private void drawCentered(String text, int y, boolean enabled) {
        // Centers within the 240-unit logical width. Example: text 100 wide starts at x 70.
        drawLine(text, (240 - textWidth(text)) / 2, y, enabled);
    }

    /**
     * Keeps the two labels in fields and pushes them into label slots 1 and 2 before applying
     * them.
     */
    private void setHeaderLabels(String left, String right) {
        this.blankLabelA = left;
        this.blankLabelB = right;
        setLabel(1, left);
        setLabel(2, right);
        applyHeaderLabels();
    }

    /**
     * The window is inset by the same margins on each side of a 240 by 240 area. The body wraps at
     * 24 less than the window width, and the title sits 5 units and the body 28 units below the
     * top margin.
     */
    private void drawMessageWindow(String title, String body, int marginX, int marginY) {
        int width = 240 - marginX * 2;
        drawPanel(marginX, marginY, width, 240 - marginY * 2);
        drawCenteredTitle(title, marginY + 5, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
        drawCenteredText(wrapText(body, width - 24), marginY + 28, Color.rgb(0, 0, 0));
    }

    /**
     * Restores the caller's font size afterwards. With no right text the label is centered;
     * otherwise the left text starts 8 in from the left edge and the right text ends 8 in from the
     * right edge.
     */
    private void drawTextButton(String text, String rightText, int x, int y, int width, int height, int fontSize, boolean pressed) {
        int previousSize = game.getFontSize();
        game.setFontSize(fontSize);
        int textWidth = fontTextWidth(text);
        drawButtonFrame(x, y, width, height, pressed);
        if (rightText == null) {
            if (pressed) {
                drawText(text, (width - textWidth) / 2 + x, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
            } else {
                drawOutlinedText(text, x + (width - textWidth) / 2, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        } else {
            int rightWidth = fontTextWidth(rightText);
            if (pressed) {
                drawText(text, x + 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
                drawText(rightText, x + width - rightWidth - 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
            } else {
                drawOutlinedText(text, x + 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                drawOutlinedText(rightText, x + width - rightWidth - 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        }
        game.setFontSize(previousSize);
    }

    private void drawRecordEntry(String name, String detail, int row, boolean unlocked) {
        // Rows are 49 units apart starting at 38; locked entries show fixed placeholder text
        // instead of the name and detail.
        int y = row * 49 + 38;
        if (unlocked) {
            drawShadowedText(name, 12, y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            drawText(detail, 20, y + 16, Color.rgb(255, 255, 255));
        } else {
            drawShadowedText("\uff1f\uff1f\uff1f", 12, y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            drawText("---", 20, y + 16, Color.rgb(255, 255, 255));
        }
    }

    /**
     * Rows are 17 units apart starting at 34, and the value is right-aligned to x 210. Each row
     * adds a touch area 180 wide, and the highlighted row also gets a cursor mark and its
     * description as a caption at y 162.
     */
    private void drawListRow(String label, String value, String description, int row) {
        int y = row * 17 + 34;
        drawText(label, 48, y, Color.rgb(255, 255, 255));
        drawText(value, 210 - canvas.stringWidth(value), y, Color.rgb(255, 255, 255));
        // Row 0 resets the list touch areas, so rows must be drawn from 0 each frame or earlier
        // rows' areas remain.
        if (row == 0) {
            clearListAreas();
        }
        addListArea(36, y, 180, 16, row, label, value);
        if (highlightRow == row) {
            drawCursorMark(24, y + 6, Color.rgb(255, 255, 0), 1);
            drawCaption(description, 162, Color.rgb(255, 255, 255), 200);
        }
    }

    private void setSoftKeys(String key7, String key8, String key9, String key10) {
        // Skipped on screen -4 and while menuDirty is set in compact or forcePanel mode.
        if ((!menuDirty || !compact && !forcePanel) && screenState != -4) {
            // In non-compact landscape with flag bit 2, only screens -10399, -10398, 0 and 4 may
            // change the soft keys.
            if (!compact && landscape && (screenFlags & 2) != 0) {
                switch (screenState) {
                    case -10399:
                    case -10398:
                    case 0:
                    case 4:
                        break;
                    default:
                        return;
                }
            }
            keyPending7 = setSoftKey(7, key7);
            keyPending8 = setSoftKey(8, key8);
            keyPending9 = setSoftKey(9, key9);
            // Slot 10's result is stored in fire4Pending, not in a keyPending field.
            fire4Pending = setSoftKey(10, key10);
            layoutSoftKeys();
        }
    }

    private void setSoftKeys(String key7, String key8, String key9, String key10, String key11, String key12) {
        // Unlike the four-key form, non-compact landscape with flag bit 2 blocks every screen
        // here.
        if ((!menuDirty || !compact && !forcePanel) && (compact || !landscape || (screenFlags & 2) == 0) && screenState != -4) {
            if (!extendedHeaders) {
                // Without extended headers it falls back to the four-key form, and key11 and key12
                // are dropped.
                setSoftKeys(key7, key8, key9, key10);
            } else {
                keyPending7 = setSoftKey(7, key7);
                keyPending8 = setSoftKey(8, key8);
                keyPending9 = setSoftKey(9, key9);
                fire4Pending = setSoftKey(10, key10);
                fire5Pending = setSoftKey(11, key11);
                fire6Pending = setSoftKey(12, key12);
                layoutExtendedSoftKeys();
            }
        }
    }

    private void showMessage(String text, boolean wait) {
        showMessage(text, 0, wait);
    }

    // Writes the color scaled by brightness/10 as RGB bytes, each channel clamped to 255
    private void writeScaledRgb(byte[] out, int offset, int rgb, int brightness) {
        int red = (0xff0000 & rgb) >> 16;
        int green = (0xff00 & rgb) >> 8;
        int blue = rgb & 0xff;
        // Example: red 200 at brightness 15 gives 300, clamped to 255; at brightness 5 it gives
        // 100.
        int scaledRed = red * brightness / 10 > 255 ? 255 : red * brightness / 10;
        int scaledGreen = green * brightness / 10 > 255 ? 255 : green * brightness / 10;
        int scaledBlue = blue * brightness / 10 <= 255 ? blue * brightness / 10 : 255;
        // Values above 127 become negative when cast to a signed byte, but the low 8 bits are
        // kept.
        out[offset] = (byte) scaledRed;
        out[offset + 1] = (byte) scaledGreen;
        out[offset + 2] = (byte) scaledBlue;
    }

    private void drawMenu(String[] items, int cursor) {
        // Centers the window vertically, since its height is 14 per item plus 11. Example: 4 items
        // give height 67 and y = (240 - 67) / 2 = 86.
        drawMenu(items, (240 - (items.length * 14 + 11)) / 2, cursor);
    }

    private void drawMenu(String[] items, int y, int cursor) {
        int maxWidth = 0;
        int length = items.length;
        for (int i = 0; i < length; i++) {
            if (maxWidth <= canvas.stringWidth(items[i])) {
                maxWidth = canvas.stringWidth(items[i]);
            }
        }
        // Adds 28 for the pointer column and 6 for the frame, then centers. Example: widest item
        // 60 gives width 94 at x 73.
        int x = (240 - (maxWidth + 28 + 6)) / 2;
        maxWidth += 28;
        drawMenu(items, x, y, cursor, maxWidth + 6, null);
    }

    private void drawMenu(String[] items, int x, int y, int cursor, int width, boolean[] enabled) {
        drawWindowFrame(x, y, width, items.length * 14 + 11);
        drawMenuItems(items, x, y, cursor, enabled);
    }

    private void drawMenuItems(String[] items, int x, int y, int cursor, boolean[] enabled) {
        int length = items.length;
        // The fifth row is enabled unless the screen is 1 and not aiming.
        setSelectionArea(x + 6 + 20, y + 7, maxLabelWidth(items), 14, length, true, true, true, true, screenState != 1 || aiming);
        for (int row = 0; row < length; row++) {
            if (enabled != null && !enabled[row]) {
                drawLine(items[row], x + 6 + 20, y + 7, false);
            } else {
                drawLine(items[row], x + 6 + 20, y + 7, true);
            }
            if (row == cursor) {
                // The pointer is drawn 16 units left of the text column at the current row's y.
                drawPointer(x + 10, y + 7);
            }
            if (selectedRow() == row) {
                fillBox(x + 6 + 20 - 2, y + 7 - 1, maxLabelWidth(items) + 4, canvas.getFontSize() + 2, Color.rgb(255, 128, 0));
                drawText(items[row], x + 6 + 20, y + 7, Color.rgb(0, 0, 0));
            }
            // y is a local copy, so advancing it moves to the next row without affecting the
            // caller.
            y += 14;
        }
    }

    /**
     * Pads each name with spaces and appends its cost, then draws the rows as a menu using
     * cursorCol. The names array is modified in place, so the caller's strings change. Example:
     * width 120 with a name 48 wide adds (120 - 48 - 24) / 6 = 8 spaces.
     */
    private void drawSkillMenu(String[] names, String[] details, int x, int y, int width, int height) {
        for (int row = 0; row < names.length; row++) {
            int skill = skillIndex(row);
            int padding = (width - textWidth(names[row]) - 24) / 6;
            String cost = padNumber(skillCosts[skill][0], 4);
            while (true) {
                int remaining = padding - 1;
                if (padding <= 0) {
                    break;
                }
                names[row] = names[row] + " ";
                padding = remaining;
            }
            // Skill 8 shows no cost once unlocked while skill 9 is still locked, and skill 9 shows
            // none once unlocked.
            switch (skill) {
                case 8:
                    if (boolUnlocks[skill] && !boolUnlocks[9]) {
                        cost = "  --";
                    }
                    break;
                case 9:
                    if (boolUnlocks[skill]) {
                        cost = "  --";
                    }
                    break;
                default:
                    break;
            }
            names[row] = names[row] + cost;
        }
        drawMenuItems(names, x, y, cursorCol, skillEnabledFlags());
    }

    private boolean handleGesture(int action, float x, float y, int pointer) {
        // Always reports the gesture as not handled.
        return false;
    }

    /**
     * Runs under the shared lock so touch handling does not interleave with other code holding it.
     * Codes 0, 1 and 2 follow MotionEvent's down, up and move values. Down and up go only to the
     * acting pointer, while a move is sent to every pointer. Returns false while the game is
     * paused.
     */
    private boolean handleTouch(int action, int pointer, int pointerCount, float[] xs, float[] ys) {
        boolean handled = false;
        synchronized (SyncLock.LOCK) {
            if (!game.isPaused()) {
                switch (action) {
                    case 0:
                        onTouchDown((int) xs[pointer], (int) ys[pointer], pointer);
                        break;
                    case 1:
                        onTouchUp((int) xs[pointer], (int) ys[pointer], pointer);
                        break;
                    case 2:
                        for (int i = 0; i < pointerCount; i++) {
                            onTouchMove((int) xs[i], (int) ys[i], i);
                        }
                        break;
                    default:
                        break;
                }
                handled = true;
            }
            return handled;
        }
    }

    private boolean submitRanking(int score, int unused, String comment, int mode) {
        // The comment is cut to at most 20 characters before it is URL-encoded.
        String trimmed = comment.length() > 20 ? comment.substring(0, 20) : comment;
        // The course number is mode + 1, and the id comes from rankingIds at index mode.
        int course = mode + 1;
        String url = "http://ranking.example/app/Curling/rankingreg.php?app=Curling_" + course + "&score=" + formatScore(score) + "&id="
                + rankingIds[course - 1] + "&comment=" + urlEncode(trimmed);
        // Success means the first '|'-separated field of the reply is exactly "OK".
        return splitFields('|', httpGet(url + "&ver=3"))[0].equals("OK");
    }

    private byte[] readAll(InputStream stream) throws IOException {
        // At most 20480 bytes are kept. Once the buffer is full, the next read asks for 0 bytes,
        // which returns 0 and ends the loop.
        byte[] buffer = new byte[20480];
        int total = 0;
        while (true) {
            int read = stream.read(buffer, total, buffer.length - total);
            if (read <= 0) {
                // Copies into an array of exactly the bytes read, so the result length equals the
                // data length; an empty stream gives an empty array.
                byte[] result = new byte[total];
                System.arraycopy(buffer, 0, result, 0, total);
                return result;
            }
            total += read;
        }
    }
}
