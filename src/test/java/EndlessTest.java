import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * Endless (main menu item 9) shows the dated top-5 table; fire starts a run through the
 * level loader; when its time runs out the score goes into the table dated today, and "Give up"
 * brings the table back, from which a key returns to the main menu and a later visit can leave
 * with Back again.
 */
public class EndlessTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void aRunsScoreGoesIntoTheDatedTable() throws Exception {
        FrontEnd.toMainMenu();
        FrontEnd.pick(9);
        GameHarness.frames(3);
        assertEquals(4, FrontEnd.integer("state"));
        assertEquals(23, FrontEnd.integer("boardMode"));
        int today = (int) (System.currentTimeMillis() / 86400000L);
        int[] table = (int[]) GameHarness.get("highScores");
        assertEquals(today << 16 | 5000, table[0]);
        assertEquals((today - 4) << 16 | 1000, table[4]);
        GameHarness.screenshot(new File("target/endless-table.png"));

        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 45, 10000, "the run's goal screen");
        assertEquals(7, FrontEnd.integer("gameType"));
        while (FrontEnd.integer("boardMode") == 45) {
            GameHarness.keys(GameHarness.FIRE);
        }
        // a score of 4500 with its time bonus already counted, and one second left
        GameHarness.set("currentScore", 4500);
        GameHarness.set("scoreAtLastBonus", 4500);
        GameHarness.set("timeRemaining", 1);
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("gameOverMenu"), 10000, "time up");
        assertEquals(78, ((int[]) GameHarness.get("gameOverMenu"))[0]);
        assertEquals(today << 16 | 4500, table[1]);
        assertEquals(today << 16 | 5000, table[0]);
        assertEquals((today - 3) << 16 | 2000, table[4]);

        FrontEnd.pick(58);
        assertEquals(23, FrontEnd.integer("boardMode"));
        assertEquals(true, GameHarness.get("completed"));
        // a notice left open from the run takes the first key
        while ((Boolean) GameHarness.call("isPopupShown")) {
            GameHarness.keys(GameHarness.FIRE);
        }
        GameHarness.frames(3);
        GameHarness.screenshot(new File("target/endless-after-run.png"));
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("mainMenu"), 5000, "main menu");
        assertEquals("the run's flag is cleared on the way back", false, GameHarness.get("completed"));

        FrontEnd.pick(9);
        assertEquals(23, FrontEnd.integer("boardMode"));
        GameHarness.keys(GameHarness.SOFT_LEFT);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("mainMenu"), GameHarness.get("currentMenu"));
    }
}
