"""Writes the level and sound libraries into src/main/resources: d9, d7 and sd.

  d9: 56 quest levels (8 chapters of 7), the layout parseLevel reads: W=8, H=8, 64 tile codes
      (0..5 are the six gems), then flag byte 0 (score goal: no push tiles, no chain list, no items,
      no quest counters). No 3 in a row at start and at least 4 swaps that make one.
  d7: 15 puzzles, the layout loadLevel2 reads: W, H (<= 7), W*H bytes row by row, 0..5 a gem,
      25 an empty cell. Tiles fall, nothing refills, the puzzle is won when no gem is left. Each one
      is checked to clear completely by swaps of two gems in which every run (cascades included)
      is exactly 3 long and no two runs share a gem.
  sd: 30 silent MIDI files (type 0, one track, 0.5 s); the first byte 'M' selects audio/midi.

Run from anywhere: python3 tools/levels.py
"""
import os
import random
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
from pack import write_library  # noqa: E402

OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
EMPTY = 25


def runs(g, w, h):
    """Runs of 3 or more equal gems in grid g[row][col]; each run is a list of (row, col)."""
    found = []
    for r in range(h):
        for c in range(w):
            v = g[r][c]
            if v is None:
                continue
            for dr, dc in ((0, 1), (1, 0)):
                pr, pc = r - dr, c - dc
                if pr >= 0 and pc >= 0 and g[pr][pc] == v:
                    continue
                n = 1
                while r + dr * n < h and c + dc * n < w and g[r + dr * n][c + dc * n] == v:
                    n += 1
                if n >= 3:
                    found.append([(r + dr * i, c + dc * i) for i in range(n)])
    return found


def swaps(w, h):
    for r in range(h):
        for c in range(w):
            if c + 1 < w:
                yield (r, c), (r, c + 1)
            if r + 1 < h:
                yield (r, c), (r + 1, c)


def swapped(g, a, b):
    g = [row[:] for row in g]
    g[a[0]][a[1]], g[b[0]][b[1]] = g[b[0]][b[1]], g[a[0]][a[1]]
    return g


def quest_board(rnd):
    while True:
        g = [[0] * 8 for _ in range(8)]
        for r in range(8):
            for c in range(8):
                bad = set()
                if c >= 2 and g[r][c - 1] == g[r][c - 2]:
                    bad.add(g[r][c - 1])
                if r >= 2 and g[r - 1][c] == g[r - 2][c]:
                    bad.add(g[r - 1][c])
                g[r][c] = rnd.choice([k for k in range(6) if k not in bad])
        moves = sum(1 for a, b in swaps(8, 8) if runs(swapped(g, a, b), 8, 8))
        if moves >= 4:
            return bytes([8, 8] + [v for row in g for v in row] + [0])


def fall(g, w, h):
    for c in range(w):
        col = [g[r][c] for r in range(h) if g[r][c] is not None]
        col = [None] * (h - len(col)) + col
        for r in range(h):
            g[r][c] = col[r]


def settle(g, w, h):
    """Clears runs and lets tiles fall until none is left; False if a run is not exactly 3 long
    or two runs share a cell."""
    found = runs(g, w, h)
    while found:
        cells = [rc for run in found for rc in run]
        if any(len(run) != 3 for run in found) or len(set(cells)) != len(cells):
            return False
        for r, c in cells:
            g[r][c] = None
        fall(g, w, h)
        found = runs(g, w, h)
    return True


def solve(g, w, h, seen):
    """Swaps of two gems that clear the board, every run made on the way exactly 3 long, or None
    (also when the search gives up after 20000 boards)."""
    if all(v is None for row in g for v in row):
        return []
    key = tuple(map(tuple, g))
    if key in seen or len(seen) > 20000:
        return None
    seen.add(key)
    for a, b in swaps(w, h):
        if g[a[0]][a[1]] is None or g[b[0]][b[1]] is None or g[a[0]][a[1]] == g[b[0]][b[1]]:
            continue
        n = swapped(g, a, b)
        if not runs(n, w, h) or not settle(n, w, h):
            continue
        rest = solve(n, w, h, seen)
        if rest is not None:
            return [(a, b)] + rest
    return None


def puzzle(rnd, w, h, colors, triples):
    while True:
        kinds = rnd.sample(range(6), colors)
        gems = [kinds[i % colors] for i in range(triples) for _ in range(3)]
        rnd.shuffle(gems)
        heights = [0] * w
        for _ in gems:
            heights[rnd.choice([c for c in range(w) if heights[c] < h])] += 1
        g = [[None] * w for _ in range(h)]
        it = iter(gems)
        for c in range(w):
            for r in range(h - heights[c], h):
                g[r][c] = next(it)
        if runs(g, w, h) or solve(g, w, h, set()) is None:
            continue
        return bytes([w, h] + [EMPTY if v is None else v for row in g for v in row])


# (width, height, colours, triples of gems), easiest first
PUZZLES = [(3, 2, 2, 2), (4, 2, 2, 2), (4, 3, 3, 3), (4, 3, 2, 3), (5, 3, 3, 4),
           (5, 4, 3, 4), (5, 4, 4, 5), (6, 4, 3, 5), (6, 4, 4, 6), (6, 5, 4, 6),
           (6, 5, 5, 7), (7, 5, 4, 7), (7, 5, 5, 8), (7, 6, 5, 8), (7, 6, 6, 9)]

# SMF type 0, 96 ticks per beat, one track: tempo 500000, end of track after 96 ticks (0.5 s).
SILENT_MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
               + b'MTrk' + struct.pack('>I', 11) + bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x60, 0xFF, 0x2F, 0]))


def main():
    rnd = random.Random(4)
    write_library(os.path.join(OUT, 'd9'), [quest_board(rnd) for _ in range(56)])
    write_library(os.path.join(OUT, 'd7'), [puzzle(rnd, *p) for p in PUZZLES])
    write_library(os.path.join(OUT, 'sd'), [SILENT_MIDI] * 30)


if __name__ == '__main__':
    main()
