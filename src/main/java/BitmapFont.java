import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One sprite sheet, which may also be a bitmap font. Sheets come from library entries in the
 * format that tools/sheets.py writes (little-endian, read from the load offset):
 *
 * <pre>
 * u8 nPal, u8 nCol      palettes: nPal x nCol x (u8 r, u8 g, u8 b)
 * u16 nMod              modules:  nMod x (u8 w, u8 h, u8 colour)        colour 0xFF = invisible
 * u16 nFrame            frames:   nFrame x (u8 nPart, nPart x (u16 module, s16 dx, s16 dy))
 * u16 nAnim             anims:    nAnim x (u8 nStep, nStep x (u16 frame, u8 ticks))
 * u8 isFont             if 1:     u8 height, u8 lineSpacing, s8 charGap, u8 glyph[256]
 * </pre>
 *
 * A module is a rectangle filled with its colour in the current palette. A frame draws its parts
 * with their top-left corners at (x + dx, y + dy). Character c of a font is module glyph[c]
 * (0xFF: none), drawn with the device font in the module's colour; the pen then moves by the
 * module width plus charGap. In text, '\n' ends a line and '\u0001' p switches to palette p,
 * where p = 0xFF goes back to the palette the draw began with.
 */
final class BitmapFont {
	/** Width in pixels of the widest line of the last measured string. */
	static int stringWidth;
	/** Height of the last measured string: lines * lineHeight + gaps * lineSpacing. */
	static int textHeight;
	/** Glyph height of the font that last measured or wrapped. */
	static int lineHeight;
	/** Largest character advance of the font that last measured or wrapped. */
	static int charWidth;
	/**
	 * The one wrap result every wrap fills and returns: [0] = line count n, then for line i
	 * [2i+1] = offset where line i ends and line i+1 starts, [2i+2] = pixel width of line i.
	 */
	static short[] lineCounts = new short[256];

	/** Palette used by every draw; callers save, set and restore it. */
	int currentPalette;
	/** Extra pixels between text lines. */
	int lineSpacing = 1;
	/** [0] is the glyph height. */
	byte[] fontInfo;
	int paletteCount;
	/** Per frame: module, dx, dy for each part. */
	short[][] frames;
	/** Per animation: frame, ticks for each step. */
	short[][] anims;

	private int colourCount;
	private int[] colours;
	/** Per module: w, h, colour. */
	private byte[] modules;
	private byte[] glyphs;
	private int charGap;
	private int maxAdvance;
	private Font deviceFont;
	/** Palette in force while a string is drawn. */
	private int drawPalette;

	BitmapFont() {
		load(null, 0);
	}

