/*
 * Drives a level-progress bar, a menu overlay, a high-score screen and an achievement queue, all
 * through static state shared across the class. Update methods read the keyState bit mask, count
 * stateTicks and switch screens. Paint methods rebuild their static content once when drawFlagB is
 * nonzero and blit backgroundImage when drawDirty is nonzero; the update and reset methods set
 * both flags to -1 to request a redraw. High scores sit in colorTable as packed day/score ints in
 * descending score order. checkAchievements queues ids in pendingAwards, and popPendingAward takes
 * them back out, newest first.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] paletteTable;
    public static final int[] offsetTable;
    /**
     * Screen id reached through setScreen/getScreen; the code here compares it against 2 and 21.
     */
    public static int screenState;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter3;
    public static int hintCount2;
    public static boolean stateFlag;
    public static int flushTicks;
    public static int[] hiScores;
    public static int[] levelFrames;
    public static int[] mainMenu;
    public static int[] cellCols;
    public static int[] cellMarks;
    public static int[] rowOffsets;
    public static int[] cellDepth;
    public static int[] cellMarks2;
    public static int[] animFrames;
    public static boolean autoRepeat;
    public static int pauseTimer;
    public static int cursorRow;
    /**
     * The levelPanel, textFont and spriteFonts2 fonts draw both text and numbered sprite frames
     * through drawFrame.
     */
    public static BitmapFont highScoreTable;
    public static int animFrame;
    public static int flagBits;
    public static int confirmStep;
    public static boolean dialogOpen;
    public static int keyCount;
    public static byte[] lockCodes;
    public static byte[] achievedIds;
    public static int levelIndex2;
    public static boolean completed;
    public static int bonusCount;
    public static int bonusTotal2;
    public static int chainCount;
    public static int comboCount;
    public static int bonusPoints;
    /**
     * Compared against 10000 in checkAchievements to grant achievement 12.
     */
    public static int distanceTravelled;
    public static boolean dirtyMenu;
    public static int animationTicks;
    public static int boardMode;
    public static int stateTicks;
    public static int gameMode2;
    public static int currentScore;
    public static int lastGameTick;
    public static int dialogId;
    public static int extraLives;
    public static int achievementProgress;
    public static String titleText;
    public static boolean soundEnabled;
    public static boolean canInput;
    public static byte chainState;
    public static int bestCombo;
    public static int bestStreak;
    public static int gameScreenWidth;
    public static String countdownText;
    public static String firstLine;
    public static ByteArrayInputStream[] soundStreams;
    public static int keyState;
    public static int lastKeyPressed;
    public static boolean isSaving;
    public static int animOffset;
    public static int itemSpacing;
    public static int pendingScroll;
    public static boolean needsPageRedraw;
    public static int visibleItemCount;
    /**
     * Key-count thresholds; the level picker measures keyCount's progress between the entry picked
     * by findThresholdIndex and its neighbours.
     */
    public static final int[] levelThresholds;
    public static final byte[] levelTiers;
    public static AnimatedSprite activeDialog;
    /**
     * High-score slots, each packing a day number in the upper 16 bits and a score in the lower
     * 16, so a score is assumed to fit in 16 bits; a zero in slot 0 marks the table as unseeded.
     */
    public static int[] colorTable;
    public static boolean isRestoring;
    public static int pressCount;
    /**
     * Achievement ids waiting to be shown; 0 marks a free slot, so 0 can never be a queued id.
     */
    public static int[] pendingAwards;
    public static int[] earnedAwards;
    public static boolean bonusPending;
    /**
     * Nonzero means backgroundImage must be blitted to the screen on the next paint; drawFlagB
     * nonzero means the static content must be rebuilt first.
     */
    public static int drawDirty;
    public static int drawFlagB;
    public static BitmapFont textFont;
    public static BitmapFont[] spriteFonts2;
    public static BitmapFont levelPanel;

    /**
     * Draws a bar between two level labels and grows its visible width two pixels every other
     * frame until it reaches the filled step count. A full bar advances keyCount to the current
     * threshold and moves on.
     */
    private static void paintLevelPicker(Graphics graphics) {
        int panelY2 = gameScreenWidth >> 2;
        int labelY = (gameScreenWidth >> 2) - 3;
        int filledSteps = 0;
        if (boardMode == 8 && needsPageRedraw) {
            startSound(13);
        }
        if (findThresholdIndex() != levelThresholds.length - 1) {
            int value2;
            int spacing;
            // Steps per bar pixel come from the threshold gap and itemSpacing, dividing whichever
            // is larger by the smaller. For example, a gap of 500 with itemSpacing 100 gives
            // spacing 5.
            if ((value2 = levelThresholds[findThresholdIndex() + 1] - levelThresholds[findThresholdIndex()]) > itemSpacing) {
                spacing = value2 / itemSpacing;
            } else {
                spacing = itemSpacing / value2;
            }
            if (findThresholdIndex() == 0) {
                spacing <<= 1;
            }
            if (spacing <= 0) {
                spacing = 1;
            }
            int value3;
            // Progress is measured from the previous threshold, or from the current one at index
            // 0; if that would be negative, the raw keyCount is used.
            if ((value3 = keyCount - levelThresholds[findThresholdIndex() > 0 ? findThresholdIndex() - 1 : findThresholdIndex()]) < 0) {
                value3 = keyCount;
            }
            // The loop counts steps i with i*spacing within the progress, capped at itemSpacing.
            // With spacing 5 and progress 23, steps 0 to 4 qualify, giving 5.
            for (int i = 0; i < itemSpacing && i * spacing <= value3; i++) {
                ++filledSteps;
            }
            levelPanel.drawFrame(graphics, 0, 88, panelY2, 0, 0, 0);
            Object first = null;
            Object second = null;
            String fromLabel = new StringBuffer().append(getLibraryString(396)).append(findThresholdIndex() + 1).toString();
            String toLabel = new StringBuffer().append(getLibraryString(396)).append(findThresholdIndex() + 2).toString();
            textFont.drawString(graphics, fromLabel, 30, labelY - 2, 17);
            textFont.drawString(graphics, toLabel, 147, labelY - 2, 17);
        } else {
            filledSteps = itemSpacing;
            levelPanel.drawFrame(graphics, 0, 88, panelY2, 0, 0, 0);
            String fromLabel = new StringBuffer().append(getLibraryString(396)).append(findThresholdIndex()).toString();
            String toLabel = new StringBuffer().append(getLibraryString(396)).append(findThresholdIndex() + 1).toString();
            textFont.drawString(graphics, fromLabel, 34, labelY - 2, 17);
            textFont.drawString(graphics, toLabel, 148, labelY - 2, 17);
        }
        // The new step count is added to pendingScroll once per redraw request, so repeated frames
        // don't add it again.
        if (needsPageRedraw) {
            pendingScroll += filledSteps;
            needsPageRedraw = false;
        }
        if (pendingScroll >= itemSpacing) {
            // On even frames the bar grows until it passes itemSpacing. Once it reaches the end,
            // one bar's worth is consumed, keyCount jumps to the current threshold and the offset
            // restarts at zero.
            if (frameCounter3 % 2 == 0 && animOffset <= itemSpacing) {
                animOffset += 2;
            } else if (animOffset >= itemSpacing) {
                lastKeyPressed = levelThresholds[findThresholdIndex()];
                keyCount = lastKeyPressed;
                pendingScroll -= itemSpacing;
                animOffset = 0;
                if (visibleItemCount < levelThresholds.length) {
                    visibleItemCount = findThresholdIndex() + 1;
                }
            }
        } else if (pendingScroll <= itemSpacing && frameCounter3 % 2 == 0 && animOffset <= pendingScroll) {
            animOffset += 2;
        }
        // The clip width reveals only the animated part of frame 1; once every level is visible
        // the full width is shown. The clip is then restored to the whole 176x204 screen.
        if (visibleItemCount == levelThresholds.length) {
            graphics.setClip(47, labelY, itemSpacing + 0, 10);
        } else {
            graphics.setClip(47, labelY, animOffset + 0, 10);
        }
        levelPanel.drawFrame(graphics, 1, 47, labelY, 0, 0, 0);
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Rebuilds the dialog once per drawFlagB request. Its icon frame comes from
     * findUnlockIndex(levelIndex2). Actors, any active dialog, the caption and the level picker
     * are then drawn on top in that order.
     */
    private static void paintMenuOverlay(Graphics g) {
        if (drawFlagB != 0) {
            dialogOpen = false;
            activeDialog = null;
            drawFlagB = 0;
            drawHeader();
            Object first = null;
            Object second = null;
            BitmapFont font = spriteFonts2[27];
            String message = getLibraryString(407);
            dialogOpen = true;
            drawOptionButtonIcon(screenGraphics, 102, 157, textFont, getLibraryString(245), textFont, message, 150, 2, font, findUnlockIndex(levelIndex2), false, 12, -1, -1);
        }
        if (drawDirty != 0) {
            drawDirty = 0;
            g.drawImage(backgroundImage, 0, 0, 20);
        }
        paintActors(g);
        // The background is blitted again before the dialog, so the dialog covers the actors; the
        // dialog itself is painted only while confirmStep is 1.
        if (activeDialog != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
            if (confirmStep == 1) {
                activeDialog.paint(g);
            }
        }
        drawCaption(g, textFont, getLibraryString(386), 1);
        paintLevelPicker(g);
    }

    /**
     * Returns the 1-based position of the tier entry equal to level+1, or 0 if none matches. With
     * levelTiers {3,5,8} and level 4, it finds 5 at position 1 and returns 2.
     */
    private static int findUnlockIndex(int level) {
        int index = 0;
        for (int i = 0; i < levelTiers.length; i++) {
            if (levelTiers[i] == (byte) (level + 1)) {
                index = i + 1;
                break;
            }
        }
        return index;
    }

    /**
     * Returns true when lockCodes holds code minus one, so a code of 1 matches a stored 0.
     */
    private static boolean isLockedCode(byte code) {
        boolean found = false;
        for (int i = 0; i < lockCodes.length; i++) {
            if (lockCodes[i] == code - 1) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Starts sound 14 and saves the record on the first tick. From tick 10 on, key bit 32 or 16384
     * (mask 16416) either opens the menu when canInput is set or releases the sound and pauses.
     */
    private static void updateIntro() {
        ++stateTicks;
        if (stateTicks == 1) {
            startSound(14);
            persistRecord(true);
        }
        if (stateTicks >= 10 && (keyState & 16416) != 0) {
            if (canInput) {
                setScreen(2);
                setMenu(rowOffsets);
                // Returning here skips the redraw request below; the menu screen sets up its own
                // drawing.
                return;
            }
            releaseSound();
            updateOnPause();
        }
        drawDirty = -1;
        if (dialogOpen && pauseTimer == 0) {
            dialogOpen = false;
        }
    }

    private static void resetSession() {
        bonusPending = true;
        isSaving = true;
        // isSaving was just set, so advanceScroll always runs.
        if (isSaving) {
            advanceScroll();
        }
        drawDirty = -1;
        drawFlagB = -1;
        stateTicks = 0;
        setScreenMode(22);
    }

    private static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    private static boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Rows are spaced by half of 204 divided by the table length, so a five-slot table puts the
     * heading at 40 and the first row at 60. Slots whose score is 0 are skipped without using a
     * row.
     */
    private static void paintHighScores(Graphics graphics) {
        if (drawFlagB != 0) {
            dialogOpen = false;
            drawFlagB = 0;
            spriteFonts2[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            dialogOpen = true;
            drawOptionButton(screenGraphics, 102, 157, textFont, getLibraryString(3), textFont, " ", 146, 2, 2512, 0, -1, -1);
            int rowY = 204 / colorTable.length;
            int rowStep = rowY >> 1;
            textFont.setStyle(1);
            textFont.drawString(screenGraphics, new StringBuffer().append(getLibraryString(411)).append(":").toString(), 10, rowY, 20);
            textFont.setStyle(0);
            for (int i = 0; i < colorTable.length; i++) {
                if ((colorTable[i] & 65535) > 0) {
                    rowY += rowStep;
                    int dayBits = colorTable[i] & 0xFFFF0000;
                    int score = colorTable[i] & 65535;
                    // Each row reads "rank. age score". The age comes from the difference between
                    // today's day number and the stored day in the upper 16 bits.
                    textFont.drawString(screenGraphics, new StringBuffer().append(i + 1).append(". ").append(formatElapsedTime((int)(System.currentTimeMillis() / 86400000L), dayBits >> 16)).append(" ").append(formatWithCommas(score)).toString(), 9, rowY, 20);
                }
            }
        }
        if (drawDirty != 0) {
            drawDirty = 0;
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (getScreen() != 21) {
            if (gameMode2 == 7 && completed) {
                drawKeys(graphics, 71, 65);
            } else {
                drawKeys(graphics, 64, 65);
            }
        }
        // Painting while completed enables the completed-game exit keys in updateGameOver.
        if (completed) {
            autoRepeat = true;
        }
    }

    /**
     * Inserts currentScore before the first slot whose score is at or below it, shifting later
     * slots down and dropping the last. Scores {5000,4000,3000,2000,1000} with 3500 become
     * {5000,4000,3500,3000,2000}. A score below every entry leaves insertAt at -1, and nothing is
     * inserted.
     */
    private static void insertTopScore(int day) {
        int insertAt = 0;
        if (colorTable[0] == 0) {
            colorTable[0] = day << 16 | currentScore;
        } else {
            for (int i = 0; i < colorTable.length; i++) {
                if ((colorTable[i] & 65535) <= currentScore) {
                    insertAt = i;
                    break;
                }
                insertAt = -1;
            }
            if (insertAt != -1) {
                final int[] array = new int[colorTable.length];
                for (int j = 0; j < colorTable.length; j++) {
                    if (j < insertAt) {
                        array[j] = colorTable[j];
                    } else if (j >= insertAt && j < array.length - 1) {
                        array[j + 1] = colorTable[j];
                    }
                }
                array[insertAt] = day << 16 | currentScore;
                for (int k = 0; k < colorTable.length; k++) {
                    colorTable[k] = array[k];
                }
            }
        }
    }

    /**
     * Works like insertTopScore with an explicit score. When no slot is at or below the score,
     * insertAt stays 0 and the entry goes to the front.
     */
    private static void insertScoreEntry(int day, int score) {
        int insertAt = 0;
        if (colorTable[0] == 0) {
            colorTable[0] = day << 16 | score;
        } else {
            for (int i = 0; i < colorTable.length; i++) {
                if ((colorTable[i] & 65535) <= score) {
                    insertAt = i;
                    break;
                }
            }
            final int[] array = new int[colorTable.length];
            for (int j = 0; j < colorTable.length; j++) {
                if (j < insertAt) {
                    array[j] = colorTable[j];
                } else if (j >= insertAt && j < array.length - 1) {
                    array[j + 1] = colorTable[j];
                }
            }
            array[insertAt] = day << 16 | score;
            for (int k = 0; k < colorTable.length; k++) {
                colorTable[k] = array[k];
            }
        }
    }

    private static void updateGameOver() {
        ++stateTicks;
        // Key bit 32768 leaves only for an unfinished game off screen 21. A completed game leaves
        // on bit 32 or 16384, but only after paintHighScores has set autoRepeat.
        if ((keyState & 32768) != 0 && !completed && getScreen() != 21) {
            resetStack();
            setScreen(2);
            gameMode2 = 0;
            dirtyMenu = false;
            setMenu(hiScores);
        }
        else if (((keyState & 32) != 0 || (keyState & 16384) != 0) && completed && autoRepeat) {
            resetStack();
            setScreen(2);
            gameMode2 = 0;
            dirtyMenu = false;
            setMenu(hiScores);
        }
        drawDirty = -1;
        // Runs once after a restoring start: the score moves into pressCount and is cleared.
        if (isRestoring) {
            isRestoring = false;
            pressCount = currentScore;
            currentScore = 0;
        }
    }

    private static void beginScoreScreen(boolean restoring) {
        drawDirty = -1;
        drawFlagB = -1;
        stateTicks = 0;
        dirtyMenu = true;
        if (colorTable[0] == 0) {
            // Seed the empty table with descending default scores on consecutive past days
            int score = 5000;
            int day = (int)(System.currentTimeMillis() / 86400000L);
            // The table is zeroed first so the first insert lands in slot 0 directly. Later seeds
            // find the first empty slot (score 0), which keeps the table in order; a five-slot
            // table gets 5000 down to 1000.
            for (int i = 0; i < colorTable.length; i++) {
                colorTable[i] = 0;
            }
            for (int j = 0; j < colorTable.length; j++) {
                insertScoreEntry(day, score);
                --day;
                score -= 1000;
            }
        }
        isRestoring = restoring;
        setScreenMode(23);
        bonusPending = true;
        isSaving = true;
    }

    /**
     * Maps a day difference to a label: 0 gives string 415; 1 to 6 give "n 416"; multiples of 7 up
     * to 28 count weeks; multiples of 30 up to 360 count months; larger multiples of 360 count
     * years. Any other difference, such as 10, gives an empty string. 360 hits the month branch
     * first, giving 12 months.
     */
    private static String formatElapsedTime(int today, int day) {
        String result = "";
        if (today - day == 0) {
            result = getLibraryString(415);
        } else if (today - day < 7) {
            result = new StringBuffer().append(today - day).append(" ").append(getLibraryString(416)).toString();
        } else if ((today - day) % 7 == 0 && today - day >= 7 && today - day <= 30) {
            if ((today - day) / 7 != 0) {
                result = new StringBuffer().append((today - day) / 7).append(" ").append(getLibraryString(417)).toString();
            } else {
                result = getLibraryString(417);
            }
        } else if ((today - day) % 30 == 0 && today - day >= 30 && today - day <= 360) {
            if ((today - day) / 30 != 0) {
                result = new StringBuffer().append((today - day) / 30).append(" ").append(getLibraryString(418)).toString();
            } else {
                result = getLibraryString(418);
            }
        } else if ((today - day) % 360 == 0 && today - day >= 360) {
            result = new StringBuffer().append((today - day) / 360).append(" ").append(getLibraryString(419)).toString();
        }
        return result;
    }

    /**
     * Achievements 17, 18 and 19 depend on the threshold index reaching 29, 59 and 99. Achievement
     * 14 needs chainCount to be exactly zero.
     */
    private static void checkAchievements() {
        // Queue every achievement whose condition is met and that has not been earned yet
        if (findThresholdIndex() >= 29 && !hasAchievement(17)) {
            addPendingAward(17);
        }
        if (findThresholdIndex() >= 59 && !hasAchievement(18)) {
            addPendingAward(18);
        }
        if (findThresholdIndex() >= 99 && !hasAchievement(19)) {
            addPendingAward(19);
        }
        if (bonusCount >= 20 && !hasAchievement(9)) {
            addPendingAward(9);
        }
        if (bestStreak >= 20 && !hasAchievement(10)) {
            addPendingAward(10);
        }
        if (bestCombo >= 20 && !hasAchievement(11)) {
            addPendingAward(11);
        }
        if (bonusTotal2 >= 30 && !hasAchievement(13)) {
            addPendingAward(13);
        }
        if (chainCount == 0 && !hasAchievement(14)) {
            addPendingAward(14);
        }
        if (comboCount >= 100 && !hasAchievement(16)) {
            addPendingAward(16);
        }
        if (bonusPoints >= 100 && !hasAchievement(15)) {
            addPendingAward(15);
        }
        if (distanceTravelled >= 10000 && !hasAchievement(12)) {
            addPendingAward(12);
        }
    }

    /**
     * Achievements already granted live in achievedIds; this is a linear membership test.
     */
    private static boolean hasAchievement(int id) {
        boolean found = false;
        for (int i = 0; i < achievedIds.length; i++) {
            if (achievedIds[i] == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static boolean containsEarnedAward(int id) {
        boolean found = false;
        for (int i = 0; i < earnedAwards.length; i++) {
            if (earnedAwards[i] == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static boolean containsPendingAward(int id) {
        boolean found = false;
        for (int i = 0; i < pendingAwards.length; i++) {
            if (pendingAwards[i] == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Slot 0 is filled without a duplicate check whenever it is free. Any other free slot is
     * filled only if the id isn't already queued. A full queue drops the id silently.
     */
    private static void addPendingAward(int id) {
        for (int i = 0; i < pendingAwards.length; i++) {
            if (pendingAwards[0] == 0) {
                pendingAwards[0] = id;
                return;
            }
            if (pendingAwards[i] == 0 && !containsPendingAward(id)) {
                pendingAwards[i] = id;
                return;
            }
        }
    }

    /**
     * Breaks at the first positive slot and never examines the last slot, so the result is only
     * ever 0 or 1.
     */
    private static int countPendingAwards() {
        int count = 0;
        for (int i = 0; i < pendingAwards.length - 1; i++) {
            if (pendingAwards[i] > 0) {
                ++count;
                break;
            }
        }
        return count;
    }

    /**
     * Scans from the end, so it returns the most recently filled slot. For example, {17,9,0}
     * returns 9 and leaves {17,0,0}; an empty queue returns 0.
     */
    private static int popPendingAward() {
        int award = 0;
        for (int i = pendingAwards.length - 1; i >= 0; i--) {
            if (pendingAwards[i] > 0) {
                award = pendingAwards[i];
                pendingAwards[i] = 0;
                break;
            }
        }
        return award;
    }
}
