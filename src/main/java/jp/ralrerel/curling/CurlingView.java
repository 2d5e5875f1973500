/*
 * Holds the full state of a game view that draws onto an Android SurfaceView: screen size and
 * scale, touch and key input, menu and text layout, sprites and assets, and per-stone position and
 * motion arrays. As a SurfaceHolder.Callback it is notified when its surface is created, resized
 * and destroyed. As a Runnable its run method can be the body of the Thread kept in thread, so
 * fields may be touched both by the UI thread and by that thread. Only running and initFrame are
 * volatile. Every field without an initializer starts at Java's default of 0, false or null.
 */
package jp.ralrerel.curling;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import java.util.Random;

/**
 * Package-private, so only classes in jp.ralrerel.curling can name this type directly.
 */
class CurlingView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/**
	 * Static, so a single Context is shared by every CurlingView instance and can be read by any
	 * class in the package without a view reference.
	 */
	static Context appContext;
	/**
	 * Public and static, and distinct from the per-instance Painter held in canvas: assigning one
	 * does not change the other.
	 */
	public static Painter painter;
	public int orientation;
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
	private int adOriginX;
	private int adOriginY;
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
	private int centerY;
	private int forceAdOffset;
	private boolean timerDispatch;
	private boolean itemDrawn;
	private int toastTimer;
	private int clockAlpha;
	private int clockNumber;
	private boolean lockButtons;
	private boolean nearTouchLeft;
	private boolean nearTouchRight;
	private boolean nearTouchUp;
	private int stoneX;
	private int stoneY;
	private boolean finished;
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
	private boolean exitPending;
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
	private volatile boolean running;
	private Painter canvas;
	private Sprite backBuffer;
	private Curling game;
	private int playerCount;
	private int deviceSetting;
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
	private Sprite spriteSkill0;
	private Sprite downSprite;
	private Sprite leftSprite;
	private Sprite miniGamesSprite;
	private Sprite splashSprite;
	private Sprite enterSprite;
	private Sprite leftPanel;
	private Sprite label3Sprite;
	private Sprite spriteHit;
	private Sprite spriteDirH;
	private Sprite spriteDirCW;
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
	private Sprite spriteDirCCW;
	private Sprite clockSprite;
	private Sprite spriteDirV;
	private Sprite spriteSlot;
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
	private boolean keyPressed;
	private boolean keyReleased;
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
	private int clockWidth;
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
	Sprite arrowSprite;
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
	Asset firstAsset = null;
	Asset secondAsset = null;
	Asset thirdAsset = null;
	Asset fourthAsset = null;
	/**
	 * Fixed lengths set here: valid indexes are 0..10 for numberSprites and 0..1 for the next two
	 * arrays. Any other index throws ArrayIndexOutOfBoundsException. Elements start null until
	 * sprites are stored in them.
	 */
	Sprite[] numberSprites = new Sprite[11];
	Sprite[] buttonSprites = new Sprite[2];
	Sprite[] arrowSprites = new Sprite[2];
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
	private int[][] scoreTable;
	private int[][] hammerTable;
	private int[] rankingScores;
	private byte[] saveData;
	/**
	 * A final field with no initializer is a blank final. Every constructor must assign it exactly
	 * once, and it cannot be reassigned afterwards. The elements of a final array can still be
	 * changed, because only the reference is fixed.
	 */
	private final int[][] layoutTable;
	private final int[] layoutOffsets;
	final String[][] menuTexts;
	final int[][] menuPositions;
	private int[] menuWidths;
	final String[] titleTexts;
	final int[][] titlePositions;
	final String[] helpTexts;
	private int[] helpX;
	private int[] helpY;
	final String[][] configTexts;
	final int[][] configPositions;
	private boolean[] configFlags;
	final String[][] resultTexts;
	final int[][] resultPositions;
	private int[] resultValues;
	private int[] rankPoints;
	private int[] rankOrder;
	final String[] messageTexts;
	final String[] errorTexts;
	final String[] nameChars;
	final String[] levelNames;
	final String[] teamNames;
	final String[] endNames;
	final String[] buttonTexts;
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
	private int keyState;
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
	final int[][] buttonRects;
	/**
	 * Blank final ints, like boardWidth, houseCenterX and houseCenterY below. Each is fixed per
	 * instance once a constructor assigns it and cannot change for that view's lifetime.
	 */
	final int boardHeight;
	private int tipW;
	private int[][] courseTable;
	private int[] ingameButtonState;
	private int[] widthTable;
	final String[] qaQuestion;
	final int boardWidth;
	final int houseCenterX;
	final int houseCenterY;
	private String[] urlList;
	/**
	 * The SurfaceHolder is the handle through which a SurfaceView's surface is reached. Android
	 * allows drawing to that surface only between the surfaceCreated and surfaceDestroyed
	 * callbacks.
	 */
	private SurfaceHolder holder;
	private Engine engine;
}
