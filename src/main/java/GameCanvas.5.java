/*
 * Draws the framed panels, option buttons, menu screens and loading screen of an MIDP canvas, and
 * runs a staged loading sequence one step per call. Drawing first goes to the shared off-screen
 * screenGraphics, and backgroundImage is then copied to the display Graphics each frame. Almost
 * all state is static. The panel helpers read getScreen(), boardMode and currentMenu to choose
 * border frames and sizes, and they write boxX, baseY, markerTop and markerBottom for later
 * drawing to reuse. The option-button wrappers all lead to layoutOptionButton, and the panel
 * wrappers all lead to drawPanelImpl. Menu and loading screens repaint the buffer only when
 * needsBackPaint asks for it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every helper is static and shares state through the static fields below, so the order of calls
 * matters: a panel must be drawn before code that reads boxX or baseY.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] lookupTable;
    public static final byte[] byteTable;
    /**
     * Indexed by currentLevel in loading stage 5 to set backgroundColor.
     */
    public static final int[] levelColors;

    public static int screenState;
    /**
     * Off-screen image that the menu and loading screens copy to the display with anchor 20
     * (TOP|LEFT) after drawing into screenGraphics.
     */
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter3;
    /**
     * Current step of processPendingState; drawCurrentScreen treats -1 as 0, and a value of 0
     * forces the off-screen buffer to be repainted.
     */
    public static int stage;
    public static int hintCount2;
    public static boolean hardMode;
    public static boolean gameOver;
    public static boolean inMenu;
    public static int keyState2;
    public static int[] hiScores;
    public static int[] helpMenu;
    public static int[] cellValue;
    public static int[] cellPieces;
    public static int[] cellRows;
    public static int[] cellCols;
    public static int[] cellMarks;
    public static int[] rowOffsets;
    public static int[] colOffsets;
    public static int[] aboutMenu;
    public static int[] cellHeights;
    public static int[] cellXs;
    public static int[] cellDepth;
    public static int[] animFrames;
    /**
     * Compared by reference against arrays such as hiScores, cellMarks and colOffsets to tell
     * which menu is showing; the contents are not compared.
     */
    public static int[] currentMenu;
    public static int firstItem;
    public static boolean dialogVisible;
    public static boolean transitionActive;
    public static int pageStep;
    public static int gameMode;
    public static int levelIndex;
    /**
     * One (column, row) pair per levelIndex on the 8-column board; index 0 is the column and index
     * 1 is the row.
     */
    public static int[][] levelGrid;
    /**
     * Per sprite slot: when true, loading stage 8 prepares every palette of that sheet and
     * finishes loading it.
     */
    public static boolean[] animFlags;
    /**
     * Progress count passed to drawProgressBar; it is bumped on every processPendingState call and
     * once more for each sheet loaded in stage 8.
     */
    public static int loadCounter;
    public static int spriteLoadIndex;
    public static BitmapFont currentScreen;
    public static int flagBits;
    /**
     * Vertical extent of the last panel drawn, recorded by drawPanelImpl before the caps enlarge
     * it.
     */
    public static int boxX;
    /**
     * Top y of the last panel drawn, recorded by drawPanelImpl before the caps move it up.
     */
    public static int baseY;
    /**
     * Y where drawPanelImpl placed the top cap of the last panel.
     */
    public static int markerTop;
    /**
     * Y where drawPanelImpl placed the bottom cap of the last panel.
     */
    public static int markerBottom;
    public static int cursorY;
    public static byte[] saveData;
    public static byte[] unlockFlags;
    public static int loadProgress;
    public static int selectMode;
    public static int currentLevel;
    public static boolean completed;
    public static boolean isWon;
    public static int levelIndex2;
    public static int backgroundColor;
    public static int animLimit;
    public static boolean dirtyMenu;
    public static boolean pendingLoad;
    public static boolean tokenMatched;
    public static byte difficulty2;
    /**
     * Sprite id drawn in each of the 64 board cells, indexed row * 8 + column.
     */
    public static int[] boardTiles;
    /**
     * Per-cell x offset; the cell centre is this value plus 14.
     */
    public static int[] cellColsCache;
    /**
     * Per-cell y offset; the cell centre is this value plus 35.
     */
    public static int[] cellOffsetY;
    public static int cursorCol;
    public static int cursorRow;
    public static int drawCount;
    public static int boardMode;
    public static int boardPhase;
    public static int breakCount;
    public static String titleText;
    public static boolean canInput;
    public static String[] labelTexts;
    /**
     * Three per-level sheets, rebuilt in loading stage 9 and filled in stages 11 and 12.
     */
    public static BitmapFont[] sprites;
    private static String levelPath;
    private static int sceneIndex;
    private static int bossWidth;
    private static int bossHeight;
    /**
     * Key bits; drawLevelSelect tests bit 0x8000.
     */
    public static int keyState;
    /**
     * Indexed by the screen id given to changeScreen to pick the colour passed to fillColorBuffer.
     */
    public static final int[] colorPalette;
    public static int difficulty3;
    public static int pressCount;
    public static int needsPaint;
    /**
     * Nonzero forces a screen to repaint its off-screen buffer; drawLoadingScreen repaints only on
     * -1, and each screen sets it back to 0 once it has painted.
     */
    public static int needsBackPaint;
    public static BitmapFont textFont;
    public static BitmapFont menuFont;
    /**
     * Shared sprite sheets; slots 17 to 40 are loaded in stage 8 from library entries 0 to 23.
     */
    public static BitmapFont[] sprites2;
    public static BitmapFont cellImage;
    public static BitmapFont borderSprite;

    /**
     * Draws an option button with no icon by passing -1 as the icon index and false as the flag.
     */
    private static int drawOptionButton(Graphics graphics, int x, int y, BitmapFont labelFont, String labelText, BitmapFont font, String text, int maxW, int maxH, int c, int c2, int c3, int c4) {
        return drawOptionButtonSized(graphics, x, y, labelFont, labelText, font, text, maxW, maxH, (BitmapFont)null, -1, false, c, c2, c3, c4);
    }

    /**
     * Draws an option button with an icon by passing 0 as the first colour argument, so this
     * method's c, c2 and c3 become c2, c3 and c4 of drawOptionButtonSized.
     */
    private static int drawOptionButtonIcon(Graphics graphics, int x, int y, BitmapFont labelFont, String labelText, BitmapFont font, String text, int maxW, int maxH, BitmapFont iconFont, int iconIdx, boolean flag, int c, int c2, int c3) {
        return drawOptionButtonSized(graphics, x, y, labelFont, labelText, font, text, maxW, maxH, iconFont, iconIdx, flag, 0, c, c2, c3);
    }

    private static int drawOptionButtonSized(Graphics graphics, int x, int y, BitmapFont labelFont, String labelText, BitmapFont font, String text, int maxW, int maxH, BitmapFont iconFont, int iconIdx, boolean flag, int c, int c2, int c3, int c4) {
        // Whether c3 is set (not -1) is passed twice: as the title-cap choice and as the flag that
        // skips the panel's borders. So a button that shows a counter also gets the borderless
        // panel style.
        return layoutOptionButton(x, y, labelFont, labelText, font, text, maxW, maxH, iconFont, iconIdx, flag, c, c2, c3 != -1, c3, c4, c3 != -1);
    }

    /**
     * Works out the panel's vertical size from the icon height, the wrapped text height and the
     * spacing values, clamps it to between 39 and y, and draws the panel centred on x. It then
     * draws the icon, the text and an optional "c3 / c4" counter, and returns the size. Example:
     * with an icon 20 high, c2 = 5, c = 4 and two text lines of height 10 with spacing 2, the text
     * height is 22 and the size is 20 + 5 * 3 + 4 + 22 = 61, which becomes 50 if y is 50.
     */
    private static int layoutOptionButton(int x, int y, BitmapFont labelFont, String labelText, BitmapFont font, String text, int maxW, int maxH, BitmapFont iconFont, int iconIdx, boolean flag, int c, int c2, boolean isMainMenu, int c3, int c4, boolean isSound) {
        int iconW = 0;
        if (iconIdx != -1) {
            int[] bounds = new int[4];
            iconFont.getFrameBounds(bounds, iconIdx, 0, 0, 0, 0, 0);
            // Frame bounds are stored scaled by 256; the >> 8 of the difference between entries 3
            // and 1 gives the frame's height in pixels.
            iconW = (bounds[3] - bounds[1]) >> 8;
        } else if (flag) {
            iconW = 0;
            int[] bounds = new int[4];
            // Use the tallest frame of the icon sheet
            for (int i = 0; i < iconFont.frames.length; i++) {
                iconFont.getFrameBounds(bounds, i, 0, 0, 0, 0, 0);
                int w = (bounds[3] - bounds[1]) >> 8;
                if (w > iconW) iconW = w;
            }
        }
        if (maxH != -1) {
            // This changes the shared font's lineSpacing permanently, not only for this button; -1
            // keeps the spacing the font already has.
            font.lineSpacing = maxH;
        }
        font.wrapText(text, maxW);
        // Reads the line count that the preceding wrapText call stored in the static lastWrap:
        // lines * lineHeight plus one spacing gap between each pair of lines.
        int labelH = BitmapFont.lastWrap[0] * BitmapFont.lineHeight + (BitmapFont.lastWrap[0] - 1) * font.lineSpacing;
        int contentW = 2;
        // c2 counts twice in the size, or three times when an icon is present.
        if (iconIdx != -1 || flag) contentW += 1;
        contentW = iconW + c2 * contentW + c + labelH;
        // The upper clamp to y is applied first, so if y is below 39 the lower clamp wins and the
        // size is 39.
        if (contentW > y) contentW = y;
        if (contentW < 39) contentW = 39;
        // Saves the label font's palette because the panel title is drawn in palette 1 when that
        // font is textFont; the palette is restored right after.
        int tempC2 = labelFont.currentPalette;
        if (labelFont.equals(textFont)) labelFont.setPalette(1);
        drawPanelFull(screenGraphics, x - (contentW >> 1), contentW, labelText != null, labelFont, labelText, isMainMenu, isSound);
        labelFont.setPalette(tempC2);
        if (iconIdx != -1) {
            // Centres the icon inside the part of the panel not taken by c2 and the text; when
            // boardMode is 22, a fixed position 15 left of x is used instead.
            int tx = x - (contentW >> 1) + (contentW - c2 - labelH >> 1) - (iconW >> 1);
            if (boardMode == 22) {
                iconFont.drawFrame(screenGraphics, iconIdx, 88, x - 15, 0, 0, 0);
            } else {
                iconFont.drawFrame(screenGraphics, iconIdx, 88, tx, 0, 0, 0);
            }
        }
        // lastWrap is static, and drawing the panel title can wrap the title with a font and
        // overwrite it, so the text is wrapped again before it is drawn.
        font.wrapText(text, maxW);
        font.drawWrapped(screenGraphics, text, BitmapFont.lastWrap, 88, x + (contentW >> 1) - c2, 0, -1, 33);
        // The counter is drawn only when c3 is set and the total c4 is above 1, so a single-item
        // list shows none.
        if (c3 != -1 && c4 > 1) {
            int tempC1 = labelFont.currentPalette;
            if (labelFont.equals(textFont)) labelFont.setPalette(0);
            labelFont.drawString(screenGraphics, c3 + " / " + c4, 88, x + (contentW >> 1) + 24 - 14, 3);
            labelFont.setPalette(tempC1);
            sprites2[11].drawFrame(screenGraphics, 4, 88, x + (contentW >> 1) + 24 - 14, 0, 0, 0);
        }
        return contentW;
    }

    private static void drawTitledPanel(Graphics g, int y, int width, BitmapFont font, String title) {
        drawPanel(g, y, width, true, font, title, false);
    }

    /**
     * Sizes a titled panel to fit rowLabel wrapped to a width of height (39 less when an icon is
     * shown) plus 12 pixels of padding, centres the panel on startY, and draws the label 9 pixels
     * below the panel top stored in baseY. The font's palette is left at 0 afterwards, and color,
     * when not -1, permanently replaces its lineSpacing. The optional icon is drawn at the panel's
     * vertical centre, baseY + boxX / 2, which is why the panel must be drawn first.
     */
    private static void drawLabeledRow(Graphics g, int startY, int height, int margin, BitmapFont labelFont, String labelText, String rowLabel, int leftIconId, int color) {
        if (color != -1) labelFont.lineSpacing = color;
        if (leftIconId != -1) height -= 39;
        labelFont.prepareText(rowLabel);
        short[] dim;
        int rowH = (dim = labelFont.wrapText(rowLabel, height))[0] * BitmapFont.lineHeight + (dim[0] - 1) * labelFont.lineSpacing + 12;
        drawTitledPanel(g, startY - 0 - (rowH >> 1), 0 + rowH, labelFont, labelText);
        int textX = 88;
        if (leftIconId != -1) textX += 19;
        dim = labelFont.wrapText(rowLabel, height);
        labelFont.setPalette(0);
        labelFont.drawWrapped(g, rowLabel, dim, textX, baseY + 6 + 3, 0, -1, 17);
        if (leftIconId != -1) {
            int iconY = (textX - (height >> 1) - 0 >> 1) + 0;
            drawCellSprite(g, leftIconId, iconY, baseY + (boxX >> 1), false);
        }
    }

    /**
     * A panel with neither title nor icon gets the plain top and bottom caps.
     */
    private static void drawPanelBackground(Graphics g, int y, int width) {
        drawPanel(g, y, width, false, (BitmapFont)null, (String)null, false);
    }

    private static void drawPanel(Graphics g, int y, int width, boolean hasTitle, BitmapFont font, String title, boolean hasLeftIcon) {
        drawPanelFull(g, y, width, hasTitle, font, title, hasLeftIcon, false);
    }

    private static void drawPanelFull(Graphics g, int y, int width, boolean hasTitle, BitmapFont font, String title, boolean hasLeftIcon, boolean skipTopBorder) {
        drawPanelImpl(g, y, width, hasTitle, font, title, hasLeftIcon, skipTopBorder);
    }

    /**
     * Records the panel's top (baseY) and vertical extent (boxX), then picks frames for the edges
     * and the top and bottom caps from the screen, menu and boardMode. It grows the extent to make
     * room for the caps, fills the area, tiles the edges every 10 pixels, and draws the caps and
     * the title. Example: with no title, no left icon and no menu, caps 12 and 11 make y = 50 and
     * width = 40 into y = 46 and width = 50. The fill then starts at 46 + 4 = 50 with height 50 -
     * 4 - 6 = 40, which is the original area.
     */
    private static void drawPanelImpl(Graphics g, int y, int width, boolean hasTitle, BitmapFont font, String title, boolean hasLeftIcon, boolean skipBorders) {
        boxX = width;
        baseY = y;
        int vTop = -1, vBot = -1, lLeftCap = -1, lRightCap = -1;
        int lTopY = 0, lBotY = 0;
        if (!skipBorders) {
            // The highlighted edge frames 18 and 19 are used on screen 2 with hiScores, screen 5
            // with cellPieces, and always on screen 22.
            boolean isMenu = (getScreen() == 2 && currentMenu == hiScores) || (getScreen() == 5 && currentMenu == cellPieces) || getScreen() == 22;
            if (isMenu) {
                vTop = 18; vBot = 19;
            } else {
                vTop = 16; vBot = 17;
            }
            if (!hasTitle) { lLeftCap = 12; lTopY = 4; }
            else { lLeftCap = 9; lTopY = 24; }
            if (!hasLeftIcon) {
                if (isMenu) {
                    if (getScreen() == 22 && difficulty3 != 5) {
                        lRightCap = 40;
                    } else {
                        lRightCap = 13;
                    }
                    lBotY = 4;
                } else { lRightCap = 11; lBotY = 6; }
            } else { lRightCap = 10; lBotY = 24; }
        } else {
            // Borderless panels get caps only on screen 4 in boardMode 45 or 46.
            if (getScreen() == 4 && (boardMode == 45 || boardMode == 46)) {
                lLeftCap = 14; lTopY = 16; lRightCap = 15; lBotY = 16;
            }
        }
        // Vertical offset of the title above baseY for borderless panels; cap 14 makes it -8,
        // which puts the title 8 pixels below baseY.
        int lLeftDip = 2;
        // Caps extend the panel outwards
        if (lLeftCap == 9) { width += 24; y -= 24; }
        else if (lLeftCap == 12) { width += 4; y -= 4; }
        else if (lLeftCap == 14) { width += 16; y -= 16; lLeftDip = -8; }
        if (lRightCap == 10) { width += 24; }
        else if (lRightCap == 11) { width += 6; }
        else if (lRightCap == 13 || lRightCap == 39 || lRightCap == 40) { width += 4; }
        else if (lRightCap == 15) { width += 16; }
        // unloadDip raises the top of the fill above the caps' inner edge, and extraHeight extends
        // the fill below it.
        int unloadDip = 0, extraHeight = 0;
        if (hasTitle) unloadDip = 10;
        // Only the first matching case applies. Cases that set only extraHeight keep the 10 that a
        // title gave unloadDip, while the final else clears it on every other screen.
        if (getScreen() == 12) unloadDip = 0;
        else if (getScreen() == 19) unloadDip = 0;
        else if (getScreen() == 5 && currentMenu == colOffsets) unloadDip = 10;
        else if (getScreen() == 19) unloadDip = 0;
        else if (getScreen() == 7) unloadDip = 0;
        else if (getScreen() == 4 && (boardMode == 45 || boardMode == 46) && !hasTitle) { unloadDip = 10; extraHeight = 6; }
        else if (getScreen() == 4 && boardMode == 45) extraHeight = 6;
        else if (getScreen() == 4 && boardMode == 8) extraHeight = 19;
        else if (getScreen() == 4 && boardMode == 4) extraHeight = 19;
        else if (getScreen() == 4 && boardMode == 17) extraHeight = 19;
        else if (getScreen() == 4 && boardMode == 0) extraHeight = 19;
        else if (getScreen() == 4 && boardMode == 22) unloadDip = 10;
        else if (getScreen() == 4 && boardMode == 21) unloadDip = 10;
        else if (getScreen() == 4 && boardMode == 7) { unloadDip = 10; extraHeight = 19; }
        else if (getScreen() == 4 && boardMode == 23) unloadDip = 10;
        else if (getScreen() == 4 && boardMode == 6) { unloadDip = 10; extraHeight = 19; }
        else if (getScreen() == 4 && boardMode == 3) { unloadDip = 10; extraHeight = 19; }
        else unloadDip = 0;
        // The fill always spans the full 176-pixel width.
        fillArea(screenGraphics, 0, y + lTopY - unloadDip, 176, width - lTopY - lBotY + unloadDip + extraHeight);
        if (!skipBorders) {
            // The clip keeps the 10-pixel edge tiles from drawing past the inner bottom when the
            // height is not a multiple of 10; the full 176 by 204 clip is restored afterwards.
            g.setClip(0, y + lTopY, 176, width - lTopY - lBotY);
            for (int vX = y + lTopY; vX < y + width - lBotY; vX += 10) {
                sprites2[6].drawFrame(g, vTop, 88, vX, 0, 0, 0);
                sprites2[6].drawFrame(g, vBot, 88, vX, 0, 0, 0);
            }
            g.setClip(0, 0, 176, 204);
        } else if (getScreen() != 4 || (boardMode != 45 && boardMode != 46)) {
            borderSprite.drawFrame(g, 0, 88, baseY, 0, 0, 0);
            borderSprite.drawFrame(g, 0, 88, baseY + boxX - 1, 0, 0, 0);
        }
        if (lLeftCap != -1) { markerTop = y; sprites2[6].drawFrame(g, lLeftCap, 88, markerTop, 0, 0, 0); }
        if (lRightCap != -1) { markerBottom = y + width - lBotY - 1; sprites2[6].drawFrame(g, lRightCap, 88, markerBottom, 0, 0, 0); }
        // Titles are centred on x 88; bordered panels draw the title 17 pixels below the enlarged
        // top, and borderless ones draw it using baseY and lLeftDip.
        if (hasTitle) {
            Object unusedRef = null;
            short[] dim = font.wrapText(title, 176);
            int tempC2 = font.currentPalette;
            if (font.equals(textFont)) font.setPalette(1);
            if (!skipBorders) {
                font.drawWrapped(g, title, dim, 88, y + 17, 0, -1, 17);
            } else {
                font.drawWrapped(g, title, dim, 88, baseY - lLeftDip, 0, -1, 33);
            }
            font.setPalette(tempC2);
        }
    }

    /**
     * The fill comes first and the white outline goes on top; the clip set to the rectangle cuts
     * off the lines drawn to x + w and y + h, one pixel past the edge.
     */
    private static void drawFramedRect(Graphics g, int x, int y, int w, int h) {
        fillArea(g, x, y, w, h);
        g.setClip(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y + h - 1, x + w, y + h - 1);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x + w - 1, y, x + w - 1, y + h);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Paints the background frame for the current screen into the buffer and sets transitionActive
     * whenever one is painted. On screen 2 with the hiScores or cellHeights menu, the other
     * background is repainted only when needsBackPaint is not 1 or a dialog was showing, and
     * dialogVisible is cleared. On screen 4 the board layer is drawn over the background, except
     * in board modes 8, 36, 21 and 22.
     */
    private static void drawHeader() {
        if (getScreen() == 18) {
            sprites2[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            transitionActive = true;
            return;
        }
        if (getScreen() == 4 || getScreen() == 5) {
            sprites2[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            transitionActive = true;
            if (getScreen() == 4 && boardMode != 8 && boardMode != 36 && boardMode != 21 && boardMode != 22) {
                drawBoardLayer();
                return;
            }
            return;
        }
        if (getScreen() == 2 && (currentMenu == hiScores || currentMenu == cellHeights)) {
            if (needsBackPaint != 1 || dialogVisible) {
                dialogVisible = false;
                sprites2[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                transitionActive = true;
            }
        } else {
            sprites2[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            transitionActive = true;
        }
    }

    /**
     * Clears the flags that last for one frame, then handles input. While inMenu is set, keyState2
     * counts calls. After it passes 10, configureSound(3, 3, 3) runs once, inMenu is cleared and
     * the counter is reset; the increment that follows leaves it at 1. A last unlockFlags byte of
     * 1 clears isWon and resets the round state before the flags are cleared.
     */
    private static void resetFrameFlags() {
        if (inMenu) {
            if (keyState2 > 10) {
                configureSound(3, 3, 3);
                inMenu = false;
                keyState2 = 0;
            }
            keyState2++;
            gameOver = false;
        }
        if (unlockFlags[unlockFlags.length - 1] == 1) {
            isWon = false;
            resetRoundState();
        }
        dirtyMenu = false;
        completed = false;
        pendingLoad = false;
        pressCount = 0;
        hardMode = false;
        handleInput2();
    }

    private static void redrawScreen() {
        handleInput2();
    }

    /**
     * Draws one of three menu layouts, chosen by the currentMenu reference. The static part is
     * repainted into the buffer only when needsBackPaint is nonzero or stage is 0. The buffer is
     * then copied and the moving parts, such as the blinking prompt or the menu list, are drawn
     * straight onto g each frame.
     */
    private static void drawCurrentScreen(Graphics g) {
        if (currentMenu == cellMarks) {
            if (stage == -1) stage = 0;
            if (needsBackPaint != 0 || stage == 0) {
                sprites2[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, 72, 176, 65);
                screenGraphics.setColor(0x5C0D07);
                screenGraphics.fillRect(0, 73, 176, 63);
                textFont.setPalette(0);
                String snd = getLibraryString(420);
                short[] dim = textFont.wrapText(snd, 176);
                textFont.drawWrapped(screenGraphics, snd, dim, 88, 97, 0, -1, 3);
                needsBackPaint = 0;
            }
            g.drawImage(backgroundImage, 0, 0, 20);
            // Blinking prompt
            if (frameCounter3 % 8 < 6) {
                textFont.setPalette(1);
                textFont.drawString(g, getLibraryString(386), 88, 117, 3);
                textFont.setPalette(0);
            }
        } else if (currentMenu == cellCols) {
            if (stage == -1) stage = 0;
            if (needsBackPaint != 0 || stage == 0) {
                sprites2[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                needsBackPaint = 0;
            }
            // Band height grows by one lineHeight per extra wrapped line; for two lines of height
            // 10 it is 10, giving a white band from y 155 to 185 with a 1-pixel border around the
            // dark fill. Unlike the other layouts, these bands are redrawn every frame.
            short[] dim = textFont.wrapText(getLibraryString(386), 176);
            int height = (dim[0] - 1) * BitmapFont.lineHeight;
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.fillRect(0, 165 - height, 176, height + 20);
            screenGraphics.setColor(0x5C0D07);
            screenGraphics.fillRect(0, 166 - height, 176, height + 18);
            textFont.drawString(screenGraphics, getLibraryString(401), 88, 189, 17);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawCaption(g, textFont, getLibraryString(386), 1);
        } else {
            if (stage == -1) stage = 0;
            if (needsBackPaint != 0 || stage == 0) {
                drawOptions(screenGraphics, currentMenu == hiScores ? false : false, menuFont);
                refreshCursor();
                needsBackPaint = 0;
                if (currentMenu == hiScores) {
                    textFont.drawString(screenGraphics, getLibraryString(401), 88, 192, 17);
                }
            }
            g.drawImage(backgroundImage, 0, 0, 20);
            // The cellDepth menu shows a caption instead of the list.
            if (currentMenu != cellDepth) {
                drawMenuList(g, currentMenu == hiScores ? false : false, menuFont);
            } else {
                drawCaption(g, textFont, getLibraryString(386), 1);
            }
        }
    }

    private static void switchToGameScreen() {
        changeScreen(5);
    }

    /**
     * Uses id as a palette index for sheets 30 and 1 and as an index into colorPalette. Sheet 30
     * frees its old palette and prepares the new one only when the palette actually changes, which
     * avoids reloading on repeated calls.
     */
    private static void changeScreen(int id) {
        if (sprites2[30] != null && sprites2[30].currentPalette != id) {
            sprites2[30].freePalette(sprites2[30].currentPalette);
            sprites2[30].preparePalette(id, 0, -1, -1);
            sprites2[30].setPalette(id);
        }
        sprites2[1].setPalette(id);
        fillColorBuffer(colorPalette[id]);
    }

    // Runs one step of the staged loading sequence selected by stage.
    private static void processPendingState() {
        switch (stage) {
            case -1:
                // Brings sheet 30's palette into line with sheet 1's current palette before the
                // library is closed.
                int lastState = sprites2[1].currentPalette;
                sprites2[30].freePalette(sprites2[30].currentPalette);
                sprites2[30].preparePalette(lastState, 0, -1, -1);
                sprites2[30].setPalette(lastState);
                closeLibrary();
                break;
            case 0:
                resetLayerRange();
                releaseSprites();
                openLibrary("/w", false);
                break;
            case 1:
                persistRecord(true);
                break;
            case 3:
                if (currentScreen == null) {
                    currentScreen = new BitmapFont();
                    currentScreen.load(readLibraryEntry(4, false), 0);
                    currentScreen.preparePalette(0, 0, -1, -1);
                    currentScreen.finishLoading();
                }
                break;
            case 4:
                closeLibrary();
                break;
            case 5:
                if (sprites != null && sprites[1] != null) {
                    sprites[1].dispose();
                    sprites[1] = null;
                }
                // A loadProgress of 0 or less is treated as unset: it is given 4 and saveData[0]
                // is set to 1.
                currentLevel = levelIndex2;
                if (loadProgress <= 0) {
                    loadProgress = 4;
                    saveData[0] = 1;
                }
                backgroundColor = levelColors[currentLevel];
                break;
            case 7:
                openLibrary("/d5", true);
                // Sheet loading in stage 8 starts at slot 17, the first slot filled from library
                // entry 0.
                spriteLoadIndex = 17;
                break;
            case 8:
                // Loads one sprite sheet per call and repeats this step until all are loaded
                if (spriteLoadIndex < 41) {
                    if (sprites2[spriteLoadIndex] == null) {
                        sprites2[spriteLoadIndex] = new BitmapFont();
                        // Slot n reads library entry n - 17, so slots 17 to 40 use entries 0 to
                        // 23; slots that already hold a sheet are skipped but still counted.
                        sprites2[spriteLoadIndex].load(readLibraryEntry(spriteLoadIndex - 17, false), 0);
                        if (animFlags[spriteLoadIndex]) {
                            for (int i = 0; i < sprites2[spriteLoadIndex].paletteCount; i++) {
                                sprites2[spriteLoadIndex].preparePalette(i, 0, -1, -1);
                            }
                            sprites2[spriteLoadIndex].finishLoading();
                        }
                    }
                    // Together with the increment at the end of the method, loadCounter rises by 2
                    // for each sheet, which moves the progress bar further.
                    loadCounter++;
                    spriteLoadIndex++;
                    // Steps stage back by one so that the same loading step runs again; once
                    // spriteLoadIndex reaches 41, stage is left as it is.
                    stage--;
                }
                break;
            case 9:
                sceneIndex = currentLevel;
                sprites = null;
                // The old level sheets are dropped and collected before the three-slot array is
                // allocated.
                System.gc();
                sprites = new BitmapFont[3];
                break;
            case 10:
                // Scene indexes 0 to 7 choose the level library; any other value leaves levelPath
                // as it was from an earlier call.
                switch (sceneIndex) {
                    case 0: levelPath = "/c1"; break;
                    case 1: levelPath = "/c2"; break;
                    case 2: levelPath = "/c3"; break;
                    case 3: levelPath = "/c4"; break;
                    case 4: levelPath = "/c5"; break;
                    case 5: levelPath = "/c6"; break;
                    case 6: levelPath = "/c7"; break;
                    case 7: levelPath = "/c8"; break;
                    default: break;
                }
                openLibrary(levelPath, false);
                break;
            case 11:
                sprites[0] = new BitmapFont();
                sprites[0].load(readLibraryEntry(0, false), 0);
                if (sprites != null) {
                    sprites[2] = null;
                }
                sprites[2] = new BitmapFont();
                sprites[2].load(readLibraryEntry(2, false), 0);
                break;
            case 12:
                // The boss sheet in slot 1 is loaded only when tokenMatched is set; bossWidth and
                // bossHeight are frame 0's bounds divided by 256.
                if (tokenMatched) {
                    sprites[1] = new BitmapFont();
                    sprites[1].load(readLibraryEntry(1, false), 0);
                    int[] bounds = new int[4];
                    sprites[1].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
                    int[] bounds2 = new int[4];
                    sprites[1].getFrameBounds(bounds2, 0, 0, 0, 0, 0, 0);
                    bossWidth = (bounds2[2] - bounds2[0]) >> 8;
                    bossHeight = (bounds2[3] - bounds2[1]) >> 8;
                    if (sceneIndex == 7) {}
                }
                break;
            case 13:
                int slot = 1;
                if (!tokenMatched) slot++;
                for (; slot < 3; slot++) {
                }
                break;
            case 14:
                closeLibrary();
                break;
            case 15:
                openLibrary("/d12", true);
                // cellImage is loaded only once and is kept across later loads.
                if (cellImage == null) {
                    cellImage = new BitmapFont();
                    cellImage.load(readLibraryEntry(0, false), 0);
                    for (int i = 0; i < cellImage.paletteCount; i++) {
                        cellImage.preparePalette(i, 0, -1, -1);
                    }
                    cellImage.finishLoading();
                }
                closeLibrary();
                break;
            case 16:
                pushStateWith(15);
                // canInput chooses between entering cell mode and starting a new level.
                if (canInput) {
                    enterCellMode();
                } else if (!canInput) {
                    startNewLevel();
                }
                // Setting both paint flags to -1 makes the next drawn screen repaint its buffer
                // from scratch.
                needsBackPaint = -1;
                needsPaint = -1;
                gameMode = 0;
                pageStep = 0;
                break;
            default:
                break;
        }
        // Runs for every stage, including those with no case, so the progress count always moves
        // forward.
        loadCounter++;
    }

    /**
     * When needsBackPaint is -1, paints the background, then a text band centred on y 102 holding
     * string 254 + animLimit, and clears the flag; afterwards it only copies the buffer and
     * redraws the progress bar at y 164. Example: one line of height 10 gives textHeight 17, a
     * white band at y 94 with height 22, and a dark fill at y 95 with height 20.
     */
    private static void drawLoadingScreen(Graphics g, int state) {
        if (needsBackPaint == -1) {
            drawHeader();
            String progressLabel = getLibraryString(254 + animLimit);
            short[] dim = textFont.wrapText(progressLabel, 160);
            needsBackPaint = 0;
            int textHeight = dim[0] * (BitmapFont.lineHeight + 7);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.fillRect(0, 102 - textHeight / 2, 176, textHeight + 5);
            screenGraphics.setColor(0x5C0D07);
            screenGraphics.fillRect(0, 102 - textHeight / 2 + 1, 176, textHeight - 2 + 5);
            textFont.drawWrapped(screenGraphics, progressLabel, dim, 88, 102, 0, -1, 3);
        }
        g.drawImage(backgroundImage, 0, 0, 20);
        drawProgressBar(g, 164, loadCounter, state);
    }

    /**
     * Draws level selection over the board. Page step 1, in boardMode 0, sets up the title,
     * subtitle and layout, moves the cursor onto the current level's cell and goes on to step 2.
     * Step 2 blinks a marker on the current level's cell while the cursor is elsewhere. Key bit
     * 0x8000 in modes 0 and 1 resets the selection and redraws the text area and the board's
     * bottom row.
     */
    private static void drawLevelSelect(Graphics g) {
        if (boardMode == 0 || boardMode == 1) {
            drawFooter();
        }
        switch (pageStep) {
            case 1:
                if (boardMode == 0) {
                    Object unusedRef = null;
                    String name = getLibraryString(402 + levelIndex);
                    startPage(1);
                    setTitle(name);
                    setSubtitle(getLibraryString(62));
                    measureMenu();
                    setPanelLayout(5, 5);
                    pageStep = 2;
                    cursorCol = levelGrid[levelIndex][0];
                    cursorRow = levelGrid[levelIndex][1];
                }
                break;
            case 2:
                // Cell index is row * 8 + column, so a level at column 3, row 2 is cell 19; its
                // centre is 14 and 35 pixels past the cached cell offsets.
                int sel = levelGrid[levelIndex][1] * 8 + levelGrid[levelIndex][0];
                int cx = cellColsCache[sel] + 10 + 4;
                int cy = cellOffsetY[sel] + 10 + 25;
                int yellowState = 0;
                int curState = 0;
                int sel2 = cursorRow * 8 + cursorCol;
                if (boardMode == 0 && sel2 != sel) {
                    // frameCounter3 / 2 % 2 switches the marker between frames 0 and 1 every two
                    // frames.
                    sprites2[12].drawAnimFrame(g, 2, frameCounter3 / 2 % 2, cx, cy, 0, 0, 0);
                }
                break;
            default:
                break;
        }
        if ((keyState & 0x8000) != 0 && (boardMode == 0 || boardMode == 1)) {
            resetSelection();
            short[] dim;
            paintClipped(6, 192, (dim = textFont.wrapText(getLibraryString(67), 160))[1] * BitmapFont.charWidth, (dim[0] + 1) * BitmapFont.lineHeight);
            // Redraw the bottom row of the 8x8 board
            for (int i = 0; i < 8; i++) {
                int idx = 56 + i;
                int cx = cellColsCache[idx] + 10 + 4;
                int cy = cellOffsetY[idx] + 10 + 25;
                int st = boardTiles[idx];
                // The cell background is drawn from 10 pixels left of and above the centre, which
                // the sprite then uses.
                drawCellBackground(screenGraphics, idx, cx - 10, cy - 10);
                drawCellSprite(screenGraphics, st, cx, cy, false);
            }
        }
    }

    /**
     * In selectMode 0, only the current level's cell counts as selected (index 19 gives column 3,
     * row 2); in any other mode every cell does.
     */
    private static boolean isCellSelected(int idx) {
        if (selectMode == 0) {
            int col = idx % 8;
            int row = idx / 8;
            return col == levelGrid[levelIndex][0] && row == levelGrid[levelIndex][1];
        }
        return true;
    }

    /**
     * Returns level selection to page step 0, with level 0 and game mode 0.
     */
    private static void resetSelection() {
        pageStep = 0;
        levelIndex = 0;
        gameMode = 0;
    }
}
