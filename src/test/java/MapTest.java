import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * Job 6: the area map and level select (main menu item 387, shown once a level is cleared): the
 * map opens on the furthest reached area, a locked area or level refuses, back returns to the map
 * and to the main menu, and fire on a playable level loads it (state 41) and that level is played (state 4).
 */
public class MapTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void mapChoosesReachedAreasAndLevelsRefusesLockedOnesAndPlays() throws Exception {
        FrontEnd.startLoaded();
        // a save with levels 1 to 9 cleared: areas 0 and 1 are reached, area 2 is not
        byte[] cleared = FrontEnd.clearLevels(9);
        GameHarness.set("progressPoints", 12);
        FrontEnd.promptToMainMenu();

        openMap();
        assertEquals(1, FrontEnd.integer("selectedArea"));
        GameHarness.keys(GameHarness.RIGHT, GameHarness.FIRE);
        assertEquals(2, FrontEnd.integer("selectedArea"));
        assertEquals("a locked area does not open", 15, FrontEnd.integer("state"));
        GameHarness.screenshot(new File("target/map-locked-area.png"));
        GameHarness.keys(GameHarness.LEFT, GameHarness.FIRE);
        assertEquals(42, FrontEnd.integer("state"));
        assertEquals(7, FrontEnd.integer("stageIndex"));
        GameHarness.keys(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE);
        assertEquals(9, FrontEnd.integer("stageIndex"));
        assertEquals("a locked level does not start", 42, FrontEnd.integer("state"));
        GameHarness.screenshot(new File("target/map-locked-level.png"));
        GameHarness.keys(GameHarness.SOFT_LEFT);
        assertEquals(15, FrontEnd.integer("state"));
        GameHarness.keys(GameHarness.SOFT_LEFT);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("mainMenu"), GameHarness.get("currentMenu"));

        openMap();
        GameHarness.keys(GameHarness.LEFT, GameHarness.FIRE);
        assertEquals(42, FrontEnd.integer("state"));
        assertEquals(0, FrontEnd.integer("stageIndex"));
        GameHarness.keys(GameHarness.RIGHT);
        GameHarness.screenshot(new File("target/map-level.png"));
        GameHarness.keys(GameHarness.FIRE);
        assertEquals(41, FrontEnd.integer("state"));
        GameHarness.waitFor(() -> FrontEnd.integer("state") == 4, 10000, "the level to start");
        assertEquals("the chosen level is the one played", 1, FrontEnd.integer("stageIndex"));
        GameHarness.frames(10);
        GameHarness.screenshot(new File("target/map-play.png"));
    }

    private static void openMap() throws Exception {
        FrontEnd.pick(387);
        GameHarness.waitFor(() -> FrontEnd.integer("state") == 15, 5000, "the area map");
        GameHarness.frames(2);
        GameHarness.screenshot(new File("target/map.png"));
    }
}
