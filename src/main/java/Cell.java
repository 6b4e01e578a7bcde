/*
 * Draws one element whose position is kept in fixed point with eight fractional bits. Kind 1 draws
 * an animation frame chosen by group, index and subIndex, shifted by the summed positions of its
 * parent chain. Kind 2 draws a "+" number in a given color, kept inside a 128-pixel-wide area.
 */
import javax.microedition.lcdui.Graphics;

final class Cell {

	/**
	 * Passed to draw as the flags, except bit 0x10000; that bit marks a repeat of -1 and is masked
	 * out before drawing.
	 */
	int flags;
	private Cell parent;

	Animation screen;

	private int xFixed;
	int yFixed;
	boolean enabled;
	int group;
	int index;
	int subIndex;
	/**
	 * Painting is skipped while this is positive.
	 */
	int hidden;
	int counter;
	int repeat = 1;
	int kind;
	int[] values;

	/**
	 * Shifting left by 8 stores whole pixels in fixed point, so x = 5 becomes 1280.
	 */
	private Cell(final Animation screen, final int x, final int y, final Cell parent) {
		this.xFixed = x << 8;
		this.yFixed = y << 8;
		this.screen = screen;
		this.parent = parent;
	}

	/**
	 * True only on the group's last index and, when valueAt gives a nonzero count, on its last
	 * subIndex.
	 */
	final boolean atEnd() {
		if (this.index != screen.groupSize(this.group) - 1) {
			return false;
		}

		final int v = this.screen.valueAt(this.group, this.index);
		if (v != 0 && this.subIndex != v - 1) {
			return false;
		}

		return true;
	}

	private static int toPixelX(final int fixed) {
		// The arithmetic shift drops the fraction and rounds toward negative infinity: 1407 gives
		// 5, and -1 gives -1.
		return fixed >> 8;
	}

	private static int toPixelY(final int fixed) {
		return fixed >> 8;
	}

	Cell() {
	}

	Cell(final int kind, final int[] values, final Animation screen, final int x, final int y, final Cell parent) {
		this(kind, values, 1, screen, x, y);
		this.parent = parent;
	}

	Cell(final int kind, final int[] values, final int repeat,
	 final Animation screen, final int x, final int y) {
		this(screen, x, y, null);

		this.kind = kind;

		switch (this.kind) {
		case 1:
			final int group = values[0];
			if (repeat == -1) {
				this.flags = 0x10000;
			}
			this.repeat = repeat;
			if (group != this.group) {
				this.group = group;
				this.index = 0;
				this.subIndex = 0;
			}
			break;
		case 2:
			this.values = new int[3];
			this.values[0] = values[0]; // Number to paint
			this.values[1] = values[1]; // Color to paint with
			this.values[2] = 0;

			this.screen.setText("+" + values[0]);

			// Keep the text horizontally inside the 128-pixel-wide screen.
			if (toPixelX(this.xFixed) + Animation.width / 2 >= 128) {
				this.xFixed = (128 - Animation.width / 2) << 8;
			}
			// Left clamp: with a width of 40, x = 10 gives -10, so x is moved to 20, half the
			// width.
			if (toPixelX(this.xFixed) - Animation.width / 2 <= 0) {
				this.xFixed = (Animation.width / 2) << 8;
			}
			break;
		}
	}

	final void paint(final Graphics g) {
		if (this.hidden > 0) {
			return;
		}

		switch (this.kind) {
		case 1:
			final Graphics target = g;
			final Cell cell = this;
			if (cell.screen != null) {
				int x = cell.xFixed;
				int y = cell.yFixed;
				// Adds each ancestor's fixed-point offset before converting, so parent positions
				// act as a translation.
				for (Cell ancestor = cell.parent; ancestor != null; ancestor = ancestor.parent) {
					x += ancestor.xFixed;
					y += ancestor.yFixed;
				}
				final int screenX = toPixelX(x);
				final int screenY = toPixelY(y);
				if (cell.subIndex >= 0) {
					cell.screen.draw(target, cell.group, cell.index, screenX, screenY, cell.flags & ~0x10000, 0, 0);
				}
				else if (cell.group >= 0) {
					cell.screen.draw(target, cell.group, screenX, screenY, cell.flags & ~0x10000);
				}
				else if (cell.index >= 0) {
					cell.screen.draw(target, cell.index, screenX, screenY, cell.flags & ~0x10000, 0, 0);
				}
			}
			break;
		case 2:
			final Graphics textGraphics = g;
			final Cell textCell = this;
			final int textX = toPixelX(this.xFixed);
			final int textY = toPixelY(textCell.yFixed);
			textCell.screen.setColorIndex(textCell.values[1]);
			textCell.screen.drawText(textGraphics, "+" + textCell.values[0], textX, textY, 3);
			// Restores color index 0 so later drawing does not keep the number's color.
			textCell.screen.setColorIndex(0);
			break;
		}
	}
}
