/*
 * Drives the menu, notice and award screens of a game canvas through static state shared by update
 * and paint methods. Update methods such as updateFrame, handleInput and processPendingAction read
 * keyState and counters, move the selection (cursorX4 out of cursorY items) and set drawFlagB and
 * drawDirty. Paint methods then consume those flags: a nonzero drawFlagB rebuilds panel content
 * into screenGraphics, and a nonzero drawDirty copies backgroundImage to the target. openMenu sets
 * the item count, mode and title that handleInput and paintScreen2 later read, so it has to run
 * before them.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the MIDP Canvas and implements Runnable, but every member shown is static, so all these
 * methods share one set of globals.
 */
public final class GameCanvas extends Canvas implements Runnable {

  public static final int[] palette;
  public static final int[] tileFlags;
  public static final int[] spriteWidths;
  public static int screenState;
  public static Image backgroundImage;
  public static Graphics screenGraphics;
  public static int level;
  public static boolean gameOver;
  public static boolean inMenu;
  public static int[] enemyX;
  public static int[] bulletYs;
  public static int[] bulletTypes;
  public static int[] columnCounts;
  public static int[] animFrames;
  public static int[] dirtyFlags;
  public static int[] edgeCounts;
  public static int menuDepth;
  public static int pauseTimer;
  public static int cursorX;
  public static int frameCounter;
  public static int cursorRow;
  public static int animFrame;
  /**
   * Bit set of categories already announced: processPendingAction sets bits 0 to 6 as it takes
   * them, handleInput sets bit cursorX4 in menu mode 4, and showMenuHint reads bits 0 to 5.
   */
  public static int flagBits;
  /**
   * Queue of categories waiting to be announced, one bit each; a bit is added only if flagBits
   * lacks it.
   */
  public static int cursorX2;
  public static AnimatedSprite activeSprite;
  public static int confirmStep;
  public static boolean dialogOpen;
  public static final int[] menuActions;
  /**
   * Current notice: 0 for none, a single bit from 1 to 64 for a category, or 65 plus a menu item
   * number.
   */
  public static int pendingAction;
  public static int resultLevel;
  public static int idleCounter;
  /**
   * Selected item or page, 0 based; handleInput wraps it within 0 to cursorY - 1, and some dialog
   * paths set it to -2.
   */
  public static int cursorX4;
  public static int cursorY;
  public static int menuMode;
  /**
   * Library string id of the menu title; the values 222, 224, 240 and 242 also select special
   * panels.
   */
  public static int pendingW;
  public static byte earnedStars;
  public static final int[] iconIndexes;
  public static byte[] angleLut;
  /**
   * From index 8 on, a zero byte is a free slot; updateFrame writes each popped award into the
   * first free one, and nothing is written when none is free.
   */
  public static byte[] musicBytes;
  public static boolean isWon;
  public static int lastCellIndex;
  public static boolean hintsEnabled;
  public static int pendingMenuItem;
  public static boolean awaitingInput;
  public static int animationTicks;
  public static int dirtyX;
  public static int colorCount;
  public static int boardMode;
  /**
   * Frames since the result screen started or last advanced; keys are ignored until it reaches 10.
   */
  public static int stateTicks;
  public static int boardPhase;
  public static int gameMode2;
  public static int breakCount;
  public static int currentScore;
  public static int dialogId;
  public static String titleText;
  public static boolean hasSaveSlot;
  public static int[] animFrames2;
  public static byte chainState;
  public static byte[] contrastBytes;
  public static int gammaLevel;
  public static byte[] levelUnlocks1;
  public static int flagIndexB;
  public static byte[] levelUnlocks2;
  public static int flagIndexC;
  public static byte[] levelUnlocks3;
  public static int flagIndexD;
  public static byte[] tintBytes;
  public static int flagIndexE;
  public static byte[] levelUnlocks4;
  public static int progressF;
  public static byte[] curseBytes;
  public static int currentLevel2;
  public static String[] labelTexts;
  public static String fogName;
  public static boolean choiceMade;
  public static ByteArrayInputStream[] soundStreams;
  public static int keyState;
  public static boolean isSaving;
  public static final byte[] accelTable;
  public static boolean bonusPending;
  /**
   * Nonzero asks the next paint to copy backgroundImage to the target; painters reset it to 0
   * after the copy.
   */
  public static int drawDirty;
  /**
   * Nonzero asks the next paint to redraw panel content into screenGraphics; painters clear it
   * before drawing, and some dialog paths set it again so the rebuild repeats.
   */
  public static int drawFlagB;
  public static BitmapFont textFont;
  public static BitmapFont[] sprites2;
  public static boolean buttonHeld;
  public static int buttonHoldTime;
  public static String appVersion;

