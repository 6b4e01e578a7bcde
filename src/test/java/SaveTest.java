import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/**
 * Progress, settings and high scores survive a restart (MicroEmulator's file record
 * store), and "reset saved data" in the options clears progress and scores for the next start.
 */
public class SaveTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void savedStateComesBackAfterARestartAndResetClearsIt() throws Exception {
        GameHarness.clearFileRecords();
        startToPrompt();
        assertEquals(true, GameHarness.get("effectsEnabled"));
        assertEquals(5000, ((int[]) GameHarness.get("highScores"))[0] & 0xffff);
        // sound off through the prompt's second item, then vibration off in the options
        GameHarness.keys(GameHarness.DOWN, GameHarness.FIRE);
        waitMenu("introMenu");
        assertEquals(false, GameHarness.get("musicEnabled"));
        GameHarness.keys(GameHarness.FIRE);
        waitMenu("mainMenu");
        choose(6);
        waitMenu("soundMenu");
        choose(28);
        GameHarness.waitFor(() -> !((Boolean) GameHarness.get("effectsEnabled")), 2000, "vibration off");
        // the three-way tips setting moves from its first-start 1 to 2
        choose(30);
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("langIndex")) == 2, 2000, "tips setting 2");
        // level 1 won the way the level result records it, and a top score entered
        GameHarness.set("loadLevelIndex", 0);
        GameHarness.set("allFilled", true);
        GameHarness.set("currentLevel", 0);
        GameHarness.set("areaFirstLevel", 0);
        GameHarness.set("areaEndLevel", 7);
        GameHarness.call("recordLevelResult");
        GameHarness.set("currentScore", 9000);
        GameHarness.call("insertTopScore", 20000);
        // stopping saves through GloftDIT2.destroyApp's exit hook
        GameHarness.stop();

        startToPrompt();
        assertEquals(false, GameHarness.get("musicEnabled"));
        assertEquals(false, GameHarness.get("effectsEnabled"));
        assertEquals(2, GameHarness.get("langIndex"));
        assertEquals(1, ((byte[]) GameHarness.get("levelCompleted"))[0]);
        assertEquals((20000 << 16) | 9000, ((int[]) GameHarness.get("highScores"))[0]);
        assertEquals(true, GameHarness.call("hasSavedGame"));
        GameHarness.keys(GameHarness.DOWN, GameHarness.FIRE);
        waitMenu("introMenu");
        GameHarness.keys(GameHarness.FIRE);
        waitMenu("mainMenu");
        GameHarness.frames(4);
        GameHarness.screenshot(new File("target/save-continue.png"));
        // the first item's label ("Play" or "Continue") is the same highlighted or not
        int highlighted = firstItemTextWidth();
        GameHarness.keys(GameHarness.DOWN);
        assertEquals("the first item's label highlighted and not", highlighted, firstItemTextWidth());
        // "Select level" (387) is shown once a save can be continued
        int[] main = (int[]) GameHarness.get("mainMenu");
        for (int i = 1; i < main.length - 2; i++) {
            if ((main[i] & 0xffff) == 387) {
                assertEquals(0, main[i] & 0x20000);
            }
        }
        // Options -> Reset data -> Yes, erase -> notice
        choose(6);
        waitMenu("soundMenu");
        choose(25);
        waitMenu("message41Menu");
        choose(42);
        waitMenu("resetDoneMenu");
        GameHarness.frames(4);
        GameHarness.screenshot(new File("target/save-reset.png"));
        GameHarness.stop();

        startToPrompt();
        assertEquals(0, ((byte[]) GameHarness.get("levelCompleted"))[0]);
        assertEquals(5000, ((int[]) GameHarness.get("highScores"))[0] & 0xffff);
        assertFalse((Boolean) GameHarness.call("hasSavedGame"));
    }

    private static void startToPrompt() throws Exception {
        GameHarness.start("file");
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("frameCounter")) == -2, 10000, "start-up loading");
        assertSame(GameHarness.get("soundPromptMenu"), GameHarness.get("currentMenu"));
    }

    private static void waitMenu(final String menu) throws Exception {
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get(menu), 5000, menu);
    }

    /** Moves the cursor the shorter way round to the item with this text id and confirms it. */
    private static void choose(int id) throws Exception {
        // a new menu puts its cursor on its default item a frame after it is shown
        GameHarness.frames(4);
        int[] menu = (int[]) GameHarness.get("currentMenu");
        int last = menu.length - 3;
        int from = ((Integer) GameHarness.get("itemCursor")).intValue();
        int down = 0;
        for (int i = from; (menu[i] & 0xffff) != id; i = i % last + 1) {
            down += (menu[i % last + 1] & 0xb0000) == 0 ? 1 : 0;
        }
        int up = 0;
        for (int i = from; (menu[i] & 0xffff) != id; i = i == 1 ? last : i - 1) {
            up += (menu[i == 1 ? last : i - 1] & 0xb0000) == 0 ? 1 : 0;
        }
        for (int i = 0; i < Math.min(down, up); i++) {
            GameHarness.keys(down <= up ? GameHarness.DOWN : GameHarness.UP);
        }
        assertEquals(id, cursorItem());
        GameHarness.keys(GameHarness.FIRE);
    }

    /** Width of the text on the main menu's first row: the pixels that differ from the row's left edge. */
    private static int firstItemTextWidth() throws Exception {
        GameHarness.frames(2);
        File png = new File("target/save-menu.png");
        GameHarness.screenshot(png);
        BufferedImage shot = ImageIO.read(png);
        int left = 176, right = 0;
        for (int y = 100; y < 116; y++) {
            for (int x = 20; x < 156; x++) {
                if (shot.getRGB(x, y) != shot.getRGB(20, y)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        return right - left;
    }

    private static int cursorItem() throws Exception {
        int[] menu = (int[]) GameHarness.get("currentMenu");
        return menu[((Integer) GameHarness.get("itemCursor")).intValue()] & 0xffff;
    }
}
