import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * Key 1 on a marked region: a level whose item section marks a ring of cells
 * (flag 4, marker 119, one item: type 1, 4x4 at column 2, row 2) lets key 1 take up the ring, the
 * directions turn it, and key 1 again keeps a turn that makes a match or turns a fruitless one back.
 * Level 2 of /d9 is such a level.
 */
public class RegionMoveTest {
    /** The ring's cells clockwise from column 3, row 2. */
    static final int[] RING = {19, 20, 29, 37, 44, 43, 34, 26};

    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    /** Takes up the ring at cell 19, turns it one step clockwise and puts it down. */
    static void turnRing() throws Exception {
        BoardPlayTest.moveCursorTo(19);
        GameHarness.keys('1');
        assertEquals(47, GameHarness.get("boardMode"));
        int top = ((int[]) GameHarness.get("boardTiles"))[19];
        GameHarness.keys(GameHarness.RIGHT);
        assertEquals(top, ((int[]) GameHarness.get("boardTiles"))[20]);
        GameHarness.screenshot(new File("target/region-turned.png"));
        GameHarness.keys('1');
    }

    @Test
    public void keyOneTurnsTheMarkedRing() throws Exception {
        BoardPlayTest.playLevel(1);
        // a move at the bottom (cell 59 to 58) keeps the board from a reshuffle
        int[] before = BoardRulesTest.layout(56, 0, 57, 0, 59, 0).clone();
        for (int c : RING) assertEquals(1, ((byte[]) GameHarness.get("cellRegion"))[c]);

        turnRing();
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("boardMode")) == 0, 5000, "the ring turned back");
        assertArrayEquals(before, (int[]) GameHarness.get("boardTiles"));
        // the cursor's hover flag, saved with the settings, is left alone
        assertEquals(false, GameHarness.get("boardSolved"));

        // cell 26's 3 turns to cell 19, after the 3s at 17 and 18
        BoardRulesTest.layout(56, 0, 57, 0, 59, 0, 17, 3, 18, 3, 26, 3);
        turnRing();
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("currentScore")) > 0, 5000, "the match");
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("boardMode")) == 0, 5000, "play again");

        // a tile drawn far from its place slides there: 147 pixels off, a step of the turn's
        // animation halves the gap and moves 51 on, leaving 22
        int[] x = (int[]) GameHarness.get("cellOffsetX");
        int[] tx = (int[]) GameHarness.get("targetX");
        synchronized (GameHarness.gameClass("GameCanvas")) {
            x[0] = tx[0] + 147;
            GameHarness.call("animateCells", 14, 51, 816);
            assertEquals(tx[0] + 22, x[0]);
        }
    }
}
