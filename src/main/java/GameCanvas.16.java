/*
 * Advances the board's per-frame phases on shared static state, for an 8-column, 64-cell grid
 * drawn at 21 pixels per cell. updateBoard resolves the runs listed in the group arrays: it scores
 * them, counts each selected cell down and bursts it, then places new special tiles and hands
 * control on through boardMode. updateTurnState and updateLevelStart run end-of-turn and
 * level-start sweeps that walk the board from both corners, one step per frame. Every phase is
 * driven by stateTicks, which each method advances and resets, so each must be called once per
 * frame in turn.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] palette;
    public static final int[] TILE_Y;
    public static final int[] TILE_FLAGS;
    public static int charsPerLine;
    public static int frameCounter2;
    public static int clearCounter;
    public static boolean gameOver;
    public static int hintCount2;
    public static int[] cellOwner;
    public static int[] cellValue;
    public static int[] cellRows;
    public static int[] cellMarks;
    public static int[] cellDepth;
    public static int[] animFrames;
    public static int itemCursor;
    public static byte bombType;
    public static BitmapFont currentScreen;
    public static int cursorX2;
    public static int coinCount;
    public static int bestScore;
    public static int levelIndex2;
    public static boolean flipBoard;
    public static boolean completed;
    public static boolean isWon;
    public static int comboCount;
    public static int bonusPoints;
    public static int ballCount;
    public static int gridRows;
    public static byte difficulty2;
    public static int boardBottom;
    public static boolean showHint;
    public static int boardWidth;
    public static int boardHeight;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int boardStride;
    public static int animationTicks;
    public static int boardPadding;
    public static int comboMeter;
    public static boolean campaignMode;
    /**
     * Per-cell tile word indexed row * 8 + col. The low byte holds the tile type, where 0..5 are
     * plain types with their own sprites, and higher bits hold item flags and a 32768 "bursting"
     * mark that updateBoard sets and later clears.
     */
    public static int[] boardTiles;
    public static int[] cellHasItem;
    public static int[] cellLinked;
    public static int[] cellRevealed;
    /**
     * Nonzero marks a cell taken into the current resolve; together with cellState it decides
     * which cells updateBoard counts down and bursts.
     */
    public static byte[] cellSelected;
    /**
     * Per-cell countdown, in frames, used while stateTicks is 2; the cell bursts on the frame it
     * reaches zero.
     */
    public static int[] cellState;
    /**
     * Per-cell marker set on one cell of a long run: 4 for a run of 4, 8 for longer runs, or the
     * run length when the marked cell is fadeLevel or breakCount. Values 4..8 select the alternate
     * burst frame.
     */
    public static byte[] musicOffsets;
    public static byte[] musicFlags;
    public static int[] cellDrawType;
    public static int[] cellColsCache;
    public static int[] cellOffsetY;
    public static int drawCount;
    public static int[] decodedA;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int boardMode;
    /**
     * Phase counter shared by the update methods. Each call increments it, and specific values
     * trigger one-shot steps; methods also jump it forward or reset it to 0 to move between
     * phases.
     */
    public static int stateTicks;
    public static int gameMode2;
    public static int breakCount;
    public static int fadeLevel;
    /**
     * groupSize, groupStart, groupAxis, groupLane and groupActive are parallel arrays over the
     * first groupCount runs. A run whose axis is 2 covers groupStart + k; any other axis covers
     * groupStart + k * 8, one row per step.
     */
    public static int[] groupSize;
    public static int[] groupStart;
    public static byte[] groupAxis;
    public static int[] groupLane;
    public static byte[] groupActive;
    public static int currentScore;
    public static String titleText;
    public static int comboLevel;
    public static int groupCount;
    public static int itemIndex;
    public static boolean allFilled;
    public static boolean isPending;
    public static int blinkTimer;
    public static boolean canInput;
    public static boolean hasPushTile;
    public static int targetCount;
    public static boolean hasChainTile;
    public static int chainLength;
    public static int chainCount3;
    /**
     * Chain goal entries indexed by chainLength. Each entry's high nibble plus 2 is the required
     * run size and its low nibble is the required lane, so an entry of 0x13 asks for a run of 3 in
     * lane 3.
     */
    public static short[] iconData;
    public static int cellWeight;
    public static int chainBonus;
    public static int cursorStartX;
    public static int cursorDeltaX;
    public static int cursorStartY;
    public static int cursorDeltaY;
    public static byte frameCounter;
    public static int multiplier;
    public static byte[] levelUnlocks1;
    public static int unlockIndex1;
    public static byte[] levelUnlocks4;
    public static int progressF;
    public static boolean hasTrap;
    public static boolean hasDropped;
    public static int hintCounter;
    public static boolean hasMerged;
    public static int[] baseStats;
    public static int[] typeTally;
    public static int totalGroups;
    public static int groupEvents;
    public static int hiScoreC;
    public static int labelH;
    public static int bestChain;
    public static int chainCounter;
    public static int labelM;
    public static int fourGroupCount;
    public static int fiveGroupCount;
    public static int countA;
    public static int bestScore3;
    public static int activeActorCount;
    public static int flagBits2;
    public static boolean isSaving;
    public static boolean isRestoring;
    public static int pressCount;
    public static BitmapFont textFont;
    public static BitmapFont[] sprites2;
    public static BitmapFont cellImage;

    /**
     * Resolves one turn over several frames. On tick 1 it scores the runs and arms their cells. On
     * tick 2 it counts down and bursts the armed cells, staying in that phase while any countdown
     * is running. On tick 3 it clears the selections, and once no actors remain it places new
     * special tiles and sets boardMode to 4. processMatchQueue runs every frame, even while
     * hintCounter or comboMeter hold the phase still.
     */
    private static void updateBoard() {
        int tmpA = 0;
        int tmpB = 0;
        // Records the first cell of a run that equals fadeLevel or breakCount when several runs
        // resolve at comboLevel 1. That cell later receives an extra sprite when it bursts.
        int tmpC = -1;
        // Holds the highlighted cell of the last run processed at comboLevel 3, or -1 if there is
        // none.
        int powerCell = -1;
        GameCanvas.processMatchQueue();
        if (hintCounter > 0) {
            --hintCounter;
            return;
        }
        if (comboMeter > 0) {
            return;
        }
        // The first frame of a turn takes stateTicks from 0 to 1, so the block below runs once per
        // turn and then moves straight to phase 2.
        ++stateTicks;
        if (stateTicks == 1) {
            // The sound track is 19 by default and 20 when any run is longer than 3.
            int anthemTrack = 19;
            if (groupCount >= 1) {
                int gi;
                int maxSize = 0;
                for (gi = 0; gi < groupCount; ++gi) {
                    if (groupSize[gi] <= maxSize) continue;
                    maxSize = groupSize[gi];
                }
                if (maxSize > 3) {
                    anthemTrack = 20;
                }
                GameCanvas.configureSound(anthemTrack, 1, 3);
                GameCanvas.startSound(30);
            }
            stateTicks = 2;
            // Clears the selections and countdowns from the last turn. Markers in musicOffsets are
            // cleared only when runs exist, so they survive a turn with no runs.
            for (int c = 0; c < 64; ++c) {
                cellSelected[c] = 0;
                cellState[c] = 0;
                if (groupCount == 0) continue;
                musicOffsets[c] = 0;
            }
            // With cursorStartX set to boardWidth and the delta at 0, the score popup lands at
            // boardOriginX + boardWidth * 21 / 2. On an 8-wide board that is 84 pixels in, the
            // horizontal middle.
            cursorStartX = boardWidth;
            cursorDeltaX = 0;
            cursorStartY = boardHeight;
            cursorDeltaY = 0;
            frameCounter = 2;
            chainBonus = 0;
            multiplier = 1;
            // Keeps lifetime tallies of runs by length. Runs of 6 or more are not counted here.
            for (int g = 0; g < groupCount; ++g) {
                switch (groupSize[g]) {
                    case 3: {
                        ++labelM;
                        break;
                    }
                    case 4: {
                        ++fourGroupCount;
                        break;
                    }
                    case 5: {
                        ++fiveGroupCount;
                    }
                }
            }
            // A group matching the next entry of the chain goal (size and lane) advances it
            for (int g = 0; g < groupCount; ++g) {
                // Needs an active, non-zero-axis run and a chain goal. Several runs in one turn
                // can each advance the goal by one.
                if (groupAxis[g] == 0 || groupActive[g] == 0 || !hasChainTile || groupSize[g] != (iconData[chainLength] >> 4) + 2 || groupLane[g] != (iconData[chainLength] & 0xF)) continue;
                ++chainLength;
            }
            // Only turns with two or more runs count as group events and can raise the hiScoreC
            // and labelH records.
            if (groupCount > 1) {
                ++groupEvents;
                if (hiScoreC < groupCount) {
                    hiScoreC = groupCount;
                }
                if (labelH < groupCount) {
                    labelH = groupCount;
                }
            }
            if (gameMode2 == 0 || gameMode2 == 1 || gameMode2 == 2 || gameMode2 == 3 || gameMode2 == 7 || gameMode2 == 6 || gameMode2 == 8 || gameMode2 == 4) {
                int c;
                // After a drop, the bonus is the count of cells holding an item times cellWeight,
                // with no multiplier applied.
                if (hasDropped) {
                    int litCount = 0;
                    for (c = 0; c < 64; ++c) {
                        if (cellHasItem[c] == 0) continue;
                        ++litCount;
                    }
                    chainBonus = litCount * cellWeight;
                } else {
                    // The multiplier is the largest of comboLevel, each run's size minus 2 (capped
                    // at 3), 4 when there are two runs, and 5 when there are three or more. For
                    // example, one run of 4 at comboLevel 1 gives max(1, 2) = 2.
                    multiplier = multiplier > comboLevel ? multiplier : comboLevel;
                    for (c = 0; c < groupCount; ++c) {
                        multiplier = multiplier > (groupSize[c] - 2 < 3 ? groupSize[c] - 2 : 3) ? multiplier : (groupSize[c] - 2 < 3 ? groupSize[c] - 2 : 3);
                    }
                    if (groupCount >= 3) {
                        multiplier = multiplier > 5 ? multiplier : 5;
                    } else if (groupCount >= 2) {
                        multiplier = multiplier > 4 ? multiplier : 4;
                    }
                    // chainBonus is reassigned on each pass, so it ends with the value from the
                    // last run: size * cellWeight * multiplier.
                    for (c = 0; c < groupCount; ++c) {
                        tmpB = groupSize[c];
                        chainBonus = tmpB * cellWeight * multiplier;
                    }
                }
            }
            tmpC = -1;
            for (int g = 0; g < groupCount; ++g) {
                tmpB = groupSize[g];
                tmpA = 0;
                powerCell = -1;
                // An axis of 2 walks the run along a row with step 1. The else branch walks a
                // column with step 8.
                if (groupAxis[g] == 2) {
                    for (int k = 0; k < tmpB; ++k) {
                        GameCanvas.activateCell(groupStart[g] + k, groupAxis[g], groupLane[g]);
                        // At most one marker per run (tmpA) is placed on a cell equal to fadeLevel
                        // or breakCount, and its value is the run length.
                        if (tmpB > 3 && comboLevel == 1 && tmpA == 0 && (groupStart[g] + k == fadeLevel || groupStart[g] + k == breakCount)) {
                            musicOffsets[groupStart[g] + k] = (byte)tmpB;
                            tmpA = 1;
                        }
                        if (comboLevel != 1 || hasDropped || gameMode2 == 4 || groupCount <= 1 || groupStart[g] + k != fadeLevel && groupStart[g] + k != breakCount || tmpC != -1) continue;
                        tmpC = groupStart[g] + k;
                    }
                    // With no such cell, the marker goes near the run's middle: value 4 at offset
                    // 1 for a run of 4, and value 8 at offset 2 for 5 or 6, or at offset 3 for 7
                    // and more.
                    if (tmpB > 3 && tmpA == 0) {
                        switch (tmpB) {
                            case 4: {
                                musicOffsets[groupStart[g] + 1] = 4;
                                break;
                            }
                            case 5: {
                                musicOffsets[groupStart[g] + 2] = 8;
                                break;
                            }
                            case 6: {
                                musicOffsets[groupStart[g] + 2] = 8;
                                break;
                            }
                            default: {
                                musicOffsets[groupStart[g] + 3] = 8;
                            }
                        }
                    }
                    // At comboLevel 3, the highlighted cell uses the same offsets: 1 for runs of 3
                    // or 4, 2 for 5 or 6, and 3 otherwise.
                    if (comboLevel == 3) {
                        switch (tmpB) {
                            case 3: {
                                powerCell = groupStart[g] + 1;
                                break;
                            }
                            case 4: {
                                powerCell = groupStart[g] + 1;
                                break;
                            }
                            case 5: {
                                powerCell = groupStart[g] + 2;
                                break;
                            }
                            case 6: {
                                powerCell = groupStart[g] + 2;
                                break;
                            }
                            default: {
                                powerCell = groupStart[g] + 3;
                            }
                        }
                    }
                } else {
                    for (int k = 0; k < tmpB; ++k) {
                        GameCanvas.activateCell(groupStart[g] + k * 8, groupAxis[g], groupLane[g]);
                        if (tmpB > 3 && comboLevel == 1 && tmpA == 0 && (groupStart[g] + k * 8 == fadeLevel || groupStart[g] + k * 8 == breakCount)) {
                            musicOffsets[groupStart[g] + k * 8] = (byte)tmpB;
                            tmpA = 1;
                        }
                        if (comboLevel != 1 || hasDropped || gameMode2 == 4 || groupCount <= 1 || groupStart[g] + k * 8 != fadeLevel && groupStart[g] + k * 8 != breakCount || tmpC != -1) continue;
                        tmpC = groupStart[g] + k * 8;
                    }
                    // These are the column versions of the offsets above, each multiplied by the
                    // row stride of 8.
                    if (tmpB > 3 && tmpA == 0) {
                        switch (tmpB) {
                            case 4: {
                                musicOffsets[groupStart[g] + 8] = 4;
                                break;
                            }
                            case 5: {
                                musicOffsets[groupStart[g] + 16] = 8;
                                break;
                            }
                            case 6: {
                                musicOffsets[groupStart[g] + 16] = 8;
                                break;
                            }
                            default: {
                                musicOffsets[groupStart[g] + 24] = 8;
                            }
                        }
                    }
                    if (comboLevel == 3) {
                        switch (tmpB) {
                            case 3: {
                                powerCell = groupStart[g] + 8;
                                break;
                            }
                            case 4: {
                                powerCell = groupStart[g] + 8;
                                break;
                            }
                            case 5: {
                                powerCell = groupStart[g] + 16;
                                break;
                            }
                            case 6: {
                                powerCell = groupStart[g] + 16;
                                break;
                            }
                            default: {
                                powerCell = groupStart[g] + 24;
                            }
                        }
                    }
                }
                if (powerCell == -1) continue;
                // Converts the cell index to its pixel center. Cell 19 is column 3, row 2, which
                // gives boardOriginX + 73 and boardOriginY + 52.
                int cellCol = powerCell % 8;
                int cellRow = powerCell / 8;
                int px = boardOriginX + cellCol * 21 + 10;
                int py = boardOriginY + cellRow * 21 + 10;
                GameCanvas.insertActor(new AnimatedSprite(2, new int[]{381, 7, 1}, GameCanvas.textFont, px, py, null), 51);
            }
            if (chainCounter > bestChain) {
                bestChain = chainCounter;
            }
            totalGroups += groupCount;
            // Tallies each run by the type of its first cell. Cells that are not plain types (6
            // and up) are skipped.
            for (int g = 0; g < groupCount; ++g) {
                int type = boardTiles[groupStart[g]];
                if (type >= 6) continue;
                int[] arrn = typeTally;
                int n = type;
                arrn[n] = arrn[n] + 1;
            }
        }
        // In mode 6, once the board is complete, the turn ends at tick 3. That step shows the
        // popup, unlocks progressF, saves, and switches to screen mode 6, skipping the burst
        // phase.
        if (gameMode2 == 6 && allFilled) {
            if (stateTicks == 3) {
                GameCanvas.spawnEffect(chainBonus, boardOriginX + (cursorStartX + cursorDeltaX) * 21 / 2, boardOriginY + (cursorStartY + cursorDeltaY) * 21 / 2);
                isPending = false;
                if (progressF >= 0) {
                    levelUnlocks4[progressF] = 1;
                }
                GameCanvas.persistRecord(true);
                stateTicks = 0;
                blinkTimer = 0;
                GameCanvas.clearActors();
                GameCanvas.setScreenMode(6);
            }
            return;
        }
        if (gameMode2 == 6 && isPending) {
            int textIndex;
            if (stateTicks == 1) {
                textIndex = 283 + progressF;
                GameCanvas.setTitle(GameCanvas.getLibraryString(textIndex));
                GameCanvas.startPage(1);
                GameCanvas.setTitle(GameCanvas.getLibraryString(textIndex));
                GameCanvas.setSubtitle(GameCanvas.getLibraryString(77));
                GameCanvas.setFooter(GameCanvas.getLibraryString(386));
                GameCanvas.measureMenu();
                GameCanvas.setPanelLayout(5, 5);
            } else {
                // On a later tick the pending flag is dropped and the selection is reset.
                isPending = false;
                GameCanvas.resetSelection();
            }
        }
        if (stateTicks == 2) {
            // Count down each selected cell and burst it once its timer runs out
            for (int c = 0; c < 64; ++c) {
                int type;
                int flash;
                // Any cell still counting down resets stateTicks to 1, so the next call increments
                // it back to 2 and repeats this loop. Only a frame with no countdowns left lets
                // the phase move on to 3.
                if (cellSelected[c] == 0 || cellState[c] <= 0) continue;
                --cellState[c];
                stateTicks = 1;
                if (cellState[c] > 0) continue;
                int cellCol = c % 8;
                int cellRow = c / 8;
                int px = boardOriginX + cellCol * 21 + 10;
                int py = boardOriginY + cellRow * 21 + 10;
                // Only plain types 0..5 get burst sprites. sprites2 holds their per-type images
                // starting at index 32.
                if ((type = boardTiles[c] & 255) < 6) {
                    flash = 1;
                    GameCanvas.insertActor(new AnimatedSprite(1, new int[]{0}, sprites2[32 + type], px, py, null), flash);
                    if (musicOffsets[c] > 3 && musicOffsets[c] <= 8) {
                        GameCanvas.insertActor(new AnimatedSprite(1, new int[]{1, type}, cellImage, px, py, null), flash);
                    } else {
                        GameCanvas.insertActor(new AnimatedSprite(1, new int[]{0, type}, cellImage, px, py, null), flash);
                    }
                    if (tmpC == c && powerCell == -1) {
                        GameCanvas.insertActor(new AnimatedSprite(2, new int[]{380, 7, 1}, GameCanvas.textFont, px, py, null), 51);
                    }
                }
                if (cellHasItem[c] == 0) continue;
                // Item effects are checked in a fixed order by flag bits: 3840 first, then 4096
                // (with musicFlags bits 1 and 2 picking sprite frame pairs), then 65536, then
                // 524288. Only the first matching flag applies.
                if ((boardTiles[c] & 3840) != 0) {
                    GameCanvas.addActor(new AnimatedSprite(1, new int[]{0}, sprites2[18], px, py, null));
                    GameCanvas.configureSound(16, 1, 2);
                } else if ((boardTiles[c] & 4096) != 0) {
                    flash = 1;
                    if ((musicFlags[c] & flash) != 0) {
                        GameCanvas.addActor(new AnimatedSprite(1, new int[]{0}, sprites2[17], px, py, null));
                        GameCanvas.addActor(new AnimatedSprite(1, new int[]{1}, sprites2[17], px, py, null));
                    }
                    flash = 2;
                    if ((musicFlags[c] & flash) != 0) {
                        GameCanvas.addActor(new AnimatedSprite(1, new int[]{2}, sprites2[17], px, py, null));
                        GameCanvas.addActor(new AnimatedSprite(1, new int[]{3}, sprites2[17], px, py, null));
                    }
                    musicFlags[c] = 0;
                    GameCanvas.configureSound(28, 1, 2);
                } else if ((boardTiles[c] & 65536) != 0) {
                    // This sprite is placed at the fixed point 88,102 rather than at the cell.
                    GameCanvas.insertActor(new AnimatedSprite(1, new int[]{0}, sprites2[19], 88, 102, null), 10);
                    GameCanvas.tickSweep();
                    GameCanvas.configureSound(27, 1, 1);
                } else if ((boardTiles[c] & 524288) != 0) {
                    GameCanvas.configureSound(23, 1, 1);
                }
                // baseStats keeps a remaining count per plain type and drops by one for each
                // burst.
                if (type < 6) {
                    int[] arrn = baseStats;
                    int n = type;
                    arrn[n] = arrn[n] - 1;
                }
                int[] arrn = boardTiles;
                int n = c;
                // Marks the tile as burst. The final phase clears this bit on every cell with the
                // mask -32769, which is ~32768.
                arrn[n] = arrn[n] | 32768;
            }
        }
        // Tick 3 runs once: it clears the selections and moves to 4. The step below then waits
        // until no actors are active.
        if (stateTicks == 3) {
            ++stateTicks;
            for (int c = 0; c < 64; ++c) {
                cellSelected[c] = 0;
            }
        }
        if (stateTicks >= 3 && activeActorCount == 0) {
            int bombKind;
            int maxGroup;
            GameCanvas.spawnEffect(chainBonus, boardOriginX + (cursorStartX + cursorDeltaX) * 21 / 2, boardOriginY + (cursorStartY + cursorDeltaY) * 21 / 2);
            if (hasTrap) {
                hasMerged = true;
                campaignMode = true;
                comboMeter = 10;
                hasTrap = false;
            }
            // Mode 1 completes once the score including this turn's bonus reaches itemIndex.
            if (gameMode2 == 1 && currentScore + chainBonus >= itemIndex) {
                allFilled = true;
                levelUnlocks1[unlockIndex1] = 1;
            }
            // Mode 8 has three goals, checked in order: a score of at least decodedA[levelIndex2 +
            // 1] when no push or chain goal applies, targetCount reaching 0, or chainLength
            // reaching chainCount3. Each one ends the turn and switches to screen mode 6.
            if (gameMode2 == 8) {
                countA = currentScore;
                if (currentScore >= decodedA[levelIndex2 + 1] && !hasPushTile && !hasChainTile) {
                    allFilled = true;
                    stateTicks = 0;
                    blinkTimer = 0;
                    GameCanvas.setScreenMode(6);
                    return;
                }
                if (hasPushTile && targetCount <= 0) {
                    allFilled = true;
                    stateTicks = 0;
                    blinkTimer = 0;
                    GameCanvas.setScreenMode(6);
                    return;
                }
                if (hasChainTile && chainLength == chainCount3) {
                    allFilled = true;
                    stateTicks = 0;
                    blinkTimer = 0;
                    GameCanvas.setScreenMode(6);
                    return;
                }
            }
            // arole counts the runs that are active and have a non-zero axis. maxGroup is the
            // longest run length, and it is found only when arole is at least 1.
            int arole = groupCount;
            for (int g = 0; g < groupCount; ++g) {
                if (groupAxis[g] != 0 && groupActive[g] != 0) continue;
                --arole;
            }
            maxGroup = 0;
            if (arole >= 1) {
                for (int g = 0; g < groupCount; ++g) {
                    if (groupSize[g] <= maxGroup) continue;
                    maxGroup = groupSize[g];
                }
            }
            for (int c = 0; c < 64; ++c) {
                int[] arrn = boardTiles;
                int n = c;
                arrn[n] = arrn[n] & -32769;
            }
            int startGroup = 0;
            int startIndex = 0;
            boolean found = false;
            int cellPos = 0;
            if (groupCount != 0) {
                // Picks a random run with a non-zero axis. This requires at least one such run, or
                // the loop does not end.
                do {
                    startGroup = GameCanvas.randomBelow(groupCount);
                } while (groupAxis[startGroup] == 0);
                int itm = GameCanvas.randomBelow(groupSize[startGroup]);
                int originGroup = startGroup;
                int originIndex = itm;
                startIndex = itm;
                // Walk the groups from a random cell until a plain tile is found
                do {
                    if (groupAxis[startGroup] == 2) {
                        cellPos = groupStart[startGroup] + startIndex;
                    } else {
                        cellPos = groupStart[startGroup] + startIndex * 8;
                    }
                    found = boardTiles[cellPos] >= 0 && boardTiles[cellPos] < 6;
                    if (found) break;
                    ++startIndex;
                    if (startIndex < groupSize[startGroup]) continue;
                    startIndex = 0;
                    ++startGroup;
                    if (startGroup < groupCount) continue;
                    startGroup = 0;
                } while (startIndex != originIndex || startGroup != originGroup);
                // Two qualifying runs, both shorter than 4, add a special tile at the found cell,
                // moved down through any linked cells below it. The check cellIdx < 56 keeps
                // cellIdx + 8 inside the 64 cells.
                if (found && gameMode2 != 4 && arole == 2 && maxGroup < 4) {
                    int cellIdx = cellPos;
                    while (cellIdx < 56 && cellLinked[cellIdx + 8] != 0) {
                        cellIdx += 8;
                    }
                    bombKind = GameCanvas.choosePowerType(1);
                    int unusedIdx = 0;
                    boardTiles[cellIdx] = 24 | bombKind;
                    cellHasItem[cellIdx] = 0;
                    GameCanvas.queueEffect(boardTiles[cellIdx]);
                }
                // Only the first arole entries of the group arrays are checked here, and each run
                // of 4 or more outside mode 4 can add one special tile.
                for (int g = 0; g < arole; ++g) {
                    int size = groupSize[g];
                    if (size < 4 || gameMode2 == 4) continue;
                    // Search outward from the middle of the group for a plain tile
                    int itmpos = size / 2;
                    int dir = -1;
                    int m;
                    do {
                        if (groupAxis[g] == 2) {
                            m = groupStart[g] + itmpos;
                        } else {
                            m = groupStart[g] + itmpos * 8;
                        }
                        if (boardTiles[m] < 0 || boardTiles[m] >= 6) {
                            m = -1;
                            itmpos += dir;
                            dir = dir < 0 ? 1 - dir : -1 - dir;
                        }
                    } while (itmpos >= 0 && itmpos < size && m == -1);
                    if (m == -1) continue;
                    bombKind = GameCanvas.choosePowerType(2);
                    // Runs of 5 or more give flag 524288 with a 15 percent chance and 65536
                    // otherwise, and they raise comboCount. Shorter runs raise bonusPoints. Both
                    // counters stop at 101.
                    if (size >= 5) {
                        int roll = GameCanvas.randomBelow(100);
                        if (roll < 15) {
                            bombKind = 524288;
                        } else {
                            bombKind = 65536;
                        }
                        if (comboCount < 101) {
                            ++comboCount;
                        }
                    } else {
                        if (bonusPoints < 101) {
                            ++bonusPoints;
                        }
                    }
                    boardTiles[m] = 24 | bombKind;
                    cellHasItem[m] = 0;
                    GameCanvas.queueEffect(boardTiles[m]);
                }
                // Every cell still holding an item becomes tile 25 at the end of the turn.
                for (int c = 0; c < 64; ++c) {
                    if (cellHasItem[c] == 0) continue;
                    boardTiles[c] = 25;
                }
            }
            // Resets the phase so the next turn starts again at tick 1.
            hasDropped = false;
            stateTicks = 0;
            boardMode = 4;
            GameCanvas.tickIntroAnimation();
        }
        GameCanvas.smoothStep(14);
    }

    /**
     * Spawns the burst sprite for a plain tile and then sets the cell to 25. A tile of 26 is first
     * turned into 0 only when cellRevealed is in 0..4; otherwise the cell is left unchanged.
     */
    private static void revealCell(int cell) {
        if (boardTiles[cell] == 26) {
            if (cellRevealed[cell] < 0 || cellRevealed[cell] >= 5) {
                return;
            }
            boardTiles[cell] = 0;
        }
        int type;
        if ((type = boardTiles[cell] & 255) < 6) {
            // Uses the cached per-cell pixel offsets instead of computing them from col * 21 and
            // row * 21.
            int px = boardOriginX + cellColsCache[cell] + 10;
            int py = boardOriginY + cellOffsetY[cell] + 10;
            GameCanvas.addActor(new AnimatedSprite(1, new int[]{0}, sprites2[32 + type], px, py, null));
        }
        boardTiles[cell] = 25;
    }

    /**
     * End-of-turn sequence. It banks the score, then clears cells from the two opposite corners
     * toward the middle with the draw state trailing behind, and finally switches to screen mode
     * 46. Mode 4 skips the sweep.
     */
    private static void updateTurnState() {
        if (isSaving) {
            GameCanvas.advanceScroll();
        }
        if (levelIndex2 == 55) {
            isWon = true;
        }
        // Thanks to short-circuiting, trySave is called only when flag 65536 is set or
        // clearCounter is 0. The sequence runs only when that call fails or is skipped.
        if ((flagBits2 & 65536) == 0 && clearCounter != 0 || !GameCanvas.trySave()) {
            ++stateTicks;
            if (stateTicks == 1) {
                breakCount = -1;
            }
            if (stateTicks == 15) {
                GameCanvas.configureSound(12, 1, 1);
            }
            // The score is added to coinCount on the first tick whenever the board is complete.
            // Only a flipped board also fills a cell and saves.
            if (stateTicks == 1 && allFilled && flipBoard) {
                coinCount += currentScore;
                showHint = GameCanvas.fillCell();
                GameCanvas.persistRecord(true);
            } else if (stateTicks == 1 && allFilled && !flipBoard) {
                coinCount += currentScore;
                showHint = false;
            }
            if (gameMode2 == 4) {
                GameCanvas.setScreenMode(46);
                stateTicks = 0;
                return;
            }
            if (stateTicks < 2) {
                return;
            }
            if (stateTicks < 100) {
                // Clear the board from both corners toward the middle; draw state follows 18 steps behind
                int c = stateTicks - 2;
                int colA = c % boardWidth;
                int rowA = c / boardWidth;
                int leftA = colA + rowA * 8;
                int rightA = boardWidth - colA - 1 + (boardHeight - rowA - 1) * 8;
                if (leftA <= rightA) {
                    GameCanvas.revealCell(leftA);
                    GameCanvas.revealCell(rightA);
                }
                int trail;
                // The draw-type reset runs 18 steps behind. Once its two positions cross,
                // stateTicks jumps to 214 in mode 8, reaching 215 on the next frame, or to 203
                // otherwise, adding 12 idle frames.
                if ((trail = stateTicks - 2 - 18) >= 0) {
                    int colB = trail % boardWidth;
                    int rowB = trail / boardWidth;
                    int leftB = colB + rowB * 8;
                    int rightB;
                    if ((rightB = boardWidth - colB - 1 + (boardHeight - rowB - 1) * 8) < leftB) {
                        if (gameMode2 != 8) {
                            stateTicks = 203;
                            return;
                        }
                        stateTicks = 214;
                        return;
                    }
                    cellDrawType[leftB] = -1;
                    cellDrawType[rightB] = -1;
                }
            } else if (stateTicks == 215) {
                if (allFilled) {
                    GameCanvas.clearActors();
                }
            } else if (stateTicks == 216) {
                GameCanvas.setScreenMode(46);
                stateTicks = 0;
            }
            if (gameMode2 == 7 && stateTicks == 1) {
                bestScore += currentScore;
                if (currentScore > bestScore3) {
                    bestScore3 = currentScore;
                }
                // Passes the number of whole days since the epoch, since one day is 86,400,000
                // milliseconds.
                GameCanvas.insertTopScore((int)(System.currentTimeMillis() / 86400000L));
                GameCanvas.persistRecord(true);
            }
        }
    }

    /**
     * Level-start sequence. It sets aside the score, seals unrevealed cells in mode 0 or sweeps
     * the draw state in other modes, and on tick 30 opens screen 2 with the menu.
     */
    private static void updateLevelStart() {
        // pressCount of 0 means no score is held yet. The current score moves into pressCount and
        // currentScore is zeroed until completed restores it.
        if (pressCount == 0) {
            isRestoring = true;
            pressCount = currentScore;
            currentScore = 0;
        }
        if (gameMode2 == 7) {
            completed = true;
        }
        if (currentScore > 0 && !flipBoard && !canInput && isRestoring) {
            GameCanvas.insertTopScore((int)(System.currentTimeMillis() / 86400000L));
            GameCanvas.persistRecord(true);
        }
        if (completed) {
            currentScore = pressCount;
            isRestoring = false;
        }
        if (isSaving) {
            GameCanvas.advanceScroll();
        }
        ++stateTicks;
        if (stateTicks == 1) {
            showHint = false;
            if (gameMode2 == 0) {
                int c;
                int ox;
                int py;
                int px;
                for (c = 0; c < 64; ++c) {
                    // In mode 0, each cell whose cellRevealed is in 0..4 becomes tile 26 and
                    // pushes nearby tiles away from its pixel corner with strength 200.
                    if (cellRevealed[c] == -1 || cellRevealed[c] >= 5) continue;
                    boardTiles[c] = 26;
                    ox = 21 * (c % 8);
                    py = 21 * (c / 8);
                    GameCanvas.repelTilesFrom(ox, py, 200);
                    px = ox + boardOriginX;
                    py += boardOriginY;
                    GameCanvas.addActor(new AnimatedSprite(1, new int[]{0}, sprites2[30], px, py, null));
                }
                GameCanvas.updateLockState();
            }
            if (gameMode2 == 7) {
                bestScore += currentScore;
                if (currentScore > bestScore3) {
                    bestScore3 = currentScore;
                }
                GameCanvas.insertTopScore((int)(System.currentTimeMillis() / 86400000L));
                GameCanvas.persistRecord(true);
            }
        }
        if (gameMode2 == 0) {
            if (stateTicks == 4) {
                for (int c = 0; c < 64; ++c) {
                }
            }
        } else if (stateTicks >= 2 && stateTicks < 30) {
            int unused0 = 0;
            int unused1 = 0;
            int unused2 = 0;
            int unused3 = 0;
            int c;
            if ((c = stateTicks - 2) >= 0) {
                int cellA = c % boardWidth;
                int cellB = c / boardWidth;
                int leftA = cellA + cellB * 8;
                int rightA;
                if ((rightA = boardWidth - cellA - 1 + (boardHeight - cellB - 1) * 8) < leftA) {
                    return;
                }
                cellDrawType[leftA] = -1;
                cellDrawType[rightA] = -1;
            }
        }
        if (stateTicks == 30) {
            itemCursor = 1;
            GameCanvas.setScreen(2);
            if (gameMode2 == 7) {
                int[] arrn;
                // The two menu lists differ only in their first entry, which depends on whether
                // gameMode2 is 7.
                animFrames = arrn = new int[]{78, 57, 58, 71, 65};
            } else {
                int[] arrn;
                animFrames = arrn = new int[]{77, 57, 58, 71, 65};
            }
            GameCanvas.setMenu(animFrames);
            GameCanvas.paintClipped(151, 194, 25, 15);
        }
    }

    /**
     * A flipped board releases the sound and refreshes the current screen; otherwise the selection
     * is reset.
     */
    private static void updateOnPause() {
        if (flipBoard) {
            GameCanvas.releaseSound();
            GameCanvas.updateCurrentScreen();
        } else {
            GameCanvas.resetSelection();
        }
    }

    /**
     * Switches to screen mode 8 and saves the record.
     */
    private static void showMainMenu() {
        GameCanvas.setScreenMode(8);
        GameCanvas.persistRecord(true);
    }
}
