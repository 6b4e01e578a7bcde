import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

/**
 * Sound and vibration follow the options. The player thread plays the menu music while
 * sound is on; turning sound off stops the player and later requests are dropped. Sound id 30
 * vibrates only while vibration is on.
 */
public class SoundTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void soundAndVibrationFollowTheOptions() throws Exception {
        FrontEnd.toMainMenu();
        GameHarness.waitFor(() -> GameHarness.get("currentPlayer") != null, 5000, "the menu music");
        assertEquals(3, FrontEnd.integer("currentSound"));
        FrontEnd.pick(6);
        FrontEnd.pick(26);
        assertNull(GameHarness.get("currentPlayer"));
        GameHarness.call("playSound", 3, 3);
        GameHarness.frames(5);
        assertNull(GameHarness.get("currentPlayer"));

        // Vibration off: id 30 does nothing; back on: turning it on vibrates through id 30.
        FrontEnd.pick(28);
        GameHarness.set("currentSound", Integer.valueOf(-1));
        GameHarness.call("playSound", 30, 1);
        GameHarness.frames(5);
        assertEquals(-1, FrontEnd.integer("currentSound"));
        FrontEnd.pick(28);
        GameHarness.waitFor(() -> FrontEnd.integer("currentSound") == 30, 5000, "the vibration");

        FrontEnd.pick(26);
        GameHarness.waitFor(() -> GameHarness.get("currentPlayer") != null, 5000, "the music to restart");
        assertNotNull(GameHarness.get("currentPlayer"));

        // two requests made before the player thread wakes are both taken from its queue
        Object lock = GameHarness.get("GloftDIT2", "playerThread");
        Method request = GameHarness.gameClass("GloftDIT2").getMethod("requestSound", int.class, int.class);
        synchronized (lock) {
            request.invoke(null, 30, 1);
            request.invoke(null, 30, 1);
        }
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("GloftDIT2", "queueSize")) == 0, 5000, "an empty queue");
    }
}
