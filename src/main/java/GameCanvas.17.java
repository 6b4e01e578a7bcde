/*
 * Runs several screens of a grid tile game on an MIDP Canvas, and keeps all of their state in
 * static fields that every method reads and writes. In the pair round, initLevel picks the first
 * unfinished slot in boardSaved, sizes the board, deals matching pairs into cellHasItem and
 * shuffles them. updateBoard2 then moves the round along a per-frame timeline counted by
 * stateTicks. loadLevel2 builds a board from a library entry instead. The paint methods rebuild
 * buffered content when drawFlagB is nonzero and redraw to the screen when drawDirty is nonzero.
 * The page helpers set up and size a wrapped-text panel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Pixel pitch between cells: a cell at column 3 and row 2 gets offsets 63 and 42.
	 */
	private static final int TILE_SIZE = 21;

	/**
	 * Added to both coordinates when an item sprite is drawn over a cell; the cell's own frame is
	 * drawn at the raw offset.
	 */
	private static final int CELL_INSET = 10;

	public static final int[] palette;

	public static final boolean[] spriteFlags;

	public static final int[] TILE_Y;

	public static Image backgroundImage;

	public static Graphics screenGraphics;

	public static int hintCount2;

	public static int[] hiScores;

	public static int[] helpMenu;

	public static int[] cellValue;

	public static int[] cellPieces;

	public static int[] cellCols;

	public static int[] cellMarks;

	public static int[] rowOffsets;

	public static int[] cellXs;

	public static int[] cellFlags3;

	public static int[] cellDepth;

	public static int[] cellMarks2;

	public static int[] animFrames;

	public static int gameMode;

	public static short fontSize;

	public static int frameCounter;

	public static int cursorRow;

	public static BitmapFont currentScreen;

	public static int flagBits;

	public static int confirmStep;

	public static int baseY;

	public static int pendingAction;

	public static int cursorX4;

	public static int coinCount;

	public static int bestScore;

	public static byte[] angleLut;

	public static int levelIndex2;

	public static boolean flipBoard;

	public static boolean completed;

	public static int distanceTravelled;

	public static boolean pendingRefresh;

	public static int backgroundColor;

	public static int pageIndex;

	public static boolean dirtyMenu;

	public static byte difficulty2;

	public static int boardBottom;

	public static int pendingMenuItem;

	public static int cursorFrame;

	public static int boardWidth;

	public static int boardHeight;

	public static int cellsWide;

	public static int boardOffsetX;

	public static int boardOffsetY;

	public static int boardStride;

	public static int animationTicks;

	public static int comboMeter;

	public static int dirtyX;

	public static int dirtyY;

	public static int animTimer;

	public static int lastTick;

	/**
	 * 64 entries on an 8-wide grid, indexed col + row * 8. initLevel fills every cell with 25,
	 * loadLevel2 fills cells outside the board with 26, and updateBoard2 sets bit 32768 on matched
	 * cells.
	 */
	public static int[] boardTiles;

	/**
	 * Values dealt by initLevel. They are copied into boardTiles only when a cell is picked, at
	 * stateTicks 2.
	 */
	public static int[] cellHasItem;

	public static int[] cellDelays;

	public static int moveCount2;

	public static int[] cellDrawType;

	public static int[] cellDirty;

	public static int[] cellOffsetX;

	public static int[] cellOffsetY;

	public static int[] targetX;

	public static int[] targetY;

	public static int cursorCol;

	public static int cursorRow2;

	public static int drawCount;

	public static int blinkTimer2;

	public static int boardOriginX;

	public static int boardOriginY;

	public static int colorCount;

	public static int boardMode;

	public static int stateTicks;

	public static int gameMode2;

	/**
	 * Grid index of the first picked cell, or -1 when no cell is picked.
	 */
	public static int breakCount;

	/**
	 * Grid index of the second picked cell, or -1 when no cell is picked.
	 */
	public static int fadeLevel;

	public static int levelNumber;

	public static int currentScore;

	public static int dialogId;

	public static String titleText;

	public static boolean allFilled;

	public static boolean boardSolved;

	public static int animStep2;

	public static int blinkTimer;

	public static int frameTick;

	/**
	 * Starts at 240 and drops by one every 12 frames. paintResult shows 240 - displayedBonus as
	 * the elapsed time.
	 */
	public static int displayedBonus;

	public static boolean canInput;

	public static int[] animFrames2;

	public static byte chainState;

	public static byte[] flagsE;

	public static int flagIndexE;

	public static byte[] historyF;

	/**
	 * Six category totals. paintRanking orders them through rankOrder and does not move the totals
	 * themselves.
	 */
	public static int[] categoryLimits;

	public static int hiScoreA;

	public static int groupEvents;

	public static int hiScoreC;

	public static int hiScoreD;

	public static int elapsedSec;

	public static boolean menuReturn;

	public static int lineIndex;

	public static int[] rankOrder;

	public static int textY;

	public static int rankCount;

	public static boolean boardReady;

	public static int bestPercent;

	/**
	 * Cells still unmatched: width * height at the start, minus 2 per match. Zero ends the round.
	 */
	public static int pendingCount;

	public static int countdown;

	/**
	 * Counts every press made while both cells are picked, so it counts attempts. It is the
	 * divisor of the percentage.
	 */
	public static int matchedCount;

	public static BitmapFont activeMenu;

	/**
	 * One done flag per board slot from 0 to 14. initLevel plays the first slot whose flag is not
	 * 1.
	 */
	public static byte[] boardSaved;

	public static int currentLevel2;

	public static int menuMode2;

	public static int menuCursor2;

	public static int pageState;

	public static int exitMode;

	public static boolean hasPrompt;

	public static int effectValue;

	public static int pendingEvent;

	public static int scrollStart;

	public static String statusText;

	public static String countdownText;

	public static String footerLabel;

	public static String[] labelTexts;

	public static int menuIndex;

	public static int listOffset;

	public static int listOffsetCopy;

	public static boolean confirmOnExit;

	public static boolean listLoaded;

	public static int zoomSize;

	public static int zoomTarget;

	public static int panelOffsetX;

	public static int centerX;

	public static int panelX;

	public static int mode;

	/**
	 * Wrapped text from BitmapFont.wrapText. Its first element is read as the line count.
	 */
	public static short[] pageBuffer;

	public static int dialogType;

	public static String firstLine;

	public static String secondLine;

	public static String[] menuBackup;

	public static int menuOffset;

	public static int mainActorHeight;

	public static AnimatedSprite[] actors;

	public static boolean choiceMade;

	private static int iconIndex;

	/**
	 * Key bit mask. tickState and updateBoard2 both test the 0x4020 bits to trigger their main
	 * actions.
	 */
	public static int keyState;

	/**
	 * Filled by writeDigits and decoded as ISO-8859-1 for the score rows.
	 */
	public static byte[] digitBuffer;

	public static boolean isSaving;

	public static int pressCount;

	public static boolean bonusPending;

	/**
	 * Nonzero asks the next paint to redraw the background and caption to the screen. The paint
	 * methods reset it to 0.
	 */
	public static int drawDirty;

	/**
	 * Nonzero asks the next paint to rebuild the content buffered in screenGraphics. The paint
	 * methods reset it to 0.
	 */
	public static int drawFlagB;

	public static BitmapFont textFont;

	public static BitmapFont[] sprites2;

	public static BitmapFont cellImage;

	public static boolean buttonHeld;

	public static int buttonHoldTime;

	/**
	 * After a 0x4020 press, chooses where the game goes next: the awards screen (mode 21),
	 * resetSession, a menu, or enterState. The choice depends on gameMode2, flipBoard,
	 * pendingMenuItem and pendingAction. Presses are ignored for the first 10 ticks unless
	 * completed is set.
	 */
	private static void tickState() {
		// The switch to screen 1 does not return, so the rest of this tick still runs.
		if (angleLut[angleLut.length - 1] == 1) {
			setScreen((byte) 1);
		}

		stateTicks++;

		// Forces a full redraw on every tick of this state.
		drawDirty = -1;

		if (flipBoard && stateTicks == 1) {
			if (boardBottom > 0) {
				configureSound(12, 1, 1);
			}
		}

		// The limit is checked before hiScoreA is added, so the total can end up to one hiScoreA
		// above 20000. Each pendingRefresh adds it once only.
		if ((distanceTravelled <= 20000) && pendingRefresh) {
			distanceTravelled += hiScoreA;
			pendingRefresh = false;
		}

		if (gameMode2 == 7) {
			completed = true;
		}

		// Once completed is set, a press goes straight to the score screen with no 10-tick wait.
		if (((keyState & 0x4020) != 0) && completed) {
			dirtyMenu = true;
			beginScoreScreen(true);
			return;
		}

		if (stateTicks >= 10 && ((keyState & 0x4020) != 0) && ((gameMode2 == 8) || (gameMode2 == 4)) && canInput) {
			// Pending awards take priority. isSaving is set just before it is tested, so
			// advanceScroll always runs on this path.
			if (countPendingAwards() > 0) {
				bonusPending = true;
				isSaving = true;
				if (isSaving) {
					advanceScroll();
				}
				setScreenMode(21);
				return;
			}

			if (isSoundEnabled()) {
				bonusPending = true;
				isSaving = true;
				if (isSaving) {
					advanceScroll();
				}
				resetSession();
			} else {
				setScreen(2);
				setMenu(rowOffsets);
			}
		} else if (stateTicks >= 10 && ((keyState & 0x4020) != 0)) {
			releaseSound();
			computeColorCounts();

			// This path runs processPendingAction. A result of 0 or 64 goes on to awards or reset.
			// Any other value sets menuReturn so that the last branch opens mode 21 on the next
			// tick.
			if (!flipBoard) {
				drawDirty = -1;
				drawFlagB = -1;
				stateTicks = 0;
				processPendingAction();

				if ((pendingAction == 0) || (pendingAction == 64)) {
					if (countPendingAwards() > 0) {
						bonusPending = true;
						isSaving = true;
						setScreenMode(21);
						return;
					}
				} else {
					menuReturn = true;
					return;
				}

				if (isSoundEnabled()) {
					resetSession();
				} else {
					updateOnPause();
					return;
				}
			} else {
				if (pendingMenuItem == -1) {
					if (countPendingAwards() > 0) {
						setScreenMode(21);
						bonusPending = true;
						isSaving = true;
						return;
					}

					if (isSoundEnabled()) {
						resetSession();
					} else {
						updateOnPause();
						return;
					}
				} else {
					drawDirty = -1;
					drawFlagB = -1;
					stateTicks = 0;
					processPendingAction();

					// Sound id is 4 + iconIndex, except that iconIndex 7 uses 4 instead of 11.
					// This happens only when confirmStep is 0.
					if (pendingAction >= 65) {
						if (confirmStep == 0) {
							if (iconIndex == 7) {
								configureSound(4, 1, 2);
							} else {
								configureSound(4 + iconIndex, 1, 2);
							}

							enterState(1);
							return;
						}
					}
				}
			}
		} else if (menuReturn) {
			menuReturn = false;
			drawDirty = -1;
			drawFlagB = -1;
			stateTicks = 0;

			bonusPending = true;
			isSaving = true;
			setScreenMode(21);
			return;
		}
	}

	/**
	 * Works in two phases. The drawFlagB phase sorts the totals and writes the text into
	 * screenGraphics. The drawDirty phase copies the background to g and puts the category sprites
	 * above the numbers. The second phase reuses rankCount and textY from the last rebuild.
	 */
	private static void paintRanking(Graphics g) {
		int slotX;
		int value;

		if (drawFlagB != 0) {
			drawFlagB = 0;

			// Starts from the identity order, then bubble-sorts it from largest total to smallest.
			// Ties keep the lower index first because a swap needs a strict less-than.
			for (int i = 0; i < 6; i++) {
				rankOrder[i] = i;
			}

			// sort the categories by their totals, largest first
			boolean inOrder;
			do {
				inOrder = true;
				for (int i = 0; i < 5; i++) {
					if (categoryLimits[rankOrder[i]] < categoryLimits[rankOrder[i + 1]]) {
						inOrder = false;
						int tmp = rankOrder[i];
						rankOrder[i] = rankOrder[i + 1];
						rankOrder[i + 1] = tmp;
					}
				}
			} while (!inOrder);

			// Trailing zero totals are dropped. Totals 5,0,3,0,0,0 sort to 0,2,1,3,4,5, and only
			// two stay shown.
			rankCount = 6;
			while (rankCount > 0 && categoryLimits[rankOrder[rankCount - 1]] == 0) {
				rankCount--;
			}

			drawHeader();
			drawPanel(screenGraphics, 40, 124, true, textFont, "", true);
			textY = baseY + 6;
			lineIndex = 0;

			int textX = boardBottom > 0 ? 32 : 0;
			if (completed) {
				currentScore = pressCount;
			}

			// Both branches draw the same line. It is left out only when flipBoard is false and
			// gameMode2 is 4.
			if (flipBoard) {
				drawLabelRowAt(textX, textY + lineIndex * 14, 108,
								getLibraryString(429) + " " + formatNumber(currentScore));
				lineIndex++;
			} else if (gameMode2 != 4) {
				drawLabelRowAt(textX, textY + lineIndex * 14, 108,
								getLibraryString(429) + " " + formatNumber(currentScore));
				lineIndex++;
			}

			// Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT, so the label sits at x 10 and the
			// number ends at x 166.
			if (flipBoard) {
				textFont.drawString(screenGraphics, getLibraryString(109), 10, textY + lineIndex * 14, 20);
				textFont.drawString(screenGraphics, getLibraryString(429) + " " + formatNumber(coinCount),
								166, textY + lineIndex * 14, 24);
			} else {
				textFont.drawString(screenGraphics, getLibraryString(109), 10, textY + lineIndex * 14, 20);
				textFont.drawString(screenGraphics, getLibraryString(429) + " " + formatNumber(bestScore),
								166, textY + lineIndex * 14, 24);
			}
			lineIndex++;

			// Catches the checked encoding exception of the String constructor. If it is thrown,
			// the rows not yet drawn are skipped.
			try {
				drawRow(textY + lineIndex * 14, 107,
								new String(digitBuffer, 0, writeDigits(hiScoreA, 10, -1), "iso8859-1"));
				lineIndex++;

				drawRow(textY + lineIndex * 14, 110,
								new String(digitBuffer, 0, writeDigits(groupEvents, 10, -1), "iso8859-1"));
				lineIndex++;

				drawRow(textY + lineIndex * 14, 91,
								new String(digitBuffer, 0, writeDigits(hiScoreC, 10, -1), "iso8859-1"));
				lineIndex++;

				drawRow(textY + lineIndex * 14, 92,
								new String(digitBuffer, 0, writeDigits(hiScoreD, 10, -1), "iso8859-1"));
				lineIndex++;
			} catch (Exception ignored) {
			}

			for (int i = 0; i < rankCount; i++) {
				// Spreads the columns evenly over 176 pixels: with 3 categories they fall at x 44,
				// 88 and 132. Anchor 17 centres each number on its x.
				slotX = (i + 1) * 176 / (rankCount + 1);
				value = categoryLimits[rankOrder[i]];
				textFont.drawString(screenGraphics, Integer.toString(value), slotX, textY + 6 + 98 + 3, 17);
			}
		}

		if (drawDirty != 0) {
			drawDirty = 0;
			g.drawImage(backgroundImage, 0, 0, 0);
			drawCaption(g, textFont, getLibraryString(386), 1);

			for (int i = 0; i < rankCount; i++) {
				slotX = (i + 1) * 176 / (rankCount + 1);
				drawCellSprite(g, rankOrder[i], slotX, textY + 6 + 84 + 3, true);
			}
		}

		paintLevelPicker(g);
	}

	private static void drawTileHint() {
		getLibraryString(263);

		if ((historyF[cursorX4] == 1) || ((flagBits & 0x40) != 0)) {
			getLibraryString(264 + cursorX4);
		}
	}

	/**
	 * Plays the first flagsE slot whose flag is not 1. Slot 14 is cleared first and is reached
	 * only when slots 0 to 13 are all done. The board comes from that slot's entry in the /d7
	 * library.
	 */
	private static void loadLevel2() {
		flagIndexE = -1;
		if (flagsE[14] == 1) {
			flagsE[14] = 0;
		}
		do {
			flagIndexE++;
		} while (flagIndexE < 14 && flagsE[flagIndexE] == 1);

		openLibrary("/d7", true);
		byte[] levelData = readLibraryEntry(flagIndexE, false);
		closeLibrary();

		// The first two bytes give width and height, clamped to 7.
		boardWidth = levelData[0];
		boardHeight = levelData[1];
		if (boardWidth > 7) {
			boardWidth = 7;
		}
		if (boardHeight > 7) {
			boardHeight = 7;
		}
		colorCount = 6;

		int dataPos = 2;
		int cellIndex = 0;
		// Walks the full 8x8 grid row by row but takes a byte only for cells inside the board. A
		// 3x2 board reads 6 bytes after the header.
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				cellDelays[cellIndex] = 0;

				if ((col < boardWidth) && (row < boardHeight)) {
					boardTiles[cellIndex] = levelData[dataPos++] & 0xff;
					// A byte with both 0x40 and 0x80 set ends with only 0x1000. The 0x3f mask here
					// removes 0x80 before the second test.
					if ((boardTiles[cellIndex] & 0x40) != 0) {
						boardTiles[cellIndex] = (boardTiles[cellIndex] & 0x3f) | 0x1000;
					}
					if ((boardTiles[cellIndex] & 0x80) != 0) {
						boardTiles[cellIndex] = (boardTiles[cellIndex] & 0x3f) | 0x80;
					}
				} else {
					boardTiles[cellIndex] = 26;
				}

				// Start and target offsets are equal, so no cell starts out moving.
				cellOffsetX[cellIndex] = col * TILE_SIZE;
				cellOffsetY[cellIndex] = row * TILE_SIZE;
				targetX[cellIndex] = col * TILE_SIZE;
				targetY[cellIndex] = row * TILE_SIZE;
				cellDrawType[cellIndex] = boardTiles[cellIndex];
				cellDirty[cellIndex] = 2;
				cellIndex++;
			}
		}

		boardReady = true;
		boardSolved = false;
		animStep2 = 0;
		currentScore = 0;
		dialogId = 0;

		levelNumber = levelIndex2 % 7;

		// Width 7 gives boardOffsetY = 21*7 - 1 = 146, the last pixel offset the board covers.
		cellsWide = boardWidth;
		boardOffsetX = boardHeight;
		boardOffsetY = TILE_SIZE * cellsWide - 1;
		boardStride = TILE_SIZE * boardOffsetX - 1;
	}

	/**
	 * Draws the background straight to g, then the item sprites of up to two picked cells, then
	 * the actors. choiceMade stays true while pendingCount is above zero.
	 */
	private static void paintBoard2(Graphics g) {
		resetFrameFlags();
		g.drawImage(backgroundImage, 0, 0, 0);

		if (breakCount != -1) {
			drawCellSprite(g, boardTiles[breakCount], boardOriginX + cellOffsetX[breakCount] + CELL_INSET,
							boardOriginY + cellOffsetY[breakCount] + CELL_INSET, false);
		}
		if (fadeLevel != -1) {
			drawCellSprite(g, boardTiles[fadeLevel], boardOriginX + cellOffsetX[fadeLevel] + CELL_INSET,
							boardOriginY + cellOffsetY[fadeLevel] + CELL_INSET, false);
		}
		if (pendingCount == 0) {
			choiceMade = false;
		} else {
			choiceMade = true;
		}
		paintActors(g);
		drawFlagB = 0;
	}

	/**
	 * A new pick resets stateTicks to 0. At tick 2 the picked cells show their items, at tick 6
	 * they are compared, and at tick 10 a mismatch turns back or a cleared board ends the round.
	 * At tick 12 the round leaves for mode 6.
	 */
	private static void updateBoard2() {
		int gridIndex;

		if (!allFilled) {
			frameTick++;
			// Every 12 frames adds a second to elapsedSec and takes one from displayedBonus.
			if (frameTick >= 12) {
				frameTick = 0;
				elapsedSec++;
				displayedBonus--;
			}

			stateTicks++;
			processMatchQueue();

			if ((keyState & 0x4020) != 0) {
				// A cell can be picked only while a slot is free, only if it still holds 25, and
				// only if it is not already picked.
				if (breakCount == -1 || fadeLevel == -1) {
					gridIndex = cursorCol + cursorRow2 * 8;
					if ((boardTiles[gridIndex] == 25) && (gridIndex != breakCount) && (gridIndex != fadeLevel)) {
						startSound(0);
						stateTicks = 0;
						AnimatedSprite sprite;
						addActor(sprite = new AnimatedSprite(1, new int[] {
							3
						}, sprites2[30], boardOriginX + cellOffsetX[gridIndex],
										boardOriginY + cellOffsetY[gridIndex], null));

						if (breakCount == -1) {
							breakCount = gridIndex;
						} else {
							fadeLevel = gridIndex;
						}

						if (breakCount == fadeLevel) {
							breakCount = -1;
							fadeLevel = -1;
						}
					}
				}

				if (breakCount != -1 && fadeLevel != -1) {
					matchedCount++;
				}
			}

			// Ends the round at once. pendingCount 0 and stateTicks 10 make the tick-10 check
			// below set allFilled on this same frame.
			if (buttonHeld) {
				buttonHoldTime = 0;
				stateTicks = 10;
				pendingCount = 0;
				countdown = boardWidth * boardHeight;
				matchedCount = (boardWidth * boardHeight) / 2;
				boardSaved[currentLevel2] = 1;
			}
		} else {
			stateTicks++;
		}

		if (stateTicks == 2) {
			if (breakCount != -1) {
				boardTiles[breakCount] = cellHasItem[breakCount];
			}
			if (fadeLevel != -1) {
				boardTiles[fadeLevel] = cellHasItem[fadeLevel];
			}
		}

		// On a match, spawns sprites and marks both cells with bit 32768. It also stamps frame 9
		// onto screenGraphics and frees both slots. On a mismatch it only plays sound 29 and keeps
		// the pick until tick 10.
		if (stateTicks == 6 && breakCount != -1 && fadeLevel != -1) {
			if (cellHasItem[breakCount] == cellHasItem[fadeLevel]) {
				AnimatedSprite spriteA;
				addActor(spriteA = new AnimatedSprite(1, new int[] {
					0
				}, sprites2[32 + cellHasItem[breakCount]],
								boardOriginX + cellOffsetX[breakCount] + CELL_INSET,
								boardOriginY + cellOffsetY[breakCount] + CELL_INSET, null));

				AnimatedSprite overlayA;
				insertActor(overlayA = new AnimatedSprite(1, new int[] {
					0, cellHasItem[breakCount]
				}, cellImage, boardOriginX + cellOffsetX[breakCount] + CELL_INSET,
								boardOriginY + cellOffsetY[breakCount] + CELL_INSET, null), 1);

				AnimatedSprite spriteB;
				addActor(spriteB = new AnimatedSprite(1, new int[] {
					0
				}, sprites2[32 + cellHasItem[fadeLevel]],
								boardOriginX + cellOffsetX[fadeLevel] + CELL_INSET,
								boardOriginY + cellOffsetY[fadeLevel] + CELL_INSET, null));

				AnimatedSprite overlayB;
				addActor(overlayB = new AnimatedSprite(1, new int[] {
					0, cellHasItem[fadeLevel]
				}, cellImage, boardOriginX + cellOffsetX[fadeLevel] + CELL_INSET,
								boardOriginY + cellOffsetY[fadeLevel] + CELL_INSET, null));

				boardTiles[breakCount] = (boardTiles[breakCount] | 32768);
				boardTiles[fadeLevel] = (boardTiles[fadeLevel] | 32768);
				sprites2[30].drawTransformedFrame(screenGraphics, 9,
								boardOriginX + cellOffsetX[breakCount], boardOriginY + cellOffsetY[breakCount],
								0, 0, 0);
				sprites2[30].drawTransformedFrame(screenGraphics, 9,
								boardOriginX + cellOffsetX[fadeLevel], boardOriginY + cellOffsetY[fadeLevel],
								0, 0, 0);

				if (activeMenu != null) {
					// Turns the 8-wide grid index into a board-width index. Cell 10 on a 5-wide
					// board is 2 + 1 * 5 = 7.
					gridIndex = breakCount % 8 + (breakCount / 8) * boardWidth;
					activeMenu.drawFrame(screenGraphics, gridIndex, boardOriginX + cellOffsetX[breakCount],
									boardOriginY + cellOffsetY[breakCount], 0);
					gridIndex = fadeLevel % 8 + (fadeLevel / 8) * boardWidth;
					activeMenu.drawFrame(screenGraphics, gridIndex, boardOriginX + cellOffsetX[fadeLevel],
									boardOriginY + cellOffsetY[fadeLevel], 0);
				}

				pendingCount -= 2;
				countdown += 2;
				breakCount = -1;
				fadeLevel = -1;
			} else {
				startSound(29);
			}
		}

		if (stateTicks == 10) {
			if (pendingCount == 0) {
				allFilled = true;
				boardSaved[currentLevel2] = 1;
				int percent;
				if (matchedCount == 0) {
					percent = 0;
				} else {
					// Pairs * 100 / attempts: a 4x4 board has 8 pairs, and 10 attempts give 80.
					percent = ((boardWidth * boardHeight) / 2) * 100 / matchedCount;
				}

				if (!flipBoard) {
					if (percent > bestPercent) {
						bestPercent = percent;
					}
				}

				gridIndex = 0;
				return;
			}

			// Mismatched cells go back to 25 and get cellDrawType -1, which frees both slots.
			if (breakCount != -1 && fadeLevel != -1 && cellHasItem[breakCount] != cellHasItem[fadeLevel]) {
				boardTiles[breakCount] = 25;
				boardTiles[fadeLevel] = 25;
				cellDrawType[breakCount] = -1;
				cellDrawType[fadeLevel] = -1;
				breakCount = -1;
				fadeLevel = -1;
			}
		}

		// Once allFilled is set only stateTicks moves, so this runs two frames after the board is
		// cleared.
		if (pendingCount == 0 && stateTicks == 12) {
			if (activeMenu != null) {
				activeMenu = null;
				System.gc();
			}

			persistRecord(true);
			stateTicks = 0;
			blinkTimer = 0;
			clearActors();
			setScreenMode(6);
		}
	}

	/**
	 * Picks a slot the same way loadLevel2 does, then sizes the board from the table below. Every
	 * size in the table has an even cell count, so the pair dealing fills each cell.
	 */
	private static void initLevel() {
		drawFlagB = -1;
		resetInput(0);
		stateTicks = 0;
		setScreenMode(35);
		breakCount = -1;
		fadeLevel = -1;
		boardBottom = 0;
		displayedBonus = 240;
		clearActors();
		currentLevel2 = -1;
		if (boardSaved[14] == 1) {
			boardSaved[14] = 0;
		}
		do {
			currentLevel2++;
		} while (currentLevel2 < 14 && boardSaved[currentLevel2] == 1);
		levelNumber = currentLevel2;
		switch (currentLevel2) {
		case 0:
		case 1:
			boardWidth = 4;
			boardHeight = 4;
			colorCount = 3;
			break;
		case 2:
		case 3:
			boardWidth = 5;
			boardHeight = 4;
			colorCount = 3;
			break;
		case 4:
		case 5:
			boardWidth = 4;
			boardHeight = 5;
			colorCount = 3;
			break;
		case 6:
		case 7:
			boardWidth = 4;
			boardHeight = 6;
			colorCount = 3;
			break;
		case 8:
		case 9:
			boardWidth = 6;
			boardHeight = 4;
			colorCount = 4;
			break;
		case 10:
		case 11:
			boardWidth = 6;
			boardHeight = 6;
			colorCount = 4;
			break;
		case 12:
		case 13:
			boardWidth = 7;
			boardHeight = 6;
			colorCount = 4;
			break;
		case 14:
			boardWidth = 6;
			boardHeight = 7;
			colorCount = 5;
			break;
		}
		activeMenu = null;
		setCursor(0, 0);
		frameTick = 0;
		allFilled = false;
		matchedCount = 0;
		int total;
		pendingCount = total = boardWidth * boardHeight;
		countdown = 0;
		for (int idx = 0; idx < 64; idx++) {
			boardTiles[idx] = 25;
			cellHasItem[idx] = 0;
			cellOffsetX[idx] = TILE_SIZE * (idx % 8);
			cellOffsetY[idx] = TILE_SIZE * (idx / 8);
			targetX[idx] = cellOffsetX[idx];
			targetY[idx] = cellOffsetY[idx];
		}
		// place matching pairs in order, then shuffle them
		for (int idx = 0; idx < total; idx += 2) {
			// Pairs are laid out row by row over the board: on a 4x4 board with colorCount 3,
			// cells 0 and 1 get animFrames2[0], cells 2 and 3 get animFrames2[1], and cells 6 and
			// 7 wrap back to animFrames2[0].
			int tile = animFrames2[(idx / 2) % colorCount];
			int col = idx % boardWidth;
			int row = idx / boardWidth;
			cellHasItem[col + row * 8] = tile;
			int col2 = (idx + 1) % boardWidth;
			int row2 = (idx + 1) / boardWidth;
			cellHasItem[col2 + row2 * 8] = tile;
		}
		// Makes 2 * total random swaps between cells inside the board. Swapping keeps every pair
		// intact.
		for (int idx = 2 * total; idx > 0; idx--) {
			int first = randomBelow(boardWidth) + randomBelow(boardHeight) * 8;
			int second = randomBelow(boardWidth) + randomBelow(boardHeight) * 8;
			int tmp = cellHasItem[first];
			cellHasItem[first] = cellHasItem[second];
			cellHasItem[second] = tmp;
		}
		for (int idx = 0; idx < 64; idx++) {
			cellDirty[idx] = 2;
		}
	}

	/**
	 * Runs initLevel, clears the score and dialog, then draws the new board.
	 */
	private static void restartLevel() {
		initLevel();
		currentScore = 0;
		dialogId = 0;
		drawBoard();
	}

	/**
	 * Uses the same pairs * 100 / attempts formula as updateBoard2, and raises bestPercent only
	 * outside flipBoard. The rows are buffered once per drawFlagB request.
	 */
	private static void paintResult(Graphics g) {
		if (drawFlagB != 0) {
			drawFlagB = 0;
			int slotX = 0;
			int percent;
			if (matchedCount == 0) {
				percent = 0;
			} else {
				percent = ((boardWidth * boardHeight) / 2) * 100 / matchedCount;
			}

			if (!flipBoard) {
				if (percent > bestPercent) {
					bestPercent = percent;
				}
			}

			drawHeader();
			lineIndex = 0;
			drawPanel(screenGraphics, 82, 40, true, textFont, getLibraryString(89), true);
			textY = baseY + 6;
			drawRow(textY + lineIndex * 14, 203, new StringBuffer().append(percent).append("%").toString());
			lineIndex++;
			drawRow(textY + lineIndex * 14, 204, formatTime(240 - displayedBonus, false));
			lineIndex++;
		}

		if (drawDirty != 0) {
			drawDirty = 0;
			g.drawImage(backgroundImage, 0, 0, 0);
			drawCaption(g, textFont, getLibraryString(386), 1);
		}
	}

	/**
	 * setPanelLayout runs after zoomSize is zeroed, so layout 5 gives zoomTarget 0 and panelX
	 * equal to centerX, 109.
	 */
	private static void initPage(int dialog) {
		listLoaded = true;
		confirmOnExit = false;
		menuCursor2 = 1;
		menuMode2 = dialog;
		scrollStart = 0;
		hasPrompt = false;
		zoomSize = 0;
		panelX = 109;
		centerX = panelX;
		setPanelLayout(5, 5);
		statusText = "";
		countdownText = "";
		footerLabel = getLibraryString(386);
		effectValue = -1;
		pendingEvent = -1;
		mode = 3;
		listOffset = 0;
		pageBuffer = null;
		resetInput(0);
	}

	/**
	 * Like initPage, but it also records the dialog type and sets hasPrompt.
	 */
	private static void startPage(int dialog) {
		initPage(dialog);
		dialogType = dialog;
		hasPrompt = true;
	}

	private static void setListOffset(int offset) {
		listOffset = offset;
		listOffsetCopy = offset;
		resetInput(0);
	}

	private static void setTitle(String title) {
		statusText = title;
		firstLine = title;
	}

	private static void setMenuItems(String[] items) {
		labelTexts = items;
		menuIndex = 0;
		menuBackup = items;
	}

	/**
	 * Text is 146 pixels wide, or 107 when effectValue is set, which matches the 39 that
	 * computeOffsets reserves. Modes 2 and 4 wrap the current label and other modes wrap
	 * statusText. The copy needs at least 100 elements from wrapText.
	 */
	private static void loadPageBuffer() {
		int width = 146;

		if (effectValue != -1) {
			width -= 39;
		}
		if (menuMode2 != 2 && menuMode2 != 4) {
			pageBuffer = new short[100];
			System.arraycopy(textFont.wrapText(statusText, width), 0, pageBuffer, 0, 100);
			return;
		}
		pageBuffer = new short[100];
		System.arraycopy(textFont.wrapText(labelTexts[menuIndex], width), 0,
						pageBuffer, 0, 100);
	}

	private static void computeOffsets() {
		menuOffset = 0;
		mainActorHeight = 0;
		if (effectValue != -1) {
			menuOffset = 39;
		}
		if (pendingEvent != -1) {
			mainActorHeight = 51;
		}
	}

	/**
	 * Height is (lines - 1) + lines * glyph height + 14. Three lines with metrics[0] of 12 give 2
	 * + 36 + 14 = 52, and pendingEvent adds 51 more. List modes keep the tallest item.
	 */
	private static void measureMenu() {
		computeOffsets();
		zoomSize = 0;
		if (menuMode2 == 2 || menuMode2 == 4) {
			int zero = 0;
			int width = 146 - menuOffset;
			for (int item = 0; item < labelTexts.length; item++) {
				textFont.wrapText(labelTexts[item], width);
				int size;
				if ((size = (BitmapFont.wrapResult[0] - 1) * 1
								+ BitmapFont.wrapResult[0] * (textFont.metrics[0] & 0xff)
								+ 14) > zoomSize) {
					zoomSize = size;
				}
			}
			menuIndex = 0;
		} else {
			loadPageBuffer();
			int size;
			if ((size = (pageBuffer[0] - 1) * 1
							+ pageBuffer[0] * (textFont.metrics[0] & 0xff)
							+ 14) > zoomSize) {
				zoomSize = size;
			}
		}
		if (pendingEvent != -1) {
			zoomSize += mainActorHeight;
		}
	}

	/**
	 * Adds the footer's wrapped height to zoomTarget, which keeps that value after the call. The
	 * panel is then drawn centred on panelX, with line style 1 set only for this draw.
	 */
	private static void paintPanel() {
		short[] text = textFont.wrapText(getLibraryString(386), 160);
		int height = text[0] * BitmapFont.lineHeight;
		zoomTarget += height;
		int half = zoomTarget / 2;
		int savedStyle = textFont.lineStyle;
		textFont.setLineStyle(1);
		drawPanelFull(screenGraphics, panelX - half, zoomTarget, true,
						textFont, countdownText, true, false);
		textFont.setLineStyle(savedStyle);
		if (gameMode == 1 && gameMode2 != 7) {
			drawFooter();
		}
	}

	private static void setSubtitle(String subtitle) {
		countdownText = subtitle;
		secondLine = subtitle;
	}

	private static void setFooter(String footer) {
		footerLabel = footer;
	}

	/**
	 * Layouts 0, 1 and 5 centre the panel on centerX. Layouts 1 and 2 shift it by 176 one way or
	 * the other, and layouts 3 and 4 place panelX at -102 or 306. Every layout except 0 takes
	 * zoomSize as its target height.
	 */
	private static void setPanelLayout(int page, int exit) {
		pageState = page;
		exitMode = exit;
		panelOffsetX = 0;
		switch (pageState) {
		case 0:
			zoomTarget = 4;
			panelOffsetX = 0;
			panelX = centerX;
			break;
		case 1:
			zoomTarget = zoomSize;
			panelOffsetX = -176;
			panelX = centerX;
			break;
		case 2:
			zoomTarget = zoomSize;
			panelOffsetX = 176;
			break;
		case 3:
			zoomTarget = zoomSize;
			panelX = -102;
			break;
		case 4:
			zoomTarget = zoomSize;
			panelX = 306;
			break;
		case 5:
			zoomTarget = zoomSize;
			panelX = centerX;
			break;
		}
	}
}
