import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/**
 * Job 14: More Games (main menu item 72) opens the promotion stand-in (state 10); a key leaves it
 * through the code's popState, which reopens the menu screen below the main menu (the title), and
 * 5 there leads to the main menu again.
 */
public class MoreGamesTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void aKeyLeavesTheStandInScreen() throws Exception {
        FrontEnd.toMainMenu();
        FrontEnd.pick(72);
        assertEquals(10, FrontEnd.integer("state"));
        assertEquals(true, GameHarness.get("dialogDone"));
        GameHarness.frames(5);
        assertEquals(10, FrontEnd.integer("state"));
        GameHarness.keys(GameHarness.FIRE);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("introMenu"), GameHarness.get("currentMenu"));
        GameHarness.keys(GameHarness.FIRE);
        assertSame(GameHarness.get("mainMenu"), GameHarness.get("currentMenu"));
    }
}
