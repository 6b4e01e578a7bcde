/*
 * Walks from the main menu into help and back, checking that the page count matches the help text
 * id table, that 6 turns forward and left wraps backward, and that a screenshot pixel sampled
 * before and after shows the main menu's backdrop again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/** Help (main menu item 33) shows paged help; 6 and 4 turn the pages, left soft goes back. */
public class HelpTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void helpPagesTurnAndBackReturnsToTheMainMenu() throws Exception {
        FrontEnd.toMainMenu();
        // Sampled before help opens, so the same point can be compared after returning.
        int backdrop = pixel(20, 60);
        FrontEnd.pick(33);
        assertEquals(12, FrontEnd.integer("state"));
        // The table holds two ids per page, and page 1's title is entry 2, as checked below.
        int pages = ((int[]) GameHarness.get("helpTextIds")).length / 2;
        assertEquals(pages, FrontEnd.integer("listItemCount"));
        assertEquals(0, FrontEnd.integer("infoSelection"));
        assertNotNull("the special-gem sheet the help pages draw", ((Object[]) GameHarness.get("sharedSheets"))[28]);
        GameHarness.keys('6');
        assertEquals(1, FrontEnd.integer("infoSelection"));
        assertEquals(((int[]) GameHarness.get("helpTextIds"))[2], FrontEnd.integer("listTitleId"));
        // From page 1, the first left reaches page 0 and the second wraps to the last page.
        GameHarness.keys(GameHarness.LEFT, GameHarness.LEFT);
        assertEquals(pages - 1, FrontEnd.integer("infoSelection"));
        GameHarness.keys(GameHarness.SOFT_LEFT);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("mainMenu"), GameHarness.get("currentMenu"));
        assertEquals("the main menu's backdrop, not the help page, beside the list", backdrop, pixel(20, 60));
    }

    private static int pixel(int x, int y) throws Exception {
        // Runs two frames so the current screen is painted before the capture.
        GameHarness.frames(2);
        File png = new File("target/help-screen.png");
        GameHarness.screenshot(png);
        return ImageIO.read(png).getRGB(x, y);
    }
}
