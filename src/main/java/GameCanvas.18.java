/*
 * Runs a dialog overlay and a sorted list of actors, all through shared static state. Each tick,
 * updateDialog steps the dialog through opening, waiting and closing phases, driven by keyState
 * and countdowns. paintDialog draws the dialog from the same offset, zoom and page fields,
 * redrawing into screenGraphics only when bufferDirty is set. closeDialog sets dialogType to -1,
 * which isDialogActive and paintActors read. insertActor keeps actors ordered, updateActors
 * updates the list and compacts it, and paintActors draws it, while markActive and markInactive
 * keep activeActorCount in step. writeInt and readInt are matching little-endian int codecs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] LOOKUP_TABLE;
    public static int screenState;
    public static int frameCounter;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static boolean stateFlag;
    public static int[] primaryTable;
    public static int[] secondaryTable;
    public static int[] auxiliaryTable;
    public static int[] extraTable;
    public static int[] spareTable;
    public static int gameMode;
    public static AnimatedSprite activeSprite;
    /**
     * closeDialog writes 2 into each of the first 64 entries.
     */
    public static int[] cellDirty;
    public static int stageValue;
    public static int stageTimer;
    public static int stageStep;
    public static int stageCount;
    public static int stageLimit;
    public static int stageExtra;
    public static int boardMode;
    public static int blinkTimer;
    public static boolean boardHidden;
    /**
     * -1 means no dialog. 1 closes on a key, 2 pages on a key, 3 closes after a countdown and 4
     * pages after a countdown.
     */
    public static int dialogType;
    /**
     * 1 is opening, 2 is waiting and 3 is closing; any other value leaves updateDialog with
     * nothing to step.
     */
    public static int dialogPhase;
    /**
     * 0 doubles the zoom, 1 and 2 slide panelOffsetX to 0, 3 and 4 slide panelY to panelTargetY,
     * and 5 opens at once; exitMode uses the same numbering for closing.
     */
    public static int openEffect;
    public static int exitMode;
    public static int iconId;
    public static int animationId;
    /**
     * Reset to 0 on every phase change, so a value of 1 marks the first tick of a phase.
     */
    public static int phaseTicks;
    public static String statusText;
    public static String footerLabel;
    public static String[] pageTexts;
    public static int pageIndex;
    public static int pageDelay;
    /**
     * Reloaded into pageDelay on each page turn of a type 4 dialog, so every page waits equally
     * long.
     */
    public static int pageDelayReset;
    public static boolean confirmOnExit;
    /**
     * While false, paintDialog reuses what was last drawn into screenGraphics and only redraws the
     * parts that change each frame.
     */
    public static boolean bufferDirty;
    public static int zoomTarget;
    public static int zoomValue;
    public static int panelOffsetX;
    public static int panelTargetY;
    public static int panelY;
    public static int textAnchor;
    /**
     * Set to null whenever pageIndex advances.
     */
    public static short[] pageBuffer;
    public static boolean quitRequested;
    public static int menuOffset;
    public static int spriteHeight;
    /**
     * Held in ascending order; insertActor stops adding at 256 entries.
     */
    public static AnimatedSprite[] actors;
    public static int actorCount;
    /**
     * Counts the actors whose active flag is set, so every flag change must go through markActive
     * or markInactive.
     */
    public static int activeActorCount;
    public static boolean playerVisible;
    public static boolean choiceMade;
    public static int keyState;
    public static int drawDirty;
    public static int drawFlagB;
    public static BitmapFont textFont;
    public static BitmapFont[] sprites;

    /**
     * Advances the dialog: phase 1 runs the opening transition, phase 2 waits for input
     * or timers, phase 3 runs the closing transition.
     */
    private static void updateDialog() {
        phaseTicks++;
        switch (dialogPhase) {
            case 1:
                // Setup runs once, on the first tick of the opening phase, because phaseTicks was
                // reset to 0 on entry and has just been incremented.
                if (phaseTicks == 1) {
                    computeOffsets();
                    loadPageBuffer();
                }
                switch (openEffect) {
                    case 0:
                        // Doubling only grows a positive start value. Starting at 8 with a target
                        // of 100, the value runs 16, 32, 64, then 128, which is clamped to 100 on
                        // the fourth tick.
                        zoomValue *= 2;
                        if (zoomValue >= zoomTarget) {
                            zoomValue = zoomTarget;
                            phaseTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 1:
                        // Moves 21 units a tick toward 0 and clamps; a start of -63 arrives in
                        // exactly three ticks.
                        panelOffsetX += 21;
                        if (panelOffsetX >= 0) {
                            panelOffsetX = 0;
                            phaseTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 2:
                        panelOffsetX -= 21;
                        if (panelOffsetX <= 0) {
                            panelOffsetX = 0;
                            phaseTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 3:
                        // Moves the panel vertically toward panelTargetY, clamping so it never
                        // overshoots.
                        panelY += 21;
                        if (panelY >= panelTargetY) {
                            panelY = panelTargetY;
                            phaseTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 4:
                        panelY -= 21;
                        if (panelY <= panelTargetY) {
                            panelY = panelTargetY;
                            phaseTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 5:
                        phaseTicks = 0;
                        dialogPhase = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (dialogType) {
                    case 1:
                        // Any bit of 0x4020 ends the dialog. In gameMode 1, bit 0x8000 also ends
                        // it and calls resetSelection.
                        if ((keyState & 0x4020) != 0) {
                            phaseTicks = 0;
                            dialogPhase = 3;
                        }
                        if (gameMode == 1 && (keyState & 0x8000) != 0) {
                            phaseTicks = 0;
                            dialogPhase = 3;
                            resetSelection();
                        }
                        break;
                    case 2:
                        if ((keyState & 0x4020) != 0) {
                            pageIndex++;
                            pageBuffer = null;
                            // Stepping past the last page takes pageIndex back to the last page,
                            // so paintDialog's pageTexts[pageIndex] stays in range while the
                            // dialog closes.
                            if (pageIndex == pageTexts.length) {
                                pageIndex--;
                                phaseTicks = 0;
                                dialogPhase = 3;
                            }
                        }
                        break;
                    case 3:
                        // The dialog closes when the countdown reaches 0 or when a key bit of
                        // 0x4020 cuts it short; persistRecord(true) runs only when confirmOnExit
                        // is set.
                        pageDelay--;
                        if (pageDelay > 0 && (keyState & 0x4020) == 0) {
                            break;
                        }
                        phaseTicks = 0;
                        dialogPhase = 3;
                        if (confirmOnExit) {
                            persistRecord(true);
                        }
                        break;
                    case 4:
                        pageDelay--;
                        if (pageDelay > 0 && (keyState & 0x4020) == 0) {
                            break;
                        }
                        pageDelay = pageDelayReset;
                        pageIndex++;
                        pageBuffer = null;
                        if (pageIndex == pageTexts.length) {
                            pageIndex--;
                            phaseTicks = 0;
                            dialogPhase = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // choiceMade is cleared on every tick of the closing phase, not just once.
                choiceMade = false;
                switch (exitMode) {
                    case 0:
                        // Halves until the value is below 4. From 100 it runs 50, 25, 12, 6, 3,
                        // and closes on the fifth tick.
                        zoomValue /= 2;
                        if (zoomValue < 4) {
                            closeDialog();
                        }
                        break;
                    case 1:
                        // Slides the panel out 21 units a tick until it passes 176, or -176 in the
                        // mirrored case.
                        panelOffsetX += 21;
                        if (panelOffsetX >= 176) {
                            closeDialog();
                        }
                        break;
                    case 2:
                        panelOffsetX -= 21;
                        if (panelOffsetX <= -176) {
                            closeDialog();
                        }
                        break;
                    case 3:
                        panelY += 21;
                        if (panelY >= 306) {
                            closeDialog();
                        }
                        break;
                    case 4:
                        panelY -= 21;
                        if (panelY <= -102) {
                            closeDialog();
                        }
                        break;
                    case 5:
                        closeDialog();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Checked whatever the phase: bit 0x10000 while getScreen() is 4 saves first, then closes
        // the dialog and sets quitRequested.
        if ((keyState & 0x10000) != 0 && getScreen() == 4) {
            trySave();
            closeDialog();
            quitRequested = true;
        }
    }

    /** Draws the dialog panel, its icon, text, caption and optional animation. */
    private static void paintDialog(Graphics graphics) {
        int panelX = 0;
        // The width drops from 146 to 107 when an icon is shown.
        int panelWidth = 146;
        if (iconId != -1) {
            panelWidth -= 39;
        }
        // Only anchors 3 and 6 place the panel at 88 plus the slide offset and half of menuOffset;
        // any other anchor leaves panelX at 0.
        if (textAnchor == 3 || textAnchor == 6) {
            panelX = 88 + panelOffsetX;
            if (menuOffset != 0) {
                panelX += menuOffset >> 1;
            }
        }
        int textX = panelX;
        // Anchor 6 moves the text left by half its width: 73 without an icon, 53 with one.
        if (textAnchor == 6) {
            int textWidth = 146;
            if (iconId != -1) {
                textWidth -= 39;
            }
            textX -= textWidth >> 1;
        }
        int textY = panelY;
        String label = statusText;
        // Paging dialogs take their text from the current page and call loadPageBuffer on every
        // paint.
        if (dialogType == 2 || dialogType == 4) {
            label = pageTexts[pageIndex];
            loadPageBuffer();
        }
        // Fixed text and the icon are drawn into screenGraphics only when bufferDirty is set. Page
        // text is drawn straight onto graphics each frame, because the page can change.
        if (bufferDirty) {
            drawIcon(screenGraphics, iconId, (panelX - (panelWidth >> 1)) >> 1, panelY + 7, false);
            paintPanel();
            if (dialogType != 2 && dialogType != 4) {
                textFont.fontStyle = 1;
                textFont.drawString(screenGraphics, label, pageBuffer, textX, textY + 7, 0, -1, textAnchor);
            }
            bufferDirty = false;
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        if (dialogType == 2 || dialogType == 4) {
            textFont.fontStyle = 1;
            textFont.drawString(graphics, label, pageBuffer, textX, textY + 7, 0, -1, textAnchor);
        }
        if (iconId != -1) {
            // With panelX 88 and width 107, the icon x is (88 - 53) >> 1 = 17.
            int iconX = (panelX - (panelWidth >> 1)) >> 1;
            // Icons with bit 0x2000 set are drawn from sprites[28] and set both draw flags to -1;
            // other icons use drawIcon plus an overlay.
            if ((iconId & 0x2000) == 8192) {
                sprites[28].drawSprite(graphics, 4, 0, iconX, panelY + 7, 0, 0, 0);
                drawFlagB = -1;
                drawDirty = -1;
            } else {
                drawIcon(graphics, iconId, iconX, panelY + 7, false);
                drawIconOverlay(graphics, iconId, iconX, panelY + 7);
            }
        }
        if (footerLabel != null) {
            drawCaption(graphics, textFont, footerLabel, 1);
        }
        graphics.setClip(0, 0, 176, 204);
        // The animation runs only for animationId 1000 during the waiting phase. Because shift
        // binds looser than minus, y is (panelY - spriteHeight / 2) << 8 in 24.8 fixed point.
        if (animationId != -1 && dialogPhase == 2 && animationId == 1000) {
            activeSprite.xFixed = panelX << 8;
            activeSprite.yFixed = panelY - spriteHeight / 2 << 8;
            activeSprite.advanceFrame();
            activeSprite.paintFrame(graphics);
        }
    }

    /**
     * After this, isDialogActive returns false. All 64 cells are set to 2 and both draw flags to
     * -1.
     */
    private static void closeDialog() {
        dialogType = -1;
        resetInput(0);
        drawDirty = -1;
        drawFlagB = -1;
        for (int i = 0; i < 64; i++) {
            cellDirty[i] = 2;
        }
    }

    /**
     * True for any dialogType other than -1, including during the opening and closing transitions.
     */
    private static boolean isDialogActive() {
        if (dialogType != -1) {
            return true;
        }
        return false;
    }

    /**
     * Order 0 puts the actor after any existing actors of order 0 or lower.
     */
    private static void addActor(AnimatedSprite actor) {
        insertActor(actor, 0);
    }

    /** Inserts an actor into the list, kept sorted by render order. */
    private static void insertActor(AnimatedSprite actor, int order) {
        // When the list is full, the actor is dropped without its order being set.
        if (actorCount == 256) {
            return;
        }
        actor.order = order;
        int slot;
        // Scans back past larger orders only, so an equal order goes after existing peers. With
        // orders [0,10,50,60], inserting 50 gives slot 3.
        for (slot = actorCount; slot > 0 && actors[slot - 1].order > order; slot--) {}
        for (int i = actorCount; i > slot; i--) {
            actors[i] = actors[i - 1];
        }
        actors[slot] = actor;
        actorCount++;
    }

    private static void markActive(AnimatedSprite actor) {
        // The flag check stops the counter from counting an actor twice.
        if (!actor.active) {
            actor.active = true;
            activeActorCount++;
        }
    }

    public static void markInactive(AnimatedSprite actor) {
        if (actor.active) {
            actor.active = false;
            activeActorCount--;
        }
    }

    /** Updates live actors, then removes dead ones (type 0) and compacts the list. */
    private static void updateActors() {
        int removed = 0;
        for (int i = 0; i < actorCount; i++) {
            // Actors of type 0 are removed, and the active count drops if they were active. While
            // boardMode is 37 to 41, only type 3 actors are updated.
            if (actors[i].type == 0) {
                if (actors[i].active) {
                    activeActorCount--;
                }
                actors[i] = null;
                removed++;
            } else if (boardMode >= 37 && boardMode <= 41) {
                if (actors[i].type == 3) {
                    actors[i].update();
                }
            } else {
                actors[i].update();
            }
        }
        if (removed > 0) {
            // Compaction in one pass: readIndex finds the next non-null entry and moves it down,
            // which keeps the order. [A,null,null,B] becomes [A,B] and actorCount falls from 4 to
            // 2.
            int readIndex = 0;
            for (int writeIndex = 0; writeIndex < actorCount; writeIndex++) {
                if (actors[writeIndex] == null) {
                    if (readIndex <= writeIndex) {
                        readIndex = writeIndex + 1;
                    }
                    for (; readIndex < actorCount && actors[readIndex] == null; readIndex++) {}
                    if (readIndex == actorCount) {
                        break;
                    }
                    actors[writeIndex] = actors[readIndex];
                    actors[readIndex] = null;
                }
            }
            actorCount -= removed;
            return;
        }
    }

    /** Paints actors; when the player is shown, it is drawn between order <= 50 and the rest. */
    private static void paintActors(Graphics graphics) {
        // This relies on the ordering: actors with order up to 50 are drawn first, then the
        // player, then the rest.
        if (playerVisible && !boardHidden && !isDialogActive()) {
            int i;
            for (i = 0; i < actorCount && actors[i].order <= 50; i++) {
                actors[i].paint(graphics);
            }
            drawPlayer(graphics);
            for (; i < actorCount; i++) {
                actors[i].paint(graphics);
            }
        } else {
            for (int i = 0; i < actorCount; i++) {
                // Uses the same boardMode 37 to 41 filter as updateActors, so only type 3 actors
                // are drawn there.
                if (boardMode >= 37 && boardMode <= 41) {
                    if (actors[i].type == 3) {
                        actors[i].paint(graphics);
                    }
                } else {
                    actors[i].paint(graphics);
                }
            }
        }
    }

    private static void clearActors() {
        // References are cleared as well as counted out, along with blinkTimer.
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        activeActorCount = 0;
        blinkTimer = 0;
        actorCount = 0;
    }

    /** Writes a little-endian int and returns the next offset. */
    private static int writeInt(byte[] dst, int offset, int value) {
        // Least significant byte first: 0x12345678 is written as 78 56 34 12.
        dst[offset++] = (byte) (value & 0xff);
        dst[offset++] = (byte) (value >>> 8 & 0xff);
        dst[offset++] = (byte) (value >>> 16 & 0xff);
        dst[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }

    /** Reads a little-endian int. */
    private static int readInt(byte[] src, int offset) {
        // Masking each byte with 0xff undoes sign extension, so the bytes 78 56 34 12 read back as
        // 0x12345678.
        return src[offset++] & 0xff | (src[offset++] & 0xff) << 8 | (src[offset++] & 0xff) << 16 | (src[offset] & 0xff) << 24;
    }
}
