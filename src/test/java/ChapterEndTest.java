import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * Job 2, a chapter's end: winning the chapter's seventh level (levels 1 to 6 cleared) shows the
 * chapter's outro text (type 1, text 324 for chapter 1), unlocks the chapter's picture for the
 * gallery (earnedStars bit 0), and the next chapter's first level (level 8, chapter 2) starts.
 */
public class ChapterEndTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void lastLevelOfAChapterShowsTheOutroUnlocksThePictureAndStartsTheNextChapter() throws Exception {
        FrontEnd.startLoaded();
        FrontEnd.clearLevels(6);
        GameHarness.set("progressPoints", 4);
        FrontEnd.promptToMainMenu();
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 45, 15000, "level 7's goal");
        assertEquals(6, FrontEnd.integer("stageIndex"));
        assertEquals(0, FrontEnd.integer("levelIndex2"));
        GameHarness.keys(GameHarness.FIRE, GameHarness.FIRE);
        if ((Boolean) GameHarness.call("isPopupShown")) {
            GameHarness.keys(GameHarness.FIRE);
        }
        if (FrontEnd.integer("boardMode") == 1) {
            GameHarness.keys(GameHarness.FIRE);
        }
        GameHarness.set("currentScore", 9999);
        int[] move = BoardPlayTest.findMove((int[]) GameHarness.get("boardTiles"));
        BoardPlayTest.moveCursorTo(move[0]);
        GameHarness.keys(GameHarness.FIRE, move[1] == 0 ? GameHarness.RIGHT : GameHarness.DOWN);
        for (int i = 0; i < 12 && FrontEnd.integer("state") != 22; i++) {
            GameHarness.frames(25);
            GameHarness.keys(GameHarness.FIRE);
        }
        assertEquals("the outro", 1, FrontEnd.integer("textScreenType"));
        assertEquals(GameHarness.call("getLibraryString", 324), GameHarness.get("dialogText"));
        assertEquals("the chapter's picture is unlocked", 1, ((Byte) GameHarness.get("earnedStars")).byteValue() & 1);
        GameHarness.frames(20);
        GameHarness.screenshot(new File("target/chapter-outro.png"));
        for (int i = 0; i < 12 && FrontEnd.integer("boardMode") != 45; i++) {
            GameHarness.keys(GameHarness.FIRE);
            GameHarness.frames(25);
        }
        assertEquals("the next chapter's first level", 45, FrontEnd.integer("boardMode"));
        assertEquals(7, FrontEnd.integer("stageIndex"));
        assertEquals(1, FrontEnd.integer("levelIndex2"));
        GameHarness.frames(10);
        GameHarness.screenshot(new File("target/chapter-next.png"));
    }
}
