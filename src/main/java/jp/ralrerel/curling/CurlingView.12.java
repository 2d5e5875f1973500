/*
 * Draws the game's help pages and its exit sequence onto a SurfaceView, and tells which screen
 * states count as waiting states. showHelp builds one page of text chosen by helpPage, mixing
 * fixed Japanese lines with entries of labels2, after setting the two soft-key labels and
 * redrawing the frame. exitApp sets the sound and dialog flags, then runs the confirmation loop.
 * Only when that loop returns true does it stop nextScene, show a progress screen, save, show a
 * notice picked from messages by dayStreak, and move screenState to -4. screenState, helpPage and
 * the message fields are shared by these methods and the drawing helpers they call.
 */
package jp.ralrerel.curling;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private int menuIndex;
    private boolean paused;
    private int scrollY;
    private int cursorPosition;
    private boolean redrawRequested;
    private boolean loaded;
    private int waitFrames;
    private Painter canvas;
    private boolean isDialogList;
    /**
     * Picks the exit notice: exitApp maps it to an even index of messages.
     */
    private int dayStreak;
    private boolean demoMode;
    Sprite titleImage;
    Sprite logoImage;
    private boolean soundOn;
    /**
     * Current help page, expected in 1..23. Any other value falls to the default branch and draws
     * an empty body.
     */
    private int helpPage;
    Sprite stoneImage;
    /**
     * Set by exitApp to ((dayStreak + 5) % 10) * 2 and then used as an index into messages.
     */
    private int messageIndex;
    Sprite cursorImage;
    Sprite rinkImage;
    Sprite frameImage;
    /**
     * Null unless assigned elsewhere. exitApp stops it only when it is non-null.
     */
    Overlay nextScene = null;
    /**
     * Read only through the labels2 text here. The help pages read labels2 entries 0 to 17 in
     * order, so that array needs at least 18 entries.
     */
    private final int[] skillLevels;
    private boolean[] unlockedFlags;
    private int[] scores;
    /**
     * Screen state code. Values 0, 1 and -1 allow the exit dialog list, and -4 is set once exit is
     * confirmed.
     */
    private int screenState;
    final String[] labels2;
    /**
     * exitApp reads even indices 0 to 18 when dayStreak is non-negative, so this array needs at
     * least 19 entries.
     */
    private String[] messages;

    private void showHelp() {
        // Soft-key slot 1 gets a label only on the last page, whose text tells the player to use
        // the access key. Slot 2 always reads "back".
        setMessage(1, helpPage == 23 ? "ｱｸｾｽ" : "");
        setMessage(2, "戻る");
        syncRenderer();
        drawOverlay();
        resetMenu();
        drawRect(40, 20, Color.rgb(255, 255, 0), 0);
        drawRect(200, 20, Color.rgb(255, 255, 0), 1);
        // The title shows the page count as a fixed 23, so adding a page means changing this
        // string and the switch together.
        drawLabelCentered("遊び方 " + helpPage + "/23", 15, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        // Each case only appends to msg, and a single drawLabel call at the end draws the whole
        // body.
        String msg = "";
        switch (helpPage) {
            case 1: {
                msg += "■ゲーム説明\n"; //$NON-NLS-1$
                msg += "がちんこカーリングは、カーリングのゲームです。\n\n"; //$NON-NLS-1$
                msg += "カーリングは「氷上のチェス」と呼ばれますが、このゲームでもパズルのように頭を使うことが必要となってきます。\n\n"; //$NON-NLS-1$
                msg += "カーリングのことを全く分からない場合、21Pのカーリング用語補足も参考にしてください。\n\n"; //$NON-NLS-1$
                break;
            }
            case 2: {
                msg += "■リンク説明\n"; //$NON-NLS-1$
                msg += "右図において、緑の内側\n領域をハウスと呼びます。\n\n"; //$NON-NLS-1$
                msg += "赤色の線をエンドライン、\n緑色の線をティーライン、\n青色の線をホッグラインと\n呼びます。\n\n"; //$NON-NLS-1$
                msg += "ハウスを除いたティーラインとホッグラインの間の水色の領域を、フリーガードゾーンと言います。水色の領域にストーン全部が入る場合に、フリーガードゾーンにストーンがあることになります。\n\n"; //$NON-NLS-1$
                // Page 2 is the only page that draws an image: the rink picture at (180, 48), to
                // the right of the text that describes its coloured lines.
                canvas.drawImage(rinkImage, 180, 48);
                break;
            }
            case 3: {
                msg += "■ルール説明\n"; //$NON-NLS-1$
                msg += labels2[0] + "\n\n";
                msg += labels2[1] + "\n\n";
                break;
            }
            case 4: {
                msg += labels2[2] + "\n\n";
                msg += labels2[3] + "\n\n";
                break;
            }
            case 5: {
                msg += "■特別ルール\n"; //$NON-NLS-1$
                msg += labels2[4] + "\n\n";
                break;
            }
            case 6: {
                msg += "■操作方法\n"; //$NON-NLS-1$
                msg += labels2[5] + "\n\n";
                break;
            }
            case 7: {
                msg += "■通常モードについて\n"; //$NON-NLS-1$
                msg += "通常モードはアクション要素や成長要素がある通常のがちんこシリーズのモードです。\n\n"; //$NON-NLS-1$
                msg += "●ストーン投球\n"; //$NON-NLS-1$
                msg += labels2[6] + "\n\n";
                break;
            }
            case 8: {
                msg += labels2[7] + "\n\n";
                break;
            }
            case 9: {
                msg += "●通常投げ投球\n";
                msg += labels2[8] + "\n\n";
                msg += labels2[9] + "\n\n";
                break;
            }
            case 10: {
                msg += "●狙い投げ投球\n"; //$NON-NLS-1$
                msg += labels2[10] + "\n\n";
                break;
            }
            case 11: {
                msg += labels2[11] + "\n\n";
                break;
            }
            case 12: {
                msg += "■スイープについて\n"; //$NON-NLS-1$
                msg += labels2[12] + "\n\n";
                msg += "■投球後について\n";
                msg += labels2[13] + "\n\n";
                break;
            }
            case 13: {
                msg += "■スキルについて\n"; //$NON-NLS-1$
                msg += labels2[14] + "\n\n";
                break;
            }
            case 14: {
                msg += "■スコアについて\n"; //$NON-NLS-1$
                msg += labels2[15] + "\n\n";
                break;
            }
            case 15: {
                msg += "■体力について\n"; //$NON-NLS-1$
                msg += "このゲームでは体力の概念があり、狙い投げや速い投球、スキル仕様などで消費します。終盤体力がなくなると、大事な場面で狙い投げが出来ないなど致命的になるので、体力の管理は重要になります。\n\n"; //$NON-NLS-1$
                msg += "各エンド毎に体力は上限まで回復します。\n\n"; //$NON-NLS-1$
                msg += "体力上限は能力の体力を上げることにより増えます。\n\n"; //$NON-NLS-1$
                break;
            }
            case 16: {
                msg += "■能力について\n"; //$NON-NLS-1$
                msg += "試合をすると経験値が得られ、それにより能力を上げることが可能です。\n\n"; //$NON-NLS-1$
                msg += "能力はゲームオーバー時及び、タイトル画面からも可能です。\n\n"; //$NON-NLS-1$
                break;
            }
            case 17: {
                msg += "■対人プレイについて\n"; //$NON-NLS-1$
                msg += labels2[16] + "\n\n";
                break;
            }
            case 18: {
                msg += "■チェスモードについて\n"; //$NON-NLS-1$
                msg += labels2[17] + "\n\n";
                break;
            }
            case 19: {
                msg += "■戦術について\n"; //$NON-NLS-1$
                msg += "カーリングは様々な戦術が存在しますが、このゲームでも該当する戦術としては以下のようなものがあります。\n\n"; //$NON-NLS-1$
                msg += "ガードストーン - ハウス手前にストーンを配置し、ハウスにある石を守る。\n\n"; //$NON-NLS-1$
                msg += "引き分け狙い - カーリングは後攻が圧倒的に有利なので、1-0で勝つくらいなら、0-0で引き分けにし、次のエンドも後攻を取る。\n\n"; //$NON-NLS-1$
                break;
            }
            case 20: {
                msg += "■実際のカーリングとの違い\n"; //$NON-NLS-1$
                msg += "実際のカーリングは、エンド数は8または10で行われます。\n\n"; //$NON-NLS-1$
                msg += "このゲームでは実際のカーリングより、リンクの縦サイズが短いです。\n\n"; //$NON-NLS-1$
                msg += "実際のカーリングではストーンを無回転で投げることはなく、また回転量が多い方が曲がりやすいと言うこともないようです。\n\n"; //$NON-NLS-1$
                break;
            }
            case 21: {
                msg += "■カーリング用語補足\n"; //$NON-NLS-1$
                msg += "このゲームで使われるカーリング用語の補足です。\n\n"; //$NON-NLS-1$
                msg += "●エンド\n"; //$NON-NLS-1$
                msg += "先攻、後攻各8投ずつの1セットのこと。このゲームでは4エンドですが、実際のカーリングは、8エンドまたは10エンド。\n\n"; //$NON-NLS-1$
                msg += "●フレーム\n"; //$NON-NLS-1$
                msg += "先攻、後攻のそれぞれ1投ずつのこと。1エンドは8フレームとなる。ただし、実際のカーリングでフレームと言う呼び方は一般的ではないかも。\n\n"; //$NON-NLS-1$
                break;
            }
            case 22: {
                msg += "●テイクアウト\n"; //$NON-NLS-1$
                msg += "すでにあるストーンにあてて、はじき出すこと。\n\n"; //$NON-NLS-1$
                msg += "●ガードストーン\n"; //$NON-NLS-1$
                msg += "他のストーンを守るために置かれたストーンのこと。\n\n"; //$NON-NLS-1$
                msg += "●スティール(スチール)\n"; //$NON-NLS-1$
                msg += "先攻で得点すること。または、複数のエンドを連続して得点すること。このゲームでは、前者の意味で使用。\n\n"; //$NON-NLS-1$
                break;
            }
            case 23: {
                msg += "■カーリングルール詳細\n"; //$NON-NLS-1$
                msg += "カーリング及びそのルール、用語は、アプリ内だけで完全に説明しきれないので、もっと詳しい情報が欲しい場合は、サイト -> がちんこカーリング -> 遊び方より、カーリングのページをリンクしているので、読むことをお勧めします。\n\n"; //$NON-NLS-1$
                msg += "また、Examplesoftゲームでは他のスポーツゲームも公開しています。\n\n"; //$NON-NLS-1$
                msg += "よければ、アクセスキーでスポーツゲームのページにアクセスしてください！\n\n\n\n"; //$NON-NLS-1$
                break;
            }
            // An out-of-range helpPage still draws the title and labels, but the body stays blank.
            default:
                break;
        }
        drawLabel(msg, 40, 216);
    }

    /**
     * True for states 0, 1, 17, 21 and 28 and false for every other value. For example, state -4,
     * set after exit, returns false.
     */
    private boolean isWaitingState() {
        switch (screenState) {
            case 0:
            case 1:
            case 17:
            case 21:
            case 28:
                return true;
        }
        return false;
    }

    /**
     * Exit the application: asks for confirmation, saves, and shows the farewell screen.
     */
    private void exitApp() {
        // Both flags are reset before the dialog runs. They stay changed even when runDialogLoop
        // returns false and nothing else happens.
        soundOn = false;
        isDialogList = false;
        // The list form of the dialog is enabled only in states 0, 1 or -1, and only outside demo
        // mode.
        if (screenState == 0 || screenState == 1 ||
                screenState == -1) {
            if (!demoMode) {
                isDialogList = true;
            }
        }
        // The whole shutdown sequence below runs only when this loop returns true. Otherwise the
        // method returns with the game state untouched.
        if (runDialogLoop()) {
            // Player confirmed exit
            if (nextScene != null) {
                // The overlay is stopped before the final frames are drawn.
                nextScene.stop();
            }
            // Each begin/end pair brackets one complete frame. The progress frame is finished
            // before the pause and the save.
            canvas.begin();
            fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            drawShadowText("終了処理中...", 60, Color.rgb(255, 255, 255));
            canvas.end();
            try {
                // The pause leaves the progress frame on screen for about 100 ms. An interruption
                // is swallowed, so the save still runs.
                Thread.sleep(100L);
            } catch (Exception e) {
            }

            // Save before exiting
            saveSettings();

            // Show farewell message and a short notice
            canvas.begin();
            // Rotates the notice by dayStreak. For example, dayStreak 7 gives (12 % 10) * 2 = 4,
            // and dayStreak 15 gives (20 % 10) * 2 = 0.
            messageIndex = ((dayStreak + 5) % 10) * 2;
            setMessage(1, "ｱｸｾｽ");
            setMessage(2, "");

            // Runs after both soft-key labels are set, so the farewell frame shows "ｱｸｾｽ" with
            // slot 2 empty.
            syncRenderer();

            fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            drawShadowText("アプリを終了しました", 60, Color.rgb(255, 255, 255));
            drawShadowText("ミニお知らせ", 120, Color.rgb(255, 255, 255));
            // The notice is drawn at y 150, below the "mini notice" heading at y 120.
            String promo = messages[messageIndex];
            showEndDialog(promo, 150, Color.rgb(255, 255, 255));
            canvas.end();

            // Enter shutdown state
            screenState = -4;
            // Runs after screenState has become -4, inside the confirmed branch only.
            drawBackground2();
        }
    }

    private void cancelShot() {
        // Has no logic of its own and hands straight off to showResult.
        showResult();
    }
}
