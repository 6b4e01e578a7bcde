/*
 * Plays into a story level, sets the score one point below its target and makes one real match. It
 * then follows the results screens until the next level's goal appears. findMove returns a cursor
 * position and a direction, where 0 means a swap to the right and anything else a swap down.
 * Pressing FIRE up to 12 times, with 25 frames after each press, bounds the wait for boardMode 45
 * to about 300 frames.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** A story level reaches its goal, the results, awards and rank follow, and the next level is offered. */
public class StoryLevelTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void wonLevelIsRecordedAndTheNextLevelStarts() throws Exception {
        BoardPlayTest.playLevel();
        assertEquals(500, ((int[]) GameHarness.get("storyScoreTargets"))[1]);
        // one match short of the level's 500-point target
        GameHarness.set("currentScore", 499);
        int[] move = BoardPlayTest.findMove((int[]) GameHarness.get("boardTiles"));
        BoardPlayTest.moveCursorTo(move[0]);
        // FIRE selects the tile, then the arrow swaps it with its neighbour.
        GameHarness.keys(GameHarness.FIRE, move[1] == 0 ? GameHarness.RIGHT : GameHarness.DOWN);
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("boardMode")) == 46, 10000, "level complete");
        // The first entry of levelCompleted must now be 1.
        assertEquals(1, ((byte[]) GameHarness.get("levelCompleted"))[0]);
        assertEquals("the results' numbers print after the level's loader", "1,000", GameHarness.call("formatNumber", 1000));
        for (int i = 0; i < 12 && ((Integer) GameHarness.get("boardMode")) != 45; i++) {
            GameHarness.keys(GameHarness.FIRE);
            GameHarness.frames(25);
        }
        assertEquals("the next level's goal", 45, GameHarness.get("boardMode"));
        assertEquals(1, GameHarness.get("stageIndex"));
        // The new level starts with the score back at zero.
        assertEquals(0, GameHarness.get("currentScore"));
        assertEquals("the goal box says Stage 2", 1, GameHarness.get("levelNumber"));
    }
}
