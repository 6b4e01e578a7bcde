import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * The area map and level select (main menu item 387, shown once a level is cleared): the
 * map opens on the furthest reached area, a locked area or level refuses, back returns to the map
 * and to the main menu, and fire on a playable level loads it (state 41) and that level is played (state 4).
 * After a won story level is quit, the map draws its frame and the level select shows the level's bests.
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

    @Test
    public void wonLevelsBestsShowAfterAQuitStoryLevel() throws Exception {
        BoardPlayTest.playLevel();
        GameHarness.frames(36);
        // level 1 won by a match after three seconds, its results holding best combo 2 and cascade 3
        GameHarness.set("currentScore", 499);
        GameHarness.set("maxGroupsThisLevel", 2);
        GameHarness.set("maxComboThisLevel", 3);
        int[] move = BoardPlayTest.findMove((int[]) GameHarness.get("boardTiles"));
        BoardPlayTest.moveCursorTo(move[0]);
        GameHarness.keys(GameHarness.FIRE, move[1] == 0 ? GameHarness.RIGHT : GameHarness.DOWN);
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 46, 10000, "level complete");
        int seconds = FrontEnd.integer("levelTime");
        for (int i = 0; i < 12 && FrontEnd.integer("boardMode") != 45; i++) {
            GameHarness.keys(GameHarness.FIRE);
            GameHarness.frames(25);
        }
        // level 2's goal: quit it to the main menu (right soft, Main menu, Yes), then Select level
        GameHarness.keys(GameHarness.SOFT_RIGHT);
        FrontEnd.pick(0);
        FrontEnd.pick(45);
        openMap();
        assertNotNull("the map's frame sheet after a quit level", ((Object[]) GameHarness.get("sprites"))[2]);
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.frames(2);
        GameHarness.screenshot(new File("target/map-level-bests.png"));
        int[] time = (int[]) GameHarness.get("rankScores");
        assertEquals("level 1's best time, combo and cascade as its results recorded them", "true 2 3",
                (seconds >= 3 && time[0] == seconds) + " " + ((int[]) GameHarness.get("levelMaxGroups"))[0] + " " + ((int[]) GameHarness.get("levelMaxCombo"))[0]);
    }

    private static void openMap() throws Exception {
        FrontEnd.pick(387);
        GameHarness.waitFor(() -> FrontEnd.integer("state") == 15, 5000, "the area map");
        GameHarness.frames(2);
        GameHarness.screenshot(new File("target/map.png"));
    }
}
