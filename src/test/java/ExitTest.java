/*
 * Checks the exit prompt from the main menu: the first answer picked (text id 40) leaves the main
 * menu current, while moving up one item and firing ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Exit (main menu item 8) asks first, "No" stays, "Yes" ends the MIDlet. */
public class ExitTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void confirmingExitEndsTheMidlet() throws Exception {
        FrontEnd.toMainMenu();
        FrontEnd.pick(8);
        assertSame(GameHarness.get("exitConfirmMenu"), GameHarness.get("currentMenu"));
        FrontEnd.pick(40);
        assertSame(GameHarness.get("mainMenu"), GameHarness.get("currentMenu"));
        FrontEnd.pick(8);
        GameHarness.keys(GameHarness.UP, GameHarness.FIRE);
        // running() turns false once the emulator's current MIDlet is no longer the one this test
        // started.
        GameHarness.waitFor(() -> !GameHarness.running(), 5000, "the MIDlet to end");
        assertTrue(!GameHarness.running());
    }
}
