import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * New game over saved progress asks first, with "No" preselected; "Yes, start over" resets
 * the progress and chapter 1 starts through the level loader (state 21) with its intro text; its
 * first level's clock runs.
 */
public class NewGameTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void newGameConfirmsThenResetsProgressAndStartsChapterOne() throws Exception {
        FrontEnd.startLoaded();
        // progress as a saved record gives it: the first nine levels cleared, area 2 reached
        byte[] cleared = FrontEnd.clearLevels(9);
        GameHarness.set("progressPoints", 12);
        // the chapter last played, as the level router leaves it: chapter 2
        GameHarness.set("activeChapter", 1);
        FrontEnd.promptToMainMenu();

        FrontEnd.pick(2);
        assertSame(GameHarness.get("newGameConfirmMenu"), GameHarness.get("currentMenu"));
        int[] confirm = (int[]) GameHarness.get("currentMenu");
        assertEquals(49, confirm[FrontEnd.integer("itemCursor")] & 0xffff);
        GameHarness.screenshot(new File("target/newgame-confirm.png"));

        FrontEnd.pick(48);
        GameHarness.waitFor(() -> FrontEnd.integer("state") == 22, 5000, "the chapter intro text");
        for (int level = 0; level < cleared.length; level++) {
            assertEquals("level " + level, 0, cleared[level]);
        }
        assertEquals(4, FrontEnd.integer("progressPoints"));
        assertEquals(0, FrontEnd.integer("selectedChapter"));
        assertEquals(0, FrontEnd.integer("textScreenType"));
        assertEquals(GameHarness.call("getLibraryString", 323), GameHarness.get("dialogText"));
        GameHarness.frames(14);
        GameHarness.screenshot(new File("target/newgame-intro.png"));

        // chapter 1's first level: its clock (timeRemaining, the seconds left) runs
        for (int i = 0; i < 20 && FrontEnd.integer("boardMode") != 45; i++) {
            GameHarness.keys(GameHarness.FIRE);
            GameHarness.frames(15);
        }
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 0, 5000, "the board");
        int left = FrontEnd.integer("timeRemaining");
        GameHarness.frames(60);
        assertEquals(0, FrontEnd.integer("gameMode"));
        assertEquals(true, FrontEnd.integer("timeRemaining") < left);
    }
}
