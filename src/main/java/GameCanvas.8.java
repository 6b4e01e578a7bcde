import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] TILE_Y;
    public static final byte[] packedBytes;
    public static final int[] TILE_FLAGS;
    public static final int[] TILE_X;
    public static int screenState;
    public static GameCanvas canvas;
    public static int pointerX;
    public static int pointerY;
    public static boolean pointerPressed;
    public static int clearCounter;
    public static boolean paused;
    public static boolean running;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int stage;
    public static int hintCount2;
    public static boolean soundEnabled;
    public static boolean vibraEnabled;
    public static int[] hiScores;
    public static int[] menuItems;
    public static int[] cellPieces;
    public static int[] menuStack;
    public static int[] soundIds;
    public static int[] keyMap;
    public static int[] layerRange;
    public static byte[] saveData;
    public static int[][] levelData;
    public static int gameMode;
    public static int menuIndex;
    public static byte[] settings;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static byte[] angleLut;
    public static int levelCount;
    public static int worldIndex;
    public static int levelIndex2;
    public static boolean flipBoard;
    public static int currentLevel;
    public static int nextLevel;
    public static boolean completed;
    public static int score;
    public static int highScore;
    public static int chainCount;
    public static int bonusScore;
    public static int moveCount;
    public static int bestMoves;
    public static byte defaultTile;
    public static int tileCount;
    public static int tileTarget;
    public static int ballCount;
    public static int lastCellIndex;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static boolean dirtyMenu;
    public static boolean hasAudio;
    public static byte language;
    public static int textScroll;
    public static int boardPadX;
    public static int boardSpan;
    public static int animFrame;
    public static int animDelay;
    public static int animLimit;
    public static int[] columnX;
    public static int[] rowY;
    public static int boardWidth;
    public static int boardHeight;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int boardStride;
    public static int comboMeter;
    public static boolean campaignMode;
    public static int animTimer;
    public static int[] boardTiles;
    public static int[] savedTiles;
    public static int[] cellHasItem;
    public static int[] cellLinked;
    public static int[] cellRevealed;
    public static int[] cellDrawType;
    public static int[] cellDirty;
    public static int[] cellColsCache;
    public static int[] cellOffsetY;
    public static int[] targetX;
    public static int[] targetY;
    public static int cursorCol;
    public static int cursorRow2;
    public static int[] lifeCounters;
    public static int drawCount;
    public static int[] boardBounds;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int colorCount;
    public static int boardMode;
    public static int stateTicks;
    public static int animRow;
    public static int gameMode2;
    public static int breakCount;
    public static int fadeLevel;
    public static int attemptCount;
    public static int lastGameTick;
    public static int extraLives;
    public static int achievementProgress;
    public static String titleText;
    public static int comboLevel;
    public static boolean allFilled;
    public static boolean boardSolved;
    public static int blinkTimer;
    public static int frameTick;
    public static int lapTicks;
    public static int lapLength;
    public static int displayedBonus;
    public static boolean isLapMode;
    public static int elapsedTicks;
    public static boolean levelChanged;
    public static int changeFlag;
    public static int colCount;
    public static int turnIndex;
    public static boolean locked;
    public static final int[] neighborOffsets;
    public static int lockCounter;
    public static byte[] cellFlags2;
    public static byte[] cellDirection;
    public static byte[] cellNextA;
    public static byte[] cellNextB;
    public static int[] kindUsage;
    public static int[] kindActive;
    public static boolean isScrolling;
    public static boolean hasDropped;
    public static boolean hasMerged;
    public static int db;
    public static boolean quitRequested;
    public static int dialogType;
    public static String firstLine;
    public static String secondLine;
    public static String[] menuBackup;
    public static int effectCount;
    public static boolean effectPending;
    public static int flagBits2;
    public static int keyState;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragDistance;
    public static int drawDirty;
    public static int drawFlagB;
    public static BitmapFont textFont;
    public static BitmapFont[] sprites2;

    private static void refreshState() {
        drawDirty = -1;
        if (stage == 0) {
            startSound(14);
        }
        if ((keyState & 0x4020) != 0) {
            releaseSound();
            clearActors();
            enterNextLevel();
        }
        removeDeadActors();
    }

    private static void drawScreen(Graphics graphics) {
        if (drawFlagB != 0) {
            clearActors();
            drawFlagB = 0;
            textFont.style = 0;
            drawHeader();
            Object obj = null;
            String text = getLibraryString(22);
            if (boardPadX != -1) {
                resetLayerRange();
                text = new StringBuffer().append("\u0001\u0002").append(getLibraryString(201)).append('\u0001').append('\u00ff').append(getLibraryString(181 + 2 * boardPadX)).toString();
            } else if (boardSpan != -1) {
                text = new StringBuffer().append("\u0001\u0002").append(getLibraryString(199)).append('\u0001').append('\u00ff').append(getLibraryString(boardSpan)).toString();
            }
            int filled = 0;
            for (int cell = ballCount; cell < lastCellIndex; cell++) {
                if (angleLut[cell] == 1) {
                    filled++;
                }
            }
            if (angleLut[levelIndex2] == 1 && levelChanged && changeFlag == 1 || filled % 7 == 0) {
                String title = getLibraryString(13);
                String message = new StringBuffer().append("\n").append(getLibraryString(421)).toString();
                short[] lines = textFont.wrapText(message, 150);
                int panelHeight = (lines[0] - 1) * BitmapFont.lineHeight;
                drawPanelFull(screenGraphics, 82 - (panelHeight >> 1), 58 + panelHeight, true, textFont, title, true, true);
                textFont.style = 2;
                short[] wrapped = textFont.wrapText(message, 150);
                textFont.drawWrapped(screenGraphics, message, wrapped, 88, 86, 0, -1, 17);
            }
            int offset = 0;
            int boundsHeight = boardBounds[3] - boardBounds[1] >> 8;
            AnimatedSprite sprite;
            addActor(sprite = new AnimatedSprite(0, 25, sprites2[13], 2, 88, 39 - (boundsHeight >> 1), 8960));
            markActive(sprite);
        }
        if (drawDirty != 0) {
            drawDirty = 0;
            graphics.drawImage(backgroundImage, 0, 0, 20);
            int oldAlign = textFont.alignMode;
            textFont.setAlignMode(1);
            if (hintCount2 != 21 || hintCount2 != 41) {
                drawCaption(graphics, textFont, getLibraryString(386), 1);
            }
            textFont.setAlignMode(oldAlign);
        }
        paintActors(graphics);
    }

    private static boolean isSoundOn() {
        int cmp = 0;
        boolean result;
        if (defaultTile == 0) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    private static void setVolume(byte volume) {
        defaultTile = volume;
    }

    private static int countCompletedRows() {
        int count = 0;
        for (int i = 0; i < angleLut.length; i++) {
            if (angleLut[i] == 1) {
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
        if (gameMode2 == 0) {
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
        if (hintCount2 != 4) {
            return false;
        }
        if (isMenuActive()) {
            return true;
        }
        if (boardMode != 36 && (boardMode != 35 || !allFilled) && boardMode != 17 && boardMode != 21 && boardMode != 22 && boardMode != 8) {
            return true;
        }
        return false;
    }

    private static boolean trySave() {
        if (!canAutoSave()) {
            if (isMenuActive()) {
                for (int i = 0; i < 64; i++) {
                    cellDrawType[i] = -1;
                }
            }
            return false;
        }
        releaseSound();
        System.gc();
        for (int i = 1; i <= cellPieces.length - 3; i++) {
            int piece = cellPieces[i] & ~0x30000;
            if (piece == 36) {
                if (boardMode == 46 || boardMode == 6) {
                    cellPieces[i] |= 0x10000;
                } else {
                    cellPieces[i] &= ~0x10000;
                }
            }
            if (piece == 37) {
                if (flipBoard) {
                    cellPieces[i] |= 0x20000;
                } else {
                    cellPieces[i] &= ~0x20000;
                }
            }
        }
        releaseSound();
        pushState();
        setMenuItems(cellPieces, 1);
        setScreen(5);
        if (!dirtyMenu) {
            drawBoard(screenGraphics);
            paintActors(screenGraphics);
        }
        return true;
    }

    private static void tickGame() {
        quitRequested = false;

        if (quitRequested) {
            resetInput(0);
            drawDirty = -1;
            drawFlagB = -1;

            for (int i = 0; i < 64; i++) {
                cellDirty[i] = 2;
            }

            if (effectPending) {
                effectCount++;
                showEffectMessage();
                boardMode = 4;
            } else {
                startPage(dialogType);

                if (dialogType == 2) {
                    setMenuLines(menuBackup);
                } else {
                    setTitle(firstLine);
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
                setScreen(2);
                dirtyMenu = false;
                gameMode2 = 0;
                setMenu(hiScores);
            } else {
                dirtyMenu = false;
                hasAudio = false;
                gameMode2 = 7;
                currentLevel = packedBytes[gameMode2];
                resetSelection();
            }
        } else if ((keyState & 0x4000) == 0 && (keyState & 0x20) == 0 || !completed) {
            if ((keyState & 0x4000) == 0 && (keyState & 0x20) == 0 || boardMode != 23 || getScreen() == 21) {
                if (((flagBits2 & 0x10000) != 0 || clearCounter == 0) && trySave()) {
                    return;
                }
            } else {
                dirtyMenu = false;
                hasAudio = false;
                gameMode2 = 7;
                currentLevel = packedBytes[gameMode2];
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
                    updateBoard2();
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
                    if (displayedBonus < 0) {
                        displayedBonus = 0;
                    }
                    if (displayedBonus == 0) {
                        if (!allFilled && gameMode2 == 7) {
                            setScreenMode(7);
                            stateTicks = 0;
                            blinkTimer = 0;
                            startSound(11);
                        }
                        if (!allFilled && (gameMode2 == 0 || gameMode2 == 2 || gameMode2 == 1 || gameMode2 == 3
                                || gameMode2 == 5 || gameMode2 == 6 || gameMode2 == 8 || gameMode2 == 4)) {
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
                            db += 1;
                            if (!isLapMode) {
                                if (!campaignMode) {
                                    if (gameMode == 0 || gameMode2 == 7) {
                                        displayedBonus -= 1;
                                    }
                                } else {
                                    comboMeter -= 1;
                                    if (comboMeter <= 0) {
                                        campaignMode = false;
                                    }
                                }

                                if (displayedBonus < 0) {
                                    displayedBonus = 0;
                                }
                            }
                        }

                        if (isLapMode) {
                            lapTicks += 1;
                            if (lapTicks >= lapLength) {
                                lapTicks = 0;
                                if (lapLength < 1) {
                                    lapLength = 1;
                                }

                                if (!campaignMode) {
                                    if (gameMode == 0 || gameMode2 == 7) {
                                        displayedBonus -= 1;
                                    }
                                } else {
                                    comboMeter -= 1;
                                    if (comboMeter <= 0) {
                                        campaignMode = false;
                                    }
                                }

                                if (displayedBonus < 0) {
                                    displayedBonus = 0;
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
        dragDistance = 0;
        if ((keyState & 0x2) != 0) {
            applyChainMove();
        }

        dragStartX = 0;
        dragStartY = 0;
        // Cells are indexed as column + row * 8.
        int cursorCell = cursorCol + cursorRow2 * 8;
        byte cellFlags = cellDirection[cellFlags2[cursorCell] & 0x3f];

        if (!boardSolved) {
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
            int cell = breakCount;
            colCount = 1;
            while (cellNextA[cell] != breakCount && cellNextA[cell] != -1) {
                cell = cellNextA[cell];
                colCount++;
            }

            targetX[cursorCell] = columnX[cursorCol];
            targetY[cursorCell] = rowY[cursorRow2];
            fadeLevel = nextCellInDirection(breakCount, animRow);
            if (boardTiles[fadeLevel] == 26) {
                return;
            }

            cellColsCache[cursorCell] = targetX[cursorCell];
            cellOffsetY[cursorCell] = targetY[cursorCell];
            int liftCell = fadeLevel;
            int previous = breakCount;
            int dir = cellNextA[liftCell] != previous ? 10 : 11;
            turnIndex = (turnIndex + (dir == 10 ? 1 : -1)) % colCount;

            do {
                swapCells(liftCell, previous, true);
                previous = liftCell;
                liftCell = nextCellInDirection(liftCell, dir);
            } while (liftCell != breakCount && liftCell != -1);

            int padding = 0;
            if (animRow == 11) {
                cursorCol = cellNextA[cursorCell] % 8;
                cursorRow2 = cellNextA[cursorCell] / 8;
            }

            if (animRow == 10) {
                cursorCol = cellNextB[cursorCell] % 8;
                cursorRow2 = cellNextB[cursorCell] / 8;
            }
        }

        smoothStep(14);
        stateTicks++;
        if (stateTicks == 20) {
            stateTicks = 0;
            int target = cursorCol + cursorRow2 * 8;
            AnimatedSprite sprite = new AnimatedSprite(1, new int[]{1}, sprites2[13],
                    boardOriginX + targetX[target] + 7, boardOriginY + targetY[target] + 7, null);
            addActor(sprite);
        }

        animRow = 0;
    }

    private static void applyChainMove() {
        int cell = cursorCol + cursorRow2 * 8;
        targetX[cell] = columnX[cursorCol];
        targetY[cell] = rowY[cursorRow2];

        for (int i = 0; i < 64; i++) {
            savedTiles[i] = boardTiles[i];
        }

        int walker = breakCount;
        boolean combo = false;
        do {
            walker = nextCellInDirection(walker, 10);
            boolean match = hasMatchWithFlag(walker % 8, walker / 8, true) | (boardTiles[walker] & 255) == 22;
            combo |= match;
            // Bit 0x40 marks cells of the chain that take part in a match.
            if (match) {
                cellFlags2[walker] |= 64;
            } else {
                cellFlags2[walker] &= ~64;
            }
        } while (walker != breakCount && walker != -1);

        for (int i = 0; i < 64; i++) {
            boardTiles[i] = savedTiles[i];
        }

        byte flagBits = cellFlags2[cell];
        if (combo) {
            int walker2 = breakCount;
            do {
                hasMatchWithFlag(walker2 % 8, walker2 / 8, true);
                if ((cellFlags2[walker2] & 64) == 0 && (boardTiles[walker2] & 255) == 23) {
                    boardTiles[walker2] ^= 15;
                }

                cellFlags2[walker2] &= ~64;
                walker2 = nextCellInDirection(walker2, 10);
            } while (walker2 != breakCount && walker2 != -1);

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
            drawFlagB = -1;
            updateReachable(flagBits & 63, true);
            hasDropped = false;
            cursorCol = cursorCol < 0 ? 0 : (cursorCol > 7 ? 7 : cursorCol);
            cursorRow2 = cursorRow2 < 0 ? 0 : (cursorRow2 > 7 ? 7 : cursorRow2);
        } else {
            updateReachable(flagBits & 63, true);
            stateTicks = 0;
            boardMode = 48;
            cursorCol = cursorCol < 0 ? 0 : (cursorCol > 7 ? 7 : cursorCol);
            cursorRow2 = cursorRow2 < 0 ? 0 : (cursorRow2 > 7 ? 7 : cursorRow2);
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
            int walker = breakCount;
            int next = nextCellInDirection(walker, dir);
            do {
                swapCells(next, walker, true);
                walker = next;
                next = nextCellInDirection(next, dir);
            } while (next != breakCount && next != -1);
        }

        stateTicks = (stateTicks + 1);
        if (stateTicks > 1) {
            stateTicks = 0;
        }

        int cellWalker = breakCount;
        if (turnIndex == 0) {
            do {
                if ((boardTiles[cellWalker] & 255) == 23) {
                    boardTiles[cellWalker] ^= 15;
                }

                if (boardTiles[cellWalker] == 22) {
                    boardTiles[cellWalker] = 131096;
                }

                cellFlags2[cellWalker] &= ~64;
                cellWalker = nextCellInDirection(cellWalker, 10);
            } while (cellWalker != breakCount && cellWalker != -1);

            for (int i = 0; i < 64; i++) {
                cellDrawType[i] = boardTiles[i];
                cellDirty[i] = 2;
            }

            drawDirty = -1;
            drawFlagB = -1;
            locked = true;
            stateTicks = 0;
            boardMode = 0;
        }
    }

    private static int nextCellInDirection(int cell, int dir) {
        int xA, xB;
        switch (dir) {
            case 1:
                xA = cellNextA[cell] % 8 - cursorCol;
                xB = cellNextB[cell] % 8 - cursorCol;
                if (xA != xB) {
                    if ((xA == -1 && xB != -1) || (xB == 1 && xA != 1)) {
                        return cellNextB[cell];
                    }

                    if ((xB == -1 && xA != -1) || (xA == 1 && xB != 1)) {
                        return cellNextA[cell];
                    }
                }
                break;
            case 2:
                xA = cellNextA[cell] % 8 - cursorCol;
                xB = cellNextB[cell] % 8 - cursorCol;
                if (xA != xB) {
                    if ((xA == 1 && xB != 1) || (xB == -1 && xA != -1)) {
                        return cellNextB[cell];
                    }

                    if ((xB == 1 && xA != 1) || (xA == -1 && xB != -1)) {
                        return cellNextA[cell];
                    }
                }
                break;
            case 3:
                xA = cellNextA[cell] / 8 - cursorRow2;
                xB = cellNextB[cell] / 8 - cursorRow2;
                if (xA != xB) {
                    if ((xA == -1 && xB != -1) || (xB == 1 && xA != 1)) {
                        return cellNextB[cell];
                    }

                    if ((xB == -1 && xA != -1) || (xA == 1 && xB != 1)) {
                        return cellNextA[cell];
                    }
                }
                break;
            case 4:
                xA = cellNextA[cell] / 8 - cursorRow2;
                xB = cellNextB[cell] / 8 - cursorRow2;
                if (xA != xB) {
                    if ((xA == 1 && xB != 1) || (xB == -1 && xA != -1)) {
                        return cellNextB[cell];
                    }

                    if ((xB == 1 && xA != 1) || (xA == -1 && xB != -1)) {
                        return cellNextA[cell];
                    }
                }
                break;
            case 10:
                return cellNextA[cell];
            case 11:
                return cellNextB[cell];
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
            if ((cellFlags2[i] & 63) == kind) {
                if (cellNextA[i] != -1) {
                    other = cellFlags2[cellNextA[i]] & 63;
                }
                break;
            }
        }

        if (usage < (kindUsage[other] & 63)) {
            return;
        }

        for (int i = 0; i < 64; i++) {
            if ((cellFlags2[i] & 63) == kind || (cellFlags2[i] & 63) == other) {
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
                    setCursor(boardWidth - 1, cursorRow2);
                }

                int cell = cursorCol + cursorRow2 * 8;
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
                    setCursor(0, cursorRow2);
                }

                int cell = cursorCol + cursorRow2 * 8;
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
                cursorRow2--;
                if (cursorRow2 < 0) {
                    setCursor(cursorCol, boardHeight - 1);
                }

                int cell = cursorCol + cursorRow2 * 8;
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
                cursorRow2++;
                if (cursorRow2 >= boardHeight) {
                    setCursor(cursorCol, 0);
                }

                int cell = cursorCol + cursorRow2 * 8;
                if ((cellRevealed[cell] == 26 || boardTiles[cell] == 25 || boardTiles[cell] == 26) && moves < 64) {
                    continue;
                }
                break;
            }
        }
    }
}
