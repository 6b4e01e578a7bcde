/*
 * Sets up and steps a tile-matching board game drawn on a J2ME Canvas, with all game state held in
 * static fields that every method reads and writes. startLevel resets state and then calls either
 * initLevel or startNewGame. startNewGame picks board size, colour count and level for gameMode2,
 * fills an 8x8 cell store with no ready-made matches, sets entry-animation offsets and calls
 * setScreenMode(19). updateDropState advances stateTicks through that entry until it switches to
 * mode 45. The key handlers and paint methods draw result and loading panels into backgroundImage
 * and leave on a keyState bit in 0x4020. onCellCleared keeps per-colour tallies and can mark mode
 * 3's goal as met.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] palette;

    public static final int[] TILE_Y;

    public static boolean gameOver;
    public static Image backgroundImage;
    public static Graphics screenGraphics;

    public static int hintCount2;
    public static boolean blink;
    public static boolean flagJ;
    public static int[] cellRows;
    public static int[] rowOffsets;
    public static int[] cellXs;
    public static int[] angleTable;
    public static int[] cellFlags3;
    public static int difficulty;
    public static BitmapFont currentScreen;
    public static int cursorX2;
    public static int baseY;
    public static byte earnedStars;
    public static byte[] saveData;
    public static int keyCount;
    public static byte[] angleLut;
    public static byte[] lockCodes;

    public static int levelIndex2;
    public static boolean flipBoard;
    public static int pageIndex;
    public static int currentLevel;
    public static int animDelay;
    public static int animLimit;
    public static int targetTile;
    public static int matchBonus;
    public static int targetSpan;
    public static int hintCell;
    public static int boardSpan;
    public static int pendingMenuItem;
    public static int cursorFrame;
    public static int bonusTotal;
    public static int pieceBudget;
    public static int pieceTarget;
    public static int[] columnX;
    public static int[] rowY;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellsWide;
    public static int boardHeight2;
    public static int boardOffsetX;
    public static int boardStride;
    public static int boardPadding;
    public static int dirtyX;
    public static int dirtyY;
    public static int lastTick;
    /**
     * Cell store of 64 entries indexed col + row * 8, whatever the board size. The low byte holds
     * the tile kind, and only kinds 0 to 5 are counted as colours. Bit 0x400000 is tested
     * separately in onCellCleared.
     */
    public static int[] boardTiles;
    /**
     * Added element by element into cellLinked each time hasMatch succeeds in fillBoard.
     */
    public static int[] cellHasItem;
    /**
     * Per-cell count of matches found in the current fillBoard scan; any nonzero cell is cleared
     * to 25.
     */
    public static int[] cellLinked;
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
    public static int moveCount2;
    public static int[] cellDrawType;
    public static int[] cellDirty;

    /**
     * cellOffsetX/cellOffsetY hold each tile's current drawing position and targetX/targetY its
     * destination. fillBoard sets all four to the grid position from columnX and rowY.
     */
    public static int[] cellOffsetX;
    public static int[] cellOffsetY;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] decodedA;
    public static int[] decodedB;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int colorCount;
    public static int boardMode;
    public static int flipCount;
    public static int stateTicks;
    public static int gameMode2;
    public static int cursorX;
    public static int cursorY;
    public static int hitPoints;
    public static int levelNumber;
    public static int attemptCount;
    public static int currentScore;
    public static int lastGameTick;
    public static int dialogId;
    public static int extraLives;
    public static int achievementProgress;
    public static boolean costMode;
    public static String titleText;
    public static int matchSumY;
    public static int itemIndex;
    public static int hintTimer;
    public static int shownCount;
    public static int totalCount;
    public static int targetKind;
    public static int targetCount;
    public static int countValue;
    public static int bonusTimer;
    public static boolean allFilled;
    public static boolean boardSolved;
    public static int animStep2;
    public static int frameTick;
    public static int lapTicks;
    public static int lapLength;
    public static int timeLimit;
    public static int bonusLimit;
    public static boolean isLapMode;
    public static int elapsedTicks;
    public static int animTimer2;
    public static int animStep3;
    public static int sweepCol;
    public static int sweepRow;
    public static boolean canInput;
    public static int[] rankScores;
    public static int[] armorStats;
    public static int[] itemStats;

    public static boolean boardHidden;
    public static int endCountdown;
    public static int movableTileCount;
    public static boolean hasPushTile;
    public static int specialTileCount;
    public static boolean hasChainTile;
    public static final int[] scoreSteps;
    public static final int[] scoreRewards;
    /**
     * Permutation of tile kinds 0 to 5, built by startNewGame, through which colour indices below
     * colorCount become tile kinds.
     */
    public static int[] animFrames2;
    public static int cellWeight;
    public static byte frameCounter;
    /**
     * Per-level flags for 15 levels; an entry of 1 makes startNewGame skip that level when
     * choosing the next one.
     */
    public static byte[] flagsB;
    public static int flagIndexB;
    public static byte[] flagsC;
    public static int flagIndexC;
    public static byte[] flagsD;
    public static int flagIndexD;
    public static byte[] historyF;
    public static int flagIndexT;

    public static boolean boardDirty;

    public static boolean isScrolling;
    public static int[] baseStats;
    public static int[] colorCountsB;
    public static int[] categoryLimits;
    public static int[] typeTally;

    public static int totalGroups;
    public static int clearedThisTurn;
    public static int clearedTotal;
    public static int hiScoreC;
    public static int hiScoreD;
    public static int[] clearedPerType;
    public static int clearedTotalCount;
    public static int clearedCount;

    public static boolean canAnswer;
    public static boolean boardReady;
    public static int hoverCell;

    public static BitmapFont activeMenu;

    public static String countdownText;

    public static int chainState;

    public static int effectCount;

    public static int keyState;
    public static boolean isSaving;

    public static int seedValue;
    /**
     * Any nonzero value makes the paint methods redraw their panel into screenGraphics on the next
     * paint; -1 is written to request that.
     */
    public static int drawDirty;
    public static int drawFlagB;

    public static BitmapFont textFont;
    public static BitmapFont largeFont;
    public static BitmapFont hudFont;
    public static BitmapFont cursorLayer;

    /**
     * Resets all per-game values and builds the opening board for the current gameMode2, then
     * calls setScreenMode(19). The mode switch chooses level, board size, colour count and time
     * limit. The block after it sets where each tile starts its entry animation. The final lines
     * derive pixel extents from the chosen size.
     */
    private static void startNewGame()
    {
        resetBoardState();
        setProgress(keyCount);
        seedValue = findThresholdIndex() + 1;
        isSaving = true;
        // Starts animFrames2 as the identity 0..5 and applies 100 random swaps. With colorCount 4,
        // only the first four shuffled entries (for example 3, 0, 5, 1) ever appear on the board.
        for (int idx = 0; idx < 6; ++idx)
        {
            animFrames2[idx] = idx;
        }
        for (int idx = 0; idx < 100; ++idx)
        {
            int pickA = randomBelow(6);
            int pickB = randomBelow(6);
            int temp = animFrames2[pickA];
            animFrames2[pickA] = animFrames2[pickB];
            animFrames2[pickB] = temp;
        }
        releaseSound();
        System.gc();
        // Outside mode 5 the menu object is dropped before the gc call, so it can be reclaimed.
        if (gameMode2 != 5 && activeMenu != null)
        {
            activeMenu = null;
            System.gc();
        }

        chainState = 0;
        effectCount = 0;

        cursorX = -1;
        cursorY = -1;

        persistRecord(true);

        drawDirty = -1;
        drawFlagB = -1;

        lastGameTick = -1;
        hoverCell = -1;

        currentScore = 0;
        dialogId = 0;
        sweepCol = -1;
        sweepRow = -1;

        animStep3 = 0;
        animTimer2 = 196 + randomBelow(3) * 14;

        achievementProgress = 0;

        costMode = false;

        dirtyX = -1;
        dirtyY = -1;

        extraLives = 25;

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
        lapTicks = 0;
        isLapMode = true;
        lapLength = 12;

        attemptCount = 0;
        cursorX2 = 0;

        hintCell = -1;
        targetTile = -1;
        matchBonus = -1;
        targetSpan = -1;

        boardHidden = false;
        boardReady = false;
        endCountdown = 1000;

        elapsedTicks = 0;

        colorCount = 6;

        stateTicks = 0;
        setScreenMode(0);
        clearParticles();
        clearActors();
        // -1 is neither 26, which fillBoard keeps empty, nor 30, the mark mode 6 sets, so every
        // on-board cell is filled.
        for (int idx = 0; idx < 64; ++idx)
        {
            cellRevealed[idx] = -1;
        }

        switch (gameMode2)
        {
            case 1:
                timeLimit = 120;
                // Entry 14 is cleared, and the loop stops at the first entry 0..13 that is not 1,
                // or at 14 when all are 1. For example, flags 1, 1, 0 give level 2.
                flagIndexB = -1;
                if (flagsB[14] == 1)
                {
                    flagsB[14] = 0;
                }
                do
                {
                    ++flagIndexB;
                }
                while (flagIndexB < 14 && flagsB[flagIndexB] == 1);
                levelNumber = flagIndexB;
                // Per-level value that the mode 1 result text shows through formatWithCommas.
                itemIndex = scoreSteps[flagIndexB];
                endCountdown = 1000;
                fillBoard();
                break;
            case 2:
                flagIndexC = -1;
                if (flagsC[14] == 1)
                {
                    flagsC[14] = 0;
                }
                do
                {
                    ++flagIndexC;
                }
                while (flagIndexC < 14 && flagsC[flagIndexC] == 1);
                levelNumber = flagIndexC;
                timeLimit = 120;
                colorCount = 4;
                boardWidth = 7;
                boardHeight = 7;
                // Board grows with the level, from 4x4 at level 0 to 7x7 at levels 13 and 14.
                // Levels 6 and up raise colorCount from 4 to 5, and values outside 0..14 would
                // keep the 7x7, four-colour defaults.
                switch (flagIndexC)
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

                hintTimer = 0;
                shownCount = 0;
                fillBoard();
                boardDirty = true;
                bonusTimer = 0;
                break;
            case 3:
                flagIndexD = -1;
                if (flagsD[14] == 1)
                {
                    flagsD[14] = 0;
                }
                do
                {
                    ++flagIndexD;
                }
                while (flagIndexD < 14 && flagsD[flagIndexD] == 1);
                levelNumber = flagIndexD;
                timeLimit = 120;
                fillBoard();
                boardDirty = true;
                // Chosen through the shuffled table, so the target is one of the kinds actually
                // placed. onCellCleared counts clears of it against targetCount, which is
                // scoreRewards for this level.
                targetKind = animFrames2[randomBelow(colorCount)];

                targetCount = scoreRewards[flagIndexD];

                countValue = 0;
                bonusTimer = 0;
                break;
            case 4:
                // Layout comes from loadLevel and the time limit from decodedB at levelIndex2 + 1,
                // so levelIndex2 + 1 must be a valid index.
                resetRow();
                setCursor(boardWidth / 2, boardHeight / 2);
                boardDirty = false;
                timeLimit = decodedB[levelIndex2 + 1];
                loadLevel();
                boardDirty = true;
                break;
            case 5:
                setScreenMode(35);
                restartLevel();
                isLapMode = false;
                break;
            case 6:
                {
                    timeLimit = 120;
                    fillBoard();
                    // Adding 1 to a draw below width - 2 or height - 2 keeps the marked cell away
                    // from the first column and row. The mark is written after fillBoard, so it
                    // does not affect the fill.
                    int startX = 1 + randomBelow(boardWidth - 2);
                    int startY = 1 + randomBelow(boardHeight - 2);
                    cellRevealed[startX + startY * 8] = 30;
                    flagIndexT = -1;
                    if (historyF[14] == 1)
                    {
                        historyF[14] = 0;
                    }
                    do
                    {
                        ++flagIndexT;
                    }
                    while (flagIndexT < 14 && historyF[flagIndexT] == 1);
                    levelNumber = flagIndexT;
                    break;
                }
            case 7:
                // Same level choice as mode 1, sharing the flagsB table.
                timeLimit = 120;
                flagIndexB = -1;
                if (flagsB[14] == 1)
                {
                    flagsB[14] = 0;
                }
                do
                {
                    ++flagIndexB;
                }
                while (flagIndexB < 14 && flagsB[flagIndexB] == 1);
                levelNumber = flagIndexB;
                itemIndex = scoreSteps[flagIndexB];
                endCountdown = 1000;
                fillBoard();
                break;
            case 8:
                currentScore = 0;
                dialogId = 0;
                timeLimit = decodedB[levelIndex2 + 1];
                loadLevel();
                boardDirty = true;
                break;
        }

        clearedThisTurn = 0;
        clearedTotal = 0;
        hiScoreD = 0;
        hiScoreC = 0;
        resetInput(0);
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
        bonusLimit = timeLimit;

        flipCount = boardMode;

        cellsWide = boardWidth;
        boardHeight2 = boardHeight;
        // Pixel extents with a 21-pixel cell pitch; for example, a 5x4 board gives 105 by 84.
        boardOffsetX = 21 * cellsWide;
        boardStride = 21 * boardHeight2;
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
            colorCountsB[idx] = 0;
            categoryLimits[idx] = 0;
            typeTally[idx] = 0;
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
                        boardTiles[idx] = animFrames2[randomBelow(colorCount)];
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
                matchSumY = 0;
                // Only on-board cells not already linked start a hasMatch check. Each hit adds
                // hitPoints to matchSumY and cellHasItem into cellLinked, so a cell in two matches
                // counts twice but is cleared once. The loop ends when a whole scan leaves
                // matchSumY at 0.
                for (int row = 0; row < boardHeight; ++row)
                {
                    for (int col = 0; col < boardWidth; ++col)
                    {
                        if (cellLinked[col + row * 8] == 0 && hasMatch(col, row))
                        {
                            matchSumY += hitPoints;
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
                    // collapseBoard runs, and then the scan repeats.
                    if (cellLinked[i] != 0)
                    {
                        --baseStats[boardTiles[i]];
                        boardTiles[i] = 25;
                    }
                }
                collapseBoard();
            }
            while (matchSumY != 0);
            resetHintFlags();
        }
        while (animStep2 == 0);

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
        movableTileCount = 0;
        for (int i = 0; i < 64; ++i)
        {
            cellDrawType[i] = boardTiles[i];
            cellDirty[i] = 2;
            cellDelays[i] = 0;
            if (boardTiles[i] != 25 && boardTiles[i] != 28)
            {
                ++movableTileCount;
            }
        }

        // hintTimer carries over only in mode 2 with boardMode 17.
        if (gameMode2 != 2 || boardMode != 17)
        {
            hintTimer = 0;
        }
        boardSolved = false;
        animStep2 = 0;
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
        if (gameMode2 == 8 && stateTicks == 9)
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
                drawFlagB = -1;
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
            drawFlagB = 0;
            // The first rebuild moves stateTicks from 0 to 1, and the text lines are built only
            // while it is 1.
            if (stateTicks == 0)
            {
                line3 = null;
                ++stateTicks;
            }
            if (stateTicks == 1)
            {
                if (gameMode2 != 7)
                {
                    // Title is library string 181 + pageIndex * 2 + 1, then a newline, string 83
                    // and the 1-based level, so level index 0 shows 1. Mode 7 has no title.
                    line1 = new StringBuffer().append(getLibraryString(181 + pageIndex * 2 + 1)).append("\n").append(getLibraryString(83)).append(" ").append(Integer.toString(levelNumber + 1)).toString();
                }
                switch (gameMode2)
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
                        line2 = new StringBuffer().append(text.substring(0, starIndex)).append(formatWithCommas(itemIndex)).append(text.substring(starIndex + 1)).toString();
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
                        // Mode 6 uses string 117 instead of 116 when the bit for flagIndexT is set
                        // in the mask for the difficulty. Difficulty 4 has one mask, and 5 and 6
                        // share another.
                        if (difficulty == 4 && (0x5ca & 1 << flagIndexT) != 0)
                        {
                            text = getLibraryString(117);
                        }
                        else if ((difficulty == 6 || difficulty == 5) && (0xfce & 1 << flagIndexT) != 0)
                        {
                            text = getLibraryString(117);
                        }
                        int starIndex = text.indexOf(42);
                        String label;
                        // The name is library string 264 + flagIndexT up to its first ':'
                        // (character 58), so that string must contain one.
                        String name = (label = getLibraryString(264 + flagIndexT)).substring(0, label.indexOf(58));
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
                        line2 = new StringBuffer().append(text.substring(0, starIndex)).append(formatWithCommas(decodedA[levelIndex2 + 1])).append(text.substring(starIndex + 1)).toString();
                        break;
                    }
                }
            }
            // textFont is shared, so its spacing is forced to 1 while measuring and drawing and
            // restored at the end.
            int savedSpacing = textFont.spacing;
            textFont.spacing = 1;
            int cursorA = 0;
            int cursorB = 0;
            int height = 0;
            Object unused = null;
            // Panel height is a 22 top margin, the title block, a 10 gap if both lines exist, the
            // second block, and a 22 bottom margin. Each block is lines * lineHeight + (lines - 1)
            // * spacing, where lines is the charsPerLine[0] left by layoutText. For example, 2
            // lines at lineHeight 12 and spacing 1 take 25.
            height += 22;
            if (line1 != null)
            {
                hudFont.layoutText(line1, 152);
                height = 22 + (BitmapFont.charsPerLine[0] * BitmapFont.lineHeight + (BitmapFont.charsPerLine[0] - 1) * hudFont.spacing);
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
                    largeFont.layoutText(line2, 152);
                    height += BitmapFont.charsPerLine[0] * BitmapFont.lineHeight + (BitmapFont.charsPerLine[0] - 1) * largeFont.spacing;
                }
                else
                {
                    textFont.layoutText(line2, 152);
                    height += BitmapFont.charsPerLine[0] * BitmapFont.lineHeight + (BitmapFont.charsPerLine[0] - 1) * textFont.spacing;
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
                short[] sizes = hudFont.layoutText(line1, 152);
                hudFont.drawText(screenGraphics, line1, sizes, 88, baseY + 10, 0, -1, 17);
            }
            if (line2 != null)
            {
                if (flipBoard && line1 != null)
                {
                    short[] sizes = largeFont.layoutText(line2, 152);
                    largeFont.drawText(screenGraphics, line2, sizes, 88, baseY + cursorB, 0, -1, 17);
                }
                else
                {
                    short[] sizes = textFont.layoutText(line2, 152);
                    textFont.drawText(screenGraphics, line2, sizes, 88, baseY + cursorB, 0, -1, 17);
                }
            }
            textFont.spacing = savedSpacing;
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
            drawFlagB = -1;
            if (flipBoard)
            {
                drawDirty = -1;
                drawFlagB = -1;
                stateTicks = 0;
                showMainMenu();
                return;
            }
            drawDirty = -1;
            drawFlagB = -1;
            stateTicks = 0;
            if (gameMode2 >= 0 && gameMode2 < 4 || gameMode2 == 6)
            {
                showMainMenu();
                return;
            }
            if (gameMode2 == 5)
            {
                setScreenMode(36);
                return;
            }
            if ((gameMode2 == 8 || gameMode2 == 4) && canInput)
            {
                // Each best is replaced when equal or lower, so bests only rise; with a stored 500
                // and a current 450, 500 is kept.
                if (rankScores[levelIndex2] <= currentScore)
                {
                    rankScores[levelIndex2] = currentScore;
                }
                if (armorStats[levelIndex2] <= hiScoreC)
                {
                    armorStats[levelIndex2] = hiScoreC;
                }
                if (itemStats[levelIndex2] <= hiScoreD)
                {
                    itemStats[levelIndex2] = hiScoreD;
                }
                persistRecord(true);
                canAnswer = false;
                // The bound check keeps levelIndex2 + 1 inside angleLut. canAnswer is set only
                // when a next level exists and its entry is 0.
                if (levelIndex2 < angleLut.length - 1 && angleLut[levelIndex2 + 1] == 0)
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
     * the fixed point (88, 104). Drawing is clipped to a 176x204 area. A nonzero drawFlagB first
     * switches the cursor font to largeFont.
     */
    private static void paintLoadingScreen(Graphics graphics)
    {
        String line1;
        if (drawDirty != 0)
        {
            if (drawFlagB != 0)
            {
                setCursorFont(largeFont);
                drawFlagB = 0;
            }
            screenGraphics.setClip(0, 0, 176, 204);
            line1 = null;
            drawDirty = 0;
            if (stateTicks == 0)
            {
                line1 = getLibraryString(384);
            }
            int unusedIndex = 0;
            Object unused = null;
            hudFont.layoutText(line1, 152);
            int height = 22 + (BitmapFont.charsPerLine[0] * BitmapFont.lineHeight + (BitmapFont.charsPerLine[0] - 1) * hudFont.spacing);
            height += 22;
            drawPanelFull(screenGraphics, 109 - (height >> 1), height, false, null, null, false, true);
            short[] sizes = hudFont.layoutText(line1, 152);
            hudFont.drawText(screenGraphics, line1, sizes, 88, 104, 0, -1, 3);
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
        ++frameCounter;
    }

    /**
     * Reads boardTiles[cell], so it must run while the cell still holds the tile being cleared. In
     * mode 3 a cleared target tile spawns a sprite 10 pixels into its 21-pixel cell, near the
     * centre.
     */
    private static void onCellCleared(int cell)
    {
        int tile = boardTiles[cell] & 0xFF;
        if (gameMode2 == 3 && tile == targetKind)
        {
            int spriteX = boardOriginX + cellOffsetX[cell] + 10;
            int spriteY = boardOriginY + cellOffsetY[cell] + 10;
            addActor(new AnimatedSprite(1, cursorLayer, new int[]
            { 0, tile }, spriteX, spriteY, 21, 13));
        }
        if (tile == 29)
        {
            --specialTileCount;
        }
        // Bit 0x400000 stores levelIndex2 in the first zero slot of lockCodes. If every slot is in
        // use, nothing is stored, but isScrolling is still set.
        if ((boardTiles[cell] & 0x400000) != 0)
        {
            for (int slot = 0; slot < lockCodes.length; ++slot)
            {
                if (lockCodes[slot] == 0)
                {
                    lockCodes[slot] = (byte) levelIndex2;
                    setSoundEnabled(true);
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
        ++clearedCount;
        ++clearedThisTurn;
        ++clearedTotalCount;
        ++categoryLimits[tile];
        ++clearedPerType[tile];
        // Mode 3's goal is met on the clear that brings the target kind's count to targetCount
        // (with 20, the 20th clear). The level's flag in flagsD is then set, so startNewGame skips
        // that level next time.
        if (gameMode2 == 3 && tile == targetKind && categoryLimits[targetKind] >= targetCount)
        {
            allFilled = true;
            flagsD[flagIndexD] = 1;
        }
    }
}