  /**
   * Picks the hint for menu items 0 to 5 from bit cursorX4 of flagBits: with the bit set it looks
   * up string 156 + cursorX4, otherwise 143 + 2 * cursorX4, so item 3 gets 159 or 149. Item 0 with
   * its bit set looks up nothing, other cursorX4 values do nothing, and activeSprite is cleared
   * first.
   */
  private static void showMenuHint() {
    activeSprite = null;
    switch (cursorX4) {
      case 0: {
        if ((flagBits & 1) != 0) {
          return;
        }
        getLibraryString(143);
        return;
      }
      case 1: {
        if ((flagBits & 2) != 0) {
          getLibraryString(156 + cursorX4);
          return;
        }
        getLibraryString(145);
        return;
      }
      case 2: {
        if ((flagBits & 4) != 0) {
          getLibraryString(156 + cursorX4);
          return;
        }
        getLibraryString(147);
        return;
      }
      case 3: {
        if ((flagBits & 8) != 0) {
          getLibraryString(156 + cursorX4);
          return;
        }
        getLibraryString(149);
        return;
      }
      case 4: {
        if ((flagBits & 16) != 0) {
          getLibraryString(156 + cursorX4);
          return;
        }
        getLibraryString(151);
        return;
      }
      case 5: {
        if ((flagBits & 32) != 0) {
          getLibraryString(156 + cursorX4);
          return;
        }
        getLibraryString(153);
      }
    }
  }

  /**
   * Each of seven categories, chosen by gameMode2 0 to 6, has its own counter (gammaLevel,
   * flagIndexB to flagIndexE, currentLevel2, progressF) and byte array. When the active category's
   * counter is 14, its bit is queued unless flagBits already has it, and its array is zeroed
   * either way. The lowest queued bit then becomes pendingAction: cursorX2 = 6 gives pendingAction
   * 2 and leaves 4 queued.
   */
  private static void processPendingAction() {
    // Cleared first, so pendingAction stays 0 when nothing is queued and each new notice starts at
    // its first step.
    pendingAction = 0;
    confirmStep = 0;
    if (gammaLevel == 14 && gameMode2 == 0) {
      if ((flagBits & 1) == 0) {
        cursorX2 |= 1;
      }
      for (int k = 0; k < contrastBytes.length; ++k) {
        contrastBytes[k] = 0;
      }
    }
    if (flagIndexB == 14 && gameMode2 == 1) {
      if ((flagBits & 2) == 0) {
        cursorX2 |= 2;
      }
      for (int k = 0; k < levelUnlocks1.length; ++k) {
        levelUnlocks1[k] = 0;
      }
    }
    if (flagIndexC == 14 && gameMode2 == 2) {
      if ((flagBits & 4) == 0) {
        cursorX2 |= 4;
      }
      for (int k = 0; k < levelUnlocks2.length; ++k) {
        levelUnlocks2[k] = 0;
      }
    }
    if (flagIndexD == 14 && gameMode2 == 3) {
      if ((flagBits & 8) == 0) {
        cursorX2 |= 8;
      }
      for (int k = 0; k < levelUnlocks3.length; ++k) {
        levelUnlocks3[k] = 0;
      }
    }
    if (flagIndexE == 14 && gameMode2 == 4) {
      if ((flagBits & 16) == 0) {
        cursorX2 |= 16;
      }
      for (int k = 0; k < tintBytes.length; ++k) {
        tintBytes[k] = 0;
      }
    }
    if (currentLevel2 == 14 && gameMode2 == 5) {
      if ((flagBits & 32) == 0) {
        cursorX2 |= 32;
      }
      for (int k = 0; k < curseBytes.length; ++k) {
        curseBytes[k] = 0;
      }
    }
    if (progressF == 14 && gameMode2 == 6) {
      if ((flagBits & 64) == 0) {
        cursorX2 |= 64;
      }
      for (int k = 0; k < levelUnlocks4.length; ++k) {
        levelUnlocks4[k] = 0;
      }
    }
    // Take the lowest pending bit as the next action and mark it as seen.
    if (cursorX2 != 0) {
      // Only bits 0 to 6 are checked, matching the seven categories above.
      for (int bit = 0; bit < 7; ++bit) {
        if ((cursorX2 & 1 << bit) != 0) {
          pendingAction = 1 << bit;
          cursorX2 &= ~(1 << bit);
          flagBits |= 1 << bit;
          return;
        }
      }
    }
    if (pendingMenuItem != -1) {
      // A pending menu item is used only when no bit is queued; item 0 becomes 65, and
      // paintSelection subtracts 65 to get it back.
      pendingAction = 65 + pendingMenuItem;
      pendingMenuItem = -1;
    }
  }

