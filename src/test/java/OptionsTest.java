import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/**
 * The front-end options (main menu item 6) toggle sound, vibration, tips and hints; each
 * item's label follows its setting, also on rows the cursor is not on, and the settings stay as
 * set after leaving the menu.
 */
public class OptionsTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void togglesChangeSettingsAndLabelsAndAreKept() throws Exception {
        FrontEnd.toMainMenu();
        FrontEnd.pick(6);
        assertSame(GameHarness.get("soundMenu"), GameHarness.get("currentMenu"));
        int tips = FrontEnd.integer("langIndex");
        GameHarness.keys(GameHarness.DOWN);
        int[] soundOnRow = firstRow();
        GameHarness.keys(GameHarness.UP);
        FrontEnd.pick(26);
        FrontEnd.pick(28);
        FrontEnd.pick(30);
        FrontEnd.pick(397);
        assertEquals(false, GameHarness.get("musicEnabled"));
        assertEquals(false, GameHarness.get("effectsEnabled"));
        assertEquals((tips + 1) % 3, FrontEnd.integer("langIndex"));
        assertEquals(1, FrontEnd.integer("controlScheme"));
        assertEquals("Sound: off", GameHarness.call("getItemLabel", 26));
        assertEquals("Vibration: off", GameHarness.call("getItemLabel", 28));
        assertEquals("Hints: on", GameHarness.call("getItemLabel", 397));
        // The sound row, drawn without the cursor on it, now shows the other label.
        assertFalse(Arrays.equals(soundOnRow, firstRow()));

        // Back saves the settings and returns to the main menu; they are still set there.
        GameHarness.keys(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("mainMenu"), 5000, "main menu");
        FrontEnd.pick(6);
        assertEquals(false, GameHarness.get("musicEnabled"));
        assertEquals(false, GameHarness.get("effectsEnabled"));
        FrontEnd.pick(26);
        assertEquals(true, GameHarness.get("musicEnabled"));
        assertEquals("Sound: on", GameHarness.call("getItemLabel", 26));
    }

    /** The screen's pixels on the first item row of the menu. */
    private static int[] firstRow() throws Exception {
        GameHarness.frames(2);
        File png = new File("target", "options.png");
        GameHarness.screenshot(png);
        BufferedImage screen = ImageIO.read(png);
        int y = FrontEnd.integer("menuY");
        return screen.getRGB(0, y, 176, 14, null, 0, 176);
    }
}
