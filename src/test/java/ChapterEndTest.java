import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;

/**
 * A chapter's end: winning the chapter's seventh level (levels 1 to 6 cleared) shows the
 * chapter's outro text (type 1, text 324 for chapter 1), unlocks the chapter's picture for the
 * gallery (earnedStars bit 0), and the next chapter's first level (level 8, chapter 2, with that
 * chapter's name and sheets) starts; the
 * last level's win shows the last chapter's outro, records the last reward and ends with the ending
 * text and the credits, after which a level won in the same run leaves its results.
 */
public class ChapterEndTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    /** Plays the first uncleared level from the main menu's Play with cleared levels cleared, wins it and passes its results to the outro. */
    static void winToOutro(int cleared, int progressPoints) throws Exception {
        FrontEnd.startLoaded();
        FrontEnd.clearLevels(cleared);
        GameHarness.set("progressPoints", progressPoints);
        FrontEnd.promptToMainMenu();
        playAndWin(cleared);
        for (int i = 0; i < 12 && FrontEnd.integer("state") != 22; i++) {
            GameHarness.frames(25);
            GameHarness.keys(GameHarness.FIRE);
        }
        assertEquals("the outro", 1, FrontEnd.integer("textScreenType"));
    }

    /** Picks Play on the main menu, checks that the level after the first cleared ones starts, passes its goal and wins it by a swap. */
    static void playAndWin(int cleared) throws Exception {
        FrontEnd.pick(1);
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 45, 15000, "the level's goal");
        assertEquals(cleared, FrontEnd.integer("stageIndex"));
        assertEquals(cleared / 7, FrontEnd.integer("activeChapter"));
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
    }

    @Test
    public void lastLevelOfAChapterShowsTheOutroUnlocksThePictureAndStartsTheNextChapter() throws Exception {
        winToOutro(6, 4);
        assertEquals(GameHarness.call("getLibraryString", 324), GameHarness.get("dialogText"));
        assertEquals("the chapter's picture is unlocked", 1, ((Byte) GameHarness.get("earnedStars")).byteValue() & 1);
        GameHarness.frames(20);
        GameHarness.screenshot(new File("target/chapter-outro.png"));
        GameHarness.keys(GameHarness.SOFT_RIGHT);
        FrontEnd.pick(35);
        assertEquals("Resume brings the paused outro back", GameHarness.call("getLibraryString", 324), GameHarness.get("dialogText"));
        fireUntil(() -> FrontEnd.integer("textScreenType") == 0);
        assertEquals("chapter 2's intro", GameHarness.call("getLibraryString", 325), GameHarness.get("dialogText"));
        fireUntil(() -> FrontEnd.integer("boardMode") == 45);
        assertEquals("the next chapter's first level", 45, FrontEnd.integer("boardMode"));
        assertEquals(7, FrontEnd.integer("stageIndex"));
        assertEquals(1, FrontEnd.integer("activeChapter"));
        assertEquals("chapter 2's name and sheets", 1, FrontEnd.integer("currentLevel"));
        assertEquals(1, FrontEnd.integer("loadLevelIndex"));
        GameHarness.frames(10);
        GameHarness.screenshot(new File("target/chapter-next.png"));
    }

    /** A new game after a finished one (allUnlockedFlag set), no award due: chapter 1's outro ends on the chapter-complete screen, and 5 opens chapter 2's intro. */
    @Test
    public void chapterOutroWithNothingDueShowsTheChapterCompleteScreen() throws Exception {
        winToOutro(6, 4);
        GameHarness.set("allUnlockedFlag", Byte.valueOf((byte) 1));
        java.util.Arrays.fill((int[]) GameHarness.get("pendingAwards"), 0);
        fireUntil(() -> FrontEnd.integer("state") == 7);
        assertEquals("the chapter-complete screen", 7, FrontEnd.integer("state"));
        GameHarness.frames(20);
        GameHarness.screenshot(new File("target/chapter-complete.png"));
        fireUntil(() -> FrontEnd.integer("textScreenType") == 0);
        assertEquals("chapter 2's intro", GameHarness.call("getLibraryString", 325), GameHarness.get("dialogText"));
    }

    /** The last chapter's end, no award due: its outro (text 338) shows, its reward, the sixteenth, is recorded, and the ending and credits follow. */
    @Test
    public void lastLevelOfTheGameShowsTheLastOutroRecordsTheLastRewardAndEnds() throws Exception {
        winToOutro(55, 56);
        java.util.Arrays.fill((int[]) GameHarness.get("pendingAwards"), 0);
        assertEquals(GameHarness.call("getLibraryString", 338), GameHarness.get("dialogText"));
        assertEquals(1, ((byte[]) GameHarness.get("saveData"))[15]);
        assertEquals("the last chapter's picture", 128, ((Byte) GameHarness.get("earnedStars")).byteValue() & 128);
        GameHarness.frames(20);
        GameHarness.screenshot(new File("target/last-outro.png"));
        // then the ending text, the credits, and back to the main menu
        fireUntil(() -> FrontEnd.integer("textScreenType") == 4);
        assertEquals("the ending", 4, FrontEnd.integer("textScreenType"));
        assertEquals(GameHarness.call("getLibraryString", 198), GameHarness.get("dialogText"));
        GameHarness.frames(20);
        GameHarness.screenshot(new File("target/ending.png"));
        fireUntil(() -> FrontEnd.integer("state") == 12);
        assertEquals("the credits", 3, FrontEnd.integer("menuMode"));
        GameHarness.keys(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("mainMenu"), 5000, "main menu");
        // a new playthrough in the same run: chapter 1's first level is won and its results go on to Stage 2
        playAndWin(0);
        GameHarness.waitFor(() -> FrontEnd.integer("boardMode") == 46, 10000, "level complete");
        fireUntil(() -> FrontEnd.integer("boardMode") == 45);
        assertEquals("the results go on to Stage 2", 1, FrontEnd.integer("stageIndex"));
    }

    /** Presses 5 every 25 frames, at most 12 times, until the condition holds. */
    private static void fireUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 12 && !condition.call(); i++) {
            GameHarness.keys(GameHarness.FIRE);
            GameHarness.frames(25);
        }
    }
}
