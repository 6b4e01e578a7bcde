/*
 * Runs a game canvas whose state is all static: it resets game or play progress, loads a level one
 * stage per call, reads packed resource libraries, loads and starts sounds, turns key events into
 * bit masks that are latched once per frame, and formats numbers and times for display. All
 * resource reads go through one open library (openLibrary, getLibraryData, closeLibrary). Opening
 * a second library discards the first, so loadLevelStep and loadSounds each open, read and close
 * in turn. The key callbacks only gather bits, and updateKeys must run once per frame to turn them
 * into held and newly pressed keys.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Every field is static, so all methods share one game state no matter which canvas object
 * receives the key events.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] palette;

    public static final int[] TILE_Y;
    public static final int[] TILE_FLAGS;
    /**
     * Set by storeKeyCode to the keyToCode value of the last press, but only while hintCount2 is
     * 10.
     */
    public static int lastKeyCode;
    public static int stage;

    /**
     * When this equals 10, keyPressed stores a translated code in lastKeyCode instead of adding to
     * the key masks.
     */
    public static int hintCount2;

    public static boolean hardMode;

    public static byte difficulty;

    public static boolean exitRequested2;

    public static int[] cellCols;

    public static int[] cellMarks;

    public static int[] rowOffsets;

    public static int[] colOffsets;

    public static int[] aboutMenu;

    public static int[] cellHeights;

    public static int[] cellXs;

    public static int[] cellDepth;

    public static int[] animFrames;

    public static int[] animTimers;

    public static int pageStep;

    public static int gameMode;

    public static short fontSize;

    public static int pauseTimer;

    public static int frameCounter;

    public static int animFrame;

    public static int flagBits;

    public static AnimatedSprite activeSprite;

    public static int cursorX3;

    public static byte earnedStars;

    public static byte[] keyBytes;

    public static byte[] saveData;

    public static int coinCount;

    public static int bestScore;

    public static int keyCount;

    public static byte[] angleLut;

    public static byte[] angleLimitLut;

    public static byte[] lockCodes;

    public static byte[] achievedIds;

    public static int menuState;

    public static int levelIndex2;

    public static int currentLevel;

    public static int bonusCount;

    public static int bonusTotal2;

    public static int comboCount;

    public static int bonusPoints;

    public static int distanceTravelled;

    public static boolean gameWon;

    public static int boardOffsetX2;

    public static int ballCount;

    public static int lastCellIndex;

    public static int moveCount;

    public static boolean hasAudio;

    public static int pendingMenuItem;

    public static int cursorFrame;

	public static int boardTurn;

    public static int boardPhase;

    public static int animRow;

	public static int bgState;

    public static int gameMode2;

    public static int pauseTimer2;

    public static int breakCount;

    public static int fadeLevel;

    public static int fadeTimer;

    public static String titleText;

    public static int chapter;

    public static boolean canInput;

    public static int[] rankScores;

    public static int[] armorStats;

    public static int[] itemStats;

    public static boolean autoPlay;

    public static short[] iconData;

	public static byte[] historyA;

	public static int flagIndexA;

    public static byte[] flagsB;

    public static int flagIndexB;

    public static byte[] flagsC;

    public static int flagIndexC;

    public static byte[] flagsD;

    public static int flagIndexD;

    public static byte[] flagsE;

    public static int flagIndexE;

	public static byte[] historyF;

    public static int progressF;

    public static int[] playerIds;

    public static int elapsedSec;

    public static int checkCode;

    public static int bestCombo;

    public static int bestStreak;

    public static int failedSwaps;

    public static int bonusCount2;

    public static int labelH;

	public static int labelI;

    public static int pendingItems;

    public static int bestChain;

    public static int chainCounter;

    public static int labelM;

    public static int fourGroupCount;

    public static int fiveGroupCount;

    public static int headerByte;

    public static int countA;

    public static int bestScore3;

    public static int bestPercent;

    public static int pendingMode;

	public static BitmapFont activeMenu;

    public static byte[] boardSaved;

    public static int currentLevel2;

    public static String countdownText;

    public static String[] labelTexts;

    public static AnimatedSprite[] actors;

    public static int flagsA;

    public static int flagsB2;

    public static boolean musicFlagA;

    public static boolean firstPlay;

    public static Random random;

    public static BitmapFont[] sprites;

    /**
     * Resource path picked in loading stage 1 from iconIndex. It keeps the previous path when
     * iconIndex is outside 0 to 7.
     */
    private static String levelPath;

    /**
     * Copy of currentLevel taken in loading stage 0, so the later stages all use the same level
     * even if currentLevel changes between calls.
     */
    private static int iconIndex;

    /**
     * Picks the work done by loading stage 7. Only setSubState writes it.
     */
    private static int subState;

	/**
	 * Width of sprite 1's bounds in whole units, measured in loading stage 3. bossY holds the
	 * height, and both keep their old values when that stage skips the sprite.
	 */
	private static int bossX;

    private static int bossY;

    /**
     * When true, playSound passes every request on. When false, only sound 30 can play, and only
     * if bossSfxAllowed is set.
     */
    public static boolean gridFlagA;

    public static boolean bossSfxAllowed;

    /**
     * Returned by getCurrentSound, but only while the current player is started.
     */
    public static int soundPosition;

    /**
     * One in-memory stream per sound entry, built by loadSounds over the arrays the library
     * cached.
     */
    public static ByteArrayInputStream[] soundStreams;

    public static Player currentPlayer;

    /**
     * 2 for entries whose data begins with 'M' and 1 for all others.
     */
    public static int[] soundTypes;

	/**
	 * Set to 1 for each entry whose stream was built. An entry that fails keeps its previous
	 * value.
	 */
	public static int[] soundLoaded;

    /**
     * Per-sound value written by loadSounds (3, with 4 for sound 3 and 5 for sound 2) and later by
     * setSoundFlag.
     */
    public static int[] soundFlags;

    /**
     * Frames left during which presses and repeats are ignored. updateKeys lowers it by one each
     * frame.
     */
    public static int inputLock;

    /**
     * Bit mask of the keys now held, rebuilt by updateKeys.
     */
    public static int flagBits2;

    /**
     * Keys that became held in this frame: bits held now that were not held in keysPrevHeld.
     */
    public static int keyState;

    public static int keysPrevHeld;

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
     * Ring buffer of the last 32 press masks. dragStartX is the next slot to write and dragStartY
     * the number of slots filled, capped at 32.
     */
    public static int[] keyBuffer;

    public static int dragStartX;

    public static int dragStartY;

    /**
     * Counts repeat events, including those dropped by inputLock. Nothing shown resets it.
     */
    public static int dragDistance;

    /**
     * Text bytes per pack index. getPackString reads only packs 0 and 1.
     */
    public static byte[][] libraryData;

    /**
     * For each pack, the position just past each string's zero terminator.
     */
    public static short[][] libraryOffsets;

    /**
     * Path of the open library, or null after closeLibrary. getLibraryData reopens this path when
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

    public static final int[] colorPalette;

    /**
     * 1760 ints all set to one color. colorIndex records that color so a refill with the same
     * color is skipped.
     */
    public static int[] colorBuffer;

    public static int colorIndex;

    public static short[] angleCurve;

    /**
     * Output of writeDigits. formatNumber decodes its first bytes as ISO 8859-1.
     */
    public static byte[] digitBuffer;

    /**
     * Glyph byte for each digit value, indexed by value % radix.
     */
    public static final byte[] digitChars;


    /**
     * Group separator glyph, indexed by pauseTimer.
     */
    public static final byte[] separatorChars;

    public static boolean cheatEnabled;

	public static int[][] bullets;

    public static int lastKeyPressed;

    public static int[] colorTable;

    /**
     * Returns everything to a new-game state. It clears the counters, the 15-byte history arrays
     * (each paired with an index reset to -1), the stat arrays and the lookup tables, then
     * rebuilds the default score table and enters state 0. menuState ends at 0 and saveData ends
     * all zero, because the later assignment and clearing loop overwrite the earlier values.
     */
    private static void resetGameState() {
        for (int i = 0; i < 6; i++) {
            playerIds[i] = 0;
        }
        gameWon = false;
        lastKeyPressed = 0;
        elapsedSec = 0;
        checkCode = 0;
        bestCombo = 0;
        bestStreak = 0;
        failedSwaps = 0;
        bonusCount2 = 0;
        labelH = 0;
        labelI = 0;
        pendingItems = 0;
        bestScore3 = 0;
        bestChain = 0;
        chainCounter = 0;
        labelM = 0;
        fourGroupCount = 0;
        fiveGroupCount = 0;
        headerByte = 0;
        countA = 0;
        coinCount = 0;
        bestScore = 0;
        flagsA = 0;
        flagsB2 = 0;
        chapter = 0;
        keyCount = 0;
        bonusCount = 0;
        bonusTotal2 = 0;
        comboCount = 0;
        bonusPoints = 0;
        distanceTravelled = 0;
        levelIndex2 = 0;
        ballCount = 0;
        lastCellIndex = 7;
        boardOffsetX2 = 0;
        currentLevel = 0;
        boardOffsetX2 = 0;
        difficulty = 0;
        bgState = 1;
        bestPercent = 0;
        pendingMode = -1;
        earnedStars = 0;
        flagIndexA = -1;
        historyA = new byte[15];
        for (int i = 0; i < 15; i++) {
            historyA[i] = 0;
        }
        for (int i = 0; i < lockCodes.length; i++) {
            lockCodes[i] = 0;
        }
        for (int i = 0; i < achievedIds.length; i++) {
            achievedIds[i] = 0;
        }
        flagIndexB = -1;
        flagsB = new byte[15];
        for (int i = 0; i < 15; i++) {
            flagsB[i] = 0;
        }
        flagIndexC = -1;
        flagsC = new byte[15];
        for (int i = 0; i < 15; i++) {
            flagsC[i] = 0;
        }
        flagIndexD = -1;
        flagsD = new byte[15];
        for (int i = 0; i < 15; i++) {
            flagsD[i] = 0;
        }
        flagIndexE = -1;
        flagsE = new byte[15];
        for (int i = 0; i < 15; i++) {
            flagsE[i] = 0;
        }
        currentLevel2 = -1;
        boardSaved = new byte[15];
        for (int i = 0; i < 15; i++) {
            boardSaved[i] = 0;
        }
        for (int i = 0; i < rankScores.length; i++) {
            rankScores[i] = 0;
        }
        for (int i = 0; i < armorStats.length; i++) {
            armorStats[i] = 0;
        }
        for (int i = 0; i < itemStats.length; i++) {
            itemStats[i] = 0;
        }
        progressF = -1;
        historyF = new byte[15];
        for (int i = 0; i < 15; i++) {
            historyF[i] = 0;
        }
        menuState = 4;
        saveData[0] = 1;
        autoPlay = false;
        musicFlagA = true;
        firstPlay = true;
        flagBits = 0;
        menuState = 0;
        // Only the first 56 entries of each angle table and the first 8 of keyBytes are reset, so
        // these loops need arrays at least that long.
        for (int i = 0; i < 56; i++) {
            angleLut[i] = 0;
            angleLimitLut[i] = 0;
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
        for (int i = 0; i < colorTable.length; i++) {
            colorTable[i] = 0;
        }
        // Example: with 3 entries and today's day number D, the calls are addScore(D, 5000),
        // addScore(D - 1, 4000) and addScore(D - 2, 3000).
        for (int i = 0; i < colorTable.length; i++) {
            addScore(day, score);
            day--;
            score -= 1000;
        }
        changeState((byte) 0);
    }

    /**
     * Resets only what is needed to start play again. Scores, counters, history arrays and the
     * score table are kept. Unlike resetGameState, it sets gameMode and pageStep to 1 and does not
     * change state.
     */
    private static void resetPlayState() {
        gameWon = false;
        boardOffsetX2 = 0;
        currentLevel = 0;
        boardOffsetX2 = 0;
        difficulty = 0;
        for (int i = 0; i < 6; i++) {
            playerIds[i] = 0;
        }
        bgState = 1;
        menuState = 4;
        chapter = 0;
        saveData[0] = 1;
        autoPlay = false;
        musicFlagA = true;
        firstPlay = true;
        gameMode = 1;
        pageStep = 1;
        flagBits = 0;
        menuState = 0;
        for (int i = 0; i < 56; i++) {
            angleLut[i] = 0;
            angleLimitLut[i] = 0;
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
                // Stage 0 frees the previous level's resources, fixes the level in iconIndex and
                // allocates three empty sprite slots.
                freeResources();
                freeImages();
                iconIndex = currentLevel;
                sprites = null;
                System.gc();
                sprites = new BitmapFont[3];
                break;
            case 1:
                {
                    // iconIndex 0 to 7 picks /c1 to /c8; for example, level 2 opens /c3. Any other
                    // value reuses the old levelPath.
                    switch (iconIndex) {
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
                    // Opened without caching, so each later getLibraryData call reads its entry
                    // again from the resource.
                    openLibrary(levelPath, false);
                    break;
                }
            case 2:
                // Sprites 0 and 2 come from entries 0 and 2 of the level library opened in stage
                // 1.
                sprites[0] = new BitmapFont();
                sprites[0].load(getLibraryData(0, false), 0);
                if (sprites != null) {
                    sprites[2] = null;
                }
                sprites[2] = new BitmapFont();
                sprites[2].load(getLibraryData(2, false), 0);
                break;
            case 3:
                // Sprite 1 is loaded and measured only when hasAudio is set.
                if (hasAudio) {
                    sprites[1] = new BitmapFont();
                    sprites[1].load(getLibraryData(1, false), 0);
                    int[] bounds = new int[4];
                    sprites[1].getBounds(bounds, 0, 0, 0, 0, 0, 0);
                    int[] bounds2 = new int[4];
                    sprites[1].getBounds(bounds2, 0, 0, 0, 0, 0, 0);
                    // bounds are in 8.8 fixed point
                    bossX = bounds2[2] - bounds2[0] >> 8;
                    bossY = bounds2[3] - bounds2[1] >> 8;
                    if (iconIndex == 7) {}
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
                        // When canInput is set, no music starts and cheatEnabled is set instead.
                        // Otherwise levels 0 to 6 play sound 4 + level (4 to 10) once with flag 2,
                        // and level 7 reuses sound 4.
                        if (canInput) {
                            cheatEnabled = true;
                        } else if (iconIndex == 7) {
                            playSoundWithFlag(4, 1, 2);
                        } else {
                            playSoundWithFlag(4 + iconIndex, 1, 2);
                        }
                        initMode(0);
                        frameCounter++;
                        return;
                    case 2:
                        initLevel();
                        changeState(4);
                        frameCounter++;
                        return;
                    case 4:
                        // Drops the menu font before the level is built, so the gc that follows
                        // can reclaim it.
                        if (activeMenu != null) {
                            activeMenu = null;
                            System.gc();
                        }
                        if (gameMode2 == 7) {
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
                        changeState(4);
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
        paintScreen(graphics, 7);
    }

    /**
     * Loads 30 entries from /sd with every entry cached at open time, so getLibraryData returns
     * the cached array without another resource read. The streams still point to those arrays
     * after closeLibrary drops the cache. An entry that fails is reported and skipped, and its
     * stream stays null.
     */
    private static void loadSounds() {
        openLibrary("/sd", true);
        soundStreams = new ByteArrayInputStream[30];
        for (int i = 0; i < 30; i++) {
            soundFlags[i] = 3;
            if (i == 3) {
                soundFlags[i] = 4;
            } else if (i == 2) {
                soundFlags[i] = 5;
            }
            try {
                byte[] data;
                // data starting with 'M' is a MIDI file
                if ((data = getLibraryData(i, false))[0] == 77) {
                    soundTypes[i] = 2;
                } else {
                    soundTypes[i] = 1;
                }
                soundStreams[i] = new ByteArrayInputStream(data);
                soundLoaded[i] = 1;
            } catch (Exception e) {
                ErrorLog.report(e, new StringBuffer().append("LoadSound(").append(i).append(")").toString());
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
                // 400 is Player.STARTED
                if (currentPlayer.getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                ErrorLog.report(e, "IsSoundPlaying()");
                return false;
            }
        }
        return false;
    }

    /**
     * Gives soundPosition only while the player is started, and -2 otherwise.
     */
    public static int getCurrentSound() {
        if (isSoundPlaying()) {
            return soundPosition;
        }
        return -2;
    }

    /**
     * Accepts sound numbers 0 to 30 inclusive and ignores all others.
     */
    private static void setSoundFlag(int sound, int flag) {
        if (sound >= 0 && sound <= 30) {
            soundFlags[sound] = flag;
            return;
        }
    }

    private static void playSoundOnce(int sound) {
        playSound(sound, 1);
    }

    /**
     * Hands the sound number and loop count to the start call. With gridFlagA false, every sound
     * except 30 is dropped.
     */
    private static void playSound(int sound, int loops) {
        if (gridFlagA) {
            GloftDIT2.startSound(sound, loops);
            return;
        }
        if (bossSfxAllowed && sound == 30) {
            GloftDIT2.startSound(sound, loops);
        }
    }

    private static void playSoundWithFlag(int sound, int loops, int flag) {
        setSoundFlag(sound, flag);
        playSound(sound, loops);
    }

    private static void stopCurrentSound() {
        GloftDIT2.stopSound();
    }

    /**
     * Clears held, pressed and pending key bits and blocks input for lock frames, which updateKeys
     * counts down. The press ring keeps its contents, but its write index and count go back to 0.
     */
    private static void resetKeys(int lock) {
        inputLock = lock;
        flagBits2 = 0;
        keyState = 0;
        keysPrevHeld = 0;
        keysAccum = 0;
        keysReleasedAccum = 0;
        dragStartX = 0;
        dragStartY = 0;
    }

    /**
     * Only ORs bits into keysAccum and the press ring; updateKeys turns them into key state.
     */
    public final void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        if (hintCount2 == 10) {
            storeKeyCode(keyCode);
            return;
        }
        int mask = keyToMask(keyCode);
        keysAccum |= mask;
        // ring buffer of the last 32 key presses
        keyBuffer[dragStartX] = mask;
        // Example: after slot 31 the index wraps through & 0x1f to 0 and overwrites the oldest
        // entry.
        dragStartX = dragStartX + 1 & 0x1f;
        if (dragStartY < 32) {
            dragStartY++;
        }
    }

    public final void keyRepeated(int keyCode) {
        // Counted before the lock check, so repeats during inputLock still add to it.
        dragDistance++;
        if (inputLock > 0) {
            return;
        }
        keysAccum |= keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releases are recorded even during inputLock, so a key held through the lock is still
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
        lastKeyCode = keyToCode(keyCode);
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
        if (inputLock > 0) {
            inputLock--;
        }
        // Releases are applied before new presses, so a key released and pressed again in the same
        // frame stays held.
        flagBits2 &= ~keysReleasedAccum;
        flagBits2 |= keysAccum;
        keysReleasedAccum &= keysAccum;
        keysAccum = 0;
        // Edge detection against the previous frame's held mask gives one frame of keyState per
        // press.
        keyState = flagBits2 & ~keysPrevHeld;
        keysPrevHeld = flagBits2;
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
    public static String getString(int index) {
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
                        in.read(libraryCache[i]);
                    }
                }
            }
            in.close();
            System.gc();
            return true;
        } catch (Exception e) {
            ErrorLog.report(e, new StringBuffer().append("Lib_Open(").append(path).append(")").toString());
            return false;
        }
    }

    private static void closeLibrary() {
        libraryPath = null;
        libraryEntryOffsets = null;
        libraryCache = (byte[][]) null;
        libraryCount = 0;
        System.gc();
    }

    /**
     * An entry's size is the gap to the next offset. An index out of range or a zero size gives
     * null. Cached entries come back as the shared array unless copy is set. Uncached entries are
     * read fresh on every call, so copy changes nothing for them.
     */
    private static byte[] getLibraryData(int index, boolean copy) {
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
                InputStream in;
                // skip the header: entry count and one offset per entry
                (in = "a".getClass().getResourceAsStream(libraryPath)).skip(2 + 4 * libraryCount + libraryEntryOffsets[index]);
                data = new byte[size];
                in.read(data);
                in.close();
            } catch (Exception e) {
                ErrorLog.report(e, new StringBuffer().append("Lib[").append(libraryPath).append("]->GetData(").append(index).append(", ")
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
        byte[] data = getLibraryData(9, false);
        angleCurve = new short[181];
        for (int i = 0; i < 181; i++) {
            angleCurve[i] = readShort(data, i << 1);
        }
    }

    /**
     * Renders the value through writeDigits, so it uses digitChars and the separator picked by
     * pauseTimer. An encoding failure gives an empty string.
     */
    private static String formatNumber(int value) {
        String text = "";
        try {
            text = new String(digitBuffer, 0, writeDigits(value, 10, -1), "iso8859-1");
        } catch (Exception e) {}
        return new StringBuffer().append(text).append("").toString();
    }

    /**
     * pauseTimer also picks the separator glyph in writeDigits. Value 2 puts a space before the
     * colon.
     */
    private static String colonText() {
        if (pauseTimer == 2) {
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
        // exactly that many digits, padded with digitChars[0] and without separators.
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
        // When the separator glyph is 125 and pauseTimer is 2 or 4, four-digit numbers are written
        // without grouping.
        if (separatorChars[pauseTimer] == 125 && digits == 4 && (pauseTimer == 4 || pauseTimer == 2)) {
            separators = 0;
        }
        int separatorsLeft = separators;
        int position = digits;
        // Fills from the right: each digit goes to position - 1 + separatorsLeft, and after every
        // third digit a separator goes just to its left. Example 1234567 (7 digits, 2 separators):
        // 7, 6 and 5 land at 8, 7 and 6, a separator at 5, then 4, 3 and 2 at 4, 3 and 2, a
        // separator at 1, and 1 at 0, for 9 bytes.
        while (position != 0) {
            digitBuffer[position - 1 + separatorsLeft] = digitChars[value % radix];
            if ((digits - position + 1) % 3 == 0 && position > 1 && separatorsLeft > 0) {
                separatorsLeft--;
                digitBuffer[position - 1 + separatorsLeft] = separatorChars[pauseTimer];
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
    private static String formatThousands(int value) {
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

}
