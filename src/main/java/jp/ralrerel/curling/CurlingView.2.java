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
package jp.ralrerel.curling;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// SurfaceView that runs the curling game: holds its lookup tables, texts, UI state buffers
// and registers itself as the surface callback.
class CurlingView extends SurfaceView
		implements SurfaceHolder.Callback, Runnable
{

	/**
	 * Static, so every instance of the class shares it, and each newly constructed view overwrites
	 * it with its own context. Because a static field lives as long as the class is loaded, the
	 * stored context stays referenced after the view that set it is gone.
	 */
	static Context appContext;
	/**
	 * Not assigned by the constructor, so it holds null right after construction, like
	 * arrowUpDownImage below.
	 */
	Sprite stoneSprite;
	Sprite arrowUpDownImage;
	/**
	 * Four bytes, all zero after construction. The length is fixed, so valid indexes are 0 to 3
	 * only.
	 */
	private byte[] byteSettings=new byte[4];

	///////////////////////////////////////////////////////////////////////////////////
	//内部変数
	final String[] labels={"スウェーデンに勝つ。","全能力の合計値が600を超える。"};
	/**
	 * Six rows of two ints, the same count as the six ability rows in descriptions2 and the six
	 * columns of teamStats. The first four rows are all {10,100}, the fifth is {10,200} and the
	 * sixth {20,300}, so neither column ever falls going down the table.
	 */
	final int[][] helpValues={{10,100},{10,100},{10,100},{10,100},{10,200},{20,300}};
	//
	private int sdkVersion=Build.VERSION.SDK_INT;
	/**
	 * Null after construction; the constructor starts no thread. The class implements Runnable
	 * itself, so a Thread built from this object would run this object's run method.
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
	 * stoneInPlay, pendingFlags and stoneTimes have 28 slots each and share one index. The
	 * booleans start false and the longs start at 0L; using long means large counters or clock
	 * readings fit without the wrap an int would suffer past 2147483647.
	 */
	private boolean[] stoneInPlay=new boolean[28];
	private boolean[] pendingFlags=new boolean[28];
	private long[] stoneTimes=new long[28];
	//
	private int[] configValuesA=new int[3];
	/**
	 * Three slots, the same size as configValuesA above and as the outer dimension of
	 * rankingTable, choiceSlots and courseTotals, so one index from 0 to 2 can select across all
	 * of them.
	 */
	private int[] configValuesB=new int[3];
	//
	private StringBuffer inputNameA=new StringBuffer("");
	/**
	 * Starts empty like inputNameA. StringBuffer methods are synchronized, so single appends from
	 * two threads do not corrupt the buffer, though a sequence of calls is not atomic as a whole.
	 */
	private StringBuffer infoBuffer=new StringBuffer("");
	private int frameCounter2=0;
	/**
	 * The ten four-slot arrays from here through startY share one index, so entry i of each
	 * describes the same one of four slots. Indexes run 0 to 3; the booleans start false and the
	 * ints 0.
	 */
	private boolean[] buttonEnabled=new boolean[4];
	private boolean[] buttonHeld=new boolean[4];
	private boolean[] buttonDown=new boolean[4];
	private boolean[] menuFlags=new boolean[4];
	private int[] buttonActions=new int[4];
	private int[] buttonTargets=new int[4];
	private int[] eventIds=new int[4];
	private int[] eventParams=new int[4];
	private int[] startX=new int[4];
	private int[] startY=new int[4];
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
	private int[] labelBaseX=new int[31];
	private int[] labelBaseY=new int[31];
	/**
	 * labelSpriteId and labelSpriteHalf are ints that start at 0, so before any assignment every
	 * row refers to index 0.
	 */
	private int[] labelSpriteId=new int[31];
	private int[] labelSpriteHalf=new int[31];
	private int[] counts=new int[31];
	private boolean[] bufferSet=new boolean[31];
	private boolean[] itemDrawn=new boolean[31];
	/**
	 * Java fills a new array of references with null, so every slot here is null after
	 * construction, and each StringBuffer has to be created before anything is appended to it.
	 */
	private StringBuffer[] itemTexts=new StringBuffer[31];
	/**
	 * cueSelected and the other 16-slot arrays down to itemTexts2 share one index from 0 to 15, so
	 * slot i of each array describes the same entry.
	 */
	private boolean[] cueSelected=new boolean[16];
	private int[] buttonX=new int[16];
	private int[] buttonY=new int[16];
	private int[] buttonWidth2=new int[16];
	private int[] buttonHeight=new int[16];
	private int[] alertTypes=new int[16];
	private int[] alertTops=new int[16];
	/**
	 * Both String arrays start with every slot null; code reading them before assignment gets
	 * null, not an empty string.
	 */
	private String[] menuLabels2=new String[16];
	private String[] itemTexts2=new String[16];
	/**
	 * Five slots, the same count as mainMenuItems and gameModes, so each of those entries has one
	 * int here at the same index.
	 */
	private int[] menuActions=new int[5];
	/**
	 * gridX and gridY have nine slots, one per entry of the nine-cell table below. That table lays
	 * out a 3 by 3 grid with 80 between neighbours and 40 as the first centre, so entry i sits at
	 * x = 40 + 80·(i % 3), y = 40 + 80·(i / 3); for i = 5 this gives x = 40 + 160 = 200 and y = 40
	 * + 80 = 120, matching {200, 120}.
	 */
	private int[] gridX=new int[9];
	private int[] gridY=new int[9];
	// 3x3 grid of positions
	final int[][] gridCenters={{40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200}, {120, 200},
			{200, 200}};
	/**
	 * A final int with a constant initializer is a compile-time constant, so the compiler copies
	 * its value into every use; changing it needs recompiling all classes that read it.
	 */
	final int boardWidth=8;
	//
	private int screenState=-10341;
	/**
	 * Three rows of ten ints, all zero after construction. The outer length 3 matches
	 * configValuesA, configValuesB, choiceSlots and courseTotals; inner indexes run 0 to 9.
	 */
	private int[][] rankingTable=new int[3][10];
	private int[] choiceSlots=new int[3];
	private int[] courseTotals=new int[3];
	/**
	 * Help pages written as escaped strings; the compiler turns each escape into one char, so
	 * length and substring positions count those chars, not source characters. The first page has
	 * no \n, while later pages use \n and \n\n to break lines and separate paragraphs, which only
	 * shows if the drawing code splits on them.
	 */
	final String[] helpTexts={"\u30ab\u30fc\u30ea\u30f3\u30b0\u306f\u3001\u5148\u653b\u3001\u5f8c\u653b\u305d\u308c\u305e\u308c8\u56de(8\u30d5\u30ec\u30fc\u30e0)\u3065\u3064\u3001\u5408\u8a0816\u56de\u306e\u30b9\u30c8\u30fc\u30f3\u3092\u6295\u7403\u3057\u307e\u3059\u3002\u3053\u306e\u30bb\u30c3\u30c8\u3092\u30a8\u30f3\u30c9\u3068\u547c\u3073\u307e\u3059\u3002\u3053\u306e\u30b2\u30fc\u30e0\u306f4\u30a8\u30f3\u30c9\u3042\u308a\u307e\u3059\u3002",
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
	/**
	 * A compile-time constant of 23, below the 31 rows of the item arrays, so any index smaller
	 * than it stays in range for them.
	 */
	final int itemLimit=23;
	/**
	 * firstIndex and secondIndex are 0 and 1, the two valid indexes of the two-element arrays here
	 * such as labels, buttonTexts, itemNames and pairBuffer.
	 */
	final int firstIndex=0;
	final int secondIndex=1;
	/**
	 * Twenty slots, all null after construction.
	 */
	private String[] textLines=new String[20];
	/**
	 * Eleven rows of six values: the row count matches menuLabels3, menuAreas and skillNames, and
	 * the six columns match the six abilities in descriptions2. Values run from 1 to 10, the same
	 * range as the ten entries of menuLabels. Row sums strictly rise: 8, 14, 15, 22, 26, 32, 37,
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
	final String[] menuLabels={"  F", "  E", "  D", "  C", "  B", "  A", " AA", "  S", " SS", "SSS"};
	/**
	 * Eleven rows of four ints, the same row count as teamStats and menuLabels3. Every row but the
	 * second starts with 16763545, and the second row is also the only one holding 0; the last row
	 * repeats 16777215 four times.
	 */
	final int[][] menuAreas={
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
	 * cellValues.
	 */
	private boolean[] boolUnlocks=new boolean[11];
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
	 */
	private int[] cellValues=new int[11];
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
	final String[] buttonTexts={"通常モード","チェスモード"};
	final String[] itemNames={"自チーム情報","隠しチームリスト"};
	/**
	 * The parenthesised markers (*) and (0) here, like (#) in menuNames, are plain characters in
	 * the text; no formatting is applied to them in the code shown.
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
	private int[] bonusBackup=new int[6];
	/**
	 * bonusLevels and bonusBackup each have six ints, all zero after construction, the same count
	 * as the abilities in descriptions2.
	 */
	private int[] bonusLevels=new int[6];
	//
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
	private final int[][] angleTable={{0, 1000}, {1, 999}, {3, 999}, {5, 999}, {6, 999}, {8, 999}, {10, 999}, {12, 999}, {13, 999},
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
	private final int[] skillLevels={0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 19, 20, 22, 24, 26, 27, 29, 31, 33, 34, 36, 38, 40, 41, 43,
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
	 * two lines, and a two-letter code. The row count matches teamStats and menuAreas.
	 */
	final String[][] menuLabels3={{"モンゴル","カーリングはまだまだの国。\n楽に勝てる相手だ！","Mo"},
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
	final String[][] descriptions2={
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
	private TouchTracker shotState;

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
		if (sdkVersion>=5) {
			// The only place shotState is assigned, so on older API levels it keeps its default
			// null.
			shotState=new TouchTracker();
		}
	}

}
