"""Writes the level and sound libraries into src/main/resources: d9, d7 and sd.

  d9: 56 quest levels (8 chapters of 7), the layout parseLevel reads: W=8, H=8, 64 tile codes
      (0..5 are the six gems, 29 a stone that matches only stones), then a flag byte and the
      sections it names. Flag 0 is a score goal. Flag 1 (STONES): cleared stones count down
      bonusLeft, the level is won when none is left. Flag 2 (CHAINS): 1, n, then n runs to make
      in order, (length - 2) << 4 | gem kind. Flag 4 (ITEMS): marker 119, a count, then 3 bytes an
      item (type << 4 | id, x << 4 | y, width << 4 | height), bars of 3 to 6 across or down and
      rings, that key 1 takes up. Flag 8 (CAGES): the last two bytes are the quest counters, goal
      and progress. A first cell of 35 (PUZZLE_LEVELS) makes the level a puzzle: the first /d7
      puzzle not yet won is played. Every chapter has a stone, a chain and a puzzle level, the
      others are score goals (chapter 1: score, ring, stones, chain, puzzle, bars, score; the
      puzzle is the sixth level in chapters 5, 7 and 8, whose fifth holds a treasure); three
      stones in a line make the one match that clears them, and a chain asks runs of 3, from
      chapter 5 on one run of 4. No 3 in a row at start and at least 4 swaps that make one. The
      16 TREASURES levels (those in unlockLevels) hold one treasure gem, code -122..-119, -112 or -111
      (kinds 1, 0, 3, 5, 2, 4): the gem that the board's first swap making a run moves into it.
  d7: 15 puzzles, the layout loadPuzzleBoard reads: W, H (<= 7, W <= H + 1: the idle sparkle sweep
      walks one row up a column), W*H bytes row by row, 0..5 a gem,
      25 an empty cell. Tiles fall, nothing refills, the puzzle is won when no gem is left. Each one
      is built backwards from the empty board and replayed: its swaps each make one run of exactly
      3 and clear the board.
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


def play(g, w, h, moves):
    """True if the moves clear the board, each a swap of two different gems after which every run
    (cascades included) is exactly 3 long and no two runs share a gem."""
    g = [row[:] for row in g]
    for a, b in moves:
        if None in (g[a[0]][a[1]], g[b[0]][b[1]]) or g[a[0]][a[1]] == g[b[0]][b[1]]:
            return False
        g = swapped(g, a, b)
        found = runs(g, w, h)
        if not found:
            return False
        while found:
            cells = [rc for run in found for rc in run]
            if any(len(run) != 3 for run in found) or len(set(cells)) != len(cells):
                return False
            for r, c in cells:
                g[r][c] = None
            fall(g, w, h)
            found = runs(g, w, h)
    return all(v is None for row in g for v in row)


def put_run(rnd, cols, w, h, tag):
    """Puts 3 tags in a row or column of the stacks (bottom first) at a height where they rest on
    tiles, moving the tiles above up; False if it does not fit."""
    if h < 3 or rnd.randrange(2):
        c, k = rnd.randrange(w - 2), rnd.randrange(h)
        if any(len(cols[c + i]) < k or len(cols[c + i]) >= h for i in range(3)):
            return False
        for i in range(3):
            cols[c + i].insert(k, tag)
    else:
        c, k = rnd.randrange(w), rnd.randrange(h - 2)
        if len(cols[c]) < k or len(cols[c]) + 3 > h:
            return False
        cols[c][k:k] = [tag] * 3
    return True


def puzzle(rnd, w, h, colors, triples):
    """Built backwards from the empty board: each step puts one run of 3 back (or two, always for
    the last move, which must leave no gem behind), the tiles above moving up, then undoes a swap
    of a run gem with a neighbouring gem (of the other run, if two). A step is kept only if the
    board before the swap has no run and the swap makes exactly those runs."""
    kinds = rnd.sample(range(6), colors)
    g, moves, left, tries = None, [], 0, 0
    while g is None or left > 0:
        if tries % 5000 == 0:
            g, moves, left = [[None] * w for _ in range(h)], [], triples
        tries += 1
        two = not moves or (left >= 2 and rnd.randrange(3) == 0)
        cols = [[g[r][c] for r in range(h - 1, -1, -1) if g[r][c] is not None] for c in range(w)]
        if not put_run(rnd, cols, w, h, -1) or (two and not put_run(rnd, cols, w, h, -2)):
            continue
        pair = dict(zip((-1, -2), rnd.sample(kinds, 2)))
        p = [[None] * w for _ in range(h)]
        for c in range(w):
            for i, v in enumerate(cols[c]):
                p[h - 1 - i][c] = pair.get(v, v)
        tagged = [sorted((h - 1 - i, c) for c in range(w) for i, v in enumerate(cols[c]) if v == t)
                  for t in (-1, -2)]
        if sorted(runs(p, w, h)) != sorted(t for t in tagged if t):
            continue
        a = rnd.choice(tagged[0])
        b = (a[0] + rnd.choice((-1, 1)), a[1]) if rnd.randrange(2) else (a[0], a[1] + rnd.choice((-1, 1)))
        if not (0 <= b[0] < h and 0 <= b[1] < w) or p[b[0]][b[1]] in (None, pair[-1]) \
                or (two and b not in tagged[1]):
            continue
        prev = swapped(p, a, b)
        if runs(prev, w, h):
            continue
        g = prev
        moves.insert(0, (a, b))
        left -= 2 if two else 1
    assert play(g, w, h, moves)
    used = [c for c in range(w) if g[h - 1][c] is not None]
    g = [row[used[0]:used[-1] + 1] for row in g]
    return bytes([len(g[0]), h] + [EMPTY if v is None else v for row in g for v in row])


# (width, height, colours, triples of gems), easiest first; a width is at most the height + 1, as
# the idle sparkle sweep (animateCascade) walks one row up a column
PUZZLES = [(3, 2, 2, 2), (3, 3, 2, 2), (4, 3, 3, 3), (4, 3, 2, 3), (4, 4, 3, 4),
           (5, 4, 3, 4), (5, 4, 4, 5), (5, 5, 3, 5), (5, 5, 4, 6), (6, 5, 4, 6),
           (6, 5, 5, 7), (6, 6, 4, 7), (6, 6, 5, 8), (7, 6, 5, 8), (7, 6, 6, 9)]

# SMF type 0, 96 ticks per beat, one track: tempo 500000, end of track after 96 ticks (0.5 s).
SILENT_MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
               + b'MTrk' + struct.pack('>I', 11) + bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x60, 0xFF, 0x2F, 0]))


# Story levels that are not plain score goals, by index (level number - 1). A grid byte 29 is a
# stone, 35 in the first cell makes a puzzle level.
STONES = {2: [56, 57, 59], 8: [60, 62, 63], 16: [57, 58, 60], 26: [42, 50, 59], 29: [56, 58, 59],
          37: [44, 52, 59], 44: [59, 60, 62], 51: [41, 49, 56]}
# chain goal: runs of (length - 2) << 4 | gem kind as the board holds it (after mapTileCode)
CHAINS = {3: [0x10, 0x11, 0x12], 9: [0x13, 0x14, 0x10], 17: [0x15, 0x10, 0x11],
          24: [0x12, 0x13, 0x14], 31: [0x11, 0x15, 0x22, 0x10], 38: [0x24, 0x13, 0x12],
          45: [0x10, 0x11, 0x25], 52: [0x14, 0x12, 0x13, 0x20]}
PUZZLE_LEVELS = [4, 11, 18, 25, 33, 39, 47, 54]
# levels holding a treasure (unlockLevels' numbers - 1); a treasure code per raw gem code 0..5
TREASURES = [1, 5, 9, 12, 16, 19, 22, 26, 28, 32, 35, 40, 43, 46, 50, 53]
TREASURE_CODES = [-119 & 255, -111 & 255, -112 & 255, -122 & 255, -120 & 255, -121 & 255]
# items: (type, x, y, width, height); type 0 a bar (across when wider than high), 1 a ring
ITEMS = {1: [(1, 2, 2, 4, 4)], 5: [(0, 1, 6, 3, 1), (0, 6, 0, 1, 3)],
         10: [(0, 0, 7, 4, 1), (0, 7, 1, 1, 4)], 12: [(1, 1, 1, 3, 3)],
         15: [(0, 2, 0, 5, 1), (0, 0, 2, 1, 5)], 22: [(0, 1, 7, 6, 1), (0, 7, 1, 1, 6)],
         37: [(1, 4, 1, 4, 4)], 45: [(1, 2, 2, 4, 4)]}
# cages: the two quest counters, goal and progress, are the last two bytes
CAGES = {8: (3, 0), 17: (2, 0), 23: (4, 0)}


def story_level(board, i):
    """A quest level: the board (stones put in), then the flag byte and the sections it names."""
    grid = bytearray(board[2:66])
    for c in STONES.get(i, []):
        grid[c] = 29
    if i in TREASURES:
        g = [[None if grid[r * 8 + c] == 29 else grid[r * 8 + c] for c in range(8)] for r in range(8)]
        a, b = next((a, b) for a, b in swaps(8, 8) if runs(swapped(g, a, b), 8, 8))
        r, c = a if b in sum(runs(swapped(g, a, b), 8, 8), []) else b
        grid[r * 8 + c] = TREASURE_CODES[grid[r * 8 + c]]
    if i in PUZZLE_LEVELS:
        grid[0] = 35
    flags = (1 if i in STONES else 0) | (2 if i in CHAINS else 0) | (4 if i in ITEMS else 0) | (8 if i in CAGES else 0)
    out = bytes([8, 8]) + bytes(grid) + bytes([flags])
    if i in CHAINS:
        out += bytes([1, len(CHAINS[i])] + CHAINS[i])
    if i in ITEMS:
        out += bytes([119, len(ITEMS[i])])
        for n, (t, x, y, w, h) in enumerate(ITEMS[i]):
            out += bytes([t << 4 | n, x << 4 | y, w << 4 | h])
    if i in CAGES:
        out += bytes(CAGES[i])
    return out


def main():
    rnd = random.Random(4)
    boards = [quest_board(rnd) for _ in range(56)]
    write_library(os.path.join(OUT, 'd9'), [story_level(b, i) for i, b in enumerate(boards)])
    write_library(os.path.join(OUT, 'd7'), [puzzle(rnd, *p) for p in PUZZLES])
    write_library(os.path.join(OUT, 'sd'), [SILENT_MIDI] * 30)


if __name__ == '__main__':
    main()
