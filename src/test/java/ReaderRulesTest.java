import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules every job rests on, run inside the started game (its resources are found only
 * through MicroEmulator's class loader): the library reader, the string table, text wrapping, the
 * story levels' parsing and the state/menu stack.
 */
public class ReaderRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        FrontEnd.startLoaded();
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void libraryEntriesReadTheSameCachedOrFromTheStreamAndBadReadsGiveNothing() throws Exception {
        assertEquals(true, GameHarness.call("openLibrary", "/d9", true));
        assertEquals(57, FrontEnd.integer("libraryCount"));
        byte[] cached = (byte[]) GameHarness.call("readLibraryEntry", 55, false);
        byte[] copy = (byte[]) GameHarness.call("readLibraryEntry", 55, true);
        assertSame(cached, GameHarness.call("readLibraryEntry", 55, false));
        assertArrayEquals(cached, copy);
        // the last offset only closes the last entry
        assertNull(GameHarness.call("readLibraryEntry", 56, false));
        assertEquals(true, GameHarness.call("openLibrary", "/d9", false));
        assertArrayEquals(cached, (byte[]) GameHarness.call("readLibraryEntry", 55, false));
        assertNull(GameHarness.call("readLibraryEntry", -1, false));
        GameHarness.call("closeLibrary");

        assertFalse((Boolean) GameHarness.call("openLibrary", "/missing", true));
        assertNull(GameHarness.call("readLibraryEntry", 0, false));
        GameHarness.call("closeLibrary");
    }

    @Test
    public void stringTableSplitsAtTerminatorsSkipsEscapedBytesAndMarksBadIds() throws Exception {
        // 'A','B',0, 1,0,'C',0, 0: the 0 after the escape byte 1 belongs to the second string
        GameHarness.call("loadText", 1, new byte[] {'A', 'B', 0, 1, 0, 'C', 0, 0}, null);
        assertEquals("AB", GameHarness.call("getPackString", 1, 0));
        assertEquals("\u0001\u0000C", GameHarness.call("getPackString", 1, 1));
        assertEquals("", GameHarness.call("getPackString", 1, 2));
        assertEquals("???", GameHarness.call("getPackString", 1, 3));
        assertEquals("???", GameHarness.call("getPackString", 2, 0));
        // the game's own table: ids 0..607, each a distinct label where menus need it
        assertEquals("???", GameHarness.call("getLibraryString", 608));
        assertFalse(GameHarness.call("getLibraryString", 60).equals(GameHarness.call("getLibraryString", 61)));
    }

    @Test
    public void wrappingBreaksAtSpacesAndNewLinesAndCutsAWordWiderThanTheLine() throws Exception {
        Object font = GameHarness.get("textFont");
        Method wrap = font.getClass().getDeclaredMethod("wrapText", String.class, int.class);
        wrap.setAccessible(true);
        Method measure = font.getClass().getDeclaredMethod("measure", String.class);
        measure.setAccessible(true);
        measure.invoke(font, "aaaa bbbb");
        int twoWords = (Integer) GameHarness.get("BitmapFont", "stringWidth");

        short[] lines = (short[]) wrap.invoke(font, "aaaa bbbb cccc", twoWords);
        assertEquals(2, lines[0]);
        assertEquals(10, lines[1]);
        assertEquals(twoWords, lines[2]);
        assertEquals(14, lines[3]);

        lines = (short[]) wrap.invoke(font, "aa\nbb", 500);
        assertEquals(2, lines[0]);
        assertEquals(3, lines[1]);
        assertEquals(5, lines[3]);

        lines = (short[]) wrap.invoke(font, "aaaaaaaa", twoWords / 4);
        assertEquals(true, lines[0] > 1);
        assertEquals(true, lines[1] > 0 && lines[1] < 8);
        assertEquals(0, ((short[]) wrap.invoke(font, "", 100))[0]);
    }

    @Test
    public void everyStoryLevelParsesToAFullBoardWithNoMatchAndAMove() throws Exception {
        for (int level = 0; level < 56; level++) {
            int[] tiles;
            synchronized (GameHarness.gameClass("GameCanvas")) {
                GameHarness.set("stageIndex", level);
                GameHarness.set("gameType", 8);
                GameHarness.call("loadLevel");
                // a puzzle level (first cell 35) plays a /d7 board
                if (FrontEnd.integer("gameType") == 4) {
                    continue;
                }
                assertEquals(8, ((Number) GameHarness.get("boardWidth")).intValue());
                assertEquals(8, ((Number) GameHarness.get("boardHeight")).intValue());
                for (int cell = 0; cell < 64; cell++) {
                    assertFalse("level " + level + " cell " + cell, (Boolean) GameHarness.call("hasMatch", cell % 8, cell / 8));
                }
                tiles = ((int[]) GameHarness.get("boardTiles")).clone();
            }
            for (int cell = 0; cell < 64; cell++) {
                // a gem, a treasure gem (bit 0x400000), or a stone (29)
                tiles[cell] &= ~0x400000;
                assertEquals(true, tiles[cell] >= 0 && tiles[cell] < 6 || tiles[cell] == 29);
            }
            assertEquals("level " + level + " has a move", true, BoardPlayTest.findMove(tiles) != null);
        }
        // and the scan does see three in a row
        synchronized (GameHarness.gameClass("GameCanvas")) {
            int[] board = (int[]) GameHarness.get("boardTiles");
            board[1] = board[0];
            board[2] = board[0];
            assertEquals(true, GameHarness.call("hasMatch", 0, 0));
        }
    }

    @Test
    public void everyPuzzleBoardTakesTheIdleSparkleSweepToItsEnd() throws Exception {
        synchronized (GameHarness.gameClass("GameCanvas")) {
            byte[] won = (byte[]) GameHarness.get("puzzleDone");
            byte[] saved = won.clone();
            try {
                for (int puzzle = 0; puzzle < 15; puzzle++) {
                    // loadPuzzleBoard plays the first puzzle not yet won
                    java.util.Arrays.fill(won, (byte) 0);
                    java.util.Arrays.fill(won, 0, puzzle, (byte) 1);
                    GameHarness.call("loadPuzzleBoard");
                    assertEquals(puzzle, FrontEnd.integer("puzzleLevel"));
                    GameHarness.set("sweepCol", -1);
                    GameHarness.set("cascadeDelay", 0);
                    GameHarness.set("cascadeTimer", 1);
                    // a sweep runs one diagonal a paint until it sets sweepCol back to -1
                    do {
                        GameHarness.call("animateCascade", new Object[] {null});
                    } while (FrontEnd.integer("sweepCol") != -1);
                }
            } finally {
                System.arraycopy(saved, 0, won, 0, saved.length);
            }
        }
    }

    @Test
    public void poppingTheStackReturnsToTheSavedStateAndMenuLastInFirstOut() throws Exception {
        synchronized (GameHarness.gameClass("GameCanvas")) {
            int state = FrontEnd.integer("state");
            Object menu = GameHarness.get("currentMenu");
            int top = FrontEnd.integer("stackTop");
            GameHarness.call("pushState", 23);
            GameHarness.set("currentMenu", GameHarness.get("mainMenu"));
            GameHarness.set("state", 2);
            GameHarness.call("pushCurrentState");
            GameHarness.set("state", 5);
            GameHarness.call("popScreen");
            assertEquals(2, FrontEnd.integer("state"));
            assertSame(GameHarness.get("mainMenu"), GameHarness.get("currentMenu"));
            GameHarness.call("popScreen");
            assertEquals(23, FrontEnd.integer("state"));
            assertSame(menu, GameHarness.get("currentMenu"));
            assertEquals(top, FrontEnd.integer("stackTop"));
            GameHarness.set("state", state);
        }
    }
}
