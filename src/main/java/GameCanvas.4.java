/*
 * Draws and runs the game's menus. Each menu is an int array: entries from index 1 to length-3 are
 * items, and the last two entries are the left and right softkey actions. The low 16 bits of an
 * item are its string and action id; bit 0x10000 marks it disabled, bit 0x20000 hidden, and the
 * cursor skips any entry with a bit in 0xb0000 set. handleMenuInput reads keyState, moves
 * itemCursor, updates firstItem through updateScroll and the softkeys, and on confirm sets
 * selectDelay so the item blinks for five ticks before runMenuAction dispatches it. runMenuAction
 * changes game state, pops the screen stack counted by stackDepth, or starts loading, all through
 * shared static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] LEVEL_TABLE;
	public static final int[] CHAPTER_VALUES;
	public static int stateCode;
	public static int storedChapter;
	public static boolean finished;
	public static boolean waitingForDialog;
	public static Graphics screenGraphics;
	public static int frameCount;
	public static int menuState;
	public static int hudOffset;
	public static boolean dialogDone;
	public static boolean hasProgress;
	public static boolean continuing;
	public static byte playMode;
	public static boolean linkOpened;
	public static boolean dialogOpened;
	public static boolean resetPending;
	/**
	 * Menu definitions in the layout described above; currentMenu is compared against them by
	 * reference to decide behaviour.
	 */
	public static int[] mainMenu;
	public static int[] titleMenu;
	public static int[] optionsMenu;
	public static int[] soundMenu;
	public static int[] settingsMenu;
	public static int[] bonusMenu;
	public static int[] scoreMenu;
	public static int[] introMenu;
	public static int[] confirmMenu;
	public static int[] resultMenu;
	public static int[] helpMenu;
	public static int[] aboutMenu;
	public static int[] inGameMenu;
	public static int[] instructionsMenu;
	public static int[] continueMenu;
	public static int[] messageMenu;
	public static int[] highScoreMenu;
	public static int[] creditsMenu;
	public static int[] levelEndMenu;
	public static int[] currentMenu;
	/**
	 * Index into currentMenu of the highlighted item, always within 1..length-3 after a move.
	 */
	public static int itemCursor;
	public static byte[] itemLineOffsets;
	/**
	 * Index of the first item shown when the menu scrolls; 1 whenever every item fits.
	 */
	public static int firstItem;
	public static int visibleItems;
	public static int itemCount;
	public static int selectableCount;
	/**
	 * Ticks left before the chosen item's action runs; input is ignored while it is non-zero.
	 */
	public static int selectDelay;
	public static int textX;
	public static int menuTop;
	public static int[] menuHistory;
	/**
	 * Depth of the screen stack; loops call popScreen until it drops below 1 to return to the base
	 * screen.
	 */
	public static int stackDepth;
	public static boolean replayMode;
	/**
	 * -1 when idle; 2 or 3 play the up or down scroll arrow animation once for four frames.
	 */
	public static int arrowAnim;
	public static int arrowFrame;
	/**
	 * Y of the blinking hint arrow on the main menu, or -1 to suppress it.
	 */
	public static int hintY;
	public static int leftSoftkey;
	public static int rightSoftkey;
	public static boolean inGame;
	public static int introStep;
	public static int introTimer;
	public static int cursorWidth;
	public static int loadStep;
	public static BitmapFont titleFont;
	public static int loadStage;
	public static int menuHeight;
	public static int menuY;
	public static int overlayY;
	public static int unlockLevel;
	public static final int[] CREDIT_ENTRIES;
	public static byte[] levelUnlocked;
	public static int totalScore;
	/**
	 * Per-level cleared flags, 1 meaning cleared; action 2 scans the first 56 entries.
	 */
	public static byte[] levelCleared;
	public static int highestLevel;
	public static int levelIndex;
	public static boolean gameActive;
	public static int chapter;
	public static boolean showingEnding;
	public static boolean tutorialSeen;
	public static int challengeChapter;
	public static int selectedChapter;
	public static int chapterValue;
	public static int backgroundIndex;
	/**
	 * Y for the next caption; 0 means drawCaption computes its default position, and drawCaption
	 * resets it to 0 after each draw.
	 */
	public static int captionY;
	public static boolean loading;
	public static int bonusCount;
	public static int moveCount;
	public static boolean messageVisible;
	public static int boardWidth;
	public static int boardHeight;
	public static int endingStep;
	public static int[] boardCells;
	/**
	 * Per-cell state for an 8 by 8 board, so 64 entries; restart actions set every cell to 2.
	 */
	public static int[] cellStates;
	public static int backgroundColor;
	public static int puzzleType;
	public static int pieceCount;
	public static int blinkTimer;
	public static int bestMoves;
	public static int fadeAlpha;
	public static int gameMode;
	public static int levelScore;
	public static int levelBonus;
	public static String statusText;
	public static int difficulty;
	public static Animator[] animators;
	public static boolean challengeMode;
	public static int controlScheme;
	public static int bestLevelScore;
	public static boolean levelSolved;
	public static boolean newGameChosen;
	public static BitmapFont[] loadedImages;
	public static boolean musicEnabled;
	public static boolean effectsEnabled;
	public static int keyState;
	public static boolean resumeAvailable;
	public static final int HELP_PAGE_COUNT;
	public static int comboCount;
	public static int screenDirty;
	public static int menuDirty;
	public static BitmapFont textFont;
	public static BitmapFont[] sprites;
	public static boolean titleTimeout;
	public static int idleTicks;

	/**
	 * Draws one menu item: its background frame, its label in the right palette, and the optional
	 * hint arrow. It saves the font palette and restores it on exit so callers' colours are
	 * unaffected.
	 */
	private static void drawMenuItem(Graphics graphics, boolean centered, int y, int itemId, BitmapFont font) {
		String label = getItemLabel(itemId & 0xffff);
		int savedSpritePalette = sprites[9].palette;
		int savedFontPalette = font.palette;
		font.setPalette(0);
		if (label.equals(getString(72)) || label.equals(getString(75))) {
			font.setPalette(3);
		}
		// item background, blinking while the selection is confirmed
		if (selectDelay != 0) {
			sprites[9].drawFrame(graphics, frameCount % 2 == 0 ? 0 : 3, 88, y + 6, 0, 0, 0);
		} else if (itemId != 72 && itemId != 75) {
			sprites[9].drawFrame(graphics, 0, 88, y + 6, 0, 0, 0);
		} else {
			sprites[9].drawFrame(graphics, 6, 88, y + 6, 0, 0, 0);
		}
		// Once level 0 is cleared and no new game has been chosen, item 1 shows string 70 instead
		// of its own label.
		if (!newGameChosen && label.equals(getString(1)) && levelCleared[0] == 1) {
			label = getString(70);
		}
		if (!dialogDone && Dialog.isEnabled() && currentMenu == mainMenu
				&& (label.equals(getString(72)) || label.equals(getString(73)) || label.equals(getString(74)) || label.equals(getString(75)))) {
			font.setPalette(0);
			font.drawString(graphics, label, textX, y, centered ? 17 : 17);
		} else {
			if (itemId != 72 && itemId != 75) {
				font.setPalette(3);
			} else {
				font.setPalette(0);
			}
			font.drawString(graphics, label, textX, y, centered ? 17 : 17);
		}
		// The hint shows for frames whose count modulo 10 is 6 to 9, four of every ten. It is
		// centred on the width of string 72, which measure leaves in BitmapFont.textWidth, offset
		// by half the cursor width.
		if (!dialogDone && Dialog.isEnabled() && hintY != -1 && currentMenu == mainMenu && frameCount % 10 > 5) {
			label = getString(72);
			font.measure(label);
			sprites[12].drawFrame(graphics, 19, textX + (BitmapFont.textWidth >> 1) - (cursorWidth >> 1) + 15, hintY, 0, 0, 0);
		}
		// The sprite palette is restored only for these labels; the font palette is always
		// restored below.
		if (label.equals(getString(72)) || label.equals(getString(73)) || label.equals(getString(74))) {
			sprites[9].setPalette(savedSpritePalette);
		}
		font.setPalette(savedFontPalette);
	}

	/**
	 * Draws only the highlighted item plus the scroll arrows, so the rest of the menu is expected
	 * to be drawn elsewhere.
	 */
	private static void drawMenuList(Graphics graphics, boolean centered, BitmapFont font) {
		if (selectableCount <= 0) {
			return;
		}
		// hidden items (0x20000) take no row
		int row = itemCursor;
		for (int index = firstItem; index < itemCursor; index++) {
			if ((currentMenu[index] & 0x20000) != 0) {
				row--;
			}
		}
		int line = row - (firstItem - 1);
		int itemId = currentMenu[itemCursor];
		int extraOffset = 0;
		int lineCount;
		int y;
		// Binary & binds looser than +, so the per-line height is (lineSpacing + lineHeights[0])
		// masked to 0..255. An item spanning extra wrapped lines is centred over them; otherwise
		// the y offset comes from the lines above it only.
		if ((lineCount = itemLineOffsets[line] - itemLineOffsets[line - 1]) > 0) {
			y = menuTop + line * 20 + itemLineOffsets[line - 1] * (font.lineSpacing + font.lineHeights[0] & 0xff) + lineCount * (font.lineSpacing + font.lineHeights[0] & 0xff) / 2;
		} else {
			y = menuTop + line * 20 + itemLineOffsets[line] * (font.lineSpacing + font.lineHeights[0] & 0xff);
		}
		// Rows are 20 pixels apart and y is the bottom edge, so the item is drawn one row height
		// higher.
		int itemY = y - 20;
		// scroll arrows
		if (itemCount > visibleItems) {
			// A scroll move plays a single four-frame arrow animation, then reverts to both arrows
			// looping on frameCount.
			if (arrowAnim != -1) {
				if (arrowAnim == 2) {
					sprites[11].drawAnimationFrame(graphics, arrowAnim, arrowFrame % 4, 88, menuY + 11, 0, 0, 0);
					arrowFrame++;
					if (arrowFrame >= 4) {
						arrowAnim = -1;
					}
				} else if (arrowAnim == 3) {
					sprites[11].drawAnimationFrame(graphics, arrowAnim, arrowFrame % 4, 88, menuY + menuHeight - 15, 0, 0, 0);
					arrowFrame++;
					if (arrowFrame >= 4) {
						arrowAnim = -1;
					}
				}
			} else {
				sprites[11].drawAnimationFrame(graphics, 0, frameCount % 4, 88, menuY + 11, 0, 0, 0);
				sprites[11].drawAnimationFrame(graphics, 1, frameCount % 4, 88, menuY + menuHeight - 15, 0, 0, 0);
			}
		}
		drawMenuItem(graphics, centered, itemY, itemId, font);
		// On the title menu a disabled item also shows string 202 wrapped to 150 pixels, with the
		// font's spacing and palette restored afterwards.
		if (currentMenu == titleMenu && (itemId & 0x10000) != 0) {
			String hint = getString(202);
			int savedSpacing = textFont.lineSpacing;
			textFont.lineSpacing = 1;
			textFont.wrap(hint, 150);
			int savedPalette = textFont.palette;
			textFont.setPalette(1);
			textFont.drawWrapped(graphics, hint, BitmapFont.lineBreaks, 88, 180, 0, -1, 33);
			textFont.setPalette(savedPalette);
			textFont.lineSpacing = savedSpacing;
		}
	}

	// toggles and cycling options show the text that follows their base id
	private static String getItemLabel(int itemId) {
		if (itemId == 26) {
			return getString(musicEnabled ? itemId : itemId + 1);
		}
		if (itemId == 28) {
			return getString(effectsEnabled ? itemId : itemId + 1);
		}
		if (itemId == 30) {
			return getString(itemId + difficulty);
		}
		if (itemId == 397) {
			return getString(itemId + controlScheme);
		}
		return getString(itemId);
	}

	private static void updateSoftkeys() {
		// The softkeys come from the last two array entries. On a disabled item, action 65, which
		// selects the current item, is replaced by 71, which handleMenuInput treats as no action.
		leftSoftkey = currentMenu[currentMenu.length - 2];
		rightSoftkey = currentMenu[currentMenu.length - 1];
		if ((currentMenu[itemCursor] & 0x10000) != 0) {
			if (leftSoftkey == 65) {
				leftSoftkey = 71;
			}
			if (rightSoftkey == 65) {
				rightSoftkey = 71;
			}
			refreshSoftkeys();
		}
		drawSoftkeys(screenGraphics, leftSoftkey, rightSoftkey);
	}

	// keeps the cursor roughly centred in the visible part of the menu
	private static void updateScroll() {
		int half = visibleItems / 2;
		if (itemCount > visibleItems) {
			int shown = 1;
			int index;
			for (index = itemCursor - 1; index > 0 && shown - 1 < half; index--) {
				if ((currentMenu[index] & 0x20000) == 0) {
					shown++;
				}
			}
			int first = index + 1;
			for (int next = itemCursor + 1; next <= currentMenu.length - 3 && shown < visibleItems; next++) {
				if ((currentMenu[next] & 0x20000) == 0) {
					shown++;
				}
			}
			for (; shown < visibleItems && first > 1; first--) {
				if ((currentMenu[first - 1] & 0x20000) == 0) {
					shown++;
				}
			}
			if (first != firstItem) {
				firstItem = first;
				menuDirty = 1;
				return;
			}
		} else {
			firstItem = 1;
		}
	}

	private static void handleMenuInput() {
		// The action runs on the tick the countdown reaches zero, with the cursor still on the
		// chosen item.
		if (selectDelay > 0) {
			selectDelay--;
			if (selectDelay == 0) {
				runMenuAction(currentMenu[itemCursor]);
			}
			return;
		}
		// An idle timeout on the title menu forces a full redraw and resets the cursor to the
		// first item.
		if (titleTimeout && currentMenu == titleMenu) {
			fadeAlpha = 255;
			menuDirty = -1;
			screenDirty = -1;
			setMenuAt(titleMenu, 1);
			idleTicks = 0;
			return;
		}
		if (selectableCount > 0) {
			int previousCursor = itemCursor;
			// Moves the cursor back one entry at a time, wrapping from below 1 to the last item,
			// until it lands on an entry with none of the 0xb0000 flags.
			if ((keyState & 0x404) != 0) {
				playSound(2, 1, 4);
				do {
					if (currentMenu == inGameMenu && currentMenu == creditsMenu) {
						if (levelIndex == 55 && challengeMode && currentMenu != bonusMenu) {
							itemCursor -= 2;
						} else if (canSkipLevel()) {
							itemCursor--;
						} else if (!replayMode && currentMenu == resultMenu && levelSolved) {
							itemCursor -= 2;
						} else {
							itemCursor--;
						}
					} else {
						itemCursor--;
					}
					if (itemCursor <= 0) {
						itemCursor = currentMenu.length - 3;
					}
				} while ((currentMenu[itemCursor] & 0xb0000) != 0);
				arrowAnim = 2;
				arrowFrame = 0;
				updateScroll();
			} else if ((keyState & 0x900) != 0) {
				playSound(2, 1, 4);
				do {
					if (currentMenu == inGameMenu && currentMenu == creditsMenu) {
						if (levelIndex == 55 && challengeMode && currentMenu != bonusMenu) {
							itemCursor += 2;
						} else if (canSkipLevel()) {
							itemCursor++;
						} else if (!replayMode && currentMenu == resultMenu && levelSolved) {
							itemCursor += 2;
						} else {
							itemCursor++;
						}
					} else {
						itemCursor++;
					}
					if (itemCursor > currentMenu.length - 3) {
						itemCursor = 1;
					}
				} while ((currentMenu[itemCursor] & 0xb0000) != 0);
				arrowAnim = 3;
				arrowFrame = 0;
				updateScroll();
			}
			if (previousCursor != itemCursor) {
				updateSoftkeys();
			}
		}
		// On the confirm menu, confirming pops two screens and restarts the level.
		if (currentMenu == confirmMenu) {
			if ((keyState & 0x4020) != 0) {
				popScreen();
				popScreen();
				screenDirty = -1;
				restartLevel(0);
				return;
			}
		} else if (currentMenu == introMenu) {
			if ((keyState & 0x4020) != 0) {
				setMenu(mainMenu);
				return;
			}
		} else if (currentMenu != messageMenu) {
			// Softkeys take precedence over the confirm key. Confirm on an enabled item plays
			// feedback and starts the five-tick delay instead of acting at once.
			if ((keyState & 0x8000) != 0) {
				if (leftSoftkey != 71) {
					runMenuAction(leftSoftkey);
					return;
				}
			} else if ((keyState & 0x10000) != 0) {
				if (rightSoftkey != 71) {
					runMenuAction(rightSoftkey);
					return;
				}
			} else if ((keyState & 0x4020) != 0 && (currentMenu[itemCursor] & 0x10000) == 0 && selectableCount > 0) {
				playSelectFeedback(currentMenu[itemCursor] & 0xffff);
				selectDelay = 5;
				return;
			}
		} else if (keyState != 0) {
			runMenuAction(currentMenu[itemCursor]);
		}
	}

	/**
	 * Items 65, 26, 60 and 61 give no sound here; item 28 plays the sound but not effect 30.
	 */
	private static void playSelectFeedback(int itemId) {
		if (itemId != 65 && itemId != 26 && itemId != 60 && itemId != 61) {
			playSound(17, 1, 4);
			if (itemId != 28) {
				playEffect(30);
			}
			return;
		}
	}

	/**
	 * Dispatches a menu or softkey action by its low 16 bits. Cases that return have fully
	 * switched screen or state; the few that break fall to the end with no further work.
	 */
	private static void runMenuAction(int action) {
		linkOpened = false;
		// disabled item
		if ((action & 0x10000) != 0) {
			return;
		}
		int id;
		switch (id = action & 0xffff) {
		case 0:
		case 68:
			prepareGame();
			setMenu(inGameMenu);
			inGame = true;
			itemCursor = 2;
			return;
		case 1:
		{
			playMode = 1;
			gameActive = true;
			resetKeys(true);
			loading = true;
			unloadMenu();
			menuDirty = -1;
			screenDirty = -1;
			backgroundIndex = randomInt(8);
			loadStep = 0;
			if (selectedChapter > chapter) {
				chapter = selectedChapter;
			} else {
				chapter = loadChapter();
				selectedChapter = chapter;
			}
			// levelIndex becomes the count of consecutively cleared levels from 0. For example,
			// levels 0 to 6 cleared and 7 not gives levelIndex 7, the first level of the second
			// seven-level chapter, so the intro state 21 starts.
			int cleared = 0;
			for (int level = 0; level < levelCleared.length && levelCleared[level] == 1; level++) {
				cleared++;
			}
			levelIndex = cleared;
			// first level of each chapter starts with the intro
			if (levelIndex == 1 && !tutorialSeen && !continuing || levelIndex == 7 || levelIndex == 14 || levelIndex == 21 || levelIndex == 28 || levelIndex == 35 || levelIndex == 42
					|| levelIndex == 49) {
				prepareLevel(0);
				setState(21);
				introTimer = 0;
				introStep = 0;
			} else {
				prepareLevel(0);
				setState(41);
			}
			stopMusic();
			return;
		}
		case 2:
			continuing = true;
			gameActive = true;
			playMode = 1;
			resetKeys(true);
			// Any cleared level offers the continue menu; with none, the action becomes a new game
			// through action 48.
			for (int level = 0; level < 56; level++) {
				if (levelCleared[level] == 1) {
					hasProgress = true;
					break;
				}
			}
			if (hasProgress) {
				setMenu(continueMenu);
				hasProgress = false;
				return;
			}
			runMenuAction(48);
			return;
		case 3:
			gameActive = false;
			setState(2);
			setMenu(titleMenu);
			return;
		case 5:
			setMenu(optionsMenu);
			return;
		case 6:
			setMenu(soundMenu);
			return;
		case 7:
			showTextPage(3, 0, 7);
			return;
		case 8:
			Scores.load();
			setMenu(highScoreMenu);
			itemCursor = 2;
			return;
		case 9:
			showingEnding = false;
			gameActive = false;
			totalScore += levelScore;
			if (levelScore > bestLevelScore) {
				bestLevelScore = levelScore;
			}
			inGame = false;
			setState(4);
			setMenuVisible(false);
			resetKeys(true);
			return;
		case 10:
			showTextPage(1, 3, 10);
			return;
		case 11:
			showTextPage(6, 15, 132);
			return;
		case 12:
			showTextPage(2, 19, 12);
			loadStage = 0;
			// Preloading runs synchronously, calling the step until loadStage reaches 4, before
			// the page is used.
			do {
				preloadInstructions();
			} while (loadStage < 4);
			return;
		case 23:
			loadStage = 0;
			do {
				preloadHelp();
			} while (loadStage < 4);
			showTextPage(7, HELP_PAGE_COUNT, 23);
			return;
		case 25:
			setMenu(aboutMenu);
			itemCursor = 2;
			return;
		case 26:
			musicEnabled = !musicEnabled;
			if (musicEnabled && currentMenu == soundMenu) {
				playMusic(3, 3);
			} else if (musicEnabled && currentMenu == settingsMenu) {
				playEffect(2);
			} else {
				stopMusic();
			}
			menuState = 0;
			return;
		case 28:
			if (effectsEnabled) {
				effectsEnabled = false;
			} else {
				effectsEnabled = true;
			}
			if (effectsEnabled) {
				playEffect(30);
			}
			menuState = 0;
			return;
		case 30:
			difficulty = (difficulty + 1) % 3;
			menuState = 0;
			return;
		case 33:
			loadStage = 0;
			do {
				preloadCredits();
			} while (loadStage < 4);
			showTextPage(0, CREDIT_ENTRIES.length / 2, 33);
			return;
		case 34:
			setMenu(helpMenu);
			return;
		case 35:
			restartLevel(0);
			popScreen();
			screenDirty = -1;
			menuDirty = -1;
			// Marks all 64 board cells with state 2 before the board is rebuilt.
			for (int cell = 0; cell < 64; cell++) {
				cellStates[cell] = 2;
			}
			if (getState() == 22) {
				if (resumeAvailable) {
					resumeGame(1);
				} else {
					selectedChapter = loadChapter();
					chapter = selectedChapter;
				}
			} else if (puzzleType == 7) {
				// clear the pieces in pairs mirrored around the board centre
				for (int piece = 2; piece < pieceCount + 1; piece++) {
					int slot;
					if ((slot = piece - 2) >= 0) {
						int column = slot % boardWidth;
						int row = slot / boardWidth;
						int cell = column + row * 8;
						int mirrored;
						if ((mirrored = boardWidth - column - 1 + (boardHeight - row - 1) * 8) < cell) {
							return;
						}
						boardCells[cell] = -1;
						boardCells[mirrored] = -1;
					}
				}
			}
			if (replayMode) {
				replayMode = false;
				return;
			}
			break;
		case 36:
			setMenu(creditsMenu);
			itemCursor = 2;
			return;
		case 37:
			setMenu(instructionsMenu);
			itemCursor = 2;
			return;
		case 39:
			if (challengeMode) {
				selectedChapter = challengeChapter;
				chapter = challengeChapter;
			} else {
				chapter = selectedChapter;
			}
			if (gameMode == 7) {
				totalScore += levelScore;
				if (levelScore > bestLevelScore) {
					bestLevelScore = levelScore;
				}
				resetKeys(true);
			}
			// Sets the finished flag without changing menus here.
			finished = true;
			return;
		case 40:
		case 64:
			if (currentMenu == soundMenu) {
				resetKeys(true);
			}
			restartLevel(2);
			popScreen();
			screenDirty = -1;
			menuDirty = -1;
			for (int cell = 0; cell < 64; cell++) {
				cellStates[cell] = 2;
			}
			if (currentMenu == mainMenu) {
				menuState = -1;
			}
			if (puzzleType == 7) {
				for (int piece = 2; piece < pieceCount + 1; piece++) {
					int slot;
					if ((slot = piece - 2) >= 0) {
						int column = slot % boardWidth;
						int row = slot / boardWidth;
						int cell = column + row * 8;
						int mirrored;
						if ((mirrored = boardWidth - column - 1 + (boardHeight - row - 1) * 8) < cell) {
							return;
						}
						boardCells[cell] = -1;
						boardCells[mirrored] = -1;
					}
				}
			}
			if (replayMode) {
				replayMode = false;
				return;
			}
			break;
		case 42:
			closeSession();
			resetKeys(true);
			hasProgress = false;
			setMenu(confirmMenu);
			return;
		case 43:
			popScreen();
			screenDirty = -1;
			restartLevel(0);
			return;
		case 45:
			if (challengeMode) {
				selectedChapter = challengeChapter;
				chapter = challengeChapter;
			} else {
				chapter = selectedChapter;
			}
			endLevel();
			clearBoard();
			releaseGame();
			setState(2);
			gameMode = 0;
			challengeMode = false;
			showingEnding = false;
			setMenu(mainMenu);
			return;
		case 46:
			if (challengeMode && currentMenu == resultMenu) {
				// In challenge mode on the result menu this unwinds the whole screen stack and
				// reopens the result menu; otherwise a message menu is dismissed and the stack
				// emptied before falling into action 55.
				while (stackDepth >= 1) {
					popScreen();
				}
				setMenu(resultMenu);
				return;
			}
			if (currentMenu == messageMenu) {
				messageVisible = false;
				resetKeys(true);
				clearEffects();
				while (stackDepth >= 1) {
					popScreen();
				}
			}
			// falls through
		case 55:
			if (challengeMode && currentMenu == resultMenu) {
				resetKeys(true);
				while (stackDepth >= 1) {
					popScreen();
				}
				setMenu(resultMenu);
				return;
			}
			popScreen();
			screenDirty = -1;
			restartLevel(0);
			return;
		case 48:
			loadStep = 0;
			resetProgress();
			loading = true;
			startLoading(15);
			menuDirty = -1;
			screenDirty = -1;
			// With no recorded progress, highestLevel becomes 4 and level 0 is unlocked. The
			// chapter is (highestLevel - 1) / 7, so 4 gives chapter 0 and 15 gives chapter 2.
			if (highestLevel <= 0) {
				highestLevel = 4;
				levelUnlocked[0] = 1;
			}
			selectedChapter = (highestLevel - 1) / 7;
			chapter = selectedChapter;
			chapterValue = CHAPTER_VALUES[chapter];
			prepareLevel(0);
			setState(21);
			stopMusic();
			return;
		case 49:
			popScreen();
			return;
		case 51:
			finishLevel();
			if (gameMode == 7) {
				totalScore += levelScore;
				if (levelScore > bestLevelScore) {
					bestLevelScore = levelScore;
				}
			}
			resetKeys(true);
			clearEffects();
			while (stackDepth >= 1) {
				popScreen();
			}
			break;
		case 52:
			clearEffects();
			popScreen();
			return;
		case 54:
			// Outside an active game in challenge mode, scores are cleared and state 4 begins;
			// otherwise the level resets and two screens are popped.
			if (!gameActive && challengeMode && !replayMode) {
				resetKeys(true);
				levelScore = 0;
				levelBonus = 0;
				resetScore();
				setState(4);
				screenDirty = -1;
				menuDirty = -1;
				resetLevel();
				return;
			}
			resetLevel();
			popScreen();
			popScreen();
			if (replayMode) {
				replayMode = false;
				return;
			}
			break;
		case 57:
			showingEnding = false;
			comboCount = 0;
			resetKeys(true);
			popScreen();
			levelScore = 0;
			levelBonus = 0;
			resetScore();
			setState(4);
			screenDirty = -1;
			menuDirty = -1;
			resetLevel();
			// In game mode 0 the restart also shows notice 14.
			if (gameMode == 0) {
				showNotice(14);
				return;
			}
			break;
		case 58:
			inGame = true;
			finishLevel();
			// Leaving from the level-end menu outside challenge mode returns to the main menu;
			// game mode 7 starts the ending sequence instead.
			if (currentMenu == levelEndMenu && !challengeMode) {
				menuDirty = -1;
				endLevel();
				setState(2);
				setMenu(mainMenu);
				if (currentMenu == messageMenu) {
					textFont.setPalette(0);
					messageVisible = false;
					if (Dialog.isEnabled()) {
						releaseGame();
						clearEffects();
						while (stackDepth >= 1) {
							popScreen();
						}
						if (loadedImages != null) {
							loadedImages[2] = null;
						}
						setState(10);
						stopMusic();
						dialogDone = true;
						resetKeys(true);
						String message;
						Dialog.show(message = getString(382), 0);
						return;
					}
					break;
				}
				if (gameMode == 7) {
					inGame = false;
					showingEnding = true;
					setState(4);
					startEnding();
					resetKeys(true);
					System.out.println("((((((((((((((())))))))))))))) ENDING MODE_ENDLESS");
					return;
				}
				if (currentMenu == inGameMenu) {
					// Runs both animators to completion so no animation is left midway.
					for (int index = 0; index < 2; index++) {
						while (!animators[index].isFinished()) {
							animators[index].step();
						}
					}
				}
				resetKeys(true);
				clearEffects();
				while (stackDepth >= 1) {
					popScreen();
				}
				break;
			}
			// The remaining path loads through state 23, assigning currentMenu directly rather
			// than through setMenu.
			loading = true;
			endLevel();
			startLoading(2);
			menuDirty = -1;
			screenDirty = -1;
			setState(23);
			loadStep = 0;
			currentMenu = mainMenu;
			return;
		case 60:
			musicEnabled = true;
			setState(2);
			stopMusic();
			playSound(3, 3, 3);
			setMenu(introMenu);
			return;
		case 61:
			musicEnabled = false;
			setState(2);
			setMenu(introMenu);
			return;
		case 65:
			if (selectableCount > 0) {
				playSelectFeedback(currentMenu[itemCursor] & 0xffff);
				selectDelay = 5;
				return;
			}
			break;
		case 72:
		case 73:
		case 74:
		case 75:
		{
			releaseGame();
			unloadMenu();
			if (loadedImages != null) {
				loadedImages[2] = null;
			}
			setState(10);
			stopMusic();
			// Only id 72 marks the dialog as done, which stops the main-menu hint. Ids 73 and 74
			// only release resources and enter state 10.
			if (id == 72) {
				dialogDone = true;
			}
			resetKeys(true);
			String countText = getString(376);
			int attempt = 0;
			int parsedCount;
			// Integer.parseInt throws NumberFormatException if string 376 is not a decimal
			// integer.
			if ((parsedCount = Integer.parseInt(countText)) >= 0) {
				String message = getString(382);
				if (id == 72) {
					Dialog.show(message, 0);
					dialogOpened = true;
					return;
				}
				if (id == 75) {
					Dialog.open();
					linkOpened = true;
					return;
				}
			}
			break;
		}
		case 387:
			loading = true;
			unloadMenu();
			menuDirty = -1;
			screenDirty = -1;
			setState(23);
			loadStep = 0;
			return;
		case 395:
			setMenu(settingsMenu);
			return;
		case 397:
			controlScheme = (controlScheme + 1) % 2;
			menuState = 0;
			return;
		case 405:
			// the last level of a chapter loads the next chapter
			if (levelIndex != 6 && levelIndex != 13 && levelIndex != 20 && levelIndex != 27 && levelIndex != 34 && levelIndex != 41 && levelIndex != 48 && levelIndex != 55) {
				if (!replayMode && currentMenu == resultMenu && !levelSolved || canSkipLevel()) {
					levelIndex++;
					saveUnlocks();
				}
				break;
			}
			loading = true;
			startLoading(2);
			menuDirty = -1;
			screenDirty = -1;
			setState(23);
			loadStep = 0;
			return;
		default:
			break;
		}
	}

	private static void drawCaption(Graphics graphics, BitmapFont font, String text, int palette) {
		// blinking caption
		if (frameCount % 8 < 6) {
			int yOffset = -10;
			if (getState() == 4 && (puzzleType == 45 || puzzleType == 46)) {
				yOffset = 3;
			} else if (getState() == 2 && currentMenu == messageMenu) {
				yOffset = 15;
			}
			// Puzzle type 8 overrides the state-based offset, and the intro menu overrides
			// everything with 1.
			if (puzzleType == 8) {
				yOffset = -10;
			}
			short[] lines = font.wrap(text, 176);
			int savedPalette = 0;
			if (palette > -1) {
				savedPalette = font.palette;
				font.setPalette(palette);
			}
			if (currentMenu == introMenu) {
				yOffset = 1;
			}
			// Default position when no caller set captionY: e.g. menuY 40, menuHeight 100 and
			// yOffset -10 give 40 + 100 + 7 + 10 = 157.
			if (captionY == 0) {
				captionY = menuY + menuHeight + 24 - 17 - yOffset;
			}
			font.drawWrapped(graphics, text, lines, 88, captionY, 0, -1, 33);
			captionY = 0;
			if (palette > -1) {
				font.setPalette(savedPalette);
			}
		}
	}
}