  /**
   * Tick 1 starts sound 14 and saves. From tick 10 on, a key either shows the next pending award
   * or, when none remain, leaves the screen through one of four exits. Separately, the first frame
   * that finds awards pending while idleCounter is 0 shows one without a key press.
   */
  private static void updateFrame() {
    ++stateTicks;
    if (activeSprite != null) {
      activeSprite.advanceFrame();
    }
    if (stateTicks == 1) {
      startSound(14);
      persistRecord(true);
    }
    // 16416 is 16384 + 32, so either key bit advances; resetting stateTicks to 0 below restarts
    // the ten-frame wait for each award.
    if (stateTicks >= 10 && (keyState & 16416) != 0) {
      releaseSound();
      if (countPendingAwards() > 0) {
        if (isSaving) {
          advanceScroll();
        }
        // The award is stored in the first free slot of musicBytes, and both redraw flags are set
        // so paintSelection shows it.
        resultLevel = popPendingAward();
        for (int slot = 8; slot < musicBytes.length; ++slot) {
          if (musicBytes[slot] == 0) {
            musicBytes[slot] = (byte)resultLevel;
            break;
          }
        }
        stateTicks = 0;
        drawDirty = -1;
        drawFlagB = -1;
      } else {
        bonusPending = true;
        isSaving = true;
        if (isSaving) {
          advanceScroll();
        }
        resultLevel = 0;
        // Exits in priority order: resetSession when isSoundEnabled returns true; else screen 2
        // with the columnCounts menu when hasSaveSlot is set; else paged menu mode 3 with title 7
        // when the last byte of angleLut is 1; else updateOnPause.
        if (isSoundEnabled()) {
          resetSession();
        } else {
          if (hasSaveSlot) {
            setScreen(2);
            setMenu(columnCounts);
            return;
          }
          if (angleLut[angleLut.length - 1] == 1) {
            releaseSound();
            awaitingInput = false;
            awaitingInput = false;
            persistRecord(true);
            clearActors();
            openMenu(3, 0, 7);
            return;
          }
          updateOnPause();
        }
      }
    }
    // idleCounter becomes nonzero, so this auto-show does not repeat until countPendingAwards
    // reaches 0 and resets it.
    if (idleCounter == 0 && countPendingAwards() > 0) {
      bonusPending = true;
      isSaving = true;
      if (isSaving) {
        advanceScroll();
      }
      resultLevel = popPendingAward();
      for (int slot = 8; slot < musicBytes.length; ++slot) {
        if (musicBytes[slot] == 0) {
          musicBytes[slot] = (byte)resultLevel;
          break;
        }
      }
      stateTicks = 0;
      drawDirty = -1;
      drawFlagB = -1;
      ++idleCounter;
    } else if (countPendingAwards() == 0) {
      idleCounter = 0;
    }
    // The background copy is requested on every frame, whatever the branches above did.
    drawDirty = -1;
    if (dialogOpen && pauseTimer == 0) {
      dialogOpen = false;
    }
  }

