import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * Right soft in a level opens the pause menu (M7, state 5): resume, the level goal, the
 * in-game options and help come back to it; restart asks first and starts the level again; exit
 * asks first; quit asks first and leaves for the main menu.
 */
public class PauseMenuTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    private static void pause() throws Exception {
        GameHarness.keys(GameHarness.SOFT_RIGHT);
        assertEquals(5, FrontEnd.integer("state"));
        assertSame(GameHarness.get("pauseMenu"), GameHarness.get("currentMenu"));
    }

    /** Opens item id of the pause menu, checks the screen it shows and goes back with left soft. */
    private static void visit(int id, int state, String menu) throws Exception {
        FrontEnd.pick(id);
        assertEquals(state, FrontEnd.integer("state"));
        if (menu != null) {
            assertSame(GameHarness.get(menu), GameHarness.get("currentMenu"));
        }
        GameHarness.frames(2);
        GameHarness.screenshot(new File("target/pause-" + id + ".png"));
        GameHarness.keys(GameHarness.SOFT_LEFT);
        assertEquals(5, FrontEnd.integer("state"));
        assertSame(GameHarness.get("pauseMenu"), GameHarness.get("currentMenu"));
    }

    @Test
    public void pauseMenuItemsReturnRestartAndQuit() throws Exception {
        BoardPlayTest.playLevel();
        pause();
        GameHarness.screenshot(new File("target/pause-menu.png"));
        FrontEnd.pick(35);
        assertEquals(4, FrontEnd.integer("state"));
        assertEquals(0, FrontEnd.integer("boardMode"));

        pause();
        visit(34, 5, "goalMenu");
        int goal = ((int[]) GameHarness.get("storyScoreTargets"))[FrontEnd.integer("activeChapter") + 1];
        assertEquals("the goal page's number, as the goal box writes it", GameHarness.call("formatWithCommas", goal),
                GameHarness.call("formatNumber", goal));
        visit(395, 5, "settingsMenu");
        visit(33, 12, null);
        FrontEnd.pick(8);
        assertSame(GameHarness.get("exitConfirmMenu"), GameHarness.get("currentMenu"));
        FrontEnd.pick(40);
        assertSame(GameHarness.get("pauseMenu"), GameHarness.get("currentMenu"));

        GameHarness.set("currentScore", 1234);
        FrontEnd.pick(36);
        assertSame(GameHarness.get("restartConfirmMenu"), GameHarness.get("currentMenu"));
        FrontEnd.pick(54);
        assertEquals(4, FrontEnd.integer("state"));
        assertEquals(19, FrontEnd.integer("boardMode"));
        assertEquals(0, FrontEnd.integer("currentScore"));
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 45, 10000, "the goal screen again");

        pause();
        FrontEnd.pick(0);
        assertSame(GameHarness.get("inGameMenu"), GameHarness.get("currentMenu"));
        GameHarness.screenshot(new File("target/pause-quit.png"));
        FrontEnd.pick(45);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("mainMenu"), GameHarness.get("currentMenu"));
        assertEquals(0, FrontEnd.integer("gameType"));
        assertEquals(0, FrontEnd.integer("stackTop"));
    }

    @Test
    public void aTipUpWhenPausedIsShownAgainOnResume() throws Exception {
        // level 2 opens, after the chapter's story text, with its tip ("Ice & Locks") over the board
        FrontEnd.startLoaded();
        FrontEnd.clearLevels(1);
        FrontEnd.promptToMainMenu();
        GameHarness.keys(GameHarness.FIRE);
        BoardPlayTest.passStoryText();
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.frames(5);
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> (Boolean) GameHarness.call("isPopupShown"), 5000, "the tip");
        pause();
        FrontEnd.pick(35);
        GameHarness.frames(3);
        assertEquals(true, GameHarness.call("isPopupShown"));

        // quitting from that pause leaves the tip behind: Play opens the level's goal
        pause();
        FrontEnd.pick(0);
        FrontEnd.pick(45);
        FrontEnd.pick(1);
        BoardPlayTest.passStoryText();
        assertEquals(false, GameHarness.call("isPopupShown"));
        assertEquals(45, FrontEnd.integer("boardMode"));
    }
}
