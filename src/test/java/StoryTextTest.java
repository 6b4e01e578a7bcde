import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * The story text at a chapter start (Play with chapter 1 cleared goes through the level
 * loader, state 21, to the chapter 2 intro, state 22): the text is revealed a few characters a
 * frame, 5 shows the whole page and then turns it, right soft pauses over it (menu M8) and Resume
 * starts it again, left soft skips to the end, and the chapter's first level is loaded (state 24)
 * and played (state 4).
 */
public class StoryTextTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void chapterIntroRevealsPagesPausesSkipsAndGoesOnToPlay() throws Exception {
        FrontEnd.startLoaded();
        // a save with chapter 1 (levels 1 to 7) cleared, loaded at start-up
        byte[] cleared = FrontEnd.clearLevels(7);
        GameHarness.set("progressPoints", 12);
        FrontEnd.promptToMainMenu();

        FrontEnd.pick(1);
        assertEquals(21, FrontEnd.integer("state"));
        GameHarness.waitFor(() -> FrontEnd.integer("state") == 22, 5000, "the chapter intro text");
        assertEquals(GameHarness.call("getLibraryString", 325), GameHarness.get("dialogText"));
        int revealed = FrontEnd.integer("revealPos");
        GameHarness.frames(2);
        assertTrue("the text is revealed frame by frame", FrontEnd.integer("revealPos") > revealed);
        assertTrue(FrontEnd.integer("pageCount") > 1);
        GameHarness.frames(12);
        GameHarness.screenshot(new File("target/story-page1.png"));
        GameHarness.keys('5');
        assertEquals(1, FrontEnd.integer("currentPage"));
        GameHarness.keys('5');
        assertEquals("the first 5 shows the whole page", 1, FrontEnd.integer("currentPage"));
        assertTrue(FrontEnd.integer("revealPos") >= ((String) GameHarness.get("dialogText")).length() << 8);

        GameHarness.keys(GameHarness.SOFT_RIGHT);
        assertEquals(5, FrontEnd.integer("state"));
        assertSame(GameHarness.get("pauseItemsShort"), GameHarness.get("currentMenu"));
        GameHarness.screenshot(new File("target/story-pause.png"));
        FrontEnd.pick(35);
        assertEquals(22, FrontEnd.integer("state"));
        GameHarness.frames(14);
        assertEquals("the intro starts again", 0, FrontEnd.integer("currentPage"));

        GameHarness.keys(GameHarness.SOFT_LEFT);
        assertEquals(24, FrontEnd.integer("state"));
        GameHarness.waitFor(() -> FrontEnd.integer("state") == 4, 10000, "the chapter's first level");
        GameHarness.frames(10);
        GameHarness.screenshot(new File("target/story-play.png"));
    }
}
