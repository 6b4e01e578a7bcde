import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/** Reset saved data (Options, item 25): the confirm menu opens on "No", "Yes" shows the notice, a key returns to the options. */
public class ResetDataTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void confirmingShowsTheNoticeAndReturnsToTheOptions() throws Exception {
        FrontEnd.toMainMenu();
        FrontEnd.pick(6);
        FrontEnd.pick(25);
        assertSame(GameHarness.get("message41Menu"), GameHarness.get("currentMenu"));
        assertEquals(2, FrontEnd.integer("itemCursor"));
        GameHarness.keys(GameHarness.UP);
        FrontEnd.pick(42);
        assertSame(GameHarness.get("resetDoneMenu"), GameHarness.get("currentMenu"));
        GameHarness.keys(GameHarness.FIRE);
        assertEquals(2, FrontEnd.integer("state"));
        assertSame(GameHarness.get("soundMenu"), GameHarness.get("currentMenu"));
    }
}
