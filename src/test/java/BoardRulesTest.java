import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * Board rules in a story level: an illegal swap goes back, a match's refill can chain a
 * cascade, a run of 4 makes a special gem and special gems fire their effects, a hint shows
 * after idling, and a board with no move left is reshuffled.
 */
public class BoardRulesTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    /** Lays out a board with no move ((col + 2 * row) % 6), then the given {cell, tile} pairs. */
    static int[] layout(int... cells) throws Exception {
        GameHarness.waitFor(() -> closeNotice() && ((Integer) GameHarness.get("boardMode")) == 0, 10000, "idle board");
        int[] b = (int[]) GameHarness.get("boardTiles");
        for (int i = 0; i < 64; i++) b[i] = (i % 8 + i / 8 * 2) % 6;
        for (int i = 0; i < cells.length; i += 2) b[cells[i]] = cells[i + 1];
        GameHarness.set("matchFound", false);
        return b;
    }

    /** A popup over the board (a tip, "No moves left!") holds the level until a key closes it: 5 until it is gone. */
    static boolean closeNotice() throws Exception {
        while ((Boolean) GameHarness.call("isPopupShown")) GameHarness.keys(GameHarness.FIRE);
        return true;
    }

    static void swap(int cell, int key) throws Exception {
        BoardPlayTest.moveCursorTo(cell);
        GameHarness.keys(GameHarness.FIRE, key);
    }

    /** The most board cells claimed at once during the next 60 frames. */
    static int claimed() throws Exception {
        int max = 0;
        for (int f = 0; f < 60; f++) {
            int n = 0;
            for (byte c : (byte[]) GameHarness.get("cellSelected")) n += c != 0 ? 1 : 0;
            max = Math.max(max, n);
            GameHarness.frames(1);
        }
        return max;
    }

    @Test
    public void illegalSwapGoesBackAndACascadeChains() throws Exception {
        BoardPlayTest.playLevel();
        int[] before = layout(40, 0, 48, 0, 57, 0).clone();
        swap(0, GameHarness.RIGHT);
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("boardMode")) == 0, 5000, "swap back");
        assertArrayEquals(before, (int[]) GameHarness.get("boardTiles"));
        assertEquals(0, GameHarness.get("currentScore"));

        // 0 0 from column 0 and cell 57 clear a column; the 1 falling to cell 56 lines up with 57, 58
        layout(40, 0, 48, 0, 57, 0, 32, 1, 56, 1, 58, 1);
        swap(56, GameHarness.RIGHT);
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("comboLevel")) == 2, 5000, "a chained cascade");
    }

    @Test
    public void aRunOfFourMakesASpecialGemAndSpecialGemsFire() throws Exception {
        BoardPlayTest.playLevel();
        int[] b = layout(56, 0, 57, 0, 59, 0, 60, 2, 58, 3, 50, 0);
        swap(50, GameHarness.DOWN);
        GameHarness.waitFor(() -> {
            for (int t : b) if ((t & 0xff) == 24 && (t & 0x1000) != 0) return true;
            return false;
        }, 5000, "a line gem from the run of 4");
        // its first-time tip tells the line gem's effect, and the level's clock waits while it is read
        GameHarness.waitFor(() -> (Boolean) GameHarness.call("isPopupShown"), 5000, "the line gem's tip");
        assertTrue(((String[]) GameHarness.get("labelTexts"))[1].contains("row or column"));
        int time = (Integer) GameHarness.get("timeRemaining");
        GameHarness.frames(40);
        assertEquals(time, GameHarness.get("timeRemaining"));
        closeNotice();

        // Each special, matched with two plain gems, claims more than its run of 3:
        // area, line, chain, colour sweep; the trap starts the combo meter instead.
        int[] kinds = {0xf00, 0x1000, 0x4000, 0x10000};
        for (int kind : kinds) {
            layout(56, 0, 57, 0, 58, 3, 50, 24 | kind);
            swap(50, GameHarness.DOWN);
            assertTrue("kind " + kind, claimed() > 3);
        }
        // the special made from the run, the chain and the sweep are counted for their awards; the chapter stays
        assertEquals(1, GameHarness.get("bonusPoints"));
        assertEquals(1, GameHarness.get("bonusCount"));
        assertEquals(1, GameHarness.get("colorSweepCount"));
        assertEquals(0, GameHarness.get("activeChapter"));
        layout(56, 0, 57, 0, 58, 3, 50, 24 | 0x80000);
        swap(50, GameHarness.DOWN);
        GameHarness.waitFor(() -> (Boolean) GameHarness.get("sequenceInput"), 5000, "the trap's combo meter");
    }

    @Test
    public void aHintShowsAfterIdlingAndABoardWithoutMovesIsReshuffled() throws Exception {
        BoardPlayTest.playLevel();
        GameHarness.set("controlScheme", 1);
        GameHarness.set("stateTicks", 140);
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("blinkTimer")) > 0, 10000, "a hint");
        int from = (Integer) GameHarness.get("blinkFrom");
        int to = (Integer) GameHarness.get("blinkSecondCell");
        int[] t = ((int[]) GameHarness.get("boardTiles")).clone();
        t[from] = t[to];
        t[to] = ((int[]) GameHarness.get("boardTiles"))[from];
        boolean run = false;
        for (int i = 0; i < 64; i++) {
            run |= i % 8 < 6 && t[i] == t[i + 1] && t[i] == t[i + 2] || i < 48 && t[i] == t[i + 8] && t[i] == t[i + 16];
        }
        assertTrue("the hinted swap makes a match", run);
        GameHarness.screenshot(new File("target/board-hint.png"));

        int time = (Integer) GameHarness.get("timeRemaining");
        layout();
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("boardMode")) == 17, 5000, "the reshuffle");
        closeNotice();
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("boardMode")) == 0, 5000, "play again");
        assertTrue("a move after the reshuffle", BoardPlayTest.findMove((int[]) GameHarness.get("boardTiles")) != null);
        assertTrue("the reshuffle costs time", (Integer) GameHarness.get("timeRemaining") <= time - 5);
    }
}
