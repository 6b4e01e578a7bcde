/*
 * Runs the per-tick board logic of a tile-swapping puzzle on a 64-cell board, where a cell index
 * is col + row * 8. All state lives in static fields that the handlers share. Each handler is
 * called once per frame for its step of play, counts its frames in stateTicks, and passes control
 * to the next step by setting boardMode (or calling setScreenMode) and resetting stateTicks. Input
 * comes in through keyState bit masks and a 32-entry keyBuffer ring that processMatchQueue
 * replays. Tile movement is done by writing per-cell destinations into targetX/targetY, which
 * smoothStep(14) is called on every tick to advance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    // ═══════════════════════════════════════════════════════
    //  STATIC FIELDS
    // ═══════════════════════════════════════════════════════
    public static final int[] palette;
    public static final byte[] packedBytes;
    public static final int[] TILE_Y;
    public static final int[] TILE_FLAGS;
    public static boolean gameOver;
    public static Graphics screenGraphics;
    public static int frameCounter3;
    public static int hintCount2;
    public static boolean blink;
    public static boolean flagJ;
    public static int[] hiScores;
    public static int[] levelFrames;
    public static int[] cellValue;
    public static int[] cellPieces;
    public static int[] cellMarks;
    public static int pageStep;
    public static int gameMode;
    public static int levelIndex;
    public static int[][] levelGrid;
    public static BitmapFont currentScreen;
    public static byte earnedStars;
    public static byte[] achievedIds;
    public static int levelIndex2;
    public static int packedWordB;
    public static int bonusCount;
    public static int bonusTotal2;
    public static int chainCount;
    public static int comboCount;
    public static int bonusPoints;
    public static int distanceTravelled;
    public static int bestScore2;
    public static int boardOffsetX2;
    public static int ballCount;
    public static int lastCellIndex;
    public static int hintCount;
    public static int gridRows;
    public static int animStep;
    public static int animDelay;
    public static int animLimit;
    public static byte difficulty2;
    public static int bonusTotal;
    public static int actionState;
    public static int[] columnX;
    public static int[] rowY;
    public static int boardWidth;
    public static int boardHeight;
    public static int boardOffsetX;
    public static boolean campaignMode;
    /**
     * Tile value per cell, indexed col + row * 8 with a stride of 8 whatever boardWidth is. The
     * low byte is the kind. Bit 0x80 marks a special tile that is matched against kind (value -
     * 128). The values 25 and 26 are tested for separately when checking if the board is finished.
     */
    public static int[] boardTiles;
    /**
     * Scratch copy of boardTiles that handleTileSwap fills before a trial move and copies back
     * afterwards, so the trial leaves the board unchanged.
     */
    public static int[] savedTiles;
    public static int[] cellHasItem;
    public static int[] cellLinked;
    public static int[] cellRevealed;
    public static byte[] cellCount;
    public static int[] cellDrawType;
    public static int[] cellDirty;
    /**
     * Current drawn offset of each cell's tile. swapSelectedTiles compares it with targetX/targetY
     * to tell when a tile has arrived.
     */
    public static int[] cellOffsetX;
    public static int[] cellOffsetY;
    public static int[] targetX;
    public static int[] targetY;
    public static int cursorCol;
    public static int cursorRow2;
    public static int[] lifeCounters;
    public static int drawCount;
    public static int[] decodedA;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int colorCount;
    /**
     * Numeric step selector. The handlers here set it to 0, 1, 3, 4, 10, 14, 17, 47 or flipCount
     * to choose what runs on the next tick.
     */
    public static int boardMode;
    public static int flipCount;
    /**
     * Per-step frame counter. Every step change resets it, usually to 0, so each handler can fire
     * one-off actions at fixed tick numbers.
     */
    public static int stateTicks;
    public static int boardTurn;
    public static int boardPhase;
    public static int animRow;
    public static int gameMode2;
    public static int pauseTimer2;
    public static int breakCount;
    public static int fadeLevel;
    public static int hintIndex;
    public static int attemptCount;
    public static int currentScore;
    public static int achievementProgress;
    public static boolean costMode;
    public static String titleText;
    public static int comboLevel;
    public static int groupCount;
    public static int matchSumY;
    public static int displayedBonus;
    public static boolean allFilled;
    public static int[] cellHintFlags;
    public static boolean boardSolved;
    public static int animStep2;
    public static int blinkTimer;
    public static int blinkFrom;
    public static int blinkTo;
    public static boolean blinkHorizontal;
    public static int bonusTimer;
    public static int chainTimer;
    public static int chainKind;
    public static boolean selectionToggle;
    public static int powerCellType;
    public static int specialReplace;
    public static int cursorPhase;
    public static boolean pendingRedraw;
    public static boolean boardHidden;
    public static int lockCounter;
    public static int endCountdown;
    public static int extraFlag;
    /**
     * Per-cell group byte. updateBoardState uses its low 6 bits as the group under the cursor,
     * then compares the whole byte when collecting that group's cells.
     */
    public static byte[] cellFlags2;
    public static int[] kindUsage;
    public static int[] kindActive;
    public static int[] animFrames2;
    public static byte chainState;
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
    public static boolean isScrolling;
    public static boolean hasDropped;
    public static int hintCounter;
    public static int[] baseStats;
    public static int hiScoreD;
    public static int failedSwaps;
    public static int bonusCount2;
    public static int labelI;
    public static int chainCounter;
    public static boolean boardReady;
    public static String firstLine;
    public static int flagBits2;
    public static int keyState;
    /**
     * Ring of 32 queued input values, always indexed modulo 32 with & 0x1f.
     */
    public static int[] keyBuffer;
    /**
     * dragStartX is the ring position just past the newest queued entry, and dragStartY is how
     * many entries are waiting. Clearing both discards the queue.
     */
    public static int dragStartX;
    public static int dragStartY;
    public static int dragDistance;
    public static int[] earnedAwards;
    public static BitmapFont textFont;
    public static BitmapFont[] sprites2;
    public static boolean buttonHeld;
    public static int buttonHoldTime;
    public static int buttonAction;

    /**
     * Replays the last dragStartY queued entries, oldest first, and ends with the counters at
     * zero, so each entry is replayed only once. It always returns false. Example: dragStartX = 1,
     * dragStartY = 3 reads indices 30, 31, 0. Adding 32 before the mask keeps the index from going
     * negative when dragStartX < dragStartY.
     */
    private static boolean processMatchQueue() {
        int k;
        for (k = 0; k < dragStartY; k++) {
            // Every replayed entry restarts the repeat delay. Because the decrement below runs in
            // the same call, the first repeat comes 11 calls later, and after that every 2 calls.
            chainTimer = 12;
            chainKind = keyBuffer[dragStartX - dragStartY + k + 32 & 0x1f];
            slideCursor(chainKind);
        }

        if (chainKind != 0) {
            // The repeat stops as soon as the kind's bits are no longer set in flagBits2.
            if ((flagBits2 & chainKind) == 0) {
                chainKind = 0;
            } else {
                chainTimer--;
                if (chainTimer == 0) {
                    // After the first repeat the delay is 2, so slideCursor fires on every second
                    // call while the bits stay set.
                    chainTimer = 2;
                    slideCursor(chainKind);
                }
            }
        }

        dragStartX = 0;
        dragStartY = 0;
        return false;
    }

    private static void tickSplash() {
        // The counter keeps rising past 10, so the menu setup below runs exactly once.
        stateTicks++;
        if (stateTicks == 10) {
            resetStack();
            setScreen(2);
            setMenu(hiScores);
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
            // Leaving the shuffle costs 5 from bonusTimer and clears the shown bonus.
            bonusTimer -= 5;
            displayedBonus = 0;
            stateTicks = 0;
            boardMode = 0;
        }
        smoothStep(14);
    }

    /**
     * Animates a swap that will not stay. Each tile first heads to the other's home cell and, once
     * there, is sent back home. breakCount is the picked cell and fadeLevel its neighbour. A home
     * position comes from columnX[idx % 8] and rowY[idx / 8].
     */
    private static void swapSelectedTiles() {
        int col;
        int index;
        if (stateTicks == 0) {
            col = fadeLevel % 8;
            index = fadeLevel / 8;
            targetX[breakCount] = columnX[col];
            targetY[breakCount] = rowY[index];
            col = breakCount % 8;
            index = breakCount / 8;
            targetX[fadeLevel] = columnX[col];
            targetY[fadeLevel] = rowY[index];
            configureSound(29, 1, 3);
            selectionToggle = false;
        }

        // Only breakCount's arrival is tested; both tiles are given the same trip and are assumed
        // to land on the same tick. The check is skipped on tick 0 because the targets were only
        // just set.
        if (stateTicks > 0 && targetX[breakCount] == cellOffsetX[breakCount] &&
                targetY[breakCount] == cellOffsetY[breakCount]) {
            // selectionToggle is false during the outbound leg and true during the return leg.
            if (!selectionToggle) {
                col = fadeLevel % 8;
                index = fadeLevel / 8;
                targetX[fadeLevel] = columnX[col];
                targetY[fadeLevel] = rowY[index];
                col = breakCount % 8;
                index = breakCount / 8;
                targetX[breakCount] = columnX[col];
                targetY[breakCount] = rowY[index];
                selectionToggle = true;
            } else {
                // Second arrival: the swap is over, the queued input is dropped, and control goes
                // back to step 0.
                dragStartX = 0;
                dragStartY = 0;
                boardMode = 0;
                stateTicks = 0;
                selectionToggle = false;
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
            col = fadeLevel % 8;
            index = fadeLevel / 8;
            targetX[breakCount] = columnX[col];
            targetY[breakCount] = rowY[index];
            col = breakCount % 8;
            index = breakCount / 8;
            targetX[fadeLevel] = columnX[col];
            targetY[fadeLevel] = rowY[index];
        }
        if (stateTicks == 5) {
            // If the picked tile (value in pauseTimer2) has bit 0x80, the target's kind is
            // converted into the picked tile's base kind. Example: pauseTimer2 = 131 with a kind-2
            // neighbour gives powerCellType 2 and specialReplace 3. Otherwise the roles are
            // reversed.
            if ((pauseTimer2 & 0x80) != 0) {
                powerCellType = boardTiles[fadeLevel] & 0xff;
                specialReplace = (pauseTimer2 & 0xff) - 128;
                boardTiles[breakCount] = specialReplace;
            } else {
                powerCellType = pauseTimer2 & 0xff;
                specialReplace = (boardTiles[fadeLevel] & 0xff) - 128;
                boardTiles[fadeLevel] = specialReplace;
            }
        }
        if (stateTicks == 15) {
            // Places both moved tiles straight at their new positions, so no slide is left when
            // the conversion is drawn.
            targetX[breakCount] = columnX[breakCount % 8];
            cellOffsetX[breakCount] = targetX[breakCount];
            targetY[breakCount] = columnX[breakCount / 8];
            cellOffsetY[breakCount] = targetY[breakCount];
            targetX[fadeLevel] = columnX[fadeLevel % 8];
            cellOffsetX[fadeLevel] = targetX[fadeLevel];
            targetY[fadeLevel] = columnX[fadeLevel / 8];
            cellOffsetY[fadeLevel] = targetY[fadeLevel];
            // Only the low byte is replaced, so flag bits above it survive. baseStats keeps a
            // per-kind count that moves by one for each converted tile.
            for (k = 0; k < 64; k++) {
                if ((boardTiles[k] & 0xff) == powerCellType) {
                    boardTiles[k] = specialReplace + (boardTiles[k] & ~0xff);
                    baseStats[powerCellType]--;
                    baseStats[specialReplace]++;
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
        addActor(new AnimatedSprite(1, new int[]{1}, sprites2[13],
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
            setTitle(getLibraryString(407));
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
                setTitle(getLibraryString(170 + (achievement - 9)));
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
        breakCount = -1;
        int cell = cursorCol + cursorRow2 * 8;
        // When the cursor is on a value-25 cell, scans forward, wrapping from the last cell to 0,
        // for a cell that is neither 25 nor revealed as 26. The scan gives up after boardWidth *
        // boardHeight steps, so a board with no such cell cannot loop forever.
        if (boardTiles[cell] == 25) {
            for (step = 0; (cellRevealed[cell] == 26 || boardTiles[cell] == 25) &&
                    step < boardWidth * boardHeight; step++) {
                if (cell < boardWidth * boardHeight - 1) {
                    cell++;
                } else {
                    cell = 0;
                }
            }
            cursorCol = cell % boardWidth;
            cursorRow2 = cell / boardWidth;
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
                endCountdown = 1000;
            }
        }

        if (allFilled) {
            stateTicks = 0;
            blinkTimer = 0;
            setScreenMode(6);
            return;
        }
        // While the board is hidden, queued input and actors are discarded and nothing else is
        // processed.
        if (boardHidden) {
            dragStartX = 0;
            dragStartY = 0;
            clearActors();
            return;
        }
        if (processMatchQueue()) {
            return;
        }
        int current = cursorCol + cursorRow2 * 8;
        int group = cellFlags2[current] & 0x3f;
        // Only one kind of press activates the whole group under the cursor. The group's kindUsage
        // keeps its upper bits and has its low 6 bits set to 1 (0x45 becomes 0x41). Every cell
        // whose group byte equals the group is marked dirty.
        if (((keyState & 2) != 0) && lockCounter == 0) {
            if (group != 0) {
                dragDistance = 0;
                kindUsage[group] &= ~0x3f;
                kindUsage[group]++;
                kindActive[group] = 1;
                pendingRedraw = true;
                for (k = 0; k < 64; k++) {
                    if (cellFlags2[k] == group) {
                        cellDrawType[k] = boardTiles[k];
                        cellDirty[k] = 2;
                    }
                }
                breakCount = current;
                animRow = 0;
                boardMode = 47;
                boardTurn = cursorCol;
                boardPhase = cursorRow2;
                configureSound(26, 1, 1);
            }
        }
        // A select press records the cell in breakCount and its value in pauseTimer2 for the later
        // swap steps.
        if ((((keyState & 0x4020) != 0)) && lockCounter == 0) {
            int idx = cursorCol + cursorRow2 * 8;
            chainCounter = 0;
            pauseTimer2 = boardTiles[idx];
            breakCount = idx;
            cellDrawType[idx] = -1;
            // Tiles with bit 0x10000 choose drawCount from animFrames2 using the frame counter.
            // Example: frameCounter3 = 9 and colorCount = 5 give index (8 / 4) % 5 = 2.
            if ((pauseTimer2 & 0x10000) == 0x10000) {
                drawCount = animFrames2[(frameCounter3 - 1) / 4 % colorCount];
                bonusCount2++;
            }
            if (pauseTimer2 != 26 && pauseTimer2 != 25) {
                startSound(0);
            }
            // The non-short-circuit & means isPassable is always called. In game mode 1, except
            // for sub-mode 7, isCellSelected decides instead.
            boolean canMove = isPassable(pauseTimer2) & pauseTimer2 != 25;
            if ((gameMode == 1) && (gameMode2 != 7)) {
                canMove = isCellSelected(idx);
            }
            if (canMove) {
                spawnTileEffect(idx);
                return;
            }
        }
        if (!boardSolved) {
            resetHintFlags();
        }
        // Sub-mode 4 ends with popup step 7 once animStep2 reaches 0. Other sub-modes go to popup
        // step 17, but only when the board is solved and the round is not already finished.
        if ((gameMode2 == 4) && animStep2 == 0) {
            startPage(1);
            setTitle(getLibraryString(400));
            setSubtitle(getLibraryString(399));
            measureMenu();
            setListOffset(28);
            setPanelLayout(5, 5);
            setScreenMode(7);
            stateTicks = 0;
            blinkTimer = 0;
            startSound(11);
            return;
        }
        if ((gameMode2 != 4) && boardSolved && animStep2 == 0 && !allFilled) {
            setScreenMode(17);
            stateTicks = 0;
            startPage(1);
            setTitle(getLibraryString(76));
            setSubtitle(getLibraryString(88));
            measureMenu();
            setPanelLayout(5, 5);
            return;
        }
        stateTicks++;
        int d2;
        // After 150 idle ticks one hint is chosen. The scan starts at a random cell and a random
        // direction, and the first set bit of cellHintFlags wins. Bits 0 to 3 pair the cell with
        // its left, right, upper (idx - 8) and lower (idx + 8) neighbour.
        if (stateTicks > 150) {
            stateTicks = 0;
            if ((gameMode2 != 4) && boardSolved && animStep2 > 0 && extraFlag == 1) {
                int start = randomBelow(64);
                for (k = 0; k < 64; k++) {
                    int idx = (start + k) % 64;
                    int dir = randomBelow(4);
                    for (int j2 = 0; j2 < 4; j2++) {
                        d2 = (dir + j2) % 4;
                        if ((cellHintFlags[idx] & 1 << d2) != 0) {
                            blinkTimer = 16;
                            blinkHorizontal = true;
                            switch (d2 + 1) {
                                case 1:
                                    blinkFrom = idx - 1;
                                    blinkTo = idx;
                                    break;
                                case 2:
                                    blinkFrom = idx;
                                    blinkTo = idx + 1;
                                    break;
                                case 3:
                                    blinkFrom = idx - 8;
                                    blinkTo = idx;
                                    blinkHorizontal = false;
                                    break;
                                case 4:
                                    blinkFrom = idx;
                                    blinkTo = idx + 8;
                                    blinkHorizontal = false;
                                    break;
                            }
                            // Setting both loop counters to their limits leaves both loops once
                            // the first hint is found.
                            j2 = 4;
                            k = 64;
                            int current2 = cursorCol + cursorRow2 * 8;
                            // If the cursor already sits on either hinted cell, the hint is
                            // dropped silently.
                            if (blinkFrom != current2 && blinkTo != current2) {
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
        // Acting on a held button ends the round in a way that depends on gameMode2. Sub-mode 8
        // moves on only while another decodedA entry remains. Sub-mode 7 sets a completion flag
        // but does not set allFilled.
        if (buttonHeld && buttonAction == 0) {
            buttonHoldTime = 0;
            if (gameMode2 == 4) {
                allFilled = true;
                flagsE[flagIndexE] = 1;
                endCountdown = 1000;
                for (k = 0; k < 5; k++) {
                    lifeCounters[k] = 1;
                }
            } else if (gameMode2 == 6) {
                setScreenMode(2);
                stateTicks = 0;
                allFilled = true;
                return;
            } else if (gameMode2 == 8) {
                if (levelIndex2 < decodedA.length - 1) {
                    allFilled = true;
                    currentScore = decodedA[levelIndex2 + 1];
                    stateTicks = 0;
                    blinkTimer = 0;
                    setScreenMode(6);
                    return;
                }
            } else {
                if (gameMode2 != 7) {
                    allFilled = true;
                }
                switch (gameMode2) {
                    case 0:
                        // Each sub-mode records completion in its own flag array at its current
                        // index. Sub-mode 0 also sets all five lifeCounters to 1.
                        historyA[flagIndexA] = 1;
                        for (k = 0; k < 5; k++) {
                            lifeCounters[k] = 1;
                        }
                        break;
                    case 1:
                        flagsB[flagIndexB] = 1;
                        break;
                    case 2:
                        flagsC[flagIndexC] = 1;
                        break;
                    case 3:
                        flagsD[flagIndexD] = 1;
                        break;
                }
            }
            return;
        } else if (buttonHeld && buttonAction == 1) {
            buttonHoldTime = 0;
            return;
        } else if (buttonHeld && buttonAction == 2) {
            buttonHoldTime = 0;
            return;
        } else if (buttonHeld && buttonAction == 3) {
            buttonHoldTime = 0;
        }
    }

    /**
     * Step handler while a tile is picked up (breakCount). It waits for a direction key, tries the
     * swap on a copy of the board, and then commits it, rejects it as blocked, or sends it to step
     * 10.
     */
    private static void handleTileSwap() {
        dragStartX = 0;
        dragStartY = 0;
        if (!boardSolved) {
            resetHintFlags();
        }
        smoothStep(14);

        // The select keys again put the tile down unmoved and return to idle step 0.
        if (((keyState & 0x4020) != 0)) {
            int cell = cursorCol + cursorRow2 * 8;
            targetX[cell] = columnX[cursorCol];
            targetY[cell] = rowY[cursorRow2];
            stateTicks = 0;
            boardMode = 0;
            dragDistance = 0;
            return;
        }
        stateTicks = stateTicks + 1;
        // Repeats the marker sprite every 20 ticks while the tile is held.
        if (stateTicks == 20) {
            stateTicks = 0;
            int cell = cursorCol + cursorRow2 * 8;
            addActor(new AnimatedSprite(1, new int[]{1}, sprites2[13],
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
        } else if ((keyState & 0x404) != 0 && cursorRow2 > 0) {
            animRow = 3;
        } else if ((keyState & 0x900) != 0 && cursorRow2 < boardHeight - 1) {
            animRow = 4;
        }
        if (animRow != 0) {
            dragDistance = 0;
            costMode = true;
            int cell = cursorCol + cursorRow2 * 8;
            targetX[cell] = columnX[cursorCol];
            targetY[cell] = rowY[cursorRow2];
            // fadeLevel becomes the neighbour's cell, breakCount ± 1 or ± 8 to match the stride.
            fadeLevel = breakCount;
            switch (animRow) {
                case 1:
                    if (cursorCol > 0) {
                        fadeLevel = fadeLevel - 1;
                    }
                    break;
                case 2:
                    if (cursorCol < boardWidth - 1) {
                        fadeLevel = fadeLevel + 1;
                    }
                    break;
                case 3:
                    if (cursorRow2 > 0) {
                        fadeLevel = fadeLevel - 8;
                    }
                    break;
                case 4:
                    if (cursorRow2 < boardHeight - 1) {
                        fadeLevel = fadeLevel + 8;
                    }
                    break;
            }
            // A neighbour of value 26 cannot be swapped; the tile stays held.
            if (boardTiles[fadeLevel] == 26) {
                return;
            }
            boolean blocked = false;
            // A special tile (bit 0x80) may swap with a plain tile (value below 6) only when that
            // tile equals its own value minus 128. The same rule applies with the roles reversed.
            // Example: 130 next to 2 is allowed, but 130 next to 3 is blocked.
            if ((pauseTimer2 & 0x80) != 0 && (boardTiles[fadeLevel] < 6) && boardTiles[fadeLevel] != pauseTimer2 - 128) {
                blocked = true;
            }
            if ((boardTiles[fadeLevel] & 0x80) != 0 && pauseTimer2 < 6 && pauseTimer2 != boardTiles[fadeLevel] - 128) {
                blocked = true;
            }
            if (blocked) {
                stateTicks = 0;
                boardMode = 14;
                powerCellType = -1;
                specialReplace = -1;
                failedSwaps = failedSwaps + 1;
                attemptCount = attemptCount + 1;
                if (gameMode2 == 4) {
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
            if (tryMoveDirection(animRow, cursorCol, cursorRow2, false)) {
                // A swap is valid if either moved cell makes a match, or if either tile has kind
                // 22.
                matchA = hasMatchAt(cursorCol, cursorRow2, true, true) | (boardTiles[breakCount] & 0xff) == 22;

                int oldCol = cursorCol;
                int nextRow = cursorRow2;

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

                matchB = hasMatchAt(oldCol, nextRow, true, true) | (boardTiles[fadeLevel] & 0xff) == 22;
                moved = matchA | matchB;
            }

            for (k = 0; k < 64; k++) {
                boardTiles[k] = savedTiles[k];
            }
            if (moved) {
                if (gameMode2 == 4) {
                    boardReady = true;
                }
                cellOffsetX[cell] = targetX[cell];
                cellOffsetY[cell] = targetY[cell];
                // Repeats the move for real, this time with the last argument true for
                // tryMoveDirection and false for hasMatchAt.
                tryMoveDirection(animRow, cursorCol, cursorRow2, true);
                hasMatchAt(cursorCol, cursorRow2, true, false);
                int oldCol = cursorCol;
                int nextRow = cursorRow2;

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
                if (!matchA && (boardTiles[breakCount] & 0xff) == 23) {
                    boardTiles[breakCount] ^= 15;
                }
                if (!matchB && (boardTiles[fadeLevel] & 0xff) == 23) {
                    boardTiles[fadeLevel] ^= 15;
                }

                // The cursor follows the tile to its new cell before control passes to step 4 at
                // tick 2.
                cursorCol = oldCol;
                cursorRow2 = nextRow;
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
     * Flags every cell whose kind equals drawCount in cellHasItem and sets its cellCount to 127.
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
                if ((k = boardTiles[cell] & 0xff) != drawCount) {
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
        addActor(new AnimatedSprite(1, 10, sprites2[13], 2,
                boardOriginX + cellOffsetX[breakCount] + 10,
                boardOriginY + cellOffsetY[breakCount] + 10, -1));
        comboLevel = 1;
        groupCount = 0;
        matchSumY = 0;
        hintIndex = 0;
        hasDropped = false;
        setScreenMode(2);
        hintCounter = 0;
        stateTicks = 0;
    }

    /**
     * Resolves matches after a move. If countMatches leaves matchSumY at 3 or more, the linked
     * cells become the next set to clear and the combo grows. Otherwise the board returns to idle.
     */
    private static void tickResultScreen() {
        smoothStep(14);
        // Going past level index 1 resets the sequence and paints straight into screenGraphics. It
        // draws wrapped library string 67 (160 wide) and redraws the bottom row, cells 56 to 63.
        if (pageStep == 2) {
            pageStep = 1;
            levelIndex++;
            if (levelIndex > 1) {
                pageStep = 0;
                gameMode = 0;
                levelIndex = 0;
                short[] s;
                s = textFont.wrap(getLibraryString(67), 160);
                // The clip height is s[0] + 1 times BitmapFont.lineHeight, and the width is s[1]
                // times BitmapFont.tileData.
                paintClipped(6, 192, s[1] * BitmapFont.tileData, (s[0] + 1) * BitmapFont.lineHeight);
                for (int k = 0; k < 8; k++) {
                    int cell = 56 + k;
                    int x = cellOffsetX[cell] + 10 + 4;
                    int y = cellOffsetY[cell] + 10 + 25;
                    int kind = boardTiles[cell];
                    drawCellBackground(screenGraphics, cell, x - 10, y - 10);
                    drawCellSprite(screenGraphics, kind, x, y, false);
                }
            }
        }
        countMatches();
        processMatchQueue();
        if (matchSumY >= 3) {
            for (int k = 0; k < 64; k++) {
                cellHasItem[k] = cellLinked[k];
            }
            // Both best-combo records are raised to the current combo before it is incremented.
            if (hiScoreD < comboLevel) {
                hiScoreD = comboLevel;
            }
            if (labelI < comboLevel) {
                labelI = comboLevel;
            }
            comboLevel++;
            stateTicks = 0;
            hintCounter = 0;
            // Outside campaign mode the next cascade runs at once through step 2. In campaign
            // mode, screen mode 0 takes over.
            if (!campaignMode) {
                boardMode = 2;
                updateBoard();
                return;
            }
            setScreenMode(0);
            return;
        }
        boardSolved = false;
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
                targetX[cell] = c * 21;
                targetY[cell] = r * 21;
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
        // Any flagBits2 bit other than 0x40000 cancels: layout -1 and back to step 0.
        if ((flagBits2 & ~0x40000) != 0) {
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
}
