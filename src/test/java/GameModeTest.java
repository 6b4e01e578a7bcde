import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * Job 4 of issue 8, the game modes' goals. Only story (8) and endless (7) are reached from the
 * menus (StoryLevelTest, EndlessTest); the other modes are started here through the harness.
 * Puzzle mode (4): the first /d7 puzzle free of its won flag, no refill, won when no gem is left,
 * failed ("You ran out of moves") when no swap makes a match, which ends in the time-up menu.
 * Target score (1) and colour collection (3) are won by the match that reaches the target.
 */
public class GameModeTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    /**
     * Reaches a story level's goal screen, marks the first puzzles won, switches the level to the
     * mode and starts it the way a retry does, and passes the goal screen.
     */
    private static void start(int mode, int won) throws Exception {
        FrontEnd.toMainMenu();
        FrontEnd.pick(1);
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 45, 15000, "the story level's goal screen");
        byte[] flags = (byte[]) GameHarness.get("flagsE");
        for (int i = 0; i < won; i++) {
            flags[i] = 1;
        }
        GameHarness.set("gameMode2", mode);
        GameHarness.call("startLevel");
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 45, 5000, "the mode's goal screen");
        while (FrontEnd.integer("boardMode") == 45) {
            GameHarness.keys(GameHarness.FIRE);
        }
        // a first-time notice takes the next key
        GameHarness.frames(5);
        if ((Boolean) GameHarness.call("isPopupShown")) {
            GameHarness.keys(GameHarness.FIRE);
            GameHarness.frames(5);
        }
        // a board that fell in waits for a key (boardMode 1)
        if (FrontEnd.integer("boardMode") == 1) {
            GameHarness.keys(GameHarness.FIRE);
            GameHarness.frames(5);
        }
        assertEquals(0, FrontEnd.integer("boardMode"));
    }

    /** Swaps the gem at (col, row) with its neighbour in direction key; the cursor starts off the small board, so it is put on the cell. */
    private static void swap(int col, int row, int key) throws Exception {
        GameHarness.call("setCursor", col, row);
        GameHarness.keys(GameHarness.FIRE, key);
    }

    /** Lays out one column match of the kind (BoardRulesTest.layout), makes it, and expects the level won. */
    private static void matchAndWin(int kind) throws Exception {
        BoardRulesTest.layout(40, kind, 48, kind, 57, kind);
        swap(0, 7, GameHarness.RIGHT);
        // a notice over the board (an award) waits for 5
        GameHarness.waitFor(() -> BoardRulesTest.closeNotice() && FrontEnd.integer("boardMode") == 46, 10000, "level complete");
        assertEquals(true, GameHarness.get("allFilled"));
    }

    @Test
    public void scoreAndColourGoalsWinTheLevel() throws Exception {
        // mode 1: a match that takes the score past the target (level 0: 500) wins
        start(1, 0);
        assertEquals(500, FrontEnd.integer("itemIndex"));
        GameHarness.set("currentScore", 490);
        matchAndWin(0);

        // mode 3: the clear that brings the target colour's count to the target (level 0: 10) wins
        start(3, 0);
        int kind = FrontEnd.integer("targetKind");
        assertEquals(10, FrontEnd.integer("targetCount"));
        ((int[]) GameHarness.get("categoryLimits"))[kind] = 7;
        matchAndWin(kind);
        GameHarness.screenshot(new File("target/colour-goal-won.png"));
    }

    @Test
    public void puzzleIsWonByClearingTheBoard() throws Exception {
        start(4, 0);
        // puzzle 0: 4 0 4 over 0 4 0; the middle column's swap makes both rows
        assertEquals(3, FrontEnd.integer("boardWidth"));
        assertEquals(2, FrontEnd.integer("boardHeight"));
        assertEquals(2, FrontEnd.integer("settleFlag"));
        GameHarness.screenshot(new File("target/puzzle-start.png"));
        swap(1, 0, GameHarness.DOWN);
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 6, 5000, "the puzzle won");
        assertEquals(true, GameHarness.get("allFilled"));
        int[] board = (int[]) GameHarness.get("boardTiles");
        for (int cell = 0; cell < 3; cell++) {
            assertEquals(25, board[cell]);
            assertEquals(25, board[cell + 8]);
        }
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 46, 5000, "level complete");
        GameHarness.frames(3);
        GameHarness.screenshot(new File("target/puzzle-won.png"));
    }

    @Test
    public void puzzleFailsWhenNoSwapIsLeft() throws Exception {
        start(4, 2);
        // puzzle 2: 1 4 4 / 4 4 1 / 4 1 4; swapping the bottom row's 4 and 1 clears the middle
        // column and leaves 1 4 1 apart from 4 1 4, with no swap that makes three
        assertEquals(3, FrontEnd.integer("boardHeight"));
        assertEquals(1, ((int[]) GameHarness.get("boardTiles"))[0]);
        swap(0, 2, GameHarness.RIGHT);
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 7, 5000, "the puzzle failed");
        assertEquals(GameHarness.call("getLibraryString", 400), GameHarness.get("firstLine"));
        GameHarness.frames(3);
        GameHarness.screenshot(new File("target/puzzle-failed.png"));
        BoardRulesTest.closeNotice();
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("animFrames"), 5000, "the time-up menu");
        assertSame(GameHarness.get("animFrames"), GameHarness.get("currentMenu"));
    }
}
