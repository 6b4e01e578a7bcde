import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * The game modes' goals, played on shipped story levels from the main menu's
 * Play: level 1 is a score goal, level 3 a stone goal (flag 1: stones, tile 29, match
 * only stones and count down bonusLeft), level 4 a chain goal (flag 2: runs to make in order) and
 * level 5 a puzzle (first cell 35: mode 4 plays the first /d7 puzzle not yet won, no refill, won
 * when no gem is left, failed, "Puzzle failed", when no swap makes a match).
 */
public class GameModeTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    private static void swap(int cell, int key) throws Exception {
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 0, 10000, "idle board");
        BoardRulesTest.swap(cell, key);
    }

    private static void won() throws Exception {
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 46, 10000, "level complete");
        assertEquals(true, GameHarness.get("allFilled"));
    }

    @Test
    public void scoreStoneAndChainGoalsWinTheirLevels() throws Exception {
        BoardPlayTest.playLevel(0);
        GameHarness.set("currentScore", 490);
        int[] move = BoardPlayTest.findMove((int[]) GameHarness.get("boardTiles"));
        swap(move[0], move[1] == 0 ? GameHarness.RIGHT : GameHarness.DOWN);
        won();
        GameHarness.stop();

        // stones at cells 56, 57 and 59: the gem at 58 swapped right lines them up
        BoardPlayTest.playLevel(2);
        assertEquals(true, GameHarness.get("hasPushTile"));
        assertEquals(3, FrontEnd.integer("bonusLeft"));
        swap(58, GameHarness.RIGHT);
        won();
        assertEquals(0, FrontEnd.integer("bonusLeft"));
        GameHarness.frames(3);
        GameHarness.screenshot(new File("target/stone-goal-won.png"));
        GameHarness.stop();

        // runs of 3 of kinds 0, 1 and 2, in that order
        BoardPlayTest.playLevel(3);
        assertEquals(true, GameHarness.get("hasChainTile"));
        assertEquals(3, FrontEnd.integer("chainGoalLength"));
        GameHarness.screenshot(new File("target/chain-goal.png"));
        for (int kind = 0; kind < 3; kind++) {
            assertEquals(kind, FrontEnd.integer("chainLength"));
            int col = kind == 2 ? 3 : 0;
            BoardRulesTest.layout(40 + col, kind, 48 + col, kind, 57 + col, kind);
            swap(56 + col, GameHarness.RIGHT);
            GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 0 || FrontEnd.integer("boardMode") == 46, 10000, "the run");
        }
        won();
        assertEquals(3, FrontEnd.integer("chainLength"));
    }

    @Test
    public void storyPuzzleIsWonByClearingTheBoardAndTheNextLevelIsNoPuzzle() throws Exception {
        BoardPlayTest.playLevel(4);
        // puzzle 0: 4 0 4 over 0 4 0; the middle column's swap makes both rows
        assertEquals(4, FrontEnd.integer("gameType"));
        assertEquals(3, FrontEnd.integer("boardWidth"));
        assertEquals(2, FrontEnd.integer("boardHeight"));
        assertEquals("the cursor is on the board", 1, FrontEnd.integer("cursorCol"));
        // on a cleared cell (25) the cursor moves on to the next gem, past the row's off-board
        // cells: from column 2, row 0 to column 0, row 1
        GameHarness.keys(GameHarness.RIGHT, GameHarness.UP);
        int[] start = ((int[]) GameHarness.get("boardTiles")).clone();
        ((int[]) GameHarness.get("boardTiles"))[2] = 25;
        GameHarness.frames(2);
        assertEquals(0, FrontEnd.integer("cursorCol"));
        assertEquals(1, FrontEnd.integer("cursorRow"));
        System.arraycopy(start, 0, (int[]) GameHarness.get("boardTiles"), 0, 64);
        GameHarness.keys(GameHarness.RIGHT);
        GameHarness.screenshot(new File("target/puzzle-start.png"));
        GameHarness.keys(GameHarness.UP, GameHarness.FIRE, GameHarness.DOWN);
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 6, 5000, "the puzzle won");
        int[] board = (int[]) GameHarness.get("boardTiles");
        for (int cell = 0; cell < 3; cell++) {
            assertEquals(25, board[cell]);
            assertEquals(25, board[cell + 8]);
        }
        won();
        assertEquals(1, ((byte[]) GameHarness.get("levelCompleted"))[4]);
        assertEquals("puzzle 0 won by play is marked", 1, ((byte[]) GameHarness.get("puzzleDone"))[0]);
        for (int i = 0; i < 12 && FrontEnd.integer("boardMode") != 45; i++) {
            GameHarness.keys(GameHarness.FIRE);
            GameHarness.frames(25);
        }
        assertEquals(5, FrontEnd.integer("stageIndex"));
        assertEquals(8, FrontEnd.integer("gameType"));
        assertEquals("level 6's down bar at the 8x8 board's top row", 25, ((int[]) GameHarness.get("pieceY"))[2]);
        // level 5 again, from Select level (quit, the map, the area's fifth level): the next
        // puzzle, puzzle 1: 4 5 / 5 4 / 5 4
        GameHarness.keys(GameHarness.SOFT_RIGHT);
        FrontEnd.pick(0);
        FrontEnd.pick(45);
        FrontEnd.pick(387);
        GameHarness.waitFor(() -> FrontEnd.integer("state") == 15, 5000, "the area map");
        GameHarness.keys(GameHarness.FIRE, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE);
        GameHarness.waitFor(() -> FrontEnd.integer("state") == 4, 10000, "level 5 again");
        assertEquals(1, FrontEnd.integer("puzzleLevel"));
        assertEquals(4, ((int[]) GameHarness.get("boardTiles"))[0]);
    }

    @Test
    public void storyPuzzleFailsWhenNoSwapIsLeft() throws Exception {
        BoardPlayTest.playLevel(4, 3);
        // puzzle 3: 1 1 2 / 1 2 1 / 2 1 1; swapping the middle row's 1 and 2 clears the middle
        // column and leaves 1 2 2 apart from 2 1 1, with no swap that makes three
        assertEquals(3, FrontEnd.integer("boardHeight"));
        assertEquals(1, ((int[]) GameHarness.get("boardTiles"))[0]);
        swap(8, GameHarness.RIGHT);
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 7, 5000, "the puzzle failed");
        assertEquals(GameHarness.call("getLibraryString", 400), GameHarness.get("firstLine"));
        GameHarness.frames(3);
        GameHarness.screenshot(new File("target/puzzle-failed.png"));
        // the notice holds the level until 5 closes it
        BoardRulesTest.closeNotice();
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("gameOverMenu"), 5000, "the time-up menu");
        assertSame(GameHarness.get("gameOverMenu"), GameHarness.get("currentMenu"));
    }
}
