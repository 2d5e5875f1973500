/*
 * Holds the full state of a game view that draws onto an Android SurfaceView: screen size and
 * scale, touch and key input, menu and text layout, sprites and assets, and per-stone position and
 * motion arrays. As a SurfaceHolder.Callback it is notified when its surface is created, resized
 * and destroyed. As a Runnable its run method can be the body of the Thread kept in thread, so
 * fields may be touched both by the UI thread and by that thread. running, finished, initFrame
 * and keyState are volatile. Every field without an initializer starts at Java's default of 0, false or null.
 */
package jp.ralrerel.curling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

/**
 * Package-private, so only classes in jp.ralrerel.curling can name this type directly.
 */
class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/**
	 * Static, so a single Context is shared by every CurlingView instance and can be read by any
	 * class in the package without a view reference.
	 */
	/**
	 * Static, so every instance of the class shares it, and each newly constructed view overwrites
	 * it with its own context. Because a static field lives as long as the class is loaded, the
	 * stored context stays referenced after the view that set it is gone.
	 */
	static Context appContext;
	/**
	 * Public and static, and distinct from the per-instance Painter held in canvas: assigning one
	 * does not change the other.
	 */
	/**
	 * Static, so it is shared by every instance; the button helpers read its font height for each
	 * entry they add.
	 */
    /**
     * Static, so every instance draws and measures text through the same Painter; font size
     * changes made here are seen by all later callers.
     */
	/**
	 * Shared by every instance; each drawing path here wraps its work in begin/end or lock/unlock.
	 */
    /**
     * Static, so every instance shares one renderer; each drawing path below goes through it.
     */
	/**
	 * Static, so every instance draws and measures text through the same Painter.
	 */
	/**
	 * Static, so every instance draws text and sets modes through this one Painter, unlike the
	 * per-instance canvas field.
	 */
    /**
     * Because it is static, one Painter is shared by every instance; the popup and dialog code
     * draw through it, while other drawing goes through painter.
     */
    /**
     * Static, so code outside this view draws through it. createSurface replaces it on each call
     * and makes canvas the same object.
     */
    /**
     * Static and shared: prompt text, screen rectangles and the key and entry redraws done during
     * touch handling all draw through it.
     */
	public static Painter painter;
	public int orientation;
    /**
     * Bit field: 0x1, 0x4 and 0x400 drive the settings texts, 0x4 also hides the portrait button
     * grid, and loadConfig sets 0x80, 0x100 or 0x200 when it converts old orientation codes.
     */
		// Orientation and display option bits
	public int flags;
	public int viewWidth;
	public int viewHeight;
	public int viewScale;
	private int keyHoldCount1;
	private int keyHoldCount2;
	private int keyHoldCount3;
	private int lastTouchX;
	private int lastTouchY;
	private int rankIncEx;
	private int selCount;
	private int gameOriginX;
	private int gameOriginY;
	private int cellEvtX;
	private int cellEvtY;
	private int cellEvtW;
	private int cellEvtH;
	private long lastTouchMillis;
	private int padLeftX;
	private boolean altLayout;
	private int padRightX;
	private int padCtrlY;
	private int padUpY;
	private int padSideY;
	private int adTop;
	private boolean initDone;
	private int adRight;
	private int adSide;
	private int adSize2;
	private int adHeightBase;
	private int titleTotal;
	private int centerX;
	private int logicalWidth;
	private int forceAdOffset;
	private boolean timerDispatch;
	private int toastTimer;
	private int clockAlpha;
	private int clockNumber;
	private boolean lockButtons;
	private boolean nearTouchLeft;
	private boolean nearTouchRight;
	private boolean nearTouchUp;
    /**
     * Volatile so that the polling loop in runDialogLoop sees a value set by another thread.
     */
	private volatile boolean finished;
	private int shotPowerLevel;
	private int shotDirX;
	private int shotDirY;
	private int mirrorState;
	private int saveCount;
	private int cachedCount;
	private int cachedIndex;
	private int cachedTop;
	private boolean blocked;
	private boolean spritesReady;
	private boolean layoutReady;
	private boolean menuDirty;
	private boolean bgDirty;
	private boolean inReplay;
	private boolean savedMsg;
	private boolean dbgFlag1;
	private boolean dbgFlag2;
	private int cachedBottom;
	private int reserveShotCount;
	private int simState;
	private boolean resumeLog;
	private int gameMode;
	private int debugPower;
	private int curCourse;
	private int nameCursorPos;
	private int nameCharX;
	private long nextClockUpdate;
	private boolean gameOverFlag;
	private boolean freeMode;
	private boolean nameEditMode;
	private boolean musicOn;
	private boolean extendedHeaders;
	private boolean debugFlag;
	private boolean afterGameSmallMode;
	private boolean needsRedraw;
	private boolean mainMenuOpen;
	private int nameCharY;
	private int soundMode;
	private int bgFlipX;
	private int bgFlipY;
	/**
	 * Package-private like message below, so other classes in the package read and write
	 * totalScore directly rather than through methods.
	 */
	int totalScore;
	String message;
	private long lastNearX;
	private long lastNearY;
	private int lastFrameMs;
	private int lastFrameMsCopy;
	/**
	 * Volatile, so a write made on one thread is seen by another thread's next read without
	 * locking. It guarantees visibility only: a read-then-write on this flag is not atomic.
	 */
    /**
     * Volatile, so a change is seen across threads. createSurface sets it only after the buffer
     * and painter exist.
     */
		/**
		 * Read by surfaceChanged, which rebuilds the surface only while this is false.
		 */
    /**
     * Volatile so the polling loop in changeOrientation sees a write made by another thread
     * instead of a cached value; that loop can only exit once this is true.
     */
	private volatile boolean running;
		/**
		 * Every drawing pass in drawState and showInterstitialAd sits between canvas.lock() and
		 * canvas.unlock().
		 */
	private Painter canvas;
	private Sprite backBuffer;
	private Curling game;
	private int playerCount;
    /**
     * Kept at 0 or 1 by loadConfig and flipped with XOR in the settings dialog.
     */
	public int deviceSetting;
	private int labelCursor;
	private int labelStartY;
	private int labelPadX;
	private int labelMaxW;
	private int curBall;
	private int lastMs;
	private int msTimer;
	private float touchStartX;
	private float touchStartY;
	private float angle;
	private boolean initialized;
	private boolean canAccept;
	private boolean needsStateSave;
	private boolean setupComplete;
	private boolean victoryShown;
	private boolean cameraLocked;
	private boolean panelVisible;
	private boolean titleFlip;
	private long lastNearX2;
	private boolean initY;
	private boolean enabled;
	private boolean focusLatch;
	private boolean decAteIsFiring;
	private boolean exclusive;
	private boolean menuClickable;
	private boolean menuRowHeightMode;
	private boolean repeatLatch;
	private boolean holdLatch;
	private boolean menuLineHeightMode;
	private boolean infoTextExpanded;
	private boolean mirrorHorizontal;
	private int displayMode;
	private boolean lastMessageSidePrepared;
	private boolean fireDhand;
	private boolean charMoved;
	private boolean rankInfoState;
	private float travelX;
	private float travelY;
	private boolean shotRejected;
	private int refCount;
	private int urlCount;
	private int urlCursor;
	private boolean msgTouchStartPending;
	private boolean curAutoStamina;
	private boolean hasCopyright;
	private boolean titleURL1Set;
	private boolean titleURL2Set;
	private boolean titleURL3Set;
	private boolean menuHasResume;
	private boolean menuHasUnknown;
	private boolean resumeFlag;
	private boolean fire1;
	private boolean fire2;
	private boolean fire3;
	private boolean fire4;
	private boolean fire5;
	private boolean fire6;
	private boolean finishNext;
	private boolean midProcDisabled;
	private boolean blocked2;
	private boolean actionPlayFlag;
	private boolean procFlag;
	Sprite bgSprite;
	private Sprite baseSprite;
	private Sprite upSprite;
	private Sprite downSprite;
	private Sprite leftSprite;
	private Sprite miniGamesSprite;
	private Sprite splashSprite;
	private Sprite enterSprite;
	private Sprite leftPanel;
	private Sprite label3Sprite;
	private Sprite sideLabelSprite;
	private Sprite sideUpSprite;
	private Sprite sideLeftSprite;
	private Sprite rightSprite;
	private Sprite label2Sprite;
	private Sprite label4Sprite;
	private int errHandEmpty;
	private boolean knockoutFlag;
	private boolean lockFrame;
	private int procBase;
	private int currentStage;
	private int lineY;
	private int pendingTurn;
	private boolean curFlag;
	private boolean playDir;
	private long lastFrameTime;
	private boolean goalDir;
	private boolean paused;
	private boolean legacyMode;
	private long startTime;
	private long elapsedTime;
	private long pauseTime;
	private long resumeTime;
	private Sprite sideRightSprite;
	private Sprite rightPanel;
	private Sprite sideDownSprite;
	private Sprite sideMiniGamesSprite;
	Sprite cueSprite;
	private int shakeAmount;
	private boolean layoutLocked;
	private boolean soundEnabled;
	private long lastKeyTime;
	private long lastDrawTime;
	private boolean drawPending;
	private long frameStartTime;
	private boolean touchActive;
	private boolean touchReleased;
	private boolean menuOpen;
	private int menuIndex;
	private int menuBase;
	private String cachedLabel1;
	private String cachedLabel2;
	private Sprite overlaySprite;
	/**
	 * Volatile for the same cross-thread visibility as running, with no atomicity for compound
	 * updates.
	 */
	private volatile boolean initFrame;
	private boolean replayRequested;
	private int menuZ;
	private int menuVec;
	private int clockBase;
	private int groundHeight;
	private int tempAccel;
	private boolean scrollLocked;
	private boolean editActive;
	private Sprite popupSprite;
	private int firstJumpCount;
	private int playFrame;
	private int bgmFlag;
	private int lapCount;
	private int cooldown2;
	private int infoTextLock;
	private int infoLFire;
	private int freezetime;
	private int survivalTime;
	private boolean pendingSave;
	private boolean soundLoaded;
	private boolean bgmLoaded;
	private boolean effectsOn;
	private int nomeLeft;
	/**
	 * Byte fields hold only -128..127. Storing an int here needs a cast that keeps the low 8 bits,
	 * so 200 becomes -56 and 300 becomes 44.
	 */
	private byte soundSetting;
	private byte musicSetting;
	private byte vibrateSetting;
	private byte levelSetting;
	private byte langSetting;
	private int nomsLeft;
	private int nomCount;
	private int platformPhysics;
	private boolean infoVisible;
	private boolean helpVisible;
	private boolean nameConfirmed;
	private int infoTextX;
	private int infoHeight;
	private boolean infoScrolling;
	private int infoLen;
	private int infoRow;
	private int infoSplit;
	private int infoTextWidth;
	private int infoLength;
	private int infoOfsX;
	private int infoOfsY;
	private int infoRowStep;
	private boolean editOpen;
	private boolean editDone;
	EditText nameField;
	private String inputText;
	private int inputLength;
	private boolean inputChanged;
	boolean resumed;
	private int scaledHalfStone;
	private int curveOffset;
	private int arrowTicks;
	private int shotLimit;
	private int shotHistory;
	private boolean historyShown;
	private int keyCode;
	private int currentLanguage;
	private int bgmPlayTime;
	private int loadingPercent;
	private int loadingPercentMax;
	private int baseFrame;
	private int diffFrame;
	private boolean loadingDone;
	private String loadingText;
	Sprite frameSprite;
	private boolean randomSeeded;
	/**
	 * java.util.Random is a seeded pseudo-random generator: two instances built with the same seed
	 * return the same sequence.
	 */
	private Random random;
	private boolean aiEnabled;
	private int aiLevel;
	private int aiTarget;
	private int aiPower;
	private int aiCurl;
	private int aiDelay;
	private int matchEndState;
	private int matchCount;
	private int lastArrowDirection;
	private long aiStartTime;
	private boolean aiThinking;
	private boolean aiDone;
	Sprite titleSprite;
	Sprite menuSprite;
	Sprite buttonSprite;
	Sprite numberSprite;
	Sprite messageSprite;
	Sprite nameSprite;
	Sprite iconSprite;
	Sprite cursorSprite;
	Sprite panelSprite;
	Sprite logoSprite;
	Sprite adSprite;
	Sprite sheetSprite;
	Sprite effectSprite;
	/**
	 * Two U+3000 ideographic spaces, each one full-width character wide. Both fields come from
	 * equal literals, so they start out referring to the same interned String. Because String is
	 * immutable, sharing it is harmless until either field is reassigned.
	 */
	private String indentLeft = "\u3000\u3000";
	private String indentRight = "\u3000\u3000";
	/**
	 * An explicit null here has the same effect as the default a field gets with no initializer.
	 */
	Overlay firstAsset = null;
	Overlay secondAsset = null;
	Overlay thirdAsset = null;
	Overlay fourthAsset = null;
	/**
	 * Fixed lengths set here: valid indexes are 0..10 for numberSprites and teamEmblems and 0..1
	 * for stoneSprites. Any other index throws ArrayIndexOutOfBoundsException. Elements start null until
	 * sprites are stored in them.
	 */
	Sprite[] numberSprites = new Sprite[11];
	/**
	 * One sprite per entry of teamProfiles, loaded in loadImages from each entry's third string
	 * plus ".gif"; the 11 slots match the team indexes up to 10 used by showTeamInfo.
	 */
	Sprite[] teamEmblems = new Sprite[11];
	Sprite[] stoneSprites = new Sprite[2];
	/**
	 * These arrays, down to stoneRotation, all have length 17. They are meant to be read in
	 * parallel with one index per stone, so valid indexes run 0..16. Changing the length in one
	 * place but not the others would let a loop bounded by one array overrun another.
	 */
	private int[] stonePosX = new int[17];
	private int[] stonePosY = new int[17];
	private int[] stoneVelX = new int[17];
	private int[] stoneVelY = new int[17];
	private int[] stoneDrawX = new int[17];
	private int[] stoneDrawY = new int[17];
	private int[] stoneState = new int[17];
	/**
	 * Starts with every entry false, so no index counts as active until code sets it.
	 */
	private boolean[] stoneActive = new boolean[17];
	private int[] stoneTeam = new int[17];
	private int[] stoneRotation = new int[17];
	/**
	 * Three entries, indexes 0..2.
	 */
	private int[] scoreDigits = new int[3];
	/**
	 * Two-dimensional arrays declared without an initializer stay null until allocated. Because
	 * Java arrays of arrays may be jagged, rows can differ in length.
	 */
	private int[][] hammerTable;
	private int[] rankingScores;
	private byte[] saveData;
	/**
	 * A final field with no initializer is a blank final. Every constructor must assign it exactly
	 * once, and it cannot be reassigned afterwards. The elements of a final array can still be
	 * changed, because only the reference is fixed.
	 */
	int[][] layoutTable;
	private int[] layoutOffsets;
	String[][] menuTexts;
	int[][] menuPositions;
	private int[] menuWidths;
	String[] titleTexts;
	int[][] titlePositions;
	/**
	 * Help pages written as escaped strings; the compiler turns each escape into one char, so
	 * length and substring positions count those chars, not source characters. The first page has
	 * no \n, while later pages use \n and \n\n to break lines and separate paragraphs, which only
	 * shows if the drawing code splits on them.
	 */
	final String[] helpTexts ={"\u30ab\u30fc\u30ea\u30f3\u30b0\u306f\u3001\u5148\u653b\u3001\u5f8c\u653b\u305d\u308c\u305e\u308c8\u56de(8\u30d5\u30ec\u30fc\u30e0)\u3065\u3064\u3001\u5408\u8a0816\u56de\u306e\u30b9\u30c8\u30fc\u30f3\u3092\u6295\u7403\u3057\u307e\u3059\u3002\u3053\u306e\u30bb\u30c3\u30c8\u3092\u30a8\u30f3\u30c9\u3068\u547c\u3073\u307e\u3059\u3002\u3053\u306e\u30b2\u30fc\u30e0\u306f4\u30a8\u30f3\u30c9\u3042\u308a\u307e\u3059\u3002",
			"\u6700\u5f8c\u306e\u6295\u7403\u304c\u7d42\u3063\u305f\u6642\u70b9\u3067\u3001\u30cf\u30a6\u30b9\u5185\u3067\u4e2d\u5fc3\u304b\u30891\u756a\u8fd1\u304f\u306b\u30b9\u30c8\u30fc\u30f3\u304c\u3042\u308b\u30c1\u30fc\u30e0\u304c\u5f97\u70b9\u3092\u7372\u5f97\u3057\u307e\u3059\u3002\n\n\u305d\u306e\u6642\u3001\u76f8\u624b\u306e\u6700\u3082\u30cf\u30a6\u30b9\u4e2d\u5fc3\u5074\u306b\u3042\u308b\u30b9\u30c8\u30fc\u30f3\u3088\u308a\u5185\u5074\u306e\u77f3\u5168\u3066\u304c\u5f97\u70b9\u3068\u306a\u308a\u307e\u3059\u3002",
			"\u5404\u30a8\u30f3\u30c9\u306b\u304a\u3044\u3066\u8ca0\u3051\u305f\u30c1\u30fc\u30e0\u304c\u3001\u6b21\u306e\u30a8\u30f3\u30c9\u5f8c\u653b\u3068\u306a\u308a\u307e\u3059\u3002\u540c\u70b9\u306e\u5834\u5408\u306f\u3001\u5148\u653b\u3001\u5f8c\u653b\u306e\u4ea4\u4ee3\u306f\u3042\u308a\u307e\u305b\u3093\u3002\n\n4\u30a8\u30f3\u30c9\u7d42\u3063\u305f\u6642\u70b9\u3067\u3001\u7dcf\u5f97\u70b9\u304c\u4e0a\u306e\u30c1\u30fc\u30e0\u304c\u52dd\u5229\u3067\u3059\u3002\u5f15\u304d\u5206\u3051\u306e\u5834\u5408\u306f\u5ef6\u9577\u6226\u306b\u5165\u308a\u307e\u3059\u3002",
			"\u30a8\u30f3\u30c9\u30e9\u30a4\u30f3\u3092\u8d8a\u3048\u305f\u30b9\u30c8\u30fc\u30f3\u3001\u30b5\u30a4\u30c9\u30e9\u30a4\u30f3\u306b\u89e6\u308c\u305f\u30b9\u30c8\u30fc\u30f3\u306f\u3001\u30c6\u30a4\u30af\u30a2\u30a6\u30c8\u3068\u8a00\u3044\u30ea\u30f3\u30af\u304b\u3089\u53d6\u308a\u9664\u304b\u308c\u307e\u3059\u3002\n\n\u307e\u305f\u3001\u30cf\u30a6\u30b9\u624b\u524d\u306e\u30db\u30c3\u30b0\u30e9\u30a4\u30f3\u3092\u8d8a\u3048\u306a\u3044\u30b9\u30c8\u30fc\u30f3\u3082\u540c\u69d8\u306b\u53d6\u308a\u9664\u304b\u308c\u307e\u3059\u3002",
			"2\u30d5\u30ec\u30fc\u30e0\u76ee\u307e\u3067\u306f\u3001\u30d5\u30ea\u30fc\u30ac\u30fc\u30c9\u30be\u30fc\u30f3\u306b\u3042\u308b\u76f8\u624b\u306e\u77f3\u3092\u30c6\u30a4\u30af\u30a2\u30a6\u30c8\u3059\u308b\u3053\u3068\u306f\u51fa\u6765\u307e\u305b\u3093(\u52d5\u304b\u3059\u306e\u306fOK)\u3002\n\n\u30c6\u30a4\u30af\u30a2\u30a6\u30c8\u3057\u305f\u5834\u5408\u306f\u3001\u6295\u7403\u3057\u305f\u30b9\u30c8\u30fc\u30f3\u306f\u53d6\u308a\u9664\u304b\u308c\u3001\u30c6\u30a4\u30af\u30a2\u30a6\u30c8\u3055\u308c\u305f\u77f3\u306f\u5143\u306e\u4f4d\u7f6e\u306b\u623b\u3055\u308c\u307e\u3059\u3002",
			"\u30ea\u30f3\u30af\u753b\u9762\u306b\u304a\u3044\u3066\u306e\u64cd\u4f5c\u306f\u4ee5\u4e0b\u306e\u901a\u308a\u3067\u3059\u3002\n\n[\u901a\u5e38\u6295\u3052\u6642]\n \u30bf\u30c3\u30d7\u3067\u3001\u6295\u3052\u51fa\u3057\u4f4d\u7f6e\u8a2d\u5b9a\u3002\n[\u72d9\u3044\u6295\u3052\u6642/\u30c1\u30a7\u30b9\u30e2\u30fc\u30c9\u6642]\n \u9752\u7dda\u3088\u308a\u4e0a\u3092\u30bf\u30c3\u30d7\u3067\u3001\u6295\u3052\u51fa\u3057\u4f4d\u7f6e\u53ca\u3073\u6295\u3052\u51fa\u3057\u901f\u5ea6\u8a2d\u5b9a\u3002 \u9752\u7dda\u3088\u308a\u4e0b\u3092\u30bf\u30c3\u30d7\u3067\u3001\u56de\u8ee2\u91cf\u8a2d\u5b9a\u3002\n\n \u203b\u5341\u5b57\u30ad\u30fc\u3067\u5fae\u8abf\u6574\u3082\u53ef\u80fd\u3002\n \u203b\u53f3\u5074\u30ea\u30f3\u30af\u30a8\u30ea\u30a2\u30c9\u30e9\u30c3\u30b0\u3067\n \u3000\u30ea\u30f3\u30af\u30b9\u30af\u30ed\u30fc\u30eb\u53ef\u80fd\u3002",
			"\u901a\u5e38\u30e2\u30fc\u30c9\u6642\u306b\u306f\u30b9\u30c8\u30fc\u30f3\u306e\u30b7\u30e7\u30c3\u30c8\u306f\u3001\u901a\u5e38\u6295\u3052\u3068\u72d9\u3044\u6295\u3052\u304c\u3042\u308a\u307e\u3059\u3002\n\n\u901a\u5e38\u6295\u3052\u306f\u3001\u30e1\u30fc\u30bf\u30fc\u306e\u6b62\u307e\u3063\u305f\u4f4d\u7f6e\u306b\u5fdc\u3058\u305f\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc\u3067\u6295\u3052\u3001\u72d9\u3044\u6295\u3052\u306f\u3001\u8a2d\u5b9a\u3057\u305f\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc\u3067\u6295\u3052\u307e\u3059\u3002",
			"\u72d9\u3044\u6295\u3052\u306f\u4f53\u529b\u3092\uff15\u6d88\u8cbb\u3057\u307e\u3059\u3002\u4f53\u529b\u304c\u306a\u3044\u5834\u5408\u306b\u306f\u3001\u72d9\u3044\u6295\u3052\u306f\u51fa\u6765\u307e\u305b\u3093\u3002\n\n\u901a\u5e38\u6295\u3052\u3068\u72d9\u3044\u6295\u3052\u306e\u5207\u308a\u66ff\u3048\u306f\u3001\u72d9\u3044\u6295\u3052\u30ad\u30fc\u3084\u3001\u753b\u9762\u4e0a\u4e0b\u30c9\u30e9\u30c3\u30b0\u3092\u884c\u3046\u306a\u3069\u3067\u53ef\u80fd\u3067\u3059\u3002",
			"\u901a\u5e38\u6295\u3052\u306f\u3001\u30e1\u30fc\u30bf\u30fc\u306e\u6b62\u3081\u305f\u4f4d\u7f6e\u306b\u5fdc\u3058\u3066\u30b9\u30c8\u30fc\u30f3\u3092\u6295\u3052\u307e\u3059\u3002\n\n\u4e2d\u5fc3\u306e\u30aa\u30ec\u30f3\u30b8\u3067\u6b62\u307e\u308b\u3068\u3001\u65b9\u5411\u306f\u72d9\u3063\u305f\u4f4d\u7f6e\u304b\u3089\u771f\u3063\u76f4\u3050\u6295\u3052\u51fa\u3057\u3001\u901f\u5ea6\u306f\u30cf\u30a6\u30b9\u4e2d\u5fc3\u306b\u6b62\u307e\u308b\u901f\u5ea6\u3001\u56de\u8ee2\u306f\u7121\u3057\u3068\u306a\u308a\u307e\u3059\u3002",
			"\u30aa\u30ec\u30f3\u30b8\u304b\u3089\u305a\u308c\u308b\u3068\u3001\u305a\u308c\u305f\u5206\u3060\u3051\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc\u304c\u305a\u308c\u308b\u3053\u3068\u306b\u306a\u308a\u307e\u3059\u3002\n\n\u901a\u5e38\u6295\u3052\u6642\u306f\u3001\u30aa\u30ec\u30f3\u30b8\u3067\u6b62\u3081\u308b\u306e\u304c\u826f\u3044\u3068\u8a00\u3046\u8a33\u3067\u306f\u3042\u308a\u307e\u305b\u3093\u3002\n\n\u305f\u3060\u3057\u3001\u7070\u8272\u306e\u9818\u57df\u5916\u3067\u6b62\u3081\u3066\u3057\u307e\u3046\u306e\u306f\u3001\u30df\u30b9\u30b7\u30e7\u30c3\u30c8\u3068\u306a\u308a\u307e\u3059\u3002",
			"\u72d9\u3044\u6295\u3052\u306f\u3001\u30ad\u30fc\u306e\u4ed6\u3001\u753b\u9762\u30bf\u30c3\u30d7\u3067\u901f\u5ea6\u3084\u56de\u8ee2\u91cf\u3092\u8a2d\u5b9a\u53ef\u80fd\u3067\u3059\u3002\n\n\u30e1\u30fc\u30bf\u30fc\u306e\u30aa\u30ec\u30f3\u30b8\u3067\u6b62\u307e\u308b\u3068\u3001\u8a2d\u5b9a\u3057\u305f\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc\u3067\u6295\u3052\u308b\u3053\u3068\u304c\u53ef\u80fd\u3067\u3059\u3002\n\n\u30a2\u30c9\u30d0\u30a4\u30b9\uff1a\u72d9\u3044\u6295\u3052\u306f\u3001\u901f\u5ea646\u304c\u304a\u304a\u3088\u305d\u30cf\u30a6\u30b9\u4e2d\u5fc3\u4ed8\u8fd1\u3067\u6b62\u307e\u308b\u901f\u5ea6\u3067\u3059\u3002",
			"\u30aa\u30ec\u30f3\u30b8\u304b\u3089\u305a\u308c\u308b\u3068\u3001\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc\u304c\u305a\u308c\u307e\u3059\u3002\u7279\u306b\u7070\u8272\u306e\u9818\u57df\u5916\u3067\u6b62\u3081\u3066\u3057\u307e\u3046\u306e\u306f\u3001\u30df\u30b9\u30b7\u30e7\u30c3\u30c8\u3068\u306a\u308a\u307e\u3059\u3002\n\n\u307e\u305f\u3001\u72d9\u3044\u6295\u3052\u6642\u3001\u8a2d\u5b9a\u3059\u308b\u901f\u5ea6\u3001\u56de\u8ee2\u91cf\u304c\u5927\u304d\u304f\u306a\u308b\u3068\u3001\u3088\u308a\u591a\u304f\u306e\u4f53\u529b\u3092\u6d88\u8cbb\u3057\u307e\u3059\u3002\n\n\u6b8b\u4f53\u529b\u3092\u8003\u3048\u3066\u3001\u5024\u3092\u8a2d\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
			"\u30b9\u30a4\u30fc\u30d7\u3059\u308b\u306e\u306f\u81ea\u52d5\u3067\u884c\u308f\u308c\u307e\u3059\u3002\n\n\u30b9\u30a4\u30fc\u30d7\u306f\u30db\u30c3\u30b0\u30e9\u30a4\u30f3\u307e\u3067\u884c\u308f\u308c\u3001\u305d\u306e\u524d\u5f8c\u3067\u30b9\u30c8\u30fc\u30f3\u306e\u901f\u5ea6\u306e\u6e1b\u8870\u5177\u5408\u306a\u3069\u304c\u82e5\u5e72\u5909\u308f\u308a\u307e\u3059\u304c\u3001\u7279\u306b\u610f\u8b58\u3059\u308b\u5fc5\u8981\u306f\u3042\u308a\u307e\u305b\u3093\u3002",
			"\u30b9\u30c8\u30fc\u30f3\u6295\u7403\u5f8c\u3001\u6c7a\u5b9a\u30ad\u30fc\u3092\u62bc\u3059\u3068\u500d\u901f\u3067\u6642\u9593\u3092\u9032\u3081\u308b\u3053\u3068\u304c\u53ef\u80fd\u3067\u3059\u3002\n\n\u307e\u305f\u4e00\u5ea6\u52dd\u5229\u3057\u305f\u76f8\u624b\u306a\u3089\u3001\uff7d\uff77\uff6f\uff8c\uff9f\u30ad\u30fc\u3067\u30b9\u30ad\u30c3\u30d7\u3082\u53ef\u80fd\u3067\u3059\u3002",
			"\u3053\u306e\u30b2\u30fc\u30e0\u3067\u306f\u69d8\u3005\u306a\u30b9\u30ad\u30eb\u304c\u4f7f\u7528\u53ef\u80fd\u3067\u3059\u3002\n\n\u305f\u3060\u3057\u3001\u30b9\u30ad\u30eb\u306f\u4f53\u529b\u6d88\u8cbb\u3092\u3059\u308b\u305f\u3081\u3001\u6b8b\u4f53\u529b\u304c\u306a\u3044\u5834\u5408\u306f\u4f7f\u7528\u3067\u304d\u307e\u305b\u3093\u3002\n\n\u30b9\u30ad\u30eb\u306f\u3001\u80fd\u529b\u306e\u30b9\u30ad\u30eb\u3092\u4e0a\u3052\u308b\u3053\u3068\u306b\u3088\u308a\u7fd2\u5f97\u3057\u3066\u3044\u304d\u307e\u3059\u3002",
			"\u3053\u306e\u30b2\u30fc\u30e0\u3067\u306f\u3001\u4ee5\u4e0b\u306e\u3088\u3046\u306b\u30b9\u30b3\u30a2\u304c\u5165\u308a\u3001\u7dcf\u30b9\u30b3\u30a2\u304c\u6210\u7e3e\u3068\u3057\u3066\u6b8b\u308a\u307e\u3059\u3002\n\n \u5148\u653b\u6642\u306e\u5f97\u70b9   \uff1a\u7372\u5f97\u5f97\u70b9\uff582\n \u5f8c\u653b\u6642\u306e\u5f97\u70b9   \uff1a\u7372\u5f97\u5f97\u70b9\n \u76f8\u624b\u30ae\u30d6\u30a2\u30c3\u30d7 \uff1a5\u70b9\n \u7121\u5931\u70b9\u52dd\u5229     \uff1a3\u70b9\n 1\u30a8\u30f3\u30c9\u30678\u70b9   \uff1a10\u70b9\n 1\u30a8\u30f3\u30c9\u30677\u70b9   \uff1a5\u70b9\n 1\u30a8\u30f3\u30c9\u30676\u70b9   \uff1a3\u70b9\n\n\u5b9f\u969b\u306e\u30ab\u30fc\u30ea\u30f3\u30b0\u3067\u3053\u306e\u3088\u3046\u306a\u30b9\u30b3\u30a2\u306f\u3042\u308a\u307e\u305b\u3093\u3002",
			"\u5bfe\u4eba\u30d7\u30ec\u30a4\u306f\u3001\u65e5\u672c vs \u30ab\u30ca\u30c0\u3067\u884c\u308f\u308c\u3001\u65e5\u672c\u304c\u5148\u653b\u3068\u306a\u308a\u307e\u3059\u3002\n\n\u5bfe\u4eba\u30d7\u30ec\u30a4\u3067\u306f\u3001\u3069\u3061\u3089\u306e\u30c1\u30fc\u30e0\u3082\u4eca\u306e\u81ea\u5206\u306e\u80fd\u529b\u307e\u305f\u306f\u30c1\u30a7\u30b9\u30e2\u30fc\u30c9\u3067\u30d7\u30ec\u30a4\u3057\u307e\u3059\u3002\n\n\u4f53\u529b\u306e\u6982\u5ff5\u306f\u306a\u304f\u3001\u307e\u305f\u30b9\u30ad\u30eb\u306f\u4f7f\u7528\u3067\u304d\u307e\u305b\u3093\u3002",
			"\u30c1\u30a7\u30b9\u30d7\u30ec\u30a4\u306f\u3001\u8a2d\u5b9a\u3057\u305f\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc\u901a\u308a\u306b\u6295\u7403\u304c\u884c\u308f\u308c\u30eb\u30e2\u30fc\u30c9\u3067\u3001\u30ab\u30fc\u30ea\u30f3\u30b0\u306e\u6226\u7565\u3092\u4e2d\u5fc3\u306b\u697d\u3057\u307f\u305f\u3044\u5834\u5408\u306b\u5411\u3044\u3066\u3044\u307e\u3059\u3002\n\n\u81ea\u5206\u306e\u80fd\u529b\u306f\u56fa\u5b9a\u3055\u308c\u3066\u304a\u308a\u3001\u30b9\u30ad\u30eb\u3084\u4f53\u529b\u306e\u8981\u7d20\u306f\u3042\u308a\u307e\u305b\u3093\u3002\n\n\u76f8\u624b\u30c1\u30fc\u30e0\u306f\u901a\u5e38\u306e\u30e2\u30fc\u30c9\u306e\u5f37\u3055\u306b\u306a\u308a\u307e\u3059\u3002\u3053\u306e\u30e2\u30fc\u30c9\u3067\u3082\u901a\u5e38\u901a\u308a\u52dd\u3061\u9032\u3081\u96a0\u3057\u30c1\u30fc\u30e0\u3082\u51fa\u307e\u3059\u304c\u3001\u7d4c\u9a13\u5024\u306f\u5f97\u3089\u308c\u307e\u305b\u3093\u3002"};
	private int[] helpX;
	private int[] helpY;
	String[][] configTexts;
	int[][] configPositions;
	private boolean[] configFlags;
	String[][] resultTexts;
	int[][] resultPositions;
	private int[] resultValues;
	private int[] rankPoints;
	private int[] rankOrder;
	String[] messageTexts;
	String[] errorTexts;
	String[] nameChars;
	String[] levelNames;
	String[] teamNames;
	String[] endNames;
	final String[] buttonTexts ={"通常モード","チェスモード"};
	private int[][] hintTimers;
	private int typeCount;
	/**
	 * Holds the thread that can run this Runnable. A Thread object can be started only once:
	 * calling start again on the same object throws IllegalThreadStateException, so restarting
	 * needs a new Thread.
	 */
	private Thread thread;
	/**
	 * Input arrays stay null until allocated. Indexing one before then throws
	 * NullPointerException.
	 */
	private boolean[] keyDown;
	private boolean[] keyPressedFlags;
	private int[] keyHoldTimes;
	private int[] keyRepeatTimes;
		// Bit set of the game keys currently held
	private volatile int keyState;
	private boolean[] touchDown;
	private boolean[] touchUp;
	private long[] touchTimes;
	private int[] textX;
	private int[] textY;
	/**
	 * StringBuffer methods are synchronized, so a single append or read is not interleaved with
	 * another thread's call on the same buffer. A sequence of calls is not atomic as a whole.
	 */
	private StringBuffer titleURL1;
	private StringBuffer titleURL2;
	private int tipY;
	/**
	 * Parallel dialog arrays, down to dialogResult, that are meant to share one index per dialog.
	 * They must be allocated with equal lengths before use.
	 */
	private boolean[] dialogVisible;
	private boolean[] dialogEnabled;
	private boolean[] dialogPressed;
	private boolean[] dialogSelected;
	private int[] dialogX;
	private int[] dialogY;
	private int[] dialogW;
	private int[] dialogH;
	private int[] dialogButtonAction;
	private int[] dialogResult;
	/**
	 * Parallel per-effect arrays, down to effectVisible, that are meant to be indexed together. An
	 * entry's fields only describe the same effect while every array uses the same slot for it.
	 */
	private int[] effectX;
	private int[] effectY;
	private int[] effectVx;
	private int[] effectVy;
	private int[] effectLife;
	private int[] effectType;
	private int[] effectFrame;
	private int[] effectScale;
	private int[] effectAlpha;
	private boolean[] effectActive;
	private boolean[] effectVisible;
	private StringBuffer[] lineBuffers;
	/**
	 * Parallel per-slot arrays, down to slotStop, that are meant to share one index per slot.
	 */
	private boolean[] slotLocked;
	private int[] slotX;
	private int[] slotY;
	private int[] slotValue;
	private int[] slotTarget;
	private int[] slotSpeed;
	private int[] slotStop;
	private String[] decAteItemText1;
	private String[] decAteItemText2;
	private int[] playerInfo;
	private int[] infoTextY;
	private int[] infoKx;
	/**
	 * Final reference to a two-dimensional int array: the reference is fixed once the constructor
	 * assigns it, but its rows and values stay mutable.
	 */
	int[][] buttonRects;
	/**
	 * Blank final ints, like boardWidth, houseCenterX and houseCenterY below. Each is fixed per
	 * instance once a constructor assigns it and cannot change for that view's lifetime.
	 */
	int boardHeight;
	private int tipW;
	private int[][] courseTable;
	private int[] ingameButtonState;
	private int[] widthTable;
	String[] qaQuestion;
	/**
	 * A final int with a constant initializer is a compile-time constant, so the compiler copies
	 * its value into every use; changing it needs recompiling all classes that read it.
	 */
	final int boardWidth =8;
	int houseCenterX;
	int houseCenterY;
	private String[] urlList;
	/**
	 * The SurfaceHolder is the handle through which a SurfaceView's surface is reached. Android
	 * allows drawing to that surface only between the surfaceCreated and surfaceDestroyed
	 * callbacks.
	 */
	private SurfaceHolder holder;
	private Painter engine;

	/*
	 * Holds the state and fixed tables of a curling game inside an Android SurfaceView that also
	 * implements SurfaceHolder.Callback and Runnable. One object therefore receives surface lifecycle
	 * calls and can serve as the body of a thread. Most mutable fields are preallocated arrays grouped
	 * by equal length, where one index picks the matching entry across every array in the group, so
	 * arrays in a group must be resized together. The constant tables hold per-team ability rows,
	 * skill names and costs, grade labels, menu and help texts, and a table of integer pairs lying on
	 * a circle of radius 1000. The constructor stores the context in a static field, registers this
	 * view with its own surface holder, makes it focusable, and creates the touch tracker only on API
	 * level 5 and above.
	 */
	// SurfaceView that runs the curling game: holds its lookup tables, texts, UI state buffers
	// and registers itself as the surface callback.

	/**
	 * Not assigned by the constructor, so it holds null right after construction, like
	 * arrowUpDownImage below.
	 */
	Sprite menuArrowSprite;
	Sprite arrowUpDownImage;
	/**
	 * Four bytes, all zero after construction. The length is fixed, so valid indexes are 0 to 3
	 * only.
	 */
	private byte[] shortcutSettings=new byte[4];

	///////////////////////////////////////////////////////////////////////////////////
	//内部変数
	final String[] unlockConditions={"スウェーデンに勝つ。","全能力の合計値が600を超える。"};
	/**
	 * Six rows of two ints, the same count as the six ability rows in descriptions and the six
	 * columns of teamStats. The first four rows are all {10,100}, the fifth is {10,200} and the
	 * sixth {20,300}, so neither column ever falls going down the table.
	 */
	final int[][] statLimits={{10,100},{10,100},{10,100},{10,100},{10,200},{20,300}};
	//
	private int sdkVersion=Build.VERSION.SDK_INT;
	/**
	 * Null after construction; the constructor starts no thread. The class implements Runnable
	 * itself, so a Thread built from this object would run this object's run method.
	 */
	/**
	 * syncRenderer compares the calling thread's id with this thread's id to decide whether to
	 * apply pending changes now or defer them.
	 */
	private Thread gameThread=null;
	/**
	 * Set from getHolder before the callback is added, so addCallback below registers on the same
	 * holder object this field keeps.
	 */
	private SurfaceHolder surfaceHolder;
	/**
	 * dirtyFlags, pauseStates, menuCursors and menuOffsets all have seven slots, the same count as
	 * ingameMenuItems and normalMenuKinds. One index from 0 to 6 addresses the matching flag,
	 * state, cursor and offset. The booleans start false and the ints start 0.
	 */
	private boolean[] dirtyFlags=new boolean[7];
	private boolean[] pauseStates=new boolean[7];
	private int[] menuCursors=new int[7];
	private int[] menuOffsets=new int[7];
	/**
	 * Starts at 0, which is also the first index of every menu list below.
	 */
	private int menuState=0;
	/**
	 * keyPressed, keyReleased and keyReleaseTimes have 28 slots each and share one index. The
	 * booleans start false and the longs start at 0L; using long means large counters or clock
	 * readings fit without the wrap an int would suffer past 2147483647.
	 */
	/**
	 * Read only at indices 1 to 27 by findFirstPressedKey, findFirstReleasedKey and clearKeyFlags, so both
	 * arrays need at least 28 entries.
	 */
	private boolean[] keyPressed=new boolean[28];
	private boolean[] keyReleased=new boolean[28];
    /**
     * Scheduled release time per key; 0 means nothing is scheduled for that key.
     */
	private long[] keyReleaseTimes=new long[28];
	//
    /**
     * Calibration offsets at screen coordinates 40, 120 and 200, which correctTouchX and
     * correctTouchY blend between.
     * Three saved values, written interleaved with touchOffsetY, and reset to 0 on load when
     * outside the range -16 to 16.
     */
	private int[] touchOffsetX=new int[3];
	/**
	 * Three slots, the same size as touchOffsetX above and as the outer dimension of
	 * rankingTable, submittedScores and courseTotals, so one index from 0 to 2 can select across all
	 * of them.
	 */
	private int[] touchOffsetY=new int[3];
	//
	private StringBuffer leftKeyLabel=new StringBuffer("");
	/**
	 * Starts empty like leftKeyLabel. StringBuffer methods are synchronized, so single appends from
	 * two threads do not corrupt the buffer, though a sequence of calls is not atomic as a whole.
	 */
	private StringBuffer rightKeyLabel=new StringBuffer("");
	private int lastClockMinute=0;
	/**
	 * The ten four-slot arrays from here through pointerStartY share one index, so entry i of each
	 * describes the same one of four slots. Indexes run 0 to 3; the booleans start false and the
	 * ints 0.
	 */
    /**
     * This and the following per-pointer arrays are indexed by the pointer number passed to
     * onTouch.
     */
   /**
    * Indexed by the pointer slot passed to computeAngle/hitTest; a disabled slot makes
    * computeAngle return -1.
    */
	private boolean[] buttonEnabled=new boolean[4];
	private boolean[] buttonHeld=new boolean[4];
	private boolean[] buttonDown=new boolean[4];
	private boolean[] pointerDown=new boolean[4];
	private int[] buttonActions=new int[4];
	private int[] buttonTargets=new int[4];
	private int[] pointerX=new int[4];
	private int[] pointerY=new int[4];
	private int[] pointerStartX=new int[4];
	private int[] pointerStartY=new int[4];
	//
	private int[] itemX=new int[31];
	/**
	 * itemY sits with itemX just above and with the other 31-slot arrays down to itemTexts as one
	 * table of 31 rows: a row index picks the entry in every one of these arrays at once. Valid
	 * rows are 0 to 30.
	 */
	private int[] itemY=new int[31];
	private int[] itemW=new int[31];
	private int[] itemH=new int[31];
    /**
     * Unscaled placement values; labelBaseWidth and labelBaseHeight actually receive the unscaled
     * width and height passed to placeButton.
     */
	private int[] labelBaseX=new int[31];
	private int[] labelBaseY=new int[31];
	/**
	 * labelBaseWidth and labelBaseHeight are ints that start at 0, so before any assignment every
	 * row refers to index 0.
	 */
	private int[] labelBaseWidth=new int[31];
	private int[] labelBaseHeight=new int[31];
   /**
    * itemIds[i] is the id that hitTest returns for region i, and itemEnabled[i] must be true for that
    * region to be hit.
    */
	private int[] itemIds=new int[31];
    /**
     * Per-slot marker used by flushPendingSlots so that each slot is redrawn once per change of
     * state, not on every call.
     */
	private boolean[] itemEnabled=new boolean[31];
	private boolean[] buttonPressed=new boolean[31];
	/**
	 * Java fills a new array of references with null, so every slot here is null after
	 * construction, and each StringBuffer has to be created before anything is appended to it.
	 */
	private StringBuffer[] itemTexts=new StringBuffer[31];
	/**
	 * rowEnabled and the other 16-slot arrays down to buttonRightTexts share one index from 0 to 15, so
	 * slot i of each array describes the same entry.
	 */
    /**
     * Per-row enable flags for the current selection area; index i matches row i.
     */
	private boolean[] rowEnabled=new boolean[16];
	/**
	 * buttonX through buttonFontSizes, buttonLabels and buttonRightTexts form one record per button at the same
	 * index, filled in order by the add*Button helpers.
	 */
   /**
    * Yes/no button rectangles filled by addYesNoButton at index buttonCount; resetFrame sets
    * buttonCount back to 0.
    */
	private int[] buttonX=new int[16];
	private int[] buttonY=new int[16];
	private int[] buttonWidths=new int[16];
	private int[] buttonHeight=new int[16];
	private int[] entryIds=new int[16];
	private int[] buttonFontSizes=new int[16];
	/**
	 * Both String arrays start with every slot null; code reading them before assignment gets
	 * null, not an empty string.
	 */
	private String[] buttonLabels=new String[16];
	private String[] buttonRightTexts=new String[16];
	/**
	 * Five slots, the same count as mainMenuItems and gameModes, so each of those entries has one
	 * int here at the same index.
	 */
    /**
     * Filled by buildMenuItems; only the first menuCount entries are valid.
     */
	private int[] menuActions=new int[5];
	/**
	 * calibrationOffsetX and calibrationOffsetY have nine slots, one per entry of the nine-cell
	 * table below. That table lays out a 3 by 3 grid with 80 between neighbours and 40 as the
	 * first centre, so entry i sits at x = 40 + 80·(i % 3), y = 40 + 80·(i / 3); for i = 5 this
	 * gives x = 40 + 160 = 200 and y = 40 + 80 = 120, matching {200, 120}.
	 */
	private int[] calibrationOffsetX=new int[9];
	private int[] calibrationOffsetY=new int[9];
    /**
     * Nine calibration target points, read as [i][0] = x and [i][1] = y by drawInitScreen.
     */
	// 3x3 grid of positions
	final int[][] calibrationTargets={{40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200}, {120, 200},
			{200, 200}};
	//
	/**
	 * Values used here are 19 for the start menu, 21 for the shot menu and aiming, 24 for the
	 * throw and 25 for the moving stones.
	 */
    /**
     * Screen state code. Values 0, 1 and -1 allow the exit dialog list, and -4 is set once exit is
     * confirmed.
     */
    /**
     * Holds either small codes or negative ones such as -10340 and -10399. These are compared
     * directly in handleKey and isTouchable.
     */
	private int screenState=-10341;
	/**
	 * Three rows of ten ints, all zero after construction. The outer length 3 matches
	 * touchOffsetX, touchOffsetY, submittedScores and courseTotals; inner indexes run 0 to 9.
	 */
	/**
	 * Indexed as rankingTable[rankingMode][place], and the save layout stores rows 0 to 2 with
	 * 10 entries each; syncOnlineScore treats entry 0 of a row as that character's best score.
	 */
    /**
     * One row of ten ints per table. Row t is stored at byte offset t*40+8, as saveScore shows.
     */
	private int[][] rankingTable=new int[3][10];
	/**
	 * Holds, per character, the score last accepted by submitRanking; it is saved as three ints
	 * directly after the ranking rows.
	 */
	private int[] submittedScores=new int[3];
	private int[] courseTotals=new int[3];
	/**
	 * A compile-time constant of 23, below the 31 rows of the item arrays, so any index smaller
	 * than it stays in range for them.
	 */
	final int itemLimit=23;
	/**
	 * firstIndex and secondIndex are 0 and 1, the two valid indexes of the two-element arrays here
	 * such as unlockConditions, buttonTexts, itemNames and pairBuffer.
	 */
	int firstIndex;
	final int secondIndex=1;
	/**
	 * Twenty slots, all null after construction.
	 */
	private String[] textLines=new String[20];
	/**
	 * Eleven rows of six values: the row count matches teamProfiles, teamColors and skillNames, and
	 * the six columns match the six abilities in descriptions. Values run from 1 to 10, the same
	 * range as the ten entries of gradeLabels. Row sums strictly rise: 8, 14, 15, 22, 26, 32, 37,
	 * 42, 48, 54, 60; the third row {1,1,1,1,1,10} reaches 15 with most of its weight in the last
	 * column.
	 */
	final int[][] teamStats={{2, 1, 2, 1, 1, 1},{3, 2, 3, 2, 2, 2},{1, 1, 1, 1, 1, 10},{5, 5, 3, 3, 3, 3},{4, 4, 4, 4, 6, 4},
		{6, 5, 6, 5, 3, 7}, {6, 6, 7, 7, 5, 6},{7, 7, 10, 7, 7, 4},{8, 9, 8, 8, 8, 7},{9, 9, 9, 9, 9, 9},{10, 10, 10, 10, 10, 10}};
	/**
	 * Six ints, all zero after construction.
	 */
	private int[] keyBindings=new int[6];
	/**
	 * Every label is exactly three characters, padded with leading spaces, so in a monospaced font
	 * labels drawn at one x position line up on their right edge; "  F" and "SSS" both have length
	 * 3.
	 */
	final String[] gradeLabels={"  F", "  E", "  D", "  C", "  B", "  A", " AA", "  S", " SS", "SSS"};
	/**
	 * Eleven rows of four ints, the same row count as teamStats and teamProfiles. Every row but the
	 * second starts with 16763545, and the second row is also the only one holding 0; the last row
	 * repeats 16777215 four times.
	 */
 // CPUの能力値(0:方向 1:力量 2:回転 4:判断)
	final int[][] teamColors={
			{16763545, 43520, 43520, 6697728},
			{13601913, 16776960, 0, 6697728},
			{16763545, 7803221, 7803221, 10053120},
			{16763545, 238, 238, 10053120},
			{16763545, 16711680, 16711680, 13406536},
			{16763545, 16744448, 16744448, 10053120},
			{16763545, 15597568, 1118481, 13406536},
			{16763545, 1118481, 1118481, 13406536},
			{16763545, 35054, 35054, 13406536},
			{16763545, 16711680, 16711680, 10053120},
			{16763545, 16777215, 16777215, 16777215}
	};
	/**
	 * Eleven booleans, all false after construction, the same length as skillNames, skillCosts and
	 * stageFlags.
	 * Eleven flags, one per skill index 0 to 10; startMatch and prepareTurn clear them all.
	 * Index 0 adds 5 to power and index 1 adds 2 to accuracy when the caller asks for skills.
	 */
	private boolean[] skillActive=new boolean[11];
	/**
	 * Eleven rows of {name, description}; every description holds exactly one \n, so it splits
	 * into two lines when drawn by code that breaks on \n.
	 */
	final String[][] skillNames={{"速度上限アップ","狙い投げ時、速度上限限界\nを5増やします。"},
			{"回転上限アップ","狙い投げ時、回転限界を\n2増やします。"},
			{"メーター向上","狙い投げ時、全メーターの\nレベルを1段階アップ。"},
			{"メーター向上大","狙い投げ時、全メーターの\nレベルを2段階アップ。"},
			{"方向精度向上","方向メーターを\n必ずオレンジで止めます。"},
			{"速度精度向上","速度メーターを\n必ずオレンジで止めます。"},
			{"回転精度向上","回転メーターを\n必ずオレンジで止めます。"},
			{"全精度向上","全メーターを必ず\nオレンジで止めます。"},
			{"軌跡予測","狙い投げ時、ストーンの軌跡を\n予測します。"},
			{"全軌跡予測","軌跡予測に加え、衝突の\n軌跡も予測します。"},
			{"ぺブル撒き","投球後リンクにぺブルを撒き、\n次の相手の投球を狂わせます。"}
	};
	/**
	 * Eleven rows of two ints, the same count as skillNames. The first column is not sorted (3, 5,
	 * 8, 15, then 10, 10, 10, then 28, 50, 80, 100), so code must not assume a higher index always
	 * has a larger first value; the second column only holds 0 or 1.
	 */
	final int[][] skillCosts={{3,0},{5,0},{8,1},{15,1},{10,0},{10,0},{10,0},{28,0},{50,1},{80,1},{100,0}};
	/**
	 * Eleven ints, all zero after construction.
	 * Per-stage bits: 1 is set on the stage after a won stage, 2 when a match starts there, and 4
	 * when that stage is won.
	 */
	private int[] stageFlags=new int[11];
	/**
	 * Lists every index of ingameMenuItems, 0 through 6, in order, so mapping through it leaves
	 * the menu unchanged.
	 */
	private int[] normalMenuKinds={0,1,2,3,4,5,6};
	/**
	 * Picks a subset of ingameMenuItems by index: entries 2, 5 and 6 are exactly the three strings
	 * of chessMenuItems in the same order, so mapping a cursor c through this array gives
	 * ingameMenuItems[chessMenuKinds[c]] equal to chessMenuItems[c]; for c = 1 that is index 5.
	 */
	private int[] chessMenuKinds={2,5,6};
	/**
	 * Five entries, the same count as menuActions and gameModes.
	 */
	final String[] mainMenuItems={"ゲーム開始", "状態確認", "成績表示", "遊び方", "オプション"};
	final String[] gameModes={"通常モード", "チェスモード", "対人通常モード", "対人チェスモード", "続きから"};
	final String[] itemNames={"自チーム情報","隠しチームリスト"};
	/**
	 * The parenthesised markers (*) and (0) here, like (#) in menuNames, are plain characters in
	 * the text; no code formats them.
	 */
	final String[] ingameMenuItems={"スキル(*)", "狙い投げ(0)", "ストーン確認", "ギブアップ", "自チーム情報","相手チーム情報","保存処理"};
	final String[] chessMenuItems={"ストーン確認","相手チーム情報","保存処理"};
	/**
	 * Three entries, the same count as the rows of boardPos.
	 */
	final String[] menuNames={"保存して継続(#)", "保存してタイトル", "保存して終了"};
	/**
	 * Three rows of two ints whose second value steps by 16 (24, 40, 56); only the first row has a
	 * non-negative first value. Not final, so the reference can be replaced at run time.
	 */
	private int[][] boardPos={{6,24}, {-1,40}, {-1,56}};
	//
	private int[] savedAbilities=new int[6];
	/**
	 * abilities and savedAbilities each have six ints, all zero after construction, the same count
	 * as the abilities in descriptions.
	 */
	private int[] abilities=new int[6];
	//
    /**
     * Indexed [stone][point] with 50 points per stone, in the same thousandth units as the stone
     * arrays.
     */
   /**
    * Indexed [stone][frame]; simulateStones writes frames 0 to 49 for every stone below
    * stoneCount.
    */
	private int[][] trailX=new int[17][50];
	/**
	 * trailX and trailY are both 17 by 50, so trailX[r][s] with trailY[r][s] form one coordinate
	 * pair for row r from 0 to 16 and step s from 0 to 49; together they hold 1700 ints.
	 */
	private int[][] trailY=new int[17][50];
	/**
	 * Two ints, the same width as each entry of angleTable.
	 */
	private int[] pairBuffer=new int[2];
	/**
	 * Integer pairs from {0,1000} to {1000,0}; the first value never decreases and the second
	 * never increases, and each pair lies close to a circle of radius 1000. For example {707,707}
	 * gives 707² + 707² = 999698, just under 1000² = 1000000. Because values are ints scaled by
	 * 1000, a result computed from them stays 1000 times larger until it is divided back down.
	 */
   /**
    * Row i holds the x/y pair for angle i; angleVector reads rows 0 to 900 and mirrors them for
    * the other quadrants.
    */
	final int[][] angleTable={{0, 1000}, {1, 999}, {3, 999}, {5, 999}, {6, 999}, {8, 999}, {10, 999}, {12, 999}, {13, 999},
			{15, 999}, {17, 999}, {19, 999}, {20, 999}, {22, 999}, {24, 999}, {26, 999}, {27, 999}, {29, 999},
			{31, 999}, {33, 999}, {34, 999}, {36, 999}, {38, 999}, {40, 999}, {41, 999}, {43, 999}, {45, 998},
			{47, 998}, {48, 998}, {50, 998}, {52, 998}, {54, 998}, {55, 998}, {57, 998}, {59, 998}, {61, 998},
			{62, 998}, {64, 997}, {66, 997}, {68, 997}, {69, 997}, {71, 997}, {73, 997}, {74, 997}, {76, 997},
			{78, 996}, {80, 996}, {81, 996}, {83, 996}, {85, 996}, {87, 996}, {88, 996}, {90, 995}, {92, 995},
			{94, 995}, {95, 995}, {97, 995}, {99, 995}, {101, 994}, {102, 994}, {104, 994}, {106, 994}, {107, 994},
			{109, 993}, {111, 993}, {113, 993}, {114, 993}, {116, 993}, {118, 992}, {120, 992}, {121, 992},
			{123, 992}, {125, 992}, {127, 991}, {128, 991}, {130, 991}, {132, 991}, {133, 990}, {135, 990},
			{137, 990}, {139, 990}, {140, 990}, {142, 989}, {144, 989}, {146, 989}, {147, 989}, {149, 988},
			{151, 988}, {152, 988}, {154, 987}, {156, 987}, {158, 987}, {159, 987}, {161, 986}, {163, 986},
			{165, 986}, {166, 985}, {168, 985}, {170, 985}, {171, 985}, {173, 984}, {175, 984}, {177, 984},
			{178, 983}, {180, 983}, {182, 983}, {183, 982}, {185, 982}, {187, 982}, {189, 981}, {190, 981},
			{192, 981}, {194, 980}, {195, 980}, {197, 980}, {199, 979}, {201, 979}, {202, 979}, {204, 978},
			{206, 978}, {207, 978}, {209, 977}, {211, 977}, {213, 977}, {214, 976}, {216, 976}, {218, 975},
			{219, 975}, {221, 975}, {223, 974}, {224, 974}, {226, 973}, {228, 973}, {230, 973}, {231, 972},
			{233, 972}, {235, 971}, {236, 971}, {238, 971}, {240, 970}, {241, 970}, {243, 969}, {245, 969},
			{246, 969}, {248, 968}, {250, 968}, {252, 967}, {253, 967}, {255, 966}, {257, 966}, {258, 965},
			{260, 965}, {262, 965}, {263, 964}, {265, 964}, {267, 963}, {268, 963}, {270, 962}, {272, 962},
			{273, 961}, {275, 961}, {277, 960}, {278, 960}, {280, 959}, {282, 959}, {284, 958}, {285, 958},
			{287, 957}, {289, 957}, {290, 956}, {292, 956}, {294, 955}, {295, 955}, {297, 954}, {299, 954},
			{300, 953}, {302, 953}, {304, 952}, {305, 952}, {307, 951}, {309, 951}, {310, 950}, {312, 949},
			{313, 949}, {315, 948}, {317, 948}, {318, 947}, {320, 947}, {322, 946}, {323, 946}, {325, 945},
			{327, 944}, {328, 944}, {330, 943}, {332, 943}, {333, 942}, {335, 942}, {337, 941}, {338, 940},
			{340, 940}, {342, 939}, {343, 939}, {345, 938}, {346, 937}, {348, 937}, {350, 936}, {351, 936},
			{353, 935}, {355, 934}, {356, 934}, {358, 933}, {359, 932}, {361, 932}, {363, 931}, {364, 931},
			{366, 930}, {368, 929}, {369, 929}, {371, 928}, {372, 927}, {374, 927}, {376, 926}, {377, 925},
			{379, 925}, {381, 924}, {382, 923}, {384, 923}, {385, 922}, {387, 921}, {389, 921}, {390, 920},
			{392, 919}, {393, 919}, {395, 918}, {397, 917}, {398, 917}, {400, 916}, {401, 915}, {403, 914},
			{405, 914}, {406, 913}, {408, 912}, {409, 912}, {411, 911}, {413, 910}, {414, 909}, {416, 909},
			{417, 908}, {419, 907}, {421, 907}, {422, 906}, {424, 905}, {425, 904}, {427, 904}, {428, 903},
			{430, 902}, {432, 901}, {433, 901}, {435, 900}, {436, 899}, {438, 898}, {439, 898}, {441, 897},
			{443, 896}, {444, 895}, {446, 894}, {447, 894}, {449, 893}, {450, 892}, {452, 891}, {453, 891},
			{455, 890}, {457, 889}, {458, 888}, {460, 887}, {461, 887}, {463, 886}, {464, 885}, {466, 884},
			{467, 883}, {469, 882}, {471, 882}, {472, 881}, {474, 880}, {475, 879}, {477, 878}, {478, 877},
			{480, 877}, {481, 876}, {483, 875}, {484, 874}, {486, 873}, {487, 872}, {489, 872}, {490, 871},
			{492, 870}, {493, 869}, {495, 868}, {496, 867}, {498, 866}, {499, 866}, {501, 865}, {503, 864},
			{504, 863}, {506, 862}, {507, 861}, {509, 860}, {510, 859}, {512, 858}, {513, 858}, {515, 857},
			{516, 856}, {518, 855}, {519, 854}, {521, 853}, {522, 852}, {523, 851}, {525, 850}, {526, 849},
			{528, 848}, {529, 848}, {531, 847}, {532, 846}, {534, 845}, {535, 844}, {537, 843}, {538, 842},
			{540, 841}, {541, 840}, {543, 839}, {544, 838}, {546, 837}, {547, 836}, {549, 835}, {550, 834},
			{551, 833}, {553, 832}, {554, 831}, {556, 830}, {557, 830}, {559, 829}, {560, 828}, {562, 827},
			{563, 826}, {564, 825}, {566, 824}, {567, 823}, {569, 822}, {570, 821}, {572, 820}, {573, 819},
			{575, 818}, {576, 817}, {577, 816}, {579, 815}, {580, 814}, {582, 813}, {583, 812}, {584, 811},
			{586, 810}, {587, 809}, {589, 807}, {590, 806}, {592, 805}, {593, 804}, {594, 803}, {596, 802},
			{597, 801}, {599, 800}, {600, 799}, {601, 798}, {603, 797}, {604, 796}, {605, 795}, {607, 794},
			{608, 793}, {610, 792}, {611, 791}, {612, 790}, {614, 789}, {615, 788}, {617, 786}, {618, 785},
			{619, 784}, {621, 783}, {622, 782}, {623, 781}, {625, 780}, {626, 779}, {627, 778}, {629, 777},
			{630, 776}, {632, 774}, {633, 773}, {634, 772}, {636, 771}, {637, 770}, {638, 769}, {640, 768},
			{641, 767}, {642, 766}, {644, 764}, {645, 763}, {646, 762}, {648, 761}, {649, 760}, {650, 759},
			{652, 758}, {653, 756}, {654, 755}, {656, 754}, {657, 753}, {658, 752}, {660, 751}, {661, 750},
			{662, 748}, {663, 747}, {665, 746}, {666, 745}, {667, 744}, {669, 743}, {670, 741}, {671, 740},
			{673, 739}, {674, 738}, {675, 737}, {676, 736}, {678, 734}, {679, 733}, {680, 732}, {681, 731},
			{683, 730}, {684, 728}, {685, 727}, {687, 726}, {688, 725}, {689, 724}, {690, 722}, {692, 721},
			{693, 720}, {694, 719}, {695, 718}, {697, 716}, {698, 715}, {699, 714}, {700, 713}, {702, 712},
			{703, 710}, {704, 709}, {705, 708}, {707, 707}, {708, 705}, {709, 704}, {710, 703}, {712, 702},
			{713, 700}, {714, 699}, {715, 698}, {716, 697}, {718, 695}, {719, 694}, {720, 693}, {721, 692},
			{722, 690}, {724, 689}, {725, 688}, {726, 687}, {727, 685}, {728, 684}, {730, 683}, {731, 681},
			{732, 680}, {733, 679}, {734, 678}, {736, 676}, {737, 675}, {738, 674}, {739, 673}, {740, 671},
			{741, 670}, {743, 669}, {744, 667}, {745, 666}, {746, 665}, {747, 663}, {748, 662}, {750, 661},
			{751, 660}, {752, 658}, {753, 657}, {754, 656}, {755, 654}, {756, 653}, {758, 652}, {759, 650},
			{760, 649}, {761, 648}, {762, 646}, {763, 645}, {764, 644}, {766, 642}, {767, 641}, {768, 640},
			{769, 638}, {770, 637}, {771, 636}, {772, 634}, {773, 633}, {774, 632}, {776, 630}, {777, 629},
			{778, 627}, {779, 626}, {780, 625}, {781, 623}, {782, 622}, {783, 621}, {784, 619}, {785, 618},
			{786, 617}, {788, 615}, {789, 614}, {790, 612}, {791, 611}, {792, 610}, {793, 608}, {794, 607},
			{795, 605}, {796, 604}, {797, 603}, {798, 601}, {799, 600}, {800, 599}, {801, 597}, {802, 596},
			{803, 594}, {804, 593}, {805, 592}, {806, 590}, {807, 589}, {809, 587}, {810, 586}, {811, 584},
			{812, 583}, {813, 582}, {814, 580}, {815, 579}, {816, 577}, {817, 576}, {818, 575}, {819, 573},
			{820, 572}, {821, 570}, {822, 569}, {823, 567}, {824, 566}, {825, 564}, {826, 563}, {827, 562},
			{828, 560}, {829, 559}, {830, 557}, {830, 556}, {831, 554}, {832, 553}, {833, 551}, {834, 550},
			{835, 549}, {836, 547}, {837, 546}, {838, 544}, {839, 543}, {840, 541}, {841, 540}, {842, 538},
			{843, 537}, {844, 535}, {845, 534}, {846, 532}, {847, 531}, {848, 529}, {848, 528}, {849, 526},
			{850, 525}, {851, 523}, {852, 522}, {853, 521}, {854, 519}, {855, 518}, {856, 516}, {857, 515},
			{858, 513}, {858, 512}, {859, 510}, {860, 509}, {861, 507}, {862, 506}, {863, 504}, {864, 503},
			{865, 501}, {866, 500}, {866, 498}, {867, 496}, {868, 495}, {869, 493}, {870, 492}, {871, 490},
			{872, 489}, {872, 487}, {873, 486}, {874, 484}, {875, 483}, {876, 481}, {877, 480}, {877, 478},
			{878, 477}, {879, 475}, {880, 474}, {881, 472}, {882, 471}, {882, 469}, {883, 467}, {884, 466},
			{885, 464}, {886, 463}, {887, 461}, {887, 460}, {888, 458}, {889, 457}, {890, 455}, {891, 453},
			{891, 452}, {892, 450}, {893, 449}, {894, 447}, {894, 446}, {895, 444}, {896, 443}, {897, 441},
			{898, 439}, {898, 438}, {899, 436}, {900, 435}, {901, 433}, {901, 432}, {902, 430}, {903, 428},
			{904, 427}, {904, 425}, {905, 424}, {906, 422}, {907, 421}, {907, 419}, {908, 417}, {909, 416},
			{909, 414}, {910, 413}, {911, 411}, {912, 409}, {912, 408}, {913, 406}, {914, 405}, {914, 403},
			{915, 401}, {916, 400}, {917, 398}, {917, 397}, {918, 395}, {919, 393}, {919, 392}, {920, 390},
			{921, 389}, {921, 387}, {922, 385}, {923, 384}, {923, 382}, {924, 381}, {925, 379}, {925, 377},
			{926, 376}, {927, 374}, {927, 372}, {928, 371}, {929, 369}, {929, 368}, {930, 366}, {931, 364},
			{931, 363}, {932, 361}, {932, 359}, {933, 358}, {934, 356}, {934, 355}, {935, 353}, {936, 351},
			{936, 350}, {937, 348}, {937, 346}, {938, 345}, {939, 343}, {939, 342}, {940, 340}, {940, 338},
			{941, 337}, {942, 335}, {942, 333}, {943, 332}, {943, 330}, {944, 328}, {944, 327}, {945, 325},
			{946, 323}, {946, 322}, {947, 320}, {947, 318}, {948, 317}, {948, 315}, {949, 313}, {949, 312},
			{950, 310}, {951, 309}, {951, 307}, {952, 305}, {952, 304}, {953, 302}, {953, 300}, {954, 299},
			{954, 297}, {955, 295}, {955, 294}, {956, 292}, {956, 290}, {957, 289}, {957, 287}, {958, 285},
			{958, 284}, {959, 282}, {959, 280}, {960, 278}, {960, 277}, {961, 275}, {961, 273}, {962, 272},
			{962, 270}, {963, 268}, {963, 267}, {964, 265}, {964, 263}, {965, 262}, {965, 260}, {965, 258},
			{966, 257}, {966, 255}, {967, 253}, {967, 252}, {968, 250}, {968, 248}, {969, 246}, {969, 245},
			{969, 243}, {970, 241}, {970, 240}, {971, 238}, {971, 236}, {971, 235}, {972, 233}, {972, 231},
			{973, 230}, {973, 228}, {973, 226}, {974, 224}, {974, 223}, {975, 221}, {975, 219}, {975, 218},
			{976, 216}, {976, 214}, {977, 213}, {977, 211}, {977, 209}, {978, 207}, {978, 206}, {978, 204},
			{979, 202}, {979, 201}, {979, 199}, {980, 197}, {980, 195}, {980, 194}, {981, 192}, {981, 190},
			{981, 189}, {982, 187}, {982, 185}, {982, 183}, {983, 182}, {983, 180}, {983, 178}, {984, 177},
			{984, 175}, {984, 173}, {985, 171}, {985, 170}, {985, 168}, {985, 166}, {986, 165}, {986, 163},
			{986, 161}, {987, 159}, {987, 158}, {987, 156}, {987, 154}, {988, 152}, {988, 151}, {988, 149},
			{989, 147}, {989, 146}, {989, 144}, {989, 142}, {990, 140}, {990, 139}, {990, 137}, {990, 135},
			{990, 133}, {991, 132}, {991, 130}, {991, 128}, {991, 127}, {992, 125}, {992, 123}, {992, 121},
			{992, 120}, {992, 118}, {993, 116}, {993, 114}, {993, 113}, {993, 111}, {993, 109}, {994, 107},
			{994, 106}, {994, 104}, {994, 102}, {994, 101}, {995, 99}, {995, 97}, {995, 95}, {995, 94}, {995, 92},
			{995, 90}, {996, 88}, {996, 87}, {996, 85}, {996, 83}, {996, 81}, {996, 80}, {996, 78}, {997, 76},
			{997, 74}, {997, 73}, {997, 71}, {997, 69}, {997, 68}, {997, 66}, {997, 64}, {998, 62}, {998, 61},
			{998, 59}, {998, 57}, {998, 55}, {998, 54}, {998, 52}, {998, 50}, {998, 48}, {998, 47}, {998, 45},
			{999, 43}, {999, 41}, {999, 40}, {999, 38}, {999, 36}, {999, 34}, {999, 33}, {999, 31}, {999, 29},
			{999, 27}, {999, 26}, {999, 24}, {999, 22}, {999, 20}, {999, 19}, {999, 17}, {999, 15}, {999, 13},
			{999, 12}, {999, 10}, {999, 8}, {999, 6}, {999, 5}, {999, 3}, {999, 1}, {1000, 0}};
	/**
	 * Never decreases from 0 to 1000. Its opening values match the first column of angleTable (0,
	 * 1, 3, 5, 6, 8, ...) but later drift from it, for instance 126 here where angleTable has 125.
	 */
    /**
     * Ascending thresholds scaled by 1000, searched by computeAngle; indices 0 to 450 are read, so
     * at least 451 entries are needed.
     */
	private final int[] tangentTable={0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 19, 20, 22, 24, 26, 27, 29, 31, 33, 34, 36, 38, 40, 41, 43,
			45, 47, 48, 50, 52, 54, 55, 57, 59, 61, 62, 64, 66, 68, 69, 71, 73, 74, 76, 78, 80, 81, 83, 85, 87, 88,
			90, 92, 94, 95, 97, 99, 101, 102, 104, 106, 107, 109, 111, 113, 114, 116, 118, 120, 121, 123, 126, 128,
			129, 131, 133, 134, 136, 138, 140, 141, 143, 145, 147, 148, 150, 152, 153, 156, 158, 160, 161, 163, 165,
			167, 168, 170, 172, 173, 175, 177, 179, 181, 183, 185, 186, 188, 190, 192, 193, 195, 197, 198, 201, 203,
			205, 206, 208, 210, 211, 213, 215, 218, 219, 221, 223, 224, 226, 228, 229, 232, 234, 236, 237, 239, 242,
			243, 245, 247, 248, 250, 252, 253, 256, 258, 260, 261, 263, 266, 267, 269, 271, 272, 274, 277, 278, 280,
			282, 284, 286, 288, 289, 291, 294, 296, 297, 299, 301, 303, 305, 307, 308, 311, 313, 314, 316, 319, 320,
			322, 324, 326, 328, 329, 332, 334, 335, 337, 340, 341, 343, 346, 347, 349, 352, 353, 355, 358, 359, 361,
			364, 365, 367, 369, 371, 373, 375, 377, 380, 381, 383, 385, 387, 389, 390, 393, 396, 397, 399, 401, 403,
			406, 407, 409, 412, 413, 416, 417, 420, 422, 423, 426, 427, 430, 432, 434, 436, 438, 440, 443, 444, 447,
			448, 451, 453, 455, 457, 459, 461, 464, 465, 468, 470, 472, 473, 476, 479, 480, 483, 484, 487, 488, 491,
			494, 496, 498, 500, 502, 504, 507, 508, 511, 514, 515, 518, 519, 522, 524, 527, 528, 531, 534, 535, 538,
			540, 543, 545, 547, 549, 552, 553, 556, 558, 560, 562, 565, 567, 570, 572, 575, 576, 579, 582, 584, 587,
			588, 591, 593, 596, 597, 600, 602, 605, 607, 610, 612, 614, 617, 619, 622, 623, 626, 628, 631, 633, 637,
			638, 642, 644, 647, 649, 652, 654, 657, 659, 661, 664, 666, 669, 671, 674, 676, 679, 681, 683, 686, 688,
			692, 694, 697, 699, 702, 705, 707, 710, 712, 715, 717, 720, 723, 725, 729, 732, 735, 737, 739, 743, 745,
			748, 750, 753, 756, 758, 761, 764, 766, 770, 772, 774, 778, 780, 784, 787, 789, 793, 795, 797, 801, 803,
			805, 809, 811, 816, 818, 821, 824, 827, 829, 833, 835, 838, 842, 845, 847, 851, 853, 856, 860, 863, 866,
			870, 872, 875, 878, 881, 885, 887, 891, 893, 896, 900, 904, 906, 910, 913, 915, 918, 923, 926, 928, 931,
			935, 939, 942, 946, 948, 951, 955, 959, 962, 965, 967, 973, 976, 978, 981, 985, 990, 992, 995, 1000};
	/**
	 * Eleven rows of three strings: a name, a description with exactly one \n that splits it into
	 * two lines, and a two-letter code. The row count matches teamStats and teamColors.
	 */
	final String[][] teamProfiles={{"モンゴル","カーリングはまだまだの国。\n楽に勝てる相手だ！","Mo"},
			{"ブラジル","サッカーでは最強国だが、\nカーリングはまだまだだ！","Br"},
			{"アメリカ合衆国","底力は最大で、それ以外は！\n最低と言う極端な相手だ！","Us"},
			{"ギリシャ","方向と強さの精度には注意！\nそれ以外の能力は高くない！","Gr"},
			{"ポーランド","そこそこの能力を持つが、\n特に戦術の高さに注意！","Pl"},
			{"オランダ","能力は並程度だが、\n底力には注意が必要だ！","Nl"},
			{"ロシア","荒削りな部分もあるが\n能力はバランスが取れてる！","Rs"},
			{"ドイツ","曲げるショットが得意だが、\n底力に弱点あり！"	,"De"},
			{"スウェーデン","カーリング強豪国の一つ。\n正確なショットが脅威！","Se"},
			{"カナダ","カーリング世界最強国。\n全てにおいて高い能力を誇る！","Ca"},
			{"神様","全ての能力がSSS級！\n勝つのは非常に困難だ！","Km"}};

	/**
	 * Six rows of {name, description}, one per ability; each description has one \n, giving two
	 * lines when split on it.
	 */
	final String[][] descriptions={
			{"方向精度","上げると、投げ出す方向の\n精度が向上します。"},
			{"強さ精度","上げると、投げ出す強さの\n精度が向上します。"},
			{"回転精度","上げると、回転(曲げる)の\n精度が向上します。"},
			{"限界向上","上げると、より強く・大きく回転\n出来るようになります。"},
			{"スキル","上げると、様々なスキルを\n習得します。"},
			{"体力","上げると、最大体力がより\n多くなります。"}
		};

	/**
	 * Stays null on API levels below 5, since the constructor creates it only behind the version
	 * check, so any read has to allow for null.
	 */
	private TouchTracker touchTracker;

	/**
	 * Java runs super first, then the field initializers, then the rest of this body, so every
	 * array and table above already exists when the holder and touch tracker are set up.
	 */
	public CurlingView(Context context) {
		super(context);
		appContext=context;
		// The holder is fetched before addCallback so the callback lands on the holder this view
		// keeps; without it the surface lifecycle calls would not reach this object.
		surfaceHolder=getHolder();
		surfaceHolder.addCallback(this);
		// setFocusable lets the view take focus so key events reach it; setFocusableInTouchMode
		// keeps that focus possible after the user touches the screen, where Android otherwise
		// withholds focus from views that are not touch-focusable.
		setFocusable(true);
		setFocusableInTouchMode(true);
		// multi-touch tracking is only available from API level 5
		if (sdkVersion>=Build.VERSION_CODES.ECLAIR) {
			// The only place touchTracker is assigned, so on older API levels it keeps its default
			// null.
			touchTracker=new TouchTracker();
		}
	}

	/*
	 * Runs the game screen of a curling match: key handlers for each screen change shared state, and
	 * the draw methods render that state afterwards. Per-stone data sits in parallel arrays of 17
	 * slots, and slot 0 is always the stone being thrown. Positions are stored in thousandths (divide
	 * by 1000 for field units), speed is stored in hundredths (divide by 100 for display), and spin is
	 * shown in thousands. In aim mode, handlers that change speed or spin first save the old values,
	 * so the stamina penalty applied at the end uses the pre-change figures.
	 */


	/**
	 * Slot 0 is the stone in play, so startFirstEnd sets this to 1 before any stone is on the
	 * sheet.
	 */
    /**
     * Number of leading slots in the 17-slot stone arrays that are drawn and ranked.
     */
	private int stoneCount;
	private int activeStone;
	private int aimX;
	private int aimY;
	private int activeTeam;
	private int cameraX;
	private int aiCounter;
	private boolean choosingTeam;
    /**
     * Bit 4 flips the sliding thrower between sprite rows 0 and 66 every four frames; values under
     * 120 show the guide in vs mode state 25.
     */
	private int animFrame;
	private int optionIndex;
	private int opponentTeam;
	private int tickCount;
	private int waitCount;
	private boolean okPressed;
	private boolean dragging;
	private boolean humanThrow;
	private boolean isVersus;
	private boolean chessMode;
	private boolean ended;
	private int frameNumber;
	private int endNumber;
	private int ingameMenuCursor;
	private int cursorCol;
	private int powerLimit;
	private int savedSpin;
	private boolean showPrediction;
	private boolean checkingStones;
	private boolean scrolling;
	private boolean skipToEnd;
	private boolean aimMode;
	private boolean clockVisible;
	private int cooldown;
	private int animTimer;
	private boolean animating;
	private int stamina;
	private int staminaCost;
	private boolean playerThrowsFirst;
	private boolean firstThrowerTurn;
	private int idleTime;
	Sprite playerEmblem;
	private boolean redrawAfterEvent;
	Sprite rinkImage;
	Sprite arrowUpImage;
	Sprite arrowUp2Image;
	Sprite aimSprite;
	Sprite arrowSprite2;
	Sprite opponentImage;
	Sprite stoneIcons;
	/**
	 * Both overlays start as null.
	 */
	Overlay hitPlayer3 = null;
    /**
     * Null unless assigned elsewhere. exitApp stops it only when it is non-null.
     */
	Overlay bgmPlayer = null;
	/**
	 * Positions in fixed point: checks divide by 1000 for sheet units and by 100 for collision
	 * distance.
	 */
	/**
	 * Per-stone tables sized 17 and indexed by stone number. updateSlider divides stoneY[0] by
	 * 1000, so positions are stored at 1000 times the scale the slider uses.
	 */
    /**
     * Per-stone arrays with 17 slots, where slot 0 is the stone being thrown. Positions are in
     * thousandths of a screen pixel (stoneX / 1000 + 80 gives the screen column), speed is in
     * hundredths of a level, and spin is in thousandths.
     */
	/**
	 * Positions are in thousandths of a board unit; the helpers divide by 1000 before comparing
	 * against lane and house limits.
	 */
	/**
	 * Each per-stone array has 17 slots, but the saved record keeps position, spin and team only
	 * for indices 0 to 15, and speed, angle and curl only for index 0.
	 */
    /**
     * Slot 0 is the stone that the thrower sprite follows. Example: stoneX 0, stoneY 1000000 draws
     * the stone centred at (100, 100 - scrollY).
     */
   /**
    * Per-stone arrays hold 17 slots, but simulateStones saves positions into 16-entry arrays, so
    * stoneCount must not exceed 16 there.
    */
    /**
     * The stone arrays hold one entry per stone, up to stoneCount. Coordinates are kept scaled by
     * 1000, and every distance test divides by 1000 before squaring.
     */
		/**
		 * Stone coordinates are kept scaled by 1000; isInHouse divides by 1000 before comparing.
		 */
	private int[] stoneX = new int[17];
	private int[] stoneY = new int[17];
	/**
	 * Speeds are in hundredths, so a candidate speed of 46 is stored as 4600.
	 */
	private int[] stoneSpeed = new int[17];
	/**
	 * Headings are stored at ten times the scale that velocityVector and computeAngle use, hence
	 * the /10 and *10 around those calls.
	 */
	private int[] stoneAngle = new int[17];
	private int[] stoneSpin = new int[17];
    /**
     * Has 17 slots, like the arrays below, because removeOutOfBounds shifts up to 16 stones into
     * indices 1..16.
     */
	private int[] scoreTable = new int[17];
	private int[] entryLimits = new int[17];
	private int[] restY = new int[17];
	/**
	 * Running match totals: index 0 is the player (Japan in versus mode) and index 1 is the
	 * opponent (Canada). processTurn adds each end's points to them.
	 */
	private int[] totalScores = new int[3];
	int[][] descriptionValues;
	String[] captionTexts;
	int screenHeight;

	/**
	 * Builds opponentImage lazily from the teamColors row of opponentTeam, passing columns 1, 2, 0, 3
	 * in that order; handleMenuKey nulls it after changing team so the next call rebuilds it.
	 */
	private void ensureOpponentImage() {
		if (opponentImage == null) {
			opponentImage = createPlayerImage(teamColors[opponentTeam][1], teamColors[opponentTeam][2], teamColors[opponentTeam][0], teamColors[opponentTeam][3]);
		}
	}

	/**
	 * Turns a tap at screen point (x, y) into slot 0's x and speed; for example a tap at (130,
	 * 120) gives stoneX 30000 and speed (100*3/7)*100 = 4200.
	 */
	private void aimAt(int x, int y) {
		int speed = (220 - y) * 3 / 7 * 100;
		// The old speed and spin are kept so that their surcharge can be taken back below before
		// addExcessCost charges the new values.
		int oldSpeed = stoneSpeed[0];
		int oldSpin = stoneSpin[0];
		stoneX[0] = (x - 100) * 1000;
		stoneSpeed[0] = speed;
		clampShot(true);
		if (aimMode) {
			// For example an old speed of 7500 gives back 5, and an old spin of -12000 gives back 6.
			if (oldSpeed > 7000)
				staminaCost -= (oldSpeed - 7000) / 100;
			if ((oldSpin > 0 ? oldSpin : -oldSpin) > 9000)
				staminaCost -= ((oldSpin > 0 ? oldSpin : -oldSpin) - 9000) / 500;
		}
		addExcessCost();
	}

	/**
	 * Integer division truncates toward zero, so a stone at x = -60999 still counts as -60 and
	 * passes the width test.
	 */
	private boolean isGuard(int i) {
		return 808 <= stoneY[i] / 1000 && stoneY[i] / 1000 <= 918
				&& Math.abs(stoneX[i] / 1000) <= 60;
	}

	private void redrawView() {
		showTeamInfo(choosingTeam);
	}


	/**
	 * Only taps in the bottom band (y >= 200) act: right of the stone's screen x by more than 10
	 * sends key 11 (spin +1000 in handleAction), left by more than 10 sends key 9 (spin -1000),
	 * and inside that band sends key 10 (spin reset).
	 */
	private void chooseThrowDirection(int x, int y) {
		if (y >= 200) {
			int stoneColumn = 100 + stoneX[0] / 1000;
			if (stoneColumn + 10 < x)
				triggerKey(11);
			else if (stoneColumn - 10 > x)
				triggerKey(9);
			else
				triggerKey(10);
		}
	}

	private boolean isStoneActive(int i) {
		return isStoneInPlay(i) && stoneY[i] / 1000 <= 978;
	}

	/**
	 * Starts at 500 and scans the other stones in the circle whose x lies within 30 of stone i:
	 * same-team stones add, opposing stones subtract half as much, and from frame 3 any such stone
	 * within 10 of the centre line adds 500.
	 */
	private int guardValue(int i) {
		int value = 500;
		for (int other = 0; other < stoneCount; other++)
			if (isInRange(other) && other != i) {
				int dx = (stoneX[other] - stoneX[i]) / 1000;
				dx = dx <= 0 ? -dx : dx;
				int shortBy = 978 - stoneY[other] / 1000;
				if (dx < 30) {
					if (stoneTeam[other] == stoneTeam[i])
						value += (30 - dx) * 16 + shortBy / 2;
					else
						value -= (30 - dx) * 8 + shortBy / 4;
					int offCentre = stoneX[other] / 1000 <= 0 ? -(stoneX[other] / 1000) : stoneX[other] / 1000;
					if (offCentre < 10 && frameNumber > 2)
						value += 500;
				}
			}

		// For example one same-team stone 10 across at y 958 gives 500 + 320 + 10 = 830, which
		// this step scales to 664.
		value = value * 8 / 10;
		return value;
	}

	// Rates a stone by its distance from the house centre (y = 978).
	private int houseValue(int i) {
		// distSq is the squared distance from the centre point (0, 978), so the base score value
		// falls below zero once distSq exceeds 7569.
		int distSq = stoneX[i] / 1000 * (stoneX[i] / 1000) + (stoneY[i] / 1000 - 978) * (stoneY[i] / 1000 - 978);
		int value = (7569 - distSq) / 50;
		if (distSq < 400)
			value += ((400 - distSq) * 3) / 2;
		int shortBy = 978 - stoneY[i] / 1000;
		shortBy = shortBy > 0 ? shortBy : 0;
		// The bonus for lying short of the centre is cut to a sixth unless the stone is within
		// distance 40; for example a stone at (10, 968) gives distSq = 200, value = 147 + 300 = 447, and a
		// result of 670 + 60 = 730.
		if (distSq >= 1600)
			shortBy /= 6;
		value = value * 15 / 10 + shortBy * 6;
		return value;
	}

	/**
	 * Pads with leading spaces to the given width, so padLeft(7, 3) gives "  7"; a number that is already
	 * wider comes back unchanged.
	 */
	private String padLeft(int value, int width) {
		String s = "" + value;
		for (int padding = width - s.length(); padding-- > 0; s = " " + s)
			;
		return s;
	}

	private void drawHelpText() {
		fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawCenteredScreenText("がちんこカーリング開始！", 12, Color.rgb(255, 255,
				255));
		String s = "";
		s += "            [遊び方]\n\n";
		s += "画面タップで投げ出し位置を調整し、\n";
		s += "決定キーで投げ出しを開始。メーター\n";
		s += "を適当な位置で止めて投球。\n\n";
		s += "画面上下ドラッグや決定キー長押しで、\n";
		s += "狙い投げモードに遷移。狙い投げモード\n";
		s += "時は、投げ出し速度や回転量も設定可能。\n\n";
		s += "十字キーなどでも設定は可能。その他、\n";
		s += "詳細およびルールなどは遊び方参照。\n";
		// With chessMode set, the help text is swapped for the one that describes exact
		// parameter throws.
		if (chessMode) {
			s = "";
			s += "            [遊び方]\n\n";
			s += "画面タップや上下左右キー、回転キーで\n";
			s += "投球パラメーターを調整し、決定キーで\n";
			s += "投球を開始します。\n\n";
			s += "チェスモード時は、パラメーター調整\n";
			s += "したとおりに投球されます。成長やアク\n";
			s += "ション性要素はなく、氷上のチェスト称\n";
			s += "されるカーリングのカーリングの戦略を\n";
			s += "楽しむのに向いています。\n\n";
			s += "目安として、速度46がハウス中心で\n";
			s += "止まる速度です。\n";
		}
		drawCenteredScreenText(s, 36, Color.rgb(255, 255, 255));
	}


	private boolean isStoneOnBoard(int i) {
		return isInRange(stoneX[i], stoneY[i]);
	}

	private void refreshView() {
		drawSheet(true);
	}

	private boolean isRestingStone(int i) {
		return isInRange(entryLimits[i], restY[i]);
	}

	private void drawBackground() {
		// Draws 18 one-pixel rows fading from (80, 80, 160) at the top to (4, 4, 8) on row 17.
		for (int i = 0; i < 18; i++)
			fillRect(0, i, 200, 1, Color.rgb((18 - i) * 80 / 18,
					(18 - i) * 80 / 18, (18 - i) * 160 / 18));

	}

	private void drawScoreboard() {
		drawBackground();
		canvas.drawImage(playerEmblem, 4, 4);
		drawOutlinedText(padLeft(totalScores[0],
				2), 24, 3, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		canvas.drawImage(teamEmblems[opponentTeam], 40, 4);
		drawOutlinedText(padLeft(totalScores[1],
				2), 60, 3, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		// The frame count is capped at 8, both in this label and in the markers drawn below.
		drawOutlinedText("E" + endNumber + " F" + (frameNumber < 8 ? frameNumber : 8), 84,
				3, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		int x = 122;
		// Each frame takes a 7-pixel-wide column from x = 122. Earlier frames use the tiles at
		// (0,0) and (0,7); the current frame's tiles depend on the combination of firstThrowerTurn and
		// playerThrowsFirst.
		for (int frame = 1; frame <= (frameNumber < 8 ? frameNumber : 8); frame++) {
			if (frame < frameNumber) {
				canvas.drawImageRegion(stoneIcons, x, 2, 0, 0, 7, 7);
				canvas.drawImageRegion(stoneIcons, x, 9, 0, 7, 7, 7);
			} else {
				if (firstThrowerTurn && playerThrowsFirst)
					canvas.drawImageRegion(stoneIcons, x, 2, 8, 0, 7, 7);
				if (!firstThrowerTurn && playerThrowsFirst)
					canvas.drawImageRegion(stoneIcons, x, 2, 0, 0, 7, 7);
				if (!firstThrowerTurn && !playerThrowsFirst)
					canvas.drawImageRegion(stoneIcons, x, 2, 8, 0, 7, 7);
				if (firstThrowerTurn && !playerThrowsFirst)
					canvas.drawImageRegion(stoneIcons, x, 9, 8, 7, 7, 7);
				if (!firstThrowerTurn && playerThrowsFirst)
					canvas.drawImageRegion(stoneIcons, x, 9, 8, 7, 7, 7);
				if (!firstThrowerTurn && !playerThrowsFirst)
					canvas.drawImageRegion(stoneIcons, x, 9, 0, 7, 7, 7);
			}
			x += 7;
		}

		if (frameNumber <= 8)
			drawOutlinedText(firstThrowerTurn ? "先" : "後", 184, 3, Color.rgb(255,
					255, 255), Color.rgb(0, 0, 0));
	}

	private void drawStaminaPanel() {
		// Hidden in versus, in chess mode and while dragging; the cost figure turns red once
		// staminaCost exceeds stamina.
		if (!isVersus && !chessMode && !dragging) {
			drawBorderedBox(0, 18, 62, 39, Color.rgb(204, 204, 204), Color
					.rgb(85, 85, 85), Color.rgb(34, 34, 34));
			fillRect(34, 22, 23, 14, Color.rgb(0, 0, 0));
			drawOutlinedText(padLeft(stamina, 3), 37, 23, Color.rgb(255, 255,
					255), Color.rgb(0, 0, 0));
			drawOutlinedText("体力", 7, 23, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			fillRect(34, 39, 23, 14, Color.rgb(0, 0, 0));
			drawOutlinedText(padLeft(staminaCost, 3), 37, 40, staminaCost > stamina ? Color.rgb(255, 0, 0)
					: Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			drawOutlinedText("消費", 7, 40, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
	}

	private void resetStone(int team) {
		stoneX[0] = 0;
		stoneY[0] = 0;
		stoneAngle[0] = 0;
		scoreTable[0] = 0;
		stoneTeam[0] = team;
		activeStone = 0;
		// Team 0, and every team in versus, is flagged as a human throw.
		humanThrow = team == 0 || isVersus;
		if (isVersus)
			ended = playerThrowsFirst != firstThrowerTurn;
		// Versus always starts from the centre with speed 5000 and no spin, while team 0 in single
		// play gets its saved x, speed and spin back. For team 1 outside versus, only x is reset
		// and the previous speed and spin stay.
		if (isVersus) {
			stoneX[0] = 0;
			stoneSpeed[0] = 5000;
			stoneSpin[0] = 0;
		} else if (team == 0) {
			stoneX[0] = savedX;
			stoneSpeed[0] = savedSpeed;
			stoneSpin[0] = savedSpin;
			prepareTurn();
		}
	}

	private void drawSpeedPanel() {
		if (!dragging) {
			// On screen state 25 the panel shows throwSpeed and throwSpin instead of slot 0; for example a
			// speed of 4600 shows as " 46".
			int speed = screenState == 25 ? throwSpeed : stoneSpeed[0];
			int spin = screenState == 25 ? throwSpin : stoneSpin[0];
			drawBorderedBox(138, 18, 62, 39, Color.rgb(204, 204, 204), Color
					.rgb(85, 85, 85), Color.rgb(34, 34, 34));
			fillRect(144, 22, 23, 14, Color.rgb(0, 0, 0));
			drawOutlinedText(padLeft(speed / 100, 3), 147, 23, Color.rgb(255, 255,
					255), Color.rgb(0, 0, 0));
			drawOutlinedText("速度", 171, 23, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			fillRect(144, 39, 23, 14, Color.rgb(0, 0, 0));
			drawOutlinedText(padLeft(spin / 1000, 3), 147, 40, Color.rgb(255, 255, 255), Color
					.rgb(0, 0, 0));
			drawOutlinedText("回転", 171, 40, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
	}

	private void handleMenuKey(int key) {
		switch (key) {
			// Starts a match. playerThrowsFirst comes from a 50% roll, or is forced true in versus, and
			// decides whether team 0 throws first with the menu shown or team 1 opens with
			// computeAiShot.
			case 1:
				setHeaderLabels("", "");
				showTutorialOnce(0);
				showTutorialOnce(1);
				playerThrowsFirst = rollChance(50) || isVersus;
				stoneCount = 0;
				resetMatch();
				resetEnd();
				choosingTeam = false;
				if (isVersus)
					showMessage("日本が先攻です。");
				else
					showMessage("コイントスの結果\n"
							+ (playerThrowsFirst ? "あなたが先攻です。" : "あなたは後攻です。"));
				if (playerThrowsFirst) {
					resetStone(0);
					showShotMenu();
				} else {
					resetStone(1);
					computeAiShot();
					idleTime = 0;
					redrawAfterEvent = false;
				}
				break;
			case 4:
			case 5:
				// The guard that stageFlags[1] has bit 0 set ensures the wrap-around search below
				// finds an entry, so the do-while loops always end; indices cycle through 0 to 10.
				if (choosingTeam && (stageFlags[1] & 1) != 0) {
					switch (key) {
						case 4:
							do
								opponentTeam = opponentTeam <= 0 ? 10 : opponentTeam - 1;
							while ((stageFlags[opponentTeam] & 1) == 0);
							break;

						case 5:
							do
								opponentTeam = opponentTeam < 10 ? opponentTeam + 1 : 0;
							while ((stageFlags[opponentTeam] & 1) == 0);
							break;

						default:
							break;
					}
					opponentImage = null;
				}
				break;
			case 7:
				if (choosingTeam)
					screenState = 19;
				break;

			default:
				break;
		}
	}

	private void drawAimMarker() {
		int x = 100 + stoneX[0] / 1000;
		// This inverts aimAt's mapping from tap to speed: 4200 gives 240 - 98 - 20 = 122.
		int markerY = 240 - (stoneSpeed[0] / 100) * 7 / 3 - 20;
		if (aimMode || chessMode) {
			canvas.drawImage(arrowUp2Image, x - 20, 20);
			canvas.drawImage(aimSprite, x - 6, markerY);
		} else {
			canvas.drawImage(arrowUpImage, x - 5, 20);
		}
	}

	private void handleAction(int key) {
		// The pre-change speed and spin are saved so that their surcharge can be taken back at the
		// end of this method.
		int oldSpeed = stoneSpeed[0];
		int oldSpin = stoneSpin[0];
		if (checkingStones)
			switch (key) {
				case 1:
					checkingStones = false;
					clockVisible = false;
					showShotMenu();
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					redrawAfterEvent = false;
					break;

				default:
					break;
			}
		else
			switch (key) {
				case 1:
					if (chessMode) {
						setHeaderLabels("", "");
						launchStone();
					} else {
						okPressed = true;
						redrawAfterEvent = false;
					}
					break;

				case 2:
				case 3:
					if (aimMode || chessMode) {
						switch (key) {
							case 2:
								stoneSpeed[0] += 100;
								break;

							case 3:
								// Lowering stops at 1600, so the speed cannot fall below 1600 this
								// way.
								if (stoneSpeed[0] > 1600)
									stoneSpeed[0] -= 100;
								break;

							default:
								break;
						}
						break;
					}
					// Outside aim mode, keys 2 and 3 switch aim mode on instead of changing speed;
					// cooldown 50 keeps the mode title visible in drawFrame.
					cooldown = 50;
					aimMode = true;
					updateMenu();
					break;

				case 4:
				case 5:
					redrawAfterEvent = false;
					break;

				default:
					break;
			}
		switch (key) {
			case 6:
				checkingStones = !checkingStones;
				clockVisible = false;
				showShotMenu();
				break;
			case 7:
				ingameMenuCursor = 0;
				screenState = 28;
				break;

			case 8:
				if (!chessMode) {
					cooldown = 50;
					aimMode = !aimMode;
					updateMenu();
				}
				break;

			case 13:
			case 14:
			case 16:
			// Keys 13, 14, 16 and 17 pick preset slots 0 to 3.
			case 17: {
				int slot;
				switch (key) {
					case 13:
						slot = 0;
						break;
					case 14:
						slot = 1;
						break;
					case 16:
						slot = 2;
						break;
					case 17:
						slot = 3;
						break;
					default:
						slot = 0;
						break;
				}
				// a preset of 120 toggles the end request instead of setting the speed
				if (shortcutSettings[slot] == 120) {
					if (checkingStones) {
						checkingStones = false;
						clockVisible = false;
						showShotMenu();
						break;
					}
					checkingStones = true;
					clockVisible = true;
					break;
				}
			}
			// fall through
			case 9:
			case 10:
			case 11:
				// Preset keys reach this switch by falling through, and in aim mode set the speed
				// to the preset times 100. Outside aim mode, presets and spin keys only switch aim
				// mode on.
				if (aimMode || chessMode) {
					switch (key) {
						case 9:
							stoneSpin[0] -= 1000;
							animating = true;
							animTimer = 20;
							break;

						case 10:
							stoneSpin[0] = 0;
							animating = true;
							animTimer = 20;
							break;

						case 11:
							stoneSpin[0] += 1000;
							animating = true;
							animTimer = 20;
							break;

						case 13:
							stoneSpeed[0] = shortcutSettings[0] * 100;
							break;

						case 14:
							stoneSpeed[0] = shortcutSettings[1] * 100;
							break;

						case 16:
							stoneSpeed[0] = shortcutSettings[2] * 100;
							break;

						case 17:
							stoneSpeed[0] = shortcutSettings[3] * 100;
							break;

						default:
							break;
					}
				} else {
					cooldown = 50;
					aimMode = true;
					updateMenu();
				}
				break;

			case 18:
				if (!chessMode) {
					// In versus this returns early, so the clampShot call, the stamina penalty
					// and addExcessCost below are skipped.
					if (isVersus) {
						beginFrame();
						showMessage("この機能は、対人モードでは\n使用出来ません！");
						endFrame();
						waitForDismiss();
						showShotMenu();
						return;
					}
					openSkillMenu();
				}
				break;

			case 19:
				setHeaderLabels("", "");
				saveAndNotify();
				showShotMenu();
				break;

			default:
				break;
		}
		clampShot(true);
		if (aimMode) {
			if (oldSpeed > 7000)
				staminaCost -= (oldSpeed - 7000) / 100;
			if ((oldSpin > 0 ? oldSpin : -oldSpin) > 9000)
				staminaCost -= ((oldSpin > 0 ? oldSpin : -oldSpin) - 9000) / 500;
		}
		addExcessCost();
	}

	private void drawFrame() {
		// The field flag is false while the stone check or scrolling is active.
		drawSheet(!checkingStones && !scrolling);
		if (checkingStones)
			canvas.drawImage(arrowUpDownImage, 4, 4);
		// The throw marker and panels appear only when playerThrowsFirst equals firstThrowerTurn, or in versus;
		// the panels also stay up during a spin animation, even when otherwise suppressed.
		if (playerThrowsFirst == firstThrowerTurn || isVersus) {
			drawAimMarker();
			if (!checkingStones && !scrolling || animating) {
				drawStaminaPanel();
				if (aimMode || chessMode)
					drawSpeedPanel();
			}
		}
		// cooldown is set to 50 whenever aim mode is toggled, so this title stays visible for as
		// long as it is positive.
		if (cooldown > 0) {
			String s = aimMode ? "ON" : "OFF";
			drawCenteredText("狙い投げモード：" + s);
		}
	}

	private void handleStartKey(int key) {
		switch (key) {
			case 1:
				setFastForward(true);
				break;

			case 7:
				if (activeTeam == 1)
					showShotMenu();
				break;

			default:
				break;
		}
	}

	private void handleCancelKey(int key) {
		switch (key) {
			case 7:
				// Acts only when the selected team's stageFlags entry has bit 2 set, or in versus;
				// redrawAfterEvent is cleared whatever the key.
				if ((stageFlags[opponentTeam] & 4) != 0 || isVersus) {
					skipToEnd = true;
					setHeaderLabels("", "");
				}
				break;

			default:
				break;
		}
		redrawAfterEvent = false;
	}

	private boolean[] getEnabledSkills() {
		boolean enabled[] = new boolean[11];
		// Position i in the list maps to skill idx through findSetBit. A skill is enabled while
		// not yet unlocked, skills 2 and 3 exclude each other, and unlocking 7 disables 2 to 6.
		// Skill 8 stays enabled until 9 is unlocked, and 9 is always enabled. Entries beyond
		// countSkills() stay false.
		for (int i = 0; i < countSkills(); i++) {
			int idx = findSetBit(i);
			enabled[i] = !skillActive[idx];
			switch (idx) {
				case 2:
					if (skillActive[3])
						enabled[i] = false;
					break;
				case 3:
					if (skillActive[2])
						enabled[i] = false;
					break;
				default:
					break;
			}
			switch (idx) {
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					if (skillActive[7])
						enabled[i] = false;
					break;
				case 8:
					if (!skillActive[9])
						enabled[i] = true;
					break;
				case 9:
					enabled[i] = true;
					break;
				case 10:
					enabled[i] = !skillActive[idx];
					break;
				default:
					break;
			}
		}

		return enabled;
	}

	/**
	 * Counts the set bits among the low 11 bits of unlockedSkills; for example 0b1011 gives 3.
	 */
	private int countSkills() {
		int count = 0;
		for (int i = 0; i < 11; i++)
			if ((unlockedSkills & (1 << i)) != 0)
				count++;

		return count;
	}

	private void handleSelectKey(int key) {
		switch (key) {
			case 1:
				showShotMenu();
				break;
			case 7:
				showShotMenu();
				break;
		}
	}

	private void showSkillMenu() {
		setHeaderLabels("", "戻る");
		// names has one entry per achieved skill, while prices is sized for all 11.
		String names[] = new String[countSkills()];
		String prices[] = new String[11];
		for (int i = 0; i < countSkills(); i++) {
			int idx = findSetBit(i);
			names[i] = skillNames[idx][0];
			prices[i] = skillCosts[idx][0] + "";
			// The toggle labels are chosen by skill index idx; once the skill is unlocked, its
			// text shows the on or off state from showPrediction.
			switch (idx) {
				case 8:
					if (skillActive[idx] && !skillActive[9]) {
						names[i] = showPrediction ? "通常予測表示入" : "通常予測表示切";
					}
					break;
				case 9:
					if (skillActive[idx])
						names[i] = showPrediction ? "全予測表示入" : "全予測表示切";
					break;
			}
		}

		drawMessageWindow("スキル - 消費体力", "", 20, 8);
		drawSkillMenu(names, prices, 40, 32, 120, cursorCol);
		// The footer shows the second text column of the skill under cursorCol.
		drawCenteredText(skillNames[findSetBit(cursorCol)][1], 198);
	}

	/*
	 * Runs a curling game on a SurfaceView. Every stone lives at the same index across fixed arrays of
	 * 17 slots, and slot 0 is treated as the stone being thrown or measured. processFrame sends each
	 * frame to the aim screen (21), the throw screen (24) or the physics loop (25). startNewGame and
	 * startTurn reset the shared flags before showShotMenu switches to screen 21. evaluateBoard scores
	 * layouts for the computer, and the simulating, fastForward and autoPlay flags mute sound and
	 * counters during those trial runs. The button helpers append entries to parallel arrays indexed
	 * by buttonCount, which a touch lookup then reads.
	 */
	public int resultCode;
	private int cursorPosition;
	private int collisionCount;
	private int scrollOffset;
	private int messageTimer;
   /**
    * Substep count at which simulateStones first saw a bounce; set there only while it is still 0.
    */
	private int firstHitStep;
	private int throwPower;
	private boolean menuActive;
	private int roundScore;
	private int throwCount;
	private int turnLimit;
	private int frameCount;
	private boolean playerShot;
	private boolean gameEnded;
	private int shotNumber;
	private int sweepCount;
	private boolean autoPlay;
	private boolean autoPlayOption;
	private boolean simulating;
	private boolean shotReleased;
	private boolean fastForward;
	private boolean foulCommitted;
	private boolean measuringShot;
	private boolean sweeping;
	private int turnTimer;
	private boolean stopped;
	private int baseStat;
	private int shotLoad;
	private boolean playerTeamFlag;
	private boolean currentTeamFlag;
	private Painter textPainter;
    /**
     * Next free index in the button arrays; the button helpers write there and then increment it.
     */
	private int buttonCount;
	private boolean shotInProgress;
	private int inputBlockTimer;
	private int holdFrames;
	private boolean keyHandled;
	Sprite spriteCM[] = new Sprite[11], spriteNB[] = new Sprite[2];
	/**
	 * Positions copied before a shot, so checkFreeGuardZone can put a stone back where it was.
	 */
	private int savedStoneX[] = new int[17];
	private int savedStoneY[] = new int[17];
	private int[] initialTable;
	String[][] messageTable;
	String[] labelList;
	String[][] descriptionTable;
	String[][] nameTable;
	int[][] paramTable;
	int paramCount;

	// Handles a collision of the moving stone with any other stone; returns true if one happened
	private boolean bounceStone(int index) {
		// Only the first stone hit is handled; the method returns at once, so any other contact is
		// left for a later call.
		if (stoneSpeed[index] != 0) {
			for (int other = 0; other < stoneCount; other++) {
				if (other != index) {
					// Each axis is divided by 100 before squaring, which truncates and keeps the
					// product small. 32400 is 180 squared, so a contact means the two stones are
					// under 180 units apart.
					int distSq = (stoneX[index] - stoneX[other]) / 100 * ((stoneX[index] - stoneX[other]) / 100)
							+ (stoneY[index] - stoneY[other]) / 100 * ((stoneY[index] - stoneY[other]) / 100);
					if (distSq < 32400) {
						// Each stone's next position is predicted from its current speed and
						// heading, so contact only counts when the gap is closing.
						int[] move = velocityVector(stoneSpeed[index], stoneAngle[index] / 10);
						int nextX = stoneX[index] + move[0];
						int nextY = move[1] + stoneY[index];
						int[] otherMove = velocityVector(stoneSpeed[other], stoneAngle[other] / 10);
						int otherNextX = stoneX[other] + otherMove[0];
						int otherNextY = otherMove[1] + stoneY[other];
						int dx = (nextX - otherNextX) / 100;
						int dy = (nextY - otherNextY) / 100;
						// the stones are getting closer
						if (distSq > dy * dy + dx * dx) {
							// Sound plays only for a live, normal-speed throw, and only above
							// speed 300, so light touches stay quiet.
							if (!simulating && !fastForward && !autoPlay && stoneSpeed[index] > 300) {
								playHitSound();
							}
							int hitAngle = computeAngle(stoneX[other] - stoneX[index], stoneY[other] - stoneY[index]) * 10;
							int deflectAngle;
							// The moving stone leaves at a right angle to the line of centres,
							// turned 9000 units toward the side it was already heading.
							if (hitAngle <= stoneAngle[index]) {
								deflectAngle = hitAngle + 9000;
							} else {
								deflectAngle = hitAngle - 9000;
							}
							int hitSpeed = cosValue((stoneAngle[index] - hitAngle) / 10);
							int keepSpeed = cosValue((stoneAngle[index] - deflectAngle) / 10);
							// scale both parts so that together they match the speed before the hit
							if (keepSpeed * keepSpeed + hitSpeed * hitSpeed > stoneSpeed[index] * stoneSpeed[index]) {
								while (keepSpeed * keepSpeed + hitSpeed * hitSpeed > stoneSpeed[index] * stoneSpeed[index]) {
									keepSpeed = keepSpeed * 95 / 100;
									hitSpeed = hitSpeed * 95 / 100;
								}
								int steps = 0;
								while (keepSpeed * keepSpeed + hitSpeed * hitSpeed < stoneSpeed[index] * stoneSpeed[index]) {
									keepSpeed = keepSpeed * 101 / 100;
									hitSpeed = hitSpeed * 101 / 100;
									// The check comes after the scaling, so with steps at 5 the
									// sixth scaling has already been applied before the break.
									if (steps >= 5) {
										break;
									}
									steps++;
								}
							} else {
								while (keepSpeed * keepSpeed + hitSpeed * hitSpeed < stoneSpeed[index] * stoneSpeed[index]) {
									keepSpeed = keepSpeed * 110 / 100;
									hitSpeed = hitSpeed * 110 / 100;
								}
								int steps = 0;
								while (keepSpeed * keepSpeed + hitSpeed * hitSpeed > stoneSpeed[index] * stoneSpeed[index]) {
									keepSpeed = keepSpeed * 99 / 100;
									hitSpeed = hitSpeed * 99 / 100;
									if (steps >= 10) {
										break;
									}
									steps++;
								}
							}
							// A further 1% is lost on each hit, and the shooter's spin is cleared
							// so the curl stops.
							int newSpeed = keepSpeed * 99 / 100;
							int passedSpeed = hitSpeed * 99 / 100;
							stoneSpeed[index] = newSpeed;
							stoneAngle[index] = deflectAngle;
							stoneSpin[index] = 0;
							stoneSpeed[other] = passedSpeed;
							// The struck stone takes the line of centres as its heading and gets
							// the share of speed passed across.
							stoneAngle[other] = hitAngle;
							// Trial runs by the computer must not change the real collision tally.
							if (!simulating) {
								collisionCount++;
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void resetShotFlags() {
		sweepCount = 0;
		finished = false;
		shotReleased = false;
		sweeping = false;
		stopped = false;
		// rankingMode is the only value here that depends on the game mode, not on the shot.
		rankingMode = chessMode ? 1 : 0;
	}

	// Puts back the opponent's guards that were removed against the free guard zone rule
	private void checkFreeGuardZone(int team) {
		// Applies only while frameNumber is 2 or less. Slot 0 is skipped, and only stones of the
		// team other than the one passed in are checked.
		if (frameNumber <= 2) {
			for (int i = 1; i < stoneCount; i++) {
				// |x|/1000 above 91 or y/1000 above 1063 marks a stone as outside the allowed
				// area. Integer division makes anything within ±999 count as 0.
				if (wasInFreeGuardZone(i) && stoneTeam[i] == (team ^ 1)
						&& ((stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) > 91 || stoneY[i] / 1000 > 1063)) {
					beginFrame();
					showMessage("\u30d5\u30ea\u30fc\u30ac\u30fc\u30c9\u30be\u30fc\u30f3\u30eb\u30fc\u30eb\u306b\n\u9055\u53cd\u3057\u305f\u306e\u3067\u3001\u76f8\u624b\u77f3\u304c\u623b\u3055\u308c\u307e\u3059\u3002");
					endFrame();
					// Each offending stone gets its own message and 1500 ms wait, so two restored
					// stones mean two pauses.
					pause(1500);
					setCommand(4);
					// Sends the thrown stone far beyond any range the other checks test, taking it
					// out of play.
					stoneY[0] = 9999000;
					stoneX[i] = savedStoneX[i];
					stoneY[i] = savedStoneY[i];
					// Only a player shot records the foul.
					if (playerShot) {
						foulCommitted = true;
					}
				}
			}
		}
	}

	// Returns the next index whose flag bit is set, or -1
	private int nextUnlockedTeam(int index) {
		do {
			index++;
			if (index >= 11) {
				return -1;
			}
		} while ((stageFlags[index] & 1) == 0);
		return index;
	}

	private void startNewGame() {
		setRedraw(true);
		// Mode 1 sets only chessMode, mode 2 only isVersus, mode 3 both and mode 0
		// neither.
		isVersus = gameMode == 2 || gameMode == 3;
		chessMode = gameMode == 1 || gameMode == 3;
		gameEnded = false;
		shotInProgress = false;
		resetStones();
		resetShotFlags();
		endNumber = 0;
		roundScore = 0;
		score = 0;
		// Keeps the stat at index 5 as it was when the game started.
		baseStat = abilities[5];
		turnLimit = 20;
		for (int team = 0; team < 2; team++) {
			totalScores[team] = 0;
		}
		throwCount = 0;
		menuActive = true;
		setHeaderLabels("", "\u623b\u308b");
		screenState = 19;
	}

	private void startTurn() {
		setRedraw(true);
		shotInProgress = false;
		resetStones();
		turnTimer = 0;
		menuActive = false;
		// With isVersus set, every shot counts as the player's, whichever team is throwing.
		playerShot = currentTeamFlag == playerTeamFlag || isVersus;
		resetShotFlags();
		showShotMenu();
		if (autoPlay) {
			startAutoPlay(autoPlayOption);
		}
	}

	private void processFrame(int event) {
		// While input is blocked, the whole frame is skipped, including the tickCount advance.
		if (inputBlockTimer > 0) {
			keyHandled = false;
		} else {
			int stepInterval = 2;
			switch (event) {
				case 0:
					switch (screenState) {
						case 21:
							updateAim();
							break;
						case 24:
							updateThrowScreen();
							break;
						case 25:
							if ((getKeyState() & 2) != 0) {
								stepInterval = 4;
							}
							if (fastForward) {
								stepInterval = 40;
							}
							// Keeps calling updateFrame in one frame until it returns true,
							// elapsedFrames is a multiple of stepInterval, or the screen leaves 25.
							// Fast forward is checked last, so its 40 overrides the 4 set by key
							// bit 2.
							while (!updateFrame() && elapsedFrames % stepInterval != 0 && screenState == 25) {}
							break;
						default:
							break;
					}
					tickCount++;
					break;
				default:
					break;
			}
		}
	}

	private int randomInt(int range) {
		// Returns 0 for range 0 instead of dividing by zero. The remainder keeps the sign of
		// nextInt, so range 5 gives values from -4 to 4.
		return range == 0 ? 0 : random.nextInt() % range;
	}

	private void showShotMenu() {
		// A new shot setup: touches aim again (handleShotTouch).
		shotInProgress = false;
		setCommand(5);
		// Commands 6 and 7 are offered only when chessMode is clear.
		if (!chessMode) {
			setCommand(6);
			setCommand(7);
		}
		// The left soft key label changes once the turn has finished.
		setHeaderLabels(finished ? "\u7d42\u4e86" : "\uff98\uff9d\uff78\n\u78ba\u8a8d", "\uff92\uff86\uff6d\uff70");
		screenState = 21;
	}

	private int signedRandom(int range) {
		// A negative range is negated before the call, so the result always has the sign of range
		// or is 0.
		return range < 0 ? -randomInt(-range) : randomInt(range);
	}

	// Adds up the load of a shot thrown too hard or with too much spin
	private void addExcessCost() {
		// Only counts in aim mode, and only stone 0 is read.
		if (aimMode) {
			if (stoneSpeed[0] > 7000) {
				// Each 100 of speed above 7000 adds 1, so speed 8250 adds 12.
				this.staminaCost += (stoneSpeed[0] - 7000) / 100;
			}
			if ((stoneSpin[0] > 0 ? stoneSpin[0] : -stoneSpin[0]) > 9000) {
				int spin;
				if (stoneSpin[0] > 0) {
					spin = stoneSpin[0];
				} else {
					spin = -stoneSpin[0];
				}
				// Spin is taken by magnitude, and each 500 above 9000 adds 1, so spin -10200 adds
				// 2.
				spin -= 9000;
				this.staminaCost += spin / 500;
			}
		}
	}

	// Moves points between the pool and a stat; the step grows while the key is held
	private int adjustStat(int index, boolean increase, boolean forceTen, boolean forceHundred) {
		int change = 0;
		// An increase needs points left in the pool; a decrease is always tried.
		if (experience != 0 || !increase) {
			int current = abilities[index];
			int max = getLimit(index);
			int min = statLimits[index][0];
			// Holding the key for 50 frames, or forceHundred, gives up to 100 unit steps; 20
			// frames, or forceTen, gives up to 10. Steps stop early when the pool empties during
			// an increase. A step at max or min changes nothing but still uses up a turn of the
			// loop.
			if (!forceHundred && holdFrames >= 50 || forceHundred) {
				for (int i = 0; i < 100 && (experience != 0 || !increase); i++) {
					if (increase) {
						if (current < max) {
							experience--;
							change++;
							current++;
						}
					} else if (min < current) {
						experience++;
						change--;
						current--;
					}
				}
			} else if (!forceTen && holdFrames >= 20 || forceTen) {
				// Example: holdFrames 25, current 48, max 50, pool 5. The loop runs ten times,
				// adds 2, and leaves 3 in the pool.
				for (int i = 0; i < 10 && (experience != 0 || !increase); i++) {
					if (increase) {
						if (current < max) {
							experience--;
							change++;
							current++;
						}
					} else if (min < current) {
						experience++;
						change--;
						current--;
					}
				}
			} else if (increase) {
				if (current < max) {
					experience--;
					change = 1;
				}
			} else if (min < current) {
				experience++;
				change = -1;
			}
		}
		return change;
	}

	private int countChar(String text, char target) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == target) {
				count++;
			}
		}
		return count;
	}

	// Rates the stone layout from the view of team 1
	private int evaluateBoard(boolean hammer, int shot, int endNumber) {
		int count = 0;
		int playerScore = scoreFor(0);
		int cpuScore = scoreFor(1);
		int strategy = hammer ? shot >= 8 ? 3 : 2 : 1;
		if (shot <= 2) {
			strategy = 0;
		}
		int value;
		// Any layout where stone 0 stopped short of y/1000 808 is rejected outright.
		if (stoneY[0] / 1000 < 808) {
			value = -999999;
		} else {
			if (shot <= 2) {
				// Early on, any on-sheet stone past |x|/1000 91 or y/1000 1063 also rejects the
				// layout, mirroring the area checkFreeGuardZone tests.
				for (int i = 1; i < stoneCount; i++) {
					if (wasInFreeGuardZone(i) && (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) > 91
							|| wasInFreeGuardZone(i) && stoneY[i] / 1000 > 1063) {
						return -999999;
					}
				}
			}
			switch (strategy) {
				case 0:
					{
						int total = 0;
						for (int i = 0; i < stoneCount; i++) {
							if (isInHouse(i)) {
								if (stoneTeam[i] == 1) {
									// Team 1 house stones earn twice their house value plus a flat
									// 2000 each.
									total = total + houseValue(i) * 2 + 2000;
								} else {
									total += houseValue(i);
								}
							}
						}
						for (int i = 0; i < stoneCount; i++) {
							if (isGuard(i)) {
								if (stoneTeam[i] == 1) {
									total += guardValue(i) / 2;
								} else {
									total -= guardValue(i);
								}
							}
						}
						value = total + centerBonus();
						for (int i = 0; i < stoneCount; i++) {
							// Team 0 stones at y/1000 978 or beyond add 10 per unit past 978.
							if (stoneTeam[i] == 0 && stoneY[i] / 1000 >= 978) {
								value += (stoneY[i] / 1000 - 978) * 10;
							}
						}
						// A centred stone 0 is worth 3000, but every team 1 stone that is not
						// centred costs 2000 against it.
						if ((shot == 1 || !hammer) && isCentered(0)) {
							value += 3000;
							for (int i = 0; i < stoneCount; i++) {
								if (stoneTeam[i] == 1 && !isCentered(i)) {
									value -= 2000;
								}
							}
						}
						if (shot == 1) {
							// Uses the count field as its loop variable, so count is used up here.
							for (; count < stoneCount; count++) {
								if (stoneTeam[count] == 0 && isCentered(count)) {
									value -= 500;
								}
							}
						}
						break;
					}
				case 1:
					{
						int centered = 0;
						int total = 0;
						for (int i = 0; i < stoneCount; i++) {
							if (isInHouse(i)) {
								// The weights depend on whether team 1 already has a stone in the
								// house. Team 1 stones within |x|/1000 10 earn 1200 with one there
								// and 600 without, and each is counted as centred.
								if (houseCount(1) > 0) {
									if (stoneTeam[i] == 1) {
										if ((stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 10) {
											centered++;
											total += 1200;
										}
										total += houseValue(i) * 5 / 2;
									} else {
										total -= houseValue(i) / 2;
									}
								} else if (stoneTeam[i] == 1) {
									if ((stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 10) {
										centered++;
										total += 600;
									}
									total += houseValue(i) * 2;
								} else {
									total -= houseValue(i) / 2;
								}
							}
						}
						if (houseCount(1) > 0) {
							for (int i = 0; i < stoneCount; i++) {
								if (isGuard(i)) {
									if (stoneTeam[i] == 1) {
										if (centered > 0) {
											total += guardValue(i) * cpuScore;
										}
									} else {
										total -= guardValue(i) / 2;
										// These tests read the frameNumber field, not the shot
										// parameter.
										if (frameNumber > 4) {
											total -= guardValue(i) * 2;
										}
									}
								}
							}
						} else {
							for (int i = 0; i < stoneCount; i++) {
								if (isGuard(i)) {
									if (stoneTeam[i] == 1) {
										if (centered > 0) {
											total += guardValue(i) / 2;
										}
									} else {
										total -= guardValue(i);
										if (frameNumber > 4) {
											total -= guardValue(i) * 4;
										}
									}
								}
							}
						}
						for (int i = 0; i < stoneCount; i++) {
							// Stones at y/1000 978 or less within |x|/1000 87 earn 255 for team 1
							// and cost 125 for team 0.
							if (stoneY[i] / 1000 <= 978 && (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 87) {
								if (stoneTeam[i] == 1) {
									total += 255;
								} else {
									total -= 125;
								}
							}
						}
						value = total + guardBonus() + centerBonus() * 3 / 2;
						for (int i = 0; i < stoneCount; i++) {
							if (stoneTeam[i] == 0 && stoneY[i] / 1000 >= 978) {
								value += (stoneY[i] / 1000 - 1063) * 5;
							}
						}
						if (houseCount(1) <= 1) {
							for (int i = 0; i < stoneCount; i++) {
								if (stoneTeam[i] == 0 && (stoneY[i] / 1000 <= 948
										&& (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 10 || isGuard(i))) {
									// count grows before each penalty, so the penalties build up:
									// three such stones cost 440 + 880 + 1320 = 2640.
									count++;
									value -= count * 440;
								}
							}
						}
						if (frameNumber >= 7) {
							if (houseCount(1) >= 2) {
								value = (centered >= 1 ? 1000 : 500) * houseCount(1) + value;
							}
							if (count == 0) {
								value += 2000;
							}
						}
						break;
					}
				case 2:
					{
						int centered = 0;
						int total = 0;
						for (int i = 0; i < stoneCount; i++) {
							if (isInHouse(i)) {
								if (stoneTeam[i] == 1) {
									if ((stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 10) {
										centered++;
									}
									total += houseValue(i);
								} else {
									total -= houseValue(i);
								}
							}
						}
						if (houseCount(1) > 0) {
							for (int i = 0; i < stoneCount; i++) {
								if (isGuard(i)) {
									if (stoneTeam[i] == 1) {
										// Team 1 guards count only when team 1 has a centred stone
										// or scoreFor(1) exceeds 1, and are then weighted by that
										// score.
										if (centered > 0 || cpuScore > 1) {
											total += guardValue(i) * cpuScore;
										}
									} else {
										total -= guardValue(i);
									}
								}
							}
						} else {
							for (int i = 0; i < stoneCount; i++) {
								if (isGuard(i)) {
									if (stoneTeam[i] == 1) {
										total += guardValue(i) / 2;
									} else {
										total -= guardValue(i) * 2;
									}
								}
							}
						}
						value = guardBonus() + total;
						if (frameNumber >= 7) {
							value += houseCount(1) * 500;
						}
						for (int i = 0; i < stoneCount; i++) {
							if (stoneTeam[i] == 0 && stoneY[i] / 1000 >= 978) {
								value += (stoneY[i] / 1000 - 1063) * 10;
							}
						}
						if (houseCount(1) <= 1) {
							for (int i = 0; i < stoneCount; i++) {
								if (stoneTeam[i] == 0 && (stoneY[i] / 1000 <= 948
										&& (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) <= 10 || isGuard(i))) {
									count++;
									value -= count * 440;
								}
							}
						}
						if (frameNumber >= 7 && count == 0) {
							value += 2000;
						}
						break;
					}
				case 3:
					// With both scores 0, the end is blank. That is worth 10000 when team 1 is
					// level or ahead in totalScores and endNumber is 2 or 3, and 6000 in the
					// remaining blank cases. Otherwise each counting stone is worth 4000 to its
					// side.
					if (totalScores[1] >= totalScores[0] && (endNumber == 3 || endNumber == 2)) {
						if (playerScore == 0 && cpuScore == 0) {
							value = 10000;
						} else {
							value = scoreFor(1) * 4000 - scoreFor(0) * 4000;
						}
					} else if (totalScores[1] < totalScores[0] && endNumber == 4) {
						value = scoreFor(1) * 4000 - scoreFor(0) * 4000;
					} else if (playerScore == 0 && cpuScore == 0) {
						value = 6000;
					} else {
						value = scoreFor(1) * 4000 - scoreFor(0) * 4000;
					}
					for (; count < stoneCount; count++) {
						if (isGuard(count)) {
							if (stoneTeam[count] == 1) {
								value += guardValue(count);
							} else {
								value -= guardValue(count);
							}
						}
					}
					break;
				default:
					value = 0;
					break;
			}
		}
		return value;
	}

	private int maxStringWidth(String[] lines) {
		int width = 0;
		for (int i = 0; i < lines.length; i++) {
			// Returns 0 for an empty array; on equal widths the later line simply overwrites.
			if (width <= painter.stringWidth(lines[i])) {
				width = painter.stringWidth(lines[i]);
			}
		}
		return width;
	}

	// Replaces every occurrence of part in joined with joinWith
	private String replaceText(String text, String target, String replacement) {
		int index = text.indexOf(target);
		if (index != -1) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(text.substring(0, index) + replacement);
			if (target.length() + index < text.length()) {
				buffer.append(replaceText(text.substring(index + target.length(), text.length()), target, replacement));
			}
			text = buffer.toString();
		}
		return text;
	}

	// Patches the colours into the image data and builds a sprite from it
	private Sprite createSprite(byte[] data, int mainColor, int subColor, int shadeColor, int edgeColor) {
		// Writes the four colours into the caller's array in place before loading, so the same
		// array then holds those colours.
		writeScaledRgb(data, 16, shadeColor, 9);
		writeScaledRgb(data, 19, shadeColor, 10);
		setPixelColor(data, 22, mainColor, 9);
		setPixelColor(data, 25, mainColor, 10);
		setPixelColor(data, 28, subColor, 9);
		setPixelColor(data, 31, subColor, 10);
		setPixelColor(data, 34, edgeColor, 8);
		setPixelColor(data, 37, edgeColor, 10);
		// The loader's result must be built before getSprite is called.
		ImageBuilder spriteData = ImageDecoder.loadImage(data);
		spriteData.decode();
		return spriteData.getSprite();
	}

	private void showOkDialog(int x, int y, int width, int height) {
		drawWindowBox(x, y, width, height);
		// The label sits 18 pixels above the dialog bottom, and addOkButton is given that same row.
		drawCenteredScreenString("\u4e86\u89e3", y + height - 18, Color.rgb(0, 0, 0), Color.rgb(102, 170, 255));
		resetMenu();
		addOkButton(y + height - 18);
	}

	private void addChoiceButton(int x, int y, int width, int height, int type)
	{
		String label;
		if (type == 0)
			label = "\u306f\u3044";
		else
			label = "\u3044\u3044\u3048";
		// The hit area is inset 2 pixels from the outline on each side.
		this.buttonX[this.buttonCount] = (x + 2);
		this.buttonY[this.buttonCount] = (y + 2);
		this.buttonLabels[this.buttonCount] = label;
		this.buttonRightTexts[this.buttonCount] = null;
		this.buttonWidths[this.buttonCount] = (width - 4);
		this.buttonFontSizes[this.buttonCount] = painter.getFontHeight();
		this.buttonHeight[this.buttonCount] = (height - 4);
		this.entryIds[this.buttonCount] = type;
		// Outlines in orange whichever of yes (type 0) or no (type 1) matches the current confirmYes
		// setting, drawn before the item so the item lies on top.
		if (((this.confirmYes) && (type == 0)) || ((!this.confirmYes) && (type == 1)))
		{
			fillRect(x + 1, y + 1, this.buttonWidths[this.buttonCount] + 1, this.buttonHeight[this.buttonCount] + 1, Color.rgb(255, 128, 0));
			fillRect(x, y, this.buttonWidths[this.buttonCount] + 3, this.buttonHeight[this.buttonCount] + 3, Color.rgb(255, 128, 0));
		}
		this.buttonCount += 1;
		// The item is drawn pressed when the first stored event touches this entry's type.
		drawEntryById(type, findEntryAt(this.pointerX[0], this.pointerY[0], false) == type);
	}

	// Draws ten rows whose colour fades step by step
	private void drawGradient(int x, int y, int width, int red, int green, int blue) {
		for (int step = 0; step < 10; step++) {
			// Each step draws one row 1 pixel high and moves down, so the block covers y to y+9.
			fillRect(x, y, width, 1, Color.rgb(fadeValue(red, step), fadeValue(green, step), fadeValue(blue, step)));
			y++;
		}
	}

	private void drawBorderedBox(int x, int y, int width, int height, int lightColor, int fillColor, int darkColor)
	{
		// Light edges run two pixels thick along the top and left, dark edges along the bottom and
		// right. Calls passing 1 take a width as length and calls passing 0 take a height.
		drawLines(x, y, width, 1, lightColor, 1);
		drawLines(x, y + 1, width - 1, 1, lightColor, 1);
		drawLines(x, y, height, 0, lightColor, 1);
		drawLines(x + 1, y, height - 1, 0, lightColor, 1);

		drawLines(x + 2, y + height - 2, width - 2, 1, darkColor, 1);
		drawLines(x + 1, y + height - 1, width - 1, 1, darkColor, 1);
		drawLines(x + width - 2, y + 2, height - 2, 0, darkColor, 1);
		drawLines(x + width - 1, y + 1, height - 1, 0, darkColor, 1);

		// The fill is inset 2 pixels, inside both bevel rows.
		fillRect(x + 2, y + 2, width - 4, height - 4, fillColor);
	}

	private void addTextButton(int x, int y, int width, int height, int type, String label)
	{
		// Stores ids offset by 7, which keeps non-negative types apart from ids 0 and 1 used by
		// the choice buttons.
		int id = type + 7;
		this.buttonX[this.buttonCount] = x;
		this.buttonY[this.buttonCount] = y;
		this.buttonLabels[this.buttonCount] = label;
		this.buttonRightTexts[this.buttonCount] = null;
		this.buttonWidths[this.buttonCount] = width;
		this.buttonFontSizes[this.buttonCount] = painter.getFontHeight();
		this.buttonHeight[this.buttonCount] = height;
		this.entryIds[this.buttonCount] = id;
		this.buttonCount += 1;
		drawEntryById(id, findEntryAt(this.pointerX[0], this.pointerY[0], false) == id);
	}
	private void addLabeledButton(int x, int y, int width, int height, int type, String label, String text)
	{
		int id = type + 7;
		this.buttonX[this.buttonCount] = x;
		this.buttonY[this.buttonCount] = y;
		this.buttonLabels[this.buttonCount] = label;
		this.buttonRightTexts[this.buttonCount] = text;
		this.buttonWidths[this.buttonCount] = width;
		this.buttonFontSizes[this.buttonCount] = painter.getFontHeight();
		this.buttonHeight[this.buttonCount] = height;
		this.entryIds[this.buttonCount] = id;
		this.buttonCount += 1;
		drawEntryById(id, findEntryAt(this.pointerX[0], this.pointerY[0], false) == id);
	}

	/*
	 * Implements a game screen drawn onto a surface view, with a logical drawing area 240 units wide
	 * into which menus, dialogs, status lists, record rows and touch buttons are laid out. Touch items
	 * live in parallel slot arrays that placeButton fills and reuses by id, and button rows live in a
	 * second set of arrays grown by the button helpers. In a flipped portrait layout, items are mirrored
	 * about that 240-unit width, and on small landscape screens they are scaled. Menu drawers register
	 * a selection area before querying the selected row, and touch input is dispatched under a shared
	 * lock. Scores are posted to a ranking service over HTTP, and the reply is parsed as fields
	 * separated by '|'.
	 */

    public int screenFlags;
    private int frameTick;
    private int selectedIndex;
    private int experience;
    private int endCount;
    private int cursorRow;
    private boolean inDialog;
    private int animTicks;
    private boolean cpuAssist;
    private boolean flipCurrent;
    private int btnX1;
    private int btnY1;
    private int elapsedMs;
    private int offsetX;
    private int offsetY;
    private boolean portrait;
    private boolean flipped;
    private boolean compact;
    private boolean forcePanel;
    private boolean key10Changed;
    private boolean key11Changed;
    private boolean key12Changed;
    private boolean mirrorFlag;
    private boolean key7Changed;
    private boolean key8Changed;
    private boolean key9Changed;
    /**
     * Number of occupied slots in the item arrays; new items are appended at this index.
     */
    private int itemCount;
    private int lastArrowScreen;
    private boolean arrowPending;
    private int selectionScreen;
    private int selectionRows;
    private int areaX;
    private int areaY;
    private int areaW;
    private int areaH;
    private boolean hasSavedMatch;
    private int highlightRow;
   /**
    * Current name labels; showTutorialOnce saves both, blanks them while its box is drawn, then
    * restores them.
    */
    private String leftHeaderLabel = "\u3000\u3000";
    private String rightHeaderLabel = "\u3000\u3000";
    private int[] rankingIds;

    /**
     * Registers or updates a touch item by id. The item's scaled rectangle, id, enabled flag and
     * label go into a slot: a new slot at itemCount, or the existing slot if findSlotIndex finds
     * the id. A null label skips all work.
     */
    private void placeButton(int id, int x, int y, int width, int height, boolean enabled, String label) {
        boolean isNew = true;
        if (label != null) {
            int[] offset = itemOffset(id, x, y);
            int baseX = offset[0] + x;
            int baseY = y + offset[1];
            int screenX = itemScreenX(id, baseX, baseY);
            // Only items below y 240 are mirrored, and only when both portrait and flipped hold.
            if (portrait && flipped && baseY > 240) {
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
            int slot = findSlotIndex(id);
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
            labelBaseWidth[slot] = width;
            labelBaseHeight[slot] = height;
            // On small landscape screens, items left of x 200 scale toward the left edge and the
            // rest stay anchored to the right edge. Example with viewWidth 240, screenX 220 and
            // 80%: fromRight = 220 - 160 = 60, and screenX = 240 - 180 * 80 / 100 = 96.
            if (!portrait && isSmallScreen()) {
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
            int scaledWidth = scaleItemSize(width);
            int scaledHeight = scaleItemSize(height);
            if (label != null) {
                itemX[slot] = screenX;
                itemY[slot] = screenY;
                itemW[slot] = scaledWidth;
                itemH[slot] = scaledHeight;
                itemIds[slot] = id;
                itemEnabled[slot] = enabled;
                itemTexts[slot] = new StringBuffer(label);
            } else if (itemX[slot] != screenX || itemY[slot] != screenY) {
                if (!painter.isLocked()) {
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
     * enables every row, then applies the first three flags to rows 0 to 2. rowEnabled must hold
     * at least count entries.
     */
    private void setSelectionArea(int x, int y, int width, int rowHeight, int count, boolean first, boolean second, boolean third) {
        selectionScreen = screenState;
        this.areaX = x;
        this.areaY = y;
        this.areaW = width;
        this.areaH = rowHeight;
        this.selectionRows = count;
        for (int i = 0; i < count; i++) {
            rowEnabled[i] = true;
        }
        if (count > 0) {
            rowEnabled[0] = first;
        }
        if (1 < count) {
            rowEnabled[1] = second;
        }
        if (2 < count) {
            rowEnabled[2] = third;
        }
        updateSelectionArea();
    }

    /**
     * Same as the three-flag form, but also sets rows 3 and 4. Flags beyond count are ignored.
     */
    private void setSelectionArea(int x, int y, int width, int rowHeight, int count, boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
        selectionScreen = screenState;
        this.areaX = x;
        this.areaY = y;
        this.areaW = width;
        this.areaH = rowHeight;
        this.selectionRows = count;
        for (int i = 0; i < count; i++) {
            rowEnabled[i] = true;
        }
        if (count > 0) {
            rowEnabled[0] = first;
        }
        if (1 < count) {
            rowEnabled[1] = second;
        }
        if (2 < count) {
            rowEnabled[2] = third;
        }
        if (3 < count) {
            rowEnabled[3] = fourth;
        }
        if (4 < count) {
            rowEnabled[4] = fifth;
        }
        updateSelectionArea();
    }

    /**
     * Both branches register the same two touch areas, index 0 at x 80 and index 1 at x 132; only
     * the highlight moves between the two labels. The touch list is cleared first, so earlier
     * areas are dropped.
     */
    private void drawYesNoDialog(int x, int y, int width, int height, boolean yesSelected) {
        drawWindowBox(x, y, width, height);
        if (yesSelected) {
            drawOutlinedText("\u306f\u3044", 80, y + height - 18, Color.rgb(0, 0, 0), Color.rgb(102, 170, 255));
            drawColoredString("\u3044\u3044\u3048", 132, y + height - 18, Color.rgb(0, 0, 0));
            resetMenu();
            addYesNoButton(80, y + height - 18, 0);
            addYesNoButton(132, y + height - 18, 1);
        } else {
            drawColoredString("\u306f\u3044", 80, y + height - 18, Color.rgb(0, 0, 0));
            drawOutlinedText("\u3044\u3044\u3048", 132, y + height - 18, Color.rgb(0, 0, 0), Color.rgb(102, 170, 255));
            resetMenu();
            addYesNoButton(80, y + height - 18, 0);
            addYesNoButton(132, y + height - 18, 1);
        }
    }

    /**
     * Appends one button to the button arrays and sets its pressed state. The button counts as
     * pressed when findEntryAt maps the first recorded event to this same direction. Directions other
     * than 3 to 6 get an empty label.
     */
    private void addArrowItem(int x, int y, int direction, boolean large) {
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
        buttonLabels[buttonCount] = arrow;
        buttonRightTexts[buttonCount] = null;
        // Width is text width plus 8, and 8 more if large; height is font size plus 4, and 4 more
        // if large.
        buttonWidths[buttonCount] = (large ? 8 : 0) + (painter.stringWidth(arrow) + 8);
        buttonFontSizes[buttonCount] = painter.getFontSize();
        buttonHeight[buttonCount] = (large ? 4 : 0) + (buttonFontSizes[buttonCount] + 4);
        entryIds[buttonCount] = direction;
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
        drawEntryById(direction, findEntryAt(pointerX[0], pointerY[0], false) == direction);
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
            drawStat(descriptions[row][0], savedAbilities[row], x, rowY);
            if (maxWidth <= screenTextWidth(descriptions[row][0])) {
                maxWidth = screenTextWidth(descriptions[row][0]);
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
                fillRect(x - 2, boxY, maxWidth, 14, Color.rgb(255, 128, 0));
                drawColoredString(descriptions[selectedRow()][0], x, selectedRow() * 14 + y, Color.rgb(0, 0, 0));
            }
            int valueX = x + 82;
            int valueY = y;
            for (int row = 0; row < 6; row++) {
                drawScreenLines(" \u2192 " + padLeft(abilities[row], 3) + " / " + levelCapLabel(row), valueX, valueY);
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
            painter.setFontSize(10);
        }
        int labelWidth = screenTextWidth(label);
        int fontHeight = painter.getFontSize();
        Sprite sprite = spriteFor(id);
        int drawY;
        // In the alternate layout, ids 0 to 3 ignore the given position and are placed at scaled
        // offsets from btnX1 and btnY1, less the view offset.
        if (altLayout) {
            switch (id) {
                case 0:
                    {
                        int anchorX = btnX1 + scaleItemSize(14);
                        int anchorY = btnY1 + scaleItemSize(4);
                        x = anchorX - offsetX;
                        drawY = anchorY - offsetY;
                        break;
                    }
                case 1:
                    {
                        int anchorX = btnX1 + scaleItemSize(14);
                        int anchorY = btnY1 + scaleItemSize(51);
                        x = anchorX - offsetX;
                        drawY = anchorY - offsetY;
                        break;
                    }
                case 2:
                    {
                        int anchorX = btnX1 + scaleItemSize(4);
                        int anchorY = btnY1 + scaleItemSize(13);
                        x = anchorX - offsetX;
                        drawY = anchorY - offsetY;
                        break;
                    }
                case 3:
                    {
                        int anchorX = btnX1 + scaleItemSize(51);
                        int anchorY = btnY1 + scaleItemSize(13);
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
            painter.drawImageRegion(sprite, x, drawY, 0, pressed ? sprite.getHeight() / 2 : 0, sprite.getWidth(), sprite.getHeight() / 2, scalePercent());
        } else {
            fillRect(x, drawY, width, height, pressed ? Color.rgb(102, 102, 102) : Color.rgb(51, 51, 51));
        }
        int textY = drawY + 1;
        // Ids 16 to 20 use a font 2 smaller and flat grey text instead of white outlined text.
        if (16 <= id && id <= 20) {
            painter.setFontSize(painter.getFontSize() - 2);
            labelWidth = screenTextWidth(label);
            fontHeight = painter.getFontSize();
        }
        if (label.indexOf("\n") >= 0) {
            int newline = label.indexOf("\n");
            int totalHeight = fontHeight + (painter.getFontSize() + 1);
            String firstLine = label.substring(0, newline);
            String secondLine = label.substring(newline + 1);
            if (16 <= id && id <= 20) {
                drawColoredString(firstLine, (width - labelWidth) / 2 + x, (height - totalHeight) / 2 + y, Color.rgb(170, 170, 170));
                drawColoredString(secondLine, x + (width - labelWidth) / 2, (height - totalHeight) / 2 + y + painter.getFontSize(), Color.rgb(170, 170, 170));
            } else {
                drawOutlinedText(firstLine, x + (width - labelWidth) / 2, (height - totalHeight) / 2 + textY - 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                drawOutlinedText(secondLine, x + (width - labelWidth) / 2, (height - totalHeight) / 2 + textY + painter.getFontSize(), Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        } else if (16 <= id && id <= 20) {
            drawColoredString(label, (width - labelWidth) / 2 + x, (height - fontHeight) / 2 + y - 1, Color.rgb(170, 170, 170));
        } else {
            drawOutlinedText(label, x + (width - labelWidth) / 2, (height - fontHeight) / 2 + textY - 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        }
        // Always leaves the font at 12, whatever size was set before the call.
        painter.setFontSize(12);
    }

    /**
     * Unknown ids are ignored because findSlotIndex returns a negative slot for them.
     */
    private void setButtonVisible(int id, boolean enabled) {
        int slot = findSlotIndex(id);
        if (slot >= 0) {
            itemEnabled[slot] = enabled;
        }
    }

    // Releases the first key whose scheduled time has passed
    private void releaseExpiredKeys(long now) {
        // Scans keys 1 to 27 and stops at the first expired one, so several expired keys are
        // released one per call.
        for (int key = 1; key < 28; key++) {
            if (keyReleaseTimes[key] != 0L && keyReleaseTimes[key] <= now) {
                keyReleased[key] = true;
                keyReleaseTimes[key] = 0L;
                keyState = ~(1 << key) & keyState;
                break;
            }
        }
    }

    private void showPopup(String text) {
        // Pads the popup 24 units beyond the text width, 12 on each side.
        drawMessageBox(text, screenTextWidth(text) + 24);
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
        drawScreenLines(name, x, y);
        drawScreenLines(padLeft(value, 4), x + 56, y);
    }

    /**
     * Draws the outline color at four one-unit offsets, then the main color last so it ends up on
     * top.
     */
    private void drawOutlinedText(String text, int x, int y, int color, int outlineColor) {
        drawColoredString(text, x, y + 1, outlineColor);
        drawColoredString(text, x + 1, y, outlineColor);
        drawColoredString(text, x, y - 1, outlineColor);
        drawColoredString(text, x - 1, y, outlineColor);
        drawColoredString(text, x, y, color);
    }

    private void drawLine(String text, int x, int y, boolean enabled) {
        if (enabled) {
            drawColoredString(text, x, y, Color.rgb(0, 0, 0));
        } else {
            drawColoredString(text, x, y, Color.rgb(170, 170, 170));
        }
    }

    private void drawCentered(String text, int y, boolean enabled) {
        // Centers within the 240-unit logical width. Example: text 100 wide starts at x 70.
        drawLine(text, (240 - screenTextWidth(text)) / 2, y, enabled);
    }

    /**
     * Keeps the two labels in fields and pushes them into label slots 1 and 2 before applying
     * them.
     */
    private void setHeaderLabels(String left, String right) {
        this.leftHeaderLabel = left;
        this.rightHeaderLabel = right;
        setSoftKeyLabel(1, left);
        setSoftKeyLabel(2, right);
        syncRenderer();
    }

    /**
     * The window is inset by the same margins on each side of a 240 by 240 area. The body wraps at
     * 24 less than the window width, and the title sits 5 units and the body 28 units below the
     * top margin.
     */
    private void drawMessageWindow(String title, String body, int marginX, int marginY) {
        int width = 240 - marginX * 2;
        drawConfirmButton(marginX, marginY, width, 240 - marginY * 2);
        drawCenteredScreenString(title, marginY + 5, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
        drawCenteredScreenText(wrapText(body, width - 24), marginY + 28, Color.rgb(0, 0, 0));
    }

    /**
     * Restores the caller's font size afterwards. With no right text the label is centered;
     * otherwise the left text starts 8 in from the left edge and the right text ends 8 in from the
     * right edge.
     */
    private void drawTextButton(String text, String rightText, int x, int y, int width, int height, int fontSize, boolean pressed) {
        int previousSize = painter.getFontSize();
        painter.setFontSize(fontSize);
        int textWidth = screenTextWidth(text);
        drawBox(x, y, width, height, pressed);
        if (rightText == null) {
            if (pressed) {
                drawColoredString(text, (width - textWidth) / 2 + x, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
            } else {
                drawOutlinedText(text, x + (width - textWidth) / 2, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        } else {
            int rightWidth = screenTextWidth(rightText);
            if (pressed) {
                drawColoredString(text, x + 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
                drawColoredString(rightText, x + width - rightWidth - 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
            } else {
                drawOutlinedText(text, x + 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                drawOutlinedText(rightText, x + width - rightWidth - 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        }
        painter.setFontSize(previousSize);
    }

    private void drawRecordEntry(String name, String detail, int row, boolean unlocked) {
        // Rows are 49 units apart starting at 38; locked entries show fixed placeholder text
        // instead of the name and detail.
        int y = row * 49 + 38;
        if (unlocked) {
            drawShadowedString(name, 12, y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            drawColoredString(detail, 20, y + 16, Color.rgb(255, 255, 255));
        } else {
            drawShadowedString("\uff1f\uff1f\uff1f", 12, y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            drawColoredString("---", 20, y + 16, Color.rgb(255, 255, 255));
        }
    }

    /**
     * Rows are 17 units apart starting at 34, and the value is right-aligned to x 210. Each row
     * adds a touch area 180 wide, and the highlighted row also gets a cursor mark and its
     * description as a caption at y 162.
     */
    private void drawListRow(String label, String value, String description, int row) {
        int y = row * 17 + 34;
        drawColoredString(label, 48, y, Color.rgb(255, 255, 255));
        drawColoredString(value, 210 - canvas.stringWidth(value), y, Color.rgb(255, 255, 255));
        // Row 0 resets the list touch areas, so rows must be drawn from 0 each frame or earlier
        // rows' areas remain.
        if (row == 0) {
            resetMenu();
        }
        addLabeledButton(36, y, 180, 16, row, label, value);
        if (highlightRow == row) {
            drawCursorMark(24, y + 6, Color.rgb(255, 255, 0), 1);
            drawCenteredText(description, 162, Color.rgb(255, 255, 255), 200);
        }
    }

    private void setSoftKeys(String key7, String key8, String key9, String key10) {
        // Skipped on screen -4 and while menuDirty is set in compact or forcePanel mode.
        if ((!menuDirty || !compact && !forcePanel) && screenState != -4) {
            // In non-compact portrait with flag bit 2, only screens -10399, -10398, 0 and 4 may
            // change the soft keys.
            if (!compact && portrait && (screenFlags & 2) != 0) {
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
            key7Changed = setSoftKey(7, key7);
            key8Changed = setSoftKey(8, key8);
            key9Changed = setSoftKey(9, key9);
            // Slot 10's result is stored in key10Changed, not in a keyPending field.
            key10Changed = setSoftKey(10, key10);
            redrawDirtyKeys();
        }
    }

    private void setSoftKeys(String key7, String key8, String key9, String key10, String key11, String key12) {
        // Unlike the four-key form, non-compact portrait with flag bit 2 blocks every screen
        // here.
        if ((!menuDirty || !compact && !forcePanel) && (compact || !portrait || (screenFlags & 2) == 0) && screenState != -4) {
            if (!extendedHeaders) {
                // Without extended headers it falls back to the four-key form, and key11 and key12
                // are dropped.
                setSoftKeys(key7, key8, key9, key10);
            } else {
                key7Changed = setSoftKey(7, key7);
                key8Changed = setSoftKey(8, key8);
                key9Changed = setSoftKey(9, key9);
                key10Changed = setSoftKey(10, key10);
                key11Changed = setSoftKey(11, key11);
                key12Changed = setSoftKey(12, key12);
                redrawDirtyKeysWide();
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
        for (int i = 0; i < items.length; i++) {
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
        drawWindowBox(x, y, width, items.length * 14 + 11);
        drawMenuItems(items, x, y, cursor, enabled);
    }

    private void drawMenuItems(String[] items, int x, int y, int cursor, boolean[] enabled) {
        int length = items.length;
        // The fifth row is enabled unless the screen is 1 and no match is saved (hasSavedMatch).
        setSelectionArea(x + 6 + 20, y + 7, maxStringWidth(items), 14, length, true, true, true, true, screenState != 1 || hasSavedMatch);
        for (int row = 0; row < length; row++) {
            if (enabled != null && !enabled[row]) {
                drawLine(items[row], x + 6 + 20, y + 7, false);
            } else {
                drawLine(items[row], x + 6 + 20, y + 7, true);
            }
            if (row == cursor) {
                // The pointer is drawn 16 units left of the text column at the current row's y.
                drawMenuPointer(x + 10, y + 7);
            }
            if (selectedRow() == row) {
                fillRect(x + 6 + 20 - 2, y + 7 - 1, maxStringWidth(items) + 4, canvas.getFontSize() + 2, Color.rgb(255, 128, 0));
                drawColoredString(items[row], x + 6 + 20, y + 7, Color.rgb(0, 0, 0));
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
            int skill = findSetBit(row);
            int padding = (width - screenTextWidth(names[row]) - 24) / 6;
            String cost = padLeft(skillCosts[skill][0], 4);
            while (padding > 0) {
                names[row] = names[row] + " ";
                padding--;
            }
            // Skill 8 shows no cost once unlocked while skill 9 is still locked, and skill 9 shows
            // none once unlocked.
            switch (skill) {
                case 8:
                    if (skillActive[skill] && !skillActive[9]) {
                        cost = "  --";
                    }
                    break;
                case 9:
                    if (skillActive[skill]) {
                        cost = "  --";
                    }
                    break;
                default:
                    break;
            }
            names[row] = names[row] + cost;
        }
        drawMenuItems(names, x, y, cursorCol, getEnabledSkills());
    }

    private boolean handleGesture(int action, float x, float y, int pointer) {
        // Always reports the gesture as not handled.
        return false;
    }

    /**
     * Runs under the shared lock so touch handling does not interleave with other code holding it.
     * Down and up go only to the acting pointer, while a move is sent to every pointer. Returns false while the game is
     * paused.
     */
    private boolean handleTouch(int action, int pointer, int pointerCount, float[] xs, float[] ys) {
        boolean handled = false;
        synchronized (SyncLock.lock) {
            if (!painter.isLocked()) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        onTouch((int) xs[pointer], (int) ys[pointer], pointer);
                        break;
                    case MotionEvent.ACTION_UP:
                        onTouchUp((int) xs[pointer], (int) ys[pointer], pointer);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each slot whose finger is down moves; a finger keeps its slot, so a
                        // slot past pointerCount may hold one and a lower one may be free.
                        for (int i = 0; i < xs.length; i++) {
                            if (pointerDown[i]) {
                                onTouchMove((int) xs[i], (int) ys[i], i);
                            }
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
        // The course number is mode + 1, and the id comes from rankIds at index mode.
        int course = mode + 1;
        String url = "http://ranking.example/app/Curling/rankingreg.php?app=Curling_" + course + "&score=" + generateCode(score) + "&id="
                + rankIds[course - 1] + "&comment=" + urlEncode(trimmed);
        // Success means the first '|'-separated field of the reply is exactly "OK".
        return splitWithLimit('|', fetchUrlText(url + "&ver=3"))[0].equals("OK");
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

    // ---- Text helpers and drawing primitives ----

    // Ends the text at x right, in the current colour
    private void drawTextRight(String text, int right, int y) {
        drawScreenLines(text, right - screenTextWidth(text), y);
    }

    // The block centred by its widest line, in dark text for the windows it is drawn on
    private void drawCenteredLines(String text, int y) {
        drawTextWithColor(text, (240 - screenTextWidth(text)) / 2, y, Color.rgb(0, 0, 0));
    }

    // The help body wrapped to width and centred across the 240-pixel screen
    private void drawLabel(String text, int y, int width) {
        drawScreenLines(wrapText(text, width), (240 - width) / 2, y);
    }

    private void drawTextAtColor(String text, int x, int y, int color, int width) {
        drawColoredString(wrapText(text, width), x, y, color);
    }

    // A black band of the given width behind every line of the text
    private void drawTextShade(String text, int x, int y, int width) {
        fillRect(x, y, width, (countChar(text, '\n') + 1) * 16, Color.rgb(0, 0, 0));
    }

    // Each character drawn apart, spacing pixels after its own width
    private void drawTextSpaced(String text, int x, int y, int spacing) {
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            drawScreenLines(c, x, y);
            x += painter.stringWidth(c) + spacing;
        }
    }

    /**
     * Puts a '\n' before each character that would make its line wider than width; the text's own
     * newlines stay. Example: with 12-pixel characters and width 30, "abcde" gives "ab\ncd\ne".
     */
    private String wrapText(String text, int width) {
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\n' && out.length() > lineStart && painter.stringWidth(out.substring(lineStart) + c) > width) {
                out.append('\n');
                lineStart = out.length();
            }
            out.append(c);
            if (c == '\n') {
                lineStart = out.length();
            }
        }
        return out.toString();
    }

    // Clears a hidden item's area to black, less the view offset as drawItem's drawItemButton call is
    private void clearItemArea(int x, int y, int width, int height) {
        fillRect(x - offsetX, y - offsetY, width, height, Color.rgb(0, 0, 0));
    }

    // Returns the label unchanged; no width limit is applied
    private String fitLabel(int key, String label) {
        return label;
    }

    // The cap of a stat row, as getLimit gives it
    private String levelCapLabel(int row) {
        return "" + getLimit(row);
    }

    // A size at the touch items' scale
    private int scaleItemSize(int size) {
        return size * scalePercent() / 100;
    }

    // The compact layout, where the key grid is shown in the small control area
    private boolean isSmallScreen() {
        return compact;
    }

	// The touch items' scale in percent: 80 in the compact layout, 100 otherwise
	private int scalePercent() {
		return isSmallScreen() ? 80 : 100;
	}

	// Marks the whole surface for the next present; both layers are the one back buffer here
	private void invalidateScreen(int layer) {
		painter.invalidate(Painter.ALL_AREAS);
	}

	// Presents the back buffer, which the surface keeps until the next frame
	private void presentScreen(int layer) {
		painter.flush();
	}

	// Redraws soft key 5 (left label) or 6 (right label) and clears its change flag
	private void redrawSoftKeyLabel(int key) {
		drawItem(key, false);
		if (key == 6) {
			rightKeyChanged = false;
		} else {
			leftKeyChanged = false;
		}
	}

	// Starts or stops running the stones to their end unseen
	private void setFastForward(boolean on) {
		fastForward = on;
	}

	// A transient message over the sheet, without waiting
	private void displayInfo(String text, int time) {
		showMessage(text, time, false);
	}

	// The main menu follows the opening curtain: the next frame redraws the title with it
	private void raiseProgress(int step) {
		needsRedraw = true;
	}

	// The base y an item group was placed at
	private int itemBaseY(int group) {
		return labelBaseY[findSlotIndex(group)];
	}

	/*
	 * Holds the per-stone state and helper logic for a curling game drawn on a SurfaceView. Stone data
	 * lives in parallel arrays indexed by slot, with coordinates scaled by 1000. handleKey switches on
	 * the integer screenState to move between menus and dialogs. evaluateBoard plays the current
	 * layout forward with advanceStone and bounceStone, rates it, then puts positions back.
	 * removeOutOfBounds compacts the arrays and shifts every stone up one slot, so slot 0 is free for
	 * the next throw.
	 */
	@SuppressWarnings("unused")
    private int initScore;

    /**
     * A stone counts for countFreeStones and the free distance queries only while its stoneExcluded
     * entry is false.
     */
    private boolean stoneExcluded[] = new boolean[17];

    public int setting, mode, fps;
    private boolean touched, fanfare, belowLimit, canRetry;
    private int     nextStoneIndex, endIndex, simulationIndex;
    private boolean throwing, freezeStone, playerStarts;
    private int     rankingMode, guideFrame, initScore2;

    private int     shotCount, simulationSteps, exitState;

    private boolean confirmYes;
    private int     confirmType, pendingSplash;

    private boolean resetFlag;

    private int myRank;
    private int registeredCount;
    private int rankingSyncResult;

    private int[] levelTable;


    private Random  rand;

    /**
     * Set by exitApp to ((dayStreak + 5) % 10) * 2 and then used as an index into messages.
     */
    private int messageIndex;

    /**
     * exitApp reads even indices 0 to 18 when dayStreak is non-negative, so this array needs at
     * least 19 entries.
     */
    String[] messages = new String[20];

    /**
     * 区切り文字を 22 個付け足してから分割する
     */
    private String[] splitWithLimit(char separator, String text) {
        // Appending 22 separators makes sure callers get at least 21 trailing empty entries, so
        // they can index past the real fields. Text after the final separator is dropped, and it
        // is always empty here. For example, "a,b" with ',' has 23 separators and yields "a", "b"
        // and 21 empty strings.
        for (int i = 0; i < 22; i++) {
            text += separator;
        }

        int count = 0;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, i + 1)) {
            count++;
        }

        String parts[] = new String[count];
        int start = 0;
        int k = 0;
        // Each piece runs from just after the previous separator (start) up to the next one; the
        // first piece starts at index 0.
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
            parts[k++] = text.substring(start, i);
            start = i + 1;
        }
        return parts;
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
        setFastForward(false);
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
    private int evaluateBoard() {
        simulationSteps = 0;
        // simulating stays true only while the simulation runs and is cleared before returning.
        simulating = true;

        // Saves only the positions of at most 16 stones, plus the angle, speed and spin of slot 0.
        // Only those values are restored afterwards.
        int[] xBefore = new int[16];
        int[] yBefore = new int[16];

        int angle = stoneAngle[0];
        int speed = stoneSpeed[0];
        int spin   = stoneSpin[0];
        for (int i = 0; i < stoneCount; i++) {
            xBefore[i] = stoneX[i];
            yBefore[i] = stoneY[i];
        }

        boolean stonesMoving;

        // Each round moves every stone once, then resolves collisions. The loop ends on the first
        // round in which no advanceStone call reports motion, so simulationSteps is at least 1.
        do {
            stonesMoving = false;
            for (int i = 0; i < stoneCount; i++)
                stonesMoving |= advanceStone(i);

            for (int j = 0; j < stoneCount; j++)
                bounceStone(j);

            simulationSteps++;
        } while (stonesMoving);

        int result = evaluateBoard(playerThrowsFirst, frameNumber, endNumber);

        for (int l = 0; l < stoneCount; l++) {
            stoneX[l] = xBefore[l];
            stoneY[l] = yBefore[l];
        }

        stoneAngle[0] = angle;
        stoneSpeed[0] = speed;
        stoneSpin[0] = spin;
        simulationIndex = 0;
        simulating = false;
        return result;
    }

    /**
     * 指定されたキーイベントによって、状態を変更させる。
     * @param keyCode メニューで選択されたボタンまたはキーに対応する番号
     */
    private void handleKey(int key) {
        // Recomputed on every key press, before the screen-specific handling.
        registerMode = submittedScores[rankingMode] < rankingTable[rankingMode][0];
        switch (screenState) {
        case -4 :
            switch (key) {
            case 1 :
                exitGame();
                break;
            case 6 :
                // The link text is the message entry right after the current messageIndex.
                openUrl(messages[messageIndex + 1]);
                break;
            }
            break;

        case -3 :
            retryNewsFetch();
            break;

        case 4  :
            switch (key) {
            case 6:
                screenState = 12;
                confirmType = 0;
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
                    showInterstitialAd();
                pendingSplash = 0;
                screenState = 0;
                break;
            }
            break;

        case 6  :
            switch (key) {
            case 1:
            case 7:
                // The rank must lie in 1..100 and below registeredCount / 100 + 5. With registeredCount 300,
                // ranks 1 to 7 open the yes/no screen with confirmType 1, and everything else
                // returns to screen 4.
                if (rankingSyncResult == 1 && 1 <= myRank && myRank <= 100 && myRank < registeredCount / 100 + 5) {
                    screenState = 12;
                    confirmType = 1;
                } else {
                    screenState = 4;
                }
                break;
            }
            break;

        case 9  :
            switch (key) {
            case 1:
            case 7:
                screenState = 4;
                break;
            }
            break;

        case 10 :
            switch (key) {
            case 1:
            case 7:
                screenState = 0;
                break;

            case 4:
                // helpPage cycles through pages 1..23. Key 4 on page 1 wraps to 23, and key 5 on
                // page 23 wraps to 1.
                helpPage = helpPage <= 1 ? 23 : helpPage - 1;
                break;

            case 5:
                helpPage = helpPage < 23 ? helpPage + 1 : 1;
                break;

            case 6: // web site
                // The link opens only from the last guide page.
                if (helpPage == 23) {
                    openUrl("http://vendor.example/app/Sports.phtml");
                }
                break;
            }
            break;

        // confirmType records which screen opened the dialog. Key 1 confirms, taking the branch
        // chosen by the confirmYes flag that keys 4 and 5 toggle. Key 7 returns to the screen that
        // matches confirmType.
        case 12 : // はい/いいえ
            switch (key) {
            case 1:
                switch (confirmType) {
                case 0:
                    if (confirmYes) {
                        screenState = 5;
                    } else {
                        screenState = 4;
                    }
                    break;

                case 1:
                    if (confirmYes) {
                        screenState = 8;
                        hasPendingMessage = true; post(this::handlePendingAction); // opens the comment input
                    } else {
                        screenState = 4;
                    }
                    break;

                case 2:
                    if (confirmYes) {
                        drawTransition();
                        startNewGame();
                    } else {
                        screenState = 1;
                    }
                    break;

                case 3:
                    if (confirmYes) {
                        setMusicPaused(true);
                        throwing = false;
                        saveSettings();
                        screenState = 16;
                    } else {
                        screenState = 14;
                    }
                    break;

                case 4:
                    if (confirmYes) {
                        giveUp();
                    } else {
                        screenState = 28;
                    }
                    break;
                }
                break;

            case 4:
            case 5:
                confirmYes = !confirmYes;
                break;

            case 7:
                switch (confirmType) {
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

                case 4:
                    screenState = 28;
                    break;
                }
                break;
            }
            break;

        default:
            // Every screenState not listed above is handled as gameplay input.
            handleGameKey(key);
            break;
        }
    }

    private String formatSpeedLabel(int i) {
        String s = "";
        // A shortcutSettings value of 120 shows a stone-check label instead of a numeric speed.
        switch (shortcutSettings[i]) {
        case 120: // 'x' 停止
            s = "ｽﾄｰﾝ確認";
            break;

        default:
            s = "速度"+shortcutSettings[i];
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

            // Integer division truncates toward zero, so a stoneX of -92500 gives 92, which is more
            // than 91, and the stone is removed.
            int absX = stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000);
            // A stone survives only if |x| ≤ 91 and 808 ≤ y ≤ 1063, in units of stoneX / 1000 and stoneY
            // / 1000.
            if (absX <= 91 && stoneY[i] / 1000 <= 1063) {
                if (stoneY[i] / 1000 >= 808) {
                    fault = false;
                } else {
                    beginFrame();
                    showMessage("ホッグラインを超えなかったので、\n石が取り除かれます。");
                    endFrame();
                    pause(1500);
                    // A short stone in slot 0 with stoneTeam 0 also sets fanfare.
                    if (i == 0 && stoneTeam[i] == 0) {
                        fanfare = true;
                    }
                    fault = true;
                }
            } else if (i == 0 && stoneTeam[i] == 0 && endIndex == 0) {
                fanfare = true;
                fault = true;
            } else {
                fault = true;
            }

            if (!fault) continue;

            playEffect(3);

            // Compaction moves only position, stoneTeam and scoreTable. Speed, angle, spin and stoneExcluded stay
            // in their old slots.
            for (int j = i + 1; j < stoneCount; j++) {
                stoneX[j - 1] = stoneX[j];
                stoneY[j - 1] = stoneY[j];

                stoneTeam[j - 1] = stoneTeam[j];
                scoreTable[j - 1] = scoreTable[j];
            }

            // Steps back so the stone that was just moved into slot i is checked too.
            i--;
            stoneCount--;
        }

        // Shifts the survivors up one slot, so at most 16 stones fit in the 17-slot arrays.
        for (i = stoneCount - 1; i >= 0; i--) {
            stoneX[i + 1] = stoneX[i];
            stoneY[i + 1] = stoneY[i];
            stoneTeam[i + 1] = stoneTeam[i];
            scoreTable[i + 1] = scoreTable[i];
        }

        // Sets y to 1100 units, beyond the 1063 limit used above, as the starting place for the
        // next stone.
        stoneY[0] = 1100000;
    }

    private int maxActiveDistance() {
        // Returns -9999 when no stone has a nonzero angle.
        int distance = -9999;
        for (int i = 0; i < stoneCount; i++)
            if (distance < (stoneY[i] / 1000) && stoneAngle[i] != 0) distance = stoneY[i] / 1000;
        return distance;
    }

    private String labelOf(int index) {
        return ""+helpTexts[index];
    }

    private int minActiveDistance() {
        // Returns 9999 when no stone has a nonzero angle.
        int distance = 9999;
        for (int i = 0; i < stoneCount; i++)
            if (distance > (stoneY[i] / 1000) && stoneAngle[i] != 0) distance = stoneY[i] / 1000;
        return distance;
    }

    private boolean rollChance(int percent) {
        // True when the draw falls in 0..percent-1. With percent 30, that is 30 of the 100
        // possible values.
        return randomBelow(100) < percent;
    }

    private int maxFreeDistance() {
        // Returns -9999 when every stone has stoneExcluded set.
        int distance = -9999;
        for (int i = 0; i < stoneCount; i++)
            if (!stoneExcluded[i] && distance < (stoneY[i] / 1000)) distance = stoneY[i] / 1000;
        return distance;
    }

    private int randomBelow(int bound) {
        if (bound <= 0) {
            return 0;
        } else {
            // Dividing by 100 first means the value can never be Integer.MIN_VALUE, so the
            // negation below always gives a non-negative number.
            int rand = this.random.nextInt() / 100;
            rand = rand >= 0 ? rand : -rand;
            return rand % bound;
        }
    }

    private int minFreeDistance() {
        // Returns 9999 when every stone has stoneExcluded set.
        int distance = 9999;
        for (int i = 0; i < stoneCount; i++)
            if (!stoneExcluded[i] && distance > (stoneY[i] / 1000)) distance = stoneY[i] / 1000;
        return distance;
    }

    private void pause(int milli) {
        try {
            // Any interruption is ignored, and the sleep may end early.
            Thread.sleep(milli);
        } catch (Exception exception) {
        }
    }

    private int countFreeStones() {
        int count = 0;
        for (int i = 0; i < stoneCount; i++)
            if (!stoneExcluded[i]) count++;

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
        // Subtracting '0' turns each digit character into its value. For "43345157" the sum is 32,
        // so the result is "2DY43345157XU3".
        for (int idx = 0; idx < s.length(); idx++)
            digitSum += s.charAt(idx) - '0';

        return digitSum % 10 + "DY" + s + "XU" + digitSum / 10;
    }

    private String formatSpeedLabelMultiline(int setting) {
        String s = "";
        // Same as formatSpeedLabel, except the stone-check label is split over two lines.
        switch (shortcutSettings[setting]) {
        case 120: // 'x' 停止
            s = "ｽﾄｰﾝ\n確認";
            break;

        default:
            s = "速度"+shortcutSettings[setting];
            break;
        }
        return s;
    }

	/*
	 * Runs a curling game on a SurfaceView: each frame, updateFrame moves and bounces every thrown
	 * stone and moves the slider position, and once nothing moves it hands over to processTurn.
	 * processTurn scores the shot, advances the shot, end and match counters, and shows the end and
	 * match results. Many int fields hold shared game state, and screenState picks which field
	 * setListCursor writes and how mapCursorKey and mapSpriteIndex remap values. All drawing goes
	 * through the static painter under SyncLock.lock. syncRenderer postpones its flush when another
	 * thread calls it while the painter is active.
	 */

	public int launchCount;
	private int cursorX, cursorY;
	private int currentTeam, aimOffsetB;
	private int dragDelta;
	private int bonusPoints;
	private int sliderVel, elapsedFrames;
	private int musicId;
	private boolean endRequested2;
	private int ratingBeforeShot, ratingAfterShot;
	private float surfaceWidth, surfaceHeight, scale;
	private boolean isLmw, deferredFlush, leftKeyChanged, rightKeyChanged;
	private Sprite sideEnterSprite;
	private int prevTouchX, prevTouchY, flingVelocityX, flingVelocityY;
	private boolean bonusHint;
	private int hintY, mainMenuCursor, matchPoints;
	private boolean[] slotFlags = new boolean[17];

	// Called once all stones have stopped: scores the end and announces the result
	private void processTurn() {
		setHeaderLabels("", "");
		beginFrame();
		refreshView();
		endFrame();
		pause(500);
		// The board rating runs only in single-player mode, and only on shots where firstThrowerTurn and
		// playerThrowsFirst differ.
		if ((this.firstThrowerTurn != this.playerThrowsFirst) && (!this.isVersus))
			evaluateBoard(this.playerThrowsFirst, this.frameNumber, this.endNumber);
		// checkFreeGuardZone receives 0 when firstThrowerTurn equals playerThrowsFirst and 1 otherwise.
		checkFreeGuardZone(this.firstThrowerTurn == this.playerThrowsFirst ? 0 : 1);
		removeOutOfBounds();
		// This count is the number of stones updateFrame iterates over, so the stone just thrown
		// is included from the next frame on.
		this.stoneCount += 1;
		if (this.humanThrow)
			this.ratingAfterShot = evaluateScore(false);
		// firstThrowerTurn flips after every shot, so the block below runs on every second shot, and
		// frameNumber counts those pairs of shots.
		this.firstThrowerTurn = (!this.firstThrowerTurn);
		if (firstThrowerTurn) {
			// Experience rises by one only when frameNumber is even before the increment, that is
			// on frames 0, 2, 4, 6 and 8.
			if (this.frameNumber % 2 == 0)
				this.experience += 1;
			this.frameNumber += 1;
			// Once frameNumber passes 8, the end is finished and both sides' points are counted.
			if (this.frameNumber > 8) {
				int ourPoints = countBetter(0);
				int theirPoints = countBetter(1);
				showScore(ourPoints, theirPoints);
				if (this.isVersus)
					if (ourPoints > theirPoints)
						showMessage(ourPoints
								+ " 対 "
								+ theirPoints
								+ " で、\nこのエンドは、日本の勝ちです！");
					else if (ourPoints < theirPoints)
						showMessage(ourPoints
								+ " 対 "
								+ theirPoints
								+ " で、\nこのエンドは、カナダの勝ちです！");
					else
						showMessage(ourPoints
								+ " 対 "
								+ theirPoints
								+ " で、\nこのエンドは、引き分けです。");
				else if (ourPoints > theirPoints)
					showMessage(ourPoints
							+ " 対 "
							+ theirPoints
							+ " で、\nこのエンドは、あなたの勝ちです！");
				else if (ourPoints < theirPoints)
					showMessage(ourPoints
							+ " 対 "
							+ theirPoints
							+ " で、\nこのエンドは、あなたの負けです…");
				else
					showMessage(ourPoints
							+ " 対 "
							+ theirPoints
							+ " で、\nこのエンドは、引き分けです。");
				beginFrame();
				refreshView();
				endFrame();
				waitForDismiss();
				this.totalScores[0] += ourPoints;
				this.totalScores[1] += theirPoints;
				boolean conceded = false;
				if (!this.isVersus) {
					// An endNumber of 4 or more is treated as the last end, or as an extra end
					// after a tie.
					if (this.endNumber >= 4)
					{
						if (this.totalScores[0] == this.totalScores[1])
							showPlayerMessage("延長戦よ！\n頑張ろうね！");
						else if (this.totalScores[0] > this.totalScores[1])
							showPlayerMessage("やった！\n勝ったわ！");
						else
							showPlayerMessage("残念だけど負けね…");
					}
					else if (ourPoints == theirPoints)
						showPlayerMessage("引き分けね…\n次は取ろう！");
					else if (ourPoints > theirPoints) {
						// playerThrowsFirst true means the player throws first (see the next-end message
						// below), so scoring in that state is reported as a steal.
						if (this.playerThrowsFirst)
							showPlayerMessage("やった！\nスティール成功よ！");
						else if (ourPoints == theirPoints + 1)
							showPlayerMessage("1点しか\n取れなかったね…");
						else
							showPlayerMessage("次、スティール\n目指そう！");
					} else if (this.playerThrowsFirst) {
						if (ourPoints + 1 == theirPoints)
							showPlayerMessage("1点だから良しよ！");
						else
							showPlayerMessage("次のエンド頑張ろう！");
					} else
						showPlayerMessage("スティール\n許しちゃったね…");
					// The side that scored throws first in the next end. A blank end, with equal
					// points, leaves playerThrowsFirst unchanged.
					if (ourPoints < theirPoints)
						this.playerThrowsFirst = false;
					else if (ourPoints > theirPoints) {
						// Stolen points count double. For example, stealing 3 adds 6, while 3
						// points scored with the last stone add 3.
						if (this.playerThrowsFirst)
							this.matchPoints += ourPoints * 2;
						else
							this.matchPoints += ourPoints;
						// Big ends add a further bonus. For example, 6 points without a steal
						// gives 6 + 3 = 9.
						switch (ourPoints) {
						case 6:
							this.matchPoints += 3;
							break;
						case 7:
							this.matchPoints += 5;
							break;
						case 8:
							this.matchPoints += 10;
						}
						this.playerThrowsFirst = true;
					}
					// The opponent concedes when the lead is large enough for the ends left
					if ((this.endNumber < 4)
							&& ((this.totalScores[0] - this.totalScores[1] >= 7 - this.endNumber
									&& this.endNumber >= 2 && this.playerThrowsFirst)
									|| (this.totalScores[0] - this.totalScores[1] >= 5 - this.endNumber
											&& this.endNumber >= 2 && !this.playerThrowsFirst))) {
						beginFrame();
						refreshView();
						drawCenteredText("なんと、相手チームが\nギブアップを宣言しました！");
						endFrame();
						waitForDismiss();
						this.matchPoints += 5;
						conceded = true;
					}
				}
				// Versus mode applies the same first-throw rule but gives no bonus points and has
				// no concession.
				if (this.isVersus) {
					if (ourPoints < theirPoints)
						this.playerThrowsFirst = false;
					else if (ourPoints > theirPoints)
						this.playerThrowsFirst = true;
					// A tie at the last end falls through to the reset below, so another end is
					// played.
					if (this.endNumber >= 4)
						if (this.totalScores[0] == this.totalScores[1]) {
							showMessage("トータル " + this.totalScores[0] + " 対 "
									+ this.totalScores[1] + " で、\n引き分けなので、延長戦です。");
						} else {
							showScore(this.totalScores[0], this.totalScores[1]);
							beginFrame();
							refreshView();
							if (this.totalScores[0] > this.totalScores[1])
								drawCenteredText("トータル " + this.totalScores[0]
										+ " 対 " + this.totalScores[1]
										+ " で、\nこの試合、日本の勝ちです！");
							else if (this.totalScores[0] < this.totalScores[1])
								drawCenteredText("トータル " + this.totalScores[0]
										+ " 対 " + this.totalScores[1]
										+ " で、\nこの試合、カナダの勝ちです！");
							endFrame();
							waitForDismiss();
							this.hasSavedMatch = false;

							saveSettings();
							showMessage("ここでゲーム終了です。");
							this.mainMenuOpen = false;
							this.screenState = 0;
							setMusicPaused(false);
							drawTransition();
							playIntro(2);
							return;
						}
				} else if ((this.endNumber >= 4) || (conceded)) {
					if (this.totalScores[0] == this.totalScores[1]) {
						showMessage("トータル " + this.totalScores[0] + " 対 "
								+ this.totalScores[1] + " で、\n引き分けなので、延長戦です。");
					} else {
						showScore(this.totalScores[0], this.totalScores[1]);
						beginFrame();
						refreshView();
						if (this.totalScores[0] > this.totalScores[1]) {
							drawCenteredText("トータル " + this.totalScores[0] + " 対 "
									+ this.totalScores[1] + " で、\nこの試合、あなたの勝ちです！");
							// The gain shrinks as rating plus experience rises and is clamped to
							// the range 0..24. For example, countScore 20, sumBonus 150 and
							// experience 10 give 20 - 60/10 = 14, so experience becomes 24.
							int gained = countScore(this.opponentTeam)
									- (sumBonus() + this.experience - 100) / 10;
							if (gained >= 24)
								gained = 24;
							this.experience = (gained <= 0 ? 0 : gained)
									+ this.experience;
							if (this.totalScores[1] == 0)
								this.matchPoints += 3;
							// Without bonusHint, experience is scaled by integer math: 24 * 83 /
							// 100 = 19.
							if (!this.bonusHint)
								this.experience = this.experience * 83 / 100;
						} else if (this.totalScores[0] < this.totalScores[1])
							drawCenteredText("トータル " + this.totalScores[0] + " 対 "
									+ this.totalScores[1] + " で、\nこの試合、あなたの負けです…");
						endFrame();
						waitForDismiss();
						this.hasSavedMatch = false;

						saveSettings();
						if (!this.chessMode) {
							showMessage(this.experience + "ptの経験値を獲得！");
						}
						finishMatch();
						// After a win, if nextUnlockedTeam gives a next team, play moves to
						// screenState 20. Otherwise, and after any loss, it moves to 30.
						if ((this.totalScores[0] > this.totalScores[1])
								&& (nextUnlockedTeam(this.opponentTeam) != -1)) {
							this.opponentTeam = nextUnlockedTeam(this.opponentTeam);
							this.screenState = 20;
							showMessage("次の対戦チームの登場です！");
							return;
						} else {
							showMessage((this.totalScores[0] > this.totalScores[1]) ? "ここでゲーム終了です！" : "ここでゲーム終了となります…");
							this.screenState = 30;
							return;
						}
					}
				}
				// Clears the thrown-stone count so the next end starts with no stones in play.
				this.stoneCount = 0;
				if (this.isVersus)
					showMessage("次のエンドは、"
							+ (this.playerThrowsFirst ? "日本が" : "カナダが")
							+ "先攻です");
				else
					showMessage("次のエンドは、あなたは"
							+ (this.playerThrowsFirst ? "先攻です。" : "後攻です。"));
				// Order matters: the end number advances before resetEnd, showTutorialOnce(2) and
				// startThrow(true) prepare the next end.
				this.endNumber += 1;
				resetEnd();
				showTutorialOnce(2);
				startThrow(true);
				return;
			}
		}
		// Feedback for a shot that did not close an end. ratingAfterShot minus 150 is compared with
		// bands around ratingBeforeShot. For example, ratingBeforeShot 2000 and ratingAfterShot 2650 give 2500,
		// which is not below 2500 but is below 3000, so the fourth band is chosen.
		if (this.humanThrow) {
			this.ratingAfterShot -= 150;
			// A requested end overrides the bands, and the first shot is judged only by
			// isStoneOnBoard(1).
			if (this.endRequested2)
				showPlayerMessage("ミスだね…\nドンマイ！");
			else if (this.frameNumber == 1)
				showPlayerMessage((isStoneOnBoard(1)) ? "最初はこんなもんね！"
						: "フリーガードゾーンに\n置きたかったね…");
			else if (this.ratingAfterShot < this.ratingBeforeShot - 1000)
				showPlayerMessage((rollChance(50)) ? "良くないね…\n次、頑張ろう！" : "まずいね…\n次、取り返そう！");
			else if (this.ratingAfterShot < this.ratingBeforeShot)
				showPlayerMessage((rollChance(50)) ? "いまいちだったかな…" : "う〜ん…\nあんま良くないね…");
			else if (this.ratingAfterShot < this.ratingBeforeShot + 500)
				showPlayerMessage((rollChance(50)) ? "良かったと\n思うけどね！" : "悪くはないかな！？");
			else if (this.ratingAfterShot < this.ratingBeforeShot + 1000)
				showPlayerMessage((rollChance(50)) ? "良い感じね！" : "まずまずだね！");
			else
				showPlayerMessage((rollChance(50)) ? "いいショットね！\n流れに乗りたいね！"
						: "ナイスショット！\nこの調子でいこうね！");
		}
		// Reached after every shot that does not finish an end. The end-finishing paths return
		// before this line.
		startThrow(false);
	}

	/**
	 * Computes scrollY, the slider position. During the first 10 frames it follows the lead stone:
	 * stoneY[0] = 500000 gives 1100 - 500 - 180 = 420. After that, it aims at the free stones, or
	 * during screenState 25 at stoneY[0], and eases toward that target.
	 */
	private void updateSlider() {
		int minDist = 0;
		int maxDist;
		if (this.elapsedFrames < 10)
			this.scrollY = (1100 - this.stoneY[0] / 1000 - 180);
		else if ((countFreeStones() != 0) || (this.screenState == 25)) {
			maxDist = maxFreeDistance();
			minDist = minFreeDistance();
			// With no free stones, which is possible only in screenState 25, the range collapses
			// to the lead stone's distance.
			if (countFreeStones() == 0) {
				maxDist = this.stoneY[0] / 1000;
				minDist = this.stoneY[0] / 1000;
			}
			// A spread wider than 140 is first narrowed to the active stones. Any excess that
			// remains over 140 then pulls the target back by that excess.
			if (maxDist - minDist > 140)
				maxDist = maxActiveDistance();
			if (maxDist - minDist > 140)
				minDist = minActiveDistance();
			int target = 1100 - minDist - 180;
			if (maxDist - minDist > 140)
				target -= maxDist - minDist - 140;
			// Only frames after the 10th ease toward the target. Frame 10 exactly snaps to it.
			// Easing moves by the size of sliderVel plus 1 each frame, then snaps once within
			// that step and stores the last gap in sliderVel.
			if (this.elapsedFrames > 10) {
				int distance = this.scrollY - target > 0 ? this.scrollY - target : -(this.scrollY - target);
				int step = this.sliderVel > 0 ? this.sliderVel : -this.sliderVel;
				step++;
				if (distance > step) {
				    this.scrollY += (this.scrollY - target > 0 ? -step : step);
				}
				else {
					this.sliderVel = (this.scrollY - target);
					this.scrollY = target;
				}
			} else {
				this.sliderVel = (this.scrollY - target);
				this.scrollY = target;
			}
			// Keeps the slider from going below zero.
			this.scrollY = (this.scrollY > 0 ? this.scrollY : 0);
		}
	}

	private boolean canSkip(int sigCount) {
		return false;
	}

	/**
	 * Only screenState 21 remaps keys: 21 becomes 11 and 20 becomes 9. Every other key and state
	 * passes through unchanged.
	 */
	private int mapCursorKey(int key) {
		switch (this.screenState) {
		default:
			break;
		case 21:
			switch (key) {
			default:
				break;
			case 21:
				key = 11;
				break;
			case 20:
				key = 9;
			}
		}
		return key;
	}

	private boolean updateFrame() {
		boolean done = false;
		boolean stonesMoving = false;
		// All stones advance before any bounce, so the bounce pass sees every stone's new
		// position. stonesMoving stays false only when no stone moved.
		for (int i = 0; i < this.stoneCount; i++)
			stonesMoving |= advanceStone(i);
		for (int i = 0; i < this.stoneCount; i++)
			bounceStone(i);
		updateSlider();
		this.elapsedFrames += 1;
		this.redrawAfterEvent = true;
		if (!stonesMoving) {
			endTurn();
			processTurn();
			if ((!this.humanThrow) && (this.elapsedFrames == 0)) {
				this.idleTime = 0;
				this.redrawAfterEvent = false;
			}
			// Returns true only on the frame where every stone had stopped, after processTurn has
			// run.
			done = true;
		}
		return done;
	}

	/**
	 * Only screens 17 and 21 remap indices 20 to 25. On screen 21, index 23 depends on
	 * chessMode. All other values return as given.
	 */
	private int mapSpriteIndex(int index) {
		switch (this.screenState)
		{
		case 17:
			switch (index)
			{
			case 20:
				return 18;
			case 21:
				return 19;
			case 22:
				return 9;
			case 23:
				return 11;
			case 24:
				return 12;
			case 25:
				return 14;
			default:
				return index;
			}
		case 21:
			switch (index)
			{
			case 22:
				return 10;
			case 23:
				return this.chessMode ? 16 : 8;
			case 24:
				return 13;
			case 25:
				return 14;
			default:
				return index;
			}
		default:
			break;
		}
		return index;
	}

	private void openMainMenu() {
		raiseProgress(3);
	}

	private int findFreeSlot(int n) {
		return -1;
	}

	private void onIdle() {
	}

	// Redraws the clock when the minute changes
	private void checkClock() {
		boolean showTime = false;
		// The clock is drawn with showTime set when bit 0 of flags is set or isLmw is true.
		if (((this.flags & 0x1) != 0) || (this.isLmw)) {
			showTime = true;
		}
		// Checks on every call in landscape with showTime, or while lastClockMinute is 0. Nothing is
		// drawn in screenState -4.
		if (((!this.portrait && showTime) || (this.lastClockMinute == 0)) && (this.screenState != -4)) {
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			// Minutes since midnight: 13:05 gives 785. At 00:xx the value is below 60, and at
			// 00:00 it is 0, so the clock redraws on every call during that minute.
			int minutes = hour * 60 + cal.get(Calendar.MINUTE);
			if ((this.lastClockMinute != minutes) || (this.lastClockMinute == 0)) {
				this.lastClockMinute = minutes;
				drawClock(showTime);
			}
		}
	}

	// Sets the list cursor of the current screen
	private void setListCursor(int value) {
		// screenState chooses the field that receives the value. States not listed ignore it.
		switch (this.screenState) {
		case 0:
			this.mainMenuCursor = value;
			break;
		case 1:
			this.gameMode = value;
			break;
		case 13:
			this.mainMenuCursor = value;
			break;
		case 17:
			this.cursorRow = value;
			break;
		case 22:
			this.cursorCol = value;
			break;
		case 28:
			this.ingameMenuCursor = value;
			break;
		case 29:
			this.musicId = value;
		}
	}

	/**
	 * Returns the lowest index from 1 to 27 whose flag is set, or -1 if none is set. Index 0 is
	 * never checked.
	 */
	private int findFirstPressedKey() {
		for (int i = 1; i < 28; i++)
			if (this.keyPressed[i])
				return i;
		return -1;
	}

	private int getDefaultLevel(int i) {
		return 1;
	}

	private int findFirstReleasedKey() {
		for (int i = 1; i < 28; i++)
			if (this.keyReleased[i])
				return i;
		return -1;
	}

	private void onSelect(int actionId) {
	}

	private int lookupIndex(int key) {
		return -1;
	}

	/**
	 * Clears both flag arrays over the same range 1 to 27 that the finders scan.
	 */
	private void clearKeyFlags() {
		for (int k = 1; k < 28; k++) {
			keyPressed[k] = false;
			keyReleased[k] = false;
		}

	}

	// Derives a fling velocity from the last two touch positions
	private void updateTouchVelocity() {
		// Elapsed time is at least 1 ms.
		long elapsed = 1L > System.currentTimeMillis() - lastTouchMillis ? 1L
				: System.currentTimeMillis() - lastTouchMillis;
		// Within 100 ms, a move of more than 2 on either axis sets velocity to delta * (100 -
		// elapsed). For example, dx 10 after 40 ms gives 600. Smaller moves keep the previous
		// velocity, and after 100 ms it is reset to 0.
		if (elapsed < 100L) {
			if (((this.pointerX[0] - this.prevTouchX > 0 ? this.pointerX[0]
					- this.prevTouchX
					: -(this.pointerX[0] - this.prevTouchX)) > 2)
					|| ((this.pointerY[0]
							- this.prevTouchY > 0 ? this.pointerY[0]
							- this.prevTouchY
							: -(this.pointerY[0] - this.prevTouchY)) > 2)) {
				this.flingVelocityX = ((this.pointerX[0] - this.prevTouchX) * (100 - (int) elapsed));
				this.flingVelocityY = ((this.pointerY[0] - this.prevTouchY) * (100 - (int) elapsed));
			}
		} else {
			this.flingVelocityX = 0;
			this.flingVelocityY = 0;
		}
		// The position and time are always recorded, so the next call measures from this touch.
		this.prevTouchX = this.pointerX[0];
		this.prevTouchY = this.pointerY[0];
		this.lastTouchMillis = System.currentTimeMillis();
	}

	private int getKeyState() {
		// Expired key releases are applied first, so the returned key state is current.
		releaseExpiredKeys(System.currentTimeMillis());
		return this.keyState;
	}

	// Applies pending flag changes; from another thread while drawing, it is deferred
	private void syncRenderer() {
		// Flag 6 (rightKeyChanged) is always applied before flag 5 (leftKeyChanged). Both flags are
		// cleared only after being applied.
		if ((this.leftKeyChanged || this.rightKeyChanged)) {
			synchronized (SyncLock.lock) {
				// A suspended painter is written without begin or end. An inactive painter is
				// bracketed with begin and end.
				if ((painter.isDrawing())) {
					if (rightKeyChanged) {
						redrawSoftKeyLabel(6);
					}
					if (leftKeyChanged) {
						redrawSoftKeyLabel(5);
					}
				} else if (!painter.isLocked()) {
					painter.lock();
					if (rightKeyChanged) {
						redrawSoftKeyLabel(6);
					}
					if (leftKeyChanged) {
						redrawSoftKeyLabel(5);
					}
					painter.unlock();
				} else if (Thread.currentThread().getId() != gameThread
						.getId()) {
					// The change flags stay set, so a later call on the game thread applies them.
					deferredFlush = true;
					return;
				} else {
					if (!painter.isLocked()) {
						painter.lock();
					}
					if (rightKeyChanged) {
						redrawSoftKeyLabel(6);
					}
					if (leftKeyChanged) {
						redrawSoftKeyLabel(5);
					}
					if (!painter.isLocked()) {
						painter.unlock();
					}
				}
				this.leftKeyChanged = false;
				this.rightKeyChanged = false;
			}

		}
	}

	private void loadButtonSprites() {
		// Each image follows the same open, prepare, build order on a reused builder. Both the
		// portrait and the landscape sets load on every call.
		ImageBuilder image = ImageDecoder.loadImage("AndBase.png");
		image.decode();
		this.baseSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndUp.png");
		image.decode();
		this.upSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndDown.png");
		image.decode();
		this.downSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndLeft.png");
		image.decode();
		this.leftSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndRight.png");
		image.decode();
		this.rightSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndLabel2.png");
		image.decode();
		this.label2Sprite = image.getSprite();
		image = ImageDecoder.loadImage("AndLabel3.png");
		image.decode();
		this.label3Sprite = image.getSprite();
		image = ImageDecoder.loadImage("AndLabel4.png");
		image.decode();
		this.label4Sprite = image.getSprite();
		image = ImageDecoder.loadImage("AndEnter.png");
		image.decode();
		this.enterSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndYBase1.png");
		image.decode();
		this.leftPanel = image.getSprite();
		image = ImageDecoder.loadImage("AndYBase2.png");
		image.decode();
		this.rightPanel = image.getSprite();
		image = ImageDecoder.loadImage("AndYUp.png");
		image.decode();
		this.sideUpSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndYDown.png");
		image.decode();
		this.sideDownSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndYLeft.png");
		image.decode();
		this.sideLeftSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndYRight.png");
		image.decode();
		this.sideRightSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndYEnter.png");
		image.decode();
		this.sideEnterSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndYLabel2.png");
		image.decode();
		this.sideLabelSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndMGames.png");
		image.decode();
		this.miniGamesSprite = image.getSprite();
		image = ImageDecoder.loadImage("AndYMini.png");
		image.decode();
		this.sideMiniGamesSprite = image.getSprite();
		// Set only after every sprite has been built.
		this.spritesReady = true;
		this.layoutReady = true;
		this.flipCurrent = false;
	}

	private void drawSplash() {
		ImageBuilder image = ImageDecoder.loadImage("AndSplash.png");
		image.decode();
		this.splashSprite = image.getSprite();
		painter.lock();
		// Centers the 200x33 splash in screen size divided by scale, shifted by the ad origin and
		// offset. For example, width 480 at scale 1.5 gives (320 - 200) / 2 = 60 before the
		// shifts.
		int width = (int) (this.surfaceWidth / this.scale);
		int height = (int) (this.surfaceHeight / this.scale);
		int originX = (int) (this.gameOriginX / this.scale);
		int originY = (int) (this.gameOriginY / this.scale);
		painter.drawImage(this.splashSprite, (width - 200) / 2 - originX - this.offsetX,
				(height - 33) / 2 - originY - this.offsetY);
		painter.unlock();
		// The splash is released right after drawing and the field is nulled, so it is not kept.
		this.splashSprite.release();
		this.splashSprite = null;
		pause(250L);
	}


	private void onPause() {
	}

	// ---- Match play: stones moving, rules, scoring, the throw and the computer's shot ----

	// Moves stone i one step along its heading. Up to the release at y 795 the thrower slides
	// with the thrown stone (at least 8 a step, neither slowing nor curling) while it heads up
	// the sheet; past it, or once a hit turns it aside, the stone slows by 58 a step and its spin
	// turns the heading, the more the slower it runs. Speed 1600 stops just past the hog line
	// (808), 4600 near the tee (978), 6000 past the back line; spin 6000 at 4600 ends about 40 to
	// the side.
	private boolean advanceStone(int i) {
		if (stoneSpeed[i] <= 0) {
			stoneSpeed[i] = 0;
			return false;
		}
		boolean sliding = i == 0 && stoneY[0] < 795000 && Math.abs(stoneAngle[0]) < 4500;
		int[] step = velocityVector(sliding ? Math.max(stoneSpeed[i], 8000) : stoneSpeed[i], stoneAngle[i] / 10);
		stoneX[i] += step[0];
		stoneY[i] += step[1];
		if (sliding)
			return true;
		stoneAngle[i] += stoneSpin[i] * 30 / (stoneSpeed[i] + 300);
		stoneSpeed[i] -= 58;
		if (stoneSpeed[i] < 0) {
			stoneSpeed[i] = 0;
		}
		return true;
	}

	// Slot 0's heading is already its drift: resetStone clears it and the throw's error adds to it.
	private void setupThrow(boolean player) {
	}

	// Delivers slot 0 as set up and lets screen 25 run the stones until they stop.
	private void launchStone() {
		setupThrow(true);
		// Kept for the free guard zone rule (checkFreeGuardZone, wasInFreeGuardZone).
		saveStonePositions();
		collisionCount = 0;
		elapsedFrames = 0;
		skipToEnd = false;
		// The speed panel shows these while the stones run.
		throwSpeed = stoneSpeed[0];
		throwSpin = stoneSpin[0];
		screenState = 25;
	}

	// Screen 24: the meter of the current stage swings over its 70 columns.
	private void updateThrowScreen() {
		gaugeValue += gaugeDirection;
		if (gaugeValue <= 0 || gaugeValue >= 69) {
			gaugeDirection = -gaugeDirection;
		}
	}

	// Screens 23 and 24: one bar a stage (aim, speed, spin) over the sheet, the grey range with
	// its orange part, and the stopped or swinging value as a white line.
	private void drawGauge() {
		for (int stage = 0; stage < 3; stage++) {
			int[] range = gaugeRange(stage);
			int y = 150 + stage * 20;
			fillRect(64, y, 72, 14, Color.rgb(0, 0, 0));
			fillRect(65 + range[2], y + 1, range[3] - range[2] + 1, 12, Color.rgb(136, 136, 136));
			fillRect(65 + range[0], y + 1, range[1] - range[0] + 1, 12, Color.rgb(255, 136, 0));
			if (stage <= gaugeStep)
				fillRect(65 + (stage < gaugeStep ? gaugeResults[stage] : gaugeValue), y - 2, 2, 18, Color.rgb(255, 255, 255));
		}
	}

	// Zone of meter value v on stage axis (0 aim, 1 speed, 2 spin): 1 in the orange part (no
	// miss), 2 in the grey range (a fixed miss), 0 outside it (a random miss).
	private int deviationKind(int v, int axis) {
		int[] range = gaugeRange(axis);
		if (range[0] <= v && v <= range[1]) {
			return 1;
		}
		if (range[2] <= v && v <= range[3]) {
			return 2;
		}
		return 0;
	}

	// Side of the orange part that meter value v lies on: -1 below it, 1 otherwise.
	private int deviationSign(int v, int axis) {
		return v < gaugeRange(axis)[0] ? -1 : 1;
	}

	// Keeps slot 0's x, speed and spin inside the sheet and the thrower's limits.
	private void clampShot(boolean withSkill) {
		stoneX[0] = stoneX[0] < -90000 ? -90000 : stoneX[0] > 90000 ? 90000 : stoneX[0];
		stoneSpeed[0] = stoneSpeed[0] < 1600 ? 1600 : stoneSpeed[0];
		stoneSpeed[0] = stoneSpeed[0] > maxSpeed(withSkill) * 100 ? maxSpeed(withSkill) * 100 : stoneSpeed[0];
		stoneSpin[0] = stoneSpin[0] < -maxSpin(withSkill) * 1000 ? -maxSpin(withSkill) * 1000 : stoneSpin[0];
		stoneSpin[0] = stoneSpin[0] > maxSpin(withSkill) * 1000 ? maxSpin(withSkill) * 1000 : stoneSpin[0];
	}

	// Records the shot just stored: throwCount counts the shots of the end.
	private void countThrow() {
		throwCount++;
	}

	// True while stone i is in play: |x| at most 91 and y from the hog line 808 to the back line
	// 1063, the test removeOutOfBounds applies.
	private boolean isStoneInPlay(int i) {
		return Math.abs(stoneX[i] / 1000) <= 91 && 808 <= stoneY[i] / 1000 && stoneY[i] / 1000 <= 1063;
	}

	// True when stone i stood wholly in the free guard zone before this shot (positions kept by
	// saveStonePositions): a stone (radius 9) between the hog line 808 and the tee line 978, on
	// the sheet (|x| at most 91) and clear of the house (radius 87 around the tee).
	private boolean wasInFreeGuardZone(int i) {
		int x = savedStoneX[i] / 1000, y = savedStoneY[i] / 1000;
		return Math.abs(x) <= 91 && 817 <= y && y <= 969 && x * x + (y - 978) * (y - 978) >= 96 * 96;
	}

	// True when the point (x, y), in stone units, lies within radius 87 of the tee (0, 978).
	private boolean isInRange(int x, int y) {
		return x / 1000 * (x / 1000) + (y / 1000 - 978) * (y / 1000 - 978) <= 7569;
	}

	// True when stone i lies within 10 of the centre line.
	private boolean isCentered(int i) {
		return Math.abs(stoneX[i] / 1000) <= 10;
	}

	// Number of the team's stones in the house.
	private int houseCount(int team) {
		int count = 0;
		for (int i = 0; i < stoneCount; i++)
			if (stoneTeam[i] == team && isInHouse(i))
				count++;
		return count;
	}

	// Guard lanes as team 1 sees them: its own guards count for it, team 0's against it.
	private int guardBonus() {
		return guardScoreTeam1() - guardScoreTeam0();
	}

	// Rates the stones in play for the player (team 0) after a shot: counting stones and house
	// values, the opponent's against.
	private int evaluateScore(boolean unused) {
		int value = (scoreFor(0) - scoreFor(1)) * 1000;
		for (int i = 0; i < stoneCount; i++)
			if (isStoneInPlay(i))
				value += stoneTeam[i] == 0 ? houseValue(i) : -houseValue(i);
		return value;
	}

	// Plays sound effect n: 1 and 2 are the first two hit sounds, any other the third.
	private void playEffect(int n) {
		Overlay sound = n == 1 ? hitPlayer1 : n == 2 ? hitPlayer2 : hitPlayer3;
		if (seVolume > 0 && sound != null) {
			sound.setVolume(seVolume);
			sound.play();
		}
	}

	// A stone the computer may try to knock out: one in the house.
	private boolean isTakeoutTarget(int i) {
		return i != 0 && isInRange(i) && isStoneInPlay(i);
	}

	// A stone the computer may draw around: any stone in play.
	private boolean isDrawTarget(int i) {
		return i != 0 && isStoneInPlay(i);
	}

	// The computer's limits, from its team's limit ability (1 to 10) on the player's scale of
	// maxSpeed(boolean) and maxSpin(boolean); the aim stays on the sheet.
	private int cpuMaxSpeed() {
		return cpuAbilities[3] * 10 / 8 + 68;
	}

	private int cpuMaxSpin() {
		return cpuAbilities[3] * 10 / 15 + 5;
	}

	private int maxAimOffset() {
		return 90;
	}

	private int randomJitter(int range) {
		return randomBelow(range);
	}

	private int aimError(int low, int high) {
		return signedRandom(low, high);
	}

	private int extraError(int low, int high) {
		return signedRandom(low, high);
	}

	private int randomRange(int low, int high) {
		return randomInRange(high, low);
	}

	// The computer's turn: its abilities are the opposing team's, then planComputerShot chooses
	// and throws. Its trial runs count as simulating (no hit sounds) until previewShot clears it
	// before the real throw.
	private void computeAiShot() {
		cpuAbilities = teamStats[opponentTeam];
		simulating = true;
		planComputerShot();
	}

	// A computer-driven shot for the player: slot 0 is thrown as set.
	private void startAutoPlay(boolean option) {
		launchStone();
	}

	// Clears the stone slots: only slot 0, the stone to throw, is counted.
	private void resetStones() {
		stoneCount = 1;
	}

	// Next end: no stones, frame 1, and the first thrower's shot (firstThrowerTurn true; it flips
	// after every shot, so the end ends after 16 shots when frameNumber passes 8).
	private void resetEnd() {
		resetStones();
		frameNumber = 1;
		firstThrowerTurn = true;
	}

	// A new match: startMatch clears skills and points; then the first end and full stamina
	// (ability 5 is the stamina limit).
	private void resetMatch() {
		startMatch();
		endNumber = 1;
		stamina = abilities[5];
	}

	// Stone under the screen point (x, y) as drawSheet places it, or -1.
	private int findStoneAt(int x, int y) {
		for (int i = 0; i < stoneCount; i++)
			if (Math.abs(stoneX[i] / 1000 + 100 - x) <= 9 && Math.abs(1100 - stoneY[i] / 1000 - scrollY - y) <= 9)
				return i;
		return -1;
	}

	// Opens hidden team `team` (2 or 10) for play, as the labels of its unlock conditions tell.
	private void unlockTeam(int team) {
		stageFlags[team] |= 1;
	}

	private int baseStat() {
		return baseStat;
	}

	// Hands a key to the handler of the game screen showing. Other screens (title, menus) pass.
	private void handleGameKey(int key) {
		switch (screenState) {
			case 0:
				// Title: the soft keys are the site and exit (here the device settings, as exitApp
				// lists them); OK opens the main menu over it (mainMenuOpen), whose cursor is mainMenuCursor.
				if (key == 6)
					openUrl("http://vendor.example/app/Sports.phtml");
				if (key == 7)
					exitApp();
				if (!mainMenuOpen) {
					if (key == 1)
						mainMenuOpen = true;
					break;
				}
				if (key == 2 && mainMenuCursor > 0)
					mainMenuCursor--;
				if (key == 3 && mainMenuCursor < mainMenuItems.length - 1)
					mainMenuCursor++;
				if (key == 1) {
					// Start, status, records, help (from its first page) and options.
					screenState = new int[] {1, 2, 3, 10, 11}[mainMenuCursor];
					if (screenState == 10)
						helpPage = 1;
				}
				break;
			case 1:
				// The game modes: 0 to 3 start a new game, the last continues the saved match
				// (offered only while hasSavedMatch, as drawMenuItems enables it).
				if (key == 2 && gameMode > 0)
					gameMode--;
				if (key == 3 && gameMode < gameModes.length - 1)
					gameMode++;
				if (key == 7)
					screenState = 0;
				if (key == 1 && gameMode < 4) {
					if (hasSavedMatch) {
						// The saved match would be overwritten: ask first (type 2).
						confirmType = 2;
						confirmYes = false;
						screenState = 12;
					} else {
						startNewGame();
					}
				}
				if (key == 1 && gameMode == 4 && hasSavedMatch) {
					// The saved match goes on with the turn it was saved in, against the
					// opponent's colours.
					loadSettings();
					ensureOpponentImage();
					startThrow(true);
				}
				break;
			case 2:
				// Status: own team info (where OK opens the ability-up screen) or the hidden teams.
				if (key == 2 && itemIndex > 0)
					itemIndex--;
				if (key == 3 && itemIndex < itemNames.length - 1)
					itemIndex++;
				if (key == 7)
					screenState = 0;
				if (key == 1) {
					canEditTeam = true;
					screenState = itemIndex == 0 ? 15 : 18;
				}
				break;
			case 15:
				if (key == 1 && canEditTeam) {
					backupBonus();
					screenState = 17;
				}
				if (key == 7)
					screenState = 2;
				break;
			case 18:
				if (key == 1 || key == 7)
					screenState = 2;
				break;
			case 17:
				// Ability up: the experience points go into the ability at cursorRow. Keys 1/3 and
				// 4/6 step by 10 and 100, * takes it to its minimum, # puts in all the points; the
				// touch keys 20 to 25 are min, max, -10, +10, +100 and -100; 0 shows the help.
				if (key == 2 && cursorRow > 0)
					cursorRow--;
				if (key == 3 && cursorRow < 5)
					cursorRow++;
				if (key == 9 || key == 22)
					abilities[cursorRow] += adjustStat(cursorRow, false, true, false);
				if (key == 11 || key == 23)
					abilities[cursorRow] += adjustStat(cursorRow, true, true, false);
				if (key == 12 || key == 25)
					abilities[cursorRow] += adjustStat(cursorRow, false, false, true);
				if (key == 14 || key == 24)
					abilities[cursorRow] += adjustStat(cursorRow, true, false, true);
				for (int change = 1; (key == 18 || key == 20) && change != 0; abilities[cursorRow] += change)
					change = adjustStat(cursorRow, false, false, true);
				for (int change = 1; (key == 19 || key == 21) && change != 0; abilities[cursorRow] += change)
					change = adjustStat(cursorRow, true, false, true);
				if (key == 8)
					screenState = 27;
				if (key == 7) {
					saveSettings();
					screenState = 15;
				}
				break;
			case 27:
				if (key == 1 || key == 7)
					screenState = 17;
				break;
			case 3:
				// Records: the best five of normal or chess mode (rankingMode).
				if (key == 2 && rankingMode > 0)
					rankingMode--;
				if (key == 3 && rankingMode < buttonTexts.length - 1)
					rankingMode++;
				if (key == 7)
					screenState = 0;
				if (key == 1) {
					// Shown from here, no entry is new (newRecordPlace highlights a run's place).
					canRetry = true;
					newRecordPlace = 0;
					screenState = 4;
				}
				break;
			case 11:
				// Options: OK changes the row at highlightRow; the volumes step by 10 up to 100
				// and back to 0, the shortcut speeds by 1 up to 99, then the stone check (120).
				if (key == 2 && highlightRow > 0)
					highlightRow--;
				if (key == 3 && highlightRow < 4)
					highlightRow++;
				if (key == 1 && highlightRow == 0) {
					bgmVolume = bgmVolume >= 100 ? 0 : bgmVolume + 10;
					setBgmPlaying(true);
				}
				if (key == 1 && highlightRow == 1)
					seVolume = seVolume >= 100 ? 0 : seVolume + 10;
				if (key == 1 && highlightRow >= 2) {
					byte speed = shortcutSettings[highlightRow - 2];
					shortcutSettings[highlightRow - 2] = (byte) (speed == 120 ? 1 : speed >= 99 ? 120 : speed + 1);
				}
				if (key == 7) {
					saveSettings();
					screenState = 0;
				}
				break;
			case 19:
				// New game: the opponent screen follows, with the team choice open.
				if (key == 1) {
					choosingTeam = true;
					screenState = 20;
				}
				if (key == 7)
					screenState = 1;
				break;
			case 20:
				handleMenuKey(key);
				break;
			case 21:
				handleAction(key);
				break;
			case 22:
				// Skill menu: the cursor moves over the learned skills, OK uses the one under it.
				if (key == 2 && cursorCol > 0)
					cursorCol--;
				if (key == 3 && cursorCol < countSkills() - 1)
					cursorCol++;
				if (key == 1 && getEnabledSkills()[cursorCol]) {
					skillActive[findSetBit(cursorCol)] = true;
					staminaCost += skillCosts[findSetBit(cursorCol)][0];
				}
				handleSelectKey(key);
				break;
			case 23:
				// The meter starts on the OK key.
				if (key == 1)
					screenState = 24;
				break;
			case 24:
				// Each OK stops the meter of one stage; the third stop throws the stone.
				if (key == 1) {
					gaugeResults[gaugeStep++] = gaugeValue;
					gaugeValue = 0;
					gaugeDirection = 1;
					if (gaugeStep >= 3) {
						consumeStamina();
						aimInput = gaugeResults[0];
						speedInput = gaugeResults[1];
						spinInput = gaugeResults[2];
						applyShotVariance();
						launchStone();
					}
				}
				break;
			case 25:
				// OK speeds the stones up; the skip key runs them to the end unseen.
				handleStartKey(key);
				handleCancelKey(key);
				while (skipToEnd && !updateFrame()) {
				}
				break;
			case 28: {
				// In-game menu: the items are ingameMenuItems, or the chess subset.
				int[] kinds = chessMode ? chessMenuKinds : normalMenuKinds;
				if (key == 2 && ingameMenuCursor > 0)
					ingameMenuCursor--;
				if (key == 3 && ingameMenuCursor < kinds.length - 1)
					ingameMenuCursor++;
				if (key == 7)
					showShotMenu();
				if (key == 1) {
					switch (kinds[ingameMenuCursor]) {
						case 0:
							handleAction(18);
							break;
						case 1:
							handleAction(8);
							showShotMenu();
							break;
						case 2:
							handleAction(6);
							break;
						case 3:
							// Give up: asked in the yes/no dialog (type 4), which ends the match.
							confirmType = 4;
							confirmYes = false;
							screenState = 12;
							break;
						case 4:
							canEditTeam = false;
							beginFrame();
							drawTeamInfo(false);
							endFrame();
							waitForDismiss();
							break;
						case 5:
							beginFrame();
							showTeamInfo(false);
							endFrame();
							waitForDismiss();
							break;
						case 6:
							handleAction(19);
							showShotMenu();
							break;
						default:
							break;
					}
				}
				break;
			}
			case 30:
				// The match is over: learned skills and bonuses, then the title.
				if (key == 1)
					finishGame();
				break;
			default:
				break;
		}
	}

	// Giving up (the in-game menu's ギブアップ, confirmed) ends the match as a lost one ends in
	// processTurn: the saved match is gone, the run keeps its points, the result screen follows.
	private void giveUp() {
		hasSavedMatch = false;
		score += matchPoints;
		saveSettings();
		showMessage("ここでゲーム終了となります…");
		screenState = 30;
	}

	/*
	 * Runs a curling game on a SurfaceView. It lays out on-screen buttons for several screen layouts,
	 * redraws key buttons under a shared lock, and turns hardware keys and corrected touch coordinates
	 * into game input. It also turns aim, speed and spin input into a delivered stone. Shared state
	 * lives in fields: per-stone arrays whose slot 0 is the stone in play, button press arrays, and
	 * layout flags that pick exactly one branch of layoutButtons. All drawing goes through the static
	 * painter, bracketed by beginUpdate and endUpdate or by lock and unlock. An orientation change blocks until
	 * running turns true, then discards pending input and rebuilds the layout.
	 */
	/*
	* Implements SurfaceHolder.Callback and Runnable itself; gameThread is compared with the calling
	* thread to decide whether buffered key redraws may run here or must be deferred.
	*/

    public int settingFlags;
    private int stoneScreenX;
    private int stoneScreenY;
    private int aimInput;
    private int speedInput;
    private int spinInput;
    private long lastUpdateTime;
    private int savedX;
    private boolean started;
    private int phase;
    private int subPhase;
    private int currentPlayer;
    private boolean active;
    /**
     * Vertical scroll of the sheet in pixels; drawSheet switches what it draws at 120, 360 and
     * 860.
     */
    private int scrollY;
    private boolean skipAllowed;
    private int roundIndex;
    private int layoutMode;
    private int savedSpeed;
    private boolean skipRequested;
    private boolean variedShot;
    private boolean ready;
    private int shotStage;
    private boolean relayoutRequested;
    private boolean compactButtons;
    private boolean showMocoButton;
    private int inputCount;
    private volatile boolean frameOpen;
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
     * SyncLock.lock.
     */
    private boolean dirtyKey7;
    private boolean dirtyKey8;
    private boolean dirtyKey9;

    private boolean nearLeftEdge;
    private boolean nearRightEdge;
    private boolean nearBottomEdge;
    private long leftTouchTime;
    private long rightTouchTime;
    private long bottomTouchTime;
    private long centerTouchTime;
    private int pressedButton;
    private boolean longPress;
    private boolean repeatPress;
    private int peakLevel;
    private boolean orientationChanged;
    private String labelLeft = "\u3000\u3000";
    private String labelRight = "\u3000\u3000";
    private int[] endScores = new int[3];
    private int[] currentStats;
    String[][] textTable;
    private boolean[] animActive;
    private int[] animLength;
    private int[] animCounter;
    private boolean[] inputFlags;
    /**
     * changeOrientation clears 31 slots of these three arrays, so each must have at least 31
     * entries.
     */
    private int[] buttonTimers;
    private boolean[] buttonReleased;
    private int frameDelay;
    int baseWidth;
    int baseHeight;
    int baseSize;

    // Places the on-screen buttons for the current layout and draws the margins
    private void layoutButtons() {
        // Opens one frame that the painter.end call at the bottom closes; every placement and margin
        // draw in between goes into that frame.
        painter.lock();
        // The panels and keys lie around the play area
        painter.beginUpdate();
        relayoutRequested = false;
        layoutReady = true;
        // Only the side panel (drawPanel) lays keys 0 to 3 out as its cross
        altLayout = false;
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
            painter.drawImageRegion(baseSprite, 0, 240, 0, 0, 240, 128);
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
                painter.drawImageRegion(baseSprite, 0, -topOffset, 0, 0, 240, topMargin);
            }
            if (bottomMargin > 0) {
                painter.drawImageRegion(baseSprite, 0, 240, 0, 0, 240, bottomMargin);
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
                painter.drawImageRegion(baseSprite, 0, -topOffset, 0, 0, 240, topMargin);
            }
            if (bottomMargin > 0) {
                painter.drawImageRegion(baseSprite, 0, 240, 0, 0, 240, bottomMargin);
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
                painter.drawImageRegion(baseSprite, 0, -topOffset, 0, 0, 240, topMargin);
            }
            if (bottomMargin > 0) {
                painter.drawImageRegion(baseSprite, 0, 240, 0, 0, 240, bottomMargin);
            }
        } else {
            // Side-panel layout: x positions above 240 fall in the right panel, which is drawn
            // from x 240 with rightMargin width, while leftPanel is drawn starting at -leftOffset.
            drawPanel(4, 132);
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
            painter.drawImageRegion(leftPanel, -leftOffset, 0, 0, 0, leftMargin, 240);
            painter.drawImageRegion(rightPanel, 240, 0, 0, 0, rightMargin, 240);
        }
        painter.endUpdate();
        // All buttons are drawn after every placement; then the press and drag state is cleared so
        // no button stays held across a relayout.
        drawRink();
        fullRedraw = true;
        keyHeld = false;
        touchHeld = false;
        dragging = false;
        redrawingKeys = false;
        pressedButton = -1;
        repeatPress = false;
        longPress = false;
        setButtonState(0, false);
        setButtonState(1, false);
        setButtonState(2, false);
        setButtonState(3, false);
        setButtonState(4, false);
        // Button 15 may not be placed in the current layout; findSlotIndex returns -1 then, and
        // this check avoids indexing buttonPressed with -1.
        if (findSlotIndex(15) != -1 && buttonPressed[findSlotIndex(15)]) {
            setButtonState(15, false);
        }
        selectButton(-1, -1, 0);
        painter.invalidate(Painter.ALL_AREAS);
        painter.unlock();
    }

    // Redraws keys 7 to 10 that were marked dirty; defers when called off the game thread
    private void redrawDirtyKeys() {
        // Does nothing unless one of the flags is set, so repeated calls are cheap.
        if (dirtyKey7 || dirtyKey8 || dirtyKey9 || dirtyKey10) {
            redrawingKeys = true;
            synchronized (SyncLock.lock) {
                // There are three drawing paths. If the renderer is already mid-frame, the keys
                // are drawn into that frame. If it is buffered, only the game thread may draw,
                // under a buffer lock. Otherwise the method opens and closes its own frame.
                if (painter.isDrawing()) {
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
                } else if (painter.isLocked()) {
                    // A call from another thread returns with the dirty flags still set and
                    // redrawDeferred raised, so the keys are drawn on a later call from the game
                    // thread.
                    if (Thread.currentThread().getId() != gameThread.getId()) {
                        redrawDeferred = true;
                        return;
                    }
                    if (!painter.isLocked()) {
                        painter.lock();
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
                    if (!painter.isLocked()) {
                        painter.unlock();
                    }
                } else {
                    painter.lock();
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
                    painter.unlock();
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
            synchronized (SyncLock.lock) {
                if (painter.isDrawing()) {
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
                } else if (painter.isLocked()) {
                    // Same rule as the narrow variant: when buffered, a thread other than
                    // gameThread only records the request and leaves every flag set.
                    if (Thread.currentThread().getId() != gameThread.getId()) {
                        redrawDeferred = true;
                        return;
                    }
                    if (!painter.isLocked()) {
                        painter.lock();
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
                    if (!painter.isLocked()) {
                        painter.unlock();
                    }
                } else {
                    painter.lock();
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
                    painter.unlock();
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
        // In aim mode the stage jumps to 5 and computeAiShot runs at once; otherwise the
        // stage goes back to 0.
        if (aimMode) {
            shotStage = 5;
            computeAiShot();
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
        stoneX[0] += offsetX * 200 / (abilities[0] + 100);
        stoneAngle[0] += driftX * 200 / (abilities[0] + 100);
        if (aimMode) {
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
                        speedChange = randomRange(low, speedLevel * speedSign);
                        if (speedSign > 0) {
                            speedChange *= -1;
                        }
                        break;
                    }
            }
            // Speed deviation is scaled by abilities[1] and spin deviation by abilities[2], in the
            // same way as aim uses abilities[0].
            stoneSpeed[0] += speedChange * 200 / (abilities[1] + 100);
            switch (deviationKind(spinInput, 2)) {
                case 1:
                    break;
                case 2:
                    // Fixed spin miss: with abilities[2] at 100 this adds spinSign * 480.
                    stoneSpin[0] += spinSign * 480 * 200 / (abilities[2] + 100);
                    break;
                default:
                    // Unlike the other cases, this replaces the spin instead of adding to it, with
                    // a signed random value bounded by maxSpin(true) * 1000.
                    this.stoneSpin[0] = signedRandom(maxSpin(true) * 1000);
                    break;
            }
        } else {
            // Without variation, speed and spin come straight from the inputs, multiplying before
            // dividing. speedInput 13 gives 0 and 23 gives 10 * 3 / 2 * 100 = 1500; spinInput 48
            // gives 0 and 57 gives 9 * 2 / 3 * 1000 = 6000.
            this.stoneSpeed[0] = (speedInput - 13) * 3 / 2 * 100;
            this.stoneSpin[0] = (spinInput - 48) * 2 / 3 * 1000;
        }
        storeShot();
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
        running = false;
        pause(250L);
        // True when the device already matches the request: orientation 1 or -1 needs
        // Configuration.ORIENTATION_LANDSCAPE, and any other value needs a non-landscape
        // configuration. In that case only the layout is recomputed; otherwise a rotation is
        // requested.
        if ((orientation != 1 && orientation != -1 || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                && (orientation == 1 || orientation == -1 || configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            setScreenSize(orientation, (int) displayWidth, (int) displayHeight);
            createSurface(getWidth(), getHeight());
        } else {
            orientation = newOrientation;
            switch (newOrientation) {
                case -1:
                case 1:
                    game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                default:
                    game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
            setScreenSize(orientation, (int) displayWidth, (int) displayHeight);
        }
        // Polls every 50 ms until running turns true; the loop has no other exit.
        while (!running) {
            pause(50L);
        }
        orientationChanged = true;
        // Fresh empty buffers, zeroed counters and cleared button arrays throw away any partial
        // input or held button from before the rotation.
        // The soft-key labels (leftKeyLabel and rightKeyLabel) go too, so the screen's
        // next draw puts them on the new layout's keys.
        leftKeyLabel = new StringBuffer("");
        rightKeyLabel = new StringBuffer("");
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
        layoutScreen();
    }

    // Moves the stone over the delivery run; a key press may skip the wait
    private void animateDelivery() {
        // The stone is first moved back by 30 steps; the 30-frame loop then adds one step per
        // frame, so it ends where it began. For example, a step of 40 subtracts 1200 and then adds
        // 40 thirty times.
        int step = velocityVector(stoneSpeed[0], 0)[1] * 2;
        stoneY[0] -= step * 30;
        stopTimer(0);
        for (int frame = 0; frame < 30; frame++) {
            // Skipping is allowed when bit value 4 is set in the current player's flags or
            // in versus; key bit 0x80 requests it. Once set, skipRequested stays true
            // for the rest of the run.
            if (((stageFlags[opponentTeam] & 4) != 0 || isVersus) && (getKeyState() & 0x80) != 0) {
                skipRequested = true;
            }
            stoneY[0] += step;
            // The camera follows the stone: with scrollY set this way, the stone's row (1100 -
            // stoneY / 1000) always sits 180 pixels below scrollY.
            scrollY = 1100 - stoneY[0] / 1000 - 180;
            if (!skipRequested) {
                // The first frame waits 500 ms and later frames 50 ms; after a skip no waits or
                // draws happen, but the stone's position still advances to its end point.
                pause(frame == 0 ? 500 : 50);
                if (frame == 0 && ((stageFlags[opponentTeam] & 4) != 0 || isVersus)) {
                    setHeaderLabels("", "\uff7d\uff77\uff6f\uff8c\uff9f");
                }
            }
            // World to screen: stoneX 5000 gives column 85, and stoneY 300000 gives row 1100 - 300
            // = 800, so larger y values move the stone up the screen.
            stoneScreenX = stoneX[0] / 1000 + 80;
            stoneScreenY = 1100 - stoneY[0] / 1000;
            if (!skipRequested) {
                drawPlayfield();
                drawStones();
                painter.flush();
            }
        }
        // After the run, frameDelay drops to 25 and animation 0 restarts with its counter reloaded
        // from animLength[0].
        frameDelay = 25;
        stopTimer(0);
        startTimer(0);
    }

    private void startTimer(int index) {
        timerActive[index] = true;
        timerRemaining[index] = timerInterval[index];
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
        ratingBeforeShot = evaluateScore(true);
        countThrow();
        drawSpeedPanel();
        animateDelivery();
    }

    private void stopTimer(int index) {
        timerActive[index] = false;
    }

    private int sweepPower() {
        // Stat column 3 drives all three sweep values: power 10x + 30, duration 3x + 60 and count
        // x + 2. For example, a stat of 4 gives 70, 72 and 6.
        return currentStats[3] * 10 + 30;
    }

    // Moves a touch near the left or right edge onto the neighbouring area after a recent edge touch
    private int adjustEdgeTouchX(int x) {
        // Applies only outside padLayout and while correction is enabled; in every other case x is
        // returned unchanged.
        if (!padLayout && !Curling.disableEdgeCorrection) {
            long currentTimeMillis = System.currentTimeMillis();
            // A touch in the centre band within the last 1200 ms switches correction off; no
            // timestamps are updated then.
            if (currentTimeMillis - centerTouchTime >= 1200L) {
                // Records whether the previous touch landed just beyond either edge. Left and
                // right share this flag, so a previous touch beyond the right edge also enables
                // snapping at the left.
                boolean wasNear = nearLeftEdge || nearRightEdge;
                // Within 600 ms of the previous touch, a touch in the 20-pixel strip inside the
                // left edge snaps to -8 if the previous one was outside. For example, x -30
                // followed by x 12 returns -8.
                if (currentTimeMillis - leftTouchTime < 600L) {
                    if (wasNear && x >= 0 && x < 20) {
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
                    if (wasNear && 220 <= x && x < 240) {
                        Log.i("MyTrace", "getNearTouchX x=" + x + " -> x=248");
                        x = 248;
                    }
                    // Beyond the right edge means x in the range 240 up to but not including 288.
                    nearRightEdge = 240 <= x && x < 288;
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
                    nearBottomEdge = 240 <= y && y <= 263;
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
            currentStats[column] = teamStats[opponentTeam][column];
        }
        // From round index 8 on, stats 0 to 4 below column 5 are raised to it, and those above are
        // lowered to it only when rollChance(25) is true. For example, with column 5 at 6, a
        // stat of 3 becomes 6 and a stat of 8 may stay 8.
        if (roundIndex >= 8) {
            for (; stat < 5; stat++) {
                if (currentStats[stat] < teamStats[opponentTeam][5]) {
                    currentStats[stat] = teamStats[opponentTeam][5];
                } else if (currentStats[stat] > teamStats[opponentTeam][5] && rollChance(25)) {
                    currentStats[stat] = teamStats[opponentTeam][5];
                }
            }
        }
    }

    // Maps an Android key code to a game button, -1 if it has none
    private int mapKeyCode(int keyCode) {
        // Default result: DPAD_CENTER, SPACE and ENTER break without assigning, so they return 1.
        int button = 1;
        // swapBackMenu exchanges KEYCODE_BACK and KEYCODE_MENU before mapping.
        if (swapBackMenu) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                keyCode = KeyEvent.KEYCODE_MENU;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                keyCode = KeyEvent.KEYCODE_BACK;
            }
        }
        switch (keyCode) {
            // D-pad and gamepad keys only set dpadUsed, then fall through into the general mapping
            // without a break.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                dpadUsed = true;
            default:
                {
                    // A custom mapping, when it is not -1, takes priority over the built-in table.
                    int custom = customKeyCode(keyCode);
                    if (custom != -1) {
                        button = custom;
                    } else if (!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START) || keyCode != KeyEvent.KEYCODE_BACK) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_SOFT_LEFT:
                            case KeyEvent.KEYCODE_A:
                            case KeyEvent.KEYCODE_ENVELOPE:
                            case KeyEvent.KEYCODE_MENU:
                            case KeyEvent.KEYCODE_PICTSYMBOLS:
                            case KeyEvent.KEYCODE_BUTTON_Y:
                            case KeyEvent.KEYCODE_F1:
                            case KeyEvent.KEYCODE_F3:
                                button = 6;
                                break;
                            case KeyEvent.KEYCODE_SOFT_RIGHT:
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_CAMERA:
                            case KeyEvent.KEYCODE_S:
                            case KeyEvent.KEYCODE_SWITCH_CHARSET:
                            case KeyEvent.KEYCODE_BUTTON_X:
                            case KeyEvent.KEYCODE_F2:
                            case KeyEvent.KEYCODE_F4:
                                button = 7;
                                break;
                            // Digit keys 0 to 9 map to buttons 8 to 17 in order.
                            case KeyEvent.KEYCODE_0:
                                button = 8;
                                break;
                            case KeyEvent.KEYCODE_1:
                                button = 9;
                                break;
                            case KeyEvent.KEYCODE_2:
                                button = 10;
                                break;
                            case KeyEvent.KEYCODE_3:
                                button = 11;
                                break;
                            case KeyEvent.KEYCODE_4:
                                button = 12;
                                break;
                            case KeyEvent.KEYCODE_5:
                                button = 13;
                                break;
                            case KeyEvent.KEYCODE_6:
                                button = 14;
                                break;
                            case KeyEvent.KEYCODE_7:
                                button = 15;
                                break;
                            case KeyEvent.KEYCODE_8:
                                button = 16;
                                break;
                            case KeyEvent.KEYCODE_9:
                                button = 17;
                                break;
                            case KeyEvent.KEYCODE_STAR:
                            case KeyEvent.KEYCODE_V:
                            case KeyEvent.KEYCODE_BUTTON_SELECT:
                                button = 18;
                                break;
                            case KeyEvent.KEYCODE_POUND:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_BUTTON_START:
                                button = 19;
                                break;
                            // D-pad up, down, left and right map to buttons 2 to 5,
                            // alongside some letter and gamepad keys.
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_I:
                                button = 2;
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_M:
                                button = 3;
                                break;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                            case KeyEvent.KEYCODE_J:
                            case KeyEvent.KEYCODE_Q:
                            case KeyEvent.KEYCODE_BUTTON_L1:
                                button = 4;
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                            case KeyEvent.KEYCODE_K:
                            case KeyEvent.KEYCODE_L:
                            case KeyEvent.KEYCODE_P:
                            case KeyEvent.KEYCODE_BUTTON_R1:
                                button = 5;
                                break;
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_ENTER:
                                break;
                            case KeyEvent.KEYCODE_D:
                            case KeyEvent.KEYCODE_BUTTON_A:
                                button = 20;
                                break;
                            case KeyEvent.KEYCODE_F:
                            case KeyEvent.KEYCODE_BUTTON_B:
                                button = 21;
                                break;
                            case KeyEvent.KEYCODE_X:
                            case KeyEvent.KEYCODE_BUTTON_Z:
                                button = 23;
                                break;
                            case KeyEvent.KEYCODE_Z:
                            case KeyEvent.KEYCODE_BUTTON_C:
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
            // Volume up and down return -1, the same as keys missing from the table.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                button = -1;
                break;
        }
        return button;
    }

	/**
	 * Fits the button layout to the surface createSurface laid out, then places the buttons. In
	 * the tall layout (240x368) the pad sits below the field, or in one row above it when compact,
	 * or in two rows above it with forcePanel; in the wide layout (400x240) the buttons fill the
	 * side panels left and right of the field.
	 */
	private void layoutScreen() {
		padLayout = portrait && !compact && !forcePanel;
		rowLayout = portrait && compact;
		topButtonLayout = portrait && !compact && forcePanel;
		topMargin = topOffset = offsetY;
		bottomMargin = portrait ? 368 - 240 - offsetY : 0;
		leftMargin = leftOffset = portrait ? 0 : offsetX;
		rightMargin = portrait ? 0 : 400 - 240 - offsetX;
		viewWidth = portrait ? 240 : 400;
		layoutButtons();
	}

	/*
	 * Runs the curling match screen: the computer's shot choice, board-scoring helpers, match and end
	 * setup, stage unlocking, skill unlocking, command sprites and dialog buttons. The seventeen stone
	 * slots are parallel arrays, and slot 0 always holds the stone being thrown. planComputerShot
	 * writes each candidate throw into slot 0 and scores it with evaluateBoard. It then adds
	 * ability-based error, previews the chosen shot and launches it. prepareTurn runs before
	 * startThrowInput, which moves screenState to 23 for the gauge phase.
	 */
	/*
	* Also serves as its own surface callback and as a Runnable.
	*/

	private int travelDistance;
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
	private int okHoldFrames;
	private int menuScroll;
	private int menuTop;
	private int menuLeft;
	private int menuItemCount;
	private int selectedTeam;
	private int winCount;
	private int lossCount;
	private int stageIndex;
	private int turnCounter;
	private boolean vibrationEnabled;
	private boolean unlimitedStamina;
	private boolean fineSpin;
	private int roundNumber;
	private int unlockedSkills; // 習得済みスキルのビットフラグ
	private int selectedSkill;
	private int cameraY;
	private int cameraOffset;
	private boolean hitOccurred;
	private boolean stoneOut;
	private boolean allStopped;
	private boolean powerThrow;
	private int maxStamina;
	private boolean openingDone;
	private boolean playerFirst;
	private boolean classicSprites;
	private boolean themeSprites;
	private boolean themeAlt;
	private boolean themeSpecial;
	private Sprite themeAimSprite;
	private Sprite themeTeamSprite;
	private Sprite themeTeamAltSprite;
	private Sprite themeSkillSprite;
	private Sprite angleSprite;
	private Sprite powerSprite;
	private Sprite spinSprite;
	private Sprite teamSprite;
	private Sprite optionSprite;
	private Sprite saveSprite;
	private Sprite stageSprite;
	private Sprite themeAngleSprite;
	private Sprite themePowerSprite;
	private Sprite themeSpinSprite;
	Sprite backSprite;
	Sprite opponentSprite;
	private boolean[] stoneTouched = new boolean[17];
	/**
	 * One entry per gauge stage; startThrowInput zeroes all three before screenState 23.
	 */
	private int[] gaugeResults = new int[3];
	private int[] stageTable;
	/**
	 * Each entry is read as 10 minus the value, so a higher ability gives smaller error and less
	 * random jitter.
	 */
	private int[] cpuAbilities;
	private int[] buttonIds;
	int screenMode;

	/**
	 * CPUの投球を決める。候補のショットを順に試し、評価値が最大のものを選ぶ
	 */
	private void planComputerShot() {
		setHeaderLabels("", "");
		long startTime = System.currentTimeMillis();
		beginFrame();
		drawPlayfield();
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
		// cpuMaxSpeed are skipped.
		for (int stone = 0; stone < this.stoneCount; stone++) {
			if (stoneTeam[stone] != 1 && isTakeoutTarget(stone)) {
				for (int o = 0; o < offsetCount; o++) {
					for (int s = 0; s < speedCount; s++) {
						if ((takeoutOffsets[o] > 0 ? takeoutOffsets[o] : -takeoutOffsets[o]) <= maxAimOffset() && takeoutSpeeds[s] <= cpuMaxSpeed()) {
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
		// From shot 8 on, a wider spread of aims is also tried against any takeout target, whatever
		// its team.
		if (frameNumber >= 8) {
			int[] wideOffsets = {-12, -10, -8, -4, 4, 8, 10, 12};
			int[] wideSpeeds = {72, 80, 88};
			int wideOffsetCount = wideOffsets.length;
			int wideSpeedCount = wideSpeeds.length;
			for (int stone = 0; stone < this.stoneCount; stone++) {
				if (isTakeoutTarget(stone)) {
					for (int o = 0; o < wideOffsetCount; o++) {
						for (int s = 0; s < wideSpeedCount; s++) {
							if ((wideOffsets[o] > 0 ? wideOffsets[o] : -wideOffsets[o]) <= maxAimOffset() && wideSpeeds[s] <= cpuMaxSpeed()) {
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
		// On an end's first shot, before the opening is done, a random draw replaces the search
		// result and gets score 10000. Later passes must beat 10000 to replace it.
		if (frameNumber == 1 && !openingDone) {
			bestX = randomRange(-5000, 5000);
			bestSpeed = randomRange(1550, 2900);
			bestSpin = 0;
			bestScore = 10000;
		}
		int[] hitOffsets = {-6, -3, 0, 3, 6};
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
		int[] drawOffsets = {-9, -6, -3, 0, 3, 6, 9};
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
		int[] aimPositions = {0, 10, -10, 20, -20, 30, -30, 40, -40, 60, -60, 80, -80, 55, -55, 65, -65, 75, -75};
		int[] speeds = {18, 24, 28, 30, 32, 36, 40, 42, 44, 46, 48, 50, 55, 60, 67, 75};
		int[] wideSpins = {0, 6, -6, 9, -9};
		int[] spins = {0, 3, -3, 6, -6};
		// Without fineSpin the coarser set (0, ±6, ±9) is used. Both sets have five entries, so
		// spinCount fits either.
		if (!fineSpin) {
			spins = wideSpins;
		}
		int aimCount = aimPositions.length;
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
					if ((aimPositions[a] > 0 ? aimPositions[a] : -aimPositions[a]) <= maxAimOffset() && (speeds[s] <= cpuMaxSpeed()
							&& (spins[r] <= cpuMaxSpin() && ((aimPositions[a] < 0 || spins[r] <= 0) && (aimPositions[a] >= 0 || spins[r] >= 0))))) {
						// The odd aims 55, 65 and 75 are only tried at speeds 42 to 46.
						if (aimPositions[a] % 10 != 0) {
							if (speeds[s] < 42) {
								continue;
							}
							if (46 < speeds[s]) {
								continue;
							}
						}
						// Speeds below 25 (18 and 24) are allowed only after shot 2. Spin is
						// applied only at speeds 40 to 50.
						if ((speeds[s] >= 25 || frameNumber > 2)
								&& ((speeds[s] >= 40 || spins[r] == 0) && (speeds[s] <= 50 || spins[r] == 0))) {
							stoneX[0] = aimPositions[a] * 1000;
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
		// Drift bounds grow with speed: at 4600 the speed is 46, so the factor is 46/10+12 = 16,
		// and skill 6 gives (0, 96).
		stoneAngle[0] += aimError((aimSkill - 6) * (speed / 10 + 12), aimSkill * (speed / 10 + 12));
		// At speed 46 the factor is 46/3+80 = 95, so speed skill 6 gives bounds (0, 570) in
		// hundredths.
		stoneSpeed[0] += aimError((speedSkill - 6) * (speed / 3 + 80), (speed / 3 + 80) * speedSkill);
		stoneSpin[0] += aimError((spinSkill - 6) * 480, spinSkill * 480);
		// Skill 10, while active, widens the error on aim, speed, spin and drift.
		if (skillActive[10]) {
			stoneX[0] += extraError(50, 100);
			this.stoneSpeed[0] += extraError(750, 1500);
			stoneSpin[0] += extraError(150, 300);
			this.stoneAngle[0] += extraError(50, 100);
		}
		// Preview runs before launch, with the board saved by previewShot itself.
		setupThrow(false);
		previewShot();
		long elapsed = System.currentTimeMillis() - startTime;
		// Keeps the thinking phase at least one second long: an elapsed time of 300 ms sleeps a
		// further 700 ms.
		if (elapsed < 1000L) {
			pause(1000 - (int) elapsed);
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
				if (3 <= lane && lane < 7) {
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
		// In screen state -4, ids 7 and 20 get fixed icons; every other case defers to commandIdForSlot.
		if (screenState == -4) {
			if (id == 7) {
				return 1;
			}
			if (id == 20) {
				return 6;
			}
		}
		return commandIdForSlot(id);
	}

	// ハウス手前の中央付近にあるチーム0のストーンを評価
	private int guardScoreTeam0() {
		int[] laneCounts = new int[10];
		int score = 0;
		for (int i = 0; i < stoneCount; i++) {
			if (stoneY[i] / 1000 < 978 && stoneTeam[i] == 0) {
				int lane = (stoneX[i] / 1000 + 100) / 20;
				if (3 <= lane && lane < 7) {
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
				pressButton(4);
				break;
			case 32:
				pressButton(5);
				break;
			case 33:
				pressButton(4);
				break;
			case 34:
				pressButton(5);
				break;
			default:
				break;
		}
	}

	// 中央付近のレーンごとに1個目のガードストーンを加点
	private int centerBonus() {
		boolean[] laneTaken = new boolean[10];
		int score = 0;
		for (int i = 0; i < stoneCount; i++) {
			// Only guard stones within 100 units of the centre line are considered.
			if (isGuard(i) && (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) < 100) {
				int lane = (stoneX[i] / 1000 + 100) / 20;
				// Lanes 2 to 7 score 500 once each, so two guards in one lane count once.
				if (2 <= lane && lane < 8 && !laneTaken[lane]) {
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
			totalScores[i] = 0;
		}
		// Marks that a match has started on this stage.
		stageFlags[opponentTeam] |= 2;
		simulating = false;
		endNumber = 1;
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
		return -1;
	}

	private void startFirstEnd() {
		endNumber = 1;
		shotIndex = 0;
		// Reset camera position for the start of an end.
		cameraY = 5000;
		cameraOffset = 0;
		playerFirst = true;
		aimMode = false;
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
		staminaCost = aimMode ? 5 : 0;
		selectedSkill = 0;
		turnTimer = 0;
		turnCounter = 0;
		for (int i = 0; i < 11; i++) {
			skillActive[i] = false;
		}
		resetMenu();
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
		// The stone layout is recorded before simulateStones(true) runs.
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
		simulateStones(true);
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
		for (index = 0; index < buttonCount; index++) {
			if (entryIds[index] == id) {
				return index;
			}
		}
		return -1;
	}

	// 勝利時はステージをクリア済みにし、次のステージを開放する
	private void finishMatch() {
		// Match points are banked whatever the result.
		score += matchPoints;
		opponentSprite = null;
		// A tie or a loss unlocks nothing.
		if (totalScores[0] > totalScores[1]) {
			this.stageFlags[this.opponentTeam] |= 4;
			int stage = this.opponentTeam;
			do {
				// Stages 2 and 10 are stepped over when opening the next stage. Winning stage 0
				// opens 1, and winning stage 1 opens 3. Winning stage 9 reaches 10, where the loop
				// condition fails, so nothing opens; winning stage 10 opens nothing either.
				if (stage + 1 != 2 && stage + 1 != 10) {
					if (stage + 1 < 11) {
						stage++;
						this.stageFlags[stage] |= 1;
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
		buttonY[buttonCount] = y - 4;
		buttonLabels[buttonCount] = "\u4e86\u89e3";
		buttonRightTexts[buttonCount] = null;
		// extraPadding always returns 0, so the width is the text width plus 8.
		buttonWidths[buttonCount] = painter.stringWidth("\u4e86\u89e3") + 8 + extraPadding(36);
		buttonFontSizes[buttonCount] = painter.getFontHeight();
		buttonHeight[buttonCount] = buttonFontSizes[buttonCount] + 4 + extraPadding(4);
		// Centres the button on a 240-wide layout.
		buttonX[buttonCount] = (240 - buttonWidths[buttonCount]) / 2;
		entryIds[buttonCount] = 2;
		buttonCount++;
		// The button starts pressed if the first touch point already lies on id 2.
		drawEntryById(2, findEntryAt(pointerX[0], pointerY[0], false) == 2);
	}

	private int extraPadding(int size) {
		return 0;
	}

	private void openSkillMenu() {
		if (unlockedSkills == 0) {
			setHeaderLabels("", "");
			beginFrame();
			showMessage("\u4f7f\u3048\u308b\u30b9\u30ad\u30eb\u304c\u3042\u308a\u307e\u305b\u3093\u2026");
			waitForTap();
			showShotMenu();
			redrawCommands();
		} else {
			// The list opens on its first skill.
			cursorCol = 0;
			screenState = 22;
		}
	}

	private void saveAndNotify() {
		// The flag is set before saveSettings runs.
		hasSavedMatch = true;
		saveSettings();
		beginFrame();
		showMessage("\u4fdd\u5b58\u3057\u307e\u3057\u305f\uff01");
		waitForTap();
	}

	private boolean isKeyBarScreen(int code) {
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
		// The shot begins: touches on its screens no longer aim (handleShotTouch).
		shotInProgress = true;
		// Power and normal throws load different image pairs, ids 10/11 and 8/9.
		if (aimMode) {
			loadImage(10);
			loadImage(11);
		} else {
			loadImage(8);
			loadImage(9);
		}
		setHeaderLabels("", "");
		// Stamina is only checked here; it is deducted separately by consumeStamina.
		if (stamina < staminaCost && !unlimitedStamina) {
			beginFrame();
			showMessage("\u4f53\u529b\u304c\u8db3\u308a\u307e\u305b\u3093\uff01");
			waitForTap();
			showShotMenu();
		} else {
			beginFrame();
			showTeamInfo(false);
			waitForTap();
			beginFrame();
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
		int skillLevel = abilities[4];
		// Checks run in order, so skill 3 needs skillLevel 90 although it is tested after skill 6.
		// Level 55 with skills 0 to 2 learned returns 4.
		if (skillLevel >= 15 && (unlockedSkills & 1) == 0) {
			skill = 0;
		} else if (skillLevel >= 20 && (unlockedSkills & 2) == 0) {
			skill = 1;
		} else if (skillLevel >= 30 && (unlockedSkills & 4) == 0) {
			skill = 2;
		} else if (skillLevel < 50 || (unlockedSkills & 0x10) != 0) {
			skill = skillLevel >= 60 && (unlockedSkills & 0x20) == 0 ? 5
					: skillLevel >= 70 && (unlockedSkills & 0x40) == 0 ? 6
					: skillLevel >= 90 && (unlockedSkills & 8) == 0 ? 3
					: skillLevel >= 110 && (unlockedSkills & 0x80) == 0 ? 7
					: skillLevel >= 130 && (unlockedSkills & 0x100) == 0 ? 8
					: skillLevel >= 160 && (unlockedSkills & 0x200) == 0 ? 9 : skillLevel >= 200 && (unlockedSkills & 0x400) == 0 ? 10 : -1;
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
		boolean skip;
		do {
			if (++index >= 4) {
				index = 0;
			}
			// Entries 4 and 6 are skipped, so the result alternates: 1 gives 2, and every other
			// input gives 1.
			skip = orientations[index] == 4 || orientations[index] == 6;
		} while (skip);
		return orientations[index];
	}

	/*
	 * Runs the screens of a curling game on a SurfaceView that also acts as a Runnable, keeping all
	 * screen, menu, aim and settings state in fields shared by its methods. The field screenState
	 * selects the current screen, and methods such as finishGame, handleCalibrationKey and exitGame move between
	 * screens by changing it. Input is read once per frame by updateAim, which moves the aim and shot
	 * values and sets redrawAfterEvent whenever the aim screen must be repainted. Drawing helpers size
	 * their boxes from text metrics and centre them on a 240-pixel-wide area. Settings are read by
	 * initGameData before any screen starts, and images and sounds are loaded by loadImages.
	 */


	public int   extraScore;
	private int moveRepeatFrames;
	private boolean shown;
	private int sliderVel2;
	private boolean staminaCapRaised;
	private int predictionDelay;
	private int displayRow;
	private boolean targetVisible;
	int nextState;
	String nextText;
	private boolean allowMain;
	private boolean aimLocked;
	private boolean allowGuard;
	private boolean allowRock;
	private boolean allowDraw;
	private int prevMode;
	private Sprite savedScreen;
    /**
     * Count of accepted calibration taps, 0 to 9; indexes calibrationTargets and both offset
     * arrays.
     */
	private int calibrationTaps;
	private boolean inPageMode;
	private byte savedMatchVersion;
	private byte rankingVersion;
	private byte modeVersion;
	private byte colorAlpha;
	private byte dataVersion;
	private int   bgmVolume;
	private int   seVolume;
	private boolean canReplay;
	private String pendingInputText;
	private boolean hasPendingMessage;
	boolean inputShown;
	Sprite helpSprite;
	Sprite helpImage;
	Overlay hitPlayer1       = null;
	Overlay hitPlayer2      = null;
	Sprite[] smallStoneSprites = new Sprite[2];
	int screenWidth;

	/**
	 * Rebuilds unlockedSkills from zero by calling nextSkillToUnlock until it returns -1, saving
	 * after each bit is set. A learned-skill screen is shown only for bits that were absent from
	 * the old value, so skills already held are re-added silently. After the bonus checks,
	 * canReplay chooses screen 14, or screen 4 with a transition and playIntro(2).
	 */
	private void finishGame() {
		int skill;
		// Keeps the old flags for comparison; for example, if bit 3 was already set and
		// nextSkillToUnlock returns 3, the bit is set again but no message appears.
		int oldSkills = unlockedSkills;
		unlockedSkills = 0;
		do {
			if ((skill = nextSkillToUnlock()) == -1)
				break;
			unlockedSkills |= 1 << skill;
			saveSettings();
			if ((oldSkills & (1 << skill)) == 0) {
				setHeaderLabels("", "");
				beginFrame();
				drawSkillLearned(skill);
				endFrame();
				waitForDismiss();
			}
		} while (true);
		checkAchievements();
		newRecordPlace = saveScore(score, rankingMode);
		// Recomputed as handleKey does, so the best 5 offers a new best for registration at once.
		registerMode = submittedScores[rankingMode] < rankingTable[rankingMode][0];
		canRetry = false;
		if (canReplay) {
			screenState = 14;
			setMusicPaused(false);
			saveSettings();
		} else {
			mainMenuOpen = false;
			screenState = 4;
			saveSettings();
			setMusicPaused(false);
			drawTransition();
			playIntro(2);
		}
	}
	
	/**
	 * menuActions maps a menu row to an action; each action toggles one setting bit and rewrites
	 * that row's label in buttonLabels. An action value outside 0 to 4 changes nothing.
	 */
	private void handleMenuAction(int row) {
		switch (menuActions[row]) {
		case 0:
			flags ^= 1;
			lastClockMinute = 0;
			buttonLabels[row] = clockLabel();
			// drawClock receives the new state of bit 0 after the toggle.
			drawClock((flags & 1) != 0);
			break;

		case 1:
			flags ^= 4;
			buttonLabels[row] = subKeyLabel();
			break;

		case 2:
			deviceSetting ^= 1;
			buttonLabels[row] = sleepLabel();
			break;

		case 3:
			flags ^= 0x400;
			buttonLabels[row] = navigationLabel();
			break;

		case 4:
			// finished is volatile, so a thread reading it sees this change.
			finished = true;
			break;
		}
	}


	/**
	 * Opens hidden team 10 when sumBonus reaches 500 and team 2 when bit 4 of stageFlags[8] (a win
	 * over Sweden) is set; these run on every call. The message for unlockedSkills bit 0x200
	 * appears only once, because staminaCapRaised latches it.
	 */
	private void checkAchievements() {
		if (sumBonus() >= 500)
			unlockTeam(10);
		if ((stageFlags[8] & 4) != 0)
			unlockTeam(2);
		if ((unlockedSkills & 0x200) != 0 && !staminaCapRaised) {
			staminaCapRaised = true;
			beginFrame();
			drawCenteredText("体力の上限が 500 に\nなりました！");
			endFrame();
			waitForDismiss();
		}
	}

	/**
	 * Only scenes 6 and 7 do anything beyond clearing initDone. Scene 7 returns at once to
	 * prevMode. Scene 6 resets the calibration when calibrationTaps is 0, averages the grid when
	 * calibrationTaps is 9 or more, and does nothing for frames 1 to 8.
	 */
	private void handleCalibrationKey(int key) {
		boolean goBack = false;
		initDone = false;
		switch (key) {
		case 7:
			goBack = true;
			break;

		case 6:
			if (calibrationTaps == 0 || calibrationTaps >= 9) {
				if (calibrationTaps == 0) {
					initDone = true;
					for (int j = 0; j < 3; j++) {
						touchOffsetX[j] = 0;
						touchOffsetY[j] = 0;
					}

				} else {
					// Each touchOffsetX value averages one column of the 3x3 grid (calibrationOffsetX at k,
					// k+3 and k+6), and each touchOffsetY value averages one row (calibrationOffsetY at 3k
					// to 3k+2). For example, calibrationOffsetX values of 10, 20 and 33 give 63/3 = 21.
					touchOffsetX[0] = (calibrationOffsetX[0] + calibrationOffsetX[3] + calibrationOffsetX[6]) / 3;
					touchOffsetY[0] = (calibrationOffsetY[0] + calibrationOffsetY[1] + calibrationOffsetY[2]) / 3;
					touchOffsetX[1] = (calibrationOffsetX[1] + calibrationOffsetX[4] + calibrationOffsetX[7]) / 3;
					touchOffsetY[1] = (calibrationOffsetY[3] + calibrationOffsetY[4] + calibrationOffsetY[5]) / 3;
					touchOffsetX[2] = (calibrationOffsetX[2] + calibrationOffsetX[5] + calibrationOffsetX[8]) / 3;
					touchOffsetY[2] = (calibrationOffsetY[6] + calibrationOffsetY[7] + calibrationOffsetY[8]) / 3;
					// Clamps every value to -16..16, so the 21 from the example becomes 16; the
					// division truncates toward zero, so -50/3 gives -16.
					for (int k = 0; k < 3; k++) {
						touchOffsetX[k] = touchOffsetX[k] >= 16 ? 16
								: touchOffsetX[k];
						touchOffsetY[k] = touchOffsetY[k] >= 16 ? 16
								: touchOffsetY[k];
						touchOffsetX[k] = touchOffsetX[k] <= -16 ? -16
								: touchOffsetX[k];
						touchOffsetY[k] = touchOffsetY[k] <= -16 ? -16
								: touchOffsetY[k];
					}

					goBack = true;
				}
				// Saves both the zeroed values and the averaged ones.
				saveConfig();
			}
			break;
		}
		// Restores the previous screen by copying savedScreen into the back buffer and putting back
		// the two saved text lines before syncRenderer.
		if (goBack) {
			screenState = prevMode;
			clearKeyFlags();
			phase = 3;
			new Painter(backBuffer).drawImage(savedScreen, 0, 0);
			painter.invalidate(Painter.ALL_AREAS);
			setSoftKeyLabel(1, savedLeftKeyLabel);
			setSoftKeyLabel(2, savedRightKeyLabel);
			syncRenderer();
		}
	}

	/**
	 * Returns the formatted points stored for the current rankingMode at place rank of
	 * rankingTable.
	 */
	private String rankingScoreText(int rank) {
		return formatPoints(rankingTable[rankingMode][rank]);
	}

	/**
	 * Reads an input bit mask each frame. Bits 4 and 8 move scrollY only while checkingStones is set,
	 * while bits 0x1000 and 0x8000 always move it. Bits 0x20 and 0x10 move stoneX[0]. moveRepeatFrames
	 * counts consecutive frames with movement and sets the step size.
	 */
	private void updateAim() {
		boolean upHeld = false;
		boolean downHeld = false;
		boolean rightHeld = false;
		boolean leftHeld = false;
		int keys = getKeyState();
		if ((keys & 4) != 0 || (keys & 0x1000) != 0)
			upHeld = true;
		if ((keys & 8) != 0 || (keys & 0x8000) != 0)
			downHeld = true;
		if ((keys & 0x20) != 0)
			rightHeld = true;
		if ((keys & 0x10) != 0)
			leftHeld = true;
		boolean canScroll = checkingStones || (keys & 0x1000) != 0
				|| (keys & 0x8000) != 0;
		// 長押しで狙い投げモードを切り替える
		if (okPressed && (keys & 2) != 0) {
			// Pressing while a cooldown runs cancels the cooldown and sets the 999 latch, so this
			// press can neither toggle the mode nor throw.
			if (cooldown > 0) {
				cooldown = 0;
				okHoldFrames = 999;
				redrawAfterEvent = true;
			}
			// okHoldFrames counts held frames; on frame 31 the mode toggles once, and 999 then
			// blocks any further toggle until the press is released.
			if (okHoldFrames < 30) {
				okHoldFrames++;
			} else {
				if (okHoldFrames != 999) {
					aimMode = !aimMode;
					updateMenu();
					endFrame();
					drawCenteredText("狙い投げモード：" + (aimMode ? "ON" : "OFF"));
					endFrame();
					waitForInput(1500);
					redrawAfterEvent = true;
				}
				okHoldFrames = 999;
				return;
			}
		} else {
			okPressed = false;
			// A release after 1 to 14 held frames counts as a tap and starts a throw. A release
			// after 15 to 30 frames does nothing.
			if (okHoldFrames >= 1 && okHoldFrames < 15) {
				startThrowInput();
				okHoldFrames = 0;
				redrawAfterEvent = true;
				return;
			}
			okHoldFrames = 0;
		}
		boolean moved = false;
		if (canScroll) {
			if (upHeld) {
				moved = true;
				scrolling = true;
				// Step sizes by moveRepeatFrames: 0 gives 1, 1 to 4 gives 0, 5 to 20 gives 1, and above
				// 20 gives 1+5 = 6. The first frame moves once, then a short pause passes before
				// repeating and speeding up.
				if (moveRepeatFrames == 0 || 5 <= moveRepeatFrames)
					scrollY--;
				if (moveRepeatFrames > 20)
					scrollY -= 5;
				moved = true;
				redrawAfterEvent = true;
			}
			if (downHeld) {
				moved = true;
				scrolling = true;
				if (moveRepeatFrames == 0 || 5 <= moveRepeatFrames)
					scrollY++;
				if (moveRepeatFrames > 20)
					scrollY += 5;
				moved = true;
				redrawAfterEvent = true;
			}
			// Keeps scrollY within 0..280.
			scrollY = scrollY <= 0 ? 0 : scrollY;
			scrollY = scrollY >= 280 ? 280 : scrollY;
		}
		// These two bits are not gated by canScroll. They move stoneX[0] by 1000, or by 3000 once
		// moveRepeatFrames exceeds 20.
		if (rightHeld) {
			if (moveRepeatFrames == 0 || 5 <= moveRepeatFrames)
				stoneX[0] += 1000;
			if (moveRepeatFrames > 20)
				stoneX[0] += 2000;
			moved = true;
			redrawAfterEvent = true;
		}
		if (leftHeld) {
			if (moveRepeatFrames == 0 || 5 <= moveRepeatFrames)
				stoneX[0] -= 1000;
			if (moveRepeatFrames > 20)
				stoneX[0] -= 2000;
			moved = true;
			redrawAfterEvent = true;
		}
		stoneX[0] = stoneX[0] <= -90000 ? -90000 : stoneX[0];
		stoneX[0] = stoneX[0] >= 90000 ? 90000 : stoneX[0];
		// Any frame without movement resets moveRepeatFrames to 0, so the next press starts again with a
		// single step.
		if (moved) {
			redrawAfterEvent = true;
			moveRepeatFrames++;
		} else {
			if (scrolling) {
				scrolling = false;
				redrawAfterEvent = true;
			}
			moveRepeatFrames = 0;
		}
		if (animTimer > 0) {
			animTimer--;
			if (animTimer == 0) {
				animating = false;
				redrawAfterEvent = true;
			}
		}
		
		if (cooldown > 0) {
			cooldown--;
			if (cooldown == 0)
				redrawAfterEvent = true;
		}
		// Any input reloads the countdown with 20, and it is then decremented in the same frame.
		// simulateStones therefore runs once, on the 19th idle frame, and not again until new
		// input arrives.
		if (showPrediction) {
			if (keys != 0)
				predictionDelay = 20;
			if (predictionDelay > 0) {
				predictionDelay--;
				if (predictionDelay == 0) {
					simulateStones(inDialog);
					redrawAfterEvent = true;
				}
			}
		}
	}

	

	/**
	 * The box height is newlines*14 + 52 + extraHeight, and the box is centred in 240x240. The method
	 * returns a y just below the text; for example, one newline and extraHeight=0 give a height of 66, a top
	 * of 87, text at 99 and a return value of 99 + 28 + 4 = 131.
	 */
	private int drawDialog(String text, int extraHeight, int width, boolean yesSelected) {
		int boxHeight = countChar(text, '\n') * 14 + 52 + extraHeight;
		int boxX = (240 - width) / 2;
		int boxY = (240 - boxHeight) / 2;
		drawYesNoDialog(boxX, boxY, width, boxHeight, yesSelected);
		drawCenteredLines(text, boxY + 12);
		return boxY + 12 + (countChar(text, '\n') + 1) * 14 + 4;
	}

	/**
	 * The box width is the widest line plus 24 pixels of margin.
	 */
	private int drawCenteredDialog(String text, int extraHeight, boolean yesSelected) {
		return drawDialog(text, extraHeight, measureLines(text) + 24, yesSelected);
	}

	private void drawMenuPointer(int x, int y) {
		canvas.drawImage(menuArrowSprite, x, y);
	}

	/*
	 * modes
	 * 0 red
	 * 1 green
	 * 2 yellow
	 */
	private void drawBar(int len, int teamIdx, int mode) {
		// The x position always comes from row 0 of boardPos and the y position from teamIdx's
		// row, so all bars start in the same column. A len of 0 or less, or an unknown mode, draws
		// nothing.
		int bx = boardPos[0][0];
		int by = boardPos[teamIdx][1]; 
		if (len > 0)
			switch (mode) {
			case 0:
				drawGradient(bx, by, len, 255, 64, 64);
				break;

			case 1:
				drawGradient(bx, by, len, 32, 238, 32);
				break;

			case 2:
				drawGradient(bx, by, len, 255, 238, 0);
				break;
			}
	}

	private void drawConfirmButton(int x, int y, int w, int h) {
		drawWindowBox(x, y, w, h);
		// The label sits 18 pixels above the panel's bottom edge, and addOkButton is given that
		// same y.
		drawCenteredScreenString("了解", (y + h) - 18, Color.rgb(0, 0, 0), Color.rgb(102, 170, 255));
		resetMenu();
		addOkButton((y + h) - 18);
	}

	private void drawSideArrow(int x, int y, int w, int h, int mode) {
		drawArrowButton(x, y, w, h, mode, 0);
	}

	/**
	 * A true flag fills the box with solid orange. Otherwise the box gets a black base and rows
	 * that darken from top to bottom: in page mode grey goes from 11900/50 = 238 down to 11900/65
	 * = 183; otherwise blue-tinted rows go from (80,160,255) down to about (47,94,150).
	 */
	private void drawBox(int x, int y, int w, int h, boolean pressed) {
		int i;
		if (inPageMode) {
			if (pressed) {
				fillRect(x, y, w, h, Color.rgb(255, 128, 0));
			} else {
				fillRect(x, y, w, h, Color.rgb(0, 0, 0));
				int j = w - 1;
				int k = h - 1;
				for (i = 0; i < k; i++)
					fillRect(x, y + i, j, 1, Color.rgb(11900 / (50 + (i * 15) / (k - 1)), 11900 / (50 + (i * 15) / (k - 1)), 11900 / (50 + (i * 15) / (k - 1))));

			}
		} else if (pressed) {
			fillRect(x, y, w, h, Color.rgb(255, 128, 0));
		} else {
			fillRect(x, y, w, h, Color.rgb(0, 0, 0));
			int l = w - 1;
			int i1 = h - 1;
			for (i = 0; i < i1; i++)
				fillRect(x, y + i, l, 1, Color.rgb(4000 / (50 + (i * 35) / (i1 - 1)), 8000 / (50 + (i * 35) / (i1 - 1)), 12750 / (50 + (i * 35) / (i1 - 1))));

		}
	}

	private void setTimer(int timer, int interval, boolean repeat) {
		timerInterval[timer] = interval;
		timerRepeat[timer] = repeat;
	}

	/**
	 * Clears a 74x12 area and prints s to its right. It then scans 70 columns with deviationKind,
	 * where k is the first zone-2 column, i the first zone-1 column, t counts zone 1 and zone 2
	 * together, and w1 counts zone 1 only. For example, zone 1 on columns 10-19 and zone 2 on
	 * 20-29 give k=20 and t=20, so the lock-coloured bar starts at ox+19 with width 20, then an
	 * orange bar of width 10 starts at ox+9.
	 */
	private void drawPlayerRow(int row, String s) {
		int ox = boardPos[0][0]; 
		int oy = boardPos[row][1]; 
		fillRect(ox - 1, oy - 1, 74, 12, Color.rgb(0, 0, 0));

		drawOutlinedText(s, ox + 76, oy, Color.rgb(255, 255, 255),
				Color.rgb(0, 0, 0));
		int i = -1;
		int w1 = 0;
		int k = -1;
		int t = 0;
		

		for (int j = 0; j < 70; j++) {
			switch (deviationKind(j, row)) {
			case 2:
				if (k == -1) {
					k = j;
				}
				t++;
				break;

			case 1:
				if (i == -1) {
					i = j;
				}
				w1++;
				t++;
				break;
			}
		}

		// A start column of 0 is raised to 1, so the fill, offset by -1, never begins left of
		// ox; -1 (no such column) stays, and that bar is not drawn.
		if (k == 0)
			k = 1;
		if (i == 0)
			i = 1;
		if (k != -1) {
			if (isSlotUnlocked(row))
				fillRect((ox + k) - 1, oy, t, 10, Color.rgb(119, 119, 170));
			else
				fillRect((ox + k) - 1, oy, t, 10, Color.rgb(68, 68, 68));
		}
		if (i != -1) {
			fillRect((ox + i) - 1, oy, w1, 10, Color.rgb(255, 170, 0));
		}
	}

	/**
	 * A negative slot index draws nothing. A slot with button text is drawn shifted by the scroll
	 * offsets, and buttonPressed records the highlight flag. Otherwise the area is cleared, but only
	 * when the id passes its gate: 4 needs allowMain, 21-30 need aimLocked, 7-12 need allowDraw,
	 * and 13-14 need allowRock or allowGuard. A gated id, such as 9 with allowDraw false, leaves
	 * both the screen and buttonPressed unchanged.
	 */
	private void drawItem(int id, boolean pressed) {
		// A key lies outside the play area, so it is drawn in an update, unclipped
		boolean inUpdate = painter.isDrawing();
		painter.beginUpdate();
		int slot = findSlotIndex(id);
		if (slot >= 0) {
			if (itemEnabled[slot]) {
				drawItemButton(id, new String(itemTexts[slot]), itemX[slot] - offsetX, itemY[slot] - offsetY, itemW[slot], itemH[slot], pressed);
				buttonPressed[slot] = pressed;
			} else if ((4 != id || allowMain) && (21 > id || id > 30 || aimLocked) && (7 > id || id > 12 || allowDraw) && (13 > id || id > 14 || allowRock || allowGuard) && (14 != id || allowGuard || allowRock)) {
				clearItemArea(itemX[slot] - 1, itemY[slot] - 1, itemW[slot] + 2, itemH[slot] + 2);
				buttonPressed[slot] = false;
			}
		}
		if (!inUpdate)
			painter.endUpdate();
	}

	/**
	 * Any exception, including an interrupt, just ends the sleep early.
	 */
	private void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception _ex) {
		}
	}

	 
	private void drawCenteredText(String s) {
		drawMessageBox(s, measureLines(s) + 24);
	}
	/*
	 *中央
	 */
	private void drawCenteredTextAt(String s, int y) {
		// Centres a box that is the text width plus 20; for example, text 100 wide gives x =
		// (240-120)/2 = 60.
		int dx = (240 - (measureLines(s) + 20)) / 2;
		drawTextBox(s, dx, y);
	}
	
	private void drawTextBox(String s, int x, int y) {
		// The box height is newlines*14 + 26, and the text is inset by 10 and 7.
		drawWindowBox(x, y, measureLines(s) + 20, countChar(s, '\n') * 14 + 26);
		drawScreenLines(s, x + 10, y + 7);
	}

	/**
	 * Sets the colour on the static painter, while drawTextSprite sets it on this view's canvas.
	 */
	private void drawTextWithColor(String s, int x, int y, int c) {
		painter.setColor(c);
		drawScreenLines(s, x, y);
	}

	private void drawTextSprite(String s, int x, int y, int color, int w) {
		drawTextShade(s, x, y, w);
		canvas.setColor(color);
		drawScreenLines(s, x, y);
	}

	private void drawTitleBox(String title, String body, int x, int y) {
		// Margins are symmetric inside 240x240; for example, x=5 and y=5 give a 230x230 box, and
		// the body text is wrapped to a width of 230-24 = 206.
		int w = 240 - x * 2;
		drawConfirmButton(x, y, w, 240 - y * 2);
		drawCenteredScreenString(title, y + 4, Color.rgb(255, 255, 0), Color
				.rgb(0, 0, 0));
		drawCenteredScreenText(wrapText(body, w - 24), y + 28, Color.rgb(0, 0, 0));
	}

	/**
	 * Each stat value in teamStats is used minus one as an index into gradeLabels, so stats must
	 * run from 1 up to the label count. Teams 2 and 10 are labelled as hidden, and bits 2 and 4 of
	 * stageFlags select the not-played and not-won notes. The side arrows appear only for a new
	 * game when bit 1 of stageFlags[1] is set.
	 */
	private void showTeamInfo(boolean newgame) {
		ensureOpponentImage();
		String title = newgame ? "開始相手チーム" : "相手チーム情報";
		drawRink();
		drawTitleBox(title, "", 5, 5);
		drawCenteredScreenText(teamProfiles[opponentTeam][0], 34, Color.rgb(0, 0, 255));
		String status = (opponentTeam == 2 || opponentTeam == 10) ? "隠しチーム" : "通常チーム";
		status = status + countSlots(opponentTeam);
		if ((stageFlags[opponentTeam] & 2) == 0)
			status = status + " - 未対戦";
		else if ((stageFlags[opponentTeam] & 4) == 0)
			status = status + " - 未勝利";
		drawCenteredScreenText(status, 52, Color.rgb(0, 0, 0));
		if (newgame && (stageFlags[1] & 1) != 0) {
			drawSideArrow(60, 40, Color.rgb(0, 0, 255), 0, -20);
			drawSideArrow(180, 40, Color.rgb(0, 0, 255), 1, 20);
		}
		fillRect(116, 72, 100, 96, Color.rgb(170, 170, 204));
		drawColoredString("方向精度  " + gradeLabels[teamStats[opponentTeam][0] - 1], 128,
				78, Color.rgb(0, 0, 146));
		drawColoredString("強さ精度  " + gradeLabels[teamStats[opponentTeam][1] - 1], 128,
				92, Color.rgb(0, 0, 146));
		drawColoredString("回転精度  " + gradeLabels[teamStats[opponentTeam][2] - 1], 128,
				106, Color.rgb(0, 0, 146));
		drawColoredString("限界      " + gradeLabels[teamStats[opponentTeam][3] - 1], 128,
				120, Color.rgb(0, 0, 146));
		drawColoredString("戦術      " + gradeLabels[teamStats[opponentTeam][4] - 1], 128,
				134, Color.rgb(0, 0, 146));
		drawColoredString("底力      " + gradeLabels[teamStats[opponentTeam][5] - 1], 128,
				148, Color.rgb(0, 0, 146));
		canvas.drawImageRegion(opponentImage, 18, 86, 40, 0, 80, 66);
		drawCenteredScreenText(teamProfiles[opponentTeam][1], 180, Color.rgb(0, 0, 0));
	}

	private void setPixelColor(byte[] data, int offset, int rgb, int tenths) {
		// Splits rgb into red, green and blue, then scales only green and blue by tenths/10, capping
		// them at 255. For example, 0x3050A0 with tenths=20 gives green 160 and blue 320, capped to 255,
		// while red stays 0x30.
		int red = (0xff0000 & rgb) >> 16;
		int green = (0xff00 & rgb) >> 8;
		int blue = rgb & 0xff;
		green = green * tenths / 10 <= 255 ? green * tenths / 10 : 255;
		blue = blue * tenths / 10 <= 255 ? blue * tenths / 10 : 255;
		data[offset] = (byte) red;
		data[offset + 1] = (byte) green;
		data[offset + 2] = (byte) blue;
	}

	private boolean inRect(int left, int right, int top, int bottom, int x, int y) {
		// Bounds are inclusive, and the argument order is left, right, top, bottom, then the
		// point's x and y.
		return left <= x && x <= right && top <= y && y <= bottom;
	}

	private void exitGame() {
		screenState = -4;
		game.terminate();
		gameThread = null;
	}

	/**
	 * Handles at most one pending item per call: input display first, then a queued message.
	 * Returns false when neither is set.
	 */
	private boolean handlePendingAction() {
		boolean flag = true;
		if (inputShown) {
			inputShown = false;
			inputResultType = 1;
			inputResultText = "";
		} else if (hasPendingMessage) {
			hasPendingMessage = false;
			showInputDialog(pendingInputText);
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * A dataVersion other than 12 after loading triggers a full reset to defaults. That reset sets
	 * rankingVersion to -1, which forces the ranking reset below as well. Each later marker other than
	 * 2 resets only its own group.
	 */
	private void initGameData() {
		random = new Random();
		loadSettings();
		byte savedVersion = dataVersion;
		if (dataVersion != 12) {
			clearRecord(0, 12500, 0);
			loadSettings();
			bgmVolume = 60;
			seVolume = 100;
			shortcutSettings[0] = 70;
			shortcutSettings[1] = 58;
			shortcutSettings[2] = 46;
			shortcutSettings[3] = 120;
			stageFlags[0] |= 1;
			for (int i = 0; i < 6; i++)
				abilities[i] = statLimits[i][0];

			// Puts back the version read before clearRecord, so the reset does not lose it.
			dataVersion = savedVersion;
			saveSettings();
			rankingVersion = -1;
		}
		if (rankingVersion != 2) {
			submittedScores[0] = 3;
			submittedScores[1] = 3;
			submittedScores[2] = 3;
			for (int i = 0; i < 10; i++) {
				rankingTable[0][i] = 3;
				rankingTable[1][i] = 3;
				rankingTable[2][i] = 3;
			}

			saveSettings();
		}
		if (modeVersion != 2) {
			chessMode = false;
		}
		if (savedMatchVersion != 2) {
			hasSavedMatch = false;
			saveSettings();
		}
		setTimer(0, 50, true);
		setTimer(1, 100, true);
		// Both timers run from the start: onTick(1) and processFrame(0) tick on them, and
		// animateDelivery only stops and restarts timer 0 around its run-up.
		startTimer(0);
		startTimer(1);
		screenState = -2;
	}

	/**
	 * If loading the main track throws, the hit sounds are never loaded, and no error is reported.
	 */
	private void loadMlds() {
		try {
			loadMainMld();
			loadHitMlds();
		} catch (Exception _ex) {
		}
	}

	private void loadMainMld() {
		MldFile music = ImageDecoder.loadSound("Main.mld");
		music.use();
		bgmPlayer = Overlay.getInstance(0);
		bgmPlayer.setSound(music);
		bgmPlayer.setRepeat(true);
	}

	private void loadHitMlds() {
		MldFile hit1 = ImageDecoder.loadSound("Hit.mld");
		hit1.use();
		hitPlayer1 = Overlay.getInstance(1);
		hitPlayer1.setSound(hit1);
		// All three effect overlays take their volume from seVolume as it stands when this method
		// runs.
		hitPlayer1.setVolume(seVolume);
		MldFile hit2 = ImageDecoder.loadSound("Hit2.mld");
		hit2.use();
		hitPlayer2 = Overlay.getInstance(2);
		hitPlayer2.setSound(hit2);
		hitPlayer2.setVolume(seVolume);
		MldFile hit3 = ImageDecoder.loadSound("Hit3.mld");
		hit3.use();
		hitPlayer3 = Overlay.getInstance(2);
		hitPlayer3.setSound(hit3);
		hitPlayer3.setVolume(seVolume);
	}

	/**
	 * The first failed load skips every later image and the sound loading, leaving those sprites
	 * null. The dirty-clearing and snapshot calls after the try block still run.
	 */
	private void loadImages() {
		try {
			ImageBuilder imgBldr = ImageDecoder.loadImage("Title.gif");
			imgBldr.decode();
			bgSprite = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("MenuArrow.gif");
			imgBldr.decode();
			menuArrowSprite = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("Sub.gif");
			imgBldr.decode();
			helpSprite = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("Link.gif");
			imgBldr.decode();
			rinkImage = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("Link2.gif");
			imgBldr.decode();
			iceImage = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("SepL.gif");
			imgBldr.decode();
			miniMapImage = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("HelpL.gif");
			imgBldr.decode();
			helpImage = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("SerifuR.gif");
			imgBldr.decode();
			iconSprite = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("ArrowU.gif");
			imgBldr.decode();
			arrowUpImage = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("ArrowUD.gif");
			imgBldr.decode();
			arrowUpDownImage = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("Number.gif");
			imgBldr.decode();
			digitsImage = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("StoneTh.gif");
			imgBldr.decode();
			stoneIcons = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("StoneY.gif");
			imgBldr.decode();
			stoneSprites[0] = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("StoneR.gif");
			imgBldr.decode();
			stoneSprites[1] = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("StoneYS.gif");
			imgBldr.decode();
			smallStoneSprites[0] = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("StoneRS.gif");
			imgBldr.decode();
			smallStoneSprites[1] = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("ArrowH.gif");
			imgBldr.decode();
			aimSprite = imgBldr.getSprite();
			imgBldr = ImageDecoder.loadImage("ArrowU2.gif");
			imgBldr.decode();
			arrowUp2Image = imgBldr.getSprite();
			playerImage = createPlayerImage(15658734, 1118481, 16763545, 6697728);
			opponentImage = null;
			imgBldr = ImageDecoder.loadImage("Jp.gif");
			imgBldr.decode();
			playerEmblem = imgBldr.getSprite();
			// Builds each team's sprite name from the third string of its teamProfiles entry.
			for (int i = 0; i < 11; i++)
				teamEmblems[i] = loadSprite(teamProfiles[i][2] + ".gif");

			loadMlds();
			setBgmPlaying(true);
		} catch (Exception _ex) {
		}
		// Snapshot 1 is prepared before snapshot 0, each cleared and then saved.
		invalidateScreen(1);
		presentScreen(1);
		invalidateScreen(0);
		presentScreen(0);
	}

	/*
	 * Keeps a curling game's state in one view, saves and restores it as a fixed binary record, and
	 * draws the ranking and options screens. saveSettings and loadSettings must write and read exactly
	 * the same field sequence, because each value is placed only by its position in the stream.
	 * syncOnlineScore sets rankingSyncResult, which drawNetworkRankingScreen then reads when screenState is 6
	 * to choose between the error text, the personal-rank layout and the plain ranking layout.
	 * rankingTable, submittedScores and rankingMode link the saved records to the online submission.
	 */
	/**
	* A surface-backed view whose fields are shared by the persistence, network and drawing methods
	* below, so changing a field's meaning affects all of them.
	*/

	private int score;
	private int numEnds;
	private boolean swapStones;
	private boolean bonusModeActive;
	private int pendingHammer;
	private int nextHammer;
	private boolean isLastEnd;
	private int setsCompleted;
	private int teamCount;
	private int score2;
	private int score3;
	private boolean blinkOn;
	private boolean belowMinimum;
	private int newRecordPlace;
	private int bonusTimer;
	private boolean tutorialFlag;
	private int recentRank;
	private boolean rankBelowFlag;
	private int rankScore1;
	private int rankScore2;
	private int rankScore3;
	private int[] stoneCurl = new int[17];
	private int[] skillLevels2;
	private int[] bonusLevels2;

	// Restores the saved settings and records; a failed read leaves the rest as it is.
	private void loadSettings() {
		int msgIndex = 0;
		DataInputStream stream = null;
		try {
			// Every read below depends on its position in record "0", so adding or reordering a
			// field here without the same change in saveSettings shifts every later value.
			stream = Assets.openInput("0", 0);
			dataVersion = stream.readByte();
			savedMatchVersion = stream.readByte();
			rankingVersion = stream.readByte();
			modeVersion = stream.readByte();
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
			submittedScores[0] = stream.readInt();
			submittedScores[1] = stream.readInt();
			submittedScores[2] = stream.readInt();
			frameNumber = stream.readInt();
			experience = stream.readInt();
			score = stream.readInt();
			endNumber = stream.readInt();
			bgmVolume = stream.readInt();
			seVolume = stream.readInt();
			opponentTeam = stream.readInt();
			rankingMode = stream.readInt();
			bonusTimer = stream.readInt();
			unlockedSkills = stream.readInt();
			for (int i = 0; i < 6; i++) {
				abilities[i] = stream.readInt();
			}
			for (int i = 0; i < 11; i++) {
				stageFlags[i] = stream.readInt();
			}
			for (int i = 0; i < 16; i++) {
				stoneX[i] = stream.readInt();
				stoneY[i] = stream.readInt();
				stoneSpin[i] = stream.readInt();
				stoneTeam[i] = stream.readInt();
			}
			for (int i = 0; i < 11; i++) {
				skillActive[i] = stream.readBoolean();
			}
			for (int i = 0; i < 2; i++) {
				scoreTable[i] = stream.readInt();
			}
			stoneSpeed[0] = stream.readInt();
			stoneAngle[0] = stream.readInt();
			stoneCurl[0] = stream.readInt();
			experience = stream.readInt();
			pendingHammer = stream.readInt();
			nextHammer = stream.readInt();
			stoneCount = stream.readInt();
			stamina = stream.readInt();
			matchPoints = stream.readInt();
			frameTick = stream.readInt();
			hasSavedMatch = stream.readBoolean();
			chessMode = stream.readBoolean();
			aimMode = stream.readBoolean();
			isVersus = stream.readBoolean();
			shortcutSettings[0] = stream.readByte();
			shortcutSettings[1] = stream.readByte();
			shortcutSettings[2] = stream.readByte();
			shortcutSettings[3] = stream.readByte();
			firstThrowerTurn = stream.readBoolean();
			ended = stream.readBoolean();
			staminaCapRaised = stream.readBoolean();
			playerThrowsFirst = stream.readBoolean();
			elapsedFrames = stream.readInt();
			bonusTimer = stream.readInt();
			bonusTimer = stream.readInt();
			totalScores[0] = stream.readInt();
			totalScores[1] = stream.readInt();
			totalScores[2] = stream.readInt();
			newsMonth = stream.readInt();
			newsNextMonth = stream.readInt();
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
			stream = Assets.openOutput("0", 0);
			// The first four bytes are written as fixed constants, and loadSettings reads them
			// back into dataVersion, savedMatchVersion, rankingVersion and modeVersion.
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
			stream.writeInt(submittedScores[0]);
			stream.writeInt(submittedScores[1]);
			stream.writeInt(submittedScores[2]);
			stream.writeInt(frameNumber);
			stream.writeInt(experience);
			stream.writeInt(score);
			stream.writeInt(endNumber);
			stream.writeInt(bgmVolume);
			stream.writeInt(seVolume);
			stream.writeInt(opponentTeam);
			stream.writeInt(rankingMode);
			stream.writeInt(bonusTimer);
			stream.writeInt(unlockedSkills);
			for (int i = 0; i < 6; i++) {
				stream.writeInt(abilities[i]);
			}
			for (int i = 0; i < 11; i++) {
				stream.writeInt(stageFlags[i]);
			}
			for (int i = 0; i < 16; i++) {
				stream.writeInt(stoneX[i]);
				stream.writeInt(stoneY[i]);
				stream.writeInt(stoneSpin[i]);
				stream.writeInt(stoneTeam[i]);
			}
			for (int i = 0; i < 11; i++) {
				stream.writeBoolean(skillActive[i]);
			}
			for (int i = 0; i < 2; i++) {
				stream.writeInt(scoreTable[i]);
			}
			stream.writeInt(stoneSpeed[0]);
			stream.writeInt(stoneAngle[0]);
			stream.writeInt(stoneCurl[0]);
			stream.writeInt(experience);
			stream.writeInt(pendingHammer);
			stream.writeInt(nextHammer);
			stream.writeInt(stoneCount);
			stream.writeInt(stamina);
			stream.writeInt(matchPoints);
			stream.writeInt(frameTick);
			stream.writeBoolean(hasSavedMatch);
			stream.writeBoolean(chessMode);
			stream.writeBoolean(aimMode);
			stream.writeBoolean(isVersus);
			stream.writeByte(shortcutSettings[0]);
			stream.writeByte(shortcutSettings[1]);
			stream.writeByte(shortcutSettings[2]);
			stream.writeByte(shortcutSettings[3]);
			stream.writeBoolean(firstThrowerTurn);
			stream.writeBoolean(ended);
			stream.writeBoolean(staminaCapRaised);
			stream.writeBoolean(playerThrowsFirst);
			stream.writeInt(elapsedFrames);
			stream.writeInt(bonusTimer);
			stream.writeInt(bonusTimer);
			stream.writeInt(totalScores[0]);
			stream.writeInt(totalScores[1]);
			stream.writeInt(totalScores[2]);
			stream.writeInt(newsMonth);
			stream.writeInt(newsNextMonth);
			for (; msgIndex < 20; msgIndex++) {
				stream.writeUTF(messages[msgIndex]);
			}
			stream.close();
			// The record is committed only after the stream has been closed.
			Assets.commit();
		} catch (Exception e) {
			try {
				stream.close();
				Assets.commit();
			} catch (Exception closeError) {}
		}
	}

	/**
	 * Always lists the top five team names first, then adds either the online results (screenState
	 * 6) or the local ranking-entry notice (screenState 4).
	 */
	private void drawNetworkRankingScreen() {
		drawOverlay();
		drawCenteredScreenString(
				"ベスト５(" + this.buttonTexts[this.rankingMode] + ")",
				16, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));

		// Rows are 16 pixels apart starting at y 40, so place n sits at y 40 + 16 × (n − 1); the
		// highlight in case 4 relies on this spacing.
		drawScreenLines("1位", 60, 40);
		drawTextRight(rankingScoreText(0), 180, 40);
		drawScreenLines("2位", 60, 56);
		drawTextRight(rankingScoreText(1), 180, 56);
		drawScreenLines("3位", 60, 72);
		drawTextRight(rankingScoreText(2), 180, 72);
		drawScreenLines("4位", 60, 88);
		drawTextRight(rankingScoreText(3), 180, 88);
		drawScreenLines("5位", 60, 104);
		drawTextRight(rankingScoreText(4), 180, 104);

		switch (screenState) {
		case 6:
			// A value of -1 is what syncOnlineScore leaves behind when submitRanking did not
			// succeed.
			if (rankingSyncResult == -1) {
				drawCenteredScreenText("エラー", 128, Color.rgb(255, 0, 0));
				drawCenteredText(
						"通信に失敗しました。電波・通信設定を確認して下さい。ﾊﾞｰｼﾞｮﾝｱｯﾌﾟが必要な可能性もあります。\n",
						156, Color.rgb(255, 255, 255), 196);
			} else {
				int startRow = 152;

				// When rankingSyncResult is 1, the best score was submitted, so the heading moves up to y
				// 120 to make room for the personal rank lines and the score rows start at 154
				// instead of 152.
				if (rankingSyncResult == 1) {
					drawCenteredScreenText("ネットランキング", 120, Color.rgb(255, 255, 255));

					drawCenteredText(
							"歴代："
									+ this.myRank
									+ "位"
									+ (this.rankBelowFlag ? "以下" : "") + "です",
							136);
					drawCenteredText("最新100人中" + this.recentRank + "位",
							220);

					startRow = 154;
				} else {
					drawCenteredScreenText("ネットランキング", 128, Color.rgb(255, 255, 255));
				}

				drawScreenLines("1位", 60, startRow);
				drawTextRight(formatPoints(this.rankScore1), 180, startRow);
				startRow += 16;
				drawScreenLines("2位", 60, startRow);
				drawTextRight(formatPoints(this.rankScore2), 180, startRow);
				startRow += 16;
				drawScreenLines("3位", 60, startRow);
				drawTextRight(formatPoints(this.rankScore3), 180, startRow);
				startRow += 16;
				drawCenteredText("登録者数 " + this.registeredCount + "人", 206);

				// The highlight coordinates 154, 170 and 186 are fixed and match the rows only
				// because this branch needs rankingSyncResult 1, which sets startRow to 154; for example,
				// myRank 2 redraws the second row at 154 + 16 = 170 in yellow.
				if (rankingSyncResult == 1 && blinkOn
						&& (1 <= this.myRank && this.myRank <= 3)) {
					switch (this.myRank) {
					case 1:
						drawColoredString("1位", 60, 154,
								Color.rgb(255, 255, 0));
						drawRightAlignedString(formatPoints(this.rankScore1), 180,
								154, Color.rgb(255, 255, 0));
						break;
					case 2:
						drawColoredString("2位", 60, 170,
								Color.rgb(255, 255, 0));
						drawRightAlignedString(formatPoints(this.rankScore2), 180,
								170, Color.rgb(255, 255, 0));
						break;
					case 3:
						drawColoredString("3位", 60, 186,
								Color.rgb(255, 255, 0));
						drawRightAlignedString(formatPoints(this.rankScore3), 180,
								186, Color.rgb(255, 255, 0));
						break;
					default:
						break;
					}
				}
			}
			break;
		case 4:
			if (blinkOn) {
				if (registerMode) {
					drawCenteredScreenText("ネットランキング登録可能", 142,
							Color.rgb(255, 255, 255));
				} else {
					drawCenteredScreenText("ネットランキング見れます", 142,
							Color.rgb(255, 255, 255));
				}

				// newRecordPlace is used here as a one-based place and rank as the zero-based row; for
				// example, newRecordPlace 3 gives rank 2 and y 2 × 16 + 40 = 72, the "3位" row. Values
				// outside 1 to 5 draw no highlight.
				int rank = newRecordPlace - 1;
				if (1 <= newRecordPlace && newRecordPlace <= 5) {
					drawColoredString(newRecordPlace + "位", 60, rank * 16 + 40,
							Color.rgb(255, 255, 0));
					drawRightAlignedString(rankingScoreText(rank), 180, rank * 16 + 40,
							Color.rgb(255, 255, 0));
					drawCenteredScreenText("ランキングIN!", 128,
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
		drawCenteredText("通信中…");
		canvas.flush();
		canvas.flush();
	}

	private void syncOnlineScore() {
		// Starting at -1 means any path where submitRanking returns false leaves the ranking
		// screen showing the error message.
		rankingSyncResult = -1;
		invalidateScreen(1);
		// When registerMode is set, the character's best local score is submitted; on success it
		// is copied into submittedScores and saved before rankingSyncResult becomes 1. Otherwise -1 is sent
		// in place of a score, and success gives rankingSyncResult 0.
		if (registerMode) {
			if (submitRanking(rankingTable[rankingMode][0], rankingMode)) {
				submittedScores[rankingMode] = rankingTable[rankingMode][0];
				saveSettings();
				rankingSyncResult = 1;
			}
		} else {
			if (submitRanking(-1, rankingMode)) {
				rankingSyncResult = 0;
			}
		}

		// These calls run whether or not the submission succeeded.
		invalidateScreen(1);
		presentScreen(1);
	}

	/**
	 * Draws five rows with indices 0 to 4: the two volumes padded to width 4, then three shortcut
	 * speeds taken from formatSpeedLabel with slots 0 to 2.
	 */
	private void drawOptionsScreen() {
		// The soft-key labels are set before syncRenderer, so the blank first key and the back
		// label appear with this frame.
		setSoftKeyLabel(1, "");
		setSoftKeyLabel(2, "戻る");
		syncRenderer();
		drawOverlay();
		drawCenteredScreenString("オプション", 10, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));

		drawListRow("タイトル音楽", padLeft(bgmVolume, 4),
				"タイトルの音楽の音量設定です。決定キーで設定変更します。",
				0);
		drawListRow("ストーン衝突音", padLeft(seVolume, 4),
				"ストーン衝突時の効果音の音量設定です。機種によっては、鳴りません。",
				1);
		drawListRow("ショートカット1",
				formatSpeedLabel(0),
				"ショートカットキー1を押したときの機能です。デフォルトは速度70ですが、初期能力では上限69です。",
				2);
		drawListRow("ショートカット2",
				formatSpeedLabel(1),
				"ショートカットキー2を押したときの機能です。デフォルトは速度58です。",
				3);
		drawListRow("ショートカット3",
				formatSpeedLabel(2),
				"ショートカットキー3を押したときの機能です。デフォルトは速度46です。チェスモード時のみ出ます。",
				4);
	}

	// Sends an HTTP GET for url and returns the reply body, or null when the request fails.
	private String fetchUrlText(String url) {
		try {
			java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			try {
				return new String(readAll(conn.getInputStream()), "UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	// Encodes text for a URL query value (UTF-8, spaces as '+').
	private String urlEncode(String text) {
		return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
	}

	// Opens the link in the browser with an ACTION_VIEW Intent.
	private void openUrl(String url) {
		getContext().startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
	}

	// The news box counts as shown only while drawNewsBox draws it; a frame that skips it clears this.
	private void resetNoticeState() {
		popupActive = false;
	}

	/*
	 * Draws the game's help pages and its exit sequence onto a SurfaceView, and tells which screen
	 * states count as waiting states. showHelp builds one page of text chosen by helpPage, mixing
	 * fixed Japanese lines with entries of helpTexts, after setting the two soft-key labels and
	 * redrawing the frame. exitApp sets the sound and dialog flags, then runs the confirmation loop.
	 * Only when that loop returns true does it stop bgmPlayer, show a progress screen, save, show a
	 * notice picked from messages by dayStreak, and move screenState to -4. screenState, helpPage and
	 * the message fields are shared by these methods and the drawing helpers they call.
	 */

    private boolean redrawRequested;
    private boolean loaded;
    private int waitFrames;
    private boolean isDialogList;
    /**
     * Picks the exit notice: exitApp maps it to an even index of messages.
     */
    private int dayStreak;
    Sprite titleImage;
    Sprite logoImage;
    /**
     * Current help page, expected in 1..23. Any other value falls to the default branch and draws
     * an empty body.
     */
    private int helpPage;
    Sprite stoneImage;
    Sprite cursorImage;
    Sprite frameImage;
    private boolean[] unlockedFlags;
    private int[] scores;

    private void showHelp() {
        // Soft-key slot 1 gets a label only on the last page, whose text tells the player to use
        // the access key. Slot 2 always reads "back".
        setSoftKeyLabel(1, helpPage == 23 ? "ｱｸｾｽ" : "");
        setSoftKeyLabel(2, "戻る");
        syncRenderer();
        drawOverlay();
        resetMenu();
        drawCursorMark(40, 20, Color.rgb(255, 255, 0), 0);
        drawCursorMark(200, 20, Color.rgb(255, 255, 0), 1);
        // The title shows the page count as a fixed 23, so adding a page means changing this
        // string and the switch together.
        drawCenteredScreenString("遊び方 " + helpPage + "/23", 15, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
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
                canvas.drawImage(helpImage, 180, 48);
                break;
            }
            case 3: {
                msg += "■ルール説明\n"; //$NON-NLS-1$
                msg += helpTexts[0] + "\n\n";
                msg += helpTexts[1] + "\n\n";
                break;
            }
            case 4: {
                msg += helpTexts[2] + "\n\n";
                msg += helpTexts[3] + "\n\n";
                break;
            }
            case 5: {
                msg += "■特別ルール\n"; //$NON-NLS-1$
                msg += helpTexts[4] + "\n\n";
                break;
            }
            case 6: {
                msg += "■操作方法\n"; //$NON-NLS-1$
                msg += helpTexts[5] + "\n\n";
                break;
            }
            case 7: {
                msg += "■通常モードについて\n"; //$NON-NLS-1$
                msg += "通常モードはアクション要素や成長要素がある通常のがちんこシリーズのモードです。\n\n"; //$NON-NLS-1$
                msg += "●ストーン投球\n"; //$NON-NLS-1$
                msg += helpTexts[6] + "\n\n";
                break;
            }
            case 8: {
                msg += helpTexts[7] + "\n\n";
                break;
            }
            case 9: {
                msg += "●通常投げ投球\n";
                msg += helpTexts[8] + "\n\n";
                msg += helpTexts[9] + "\n\n";
                break;
            }
            case 10: {
                msg += "●狙い投げ投球\n"; //$NON-NLS-1$
                msg += helpTexts[10] + "\n\n";
                break;
            }
            case 11: {
                msg += helpTexts[11] + "\n\n";
                break;
            }
            case 12: {
                msg += "■スイープについて\n"; //$NON-NLS-1$
                msg += helpTexts[12] + "\n\n";
                msg += "■投球後について\n";
                msg += helpTexts[13] + "\n\n";
                break;
            }
            case 13: {
                msg += "■スキルについて\n"; //$NON-NLS-1$
                msg += helpTexts[14] + "\n\n";
                break;
            }
            case 14: {
                msg += "■スコアについて\n"; //$NON-NLS-1$
                msg += helpTexts[15] + "\n\n";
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
                msg += helpTexts[16] + "\n\n";
                break;
            }
            case 18: {
                msg += "■チェスモードについて\n"; //$NON-NLS-1$
                msg += helpTexts[17] + "\n\n";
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
        confirmYes = false;
        isDialogList = false;
        // The list form of the dialog is enabled only in states 0, 1 or -1, and only when no exit
        // was asked for (BACK on the title asks for the confirmation instead).
        if (screenState == 0 || screenState == 1 ||
                screenState == -1) {
            if (!exitRequested) {
                isDialogList = true;
            }
        }
        // The request is taken: onKeyDown passes the keys on again, for the dialog.
        exitRequested = false;
        // The whole shutdown sequence below runs only when this loop returns true. Otherwise the
        // method returns with the game state untouched.
        if (runDialogLoop()) {
            // Player confirmed exit
            if (bgmPlayer != null) {
                // The overlay is stopped before the final frames are drawn.
                bgmPlayer.stop();
            }
            // Each begin/end pair brackets one complete frame. The progress frame is finished
            // before the pause and the save.
            canvas.lock();
            fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            drawCenteredScreenText("終了処理中...", 60, Color.rgb(255, 255, 255));
            canvas.unlock();
            try {
                // The pause leaves the progress frame on screen for about 100 ms. An interruption
                // is swallowed, so the save still runs.
                Thread.sleep(100L);
            } catch (Exception e) {
            }

            // Save before exiting
            saveSettings();

            // Show farewell message and a short notice
            canvas.lock();
            // Rotates the notice by dayStreak. For example, dayStreak 7 gives (12 % 10) * 2 = 4,
            // and dayStreak 15 gives (20 % 10) * 2 = 0.
            messageIndex = ((dayStreak + 5) % 10) * 2;
            setSoftKeyLabel(1, "ｱｸｾｽ");
            setSoftKeyLabel(2, "");

            // Runs after both soft-key labels are set, so the farewell frame shows "ｱｸｾｽ" with
            // slot 2 empty.
            syncRenderer();

            fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            drawCenteredScreenText("アプリを終了しました", 60, Color.rgb(255, 255, 255));
            drawCenteredScreenText("ミニお知らせ", 120, Color.rgb(255, 255, 255));
            // The notice is drawn at y 150, below the "mini notice" heading at y 120.
            drawCenteredScreenText(messages[messageIndex], 150, Color.rgb(255, 255, 255));
            canvas.unlock();

            // Enter shutdown state
            screenState = -4;
            // Runs after screenState has become -4, inside the confirmed branch only.
            drawMargins();
        }
    }

    private void cancelShot() {
        // Has no logic of its own and hands straight off to exitGame.
        exitGame();
    }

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
	/**
	* Besides the surface callbacks and Runnable, the view keeps all game, menu and layout state in
	* the fields below, and its methods share that state without locking, except where SyncLock.lock
	* guards drawing.
	*/

    /**
     * saveConfig writes pendingOrientation instead of orientation whenever the two differ, so a
     * requested change is what gets saved.
     */
    public int pendingOrientation;
    private int dragDirX;
    private int dragDirY;
    private boolean hasResult;
    private boolean pendingOk;
    private int resultTimer;
    private int frameTimer;
    private int bestResultIndex;
    private int turnNumber;
    private int cpuSkill;
    private int touchTimer;
    private boolean touchPressed;
    private boolean touchLocked;
    private Painter viewPainter;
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
    private boolean forceNewsFetch;
    private boolean inDialogLoop;
    private boolean needsMenuRedraw;
    private boolean canMove;
    private boolean keyTouched;
    private int startTouchX;
    private int startTouchY;
    private boolean inMenuLoop;
    private boolean channelRequests;
    private long flashTime;
    private boolean flashOn;
    private long holdStartTime;
    private boolean holdReady;
    private boolean holdActive;
    private boolean popupActive;
    private boolean popupClosed;
    private int menuCount;
    private String savedLeftKeyLabel;
    private String savedRightKeyLabel;
    private int newsBoxX;
    private int newsBoxY;
    private int newsBoxWidth;
    private int pendingKeyCode;
    private boolean hasPendingKey;
    private int selectedSlot;
    private int newsBoxHeight;
    /**
     * Count of spin steps already made during the current lower-band touch; updateMenu compares
     * it with the elapsed hold time.
     */
    private int spinRepeatSteps;
    private long dragStartTime;
    private boolean dragVertical;
    Sprite houseSprite;
    Sprite broomSprite;
    Overlay activeOverlay = null;
    Sprite[] sprites = new Sprite[11];
    Sprite[] leftArrowSprites = new Sprite[2];
    private int[][] stonePositions;
    private int[][] stoneVelocities;
    private int[] resultDisplay;
    String[] softKeyLabels;
    int buttonWidth;
    
    /**
     * Sets the six soft-key labels for the current screenState and, in state 21, keeps turning
     * the spin while a touch is held in the sheet's lower band.
     */
    private void updateMenu() {
        switch (screenState)
        {
            case 17:
                setSoftKeys( "最小", "最大","-10", "+10","+100","-100");
                break;
            case 21:
                // With chessMode set, the fourth key shows a third speed label instead of the
                // toggle between the two throw modes.
                if(chessMode)
                    setSoftKeys( "左回転", "右回転","回転\nﾘｾｯﾄ", formatSpeedLabelMultiline(2), formatSpeedLabelMultiline(0), formatSpeedLabelMultiline(1));
                else
                    setSoftKeys( "左回転", "右回転","回転\nﾘｾｯﾄ", aimMode?"通常\n投げへ":"狙い\n投げへ", formatSpeedLabelMultiline(0), formatSpeedLabelMultiline(1));
                
                // after a 0.5 s hold, the throw direction is re-evaluated every 100 ms
                if(dragInLowerArea && (System.currentTimeMillis() - dragStartTime - 500 > 0?System.currentTimeMillis() - dragStartTime - 500:0 ) / 100 > spinRepeatSteps)
                {
                    // Example: 800 ms after dragStartTime the quotient is (800 - 500) / 100 = 3,
                    // so spinRepeatSteps steps 0, 1, 2, 3 over successive calls, one re-aim per call.
                    // Before 500 ms the ternary clamps the value to 0, which never exceeds
                    // spinRepeatSteps.
                    spinRepeatSteps ++;
                    chooseThrowDirection(prevTouchX, prevTouchY);
                }
                break;
            
            default:
                setSoftKeys( "", "","", "", "", "");
                break;
        }
    }
    
    private int getBaseValue() {
        return 1;
    }
    
    private void drawButtonGrid() {
        // In compact layout the grid is always laid out; in portrait it needs cpuAssist and flag
        // 0x4 cleared.
        boolean showGrid = (portrait && cpuAssist && (flags & 0x4) == 0) || compact;
        if(showGrid){
            // Two rows of three 46x34 cells at x = 4, 54, 104 and y = 6, 44; the top row uses ids
            // 7, 9, 8 in that order.
            placeButton( 7, 4,  6, 46, 34, false, "");
            placeButton( 9, 54,  6, 46, 34, false, "");
            placeButton( 8, 104,  6, 46, 34, false, "");
            placeButton(10, 4,  44, 46, 34, false, "");
            placeButton(11, 54,  44, 46, 34, false, "");
            placeButton(12, 104,  44, 46, 34, false, "");
        }
    }

    private void reapplyOrientation() {
        // After the short pause, pendingOrientation is matched to orientation, so saveConfig then
        // writes orientation itself.
        pause(150L);
        changeOrientation(orientation);
        pendingOrientation = orientation;
        saveConfig();
        needsRedraw = true;
    }

    private int getButtonY() {
        return isEmulatorLandscape() ? 83 : 100;
    }


    private int getPressedButton() {
        // Returns -1 whenever the primary pointer is not down, so a stale pressedButton is never
        // reported.
        return buttonEnabled[0] ? pressedButton : -1;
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
     * offsets reach the screen edge. Nothing is drawn in portrait while Curling.keyBarMode is
     * set.
     */
    private void drawMargins() {
        if (!portrait || !Curling.keyBarMode) {
            game.setKeyBarVisible(true);
            if(portrait){
                if(compact || forcePanel){
                    // 上の黒い帯
                    painter.beginUpdate();
                    fillRect(0, -offsetY, 240, offsetY, Color.rgb(0,0,0));
                    painter.endUpdate();
                }
            } else {
                painter.beginUpdate();
                // In landscape the left margin is offsetX wide and the right strip starts at x =
                // 240 and is adHeightBase wide.
                fillRect(-offsetX, 0, offsetX, 240, Color.rgb(0,0,0));
                fillRect(240, 0, adHeightBase, 240, Color.rgb(0,0,0));
                painter.endUpdate();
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
            if (System.currentTimeMillis() - flashTime >= DateUtils.MINUTE_IN_MILLIS) {
                flashOn = !flashOn;
                flashTime = System.currentTimeMillis();
                setButtonLabel(15, flashOn ? " 無料\nゲーム" : " Moco\nゲーム");
            }
        }
        
        // During this early return the hold flags keep their previous values, so the key bar is
        // left as it was.
        if (screenState == -4 || popupActive || launchCount < 3) {
            return;
        }
        if (isKeyBarScreen(screenState)) {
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
            game.setKeyBarVisible(holdReady);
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
            drawRectColored(x, y, popupW, 24, Color.rgb(255, 255, 0));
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
     * Runs the popup timeout. A popup closes 8000 ms after holdStartTime, and once popupClosed is
     * set the rest of this method is skipped for good. In states 0 and -10399, a primary touch
     * inside the cell rectangle opens the link text stored after messages[messageIndex].
     */
    private void updateTimers() {
        checkPopupTimeout();
        if (popupClosed) {
            return;
        }
        if (popupActive && System.currentTimeMillis() - holdStartTime >= 8000L) {
            popupActive = false;
            popupClosed = true;
            needsRedraw = true;
        }
        
        switch (screenState)
        {
        case -10399:
        case 0:
            if (buttonEnabled[0] && popupActive) {
                int x = pointerX[0];
                int y = pointerY[0];
                if (inRect(newsBoxX, newsBoxX + newsBoxWidth, newsBoxY, newsBoxY + newsBoxHeight, x, y)) {
                    openUrl(messages[messageIndex + 1]);
                    // The touch is spent on the link: frames while it is still held open nothing.
                    buttonEnabled[0] = false;
                }
            }
            // The popup is also dropped when exit is pending or the state is -10399, provided the
            // layout is compact, forced to panel, or areaY is 82 or less.
            if ((screenState == -10399 || mainMenuOpen) && (compact || forcePanel || areaY <= 82)) {
                popupActive = false;
                popupClosed = true;
                needsRedraw = true;
            }
            break;
        default:
            break;
        }
    }

    // Option values, the same texts handleMenuAction writes for these settings
    private String clockLabel() {
        return (flags & 0x1) != 0 ? "有り" : "無し";
    }
    
    private String sleepLabel() {
        return deviceSetting == 0 ? "端末設定" : "しない";
    }
    
    private String navigationLabel() {
        return (flags & 0x400) != 0 ? "表示無し" : "有り";
    }
    
    private String subKeyLabel() {
        return (flags & 0x4) != 0 ? "下側" : "上側";
    }
    
    /**
     * Fills the dialog entries in display order. Entry 0 is landscape-only and entry 1 is
     * portrait-with-cpuAssist-only, so the two never appear together. menuCount therefore ends as
     * 4, or as 3 in portrait without cpuAssist, and menuActions needs room for 4.
     */
    private void buildMenuItems() {
        menuCount = 0;
        if (!portrait) {
            menuActions[menuCount++] = 0;
        }
        if (portrait && cpuAssist) {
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
            painter.lock();
            drawGradient(10, dialogY, 220, dialogH);
            resetMenu();
            int y = dialogY + 14;
            for (int i = 0; i < menuCount; i++) {
                drawOptionRow(i, y);
                y += 26;
            }
            y += 8;
            drawCenteredScreenString("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9",
                    y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            painter.unlock();
        } else {
            painter.lock();
            drawGradient(10, 80, 220, 80);
            drawCenteredScreenString("本当にアプリを終了しますか？", 90, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            resetMenu();
            addChoiceButton(40, 120, 70, 26, 0);
            addChoiceButton(130, 120, 70, 26, 1);
            painter.unlock();
        }
    }
    
    /**
     * Runs a modal dialog on the calling thread. It saves the soft-key texts and a copy of the
     * back buffer, draws the dialog, and then polls getKeyState as an input bit mask, where 0
     * means nothing is held. The return value is true only for the confirmation dialog with
     * confirmYes still set; the list dialog always returns false.
     */
    private boolean runDialogLoop() {
        boolean soundSaved = false;
        if (Curling.keyBarMode) {
            game.setKeyBarVisible(true);
        }
        inDialogLoop = true;
        confirmYes = true;
        finished = false;
        savedLeftKeyLabel = new String(leftKeyLabel);
        savedRightKeyLabel = new String(rightKeyLabel);
        savedScreen = Sprite.createImage(getWidth(), getHeight());
        new Painter(savedScreen).drawImage(backBuffer, 0, 0);
        if (isDialogList) {
            setSoftKeyLabel(1, "OK");
            setSoftKeyLabel(2, "");
        } else {
            setSoftKeyLabel(1, "");
            setSoftKeyLabel(2, "");
        }
        syncRenderer();
        flushPendingSlots();
        painter.setFontSize(12);
        showDialog();
        // Waits for every input to be released, so the press that opened the dialog is not taken
        // as a choice.
        while (getKeyState() != 0) {
            pause(15L);
        }
        if (isDialogList) {
            // The list dialog stays open until finished is set or bit 0x40 appears; bit 0x80000
            // toggles deviceSetting and redraws.
            while (!finished && (getKeyState() & 0x40) == 0) {
                if ((getKeyState() & 0x80000) != 0) {
                    deviceSetting ^= 1;
                    buttonLabels[2] = sleepLabel();
                    showDialog();
                    while (getKeyState() != 0) {
                        pause(15L);
                    }
                }
            }
            // Waits for bit 0x40 to be released so that the closing press does not reach the
            // screen underneath.
            while ((getKeyState() & 0x40) != 0) {
                pause(15L);
            }
        } else {
            // The confirmation dialog ends on bit 0x2; bits 0x10 and 0x20 both flip the
            // highlighted choice kept in confirmYes.
            while ((getKeyState() & 0x2) == 0) {
                if ((getKeyState() & 0x10) != 0 || (getKeyState() & 0x20) != 0) {
                    confirmYes = !confirmYes;
                    showDialog();
                    while (getKeyState() != 0) {
                        pause(15L);
                    }
                }
            }
        }
        resetSelection();
        clearKeyFlags();
        phase = 3;
        // When finished is set the old screen is not restored, because enterInitMode replaces it
        // with the calibration screen.
        if (!finished) {
            // restore the screen saved before the dialog was drawn
            new Painter(backBuffer).drawImage(savedScreen, 0, 0);
            // The dialog's buttons and rows go with it: the screen beneath lays out nothing anew.
            resetMenu();
            painter.invalidate(Painter.ALL_AREAS);
            setSoftKeyLabel(1, savedLeftKeyLabel);
            setSoftKeyLabel(2, savedRightKeyLabel);
            syncRenderer();
        }
        inDialogLoop = false;
        saveConfig();
        if (isDialogList) {
            game.setKeyBarVisible(false);
            saveConfig();
            if (finished) {
                enterInitMode();
            }
        } else {
            if (!confirmYes) {
                game.setKeyBarVisible(false);
            }
            saveConfig();
            soundSaved = confirmYes;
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
                            // While inDialogLoop is set the break below is skipped and control falls
                            // into default, so the slot is cleared as in other states.
                            if (!inDialogLoop) {
                                // A slot is drawn here only once, when one of the two text buffers
                                // first becomes non-empty.
                                if (!itemEnabled[slot] && (!leftKeyLabel.toString().equals("") || !rightKeyLabel.toString().equals(""))) {
                                    itemEnabled[slot] = true;
                                    synchronized (SyncLock.lock) {
                                        painter.beginUpdate();
                                        drawItem(i, false);
                                        painter.endUpdate();
                                    }
                                }
                                break;
                            }
                        default:
                            if (itemEnabled[slot])
                            {
                                itemEnabled[slot] = false;
                                synchronized (SyncLock.lock) {
                                    painter.beginUpdate();
                                    drawItem(i, false);
                                    painter.endUpdate();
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
        game.setKeyBarVisible(false);
        calibrationTaps = 0;
        prevMode = screenState;
        initDone = false;
        screenState = -10340;
        needsMenuRedraw = true;
    }
    
    private void drawInitScreen() {
        painter.setFontSize(12);
        // calibrationTaps counts the targets already tapped, so 9 or more means calibration is
        // complete.
        if (calibrationTaps >= 9) {
            setSoftKeyLabel(1, "設定");
            setSoftKeyLabel(2, "戻る");
        } else {
            setSoftKeyLabel(1, calibrationTaps == 0 ? "初期化" : "");
            setSoftKeyLabel(2, "戻る");
        }
        syncRenderer();
        fillRect(0, 0, 240, 240, Color.rgb(64, 64, 64));
        drawCenteredScreenText("9つの□の中心を左上から順にタップ。", 12, Color.rgb(255, 255, 255));
        if (initDone) {
            fillRect(40, 152, 160, 28, Color.rgb(0, 0, 0));
            drawCenteredScreenText("初期化しました。", 160, Color.rgb(255, 255, 255));
        } else if (calibrationTaps >= 9) {
            fillRect(10, 144, 220, 44, Color.rgb(0, 0, 0));
            drawCenteredScreenText("完全な調整をしたい場合、画面の向き\nを変えた際には再実行してください。", 152,
                    Color.rgb(255, 255, 255));
        }
        for (int i = 0; i < 9; i++) {
            int x = calibrationTargets[i][0];
            int y = calibrationTargets[i][1];
            // Targets not yet tapped are drawn with drawRectColored in white, and tapped ones are filled
            // orange.
            if (i >= calibrationTaps) {
                drawRectColored(x - 5, y - 5, 10, 10, Color.rgb(255, 255, 255));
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
        int dayNumber = (int) (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS);
        launchCount++;
        // Example: when launchCount becomes 1, 2 and 3, dayStreak becomes -2, -1 and 0. After
        // that it rises by one per call, and drops to 0 with a save request when 5 or more days
        // have passed since lastDay.
        if (launchCount > 3) {
            dayStreak++;
            if (dayNumber - lastDay >= 5) {
                dayStreak = 0;
                forceNewsFetch = true;
            }
        } else {
            dayStreak = launchCount - 3;
        }
        if (lastDay == 0) {
            forceNewsFetch = true;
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
        try (DataInputStream dis = Assets.openInput("config", 0)) {
            orientation = dis.readInt();
            flags = dis.readInt();
            deviceSetting = dis.readInt();
            launchCount = dis.readInt();
            lastDay = dis.readInt();
            dayStreak = dis.readInt();
            for (int i = 0; i < 3; i++) {
                touchOffsetX[i] = dis.readInt();
                touchOffsetY[i] = dis.readInt();
            }
            String savedDeviceId = dis.readUTF();
            dis.close();
            Log.i("MyTrace", "andConfigOrient = " + orientation + " kishu = " + savedDeviceId + " getConfigKishu() = " + getDeviceId());
            // a config written on another device model is reset
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) && !savedDeviceId.equals("") && !savedDeviceId.equals(getDeviceId())){
                Log.i("MyTrace", "Init Config!");
                orientation = 0;
                for (int i = 0; i < 3; i++) {
                    touchOffsetX[i] = 0;
                    touchOffsetY[i] = 0;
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
            if(Math.abs(touchOffsetX[i]) > 16) touchOffsetX[i] = 0;
            if(Math.abs(touchOffsetY[i]) > 16) touchOffsetY[i] = 0;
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
            dos.writeInt(launchCount);
            dos.writeInt(lastDay);
            dos.writeInt(dayStreak);
            for (int i = 0; i < 3; i++) {
                dos.writeInt(touchOffsetX[i]);
                dos.writeInt(touchOffsetY[i]);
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
    private int computeAngle(int dx, int dy) {
        int divisor = 1;
        int ratio;
        
        if (Math.abs(dx) < Math.abs(dy)) {
            int scaled = Math.abs(dx) * 1000;
            if (Math.abs(dy) > 1) {
                divisor = Math.abs(dy);
            }
            ratio = scaled / divisor;
        } else {
            int scaled = Math.abs(dy) * 1000;
            if (Math.abs(dx) > 1) {
                divisor = Math.abs(dx);
            }
            ratio = scaled / divisor;
        }
        int angle = 0;
        while (true) {
            if (angle > 450) {
                angle = -1;
                break;
            }
            if (ratio <= tangentTable[angle]) {
                break;
            }
            angle++;
        }
        if (Math.abs(dx) < Math.abs(dy)) {
            if (dx < 0 || dy < 0) {
                if (dx < 0 && dy >= 0) {
                    angle = -angle;
                } else if (dx >= 0 && dy < 0) {
                    angle = 1800 - angle;
                } else if (dx < 0 && dy < 0) {
                    angle -= 1800;
                }
            }
        } else if (dx >= 0 && dy >= 0) {
            angle = 900 - angle;
        } else if (dx < 0 && dy >= 0) {
            angle -= 900;
        } else if (dx >= 0 && dy < 0) {
            angle += 900;
        } else if (dx < 0 && dy < 0) {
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
     * Acts only on the first event of each pointer, while pointerDown for it is still false; later
     * events are not handled here. Handlers are tried in turn: handleAction, then handleTouch for
     * the primary pointer outside menus and dialogs, then the touchable key area, and finally
     * general press handling.
     */
    private void onTouch(int rawX, int rawY, int pointer) {
        int x = adjustEdgeTouchX(rawX);
        int y = adjustEdgeTouchY(rawY);
        
        if (portrait) {
            if (x >= 240-1) {
                x = 240-1;
            }
            if (x <= 0) {
                x = 0;
            }
        }
        
        pointerX[pointer] = x;
        pointerY[pointer] = y;
        // In landscape only x is range-checked, so any y counts as inside.
        boolean inside = x >= 0 && x <= 240 && (!portrait || y >= 0 && y <= 240);
        
        if (!pointerDown[pointer]) {
            pointerDown[pointer] = true;
            pointerStartX[pointer] = pointerX[pointer];
            pointerStartY[pointer] = pointerY[pointer];
            buttonDown[pointer] = false;
            canMove = false;
            keyTouched = false;
            if (pointer == 0)
            {
                prevTouchX = pointerX[pointer];
                prevTouchY = pointerY[pointer];
                lastTouchMillis = System.currentTimeMillis();
                flingVelocityX = 0;
                flingVelocityY = 0;
                canMove = inside;
            }
            if (!handleCalibrationTap(pointerX[pointer], pointerY[pointer], inside)) {
                if (inMenuLoop || blocked || inDialogLoop || pointer != 0 || !handleShotTouch(pointerX[pointer], pointerY[pointer], inside)) {
                    if (isTouchable(x, y) && inside) {
                        triggerKey(1);
                        keyTouched = true;
                    }
                    else if (screenState != -4 || portrait || x >= 0 && 240 > x) {
                        buttonHeld[pointer] = false;
                        buttonEnabled[pointer] = true;
                        onTouchDown(pointerX[pointer], pointerY[pointer], pointer);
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
    
    private void drawArrowButton(int x, int y, int color, int direction, int dx, int dy) {
        // The arrow is also drawn as pressed in compact or panel layouts and in states -10398, 4
        // and 10.
        boolean large = touchLocked;
        
        if (compact || forcePanel) {
            large = true;
        }
        
        switch (screenState) {
            case -10398:
            case 4:
            case 10:
                large = true;
                break;
            default:
                break;
        }
        
        // direction 0 places item 3 20 px left of x, and direction 1 places item 4 at x; both are raised
        // 7 px.
        switch (direction) {
            case 0:
                addArrowItem(x - 20 + dx, y + dy - 7, 3, large);
                break;
            case 1:
                addArrowItem(x + dx, y + dy - 7, 4, large);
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
    
    private void showThinking(String s) {
        beginFrame();
        drawCenteredText(s);
        endFrame();
    }
    
    private void drawMessageBox(String text, int width) {
        int x = (240 - width) / 2;
        // Wraps the text to the width minus 24 px margins and sizes the box at 14 px per line plus
        // 13. Example: two lines give 41 px, so y = 99.
        int height = countChar(wrapText(text, width - 24), '\n') * 14 + 14 + 13;
        int y = (240 - height) / 2;
        
        drawWindowBox(x, y, width, height);
        drawCenteredLines(wrapText(text, width - 24), y + 8);
    }

	/*
	 * Draws a curling game on a SurfaceView and turns touches into game input. Drawing goes through
	 * the instance painter for the sheet, stones, thrower, mini-map, trails, windows and text, while
	 * prompts and direct key, button and entry redraws go to the shared static painter inside
	 * lock/unlock. Stone and trail positions are kept in thousandths of a pixel and mapped to a
	 * 240-pixel-wide virtual screen as x/1000 + 100 and 1100 - y/1000 - scrollY. Touch handlers
	 * convert raw coordinates, record per-pointer state in parallel arrays, then offer pointer 0 to
	 * state-specific handlers before falling back to soft-key handling. The state field picks which
	 * branch each handler takes.
	 */

    /**
     * Thrower position in screen pixels, used only once scrollY passes 860; throwerY is still
     * shifted by scrollY when drawn.
     */
    private int throwerX;
    private int throwerY;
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
    private boolean vsMode;
    private boolean altUniform;
    private boolean fixedStats;
    private boolean secondPlayer;
    private boolean showTrails;
    private boolean showAllTrails;
    private boolean showRanks;
    private int stageNumber;
    private boolean clampX;
    private boolean hasHardKeys;
    private boolean touchIgnored;
    private boolean keysDirty;
    private boolean modalActive;
    private boolean gestureMode;
    private boolean releaseBlocked;
    private boolean softKeyboardShown;
    Sprite backImage;
    private boolean calibrationPending;
    private int bannerX;
    private int bannerY;
    private int bannerWidth;
    private int touchedButton;
    private boolean holdFlag;
    private int touchedEntry;
    private int entryCount;
    private boolean canEditTeam;
    private int bannerHeight;
    private boolean endingShown;
    private boolean endKeyHidden;
    private String promptText;
    private int promptValue;
    private boolean promptShown;
    private int dragX;
    private int dragY;
    private int dragStartX;
    private int dragStartY;
    private boolean dragInLowerArea;
    private boolean draggingOutside;
    Sprite iceImage;
    Sprite miniMapImage;
    Sprite digitsImage;
    Sprite playerImage;
    Sprite iconImage;
    Overlay primaryWidget = null;
    Overlay secondaryWidget = null;
    private int[] stoneVx = new int[17];
    private int[] stoneVy = new int[17];
    int[][] statTable;
    /**
     * Per-pointer arrays indexed by pointer id; only pointer 0 reaches buttons, dialog entries and
     * the state handlers.
     */
    private boolean[] pointerDragging;
    private boolean[] pointerMoved;
    private boolean[] pointerHeld;
    /**
     * -1 when the touch did not start on a key.
     */
    private int[] pressedKey;
    private int[] pressedKeyCode;
    private boolean[] buttonVisible;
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

    /**
     * Each glyph is a 32x25 cell cut from a vertical strip in digitsImage, but the pen moves only 24
     * pixels, so glyphs overlap by 8. Digits sit at row (c - '0') * 28, so '3' comes from y 84; '-'
     * and 'A' have fixed rows, and a space only advances. Any other character takes the digit
     * path.
     */
    private void drawVectorNumber(String line, int x, int y) {
        int i;
        for (i = 0; i < line.length(); i++) {
            if (line.charAt(i) == ' ') {
                x += 24;
            } else if (line.charAt(i) == 'A') {
                this.painter.drawImageRegion(this.digitsImage, x, y, 0, 308, 32, 25);
                x += 24;
            } else if (line.charAt(i) == '-') {
                this.painter.drawImageRegion(this.digitsImage, x, y, 0, 280, 32, 25);
                x += 24;
            } else {
                this.painter.drawImageRegion(this.digitsImage, x, y, 0, (line.charAt(i) - '0') * 28, 32, 25);
                x += 24;
            }
        }
    }

    /**
     * Centres by the widest line on the 240-pixel screen; a 100-pixel-wide text starts at x 70.
     */
    private void drawCenteredScreenString(String text, int y, int color, int outlineColor) {
        drawOutlinedString(text, (240 - screenTextWidth(text)) / 2, y, color, outlineColor);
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
            this.painter.drawImage(this.rinkImage, 0, -this.scrollY);
        }
        for (int i = 0; i < this.stoneCount; i++) {
            // Java's % keeps the sign, so a rotation of -1 gives -1 and is moved to frame 3; the
            // frame picks an 18-pixel column.
            int frame = this.stoneRotation[i] % 4;
            if (frame < 0) {
                frame += 4;
            }
            // The -9 offsets centre the 18x18 sprite on the stone position.
            this.painter.drawImageRegion(this.stoneSprites[this.stoneTeam[i]], this.stoneX[i] / 1000 + 100 - 9, 1100 - this.stoneY[i] / 1000 - this.scrollY - 9, frame * 18, 0, 18, 18);
        }
        // Far down the sheet the thrower stands at its own position, using row 0 until stone 0
        // drops below -10. Otherwise, while stone 0 is under 795 pixels, a sliding sprite follows
        // it with the row chosen by animFrame.
        if (this.scrollY > 860) {
            int playerY = this.throwerY - this.scrollY + 3;
            this.painter.drawImageRegion(this.isVersus && !this.secondPlayer ? this.playerImage : this.opponentImage, this.throwerX - 10, playerY - 6, 0, this.stoneY[0] < -10 ? 0 : 66, 40, 66);
        } else if (this.stoneY[0] / 1000 < 795) {
            this.painter.drawImageRegion(this.isVersus && !this.secondPlayer ? this.playerImage : this.opponentImage, this.stoneX[0] / 1000 + 100 - 40, 1100 - this.stoneY[0] / 1000 - this.scrollY - 80, 40, (this.animFrame & 4) == 0 ? 0 : 66, 80, 66);
        }
        if (this.screenState == 25 && this.isVersus && this.animFrame < 120) {
            drawSpeedPanel();
        }
        // Stones whose rank is -1 get no label; the others get a black 10x14 box to the right of
        // the stone.
        if (this.showRanks) {
            for (int i = 0; i < this.stoneCount; i++) {
                int rank = getRank(i);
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
            this.painter.drawImage(this.smallStoneSprites[this.stoneTeam[i]], this.stoneX[i] / 1000 / 5 + 222 - 2, (1100 - this.stoneY[i] / 1000) / 5 - 2);
        }
        // Redraws the 3-pixel left strip of the mini-map over the marks just drawn, covering any
        // that reach its left edge.
        this.painter.drawImageRegion(this.miniMapImage, 200, 0, 200, 0, 3, 240);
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
            drawScoreboard();
        }
        this.lastDrawTime = System.currentTimeMillis();
    }

    // 1 when the value lies in the first range, 2 when in the second, otherwise 0
    private int rangeIndex(int value, int key) {
        int[] ranges = gaugeRange(key);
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
        if (this.screenState == this.buttonBase && this.pointerDown[0]) {
            for (int i = 0; i < this.buttonCount; i++) {
                if (this.buttonX[i] - 4 <= x && x <= this.buttonX[i] + this.buttonWidths[i] + 4 && this.buttonY[i] <= y && y <= this.buttonY[i] + this.buttonHeight[i] + 2) {
                    return this.entryIds[i];
                }
            }
            if (loose) {
                // second pass with a wider margin around each entry
                for (int i = 0; i < this.buttonCount; i++) {
                    if (this.buttonX[i] - 12 <= x && x <= this.buttonX[i] + this.buttonWidths[i] + 12 && this.buttonY[i] - 4 <= y && y <= this.buttonY[i] + this.buttonHeight[i] + 6) {
                        return this.entryIds[i];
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
            updateTouchVelocity();
        }
        // handleRelease runs only for pointer 0 when no keyboard, menu, release block or modal is
        // active, and it runs even when a key was pressed. The key release and flag clearing
        // happen if the release is blocked, handleRelease declines it (it always does, once it
        // has ended its drag), or the touch began on a key.
        if (this.softKeyboardShown || this.menuOpen || this.releaseBlocked || this.modalActive || pointer != 0
                || !handleRelease(this.pointerX[pointer], this.pointerY[pointer], this.canMove) || this.pressedKey[pointer] != -1) {
            releaseKey(this.pointerX[pointer], this.pointerY[pointer], pointer);
            this.pointerDragging[pointer] = false;
            this.pointerDown[pointer] = false;
            this.holdFlag = false;
        }
        // Lifting from a list has it drawn again without the finger on it
        if (pointer == 0 && this.screenState == this.selectionScreen && this.selectionRows > 0) {
            this.needsRedraw = true;
        }
    }

    /**
     * The header is 20 pixels high and drawn over the top of the box.
     */
    private void drawTitledWindow(int x, int y, int width, int height) {
        drawWindowBox(x, y, width, height);
        drawGradient(x, y, width, 20);
    }

    /**
     * Draws an outline with the shared static painter.
     */
    private void drawScreenRect(int x, int y, int width, int height, int color) {
        painter.setColor(color);
        painter.drawRect(x, y, width, height);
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
        String label = fitLabel(key, replaceExitLabel(key, text));
        switch (key) {
            case 1:
                if (!this.leftKeyLabel.toString().equals(label)) {
                    this.leftKeyLabel = new StringBuffer(label);
                    this.leftKeyChanged = true;
                    if (findSlotIndex(5) >= 0) {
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
                    if (findSlotIndex(6) >= 0) {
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
        int index = findDialogButtonIndex(id);
        if (index == -1) {
            Log.i("MyTrace", "id = " + id + " idiagEntry = " + this.entryCount);
        } else {
            drawTextButton(this.buttonLabels[index], this.buttonRightTexts[index], this.buttonX[index], this.buttonY[index], this.buttonWidths[index], this.buttonHeight[index], this.buttonFontSizes[index], pressed);
        }
    }

    /**
     * Builds a full frame and then blocks for 1500 ms through pause.
     */
    private void showMessage(String message) {
        beginFrame();
        drawPlayfield();
        drawMessageBox(message, screenTextWidth(message) + 24);
        endFrame();
        pause(1500);
    }

    private void showWrappedMessage(String text, int width) {
        int x = (240 - width) / 2;
        // Newlines + 1 give the line count at 14 pixels each, plus 34 for padding. Example: text
        // wrapped into 3 lines gives 42 + 34 = 76 high, placed at y 82.
        int height = countChar(wrapText(text, width - 24), '\n') * 14 + 14 + 34;
        int y = (240 - height) / 2;
        drawWindowBox(x, y, width, height);
        drawCenteredLines(wrapText(text, width - 24), y + 8);
    }

    private void drawScreenLines(String text, int x, int y) {
        // Moves from the top y given by the caller to the first baseline; each later line is 16
        // pixels lower.
        int lineY = y + (painter.getFontHeight() - painter.getFontDescent());
        int start = 0;
        while (true) {
            int newline = text.indexOf('\n', start);
            if (newline == -1) {
                // The text after the last newline is always drawn, even when it is empty.
                painter.drawString(text.substring(start), x, lineY);
                return;
            }
            painter.drawString(text.substring(start, newline), x, lineY);
            start = newline + 1;
            lineY += 16;
        }
    }

    private void fillTextBackground(String text, int x, int y, int color) {
        this.painter.setColor(color);
        this.painter.fillRect(x, y, screenTextWidth(text), this.painter.getFontHeight());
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
            drawMessageWindow("\u81ea\u30c1\u30fc\u30e0\u60c5\u5831", "", 5, 5);
            drawCenteredScreenText("\u6c7a\u5b9a\u30ad\u30fc\u3067\u80fd\u529b\u5909\u66f4\u53ef\u80fd", 216, Color.rgb(0, 0, 0));
        } else {
            drawMessageWindow("\u81ea\u30c1\u30fc\u30e0\u60c5\u5831", "", 5, 5);
        }
        fillRect(16, 38, 104, 98, Color.rgb(170, 170, 204));
        drawTeamEmblem(30, 46, false);
        this.painter.drawImageRegion(altLook && this.altUniform && this.secondPlayer ? this.opponentImage : this.playerImage, 24, 140, 40, 0, 80, 66);
        int lineY = 56;
        drawColoredString("\u7fd2\u5f97\u30b9\u30ad\u30eb", 148, 40, Color.rgb(0, 0, 146));
        for (int skill = 0; skill < 11; skill++) {
            if ((this.unlockedSkills & 1 << skill) != 0) {
                drawColoredString(this.skillNames[skill][0], 136, lineY, Color.rgb(0, 0, 0));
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
    private int maxSpeed(boolean withSkill) {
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
            updateTouchVelocity();
        }
        // Same gate as onTouchUp except releaseBlocked; if the touch is blocked, handleDrag
        // declines it, or a key was pressed, the move is treated as a key drag.
        if (this.softKeyboardShown || this.menuOpen || this.modalActive || pointer != 0
                || !handleDrag(this.pointerX[pointer], this.pointerY[pointer], this.canMove) || this.pressedKey[pointer] != -1) {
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
        syncRenderer();
    }

    /**
     * The text starts 8 pixels higher when it has more than one line. waitForInput blocks for up to
     * 1500 ms.
     */
    private void showPlayerMessage(String message) {
        beginFrame();
        drawPlayfield();
        this.painter.drawImage(this.iconSprite, 12, 57);
        this.painter.drawImageRegion(this.altUniform && (!this.isVersus || this.secondPlayer) ? this.opponentImage : this.playerImage, 160, 70, 80, 0, 40, 66);
        if (countChar(message, '\n') > 0) {
            drawColoredString(message, 22, 68, Color.rgb(0, 0, 0));
        } else {
            drawColoredString(message, 22, 76, Color.rgb(0, 0, 0));
        }
        endFrame();
        waitForInput(1500);
    }

    /**
     * Draws the prompt on the screen painter, choosing the text by hasHardKeys, and flushes it.
     * The prompt text, value and promptShown flag are recorded only after that, for later
     * handling.
     */
    private void showKeyPrompt(String promptText, int promptValue) {
        painter.lock();
        painter.setFontSize(12);
        drawWindowBox(60, 100, 120, 40);
        if (this.hasHardKeys) {
            drawOutlinedString("\u4f55\u304b\u30ad\u30fc\u3092\n\u62bc\u3057\u3066\u304f\u3060\u3055\u3044", 66, 108,
                    Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        } else {
            drawOutlinedString("\u30b9\u30af\u30ea\u30fc\u30f3\u30bf\u30c3\u30c1\u3067\n\u30ad\u30fc\u30dc\u30fc\u30c9\u8868\u793a", 66,
                    108, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        }
        painter.flush();
        this.promptText = promptText;
        this.promptValue = promptValue;
        this.promptShown = true;
    }

    private void drawCenteredScreenText(String text, int y, int color) {
        // drawScreenLines uses the current colour, so it must be set first.
        painter.setColor(color);
        drawScreenLines(text, (240 - screenTextWidth(text)) / 2, y);
    }

    private void drawColoredString(String str, int x, int y, int color) {
        this.painter.setColor(color);
        drawScreenLines(str, x, y);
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
            switch (this.screenState) {
                case -10398:
                case 4:
                    if (findStoneAt(x, y) == -1) {
                        triggerKey(1);
                        handled = true;
                    }
                    break;
                case -10340:
                    this.calibrationPending = false;
                    if (this.calibrationTaps < 9) {
                        int offsetX = x - this.calibrationTargets[this.calibrationTaps][0];
                        int offsetY = y - this.calibrationTargets[this.calibrationTaps][1];
                        Log.i("MyTrace", "andSetTPosTimes = " + this.calibrationTaps + " xzure = " + offsetX + " yzure = " + offsetY);
                        // taps too far from the target are ignored
                        if (Math.abs(offsetX) <= 32 && Math.abs(offsetY) <= 32) {
                            this.calibrationOffsetX[this.calibrationTaps] = offsetX;
                            this.calibrationOffsetY[this.calibrationTaps] = offsetY;
                            this.calibrationTaps++;
                            this.needsMenuRedraw = true;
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
            int width = painter.stringWidth(text.substring(start, newline));
            if (width >= widest) {
                widest = width;
            }
            start = newline + 1;
        }
        int width = painter.stringWidth(text.substring(start));
        return width >= widest ? width : widest;
    }

    /**
     * abilities[3] / 15 + 5 gives 11 at 99, while exactly 100 is raised to 12; skill 1 adds 2 when
     * withSkill is true. With fixed stats accuracy is 6.
     */
    private int maxSpin(boolean withSkill) {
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
     * Reads the whole file (readAll keeps up to 20480 bytes) and crops the given rectangle
     * with createImage; any exception leaves the result null.
     */
    private Sprite loadPlayerImage(int x, int y, int width, int height) {
        Sprite image = null;
        try {
            InputStream stream = ResourceLoader.open("Players.gif");
            byte[] data = readAll(stream);
            stream.close();
            image = createSprite(data, x, y, width, height);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Shows both team icons, then the end number padded to two digits, a dash and the score in
     * vector digits, and blocks for 1500 ms.
     */
    private void showScore(int end, int score) {
        beginFrame();
        drawPlayfield();
        this.painter.drawImage(this.playerEmblem, 86, 88);
        this.painter.drawImage(this.teamEmblems[this.opponentTeam], 142, 88);
        drawVectorNumber(padLeft(end, 2), 56, 104);
        drawVectorNumber("-", 106, 104);
        drawVectorNumber("" + score, 136, 104);
        endFrame();
        pause(1500);
    }

    private void onTouchDown(int x, int y, int pointer) {
        // A set touchIgnored drops the whole touch; onTouchUp clears it.
        if (!this.touchIgnored) {
            this.pressedKey[pointer] = -1;
            this.touchedButton = -1;
            this.touchedEntry = -1;
            // Any pointer can press a soft key; the redraw is done inside painter
            // lock/unlock.
            if ((this.pressedKey[pointer] = hitTest(x, y, pointer)) != -1) {
                setKeyPressed(this.pressedKey[pointer], pointer, true);
                this.keysDirty = true;
                painter.lock();
                setButtonState(this.pressedKey[pointer], true);
                painter.unlock();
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
                        pressButton(4);
                        this.pressedKeyCode[pointer] = 2;
                        send = true;
                        break;
                    case 32:
                        pressButton(5);
                        this.pressedKeyCode[pointer] = 2;
                        send = true;
                        break;
                    case 33:
                        pressButton(4);
                        this.pressedKeyCode[pointer] = 3;
                        send = true;
                        break;
                    case 34:
                        pressButton(5);
                        this.pressedKeyCode[pointer] = 3;
                        send = true;
                        break;
                    default:
                        this.pressedKeyCode[pointer] = commandIdForSlot(this.pressedKey[pointer]);
                        send = true;
                        break;
                }
                if (send) {
                    pressButton(this.pressedKeyCode[pointer]);
                }
            }
            // Only pointer 0 checks buttons and dialog entries; entries use the loose, wider hit
            // test.
            if (pointer == 0) {
                if ((this.touchedButton = findButton(x, y)) != -1) {
                    pressButton(this.touchedButton);
                    this.needsRedraw = true;
                }
                // A touch on a list row has the list drawn with the row under the finger
                if (hitTestItem(x, y) >= 0) {
                    this.needsRedraw = true;
                }
                if ((this.touchedEntry = findEntryAt(x, y, true)) != -1) {
                    painter.lock();
                    drawEntryById(this.touchedEntry, true);
                    painter.unlock();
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
                            if (this.screenState == 11) {
                                this.highlightRow = this.touchedEntry - 7;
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
     * visible, holding both SyncLock.lock and the screen painter lock.
     */
    private void setButtonLabel(int button, String text) {
        int index = findSlotIndex(button);
        if (index >= 0) {
            boolean changed = !this.itemTexts[index].toString().equals(text);
            this.itemTexts[index] = new StringBuffer(text);
            if (changed && this.itemEnabled[index]) {
                synchronized (SyncLock.lock) {
                    painter.lock();
                    drawItem(button, false);
                    painter.unlock();
                }
            }
        }
    }

    private void drawCenteredText(String text, int y) {
        drawScreenLines(text, (240 - screenTextWidth(text)) / 2, y);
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
            syncRenderer();
        }
        int lineBreaks = 0;
        for (; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lineBreaks++;
            }
        }
        this.bannerX = (240 - screenTextWidth(text)) / 2 - 12;
        this.bannerY = 142;
        this.bannerWidth = 240 - this.bannerX * 2;
        this.bannerHeight = (lineBreaks + 1) * (this.painter.getFontHeight() + 2) + 14;
        drawGradient(this.bannerX, this.bannerY, this.bannerWidth, this.bannerHeight);
        drawCenteredScreenText(text, 150, Color.rgb(255, 255, 255));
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
            switch (this.screenState) {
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
                        this.spinRepeatSteps = 0;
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

    /**
     * Builds a player sprite from the Players.gif bytes with the four colours patched in by
     * createSprite; if the file cannot be read the bytes stay zero.
     */
    private Sprite createPlayerImage(int mainColor, int subColor, int shadeColor, int edgeColor) {
        byte[] data = new byte[8000];
        try {
            InputStream stream = ResourceLoader.open("Players.gif");
            stream.read(data);
            stream.close();
        } catch (Exception e) {
        }
        return createSprite(data, mainColor, subColor, shadeColor, edgeColor);
    }

    // Slot of touch item id in the 31-slot item arrays, or -1 when it is not placed
    private int findSlotIndex(int id) {
        for (int slot = 0; slot < itemCount; slot++) {
            if (itemIds[slot] == id) {
                return slot;
            }
        }
        return -1;
    }

    // Redraws touch item id in the pressed state it was last drawn with
    private void drawButton(int id) {
        int slot = findSlotIndex(id);
        drawItem(id, slot >= 0 && buttonPressed[slot]);
    }

    // Position {x, y} that placeButton gives an item laid out at (x, y)
    private int[] buttonRect(int id, int x, int y) {
        int[] offset = itemOffset(id, x, y);
        return new int[] {itemScreenX(id, x + offset[0], y + offset[1]), y + offset[1]};
    }

    // Moves the current screen's list cursor (setListCursor) to the enabled row under the touch
    private void updateSelectionArea() {
        int row = hitTestItem(pointerX[0], pointerY[0]);
        if (row >= 0) {
            setListCursor(row);
        }
    }

    // layoutButtons passes (-1, -1, 0): no button holds a pending key any more
    private void selectButton(int buttonId, int keyCode, int enabled) {
        setPendingAction(buttonId, keyCode, enabled != 0);
    }

    /**
     * Blocks the calling (game) thread until a key or a tap comes in, or until ms have passed; -1
     * waits without limit. Input is polled through getKeyState, as runDialogLoop does; a key
     * already held when the wait starts must be let go first, and the press is dropped at the end.
     */
    private void waitForInput(int ms) {
        long end = System.currentTimeMillis() + ms;
        boolean released = false;
        while (ms < 0 || System.currentTimeMillis() < end) {
            if (getKeyState() == 0) {
                released = true;
            } else if (released) {
                break;
            }
            pause(15L);
        }
        clearKeyFlags();
    }

    // Waits for any key or tap
    private void waitForTap() {
        waitForInput(-1);
    }

    // A row of the open device-settings list (entry 7 + row, drawOptionRow) acts on its setting
    private void selectEntry(int id) {
        if (inDialogLoop && isDialogList) {
            handleMenuAction(id - 7);
        }
        onSelect(id);
    }

	/*
	 * Runs a curling game's screen: it holds stone positions and look-ahead trails, lays out and
	 * hit-tests on-screen items and buttons, and draws menus, tutorial boxes, the clock and intro
	 * transitions. simulateStones records 50 frames of predicted stone motion into trailX/trailY and
	 * then puts the stones back where they were. angleVector and velocityVector turn an angle, where 900
	 * is a quarter turn, into an integer x/y vector from angleTable. Drawing helpers share the frameOpen
	 * flag: beginFrame opens a frame only if none is open and endFrame closes it, so nested helpers never
	 * start a second frame.
	 */
	/*
	* Surface view that is also the game's Runnable and the holder callback; most state is per-screen
	* and is reset or overwritten by the layout and turn methods.
	*/

   public int extraFlags;
   private int renderMode;
   private boolean musicEnabled;
   private int scalePower;
   private int textPadding;
   /**
    * Bit mask of tutorial entries already shown by showTutorialOnce, one bit per memo index.
    */
   private int shownTutorials;
   private boolean selectionPending;
   private boolean cpuMode;
   private int cpuAssistX;
   private boolean showTargets;
   private boolean autoRotate;
   private boolean itemHit;
   private int buttonBase;
   private boolean endRequested3;
   EditText inputField;

   /**
    * Predicts motion without changing game state: each of 50 frames stores every stone's position,
    * then runs 10 substeps of advanceStone (plus bounceStone when checkHits). Afterwards positions
    * and stone 0's speed, spin and heading are restored, later stones' speeds are zeroed and
    * activeStone returns to 0.
    */
   private void simulateStones(boolean checkHits) {
      // Snapshot of positions so the trail run can be undone at the end.
      int[] saveX = new int[16];
      int[] saveY = new int[16];
      int savedStoneSpeed = stoneSpeed[0];
      int savedStoneSpin = stoneSpin[0];
      int savedAngle = stoneAngle[0];
      for(int i = 0; i < stoneCount; i++) {
         saveX[i] = stoneX[i];
         saveY[i] = stoneY[i];
      }
      for(int frame = 0; frame < 50; frame++) {
         for(int s = 0; s < stoneCount; s++) {
            // The trail records the position at the start of each frame, so trail entries are 10
            // substeps apart.
            trailX[s][frame] = stoneX[s];
            trailY[s][frame] = stoneY[s];
         }
         for(int sub = 0; sub < 10; sub++) {
            for(int s = 0; s < stoneCount; s++) {
               advanceStone(s);
            }
            if(checkHits) {
               for(int s = 0; s < stoneCount; s++) {
                  if(bounceStone(s)) {
                     if(firstHitStep == 0) {
                        firstHitStep = elapsedFrames;
                     }
                  }
               }
            }
            elapsedFrames++;
         }
      }
      // Stone 0's per-shot values were changed by advanceStone; putting them back keeps the
      // prediction from affecting the real throw.
      stoneSpeed[0] = savedStoneSpeed;
      stoneSpin[0] = savedStoneSpin;
      stoneAngle[0] = savedAngle;
      activeStone = 0;
      for(int i = 0; i < stoneCount; i++) {
         stoneX[i] = saveX[i];
         stoneY[i] = saveY[i];
         if(i >= 1) {
            stoneSpeed[i] = 0;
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
    * screen is landscape, item is 7 to 12 and x is 4 or 52; otherwise it is 0.
    */
   private int[] itemOffset (int item, int x,int y){
      int out[] = new int[2];
      int extra = 0;
      if (item != -1&& Curling.raiseItems) {
         if(!portrait) {
            switch (item) {
            case 7:case 8:case 9:case 10:case 11:case 12:
               if(x == 4||x == 52) {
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
   private int cosValue(int angle) { return angleVector(angle)[1]; }
   /**
    * First remap applies only with an ad area (adTop > 0), y within it, flag bit 32 clear and
    * no forced panel: fixed rows for items 5, 6, 15, 16, 19 and 20, offsetByIndex for 7 to 12, and
    * +64 for 21 to 30. The second remap runs afterwards, so in compact non-CPU mode with flag bit
    * 64 it overrides items 5 and 6 and swaps their places.
    */
   private int itemScreenX(int item, int x, int y) {
      if (adTop > 0 && y <= adTop && (flags & 32) == 0 && !forcePanel) {
         switch(item) {
         case 5:
         case 6:
            x = 4;
            break;
         case 15:
            x = 8;
            break;
         case 16:
         case 19:
            x = 186;
            break;
         case 20:
            x = 132;
            break;
         default:
            if (7 <= item && item <= 12) {
               x = offsetByIndex(item, x);
            } else if (21 <= item && item <= 30) {
               x += 64;
            }
         }
      }

      if (!cpuMode && compact && (flags & 64) != 0) {
         switch(item) {
         case 5:
            x = 186;
            break;
         case 6:
            x = 8;
         }
      }

      return x;
   }
   /**
    * Draws five 2-pixel-wide columns of height 10, 8, 6, 4 and 2, each centred on y. Direction 0
    * steps x by -2 and direction 1 by +2, so direction 1 at x=10 puts columns at 10 to 18 and
    * forms a right-pointing wedge; any other direction stacks all columns at x.
    */
   private void drawCursorMark(int x, int y, int color, int direction) {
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
   private void showInputDialog(String note) {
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
   private void drawCenteredText(String text, int y, int color, int width) {
      drawTextAtColor(text,(240 - width) / 2,y,color,width);
   }
   /**
    * aimLimit = 900 - minFreeDistance(), floored at 0; for example 300 gives 600. Stone slot 0 is
    * used when firstThrowerTurn equals playerThrowsFirst and slot 1 otherwise. Versus mode names the two teams;
    * single play says whether it is your throw or the opponent's.
    */
   private void startThrow(boolean keepScroll) {
      int startScrollY = 1100 - minFreeDistance() - 200;
      if (startScrollY <= 0) {
         startScrollY = 0;
      }

      if (isVersus) {
         if (firstThrowerTurn == playerThrowsFirst) {
            resetStone(0);
            showMessage("日本の投球です。");
         } else {
            resetStone(1);
            showMessage("カナダの投球です。");
         }
      } else if (firstThrowerTurn == playerThrowsFirst) {
         resetStone(0);
         showMessage("あなたの投球です。");
      } else {
         resetStone(1);
         showMessage("相手の投球です。");
      }

      // scrollY is reset to the limit unless the caller asked to keep the current aim.
      if (!keepScroll) {
         scrollY = startScrollY;
      }

      // Human turns (and every versus turn) clear the spin and open the shot menu; otherwise slot
      // 1 is reset again and the AI computes its shot.
      if (firstThrowerTurn == playerThrowsFirst || isVersus) {
         stoneSpin[0] = 0;
         showShotMenu();
      } else {
         resetStone(1);
         computeAiShot();
      }

   }
   /**
    * Opens a frame and returns true only if none was open; returns false when a frame is already
    * in progress, so the caller must not close it.
    */
   private boolean beginFrame() {
      boolean started = true;
      if (!frameOpen) {
         frameOpen = true;
         canvas.lock();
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
   private int[] velocityVector (int length, int angle){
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
    * randomInRange(3, 7) and randomInRange(7, 3) both use randomBelow(5) offset by 3.
    */
   private int randomInRange(int high, int low) {
      if (high <= low) {
         int tmp = low;
         low = high;
         high = tmp;
      }

      return randomBelow(high - low + 1) + low;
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
      }
      return ret;
   }
   /**
    * Loads the named image, decodes it and returns it as a Sprite.
    */
   private Sprite loadSprite(String name) {
      ImageBuilder builder = ImageDecoder.loadImage(name);
      builder.decode();
      return builder.getSprite();
   }

   /**
    * Shows tutorial entry memo once: after its bit is set in shownTutorials, later calls return at
    * once. The shift uses memo modulo 32. The box height is 56 + 14 per text line; two newlines
    * give 3 lines, so 98 high with top (240 - 98) / 2 = 71.
    */
   private void showTutorialOnce(int tutorial) {
      if(((1 << tutorial) & shownTutorials) == 0) {
         String savedA = leftHeaderLabel;
         String savedB = rightHeaderLabel;
         setHeaderLabels("", "");
         beginFrame();
         String text = wrapText(labelOf(tutorial), 192);
         int boxHeight = 56 + 14 * (countChar(text,'\n') + 1);
         int top = (240 - boxHeight) / 2;
         drawTitleBox("チュートリアル", "", 6, top);
         drawCenteredText(text, top + 30);
         // Closes the frame opened above before waitForDismiss waits for the player to dismiss the
         // box.
         endFrame();
         waitForDismiss();
         setHeaderLabels(savedA, savedB);
         shownTutorials |= 1 << tutorial;
      }
   }

   /**
    * Landscape only: draws the clock strip at x=240 under SyncLock.lock. The hour is space-padded
    * and the minute zero-padded, so 9:05 shows as " 9:05". The text is drawn only when tempSmall
    * is set, and isLmw replaces it with a fixed marker.
    */
   private void drawClock (boolean tempSmall) {
      if(!portrait) {
         Calendar c = Calendar.getInstance();
         int hh = c.get(Calendar.HOUR_OF_DAY);
         int mm = c.get(Calendar.MINUTE);
         String timezone = "" + (hh<10?" "+hh:""+hh);
         timezone += ":";
         timezone += mm<10?"0"+mm:""+mm;
         synchronized (SyncLock.lock){
            painter.beginUpdate();
            painter.drawImageRegion(rightPanel , 240,0,0,0,rightMargin,14);
            if(tempSmall) {
               drawOutlinedText(isLmw ? "*LMW*" : timezone, (rightMargin-30)  / 2+240, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
            painter.endUpdate();
         }
      }
   }
   /**
    * Closes the frame only if beginFrame opened one, and returns whether it did.
    */
   private boolean endFrame() {
      boolean ret = false;
      if (frameOpen) {
         frameOpen = false;
         canvas.unlock();
         ret = true;
      }
      return ret;
   }
   /**
    * With a negative high both bounds are negated, a value is chosen and the result negated, so
    * (-10, -4) gives a value from -10 to -4.
    */
   private int signedRange(int high, int low) {
      return high < 0 ? -randomInRange(-high, -low) : randomInRange(high, low);
   }
   /**
    * Maps a touch to a region id in priority order: the end cell (7, tested before offsets are
    * added), target buttons 2/3, padded item boxes, enlarged edge zones, then altLayout fallbacks.
    * Returns -1 when nothing matches.
    */
   private int hitTest(int x, int y, int selected) {
      if(endRequested3 && inRect(newsBoxX,newsBoxX + newsBoxWidth,newsBoxY,newsBoxY + newsBoxHeight,x,y)) {
         return 7;
      }
      x += offsetX;
      y += offsetY;
      if(showTargets) {
         // The target area is split at 47 scaled units: the left part is button 2 and the right
         // part, up to 96, is button 3.
         if(inRect(btnX1,(btnX1+(scaleItemSize(47))),(btnY1-(scaleItemSize(20))),(btnY1-(scaleItemSize(20)))+(scaleItemSize(134)),x,y) && itemEnabled[2]) {
            return 2;
         }
         if(inRect(btnX1+(scaleItemSize(47)),(btnX1+(scaleItemSize(96))),(btnY1-(scaleItemSize(20))),(btnY1-(scaleItemSize(20)))+(scaleItemSize(134)),x,y) && itemEnabled[3]) {
            return 3;
         }
      }
      // Once an enlarged edge zone has been hit, itemHit stays set and later calls skip this
      // exact-box pass.
      // releaseKey clears it when that touch ends.
      if(!itemHit) {
         for(int i = 0; i < itemCount; i++) {
            int pad_r = 0;
            int pad_b = 8;
            int pad_t = 0;
            int group = itemIds[i];
            // Padding tweaks grow or shrink the touch box per group; in landscape, touches right of
            // x=200 get 24 units of extra right padding, or 6 for groups 5 and 6 under cpuAssist.
            if(group == 0) {
               pad_b = -2;
            }
            if(group == 1) {
               pad_t = -2;
            }
            if(!portrait && 21 <= group && group <= 30) {
               pad_b = 2;
            }
            if(!portrait) {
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
            if(inRect(itemX[i],itemX[i] + itemW[i] + (scaleItemSize(pad_r)),itemY[i] + (scaleItemSize(pad_t)),itemY[i] + itemH[i] + (scaleItemSize(pad_b)),x,y) && itemEnabled[i]) {
               return itemIds[i];
            }
         }
      }
      for(int i = 0; i < itemCount; i++) {
         int xflag = itemIds[i];
         boolean imflag = false;
         switch(xflag) {
            case 5:
            case 6:
               imflag = false;
               break;
            case 7:
            case 8:
            case 9:
            case 10:
               if(portrait) {
                  imflag = false;
               } else {
                  // In landscape, groups 7 to 10 get an edge zone only when the item sits at least
                  // 88 below itemBaseY's value.
                  imflag = itemY[i] >= (itemBaseY(xflag) + 88);
               }
               break;
            case 13:
            case 14:
               imflag = true;
               break;
            case 4:
               imflag = !portrait;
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
            if(portrait) {
               ix -= 32;
               iw += 32;
               iy -= 32;
               ih += 32;
            } else if(ix < 200) {
               ix = -(scaleItemSize(32));
               iw = offsetX;
               iy -= scaleItemSize(16);
               ih += (scaleItemSize(32));
            } else {
               iy -= scaleItemSize(16);
               ih += (scaleItemSize(32));
               ix = offsetX + 240;
               iw = logicalWidth + (scaleItemSize(32));
            }
            if(inRect(ix,iw,iy,ih,x,y) && itemEnabled[i]) {
               // Latches itemHit so the rest of this touch goes straight to the edge zones.
               itemHit = true;
               return itemIds[i];
            }
         }
      }
      if(altLayout) {
         int sidePad = (scaleItemSize(26));
         if(portrait || Curling.narrowSideButtons) {
            if(inRect(itemX[2] - 4,itemX[2] + 20,itemY[2] - 8,itemY[2] + itemH[2] + 8,x,y) && itemEnabled[2]) {
               return 2;
            }
            if(inRect(itemX[3] + itemW[3] - 20,itemX[3] + itemW[3] + 4,itemY[3] - 8,itemY[3] + itemH[3] + 8,x,y) && itemEnabled[3]) {
               return 3;
            }
         } else {
            if(inRect(-8,itemX[2] + 20,itemY[2] - 8,itemY[2] + itemH[2] + 8,x,y) && itemEnabled[2]) {
               return 2;
            }
            if(inRect(itemX[3] + itemW[3] - 20,cpuAssistX,itemY[3] - 8,itemY[3] + itemH[3] + 8,x,y) && itemEnabled[3]) {
               return 3;
            }
         }
         if(inRect(itemX[0] - 8,itemX[0] + itemW[0] + 8,itemY[0],itemY[0] + 20,x,y) && itemEnabled[0]) {
            return 0;
         }
         if(inRect(itemX[1] - 8,itemX[1] + itemW[1] + 8,itemY[1] + itemH[1] - 20,itemY[1] + itemH[1],x,y) && itemEnabled[1]) {
            return 1;
         }
         if(inRect(itemX[0] - 24,itemX[0] + itemW[0] + 24,portrait ? 240 : (itemY[0] - scaleItemSize(26)),itemY[0] + sidePad,x,y) && itemEnabled[0]) {
            return 0;
         }
         if(inRect(itemX[1] - 24,itemX[1] + itemW[1] + 24,itemY[1] + itemH[1] - sidePad,itemY[1] + itemH[1] + 32,x,y) && itemEnabled[1]) {
            return 1;
         }
         if(inRect(btnX1 + (scaleItemSize(40)),btnX1 + (scaleItemSize(96)),btnY1 - (scaleItemSize(20)),btnY1 - (scaleItemSize(20)) + (scaleItemSize(134)),x,y) && itemEnabled[3]) {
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
         int end = text.indexOf('\n', start);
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
   private void waitForDismiss() {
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
      setSoftKeyLabel(1, "");
      setSoftKeyLabel(2, "");
      syncRenderer();
      int steps = 20;
      int stripes = 79;
      for(int t = steps; t >= 0; --t) {
         canvas.lock();
         switch (kind){
            case 0: drawVersion(); break;
            case 1: drawRink();  break;
            case 2: drawOverlay(); break;
         }
         for(int i = stripes; i >= 0; --i) {
            int len = t * 24 - i * 3;
            if(len>0){
               fillRect((i % 2 == 0 ? (240 - len) : (0))   ,(i % 2 == 0 ? (i * 3) : (240 - i * 3)),len,3,Color.rgb(0,0,0));                        //X,Y,Xd,Yd
            }
         }
         canvas.unlock();
         pause(25);
      }
      openMainMenu();
   }
   /**
    * Starts a new layout pass: clears the button and flag counters and the arrow state, and
    * records screenState as buttonBase.
    */
   private void resetFrame(boolean pageMode) {
      selectionRows = 0;
      selectionScreen = -1;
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
      return rollChance(50) ? -randomInRange(low, high) : randomInRange(low, high);
   }
   /**
    * Reads a leading sign and the run of digits after it; "12ab" gives 12 and "12-" 12, while an
    * empty string, a lone sign or one starting with another character gives 0.
    */
   private int parseLeadingInt(String note) {
      int result = 0;
      if( note.length() != 0 ){
         int end;
         for(end = 0; end < note.length() && ('0' <= note.charAt(end) && note.charAt(end) <= '9' || end == 0 && (note.charAt(end) == '-' || note.charAt(end) == '+')); ++end) {
         }
         if (end > 0 && Character.isDigit(note.charAt(end - 1))) {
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
         drawCenteredScreenString("経験値1.2倍 ON", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
      } else {
         drawCenteredScreenString("(C)Sample Studio Ver.1.8b", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
      }
   }

   /**
    * Runs menu action 0 (surrender confirmation) inside a frame; other actions only open and close
    * a frame.
    */
   private void handleMenu(int action) {
      beginFrame();
      switch(action) {
         case 0: showSurrenderConfirm();            break;
         default: break;
      }
      endFrame();
   }

   /**
    * Type 0 is a yes button and anything else a no button. Its rectangle is stored with a 4-pixel
    * margin, and two orange outlines mark the default choice: yes when confirmYes, no otherwise. It
    * is drawn pressed when the first pending touch hits this type.
    */
   private void addYesNoButton(int x, int y, int type) {
      String label;
      if(type == 0) { label = "はい"; } else { label = "いいえ"; }
      buttonX[buttonCount] = x - 4;
      buttonY[buttonCount] = y - 4;
      buttonLabels[buttonCount] = label;
      buttonRightTexts[buttonCount] = null;
      buttonWidths[buttonCount] = painter.stringWidth(label) + 8 + extraPadding(8);
      buttonFontSizes[buttonCount] = painter.getFontHeight();
      buttonHeight[buttonCount] = buttonFontSizes[buttonCount] + 4 + extraPadding(4);
      entryIds[buttonCount] = type;
      if(confirmYes && type == 0 || !confirmYes && type == 1) {
         drawRectColored(x - 5, y - 5, buttonWidths[buttonCount] + 1, buttonHeight[buttonCount] + 1, Color.rgb(255, 128, 0));
         drawRectColored(x - 6, y - 6, buttonWidths[buttonCount] + 3, buttonHeight[buttonCount] + 3, Color.rgb(255, 128, 0));
      }
      ++buttonCount;
      drawEntryById(type, findEntryAt(pointerX[0], pointerY[0], false) == type);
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

	/*
	 * Sizes an off-screen buffer and its painter to the device surface, draws the game's menus, news
	 * box and wipe transition, decides which touches fall on live areas, and scores curling stones by
	 * squared distance from the point (0, 978) after dividing stored coordinates by 1000. screenState
	 * picks the active screen, and the hit tests compare it with selectionScreen and buttonBase. The news box
	 * leaves its rectangle in newsBoxX, newsBoxY, newsBoxWidth and newsBoxHeight, which isTouchable then reads.
	 * createSurface must run before any drawing, because it builds the shared painter. Stored records
	 * are written with Assets.openOutput, made final with Assets.commit, and read back with
	 * Assets.openInput.
	 */

    private int btnX2;
    private int btnY2;
    private int adSize;
    private int adOffset;
    private boolean tenKeyMode;
    private boolean popupShown;
    private int itemIndex;
    private int strength;
    private int pauseFlag;
    private int newsMonth;
    private int newsNextMonth;
    private boolean[] cueSelected2;
    private int[] menuActionList;

    /**
     * Fits a logical 240x368 tall screen or 400x240 wide screen into the surface, keeping the
     * aspect ratio and centring the spare space. It then rebuilds the back buffer and painter.
     * With ads enabled, the tall layout reserves an ad band at the top.
     */
    private void createSurface(int width, int height) {
        Log.i("MyTrace", "createSurface is called!");
        Log.i("MyTrace", "width = " + width + " height = " + height);
        adTop = 0;
        adSize = 128;
        adOffset = 100;
        adHeightBase = 60;
        // On this one model, the size from the previous layout is used instead of the arguments.
        if (Build.MODEL.indexOf("Kindle Fire") >= 0) {
            width = (int) surfaceWidth;
            height = (int) surfaceHeight;
        }
        // normalize the orientation so that "width" is the long or short side as requested
        int side;
        // The swap happens when portrait is set and the surface is wider than tall, or when
        // portrait is clear and the surface is taller than wide. Width then takes the old height
        // and side the old width. The branch below depends only on which of the two is smaller.
        if (portrait && width > height || !portrait && width < height) {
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
            Log.i("MyTrace", "y = " + y + " adheight = " + adHeight + " height = " + totalHeight);
            offsetX = 0;
            offsetY = adTop;
            logicalWidth = 240;
        } else {
            // This model loses 20 px of height before fitting.
            if (Build.MODEL.indexOf("Kindle Fire") >= 0) {
                side -= 20;
            }
            // Example at 1280x720: 720*400/240 = 1200 is at most 1280, so scale is 3.0 and x =
            // (1280-1200)/2 = 40. Otherwise the area is fitted by width and centred vertically.
            if (side * 400 / 240 <= width) {
                scaleFactor = side / 240.0F;
                x = (width - side * 400 / 240) / 2;
                y = 0;
            } else {
                int scaledHeight = width * 240 / 400;
                y = (side - scaledHeight) / 2;
                scaleFactor = scaledHeight / 240.0F;
                x = 0;
            }
            totalHeight = side;
            offsetX = 100;
            offsetY = 0;
            logicalWidth = 400;
        }
        Log.i("MyTrace", "Curling.adWidth = " + Curling.adWidth + " Curling.adHeight = " + Curling.adHeight);
        Log.i("MyTrace", "x = " + x + " y = " + y + " width = " + width + " height = " + totalHeight);
        gameOriginX = x;
        gameOriginY = y;
        scale = scaleFactor;
        surfaceWidth = width;
        surfaceHeight = totalHeight;
        // The old buffer and painter references are dropped before the new, full-size buffer is
        // allocated.
        backBuffer = null;
        canvas = null;
        painter = null;
        backBuffer = Sprite.createImage(width, totalHeight);
        // canvas and the static painter become one object, so the font settings in drawNewsBox affect
        // both.
        canvas = painter = new Painter(backBuffer, surfaceHolder, game);
        painter.setLayout(gameOriginX, gameOriginY, offsetX, offsetY, scale);
        Log.i("MyTrace", "andOrigX = " + gameOriginX + " andOrigY = " + gameOriginY + " andScreenX = " + offsetX + " andScreenY = " + offsetY);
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
     * Sets pauseFlag to 1 and stops the background music when paused. Otherwise sets it to 0,
     * plays the music and releases opponentImage.
     */
    private void setMusicPaused(final boolean enabled) {
        if (enabled) {
            pauseFlag=1;
            this.setBgmPlaying(false);
            return;
        }
        pauseFlag=0;
        this.setBgmPlaying(true);
        opponentImage = null;
    }
    /**
     * Entry 5 is raised to 500 while staminaCapRaised is set. Every other entry comes from column 1 of
     * statLimits.
     */
    private int getLimit(final int index) {
        if (index == 5 && this.staminaCapRaised) {
            return 500;
        }
        return this.statLimits[index][1];
    }

    private void drawRink(){
      canvas.drawImage(rinkImage, 0, 0);
      canvas.drawImage(miniMapImage, 200, 0);
    }
    /**
     * handleEvent runs only when handleCalibrationEvent reports the input as not handled.
     */
    private void dispatchEvent(final int kind, final int value) {
        if (!this.handleCalibrationEvent(kind, value)) {
            this.handleEvent(kind, value);
        }
    }

    /**
     * Returns true when the news is already current or was fetched now. newsMonth holds the month code
     * (year*100 + month number) of the last fetch; for the third month the code ends in 03. newsNextMonth
     * holds the code returned by the server.
     */
    private boolean fetchNews(boolean showDialog)
    {
        boolean fetched = false;
        Calendar calendar = Calendar.getInstance();
        int yearBase = calendar.get(Calendar.YEAR) * 100;
        int monthCode = (yearBase + calendar.get(Calendar.MONTH)) + 1;

        // No fetch happens when this month was already fetched. None happens either when a dialog
        // is shown and the server's code lies ahead, unless forceNewsFetch is set.
        if (monthCode==newsMonth && !forceNewsFetch)
            fetched = true;
        else if (monthCode<newsNextMonth && newsNextMonth!=0 && showDialog && !forceNewsFetch)
            fetched = true;
        else {
            // The screen is cleared and the frame ended before the blocking request, so the black
            // screen shows while it waits. canvas.lock afterwards reopens drawing.
            if (showDialog) {
                this.canvas.setFontSize(12);
                this.fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                this.canvas.unlock();
            }
            final String reply = this.fetchUrlText("http://info.example/common/getinfo.php?last=" + newsMonth + "&app=Curling&type=2");
            // Reply format: field 0 is a status, field 1 the next code, fields 2 to 21 the twenty
            // messages. An OK reply must carry at least 22 fields.
            final String[] fields = this.splitWithLimit('|', reply);
            if (showDialog) {
                this.canvas.lock();
            }
            // Only an OK reply updates messages, newsMonth and newsNextMonth. Any other reply leaves them as
            // they were and returns false.
            if (fields[0].equals("OK")) {
                for (int j = 0; j < 20; ++j) {
                    this.messages[j] = fields[j + 2];
                }
                newsMonth = monthCode;
                newsNextMonth = parseLeadingInt(fields[1]);
                saveSettings();  //ここで保存
                fetched = true;
            }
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
     * With mainMenuOpen, lists mainMenuItems at y 100 with mainMenuCursor highlighted. Otherwise, if
     * blinkOn, shows a prompt. The news box is then drawn at (4, 4) over either.
     */
    private void drawTopMenu() {
        this.setHeaderLabels("\uff7b\uff72\uff84", "\u7d42\u4e86");
        this.drawVersion();
        if (this.mainMenuOpen) {
            this.drawMenu(this.mainMenuItems, 100, this.mainMenuCursor);
        }
        else if (this.blinkOn) {
            this.drawCenteredScreenString("PUSH SELECT!", 140, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        }
        this.drawNewsBox(4, 4);
    }
    /**
     * Checks run in this order: blocked refuses everything, then inMenuLoop accepts everything.
     * Next, an active list or button set on the current screen takes the touch away from this
     * path. Last, touches inside the news box rectangle are refused on screens 0 and -10399, and
     * on any screen while endRequested3 is set.
     */
    private boolean isTouchable(final int x, final int y) {
        if (this.blocked) {
            return false;
        }
        if (this.inMenuLoop) {
            return true;
        }
        if (this.selectionRows > 0 && this.selectionScreen == this.screenState) {
            return false;
        }
        if (this.buttonCount > 0 && this.buttonBase == this.screenState) {
            return false;
        }
        switch (this.screenState) {
            case -10399:
            case 0: {
                if (this.popupActive && this.inRect(this.newsBoxX, this.newsBoxX + this.newsBoxWidth, this.newsBoxY, this.newsBoxY + this.newsBoxHeight, x, y)) {
                    return false;
                }
                break;
            }
        }
        if (this.endRequested3 && this.inRect(this.newsBoxX, this.newsBoxX + this.newsBoxWidth, this.newsBoxY, this.newsBoxY + this.newsBoxHeight, x, y)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the bit position of the index-th set bit (counting from 0) among the low 11 bits of
     * unlockedSkills, or -1 if there are fewer. Example: flags 0b10110 give 1 for index 0, 4 for
     * index 2 and -1 for index 3.
     */
    private int findSetBit(final int index) {
        int seen = 0;
        for (int i = 0; i < 11; ++i) {
            if ((this.unlockedSkills & 1 << i) != 0x0) {
                if (index == seen) {
                    return i;
                }
                ++seen;
            }
        }
        return -1;
    }
    /**
     * Negative results from lookupIndex pick special rules. For -1, entries 7 to 10 shift by +136
     * and others by -14. For -2 the shift is +86. For -3 the value is mirrored as 190-x, so 30
     * becomes 160. Any other result is added to x.
     */
    private int offsetByIndex(final int item, final int x) {
        switch (lookupIndex(item)) {
            case -1: {
                switch (item) {
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        return x + 136;
                    }
                    default: {
                        return x - 14;
                    }
                }
            }
            case -2: {
                return x + 86;
            }
            case -3: {
                return 240 - x - 50;
            }
            default: {
                return x + lookupIndex(item);
            }
        }
    }
    private void drawModeMenu() {
        this.setSoftKeyLabel(1, "");
        this.setSoftKeyLabel(2, "\u623b\u308b");
        this.syncRenderer();
        this.drawVersion();
        this.drawMenu(this.gameModes, 104, this.gameMode);
        // Bit 0x10 of the key state is game key 4 held down, so the hint is set only while that
        // key is held. Nothing here clears it again.
        if (this.strength >= 50 && (this.getKeyState() & 0x10) != 0x0 && this.helpPage == 4) {
            this.bonusHint = true;
        }
    }

    /**
     * Without aimMode every slot gives 1. Otherwise slots 0 to 2 use abilities[slot]/40+1,
     * plus 2 for unlock 3 and 1 for unlock 2. Example: a level of 95 gives 3, and 6 with both
     * unlocks. Other slots start from -1.
     */
    private int orangeWidth(final int slot) {
        int n2 = 1;
        if (this.aimMode) {
            int n3 = -1;
            switch (slot) {
                case 0: {
                    n3 = this.abilities[0] / 40 + 1;
                    break;
                }
                case 1: {
                    n3 = this.abilities[1] / 40 + 1;
                    break;
                }
                case 2: {
                    n3 = this.abilities[2] / 40 + 1;
                    break;
                }
            }
            if (this.skillActive[3]) {
                n3 += 2;
            }
            n2 = n3;
            if (this.skillActive[2]) {
                n2 = n3 + 1;
            }
        }
        return n2;
    }

    private void drawSubMenu() {
        this.setSoftKeyLabel(1, "");
        this.setSoftKeyLabel(2, "\u623b\u308b");
        this.syncRenderer();
        this.drawVersion();
        this.drawMenu(this.buttonTexts, 112, this.rankingMode);
    }

    /**
     * Lays out a cross of four touch regions: top at (34,0) and bottom at (34,50), both 20x38, and
     * left at (0,34) and right at (50,34), both 38x26. Positions are relative to x and y+4. The
     * button rectangle is offset by itemOffset.
     */
    private void drawPanel(final int x, final int y) {
        final int[] offset = this.itemOffset(-1, x, y);
        final int top = y + 4;
        this.altLayout = true;
        this.btnX1 = x + offset[0];
        this.btnY1 = top + offset[1];
        this.btnX2 = this.scaleItemSize(88);
        this.btnY2 = this.scaleItemSize(88);
        // The flipped portrait layout mirrors the button across the 240-wide area using a width
        // of 94. Example: 30 becomes 116.
        if (this.portrait && this.flipped) {
            this.btnX1 = 240 - (this.btnX1 + 94);
        }
        this.placeButton(0, x + 34, top, 20, 38, true, "");
        this.placeButton(1, x + 34, top + 50, 20, 38, true, "");
        this.placeButton(2, x, top + 34, 38, 26, true, "");
        this.placeButton(3, x + 50, top + 34, 38, 26, true, "");
    }
    /**
     * Rows are areaH tall, start at areaY and number selectionRows. The x bound is inclusive and the
     * bottom bound exclusive. Example: areaY 40, areaH 20 and y 75 give row 1. A row counts only
     * if rowEnabled marks it, otherwise the result is -1.
     */
    private int hitTestItem(final int x, final int y) {
        if (this.screenState == this.selectionScreen && this.buttonEnabled[0] && this.areaX <= x && x <= this.areaX + this.areaW && this.areaY <= y && y < this.areaY + this.selectionRows * this.areaH) {
            final int row = (y - this.areaY) / this.areaH;
            if (this.rowEnabled[row]) {
                return row;
            }
        }
        return -1;
    }

    private void drawListMenu() {
        this.setSoftKeyLabel(1, "");
        this.setSoftKeyLabel(2, "\u623b\u308b");
        this.syncRenderer();
        this.drawVersion();
        this.drawMenu(this.itemNames, 112, this.itemIndex);
    }

    /**
     * Unlock 7 opens every slot. Slots 0, 1 and 2 are each opened by unlock 4, 5 and 6. Any other
     * slot stays locked without unlock 7.
     */
    private boolean isSlotUnlocked(final int slot) {
        if (this.skillActive[7]) {
            return true;
        }
        switch (slot) {
            case 0: {
                if (this.skillActive[4]) {
                    return true;
                }
                break;
            }
            case 1: {
                if (this.skillActive[5]) {
                    return true;
                }
                break;
            }
            case 2: {
                if (this.skillActive[6]) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Each button's rectangle is widened by 12 px on every side. The first match in array order
     * wins, and the result is that button's entryIds code, not its index.
     */
    private int hitTestRegion(final int x, final int y) {
        for (int i = 0; i < this.buttonCount; ++i) {
            if (this.buttonX[i] - 12 <= x && x <= this.buttonX[i] + this.buttonWidths[i] + 12 && this.buttonY[i] - 12 <= y && y <= this.buttonY[i] + this.buttonHeight[i] + 12) {
                return this.entryIds[i];
            }
        }
        return -1;
    }

    /**
     * The key the touched dialog item stands for: はい and いいえ set the choice kept in confirmYes and
     * press OK (1), 了解 is OK, the arrows 3 to 6 are LEFT, RIGHT, UP and DOWN (4, 5, 2, 3); list
     * rows (7 and up), which findEntryAt handles, press none. Like findEntryAt, it answers only
     * while the items' screen is the current one.
     */
    private int findButton(final int x, final int y) {
        final int item = this.screenState == this.buttonBase ? this.hitTestRegion(x, y) : -1;
        if (item == 0 || item == 1) {
            this.confirmYes = item == 0;
        }
        return item < 0 || item > 6 ? -1 : new int[] {1, 1, 1, 4, 5, 2, 3}[item];
    }

    private void drawTeamList() {
        this.drawOverlay();
        this.drawCenteredScreenString("\u96a0\u3057\u30c1\u30fc\u30e0\u30ea\u30b9\u30c8", 12, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        int n = 0;
        // Only entries 2 and 10 are listed, on consecutive rows. Bit 0 of stageFlags sets the
        // row's flag.
        for (int i = 0; i < 11; ++i) {
            if (i == 2 || i == 10) {
                this.drawRecordEntry(this.teamProfiles[i][0], this.unlockConditions[n], n, (this.stageFlags[i] & 0x1) != 0x0);
                ++n;
            }
        }
    }

    /**
     * Returns {low, high, min, max}. low and high bracket the centre with slotLevel values: a
     * centre of 45 with level 3 gives 44 to 46, and with level 4 gives 44 to 47. For a slot
     * without a centre all four fields are -1.
     */
    private int[] gaugeRange(final int stage) {
        final int[] array = new int[4];
        final int width = this.orangeWidth(stage);
        int max;
        int min;
        int center;
        switch (stage) {
            case 0: {
                min = 30;
                center = 45;
                max = 60;
                break;
            }
            case 1: {
                center = this.aimMode ? this.stoneSpeed[0] / 100 * 2 / 3 + 13 : 44;
                max = maxSpeed(true) * 2 / 3 + 13;
                min = 21;
                break;
            }
            case 2: {
                // The spin range is symmetric about 48, scaled by 3/2 from maxSpin.
                center = this.aimMode ? this.stoneSpin[0] / 1000 * 3 / 2 + 48 : 48;
                min = -maxSpin(true) * 3 / 2 + 48;
                max = maxSpin(true) * 3 / 2 + 48;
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
            upper = width / 2 + center;
            center -= (width - 1) / 2;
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
     * 100, 400 and 400 give 1, 2 and 2. A stone outside the house returns -1. Because the stone is
     * inside, stones outside never count as closer.
     */
    private int getRank(final int stone) {
        if (!this.isInRange(stone)) {
            return -1;
        }
        int closer = 0;
        final int dxSq = this.stoneX[stone] / 1000 * (this.stoneX[stone] / 1000);
        final int distSq = (this.stoneY[stone] / 1000 - 978) * (this.stoneY[stone] / 1000 - 978) + dxSq;
        for (int i = 0; i < this.stoneCount; ++i) {
            if (i != stone && distSq > this.stoneX[i] / 1000 * (this.stoneX[i] / 1000) + (this.stoneY[i] / 1000 - 978) * (this.stoneY[i] / 1000 - 978)) {
                ++closer;
            }
        }
        return closer + 1;
    }

    /**
     * Black wipe over 20 frames of 80 three-pixel strips, with 25 ms between frames. Strip j grows
     * by 24 px per frame once i*24 exceeds 3j. Even strips come from the right edge from the top
     * down, odd strips from the left edge from the bottom up.
     */
    private void drawTransition() {
        this.setSoftKeyLabel(1, "");
        this.setSoftKeyLabel(2, "");
        this.syncRenderer();
        for (int i = 1; i <= 20; ++i) {
            this.canvas.lock();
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
            this.canvas.unlock();
            this.pause(25);
        }
    }

    // Draws the small news box with one of the fetched messages.
    private void drawNewsBox(int x, int y) {
        this.resetNoticeState();
        // Drawn only when popupClosed is clear and launchCount is at least 3.
        if (!this.popupClosed && this.launchCount >= 3) {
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
            int boxWidth = this.screenTextWidth(message) + 24;
            // Example with font 12 and a message holding one line break: 2*(12+2)+32 = 60 px.
            int boxHeight = (lineBreaks + 1) * (this.canvas.getFontSize() + 2) + 32;
            this.fillRect(x, y, boxWidth, boxHeight, Color.argb(176, 0, 0, 0));
            // Stores the box rectangle so that isTouchable can ignore touches inside it.
            this.newsBoxX = x;
            this.newsBoxY = y;
            this.newsBoxWidth = boxWidth;
            this.newsBoxHeight = boxHeight;
            this.drawColoredString("\u30df\u30cb\u304a\u77e5\u3089\u305b", x + 8, y + 6, Color.rgb(255, 255, 0));
            this.drawColoredString(this.messages[this.messageIndex], x + 12, y + 24, Color.rgb(255, 255, 255));
            painter.setFontSize(savedFontSize);
            this.popupActive = true;
        }
    }

    // Counts the team's stones that lie no farther from the target point (0, 978)
    // than the opponent's nearest stone within radius 87.
    private int countBetter(final int team) {
        int count = 0;
        // The threshold starts at 87 squared. With no opposing stone in the house, every team
        // stone within that radius counts. Otherwise only stones at or inside the opponent's
        // nearest distance count. team^1 is the opponent, so teams are 0 and 1.
        int threshold = 7569;
        int nearest = 1073741823;
        for (int i = 0; i < this.stoneCount; ++i) {
            if (this.stoneTeam[i] == (team ^ 1) && this.isInRange(i)) {
                int distance = this.stoneX[i] / 1000 * (this.stoneX[i] / 1000) + (this.stoneY[i] / 1000 - 978) * (this.stoneY[i] / 1000 - 978);
                if (nearest > distance) {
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
        this.drawMessageWindow("\u80fd\u529b\u30a2\u30c3\u30d7", "", 12, 20);
        this.drawStatusList(52, 52, true);
        this.drawRightAlignedString("    \u7d4c\u9a13\u5024" + this.experience + "pt", 212, 140, Color.rgb(0, 0, 255));
        this.drawCenteredScreenText(this.descriptions[this.cursorRow][1], 164, Color.rgb(0, 0, 0));
        this.drawRightAlignedString("(0\u30ad\u30fc:\u64cd\u4f5c\u30d8\u30eb\u30d7)", 212, 202, Color.rgb(0, 0, 0));
    }

    private void drawOptionRow(final int index, final int y) {
        String label = "";
        String value = "";
        // menuActions maps the row to an option kind from 0 to 4. An unknown kind draws an
        // empty label and value.
        switch (this.menuActions[index]) {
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
                label = "\u753b\u9762\u30b9\u30ea\u30fc\u30d7" + (this.tenKeyMode ? "(#)" : "");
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
        this.addTextButton(128, y, 80, 22, index, value);
    }

    // Like countBetter, but only stones that are still in play are counted.
    private int scoreFor(final int team) {
        int count = 0;
        int threshold = 7569;
        int nearest = 1073741823;
        for (int i = 0; i < this.stoneCount; ++i) {
            if (this.stoneTeam[i] == (team ^ 1) && this.isInRange(i)) {
                int distance = this.stoneX[i] / 1000 * (this.stoneX[i] / 1000) + (this.stoneY[i] / 1000 - 978) * (this.stoneY[i] / 1000 - 978);
                if (nearest > distance) {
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
        this.setSoftKeyLabel(1, "");
        this.setSoftKeyLabel(2, "\u623b\u308b");
        this.syncRenderer();
        this.drawMessageWindow("\u80fd\u529b\u30a2\u30c3\u30d7\u30d8\u30eb\u30d7",
                "\u4ee5\u4e0b\u306e\u30ad\u30fc\u304c\u4f7f\u7528\u3067\u304d\u307e\u3059\u3002\n\n\u3000#   \u5168\u7d4c\u9a13\u5024\u3092\u632f\u5206\u3051\n\u3000*   \u80fd\u529b\u3092\u6700\u5c0f\u5024\u306b\u5909\u66f4\n\u30001,3 \u80fd\u529b\u309210\u305a\u3064\u5909\u66f4\n\u30004,6 \u80fd\u529b\u3092100\u305a\u3064\u5909\u66f4\n",
                30, 50);
    }

    /**
     * Only screen -10340 reacts. Event kind 0 (a key) is handed to handleCalibrationKey and
     * redraws, and kind 3 redraws only. Each redraw runs between canvas.lock and canvas.unlock.
     * Every other input returns false, so dispatchEvent falls back to handleEvent.
     */
    private boolean handleCalibrationEvent(final int kind, final int key) {
        boolean result = false;
        switch (kind) {
            case 0: {
                if (this.screenState == -10340) {
                    this.handleCalibrationKey(key);
                    result = true;
                }
                if (this.screenState == -10340) {
                    this.canvas.lock();
                    this.drawInitScreen();
                    this.canvas.unlock();
                    result = true;
                }
                break;
            }
            case 3: {
                if (this.screenState == -10340) {
                    this.canvas.lock();
                    this.drawInitScreen();
                    this.canvas.unlock();
                    return true;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Adds up the six bonus levels, entries 0 to 5.
     */
    private int sumBonus() {
        int n = 0;
        for (int i = 0; i < 6; ++i) {
            n += this.abilities[i];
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
    private boolean isInRange(final int stone) {
        // Coordinates are truncated by dividing by 1000 before squaring. Example: 50000 and
        // 1040000 give 50² + 62² = 6344, which is at most 7569, so the stone is in range.
        return this.stoneX[stone] / 1000 * (this.stoneX[stone] / 1000) + (this.stoneY[stone] / 1000 - 978) * (this.stoneY[stone] / 1000 - 978) <= 7569;
    }

    /**
     * Copies all six bonus levels into savedAbilities.
     */
    private void backupBonus() {
        for (int i = 0; i < 6; ++i) {
            this.savedAbilities[i] = this.abilities[i];
        }
    }

    // ---- Screens, soft keys and menus ----

    /**
     * Opens the title: the curtain of playIntro(0) draws its own frames over the black screen of
     * state -2, so drawState takes the lock again afterwards.
     */
    private void initTitle() {
        this.playIntro(0);
    }

    /**
     * The screens drawState has no case for. States -4, -3 and 8 keep the frame already shown:
     * the notice exitApp drew, the message of state -2, and the screen behind the comment input.
     */
    private void drawOtherScreen() {
        switch (this.screenState) {
            case -10340:
                this.drawInitScreen();
                break;
            case 2:
                this.drawListMenu();
                break;
            case 17:
                this.drawVersion();
                this.drawAbilityScreen();
                break;
            case 19:
                this.drawHelpText();
                break;
            case 20:
                this.redrawView();
                break;
            case 21:
            case 25:
                this.drawFrame();
                break;
            case 23:
            case 24:
                this.drawFrame();
                this.drawGauge();
                break;
            case 22:
                this.showSkillMenu();
                break;
            case 15:
                this.drawVersion();
                this.drawTeamInfo(false);
                break;
            case 18:
                this.drawTeamList();
                break;
            case 27:
                this.drawAbilityHelp();
                break;
            case 28:
                // The in-game menu over the sheet; chess mode offers its shorter list.
                this.drawFrame();
                this.drawMenu(this.chessMode ? this.chessMenuItems : this.ingameMenuItems, this.ingameMenuCursor);
                break;
            case 30:
                this.drawSheet(false);
                this.drawScoreboard();
                break;
            default:
                break;
        }
    }

    private void drawConfirm(String text, boolean yes) {
        this.drawCenteredDialog(text, 0, yes);
    }

    /**
     * Keys 1 and 2 are the two soft-key labels, shown at once. Keys 7 to 12 are on-screen keys:
     * the label is stored and true returned when it changed, for the keys still to be redrawn.
     */
    private boolean setSoftKey(int key, String text) {
        if (key <= 2) {
            this.updateSoftKeyLabel(key, text);
            return false;
        }
        int index = this.findSlotIndex(key);
        if (index < 0 || this.itemTexts[index].toString().equals(text)) {
            return false;
        }
        this.itemTexts[index] = new StringBuffer(text);
        return true;
    }

    // Drops the selection area, so selectedRow finds no row
    private void clearMenu() {
        this.selectionRows = 0;
    }

    // The row of the selection area under the first touch, or -1
    private int selectedRow() {
        return this.hitTestItem(this.pointerX[0], this.pointerY[0]);
    }

    // showMessage(String), whose 1500 ms wait comes only when asked; the int is 0 at the one call
    private void showMessage(String text, int unused, boolean wait) {
        if (wait) {
            this.showMessage(text);
            return;
        }
        this.beginFrame();
        this.drawPlayfield();
        this.drawCenteredText(text);
        this.endFrame();
    }

    // drawSheet, which drawPlayfield runs just before, has drawn every stone and the thrower already
    private void drawStones() {
    }

    // The scene behind a message: the sheet
    private void drawPlayfield() {
        this.drawSheet(false);
    }

    // Every layer of the sheet is drawn whole, so nothing needs preparing
    private void beginSheetDraw() {
    }

    // The learned skill's name and description in a window with the OK button
    private void drawSkillLearned(int skill) {
        this.drawTitleBox(this.skillNames[skill][0], this.skillNames[skill][1], 20, 60);
    }

    private void drawTeamEmblem(int x, int y, boolean unused) {
        this.painter.drawImage(this.playerEmblem, x, y);
    }

    // Any key on the failed-update screen (-3) tries the fetch of state -2 again
    private void retryNewsFetch() {
        this.screenState = -2;
    }

    // Commands 4 to 7 (a restored guard, the shot menu's entries) set nothing here
    private void setCommand(int command) {
    }

    private void setRedraw(boolean redraw) {
        this.needsRedraw = redraw;
    }

    // The yes/no box for ギブアップ, the in-game menu's give-up entry
    private void showSurrenderConfirm() {
        this.drawConfirm(this.ingameMenuItems[3], this.confirmYes);
    }

    // No file is named for the numbered throw images, so there is nothing to load
    private void loadImage(int id) {
    }

    // The pad image of a touch item: the tall layouts' set, or the "Y" set of the side panels
    private Sprite spriteFor(int id) {
        boolean side = !padLayout && !rowLayout && !topButtonLayout && !wideLayout;
        switch (id) {
            case 0:
                return side ? sideUpSprite : upSprite;
            case 1:
                return side ? sideDownSprite : downSprite;
            case 2:
                return side ? sideLeftSprite : leftSprite;
            case 3:
                return side ? sideRightSprite : rightSprite;
            case 4:
                return side ? sideEnterSprite : enterSprite;
            case 5:
            case 6:
                return side ? sideLabelSprite : label2Sprite;
            case 13:
            case 14:
                return side ? sideLabelSprite : label4Sprite;
            case 15:
                return side ? sideMiniGamesSprite : miniGamesSprite;
            // The keys placed at 46x29 (向き, ボタン反転, キー操作へ) take the art of that size in
            // every layout, so a hidden one leaves none of it
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                return label3Sprite;
            default:
                return side ? sideLabelSprite : label3Sprite;
        }
    }

    private void redrawCommands() {
        this.needsRedraw = true;
    }

    // drawFrame already leaves the aim marker out on the computer's turn, so nothing is left to clear
    private void clearAimGuide() {
    }

	/*
	 * Runs a curling game on a SurfaceView with its own game thread. surfaceCreated starts that
	 * thread. run loads assets, then loops, sleeping between frames, turning queued key presses and
	 * releases into dispatchEvent calls, counting down seven timers and handling pending redraw,
	 * orientation and button-reset requests. Key, touch and trackball callbacks on the UI thread
	 * mostly set bits in keyState and flags in keyPressed and keyReleased, which the loop consumes
	 * once per frame. screenState selects what drawState paints. handleEvent handles the four event kinds
	 * the loop dispatches: 0 key, 1 release, 2 timer and 3 redraw.
	 */


		private int turn;

		private int currentEnd;

		private int sweepPower;

		private int curlDirection;

		private long shotStartTime;

		private int hitSoundIndex;

		private boolean gameOver;

		private boolean demoPlaying;

		private int cpuLevel;

		private int playerTeam;

		private boolean dataLoaded;

		int inputResultType;

		String inputResultText;

		private long lastRepeatTime;

		private long lastSwipeTime;

		private int inputDelay;

		private int lastKey;

		private boolean backDown;
		private boolean menuDown;
		private boolean volUpDown;
		private boolean volDownDown;

		private float trackX;
		private float trackY;
		private boolean trackHeld;

		private int lastState;

		private boolean showHint;

		private boolean exitRequested;
		private boolean buttonResetRequested;
		private boolean reorientRequested;
		private boolean touchDispatch;

		private long lastAdTime;

		private int longPressKey;

		private int longPressCount;

		private boolean registerMode;

		private int rankCount;

		private int waitTime;

		private boolean touchDisabled;

		private int rankIndex;

		private int heldKey;

		private int keyRepeatCount;

		private int registResult;

		private boolean messageShown;

		private String userName;

		Sprite backgroundSprite;


		private boolean updateCheckRequired;

		Sprite fontSprite;

		Sprite rankingSprite;

		private String indent = "\u3000\u3000";

		Sprite[] imageSet = new Sprite[11];

		private boolean[] stoneMoving = new boolean[17];

		private int[] stoneSortKey = new int[17];

		private int[] stoneOrder = new int[17];

		private int[] scoreSlots = new int[3];

		int[][] positionTable;

		private int[] menuItems;

		private int[] menuValues;

		private int[] menuLimits;

		/**
		 * Seven timer slots, indexed 0 to 6, that run counts down in milliseconds; repeating slots
		 * reload from timerInterval.
		 */
		private boolean[] timerActive;

		private boolean[] timerRepeat;

		private int[] timerInterval;

		private int[] timerRemaining;

		private int lastTrackDirection;

		private int[] charWidths;

		private int[][] rankScores;

		private int[] rankIds = new int[3];


		// True when the stone lies inside the house circle around (0, 978)
		private boolean isInHouse(int i)
			{
				// Integer division truncates toward zero, so -999 counts as 0. Example: x 10500
				// and y 950000 give 10 and 950; 100 + 784 = 884 <= 1849, 950 < 978 and |10| < 20,
				// so the stone is in.
				return stoneX[i] / 1000 * (stoneX[i] / 1000) + (stoneY[i] / 1000 - 978) * (stoneY[i] / 1000 - 978) <= 1849
						&& stoneY[i] / 1000 < 978 && (stoneX[i] / 1000 > 0 ? stoneX[i] / 1000 : -(stoneX[i] / 1000)) < 20;
			}

		// Sends the score to the ranking server (score -1 only fetches) and reads back the ranking fields
		private boolean submitRanking(int score, int mode)
			{
				// mode is zero-based; modeNumber goes into the request and, minus one, indexes
				// rankIds, so mode 0 uses rankIds[0].
				int modeNumber = mode + 1;
				String url = "http://ranking.example/app/Curling/rankingreg.php?app=Curling_" + modeNumber + "&score="
						+ generateCode(score) + "&id=" + rankIds[modeNumber - 1];
				String versioned = url + "&ver=3";
				// A score of -1 adds the fetch-only parameter, so the server reports the ranking
				// without registering.
				String request = score == -1 ? versioned + "&getonly=on" : versioned;
				fetchNews(false);
				// The reply must split on '|' into at least nine fields: a status, then rank,
				// below flag, total, three scores, id and count, stored in that order.
				String[] fields = splitWithLimit('|', fetchUrlText(request));
				myRank = parseLeadingInt(fields[1]);
				rankBelowFlag = parseLeadingInt(fields[2]) == 1;
				recentRank = parseLeadingInt(fields[3]);
				rankScore1 = parseLeadingInt(fields[4]);
				rankScore2 = parseLeadingInt(fields[5]);
				rankScore3 = parseLeadingInt(fields[6]);
				rankIds[modeNumber - 1] = parseLeadingInt(fields[7]);
				registeredCount = parseLeadingInt(fields[8]);
				// A zero id from the server is replaced by a random negative id, which the next
				// request sends.
				if (rankIds[modeNumber - 1] == 0)
					{
						rankIds[modeNumber - 1] = -randomBelow(1073741823);
					}
				// The parsed fields are stored even when the status is not "OK"; only the return
				// value reports it.
				return fields[0].equals("OK");
			}

		public void waitWhileSuspended()
			{
				int i = 0;

				// Polls every 500 ms while the app is suspended. After 172800 polls (172800 × 0.5
				// s, one day) it calls exitGame and stops waiting.
				while (game.suspended)
					{
						if (i++ >= 172800)
							{
								exitGame();
								break;
							}
						try
							{
								Thread.sleep(500L);
							}
						catch (Exception e)
							{
							}
					}
			}

		public void pressButton(int pos)
			{
				// remapCode returns -1 for codes with no game key; those are ignored.
				int p = remapCode(pos);

				if (p != -1)
					{
						keyState |= 1 << p;
						keyPressed[p] = true;
					}
			}

		public void handleEvent(int kind, int value)
			{
				// Cleared first so that only this call's handling, including auto-repeat in
				// onTick, decides whether to redraw.
				redrawAfterEvent = false;
				switch (kind)
					{
				case 0:
					redrawAfterEvent = true;
					// A new press restarts the repeat count and becomes heldKey, which onTick
					// auto-repeats while it stays down.
					keyRepeatCount = 0;
					heldKey = value;
					handleKey(value);
					break;
				case 1:
					if (messageShown)
						{
							messageShown = false;
							displayInfo("", 0);
						}
					break;
				case 2:
					onTick(value);
					break;
				case 3:
					redrawAfterEvent = true;
					break;
				default:
					break;
					}
				// Drawing here clears needsRedraw, so the run loop will not repaint the same state
				// again.
				if (redrawAfterEvent)
					{
						drawState();
						needsRedraw = false;
					}
			}

		public void setScreenSize(int orient, int width, int height)
			{
				Log.i("MyTrace", "orient = " + orient + " width = " + width + " height = " + height);
				// Orientation 1 is landscape. Flag 0x200 wins over 0x100, and 0x80 applies only
				// without compact. Example in portrait: flags 0x180 give compact true, flipped
				// false, extendedHeaders true; flags 0x380 give tenKeyMode true, compact false,
				// flipped true, extendedHeaders false.
				portrait = orient != 1;
				tenKeyMode = portrait && (flags & 0x200) != 0;
				compact = !tenKeyMode && portrait && (flags & 0x100) != 0;
				flipped = portrait && !compact && (flags & 0x80) != 0;
				extendedHeaders = !tenKeyMode && (orient == 1 || compact);

				surfaceWidth = width;
				surfaceHeight = height;
			}

		public void setUserName(int resultType, String name)
			{
				// Only input result types 1 and 2 are handled. A non-empty name goes to state 7,
				// which registers on the next drawState; an empty one goes to state 9 with result
				// 0.
				if (resultType == 2 || resultType == 1)
					{
						userName = name;
						if (!"".equals(userName))
							{
								screenState = 7;
							}
						else
							{
								screenState = 9;
								registResult = 0;
							}
						drawState();
					}
			}

		public void setApp(Curling curling)
			{
				game = curling;
			}

		public void setBgmPlaying(boolean enable)
			{
				// bgmPlayer is the background track; it plays only when enabled with a positive
				// bgmVolume, and otherwise it is stopped.
				if (bgmPlayer != null)
					{
						if (enable && bgmVolume > 0)
							{
								bgmPlayer.setVolume(bgmVolume);
								bgmPlayer.play();
							}
						else
							{
								bgmPlayer.stop();
							}
					}
			}

		public void resetState()
			{
				if (timerRepeat[1])
					{
						painter.invalidate(Painter.ALL_AREAS);
						redrawAll();
					}

				// Clears every held key bit so no key stays down. buttonResetRequested copies allowMain,
				// so buttons 4 to 6 are reset on the next loop pass only when allowMain is set.
				keyState = 0;
				buttonResetRequested = allowMain;
			}

		public void releaseButton(int pos)
			{
				int p = remapCode(pos);

				if (p != -1)
					{
						keyState &= ~(1 << p);
						keyReleased[p] = true;
					}
			}

		public void stopSounds()
			{
				if (hitPlayer1 != null) hitPlayer1.stop();
				if (hitPlayer2 != null) hitPlayer2.stop();
				if (hitPlayer3 != null) hitPlayer3.stop();
				if (bgmPlayer != null) bgmPlayer.stop();
			}

		public void triggerKey(int key)
			{
				pressButton(key);
				scheduleRelease(key);
			}

		public void scheduleRelease(int posJoin)
			{
				// Marks the key so it repeats no sooner than 100 ms from now.
				int p = remapCode(posJoin);
				if (p != -1) keyReleaseTimes[p] = System.currentTimeMillis() + 100L;
			}

		public boolean isIdle()
			{
				// An open second dialog makes the view busy whatever the screen state; only states
				// -10399, -4 and 0 count as idle.
				if (inDialogLoop) return false;

				switch (screenState)
					{
				case -10399:
				case -4:
				case 0:
					return true;
				default:
					break;
					}

				return false;
			}

		public void onTick(int type)
			{
				// Type 1 is the periodic tick; every other type goes to processFrame.
				if (type == 1)
					{
						// waitTime counts down once per tick and stops at 0.
						if (waitTime > 0)
							{
								--waitTime;
							}
						if (isWaitingState()) switch (heldKey)
							{
							case 2:
							case 3:
							case 4:
							case 5:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
								// Auto-repeat a held key on the third tick and from the fifth on
								if ((getKeyState() & 1 << heldKey) != 0)
									{
										keyRepeatCount++;
										if (keyRepeatCount == 3 || keyRepeatCount >= 5)
											{
												handleKey(heldKey);
												redrawAfterEvent = true;
											}
									}
								else
									{
										// Releasing the key resets the count, so the next hold
										// starts its repeat delay over.
										keyRepeatCount = 0;
									}
								break;
							default:
								break;
							}

						// Post-increment makes ticks 0, 5, 10 and so on toggle blinkOn. States 0,
						// 4 and 6 redraw so the blink shows.
						if (tickCount++ % 5 == 0)
							{
								blinkOn ^= true;

								switch (screenState)
									{
								case 0:
								case 4:
								case 6:
									redrawAfterEvent = true;
									break;
								default:
									break;
									}
							}
					}
				else processFrame(type);
			}

		public boolean isEmulatorLandscape()
			{
				return Curling.isEmulator && !portrait;
			}

		void showInterstitialAd()
			{
				boolean flag = false;

				// The condition reduces to an even launchCount, e.g. 0, 2 and 4. Those launches
				// show the ad at most once per 600000 ms (ten minutes) and wait for it to close.
				// Odd launches show it with no time check and no wait.
				if (game.launchCount % 2 == 0)
					{
						flag = true;
						Log.i("MyTrace", "System.currentTimeMillis() - andInterTimePrev = "
								+ (System.currentTimeMillis() - lastAdTime));
						if (System.currentTimeMillis() - lastAdTime < 600000L) return;
						lastAdTime = System.currentTimeMillis();
					}

				game.showInterstitial();

				if (flag)
					{
						// Blanks the 240 by 240 area, then polls every 30 ms until the
						// interstitial is no longer showing.
						canvas.lock();
						fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
						canvas.unlock();
						while (Curling.interstitialShowing)
							{
								pause(30L);
							}
					}
			}

		public int updateOrientation()
			{
				// An orientation of 0 means not yet chosen, and each branch assigns only while it
				// is still 0, so an emulator setting made earlier wins. Every branch sets 1 when
				// it is still 0, so the method never returns 0.
				updateDailyCount();

				Configuration config = getResources().getConfiguration();

				if (orientation == 0 && Curling.isEmulator && !Curling.forcePortrait)
					{
						Log.i("MyTrace", "Orient: ORIENT_YOKO (Emulator)");
						orientation = 1;
					}

				if ((config.keyboard == Configuration.KEYBOARD_QWERTY && !Curling.forcePortrait)
						|| KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START))
					{
						showHint = true;
						if (orientation == 0)
							{
								Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
								orientation = 1;
							}
					}
				else if (config.keyboard == Configuration.KEYBOARD_12KEY)
					{
						showHint = true;
						autoRotate = true;
						if (orientation == 0)
							{
								orientation = 1;
								// On a 12-key device with a D-pad, the 0x200 flag is set and
								// orientation becomes 2.
								if (config.navigation == Configuration.NAVIGATION_DPAD)
									{
										flags |= 0x200;
										orientation = 2;
									}
								Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
							}
					}
				else
					{
						if (orientation == 0)
							{
								orientation = 1;
								Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
							}
					}

				// 0x200 survives only with autoRotate, and 0x100 always clears it, so at most one
				// of those two flags remains.
				if ((flags & 0x200) != 0 && !autoRotate)
					{
						flags &= ~0x200;
					}

				if ((flags & 0x100) != 0)
					{
						flags &= ~0x200;
					}

				return orientation;
			}

		public void redrawAll()
			{
				// Clears and snapshots layer 1 before layer 0, then resumes background music
				// unless pauseFlag is set.
				invalidateScreen(1);
				presentScreen(1);
				invalidateScreen(0);
				presentScreen(0);

				if (pauseFlag == 0) setBgmPlaying(true);
			}

		// Plays the hit sound on the three players in turn
		public void playHitSound()
			{
				switch (hitSoundIndex % 3)
					{
				case 0:
					if (seVolume > 0 && hitPlayer1 != null)
						{
							hitPlayer1.setVolume(seVolume);
							hitPlayer1.play();
						}
					break;
				case 1:
					if (seVolume > 0 && hitPlayer2 != null)
						{
							hitPlayer2.setVolume(seVolume);
							hitPlayer2.play();
						}
					break;
				case 2:
					if (seVolume > 0 && hitPlayer3 != null)
						{
							hitPlayer3.setVolume(seVolume);
							hitPlayer3.play();
						}
					break;
				default:
					break;
					}
				// The index advances even when no sound plays, so the rotation across the three
				// players continues.
				hitSoundIndex++;
			}

		public void drawState()
			{
				canvas.lock();
				canvas.setFontSize(12);
				switch (screenState)
					{
				case -2:
					fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
					// When the connection check fails and an update check is required, the message
					// is drawn and state -3 ends this pass. Otherwise the title is initialised and
					// drawing falls through to state 0.
					if (!fetchNews(true) && updateCheckRequired)
						{
							fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
							drawCenteredScreenText("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n\u66f4\u65b0\u60c5\u5831\u53d6\u5f97\u306e\u70ba\u3001\u901a\u4fe1\u3092\u8a31\u53ef\u3057\u3066\n\u4e0b\u3055\u3044\u3002\u3053\u306e\u901a\u4fe1\u306f\u6570\u30f6\u6708\u306b1\u56de\u306e\u307f\n\u767a\u751f\u3057\u307e\u3059\u3002",
									76, Color.rgb(255, 255, 255));
							screenState = -3;
							break;
						}
					fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
					initTitle();
					tickCount = 0;
					// The lock is released and taken again between initTitle and drawing the title
					// screen.
					canvas.unlock();
					canvas.lock();
					screenState = 0;
					// falls through
				case 0:
					drawTopMenu();
					break;
				case 1:
					drawModeMenu();
					break;
				case 3:
					drawSubMenu();
					break;
				case 4:
					if (registerMode)
						{
							setSoftKey(1, "\u767b\u9332");
						}
					else
						{
							setSoftKey(1, "\u8868\u793a");
						}
					setSoftKey(2, "\u623b\u308b");
					drawNetworkRankingScreen();
					break;
				case 5:
					// Draws the connecting message, blocks in syncOnlineScore, then falls into state
					// 6, so a single call both fetches and shows the ranking.
					showConnecting();
					syncOnlineScore();
					screenState = 6;
					// falls through
				case 6:
					setSoftKeyLabel(1, "");
					setSoftKeyLabel(2, "\u623b\u308b");
					syncRenderer();
					drawNetworkRankingScreen();
					break;
				case 7:
					setSoftKeyLabel(1, "");
					setSoftKeyLabel(2, "");
					syncRenderer();
					showConnecting();
					// registResult becomes 1 on success or -1 on failure, and state 9 then shows
					// the matching message in the same call.
					registResult = submitRanking(rankingTable[rankingMode][0], myRank, userName, rankingMode) ? 1 : -1;
					screenState = 9;
					// falls through
				case 9:
					setSoftKeyLabel(1, "");
					setSoftKeyLabel(2, "");
					syncRenderer();
					switch (registResult)
						{
					case -1:
						drawCenteredText("\u767b\u9332\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f");
						break;
					case 0:
						drawCenteredText("\u767b\u9332\u3057\u307e\u305b\u3093\u3067\u3057\u305f");
						break;
					case 1:
						drawCenteredText("\u767b\u9332\u3057\u307e\u3057\u305f");
						break;
					default:
						break;
						}
					break;
				case 10:
					showHelp();
					break;
				case 11:
					drawOptionsScreen();
					break;
				case 12:
					setSoftKeyLabel(1, "");
					setSoftKeyLabel(2, "\u623b\u308b");
					syncRenderer();
					// confirmType selects the prompt; types 2 and 3 share one prompt, and type 0
					// depends on registerMode.
					switch (confirmType)
						{
					case 0:
						if (registerMode)
							{
								drawConfirm("\u30e9\u30f3\u30ad\u30f3\u30b0\u306b\u767b\u9332(\u901a\u4fe1)\n\u3057\u307e\u3059\u304b\uff1f",
										confirmYes);
								break;
							}
						drawConfirm("\u30e9\u30f3\u30ad\u30f3\u30b0\u3092\u8868\u793a(\u901a\u4fe1)\n\u3057\u307e\u3059\u304b\uff1f",
								confirmYes);
						break;
					case 1:
						drawConfirm("\u4e0a\u4f4d\u306a\u306e\u3067\u30b3\u30e1\u30f3\u30c8\u6b8b\u305b\u307e\u3059\u3002\n\u30b3\u30e1\u30f3\u30c8\u6b8b\u3057\u307e\u3059\u304b\uff1f\n(20\u6587\u5b57\u4ee5\u5185 \u7d75\u6587\u5b57\u4e0d\u53ef)",
								confirmYes);
						break;
					case 2:
					case 3:
						drawConfirm("\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u304c\u6d88\u3048\u307e\u3059\u304c\u3001\n\u672c\u5f53\u306b\u826f\u3044\u3067\u3059\u304b\uff1f",
								confirmYes);
						break;
					case 4:
						showSurrenderConfirm();
						break;
					default:
						break;
						}
					break;
				default:
					drawOtherScreen();
					break;
					}
				drawPopup();
				canvas.unlock();
			}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
			{
				// These held flags are cleared again in onKeyUp.
				if (keyCode == KeyEvent.KEYCODE_BACK) backDown = true;
				if (keyCode == KeyEvent.KEYCODE_MENU) menuDown = true;
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) volUpDown = true;
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) volDownDown = true;

				switch (screenState)
					{
				case -10399:
				case 0:
					// Back on the title screen asks the run loop to exit, unless the second dialog
					// is open.
					if (keyCode == KeyEvent.KEYCODE_BACK && !inDialogLoop)
						{
							exitRequested = true;
						}
					break;
				default:
					break;
					}

				// lastKey drops the system's repeated key-down events, so a key is pressed only
				// once until onKeyUp resets lastKey to -1.
				if (!exitRequested && lastKey != keyCode)
					{
						lastKey = keyCode;
						pressButton(mapKeyCode(keyCode));
					}

				// Back and Menu are consumed; every other key also goes to the superclass.
				return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU ? super.onKeyDown(keyCode, event) : true;
			}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
			{
				boolean handled = true;
				// In title mode with input blocked, the whole release is ignored and true is
				// returned.
				if (!tenKeyMode || !isInputBlocked())
					{
						if (keyCode == KeyEvent.KEYCODE_BACK) backDown = false;
						if (keyCode == KeyEvent.KEYCODE_MENU) menuDown = false;
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) volUpDown = false;
						if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) volDownDown = false;

						lastKey = -1;
						releaseButton(mapKeyCode(keyCode));
						longPressKey = -1;
						longPressCount = -1;
						if (keyCode == KeyEvent.KEYCODE_BACK)
							{
								// Releasing Back clears every held game key, not just its own bit.
								keyState = 0;
							}
						if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU)
							{
								handled = super.onKeyUp(keyCode, event);
							}
					}
				return handled;
			}

		@Override
		public boolean onTouchEvent(MotionEvent event)
			{
				// Actions other than an up are dropped while touchDisabled, an up is dropped while
				// input is blocked, and nothing runs without a painter.
				if ((event.getAction() == MotionEvent.ACTION_UP || !touchDisabled) && (event.getAction() != MotionEvent.ACTION_UP || !isInputBlocked()) && painter != null)
					{
						if (messageExpiry != 0L)
							{
								messageExpiry = System.currentTimeMillis();
							}
						float[] xs = new float[4];
						float[] ys = new float[4];
						int action = event.getAction();
						xs[0] = event.getX();
						ys[0] = event.getY();
						int count;
						int index;
						// From SDK 5 the tracker supplies up to four pointers and the index of the
						// changed one. Its ACTION_CANCEL (too many pointers) is returned at once
						// without handling.
						if (sdkVersion >= Build.VERSION_CODES.ECLAIR)
							{
								action = touchTracker.onTouchEvent(event);
								if (action == MotionEvent.ACTION_CANCEL)
									{
										return true;
									}
								count = touchTracker.getPointerCount();
								index = touchTracker.findTrackedSlot();
								touchTracker.getPointerPositions(xs, ys);
							}
						else
							{
								count = 1;
								index = 0;
							}

						// Convert screen coordinates into game coordinates, at every slot a finger
						// may hold
						for (int p = 0; p < xs.length; p++)
							{
								// Example: gameOriginX 0, offsetX 10, scale 2 and raw x 100 give
								// (100 - 0 - 20) / 2 = 40. y also has 2 subtracted.
								xs[p] = (xs[p] - gameOriginX - offsetX * scale) / scale;
								ys[p] = (ys[p] - gameOriginY - offsetY * scale) / scale - 2.0F;
								// State -10340 keeps the scaled view coordinates without the
								// correctTouchX and correctTouchY mapping.
								if (screenState != -10340)
									{
										xs[p] = correctTouchX((int) xs[p]);
										ys[p] = correctTouchY((int) ys[p]);
									}
							}

						int waited = 0;
						// Waits in 5 ms steps for the painter lock. After more than 180 waits
						// (about 0.9 s) it force-unlocks on each further pass.
						while (painter.isLocked())
							{
								pause(5L);
								if (waited++ > 180)
									{
										Log.i("MyTrace", "Force unlock!!!");
										painter.unlock();
									}
							}

						int retries = 0;
						// handleTouch runs at most four times, 25 ms apart; after the fourth
						// failure the event is consumed without being handled.
						while (!handleTouch(action, index, count, xs, ys))
							{
								pause(25L);
								if (retries++ > 2)
									{
										return true;
									}
							}
					}
				return true;
			}

		@Override
		public boolean onTrackballEvent(MotionEvent event)
			{
				trackX = event.getX();
				trackY = event.getY();

				switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						trackHeld = true;

						// Trackball press and release map to game key 1.
						pressButton(1);
						break;

					case MotionEvent.ACTION_UP:
						trackHeld = false;

						releaseButton(1);
						break;

					case MotionEvent.ACTION_MOVE:
						int key;
						float vX = (trackX > 0.0F ? trackX : -trackX);
						float vY = (trackY > 0.0F ? trackY : -trackY);

						// The larger axis picks the key: right 5, left 4, down 3, up 2, and 0 when
						// that axis did not move.
						if (vX > vY)
							{
								if (trackX > 0.0F)
									key = 5;
								else if (trackX < 0.0F)
									key = 4;
								else
									key = 0;
							}
						else
							{
								if (trackY > 0.0F)
									key = 3;
								else if (trackY < 0.0F)
									key = 2;
								else
									key = 0;
							}

						long currentTime = System.currentTimeMillis();

						int diffTime, count;

						// A new direction counts as 1000 ms since the last movement, so it always
						// starts with a single step.
						if (key == lastTrackDirection)
							{
								diffTime = (int) (currentTime - lastSwipeTime);
							}
						else
							{
								diffTime = 1000;
							}

						// Faster trackball movement gives a larger step count
						if (diffTime <= 25)
							{
								diffTime = 25;
							}
						// Example: 25 ms gives 100 / 25 + 1 = 5 steps, 50 ms gives 3, and 1000 ms
						// gives 1.
						count = 100 / diffTime + 1;

						// If handleGesture takes the movement, the direction and time are
						// recorded and no key is injected.
						if (handleGesture(key, trackX, trackY, count))
							{
								lastTrackDirection = key;
								lastSwipeTime = currentTime;
								return true;
							}

						lastSwipeTime = currentTime;
						// Otherwise a direction key is injected at most once per 100 ms.
						if (currentTime - lastRepeatTime > 100L)
							{
								triggerKey(key);
								lastTrackDirection = key;
								lastRepeatTime = currentTime;
							}
						break;

					default:
						break;
					}

				return true;
			}

		@Override
		public void run()
			{
				// surfaceCreated starts the thread and only then does the assignment return, so
				// run waits until gameThread is set.
				while (gameThread == null)
					{
						pause(50L);
					}

				// Loading order: splash, assets, game data, menu, sprites, images, settings, then
				// layout before the first draw.
				drawSplash();
				Assets.open("0", 12500);
				initGameData();
				buildMenuItems();

				// sleepTime is the sleep before each frame in milliseconds, reset to 35 and lowered
				// toward the nearest timer.
				int sleepTime = 35;

				if ((flags & 0x10) != 0) game.setFullScreen(true);

				loadButtonSprites();
				loadImages();
				loadSettings();
				layoutScreen();
				drawState();

				while (gameThread != null)
					{
						long startTime = System.currentTimeMillis();
						pause((long) sleepTime);
						// Blocks here while the app is suspended, so no frame work runs in the
						// background.
						waitWhileSuspended();

						if (lastState != screenState)
							{
								lastState = screenState;
								painter.invalidate(1);
							}

						checkClock();
						updateTouchHold();
						updateTimers();

						// flushPendingSlots runs before updateMenu except on the title states 0
						// and -10399, where it runs after.
						if (screenState != 0 && screenState != -10399)
							{
								flushPendingSlots();
							}

						updateMenu();

						if (screenState == 0 || screenState == -10399)
							{
								flushPendingSlots();
							}

						// inputDelay counts down one per frame; while it is above 0, presses are
						// taken off the queue but not dispatched.
						if (inputDelay > 0) inputDelay--;

						// Text input arrives from another thread through inputResultType and
						// inputResultText; setUserName applies it here on the game thread.
						if (inputResultType != 0)
							{
								painter.invalidate(Painter.ALL_AREAS);
								setUserName(inputResultType, inputResultText);
								inputResultType = 0;
							}

						// At most one press and one release are handled per frame; any others wait
						// for later frames.
						int n = findFirstPressedKey();

						if (n != -1)
							{
								keyPressed[n] = false;

								int key = mapCursorKey(n);

								if (key != -1 && inputDelay == 0)
									{
										touchDispatch = true;
										dispatchEvent(0, key);
										touchDispatch = false;
									}
							}

						n = findFirstReleasedKey();

						if (n != -1)
							{
								keyReleased[n] = false;
								touchDispatch = true;
								dispatchEvent(1, n);
								touchDispatch = false;
							}

						if (exitRequested)
							{
								exitApp();
								exitRequested = false;
								needsRedraw = true;
							}

						if (needsRedraw || needsMenuRedraw)
							{
								needsRedraw = false;
								needsMenuRedraw = false;
								dispatchEvent(3, 0);
							}

						if (deferredFlush)
							{
								deferredFlush = false;
								syncRenderer();
								waitForDismiss();
							}

						if (reorientRequested)
							{
								reorientRequested = false;
								reapplyOrientation();
							}

						if (buttonResetRequested)
							{
								buttonResetRequested = false;
								// Buttons 4 to 6 are reset inside one painter update while holding
								// SyncLock.lock.
								synchronized (SyncLock.lock)
									{
										painter.beginUpdate();
										setButtonState(4, false);
										setButtonState(5, false);
										setButtonState(6, false);
										painter.endUpdate();
									}
							}

						long endTime = System.currentTimeMillis();
						long dt = endTime - startTime;
						sleepTime = 35;

						// Count down the timers, fire the expired ones and take the nearest as the next wait
						for (int i = 0; i < 7; i++)
							{
								if (timerActive[i])
									{
										// Example: a repeating slot with interval 100 and 20 ms
										// left, after a 10 ms frame, has 10 left. Since that is
										// under 15 it fires and reloads to 110. After a long
										// stall, the clamp to -100 makes a slot fire once more
										// soon rather than drift further behind.
										timerRemaining[i] -= dt;
										if (timerRemaining[i] < 15)
											{
												if (timerRepeat[i])
													{
														if (timerRemaining[i] < -100) timerRemaining[i] = -100;

														timerRemaining[i] += timerInterval[i];
													}
												else
													{
														timerActive[i] = false;
													}

												timerDispatch = true;
												dispatchEvent(2, i);
												timerDispatch = false;
											}
										// The next sleep is the smallest remaining time among
										// active timers, floored at 15 ms.
										if (sleepTime > timerRemaining[i]) sleepTime = timerRemaining[i];
									}
							}

						if (sleepTime < 15) sleepTime = 15;

						// Time spent in the timer dispatches is also taken off every active timer.
						startTime = System.currentTimeMillis();
						dt = startTime - endTime;

						for (int i = 0; i < 7; i++)
							{
								if (timerActive[i])
									{
										timerRemaining[i] -= dt;
									}
							}

						releaseExpiredKeys(startTime);
					}
			}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				Log.i("MyTrace", "surfaceChanged is called!");

				if (!running)
					{
						// Rebuilds the surface for the new size only while running is false.
						createSurface(width, height);
					}
			}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
			{
				Log.i("MyTrace", "surfaceCreated is called!");

				if (gameThread == null)
					{
						createSurface(getWidth(), getHeight());

						// Created only once with a 1048576-byte stack request. Later surface
						// creations just restore the painter.
						gameThread = new Thread(new ThreadGroup("main"), this, "name", 1048576L);
						gameThread.start();
					}
				else
					{
						painter.restore();
					}
			}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
			{
				Log.i("MyTrace", "surfaceDestroyed is called!");
			}

		// Input and timers: allocations and helpers
		/*
		 * The seven timer slots that run counts down (set through setTimer, started and
		 * stopped by startTimer and stopTimer), and the per-pointer touch state of
		 * onTouchDown, onTouchMove and onTouchUp, one slot for each of the tracker's four pointers.
		 */
			{
				timerActive = new boolean[7];
				timerRepeat = new boolean[7];
				timerInterval = new int[7];
				timerRemaining = new int[7];
				pointerDragging = new boolean[4];
				pointerMoved = new boolean[4];
				pointerHeld = new boolean[4];
				pressedKey = new int[4];
				pressedKeyCode = new int[4];
				touchedButton = -1;
				touchedEntry = -1;
				inputFlags = new boolean[1];
				buttonTimers = new int[31];
				buttonReleased = new boolean[31];
			}

		// Game keys 1 to 27 use the keyState bit and the queue slot of the same number; other codes have none
		private int remapCode(int code)
			{
				return code > 0 && code < 28 ? code : -1;
			}

		// The input block that processFrame honours also holds back key and touch releases
		private boolean isInputBlocked()
			{
				return inputBlockTimer > 0;
			}

		// No key bindings are kept, so every key code goes by mapKeyCode's own table
		private int customKeyCode(int keyCode)
			{
				return -1;
			}

		// Drops the held keys and the queued presses and releases
		private void resetKeyState()
			{
				keyState = 0;
				clearKeyFlags();
			}

		// handleTouch passes coordinates that onTouchEvent has already turned into game units
		private int toVirtualX(int x)
			{
				return x;
			}

		private int toVirtualY(int y)
			{
				return y;
			}

		// Marks the soft key a pointer holds; hitTest then keeps that pointer on its key
		private void setKeyPressed(int key, int pointer, boolean pressed)
			{
				buttonEnabled[pointer] = pressed;
				buttonHeld[pointer] = pressed;
				buttonActions[pointer] = key;
			}

		// Lets go of what the pointer's touch-down pressed: the pointer itself, its soft key and,
		// for pointer 0, the button and the dialog entry onTouchDown found
		private void releaseKey(int x, int y, int pointer)
			{
				int key = pressedKey[pointer];

				buttonEnabled[pointer] = false;
				// The edge-zone latch ends with the touch that set it
				itemHit = false;
				if (pointer == 0 && touchedButton != -1)
					{
						releaseButton(touchedButton);
						touchedButton = -1;
					}
				// The entry is drawn back only while its screen is current (as in findEntryAt); an
				// entry that closed its dialog leaves nothing on the next screen.
				if (pointer == 0 && touchedEntry != -1 && screenState == buttonBase)
					{
						painter.lock();
						drawEntryById(touchedEntry, false);
						painter.unlock();
					}
				touchedEntry = -1;
				if (key != -1)
					{
						pressedKey[pointer] = -1;
						setKeyPressed(key, pointer, false);
						keysDirty = true;
						painter.lock();
						setButtonState(key, false);
						painter.unlock();
						// The diagonals 31 to 34 also pressed 4 or 5.
						if (key == 31 || key == 33) releaseButton(4);
						if (key == 32 || key == 34) releaseButton(5);
						releaseButton(pressedKeyCode[pointer]);
						// The orientation key turns to the next orientation, shows it in the popup,
						// and the run loop applies it.
						if (key == 20)
							{
								orientation = nextOrientation(orientation);
								messageVisible = true;
								messageExpiry = System.currentTimeMillis() + 3000L;
								reorientRequested = true;
							}
						// ボタン反転 (keys 16 to 18) mirrors the keys below the field: the run loop lays
						// them out again and keeps the flag with the settings, as for the 向き key.
						if (key >= 16 && key <= 18)
							{
								flags ^= 0x80;
								reorientRequested = true;
							}
					}
			}

		// A pointer that slides off its soft key lets the key go
		private void dragKey(int x, int y, int pointer)
			{
				if (pressedKey[pointer] != -1 && hitTest(x, y, pointer) != pressedKey[pointer])
					{
						releaseKey(x, y, pointer);
					}
			}

		/**
		 * Move and release counterparts of handleShotTouch: while enabled, a drag it started
		 * follows the pointer and ends on release. An aim drag aims as its tap does, and up or down
		 * it turns 狙い投げモード on as keys 2 and 3 do; a lower-band tap turns the spin one step
		 * on release. A move they do not take goes to the soft keys.
		 */
		private boolean handleDrag(int touchX, int touchY, boolean enabled)
			{
				if (!enabled || dragX == -1)
					{
						return false;
					}
				dragX = touchX;
				dragY = touchY;
				if (!shotInProgress && dragStartX < 200 && !dragInLowerArea)
					{
						aimAt(touchX, touchY);
						if (!aimMode && !chessMode && Math.abs(touchY - dragStartY) > 12)
							{
								triggerKey(touchY < dragStartY ? 2 : 3);
							}
						needsRedraw = true;
					}
				return true;
			}

		private boolean handleRelease(int touchX, int touchY, boolean enabled)
			{
				if (handleDrag(touchX, touchY, enabled) && dragInLowerArea && spinRepeatSteps == 0)
					{
						chooseThrowDirection(touchX, touchY);
					}
				dragInLowerArea = false;
				dragX = -1;
				dragY = -1;
				// The touch ends here, so onTouchUp lets go of the pointer as for any other touch
				return false;
			}
}
