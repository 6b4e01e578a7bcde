/*
 * Keeps the shared state of a tile-matching board, up to 8 by 8, and the static routines that
 * swap, match, drop and animate its tiles. Every cell is addressed as col + row * 8, and many
 * parallel arrays (tiles, drawn positions, targets, delays, flags) use that index, so any routine
 * that moves a tile must keep them in step. A match scan clears and then fills cellHasItem,
 * hitPoints, fadeTimer and the group records for callers to read. compactCells drops tiles into
 * gaps and sets delays, which animateCells counts down while it brings drawn positions to their
 * targets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so there is one board per program run and none of these methods needs an
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] palette;
    public static Graphics screenGraphics;
    public static int frameCounter3;
    public static int stage;
    public static boolean paused3;
    public static byte difficulty;
    public static int[][] animationFrames;
    public static int[][] levelGrid;
    public static boolean[] animFlags;
    public static byte[] saveData;
    public static byte[] angleLimitLut;
    public static int boardWidth;
    public static int boardHeight;
    /**
     * One int per cell in row-major order with a fixed stride of 8; the low byte is the tile type
     * and higher bits such as 0x20000 and 0x100000 are flags that several routines keep or set.
     */
    public static int[] boardTiles;
    /**
     * Marks written by scanMatches: bit 0x1 for a cell in a vertical run, 0x2 for a horizontal
     * run, and 1 for a counted lone 22; hasMatchAt zeroes all 64 entries before each scan.
     */
    public static int[] cellHasItem;
    /**
     * Frames a cell waits before animateCells moves it; compactCells sets 1 for each cell in a
     * column that is away from its target.
     */
    public static int[] cellDelays;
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
     * Set to 127 when a swap leaves a cell holding a plain 22; scanMatches counts a 22 only when
     * its entry is 127.
     */
    public static byte[] cellCount;
    /**
     * A byte that moves with its tile when swapCellsWithState moves offsets or compactCells drops
     * a tile; the emptied cell gets 0.
     */
    public static byte[] cellExtras;
    /**
     * Drawn pixel position of each cell's tile, 21 pixels per cell, so a resting tile sits at col
     * * 21 and row * 21; swaps and drops shift these so the tile is drawn where it came from.
     */
    public static int[] cellOffsetX;
    public static int[] cellOffsetY;
    /**
     * Positions animateCells moves cellOffsetX and cellOffsetY toward.
     */
    public static int[] targetX;
    public static int[] targetY;
    /**
     * Values 4 and 9 make compactCells leave emptied cells unfilled.
     */
    public static int gameMode2;
    /**
     * Number of runs, plus counted lone 22 cells, found by the last scan; hasMatchAt reports a
     * match when it is above zero.
     */
    public static int fadeTimer;
    /**
     * Sum of the lengths of all runs found by the last scan, plus 3 per recorded lone 22; a cell
     * in both a row and a column run is counted in each.
     */
    public static int hitPoints;
    /**
     * One record per run found by scanMatches while hintIndex is non-negative, held in parallel
     * arrays: start index, axis (2 across, 4 down, 0 single cell), length, 1 if the run was one
     * type reached directly, and the tile type (-1 for a single cell).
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
    public static int hintIndex;
    public static String movesText;
    public static final int[] dirX;
    public static final int[] dirY;
    /**
     * Number of board cells per tile type 0 to 5, kept current by setCellType.
     */
    public static int[] baseStats;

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
                    cellOffsetX[idx] -= 21;
                    cellOffsetX[other] += 21;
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
                    cellOffsetX[idx] += 21;
                    cellOffsetX[other] -= 21;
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
                    cellOffsetY[idx] -= 21;
                    cellOffsetY[other] += 21;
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
                    cellOffsetY[idx] += 21;
                    cellOffsetY[other] -= 21;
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
     * cellExtras and both drawn positions swap too, so each tile keeps its extra byte and is drawn
     * where it was; unlike tryMoveDirection no 21-pixel shift is added. With fixTiles, 24 is
     * rewritten as in tryMoveDirection and a cell left holding a plain 22 gets cellCount 127.
     */
    private static boolean swapCellsWithState(int first, int second, boolean moveOffsets, boolean fixTiles) {
        int tmpTile = boardTiles[second];
        boardTiles[second] = boardTiles[first];
        boardTiles[first] = tmpTile;
        if (moveOffsets) {
            byte tmpExtra = cellExtras[second];
            cellExtras[second] = cellExtras[first];
            cellExtras[first] = tmpExtra;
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
            baseStats[oldType]--;
        }
        boardTiles[idx] = type;
        int newType;
        if ((newType = boardTiles[idx] & 0xFF) < 6) {
            baseStats[newType]++;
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
        if (gameMode2 == 4 || gameMode2 == 9) {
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
                            cellExtras[gapIdx] = cellExtras[idx];
                            boardTiles[idx] = 25;
                            cellExtras[idx] = 0;
                            if (animate) {
                                // Example: a tile falling from row 5 into gap row 7 has its Y
                                // position lowered by 42, back to 105, so it is drawn where it was
                                // and then moves down; the emptied cell is set to its own row, 5 *
                                // 21 = 105.
                                cellOffsetY[col + gapRow * 8] += 21 * (row - gapRow);
                                cellOffsetY[col + row * 8] = row * 21;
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
                                    cellOffsetX[idx] = col * 21;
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
            // The run counts the cell plus same-type neighbours; on the left, up and down it also
            // runs over 24 tiles unless this tile is 29, and a blocked or held cell ends each
            // scan.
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
                    if ((boardTiles[right] & 0xFF) != tile) {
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
     * Reports whether any run passes through the cell, first clearing cellHasItem, hitPoints and
     * fadeTimer so they describe this scan only. Cells holding 25, 26 or a type with bit 0x80
     * return false without touching that state. Group records are not cleared; new ones are
     * appended at hintIndex.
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
        hitPoints = 0;
        fadeTimer = 0;
        scanMatches(col, row, 0, flag, flag2);
        if (fadeTimer > 0) {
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
        // A 22 reached directly is a hit on its own only when its cellCount is 127. fadeTimer
        // counts it even when recording is off, but the cell mark, the 3 points and the one-cell
        // group are added only while hintIndex is non-negative.
        if (tile == 22 && count != -1) {
            if (cellCount[idx] == 127) {
                fadeTimer++;
                if (hintIndex >= 0) {
                    groupStart[hintIndex] = idx;
                    groupAxis[hintIndex] = 0;
                    groupSize[hintIndex] = 1;
                    groupActive[hintIndex] = 0;
                    groupLane[hintIndex++] = -1;
                    cellHasItem[idx] = 1;
                    hitPoints += 3;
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
            hitPoints += right - left - 1;
            fadeTimer++;
            if (hintIndex >= 0) {
                // Index of the leftmost cell of the run in this row.
                groupStart[hintIndex] = left + row * 8 + 1;
                groupAxis[hintIndex] = 2;
                groupSize[hintIndex] = right - left - 1;
                groupActive[hintIndex] = (byte) ((fromCheck | mixedH) != 0 ? 0 : 1);
                groupLane[hintIndex++] = tile;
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
            hitPoints += down - up - 1;
            fadeTimer++;
            if (hintIndex >= 0) {
                // Index of the topmost cell, one row below where the upward scan stopped.
                groupStart[hintIndex] = col + (up + 1) * 8;
                groupAxis[hintIndex] = 4;
                groupSize[hintIndex] = down - up - 1;
                groupActive[hintIndex] = (byte) ((fromCheck | mixedV) != 0 ? 0 : 1);
                groupLane[hintIndex++] = tile;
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
                            if (absValue2(x - tx) > maxDelta) {
                                int mid;
                                x = ((mid = (x + tx) / 2) + tx) / 2;
                            }
                            x = (x + tx) / 2;
                        }
                        if (absValue2(x - tx) > maxDelta) {
                            int mid;
                            x = (mid = x * 0 + tx * 1) * 0 + tx * 1;
                        }
                        int nx;
                        if (absValue2(x - tx) < baseSpeed + stepSize) {
                            nx = tx;
                        } else {
                            changed = true;
                            if (x < tx) {
                                nx = x + stepSize;
                            } else {
                                nx = x - stepSize;
                            }
                        }
                        cellOffsetX[cell] = nx * 0 + tx * 1;
                    }
                    int y = cellOffsetY[cell];
                    int ty = targetY[cell];
                    if (y != ty) {
                        int steps = 1;
                        while (steps > 0) {
                            steps--;
                            if (absValue2(y - ty) > maxDelta) {
                                int mid;
                                y = ((mid = (y + ty) / 2) + ty) / 2;
                            }
                            y = (y + ty) / 2;
                        }
                        if (absValue2(y - ty) > maxDelta) {
                            int mid;
                            y = (mid = y * 0 + ty * 1) * 0 + ty * 1;
                        }
                        int ny;
                        if (absValue2(y - ty) < baseSpeed + stepSize) {
                            ny = ty;
                        } else {
                            changed = true;
                            if (y < ty) {
                                ny = y + stepSize;
                            } else {
                                ny = y - stepSize;
                            }
                        }
                        cellOffsetY[cell] = ny * 0 + ty * 1;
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
}
