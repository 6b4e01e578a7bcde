/*
 * Holds the game's global state as static fields, saves it to and restores it from one record in
 * the MIDP record store, queues one-shot hint messages, and picks tiles for a 64-cell board.
 * persistRecord writes the fields in a fixed byte order and reads them back in the same order, so
 * the save and load branches must always change together. Hints go onto the
 * effectKinds/effectValues stack through queueEffect or queueHintEffect. showEffectMessage pops
 * them one at a time and sets their bits in flagsA and flagsB2 so they are not queued again.
 * pickMove asks chooseMove for a candidate tile, and chooseMove may ask chooseSpecial; each
 * candidate is checked by placing it in boardTiles for a moment.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] fixedTable;

    public static boolean paused3;
    public static byte difficulty;
    public static int[] cellValue;
    public static int[] cellRows;

    public static int[][] levelGrid;
    public static boolean[] animFlags;

    public static BitmapFont currentScreen;

    public static int flagBits;

    public static byte earnedStars;
    public static byte[] keyBytes;
    public static byte[] saveData;

    public static int coinCount;
    public static int bestScore;
    public static int keyCount;
    public static byte[] angleLut;
    public static byte[] angleLimitLut;
    public static byte[] lockCodes;
    public static byte[] achievedIds;

    public static int menuState;
    /**
     * Packs two 16-bit menuState values: the low half is used when canInput is false and the high
     * half when it is true.
     */
    public static int boardWidth2;

    public static int currentLevel;

    /**
     * Packs currentLevel with the same two-halves layout as boardWidth2, and canInput picks the
     * half in the same way.
     */
    public static int packedWordB;

    public static int bonusCount;
    public static int bonusTotal2;
    public static int comboCount;
    public static int bonusPoints;
    public static int distanceTravelled;

    public static byte defaultTile;

    public static byte difficulty2;

    public static int boardWidth;

    public static int boardHeight;

    /**
     * Board cells, indexed x + y * 8 over 64 entries; the low byte is the tile type, and 28 marks
     * a special tile.
     */
    public static int[] boardTiles;
    public static int drawCount;

    /**
     * Number of tile types chooseMove draws from animFrames2; pickMove also divides by it, so it
     * must not be zero.
     */
    public static int colorCount;

    public static int flipCount;

    public static int stateTicks;
    public static int boardTurn;
    public static int bgState;
    public static int gameMode2;

    public static String titleText;

    public static int argumentBK;
    /**
     * Selects the hint flag word: 0 turns hints off, 1 uses flagsA, and any other value uses
     * flagsB2. It is saved in two bits, so only 0 to 3 survive a save.
     */
    public static int langIndex;
    /**
     * Selects which 16-bit half of boardWidth2 and packedWordB holds menuState and currentLevel,
     * on both save and load.
     */
    public static boolean canInput;
    public static int[] rankScores;

    public static int[] armorStats;
    public static int[] itemStats;
    public static int extraFlag;

    public static boolean autoPlay;

    /**
     * Most special tiles (type 28) chooseSpecial allows on the board at once.
     */
    public static int bonusX;

    /**
     * Percentage threshold for chooseMove: a roll of 1 to 100 below this value tries to place a
     * special.
     */
    public static int bonusY;

    public static int[] kindUsage;

    public static int[] animFrames2;

    public static byte[] contrastBytes;

    public static byte[] levelUnlocks1;

    public static byte[] levelUnlocks2;

    public static byte[] levelUnlocks3;

    public static byte[] tintBytes;

    public static byte[] levelUnlocks4;

    /**
     * Per-type counts; pickMove copies the first six entries and compares them with the board's
     * average share.
     */
    public static int[] baseStats;

    public static int[] playerIds;

    public static int elapsedSec;

    public static int checkCode;

    public static int bestCombo;

    public static int bestStreak;

    public static int failedSwaps;

    public static int bonusCount2;

    public static int labelH;

    public static int labelI;

    public static int pendingItems;

    public static int bestChain;

    public static int labelM;

    public static int fourGroupCount;

    public static int fiveGroupCount;

    public static int headerByte;

    public static int countA;

    public static int bestScore3;

    public static int bestPercent;

    public static int pendingMode;

    public static BitmapFont activeMenu;

    public static byte[] curseBytes;

    public static int effectValue;

    public static String statusText;

    public static int mode;

    /**
     * Length of the save buffer; it must cover every byte the save branch writes, or the write
     * throws and nothing is stored.
     */
    public static int saveSize;

    public static boolean flagAj;

    public static int flagsA;

    public static int flagsB2;

    /**
     * Stack of queued hint flags, kept in parallel with effectValues; effectCount is the number of
     * entries and the top one is at effectCount - 1.
     */
    public static int[] effectKinds;

    public static int[] effectValues;

    public static int effectCount;

    public static boolean musicFlagA;

    public static boolean firstPlay;

    public static boolean effectPending;

    public static Random random;

    public static boolean gridFlagA;

    public static boolean bossSfxAllowed;

    public static int[] colorTable;

    private static String storeName;

    // Writes the game state into the record store, or reads it back when save is false.
    private static void persistRecord(boolean save) {
        // Declared outside the try so the close below still runs after a failure part way through.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // Only the first record is ever read or replaced, so the store holds the whole state
            // in a single record.
            RecordEnumeration recEnu = rs.enumerateRecords(null, null, false);
            byte[] data = null;
            int b;

            if (save) {
                if (!canInput) {
                    // Only the half chosen by canInput is rewritten and the other half is kept.
                    // Example: boardWidth2 = 0x00030005, canInput true and menuState 7 give
                    // 0x00070005.
                    boardWidth2 &= ~65535;
                    boardWidth2 |= menuState;
                    packedWordB &= ~65535;
                    packedWordB |= currentLevel;
                } else {
                    boardWidth2 &= 65535;
                    boardWidth2 |= menuState << 16;
                    packedWordB &= 65535;
                    packedWordB |= currentLevel << 16;
                }
                data = new byte[saveSize];
                b = 0;
                // writeInt returns the offset after the four bytes it wrote; the load branch
                // instead adds 4 to b by hand after each readInt.
                b = writeInt(data, b, elapsedSec);
                b = writeInt(data, b, checkCode);
                b = writeInt(data, b, labelH);
                b = writeInt(data, b, labelI);
                b = writeInt(data, b, pendingItems);
                b = writeInt(data, b, bestScore3);
                b = writeInt(data, b, countA);
                // Only the low byte is kept, and the load branch sign-extends it, so a value above
                // 127 comes back negative.
                data[b++] = (byte) headerByte;
                b = writeInt(data, b, pendingMode);
                b = writeInt(data, b, bestPercent);

                for (int i = 0; i < 15; i++) {
                    data[b++] = levelUnlocks4[i];
                }
                // Bit layout: bit 0 gridFlagA, bit 1 bossSfxAllowed, bits 2 and 3 langIndex, bit 4
                // paused3, bit 5 autoPlay; the load branch decodes the same positions.
                data[b++] = (byte) ((gridFlagA ? 1 : 0) | (bossSfxAllowed ? 2 : 0) | (langIndex & 3) << 2 | (paused3 ? 16 : 0) | (autoPlay ? 32 : 0));
                data[b++] = (byte) ((musicFlagA ? 1 : 0) | (firstPlay ? 2 : 0));
                b = writeInt(data, b, flagsA);
                b = writeInt(data, b, flagsB2);
                data[b++] = earnedStars;
                for (int i = 0; i < 6; i++) {
                    b = writeInt(data, b, playerIds[i]);
                }
                b = writeInt(data, b, bestCombo);
                b = writeInt(data, b, bestStreak);
                b = writeInt(data, b, failedSwaps);
                b = writeInt(data, b, bonusCount2);
                b = writeInt(data, b, bestChain);
                b = writeInt(data, b, labelM);
                b = writeInt(data, b, fourGroupCount);
                b = writeInt(data, b, fiveGroupCount);
                b = writeInt(data, b, coinCount);
                b = writeInt(data, b, boardWidth2);
                b = writeInt(data, b, packedWordB);
                // two 4-bit values packed per byte
                for (int i = 0; i < 56; i++) {
                    // The low nibble is added, not masked, so angleLut values must stay within 0
                    // to 15. Example: angle 3 and limit 5 give 0x53.
                    data[b] = (byte) (angleLut[i] + (angleLimitLut[i] << 4));
                    b++;
                }
                for (int i = 0; i < 8; i++) {
                    data[b++] = keyBytes[i];
                }
                for (int i = 0; i < 16; i++) {
                    data[b++] = saveData[i];
                }
                data[b++] = (byte) bgState;
                data[b++] = (byte) flagBits;
                for (int i = 0; i < 15; i++) {
                    data[b++] = contrastBytes[i];
                }
                for (int i = 0; i < 15; i++) {
                    data[b++] = levelUnlocks1[i];
                }
                for (int i = 0; i < 15; i++) {
                    data[b++] = levelUnlocks2[i];
                }
                for (int i = 0; i < 15; i++) {
                    data[b++] = levelUnlocks3[i];
                }
                for (int i = 0; i < 15; i++) {
                    data[b++] = tintBytes[i];
                }
                for (int i = 0; i < 15; i++) {
                    data[b++] = curseBytes[i];
                }
                b = writeInt(data, b, bestScore);
                b = writeInt(data, b, keyCount);
                for (int i = 0; i < 16; i++) {
                    data[b++] = lockCodes[i];
                }
                // Each int is stored big-endian in four bytes, most significant first; the load
                // branch rebuilds it in the same order.
                for (int i = 0; i < colorTable.length; i++) {
                    data[b++] = (byte) ((colorTable[i] & 0xff000000) >> 24);
                    data[b++] = (byte) ((colorTable[i] & 0x00ff0000) >> 16);
                    data[b++] = (byte) ((colorTable[i] & 0x0000ff00) >> 8);
                    data[b++] = (byte) ((colorTable[i] & 0x000000ff));
                }
                data[b++] = (byte) extraFlag;
                for (int i = 0; i < rankScores.length; i++) {
                    data[b++] = (byte) ((rankScores[i] & 0xff000000) >> 24);
                    data[b++] = (byte) ((rankScores[i] & 0x00ff0000) >> 16);
                    data[b++] = (byte) ((rankScores[i] & 0x0000ff00) >> 8);
                    data[b++] = (byte) ((rankScores[i] & 0x000000ff));
                }
                for (int i = 0; i < armorStats.length; i++) {
                    data[b++] = (byte) ((armorStats[i] & 0xff000000) >> 24);
                    data[b++] = (byte) ((armorStats[i] & 0x00ff0000) >> 16);
                    data[b++] = (byte) ((armorStats[i] & 0x0000ff00) >> 8);
                    data[b++] = (byte) ((armorStats[i] & 0x000000ff));
                }
                for (int i = 0; i < itemStats.length; i++) {
                    data[b++] = (byte) ((itemStats[i] & 0xff000000) >> 24);
                    data[b++] = (byte) ((itemStats[i] & 0x00ff0000) >> 16);
                    data[b++] = (byte) ((itemStats[i] & 0x0000ff00) >> 8);
                    data[b++] = (byte) ((itemStats[i] & 0x000000ff));
                }

                for (int i = 0; i < achievedIds.length; i++) {
                    data[b++] = achievedIds[i];
                }

                b = writeInt(data, b, bonusCount);
                b = writeInt(data, b, bonusTotal2);
                b = writeInt(data, b, bonusPoints);
                b = writeInt(data, b, comboCount);
                b = writeInt(data, b, distanceTravelled);
                data[b++] = defaultTile;
                // This is the last byte, so b is not advanced.
                data[b] = difficulty;
                // Overwriting the existing record keeps the store at one record instead of adding
                // a new one on every save.
                if (recEnu.hasNextElement()) {
                    rs.setRecord(recEnu.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }

            } else {
                // Defaults are set first, so a store with no record leaves the game in its reset
                // state with flagAj true.
                resetGameState();
                flagAj = true;
                if (recEnu.hasNextElement()) {
                    // flagAj stays false while the record is parsed and is set again only after
                    // flagBits is read, so a read that throws earlier leaves it false.
                    flagAj = false;
                    data = rs.getRecord(recEnu.nextRecordId());
                    b = 0;
                    elapsedSec = readInt(data, b);
                    b += 4;
                    checkCode = readInt(data, b);
                    b += 4;
                    labelH = readInt(data, b);
                    b += 4;
                    labelI = readInt(data, b);
                    b += 4;
                    pendingItems = readInt(data, b);
                    b += 4;
                    bestScore3 = readInt(data, b);
                    b += 4;
                    countA = readInt(data, b);
                    b += 4;
                    headerByte = data[b++];
                    pendingMode = readInt(data, b);
                    b += 4;
                    bestPercent = readInt(data, b);
                    b += 4;
                    for (int i = 0; i < 15; i++) {
                        levelUnlocks4[i] = data[b++];
                    }
                    byte bitFlags = data[b++];
                    gridFlagA = (bitFlags & 1) != 0;
                    bossSfxAllowed = (bitFlags & 2) != 0;
                    // Decodes the same bit positions the save branch packed into this byte.
                    langIndex = (bitFlags >> 2) & 3;
                    paused3 = (bitFlags & 16) != 0;
                    autoPlay = (bitFlags & 32) != 0;
                    byte mode2 = data[b++];
                    musicFlagA = (mode2 & 1) != 0;
                    firstPlay = (mode2 & 2) != 0;
                    flagsA = readInt(data, b);
                    b += 4;
                    flagsB2 = readInt(data, b);
                    b += 4;
                    earnedStars = data[b++];
                    for (int i = 0; i < 6; i++) {
                        playerIds[i] = readInt(data, b);
                        b += 4;
                    }
                    bestCombo = readInt(data, b);
                    b += 4;
                    bestStreak = readInt(data, b);
                    b += 4;
                    failedSwaps = readInt(data, b);
                    b += 4;
                    bonusCount2 = readInt(data, b);
                    b += 4;
                    bestChain = readInt(data, b);
                    b += 4;
                    labelM = readInt(data, b);
                    b += 4;
                    fourGroupCount = readInt(data, b);
                    b += 4;
                    fiveGroupCount = readInt(data, b);
                    b += 4;
                    coinCount = readInt(data, b);
                    b += 4;
                    boardWidth2 = readInt(data, b);
                    b += 4;
                    packedWordB = readInt(data, b);
                    b += 4;
                    // Splits each byte back into its angle (low nibble) and its limit (high
                    // nibble).
                    for (int i = 0; i < 56; i++) {
                        angleLut[i] = (byte) (data[b] & 15);
                        angleLimitLut[i] = (byte) (data[b++] >> 4);
                    }
                    for (int i = 0; i < 8; i++) {
                        keyBytes[i] = data[b++];
                    }
                    for (int i = 0; i < 16; i++) {
                        saveData[i] = data[b++];
                    }
                    bgState = data[b++];
                    flagBits = data[b++];
                    flagAj = true;

                    for (int i = 0; i < 15; i++) {
                        contrastBytes[i] = data[b++];
                    }
                    for (int i = 0; i < 15; i++) {
                        levelUnlocks1[i] = data[b++];
                    }
                    for (int i = 0; i < 15; i++) {
                        levelUnlocks2[i] = data[b++];
                    }
                    for (int i = 0; i < 15; i++) {
                        levelUnlocks3[i] = data[b++];
                    }
                    for (int i = 0; i < 15; i++) {
                        tintBytes[i] = data[b++];
                    }
                    for (int i = 0; i < 15; i++) {
                        curseBytes[i] = data[b++];
                    }
                    bestScore = readInt(data, b);
                    b += 4;
                    keyCount = readInt(data, b);
                    b += 4;
                    for (int i = 0; i < 16; i++) {
                        lockCodes[i] = data[b++];
                    }

                    for (int i = 0; i < colorTable.length; i++) {
                        // Masking each byte with 255 drops sign extension before it is shifted
                        // into place, so the four bytes rebuild the int exactly.
                        colorTable[i] = data[b++] & 255;
                        colorTable[i] = colorTable[i] << 8;
                        colorTable[i] |= data[b++] & 255;
                        colorTable[i] = colorTable[i] << 8;
                        colorTable[i] |= data[b++] & 255;
                        colorTable[i] = colorTable[i] << 8;
                        colorTable[i] |= data[b++] & 255;
                    }

                    extraFlag = data[b++];

                    // Runs after boardWidth2 and packedWordB have been read, and takes back the
                    // half the save branch filled for the same canInput setting.
                    if (canInput) {
                        menuState = boardWidth2 >> 16;
                        currentLevel = packedWordB >> 16;
                    } else {
                        menuState = boardWidth2 & 65535;
                        currentLevel = packedWordB & 65535;
                    }
                    for (int i = 0; i < rankScores.length; i++) {
                        rankScores[i] = data[b++] & 255;
                        rankScores[i] = rankScores[i] << 8;
                        rankScores[i] |= data[b++] & 255;
                        rankScores[i] = rankScores[i] << 8;
                        rankScores[i] |= data[b++] & 255;
                        rankScores[i] = rankScores[i] << 8;
                        rankScores[i] |= data[b++] & 255;
                    }

                    for (int i = 0; i < armorStats.length; i++) {
                        armorStats[i] = data[b++] & 255;
                        armorStats[i] = armorStats[i] << 8;
                        armorStats[i] |= data[b++] & 255;
                        armorStats[i] = armorStats[i] << 8;
                        armorStats[i] |= data[b++] & 255;
                        armorStats[i] = armorStats[i] << 8;
                        armorStats[i] |= data[b++] & 255;
                    }
                    for (int i = 0; i < itemStats.length; i++) {
                        itemStats[i] = data[b++] & 255;
                        itemStats[i] = itemStats[i] << 8;
                        itemStats[i] |= data[b++] & 255;
                        itemStats[i] = itemStats[i] << 8;
                        itemStats[i] |= data[b++] & 255;
                        itemStats[i] = itemStats[i] << 8;
                        itemStats[i] |= data[b++] & 255;
                    }

                    for (int i = 0; i < achievedIds.length; i++) {
                        achievedIds[i] = data[b++];
                    }
                    bonusCount = readInt(data, b);
                    b += 4;
                    bonusTotal2 = readInt(data, b);
                    b += 4;
                    bonusPoints = readInt(data, b);
                    b += 4;
                    comboCount = readInt(data, b);
                    b += 4;
                    distanceTravelled = readInt(data, b);
                    b += 4;
                    defaultTile = data[b++];
                    difficulty = data[b];
                }
            }
            // Frees the enumeration before the store is closed.
            recEnu.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing sits in its own try so the store is still closed when the save or load above
        // threw.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Asks for a collection to return the save buffer's memory quickly.
        System.gc();
    }

    private static int absValue2(int x) {
        return x < 0 ? -x : x;
    }

    // Queues the 0x200 hint once when any kind is in use and the hint was not shown yet.
    private static void queueHintEffect() {
        // When hints are off nothing is queued.
        if (langIndex == 0) {
            return;
        }
        int f = 0;
        if (langIndex == 1) {
            f = flagsA;
        } else {
            f = flagsB2;
        }
        // Bit 0x200 in the selected flag word means this hint was already shown.
        if ((f & 0x200) == 0) {
            // Every kind with usage 1 triggers the dedupe scan below, so only one 768 entry is
            // ever queued however many kinds are in use.
            for (int i = 0; i < kindUsage.length; i++) {
                if (kindUsage[i] == 1) {
                    boolean alreadyNew = false;
                    for (int j = 0; j < effectCount; j++) {
                        if (effectKinds[j] == 768) {
                            alreadyNew = true;
                        }
                    }
                    if (!alreadyNew) {
                        // Kind 768 includes bit 0x200, so showEffectMessage matches it in its
                        // 0x200 branch and later sets both 0x200 and 0x100 in the flag words.
                        effectKinds[effectCount] = 768;
                        effectValues[effectCount] = 8192;
                        effectCount++;
                    }
                }
            }
        }
    }

    /**
     * Maps v to one hint flag by fixed priority: 0x10000 gives 4, 0x4000 gives 8, 0xf00 gives 32,
     * 0x1000 gives 16 and 0x80000 gives 64. Only the first bit group that matches is tested.
     * Example: v = 0x4100 gives flag 8; if 8 was already shown it returns without trying 32.
     */
    private static void queueEffect(int v) {
        if (langIndex == 0) {
            return;
        }
        int flag = 0;
        int f = 0;
        if (langIndex == 1) {
            f = flagsA;
        } else {
            f = flagsB2;
        }
        if ((v & 0x10000) != 0) {
            if ((f & 4) == 0) {
                flag = 4;
            }
        } else if ((v & 0x4000) != 0) {
            if ((f & 8) == 0) {
                flag = 8;
            }
        } else if ((v & 0xf00) != 0) {
            if ((f & 0x20) == 0) {
                flag = 32;
            }
        } else if ((v & 0x1000) != 0) {
            if ((f & 0x10) == 0) {
                flag = 16;
            }
        } else if ((v & 0x80000) != 0) {
            if ((f & 0x40) == 0) {
                flag = 64;
            }
        }
        if (flag == 0) {
            return;
        }
        // A flag already on the stack is not queued twice.
        for (int i = 0; i < effectCount; i++) {
            if (effectKinds[i] == flag) {
                return;
            }
        }
        effectKinds[effectCount] = flag;
        effectValues[effectCount] = v;
        effectCount++;
    }

    /**
     * Needs effectCount above zero; it pops the top entry and shows it as a two-item menu page
     * with a title from the library strings.
     */
    private static void showEffectMessage() {
        effectPending = true;
        int bigTitle = -1;
        effectCount--;
        String[] items = new String[2];
        if (effectKinds[effectCount] == 4) {
            items[0] = getLibraryString(220);
            items[1] = getLibraryString(221);
            bigTitle = 219;
        } else if (effectKinds[effectCount] == 8) {
            items[0] = getLibraryString(217);
            items[1] = getLibraryString(218);
            bigTitle = 216;
        } else if (effectKinds[effectCount] == 32) {
            items[0] = getLibraryString(214);
            items[1] = getLibraryString(215);
            bigTitle = 213;
        } else if (effectKinds[effectCount] == 16) {
            items[0] = getLibraryString(211);
            items[1] = getLibraryString(212);
            bigTitle = 210;
        } else if (effectKinds[effectCount] == 64) {
            items[0] = getLibraryString(422);
            items[1] = getLibraryString(423);
            bigTitle = 205;
        } else if ((effectKinds[effectCount] & 0x200) == 512) {
            items[0] = getLibraryString(241);
            items[1] = getLibraryString(244);
            bigTitle = 240;
        }
        startPage(2);
        mode = 6;
        // Keeps the value v that was queued with the hint, so the shown page can read it after the
        // entry is popped.
        effectValue = effectValues[effectCount];
        setMenuItems(items);
        if ((effectKinds[effectCount] & 0x200) == 512) {
            setSubtitle(getLibraryString(240) + " & " + getLibraryString(242));
        } else {
            setSubtitle(getLibraryString(bigTitle));
        }
        measureMenu();
        // mark the effect as shown
        flagsA |= effectKinds[effectCount];
        // Both flag words get the bit whatever langIndex is, so the hint is not shown again under
        // either setting.
        flagsB2 |= effectKinds[effectCount];
        setPanelLayout(5, 5);
    }

    /**
     * Takes the absolute value of a random int modulo range; a range of zero throws
     * ArithmeticException.
     */
    public static final int randomBelow(int range) {
        return Math.abs(random.nextInt()) % range;
    }

    // Picks a tile for (x, y), retrying up to 7 times to avoid a match and overused types.
    private static int pickMove(int x, int y) {
        // In game mode 4 every new tile is type 25 and no checks are made.
        if (gameMode2 == 4) {
            return 25;
        }

        int k = x + (y << 3);
        // Fair share of cells per type. Example: an 8 by 8 board with 6 types gives 64 / 6 = 10,
        // so a type counted at 10 or more is turned down.
        int averageWeight = boardHeight * boardWidth / colorCount;
        int attempts = 0;
        int c;
        int type;
        // Works on a copy so the trials leave baseStats unchanged; types tested here must index
        // within these six entries.
        int[] countByType = new int[6];
        System.arraycopy(baseStats, 0, countByType, 0, 6);
        int p3;
        if (gameMode2 == 3) {
            // In game mode 3 the count for type argumentBK is halved, so that type passes the
            // average cap more easily.
            countByType[argumentBK] /= 2;
        }
        do {
            // A special tile (low byte 28) is taken at once without the match or count checks.
            if (((type = chooseMove(x, y)) & 0xff) != 28) {
                // The candidate is placed in the cell only for isSpecialMatch to see it, and the
                // old value is put back right after.
                p3 = boardTiles[k];
                boardTiles[k] = type;
                // c ends as 1 only when the candidate forms no special match and its type is still
                // below the average share.
                c = !isSpecialMatch(x, y) ? 1 : 0;
                c &= countByType[type] < averageWeight ? 1 : 0;
                boardTiles[k] = p3;
                attempts++;
                // After seven tries the last candidate is kept even if it failed the checks.
                if (c != 0 || attempts >= 7) {
                    break;
                }
            } else {
                break;
            }
        } while (true);
        return type;
    }

    /**
     * Counts the tiles whose low byte is 28 over all 64 cells. It returns 28 while that count is
     * below bonusX and -1 once the cap is reached.
     */
    private static int chooseSpecial() {
        int skipCount = bonusX;
        int specialCount = 0;
        for (int i = 0; i < 64; i++) {

            if ((boardTiles[i] & 0xff) == 28) {
                specialCount++;
            }
        }
        if (specialCount < skipCount) {
            return 28;
        }
        return -1;
    }

    /**
     * Both parameters are ignored. The roll is 1 to 100, so the chance to try a special is bonusY
     * - 1 percent. Example: bonusY 11 gives rolls 1 to 10, which is 10%.
     */
    private static int chooseMove(int acceptedCount, int accepted) {
        int value = randomBelow(100) + 1;
        int chosen = 0;
        if (value < bonusY && (chosen = chooseSpecial()) != -1) {
            return chosen;
        }
        // With no special chosen, the tile is drawn evenly from the first colorCount entries of
        // animFrames2.
        return animFrames2[randomBelow(colorCount)];
    }

}
