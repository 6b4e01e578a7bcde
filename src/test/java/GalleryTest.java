import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The extras (Options, item 5): the gallery of chapter pictures and achievements (12) and
 * the collectibles (23) page through and go back; locked entries stay locked, unlocked ones show.
 * A treasure cleared in a level is recorded where the collectibles page looks, and only then does
 * the level's end show the treasure notice (boardMode 22).
 */
public class GalleryTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void galleryPagesKeepLockedEntriesLockedAndShowUnlockedOnes() throws Exception {
        FrontEnd.toMainMenu();
        // Picture 1 (chapter 2) is unlocked; the others are not. A started level clears dirtyMenu.
        GameHarness.set("earnedStars", Byte.valueOf((byte) 2));
        GameHarness.set("dirtyMenu", Boolean.FALSE);
        FrontEnd.pick(6);
        FrontEnd.pick(5);
        FrontEnd.pick(12);
        assertEquals(12, FrontEnd.integer("state"));
        assertEquals(2, FrontEnd.integer("menuMode"));
        assertEquals(19, FrontEnd.integer("listItemCount"));
        assertNotNull("the achievement sheet is loaded", ((Object[]) GameHarness.get("sharedSheets"))[29]);
        assertEquals("a locked picture shows its locked view, without the sparkle", 0, FrontEnd.integer("actorCount"));
        // Paging onto the unlocked picture, past it and back around unlocks nothing.
        GameHarness.keys('6');
        assertEquals(1, FrontEnd.integer("infoSelection"));
        assertEquals("an unlocked picture shows with its sparkle", 1, FrontEnd.integer("actorCount"));
        GameHarness.keys('6');
        assertEquals(2, FrontEnd.integer("infoSelection"));
        assertEquals(0, FrontEnd.integer("actorCount"));
        GameHarness.keys('4', '4', '4');
        assertEquals(18, FrontEnd.integer("infoSelection"));
        assertEquals((byte) 2, ((Byte) GameHarness.get("earnedStars")).byteValue());
        GameHarness.keys(GameHarness.SOFT_LEFT);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("extrasMenu"), GameHarness.get("currentMenu"));
    }

    @Test
    public void collectiblesPageThroughEveryCollectibleAndGoBack() throws Exception {
        FrontEnd.toMainMenu();
        FrontEnd.pick(6);
        FrontEnd.pick(5);
        FrontEnd.pick(23);
        assertEquals(12, FrontEnd.integer("state"));
        assertEquals(7, FrontEnd.integer("menuMode"));
        assertEquals(((byte[]) GameHarness.get("unlockLevels")).length, FrontEnd.integer("listItemCount"));
        GameHarness.keys('4');
        assertEquals(FrontEnd.integer("listItemCount") - 1, FrontEnd.integer("infoSelection"));
        GameHarness.keys('6');
        assertEquals(0, FrontEnd.integer("infoSelection"));
        GameHarness.keys(GameHarness.SOFT_LEFT);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("extrasMenu"), GameHarness.get("currentMenu"));
    }

    @Test
    public void aTreasureFoundInLevel2IsListedAndAnnounced() throws Exception {
        BoardPlayTest.playLevel(1);
        int[] tiles = ((int[]) GameHarness.get("boardTiles")).clone();
        assertEquals("level 2's treasure gem, a kind 1 gem (/d9 code -122)", 0x400001, tiles[10]);
        // the first swap that makes a run moves the treasure gem into it
        tiles[10] = 1;
        int[] move = BoardPlayTest.findMove(tiles);
        BoardPlayTest.moveCursorTo(move[0]);
        GameHarness.keys(GameHarness.FIRE, move[1] == 0 ? GameHarness.RIGHT : GameHarness.DOWN);
        GameHarness.frames(30);
        byte code = ((byte[]) GameHarness.get("unlockLevels"))[0];
        assertEquals("level 2 holds Green Valley's first treasure", 2, code);
        assertTrue("Treasures lists it found", (Boolean) GameHarness.call("isLockedCode", Byte.valueOf(code)));
        assertTrue("the level's end announces it", winAndWatchForNotice());
    }

    @Test
    public void aLevelWithoutATreasureEndsWithoutTheNotice() throws Exception {
        BoardPlayTest.playLevel(0);
        assertFalse(winAndWatchForNotice());
        assertFalse("nothing is listed found", (Boolean) GameHarness.call("isLockedCode", Byte.valueOf((byte) 2)));
    }

    /** Wins the level with the hidden sequence and passes its end; true if the treasure notice showed. */
    private static boolean winAndWatchForNotice() throws Exception {
        GameHarness.keys('*', '1', '9', '7', '3');
        for (int i = 0; i < 300 && FrontEnd.integer("boardMode") != 45; i++) {
            GameHarness.frames(2);
            if (FrontEnd.integer("boardMode") == 22) {
                return true;
            }
            if (i % 15 == 14) {
                GameHarness.keys(GameHarness.FIRE);
            }
        }
        assertEquals("the next level's goal", 45, FrontEnd.integer("boardMode"));
        return false;
    }
}
