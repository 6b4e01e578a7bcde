import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * Time up: when a level's time runs out (boardMode 7) the time-up menu M21 ("Game over")
 * opens after 30 ticks; "Try again" starts the level again with the score cleared, and in mode 0
 * repeats its goal as a notice (text 14); "Give up" returns to the main menu.
 */
public class TimeUpTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    /** Passes the goal screen with one second left and waits for the time-up menu. */
    private static void runOutOfTime() throws Exception {
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 45, 15000, "the level's goal screen");
        GameHarness.set("timeRemaining", 1);
        while (FrontEnd.integer("boardMode") == 45) {
            GameHarness.keys(GameHarness.FIRE);
        }
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 7, 5000, "time up");
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("gameOverMenu"), 5000, "M21");
        assertEquals(2, FrontEnd.integer("state"));
        assertEquals(77, ((int[]) GameHarness.get("gameOverMenu"))[0]);
    }

    @Test
    public void timeUpOffersRetryAndGiveUp() throws Exception {
        FrontEnd.toMainMenu();
        FrontEnd.pick(1);
        runOutOfTime();
        GameHarness.screenshot(new File("target/timeup-menu.png"));

        // retried as a level of mode 0, whose retry repeats its goal
        GameHarness.set("gameType", 0);
        GameHarness.set("currentScore", 700);
        FrontEnd.pick(57);
        assertEquals(4, FrontEnd.integer("state"));
        assertEquals(19, FrontEnd.integer("boardMode"));
        assertEquals(0, FrontEnd.integer("currentScore"));
        assertEquals(true, GameHarness.call("isPopupShown"));
        assertEquals(GameHarness.call("getLibraryString", 14), GameHarness.get("countdownText"));
        GameHarness.frames(3);
        GameHarness.screenshot(new File("target/timeup-retry.png"));
        GameHarness.keys(GameHarness.FIRE);

        runOutOfTime();
        FrontEnd.pick(58);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("mainMenu"), GameHarness.get("currentMenu"));
    }
}