	void load(final byte[] data, final int offset) {
		try {
			int p = offset;
			paletteCount = data[p++] & 0xff;
			colourCount = data[p++] & 0xff;
			colours = new int[paletteCount * colourCount];
			for (int i = 0; i < colours.length; i++, p += 3) {
				colours[i] = (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | data[p + 2] & 0xff;
			}
			int n = u16(data, p);
			modules = new byte[3 * n];
			System.arraycopy(data, p + 2, modules, 0, 3 * n);
			p += 2 + 3 * n;
			n = u16(data, p);
			p += 2;
			frames = new short[n][];
			for (int f = 0; f < n; f++) {
				final short[] parts = frames[f] = new short[3 * (data[p++] & 0xff)];
				for (int i = 0; i < parts.length; i++, p += 2) {
					parts[i] = (short) u16(data, p);
				}
			}
			n = u16(data, p);
			p += 2;
			anims = new short[n][];
			for (int a = 0; a < n; a++) {
				final short[] steps = anims[a] = new short[2 * (data[p++] & 0xff)];
				if (steps.length == 0) {
					throw new IllegalArgumentException();
				}
				for (int i = 0; i < steps.length; i += 2, p += 3) {
					steps[i] = (short) u16(data, p);
					steps[i + 1] = (short) (data[p + 2] & 0xff);
				}
			}
			if (colours.length == 0 || frames.length == 0 || n == 0) {
				throw new IllegalArgumentException();
			}
			fontInfo = new byte[1];
			glyphs = null;
			charGap = 0;
			if (data[p++] == 1) {
				fontInfo[0] = data[p];
				lineSpacing = data[p + 1] & 0xff;
				charGap = data[p + 2];
				glyphs = new byte[256];
				System.arraycopy(data, p + 3, glyphs, 0, 256);
			}
		} catch (RuntimeException e) {
			// A missing or short entry gives an empty sheet: one palette, one empty frame and one
			// animation of one step.
			paletteCount = colourCount = 1;
			colours = new int[1];
			modules = new byte[0];
			frames = new short[][] { new short[0] };
			anims = new short[][] { { 0, 1 } };
			fontInfo = new byte[1];
			glyphs = null;
		}
		currentPalette = 0;
		deviceFont = null;
		maxAdvance = 0;
		for (char c = 0; c < 256; c++) {
			if (advance(c) > maxAdvance) {
				maxAdvance = advance(c);
			}
		}
	}

	private static int u16(final byte[] d, final int p) {
		return d[p] & 0xff | (d[p + 1] & 0xff) << 8;
	}

	/** Colours are looked up while drawing, so there is nothing to build per palette. */
	void preparePalette(final int palette, final int a, final int b, final int c) {
	}

	void finishLoading() {
	}

	void freePalette(final int palette) {
	}

	/** Drops the sheet's data; the sheet stays usable as an empty one. */
	void release() {
		load(null, 0);
	}

	void setPalette(final int palette) {
		currentPalette = palette;
	}

	private short[] anim(final int a) {
		return anims[(a % anims.length + anims.length) % anims.length];
	}

	int getFrameCount(final int anim) {
		return anim(anim).length >> 1;
	}

	int getFrameDuration(final int anim, final int step) {
		final short[] s = anim(anim);
		return s[2 * ((step % (s.length >> 1) + (s.length >> 1)) % (s.length >> 1)) + 1];
	}

	private int frameOf(final int anim, final int step) {
		final short[] s = anim(anim);
		return s[2 * ((step % (s.length >> 1) + (s.length >> 1)) % (s.length >> 1))];
	}

	private short[] frame(final int f) {
		return frames[(f % frames.length + frames.length) % frames.length];
	}

	/** Fills module m with its top-left corner at (x, y); flags are not used. */
	void drawFrame(final Graphics g, final int m, final int x, final int y, final int flags) {
		if (m < 0 || 3 * m >= modules.length || modules[3 * m + 2] == -1) {
			return;
		}
		final int saved = g.getColor();
		g.setColor(colour(currentPalette, modules[3 * m + 2] & 0xff));
		g.fillRect(x, y, modules[3 * m] & 0xff, modules[3 * m + 1] & 0xff);
		g.setColor(saved);
	}

	/** Draws frame f with its origin at (x, y); flags, ox and oy are always 0. */
	void drawFrame(final Graphics g, final int f, final int x, final int y, final int flags, final int ox, final int oy) {
		final short[] parts = frame(f);
		for (int i = 0; i < parts.length; i += 3) {
			drawFrame(g, parts[i], x + parts[i + 1], y + parts[i + 2], flags);
		}
	}

	void drawAnimationFrame(final Graphics g, final int anim, final int step, final int x, final int y, final int flags, final int ox, final int oy) {
		drawFrame(g, frameOf(anim, step), x, y, flags, ox, oy);
	}

	/** Bounds of frame f drawn at (x, y) as {left, top, right, bottom}, in pixels << 8. */
	void getFrameBounds(final int[] out, final int f, final int x, final int y, final int flags, final int ox, final int oy) {
		final short[] parts = frame(f);
		int l = 0, t = 0, r = 0, b = 0;
		boolean empty = true;
		for (int i = 0; i < parts.length; i += 3) {
			final int m = 3 * parts[i];
			if (m < 0 || m >= modules.length) {
				continue;
			}
			final int pl = parts[i + 1], pt = parts[i + 2];
			final int pr = pl + (modules[m] & 0xff), pb = pt + (modules[m + 1] & 0xff);
			if (empty || pl < l) l = pl;
			if (empty || pt < t) t = pt;
			if (empty || pr > r) r = pr;
			if (empty || pb > b) b = pb;
			empty = false;
		}
		out[0] = x + l << 8;
		out[1] = y + t << 8;
		out[2] = x + r << 8;
		out[3] = y + b << 8;
	}

	void getAnimFrameRect(final int[] out, final int anim, final int step, final int x, final int y, final int flags, final int ox, final int oy) {
		getFrameBounds(out, frameOf(anim, step), x, y, flags, ox, oy);
	}

	/** Bounds of module m drawn at (x, y), in pixels << 8. */
	void getAnimRect(final int[] out, final int m, final int x, final int y) {
		final boolean ok = m >= 0 && 3 * m < modules.length;
		out[0] = x << 8;
		out[1] = y << 8;
		out[2] = x + (ok ? modules[3 * m] & 0xff : 0) << 8;
		out[3] = y + (ok ? modules[3 * m + 1] & 0xff : 0) << 8;
	}

	private int colour(final int palette, final int c) {
		return colours[(palette % paletteCount + paletteCount) % paletteCount * colourCount + c % colourCount];
	}

	/** Module of character c, or -1 when the sheet has no glyph for it. */
	private int glyph(final char c) {
		if (glyphs == null || c > 255 || glyphs[c] == -1 || 3 * (glyphs[c] & 0xff) >= modules.length) {
			return -1;
		}
		return glyphs[c] & 0xff;
	}

	private int advance(final char c) {
		final int m = glyph(c);
		return m < 0 ? 0 : (modules[3 * m] & 0xff) + charGap;
	}

	/** Width of s from start to end, without '\n' and palette switches. */
	private int width(final String s, final int start, final int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			final char c = s.charAt(i);
			if (c == '\u0001') {
				i++;
			} else if (c != '\n') {
				w += advance(c);
			}
		}
		return w;
	}

