/*
 * Runs the game's single loop thread. Each pass reads input, advances the current screen through
 * update(), and then has the platform repaint, where paint() draws the screen chosen by the same
 * shared state number. Nearly all data is static and shared, so update and paint are synchronized,
 * and the readyToPaint flag lets paint draw only once per finished update. Menus are int arrays
 * whose entries pack a text id with flag bits. A stack of state, menu and selection lets submenus
 * and overlays return to the screen that opened them, and pause() and resume() respond to the
 * application being hidden or shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] CONSTANTS_PRIMARY;
    public static final int[] CONSTANTS_SECONDARY;
    public static final int[] CONSTANTS_TERTIARY;
    public static int gameMode;
    public static GameCanvas instance;
    /**
     * Key action read by the promo screen (state 10); it is reset to 0 after each promo update so
     * one press acts only once.
     */
    public static int keyAction;
    public static int savedMusicState;
    public static boolean paused;
    public static int resumeMode;
    public static boolean quit;
    /**
     * Set true only after update() finishes, and cleared by paint(), so each frame is drawn at
     * most once.
     */
    public static boolean readyToPaint;
    public static boolean promoInitialized;
    public static Graphics bufferGraphics;
    public static Graphics screenGraphics;
    public static int frameCounter;
    /**
     * Frames spent in the current state: setState stores -1, so the first update after a change
     * sees 0.
     */
    public static int stateFrame;
    public static int state;
    public static boolean menuHighlight;
    public static boolean optionFlag;
    public static boolean introSkipped;
    public static boolean soundOff;
    public static boolean soundBusy;
    public static boolean musicPending;
    /**
     * Replaced by mainMenuWithoutPromo on the first loop pass when the promo screen is
     * unavailable.
     */
    public static int[] mainMenu;
    public static int[] mainMenuWithoutPromo;
    public static int[] levelMenu;
    public static int[] settingsMenu;
    public static int[] helpMenu;
    public static int[] aboutMenu;
    public static int[] languageMenu;
    public static int[] pauseMenu;
    public static int[] soundMenu;
    public static int[] exitMenu;
    public static int[] optionsMenu;
    public static int[] resultMenu;
    public static int[] message41Menu;
    public static int[] message59Menu;
    public static int[] message44Menu;
    public static int[] message50Menu;
    public static int[] message47Menu;
    public static int[] message374Menu;
    public static int[] message38Menu;
    public static int[] message53Menu;
    public static int[] message56Menu;
    /**
     * Menu array layout: element 0 is the title entry, elements 1 to length-3 are the items, and
     * the last two are the soft-key ids.
     */
    public static int[] currentMenu;
    public static int menuSelection;
    /**
     * Running count of extra text lines (beyond the first) for each item; index 0 stays 0 as the
     * base for item 1.
     */
    public static byte[] menuLineOffsets;
    public static byte menuExtraLines;
    public static int menuMaxWidth;
    public static int menuScrollTop;
    public static int menuVisibleCount;
    public static int menuItemCount;
    public static int menuSelectableCount;
    public static int subMenuLevel;
    public static int menuX;
    public static int menuY;
    public static int menuHeight;
    /**
     * Parallel stacks indexed by stackTop, where -1 means empty.
     */
    public static int[] stateStack;
    public static int[][] menuStack;
    public static int[] selectionStack;
    public static int stackTop;
    /**
     * True when a game state (4) is anywhere on the state stack, so menus know they were opened
     * from gameplay.
     */
    public static boolean inGameMenu;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int highlightY;
    public static int menuLeftKey;
    public static int menuRightKey;
    public static boolean softKeysVisible;
    public static int transitionTimer;
    public static int transitionStep;
    public static int loadStep;
    public static int loadSubStep;
    public static boolean fullRedraw;
    public static boolean partialRedraw;
    public static int currentLevel;
    public static GameData gameData;
    public static int frameHeight;
    public static int frameY;
    public static int gameTimer;
    public static int moveCount;
    public static int bonusCount;
    public static int lives;
    public static int levelScore;
    public static int comboCount;
    public static int bestScore;
    public static byte[] saveData;
    public static int levelProgress;
    public static int resultIndex;
    public static boolean levelStarted;
    public static int selectedLevel;
    public static boolean tutorialDone;
    public static int playingLevel;
    public static int chosenLevel;
    public static int titleAnimation;
    public static boolean loadingLevel;
    public static int[] resultValues;
    public static int popupTimer;
    public static int popupType;
    public static int popupValue;
    public static int gameSubState;
    public static int bonusTimer;
    public static int unlockedLevels;
    public static int endReason;
    public static int scoreDisplay;
    public static int resultTimer;
    public static int effectTimer;
    public static String statusText;
    public static int endValue;
    public static int levelNumber;
    public static boolean storyActive;
    public static boolean fromGame;
    public static boolean recordFlag;
    public static boolean specialEnding;
    public static boolean continueAvailable;
    public static boolean popupBlocking;
    public static String messageText;
    public static boolean wasHidden;
    public static boolean canResume;
    public static boolean firstLaunch;
    public static Sprite[] backgroundSprites;
    public static int keyStates;
    public static boolean interrupted;
    public static boolean hideLoadingScreen;
    public static int pressedKey;
    public static int heldKey;
    public static Sprite font;
    public static Sprite[] interfaceSprites;
    public static boolean cheatComplete;
    /**
     * Counts correct cheat steps from 0 to 5; any wrong key press resets it to 0.
     */
    public static int cheatStep;
    public static int cheatKey;

    /**
     * Called when the application is hidden. It records the music state, silences sound and clears
     * input, then acts according to the screen. The main and language menus stay as they are. In
     * game it closes a popup or marks a running game with resumeMode 2. In state 22 it opens the
     * pause menu over the results.
     */
    public final void pause() {
        paused = true;
        pressedKey = -1;
        // Only the level summary state (24) drops the held key at this point.
        if (getState() == 24) {
            heldKey = -1;
        }
        // Read before stopSounds so it records the music that was playing when the pause began.
        savedMusicState = getMusicState();
        stopSounds();
        resetInput(0);
        subMenuLevel = 0;
        switch (getState()) {
            case 2:
            case 5:
                // Both menu cases end pause here; the main menu additionally forgets the held key.
                if (currentMenu == languageMenu) {
                    return;
                }
                if (currentMenu == mainMenu) {
                    heldKey = -1;
                    return;
                }
                break;
            case 4:
                // In game sub-state 23 the popup and resume handling is skipped, but one update
                // and repaint still run.
                if (gameSubState != 23) {
                    if (isPopupShown()) {
                        closePopup();
                        if (confirmPopup()) {}
                    } else if (isGameRunning()) {
                        resumeMode = 2;
                    }
                }
                // Runs one frame even though paused is now true, so the closed popup or the new
                // resumeMode is processed and drawn.
                update();
                heldKey = -1;
                repaint();
                break;
            case 22:
                // Saves state 22 with its menu, so leaving the pause menu through popState returns
                // to the results screen.
                pushCurrentState();
                setMenu(pauseMenu, 1);
                setState(5);
                interrupted = true;
                return;
            default:
                break;
        }
    }

    public static void resume() {
        // Resumes only when the screen was hidden and resuming is allowed; both flags are set
        // outside this method.
        if (wasHidden && canResume) {
            resumeGame(true);
        }
    }

    public final void run() {
        // The loop starts on the splash state and ends the application once quit is set.
        setState(0);
        while (!quit) {
            long startTime = System.currentTimeMillis();
            // The promo screen is set up once, on the first pass, with the 176x204 screen size
            // used by the clip rectangles below.
            if (!promoInitialized) {
                PromoScreen.init(GloftDIT2.instance, instance, 176, 204);
                int doDelay = 0;
                if (!PromoScreen.isAvailable()) {
                    mainMenu = mainMenuWithoutPromo;
                }
                promoInitialized = true;
            }
            Thread.yield();
            // While paused the loop only yields, so no input, update or paint happens until paused
            // is cleared.
            if (!paused) {
                processInput();
                // readyToPaint stays false during update, so a repaint that arrives mid-update
                // draws nothing. serviceRepaints then waits for the paint to finish before the
                // frame is timed.
                readyToPaint = false;
                update();
                readyToPaint = true;
                repaint();
                serviceRepaints();
                // Frames are padded to at least 71 ms except in states 9 and 11, the splash after
                // its sixth frame, and loading while loadStep is not -2.
                int doDelay = 1;
                if (state == 9 || state == 11) {
                    doDelay = 0;
                }
                if (state == 0 && stateFrame >= 6) {
                    doDelay = 0;
                }
                if (state == 1 && loadStep != -2) {
                    doDelay = 0;
                }
                if (doDelay != 0) {
                    try {
                        // Busy-waits until 71 ms have passed since startTime, for example until
                        // the clock reaches 1071 when startTime was 1000. The now >= startTime
                        // test ends the wait if the clock goes backwards.
                        for (long now = System.currentTimeMillis(); now
                                - startTime < 71L && now >= startTime; now = System.currentTimeMillis()) {
                            Thread.sleep(0L);
                        }
                    } catch (Exception ignored) {}
                }
                // Cheat code: each step expects a key bit taken from the packed byte sequences below
                if (cheatStep < 5) {
                    cheatComplete = false;
                    if (keyStates != 0) {
                        // The shift (5 - cheatStep - 1) << 3 selects one byte of each constant:
                        // step 0 shifts by 32 bits and step 4 by 0. That byte is used as the bit
                        // index tested in keyStates. The four constants are tried in order, and
                        // the first match advances the step and records its index in cheatKey. A
                        // pressed key that matches none resets the sequence, and frames with no
                        // key leave it unchanged.
                        if ((keyStates & 1 << (int) (77326780163L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatKey = 0;
                        } else if ((keyStates & 1 << (int) (77326780161L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatKey = 1;
                        } else if ((keyStates & 1 << (int) (77326780167L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatKey = 2;
                        } else if ((keyStates & 1 << (int) (77326780169L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatKey = 3;
                        } else {
                            cheatStep = 0;
                        }
                    }
                } else {
                    // Once cheatStep reaches 5 this block no longer changes it, and cheatComplete
                    // is set true on every frame.
                    cheatComplete = true;
                }
                // While either bit of 0x18000 is set in keyStates, releases of key codes -21 and
                // -22 are sent every frame.
                if ((keyStates & 0x18000) != 0) {
                    keyReleased(-21);
                    keyReleased(-22);
                }
            }
        }
        GloftDIT2.getInstance().destroyApp(true);
    }

    /**
     * Advances one frame of game logic. Popups are handled before the per-state update, except in
     * states 2, 5 and 12. Most states call their own updater and return.
     */
    private static synchronized void update() {
        frameCounter++;
        if (isPopupShown() && state != 2 && state != 5 && state != 12) {
            updatePopup();
            // A blocking popup replaces the state update completely, so stateFrame does not
            // advance; only the game background keeps animating in state 4.
            if (popupBlocking) {
                updateBlockingPopup();
                if (state == 4) {
                    updateGameBackground();
                }
                return;
            }
        }
        stateFrame++;
        switch (state) {
            case 0:
                updateSplash();
                return;
            case 1:
                updateLoading();
                return;
            case 2:
                updateMainMenu();
                return;
            case 4:
                updateGame();
                updateGameEffects();
                // Sub-state 19 ends any running story and returns without the rest of the frame.
                if (gameSubState == 19) {
                    storyActive = false;
                    showStory(false);
                    return;
                }
                break;
            case 5:
                updateMenu();
                return;
            case 7:
                updateCutscene();
                return;
            case 10:
                {
                    int step = 0;
                    int promoAction;
                    // Folds the two key codes of each pair into one promo action, for example
                    // keyAction 3 or 21 both become 21; anything unlisted becomes 0.
                    switch (keyAction) {
                        case 3:
                        case 21:
                            promoAction = 21;
                            break;
                        case 5:
                        case 23:
                            promoAction = 23;
                            break;
                        case 6:
                        case 25:
                            promoAction = 25;
                            break;
                        case 7:
                        case 24:
                            promoAction = 24;
                            break;
                        case 9:
                        case 32:
                            promoAction = 32;
                            break;
                        case 26:
                            promoAction = 26;
                            break;
                        default:
                            promoAction = 0;
                            break;
                    }
                    // When the promo screen reports it is finished, the loading counters are
                    // reset, a full redraw is requested and sound is stopped. popState then
                    // returns to the state that opened the promo.
                    if (PromoScreen.update(promoAction)) {
                        loadSubStep = 0;
                        loadStep = 0;
                        fullRedraw = true;
                        partialRedraw = false;
                        heldKey = -1;
                        stopSounds();
                        popState();
                    }
                    keyAction = 0;
                    break;
                }
            case 12:
                updateInfoScreen();
                return;
            case 15:
                updateHighScores();
                return;
            case 16:
                updateWaitScreen();
                return;
            case 18:
                if (storyActive) {
                    updateStory();
                    return;
                }
                // && binds tighter than ||, so level 1 counts only before the tutorial is done and
                // when the intro was not skipped. Levels 7, 14, 21, 28, 35, 42 and 49 always go
                // through the level intro (state 21) with the transition reset. Other levels start
                // directly through beginLevel.
                if (levelNumber == 1 && !tutorialDone && !introSkipped || levelNumber == 7 || levelNumber == 14
                        || levelNumber == 21 || levelNumber == 28 || levelNumber == 35 || levelNumber == 42
                        || levelNumber == 49) {
                    chosenLevel = getSelectedLevel();
                    selectedLevel = chosenLevel;
                    prepareLevel(0);
                    setState(21);
                    transitionStep = 0;
                    transitionTimer = 0;
                    return;
                }
                chosenLevel = getSelectedLevel();
                selectedLevel = chosenLevel;
                beginLevel();
                return;
            case 19:
                updateInfoScreen();
                return;
            case 21:
                updateLevelIntro();
                return;
            case 22:
                updateResults();
                return;
            case 23:
                // Recorded on every frame of state 23, before the level-end updater runs.
                playingLevel = selectedLevel;
                fromGame = true;
                updateLevelEnd();
                return;
            case 24:
                updateLevelSummary();
                return;
            case 41:
                updateCredits();
                return;
            case 42:
                updateOptions();
                return;
            default:
                break;
        }
    }

    /**
     * Draws the current screen into the given Graphics, then any popup, then the screen overlay on
     * top of everything.
     */
    public final synchronized void paint(Graphics graphics) {
        if (!readyToPaint) {
            return;
        }
        // Clearing the flag means a second paint without a new update draws nothing.
        readyToPaint = false;
        // The platform Graphics is exposed through screenGraphics only while paint runs, and it is
        // set back to null at the end.
        screenGraphics = graphics;
        switch (state) {
            case 0:
                drawSplash(graphics);
                break;
            case 1:
                drawLoading(graphics);
                break;
            case 2:
            case 5:
                drawMenuScreen(graphics);
                break;
            case 4:
                // While a level is loading and has neither started nor been returned to from the
                // game, only the loading screen is shown, unless hideLoadingScreen suppresses it.
                if (loadingLevel && !levelStarted && !fromGame) {
                    if (!hideLoadingScreen) {
                        drawLevelLoading(graphics);
                    }
                    break;
                }
                // The playfield is not drawn while a popup is up; the popup is drawn below
                // instead.
                if (!isPopupShown()) {
                    drawGame(graphics);
                }
                if (gameSubState == 19) {
                    storyActive = false;
                    showStory(false);
                }
                break;
            case 7:
                drawCutscene(graphics);
                break;
            case 10:
                PromoScreen.paint(graphics);
                break;
            case 12:
                drawInfoScreen(graphics);
                break;
            case 15:
                drawHighScores(graphics);
                break;
            case 18:
                if (storyActive) {
                    drawStory(graphics);
                }
                break;
            case 19:
                drawHelpScreen(graphics);
                break;
            case 21:
                drawLevelIntro(graphics);
                break;
            case 22:
                drawResults(graphics);
                break;
            case 23:
                // States 23 and 24 share the same summary drawing.
                drawSummary(graphics, 5);
                break;
            case 24:
                drawSummary(graphics, 5);
                break;
            case 41:
                drawCredits(graphics, 50);
                break;
            case 42:
                drawOptions(graphics);
                break;
            default:
                break;
        }
        // Uses the same state exclusions as update(), so popups are drawn exactly where they are
        // updated.
        if (isPopupShown() && state != 2 && state != 5 && state != 12) {
            drawPopup(graphics);
        }
        // Drawn last so it lies over every screen and popup.
        ScreenOverlay.paint(graphics);
        screenGraphics = null;
    }

    private static void setState(int newState) {
        state = newState;
        // -1 so the next update's increment makes the first frame of the new state 0.
        stateFrame = -1;
    }

    private static int getState() {
        return state;
    }

    // Saves the current state, menu and selection on the stack
    private static void pushCurrentState() {
        // After saving, the selection returns to item 1 and the frame count to 0 for the menu that
        // follows.
        stackTop++;
        stateStack[stackTop] = state;
        menuStack[stackTop] = currentMenu;
        selectionStack[stackTop] = menuSelection;
        menuSelection = 1;
        stateFrame = 0;
    }

    /**
     * Like pushCurrentState, but it records the given state, so the next popState returns to
     * savedState and not to the current one.
     */
    private static void pushState(int savedState) {
        stackTop++;
        stateStack[stackTop] = savedState;
        menuStack[stackTop] = currentMenu;
        selectionStack[stackTop] = menuSelection;
        menuSelection = 1;
        stateFrame = 0;
    }

    private static void popState() {
        // The state is assigned directly, not through setState, so stateFrame ends at 0 and the
        // next update sees 1. setMenu runs before stackTop is lowered, so its inGameMenu scan
        // still includes the entry being popped. The menu reopens at selection 1 with its layout
        // recomputed.
        state = stateStack[stackTop];
        setMenu(menuStack[stackTop], 1);
        stackTop--;
        stateFrame = 0;
    }

    private static void clearStateStack() {
        // -1 marks an empty stack; the next push writes index 0.
        stackTop = -1;
        stateFrame = 0;
    }

    private static void openMenu(int[] menu) {
        // The options entry with text id 405 is matched with its disabled and hidden bits masked
        // off. It is disabled when outside gameplay, continue is available, no game is saved and
        // the player came from the game. Otherwise it is enabled.
        if (menu == optionsMenu) {
            for (int item = 1; item <= optionsMenu.length - 3; item++) {
                if ((optionsMenu[item] & ~0x30000) == 405) {
                    if (!inGameMenu && continueAvailable && !hasSavedGame() && fromGame) {
                        optionsMenu[item] |= 0x10000;
                    } else {
                        optionsMenu[item] &= ~0x10000;
                    }
                }
            }
        }
        // Pushing first makes popState return to the caller's state and menu.
        pushCurrentState();
        setMenu(menu, 1);
    }

    // Menu entries: low 16 bits text id, 0x10000 disabled, 0x20000 hidden, 0x80000 not selectable
    private static void setMenu(int[] menu, int selection) {
        stateFrame = 0;
        inGameMenu = false;
        // Scans the whole stack, so a menu opened from a game screen at any depth counts as
        // in-game.
        for (int index = 0; index <= stackTop; index++) {
            if (stateStack[index] == 4) {
                inGameMenu = true;
                break;
            }
        }
        if (menu == levelMenu) {
            // Item index+1 is enabled only if bit index of unlockedLevels is set; for example,
            // 0b101 enables items 1 and 3 and disables item 2.
            for (int index = 0; index < levelMenu.length - 3; index++) {
                if ((unlockedLevels & 1 << index) == 0) {
                    levelMenu[index + 1] |= 0x10000;
                } else {
                    levelMenu[index + 1] &= ~0x10000;
                }
            }
        }
        menuLineOffsets[0] = 0;
        menuExtraLines = 0;
        int[] lineBuffer = new int[20];
        menuMaxWidth = 0;
        currentMenu = menu;
        menuSelection = selection;
        // && binds tighter than ||. Music 3 is restarted for the top-level main menu outside
        // gameplay, or in the loading state, unless music state 3 is already reported. When sound
        // is busy the start is deferred through musicPending.
        if ((!inGameMenu && getState() == 2 && currentMenu == mainMenu && subMenuLevel == 0 || getState() == 1)
                && getMusicState() != 3) {
            stopSounds();
            if (!soundOff) {
                if (soundBusy) {
                    musicPending = true;
                } else {
                    playSound(3, 3, 3);
                }
            }
        }
        menuItemCount = 0;
        menuSelectableCount = 0;
        for (int item = 1; item <= currentMenu.length - 3; item++) {
            // Entry 387 is matched with its hidden and not-selectable bits masked off. It is shown
            // when a saved game exists, and shown as well on later launches. On first launch
            // without a save it is hidden and skipped before counting.
            if ((currentMenu[item] & ~0xa0000) == 387) {
                if (hasSavedGame()) {
                    currentMenu[item] &= ~0x80000;
                    currentMenu[item] &= ~0x20000;
                } else {
                    if (firstLaunch) {
                        currentMenu[item] |= 0x80000;
                        currentMenu[item] |= 0x20000;
                        continue;
                    }
                    currentMenu[item] &= ~0x80000;
                    currentMenu[item] &= ~0x20000;
                }
            }
            // Hidden items are not counted. Not-selectable items count as rows, but they add no
            // line offsets or width.
            if ((currentMenu[item] & 0x20000) == 0) {
                menuItemCount++;
                if ((currentMenu[item] & 0x80000) == 0) {
                    menuSelectableCount++;
                    String text = getMenuText(currentMenu[item] & 0xffff);
                    // Adds the item's lines beyond the first to the running total; items of 1, 3
                    // and 1 lines give offsets 0, 2, 2 and menuExtraLines 2.
                    menuLineOffsets[item] = (byte) (menuLineOffsets[item - 1]
                            + (Sprite.countLines(text, 0, text.length(), '\n', lineBuffer) - 1));
                    menuExtraLines = menuLineOffsets[item];
                    // Tracks the widest selectable text in menuMaxWidth.
                    font.measure(text);
                    if (Sprite.lastWidth > menuMaxWidth) {
                        menuMaxWidth = Sprite.lastWidth;
                    }
                }
            }
        }
        // Steps the selection past hidden or not-selectable entries, wrapping from length-3 back
        // to 1. The guard matters: with no selectable entry this loop would never end.
        if (menuSelectableCount > 0) {
            while ((currentMenu[menuSelection] & 0xa0000) != 0) {
                menuSelection++;
                if (menuSelection > currentMenu.length - 3) {
                    menuSelection = 1;
                }
            }
        }
        // Only the main menu is limited to 4 visible rows. Other menus use their array length,
        // which always exceeds their item count (length-3), so they never scroll.
        menuVisibleCount = 4;
        if (currentMenu != mainMenu) {
            menuVisibleCount = currentMenu.length;
        }
        updateMenuScroll();
        // The last two array elements hold the soft-key ids for this menu.
        menuLeftKey = currentMenu[currentMenu.length - 2];
        menuRightKey = currentMenu[currentMenu.length - 1];
        heldKey = -1;
    }

    private static void drawSoftKeyBar() {
        // Limits drawing to the bottom 19-pixel strip (y 185 to 203) while the chrome is drawn,
        // then restores the full 176x204 clip.
        bufferGraphics.setClip(0, 185, 176, 19);
        drawMenuChrome();
        bufferGraphics.setClip(0, 0, 176, 204);
    }

    private static void drawMenuBackground() {
        int firstIcon = -1;
        int secondIcon = -1;
        backgroundSprites[2].paintFrame(bufferGraphics, 2, 88, 0, 0, 0, 0);
        if (currentMenu != message56Menu) {
            interfaceSprites[11].paintFrame(bufferGraphics, 5, 88, 94, 0, 0, 0);
        }
        // endReason selects up to two icon frames drawn at the same centre point, the second over
        // the first; for example, endReason 1 draws frame 7 and then frame 8.
        switch (endReason) {
            case 0:
                secondIcon = 8;
                break;
            case 1:
            case 2:
            case 3:
                firstIcon = 7;
                secondIcon = 8;
                break;
            case 4:
            case 8:
                firstIcon = 5;
                secondIcon = -1;
                break;
            case 5:
                firstIcon = 7;
                break;
            case 6:
            case 9:
                secondIcon = 8;
                break;
            case 7:
                firstIcon = 7;
                secondIcon = -1;
                break;
            default:
                break;
        }
        if (firstIcon != -1) {
            interfaceSprites[6].paintFrame(bufferGraphics, firstIcon, 88, 102, 0, 0, 0);
        }
        if (secondIcon != -1) {
            interfaceSprites[6].paintFrame(bufferGraphics, secondIcon, 88, 102, 0, 0, 0);
        }
    }

    private static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        if (!softKeysVisible) {
            return;
        }
        if (leftSoftKey != leftKey || rightSoftKey != rightKey) {
            leftSoftKey = leftKey;
            rightSoftKey = rightKey;
        }
        int savedPalette = font.palette;
        // Ids 66 and 67 are drawn as text in palette 1. The anchors are the MIDP constants 36
        // (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT), which place the text in the bottom corners, and the
        // font palette is restored after each one.
        if (leftKey == 67 || leftKey == 66) {
            font.setPalette(1);
            font.drawString(graphics, getText(leftKey), 6, 202, 36);
            font.setPalette(savedPalette);
        }
        if (rightKey == 67 || rightKey == 66) {
            font.setPalette(1);
            font.drawString(graphics, getText(rightKey), 170, 202, 40);
            font.setPalette(savedPalette);
        }
        int frame = 0;
        // Id 71 draws nothing on that side. Other non-text ids draw an icon from
        // interfaceSprites[9] at the same corner point.
        if (rightKey != 71 && rightKey != 67 && rightKey != 66) {
            if (rightKey == 65) {
                frame = 4;
            } else if (rightKey == 64) {
                frame = 5;
            }
            interfaceSprites[9].paintFrame(graphics, frame, 170, 202, 0, 0, 0);
        }
        if (leftKey != 71 && leftKey != 67 && leftKey != 66) {
            if (leftKey == 65) {
                frame = 4;
            } else if (leftKey == 64) {
                frame = 5;
            }
            interfaceSprites[9].paintFrame(graphics, frame, 6, 202, 0, 0, 0);
        }
    }

    private static void drawMenu(Graphics graphics, boolean centered, Sprite menuFont) {
        int savedPalette = menuFont.palette;
        menuFont.setPalette(2);
        int extraHeight = 0;
        menuX = 88;
        // Each row takes 20 pixels, plus one line height per extra text line. For example, 3 items
        // with 2 extra lines, spacing 2 and font height 12 give 60 + 28 = 88.
        menuHeight = menuItemCount * 20 + menuExtraLines * (menuFont.lineSpacing + (menuFont.fontInfo[0] & 0xff));
        // A scrolling menu is cut to its visible rows, with 26 extra pixels reserved in the frame.
        if (menuItemCount > menuVisibleCount) {
            menuHeight = menuVisibleCount * 20;
            extraHeight = 26;
        }
        // Centres the menu on y = 102, the middle of the 204-pixel screen, then applies per-menu
        // offsets.
        menuY = 102 - menuHeight / 2;
        if (currentMenu == mainMenu) {
            menuY += 40;
        } else if (currentMenu == levelMenu) {
            menuY -= 8;
        } else if (currentMenu == message59Menu) {
            menuY += 40;
        } else if (currentMenu == message56Menu) {
            menuY = 109 - menuHeight / 2;
        }
        String message = "";
        String title = "";
        if (currentMenu != message56Menu) {
            drawMenuChrome();
        }
        // The result menu draws a message box instead of a frame, with title 34 and a message
        // chosen by endReason.
        if (currentMenu == resultMenu) {
            switch (endReason) {
                case 4:
                    message = getText(115);
                    title = getText(34);
                    break;
                case 7:
                    message = getText(114);
                    title = getText(34);
                    break;
                case 8:
                    {
                        if (recordFlag) {
                            message = getText(239);
                        } else if (specialEnding) {
                            message = getText(389);
                        } else {
                            // '*' in the template is replaced by the result value
                            String template;
                            // For example, a template "A*B" with a value formatting as "120"
                            // becomes "A120B".
                            int starIndex = (template = getText(113)).indexOf(42);
                            message = new StringBuffer().append(template.substring(0, starIndex))
                                    .append(formatNumber(resultValues[resultIndex + 1]))
                                    .append(template.substring(starIndex + 1)).toString();
                        }
                        getText(4);
                        title = getText(34);
                        break;
                    }
                default:
                    break;
            }
            drawMessageBox(graphics, 102, 146, 0, font, title, message, endReason == 3 ? endValue : -1, 2);
        } else {
            // The options menu outside gameplay has title 404 and is centred on y = 109.
            if (!inGameMenu && currentMenu == optionsMenu) {
                title = getMenuText(404);
                menuY = 109 - menuHeight / 2;
            } else if (inGameMenu || !inGameMenu && currentMenu != mainMenu) {
                title = getMenuText(currentMenu[0] & 0xffff);
            }
            if (!title.equals("")) {
                String description = null;
                int descriptionHeight = 0;
                int savedSpacing = menuFont.lineSpacing;
                // These menus show a wrapped description above their items. Their height grows by
                // the text lines plus a 12-pixel margin, and they move up by half of that. For
                // example, 3 lines of height 12 with spacing 2 give 36 + 4 + 12 = 52, moving menuY
                // up 26.
                if (currentMenu == message44Menu || currentMenu == message50Menu || currentMenu == message41Menu
                        || currentMenu == message38Menu || currentMenu == message374Menu
                        || currentMenu == message56Menu || currentMenu == message47Menu
                        || currentMenu == message59Menu || currentMenu == message53Menu) {
                    if (currentMenu == message44Menu) {
                        description = getText(44);
                        if (endReason == 7) {
                            description = new StringBuffer().append(description).append("\n").append(getText(428))
                                    .toString();
                        }
                    } else if (currentMenu == message50Menu) {
                        description = getText(50);
                    } else if (currentMenu == message41Menu) {
                        description = getText(41);
                    } else if (currentMenu == message38Menu) {
                        description = getText(38);
                    } else if (currentMenu == message374Menu) {
                        description = getText(374);
                    } else if (currentMenu == message56Menu) {
                        description = getText(56);
                    } else if (currentMenu == message47Menu) {
                        description = getText(47);
                        // Forces the selection to item 2 each time this menu is drawn.
                        menuSelection = 2;
                    } else if (currentMenu == message59Menu) {
                        description = getText(59);
                        title = "";
                    } else if (currentMenu == message53Menu) {
                        description = getText(53);
                    }
                    menuFont.lineSpacing = 2;
                    menuFont.wrapText(description, 150);
                    menuFont.measure(message);
                    descriptionHeight = Sprite.wrapResult[0] * Sprite.lineHeight
                            + (Sprite.wrapResult[0] - 1) * menuFont.lineSpacing + 12;
                    menuHeight += descriptionHeight;
                    menuY -= descriptionHeight >> 1;
                }
                if (currentMenu == message41Menu) {
                    menuHeight += 2;
                }
                // Same condition that disables option 405 in openMenu: an info bar with text 406
                // is drawn at the top.
                if (!inGameMenu && currentMenu == optionsMenu && continueAvailable && !hasSavedGame() && fromGame) {
                    menuFont.setPalette(savedPalette);
                    drawInfoBar(bufferGraphics, 4, menuHeight - 14);
                    short[] lines = menuFont.wrapText(getText(406), 150);
                    menuFont.drawWrappedText(graphics, getText(406), lines, 88, 7, 0, -1, 17);
                    menuFont.setPalette(2);
                }
                // These menus lose their title only after their height has been computed, so the
                // frame is drawn without a heading.
                if (currentMenu == message38Menu || currentMenu == message44Menu || currentMenu == message53Menu) {
                    title = "";
                }
                // The frame starts 11 pixels above the first row, minus half the scroll allowance,
                // and is 12 pixels taller than the content.
                drawMenuFrame(bufferGraphics, menuY - 7 - 4 - (extraHeight >> 1), menuHeight + 12 + extraHeight, true,
                        font, title, true, true);
                if (description != null) {
                    menuFont.lineSpacing = 2;
                    menuFont.drawWrappedText(graphics, description, menuFont.wrapText(description, 150), 88, menuY, 0,
                            -1, 17);
                    menuY += descriptionHeight;
                    if (currentMenu == message41Menu) {
                        menuY += 4;
                    }
                }
                // Restores the spacing that was forced to 2 for the description.
                menuFont.lineSpacing = savedSpacing;
            } else {
                // Without a title no frame is drawn here; the frame position and height are only
                // stored in fields.
                frameY = menuY - 7 - 7 - (extraHeight >> 1);
                frameHeight = menuHeight + 14 + extraHeight + 5;
            }
        }
        // This menu shows only its description, with no item rows.
        if (currentMenu == message374Menu) {
            return;
        }
        int firstItem = 1;
        int lastItem = currentMenu.length - 3;
        // Scrolling shows menuVisibleCount entries starting at menuScrollTop, and highlightY is
        // reset to -1 until a highlighted row is drawn.
        if (menuItemCount > menuVisibleCount) {
            highlightY = -1;
            lastItem = (firstItem = menuScrollTop) + menuVisibleCount - 1;
        }
        int row = 0;
        for (int item = firstItem; item <= lastItem; item++) {
            int entry;
            if (((entry = currentMenu[item]) & 0x20000) != 0) {
                // A hidden entry takes no row; in a scrolling window the range is extended by one
                // so the visible rows stay filled.
                if (menuItemCount > menuVisibleCount) {
                    lastItem++;
                }
            } else if ((entry & 0x20000) == 0) {
                int extraLines;
                int lineOffset;
                // Rows move down by the extra lines of earlier items; a multi-line item is also
                // shifted by half of its own extra lines.
                if ((extraLines = menuLineOffsets[item] - menuLineOffsets[item - 1]) == 0) {
                    lineOffset = menuLineOffsets[item] * (menuFont.lineSpacing + menuFont.fontInfo[0] & 0xff);
                } else {
                    lineOffset = menuLineOffsets[item - 1] * (menuFont.lineSpacing + menuFont.fontInfo[0] & 0xff)
                            + extraLines * (menuFont.lineSpacing + menuFont.fontInfo[0] & 0xff) / 2;
                }
                String text = getMenuText(entry & 0xffff);
                // The background frame is 3 for disabled entries, 2 for raw entries 72 and 75, and
                // 1 otherwise; the comparison includes the flag bits.
                if ((entry & 0x10000) != 0) {
                    interfaceSprites[9].paintFrame(graphics, 3, 88, menuY + row * 20 + lineOffset + 6, 0, 0, 0);
                } else if (entry != 72 && entry != 75) {
                    interfaceSprites[9].paintFrame(graphics, 1, 88, menuY + row * 20 + lineOffset + 6, 0, 0, 0);
                } else {
                    interfaceSprites[9].paintFrame(graphics, 2, 88, menuY + row * 20 + lineOffset + 6, 0, 0, 0);
                }
                // On later launches with saveData[0] equal to 1, text 1 is shown as text 70.
                if (!firstLaunch && text.equals(getText(1)) && saveData[0] == 1) {
                    text = getText(70);
                }
                // Texts 72 to 75 are drawn in palette 0 and the rest in palette 3; highlightY
                // records the y of such a row, except for text 75.
                if (!text.equals(getText(72)) && !text.equals(getText(73)) && !text.equals(getText(74))
                        && !text.equals(getText(75))) {
                    menuFont.setPalette(3);
                    menuFont.drawString(graphics, text, menuX, menuY + row * 20 + lineOffset, centered ? 17 : 17);
                } else {
                    menuFont.setPalette(0);
                    if (!text.equals(getText(75))) {
                        highlightY = menuY + row * 20 + lineOffset;
                    }
                    if (!menuHighlight) {
                        menuFont.drawString(graphics, text, menuX, menuY + row * 20 + lineOffset, centered ? 17 : 17);
                    } else {
                        menuFont.drawString(graphics, text, menuX, menuY + row * 20 + lineOffset, centered ? 17 : 17);
                    }
                    menuFont.setPalette(2);
                }
                // Counts only drawn rows, so hidden entries leave no gap.
                row++;
            }
        }
        menuFont.setPalette(savedPalette);
    }
}
