/*
 * Declares the game's canvas class and keeps nearly all program state in static fields: fixed
 * lookup tables, counters, flags, coordinate arrays, byte buffers, sprites and fonts, audio
 * streams and a media player, and input and sensor readings. Because every field is static, all
 * GameCanvas objects and every thread running this Runnable share one copy of each value. Only
 * three tables get their contents at declaration. The other final fields are blank and get their
 * values once during class initialization, while the mutable fields start at 0, false or null
 * until code assigns them.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Because the class is final it cannot be subclassed. As a Canvas it can be shown on the device
 * display and receive paint, key and pointer callbacks. As a Runnable it can be handed to a
 * Thread, so its static fields may be touched both from those callbacks and from that thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Five thresholds in strictly ascending order, each about 16 above the previous one (15, 31,
     * 48, 64, 80), so a scan that stops at the first entry above a value depends on that order
     * being kept. final fixes only the array reference; any code can still overwrite the elements.
     */
    public static final int[] ratingThresholds = {15, 31, 48, 64, 80};
    /**
     * Holds exactly eight entries, the same count as stepTable, so valid indexes are 0 to 7 and
     * index 8 throws ArrayIndexOutOfBoundsException. If both tables are read with one shared
     * index, resizing only one of them breaks that lookup.
     */
    public static final int[] shiftTable = {120, 133, 43, 86, 107, 51, 83, 106};
    public static final int[] stepTable = {152, 86, 67, 152, 91, 68, 100, 61};
    /**
     * Blank final: the language requires it to be assigned exactly once during class
     * initialization. Code that reads it before that assignment runs sees null, and it can never
     * be reassigned afterwards, though its elements stay writable.
     */
    public static final int[] rowOffsets;
    public static final int[] palette;
    public static final byte[] tileData;
    public static final boolean[] flagTable;
    public static final int[] tileFlags;
    public static final int[] spriteWidths;
    /**
     * Mutable statics begin here. Each holds its type's default (0, false or null) until assigned,
     * keeps its value between frames and screens, and is shared by every GameCanvas object.
     */
    public static int frameCounter2;
    public static int stateTimer;
    /**
     * A static reference of the class's own type, so other code can reach a canvas without being
     * passed one. It stays null until assigned, and a call made through it before then throws
     * NullPointerException.
     */
    public static GameCanvas instance;
    public static int score2;
    public static int lives;
    public static boolean paused2;
    public static int level2;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean paused;
    /**
     * In MIDP, Image.getGraphics works only on a mutable image made with Image.createImage(width,
     * height). An immutable image loaded from data throws IllegalStateException there, so any
     * Graphics drawn into an off-screen image must come from a mutable one.
     */
    public static Image background;
    public static Graphics screenGraphics;
    /**
     * A Graphics keeps its own clip, translation, colour and font between calls. Code that shares
     * one of these static Graphics objects inherits whatever the previous drawer left set, unless
     * it restores those values itself.
     */
    public static Graphics bufferGraphics;
    public static int cameraX;
    public static int cameraY;
    public static int level;
    public static boolean touchMode;
    public static boolean running;
    public static boolean needsRedraw2;
    /**
     * A byte holds only -128 to 127, so mode numbers assigned here must stay in that range. Larger
     * int values wrap when cast, for example 130 becomes -126.
     */
    public static byte currentMode;
    public static boolean loaded;
    public static boolean gameOver;
    public static boolean inMenu;
    public static int keyState2;
    /**
     * Declared as separate arrays with no allocation. Each stays null until created, and the
     * language does not tie the lengths of same-themed arrays such as enemyX and enemyY together,
     * so code that walks them with one index must allocate them at matching sizes.
     */
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyState;
    public static int[] playerXs;
    public static int[] playerYs;
    public static int[] itemXs;
    public static int[] itemYs;
    public static int[] rowCounts;
    public static int[] bulletYs;
    public static int[] bulletTypes;
    public static int[] columnCounts;
    public static int[] particleYs;
    public static int[] particleLife;
    public static int[] effectX;
    public static int[] animTimers;
    public static int[] animSpeeds;
    public static int[] tileMapX;
    public static int[] tileMapY;
    public static int[] tileFlags2;
    public static int[] bonusTable;
    public static int[] rankTable;
    public static int[] effectY;
    public static int cursorMode;
    /**
     * Java bytes are signed, so stored values 128 to 255 read back as -128 to -1. Code that treats
     * an element as an unsigned 0-255 value has to mask it with & 0xFF first, for example
     * (byte)200 & 0xFF gives 200.
     */
    public static byte[] mapBytes;
    public static byte mapSeed;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static int tileCountX;
    public static int tileCountY;
    public static int[] levelOffsets;
    /**
     * A two-dimensional int array in Java is an array of row arrays. Each row is allocated
     * separately and may differ in length or be null, so the length of row 0 says nothing about
     * the length of row 1.
     */
    public static int[][] levelMaps;
    public static int[] levelSizes;
    public static int menuIndex2;
    public static boolean menuActive;
    public static int menuItemCount;
    public static int optionIndex;
    public static int selectedSlot;
    public static int pageIndex;
    public static int pageCount;
    public static int dialogTimer;
    public static int spawnTimer;
    public static boolean dialogVisible;
    public static boolean transitionActive;
    public static int transitionTimer;
    public static int fadeLevel;
    public static int fadeStep;
    public static int[][] stageLayouts;
    public static boolean[] stageUnlocked;
    /**
     * short values range from -32768 to 32767. These two volume fields wrap rather than clamp if
     * arithmetic pushes them past that range.
     */
    public static short musicVolume;
    public static short sfxVolume;
    /**
     * Allocating an Actor array creates only null slots, not Actor objects. Each element must be
     * filled before use, or a member access through it throws NullPointerException.
     */
    public static Actor[] dropItems;
    public static int difficulty;
    public static int dialogLine;
    public static int fadeLevelA;
    public static int fadeStepA;
    public static Sprite regionA;
    public static Sprite regionB;
    public static int spawnDelay;
    public static boolean comboActive;
    public static boolean shieldActive;
    public static int waveNumber;
    public static int comboCount2;
    public static Actor activeActor;
    public static int shieldTimer;
    public static int score;
    public static int kills;
    public static int hitCount;
    public static int boardOffset;
    public static boolean newRecord;
    /**
     * Another blank final declared in the middle of the mutable fields. The same rule applies: it
     * gets exactly one assignment during class initialization, while its elements can still change
     * at run time.
     */
    public static final int[] scoreSteps;
    public static int accuracy;
    public static int bestScore;
    public static int multiplier;
    public static int bossPhase;
    public static int bossHealth;
    public static int bossTimer;
    public static int resultTimer;
    /**
     * A single signed byte. Arithmetic on it promotes to int, so storing a result back needs a
     * cast that keeps only the low eight bits.
     */
    public static byte stageByte;
    public static final int[] gradeColors;
    public static byte[] textBytes;
    public static byte[] stageBytes;
    public static int resultScore;
    public static int introTimer2;
    public static int outroTimer;
    public static byte[] tintBytes;
    public static byte[] fontBytes;
    public static byte[] gemSlots;
    public static byte[] musicBytes;
    public static int loadProgress;
    public static int loadTotal;
    public static int stageIndex;
    public static boolean multiStage;
    public static int menuIndex;
    public static int nameCursor;
    public static boolean nameEntry;
    public static boolean nameConfirmed;
    public static int itemCount;
    public static int itemIndex;
    public static int rewardPoints;
    public static int rewardTimer;
    public static int unlockCount;
    public static int unlockTimer;
    public static boolean pieceLocked;
    /**
     * Kept as a byte like currentMode, so the phase values it holds must fit in -128 to 127.
     */
    public static byte turnPhase;
    public static boolean holdUsed;
    public static int mineCount;
    public static int flagCount;
    public static int boardWidth2;
    public static int boardHeight2;
    public static boolean gameStarted;
    public static int turnCount;
    public static int turnTimer2;
    public static int playerTurn;
    public static int menuCursor;
    public static int moveX;
    public static int moveY;
    public static int moveCount2;
    public static int lastMoveX;
    public static int lastMoveY;
    public static int tokenCount;
    public static int cursorX;
    public static int cursorY;
    public static int tokenY;
    public static boolean gridDirty;
    public static boolean sequencePlaying;
    public static boolean sequenceInput;
    public static boolean hasMoved;
    public static byte pieceType;
    public static int pieceX;
    public static int matchCountA;
    public static int matchCountB;
    public static int matchCountC;
    public static int matchCountD;
    public static boolean stageFailed;
    public static int comboX;
    public static int comboY;
    public static int comboCount;
    public static int comboTotal;
    public static int boardWidth;
    public static int boardHeight;
    public static boolean saveDirty;
    public static boolean boardDirty;
    public static int[] boardXOffsets;
    public static int[] boardYOffsets;
    public static int cellsWide;
    public static int cellsHigh;
    public static int pixelWidth;
    public static int pixelHeight;
    public static int gridMarks;
    public static int moveCount;
    public static int sequenceLength;
    public static int selectedX;
    public static boolean effectActive;
    public static int selectedY;
    public static boolean showHud;
    public static boolean frameReverse;
    public static int sequenceTimer;
    public static int pendingAction;
    public static int frameCounter2b;
    public static int timer;
    /**
     * Declared but not allocated. The cell arrays below are independent objects, so their lengths
     * can differ even when they describe the same board.
     */
    public static int[] cellValues;
    public static int[] tileRotations;
    public static int[] cellMaskAdd;
    public static int[] cellMaskFlags;
    public static int[] cellDelays;
    public static int[] cellBlocked;
    public static byte[] soundOffsets;
    public static byte[] soundLengths;
    public static byte[] soundFlags;
    public static byte[] soundPriority;
    public static int[] soundIds;
    public static byte[] actorFlags;
    public static byte[] abilityFlags;
    public static byte[] menuFlags;
    public static int abilityPower;
    public static int[] cellSnapshot;
    public static int[] cellAlpha;
    public static int[] cellOffsetX;
    public static int[] cellOffsetY;
    public static int[] cellTargetX;
    public static int[] cellTargetY;
    public static byte[] menuText;
    public static int stepIndex;
    public static int stepCount;
    public static int[] actorX;
    public static int[] actorY;
    public static int[] actorDir;
    public static int actorCount;
    public static int actorIndex;
    public static byte[] stepBytes;
    public static int[] stageTargets;
    public static int[] musicOffsets;
    public static int[] musicLengths;
    public static int hudX;
    public static int hudY;
    public static int levelIndex;
    public static int bonusTimer;
    public static int turnTimer;
    public static int flashX;
    public static int flashY;
    public static int introTimer;
    public static int pauseCounter;
    public static int playerLevel;
    public static int pendingScore;
    public static int targetTile;
    public static int chainCount;
    public static int chainLimit;
    public static int boardArea;
    public static int targetKind;
    public static int[] musicFlags;
    public static int[] stageTimes;
    public static byte[] itemNames;
    public static int[] tileSounds;
    public static byte[] itemDescs;
    public static int targetCount;
    public static int collected;
    public static int collectedBonus;
    public static int settleFlag;
    public static int soundCursor;
    public static int effectCursor;
    public static int effectCount;
    public static int shakeTime;
    public static boolean wallLeft;
    /**
     * Strings are immutable, so changing the message means assigning a new String to this field.
     * Any code holding the previous reference keeps the old text.
     */
    public static String messageText;
    public static int shakeX;
    public static int shakeY;
    public static int stageLimit;
    public static int lastStageLimit;
    public static int hintTimer;
    public static int soundOffset;
    public static int glowX;
    public static int glowY;
    public static int glowRadius;
    public static int pathStep;
    public static int pathLength;
    /**
     * Starts as null like every String field here. Using it before assignment, for example in a
     * concatenation, yields the text "null" rather than throwing.
     */
    public static String saveKey;
    public static String saveSlotName;
    public static boolean hasNextStage;
    public static boolean forceDrop;
    public static int[] glowColors;
    public static boolean blindOn;
    public static int fogX;
    public static int fogY;
    public static int fogSpeed;
    public static int fogTimer;
    public static boolean fogOn;
    public static int cloudX;
    public static int cloudY;
    public static int cloudSpeed;
    public static int birdX;
    public static int birdY;
    public static int birdTimer;
    public static boolean cloudOn;
    public static int birdCount;
    /**
     * Another reference array. Replacing an element affects only this array, while mutating an
     * Actor object that is referenced from several arrays is seen through all of them.
     */
    public static Actor[] sceneActors;
    public static int dayTimer;
    public static int nightTimer;
    public static int weatherTimer;
    public static int weatherType;
    public static int treeCount;
    public static int rockCount;
    public static int bushCount;
    public static int fishCount;
    public static int sceneDepth;
    public static boolean dayOn;
    public static boolean nightOn;
    public static int sceneFrame;
    public static boolean birdOn;
    public static int[] fishXs;
    public static int[] fishYs;
    public static int[] climbSteps;
    public static int fishTimer;
    public static int climbIndex;
    public static boolean fishOn;
    /**
     * Blank final table. Because it has no initializer, its contents come from class
     * initialization, and its length is fixed once allocated.
     */
    public static final int[] pathCostTable;
    public static int treeX;
    public static int treeY;
    public static boolean treeOn;
    public static int rockX;
    public static int rockY;
    public static int rockType;
    public static boolean rockOn;
    public static boolean bushOn;
    public static int bushX;
    public static int bushY;
    public static int bushType;
    public static int bushTimer;
    /**
     * stepOffsets and stepLengths are declared side by side as blank finals. Nothing in the
     * declarations forces equal lengths, so any code pairing them by index relies on the
     * initializer making them match.
     */
    public static final int[] stepOffsets;
    public static final int[] stepLengths;
    public static int stepTimer;
    public static boolean sceneLoaded;
    public static int sceneStep;
    public static byte[] itemIcons;
    public static int itemSlotX;
    public static int itemSlotY;
    public static int itemSelected;
    public static int itemTimer;
    public static boolean sceneReady;
    public static int keyTimer;
    public static boolean keyRepeat;
    public static int touchX;
    public static int touchY;
    public static int touchStartX;
    public static int touchStartY;
    public static int touchTime;
    public static byte[] itemPrices;
    public static byte[] shopNames;
    public static byte[] shopDescs;
    public static byte[] curseBytes;
    public static int[] tileOrder;
    public static int[] scanlineRows;
    public static int[] scanlineAlpha;
    public static int[] typeCounts;
    public static int[] typeClears;
    public static byte[] contrastBytes;
    public static byte[] levelUnlocks1;
    public static int[] clearedByType;
    public static int[] audioVolumes;
    public static int accelLimit;
    /**
     * A short array uses two bytes per element, with the same signed wrap as musicVolume. Values
     * above 32767 cannot be stored without turning negative.
     */
    public static short[] dataShorts;
    public static final int[] tileScores;
    public static final int[] levelThresholds;
    public static int[] audioPans;
    public static int audioChannel;
    public static int audioTempo;
    public static int noteTimer;
    public static int noteStep;
    public static int noteCount;
    public static int noteOffset;
    public static byte audioMode;
    /**
     * Each bank pairs a byte array with a separate size int. An array's own length is fixed when
     * it is allocated, and bank1Size is not updated automatically, so the two can disagree unless
     * the code sets them together.
     */
    public static int bank1Size;
    public static byte[] bank1;
    public static int bank2Size;
    public static byte[] bank2;
    public static int bank3Size;
    public static byte[] bank3;
    public static int bank4Size;
    public static byte[] bank4;
    public static int bank5Size;
    public static byte[] bank5;
    public static int bank6Size;
    public static byte[] bank6;
    /**
     * A plain int beside the six fixed bank fields. The declarations themselves allow no more than
     * six banks.
     */
    public static int bankCount;
    public static boolean touchSwipe;
    public static boolean touchTap;
    public static int[] touchTimes;
    public static int[] touchXs;
    public static int[] touchOrder;
    public static int[] touchWeights;
    public static int[] accelFilter;
    public static int[] accelHistory;
    public static int touchCount;
    public static boolean initialized;
    public static boolean accelOn;
    public static int touchIndex;
    public static boolean accelSmooth;
    public static int[] compassXs;
    public static int[] compassYs;
    public static int[] shopOrder;
    public static int[] shopStock;
    public static int accelX;
    public static int accelY;
    public static int accelZ;
    public static int touchZone;
    public static int touchRadius;
    public static int[] saveValues;
    public static int touchHold;
    public static int touchLag;
    public static int seedValue;
    public static int keyDelay;
    public static int keyHeld;
    public static int keyReleased;
    public static int keyPressed;
    public static int keyCount;
    public static int playerIntegrity;
    public static int totalFrames;
    public static int stateTick;
    public static int itemLen;
    public static int itemLen2;
    public static int hudWidth;
    public static int hudHeight;
    public static int menuX;
    public static int menuY;
    public static boolean compassOn;
    public static boolean gyroReady;
    public static int compassAngle;
    public static int[] bestScores;
    public static int bestLevel;
    public static int bestTime;
    public static boolean recordSaved;
    public static int saveSlot;
    public static int saveCount;
    public static int saveTimer;
    public static int loadTimer;
    public static int loadStep;
    public static int loadIndex;
    public static Sprite loadingSprite;
    public static byte[] saveBytes;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static int messageLine;
    public static int messageCount;
    public static boolean messageVisible;
    public static int weatherIndex;
    public static int weatherStep;
    public static int weatherLevel;
    public static String weatherName;
    public static String messageFormat;
    public static String weatherText;
    public static String[] messageLines;
    public static int lineCount;
    public static int lineIndex;
    public static int lineOffset;
    public static boolean textScrolling;
    public static boolean textDone;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textTimer;
    public static int textSpeed;
    public static short[] textShorts;
    public static boolean textWrapped;
    public static int textLength;
    public static String fogName;
    public static String stormName;
    public static String[] menuLabels;
    public static int menuLabelCount;
    public static int menuLabelIndex;
    public static Actor[] menuActors;
    public static int menuScroll;
    public static int menuScrollMax;
    public static boolean menuScrolling;
    public static int menuDelay;
    public static boolean menuConfirmed;
    public static boolean menuCancelled;
    public static int shopIndex;
    public static int shopCount;
    public static int[] itemLevels;
    public static int[] itemSlots;
    public static int itemSlotCount;
    public static boolean sceneLoadedA;
    public static boolean sceneReadyA;
    public static boolean shopOpen;
    /**
     * A java.util.Random seeded with the same value produces the same sequence, so any repeatable
     * behaviour depends on how this object is constructed and seeded. It is null until created.
     */
    public static Random random;
    /**
     * An array of Sprite references with default null slots, held statically so loaded graphics
     * stay reachable for as long as the class is loaded.
     */
    public static Sprite[] spriteSheets;
    /**
     * Private statics like this one can be read or changed only by code inside GameCanvas, unlike
     * the public fields, which any class can modify.
     */
    private static String statusTag;
    private static int sceneIndex;
    private static int sceneTimer;
    private static int sceneNext;
    private static int sceneCount;
    public static boolean audioReady;
    public static boolean audioEnabled;
    public static int streamCount;
    /**
     * A ByteArrayInputStream keeps a read position. After one full read it returns -1 until
     * reset() is called, which goes back to the mark, position 0 unless mark() moved it, so
     * reusing a stream for playback needs that reset.
     */
    public static ByteArrayInputStream[] audioStreams;
    /**
     * An MMAPI Player moves through the UNREALIZED, REALIZED, PREFETCHED and STARTED states. Once
     * closed it cannot be started again, so playing after close() needs a newly created Player
     * assigned here.
     */
    public static Player audioPlayer;
    public static int[] songExtra;
    public static int[] songOffsets;
    public static int[] songLengths;
    public static String[] audioNames;
    public static int audioPlaying;
    public static int audioPaused;
    public static int keyState;
    public static int audioLength;
    /**
     * Private, so only GameCanvas code can step this index and the timer below it.
     */
    private static int musicIndex;
    private static int musicTimer;
    public static int[] musicNotes;
    public static int noteIndex;
    public static int noteDuration;
    public static int noteVolume;
    /**
     * An array of byte arrays. Each row is a separate object that may be null or differ in length,
     * and each element carries the same signed-byte reading rule as mapBytes.
     */
    public static byte[][] noteBytes;
    public static short[][] noteShorts;
    public static String songTitle;
    public static int songIndex;
    public static int[] songOrder;
    public static byte[][] songBytes;
    /**
     * Blank final tempo table. It gets its one assignment during class initialization, and its
     * elements remain writable.
     */
    public static final int[] songTempos;
    public static int[] songKeys;
    public static int songKey;
    public static short[] songShorts;
    public static byte[] songExtraBytes;
    /**
     * keyTable and keyNames are blank final byte arrays. Their elements read as signed values, and
     * the two arrays can have different lengths unless the initializer makes them match.
     */
    public static final byte[] keyTable;
    public static final byte[] keyNames;
    public static boolean keysLocked;
    public static int keyRepeatTimer;
    public static int keyRepeatDelay;
    public static int keyRepeatCount;
    public static int keyRepeatCode;
    public static int keyRepeatStep;
    public static String keyLabel;
    public static int keyLabelX;
    public static int keyLabelY;
    public static int keyLabelWidth;
    public static int[] keyCodes;
    public static boolean swipeActive;
    public static boolean tapActive;
    public static int[] swipeTimes;
    /**
     * touchGrid and touchGridAlt are jagged two-dimensional arrays. gridRows and gridColumns are
     * plain ints that the language does not keep in step with the real array sizes.
     */
    public static int[][] touchGrid;
    public static int[][] touchGridAlt;
    public static int[] gridWeights;
    public static int gridRows;
    public static int gridColumns;
    public static final int[] touchWeightsA;
    public static int gridTimer;
    public static boolean gridActive;
    public static int gyroX;
    public static int gyroY;
    public static int gyroZ;
    public static boolean gyroActive;
    public static int gyroTimer;
    public static final int[] gyroThresholds;
    /**
     * A static final int without an initializer is not a compile-time constant. It cannot be used
     * as a switch case label, and its value is set once during class initialization.
     */
    public static final int gyroLimit;
    public static final byte[] accelTable;
    /**
     * Like gyroLimit, this blank final int is assigned once at class initialization and is not a
     * constant expression.
     */
    public static final int accelScale;
    public static Actor gyroActor;
    public static int[] gyroSamples;
    public static boolean gyroSampling;
    public static int gyroSampleCount;
    public static int[] compassHistoryX;
    public static int[] compassHistoryY;
    public static boolean compassReady;
    public static int compassX;
    public static int compassY;
    /**
     * A Sprite field that stays null until assigned. The font and layer fields that follow share
     * that default, and every one of them must be assigned before it is drawn.
     */
    public static Sprite cachedImage;
    public static Sprite smallFont;
    public static Sprite menuFont;
    public static Sprite largeFont;
    public static Sprite messageFont;
    public static Sprite[] sprites;
    public static Sprite iconFont;
    public static Sprite[] tempLayers;
    public static Sprite iconSprite;
    public static Sprite overlaySprite;
    public static Sprite cursorSprite;
    public static boolean overlayVisible;
    public static int overlayX;
    public static int overlayY;
    public static String statusText;
    /**
     * lastMessage and pendingMessage are private, so only GameCanvas code can read or replace
     * them. Both start as null.
     */
    private static String lastMessage;
    private static String pendingMessage;
}
