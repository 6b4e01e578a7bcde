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
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] palette;
    public static final int[] tileFlags;
    public static final int[] spriteWidths;
    public static int level;
    public static boolean touchMode;
    public static boolean inMenu;
    public static short musicVolume;
    public static AnimatedSprite[] animations;
    public static BitmapFont currentScreen;
    public static byte[] unlockFlags;
    public static byte[] fontBytes;
    public static int bonusCount;
    public static int bonusTotal2;
    /**
     * Every effect adds 2 to this when it is negative and 1 otherwise, so a negative value climbs
     * back toward zero twice as fast.
     */
    public static int chainCount;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellsWide;
    /**
     * A value of -1 means no sweep is running. sweepRange uses this to decide whether to start a
     * new sweep or extend the current one, and tickSweep counts it down to -1 again.
     */
    public static int dirtyX;
    public static int dirtyY;
    public static int animTimer;
    public static int lastTick;
    /**
     * Per-cell tile value. sweepRange and markCell compare its low byte with a tile type, while
     * findAdjacentCell compares the whole value. Bits 0xF00, 0x1000, 0x4000, 0x10000 and 0x80000
     * pick the effect a claimed cell sets off.
     */
    public static int[] boardTiles;
    /**
     * Nonzero marks a cell already taken by an effect (the code writes 1 or 2). The searches and
     * markCell skip such cells, and activateCell acts only on cells where it is nonzero.
     */
    public static int[] cellHasItem;
    public static byte[] blockedFlags;
    /**
     * Delay at which a cell resolves, where 0 means unset. Most writers only lower it, so the
     * earliest trigger wins. traceRoute's final pass overwrites it unconditionally.
     */
    public static int[] cellState;
    public static byte[] markedFlags;
    /**
     * Chain stage that claimed a cell, where 0 means unclaimed. A cell is reclaimed only by a
     * smaller chainState, which also stops the recursive effects from revisiting cells claimed at
     * the current stage.
     */
    public static byte[] cellSelected;
    public static byte[] cellCount;
    public static byte[] cellFlags;
    public static int moveCount2;
    public static int[] cellColsCache;
    public static int[] cellOffsetY;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int gameMode2;
    public static int currentScore;
    public static int achievementProgress;
    public static boolean costMode;
    public static int cellWeight;
    public static int chainBonus;
    public static int cursorStartX;
    public static int cursorDeltaX;
    public static int cursorStartY;
    public static int cursorDeltaY;
    public static byte chainState;
    /**
     * Per-step buffers filled by traceRoute: pixel position, the next point's pixel position
     * (pathDirA/pathDirB) and the cell coordinates. They must be long enough for the longest
     * route.
     */
    public static int[] pathPixelX;
    public static int[] pathPixelY;
    public static int[] pathDirA;
    public static int[] pathDirB;
    public static int[] pathCellX;
    public static int[] pathCellY;
    public static int maxDepth;
    public static boolean hasTrap;
    public static int bestCombo;
    public static int bestStreak;
    public static BitmapFont hudFont;
    public static BitmapFont[] sprites2;
    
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
        int n = cx;
        int n2 = cy;
        int dirCount = 1;
        int cellCount = 1;
        // Screen point of a cell: board origin plus the cached per-cell offset plus 10. The same
        // formula is used for every path point.
        GameCanvas.pathPixelX[0] = GameCanvas.boardOriginX + GameCanvas.cellColsCache[cy * 8 + cx] + 10;
        GameCanvas.pathPixelY[0] = GameCanvas.boardOriginY + GameCanvas.cellOffsetY[cy * 8 + cx] + 10;
        // -1 marks a point with no successor yet. Finding the next cell overwrites it, so only the
        // last point keeps -1, and that ends the drawing loop below.
        GameCanvas.pathDirA[0] = -1;
        GameCanvas.pathCellX[0] = n;
        GameCanvas.pathCellY[0] = n2;
        // Running delay: the first hop resolves at delay + 5 and each later hop 5 after the one
        // before.
        int n3 = delay + 5;
        final AnimatedSprite animatedSprite;
        (animatedSprite = new AnimatedSprite(1, new int[] { 0 }, GameCanvas.sprites2[20], GameCanvas.pathPixelX[0], GameCanvas.pathPixelY[0], null)).delay = n3 - 5;
        markActive(animatedSprite);
        addActor(animatedSprite);
        // Only this first search uses the caller's radius. Later searches use n4, which starts at
        // 4 and drops by one per hop while it exceeds maxDepth - 1 (with maxDepth 2 it goes 4, 3,
        // 2, 1 and then stays at 1).
        int findAdjacentCell = findAdjacentCell(cx, cy, tileType, radius, n3);
        int n4 = 4;
        while (findAdjacentCell != -1) {
            ++cellCount;
            if (GameCanvas.cellSelected[findAdjacentCell] == 0) {
                onCellCleared(findAdjacentCell);
            }
            // Writing n3 here, then searching with n3 + 5, keeps this cell out of the next search
            // because its delay is no longer later than the search time.
            if (GameCanvas.markedFlags[findAdjacentCell] == 0 && (GameCanvas.cellState[findAdjacentCell] == 0 || GameCanvas.cellState[findAdjacentCell] > n3)) {
                GameCanvas.cellState[findAdjacentCell] = n3;
                GameCanvas.markedFlags[findAdjacentCell] = 1;
            }
            if (GameCanvas.cellSelected[findAdjacentCell] == 0 || GameCanvas.cellSelected[findAdjacentCell] > GameCanvas.chainState) {
                GameCanvas.cellSelected[findAdjacentCell] = GameCanvas.chainState;
                tickFrame();
                GameCanvas.cellHasItem[findAdjacentCell] = 2;
            }
            GameCanvas.pathPixelX[dirCount] = GameCanvas.boardOriginX + GameCanvas.cellColsCache[findAdjacentCell] + 10;
            GameCanvas.pathPixelY[dirCount] = GameCanvas.boardOriginY + GameCanvas.cellOffsetY[findAdjacentCell] + 10;
            GameCanvas.pathDirA[dirCount] = -1;
            n = findAdjacentCell % 8;
            n2 = findAdjacentCell / 8;
            GameCanvas.pathCellX[dirCount] = n;
            GameCanvas.pathCellY[dirCount] = n2;
            // Joins the previous point to this one: the previous entry's pathDirA/pathDirB receive
            // this cell's pixel position, so entry i holds both the start and the end of segment
            // i.
            if (dirCount > 0) {
                GameCanvas.pathDirA[dirCount - 1] = GameCanvas.boardOriginX + GameCanvas.cellColsCache[findAdjacentCell] + 10;
                GameCanvas.pathDirB[dirCount - 1] = GameCanvas.boardOriginY + GameCanvas.cellOffsetY[findAdjacentCell] + 10;
            }
            n3 += 5;
            ++dirCount;
            findAdjacentCell = findAdjacentCell(n, n2, tileType, n4, n3);
            if (n4 > GameCanvas.maxDepth - 1) {
                --n4;
            }
        }
        // Second pass: every route cell gets the final delay so they all resolve together after
        // the last hop. Sprites and bullets step back 5 per position from the end. With delay 10
        // and two hops, n3 ends at 25 and cellCount is 3. The sprites get delays 5, 10 and 15, and
        // the bullets leave at 10 and 15.
        for (int i = 0; i < cellCount; ++i) {
            GameCanvas.cellState[GameCanvas.pathCellY[i] * 8 + GameCanvas.pathCellX[i]] = n3;
            final AnimatedSprite animatedSprite2;
            (animatedSprite2 = new AnimatedSprite(1, new int[] { 0 }, cellCount - i + 1, GameCanvas.sprites2[20], GameCanvas.pathPixelX[i], GameCanvas.pathPixelY[i])).delay = n3 - 5 * (cellCount - i + 1);
            markActive(animatedSprite2);
            addActor(animatedSprite2);
            // The last point has no segment to draw, so the loop stops after that point's sprite.
            if (GameCanvas.pathDirA[i] == -1) {
                break;
            }
            queueBullet(GameCanvas.pathPixelX[i], GameCanvas.pathPixelY[i], tileType, GameCanvas.pathDirA[i], GameCanvas.pathDirB[i], n3 - 5 * (cellCount - i), directionBetween(GameCanvas.pathCellX[i], GameCanvas.pathCellY[i], GameCanvas.pathCellX[i + 1], GameCanvas.pathCellY[i + 1]), cellCount - i - 1);
        }
    }
    
    // Maps the vector from (x1, y1) to (x2, y2) to a direction index.
    private static int directionBetween(final int x1, final int y1, final int x2, final int y2) {
        // dx is taken as is, but the y difference is negated so a target above the start gives a
        // positive value. Callers must pass two different cells, because with both differences 0
        // the first branch divides by zero.
        int n = x2 - x1;
        final int n2 = y1 - y2;
        // Each branch covers one octant. It scales the smaller magnitude against the larger by
        // 2520 and adds a 0..9 step to that octant's base, and the bases run 18 apart. For
        // example, (0,0) to (2,1) gives dx 2 and up -1, takes the dx >= -up branch, and returns 37
        // + angleToIndex(1 * 1260) = 37 + 5 = 42.
        if (n2 >= 0 && n >= n2) {
            return 1 + angleToIndex(n2 * (2520 / n));
        }
        if (n >= 0 && n2 >= n) {
            return 19 - angleToIndex(n * (2520 / n2));
        }
        if (n < 0 && n2 >= 0) {
            if (n2 >= absValue2(n)) {
                return 19 + angleToIndex(-n * (2520 / n2));
            }
            return 37 - angleToIndex(n2 * (2520 / -n));
        }
        else if (n >= 0) {
            if (n >= -n2) {
                return 37 + angleToIndex(-n2 * (2520 / n));
            }
            return 55 - angleToIndex(n * (2520 / -n2));
        }
        else {
            if (n >= n2) {
                return 55 + angleToIndex(-n * (2520 / -n2));
            }
            int n3 = 72 - angleToIndex(-n2 * (2520 / -n));
            // In the last octant, a step of 0 would give 72. It is replaced by 36 before the final
            // +1.
            if (n3 == 72) {
                n3 = 36;
            }
            return 1 + n3;
        }
    }
    
    // Maps a slope ratio scaled by 2520 to a step of 0..9.
    private static int angleToIndex(final int n) {
        // 2520 is divisible by every integer from 1 to 10, so for cell distances up to 10 the
        // ratio arrives as an exact integer that can be matched here. For example, a ratio of 1/2
        // gives 1260 and step 5. Any value not listed falls back to 0.
        switch (n) {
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
    
    // Sweeps back and forth over the columns holding free cells of the given tile type, starting at column n.
    private static void sweepRange(int n, int n2, final int n3) {
        if (GameCanvas.bonusTotal2 < 127) {
            ++GameCanvas.bonusTotal2;
        }
        if (GameCanvas.chainCount < 0) {
            GameCanvas.chainCount += 2;
        }
        else {
            ++GameCanvas.chainCount;
        }
        // The same chainBonus increment that advanceClock applies, written inline.
        GameCanvas.chainBonus += 5 * GameCanvas.cellWeight;
        // When idle, the time is shifted up by 800, so n5 - 800 gives back the caller's time when
        // it is stored in dirtyX.
        if (GameCanvas.dirtyX == -1) {
            n2 += 800;
        }
        final int n4 = n2;
        int n5 = n2;
        int n6 = 65535;
        int n7 = -1;
        int n9 = 0;
        // Finds the leftmost (n6) and rightmost (n7) columns holding a free, unblocked cell whose
        // low byte equals n3. If none exists, n6 stays 65535 and n7 stays -1. A type of -1, as the
        // nested calls pass, never matches a low byte.
        for (int i = 0; i < GameCanvas.boardHeight; ++i, n9 += 8) {
            int j = 0;
            int n10 = n9;
            while (j < GameCanvas.boardWidth) {
                final int n11 = GameCanvas.boardTiles[n10] & 0xFF;
                if (n11 == n3 && GameCanvas.cellHasItem[n10] == 0 && GameCanvas.blockedFlags[n10] == 0) {
                    if (j > n7) {
                        n7 = j;
                    }
                    if (j < n6) {
                        n6 = j;
                    }
                }
                ++j;
                ++n10;
            }
        }
        logMessage(new StringBuffer().append("px: ").append(n).append(", minx: ").append(n6).append(", maxX: ").append(n7).toString());
        // A running sweep with no matching cells returns without change. A new sweep goes on and
        // only sets its end time.
        if (GameCanvas.dirtyX != -1 && n6 > 8) {
            return;
        }
        ++GameCanvas.moveCount2;
        int n14;
        if (GameCanvas.dirtyX == -1) {
            GameCanvas.dirtyX = n5 - 800;
            // The start direction is +1 from column 4 onward and -1 below it, and it is flipped
            // when nothing matching lies that way. For example, start 5 with matches in columns
            // 1..3 turns to -1.
            GameCanvas.animTimer = ((n - 4 >= 0) ? 1 : -1);
            if (GameCanvas.animTimer == 1 && n >= n7) {
                GameCanvas.animTimer = -1;
            }
            if (GameCanvas.animTimer == -1 && n <= n6) {
                GameCanvas.animTimer = 1;
            }
            if (n6 > 8) {
                GameCanvas.dirtyY = GameCanvas.dirtyX + 800;
            }
            else if (GameCanvas.animTimer == 1) {
                // The end time is the start plus 84 per column to travel. For example, start 2
                // with matches in columns 3..6 moves right and gives n5 + 4 * 84.
                if (n6 >= n) {
                    GameCanvas.dirtyY = n5 + (n7 - n) * 84;
                }
                else {
                    GameCanvas.dirtyY = n5 + (8 - (n6 + 1) + 8 - (n + 1)) * 84;
                }
            }
            else if (n7 <= n) {
                GameCanvas.dirtyY = n5 + (n - n6) * 84;
            }
            else {
                GameCanvas.dirtyY = n5 + (n7 + n) * 84;
            }
            n14 = GameCanvas.animTimer;
            // Current pixel x of the sweep: 21 per column plus the board origin plus 10.
            GameCanvas.lastTick = GameCanvas.boardOriginX + n * 21 + 10;
        }
        else {
            if (GameCanvas.dirtyX > n5 - 800) {
                n5 = GameCanvas.dirtyX + 800;
            }
            n2 = GameCanvas.lastTick;
            int n12;
            if (GameCanvas.animTimer == 1) {
                // Time left, shifted left by 8, to reach the edge in the current direction at 64
                // pixels per step.
                n12 = (147 + GameCanvas.boardOriginX + 10 - n2) / 64 << 8;
            }
            else {
                n12 = (n2 - GameCanvas.boardOriginX - 10) / 64 << 8;
            }
            int n13 = GameCanvas.dirtyX + 800;
            // Walks the sweep forward pass by pass. Each later full pass costs 512 and flips the
            // direction, and x resets to the edge the pass starts from. The walk stops when the
            // remaining time fits inside the current pass.
            for (n14 = GameCanvas.animTimer; n13 + n12 < n5; n12 = 512) {
                n13 += n12;
                if ((n14 *= -1) == 1) {
                    n2 = GameCanvas.boardOriginX + 10;
                }
                else {
                    n2 = 147 + GameCanvas.boardOriginX + 10;
                }
            }
            // Interpolates the pixel x reached after the leftover time, then converts it to a
            // column.
            final int n15 = n2 + n14 * ((n5 - n13) * 64 >> 8);
            n = (n15 - GameCanvas.boardOriginX - 10) / 21;
            final int n16 = n5 + (n14 * (n15 - GameCanvas.boardOriginX - n * 21) / 64 << 8);
            if (GameCanvas.animTimer == 1) {
                if (n6 >= n) {
                    // These branches only push the end time later and never shorten a sweep
                    // already scheduled.
                    GameCanvas.dirtyY = ((GameCanvas.dirtyY > n16 + (n6 - n) * 84) ? GameCanvas.dirtyY : (n16 + (n6 - n) * 84));
                }
                else {
                    GameCanvas.dirtyY = ((GameCanvas.dirtyY > n16 + (8 - (n6 + 1) + 8 - (n + 1)) * 84) ? GameCanvas.dirtyY : (n16 + (8 - (n6 + 1) + 8 - (n + 1)) * 84));
                }
            }
            else if (n7 <= n) {
                GameCanvas.dirtyY = ((GameCanvas.dirtyY > n16 + (n - n7) * 84) ? GameCanvas.dirtyY : (n16 + (n - n7) * 84));
            }
            else {
                GameCanvas.dirtyY = ((GameCanvas.dirtyY > n16 + (n7 + n) * 84) ? GameCanvas.dirtyY : (n16 + (n7 + n) * 84));
            }
        }
        // Marks whole columns outward from the current column: first in the sweep direction up to
        // the far match bound, then back the other way. markCell filters by type, so every row can
        // be passed.
        if (n14 == 1) {
            for (int col = n; col <= n7; ++col) {
                int row = 0;
                int cell = col;
                while (row < GameCanvas.boardHeight) {
                    markCell(cell, 20, n3);
                    ++row;
                    cell += 8;
                }
            }
            if (n > 0) {
                for (int col = n - 1; col >= n6; --col) {
                    int row = 0;
                    int cell = col;
                    while (row < GameCanvas.boardHeight) {
                        markCell(cell, 20, n3);
                        ++row;
                        cell += 8;
                    }
                }
            }
        }
        else {
            for (int col = n; col >= n6; --col) {
                int row = 0;
                int cell = col;
                while (row < GameCanvas.boardHeight) {
                    markCell(cell, 20, n3);
                    ++row;
                    cell += 8;
                }
            }
            if (n < 8 - 1) {
                for (int col = n + 1; col <= n7; ++col) {
                    int row = 0;
                    int cell = col;
                    while (row < GameCanvas.boardHeight) {
                        markCell(cell, 20, n3);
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
     * Clears a line through (n, n2): along row n2 when b is true, down column n otherwise. It
     * first walks toward index 0 from the cell before the start, then from the start toward the
     * far edge. Tiles 25, 26 and blockers end a walk by pushing the loop index out of range. Each
     * cell claimed here sets off its own special effect at n3 + 10, and a nested line runs across
     * the current one.
     */
    private static void spreadLine(final int n, final int n2, final boolean b, final int n3) {
        if (GameCanvas.bestCombo < 127) {
            ++GameCanvas.bestCombo;
        }
        if (GameCanvas.chainCount < 0) {
            GameCanvas.chainCount += 2;
        }
        else {
            ++GameCanvas.chainCount;
        }
        GameCanvas.chainBonus += 5 * GameCanvas.cellWeight;
        if (b) {
            GameCanvas.cellFlags[n2 * 8 + n] |= 0x1;
            GameCanvas.cursorStartX = 0;
            GameCanvas.cursorDeltaX = GameCanvas.boardWidth - 1;
            int i;
            for (i = n - 1; i >= 0; --i) {
                final int n4;
                if (GameCanvas.boardTiles[n4 = i + n2 * 8] == 25 || isBlocker(GameCanvas.boardTiles[n4]) || GameCanvas.boardTiles[n4] == 26) {
                    i = -1;
                }
                else {
                    if (GameCanvas.cellSelected[n4] == 0) {
                        onCellCleared(n4);
                    }
                    if (GameCanvas.cellState[n4] == 0 || GameCanvas.cellState[n4] > n3) {
                        // The delay is narrowed to a byte, so it matches n3 only while n3 stays
                        // within -128..127.
                        GameCanvas.cellState[n4] = (byte)n3;
                    }
                    if (GameCanvas.cellSelected[n4] == 0 || GameCanvas.cellSelected[n4] > GameCanvas.chainState) {
                        GameCanvas.cellSelected[n4] = GameCanvas.chainState;
                        tickFrame();
                        GameCanvas.cellHasItem[n4] = 2;
                        // The order sets the priority when several bits are present: area, then
                        // line, then sweep, then trap.
                        if ((GameCanvas.boardTiles[n4] & 0xF00) != 0x0) {
                            expandArea(i, n2, n3 + 10);
                        }
                        else if ((GameCanvas.boardTiles[n4] & 0x1000) != 0x0) {
                            spreadLine(i, n2, false, n3 + 10);
                        }
                        else if ((GameCanvas.boardTiles[n4] & 0x10000) != 0x0) {
                            // Passing -1 as the type makes the nested sweep match no cells.
                            sweepRange(i, n3 + 10, -1);
                        }
                        else if ((GameCanvas.boardTiles[n4] & 0x80000) != 0x0) {
                            GameCanvas.hasTrap = true;
                        }
                    }
                }
            }
            int j = n;
            while (j < GameCanvas.boardWidth) {
                final int n5;
                if (GameCanvas.boardTiles[n5 = j + n2 * 8] == 25 || isBlocker(GameCanvas.boardTiles[n5])) {
                    j = GameCanvas.boardWidth;
                }
                else if (GameCanvas.boardTiles[n5] == 26) {
                    j = GameCanvas.boardWidth;
                }
                else {
                    if (GameCanvas.cellSelected[n5] == 0) {
                        onCellCleared(n5);
                    }
                    if (GameCanvas.cellState[n5] == 0 || GameCanvas.cellState[n5] > n3) {
                        GameCanvas.cellState[n5] = (byte)n3;
                    }
                    if (GameCanvas.cellSelected[n5] == 0 || GameCanvas.cellSelected[n5] > GameCanvas.chainState) {
                        GameCanvas.cellSelected[n5] = GameCanvas.chainState;
                        tickFrame();
                        GameCanvas.cellHasItem[n5] = 2;
                        if ((GameCanvas.boardTiles[n5] & 0xF00) != 0x0) {
                            expandArea(j, n2, n3 + 10);
                        }
                        else if ((GameCanvas.boardTiles[n5] & 0x1000) != 0x0) {
                            spreadLine(j, n2, false, n3 + 10);
                        }
                        else if ((GameCanvas.boardTiles[n5] & 0x10000) != 0x0) {
                            sweepRange(j, n3 + 10, -1);
                        }
                        else if ((GameCanvas.boardTiles[n5] & 0x80000) != 0x0) {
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
            GameCanvas.cellFlags[n2 * 8 + n] |= 0x2;
            GameCanvas.cursorStartY = 0;
            GameCanvas.cursorDeltaY = GameCanvas.boardHeight - 1;
            int k;
            for (k = n2 - 1; k >= 0; --k) {
                final int n6;
                if (GameCanvas.boardTiles[n6 = n + k * 8] == 25 || isBlocker(GameCanvas.boardTiles[n6]) || GameCanvas.boardTiles[n6] == 26) {
                    k = -1;
                }
                else {
                    if (GameCanvas.cellSelected[n6] == 0) {
                        onCellCleared(n6);
                    }
                    if (GameCanvas.cellState[n6] == 0 || GameCanvas.cellState[n6] > n3) {
                        GameCanvas.cellState[n6] = (byte)n3;
                    }
                    if (GameCanvas.cellSelected[n6] == 0 || GameCanvas.cellSelected[n6] > GameCanvas.chainState) {
                        GameCanvas.cellSelected[n6] = GameCanvas.chainState;
                        tickFrame();
                        GameCanvas.cellHasItem[n6] = 1;
                        if ((GameCanvas.boardTiles[n6] & 0xF00) != 0x0) {
                            expandArea(n, k, n3 + 10);
                        }
                        else if ((GameCanvas.boardTiles[n6] & 0x1000) != 0x0) {
                            spreadLine(n, k, true, n3 + 10);
                        }
                        else if ((GameCanvas.boardTiles[n6] & 0x10000) != 0x0) {
                            sweepRange(n, n3 + 10, -1);
                        }
                        else if ((GameCanvas.boardTiles[n6] & 0x80000) != 0x0) {
                            GameCanvas.hasTrap = true;
                        }
                    }
                }
            }
            for (int l = n2; l < GameCanvas.boardHeight; ++l) {
                final int n7;
                if (GameCanvas.boardTiles[n7 = n + l * 8] == 25 || isBlocker(GameCanvas.boardTiles[n7])) {
                    l = GameCanvas.boardHeight;
                }
                else if (GameCanvas.boardTiles[n7] == 26) {
                    l = GameCanvas.boardHeight;
                }
                else {
                    if (GameCanvas.cellSelected[n7] == 0) {
                        onCellCleared(n7);
                    }
                    if (GameCanvas.cellState[n7] == 0 || GameCanvas.cellState[n7] > n3) {
                        GameCanvas.cellState[n7] = (byte)n3;
                    }
                    if (GameCanvas.cellSelected[n7] == 0 || GameCanvas.cellSelected[n7] > GameCanvas.chainState) {
                        GameCanvas.cellSelected[n7] = GameCanvas.chainState;
                        tickFrame();
                        GameCanvas.cellHasItem[n7] = 1;
                        if ((GameCanvas.boardTiles[n7] & 0xF00) != 0x0) {
                            expandArea(n, l, n3 + 10);
                        }
                        else if ((GameCanvas.boardTiles[n7] & 0x1000) != 0x0) {
                            spreadLine(n, l, true, n3 + 10);
                        }
                        else if ((GameCanvas.boardTiles[n7] & 0x10000) != 0x0) {
                            sweepRange(n, n3 + 10, -1);
                        }
                        else if ((GameCanvas.boardTiles[n7] & 0x80000) != 0x0) {
                            GameCanvas.hasTrap = true;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Clears the 3×3 block around (n, n2), clipped at the board edges. It skips tile 25 and
     * blockers but not tile 26. Claimed special tiles recurse at n3 + 10, and nested lines pick a
     * random orientation.
     */
    private static void expandArea(final int n, final int n2, final int n3) {
        if (GameCanvas.bestStreak < 127) {
            ++GameCanvas.bestStreak;
        }
        if (GameCanvas.chainCount < 0) {
            GameCanvas.chainCount += 2;
        }
        else {
            ++GameCanvas.chainCount;
        }
        GameCanvas.chainBonus += 5 * GameCanvas.cellWeight;
        final int n4 = (n > 0) ? (n - 1) : 0;
        final int n5 = (n == GameCanvas.boardWidth - 1) ? n : (n + 1);
        final int n6 = (n2 > 0) ? (n2 - 1) : 0;
        final int n7 = (n2 == GameCanvas.boardHeight - 1) ? n2 : (n2 + 1);
        for (int i = n4; i <= n5; ++i) {
            for (int j = n6; j <= n7; ++j) {
                final int n8;
                if (GameCanvas.boardTiles[n8 = i + j * 8] != 25) {
                    if (!isBlocker(GameCanvas.boardTiles[n8])) {
                        if (GameCanvas.cellSelected[n8] == 0) {
                            onCellCleared(n8);
                        }
                        if (GameCanvas.cellState[n8] == 0 || GameCanvas.cellState[n8] > n3) {
                            GameCanvas.cellState[n8] = (byte)n3;
                        }
                        if (GameCanvas.cellSelected[n8] == 0 || GameCanvas.cellSelected[n8] > GameCanvas.chainState) {
                            GameCanvas.cellSelected[n8] = GameCanvas.chainState;
                            tickFrame();
                            GameCanvas.cellHasItem[n8] = 2;
                            if ((GameCanvas.boardTiles[n8] & 0xF00) != 0x0) {
                                expandArea(i, j, n3 + 10);
                            }
                            else if ((GameCanvas.boardTiles[n8] & 0x1000) != 0x0) {
                                spreadLine(i, j, randomBelow(2) != 0, n3 + 10);
                            }
                            else if ((GameCanvas.boardTiles[n8] & 0x10000) != 0x0) {
                                sweepRange(i, n3 + 10, -1);
                            }
                            else if ((GameCanvas.boardTiles[n8] & 0x80000) != 0x0) {
                                GameCanvas.hasTrap = true;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Claims one cell for a sweep, but only if its low byte equals n3 and it is free and
     * unblocked. It sets cellCount to 127 and lowers the delay to n2. Unlike the line and area
     * effects, it never sets off nested effects.
     */
    private static void markCell(final int n, final int n2, final int n3) {
        int n4;
        if ((n4 = (GameCanvas.boardTiles[n] & 0xFF)) == n3 && GameCanvas.cellHasItem[n] == 0 && GameCanvas.blockedFlags[n] == 0) {
            GameCanvas.cellCount[n] = 127;
            if (GameCanvas.cellSelected[n] == 0) {
                onCellCleared(n);
            }
            if (GameCanvas.cellState[n] == 0 || GameCanvas.cellState[n] > n2) {
                GameCanvas.cellState[n] = n2;
            }
            if (GameCanvas.cellSelected[n] == 0 || GameCanvas.cellSelected[n] > GameCanvas.chainState) {
                GameCanvas.cellSelected[n] = GameCanvas.chainState;
                tickFrame();
                GameCanvas.cellHasItem[n] = 1;
            }
        }
    }
    
    /**
     * Triggers the cell at flat index n. The cell must already carry cellHasItem and must be
     * unclaimed, or be a line or sweep tile claimed at a stage no later than the current one, and
     * it must not be a blocker. direction picks a line's orientation: 1 or 2 gives vertical, 3 or
     * 4 horizontal, and anything else random. n2 is the tile type handed to sweeps and routes.
     */
    private static void activateCell(final int n, final int direction, final int n2) {
        if (GameCanvas.cellHasItem[n] != 0 && (GameCanvas.cellSelected[n] == 0 || ((GameCanvas.boardTiles[n] & 0x1000) != 0x0 || (GameCanvas.boardTiles[n] & 0x10000) != 0x0) && GameCanvas.cellSelected[n] <= GameCanvas.chainState) && !isBlocker(GameCanvas.boardTiles[n])) {
            final int n3 = n % 8;
            final int n4 = n / 8;
            // A 0 delay is raised to 1 so the cell counts as scheduled.
            if (GameCanvas.cellState[n] == 0) {
                GameCanvas.cellState[n] = 1;
            }
            GameCanvas.cellSelected[n] = GameCanvas.chainState;
            tickFrame();
            if ((GameCanvas.boardTiles[n] & 0xF00) != 0x0) {
                expandArea(n3, n4, 10);
                GameCanvas.cellCount[n] = 127;
            }
            else if ((GameCanvas.boardTiles[n] & 0x1000) != 0x0) {
                switch (direction) {
                    case 1:
                    case 2: {
                        spreadLine(n3, n4, false, 10);
                        break;
                    }
                    case 3:
                    case 4: {
                        spreadLine(n3, n4, true, 10);
                        break;
                    }
                    default: {
                        spreadLine(n3, n4, randomBelow(2) != 0, 10);
                        break;
                    }
                }
                GameCanvas.cellCount[n] = 127;
            }
            else if ((GameCanvas.boardTiles[n] & 0x10000) != 0x0) {
                configureSound(27, 1, 1);
                sweepRange(n3, 10, n2);
                GameCanvas.cellCount[n] = 127;
            }
            else if ((GameCanvas.boardTiles[n] & 0x4000) != 0x0) {
                configureSound(18, 1, 1);
                traceRoute(n3, n4, 10, GameCanvas.maxDepth, n2);
                GameCanvas.cellCount[n] = 127;
            }
            else if ((GameCanvas.boardTiles[n] & 0x80000) != 0x0) {
                GameCanvas.hasTrap = true;
                advanceClock();
                GameCanvas.cellCount[n] = 127;
                configureSound(23, 1, 1);
            }
            // Runs for every triggered cell, even one already reported when an effect claimed it.
            onCellCleared(n);
            // Widens the cursor range to include this cell: the starts take the minimum, and the
            // ends take the maximum of column + 1 and row + 1.
            if (n3 < GameCanvas.cursorStartX) {
                GameCanvas.cursorStartX = n3;
            }
            if (n3 + 1 > GameCanvas.cursorDeltaX) {
                GameCanvas.cursorDeltaX = n3 + 1;
            }
            if (n4 < GameCanvas.cursorStartY) {
                GameCanvas.cursorStartY = n4;
            }
            if (n4 + 1 > GameCanvas.cursorDeltaY) {
                GameCanvas.cursorDeltaY = n4 + 1;
            }
        }
    }
    
    /**
     * Shows an amount n at (n2, n3) through hudFont for 100, and ignores zero or negative amounts.
     * hudFont is made active only while the sprite is built, so the setActive(1) and setActive(0)
     * calls must stay paired.
     */
    private static void spawnEffect(final int n, final int n2, final int n3) {
        if (n <= 0) {
            return;
        }
        GameCanvas.hudFont.setActive(1);
        // In mode 1 the amount is only displayed. Otherwise it is added to currentScore and to
        // achievementProgress, which costMode replaces instead of accumulating.
        if (GameCanvas.gameMode2 == 1) {
            addTimedActor(new AnimatedSprite(4, new int[] { n, 0, 10, 144, 188 }, GameCanvas.hudFont, n2, n3, null), 100);
        }
        else {
            addTimedActor(new AnimatedSprite(2, new int[] { n, 0, 0 }, GameCanvas.hudFont, n2, n3, null), 100);
            GameCanvas.currentScore += n;
            if (GameCanvas.costMode) {
                GameCanvas.achievementProgress = n;
            }
            else {
                GameCanvas.achievementProgress += n;
            }
        }
        GameCanvas.hudFont.setActive(0);
    }
}
