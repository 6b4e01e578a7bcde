import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** On the board, move the cursor, pick a gem and swap it into a match: it clears, refills and scores. */
public class BoardPlayTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    /** Starts the next story level (a quest layout) from the main menu's Play and passes its goal screen. */
    static void playLevel() throws Exception {
        playLevel(0);
    }

    /** Plays the story level after the first cleared ones, from the main menu's Play to the running board. */
    static void playLevel(int cleared) throws Exception {
        playLevel(cleared, 0);
    }

    /** Plays the story level after the first cleared ones, with the first /d7 puzzles already won. */
    static void playLevel(int cleared, int puzzlesWon) throws Exception {
        FrontEnd.startLoaded();
        FrontEnd.clearLevels(cleared);
        for (int i = 0; i < puzzlesWon; i++) {
            ((byte[]) GameHarness.get("puzzleDone"))[i] = 1;
        }
        FrontEnd.promptToMainMenu();
        GameHarness.keys(GameHarness.FIRE);
        // a chapter's second level opens with the chapter's story text
        if (cleared % 7 == 1) {
            passStoryText();
        }
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("boardMode")) == 45, 15000, "level goal");
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.frames(5);
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.frames(5);
        // A first-time award notice may be up: a key closes it, and a gem it picked is put down.
        if ((Boolean) GameHarness.call("isPopupShown")) {
            GameHarness.keys(GameHarness.FIRE);
            GameHarness.frames(10);
        }
        if (((Integer) GameHarness.get("boardMode")) == 1) {
            GameHarness.keys(GameHarness.FIRE);
            GameHarness.frames(5);
        }
        assertEquals(0, GameHarness.get("boardMode"));
    }

    /** Turns the pages of a chapter's story text with 5 until the level's goal shows. */
    static void passStoryText() throws Exception {
        for (int i = 0; i < 40 && FrontEnd.integer("boardMode") != 45; i++) {
            GameHarness.frames(15);
            if (FrontEnd.integer("state") == 22) {
                GameHarness.keys(GameHarness.FIRE);
            }
        }
    }

    /** The first swap of a cell with its right or lower neighbour that lines up three of a kind: {cell, 0 right / 1 down}. */
    static int[] findMove(int[] b) {
        for (int c = 0; c < 64; c++) {
            for (int d = 0; d < 2; d++) {
                int o = d == 0 ? c + 1 : c + 8;
                if (d == 0 && c % 8 == 7 || o >= 64) continue;
                int[] t = b.clone();
                int x = t[c];
                t[c] = t[o];
                t[o] = x;
                for (int i = 0; i < 64; i++) {
                    if (t[i] >= 6) continue;
                    if (i % 8 < 6 && t[i] == t[i + 1] && t[i] == t[i + 2]) return new int[] {c, d};
                    if (i < 48 && t[i] == t[i + 8] && t[i] == t[i + 16]) return new int[] {c, d};
                }
            }
        }
        return null;
    }

    static void moveCursorTo(int cell) throws Exception {
        while ((Integer) GameHarness.get("cursorCol") < cell % 8) GameHarness.keys(GameHarness.RIGHT);
        while ((Integer) GameHarness.get("cursorCol") > cell % 8) GameHarness.keys(GameHarness.LEFT);
        while ((Integer) GameHarness.get("cursorRow") < cell / 8) GameHarness.keys(GameHarness.DOWN);
        while ((Integer) GameHarness.get("cursorRow") > cell / 8) GameHarness.keys(GameHarness.UP);
    }

    @Test
    public void swappingIntoAMatchClearsRefillsAndScores() throws Exception {
        playLevel();
        assertEquals(8, GameHarness.get("gameType"));
        int[] before = ((int[]) GameHarness.get("boardTiles")).clone();
        int[] move = findMove(before);
        assertTrue("a legal move", move != null);
        moveCursorTo(move[0]);
        GameHarness.keys(GameHarness.FIRE, move[1] == 0 ? GameHarness.RIGHT : GameHarness.DOWN);
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("currentScore")) > 0, 10000, "score");
        int[] after = (int[]) GameHarness.get("boardTiles");
        for (int i = 0; i < 64; i++) assertTrue("refilled cell " + i, after[i] < 6);
        assertNotEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(after));

        // a swap that lines up two runs of 3 scores both: 3 gems at 10, times 4 for two runs, each
        BoardRulesTest.layout(40, 0, 48, 0, 57, 0, 56, 1, 58, 1, 59, 1);
        int score = (Integer) GameHarness.get("currentScore");
        BoardRulesTest.swap(56, GameHarness.RIGHT);
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("currentScore")) > score, 10000, "the runs' score");
        assertEquals(score + 240, GameHarness.get("currentScore"));
    }
}
