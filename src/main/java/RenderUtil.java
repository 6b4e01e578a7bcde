import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class RenderUtil {
	static void prepare() {
	}

	/**
	 * Sets the clip rectangle to the screen Dimensions.
	 * 
	 * @param graphics The display graphics object.
	 */
	static void applyClip(final Graphics graphics) {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		// The clip is always 128 by 160, whatever the canvas size.
		graphics.setClip(0, 0, 128, 160);
	}
}
