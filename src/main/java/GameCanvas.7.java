import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] areaMapX = {};
    public static final int[] areaMapY = {};
    public static final int[] areaLayout;
    public static final int[] pageSteps;
    public static final int[] areaPage;
    public static int bonusPoints;
    public static int resultCode;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static Graphics spareGraphics;
    public static int frameCounter;
    public static int loadStep;
    public static int stateTimer;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int[] menuLayout;
    public static int[] keyMap;
    public static int[] scoreLimits;
    public static int[] pieceTypes;
    public static int[] scoreTable;
    public static int[] yOffsets;
    public static int[] bonusTable;
    public static byte[] saveBuffer;
    public static int mapScrollX;
    public static int mapScrollY;
    public static int stepTicks;
    public static BitmapFont arrowSprite;
    public static BitmapFont areaIcons;
    public static int loadPhase;
    public static boolean inMenu;
    public static boolean inGame;
    public static int scoreTotal;
    public static int bestScore;
    public static int comboCount;
    public static int moveCount;
    public static int timeLeft;
    public static int timeLimit;
    public static int hintsLeft;
    public static int livesLeft;
    public static int bonusCount;
    public static int penaltyCount;
    public static int pageIndex;
    public static int pageCount;
    public static int menuSelection;
    public static int titleTextId;
    public static byte achievementFlags;
    public static final int[] pageEntries;
    public static byte[] unlockedRewards;
    public static int rewardCount;
    public static byte[] levelCompleted;
    public static byte[] levelBestGrade;
    public static byte[] areaCompleted;
    public static int progressPoints;
    public static int currentLevel;
    public static boolean autoAdvanced;
    public static int displayedArea;
    public static int highlightIndex;
    public static boolean levelStarted;
    public static boolean tutorialSeen;
    public static int homeArea;
    public static int selectedArea;
    public static int areaFirstLevel;
    public static int areaEndLevel;
    public static boolean mapScrolling;
    public static int fromPage;
    public static int toPage;
    public static int currentPage;
    public static int pageStep;
    public static int moveDirection;
    public static int mapX;
    public static int mapY;
    public static int mapSpeedX;
    public static int mapSpeedY;
    public static int slideOffset;
    public static int slideSpeed;
    public static int tipIndex;
    public static boolean overlayShown;
    public static boolean areaReplayed;
    public static boolean levelChosen;
    public static byte earnedGrade;
    public static int unlockedArea;
    public static int rewardIndex;
    public static int bonusIndex;
    public static int achievementIndex;
    public static int markerX;
    public static int markerY;
    public static int markerTargetX;
    public static int markerTargetY;
    public static int markerStepX;
    public static int markerStepY;
    public static boolean returnToLevel;
    public static boolean allAreasCleared;
    public static int menuTimer;
    public static int fadeStep;
    public static int blinkTimer;
    public static int levelInArea;
    public static int levelTime;
    public static int elapsedTicks;
    public static String statusText;
    public static boolean levelWon;
    public static int nextLevelNumber;
    public static boolean confirmShown;
    public static int[] bestTimes;
    public static int[] bestScores;
    public static int[] bestMoves;
    public static int textScroll;
    public static int levelScore;
    public static int levelMoves;
    public static int[] recordTimes;
    public static String[] texts;
    public static LevelRecord[] levelRecords;
    public static boolean menuDrawn;
    public static boolean hintShown;
    public static BitmapFont[] menuSprites;
    private static int playMode;
    public static ByteArrayInputStream[] soundStreams;
    public static int keyFlags;
    public static final byte[] pictureLevels;
    public static int[] levelStats;
    public static int overlayState;
    public static int backgroundState;
    public static BitmapFont textFont;
    public static BitmapFont menuFont;
    public static BitmapFont hudFont;
    public static BitmapFont[] sprites;
    public static boolean cheatEnabled;
    public static int cheatCounter;

    private static void drawPageContent(Graphics graphics, boolean fullPage) {
        String title = "";
        int entry = pageEntries[pageIndex * 2 + 1];
        int preview = 24;
        String body = "";
        switch (entry) {
            case 205:
                title = getText(titleTextId);
                body = new StringBuffer().append("").append(getText(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getText(206)).toString();
                preview = 0x18 | 0x80000;
                break;
            case 208:
                title = getText(titleTextId);
                body = new StringBuffer().append("").append(getText(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getText(209)).toString();
                preview = -2;
                break;
            case 210:
                title = getText(titleTextId);
                body = new StringBuffer().append("").append(getText(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getText(211)).append("\n").append(getText(212)).toString();
                preview = 4120;
                break;
            case 213:
                title = getText(titleTextId);
                body = new StringBuffer().append("").append(getText(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getText(214)).append("\n").append(getText(215)).toString();
                preview = 3864;
                break;
            case 216:
                title = getText(titleTextId);
                body = new StringBuffer().append("").append(getText(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getText(217)).append("\n").append(getText(218)).toString();
                preview = 16408;
                break;
            case 219:
                title = getText(titleTextId);
                body = new StringBuffer().append("").append(getText(entry)).append(textSuffix()).append('\u0001')
                        .append('\u00ff').append("\n").append(getText(220)).append("\n").append(getText(221)).toString();
                preview = 0x18 | 0x10000;
                break;
            case 238:
                title = getText(238);
                body = new StringBuffer().append("").append(getText(239)).toString();
                preview = 29;
                break;
            case 245:
                title = getText(245);
                body = new StringBuffer().append("").append(getText(246)).toString();
                preview = 0;
                break;
            default:
                break;
        }
        if (fullPage) {
            drawDialog(offscreenGraphics, 102, 314, textFont, getText(33), textFont, "", 152, 1, null, -1, false, 81, pageIndex + 1, pageCount);
            textFont.setStyle(1);
            textFont.drawString(offscreenGraphics, title, 88, 30, 3);
            textFont.setStyle(0);
            textFont.wrapText(body, 152);
            textFont.drawWrapped(offscreenGraphics, body, BitmapFont.wrappedLines, 88, 124, 0, -1, 3);
            return;
        }
        if (preview == -1) {
            return;
        }
        if (preview == -2) {
            return;
        }
        if (preview == 0) {
            sprites[28].drawFrame(graphics, 66, 88, 75, 0, 0, 0);
            return;
        }
        drawPreview(graphics, preview, 88, 57, false);
        drawPreviewLabel(graphics, preview, 88, 57);
    }

    private static void drawInfoPage(int textId, int animation, Graphics graphics) {
        textScroll = 0;
        getText(titleTextId);
        String body = getText(textId);
        drawDialog(offscreenGraphics, 102, 314, textFont, getText(33), textFont, "", 152, 1, null, -1, false, 81, pageIndex + 1, pageCount);
        textFont.setStyle(1);
        textFont.drawString(offscreenGraphics, getText(titleTextId), 88, 30, 3);
        textFont.setStyle(0);
        textFont.wrapText(body, 152);
        // some pages leave extra room above the text
        int offset = 0;
        if (textId == 247) {
            offset = 26;
        } else if (textId == 243) {
            offset = 26;
        } else if (textId == 241) {
            offset = 26;
        } else if (textId == 244) {
            offset = 34;
        }
        textFont.drawWrapped(offscreenGraphics, body, BitmapFont.wrappedLines, 88, 102 + offset, 0, -1, 3);
        sprites[28].drawAnimFrame(graphics, animation, frameCounter % sprites[28].frameCount(animation), 88, 63, 0, 0, 0);
        backgroundState = -1;
        overlayState = -1;
    }

    private static void startNextLevel() {
        for (int index = 0; index < levelStats.length; index++) {
            levelStats[index] = 0;
        }
        highlightIndex = -1;
        levelStarted = true;
        areaFirstLevel = selectedArea * 7;
        areaEndLevel = areaFirstLevel + 7;
        // pick the first unfinished level of the area, or simply the next one
        if (levelCompleted[areaEndLevel - 1] == 0) {
            currentLevel = areaEndLevel - 1;
            for (int level = areaFirstLevel; level < areaEndLevel; level++) {
                if (levelCompleted[level] == 0) {
                    currentLevel = level;
                    break;
                }
            }
        } else {
            currentLevel++;
        }
        nextLevelNumber = currentLevel + 1;
        overlayState = -1;
        backgroundState = -1;
        fadeStep = 8;
        levelInArea = currentLevel % 7;
        levelTime = 0;
        elapsedTicks = 0;
        loadLevel();
        setState(4);
        autoAdvanced = true;
        startLevel();
        hintShown = false;
    }

    private static boolean recordLevelResult() {
        unlockedArea = -1;
        rewardIndex = -1;
        bonusIndex = -1;
        achievementIndex = -1;
        achievementIndex = -1;
        if (playMode == 0) {
            if (earnedGrade > levelBestGrade[currentLevel]) {
                levelBestGrade[currentLevel] = earnedGrade;
            }
            if (levelWon && levelCompleted[currentLevel] == 0) {
                levelCompleted[currentLevel] = 1;
                bestTimes[currentLevel] = levelTime;
                bestScores[currentLevel] = levelScore;
                bestMoves[currentLevel] = levelMoves;
                int completed = 0;
                for (int level = areaFirstLevel; level < areaEndLevel; level++) {
                    if (levelCompleted[level] == 1) {
                        completed++;
                    }
                }
                if (completed % 7 == 0) {
                    progressPoints += 8;
                    if (areaCompleted[displayedArea] == 0) {
                        areaCompleted[displayedArea] = 1;
                    } else {
                        areaReplayed = true;
                    }
                    rewardIndex = progressPoints / 4 - 1;
                    if (unlockedRewards[rewardIndex] == 0) {
                        unlockedRewards[rewardIndex] = 1;
                    }
                }
                if (completed == 7) {
                    if (selectedArea < 7) {
                        unlockedArea = (progressPoints - 1) / 7;
                    } else {
                        achievementIndex = 7;
                        allAreasCleared = true;
                    }
                    switch (rewardIndex) {
                        case 2:
                            achievementIndex = 0;
                            break;
                        case 4:
                            achievementIndex = 1;
                            break;
                        case 6:
                            achievementIndex = 2;
                            break;
                        case 8:
                            achievementIndex = 3;
                            break;
                        case 10:
                            achievementIndex = 4;
                            break;
                        case 12:
                            achievementIndex = 5;
                            break;
                        case 14:
                            achievementIndex = 6;
                            break;
                        default:
                            break;
                    }
                }
            } else if (levelWon && levelCompleted[currentLevel] == 1 && currentLevel == areaEndLevel - 1 && currentLevel != 55) {
                selectedArea = displayedArea + 1;
                if (selectedArea >= 8) {
                    selectedArea = 7;
                }
            }
        }
        if (progressPoints > 56) {
            progressPoints = 56;
        }
        if (achievementIndex != -1) {
            achievementFlags |= 1 << achievementIndex;
        }
        return false;
    }

    private static void finishLevelResult() {
        if (rewardIndex == -1 && bonusIndex == -1 && achievementIndex == -1 && unlockedArea == -1 && !levelWon && !allAreasCleared) {
            leaveResult();
            return;
        }
        overlayState = -1;
        backgroundState = -1;
        if (!allAreasCleared) {
            if (displayedArea < 7) {
                setState(18);
                return;
            }
            leaveResult();
        }
    }

    private static void prepareAreaScreen() {
        clearOffscreen();
        drawScreenBorder();
        if (isAreaUnlocked(selectedArea)) {
            drawBackground(offscreenGraphics, 64, 65);
        } else {
            drawBackground(offscreenGraphics, 64, 71);
        }
        hudFont.setStyle(1);
        hudFont.drawString(offscreenGraphics, getText(409), 88, 22, 17);
        hudFont.setStyle(0);
    }

    private static void prepareLevelScreen() {
        clearOffscreen();
        drawScreenBorder();
        if (levelCompleted[currentLevel] != 1 && !allUnlocked()) {
            drawBackground(offscreenGraphics, 64, 71);
            return;
        }
        drawBackground(offscreenGraphics, 64, 65);
    }

    private static void drawAreaName(Graphics graphics) {
        String name = getText(181 + 2 * selectedArea);
        textFont.setText(name);
        String subtitle = getText(181 + 2 * selectedArea + 1);
        int savedStyle = textFont.style;
        textFont.setStyle(1);
        textFont.drawString(graphics, subtitle, 88, 149, 17);
        textFont.setStyle(savedStyle);
    }

    private static void paintAreaSelect(Graphics graphics) {
        if (backgroundState != 0) {
            backgroundState = 0;
            prepareAreaScreen();
        }
        drawPanel(offscreenGraphics, 135, 40);
        graphics.drawImage(offscreenImage, 0, 0, 20);
        if (isAreaUnlocked(selectedArea)) {
            areaIcons.drawFrame(graphics, selectedArea, 88, 102, 0, 0, 0);
        } else {
            areaIcons.drawFrame(graphics, 8, 88, 102, 0, 0, 0);
        }
        arrowSprite.drawAnimFrame(graphics, 1, frameCounter % 8, 88, 236, 0, 0, 0);
        drawAreaName(graphics);
    }

    private static void loadMenuStep() {
        switch (loadStep) {
            case 0:
                {
                    beginLoading();
                    showLoading("", false);
                    break;
                }
            case 1:
                initGame(true);
                break;
            case 3:
                if (arrowSprite == null) {
                    arrowSprite = new BitmapFont();
                    arrowSprite.load(loadResource(4, false), 0);
                    arrowSprite.setBounds(0, 0, -1, -1);
                    arrowSprite.prepare();
                }
                break;
            case 4:
                if (areaIcons == null) {
                    areaIcons = new BitmapFont();
                    areaIcons.load(loadResource(6, false), 0);
                }
                loadCommonSprites();
                break;
            case 5:
                if (returnToLevel) {
                    leaveLevelSelect();
                    initAreaMap();
                    returnToLevel = false;
                } else {
                    enterAreaSelect();
                }
                backgroundState = -1;
                overlayState = -1;
                break;
            default:
                break;
        }
        stepTicks++;
    }

    private static void releaseMenuSprites() {
        if (arrowSprite != null) {
            arrowSprite.release();
            arrowSprite = null;
        }
        if (areaIcons != null) {
            areaIcons.release();
            areaIcons = null;
        }
        System.gc();
    }

    private static void continueLoading() {
        loadMenuStep();
    }

    private static void releaseAndLoad() {
        if (sprites[2] != null) {
            sprites[2].release();
            sprites[2] = null;
        }
        if (menuSprites != null && menuSprites[1] != null) {
            menuSprites[1].release();
            menuSprites[1] = null;
        }
        do {
            loadNextPart();
        } while (loadPhase < 3);
    }

    private static void paintTip(Graphics graphics, int frame) {
        if (backgroundState == -1) {
            String tip = getText(254 + tipIndex);
            short[] lines = textFont.wrapText(tip, 160);
            clearOffscreen();
            backgroundState = 0;
            // framed box sized to the wrapped tip text
            int boxHeight = lines[0] * (BitmapFont.lineHeight + 7);
            offscreenGraphics.setColor(16777215);
            offscreenGraphics.fillRect(0, 102 - boxHeight / 2, 176, boxHeight + 5);
            offscreenGraphics.setColor(6032647);
            offscreenGraphics.fillRect(0, 102 - boxHeight / 2 + 1, 176, boxHeight - 2 + 5);
            textFont.drawWrapped(offscreenGraphics, tip, lines, 88, 102, 0, -1, 3);
            graphics.drawImage(offscreenImage, 0, 0, 20);
        }
        drawFooter(graphics, 164, stepTicks, frame);
    }

    private static void enterAreaSelect() {
        if (progressPoints <= 0) {
            progressPoints = 4;
            unlockedRewards[0] = 1;
        }
        selectedArea = (progressPoints - 1) / 7;
        if (levelCompleted[selectedArea * 7] == 0 && selectedArea > 0) {
            selectedArea--;
        }
        displayedArea = selectedArea;
        currentPage = areaPage[displayedArea];
        initAreaMap();
        mapScrolling = false;
        pageStep = 0;
        moveDirection = 0;
        mapX = areaMapX[displayedArea];
        mapY = areaMapY[displayedArea];
        mapSpeedX = 0;
        mapSpeedY = 0;
        slideOffset = 0;
        slideSpeed = 0;
        resetMapAnimation();
        sprites[13].setStyle(1);
        menuDrawn = false;
        setState(15);
    }

    private static void updateAreaSelect() {
        // move the map position towards the selected area, first along x, then along y
        if (mapX != areaMapX[selectedArea] && !mapScrolling) {
            if (mapSpeedX > 0) {
                if (mapX < areaMapX[selectedArea]) {
                    if (mapX + mapSpeedX < areaMapX[selectedArea]) {
                        mapX += mapSpeedX;
                    } else {
                        mapX = areaMapX[selectedArea];
                    }
                }
            } else if (mapX > areaMapX[selectedArea]) {
                if (mapX + mapSpeedX > areaMapX[selectedArea]) {
                    mapX += mapSpeedX;
                } else {
                    mapX = areaMapX[selectedArea];
                }
            }
        } else if (mapX == areaMapX[selectedArea] && mapY != areaMapY[selectedArea] && !mapScrolling) {
            if (mapSpeedY > 0) {
                if (mapY < areaMapY[selectedArea]) {
                    if (mapY + mapSpeedY < areaMapY[selectedArea]) {
                        mapY += mapSpeedY;
                    } else {
                        mapY = areaMapY[selectedArea];
                    }
                }
            } else if (mapY > areaMapY[selectedArea]) {
                if (mapY + mapSpeedY > areaMapY[selectedArea]) {
                    mapY += mapSpeedY;
                } else {
                    mapY = areaMapY[selectedArea];
                }
            }
            if (mapY == areaMapY[selectedArea]) {
                slideOffset = -slideOffset;
            }
        }
        if (mapScrolling) {
            if (slideSpeed < 0 && slideOffset > -176) {
                slideOffset += slideSpeed;
            }
            if (slideSpeed > 0 && slideOffset < 176) {
                slideOffset += slideSpeed;
            }
        } else if (slideOffset != 0 && mapX == areaMapX[selectedArea] && mapY == areaMapY[selectedArea]) {
            slideOffset += slideSpeed;
        }
        if ((keyFlags & 0x8000) != 0) {
            releaseMenuSprites();
            loadMainMenu();
            setState(2);
            fadeStep = 0;
            overlayShown = false;
            initMenu(menuLayout);
            loadPhase = 0;
            stepTicks = 0;
            inMenu = true;
            inGame = false;
            confirmShown = false;
            selectedArea = homeArea;
            displayedArea = homeArea;
            backgroundState = -1;
            overlayState = -1;
        }
        moveDirection = 0;
        if ((keyFlags & 0x1010) != 0) {
            moveDirection = 4112;
        }
        if ((keyFlags & 0x2040) != 0) {
            moveDirection = 8256;
        }
        if (moveDirection == 4112) {
            backgroundState = -1;
            overlayState = -1;
            selectedArea--;
            if (selectedArea < 0) {
                selectedArea = 7;
            }
        }
        if (moveDirection == 8256) {
            backgroundState = -1;
            overlayState = -1;
            selectedArea++;
            if (selectedArea >= 8) {
                selectedArea = 0;
            }
        }
        if ((keyFlags & 0x14020) != 0 && isAreaUnlocked(selectedArea)) {
            showLoading("", true);
            if (sprites[27] == null) {
                sprites[27] = new BitmapFont();
                sprites[27].load(loadResource(10, false), 0);
            }
            loadCommonSprites();
            clearKeys();
            displayedArea = selectedArea;
            backgroundState = -1;
            overlayState = -1;
            areaFirstLevel = selectedArea * 7;
            areaEndLevel = areaFirstLevel + 7;
            currentLevel = areaFirstLevel;
            setState(42);
        }
        if (displayedArea != selectedArea && areaPage[displayedArea] != areaPage[selectedArea]) {
            mapScrolling = true;
            fromPage = areaPage[displayedArea];
            toPage = areaPage[selectedArea];
            stepPageTransition();
            mapSpeedX = areaMapX[selectedArea] - mapX >> 1;
            mapSpeedY = areaMapY[selectedArea] - mapY >> 1;
            if (mapSpeedX < 0) {
                mapSpeedX = -20;
            } else {
                mapSpeedX = 20;
            }
            if (mapSpeedY < 0) {
                mapSpeedY = -20;
            } else {
                mapSpeedY = 20;
            }
            if (moveDirection == 8256) {
                slideSpeed = 60;
            } else {
                slideSpeed = -60;
            }
        }
        if (cheatEnabled) {
            for (int index = 0; index < 6; index++) {
                recordTimes[index] = 4990;
            }
            cheatCounter = 0;
            overlayState = -1;
            backgroundState = -1;
            int lastUnlocked = 0;
            for (int area = 0; area < 8; area++) {
                if (isAreaUnlocked(area)) {
                    lastUnlocked = area;
                }
            }
            // complete every level up to and including the next locked area
            if (++lastUnlocked < 8) {
                for (int level = 0; level < lastUnlocked * 7; level++) {
                    playMode = 0;
                    currentLevel = level;
                    levelWon = true;
                    areaFirstLevel = level - level % 7;
                    areaEndLevel = areaFirstLevel + 7;
                    earnedGrade = 0;
                    recordLevelResult();
                }
            }
            allAreasCleared = false;
            initGame(true);
        }
    }

    private static void drawAreaNameTop(Graphics graphics) {
        String name = getText(181 + 2 * selectedArea);
        textFont.setText(name);
        String subtitle = getText(181 + 2 * selectedArea + 1);
        int savedStyle = textFont.style;
        textFont.setStyle(1);
        textFont.drawString(graphics, subtitle, 88, 2, 17);
        textFont.setStyle(savedStyle);
    }

    private static void paintLevelSelect(Graphics graphics) {
        if (backgroundState != 0) {
            backgroundState = 0;
            prepareLevelScreen();
        }
        drawPanel(offscreenGraphics, 15, 130);
        graphics.drawImage(offscreenImage, 0, 0, 20);
        for (int index = 0; index < pictureLevels.length; index++) {
            if (pictureLevels[index] == currentLevel + 1) {
                if (isPictureUnlocked(pictureLevels[index])) {
                    sprites[27].drawFrame(graphics, index + 1, 88, 35, 0, 0, 0);
                } else {
                    sprites[27].drawFrame(graphics, 0, 88, 35, 0, 0, 0);
                }
            }
        }
        textFont.drawString(graphics, getText(410), 10, 65, 20);
        textFont.drawString(graphics, formatTime(bestTimes[currentLevel]), 166, 65, 24);
        textFont.drawString(graphics, getText(91), 10, 80, 20);
        textFont.drawString(graphics, new StringBuffer().append("").append(bestScores[currentLevel]).toString(), 166, 80, 24);
        textFont.drawString(graphics, getText(92), 10, 95, 20);
        textFont.drawString(graphics, new StringBuffer().append("").append(bestMoves[currentLevel]).toString(), 166, 95, 24);
        drawAreaNameTop(graphics);
        arrowSprite.drawAnimFrame(graphics, 1, frameCounter % 8, 88, 251, 0, 0, 0);
        int savedStyle = textFont.style;
        if (levelCompleted[currentLevel] != 1 && !allUnlocked()) {
            if (currentLevel < 55 && levelCompleted[currentLevel + 1] != 1 && levelCompleted[currentLevel - 1] == 1 && currentLevel % 7 == 0 || allUnlocked()) {
                sprites[9].drawFrame(graphics, 1, 88, 120, 0, 0, 0);
            } else {
                sprites[9].drawFrame(graphics, 3, 88, 120, 0, 0, 0);
                textFont.setStyle(1);
                textFont.drawString(graphics, getText(281), 88, 149, 17);
            }
        } else {
            sprites[9].drawFrame(graphics, 1, 88, 120, 0, 0, 0);
        }
        menuFont.setStyle(3);
        menuFont.drawString(graphics, getText(408), 88, 115, 17);
        textFont.setStyle(savedStyle);
        textFont.drawString(graphics, new StringBuffer().append(getText(82)).append(" ").append(currentLevel - areaFirstLevel + 1).toString(), 88, 164, 17);
    }

    private static void updateLevelSelect() {
        moveDirection = 0;
        if ((keyFlags & 0x1010) != 0) {
            moveDirection = 4112;
        }
        if ((keyFlags & 0x2040) != 0) {
            moveDirection = 8256;
        }
        if (moveDirection == 4112) {
            currentLevel--;
            if (currentLevel < areaFirstLevel) {
                currentLevel = areaEndLevel - 1;
            }
            backgroundState = -1;
            overlayState = -1;
        }
        if (moveDirection == 8256) {
            currentLevel++;
            if (currentLevel > areaEndLevel - 1) {
                currentLevel = areaFirstLevel;
            }
            backgroundState = -1;
            overlayState = -1;
        }
        if ((keyFlags & 0x8000) != 0) {
            loadPhase = 0;
            stepTicks = 0;
            inMenu = true;
            inGame = false;
            backgroundState = -1;
            overlayState = -1;
            leaveLevelSelect();
        }
        if ((keyFlags & 0x14020) != 0
                && (levelCompleted[currentLevel] == 1 || allUnlocked() || currentLevel < 55 && levelCompleted[currentLevel + 1] != 1 && levelCompleted[currentLevel - 1] == 1 && currentLevel % 7 == 0)) {
            levelChosen = true;
            clearKeys();
            backgroundState = -1;
            overlayState = -1;
            tipIndex = randomBelow(8);
            stepTicks = 0;
            setState(41);
        }
    }

    private static void restartLevel() {
        overlayState = -1;
        backgroundState = -1;
        fadeStep = 8;
        levelInArea = currentLevel % 7;
        levelTime = 0;
        elapsedTicks = 0;
        loadLevel();
        setState(4);
        autoAdvanced = false;
        startLevel();
        hintShown = false;
    }

    private static void stepPageTransition() {
        overlayState = -1;
        if (inMenu) {
            backgroundState = -1;
        }
        boolean turnPage = false;
        if (currentPage == fromPage) {
            if (pageStep == pageSteps.length - 1) {
                turnPage = true;
            } else {
                pageStep++;
            }
        } else if (currentPage != toPage) {
            turnPage = true;
        } else {
            pageStep--;
            if (pageStep == 0) {
                mapScrolling = false;
                displayedArea = selectedArea;
            }
        }
        if (turnPage) {
            if (fromPage < toPage) {
                currentPage = (currentPage + 1) % 2;
                return;
            }
            currentPage--;
            if (currentPage < 0) {
                currentPage = 1;
            }
        }
    }

    private static void updateMarker() {
        overlayState = -1;
        if (markerX == markerTargetX && markerY == markerTargetY) {
            displayedArea = selectedArea;
            setStoryPage(0);
            setState(21);
        }
        if (Math.abs(markerX - markerTargetX) > Math.abs(markerStepX)) {
            markerX += markerStepX;
        } else {
            markerX = markerTargetX;
        }
        if (Math.abs(markerY - markerTargetY) > Math.abs(markerStepY)) {
            markerY += markerStepY;
            return;
        }
        markerY = markerTargetY;
    }

    private static boolean isAreaUnlocked(int area) {
        if (area * 7 < progressPoints && levelCompleted[area * 7] == 1 || allUnlocked()) {
            return true;
        }
        return false;
    }

    private static void leaveResult() {
        // the first level and every seventh level number show a story page first
        if (nextLevelNumber == 1 && !tutorialSeen || nextLevelNumber == 7 || nextLevelNumber == 14 || nextLevelNumber == 21 || nextLevelNumber == 28 || nextLevelNumber == 35 || nextLevelNumber == 42 || nextLevelNumber == 49) {
            selectedArea = lastPlayedArea();
            displayedArea = selectedArea;
            setStoryPage(0);
            setState(21);
            mapScrollY = 0;
            mapScrollX = 0;
        } else {
            selectedArea = lastPlayedArea();
            displayedArea = selectedArea;
            startNextLevel();
        }
        saveProgress();
    }
}
