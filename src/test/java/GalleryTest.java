import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/**
 * Job 12: the extras (Options, item 5): the gallery of chapter pictures and achievements (12) and
 * the collectibles (23) page through and go back; locked entries stay locked, unlocked ones show.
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
        assertEquals(19, FrontEnd.integer("cursorY"));
        assertNotNull("the achievement sheet is loaded", ((Object[]) GameHarness.get("sprites2"))[29]);
        assertEquals("a locked picture shows its locked view, without the sparkle", 0, FrontEnd.integer("actorCount"));
        // Paging onto the unlocked picture, past it and back around unlocks nothing.
        GameHarness.keys('6');
        assertEquals(1, FrontEnd.integer("cursorX4"));
        assertEquals("an unlocked picture shows with its sparkle", 1, FrontEnd.integer("actorCount"));
        GameHarness.keys('6');
        assertEquals(2, FrontEnd.integer("cursorX4"));
        assertEquals(0, FrontEnd.integer("actorCount"));
        GameHarness.keys('4', '4', '4');
        assertEquals(18, FrontEnd.integer("cursorX4"));
        assertEquals((byte) 2, ((Byte) GameHarness.get("earnedStars")).byteValue());
        GameHarness.keys(GameHarness.SOFT_LEFT);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("playerXs"), GameHarness.get("currentMenu"));
    }

    @Test
    public void collectiblesPageThroughEveryCollectibleAndGoBack() throws Exception {
        FrontEnd.toMainMenu();
        FrontEnd.pick(6);
        FrontEnd.pick(5);
        FrontEnd.pick(23);
        assertEquals(12, FrontEnd.integer("state"));
        assertEquals(7, FrontEnd.integer("menuMode"));
        assertEquals(((byte[]) GameHarness.get("accelTable")).length, FrontEnd.integer("cursorY"));
        GameHarness.keys('4');
        assertEquals(FrontEnd.integer("cursorY") - 1, FrontEnd.integer("cursorX4"));
        GameHarness.keys('6');
        assertEquals(0, FrontEnd.integer("cursorX4"));
        GameHarness.keys(GameHarness.SOFT_LEFT);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("playerXs"), GameHarness.get("currentMenu"));
    }
}
