import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/** Job 1: splash, loading, the sound prompt, the title and the main menu. */
public class StartTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void startReachesTheMainMenuThroughSoundPromptAndTitle() throws Exception {
        GameHarness.start("memory");
        assertEquals(0, GameHarness.get("state"));
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("frameCounter")) == -2, 10000, "start-up loading");
        assertEquals(1, GameHarness.get("state"));
        assertSame(GameHarness.get("effectX"), GameHarness.get("currentMenu"));
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("introMenu"), 5000, "title");
        assertEquals(true, GameHarness.get("musicEnabled"));
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("mainMenu"), 5000, "main menu");
        assertEquals(2, GameHarness.get("state"));

        // The host pauses and resumes the MIDlet: the game stops, then takes keys again.
        Object midlet = GameHarness.get("GloftDIT2", "instance");
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        assertEquals(true, GameHarness.get("paused"));
        midlet.getClass().getMethod("startApp").invoke(midlet);
        assertEquals(false, GameHarness.get("paused"));
        GameHarness.frames(5);
        GameHarness.keys(GameHarness.DOWN);
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("itemCursor")) == 2, 2000, "cursor on the second item");
    }
}