	private void setLineStatics() {
		lineHeight = fontInfo[0] & 0xff;
		charWidth = maxAdvance;
	}

	/** Sets stringWidth (widest '\n' line), textHeight, lineHeight and charWidth; draws nothing. */
	void measure(final String s) {
		setLineStatics();
		int n = 1;
		int start = 0;
		stringWidth = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '\n') {
				final int w = width(s, start, i);
				if (w > stringWidth) {
					stringWidth = w;
				}
				if (i < s.length()) {
					n++;
				}
				start = i + 1;
			} else if (s.charAt(i) == '\u0001') {
				i++;
			}
		}
		textHeight = n * lineHeight + (n - 1) * lineSpacing;
	}

	/** Returns 1 plus the number of sep in s[from, to); out gets the line start offsets. */
	static int countLines(final String s, final int from, final int to, final char sep, final int[] out) {
		int n = 1;
		if (out != null && out.length > 0) {
			out[0] = from;
		}
		for (int i = from; i < to; i++) {
			if (s.charAt(i) == sep) {
				if (out != null && n < out.length) {
					out[n] = i + 1;
				}
				n++;
			}
		}
		return n;
	}

	short[] wrapText(final String s, final int maxWidth) {
		return wrap(s, null, maxWidth);
	}

	/** Wraps ISO-8859-1 text with line i no wider than maxWidths[i]. */
	short[] wrapText(final byte[] text, final int[] maxWidths) {
		final char[] chars = new char[text == null ? 0 : text.length];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (text[i] & 0xff);
		}
		return wrap(new String(chars), maxWidths, 0);
	}

	/**
	 * Greedy wrap at spaces into lineCounts; '\n' always ends a line, a word wider than the line
	 * is cut, and every line takes at least one character. An empty string gives 0 lines.
	 */
	private short[] wrap(final String s, final int[] maxWidths, final int maxWidth) {
		setLineStatics();
		final short[] out = lineCounts;
		final int len = s.length();
		int n = 0;
		int pos = 0;
		boolean more = len > 0;
		while (more && 2 * n + 2 < out.length) {
			final int max = maxWidths == null ? maxWidth : maxWidths[n < maxWidths.length ? n : maxWidths.length - 1];
			int w = 0;
			int i = pos;
			int space = -1;
			int spaceWidth = 0;
			int next = -1;
			while (i < len && next < 0) {
				final char c = s.charAt(i);
				if (c == '\n') {
					next = i + 1;
				} else if (c == '\u0001') {
					i += 2;
				} else if (w + advance(c) > max && i > pos) {
					if (c == ' ') {
						next = i + 1;
					} else if (space > pos) {
						next = space + 1;
						w = spaceWidth;
					} else {
						next = i;
					}
				} else {
					if (c == ' ') {
						space = i;
						spaceWidth = w;
					}
					w += advance(c);
					i++;
				}
			}
			more = next > 0 && next <= len && (next < len || s.charAt(next - 1) == '\n');
			pos = next < 0 ? len : next;
			out[2 * n + 1] = (short) pos;
			out[2 * n + 2] = (short) w;
			n++;
		}
		out[0] = (short) n;
		return out;
	}

	/** Draws s, split at '\n', at (x, y) with the MIDP anchor applied to each line and to the block. */
	void drawString(final Graphics g, final String s, final int x, final int y, final int anchor) {
		final int n = countLines(s, 0, s.length(), '\n', null);
		int top = top(y, n, anchor);
		drawPalette = currentPalette;
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '\n') {
				drawChars(g, s, start, i, left(x, width(s, start, i), anchor), top, i);
				top += (fontInfo[0] & 0xff) + lineSpacing;
				start = i + 1;
			} else if (s.charAt(i) == '\u0001') {
				i++;
			}
		}
	}

	/** Draws lines [first, first + count) of a wrap of s; count -1 means all lines. */
	void drawWrapped(final Graphics g, final String s, final short[] lines, final int x, final int y, final int first, final int count, final int anchor) {
		drawWrappedText(g, s, lines, x, y, first, count, anchor, s.length());
	}

	/** Like drawWrapped, but draws only the characters whose index is below charLimit. */
	void drawWrappedText(final Graphics g, final String s, final short[] lines, final int x, final int y, final int first, int count, final int anchor, final int charLimit) {
		if (count < 0 || first + count > lines[0]) {
			count = lines[0] - first;
		}
		if (2 * (first + count) >= lines.length) {
			count = (lines.length - 1) / 2 - first;
		}
		if (count <= 0 || first < 0) {
			return;
		}
		int start = first == 0 ? 0 : Math.min(lines[2 * first - 1], s.length());
		// Palette switches in earlier lines still hold.
		drawPalette = currentPalette;
		drawChars(null, s, 0, start, 0, 0, start);
		int top = top(y, count, anchor);
		for (int i = first; i < first + count; i++) {
			final int end = Math.min(lines[2 * i + 1], s.length());
			drawChars(g, s, start, end, left(x, lines[2 * i + 2], anchor), top, charLimit);
			top += (fontInfo[0] & 0xff) + lineSpacing;
			start = end;
		}
	}

	private int top(final int y, final int n, final int anchor) {
		final int h = n * (fontInfo[0] & 0xff) + (n - 1) * lineSpacing;
		if ((anchor & Graphics.VCENTER) != 0) {
			return y - h / 2;
		}
		return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : y;
	}

	private static int left(final int x, final int w, final int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return x - w / 2;
		}
		return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
	}

	/**
	 * Draws s[start, end) from (x, y), stopping at index limit, and follows palette switches in
	 * drawPalette. With g null it only follows the switches.
	 */
	private void drawChars(final Graphics g, final String s, final int start, final int end, int x, final int y, final int limit) {
		final int savedColour = g == null ? 0 : g.getColor();
		final Font savedFont = g == null ? null : g.getFont();
		for (int i = start; i < end && i < limit; i++) {
			final char c = s.charAt(i);
			if (c == '\u0001') {
				if (++i < s.length()) {
					drawPalette = s.charAt(i) == '\u00ff' ? currentPalette : s.charAt(i);
				}
				continue;
			}
			final int m = glyph(c);
			if (m < 0) {
				continue;
			}
			final int w = modules[3 * m] & 0xff;
			if (g != null && modules[3 * m + 2] != -1) {
				final Font f = deviceFont();
				g.setFont(f);
				g.setColor(colour(drawPalette, modules[3 * m + 2] & 0xff));
				g.drawChar(c, x + (w - f.charWidth(c)) / 2, y + ((modules[3 * m + 1] & 0xff) - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}
			x += w + charGap;
		}
		if (g != null) {
			g.setColor(savedColour);
			g.setFont(savedFont);
		}
	}

	/** The largest monospace device font no taller than the glyphs, else the smallest. */
	private Font deviceFont() {
		if (deviceFont == null) {
			final int[] sizes = { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
			for (int i = 0; i < sizes.length && deviceFont == null; i++) {
				final Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, sizes[i]);
				if (f.getHeight() <= (fontInfo[0] & 0xff) || i == sizes.length - 1) {
					deviceFont = f;
				}
			}
		}
		return deviceFont;
	}
}
