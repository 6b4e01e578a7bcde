import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * The hidden sequence * 1 9 7 then 3, 1, 7 or 9 clears, on the area map,
 * every level of the reached areas up to the next locked one, and unlocks the highlighted entry
 * of the gallery; in a story level the sequence ending in 3 wins the level.
 */
public class CheatTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void cheatClearsTheReachedAreasOnTheMapAndUnlocksTheGalleryEntry() throws Exception {
        FrontEnd.startLoaded();
        byte[] cleared = FrontEnd.clearLevels(1);
        FrontEnd.promptToMainMenu();

        FrontEnd.pick(387);
        GameHarness.waitFor(() -> FrontEnd.integer("state") == 15, 5000, "the area map");
        assertEquals(4, FrontEnd.integer("progressPoints"));
        GameHarness.keys('*', '1', '9', '7', '3');
        GameHarness.frames(3);
        for (int level = 0; level < 7; level++) {
            assertEquals("level " + level, 1, cleared[level]);
        }
        assertEquals(0, cleared[7]);
        // area 0 complete: progress moves on and the chapter's picture is earned
        assertEquals(12, FrontEnd.integer("progressPoints"));
        assertEquals(1, ((Byte) GameHarness.get("earnedStars")).byteValue());
        assertEquals(0, FrontEnd.integer("cheatStep"));
        assertFalse((Boolean) GameHarness.get("cheatComplete"));
        GameHarness.screenshot(new File("target/cheat-map.png"));

        GameHarness.keys(GameHarness.SOFT_LEFT);
        FrontEnd.pick(6);
        FrontEnd.pick(5);
        FrontEnd.pick(12);
        assertEquals(12, FrontEnd.integer("state"));
        GameHarness.keys('6', '6');
        assertEquals(2, FrontEnd.integer("infoSelection"));
        GameHarness.keys('*', '1', '9', '7', '9');
        GameHarness.frames(3);
        assertEquals(1 | 1 << 2, ((Byte) GameHarness.get("earnedStars")).byteValue());
        GameHarness.screenshot(new File("target/cheat-gallery.png"));
    }

    /** In a level: the sequence ending in 3 wins the story level at once. */
    @Test
    public void cheatWinsTheLevel() throws Exception {
        BoardPlayTest.playLevel();
        GameHarness.keys('*', '1', '9', '7', '3');
        GameHarness.waitFor(() -> (Boolean) GameHarness.get("allFilled"), 3000, "the level won");
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 6, 3000, "the level end");
        assertEquals(0, FrontEnd.integer("cheatStep"));
        GameHarness.screenshot(new File("target/cheat-level.png"));
    }
}
