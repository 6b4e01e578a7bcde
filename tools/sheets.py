"""Writes the sprite-sheet libraries into src/main/resources as blank placeholder art.

Sheet format (what BitmapFont.load reads), little-endian:
  u8 nPal, u8 nCol     palettes: nPal x nCol x (u8 r, u8 g, u8 b)
  u16 nMod             modules:  nMod x (u8 w, u8 h, u8 colour)        colour 0xFF = invisible
  u16 nFrame           frames:   nFrame x (u8 nPart, nPart x (u16 module, s16 dx, s16 dy))
  u16 nAnim            anims:    nAnim x (u8 nStep >= 1, nStep x (u16 frame, u8 ticks >= 1))
  u8 isFont            if 1:     u8 height, u8 lineSpacing, s8 charGap, u8 glyph[256] (0xFF: none)
Every sheet here has 70 frames, 8 animations of 12 one-tick steps and 8 palettes of 3 colours, so
any frame, animation or palette a caller asks for exists. Frame i is one rectangle of colour i % 3
(0 base, 1 dark, 2 light); every animation alternates frames 0 and 2. Fonts add a glyph for every
printable ISO-8859-1 character; BitmapFont draws glyphs with the device font.

Libraries and entries (entry -> what loads it):
  w       0..11: full-screen sheets. 4 -> arrowSprite (processPendingState steps 0..4).
  d5      0..23 -> sharedSheets[17..40] (processPendingState steps 7/8). 15..20 = sharedSheets[32..37], the gems
          of kinds 0..5 (red, green, blue, yellow, purple, orange); 4 = sharedSheets[21], the item
          outlines (see item_frames); 13 = sharedSheets[30] board cells
          (21x21 from the top-left, palette = screen id); 10 = sharedSheets[27], 11 = sharedSheets[28].
  c1..c8  0 -> sprites[0]; 1 -> sprites[1] / screenSprites[1], the chapter backdrop (frame 0 is
          60x80 above its origin); 2 -> sprites[2] / screenSprites[2] (frame 1 full screen from
          (0,0), frames 0 and 2 a 140x24 title). processPendingState steps 10..14,
          loadLevelStep, showTextScreen.
  d12     0 -> cellImage (processPendingState step 15); palette = item kind 0..5.
  i0..i7  0 -> the picture of showDialog, frame 0 drawn at (88,62).
  u       the start-up library:
          0 text font: textFont, menuFont, iconSprite, messageFont
          1 HUD font: hudFont, smallFont      2 large font: largeFont
          (glyphs 5x13 advance 6, and 7x16 advance 8 for the large font; load an entry once per
          font field, since palette and lineSpacing belong to each BitmapFont)
          3 medalSprite   4 arrowSprite   5 levelPanel   6 areaIcons   7 borderSprite
          8 pictureSheet, the puzzle picture (frame 0 whole, module i = tile i, 8x8 tiles of 21x21)
          9 a spare 16x16 sheet for any other sheet field
          10 sprites[27], the same sheet as d5 entry 10
          11..27 -> sprites[0..16] (the array that d5 fills from 17 on)
          4, 6 and 10 are what loadMenuStep and updateAreaSelect read, so u must be the
          open library there.

Run from anywhere: python3 tools/sheets.py
"""
import colorsys
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
from pack import write_library  # noqa: E402

OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
FRAMES, ANIMS, STEPS, PALS = 70, 8, 12, 8


