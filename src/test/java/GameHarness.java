import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real game in MicroEmulator without a window. MicroEmulator's MIDlet class loader loads
 * the game's classes from target/classes and serves the data files at the jar's root, so each
 * start gets fresh copies of the game's classes and static fields. The test's own GameCanvas class
 * is another copy: read and write the game through get, set and call.
 */
public final class GameHarness {
    /** The key codes GameCanvas.keyToMask reads; the digits, '*' and '#' are their characters. */
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /** The GameCanvas field whose true value ends the game loop, which then destroys the MIDlet. */
    private static final String QUIT_FIELD = "exitRequested";
    private static final long TIMEOUT = 10000;

    private static MIDlet midlet;
    private static Class<?> game;

    private GameHarness() {
    }

    /** Starts the MIDlet with the record store "memory" (empty at each start) or "file" (kept in user.home). */
    public static MIDlet start(String rms) throws Exception {
        stop();
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "GloftDIT2", "--propertiesjad", jad().getPath()});
        waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != old && m.getClass().getName().equals("GloftDIT2");
        }, TIMEOUT, "the GloftDIT2 MIDlet to start");
        midlet = MIDletBridge.getCurrentMIDlet();
        game = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
        // The canvas is shown (showNotify has run) once it is the display's current screen.
        waitFor(() -> display() != null && game.isInstance(display().getCurrent()), TIMEOUT,
                "the game's canvas to be shown");
        return midlet;
    }

    /** Ends the game loop the game's own way and waits until the MIDlet is destroyed. */
    public static void stop() throws Exception {
        if (midlet == null) {
            return;
        }
        final MIDlet m = midlet;
        midlet = null;
        if (MIDletBridge.getCurrentMIDlet() == m) {
            setField(game, QUIT_FIELD, Boolean.TRUE);
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != m, TIMEOUT, "the game to stop");
        }
    }

    /** True while the MIDlet started last has not been destroyed. */
    public static boolean running() {
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Deletes the file record stores, so the next start("file") begins without saved data. */
    public static void clearFileRecords() {
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            if (suites[i].getName().startsWith("suite-")) {
                delete(suites[i]);
            }
        }
    }

    /** Presses and releases each key, giving the game two frames after each change. */
    public static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            display().keyPressed(codes[i]);
            frames(2);
            display().keyReleased(codes[i]);
            frames(2);
        }
    }

    /** Waits until the game has run n more frames. */
    public static void frames(int n) throws Exception {
        final int end = ((Integer) get("tickCount")).intValue() + n;
        waitFor(() -> ((Integer) get("tickCount")).intValue() >= end, TIMEOUT, n + " frames");
    }

    /** Polls the condition every 10 ms; fails the test if it is not true within timeoutMs. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs, String what) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** A static field of the game's GameCanvas. */
    public static Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    /** A static field of another class of the game, e.g. get("GloftDIT2", "instance"). */
    public static Object get(String className, String name) throws Exception {
        return field(gameClass(className), name).get(null);
    }

    /** Sets a static field of GameCanvas between two frames. */
    public static void set(String name, Object value) throws Exception {
        setField(game, name, value);
    }

    /**
     * Calls a static method of GameCanvas (the first one with that name and argument count)
     * between two frames: it holds the GameCanvas class lock that the frame update takes.
     */
    public static Object call(String name, Object... args) throws Exception {
        Method[] methods = game.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                synchronized (game) {
                    return methods[i].invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException("GameCanvas." + name);
    }

    /** The game's own copy of a class. */
    public static Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, game.getClassLoader());
    }

    /** Writes the emulator's 176x220 screen as a PNG. */
    public static void screenshot(File png) throws IOException {
        J2SEMutableImage screen =
                (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        png.getParentFile().mkdirs();
        ImageIO.write((BufferedImage) screen.getImage(), "png", png);
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        return access == null ? null : access.getDisplayAccess();
    }

    private static void setField(Class<?> c, String name, Object value) throws Exception {
        synchronized (c) {
            field(c, name).set(null, value);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The descriptor the emulator reads; the built target/GloftDIT2.jad does not exist yet when tests run. */
    private static File jad() throws IOException {
        File jad = new File("target", "test.jad");
        FileWriter w = new FileWriter(jad);
        try {
            w.write("MIDlet-Name: GloftDIT2\nMIDlet-Vendor: GloftDIT2\n"
                    + "MIDlet-Version: " + System.getProperty("midlet.version") + "\n"
                    + "MIDlet-1: GloftDIT2,,GloftDIT2\n"
                    + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        } finally {
            w.close();
        }
        return jad;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
