/*
 * Runs a tile-matching board on an 8-column grid whose state sits in parallel static arrays
 * indexed by col + row * 8. It draws the board clipped to its rectangle, moves cells toward target
 * offsets, and repaints parts of the HUD only when their values change. Cell motion is advanced by
 * stepPhysics (fixed step, bottom-up) or smoothStep (halving), and drawBoard reads the same
 * cellColsCache/cellOffsetY offsets they write. HUD routines compare a remembered value
 * (lastGameTick, shownDoneCount, levelText) with the current one and call paintClipped to restore
 * the background under stale text before drawing new text. choosePowerType picks a special tile
 * value and adjusts two odds counters on a 0..10000 scale, so an outcome becomes less likely after
 * it happens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static final int[] palette;
    public static int clearCounter;
    public static boolean gameOver;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter3;
    public static int hintCount2;
    public static boolean flagJ;
    public static int[] helpMenu;
    public static int[] rowOffsets;
    public static int[] colOffsets;
    public static int[] aboutMenu;
    public static byte bombType;
    public static boolean clipDirty;
    public static BitmapFont currentScreen;
    public static byte earnedStars;
    public static byte[] keyBytes;
    public static int levelIndex2;
    public static int currentLevel;
    public static int powerupChance;
    public static int idleTicks;
    public static int chainCount2;
    public static int moveLimit;
    public static int moveCount;
    public static int animStep;
    public static int animDelay;
    public static int[] columnX;
    public static int[] rowY;
    public static int boardWidth;
    public static int boardHeight;
    public static int animationTicks;
    public static int boardPadding;
    public static boolean noBombs;
    public static int comboMeter;
    /**
     * Per-cell tile words: the low byte is the tile kind (kinds 0..5 use sprites2[32 + kind]) and
     * the higher bits are flags tested with masks such as 0x1000, 0x2000, 0x100000 and 0x400000;
     * stepPhysics writes 25 into cells it clears.
     */
    public static int[] boardTiles;
    public static int[] cellHasItem;
    public static int[] cellLinked;
    /**
     * Frames a cell waits before stepPhysics or smoothStep starts moving it; while a delay is
     * counting down, those methods report movement.
     */
    public static int[] cellDelays;
    public static int[] cellState;
    public static int[] cellDrawType;
    public static int[] cellDirty;
    /**
     * Current x offset of each cell from boardOriginX, eased toward targetX; drawBoard reads it,
     * not columnX.
     */
    public static int[] cellColsCache;
    /**
     * Current y offset of each cell from boardOriginY, eased toward targetY.
     */
    public static int[] cellOffsetY;
    public static int[] targetX;
    public static int[] targetY;
    /**
     * Indexed by column: stepPhysics clears all eight entries each pass and sets 1 for a column
     * where a tile with flag 0x100000 has settled.
     */
    public static byte[] rowFlags;
    public static int cursorCol;
    public static int cursorRow2;
    public static int[] lifeCounters;
    public static int[] indicatorFrames;
    public static int[] decodedA;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int boardMode;
    public static int animRow;
    public static int gameMode2;
    public static int fadeTimer;
    public static int hitPoints;
    public static int hintIndex;
    public static int levelNumber;
    public static int currentScore;
    /**
     * Score last drawn in the HUD; -1 means nothing has been drawn yet, so the erase step is
     * skipped.
     */
    public static int lastGameTick;
    public static int lastBonusScore;
    public static int bonusDivisor;
    public static String titleText;
    public static int groupCount;
    public static int matchSumY;
    public static String levelText;
    public static String movesText;
    public static boolean allFilled;
    /**
     * blinkTimer, blinkFrom, blinkTo and blinkHorizontal drive the two-cell swap animation drawn
     * at the end of drawBoard.
     */
    public static int blinkTimer;
    public static int blinkFrom;
    public static int blinkTo;
    public static boolean blinkHorizontal;
    public static int displayedBonus;
    public static int bonusLimit;
    public static int cascadeDelay;
    public static int animTimer2;
    public static int sweepCol;
    public static int sweepRow;
    public static int textPos;
    public static int textStart;
    public static int textEnd;
    public static int textPauseTicks;
    public static boolean locked;
    public static int powerCellType;
    public static boolean boardHidden;
    public static int drawX;
    public static int drawY;
    /**
     * Frames left for drawPlayer to ease the cursor into place; 0 or 1 means the next frame jumps
     * straight to the target.
     */
    public static int lockCounter;
    public static boolean hasPushTile;
    public static boolean hasChainTile;
    public static int chainLength;
    public static int chainCount3;
    public static short[] iconData;
    public static int cellWeight;
    public static int pendingCount;
    public static int doneCount;
    public static int shownDoneCount;
    public static String countdownText;
    public static AnimatedSprite[] actors;
    public static int[][] bullets;
    public static BitmapFont hudFont;
    public static BitmapFont[] sprites2;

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
        graphics.setClip(boardOriginX, boardOriginY, boardWidth * 21, boardHeight * 21);
        // Row stride is always 8, whatever boardWidth is, matching every other cell index in this
        // class.
        int playerCell = cursorCol + cursorRow2 * 8;
        int row = 0;
        int rowBase = 0;
        while (row < boardHeight) {
            int col = 0;
            int cell = rowBase;
            while (col < boardWidth) {
                int cellX = boardOriginX + cellColsCache[cell] + 10;
                int cellY = boardOriginY + cellOffsetY[cell] + 10;
                boolean highlight = false;
                if (boardTiles[cell] == 65536) {
                    // cellDrawType keeps the tile value last drawn for a cell, and -1 clears that
                    // record.
                    cellDrawType[cell] = -1;
                }
                // In boardMode 14, cells whose kind equals powerCellType flash: frameCounter3 % 4
                // < 2 holds on two frames out of four.
                if (boardMode == 14 && (boardTiles[cell] & 0xFF) == powerCellType && frameCounter3 % 4 < 2) {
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
            int x1 = boardOriginX + cellColsCache[blinkFrom];
            int y1 = boardOriginY + cellOffsetY[blinkFrom];
            int x2 = boardOriginX + cellColsCache[blinkTo];
            int y2 = boardOriginY + cellOffsetY[blinkTo];
            // Backgrounds are painted at the unshifted positions first, so the previous frame's
            // offset tiles are covered before the two tiles are drawn moving toward each other.
            drawCellBackground(graphics, blinkFrom, x1, y1);
            drawCellBackground(graphics, blinkTo, x2, y2);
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
            drawCellSprite(graphics, boardTiles[blinkTo], x2, y2, false);
            drawCellOverlay(graphics, boardTiles[blinkTo], x2, y2);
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
                // When allFilled, indicator i shows i + 5 while (frameCounter3 - i) % 5 is 0 or 1,
                // so a two-lit wave moves across the five. While frameCounter3 < i, the remainder
                // is negative and the indicator shows i.
                frame = (frameCounter3 - i) % 5 != 0 && (frameCounter3 - i) % 5 != 1 ? i : i + 5;
            } else {
                frame = lifeCounters[i] == 1 ? i : i + 5;
            }
            if (frame == indicatorFrames[i]) continue;
            indicatorFrames[i] = frame;
        }
    }

    /**
     * Jumps the cursor: drawX/drawY are set right on the target and lockCounter is 0, so
     * drawPlayer does no easing.
     */
    private static void setCursor(int col, int row) {
        cursorCol = col;
        cursorRow2 = row;
        drawX = columnX[cursorCol] + 10;
        drawY = rowY[cursorRow2] + 10;
        lockCounter = 0;
    }

    /**
     * Eases the cursor's draw position toward its cell, then draws the cursor sprite for the
     * current mode and the cell overlay at the exact target.
     */
    private static void drawPlayer(Graphics graphics) {
        int targetPx = columnX[cursorCol] + 10;
        int targetPy = rowY[cursorRow2] + 10;
        int dx = targetPx - drawX;
        int dy = targetPy - drawY;
        if (lockCounter > 1) {
            // Each frame covers 1/lockCounter of the remaining gap. Example with a 21 px gap and
            // lockCounter 3: it moves 7, then 14/2 = 7, then the last 7 with the counter at 1,
            // arriving in three frames.
            dx /= lockCounter;
            dy /= lockCounter;
        }
        drawX += dx;
        drawY += dy;
        if (lockCounter > 0) {
            --lockCounter;
        }
        int screenX = boardOriginX + drawX;
        int screenY = boardOriginY + drawY;
        int cell = cursorCol + cursorRow2 * 8;
        if (gameMode2 == 5) {
            sprites2[12].drawAnimationFrame(graphics, 0, frameCounter3 / 2 % 4, screenX, screenY, 0, 0, 0);
        } else if (boardMode == 0) {
            if (boardTiles[cell] != 25) {
                int tileIndex;
                // The tile glow is drawn only for kinds 0..5 on a visible board, when the eased
                // position equals col*21+10 / row*21+10 exactly, the cell is marked 1 in
                // cellDirty, it is not part of a swap animation, flag 0x1000 is clear and the
                // board is not locked.
                if (!((tileIndex = boardTiles[cell] & 0xFF) < 0 || tileIndex >= 6 || boardHidden || drawX != cursorCol * 21 + 10 || drawY != cursorRow2 * 21 + 10 || cellDirty[cell] != 1 || blinkTimer > 0 && (blinkFrom == cell || blinkTo == cell) || (boardTiles[cell] & 0x1000) != 0 || locked)) {
                    sprites2[32 + tileIndex].drawAnimationFrame(graphics, 2, frameCounter3 / 2 % 4, screenX, screenY, 0, 0, 0);
                }
                sprites2[12].drawAnimationFrame(graphics, 0, frameCounter3 / 2 % 3, screenX, screenY, 0, 0, 0);
            }
        } else if (boardMode == 1) {
            // boardMode 1 draws its cursor frame from the cell's top-left corner, hence the -10.
            sprites2[12].drawAnimationFrame(graphics, 1, frameCounter3 / 4 % 3, screenX - 10, screenY - 10, 0, 0, 0);
        }
        drawCellOverlay(graphics, boardTiles[cell], boardOriginX + targetPx, boardOriginY + targetPy);
    }

    /**
     * Adds the score gained since the last call, divided by bonusDivisor, to displayedBonus and
     * caps it at bonusLimit. Example: a 250-point gain with divisor 100 adds 2, and the remainder
     * 50 is dropped because lastBonusScore jumps to currentScore. A divisor of 0 or less skips the
     * update and avoids dividing by zero.
     */
    private static void updateScore() {
        if (bonusDivisor > 0) {
            displayedBonus = bonusLimit < displayedBonus + (currentScore - lastBonusScore) / bonusDivisor ? bonusLimit : displayedBonus + (currentScore - lastBonusScore) / bonusDivisor;
            lastBonusScore = currentScore;
        }
    }

    /**
     * After animTimer2 passes cascadeDelay, each call spawns sprites along one anti-diagonal,
     * starting at the bottom-right corner and working toward the top-left, then resets the timer.
     */
    private static void animateCascade(Graphics graphics) {
        if (animTimer2 > cascadeDelay) {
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
                    animTimer2 = 0;
                    // The next sweep waits 196, 210 or 224 ticks.
                    cascadeDelay = 196 + randomBelow(3) * 14;
                    sweepCol = -1;
                }
            }
        }
        // The timer only advances in boardMode 0. A sweep that has started keeps going, because
        // animTimer2 stays above cascadeDelay until the final reset.
        if (boardMode == 0) {
            ++animTimer2;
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
            int px = boardOriginX + columnX[col] + 10;
            int py = boardOriginY + rowY[row] + 10;
            AnimatedSprite sprite = new AnimatedSprite(1, new int[]{4}, sprites2[32 + tileKind], px, py, null);
            if ((tile & 0x400000) == 0) {
                addActor(sprite);
            }
        }
    }

    /**
     * Draws the bonus box, combo bar and bonus number every call. The score and level text are
     * redrawn only when currentScore differs from lastGameTick.
     */
    private static void drawHud(BitmapFont font) {
        screenGraphics.setColor(587);
        screenGraphics.fillRect(134, 6, 32, 14);
        if (displayedBonus == 30) {
            // This runs on every frame while displayedBonus stays at 30, not once.
            configureSound(15, 1, 2);
        }
        if (comboMeter > 0) {
            if (frameCounter3 % 2 == 0) {
                screenGraphics.setColor(5089228);
            } else {
                screenGraphics.setColor(2913214);
            }
            // The combo bar is 3 px per unit and alternates between two colours on even and odd
            // frames.
            screenGraphics.fillRect(135, 7, comboMeter * 3, 12);
        }
        int savedMode = font.style;
        // Between 1 and 14 the bonus number blinks by switching the font style each frame;
        // otherwise style 1 is used.
        if (displayedBonus < 15 && displayedBonus > 0) {
            if (frameCounter3 % 2 == 0) {
                font.setStyle(1);
            } else {
                font.setStyle(0);
            }
        } else {
            font.setStyle(1);
        }
        if (displayedBonus < 0) {
            displayedBonus = 0;
        }
        // Negative values were clamped just above, so formatTime never receives one.
        font.drawString(screenGraphics, formatTime(displayedBonus), 150, 13, 3);
        font.setStyle(savedMode);
        if (lastGameTick != currentScore) {
            if (lastGameTick != -1) {
                font.measure(titleText);
                paintClipped(32, 7, 88, 12);
            }
            int savedMode2 = font.style;
            if (hasPushTile) {
                titleText = new StringBuffer().append(formatWithCommas(currentScore)).append("").toString();
            } else {
                // Without a push tile the text reads "score / target", with the target taken from
                // decodedA[levelIndex2 + 1].
                titleText = new StringBuffer().append(formatWithCommas(currentScore)).append(" / ").append(formatWithCommas(decodedA[levelIndex2 + 1])).toString();
            }
            if (hasChainTile) {
                // iconData packs a count and an icon: e.g. 0x13 gives (1 + 2) = 3 icons of
                // sprites2[35], spaced 10 px apart and shifted 5 px because the count is 3.
                int count = (iconData[chainLength] >> 4) + 2;
                int iconIndex = iconData[chainLength] & 0xF;
                int offset = 0;
                if (count == 3) {
                    offset += 5;
                }
                if (chainLength != chainCount3) {
                    for (int k = 0; k < count; ++k) {
                        sprites2[32 + iconIndex].drawFrame(screenGraphics, 8, 60 - (count >> 25) + 10 * k + offset, 14, 0, 0, 0);
                    }
                }
            } else {
                font.setStyle(1);
                font.drawString(screenGraphics, titleText, 75, 13, 3);
            }
            font.setStyle(savedMode2);
            String levelLabel;
            // The level label is rebuilt each time but is only replaced, after erasing the old
            // one's measured area, when the text differs.
            if (!(levelLabel = new StringBuffer().append(getString(82)).append(" ").append(Integer.toString(levelNumber + 1)).toString()).equals(levelText)) {
                if (lastGameTick != -1) {
                    font.measure(levelText);
                    paintClipped(135, 6, BitmapFont.textWidth, BitmapFont.textHeight);
                }
                levelText = levelLabel;
            }
            lastGameTick = currentScore;
            font.setStyle(savedMode2);
        }
    }

    /**
     * Shows "done/total", where total is pendingCount + doneCount. For example, 3 done and 5
     * pending gives "3/8". It redraws only when doneCount changes, and -1 marks the first draw.
     */
    private static void drawCountdown() {
        if (shownDoneCount != doneCount) {
            String countText = new StringBuffer().append(doneCount).append("/").append(pendingCount + doneCount).toString();
            if (shownDoneCount != -1) {
                hudFont.measure(movesText);
                sprites2[6].drawFrame(screenGraphics, 7, 88, 102, 0, 0, 0);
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
        clipDirty = true;
        drawButtons();
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Like the score part of drawHud, but it uses formatNumber, and outside gameMode2 8 the erase
     * happens right before the text is drawn.
     */
    private static void updateLevelLabel() {
        if (currentScore != lastGameTick) {
            if (lastGameTick != -1) {
                hudFont.measure(titleText);
                if (gameMode2 == 8) {
                    paintClipped(32, 7, 88, 12);
                }
            }
            titleText = formatNumber(currentScore);
            if (gameMode2 == 8) {
                if (hasChainTile && chainCount3 != chainLength) {
                    int count = (iconData[chainLength] >> 4) + 2;
                    int iconIndex = iconData[chainLength] & 0xF;
                    for (int k = 0; k < count; ++k) {
                        // Chain icons are drawn in place of the score text while chainLength
                        // differs from chainCount3.
                        sprites2[32 + iconIndex].drawFrame(screenGraphics, 8, 119 - (count >> 10) + 10 * k, 19, 0, 0, 0);
                    }
                } else {
                    int savedMode = hudFont.style;
                    hudFont.drawString(screenGraphics, titleText, 75, 13, 3);
                    hudFont.setStyle(savedMode);
                }
            } else if (hasChainTile && chainCount3 != chainLength) {
                int count = (iconData[chainLength] >> 4) + 2;
                int iconIndex = iconData[chainLength] & 0xF;
                for (int k = 0; k < count; ++k) {
                    sprites2[32 + iconIndex].drawFrame(screenGraphics, 8, 119 - (count >> 10) + 10 * k, 19, 0, 0, 0);
                }
            } else {
                paintClipped(32, 7, 88, 12);
                hudFont.drawString(screenGraphics, titleText, 75, 13, 3);
            }
            lastGameTick = currentScore;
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
        int startX = x - (BitmapFont.textWidth >> 1);
        if (!pauseAtEnd || textPauseTicks < 30) {
            font.drawString(graphics, text, startX, y, 20);
        }
        if (textEnd - textStart != 0) {
            String visible = text.substring(textStart, textEnd);
            String before;
            if (!(before = text.substring(0, textStart)).equals("")) {
                font.measure(before);
                startX += BitmapFont.textWidth - 1;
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
    private static void releaseImages() {
        if (sprites2[39] != null) {
            sprites2[39].tick();
            sprites2[39] = null;
        }
        if (sprites2[21] != null) {
            sprites2[21].tick();
            sprites2[21] = null;
        }
        if (sprites2[26] != null) {
            sprites2[26].tick();
            sprites2[26] = null;
        }
        if (sprites2[40] != null) {
            sprites2[40].tick();
            sprites2[40] = null;
        }
    }

    /**
     * Counts match groups: each cell not yet in a counted group is tested, and a hit adds the
     * fadeTimer and hitPoints values left by hasMatchWithFlag. cellHasItem is then added into
     * cellLinked so the group's other cells are skipped. hintIndex is 0 during the scan and -1
     * after it.
     */
    private static void countMatches() {
        for (int k = 0; k < 64; ++k) {
            cellLinked[k] = 0;
        }
        groupCount = 0;
        matchSumY = 0;
        hintIndex = 0;
        int row = 0;
        int rowBase = 0;
        while (row < boardHeight) {
            int col = 0;
            int cell = rowBase;
            while (col < boardWidth) {
                if (cellLinked[cell] == 0 && hasMatchWithFlag(col, row, false)) {
                    groupCount += fadeTimer;
                    matchSumY += hitPoints;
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
        hintIndex = -1;
    }

    /**
     * Moves each cell by step pixels toward its target, scanning bottom row first and right to
     * left, and resolves landing tiles. It returns true while any cell is still delayed or more
     * than one step away; a final snap does not count as movement.
     */
    private static boolean stepPhysics(int step) {
        boolean moved = false;
        for (int k = 0; k < 8; ++k) {
            rowFlags[k] = 0;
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
                    int xNow = cellColsCache[cell];
                    int xTarget = targetX[cell];
                    if (xNow != xTarget) {
                        // Within one step the cell snaps. Example: offset 18, target 21, step 4
                        // gives 21 at once.
                        if (Math.abs(xNow - xTarget) < step) {
                            cellColsCache[cell] = xTarget;
                        } else {
                            moved = true;
                            if (xNow < xTarget) {
                                cellColsCache[cell] = cellColsCache[cell] + step;
                            } else {
                                cellColsCache[cell] = cellColsCache[cell] - step;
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
                        rowFlags[col] = 1;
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
                if (currentLevel == 0 && gameMode2 != 7) {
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
                // more, and 5 needs 3 or more and noBombs false. Picks 1, 3 and 4 are always
                // allowed, so the loop ends.
                for (pick = randomBelow(6); pick == 0 && currentLevel < 8 || pick == 2 && currentLevel < 1 || pick == 5 && currentLevel < 3 || pick == 5 && noBombs; pick = randomBelow(6)) {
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
                if (currentLevel > 2) {
                    // From level 3 on, 524312 comes when the roll exceeds animationTicks and
                    // noBombs is false. That pushes animationTicks toward 10000, while 65560
                    // scales it down by 148/256, the same balancing as boardPadding.
                    if (randomBelow(10000) > animationTicks && !noBombs) {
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
                    int xNow = cellColsCache[cell];
                    int xTarget = targetX[cell];
                    if (xNow != xTarget) {
                        if (Math.abs(xNow - xTarget) < step) {
                            xNow = xTarget;
                        } else {
                            moved = true;
                        }
                        cellColsCache[cell] = (xNow + xTarget) / 2;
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
}
