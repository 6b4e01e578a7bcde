/*
 * Drives the game from a fresh start through loading, the sound prompt, the title and the main
 * menu. At each step it checks the state number, the current menu and pixels from screenshots.
 * GameHarness.start must run first, and the @After hook stops the harness so each test begins
 * clean. captionBelow takes a shot every frame because the caption blinks, so a single shot could
 * miss it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/** Splash, loading, the sound prompt, the title and the main menu. */
public class StartTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void startReachesTheMainMenuThroughSoundPromptAndTitle() throws Exception {
        GameHarness.start("memory");
        assertEquals(0, GameHarness.get("state"));
        // Polls until frameCounter reaches -2, giving loading up to 10 seconds before failing with
        // the given label.
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("frameCounter")) == -2, 10000, "start-up loading");
        assertEquals(1, GameHarness.get("state"));
        assertSame(GameHarness.get("soundPromptMenu"), GameHarness.get("currentMenu"));
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("introMenu"), 5000, "title");
        assertEquals(true, GameHarness.get("musicEnabled"));
        // Scans from row 150 down to the bottom of the screen.
        assertTrue("the blinking caption in the band below the title's menu", captionBelow(150));
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("mainMenu"), 5000, "main menu");
        assertEquals(2, GameHarness.get("state"));
        // Two frames let the main menu paint before the screenshot is taken.
        GameHarness.frames(2);
        File menu = new File("target/start-menu.png");
        GameHarness.screenshot(menu);
        BufferedImage shot = ImageIO.read(menu);
        // The pixel at x 88 on row 86 must differ from the one at x 20 on the same row, which
        // holds only when something is drawn there.
        assertTrue("the scroll arrow above the main menu's list", shot.getRGB(88, 86) != shot.getRGB(20, 86));

        // The host pauses and resumes the MIDlet: the game stops, then takes keys again.
        Object midlet = GameHarness.get("GloftDIT2", "instance");
        // The MIDlet is reached through the harness, so its pauseApp and startApp are invoked by
        // reflection.
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        assertEquals(true, GameHarness.get("paused"));
        midlet.getClass().getMethod("startApp").invoke(midlet);
        assertEquals(false, GameHarness.get("paused"));
        GameHarness.frames(5);
        GameHarness.keys(GameHarness.DOWN);
        // After the resume, one DOWN must still move the cursor to item 2, which proves keys are
        // taken again.
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("itemCursor")) == 2, 2000, "cursor on the second item");
    }

    /** True if within 8 frames the caption's yellow (palette 1) shows on a row from top down. */
    private static boolean captionBelow(int top) throws Exception {
        File png = new File("target/start-title.png");
        for (int frame = 0; frame < 8; frame++) {
            GameHarness.frames(1);
            GameHarness.screenshot(png);
            BufferedImage shot = ImageIO.read(png);
            // The bounds of 204 rows and 176 columns match the screen, so every pixel from the top
            // row down is tested in each of the 8 shots.
            for (int y = top; y < 204; y++) {
                for (int x = 0; x < 176; x++) {
                    int rgb = shot.getRGB(x, y);
                    // A pixel counts as the caption when red is above 200, green above 180 and
                    // blue below 140; for example 0xF0D040 (240, 208, 64) passes, while white
                    // 0xFFFFFF fails on blue.
                    if ((rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) > 180 && (rgb & 0xff) < 140) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