def c(w, h):
    """A w x h rectangle centred on the origin."""
    return (w, h, -(w // 2), -(h // 2))


FULL = (176, 220, 0, 0)
TEXT = [(255, 255, 255), (255, 230, 60), (255, 150, 60), (120, 200, 255),
        (120, 255, 120), (255, 140, 220), (190, 190, 190), (230, 190, 60)]
GEMS = [(230, 30, 30), (30, 200, 50), (40, 90, 250), (245, 225, 30), (170, 50, 220), (255, 140, 0)]


def shade(rgb):
    """Base, dark and light colours of rgb."""
    return [rgb, tuple(v * 3 // 5 for v in rgb), tuple((v + 255) // 2 for v in rgb)]


def hues(h, s=0.6, v=0.6):
    """8 palettes whose base colours step round the colour wheel from hue h."""
    return [shade(tuple(int(x * 255) for x in colorsys.hsv_to_rgb((h + p / 8.0) % 1, s, v)))
            for p in range(PALS)]


def pack_sheet(pals, mods, frames):
    """Palettes, modules (w, h, colour), frames (lists of (module, x, y)) and the animations."""
    out = struct.pack('<BB', len(pals), 3) + bytes(v for p in pals for rgb in p for v in rgb)
    out += struct.pack('<H', len(mods)) + b''.join(struct.pack('<BBB', *m) for m in mods)
    out += struct.pack('<H', len(frames))
    for parts in frames:
        out += struct.pack('<B', len(parts)) + b''.join(struct.pack('<Hhh', *p) for p in parts)
    return out + struct.pack('<H', ANIMS) + ANIMS * (struct.pack('<B', STEPS) + b''.join(
        struct.pack('<HB', 2 * (s % 2), 1) for s in range(STEPS)))


def sheet(shapes, pals, font=None, tiles=None):
    """Frame i is shapes[i] (the last shape repeats) filled with colour i % 3.
    font = (w, h, advance): adds a space module, a w x h glyph module and the font block.
    tiles = (n, size): modules 0..n*n-1 are tiles, and frame 0 is their n x n grid."""
    shapes = [shapes[min(i, len(shapes) - 1)] for i in range(FRAMES)]
    n, size = tiles or (0, 0)
    mods = [(size, size, (k + k // n) % 3) for k in range(n * n)]
    frames = [[(len(mods) + i, dx, dy)] for i, (w, h, dx, dy) in enumerate(shapes)]
    mods += [(w, h, i % 3) for i, (w, h, dx, dy) in enumerate(shapes)]
    if tiles:
        frames[0] = [(k, k % n * size, k // n * size) for k in range(n * n)]
    if font:
        w, h = font[:2]
        mods += [(w, h, 0xFF), (w, h, 0)]
    out = pack_sheet(pals, mods, frames)
    if not font:
        return out + b'\0'
    glyphs = bytes(len(mods) - 2 if ch == 32 else len(mods) - 1 if 32 < ch < 127 or ch >= 160
                   else 0xFF for ch in range(256))
    return out + struct.pack('<BBBb', 1, font[1], 1, font[2] - font[0]) + glyphs


def item_frames():
    """d5 entry 4, sharedSheets[21]: the frames drawRegionBorders draws for the board's items, each a
    2-pixel outline with its origin at the item's top-left corner. Frames 0..7 are an item at rest
    (colour 0), 8..15 the same item taken up (colour 2): a bar across of 6, 5 or 3 (and 4) cells,
    a bar down of 6, 5 or 3 (and 4), a ring of 3x3 or 4x4 (its outer and inner edge)."""
    def box(x, y, w, h, col):
        return [(w, 2, col, x, y), (w, 2, col, x, y + h - 2), (2, h, col, x, y), (2, h, col, x + w - 2, y)]
    shapes = [(6, 1), (5, 1), (3, 1), (1, 6), (1, 5), (1, 3), (3, 3), (4, 4)]
    frames = []
    for col in (0, 2):
        for w, h in shapes:
            parts = box(0, 0, 21 * w, 21 * h, col)
            if w == h:
                parts += box(21, 21, 21 * (w - 2), 21 * (h - 2), col)
            frames.append(parts)
    frames += [[(16, 16, i % 3, -8, -8)] for i in range(len(frames), FRAMES)]
    mods = sorted(set(p[:3] for f in frames for p in f))
    frames = [[(mods.index(p[:3]), p[3], p[4]) for p in f] for f in frames]
    return pack_sheet([[(255, 220, 0), (150, 120, 0), (255, 255, 255)]] * PALS, mods, frames) + b'\0'


def main():
    def lib(name, entries):
        write_library(os.path.join(OUT, name), entries)

    dark = hues(0.62, 0.7, 0.35)
    generic = sheet([c(16, 16)], hues(0.1))
    gems = [sheet([c(17, 17)] * 8 + [c(8, 8), c(17, 17)], [shade(g)] * PALS) for g in GEMS]
    d5 = [generic, sheet([c(12, 12)], hues(0.3)), sheet([c(12, 12)], hues(0.4)),
          sheet([c(12, 12)], hues(0.5)), item_frames()] + [sheet([c(9, 9)], hues(0.8, 0.4, 0.9))] * 4 + [
        sheet([c(7, 7)], hues(0.15, 0.3, 1)), sheet([c(120, 24)], hues(0.55)),
        sheet([c(100, 60)], hues(0.7)), sheet([c(100, 50)], hues(0.75)),
        sheet([(21, 21, 0, 0)], hues(0.6, 0.4, 0.3)), sheet([c(9, 9)], hues(0.9, 0.3, 1))] + gems + [
        sheet([c(19, 19)], [shade((128, 128, 128))] * PALS),
        sheet([c(15, 15)], [shade((240, 240, 240))] * PALS),
        sheet([c(15, 15)], [shade((255, 120, 200))] * PALS)]
    assert len(d5) == 24
    lib('d5', d5)
    lib('w', [sheet([FULL], dark)] * 12)
    for ch in range(8):
        pals = hues(ch / 8.0)
        lib('c%d' % (ch + 1), [sheet([c(32, 32)], pals), sheet([(60, 80, -30, -80)], pals),
                               sheet([c(140, 24), FULL, c(140, 24)], hues(ch / 8.0, 0.7, 0.35))])
        lib('i%d' % ch, [sheet([c(120, 90)], hues(ch / 8.0, 0.5, 0.8))])
    lib('d12', [sheet([c(9, 9)], [[shade(g)[2], g, (255, 255, 255)] for g in GEMS + GEMS[:2]])])
    text = [shade(t) for t in TEXT]
    sprites = [sheet([FULL], dark), sheet([FULL], dark), sheet([(150, 30, -75, 0)], hues(0.6)),
               generic, generic, generic, generic, generic, generic,
               sheet([c(150, 16)] * 4 + [c(12, 12)] * 2 + [c(150, 16)], hues(0.58, 0.6, 0.45)),
               generic, sheet([c(9, 9)], hues(0.15, 0.5, 1)), sheet([c(12, 12)], hues(0.2, 0.5, 1)),
               sheet([c(5, 5)], hues(0.12, 0.5, 1)), generic, generic, sheet([c(100, 80)], hues(0.45))]
    lib('u', [sheet([c(16, 16)], text, (5, 13, 6)), sheet([c(16, 16)], text, (5, 13, 6)),
              sheet([c(16, 16)], text, (7, 16, 8)), sheet([c(12, 12)], hues(0.14, 0.7, 1)),
              sheet([c(9, 9)], hues(0.15, 0.5, 1)), sheet([c(160, 40), c(60, 14)], hues(0.6)),
              sheet([c(120, 90)], hues(0.35)), sheet([c(160, 2)], hues(0.1, 0.3, 0.9)),
              sheet([c(168, 168)], hues(0.05, 0.5, 0.8), tiles=(8, 21)), generic, d5[10]] + sprites)


if __name__ == '__main__':
    main()
