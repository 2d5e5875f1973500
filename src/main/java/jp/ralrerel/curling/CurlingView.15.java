/*
 * Runs a curling game's screen: it holds stone positions and look-ahead trails, lays out and
 * hit-tests on-screen items and buttons, and draws menus, tutorial boxes, the clock and intro
 * transitions. simulateStones records 50 frames of predicted stone motion into trailX/trailY and
 * then puts the stones back where they were. angleVector and computeTrail turn an angle, where 900
 * is a quarter turn, into an integer x/y vector from angleTable. Drawing helpers share the isReady
 * flag: isBusy opens a frame only if none is open and hasStones closes it, so nested helpers never
 * start a second frame.
 */
package jp.ralrerel.curling;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import java.util.Calendar;

/**
 * Surface view that is also the game's Runnable and the holder callback; most state is per-screen
 * and is reset or overwritten by the layout and turn methods.
 */
class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
   static Context appContext;
   public static Painter painter;
   public int orientation;
   public int flags;
   public int frameCounter;
   public int extraFlags;
   /**
    * Substep count at which simulateStones first saw a bounce; set there only while it is still 0.
    */
   private int aimAngle;
   private int stoneCount;
   private int activeStone;
   private int menuCursor;
   private int renderMode;
   private boolean isReady;
   private int aiLevel;
   private boolean musicEnabled;
   private int scalePower;
   private int textPadding;
   private int aimX2;
   /**
    * Counts simulation substeps; simulateStones adds 500 per call and never rewinds it.
    */
   private int elapsedFrames;
   private boolean isVersus;
   /**
    * Bit mask of tutorial entries already shown by removeStone, one bit per memo index.
    */
   private int queuedAction;
   private boolean selectionPending;
   private boolean hammerTurn;
   private boolean dialogOpen;
   private boolean altLayout;
   private boolean cpuMode;
   private boolean cpuAssist;
   private int btnX1;
   private int btnY1;
   private Painter canvas;
   private Curling game;
   private int centerY;
   private int adTop;
   private int cpuAssistX;
   private int clockWidth;
   private int offsetX;
   private int offsetY;
   private boolean landscape;
   private boolean compact;
   private boolean forcePanel;
   private boolean showTargets;
   private boolean autoRotate;
   private boolean isLmw;
   Sprite bgSprite;
   private Sprite clockSprite;
   private int itemCount;
   private boolean inMenuLoop;
   Sprite arrowUpDownImage;
   private int lastArrowScreen;
   private boolean arrowPending;
   private int cellX;
   private int cellY;
   private int cellWidth;
   private boolean itemHit;
   private int hitGroup;
   private int flagCount;
   private int buttonCount;
   private int buttonBase;
   private boolean inPageMode;
   private boolean bonusHint;
   private int cellHeight;
   private boolean endRequested3;
   EditText inputField;
   boolean inputShown;
   private boolean soundOn;
   Sprite arrowSprite;
   Sprite helpSprite;
   Sprite arrowSprite2;
   Sprite stoneSprite;
   Sprite stoneSprite2;
   Sprite boardSprite;
   Sprite boardSprite2;
   Sprite arrowUpImage;
   Sprite arrowUp2Image;
   /**
    * Current name labels; removeStone saves both, blanks them while its box is drawn, then
    * restores them.
    */
   private String blankLabelA = "　　";
   private String blankLabelB = "　　";
   Overlay nextScene = null;
   Sprite[] buttonSprites = new Sprite[11];
   /**
    * Per-stone arrays hold 17 slots, but simulateStones saves positions into 16-entry arrays, so
    * stoneCount must not exceed 16 there.
    */
   private int[] stoneX = new int[17];
   private int[] stoneY = new int[17];
   private int[] bestTimes  = new int[17];
   private int[] bestStrokes  = new int[17];
   private int[] stoneSpin  = new int[17];
   /**
    * Indexed [stone][frame]; simulateStones writes frames 0 to 49 for every stone below
    * stoneCount.
    */
   private int[][] trailX;
   private int[][] trailY;
   /**
    * Row i holds the x/y pair for angle i; angleVector reads rows 0 to 900 and mirrors them for
    * the other quadrants.
    */
   private final int[][] angleTable;
   final int[][] teamStats;
   final int[][] skillCosts;
   /**
    * Indexed by the pointer slot passed to computeAngle/hitTest; a disabled slot makes
    * computeAngle return -1.
    */
   private boolean[] buttonEnabled;
   private boolean[] buttonHeld;
   private int[] buttonActions;
   private int[] eventIds;
   private int[] eventParams;
   private int[] itemX;
   private int[] itemY;
   private int[] itemW;
   private int[] itemH;
   /**
    * counts[i] is the id that hitTest returns for region i, and bufferSet[i] must be true for that
    * region to be hit.
    */
   private int[] counts;
   private boolean[] bufferSet;
   /**
    * Yes/no button rectangles filled by addButton at index buttonCount; resetFrame sets
    * buttonCount back to 0.
    */
   private int[] buttonX;
   private int[] buttonY;
   private int[] buttonWidth2;
   private int[] buttonHeight;
   private int[] alertTypes;
   private int[] alertTops;
   private String[] menuLabels2;
   private String[] itemTexts2;
   private int screenState;

   /**
    * Predicts motion without changing game state: each of 50 frames stores every stone's position,
    * then runs 10 substeps of advanceStone (plus bounceStone when checkHits). Afterwards positions
    * and stone 0's time, strokes and spin are restored, later stones' bestTimes are zeroed and
    * activeStone returns to 0.
    */
   private void simulateStones(boolean checkHits) {
      System.currentTimeMillis();
      // Snapshot of positions so the trail run can be undone at the end.
      int[] saveX = new int[16];
      int[] saveY = new int[16];
      int savedTime = bestTimes[0];
      int savedStrokes = bestStrokes[0];
      int savedSpin = stoneSpin[0];
      for(int i = 0; i < stoneCount; i++) {
         saveX[i] = stoneX[i];
         saveY[i] = stoneY[i];
      }
      for(int fi = 0; fi < 50; fi++) {
         for(int s = 0; s < stoneCount; s++) {
            // The trail records the position at the start of each frame, so trail entries are 10
            // substeps apart.
            trailX[s][fi] = stoneX[s];
            trailY[s][fi] = stoneY[s];
         }
         for(int sub = 0; sub < 10; sub++) {
            for(int s = 0; s < stoneCount; s++) {
               advanceStone(s);
            }
            if(checkHits) {
               for(int s = 0; s < stoneCount; s++) {
                  if(bounceStone(s)) {
                     if(aimAngle == 0) {
                        aimAngle = elapsedFrames;
                     }
                  }
               }
            }
            elapsedFrames++;
         }
      }
      // Stone 0's per-shot values were changed by advanceStone; putting them back keeps the
      // prediction from affecting the real throw.
      bestTimes[0] = savedTime;
      bestStrokes[0] = savedStrokes;
      stoneSpin[0] = savedSpin;
      activeStone = 0;
      for(int i = 0; i < stoneCount; i++) {
         stoneX[i] = saveX[i];
         stoneY[i] = saveY[i];
         if(i >= 1) {
            bestTimes[i] = 0;
         }
      }
   }
   /**
    * Folds the angle into -1800..1800 by adding or subtracting 3600, then picks a quadrant and
    * mirrors angleTable. Example: 2000 becomes -1600, which uses row 200 and returns both
    * components negated; 1200 uses row 600 and negates only y. An angle of exactly 900 takes the
    * first branch.
    */
   private int[] angleVector(int angle) {
      int fx = 0;
      int fy = 0;
      int out[] = new int[2];
      while ( (angle>900*2) || (angle<-(900*2))){
         if (angle > 900*2){ angle = angle - 900*4;}
         if (angle < -(900*2)) { angle = angle + 900*4;}
      }
      if ( angle >= 0 && angle <= 900 ) {
         fx =  angleTable[angle][0];
         fy =  angleTable[angle][1];
      }else if( ( 900 <= angle && angle <= 900*2 )) {
         fx =  angleTable[900*2-angle][0];
         fy = -angleTable[900*2-angle][1];
      }else if( angle <= 0 && angle >= -900 ) {
         fx = -angleTable[-angle][0];
         fy =  angleTable[-angle][1];
      }else if( ( -900 >= angle && angle >= -(900*2) )) {
         fx = -angleTable[angle+900*2][0];
         fy = -angleTable[angle+900*2][1];
      }
      out[0] = fx;
      out[1] = fy;
      return out;
   }
   /**
    * Only out[1] is ever set, so out[0] is always 0. out[1] becomes 6 when raiseItems is on, the
    * screen is portrait, item is 7 to 12 and kind is 4 or 52; otherwise it is 0.
    */
   private int[] specialValues (int item, int kind,int slot){
      int out[] = new int[2];
      int extra = 0;
      if (item != -1&& Curling.raiseItems) {
         if(!landscape) {
            switch (item) {
            case 7:case 8:case 9:case 10:case 11:case 12:
               if(kind == 4||kind == 52) {
                  extra = 6;
               }
               break;
            }
         }
      }
      out[1] = extra;
      return out;
   }
   /**
    * Returns only the y component of the angle's vector.
    */
   private int findStone(int angle) { return angleVector(angle)[1]; }
   /**
    * First remap applies only with an ad area (adTop > 0), limit within it, flag bit 32 clear and
    * no forced panel: fixed rows for items 5, 6, 15, 16, 19 and 20, offsetByIndex for 7 to 12, and
    * +64 for 21 to 30. The second remap runs afterwards, so in compact non-CPU mode with flag bit
    * 64 it overrides items 5 and 6 and swaps their rows.
    */
   private int adjustByMode(int item, int y, int limit) {
      if (adTop > 0 && limit <= adTop && (flags & 32) == 0 && !forcePanel) {
         switch(item) {
         case 5:
         case 6:
            y = 4;
            break;
         case 15:
            y = 8;
            break;
         case 16:
         case 19:
            y = 186;
            break;
         case 20:
            y = 132;
            break;
         default:
            if (7 <= item && item <= 12) {
               y = offsetByIndex(item, y);
            } else if (21 <= item && item <= 30) {
               y += 64;
            }
         }
      }

      if (!cpuMode && compact && (flags & 64) != 0) {
         switch(item) {
         case 5:
            y = 186;
            break;
         case 6:
            y = 8;
         }
      }

      return y;
   }
   /**
    * Draws five 2-pixel-wide columns of height 10, 8, 6, 4 and 2, each centred on y. Direction 0
    * steps x by -2 and direction 1 by +2, so direction 1 at x=10 puts columns at 10 to 18 and
    * forms a right-pointing wedge; any other direction stacks all columns at x.
    */
   private void drawStoneShape(int x, int y, int color, int direction) {
      int step;
      switch(direction) {
      case 0:
         step = -2;
         break;
      case 1:
         step = 2;
         break;
      default:
         step = 0;
      }

      int cx = x;
      int cy = y;
      cy -=   5;    fillRect(cx, cy,   2, 10, color);
      cx += step;   cy = y;
      cy -=   4;    fillRect(cx, cy,   2, 8 , color);
      cx += step;   cy = y;
      cy -=   3;    fillRect(cx, cy,   2, 6 , color);
      cx += step;   cy = y;
      cy -=   2;    fillRect(cx, cy,   2, 4 , color);
      cx += step;   cy = y;
      cy -=   1;    fillRect(cx, cy,   2, 2 , color);
   }
   /**
    * While inputShown is true, further calls do nothing, so only one input dialog is built at a
    * time; the field starts with note as its text.
    */
   private void setMessage(String note) {
      if(!inputShown) {
         inputShown = true;
         inputField = new EditText(appContext);
         inputField.setText(note);
         AlertDialog.Builder builder = new AlertDialog.Builder(game);
         builder.setTitle("内容を入力してください");
         builder.setPositiveButton("OK", new OkListener(this));
         builder.setNegativeButton("Cancel", new CancelListener(this));
         builder.setView(inputField);
         builder.create();
         builder.show();
      }
   }
   /**
    * lineHeight is used as the text block's width: x = (240 - lineHeight) / 2, so 200 gives x=20
    * and centres the text in a 240-wide area.
    */
   private void drawCenteredText3(String note, int ypos, int lines, int lineHeight) {
      drawTextAtColor(note,(240 - lineHeight) / 2,ypos,lines,lineHeight);
   }
   /**
    * aimLimit = 900 - minFreeDistance(), floored at 0; for example 300 gives 600. Stone slot 0 is
    * used when dialogOpen equals hammerTurn and slot 1 otherwise. Versus mode names the two teams;
    * single play says whether it is your throw or the opponent's.
    */
   private void setLocked(boolean keepAim) {
      int aimLimit = 1100 - minFreeDistance() - 200;
      if (aimLimit <= 0) {
         aimLimit = 0;
      }

      if (isVersus) {
         if (dialogOpen == hammerTurn) {
            resetStone(0);
            showMessage("日本の投球です。");
         } else {
            resetStone(1);
            showMessage("カナダの投球です。");
         }
      } else if (dialogOpen == hammerTurn) {
         resetStone(0);
         showMessage("あなたの投球です。");
      } else {
         resetStone(1);
         showMessage("相手の投球です。");
      }

      // aimX2 is reset to the limit unless the caller asked to keep the current aim.
      if (!keepAim) {
         aimX2 = aimLimit;
      }

      // Human turns (and every versus turn) clear the spin and open the shot menu; otherwise slot
      // 1 is reset again and the AI computes its shot.
      if (dialogOpen == hammerTurn || isVersus) {
         stoneSpin[0] = 0;
         showMenu();
      } else {
         resetStone(1);
         computeAiShot();
      }

   }
   /**
    * Opens a frame and returns true only if none was open; returns false when a frame is already
    * in progress, so the caller must not close it.
    */
   private boolean isBusy() {
      boolean started = true;
      if (!isReady) {
         isReady = true;
         canvas.startFrame();
      } else {
         started = false;
      }

      return started;
   }

   /**
    * Scales the angle's vector to about the given length. If it is too long, it shrinks by 5%
    * until inside, then grows by 1% at most 6 times while still short; if it is too short, it
    * grows by 10% until at least the length, then shrinks by 1% at most 11 times while still too
    * long. Integer truncation means the result is only close to the length.
    */
   private int[] computeTrail (int length, int angle){
      int x,y;
      int out[]=new int[2];
      int[] vec = angleVector(angle);
      x=vec[0];  y=vec[1];

      if ( x*x+y*y>length*length ){
         while ( x*x+y*y>length*length) { x=x*95/100;y=y*95/100;}
         for(int tries = 0; x*x+y*y<length*length && tries <= 5; ++tries) { x=x*101/100;y=y*101/100; }
      } else {
         while ( x*x+y*y<length*length) { x=x*110/100;y=y*110/100;}
         for(int tries = 0; x*x+y*y>length*length && tries <= 10; ++tries) { x=x*99/100;y=y*99/100; }
      }
      out[0] = x;
      out[1] = y;
      return out;
   }
   /**
    * Returns a random value from low to high inclusive, swapping the bounds if they are reversed;
    * lerpValue(3, 7) and lerpValue(7, 3) both use randomBelow2(5) offset by 3.
    */
   private int lerpValue(int high, int low) {
      if (high <= low) {
         int tmp = low;
         low = high;
         high = tmp;
      }

      return randomBelow2(high - low + 1) + low;
   }
   /**
    * Returns -1 for a disabled pointer slot; otherwise the region id from hitTest, which is also
    * -1 when nothing is hit.
    */
   private int computeAngle (int x,int y,int selected) {
      int ret=-1;
      if (!buttonEnabled[selected]) {
         ret=-1;
      }else {
         ret=hitTest(x, y, selected);
         if(altLayout) {
         }
      }
      return ret;
   }
   /**
    * Loads the named image, decodes it and returns it as a Sprite.
    */
   private Sprite createLabel(String name) {
      ImageBuilder builder = ImageDecoder.load("" + name);
      builder.decode();
      return builder.toSprite();
   }

   /**
    * Shows tutorial entry memo once: after its bit is set in queuedAction, later calls return at
    * once. The shift uses memo modulo 32. The box height is 56 + 14 per text line; two newlines
    * give 3 lines, so 98 high with top (240 - 98) / 2 = 71.
    */
   private void removeStone(int memo) {
      if(((1 << memo) & queuedAction) == 0) {
         String savedA = blankLabelA;
         String savedB = blankLabelB;
         setNames("", "");
         isBusy();
         String text = formatRow(labelOf(memo), 192);
         int boxHeight = 56 + 14 * (countChar(text,'\n') + 1);
         int top = (240 - boxHeight) / 2;
         drawTitleBox("チュートリアル", "", 6, top);
         drawCenteredText(text, top + 30);
         // Closes the frame opened above before refreshScreen waits for the player to dismiss the
         // box.
         hasStones();
         refreshScreen();
         setNames(savedA, savedB);
         queuedAction |= 1 << memo;
      }
   }

   /**
    * Portrait only: draws the clock strip at x=240 under SyncLock.lock. The hour is space-padded
    * and the minute zero-padded, so 9:05 shows as " 9:05". The text is drawn only when tempSmall
    * is set, and isLmw replaces it with a fixed marker.
    */
   private void drawClock (boolean tempSmall) {
      if(!landscape) {
         Calendar c = Calendar.getInstance();
         int hh = c.get(Calendar.HOUR_OF_DAY);
         int mm = c.get(Calendar.MINUTE);
         String timezone = "" + (hh<10?" "+hh:""+hh);
         timezone += ":";
         timezone += mm<10?"0"+mm:""+mm;
         synchronized (SyncLock.lock){
            painter.startOverlay();
            painter.drawRegion(clockSprite , 240,0,0,0,clockWidth,14);
            if(tempSmall) {
               drawOutlinedText(isLmw ? "*LMW*" : timezone, (clockWidth-30)  / 2+240, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
            painter.finishOverlay();
         }
      }
   }
   /**
    * Closes the frame only if isBusy opened one, and returns whether it did.
    */
   private boolean hasStones() {
      boolean ret = false;
      if (isReady) {
         isReady = false;
         canvas.finishFrame();
         ret = true;
      }
      return ret;
   }
   /**
    * With a negative high both bounds are negated, a value is chosen and the result negated, so
    * (-10, -4) gives a value from -10 to -4.
    */
   private int signedRange(int high, int low) {
      return high < 0 ? -lerpValue(-high, -low) : lerpValue(high, low);
   }
   /**
    * Maps a touch to a region id in priority order: the end cell (7, tested before offsets are
    * added), target buttons 2/3, padded item boxes, enlarged edge zones, then altLayout fallbacks.
    * Returns -1 when nothing matches.
    */
   private int hitTest(int x, int y, int selected) {
      if(endRequested3 && inRect(cellX,cellX + cellWidth,cellY,cellY + cellHeight,x,y)) {
         return 7;
      }
      x += offsetX;
      y += offsetY;
      if(showTargets) {
         // The target area is split at 47 scaled units: the left part is button 2 and the right
         // part, up to 96, is button 3.
         if(inRect(btnX1,(btnX1+(scaleByPower(47))),(btnY1-(scaleByPower(20))),(btnY1-(scaleByPower(20)))+(scaleByPower(134)),x,y) && bufferSet[2]) {
            return 2;
         }
         if(inRect(btnX1+(scaleByPower(47)),(btnX1+(scaleByPower(96))),(btnY1-(scaleByPower(20))),(btnY1-(scaleByPower(20)))+(scaleByPower(134)),x,y) && bufferSet[3]) {
            return 3;
         }
      }
      // Once an enlarged edge zone has been hit, itemHit stays set and later calls skip this
      // exact-box pass.
      if(!itemHit) {
         for(int i = 0; i < itemCount; i++) {
            int pad_r = 0;
            int pad_b = 8;
            int pad_t = 0;
            int group = counts[i];
            // Padding tweaks grow or shrink the touch box per group; in portrait, touches right of
            // x=200 get 24 units of extra right padding, or 6 for groups 5 and 6 under cpuAssist.
            if(group == 0) {
               pad_b = -2;
            }
            if(group == 1) {
               pad_t = -2;
            }
            if(!landscape && 21 <= group && group <= 30) {
               pad_b = 2;
            }
            if(!landscape) {
               if(group == 13) {
                  pad_r = 8;
               }
               if(200 < x) {
                  pad_r = 24;
                  if(cpuAssist && (group == 5 || group == 6)) {
                     pad_r = 6;
                  }
               }
            }
            if(inRect(itemX[i],itemX[i] + itemW[i] + (scaleByPower(pad_r)),itemY[i] + (scaleByPower(pad_t)),itemY[i] + itemH[i] + (scaleByPower(pad_b)),x,y) && bufferSet[i]) {
               return counts[i];
            }
         }
      }
      for(int i = 0; i < itemCount; i++) {
         int xflag = counts[i];
         boolean imflag = false;
         switch(xflag) {
            case 5:
            case 6:
               if(!landscape && !cpuAssist) {
               }
               imflag = false;
               break;
            case 7:
            case 8:
            case 9:
            case 10:
               if(landscape) {
                  imflag = false;
               } else {
                  // In portrait, groups 7 to 10 get an edge zone only when the item sits at least
                  // 88 below getAngleFor's value.
                  imflag = itemY[i] >= (getAngleFor(xflag) + 88);
               }
               break;
            case 13:
            case 14:
               imflag = true;
               break;
            case 4:
               imflag = !landscape;
               break;
            default:
               break;
         }
         // A held pointer may only reach the zone of the action it is already holding, so a drag
         // can't jump to another control.
         if(imflag && (!buttonHeld[selected] || (buttonEnabled[selected] && xflag == buttonActions[selected]))) {
            int ix = itemX[i];
            int iy = itemY[i];
            int iw = itemX[i] + itemW[i];
            int ih = itemY[i] + itemH[i];
            if(landscape) {
               ix -= 32;
               iw += 32;
               iy -= 32;
               ih += 32;
            } else if(ix < 200) {
               ix = -(scaleByPower(32));
               iw = offsetX;
               iy -= scaleByPower(16);
               ih += (scaleByPower(32));
            } else {
               iy -= scaleByPower(16);
               ih += (scaleByPower(32));
               ix = offsetX + 240;
               iw = centerY + (scaleByPower(32));
            }
            if(inRect(ix,iw,iy,ih,x,y) && bufferSet[i]) {
               // Latches itemHit so later touches go straight to the edge zones.
               itemHit = true;
               return counts[i];
            }
         }
      }
      if(altLayout) {
         scaleByPower(32);
         int sidePad = (scaleByPower(26));
         if(landscape || Curling.narrowSideButtons) {
            if(inRect(itemX[2] - 4,itemX[2] + 20,itemY[2] - 8,itemY[2] + itemH[2] + 8,x,y) && bufferSet[2]) {
               return 2;
            }
            if(inRect(itemX[3] + itemW[3] - 20,itemX[3] + itemW[3] + 4,itemY[3] - 8,itemY[3] + itemH[3] + 8,x,y) && bufferSet[3]) {
               return 3;
            }
         } else {
            if(inRect(-8,itemX[2] + 20,itemY[2] - 8,itemY[2] + itemH[2] + 8,x,y) && bufferSet[2]) {
               return 2;
            }
            if(inRect(itemX[3] + itemW[3] - 20,cpuAssistX,itemY[3] - 8,itemY[3] + itemH[3] + 8,x,y) && bufferSet[3]) {
               return 3;
            }
         }
         if(inRect(itemX[0] - 8,itemX[0] + itemW[0] + 8,itemY[0],itemY[0] + 20,x,y) && bufferSet[0]) {
            return 0;
         }
         if(inRect(itemX[1] - 8,itemX[1] + itemW[1] + 8,itemY[1] + itemH[1] - 20,itemY[1] + itemH[1],x,y) && bufferSet[1]) {
            return 1;
         }
         if(inRect(itemX[0] - 24,itemX[0] + itemW[0] + 24,landscape ? 240 : (itemY[0] - scaleByPower(26)),itemY[0] + sidePad,x,y) && bufferSet[0]) {
            return 0;
         }
         if(inRect(itemX[1] - 24,itemX[1] + itemW[1] + 24,itemY[1] + itemH[1] - sidePad,itemY[1] + itemH[1] + 32,x,y) && bufferSet[1]) {
            return 1;
         }
         if(inRect(btnX1 + (scaleByPower(40)),btnX1 + (scaleByPower(96)),btnY1 - (scaleByPower(20)),btnY1 - (scaleByPower(20)) + (scaleByPower(134)),x,y) && bufferSet[3]) {
            return 3;
         }
      }
      return -1;
   }
   /**
    * Returns the widest '\n'-separated line's width. Setting start to the newline index and then
    * incrementing skips the newline; a string with no newline returns its whole width.
    */
   private int measureLines(String text) {
      int maxWidth = 0;

      for(int start = 0; start != -1; ++start) {
         int end = text.indexOf(10, start);
         if(end == -1) {
            int lastWidth = canvas.stringWidth(text.substring(start));
            return lastWidth >= maxWidth ? lastWidth : maxWidth;
         }

         int width = canvas.stringWidth(text.substring(start, end));
         if(width >= maxWidth) {
            maxWidth = width;
         }

         start = end;
      }

      return maxWidth;
   }
   /**
    * inMenuLoop is true only while waitForInput blocks and the selection is reset.
    */
   private void refreshScreen() {
      inMenuLoop = true;
      waitForInput(-1);
      resetSelection();
      inMenuLoop = false;
   }
   /**
    * Blanks text slots 1 and 2, then draws 21 frames (t = 20 down to 0), 25 ms apart, each
    * redrawing the scene chosen by kind under 80 black 3-pixel stripes. A stripe is t*24 - i*3
    * long; even stripes grow from the right and odd ones from the left at mirrored heights. At
    * t=20 stripe 0 is 480 wide and covers the row, and at t=0 none are drawn, so the curtain
    * opens. The main menu follows.
    */
   private void playIntro(int kind) {
      updateText(1, "");
      updateText(2, "");
      syncRenderer();
      int steps = 20;
      int stripes = 79;
      for(int t = steps; t >= 0; --t) {
         canvas.startFrame();
         switch (kind){
            case 0: drawVersion(); break;
            case 1: drawButtons();  break;
            case 2: drawOverlay(); break;
         }
         for(int i = stripes; i >= 0; --i) {
            int len = t * 24 - i * 3;
            if(len>0){
               fillRect((i % 2 == 0 ? (240 - len) : (0))   ,(i % 2 == 0 ? (i * 3) : (240 - i * 3)),len,3,Color.rgb(0,0,0));                        //X,Y,Xd,Yd
            }
         }
         canvas.finishFrame();
         pause(25);
      }
      openMainMenu();
   }
   /**
    * Starts a new layout pass: clears the button and flag counters and the arrow state, and
    * records screenState as buttonBase.
    */
   private void resetFrame(boolean pageMode) {
      flagCount = 0;
      hitGroup = -1;
      buttonCount = 0;
      buttonBase = screenState;
      inPageMode = pageMode;
      lastArrowScreen = -1;
      arrowPending = false;
   }
   /**
    * Chooses a value from the range, then negates it half of the time.
    */
   private int signedRandom(int low, int high) {
      return rollChance(50) ? -lerpValue(low, high) : lerpValue(low, high);
   }
   /**
    * Reads the leading run of digits and sign characters; "12ab" gives 12, while an empty string
    * or one starting with another character gives 0.
    */
   private int parseLeadingInt(String note) {
      int result = 0;
      if( note.length() != 0 ){
         int end;
         for(end = 0; end < note.length() && ('0' <= note.charAt(end) && note.charAt(end) <= '9' || note.charAt(end) == '-' || note.charAt(end) == '+'); ++end) {
         }
         if (end > 0) {
            result = Integer.parseInt(note.substring(0, end));
         }
      }
      return result;
   }
   /**
    * With display set, returns the orientation label (orientations 2, 6, 4 and 1, using flag bit
    * 512 and autoRotate); without it, returns the control-style label from flag bits 256/512 and
    * autoRotate. An unknown orientation gives "".
    */
   private String modeLabel(boolean display) {
      String label = "";
      if(display) {
         switch(orientation) {
            case 2: if((flags & 512) != 0)
                       label = "縦向き表示（ガラケー風操作）"; else
                       label = "縦向き表示でプレイ"; break;
            case 6: if(autoRotate)
                       label = "場面に応じて自動回転表示"; else
                       label = "場面に応じて自動回転表示（推奨）"; break;
            case 4: label = "縦向き表示（ガラケー風操作）"; break;
            case 1: label = "横向き表示でプレイ"; break;
         }
      } else if((flags & 256) != 0 && !autoRotate) {
         label = "タッチ操作（推奨）";
      } else if((flags & 512) != 0 && autoRotate) {
         label = "ガラケー風操作（推奨）";
      } else {
         label = "キー/タッチ操作併用";
      }

      return label;
   }

   /**
    * Background, then a footer at y=226 showing the bonus notice instead of the version text when
    * bonusHint is on.
    */
   private void drawVersion() {
      canvas.drawImage(bgSprite, 0, 0);
      if (bonusHint){
         drawCenteredLabel("経験値1.2倍 ON", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
      } else {
         drawCenteredLabel("(C)Sample Studio Ver.1.8b", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
      }
   }

   /**
    * Runs menu action 0 (surrender confirmation) inside a frame; other actions only open and close
    * a frame.
    */
   private void handleMenu(int action) {
      isBusy();
      switch(action) {
         case 0: showSurrenderConfirm();            break;
         default: break;
      }
      hasStones();
   }

   /**
    * Type 0 is a yes button and anything else a no button. Its rectangle is stored with a 4-pixel
    * margin, and two orange outlines mark the default choice: yes when soundOn, no otherwise. It
    * is drawn pressed when the first pending touch hits this type.
    */
   private void addButton(int x, int y, int type) {
      String label;
      if(type == 0) { label = "はい"; } else { label = "いいえ"; }
      buttonX[buttonCount] = x - 4;
      buttonY[buttonCount] = y - 4;
      menuLabels2[buttonCount] = label;
      itemTexts2[buttonCount] = null;
      buttonWidth2[buttonCount] = painter.stringWidth(label) + 8 + zeroPadding(8);
      alertTops[buttonCount] = painter.fontHeight();
      buttonHeight[buttonCount] = alertTops[buttonCount] + 4 + zeroPadding(4);
      alertTypes[buttonCount] = type;
      if(soundOn && type == 0 || !soundOn && type == 1) {
         fillRect2(x - 5, y - 5, buttonWidth2[buttonCount] + 1, buttonHeight[buttonCount] + 1, Color.rgb(255, 128, 0));
         fillRect2(x - 6, y - 6, buttonWidth2[buttonCount] + 3, buttonHeight[buttonCount] + 3, Color.rgb(255, 128, 0));
      }
      ++buttonCount;
      drawItem2(type, findTouchedItem(eventIds[0], eventParams[0], false) == type);
   }
   /**
    * Sums a team's first six stat entries.
    */
   private int countScore(int team) {
      int sum = 0;
      for(int i = 0; i < 6; ++i) {
         sum += teamStats[team][i];
      }
      return sum;
   }
   /**
    * Draws the help image at the origin, as the backdrop used by playIntro kind 2.
    */
   private void drawOverlay() {
      canvas.drawImage(helpSprite, 0, 0);
   }
}