  /**
   * With resultLevel above 0 it shows that award: string 170 + (resultLevel - 9) and frame
   * resultLevel - 9 of sprites2[29], so 11 uses string 172 and frame 2. Otherwise it builds the
   * text for pendingAction. Both panels draw only when drawFlagB is set; actors, caption string
   * 386 and the level picker paint on every call.
   */
  private static void paintSelection(Graphics graphics) {
    if (drawFlagB != 0 && resultLevel > 0) {
      drawFlagB = 0;
      dialogOpen = false;
      drawHeader();
      drawOptionButtonIcon(screenGraphics, 102, 157, textFont, getLibraryString(12), textFont, new StringBuffer().append("\n\n\n\n").append(getLibraryString(170 + (resultLevel - 9))).toString(), 166, 2, null, -1, false, 12, -1, -1);
      sprites2[29].drawFrame(screenGraphics, resultLevel - 9, 88, 81, 0, 0, 0);
    } else if (drawFlagB != 0) {
      dialogOpen = false;
      activeSprite = null;
      drawFlagB = 0;
      drawHeader();
      String message = "";
      // Index of pendingAction in menuActions: the last match when there are duplicates, or -1
      // when it is absent.
      int actionIndex = -1;
      for (int k = 0; k < menuActions.length; ++k) {
        if (pendingAction == menuActions[k]) {
          actionIndex = k;
        }
      }
      // For menu-item actions, lastCellIndex values 7, 14, ... 56 map to strings 162 to 169, so 21
      // gives 164; any other value leaves the message empty.
      if (pendingAction >= 65) {
        if (lastCellIndex == 7) {
          message = getLibraryString(162);
        }
        if (lastCellIndex == 14) {
          message = getLibraryString(163);
        }
        if (lastCellIndex == 21) {
          message = getLibraryString(164);
        }
        if (lastCellIndex == 28) {
          message = getLibraryString(165);
        }
        if (lastCellIndex == 35) {
          message = getLibraryString(166);
        }
        if (lastCellIndex == 42) {
          message = getLibraryString(167);
        }
        if (lastCellIndex == 49) {
          message = getLibraryString(168);
        }
        if (lastCellIndex == 56) {
          message = getLibraryString(169);
        }
      }
      // First-step strings follow 144 + 2 * bit position, so action 8 (bit 3) shows 150. Action 64
      // has only a first step, string 155, and its message is empty on later steps.
      if (pendingAction == 1) {
        if (confirmStep == 0) {
          message = getLibraryString(144);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 2) {
        if (confirmStep == 0) {
          message = getLibraryString(146);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 4) {
        if (confirmStep == 0) {
          message = getLibraryString(148);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 8) {
        if (confirmStep == 0) {
          message = getLibraryString(150);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 16) {
        if (confirmStep == 0) {
          message = getLibraryString(152);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 32) {
        if (confirmStep == 0) {
          message = getLibraryString(154);
        } else {
          message = getLibraryString(156 + actionIndex);
        }
      } else if (pendingAction == 64 && confirmStep == 0) {
        message = getLibraryString(155);
      }
      // Menu-item actions skip the first step and open the item dialog at once, with cursorX4 =
      // pendingAction - 65; 67 gives item 2.
      if (pendingAction >= 65) {
        confirmStep = 1;
      }
      if (confirmStep == 0) {
        choiceMade = false;
      } else {
        dialogOpen = true;
        if (pendingAction >= 65) {
          cursorX4 = pendingAction - 65;
          showDialog(message);
        }
      }
    }
    if (drawDirty != 0) {
      drawDirty = 0;
      graphics.drawImage(backgroundImage, 0, 0, 20);
    }
    paintActors(graphics);
    drawCaption(graphics, textFont, getLibraryString(386), 1);
    paintLevelPicker(graphics);
  }

  /**
   * Pushes the current state and opens screen 12 as a list: itemCount becomes cursorY, titleId
   * becomes pendingW, and selection starts at item 0. Both redraw flags are set, so the first
   * paint rebuilds the menu.
   */
  private static void openMenu(int mode, int itemCount, int titleId) {
    for (int k = 0; k < 6; ++k) {
      animFrames2[k] = k;
    }
    clearActors();
    pushState();
    drawDirty = -1;
    drawFlagB = -1;
    setScreen(12);
    cursorX4 = 0;
    cursorY = itemCount;
    menuMode = mode;
    pendingW = titleId;
    if (mode == 3) {
      // One page more than there are "*" separators in the help text.
      cursorY = 1;
      // Help lines are library strings 430 to 607, and two "*" lines give three pages.
      // paintScreen2 case 3 splits the pages over the same range, so the two loops have to agree.
      for (int k = 0; k < 178; ++k) {
        if (getLibraryString(430 + k).compareTo("*") == 0) {
          ++cursorY;
        }
      }
    }
  }

  /**
   * Stepping back from item 0 wraps to cursorY - 1, and stepping past the last item wraps to 0.
   * Mode 6 also jumps by five items. While buttonHeld is true, modes 2 and 4 record the selected
   * item in a bit set. Mask 32768 leaves the menu.
   */
  private static void handleInput() {
    drawDirty = -1;
    if ((keyState & 4112) != 0) {
      drawDirty = -1;
      drawFlagB = -1;
      --cursorX4;
      if (cursorX4 < 0) {
        cursorX4 = cursorY - 1;
      }
    }
    if ((keyState & 8256) != 0) {
      drawDirty = -1;
      drawFlagB = -1;
      ++cursorX4;
      if (cursorX4 >= cursorY) {
        cursorX4 = 0;
      }
    }
    if (menuMode == 6 && (keyState & 2304) != 0) {
      drawDirty = -1;
      drawFlagB = -1;
      // The forward jump wraps by modulo: with 12 items, 9 + 5 = 14 becomes 2.
      cursorX4 += 5;
      if (cursorX4 >= cursorY) {
        cursorX4 %= cursorY;
      }
    }
    if (menuMode == 6 && (keyState & 1028) != 0) {
      drawDirty = -1;
      drawFlagB = -1;
      // The backward jump adds cursorY once: with 12 items, 2 - 5 = -3 becomes 9.
      cursorX4 -= 5;
      if (cursorX4 < 0) {
        cursorX4 = cursorY + cursorX4;
      }
    }
    if (menuMode == 2 && buttonHeld) {
      buttonHoldTime = 0;
      // earnedStars is a byte, so only items 0 to 7 can be recorded.
      earnedStars = (byte)(earnedStars | 1 << cursorX4);
      drawDirty = -1;
      drawFlagB = -1;
    }
    if (menuMode == 4 && buttonHeld) {
      flagBits |= 1 << cursorX4;
      buttonHoldTime = 0;
      drawDirty = -1;
      drawFlagB = -1;
    }
    // After a win it resets the round and stack and goes to screen 2 with the enemyX menu;
    // otherwise it pops to the previous state. isWon is cleared either way.
    if ((keyState & 32768) != 0) {
      if (isWon) {
        resetRoundState();
        resetStack();
        setMenu(enemyX);
        gameMode2 = 0;
        setScreen(2);
      } else {
        drawDirty = -1;
        drawFlagB = -1;
        // Reading dirtyFlags[menuDepth - 1] needs menuDepth of at least 1. It is read only for
        // modes 0, 2 and 7, and the values 4 and 22 skip resetLayerRange.
        if ((menuMode == 0 || menuMode == 2 || menuMode == 7) && dirtyFlags[menuDepth - 1] != 4 && dirtyFlags[menuDepth - 1] != 22) {
          resetLayerRange();
        }
        popState();
      }
      isWon = false;
    }
    if (menuMode == 0) {
      drawDirty = -1;
    }
    if (menuMode == 4 && activeSprite != null) {
      activeSprite.advanceFrame();
    }
    if (menuMode == 2) {
      removeDeadActors();
    }
  }

  /**
   * On drawFlagB it rebuilds the panel: mode 0 refreshes pendingW from the even entries of
   * iconIndexes, modes 1 and 3 draw a titled panel with a page counter, and then a painter chosen
   * by mode runs. On drawDirty it copies the background and adds the mode's overlay.
   */
  private static void paintScreen2(Graphics graphics) {
    if (drawFlagB != 0) {
      choiceMade = false;
      if (menuMode == 2) {
        clearActors();
      }
      drawFlagB = 0;
      activeSprite = null;
      drawHeader();
      if (menuMode == 0) {
        pendingW = iconIndexes[cursorX4 * 2];
      }
      if (menuMode == 1 || menuMode == 3) {
        // The style is saved and restored, so later text keeps the caller's style.
        int savedStyle = textFont.style;
        textFont.setStyle(0);
        drawPanelFull(screenGraphics, 37, 130, true, textFont, getLibraryString(pendingW), true, true);
        if (cursorY > 1) {
          // Shows the page counter 1 based; cursorX4 0 of 3 pages reads "1 / 3".
          textFont.drawString(screenGraphics, new StringBuffer().append(cursorX4 + 1).append(" / ").append(cursorY).toString(), 88, 177, 3);
          sprites2[11].drawFrame(screenGraphics, 4, 88, 177, 0, 0, 0);
        }
        textFont.setStyle(savedStyle);
      }
      drawKeys(screenGraphics, 64, 71);
      switch (menuMode) {
        case 0: {
          paintSubMenu(graphics);
          break;
        }
        case 1: {
          drawMenuLabels();
          break;
        }
        case 2: {
          showDialog(null);
          break;
        }
        case 3: {
          // The current page runs from the line after its "*" separator up to the next one.
          int firstLine = 0;
          int separators = 0;
          if (cursorX4 != 0) {
            for (int line = 0; line < 178; ++line) {
              if (getLibraryString(430 + line).compareTo("*") == 0) {
                ++separators;
                if (separators == cursorX4) {
                  firstLine = line + 1;
                  break;
                }
              }
            }
          }
          int endLine = 178;
          for (int line = firstLine + 1; line < 178; ++line) {
            if (getLibraryString(430 + line).compareTo("*") == 0) {
              endLine = line;
              break;
            }
          }
          String text = "";
          for (int line = firstLine; line < endLine; ++line) {
            text = new StringBuffer().append(text).append(getLibraryString(430 + line)).toString();
            if (line == 1) {
              text = new StringBuffer().append(text).append(" ").append(appVersion).append(" ").toString();
            }
            if (line != endLine - 1) {
              text = new StringBuffer().append(text).append("\n").toString();
            }
          }
          // lineSpacing is left at 2 after this call.
          textFont.lineSpacing = 2;
          textFont.drawMultiline(screenGraphics, text, 88, 102, 3);
          break;
        }
        case 4: {
          showMenuHint();
          break;
        }
        case 6: {
          drawTileHint();
          break;
        }
        case 7: {
          showStageDialog(null);
        }
      }
    }
    if (drawDirty != 0) {
      drawDirty = 0;
      graphics.drawImage(backgroundImage, 0, 0, 20);
      // Mode 0 with title 224 redraws the result panel over the fresh background, and mode 4
      // paints activeSprite when one is set.
      if (menuMode == 0 && pendingW == 224) {
        drawResultPanel(graphics, false);
      }
      if (activeSprite != null && menuMode == 4) {
        activeSprite.paint(graphics);
      }
    }
    if (menuMode == 2) {
      paintActors(graphics);
    }
  }

  /**
   * When hintsEnabled is true and bit cursorX4 of earnedStars is clear, it shows hint string 162 +
   * cursorX4 and ignores message. Otherwise it shows the full entry: items 0 to 7 load a picture
   * from library file "/i" plus the index. Items above 7 for which hasAchievement(cursorX4 + 1) is
   * true show frame cursorX4 - 8 of sprites2[29] and a sparkle actor.
   */
  private static void showDialog(String message) {
    if ((earnedStars & 1 << cursorX4) == 0 && hintsEnabled) {
      String hint = getLibraryString(162 + cursorX4);
      int panelY = drawOptionButtonIcon(screenGraphics, 102, 157, textFont, getLibraryString(pendingW), textFont, "\n\n\n\n\n\n\n", 166, 2, null, -1, false, 6, cursorX4 + 1, cursorY);
      textFont.wrap(hint, 152);
      textFont.drawWrapped(screenGraphics, hint, BitmapFont.wrappedLines, 88, 119, 0, -1, 3);
      if (hasAchievement(cursorX4 + 1) && cursorX4 > 7) {
        sprites2[29].drawFrame(screenGraphics, cursorX4 - 8, 90, 79, 0, 0, 0);
        int[] bounds = new int[4];
        sprites2[29].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
        // The frame height is bounds[3] - bounds[1] shifted right by 8 bits; the sparkle sits half
        // that height above panelY, the value drawOptionButtonIcon returned.
        int height = bounds[3] - bounds[1] >> 8;
        AnimatedSprite sparkle;
        addActor(sparkle = new AnimatedSprite(0, 25, sprites2[13], 2, 88, panelY - (height >> 1), 8960));
        markActive(sparkle);
      } else {
        sprites2[16].drawFrame(screenGraphics, 0, 88, 62, 0, 0, 0);
      }
      System.gc();
    } else {
      // Sets drawFlagB again, so the panel is rebuilt on the next paint too; System.gc requests
      // garbage collection around the picture load.
      clearActors();
      drawFlagB = -1;
      System.gc();
      BitmapFont picture = new BitmapFont();
      if (cursorX4 <= 7) {
        openLibrary(new StringBuffer().append("/i").append(cursorX4).toString(), false);
        picture.load(readLibraryEntry(0, false), 0);
        closeLibrary();
      }
      int panelWidth;
      if (getScreen() == 12) {
        message = getLibraryString(162 + cursorX4);
        panelWidth = 166;
      } else {
        panelWidth = 150;
        cursorX4 = -2;
        cursorY = -1;
      }
      int panelY = drawOptionButtonIcon(screenGraphics, 102, 157, textFont, (getScreen() == 12) ? getLibraryString(pendingW) : getLibraryString(12), textFont, "\n\n\n\n\n\n\n", panelWidth, 2, null, -1, false, 6, cursorX4 + 1, cursorY);
      textFont.wrap(message, 152);
      textFont.drawWrapped(screenGraphics, message, BitmapFont.wrappedLines, 88, 119, 0, -1, 3);
      if (cursorX4 <= 7) {
        picture.drawFrame(screenGraphics, 0, 88, 62, 0, 0, 0);
      } else {
        sprites2[16].drawFrame(screenGraphics, 0, 88, 62, 0, 0, 0);
      }
      if (cursorX4 <= 7) {
        int[] bounds = new int[4];
        if (cursorX4 <= 7) {
          picture.getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
        } else {
          sprites2[16].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
        }
        int height = bounds[3] - bounds[1] >> 8;
        AnimatedSprite sparkle;
        addActor(sparkle = new AnimatedSprite(0, 25, sprites2[13], 2, 88, panelY - (height >> 1), 8960));
        markActive(sparkle);
      }
      if (hasAchievement(cursorX4 + 1) && cursorX4 > 7) {
        sprites2[29].drawFrame(screenGraphics, cursorX4 - 8, 90, 79, 0, 0, 0);
        int[] bounds = new int[4];
        sprites2[29].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
        int height = bounds[3] - bounds[1] >> 8;
        AnimatedSprite sparkle;
        addActor(sparkle = new AnimatedSprite(0, 25, sprites2[13], 2, 88, panelY - (height >> 1), 8960));
        markActive(sparkle);
      }
      System.gc();
      resetInput(2);
    }
  }

  /**
   * Draws the stage dialog for code accelTable[cursorX4]. The title string is 182 + 2 * (code /
   * 7), with one branch per block of seven: code 15 gives 181 + 2 + 3 = 186. Codes from 56 up
   * match no branch and keep message as passed in. When isLockedCode returns false, string 413 is
   * added on a new line; otherwise, on screen 12, string 82 and code % 7 are added, so code 15
   * ends in "1".
   */
  private static void showStageDialog(String message) {
    boolean open;
    if ((open = isLockedCode(accelTable[cursorX4])) == false) {
      byte code;
      if ((code = accelTable[cursorX4]) < 7) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 1))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 14) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 2))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 21) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 3))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 28) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 4))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 35) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 5))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 42) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 6))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 49) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 7))).append("\n").append(getLibraryString(413)).toString();
      } else if (code < 56) {
        message = new StringBuffer().append(getLibraryString(181 + (code / 7 + 8))).append("\n").append(getLibraryString(413)).toString();
      }
      drawOptionButtonIcon(screenGraphics, 102, 157, textFont, getLibraryString(pendingW), textFont, "\n\n\n\n\n\n\n", 166, 2, null, -1, false, 6, cursorX4 + 1, cursorY);
      textFont.wrap(message, 152);
      textFont.drawWrapped(screenGraphics, message, BitmapFont.wrappedLines, 88, 127, 0, -1, 3);
      sprites2[27].drawFrame(screenGraphics, 0, 88, 81, 0, 0, 0);
    }
    else {
      // This branch clears actors, sets drawFlagB so the next paint redraws, and ends with
      // resetInput(2).
      clearActors();
      drawFlagB = -1;
      System.gc();
      int panelWidth;
      if (getScreen() == 12) {
        byte code;
        if ((code = accelTable[cursorX4]) < 7) {
          message = getLibraryString(181 + (code / 7 + 1));
        } else if (code < 14) {
          message = getLibraryString(181 + (code / 7 + 2));
        } else if (code < 21) {
          message = getLibraryString(181 + (code / 7 + 3));
        } else if (code < 28) {
          message = getLibraryString(181 + (code / 7 + 4));
        } else if (code < 35) {
          message = getLibraryString(181 + (code / 7 + 5));
        } else if (code < 42) {
          message = getLibraryString(181 + (code / 7 + 6));
        } else if (code < 49) {
          message = getLibraryString(181 + (code / 7 + 7));
        } else if (code < 56) {
          message = getLibraryString(181 + (code / 7 + 8));
        }
        message = new StringBuffer().append(message).append(" ").append(getLibraryString(82)).append(" ").append(code % 7).toString();
        panelWidth = 166;
      } else {
        // Outside screen 12 the passed message is used, and the counter arguments become -1 and
        // -1, as in showDialog.
        panelWidth = 150;
        cursorX4 = -2;
        cursorY = -1;
      }
      drawOptionButtonIcon(screenGraphics, 102, 157, textFont, (getScreen() == 12) ? getLibraryString(pendingW) : getLibraryString(12), textFont, "\n\n\n\n\n\n\n", panelWidth, 2, null, -1, false, 6, cursorX4 + 1, cursorY);
      textFont.wrap(message, 152);
      textFont.drawWrapped(screenGraphics, message, BitmapFont.wrappedLines, 88, 127, 0, -1, 3);
      sprites2[27].drawFrame(screenGraphics, cursorX4 + 1, 88, 81, 0, 0, 0);
      System.gc();
      resetInput(2);
    }
  }

  /**
   * On drawFlagB it refreshes pendingW from iconIndexes[cursorX4 * 2] and redraws the sub-menu and
   * keys. It copies backgroundImage on every call, then draws the overlay for title 222 or the
   * result panel for 224.
   */
  private static void paintIntro(Graphics graphics) {
    if (drawFlagB != 0) {
      drawFlagB = 0;
      drawHeader();
      pendingW = iconIndexes[cursorX4 * 2];
      paintSubMenu(graphics);
      drawKeys(screenGraphics, 64, 71);
    }
    graphics.drawImage(backgroundImage, 0, 0, 20);
    if (pendingW == 222) {
      paintOverlay(graphics, false);
    } else if (pendingW == 224) {
      drawResultPanel(graphics, false);
    }
  }

  /**
   * The listed ids share one layout: string 33 in the frame, pendingW in style 1 at the top, and
   * description iconIndexes[2 * cursorX4 + 1] wrapped at 152 in style 0, so iconIndexes holds a
   * title and description pair per item. 224 draws the result panel, 240 and 242 draw a level
   * prompt, and other ids draw nothing.
   */
  private static void paintSubMenu(Graphics graphics) {
    switch (pendingW) {
      case 222:
      case 223:
      case 232:
      case 234:
      case 236:
      case 245:
      case 388:
      case 390:
      case 392:
      case 394: {
        String description = getLibraryString(iconIndexes[2 * cursorX4 + 1]);
        drawOptionButtonIcon(screenGraphics, 102, 314, textFont, getLibraryString(33), textFont, "", 152, 1, null, -1, false, 81, cursorX4 + 1, cursorY);
        textFont.setStyle(1);
        textFont.drawString(screenGraphics, getLibraryString(pendingW), 88, 30, 3);
        // The style is left at 0 afterwards rather than restored.
        textFont.setStyle(0);
        textFont.wrap(description, 152);
        textFont.drawWrapped(screenGraphics, description, BitmapFont.wrappedLines, 88, 102, 0, -1, 3);
        break;
      }
      case 224: {
        drawResultPanel(graphics, true);
        break;
      }
      case 240: {
        drawLevelPrompt(241, 4, screenGraphics);
        break;
      }
      case 242: {
        drawLevelPrompt(243, 2, screenGraphics);
      }
    }
  }
}
