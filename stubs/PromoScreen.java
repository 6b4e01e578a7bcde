import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the vendor's "more games" promotion library, which cannot be had. It keeps only the
 * members the game calls, opens no network connection and shows a plain screen that 5, 2, 4, 6, 8,
 * the arrows and the soft keys leave: GameCanvas state 10 paints it, folds those keys into a promo
 * action and pops back to the main menu when update returns true.
 */
public final class PromoScreen {
    private static Canvas canvas;

    /** The midlet and the 176x204 area the library was given are not needed here. */
    public static void init(MIDlet midlet, Canvas owner, int width, int height) {
        canvas = owner;
    }

    /** True, so the main menu keeps its More Games item (item 72). */
    public static boolean isAvailable() {
        return true;
    }

    /** The library showed msg; the stand-in has nothing to show but its own screen. */
    public static void show(String msg, int mode) {
    }

    /** The library opened its link; the stand-in opens nothing. */
    public static void open() {
    }

    /** Takes the folded key action of the frame; any folded key (non-zero) leaves the screen. */
    public static boolean update(int key) {
        return key != 0;
    }

    public static void paint(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("More Games", w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("No games available", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Press 5, 2, 4, 6, 8,", w / 2, h - 44, Graphics.TOP | Graphics.HCENTER);
        g.drawString("an arrow or a soft key", w / 2, h - 30, Graphics.TOP | Graphics.HCENTER);
    }
}
