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
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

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
    // ═══════════════════════════════════════════════════════
    //  STATIC FIELDS
    // ═══════════════════════════════════════════════════════
    public static final int[] ratingThresholds = {15, 31, 48, 64, 80};
    /**
     * Holds exactly eight entries, the same count as areaMapY, so valid indexes are 0 to 7 and
     * index 8 throws ArrayIndexOutOfBoundsException. If both tables are read with one shared
     * index, resizing only one of them breaks that lookup.
     */
    public static final int[] areaMapX = {120, 133, 43, 86, 107, 51, 83, 106};
    public static final int[] areaMapY = {152, 86, 67, 152, 91, 68, 100, 61};
    /**
     * Blank final: the language requires it to be assigned exactly once during class
     * initialization. Code that reads it before that assignment runs sees null, and it can never
     * be reassigned afterwards, though its elements stay writable.
     */
    /**
     * Six packed colour ints set in the static block. The array reference is final, but its
     * elements can still be overwritten.
     */
    public static final int[] accentColors;
    public static final int[] paletteColors;
    /**
     * Ten entries, the same length as flagTable, so an index that is valid in one is valid in
     * the other.
     */
    public static final byte[] packedBytes;
    public static final boolean[] flagTable;
    /**
     * Five ascending values that start at 0.
     */
    public static final int[] areaPage;
    /**
     * The map page (0 or 1) of each of the 8 areas; also indexed by currentLevel in loading
     * stage 5 to set fromPage.
     */
    public static final int[] areaMapPages;
    /**
     * Mutable statics begin here. Each holds its type's default (0, false or null) until assigned,
     * keeps its value between frames and screens, and is shared by every GameCanvas object.
     */
    public static int fullWidthLines;
    public static int panelWidth;
    /**
     * A static reference of the class's own type, so other code can reach a canvas without being
     * passed one. It stays null until assigned, and a call made through it before then throws
     * NullPointerException.
     */
    public static GameCanvas instance;
    /**
     * Key action read by the promo screen (state 10), set by storeKeyCode to the keyToCode value
     * of the last press; it is reset to 0 after each promo update so one press acts only once.
     */
    public static int keyAction;
    /**
     * -2 means no pending value. On screen 22, refreshOnShow consumes the value and sets it back to
     * -2.
     */
    public static int pausedSound;
    public static boolean paused;
    public static int clearCounter;
    public static boolean exitRequested;
    /**
     * Set true only after update() finishes, and cleared by paint(), so each frame is drawn at
     * most once.
     */
    public static boolean readyToPaint;
    public static boolean promoInitialized;
    /**
     * In MIDP, Image.getGraphics works only on a mutable image made with Image.createImage(width,
     * height). An immutable image loaded from data throws IllegalStateException there, so any
     * Graphics drawn into an off-screen image must come from a mutable one.
     */
    /**
     * Off-screen image that the menu and loading screens copy to the display with anchor 20
     * (TOP|LEFT) after drawing into screenGraphics.
     */
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    /**
     * A Graphics keeps its own clip, translation, colour and font between calls. Code that shares
     * one of these static Graphics objects inherits whatever the previous drawer left set, unless
     * it restores those values itself.
     */
    public static Graphics effectGraphics;
    public static int tickCount;
    /**
     * Frames spent in the current state: setState stores -1, so the first update after a change
     * sees 0.
     */
    /**
     * Current step of processPendingState; drawCurrentScreen treats -1 as 0, and a value of 0
     * forces the off-screen buffer to be repainted.
     */
    public static int stage;
    /**
     * When this equals 10, keyPressed stores a translated code in keyAction instead of adding to
     * the key masks.
     */
    /**
     * Screen id reached through setState/getScreen; the code here compares it against 2 and 21.
     */
    public static int state;
    public static boolean dialogDone;
    public static boolean hasProgress;
    public static boolean continuing;
    /**
     * A byte holds only -128 to 127, so mode numbers assigned here must stay in that range. Larger
     * int values wrap when cast, for example 130 becomes -126.
     */
    public static byte difficulty;
    public static boolean linkOpened;
    public static boolean promoShown;
    public static boolean bonusActive;
    public static int continueTicks;
    /**
     * Declared as separate arrays with no allocation. Each stays null until created, and the
     * language does not tie the lengths of same-themed arrays such as mainMenu and mainMenuItems together,
     * so code that walks them with one index must allocate them at matching sizes.
     */
    /**
     * Replaced by mainMenuItems on the first loop pass when the promo screen is
     * unavailable.
     */
    /**
     * Menu definitions in the layout described above; currentMenu is compared against them by
     * reference to decide behaviour.
     */
    public static int[] mainMenu;
    /**
     * These int lists are compared with currentMenu by reference (==) in refreshOnShow, not by
     * content. A copy with identical entries would therefore not match any test there.
     */
    public static int[] mainMenuItems;
    public static int[] levelMenu;
    public static int[] extrasMenu;
    public static int[] soundMenu;
    public static int[] settingsMenu;
    public static int[] pauseMenu;
    public static int[] pauseItemsShort;
    public static int[] introMenu;
    public static int[] resetDoneMenu;
    public static int[] levelEndMenu;
    public static int[] goalMenu;
    public static int[] message41Menu;
    public static int[] soundPromptMenu;
    public static int[] inGameMenu;
    public static int[] endRunConfirmMenu;
    public static int[] newGameConfirmMenu;
    public static int[] messageMenu;
    public static int[] exitConfirmMenu;
    public static int[] restartConfirmMenu;
    public static int[] gameOverMenu;
    /**
     * Menu array layout: element 0 is the title entry, elements 1 to length-3 are the items, and
     * the last two are the soft-key ids.
     */
    /**
     * Compared by reference against arrays such as mainMenu, resetDoneMenu and goalMenu to tell
     * which menu is showing; the contents are not compared.
     */
    public static int[] currentMenu;
    /**
     * Index into currentMenu of the highlighted item, always within 1..length-3 after a move.
     */
    public static int itemCursor;
    /**
     * Java bytes are signed, so stored values 128 to 255 read back as -128 to -1. Code that treats
     * an element as an unsigned 0-255 value has to mask it with & 0xFF first, for example
     * (byte)200 & 0xFF gives 200.
     */
    /**
     * Fixed 20-byte buffer. menuExtraLines starts at 0.
     */
    /**
     * Running count of extra text lines (beyond the first) for each item; index 0 stays 0 as the
     * base for item 1.
     */
    public static byte[] menuLineOffsets;
    public static byte menuExtraLines;
    public static int menuMaxWidth;
    /**
     * Index of the first item shown when the menu scrolls; 1 whenever every item fits.
     */
    public static int firstItem;
    public static int menuVisibleCount;
    public static int menuItemCount;
    public static int selectableCount;
    /**
     * Ticks left before the chosen item's action runs; input is ignored while it is non-zero.
     */
    public static int selectDelay;
    public static int menuX;
    public static int menuY;
    public static int menuHeight;
    /**
     * stateStack, menuStack and selectionStack all have eight entries.
     */
    /**
     * Parallel stacks indexed by stackTop, where -1 means empty.
     */
    public static int[] stateStack;
    /**
     * A two-dimensional int array in Java is an array of row arrays. Each row is allocated
     * separately and may differ in length or be null, so the length of row 0 says nothing about
     * the length of row 1.
     */
    public static int[][] menuStack;
    public static int[] selectionStack;
    /**
     * -1 is the starting value, as it is for clearCounter and arrowAnim.
     */
    /**
     * Depth of the screen stack; loops call popScreen until it drops below 1 to return to the base
     * screen.
     */
    public static int stackTop;
    /**
     * True when a game state (4) is anywhere on the state stack, so menus know they were opened
     * from gameplay.
     */
    public static boolean replayMode;
    /** The soft-key ids drawKeys drew last (the static block starts them at 71, no key). */
    public static int leftSoftLabel;
    public static int rightSoftLabel;
    /**
     * -1 when idle; 2 or 3 play the up or down scroll arrow animation once for four frames.
     */
    public static int arrowAnim;
    public static int arrowFrame;
    /**
     * Y of the blinking hint arrow on the main menu, or -1 to suppress it.
     */
    public static int highlightY;
    public static int leftSoftkey;
    public static int rightSoftkey;
    public static boolean inGame;
    public static boolean autoRepeat;
    public static int pageStep;
    public static int gameMode;
    public static int cheatIndex;
    /**
     * One (column, row) pair per levelIndex on the 8-column board; index 0 is the column and index
     * 1 is the row.
     */
    public static int[][] levelGrid;
    /**
     * Boolean table filled by a literal in the static block. Entries that are not listed default
     * to false.
     */
    /**
     * Per sprite slot: when true, loading stage 8 prepares every palette of that sheet and
     * finishes loading it.
     */
    public static boolean[] stateFlags;
    /**
     * short values range from -32768 to 32767. These two caption sizes wrap rather than clamp if
     * arithmetic pushes them past that range.
     */
    public static short captionWidth;
    public static short captionHeight;
    /**
     * Allocating an AnimatedSprite array creates only null slots, not AnimatedSprite objects. Each element must be
     * filled before use, or a member access through it throws NullPointerException.
     */
    public static AnimatedSprite[] dropItems;
    /**
     * The number formatter's separator index (writeDigits, textSuffix); the loaders' progress
     * count passed to drawProgressBar is frameCounter.
     */
    public static int loadStep;
    public static int spriteLoadIndex;
    public static int frameCounter;
    public static int loadSubStep;
    /**
     * The cellImage, textFont and sharedSheets fonts draw both text and numbered sprite frames
     * through drawFrame.
     */
    public static BitmapFont arrowSprite;
    public static BitmapFont areaIcons;
    public static int animFrame;
    public static boolean inMenu;
    public static boolean partialRedraw;
    /**
     * Bit set of categories already announced: processPendingAction sets bits 0 to 6 as it takes
     * them, updateInfoScreen sets bit infoSelection in menu mode 4, and showMenuHint reads bits 0 to 5.
     */
    public static int flagBits;
    /**
     * Queue of categories waiting to be announced, one bit each; a bit is added only if flagBits
     * lacks it.
     */
    public static int modeNoticeQueue;
    public static AnimatedSprite activeSprite;
    /**
     * Vertical extent of the last panel drawn, recorded by drawPanelImpl before the caps enlarge
     * it.
     */
    public static int confirmStep;
    /**
     * Top y of the last panel drawn, recorded by drawPanelImpl before the caps move it up.
     */
    public static int baseY;
    /**
     * Y where drawPanelImpl placed the top cap of the last panel.
     */
    public static int markerTop;
    /**
     * Y where drawPanelImpl placed the bottom cap of the last panel.
     */
    public static int markerBottom;
    public static int loadStage;
    public static boolean dialogOpen;
    /**
     * Another blank final declared in the middle of the mutable fields. The same rule applies: it
     * gets exactly one assignment during class initialization, while its elements can still change
     * at run time.
     */
    /**
     * Six single-bit masks, where index i gives 1 << i; for example, index 3 gives 8 and index 5
     * gives 32.
     */
    public static final int[] menuActions;
    /**
     * Current notice: 0 for none, a single bit from 1 to 64 for a category, or 65 plus a menu item
     * number.
     */
    public static int pendingAction;
    public static int shownAwardId;
    public static int idleCounter;
    /**
     * Selected item or page, 0 based; updateInfoScreen wraps it within 0 to listItemCount - 1, and some dialog
     * paths set it to -2.
     */
    public static int infoSelection;
    public static int listItemCount;
    public static int menuMode;
    /**
     * Library string id of the menu title; the values 222, 224, 240 and 242 also select special
     * panels.
     */
    public static int listTitleId;
    /**
     * A single signed byte. Arithmetic on it promotes to int, so storing a result back needs a
     * cast that keeps only the low eight bits.
     */
    public static byte earnedStars;
    public static final int[] helpTextIds;
    public static byte[] keyBytes;
    public static byte[] saveData;
    public static int wonScoreTotal;
    public static int scoreTotal;
    public static int rankBarExperience;
    /**
     * 56 entries. rankScores, levelMaxGroups and levelMaxCombo are sized from this length, so all four
     * arrays stay parallel.
     */
    /**
     * Per-level cleared flags, 1 meaning cleared; action 2 scans the first 56 entries.
     */
    public static byte[] levelCompleted;
    public static byte[] levelGrades;
    public static byte[] treasureLevels;
    /**
     * From index 8 on, a zero byte is a free slot; updateFrame writes each popped award into the
     * first free one, and nothing is written when none is free.
     */
    public static byte[] achievedIds;
    public static int progressPoints;
    /**
     * Packs two 16-bit progressPoints values: the low half is used when canInput is false and the high
     * half when it is true.
     */
    public static int levelIndex;
    public static int stageIndex;
    public static boolean gameActive;
    public static int currentLevel;
    /**
     * Packs currentLevel with the same two-halves layout as levelIndex, and canInput picks the
     * half in the same way.
     */
    public static int packedCurrentLevel;
    public static boolean showingEnding;
    public static boolean isWon;
    public static int activeChapter;
    public static int selectedChapter;
    public static int bonusCount;
    public static int colorSweepCount;
    public static int comboCount;
    /**
     * Compared against 10000 in checkAchievements to grant achievement 12.
     */
    public static int distanceTravelled;
    /**
     * Every effect adds 2 to this when it is negative and 1 otherwise, so a negative value climbs
     * back toward zero twice as fast.
     */
    public static int chainCount;
    public static int bonusPoints;
    /**
     * Y for the next caption; 0 means drawCaption computes its default position, and drawCaption
     * resets it to 0 after each draw.
     */
    public static int captionY;
    public static int idleTimer;
    public static boolean flipBoard;
    /**
     * Kept as a byte like difficulty, so the phase values it holds must fit in -128 to 127.
     */
    public static byte allUnlockedFlag;
    public static boolean completed;
    public static int selectedLevel;
    public static int selectedArea;
    public static int areaFirstLevel;
    public static int areaEndLevel;
    public static boolean mapScrolling;
    public static int fromPage;
    public static int toPage;
    public static int mapPage;
    public static int lastCellIndex;
    public static int moveDirection;
    public static int mapX;
    public static int mapY;
    public static int mapSpeedX;
    public static int mapSpeedY;
    public static int slideOffset;
    public static int slideSpeed;
    public static int tipIndex;
    public static int shakeOffset;
    public static boolean dirtyMenu;
    public static boolean hasAudio;
    public static boolean levelPicked;
    public static boolean hasMoved;
    public static byte earnedGrade;
    public static int boardBottom;
    public static int pendingMenuItem;
    public static int unlockedArea;
    public static boolean showHint;
    public static int animLimit;
    public static int rewardIndex;
    public static int bonusIndex;
    public static int achievementIndex;
    public static int markerX;
    public static int markerY;
    public static boolean saveDirty;
    public static int[] columnX;
    /**
     * Per-cell state for an 8 by 8 board, so 64 entries; restart actions set every cell to 2.
     */
    public static int[] rowY;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellsWide;
    public static int gameSubState;
    public static int boardOffsetX;
    public static int unlockedLevels;
    public static int animationTicks;
    public static int boardPadding;
    public static boolean returnToLevel;
    public static int comboMeter;
    public static boolean sequenceInput;
    public static boolean allAreasCleared;
    /**
     * A value of -1 means no sweep is running. sweepRange uses this to decide whether to start a
     * new sweep or extend the current one, and tickSweep counts it down to -1 again.
     */
    public static int dirtyX;
    public static int dirtyY;
    public static int animTimer;
    public static int lastTick;
    /**
     * Declared but not allocated. The cell arrays below are independent objects, so their lengths
     * can differ even when they describe the same board.
     */
    /**
     * The cell arrays each have 64 entries, which equals boardWidth times boardHeight at their
     * initial values of 8 and 8.
     */
    /**
     * Tile value per cell, indexed col + row * 8 with a stride of 8 whatever boardWidth is. The
     * low byte is the kind. Bit 0x80 marks a special tile that is matched against kind (value -
     * 128). The values 25 and 26 are tested for separately when checking if the board is finished.
     */
    /**
     * Tile per cell, indexed col + row * 8; the low byte selects the kind, higher bits are flags
     * read by the drawing code, the whole value 26 gets its own handling, and bit 0x8000 hides a
     * cell from sprite drawing.
     */
    /**
     * Per-cell tile words: the low byte is the tile kind (kinds 0..5 use sharedSheets[32 + kind]) and
     * the higher bits are flags tested with masks such as 0x1000, 0x2000, 0x100000 and 0x400000;
     * stepPhysics writes 25 into cells it clears.
     */
    /**
     * One int per cell in row-major order with a fixed stride of 8; the low byte is the tile type
     * and higher bits such as 0x20000 and 0x100000 are flags that several routines keep or set.
     */
    /**
     * Board cells indexed col + row * 8 over 64 entries; bit 128 marks a cell that resetHintFlags
     * checks against its neighbours, and the values 25 and 28 are left out of specialReplace.
     */
    /**
     * Cell store of 64 entries indexed col + row * 8, whatever the board size. The low byte holds
     * the tile kind, and only kinds 0 to 5 are counted as colours. Bit 0x400000 is tested
     * separately in onCellCleared.
     */
    /**
     * Per-cell tile value. sweepRange and markCell compare its low byte with a tile type, while
     * findAdjacentCell compares the whole value. Bits 0xF00, 0x1000, 0x4000, 0x10000 and 0x80000
     * pick the effect a claimed cell sets off.
     */
    /**
     * Per-cell tile word indexed row * 8 + col. The low byte holds the tile type, where 0..5 are
     * plain types with their own sprites, and higher bits hold item flags and a 32768 "bursting"
     * mark that updateBoard sets and later clears.
     */
    /**
     * 64 entries on an 8-wide grid, indexed col + row * 8. initLevel fills every cell with 25,
     * loadPuzzleBoard fills cells outside the board with 26, and updateMemoryBoard sets bit 32768 on matched
     * cells.
     */
    /**
     * Board cells, indexed x + y * 8 over 64 entries; the low byte is the tile type, and 28 marks
     * a special tile.
     */
    public static int[] boardTiles;
    /**
     * Scratch copy of boardTiles that handleTileSwap fills before a trial move and copies back
     * afterwards, so the trial leaves the board unchanged.
     */
    public static int[] savedTiles;
    /**
     * Marks written by scanMatches: bit 0x1 for a cell in a vertical run, 0x2 for a horizontal
     * run, and 1 for a counted lone 22; hasMatchAt zeroes all 64 entries before each scan.
     */
    /**
     * Added element by element into cellLinked each time hasMatch succeeds in fillBoard.
     */
    /**
     * Nonzero marks a cell already taken by an effect (the code writes 1 or 2). The searches and
     * markCell skip such cells, and activateCell acts only on cells where it is nonzero.
     */
    /**
     * Values dealt by initLevel. They are copied into boardTiles only when a cell is picked, at
     * stateTicks 2.
     */
    public static int[] cellHasItem;
    /**
     * Per-cell count of matches found in the current fillBoard scan; any nonzero cell is cleared
     * to 25.
     */
    public static int[] cellLinked;
    /**
     * Frames a cell waits before stepPhysics or smoothStep starts moving it; while a delay is
     * counting down, those methods report movement.
     */
    /**
     * Frames a cell waits before animateCells moves it; compactCells sets 1 for each cell in a
     * column that is away from its target.
     */
    /**
     * Per-cell wait before the entry animation moves the tile; fillBoard zeroes it and the falling
     * entry sets it by row.
     */
    public static int[] cellDelays;
    /**
     * Reset to -1 for all 64 cells by startNewGame. fillBoard leaves a cell empty (26) when its
     * entry is 26, and mode 6 marks one cell with 30.
     */
    public static int[] cellRevealed;
    /**
     * A non-zero entry ends match runs at that cell in both measureMatch and scanMatches, and
     * scanMatches starts no run from it.
     */
    public static byte[] blockedFlags;
    /**
     * A non-zero entry makes measureMatch give 0 for the cell and stops its runs there.
     */
    public static byte[] cellHeld;
    /**
     * Nonzero marks a cell taken into the current resolve; together with cellState it decides
     * which cells updateBoard counts down and bursts.
     */
    public static byte[] cellFlags;
    /**
     * A byte that moves with its tile when swapCellsWithState moves offsets or compactCells drops
     * a tile; the emptied cell gets 0.
     */
    public static byte[] cellFrame;
    /**
     * Delay at which a cell resolves, where 0 means unset. Most writers only lower it, so the
     * earliest trigger wins. traceRoute's final pass overwrites it unconditionally.
     */
    /**
     * Per-cell countdown, in frames, used while stateTicks is 2; the cell bursts on the frame it
     * reaches zero.
     */
    public static int[] cellState;
    /**
     * Per-cell marker set on one cell of a long run: 4 for a run of 4, 8 for longer runs, or the
     * run length when the marked cell is secondCell or pickedCell. Values 4..8 select the alternate
     * burst frame.
     */
    public static byte[] cellRunMarks;
    /**
     * Chain stage that claimed a cell, where 0 means unclaimed. A cell is reclaimed only by a
     * smaller chainState, which also stops the recursive effects from revisiting cells claimed at
     * the current stage.
     */
    public static byte[] cellSelected;
    /**
     * Set to 127 when a swap leaves a cell holding a plain 22; scanMatches counts a 22 only when
     * its entry is 127.
     */
    public static byte[] cellCount;
    public static int particleCount;
    /**
     * Tile value last seen for each cell; drawChangedCells compares it to boardTiles to decide
     * whether the cell must be repainted.
     */
    public static int[] cellDrawType;
    /**
     * closeDialog writes 2 into each of the first 64 entries.
     */
    /**
     * Per-cell paint state used by drawChangedCells: 2 means the background was restored and the
     * sprite is still to be drawn, 1 means the sprite is on screen.
     */
    public static int[] cellDirty;
    /**
     * Current drawn offset of each cell's tile. swapSelectedTiles compares it with targetX/targetY
     * to tell when a tile has arrived.
     */
    /**
     * Current x offset of each cell from boardOriginX, eased toward targetX; drawBoard reads it,
     * not columnX.
     */
    /**
     * cellOffsetX/cellOffsetY hold each tile's current drawing position and targetX/targetY its
     * destination. fillBoard sets all four to the grid position from columnX and rowY.
     */
    /**
     * Current x offset of each cell, compared against columnX to tell whether the cell has reached
     * its slot.
     */
    /**
     * Drawn pixel position of each cell's tile, 21 pixels per cell, so a resting tile sits at col
     * * 21 and row * 21; swaps and drops shift these so the tile is drawn where it came from.
     */
    public static int[] cellOffsetX;
    /**
     * Current y offset of each cell from boardOriginY, eased toward targetY.
     */
    /**
     * Current y offset of each cell, compared against rowY the same way as the x offset.
     */
    public static int[] cellOffsetY;
    /**
     * Per-slot x positions filled by applyLayout for all 64 slots; targetY holds the matching y
     * positions.
     */
    /**
     * Positions animateCells moves cellOffsetX and cellOffsetY toward.
     */
    public static int[] targetX;
    public static int[] targetY;
    /**
     * Indexed by column: stepPhysics clears all eight entries each pass and sets 1 for a column
     * where a tile with flag 0x100000 has settled.
     */
    public static byte[] columnSettled;
    public static int cursorCol;
    public static int cursorRow;
    public static int[] lifeCounters;
    public static int[] indicatorFrames;
    public static int[] popupColor;
    public static int stageId;
    public static int levelTime;
    public static byte[] cellExtras;
    public static int[] boardBounds;
    public static int[] storyScoreTargets;
    public static int[] levelTimeLimits;
    public static int boardOriginX;
    public static int boardOriginY;
    /**
     * Number of tile types chooseMove draws from colorKinds; pickMove also divides by it, so it
     * must not be zero.
     */
    public static int colorCount;
    /**
     * Numeric step selector. The handlers here set it to 0, 1, 3, 4, 10, 14, 17, 47 or flipCount
     * to choose what runs on the next tick.
     */
    public static int boardMode;
    public static int flipCount;
    /**
     * Frames since the result screen started or last advanced; keys are ignored until it reaches 10.
     */
    /**
     * Per-step frame counter. Every step change resets it, usually to 0, so each handler can fire
     * one-off actions at fixed tick numbers.
     */
    /**
     * Phase counter shared by the update methods. Each call increments it, and specific values
     * trigger one-shot steps; methods also jump it forward or reset it to 0 to move between
     * phases.
     */
    public static int stateTicks;
    public static int boardTurn;
    public static int boardPhase;
    public static int animRow;
    public static int bgState;
    public static int gameType;
    public static int pickedTile;
    /**
     * Grid index of the first picked cell, or -1 when no cell is picked.
     */
    public static int pickedCell;
    /**
     * Grid index of the second picked cell, or -1 when no cell is picked.
     */
    public static int secondCell;
    /**
     * Number of runs, plus counted lone 22 cells, found by the last scan; hasMatchAt reports a
     * match when it is above zero.
     */
    public static int matchRunCount;
    public static int runCellCount;
    /**
     * groupSize, groupStart, groupAxis, groupLane and groupActive are parallel arrays over the
     * first groupCount runs. A run whose axis is 2 covers groupStart + k; any other axis covers
     * groupStart + k * 8, one row per step.
     */
    public static int[] groupSize;
    public static int[] groupStart;
    public static byte[] groupAxis;
    public static int[] groupLane;
    public static byte[] groupActive;
    /**
     * Next free slot in the group arrays; a negative value turns recording off, and each recorded
     * run advances it by one.
     */
    public static int nextGroupSlot;
    public static int levelNumber;
    public static int attemptCount;
    public static int currentScore;
    /**
     * Score last drawn in the HUD; -1 means nothing has been drawn yet, so the erase step is
     * skipped.
     */
    public static int lastDrawnScore;
    public static int scoreAtLastBonus;
    public static int bonusDivisor;
    public static int achievementProgress;
    public static boolean costMode;
    /**
     * Strings are immutable, so changing the message means assigning a new String to this field.
     * Any code holding the previous reference keeps the old text.
     */
    public static String titleText;
    public static int comboLevel;
    /**
     * Selects the hint flag word: 0 turns hints off, 1 uses shownHintsA, and any other value uses
     * shownHintsB. It is saved in two bits, so only 0 to 3 survive a save.
     */
    public static int groupCount;
    public static int totalRunCells;
    public static int targetScore;
    public static int chainLimit;
    public static int shownCount;
    public static int totalCount;
    public static int targetKind;
    public static int targetCount;
    public static int collected;
    /**
     * Countdown through a HUD animation in gameType 2 and 3; -1 means no animation is running.
     */
    public static int hudAnimCountdown;
    /**
     * Starts as null like every String field here. Using it before assignment, for example in a
     * concatenation, yields the text "null" rather than throwing.
     */
    public static String levelText;
    public static String movesText;
    public static boolean allFilled;
    public static boolean isPending;
    /**
     * Per-cell hint bits written by resetHintFlags: 2 and 1 mark the left and right cell of a
     * horizontal move, 8 and 4 the upper and lower cell of a vertical one.
     */
    public static int[] hintBits;
    public static boolean matchFound;
    /**
     * Values 4 and 9 make compactCells leave emptied cells unfilled.
     */
    /**
     * Move count built by resetHintFlags and zeroed by parseLevel, so it is only meaningful after
     * resetHintFlags has run on the current board.
     */
    public static int availableMoves;
    /**
     * blinkTimer, blinkFrom, blinkSecondCell and blinkHorizontal drive the two-cell swap animation drawn
     * at the end of drawBoard.
     */
    public static int blinkTimer;
    public static int frameTick;
    public static int lapSeconds;
    public static boolean blinkHorizontal;
    public static int lapLength;
    /**
     * Starts at 240 and drops by one every 12 frames. paintResult shows 240 - timeRemaining as
     * the elapsed time.
     */
    public static int timeRemaining;
    public static int maxTimeRemaining;
    public static int cascadeDelay;
    public static int nextLevelNumber;
    public static int langIndex;
    public static boolean isLapMode;
    public static int elapsedTicks;
    /**
     * Another reference array. Replacing an element affects only this array, while mutating an
     * AnimatedSprite object that is referenced from several arrays is seen through all of them.
     */
    public static AnimatedSprite[] animators;
    /**
     * Sum of the lengths of all runs found by the last scan, plus 3 per recorded lone 22; a cell
     * in both a row and a column run is counted in each.
     */
    public static int cascadeTimer;
    public static int animStep3;
    public static int sweepCol;
    public static int sweepRow;
    public static int textPos;
    public static int textStart;
    public static int textEnd;
    public static int textPauseTicks;
    /**
     * Index of the current animation frame in stepBytes; paintOverlay advances it and wraps it to
     * 0.
     */
    public static int overlayFrame;
    /**
     * Selects which 16-bit half of levelIndex and packedCurrentLevel holds progressPoints and currentLevel,
     * on both save and load.
     */
    public static boolean canInput;
    public static boolean storyActive;
    public static int bonusTimer;
    public static boolean hasSaveSlot;
    /**
     * One record per run found by scanMatches while nextGroupSlot is non-negative, held in parallel
     * arrays: start index, axis (2 across, 4 down, 0 single cell), length, 1 if the run was one
     * type reached directly, and the tile type (-1 for a single cell).
     */
    public static int[] rankScores;
    public static int[] levelMaxGroups;
    public static int[] levelMaxCombo;
    public static int ringCellCount;
    public static int turnIndex;
    public static boolean boardSolved;
    /**
     * Blank final table. Because it has no initializer, its contents come from class
     * initialization, and its length is fixed once allocated.
     */
    /**
     * In a row-major grid eight wide, adding these offsets to an index gives the cell itself, its
     * right and left neighbours, and the cells one row below and above. For index 10 that is 10,
     * 11, 9, 18 and 2. Offsets of plus or minus 1 can cross a row edge, so callers must check the
     * column.
     */
    /**
     * Index offsets added to a cell index to reach the cells that drawRegionBorders inspects.
     */
    public static final int[] neighborOffsets;
    public static int animStep2;
    /**
     * Most special tiles (type 28) chooseSpecial allows on the board at once.
     */
    public static int specialTileCap;
    public static boolean fromGame;
    public static int tutorialStep;
    /**
     * Percentage threshold for chooseMove: a roll of 1 to 100 below this value tries to place a
     * special.
     */
    public static int blinkFrom;
    public static int blinkSecondCell;
    public static boolean challengeMode;
    public static boolean tutorialPaused;
    public static int tutorialTimer;
    public static int keyRepeatTimer;
    public static int repeatKeyMask;
    public static int controlScheme;
    /**
     * dirX and dirY are declared side by side as blank finals. Nothing in the
     * declarations forces equal lengths, so any code pairing them by index relies on the
     * initializer making them match.
     */
    /**
     * dirX and dirY are read in pairs: index 0 gives (1,0), 1 gives (-1,0), 2 gives (0,1) and 3
     * gives (0,-1). direction starts at 1, which selects (-1,0).
     */
    public static final int[] dirX;
    public static final int[] dirY;
    public static int bestLevelScore;
    public static boolean boardHidden;
    public static int powerCellType;
    /**
     * Frame list read by paintOverlay: each frame is a count byte n followed by n groups of four
     * bytes.
     */
    public static byte[] stepBytes;
    public static int specialReplace;
    /**
     * Frames left for drawPlayer to ease the cursor into place; 0 or 1 means the next frame jumps
     * straight to the target.
     */
    public static int lockCounter;
    public static int cursorPhase;
    public static int itemTimer;
    public static boolean hasPushTile;
    public static int bonusLeft;
    public static boolean hasChainTile;
    public static int chainLength;
    /**
     * Length of the chain goal's list (parseLevel): the level is won when chainLength reaches it.
     */
    public static int chainGoalLength;
    public static int itemsFlagBit;
    public static int itemSectionMarker;
    /**
     * Sets the length of every fx array once, in the static block. Changing it later does not
     * resize those arrays.
     */
    public static int maxEffects;
    /**
     * Per-cell group byte. updateBoardState uses its low 6 bits as the group under the cursor,
     * then compares the whole byte when collecting that group's cells.
     */
    /**
     * Region id per cell; 0 means no region, and the shown code compares entries with one another
     * and against a kindActive index.
     */
    /**
     * Per-cell item number, where 0 means no item and k means item slot k; parseLevel stores the
     * file's item id plus one.
     */
    public static byte[] cellRegion;
    /**
     * Per item slot: 0 for a horizontal bar, 2 for a vertical bar, 1 for a ring; -1 when empty.
     */
    public static byte[] itemDescs;
    /**
     * Per-cell index of the next cell on the same item's ring, or -1.
     */
    public static byte[] cellNext;
    /**
     * Per-cell index of the previous cell on the same item's ring, or -1.
     */
    public static byte[] cellPrev;
    public static int[] kindUsage;
    public static int[] kindActive;
    public static int[] pieceRow;
    public static int[] itemSlots;
    public static int[] itemFlags;
    public static byte[] shopNames;
    public static byte[] shopDescs;
    public static int[] pieceX;
    public static int[] pieceY;
    public static int levelItemCount;
    /**
     * A short array uses two bytes per element, with the same signed wrap as captionWidth. Values
     * above 32767 cannot be stored without turning negative.
     */
    /**
     * Chain goal entries indexed by chainLength. Each entry's high nibble plus 2 is the required
     * run size and its low nibble is the required lane, so an entry of 0x13 asks for a run of 3 in
     * lane 3.
     */
    public static short[] iconData;
    public static final int[] levelTargets;
    public static final int[] levelTimes;
    /**
     * Permutation of tile kinds 0 to 5, built by startNewGame, through which colour indices below
     * colorCount become tile kinds.
     */
    public static int[] colorKinds;
    public static int cellWeight;
    public static int chainBonus;
    public static int clearMinCol;
    public static int clearEndCol;
    public static int clearMinRow;
    public static int clearEndRow;
    public static byte chainState;
    /**
     * Each bank pairs a byte array with a separate size int. An array's own length is fixed when
     * it is allocated, and bank1Size is not updated automatically, so the two can disagree unless
     * the code sets them together.
     */
    public static int multiplier;
    public static byte[] countdownDone;
    public static int countdownLevel;
    /**
     * Per-level flags for 15 levels; an entry of 1 makes startNewGame skip that level when
     * choosing the next one.
     */
    public static byte[] scoreAttackDone;
    public static int scoreAttackLevel;
    public static byte[] clearOutDone;
    public static int clearOutLevel;
    public static byte[] collectorDone;
    public static int collectorLevel;
    public static byte[] puzzleDone;
    public static int puzzleLevel;
    public static byte[] figureDone;
    /**
     * A plain int beside the six fixed bank fields. The declarations themselves allow no more than
     * six banks.
     */
    public static int figureLevel;
    public static boolean boardDirty;
    public static boolean isScrolling;
    /**
     * Sprite id drawn in each of the 64 board cells, indexed row * 8 + column.
     */
    /**
     * Per-step buffers filled by traceRoute: pixel position, the next point's pixel position
     * (categoryLimits/pathNextY) and the cell coordinates. They must be long enough for the longest
     * route.
     */
    public static int[] baseStats;
    /**
     * Per-cell x offset; the cell centre is this value plus 14.
     */
    public static int[] pathPixelY;
    /**
     * Per-cell y offset; the cell centre is this value plus 35.
     */
    /**
     * Six category totals. paintRanking orders them through rankOrder and does not move the totals
     * themselves.
     */
    public static int[] categoryLimits;
    public static int[] pathNextY;
    public static int[] pathCellX;
    public static int[] pathCellY;
    public static int maxDepth;
    public static boolean hasTrap;
    public static boolean hasDropped;
    public static int hintCounter;
    public static boolean hasMerged;
    /**
     * Per-type counts; pickMove copies the first six entries and compares them with the board's
     * average share.
     */
    public static int[] boardTypeCounts;
    public static int[] runsByType;
    public static int[] coinVx;
    public static int[] coinVy;
    public static int totalGroups;
    public static int clearedThisTurn;
    public static int clearedTotal;
    public static int maxGroupsThisLevel;
    public static int maxComboThisLevel;
    public static int[] clearsByType;
    public static int elapsedSec;
    public static int tilesClearedTotal;
    public static int lineClearCount;
    public static int areaBlastCount;
    public static int failedSwaps;
    public static int sweepTilePicks;
    public static int maxGroupsEver;
    public static int maxComboEver;
    public static int pendingItems;
    public static int bestChain;
    public static int chainCounter;
    public static int threeGroupCount;
    public static int fourGroupCount;
    public static int fiveGroupCount;
    public static int statBets;
    public static int statJackpots;
    public static int statStreak;
    public static boolean menuReturn;
    public static boolean canAnswer;
    public static int lineIndex;
    public static int[] rankOrder;
    public static int textY;
    public static int rankCount;
    public static boolean boardReady;
    public static int bestPercent;
    /**
     * Cells still unmatched: width * height at the start, minus 2 per match. Zero ends the round.
     */
    public static int cellsRemaining;
    public static int doneCount;
    /**
     * Counts every press made while both cells are picked, so it counts attempts. It is the
     * divisor of the percentage.
     */
    public static int pairAttempts;
    public static int shownDoneCount;
    public static int loadIndex;
    public static BitmapFont pictureSheet;
    /**
     * One done flag per board slot from 0 to 14. initLevel plays the first slot whose flag is not
     * 1.
     */
    public static byte[] memoryDone;
    public static int memoryLevel;
    /**
     * -1 means no dialog. 1 closes on a key, 2 pages on a key, 3 closes after a countdown and 4
     * pages after a countdown.
     */
    public static int dialogType;
    /**
     * 1 is opening, 2 is waiting and 3 is closing; any other value leaves updateDialog with
     * nothing to step.
     */
    public static int dialogPhase;
    /**
     * 0 doubles the zoom, 1 and 2 slide panelOffsetX to 0, 3 and 4 slide panelY to panelTargetY,
     * and 5 opens at once; exitMode uses the same numbering for closing.
     */
    public static int pageState;
    public static int exitMode;
    public static boolean hasPrompt;
    public static int iconId;
    public static int pendingEvent;
    /**
     * Reset to 0 on every phase change, so a value of 1 marks the first tick of a phase.
     */
    public static int phaseTicks;
    public static String statusText;
    public static String countdownText;
    public static String footerLabel;
    public static String[] labelTexts;
    public static int pageIndex;
    public static int pageDelay;
    /**
     * Reloaded into pageDelay on each page turn of a type 4 dialog, so every page waits equally
     * long.
     */
    public static int pageDelayReset;
    public static boolean confirmOnExit;
    /**
     * While false, paintDialog reuses what was last drawn into screenGraphics and only redraws the
     * parts that change each frame.
     */
    public static boolean bufferDirty;
    public static int zoomSize;
    public static int zoomTarget;
    public static int panelOffsetX;
    public static int panelTargetY;
    public static int panelY;
    public static int textAnchor;
    /**
     * Wrapped text from BitmapFont.wrapText. Its first element is read as the line count.
     */
    /**
     * Set to null whenever pageIndex advances.
     */
    public static short[] pageBuffer;
    public static boolean quitRequested;
    public static int promptDialogType;
    public static String firstLine;
    public static String secondLine;
    public static String[] menuBackup;
    public static int menuOffset;
    public static int mainActorHeight;
    /**
     * Held in ascending order; insertActor stops adding at 256 entries.
     */
    public static AnimatedSprite[] actors;
    public static int actorCount;
    /**
     * Length of the save buffer; it must cover every byte the save branch writes, or the write
     * throws and nothing is stored.
     */
    public static int saveDataSize;
    public static boolean flagAj;
    /**
     * Counts the actors whose active flag is set, so every flag change must go through markActive
     * or markInactive.
     */
    public static int activeActorCount;
    public static boolean firstLaunch;
    public static boolean menuCancelled;
    public static int shownHintsA;
    public static int shownHintsB;
    /**
     * Stack of queued hint flags, kept in parallel with effectValues; effectCount is the number of
     * entries and the top one is at effectCount - 1.
     */
    public static int[] effectKinds;
    public static int[] effectValues;
    public static int effectCount;
    public static boolean choiceMade;
    public static boolean firstPlay;
    public static boolean effectPending;
    /**
     * A java.util.Random seeded with the same value produces the same sequence, so any repeatable
     * behaviour depends on how this object is constructed and seeded. It is null until created.
     */
    public static Random random;
    /**
     * An array of BitmapFont references with default null slots, held statically so loaded graphics
     * stay reachable for as long as the class is loaded.
     */
    /**
     * Three per-level sheets, rebuilt in loading stage 9 and filled in stages 11 and 12.
     */
    public static BitmapFont[] sprites;
    /**
     * Private statics like this one can be read or changed only by code inside GameCanvas, unlike
     * the public fields, which any class can modify.
     */
    /**
     * Resource path picked in loading stage 1 from loadLevelIndex. It keeps the previous path when
     * loadLevelIndex is outside 0 to 7.
     */
    private static String levelPath;
    /**
     * Copy of currentLevel taken in loading stage 0, so the later stages all use the same level
     * even if currentLevel changes between calls.
     */
    private static int loadLevelIndex;
    /**
     * Picks the work done by loading stage 7. Only setSubState writes it.
     */
    private static int subState;
    /**
     * Width of sprite 1's bounds in whole units, measured in loading stage 3. bossY holds the
     * height, and both keep their old values when that stage skips the sprite.
     */
    private static int backdropHeight;
    private static int bossY;
    /**
     * When true, playSound passes every request on. When false, only sound 30 can play, and only
     * if effectsEnabled is set.
     */
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    /**
     * Returned by getMusicState, but only while the current player is started.
     */
    public static int currentSound;
    /**
     * A ByteArrayInputStream keeps a read position. After one full read it returns -1 until
     * reset() is called, which goes back to the mark, position 0 unless mark() moved it, so
     * reusing a stream for playback needs that reset.
     */
    /**
     * One in-memory stream per sound entry, built by loadSounds over the arrays the library
     * cached.
     */
    public static ByteArrayInputStream[] soundStreams;
    /**
     * An MMAPI Player moves through the UNREALIZED, REALIZED, PREFETCHED and STARTED states. Once
     * closed it cannot be started again, so playing after close() needs a newly created Player
     * assigned here.
     */
    public static Player currentPlayer;
    /**
     * 2 for entries whose data begins with 'M' and 1 for all others.
     */
    public static int[] soundTypes;
    /**
     * Set to 1 for each entry whose stream was built. An entry that fails keeps its previous
     * value.
     */
    public static int[] soundLoopCounts;
    /**
     * Per-sound value written by loadSounds (3, with 4 for sound 3 and 5 for sound 2) and later by
     * setSoundPriority.
     */
    public static int[] soundPriorities;
    public static String[] soundContentTypes;
    /**
     * Frames left during which presses and repeats are ignored. updateKeys lowers it by one each
     * frame.
     */
    public static int inputLockFrames;
    /**
     * Bit mask of the keys now held, rebuilt by updateKeys.
     */
    public static int keysHeld;
    /**
     * Key bits; drawLevelSelect tests bit 0x8000.
     */
    /**
     * Key bit mask. tickState and updateMemoryBoard both test the 0x4020 bits to trigger their main
     * actions.
     */
    /**
     * Keys that became held in this frame: bits held now that were not held in keysPrevHeld.
     */
    public static int keyState;
    public static int keysPrevHeld;
    /**
     * Private, so only GameCanvas code can step this index and the timer below it.
     */
    /**
     * Masks pressed or repeated since the last updateKeys, which clears it.
     */
    private static int keysAccum;
    /**
     * Masks released since the last updateKeys. A release stays pending one more frame if the same
     * key was also pressed.
     */
    private static int keysReleasedAccum;
    /**
     * Ring of 32 queued input values, always indexed modulo 32 with & 0x1f.
     */
    /**
     * Number of board cells per tile type 0 to 5, kept current by setCellType.
     */
    /**
     * Ring buffer of the last 32 press masks. keyQueueHead is the next slot to write and keyQueueCount
     * the number of slots filled, capped at 32.
     */
    public static int[] keyBuffer;
    /**
     * keyQueueHead is the ring position just past the newest queued entry, and keyQueueCount is how
     * many entries are waiting. Clearing both discards the queue.
     */
    public static int keyQueueHead;
    public static int keyQueueCount;
    /**
     * Counts repeat events, including those dropped by inputLockFrames. Nothing shown resets it.
     */
    public static int keyRepeatCount;
    /**
     * An array of byte arrays. Each row is a separate object that may be null or differ in length,
     * and each element carries the same signed-byte reading rule as menuLineOffsets.
     */
    /**
     * Text bytes per pack index. getPackString reads only packs 0 and 1.
     */
    public static byte[][] libraryData;
    /**
     * For each pack, the position just past each string's zero terminator.
     */
    public static short[][] libraryOffsets;
    /**
     * Path of the open library, or null after closeLibrary. readLibraryEntry reopens this path when
     * the entries are not cached.
     */
    public static String libraryPath;
    /**
     * Number of offsets in the library header. Only entries 0 to libraryCount - 2 can be read,
     * because each entry's size is the gap to the next offset.
     */
    public static int libraryCount;
    /**
     * Start of each entry, counted from the end of the header.
     */
    public static int[] libraryEntryOffsets;
    /**
     * Entry arrays read at open time when cacheAll was true, otherwise null.
     */
    public static byte[][] libraryCache;
    /**
     * Blank final tempo table. It gets its one assignment during class initialization, and its
     * elements remain writable.
     */
    /**
     * Indexed by the screen id given to changeScreen to pick the colour passed to fillColorBuffer.
     */
    public static final int[] colorPalette;
    /**
     * 1760 ints all set to one color. colorIndex records that color so a refill with the same
     * color is skipped.
     */
    public static int[] colorBuffer;
    public static int colorIndex;
    public static short[] angleCurve;
    /**
     * Filled by writeDigits and decoded as ISO-8859-1 for the score rows.
     */
    /**
     * Output of writeDigits. formatNumber decodes its first bytes as ISO 8859-1.
     */
    public static byte[] digitBuffer;
    /**
     * hexDigits and separatorChars are blank final byte arrays. Their elements read as signed values, and
     * the two arrays can have different lengths unless the initializer makes them match.
     */
    /**
     * Glyph byte for each digit value, indexed by value % radix.
     */
    public static final byte[] hexDigits;
    /**
     * Group separator glyph, indexed by loadStep.
     */
    public static final byte[] separatorChars;
    public static boolean textDone;
    public static int revealPos;
    public static int scrollPos;
    public static int fallPos;
    public static int scrollSpeed;
    public static int fallSpeed;
    public static String dialogText;
    public static int currentPage;
    public static int pageCount;
    public static int textScreenType;
    /**
     * Usable pixel width for each wrapped line, indexed by line number; showTextScreen fills it
     * before wrapText reads it.
     */
    public static int[] lineMetrics;
    public static boolean skipped;
    public static boolean isOutro;
    public static int[] particleTemplate;
    /**
     * particles and pendingParticles are jagged two-dimensional arrays. overlayState and pendingCount are
     * plain ints that the language does not keep in step with the real array sizes.
     */
    /**
     * Active effect rows of at least 21 ints; slot 0 holds flags (-1 means free), 1 and 2 the
     * position, 3 and 4 the clip size, 10 and 11 the clip origin, 6 the remaining life, 15 the
     * sprite index, 16 to 19 animation, frame, elapsed ticks and loops left.
     */
    public static int[][] particles;
    /**
     * Delayed effect rows, each a 21-int copy of particleTemplate; slot 0 is 512 while waiting and
     * -1 once free, and slot 11 is the delay countdown.
     */
    public static int[][] pendingParticles;
    public static int[] levelStats;
    public static int overlayState;
    public static int pendingCount;
    public static final int[] themeColors;
    public static int experience;
    public static boolean isSaving;
    public static int animOffset;
    public static int itemSpacing;
    public static int pendingScroll;
    public static boolean needsPageRedraw;
    public static int visibleItemCount;
    /**
     * Experience thresholds; the level picker measures rankBarExperience's progress between the entry picked
     * by findThresholdIndex and its neighbours.
     */
    public static final int[] levelThresholds;
    /**
     * A static final int without an initializer is not a compile-time constant. It cannot be used
     * as a switch case label, and its value is set once during class initialization.
     */
    public static final int maxXp;
    public static final byte[] unlockLevels;
    /**
     * Like maxXp, this blank final int is assigned once at class initialization and is not a
     * constant expression.
     */
    public static final int unlockCount;
    public static AnimatedSprite activeDialog;
    /**
     * High-score slots, each packing a day number in the upper 16 bits and a score in the lower
     * 16, so a score is assumed to fit in 16 bits; a zero in slot 0 marks the table as unseeded.
     */
    public static int[] highScores;
    public static boolean isRestoring;
    public static int pressCount;
    /**
     * Achievement ids waiting to be shown; 0 marks a free slot, so 0 can never be a queued id.
     */
    public static int[] pendingAwards;
    public static int[] earnedAwards;
    public static boolean bonusPending;
    /**
     * Nonzero asks the next paint to copy backgroundImage to the target; painters reset it to 0
     * after the copy.
     */
    /**
     * Non-zero requests a full board redraw on the next drawGameScreen call; the screen
     * painters set it back to 0.
     */
    /**
     * Any nonzero value asks paintBoard for a front repaint; paintBoard clears it before drawing.
     */
    /**
     * Any nonzero value makes the paint methods redraw their panel into screenGraphics on the next
     * paint; -1 is written to request that.
     */
    /**
     * Nonzero asks the next paint to redraw the background and caption to the screen. The paint
     * methods reset it to 0.
     */
    /**
     * Nonzero means backgroundImage must be blitted to the screen on the next paint; contentDirty
     * nonzero means the static content must be rebuilt first.
     */
    public static int drawDirty;
    /**
     * Nonzero forces a screen to repaint its off-screen buffer; drawSummary repaints only on
     * -1, and each screen sets it back to 0 once it has painted.
     */
    /**
     * Nonzero asks the next paint to redraw panel content into screenGraphics; painters clear it
     * before drawing, and some dialog paths set it again so the rebuild repeats.
     */
    /**
     * Any nonzero value asks paintBoard to redraw the header, the result dialog and the keys;
     * paintBoard clears it before drawing.
     */
    /**
     * Nonzero asks the next paint to rebuild the content buffered in screenGraphics. The paint
     * methods reset it to 0.
     */
    public static int contentDirty;
    /**
     * A BitmapFont field that stays null until assigned. The font and layer fields that follow share
     * that default, and every one of them must be assigned before it is drawn.
     */
    public static BitmapFont textFont;
    public static BitmapFont largeFont;
    public static BitmapFont hudFont;
    public static BitmapFont messageFont;
    /**
     * Shared sprite sheets; slots 17 to 40 are loaded in stage 8 from library entries 0 to 23.
     */
    public static BitmapFont[] sharedSheets;
    public static BitmapFont cellImage;
    public static BitmapFont[] tempLayers;
    public static BitmapFont borderSprite;
    public static BitmapFont overlaySprite;
    public static BitmapFont cursorSprite;
    public static boolean cheatComplete;
    /**
     * Counts correct cheat steps from 0 to 5; any wrong key press resets it to 0.
     */
    public static int cheatStep;
    public static int cheatKey;
    public static String appVersion;
    /**
     * versionPropertyKey and gameName are private, so only GameCanvas code can read or replace
     * them. Both start as null.
     */
    private static String versionPropertyKey;
    private static String gameName;

    // ===== State and start-up =====
    /*
     * Holds the game's full-screen canvas and the large body of static state that every screen shares:
     * colour tables, menu item lists, board and cell arrays, particle and effect pools, statistics,
     * sound and save settings. The static initializer fills every table before any instance exists, so
     * code reading these fields always sees the defaults set here. The constructor publishes the
     * canvas, makes it current on the display, switches to full screen and starts a thread that runs
     * this object. When the platform hides the canvas, hideNotify goes through pauseGame. When the
     * canvas is shown again, showNotify calls refreshOnShow, which uses getScreen, currentMenu and other
     * shared fields to pick a sound setup and a cursor position, and then requests a repaint.
     */

















    static {
        accentColors = new int[]{16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        // Sixteen packed colour ints.
        paletteColors = new int[]{3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827, 1817562,
                7995392, 10485760, 9453568, 13663232, 1661541, 2067874};
        packedBytes = new byte[]{2, 3, 4, 0, 6, 7, 1, 0, 5, 0};
        flagTable = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        areaPage = new int[]{0, 40, 60, 80, 120};
        areaMapPages = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
        fullWidthLines = 3;
        panelWidth = 51;
        keyAction = 0;
        pausedSound = -2;
        paused = false;
        clearCounter = -1;
        exitRequested = false;
        readyToPaint = false;
        promoInitialized = false;
        hasProgress = false;
        continuing = false;
        difficulty = 0;
        linkOpened = false;
        promoShown = false;
        bonusActive = false;
        continueTicks = 0;
        // Each of these menu lists is a separate array object. refreshOnShow tells screens apart by
        // which object currentMenu points at. For example, mainMenu and mainMenuItems hold nearly
        // the same entries, but only mainMenu is in refreshOnShow's sound test.
        mainMenu = new int[]{0, 1, 2, 9, 72, 387, 6, 33, 8, 71, 65};
        mainMenuItems = new int[]{0, 1, 2, 9, 387, 6, 33, 8, 71, 65};
        levelMenu = new int[]{3, 9, 64, 65};
        extrasMenu = new int[]{5, 12, 23, 64, 65};
        soundMenu = new int[]{6, 26, 28, 30, 397, 5, 25, 7, 64, 65};
        settingsMenu = new int[]{6, 26, 28, 30, 397, 64, 65};
        pauseMenu = new int[]{71, 35, 34, 395, 33, 36, 0, 8, 71, 65};
        pauseItemsShort = new int[]{71, 35, 395, 33, 0, 8, 71, 65};
        introMenu = new int[]{71, 71};
        resetDoneMenu = new int[]{71, 71, 71};
        levelEndMenu = new int[]{71, 36, 405, 0, 71, 65};
        goalMenu = new int[]{34, 64, 71};
        message41Menu = new int[]{25, 42, 43, 71, 65};
        soundPromptMenu = new int[]{59, 60, 61, 71, 65};
        inGameMenu = new int[]{0, 45, 46, 71, 65};
        endRunConfirmMenu = new int[]{3, 51, 52, 64, 65};
        newGameConfirmMenu = new int[]{2, 48, 49, 71, 65};
        messageMenu = new int[]{373, 45, 71, 71};
        exitConfirmMenu = new int[]{8, 39, 40, 71, 65};
        restartConfirmMenu = new int[]{53, 54, 55, 71, 65};
        gameOverMenu = new int[]{77, 57, 58, 71, 71};
        menuLineOffsets = new byte[20];
        menuExtraLines = 0;
        menuMaxWidth = 0;
        firstItem = 0;
        stateStack = new int[8];
        menuStack = new int[8][];
        selectionStack = new int[8];
        stackTop = -1;
        leftSoftLabel = 71;
        rightSoftLabel = 71;
        arrowAnim = -1;
        arrowFrame = 0;
        inGame = false;
        pageStep = 1;
        gameMode = 1;
        cheatIndex = 0;
        levelGrid = new int[][]{{5, 2}, {1, 5}};
        // Literal flag table. Its length fixes the valid index range for stateFlags.
        stateFlags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, true, true,
                true, false, false, false, true, true, false, false, false, true, true, true, true, true, false, true,
                false, false, true, true, true, true, true, true, true, true, true, false};
        captionWidth = 0;
        captionHeight = 0;
        loadStep = 0;
        // refreshOnShow looks for -2 on screen 1, so this starting value of -1 does not satisfy that
        // test.
        frameCounter = -1;
        confirmStep = 0;
        baseY = 0;
        markerTop = 0;
        dialogOpen = false;
        menuActions = new int[]{1, 2, 4, 8, 16, 32};
        pendingAction = 0;
        rewardIndex = -1;
        shownAwardId = 0;
        earnedStars = 0;
        helpTextIds = new int[]{222, 247, 390, 248, 223, 249, 392, 251, 394, 252, 394, 253, 224, 210, 224, 213, 224, 216, 224,
                219, 224, 205, 240, 241, 242, 243, 224, 245, 232, 233, 224, 238, 234, 235, 388, 389};
        keyBytes = new byte[8];
        saveData = new byte[16];
        wonScoreTotal = 0;
        scoreTotal = 0;
        rankBarExperience = 0;
        levelCompleted = new byte[56];
        levelGrades = new byte[56];
        treasureLevels = new byte[16];
        achievedIds = new byte[19];
        progressPoints = 0;
        levelIndex = 0;
        gameActive = false;
        showingEnding = false;
        activeChapter = 0;
        selectedChapter = 0;
        chainCount = -1;
        bonusPoints = 0;
        captionY = 0;
        idleTimer = 0;
        flipBoard = false;
        allUnlockedFlag = 0;
        completed = false;
        selectedLevel = 0;
        mapScrolling = false;
        fromPage = 0;
        toPage = 0;
        mapPage = 0;
        lastCellIndex = 0;
        moveDirection = 0;
        mapX = 0;
        mapY = 0;
        mapSpeedX = 0;
        mapSpeedY = 0;
        slideOffset = 0;
        slideSpeed = 0;
        tipIndex = 0;
        shakeOffset = 0;
        dirtyMenu = false;
        hasAudio = true;
        levelPicked = false;
        hasMoved = true;
        showHint = false;
        columnX = new int[10];
        rowY = new int[10];
        // 8 by 8 gives the 64 slots that the cell, particle and glow arrays are sized for.
        boardWidth = 8;
        boardHeight = 8;
        returnToLevel = false;
        comboMeter = 0;
        sequenceInput = false;
        allAreasCleared = false;
        boardTiles = new int[64];
        savedTiles = new int[64];
        cellHasItem = new int[64];
        cellLinked = new int[64];
        cellDelays = new int[64];
        cellRevealed = new int[64];
        blockedFlags = new byte[64];
        cellHeld = new byte[64];
        cellFlags = new byte[64];
        cellFrame = new byte[64];
        cellState = new int[64];
        cellRunMarks = new byte[64];
        cellSelected = new byte[64];
        cellCount = new byte[64];
        particleCount = 0;
        cellDrawType = new int[64];
        cellDirty = new int[64];
        cellOffsetX = new int[64];
        cellOffsetY = new int[64];
        targetX = new int[64];
        targetY = new int[64];
        columnSettled = new byte[8];
        lifeCounters = new int[5];
        indicatorFrames = new int[5];
        popupColor = new int[5];
        stageId = 0;
        boardBounds = new int[4];
        boardOriginX = 4;
        boardOriginY = 25;
        groupSize = new int[32];
        groupStart = new int[32];
        groupAxis = new byte[32];
        groupLane = new int[32];
        groupActive = new byte[32];
        nextGroupSlot = -1;
        costMode = false;
        hintBits = new int[64];
        matchFound = false;
        availableMoves = 0;
        blinkTimer = 0;
        blinkHorizontal = false;
        lapLength = 1;
        langIndex = 1;
        maxTimeRemaining = 0;
        isLapMode = false;
        canInput = false;
        bonusTimer = 0;
        hasSaveSlot = false;
        // tiles must be assigned before these lines, because its length (56) sizes them. Reading
        // tiles.length while tiles is still null would throw.
        rankScores = new int[levelCompleted.length];
        levelMaxGroups = new int[levelCompleted.length];
        levelMaxCombo = new int[levelCompleted.length];
        ringCellCount = 0;
        turnIndex = 0;
        boardSolved = false;
        // Offsets of 8 and -8 match boardWidth's initial value of 8.
        neighborOffsets = new int[]{0, 1, -1, 8, -8};
        fromGame = false;
        tutorialStep = -1;
        challengeMode = false;
        tutorialPaused = false;
        tutorialTimer = 0;
        // Unit steps for the four axis directions. dirX[i] and dirY[i] are never both non-zero.
        dirX = new int[]{1, -1, 0, 0};
        dirY = new int[]{0, 0, 1, -1};
        bestLevelScore = 1;
        boardHidden = false;
        powerCellType = -1;
        specialReplace = 0;
        lockCounter = 0;
        hasPushTile = false;
        bonusLeft = 0;
        hasChainTile = false;
        chainLength = 0;
        chainGoalLength = 0;
        itemsFlagBit = 4;
        itemSectionMarker = 119;
        maxEffects = 8;
        cellRegion = new byte[64];
        itemDescs = new byte[64];
        cellNext = new byte[64];
        cellPrev = new byte[64];
        // maxEffects is assigned above (8), so each fx array gets eight slots. If it were read
        // before that assignment, it would still hold the default 0 and the arrays would be empty.
        kindUsage = new int[maxEffects];
        kindActive = new int[maxEffects];
        pieceRow = new int[maxEffects];
        itemSlots = new int[maxEffects];
        itemFlags = new int[maxEffects];
        shopNames = new byte[maxEffects];
        shopDescs = new byte[maxEffects];
        pieceX = new int[maxEffects];
        pieceY = new int[maxEffects];
        levelItemCount = 0;
        // Fifteen levels. iconData, levelTargets and levelTimes are parallel, so level index 0
        // has target 500 and time 10, and index 14 has target 6000 and time 80.
        iconData = new short[15];
        levelTargets = new int[]{500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000};
        levelTimes = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
        colorKinds = new int[6];
        cellWeight = -1;
        chainBonus = -1;
        clearMinCol = -1;
        clearEndCol = -1;
        clearMinRow = -1;
        clearEndRow = -1;
        boardDirty = false;
        // The star pool has 40 slots in each parallel array. The coin pool below has 6.
        baseStats = new int[40];
        pathPixelY = new int[40];
        categoryLimits = new int[40];
        pathNextY = new int[40];
        pathCellX = new int[40];
        pathCellY = new int[40];
        maxDepth = 3;
        hasTrap = false;
        hintCounter = 0;
        hasMerged = false;
        boardTypeCounts = new int[6];
        runsByType = new int[6];
        coinVx = new int[6];
        coinVy = new int[6];
        clearsByType = new int[6];
        elapsedSec = 0;
        tilesClearedTotal = 0;
        lineClearCount = 0;
        areaBlastCount = 0;
        failedSwaps = 0;
        sweepTilePicks = 0;
        maxGroupsEver = 0;
        maxComboEver = 0;
        pendingItems = 0;
        bestChain = 0;
        chainCounter = 0;
        threeGroupCount = 0;
        fourGroupCount = 0;
        fiveGroupCount = 0;
        statBets = 0;
        statJackpots = 0;
        statStreak = 0;
        menuReturn = false;
        canAnswer = false;
        lineIndex = 0;
        rankOrder = new int[6];
        textY = 0;
        memoryLevel = -1;
        dialogType = -1;
        dialogPhase = -1;
        hasPrompt = false;
        iconId = -1;
        pendingEvent = -1;
        confirmOnExit = false;
        zoomSize = 0;
        firstLine = "";
        secondLine = "";
        // Fixed capacity of 256 AnimatedSprite entries. actorCount starts at 0.
        actors = new AnimatedSprite[256];
        actorCount = 0;
        // size in bytes of the saved game record
        saveDataSize = 348 + 4 * levelCompleted.length + 4 * levelMaxGroups.length + 4 * levelMaxCombo.length + achievedIds.length + 8 + 8 + 4 + 1 + 1;
        flagAj = false;
        firstLaunch = true;
        shownHintsA = 0;
        shownHintsB = 0;
        effectKinds = new int[3];
        effectValues = new int[3];
        choiceMade = true;
        firstPlay = true;
        effectPending = false;
        random = new Random();
        loadLevelIndex = -1;
        subState = 0;
        backdropHeight = 0;
        musicEnabled = false;
        effectsEnabled = true;
        // -2 is the starting value here, distinct from soundId's -1.
        currentSound = -2;
        soundTypes = new int[30];
        soundLoopCounts = new int[30];
        soundPriorities = new int[30];
        // Standard MIME types for tone sequences, WAV and MIDI, in that order.
        soundContentTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        keyBuffer = new int[32];
        keyQueueHead = 0;
        keyQueueCount = 0;
        keyRepeatCount = 0;
        libraryData = new byte[2][];
        libraryOffsets = new short[2][];
        colorPalette = new int[]{-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144, -671088626};
        colorBuffer = null;
        digitBuffer = new byte[99];
        hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        separatorChars = new byte[]{44, 46, 125, 46, 125, 46, 125, 46, 125, 125, 125, 125, 125};
        textDone = false;
        lineMetrics = null;
        skipped = false;
        isOutro = false;
        particleTemplate = new int[21];
        // Two 225 by 21 int tables. particleTemplate has 21 entries, matching the inner length.
        particles = new int[225][21];
        pendingParticles = new int[225][21];
        levelStats = new int[561];
        themeColors = new int[]{2786737, 14045466, 2632266, 3381725, 8939212, 8960768, 3415376, 13391155};
        experience = 0;
        isSaving = false;
        animOffset = 0;
        itemSpacing = 80;
        pendingScroll = 0;
        needsPageRedraw = false;
        visibleItemCount = 0;
        // Ascending experience thresholds. maxXp takes the last entry, 498850, so adding entries
        // at the end raises the cap.
        levelThresholds = new int[]{2750, 5150, 8750, 11350, 15050, 18850, 21750, 24750, 27850, 30050, 33350, 36750, 39250, 41850,
                44550, 47350, 50250, 53250, 56350, 59550, 62850, 65250, 69750, 72350, 75950, 78650, 81450, 84350, 87350,
                90450, 93650, 96850, 99150, 102550, 105050, 108650, 111350, 114150, 117050, 120050, 123150, 126350,
                129750, 132250, 135850, 138550, 141350, 144250, 147150, 150150, 153250, 158450, 161750, 164150, 167650,
                170250, 173950, 177750, 183650, 189650, 195650, 201750, 207950, 214250, 220650, 227150, 233750, 240450,
                247250, 254150, 261150, 268250, 275450, 282650, 289950, 297350, 304850, 312450, 320150, 327850, 335650,
                343450, 351350, 359350, 367450, 375650, 383950, 392350, 400750, 409250, 417850, 426450, 435150, 443950,
                452850, 461850, 470950, 480150, 489450, 498850};
        maxXp = levelThresholds[levelThresholds.length - 1];
        // unlockCount is taken from the array length (16), so it follows any change to this table.
        unlockLevels = new byte[]{2, 6, 10, 13, 17, 20, 23, 27, 29, 33, 36, 41, 44, 47, 51, 54};
        unlockCount = unlockLevels.length;
        highScores = new int[]{0, 0, 0, 0, 0};
        isRestoring = false;
        pressCount = 0;
        pendingAwards = new int[9];
        earnedAwards = new int[9];
        bonusPending = false;
        appVersion = "x.x.x";
        // MIDlet-Version is the standard MIDP application attribute that names the suite version.
        versionPropertyKey = "MIDlet-Version";
        gameName = "CasinoDQ";
    }

    /**
     * Brings shared state back into line when the canvas becomes visible. It recomputes dirtyMenu,
     * clears paused and input, picks a sound setup from the current screen and the identity of the
     * currentMenu list, and finally moves itemCursor for some menus.
     */
    public static void refreshOnShow() {
        // dirtyMenu becomes true only when there is no multi-stage run, no save slot, no won game
        // and gameType is not 7. Any one of those conditions turns it off.
        if (!gameActive && !hasSaveSlot && gameType != 7 && !completed) {
            dirtyMenu = true;
        } else {
            dirtyMenu = false;
        }

        contentDirty = -1;
        // Gives other threads, such as the one the constructor starts, a chance to run before this
        // state is rewritten.
        Thread.yield();
        paused = false;
        resetKeys(5);
        // Screens 2, 12 and 15 qualify only when firstItem is 0. Screen 1 qualifies only when
        // frameCounter is -2. For example, screen 12 with firstItem 3 fails here, is not screen
        // 22, and also fails the != 12 branch below, so no sound is set up.
        if (getScreen() == 2 && firstItem == 0
                || getScreen() == 1 && frameCounter == -2
                || getScreen() == 12 && firstItem == 0
                || getScreen() == 15 && firstItem == 0) {
            // Reference tests against nine specific lists. If currentMenu points at mainMenuItems
            // or pauseMenu, none of them match and configureSound is skipped.
            if (currentMenu == mainMenu || currentMenu == resetDoneMenu || currentMenu == soundMenu
                    || currentMenu == message41Menu || currentMenu == soundPromptMenu || currentMenu == newGameConfirmMenu
                    || currentMenu == exitConfirmMenu || currentMenu == introMenu || currentMenu == extrasMenu) {
                configureSound(3, 3, 3);
            }
        } else if (getScreen() == 22) {
            if (pausedSound != -2) {
                // Values 4 to 10 fall through to one playSound call with -1 as the second
                // argument. Any other value is ignored.
                switch (pausedSound) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        playSound(pausedSound, -1);
                    default:
                        break;
                }
            }

            // Reset in every case, so the same command is not sent again on the next call.
            pausedSound = -2;
        } else if (getScreen() != 12) {
            // Screen 23 needs a save slot. Screen 4 needs no save slot, no multi-stage run and
            // gameType 0.
            if (getScreen() == 23 && hasSaveSlot) {
                configureSound(3, 3, 3);
            } else if (getScreen() == 4 && !hasSaveSlot && !gameActive && gameType == 0) {
                configureSound(3, 3, 3);
            }
        }

        // These cursor tests are independent ifs run in order. Screen 2 puts the cursor on entry 1
        // for soundPromptMenu and gameOverMenu and on entry 2 for the other tested lists. Screen 5 takes
        // part only where it is named.
        if (getScreen() == 2 && currentMenu == soundPromptMenu) {
            itemCursor = 1;
        }

        if ((getScreen() == 2 || getScreen() == 5) && currentMenu == exitConfirmMenu) {
            itemCursor = 2;
        }

        if ((getScreen() == 2 || getScreen() == 5) && currentMenu == restartConfirmMenu) {
            itemCursor = 2;
        }

        if (getScreen() == 2 && currentMenu == gameOverMenu) {
            itemCursor = 1;
        }

        // Screen 4 with stageId 23 opens the score screen with false. This runs between the cursor
        // tests, so the tests after it still apply.
        if (getScreen() == 4 && stageId == 23) {
            beginScoreScreen(false);
        }

        if (getScreen() == 2 && currentMenu == message41Menu) {
            itemCursor = 2;
        }

        if ((getScreen() == 2 || getScreen() == 5) && currentMenu == inGameMenu) {
            itemCursor = 2;
        }

        if ((getScreen() == 2 || getScreen() == 5) && currentMenu == endRunConfirmMenu) {
            itemCursor = 2;
        }

        if ((getScreen() == 2 || getScreen() == 5) && currentMenu == restartConfirmMenu) {
            itemCursor = 2;
        }
    }

    /**
     * MIDP calls this when the canvas leaves the screen. The work is passed to pauseGame.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * refreshOnShow runs first so the repaint, which MIDP performs later and asynchronously, draws
     * the refreshed state.
     */
    public final void showNotify() {
        refreshOnShow();
        contentDirty = -1;
        repaint();
    }

    /**
     * Hide path only. paused is not set here, and refreshOnShow clears it when the canvas returns.
     */
    private void pauseGame() {
        Thread.yield();
        contentDirty = -1;
        pause();
    }

    /**
     * Makes this canvas current again on the display that belongs to the GloftDIT2 instance.
     */
    public final void restoreDisplay() {
        Display.getDisplay(GloftDIT2.getInstance()).setCurrent(this);
    }

    /**
     * canvas is stored before the thread starts, so run() can reach the instance through it. The
     * order is: make current, switch to full screen, then start the thread that executes run().
     */
    public GameCanvas() {
        instance = this;
        Display.getDisplay(GloftDIT2.getInstance()).setCurrent(this);
        setFullScreenMode(true);
        new Thread(this).start();
    }

    // ===== Main loop and screen stack =====
    /*
     * Runs the game's single loop thread. Each pass reads input, advances the current screen through
     * update(), and then has the platform repaint, where paint() draws the screen chosen by the same
     * shared state number. Nearly all data is static and shared, so update and paint are synchronized,
     * and the readyToPaint flag lets paint draw only once per finished update. Menus are int arrays
     * whose entries pack a text id with flag bits. A stack of state, menu and selection lets submenus
     * and overlays return to the screen that opened them, and pause() and resume() respond to the
     * application being hidden or shown.
     */











    /**
     * Called when the application is hidden. It records the music state, silences sound and clears
     * input, then acts according to the screen. The main and language menus stay as they are. In
     * game it closes a popup or marks a running game with clearCounter 2. In state 22 it opens the
     * pause menu over the results.
     */
    public final void pause() {
        paused = true;
        currentSound = -1;
        // Only the level summary state (24) drops the held key at this point.
        if (getScreen() == 24) {
            inputLockFrames = -1;
        }
        // Read before releaseSound so it records the music that was playing when the pause began.
        pausedSound = getMusicState();
        releaseSound();
        resetKeys(0);
        selectDelay = 0;
        switch (getScreen()) {
            case 2:
            case 5:
                // Both menu cases end pause here; the main menu additionally forgets the held key.
                if (currentMenu == pauseMenu) {
                    return;
                }
                if (currentMenu == mainMenu) {
                    inputLockFrames = -1;
                    return;
                }
                break;
            case 4:
                // In game sub-state 23 the popup and resume handling is skipped, but one update
                // and repaint still run.
                if (gameSubState != 23) {
                    if (isPopupShown()) {
                        closeDialog();
                        if (trySave()) {}
                    } else if (canAutoSave()) {
                        clearCounter = 2;
                    }
                }
                // Runs one frame even though paused is now true, so the closed popup or the new
                // clearCounter is processed and drawn.
                update();
                inputLockFrames = -1;
                repaint();
                break;
            case 22:
                // Saves state 22 with its menu, so leaving the pause menu through popScreen returns
                // to the results screen.
                pushCurrentState();
                setMenu(pauseItemsShort, 1);
                setState(5);
                musicEnabled = true;
                return;
            default:
                break;
        }
    }

    public static void resume() {
        // Resumes only when the screen was hidden and resuming is allowed; both flags are set
        // outside this method.
        if (flagAj && choiceMade) {
            resumeGame(true);
        }
    }

    public final void run() {
        // The loop starts on the splash state and ends the application once quit is set.
        setState(0);
        while (!exitRequested) {
            long startTime = System.currentTimeMillis();
            // The promo screen is set up once, on the first pass, with the 176x204 screen size
            // used by the clip rectangles below.
            if (!promoInitialized) {
                PromoScreen.init(GloftDIT2.instance, instance, 176, 204);
                int doDelay = 0;
                if (!PromoScreen.isAvailable()) {
                    mainMenu = mainMenuItems;
                }
                promoInitialized = true;
            }
            Thread.yield();
            // While paused the loop only yields, so no input, update or paint happens until paused
            // is cleared.
            if (!paused) {
                updateKeys();
                // readyToPaint stays false during update, so a repaint that arrives mid-update
                // draws nothing. serviceRepaints then waits for the paint to finish before the
                // frame is timed.
                readyToPaint = false;
                update();
                readyToPaint = true;
                repaint();
                serviceRepaints();
                // Frames are padded to at least 71 ms except in states 9 and 11, the splash after
                // its sixth frame, and loading while frameCounter is not -2.
                int doDelay = 1;
                if (state == 9 || state == 11) {
                    doDelay = 0;
                }
                if (state == 0 && stage >= 6) {
                    doDelay = 0;
                }
                if (state == 1 && frameCounter != -2) {
                    doDelay = 0;
                }
                if (doDelay != 0) {
                    try {
                        // Busy-waits until 71 ms have passed since startTime, for example until
                        // the clock reaches 1071 when startTime was 1000. The now >= startTime
                        // test ends the wait if the clock goes backwards.
                        for (long now = System.currentTimeMillis(); now
                                - startTime < 71L && now >= startTime; now = System.currentTimeMillis()) {
                            Thread.sleep(0L);
                        }
                    } catch (Exception ignored) {}
                }
                // Cheat code: each step expects a key bit taken from the packed byte sequences below
                if (cheatStep < 5) {
                    cheatComplete = false;
                    if (keyState != 0) {
                        // The shift (5 - cheatStep - 1) << 3 selects one byte of each constant:
                        // step 0 shifts by 32 bits and step 4 by 0. That byte is used as the bit
                        // index tested in keyState. The four constants are tried in order, and
                        // the first match advances the step and records its index in cheatKey. A
                        // pressed key that matches none resets the sequence, and frames with no
                        // key leave it unchanged.
                        if ((keyState & 1 << (int) (77326780163L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatKey = 0;
                        } else if ((keyState & 1 << (int) (77326780161L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatKey = 1;
                        } else if ((keyState & 1 << (int) (77326780167L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatKey = 2;
                        } else if ((keyState & 1 << (int) (77326780169L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatKey = 3;
                        } else {
                            cheatStep = 0;
                        }
                    }
                } else {
                    // Once cheatStep reaches 5 this block no longer changes it, and cheatComplete
                    // is set true on every frame.
                    cheatComplete = true;
                }
                // While either bit of 0x18000 is set in keyState, releases of key codes -21 and
                // -22 are sent every frame.
                if ((keyState & 0x18000) != 0) {
                    keyReleased(-21);
                    keyReleased(-22);
                }
            }
        }
        GloftDIT2.getInstance().destroyApp(true);
    }

    /**
     * Advances one frame of game logic. Popups are handled before the per-state update, except in
     * states 2, 5 and 12. Most states call their own updater and return.
     */
    private static synchronized void update() {
        tickCount++;
        if (isPopupShown() && state != 2 && state != 5 && state != 12) {
            updateDialog();
            // A blocking popup replaces the state update completely, so stage does not
            // advance; only the game background keeps animating in state 4.
            if (hasPrompt) {
                updateBlockingPopup();
                if (state == 4) {
                    removeDeadActors();
                }
                return;
            }
        }
        stage++;
        switch (state) {
            case 0:
                updateSplash();
                return;
            case 1:
                updateLoading();
                return;
            case 2:
                resetFrameFlags();
                return;
            case 4:
                tickGame();
                updateParticles();
                // Sub-state 19 ends any running story and returns without the rest of the frame.
                if (gameSubState == 19) {
                    storyActive = false;
                    showStory(false);
                    return;
                }
                break;
            case 5:
                redrawScreen();
                return;
            case 7:
                refreshState();
                return;
            case 10:
                {
                    int promoAction;
                    // Folds the two key codes of each pair into one promo action, for example
                    // keyAction 3 or 21 both become 21; anything unlisted becomes 0.
                    switch (keyAction) {
                        case 3:
                        case 21:
                            promoAction = 21;
                            break;
                        case 5:
                        case 23:
                            promoAction = 23;
                            break;
                        case 6:
                        case 25:
                            promoAction = 25;
                            break;
                        case 7:
                        case 24:
                            promoAction = 24;
                            break;
                        case 9:
                        case 32:
                            promoAction = 32;
                            break;
                        case 26:
                            promoAction = 26;
                            break;
                        default:
                            promoAction = 0;
                            break;
                    }
                    // When the promo screen reports it is finished, the loading counters are
                    // reset, a full redraw is requested and sound is stopped. popScreen then
                    // returns to the state that opened the promo.
                    if (PromoScreen.update(promoAction)) {
                        loadSubStep = 0;
                        frameCounter = 0;
                        inMenu = true;
                        partialRedraw = false;
                        inputLockFrames = -1;
                        releaseSound();
                        popScreen();
                    }
                    keyAction = 0;
                    break;
                }
            case 12:
                updateInfoScreen();
                return;
            case 15:
                updateAreaSelect();
                return;
            case 16:
                updateWaitScreen();
                return;
            case 18:
                if (storyActive) {
                    updateMarker();
                    return;
                }
                // && binds tighter than ||, so level 1 counts only before the tutorial is done and
                // when the intro was not skipped. Levels 7, 14, 21, 28, 35, 42 and 49 always go
                // through the level intro (state 21) with the transition reset. Other levels start
                // directly through startNextLevel.
                if (nextLevelNumber == 1 && !mapScrolling && !continuing || nextLevelNumber == 7 || nextLevelNumber == 14
                        || nextLevelNumber == 21 || nextLevelNumber == 28 || nextLevelNumber == 35 || nextLevelNumber == 42
                        || nextLevelNumber == 49) {
                    selectedArea = reachedChapter();
                    activeChapter = selectedArea;
                    setSubState(0);
                    setState(21);
                    gameMode = 0;
                    pageStep = 0;
                    return;
                }
                selectedArea = reachedChapter();
                activeChapter = selectedArea;
                startNextLevel();
                return;
            case 19:
                updateInfoScreen();
                return;
            case 21:
                loadLevelStep();
                return;
            case 22:
                updateTextScreen();
                return;
            case 23:
                // Recorded on every frame of state 23, before the level-end updater runs.
                fromPage = activeChapter;
                fromGame = true;
                continueLoading();
                return;
            case 24:
                updateLevelSummary();
                return;
            case 41:
                processPendingState();
                return;
            case 42:
                updateLevelSelect();
                return;
            default:
                break;
        }
    }

    /**
     * Draws the current screen into the given Graphics, then any popup, then the screen overlay on
     * top of everything.
     */
    public final synchronized void paint(Graphics graphics) {
        if (!readyToPaint) {
            return;
        }
        // Clearing the flag means a second paint without a new update draws nothing.
        readyToPaint = false;
        // The platform Graphics is exposed through screenGraphics only while paint runs, and it is
        // set back to null at the end.
        effectGraphics = graphics;
        switch (state) {
            case 0:
                drawSplash(graphics);
                break;
            case 1:
                drawLoading(graphics);
                break;
            case 2:
            case 5:
                drawCurrentScreen(graphics);
                break;
            case 4:
                // While a level is loading and has neither started nor been returned to from the
                // game, only the loading screen is shown, unless effectsEnabled suppresses it.
                if (levelPicked && !flipBoard && !fromGame) {
                    if (!effectsEnabled) {
                        drawLevelLoading(graphics);
                    }
                    break;
                }
                // The playfield is not drawn while a popup is up; the popup is drawn below
                // instead.
                if (!isPopupShown()) {
                    drawGameScreen(graphics);
                }
                if (gameSubState == 19) {
                    storyActive = false;
                    showStory(false);
                }
                break;
            case 7:
                drawScreen(graphics);
                break;
            case 10:
                PromoScreen.paint(graphics);
                break;
            case 12:
                paintInfoScreen(graphics);
                break;
            case 15:
                paintAreaSelect(graphics);
                break;
            case 18:
                if (storyActive) {
                    drawStory(graphics);
                }
                break;
            case 19:
                paintIntro(graphics);
                break;
            case 21:
                paintLoading(graphics);
                break;
            case 22:
                paintTextScreen(graphics);
                break;
            case 23:
                // States 23 and 24 share the same summary drawing.
                drawSummary(graphics, 5);
                break;
            case 24:
                drawSummary(graphics, 5);
                break;
            case 41:
                paintTip(graphics, 50);
                break;
            case 42:
                paintLevelSelect(graphics);
                break;
            default:
                break;
        }
        // Uses the same state exclusions as update(), so popups are drawn exactly where they are
        // updated.
        if (isPopupShown() && state != 2 && state != 5 && state != 12) {
            paintDialog(graphics);
        }
        // Drawn last so it lies over every screen and popup.
        ErrorLog.drawError(graphics);
        effectGraphics = null;
    }

    private static void setState(int newState) {
        state = newState;
        // -1 so the next update's increment makes the first frame of the new state 0.
        stage = -1;
    }

    private static int getScreen() {
        return state;
    }

    // Saves the current state, menu and selection on the stack
    private static void pushCurrentState() {
        // After saving, the selection returns to item 1 and the frame count to 0 for the menu that
        // follows.
        stackTop++;
        stateStack[stackTop] = state;
        menuStack[stackTop] = currentMenu;
        selectionStack[stackTop] = itemCursor;
        itemCursor = 1;
        stage = 0;
    }

    /**
     * Like pushCurrentState, but it records the given state, so the next popScreen returns to
     * savedState and not to the current one.
     */
    private static void pushState(int savedState) {
        stackTop++;
        stateStack[stackTop] = savedState;
        menuStack[stackTop] = currentMenu;
        selectionStack[stackTop] = itemCursor;
        itemCursor = 1;
        stage = 0;
    }

    private static void popScreen() {
        // The state is assigned directly, not through setState, so stage ends at 0 and the
        // next update sees 1. setMenu runs before stackTop is lowered, so its inGameMenu scan
        // still includes the entry being popped. The menu reopens at selection 1 with its layout
        // recomputed.
        state = stateStack[stackTop];
        setMenu(menuStack[stackTop], 1);
        stackTop--;
        stage = 0;
    }

    private static void resetStack() {
        // -1 marks an empty stack; the next push writes index 0.
        stackTop = -1;
        stage = 0;
    }

    private static void setMenu(int[] menu) {
        // The options entry with text id 405 is matched with its disabled and hidden bits masked
        // off. It is disabled when outside gameplay, continue is available, no game is saved and
        // the player came from the game. Otherwise it is enabled.
        if (menu == levelEndMenu) {
            for (int item = 1; item <= levelEndMenu.length - 3; item++) {
                if ((levelEndMenu[item] & ~0x30000) == 405) {
                    if (!replayMode && hasPushTile && !hasSavedGame() && fromGame) {
                        levelEndMenu[item] |= 0x10000;
                    } else {
                        levelEndMenu[item] &= ~0x10000;
                    }
                }
            }
        }
        // Pushing first makes popScreen return to the caller's state and menu.
        pushCurrentState();
        setMenu(menu, 1);
    }

    // Menu entries: low 16 bits text id, 0x10000 disabled, 0x20000 hidden, 0x80000 not selectable
    private static void setMenu(int[] menu, int selection) {
        stage = 0;
        replayMode = false;
        // Scans the whole stack, so a menu opened from a game screen at any depth counts as
        // in-game.
        for (int index = 0; index <= stackTop; index++) {
            if (stateStack[index] == 4) {
                replayMode = true;
                break;
            }
        }
        if (menu == levelMenu) {
            // Item index+1 is enabled only if bit index of unlockedLevels is set; for example,
            // 0b101 enables items 1 and 3 and disables item 2.
            for (int index = 0; index < levelMenu.length - 3; index++) {
                if ((unlockedLevels & 1 << index) == 0) {
                    levelMenu[index + 1] |= 0x10000;
                } else {
                    levelMenu[index + 1] &= ~0x10000;
                }
            }
        }
        menuLineOffsets[0] = 0;
        menuExtraLines = 0;
        int[] lineBuffer = new int[20];
        menuMaxWidth = 0;
        currentMenu = menu;
        itemCursor = selection;
        // && binds tighter than ||. Music 3 is restarted for the top-level main menu outside
        // gameplay, or in the loading state, unless music state 3 is already reported. When sound
        // is busy the start is deferred through bonusActive.
        if ((!replayMode && getScreen() == 2 && currentMenu == mainMenu && selectDelay == 0 || getScreen() == 1)
                && getMusicState() != 3) {
            releaseSound();
            if (!linkOpened) {
                if (promoShown) {
                    bonusActive = true;
                } else {
                    configureSound(3, 3, 3);
                }
            }
        }
        menuItemCount = 0;
        selectableCount = 0;
        for (int item = 1; item <= currentMenu.length - 3; item++) {
            // Entry 387 is matched with its hidden and not-selectable bits masked off. It is shown
            // when a saved game exists, and shown as well on later launches. On first launch
            // without a save it is hidden and skipped before counting.
            if ((currentMenu[item] & ~0xa0000) == 387) {
                if (hasSavedGame()) {
                    currentMenu[item] &= ~0x80000;
                    currentMenu[item] &= ~0x20000;
                } else {
                    if (firstPlay) {
                        currentMenu[item] |= 0x80000;
                        currentMenu[item] |= 0x20000;
                        continue;
                    }
                    currentMenu[item] &= ~0x80000;
                    currentMenu[item] &= ~0x20000;
                }
            }
            // Hidden items are not counted. Not-selectable items count as rows, but they add no
            // line offsets or width.
            if ((currentMenu[item] & 0x20000) == 0) {
                menuItemCount++;
                if ((currentMenu[item] & 0x80000) == 0) {
                    selectableCount++;
                    String text = getItemLabel(currentMenu[item] & 0xffff);
                    // Adds the item's lines beyond the first to the running total; items of 1, 3
                    // and 1 lines give offsets 0, 2, 2 and menuExtraLines 2.
                    menuLineOffsets[item] = (byte) (menuLineOffsets[item - 1]
                            + (BitmapFont.countLines(text, 0, text.length(), '\n', lineBuffer) - 1));
                    menuExtraLines = menuLineOffsets[item];
                    // Tracks the widest selectable text in menuMaxWidth.
                    textFont.measure(text);
                    if (BitmapFont.stringWidth > menuMaxWidth) {
                        menuMaxWidth = BitmapFont.stringWidth;
                    }
                }
            }
        }
        // Steps the selection past hidden or not-selectable entries, wrapping from length-3 back
        // to 1. The guard matters: with no selectable entry this loop would never end.
        if (selectableCount > 0) {
            while ((currentMenu[itemCursor] & 0xa0000) != 0) {
                itemCursor++;
                if (itemCursor > currentMenu.length - 3) {
                    itemCursor = 1;
                }
            }
        }
        // Only the main menu is limited to 4 visible rows. Other menus use their array length,
        // which always exceeds their item count (length-3), so they never scroll.
        menuVisibleCount = 4;
        if (currentMenu != mainMenu) {
            menuVisibleCount = currentMenu.length;
        }
        updateScroll();
        // The last two array elements hold the soft-key ids for this menu.
        leftSoftkey = currentMenu[currentMenu.length - 2];
        rightSoftkey = currentMenu[currentMenu.length - 1];
        inputLockFrames = -1;
    }

    private static void drawSoftKeyBar() {
        // Limits drawing to the bottom 19-pixel strip (y 185 to 203) while the chrome is drawn,
        // then restores the full 176x204 clip.
        screenGraphics.setClip(0, 185, 176, 19);
        drawHeader();
        screenGraphics.setClip(0, 0, 176, 204);
    }

    private static void drawScreenBorder() {
        int firstIcon = -1;
        int secondIcon = -1;
        sprites[2].drawFrame(screenGraphics, 2, 88, 0, 0, 0, 0);
        if (currentMenu != gameOverMenu) {
            sharedSheets[11].drawFrame(screenGraphics, 5, 88, 94, 0, 0, 0);
        }
        // gameType selects up to two icon frames drawn at the same centre point, the second over
        // the first; for example, gameType 1 draws frame 7 and then frame 8.
        switch (gameType) {
            case 0:
                secondIcon = 8;
                break;
            case 1:
            case 2:
            case 3:
                firstIcon = 7;
                secondIcon = 8;
                break;
            case 4:
            case 8:
                firstIcon = 5;
                secondIcon = -1;
                break;
            case 5:
                firstIcon = 7;
                break;
            case 6:
            case 9:
                secondIcon = 8;
                break;
            case 7:
                firstIcon = 7;
                secondIcon = -1;
                break;
            default:
                break;
        }
        if (firstIcon != -1) {
            sharedSheets[6].drawFrame(screenGraphics, firstIcon, 88, 102, 0, 0, 0);
        }
        if (secondIcon != -1) {
            sharedSheets[6].drawFrame(screenGraphics, secondIcon, 88, 102, 0, 0, 0);
        }
    }

    private static void drawKeys(Graphics graphics, int leftKey, int rightKey) {
        if (!inGame) {
            return;
        }
        if (leftSoftLabel != leftKey || rightSoftLabel != rightKey) {
            leftSoftLabel = leftKey;
            rightSoftLabel = rightKey;
        }
        int savedPalette = textFont.currentPalette;
        // Ids 66 and 67 are drawn as text in palette 1. The anchors are the MIDP constants 36
        // (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT), which place the text in the bottom corners, and the
        // font palette is restored after each one.
        if (leftKey == 67 || leftKey == 66) {
            textFont.setPalette(1);
            textFont.drawString(graphics, getLibraryString(leftKey), 6, 202, 36);
            textFont.setPalette(savedPalette);
        }
        if (rightKey == 67 || rightKey == 66) {
            textFont.setPalette(1);
            textFont.drawString(graphics, getLibraryString(rightKey), 170, 202, 40);
            textFont.setPalette(savedPalette);
        }
        int frame = 0;
        // Id 71 draws nothing on that side. Other non-text ids draw an icon from
        // sharedSheets[9] at the same corner point.
        if (rightKey != 71 && rightKey != 67 && rightKey != 66) {
            if (rightKey == 65) {
                frame = 4;
            } else if (rightKey == 64) {
                frame = 5;
            }
            sharedSheets[9].drawFrame(graphics, frame, 170, 202, 0, 0, 0);
        }
        if (leftKey != 71 && leftKey != 67 && leftKey != 66) {
            if (leftKey == 65) {
                frame = 4;
            } else if (leftKey == 64) {
                frame = 5;
            }
            sharedSheets[9].drawFrame(graphics, frame, 6, 202, 0, 0, 0);
        }
    }

    private static void drawMenu(Graphics graphics, boolean centered, BitmapFont menuFont) {
        int savedPalette = menuFont.currentPalette;
        menuFont.setPalette(2);
        int extraHeight = 0;
        menuX = 88;
        // Each row takes 20 pixels, plus one line height per extra text line. For example, 3 items
        // with 2 extra lines, spacing 2 and font height 12 give 60 + 28 = 88.
        menuHeight = menuItemCount * 20 + menuExtraLines * (menuFont.lineSpacing + (menuFont.fontInfo[0] & 0xff));
        // A scrolling menu is cut to its visible rows, with 26 extra pixels reserved in the frame.
        if (menuItemCount > menuVisibleCount) {
            menuHeight = menuVisibleCount * 20;
            extraHeight = 26;
        }
        // Centres the menu on y = 102, the middle of the 204-pixel screen, then applies per-menu
        // offsets.
        menuY = 102 - menuHeight / 2;
        if (currentMenu == mainMenu) {
            menuY += 40;
        } else if (currentMenu == levelMenu) {
            menuY -= 8;
        } else if (currentMenu == soundPromptMenu) {
            menuY += 40;
        } else if (currentMenu == gameOverMenu) {
            menuY = 109 - menuHeight / 2;
        }
        String message = "";
        String title = "";
        if (currentMenu != gameOverMenu) {
            drawHeader();
        }
        // The result menu draws a message box instead of a frame, with title 34 and a message
        // chosen by gameType.
        if (currentMenu == goalMenu) {
            switch (gameType) {
                case 4:
                    message = getLibraryString(115);
                    title = getLibraryString(34);
                    break;
                case 7:
                    message = getLibraryString(114);
                    title = getLibraryString(34);
                    break;
                case 8:
                    {
                        if (hasPushTile) {
                            message = getLibraryString(239);
                        } else if (hasChainTile) {
                            message = getLibraryString(389);
                        } else {
                            // '*' in the template is replaced by the result value
                            String template;
                            // For example, a template "A*B" with a value formatting as "120"
                            // becomes "A120B".
                            int starIndex = (template = getLibraryString(113)).indexOf(42);
                            message = new StringBuffer().append(template.substring(0, starIndex))
                                    .append(formatNumber(storyScoreTargets[activeChapter + 1]))
                                    .append(template.substring(starIndex + 1)).toString();
                        }
                        getLibraryString(4);
                        title = getLibraryString(34);
                        break;
                    }
                default:
                    break;
            }
            drawLabeledRow(graphics, 102, 146, 0, textFont, title, message, gameType == 3 ? comboLevel : -1, 2);
        } else {
            // The options menu outside gameplay has title 404 and is centred on y = 109.
            if (!replayMode && currentMenu == levelEndMenu) {
                title = getLibraryString(404);
                menuY = 109 - menuHeight / 2;
            } else if (replayMode || !replayMode && currentMenu != mainMenu) {
                title = getLibraryString(currentMenu[0] & 0xffff);
            }
            if (!title.equals("")) {
                String description = null;
                int descriptionHeight = 0;
                int savedSpacing = menuFont.lineSpacing;
                // These menus show a wrapped description above their items. Their height grows by
                // the text lines plus a 12-pixel margin, and they move up by half of that. For
                // example, 3 lines of height 12 with spacing 2 give 36 + 4 + 12 = 52, moving menuY
                // up 26.
                if (currentMenu == inGameMenu || currentMenu == endRunConfirmMenu || currentMenu == message41Menu
                        || currentMenu == exitConfirmMenu || currentMenu == messageMenu
                        || currentMenu == gameOverMenu || currentMenu == newGameConfirmMenu
                        || currentMenu == soundPromptMenu || currentMenu == restartConfirmMenu) {
                    if (currentMenu == inGameMenu) {
                        description = getLibraryString(44);
                        if (gameType == 7) {
                            description = new StringBuffer().append(description).append("\n").append(getLibraryString(428))
                                    .toString();
                        }
                    } else if (currentMenu == endRunConfirmMenu) {
                        description = getLibraryString(50);
                    } else if (currentMenu == message41Menu) {
                        description = getLibraryString(41);
                    } else if (currentMenu == exitConfirmMenu) {
                        description = getLibraryString(38);
                    } else if (currentMenu == messageMenu) {
                        description = getLibraryString(374);
                    } else if (currentMenu == gameOverMenu) {
                        description = getLibraryString(56);
                    } else if (currentMenu == newGameConfirmMenu) {
                        description = getLibraryString(47);
                        // Forces the selection to item 2 each time this menu is drawn.
                        itemCursor = 2;
                    } else if (currentMenu == soundPromptMenu) {
                        description = getLibraryString(59);
                        title = "";
                    } else if (currentMenu == restartConfirmMenu) {
                        description = getLibraryString(53);
                    }
                    menuFont.lineSpacing = 2;
                    menuFont.wrapText(description, 150);
                    menuFont.measure(message);
                    descriptionHeight = BitmapFont.lineCounts[0] * BitmapFont.lineHeight
                            + (BitmapFont.lineCounts[0] - 1) * menuFont.lineSpacing + 12;
                    menuHeight += descriptionHeight;
                    menuY -= descriptionHeight >> 1;
                }
                if (currentMenu == message41Menu) {
                    menuHeight += 2;
                }
                // Same condition that disables option 405 in openMenu: an info bar with text 406
                // is drawn at the top.
                if (!replayMode && currentMenu == levelEndMenu && hasPushTile && !hasSavedGame() && fromGame) {
                    menuFont.setPalette(savedPalette);
                    drawPanelBackground(screenGraphics, 4, menuHeight - 14);
                    menuFont.drawWrapped(graphics, getLibraryString(406), menuFont.wrapText(getLibraryString(406), 150), 88, 7, 0, -1, 17);
                    menuFont.setPalette(2);
                }
                // These menus lose their title only after their height has been computed, so the
                // frame is drawn without a heading.
                if (currentMenu == exitConfirmMenu || currentMenu == inGameMenu || currentMenu == restartConfirmMenu) {
                    title = "";
                }
                // The frame starts 11 pixels above the first row, minus half the scroll allowance,
                // and is 12 pixels taller than the content.
                drawPanelFull(screenGraphics, menuY - 7 - 4 - (extraHeight >> 1), menuHeight + 12 + extraHeight, true,
                        textFont, title, true, true);
                if (description != null) {
                    menuFont.lineSpacing = 2;
                    menuFont.drawWrapped(graphics, description, menuFont.wrapText(description, 150), 88, menuY, 0,
                            -1, 17);
                    menuY += descriptionHeight;
                    if (currentMenu == message41Menu) {
                        menuY += 4;
                    }
                }
                // Restores the spacing that was forced to 2 for the description.
                menuFont.lineSpacing = savedSpacing;
            } else {
                // Without a title no frame is drawn here; the frame position and height are only
                // stored in fields.
                baseY = menuY - 7 - 7 - (extraHeight >> 1);
                confirmStep = menuHeight + 14 + extraHeight + 5;
            }
        }
        // This menu shows only its description, with no item rows.
        if (currentMenu == messageMenu) {
            return;
        }
        int firstItem = 1;
        int lastItem = currentMenu.length - 3;
        // Scrolling shows menuVisibleCount entries starting at firstItem, and highlightY is
        // reset to -1 until a highlighted row is drawn.
        if (menuItemCount > menuVisibleCount) {
            highlightY = -1;
            lastItem = (firstItem = GameCanvas.firstItem) + menuVisibleCount - 1;
        }
        int row = 0;
        for (int item = firstItem; item <= lastItem; item++) {
            int entry;
            if (((entry = currentMenu[item]) & 0x20000) != 0) {
                // A hidden entry takes no row; in a scrolling window the range is extended by one
                // so the visible rows stay filled.
                if (menuItemCount > menuVisibleCount) {
                    lastItem++;
                }
            } else if ((entry & 0x20000) == 0) {
                int extraLines;
                int lineOffset;
                // Rows move down by the extra lines of earlier items; a multi-line item is also
                // shifted by half of its own extra lines.
                if ((extraLines = menuLineOffsets[item] - menuLineOffsets[item - 1]) == 0) {
                    lineOffset = menuLineOffsets[item] * (menuFont.lineSpacing + menuFont.fontInfo[0] & 0xff);
                } else {
                    lineOffset = menuLineOffsets[item - 1] * (menuFont.lineSpacing + menuFont.fontInfo[0] & 0xff)
                            + extraLines * (menuFont.lineSpacing + menuFont.fontInfo[0] & 0xff) / 2;
                }
                String text = getItemLabel(entry & 0xffff);
                // The background frame is 3 for disabled entries, 2 for raw entries 72 and 75, and
                // 1 otherwise; the comparison includes the flag bits.
                if ((entry & 0x10000) != 0) {
                    sharedSheets[9].drawFrame(graphics, 3, 88, menuY + row * 20 + lineOffset + 6, 0, 0, 0);
                } else if (entry != 72 && entry != 75) {
                    sharedSheets[9].drawFrame(graphics, 1, 88, menuY + row * 20 + lineOffset + 6, 0, 0, 0);
                } else {
                    sharedSheets[9].drawFrame(graphics, 2, 88, menuY + row * 20 + lineOffset + 6, 0, 0, 0);
                }
                // On later launches with levelCompleted[0] equal to 1, text 1 is shown as text 70.
                if (!firstPlay && text.equals(getLibraryString(1)) && levelCompleted[0] == 1) {
                    text = getLibraryString(70);
                }
                // Texts 72 to 75 are drawn in palette 0 and the rest in palette 3; highlightY
                // records the y of such a row, except for text 75.
                if (!text.equals(getLibraryString(72)) && !text.equals(getLibraryString(73)) && !text.equals(getLibraryString(74))
                        && !text.equals(getLibraryString(75))) {
                    menuFont.setPalette(3);
                    menuFont.drawString(graphics, text, menuX, menuY + row * 20 + lineOffset, centered ? 17 : 17);
                } else {
                    menuFont.setPalette(0);
                    if (!text.equals(getLibraryString(75))) {
                        highlightY = menuY + row * 20 + lineOffset;
                    }
                    if (!dialogDone) {
                        menuFont.drawString(graphics, text, menuX, menuY + row * 20 + lineOffset, centered ? 17 : 17);
                    } else {
                        menuFont.drawString(graphics, text, menuX, menuY + row * 20 + lineOffset, centered ? 17 : 17);
                    }
                    menuFont.setPalette(2);
                }
                // Counts only drawn rows, so hidden entries leave no gap.
                row++;
            }
        }
        menuFont.setPalette(savedPalette);
    }

    // ===== Menus =====
    /*
     * Draws and runs the game's menus. Each menu is an int array: entries from index 1 to length-3 are
     * items, and the last two entries are the left and right softkey actions. The low 16 bits of an
     * item are its string and action id; bit 0x10000 marks it disabled, bit 0x20000 hidden, and the
     * cursor skips any entry with a bit in 0xb0000 set. handleMenuInput reads keyState, moves
     * itemCursor, updates firstItem through updateScroll and the softkeys, and on confirm sets
     * selectDelay so the item blinks for five ticks before runMenuAction dispatches it. runMenuAction
     * changes game state, pops the screen stack counted by stackTop, or starts loading, all through
     * shared static fields.
     */












	/**
	 * Draws one menu item: its background frame, its label in the right palette, and the optional
	 * hint arrow. It saves the font palette and restores it on exit so callers' colours are
	 * unaffected.
	 */
	private static void drawMenuItem(Graphics graphics, boolean centered, int y, int itemId, BitmapFont font) {
		String label = getItemLabel(itemId & 0xffff);
		int savedSpritePalette = sharedSheets[9].currentPalette;
		int savedFontPalette = font.currentPalette;
		font.setPalette(0);
		if (label.equals(getLibraryString(72)) || label.equals(getLibraryString(75))) {
			font.setPalette(3);
		}
		// item background, blinking while the selection is confirmed
		if (selectDelay != 0) {
			sharedSheets[9].drawFrame(graphics, tickCount % 2 == 0 ? 0 : 3, 88, y + 6, 0, 0, 0);
		} else if (itemId != 72 && itemId != 75) {
			sharedSheets[9].drawFrame(graphics, 0, 88, y + 6, 0, 0, 0);
		} else {
			sharedSheets[9].drawFrame(graphics, 6, 88, y + 6, 0, 0, 0);
		}
		// Once level 0 is cleared and no new game has been chosen, item 1 shows string 70 instead
		// of its own label.
		if (!firstPlay && label.equals(getLibraryString(1)) && levelCompleted[0] == 1) {
			label = getLibraryString(70);
		}
		if (!dialogDone && PromoScreen.isAvailable() && currentMenu == mainMenu
				&& (label.equals(getLibraryString(72)) || label.equals(getLibraryString(73)) || label.equals(getLibraryString(74)) || label.equals(getLibraryString(75)))) {
			font.setPalette(0);
			font.drawString(graphics, label, menuX, y, centered ? 17 : 17);
		} else {
			if (itemId != 72 && itemId != 75) {
				font.setPalette(3);
			} else {
				font.setPalette(0);
			}
			font.drawString(graphics, label, menuX, y, centered ? 17 : 17);
		}
		// The hint shows for frames whose count modulo 10 is 6 to 9, four of every ten. It is
		// centred on the width of string 72, which measure leaves in BitmapFont.textWidth, offset
		// by half the cursor width.
		if (!dialogDone && PromoScreen.isAvailable() && highlightY != -1 && currentMenu == mainMenu && tickCount % 10 > 5) {
			label = getLibraryString(72);
			font.measure(label);
			sharedSheets[12].drawFrame(graphics, 19, menuX + (BitmapFont.stringWidth >> 1) - (cheatIndex >> 1) + 15, highlightY, 0, 0, 0);
		}
		// The sprite palette is restored only for these labels; the font palette is always
		// restored below.
		if (label.equals(getLibraryString(72)) || label.equals(getLibraryString(73)) || label.equals(getLibraryString(74))) {
			sharedSheets[9].setPalette(savedSpritePalette);
		}
		font.setPalette(savedFontPalette);
	}

	/**
	 * Draws only the highlighted item plus the scroll arrows, so the rest of the menu is expected
	 * to be drawn elsewhere.
	 */
	private static void drawMenuList(Graphics graphics, boolean centered, BitmapFont font) {
		if (selectableCount <= 0) {
			return;
		}
		// hidden items (0x20000) take no row
		int row = itemCursor;
		for (int index = firstItem; index < itemCursor; index++) {
			if ((currentMenu[index] & 0x20000) != 0) {
				row--;
			}
		}
		int line = row - (firstItem - 1);
		int itemId = currentMenu[itemCursor];
		int extraOffset = 0;
		int lineCount;
		int y;
		// Binary & binds looser than +, so the per-line height is (lineSpacing + fontInfo[0])
		// masked to 0..255. An item spanning extra wrapped lines is centred over them; otherwise
		// the y offset comes from the lines above it only.
		if ((lineCount = menuLineOffsets[line] - menuLineOffsets[line - 1]) > 0) {
			y = menuY + line * 20 + menuLineOffsets[line - 1] * (font.lineSpacing + font.fontInfo[0] & 0xff) + lineCount * (font.lineSpacing + font.fontInfo[0] & 0xff) / 2;
		} else {
			y = menuY + line * 20 + menuLineOffsets[line] * (font.lineSpacing + font.fontInfo[0] & 0xff);
		}
		// Rows are 20 pixels apart and y is the bottom edge, so the item is drawn one row height
		// higher.
		int itemY = y - 20;
		// scroll arrows
		if (menuItemCount > menuVisibleCount) {
			// A scroll move plays a single four-frame arrow animation, then reverts to both arrows
			// looping on tickCount.
			if (arrowAnim != -1) {
				if (arrowAnim == 2) {
					sharedSheets[11].drawAnimationFrame(graphics, arrowAnim, arrowFrame % 4, 88, baseY + 11, 0, 0, 0);
					arrowFrame++;
					if (arrowFrame >= 4) {
						arrowAnim = -1;
					}
				} else if (arrowAnim == 3) {
					sharedSheets[11].drawAnimationFrame(graphics, arrowAnim, arrowFrame % 4, 88, baseY + confirmStep - 15, 0, 0, 0);
					arrowFrame++;
					if (arrowFrame >= 4) {
						arrowAnim = -1;
					}
				}
			} else {
				sharedSheets[11].drawAnimationFrame(graphics, 0, tickCount % 4, 88, baseY + 11, 0, 0, 0);
				sharedSheets[11].drawAnimationFrame(graphics, 1, tickCount % 4, 88, baseY + confirmStep - 15, 0, 0, 0);
			}
		}
		drawMenuItem(graphics, centered, itemY, itemId, font);
		// On the title menu a disabled item also shows string 202 wrapped to 150 pixels, with the
		// font's spacing and palette restored afterwards.
		if (currentMenu == levelMenu && (itemId & 0x10000) != 0) {
			String hint = getLibraryString(202);
			int savedSpacing = textFont.lineSpacing;
			textFont.lineSpacing = 1;
			textFont.wrapText(hint, 150);
			int savedPalette = textFont.currentPalette;
			textFont.setPalette(1);
			textFont.drawWrapped(graphics, hint, BitmapFont.lineCounts, 88, 180, 0, -1, 33);
			textFont.setPalette(savedPalette);
			textFont.lineSpacing = savedSpacing;
		}
	}

	// toggles and cycling options show the text that follows their base id
	private static String getItemLabel(int itemId) {
		if (itemId == 26) {
			return getLibraryString(musicEnabled ? itemId : itemId + 1);
		}
		if (itemId == 28) {
			return getLibraryString(effectsEnabled ? itemId : itemId + 1);
		}
		if (itemId == 30) {
			return getLibraryString(itemId + langIndex);
		}
		if (itemId == 397) {
			return getLibraryString(itemId + controlScheme);
		}
		return getLibraryString(itemId);
	}

	private static void updateSoftkeys() {
		// The softkeys come from the last two array entries. On a disabled item, action 65, which
		// selects the current item, is replaced by 71, which handleMenuInput treats as no action.
		leftSoftkey = currentMenu[currentMenu.length - 2];
		rightSoftkey = currentMenu[currentMenu.length - 1];
		if ((currentMenu[itemCursor] & 0x10000) != 0) {
			if (leftSoftkey == 65) {
				leftSoftkey = 71;
			}
			if (rightSoftkey == 65) {
				rightSoftkey = 71;
			}
			drawSoftKeyBar();
		}
		drawKeys(screenGraphics, leftSoftkey, rightSoftkey);
	}

	// keeps the cursor roughly centred in the visible part of the menu
	private static void updateScroll() {
		int half = menuVisibleCount / 2;
		if (menuItemCount > menuVisibleCount) {
			int shown = 1;
			int index;
			for (index = itemCursor - 1; index > 0 && shown - 1 < half; index--) {
				if ((currentMenu[index] & 0x20000) == 0) {
					shown++;
				}
			}
			int first = index + 1;
			for (int next = itemCursor + 1; next <= currentMenu.length - 3 && shown < menuVisibleCount; next++) {
				if ((currentMenu[next] & 0x20000) == 0) {
					shown++;
				}
			}
			for (; shown < menuVisibleCount && first > 1; first--) {
				if ((currentMenu[first - 1] & 0x20000) == 0) {
					shown++;
				}
			}
			if (first != firstItem) {
				firstItem = first;
				contentDirty = 1;
				return;
			}
		} else {
			firstItem = 1;
		}
	}

	private static void handleMenuInput() {
		// The action runs on the tick the countdown reaches zero, with the cursor still on the
		// chosen item.
		if (selectDelay > 0) {
			selectDelay--;
			if (selectDelay == 0) {
				runMenuAction(currentMenu[itemCursor]);
			}
			return;
		}
		// An idle timeout on the title menu forces a full redraw and resets the cursor to the
		// first item.
		if (cheatComplete && currentMenu == levelMenu) {
			levelTime = 255;
			contentDirty = -1;
			drawDirty = -1;
			setMenu(levelMenu, 1);
			cheatStep = 0;
			return;
		}
		if (selectableCount > 0) {
			int previousCursor = itemCursor;
			// Moves the cursor back one entry at a time, wrapping from below 1 to the last item,
			// until it lands on an entry with none of the 0xb0000 flags.
			if ((keyState & 0x404) != 0) {
				configureSound(2, 1, 4);
				do {
					if (currentMenu == inGameMenu && currentMenu == restartConfirmMenu) {
						if (stageIndex == 55 && fromGame && currentMenu != pauseMenu) {
							itemCursor -= 2;
						} else if (allUnlocked()) {
							itemCursor--;
						} else if (!replayMode && currentMenu == levelEndMenu && boardHidden) {
							itemCursor -= 2;
						} else {
							itemCursor--;
						}
					} else {
						itemCursor--;
					}
					if (itemCursor <= 0) {
						itemCursor = currentMenu.length - 3;
					}
				} while ((currentMenu[itemCursor] & 0xb0000) != 0);
				arrowAnim = 2;
				arrowFrame = 0;
				updateScroll();
			} else if ((keyState & 0x900) != 0) {
				configureSound(2, 1, 4);
				do {
					if (currentMenu == inGameMenu && currentMenu == restartConfirmMenu) {
						if (stageIndex == 55 && fromGame && currentMenu != pauseMenu) {
							itemCursor += 2;
						} else if (allUnlocked()) {
							itemCursor++;
						} else if (!replayMode && currentMenu == levelEndMenu && boardHidden) {
							itemCursor += 2;
						} else {
							itemCursor++;
						}
					} else {
						itemCursor++;
					}
					if (itemCursor > currentMenu.length - 3) {
						itemCursor = 1;
					}
				} while ((currentMenu[itemCursor] & 0xb0000) != 0);
				arrowAnim = 3;
				arrowFrame = 0;
				updateScroll();
			}
			if (previousCursor != itemCursor) {
				updateSoftkeys();
			}
		}
		// On the confirm menu, confirming pops two screens and restarts the level.
		if (currentMenu == resetDoneMenu) {
			if ((keyState & 0x4020) != 0) {
				popScreen();
				popScreen();
				drawDirty = -1;
				resetKeys(0);
				return;
			}
		} else if (currentMenu == introMenu) {
			if ((keyState & 0x4020) != 0) {
				setMenu(mainMenu);
				return;
			}
		} else if (currentMenu != messageMenu) {
			// Softkeys take precedence over the confirm key. Confirm on an enabled item plays
			// feedback and starts the five-tick delay instead of acting at once.
			if ((keyState & 0x8000) != 0) {
				if (leftSoftkey != 71) {
					runMenuAction(leftSoftkey);
					return;
				}
			} else if ((keyState & 0x10000) != 0) {
				if (rightSoftkey != 71) {
					runMenuAction(rightSoftkey);
					return;
				}
			} else if ((keyState & 0x4020) != 0 && (currentMenu[itemCursor] & 0x10000) == 0 && selectableCount > 0) {
				playSelectFeedback(currentMenu[itemCursor] & 0xffff);
				selectDelay = 5;
				return;
			}
		} else if (keyState != 0) {
			runMenuAction(currentMenu[itemCursor]);
		}
	}

	/**
	 * Items 65, 26, 60 and 61 give no sound here; item 28 plays the sound but not effect 30.
	 */
	private static void playSelectFeedback(int itemId) {
		if (itemId != 65 && itemId != 26 && itemId != 60 && itemId != 61) {
			configureSound(17, 1, 4);
			if (itemId != 28) {
				startSound(30);
			}
			return;
		}
	}

	/**
	 * Dispatches a menu or softkey action by its low 16 bits. Cases that return have fully
	 * switched screen or state; the few that break fall to the end with no further work.
	 */
	private static void runMenuAction(int action) {
		linkOpened = false;
		// disabled item
		if ((action & 0x10000) != 0) {
			return;
		}
		int id;
		switch (id = action & 0xffff) {
		case 0:
		case 68:
			prepareGame();
			setMenu(inGameMenu);
			inGame = true;
			itemCursor = 2;
			return;
		case 1:
		{
			difficulty = 1;
			gameActive = true;
			persistRecord(true);
			flipBoard = true;
			unloadMenu();
			contentDirty = -1;
			drawDirty = -1;
			tipIndex = randomBelow(8);
			frameCounter = 0;
			if (selectedChapter > currentLevel) {
				currentLevel = selectedChapter;
			} else {
				currentLevel = reachedChapter();
				selectedChapter = currentLevel;
			}
			activeChapter = currentLevel;
			// stageIndex becomes the count of consecutively cleared levels from 0. For example,
			// levels 0 to 6 cleared and 7 not gives stageIndex 7, the first level of the second
			// seven-level chapter, so the intro state 21 starts.
			int cleared = 0;
			for (int level = 0; level < levelCompleted.length && levelCompleted[level] == 1; level++) {
				cleared++;
			}
			stageIndex = cleared;
			// first level of each chapter starts with the intro
			if (stageIndex == 1 && !isWon && !continuing || stageIndex == 7 || stageIndex == 14 || stageIndex == 21 || stageIndex == 28 || stageIndex == 35 || stageIndex == 42
					|| stageIndex == 49) {
				setSubState(0);
				setState(21);
				gameMode = 0;
				pageStep = 0;
			} else {
				setSubState(0);
				setState(41);
			}
			releaseSound();
			return;
		}
		case 2:
			continuing = true;
			gameActive = true;
			difficulty = 1;
			persistRecord(true);
			// Any cleared level offers the continue menu; with none, the action becomes a new game
			// through action 48.
			for (int level = 0; level < 56; level++) {
				if (levelCompleted[level] == 1) {
					hasProgress = true;
					break;
				}
			}
			if (hasProgress) {
				setMenu(newGameConfirmMenu);
				hasProgress = false;
				return;
			}
			runMenuAction(48);
			return;
		case 3:
			gameActive = false;
			setState(2);
			setMenu(levelMenu);
			return;
		case 5:
			setMenu(extrasMenu);
			return;
		case 6:
			setMenu(soundMenu);
			return;
		case 7:
			openMenu(3, 0, 7);
			return;
		case 8:
			setMenu(exitConfirmMenu);
			itemCursor = 2;
			return;
		case 9:
			completed = false;
			gameActive = false;
			scoreTotal += currentScore;
			if (currentScore > rankCount) {
				rankCount = currentScore;
			}
			inGame = false;
			setState(4);
			beginScoreScreen(false);
			persistRecord(true);
			return;
		case 10:
			openMenu(1, 3, 10);
			return;
		case 11:
			openMenu(6, 15, 132);
			return;
		case 12:
			openMenu(2, 19, 12);
			loadStage = 0;
			// Preloading runs synchronously, calling the step until loadStage reaches 4, before
			// the page is used.
			do {
				preloadInstructions();
			} while (loadStage < 4);
			return;
		case 23:
			loadStage = 0;
			do {
				preloadHelp();
			} while (loadStage < 4);
			openMenu(7, unlockLevels.length, 23);
			return;
		case 25:
			setMenu(message41Menu);
			itemCursor = 2;
			return;
		case 26:
			musicEnabled = !musicEnabled;
			if (musicEnabled && currentMenu == soundMenu) {
				playSound(3, 3);
			} else if (musicEnabled && currentMenu == settingsMenu) {
				startSound(2);
			} else {
				releaseSound();
			}
			stage = 0;
			return;
		case 28:
			if (effectsEnabled) {
				effectsEnabled = false;
			} else {
				effectsEnabled = true;
			}
			if (effectsEnabled) {
				startSound(30);
			}
			stage = 0;
			return;
		case 30:
			langIndex = (langIndex + 1) % 3;
			stage = 0;
			return;
		case 33:
			loadStage = 0;
			do {
				preloadCredits();
			} while (loadStage < 4);
			openMenu(0, helpTextIds.length / 2, 33);
			return;
		case 34:
			setMenu(goalMenu);
			return;
		case 35:
			resetKeys(0);
			popScreen();
			drawDirty = -1;
			contentDirty = -1;
			// Marks all 64 board cells with state 2 before the board is rebuilt.
			for (int cell = 0; cell < 64; cell++) {
				cellDirty[cell] = 2;
			}
			if (getScreen() == 22) {
				if (isOutro) {
					resumeGame(1);
				} else {
					selectedChapter = reachedChapter();
					currentLevel = selectedChapter;
				}
			} else if (boardHeight == 7) {
				// clear the pieces in pairs mirrored around the board centre
				for (int piece = 2; piece < cellsWide + 1; piece++) {
					int slot;
					if ((slot = piece - 2) >= 0) {
						int column = slot % boardBottom;
						int row = slot / boardBottom;
						int cell = column + row * 8;
						int mirrored;
						if ((mirrored = boardBottom - column - 1 + (pendingMenuItem - row - 1) * 8) < cell) {
							return;
						}
						columnX[cell] = -1;
						columnX[mirrored] = -1;
					}
				}
			}
			if (replayMode) {
				replayMode = false;
				return;
			}
			break;
		case 36:
			setMenu(restartConfirmMenu);
			itemCursor = 2;
			return;
		case 37:
			setMenu(endRunConfirmMenu);
			itemCursor = 2;
			return;
		case 39:
			if (fromGame) {
				selectedChapter = activeChapter;
				currentLevel = activeChapter;
			} else {
				currentLevel = selectedChapter;
			}
			if (gameType == 7) {
				scoreTotal += currentScore;
				if (currentScore > rankCount) {
					rankCount = currentScore;
				}
				persistRecord(true);
			}
			// Sets the finished flag without changing menus here.
			exitRequested = true;
			return;
		case 40:
		case 64:
			if (currentMenu == soundMenu) {
				persistRecord(true);
			}
			resetKeys(2);
			popScreen();
			drawDirty = -1;
			contentDirty = -1;
			for (int cell = 0; cell < 64; cell++) {
				cellDirty[cell] = 2;
			}
			if (currentMenu == mainMenu) {
				stage = -1;
			}
			if (boardHeight == 7) {
				for (int piece = 2; piece < cellsWide + 1; piece++) {
					int slot;
					if ((slot = piece - 2) >= 0) {
						int column = slot % boardBottom;
						int row = slot / boardBottom;
						int cell = column + row * 8;
						int mirrored;
						if ((mirrored = boardBottom - column - 1 + (pendingMenuItem - row - 1) * 8) < cell) {
							return;
						}
						columnX[cell] = -1;
						columnX[mirrored] = -1;
					}
				}
			}
			if (replayMode) {
				replayMode = false;
				return;
			}
			break;
		case 42:
			resetSavedData();
			persistRecord(true);
			hasProgress = false;
			setMenu(resetDoneMenu);
			return;
		case 43:
			popScreen();
			drawDirty = -1;
			resetKeys(0);
			return;
		case 45:
			if (fromGame) {
				selectedChapter = activeChapter;
				currentLevel = activeChapter;
			} else {
				currentLevel = selectedChapter;
			}
			endLevel();
			clearBoard();
			releaseGame();
			setState(2);
			gameType = 0;
			fromGame = false;
			completed = false;
			setMenu(mainMenu);
			return;
		case 46:
			if (fromGame && currentMenu == levelEndMenu) {
				// After a run from the map, on the result menu this unwinds the whole screen stack
				// and reopens the result menu; otherwise a message menu is dismissed and the stack
				// emptied before falling into action 55.
				while (stackTop >= 1) {
					popScreen();
				}
				setMenu(levelEndMenu);
				return;
			}
			if (currentMenu == messageMenu) {
				dirtyMenu = false;
				persistRecord(true);
				clearEffects();
				while (stackTop >= 1) {
					popScreen();
				}
			}
			// falls through
		case 55:
			if (fromGame && currentMenu == levelEndMenu) {
				persistRecord(true);
				while (stackTop >= 1) {
					popScreen();
				}
				setMenu(levelEndMenu);
				return;
			}
			popScreen();
			drawDirty = -1;
			resetKeys(0);
			return;
		case 48:
			frameCounter = 0;
			resetRoundState();
			flipBoard = true;
			pushState(15);
			contentDirty = -1;
			drawDirty = -1;
			// With no recorded progress, progressPoints becomes 4 and level 0 is unlocked. The
			// chapter is (progressPoints - 1) / 7, so 4 gives chapter 0 and 15 gives chapter 2.
			if (progressPoints <= 0) {
				progressPoints = 4;
				keyBytes[0] = 1;
			}
			selectedChapter = (progressPoints - 1) / 7;
			currentLevel = selectedChapter;
			activeChapter = selectedChapter;
			chainCount = areaMapX[currentLevel];
			setSubState(0);
			setState(21);
			releaseSound();
			return;
		case 49:
			popScreen();
			return;
		case 51:
			finishLevel();
			if (gameType == 7) {
				scoreTotal += currentScore;
				if (currentScore > rankCount) {
					rankCount = currentScore;
				}
			}
			persistRecord(true);
			clearEffects();
			while (stackTop >= 1) {
				popScreen();
			}
			break;
		case 52:
			clearEffects();
			popScreen();
			return;
		case 54:
			// Outside an active game after a run from the map, scores are cleared and state 4
			// begins; otherwise the level resets and two screens are popped.
			if (!gameActive && fromGame && !replayMode) {
				persistRecord(true);
				currentScore = 0;
				scoreAtLastBonus = 0;
				resetScore();
				setState(4);
				drawDirty = -1;
				contentDirty = -1;
				resetLevel();
				return;
			}
			resetLevel();
			popScreen();
			popScreen();
			if (replayMode) {
				replayMode = false;
				return;
			}
			break;
		case 57:
			completed = false;
			scrollPos = 0;
			persistRecord(true);
			popScreen();
			currentScore = 0;
			scoreAtLastBonus = 0;
			resetScore();
			setState(4);
			drawDirty = -1;
			contentDirty = -1;
			resetLevel();
			// In game mode 0 the restart also shows notice 14.
			if (gameType == 0) {
				showNotice(14);
				return;
			}
			break;
		case 58:
			inGame = true;
			finishLevel();
			// Leaving from the level-end menu after a run not started from the map returns to the
			// main menu; game mode 7 starts the ending sequence instead.
			if (currentMenu == gameOverMenu && !fromGame) {
				contentDirty = -1;
				endLevel();
				setState(2);
				setMenu(mainMenu);
				if (currentMenu == messageMenu) {
					textFont.setPalette(0);
					dirtyMenu = false;
					if (PromoScreen.isAvailable()) {
						releaseGame();
						clearEffects();
						while (stackTop >= 1) {
							popScreen();
						}
						if (sprites != null) {
							sprites[2] = null;
						}
						setState(10);
						releaseSound();
						dialogDone = true;
						persistRecord(true);
						String message;
						PromoScreen.show(message = getLibraryString(382), 0);
						return;
					}
					break;
				}
				if (gameType == 7) {
					inGame = false;
					completed = true;
					setState(4);
					startEnding();
					persistRecord(true);
					System.out.println("((((((((((((((())))))))))))))) ENDING MODE_ENDLESS");
					return;
				}
				if (currentMenu == inGameMenu) {
					// Runs both animators to completion so no animation is left midway.
					for (int index = 0; index < 2; index++) {
						while (!animators[index].isAnimFinished()) {
							animators[index].stepAnimation();
						}
					}
				}
				persistRecord(true);
				clearEffects();
				while (stackTop >= 1) {
					popScreen();
				}
				break;
			}
			// The remaining path loads through state 23, assigning currentMenu directly rather
			// than through setMenu.
			flipBoard = true;
			endLevel();
			pushState(2);
			contentDirty = -1;
			drawDirty = -1;
			setState(23);
			frameCounter = 0;
			currentMenu = mainMenu;
			return;
		case 60:
			musicEnabled = true;
			setState(2);
			releaseSound();
			configureSound(3, 3, 3);
			setMenu(introMenu);
			return;
		case 61:
			musicEnabled = false;
			setState(2);
			setMenu(introMenu);
			return;
		case 65:
			if (selectableCount > 0) {
				playSelectFeedback(currentMenu[itemCursor] & 0xffff);
				selectDelay = 5;
				return;
			}
			break;
		case 72:
		case 73:
		case 74:
		case 75:
		{
			releaseGame();
			unloadMenu();
			if (sprites != null) {
				sprites[2] = null;
			}
			pushCurrentState();
			setState(10);
			releaseSound();
			// Only id 72 marks the dialog as done, which stops the main-menu hint. Ids 73 and 74
			// only release resources and enter state 10.
			if (id == 72) {
				dialogDone = true;
			}
			persistRecord(true);
			String countText = getLibraryString(376);
			int attempt = 0;
			int parsedCount;
			// Integer.parseInt throws NumberFormatException if string 376 is not a decimal
			// integer.
			if ((parsedCount = Integer.parseInt(countText)) >= 0) {
				String message = getLibraryString(382);
				if (id == 72) {
					PromoScreen.show(message, 0);
					promoShown = true;
					return;
				}
				if (id == 75) {
					PromoScreen.open();
					linkOpened = true;
					return;
				}
			}
			break;
		}
		case 387:
			flipBoard = true;
			unloadMenu();
			contentDirty = -1;
			drawDirty = -1;
			setState(23);
			frameCounter = 0;
			return;
		case 395:
			setMenu(settingsMenu);
			return;
		case 397:
			controlScheme = (controlScheme + 1) % 2;
			stage = 0;
			return;
		case 405:
			// the last level of a chapter loads the next chapter
			if (stageIndex != 6 && stageIndex != 13 && stageIndex != 20 && stageIndex != 27 && stageIndex != 34 && stageIndex != 41 && stageIndex != 48 && stageIndex != 55) {
				if (!replayMode && currentMenu == levelEndMenu && !boardHidden || allUnlocked()) {
					stageIndex++;
					saveUnlocks();
				}
				break;
			}
			flipBoard = true;
			pushState(2);
			contentDirty = -1;
			drawDirty = -1;
			setState(23);
			frameCounter = 0;
			return;
		default:
			break;
		}
	}

	private static void drawCaption(Graphics graphics, BitmapFont font, String text, int palette) {
		// blinking caption
		if (tickCount % 8 < 6) {
			int yOffset = -10;
			if (getScreen() == 4 && (boardHeight == 45 || boardHeight == 46)) {
				yOffset = 3;
			} else if (getScreen() == 2 && currentMenu == messageMenu) {
				yOffset = 15;
			}
			// Puzzle type 8 overrides the state-based offset, and the intro menu overrides
			// everything with 1.
			if (boardHeight == 8) {
				yOffset = -10;
			}
			short[] lines = font.wrapText(text, 176);
			int savedPalette = 0;
			if (palette > -1) {
				savedPalette = font.currentPalette;
				font.setPalette(palette);
			}
			if (currentMenu == introMenu) {
				yOffset = 1;
			}
			// Default position when no caller set captionY, below the last panel drawn: e.g. top
			// baseY 40, height confirmStep 100 and yOffset -10 give 40 + 100 + 7 + 10 = 157.
			if (captionY == 0) {
				captionY = baseY + confirmStep + 24 - 17 - yOffset;
			}
			font.drawWrapped(graphics, text, lines, 88, captionY, 0, -1, 33);
			captionY = 0;
			if (palette > -1) {
				font.setPalette(savedPalette);
			}
		}
	}

    // ===== Panels, buttons and staged loading =====
    /*
     * Draws the framed panels, option buttons, menu screens and loading screen of an MIDP canvas, and
     * runs a staged loading sequence one step per call. Drawing first goes to the shared off-screen
     * screenGraphics, and backgroundImage is then copied to the display Graphics each frame. Almost
     * all state is static. The panel helpers read getScreen(), boardMode and currentMenu to choose
     * border frames and sizes, and they write confirmStep, baseY, markerTop and markerBottom for later
     * drawing to reuse. The option-button wrappers all lead to layoutOptionButton, and the panel
     * wrappers all lead to drawPanelImpl. Menu and loading screens repaint the buffer only when
     * contentDirty asks for it.
     */
    /**
     * Every helper is static and shares state through the static fields below, so the order of calls
     * matters: a panel must be drawn before code that reads confirmStep or baseY.
     */





















    /**
     * Draws an option button with no icon by passing -1 as the icon index and false as the flag.
     */
    private static int drawOptionButton(Graphics graphics, int x, int y, BitmapFont labelFont, String labelText, BitmapFont font, String text, int maxW, int maxH, int c, int c2, int c3, int c4) {
        return drawOptionButtonSized(graphics, x, y, labelFont, labelText, font, text, maxW, maxH, null, -1, false, c, c2, c3, c4);
    }

    /**
     * Draws an option button with an icon by passing 0 as the first colour argument, so this
     * method's c, c2 and c3 become c2, c3 and c4 of drawOptionButtonSized.
     */
    private static int drawOptionButtonIcon(Graphics graphics, int x, int y, BitmapFont labelFont, String labelText, BitmapFont font, String text, int maxW, int maxH, BitmapFont iconFont, int iconIdx, boolean flag, int c, int c2, int c3) {
        return drawOptionButtonSized(graphics, x, y, labelFont, labelText, font, text, maxW, maxH, iconFont, iconIdx, flag, 0, c, c2, c3);
    }

    private static int drawOptionButtonSized(Graphics graphics, int x, int y, BitmapFont labelFont, String labelText, BitmapFont font, String text, int maxW, int maxH, BitmapFont iconFont, int iconIdx, boolean flag, int c, int c2, int c3, int c4) {
        // Whether c3 is set (not -1) is passed twice: as the title-cap choice and as the flag that
        // skips the panel's borders. So a button that shows a counter also gets the borderless
        // panel style.
        return layoutOptionButton(x, y, labelFont, labelText, font, text, maxW, maxH, iconFont, iconIdx, flag, c, c2, c3 != -1, c3, c4, c3 != -1);
    }

    /**
     * Works out the panel's vertical size from the icon height, the wrapped text height and the
     * spacing values, clamps it to between 39 and y, and draws the panel centred on x. It then
     * draws the icon, the text and an optional "c3 / c4" counter, and returns the size. Example:
     * with an icon 20 high, c2 = 5, c = 4 and two text lines of height 10 with spacing 2, the text
     * height is 22 and the size is 20 + 5 * 3 + 4 + 22 = 61, which becomes 50 if y is 50.
     */
    private static int layoutOptionButton(int x, int y, BitmapFont labelFont, String labelText, BitmapFont font, String text, int maxW, int maxH, BitmapFont iconFont, int iconIdx, boolean flag, int c, int c2, boolean isMainMenu, int c3, int c4, boolean isSound) {
        int iconW = 0;
        if (iconIdx != -1) {
            int[] bounds = new int[4];
            iconFont.getFrameBounds(bounds, iconIdx, 0, 0, 0, 0, 0);
            // Frame bounds are stored scaled by 256; the >> 8 of the difference between entries 3
            // and 1 gives the frame's height in pixels.
            iconW = (bounds[3] - bounds[1]) >> 8;
        } else if (flag) {
            iconW = 0;
            int[] bounds = new int[4];
            // Use the tallest frame of the icon sheet
            for (int i = 0; i < iconFont.frames.length; i++) {
                iconFont.getFrameBounds(bounds, i, 0, 0, 0, 0, 0);
                int w = (bounds[3] - bounds[1]) >> 8;
                if (w > iconW) iconW = w;
            }
        }
        if (maxH != -1) {
            // This changes the shared font's lineSpacing permanently, not only for this button; -1
            // keeps the spacing the font already has.
            font.lineSpacing = maxH;
        }
        font.wrapText(text, maxW);
        // Reads the line count that the preceding wrapText call stored in the static BitmapFont.lineCounts:
        // lines * lineHeight plus one spacing gap between each pair of lines.
        int labelH = BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * font.lineSpacing;
        int contentW = 2;
        // c2 counts twice in the size, or three times when an icon is present.
        if (iconIdx != -1 || flag) contentW += 1;
        contentW = iconW + c2 * contentW + c + labelH;
        // The upper clamp to y is applied first, so if y is below 39 the lower clamp wins and the
        // size is 39.
        if (contentW > y) contentW = y;
        if (contentW < 39) contentW = 39;
        // Saves the label font's palette because the panel title is drawn in palette 1 when that
        // font is textFont; the palette is restored right after.
        int savedPalette = labelFont.currentPalette;
        if (labelFont.equals(textFont)) labelFont.setPalette(1);
        drawPanelFull(screenGraphics, x - (contentW >> 1), contentW, labelText != null, labelFont, labelText, isMainMenu, isSound);
        labelFont.setPalette(savedPalette);
        if (iconIdx != -1) {
            // Centres the icon inside the part of the panel not taken by c2 and the text; when
            // boardMode is 22, a fixed position 15 left of x is used instead.
            int tx = x - (contentW >> 1) + (contentW - c2 - labelH >> 1) - (iconW >> 1);
            if (clearedThisTurn == 22) {
                iconFont.drawFrame(screenGraphics, iconIdx, 88, x - 15, 0, 0, 0);
            } else {
                iconFont.drawFrame(screenGraphics, iconIdx, 88, tx, 0, 0, 0);
            }
        }
        // BitmapFont.lineCounts is static, and drawing the panel title can wrap the title with a font and
        // overwrite it, so the text is wrapped again before it is drawn.
        font.wrapText(text, maxW);
        font.drawWrapped(screenGraphics, text, BitmapFont.lineCounts, 88, x + (contentW >> 1) - c2, 0, -1, 33);
        // The counter is drawn only when c3 is set and the total c4 is above 1, so a single-item
        // list shows none.
        if (c3 != -1 && c4 > 1) {
            int counterPalette = labelFont.currentPalette;
            if (labelFont.equals(textFont)) labelFont.setPalette(0);
            labelFont.drawString(screenGraphics, c3 + " / " + c4, 88, x + (contentW >> 1) + 24 - 14, 3);
            labelFont.setPalette(counterPalette);
            sharedSheets[11].drawFrame(screenGraphics, 4, 88, x + (contentW >> 1) + 24 - 14, 0, 0, 0);
        }
        return contentW;
    }

    private static void drawTitledPanel(Graphics g, int y, int width, BitmapFont font, String title) {
        drawPanel(g, y, width, true, font, title, false);
    }

    /**
     * Sizes a titled panel to fit rowLabel wrapped to a width of height (39 less when an icon is
     * shown) plus 12 pixels of padding, centres the panel on startY, and draws the label 9 pixels
     * below the panel top stored in baseY. The font's palette is left at 0 afterwards, and color,
     * when not -1, permanently replaces its lineSpacing. The optional icon is drawn at the panel's
     * vertical centre, baseY + confirmStep / 2, which is why the panel must be drawn first.
     */
    private static void drawLabeledRow(Graphics g, int startY, int height, int margin, BitmapFont labelFont, String labelText, String rowLabel, int leftIconId, int color) {
        if (color != -1) labelFont.lineSpacing = color;
        if (leftIconId != -1) height -= 39;
        labelFont.measure(rowLabel);
        short[] dim;
        int rowH = (dim = labelFont.wrapText(rowLabel, height))[0] * BitmapFont.lineHeight + (dim[0] - 1) * labelFont.lineSpacing + 12;
        drawTitledPanel(g, startY - 0 - (rowH >> 1), 0 + rowH, labelFont, labelText);
        int textX = 88;
        if (leftIconId != -1) textX += 19;
        dim = labelFont.wrapText(rowLabel, height);
        labelFont.setPalette(0);
        labelFont.drawWrapped(g, rowLabel, dim, textX, baseY + 6 + 3, 0, -1, 17);
        if (leftIconId != -1) {
            drawCellSprite(g, leftIconId, textX - (height >> 1) >> 1, baseY + (confirmStep >> 1), false);
        }
    }

    /**
     * A panel with neither title nor icon gets the plain top and bottom caps.
     */
    private static void drawPanelBackground(Graphics g, int y, int width) {
        drawPanel(g, y, width, false, null, null, false);
    }

    private static void drawPanel(Graphics g, int y, int width, boolean hasTitle, BitmapFont font, String title, boolean hasLeftIcon) {
        drawPanelFull(g, y, width, hasTitle, font, title, hasLeftIcon, false);
    }

    private static void drawPanelFull(Graphics g, int y, int width, boolean hasTitle, BitmapFont font, String title, boolean hasLeftIcon, boolean skipTopBorder) {
        drawPanelImpl(g, y, width, hasTitle, font, title, hasLeftIcon, skipTopBorder);
    }

    /**
     * Records the panel's top (baseY) and vertical extent (confirmStep), then picks frames for the edges
     * and the top and bottom caps from the screen, menu and boardMode. It grows the extent to make
     * room for the caps, fills the area, tiles the edges every 10 pixels, and draws the caps and
     * the title. Example: with no title, no left icon and no menu, caps 12 and 11 make y = 50 and
     * width = 40 into y = 46 and width = 50. The fill then starts at 46 + 4 = 50 with height 50 -
     * 4 - 6 = 40, which is the original area.
     */
    private static void drawPanelImpl(Graphics g, int y, int width, boolean hasTitle, BitmapFont font, String title, boolean hasLeftIcon, boolean skipBorders) {
        confirmStep = width;
        baseY = y;
        int vTop = -1, vBot = -1, lLeftCap = -1, lRightCap = -1;
        int lTopY = 0, lBotY = 0;
        if (!skipBorders) {
            // The highlighted edge frames 18 and 19 are used on screen 2 with mainMenu, screen 5
            // with pauseMenu, and always on screen 22.
            boolean isMenu = (getScreen() == 2 && currentMenu == mainMenu) || (getScreen() == 5 && currentMenu == pauseMenu) || getScreen() == 22;
            if (isMenu) {
                vTop = 18; vBot = 19;
            } else {
                vTop = 16; vBot = 17;
            }
            if (!hasTitle) { lLeftCap = 12; lTopY = 4; }
            else { lLeftCap = 9; lTopY = 24; }
            if (!hasLeftIcon) {
                if (isMenu) {
                    if (getScreen() == 22 && colorIndex != 5) {
                        lRightCap = 40;
                    } else {
                        lRightCap = 13;
                    }
                    lBotY = 4;
                } else { lRightCap = 11; lBotY = 6; }
            } else { lRightCap = 10; lBotY = 24; }
        } else {
            // Borderless panels get caps only on screen 4 in boardMode 45 or 46.
            if (getScreen() == 4 && (clearedThisTurn == 45 || clearedThisTurn == 46)) {
                lLeftCap = 14; lTopY = 16; lRightCap = 15; lBotY = 16;
            }
        }
        // Vertical offset of the title above baseY for borderless panels; cap 14 makes it -8,
        // which puts the title 8 pixels below baseY.
        int lLeftDip = 2;
        // Caps extend the panel outwards
        if (lLeftCap == 9) { width += 24; y -= 24; }
        else if (lLeftCap == 12) { width += 4; y -= 4; }
        else if (lLeftCap == 14) { width += 16; y -= 16; lLeftDip = -8; }
        if (lRightCap == 10) { width += 24; }
        else if (lRightCap == 11) { width += 6; }
        else if (lRightCap == 13 || lRightCap == 39 || lRightCap == 40) { width += 4; }
        else if (lRightCap == 15) { width += 16; }
        // unloadDip raises the top of the fill above the caps' inner edge, and extraHeight extends
        // the fill below it.
        int unloadDip = 0, extraHeight = 0;
        if (hasTitle) unloadDip = 10;
        // Only the first matching case applies. Cases that set only extraHeight keep the 10 that a
        // title gave unloadDip, while the final else clears it on every other screen.
        if (getScreen() == 12) unloadDip = 0;
        else if (getScreen() == 19) unloadDip = 0;
        else if (getScreen() == 5 && currentMenu == goalMenu) unloadDip = 10;
        else if (getScreen() == 19) unloadDip = 0;
        else if (getScreen() == 7) unloadDip = 0;
        else if (getScreen() == 4 && (clearedThisTurn == 45 || clearedThisTurn == 46) && !hasTitle) { unloadDip = 10; extraHeight = 6; }
        else if (getScreen() == 4 && clearedThisTurn == 45) extraHeight = 6;
        else if (getScreen() == 4 && clearedThisTurn == 8) extraHeight = 19;
        else if (getScreen() == 4 && clearedThisTurn == 4) extraHeight = 19;
        else if (getScreen() == 4 && clearedThisTurn == 17) extraHeight = 19;
        else if (getScreen() == 4 && clearedThisTurn == 0) extraHeight = 19;
        else if (getScreen() == 4 && clearedThisTurn == 22) unloadDip = 10;
        else if (getScreen() == 4 && clearedThisTurn == 21) unloadDip = 10;
        else if (getScreen() == 4 && clearedThisTurn == 7) { unloadDip = 10; extraHeight = 19; }
        else if (getScreen() == 4 && clearedThisTurn == 23) unloadDip = 10;
        else if (getScreen() == 4 && clearedThisTurn == 6) { unloadDip = 10; extraHeight = 19; }
        else if (getScreen() == 4 && clearedThisTurn == 3) { unloadDip = 10; extraHeight = 19; }
        else unloadDip = 0;
        // The fill always spans the full 176-pixel width.
        fillArea(screenGraphics, 0, y + lTopY - unloadDip, 176, width - lTopY - lBotY + unloadDip + extraHeight);
        if (!skipBorders) {
            // The clip keeps the 10-pixel edge tiles from drawing past the inner bottom when the
            // height is not a multiple of 10; the full 176 by 204 clip is restored afterwards.
            g.setClip(0, y + lTopY, 176, width - lTopY - lBotY);
            for (int vX = y + lTopY; vX < y + width - lBotY; vX += 10) {
                sharedSheets[6].drawFrame(g, vTop, 88, vX, 0, 0, 0);
                sharedSheets[6].drawFrame(g, vBot, 88, vX, 0, 0, 0);
            }
            g.setClip(0, 0, 176, 204);
        } else if (getScreen() != 4 || (clearedThisTurn != 45 && clearedThisTurn != 46)) {
            borderSprite.drawFrame(g, 0, 88, baseY, 0, 0, 0);
            borderSprite.drawFrame(g, 0, 88, baseY + confirmStep - 1, 0, 0, 0);
        }
        if (lLeftCap != -1) { markerTop = y; sharedSheets[6].drawFrame(g, lLeftCap, 88, markerTop, 0, 0, 0); }
        if (lRightCap != -1) { markerBottom = y + width - lBotY - 1; sharedSheets[6].drawFrame(g, lRightCap, 88, markerBottom, 0, 0, 0); }
        // Titles are centred on x 88; bordered panels draw the title 17 pixels below the enlarged
        // top, and borderless ones draw it using baseY and lLeftDip.
        if (hasTitle) {
            short[] dim = font.wrapText(title, 176);
            int savedPalette = font.currentPalette;
            if (font.equals(textFont)) font.setPalette(1);
            if (!skipBorders) {
                font.drawWrapped(g, title, dim, 88, y + 17, 0, -1, 17);
            } else {
                font.drawWrapped(g, title, dim, 88, baseY - lLeftDip, 0, -1, 33);
            }
            font.setPalette(savedPalette);
        }
    }

    /**
     * The fill comes first and the white outline goes on top; the clip set to the rectangle cuts
     * off the lines drawn to x + w and y + h, one pixel past the edge.
     */
    private static void drawFramedRect(Graphics g, int x, int y, int w, int h) {
        fillArea(g, x, y, w, h);
        g.setClip(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y + h - 1, x + w, y + h - 1);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x + w - 1, y, x + w - 1, y + h);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Paints the background frame for the current screen into the buffer and sets inGame
     * whenever one is painted. On screen 2 with the mainMenu or soundPromptMenu menu, the other
     * background is repainted only when contentDirty is not 1 or a dialog was showing, and
     * replayMode is cleared. On screen 4 the board layer is drawn over the background, except
     * in board modes 8, 36, 21 and 22.
     */
    private static void drawHeader() {
        if (getScreen() == 18) {
            sharedSheets[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            inGame = true;
            return;
        }
        if (getScreen() == 4 || getScreen() == 5) {
            sharedSheets[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            inGame = true;
            if (getScreen() == 4 && clearedThisTurn != 8 && clearedThisTurn != 36 && clearedThisTurn != 21 && clearedThisTurn != 22) {
                drawCells();
                return;
            }
            return;
        }
        if (getScreen() == 2 && (currentMenu == mainMenu || currentMenu == soundPromptMenu)) {
            if (contentDirty != 1 || replayMode) {
                replayMode = false;
                sharedSheets[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                inGame = true;
            }
        } else {
            sharedSheets[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            inGame = true;
        }
    }

    /**
     * Clears the flags that last for one frame, then handles input. While continuing is set,
     * continueTicks counts calls. After it passes 10, configureSound(3, 3, 3) runs once, continuing
     * is cleared and the counter is reset; the increment that follows leaves it at 1. A last
     * levelCompleted entry of 1 clears isWon and resets the round state before the flags are cleared.
     */
    private static void resetFrameFlags() {
        if (continuing) {
            if (continueTicks > 10) {
                configureSound(3, 3, 3);
                continuing = false;
                continueTicks = 0;
            }
            continueTicks++;
            hasProgress = false;
        }
        if (levelCompleted[levelCompleted.length - 1] == 1) {
            isWon = false;
            resetRoundState();
        }
        returnToLevel = false;
        showingEnding = false;
        sequenceInput = false;
        pressCount = 0;
        dialogDone = false;
        handleMenuInput();
    }

    private static void redrawScreen() {
        handleMenuInput();
    }

    /**
     * Draws one of three menu layouts, chosen by the currentMenu reference. The static part is
     * repainted into the buffer only when contentDirty is nonzero or stage is 0. The buffer is
     * then copied and the moving parts, such as the blinking prompt or the menu list, are drawn
     * straight onto g each frame.
     */
    private static void drawCurrentScreen(Graphics g) {
        if (currentMenu == resetDoneMenu) {
            if (stage == -1) stage = 0;
            if (contentDirty != 0 || stage == 0) {
                sharedSheets[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, 72, 176, 65);
                screenGraphics.setColor(0x5C0D07);
                screenGraphics.fillRect(0, 73, 176, 63);
                textFont.setPalette(0);
                String snd = getLibraryString(420);
                textFont.drawWrapped(screenGraphics, snd, textFont.wrapText(snd, 176), 88, 97, 0, -1, 3);
                contentDirty = 0;
            }
            g.drawImage(backgroundImage, 0, 0, 20);
            // Blinking prompt
            if (tickCount % 8 < 6) {
                textFont.setPalette(1);
                textFont.drawString(g, getLibraryString(386), 88, 117, 3);
                textFont.setPalette(0);
            }
        } else if (currentMenu == introMenu) {
            if (stage == -1) stage = 0;
            if (contentDirty != 0 || stage == 0) {
                sharedSheets[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                contentDirty = 0;
            }
            // Band height grows by one lineHeight per extra wrapped line; for two lines of height
            // 10 it is 10, giving a white band from y 155 to 185 with a 1-pixel border around the
            // dark fill. Unlike the other layouts, these bands are redrawn every frame.
            short[] dim = textFont.wrapText(getLibraryString(386), 176);
            int height = (dim[0] - 1) * BitmapFont.lineHeight;
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.fillRect(0, 165 - height, 176, height + 20);
            screenGraphics.setColor(0x5C0D07);
            screenGraphics.fillRect(0, 166 - height, 176, height + 18);
            textFont.drawString(screenGraphics, getLibraryString(401), 88, 189, 17);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawCaption(g, textFont, getLibraryString(386), 1);
        } else {
            if (stage == -1) stage = 0;
            if (contentDirty != 0 || stage == 0) {
                drawMenu(screenGraphics, currentMenu == mainMenu ? false : false, largeFont);
                updateSoftkeys();
                contentDirty = 0;
                if (currentMenu == mainMenu) {
                    textFont.drawString(screenGraphics, getLibraryString(401), 88, 192, 17);
                }
            }
            g.drawImage(backgroundImage, 0, 0, 20);
            // The messageMenu menu shows a caption instead of the list.
            if (currentMenu != messageMenu) {
                drawMenuList(g, currentMenu == mainMenu ? false : false, largeFont);
            } else {
                drawCaption(g, textFont, getLibraryString(386), 1);
            }
        }
    }

    private static void switchToGameScreen() {
        changeScreen(5);
    }

    /**
     * Uses id as a palette index for sheets 30 and 1 and as an index into colorPalette. Sheet 30
     * frees its old palette and prepares the new one only when the palette actually changes, which
     * avoids reloading on repeated calls.
     */
    private static void changeScreen(int id) {
        if (sharedSheets[30] != null && sharedSheets[30].currentPalette != id) {
            sharedSheets[30].freePalette(sharedSheets[30].currentPalette);
            sharedSheets[30].preparePalette(id, 0, -1, -1);
            sharedSheets[30].setPalette(id);
        }
        sharedSheets[1].setPalette(id);
        fillColorBuffer(colorPalette[id]);
    }

    // Runs one step of the staged loading sequence selected by stage.
    private static void processPendingState() {
        switch (stage) {
            case -1:
                // Brings sheet 30's palette into line with sheet 1's current palette before the
                // library is closed.
                int lastState = sharedSheets[1].currentPalette;
                sharedSheets[30].freePalette(sharedSheets[30].currentPalette);
                sharedSheets[30].preparePalette(lastState, 0, -1, -1);
                sharedSheets[30].setPalette(lastState);
                closeLibrary();
                break;
            case 0:
                if (!startQuestLevel()) {
                    return;
                }
                resetLayerRange();
                unloadMenu();
                openLibrary("/w", false);
                break;
            case 1:
                persistRecord(true);
                break;
            case 3:
                if (arrowSprite == null) {
                    arrowSprite = new BitmapFont();
                    arrowSprite.load(readLibraryEntry(4, false), 0);
                    arrowSprite.preparePalette(0, 0, -1, -1);
                    arrowSprite.finishLoading();
                }
                break;
            case 4:
                closeLibrary();
                break;
            case 5:
                if (sprites != null && sprites[1] != null) {
                    sprites[1].release();
                    sprites[1] = null;
                }
                // A progressPoints of 0 or less is treated as unset: it is given 4 and saveData[0]
                // is set to 1.
                currentLevel = activeChapter;
                if (progressPoints <= 0) {
                    progressPoints = 4;
                    saveData[0] = 1;
                }
                fromPage = areaMapPages[currentLevel];
                break;
            case 7:
                openLibrary("/d5", true);
                // Sheet loading in stage 8 starts at slot 17, the first slot filled from library
                // entry 0.
                spriteLoadIndex = 17;
                break;
            case 8:
                // Loads one sprite sheet per call and repeats this step until all are loaded
                if (spriteLoadIndex < 41) {
                    if (sharedSheets[spriteLoadIndex] == null) {
                        sharedSheets[spriteLoadIndex] = new BitmapFont();
                        // Slot n reads library entry n - 17, so slots 17 to 40 use entries 0 to
                        // 23; slots that already hold a sheet are skipped but still counted.
                        sharedSheets[spriteLoadIndex].load(readLibraryEntry(spriteLoadIndex - 17, false), 0);
                        if (stateFlags[spriteLoadIndex]) {
                            for (int i = 0; i < sharedSheets[spriteLoadIndex].paletteCount; i++) {
                                sharedSheets[spriteLoadIndex].preparePalette(i, 0, -1, -1);
                            }
                            sharedSheets[spriteLoadIndex].finishLoading();
                        }
                    }
                    // Together with the increment at the end of the method, frameCounter rises by 2
                    // for each sheet, which moves the progress bar further.
                    frameCounter++;
                    spriteLoadIndex++;
                    // Steps stage back by one so that the same loading step runs again; once
                    // spriteLoadIndex reaches 41, stage is left as it is.
                    stage--;
                }
                break;
            case 9:
                loadLevelIndex = currentLevel;
                sprites = null;
                // The old level sheets are dropped and collected before the three-slot array is
                // allocated.
                System.gc();
                sprites = new BitmapFont[3];
                break;
            case 10:
                // Scene indexes 0 to 7 choose the level library; any other value leaves levelPath
                // as it was from an earlier call.
                switch (loadLevelIndex) {
                    case 0: levelPath = "/c1"; break;
                    case 1: levelPath = "/c2"; break;
                    case 2: levelPath = "/c3"; break;
                    case 3: levelPath = "/c4"; break;
                    case 4: levelPath = "/c5"; break;
                    case 5: levelPath = "/c6"; break;
                    case 6: levelPath = "/c7"; break;
                    case 7: levelPath = "/c8"; break;
                    default: break;
                }
                openLibrary(levelPath, false);
                break;
            case 11:
                sprites[0] = new BitmapFont();
                sprites[0].load(readLibraryEntry(0, false), 0);
                if (sprites != null) {
                    sprites[2] = null;
                }
                sprites[2] = new BitmapFont();
                sprites[2].load(readLibraryEntry(2, false), 0);
                break;
            case 12:
                // The boss sheet in slot 1 is loaded only when costMode is set; subState and
                // backdropHeight are frame 0's bounds divided by 256.
                if (costMode) {
                    sprites[1] = new BitmapFont();
                    sprites[1].load(readLibraryEntry(1, false), 0);
                    int[] bounds = new int[4];
                    sprites[1].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
                    int[] bounds2 = new int[4];
                    sprites[1].getFrameBounds(bounds2, 0, 0, 0, 0, 0, 0);
                    subState = (bounds2[2] - bounds2[0]) >> 8;
                    backdropHeight = (bounds2[3] - bounds2[1]) >> 8;
                    if (loadLevelIndex == 7) {}
                }
                break;
            case 13:
                int slot = 1;
                if (!costMode) slot++;
                for (; slot < 3; slot++) {
                }
                break;
            case 14:
                closeLibrary();
                break;
            case 15:
                openLibrary("/d12", true);
                // cellImage is loaded only once and is kept across later loads.
                if (cellImage == null) {
                    cellImage = new BitmapFont();
                    cellImage.load(readLibraryEntry(0, false), 0);
                    for (int i = 0; i < cellImage.paletteCount; i++) {
                        cellImage.preparePalette(i, 0, -1, -1);
                    }
                    cellImage.finishLoading();
                }
                closeLibrary();
                break;
            case 16:
                pushState(15);
                // canInput chooses between entering cell mode and starting a new level.
                if (confirmOnExit) {
                    initLevel();
                } else if (!confirmOnExit) {
                    startLevel();
                }
                dirtyMenu = false;
                setState(4);
                // Setting both paint flags to -1 makes the next drawn screen repaint its buffer
                // from scratch.
                contentDirty = -1;
                drawDirty = -1;
                gameMode = 0;
                pageStep = 0;
                break;
            default:
                break;
        }
        // Runs for every stage, including those with no case, so the progress count always moves
        // forward.
        frameCounter++;
    }

    /**
     * When contentDirty is -1, paints the background, then a text band centred on y 102 holding
     * string 254 + tipIndex, and clears the flag; afterwards it only copies the buffer and
     * redraws the progress bar at y 164. Example: one line of height 10 gives textHeight 17, a
     * white band at y 94 with height 22, and a dark fill at y 95 with height 20.
     */
    private static void drawSummary(Graphics g, int state) {
        if (contentDirty == -1) {
            drawHeader();
            String progressLabel = getLibraryString(254 + tipIndex);
            short[] dim = textFont.wrapText(progressLabel, 160);
            contentDirty = 0;
            int textHeight = dim[0] * (BitmapFont.lineHeight + 7);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.fillRect(0, 102 - textHeight / 2, 176, textHeight + 5);
            screenGraphics.setColor(0x5C0D07);
            screenGraphics.fillRect(0, 102 - textHeight / 2 + 1, 176, textHeight - 2 + 5);
            textFont.drawWrapped(screenGraphics, progressLabel, dim, 88, 102, 0, -1, 3);
        }
        g.drawImage(backgroundImage, 0, 0, 20);
        drawProgressBar(g, 164, frameCounter, state);
    }

    /**
     * Draws level selection over the board. Page step 1, in boardMode 0, sets up the title,
     * subtitle and layout, moves the cursor onto the current level's cell and goes on to step 2.
     * Step 2 blinks a marker on the current level's cell while the cursor is elsewhere. Key bit
     * 0x8000 in modes 0 and 1 resets the selection and redraws the text area and the board's
     * bottom row.
     */
    private static void drawLevelSelect(Graphics g) {
        if (clearedThisTurn == 0 || clearedThisTurn == 1) {
            drawSoftKeyBar();
        }
        switch (pageStep) {
            case 1:
                if (clearedThisTurn == 0) {
                    String name = getLibraryString(402 + cheatIndex);
                    startPage(1);
                    setDialogTitle(name);
                    setSubtitle(getLibraryString(62));
                    measureMenu();
                    setPanelLayout(5, 5);
                    pageStep = 2;
                    maxDepth = levelGrid[cheatIndex][0];
                    hintCounter = levelGrid[cheatIndex][1];
                }
                break;
            case 2:
                // Cell index is row * 8 + column, so a level at column 3, row 2 is cell 19; its
                // centre is 14 and 35 pixels past the cached cell offsets.
                int sel = levelGrid[cheatIndex][1] * 8 + levelGrid[cheatIndex][0];
                int cx = pathPixelY[sel] + 10 + 4;
                int cy = categoryLimits[sel] + 10 + 25;
                if (clearedThisTurn == 0 && hintCounter * 8 + maxDepth != sel) {
                    // tickCount / 2 % 2 switches the marker between frames 0 and 1 every two
                    // frames.
                    sharedSheets[12].drawAnimationFrame(g, 2, tickCount / 2 % 2, cx, cy, 0, 0, 0);
                }
                break;
            default:
                break;
        }
        if ((keyState & 0x8000) != 0 && (clearedThisTurn == 0 || clearedThisTurn == 1)) {
            resetLevelSelection();
            short[] dim;
            paintClipped(6, 192, (dim = textFont.wrapText(getLibraryString(67), 160))[1] * BitmapFont.charWidth, (dim[0] + 1) * BitmapFont.lineHeight);
            // Redraw the bottom row of the 8x8 board
            for (int i = 0; i < 8; i++) {
                int idx = 56 + i;
                int cx = pathPixelY[idx] + 10 + 4;
                int cy = categoryLimits[idx] + 10 + 25;
                int st = baseStats[idx];
                // The cell background is drawn from 10 pixels left of and above the centre, which
                // the sprite then uses.
                drawCellBackground(screenGraphics, idx, cx - 10, cy - 10);
                drawCellSprite(screenGraphics, st, cx, cy, false);
            }
        }
    }

    /**
     * In levelIndex 0, only the current level's cell counts as selected (index 19 gives column 3,
     * row 2); in any other mode every cell does.
     */
    private static boolean isCellSelected(int idx) {
        if (levelIndex == 0) {
            int col = idx % 8;
            return col == levelGrid[cheatIndex][0] && idx / 8 == levelGrid[cheatIndex][1];
        }
        return true;
    }

    /**
     * Returns level selection to page step 0, with level 0 and game mode 0.
     */
    private static void resetLevelSelection() {
        pageStep = 0;
        cheatIndex = 0;
        gameMode = 0;
    }

    // ===== Info, notice and award screens =====
    /*
     * Drives the menu, notice and award screens of a game canvas through static state shared by update
     * and paint methods. Update methods such as updateFrame, updateInfoScreen and processPendingAction read
     * keyState and counters, move the selection (infoSelection out of listItemCount items) and set contentDirty and
     * drawDirty. Paint methods then consume those flags: a nonzero contentDirty rebuilds panel content
     * into screenGraphics, and a nonzero drawDirty copies backgroundImage to the target. openMenu sets
     * the item count, mode and title that updateInfoScreen and paintInfoScreen later read, so it has to run
     * before them.
     */
    /**
     * Extends the MIDP Canvas and implements Runnable, but every member shown is static, so all these
     * methods share one set of globals.
     */











  /**
   * Picks the hint for menu items 0 to 5 from bit infoSelection of flagBits: with the bit set it looks
   * up string 156 + infoSelection, otherwise 143 + 2 * infoSelection, so item 3 gets 159 or 149. Item 0 with
   * its bit set looks up nothing, other infoSelection values do nothing, and activeSprite is cleared
   * first.
   */
  private static void showMenuHint() {
    activeSprite = null;
    switch (infoSelection) {
      case 0: {
        if ((flagBits & 1) != 0) {
          return;
        }
        getLibraryString(143);
        return;
      }
      case 1: {
        if ((flagBits & 2) != 0) {
          getLibraryString(156 + infoSelection);
          return;
        }
        getLibraryString(145);
        return;
      }
      case 2: {
        if ((flagBits & 4) != 0) {
          getLibraryString(156 + infoSelection);
          return;
        }
        getLibraryString(147);
        return;
      }
      case 3: {
        if ((flagBits & 8) != 0) {
          getLibraryString(156 + infoSelection);
          return;
        }
        getLibraryString(149);
        return;
      }
      case 4: {
        if ((flagBits & 16) != 0) {
          getLibraryString(156 + infoSelection);
          return;
        }
        getLibraryString(151);
        return;
      }
      case 5: {
        if ((flagBits & 32) != 0) {
          getLibraryString(156 + infoSelection);
          return;
        }
        getLibraryString(153);
      }
    }
  }

  /**
   * Each of seven categories, chosen by gameType 0 to 6, has its own counter (countdownLevel,
   * scoreAttackLevel to puzzleLevel, memoryLevel, figureLevel) and byte array. When the active category's
   * counter is 14, its bit is queued unless flagBits already has it, and its array is zeroed
   * either way. The lowest queued bit then becomes pendingAction: modeNoticeQueue = 6 gives pendingAction
   * 2 and leaves 4 queued.
   */
  private static void processPendingAction() {
    // Cleared first, so pendingAction stays 0 when nothing is queued and each new notice starts at
    // its first step.
    pendingAction = 0;
    confirmStep = 0;
    if (countdownLevel == 14 && gameType == 0) {
      if ((flagBits & 1) == 0) {
        modeNoticeQueue |= 1;
      }
      for (int k = 0; k < countdownDone.length; ++k) {
        countdownDone[k] = 0;
      }
    }
    if (scoreAttackLevel == 14 && gameType == 1) {
      if ((flagBits & 2) == 0) {
        modeNoticeQueue |= 2;
      }
      for (int k = 0; k < scoreAttackDone.length; ++k) {
        scoreAttackDone[k] = 0;
      }
    }
    if (clearOutLevel == 14 && gameType == 2) {
      if ((flagBits & 4) == 0) {
        modeNoticeQueue |= 4;
      }
      for (int k = 0; k < clearOutDone.length; ++k) {
        clearOutDone[k] = 0;
      }
    }
    if (collectorLevel == 14 && gameType == 3) {
      if ((flagBits & 8) == 0) {
        modeNoticeQueue |= 8;
      }
      for (int k = 0; k < collectorDone.length; ++k) {
        collectorDone[k] = 0;
      }
    }
    if (puzzleLevel == 14 && gameType == 4) {
      if ((flagBits & 16) == 0) {
        modeNoticeQueue |= 16;
      }
      for (int k = 0; k < puzzleDone.length; ++k) {
        puzzleDone[k] = 0;
      }
    }
    if (memoryLevel == 14 && gameType == 5) {
      if ((flagBits & 32) == 0) {
        modeNoticeQueue |= 32;
      }
      for (int k = 0; k < memoryDone.length; ++k) {
        memoryDone[k] = 0;
      }
    }
    if (figureLevel == 14 && gameType == 6) {
      if ((flagBits & 64) == 0) {
        modeNoticeQueue |= 64;
      }
      for (int k = 0; k < figureDone.length; ++k) {
        figureDone[k] = 0;
      }
    }
    // Take the lowest pending bit as the next action and mark it as seen.
    if (modeNoticeQueue != 0) {
      // Only bits 0 to 6 are checked, matching the seven categories above.
      for (int bit = 0; bit < 7; ++bit) {
        if ((modeNoticeQueue & 1 << bit) != 0) {
          pendingAction = 1 << bit;
          modeNoticeQueue &= ~(1 << bit);
          flagBits |= 1 << bit;
          return;
        }
      }
    }
    if (rewardIndex != -1) {
      // A pending menu item is used only when no bit is queued; item 0 becomes 65, and
      // paintSelection subtracts 65 to get it back.
      pendingAction = 65 + rewardIndex;
      rewardIndex = -1;
    }
  }

  /**
   * Tick 1 starts sound 14 and saves. From tick 10 on, a key either shows the next pending award
   * or, when none remain, leaves the screen through one of four exits. Separately, the first frame
   * that finds awards pending while idleCounter is 0 shows one without a key press.
   */
  private static void updateFrame() {
    ++stateTicks;
    if (activeSprite != null) {
      activeSprite.advanceFrame();
    }
    if (stateTicks == 1) {
      startSound(14);
      persistRecord(true);
    }
    // 16416 is 16384 + 32, so either key bit advances; resetting stateTicks to 0 below restarts
    // the ten-frame wait for each award.
    if (stateTicks >= 10 && (keyState & 16416) != 0) {
      releaseSound();
      if (countPendingAwards() > 0) {
        if (isSaving) {
          addExperience();
        }
        // The award is stored in the first free slot of achievedIds, and both redraw flags are set
        // so paintSelection shows it.
        shownAwardId = popPendingAward();
        for (int slot = 8; slot < achievedIds.length; ++slot) {
          if (achievedIds[slot] == 0) {
            achievedIds[slot] = (byte)shownAwardId;
            break;
          }
        }
        stateTicks = 0;
        drawDirty = -1;
        contentDirty = -1;
      } else {
        bonusPending = true;
        isSaving = true;
        if (isSaving) {
          addExperience();
        }
        shownAwardId = 0;
        // Exits in priority order: resetSession when isNoticePending returns true; else screen 2
        // with the levelEndMenu menu when hasSaveSlot is set; else, when the last level is
        // cleared, the ending text (type 4), whose end opens the credits (paged menu mode 3 with
        // title 7), as when no level is left to load; else updateOnPause.
        if (isNoticePending()) {
          resetSession();
        } else {
          if (hasSaveSlot) {
            setState(2);
            setMenu(levelEndMenu);
            return;
          }
          if (levelCompleted[levelCompleted.length - 1] == 1) {
            releaseSound();
            showHint = false;
            showHint = false;
            persistRecord(true);
            clearActors();
            isWon = true;
            initMode(4);
            return;
          }
          updateOnPause();
        }
      }
    }
    // idleCounter becomes nonzero, so this auto-show does not repeat until countPendingAwards
    // reaches 0 and resets it.
    if (idleCounter == 0 && countPendingAwards() > 0) {
      bonusPending = true;
      isSaving = true;
      if (isSaving) {
        addExperience();
      }
      shownAwardId = popPendingAward();
      for (int slot = 8; slot < achievedIds.length; ++slot) {
        if (achievedIds[slot] == 0) {
          achievedIds[slot] = (byte)shownAwardId;
          break;
        }
      }
      stateTicks = 0;
      drawDirty = -1;
      contentDirty = -1;
      ++idleCounter;
    } else if (countPendingAwards() == 0) {
      idleCounter = 0;
    }
    // The background copy is requested on every frame, whatever the branches above did.
    drawDirty = -1;
    if (dialogOpen && loadStep == 0) {
      dialogOpen = false;
    }
  }

  /**
   * With shownAwardId above 0 it shows that award: string 170 + (shownAwardId - 9) and frame
   * shownAwardId - 9 of sharedSheets[29], so 11 uses string 172 and frame 2. Otherwise it builds the
   * text for pendingAction and draws it, or for a menu item hands it to showDialog. Both panels
   * draw only when contentDirty is set; actors, caption string 386 and the level picker paint on every
   * call.
   */
  private static void paintSelection(Graphics graphics) {
    if (contentDirty != 0 && shownAwardId > 0) {
      contentDirty = 0;
      dialogOpen = false;
      drawHeader();
      drawOptionButtonIcon(screenGraphics, 102, 157, textFont, getLibraryString(12), textFont, new StringBuffer().append("\n\n\n\n").append(getLibraryString(170 + (shownAwardId - 9))).toString(), 166, 2, null, -1, false, 12, -1, -1);
      sharedSheets[29].drawFrame(screenGraphics, shownAwardId - 9, 88, 81, 0, 0, 0);
    } else if (contentDirty != 0) {
      dialogOpen = false;
      activeSprite = null;
      contentDirty = 0;
      drawHeader();
      String message = "";
      // Index of pendingAction in menuActions: the last match when there are duplicates, or -1
      // when it is absent.
      int actionIndex = -1;
      for (int k = 0; k < menuActions.length; ++k) {
        if (pendingAction == menuActions[k]) {
          actionIndex = k;
        }
      }
      // For menu-item actions, lastCellIndex values 7, 14, ... 56 map to strings 162 to 169, so 21
      // gives 164; any other value leaves the message empty.
      if (pendingAction >= 65) {
        if (lastCellIndex == 7) {
          message = getLibraryString(162);
        }
        if (lastCellIndex == 14) {
          message = getLibraryString(163);
        }
        if (lastCellIndex == 21) {
          message = getLibraryString(164);
        }
        if (lastCellIndex == 28) {
          message = getLibraryString(165);
        }
        if (lastCellIndex == 35) {
          message = getLibraryString(166);
        }
        if (lastCellIndex == 42) {
          message = getLibraryString(167);
        }
        if (lastCellIndex == 49) {
          message = getLibraryString(168);
        }
        if (lastCellIndex == 56) {
          message = getLibraryString(169);
        }
      }
      // First-step strings follow 144 + 2 * bit position, so action 8 (bit 3) shows 150. Action 64
      // has only a first step, string 155, and its message is empty on later steps.
      if (pendingAction == 1) {
        if (confirmStep == 0) {
          message = getLibraryString(144);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 2) {
        if (confirmStep == 0) {
          message = getLibraryString(146);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 4) {
        if (confirmStep == 0) {
          message = getLibraryString(148);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 8) {
        if (confirmStep == 0) {
          message = getLibraryString(150);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 16) {
        if (confirmStep == 0) {
          message = getLibraryString(152);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 32) {
        if (confirmStep == 0) {
          message = getLibraryString(154);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 64 && confirmStep == 0) {
        message = getLibraryString(155);
      }
      // Menu-item actions skip the first step and open the item dialog at once, with infoSelection =
      // pendingAction - 65; 67 gives item 2.
      if (pendingAction >= 65) {
        confirmStep = 1;
      }
      if (confirmStep == 0) {
        choiceMade = false;
        drawOptionButtonIcon(screenGraphics, 102, 157, textFont, getLibraryString(12), textFont, message, 166, 2, null, -1, false, 12, -1, -1);
      } else {
        dialogOpen = true;
        if (pendingAction >= 65) {
          infoSelection = pendingAction - 65;
          showDialog(message);
        }
      }
    }
    if (drawDirty != 0) {
      drawDirty = 0;
      graphics.drawImage(backgroundImage, 0, 0, 20);
    }
    paintActors(graphics);
    drawCaption(graphics, textFont, getLibraryString(386), 1);
    paintLevelPicker(graphics);
  }

  /**
   * Pushes the current state and opens screen 12 as a list: itemCount becomes listItemCount, titleId
   * becomes listTitleId, and selection starts at item 0. Both redraw flags are set, so the first
   * paint rebuilds the menu.
   */
  private static void openMenu(int mode, int itemCount, int titleId) {
    for (int k = 0; k < 6; ++k) {
      colorKinds[k] = k;
    }
    clearActors();
    pushCurrentState();
    drawDirty = -1;
    contentDirty = -1;
    setState(12);
    infoSelection = 0;
    listItemCount = itemCount;
    menuMode = mode;
    listTitleId = titleId;
    if (mode == 3) {
      // One page more than there are "*" separators in the help text.
      listItemCount = 1;
      // Help lines are library strings 430 to 607, and two "*" lines give three pages.
      // paintInfoScreen case 3 splits the pages over the same range, so the two loops have to agree.
      for (int k = 0; k < 178; ++k) {
        if (getLibraryString(430 + k).compareTo("*") == 0) {
          ++listItemCount;
        }
      }
    }
  }

  /**
   * Stepping back from item 0 wraps to listItemCount - 1, and stepping past the last item wraps to 0.
   * Mode 6 also jumps by five items. While cheatComplete is true, modes 2 and 4 record the selected
   * item in a bit set. Mask 32768 leaves the menu.
   */
  private static void updateInfoScreen() {
    drawDirty = -1;
    if ((keyState & 4112) != 0) {
      drawDirty = -1;
      contentDirty = -1;
      --infoSelection;
      if (infoSelection < 0) {
        infoSelection = listItemCount - 1;
      }
    }
    if ((keyState & 8256) != 0) {
      drawDirty = -1;
      contentDirty = -1;
      ++infoSelection;
      if (infoSelection >= listItemCount) {
        infoSelection = 0;
      }
    }
    if (menuMode == 6 && (keyState & 2304) != 0) {
      drawDirty = -1;
      contentDirty = -1;
      // The forward jump wraps by modulo: with 12 items, 9 + 5 = 14 becomes 2.
      infoSelection += 5;
      if (infoSelection >= listItemCount) {
        infoSelection %= listItemCount;
      }
    }
    if (menuMode == 6 && (keyState & 1028) != 0) {
      drawDirty = -1;
      contentDirty = -1;
      // The backward jump adds listItemCount once: with 12 items, 2 - 5 = -3 becomes 9.
      infoSelection -= 5;
      if (infoSelection < 0) {
        infoSelection = listItemCount + infoSelection;
      }
    }
    if (menuMode == 2 && cheatComplete) {
      cheatStep = 0;
      // earnedStars is a byte, so only items 0 to 7 can be recorded.
      earnedStars = (byte)(earnedStars | 1 << infoSelection);
      drawDirty = -1;
      contentDirty = -1;
    }
    if (menuMode == 4 && cheatComplete) {
      flagBits |= 1 << infoSelection;
      cheatStep = 0;
      drawDirty = -1;
      contentDirty = -1;
    }
    // After a win it resets the round and stack and goes to screen 2 with the mainMenu menu;
    // otherwise it pops to the previous state. isWon is cleared either way.
    if ((keyState & 32768) != 0) {
      if (isWon) {
        resetRoundState();
        resetStack();
        setMenu(mainMenu);
        gameType = 0;
        setState(2);
      } else {
        drawDirty = -1;
        contentDirty = -1;
        // Reading stateStack[stackTop - 1] needs stackTop of at least 1. It is read only for
        // modes 0, 2 and 7, and the values 4 and 22 skip resetLayerRange.
        if ((menuMode == 0 || menuMode == 2 || menuMode == 7) && stateStack[stackTop - 1] != 4 && stateStack[stackTop - 1] != 22) {
          resetLayerRange();
        }
        popScreen();
        // popScreen's setMenu may scroll the menu back and set contentDirty to 1 (the list only);
        // the whole screen is repainted, as leaving Options does.
        contentDirty = -1;
      }
      isWon = false;
    }
    if (menuMode == 0) {
      drawDirty = -1;
    }
    if (menuMode == 4 && activeSprite != null) {
      activeSprite.advanceFrame();
    }
    if (menuMode == 2) {
      removeDeadActors();
    }
  }

  /**
   * On contentDirty it rebuilds the panel: mode 0 refreshes listTitleId from the even entries of
   * helpTextIds, modes 1 and 3 draw a titled panel with a page counter, and then a painter chosen
   * by mode runs. On drawDirty it copies the background and adds the mode's overlay.
   */
  private static void paintInfoScreen(Graphics graphics) {
    if (contentDirty != 0) {
      choiceMade = false;
      if (menuMode == 2) {
        clearActors();
      }
      contentDirty = 0;
      activeSprite = null;
      drawHeader();
      if (menuMode == 0) {
        listTitleId = helpTextIds[infoSelection * 2];
      }
      if (menuMode == 1 || menuMode == 3) {
        // The style is saved and restored, so later text keeps the caller's style.
        int savedStyle = textFont.currentPalette;
        textFont.setPalette(0);
        drawPanelFull(screenGraphics, 37, 130, true, textFont, getLibraryString(listTitleId), true, true);
        if (listItemCount > 1) {
          // Shows the page counter 1 based; infoSelection 0 of 3 pages reads "1 / 3".
          textFont.drawString(screenGraphics, new StringBuffer().append(infoSelection + 1).append(" / ").append(listItemCount).toString(), 88, 177, 3);
          sharedSheets[11].drawFrame(screenGraphics, 4, 88, 177, 0, 0, 0);
        }
        textFont.setPalette(savedStyle);
      }
      drawKeys(screenGraphics, 64, 71);
      switch (menuMode) {
        case 0: {
          paintSubMenu(graphics);
          break;
        }
        case 1: {
          drawMenuLabels();
          break;
        }
        case 2: {
          showDialog(null);
          break;
        }
        case 3: {
          // The current page runs from the line after its "*" separator up to the next one.
          int firstLine = 0;
          int separators = 0;
          if (infoSelection != 0) {
            for (int line = 0; line < 178; ++line) {
              if (getLibraryString(430 + line).compareTo("*") == 0) {
                ++separators;
                if (separators == infoSelection) {
                  firstLine = line + 1;
                  break;
                }
              }
            }
          }
          int endLine = 178;
          for (int line = firstLine + 1; line < 178; ++line) {
            if (getLibraryString(430 + line).compareTo("*") == 0) {
              endLine = line;
              break;
            }
          }
          String text = "";
          for (int line = firstLine; line < endLine; ++line) {
            text = new StringBuffer().append(text).append(getLibraryString(430 + line)).toString();
            if (line == 1) {
              text = new StringBuffer().append(text).append(" ").append(appVersion).append(" ").toString();
            }
            if (line != endLine - 1) {
              text = new StringBuffer().append(text).append("\n").toString();
            }
          }
          // lineSpacing is left at 2 after this call.
          textFont.lineSpacing = 2;
          textFont.drawString(screenGraphics, text, 88, 102, 3);
          break;
        }
        case 4: {
          showMenuHint();
          break;
        }
        case 6: {
          drawTileHint();
          break;
        }
        case 7: {
          showStageDialog(null);
        }
      }
    }
    if (drawDirty != 0) {
      drawDirty = 0;
      graphics.drawImage(backgroundImage, 0, 0, 20);
      // Mode 0 with title 224 redraws the result panel over the fresh background, and mode 4
      // paints activeSprite when one is set.
      if (menuMode == 0 && listTitleId == 224) {
        drawResultPanel(graphics, false);
      }
      if (activeSprite != null && menuMode == 4) {
        activeSprite.paint(graphics);
      }
    }
    if (menuMode == 2) {
      paintActors(graphics);
    }
  }

  /**
   * When hasMoved (set at start-up) is true and bit infoSelection of
   * earnedStars, the picture bit a chapter's end records, is clear, it shows hint string 162 +
   * infoSelection and ignores message. Otherwise it shows the full entry: items 0 to 7 load a picture
   * from library file "/i" plus the index. Items above 7 for which hasAchievement(infoSelection + 1) is
   * true show frame infoSelection - 8 of sharedSheets[29] and a sparkle actor.
   */
  private static void showDialog(String message) {
    if ((earnedStars & 1 << infoSelection) == 0 && hasMoved) {
      String hint = getLibraryString(162 + infoSelection);
      int panelY = drawOptionButtonIcon(screenGraphics, 102, 157, textFont, getLibraryString(listTitleId), textFont, "\n\n\n\n\n\n\n", 166, 2, null, -1, false, 6, infoSelection + 1, listItemCount);
      textFont.wrapText(hint, 152);
      textFont.drawWrapped(screenGraphics, hint, BitmapFont.lineCounts, 88, 119, 0, -1, 3);
      if (hasAchievement(infoSelection + 1) && infoSelection > 7) {
        sharedSheets[29].drawFrame(screenGraphics, infoSelection - 8, 90, 79, 0, 0, 0);
        int[] bounds = new int[4];
        sharedSheets[29].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
        // The frame height is bounds[3] - bounds[1] shifted right by 8 bits; the sparkle sits half
        // that height above panelY, the value drawOptionButtonIcon returned.
        int height = bounds[3] - bounds[1] >> 8;
        AnimatedSprite sparkle;
        addActor(sparkle = new AnimatedSprite(0, 25, sharedSheets[13], 2, 88, panelY - (height >> 1), 8960));
        markActive(sparkle);
      } else {
        sharedSheets[16].drawFrame(screenGraphics, 0, 88, 62, 0, 0, 0);
      }
      System.gc();
    } else {
      // System.gc requests garbage collection around the picture load.
      clearActors();
      System.gc();
      BitmapFont picture = new BitmapFont();
      if (infoSelection <= 7) {
        openLibrary(new StringBuffer().append("/i").append(infoSelection).toString(), false);
        picture.load(readLibraryEntry(0, false), 0);
        closeLibrary();
      }
      int panelWidth;
      if (getScreen() == 12) {
        message = getLibraryString(162 + infoSelection);
        panelWidth = 166;
      } else {
        panelWidth = 150;
        infoSelection = -2;
        listItemCount = -1;
      }
      int panelY = drawOptionButtonIcon(screenGraphics, 102, 157, textFont, (getScreen() == 12) ? getLibraryString(listTitleId) : getLibraryString(12), textFont, "\n\n\n\n\n\n\n", panelWidth, 2, null, -1, false, 6, infoSelection + 1, listItemCount);
      textFont.wrapText(message, 152);
      textFont.drawWrapped(screenGraphics, message, BitmapFont.lineCounts, 88, 119, 0, -1, 3);
      if (infoSelection <= 7) {
        picture.drawFrame(screenGraphics, 0, 88, 62, 0, 0, 0);
      } else {
        sharedSheets[16].drawFrame(screenGraphics, 0, 88, 62, 0, 0, 0);
      }
      if (infoSelection <= 7) {
        int[] bounds = new int[4];
        if (infoSelection <= 7) {
          picture.getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
        } else {
          sharedSheets[16].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
        }
        int height = bounds[3] - bounds[1] >> 8;
        AnimatedSprite sparkle;
        addActor(sparkle = new AnimatedSprite(0, 25, sharedSheets[13], 2, 88, panelY - (height >> 1), 8960));
        markActive(sparkle);
      }
      if (hasAchievement(infoSelection + 1) && infoSelection > 7) {
        sharedSheets[29].drawFrame(screenGraphics, infoSelection - 8, 90, 79, 0, 0, 0);
        int[] bounds = new int[4];
        sharedSheets[29].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
        int height = bounds[3] - bounds[1] >> 8;
        AnimatedSprite sparkle;
        addActor(sparkle = new AnimatedSprite(0, 25, sharedSheets[13], 2, 88, panelY - (height >> 1), 8960));
        markActive(sparkle);
      }
      System.gc();
      resetKeys(2);
    }
  }

  /**
   * Draws the stage dialog for code unlockLevels[infoSelection]. The title string is 182 + 2 * (code /
   * 7), with one branch per block of seven: code 15 gives 181 + 2 + 3 = 186. Codes from 56 up
   * match no branch and keep message as passed in. When isLockedCode returns false, string 413 is
   * added on a new line; otherwise, on screen 12, string 82 and code % 7 are added, so code 15
   * ends in "1".
   */
  private static void showStageDialog(String message) {
    boolean open;
    if ((open = isLockedCode(unlockLevels[infoSelection])) == false) {
      byte code;
      if ((code = unlockLevels[infoSelection]) < 7) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 1))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 14) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 2))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 21) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 3))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 28) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 4))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 35) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 5))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 42) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 6))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 49) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 7))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 56) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 8))).append("\n").append(getLibraryString(413)).toString();
      }
      drawOptionButtonIcon(screenGraphics, 102, 157, textFont, getLibraryString(listTitleId), textFont, "\n\n\n\n\n\n\n", 166, 2, null, -1, false, 6, infoSelection + 1, listItemCount);
      textFont.wrapText(message, 152);
      textFont.drawWrapped(screenGraphics, message, BitmapFont.lineCounts, 88, 127, 0, -1, 3);
      sharedSheets[27].drawFrame(screenGraphics, 0, 88, 81, 0, 0, 0);
    }
    else {
      // This branch clears actors and ends with resetKeys(2).
      clearActors();
      System.gc();
      int panelWidth;
      if (getScreen() == 12) {
        byte code;
        if ((code = unlockLevels[infoSelection]) < 7) {
          message = getLibraryString(181 + (code / 7 + 1));
        } else if (code < 14) {
          message = getLibraryString(181 + (code / 7 + 2));
        } else if (code < 21) {
          message = getLibraryString(181 + (code / 7 + 3));
        } else if (code < 28) {
          message = getLibraryString(181 + (code / 7 + 4));
        } else if (code < 35) {
          message = getLibraryString(181 + (code / 7 + 5));
        } else if (code < 42) {
          message = getLibraryString(181 + (code / 7 + 6));
        } else if (code < 49) {
          message = getLibraryString(181 + (code / 7 + 7));
        } else if (code < 56) {
          message = getLibraryString(181 + (code / 7 + 8));
        }
        message = new StringBuffer().append(message).append(" ").append(getLibraryString(82)).append(" ").append(code % 7).toString();
        panelWidth = 166;
      } else {
        // Outside screen 12 the passed message is used, and the counter arguments become -1 and
        // -1, as in showDialog.
        panelWidth = 150;
        infoSelection = -2;
        listItemCount = -1;
      }
      drawOptionButtonIcon(screenGraphics, 102, 157, textFont, (getScreen() == 12) ? getLibraryString(listTitleId) : getLibraryString(12), textFont, "\n\n\n\n\n\n\n", panelWidth, 2, null, -1, false, 6, infoSelection + 1, listItemCount);
      textFont.wrapText(message, 152);
      textFont.drawWrapped(screenGraphics, message, BitmapFont.lineCounts, 88, 127, 0, -1, 3);
      sharedSheets[27].drawFrame(screenGraphics, infoSelection + 1, 88, 81, 0, 0, 0);
      System.gc();
      resetKeys(2);
    }
  }

  /**
   * On contentDirty it refreshes listTitleId from helpTextIds[infoSelection * 2] and redraws the sub-menu and
   * keys. It copies backgroundImage on every call, then draws the overlay for title 222 or the
   * result panel for 224.
   */
  private static void paintIntro(Graphics graphics) {
    if (contentDirty != 0) {
      contentDirty = 0;
      drawHeader();
      listTitleId = helpTextIds[infoSelection * 2];
      paintSubMenu(graphics);
      drawKeys(screenGraphics, 64, 71);
    }
    graphics.drawImage(backgroundImage, 0, 0, 20);
    if (listTitleId == 222) {
      paintOverlay(graphics, false);
    } else if (listTitleId == 224) {
      drawResultPanel(graphics, false);
    }
  }

  /**
   * The listed ids share one layout: string 33 in the frame, listTitleId in style 1 at the top, and
   * description helpTextIds[2 * infoSelection + 1] wrapped at 152 in style 0, so helpTextIds holds a
   * title and description pair per item. 224 draws the result panel, 240 and 242 draw a level
   * prompt, and other ids draw nothing.
   */
  private static void paintSubMenu(Graphics graphics) {
    switch (listTitleId) {
      case 222:
      case 223:
      case 232:
      case 234:
      case 236:
      case 245:
      case 388:
      case 390:
      case 392:
      case 394: {
        String description = getLibraryString(helpTextIds[2 * infoSelection + 1]);
        drawOptionButtonIcon(screenGraphics, 102, 314, textFont, getLibraryString(33), textFont, "", 152, 1, null, -1, false, 81, infoSelection + 1, listItemCount);
        textFont.setPalette(1);
        textFont.drawString(screenGraphics, getLibraryString(listTitleId), 88, 30, 3);
        // The style is left at 0 afterwards rather than restored.
        textFont.setPalette(0);
        textFont.wrapText(description, 152);
        textFont.drawWrapped(screenGraphics, description, BitmapFont.lineCounts, 88, 102, 0, -1, 3);
        break;
      }
      case 224: {
        drawResultPanel(graphics, true);
        break;
      }
      case 240: {
        drawLevelPrompt(241, 4, screenGraphics);
        break;
      }
      case 242: {
        drawLevelPrompt(243, 2, screenGraphics);
      }
    }
  }

    // ===== Level results, area and level select =====


    private static void drawResultPanel(Graphics graphics, boolean fullPage) {
        String title = "";
        int entry = helpTextIds[infoSelection * 2 + 1];
        int preview = 24;
        String body = "";
        switch (entry) {
            case 205:
                title = getLibraryString(listTitleId);
                body = new StringBuffer().append("").append(getLibraryString(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getLibraryString(206)).toString();
                preview = 0x18 | 0x80000;
                break;
            case 208:
                title = getLibraryString(listTitleId);
                body = new StringBuffer().append("").append(getLibraryString(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getLibraryString(209)).toString();
                preview = -2;
                break;
            case 210:
                title = getLibraryString(listTitleId);
                body = new StringBuffer().append("").append(getLibraryString(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getLibraryString(211)).append("\n").append(getLibraryString(212)).toString();
                preview = 4120;
                break;
            case 213:
                title = getLibraryString(listTitleId);
                body = new StringBuffer().append("").append(getLibraryString(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getLibraryString(214)).append("\n").append(getLibraryString(215)).toString();
                preview = 3864;
                break;
            case 216:
                title = getLibraryString(listTitleId);
                body = new StringBuffer().append("").append(getLibraryString(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getLibraryString(217)).append("\n").append(getLibraryString(218)).toString();
                preview = 16408;
                break;
            case 219:
                title = getLibraryString(listTitleId);
                body = new StringBuffer().append("").append(getLibraryString(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getLibraryString(220)).append("\n").append(getLibraryString(221)).toString();
                preview = 0x18 | 0x10000;
                break;
            case 238:
                title = getLibraryString(238);
                body = new StringBuffer().append("").append(getLibraryString(239)).toString();
                preview = 29;
                break;
            case 245:
                title = getLibraryString(245);
                body = new StringBuffer().append("").append(getLibraryString(246)).toString();
                preview = 0;
                break;
            default:
                break;
        }
        if (fullPage) {
            drawOptionButtonIcon(screenGraphics, 102, 314, textFont, getLibraryString(33), textFont, "", 152, 1, null, -1, false, 81, infoSelection + 1, listItemCount);
            textFont.setPalette(1);
            textFont.drawString(screenGraphics, title, 88, 30, 3);
            textFont.setPalette(0);
            textFont.wrapText(body, 152);
            textFont.drawWrapped(screenGraphics, body, BitmapFont.lineCounts, 88, 124, 0, -1, 3);
            return;
        }
        if (preview == -1) {
            return;
        }
        if (preview == -2) {
            return;
        }
        if (preview == 0) {
            sharedSheets[28].drawFrame(graphics, 66, 88, 75, 0, 0, 0);
            return;
        }
        drawCellSprite(graphics, preview, 88, 57, false);
        drawCellOverlay(graphics, preview, 88, 57);
    }

    private static void drawLevelPrompt(int textId, int animation, Graphics graphics) {
        ringCellCount = 0;
        getLibraryString(listTitleId);
        String body = getLibraryString(textId);
        drawOptionButtonIcon(screenGraphics, 102, 314, textFont, getLibraryString(33), textFont, "", 152, 1, null, -1, false, 81, infoSelection + 1, listItemCount);
        textFont.setPalette(1);
        textFont.drawString(screenGraphics, getLibraryString(listTitleId), 88, 30, 3);
        textFont.setPalette(0);
        textFont.wrapText(body, 152);
        // some pages leave extra room above the text
        int offset = 0;
        if (textId == 247) {
            offset = 26;
        } else if (textId == 243) {
            offset = 26;
        } else if (textId == 241) {
            offset = 26;
        } else if (textId == 244) {
            offset = 34;
        }
        textFont.drawWrapped(screenGraphics, body, BitmapFont.lineCounts, 88, 102 + offset, 0, -1, 3);
        sharedSheets[28].drawAnimationFrame(graphics, animation, tickCount % sharedSheets[28].getFrameCount(animation), 88, 63, 0, 0, 0);
        contentDirty = -1;
        overlayState = -1;
    }

    private static void startNextLevel() {
        for (int index = 0; index < levelStats.length; index++) {
            levelStats[index] = 0;
        }
        selectedChapter = -1;
        flipBoard = true;
        areaFirstLevel = selectedArea * 7;
        areaEndLevel = areaFirstLevel + 7;
        // pick the first unfinished level of the area, or simply the next one
        if (levelCompleted[areaEndLevel - 1] == 0) {
            stageIndex = areaEndLevel - 1;
            for (int level = areaFirstLevel; level < areaEndLevel; level++) {
                if (levelCompleted[level] == 0) {
                    stageIndex = level;
                    break;
                }
            }
        } else {
            stageIndex++;
        }
        nextLevelNumber = stageIndex + 1;
        overlayState = -1;
        contentDirty = -1;
        cursorCol = 8;
        levelNumber = stageIndex % 7;
        levelTime = 0;
        boardOriginX = 0;
        boardOriginY = 0;
        gameType = 8;
        loadLevel();
        setState(4);
        showingEnding = true;
        startLevel();
        choiceMade = false;
    }

    /**
     * Results are recorded while it is 0; only the cheat writes it, with 0.
     */
    private static int playMode;

    private static boolean recordLevelResult() {
        unlockedArea = -1;
        rewardIndex = -1;
        bonusIndex = -1;
        achievementIndex = -1;
        achievementIndex = -1;
        if (playMode == 0) {
            if (earnedGrade > levelGrades[stageIndex]) {
                levelGrades[stageIndex] = earnedGrade;
            }
            if (allFilled && levelCompleted[stageIndex] == 0) {
                levelCompleted[stageIndex] = 1;
                rankScores[stageIndex] = levelTime;
                levelMaxGroups[stageIndex] = maxGroupsThisLevel;
                levelMaxCombo[stageIndex] = maxComboThisLevel;
                int completed = 0;
                for (int level = areaFirstLevel; level < areaEndLevel; level++) {
                    if (levelCompleted[level] == 1) {
                        completed++;
                    }
                }
                if (completed % 7 == 0) {
                    progressPoints += 8;
                    if (achievedIds[activeChapter] == 0) {
                        achievedIds[activeChapter] = 1;
                    } else {
                        hasAudio = true;
                    }
                    rewardIndex = progressPoints / 4 - 1;
                    if (saveData[rewardIndex] == 0) {
                        saveData[rewardIndex] = 1;
                    }
                }
                if (completed == 7) {
                    if (selectedArea < 7) {
                        unlockedArea = (progressPoints - 1) / 7;
                    } else {
                        achievementIndex = 7;
                        allAreasCleared = true;
                    }
                    switch (rewardIndex) {
                        case 2:
                            achievementIndex = 0;
                            break;
                        case 4:
                            achievementIndex = 1;
                            break;
                        case 6:
                            achievementIndex = 2;
                            break;
                        case 8:
                            achievementIndex = 3;
                            break;
                        case 10:
                            achievementIndex = 4;
                            break;
                        case 12:
                            achievementIndex = 5;
                            break;
                        case 14:
                            achievementIndex = 6;
                            break;
                        default:
                            break;
                    }
                }
            } else if (allFilled && levelCompleted[stageIndex] == 1 && stageIndex == areaEndLevel - 1 && stageIndex != 55) {
                selectedArea = activeChapter + 1;
                if (selectedArea >= 8) {
                    selectedArea = 7;
                }
            }
        }
        if (progressPoints > 56) {
            progressPoints = 56;
        }
        if (achievementIndex != -1) {
            earnedStars |= 1 << achievementIndex;
        }
        return false;
    }

    private static void finishLevelResult() {
        if (rewardIndex == -1 && bonusIndex == -1 && achievementIndex == -1 && unlockedArea == -1 && !allFilled && !allAreasCleared) {
            leaveResult();
            return;
        }
        overlayState = -1;
        contentDirty = -1;
        if (!allAreasCleared) {
            if (activeChapter < 7) {
                setState(18);
                return;
            }
            leaveResult();
        }
    }

    private static void prepareAreaScreen() {
        drawHeader();
        drawScreenBorder();
        if (isAreaUnlocked(selectedArea)) {
            drawKeys(screenGraphics, 64, 65);
        } else {
            drawKeys(screenGraphics, 64, 71);
        }
        hudFont.setPalette(1);
        hudFont.drawString(screenGraphics, getLibraryString(409), 88, 22, 17);
        hudFont.setPalette(0);
    }

    private static void prepareLevelScreen() {
        drawHeader();
        drawScreenBorder();
        if (levelCompleted[stageIndex] != 1 && !allUnlocked()) {
            drawKeys(screenGraphics, 64, 71);
            return;
        }
        drawKeys(screenGraphics, 64, 65);
    }

    private static void drawAreaName(Graphics graphics) {
        textFont.measure(getLibraryString(181 + 2 * selectedArea));
        String subtitle = getLibraryString(181 + 2 * selectedArea + 1);
        int savedStyle = textFont.currentPalette;
        textFont.setPalette(1);
        textFont.drawString(graphics, subtitle, 88, 149, 17);
        textFont.setPalette(savedStyle);
    }

    private static void paintAreaSelect(Graphics graphics) {
        if (contentDirty != 0) {
            contentDirty = 0;
            prepareAreaScreen();
        }
        drawPanelBackground(screenGraphics, 135, 40);
        graphics.drawImage(backgroundImage, 0, 0, 20);
        if (isAreaUnlocked(selectedArea)) {
            areaIcons.drawFrame(graphics, selectedArea, 88, 102, 0, 0, 0);
        } else {
            areaIcons.drawFrame(graphics, 8, 88, 102, 0, 0, 0);
        }
        arrowSprite.drawAnimationFrame(graphics, 1, tickCount % 8, 88, 236, 0, 0, 0);
        drawAreaName(graphics);
    }

    private static void loadMenuStep() {
        switch (stage) {
            case 0:
                {
                    beginLoading();
                    showLoading("", false);
                    break;
                }
            case 1:
                persistRecord(true);
                break;
            case 3:
                if (arrowSprite == null) {
                    arrowSprite = new BitmapFont();
                    arrowSprite.load(readLibraryEntry(4, false), 0);
                    arrowSprite.preparePalette(0, 0, -1, -1);
                    arrowSprite.finishLoading();
                }
                break;
            case 4:
                if (areaIcons == null) {
                    areaIcons = new BitmapFont();
                    areaIcons.load(readLibraryEntry(6, false), 0);
                }
                loadCommonSprites();
                break;
            case 5:
                if (returnToLevel) {
                    leaveLevelSelect();
                    initAreaMap();
                    returnToLevel = false;
                } else {
                    enterAreaSelect();
                }
                contentDirty = -1;
                overlayState = -1;
                break;
            default:
                break;
        }
        frameCounter++;
    }

    private static void unloadMenu() {
        if (arrowSprite != null) {
            arrowSprite.release();
            arrowSprite = null;
        }
        if (areaIcons != null) {
            areaIcons.release();
            areaIcons = null;
        }
        System.gc();
    }

    private static void continueLoading() {
        loadMenuStep();
    }

    private static void releaseAndLoad() {
        if (sharedSheets[2] != null) {
            sharedSheets[2].release();
            sharedSheets[2] = null;
        }
        if (sprites != null && sprites[1] != null) {
            sprites[1].release();
            sprites[1] = null;
        }
        do {
            loadNextPart();
        } while (animFrame < 3);
    }

    private static void paintTip(Graphics graphics, int frame) {
        if (contentDirty == -1) {
            String tip = getLibraryString(254 + tipIndex);
            short[] lines = textFont.wrapText(tip, 160);
            drawHeader();
            contentDirty = 0;
            // framed box sized to the wrapped tip text
            int boxHeight = lines[0] * (BitmapFont.lineHeight + 7);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 102 - boxHeight / 2, 176, boxHeight + 5);
            screenGraphics.setColor(6032647);
            screenGraphics.fillRect(0, 102 - boxHeight / 2 + 1, 176, boxHeight - 2 + 5);
            textFont.drawWrapped(screenGraphics, tip, lines, 88, 102, 0, -1, 3);
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        drawProgressBar(graphics, 164, frameCounter, frame);
    }

    private static void enterAreaSelect() {
        if (progressPoints <= 0) {
            progressPoints = 4;
            saveData[0] = 1;
        }
        selectedArea = (progressPoints - 1) / 7;
        if (levelCompleted[selectedArea * 7] == 0 && selectedArea > 0) {
            selectedArea--;
        }
        activeChapter = selectedArea;
        mapPage = areaMapPages[activeChapter];
        initAreaMap();
        mapScrolling = false;
        lastCellIndex = 0;
        moveDirection = 0;
        mapX = areaMapX[activeChapter];
        mapY = areaMapY[activeChapter];
        mapSpeedX = 0;
        mapSpeedY = 0;
        slideOffset = 0;
        slideSpeed = 0;
        resetMapAnimation();
        sharedSheets[13].setPalette(1);
        flagAj = false;
        setState(15);
    }

    private static void updateAreaSelect() {
        // move the map position towards the selected area, first along x, then along y
        if (mapX != areaMapX[selectedArea] && !mapScrolling) {
            if (mapSpeedX > 0) {
                if (mapX < areaMapX[selectedArea]) {
                    if (mapX + mapSpeedX < areaMapX[selectedArea]) {
                        mapX += mapSpeedX;
                    } else {
                        mapX = areaMapX[selectedArea];
                    }
                }
            } else if (mapX > areaMapX[selectedArea]) {
                if (mapX + mapSpeedX > areaMapX[selectedArea]) {
                    mapX += mapSpeedX;
                } else {
                    mapX = areaMapX[selectedArea];
                }
            }
        } else if (mapX == areaMapX[selectedArea] && mapY != areaMapY[selectedArea] && !mapScrolling) {
            if (mapSpeedY > 0) {
                if (mapY < areaMapY[selectedArea]) {
                    if (mapY + mapSpeedY < areaMapY[selectedArea]) {
                        mapY += mapSpeedY;
                    } else {
                        mapY = areaMapY[selectedArea];
                    }
                }
            } else if (mapY > areaMapY[selectedArea]) {
                if (mapY + mapSpeedY > areaMapY[selectedArea]) {
                    mapY += mapSpeedY;
                } else {
                    mapY = areaMapY[selectedArea];
                }
            }
            if (mapY == areaMapY[selectedArea]) {
                slideOffset = -slideOffset;
            }
        }
        if (mapScrolling) {
            if (slideSpeed < 0 && slideOffset > -176) {
                slideOffset += slideSpeed;
            }
            if (slideSpeed > 0 && slideOffset < 176) {
                slideOffset += slideSpeed;
            }
        } else if (slideOffset != 0 && mapX == areaMapX[selectedArea] && mapY == areaMapY[selectedArea]) {
            slideOffset += slideSpeed;
        }
        if ((keyState & 0x8000) != 0) {
            unloadMenu();
            leaveAreaMap();
            setState(2);
            cursorCol = 0;
            dirtyMenu = false;
            setMenu(mainMenu);
            animFrame = 0;
            frameCounter = 0;
            inMenu = true;
            partialRedraw = false;
            isLapMode = false;
            selectedArea = selectedLevel;
            activeChapter = selectedLevel;
            contentDirty = -1;
            overlayState = -1;
        }
        moveDirection = 0;
        if ((keyState & 0x1010) != 0) {
            moveDirection = 4112;
        }
        if ((keyState & 0x2040) != 0) {
            moveDirection = 8256;
        }
        if (moveDirection == 4112) {
            contentDirty = -1;
            overlayState = -1;
            selectedArea--;
            if (selectedArea < 0) {
                selectedArea = 7;
            }
        }
        if (moveDirection == 8256) {
            contentDirty = -1;
            overlayState = -1;
            selectedArea++;
            if (selectedArea >= 8) {
                selectedArea = 0;
            }
        }
        if ((keyState & 0x14020) != 0 && isAreaUnlocked(selectedArea)) {
            showLoading("", true);
            if (sharedSheets[27] == null) {
                sharedSheets[27] = new BitmapFont();
                sharedSheets[27].load(readLibraryEntry(10, false), 0);
            }
            loadCommonSprites();
            clearKeys();
            activeChapter = selectedArea;
            contentDirty = -1;
            overlayState = -1;
            areaFirstLevel = selectedArea * 7;
            areaEndLevel = areaFirstLevel + 7;
            stageIndex = areaFirstLevel;
            setState(42);
        }
        if (activeChapter != selectedArea && areaMapPages[activeChapter] != areaMapPages[selectedArea]) {
            mapScrolling = true;
            fromPage = areaMapPages[activeChapter];
            toPage = areaMapPages[selectedArea];
            stepPageTransition();
            mapSpeedX = areaMapX[selectedArea] - mapX >> 1;
            mapSpeedY = areaMapY[selectedArea] - mapY >> 1;
            if (mapSpeedX < 0) {
                mapSpeedX = -20;
            } else {
                mapSpeedX = 20;
            }
            if (mapSpeedY < 0) {
                mapSpeedY = -20;
            } else {
                mapSpeedY = 20;
            }
            if (moveDirection == 8256) {
                slideSpeed = 60;
            } else {
                slideSpeed = -60;
            }
        }
        if (cheatComplete) {
            for (int index = 0; index < 6; index++) {
                kindUsage[index] = 4990;
            }
            cheatStep = 0;
            overlayState = -1;
            contentDirty = -1;
            int lastUnlocked = 0;
            for (int area = 0; area < 8; area++) {
                if (isAreaUnlocked(area)) {
                    lastUnlocked = area;
                }
            }
            // complete every level up to and including the next locked area
            if (++lastUnlocked < 8) {
                for (int level = 0; level < lastUnlocked * 7; level++) {
                    playMode = 0;
                    stageIndex = level;
                    allFilled = true;
                    areaFirstLevel = level - level % 7;
                    areaEndLevel = areaFirstLevel + 7;
                    earnedGrade = 0;
                    recordLevelResult();
                }
            }
            allAreasCleared = false;
            persistRecord(true);
        }
    }

    private static void drawAreaNameTop(Graphics graphics) {
        textFont.measure(getLibraryString(181 + 2 * selectedArea));
        String subtitle = getLibraryString(181 + 2 * selectedArea + 1);
        int savedStyle = textFont.currentPalette;
        textFont.setPalette(1);
        textFont.drawString(graphics, subtitle, 88, 2, 17);
        textFont.setPalette(savedStyle);
    }

    private static void paintLevelSelect(Graphics graphics) {
        if (contentDirty != 0) {
            contentDirty = 0;
            prepareLevelScreen();
        }
        drawPanelBackground(screenGraphics, 15, 130);
        graphics.drawImage(backgroundImage, 0, 0, 20);
        for (int index = 0; index < unlockLevels.length; index++) {
            if (unlockLevels[index] == stageIndex + 1) {
                if (isLockedCode(unlockLevels[index])) {
                    sharedSheets[27].drawFrame(graphics, index + 1, 88, 35, 0, 0, 0);
                } else {
                    sharedSheets[27].drawFrame(graphics, 0, 88, 35, 0, 0, 0);
                }
            }
        }
        textFont.drawString(graphics, getLibraryString(410), 10, 65, 20);
        textFont.drawString(graphics, formatTime(rankScores[stageIndex]), 166, 65, 24);
        textFont.drawString(graphics, getLibraryString(91), 10, 80, 20);
        textFont.drawString(graphics, new StringBuffer().append("").append(levelMaxGroups[stageIndex]).toString(), 166, 80, 24);
        textFont.drawString(graphics, getLibraryString(92), 10, 95, 20);
        textFont.drawString(graphics, new StringBuffer().append("").append(levelMaxCombo[stageIndex]).toString(), 166, 95, 24);
        drawAreaNameTop(graphics);
        arrowSprite.drawAnimationFrame(graphics, 1, tickCount % 8, 88, 251, 0, 0, 0);
        int savedStyle = textFont.currentPalette;
        if (levelCompleted[stageIndex] != 1 && !allUnlocked()) {
            if (stageIndex < 55 && levelCompleted[stageIndex + 1] != 1 && levelCompleted[stageIndex - 1] == 1 && stageIndex % 7 == 0 || allUnlocked()) {
                sharedSheets[9].drawFrame(graphics, 1, 88, 120, 0, 0, 0);
            } else {
                sharedSheets[9].drawFrame(graphics, 3, 88, 120, 0, 0, 0);
                textFont.setPalette(1);
                textFont.drawString(graphics, getLibraryString(281), 88, 149, 17);
            }
        } else {
            sharedSheets[9].drawFrame(graphics, 1, 88, 120, 0, 0, 0);
        }
        largeFont.setPalette(3);
        largeFont.drawString(graphics, getLibraryString(408), 88, 115, 17);
        textFont.setPalette(savedStyle);
        textFont.drawString(graphics, new StringBuffer().append(getLibraryString(82)).append(" ").append(stageIndex - areaFirstLevel + 1).toString(), 88, 164, 17);
    }

    private static void updateLevelSelect() {
        moveDirection = 0;
        if ((keyState & 0x1010) != 0) {
            moveDirection = 4112;
        }
        if ((keyState & 0x2040) != 0) {
            moveDirection = 8256;
        }
        if (moveDirection == 4112) {
            stageIndex--;
            if (stageIndex < areaFirstLevel) {
                stageIndex = areaEndLevel - 1;
            }
            contentDirty = -1;
            overlayState = -1;
        }
        if (moveDirection == 8256) {
            stageIndex++;
            if (stageIndex > areaEndLevel - 1) {
                stageIndex = areaFirstLevel;
            }
            contentDirty = -1;
            overlayState = -1;
        }
        if ((keyState & 0x8000) != 0) {
            animFrame = 0;
            frameCounter = 0;
            inMenu = true;
            partialRedraw = false;
            contentDirty = -1;
            overlayState = -1;
            leaveLevelSelect();
        }
        if ((keyState & 0x14020) != 0
                && (levelCompleted[stageIndex] == 1 || allUnlocked() || stageIndex < 55 && levelCompleted[stageIndex + 1] != 1 && levelCompleted[stageIndex - 1] == 1 && stageIndex % 7 == 0)) {
            levelPicked = true;
            clearKeys();
            contentDirty = -1;
            overlayState = -1;
            tipIndex = randomBelow(8);
            frameCounter = 0;
            setState(41);
        }
    }

    private static void reloadLevel() {
        overlayState = -1;
        contentDirty = -1;
        cursorCol = 8;
        levelNumber = stageIndex % 7;
        levelTime = 0;
        boardOriginX = 0;
        loadLevel();
        setState(4);
        showingEnding = false;
        startLevel();
        choiceMade = false;
    }

    private static void stepPageTransition() {
        overlayState = -1;
        if (inMenu) {
            contentDirty = -1;
        }
        boolean turnPage = false;
        if (mapPage == fromPage) {
            if (lastCellIndex == paletteColors.length - 1) {
                turnPage = true;
            } else {
                lastCellIndex++;
            }
        } else if (mapPage != toPage) {
            turnPage = true;
        } else {
            lastCellIndex--;
            if (lastCellIndex == 0) {
                mapScrolling = false;
                activeChapter = selectedArea;
            }
        }
        if (turnPage) {
            if (fromPage < toPage) {
                mapPage = (mapPage + 1) % 2;
                return;
            }
            mapPage--;
            if (mapPage < 0) {
                mapPage = 1;
            }
        }
    }

    private static void updateMarker() {
        overlayState = -1;
        if (markerX == boardWidth && markerY == boardHeight) {
            activeChapter = selectedArea;
            setSubState(0);
            setState(21);
        }
        if (Math.abs(markerX - boardWidth) > Math.abs(cellsWide)) {
            markerX += cellsWide;
        } else {
            markerX = boardWidth;
        }
        if (Math.abs(markerY - boardHeight) > Math.abs(gameSubState)) {
            markerY += gameSubState;
            return;
        }
        markerY = boardHeight;
    }

    private static boolean isAreaUnlocked(int area) {
        if (area * 7 < progressPoints && levelCompleted[area * 7] == 1 || allUnlocked()) {
            return true;
        }
        return false;
    }

    private static void leaveResult() {
        // the first level and every seventh level number show a story page first
        if (nextLevelNumber == 1 && !completed || nextLevelNumber == 7 || nextLevelNumber == 14 || nextLevelNumber == 21 || nextLevelNumber == 28 || nextLevelNumber == 35 || nextLevelNumber == 42 || nextLevelNumber == 49) {
            selectedArea = reachedChapter();
            activeChapter = selectedArea;
            setSubState(0);
            setState(21);
            firstItem = 0;
            menuMaxWidth = 0;
        } else {
            selectedArea = reachedChapter();
            activeChapter = selectedArea;
            startNextLevel();
        }
        saveProgress();
    }

    // ===== Chapter screen and game tick =====


    private static void refreshState() {
        drawDirty = -1;
        if (stage == 0) {
            startSound(14);
        }
        if ((keyState & 0x4020) != 0) {
            releaseSound();
            clearActors();
            finishLevelResult();
        }
        removeDeadActors();
    }

    private static void drawScreen(Graphics graphics) {
        if (contentDirty != 0) {
            clearActors();
            contentDirty = 0;
            textFont.currentPalette = 0;
            drawHeader();
            String text = getLibraryString(22);
            if (unlockedArea != -1) {
                resetLayerRange();
                text = new StringBuffer().append("\u0001\u0002").append(getLibraryString(201)).append('\u0001').append('\u00ff').append(getLibraryString(181 + 2 * unlockedArea)).toString();
            } else if (rewardIndex != -1) {
                text = new StringBuffer().append("\u0001\u0002").append(getLibraryString(199)).append('\u0001').append('\u00ff').append(getLibraryString(rewardIndex)).toString();
            }
            int filled = 0;
            for (int cell = mapPage; cell < lastCellIndex; cell++) {
                if (levelCompleted[cell] == 1) {
                    filled++;
                }
            }
            if (levelCompleted[stageIndex] == 1 && storyActive && bonusTimer == 1 || filled % 7 == 0) {
                String title = getLibraryString(13);
                String message = new StringBuffer().append("\n").append(getLibraryString(421)).toString();
                short[] lines = textFont.wrapText(message, 150);
                int panelHeight = (lines[0] - 1) * BitmapFont.lineHeight;
                drawPanelFull(screenGraphics, 82 - (panelHeight >> 1), 58 + panelHeight, true, textFont, title, true, true);
                textFont.currentPalette = 2;
                textFont.drawWrapped(screenGraphics, message, textFont.wrapText(message, 150), 88, 86, 0, -1, 17);
            }
            int boundsHeight = boardBounds[3] - boardBounds[1] >> 8;
            AnimatedSprite sprite;
            addActor(sprite = new AnimatedSprite(0, 25, sharedSheets[13], 2, 88, 39 - (boundsHeight >> 1), 8960));
            markActive(sprite);
        }
        if (drawDirty != 0) {
            drawDirty = 0;
            graphics.drawImage(backgroundImage, 0, 0, 20);
            int oldAlign = textFont.currentPalette;
            textFont.setPalette(1);
            if (state != 21 && state != 41) {
                drawCaption(graphics, textFont, getLibraryString(386), 1);
            }
            textFont.setPalette(oldAlign);
        }
        paintActors(graphics);
    }

    private static boolean allUnlocked() {
        return allUnlockedFlag != 0;
    }

    private static void setAllUnlocked(byte volume) {
        allUnlockedFlag = volume;
    }

    private static int reachedChapter() {
        int count = 0;
        for (int i = 0; i < levelCompleted.length; i++) {
            if (levelCompleted[i] == 1) {
                count++;
                continue;
            }
            break;
        }
        return count / 7;
    }

    private static void setScreenMode(int mode) {
        boardMode = mode;
    }

    private static void updateTimers() {
        if (gameType == 0) {
            allFilled = true;
            for (int i = 0; i < 5; i++) {
                if (lifeCounters[i] > 1) {
                    lifeCounters[i] -= 1;
                }
                if (lifeCounters[i] == 0) {
                    allFilled = false;
                }
            }
        }
        updateScore();
    }

    private static boolean canAutoSave() {
        if (state != 4) {
            return false;
        }
        if (isPopupShown()) {
            return true;
        }
        if (boardMode != 36 && (boardMode != 35 || !allFilled) && boardMode != 17 && boardMode != 21 && boardMode != 22 && boardMode != 8) {
            return true;
        }
        return false;
    }

    private static boolean trySave() {
        if (!canAutoSave()) {
            if (isPopupShown()) {
                for (int i = 0; i < 64; i++) {
                    cellDrawType[i] = -1;
                }
            }
            return false;
        }
        releaseSound();
        System.gc();
        for (int i = 1; i <= pauseMenu.length - 3; i++) {
            int piece = pauseMenu[i] & ~0x30000;
            if (piece == 36) {
                if (boardMode == 46 || boardMode == 6) {
                    pauseMenu[i] |= 0x10000;
                } else {
                    pauseMenu[i] &= ~0x10000;
                }
            }
            if (piece == 37) {
                if (gameActive) {
                    pauseMenu[i] |= 0x20000;
                } else {
                    pauseMenu[i] &= ~0x20000;
                }
            }
        }
        releaseSound();
        pushCurrentState();
        setMenu(pauseMenu, 1);
        setState(5);
        if (!dirtyMenu) {
            drawBoard(screenGraphics);
            paintActors(screenGraphics);
        }
        return true;
    }

    private static void tickGame() {
        if (quitRequested) {
            resetKeys(0);
            drawDirty = -1;
            contentDirty = -1;

            for (int i = 0; i < 64; i++) {
                cellDirty[i] = 2;
            }

            if (effectPending) {
                effectCount++;
                showEffectMessage();
                boardMode = 4;
            } else {
                startPage(promptDialogType);

                if (promptDialogType == 2) {
                    setMenuItems(menuBackup);
                } else {
                    setDialogTitle(firstLine);
                }

                setSubtitle(secondLine);
                measureMenu();
                setListOffset(28);
                setPanelLayout(5, 5);
                isScrolling = false;
            }

            quitRequested = false;
        }

        if (allFilled && chainCount < 0) {
            chainCount = 0;
            checkAchievements();
        }

        checkAchievements();

        if (blinkTimer > 0) {
            blinkTimer -= 1;
        }

        if (!dirtyMenu) {
            removeDeadActors();
        }

        if (comboMeter <= 0 && hasMerged && (boardMode == 0 || boardMode == 1)) {
            for (int i = 0; i < 64; i++) {
                cellHasItem[i] = cellLinked[i];
            }

            setScreenMode(2);
            stateTicks = 0;
            hasMerged = false;
        }

        updateTimers();

        if (clearCounter >= 0) {
            clearCounter -= 1;
        }

        if ((keyState & 0x10000) != 0 && boardMode == 23 && getScreen() != 21) {
            if (completed) {
                resetStack();
                setState(2);
                dirtyMenu = false;
                gameType = 0;
                completed = false;
                setMenu(mainMenu);
            } else {
                dirtyMenu = false;
                hasAudio = false;
                gameType = 7;
                currentLevel = packedBytes[gameType];
                resetSelection();
            }
        } else if ((keyState & 0x4000) == 0 && (keyState & 0x20) == 0 || !completed) {
            if ((keyState & 0x4000) == 0 && (keyState & 0x20) == 0 || boardMode != 23 || getScreen() == 21) {
                if (((keysHeld & 0x10000) != 0 || clearCounter == 0) && trySave()) {
                    return;
                }
            } else {
                dirtyMenu = false;
                hasAudio = false;
                gameType = 7;
                currentLevel = packedBytes[gameType];
                resetSelection();
            }
        } else {
            dirtyMenu = true;
            beginScoreScreen(true);
        }

        if (boardMode != 2 && boardMode != 4 && boardMode != 0 || effectCount <= 0) {
            switch (boardMode) {
                case 0:
                    updateBoardState();
                    break;
                case 1:
                    handleTileSwap();
                    break;
                case 2:
                    updateBoard();
                    break;
                case 3:
                    tickResultScreen();
                    break;
                case 4:
                    tickIntroAnimation();
                    break;
                case 5:
                    advanceCursor();
                    break;
                case 6:
                    updateTurnState();
                    return;
                case 7:
                    updateLevelStart();
                    return;
                case 8:
                    tickState();
                    break;
                case 10:
                    swapSelectedTiles();
                    break;
                case 12:
                    tickWaitState();
                    break;
                case 13:
                    startNewRound();
                    break;
                case 14:
                    recolorTiles();
                    break;
                case 15:
                    tickSplash();
                    return;
                case 16:
                    tickTransition();
                    return;
                case 17:
                    scatterTiles();
                    break;
                case 19:
                    updateDropState();
                    return;
                case 21:
                    updateFrame();
                    return;
                case 22:
                    updateIntro();
                    return;
                case 23:
                    updateGameOver();
                    return;
                case 35:
                    updateMemoryBoard();
                    break;
                case 36:
                    tickState();
                    break;
                case 45:
                    handleKeyStep();
                    break;
                case 46:
                    finishLevelInput();
                    break;
                case 47:
                    processMove();
                    break;
                case 48:
                    finishTurn();
                    break;
                default:
                    break;
            }

            switch (boardMode) {
                case 0:
                case 1:
                case 35:
                case 47:
                case 48:
                    if (timeRemaining < 0) {
                        timeRemaining = 0;
                    }
                    if (timeRemaining == 0) {
                        if (!allFilled && gameType == 7) {
                            setScreenMode(7);
                            stateTicks = 0;
                            blinkTimer = 0;
                            startSound(11);
                        }
                        if (!allFilled && (gameType == 0 || gameType == 2 || gameType == 1 || gameType == 3
                                || gameType == 5 || gameType == 6 || gameType == 8 || gameType == 4)) {
                            setScreenMode(7);
                            stateTicks = 0;
                            blinkTimer = 0;
                            startSound(11);
                            return;
                        }
                    }
                    // fall through
                case 3:
                case 4:
                    if (!allFilled) {
                        frameTick += 1;
                        if (frameTick >= 12) {
                            frameTick = 0;
                            elapsedSec += 1;
                            levelTime += 1;
                            if (!isLapMode) {
                                if (!sequenceInput) {
                                    if (gameMode == 0 || gameType == 7) {
                                        timeRemaining -= 1;
                                    }
                                } else {
                                    comboMeter -= 1;
                                    if (comboMeter <= 0) {
                                        sequenceInput = false;
                                    }
                                }

                                if (timeRemaining < 0) {
                                    timeRemaining = 0;
                                }
                            }
                        }

                        if (isLapMode) {
                            lapSeconds += 1;
                            if (lapSeconds >= lapLength) {
                                lapSeconds = 0;
                                if (lapLength < 1) {
                                    lapLength = 1;
                                }

                                if (!sequenceInput) {
                                    if (gameMode == 0 || gameType == 7) {
                                        timeRemaining -= 1;
                                    }
                                } else {
                                    comboMeter -= 1;
                                    if (comboMeter <= 0) {
                                        sequenceInput = false;
                                    }
                                }

                                if (timeRemaining < 0) {
                                    timeRemaining = 0;
                                }
                            }
                        }

                        elapsedTicks += 1;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        showEffectMessage();
    }

    private static void processMove() {
        keyRepeatCount = 0;
        if ((keyState & 0x2) != 0) {
            applyChainMove();
        }

        keyQueueHead = 0;
        keyQueueCount = 0;
        // Cells are indexed as column + row * 8.
        int cursorCell = cursorCol + cursorRow * 8;
        byte cellFlags = itemDescs[cellRegion[cursorCell] & 0x3f];

        if (!matchFound) {
            resetHintFlags();
        }

        if ((keyState & 0x1010) != 0) {
            if (cellFlags != 2) {
                animRow = 10;
            }
        } else if ((keyState & 0x2040) != 0) {
            if (cellFlags != 2) {
                animRow = 11;
            }
        } else if ((keyState & 0x404) != 0) {
            if (cellFlags != 0) {
                animRow = 10;
            }
        } else if ((keyState & 0x900) != 0 && cellFlags != 0) {
            animRow = 11;
        }

        if (animRow != 0) {
            startSound(0);
            int cell = pickedCell;
            ringCellCount = 1;
            while (cellNext[cell] != pickedCell && cellNext[cell] != -1) {
                cell = cellNext[cell];
                ringCellCount++;
            }

            targetX[cursorCell] = columnX[cursorCol];
            targetY[cursorCell] = rowY[cursorRow];
            secondCell = nextCellInDirection(pickedCell, animRow);
            if (boardTiles[secondCell] == 26) {
                return;
            }

            cellOffsetX[cursorCell] = targetX[cursorCell];
            cellOffsetY[cursorCell] = targetY[cursorCell];
            int liftCell = secondCell;
            int previous = pickedCell;
            int dir = cellNext[liftCell] != previous ? 10 : 11;
            turnIndex = (turnIndex + (dir == 10 ? 1 : -1)) % ringCellCount;

            do {
                swapCells(liftCell, previous, true);
                previous = liftCell;
                liftCell = nextCellInDirection(liftCell, dir);
            } while (liftCell != pickedCell && liftCell != -1);

            if (animRow == 11) {
                cursorCol = cellNext[cursorCell] % 8;
                cursorRow = cellNext[cursorCell] / 8;
            }

            if (animRow == 10) {
                cursorCol = cellPrev[cursorCell] % 8;
                cursorRow = cellPrev[cursorCell] / 8;
            }
        }

        smoothStep(14);
        stateTicks++;
        if (stateTicks == 20) {
            stateTicks = 0;
            int target = cursorCol + cursorRow * 8;
            addActor(new AnimatedSprite(1, new int[]{1}, sharedSheets[13],
                    boardOriginX + targetX[target] + 7, boardOriginY + targetY[target] + 7, null));
        }

        animRow = 0;
    }

    private static void applyChainMove() {
        int cell = cursorCol + cursorRow * 8;
        targetX[cell] = columnX[cursorCol];
        targetY[cell] = rowY[cursorRow];

        for (int i = 0; i < 64; i++) {
            savedTiles[i] = boardTiles[i];
        }

        int walker = pickedCell;
        boolean combo = false;
        do {
            walker = nextCellInDirection(walker, 10);
            if (walker == -1) {
                break;
            }
            boolean match = hasMatchWithFlag(walker % 8, walker / 8, true) | (boardTiles[walker] & 255) == 22;
            combo |= match;
            // Bit 0x40 marks cells of the chain that take part in a match.
            if (match) {
                cellRegion[walker] |= 64;
            } else {
                cellRegion[walker] &= ~64;
            }
        } while (walker != pickedCell && walker != -1);

        for (int i = 0; i < 64; i++) {
            boardTiles[i] = savedTiles[i];
        }

        byte flagBits = cellRegion[cell];
        if (combo) {
            int walker2 = pickedCell;
            do {
                hasMatchWithFlag(walker2 % 8, walker2 / 8, true);
                if ((cellRegion[walker2] & 64) == 0 && (boardTiles[walker2] & 255) == 23) {
                    boardTiles[walker2] ^= 15;
                }

                cellRegion[walker2] &= ~64;
                walker2 = nextCellInDirection(walker2, 10);
            } while (walker2 != pickedCell && walker2 != -1);

            comboLevel = 0;
            turnIndex = 0;
            stateTicks = 1;
            kindActive[flagBits & 63] = 0;
            boardMode = 4;
            attemptCount = (attemptCount + 1);
            clearActors();

            for (int i = 0; i < 64; i++) {
                cellDrawType[i] = boardTiles[i];
                cellDirty[i] = 2;
            }

            drawDirty = -1;
            contentDirty = -1;
            updateReachable(flagBits & 63, true);
            hasDropped = false;
            cursorCol = cursorCol < 0 ? 0 : (cursorCol > 7 ? 7 : cursorCol);
            cursorRow = cursorRow < 0 ? 0 : (cursorRow > 7 ? 7 : cursorRow);
        } else {
            updateReachable(flagBits & 63, true);
            stateTicks = 0;
            boardMode = 48;
            cursorCol = cursorCol < 0 ? 0 : (cursorCol > 7 ? 7 : cursorCol);
            cursorRow = cursorRow < 0 ? 0 : (cursorRow > 7 ? 7 : cursorRow);
            kindActive[flagBits & 63] = 0;
            finishTurn();
        }
    }

    private static void finishTurn() {
        processMatchQueue();
        animateCells(14, 51, 816);
        int dir = turnIndex < 0 ? 10 : 11;
        int steps;
        if ((steps = absValue(turnIndex)) > 0 && stateTicks == 0) {
            turnIndex -= steps / turnIndex;
            int walker = pickedCell;
            int next = nextCellInDirection(walker, dir);
            do {
                swapCells(next, walker, true);
                walker = next;
                next = nextCellInDirection(next, dir);
            } while (next != pickedCell && next != -1);
        }

        stateTicks = (stateTicks + 1);
        if (stateTicks > 1) {
            stateTicks = 0;
        }

        int cellWalker = pickedCell;
        if (turnIndex == 0) {
            do {
                if ((boardTiles[cellWalker] & 255) == 23) {
                    boardTiles[cellWalker] ^= 15;
                }

                if (boardTiles[cellWalker] == 22) {
                    boardTiles[cellWalker] = 131096;
                }

                cellRegion[cellWalker] &= ~64;
                cellWalker = nextCellInDirection(cellWalker, 10);
            } while (cellWalker != pickedCell && cellWalker != -1);

            for (int i = 0; i < 64; i++) {
                cellDrawType[i] = boardTiles[i];
                cellDirty[i] = 2;
            }

            drawDirty = -1;
            contentDirty = -1;
            matchFound = true;
            stateTicks = 0;
            boardMode = 0;
        }
    }

    private static int nextCellInDirection(int cell, int dir) {
        int xA, xB;
        switch (dir) {
            case 1:
                xA = cellNext[cell] % 8 - cursorCol;
                xB = cellPrev[cell] % 8 - cursorCol;
                if (xA != xB) {
                    if ((xA == -1 && xB != -1) || (xB == 1 && xA != 1)) {
                        return cellPrev[cell];
                    }

                    if ((xB == -1 && xA != -1) || (xA == 1 && xB != 1)) {
                        return cellNext[cell];
                    }
                }
                break;
            case 2:
                xA = cellNext[cell] % 8 - cursorCol;
                xB = cellPrev[cell] % 8 - cursorCol;
                if (xA != xB) {
                    if ((xA == 1 && xB != 1) || (xB == -1 && xA != -1)) {
                        return cellPrev[cell];
                    }

                    if ((xB == 1 && xA != 1) || (xA == -1 && xB != -1)) {
                        return cellNext[cell];
                    }
                }
                break;
            case 3:
                xA = cellNext[cell] / 8 - cursorRow;
                xB = cellPrev[cell] / 8 - cursorRow;
                if (xA != xB) {
                    if ((xA == -1 && xB != -1) || (xB == 1 && xA != 1)) {
                        return cellPrev[cell];
                    }

                    if ((xB == -1 && xA != -1) || (xA == 1 && xB != 1)) {
                        return cellNext[cell];
                    }
                }
                break;
            case 4:
                xA = cellNext[cell] / 8 - cursorRow;
                xB = cellPrev[cell] / 8 - cursorRow;
                if (xA != xB) {
                    if ((xA == 1 && xB != 1) || (xB == -1 && xA != -1)) {
                        return cellPrev[cell];
                    }

                    if ((xB == 1 && xA != 1) || (xA == -1 && xB != -1)) {
                        return cellNext[cell];
                    }
                }
                break;
            case 10:
                return cellNext[cell];
            case 11:
                return cellPrev[cell];
        }

        return cell;
    }

    private static void updateReachable(int kind, boolean flag) {
        int usage = kindUsage[kind] & 63;
        int other = kind;

        for (int i = 0; i < 64; i++) {
            savedTiles[i] = 0;
        }

        for (int i = 0; i < 64; i++) {
            if ((cellRegion[i] & 63) == kind) {
                if (cellNext[i] != -1) {
                    other = cellRegion[cellNext[i]] & 63;
                }
                break;
            }
        }

        if (usage < (kindUsage[other] & 63)) {
            return;
        }

        for (int i = 0; i < 64; i++) {
            if ((cellRegion[i] & 63) == kind || (cellRegion[i] & 63) == other) {
                for (int j = 0; j < neighborOffsets.length; j++) {
                    int target = i + neighborOffsets[j];
                    if (isIndexValid(target) && isAdjacent(target, i)) {
                        savedTiles[target] = 1;
                    }
                }
            }
        }

        for (int i = 0; i < 64; i++) {
            if (savedTiles[i] == 1) {
                switch (usage) {
                    case 1:
                        cellDirty[i] = 2;
                        cellDrawType[i] = -1;
                        break;
                    case 2:
                        cellDirty[i] = 1;
                        cellDrawType[i] = -1;
                        break;
                    default:
                        cellDirty[i] = 2;
                        cellDrawType[i] = boardTiles[i];
                        break;
                }
            }
        }

        if (!flag && usage == 2) {
            kindUsage[kind] = kindUsage[kind] - 1;
        }
    }

    private static void slideCursor(int flags) {
        int moves = 0;
        if ((flags & 0x1010) != 0) {
            lockCounter = 2;

            while (true) {
                moves++;
                cursorCol--;
                if (cursorCol < 0) {
                    setCursor(boardWidth - 1, cursorRow);
                }

                int cell = cursorCol + cursorRow * 8;
                if (cellRevealed[cell] != 26 && boardTiles[cell] != 25 && boardTiles[cell] != 26) {
                    break;
                }

                if (moves >= 64) {
                    return;
                }
            }
        } else if ((flags & 0x2040) != 0) {
            lockCounter = 2;

            while (true) {
                moves++;
                cursorCol++;
                if (cursorCol >= boardWidth) {
                    setCursor(0, cursorRow);
                }

                int cell = cursorCol + cursorRow * 8;
                if (cellRevealed[cell] != 26 && boardTiles[cell] != 25 && boardTiles[cell] != 26) {
                    break;
                }

                if (moves >= 64) {
                    return;
                }
            }
        } else if ((flags & 0x404) != 0) {
            lockCounter = 2;

            while (true) {
                moves++;
                cursorRow--;
                if (cursorRow < 0) {
                    setCursor(cursorCol, boardHeight - 1);
                }

                int cell = cursorCol + cursorRow * 8;
                if (cellRevealed[cell] != 26 && boardTiles[cell] != 25 && boardTiles[cell] != 26) {
                    break;
                }

                if (moves >= 64) {
                    return;
                }
            }
        } else if ((flags & 0x900) != 0) {
            lockCounter = 2;

            while (true) {
                moves++;
                cursorRow++;
                if (cursorRow >= boardHeight) {
                    setCursor(cursorCol, 0);
                }

                int cell = cursorCol + cursorRow * 8;
                if ((cellRevealed[cell] == 26 || boardTiles[cell] == 25 || boardTiles[cell] == 26) && moves < 64) {
                    continue;
                }
                break;
            }
        }
    }

    // ===== Board logic =====
    /*
     * Runs the per-tick board logic of a tile-swapping puzzle on a 64-cell board, where a cell index
     * is col + row * 8. All state lives in static fields that the handlers share. Each handler is
     * called once per frame for its step of play, counts its frames in stateTicks, and passes control
     * to the next step by setting boardMode (or calling setScreenMode) and resetting stateTicks. Input
     * comes in through keyState bit masks and a 32-entry keyBuffer ring that processMatchQueue
     * replays. Tile movement is done by writing per-cell destinations into targetX/targetY, which
     * smoothStep(14) is called on every tick to advance.
     */











    /**
     * Replays the last keyQueueCount queued entries, oldest first, and ends with the counters at
     * zero, so each entry is replayed only once. It always returns false. Example: keyQueueHead = 1,
     * keyQueueCount = 3 reads indices 30, 31, 0. Adding 32 before the mask keeps the index from going
     * negative when keyQueueHead < keyQueueCount.
     */
    private static boolean processMatchQueue() {
        int k;
        for (k = 0; k < keyQueueCount; k++) {
            // Every replayed entry restarts the repeat delay. Because the decrement below runs in
            // the same call, the first repeat comes 11 calls later, and after that every 2 calls.
            keyRepeatTimer = 12;
            repeatKeyMask = keyBuffer[keyQueueHead - keyQueueCount + k + 32 & 0x1f];
            slideCursor(repeatKeyMask);
        }

        if (repeatKeyMask != 0) {
            // The repeat stops as soon as the kind's bits are no longer set in keysHeld.
            if ((keysHeld & repeatKeyMask) == 0) {
                repeatKeyMask = 0;
            } else {
                keyRepeatTimer--;
                if (keyRepeatTimer == 0) {
                    // After the first repeat the delay is 2, so slideCursor fires on every second
                    // call while the bits stay set.
                    keyRepeatTimer = 2;
                    slideCursor(repeatKeyMask);
                }
            }
        }

        keyQueueHead = 0;
        keyQueueCount = 0;
        return false;
    }

    private static void tickSplash() {
        // The counter keeps rising past 10, so the menu setup below runs exactly once.
        stateTicks++;
        if (stateTicks == 10) {
            resetStack();
            setState(2);
            setMenu(mainMenu);
        }
    }

    /**
     * Waits 10 ticks, then enters the step stored in flipCount and starts the level.
     */
    private static void tickTransition() {
        stateTicks++;
        if (stateTicks == 10) {
            boardMode = flipCount;
            startLevel();
        }
    }

    /**
     * Throws every tile off the board, refills it, and brings the tiles back. Tick 1 sends them
     * off-screen, tick 5 plays a sound, tick 10 refills the board, and tick 20 returns to step 0.
     */
    private static void scatterTiles() {
        stateTicks++;
        int k;
        if (stateTicks == 1) {
            for (k = 0; k < 64; k++) {
                // Picks an edge for each tile: left at -boardOriginX - 21, right at 197, top at
                // -boardOriginY - 21, or bottom at 225. The other axis is shifted by 32 minus a
                // random value below 64.
                switch (randomBelow(4)) {
                    case 0:
                        targetX[k] = -boardOriginX - 21;
                        targetY[k] += 32 - randomBelow(64);
                        break;
                    case 1:
                        targetX[k] = 197;
                        targetY[k] += 32 - randomBelow(64);
                        break;
                    case 2:
                        targetY[k] = -boardOriginY - 21;
                        targetX[k] += 32 - randomBelow(64);
                        break;
                    case 3:
                        targetY[k] = 225;
                        targetX[k] += 32 - randomBelow(64);
                        break;
                }
            }
        }
        if (stateTicks == 5) {
            startSound(1);
        }
        int stable;
        if (stateTicks == 10) {
            // The current draw offsets are saved here and written back after drawCells. Whatever
            // the refill does to them, the tiles still start their return from where they were
            // scattered.
            int[] savedX = new int[64];
            int[] savedY = new int[64];
            for (k = 0; k < 64; k++) {
                savedX[k] = cellOffsetX[k];
                savedY[k] = cellOffsetY[k];
            }
            int[] snapshot = new int[64];
            System.arraycopy(boardTiles, 0, snapshot, 0, 64);
            // Refills the board, then puts back every tile from the snapshot with a value of 6 or
            // more at its old cell. If any restored tile makes isSpecialMatch true, the refill is
            // redrawn, so the loop ends only on a layout where none of them match.
            do {
                stable = 1;
                int index;
                fillBoard();
                // Set again after every fillBoard call, so the handler is still at step 17, tick
                // 10 when the loop ends.
                boardMode = 17;
                stateTicks = 10;
                int row = 0;
                // index moves by the fixed stride of 8 per row, while col only covers boardWidth
                // columns, so cells to the right of the board are never restored.
                for (index = 0; row < boardHeight; row++) {
                    int col = 0;
                    int cell = index;
                    while (col < boardWidth) {
                        if (snapshot[cell] >= 6) {
                            boardTiles[cell] = snapshot[cell];
                            if (isSpecialMatch(col, row)) {
                                stable = 0;
                            }
                        }
                        col++;
                        cell++;
                    }
                    index += 8;
                }
            } while (stable == 0);
            drawCells();
            for (k = 0; k < 64; k++) {
                cellOffsetX[k] = savedX[k];
                cellOffsetY[k] = savedY[k];
            }
        }
        if (stateTicks == 20) {
            // Leaving the shuffle costs 5 seconds of the time left and restarts the HUD counter.
            timeRemaining -= 5;
            hudAnimCountdown = 0;
            stateTicks = 0;
            boardMode = 0;
        }
        smoothStep(14);
    }

    /**
     * Animates a swap that will not stay. Each tile first heads to the other's home cell and, once
     * there, is sent back home. pickedCell is the picked cell and secondCell its neighbour. A home
     * position comes from columnX[idx % 8] and rowY[idx / 8].
     */
    private static void swapSelectedTiles() {
        int col;
        int index;
        if (stateTicks == 0) {
            col = secondCell % 8;
            index = secondCell / 8;
            targetX[pickedCell] = columnX[col];
            targetY[pickedCell] = rowY[index];
            col = pickedCell % 8;
            index = pickedCell / 8;
            targetX[secondCell] = columnX[col];
            targetY[secondCell] = rowY[index];
            configureSound(29, 1, 3);
            boardHidden = false;
        }

        // Only pickedCell's arrival is tested; both tiles are given the same trip and are assumed
        // to land on the same tick. The check is skipped on tick 0 because the targets were only
        // just set.
        if (stateTicks > 0 && targetX[pickedCell] == cellOffsetX[pickedCell] &&
                targetY[pickedCell] == cellOffsetY[pickedCell]) {
            // boardHidden is false during the outbound leg and true during the return leg.
            if (!boardHidden) {
                col = secondCell % 8;
                index = secondCell / 8;
                targetX[secondCell] = columnX[col];
                targetY[secondCell] = rowY[index];
                col = pickedCell % 8;
                index = pickedCell / 8;
                targetX[pickedCell] = columnX[col];
                targetY[pickedCell] = rowY[index];
                boardHidden = true;
            } else {
                // Second arrival: the swap is over, the queued input is dropped, and control goes
                // back to step 0.
                keyQueueHead = 0;
                keyQueueCount = 0;
                boardMode = 0;
                stateTicks = 0;
                boardHidden = false;
            }
        }

        smoothStep(14);
        stateTicks++;
    }

    /**
     * Swaps a special tile with a plain neighbour, then converts every tile of one kind into
     * another. Either tile may be the special one.
     */
    private static void recolorTiles() {
        int col;
        int index;
        int k;
        if (stateTicks == 0) {
            col = secondCell % 8;
            index = secondCell / 8;
            targetX[pickedCell] = columnX[col];
            targetY[pickedCell] = rowY[index];
            col = pickedCell % 8;
            index = pickedCell / 8;
            targetX[secondCell] = columnX[col];
            targetY[secondCell] = rowY[index];
        }
        if (stateTicks == 5) {
            // If the picked tile (value in pickedTile) has bit 0x80, the target's kind is
            // converted into the picked tile's base kind. Example: pickedTile = 131 with a kind-2
            // neighbour gives powerCellType 2 and specialReplace 3. Otherwise the roles are
            // reversed.
            if ((pickedTile & 0x80) != 0) {
                powerCellType = boardTiles[secondCell] & 0xff;
                specialReplace = (pickedTile & 0xff) - 128;
                boardTiles[pickedCell] = specialReplace;
            } else {
                powerCellType = pickedTile & 0xff;
                specialReplace = (boardTiles[secondCell] & 0xff) - 128;
                boardTiles[secondCell] = specialReplace;
            }
        }
        if (stateTicks == 15) {
            // Places both moved tiles straight at their new positions, so no slide is left when
            // the conversion is drawn.
            targetX[pickedCell] = columnX[pickedCell % 8];
            cellOffsetX[pickedCell] = targetX[pickedCell];
            targetY[pickedCell] = rowY[pickedCell / 8];
            cellOffsetY[pickedCell] = targetY[pickedCell];
            targetX[secondCell] = columnX[secondCell % 8];
            cellOffsetX[secondCell] = targetX[secondCell];
            targetY[secondCell] = rowY[secondCell / 8];
            cellOffsetY[secondCell] = targetY[secondCell];
            // Only the low byte is replaced, so flag bits above it survive. baseStats keeps a
            // per-kind count that moves by one for each converted tile.
            for (k = 0; k < 64; k++) {
                if ((boardTiles[k] & 0xff) == powerCellType) {
                    boardTiles[k] = specialReplace + (boardTiles[k] & ~0xff);
                    boardTypeCounts[powerCellType]--;
                    boardTypeCounts[specialReplace]++;
                }
            }
            // Hands off to step 4 at tick 1, the same step a successful swap in handleTileSwap
            // enters.
            comboLevel = 0;
            stateTicks = 1;
            boardMode = 4;
        }
        smoothStep(14);
        stateTicks++;
    }

    /**
     * Puts a marker sprite at the cell, offset 7 into it from the board origin, and moves to step
     * 1 with a fresh tick count.
     */
    private static void spawnTileEffect(int cell) {
        addActor(new AnimatedSprite(1, new int[]{1}, sharedSheets[13],
                boardOriginX + targetX[cell] + 7, boardOriginY + targetY[cell] + 7, null));
        stateTicks = 0;
        boardMode = 1;
    }

    /**
     * Idle-step handler. Each tick it shows pending popups, keeps the cursor off empty cells,
     * checks for the end of the round, reacts to key presses, and after 150 idle ticks flashes a
     * hint.
     */
    private static void updateBoardState() {
        if (isScrolling) {
            startPage(1);
            setDialogTitle(getLibraryString(407));
            setSubtitle(getLibraryString(412));
            measureMenu();
            setListOffset(28);
            setPanelLayout(5, 5);
            isScrolling = false;
        }
        // chainCount is set to 0 first, so a negative value triggers checkAchievements only once.
        if (allFilled && chainCount < 0) {
            chainCount = 0;
            checkAchievements();
        }
        // At most one pending award is popped per tick. It is shown only if it is neither already
        // held nor already listed in earnedAwards. Its title is library string 170 + (achievement
        // - 9); for example, award 12 uses string 173.
        if (countPendingAwards() > 0) {
            int achievement = popPendingAward();
            if (!hasAchievement(achievement) && !containsEarnedAward(achievement)) {
                startPage(1);
                setDialogTitle(getLibraryString(170 + (achievement - 9)));
                setSubtitle(new StringBuffer().append(getLibraryString(412)).append("\n").append(getLibraryString(12)).toString());
                measureMenu();
                setListOffset(28);
                setPanelLayout(5, 5);
                isScrolling = false;

                int k;
                // Records the award in the first free (zero) slot. If every slot is taken, it is
                // shown but not recorded.
                for (k = 0; k < earnedAwards.length; k++) {
                    if (earnedAwards[k] == 0) {
                        earnedAwards[k] = achievement;
                        break;
                    }
                }
            }
        }
        int step;
        // Clears the selection every idle tick; a press below sets it again.
        pickedCell = -1;
        int cell = cursorCol + cursorRow * 8;
        // When the cursor is on a value-25 cell, scans forward through the board's rows of 8
        // cells, wrapping from the last cell to 0, for a cell that is neither 25, an off-board 26
        // nor revealed as 26. The scan gives up after 8 * boardHeight steps, so a board with no
        // such cell cannot loop forever.
        if (boardTiles[cell] == 25) {
            for (step = 0; (cellRevealed[cell] == 26 || boardTiles[cell] == 25 || boardTiles[cell] == 26) &&
                    step < 8 * boardHeight; step++) {
                if (cell < 8 * boardHeight - 1) {
                    cell++;
                } else {
                    cell = 0;
                }
            }
            cursorCol = cell % 8;
            cursorRow = cell / 8;
        }
        int k;
        boolean solved;
        if (boardReady) {
            solved = true;
            for (k = 0; k < 64; k++) {
                // The round counts as finished once every cell holds 25 or 26. The check runs only
                // while boardReady is set.
                if (boardTiles[k] != 25 && boardTiles[k] != 26) {
                    solved = false;
                    break;
                }
            }
            if (solved) {
                allFilled = true;
                puzzleDone[puzzleLevel] = 1;
                chainGoalLength = 1000;
            }
        }

        if (allFilled) {
            stateTicks = 0;
            specialTileCap = 0;
            setScreenMode(6);
            return;
        }
        // While the board is hidden, queued input and actors are discarded and nothing else is
        // processed.
        if (boardHidden) {
            keyQueueHead = 0;
            keyQueueCount = 0;
            clearActors();
            return;
        }
        if (processMatchQueue()) {
            return;
        }
        int current = cursorCol + cursorRow * 8;
        int group = cellRegion[current] & 0x3f;
        // Only one kind of press activates the whole group under the cursor. The group's kindUsage
        // keeps its upper bits and has its low 6 bits set to 1 (0x45 becomes 0x41). Every cell
        // whose group byte equals the group is marked dirty.
        if ((keyState & 2) != 0) {
            if (group != 0) {
                keyRepeatCount = 0;
                kindUsage[group] &= ~0x3f;
                kindUsage[group]++;
                kindActive[group] = 1;
                for (k = 0; k < 64; k++) {
                    if (cellRegion[k] == group) {
                        cellDrawType[k] = boardTiles[k];
                        cellDirty[k] = 2;
                    }
                }
                pickedCell = current;
                animRow = 0;
                boardMode = 47;
                boardTurn = cursorCol;
                boardPhase = cursorRow;
                configureSound(26, 1, 1);
            }
        }
        // A select press records the cell in pickedCell and its value in pickedTile for the later
        // swap steps.
        if (((keyState & 0x4020) != 0)) {
            int idx = cursorCol + cursorRow * 8;
            chainCounter = 0;
            pickedTile = boardTiles[idx];
            pickedCell = idx;
            cellDrawType[idx] = -1;
            // Tiles with bit 0x10000 choose stageId from colorKinds using the frame counter.
            // Example: tickCount = 9 and colorCount = 5 give index (8 / 4) % 5 = 2.
            if ((pickedTile & 0x10000) == 0x10000) {
                stageId = colorKinds[(tickCount - 1) / 4 % colorCount];
                sweepTilePicks++;
            }
            if (pickedTile != 26 && pickedTile != 25) {
                startSound(0);
            }
            // The non-short-circuit & means isPassable is always called. In game mode 1, except
            // for sub-mode 7, isCellSelected decides instead.
            boolean canMove = isPassable(pickedTile) & pickedTile != 25;
            if ((gameMode == 1) && (gameType != 7)) {
                canMove = isCellSelected(idx);
            }
            if (canMove) {
                spawnTileEffect(idx);
                return;
            }
        }
        if (!matchFound) {
            resetHintFlags();
        }
        // Sub-mode 4 ends with popup step 7 once availableMoves, the move count resetHintFlags keeps,
        // reaches 0. Other sub-modes go to popup step 17, but only when that count is current
        // (matchFound) and the round is not already finished.
        if ((gameType == 4) && availableMoves == 0) {
            startPage(1);
            setDialogTitle(getLibraryString(400));
            setSubtitle(getLibraryString(399));
            measureMenu();
            setListOffset(28);
            setPanelLayout(5, 5);
            setScreenMode(7);
            stateTicks = 0;
            specialTileCap = 0;
            startSound(11);
            return;
        }
        if ((gameType != 4) && matchFound && availableMoves == 0 && !allFilled) {
            setScreenMode(17);
            stateTicks = 0;
            startPage(1);
            setDialogTitle(getLibraryString(76));
            setSubtitle(getLibraryString(88));
            measureMenu();
            setPanelLayout(5, 5);
            return;
        }
        stateTicks++;
        int d2;
        // After 150 idle ticks one hint is chosen. The scan starts at a random cell and a random
        // direction, and the first set bit of hintBits wins. Bits 0 to 3 pair the cell with
        // its left, right, upper (idx - 8) and lower (idx + 8) neighbour.
        if (stateTicks > 150) {
            stateTicks = 0;
            if ((gameType != 4) && matchFound && availableMoves > 0 && controlScheme == 1) {
                int start = randomBelow(64);
                for (k = 0; k < 64; k++) {
                    int idx = (start + k) % 64;
                    int dir = randomBelow(4);
                    for (int j2 = 0; j2 < 4; j2++) {
                        d2 = (dir + j2) % 4;
                        if ((hintBits[idx] & 1 << d2) != 0) {
                            blinkTimer = 16;
                            blinkHorizontal = true;
                            switch (d2 + 1) {
                                case 1:
                                    blinkFrom = idx - 1;
                                    blinkSecondCell = idx;
                                    break;
                                case 2:
                                    blinkFrom = idx;
                                    blinkSecondCell = idx + 1;
                                    break;
                                case 3:
                                    blinkFrom = idx - 8;
                                    blinkSecondCell = idx;
                                    blinkHorizontal = false;
                                    break;
                                case 4:
                                    blinkFrom = idx;
                                    blinkSecondCell = idx + 8;
                                    blinkHorizontal = false;
                                    break;
                            }
                            // Setting both loop counters to their limits leaves both loops once
                            // the first hint is found.
                            j2 = 4;
                            k = 64;
                            int current2 = cursorCol + cursorRow * 8;
                            // If the cursor already sits on either hinted cell, the hint is
                            // dropped silently.
                            if (blinkFrom != current2 && blinkSecondCell != current2) {
                                startSound(25);
                            } else {
                                blinkTimer = 0;
                            }
                        }
                    }
                }
            }
        }
        smoothStep(14);
        // Acting on a held button ends the round in a way that depends on gameType. Sub-mode 8
        // moves on only while another storyScoreTargets entry remains. Sub-mode 7 sets a completion flag
        // but does not set allFilled.
        if (cheatComplete && cheatKey == 0) {
            cheatStep = 0;
            if (gameType == 4) {
                allFilled = true;
                puzzleDone[puzzleLevel] = 1;
                chainGoalLength = 1000;
                for (k = 0; k < 5; k++) {
                    lifeCounters[k] = 1;
                }
            } else if (gameType == 6) {
                setScreenMode(2);
                stateTicks = 0;
                allFilled = true;
                return;
            } else if (gameType == 8) {
                if (activeChapter < storyScoreTargets.length - 1) {
                    allFilled = true;
                    currentScore = storyScoreTargets[activeChapter + 1];
                    stateTicks = 0;
                    specialTileCap = 0;
                    setScreenMode(6);
                    return;
                }
            } else {
                if (gameType != 7) {
                    allFilled = true;
                }
                switch (gameType) {
                    case 0:
                        // Each sub-mode records completion in its own flag array at its current
                        // index. Sub-mode 0 also sets all five lifeCounters to 1.
                        countdownDone[countdownLevel] = 1;
                        for (k = 0; k < 5; k++) {
                            lifeCounters[k] = 1;
                        }
                        break;
                    case 1:
                        scoreAttackDone[scoreAttackLevel] = 1;
                        break;
                    case 2:
                        clearOutDone[clearOutLevel] = 1;
                        break;
                    case 3:
                        collectorDone[collectorLevel] = 1;
                        break;
                }
            }
            return;
        } else if (cheatComplete && cheatKey == 1) {
            cheatStep = 0;
            return;
        } else if (cheatComplete && cheatKey == 2) {
            cheatStep = 0;
            return;
        } else if (cheatComplete && cheatKey == 3) {
            cheatStep = 0;
        }
    }

    /**
     * Step handler while a tile is picked up (pickedCell). It waits for a direction key, tries the
     * swap on a copy of the board, and then commits it, rejects it as blocked, or sends it to step
     * 10.
     */
    private static void handleTileSwap() {
        keyQueueHead = 0;
        keyQueueCount = 0;
        if (!matchFound) {
            resetHintFlags();
        }
        smoothStep(14);

        // The select keys again put the tile down unmoved and return to idle step 0.
        if (((keyState & 0x4020) != 0)) {
            int cell = cursorCol + cursorRow * 8;
            targetX[cell] = columnX[cursorCol];
            targetY[cell] = rowY[cursorRow];
            stateTicks = 0;
            boardMode = 0;
            keyRepeatCount = 0;
            return;
        }
        stateTicks = stateTicks + 1;
        // Repeats the marker sprite every 20 ticks while the tile is held.
        if (stateTicks == 20) {
            stateTicks = 0;
            int cell = cursorCol + cursorRow * 8;
            addActor(new AnimatedSprite(1, new int[]{1}, sharedSheets[13],
                    boardOriginX + targetX[cell] + 7,
                    boardOriginY + targetY[cell] + 7, null));
        }
        animRow = 0;
        // Direction codes are 1 left, 2 right, 3 up and 4 down, checked in that order. A direction
        // counts only if the neighbour is inside the board.
        if ((keyState & 0x1010) != 0 && cursorCol > 0) {
            animRow = 1;
        } else if ((keyState & 0x2040) != 0 && cursorCol < boardWidth - 1) {
            animRow = 2;
        } else if ((keyState & 0x404) != 0 && cursorRow > 0) {
            animRow = 3;
        } else if ((keyState & 0x900) != 0 && cursorRow < boardHeight - 1) {
            animRow = 4;
        }
        if (animRow != 0) {
            keyRepeatCount = 0;
            costMode = true;
            int cell = cursorCol + cursorRow * 8;
            targetX[cell] = columnX[cursorCol];
            targetY[cell] = rowY[cursorRow];
            // secondCell becomes the neighbour's cell, pickedCell ± 1 or ± 8 to match the stride.
            secondCell = pickedCell;
            switch (animRow) {
                case 1:
                    if (cursorCol > 0) {
                        secondCell = secondCell - 1;
                    }
                    break;
                case 2:
                    if (cursorCol < boardWidth - 1) {
                        secondCell = secondCell + 1;
                    }
                    break;
                case 3:
                    if (cursorRow > 0) {
                        secondCell = secondCell - 8;
                    }
                    break;
                case 4:
                    if (cursorRow < boardHeight - 1) {
                        secondCell = secondCell + 8;
                    }
                    break;
            }
            // A neighbour of value 26 cannot be swapped; the tile stays held.
            if (boardTiles[secondCell] == 26) {
                return;
            }
            boolean blocked = false;
            // A special tile (bit 0x80) may swap with a plain tile (value below 6) only when that
            // tile equals its own value minus 128. The same rule applies with the roles reversed.
            // Example: 130 next to 2 is allowed, but 130 next to 3 is blocked.
            if ((pickedTile & 0x80) != 0 && (boardTiles[secondCell] < 6) && boardTiles[secondCell] != pickedTile - 128) {
                blocked = true;
            }
            if ((boardTiles[secondCell] & 0x80) != 0 && pickedTile < 6 && pickedTile != boardTiles[secondCell] - 128) {
                blocked = true;
            }
            if (blocked) {
                stateTicks = 0;
                boardMode = 14;
                powerCellType = -1;
                specialReplace = -1;
                failedSwaps = failedSwaps + 1;
                attemptCount = attemptCount + 1;
                if (gameType == 4) {
                    boardReady = true;
                }
                clearActors();
                hasDropped = true;
                return;
            }
            int k;
            // The trial move and its match checks run on the live board, which is copied back
            // afterwards. Only the decision survives.
            for (k = 0; k < 64; k++) {
                savedTiles[k] = boardTiles[k];
            }
            boolean moved = false, matchA = false, matchB = false;
            if (tryMoveDirection(animRow, cursorCol, cursorRow, false)) {
                // A swap is valid if either moved cell makes a match, or if either tile has kind
                // 22.
                matchA = hasMatchAt(cursorCol, cursorRow, true, true) | (boardTiles[pickedCell] & 0xff) == 22;

                int oldCol = cursorCol;
                int nextRow = cursorRow;

                switch (animRow) {
                    case 1:
                        oldCol--;
                        break;
                    case 2:
                        oldCol++;
                        break;
                    case 3:
                        nextRow--;
                        break;
                    case 4:
                        nextRow++;
                        break;
                }

                matchB = hasMatchAt(oldCol, nextRow, true, true) | (boardTiles[secondCell] & 0xff) == 22;
                moved = matchA | matchB;
            }

            for (k = 0; k < 64; k++) {
                boardTiles[k] = savedTiles[k];
            }
            if (moved) {
                if (gameType == 4) {
                    boardReady = true;
                }
                cellOffsetX[cell] = targetX[cell];
                cellOffsetY[cell] = targetY[cell];
                // Repeats the move for real, this time with the last argument true for
                // tryMoveDirection and false for hasMatchAt.
                tryMoveDirection(animRow, cursorCol, cursorRow, true);
                hasMatchAt(cursorCol, cursorRow, true, false);
                int oldCol = cursorCol;
                int nextRow = cursorRow;

                switch (animRow) {
                    case 1:
                        oldCol--;
                        break;
                    case 2:
                        oldCol++;
                        break;
                    case 3:
                        nextRow--;
                        break;
                    case 4:
                        nextRow++;
                        break;
                }

                hasMatchAt(oldCol, nextRow, true, false);
                // A kind-23 tile that made no match has its low bits flipped with ^ 15 (23 becomes
                // 24).
                if (!matchA && (boardTiles[pickedCell] & 0xff) == 23) {
                    boardTiles[pickedCell] ^= 15;
                }
                if (!matchB && (boardTiles[secondCell] & 0xff) == 23) {
                    boardTiles[secondCell] ^= 15;
                }

                // The cursor follows the tile to its new cell before control passes to step 4 at
                // tick 2.
                cursorCol = oldCol;
                cursorRow = nextRow;
                comboLevel = 0;
                stateTicks = 2;
                boardMode = 4;
                attemptCount = attemptCount + 1;
                clearActors();
                hasDropped = false;
                return;
            }
            stateTicks = 0;
            boardMode = 10;
        }
    }

    /**
     * Flags every cell whose kind equals stageId in cellHasItem and sets its cellCount to 127.
     * It then starts an effect at the picked tile, resets the combo counters to their starting
     * values, and switches to screen mode 2.
     */
    private static void startNewRound() {
        int k;
        processMatchQueue();
        chainState = 2;
        int row = 0;
        int index = 0;
        while (row < boardHeight) {
            int col = 0;
            int cell = index;
            while (col < boardWidth) {
                if ((k = boardTiles[cell] & 0xff) != stageId) {
                    cellHasItem[cell] = 0;
                } else {
                    cellHasItem[cell] = 1;
                    cellCount[cell] = 127;
                }
                col++;
                cell++;
            }
            row++;
            index += 8;
        }
        addActor(new AnimatedSprite(1, 10, sharedSheets[13], 2,
                boardOriginX + cellOffsetX[pickedCell] + CELL_INSET,
                boardOriginY + cellOffsetY[pickedCell] + CELL_INSET, -1));
        comboLevel = 1;
        groupCount = 0;
        totalRunCells = 0;
        nextGroupSlot = 0;
        hasDropped = false;
        setScreenMode(2);
        hintCounter = 0;
        stateTicks = 0;
    }

    /**
     * Resolves matches after a move. If countMatches leaves totalRunCells at 3 or more, the linked
     * cells become the next set to clear and the combo grows. Otherwise the board returns to idle.
     */
    private static void tickResultScreen() {
        smoothStep(14);
        // Going past level index 1 resets the sequence and paints straight into screenGraphics. It
        // draws wrapped library string 67 (160 wide) and redraws the bottom row, cells 56 to 63.
        if (pageStep == 2) {
            pageStep = 1;
            cheatIndex++;
            if (cheatIndex > 1) {
                pageStep = 0;
                gameMode = 0;
                cheatIndex = 0;
                short[] s;
                s = textFont.wrapText(getLibraryString(67), 160);
                // The clip height is s[0] + 1 times BitmapFont.lineHeight, and the width is s[1]
                // times BitmapFont.charWidth.
                paintClipped(6, 192, s[1] * BitmapFont.charWidth, (s[0] + 1) * BitmapFont.lineHeight);
                for (int k = 0; k < 8; k++) {
                    int cell = 56 + k;
                    int x = cellOffsetX[cell] + CELL_INSET + 4;
                    int y = cellOffsetY[cell] + CELL_INSET + 25;
                    int kind = boardTiles[cell];
                    drawCellBackground(screenGraphics, cell, x - 10, y - 10);
                    drawCellSprite(screenGraphics, kind, x, y, false);
                }
            }
        }
        countMatches();
        processMatchQueue();
        if (totalRunCells >= 3) {
            for (int k = 0; k < 64; k++) {
                cellHasItem[k] = cellLinked[k];
            }
            // Both best-combo records are raised to the current combo before it is incremented.
            if (maxComboThisLevel < comboLevel) {
                maxComboThisLevel = comboLevel;
            }
            if (maxComboEver < comboLevel) {
                maxComboEver = comboLevel;
            }
            comboLevel++;
            stateTicks = 0;
            hintCounter = 0;
            // Outside campaign mode the next cascade runs at once through step 2. In campaign
            // mode, screen mode 0 takes over.
            if (!sequenceInput) {
                boardMode = 2;
                updateBoard();
                return;
            }
            setScreenMode(0);
            return;
        }
        matchFound = false;
        stateTicks = 0;
        boardMode = 0;
    }

    /**
     * Keeps stepping the physics until stepPhysics returns false. It then sends every cell to a
     * grid with 21-unit spacing and moves to step 3. The strength grows with the combo: 204 + 2 *
     * comboLevel, so combo 3 gives 210.
     */
    private static void tickIntroAnimation() {
        processMatchQueue();
        if (stateTicks == 0) {
            resetRow();
        }
        stateTicks++;
        if (stepPhysics(0xcc + comboLevel * 2)) {
            return;
        }
        boardMode = 3;
        // Lays out a full 8 by 8 grid, whatever boardWidth and boardHeight are.
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                int cell = c + r * 8;
                targetX[cell] = c * TILE_SIZE;
                targetY[cell] = r * TILE_SIZE;
            }
        }
        stateTicks = 0;
    }

    /**
     * Pushes each tile's target away from a point by strength * d / dist², so the push falls off
     * as 1/distance. Example: strength 1000 with dx = 10 moves the target 100, but with dx = 20
     * only 50. Integer division rounds toward zero.
     */
    private static void repelTilesFrom(int centerX, int centerY, int strength) {
        for (int k = 0; k < 64; k++) {
            int dx = cellOffsetX[k] - centerX;
            int dy = cellOffsetY[k] - centerY;
            int dist;
            // A tile exactly at the centre is skipped, which avoids dividing by zero.
            if ((dist = dx * dx + dy * dy) != 0) {
                targetX[k] = targetX[k] + (strength * dx) / dist;
                targetY[k] = targetY[k] + (strength * dy) / dist;
            }
        }
    }

    /**
     * Waits until smoothStep(14) returns false, then calls applyLayout(-1) and enters the step
     * stored in flipCount.
     */
    private static void tickWaitState() {
        if (!smoothStep(14)) {
            applyLayout(-1);
            stateTicks = 0;
            boardMode = flipCount;
        }
    }

    private static void advanceCursor() {
        // Any keysHeld bit other than 0x40000 cancels: layout -1 and back to step 0.
        if ((keysHeld & ~0x40000) != 0) {
            applyLayout(-1);
            stateTicks = 0;
            boardMode = 0;
            return;
        }
        // Each time smoothStep(14) returns false, moves to the next layout phase, wrapping from 25
        // back to 0.
        if (!smoothStep(14)) {
            cursorPhase++;
            if (cursorPhase >= 26) {
                cursorPhase = 0;
            }
            applyLayout(cursorPhase);
        }
    }

    // ===== Board drawing =====
    /*
     * Draws an 8-column tile board, its cells and a per-mode status bar onto a shared off-screen
     * Graphics, then copies the background image to the real Graphics and layers other screen parts on
     * top. drawGameScreen is the per-frame entry point: when contentDirty is set it rebuilds the
     * whole board through drawBoard and drawCells, otherwise drawChangedCells repaints only cells
     * whose position or tile changed. Cell drawing splits into a background layer (drawCellBackground,
     * which also calls drawRegionBorders) and a sprite layer (drawCellSprite then drawCellOverlay).
     * All state lives in static fields shared with the rest of the game, and board arrays are always
     * indexed as col + row * 8.
     */
    // Board, cell and HUD drawing routines.













    /**
     * Fills targetX and targetY for all 64 slots from mode, with slot = col + row * 8 and a
     * 21-pixel pitch. Modes 1, 3 and any other unlisted value fall to default, a plain grid; the
     * default label sits in the middle of the switch, but cases 23 and 24 are still reached
     * directly. For example, mode 6 puts slot 7 (row 0, col 7) at x = (7 - 0 + 7) * 21 / 2 = 147,
     * y = 0, a diagonal diamond.
     */
    private static void applyLayout(int mode) {
        switch (mode) {
            case 0:
                // Each slot gets an independent random offset taken from randomBelow(588), shifted
                // left and up by 210.
                for (int index = 0; index < 64; index++) {
                    targetX[index] = randomBelow(588) - 210;
                    targetY[index] = randomBelow(588) - 210;
                }
                break;

            case 2:
                for (int index = 0; index < 64; index++) {
                    // Spreads the slots along one diagonal line: index 0 gives -599 and index 63
                    // gives 724, so index 32 sits at 73.
                    targetX[index] = (index - 32) * 21 + 73;
                    targetY[index] = (index - 32) * 21 + 73;
                }
                break;

            case 4:
                for (int index = 0; index < 64; index++) {
                    targetX[index] = 73;
                    targetY[index] = 73;
                }
                break;

            case 6:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        targetX[slot] = ((col - row + 8 - 1) * 21) / 2;
                        targetY[slot] = ((row - col + 8 - 1) * 21) / 2;
                    }

                }

                break;

            case 8:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        targetX[slot] = ((col + row) * 21) / 2;
                        targetY[slot] = ((col + row) * 21) / 2;
                    }

                }

                break;

            case 10:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        // Double pitch of 42 shifted back by 73, so col 0 starts at -73 and col 7
                        // ends at 221.
                        targetX[slot] = col * TILE_SIZE * 2 - 73;
                        targetY[slot] = row * TILE_SIZE * 2 - 73;
                    }

                }

                break;

            case 12:
                for (int index = 0; index < 64; index++) {
                    targetX[index] = randomBelow(147);
                    targetY[index] = randomBelow(147);
                }
                break;

            case 14:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        targetX[slot] = col * TILE_SIZE;
                        targetY[slot] = 73;
                    }

                }

                break;

            case 16:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        targetX[slot] = 73;
                        targetY[slot] = row * TILE_SIZE;
                    }

                }

                break;

            case 18:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        // Ordinary grid moved 176 pixels right; case 20 below is the same grid
                        // moved left.
                        targetX[slot] = col * TILE_SIZE + 176;
                        targetY[slot] = row * TILE_SIZE;
                    }

                }

                break;

            case 20:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        targetX[slot] = col * TILE_SIZE - 176;
                        targetY[slot] = row * TILE_SIZE;
                    }

                }

                break;

            case 22:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        // Grid turned a quarter turn: row r maps to column 7 - r and col c maps to
                        // row c.
                        targetX[slot] = (7 - row) * 21;
                        targetY[slot] = col * TILE_SIZE;
                    }

                }

                break;

            default:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        targetX[slot] = col * TILE_SIZE;
                        targetY[slot] = row * TILE_SIZE;
                    }

                }

                break;

            case 23:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        targetX[slot] = (7 - col) * 21;
                        targetY[slot] = (7 - row) * 21;
                    }

                }

                break;

            case 24:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        targetX[slot] = row * TILE_SIZE;
                        targetY[slot] = (7 - col) * 21;
                    }

                }

                break;
        }
    }

    /**
     * Paints the background of every cell in the visible boardWidth by boardHeight area, starting
     * at boardOriginX/Y and stepping 21 pixels. The index stride stays 8 whatever boardWidth is,
     * so boardWidth must not exceed 8.
     */
    private static void drawCells() {
        int row = 0;
        int y = boardOriginY;
        while (row < boardHeight) {
            int col = 0;
            int x = boardOriginX;
            while (col < boardWidth) {
                int slot = col + row * 8;
                // Tile value 26 draws the normal background only while cellRevealed is 0 to 4; any
                // other value, negative included, draws frame 1 of actors[0] instead.
                if (boardTiles[slot] == 26) {
                    if (cellRevealed[slot] >= 0 && cellRevealed[slot] < 5)
                        drawCellBackground(screenGraphics, slot, x, y);
                    if (cellRevealed[slot] < 0 || cellRevealed[slot] >= 5)
                        sprites[0].drawFrame(screenGraphics, 1, x, y, 0, 0, 0);
                } else
                if (boardMode != 35 || (boardTiles[slot] & 0x8000) == 0)
                    drawCellBackground(screenGraphics, slot, x, y);
                col++;
                x += 21;
            }
            row++;
            y += 21;
        }
    }

    /**
     * Centres the board on the point (88, 109): an 8 by 8 board is 168 pixels across, giving
     * origin (4, 25). These origins must be set before drawCells or drawChangedCells run, since
     * both add them to every position.
     */
    private static void drawBoard() {
        boardOriginX = 88 - (boardWidth * TILE_SIZE) / 2;
        boardOriginY = 109 - (boardHeight * TILE_SIZE) / 2;
        drawHeader();
        // gameType 5 draws a picture under the grid with a three-pixel frame: two inner rectangles
        // in one colour and a white outer one, each one pixel further out.
        if (gameType == 5) {
            if (pictureSheet != null) {
                int width = boardWidth * TILE_SIZE;
                int height = boardHeight * TILE_SIZE;
                pictureSheet.drawFrame(screenGraphics, 0, 88 - width / 2, 109 - height / 2, 0, 0, 0);
                screenGraphics.setColor(0x9e4170);
                screenGraphics.drawRect(boardOriginX - 1, boardOriginY - 1, width + 1, height + 1);
                screenGraphics.drawRect(boardOriginX - 2, boardOriginY - 2, width + 3, height + 3);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(boardOriginX - 3, boardOriginY - 3, width + 5, height + 5);
            }
            int row = 0;
            int y = boardOriginY;
            while (row < boardHeight) {
                int col = 0;
                int x = boardOriginX;
                while (col < boardWidth) {
                    // Cells flagged 0x8000 use frame 9 and the rest frame 0; with a menu image
                    // present the frame-9 cells are skipped so the picture shows through.
                    int frame = (boardTiles[col + row * 8] & 0x8000) == 0 ? 0 : 9;
                    if (pictureSheet == null || frame != 9)
                        sharedSheets[30].drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
                    col++;
                    x += 21;
                }
                row++;
                y += 21;
            }
        } else {
            drawCells();
        }
    }

    /**
     * Outlines the first region whose kindActive entry is 1 while a region is taken up (boardMode
     * 47). With itemDescs set it also outlines the four corners of a pieceRow-sized
     * square; for cell 10 (row 1, col 2) and pieceRow 3 the corners are 10, 12, 26 and 28.
     */
    private static void drawRegionHighlight(Graphics graphics) {
        if (boardMode == 47) {
            int region = -1;
            for (int index = 0; index < kindActive.length; index++) {
                if (kindActive[index] != 1) continue;
                region = index;
                break;
            }

            if (region != -1) {
                int cell = itemSlots[region] + itemFlags[region] * 8;
                if (itemDescs[region] == 1) {
                    drawRegionBorders(graphics, cell);
                    drawRegionBorders(graphics, cell + pieceRow[region] - 1);
                    // Moves pieceRow - 1 rows down while keeping the column (cell % 8) to reach
                    // the lower corners.
                    cell = (cell / 8 + pieceRow[region] - 1) * 8 + cell % 8;
                    drawRegionBorders(graphics, cell);
                    drawRegionBorders(graphics, cell + pieceRow[region] - 1);
                }
                for (int row = 0; row < boardHeight; row++) {
                    for (int col = 0; col < boardWidth; col++) {
                        int slot = col + row * 8;
                        // Region ids in cellRegion are compared directly against the kindActive
                        // index found above.
                        if (cellRegion[slot] == region)
                            drawRegionBorders(graphics, slot);
                    }

                }

            }
        }
    }

    /**
     * Repaints only cells that differ from what is on screen, after the region highlight. A cell
     * that is off its slot or whose tile changed gets its background restored and moves to state
     * 2; once it is back in place with a matching tile, the next call draws its sprite and overlay
     * at the cell centre (+10 pixels) and moves it to state 1.
     */
    private static void drawChangedCells(Graphics graphics) {
        drawRegionHighlight(graphics);
        int row = 0;
        int cell = 0;
        while (row < boardHeight) {
            int col = 0;
            int slot = cell;
            while (col < boardWidth) {
                // A cell at its target position with an unchanged tile is drawn once, otherwise its background is restored
                if (cellOffsetX[slot] == columnX[col] && cellOffsetY[slot] == rowY[row] && cellDrawType[slot] == boardTiles[slot]) {
                    if (cellDirty[slot] == 2) {
                        int x = boardOriginX + columnX[col] + CELL_INSET;
                        int y = boardOriginY + rowY[row] + CELL_INSET;
                        // The cell at pickedCell is held in state 2 while iconId is not -1,
                        // except in boardMode 47 and 48, so it keeps being retried on later
                        // frames.
                        if (slot != pickedCell || iconId == -1 || boardMode == 47 || boardMode == 48) {
                            drawCellSprite(graphics, boardTiles[slot], x, y, false);
                            drawCellOverlay(graphics, boardTiles[slot], x, y);
                            cellDirty[slot] = 1;
                        }
                    }
                } else if (cellDirty[slot] == 1 && boardTiles[slot] != 26) {
                    drawCellBackground(graphics, slot, boardOriginX + columnX[col], boardOriginY + rowY[row]);
                    cellDirty[slot] = 2;
                }
                col++;
                slot++;
            }
            row++;
            cell += 8;
        }
    }

    /**
     * Cells are first updated through screenGraphics, then the background image is copied, and the
     * foreground and actors are drawn over it, so that order decides what ends up on top.
     */
    private static void drawIntroScreen(Graphics graphics) {
        drawChangedCells(screenGraphics);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawBoard(graphics);
        choiceMade = true;
        paintActors(graphics);
        contentDirty = 0;
    }

    /**
     * Per-frame entry point. When contentDirty is set it rebuilds the board, clears the five slot and
     * indicator entries, and sets lastDrawnScore and bestPercent to -1, which makes drawStatusBar
     * redraw its text. Then boardMode chooses a dedicated painter or the default layered path.
     */
    private static void drawGameScreen(Graphics graphics) {
        // The guided first moves (gameMode 1) end whenever the board has no counted move
        // (availableMoves 0), so their overlay below shows only while the count is 1 or 2.
        if (availableMoves == 0)
            gameMode = 0;
        if (contentDirty != 0) {
            drawBoard();
            overlayState = -1;
            for (int index = 0; index < 5; index++) {
                lifeCounters[index] = 0;
                indicatorFrames[index] = -1;
            }

        }
        if (contentDirty != 0) {
            lastDrawnScore = -1;
            bestPercent = -1;
        }
        switch (boardMode) {
            case 17:
                drawIntroScreen(graphics);
                return;

            case 21:
                paintSelection(graphics);
                return;

            case 8:
                paintRanking(graphics);
                return;

            case 22:
                paintMenuOverlay(graphics);
                return;

            case 23:
                paintHighScores(graphics);
                return;

            case 35:
                paintMemoryBoard(graphics);
                return;

            case 36:
                paintResult(graphics);
                return;

            case 46:
                paintLoadingScreen(graphics);
                return;

            case 45:
                paintResultScreen(graphics);
                return;

            default:
                // Default order: update changed cells and the HUD off-screen, clear contentDirty,
                // copy the background image, then draw the overlay, foreground, particles, cascade
                // and actors in that order.
                drawChangedCells(screenGraphics);
                drawStatusBar();
                contentDirty = 0;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                if ((availableMoves == 1 || availableMoves == 2) && flagBits == 0 && gameMode == 1 && pageStep != 0 && gameType != 7)
                    drawLevelSelect(graphics);
                if (boardMode != 7)
                    drawBoard(graphics);
                drawParticles(true);
                // choiceMade is true only for boardMode 0 to 4, 14 and 48, and is set before
                // animateCascade and paintActors run.
                switch (boardMode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 14:
                    case 48:
                        choiceMade = true;
                        break;

                    default:
                        choiceMade = false;
                        break;
                }
                animateCascade(graphics);
                paintActors(graphics);
                drawParticles(false);
                return;
        }
    }

    /**
     * Draws the HUD for the current gameType into screenGraphics, always starting with palette 1
     * and ending with palette 0. Several modes redraw text only when contentDirty is set or an
     * animation step runs, leaving it untouched on other frames.
     */
    private static void drawStatusBar() {
        hudFont.setPalette(1);
        switch (gameType) {
            case 0:
                updateIndicators();
                updateLevelLabel();
                break;

            case 1:
                // Caps timeRemaining at maxTimeRemaining before anything reads it.
                if (timeRemaining > maxTimeRemaining)
                    timeRemaining = maxTimeRemaining;
                if (contentDirty != 0 || lastDrawnScore == -1) {
                    String text = new StringBuffer().append(getLibraryString(377)).append(" ").append(formatNumber(targetScore)).toString();
                    hudFont.drawString(screenGraphics, text, 4, 3, 20);
                }
                updateLevelLabel();
                break;

            case 2:
                boolean flag = false;
                if (contentDirty != 0 && hudAnimCountdown < 0) {
                    hudAnimCountdown = 0;
                }
                // hudAnimCountdown counts down through the animation: with 5 frames, values 4 to 0
                // show frames 0 to 4, then it reaches -1.
                if (hudAnimCountdown >= 0) {
                    flag = true;
                    sharedSheets[6].drawFrame(screenGraphics, 34, 10, 3, 0, 0, 0);
                    sharedSheets[30].drawAnimationFrame(screenGraphics, 0, sharedSheets[30].getFrameCount(0) - 1 - hudAnimCountdown, 10, 3, 0, 0, 0);
                    hudAnimCountdown--;
                } else if (chainLimit != shownCount) {
                    sharedSheets[6].drawFrame(screenGraphics, 34, 10, 3, 0, 0, 0);
                    sharedSheets[30].drawAnimationFrame(screenGraphics, 0, sharedSheets[30].getFrameCount(0) - 1, 10, 3, 0, 0, 0);
                }
                if (chainLimit != shownCount || flag) {
                    // When the animation has finished and chainCount is below chainLimit,
                    // chainCount advances by one and the animation restarts, so the count climbs
                    // one step per animation cycle.
                    if (shownCount < chainLimit && hudAnimCountdown == -1) {
                        shownCount++;
                        hudAnimCountdown = sharedSheets[30].getFrameCount(0) - 1;
                    }
                    // Shows the remaining amount as matchRunCount minus chainCount.
                    hudFont.drawString(screenGraphics, Integer.toString(totalCount - shownCount), 21, 13, 3);
                    hudFont.drawString(screenGraphics, getLibraryString(87), 37, 3, 20);
                }
                updateLevelLabel();
                break;

            case 3:
                flag = false;
                if (contentDirty != 0 && hudAnimCountdown < 0) {
                    hudAnimCountdown = 0;
                }
                // The target icon is redrawn while its animation runs or while collected has not
                // yet caught up with baseStats[targetKind].
                if (hudAnimCountdown >= 0 || collected != baseStats[targetKind]) {
                    sharedSheets[6].drawFrame(screenGraphics, 7, 88, 102, 0, 0, 0);
                    sharedSheets[6].drawFrame(screenGraphics, 34, 10, 3, 0, 0, 0);
                    sharedSheets[30].drawFrame(screenGraphics, 0, 10, 3, 0, 0, 0);
                    sharedSheets[32 + targetKind].drawAnimationFrame(screenGraphics, 1, hudAnimCountdown >= 0 ? hudAnimCountdown : 0, 21, 13, 0, 0, 0);
                    if (hudAnimCountdown >= 0)
                        hudAnimCountdown--;
                    flag = true;
                }
                if (contentDirty != 0 || flag) {
                    // collected moves up by one every second frame until it reaches both
                    // baseStats[targetKind] and targetCount, and each step restarts the icon
                    // animation if none is running.
                    if (collected < baseStats[targetKind] && collected < targetCount && tickCount % 2 == 0) {
                        collected++;
                        if (hudAnimCountdown == -1)
                            hudAnimCountdown = sharedSheets[32 + targetKind].getFrameCount(1) - 1;
                    }
                    hudFont.measure(new StringBuffer().append("  ").append(collected).append("/").append(targetCount).toString());
                    hudFont.drawString(screenGraphics, new StringBuffer().append(collected).append("/").append(targetCount).toString(), 37, 3, 20);
                }
                updateLevelLabel();
                break;

            case 4:
            case 7:
                updateLevelLabel();
                screenGraphics.setColor(0x24b);
                // Clears a 32 by 14 box and fills it from x = 135 with comboMeter * 3 pixels, so a
                // comboMeter of 10 fills 30 pixels, which is the most that fits inside the box.
                screenGraphics.fillRect(134, 6, 32, 14);
                if (comboMeter > 0) {
                    if (tickCount % 2 == 0)
                        screenGraphics.setColor(0x4da7cc);
                    else
                        screenGraphics.setColor(0x2c73be);
                    screenGraphics.fillRect(135, 7, comboMeter * 3, 12);
                }
                // configureSound is called on every frame on which timeRemaining equals exactly
                // 15.
                if (timeRemaining == 15)
                    configureSound(15, 1, 2);
                // The palette is saved and restored around the blinking time so the rest of the
                // HUD keeps its colour.
                int saved = hudFont.currentPalette;
                // Blink the remaining time while it is running low
                if (timeRemaining < 15 && timeRemaining > 0) {
                    if (tickCount % 2 == 0)
                        hudFont.setPalette(0);
                    else
                        hudFont.setPalette(1);
                } else {
                    hudFont.setPalette(1);
                }
                if (timeRemaining < 0)
                    timeRemaining = 0;
                hudFont.drawString(screenGraphics, formatTime(timeRemaining), 150, 13, 3);
                hudFont.setPalette(saved);
                break;

            case 5:
                drawCountdown();
                break;

            case 6:
                updateLevelLabel();
                break;

            case 8:
                drawHud(hudFont);
                break;
        }
        // For a gameType flagged in flagTable, left is the remaining bonus in thousandths,
        // so maxTimeRemaining must be non-zero here. With maxTimeRemaining 60, a bonus of 8 gives 133 and
        // starts sound 30, while 9 gives 150 and does not.
        if (flagTable[gameType]) {
            int left = (timeRemaining * 1000) / maxTimeRemaining;
            if (left < 142 && !allFilled && boardMode != 7 && !isSoundPlaying())
                startSound(30);
        }
        hudFont.setPalette(0);
    }

    /**
     * Draws the sprite for one tile centred at x, y; tile 26 and tiles with bit 0x8000 draw
     * nothing. Kinds 0 to 5 use sharedSheets[32 + kind], animated over 12 frames when flag or bit
     * 0x1000 is set, and 128 to 133 reuse the same sprites with frame 1.
     */
    private static void drawCellSprite(Graphics graphics, int tile, int x, int y, boolean flag) {
        if (tile == 26 || (tile & 0x8000) != 0)
            return;
        int kind = tile & 0xff;
        // In boardMode 14 tiles of powerCellType show specialReplace for 2 of every 4 frames,
        // making them blink.
        if (boardMode == 14 && kind == animStep2 && tickCount % 4 < 2)
            kind = specialReplace;
        // kind taken from the low byte is at most 255, so this branch fires only when
        // specialReplace supplied 65536. It then cycles through colorKinds every 4 frames:
        // tickCount 13 with colorCount 5 picks entry 3.
        if (kind == 65536)
            kind = colorKinds[tickCount / 4 % colorCount];
        if (kind >= 0 && kind < 6) {
            if (flag || (tile & 0x1000) != 0)
                sharedSheets[32 + kind].drawAnimationFrame(graphics, 1, tickCount % 12, x, y, 0, 0, 0);
            else
                sharedSheets[32 + kind].drawFrame(graphics, 0, x, y, 0, 0, 0);
        } else if (kind == 29)
            sharedSheets[39].drawFrame(graphics, 0, x, y, 0, 0, 0);
        else if (kind == 28)
            sharedSheets[40].drawFrame(graphics, 0, x, y, 0, 0, 0);
        else if (kind >= 128 && kind < 134) {
            kind -= 128;
            sharedSheets[32 + kind].drawFrame(graphics, 1, x, y, 0, 0, 0);
        } else if (kind == 24 || kind == 23) {
            sharedSheets[38].drawFrame(graphics, 0, x, y, 0, 0, 0);
            if ((tile & 0xf00) != 0)
                sharedSheets[23].drawAnimationFrame(graphics, 0, tickCount % 1, x, y, 0, 0, 0);
            else if ((tile & 0x1000) != 0)
                sharedSheets[22].drawAnimationFrame(graphics, 0, tickCount % 1, x, y, 0, 0, 0);
            else if ((tile & 0x10000) != 0)
                sharedSheets[25].drawAnimationFrame(graphics, 0, tickCount % 1, x, y, 0, 0, 0);
            else if ((tile & 0x4000) != 0)
                sharedSheets[24].drawAnimationFrame(graphics, 0, tickCount % 1, x, y, 0, 0, 0);
            else if ((tile & 0x80000) != 0)
                sharedSheets[31].drawFrame(graphics, 0, x, y, 0, 0, 0);
        } else if (kind == 25);
        else {
            // Any other kind except 25 is drawn as a red square showing its number.
            graphics.setColor(0xff0000);
            graphics.fillRect(x - 11, y - 11, 22, 22);
            textFont.drawString(graphics, (new StringBuffer()).append("").append(kind).toString(), x, y, 3);
        }
    }

    /**
     * Draws the second layer for a tile after drawCellSprite: bit 0x400000 adds sharedSheets[26] on
     * kinds 0 to 5 and 24, and kinds 128 to 133 get a 6-frame animation shifted 4 pixels up and
     * left.
     */
    private static void drawCellOverlay(Graphics graphics, int tile, int x, int y) {
        if (tile == 26 || (tile & 0x8000) != 0)
            return;
        int kind;
        if ((kind = tile & 0xff) >= 0 && kind < 6 || kind == 24) {
            if ((tile & 0x400000) != 0)
                sharedSheets[26].drawFrame(graphics, 0, x, y, 0, 0, 0);
        } else if (kind >= 128 && kind < 134)
            sharedSheets[13].drawAnimationFrame(graphics, 1, tickCount % 6, x - 4, y - 4, 0, 0, 0);
    }

    /**
     * Chooses the checkerboard shade from the parity of col + row: cell 9 (row 1, col 1) gives 0
     * and cell 1 gives 1. It then draws the region borders over the shade.
     */
    private static void drawCellBackground(Graphics graphics, int cell, int x, int y) {
        int shade = 0;
        if ((cell % 8 + cell / 8) % 2 == 0)
            shade = 0;
        else
            shade = 1;
        sharedSheets[30].drawFrame(graphics, shade, x, y, 0, 0, 0);
        drawRegionBorders(graphics, cell);
    }

    /**
     * Draws region border sprites over one cell, clipped to that cell's 21 by 21 square and keyed
     * on the region ids in cellRegion. A neighbour is skipped if its index fails isIndexValid or if
     * it shares the origin's region, unless it is the origin cell itself. drawnMask makes sure
     * each region id is drawn at most once per call, and region 0 is never drawn.
     */
    private static void drawRegionBorders(Graphics graphics, int i) {
        int x = i % 8;
        int y = i / 8;
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        int orgIndex = i;
        int drawnMask = 0;
        graphics.setClip(boardOriginX + columnX[x], boardOriginY + rowY[y], 21, 21);
        // Draw each neighbouring region once, clipped to this cell
        for (int n = 0; n < neighborOffsets.length; n++) {
            int j = i + neighborOffsets[n];
            if (!isIndexValid(j) || j != orgIndex && cellRegion[j] == cellRegion[orgIndex])
                continue;
            int dir = cellRegion[j];
            if (dir != 0 && (drawnMask & 1 << dir - 1) == 0) {
                drawnMask |= 1 << dir - 1;
                // Regions whose kindActive entry is 0 use the frame from shopNames, the others the
                // frame from shopDescs; both are placed at the region's pieceX/pieceY, and the
                // clip keeps only the part inside this cell.
                if (kindActive[dir] == 0)
                    sharedSheets[21].drawFrame(graphics, shopNames[dir & 0x3f], pieceX[dir & 0x3f], pieceY[dir & 0x3f], 0, 0, 0);
                else
                    sharedSheets[21].drawFrame(graphics, shopDescs[dir & 0x3f], pieceX[dir & 0x3f], pieceY[dir & 0x3f], 0, 0, 0);
            }
        }

        // Restores the caller's clip; without this, every later draw would be confined to this one
        // cell.
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    // ===== Cell drawing and movement =====
    /*
     * Runs a tile-matching board on an 8-column grid whose state sits in parallel static arrays
     * indexed by col + row * 8. It draws the board clipped to its rectangle, moves cells toward target
     * offsets, and repaints parts of the HUD only when their values change. Cell motion is advanced by
     * stepPhysics (fixed step, bottom-up) or smoothStep (halving), and drawBoard reads the same
     * cellOffsetX/cellOffsetY offsets they write. HUD routines compare a remembered value
     * (lastDrawnScore, shownDoneCount, levelText) with the current one and call paintClipped to restore
     * the background under stale text before drawing new text. choosePowerType picks a special tile
     * value and adjusts two odds counters on a 0..10000 scale, so an outcome becomes less likely after
     * it happens.
     */










    /**
     * Draws every cell's sprite when needed and always its overlay, then the swap animation on
     * top. Cells are 21 px, and +10 puts the draw point at the cell centre.
     */
    private static void drawBoard(Graphics graphics) {
        if (boardHidden) {
            return;
        }
        // The clip keeps sliding cells from drawing outside the board; it is reset to the full
        // 176x204 screen at the end.
        graphics.setClip(boardOriginX, boardOriginY, boardWidth * TILE_SIZE, boardHeight * TILE_SIZE);
        // Row stride is always 8, whatever boardWidth is, matching every other cell index in this
        // class.
        int playerCell = cursorCol + cursorRow * 8;
        int row = 0;
        int rowBase = 0;
        while (row < boardHeight) {
            int col = 0;
            int cell = rowBase;
            while (col < boardWidth) {
                int cellX = boardOriginX + cellOffsetX[cell] + CELL_INSET;
                int cellY = boardOriginY + cellOffsetY[cell] + CELL_INSET;
                boolean highlight = false;
                if (boardTiles[cell] == 65536) {
                    // cellDrawType keeps the tile value last drawn for a cell, and -1 clears that
                    // record.
                    cellDrawType[cell] = -1;
                }
                // In boardMode 14, cells whose kind equals powerCellType flash: tickCount % 4
                // < 2 holds on two frames out of four.
                if (boardMode == 14 && (boardTiles[cell] & 0xFF) == animStep2 && tickCount % 4 < 2) {
                    cellDrawType[cell] = -1;
                    highlight = true;
                }
                boolean isPlayerCell = cell == playerCell && boardMode == 1;
                // The sprite is redrawn only for cells marked 2 in cellDirty, the cursor cell in
                // boardMode 1, or flashing cells; the overlay is drawn for every cell.
                if (cellDirty[cell] == 2 || isPlayerCell) {
                    highlight = true;
                }
                if (highlight) {
                    drawCellSprite(graphics, boardTiles[cell], cellX, cellY, isPlayerCell);
                    cellDrawType[cell] = boardTiles[cell];
                }
                drawCellOverlay(graphics, boardTiles[cell], cellX, cellY);
                ++col;
                ++cell;
            }
            ++row;
            rowBase += 8;
        }
        if (blinkTimer > 0) {
            // Triangle wave: (blinkTimer & 7) * 2 gives 0..14, and values above 8 are folded, so
            // the offsets run 0,2,4,6,8,6,4,2 as blinkTimer counts.
            int bounce = (blinkTimer & 7) << 1;
            if (bounce > 8) {
                bounce = 16 - bounce;
            }
            int x1 = boardOriginX + cellOffsetX[blinkFrom];
            int y1 = boardOriginY + cellOffsetY[blinkFrom];
            int x2 = boardOriginX + cellOffsetX[blinkSecondCell];
            int y2 = boardOriginY + cellOffsetY[blinkSecondCell];
            // Backgrounds are painted at the unshifted positions first, so the previous frame's
            // offset tiles are covered before the two tiles are drawn moving toward each other.
            drawCellBackground(graphics, blinkFrom, x1, y1);
            drawCellBackground(graphics, blinkSecondCell, x2, y2);
            if (blinkHorizontal) {
                x1 += bounce;
                x2 -= bounce;
            } else {
                y1 += bounce;
                y2 -= bounce;
            }
            x1 += 10;
            x2 += 10;
            y1 += 10;
            y2 += 10;
            drawCellSprite(graphics, boardTiles[blinkFrom], x1, y1, false);
            drawCellOverlay(graphics, boardTiles[blinkFrom], x1, y1);
            drawCellSprite(graphics, boardTiles[blinkSecondCell], x2, y2, false);
            drawCellOverlay(graphics, boardTiles[blinkSecondCell], x2, y2);
        }
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Sets one frame per indicator: frame i or frame i + 5. It writes indicatorFrames only when
     * the value changes.
     */
    private static void updateIndicators() {
        for (int i = 0; i < 5; ++i) {
            int frame;
            if (allFilled) {
                // When allFilled, indicator i shows i + 5 while (tickCount - i) % 5 is 0 or 1,
                // so a two-lit wave moves across the five. While tickCount < i, the remainder
                // is negative and the indicator shows i.
                frame = (tickCount - i) % 5 != 0 && (tickCount - i) % 5 != 1 ? i : i + 5;
            } else {
                frame = lifeCounters[i] == 1 ? i : i + 5;
            }
            if (frame == indicatorFrames[i]) continue;
            indicatorFrames[i] = frame;
        }
    }

    /**
     * Jumps the cursor: powerCellType/specialReplace are set right on the target and lockCounter is 0, so
     * drawPlayer does no easing.
     */
    private static void setCursor(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        powerCellType = columnX[cursorCol] + CELL_INSET;
        specialReplace = rowY[cursorRow] + CELL_INSET;
        lockCounter = 0;
    }

    /**
     * Eases the cursor's draw position toward its cell, then draws the cursor sprite for the
     * current mode and the cell overlay at the exact target.
     */
    private static void drawPlayer(Graphics graphics) {
        int targetPx = columnX[cursorCol] + CELL_INSET;
        int targetPy = rowY[cursorRow] + CELL_INSET;
        int dx = targetPx - powerCellType;
        int dy = targetPy - specialReplace;
        if (lockCounter > 1) {
            // Each frame covers 1/lockCounter of the remaining gap. Example with a 21 px gap and
            // lockCounter 3: it moves 7, then 14/2 = 7, then the last 7 with the counter at 1,
            // arriving in three frames.
            dx /= lockCounter;
            dy /= lockCounter;
        }
        powerCellType += dx;
        specialReplace += dy;
        if (lockCounter > 0) {
            --lockCounter;
        }
        int screenX = boardOriginX + powerCellType;
        int screenY = boardOriginY + specialReplace;
        int cell = cursorCol + cursorRow * 8;
        if (gameType == 5) {
            sharedSheets[12].drawAnimationFrame(graphics, 0, tickCount / 2 % 4, screenX, screenY, 0, 0, 0);
        } else if (boardMode == 0) {
            if (boardTiles[cell] != 25) {
                int tileIndex;
                // The tile glow is drawn only for kinds 0..5 on a visible board, when the eased
                // position equals col*21+10 / row*21+10 exactly, the cell is marked 1 in
                // cellDirty, it is not part of a swap animation, flag 0x1000 is clear and the
                // board is not locked.
                if (!((tileIndex = boardTiles[cell] & 0xFF) < 0 || tileIndex >= 6 || boardHidden || powerCellType != cursorCol * TILE_SIZE + CELL_INSET || specialReplace != cursorRow * 21 + 10 || cellDirty[cell] != 1 || blinkTimer > 0 && (blinkFrom == cell || blinkSecondCell == cell) || (boardTiles[cell] & 0x1000) != 0 || boardSolved)) {
                    sharedSheets[32 + tileIndex].drawAnimationFrame(graphics, 2, tickCount / 2 % 4, screenX, screenY, 0, 0, 0);
                }
                sharedSheets[12].drawAnimationFrame(graphics, 0, tickCount / 2 % 3, screenX, screenY, 0, 0, 0);
            }
        } else if (boardMode == 1) {
            // boardMode 1 draws its cursor frame from the cell's top-left corner, hence the -10.
            sharedSheets[12].drawAnimationFrame(graphics, 1, tickCount / 4 % 3, screenX - 10, screenY - 10, 0, 0, 0);
        }
        drawCellOverlay(graphics, boardTiles[cell], boardOriginX + targetPx, boardOriginY + targetPy);
    }

    /**
     * Adds the score gained since the last call, divided by bonusDivisor, to timeRemaining and
     * caps it at maxTimeRemaining. Example: a 250-point gain with divisor 100 adds 2, and the remainder
     * 50 is dropped because scoreAtLastBonus jumps to currentScore. A divisor of 0 or less skips the
     * update and avoids dividing by zero.
     */
    private static void updateScore() {
        if (bonusDivisor > 0) {
            timeRemaining = maxTimeRemaining < timeRemaining + (currentScore - scoreAtLastBonus) / bonusDivisor ? maxTimeRemaining : timeRemaining + (currentScore - scoreAtLastBonus) / bonusDivisor;
            scoreAtLastBonus = currentScore;
        }
    }

    /**
     * After cascadeTimer passes cascadeDelay, each call spawns sprites along one anti-diagonal,
     * starting at the bottom-right corner and working toward the top-left, then resets the timer.
     */
    private static void animateCascade(Graphics graphics) {
        if (cascadeTimer > cascadeDelay) {
            if (sweepCol == -1) {
                sweepCol = boardWidth - 1;
                sweepRow = boardHeight - 1;
                spawnPiece(sweepCol, sweepRow);
            } else if (sweepCol > 0) {
                int col = sweepCol;
                while (col < boardWidth) {
                    spawnPiece(col, sweepRow);
                    --sweepRow;
                    ++col;
                }
                --sweepCol;
                sweepRow = boardHeight - 1;
            } else {
                // Once sweepCol is 0, diagonals start in column 0 at sweepRow and run up-right to
                // row 0. sweepCol is reused as the column counter and then set back to 0.
                int row = sweepRow;
                while (row >= 0) {
                    spawnPiece(sweepCol, row);
                    ++sweepCol;
                    --row;
                }
                sweepCol = 0;
                if (sweepRow > 0) {
                    --sweepRow;
                } else {
                    cascadeTimer = 0;
                    // The next sweep waits 196, 210 or 224 ticks.
                    cascadeDelay = 196 + randomBelow(3) * 14;
                    sweepCol = -1;
                }
            }
        }
        // The timer only advances in boardMode 0. A sweep that has started keeps going, because
        // cascadeTimer stays above cascadeDelay until the final reset.
        if (boardMode == 0) {
            ++cascadeTimer;
        }
    }

    /**
     * Adds a one-shot sprite at the centre of a kind 0..5 cell unless the board is hidden. Flag
     * 0x400000 suppresses it.
     */
    private static void spawnPiece(int col, int row) {
        int tileKind;
        int tile;
        if (!((tileKind = (tile = boardTiles[col + row * 8]) & 0xFF) < 0 || tileKind >= 6 || boardHidden)) {
            int px = boardOriginX + columnX[col] + CELL_INSET;
            int py = boardOriginY + rowY[row] + CELL_INSET;
            AnimatedSprite sprite = new AnimatedSprite(1, new int[]{4}, sharedSheets[32 + tileKind], px, py, null);
            if ((tile & 0x400000) == 0) {
                addActor(sprite);
            }
        }
    }

    /**
     * Draws the bonus box, combo bar and bonus number every call. The score and level text are
     * redrawn only when currentScore differs from lastDrawnScore.
     */
    private static void drawHud(BitmapFont font) {
        screenGraphics.setColor(587);
        screenGraphics.fillRect(134, 6, 32, 14);
        if (timeRemaining == 30) {
            // This runs on every frame while timeRemaining stays at 30, not once.
            configureSound(15, 1, 2);
        }
        if (comboMeter > 0) {
            if (tickCount % 2 == 0) {
                screenGraphics.setColor(5089228);
            } else {
                screenGraphics.setColor(2913214);
            }
            // The combo bar is 3 px per unit and alternates between two colours on even and odd
            // frames.
            screenGraphics.fillRect(135, 7, comboMeter * 3, 12);
        }
        int savedMode = font.currentPalette;
        // Between 1 and 14 the bonus number blinks by switching the font style each frame;
        // otherwise style 1 is used.
        if (timeRemaining < 15 && timeRemaining > 0) {
            if (tickCount % 2 == 0) {
                font.setPalette(1);
            } else {
                font.setPalette(0);
            }
        } else {
            font.setPalette(1);
        }
        if (timeRemaining < 0) {
            timeRemaining = 0;
        }
        // Negative values were clamped just above, so formatTime never receives one.
        font.drawString(screenGraphics, formatTime(timeRemaining), 150, 13, 3);
        font.setPalette(savedMode);
        if (lastDrawnScore != currentScore) {
            if (lastDrawnScore != -1) {
                font.measure(titleText);
                paintClipped(32, 7, 88, 12);
            }
            int savedMode2 = font.currentPalette;
            if (hasPushTile) {
                titleText = new StringBuffer().append(formatWithCommas(currentScore)).append("").toString();
            } else {
                // Without a push tile the text reads "score / target", with the target taken from
                // storyScoreTargets[activeChapter + 1].
                titleText = new StringBuffer().append(formatWithCommas(currentScore)).append(" / ").append(formatWithCommas(storyScoreTargets[activeChapter + 1])).toString();
            }
            if (hasChainTile) {
                // iconData packs a count and an icon: e.g. 0x13 gives (1 + 2) = 3 icons of
                // sharedSheets[35], spaced 10 px apart and shifted 5 px because the count is 3.
                int count = (iconData[chainLength] >> 4) + 2;
                int iconIndex = iconData[chainLength] & 0xF;
                int offset = 0;
                if (count == 3) {
                    offset += 5;
                }
                if (chainLength != chainGoalLength) {
                    for (int k = 0; k < count; ++k) {
                        sharedSheets[32 + iconIndex].drawFrame(screenGraphics, 8, 60 - (count >> 25) + 10 * k + offset, 14, 0, 0, 0);
                    }
                }
            } else {
                font.setPalette(1);
                font.drawString(screenGraphics, titleText, 75, 13, 3);
            }
            font.setPalette(savedMode2);
            String levelLabel;
            // The level label is rebuilt each time but is only replaced, after erasing the old
            // one's measured area, when the text differs.
            if (!(levelLabel = new StringBuffer().append(getLibraryString(82)).append(" ").append(Integer.toString(levelNumber + 1)).toString()).equals(levelText)) {
                if (lastDrawnScore != -1) {
                    font.measure(levelText);
                    paintClipped(135, 6, BitmapFont.stringWidth, BitmapFont.textHeight);
                }
                levelText = levelLabel;
            }
            lastDrawnScore = currentScore;
            font.setPalette(savedMode2);
        }
    }

    /**
     * Shows "done/total", where total is pendingCount + doneCount. For example, 3 done and 5
     * pending gives "3/8". It redraws only when doneCount changes, and -1 marks the first draw.
     */
    private static void drawCountdown() {
        if (shownDoneCount != doneCount) {
            String countText = new StringBuffer().append(doneCount).append("/").append(cellsRemaining + doneCount).toString();
            if (shownDoneCount != -1) {
                hudFont.measure(movesText);
                sharedSheets[6].drawFrame(screenGraphics, 7, 88, 102, 0, 0, 0);
            }
            movesText = countText;
            hudFont.drawString(screenGraphics, movesText, 4, 3, 20);
            shownDoneCount = doneCount;
        }
    }

    /**
     * Repaints the button layer inside one rectangle to erase stale text there, then restores the
     * caller's clip so later drawing is unaffected.
     */
    private static void paintClipped(int x, int y, int width, int height) {
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        screenGraphics.setClip(x, y, width, height);
        replayMode = true;
        drawHeader();
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Like the score part of drawHud, but it uses formatNumber, and outside gameType 8 the erase
     * happens right before the text is drawn.
     */
    private static void updateLevelLabel() {
        if (currentScore != lastDrawnScore) {
            if (lastDrawnScore != -1) {
                hudFont.measure(titleText);
                if (gameType == 8) {
                    paintClipped(32, 7, 88, 12);
                }
            }
            titleText = formatNumber(currentScore);
            if (gameType == 8) {
                if (hasChainTile && chainGoalLength != chainLength) {
                    int count = (iconData[chainLength] >> 4) + 2;
                    int iconIndex = iconData[chainLength] & 0xF;
                    for (int k = 0; k < count; ++k) {
                        // Chain icons are drawn in place of the score text while chainLength
                        // differs from chainGoalLength.
                        sharedSheets[32 + iconIndex].drawFrame(screenGraphics, 8, 119 - (count >> 10) + 10 * k, 19, 0, 0, 0);
                    }
                } else {
                    int savedMode = hudFont.currentPalette;
                    hudFont.drawString(screenGraphics, titleText, 75, 13, 3);
                    hudFont.setPalette(savedMode);
                }
            } else if (hasChainTile && chainGoalLength != chainLength) {
                int count = (iconData[chainLength] >> 4) + 2;
                int iconIndex = iconData[chainLength] & 0xF;
                for (int k = 0; k < count; ++k) {
                    sharedSheets[32 + iconIndex].drawFrame(screenGraphics, 8, 119 - (count >> 10) + 10 * k, 19, 0, 0, 0);
                }
            } else {
                paintClipped(32, 7, 88, 12);
                hudFont.drawString(screenGraphics, titleText, 75, 13, 3);
            }
            lastDrawnScore = currentScore;
        }
    }

    /**
     * -1 for textStart/textEnd means no segment yet, so drawScrollText starts a new pass on its
     * next call.
     */
    public static void resetTextScroll() {
        textPos = 0;
        textStart = -1;
        textEnd = -1;
        textPauseTicks = 0;
    }

    /**
     * Draws the whole text centred on x, then overdraws a window of maxChars characters that moves
     * one window further each call. Example: 11 characters with maxChars 4 give windows [0,4),
     * [4,8), [8,11), then an empty one. Without pauseAtEnd, the empty window resets the state and
     * the sweep starts again. With pauseAtEnd, the window stays empty, and the full text stops
     * being drawn once 30 calls have passed since the last reset.
     */
    public static void drawScrollText(Graphics graphics, BitmapFont font, String text, int x, int y, int maxChars, boolean pauseAtEnd) {
        if (textPos < maxChars && textEnd != text.length()) {
            textStart = 0;
            textEnd = findSplitIndex(text, textStart, maxChars);
            textPos = maxChars;
        } else if (textEnd < text.length()) {
            textStart = textEnd;
            textEnd = findSplitIndex(text, textStart, maxChars);
        } else {
            textStart = textEnd;
            textPos = 0;
        }
        font.measure(text);
        // The width read from BitmapFont.textWidth after measure centres the text; the window's x
        // is then moved right by the width of the text before it, less 1 px.
        int startX = x - (BitmapFont.stringWidth >> 1);
        if (!pauseAtEnd || textPauseTicks < 30) {
            font.drawString(graphics, text, startX, y, 20);
        }
        if (textEnd - textStart != 0) {
            String visible = text.substring(textStart, textEnd);
            String before;
            if (!(before = text.substring(0, textStart)).equals("")) {
                font.measure(before);
                startX += BitmapFont.stringWidth - 1;
            }
            font.drawString(graphics, visible, startX, y, 20);
        } else if (!pauseAtEnd) {
            textPos = 0;
            textStart = -1;
            textEnd = -1;
        }
        ++textPauseTicks;
    }

    /**
     * Returns min(start + count, text.length()); a count of 0 or less returns start.
     */
    private static int findSplitIndex(String text, int start, int count) {
        int index = start;
        while (index < text.length() && count > 0) {
            --count;
            ++index;
        }
        return index;
    }

    /**
     * Calls tick on each of four sprite slots and then drops the reference. The null checks make
     * repeated calls harmless.
     */
    private static void resetLayerRange() {
        if (sharedSheets[39] != null) {
            sharedSheets[39].release();
            sharedSheets[39] = null;
        }
        if (sharedSheets[21] != null) {
            sharedSheets[21].release();
            sharedSheets[21] = null;
        }
        if (sharedSheets[26] != null) {
            sharedSheets[26].release();
            sharedSheets[26] = null;
        }
        if (sharedSheets[40] != null) {
            sharedSheets[40].release();
            sharedSheets[40] = null;
        }
    }

    /**
     * Counts match groups: each cell not yet in a counted group is tested, and a hit adds the
     * matchRunCount and runCellCount values left by hasMatchWithFlag. cellHasItem is then added into
     * cellLinked so the group's other cells are skipped. nextGroupSlot is 0 during the scan and -1
     * after it.
     */
    private static void countMatches() {
        for (int k = 0; k < 64; ++k) {
            cellLinked[k] = 0;
        }
        groupCount = 0;
        totalRunCells = 0;
        nextGroupSlot = 0;
        int row = 0;
        int rowBase = 0;
        while (row < boardHeight) {
            int col = 0;
            int cell = rowBase;
            while (col < boardWidth) {
                if (cellLinked[cell] == 0 && hasMatchWithFlag(col, row, false)) {
                    groupCount += matchRunCount;
                    totalRunCells += runCellCount;
                    for (int k = 0; k < 64; ++k) {
                        cellLinked[k] += cellHasItem[k];
                    }
                }
                ++col;
                ++cell;
            }
            ++row;
            rowBase += 8;
        }
        nextGroupSlot = -1;
    }

    /**
     * Moves each cell by step pixels toward its target, scanning bottom row first and right to
     * left, and resolves landing tiles. It returns true while any cell is still delayed or more
     * than one step away; a final snap does not count as movement.
     */
    private static boolean stepPhysics(int step) {
        boolean moved = false;
        for (int k = 0; k < 8; ++k) {
            columnSettled[k] = 0;
        }
        int row = boardHeight - 1;
        int rowBase = (boardHeight - 1) * 8;
        while (row >= 0) {
            int col = boardWidth - 1;
            int cell = rowBase + boardWidth - 1;
            while (col >= 0) {
                if (cellDelays[cell] > 0) {
                    --cellDelays[cell];
                    if (cellDelays[cell] < 0) {
                        cellDelays[cell] = 0;
                    }
                    moved = true;
                } else {
                    int xNow = cellOffsetX[cell];
                    int xTarget = targetX[cell];
                    if (xNow != xTarget) {
                        // Within one step the cell snaps. Example: offset 18, target 21, step 4
                        // gives 21 at once.
                        if (Math.abs(xNow - xTarget) < step) {
                            cellOffsetX[cell] = xTarget;
                        } else {
                            moved = true;
                            if (xNow < xTarget) {
                                cellOffsetX[cell] = cellOffsetX[cell] + step;
                            } else {
                                cellOffsetX[cell] = cellOffsetX[cell] - step;
                            }
                        }
                    }
                    int yNow = cellOffsetY[cell];
                    int yTarget = targetY[cell];
                    if (yNow != yTarget) {
                        // Cells holding 25 snap straight to their vertical target.
                        if (Math.abs(yNow - yTarget) < step || boardTiles[cell] == 25) {
                            cellOffsetY[cell] = yTarget;
                        } else {
                            moved = true;
                            if (yNow < yTarget) {
                                cellOffsetY[cell] = cellOffsetY[cell] + step;
                            } else {
                                cellOffsetY[cell] = cellOffsetY[cell] - step;
                            }
                        }
                    }
                    // A settled tile with flag 0x100000 acts on the cell below, if there is one
                    // (below < 64) and its kind is not 32. Otherwise the tile clears itself.
                    if (cellOffsetY[cell] == yTarget && (boardTiles[cell] & 0x100000) != 0) {
                        int below = cell + 8;
                        columnSettled[col] = 1;
                        if (below < 64 && (boardTiles[below] & 0xFF) != 32) {
                            // cellWeight is 5 only while the cell below is cleared and goes back
                            // to 10 afterwards.
                            cellWeight = 5;
                            onCellCleared(below);
                            int belowKind = boardTiles[below] & 0xFF;
                            cellState[below] = 0;
                            if (belowKind < 6) {
                                boardTiles[below] = 25;
                                resetRow();
                                // A cleared kind 0..5 cell keeps the 0x100000 flag, so the same
                                // rule fires again one row lower on a later pass.
                                boardTiles[below] = boardTiles[below] | 0x100000;
                            } else if (belowKind != 28) {
                                boardTiles[below] = 25;
                                resetRow();
                            } else {
                                System.out.println("linearing move....");
                                onCellCleared(cell);
                                boardTiles[cell] = 25;
                                boardTiles[below] = 25;
                                resetRow();
                            }
                            cellWeight = 10;
                        } else {
                            onCellCleared(cell);
                            boardTiles[cell] = 25;
                            resetRow();
                        }
                    }
                }
                --col;
                --cell;
            }
            --row;
            rowBase -= 8;
        }
        return moved;
    }

    private static void logMessage(String message) {
        System.out.println(message);
    }

    /**
     * Maps a kind to a tile word: 0 gives 25, 1 gives 3840, 2 gives 4096 or 16384, and 3 and
     * higher give kind 24 (low byte 0x18) with one flag bit added.
     */
    private static int choosePowerType(int kind) {
        int power = 25;
        switch (kind) {
            case 0: {
                break;
            }
            case 1: {
                power = 3840;
                break;
            }
            case 2: {
                if (selectedChapter == 0 && gameType != 7) {
                    power = 4096;
                    break;
                }
                // Odds of 4096 are boardPadding/10000, and each outcome makes itself less likely.
                // Example: from 5000, a 4096 sets it to 5000*148>>8 = 2890; a 16384 sets it to
                // 10000 - 2890 = 7110.
                if (randomBelow(10000) <= boardPadding) {
                    power = 4096;
                    boardPadding = boardPadding * 148 >> 8;
                    logMessage(new StringBuffer().append("pSw -> ").append(boardPadding).toString());
                    break;
                }
                power = 16384;
                boardPadding = 10000 - ((10000 - boardPadding) * 148 >> 8);
                logMessage(new StringBuffer().append("pSw -> ").append(boardPadding).toString());
                break;
            }
            case 3: {
                boolean hasBomb = false;
                for (int k = 0; k < 64; ++k) {
                    if ((boardTiles[k] & 0x2000) == 0) continue;
                    hasBomb = true;
                    break;
                }
                // If no tile has flag 0x2000 yet, kind 24 with that flag (8216) is always
                // returned.
                if (!hasBomb) {
                    power = 8216;
                    break;
                }
                int pick;
                // Rerolls until the pick is allowed: 0 needs currentLevel 8 or more, 2 needs 1 or
                // more, and 5 needs 3 or more and returnToLevel false. Picks 1, 3 and 4 are always
                // allowed, so the loop ends.
                for (pick = randomBelow(6); pick == 0 && selectedChapter < 8 || pick == 2 && selectedChapter < 1 || pick == 5 && selectedChapter < 3 || pick == 5 && returnToLevel; pick = randomBelow(6)) {
                }
                switch (pick) {
                    case 0: {
                        pick = 131072;
                        break;
                    }
                    case 1: {
                        pick = 3840;
                        break;
                    }
                    case 2: {
                        pick = 16384;
                        break;
                    }
                    case 3: {
                        pick = 4096;
                        break;
                    }
                    case 4: {
                        pick = 65536;
                        break;
                    }
                    case 5: {
                        pick = 524288;
                        break;
                    }
                }
                power = 0x18 | pick;
                break;
            }
            default: {
                if (selectedChapter > 2) {
                    // From level 3 on, 524312 comes when the roll exceeds animationTicks and
                    // returnToLevel is false. That pushes animationTicks toward 10000, while 65560
                    // scales it down by 148/256, the same balancing as boardPadding.
                    if (randomBelow(10000) > animationTicks && !returnToLevel) {
                        power = 524312;
                        animationTicks = 10000 - ((10000 - animationTicks) * 148 >> 8);
                        logMessage(new StringBuffer().append("pbl -> ").append(animationTicks).toString());
                        break;
                    }
                    power = 65560;
                    animationTicks = animationTicks * 148 >> 8;
                    logMessage(new StringBuffer().append("pbl -> ").append(animationTicks).toString());
                    break;
                }
                power = 65560;
            }
        }
        return power;
    }

    /**
     * Returns -value for zero and negatives; Integer.MIN_VALUE comes back unchanged because its
     * negation overflows.
     */
    private static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    // True when both cell indexes share a row or a column of the 8-wide board.
    private static boolean isAdjacent(int first, int second) {
        int diff;
        if ((diff = first ^ second) < 8) {
            return true;
        }
        if ((diff & 7) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves every cell halfway toward its target each call, scanning top-down, and snaps once
     * within step. Example with step 4 and target 21: 0, 10, 15, 18, then 21. It returns true only
     * while some cell is delayed or still at least step away. Unlike stepPhysics, it clears no
     * tiles.
     */
    private static boolean smoothStep(int step) {
        boolean moved = false;
        int row = 0;
        int rowBase = 0;
        while (row < boardHeight) {
            int col = 0;
            int cell = rowBase;
            while (col < boardWidth) {
                if (cellDelays[cell] > 0) {
                    --cellDelays[cell];
                    moved = true;
                } else {
                    int xNow = cellOffsetX[cell];
                    int xTarget = targetX[cell];
                    if (xNow != xTarget) {
                        if (Math.abs(xNow - xTarget) < step) {
                            xNow = xTarget;
                        } else {
                            moved = true;
                        }
                        cellOffsetX[cell] = (xNow + xTarget) / 2;
                    }
                    int yNow = cellOffsetY[cell];
                    int yTarget = targetY[cell];
                    if (yNow != yTarget) {
                        if (Math.abs(yNow - yTarget) < step) {
                            yNow = yTarget;
                        } else {
                            moved = true;
                        }
                        cellOffsetY[cell] = (yNow + yTarget) / 2;
                    }
                }
                ++col;
                ++cell;
            }
            ++row;
            rowBase += 8;
        }
        return moved;
    }

    /**
     * Sets animRow to 4 before calling compactCells for every one of the 8 columns, whatever
     * boardWidth is.
     */
    private static void resetRow() {
        animRow = 4;
        for (int col = 0; col < 8; ++col) {
            compactCells(animRow, col, 7, true);
        }
    }

    // ===== Swap, match and drop =====
    /*
     * Keeps the shared state of a tile-matching board, up to 8 by 8, and the static routines that
     * swap, match, drop and animate its tiles. Every cell is addressed as col + row * 8, and many
     * parallel arrays (tiles, drawn positions, targets, delays, flags) use that index, so any routine
     * that moves a tile must keep them in step. A match scan clears and then fills cellHasItem,
     * runCellCount, matchRunCount and the group records for callers to read. compactCells drops tiles into
     * gaps and sets delays, which animateCells counts down while it brings drawn positions to their
     * targets.
     */
    /**
     * All state is static, so there is one board per program run and none of these methods needs an
     * instance.
     */

















    /**
     * Swaps the tile at (col, row) with its neighbour in direction dir (1 left, 2 right, 3 up, 4
     * down), returning false with nothing changed at a board edge or when the neighbour is 26.
     * With moveOffsets, each cell's drawn position shifts 21 pixels back toward where its new tile
     * came from, so both tiles are still drawn in place until animateCells slides them.
     */
    private static boolean tryMoveDirection(int dir, int col, int row, boolean moveOffsets) {
        // The stride is always 8, so boardWidth and boardHeight only decide which moves are
        // allowed at the right and bottom edges.
        int idx = col + row * 8;
        int tile = boardTiles[idx];
        // Starts equal to idx, so a dir outside 1 to 4 swaps nothing but still passes through the
        // rewrite below and returns true.
        int other = idx;
        switch (dir) {
            case 1:
                if (col == 0) {
                    return false;
                }
                other = idx - 1;
                if (!isPassable(boardTiles[other])) {
                    return false;
                }
                boardTiles[idx] = boardTiles[other];
                boardTiles[other] = tile;
                if (moveOffsets) {
                    cellOffsetX[idx] -= TILE_SIZE;
                    cellOffsetX[other] += TILE_SIZE;
                }
                break;
            case 2:
                if (col == boardWidth - 1) {
                    return false;
                }
                other = idx + 1;
                if (!isPassable(boardTiles[other])) {
                    return false;
                }
                boardTiles[idx] = boardTiles[other];
                boardTiles[other] = tile;
                if (moveOffsets) {
                    cellOffsetX[idx] += TILE_SIZE;
                    cellOffsetX[other] -= TILE_SIZE;
                }
                break;
            case 3:
                if (row == 0) {
                    return false;
                }
                other = idx - 8;
                if (!isPassable(boardTiles[other])) {
                    return false;
                }
                boardTiles[idx] = boardTiles[other];
                boardTiles[other] = tile;
                if (moveOffsets) {
                    cellOffsetY[idx] -= TILE_SIZE;
                    cellOffsetY[other] += TILE_SIZE;
                }
                break;
            case 4:
                if (row == boardHeight - 1) {
                    return false;
                }
                other = idx + 8;
                if (!isPassable(boardTiles[other])) {
                    return false;
                }
                boardTiles[idx] = boardTiles[other];
                boardTiles[other] = tile;
                if (moveOffsets) {
                    cellOffsetY[idx] += TILE_SIZE;
                    cellOffsetY[other] -= TILE_SIZE;
                }
                break;
        }
        // A cell whose type byte is 24 after the swap is rewritten: with flag 0x20000 it becomes a
        // plain 22, otherwise its type byte becomes 23 and other flag bits stay. Example: 0x100018
        // ^ 24 gives 0x100000, then | 23 gives 0x100017.
        if ((boardTiles[idx] & 0xFF) == 24) {
            if ((boardTiles[idx] & 0x20000) != 0) {
                boardTiles[idx] = 22;
            } else {
                boardTiles[idx] = (boardTiles[idx] ^ 24) | 23;
            }
        }
        if ((boardTiles[other] & 0xFF) == 24) {
            if ((boardTiles[other] & 0x20000) != 0) {
                boardTiles[other] = 22;
            } else {
                boardTiles[other] = (boardTiles[other] ^ 24) | 23;
            }
        }
        return true;
    }

    /**
     * Swaps two cells by index with the tile rewrite on; no neighbour or bounds check is made, so
     * callers pass indices 0 to 63.
     */
    private static boolean swapCells(int first, int second, boolean moveOffsets) {
        return swapCellsWithState(first, second, moveOffsets, true);
    }

    /**
     * Swaps the values of two cells unconditionally and always returns true. With moveOffsets,
     * cellFrame and both drawn positions swap too, so each tile keeps its extra byte and is drawn
     * where it was; unlike tryMoveDirection no 21-pixel shift is added. With fixTiles, 24 is
     * rewritten as in tryMoveDirection and a cell left holding a plain 22 gets cellCount 127.
     */
    private static boolean swapCellsWithState(int first, int second, boolean moveOffsets, boolean fixTiles) {
        int tmpTile = boardTiles[second];
        boardTiles[second] = boardTiles[first];
        boardTiles[first] = tmpTile;
        if (moveOffsets) {
            byte tmpExtra = cellFrame[second];
            cellFrame[second] = cellFrame[first];
            cellFrame[first] = tmpExtra;
            int tmpOffsetY = cellOffsetY[second];
            cellOffsetY[second] = cellOffsetY[first];
            cellOffsetY[first] = tmpOffsetY;
            int tmpOffsetX = cellOffsetX[second];
            cellOffsetX[second] = cellOffsetX[first];
            cellOffsetX[first] = tmpOffsetX;
        }
        if (fixTiles) {
            if ((boardTiles[second] & 0xFF) == 24) {
                if ((boardTiles[second] & 0x20000) != 0) {
                    boardTiles[second] = 22;
                } else {
                    boardTiles[second] = (boardTiles[second] ^ 24) | 23;
                }
            }
            if ((boardTiles[first] & 0xFF) == 24) {
                if ((boardTiles[first] & 0x20000) != 0) {
                    boardTiles[first] = 22;
                } else {
                    boardTiles[first] = (boardTiles[first] ^ 24) | 23;
                }
            }
            // The whole value is compared, so only a 22 with no flag bits, such as one just made
            // from a 24 carrying 0x20000, is marked.
            if (boardTiles[second] == 22) {
                cellCount[second] = (byte) 127;
            }
            if (boardTiles[first] == 22) {
                cellCount[first] = (byte) 127;
            }
        }
        return true;
    }

    /**
     * Compares the whole value, so a 26 with flag bits is not a blocker here, while isPassable
     * looks only at the low byte.
     */
    private static boolean isBlocker(int tile) {
        if (tile == 26) {
            return true;
        }
        return false;
    }

    private static boolean isPassable(int tile) {
        if ((tile & 0xFF) != 26) {
            return true;
        }
        return false;
    }

    /**
     * Replaces a cell's value and keeps baseStats right: the old type's count drops and the new
     * type's count rises, each only when its low byte is below 6. Example: replacing type 2 with
     * 0x100004 moves one from baseStats[2] to baseStats[4].
     */
    private static void setCellType(int idx, int type) {
        int oldType;
        if ((oldType = boardTiles[idx] & 0xFF) < 6) {
            keyBuffer[oldType]--;
        }
        boardTiles[idx] = type;
        int newType;
        if ((newType = boardTiles[idx] & 0xFF) < 6) {
            keyBuffer[newType]++;
        }
    }

    /**
     * Lets the tiles of one column fall into cells holding 25, scanning from maxRow up to row 0;
     * only mode 4 does anything. Each tile above a gap moves to the lowest open gap, 25 takes its
     * old place and its extra byte follows, while 26 cells stay fixed and are stepped over. With
     * animate, the emptied cells at the top are then refilled with new tiles dropping in from
     * above the board.
     */
    private static void compactCells(int mode, int col, int maxRow, boolean animate) {
        // Becomes 0 in game modes 4 and 9, which turns off the refill at the end.
        int slide = 1;
        if (gameType == 4 || gameType == 9) {
            slide = 0;
        }
        // Row of the lowest empty cell still to be filled; -1 until the first 25 is met.
        int gapRow = -1;
        switch (mode) {
            case 4:
                {
                    // Row of the last tile moved; a 28 that is moved when not directly above that
                    // tile gets flag 0x100000.
                    int prevRow = 7;
                    for (int row = maxRow; row >= 0; row--) {
                        int tile;
                        if (!isBlocker(tile = boardTiles[col + row * 8])) {
                            // On the first gap, remember its row and step up past further gaps and
                            // blockers to the next tile; row++ cancels the loop's row-- so that
                            // tile is handled next.
                            if (tile == 25) {
                                gapRow = row;
                                while (row >= 0) {
                                    int other;
                                    if ((other = boardTiles[col + row * 8]) == 25 || isBlocker(other)) {
                                        row--;
                                        continue;
                                    }
                                    // A 28 directly above the first run of gaps is flagged
                                    // 0x100000 before it is moved.
                                    if (other == 28) {
                                        boardTiles[col + row * 8] |= 0x100000;
                                    }
                                    break;
                                }
                                row++;
                                continue;
                            }
                            if (gapRow == -1) {
                                continue;
                            }
                            int idx = col + row * 8;
                            int gapIdx = col + gapRow * 8;
                            if (boardTiles[idx] == 28 && prevRow != row + 1) {
                                boardTiles[idx] |= 0x100000;
                            }
                            prevRow = row;
                            boardTiles[gapIdx] = boardTiles[idx];
                            cellFrame[gapIdx] = cellFrame[idx];
                            boardTiles[idx] = 25;
                            cellFrame[idx] = 0;
                            if (animate) {
                                // Example: a tile falling from row 5 into gap row 7 has its Y
                                // position lowered by 42, back to 105, so it is drawn where it was
                                // and then moves down; the emptied cell is set to its own row, 5 *
                                // 21 = 105.
                                cellOffsetY[col + gapRow * 8] += 21 * (row - gapRow);
                                cellOffsetY[col + row * 8] = row * TILE_SIZE;
                            }
                            // The next tile fills the cell just above, skipping any blockers
                            // between.
                            gapRow--;
                            while (gapRow >= 0 && isBlocker(boardTiles[col + gapRow * 8])) {
                                gapRow--;
                            }
                            // Step up over gaps and blockers to the next tile to drop; row++
                            // offsets the for-loop's decrement.
                            while (row >= 0) {
                                int scan;
                                if ((scan = boardTiles[col + row * 8]) != 25 &&
                                        !isBlocker(scan)) {
                                    break;
                                }
                                row--;
                            }
                            row++;
                        }
                    }
                    // After the scan every non-blocker cell from gapRow up to row 0 is empty; -1
                    // means no gap was found and nothing is refilled.
                    if (animate && gapRow != -1) {
                        if (slide != 0) {
                            // refill the emptied cells above the gap with new tiles dropping in
                            for (int row = gapRow; row >= 0; row--) {
                                int idx = col + row * 8;
                                if (!isBlocker(boardTiles[idx])) {
                                    // New types go through setCellType so baseStats stays right.
                                    setCellType(idx, pickMove(col, row));
                                    cellOffsetX[idx] = col * TILE_SIZE;
                                    // Refilled tiles are stacked above the top edge in order.
                                    // Example: gapRow 1 puts row 1 at -21 and row 0 at -42, one
                                    // cell apart.
                                    cellOffsetY[idx] = (-1 - gapRow + row) * 21;
                                }
                            }
                            // Every cell in the column that is away from its target waits one
                            // frame in animateCells before moving.
                            for (int row = boardHeight - 1; row >= 0; row--) {
                                int idx = col + row * 8;
                                if (cellOffsetY[idx] != targetY[idx]) {
                                    cellDelays[idx] = 1;
                                }
                            }
                            break;
                        }
                        // Without refill the top gap is set to 25 and nothing new is added.
                        boardTiles[col + gapRow * 8] = 25;
                        break;
                    }
                    break;
                }
        }
    }

    /**
     * True when the longest run through the cell is at least 3 long and carries bit 0x100, meaning
     * it holds a same-type neighbour and not only 24 tiles.
     */
    private static boolean isSpecialMatch(int col, int row) {
        int matchValue;
        if (((matchValue = matchLength(col, row, 0)) & ~0x100) >= 3 && (matchValue & 0x100) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts all three same-type counters at extra; with -1, as the wildcard path passes, bit
     * 0x100 needs at least two same-type neighbours in the winning line.
     */
    private static int matchLength(int col, int row, int extra) {
        return measureMatch(col, row, extra, extra, extra);
    }

    // Returns the longest run through the cell; bit 0x100 is set when the run holds same-type tiles.
    private static int measureMatch(int col, int row, int totalSame, int horizSame, int vertSame) {
        int idx = col + row * 8;
        int tile;
        // Cells holding 25, 28, 26 or a type with bit 0x80, or that are blocked or held, give 0.
        if ((tile = boardTiles[idx] & 0xFF) != 25 && tile != 28 && (tile & 0x80) == 0 &&
                tile != 65536 && !isBlocker(tile) && blockedFlags[idx] == 0 && cellHeld[idx] == 0) {
            if (tile == 24) {
                // wildcard: try each neighbouring tile type in its place
                int best = 0;
                // foundMask keeps each neighbouring type from being tried twice, and the saved
                // value is put back after each try, so the board is unchanged on return.
                int foundMask = 0;
                for (int k = 0; k < 4; k++) {
                    int nx = col + dirX[k];
                    int ny = row + dirY[k];
                    int type;
                    if (inBounds(nx, ny) &&
                            (type = boardTiles[nx + ny * 8] & 0xFF) >= 0 && type < 6 && (foundMask & 1 << type) == 0) {
                        int saved = boardTiles[idx];
                        boardTiles[idx] = type;
                        foundMask |= 1 << type;
                        // The packed results are compared as whole ints, so a result with bit
                        // 0x100 beats any plain length below 256.
                        best = (best > matchLength(col, row, -1) ?
                                best :
                                matchLength(col, row, -1));
                        boardTiles[idx] = saved;
                    }
                }
                return best;
            }
            // The run counts the cell plus same-type neighbours; on each side it also runs over 24
            // tiles unless this tile is 29, and a blocked or held cell ends each scan.
            int runH = 1;
            int left = idx - 1;
            for (int x = col - 1; x >= 0; x--) {
                int other = boardTiles[left] & 0xFF;
                if (blockedFlags[left] != 0 || cellHeld[left] != 0) {
                    break;
                }
                if (other == tile) {
                    runH++;
                    totalSame++;
                    horizSame++;
                } else {
                    if (other != 24 || tile == 29) {
                        break;
                    }
                    runH++;
                }
                left--;
            }
            int right = idx + 1;
            for (int x = col + 1; x < 8; x++) {
                int other = boardTiles[right] & 0xFF;
                if (blockedFlags[right] != 0 || cellHeld[right] != 0) {
                    break;
                }
                if (other == tile) {
                    runH++;
                    totalSame++;
                    horizSame++;
                } else {
                    if (other != 24 || tile == 29) {
                        break;
                    }
                    runH++;
                }
                right++;
            }
            int runV = 1;
            int up = idx - 8;
            for (int y = row - 1; y >= 0; y--) {
                int other = boardTiles[up] & 0xFF;
                if (blockedFlags[up] != 0 || cellHeld[up] != 0) {
                    break;
                }
                if (other == tile) {
                    runV++;
                    totalSame++;
                    vertSame++;
                } else {
                    if (other != 24 || tile == 29) {
                        break;
                    }
                    runV++;
                }
                up -= 8;
            }
            int down = idx + 8;
            for (int y = row + 1; y < 8; y++) {
                int other = boardTiles[down] & 0xFF;
                if (blockedFlags[down] != 0 || cellHeld[down] != 0) {
                    break;
                }
                if (other == tile) {
                    runV++;
                    totalSame++;
                    vertSame++;
                } else {
                    if (other != 24 || tile == 29) {
                        break;
                    }
                    runV++;
                }
                down += 8;
            }
            // The longer line wins, the horizontal one on a tie, and bit 0x100 is added when both
            // the whole count and that line's count rose above their start. Example with extra 0:
            // a 3 with a 3 and then a 24 to its left gives runH 3, totalSame 1 and horizSame 1, so
            // 3 | 0x100 = 259.
            if (runH >= runV) {
                if (totalSame <= 0 || horizSame <= 0) {
                    return runH;
                }
                return runH | 0x100;
            }
            if (totalSame <= 0 || vertSame <= 0) {
                return runV;
            }
            return runV | 0x100;
        }
        return 0;
    }

    private static boolean inBounds(int col, int row) {
        // OR-ing the four values is negative if any one is, so this checks 0 to 7 for both
        // coordinates in one test, using the fixed size 8 rather than boardWidth or boardHeight.
        if ((col | row | (7 - col | 7 - row)) >= 0) {
            return true;
        }
        return false;
    }

    private static boolean isIndexValid(int i) {
        // Same test for an index 0 to 63.
        if ((i | 63 - i) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Scans with flagA off, so 24 tiles are not taken into runs.
     */
    private static boolean hasMatch(int col, int row) {
        return hasMatchWithFlag(col, row, false);
    }

    private static boolean hasMatchWithFlag(int col, int row, boolean flag) {
        return hasMatchAt(col, row, flag, false);
    }

    /**
     * Reports whether any run passes through the cell, first clearing cellHasItem, runCellCount and
     * matchRunCount so they describe this scan only. Cells holding 25, 26 or a type with bit 0x80
     * return false without touching that state. Group records are not cleared; new ones are
     * appended at nextGroupSlot.
     */
    private static boolean hasMatchAt(int col, int row, boolean flag, boolean flag2) {
        int tile;
        if ((tile = boardTiles[col + row * 8] & 0xFF) == 25 || (tile & 0x80) != 0 || tile == 65536 ||
                isBlocker(tile)) {
            return false;
        }
        for (int i = 0; i < 64; i++) {
            cellHasItem[i] = 0;
        }
        runCellCount = 0;
        matchRunCount = 0;
        scanMatches(col, row, 0, flag, flag2);
        if (matchRunCount > 0) {
            return true;
        }
        return false;
    }

    private static void scanMatches(int col, int row, int count, boolean flagA, boolean flagB) {
        int horizCount = count;
        int fromCheck = count == -1 ? 1 : 0;
        int mixedH = 0;
        int mixedV = 0;
        if (col < 0 || col >= 8) {
            return;
        }
        if (row < 0 || row >= 8) {
            return;
        }
        int idx = col + row * 8;
        int tile;
        // Tile 29 only joins same-type tiles, so turning flagA off keeps 24 tiles out of its runs.
        if ((tile = boardTiles[idx] & 0xFF) == 29) {
            flagA = false;
            fromCheck = 1;
        }
        if (blockedFlags[idx] != 0 ||
                tile == 24) {
            return;
        }
        // A 22 reached directly is a hit on its own only when its cellCount is 127. matchRunCount
        // counts it even when recording is off, but the cell mark, the 3 points and the one-cell
        // group are added only while nextGroupSlot is non-negative.
        if (tile == 22 && count != -1) {
            if (cellCount[idx] == 127) {
                matchRunCount++;
                if (nextGroupSlot >= 0) {
                    groupStart[nextGroupSlot] = idx;
                    groupAxis[nextGroupSlot] = 0;
                    groupSize[nextGroupSlot] = 1;
                    groupActive[nextGroupSlot] = 0;
                    groupLane[nextGroupSlot++] = -1;
                    cellHasItem[idx] = 1;
                    runCellCount += 3;
                }
            }
            return;
        }
        if (tile == 23 || tile == 22) {
            // rescan with each neighbouring tile type standing in for this cell
            int typeMask;
            int k;
            for (typeMask = 0, k = 0; k < 4; k++) {
                int nx = col + dirX[k];
                int ny = row + dirY[k];
                int type;
                if (inBounds(nx, ny) &&
                        (type = boardTiles[nx + ny * 8] & 0xFF) >= 0 && type < 6 && (typeMask & 1 << type) == 0) {
                    int saved = boardTiles[idx];
                    boardTiles[idx] = type;
                    typeMask |= 1 << type;
                    // Each distinct type 0 to 5 among the four neighbours is tried once as a
                    // rescan with count -1, and the cell's value is restored after each, so one 23
                    // or 22 can complete runs of several types.
                    scanMatches(col, row, -1, flagA, flagB);
                    boardTiles[idx] = saved;
                }
            }
            return;
        }
        if (tile == 28) {
            return;
        }
        // wildcards (24) met on the way are marked as 27 while the run is measured
        int left;
        for (left = col - 1; left >= 0; left--) {
            int cell = left + row * 8;
            int t = boardTiles[cell] & 0xFF;
            if (flagA && blockedFlags[cell] == 0 && t == 24) {
                boardTiles[cell] = (boardTiles[cell] ^ 24) | 27;
                t = 27;
            }
            // The run stops at a blocked cell, or at a tile of another type unless that tile is
            // 23, 22 or 27 and this tile is not 29; such mixed cells set mixedH.
            if (blockedFlags[cell] != 0 ||
                    (tile != t && (tile == 29 || (t != 23 && t != 22 && t != 27)))) {
                break;
            }
            if (tile == t) {
                count++;
            } else {
                mixedH = 1;
            }
        }
        int right;
        for (right = col + 1; right < 8; right++) {
            int cell = right + row * 8;
            int t = boardTiles[cell] & 0xFF;
            if (flagA && blockedFlags[cell] == 0 && t == 24) {
                boardTiles[cell] = (boardTiles[cell] ^ 24) | 27;
                t = 27;
            }
            if (blockedFlags[cell] != 0 ||
                    (tile != t && (tile == 29 || (t != 23 && t != 22 && t != 27)))) {
                break;
            }
            if (tile == t) {
                count++;
            } else {
                mixedH = 1;
            }
        }
        // right - left - 1 is the run length, so > 3 means three or more cells, and count > 0
        // requires a same-type neighbour. Example: a 2 at col 3 with 2s at cols 2 and 4 stops at
        // left 1 and right 5, giving length 3 and count 2.
        if (right - left > 3 && count > 0) {
            for (int i = left + 1; i < right; i++) {
                int j = i + row * 8;
                cellHasItem[j] |= 0x2;
                // Accepted 27s become 23, or a plain 22 when they carried 0x20000, the same
                // rewrite swaps apply to 24.
                if ((boardTiles[j] & 0xFF) == 27) {
                    if ((boardTiles[j] & 0x20000) != 0) {
                        boardTiles[j] = 22;
                    } else {
                        boardTiles[j] = (boardTiles[j] ^ 27) | 23;
                    }
                }
            }
            runCellCount += right - left - 1;
            matchRunCount++;
            if (nextGroupSlot >= 0) {
                // Index of the leftmost cell of the run in this row.
                groupStart[nextGroupSlot] = left + row * 8 + 1;
                groupAxis[nextGroupSlot] = 2;
                groupSize[nextGroupSlot] = right - left - 1;
                groupActive[nextGroupSlot] = (byte) ((fromCheck | mixedH) != 0 ? 0 : 1);
                groupLane[nextGroupSlot++] = tile;
            }
        } else {
            // A run that is not accepted turns its 27s back to 24 with flag bits kept, so the
            // board is unchanged.
            for (int i = left + 1; i < right; i++) {
                int j = i + row * 8;
                if ((boardTiles[j] & 0xFF) == 27) {
                    boardTiles[j] = (boardTiles[j] ^ 27) | 24;
                }
            }
        }
        // Restarts from the count passed in, so the vertical run is judged apart from the
        // horizontal one; a cell in both runs ends up marked 0x3.
        int vertStart = horizCount;
        int up;
        for (up = row - 1; up >= 0; up--) {
            int cell = col + up * 8;
            int t = boardTiles[cell] & 0xFF;
            if (flagA && blockedFlags[cell] == 0 && t == 24) {
                boardTiles[cell] = (boardTiles[cell] ^ 24) | 27;
                t = 27;
            }
            if (blockedFlags[cell] != 0 ||
                    (tile != t && (tile == 29 || (t != 23 && t != 22 && t != 27)))) {
                break;
            }
            if (tile == t) {
                vertStart++;
            } else {
                mixedV = 1;
            }
        }
        int down;
        for (down = row + 1; down < 8; down++) {
            int cell = col + down * 8;
            int t = boardTiles[cell] & 0xFF;
            if (flagA && blockedFlags[cell] == 0 && t == 24) {
                boardTiles[cell] = (boardTiles[cell] ^ 24) | 27;
                t = 27;
            }
            if (blockedFlags[cell] != 0 ||
                    (tile != t && (tile == 29 || (t != 23 && t != 22 && t != 27)))) {
                break;
            }
            if (tile == t) {
                vertStart++;
            } else {
                mixedV = 1;
            }
        }
        if (down - up <= 3 || vertStart <= 0) {
            for (int i = up + 1; i < down; i++) {
                int j = col + i * 8;
                if ((boardTiles[j] & 0xFF) == 27) {
                    boardTiles[j] = (boardTiles[j] ^ 27) | 24;
                }
            }
        } else {
            for (int i = up + 1; i < down; i++) {
                int j = col + i * 8;
                cellHasItem[j] |= 0x1;
                if ((boardTiles[j] & 0xFF) == 27) {
                    if ((boardTiles[j] & 0x20000) != 0) {
                        boardTiles[j] = 22;
                    } else {
                        boardTiles[j] = (boardTiles[j] ^ 27) | 23;
                    }
                }
            }
            runCellCount += down - up - 1;
            matchRunCount++;
            if (nextGroupSlot >= 0) {
                // Index of the topmost cell, one row below where the upward scan stopped.
                groupStart[nextGroupSlot] = col + (up + 1) * 8;
                groupAxis[nextGroupSlot] = 4;
                groupSize[nextGroupSlot] = down - up - 1;
                groupActive[nextGroupSlot] = (byte) ((fromCheck | mixedV) != 0 ? 0 : 1);
                groupLane[nextGroupSlot++] = tile;
            }
        }
    }

    /**
     * Moves each cell's drawn position toward targetX and targetY once per call over boardWidth by
     * boardHeight cells with stride 8, and returns true while something is still pending. A cell
     * with a delay only counts it down in this call and does not move.
     */
    private static boolean animateCells(int baseSpeed, int stepSize, int maxDelta) {
        boolean changed = false;
        int row = 0;
        int idx = 0;
        while (row < boardHeight) {
            int col = 0;
            int cell = idx;
            while (col < boardWidth) {
                if (cellDelays[cell] > 0) {
                    // A waiting cell still makes the call report a change, so callers keep
                    // animating until every delay has run out.
                    cellDelays[cell]--;
                    if (cellDelays[cell] < 0) {
                        cellDelays[cell] = 0;
                    }
                    changed = true;
                } else {
                    int x = cellOffsetX[cell];
                    int tx = targetX[cell];
                    if (x != tx) {
                        int steps = 1;
                        while (steps > 0) {
                            steps--;
                            if (absValue(x - tx) > maxDelta) {
                                int mid;
                                x = ((mid = (x + tx) / 2) + tx) / 2;
                            }
                            x = (x + tx) / 2;
                        }
                        if (absValue(x - tx) > maxDelta) {
                            int mid;
                            x = (mid = x * 0 + tx * 1) * 0 + tx * 1;
                        }
                        int nx;
                        if (absValue(x - tx) < baseSpeed + stepSize) {
                            nx = tx;
                        } else {
                            changed = true;
                            if (x < tx) {
                                nx = x + stepSize;
                            } else {
                                nx = x - stepSize;
                            }
                        }
                        cellOffsetX[cell] = nx;
                    }
                    int y = cellOffsetY[cell];
                    int ty = targetY[cell];
                    if (y != ty) {
                        int steps = 1;
                        while (steps > 0) {
                            steps--;
                            if (absValue(y - ty) > maxDelta) {
                                int mid;
                                y = ((mid = (y + ty) / 2) + ty) / 2;
                            }
                            y = (y + ty) / 2;
                        }
                        if (absValue(y - ty) > maxDelta) {
                            int mid;
                            y = (mid = y * 0 + ty * 1) * 0 + ty * 1;
                        }
                        int ny;
                        if (absValue(y - ty) < baseSpeed + stepSize) {
                            ny = ty;
                        } else {
                            changed = true;
                            if (y < ty) {
                                ny = y + stepSize;
                            } else {
                                ny = y - stepSize;
                            }
                        }
                        cellOffsetY[cell] = ny;
                    }
                }
                col++;
                cell++;
            }
            row++;
            idx += 8;
        }
        return changed;
    }

    /**
     * True when the cell holds a plain type 0 to 5 with no flag bits, since the whole value is
     * compared, and that type differs from type - 128. Example: type 130 excludes type 2, so a
     * cell holding 2 gives false and one holding 4 gives true.
     */
    private static boolean matchesType(int type, int idx) {
        if (boardTiles[idx] >= 0 && boardTiles[idx] < 6 && boardTiles[idx] != type - 128) {
            return true;
        }
        return false;
    }

    // ===== Level loading =====
    /*
     * Runs an 8 by 8 tile-matching board whose whole state lives in static fields, so the methods
     * share data only through those fields. loadLevel reads one library entry for stageIndex, takes
     * the board size from its first two bytes and hands the bytes to parseLevel. parseLevel fills
     * boardTiles through mapTileCode, decodes an optional flag byte, a move list, multi-cell items
     * with their cell rings, and two quest counters, then resets the per-cell animation arrays.
     * resetHintFlags counts available moves by trial swaps, and paintBoard redraws the screen only
     * when drawDirty or contentDirty asks for it.
     */













    /**
     * Counts the available moves into availableMoves and marks in hintBits the cells
     * whose swap with the right or lower neighbour makes a match.
     */
    private static void resetHintFlags() {
        // Counts and hint bits are rebuilt from scratch on every call, so results from an earlier
        // board never carry over.
        availableMoves = 0;
        int idx;
        for (idx = 0; idx < 64; ++idx) {
            hintBits[idx] = 0;
        }
        idx = -1;
        int row, col;
        for (row = 0; row < 8; ++row) {
            for (col = 0; col < 8; ++col) {
                // For a cell with bit 128 set, each orthogonal neighbour that matchesType accepts
                // adds one to the count, so a cell with two such neighbours adds two.
                if ((boardTiles[++idx] & 128) != 0) {

                    if (col > 0 && matchesType(boardTiles[idx], idx - 1)) {
                        ++availableMoves;
                    }

                    if (col < boardWidth - 1 && matchesType(boardTiles[idx], idx + 1)) {
                        ++availableMoves;
                    }

                    if (row > 0 && matchesType(boardTiles[idx], idx - 8)) {
                        ++availableMoves;
                    }

                    if (row < boardHeight - 1 && matchesType(boardTiles[idx], idx + 8)) {
                        ++availableMoves;
                    }

                }
                // A cell holding exactly 1 << 16 counts as one available move on its own.
                if (boardTiles[idx] == 1 << 16) {
                    ++availableMoves;
                }

                // Column 7 is skipped first because idx + 1 would wrap to the next row; thanks to
                // the short circuit, boardTiles[idx + 1] is never read past index 63.
                if (col == 7 || !isPassable(boardTiles[idx]) || !isPassable(boardTiles[idx + 1])) {
                    continue;
                }
                // trial swap with the right neighbour, undone below
                int swap = boardTiles[idx];
                boardTiles[idx] = boardTiles[idx + 1];
                boardTiles[idx + 1] = swap;

                // Both cells are tested because the moved tile can complete a match at either end
                // of the swap. Example: swapping cells 10 and 11 into a match sets hintBits[10]
                // |= 2, hintBits[11] |= 1 and adds 2 to the count.
                if (isSpecialMatch(col, row) || isSpecialMatch(col + 1, row)) {
                    hintBits[idx] |= 2;
                    hintBits[idx + 1] |= 1;
                    availableMoves += 2;
                }

                // Undoing the trial swap is required: callers expect the board to be unchanged
                // when the method returns.
                boardTiles[idx + 1] = boardTiles[idx];
                boardTiles[idx] = swap;
            }
        }
        idx = -1;
        int dst;
        // Only rows 0 to 6 have a lower neighbour, so idx + 8 reaches at most 55 + 8 = 63.
        for (int row1 = 0; row1 < 7; ++row1) {
            for (dst = 0; dst < 8; ++dst) {
                ++idx;
                if (!isPassable(boardTiles[idx]) || !isPassable(boardTiles[idx + 8])) {
                    continue;
                }
                // trial swap with the lower neighbour, undone below
                col = boardTiles[idx];
                boardTiles[idx] = boardTiles[idx + 8];
                boardTiles[idx + 8] = col;
                if (isSpecialMatch(dst, row1) || isSpecialMatch(dst, row1 + 1)) {
                    hintBits[idx] |= 8;
                    hintBits[idx + 8] |= 4;
                    availableMoves += 2;
                }
                boardTiles[idx + 8] = boardTiles[idx];
                boardTiles[idx] = col;
            }
        }
        // Marks that the hint data now matches the board, the reverse of parseLevel clearing
        // boardDirty.
        matchFound = true;
    }


    private static void handlePendingState() {
        // When any key bit in this mask is set, the pending state is popped, input is reset,
        // stage is set to -2, the sound is released and screen 23 is shown, with both repaint
        // flags raised; with no such key, only a front repaint is requested.
        if ((pageIndex & 81952) != 0) {
            popScreen();

            drawDirty = -1;
            contentDirty = -1;

            resetKeys(0);
            stage = -2;

            releaseSound();
            setState(23);
            stackTop = 0;
            contentDirty = -1;
        } else {
            drawDirty = -1;
        }
    }

    /**
     * The two passes run independently: the back pass draws through the static graphics field, and
     * the front pass draws backgroundImage onto g followed by the animated sprite frame.
     */
    private static void paintBoard(Graphics g) {
        // background
        if (contentDirty != 0) {
            contentDirty = 0;
            drawHeader();
            paintOverlay(screenGraphics, true);
            drawKeys(screenGraphics, 71, 66);
        }

        if (drawDirty != 0) {
            drawDirty = 0;
            g.drawImage(backgroundImage, 0, 0, 0);
            paintOverlay(g, false);
        }
    }

    private static void paintOverlay(Graphics g, boolean settle) {
        // With settle set, the result dialog is laid out and overlayFrame goes back to 0, so the
        // sprite animation starts again from its first frame on the next front pass.
        if (settle) {
            overlayFrame = 0;
            String yesLabel = getLibraryString(131);

            // On level 7 the label comes from string 62 and the last three layout arguments are
            // -1; on other levels they are infoSelection + 1 and listItemCount (the page counter), and the
            // label is the library string at index listTitleId (the page title).
            String noLabel = state == 7 ? getLibraryString(62) : getLibraryString(listTitleId);
            layoutOptionButton(
                    102, 157, textFont, noLabel,
                    textFont, yesLabel,
                    152, 1, null, -1,

                    false, 90, 6,
                    state != 7, state != 7 ? infoSelection + 1 : -1, state != 7 ? listItemCount : -1,
                    true);

            return;
        }

        // each frame is a sprite count followed by four bytes per sprite; skip to the current frame
        int end = 0;
        int frames = 0;
        // Skips whole frames to reach frame overlayFrame. Example: with a first count byte of 2 and
        // overlayFrame = 1, end = 0 + 1 + 4 * 2 = 9, so the next frame's count is read from index 9.
        while (frames < overlayFrame) {
            end += 1 + 4 * stepBytes[end];
            ++frames;
        }
        int num = stepBytes[end];
        end++;
        int i = 0;
        int t;

        int dx, index, dy;
        while (i < num) {
            index = stepBytes[end++];
            t = stepBytes[end++];
            // Sprite offsets are scaled by 21/100 with integer division that truncates toward
            // zero: a byte of 50 gives 88 + 1050 / 100 = 98, and -50 gives 88 - 10 = 78.
            dx = 88 + stepBytes[end++] * 21 / 100;
            dy = baseY + 6 + 45 + stepBytes[end++] * 21 / 100;
            // The first of the four bytes selects the sprite in sharedSheets starting at 32, and the
            // second is passed to draw as its frame argument.
            sharedSheets[32 + index].drawFrame(g, t, dx, dy, 0, 0, 0);
            i++;

        }
        // Frames advance only on even tickCount, so each frame stays up for two ticks; overlayFrame
        // wraps to 0 once the frame just drawn ends at the end of stepBytes.
        if (tickCount % 2 == 0) {
            if (end >= stepBytes.length) overlayFrame = 0;
            else overlayFrame++;
        }
    }

    private static void resetSelection() {
        // Forces a background repaint before sub-state 4 and screen 21 take over.
        contentDirty = -1;
        setSubState(4);
        setState(21);
    }

    private static void loadLevel() {
        int i = stageIndex;
        // Library entry stageIndex is read and the library closed again before any parsing, so a
        // later parse failure cannot leave it open.
        openLibrary("/d9", true);
        byte[] bb = readLibraryEntry(i, false);
        closeLibrary();
        // Parse grid dimensions
        boardWidth = bb[0];
        boardHeight = bb[1];
        // The cursor starts at the board centre using integer halves: an 8 by 7 board puts it at
        // (4, 3).
        setCursor(boardWidth / 2, boardHeight / 2);
        parseLevel(bb);
        queueHintEffect();

        // Effects are queued for all 64 cells whatever the board size, after parseLevel has filled
        // boardTiles.
        for (int cell = 0; cell < 64; cell++) {
            queueEffect(boardTiles[cell]);
        }
    }


    private static void clearTileState() {
        levelItemCount = 0;
        // All five item arrays are cleared up to kindActive.length, so none of them may be shorter
        // than kindActive.
        for (int item = 0; item < kindActive.length; ++item) {
            kindUsage[item] = 0;
            kindActive[item] = 0;
            pieceRow[item] = 0;
            // -1 in the slot and flag arrays means no item is placed, while cellRegion uses 0 for a
            // cell with no item.
            itemSlots[item] = -1;
            itemFlags[item] = -1;
        }

        for (int cell = 0; cell < 64; cell++) {
            cellRegion[cell] = 0;
            cellNext[cell] = (byte) -1;
            cellPrev[cell] = (byte) -1;
            itemDescs[cell] = (byte) -1;

        }

    }

    /**
     * Clears every per-level flag, counter and item table so that parseLevel starts from a blank
     * state; hasChainTile can then become true only from the flag byte.
     */
    private static void resetBoardState() {
        lockCounter = 0;
        cursorPhase = 0;

        clearTileState();

        hasPushTile = false;
        bonusLeft = 0;
        hasChainTile = false;
        chainLength = 0;
        chainGoalLength = 0;

        returnToLevel = false;
        cellsWide = 0;
        boardDirty = false;
        // a dialog that a pause interrupted is shown again on resume, not in another level
        quitRequested = false;

        for (int i = 0; i < iconData.length; i++) {
            iconData[i] = 0;
        }
    }


    private static void parseLevel(byte[] levelBytes) {
        int isCanOrDoor = 0, hasCage = 0;
        resetBoardState();
        // size of the grid
        for (int c0 = 0; c0 < boardWidth * boardHeight; ++c0) {
            boardTiles[c0] = mapTileCode(levelBytes[2 + c0]);
            if (boardTiles[c0] == 29) bonusLeft++;
        }
        int pos = 0;

        byte flags;

        // optional flag byte after the grid
        if (levelBytes.length > boardWidth * boardHeight + 2) {
            pos = boardWidth * boardHeight + 2;
            flags = levelBytes[pos];
            if ((flags & 1) != 0) hasPushTile = true;
            if ((flags & 2) != 0) hasChainTile = true;
            if ((flags & itemsFlagBit) != 0) isCanOrDoor = 1;
            if ((flags & 8) != 0) hasCage = 1;
        }

        if (hasChainTile) {
            // pos still points at the flag byte; after the byte tested against mask 51, the next
            // byte gives the length of the iconData list.
            pos++;
            if ((levelBytes[pos++] & 51) != 0) {
                chainGoalLength = levelBytes[pos];
                // Checks that the last byte to be read, at pos + chainGoalLength, lies inside the
                // array. Example: pos = 68 and a length of 3 read bytes 69 to 71, which requires
                // at least 72 bytes. A list that would run past the end turns hasChainTile back off.
                if (pos + chainGoalLength < levelBytes.length) {
                    for (int m = 0; m < chainGoalLength; m++) {
                        iconData[m] = levelBytes[++pos];
                    }
                } else {
                    hasChainTile = false;
                }
            } else {
                hasChainTile = false;
            }
        }
        // Here gameType is set to 4 when the first cell byte is 35; otherwise it keeps its
        // earlier value.
        if (levelBytes[2] == 35) {
            gameType = 4;
        }

        if (isCanOrDoor != 0) {
            for (int n = boardWidth * boardHeight + 2; n < levelBytes.length; ++n) {
                // The item section starts at the first byte after the grid that equals
                // itemSectionMarker; the byte after it holds the item count.
                if (levelBytes[n] == itemSectionMarker) {
                    levelItemCount = levelBytes[++n];
                    ++n;
                    // three bytes per item: type|id, x|y, width|height
                    for (int p = n; p - n < levelItemCount * 3; p += 3) {
                        int type = levelBytes[p] >> 4;
                        int l = levelBytes[p] & 0xF;
                        int xx = levelBytes[p + 1] >> 4;
                        int yy = levelBytes[p + 1] & 0xF;
                        int w = levelBytes[p + 2] >> 4;
                        int h = levelBytes[p + 2] & 0xF;
                        // Screen position is the board origin plus the offset of the item's
                        // top-left cell; when boardOriginX or boardOriginY is not positive, 4 or 25
                        // is used instead.
                        pieceX[l + 1] = (boardOriginX > 0 ? boardOriginX : 4) + columnX[xx];
                        pieceY[l + 1] = (boardOriginY > 0 ? boardOriginY : 25) + rowY[yy];
                        pieceRow[l + 1] = w;
                        itemSlots[l + 1] = xx;
                        itemFlags[l + 1] = yy;

                        switch (type) {
                            case 0: {
                                kindUsage[l + 1] = 1;
                                int nameIndex;
                                int descIndex;
                                // A bar wider than it is tall is horizontal. Lengths 3 and 4 share
                                // the same name and description indices, and any other length
                                // stores -1.
                                if (w > h) {
                                    itemDescs[l + 1] = 0;
                                    switch (w) {
                                        case 3:
                                            nameIndex = 2;
                                            descIndex = 10;
                                            break;
                                        case 4:
                                            nameIndex = 2;
                                            descIndex = 10;
                                            break;
                                        case 5:
                                            nameIndex = 1;
                                            descIndex = 9;
                                            break;
                                        case 6:
                                            nameIndex = 0;
                                            descIndex = 8;
                                            break;
                                        default:
                                            nameIndex = -1;
                                            descIndex = -1;
                                            break;
                                    }
                                } else {
                                    itemDescs[l + 1] = 2;
                                    switch (h) {
                                        case 3:
                                            nameIndex = 5;
                                            descIndex = 13;
                                            break;
                                        case 4:
                                            nameIndex = 5;
                                            descIndex = 13;
                                            break;
                                        case 5:
                                            nameIndex = 4;
                                            descIndex = 12;
                                            break;
                                        case 6:
                                            nameIndex = 3;
                                            descIndex = 11;
                                            break;
                                        default:
                                            nameIndex = -1;
                                            descIndex = -1;
                                            break;
                                    }
                                }
                                shopNames[l + 1] = (byte) nameIndex;
                                shopDescs[l + 1] = (byte) descIndex;

                                // every cell links to its next and previous cell along the item, wrapping round
                                for (int x = 0; x < w; x++) {
                                    for (int y = 0; y < h; y++) {
                                        int cellX = xx + x;
                                        int cellY = yy + y;
                                        int cell = cellX + cellY * 8;
                                        cellRegion[cell] = (byte) (l + 1);
                                        int nextX = cellX;
                                        int nextY = cellY;
                                        int prevX = cellX;
                                        int prevY = cellY;
                                        if (w > h) {
                                            if (cellX < xx + w - 1) nextX = cellX + 1;
                                            else nextX = xx;
                                            if (cellX > xx) prevX = cellX - 1;
                                            else prevX = xx + w - 1;
                                        } else {
                                            if (cellY < yy + h - 1) nextY = cellY + 1;
                                            else nextY = yy;
                                            if (cellY > yy) prevY = cellY - 1;
                                            else prevY = yy + h - 1;
                                        }
                                        cellNext[cell] = (byte) (nextX + nextY * 8);
                                        cellPrev[cell] = (byte) (prevX + prevY * 8);
                                    }
                                }
                                break;
                            }
                            case 1: {
                                kindUsage[l + 1] = 1;
                                itemDescs[l + 1] = 1;
                                int nameIndex;
                                int descIndex;
                                switch (w) {
                                    case 3:
                                        nameIndex = 6;
                                        descIndex = 14;
                                        break;
                                    case 4:
                                        nameIndex = 7;
                                        descIndex = 15;
                                        break;
                                    default:
                                        nameIndex = -1;
                                        descIndex = -1;
                                        break;
                                }
                                shopNames[l + 1] = (byte) nameIndex;
                                shopDescs[l + 1] = (byte) descIndex;

                                // only the border cells without the corners form a ring
                                for (int x = 0; x < w; x++) {
                                    for (int y = 0; y < h; y++) {
                                        int cellX = xx + x;
                                        int cellY = yy + y;
                                        int cell = cellX + cellY * 8;
                                        if ((x == 0 || y == 0 || x == w - 1 || y == h - 1)
                                                && (x != 0 || y != 0)
                                                && (x != 0 || y != h - 1)
                                                && (x != w - 1 || y != 0)
                                                && (x != w - 1 || y != h - 1)) {
                                            int nextX = cellX;
                                            int nextY = cellY;
                                            int prevX = cellX;
                                            int prevY = cellY;
                                            cellRegion[cell] = (byte) (l + 1);
                                            if (x == 0) {
                                                nextY = cellY - 1;
                                                prevY = cellY + 1;
                                            } else if (x == w - 1) {
                                                nextY = cellY + 1;
                                                prevY = cellY - 1;
                                            }
                                            if (y == 0) {
                                                nextX = cellX + 1;
                                                prevX = cellX - 1;
                                            } else if (y == h - 1) {
                                                nextX = cellX - 1;
                                                prevX = cellX + 1;
                                            }

                                            // These cases make cells next to a corner link
                                            // diagonally round it, so the skipped corner is never
                                            // a target. Example: the previous cell of (xx+1, yy)
                                            // becomes (xx, yy+1).
                                            if (x == 1 && y == 0) {
                                                prevY = yy + 1;
                                            }
                                            if (x == 1 && y == h - 1) {
                                                nextY = yy + h - 2;
                                            }
                                            if (x == 0 && y == 1) {
                                                nextX = xx + 1;
                                            }
                                            if (x == w - 1 && y == 1) {
                                                prevX = xx + w - 2;
                                            }
                                            if (x == w - 2 && y == 0) {
                                                nextY = yy + 1;
                                            }
                                            if (x == w - 2 && y == h - 1) {
                                                prevY = yy + h - 2;
                                            }
                                            if (x == 0 && y == h - 2) {
                                                prevX = xx + 1;
                                            }
                                            if (x == w - 1 && y == h - 2) {
                                                nextX = xx + w - 2;
                                            }
                                            cellNext[cell] = (byte) (nextX + nextY * 8);
                                            cellPrev[cell] = (byte) (prevX + prevY * 8);
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // Only the first marker byte is used; the rest of the array is not scanned.
                    break;
                }
            }

        }
        if (hasCage != 0) {
            // The quest counters are read from the end of the array: the last byte is
            // lockCounter and the one before it is cursorPhase.
            lockCounter = levelBytes[levelBytes.length - 1];
            cursorPhase = levelBytes[levelBytes.length - 2];
        }

        // Every cell's current and target positions start equal, so no tile is moving when the
        // level begins.
        for (int n = 0; n < 8; ++n) {
            for (int m = 0; m < 8; ++m) {
                int a2 = m + n * 8;
                cellOffsetX[a2] = columnX[m];
                cellOffsetY[a2] = rowY[n];
                targetX[a2] = columnX[m];
                targetY[a2] = rowY[n];
            }
        }

        specialReplace = 0;
        // cellRevealed keeps a copy of the starting board, and specialReplace counts every one of the
        // 64 cells except those holding 25 or 28.
        for (int n = 0; n < 64; ++n) {
            cellRevealed[n] = boardTiles[n];
            cellState[n] = 2;
            cellDelays[n] = 0;
            if ((boardTiles[n] != 25) &&
                    (boardTiles[n] != 28)
                ) specialReplace++;
        }
        // shownCount is kept only when gameType is 2 and stageId is 17; every other combination
        // resets it.
        if (gameType != 2 || stageId != 17) {
            shownCount = 0;
        }

        // boardDirty false and a zero move count show that resetHintFlags has not yet run on this
        // board.
        matchFound = false;
        availableMoves = 0;
    }


    /**
     * Maps a tile byte of the level data to a cell value. The codes -122 to -111
     * become plain tiles only on stages listed in treasureLevels.
     *
     * @param code Raw byte value from level data.
     * @return Cell value.
     */
    private static int mapTileCode(int code) {
        // Recomputed on every call: true only when some treasureLevels entry equals stageIndex cast to
        // byte, so stage 300 is compared as 44.
        sequenceInput = false;
        for (int i = 0; i < treasureLevels.length; ++i) {
            if (treasureLevels[i] == (byte) stageIndex) {
                sequenceInput = true;
            }
        }

        // Codes -128 to -123 give the same results as 0 to 5. The other negative codes give
        // 0x400000 plus a base value, or the base value alone on a listed stage: -122 gives
        // 0x400001 normally and 1 there. Any code not listed gives 25.
        switch (code) {
            case -128:
            case 0:
                return 5;
            case -127:
            case 1:
                return 4;
            case -126:
            case 2:
                return 2;
            case -125:
            case 3:
                return 1;
            case -124:
            case 4:
                return 3;
            case -123:
            case 5:
                return 0;
            case -122:
                if (!sequenceInput) return 0x400001;
                return 1;
            case -121:
                if (!sequenceInput) return 0x400000;
                return 0;
            case -120:
                if (!sequenceInput) return 0x400003;
                return 3;
            case -119:
                if (!sequenceInput) return 0x400005;
                return 5;
            case -112:
                if (!sequenceInput) return 0x400002;
                return 2;
            case -111:
                if (!sequenceInput) return 0x400004;
                return 4;
            case 28:
                return 28;
            case 29:
                return 29;
            case 32:
                return 26;
            case 64:
                return 4120;
            case 65:
                return 3864;
            case 66:
                return 65560;
            case 67:
                return 16408;
            case 68:
                return 524312;
            default:
                return 25;
        }
    }

    // ===== Level setup =====
    /*
     * Sets up and steps a tile-matching board game drawn on a J2ME Canvas, with all game state held in
     * static fields that every method reads and writes. startLevel resets state and then calls either
     * initLevel or startNewGame. startNewGame picks board size, colour count and level for gameType,
     * fills an 8x8 cell store with no ready-made matches, sets entry-animation offsets and calls
     * setScreenMode(19). updateDropState advances stateTicks through that entry until it switches to
     * mode 45. The key handlers and paint methods draw result and loading panels into backgroundImage
     * and leave on a keyState bit in 0x4020. onCellCleared keeps per-colour tallies and can mark mode
     * 3's goal as met.
     */











    /**
     * Resets all per-game values and builds the opening board for the current gameType, then
     * calls setScreenMode(19). The mode switch chooses level, board size, colour count and time
     * limit. The block after it sets where each tile starts its entry animation. The final lines
     * derive pixel extents from the chosen size.
     */
    private static void startNewGame()
    {
        resetBoardState();
        setExperience(rankBarExperience);
        animOffset = findThresholdIndex() + 1;
        isSaving = true;
        // Starts colorKinds as the identity 0..5 and applies 100 random swaps. With colorCount 4,
        // only the first four shuffled entries (for example 3, 0, 5, 1) ever appear on the board.
        for (int idx = 0; idx < 6; ++idx)
        {
            colorKinds[idx] = idx;
        }
        for (int idx = 0; idx < 100; ++idx)
        {
            int pickA = randomBelow(6);
            int pickB = randomBelow(6);
            int temp = colorKinds[pickA];
            colorKinds[pickA] = colorKinds[pickB];
            colorKinds[pickB] = temp;
        }
        releaseSound();
        System.gc();
        // Outside mode 5 the menu object is dropped before the gc call, so it can be reclaimed.
        if (gameType != 5 && pictureSheet != null)
        {
            pictureSheet = null;
            System.gc();
        }

        pageIndex = 0;
        effectCount = 0;

        pickedTile = -1;
        pickedCell = -1;

        persistRecord(true);

        drawDirty = -1;
        contentDirty = -1;

        lastDrawnScore = -1;
        bestPercent = -1;

        currentScore = 0;
        scoreAtLastBonus = 0;
        sweepCol = -1;
        sweepRow = -1;

        animStep3 = 0;
        cascadeTimer = 196 + randomBelow(3) * 14;

        achievementProgress = 0;

        costMode = false;

        dirtyX = -1;
        dirtyY = -1;

        bonusDivisor = 25;

        // Zeroes the per-colour tallies. In the modes that call fillBoard, baseStats is counted
        // again there.
        computeColorCounts();

        allFilled = false;
        // Default size is the full 8x8 store. Mode 2 shrinks it per level, and modes 4 and 8 take
        // their layout from loadLevel.
        boardWidth = 8;
        boardHeight = 8;
        setCursor(boardWidth / 2, boardHeight / 2);

        boardDirty = true;
        elapsedTicks = 0;
        frameTick = 0;
        lapSeconds = 0;
        isLapMode = true;
        lapLength = 12;

        attemptCount = 0;
        modeNoticeQueue = 0;

        boardBottom = -1;
        slideOffset = -1;
        slideSpeed = -1;
        tipIndex = -1;

        boardHidden = false;
        boardReady = false;
        powerCellType = 1000;

        elapsedTicks = 0;

        colorCount = 6;

        stateTicks = 0;
        setScreenMode(0);
        clearEffects();
        clearActors();
        // -1 is neither 26, which fillBoard keeps empty, nor 30, the mark mode 6 sets, so every
        // on-board cell is filled.
        for (int idx = 0; idx < 64; ++idx)
        {
            cellRevealed[idx] = -1;
        }

        switch (gameType)
        {
            case 1:
                timeRemaining = 120;
                // Entry 14 is cleared, and the loop stops at the first entry 0..13 that is not 1,
                // or at 14 when all are 1. For example, flags 1, 1, 0 give level 2.
                scoreAttackLevel = -1;
                if (scoreAttackDone[14] == 1)
                {
                    scoreAttackDone[14] = 0;
                }
                do
                {
                    ++scoreAttackLevel;
                }
                while (scoreAttackLevel < 14 && scoreAttackDone[scoreAttackLevel] == 1);
                levelNumber = scoreAttackLevel;
                // Per-level value that the mode 1 result text shows through formatWithCommas.
                targetScore = levelTargets[scoreAttackLevel];
                powerCellType = 1000;
                fillBoard();
                break;
            case 2:
                clearOutLevel = -1;
                if (clearOutDone[14] == 1)
                {
                    clearOutDone[14] = 0;
                }
                do
                {
                    ++clearOutLevel;
                }
                while (clearOutLevel < 14 && clearOutDone[clearOutLevel] == 1);
                levelNumber = clearOutLevel;
                timeRemaining = 120;
                colorCount = 4;
                boardWidth = 7;
                boardHeight = 7;
                // Board grows with the level, from 4x4 at level 0 to 7x7 at levels 13 and 14.
                // Levels 6 and up raise colorCount from 4 to 5, and values outside 0..14 would
                // keep the 7x7, four-colour defaults.
                switch (clearOutLevel)
                {
                    case 0:
                        boardWidth = 4;
                        boardHeight = 4;
                        break;
                    case 1:
                        boardWidth = 5;
                        boardHeight = 4;
                        break;
                    case 2:
                        boardWidth = 5;
                        boardHeight = 5;
                        break;
                    case 3:
                        boardWidth = 6;
                        boardHeight = 5;
                        break;
                    case 4:
                        boardWidth = 5;
                        boardHeight = 6;
                        break;
                    case 5:
                        boardWidth = 6;
                        boardHeight = 6;
                        break;
                    case 6:
                        boardWidth = 6;
                        boardHeight = 5;
                        colorCount = 5;
                        break;
                    case 7:
                        boardWidth = 5;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 8:
                        boardWidth = 6;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 9:
                        boardWidth = 7;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 10:
                        boardWidth = 6;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 11:
                        boardWidth = 7;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 12:
                        boardWidth = 6;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 13:
                        boardWidth = 7;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 14:
                        boardWidth = 7;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                }
                setCursor(boardWidth / 2, boardHeight / 2);
                // Number of playable cells; for example, a 5x4 board gives 20.
                totalCount = boardWidth * boardHeight;

                chainLimit = 0;
                shownCount = 0;
                fillBoard();
                boardDirty = true;
                hudAnimCountdown = 0;
                break;
            case 3:
                collectorLevel = -1;
                if (collectorDone[14] == 1)
                {
                    collectorDone[14] = 0;
                }
                do
                {
                    ++collectorLevel;
                }
                while (collectorLevel < 14 && collectorDone[collectorLevel] == 1);
                levelNumber = collectorLevel;
                timeRemaining = 120;
                fillBoard();
                boardDirty = true;
                // Chosen through the shuffled table, so the target is one of the kinds actually
                // placed. onCellCleared counts clears of it against targetCount, which is
                // levelTimes for this level.
                targetKind = colorKinds[randomBelow(colorCount)];

                targetCount = levelTimes[collectorLevel];

                collected = 0;
                hudAnimCountdown = 0;
                break;
            case 4:
                // Layout comes from the /d7 puzzle boards (loadPuzzleBoard) and the time limit from
                // levelTimeLimits at activeChapter + 1, so activeChapter + 1 must be a valid index.
                resetRow();
                boardDirty = false;
                timeRemaining = levelTimeLimits[activeChapter + 1];
                loadPuzzleBoard();
                setCursor(boardWidth / 2, boardHeight / 2);
                boardDirty = true;
                break;
            case 5:
                setScreenMode(35);
                restartLevel();
                isLapMode = false;
                break;
            case 6:
                {
                    timeRemaining = 120;
                    fillBoard();
                    // Adding 1 to a draw below width - 2 or height - 2 keeps the marked cell away
                    // from the first column and row. The mark is written after fillBoard, so it
                    // does not affect the fill.
                    int startX = 1 + randomBelow(boardWidth - 2);
                    int startY = 1 + randomBelow(boardHeight - 2);
                    cellRevealed[startX + startY * 8] = 30;
                    figureLevel = -1;
                    if (figureDone[14] == 1)
                    {
                        figureDone[14] = 0;
                    }
                    do
                    {
                        ++figureLevel;
                    }
                    while (figureLevel < 14 && figureDone[figureLevel] == 1);
                    levelNumber = figureLevel;
                    break;
                }
            case 7:
                // Same level choice as mode 1, sharing the scoreAttackDone table.
                timeRemaining = 120;
                scoreAttackLevel = -1;
                if (scoreAttackDone[14] == 1)
                {
                    scoreAttackDone[14] = 0;
                }
                do
                {
                    ++scoreAttackLevel;
                }
                while (scoreAttackLevel < 14 && scoreAttackDone[scoreAttackLevel] == 1);
                levelNumber = scoreAttackLevel;
                targetScore = levelTargets[scoreAttackLevel];
                powerCellType = 1000;
                fillBoard();
                break;
            case 8:
                currentScore = 0;
                scoreAtLastBonus = 0;
                timeRemaining = levelTimeLimits[activeChapter + 1];
                loadLevel();
                boardDirty = true;
                break;
        }

        clearedThisTurn = 0;
        clearedTotal = 0;
        levelTime = 0;
        maxComboThisLevel = 0;
        maxGroupsThisLevel = 0;
        resetKeys(0);
        // Entry positions are not set for boardMode 35, which initLevel handles. Levels 0 to 4
        // drop tiles from above. Later levels swap current and target positions after applyLayout,
        // so each tile starts from what was in targetX/targetY and moves to what was in
        // cellOffsetX/cellOffsetY.
        if (boardMode != 35)
        {
            if (levelNumber <= 4)
            {
                // tiles fall in from above, lower rows first
                int idx = 0;
                for (int row = 0; row < boardHeight; ++row)
                {
                    // On an 8-row board, row 0 waits 16 and row 7 waits 2, so waits shrink by 2
                    // per row toward the bottom.
                    int rowDelay = 2 * (boardHeight - row);
                    for (int col = 0; col < 8; ++col)
                    {
                        // Overwrites y rather than offsetting it: every cell starts at -21, one
                        // 21-pixel cell pitch above the top. All 8 columns are set, including
                        // those beyond boardWidth.
                        cellOffsetY[idx] = -21;
                        cellDelays[idx] = rowDelay;
                        ++idx;
                    }
                }
                for (int col = 0; col < 8; ++col)
                {
                    // Each column is raised by its own random extra amount, so columns arrive at
                    // staggered times.
                    int shift = randomBelow(21);
                    for (int row = 0; row < boardHeight; ++row)
                    {
                        cellOffsetY[col + row * 8] -= shift;
                    }
                }
            }
            else
            {
                applyLayout(2 * randomBelow(12));
                for (int idx = 0; idx < 64; ++idx)
                {
                    int tmpX = cellOffsetX[idx];
                    cellOffsetX[idx] = targetX[idx];
                    targetX[idx] = tmpX;
                    int tmpY = cellOffsetY[idx];
                    cellOffsetY[idx] = targetY[idx];
                    targetY[idx] = tmpY;
                }
            }
        }

        // Copies the time limit after the mode switch has settled it.
        maxTimeRemaining = timeRemaining;

        flipCount = boardMode;

        cellsWide = boardWidth;
        gameSubState = boardHeight;
        // Pixel extents with a 21-pixel cell pitch; for example, a 5x4 board gives 105 by 84.
        boardOffsetX = TILE_SIZE * cellsWide;
        unlockedLevels = TILE_SIZE * gameSubState;
        cellWeight = 10;

        setScreenMode(19);
    }

    /**
     * Zeroes the four per-colour tally arrays and recounts baseStats from boardTiles. Only cells
     * whose low byte is a colour 0 to 5 are counted, so values such as 25 and 26 are skipped.
     * totalGroups is also reset.
     */
    private static void computeColorCounts()
    {
        for (int idx = 0; idx < 6; ++idx)
        {
            baseStats[idx] = 0;
            pathPixelY[idx] = 0;
            categoryLimits[idx] = 0;
            pathNextY[idx] = 0;
        }
        for (int idx = 0; idx < 64; ++idx)
        {
            if ((boardTiles[idx] & 0xFF) < 6)
            {
                ++baseStats[boardTiles[idx] & 0xFF];
            }
        }
        totalGroups = 0;
    }

    /**
     * Repeats a full random fill while animStep2 is still 0 after resetHintFlags. Within each fill
     * it removes matches until a scan finds none. It then snaps every cell to its grid position
     * and marks all cells for redraw.
     */
    private static void fillBoard()
    {
        do
        {
            for (int idx = 0; idx < 6; ++idx)
            {
                baseStats[idx] = 0;
            }
            int idx = 0;
            for (int row = 0; row < 8; ++row)
            {
                for (int col = 0; col < 8; ++col)
                {
                    // Cells beyond boardWidth or boardHeight in the 8x8 store, and cells whose
                    // cellRevealed entry is 26, get 26. These are never counted in baseStats.
                    if (col >= boardWidth || row >= boardHeight)
                    {
                        boardTiles[idx] = 26;
                    }
                    else if (cellRevealed[idx] == 26)
                    {
                        boardTiles[idx] = 26;
                    }
                    else
                    {
                        // A colour index below colorCount, mapped through the shuffled table to a
                        // tile kind that is then tallied.
                        boardTiles[idx] = colorKinds[randomBelow(colorCount)];
                        ++baseStats[boardTiles[idx]];
                    }
                    ++idx;
                }
            }
            // remove ready-made matches until none are left
            do
            {
                for (int i = 0; i < 64; ++i)
                {
                    cellLinked[i] = 0;
                }
                totalRunCells = 0;
                // Only on-board cells not already linked start a hasMatch check. Each hit adds
                // runCellCount to totalRunCells and cellHasItem into cellLinked, so a cell in two matches
                // counts twice but is cleared once. The loop ends when a whole scan leaves
                // totalRunCells at 0.
                for (int row = 0; row < boardHeight; ++row)
                {
                    for (int col = 0; col < boardWidth; ++col)
                    {
                        if (cellLinked[col + row * 8] == 0 && hasMatch(col, row))
                        {
                            totalRunCells += runCellCount;
                            for (int k = 0; k < 64; ++k)
                            {
                                cellLinked[k] += cellHasItem[k];
                            }
                        }
                    }
                }
                for (int i = 0; i < 64; ++i)
                {
                    // Matched cells give back their colour tally and become 25 before
                    // resetRow runs, and then the scan repeats.
                    if (cellLinked[i] != 0)
                    {
                        --baseStats[boardTiles[i]];
                        boardTiles[i] = 25;
                    }
                }
                resetRow();
            }
            while (totalRunCells != 0);
            resetHintFlags();
        }
        while (availableMoves == 0);

        // Current and target positions are equal, so nothing moves until the caller changes the
        // offsets.
        for (int row = 0; row < 8; ++row)
        {
            for (int col = 0; col < 8; ++col)
            {
                int cell = col + row * 8;
                cellOffsetX[cell] = columnX[col];
                cellOffsetY[cell] = rowY[row];
                targetX[cell] = columnX[col];
                targetY[cell] = rowY[row];
            }
        }

        // Counts every cell whose value is neither 25 nor 28, sets the draw type to the tile,
        // requests a redraw (2) and clears the entry delay.
        specialReplace = 0;
        for (int i = 0; i < 64; ++i)
        {
            cellDrawType[i] = boardTiles[i];
            cellDirty[i] = 2;
            cellDelays[i] = 0;
            if (boardTiles[i] != 25 && boardTiles[i] != 28)
            {
                ++specialReplace;
            }
        }

        // chainLimit carries over only in mode 2 with boardMode 17.
        if (gameType != 2 || boardMode != 17)
        {
            chainLimit = 0;
        }
        matchFound = false;
        availableMoves = 0;
    }

    /**
     * The first call moves stateTicks from 0 to 9, starts sound 24, and then steps on to 10 in the
     * same call. In mode 8, sound 24 is restarted at tick 9 as well. At 10 the state holds while
     * stepPhysics(21) (levels 0 to 4) or smoothStep(14) returns true, and moves to 11 when it
     * returns false. The next call passes 11, calls setScreenMode(45) and resets stateTicks.
     */
    private static void updateDropState()
    {
        if (stateTicks == 0)
        {
            stateTicks = 9;
            releaseSound();
            configureSound(24, 1, 1);
        }
        if (gameType == 8 && stateTicks == 9)
        {
            System.out.println("SND.PIECE_DROP = 24");
            releaseSound();
            configureSound(24, 1, 1);
        }

        if (stateTicks == 10)
        {
            if (levelNumber <= 4)
            {
                if (!stepPhysics(21))
                {
                    ++stateTicks;
                    return;
                }
            }
            else if (!smoothStep(14))
            {
                ++stateTicks;
                return;
            }
        }
        else if (++stateTicks >= 11)
        {
            setScreenMode(45);
            stateTicks = 0;
        }
    }

    /**
     * Each call with a bit of 0x4020 set in keyState counts one step and marks all cells and the
     * panel for redraw. On the second step it returns to flipCount, the board mode saved by
     * startNewGame or startLevel, and resets the counters.
     */
    private static void handleKeyStep()
    {
        if ((keyState & 0x4020) != 0)
        {
            ++stateTicks;
            drawDirty = -1;
            for (int i = 0; i < 64; ++i)
            {
                cellDirty[i] = 2;
            }
            if (stateTicks == 2)
            {
                setScreenMode(flipCount);
                stateTicks = 0;
                contentDirty = -1;
                for (int i = 0; i < 64; ++i)
                {
                    cellDirty[i] = 2;
                }
            }
        }
    }

    /**
     * Rebuilds the result panel in the off-screen image only when drawDirty is nonzero, then
     * zeroes drawDirty so later paints skip the rebuild. The image and caption are copied to the
     * screen on every call.
     */
    private static void paintResultScreen(Graphics graphics)
    {
        String line1;
        String line2;
        if (drawDirty != 0)
        {
            line1 = null;
            line2 = null;
            String line3 = null;
            for (int i = 0; i < 64; ++i)
            {
                cellDirty[i] = 2;
            }
            drawChangedCells(screenGraphics);
            drawStatusBar();
            drawDirty = 0;
            contentDirty = 0;
            // The first rebuild moves stateTicks from 0 to 1, and the text lines are built only
            // while it is 1.
            if (stateTicks == 0)
            {
                line3 = null;
                ++stateTicks;
            }
            if (stateTicks == 1)
            {
                if (gameType != 7)
                {
                    // Title is library string 181 + selectedArea * 2 + 1, then a newline, string 83
                    // and the 1-based level, so level index 0 shows 1. Mode 7 has no title.
                    line1 = new StringBuffer().append(getLibraryString(181 + selectedArea * 2 + 1)).append("\n").append(getLibraryString(83)).append(" ").append(Integer.toString(levelNumber + 1)).toString();
                }
                switch (gameType)
                {
                    case 0:
                        line2 = getLibraryString(111);
                        break;
                    case 1:
                    {
                        String text;
                        // Character 42 is '*', the placeholder the template must contain; it is
                        // replaced by the formatted value, and the text on either side is kept.
                        int starIndex = (text = getLibraryString(112)).indexOf(42);
                        line2 = new StringBuffer().append(text.substring(0, starIndex)).append(formatWithCommas(targetScore)).append(text.substring(starIndex + 1)).toString();
                        break;
                    }
                    case 2:
                        line2 = getLibraryString(121);
                        break;
                    case 3:
                    {
                        String text;
                        int starIndex = (text = getLibraryString(120)).indexOf(42);
                        line2 = new StringBuffer().append(text.substring(0, starIndex)).append(targetCount).append(text.substring(starIndex + 1)).toString();
                        break;
                    }
                    case 4:
                        line2 = getLibraryString(115);
                        break;
                    case 5:
                        line2 = getLibraryString(122);
                        break;
                    case 6:
                    {
                        String text = getLibraryString(116);
                        // Mode 6 uses string 117 instead of 116 when the bit for figureLevel is set
                        // in the mask for the difficulty. Difficulty 4 has one mask, and 5 and 6
                        // share another.
                        if (itemCursor == 4 && (0x5ca & 1 << figureLevel) != 0)
                        {
                            text = getLibraryString(117);
                        }
                        else if ((itemCursor == 6 || itemCursor == 5) && (0xfce & 1 << figureLevel) != 0)
                        {
                            text = getLibraryString(117);
                        }
                        int starIndex = text.indexOf(42);
                        String label;
                        // The name is library string 264 + figureLevel up to its first ':'
                        // (character 58), so that string must contain one.
                        String name = (label = getLibraryString(264 + figureLevel)).substring(0, label.indexOf(58));
                        line2 = new StringBuffer().append(text.substring(0, starIndex)).append(name).append(text.substring(starIndex + 1)).toString();
                        break;
                    }
                    case 7:
                        line3 = getLibraryString(9);
                        line2 = getLibraryString(114);
                        break;
                    case 8:
                    {
                        if (hasPushTile)
                        {
                            line2 = getLibraryString(239);
                            break;
                        }
                        if (hasChainTile)
                        {
                            line2 = getLibraryString(389);
                            break;
                        }
                        String text;
                        int starIndex = (text = getLibraryString(113)).indexOf(42);
                        line2 = new StringBuffer().append(text.substring(0, starIndex)).append(formatWithCommas(storyScoreTargets[activeChapter + 1])).append(text.substring(starIndex + 1)).toString();
                        break;
                    }
                }
            }
            // textFont is shared, so its spacing is forced to 1 while measuring and drawing and
            // restored at the end.
            int savedSpacing = textFont.lineSpacing;
            textFont.lineSpacing = 1;
            int cursorB = 0;
            int height = 0;
            // Panel height is a 22 top margin, the title block, a 10 gap if both lines exist, the
            // second block, and a 22 bottom margin. Each block is lines * lineHeight + (lines - 1)
            // * spacing, where lines is the BitmapFont.lineCounts[0] left by wrapText. For example, 2
            // lines at lineHeight 12 and spacing 1 take 25.
            height += 22;
            if (line1 != null)
            {
                hudFont.wrapText(line1, 152);
                height = 22 + (BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * hudFont.lineSpacing);
            }
            if (line2 != null)
            {
                if (line1 != null)
                {
                    height += 10;
                }
                // y offset of the second line within the panel, used again when drawing.
                cursorB = height;
                // The font chosen here must match the one used for drawing below, or the measured
                // height won't fit the text.
                if (flipBoard && line1 != null)
                {
                    largeFont.wrapText(line2, 152);
                    height += BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * largeFont.lineSpacing;
                }
                else
                {
                    textFont.wrapText(line2, 152);
                    height += BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * textFont.lineSpacing;
                }
            }
            height += 22;
            if (line3 == null)
            {
                // Panel is centred on y 109, so a height of 80 starts at 69. line3 is passed only
                // when mode 7 set it.
                drawPanelFull(screenGraphics, 109 - ((height >> 1) + 0), height + 0, false, null, null, false, true);
            }
            else
            {
                drawPanelFull(screenGraphics, 109 - (height >> 1), height, true, textFont, line3, false, true);
            }
            if (line1 != null)
            {
                hudFont.drawWrapped(screenGraphics, line1, hudFont.wrapText(line1, 152), 88, baseY + 10, 0, -1, 17);
            }
            if (line2 != null)
            {
                if (flipBoard && line1 != null)
                {
                    largeFont.drawWrapped(screenGraphics, line2, largeFont.wrapText(line2, 152), 88, baseY + cursorB, 0, -1, 17);
                }
                else
                {
                    textFont.drawWrapped(screenGraphics, line2, textFont.wrapText(line2, 152), 88, baseY + cursorB, 0, -1, 17);
                }
            }
            textFont.lineSpacing = savedSpacing;
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawCaption(graphics, textFont, getLibraryString(386), 1);
    }

    /**
     * Acts only on a bit of 0x4020 in keyState. If flipBoard is set it always goes to the main
     * menu. Otherwise modes 0 to 3 and 6 go to the main menu and mode 5 to screen 36. Modes 4 and
     * 8 go to the main menu only when canInput is set, after saving per-level bests.
     */
    private static void finishLevelInput()
    {
        if ((keyState & 0x4020) != 0)
        {
            ++stateTicks;
            drawDirty = -1;
            contentDirty = -1;
            if (flipBoard)
            {
                drawDirty = -1;
                contentDirty = -1;
                stateTicks = 0;
                showMainMenu();
                return;
            }
            drawDirty = -1;
            contentDirty = -1;
            stateTicks = 0;
            if (gameType >= 0 && gameType < 4 || gameType == 6)
            {
                showMainMenu();
                return;
            }
            if (gameType == 5)
            {
                setScreenMode(36);
                return;
            }
            if ((gameType == 8 || gameType == 4) && canInput)
            {
                // Each best is replaced when equal or lower, so bests only rise; with a stored 500
                // and a current 450, 500 is kept.
                if (rankScores[activeChapter] <= currentScore)
                {
                    rankScores[activeChapter] = currentScore;
                }
                if (levelMaxGroups[activeChapter] <= maxGroupsThisLevel)
                {
                    levelMaxGroups[activeChapter] = maxGroupsThisLevel;
                }
                if (levelMaxCombo[activeChapter] <= maxComboThisLevel)
                {
                    levelMaxCombo[activeChapter] = maxComboThisLevel;
                }
                persistRecord(true);
                canAnswer = false;
                // The bound check keeps activeChapter + 1 inside levelCompleted. canAnswer is set only
                // when a next level exists and its entry is 0.
                if (activeChapter < levelCompleted.length - 1 && levelCompleted[activeChapter + 1] == 0)
                {
                    canAnswer = true;
                }
                showMainMenuBoard();
                showMainMenu();
            }
        }
    }

    /**
     * Builds the panel text only while stateTicks is 0, showing library string 384 in hudFont at
     * the fixed point (88, 104). Drawing is clipped to a 176x204 area. A nonzero contentDirty first
     * switches the cursor font to largeFont.
     */
    private static void paintLoadingScreen(Graphics graphics)
    {
        String line1;
        if (drawDirty != 0)
        {
            if (contentDirty != 0)
            {
                setCursorFont(largeFont);
                contentDirty = 0;
            }
            screenGraphics.setClip(0, 0, 176, 204);
            line1 = null;
            drawDirty = 0;
            if (stateTicks == 0)
            {
                line1 = getLibraryString(384);
            }
            hudFont.wrapText(line1, 152);
            int height = 22 + (BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * hudFont.lineSpacing);
            height += 22;
            drawPanelFull(screenGraphics, 109 - (height >> 1), height, false, null, null, false, true);
            hudFont.drawWrapped(screenGraphics, line1, hudFont.wrapText(line1, 152), 88, 104, 0, -1, 3);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawCaption(graphics, textFont, getLibraryString(386), 1);
    }

    /**
     * boardMode 35 goes through initLevel and records the mode in flipCount itself. Every other
     * mode goes through startNewGame, which also ends at screen 19.
     */
    private static void startLevel()
    {
        resetBoardState();
        switch (boardMode)
        {
            case 35:
                initLevel();
                flipCount = boardMode;
                setScreenMode(19);
                break;
            default:
                startNewGame();
                break;
        }
    }

    /**
     * Counts frames only while boardDirty is set; the byte counter wraps from 127 to -128.
     */
    private static void tickFrame()
    {
        if (!boardDirty)
        {
            return;
        }
        ++chainState;
    }

    /**
     * Reads boardTiles[cell], so it must run while the cell still holds the tile being cleared. In
     * mode 3 a cleared target tile spawns a sprite 10 pixels into its 21-pixel cell, near the
     * centre.
     */
    private static void onCellCleared(int cell)
    {
        int tile = boardTiles[cell] & 0xFF;
        if (gameType == 3 && tile == targetKind)
        {
            int spriteX = boardOriginX + cellOffsetX[cell] + CELL_INSET;
            int spriteY = boardOriginY + cellOffsetY[cell] + CELL_INSET;
            addActor(new AnimatedSprite(1, cellImage, new int[]
            { 0, tile }, spriteX, spriteY, 21, 13));
        }
        if (tile == 29)
        {
            --bonusLeft;
        }
        // Bit 0x400000 stores the level (stageIndex) in the first zero slot of treasureLevels, the
        // found-treasure list that Treasures and the level loader read. If every slot is in use,
        // nothing is stored, but isScrolling is still set.
        if ((boardTiles[cell] & 0x400000) != 0)
        {
            for (int slot = 0; slot < treasureLevels.length; ++slot)
            {
                if (treasureLevels[slot] == 0)
                {
                    treasureLevels[slot] = (byte) stageIndex;
                    setNoticePending(true);
                    break;
                }
            }
            isScrolling = true;
        }
        // Kinds 6 and up are not colours and are left out of the clear tallies.
        if (tile >= 6)
        {
            return;
        }
        ++tilesClearedTotal;
        ++clearedThisTurn;
        ++elapsedSec;
        ++categoryLimits[tile];
        ++clearsByType[tile];
        // Mode 3's goal is met on the clear that brings the target kind's count to targetCount
        // (with 20, the 20th clear). The level's flag in collectorDone is then set, so startNewGame skips
        // that level next time.
        if (gameType == 3 && tile == targetKind && categoryLimits[targetKind] >= targetCount)
        {
            allFilled = true;
            collectorDone[collectorLevel] = 1;
        }
    }

    // ===== Special tiles =====
    /*
     * Resolves special-tile effects on a board kept in flat arrays indexed as row * 8 + column.
     * activateCell is the entry point: it reads bit flags in a cell's tile value and dispatches to an
     * area blast, a row or column line, a column sweep, a chained route across same-type cells, or a
     * trap flag. These helpers share static per-cell state (cellState for the delay at which a cell
     * resolves, cellSelected for the chain stage that claimed it, cellHasItem for a claimed cell).
     * When an effect reaches another special tile, it calls the matching helper again, each nested
     * level starting 10 later. Every effect also raises its own counter, capped at 127, along with
     * chainCount and chainBonus.
     */








    
    // Searches growing rings around (x, y) for a free cell of the given tile type; returns its index or -1.
    private static int findAdjacentCell(int x, int y, int tileType, int radius, int time) {
        // Ring r holds the cells whose |dx| + |dy| equals r, so the search visits a diamond that
        // grows one step per ring. A radius of 0 returns -1 at once.
        for (int ring = 1; ring <= radius; ++ring) {
            int dy = 0;
            // dx runs from ring down to 0 while dy climbs from 0, which keeps dx + dy equal to
            // ring. For example, ring 1 tries (x+1, y), then (x-1, y), then (x, y+1) and (x, y-1).
            // When dy is 0 the down and up probes hit the same cell.
            for (int dx = ring; dx >= 0; --dx) {
                final int right = x + dx;
                final int down = y + dy;
                final int left = x - dx;
                final int up = y - dy;
                // Bounds are tested against a fixed 8 in both directions, matching the row stride
                // of the flat index.
                if (right < 8) {
                    if (down < 8) {
                        final int i = down * 8 + right;
                        // A candidate must hold exactly tileType, be unclaimed and unblocked, and
                        // have no delay or a delay later than time. Cells already due at or before
                        // time are passed over.
                        if (GameCanvas.boardTiles[i] == tileType && GameCanvas.cellHasItem[i] == 0 && GameCanvas.blockedFlags[i] == 0 && (GameCanvas.cellState[i] == 0 || GameCanvas.cellState[i] > time)) {
                            return i;
                        }
                    }
                    if (up >= 0) {
                        final int i = up * 8 + right;
                        if (GameCanvas.boardTiles[i] == tileType && GameCanvas.cellHasItem[i] == 0 && GameCanvas.blockedFlags[i] == 0 && (GameCanvas.cellState[i] == 0 || GameCanvas.cellState[i] > time)) {
                            return i;
                        }
                    }
                }
                if (left >= 0) {
                    if (down < 8) {
                        final int i = down * 8 + left;
                        if (GameCanvas.boardTiles[i] == tileType && GameCanvas.cellHasItem[i] == 0 && GameCanvas.blockedFlags[i] == 0 && (GameCanvas.cellState[i] == 0 || GameCanvas.cellState[i] > time)) {
                            return i;
                        }
                    }
                    if (up >= 0) {
                        final int i = up * 8 + left;
                        if (GameCanvas.boardTiles[i] == tileType && GameCanvas.cellHasItem[i] == 0 && GameCanvas.blockedFlags[i] == 0 && (GameCanvas.cellState[i] == 0 || GameCanvas.cellState[i] > time)) {
                            return i;
                        }
                    }
                }
                ++dy;
            }
        }
        // No ring up to radius held a match.
        return -1;
    }
    
    // Chains from cell to nearby cells of the same type, marking each and queueing the effects between them.
    private static void traceRoute(final int cx, final int cy, final int delay, final int radius, final int tileType) {
        if (GameCanvas.bonusCount < 127) {
            ++GameCanvas.bonusCount;
        }
        if (GameCanvas.chainCount < 0) {
            GameCanvas.chainCount += 2;
        }
        else {
            ++GameCanvas.chainCount;
        }
        advanceClock();
        int curCol = cx;
        int curRow = cy;
        int dirCount = 1;
        int cellCount = 1;
        // Screen point of a cell: board origin plus the cached per-cell offset plus 10. The same
        // formula is used for every path point.
        GameCanvas.baseStats[0] = GameCanvas.boardOriginX + GameCanvas.cellOffsetX[cy * 8 + cx] + CELL_INSET;
        GameCanvas.pathPixelY[0] = GameCanvas.boardOriginY + GameCanvas.cellOffsetY[cy * 8 + cx] + CELL_INSET;
        // -1 marks a point with no successor yet. Finding the next cell overwrites it, so only the
        // last point keeps -1, and that ends the drawing loop below.
        GameCanvas.categoryLimits[0] = -1;
        GameCanvas.pathCellX[0] = curCol;
        GameCanvas.pathCellY[0] = curRow;
        // Running delay: the first hop resolves at delay + 5 and each later hop 5 after the one
        // before.
        int hopDelay = delay + 5;
        final AnimatedSprite animatedSprite;
        (animatedSprite = new AnimatedSprite(1, new int[] { 0 }, GameCanvas.sharedSheets[20], GameCanvas.baseStats[0], GameCanvas.pathPixelY[0], null)).delay = hopDelay - 5;
        markActive(animatedSprite);
        addActor(animatedSprite);
        // Only this first search uses the caller's radius. Later searches use searchRadius, which
        // starts at 4 and drops by one per hop while it exceeds maxDepth - 1 (with maxDepth 2 it
        // goes 4, 3, 2, 1 and then stays at 1).
        int nextCell = findAdjacentCell(cx, cy, tileType, radius, hopDelay);
        int searchRadius = 4;
        while (nextCell != -1) {
            ++cellCount;
            if (GameCanvas.cellSelected[nextCell] == 0) {
                onCellCleared(nextCell);
            }
            // Writing hopDelay here, then searching with hopDelay + 5, keeps this cell out of the
            // next search because its delay is no longer later than the search time.
            if (GameCanvas.cellRunMarks[nextCell] == 0 && (GameCanvas.cellState[nextCell] == 0 || GameCanvas.cellState[nextCell] > hopDelay)) {
                GameCanvas.cellState[nextCell] = hopDelay;
                GameCanvas.cellRunMarks[nextCell] = 1;
            }
            if (GameCanvas.cellSelected[nextCell] == 0 || GameCanvas.cellSelected[nextCell] > GameCanvas.chainState) {
                GameCanvas.cellSelected[nextCell] = GameCanvas.chainState;
                tickFrame();
                GameCanvas.cellHasItem[nextCell] = 2;
            }
            GameCanvas.baseStats[dirCount] = GameCanvas.boardOriginX + GameCanvas.cellOffsetX[nextCell] + CELL_INSET;
            GameCanvas.pathPixelY[dirCount] = GameCanvas.boardOriginY + GameCanvas.cellOffsetY[nextCell] + CELL_INSET;
            GameCanvas.categoryLimits[dirCount] = -1;
            curCol = nextCell % 8;
            curRow = nextCell / 8;
            GameCanvas.pathCellX[dirCount] = curCol;
            GameCanvas.pathCellY[dirCount] = curRow;
            // Joins the previous point to this one: the previous entry's categoryLimits/pathNextY receive
            // this cell's pixel position, so entry i holds both the start and the end of segment
            // i.
            if (dirCount > 0) {
                GameCanvas.categoryLimits[dirCount - 1] = GameCanvas.boardOriginX + GameCanvas.cellOffsetX[nextCell] + CELL_INSET;
                GameCanvas.pathNextY[dirCount - 1] = GameCanvas.boardOriginY + GameCanvas.cellOffsetY[nextCell] + CELL_INSET;
            }
            hopDelay += 5;
            ++dirCount;
            nextCell = findAdjacentCell(curCol, curRow, tileType, searchRadius, hopDelay);
            if (searchRadius > GameCanvas.maxDepth - 1) {
                --searchRadius;
            }
        }
        // Second pass: every route cell gets the final delay so they all resolve together after
        // the last hop. Sprites and bullets step back 5 per position from the end. With delay 10
        // and two hops, hopDelay ends at 25 and cellCount is 3. The sprites get delays 5, 10 and
        // 15, and the bullets leave at 10 and 15.
        for (int i = 0; i < cellCount; ++i) {
            GameCanvas.cellState[GameCanvas.pathCellY[i] * 8 + GameCanvas.pathCellX[i]] = hopDelay;
            final AnimatedSprite animatedSprite2;
            (animatedSprite2 = new AnimatedSprite(1, new int[] { 0 }, cellCount - i + 1, GameCanvas.sharedSheets[20], GameCanvas.baseStats[i], GameCanvas.pathPixelY[i])).delay = hopDelay - 5 * (cellCount - i + 1);
            markActive(animatedSprite2);
            addActor(animatedSprite2);
            // The last point has no segment to draw, so the loop stops after that point's sprite.
            if (GameCanvas.categoryLimits[i] == -1) {
                break;
            }
            queueParticle(GameCanvas.baseStats[i], GameCanvas.pathPixelY[i], tileType, GameCanvas.categoryLimits[i], GameCanvas.pathNextY[i], hopDelay - 5 * (cellCount - i), directionBetween(GameCanvas.pathCellX[i], GameCanvas.pathCellY[i], GameCanvas.pathCellX[i + 1], GameCanvas.pathCellY[i + 1]), cellCount - i - 1);
        }
    }
    
    // Maps the vector from (x1, y1) to (x2, y2) to a direction index.
    private static int directionBetween(final int x1, final int y1, final int x2, final int y2) {
        // dx is taken as is, but the y difference is negated so a target above the start gives a
        // positive value. Callers must pass two different cells, because with both differences 0
        // the first branch divides by zero.
        int dx = x2 - x1;
        final int up = y1 - y2;
        // Each branch covers one octant. It scales the smaller magnitude against the larger by
        // 2520 and adds a 0..9 step to that octant's base, and the bases run 18 apart. For
        // example, (0,0) to (2,1) gives dx 2 and up -1, takes the dx >= -up branch, and returns 37
        // + angleToIndex(1 * 1260) = 37 + 5 = 42.
        if (up >= 0 && dx >= up) {
            return 1 + angleToIndex(up * (2520 / dx));
        }
        if (dx >= 0 && up >= dx) {
            return 19 - angleToIndex(dx * (2520 / up));
        }
        if (dx < 0 && up >= 0) {
            if (up >= absValue(dx)) {
                return 19 + angleToIndex(-dx * (2520 / up));
            }
            return 37 - angleToIndex(up * (2520 / -dx));
        }
        else if (dx >= 0) {
            if (dx >= -up) {
                return 37 + angleToIndex(-up * (2520 / dx));
            }
            return 55 - angleToIndex(dx * (2520 / -up));
        }
        else {
            if (dx >= up) {
                return 55 + angleToIndex(-dx * (2520 / -up));
            }
            int rawIndex = 72 - angleToIndex(-up * (2520 / -dx));
            // In the last octant, a step of 0 would give 72. It is replaced by 36 before the final
            // +1.
            if (rawIndex == 72) {
                rawIndex = 36;
            }
            return 1 + rawIndex;
        }
    }
    
    // Maps a slope ratio scaled by 2520 to a step of 0..9.
    private static int angleToIndex(final int scaledRatio) {
        // 2520 is divisible by every integer from 1 to 10, so for cell distances up to 10 the
        // ratio arrives as an exact integer that can be matched here. For example, a ratio of 1/2
        // gives 1260 and step 5. Any value not listed falls back to 0.
        switch (scaledRatio) {
            case 840: {
                return 3;
            }
            case 360:
            case 420:
            case 504: {
                return 1;
            }
            case 630:
            case 720: {
                return 2;
            }
            case 1008:
            case 1080: {
                return 4;
            }
            case 1260: {
                return 5;
            }
            case 1440:
            case 1512: {
                return 6;
            }
            case 1680:
            case 1800:
            case 1890: {
                return 7;
            }
            case 2016:
            case 2100:
            case 2160: {
                return 8;
            }
            case 2520: {
                return 9;
            }
            case 0: {
                return 0;
            }
            default: {
                return 0;
            }
        }
    }
    
    // Sweeps back and forth over the columns holding free cells of the given tile type, starting at column curCol.
    private static void sweepRange(int curCol, int timeOrPixelX, final int tileType) {
        if (GameCanvas.colorSweepCount < 127) {
            ++GameCanvas.colorSweepCount;
        }
        if (GameCanvas.chainCount < 0) {
            GameCanvas.chainCount += 2;
        }
        else {
            ++GameCanvas.chainCount;
        }
        // The same chainBonus increment that advanceClock applies, written inline.
        GameCanvas.chainBonus += 5 * GameCanvas.cellWeight;
        // When idle, the time is shifted up by 800, so triggerTime - 800 gives back the caller's
        // time when it is stored in dirtyX.
        if (GameCanvas.dirtyX == -1) {
            timeOrPixelX += 800;
        }
        int triggerTime = timeOrPixelX;
        int minMatchCol = 65535;
        int maxMatchCol = -1;
        int rowBase = 0;
        // Finds the leftmost (minMatchCol) and rightmost (maxMatchCol) columns holding a free,
        // unblocked cell whose low byte equals tileType. If none exists, minMatchCol stays 65535
        // and maxMatchCol stays -1. A type of -1, as the nested calls pass, never matches a low
        // byte.
        for (int i = 0; i < GameCanvas.boardHeight; ++i, rowBase += 8) {
            int j = 0;
            int cellIndex = rowBase;
            while (j < GameCanvas.boardWidth) {
                if ((GameCanvas.boardTiles[cellIndex] & 0xFF) == tileType && GameCanvas.cellHasItem[cellIndex] == 0 && GameCanvas.blockedFlags[cellIndex] == 0) {
                    if (j > maxMatchCol) {
                        maxMatchCol = j;
                    }
                    if (j < minMatchCol) {
                        minMatchCol = j;
                    }
                }
                ++j;
                ++cellIndex;
            }
        }
        logMessage(new StringBuffer().append("px: ").append(curCol).append(", minx: ").append(minMatchCol).append(", maxX: ").append(maxMatchCol).toString());
        // A running sweep with no matching cells returns without change. A new sweep goes on and
        // only sets its end time.
        if (GameCanvas.dirtyX != -1 && minMatchCol > 8) {
            return;
        }
        ++GameCanvas.cursorCol;
        int sweepDir;
        if (GameCanvas.dirtyX == -1) {
            GameCanvas.dirtyX = triggerTime - 800;
            // The start direction is +1 from column 4 onward and -1 below it, and it is flipped
            // when nothing matching lies that way. For example, start 5 with matches in columns
            // 1..3 turns to -1.
            GameCanvas.animTimer = ((curCol - 4 >= 0) ? 1 : -1);
            if (GameCanvas.animTimer == 1 && curCol >= maxMatchCol) {
                GameCanvas.animTimer = -1;
            }
            if (GameCanvas.animTimer == -1 && curCol <= minMatchCol) {
                GameCanvas.animTimer = 1;
            }
            if (minMatchCol > 8) {
                GameCanvas.dirtyY = GameCanvas.dirtyX + 800;
            }
            else if (GameCanvas.animTimer == 1) {
                // The end time is the start plus 84 per column to travel. For example, start 2
                // with matches in columns 3..6 moves right and gives triggerTime + 4 * 84.
                if (minMatchCol >= curCol) {
                    GameCanvas.dirtyY = triggerTime + (maxMatchCol - curCol) * 84;
                }
                else {
                    GameCanvas.dirtyY = triggerTime + (8 - (minMatchCol + 1) + 8 - (curCol + 1)) * 84;
                }
            }
            else if (maxMatchCol <= curCol) {
                GameCanvas.dirtyY = triggerTime + (curCol - minMatchCol) * 84;
            }
            else {
                GameCanvas.dirtyY = triggerTime + (maxMatchCol + curCol) * 84;
            }
            sweepDir = GameCanvas.animTimer;
            // Current pixel x of the sweep: 21 per column plus the board origin plus 10.
            GameCanvas.lastTick = GameCanvas.boardOriginX + curCol * 21 + 10;
        }
        else {
            if (GameCanvas.dirtyX > triggerTime - 800) {
                triggerTime = GameCanvas.dirtyX + 800;
            }
            timeOrPixelX = GameCanvas.lastTick;
            int passTime;
            if (GameCanvas.animTimer == 1) {
                // Time left, shifted left by 8, to reach the edge in the current direction at 64
                // pixels per step.
                passTime = (147 + GameCanvas.boardOriginX + 10 - timeOrPixelX) / 64 << 8;
            }
            else {
                passTime = (timeOrPixelX - GameCanvas.boardOriginX - 10) / 64 << 8;
            }
            int passStart = GameCanvas.dirtyX + 800;
            // Walks the sweep forward pass by pass. Each later full pass costs 512 and flips the
            // direction, and x resets to the edge the pass starts from. The walk stops when the
            // remaining time fits inside the current pass.
            for (sweepDir = GameCanvas.animTimer; passStart + passTime < triggerTime; passTime = 512) {
                passStart += passTime;
                if ((sweepDir *= -1) == 1) {
                    timeOrPixelX = GameCanvas.boardOriginX + 10;
                }
                else {
                    timeOrPixelX = 147 + GameCanvas.boardOriginX + 10;
                }
            }
            // Interpolates the pixel x reached after the leftover time, then converts it to a
            // column.
            final int pixelX = timeOrPixelX + sweepDir * ((triggerTime - passStart) * 64 >> 8);
            curCol = (pixelX - GameCanvas.boardOriginX - 10) / 21;
            final int adjustedTime = triggerTime + (sweepDir * (pixelX - GameCanvas.boardOriginX - curCol * 21) / 64 << 8);
            if (GameCanvas.animTimer == 1) {
                if (minMatchCol >= curCol) {
                    // These branches only push the end time later and never shorten a sweep
                    // already scheduled.
                    GameCanvas.dirtyY = ((GameCanvas.dirtyY > adjustedTime + (minMatchCol - curCol) * 84) ? GameCanvas.dirtyY : (adjustedTime + (minMatchCol - curCol) * 84));
                }
                else {
                    GameCanvas.dirtyY = ((GameCanvas.dirtyY > adjustedTime + (8 - (minMatchCol + 1) + 8 - (curCol + 1)) * 84) ? GameCanvas.dirtyY : (adjustedTime + (8 - (minMatchCol + 1) + 8 - (curCol + 1)) * 84));
                }
            }
            else if (maxMatchCol <= curCol) {
                GameCanvas.dirtyY = ((GameCanvas.dirtyY > adjustedTime + (curCol - maxMatchCol) * 84) ? GameCanvas.dirtyY : (adjustedTime + (curCol - maxMatchCol) * 84));
            }
            else {
                GameCanvas.dirtyY = ((GameCanvas.dirtyY > adjustedTime + (maxMatchCol + curCol) * 84) ? GameCanvas.dirtyY : (adjustedTime + (maxMatchCol + curCol) * 84));
            }
        }
        // Marks whole columns outward from the current column: first in the sweep direction up to
        // the far match bound, then back the other way. markCell filters by type, so every row can
        // be passed.
        if (sweepDir == 1) {
            for (int col = curCol; col <= maxMatchCol; ++col) {
                int row = 0;
                int cell = col;
                while (row < GameCanvas.boardHeight) {
                    markCell(cell, 20, tileType);
                    ++row;
                    cell += 8;
                }
            }
            if (curCol > 0) {
                for (int col = curCol - 1; col >= minMatchCol; --col) {
                    int row = 0;
                    int cell = col;
                    while (row < GameCanvas.boardHeight) {
                        markCell(cell, 20, tileType);
                        ++row;
                        cell += 8;
                    }
                }
            }
        }
        else {
            for (int col = curCol; col >= minMatchCol; --col) {
                int row = 0;
                int cell = col;
                while (row < GameCanvas.boardHeight) {
                    markCell(cell, 20, tileType);
                    ++row;
                    cell += 8;
                }
            }
            if (curCol < 8 - 1) {
                for (int col = curCol + 1; col <= maxMatchCol; ++col) {
                    int row = 0;
                    int cell = col;
                    while (row < GameCanvas.boardHeight) {
                        markCell(cell, 20, tileType);
                        ++row;
                        cell += 8;
                    }
                }
            }
        }
    }
    
    /**
     * Counts both sweep timers down by one per call while they are non-negative, leaving them at
     * -1. Once dirtyX reaches -1, the next sweepRange starts a fresh sweep.
     */
    private static void tickSweep() {
        if (GameCanvas.dirtyX >= 0) {
            --GameCanvas.dirtyX;
            if (GameCanvas.dirtyX < 0) {
                GameCanvas.dirtyX = -1;
            }
        }
        if (GameCanvas.dirtyY >= 0) {
            --GameCanvas.dirtyY;
            if (GameCanvas.dirtyY < 0) {
                GameCanvas.dirtyY = -1;
            }
        }
    }
    
    /**
     * Adds 5 per cellWeight to chainBonus, the same increment the other effects apply inline.
     */
    private static void advanceClock() {
        GameCanvas.chainBonus += 5 * GameCanvas.cellWeight;
    }
    
    /**
     * Clears a line through (startCol, startRow): along row startRow when horizontal is true, down
     * column startCol otherwise. It first walks toward index 0 from the cell before the start,
     * then from the start toward the far edge. Tiles 25, 26 and blockers end a walk by pushing the
     * loop index out of range. Each cell claimed here sets off its own special effect at
     * delay + 10, and a nested line runs across the current one.
     */
    private static void spreadLine(final int startCol, final int startRow, final boolean horizontal, final int delay) {
        if (GameCanvas.lineClearCount < 127) {
            ++GameCanvas.lineClearCount;
        }
        if (GameCanvas.chainCount < 0) {
            GameCanvas.chainCount += 2;
        }
        else {
            ++GameCanvas.chainCount;
        }
        GameCanvas.chainBonus += 5 * GameCanvas.cellWeight;
        if (horizontal) {
            GameCanvas.cellFlags[startRow * 8 + startCol] |= 0x1;
            GameCanvas.clearMinCol = 0;
            GameCanvas.clearEndCol = GameCanvas.boardWidth - 1;
            int i;
            for (i = startCol - 1; i >= 0; --i) {
                final int leftCell;
                if (GameCanvas.boardTiles[leftCell = i + startRow * 8] == 25 || isBlocker(GameCanvas.boardTiles[leftCell]) || GameCanvas.boardTiles[leftCell] == 26) {
                    i = -1;
                }
                else {
                    if (GameCanvas.cellSelected[leftCell] == 0) {
                        onCellCleared(leftCell);
                    }
                    if (GameCanvas.cellState[leftCell] == 0 || GameCanvas.cellState[leftCell] > delay) {
                        // The delay is narrowed to a byte, so the stored value matches delay only
                        // while delay stays within -128..127.
                        GameCanvas.cellState[leftCell] = (byte)delay;
                    }
                    if (GameCanvas.cellSelected[leftCell] == 0 || GameCanvas.cellSelected[leftCell] > GameCanvas.chainState) {
                        GameCanvas.cellSelected[leftCell] = GameCanvas.chainState;
                        tickFrame();
                        GameCanvas.cellHasItem[leftCell] = 2;
                        // The order sets the priority when several bits are present: area, then
                        // line, then sweep, then trap.
                        if ((GameCanvas.boardTiles[leftCell] & 0xF00) != 0x0) {
                            expandArea(i, startRow, delay + 10);
                        }
                        else if ((GameCanvas.boardTiles[leftCell] & 0x1000) != 0x0) {
                            spreadLine(i, startRow, false, delay + 10);
                        }
                        else if ((GameCanvas.boardTiles[leftCell] & 0x10000) != 0x0) {
                            // Passing -1 as the type makes the nested sweep match no cells.
                            sweepRange(i, delay + 10, -1);
                        }
                        else if ((GameCanvas.boardTiles[leftCell] & 0x80000) != 0x0) {
                            GameCanvas.hasTrap = true;
                        }
                    }
                }
            }
            int j = startCol;
            while (j < GameCanvas.boardWidth) {
                final int rightCell;
                if (GameCanvas.boardTiles[rightCell = j + startRow * 8] == 25 || isBlocker(GameCanvas.boardTiles[rightCell])) {
                    j = GameCanvas.boardWidth;
                }
                else if (GameCanvas.boardTiles[rightCell] == 26) {
                    j = GameCanvas.boardWidth;
                }
                else {
                    if (GameCanvas.cellSelected[rightCell] == 0) {
                        onCellCleared(rightCell);
                    }
                    if (GameCanvas.cellState[rightCell] == 0 || GameCanvas.cellState[rightCell] > delay) {
                        GameCanvas.cellState[rightCell] = (byte)delay;
                    }
                    if (GameCanvas.cellSelected[rightCell] == 0 || GameCanvas.cellSelected[rightCell] > GameCanvas.chainState) {
                        GameCanvas.cellSelected[rightCell] = GameCanvas.chainState;
                        tickFrame();
                        GameCanvas.cellHasItem[rightCell] = 2;
                        if ((GameCanvas.boardTiles[rightCell] & 0xF00) != 0x0) {
                            expandArea(j, startRow, delay + 10);
                        }
                        else if ((GameCanvas.boardTiles[rightCell] & 0x1000) != 0x0) {
                            spreadLine(j, startRow, false, delay + 10);
                        }
                        else if ((GameCanvas.boardTiles[rightCell] & 0x10000) != 0x0) {
                            sweepRange(j, delay + 10, -1);
                        }
                        else if ((GameCanvas.boardTiles[rightCell] & 0x80000) != 0x0) {
                            GameCanvas.hasTrap = true;
                        }
                    }
                    ++j;
                }
            }
        }
        else {
            // The vertical form sets cellHasItem to 1 where the horizontal form sets 2, and its
            // nested lines run horizontally.
            GameCanvas.cellFlags[startRow * 8 + startCol] |= 0x2;
            GameCanvas.clearMinRow = 0;
            GameCanvas.clearEndRow = GameCanvas.boardHeight - 1;
            int k;
            for (k = startRow - 1; k >= 0; --k) {
                final int aboveCell;
                if (GameCanvas.boardTiles[aboveCell = startCol + k * 8] == 25 || isBlocker(GameCanvas.boardTiles[aboveCell]) || GameCanvas.boardTiles[aboveCell] == 26) {
                    k = -1;
                }
                else {
                    if (GameCanvas.cellSelected[aboveCell] == 0) {
                        onCellCleared(aboveCell);
                    }
                    if (GameCanvas.cellState[aboveCell] == 0 || GameCanvas.cellState[aboveCell] > delay) {
                        GameCanvas.cellState[aboveCell] = (byte)delay;
                    }
                    if (GameCanvas.cellSelected[aboveCell] == 0 || GameCanvas.cellSelected[aboveCell] > GameCanvas.chainState) {
                        GameCanvas.cellSelected[aboveCell] = GameCanvas.chainState;
                        tickFrame();
                        GameCanvas.cellHasItem[aboveCell] = 1;
                        if ((GameCanvas.boardTiles[aboveCell] & 0xF00) != 0x0) {
                            expandArea(startCol, k, delay + 10);
                        }
                        else if ((GameCanvas.boardTiles[aboveCell] & 0x1000) != 0x0) {
                            spreadLine(startCol, k, true, delay + 10);
                        }
                        else if ((GameCanvas.boardTiles[aboveCell] & 0x10000) != 0x0) {
                            sweepRange(startCol, delay + 10, -1);
                        }
                        else if ((GameCanvas.boardTiles[aboveCell] & 0x80000) != 0x0) {
                            GameCanvas.hasTrap = true;
                        }
                    }
                }
            }
            for (int l = startRow; l < GameCanvas.boardHeight; ++l) {
                final int belowCell;
                if (GameCanvas.boardTiles[belowCell = startCol + l * 8] == 25 || isBlocker(GameCanvas.boardTiles[belowCell])) {
                    l = GameCanvas.boardHeight;
                }
                else if (GameCanvas.boardTiles[belowCell] == 26) {
                    l = GameCanvas.boardHeight;
                }
                else {
                    if (GameCanvas.cellSelected[belowCell] == 0) {
                        onCellCleared(belowCell);
                    }
                    if (GameCanvas.cellState[belowCell] == 0 || GameCanvas.cellState[belowCell] > delay) {
                        GameCanvas.cellState[belowCell] = (byte)delay;
                    }
                    if (GameCanvas.cellSelected[belowCell] == 0 || GameCanvas.cellSelected[belowCell] > GameCanvas.chainState) {
                        GameCanvas.cellSelected[belowCell] = GameCanvas.chainState;
                        tickFrame();
                        GameCanvas.cellHasItem[belowCell] = 1;
                        if ((GameCanvas.boardTiles[belowCell] & 0xF00) != 0x0) {
                            expandArea(startCol, l, delay + 10);
                        }
                        else if ((GameCanvas.boardTiles[belowCell] & 0x1000) != 0x0) {
                            spreadLine(startCol, l, true, delay + 10);
                        }
                        else if ((GameCanvas.boardTiles[belowCell] & 0x10000) != 0x0) {
                            sweepRange(startCol, delay + 10, -1);
                        }
                        else if ((GameCanvas.boardTiles[belowCell] & 0x80000) != 0x0) {
                            GameCanvas.hasTrap = true;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Clears the 3×3 block around (centerCol, centerRow), clipped at the board edges. It skips
     * tile 25 and blockers but not tile 26. Claimed special tiles recurse at delay + 10, and
     * nested lines pick a random orientation.
     */
    private static void expandArea(final int centerCol, final int centerRow, final int delay) {
        if (GameCanvas.areaBlastCount < 127) {
            ++GameCanvas.areaBlastCount;
        }
        if (GameCanvas.chainCount < 0) {
            GameCanvas.chainCount += 2;
        }
        else {
            ++GameCanvas.chainCount;
        }
        GameCanvas.chainBonus += 5 * GameCanvas.cellWeight;
        final int minCol = (centerCol > 0) ? (centerCol - 1) : 0;
        final int maxCol = (centerCol == GameCanvas.boardWidth - 1) ? centerCol : (centerCol + 1);
        final int minRow = (centerRow > 0) ? (centerRow - 1) : 0;
        final int maxRow = (centerRow == GameCanvas.boardHeight - 1) ? centerRow : (centerRow + 1);
        for (int i = minCol; i <= maxCol; ++i) {
            for (int j = minRow; j <= maxRow; ++j) {
                final int cell;
                if (GameCanvas.boardTiles[cell = i + j * 8] != 25) {
                    if (!isBlocker(GameCanvas.boardTiles[cell])) {
                        if (GameCanvas.cellSelected[cell] == 0) {
                            onCellCleared(cell);
                        }
                        if (GameCanvas.cellState[cell] == 0 || GameCanvas.cellState[cell] > delay) {
                            GameCanvas.cellState[cell] = (byte)delay;
                        }
                        if (GameCanvas.cellSelected[cell] == 0 || GameCanvas.cellSelected[cell] > GameCanvas.chainState) {
                            GameCanvas.cellSelected[cell] = GameCanvas.chainState;
                            tickFrame();
                            GameCanvas.cellHasItem[cell] = 2;
                            if ((GameCanvas.boardTiles[cell] & 0xF00) != 0x0) {
                                expandArea(i, j, delay + 10);
                            }
                            else if ((GameCanvas.boardTiles[cell] & 0x1000) != 0x0) {
                                spreadLine(i, j, randomBelow(2) != 0, delay + 10);
                            }
                            else if ((GameCanvas.boardTiles[cell] & 0x10000) != 0x0) {
                                sweepRange(i, delay + 10, -1);
                            }
                            else if ((GameCanvas.boardTiles[cell] & 0x80000) != 0x0) {
                                GameCanvas.hasTrap = true;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Claims one cell for a sweep, but only if its low byte equals tileType and it is free and
     * unblocked. It sets cellCount to 127 and lowers the cell's delay to delay. Unlike the line
     * and area effects, it never sets off nested effects.
     */
    private static void markCell(final int cell, final int delay, final int tileType) {
        int lowByte;
        if ((lowByte = (GameCanvas.boardTiles[cell] & 0xFF)) == tileType && GameCanvas.cellHasItem[cell] == 0 && GameCanvas.blockedFlags[cell] == 0) {
            GameCanvas.cellCount[cell] = 127;
            if (GameCanvas.cellSelected[cell] == 0) {
                onCellCleared(cell);
            }
            if (GameCanvas.cellState[cell] == 0 || GameCanvas.cellState[cell] > delay) {
                GameCanvas.cellState[cell] = delay;
            }
            if (GameCanvas.cellSelected[cell] == 0 || GameCanvas.cellSelected[cell] > GameCanvas.chainState) {
                GameCanvas.cellSelected[cell] = GameCanvas.chainState;
                tickFrame();
                GameCanvas.cellHasItem[cell] = 1;
            }
        }
    }
    
    /**
     * Triggers the cell at flat index cell. The cell must already carry cellHasItem and must be
     * unclaimed, or be a line or sweep tile claimed at a stage no later than the current one, and
     * it must not be a blocker. direction picks a line's orientation: 1 or 2 gives vertical, 3 or
     * 4 horizontal, and anything else random. tileType is the tile type handed to sweeps and
     * routes.
     */
    private static void activateCell(final int cell, final int direction, final int tileType) {
        if (GameCanvas.cellHasItem[cell] != 0 && (GameCanvas.cellSelected[cell] == 0 || ((GameCanvas.boardTiles[cell] & 0x1000) != 0x0 || (GameCanvas.boardTiles[cell] & 0x10000) != 0x0) && GameCanvas.cellSelected[cell] <= GameCanvas.chainState) && !isBlocker(GameCanvas.boardTiles[cell])) {
            final int cellCol = cell % 8;
            final int cellRow = cell / 8;
            // A 0 delay is raised to 1 so the cell counts as scheduled.
            if (GameCanvas.cellState[cell] == 0) {
                GameCanvas.cellState[cell] = 1;
            }
            GameCanvas.cellSelected[cell] = GameCanvas.chainState;
            tickFrame();
            if ((GameCanvas.boardTiles[cell] & 0xF00) != 0x0) {
                expandArea(cellCol, cellRow, 10);
                GameCanvas.cellCount[cell] = 127;
            }
            else if ((GameCanvas.boardTiles[cell] & 0x1000) != 0x0) {
                switch (direction) {
                    case 1:
                    case 2: {
                        spreadLine(cellCol, cellRow, false, 10);
                        break;
                    }
                    case 3:
                    case 4: {
                        spreadLine(cellCol, cellRow, true, 10);
                        break;
                    }
                    default: {
                        spreadLine(cellCol, cellRow, randomBelow(2) != 0, 10);
                        break;
                    }
                }
                GameCanvas.cellCount[cell] = 127;
            }
            else if ((GameCanvas.boardTiles[cell] & 0x10000) != 0x0) {
                configureSound(27, 1, 1);
                sweepRange(cellCol, 10, tileType);
                GameCanvas.cellCount[cell] = 127;
            }
            else if ((GameCanvas.boardTiles[cell] & 0x4000) != 0x0) {
                configureSound(18, 1, 1);
                traceRoute(cellCol, cellRow, 10, GameCanvas.maxDepth, tileType);
                GameCanvas.cellCount[cell] = 127;
            }
            else if ((GameCanvas.boardTiles[cell] & 0x80000) != 0x0) {
                GameCanvas.hasTrap = true;
                advanceClock();
                GameCanvas.cellCount[cell] = 127;
                configureSound(23, 1, 1);
            }
            // Runs for every triggered cell, even one already reported when an effect claimed it.
            onCellCleared(cell);
            // Widens the cursor range to include this cell: the starts take the minimum, and the
            // ends take the maximum of column + 1 and row + 1.
            if (cellCol < GameCanvas.clearMinCol) {
                GameCanvas.clearMinCol = cellCol;
            }
            if (cellCol + 1 > GameCanvas.clearEndCol) {
                GameCanvas.clearEndCol = cellCol + 1;
            }
            if (cellRow < GameCanvas.clearMinRow) {
                GameCanvas.clearMinRow = cellRow;
            }
            if (cellRow + 1 > GameCanvas.clearEndRow) {
                GameCanvas.clearEndRow = cellRow + 1;
            }
        }
    }
    
    /**
     * Shows amount at (x, y) through hudFont for 100, and ignores zero or negative amounts.
     * hudFont takes palette 1 only while the sprite is built, so the setPalette(1) and setPalette(0)
     * calls must stay paired.
     */
    private static void spawnEffect(final int amount, final int x, final int y) {
        if (amount <= 0) {
            return;
        }
        GameCanvas.hudFont.setPalette(1);
        // In mode 1 the amount is only displayed. Otherwise it is added to currentScore and to
        // achievementProgress, which costMode replaces instead of accumulating.
        if (GameCanvas.gameType == 1) {
            insertActor(new AnimatedSprite(4, new int[] { amount, 0, 10, 144, 188 }, GameCanvas.hudFont, x, y, null), 100);
        }
        else {
            insertActor(new AnimatedSprite(2, new int[] { amount, 0, 0 }, GameCanvas.hudFont, x, y, null), 100);
            GameCanvas.currentScore += amount;
            if (GameCanvas.costMode) {
                GameCanvas.achievementProgress = amount;
            }
            else {
                GameCanvas.achievementProgress += amount;
            }
        }
        GameCanvas.hudFont.setPalette(0);
    }

    // ===== Board phases =====
    /*
     * Advances the board's per-frame phases on shared static state, for an 8-column, 64-cell grid
     * drawn at 21 pixels per cell. updateBoard resolves the runs listed in the group arrays: it scores
     * them, counts each selected cell down and bursts it, then places new special tiles and hands
     * control on through boardMode. updateTurnState and updateLevelStart run end-of-turn and
     * level-start sweeps that walk the board from both corners, one step per frame. Every phase is
     * driven by stateTicks, which each method advances and resets, so each must be called once per
     * frame in turn.
     */









    /**
     * Resolves one turn over several frames. On tick 1 it scores the runs and arms their cells. On
     * tick 2 it counts down and bursts the armed cells, staying in that phase while any countdown
     * is running. On tick 3 it clears the selections, and once no actors remain it places new
     * special tiles and sets boardMode to 4. processMatchQueue runs every frame, even while
     * hintCounter or comboMeter hold the phase still.
     */
    private static void updateBoard() {
        int tmpA = 0;
        int tmpB = 0;
        // Records the first cell of a run that equals secondCell or pickedCell when several runs
        // resolve at comboLevel 1. That cell later receives an extra sprite when it bursts.
        int tmpC = -1;
        // Holds the highlighted cell of the last run processed at comboLevel 3, or -1 if there is
        // none.
        int powerCell = -1;
        GameCanvas.processMatchQueue();
        if (hintCounter > 0) {
            --hintCounter;
            return;
        }
        if (comboMeter > 0) {
            return;
        }
        // The first frame of a turn takes stateTicks from 0 to 1, so the block below runs once per
        // turn and then moves straight to phase 2.
        ++stateTicks;
        if (stateTicks == 1) {
            // The sound track is 19 by default and 20 when any run is longer than 3.
            int anthemTrack = 19;
            if (groupCount >= 1) {
                int gi;
                int maxSize = 0;
                for (gi = 0; gi < groupCount; ++gi) {
                    if (groupSize[gi] <= maxSize) continue;
                    maxSize = groupSize[gi];
                }
                if (maxSize > 3) {
                    anthemTrack = 20;
                }
                GameCanvas.configureSound(anthemTrack, 1, 3);
                GameCanvas.startSound(30);
            }
            stateTicks = 2;
            // Clears the selections and countdowns from the last turn. Markers in cellRunMarks are
            // cleared only when runs exist, so they survive a turn with no runs.
            for (int c = 0; c < 64; ++c) {
                cellSelected[c] = 0;
                cellState[c] = 0;
                if (groupCount == 0) continue;
                cellRunMarks[c] = 0;
            }
            // With clearMinCol set to boardWidth and the delta at 0, the score popup lands at
            // boardOriginX + boardWidth * 21 / 2. On an 8-wide board that is 84 pixels in, the
            // horizontal middle.
            clearMinCol = boardWidth;
            clearEndCol = 0;
            clearMinRow = boardHeight;
            clearEndRow = 0;
            chainState = 2;
            chainBonus = 0;
            multiplier = 1;
            // Keeps lifetime tallies of runs by length. Runs of 6 or more are not counted here.
            for (int g = 0; g < groupCount; ++g) {
                switch (groupSize[g]) {
                    case 3: {
                        ++threeGroupCount;
                        break;
                    }
                    case 4: {
                        ++fourGroupCount;
                        break;
                    }
                    case 5: {
                        ++fiveGroupCount;
                    }
                }
            }
            // A group matching the next entry of the chain goal (size and lane) advances it
            for (int g = 0; g < groupCount; ++g) {
                // Needs an active, non-zero-axis run and a chain goal. Several runs in one turn
                // can each advance the goal by one.
                if (groupAxis[g] == 0 || groupActive[g] == 0 || !hasChainTile || groupSize[g] != (iconData[chainLength] >> 4) + 2 || groupLane[g] != (iconData[chainLength] & 0xF)) continue;
                ++chainLength;
            }
            // Only turns with two or more runs count as group events and can raise the maxGroupsThisLevel
            // and maxGroupsEver records.
            if (groupCount > 1) {
                ++clearedTotal;
                if (maxGroupsThisLevel < groupCount) {
                    maxGroupsThisLevel = groupCount;
                }
                if (maxGroupsEver < groupCount) {
                    maxGroupsEver = groupCount;
                }
            }
            if (gameType == 0 || gameType == 1 || gameType == 2 || gameType == 3 || gameType == 7 || gameType == 6 || gameType == 8 || gameType == 4) {
                int c;
                // After a drop, the bonus is the count of cells holding an item times cellWeight,
                // with no multiplier applied.
                if (hasDropped) {
                    int litCount = 0;
                    for (c = 0; c < 64; ++c) {
                        if (cellHasItem[c] == 0) continue;
                        ++litCount;
                    }
                    chainBonus = litCount * cellWeight;
                } else {
                    // The multiplier is the largest of comboLevel, each run's size minus 2 (capped
                    // at 3), 4 when there are two runs, and 5 when there are three or more. For
                    // example, one run of 4 at comboLevel 1 gives max(1, 2) = 2.
                    multiplier = multiplier > comboLevel ? multiplier : comboLevel;
                    for (c = 0; c < groupCount; ++c) {
                        multiplier = multiplier > (groupSize[c] - 2 < 3 ? groupSize[c] - 2 : 3) ? multiplier : (groupSize[c] - 2 < 3 ? groupSize[c] - 2 : 3);
                    }
                    if (groupCount >= 3) {
                        multiplier = multiplier > 5 ? multiplier : 5;
                    } else if (groupCount >= 2) {
                        multiplier = multiplier > 4 ? multiplier : 4;
                    }
                    // Each run adds its size * cellWeight * multiplier to chainBonus.
                    for (c = 0; c < groupCount; ++c) {
                        tmpB = groupSize[c];
                        chainBonus += tmpB * cellWeight * multiplier;
                    }
                }
            }
            tmpC = -1;
            for (int g = 0; g < groupCount; ++g) {
                tmpB = groupSize[g];
                tmpA = 0;
                powerCell = -1;
                // An axis of 2 walks the run along a row with step 1. The else branch walks a
                // column with step 8.
                if (groupAxis[g] == 2) {
                    for (int k = 0; k < tmpB; ++k) {
                        GameCanvas.activateCell(groupStart[g] + k, groupAxis[g], groupLane[g]);
                        // At most one marker per run (tmpA) is placed on a cell equal to secondCell
                        // or pickedCell, and its value is the run length.
                        if (tmpB > 3 && comboLevel == 1 && tmpA == 0 && (groupStart[g] + k == secondCell || groupStart[g] + k == pickedCell)) {
                            cellRunMarks[groupStart[g] + k] = (byte)tmpB;
                            tmpA = 1;
                        }
                        if (comboLevel != 1 || hasDropped || gameType == 4 || groupCount <= 1 || groupStart[g] + k != secondCell && groupStart[g] + k != pickedCell || tmpC != -1) continue;
                        tmpC = groupStart[g] + k;
                    }
                    // With no such cell, the marker goes near the run's middle: value 4 at offset
                    // 1 for a run of 4, and value 8 at offset 2 for 5 or 6, or at offset 3 for 7
                    // and more.
                    if (tmpB > 3 && tmpA == 0) {
                        switch (tmpB) {
                            case 4: {
                                cellRunMarks[groupStart[g] + 1] = 4;
                                break;
                            }
                            case 5: {
                                cellRunMarks[groupStart[g] + 2] = 8;
                                break;
                            }
                            case 6: {
                                cellRunMarks[groupStart[g] + 2] = 8;
                                break;
                            }
                            default: {
                                cellRunMarks[groupStart[g] + 3] = 8;
                            }
                        }
                    }
                    // At comboLevel 3, the highlighted cell uses the same offsets: 1 for runs of 3
                    // or 4, 2 for 5 or 6, and 3 otherwise.
                    if (comboLevel == 3) {
                        switch (tmpB) {
                            case 3: {
                                powerCell = groupStart[g] + 1;
                                break;
                            }
                            case 4: {
                                powerCell = groupStart[g] + 1;
                                break;
                            }
                            case 5: {
                                powerCell = groupStart[g] + 2;
                                break;
                            }
                            case 6: {
                                powerCell = groupStart[g] + 2;
                                break;
                            }
                            default: {
                                powerCell = groupStart[g] + 3;
                            }
                        }
                    }
                } else {
                    for (int k = 0; k < tmpB; ++k) {
                        GameCanvas.activateCell(groupStart[g] + k * 8, groupAxis[g], groupLane[g]);
                        if (tmpB > 3 && comboLevel == 1 && tmpA == 0 && (groupStart[g] + k * 8 == secondCell || groupStart[g] + k * 8 == pickedCell)) {
                            cellRunMarks[groupStart[g] + k * 8] = (byte)tmpB;
                            tmpA = 1;
                        }
                        if (comboLevel != 1 || hasDropped || gameType == 4 || groupCount <= 1 || groupStart[g] + k * 8 != secondCell && groupStart[g] + k * 8 != pickedCell || tmpC != -1) continue;
                        tmpC = groupStart[g] + k * 8;
                    }
                    // These are the column versions of the offsets above, each multiplied by the
                    // row stride of 8.
                    if (tmpB > 3 && tmpA == 0) {
                        switch (tmpB) {
                            case 4: {
                                cellRunMarks[groupStart[g] + 8] = 4;
                                break;
                            }
                            case 5: {
                                cellRunMarks[groupStart[g] + 16] = 8;
                                break;
                            }
                            case 6: {
                                cellRunMarks[groupStart[g] + 16] = 8;
                                break;
                            }
                            default: {
                                cellRunMarks[groupStart[g] + 24] = 8;
                            }
                        }
                    }
                    if (comboLevel == 3) {
                        switch (tmpB) {
                            case 3: {
                                powerCell = groupStart[g] + 8;
                                break;
                            }
                            case 4: {
                                powerCell = groupStart[g] + 8;
                                break;
                            }
                            case 5: {
                                powerCell = groupStart[g] + 16;
                                break;
                            }
                            case 6: {
                                powerCell = groupStart[g] + 16;
                                break;
                            }
                            default: {
                                powerCell = groupStart[g] + 24;
                            }
                        }
                    }
                }
                if (powerCell == -1) continue;
                // Converts the cell index to its pixel center. Cell 19 is column 3, row 2, which
                // gives boardOriginX + 73 and boardOriginY + 52.
                int cellCol = powerCell % 8;
                int cellRow = powerCell / 8;
                int px = boardOriginX + cellCol * TILE_SIZE + CELL_INSET;
                int py = boardOriginY + cellRow * TILE_SIZE + CELL_INSET;
                GameCanvas.insertActor(new AnimatedSprite(2, new int[]{381, 7, 1}, GameCanvas.textFont, px, py, null), 51);
            }
            if (chainCounter > bestChain) {
                bestChain = chainCounter;
            }
            totalGroups += groupCount;
            // Tallies each run by the type of its first cell. Cells that are not plain types (6
            // and up) are skipped.
            for (int g = 0; g < groupCount; ++g) {
                int type = boardTiles[groupStart[g]];
                if (type >= 6) continue;
                runsByType[type]++;
            }
        }
        // In mode 6, once the board is complete, the turn ends at tick 3. That step shows the
        // popup, unlocks figureLevel, saves, and switches to screen mode 6, skipping the burst
        // phase.
        if (gameType == 6 && allFilled) {
            if (stateTicks == 3) {
                GameCanvas.spawnEffect(chainBonus, boardOriginX + (clearMinCol + clearEndCol) * TILE_SIZE / 2, boardOriginY + (clearMinRow + clearEndRow) * TILE_SIZE / 2);
                isPending = false;
                if (figureLevel >= 0) {
                    figureDone[figureLevel] = 1;
                }
                GameCanvas.persistRecord(true);
                stateTicks = 0;
                blinkTimer = 0;
                GameCanvas.clearActors();
                GameCanvas.setScreenMode(6);
            }
            return;
        }
        if (gameType == 6 && isPending) {
            int textIndex;
            if (stateTicks == 2) {
                textIndex = 283 + figureLevel;
                GameCanvas.setDialogTitle(GameCanvas.getLibraryString(textIndex));
                GameCanvas.startPage(1);
                GameCanvas.setDialogTitle(GameCanvas.getLibraryString(textIndex));
                GameCanvas.setSubtitle(GameCanvas.getLibraryString(77));
                GameCanvas.setFooter(GameCanvas.getLibraryString(386));
                GameCanvas.measureMenu();
                GameCanvas.setPanelLayout(5, 5);
            } else {
                // On a later tick the pending flag is dropped and the selection is reset.
                isPending = false;
                GameCanvas.resetSelection();
            }
        }
        if (stateTicks == 2) {
            // Count down each selected cell and burst it once its timer runs out
            for (int c = 0; c < 64; ++c) {
                int type;
                int flash;
                // Any cell still counting down resets stateTicks to 1, so the next call increments
                // it back to 2 and repeats this loop. Only a frame with no countdowns left lets
                // the phase move on to 3.
                if (cellSelected[c] == 0 || cellState[c] <= 0) continue;
                --cellState[c];
                stateTicks = 1;
                if (cellState[c] > 0) continue;
                int cellCol = c % 8;
                int cellRow = c / 8;
                int px = boardOriginX + cellCol * TILE_SIZE + CELL_INSET;
                int py = boardOriginY + cellRow * TILE_SIZE + CELL_INSET;
                // Only plain types 0..5 get burst sprites. sharedSheets holds their per-type images
                // starting at index 32.
                if ((type = boardTiles[c] & 255) < 6) {
                    flash = 1;
                    GameCanvas.insertActor(new AnimatedSprite(1, new int[]{0}, sharedSheets[32 + type], px, py, null), flash);
                    if (cellRunMarks[c] > 3 && cellRunMarks[c] <= 8) {
                        GameCanvas.insertActor(new AnimatedSprite(1, new int[]{1, type}, cellImage, px, py, null), flash);
                    } else {
                        GameCanvas.insertActor(new AnimatedSprite(1, new int[]{0, type}, cellImage, px, py, null), flash);
                    }
                    if (tmpC == c && powerCell == -1) {
                        GameCanvas.insertActor(new AnimatedSprite(2, new int[]{380, 7, 1}, GameCanvas.textFont, px, py, null), 51);
                    }
                }
                if (cellHasItem[c] == 0) continue;
                // Item effects are checked in a fixed order by flag bits: 3840 first, then 4096
                // (with cellFlags bits 1 and 2 picking sprite frame pairs), then 65536, then
                // 524288. Only the first matching flag applies.
                if ((boardTiles[c] & 3840) != 0) {
                    GameCanvas.addActor(new AnimatedSprite(1, new int[]{0}, sharedSheets[18], px, py, null));
                    GameCanvas.configureSound(16, 1, 2);
                } else if ((boardTiles[c] & 4096) != 0) {
                    flash = 1;
                    if ((cellFlags[c] & flash) != 0) {
                        GameCanvas.addActor(new AnimatedSprite(1, new int[]{0}, sharedSheets[17], px, py, null));
                        GameCanvas.addActor(new AnimatedSprite(1, new int[]{1}, sharedSheets[17], px, py, null));
                    }
                    flash = 2;
                    if ((cellFlags[c] & flash) != 0) {
                        GameCanvas.addActor(new AnimatedSprite(1, new int[]{2}, sharedSheets[17], px, py, null));
                        GameCanvas.addActor(new AnimatedSprite(1, new int[]{3}, sharedSheets[17], px, py, null));
                    }
                    cellFlags[c] = 0;
                    GameCanvas.configureSound(28, 1, 2);
                } else if ((boardTiles[c] & 65536) != 0) {
                    // This sprite is placed at the fixed point 88,102 rather than at the cell.
                    GameCanvas.insertActor(new AnimatedSprite(1, new int[]{0}, sharedSheets[19], 88, 102, null), 10);
                    GameCanvas.tickSweep();
                    GameCanvas.configureSound(27, 1, 1);
                } else if ((boardTiles[c] & 524288) != 0) {
                    GameCanvas.configureSound(23, 1, 1);
                }
                // baseStats keeps a remaining count per plain type and drops by one for each
                // burst.
                if (type < 6) {
                    boardTypeCounts[type]--;
                }
                // Marks the tile as burst. The final phase clears this bit on every cell with the
                // mask -32769, which is ~32768.
                boardTiles[c] |= 32768;
            }
        }
        // Tick 3 runs once: it clears the selections and moves to 4. The step below then waits
        // until no actors are active.
        if (stateTicks == 3) {
            ++stateTicks;
            for (int c = 0; c < 64; ++c) {
                cellSelected[c] = 0;
            }
        }
        if (stateTicks >= 3 && activeActorCount == 0) {
            int bombKind;
            int maxGroup;
            GameCanvas.spawnEffect(chainBonus, boardOriginX + (clearMinCol + clearEndCol) * TILE_SIZE / 2, boardOriginY + (clearMinRow + clearEndRow) * TILE_SIZE / 2);
            if (hasTrap) {
                hasMerged = true;
                sequenceInput = true;
                comboMeter = 10;
                hasTrap = false;
            }
            // Mode 1 completes once the score including this turn's bonus reaches targetScore.
            if (gameType == 1 && currentScore + chainBonus >= targetScore) {
                allFilled = true;
                scoreAttackDone[scoreAttackLevel] = 1;
            }
            // Mode 8 has three goals, checked in order: a score of at least storyScoreTargets[activeChapter +
            // 1] when no push or chain goal applies, targetCount reaching 0, or chainLength
            // reaching chainGoalLength. Each one ends the turn and switches to screen mode 6.
            if (gameType == 8) {
                textY = currentScore;
                if (currentScore >= storyScoreTargets[activeChapter + 1] && !hasPushTile && !hasChainTile) {
                    allFilled = true;
                    stateTicks = 0;
                    blinkTimer = 0;
                    GameCanvas.setScreenMode(6);
                    return;
                }
                if (hasPushTile && bonusLeft <= 0) {
                    allFilled = true;
                    stateTicks = 0;
                    blinkTimer = 0;
                    GameCanvas.setScreenMode(6);
                    return;
                }
                if (hasChainTile && chainLength == chainGoalLength) {
                    allFilled = true;
                    stateTicks = 0;
                    blinkTimer = 0;
                    GameCanvas.setScreenMode(6);
                    return;
                }
            }
            // arole counts the runs that are active and have a non-zero axis. maxGroup is the
            // longest run length, and it is found only when arole is at least 1.
            int arole = groupCount;
            for (int g = 0; g < groupCount; ++g) {
                if (groupAxis[g] != 0 && groupActive[g] != 0) continue;
                --arole;
            }
            maxGroup = 0;
            if (arole >= 1) {
                for (int g = 0; g < groupCount; ++g) {
                    if (groupSize[g] <= maxGroup) continue;
                    maxGroup = groupSize[g];
                }
            }
            for (int c = 0; c < 64; ++c) {
                boardTiles[c] &= -32769;
            }
            int startGroup = 0;
            int startIndex = 0;
            boolean found = false;
            int cellPos = 0;
            if (groupCount != 0) {
                // Picks a random run with a non-zero axis. This requires at least one such run, or
                // the loop does not end.
                do {
                    startGroup = GameCanvas.randomBelow(groupCount);
                } while (groupAxis[startGroup] == 0);
                int itm = GameCanvas.randomBelow(groupSize[startGroup]);
                int originGroup = startGroup;
                int originIndex = itm;
                startIndex = itm;
                // Walk the groups from a random cell until a plain tile is found
                do {
                    if (groupAxis[startGroup] == 2) {
                        cellPos = groupStart[startGroup] + startIndex;
                    } else {
                        cellPos = groupStart[startGroup] + startIndex * 8;
                    }
                    found = boardTiles[cellPos] >= 0 && boardTiles[cellPos] < 6;
                    if (found) break;
                    ++startIndex;
                    if (startIndex < groupSize[startGroup]) continue;
                    startIndex = 0;
                    ++startGroup;
                    if (startGroup < groupCount) continue;
                    startGroup = 0;
                } while (startIndex != originIndex || startGroup != originGroup);
                // Two qualifying runs, both shorter than 4, add a special tile at the found cell,
                // moved down through any linked cells below it. The check cellIdx < 56 keeps
                // cellIdx + 8 inside the 64 cells.
                if (found && gameType != 4 && arole == 2 && maxGroup < 4) {
                    int cellIdx = cellPos;
                    while (cellIdx < 56 && cellLinked[cellIdx + 8] != 0) {
                        cellIdx += 8;
                    }
                    bombKind = GameCanvas.choosePowerType(1);
                    boardTiles[cellIdx] = 24 | bombKind;
                    cellHasItem[cellIdx] = 0;
                    GameCanvas.queueEffect(boardTiles[cellIdx]);
                }
                // Only the first arole entries of the group arrays are checked here, and each run
                // of 4 or more outside mode 4 can add one special tile.
                for (int g = 0; g < arole; ++g) {
                    int size = groupSize[g];
                    if (size < 4 || gameType == 4) continue;
                    // Search outward from the middle of the group for a plain tile
                    int itmpos = size / 2;
                    int dir = -1;
                    int m;
                    do {
                        if (groupAxis[g] == 2) {
                            m = groupStart[g] + itmpos;
                        } else {
                            m = groupStart[g] + itmpos * 8;
                        }
                        if (boardTiles[m] < 0 || boardTiles[m] >= 6) {
                            m = -1;
                            itmpos += dir;
                            dir = dir < 0 ? 1 - dir : -1 - dir;
                        }
                    } while (itmpos >= 0 && itmpos < size && m == -1);
                    if (m == -1) continue;
                    bombKind = GameCanvas.choosePowerType(2);
                    // Runs of 5 or more give flag 524288 with a 15 percent chance and 65536
                    // otherwise, and they raise comboCount. Shorter runs raise bonusPoints. Both
                    // counters stop at 101.
                    if (size >= 5) {
                        if (GameCanvas.randomBelow(100) < 15) {
                            bombKind = 524288;
                        } else {
                            bombKind = 65536;
                        }
                        if (comboCount < 101) {
                            ++comboCount;
                        }
                    } else {
                        if (bonusPoints < 101) {
                            ++bonusPoints;
                        }
                    }
                    boardTiles[m] = 24 | bombKind;
                    cellHasItem[m] = 0;
                    GameCanvas.queueEffect(boardTiles[m]);
                }
                // Every cell still holding an item becomes tile 25 at the end of the turn.
                for (int c = 0; c < 64; ++c) {
                    if (cellHasItem[c] == 0) continue;
                    boardTiles[c] = 25;
                }
            }
            // Resets the phase so the next turn starts again at tick 1.
            hasDropped = false;
            stateTicks = 0;
            boardMode = 4;
            GameCanvas.tickIntroAnimation();
        }
        GameCanvas.smoothStep(14);
    }

    /**
     * Spawns the burst sprite for a plain tile and then sets the cell to 25. A tile of 26 is first
     * turned into 0 only when cellRevealed is in 0..4; otherwise the cell is left unchanged.
     */
    private static void revealCell(int cell) {
        if (boardTiles[cell] == 26) {
            if (cellRevealed[cell] < 0 || cellRevealed[cell] >= 5) {
                return;
            }
            boardTiles[cell] = 0;
        }
        int type;
        if ((type = boardTiles[cell] & 255) < 6) {
            // Uses the cached per-cell pixel offsets instead of computing them from col * 21 and
            // row * 21.
            int px = boardOriginX + cellOffsetX[cell] + CELL_INSET;
            int py = boardOriginY + cellOffsetY[cell] + CELL_INSET;
            GameCanvas.addActor(new AnimatedSprite(1, new int[]{0}, sharedSheets[32 + type], px, py, null));
        }
        boardTiles[cell] = 25;
    }

    /**
     * End-of-turn sequence. It banks the score, then clears cells from the two opposite corners
     * toward the middle with the draw state trailing behind, and finally switches to screen mode
     * 46. Mode 4 skips the sweep.
     */
    private static void updateTurnState() {
        if (isSaving) {
            GameCanvas.addExperience();
        }
        if (activeChapter == 55) {
            mapScrolling = true;
        }
        // Thanks to short-circuiting, trySave is called only when flag 65536 is set or
        // clearCounter is 0. The sequence runs only when that call fails or is skipped.
        if ((keysHeld & 65536) == 0 && clearCounter != 0 || !GameCanvas.trySave()) {
            ++stateTicks;
            if (stateTicks == 1) {
                pickedCell = -1;
            }
            if (stateTicks == 15) {
                GameCanvas.configureSound(12, 1, 1);
            }
            // The score is added to wonScoreTotal on the first tick whenever the board is complete.
            // Only a flipped board also fills a cell and saves.
            if (stateTicks == 1 && allFilled && flipBoard) {
                wonScoreTotal += currentScore;
                showHint = GameCanvas.recordLevelResult();
                GameCanvas.persistRecord(true);
            } else if (stateTicks == 1 && allFilled && !flipBoard) {
                wonScoreTotal += currentScore;
                showHint = false;
            }
            if (gameType == 4) {
                GameCanvas.setScreenMode(46);
                stateTicks = 0;
                return;
            }
            if (stateTicks < 2) {
                return;
            }
            if (stateTicks < 100) {
                // Clear the board from both corners toward the middle; draw state follows 18 steps behind
                int c = stateTicks - 2;
                int colA = c % boardWidth;
                int rowA = c / boardWidth;
                int leftA = colA + rowA * 8;
                int rightA = boardWidth - colA - 1 + (boardHeight - rowA - 1) * 8;
                if (leftA <= rightA) {
                    GameCanvas.revealCell(leftA);
                    GameCanvas.revealCell(rightA);
                }
                int trail;
                // The draw-type reset runs 18 steps behind. Once its two positions cross,
                // stateTicks jumps to 214 in mode 8, reaching 215 on the next frame, or to 203
                // otherwise, adding 12 idle frames.
                if ((trail = stateTicks - 2 - 18) >= 0) {
                    int colB = trail % boardWidth;
                    int rowB = trail / boardWidth;
                    int leftB = colB + rowB * 8;
                    int rightB;
                    if ((rightB = boardWidth - colB - 1 + (boardHeight - rowB - 1) * 8) < leftB) {
                        if (gameType != 8) {
                            stateTicks = 203;
                            return;
                        }
                        stateTicks = 214;
                        return;
                    }
                    cellDrawType[leftB] = -1;
                    cellDrawType[rightB] = -1;
                }
            } else if (stateTicks == 215) {
                if (allFilled) {
                    GameCanvas.clearActors();
                }
            } else if (stateTicks == 216) {
                GameCanvas.setScreenMode(46);
                stateTicks = 0;
            }
            if (gameType == 7 && stateTicks == 1) {
                scoreTotal += currentScore;
                if (currentScore > rankCount) {
                    rankCount = currentScore;
                }
                // Passes the number of whole days since the epoch, since one day is 86,400,000
                // milliseconds.
                GameCanvas.insertTopScore((int)(System.currentTimeMillis() / 86400000L));
                GameCanvas.persistRecord(true);
            }
        }
    }

    /**
     * Level-start sequence. It sets aside the score, seals unrevealed cells in mode 0 or sweeps
     * the draw state in other modes, and on tick 30 opens screen 2 with the menu.
     */
    private static void updateLevelStart() {
        // pressCount of 0 means no score is held yet. The current score moves into pressCount and
        // currentScore is zeroed until completed restores it.
        if (pressCount == 0) {
            isRestoring = true;
            pressCount = currentScore;
            currentScore = 0;
        }
        if (gameType == 7) {
            completed = true;
        }
        if (currentScore > 0 && !flipBoard && !canInput && isRestoring) {
            GameCanvas.insertTopScore((int)(System.currentTimeMillis() / 86400000L));
            GameCanvas.persistRecord(true);
        }
        if (completed) {
            currentScore = pressCount;
            isRestoring = false;
        }
        if (isSaving) {
            GameCanvas.addExperience();
        }
        ++stateTicks;
        if (stateTicks == 1) {
            showHint = false;
            if (gameType == 0) {
                int c;
                int ox;
                int py;
                int px;
                for (c = 0; c < 64; ++c) {
                    // In mode 0, each cell whose cellRevealed is in 0..4 becomes tile 26 and
                    // pushes nearby tiles away from its pixel corner with strength 200.
                    if (cellRevealed[c] == -1 || cellRevealed[c] >= 5) continue;
                    boardTiles[c] = 26;
                    ox = 21 * (c % 8);
                    py = 21 * (c / 8);
                    GameCanvas.repelTilesFrom(ox, py, 200);
                    px = ox + boardOriginX;
                    py += boardOriginY;
                    GameCanvas.addActor(new AnimatedSprite(1, new int[]{0}, sharedSheets[30], px, py, null));
                }
                GameCanvas.resetHintFlags();
            }
            if (gameType == 7) {
                scoreTotal += currentScore;
                if (currentScore > rankCount) {
                    rankCount = currentScore;
                }
                GameCanvas.insertTopScore((int)(System.currentTimeMillis() / 86400000L));
                GameCanvas.persistRecord(true);
            }
        }
        if (gameType == 0) {
            if (stateTicks == 4) {
                for (int c = 0; c < 64; ++c) {
                }
            }
        } else if (stateTicks >= 2 && stateTicks < 30) {
            int c;
            if ((c = stateTicks - 2) >= 0) {
                int cellA = c % boardWidth;
                int cellB = c / boardWidth;
                int leftA = cellA + cellB * 8;
                int rightA;
                if ((rightA = boardWidth - cellA - 1 + (boardHeight - cellB - 1) * 8) < leftA) {
                    return;
                }
                cellDrawType[leftA] = -1;
                cellDrawType[rightA] = -1;
            }
        }
        if (stateTicks == 30) {
            itemCursor = 1;
            GameCanvas.setState(2);
            if (gameType == 7) {
                // The two menu lists differ only in their first entry, which depends on whether
                // gameType is 7.
                gameOverMenu = new int[]{78, 57, 58, 71, 65};
            } else {
                gameOverMenu = new int[]{77, 57, 58, 71, 65};
            }
            GameCanvas.setMenu(gameOverMenu);
            GameCanvas.paintClipped(151, 194, 25, 15);
        }
    }

    /**
     * A flipped board releases the sound and refreshes the current screen; otherwise the selection
     * is reset.
     */
    private static void updateOnPause() {
        if (flipBoard) {
            GameCanvas.releaseSound();
            GameCanvas.finishLevelResult();
        } else {
            GameCanvas.resetSelection();
        }
    }

    /**
     * Switches to screen mode 8 and saves the record.
     */
    private static void showMainMenu() {
        GameCanvas.setScreenMode(8);
        GameCanvas.persistRecord(true);
    }

    // ===== Memory and puzzle rounds =====
    /*
     * Runs several screens of a grid tile game on an MIDP Canvas, and keeps all of their state in
     * static fields that every method reads and writes. In the pair round, initLevel picks the first
     * unfinished slot in memoryDone, sizes the board, deals matching pairs into cellHasItem and
     * shuffles them. updateMemoryBoard then moves the round along a per-frame timeline counted by
     * stateTicks. loadPuzzleBoard builds a board from a library entry instead. The paint methods rebuild
     * buffered content when contentDirty is nonzero and redraw to the screen when drawDirty is nonzero.
     * The page helpers set up and size a wrapped-text panel.
     */


	/**
	 * Pixel pitch between cells: a cell at column 3 and row 2 gets offsets 63 and 42.
	 */
	private static final int TILE_SIZE = 21;

	/**
	 * Added to both coordinates when an item sprite is drawn over a cell; the cell's own frame is
	 * drawn at the raw offset.
	 */
	private static final int CELL_INSET = 10;















	/**
	 * After a 0x4020 press, chooses where the game goes next: the awards screen (mode 21),
	 * resetSession, a menu, or initMode. The choice depends on gameType, flipBoard,
	 * pendingMenuItem and pendingAction. Presses are ignored for the first 10 ticks unless
	 * completed is set.
	 */
	private static void tickState() {
		// The switch to screen 1 does not return, so the rest of this tick still runs.
		if (levelCompleted[levelCompleted.length - 1] == 1) {
			setAllUnlocked((byte) 1);
		}

		stateTicks++;

		// Forces a full redraw on every tick of this state.
		drawDirty = -1;

		if (flipBoard && stateTicks == 1) {
			if (boardBottom > 0) {
				configureSound(12, 1, 1);
			}
		}

		// The limit is checked before clearedThisTurn is added, so the total can end up to one clearedThisTurn
		// above 20000. Each mapScrolling adds it once only.
		if ((distanceTravelled <= 20000) && mapScrolling) {
			distanceTravelled += clearedThisTurn;
			mapScrolling = false;
		}

		if (gameType == 7) {
			completed = true;
		}

		// Once completed is set, a press goes straight to the score screen with no 10-tick wait.
		if (((keyState & 0x4020) != 0) && completed) {
			dirtyMenu = true;
			beginScoreScreen(true);
			return;
		}

		if (stateTicks >= 10 && ((keyState & 0x4020) != 0) && ((gameType == 8) || (gameType == 4)) && canInput) {
			// Pending awards take priority. isSaving is set just before it is tested, so
			// addExperience always runs on this path.
			if (countPendingAwards() > 0) {
				bonusPending = true;
				isSaving = true;
				if (isSaving) {
					addExperience();
				}
				setScreenMode(21);
				return;
			}

			if (isNoticePending()) {
				bonusPending = true;
				isSaving = true;
				if (isSaving) {
					addExperience();
				}
				resetSession();
			} else {
				setState(2);
				setMenu(levelEndMenu);
			}
		} else if (stateTicks >= 10 && ((keyState & 0x4020) != 0)) {
			releaseSound();
			computeColorCounts();

			// This path runs processPendingAction. A result of 0 or 64 goes on to awards or reset.
			// Any other value sets menuReturn so that the last branch opens mode 21 on the next
			// tick.
			if (!flipBoard) {
				drawDirty = -1;
				contentDirty = -1;
				stateTicks = 0;
				processPendingAction();

				if ((pendingAction == 0) || (pendingAction == 64)) {
					if (countPendingAwards() > 0) {
						bonusPending = true;
						isSaving = true;
						setScreenMode(21);
						return;
					}
				} else {
					menuReturn = true;
					return;
				}

				if (isNoticePending()) {
					resetSession();
				} else {
					updateOnPause();
					return;
				}
			} else {
				if (rewardIndex == -1) {
					if (countPendingAwards() > 0) {
						setScreenMode(21);
						bonusPending = true;
						isSaving = true;
						return;
					}

					if (isNoticePending()) {
						resetSession();
					} else {
						updateOnPause();
						return;
					}
				} else {
					drawDirty = -1;
					contentDirty = -1;
					stateTicks = 0;
					processPendingAction();

					// Sound id is 4 + loadLevelIndex, except that loadLevelIndex 7 uses 4 instead of 11.
					// This happens only when confirmStep is 0.
					if (pendingAction >= 65) {
						if (confirmStep == 0) {
							if (loadLevelIndex == 7) {
								configureSound(4, 1, 2);
							} else {
								configureSound(4 + loadLevelIndex, 1, 2);
							}

							initMode(1);
							return;
						}
					}
				}
			}
		} else if (menuReturn) {
			menuReturn = false;
			drawDirty = -1;
			contentDirty = -1;
			stateTicks = 0;

			bonusPending = true;
			isSaving = true;
			setScreenMode(21);
			return;
		}
	}

	/**
	 * Works in two phases. The contentDirty phase sorts the totals and writes the text into
	 * screenGraphics. The drawDirty phase copies the background to g and puts the category sprites
	 * above the numbers. The second phase reuses rankCount and textY from the last rebuild.
	 */
	private static void paintRanking(Graphics g) {
		int slotX;
		int value;

		if (contentDirty != 0) {
			contentDirty = 0;

			// Starts from the identity order, then bubble-sorts it from largest total to smallest.
			// Ties keep the lower index first because a swap needs a strict less-than.
			for (int i = 0; i < 6; i++) {
				rankOrder[i] = i;
			}

			// sort the categories by their totals, largest first
			boolean inOrder;
			do {
				inOrder = true;
				for (int i = 0; i < 5; i++) {
					if (categoryLimits[rankOrder[i]] < categoryLimits[rankOrder[i + 1]]) {
						inOrder = false;
						int tmp = rankOrder[i];
						rankOrder[i] = rankOrder[i + 1];
						rankOrder[i + 1] = tmp;
					}
				}
			} while (!inOrder);

			// Trailing zero totals are dropped. Totals 5,0,3,0,0,0 sort to 0,2,1,3,4,5, and only
			// two stay shown.
			rankCount = 6;
			while (rankCount > 0 && categoryLimits[rankOrder[rankCount - 1]] == 0) {
				rankCount--;
			}

			drawHeader();
			drawPanel(screenGraphics, 40, 124, true, textFont, "", true);
			textY = baseY + 6;
			lineIndex = 0;

			int textX = boardBottom > 0 ? 32 : 0;
			if (completed) {
				currentScore = pressCount;
			}

			// Both branches draw the same line. It is left out only when flipBoard is false and
			// gameType is 4.
			if (flipBoard) {
				drawLabelRowAt(textX, textY + lineIndex * 14, 108,
								getLibraryString(429) + " " + formatNumber(currentScore));
				lineIndex++;
			} else if (gameType != 4) {
				drawLabelRowAt(textX, textY + lineIndex * 14, 108,
								getLibraryString(429) + " " + formatNumber(currentScore));
				lineIndex++;
			}

			// Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT, so the label sits at x 10 and the
			// number ends at x 166.
			if (flipBoard) {
				textFont.drawString(screenGraphics, getLibraryString(109), 10, textY + lineIndex * 14, 20);
				textFont.drawString(screenGraphics, getLibraryString(429) + " " + formatNumber(wonScoreTotal),
								166, textY + lineIndex * 14, 24);
			} else {
				textFont.drawString(screenGraphics, getLibraryString(109), 10, textY + lineIndex * 14, 20);
				textFont.drawString(screenGraphics, getLibraryString(429) + " " + formatNumber(scoreTotal),
								166, textY + lineIndex * 14, 24);
			}
			lineIndex++;

			// Catches the checked encoding exception of the String constructor. If it is thrown,
			// the rows not yet drawn are skipped.
			try {
				drawRow(textY + lineIndex * 14, 107,
								new String(digitBuffer, 0, writeDigits(clearedThisTurn, 10, -1), "iso8859-1"));
				lineIndex++;

				drawRow(textY + lineIndex * 14, 110,
								new String(digitBuffer, 0, writeDigits(clearedTotal, 10, -1), "iso8859-1"));
				lineIndex++;

				drawRow(textY + lineIndex * 14, 91,
								new String(digitBuffer, 0, writeDigits(maxGroupsThisLevel, 10, -1), "iso8859-1"));
				lineIndex++;

				drawRow(textY + lineIndex * 14, 92,
								new String(digitBuffer, 0, writeDigits(maxComboThisLevel, 10, -1), "iso8859-1"));
				lineIndex++;
			} catch (Exception ignored) {
			}

			for (int i = 0; i < rankCount; i++) {
				// Spreads the columns evenly over 176 pixels: with 3 categories they fall at x 44,
				// 88 and 132. Anchor 17 centres each number on its x.
				slotX = (i + 1) * 176 / (rankCount + 1);
				value = categoryLimits[rankOrder[i]];
				textFont.drawString(screenGraphics, Integer.toString(value), slotX, textY + 6 + 98 + 3, 17);
			}
		}

		if (drawDirty != 0) {
			drawDirty = 0;
			g.drawImage(backgroundImage, 0, 0, 0);
			drawCaption(g, textFont, getLibraryString(386), 1);

			for (int i = 0; i < rankCount; i++) {
				slotX = (i + 1) * 176 / (rankCount + 1);
				drawCellSprite(g, rankOrder[i], slotX, textY + 6 + 84 + 3, true);
			}
		}

		paintLevelPicker(g);
	}

	private static void drawTileHint() {
		getLibraryString(263);

		if ((figureDone[infoSelection] == 1) || ((flagBits & 0x40) != 0)) {
			getLibraryString(264 + infoSelection);
		}
	}

	/**
	 * Plays the first puzzleDone slot whose flag is not 1. Slot 14 is cleared first and is reached
	 * only when slots 0 to 13 are all done. The board comes from that slot's entry in the /d7
	 * library.
	 */
	private static void loadPuzzleBoard() {
		puzzleLevel = -1;
		if (puzzleDone[14] == 1) {
			puzzleDone[14] = 0;
		}
		do {
			puzzleLevel++;
		} while (puzzleLevel < 14 && puzzleDone[puzzleLevel] == 1);

		openLibrary("/d7", true);
		byte[] levelData = readLibraryEntry(puzzleLevel, false);
		closeLibrary();

		// The first two bytes give width and height, clamped to 7.
		boardWidth = levelData[0];
		boardHeight = levelData[1];
		if (boardWidth > 7) {
			boardWidth = 7;
		}
		if (boardHeight > 7) {
			boardHeight = 7;
		}
		colorCount = 6;

		int dataPos = 2;
		int cellIndex = 0;
		// Walks the full 8x8 grid row by row but takes a byte only for cells inside the board. A
		// 3x2 board reads 6 bytes after the header.
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				cellDelays[cellIndex] = 0;

				if ((col < boardWidth) && (row < boardHeight)) {
					boardTiles[cellIndex] = levelData[dataPos++] & 0xff;
					// A byte with both 0x40 and 0x80 set ends with only 0x1000. The 0x3f mask here
					// removes 0x80 before the second test.
					if ((boardTiles[cellIndex] & 0x40) != 0) {
						boardTiles[cellIndex] = (boardTiles[cellIndex] & 0x3f) | 0x1000;
					}
					if ((boardTiles[cellIndex] & 0x80) != 0) {
						boardTiles[cellIndex] = (boardTiles[cellIndex] & 0x3f) | 0x80;
					}
				} else {
					boardTiles[cellIndex] = 26;
				}

				// Start and target offsets are equal, so no cell starts out moving.
				cellOffsetX[cellIndex] = col * TILE_SIZE;
				cellOffsetY[cellIndex] = row * TILE_SIZE;
				targetX[cellIndex] = col * TILE_SIZE;
				targetY[cellIndex] = row * TILE_SIZE;
				cellDrawType[cellIndex] = boardTiles[cellIndex];
				cellDirty[cellIndex] = 2;
				cellIndex++;
			}
		}

		boardReady = true;
		matchFound = false;
		availableMoves = 0;
		currentScore = 0;
		scoreAtLastBonus = 0;

		levelNumber = stageIndex % 7;

		// Width 7 gives unlockedLevels = 21*7 - 1 = 146, the last pixel offset the board covers.
		cellsWide = boardWidth;
		boardOffsetX = boardHeight;
		unlockedLevels = TILE_SIZE * cellsWide - 1;
		animationTicks = TILE_SIZE * boardOffsetX - 1;
	}

	/**
	 * Draws the background straight to g, then the item sprites of up to two picked cells, then
	 * the actors. choiceMade stays true while pendingCount is above zero.
	 */
	private static void paintMemoryBoard(Graphics g) {
		resetFrameFlags();
		g.drawImage(backgroundImage, 0, 0, 0);

		if (pickedCell != -1) {
			drawCellSprite(g, boardTiles[pickedCell], boardOriginX + cellOffsetX[pickedCell] + CELL_INSET,
							boardOriginY + cellOffsetY[pickedCell] + CELL_INSET, false);
		}
		if (secondCell != -1) {
			drawCellSprite(g, boardTiles[secondCell], boardOriginX + cellOffsetX[secondCell] + CELL_INSET,
							boardOriginY + cellOffsetY[secondCell] + CELL_INSET, false);
		}
		if (cellsRemaining == 0) {
			choiceMade = false;
		} else {
			choiceMade = true;
		}
		paintActors(g);
		contentDirty = 0;
	}

	/**
	 * A new pick resets stateTicks to 0. At tick 2 the picked cells show their items, at tick 6
	 * they are compared, and at tick 10 a mismatch turns back or a cleared board ends the round.
	 * At tick 12 the round leaves for mode 6.
	 */
	private static void updateMemoryBoard() {
		int gridIndex;

		if (!allFilled) {
			frameTick++;
			// Every 12 frames adds a second to elapsedSec and takes one from timeRemaining.
			if (frameTick >= 12) {
				frameTick = 0;
				elapsedSec++;
				timeRemaining--;
			}

			stateTicks++;
			processMatchQueue();

			if ((keyState & 0x4020) != 0) {
				// A cell can be picked only while a slot is free, only if it still holds 25, and
				// only if it is not already picked.
				if (pickedCell == -1 || secondCell == -1) {
					gridIndex = cursorCol + cursorRow * 8;
					if ((boardTiles[gridIndex] == 25) && (gridIndex != pickedCell) && (gridIndex != secondCell)) {
						startSound(0);
						stateTicks = 0;
						AnimatedSprite sprite;
						addActor(sprite = new AnimatedSprite(1, new int[] {
							3
						}, sharedSheets[30], boardOriginX + cellOffsetX[gridIndex],
										boardOriginY + cellOffsetY[gridIndex], null));

						if (pickedCell == -1) {
							pickedCell = gridIndex;
						} else {
							secondCell = gridIndex;
						}

						if (pickedCell == secondCell) {
							pickedCell = -1;
							secondCell = -1;
						}
					}
				}

				if (pickedCell != -1 && secondCell != -1) {
					pairAttempts++;
				}
			}

			// Ends the round at once. pendingCount 0 and stateTicks 10 make the tick-10 check
			// below set allFilled on this same frame.
			if (cheatComplete) {
				cheatStep = 0;
				stateTicks = 10;
				cellsRemaining = 0;
				doneCount = boardWidth * boardHeight;
				pairAttempts = (boardWidth * boardHeight) / 2;
				memoryDone[memoryLevel] = 1;
			}
		} else {
			stateTicks++;
		}

		if (stateTicks == 2) {
			if (pickedCell != -1) {
				boardTiles[pickedCell] = cellHasItem[pickedCell];
			}
			if (secondCell != -1) {
				boardTiles[secondCell] = cellHasItem[secondCell];
			}
		}

		// On a match, spawns sprites and marks both cells with bit 32768. It also stamps frame 9
		// onto screenGraphics and frees both slots. On a mismatch it only plays sound 29 and keeps
		// the pick until tick 10.
		if (stateTicks == 6 && pickedCell != -1 && secondCell != -1) {
			if (cellHasItem[pickedCell] == cellHasItem[secondCell]) {
				AnimatedSprite spriteA;
				addActor(spriteA = new AnimatedSprite(1, new int[] {
					0
				}, sharedSheets[32 + cellHasItem[pickedCell]],
								boardOriginX + cellOffsetX[pickedCell] + CELL_INSET,
								boardOriginY + cellOffsetY[pickedCell] + CELL_INSET, null));

				AnimatedSprite overlayA;
				insertActor(overlayA = new AnimatedSprite(1, new int[] {
					0, cellHasItem[pickedCell]
				}, cellImage, boardOriginX + cellOffsetX[pickedCell] + CELL_INSET,
								boardOriginY + cellOffsetY[pickedCell] + CELL_INSET, null), 1);

				AnimatedSprite spriteB;
				addActor(spriteB = new AnimatedSprite(1, new int[] {
					0
				}, sharedSheets[32 + cellHasItem[secondCell]],
								boardOriginX + cellOffsetX[secondCell] + CELL_INSET,
								boardOriginY + cellOffsetY[secondCell] + CELL_INSET, null));

				AnimatedSprite overlayB;
				addActor(overlayB = new AnimatedSprite(1, new int[] {
					0, cellHasItem[secondCell]
				}, cellImage, boardOriginX + cellOffsetX[secondCell] + CELL_INSET,
								boardOriginY + cellOffsetY[secondCell] + CELL_INSET, null));

				boardTiles[pickedCell] = (boardTiles[pickedCell] | 32768);
				boardTiles[secondCell] = (boardTiles[secondCell] | 32768);
				sharedSheets[30].drawFrame(screenGraphics, 9,
								boardOriginX + cellOffsetX[pickedCell], boardOriginY + cellOffsetY[pickedCell],
								0, 0, 0);
				sharedSheets[30].drawFrame(screenGraphics, 9,
								boardOriginX + cellOffsetX[secondCell], boardOriginY + cellOffsetY[secondCell],
								0, 0, 0);

				if (pictureSheet != null) {
					// Turns the 8-wide grid index into a board-width index. Cell 10 on a 5-wide
					// board is 2 + 1 * 5 = 7.
					gridIndex = pickedCell % 8 + (pickedCell / 8) * boardWidth;
					pictureSheet.drawFrame(screenGraphics, gridIndex, boardOriginX + cellOffsetX[pickedCell],
									boardOriginY + cellOffsetY[pickedCell], 0);
					gridIndex = secondCell % 8 + (secondCell / 8) * boardWidth;
					pictureSheet.drawFrame(screenGraphics, gridIndex, boardOriginX + cellOffsetX[secondCell],
									boardOriginY + cellOffsetY[secondCell], 0);
				}

				cellsRemaining -= 2;
				doneCount += 2;
				pickedCell = -1;
				secondCell = -1;
			} else {
				startSound(29);
			}
		}

		if (stateTicks == 10) {
			if (cellsRemaining == 0) {
				allFilled = true;
				memoryDone[memoryLevel] = 1;
				int percent;
				if (pairAttempts == 0) {
					percent = 0;
				} else {
					// Pairs * 100 / attempts: a 4x4 board has 8 pairs, and 10 attempts give 80.
					percent = ((boardWidth * boardHeight) / 2) * 100 / pairAttempts;
				}

				if (!flipBoard) {
					if (percent > bestPercent) {
						bestPercent = percent;
					}
				}

				gridIndex = 0;
				return;
			}

			// Mismatched cells go back to 25 and get cellDrawType -1, which frees both slots.
			if (pickedCell != -1 && secondCell != -1 && cellHasItem[pickedCell] != cellHasItem[secondCell]) {
				boardTiles[pickedCell] = 25;
				boardTiles[secondCell] = 25;
				cellDrawType[pickedCell] = -1;
				cellDrawType[secondCell] = -1;
				pickedCell = -1;
				secondCell = -1;
			}
		}

		// Once allFilled is set only stateTicks moves, so this runs two frames after the board is
		// cleared.
		if (cellsRemaining == 0 && stateTicks == 12) {
			if (pictureSheet != null) {
				pictureSheet = null;
				System.gc();
			}

			persistRecord(true);
			stateTicks = 0;
			blinkTimer = 0;
			clearActors();
			setScreenMode(6);
		}
	}

	/**
	 * Picks a slot the same way loadPuzzleBoard does, then sizes the board from the table below. Every
	 * size in the table has an even cell count, so the pair dealing fills each cell.
	 */
	private static void initLevel() {
		contentDirty = -1;
		resetKeys(0);
		stateTicks = 0;
		setScreenMode(35);
		pickedCell = -1;
		secondCell = -1;
		boardBottom = 0;
		timeRemaining = 240;
		clearActors();
		memoryLevel = -1;
		if (memoryDone[14] == 1) {
			memoryDone[14] = 0;
		}
		do {
			memoryLevel++;
		} while (memoryLevel < 14 && memoryDone[memoryLevel] == 1);
		levelNumber = memoryLevel;
		switch (memoryLevel) {
		case 0:
		case 1:
			boardWidth = 4;
			boardHeight = 4;
			colorCount = 3;
			break;
		case 2:
		case 3:
			boardWidth = 5;
			boardHeight = 4;
			colorCount = 3;
			break;
		case 4:
		case 5:
			boardWidth = 4;
			boardHeight = 5;
			colorCount = 3;
			break;
		case 6:
		case 7:
			boardWidth = 4;
			boardHeight = 6;
			colorCount = 3;
			break;
		case 8:
		case 9:
			boardWidth = 6;
			boardHeight = 4;
			colorCount = 4;
			break;
		case 10:
		case 11:
			boardWidth = 6;
			boardHeight = 6;
			colorCount = 4;
			break;
		case 12:
		case 13:
			boardWidth = 7;
			boardHeight = 6;
			colorCount = 4;
			break;
		case 14:
			boardWidth = 6;
			boardHeight = 7;
			colorCount = 5;
			break;
		}
		pictureSheet = null;
		setCursor(0, 0);
		frameTick = 0;
		allFilled = false;
		pairAttempts = 0;
		int total;
		cellsRemaining = total = boardWidth * boardHeight;
		doneCount = 0;
		for (int idx = 0; idx < 64; idx++) {
			boardTiles[idx] = 25;
			cellHasItem[idx] = 0;
			cellOffsetX[idx] = TILE_SIZE * (idx % 8);
			cellOffsetY[idx] = TILE_SIZE * (idx / 8);
			targetX[idx] = cellOffsetX[idx];
			targetY[idx] = cellOffsetY[idx];
		}
		// place matching pairs in order, then shuffle them
		for (int idx = 0; idx < total; idx += 2) {
			// Pairs are laid out row by row over the board: on a 4x4 board with colorCount 3,
			// cells 0 and 1 get colorKinds[0], cells 2 and 3 get colorKinds[1], and cells 6 and
			// 7 wrap back to colorKinds[0].
			int tile = rankScores[(idx / 2) % colorCount];
			int col = idx % boardWidth;
			int row = idx / boardWidth;
			cellHasItem[col + row * 8] = tile;
			int col2 = (idx + 1) % boardWidth;
			int row2 = (idx + 1) / boardWidth;
			cellHasItem[col2 + row2 * 8] = tile;
		}
		// Makes 2 * total random swaps between cells inside the board. Swapping keeps every pair
		// intact.
		for (int idx = 2 * total; idx > 0; idx--) {
			int first = randomBelow(boardWidth) + randomBelow(boardHeight) * 8;
			int second = randomBelow(boardWidth) + randomBelow(boardHeight) * 8;
			int tmp = cellHasItem[first];
			cellHasItem[first] = cellHasItem[second];
			cellHasItem[second] = tmp;
		}
		for (int idx = 0; idx < 64; idx++) {
			cellDirty[idx] = 2;
		}
	}

	/**
	 * Runs initLevel, clears the score and dialog, then draws the new board.
	 */
	private static void restartLevel() {
		initLevel();
		currentScore = 0;
		scoreAtLastBonus = 0;
		drawBoard();
	}

	/**
	 * Uses the same pairs * 100 / attempts formula as updateMemoryBoard, and raises bestPercent only
	 * outside flipBoard. The rows are buffered once per contentDirty request.
	 */
	private static void paintResult(Graphics g) {
		if (contentDirty != 0) {
			contentDirty = 0;
			int slotX = 0;
			int percent;
			if (pairAttempts == 0) {
				percent = 0;
			} else {
				percent = ((boardWidth * boardHeight) / 2) * 100 / pairAttempts;
			}

			if (!flipBoard) {
				if (percent > bestPercent) {
					bestPercent = percent;
				}
			}

			drawHeader();
			lineIndex = 0;
			drawPanel(screenGraphics, 82, 40, true, textFont, getLibraryString(89), true);
			textY = baseY + 6;
			drawRow(textY + lineIndex * 14, 203, new StringBuffer().append(percent).append("%").toString());
			lineIndex++;
			drawRow(textY + lineIndex * 14, 204, formatTime(240 - timeRemaining));
			lineIndex++;
		}

		if (drawDirty != 0) {
			drawDirty = 0;
			g.drawImage(backgroundImage, 0, 0, 0);
			drawCaption(g, textFont, getLibraryString(386), 1);
		}
	}

	/**
	 * setPanelLayout runs after zoomSize is zeroed, so layout 5 gives zoomTarget 0 and panelX
	 * equal to panelTargetY, 109.
	 */
	private static void initPage(int dialog) {
		bufferDirty = true;
		confirmOnExit = false;
		dialogPhase = 1;
		dialogType = dialog;
		phaseTicks = 0;
		hasPrompt = false;
		zoomSize = 0;
		panelY = 109;
		panelTargetY = panelY;
		setPanelLayout(5, 5);
		statusText = "";
		countdownText = "";
		footerLabel = getLibraryString(386);
		iconId = -1;
		pendingEvent = -1;
		textAnchor = 3;
		pageDelay = 0;
		pageBuffer = null;
		resetKeys(0);
	}

	/**
	 * Like initPage, but it also records the dialog type and sets hasPrompt.
	 */
	private static void startPage(int dialog) {
		initPage(dialog);
		promptDialogType = dialog;
		hasPrompt = true;
	}

	private static void setListOffset(int offset) {
		pageDelay = offset;
		pageDelayReset = offset;
		resetKeys(0);
	}

	private static void setDialogTitle(String title) {
		statusText = title;
		firstLine = title;
	}

	private static void setMenuItems(String[] items) {
		labelTexts = items;
		pageIndex = 0;
		menuBackup = items;
	}

	/**
	 * Text is 146 pixels wide, or 107 when iconId is set, which matches the 39 that
	 * computeOffsets reserves. Modes 2 and 4 wrap the current label and other modes wrap
	 * statusText. The copy needs at least 100 elements from wrapText.
	 */
	private static void loadPageBuffer() {
		int width = 146;

		if (iconId != -1) {
			width -= 39;
		}
		if (dialogType != 2 && dialogType != 4) {
			pageBuffer = new short[100];
			System.arraycopy(textFont.wrapText(statusText, width), 0, pageBuffer, 0, 100);
			return;
		}
		pageBuffer = new short[100];
		System.arraycopy(textFont.wrapText(labelTexts[pageIndex], width), 0,
						pageBuffer, 0, 100);
	}

	private static void computeOffsets() {
		menuOffset = 0;
		mainActorHeight = 0;
		if (iconId != -1) {
			menuOffset = 39;
		}
		if (pendingEvent != -1) {
			mainActorHeight = 51;
		}
	}

	/**
	 * Height is (lines - 1) + lines * glyph height + 14. Three lines with metrics[0] of 12 give 2
	 * + 36 + 14 = 52, and pendingEvent adds 51 more. List modes keep the tallest item.
	 */
	private static void measureMenu() {
		computeOffsets();
		zoomSize = 0;
		if (dialogType == 2 || dialogType == 4) {
			int zero = 0;
			int width = 146 - menuOffset;
			for (int item = 0; item < labelTexts.length; item++) {
				textFont.wrapText(labelTexts[item], width);
				int size;
				if ((size = (BitmapFont.lineCounts[0] - 1) * 1
								+ BitmapFont.lineCounts[0] * (textFont.fontInfo[0] & 0xff)
								+ 14) > zoomSize) {
					zoomSize = size;
				}
			}
			pageIndex = 0;
		} else {
			loadPageBuffer();
			int size;
			if ((size = (pageBuffer[0] - 1) * 1
							+ pageBuffer[0] * (textFont.fontInfo[0] & 0xff)
							+ 14) > zoomSize) {
				zoomSize = size;
			}
		}
		if (pendingEvent != -1) {
			zoomSize += mainActorHeight;
		}
	}

	/**
	 * Adds the footer's wrapped height to zoomTarget, which keeps that value after the call. The
	 * panel is then drawn centred on panelX, with line style 1 set only for this draw.
	 */
	private static void paintPanel() {
		short[] text = textFont.wrapText(getLibraryString(386), 160);
		zoomTarget += text[0] * BitmapFont.lineHeight;
		int half = zoomTarget / 2;
		int savedStyle = textFont.currentPalette;
		textFont.setPalette(1);
		drawPanelFull(screenGraphics, panelY - half, zoomTarget, true,
						textFont, countdownText, true, false);
		textFont.setPalette(savedStyle);
		if (gameMode == 1 && gameType != 7) {
			drawSoftKeyBar();
		}
	}

	private static void setSubtitle(String subtitle) {
		countdownText = subtitle;
		secondLine = subtitle;
	}

	private static void setFooter(String footer) {
		footerLabel = footer;
	}

	/**
	 * Layouts 0, 1 and 5 centre the panel on panelTargetY. Layouts 1 and 2 shift it by 176 one way or
	 * the other, and layouts 3 and 4 place panelX at -102 or 306. Every layout except 0 takes
	 * zoomSize as its target height.
	 */
	private static void setPanelLayout(int page, int exit) {
		pageState = page;
		exitMode = exit;
		panelOffsetX = 0;
		switch (pageState) {
		case 0:
			zoomTarget = 4;
			panelOffsetX = 0;
			panelY = panelTargetY;
			break;
		case 1:
			zoomTarget = zoomSize;
			panelOffsetX = -176;
			panelY = panelTargetY;
			break;
		case 2:
			zoomTarget = zoomSize;
			panelOffsetX = 176;
			break;
		case 3:
			zoomTarget = zoomSize;
			panelY = -102;
			break;
		case 4:
			zoomTarget = zoomSize;
			panelY = 306;
			break;
		case 5:
			zoomTarget = zoomSize;
			panelY = panelTargetY;
			break;
		}
	}

    // ===== Dialogs and actors =====
    /*
     * Runs a dialog overlay and a sorted list of actors, all through shared static state. Each tick,
     * updateDialog steps the dialog through opening, waiting and closing phases, driven by keyState
     * and countdowns. paintDialog draws the dialog from the same offset, zoom and page fields,
     * redrawing into screenGraphics only when bufferDirty is set. closeDialog sets dialogType to -1,
     * which isPopupShown and paintActors read. insertActor keeps actors ordered, removeDeadActors
     * updates the list and compacts it, and paintActors draws it, while markActive and markInactive
     * keep activeActorCount in step. writeInt and readInt are matching little-endian int codecs.
     */












    /**
     * Advances the dialog: phase 1 runs the opening transition, phase 2 waits for input
     * or timers, phase 3 runs the closing transition.
     */
    private static void updateDialog() {
        phaseTicks++;
        switch (dialogPhase) {
            case 1:
                // Setup runs once, on the first tick of the opening phase, because phaseTicks was
                // reset to 0 on entry and has just been incremented.
                if (phaseTicks == 1) {
                    computeOffsets();
                    loadPageBuffer();
                }
                switch (pageState) {
                    case 0:
                        // Doubling only grows a positive start value. Starting at 8 with a target
                        // of 100, the value runs 16, 32, 64, then 128, which is clamped to 100 on
                        // the fourth tick.
                        zoomTarget *= 2;
                        if (zoomTarget >= zoomSize) {
                            zoomTarget = zoomSize;
                            phaseTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 1:
                        // Moves 21 units a tick toward 0 and clamps; a start of -63 arrives in
                        // exactly three ticks.
                        panelOffsetX += 21;
                        if (panelOffsetX >= 0) {
                            panelOffsetX = 0;
                            phaseTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 2:
                        panelOffsetX -= 21;
                        if (panelOffsetX <= 0) {
                            panelOffsetX = 0;
                            phaseTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 3:
                        // Moves the panel vertically toward panelTargetY, clamping so it never
                        // overshoots.
                        panelY += 21;
                        if (panelY >= panelTargetY) {
                            panelY = panelTargetY;
                            phaseTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 4:
                        panelY -= 21;
                        if (panelY <= panelTargetY) {
                            panelY = panelTargetY;
                            phaseTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 5:
                        phaseTicks = 0;
                        dialogPhase = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (dialogType) {
                    case 1:
                        // Any bit of 0x4020 ends the dialog. In gameMode 1, bit 0x8000 also ends
                        // it and calls resetSelection.
                        if ((keyState & 0x4020) != 0) {
                            phaseTicks = 0;
                            dialogPhase = 3;
                        }
                        if (gameMode == 1 && (keyState & 0x8000) != 0) {
                            phaseTicks = 0;
                            dialogPhase = 3;
                            resetSelection();
                        }
                        break;
                    case 2:
                        if ((keyState & 0x4020) != 0) {
                            pageIndex++;
                            pageBuffer = null;
                            // Stepping past the last page takes pageIndex back to the last page,
                            // so paintDialog's labelTexts[pageIndex] stays in range while the
                            // dialog closes.
                            if (pageIndex == labelTexts.length) {
                                pageIndex--;
                                phaseTicks = 0;
                                dialogPhase = 3;
                            }
                        }
                        break;
                    case 3:
                        // The dialog closes when the countdown reaches 0 or when a key bit of
                        // 0x4020 cuts it short; persistRecord(true) runs only when confirmOnExit
                        // is set.
                        pageDelay--;
                        if (pageDelay > 0 && (keyState & 0x4020) == 0) {
                            break;
                        }
                        phaseTicks = 0;
                        dialogPhase = 3;
                        if (confirmOnExit) {
                            persistRecord(true);
                        }
                        break;
                    case 4:
                        pageDelay--;
                        if (pageDelay > 0 && (keyState & 0x4020) == 0) {
                            break;
                        }
                        pageDelay = pageDelayReset;
                        pageIndex++;
                        pageBuffer = null;
                        if (pageIndex == labelTexts.length) {
                            pageIndex--;
                            phaseTicks = 0;
                            dialogPhase = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // choiceMade is cleared on every tick of the closing phase, not just once.
                choiceMade = false;
                switch (exitMode) {
                    case 0:
                        // Halves until the value is below 4. From 100 it runs 50, 25, 12, 6, 3,
                        // and closes on the fifth tick.
                        zoomTarget /= 2;
                        if (zoomTarget < 4) {
                            closeDialog();
                        }
                        break;
                    case 1:
                        // Slides the panel out 21 units a tick until it passes 176, or -176 in the
                        // mirrored case.
                        panelOffsetX += 21;
                        if (panelOffsetX >= 176) {
                            closeDialog();
                        }
                        break;
                    case 2:
                        panelOffsetX -= 21;
                        if (panelOffsetX <= -176) {
                            closeDialog();
                        }
                        break;
                    case 3:
                        panelY += 21;
                        if (panelY >= 306) {
                            closeDialog();
                        }
                        break;
                    case 4:
                        panelY -= 21;
                        if (panelY <= -102) {
                            closeDialog();
                        }
                        break;
                    case 5:
                        closeDialog();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Checked whatever the phase: bit 0x10000 while getScreen() is 4 saves first, then closes
        // the dialog and sets quitRequested.
        if ((keyState & 0x10000) != 0 && getScreen() == 4) {
            trySave();
            closeDialog();
            quitRequested = true;
        }
    }

    /** Draws the dialog panel, its icon, text, caption and optional animation. */
    private static void paintDialog(Graphics graphics) {
        int panelX = 0;
        // The width drops from 146 to 107 when an icon is shown.
        int panelWidth = 146;
        if (iconId != -1) {
            panelWidth -= 39;
        }
        // Only anchors 3 and 6 place the panel at 88 plus the slide offset and half of menuOffset;
        // any other anchor leaves panelX at 0.
        if (textAnchor == 3 || textAnchor == 6) {
            panelX = 88 + panelOffsetX;
            if (menuOffset != 0) {
                panelX += menuOffset >> 1;
            }
        }
        int textX = panelX;
        // Anchor 6 moves the text left by half its width: 73 without an icon, 53 with one.
        if (textAnchor == 6) {
            int textWidth = 146;
            if (iconId != -1) {
                textWidth -= 39;
            }
            textX -= textWidth >> 1;
        }
        int textY = panelY;
        String label = statusText;
        // Paging dialogs take their text from the current page and call loadPageBuffer on every
        // paint.
        if (dialogType == 2 || dialogType == 4) {
            label = labelTexts[pageIndex];
            loadPageBuffer();
        }
        // Fixed text and the icon are drawn into screenGraphics only when bufferDirty is set. Page
        // text is drawn straight onto graphics each frame, because the page can change.
        if (bufferDirty) {
            drawCellSprite(screenGraphics, iconId, (panelX - (panelWidth >> 1)) >> 1, panelY + 7, false);
            paintPanel();
            if (dialogType != 2 && dialogType != 4) {
                textFont.currentPalette = 1;
                textFont.drawWrapped(screenGraphics, label, pageBuffer, textX, textY + 7, 0, -1, textAnchor);
            }
            bufferDirty = false;
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        if (dialogType == 2 || dialogType == 4) {
            textFont.currentPalette = 1;
            textFont.drawWrapped(graphics, label, pageBuffer, textX, textY + 7, 0, -1, textAnchor);
        }
        if (iconId != -1) {
            // With panelX 88 and width 107, the icon x is (88 - 53) >> 1 = 17.
            int iconX = (panelX - (panelWidth >> 1)) >> 1;
            // Icons with bit 0x2000 set are drawn from sprites[28] and set both draw flags to -1;
            // other icons use drawCellSprite plus an overlay.
            if ((iconId & 0x2000) == 8192) {
                sharedSheets[28].drawAnimationFrame(graphics, 4, 0, iconX, panelY + 7, 0, 0, 0);
                contentDirty = -1;
                drawDirty = -1;
            } else {
                drawCellSprite(graphics, iconId, iconX, panelY + 7, false);
                drawCellOverlay(graphics, iconId, iconX, panelY + 7);
            }
        }
        if (footerLabel != null) {
            drawCaption(graphics, textFont, footerLabel, 1);
        }
        graphics.setClip(0, 0, 176, 204);
        // The animation runs only for pendingEvent 1000 during the waiting phase. Because shift
        // binds looser than minus, y is (panelY - mainActorHeight / 2) << 8 in 24.8 fixed point.
        if (pendingEvent != -1 && dialogPhase == 2 && pendingEvent == 1000) {
            activeSprite.xFixed = panelX << 8;
            activeSprite.yFixed = panelY - mainActorHeight / 2 << 8;
            activeSprite.advanceFrame();
            activeSprite.paint(graphics);
        }
    }

    /**
     * After this, isPopupShown returns false. All 64 cells are set to 2 and both draw flags to
     * -1.
     */
    private static void closeDialog() {
        dialogType = -1;
        resetKeys(0);
        drawDirty = -1;
        contentDirty = -1;
        for (int i = 0; i < 64; i++) {
            cellDirty[i] = 2;
        }
    }

    /**
     * True for any dialogType other than -1, including during the opening and closing transitions.
     */
    private static boolean isPopupShown() {
        if (dialogType != -1) {
            return true;
        }
        return false;
    }

    /**
     * Order 0 puts the actor after any existing actors of order 0 or lower.
     */
    private static void addActor(AnimatedSprite actor) {
        insertActor(actor, 0);
    }

    /** Inserts an actor into the list, kept sorted by render order. */
    private static void insertActor(AnimatedSprite actor, int order) {
        // When the list is full, the actor is dropped without its order being set.
        if (actorCount == 256) {
            return;
        }
        actor.tag = order;
        int slot;
        // Scans back past larger orders only, so an equal order goes after existing peers. With
        // orders [0,10,50,60], inserting 50 gives slot 3.
        for (slot = actorCount; slot > 0 && actors[slot - 1].tag > order; slot--) {}
        for (int i = actorCount; i > slot; i--) {
            actors[i] = actors[i - 1];
        }
        actors[slot] = actor;
        actorCount++;
    }

    private static void markActive(AnimatedSprite actor) {
        // The flag check stops the counter from counting an actor twice.
        if (!actor.flagged) {
            actor.flagged = true;
            activeActorCount++;
        }
    }

    public static void markInactive(AnimatedSprite actor) {
        if (actor.flagged) {
            actor.flagged = false;
            activeActorCount--;
        }
    }

    /** Updates live actors, then removes dead ones (type 0) and compacts the list. */
    private static void removeDeadActors() {
        int removed = 0;
        for (int i = 0; i < actorCount; i++) {
            // Actors of type 0 are removed, and the active count drops if they were active. While
            // boardMode is 37 to 41, only type 3 actors are updated.
            if (actors[i].type == 0) {
                if (actors[i].flagged) {
                    activeActorCount--;
                }
                actors[i] = null;
                removed++;
            } else if (boardMode >= 37 && boardMode <= 41) {
                if (actors[i].type == 3) {
                    actors[i].tick();
                }
            } else {
                actors[i].tick();
            }
        }
        if (removed > 0) {
            // Compaction in one pass: readIndex finds the next non-null entry and moves it down,
            // which keeps the order. [A,null,null,B] becomes [A,B] and actorCount falls from 4 to
            // 2.
            int readIndex = 0;
            for (int writeIndex = 0; writeIndex < actorCount; writeIndex++) {
                if (actors[writeIndex] == null) {
                    if (readIndex <= writeIndex) {
                        readIndex = writeIndex + 1;
                    }
                    for (; readIndex < actorCount && actors[readIndex] == null; readIndex++) {}
                    if (readIndex == actorCount) {
                        break;
                    }
                    actors[writeIndex] = actors[readIndex];
                    actors[readIndex] = null;
                }
            }
            actorCount -= removed;
            return;
        }
    }

    /** Paints actors; when the player is shown, it is drawn between order <= 50 and the rest. */
    private static void paintActors(Graphics graphics) {
        // This relies on the ordering: actors with order up to 50 are drawn first, then the
        // player, then the rest.
        if (firstLaunch && !boardHidden && !isPopupShown()) {
            int i;
            for (i = 0; i < actorCount && actors[i].tag <= 50; i++) {
                actors[i].paint(graphics);
            }
            drawPlayer(graphics);
            for (; i < actorCount; i++) {
                actors[i].paint(graphics);
            }
        } else {
            for (int i = 0; i < actorCount; i++) {
                // Uses the same boardMode 37 to 41 filter as removeDeadActors, so only type 3 actors
                // are drawn there.
                if (boardMode >= 37 && boardMode <= 41) {
                    if (actors[i].type == 3) {
                        actors[i].paint(graphics);
                    }
                } else {
                    actors[i].paint(graphics);
                }
            }
        }
    }

    private static void clearActors() {
        // References are cleared as well as counted out, along with blinkTimer.
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        activeActorCount = 0;
        blinkTimer = 0;
        actorCount = 0;
    }

    /** Writes a little-endian int and returns the next offset. */
    private static int writeInt(byte[] dst, int offset, int value) {
        // Least significant byte first: 0x12345678 is written as 78 56 34 12.
        dst[offset++] = (byte) (value & 0xff);
        dst[offset++] = (byte) (value >>> 8 & 0xff);
        dst[offset++] = (byte) (value >>> 16 & 0xff);
        dst[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }

    /** Reads a little-endian int. */
    private static int readInt(byte[] src, int offset) {
        // Masking each byte with 0xff undoes sign extension, so the bytes 78 56 34 12 read back as
        // 0x12345678.
        return src[offset++] & 0xff | (src[offset++] & 0xff) << 8 | (src[offset++] & 0xff) << 16 | (src[offset] & 0xff) << 24;
    }

    // ===== Save record and hints =====
    /*
     * Holds the game's global state as static fields, saves it to and restores it from one record in
     * the MIDP record store, queues one-shot hint messages, and picks tiles for a 64-cell board.
     * persistRecord writes the fields in a fixed byte order and reads them back in the same order, so
     * the save and load branches must always change together. Hints go onto the
     * effectKinds/effectValues stack through queueEffect or queueHintEffect. showEffectMessage pops
     * them one at a time and sets their bits in shownHintsA and shownHintsB so they are not queued again.
     * pickMove asks chooseMove for a candidate tile, and chooseMove may ask chooseSpecial; each
     * candidate is checked by placing it in boardTiles for a moment.
     */













    // Writes the game state into the record store, or reads it back when save is false.
    private static void persistRecord(boolean save) {
        // Declared outside the try so the close below still runs after a failure part way through.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(gameName, true);
            // Only the first record is ever read or replaced, so the store holds the whole state
            // in a single record.
            RecordEnumeration recEnu = rs.enumerateRecords(null, null, false);
            byte[] data = null;
            int b;

            if (save) {
                if (!canInput) {
                    // Only the half chosen by canInput is rewritten and the other half is kept.
                    // Example: levelIndex = 0x00030005, canInput true and progressPoints 7 give
                    // 0x00070005.
                    levelIndex &= ~65535;
                    levelIndex |= progressPoints;
                    packedCurrentLevel &= ~65535;
                    packedCurrentLevel |= currentLevel;
                } else {
                    levelIndex &= 65535;
                    levelIndex |= progressPoints << 16;
                    packedCurrentLevel &= 65535;
                    packedCurrentLevel |= currentLevel << 16;
                }
                data = new byte[saveDataSize];
                b = 0;
                // writeInt returns the offset after the four bytes it wrote; the load branch
                // instead adds 4 to b by hand after each readInt.
                b = writeInt(data, b, elapsedSec);
                b = writeInt(data, b, tilesClearedTotal);
                b = writeInt(data, b, maxGroupsEver);
                b = writeInt(data, b, maxComboEver);
                b = writeInt(data, b, pendingItems);
                b = writeInt(data, b, rankCount);
                b = writeInt(data, b, textY);
                // Only the low byte is kept, and the load branch sign-extends it, so a value above
                // 127 comes back negative.
                data[b++] = (byte) lineIndex;
                b = writeInt(data, b, cellsRemaining);
                b = writeInt(data, b, bestPercent);

                for (int i = 0; i < 15; i++) {
                    data[b++] = figureDone[i];
                }
                // Bit layout: bit 0 musicEnabled, bit 1 effectsEnabled, bits 2 and 3 langIndex, bit 4
                // dialogDone, bit 5 boardSolved; the load branch decodes the same positions.
                data[b++] = (byte) ((musicEnabled ? 1 : 0) | (effectsEnabled ? 2 : 0) | (langIndex & 3) << 2 | (dialogDone ? 16 : 0) | (boardSolved ? 32 : 0));
                data[b++] = (byte) ((choiceMade ? 1 : 0) | (firstPlay ? 2 : 0));
                b = writeInt(data, b, shownHintsA);
                b = writeInt(data, b, shownHintsB);
                data[b++] = earnedStars;
                for (int i = 0; i < 6; i++) {
                    b = writeInt(data, b, runsByType[i]);
                }
                b = writeInt(data, b, lineClearCount);
                b = writeInt(data, b, areaBlastCount);
                b = writeInt(data, b, failedSwaps);
                b = writeInt(data, b, sweepTilePicks);
                b = writeInt(data, b, bestChain);
                b = writeInt(data, b, threeGroupCount);
                b = writeInt(data, b, fourGroupCount);
                b = writeInt(data, b, fiveGroupCount);
                b = writeInt(data, b, wonScoreTotal);
                b = writeInt(data, b, levelIndex);
                b = writeInt(data, b, packedCurrentLevel);
                // two 4-bit values packed per byte
                for (int i = 0; i < 56; i++) {
                    // The low nibble is added, not masked, so levelCompleted values must stay within 0
                    // to 15. Example: angle 3 and limit 5 give 0x53.
                    data[b] = (byte) (levelCompleted[i] + (levelGrades[i] << 4));
                    b++;
                }
                for (int i = 0; i < 8; i++) {
                    data[b++] = keyBytes[i];
                }
                for (int i = 0; i < 16; i++) {
                    data[b++] = saveData[i];
                }
                data[b++] = (byte) bgState;
                data[b++] = (byte) flagBits;
                for (int i = 0; i < 15; i++) {
                    data[b++] = countdownDone[i];
                }
                for (int i = 0; i < 15; i++) {
                    data[b++] = scoreAttackDone[i];
                }
                for (int i = 0; i < 15; i++) {
                    data[b++] = clearOutDone[i];
                }
                for (int i = 0; i < 15; i++) {
                    data[b++] = collectorDone[i];
                }
                for (int i = 0; i < 15; i++) {
                    data[b++] = puzzleDone[i];
                }
                for (int i = 0; i < 15; i++) {
                    data[b++] = memoryDone[i];
                }
                b = writeInt(data, b, scoreTotal);
                b = writeInt(data, b, rankBarExperience);
                for (int i = 0; i < 16; i++) {
                    data[b++] = treasureLevels[i];
                }
                // Each int is stored big-endian in four bytes, most significant first; the load
                // branch rebuilds it in the same order.
                for (int i = 0; i < highScores.length; i++) {
                    data[b++] = (byte) ((highScores[i] & 0xff000000) >> 24);
                    data[b++] = (byte) ((highScores[i] & 0x00ff0000) >> 16);
                    data[b++] = (byte) ((highScores[i] & 0x0000ff00) >> 8);
                    data[b++] = (byte) ((highScores[i] & 0x000000ff));
                }
                data[b++] = (byte) ringCellCount;
                for (int i = 0; i < rankScores.length; i++) {
                    data[b++] = (byte) ((rankScores[i] & 0xff000000) >> 24);
                    data[b++] = (byte) ((rankScores[i] & 0x00ff0000) >> 16);
                    data[b++] = (byte) ((rankScores[i] & 0x0000ff00) >> 8);
                    data[b++] = (byte) ((rankScores[i] & 0x000000ff));
                }
                for (int i = 0; i < levelMaxGroups.length; i++) {
                    data[b++] = (byte) ((levelMaxGroups[i] & 0xff000000) >> 24);
                    data[b++] = (byte) ((levelMaxGroups[i] & 0x00ff0000) >> 16);
                    data[b++] = (byte) ((levelMaxGroups[i] & 0x0000ff00) >> 8);
                    data[b++] = (byte) ((levelMaxGroups[i] & 0x000000ff));
                }
                for (int i = 0; i < levelMaxCombo.length; i++) {
                    data[b++] = (byte) ((levelMaxCombo[i] & 0xff000000) >> 24);
                    data[b++] = (byte) ((levelMaxCombo[i] & 0x00ff0000) >> 16);
                    data[b++] = (byte) ((levelMaxCombo[i] & 0x0000ff00) >> 8);
                    data[b++] = (byte) ((levelMaxCombo[i] & 0x000000ff));
                }

                for (int i = 0; i < achievedIds.length; i++) {
                    data[b++] = achievedIds[i];
                }

                b = writeInt(data, b, bonusCount);
                b = writeInt(data, b, colorSweepCount);
                b = writeInt(data, b, bonusPoints);
                b = writeInt(data, b, comboCount);
                b = writeInt(data, b, distanceTravelled);
                data[b++] = allUnlockedFlag;
                // This is the last byte, so b is not advanced.
                data[b] = difficulty;
                // Overwriting the existing record keeps the store at one record instead of adding
                // a new one on every save.
                if (recEnu.hasNextElement()) {
                    rs.setRecord(recEnu.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }

            } else {
                // Defaults are set first, so a store with no record leaves the game in its reset
                // state with flagAj true.
                resetGameState();
                flagAj = true;
                if (recEnu.hasNextElement()) {
                    // flagAj stays false while the record is parsed and is set again only after
                    // flagBits is read, so a read that throws earlier leaves it false.
                    flagAj = false;
                    data = rs.getRecord(recEnu.nextRecordId());
                    b = 0;
                    elapsedSec = readInt(data, b);
                    b += 4;
                    tilesClearedTotal = readInt(data, b);
                    b += 4;
                    maxGroupsEver = readInt(data, b);
                    b += 4;
                    maxComboEver = readInt(data, b);
                    b += 4;
                    pendingItems = readInt(data, b);
                    b += 4;
                    rankCount = readInt(data, b);
                    b += 4;
                    textY = readInt(data, b);
                    b += 4;
                    lineIndex = data[b++];
                    cellsRemaining = readInt(data, b);
                    b += 4;
                    bestPercent = readInt(data, b);
                    b += 4;
                    for (int i = 0; i < 15; i++) {
                        figureDone[i] = data[b++];
                    }
                    byte bitFlags = data[b++];
                    musicEnabled = (bitFlags & 1) != 0;
                    effectsEnabled = (bitFlags & 2) != 0;
                    // Decodes the same bit positions the save branch packed into this byte.
                    langIndex = (bitFlags >> 2) & 3;
                    dialogDone = (bitFlags & 16) != 0;
                    boardSolved = (bitFlags & 32) != 0;
                    byte mode2 = data[b++];
                    choiceMade = (mode2 & 1) != 0;
                    firstPlay = (mode2 & 2) != 0;
                    shownHintsA = readInt(data, b);
                    b += 4;
                    shownHintsB = readInt(data, b);
                    b += 4;
                    earnedStars = data[b++];
                    for (int i = 0; i < 6; i++) {
                        runsByType[i] = readInt(data, b);
                        b += 4;
                    }
                    lineClearCount = readInt(data, b);
                    b += 4;
                    areaBlastCount = readInt(data, b);
                    b += 4;
                    failedSwaps = readInt(data, b);
                    b += 4;
                    sweepTilePicks = readInt(data, b);
                    b += 4;
                    bestChain = readInt(data, b);
                    b += 4;
                    threeGroupCount = readInt(data, b);
                    b += 4;
                    fourGroupCount = readInt(data, b);
                    b += 4;
                    fiveGroupCount = readInt(data, b);
                    b += 4;
                    wonScoreTotal = readInt(data, b);
                    b += 4;
                    levelIndex = readInt(data, b);
                    b += 4;
                    packedCurrentLevel = readInt(data, b);
                    b += 4;
                    // Splits each byte back into its angle (low nibble) and its limit (high
                    // nibble).
                    for (int i = 0; i < 56; i++) {
                        levelCompleted[i] = (byte) (data[b] & 15);
                        levelGrades[i] = (byte) ((data[b++] & 255) >> 4);
                    }
                    for (int i = 0; i < 8; i++) {
                        keyBytes[i] = data[b++];
                    }
                    for (int i = 0; i < 16; i++) {
                        saveData[i] = data[b++];
                    }
                    bgState = data[b++];
                    flagBits = data[b++];
                    flagAj = true;

                    for (int i = 0; i < 15; i++) {
                        countdownDone[i] = data[b++];
                    }
                    for (int i = 0; i < 15; i++) {
                        scoreAttackDone[i] = data[b++];
                    }
                    for (int i = 0; i < 15; i++) {
                        clearOutDone[i] = data[b++];
                    }
                    for (int i = 0; i < 15; i++) {
                        collectorDone[i] = data[b++];
                    }
                    for (int i = 0; i < 15; i++) {
                        puzzleDone[i] = data[b++];
                    }
                    for (int i = 0; i < 15; i++) {
                        memoryDone[i] = data[b++];
                    }
                    scoreTotal = readInt(data, b);
                    b += 4;
                    rankBarExperience = readInt(data, b);
                    b += 4;
                    for (int i = 0; i < 16; i++) {
                        treasureLevels[i] = data[b++];
                    }

                    for (int i = 0; i < highScores.length; i++) {
                        // Masking each byte with 255 drops sign extension before it is shifted
                        // into place, so the four bytes rebuild the int exactly.
                        highScores[i] = data[b++] & 255;
                        highScores[i] = highScores[i] << 8;
                        highScores[i] |= data[b++] & 255;
                        highScores[i] = highScores[i] << 8;
                        highScores[i] |= data[b++] & 255;
                        highScores[i] = highScores[i] << 8;
                        highScores[i] |= data[b++] & 255;
                    }

                    ringCellCount = data[b++];

                    // Runs after levelIndex and packedCurrentLevel have been read, and takes back the
                    // half the save branch filled for the same canInput setting.
                    if (canInput) {
                        progressPoints = levelIndex >> 16;
                        currentLevel = packedCurrentLevel >> 16;
                    } else {
                        progressPoints = levelIndex & 65535;
                        currentLevel = packedCurrentLevel & 65535;
                    }
                    for (int i = 0; i < rankScores.length; i++) {
                        rankScores[i] = data[b++] & 255;
                        rankScores[i] = rankScores[i] << 8;
                        rankScores[i] |= data[b++] & 255;
                        rankScores[i] = rankScores[i] << 8;
                        rankScores[i] |= data[b++] & 255;
                        rankScores[i] = rankScores[i] << 8;
                        rankScores[i] |= data[b++] & 255;
                    }

                    for (int i = 0; i < levelMaxGroups.length; i++) {
                        levelMaxGroups[i] = data[b++] & 255;
                        levelMaxGroups[i] = levelMaxGroups[i] << 8;
                        levelMaxGroups[i] |= data[b++] & 255;
                        levelMaxGroups[i] = levelMaxGroups[i] << 8;
                        levelMaxGroups[i] |= data[b++] & 255;
                        levelMaxGroups[i] = levelMaxGroups[i] << 8;
                        levelMaxGroups[i] |= data[b++] & 255;
                    }
                    for (int i = 0; i < levelMaxCombo.length; i++) {
                        levelMaxCombo[i] = data[b++] & 255;
                        levelMaxCombo[i] = levelMaxCombo[i] << 8;
                        levelMaxCombo[i] |= data[b++] & 255;
                        levelMaxCombo[i] = levelMaxCombo[i] << 8;
                        levelMaxCombo[i] |= data[b++] & 255;
                        levelMaxCombo[i] = levelMaxCombo[i] << 8;
                        levelMaxCombo[i] |= data[b++] & 255;
                    }

                    for (int i = 0; i < achievedIds.length; i++) {
                        achievedIds[i] = data[b++];
                    }
                    bonusCount = readInt(data, b);
                    b += 4;
                    colorSweepCount = readInt(data, b);
                    b += 4;
                    bonusPoints = readInt(data, b);
                    b += 4;
                    comboCount = readInt(data, b);
                    b += 4;
                    distanceTravelled = readInt(data, b);
                    b += 4;
                    allUnlockedFlag = data[b++];
                    difficulty = data[b];
                }
            }
            // Frees the enumeration before the store is closed.
            recEnu.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing sits in its own try so the store is still closed when the save or load above
        // threw.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Asks for a collection to return the save buffer's memory quickly.
        System.gc();
    }

    // Queues the 0x200 hint once when any kind is in use and the hint was not shown yet.
    private static void queueHintEffect() {
        // When hints are off nothing is queued.
        if (langIndex == 0) {
            return;
        }
        int f = 0;
        if (langIndex == 1) {
            f = shownHintsA;
        } else {
            f = shownHintsB;
        }
        // Bit 0x200 in the selected flag word means this hint was already shown.
        if ((f & 0x200) == 0) {
            // Every kind with usage 1 triggers the dedupe scan below, so only one 768 entry is
            // ever queued however many kinds are in use.
            for (int i = 0; i < kindUsage.length; i++) {
                if (kindUsage[i] == 1) {
                    boolean alreadyNew = false;
                    for (int j = 0; j < effectCount; j++) {
                        if (effectKinds[j] == 768) {
                            alreadyNew = true;
                        }
                    }
                    if (!alreadyNew) {
                        // Kind 768 includes bit 0x200, so showEffectMessage matches it in its
                        // 0x200 branch and later sets both 0x200 and 0x100 in the flag words.
                        effectKinds[effectCount] = 768;
                        effectValues[effectCount] = 8192;
                        effectCount++;
                    }
                }
            }
        }
    }

    /**
     * Maps v to one hint flag by fixed priority: 0x10000 gives 4, 0x4000 gives 8, 0xf00 gives 32,
     * 0x1000 gives 16 and 0x80000 gives 64. Only the first bit group that matches is tested.
     * Example: v = 0x4100 gives flag 8; if 8 was already shown it returns without trying 32.
     */
    private static void queueEffect(int v) {
        if (langIndex == 0) {
            return;
        }
        int flag = 0;
        int f = 0;
        if (langIndex == 1) {
            f = shownHintsA;
        } else {
            f = shownHintsB;
        }
        if ((v & 0x10000) != 0) {
            if ((f & 4) == 0) {
                flag = 4;
            }
        } else if ((v & 0x4000) != 0) {
            if ((f & 8) == 0) {
                flag = 8;
            }
        } else if ((v & 0xf00) != 0) {
            if ((f & 0x20) == 0) {
                flag = 32;
            }
        } else if ((v & 0x1000) != 0) {
            if ((f & 0x10) == 0) {
                flag = 16;
            }
        } else if ((v & 0x80000) != 0) {
            if ((f & 0x40) == 0) {
                flag = 64;
            }
        }
        if (flag == 0) {
            return;
        }
        // A flag already on the stack is not queued twice.
        for (int i = 0; i < effectCount; i++) {
            if (effectKinds[i] == flag) {
                return;
            }
        }
        effectKinds[effectCount] = flag;
        effectValues[effectCount] = v;
        effectCount++;
    }

    /**
     * Needs effectCount above zero; it pops the top entry and shows it as a two-item menu page
     * with a title from the library strings.
     */
    private static void showEffectMessage() {
        effectPending = true;
        int bigTitle = -1;
        effectCount--;
        String[] items = new String[2];
        if (effectKinds[effectCount] == 4) {
            items[0] = getLibraryString(220);
            items[1] = getLibraryString(221);
            bigTitle = 219;
        } else if (effectKinds[effectCount] == 8) {
            items[0] = getLibraryString(217);
            items[1] = getLibraryString(218);
            bigTitle = 216;
        } else if (effectKinds[effectCount] == 32) {
            items[0] = getLibraryString(214);
            items[1] = getLibraryString(215);
            bigTitle = 213;
        } else if (effectKinds[effectCount] == 16) {
            items[0] = getLibraryString(211);
            items[1] = getLibraryString(212);
            bigTitle = 210;
        } else if (effectKinds[effectCount] == 64) {
            items[0] = getLibraryString(422);
            items[1] = getLibraryString(423);
            bigTitle = 205;
        } else if ((effectKinds[effectCount] & 0x200) == 512) {
            items[0] = getLibraryString(241);
            items[1] = getLibraryString(244);
            bigTitle = 240;
        }
        startPage(2);
        textAnchor = 6;
        // Keeps the value v that was queued with the hint, so the shown page can read it after the
        // entry is popped.
        iconId = effectValues[effectCount];
        setMenuItems(items);
        if ((effectKinds[effectCount] & 0x200) == 512) {
            setSubtitle(getLibraryString(240) + " & " + getLibraryString(242));
        } else {
            setSubtitle(getLibraryString(bigTitle));
        }
        measureMenu();
        // mark the effect as shown
        shownHintsA |= effectKinds[effectCount];
        // Both flag words get the bit whatever langIndex is, so the hint is not shown again under
        // either setting.
        shownHintsB |= effectKinds[effectCount];
        setPanelLayout(5, 5);
    }

    /**
     * Takes the absolute value of a random int modulo range; a range of zero throws
     * ArithmeticException.
     */
    public static final int randomBelow(int range) {
        return Math.abs(random.nextInt() % range);
    }

    // Picks a tile for (x, y), retrying up to 7 times to avoid a match and overused types.
    private static int pickMove(int x, int y) {
        // In game mode 4 every new tile is type 25 and no checks are made.
        if (gameType == 4) {
            return 25;
        }

        int k = x + (y << 3);
        // Fair share of cells per type. Example: an 8 by 8 board with 6 types gives 64 / 6 = 10,
        // so a type counted at 10 or more is turned down.
        int averageWeight = boardHeight * boardWidth / colorCount;
        int attempts = 0;
        int c;
        int type;
        // Works on a copy so the trials leave baseStats unchanged; types tested here must index
        // within these six entries.
        int[] countByType = new int[6];
        System.arraycopy(boardTypeCounts, 0, countByType, 0, 6);
        int p3;
        if (gameType == 3) {
            // In game mode 3 the count for type comboLevel is halved, so that type passes the
            // average cap more easily.
            countByType[comboLevel] /= 2;
        }
        do {
            // A special tile (low byte 28) is taken at once without the match or count checks.
            if (((type = chooseMove(x, y)) & 0xff) != 28) {
                // The candidate is placed in the cell only for isSpecialMatch to see it, and the
                // old value is put back right after.
                p3 = boardTiles[k];
                boardTiles[k] = type;
                // c ends as 1 only when the candidate forms no special match and its type is still
                // below the average share.
                c = !isSpecialMatch(x, y) ? 1 : 0;
                c &= countByType[type] < averageWeight ? 1 : 0;
                boardTiles[k] = p3;
                attempts++;
                // After seven tries the last candidate is kept even if it failed the checks.
                if (c != 0 || attempts >= 7) {
                    break;
                }
            } else {
                break;
            }
        } while (true);
        return type;
    }

    /**
     * Counts the tiles whose low byte is 28 over all 64 cells. It returns 28 while that count is
     * below specialTileCap and -1 once the cap is reached.
     */
    private static int chooseSpecial() {
        int skipCount = specialTileCap;
        int specialCount = 0;
        for (int i = 0; i < 64; i++) {

            if ((boardTiles[i] & 0xff) == 28) {
                specialCount++;
            }
        }
        if (specialCount < skipCount) {
            return 28;
        }
        return -1;
    }

    /**
     * Both parameters are ignored. The roll is 1 to 100, so the chance to try a special is blinkFrom
     * - 1 percent. Example: blinkFrom 11 gives rolls 1 to 10, which is 10%.
     */
    private static int chooseMove(int acceptedCount, int accepted) {
        int value = randomBelow(100) + 1;
        int chosen = 0;
        if (value < blinkFrom && (chosen = chooseSpecial()) != -1) {
            return chosen;
        }
        // With no special chosen, the tile is drawn evenly from the first colorCount entries of
        // colorKinds.
        return colorKinds[randomBelow(colorCount)];
    }

    // ===== Resets, loader, libraries, sound and keys =====
    /*
     * Runs a game canvas whose state is all static: it resets game or play progress, loads a level one
     * stage per call, reads packed resource libraries, loads and starts sounds, turns key events into
     * bit masks that are latched once per frame, and formats numbers and times for display. All
     * resource reads go through one open library (openLibrary, readLibraryEntry, closeLibrary). Opening
     * a second library discards the first, so loadLevelStep and loadSounds each open, read and close
     * in turn. The key callbacks only gather bits, and updateKeys must run once per frame to turn them
     * into held and newly pressed keys.
     */
    /**
     * Every field is static, so all methods share one game state no matter which canvas object
     * receives the key events.
     */































    /**
     * Returns everything to a new-game state. It clears the counters, the 15-byte history arrays
     * (each paired with an index reset to -1), the stat arrays and the lookup tables, then
     * rebuilds the default score table and enters state 0. progressPoints ends at 0 and saveData ends
     * all zero, because the later assignment and clearing loop overwrite the earlier values.
     */
    private static void resetGameState() {
        for (int i = 0; i < 6; i++) {
            runsByType[i] = 0;
        }
        mapScrolling = false;
        overlayState = 0;
        elapsedSec = 0;
        tilesClearedTotal = 0;
        lineClearCount = 0;
        areaBlastCount = 0;
        failedSwaps = 0;
        sweepTilePicks = 0;
        maxGroupsEver = 0;
        maxComboEver = 0;
        pendingItems = 0;
        rankCount = 0;
        bestChain = 0;
        chainCounter = 0;
        threeGroupCount = 0;
        fourGroupCount = 0;
        fiveGroupCount = 0;
        lineIndex = 0;
        textY = 0;
        wonScoreTotal = 0;
        scoreTotal = 0;
        shownHintsA = 0;
        shownHintsB = 0;
        comboLevel = 0;
        rankBarExperience = 0;
        bonusCount = 0;
        colorSweepCount = 0;
        comboCount = 0;
        bonusPoints = 0;
        distanceTravelled = 0;
        activeChapter = 0;
        mapPage = 0;
        lastCellIndex = 7;
        fromPage = 0;
        currentLevel = 0;
        fromPage = 0;
        difficulty = 0;
        bgState = 1;
        bestPercent = 0;
        cellsRemaining = -1;
        earnedStars = 0;
        countdownLevel = -1;
        countdownDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            countdownDone[i] = 0;
        }
        for (int i = 0; i < treasureLevels.length; i++) {
            treasureLevels[i] = 0;
        }
        for (int i = 0; i < achievedIds.length; i++) {
            achievedIds[i] = 0;
        }
        scoreAttackLevel = -1;
        scoreAttackDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            scoreAttackDone[i] = 0;
        }
        clearOutLevel = -1;
        clearOutDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            clearOutDone[i] = 0;
        }
        collectorLevel = -1;
        collectorDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            collectorDone[i] = 0;
        }
        puzzleLevel = -1;
        puzzleDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            puzzleDone[i] = 0;
        }
        memoryLevel = -1;
        memoryDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            memoryDone[i] = 0;
        }
        for (int i = 0; i < rankScores.length; i++) {
            rankScores[i] = 0;
        }
        for (int i = 0; i < levelMaxGroups.length; i++) {
            levelMaxGroups[i] = 0;
        }
        for (int i = 0; i < levelMaxCombo.length; i++) {
            levelMaxCombo[i] = 0;
        }
        figureLevel = -1;
        figureDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            figureDone[i] = 0;
        }
        progressPoints = 4;
        saveData[0] = 1;
        boardSolved = false;
        choiceMade = true;
        firstPlay = true;
        flagBits = 0;
        progressPoints = 0;
        // Only the first 56 entries of each angle table and the first 8 of keyBytes are reset, so
        // these loops need arrays at least that long.
        for (int i = 0; i < 56; i++) {
            levelCompleted[i] = 0;
            levelGrades[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            keyBytes[i] = 2;
        }
        for (int i = 0; i < 16; i++) {
            saveData[i] = 0;
        }
        // default table entries: one per day going back, scores falling by 1000
        int score = 5000;
        int day = (int) (System.currentTimeMillis() / 86400000L);
        // The table is cleared first so the refill below starts from all-zero entries.
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = 0;
        }
        // Example: with 3 entries and today's day number D, the calls are addScore(D, 5000),
        // addScore(D - 1, 4000) and addScore(D - 2, 3000).
        for (int i = 0; i < highScores.length; i++) {
            insertScoreEntry(day, score);
            day--;
            score -= 1000;
        }
        setAllUnlocked((byte) 0);
    }

    /**
     * Resets only what is needed to start play again, the game's end flag allAreasCleared too.
     * Scores, counters, history arrays and the score table are kept. Unlike resetGameState, it sets
     * gameMode and pageStep to 1 and does not change state.
     */
    private static void resetRoundState() {
        mapScrolling = false;
        fromPage = 0;
        currentLevel = 0;
        fromPage = 0;
        difficulty = 0;
        for (int i = 0; i < 6; i++) {
            runsByType[i] = 0;
        }
        bgState = 1;
        progressPoints = 4;
        comboLevel = 0;
        saveData[0] = 1;
        boardSolved = false;
        choiceMade = true;
        firstPlay = true;
        gameMode = 1;
        pageStep = 1;
        flagBits = 0;
        progressPoints = 0;
        allAreasCleared = false;
        for (int i = 0; i < 56; i++) {
            levelCompleted[i] = 0;
            levelGrades[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            keyBytes[i] = 2;
        }
        for (int i = 0; i < 16; i++) {
            saveData[i] = 0;
        }
    }

    private static void setSubState(int state) {
        subState = state;
    }

    /** Loads the level resources one step per call, chosen by {@code stage}. */
    private static void loadLevelStep() {
        // Each call does one stage and then adds one to frameCounter. No stage changes stage
        // itself. Stage 4, and any stage not listed, only counts the frame.
        switch (stage) {
            case 0:
                // Stage 0 frees the previous level's resources, fixes the level in loadLevelIndex and
                // allocates three empty sprite slots.
                resetLayerRange();
                unloadMenu();
                if (gameType == 8 && !startQuestLevel()) {
                    return;
                }
                loadLevelIndex = currentLevel;
                sprites = null;
                System.gc();
                sprites = new BitmapFont[3];
                break;
            case 1:
                {
                    // loadLevelIndex 0 to 7 picks /c1 to /c8; for example, level 2 opens /c3. Any other
                    // value reuses the old levelPath.
                    switch (loadLevelIndex) {
                        case 0:
                            levelPath = "/c1";
                            break;
                        case 1:
                            levelPath = "/c2";
                            break;
                        case 2:
                            levelPath = "/c3";
                            break;
                        case 3:
                            levelPath = "/c4";
                            break;
                        case 4:
                            levelPath = "/c5";
                            break;
                        case 5:
                            levelPath = "/c6";
                            break;
                        case 6:
                            levelPath = "/c7";
                            break;
                        case 7:
                            levelPath = "/c8";
                            break;
                        default:
                            break;
                    }
                    // Opened without caching, so each later readLibraryEntry call reads its entry
                    // again from the resource.
                    openLibrary(levelPath, false);
                    break;
                }
            case 2:
                // Sprites 0 and 2 come from entries 0 and 2 of the level library opened in stage
                // 1.
                sprites[0] = new BitmapFont();
                sprites[0].load(readLibraryEntry(0, false), 0);
                if (sprites != null) {
                    sprites[2] = null;
                }
                sprites[2] = new BitmapFont();
                sprites[2].load(readLibraryEntry(2, false), 0);
                break;
            case 3:
                // Sprite 1 is loaded and measured only when hasAudio is set.
                if (hasAudio) {
                    sprites[1] = new BitmapFont();
                    sprites[1].load(readLibraryEntry(1, false), 0);
                    int[] bounds = new int[4];
                    sprites[1].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
                    int[] bounds2 = new int[4];
                    sprites[1].getFrameBounds(bounds2, 0, 0, 0, 0, 0, 0);
                    // bounds are in 8.8 fixed point
                    backdropHeight = bounds2[2] - bounds2[0] >> 8;
                    bossY = bounds2[3] - bounds2[1] >> 8;
                    if (loadLevelIndex == 7) {}
                }
                break;
            case 5:
                {
                    int i = 1;
                    if (!hasAudio) {
                        i++;
                    }
                    for (; i < 3; i++) {}
                    break;
                }
            case 6:
                // Stage 6 closes the level library, so later stages can no longer read its
                // entries.
                closeLibrary();
                break;
            case 7:
                // Stage 7 finishes according to subState and returns early, but every branch still
                // counts the frame.
                switch (subState) {
                    case 0:
                        // When canInput is set, no music starts and textDone is set instead.
                        // Otherwise levels 0 to 6 play sound 4 + level (4 to 10) once with flag 2,
                        // and level 7 reuses sound 4.
                        if (canInput) {
                            textDone = true;
                        } else if (loadLevelIndex == 7) {
                            configureSound(4, 1, 2);
                        } else {
                            configureSound(4 + loadLevelIndex, 1, 2);
                        }
                        initMode(0);
                        frameCounter++;
                        return;
                    case 2:
                        initLevel();
                        setState(4);
                        frameCounter++;
                        return;
                    case 4:
                        // Drops the menu font before the level is built, so the gc that follows
                        // can reclaim it.
                        if (pictureSheet != null) {
                            pictureSheet = null;
                            System.gc();
                        }
                        if (gameType == 7) {
                            resetLevel();
                            animFrame = 0;
                            // The loop ends only once animFrame is 3 or more, so loadNextPart must
                            // move it forward. The finishing steps run only when it stops at
                            // exactly 3.
                            do {
                                loadNextPart();
                            } while (animFrame < 3);
                            if (animFrame == 3) {
                                closeLibrary();
                                resetLevel();
                                finishLoading();
                            }
                        }
                        setupLevel();
                        startLevel();
                        setState(4);
                        frameCounter++;
                        return;
                    default:
                        frameCounter++;
                        return;
                }
            default:
                break;
        }
        frameCounter++;
    }

    private static void paintLoading(Graphics graphics) {
        drawSummary(graphics, 7);
    }

    /**
     * Loads 30 entries from /sd with every entry cached at open time, so readLibraryEntry returns
     * the cached array without another resource read. The streams still point to those arrays
     * after closeLibrary drops the cache. An entry that fails is reported and skipped, and its
     * stream stays null.
     */
    private static void loadSounds() {
        openLibrary("/sd", true);
        soundStreams = new ByteArrayInputStream[30];
        for (int i = 0; i < 30; i++) {
            soundPriorities[i] = 3;
            if (i == 3) {
                soundPriorities[i] = 4;
            } else if (i == 2) {
                soundPriorities[i] = 5;
            }
            try {
                byte[] data;
                // data starting with 'M' is a MIDI file
                if ((data = readLibraryEntry(i, false))[0] == 77) {
                    soundTypes[i] = 2;
                } else {
                    soundTypes[i] = 1;
                }
                soundStreams[i] = new ByteArrayInputStream(data);
                soundLoopCounts[i] = 1;
            } catch (Exception e) {
                ErrorLog.recordError(e, new StringBuffer().append("LoadSound(").append(i).append(")").toString());
            }
            System.gc();
        }
        closeLibrary();
    }

    /**
     * True only when a player exists and reports the started state. A missing, paused or finished
     * player, or one that throws, counts as not playing.
     */
    private static boolean isSoundPlaying() {
        if (currentPlayer != null) {
            try {
                if (currentPlayer.getState() != Player.STARTED) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                ErrorLog.recordError(e, "IsSoundPlaying()");
                return false;
            }
        }
        return false;
    }

    /**
     * Gives currentSound only while the player is started, and -2 otherwise.
     */
    public static int getMusicState() {
        if (isSoundPlaying()) {
            return currentSound;
        }
        return -2;
    }

    /**
     * Accepts sound numbers 0 to 30 inclusive and ignores all others.
     */
    private static void setSoundPriority(int sound, int priority) {
        if (sound >= 0 && sound <= 30) {
            soundPriorities[sound] = priority;
            return;
        }
    }

    private static void startSound(int sound) {
        playSound(sound, 1);
    }

    /**
     * Hands the sound number and loop count to the start call. With musicEnabled false, every sound
     * except 30 is dropped.
     */
    private static void playSound(int sound, int loops) {
        if (musicEnabled) {
            GloftDIT2.requestSound(sound, loops);
            return;
        }
        if (effectsEnabled && sound == 30) {
            GloftDIT2.requestSound(sound, loops);
        }
    }

    private static void configureSound(int sound, int loops, int priority) {
        setSoundPriority(sound, priority);
        playSound(sound, loops);
    }

    private static void releaseSound() {
        GloftDIT2.stopSound();
    }

    /**
     * Clears held, pressed and pending key bits and blocks input for lock frames, which updateKeys
     * counts down. The press ring keeps its contents, but its write index and count go back to 0.
     */
    private static void resetKeys(int lock) {
        inputLockFrames = lock;
        keysHeld = 0;
        keyState = 0;
        keysPrevHeld = 0;
        keysAccum = 0;
        keysReleasedAccum = 0;
        keyQueueHead = 0;
        keyQueueCount = 0;
    }

    /**
     * Only ORs bits into keysAccum and the press ring; updateKeys turns them into key state.
     */
    public final void keyPressed(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        if (state == 10) {
            storeKeyCode(keyCode);
            return;
        }
        int mask = keyToMask(keyCode);
        keysAccum |= mask;
        // ring buffer of the last 32 key presses
        keyBuffer[keyQueueHead] = mask;
        // Example: after slot 31 the index wraps through & 0x1f to 0 and overwrites the oldest
        // entry.
        keyQueueHead = keyQueueHead + 1 & 0x1f;
        if (keyQueueCount < 32) {
            keyQueueCount++;
        }
    }

    public final void keyRepeated(int keyCode) {
        // Counted before the lock check, so repeats during inputLockFrames still add to it.
        keyRepeatCount++;
        if (inputLockFrames > 0) {
            return;
        }
        keysAccum |= keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releases are recorded even during inputLockFrames, so a key held through the lock is still
        // cleared when let go.
        keysReleasedAccum |= keyToMask(keyCode);
    }

    /**
     * Maps each key to one bit. The numeric keys '0' to '9' (codes 48 to 57) go to bits 0 to 9,
     * '*' (42) to bit 18, '#' (35) to bit 19, and the listed negative device codes to bits 10 to
     * 16. Unlisted keys give 0 and change nothing.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -22:
                return 65536;
            case -21:
                return 32768;
            case -20:
                return 16384;
            case -6:
                return 2048;
            case -5:
                return 8192;
            case -2:
                return 4096;
            case -1:
                return 1024;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void storeKeyCode(int keyCode) {
        keyAction = keyToCode(keyCode);
    }

    /**
     * Uses a separate numbering for the same keys: '0' to '9' become 1 to 10, '*' and '#' both
     * give 11, and -22 and -20 both give 25. Unlisted keys give 0.
     */
    private static int keyToCode(int keyCode) {
        switch (keyCode) {
            case -22:
                return 25;
            case -21:
                return 26;
            case -20:
                return 25;
            case -6:
                return 32;
            case -5:
                return 24;
            case -2:
                return 23;
            case -1:
                return 21;
            case 35:
            case 42:
                return 11;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * Must run once per frame. Example: a key pressed and released within one frame has both bits
     * set. It is added to held, and its release stays pending because it was also pressed. It
     * shows as held and newly pressed for that frame and is cleared on the next call.
     */
    private static void updateKeys() {
        if (inputLockFrames > 0) {
            inputLockFrames--;
        }
        // Releases are applied before new presses, so a key released and pressed again in the same
        // frame stays held.
        keysHeld &= ~keysReleasedAccum;
        keysHeld |= keysAccum;
        keysReleasedAccum &= keysAccum;
        keysAccum = 0;
        // Edge detection against the previous frame's held mask gives one frame of keyState per
        // press.
        keyState = keysHeld & ~keysPrevHeld;
        keysPrevHeld = keysHeld;
    }

    /**
     * With an offset table, bytes 0 and 1 hold the little-endian string count and each later pair
     * is one little-endian end offset. For example, 02 00 05 00 0B 00 gives offsets 5 and 11.
     * Without a table, the offsets are found by scanning. Any exception is ignored and may leave
     * the pack half set up.
     */
    private static void loadText(int pack, byte[] text, byte[] offsets) {
        try {
            libraryData[pack] = text;
            if (offsets != null) {
                int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
                libraryOffsets[pack] = new short[count];
                for (int i = 0; i < count; i++) {
                    libraryOffsets[pack][i] = (short) ((offsets[i * 2 + 2] & 0xff) + ((offsets[i * 2 + 3] & 0xff) << 8));
                }
            } else {
                buildTextOffsets(pack);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /** Finds the zero terminators of the strings; bytes 1 and 2 escape the byte after them. */
    private static void buildTextOffsets(int pack) {
        // Makes two passes over the same bytes: the first counts terminators to size the array,
        // and the second stores each terminator position + 1. Both skip escaped bytes the same
        // way, so the counts match. Example: 'A','B',0,1,0,'C',0 gives offsets 3 and 7, because
        // the 0 after the 1 is escaped.
        int length = libraryData[pack].length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            byte b;
            if ((b = libraryData[pack][i]) != 1 && b != 2) {
                if (b == 0) {
                    count++;
                }
            } else {
                i++;
            }
        }
        libraryOffsets[pack] = new short[count];
        int index = 0;
        for (int i = 0; i < length; i++) {
            byte b;
            if ((b = libraryData[pack][i]) != 1 && b != 2) {
                if (b == 0) {
                    libraryOffsets[pack][index++] = (short) (i + 1);
                }
            } else {
                i++;
            }
        }
    }

    /**
     * Reads from pack 0.
     */
    public static String getLibraryString(int index) {
        return getPackString(0, index);
    }

    /**
     * Each string runs from the previous end offset (0 for the first) to one byte before its own,
     * leaving out the terminator. Example: with offsets {3, 7}, string 1 starts at 3 and is 7 - 3
     * - 1 = 3 bytes. The & 0xffff lets positions up to 65535 work despite the short type. A bad
     * pack or index gives "???", and a zero-length string gives "".
     */
    private static String getPackString(int pack, int index) {
        if (pack >= 0 && pack < 2 && libraryData[pack] != null && index >= 0 && index < libraryOffsets[pack].length) {
            int start = index == 0 ? 0 : libraryOffsets[pack][index - 1] & 0xffff;
            int length;
            if ((length = (libraryOffsets[pack][index] & 0xffff) - start - 1) == 0) {
                return "";
            }
            try {
                return new String(libraryData[pack], start, length, "iso8859-1");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
        return "???";
    }

    /**
     * Reads the header: a little-endian 16-bit entry count, then that many little-endian 32-bit
     * offsets. With cacheAll, it reads the entries that follow the header in order, each read
     * starting where the last ended, and zero-size entries stay null. On a missing stream or a
     * read failure it reports and returns false, and libraryPath is already set by then.
     */
    private static boolean openLibrary(String path, boolean cacheAll) {
        closeLibrary();
        libraryPath = path;
        try {
            System.gc();
            InputStream in;
            // "a".getClass() is String.class, so a path starting with "/" is found from the root
            // of the application's resources.
            libraryCount = (in = "a".getClass().getResourceAsStream(path)).read() & 0xff;
            libraryCount += (in.read() & 0xff) << 8;
            libraryEntryOffsets = new int[libraryCount];
            for (int i = 0; i < libraryCount; i++) {
                libraryEntryOffsets[i] = in.read() & 0xff;
                libraryEntryOffsets[i] += (in.read() & 0xff) << 8;
                libraryEntryOffsets[i] += (in.read() & 0xff) << 16;
                libraryEntryOffsets[i] += (in.read() & 0xff) << 24;
            }
            if (cacheAll) {
                libraryCache = new byte[libraryCount][];
                // The last offset only marks where the final entry ends, so the loop stops one
                // short of libraryCount.
                for (int i = 0; i < libraryCount - 1; i++) {
                    int size;
                    if ((size = libraryEntryOffsets[i + 1] - libraryEntryOffsets[i]) > 0) {
                        libraryCache[i] = new byte[size];
                        new DataInputStream(in).readFully(libraryCache[i]);
                    }
                }
            }
            in.close();
            System.gc();
            return true;
        } catch (Exception e) {
            ErrorLog.recordError(e, new StringBuffer().append("Lib_Open(").append(path).append(")").toString());
            return false;
        }
    }

    private static void closeLibrary() {
        libraryPath = null;
        libraryEntryOffsets = null;
        libraryCache = null;
        libraryCount = 0;
        System.gc();
    }

    /**
     * An entry's size is the gap to the next offset. An index out of range or a zero size gives
     * null. Cached entries come back as the shared array unless copy is set. Uncached entries are
     * read fresh on every call, so copy changes nothing for them.
     */
    private static byte[] readLibraryEntry(int index, boolean copy) {
        if (index >= 0 && index < libraryCount - 1) {
            int size;
            if ((size = libraryEntryOffsets[index + 1] - libraryEntryOffsets[index]) == 0) {
                return null;
            }
            if (libraryCache != null) {
                if (copy) {
                    byte[] data = new byte[size];
                    System.arraycopy(libraryCache[index], 0, data, 0, size);
                    return data;
                }
                return libraryCache[index];
            }
            byte[] data = null;
            try {
                DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(libraryPath));
                // skip the header (entry count and one offset per entry) and the entries before this
                // one; skipBytes may skip fewer, so it is repeated, and readByte throws at the end
                for (int left = 2 + 4 * libraryCount + libraryEntryOffsets[index]; left > 0; left--) {
                    left -= in.skipBytes(left - 1);
                    in.readByte();
                }
                data = new byte[size];
                in.readFully(data);
                in.close();
            } catch (Exception e) {
                ErrorLog.recordError(e, new StringBuffer().append("Lib[").append(libraryPath).append("]->GetData(").append(index).append(", ")
                        .append(copy).append(")").toString());
            }
            System.gc();
            return data;
        }
        return null;
    }

    private static void initColorBuffer() {
        colorBuffer = new int[1760];
        fillColorBuffer(colorPalette[5]);
    }

    /**
     * Skips the fill when colorIndex already holds this color, so repeated calls with the same
     * color cost nothing.
     */
    private static void fillColorBuffer(int color) {
        if (colorIndex != color) {
            for (int i = 0; i < colorBuffer.length; i++) {
                colorBuffer[i] = color;
            }
            colorIndex = color;
        }
    }

    /**
     * Reads a little-endian value that the short cast sign-extends. For example, bytes 0xFF 0x7F
     * give 32767 and bytes 0x00 0x80 give -32768.
     */
    private static short readShort(byte[] data, int offset) {
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }

    /**
     * Reads 181 little-endian shorts from entry 9 of the open library, value i at byte 2i, so the
     * entry must hold at least 362 bytes.
     */
    private static void loadAngleCurve() {
        byte[] data = readLibraryEntry(9, false);
        angleCurve = new short[181];
        for (int i = 0; i < 181; i++) {
            angleCurve[i] = readShort(data, i << 1);
        }
    }

    /**
     * Renders the value through writeDigits, so it uses hexDigits and the separator picked by
     * loadStep. An encoding failure gives an empty string.
     */
    private static String formatNumber(int value) {
        String text = "";
        try {
            text = new String(digitBuffer, 0, writeDigits(value, 10, -1), "iso8859-1");
        } catch (Exception e) {}
        return new StringBuffer().append(text).append("").toString();
    }

    /**
     * loadStep also picks the separator glyph in writeDigits. Value 2 puts a space before the
     * colon.
     */
    private static String textSuffix() {
        if (loadStep == 2) {
            return " :";
        }
        return ":";
    }

    /** Writes the digits of a value, with group separators, into digitBuffer and returns their count. */
    private static int writeDigits(int value, int radix, int digits) {
        int separators = 0;
        // With digits < 0, the count is worked out: one per division, plus a separator after every
        // third digit that has more digits before it. A value of 0 still gives one digit, while a
        // negative value gives 0 and nothing is written. A digit count from the caller writes
        // exactly that many digits, padded with hexDigits[0] and without separators.
        if (digits < 0) {
            int rest = value;
            digits = 0;
            while (rest >= 1) {
                rest /= radix;
                digits++;
                if (digits % 3 == 0 && rest >= 1) {
                    separators++;
                }
            }
            if (value == 0) {
                digits = 1;
            }
        }
        // When the separator glyph is 125 and loadStep is 2 or 4, four-digit numbers are written
        // without grouping.
        if (separatorChars[loadStep] == 125 && digits == 4 && (loadStep == 4 || loadStep == 2)) {
            separators = 0;
        }
        int separatorsLeft = separators;
        int position = digits;
        // Fills from the right: each digit goes to position - 1 + separatorsLeft, and after every
        // third digit a separator goes just to its left. Example 1234567 (7 digits, 2 separators):
        // 7, 6 and 5 land at 8, 7 and 6, a separator at 5, then 4, 3 and 2 at 4, 3 and 2, a
        // separator at 1, and 1 at 0, for 9 bytes.
        while (position != 0) {
            digitBuffer[position - 1 + separatorsLeft] = hexDigits[value % radix];
            if ((digits - position + 1) % 3 == 0 && position > 1 && separatorsLeft > 0) {
                separatorsLeft--;
                digitBuffer[position - 1 + separatorsLeft] = separatorChars[loadStep];
            }
            position--;
            value /= radix;
        }
        return digits + separators;
    }

    /**
     * Minutes are not padded, while seconds are padded to two digits. For example, 125 gives
     * "2:05" and 3600 gives "60:00".
     */
    private static String formatTime(int seconds) {
        int minutes = seconds / 60;
        int rest = seconds % 60;
        String minutesText = new StringBuffer().append(minutes).append("").toString();
        String secondsText = new StringBuffer().append(rest).append("").toString();
        if (rest < 10) {
            secondsText = new StringBuffer().append("0").append(secondsText).toString();
        }
        return new StringBuffer().append(minutesText).append(":").append(secondsText).toString();
    }

    /**
     * Uses plain commas rather than the glyph tables. The first group holds length % 3 digits, and
     * a comma goes before each index where i - firstGroup is a multiple of 3. Example: 1234567 has
     * firstGroup 1 and commas before indices 1 and 4, giving "1,234,567", while 123456 gives
     * "123,456".
     */
    private static String formatWithCommas(int value) {
        String text;
        int length = (text = String.valueOf(value)).length();
        StringBuffer buffer = new StringBuffer(length + length / 3);
        int firstGroup = length % 3;
        for (int i = 0; i < length; i++) {
            if (i > 0 && (i - firstGroup) % 3 == 0) {
                buffer.append(',');
            }
            buffer.append(text.charAt(i));
        }
        return buffer.toString();
    }

    // ===== Text screens, effects and experience =====
    /*
     * Shows story and level-info text screens for a MIDP Canvas game, runs a fixed-size pool of
     * animated sprite effects, and adds experience rewards, with all state kept in static fields that
     * every method shares. showTextScreen picks the text and backdrop, wraps the text into three-line
     * pages and calls setState(22). After that, updateTextScreen reveals text and handles keys each
     * tick, and paintTextScreen draws from the off-screen buffer. For effects, queueParticle puts a
     * delayed entry on a pending list, updatePendingParticles moves it into the active pool through
     * spawnParticle, and updateParticles and drawParticles then animate, expire and draw it. Both
     * pools drop entries by swapping them with the last live row, so live rows always sit at indices
     * below their counts.
     */
    /**
     * All members are static, so the screen, effect and reward state is shared across every call
     * rather than held per instance.
     */





    /**
     * Text is chosen by screenType: 0 is the level intro, 1 the outro, 2 and 4 fixed texts, and 5
     * an empty text that goes with the level-info box drawn in paintTextScreen.
     */
    private static void showTextScreen(int screenType) {
        // Load the chapter backdrop once
        if (sprites[1] == null) {
            loadLevelIndex = currentLevel;
            switch (loadLevelIndex) {
                case 0:
                    levelPath = "/c1";
                    break;
                case 1:
                    levelPath = "/c2";
                    break;
                case 2:
                    levelPath = "/c3";
                    break;
                case 3:
                    levelPath = "/c4";
                    break;
                case 4:
                    levelPath = "/c5";
                    break;
                case 5:
                    levelPath = "/c6";
                    break;
                case 6:
                    levelPath = "/c7";
                    break;
                case 7:
                    levelPath = "/c8";
                    break;
                default:
                    break;
            }
            openLibrary(levelPath, false);
            sprites[1] = new BitmapFont();
            sprites[1].load(readLibraryEntry(1, false), 0);
            int[] bounds = new int[4];
            sprites[1].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
            int[] frameBounds = new int[4];
            sprites[1].getFrameBounds(frameBounds, 0, 0, 0, 0, 0, 0);
            // Bounds come in 8.8 fixed point, so shifting right by 8 turns the spans into whole
            // pixels.
            subState = frameBounds[2] - frameBounds[0] >> 8;
            backdropHeight = frameBounds[3] - frameBounds[1] >> 8;
        }
        skipped = false;
        // Resources are released and the collector is run before the text is laid out, so memory
        // is freed up before the new screen state is set.
        resetLayerRange();
        System.gc();
        clearKeys();
        confirmOnExit = false;
        sharedSheets[13].setPalette(1);
        textScreenType = screenType;
        textDone = false;
        if (screenType == 0) {
            isOutro = false;
            choiceMade = false;
            // Each level has two consecutive entries in the string library, so for levelNumber 3
            // the intro is entry 329 and the outro (type 1) is entry 330.
            dialogText = getLibraryString(323 + (activeChapter << 1));
            if (stageIndex == 0) {
                showingEnding = true;
            }
        } else if (screenType == 1) {
            isOutro = true;
            dialogText = getLibraryString(323 + ((activeChapter << 1) + 1));
        } else if (screenType == 2) {
            dialogText = getLibraryString(197);
        } else if (screenType == 4) {
            dialogText = getLibraryString(198);
            // The ending text also forces chapter 7, which changes the palette colour that
            // fillArea picks during state 22.
            currentLevel = 7;
            releaseSound();
            startSound(14);
        } else if (screenType == 5) {
            dialogText = "";
        }
        revealPos = 0;
        scrollSpeed = 0;
        int imageWidth;
        int imageHeight;
        // Types 0, 1, 2 and 4 size the reserved image area from the caption, and any other type
        // uses the backdrop; in both cases 5 pixels of margin are added to the height.
        if (textScreenType != 2 && textScreenType != 4 && textScreenType != 0 && textScreenType != 1) {
            imageWidth = subState;
            imageHeight = backdropHeight + 5;
        } else {
            imageWidth = captionWidth;
            imageHeight = captionHeight + 5;
        }
        if (currentLevel == 2) {
            imageHeight = 174;
        }
        int narrowBy = imageWidth - 0;
        scrollPos = 0;
        scrollSpeed = 0;
        // fallPos and fallSpeed are in 8.8 fixed point: the start is -76 pixels, and each early
        // tick adds about 7 pixels.
        fallPos = -19456;
        fallSpeed = 1815;
        byte[] textBytes = null;
        try {
            // Text is encoded as ISO-8859-1 so that one byte maps to one glyph; if the encoding
            // fails, textBytes stays null.
            textBytes = dialogText.getBytes("iso8859-1");
        } catch (Exception ex) {}
        largeFont.lineSpacing = 5;
        int glyphHeight = largeFont.fontInfo[0] & 0xff;
        int linePitch = largeFont.lineSpacing + glyphHeight;
        panelWidth = 4 * linePitch;
        // The height left under the image is capped at 76 whenever it would exceed 78; 8 is taken
        // off, and the rest is divided by the line pitch. For example, an image height of 150 with
        // a 10-pixel glyph gives (54 - 8) / 15 = 3 full-width lines.
        fullWidthLines = ((204 - imageHeight > 78 ? 76 : 204 - imageHeight) - 8) / linePitch;
        fullWidthLines += 0;
        // Lines past the ones that fit beside the image are narrowed by its width
        lineMetrics = new int[BitmapFont.lineCounts.length];
        for (int line = 0; line < BitmapFont.lineCounts.length; line++) {
            // Pages hold three lines, so line % 3 is a line's row on its page, and every page gets
            // the same mix of full-width and narrowed rows.
            if (line % 3 < fullWidthLines) {
                lineMetrics[line] = 156;
            } else {
                lineMetrics[line] = 156 - narrowBy;
            }
        }
        BitmapFont.lineCounts = largeFont.wrapText(textBytes, lineMetrics);
        currentPage = 0;
        // This is the page count, rounded up at three lines per page: 7 lines give 7 / 3 + 1 = 3
        // pages, and 6 lines give 3 minus 1 = 2. Zero lines give zero pages.
        pageCount = BitmapFont.lineCounts[0] / 3 + 1;
        if (BitmapFont.lineCounts[0] % 3 == 0) {
            pageCount--;
        }
        // Setting both redraw fields to -1 makes the next paint rebuild the back buffer and copy
        // it to the screen.
        contentDirty = -1;
        drawDirty = -1;
        setState(22);
    }

    private static void updateTextScreen() {
        System.gc();
        // revealPos counts characters in 8.8 fixed point, so adding 1024 reveals four more
        // characters each tick.
        revealPos += 1024;
        tipIndex = randomBelow(8);
        // Keys are ignored until stateTicks passes 11. Before that, the backdrop scrolls, with
        // scrollPos clamped to zero or below, and the title falls.
        if (stage > 11) {
            // Bit 0x8000 jumps to the last page and finishes it straight away. On the level-info
            // screen it instead stops sound, opens menu 64 and restores palette 0 on the shared
            // sprite.
            if ((keyState & 0x8000) != 0 && !textDone) {
                if (textScreenType != 5) {
                    revealPos = 0;
                    currentPage = pageCount - 1;
                    textDone = true;
                } else {
                    releaseSound();
                    runMenuAction(64);
                    clearKeys();
                    sharedSheets[13].setPalette(0);
                }
            } else if ((keyState & 0x4020) != 0 && !textDone) {
                if (textScreenType != 5) {
                    int length;
                    if (pageCount == 1) {
                        length = dialogText.length();
                    } else if (BitmapFont.lineCounts[0] < (currentPage + 1) * 3) {
                        // On a page past the first, lineCounts at index page*6-1 marks where that
                        // page's text starts, the same index paintText uses, so this is the length
                        // of the final page.
                        length = dialogText.length() - BitmapFont.lineCounts[currentPage * 3 * 2 - 1];
                    } else {
                        length = BitmapFont.lineCounts[(currentPage + 1) * 3 * 2 - 1];
                    }
                    // First press reveals the whole page, the next turns it
                    if (revealPos >> 8 < length) {
                        revealPos = dialogText.length() << 8;
                    } else {
                        revealPos = 0;
                        currentPage++;
                        // Passing the last page ends the screen only while none of the 0x900 key
                        // bits are held.
                        if (currentPage == pageCount && (keyState & 0x900) == 0) {
                            textDone = true;
                        }
                    }
                } else {
                    textDone = true;
                }
                drawDirty = -1;
            }
        } else {
            scrollPos += scrollSpeed;
            if (scrollPos > 0) {
                scrollPos = 0;
            }
            drawDirty = -1;
            if (!skipped) {
                fallPos += fallSpeed;
            } else {
                showTextScreen(0);
                // A skipped intro restarts as a fresh intro screen and plays the track that
                // follows loadLevelIndex.
                configureSound(4 + loadLevelIndex, 1, 2);
            }
        }
        // Bit 0x10000 on an intro or outro sets the pauseItemsShort menu, switches to state 5 and marks the
        // screen skipped, so no more text is painted.
        if ((keyState & 0x10000) != 0 && (textScreenType == 0 || textScreenType == 1)) {
            pushCurrentState();
            setMenu(pauseItemsShort, 1);
            setState(5);
            skipped = true;
            updateProgress();
        }
        if (textDone) {
            sharedSheets[13].setPalette(0);
            contentDirty = -1;
            drawDirty = -1;
            if (textScreenType == 0) {
                skipped = false;
                // Each level covers seven stageIndex values, and this sets the index just before
                // the level's first one: levelNumber 2 gives 13.
                stageIndex = activeChapter * 7 - 1;
                updateProgress();
                setState(24);
                animFrame = 0;
                spriteLoadIndex = 0;
                inMenu = false;
                dialogOpen = true;
                contentDirty = -1;
            } else if (textScreenType == 1) {
                // By Java precedence this reads as (allUnlocked() and the last level flag not
                // equal to 1) or showHint. Either way showHint is cleared before the
                // branch goes on.
                if (allUnlocked() && keyBytes[keyBytes.length - 1] != 1 || showHint) {
                    showHint = false;
                    // Pending items go first, through sub-state 21 with the bonus and reward flags
                    // set; otherwise a bonus is shown, and only when there is neither does the
                    // chapter finish.
                    if (countPendingAwards() > 0) {
                        setSubState(21);
                        bonusPending = true;
                        isSaving = true;
                        setState(4);
                    } else if (isNoticePending()) {
                        resetSession();
                        setState(4);
                    } else {
                        finishChapter();
                    }
                } else {
                    showHint = false;
                    pendingAction = 1;
                    keyState = 0;
                    setSubState(21);
                    setState(4);
                }
            } else if (textScreenType == 2) {
                bufferDirty = false;
                persistRecord(true);
                resumeAfterText();
            } else if (textScreenType == 4) {
                updateProgress();
                completed = false;
                completed = false;
                persistRecord(true);
                clearKeys();
                openMenu(3, 0, 7);
            } else if (textScreenType == 5) {
                // The level-info screen chains straight into that level's intro text.
                showTextScreen(0);
            }
        }
    }

    private static void paintTextScreen(Graphics graphics) {
        // The back buffer is rebuilt only when contentDirty is non-zero, and it is reset at once so
        // later frames reuse the cached image until something sets it to -1 again.
        if (contentDirty != 0) {
            contentDirty = 0;
            sprites[2].drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0);
            replayMode = true;
            if (textScreenType >= 0 && textScreenType <= 4) {
                drawPanelBackground(screenGraphics, 4, panelWidth + 3);
            } else if (textScreenType == 5) {
                sharedSheets[6].drawFrame(screenGraphics, 4, 88, 102, 0, 0, 0);
                String levelInfo = getLibraryString(162 + activeChapter);
                // The title is the library entry up to its first comma (character 44). If there is
                // no comma, indexOf returns -1 and substring throws.
                String title = levelInfo.substring(0, levelInfo.indexOf(44));
                String header = new StringBuffer().append(getLibraryString(34)).append(textSuffix()).toString();
                textFont.drawString(screenGraphics, header, 3, 3, 20);
                textFont.measure(header);
                hudFont.drawString(screenGraphics, title, 3, 3 + BitmapFont.lineHeight + 2, 20);
                boardBounds = new int[4];
                sprites[2].getFrameBounds(boardBounds, 2, 0, 0, 0, 0, 0);
                // These are half-height pixels of frame 2 of the second screen sprite, with 8
                // added; this sets the vertical centre of the box.
                int titleHeight = (boardBounds[3] - boardBounds[1] >> 8) + 8;
                String line1 = getLibraryString(339 + activeChapter * 3);
                // The first pass only measures: each wrapText call updates lineCounts[0], and
                // each block's offset adds lines times lineHeight plus the gaps between lines.
                // Blocks drawn with textFont, and the final block, get 3 more pixels below them.
                hudFont.wrapText(line1, 112);
                int line2Y = 3 + BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * hudFont.lineSpacing;
                String line2 = getLibraryString(339 + activeChapter * 3 + 1);
                textFont.wrapText(line2, 112);
                int line3Y = line2Y + (BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * textFont.lineSpacing + 3);
                String line3 = getLibraryString(363);
                hudFont.wrapText(line3, 112);
                int line4Y = line3Y + (BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * hudFont.lineSpacing);
                String line4 = getLibraryString(339 + activeChapter * 3 + 2);
                textFont.wrapText(line4, 112);
                int line5Y = line4Y + (BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * textFont.lineSpacing + 3);
                String line5 = getLibraryString(364);
                hudFont.wrapText(line5, 112);
                int medalY = line5Y + (BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * hudFont.lineSpacing + 3);
                int[] medalBounds = new int[4];
                cellImage.getFrameBounds(medalBounds, 0, 0, 0, 0, 0, 0);
                int medalHeight = medalBounds[3] - medalBounds[1] >> 8;
                int boxHeight = medalY + (medalHeight + 3);
                // The box is centred on 108 plus half the title height. For example, a 40-pixel
                // title and a 100-pixel box give 108 + 20 - 50 = 78.
                int boxY = 108 + (titleHeight >> 1) - (boxHeight >> 1);
                drawFramedRect(screenGraphics, 60, boxY, 116, boxHeight);
                // The second pass wraps each block again, since lineCounts only keeps the last
                // measurement, and draws it at the offset found in the first pass.
                hudFont.drawWrapped(screenGraphics, line1, hudFont.wrapText(line1, 112), 62, boxY + 3, 0, -1, 20);
                textFont.drawWrapped(screenGraphics, line2, textFont.wrapText(line2, 112), 62, boxY + line2Y, 0, -1, 20);
                hudFont.drawWrapped(screenGraphics, line3, hudFont.wrapText(line3, 112), 62, boxY + line3Y, 0, -1, 20);
                textFont.drawWrapped(screenGraphics, line4, textFont.wrapText(line4, 112), 62, boxY + line4Y, 0, -1, 20);
                hudFont.drawWrapped(screenGraphics, line5, hudFont.wrapText(line5, 112), 62, boxY + line5Y, 0, -1, 20);
                int medalCount = Integer.parseInt(getLibraryString(365 + activeChapter));
                cellImage.drawFrame(screenGraphics, 0, 62, boxY + medalY, 0, 0, 0);
                // Medal frames 0 through medalCount are overlaid at the same position, so
                // medalCount comes straight from the library entry for the level.
                for (int medal = 0; medal <= medalCount; medal++) {
                    cellImage.drawFrame(screenGraphics, medal, 62, boxY + medalY, 0, 0, 0);
                }
            }
            paintOverlay(screenGraphics);
            if (textScreenType == 5) {
                drawKeys(screenGraphics, 64, 66);
                paintFooter(screenGraphics);
            } else {
                drawKeys(screenGraphics, 67, 71);
                sharedSheets[11].drawFrame(screenGraphics, 5, 88, 94, 0, 0, 0);
            }
        }
        // Masking with ~0 leaves drawDirty unchanged, so any non-zero value copies the whole
        // cached back buffer to the screen.
        if ((drawDirty & ~0) != 0) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (textScreenType != 5 && !skipped) {
            paintText(graphics);
        }
        // Blinking prompt
        if (stage > 11 && tickCount % 8 < 6) {
            int savedPalette = hudFont.currentPalette;
            hudFont.setPalette(1);
            hudFont.drawString(graphics, getLibraryString(386), 88, 90, 3);
            hudFont.setPalette(savedPalette);
        }
    }

    private static void paintFooter(Graphics graphics) {
        sprites[2].drawFrame(graphics, 2, 88, 36, 0, 0, 0);
    }

    private static void paintOverlay(Graphics graphics) {
        // On the level-info screen the backdrop slides with scrollPos. On the other screens it is
        // mirrored from the right edge at 176 minus the same offset.
        if (textScreenType == 5) {
            sprites[1].drawFrame(graphics, 0, scrollPos >> 8, 210, 0, 0, 0);
            return;
        }
        if (textScreenType == 0 || textScreenType == 1 || textScreenType == 2 || textScreenType == 4) {
            sprites[1].drawFrame(graphics, 0, 176 - (scrollPos >> 8), 210, 0, 0, 0);
        }
    }

    private static void paintText(Graphics graphics) {
        short pageStart = 0;
        if (currentPage != 0) {
            // For page p the text starts at lineCounts index p*6-1, and the reveal count is added
            // to it to get the character limit to draw.
            pageStart = BitmapFont.lineCounts[currentPage * 3 * 2 - 1];
        }
        largeFont.drawWrappedText(graphics, dialogText, BitmapFont.lineCounts, 13, 11, currentPage * 3, 3, 20, pageStart + (revealPos >> 8));
        int arrowX = 10;
        if (textScreenType == 0 || textScreenType == 1 || textScreenType == 2 || textScreenType == 4) {
            arrowX = 166;
        }
        // The animated page arrow appears only while more pages remain; it cycles through four
        // frames with frameCounter.
        if (currentPage < pageCount - 1) {
            sharedSheets[11].drawAnimationFrame(graphics, 4, tickCount % 4, arrowX, 32, 0, 0, 0);
        }
    }

    // Returns the slot used; particle rows hold flags, position, clip rectangle, grid cell and animation state
    private static int spawnParticle(int x, int y, int targetX, int targetY, int tag, int animation, int loops) {
        int slot = particleCount;
        if (slot < 225) {
            int left = x < targetX ? x : targetX;
            int top = y < targetY ? y : targetY;
            int padX = absValue(targetX - x) >= absValue(targetY - y) ? 0 : 10;
            int padY = absValue(targetX - x) <= absValue(targetY - y) ? 0 : 10;
            // 514 sets kind 2 (animated sprite) in the low nibble and the 0x200 bit, which makes
            // update and paint read the sprite from sprites[particles[slot][15]] and draw it
            // clipped.
            particles[slot][0] = 514;
            particles[slot][1] = x;
            particles[slot][2] = y;
            particles[slot][10] = left - padX;
            particles[slot][11] = top - padY;
            particles[slot][3] = x + targetX - (left << 1) + (padX << 1);
            particles[slot][4] = y + targetY - (top << 1) + (padY << 1);
            particles[slot][8] = 0;
            particles[slot][9] = 0;
            particles[slot][15] = 20;
            particles[slot][14] = tag;
            particles[slot][16] = animation;
            // Loops left is one more than asked, so loops 0 plays the animation twice unless the
            // 9-tick life in slot 6 runs out first.
            particles[slot][19] = 1 + loops;
            particles[slot][20] = 1;
            particles[slot][17] = 0;
            particles[slot][18] = 0;
            particles[slot][6] = 9;
            // The target is converted to a board cell of 21 pixels, measured from 10 pixels inside
            // the board origin.
            particles[slot][12] = (targetX - boardOriginX - 10) / 21;
            particles[slot][13] = (targetY - boardOriginY - 10) / 21;
            particleCount++;
        }
        return slot;
    }

    private static void updatePendingParticles() {
        for (int i = 0; i < pendingCount; i++) {
            if (pendingParticles[i][0] != -1) {
                if (pendingParticles[i][11] > 0) {
                    pendingParticles[i][11]--;
                }
                // Only entries still waiting (512) spawn once their delay reaches zero. A negative
                // delay is taken off slot 18, which starts the animation that many ticks in.
                if (pendingParticles[i][11] <= 0 && pendingParticles[i][0] == 512) {
                    int slot = spawnParticle(pendingParticles[i][1], pendingParticles[i][2], pendingParticles[i][13], pendingParticles[i][14], pendingParticles[i][15], pendingParticles[i][17], pendingParticles[i][3]);
                    particles[slot][18] -= pendingParticles[i][11];
                    int[] entry = pendingParticles[i];
                    // The spent row is swapped with the last live row and freed. i is stepped back
                    // so the row swapped into this place is checked again.
                    pendingParticles[i] = pendingParticles[pendingCount - 1];
                    pendingParticles[pendingCount - 1] = entry;
                    pendingParticles[pendingCount - 1][0] = -1;
                    pendingCount--;
                    i--;
                }
            } else {
                int[] entry = pendingParticles[i];
                pendingParticles[i] = pendingParticles[pendingCount - 1];
                pendingParticles[pendingCount - 1] = entry;
                pendingParticles[pendingCount - 1][0] = -1;
                pendingCount--;
            }
        }
    }

    private static void queueParticle(int x, int y, int tag, int targetX, int targetY, int delay, int animation, int loops) {
        // particleTemplate is shared scratch space. enqueueParticle copies its first 21 ints, so
        // the template can be refilled straight away.
        particleTemplate[0] = 512;
        particleTemplate[11] = delay;
        particleTemplate[1] = x;
        particleTemplate[2] = y;
        particleTemplate[15] = tag;
        particleTemplate[13] = targetX;
        particleTemplate[14] = targetY;
        particleTemplate[17] = animation;
        particleTemplate[3] = loops;
        enqueueParticle(particleTemplate);
    }

    private static void enqueueParticle(int[] template) {
        // When all 128 pending rows are in use, the new entry is dropped without any signal.
        if (pendingCount == 128) {
            return;
        }
        for (int i = 0; i < 21; i++) {
            pendingParticles[pendingCount][i] = template[i];
        }
        pendingCount++;
    }

    private static void updateParticles() {
        for (int i = 0; i < particleCount; i++) {
            if (particles[i][0] >= 0) {
                particles[i][6]--;
                // Life in slot 6 counts down once per update, and the effect is removed on the
                // update that takes it to zero.
                if (particles[i][6] <= 0) {
                    removeParticle(i);
                    i--;
                } else if ((particles[i][0] & 0xf) == 2) {
                    BitmapFont sprite = null;
                    if ((particles[i][0] & 0x200) != 0) {
                        sprite = sharedSheets[particles[i][15]];
                        particles[i][18]++;
                    }
                    int animation = particles[i][16];
                    // Frame durations are scaled by 40, and elapsed ticks in slot 18 go up by one
                    // per update, so each frame lasts its duration times 40 updates.
                    int duration = sprite.getFrameDuration(animation, particles[i][17]) * 40;
                    while (particles[i][18] > duration) {
                        particles[i][18] -= duration;
                        if (particles[i][17] < sprite.getFrameCount(animation) - 1) {
                            particles[i][17]++;
                            duration = sprite.getFrameDuration(animation, particles[i][17]) * 40;
                            continue;
                        }
                        // At the last frame, a loop count of zero removes the effect. Otherwise
                        // the frame wraps to 0 and a positive count drops by one, so a negative
                        // count repeats until life in slot 6 runs out.
                        if (particles[i][19] == 0) {
                            removeParticle(i);
                            i--;
                            break;
                        }
                        particles[i][17] = 0;
                        duration = sprite.getFrameDuration(animation, 0) * 40;
                        if (particles[i][19] > 0) {
                            particles[i][19]--;
                        }
                    }
                }
            }
        }
        updatePendingParticles();
    }

    private static void removeParticle(int index) {
        // Rows are swapped rather than copied, so every row array stays in the pool for reuse, and
        // order is not kept.
        int[] entry = particles[index];
        particles[index] = particles[particleCount - 1];
        particles[particleCount - 1] = entry;
        particles[particleCount - 1][0] = -1;
        particleCount--;
    }

    private static void drawParticles(boolean clipped) {
        for (int i = 0; i < particleCount; i++) {
            int flags = particles[i][0];
            if ((flags & 0x200) != 0) {
                // The method is called once per layer: clipped=true draws only 0x200 effects
                // inside their own clip rectangle, and false draws the rest.
                if (!clipped) {
                    continue;
                }
                effectGraphics.setClip(particles[i][10], particles[i][11], particles[i][3], particles[i][4]);
            } else if (clipped) {
                continue;
            }
            switch (flags & 0xf) {
                case 2:
                    {
                        BitmapFont sprite = null;
                        if ((particles[i][0] & 0x200) != 0) {
                            sprite = sharedSheets[particles[i][15]];
                        }
                        sprite.drawAnimationFrame(effectGraphics, particles[i][16], particles[i][17], particles[i][1], particles[i][2], 0, 0, 0);
                        break;
                    }
                default:
                    break;
            }
            if ((flags & 0x200) != 0) {
                // The clip is reset to the full 176 by 204 area after each clipped effect so the
                // next draw is not cut off.
                effectGraphics.setClip(0, 0, 176, 204);
            }
        }
    }

    private static void clearEffects() {
        // Marking every row free in both pools and zeroing the counts empties them without
        // reallocating.
        for (int i = 0; i < 225; i++) {
            particles[i][0] = -1;
        }
        for (int i = 0; i < 128; i++) {
            pendingParticles[i][0] = -1;
        }
        particleCount = 0;
        pendingCount = 0;
    }

    private static void fillArea(Graphics graphics, int x, int y, int width, int height) {
        int color = 6032647;
        // The chapter palette colour is used in state 22, and in state 4 unless subState is 8 or
        // 23 or flipCount is 7; every other case gets the fixed default colour.
        if (getScreen() == 22 || getScreen() == 4 && (getScreen() != 4 || boardMode != 8) && (getScreen() != 4 || flipCount != 7) && (getScreen() != 4 || boardMode != 23)) {
            color = themeColors[currentLevel];
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void setExperience(int value) {
        experience = value;
    }

    private static void addExperience() {
        // A score below bgState leaves the modulo with the score itself, so a score of 80
        // against 100 adds 80 experience. Experience is capped at pressCount, and a rank rise
        // starts availableMoves.
        if (storyScoreTargets[stageIndex + 1] < bgState) {
            int oldRank = findThresholdIndex();
            experience += storyScoreTargets[stageIndex + 1] % bgState;
            if (experience >= pressCount) {
                experience = pressCount;
            }
            if (oldRank < findThresholdIndex()) {
                isPending = true;
                availableMoves = 1;
            }
            infoSelection = experience;
            persistRecord(true);
            needsPageRedraw = true;
            isSaving = false;
            checkAchievements();
            return;
        }
        // Otherwise, a pending bonus or reward adds a flat 150 experience under the same cap, rank
        // check and save. If neither is pending, nothing changes.
        if (bonusPending || allFilled) {
            bonusPending = false;
            int oldRank = findThresholdIndex();
            experience += 150;
            if (experience >= pressCount) {
                experience = pressCount;
            }
            if (oldRank < findThresholdIndex()) {
                isPending = true;
                availableMoves = 1;
            }
            infoSelection = experience;
            persistRecord(true);
            needsPageRedraw = true;
            isSaving = false;
            checkAchievements();
        }
    }

    // Number of thresholds reached, capped at the last one
    private static int findThresholdIndex() {
        int rank = 0;
        while (rank < levelThresholds.length - 1 && experience >= levelThresholds[rank]) {
            rank++;
        }
        return rank;
    }

    // ===== Progress bar, high scores and achievements =====
    /*
     * Drives a level-progress bar, a menu overlay, a high-score screen and an achievement queue, all
     * through static state shared across the class. Update methods read the keyState bit mask, count
     * stateTicks and switch screens. Paint methods rebuild their static content once when contentDirty is
     * nonzero and blit backgroundImage when drawDirty is nonzero; the update and reset methods set
     * both flags to -1 to request a redraw. High scores sit in highScores as packed day/score ints in
     * descending score order. checkAchievements queues ids in pendingAwards, and popPendingAward takes
     * them back out, newest first.
     */









    /**
     * Draws a bar between two level labels and grows its visible width two pixels every other
     * frame until it reaches the filled step count. A full bar advances rankBarExperience to the current
     * threshold and moves on.
     */
    private static void paintLevelPicker(Graphics graphics) {
        int panelY2 = failedSwaps >> 2;
        int labelY = (failedSwaps >> 2) - 3;
        int filledSteps = 0;
        if (boardMode == 8 && needsPageRedraw) {
            startSound(13);
        }
        if (findThresholdIndex() != levelThresholds.length - 1) {
            int value2;
            int spacing;
            // Steps per bar pixel come from the threshold gap and itemSpacing, dividing whichever
            // is larger by the smaller. For example, a gap of 500 with itemSpacing 100 gives
            // spacing 5.
            if ((value2 = levelThresholds[findThresholdIndex() + 1] - levelThresholds[findThresholdIndex()]) > itemSpacing) {
                spacing = value2 / itemSpacing;
            } else {
                spacing = itemSpacing / value2;
            }
            if (findThresholdIndex() == 0) {
                spacing <<= 1;
            }
            if (spacing <= 0) {
                spacing = 1;
            }
            int value3;
            // Progress is measured from the previous threshold, or from the current one at index
            // 0; if that would be negative, the raw rankBarExperience is used.
            if ((value3 = rankBarExperience - levelThresholds[findThresholdIndex() > 0 ? findThresholdIndex() - 1 : findThresholdIndex()]) < 0) {
                value3 = rankBarExperience;
            }
            // The loop counts steps i with i*spacing within the progress, capped at itemSpacing.
            // With spacing 5 and progress 23, steps 0 to 4 qualify, giving 5.
            for (int i = 0; i < itemSpacing && i * spacing <= value3; i++) {
                ++filledSteps;
            }
            cellImage.drawFrame(graphics, 0, 88, panelY2, 0, 0, 0);
            String fromLabel = new StringBuffer().append(getLibraryString(396)).append(findThresholdIndex() + 1).toString();
            String toLabel = new StringBuffer().append(getLibraryString(396)).append(findThresholdIndex() + 2).toString();
            textFont.drawString(graphics, fromLabel, 30, labelY - 2, 17);
            textFont.drawString(graphics, toLabel, 147, labelY - 2, 17);
        } else {
            filledSteps = itemSpacing;
            cellImage.drawFrame(graphics, 0, 88, panelY2, 0, 0, 0);
            String fromLabel = new StringBuffer().append(getLibraryString(396)).append(findThresholdIndex()).toString();
            String toLabel = new StringBuffer().append(getLibraryString(396)).append(findThresholdIndex() + 1).toString();
            textFont.drawString(graphics, fromLabel, 34, labelY - 2, 17);
            textFont.drawString(graphics, toLabel, 148, labelY - 2, 17);
        }
        // The new step count is added to pendingScroll once per redraw request, so repeated frames
        // don't add it again.
        if (needsPageRedraw) {
            pendingScroll += filledSteps;
            needsPageRedraw = false;
        }
        if (pendingScroll >= itemSpacing) {
            // On even frames the bar grows until it passes itemSpacing. Once it reaches the end,
            // one bar's worth is consumed, rankBarExperience jumps to the current threshold and the offset
            // restarts at zero.
            if (tickCount % 2 == 0 && animOffset <= itemSpacing) {
                animOffset += 2;
            } else if (animOffset >= itemSpacing) {
                overlayState = levelThresholds[findThresholdIndex()];
                rankBarExperience = overlayState;
                pendingScroll -= itemSpacing;
                animOffset = 0;
                if (visibleItemCount < levelThresholds.length) {
                    visibleItemCount = findThresholdIndex() + 1;
                }
            }
        } else if (pendingScroll <= itemSpacing && tickCount % 2 == 0 && animOffset <= pendingScroll) {
            animOffset += 2;
        }
        // The clip width reveals only the animated part of frame 1; once every level is visible
        // the full width is shown. The clip is then restored to the whole 176x204 screen.
        if (visibleItemCount == levelThresholds.length) {
            graphics.setClip(47, labelY, itemSpacing + 0, 10);
        } else {
            graphics.setClip(47, labelY, animOffset + 0, 10);
        }
        cellImage.drawFrame(graphics, 1, 47, labelY, 0, 0, 0);
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Rebuilds the dialog once per contentDirty request. Its icon frame comes from
     * findUnlockIndex(stageIndex), the treasure of the level just played. Actors, any active
     * dialog, the caption and the level picker are then drawn on top in that order.
     */
    private static void paintMenuOverlay(Graphics g) {
        if (contentDirty != 0) {
            dialogOpen = false;
            activeDialog = null;
            contentDirty = 0;
            drawHeader();
            BitmapFont font = sharedSheets[27];
            String message = getLibraryString(407);
            dialogOpen = true;
            drawOptionButtonIcon(screenGraphics, 102, 157, textFont, getLibraryString(245), textFont, message, 150, 2, font, findUnlockIndex(stageIndex), false, 12, -1, -1);
        }
        if (drawDirty != 0) {
            drawDirty = 0;
            g.drawImage(backgroundImage, 0, 0, 20);
        }
        paintActors(g);
        // The background is blitted again before the dialog, so the dialog covers the actors; the
        // dialog itself is painted only while confirmStep is 1.
        if (activeDialog != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
            if (confirmStep == 1) {
                activeDialog.paint(g);
            }
        }
        drawCaption(g, textFont, getLibraryString(386), 1);
        paintLevelPicker(g);
    }

    /**
     * Returns the 1-based position of the tier entry equal to level+1, or 0 if none matches. With
     * unlockLevels {3,5,8} and level 4, it finds 5 at position 1 and returns 2.
     */
    private static int findUnlockIndex(int level) {
        int index = 0;
        for (int i = 0; i < unlockLevels.length; i++) {
            if (unlockLevels[i] == (byte) (level + 1)) {
                index = i + 1;
                break;
            }
        }
        return index;
    }

    /**
     * Returns true when treasureLevels holds code minus one, so a code of 1 matches a stored 0.
     */
    private static boolean isLockedCode(byte code) {
        boolean found = false;
        for (int i = 0; i < treasureLevels.length; i++) {
            if (treasureLevels[i] == code - 1) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Starts sound 14 and saves the record on the first tick. From tick 10 on, key bit 32 or 16384
     * (mask 16416) either opens the menu when canInput is set or releases the sound and pauses.
     */
    private static void updateIntro() {
        ++stateTicks;
        if (stateTicks == 1) {
            startSound(14);
            persistRecord(true);
        }
        if (stateTicks >= 10 && (keyState & 16416) != 0) {
            if (canInput) {
                setState(2);
                setMenu(levelEndMenu);
                // Returning here skips the redraw request below; the menu screen sets up its own
                // drawing.
                return;
            }
            releaseSound();
            updateOnPause();
        }
        drawDirty = -1;
        if (dialogOpen && loadStep == 0) {
            dialogOpen = false;
        }
    }

    private static void resetSession() {
        bonusPending = true;
        isSaving = true;
        // isSaving was just set, so addExperience always runs.
        if (isSaving) {
            addExperience();
        }
        drawDirty = -1;
        contentDirty = -1;
        stateTicks = 0;
        setScreenMode(22);
        // The notice is shown now; the next level shows it only if it sets the flag again.
        setNoticePending(false);
    }

    /**
     * The flag for the reward notice (boardMode 22), set by a new treasure and by a rank
     * rise (addExperience), not allFilled, the won-level flag, which every level's end has set.
     */
    private static void setNoticePending(boolean enabled) {
        isPending = enabled;
    }

    private static boolean isNoticePending() {
        return isPending;
    }

    /**
     * Rows are spaced by half of 204 divided by the table length, so a five-slot table puts the
     * heading at 40 and the first row at 60. Slots whose score is 0 are skipped without using a
     * row.
     */
    private static void paintHighScores(Graphics graphics) {
        if (contentDirty != 0) {
            dialogOpen = false;
            contentDirty = 0;
            sharedSheets[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            dialogOpen = true;
            drawOptionButton(screenGraphics, 102, 157, textFont, getLibraryString(3), textFont, " ", 146, 2, 2512, 0, -1, -1);
            int rowY = 204 / highScores.length;
            int rowStep = rowY >> 1;
            textFont.setPalette(1);
            textFont.drawString(screenGraphics, new StringBuffer().append(getLibraryString(411)).append(":").toString(), 10, rowY, 20);
            textFont.setPalette(0);
            for (int i = 0; i < highScores.length; i++) {
                if ((highScores[i] & 65535) > 0) {
                    rowY += rowStep;
                    int dayBits = highScores[i] & 0xFFFF0000;
                    int score = highScores[i] & 65535;
                    // Each row reads "rank. age score". The age comes from the difference between
                    // today's day number and the stored day in the upper 16 bits.
                    textFont.drawString(screenGraphics, new StringBuffer().append(i + 1).append(". ").append(formatElapsedTime((int)(System.currentTimeMillis() / 86400000L), dayBits >> 16)).append(" ").append(formatWithCommas(score)).toString(), 9, rowY, 20);
                }
            }
        }
        if (drawDirty != 0) {
            drawDirty = 0;
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (getScreen() != 21) {
            if (gameType == 7 && completed) {
                drawKeys(graphics, 71, 65);
            } else {
                drawKeys(graphics, 64, 65);
            }
        }
        // Painting while completed enables the completed-game exit keys in updateGameOver.
        if (completed) {
            autoRepeat = true;
        }
    }

    /**
     * Inserts currentScore before the first slot whose score is at or below it, shifting later
     * slots down and dropping the last. Scores {5000,4000,3000,2000,1000} with 3500 become
     * {5000,4000,3500,3000,2000}. A score below every entry leaves insertAt at -1, and nothing is
     * inserted.
     */
    private static void insertTopScore(int day) {
        int insertAt = 0;
        if (highScores[0] == 0) {
            highScores[0] = day << 16 | currentScore;
        } else {
            for (int i = 0; i < highScores.length; i++) {
                if ((highScores[i] & 65535) <= currentScore) {
                    insertAt = i;
                    break;
                }
                insertAt = -1;
            }
            if (insertAt != -1) {
                final int[] newScores = new int[highScores.length];
                for (int j = 0; j < highScores.length; j++) {
                    if (j < insertAt) {
                        newScores[j] = highScores[j];
                    } else if (j >= insertAt && j < newScores.length - 1) {
                        newScores[j + 1] = highScores[j];
                    }
                }
                newScores[insertAt] = day << 16 | currentScore;
                for (int k = 0; k < highScores.length; k++) {
                    highScores[k] = newScores[k];
                }
            }
        }
    }

    /**
     * Works like insertTopScore with an explicit score. When no slot is at or below the score,
     * insertAt stays 0 and the entry goes to the front.
     */
    private static void insertScoreEntry(int day, int score) {
        int insertAt = 0;
        if (highScores[0] == 0) {
            highScores[0] = day << 16 | score;
        } else {
            for (int i = 0; i < highScores.length; i++) {
                if ((highScores[i] & 65535) <= score) {
                    insertAt = i;
                    break;
                }
            }
            final int[] newScores = new int[highScores.length];
            for (int j = 0; j < highScores.length; j++) {
                if (j < insertAt) {
                    newScores[j] = highScores[j];
                } else if (j >= insertAt && j < newScores.length - 1) {
                    newScores[j + 1] = highScores[j];
                }
            }
            newScores[insertAt] = day << 16 | score;
            for (int k = 0; k < highScores.length; k++) {
                highScores[k] = newScores[k];
            }
        }
    }

    private static void updateGameOver() {
        ++stateTicks;
        // Key bit 32768 leaves only for an unfinished game off screen 21. A completed game leaves
        // on bit 32 or 16384, but only after paintHighScores has set autoRepeat.
        if ((keyState & 32768) != 0 && !completed && getScreen() != 21) {
            resetStack();
            setState(2);
            gameType = 0;
            dirtyMenu = false;
            setMenu(mainMenu);
        }
        else if (((keyState & 32) != 0 || (keyState & 16384) != 0) && completed && autoRepeat) {
            resetStack();
            setState(2);
            gameType = 0;
            dirtyMenu = false;
            completed = false;
            setMenu(mainMenu);
        }
        drawDirty = -1;
        // Runs once after a restoring start: the score moves into pressCount and is cleared.
        if (isRestoring) {
            isRestoring = false;
            pressCount = currentScore;
            currentScore = 0;
        }
    }

    private static void beginScoreScreen(boolean restoring) {
        drawDirty = -1;
        contentDirty = -1;
        stateTicks = 0;
        dirtyMenu = true;
        if (highScores[0] == 0) {
            // Seed the empty table with descending default scores on consecutive past days
            int score = 5000;
            int day = (int)(System.currentTimeMillis() / 86400000L);
            // The table is zeroed first so the first insert lands in slot 0 directly. Later seeds
            // find the first empty slot (score 0), which keeps the table in order; a five-slot
            // table gets 5000 down to 1000.
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = 0;
            }
            for (int j = 0; j < highScores.length; j++) {
                insertScoreEntry(day, score);
                --day;
                score -= 1000;
            }
        }
        isRestoring = restoring;
        setScreenMode(23);
        bonusPending = true;
        isSaving = true;
    }

    /**
     * Maps a day difference to a label: 0 gives string 415; 1 to 6 give "n 416"; multiples of 7 up
     * to 28 count weeks; multiples of 30 up to 360 count months; larger multiples of 360 count
     * years. Any other difference, such as 10, gives an empty string. 360 hits the month branch
     * first, giving 12 months.
     */
    private static String formatElapsedTime(int today, int day) {
        String result = "";
        if (today - day == 0) {
            result = getLibraryString(415);
        } else if (today - day < 7) {
            result = new StringBuffer().append(today - day).append(" ").append(getLibraryString(416)).toString();
        } else if ((today - day) % 7 == 0 && today - day >= 7 && today - day <= 30) {
            if ((today - day) / 7 != 0) {
                result = new StringBuffer().append((today - day) / 7).append(" ").append(getLibraryString(417)).toString();
            } else {
                result = getLibraryString(417);
            }
        } else if ((today - day) % 30 == 0 && today - day >= 30 && today - day <= 360) {
            if ((today - day) / 30 != 0) {
                result = new StringBuffer().append((today - day) / 30).append(" ").append(getLibraryString(418)).toString();
            } else {
                result = getLibraryString(418);
            }
        } else if ((today - day) % 360 == 0 && today - day >= 360) {
            result = new StringBuffer().append((today - day) / 360).append(" ").append(getLibraryString(419)).toString();
        }
        return result;
    }

    /**
     * Achievements 17, 18 and 19 depend on the threshold index reaching 29, 59 and 99. Achievement
     * 14 needs chainCount to be exactly zero.
     */
    private static void checkAchievements() {
        // Queue every achievement whose condition is met and that has not been earned yet
        if (findThresholdIndex() >= 29 && !hasAchievement(17)) {
            addPendingAward(17);
        }
        if (findThresholdIndex() >= 59 && !hasAchievement(18)) {
            addPendingAward(18);
        }
        if (findThresholdIndex() >= 99 && !hasAchievement(19)) {
            addPendingAward(19);
        }
        if (bonusCount >= 20 && !hasAchievement(9)) {
            addPendingAward(9);
        }
        if (areaBlastCount >= 20 && !hasAchievement(10)) {
            addPendingAward(10);
        }
        if (lineClearCount >= 20 && !hasAchievement(11)) {
            addPendingAward(11);
        }
        if (colorSweepCount >= 30 && !hasAchievement(13)) {
            addPendingAward(13);
        }
        if (chainCount == 0 && !hasAchievement(14)) {
            addPendingAward(14);
        }
        if (comboCount >= 100 && !hasAchievement(16)) {
            addPendingAward(16);
        }
        if (bonusPoints >= 100 && !hasAchievement(15)) {
            addPendingAward(15);
        }
        if (distanceTravelled >= 10000 && !hasAchievement(12)) {
            addPendingAward(12);
        }
    }

    /**
     * Achievements already granted live in achievedIds; this is a linear membership test.
     */
    private static boolean hasAchievement(int id) {
        boolean found = false;
        for (int i = 0; i < achievedIds.length; i++) {
            if (achievedIds[i] == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static boolean containsEarnedAward(int id) {
        boolean found = false;
        for (int i = 0; i < earnedAwards.length; i++) {
            if (earnedAwards[i] == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static boolean containsPendingAward(int id) {
        boolean found = false;
        for (int i = 0; i < pendingAwards.length; i++) {
            if (pendingAwards[i] == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Slot 0 is filled without a duplicate check whenever it is free. Any other free slot is
     * filled only if the id isn't already queued. A full queue drops the id silently.
     */
    private static void addPendingAward(int id) {
        for (int i = 0; i < pendingAwards.length; i++) {
            if (pendingAwards[0] == 0) {
                pendingAwards[0] = id;
                return;
            }
            if (pendingAwards[i] == 0 && !containsPendingAward(id)) {
                pendingAwards[i] = id;
                return;
            }
        }
    }

    /**
     * Breaks at the first positive slot and never examines the last slot, so the result is only
     * ever 0 or 1.
     */
    private static int countPendingAwards() {
        int count = 0;
        for (int i = 0; i < pendingAwards.length - 1; i++) {
            if (pendingAwards[i] > 0) {
                ++count;
                break;
            }
        }
        return count;
    }

    /**
     * Scans from the end, so it returns the most recently filled slot. For example, {17,9,0}
     * returns 9 and leaves {17,0,0}; an empty queue returns 0.
     */
    private static int popPendingAward() {
        int award = 0;
        for (int i = pendingAwards.length - 1; i >= 0; i--) {
            if (pendingAwards[i] > 0) {
                award = pendingAwards[i];
                pendingAwards[i] = 0;
                break;
            }
        }
        return award;
    }

    // ===== Result rows, save and loader hooks =====

    /**
     * Draws one result row into screenGraphics: the library string labelId at x + 10 (TOP|LEFT)
     * and value ending at x 166 (TOP|RIGHT).
     */
    private static void drawLabelRowAt(int x, int y, int labelId, String value) {
        textFont.drawString(screenGraphics, getLibraryString(labelId), x + 10, y, 20);
        textFont.drawString(screenGraphics, value, 166, y, 24);
    }

    private static void drawRow(int y, int labelId, String value) {
        drawLabelRowAt(0, y, labelId, value);
    }

    /**
     * Draws the loading bar at y, filled value / total.
     */
    private static void drawProgressBar(Graphics g, int y, int value, int total) {
        g.setClip(0, 0, 176, 204);
        g.setColor(0xFFFFFF);
        g.drawRect(27, y, 121, 7);
        if (total > 0) {
            g.fillRect(29, y + 2, 118 * Math.min(Math.max(value, 0), total) / total, 4);
        }
    }

    private static void clearKeys() {
        resetKeys(0);
    }

    private static void saveProgress() {
        persistRecord(true);
    }

    private static void saveUnlocks() {
        persistRecord(true);
    }

    // The gallery (action 12) draws the achievement sheet from /d5; preloadCredits loads it.
    private static void preloadInstructions() {
        preloadCredits();
    }

    // The collectibles pages (action 23) draw sheet 27 from /d5; preloadCredits loads it.
    private static void preloadHelp() {
        preloadCredits();
    }

    /**
     * One step, chosen by loadStage, of loading the /d5 sheets (slots 17 to 40) that the help
     * pages draw, as the game loader does: open, slots 17 to 28, slots 29 to 40, close. Slots
     * already loaded, as in a level, are kept. loadStage ends at 4.
     */
    private static void preloadCredits() {
        if (loadStage == 0) {
            openLibrary("/d5", true);
        } else if (loadStage == 3) {
            closeLibrary();
        } else {
            for (int slot = loadStage * 12 + 5; slot < loadStage * 12 + 17; slot++) {
                loadBoardSheet(slot);
            }
        }
        loadStage++;
    }

    /**
     * True when the saved state holds progress a player can continue: any cleared level, the same
     * test action 2 makes before it offers the new-game confirmation.
     */
    private static boolean hasSavedGame() {
        for (int level = 0; level < levelCompleted.length; level++) {
            if (levelCompleted[level] == 1) {
                return true;
            }
        }
        return false;
    }

    /** GloftDIT2.destroyApp's exit hook: saves the game state before the threads stop. */
    public static void checkPending() {
        persistRecord(true);
    }

    /** GloftDIT2.startApp after pauseApp: the canvas state is brought back as when it is shown again. */
    private static void resumeGame(boolean fromHide) {
        refreshOnShow();
    }

    /** Resume (35) over a paused chapter text: the text of that type (1, the outro) opens again. */
    private static void resumeGame(int mode) {
        initMode(mode);
    }

    /**
     * update's frame while a blocking popup (one startPage opened, hasPrompt) is up, in place of
     * the state update: stage and the level's clock stay where they are, so no level time passes
     * while a tip is read. Once updateDialog has closed the popup, hasPrompt ends with it.
     */
    private static void updateBlockingPopup() {
        if (!isPopupShown()) {
            hasPrompt = false;
        }
    }

    /**
     * State 0: makes the off-screen buffer the painters draw into and reads the suite's version,
     * then shows the suite's name for 20 frames before the loader (state 1) takes over.
     */
    private static void updateSplash() {
        if (stage == 0) {
            backgroundImage = Image.createImage(176, 204);
            screenGraphics = backgroundImage.getGraphics();
            String version = GloftDIT2.getInstance().getAppProperty(versionPropertyKey);
            if (version != null) {
                appVersion = version;
            }
        } else if (stage >= 20) {
            loadStep = 0;
            setState(1);
        }
    }

    private static void drawSplash(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.drawString(GloftDIT2.getInstance().getAppProperty("MIDlet-Name"), 88, 102, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * State 1: loads one part per frame (text, sounds, fonts and sheets, the saved record), then
     * sets frameCounter to -2 and asks whether to play with sound; the menu runs here until the
     * answer (actions 60 and 61) moves on to the title.
     */
    private static void updateLoading() {
        if (frameCounter == -2) {
            redrawScreen();
            return;
        }
        switch (stage) {
            case 0:
                openLibrary("/t", true);
                loadText(0, readLibraryEntry(0, false), readLibraryEntry(1, false));
                closeLibrary();
                break;
            case 1:
                loadSounds();
                break;
            case 2:
                openLibrary("/u", true);
                textFont = loadSheet(0);
                largeFont = loadSheet(2);
                hudFont = loadSheet(1);
                borderSprite = loadSheet(7);
                break;
            case 3:
                sharedSheets = new BitmapFont[41];
                for (int i = 0; i < 17; i++) {
                    sharedSheets[i] = loadSheet(11 + i);
                }
                closeLibrary();
                // The game sheets too: the endless score table (main menu item 9) draws the board
                // layer under it before any level has loaded them.
                animFrame = 0;
                do {
                    loadNextPart();
                } while (animFrame < 3);
                closeLibrary();
                break;
            case 4:
                initColorBuffer();
                // Quest levels read their score target and time limit (seconds) at their chapter (activeChapter) + 1.
                storyScoreTargets = new int[57];
                levelTimeLimits = new int[57];
                for (int i = 1; i < 57; i++) {
                    storyScoreTargets[i] = 500 + 30 * (i - 1);
                    levelTimeLimits[i] = 150;
                }
                // Cell positions on the board: one 21-pixel cell pitch per column and row.
                for (int i = 0; i < columnX.length; i++) {
                    columnX[i] = i * TILE_SIZE;
                    rowY[i] = i * TILE_SIZE;
                }
                persistRecord(false);
                break;
            default:
                frameCounter = -2;
                loadStep = 0;
                contentDirty = -1;
                resetStack();
                setMenu(soundPromptMenu, 1);
                return;
        }
        loadStep++;
    }

    /**
     * Reads sheet entry index of the open library into a new BitmapFont.
     */
    private static BitmapFont loadSheet(int index) {
        BitmapFont sheet = new BitmapFont();
        sheet.load(readLibraryEntry(index, false), 0);
        return sheet;
    }

    /**
     * Loads board sheet slot (17 to 40) from entry slot - 17 of the open /d5 library unless it
     * is already loaded, as step 8 of the game loader does.
     */
    private static void loadBoardSheet(int slot) {
        if (sharedSheets[slot] == null) {
            sharedSheets[slot] = loadSheet(slot - 17);
            if (stateFlags[slot]) {
                for (int i = 0; i < sharedSheets[slot].paletteCount; i++) {
                    sharedSheets[slot].preparePalette(i, 0, -1, -1);
                }
                sharedSheets[slot].finishLoading();
            }
        }
    }

    private static void drawLoading(Graphics g) {
        if (frameCounter == -2) {
            drawCurrentScreen(g);
            return;
        }
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        drawProgressBar(g, 164, loadStep, 5);
    }

    private static void updateWaitScreen() {
    }

    /**
     * State 24, after a chapter's intro text: the level loader (state 21) has read only the
     * chapter sheets, so the board sheets follow here, one part per frame through loadNextPart
     * (animFrame counts the parts and drives the bar drawSummary draws), and then the chapter's
     * first level starts in state 4, as at the end of the game loader (state 41).
     */
    private static void updateLevelSummary() {
        if (animFrame < 3) {
            loadNextPart();
            frameCounter = animFrame;
            return;
        }
        closeLibrary();
        startQuestLevel();
        startLevel();
        dirtyMenu = false;
        setState(4);
        contentDirty = -1;
        drawDirty = -1;
    }

    /**
     * A story level is the quest layout of /d9 (mode 8) for the level chosen in the level select
     * (levelPicked), else for the next level to clear. Its chapter is the map's area: activeChapter
     * picks the chapter's texts and the level's score target and time limit, and the area's seven
     * levels are the ones recordLevelResult counts for the chapter's end; currentLevel, the
     * chapter whose sheets and name the loaders use, follows it. The loaders call it first, before
     * the chapter's sheets load, and stop when it answers false: no level is left to play.
     */
    private static boolean startQuestLevel() {
        if (!levelPicked) {
            stageIndex = 0;
            while (stageIndex < 55 && levelCompleted[stageIndex] == 1) {
                stageIndex++;
            }
            if (levelCompleted[stageIndex] == 1) {
                // Every level is cleared: the story ends with the ending text (type 4), whose end
                // opens the credits; leaving them with the game won goes back to the main menu.
                isWon = true;
                initMode(4);
                return false;
            }
        }
        levelPicked = false;
        gameType = 8;
        // The goal box's "Stage" number: the level within its chapter, as startNextLevel sets it.
        levelNumber = stageIndex % 7;
        nextLevelNumber = stageIndex + 1;
        // read first, as startNextLevel does: a puzzle level (first cell 35) turns gameType to 4.
        // The origin is zeroed first, as there, so after a puzzle's smaller board parseLevel
        // places the items at the 8x8 board's origin (its fallback 4, 25).
        boardOriginX = 0;
        boardOriginY = 0;
        loadLevel();
        selectedArea = stageIndex / 7;
        activeChapter = selectedArea;
        currentLevel = selectedArea;
        areaFirstLevel = selectedArea * 7;
        areaEndLevel = areaFirstLevel + 7;
        return true;
    }

    private static void drawLevelLoading(Graphics g) {
    }

    private static void drawStory(Graphics g) {
    }

    private static void showStory(boolean on) {
    }

    private static void prepareGame() {
    }

    /**
     * Action 42 (reset saved data): puts progress, awards and the score table back to the state a
     * missing record gives; the caller saves it.
     */
    private static void resetSavedData() {
        resetGameState();
    }

    /**
     * Leaves the level being played (quit, give up): its sounds stop, its actors and effects are
     * dropped and the screen stack of the level and its menus is emptied; the callers then open
     * the main menu, or push it under the map loader.
     */
    private static void endLevel() {
        releaseSound();
        clearActors();
        clearEffects();
        resetStack();
    }

    /**
     * Quit to the main menu: the layout state of the level left (items, push and chain tiles,
     * countdowns) is cleared and the board has no cells, so the score table's board layer draws
     * none of them; the next level sets its own size.
     */
    private static void clearBoard() {
        resetBoardState();
        boardWidth = 0;
        boardHeight = 0;
    }

    /**
     * Frees the level's chapter sheets (sprites, from /c1../c8) before the front end or the promo
     * screen; the level loaders (states 21 and 41) load them anew.
     */
    private static void releaseGame() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
        }
        System.gc();
    }

    private static void finishLevel() {
    }

    /**
     * Retry and restart: drops the score held back at time-up (pressCount), so the next time-up
     * takes the new run's score.
     */
    private static void resetScore() {
        pressCount = 0;
        isRestoring = false;
    }

    /**
     * Starts the level again from its drop-in (actions 54 and 57, and the endless loader): the
     * actors, effects and keys of the last run are dropped and startLevel builds the board for
     * gameType anew.
     */
    private static void resetLevel() {
        clearActors();
        clearEffects();
        resetKeys(0);
        startLevel();
        contentDirty = -1;
        drawDirty = -1;
    }

    /**
     * A one-page notice over the board with library text textId (mode 0's retry repeats its
     * goal, text 14); a key closes it.
     */
    private static void showNotice(int textId) {
        startPage(1);
        setSubtitle(getLibraryString(textId));
        measureMenu();
        setListOffset(28);
        setPanelLayout(5, 5);
    }

    /**
     * Giving up an endless run (action 58 in mode 7): the dated score table comes back with the
     * run's score held, as a finished results screen opens it.
     */
    private static void startEnding() {
        dirtyMenu = true;
        beginScoreScreen(true);
    }

    private static void drawMenuLabels() {
    }

    /**
     * Step 0 of the map loader (state 23). The map screens draw the title frame of the chapter
     * sheet (drawScreenBorder), so when no level has loaded the chapter sheets yet, or a quit level
     * released them (releaseGame), that sheet of the furthest area reached (the one enterAreaSelect
     * opens on) is read first. Then the start-up library /u is opened, and stays open on the map:
     * the arrow (entry 4), the area icons (6) and the level pictures (10) come from it.
     */
    private static void beginLoading() {
        if (sprites == null || sprites[2] == null) {
            sprites = new BitmapFont[3];
            openLibrary("/c" + ((progressPoints - 1) / 7 + 1), false);
            sprites[2] = new BitmapFont();
            sprites[2].load(readLibraryEntry(2, false), 0);
        }
        openLibrary("/u", false);
    }

    /**
     * Called before the map loads its sheets. Both callers pass an empty text, and the loader's
     * own screen (state 23) already shows the progress, so there is nothing to draw.
     */
    private static void showLoading(String text, boolean show) {
    }

    /**
     * After the map's own sheets: the shared sheets the map and level screens draw with,
     * sharedSheets[0..16] (entries 11 to 27 of the open start-up library /u), when one is missing.
     */
    private static void loadCommonSprites() {
        for (int i = 0; i < 17; i++) {
            if (sharedSheets[i] == null) {
                sharedSheets[i] = loadSheet(11 + i);
            }
        }
    }

    /** Back from the level select (42) to the area map (15). */
    private static void leaveLevelSelect() {
        setState(15);
    }

    /** The area map shows the area of activeChapter. */
    private static void initAreaMap() {
        selectedArea = activeChapter;
    }

    /**
     * Leaving the area map for the main menu: closes the start-up library the map kept open and
     * gives sheet 13 back the palette enterAreaSelect changed.
     */
    private static void leaveAreaMap() {
        closeLibrary();
        sharedSheets[13].setPalette(0);
    }

    /** Puts the map marker on the map position. */
    private static void resetMapAnimation() {
        markerX = mapX;
        markerY = mapY;
    }

    /**
     * One part of loading the board sheets, counted by animFrame up to 3: 0 opens /d5, 1 loads one
     * missing sheet of sharedSheets[17..40] per call (entry spriteLoadIndex, as step 8 of the game
     * loader does) until all 24 are done, 2 loads cellImage from /d12. The caller closes the
     * library.
     */
    private static void loadNextPart() {
        switch (animFrame) {
            case 0:
                openLibrary("/d5", true);
                spriteLoadIndex = 0;
                animFrame++;
                break;
            case 1:
                if (spriteLoadIndex < 24) {
                    loadBoardSheet(17 + spriteLoadIndex);
                    spriteLoadIndex++;
                } else {
                    animFrame++;
                }
                break;
            case 2:
                openLibrary("/d12", true);
                if (cellImage == null) {
                    cellImage = new BitmapFont();
                    cellImage.load(readLibraryEntry(0, false), 0);
                    for (int i = 0; i < cellImage.paletteCount; i++) {
                        cellImage.preparePalette(i, 0, -1, -1);
                    }
                    cellImage.finishLoading();
                }
                animFrame++;
                break;
            default:
                break;
        }
    }

    /**
     * Ends the endless loader's sheet load (subState 4): the loaded chapter's music starts, as the
     * level loader's story path (subState 0) starts it: sound 4 + loadLevelIndex, and 4 for the eighth.
     */
    private static void finishLoading() {
        if (loadLevelIndex == 7) {
            configureSound(4, 1, 2);
        } else {
            configureSound(4 + loadLevelIndex, 1, 2);
        }
    }

    /**
     * The level loader's quick start (subState 4) before startLevel: the board is shown and
     * runs (dirtyMenu cleared, as the game loader leaves it) and the whole screen is drawn anew.
     */
    private static void setupLevel() {
        dirtyMenu = false;
        contentDirty = -1;
        drawDirty = -1;
    }

    /**
     * After the chapter music starts, opens the chapter's story text: 0 the intro when a chapter's
     * levels are loaded (state 21), 1 the outro after its last level's results.
     */
    private static void initMode(int mode) {
        showTextScreen(mode);
    }

    private static void showMainMenuBoard() {
    }

    private static void setCursorFont(BitmapFont font) {
    }

    private static void updateProgress() {
    }

    private static void resumeAfterText() {
    }

    /**
     * Ends a chapter after its outro when no award or reward notice is due: the chapter-complete
     * screen (state 7, drawScreen), whose 5 goes on through finishLevelResult. After the last
     * level the story ends as the award notice's exit ends it, with the ending text (type 4).
     */
    private static void finishChapter() {
        if (levelCompleted[levelCompleted.length - 1] == 1) {
            releaseSound();
            persistRecord(true);
            clearActors();
            isWon = true;
            initMode(4);
            return;
        }
        setState(7);
    }
}
