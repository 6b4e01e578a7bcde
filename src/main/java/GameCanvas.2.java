/*
 * Holds the game's full-screen canvas and the large body of static state that every screen shares:
 * colour tables, menu item lists, board and cell arrays, particle and effect pools, statistics,
 * sound and save settings. The static initializer fills every table before any instance exists, so
 * code reading these fields always sees the defaults set here. The constructor publishes the
 * canvas, makes it current on the display, switches to full screen and starts a thread that runs
 * this object. When the platform hides the canvas, hideNotify goes through pauseGame. When the
 * canvas is shown again, showNotify calls CheckState, which uses getScreen, animTimers and other
 * shared fields to pick a sound setup and a cursor position, and then requests a repaint.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Six packed colour ints set in the static block. The array reference is final, but its
     * elements can still be overwritten.
     */
    public static final int[] accentColors;
    public static final int[] paletteColors;
    /**
     * Ten entries, the same length as slotVisible, so an index that is valid in one is valid in
     * the other.
     */
    public static final byte[] slotOrder;
    public static final boolean[] slotVisible;
    /**
     * Five ascending values that start at 0.
     */
    public static final int[] scoreSteps;
    public static final int[] altFlags;
    public static int optionLevel;
    public static int frameDelay;
    public static int frameTick;
    /**
     * -2 means no pending value. On screen 22, CheckState consumes the value and sets it back to
     * -2.
     */
    public static int frameCounter2;
    public static boolean paused;
    public static int selectedIndex;
    public static boolean isLoading;
    public static boolean needsRedraw;
    public static boolean keyLocked;
    public static boolean gameOver;
    public static boolean levelComplete;
    public static byte loadStep;
    public static boolean showHint;
    public static boolean timerRunning;
    public static boolean bonusActive;
    public static int scrollOffset;
    public static int[] hiScores;
    /**
     * These int lists are compared with animTimers by reference (==) in CheckState, not by
     * content. A copy with identical entries would therefore not match any test there.
     */
    public static int[] mainMenuItems;
    public static int[] confirmItems;
    public static int[] playerXs;
    public static int[] playerYs;
    public static int[] optionItems;
    public static int[] pauseItems;
    public static int[] pauseItemsShort;
    public static int[] bulletYs;
    public static int[] bulletTypes;
    public static int[] ingameItems;
    public static int[] soundItems;
    public static int[] particleLife;
    public static int[] effectX;
    public static int[] paintMessage;
    public static int[] paintIntro;
    public static int[] dropColumns;
    public static int[] bonusItems;
    public static int[] animSpeeds;
    public static int[] frameHeight;
    public static int[] animFrames;
    /**
     * Fixed 20-byte buffer. inputLength starts at 0.
     */
    public static byte[] inputBuffer;
    public static byte inputLength;
    public static int keyCode;
    public static int delayTimer;
    /**
     * slotValues, slotTables and slotCounts all have eight entries.
     */
    public static int[] slotValues;
    public static int[][] slotTables;
    public static int[] slotCounts;
    /**
     * -1 is the starting value, as it is for selectedIndex and lastKey.
     */
    public static int pendingState;
    public static int leftSoftLabel;
    public static int rightSoftLabel;
    public static int lastKey;
    public static int keyRepeat;
    public static boolean cheatEnabled;
    public static int cheatPage;
    public static int cheatCursor;
    public static int cheatIndex;
    public static int[][] gridSizes;
    /**
     * Boolean table filled by a literal in the static block. Entries that are not listed default
     * to false.
     */
    public static boolean[] stateFlags;
    public static short timeLeft;
    public static short timeLimit;
    public static int bonusScore;
    public static int frameCounter;
    public static int comboCount;
    public static int comboTimer;
    public static int comboScore;
    public static boolean comboActive;
    /**
     * Six single-bit masks, where index i gives 1 << i; for example, index 3 gives 8 and index 5
     * gives 32.
     */
    public static final int[] bitMasks;
    public static int rowCount;
    public static int columnCount;
    public static byte boardState;
    public static final int[] frameIds;
    public static byte[] rowBuffer;
    public static byte[] columnBuffer;
    public static int cursorX;
    public static int cursorY;
    public static int cursorIndex;
    /**
     * 56 entries. boardValues, boardBonus and boardTimers are sized from this length, so all four
     * arrays stay parallel.
     */
    public static byte[] tiles;
    public static byte[] tileStates;
    public static byte[] tileTypes;
    public static byte[] saveFlags;
    public static int matchCount;
    public static int moveCount;
    public static boolean swapping;
    public static boolean falling;
    public static int swapFrom;
    public static int swapTo;
    public static int selectedTile;
    public static int hintTile;
    public static int hintTimer;
    public static int idleTimer;
    public static boolean hintShown;
    public static byte dropStep;
    public static boolean gameWon;
    public static int winTimer;
    public static boolean shuffling;
    public static int animX;
    public static int animY;
    public static int animFrame;
    public static int animTimer;
    public static int animStep;
    public static int animDx;
    public static int animDy;
    public static int effectTimer;
    public static int effectFrame;
    public static int flashTimer;
    public static int flashColor;
    public static int shakeTimer;
    public static int shakeOffset;
    public static boolean dirtyMenu;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean soundPlaying;
    public static int[] popupX;
    public static int[] popupY;
    public static int boardWidth;
    public static int boardHeight;
    public static boolean boardReady;
    public static int specialCount;
    public static boolean specialActive;
    public static boolean specialPending;
    /**
     * The cell arrays each have 64 entries, which equals boardWidth times boardHeight at their
     * initial values of 8 and 8.
     */
    public static int[] cellX;
    public static int[] cellY;
    public static int[] cellTargetX;
    public static int[] cellTargetY;
    public static int[] cellSpeed;
    public static int[] cellTimer;
    public static byte[] cellType;
    public static byte[] cellState;
    public static byte[] cellFlags;
    public static byte[] cellFrame;
    public static int[] cellScore;
    public static byte[] cellMarks;
    public static byte[] cellLinks;
    public static byte[] cellGroups;
    public static int particleCount;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleVx;
    public static int[] particleVy;
    public static int[] particleTimer;
    public static int[] particleFrame;
    public static byte[] columnDrops;
    public static int[] popupValue;
    public static int[] popupTimer;
    public static int[] popupColor;
    public static int popupCount;
    public static int[] layoutValues;
    public static int tileKinds;
    public static int levelNumber;
    public static int[] sparkX;
    public static int[] sparkY;
    public static byte[] sparkFrame;
    public static int[] sparkTimer;
    public static byte[] sparkType;
    public static int lastMatchTile;
    public static boolean chainActive;
    public static int[] matchBuffer;
    public static boolean matchFound;
    public static int chainCount;
    public static int chainScore;
    public static boolean chainBonus;
    public static int multiplier;
    public static int difficulty;
    public static int turnCount;
    public static boolean autoPlay;
    public static boolean inputLocked;
    public static int bonusTimer;
    public static boolean hasSaveSlot;
    public static int[] boardValues;
    public static int[] boardBonus;
    public static int[] boardTimers;
    public static int revealIndex;
    public static int revealTimer;
    public static boolean revealDone;
    /**
     * In a row-major grid eight wide, adding these offsets to an index gives the cell itself, its
     * right and left neighbours, and the cells one row below and above. For index 10 that is 10,
     * 11, 9, 18 and 2. Offsets of plus or minus 1 can cross a row edge, so callers must check the
     * column.
     */
    public static final int[] neighborOffsets;
    public static boolean tutorialShown;
    public static int tutorialStep;
    public static boolean tutorialActive;
    public static boolean tutorialPaused;
    public static int tutorialTimer;
    /**
     * dirX and dirY are read in pairs: index 0 gives (1,0), 1 gives (-1,0), 2 gives (0,1) and 3
     * gives (0,-1). direction starts at 1, which selects (-1,0).
     */
    public static final int[] dirX;
    public static final int[] dirY;
    public static int direction;
    public static boolean dragging;
    public static int dragStart;
    public static int dragX;
    public static int dragY;
    public static boolean pointerDown;
    public static int pointerTimer;
    public static boolean pointerMoved;
    public static int pointerX;
    public static int pointerY;
    public static int effectSpeed;
    public static int effectRange;
    /**
     * Sets the length of every fx array once, in the static block. Changing it later does not
     * resize those arrays.
     */
    public static int maxEffects;
    public static byte[] glowType;
    public static byte[] glowFrame;
    public static byte[] glowTimer;
    public static int effectCount;

    static {
        int[] lightColors = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        int[] darkColors = {5080069, 5080069, 12125952, 11691964, 1401774, 12194048, 14123264, 2331560};
        int[] lightColorsCopy = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        // Same six values as accentColorsCopy, but only this array is kept in a field.
        accentColors = new int[]{16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        int[] zeroColors = {0, 0, 0, 0, 0, 0};
        int[] accentColorsCopy = {16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        int[] debugColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
        (new int[1])[0] = 0;
        int[] logoOffsets = {133, 47, 4, 90};
        int[] buttonXs = {48, 88, 128, 48, 88, 128};
        int[] buttonYs = {60, 70, 60, 102, 112, 102};
        // Sixteen packed colour ints.
        paletteColors = new int[]{3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827, 1817562,
                7995392, 10485760, 9453568, 13663232, 1661541, 2067874};
        int[] tileGroups = {0, 2, 1, 2, 2, 1, 3, 2};
        int[] tileRanks = {0, 2, 1, 1, 3, 3, 4, 4};
        int[] tileIndices = {0, 1, 2, 3, 4, 5, 6, 7};
        int[] tileSkins = {0, 1, 2, 1, 3, 4, 5, 6};
        int[][] gradientColors = {{2786737, 3120094, 3583480}, {14045466, 16152639, 16495727}, {2632266, 4012392, 7636145},
                {10315841, 13744016, 14468503}, {5842725, 9251892, 10962995}, {2326452, 4037849, 6273788},
                {3415376, 5777519, 9062786}, {10315841, 13744016, 14468503}};
        slotOrder = new byte[]{2, 3, 4, 0, 6, 7, 1, 0, 5, 0};
        slotVisible = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        boolean[] slotVisibleCopy = {true, true, true, true, false, true, true, false, true, false};
        boolean[] tileShiny = {true, true, true, false, true, false, true, true};
        scoreSteps = new int[]{0, 40, 60, 80, 120};
        altFlags = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
        optionLevel = 3;
        frameDelay = 51;
        frameTick = 0;
        frameCounter2 = -2;
        paused = false;
        selectedIndex = -1;
        isLoading = false;
        needsRedraw = false;
        keyLocked = false;
        gameOver = false;
        levelComplete = false;
        loadStep = 0;
        showHint = false;
        timerRunning = false;
        bonusActive = false;
        scrollOffset = 0;
        // Each of these menu lists is a separate array object. CheckState tells screens apart by
        // which object animTimers points at. For example, hiScores and mainMenuItems hold nearly
        // the same entries, but only hiScores is in CheckState's sound test.
        hiScores = new int[]{0, 1, 2, 9, 72, 387, 6, 33, 8, 71, 65};
        mainMenuItems = new int[]{0, 1, 2, 9, 387, 6, 33, 8, 71, 65};
        confirmItems = new int[]{3, 9, 64, 65};
        playerXs = new int[]{5, 12, 23, 64, 65};
        playerYs = new int[]{6, 26, 28, 30, 397, 5, 25, 7, 64, 65};
        optionItems = new int[]{6, 26, 28, 30, 397, 64, 65};
        pauseItems = new int[]{71, 35, 34, 395, 33, 36, 0, 8, 71, 65};
        pauseItemsShort = new int[]{71, 35, 395, 33, 0, 8, 71, 65};
        bulletYs = new int[]{71, 71};
        bulletTypes = new int[]{71, 71, 71};
        ingameItems = new int[]{71, 36, 405, 0, 71, 65};
        soundItems = new int[]{34, 64, 71};
        particleLife = new int[]{25, 42, 43, 71, 65};
        effectX = new int[]{59, 60, 61, 71, 65};
        paintMessage = new int[]{0, 45, 46, 71, 65};
        paintIntro = new int[]{3, 51, 52, 64, 65};
        dropColumns = new int[]{2, 48, 49, 71, 65};
        bonusItems = new int[]{373, 45, 71, 71};
        animSpeeds = new int[]{8, 39, 40, 71, 65};
        frameHeight = new int[]{53, 54, 55, 71, 65};
        animFrames = new int[]{77, 57, 58, 71, 71};
        inputBuffer = new byte[20];
        inputLength = 0;
        keyCode = 0;
        delayTimer = 0;
        slotValues = new int[8];
        slotTables = new int[8][];
        slotCounts = new int[8];
        pendingState = -1;
        leftSoftLabel = 71;
        rightSoftLabel = 71;
        lastKey = -1;
        keyRepeat = 0;
        cheatEnabled = false;
        String[] cheatNames = {"Decrease Time", "Quick Win", "Add Score", "Shuffle Table", "Unlock Level",
                "Unlock Collectibles", "Unlock Achievements"};
        int[][] cheatCodes = {{57, 57, 57, 57}, {55, 55, 55, 55}, {48, 48, 48, 48}, {51, 51, 51, 51}, {49, 49, 49, 51},
                {49, 49, 49, 55}, {49, 49, 49, 57}};
        int[] cheatInput = {0, 0, 0, 0};
        int[] cheatProgress = {0, 0, 0, 0};
        cheatPage = 1;
        cheatCursor = 1;
        cheatIndex = 0;
        gridSizes = new int[][]{{5, 2}, {1, 5}};
        // Literal flag table. Its length fixes the valid index range for stateFlags.
        stateFlags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, true, true,
                true, false, false, false, true, true, false, false, false, true, true, true, true, true, false, true,
                false, false, true, true, true, true, true, true, true, true, true, false};
        timeLeft = 0;
        timeLimit = 0;
        bonusScore = 0;
        // CheckState looks for -2 on screen 1, so this starting value of -1 does not satisfy that
        // test.
        frameCounter = -1;
        comboCount = 0;
        comboTimer = 0;
        comboScore = 0;
        comboActive = false;
        bitMasks = new int[]{1, 2, 4, 8, 16, 32};
        rowCount = 0;
        columnCount = 0;
        boardState = 0;
        frameIds = new int[]{222, 247, 390, 248, 223, 249, 392, 251, 394, 252, 394, 253, 224, 210, 224, 213, 224, 216, 224,
                219, 224, 205, 240, 241, 242, 243, 224, 245, 232, 233, 224, 238, 234, 235, 388, 389};
        rowBuffer = new byte[8];
        columnBuffer = new byte[16];
        int[] scoreDigitsInit = {0, 0, 0, 0, 0};
        cursorX = 0;
        cursorY = 0;
        cursorIndex = 0;
        tiles = new byte[56];
        tileStates = new byte[56];
        tileTypes = new byte[16];
        saveFlags = new byte[19];
        matchCount = 0;
        moveCount = 0;
        swapping = false;
        falling = false;
        swapFrom = 0;
        swapTo = 0;
        selectedTile = -1;
        hintTile = 0;
        hintTimer = 0;
        idleTimer = 0;
        hintShown = false;
        dropStep = 0;
        gameWon = false;
        winTimer = 0;
        shuffling = false;
        animX = 0;
        animY = 0;
        animFrame = 0;
        animTimer = 0;
        animStep = 0;
        animDx = 0;
        animDy = 0;
        effectTimer = 0;
        effectFrame = 0;
        flashTimer = 0;
        flashColor = 0;
        shakeTimer = 0;
        shakeOffset = 0;
        dirtyMenu = false;
        soundEnabled = true;
        vibrationEnabled = false;
        musicEnabled = true;
        soundPlaying = false;
        popupX = new int[10];
        popupY = new int[10];
        // 8 by 8 gives the 64 slots that the cell, particle and glow arrays are sized for.
        boardWidth = 8;
        boardHeight = 8;
        boardReady = false;
        specialCount = 0;
        specialActive = false;
        specialPending = false;
        cellX = new int[64];
        cellY = new int[64];
        cellTargetX = new int[64];
        cellTargetY = new int[64];
        cellSpeed = new int[64];
        cellTimer = new int[64];
        cellType = new byte[64];
        cellState = new byte[64];
        cellFlags = new byte[64];
        cellFrame = new byte[64];
        cellScore = new int[64];
        cellMarks = new byte[64];
        cellLinks = new byte[64];
        cellGroups = new byte[64];
        particleCount = 0;
        particleX = new int[64];
        particleY = new int[64];
        particleVx = new int[64];
        particleVy = new int[64];
        particleTimer = new int[64];
        particleFrame = new int[64];
        columnDrops = new byte[8];
        popupValue = new int[5];
        popupTimer = new int[5];
        popupColor = new int[5];
        popupCount = 0;
        layoutValues = new int[4];
        tileKinds = 6;
        levelNumber = 1;
        sparkX = new int[32];
        sparkY = new int[32];
        sparkFrame = new byte[32];
        sparkTimer = new int[32];
        sparkType = new byte[32];
        lastMatchTile = -1;
        chainActive = false;
        matchBuffer = new int[64];
        matchFound = false;
        chainCount = 0;
        chainScore = 0;
        chainBonus = false;
        multiplier = 1;
        difficulty = 1;
        turnCount = 0;
        autoPlay = false;
        inputLocked = false;
        bonusTimer = 0;
        hasSaveSlot = false;
        // tiles must be assigned before these lines, because its length (56) sizes them. Reading
        // tiles.length while tiles is still null would throw.
        boardValues = new int[tiles.length];
        boardBonus = new int[tiles.length];
        boardTimers = new int[tiles.length];
        revealIndex = 0;
        revealTimer = 0;
        revealDone = false;
        // Offsets of 8 and -8 match boardWidth's initial value of 8.
        neighborOffsets = new int[]{0, 1, -1, 8, -8};
        tutorialShown = false;
        tutorialStep = -1;
        tutorialActive = false;
        tutorialPaused = false;
        tutorialTimer = 0;
        // Unit steps for the four axis directions. dirX[i] and dirY[i] are never both non-zero.
        dirX = new int[]{1, -1, 0, 0};
        dirY = new int[]{0, 0, 1, -1};
        direction = 1;
        dragging = false;
        dragStart = -1;
        dragX = 0;
        dragY = 0;
        pointerDown = false;
        pointerTimer = 0;
        pointerMoved = false;
        pointerX = 0;
        pointerY = 0;
        effectSpeed = 4;
        effectRange = 119;
        maxEffects = 8;
        glowType = new byte[64];
        glowFrame = new byte[64];
        glowTimer = new byte[64];
        glowState = new byte[64];
        // maxEffects is assigned above (8), so each fx array gets eight slots. If it were read
        // before that assignment, it would still hold the default 0 and the arrays would be empty.
        fxX = new int[maxEffects];
        fxY = new int[maxEffects];
        fxVx = new int[maxEffects];
        fxVy = new int[maxEffects];
        fxTimer = new int[maxEffects];
        fxType = new byte[maxEffects];
        fxFrame = new byte[maxEffects];
        fxColor = new int[maxEffects];
        fxDelay = new int[maxEffects];
        effectCount = 0;
        // Fifteen levels. levelScores, levelTargets and levelTimes are parallel, so level index 0
        // has target 500 and time 10, and index 14 has target 6000 and time 80.
        levelScores = new short[15];
        levelTargets = new int[]{500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000};
        levelTimes = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
        achievementProgress = new int[6];
        menuAnimStart = -1;
        menuAnimEnd = -1;
        titleFrame = -1;
        titleTimer = -1;
        logoFrame = -1;
        logoTimer = -1;
        starsActive = false;
        // The star pool has 40 slots in each parallel array. The coin pool below has 6.
        starX = new int[40];
        starY = new int[40];
        starVx = new int[40];
        starVy = new int[40];
        starTimer = new int[40];
        starColor = new int[40];
        starLayers = 3;
        fireworksActive = false;
        fireworksTimer = 0;
        coinsFlying = false;
        coinX = new int[6];
        coinY = new int[6];
        coinVx = new int[6];
        coinVy = new int[6];
        coinTimer = new int[6];
        statGames = 0;
        statWins = 0;
        statLosses = 0;
        statBestScore = 0;
        statTotalScore = 0;
        statMatches = 0;
        statCombos = 0;
        statBestCombo = 0;
        statSpecials = 0;
        statShuffles = 0;
        statHints = 0;
        statTime = 0;
        statLevels = 0;
        statCoins = 0;
        statBets = 0;
        statJackpots = 0;
        statStreak = 0;
        statsLoaded = false;
        statsChanged = false;
        statPage = 0;
        collectibles = new int[6];
        int[] bonusSequence = {2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
        collectibleCount = 0;
        newCollectible = -1;
        newAchievement = -1;
        unlockedLevel = -1;
        unlockShown = false;
        messageId = -1;
        messageParam = -1;
        messageVisible = false;
        messageTimer = 0;
        messageText = "";
        messageTitle = "";
        // Fixed capacity of 256 Resource entries. resourceCount starts at 0.
        resources = new Resource[256];
        resourceCount = 0;
        // size in bytes of the saved game record
        saveDataSize = 348 + 4 * tiles.length + 4 * boardBonus.length + 4 * boardTimers.length + saveFlags.length + 8 + 8 + 4 + 1 + 1;
        saveExists = false;
        firstLaunch = true;
        loadProgress = 0;
        loadTotal = 0;
        bestScores = new int[3];
        bestLevels = new int[3];
        introEnabled = true;
        tipsEnabled = true;
        rngSeeded = false;
        random = new Random();
        soundId = -1;
        soundLoop = 0;
        soundPriority = 0;
        soundLoaded = false;
        soundSupported = true;
        // -2 is the starting value here, distinct from soundId's -1.
        currentSound = -2;
        textLineStart = new int[30];
        textLineEnd = new int[30];
        textLineWidth = new int[30];
        // Standard MIME types for tone sequences, WAV and MIDI, in that order.
        soundMimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        keyStates = new int[32];
        keyPressed = 0;
        keyReleased = 0;
        keyHeld = 0;
        soundData = new byte[2][];
        soundTables = new short[2][];
        overlayColors = new int[]{-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144, -671088626};
        cachedData = null;
        hexBuffer = new byte[99];
        hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        separatorChars = new byte[]{44, 46, 125, 46, 125, 46, 125, 46, 125, 125, 125, 125, 125};
        hexReady = false;
        encodedText = null;
        rankingLoaded = false;
        rankingChanged = false;
        rowWidths = new int[21];
        // Two 225 by 21 int tables. rowWidths has 21 entries, matching the inner length.
        layoutX = new int[225][21];
        layoutY = new int[225][21];
        pathBuffer = new int[561];
        themeColors = new int[]{2786737, 14045466, 2632266, 3381725, 8939212, 8960768, 3415376, 13391155};
        themeIndex = 0;
        xpBarVisible = false;
        xpGain = 0;
        xpBarWidth = 80;
        xpAnimTimer = 0;
        levelUpShown = false;
        levelUpTimer = 0;
        // Ascending experience thresholds. maxXp takes the last entry, 498850, so adding entries
        // at the end raises the cap.
        xpThresholds = new int[]{2750, 5150, 8750, 11350, 15050, 18850, 21750, 24750, 27850, 30050, 33350, 36750, 39250, 41850,
                44550, 47350, 50250, 53250, 56350, 59550, 62850, 65250, 69750, 72350, 75950, 78650, 81450, 84350, 87350,
                90450, 93650, 96850, 99150, 102550, 105050, 108650, 111350, 114150, 117050, 120050, 123150, 126350,
                129750, 132250, 135850, 138550, 141350, 144250, 147150, 150150, 153250, 158450, 161750, 164150, 167650,
                170250, 173950, 177750, 183650, 189650, 195650, 201750, 207950, 214250, 220650, 227150, 233750, 240450,
                247250, 254150, 261150, 268250, 275450, 282650, 289950, 297350, 304850, 312450, 320150, 327850, 335650,
                343450, 351350, 359350, 367450, 375650, 383950, 392350, 400750, 409250, 417850, 426450, 435150, 443950,
                452850, 461850, 470950, 480150, 489450, 498850};
        maxXp = xpThresholds[xpThresholds.length - 1];
        // unlockCount is taken from the array length (16), so it follows any change to this table.
        unlockLevels = new byte[]{2, 6, 10, 13, 17, 20, 23, 27, 29, 33, 36, 41, 44, 47, 51, 54};
        unlockCount = unlockLevels.length;
        jackpotValues = new int[]{0, 0, 0, 0, 0};
        jackpotWon = false;
        jackpotIndex = 0;
        reelSymbols = new int[9];
        reelOffsets = new int[9];
        versionLoaded = false;
        appVersion = "x.x.x";
        // MIDlet-Version is the standard MIDP application attribute that names the suite version.
        versionPropertyKey = "MIDlet-Version";
        gameName = "CasinoDQ";
    }

    /**
     * Brings shared state back into line when the canvas becomes visible. It recomputes dirtyMenu,
     * clears paused and input, picks a sound setup from the current screen and the identity of the
     * animTimers list, and finally moves itemCursor for some menus.
     */
    public static void CheckState() {
        // dirtyMenu becomes true only when there is no multi-stage run, no save slot, no won game
        // and gameMode is not 7. Any one of those conditions turns it off.
        if (!multiStage && !hasSaveSlot && gameMode != 7 && !gameWon) {
            dirtyMenu = true;
        } else {
            dirtyMenu = false;
        }

        needsBackPaint = -1;
        // Gives other threads, such as the one the constructor starts, a chance to run before this
        // state is rewritten.
        Thread.yield();
        paused = false;
        resetInput(5);
        // Screens 2, 12 and 15 qualify only when delayTimer is 0. Screen 1 qualifies only when
        // frameCounter is -2. For example, screen 12 with delayTimer 3 fails here, is not screen
        // 22, and also fails the != 12 branch below, so no sound is set up.
        if (getScreen() == 2 && delayTimer == 0
                || getScreen() == 1 && frameCounter == -2
                || getScreen() == 12 && delayTimer == 0
                || getScreen() == 15 && delayTimer == 0) {
            // Reference tests against nine specific lists. If animTimers points at mainMenuItems
            // or pauseItems, none of them match and configureSound is skipped.
            if (animTimers == hiScores || animTimers == bulletTypes || animTimers == playerYs
                    || animTimers == particleLife || animTimers == effectX || animTimers == dropColumns
                    || animTimers == animSpeeds || animTimers == bulletYs || animTimers == playerXs) {
                configureSound(3, 3, 3);
            }
        } else if (getScreen() == 22) {
            if (frameCounter2 != -2) {
                // Values 4 to 10 fall through to one sendSoundCommand call with -1 as the second
                // argument. Any other value is ignored.
                switch (frameCounter2) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        sendSoundCommand(frameCounter2, -1);
                    default:
                        break;
                }
            }

            // Reset in every case, so the same command is not sent again on the next call.
            frameCounter2 = -2;
        } else if (getScreen() != 12) {
            // Screen 23 needs a save slot. Screen 4 needs no save slot, no multi-stage run and
            // gameMode 0.
            if (getScreen() == 23 && hasSaveSlot) {
                configureSound(3, 3, 3);
            } else if (getScreen() == 4 && !hasSaveSlot && !multiStage && gameMode == 0) {
                configureSound(3, 3, 3);
            }
        }

        // These cursor tests are independent ifs run in order. Screen 2 puts the cursor on entry 1
        // for effectX and animFrames and on entry 2 for the other tested lists. Screen 5 takes
        // part only where it is named.
        if (getScreen() == 2 && animTimers == effectX) {
            itemCursor = 1;
        }

        if ((getScreen() == 2 || getScreen() == 5) && animTimers == animSpeeds) {
            itemCursor = 2;
        }

        if ((getScreen() == 2 || getScreen() == 5) && animTimers == frameHeight) {
            itemCursor = 2;
        }

        if (getScreen() == 2 && animTimers == animFrames) {
            itemCursor = 1;
        }

        // Screen 4 with stageId 23 opens the score screen with false. This runs between the cursor
        // tests, so the tests after it still apply.
        if (getScreen() == 4 && stageId == 23) {
            beginScoreScreen(false);
        }

        if (getScreen() == 2 && animTimers == particleLife) {
            itemCursor = 2;
        }

        if ((getScreen() == 2 || getScreen() == 5) && animTimers == paintMessage) {
            itemCursor = 2;
        }

        if ((getScreen() == 2 || getScreen() == 5) && animTimers == paintIntro) {
            itemCursor = 2;
        }

        if ((getScreen() == 2 || getScreen() == 5) && animTimers == frameHeight) {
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
     * CheckState runs first so the repaint, which MIDP performs later and asynchronously, draws
     * the refreshed state.
     */
    public final void showNotify() {
        CheckState();
        needsBackPaint = -1;
        ((Canvas) this).repaint();
    }

    /**
     * Hide path only. paused is not set here, and CheckState clears it when the canvas returns.
     */
    private void pauseGame() {
        Thread.yield();
        needsBackPaint = -1;
        tick2();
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
        canvas = this;
        Display.getDisplay(GloftDIT2.getInstance()).setCurrent(this);
        ((Canvas) this).setFullScreenMode(true);
        new Thread(this).start();
    }
}
