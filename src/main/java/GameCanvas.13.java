/*
 * Runs an 8 by 8 tile-matching board whose whole state lives in static fields, so the methods
 * share data only through those fields. loadLevel reads one library entry for stageIndex, takes
 * the board size from its first two bytes and hands the bytes to parseLevel. parseLevel fills
 * cellValues through mapTileCode, decodes an optional flag byte, a move list, multi-cell items
 * with their cell rings, and two quest counters, then resets the per-cell animation arrays.
 * resetHintFlags counts available moves by trial swaps, and paintBoard redraws the screen only
 * when needsPaint or needsBackPaint asks for it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] lookupTable;
    public static Image backgroundImage;
    public static Graphics graphics;
    public static int cameraX;
    public static int pauseDelay;
    public static int level;
    public static boolean active;
    public static int[] rowCounts;
    public static int[] bulletYs;
    public static int[] columnCounts;
    public static int[] effectX;
    public static int[][] stageLayouts;
    public static int spawnDelay;
    public static int boardOffset;
    public static int bossHealth;
    public static int bossTimer;
    public static int resultScore;
    public static byte[] gemSlots;
    public static int stageIndex;
    public static byte difficulty2;
    public static int cursorY;
    public static int tokenY;
    public static int pieceX;
    public static int matchCountA;
    public static int matchCountB;
    public static int matchCountC;
    public static int[] boardXOffsets;
    public static int[] boardYOffsets;
    public static int boardWidth;
    public static int boardHeight;
    public static int sequenceLength;
    public static boolean sequencePlaying;
    public static boolean sequenceInput;
    /**
     * Board cells indexed col + row * 8 over 64 entries; bit 128 marks a cell that resetHintFlags
     * checks against its neighbours, and the values 25 and 28 are left out of liveTiles.
     */
    public static int[] cellValues;
    public static int[] cellDelays;
    public static int[] cellSnapshot;
    public static int[] cellAlpha;
    public static int[] cellOffsetX;
    public static int[] cellOffsetY;
    public static int[] cellTargetX;
    public static int[] cellTargetY;
    public static int boardPixelX;
    public static int boardPixelY;
    public static int stageId;
    public static int previousStageId;
    public static int gameMode;
    public static int lastSelectX;
    public static String messageText;
    public static int chainCount;
    /**
     * Per-cell hint bits written by resetHintFlags: 2 and 1 mark the left and right cell of a
     * horizontal move, 8 and 4 the upper and lower cell of a vertical one.
     */
    public static int[] saveValues;
    public static boolean boardDirty;
    /**
     * Move count built by resetHintFlags and zeroed by parseLevel, so it is only meaningful after
     * resetHintFlags has run on the current board.
     */
    public static int settleFlag;
    /**
     * Index of the current animation frame in stepBytes; paintOverlay advances it and wraps it to
     * 0.
     */
    public static int stepDelay;
    /**
     * Frame list read by paintOverlay: each frame is a count byte n followed by n groups of four
     * bytes.
     */
    public static byte[] stepBytes;
    public static int liveTiles;
    public static int questProgress;
    public static int questGoal;
    public static boolean noMatchesLeft;
    public static int bonusLeft;
    public static boolean fullBoard;
    public static int inventoryCount;
    public static int inventorySlot;
    public static int inventoryMax;
    public static int inventoryWeight;
    /**
     * Per-cell item number, where 0 means no item and k means item slot k; parseLevel stores the
     * file's item id plus one.
     */
    public static byte[] itemNames;
    /**
     * Per item slot: 0 for a horizontal bar, 2 for a vertical bar, 1 for a ring; -1 when empty.
     */
    public static byte[] itemDescs;
    /**
     * Per-cell index of the next cell on the same item's ring, or -1.
     */
    public static byte[] itemIcons;
    /**
     * Per-cell index of the previous cell on the same item's ring, or -1.
     */
    public static byte[] itemPrices;
    public static int[] itemStock;
    public static int[] itemValues;
    public static int[] itemLevels;
    public static int[] itemSlots;
    public static int[] itemFlags;
    public static byte[] shopNames;
    public static byte[] shopDescs;
    public static int[] shopOrder;
    public static int[] shopStock;
    public static int itemCount;
    public static short[] dataShorts;
    public static boolean trailFade;
    public static String[] textTable;
    public static int keyState;
    /**
     * Any nonzero value asks paintBoard for a front repaint; paintBoard clears it before drawing.
     */
    public static int needsPaint;
    /**
     * Any nonzero value asks paintBoard to redraw the header, the result dialog and the keys;
     * paintBoard clears it before drawing.
     */
    public static int needsBackPaint;
    public static BitmapFont smallFont;
    public static BitmapFont[] gyroStates;

    /**
     * Counts the available moves into settleFlag and marks in saveValues the cells
     * whose swap with the right or lower neighbour makes a match.
     */
    private static void resetHintFlags() {
        // Counts and hint bits are rebuilt from scratch on every call, so results from an earlier
        // board never carry over.
        settleFlag = 0;
        int idx;
        for (idx = 0; idx < 64; ++idx) {
            saveValues[idx] = 0;
        }
        idx = -1;
        int row, col;
        for (row = 0; row < 8; ++row) {
            for (col = 0; col < 8; ++col) {
                // For a cell with bit 128 set, each orthogonal neighbour that matchesType accepts
                // adds one to the count, so a cell with two such neighbours adds two.
                if ((cellValues[++idx] & 128) != 0) {

                    if (col > 0 && matchesType(cellValues[idx], idx - 1)) {
                        ++settleFlag;
                    }

                    if (col < boardWidth - 1 && matchesType(cellValues[idx], idx + 1)) {
                        ++settleFlag;
                    }

                    if (row > 0 && matchesType(cellValues[idx], idx - 8)) {
                        ++settleFlag;
                    }

                    if (row < boardHeight - 1 && matchesType(cellValues[idx], idx + 8)) {
                        ++settleFlag;
                    }

                }
                // A cell holding exactly 1 << 16 counts as one available move on its own.
                if (cellValues[idx] == 1 << 16) {
                    ++settleFlag;
                }

                // Column 7 is skipped first because idx + 1 would wrap to the next row; thanks to
                // the short circuit, cellValues[idx + 1] is never read past index 63.
                if (col == 7 || !isPassable(cellValues[idx]) || !isPassable(cellValues[idx + 1])) {
                    continue;
                }
                // trial swap with the right neighbour, undone below
                int swap = cellValues[idx];
                cellValues[idx] = cellValues[idx + 1];
                cellValues[idx + 1] = swap;

                // Both cells are tested because the moved tile can complete a match at either end
                // of the swap. Example: swapping cells 10 and 11 into a match sets saveValues[10]
                // |= 2, saveValues[11] |= 1 and adds 2 to the count.
                if (isSpecialMatch(col, row) || isSpecialMatch(col + 1, row)) {
                    saveValues[idx] |= 2;
                    saveValues[idx + 1] |= 1;
                    settleFlag += 2;
                }

                // Undoing the trial swap is required: callers expect the board to be unchanged
                // when the method returns.
                cellValues[idx + 1] = cellValues[idx];
                cellValues[idx] = swap;
            }
        }
        idx = -1;
        int dst;
        // Only rows 0 to 6 have a lower neighbour, so idx + 8 reaches at most 55 + 8 = 63.
        for (int row1 = 0; row1 < 7; ++row1) {
            for (dst = 0; dst < 8; ++dst) {
                ++idx;
                if (!isPassable(cellValues[idx]) || !isPassable(cellValues[idx + 8])) {
                    continue;
                }
                // trial swap with the lower neighbour, undone below
                col = cellValues[idx];
                cellValues[idx] = cellValues[idx + 8];
                cellValues[idx + 8] = col;
                if (isSpecialMatch(dst, row1) || isSpecialMatch(dst, row1 + 1)) {
                    saveValues[idx] |= 8;
                    saveValues[idx + 8] |= 4;
                    settleFlag += 2;
                }
                cellValues[idx + 8] = cellValues[idx];
                cellValues[idx] = col;
            }
        }
        // Marks that the hint data now matches the board, the reverse of parseLevel clearing
        // boardDirty.
        boardDirty = true;
    }


    private static void handlePendingState() {
        // When any key bit in this mask is set, the pending state is popped, input is reset,
        // pauseDelay is set to -2, the sound is released and screen 23 is shown, with both repaint
        // flags raised; with no such key, only a front repaint is requested.
        if ((keyState & 81952) != 0) {
            popState();

            needsPaint = -1;
            needsBackPaint = -1;

            resetInput(0);
            pauseDelay = -2;

            releaseSound();
            setScreen(23);
            spawnDelay = 0;
            needsBackPaint = -1;
        } else {
            needsPaint = -1;
        }
    }

    /**
     * The two passes run independently: the back pass draws through the static graphics field, and
     * the front pass draws backgroundImage onto g followed by the animated sprite frame.
     */
    private static void paintBoard(Graphics g) {
        // background
        if (needsBackPaint != 0) {
            needsBackPaint = 0;
            drawHeader();
            paintOverlay(graphics, true);
            drawKeys(graphics, 71, 66);
        }

        if (needsPaint != 0) {
            needsPaint = 0;
            g.drawImage(backgroundImage, 0, 0, 0);
            paintOverlay(g, false);
        }
    }

    private static void paintOverlay(Graphics g, boolean settle) {
        // With settle set, the result dialog is laid out and stepDelay goes back to 0, so the
        // sprite animation starts again from its first frame on the next front pass.
        if (settle) {
            stepDelay = 0;
            String yesLabel = getLibraryString(131);

            // On level 7 the label comes from string 62 and the last three layout arguments are
            // -1; on other levels they are bossHealth + 1 and bossTimer, and the label is the
            // library string at index resultScore.
            String noLabel = level == 7 ? getLibraryString(62) : getLibraryString(resultScore);
            int actW = 0;
            String bHi = null;
            layoutOptionButton(
                    102, 157, smallFont, noLabel,
                    smallFont, yesLabel,
                    152, 1, bHi, -1,

                    false, 90, 6,
                    level != 7, level != 7 ? bossHealth + 1 : -1, level != 7 ? bossTimer : -1,
                    true);

            return;
        }

        // each frame is a sprite count followed by four bytes per sprite; skip to the current frame
        int end = 0;
        int frames = 0;
        // Skips whole frames to reach frame stepDelay. Example: with a first count byte of 2 and
        // stepDelay = 1, end = 0 + 1 + 4 * 2 = 9, so the next frame's count is read from index 9.
        while (frames < stepDelay) {
            end += 1 + 4 * stepBytes[end];
            ++frames;
        }
        int num = stepBytes[end];
        end++;
        int i = 0;
        int t;

        int dx, index, dy;
        while (i < (int) num) {
            index = stepBytes[end++];
            t = stepBytes[end++];
            // Sprite offsets are scaled by 21/100 with integer division that truncates toward
            // zero: a byte of 50 gives 88 + 1050 / 100 = 98, and -50 gives 88 - 10 = 78.
            dx = 88 + stepBytes[end++] * 21 / 100;
            dy = boardOffset + 6 + 45 + stepBytes[end++] * 21 / 100;
            // The first of the four bytes selects the sprite in gyroStates starting at 32, and the
            // second is passed to draw as its frame argument.
            gyroStates[32 + index].draw(g, t, dx, dy, 0, 0, 0);
            i++;

        }
        // Frames advance only on even cameraX, so each frame stays up for two ticks; stepDelay
        // wraps to 0 once the frame just drawn ends at the end of stepBytes.
        if (cameraX % 2 == 0) {
            if (end >= stepBytes.length) stepDelay = 0;
            else stepDelay++;
        }
    }

    private static void resetSelection() {
        // Forces a background repaint before sub-state 4 and screen 21 take over.
        needsBackPaint = -1;
        setSubState(4);
        setScreen(21);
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
        // cellValues.
        for (int dw = 0; dw < 64; dw++) {
            queueEffect(cellValues[dw]);
        }
    }


    private static void clearTileState() {
        itemCount = 0;
        // All five item arrays are cleared up to itemValues.length, so none of them may be shorter
        // than itemValues.
        for (int dw = 0; dw < itemValues.length; ++dw) {
            itemStock[dw] = 0;
            itemValues[dw] = 0;
            itemLevels[dw] = 0;
            // -1 in the slot and flag arrays means no item is placed, while itemNames uses 0 for a
            // cell with no item.
            itemSlots[dw] = -1;
            itemFlags[dw] = -1;
        }

        for (int dw = 0; dw < 64; dw++) {
            itemNames[dw] = 0;
            itemIcons[dw] = (byte) -1;
            itemPrices[dw] = (byte) -1;
            itemDescs[dw] = (byte) -1;

        }

    }

    /**
     * Clears every per-level flag, counter and item table so that parseLevel starts from a blank
     * state; fullBoard can then become true only from the flag byte.
     */
    private static void resetBoardState() {
        questProgress = 0;
        questGoal = 0;

        clearTileState();

        noMatchesLeft = false;
        bonusLeft = 0;
        fullBoard = false;
        inventoryCount = 0;
        inventorySlot = 0;

        sequencePlaying = false;
        sequenceLength = 0;
        trailFade = false;

        for (int dw = 0; dw < dataShorts.length; dw++) {
            dataShorts[dw] = 0;
        }
    }


    private static void parseLevel(byte[] levelBytes) {
        int isCanOrDoor = 0, hasCage = 0;
        resetBoardState();
        // size of the grid
        for (int c0 = 0; c0 < boardWidth * boardHeight; ++c0) {
            cellValues[c0] = mapTileCode(levelBytes[2 + c0]);
            if (cellValues[c0] == 29) bonusLeft++;
        }
        int pos = 0;

        byte flags;

        // optional flag byte after the grid
        if (levelBytes.length > boardWidth * boardHeight + 2) {
            pos = boardWidth * boardHeight + 2;
            flags = levelBytes[pos];
            if ((flags & 1) != 0) noMatchesLeft = true;
            if ((flags & 2) != 0) fullBoard = true;
            if ((flags & inventoryMax) != 0) isCanOrDoor = 1;
            if ((flags & 8) != 0) hasCage = 1;
        }

        if (fullBoard) {
            // pos still points at the flag byte; after the byte tested against mask 51, the next
            // byte gives the length of the dataShorts list.
            pos++;
            if ((levelBytes[pos++] & 51) != 0) {
                inventorySlot = levelBytes[pos];
                // Checks that the last byte to be read, at pos + inventorySlot, lies inside the
                // array. Example: pos = 68 and a length of 3 read bytes 69 to 71, which requires
                // at least 72 bytes. A list that would run past the end turns fullBoard back off.
                if (pos + inventorySlot < levelBytes.length) {
                    for (int m = 0; m < inventorySlot; m++) {
                        dataShorts[m] = (short) levelBytes[++pos];
                    }
                } else {
                    fullBoard = false;
                }
            } else {
                fullBoard = false;
            }
        }
        // gameMode is only ever set here, to 4, when the first cell byte is 35; otherwise it keeps
        // its earlier value.
        if (levelBytes[2] == 35) {
            gameMode = 4;
        }

        if (isCanOrDoor != 0) {
            for (int n = boardWidth * boardHeight + 2; n < levelBytes.length; ++n) {
                // The item section starts at the first byte after the grid that equals
                // inventoryWeight; the byte after it holds the item count.
                if (levelBytes[n] == inventoryWeight) {
                    itemCount = levelBytes[++n];
                    ++n;
                    // three bytes per item: type|id, x|y, width|height
                    for (int p = n; p - n < itemCount * 3; p += 3) {
                        int type = levelBytes[p] >> 4;
                        int l = levelBytes[p] & 0xF;
                        int xx = levelBytes[p + 1] >> 4;
                        int yy = levelBytes[p + 1] & 0xF;
                        int w = levelBytes[p + 2] >> 4;
                        int h = levelBytes[p + 2] & 0xF;
                        // Screen position is the board origin plus the offset of the item's
                        // top-left cell; when boardPixelX or boardPixelY is not positive, 4 or 25
                        // is used instead.
                        shopOrder[l + 1] = (boardPixelX > 0 ? boardPixelX : 4) + boardXOffsets[xx];
                        shopStock[l + 1] = (boardPixelY > 0 ? boardPixelY : 25) + boardYOffsets[yy];
                        itemLevels[l + 1] = w;
                        itemSlots[l + 1] = xx;
                        itemFlags[l + 1] = yy;

                        switch (type) {
                            case 0: {
                                itemStock[l + 1] = 1;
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
                                        itemNames[cell] = (byte) (l + 1);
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
                                        itemIcons[cell] = (byte) (nextX + nextY * 8);
                                        itemPrices[cell] = (byte) (prevX + prevY * 8);
                                    }
                                }
                                break;
                            }
                            case 1: {
                                itemStock[l + 1] = 1;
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
                                            itemNames[cell] = (byte) (l + 1);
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
                                            itemIcons[cell] = (byte) (nextX + nextY * 8);
                                            itemPrices[cell] = (byte) (prevX + prevY * 8);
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
            // questProgress and the one before it is questGoal.
            questProgress = levelBytes[levelBytes.length - 1];
            questGoal = levelBytes[levelBytes.length - 2];
        }

        // Every cell's current and target positions start equal, so no tile is moving when the
        // level begins.
        for (int n = 0; n < 8; ++n) {
            for (int m = 0; m < 8; ++m) {
                int a2 = m + n * 8;
                cellOffsetX[a2] = boardXOffsets[m];
                cellOffsetY[a2] = boardYOffsets[n];
                cellTargetX[a2] = boardXOffsets[m];
                cellTargetY[a2] = boardYOffsets[n];
            }
        }

        liveTiles = 0;
        // cellSnapshot keeps a copy of the starting board, and liveTiles counts every one of the
        // 64 cells except those holding 25 or 28.
        for (int n = 0; n < 64; ++n) {
            cellSnapshot[n] = cellValues[n];
            cellAlpha[n] = 2;
            cellDelays[n] = 0;
            if ((cellValues[n] != 25) &&
                    (cellValues[n] != 28)
                ) liveTiles++;
        }
        // chainCount is kept only when gameMode is 2 and stageId is 17; every other combination
        // resets it.
        if (gameMode != 2 || stageId != 17) {
            chainCount = 0;
        }

        // boardDirty false and a zero move count show that resetHintFlags has not yet run on this
        // board.
        boardDirty = false;
        settleFlag = 0;
    }


    /**
     * Maps a tile byte of the level data to a cell value. The codes -122 to -111
     * become plain tiles only on stages listed in gemSlots.
     *
     * @param code Raw byte value from level data.
     * @return Cell value.
     */
    private static int mapTileCode(int code) {
        // Recomputed on every call: true only when some gemSlots entry equals stageIndex cast to
        // byte, so stage 300 is compared as 44.
        sequenceInput = false;
        for (int dw = 0; dw < gemSlots.length; ++dw) {
            if (gemSlots[dw] == (byte) stageIndex) {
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
}
