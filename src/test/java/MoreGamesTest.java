import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/**
 * More Games (main menu item 72) opens the promotion stand-in (state 10); a key the state
 * folds into a promo action leaves it through the code's popState, back to the main menu with the
 * screen stack as it was before.
 */
public class MoreGamesTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void aKeyLeavesTheStandInScreen() throws Exception {
        FrontEnd.toMainMenu();
        int depth = FrontEnd.integer("stackTop");
        FrontEnd.pick(72);
        assertEquals(10, FrontEnd.integer("state"));
        assertEquals(true, GameHarness.get("dialogDone"));
        GameHarness.frames(5);
        assertEquals(10, FrontEnd.integer("state"));
        GameHarness.keys(GameHarness.FIRE);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("mainMenu"), GameHarness.get("currentMenu"));
        assertEquals(depth, FrontEnd.integer("stackTop"));
    }
}
