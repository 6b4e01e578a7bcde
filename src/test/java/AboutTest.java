/*
 * Drives the front end from the main menu into About, checks that the game reports the suite
 * version, turns a page with key 6, and checks that the left soft key leaves About for the menu
 * held in soundMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/** About (Options, item 7) shows its pages with the suite's MIDlet-Version, and back returns to the options. */
public class AboutTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        FrontEnd.toMainMenu();
        assertEquals(System.getProperty("midlet.version"), GameHarness.get("appVersion"));
        // Item 6 of the main menu, then item 7 of that menu, reach About.
        FrontEnd.pick(6);
        FrontEnd.pick(7);
        assertEquals(12, FrontEnd.integer("state"));
        assertEquals(3, FrontEnd.integer("menuMode"));
        assertEquals(7, FrontEnd.integer("listTitleId"));
        GameHarness.keys('6');
        assertEquals(1, FrontEnd.integer("infoSelection"));
        // Back sets state 2 and makes soundMenu the current menu.
        GameHarness.keys(GameHarness.SOFT_LEFT);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("soundMenu"), GameHarness.get("currentMenu"));
    }
}
