/*
 * Sizes an off-screen buffer and its painter to the device surface, draws the game's menus, news
 * box and wipe transition, decides which touches fall on live areas, and scores curling stones by
 * squared distance from the point (0, 978) after dividing stored coordinates by 1000. screenState
 * picks the active screen, and the hit tests compare it with hitGroup and buttonBase. The news box
 * leaves its rectangle in cellX, cellY, cellWidth and cellHeight, which isTouchable then reads.
 * createSurface must run before any drawing, because it builds the shared painter. Stored records
 * are written with Assets.openOutput, made final with Assets.commit, and read back with
 * Assets.openInput.
 */
package jp.ralrerel.curling;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    /**
     * Static, so code outside this view draws through it. createSurface replaces it on each call
     * and makes canvas the same object.
     */
    public static Painter painter;
    public int frameCounter;
    private int stoneCount;
    private int cursorX;
    private int currentTeam;
    private int frameTick;
    private int endCount;
    private int bonusPoints;
    private int cursorRow;
    private int sliderVel;
    private boolean bonusEnabled;
    private int achievedFlags;
    private boolean animationDone;
    private boolean autoRepeat;
    private boolean clockVisible;
    private int cooldown;
    private int bodyPosition;
    private int animTimer;
    private int dragDistance;
    private boolean altLayout;
    private int btnX1;
    private int btnY1;
    private int btnX2;
    private int btnY2;
    /**
     * Volatile, so a change is seen across threads. createSurface sets it only after the buffer
     * and painter exist.
     */
    private volatile boolean running;
    private Painter canvas;
    private Sprite backBuffer;
    private Curling game;
    private int adOriginX;
    private int adOriginY;
    private int centerY;
    private int adTop;
    private int adSize;
    private int adOffset;
    private int adHeightBase;
    private int offsetX;
    private int offsetY;
    /**
     * Before createSurface, these two hold an earlier size. On one device model that earlier size
     * is used in place of the size passed in.
     */
    private float screenWidth2;
    private float screenHeight2;
    /**
     * Ratio from the logical screen units (240 across in the tall layout, 240 high in the wide
     * one) to surface pixels.
     */
    private float scale;
    private boolean landscape;
    private boolean flipped;
    private boolean inTitleMode;
    private boolean compact;
    private boolean forcePanel;
    private int dayStreak;
    private boolean needsDailySave;
    private boolean exitPending;
    Sprite stoneSprite;
    private boolean inMenuLoop;
    private boolean blocked;
    Sprite buttonSprite;
    private long holdStartTime;
    private boolean popupShown;
    private boolean popupActive;
    private boolean popupEnabled;
    private int cellX;
    private int cellY;
    private int cellWidth;
    private int hitGroup;
    private int flagCount;
    private int areaX;
    private int areaY;
    private int areaW;
    private int areaH;
    private int buttonCount;
    private int buttonBase;
    private boolean netEnabled;
    private boolean bonusHint;
    private int cellHeight;
    private boolean endRequested3;
    private int listY2;
    private int gameMode;
    private int characterIndex;
    private int itemIndex;
    private int helpPage;
    private int strength;
    private int pauseFlag;
    private int ballX;
    private int ballY;
    private int messageIndex;
    Sprite boardSprite2;
    Sprite arrowSprite;
    Sprite arrowUpImage;
    Sprite arrowUpDownImage;
    Sprite arrowUp2Image;
    Sprite aimSprite;
    Sprite arrowSprite2;
    Sprite stoneSprite2;
    Sprite blankImage;
    Sprite iconSprite;
    Sprite boardSprite3;
    Overlay nextScene = null;
    Sprite[] arrowSprites = new Sprite[2];
    Sprite[] altBuffers = new Sprite[2];
    /**
     * The stone arrays hold one entry per stone, up to stoneCount. Coordinates are kept scaled by
     * 1000, and every distance test divides by 1000 before squaring.
     */
    private int[] stoneX = new int[17];
    private int[] stoneY = new int[17];
    private int[] bestTimes = new int[17];
    private int[] stoneSpin = new int[17];
    private int[] stoneTeam = new int[17];
    private final int[] skillLevels;
    final String[][] menuLabels3;
    final int[][] teamStats;
    final String[] labels;
    private int[] bonusLevels;
    private int[] bonusBackup;
    final String[][] descriptions;
    final int[][] helpValues;
    private boolean[] boolUnlocks;
    private int[] cellValues;
    final String[] mainMenuItems;
    final String[] gameModes;
    final String[] buttonTexts;
    final String[] itemNames;
    private boolean[] buttonEnabled;
    private boolean[] cueSelected2;
    private int[] buttonXs;
    private int[] buttonYs;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private int[] alertTypeList;
    private int[] menuActionList;
    /**
     * Holds either small codes or negative ones such as -10340 and -10399. These are compared
     * directly in handleKey and isTouchable.
     */
    private int screenState;
    /**
     * One row of ten ints per table. Row t is stored at byte offset t*40+8, as saveScore shows.
     */
    private int[][] rankingTable;
    private String[] messages;
    private SurfaceHolder surfaceHolder;

    /**
     * Fits a logical 240x368 tall screen or 400x240 wide screen into the surface, keeping the
     * aspect ratio and centring the spare space. It then rebuilds the back buffer and painter.
     * With ads enabled, the tall layout reserves an ad band at the top.
     */
    private void createSurface(int width, int height) {
        Log.i("MyTrace", "createSurface is called!");
        Log.i("MyTrace", (new StringBuilder()).append("width = ").append(width).append(" height = ").append(height).toString());
        adTop = 0;
        adSize = 128;
        adOffset = 100;
        adHeightBase = 60;
        // On this one model, the size from the previous layout is used instead of the arguments.
        if (Build.MODEL.indexOf("Kindle Fire") >= 0) {
            width = (int) screenWidth2;
            height = (int) screenHeight2;
        }
        // normalize the orientation so that "width" is the long or short side as requested
        int side;
        // The swap happens when landscape is set and the surface is wider than tall, or when
        // landscape is clear and the surface is taller than wide. Width then takes the old height
        // and side the old width. The branch below depends only on which of the two is smaller.
        if (landscape && width > height || !landscape && width < height) {
            side = width;
            width = height;
        } else {
            side = height;
        }
        int y;
        float scaleFactor;
        int x;
        int totalHeight;
        // Tall layout: width is the short side.
        if (width < side) {
            int ratio = side * 100 / width;
            int adHeight;
            if (Curling.adEnabled) {
                adHeight = Curling.adHeight + side / 100;
                // Extra ad height is added only on screens taller than 1.78:1. Example with width
                // 480 and side 960: ratio is 200, so 22*960/320 = 66 px are added.
                if (ratio >= 178) {
                    ratio -= 178;
                    adHeight += ratio * side / 320;
                }
                // The ad band is taken off the drawable height before fitting. y then starts the
                // game area just below the band.
                side -= adHeight;
                y = adHeight;
            } else {
                adHeight = 0;
                y = 0;
            }
            // Example with width 480, side 800 and no ads: 480*368/240 = 736 fits within 800, so
            // scale is 2.0 and x is 0. With a shorter side, the area is fitted by height and
            // centred sideways.
            if (width * 368 / 240 <= side) {
                scaleFactor = width / 240.0F;
                x = 0;
            } else {
                int scaledWidth = side * 240 / 368;
                x = (width - scaledWidth) / 2;
                scaleFactor = scaledWidth / 240.0F;
            }
            // Adds the ad band back, so the back buffer covers the whole surface.
            totalHeight = side + adHeight;
            // Both flags override the defaults of adTop 0 and adSize 128. compact takes
            // precedence.
            if (compact) {
                adTop = 86;
                adSize = 42;
            } else if (forcePanel) {
                adTop = 64;
                adSize = 64;
            }
            Log.i("MyTrace", (new StringBuilder()).append("y = ").append(y).append(" adheight = ").append(adHeight).append(" height = ").append(totalHeight).toString());
            offsetX = 0;
            offsetY = adTop;
            centerY = 240;
        } else {
            // This model loses 20 px of height before fitting.
            if (Build.MODEL.indexOf("Kindle Fire") >= 0) {
                side -= 20;
            }
            int top;
            // Example at 1280x720: 720*400/240 = 1200 is at most 1280, so scale is 3.0 and x =
            // (1280-1200)/2 = 40. Otherwise the area is fitted by width and centred vertically.
            if (side * 400 / 240 <= width) {
                scaleFactor = side / 240.0F;
                x = (width - side * 400 / 240) / 2;
                top = 0;
            } else {
                int scaledHeight = width * 240 / 400;
                top = (side - scaledHeight) / 2;
                scaleFactor = scaledHeight / 240.0F;
                x = 0;
            }
            y = top;
            totalHeight = side;
            offsetX = 100;
            offsetY = 0;
            centerY = 400;
        }
        Log.i("MyTrace", (new StringBuilder()).append("Curling.adWidth = ").append(Curling.adWidth).append(" Curling.adHeight = ").append(Curling.adHeight).toString());
        Log.i("MyTrace", (new StringBuilder()).append("x = ").append(x).append(" y = ").append(y).append(" width = ").append(width).append(" height = ").append(totalHeight).toString());
        adOriginX = x;
        adOriginY = y;
        scale = scaleFactor;
        screenWidth2 = width;
        screenHeight2 = totalHeight;
        // The old buffer and painter references are dropped before the new, full-size buffer is
        // allocated.
        backBuffer = null;
        canvas = null;
        painter = null;
        backBuffer = Sprite.createImage(width, totalHeight);
        // canvas and the static painter become one object, so the font settings in setFocus affect
        // both.
        canvas = painter = new Painter(backBuffer, surfaceHolder, game);
        painter.setLayout(adOriginX, adOriginY, offsetX, offsetY, scale);
        Log.i("MyTrace", (new StringBuilder()).append("andOrigX = ").append(adOriginX).append(" andOrigY = ").append(adOriginY).append(" andScreenX = ").append(offsetX).append(" andScreenY = ").append(offsetY).toString());
        running = true;
    }

    /**
     * Writes count zero bytes to the record named by slot at position level, then commits. With
     * count zero or below, nothing is written, but the record is still opened and committed. Any
     * exception is caught and ignored.
     */
    private void clearRecord(int slot, int count, int level)
    {
        try {
            DataOutputStream stream = Assets.openOutput(slot + "", level);

            do {
                if(count <= 0)
                    break;
                count--;
                stream.writeByte(0);
            } while(true);

            stream.close();
            Assets.commit();
        } catch(Exception _ex) { }

    }

    /**
     * Sets pauseFlag to 1 and hides the progress indicator when enabled. When disabled, sets it to
     * 0, shows the indicator and releases blankImage.
     */
    private void setInputEnabled(final boolean enabled) {
        if (enabled) {
            pauseFlag=1;
            this.setProgressVisible(false);
            return;
        }
        pauseFlag=0;
        this.setProgressVisible(true);
        blankImage = null;
    }
    /**
     * Entry 5 is raised to 500 while bonusEnabled is set. Every other entry comes from column 1 of
     * helpValues.
     */
    private int getLimit(final int index) {
        if (index == 5 && this.bonusEnabled) {
            return 500;
        }
        return this.helpValues[index][1];
    }

    private void drawButtons(){
      canvas.drawImage(boardSprite2, 0, 0);
      canvas.drawImage(arrowSprite, 200, 0);
    }
    /**
     * setMode runs only when handleKey reports the input as not handled.
     */
    private void handleTouch(final int n, final int n2) {
        if (!this.handleKey(n, n2)) {
            this.setMode(n, n2);
        }
    }

    /**
     * Returns true when the news is already current or was fetched now. ballX holds the month code
     * (year*100 + month number) of the last fetch; for the third month the code ends in 03. ballY
     * holds the code returned by the server.
     */
    private boolean fetchNews(boolean showDialog)
    {
        boolean fetched = false;
        Calendar calendar = Calendar.getInstance();
        int saveTime = calendar.get(Calendar.YEAR) * 100;
        int currentTime = (saveTime + calendar.get(Calendar.MONTH)) + 1;

        // No fetch happens when this month was already fetched. None happens either when a dialog
        // is shown and the server's code lies ahead, unless a daily save is pending.
        if (currentTime==ballX && !needsDailySave)
            fetched = true;
        else if (currentTime<ballY && ballY!=0 && showDialog && !needsDailySave)
            fetched = true;
        else {
            // The screen is cleared and the frame ended before the blocking request, so the black
            // screen shows while it waits. beginFrame afterwards reopens drawing.
            if (showDialog) {
                this.canvas.setFontSize(12);
                this.fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                this.canvas.endFrame();
            }
            final String fetchUrlText = this.fetchUrlText("http://info.example/common/getinfo.php?last=" + ballX + "&app=Curling&type=2");
            // Reply format: field 0 is a status, field 1 the next code, fields 2 to 21 the twenty
            // messages. An OK reply must carry at least 22 fields.
            final String[] splitByChar = this.splitByChar('|', fetchUrlText);
            if (showDialog) {
                this.canvas.beginFrame();
            }
            int n = 0;
            // Only an OK reply updates messages, ballX and ballY. Any other reply leaves them as
            // they were and returns false.
            if (splitByChar[0].equals("OK")) {
                for (int j = 0; j < 20; ++j) {
                    this.messages[j] = splitByChar[j + 2];
                }
                ballX = currentTime;
                ballY = parseLeadingInt(splitByChar[1]);
                n = 1;
                saveSettings();  //ここで保存
            }
            fetched = n != 0;
        }
        return fetched;
    }

    /**
     * Slots 2 and 10 make one group and the other slots below 11 make the second. The result is
     * one plus the number of lower indices in the slot's own group. Examples: slot 10 gives 2,
     * slot 3 gives 4, slot 0 gives 1.
     */
    private int countSlots(final int slot) {
        int flag = 0;
        if (slot == 2 || slot == 10) {
            flag = 1;
        }
        int n2 = 1;
        for (int i = 0; i < 11; ++i) {
            if (slot == i) {
                break;
            }
            if ((i == 2 || i == 10) && flag != 0) {
                ++n2;
            }
            if (i != 2 && i != 10 && flag == 0) {
                ++n2;
            }
        }
        return n2;
    }

    /**
     * With exitPending, lists mainMenuItems at y 100 with listY2 highlighted. Otherwise, if
     * netEnabled, shows a prompt. The news box is then drawn at (4, 4) over either.
     */
    private void drawTopMenu() {
        this.setNames("\uff7b\uff72\uff84", "\u7d42\u4e86");
        this.drawVersion();
        if (this.exitPending) {
            this.drawMenuListCentered(this.mainMenuItems, 100, this.listY2);
        }
        else if (this.netEnabled) {
            this.drawCenteredLabel("PUSH SELECT!", 140, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        }
        this.setFocus(4, 4);
    }
    /**
     * Checks run in this order: blocked refuses everything, then inMenuLoop accepts everything.
     * Next, an active list or button set on the current screen takes the touch away from this
     * path. Last, touches inside the news box rectangle are refused on screens 0 and -10399, and
     * on any screen while endRequested3 is set.
     */
    private boolean isTouchable(final int n, final int n2) {
        boolean b = false;
        if (this.blocked) {
            return false;
        }
        if (this.inMenuLoop) {
            return true;
        }
        if (this.flagCount > 0 && this.hitGroup == this.screenState) {
            return false;
        }
        if (this.buttonCount > 0 && this.buttonBase == this.screenState) {
            return false;
        }
        switch (this.screenState) {
            case -10399:
            case 0: {
                if (this.popupActive && this.inRect(this.cellX, this.cellX + this.cellWidth, this.cellY, this.cellY + this.cellHeight, n, n2)) {
                    return false;
                }
                break;
            }
        }
        if (this.endRequested3 && this.inRect(this.cellX, this.cellX + this.cellWidth, this.cellY, this.cellY + this.cellHeight, n, n2)) {
            return false;
        }
        b = true;
        return b;
    }

    /**
     * Returns the bit position of the n-th set bit (counting from 0) among the low 11 bits of
     * achievedFlags, or -1 if there are fewer. Example: flags 0b10110 give 1 for n=0, 4 for n=2
     * and -1 for n=3.
     */
    private int findSetBit(final int n) {
        int n2 = 0;
        for (int i = 0; i < 11; ++i) {
            if ((this.achievedFlags & 1 << i) != 0x0) {
                if (n == n2) {
                    return i;
                }
                ++n2;
            }
        }
        return -1;
    }
    /**
     * Negative results from lookupIndex pick special rules. For -1, entries 7 to 10 shift by +136
     * and others by -14. For -2 the shift is +86. For -3 the value is mirrored as 190-n2, so 30
     * becomes 160. Any other result is added to n2.
     */
    private int offsetByIndex(final int n, final int n2) {
        switch (lookupIndex(n)) {
            case -1: {
                switch (n) {
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        return n2 + 136;
                    }
                    default: {
                        return n2 - 14;
                    }
                }
            }
            case -2: {
                return n2 + 86;
            }
            case -3: {
                return 240 - n2 - 50;
            }
            default: {
                return n2 + lookupIndex(n);
            }
        }
    }
    private void drawSettingsMenu() {
        this.updateText(1, "");
        this.updateText(2, "\u623b\u308b");
        this.syncRenderer();
        this.drawVersion();
        this.drawMenuListCentered(this.gameModes, 104, this.gameMode);
        // Bit 4 of the elapsed time flips every 16 units, so the hint can only be set in alternate
        // windows. Nothing here clears it again.
        if (this.strength >= 50 && (this.getElapsedTime() & 0x10) != 0x0 && this.helpPage == 4) {
            this.bonusHint = true;
        }
    }

    /**
     * Without autoRepeat every slot gives 1. Otherwise slots 0 to 2 use bonusLevels[slot]/40+1,
     * plus 2 for unlock 3 and 1 for unlock 2. Example: a level of 95 gives 3, and 6 with both
     * unlocks. Other slots start from -1.
     */
    private int getSlotLevel(final int slot) {
        int n2 = 1;
        if (this.autoRepeat) {
            int n3 = -1;
            switch (slot) {
                case 0: {
                    n3 = this.bonusLevels[0] / 40 + 1;
                    break;
                }
                case 1: {
                    n3 = this.bonusLevels[1] / 40 + 1;
                    break;
                }
                case 2: {
                    n3 = this.bonusLevels[2] / 40 + 1;
                    break;
                }
            }
            if (this.boolUnlocks[3]) {
                n3 += 2;
            }
            n2 = n3;
            if (this.boolUnlocks[2]) {
                n2 = n3 + 1;
            }
        }
        return n2;
    }

    private void drawSubMenu() {
        this.updateText(1, "");
        this.updateText(2, "\u623b\u308b");
        this.syncRenderer();
        this.drawVersion();
        this.drawMenuListCentered(this.buttonTexts, 112, this.characterIndex);
    }

    /**
     * Lays out a cross of four touch regions: top at (34,0) and bottom at (34,50), both 20x38, and
     * left at (0,34) and right at (50,34), both 38x26. Positions are relative to n and n2+4. The
     * button rectangle is offset by specialValues.
     */
    private void drawPanel(final int n, final int n2) {
        final int[] specialValues = this.specialValues(-1, n, n2);
        final int n3 = n2 + 4;
        this.altLayout = true;
        this.btnX1 = n + specialValues[0];
        this.btnY1 = n3 + specialValues[1];
        this.btnX2 = this.scaleByPower(88);
        this.btnY2 = this.scaleByPower(88);
        // The flipped landscape layout mirrors the button across the 240-wide area using a width
        // of 94. Example: 30 becomes 116.
        if (this.landscape && this.flipped) {
            this.btnX1 = 240 - (this.btnX1 + 94);
        }
        this.layoutText(0, n + 34, n3, 20, 38, true, "");
        this.layoutText(1, n + 34, n3 + 50, 20, 38, true, "");
        this.layoutText(2, n, n3 + 34, 38, 26, true, "");
        this.layoutText(3, n + 50, n3 + 34, 38, 26, true, "");
    }
    /**
     * Rows are areaH tall, start at areaY and number flagCount. The x bound is inclusive and the
     * bottom bound exclusive. Example: areaY 40, areaH 20 and y 75 give row 1. A row counts only
     * if cueSelected2 marks it, otherwise the result is -1.
     */
    private int hitTestItem(final int n, final int n2) {
        if (this.screenState == this.hitGroup && this.buttonEnabled[0] && this.areaX <= n && n <= this.areaX + this.areaW && this.areaY <= n2 && n2 < this.areaY + this.flagCount * this.areaH) {
            final int n3 = (n2 - this.areaY) / this.areaH;
            if (this.cueSelected2[n3]) {
                return n3;
            }
        }
        return -1;
    }

    private void drawListMenu() {
        this.updateText(1, "");
        this.updateText(2, "\u623b\u308b");
        this.syncRenderer();
        this.drawVersion();
        this.drawMenuListCentered(this.itemNames, 112, this.itemIndex);
    }

    /**
     * Unlock 7 opens every slot. Slots 0, 1 and 2 are each opened by unlock 4, 5 and 6. Any other
     * slot stays locked without unlock 7.
     */
    private boolean isSlotUnlocked(final int slot) {
        boolean b = true;
        if (this.boolUnlocks[7]) {
            return b;
        }
        switch (slot) {
            case 0: {
                if (this.boolUnlocks[4]) {
                    return b;
                }
                break;
            }
            case 1: {
                if (this.boolUnlocks[5]) {
                    return b;
                }
                break;
            }
            case 2: {
                if (this.boolUnlocks[6]) {
                    return b;
                }
                break;
            }
        }
        b = false;
        return b;
    }

    /**
     * Each button's rectangle is widened by 12 px on every side. The first match in array order
     * wins, and the result is that button's alertTypeList code, not its index.
     */
    private int hitTestRegion(final int n, final int n2) {
        int n3;
        for (int i = 0; i < this.buttonCount; ++i) {
            if (this.buttonXs[i] - 12 <= n && n <= this.buttonXs[i] + this.buttonWidths[i] + 12 && this.buttonYs[i] - 12 <= n2 && n2 <= this.buttonYs[i] + this.buttonHeights[i] + 12) {
                n3 = this.alertTypeList[i];
                return n3;
            }
        }
        n3 = -1;
        return n3;
    }

    private void drawTeamList() {
        this.drawOverlay();
        this.drawLabelCentered("\u96a0\u3057\u30c1\u30fc\u30e0\u30ea\u30b9\u30c8", 12, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        int n = 0;
        // Only entries 2 and 10 are listed, on consecutive rows. Bit 0 of cellValues sets the
        // row's flag.
        for (int i = 0; i < 11; ++i) {
            if (i == 2 || i == 10) {
                this.drawPlayerRow(this.menuLabels3[i][0], this.labels[n], n, (this.cellValues[i] & 0x1) != 0x0);
                ++n;
            }
        }
    }

    /**
     * Returns {low, high, min, max}. low and high bracket the centre with slotLevel values: a
     * centre of 45 with level 3 gives 44 to 46, and with level 4 gives 44 to 47. For a slot
     * without a centre all four fields are -1.
     */
    private int[] computeLayout(final int n) {
        final int[] array = new int[4];
        final int slotLevel = this.getSlotLevel(n);
        int max;
        int min;
        int center;
        switch (n) {
            case 0: {
                min = 30;
                center = 45;
                max = 60;
                break;
            }
            case 1: {
                center = this.autoRepeat ? this.bestTimes[0] / 100 * 2 / 3 + 13 : 44;
                max = getBarY(true) * 2 / 3 + 13;
                min = 21;
                break;
            }
            case 2: {
                // The spin range is symmetric about 48, scaled by 3/2 from flagValue.
                center = this.autoRepeat ? this.stoneSpin[0] / 1000 * 3 / 2 + 48 : 48;
                min = -flagValue(true) * 3 / 2 + 48;
                max = flagValue(true) * 3 / 2 + 48;
                break;
            }
            default: {
                max = -1;
                min = -1;
                center = -1;
                break;
            }
        }
        int upper;
        if (center != -1) {
            upper = slotLevel / 2 + center;
            center -= (slotLevel - 1) / 2;
        } else {
            upper = -1;
        }
        array[0] = center;
        array[1] = upper;
        array[2] = min;
        array[3] = max;
        return array;
    }

    /**
     * Rank 1 is the closest stone. Stones at an equal distance share a rank, so squared distances
     * 100, 400 and 400 give 1, 2 and 2. A stone outside the house returns -1. Because stone n is
     * inside, stones outside never count as closer.
     */
    private int getRank(final int n) {
        if (!this.isInRange(n)) {
            return -1;
        }
        int n3 = 0;
        final int n2 = this.stoneX[n] / 1000 * (this.stoneX[n] / 1000);
        final int n4 = (this.stoneY[n] / 1000 - 978) * (this.stoneY[n] / 1000 - 978) + n2;
        for (int i = 0; i < this.stoneCount; ++i) {
            if (i != n && n4 > this.stoneX[i] / 1000 * (this.stoneX[i] / 1000) + (this.stoneY[i] / 1000 - 978) * (this.stoneY[i] / 1000 - 978)) {
                ++n3;
            }
        }
        return n3 + 1;
    }

    /**
     * Black wipe over 20 frames of 80 three-pixel strips, with 25 ms between frames. Strip j grows
     * by 24 px per frame once i*24 exceeds 3j. Even strips come from the right edge from the top
     * down, odd strips from the left edge from the bottom up.
     */
    private void drawTransition() {
        this.updateText(1, "");
        this.updateText(2, "");
        this.syncRenderer();
        for (int i = 1; i <= 20; ++i) {
            this.canvas.beginFrame();
            for (int j = 0; j < 80; ++j) {
                final int n = i * 24 - 3 * j;
                if (n > 0) {
                    int n2;
                    if (j % 2 == 0) {
                        n2 = 240 - n;
                    }
                    else {
                        n2 = 0;
                    }
                    int n3;
                    if (j % 2 == 0) {
                        n3 = j * 3;
                    }
                    else {
                        n3 = 240 - 3 * j;
                    }
                    this.fillRect(n2, n3, n, 3, Color.rgb(0, 0, 0));
                }
            }
            this.canvas.endFrame();
            this.pause(25);
        }
    }

    // Draws the small news box with one of the fetched messages.
    private void setFocus(int x, int y) {
        this.resetNoticeState();
        // Drawn only when popupEnabled is clear and frameCounter is at least 3.
        if (!this.popupEnabled && this.frameCounter >= 3) {
            if (!this.popupShown) {
                this.popupShown = true;
                // The message is chosen once per showing from the absolute last digit of
                // dayStreak, times 2, so it is always an even index from 0 to 18. The time the box
                // first appeared is recorded as well.
                this.messageIndex = (this.dayStreak % 10 > 0 ? this.dayStreak % 10 : -(this.dayStreak % 10)) * 2;
                this.holdStartTime = System.currentTimeMillis();
            }
            int savedFontSize = painter.getFontSize();
            painter.setFontSize(12);
            String message = this.messages[this.messageIndex];
            int lineBreaks = 0;
            for (int i = 0; i < message.length(); i++) {
                if (message.charAt(i) == '\n') {
                    lineBreaks++;
                }
            }
            int boxWidth = this.textWidth(message) + 24;
            // Example with font 12 and a message holding one line break: 2*(12+2)+32 = 60 px.
            int boxHeight = (lineBreaks + 1) * (this.canvas.getFontSize() + 2) + 32;
            this.fillRect(x, y, boxWidth, boxHeight, Color.argb(176, 0, 0, 0));
            // Stores the box rectangle so that isTouchable can ignore touches inside it.
            this.cellX = x;
            this.cellY = y;
            this.cellWidth = boxWidth;
            this.cellHeight = boxHeight;
            this.drawMultilineText("\u30df\u30cb\u304a\u77e5\u3089\u305b", x + 8, y + 6, Color.rgb(255, 255, 0));
            this.drawMultilineText(this.messages[this.messageIndex], x + 12, y + 24, Color.rgb(255, 255, 255));
            painter.setFontSize(savedFontSize);
            this.popupActive = true;
        }
    }

    // Counts the team's stones that lie no farther from the target point (0, 978)
    // than the opponent's nearest stone within radius 87.
    private int countCloserStones(final int team) {
        int count = 0;
        // The threshold starts at 87 squared. With no opposing stone in the house, every team
        // stone within that radius counts. Otherwise only stones at or inside the opponent's
        // nearest distance count. team^1 is the opponent, so teams are 0 and 1.
        int threshold = 7569;
        int nearest = 1073741823;
        for (int i = 0; i < this.stoneCount; ++i) {
            if (this.stoneTeam[i] == (team ^ 1) && this.isInRange(i)) {
                int distance = this.stoneX[i] / 1000 * (this.stoneX[i] / 1000) + (this.stoneY[i] / 1000 - 978) * (this.stoneY[i] / 1000 - 978);
                if (nearest > distance && this.stoneTeam[i] == (team ^ 1)) {
                    nearest = distance;
                    threshold = distance;
                }
            }
        }
        for (int i = 0; i < this.stoneCount; ++i) {
            // Equal distances count. Example: an opponent's nearest stone at a squared distance of
            // 900 lets a stone at exactly 900 score.
            if (this.stoneTeam[i] == team && this.stoneX[i] / 1000 * (this.stoneX[i] / 1000) + (this.stoneY[i] / 1000 - 978) * (this.stoneY[i] / 1000 - 978) <= threshold) {
                ++count;
            }
        }
        return count;
    }

    private void drawAbilityScreen() {
        this.drawTitle("\u80fd\u529b\u30a2\u30c3\u30d7", "", 12, 20);
        this.drawAbilityPanel(52, 52, true);
        this.drawTextRight("    \u7d4c\u9a13\u5024" + this.bonusPoints + "pt", 212, 140, Color.rgb(0, 0, 255));
        this.drawCenteredText(this.descriptions[this.cursorRow][1], 164, Color.rgb(0, 0, 0));
        this.drawTextRight("(0\u30ad\u30fc:\u64cd\u4f5c\u30d8\u30eb\u30d7)", 212, 202, Color.rgb(0, 0, 0));
    }

    private void drawOptionRow(final int index, final int y) {
        String label = "";
        String value = "";
        // menuActionList maps the row to an option kind from 0 to 4. An unknown kind draws an
        // empty label and value.
        switch (this.menuActionList[index]) {
            case 0: {
                label = "\u6642\u8a08\u8868\u793a";
                value = this.clockLabel();
                break;
            }
            case 1: {
                label = "\u30b5\u30d6\u30ad\u30fc\u4f4d\u7f6e";
                value = this.subKeyLabel();
                break;
            }
            case 2: {
                label = "\u753b\u9762\u30b9\u30ea\u30fc\u30d7" + (this.inTitleMode ? "(#)" : "");
                value = this.sleepLabel();
                break;
            }
            case 3: {
                label = "\uff85\uff8b\uff9e\uff79\uff9e\uff70\uff7c\uff6e\uff9d\uff8a\uff9e\uff70";
                value = this.navigationLabel();
                break;
            }
            case 4: {
                label = "\u30bf\u30c3\u30c1\u4f4d\u7f6e";
                value = "\u8abf\u6574\u3059\u308b";
                break;
            }
        }
        this.drawOutlinedText(label, 28, y + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        this.drawOptionButton(128, y, 80, 22, index, value);
    }

    // Like countCloserStones, but only stones that are still in play are counted.
    private int countScoringStones(final int team) {
        int count = 0;
        int threshold = 7569;
        int nearest = 1073741823;
        for (int i = 0; i < this.stoneCount; ++i) {
            if (this.stoneTeam[i] == (team ^ 1) && this.isInRange(i)) {
                int distance = this.stoneX[i] / 1000 * (this.stoneX[i] / 1000) + (this.stoneY[i] / 1000 - 978) * (this.stoneY[i] / 1000 - 978);
                if (nearest > distance && this.stoneTeam[i] == (team ^ 1)) {
                    nearest = distance;
                    threshold = distance;
                }
            }
        }
        for (int i = 0; i < this.stoneCount; ++i) {
            if (this.stoneTeam[i] == team) {
                int distance = this.stoneX[i] / 1000 * (this.stoneX[i] / 1000) + (this.stoneY[i] / 1000 - 978) * (this.stoneY[i] / 1000 - 978);
                // A stone is counted only when isStoneInPlay accepts it and it is within the
                // threshold.
                if (this.isStoneInPlay(i) && distance <= threshold) {
                    ++count;
                }
            }
        }
        return count;
    }

    private void drawAbilityHelp() {
        this.updateText(1, "");
        this.updateText(2, "\u623b\u308b");
        this.syncRenderer();
        this.drawHelpWindow("\u80fd\u529b\u30a2\u30c3\u30d7\u30d8\u30eb\u30d7",
                "\u4ee5\u4e0b\u306e\u30ad\u30fc\u304c\u4f7f\u7528\u3067\u304d\u307e\u3059\u3002\n\n\u3000#   \u5168\u7d4c\u9a13\u5024\u3092\u632f\u5206\u3051\n\u3000*   \u80fd\u529b\u3092\u6700\u5c0f\u5024\u306b\u5909\u66f4\n\u30001,3 \u80fd\u529b\u309210\u305a\u3064\u5909\u66f4\n\u30004,6 \u80fd\u529b\u3092100\u305a\u3064\u5909\u66f4\n",
                30, 50);
    }

    /**
     * Only screen -10340 reacts. Key 0 moves the cursor and redraws, and key 3 redraws only. Each
     * redraw runs inside beginFrame and endFrame. Every other input returns false, so handleTouch
     * falls back to setMode.
     */
    private boolean handleKey(final int key, final int param) {
        boolean handled = true;
        boolean result = false;
        switch (key) {
            case 0: {
                if (this.screenState == -10340) {
                    this.moveCursor(param);
                    result = true;
                }
                if (this.screenState == -10340) {
                    this.canvas.beginFrame();
                    this.redrawScreen();
                    this.canvas.endFrame();
                    result = true;
                }
                break;
            }
            case 3: {
                if (this.screenState == -10340) {
                    this.canvas.beginFrame();
                    this.redrawScreen();
                    this.canvas.endFrame();
                    return handled;
                }
                break;
            }
        }
        handled = result;
        return handled;
    }

    /**
     * Adds up the six bonus levels, entries 0 to 5.
     */
    private int sumBonus() {
        int n = 0;
        for (int i = 0; i < 6; ++i) {
            n += this.bonusLevels[i];
        }
        return n;
    }

    // Inserts the score into the ranking table, stores it and reloads it; returns the rank (0 if not ranked).
    private int saveScore(int score, int table) {
        // Each table holds ten 4-byte ints after an 8-byte header. Example: table 2 starts at byte
        // 88.
        int offset = table * 40 + 8;
        DataOutputStream out;
        try {
            out = Assets.openOutput("0", offset);
        }
        catch (Exception ex) {
            return 0;
        }
        boolean inserted = false;
        int rank = 0;
        int source = 0;
        try {
            for (int i = 0; i < 10; ++i) {
                // The score goes in at the first entry it equals or beats, placing it above ties.
                // Later entries shift down and the old tenth entry is dropped. Example: scores 90,
                // 80, 70 with a new 80 are written as 90, 80, 80, 70 and give rank 2.
                if (score >= this.rankingTable[table][i] && !inserted) {
                    out.writeInt(score);
                    inserted = true;
                    rank = i + 1;
                }
                else {
                    out.writeInt(this.rankingTable[table][source]);
                    ++source;
                }
            }
            out.close();
            Assets.commit();
            // The row is reloaded from storage, so rankingTable matches what was committed. If the
            // output cannot be opened, 0 is returned and the row is left as it was.
            DataInputStream in = Assets.openInput("0", offset);
            for (int j = 0; j < 10; ++j) {
                this.rankingTable[table][j] = in.readInt();
            }
            in.close();
        }
        catch (Exception ex) { }
        return rank;
    }

    // true when the stone lies within radius 87 of the target point (0, 978)
    private boolean isInRange(final int n) {
        // Coordinates are truncated by dividing by 1000 before squaring. Example: 50000 and
        // 1040000 give 50² + 62² = 6344, which is at most 7569, so the stone is in range.
        return this.stoneX[n] / 1000 * (this.stoneX[n] / 1000) + (this.stoneY[n] / 1000 - 978) * (this.stoneY[n] / 1000 - 978) <= 7569;
    }

    /**
     * Copies all six bonus levels into bonusBackup.
     */
    private void backupBonus() {
        for (int i = 0; i < 6; ++i) {
            this.bonusBackup[i] = this.bonusLevels[i];
        }
    }
}
