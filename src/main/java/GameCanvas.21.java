/*
 * Shows story and level-info text screens for a MIDP Canvas game, runs a fixed-size pool of
 * animated sprite effects, and adds experience rewards, with all state kept in static fields that
 * every method shares. showTextScreen picks the text and backdrop, wraps the text into three-line
 * pages and calls changeState(22). After that, updateTextScreen reveals text and handles keys each
 * tick, and paintTextScreen draws from the off-screen buffer. For effects, queueParticle puts a
 * delayed entry on a pending list, updatePendingParticles moves it into the active pool through
 * spawnParticle, and updateParticles and paintParticles then animate, expire and draw it. Both
 * pools drop entries by swapping them with the last live row, so live rows always sit at indices
 * below their counts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so the screen, effect and reward state is shared across every call
 * rather than held per instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] fixedTable;
    public static final int[] fixedOffsets;
    public static int fullWidthLines;
    public static int panelWidth;
    public static Image backgroundImage;
    public static Graphics backGraphics;
    public static Graphics effectGraphics;
    public static int frameCounter;
    public static int stateTicks;
    public static int currentState;
    public static int[] stateValues;
    public static int[] skipTable;
    public static int[] rowBuffer;
    public static int[] columnBuffer;
    public static int[] valueBuffer;
    public static int[] widthTable;
    public static int[] offsetTable;
    public static byte[] byteBuffer;
    public static int[] positionsX;
    public static int[] positionsY;
    public static boolean clipDirty;
    public static short captionWidth;
    public static short captionHeight;
    public static int screenMode;
    public static int cursorX;
    public static BitmapFont activeSprite;
    public static int animFrame;
    public static boolean levelFinished;
    public static boolean levelStarting;
    public static int pendingAction;
    public static int bonusScore;
    public static int roundCount;
    public static int displayedExperience;
    public static byte[] levelFlags;
    public static byte[] progressFlags;
    public static int levelIndex;
    public static int chapter;
    public static boolean tutorialPending;
    public static int levelNumber;
    public static int randomValue;
    public static boolean forceContinue;
    public static boolean endingPending;
    public static int timerValue;
    public static int[] levelScores;
    public static int[] boardBounds;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int frameDelay;
    public static int subState;
    public static int menuIndex;
    public static int effectTimer;
    public static int effectX;
    public static int effectY;
    public static int effectType;
    public static int scoreThreshold;
    public static int bonusCount;
    public static int comboCount;
    public static String statusText;
    public static boolean rewardPending;
    public static boolean rankUp;
    public static int rankUpTimer;
    public static byte controlMode;
    public static String[] texts;
    public static boolean hudVisible;
    public static boolean textPending;
    public static boolean hintShown;
    public static BitmapFont[] screenSprites;
    private static String backdropPath;
    private static int backdropIndex;
    private static int backdropWidth;
    private static int backdropHeight;
    public static int keyState;
    public static boolean textDone;
    public static int revealPos;
    public static int scrollPos;
    public static int fallPos;
    public static int scrollSpeed;
    public static int fallSpeed;
    public static String dialogText;
    public static int currentPage;
    public static int pageCount;
    public static int textScreenType;
    /**
     * Usable pixel width for each wrapped line, indexed by line number; showTextScreen fills it
     * before wrapText reads it.
     */
    public static int[] lineMetrics;
    public static boolean skipped;
    public static boolean isOutro;
    public static int[] particleTemplate;
    /**
     * Active effect rows of at least 21 ints; slot 0 holds flags (-1 means free), 1 and 2 the
     * position, 3 and 4 the clip size, 10 and 11 the clip origin, 6 the remaining life, 15 the
     * sprite index, 16 to 19 animation, frame, elapsed ticks and loops left.
     */
    public static int[][] particles;
    /**
     * Delayed effect rows, each a 21-int copy of particleTemplate; slot 0 is 512 while waiting and
     * -1 once free, and slot 11 is the delay countdown.
     */
    public static int[][] pendingParticles;
    public static int particleCount;
    public static int pendingCount;
    public static final int[] paletteColors;
    public static int experience;
    public static boolean rewardActive;
    public static boolean rewardApplied;
    public static final int[] levelThresholds;
    public static final int maxProgress;
    public static boolean bonusPending;
    public static int redrawFlags;
    public static int panelRedraw;
    public static BitmapFont iconSprite;
    public static BitmapFont textFont;
    public static BitmapFont hudFont;
    public static BitmapFont[] sprites;
    public static BitmapFont medalSprite;

    /**
     * Text is chosen by screenType: 0 is the level intro, 1 the outro, 2 and 4 fixed texts, and 5
     * an empty text that goes with the level-info box drawn in paintTextScreen.
     */
    private static void showTextScreen(int screenType) {
        // Load the chapter backdrop once
        if (screenSprites[1] == null) {
            backdropIndex = chapter;
            switch (backdropIndex) {
                case 0:
                    backdropPath = "/c1";
                    break;
                case 1:
                    backdropPath = "/c2";
                    break;
                case 2:
                    backdropPath = "/c3";
                    break;
                case 3:
                    backdropPath = "/c4";
                    break;
                case 4:
                    backdropPath = "/c5";
                    break;
                case 5:
                    backdropPath = "/c6";
                    break;
                case 6:
                    backdropPath = "/c7";
                    break;
                case 7:
                    backdropPath = "/c8";
                    break;
                default:
                    break;
            }
            openResource(backdropPath, false);
            screenSprites[1] = new BitmapFont();
            screenSprites[1].load(readResource(1, false), 0);
            int[] bounds = new int[4];
            screenSprites[1].getBounds(bounds, 0, 0, 0, 0, 0, 0);
            int[] frameBounds = new int[4];
            screenSprites[1].getBounds(frameBounds, 0, 0, 0, 0, 0, 0);
            // Bounds come in 8.8 fixed point, so shifting right by 8 turns the spans into whole
            // pixels.
            backdropWidth = frameBounds[2] - frameBounds[0] >> 8;
            backdropHeight = frameBounds[3] - frameBounds[1] >> 8;
        }
        skipped = false;
        // Resources are released and the collector is run before the text is laid out, so memory
        // is freed up before the new screen state is set.
        freeResources();
        System.gc();
        clearInput();
        hudVisible = false;
        sprites[13].setPalette(1);
        textScreenType = screenType;
        textDone = false;
        if (screenType == 0) {
            isOutro = false;
            hintShown = false;
            // Each level has two consecutive entries in the string library, so for levelNumber 3
            // the intro is entry 329 and the outro (type 1) is entry 330.
            dialogText = getLibraryString(323 + (levelNumber << 1));
            if (levelIndex == 0) {
                tutorialPending = true;
            }
        } else if (screenType == 1) {
            isOutro = true;
            dialogText = getLibraryString(323 + ((levelNumber << 1) + 1));
        } else if (screenType == 2) {
            dialogText = getLibraryString(197);
        } else if (screenType == 4) {
            dialogText = getLibraryString(198);
            // The ending text also forces chapter 7, which changes the palette colour that
            // fillBackground picks during state 22.
            chapter = 7;
            stopSound();
            playSound(14);
        } else if (screenType == 5) {
            dialogText = "";
        }
        revealPos = 0;
        scrollSpeed = 0;
        int imageWidth;
        int imageHeight;
        // Types 0, 1, 2 and 4 size the reserved image area from the caption, and any other type
        // uses the backdrop; in both cases 5 pixels of margin are added to the height.
        if (textScreenType != 2 && textScreenType != 4 && textScreenType != 0 && textScreenType != 1) {
            imageWidth = backdropWidth;
            imageHeight = backdropHeight + 5;
        } else {
            imageWidth = captionWidth;
            imageHeight = captionHeight + 5;
        }
        if (chapter == 2) {
            imageHeight = 174;
        }
        int narrowBy = imageWidth - 0;
        scrollPos = 0;
        scrollSpeed = 0;
        // fallPos and fallSpeed are in 8.8 fixed point: the start is -76 pixels, and each early
        // tick adds about 7 pixels.
        fallPos = -19456;
        fallSpeed = 1815;
        byte[] textBytes = null;
        try {
            // Text is encoded as ISO-8859-1 so that one byte maps to one glyph; if the encoding
            // fails, textBytes stays null.
            textBytes = dialogText.getBytes("iso8859-1");
        } catch (Exception ex) {}
        textFont.lineSpacing = 5;
        int glyphHeight = textFont.metrics[0] & 0xff;
        int linePitch = textFont.lineSpacing + glyphHeight;
        panelWidth = 4 * linePitch;
        // The height left under the image is capped at 76 whenever it would exceed 78; 8 is taken
        // off, and the rest is divided by the line pitch. For example, an image height of 150 with
        // a 10-pixel glyph gives (54 - 8) / 15 = 3 full-width lines.
        fullWidthLines = ((204 - imageHeight > 78 ? 76 : 204 - imageHeight) - 8) / linePitch;
        fullWidthLines += 0;
        // Lines past the ones that fit beside the image are narrowed by its width
        lineMetrics = new int[BitmapFont.lineCounts.length];
        for (int line = 0; line < BitmapFont.lineCounts.length; line++) {
            // Pages hold three lines, so line % 3 is a line's row on its page, and every page gets
            // the same mix of full-width and narrowed rows.
            if (line % 3 < fullWidthLines) {
                lineMetrics[line] = 156;
            } else {
                lineMetrics[line] = 156 - narrowBy;
            }
        }
        BitmapFont.lineCounts = textFont.wrapText(textBytes, lineMetrics);
        currentPage = 0;
        // This is the page count, rounded up at three lines per page: 7 lines give 7 / 3 + 1 = 3
        // pages, and 6 lines give 3 minus 1 = 2. Zero lines give zero pages.
        pageCount = BitmapFont.lineCounts[0] / 3 + 1;
        if (BitmapFont.lineCounts[0] % 3 == 0) {
            pageCount--;
        }
        // Setting both redraw fields to -1 makes the next paint rebuild the back buffer and copy
        // it to the screen.
        panelRedraw = -1;
        redrawFlags = -1;
        changeState(22);
    }

    private static void updateTextScreen() {
        System.gc();
        // revealPos counts characters in 8.8 fixed point, so adding 1024 reveals four more
        // characters each tick.
        revealPos += 1024;
        randomValue = randomInt(8);
        // Keys are ignored until stateTicks passes 11. Before that, the backdrop scrolls, with
        // scrollPos clamped to zero or below, and the title falls.
        if (stateTicks > 11) {
            // Bit 0x8000 jumps to the last page and finishes it straight away. On the level-info
            // screen it instead stops sound, opens menu 64 and restores palette 0 on the shared
            // sprite.
            if ((keyState & 0x8000) != 0 && !textDone) {
                if (textScreenType != 5) {
                    revealPos = 0;
                    currentPage = pageCount - 1;
                    textDone = true;
                } else {
                    stopSound();
                    showMenu(64);
                    clearInput();
                    sprites[13].setPalette(0);
                }
            } else if ((keyState & 0x4020) != 0 && !textDone) {
                if (textScreenType != 5) {
                    int length;
                    if (pageCount == 1) {
                        length = dialogText.length();
                    } else if (BitmapFont.lineCounts[0] < (currentPage + 1) * 3) {
                        // On a page past the first, lineCounts at index page*6-1 marks where that
                        // page's text starts, the same index paintText uses, so this is the length
                        // of the final page.
                        length = dialogText.length() - BitmapFont.lineCounts[currentPage * 3 * 2 - 1];
                    } else {
                        length = BitmapFont.lineCounts[(currentPage + 1) * 3 * 2 - 1];
                    }
                    // First press reveals the whole page, the next turns it
                    if (revealPos >> 8 < length) {
                        revealPos = dialogText.length() << 8;
                    } else {
                        revealPos = 0;
                        currentPage++;
                        // Passing the last page ends the screen only while none of the 0x900 key
                        // bits are held.
                        if (currentPage == pageCount && (keyState & 0x900) == 0) {
                            textDone = true;
                        }
                    }
                } else {
                    textDone = true;
                }
                redrawFlags = -1;
            }
        } else {
            scrollPos += scrollSpeed;
            if (scrollPos > 0) {
                scrollPos = 0;
            }
            redrawFlags = -1;
            if (!skipped) {
                fallPos += fallSpeed;
            } else {
                showTextScreen(0);
                // A skipped intro restarts as a fresh intro screen and plays the track that
                // follows backdropIndex.
                playTrack(4 + backdropIndex, 1, 2);
            }
        }
        // Bit 0x10000 on an intro or outro applies skipTable, switches to state 5 and marks the
        // screen skipped, so no more text is painted.
        if ((keyState & 0x10000) != 0 && (textScreenType == 0 || textScreenType == 1)) {
            prepareSkip();
            applyTable(skipTable, 1);
            changeState(5);
            skipped = true;
            updateProgress();
        }
        if (textDone) {
            sprites[13].setPalette(0);
            panelRedraw = -1;
            redrawFlags = -1;
            if (textScreenType == 0) {
                skipped = false;
                // Each level covers seven levelIndex values, and this sets the index just before
                // the level's first one: levelNumber 2 gives 13.
                levelIndex = levelNumber * 7 - 1;
                updateProgress();
                changeState(24);
                animFrame = 0;
                cursorX = 0;
                levelFinished = false;
                levelStarting = true;
                panelRedraw = -1;
            } else if (textScreenType == 1) {
                // By Java precedence this reads as (isGameComplete() and the last level flag not
                // equal to 1) or forceContinue. Either way forceContinue is cleared before the
                // branch goes on.
                if (isGameComplete() && levelFlags[levelFlags.length - 1] != 1 || forceContinue) {
                    forceContinue = false;
                    // Pending items go first, through sub-state 21 with the bonus and reward flags
                    // set; otherwise a bonus is shown, and only when there is neither does the
                    // chapter finish.
                    if (countPending() > 0) {
                        setSubState(21);
                        bonusPending = true;
                        rewardActive = true;
                        changeState(4);
                    } else if (hasBonus()) {
                        showBonus();
                        changeState(4);
                    } else {
                        finishChapter();
                    }
                } else {
                    forceContinue = false;
                    pendingAction = 1;
                    keyState = 0;
                    setSubState(21);
                    changeState(4);
                }
            } else if (textScreenType == 2) {
                textPending = false;
                writeSave(true);
                resumeAfterText();
            } else if (textScreenType == 4) {
                updateProgress();
                endingPending = false;
                endingPending = false;
                writeSave(true);
                clearInput();
                startScene(3, 0, 7);
            } else if (textScreenType == 5) {
                // The level-info screen chains straight into that level's intro text.
                showTextScreen(0);
            }
        }
        updateFrame();
    }

    private static void paintTextScreen(Graphics graphics) {
        // The back buffer is rebuilt only when panelRedraw is non-zero, and it is reset at once so
        // later frames reuse the cached image until something sets it to -1 again.
        if (panelRedraw != 0) {
            panelRedraw = 0;
            screenSprites[2].drawFrame(backGraphics, 1, 0, 0, 0, 0, 0);
            clipDirty = true;
            if (textScreenType >= 0 && textScreenType <= 4) {
                drawPanelBackground(backGraphics, 4, panelWidth + 3);
            } else if (textScreenType == 5) {
                sprites[6].drawFrame(backGraphics, 4, 88, 102, 0, 0, 0);
                String levelInfo = getLibraryString(162 + levelNumber);
                // The title is the library entry up to its first comma (character 44). If there is
                // no comma, indexOf returns -1 and substring throws.
                String title = levelInfo.substring(0, levelInfo.indexOf(44));
                String header = new StringBuffer().append(getLibraryString(34)).append(colonSeparator()).toString();
                iconSprite.drawString(backGraphics, header, 3, 3, 20);
                iconSprite.measure(header);
                hudFont.drawString(backGraphics, title, 3, 3 + BitmapFont.lineHeight + 2, 20);
                boardBounds = new int[4];
                screenSprites[2].getBounds(boardBounds, 2, 0, 0, 0, 0, 0);
                // These are half-height pixels of frame 2 of the second screen sprite, with 8
                // added; this sets the vertical centre of the box.
                int titleHeight = (boardBounds[3] - boardBounds[1] >> 8) + 8;
                String line1 = getLibraryString(339 + levelNumber * 3);
                // The first pass only measures: each breakLines call updates lineCounts[0], and
                // each block's offset adds lines times lineHeight plus the gaps between lines.
                // Blocks drawn with iconSprite, and the final block, get 3 more pixels below them.
                hudFont.breakLines(line1, 112);
                int line2Y = 3 + BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * hudFont.lineSpacing;
                String line2 = getLibraryString(339 + levelNumber * 3 + 1);
                iconSprite.breakLines(line2, 112);
                int line3Y = line2Y + (BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * iconSprite.lineSpacing + 3);
                String line3 = getLibraryString(363);
                hudFont.breakLines(line3, 112);
                int line4Y = line3Y + (BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * hudFont.lineSpacing);
                String line4 = getLibraryString(339 + levelNumber * 3 + 2);
                iconSprite.breakLines(line4, 112);
                int line5Y = line4Y + (BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * iconSprite.lineSpacing + 3);
                String line5 = getLibraryString(364);
                hudFont.breakLines(line5, 112);
                int medalY = line5Y + (BitmapFont.lineCounts[0] * BitmapFont.lineHeight + (BitmapFont.lineCounts[0] - 1) * hudFont.lineSpacing + 3);
                int[] medalBounds = new int[4];
                medalSprite.getBounds(medalBounds, 0, 0, 0, 0, 0, 0);
                int medalHeight = medalBounds[3] - medalBounds[1] >> 8;
                int boxHeight = medalY + (medalHeight + 3);
                // The box is centred on 108 plus half the title height. For example, a 40-pixel
                // title and a 100-pixel box give 108 + 20 - 50 = 78.
                int boxY = 108 + (titleHeight >> 1) - (boxHeight >> 1);
                drawFramedRect(backGraphics, 60, boxY, 116, boxHeight);
                // The second pass wraps each block again, since lineCounts only keeps the last
                // measurement, and draws it at the offset found in the first pass.
                short[] breaks1 = hudFont.breakLines(line1, 112);
                hudFont.drawLines(backGraphics, line1, breaks1, 62, boxY + 3, 0, -1, 20);
                short[] breaks2 = iconSprite.breakLines(line2, 112);
                iconSprite.drawLines(backGraphics, line2, breaks2, 62, boxY + line2Y, 0, -1, 20);
                short[] breaks3 = hudFont.breakLines(line3, 112);
                hudFont.drawLines(backGraphics, line3, breaks3, 62, boxY + line3Y, 0, -1, 20);
                short[] breaks4 = iconSprite.breakLines(line4, 112);
                iconSprite.drawLines(backGraphics, line4, breaks4, 62, boxY + line4Y, 0, -1, 20);
                short[] breaks5 = hudFont.breakLines(line5, 112);
                hudFont.drawLines(backGraphics, line5, breaks5, 62, boxY + line5Y, 0, -1, 20);
                int medalCount = Integer.parseInt(getLibraryString(365 + levelNumber));
                medalSprite.drawFrame(backGraphics, 0, 62, boxY + medalY, 0, 0, 0);
                // Medal frames 0 through medalCount are overlaid at the same position, so
                // medalCount comes straight from the library entry for the level.
                for (int medal = 0; medal <= medalCount; medal++) {
                    medalSprite.drawFrame(backGraphics, medal, 62, boxY + medalY, 0, 0, 0);
                }
            }
            paintOverlay(backGraphics);
            if (textScreenType == 5) {
                drawKeys(backGraphics, 64, 66);
                paintFooter(backGraphics);
            } else {
                drawKeys(backGraphics, 67, 71);
                sprites[11].drawFrame(backGraphics, 5, 88, 94, 0, 0, 0);
            }
        }
        // Masking with ~0 leaves redrawFlags unchanged, so any non-zero value copies the whole
        // cached back buffer to the screen.
        if ((redrawFlags & ~0) != 0) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (textScreenType != 5 && !skipped) {
            paintText(graphics);
        }
        // Blinking prompt
        if (stateTicks > 11 && frameCounter % 8 < 6) {
            int savedPalette = hudFont.palette;
            hudFont.setPalette(1);
            hudFont.drawString(graphics, getLibraryString(386), 88, 90, 3);
            hudFont.setPalette(savedPalette);
        }
    }

    private static void paintFooter(Graphics graphics) {
        screenSprites[2].drawFrame(graphics, 2, 88, 36, 0, 0, 0);
    }

    private static void paintOverlay(Graphics graphics) {
        // On the level-info screen the backdrop slides with scrollPos. On the other screens it is
        // mirrored from the right edge at 176 minus the same offset.
        if (textScreenType == 5) {
            screenSprites[1].drawFrame(graphics, 0, scrollPos >> 8, 210, 0, 0, 0);
            return;
        }
        if (textScreenType == 0 || textScreenType == 1 || textScreenType == 2 || textScreenType == 4) {
            screenSprites[1].drawFrame(graphics, 0, 176 - (scrollPos >> 8), 210, 0, 0, 0);
        }
    }

    private static void paintText(Graphics graphics) {
        short pageStart = 0;
        if (currentPage != 0) {
            // For page p the text starts at lineCounts index p*6-1, and the reveal count is added
            // to it to get the character limit to draw.
            pageStart = BitmapFont.lineCounts[currentPage * 3 * 2 - 1];
        }
        textFont.drawWrappedText(graphics, dialogText, BitmapFont.lineCounts, 13, 11, currentPage * 3, 3, 20, pageStart + (revealPos >> 8));
        int arrowX = 10;
        if (textScreenType == 0 || textScreenType == 1 || textScreenType == 2 || textScreenType == 4) {
            arrowX = 166;
        }
        // The animated page arrow appears only while more pages remain; it cycles through four
        // frames with frameCounter.
        if (currentPage < pageCount - 1) {
            sprites[11].drawAnimFrame(graphics, 4, frameCounter % 4, arrowX, 32, 0, 0, 0);
        }
    }

    // Returns the slot used; particle rows hold flags, position, clip rectangle, grid cell and animation state
    private static int spawnParticle(int x, int y, int targetX, int targetY, int tag, int animation, int loops) {
        int slot = particleCount;
        if (slot < 225) {
            int left = x < targetX ? x : targetX;
            int top = y < targetY ? y : targetY;
            int padX = abs(targetX - x) >= abs(targetY - y) ? 0 : 10;
            int padY = abs(targetX - x) <= abs(targetY - y) ? 0 : 10;
            // 514 sets kind 2 (animated sprite) in the low nibble and the 0x200 bit, which makes
            // update and paint read the sprite from sprites[particles[slot][15]] and draw it
            // clipped.
            particles[slot][0] = 514;
            particles[slot][1] = x;
            particles[slot][2] = y;
            particles[slot][10] = left - padX;
            particles[slot][11] = top - padY;
            particles[slot][3] = x + targetX - (left << 1) + (padX << 1);
            particles[slot][4] = y + targetY - (top << 1) + (padY << 1);
            particles[slot][8] = 0;
            particles[slot][9] = 0;
            particles[slot][15] = 20;
            particles[slot][14] = tag;
            particles[slot][16] = animation;
            // Loops left is one more than asked, so loops 0 plays the animation twice unless the
            // 9-tick life in slot 6 runs out first.
            particles[slot][19] = 1 + loops;
            particles[slot][20] = 1;
            particles[slot][17] = 0;
            particles[slot][18] = 0;
            particles[slot][6] = 9;
            // The target is converted to a board cell of 21 pixels, measured from 10 pixels inside
            // the board origin.
            particles[slot][12] = (targetX - boardOriginX - 10) / 21;
            particles[slot][13] = (targetY - boardOriginY - 10) / 21;
            particleCount++;
        }
        return slot;
    }

    private static void updatePendingParticles() {
        for (int i = 0; i < pendingCount; i++) {
            if (pendingParticles[i][0] != -1) {
                if (pendingParticles[i][11] > 0) {
                    pendingParticles[i][11]--;
                }
                // Only entries still waiting (512) spawn once their delay reaches zero. A negative
                // delay is taken off slot 18, which starts the animation that many ticks in.
                if (pendingParticles[i][11] <= 0 && pendingParticles[i][0] == 512) {
                    int slot = spawnParticle(pendingParticles[i][1], pendingParticles[i][2], pendingParticles[i][13], pendingParticles[i][14], pendingParticles[i][15], pendingParticles[i][17], pendingParticles[i][3]);
                    particles[slot][18] -= pendingParticles[i][11];
                    int[] entry = pendingParticles[i];
                    // The spent row is swapped with the last live row and freed. i is stepped back
                    // so the row swapped into this place is checked again.
                    pendingParticles[i] = pendingParticles[pendingCount - 1];
                    pendingParticles[pendingCount - 1] = entry;
                    pendingParticles[pendingCount - 1][0] = -1;
                    pendingCount--;
                    i--;
                }
            } else {
                int[] entry = pendingParticles[i];
                pendingParticles[i] = pendingParticles[pendingCount - 1];
                pendingParticles[pendingCount - 1] = entry;
                pendingParticles[pendingCount - 1][0] = -1;
                pendingCount--;
            }
        }
    }

    private static void queueParticle(int x, int y, int tag, int targetX, int targetY, int delay, int animation, int loops) {
        // particleTemplate is shared scratch space. enqueueParticle copies its first 21 ints, so
        // the template can be refilled straight away.
        particleTemplate[0] = 512;
        particleTemplate[11] = delay;
        particleTemplate[1] = x;
        particleTemplate[2] = y;
        particleTemplate[15] = tag;
        particleTemplate[13] = targetX;
        particleTemplate[14] = targetY;
        particleTemplate[17] = animation;
        particleTemplate[3] = loops;
        enqueueParticle(particleTemplate);
    }

    private static void enqueueParticle(int[] template) {
        // When all 128 pending rows are in use, the new entry is dropped without any signal.
        if (pendingCount == 128) {
            return;
        }
        for (int i = 0; i < 21; i++) {
            pendingParticles[pendingCount][i] = template[i];
        }
        pendingCount++;
    }

    private static void updateParticles() {
        for (int i = 0; i < particleCount; i++) {
            if (particles[i][0] >= 0) {
                particles[i][6]--;
                // Life in slot 6 counts down once per update, and the effect is removed on the
                // update that takes it to zero.
                if (particles[i][6] <= 0) {
                    removeParticle(i);
                    i--;
                } else if ((particles[i][0] & 0xf) == 2) {
                    BitmapFont sprite = null;
                    if ((particles[i][0] & 0x200) != 0) {
                        sprite = sprites[particles[i][15]];
                        particles[i][18]++;
                    }
                    int animation = particles[i][16];
                    // Frame durations are scaled by 40, and elapsed ticks in slot 18 go up by one
                    // per update, so each frame lasts its duration times 40 updates.
                    int duration = sprite.getFrameDuration(animation, particles[i][17]) * 40;
                    while (particles[i][18] > duration) {
                        particles[i][18] -= duration;
                        if (particles[i][17] < sprite.getFrameCount(animation) - 1) {
                            particles[i][17]++;
                            duration = sprite.getFrameDuration(animation, particles[i][17]) * 40;
                            continue;
                        }
                        // At the last frame, a loop count of zero removes the effect. Otherwise
                        // the frame wraps to 0 and a positive count drops by one, so a negative
                        // count repeats until life in slot 6 runs out.
                        if (particles[i][19] == 0) {
                            removeParticle(i);
                            i--;
                            break;
                        }
                        particles[i][17] = 0;
                        duration = sprite.getFrameDuration(animation, 0) * 40;
                        if (particles[i][19] > 0) {
                            particles[i][19]--;
                        }
                    }
                }
            }
        }
        updatePendingParticles();
    }

    private static void removeParticle(int index) {
        // Rows are swapped rather than copied, so every row array stays in the pool for reuse, and
        // order is not kept.
        int[] entry = particles[index];
        particles[index] = particles[particleCount - 1];
        particles[particleCount - 1] = entry;
        particles[particleCount - 1][0] = -1;
        particleCount--;
    }

    private static void paintParticles(boolean clipped) {
        for (int i = 0; i < particleCount; i++) {
            int flags = particles[i][0];
            if ((flags & 0x200) != 0) {
                // The method is called once per layer: clipped=true draws only 0x200 effects
                // inside their own clip rectangle, and false draws the rest.
                if (!clipped) {
                    continue;
                }
                effectGraphics.setClip(particles[i][10], particles[i][11], particles[i][3], particles[i][4]);
            } else if (clipped) {
                continue;
            }
            switch (flags & 0xf) {
                case 2:
                    {
                        BitmapFont sprite = null;
                        if ((particles[i][0] & 0x200) != 0) {
                            sprite = sprites[particles[i][15]];
                        }
                        sprite.drawAnimFrame(effectGraphics, particles[i][16], particles[i][17], particles[i][1], particles[i][2], 0, 0, 0);
                        break;
                    }
                default:
                    break;
            }
            if ((flags & 0x200) != 0) {
                // The clip is reset to the full 176 by 204 area after each clipped effect so the
                // next draw is not cut off.
                effectGraphics.setClip(0, 0, 176, 204);
            }
        }
    }

    private static void clearParticles() {
        // Marking every row free in both pools and zeroing the counts empties them without
        // reallocating.
        for (int i = 0; i < 225; i++) {
            particles[i][0] = -1;
        }
        for (int i = 0; i < 128; i++) {
            pendingParticles[i][0] = -1;
        }
        particleCount = 0;
        pendingCount = 0;
    }

    private static void fillBackground(Graphics graphics, int x, int y, int width, int height) {
        int color = 6032647;
        // The chapter palette colour is used in state 22, and in state 4 unless subState is 8 or
        // 23 or menuIndex is 7; every other case gets the fixed default colour.
        if (getState() == 22 || getState() == 4 && (getState() != 4 || subState != 8) && (getState() != 4 || menuIndex != 7) && (getState() != 4 || subState != 23)) {
            color = paletteColors[chapter];
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void setExperience(int value) {
        experience = value;
    }

    private static void applyReward() {
        // A score below scoreThreshold leaves the modulo with the score itself, so a score of 80
        // against 100 adds 80 experience. Experience is capped at maxProgress, and a rank rise
        // starts rankUpTimer.
        if (levelScores[levelIndex + 1] < scoreThreshold) {
            int oldRank = getRank();
            experience += levelScores[levelIndex + 1] % scoreThreshold;
            if (experience >= maxProgress) {
                experience = maxProgress;
            }
            if (oldRank < getRank()) {
                rankUp = true;
                rankUpTimer = 1;
            }
            displayedExperience = experience;
            writeSave(true);
            rewardApplied = true;
            rewardActive = false;
            refreshStatus();
            return;
        }
        // Otherwise, a pending bonus or reward adds a flat 150 experience under the same cap, rank
        // check and save. If neither is pending, nothing changes.
        if (bonusPending || rewardPending) {
            bonusPending = false;
            int oldRank = getRank();
            experience += 150;
            if (experience >= maxProgress) {
                experience = maxProgress;
            }
            if (oldRank < getRank()) {
                rankUp = true;
                rankUpTimer = 1;
            }
            displayedExperience = experience;
            writeSave(true);
            rewardApplied = true;
            rewardActive = false;
            refreshStatus();
        }
    }

    // Number of thresholds reached, capped at the last one
    private static int getRank() {
        int rank = 0;
        while (rank < levelThresholds.length - 1 && experience >= levelThresholds[rank]) {
            rank++;
        }
        return rank;
    }
}
