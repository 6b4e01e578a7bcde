/*
 * Draws an 8-column tile board, its cells and a per-mode status bar onto a shared off-screen
 * Graphics, then copies the background image to the real Graphics and layers other screen parts on
 * top. drawCurrentScreen2 is the per-frame entry point: when drawDirty is set it rebuilds the
 * whole board through drawBoard and drawCells, otherwise drawChangedCells repaints only cells
 * whose position or tile changed. Cell drawing splits into a background layer (drawCellBackground,
 * which also calls drawRegionBorders) and a sprite layer (drawCellSprite then drawCellOverlay).
 * All state lives in static fields shared with the rest of the game, and board arrays are always
 * indexed as col + row * 8.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Board, cell and HUD drawing routines.
public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] valueTable;
    public static final boolean[] flagTable;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter3;
    public static int stateValue;
    public static int screenState;
    public static boolean activeFlag;
    public static boolean redrawAll;
    public static int[] scoreTable;
    public static int[] levelTable;
    public static int[] bonusTable;
    public static int[] timeTable;
    public static int[] targetTable;
    public static int[] speedTable;
    public static int[] comboTable;
    public static int[] chainTable;
    public static int[] rewardTable;
    public static int[] limitTable;
    public static int[] rankTable;
    public static int[] stageTable;
    public static int overlayValue;
    public static int overlayStep;
    public static Sprite cursorSprite;
    public static int inputState;
    public static int stage;
    public static int cursorX;
    public static int cursorY;
    public static int selectX;
    public static int selectY;
    public static int dragX;
    public static int dragY;
    public static int[] columnX;
    public static int[] rowY;
    public static int boardWidth;
    public static int boardHeight;
    public static int comboMeter;
    /**
     * Tile per cell, indexed col + row * 8; the low byte selects the kind, higher bits are flags
     * read by the drawing code, the whole value 26 gets its own handling, and bit 0x8000 hides a
     * cell from sprite drawing.
     */
    public static int[] boardTiles;
    public static int[] cellRevealed;
    /**
     * Tile value last seen for each cell; drawChangedCells compares it to boardTiles to decide
     * whether the cell must be repainted.
     */
    public static int[] cellDirty;
    /**
     * Per-cell paint state used by drawChangedCells: 2 means the background was restored and the
     * sprite is still to be drawn, 1 means the sprite is on screen.
     */
    public static int[] cellDrawState;
    /**
     * Current x offset of each cell, compared against columnX to tell whether the cell has reached
     * its slot.
     */
    public static int[] cellDrawType;
    /**
     * Current y offset of each cell, compared against rowY the same way as the x offset.
     */
    public static int[] cellOffsetY;
    /**
     * Per-slot x positions filled by applyLayout for all 64 slots; targetY holds the matching y
     * positions.
     */
    public static int[] targetX;
    public static int[] targetY;
    public static int[] slotUsed;
    public static int[] indicatorFrames;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int colorCount;
    public static int boardMode;
    public static int gameMode;
    public static int breakCount;
    public static int lastGameTick;
    public static String statusText;
    public static int itemIndex;
    public static int chainLimit;
    public static int chainCount;
    public static int boardArea;
    public static int targetKind;
    public static int targetCount;
    public static int collected;
    /**
     * Countdown through a HUD animation in gameModes 2 and 3; -1 means no animation is running.
     */
    public static int collectedBonus;
    public static boolean stageFailed;
    public static int transitionTimer;
    public static int displayedBonus;
    public static int bonusLimit;
    /**
     * Index offsets added to a cell index to reach the cells that drawRegionBorders inspects.
     */
    public static final int[] neighborOffsets;
    public static int powerCellType;
    public static int specialReplace;
    public static boolean aiRetreat;
    /**
     * Remaining bonus in thousandths of bonusLimit, computed in drawStatusBar.
     */
    public static int endCountdown;
    /**
     * Region id per cell; 0 means no region, and the shown code compares entries with one another
     * and against a kindActive index.
     */
    public static byte[] itemNames;
    public static byte[] regionCornerFlags;
    public static int[] kindActive;
    public static int[] pieceRow;
    public static int[] pieceRowIndex;
    public static int[] pieceColIndex;
    public static byte[] shopNames;
    public static byte[] shopDescs;
    public static int[] pieceX;
    public static int[] pieceY;
    public static int[] animFrames2;
    public static int[] typeClears;
    public static int hoverCell;
    public static Sprite activeMenu;
    public static int effectValue;
    public static GameObject[] gameObjects;
    public static boolean choiceMade;
    public static Sprite[] actors;
    public static int[][] levelGrid;
    public static int pendingIndex;
    /**
     * Non-zero requests a full board redraw on the next drawCurrentScreen2 call; the screen
     * painters set it back to 0.
     */
    public static int drawDirty;
    public static Sprite textFont;
    public static Sprite hudFont;
    public static Sprite[] sprites2;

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
                        targetX[slot] = col * 21 * 2 - 73;
                        targetY[slot] = row * 21 * 2 - 73;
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
                        targetX[slot] = col * 21;
                        targetY[slot] = 73;
                    }

                }

                break;

            case 16:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        targetX[slot] = 73;
                        targetY[slot] = row * 21;
                    }

                }

                break;

            case 18:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        // Ordinary grid moved 176 pixels right; case 20 below is the same grid
                        // moved left.
                        targetX[slot] = col * 21 + 176;
                        targetY[slot] = row * 21;
                    }

                }

                break;

            case 20:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        targetX[slot] = col * 21 - 176;
                        targetY[slot] = row * 21;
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
                        targetY[slot] = col * 21;
                    }

                }

                break;

            default:
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int slot = col + row * 8;
                        targetX[slot] = col * 21;
                        targetY[slot] = row * 21;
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
                        targetX[slot] = row * 21;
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
                        actors[0].drawFrame(screenGraphics, 1, x, y, 0, 0, 0);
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
        boardOriginX = 88 - (boardWidth * 21) / 2;
        boardOriginY = 109 - (boardHeight * 21) / 2;
        drawHeader();
        // gameMode 5 draws a picture under the grid with a three-pixel frame: two inner rectangles
        // in one colour and a white outer one, each one pixel further out.
        if (gameMode == 5) {
            if (activeMenu != null) {
                int width = boardWidth * 21;
                int height = boardHeight * 21;
                activeMenu.drawFrame(screenGraphics, 0, 88 - width / 2, 109 - height / 2, 0, 0, 0);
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
                    if (activeMenu == null || frame != 9)
                        sprites2[30].drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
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
     * Outlines the first region whose kindActive entry is 1, only while aiRetreat is set, and
     * always clears aiRetreat, so the highlight lasts for one call. With regionCornerFlags set it
     * also outlines the four corners of a pieceRow-sized square; for cell 10 (row 1, col 2) and
     * pieceRow 3 the corners are 10, 12, 26 and 28.
     */
    private static void drawRegionHighlight(Graphics graphics) {
        if (aiRetreat) {
            int region = -1;
            for (int index = 0; index < kindActive.length; index++) {
                if (kindActive[index] != 1) continue;
                region = index;
                break;
            }

            if (region != -1) {
                int cell = pieceRowIndex[region] + pieceColIndex[region] * 8;
                if (regionCornerFlags[region] == 1) {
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
                        // Region ids in itemNames are compared directly against the kindActive
                        // index found above.
                        if (itemNames[slot] == region)
                            drawRegionBorders(graphics, slot);
                    }

                }

            }
        }
        aiRetreat = false;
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
                if (cellDrawType[slot] == columnX[col] && cellOffsetY[slot] == rowY[row] && cellDirty[slot] == boardTiles[slot]) {
                    if (cellDrawState[slot] == 2) {
                        int x = boardOriginX + columnX[col] + 10;
                        int y = boardOriginY + rowY[row] + 10;
                        // The cell at breakCount is held in state 2 while effectValue is not -1,
                        // except in boardModes 47 and 48, so it keeps being retried on later
                        // frames.
                        if (slot != breakCount || effectValue == -1 || boardMode == 47 || boardMode == 48) {
                            drawCellSprite(graphics, boardTiles[slot], x, y, false);
                            drawCellOverlay(graphics, boardTiles[slot], x, y);
                            cellDrawState[slot] = 1;
                        }
                    }
                } else if (cellDrawState[slot] == 1 && boardTiles[slot] != 26) {
                    drawCellBackground(graphics, slot, boardOriginX + columnX[col], boardOriginY + rowY[row]);
                    cellDrawState[slot] = 2;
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
        drawForeground(graphics);
        choiceMade = true;
        paintActors(graphics);
        drawDirty = 0;
    }

    /**
     * Per-frame entry point. When drawDirty is set it rebuilds the board, clears the five slot and
     * indicator entries, and sets lastGameTick and hoverCell to -1, which makes drawStatusBar
     * redraw its text. Then boardMode chooses a dedicated painter or the default layered path.
     */
    private static void drawCurrentScreen2(Graphics graphics) {
        // overlayStep is forced to 0 whenever transitionTimer is 0, so the level-select overlay
        // below can only show during a transition.
        if (transitionTimer == 0)
            overlayStep = 0;
        if (drawDirty != 0) {
            drawBoard();
            pendingIndex = -1;
            for (int index = 0; index < 5; index++) {
                slotUsed[index] = 0;
                indicatorFrames[index] = -1;
            }

        }
        if (drawDirty != 0) {
            lastGameTick = -1;
            hoverCell = -1;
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

            case 35:
                paintBoard2(graphics);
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
                // Default order: update changed cells and the HUD off-screen, clear drawDirty,
                // copy the background image, then draw the overlay, foreground, particles, cascade
                // and actors in that order.
                drawChangedCells(screenGraphics);
                drawStatusBar();
                drawDirty = 0;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                if ((transitionTimer == 1 || transitionTimer == 2) && stage == 0 && overlayStep == 1 && overlayValue != 0 && gameMode != 7)
                    drawLevelSelect(graphics);
                if (boardMode != 7)
                    drawForeground(graphics);
                drawParticles(true);
                // choiceMade is true only for boardModes 0 to 4, 14 and 48, and is set before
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
     * Draws the HUD for the current gameMode into screenGraphics, always starting with palette 1
     * and ending with palette 0. Several modes redraw text only when drawDirty is set or an
     * animation step runs, leaving it untouched on other frames.
     */
    private static void drawStatusBar() {
        hudFont.setPalette(1);
        switch (gameMode) {
            case 0:
                updateIndicators();
                updateLevelLabel();
                break;

            case 1:
                // Caps displayedBonus at bonusLimit before anything reads it.
                if (displayedBonus > bonusLimit)
                    displayedBonus = bonusLimit;
                if (drawDirty != 0 || lastGameTick == -1) {
                    String text = new StringBuffer().append(getLibraryString(377)).append(" ").append(formatNumber(itemIndex)).toString();
                    hudFont.drawString(screenGraphics, text, 4, 3, 20);
                }
                updateLevelLabel();
                break;

            case 2:
                boolean flag = false;
                if (drawDirty != 0 && collectedBonus < 0) {
                    collectedBonus = 0;
                }
                // collectedBonus counts down through the animation: with 5 frames, values 4 to 0
                // show frames 0 to 4, then it reaches -1.
                if (collectedBonus >= 0) {
                    flag = true;
                    sprites2[6].drawFrame(screenGraphics, 34, 10, 3, 0, 0, 0);
                    sprites2[30].drawAnimationFrame(screenGraphics, 0, sprites2[30].getFrameCount(0) - 1 - collectedBonus, 10, 3, 0, 0, 0);
                    collectedBonus--;
                } else if (chainLimit != chainCount) {
                    sprites2[6].drawFrame(screenGraphics, 34, 10, 3, 0, 0, 0);
                    sprites2[30].drawAnimationFrame(screenGraphics, 0, sprites2[30].getFrameCount(0) - 1 - collectedBonus, 10, 3, 0, 0, 0);
                }
                if (chainLimit != chainCount || flag) {
                    // When the animation has finished and chainCount is below chainLimit,
                    // chainCount advances by one and the animation restarts, so the count climbs
                    // one step per animation cycle.
                    if (chainCount < chainLimit && collectedBonus == -1) {
                        chainCount++;
                        collectedBonus = sprites2[30].getFrameCount(0) - 1;
                    }
                    // Shows the remaining amount as boardArea minus chainCount.
                    hudFont.drawString(screenGraphics, Integer.toString(boardArea - chainCount), 21, 13, 3);
                    hudFont.drawString(screenGraphics, getLibraryString(87), 37, 3, 20);
                }
                updateLevelLabel();
                break;

            case 3:
                flag = false;
                if (drawDirty != 0 && collectedBonus < 0) {
                    collectedBonus = 0;
                }
                // The target icon is redrawn while its animation runs or while collected has not
                // yet caught up with typeClears[targetKind].
                if (collectedBonus >= 0 || collected != typeClears[targetKind]) {
                    sprites2[6].drawFrame(screenGraphics, 7, 88, 102, 0, 0, 0);
                    sprites2[6].drawFrame(screenGraphics, 34, 10, 3, 0, 0, 0);
                    sprites2[30].drawFrame(screenGraphics, 0, 10, 3, 0, 0, 0);
                    int frame2 = collectedBonus >= 0 ? collectedBonus : 0;
                    sprites2[32 + targetKind].drawAnimationFrame(screenGraphics, 1, frame2, 21, 13, 0, 0, 0);
                    if (collectedBonus >= 0)
                        collectedBonus--;
                    flag = true;
                }
                if (drawDirty != 0 || flag) {
                    // collected moves up by one every second frame until it reaches both
                    // typeClears[targetKind] and targetCount, and each step restarts the icon
                    // animation if none is running.
                    if (collected < typeClears[targetKind] && collected < targetCount && frameCounter3 % 2 == 0) {
                        collected++;
                        if (collectedBonus == -1)
                            collectedBonus = sprites2[32 + targetKind].getFrameCount(1) - 1;
                    }
                    hudFont.prepareText(new StringBuffer().append("  ").append(collected).append("/").append(targetCount).toString());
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
                    if (frameCounter3 % 2 == 0)
                        screenGraphics.setColor(0x4da7cc);
                    else
                        screenGraphics.setColor(0x2c73be);
                    screenGraphics.fillRect(135, 7, comboMeter * 3, 12);
                }
                // configureSound is called on every frame on which displayedBonus equals exactly
                // 15.
                if (displayedBonus == 15)
                    configureSound(15, 1, 2);
                // The palette is saved and restored around the blinking time so the rest of the
                // HUD keeps its colour.
                int saved = hudFont.palette;
                // Blink the remaining time while it is running low
                if (displayedBonus < 15 && displayedBonus > 0) {
                    if (frameCounter3 % 2 == 0)
                        hudFont.setPalette(0);
                    else
                        hudFont.setPalette(1);
                } else {
                    hudFont.setPalette(1);
                }
                if (displayedBonus < 0)
                    displayedBonus = 0;
                hudFont.drawString(screenGraphics, formatTime(displayedBonus), 150, 13, 3);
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
        // For gameModes flagged in flagTable, endCountdown is the remaining bonus in thousandths,
        // so bonusLimit must be non-zero here. With bonusLimit 60, a bonus of 8 gives 133 and
        // starts sound 30, while 9 gives 150 and does not.
        if (flagTable[gameMode]) {
            endCountdown = (displayedBonus * 1000) / bonusLimit;
            if (endCountdown < 142 && !stageFailed && boardMode != 7 && !isSoundPlaying())
                startSound(30);
        }
        hudFont.setPalette(0);
    }

    /**
     * Draws the sprite for one tile centred at x, y; tile 26 and tiles with bit 0x8000 draw
     * nothing. Kinds 0 to 5 use sprites2[32 + kind], animated over 12 frames when flag or bit
     * 0x1000 is set, and 128 to 133 reuse the same sprites with frame 1.
     */
    private static void drawCellSprite(Graphics graphics, int tile, int x, int y, boolean flag) {
        if (tile == 26 || (tile & 0x8000) != 0)
            return;
        int kind = tile & 0xff;
        // In boardMode 14 tiles of powerCellType show specialReplace for 2 of every 4 frames,
        // making them blink.
        if (boardMode == 14 && kind == powerCellType && frameCounter3 % 4 < 2)
            kind = specialReplace;
        // kind taken from the low byte is at most 255, so this branch fires only when
        // specialReplace supplied 65536. It then cycles through animFrames2 every 4 frames:
        // frameCounter3 13 with colorCount 5 picks entry 3.
        if (kind == 65536)
            kind = animFrames2[frameCounter3 / 4 % colorCount];
        if (kind >= 0 && kind < 6) {
            if (flag || (tile & 0x1000) != 0)
                sprites2[32 + kind].drawAnimationFrame(graphics, 1, frameCounter3 % 12, x, y, 0, 0, 0);
            else
                sprites2[32 + kind].drawFrame(graphics, 0, x, y, 0, 0, 0);
        } else if (kind == 29)
            sprites2[39].drawFrame(graphics, 0, x, y, 0, 0, 0);
        else if (kind == 28)
            sprites2[40].drawFrame(graphics, 0, x, y, 0, 0, 0);
        else if (kind >= 128 && kind < 134) {
            kind -= 128;
            sprites2[32 + kind].drawFrame(graphics, 1, x, y, 0, 0, 0);
        } else if (kind == 24 || kind == 23) {
            sprites2[38].drawFrame(graphics, 0, x, y, 0, 0, 0);
            if ((tile & 0xf00) != 0)
                sprites2[23].drawAnimationFrame(graphics, 0, frameCounter3 % 1, x, y, 0, 0, 0);
            else if ((tile & 0x1000) != 0)
                sprites2[22].drawAnimationFrame(graphics, 0, frameCounter3 % 1, x, y, 0, 0, 0);
            else if ((tile & 0x10000) != 0)
                sprites2[25].drawAnimationFrame(graphics, 0, frameCounter3 % 1, x, y, 0, 0, 0);
            else if ((tile & 0x4000) != 0)
                sprites2[24].drawAnimationFrame(graphics, 0, frameCounter3 % 1, x, y, 0, 0, 0);
            else if ((tile & 0x80000) != 0)
                sprites2[31].drawFrame(graphics, 0, x, y, 0, 0, 0);
        } else if (kind == 25);
        else {
            // Any other kind except 25 is drawn as a red square showing its number.
            graphics.setColor(0xff0000);
            graphics.fillRect(x - 11, y - 11, 22, 22);
            textFont.drawString(graphics, (new StringBuffer()).append("").append(kind).toString(), x, y, 3);
        }
    }

    /**
     * Draws the second layer for a tile after drawCellSprite: bit 0x400000 adds sprites2[26] on
     * kinds 0 to 5 and 24, and kinds 128 to 133 get a 6-frame animation shifted 4 pixels up and
     * left.
     */
    private static void drawCellOverlay(Graphics graphics, int tile, int x, int y) {
        if (tile == 26 || (tile & 0x8000) != 0)
            return;
        int kind;
        if ((kind = tile & 0xff) >= 0 && kind < 6 || kind == 24) {
            if ((tile & 0x400000) != 0)
                sprites2[26].drawFrame(graphics, 0, x, y, 0, 0, 0);
        } else if (kind >= 128 && kind < 134)
            sprites2[13].drawAnimationFrame(graphics, 1, frameCounter3 % 6, x - 4, y - 4, 0, 0, 0);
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
        sprites2[30].drawFrame(graphics, shade, x, y, 0, 0, 0);
        drawRegionBorders(graphics, cell);
    }

    /**
     * Draws region border sprites over one cell, clipped to that cell's 21 by 21 square and keyed
     * on the region ids in itemNames. A neighbour is skipped if its index fails isIndexValid or if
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
            if (!isIndexValid(j) || j != orgIndex && itemNames[j] == itemNames[orgIndex])
                continue;
            int dir = itemNames[j];
            if (dir != 0 && (drawnMask & 1 << dir - 1) == 0) {
                drawnMask |= 1 << dir - 1;
                // Regions whose kindActive entry is 0 use the frame from shopNames, the others the
                // frame from shopDescs; both are placed at the region's pieceX/pieceY, and the
                // clip keeps only the part inside this cell.
                if (kindActive[dir] == 0)
                    sprites2[21].drawFrame(graphics, shopNames[dir & 0x3f], pieceX[dir & 0x3f], pieceY[dir & 0x3f], 0, 0, 0);
                else
                    sprites2[21].drawFrame(graphics, shopDescs[dir & 0x3f], pieceX[dir & 0x3f], pieceY[dir & 0x3f], 0, 0, 0);
            }
        }

        // Restores the caller's clip; without this, every later draw would be confined to this one
        // cell.
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

}
