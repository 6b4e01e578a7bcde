"""Writes the game's packed libraries (the container GameCanvas.openLibrary reads).

Layout, little-endian: u16 N (offset count = entries + 1), N x u32 offsets counted from the end
of the header, then the entries back to back. Every entry the game reads must be 1 byte or more.
"""
import struct


def library(entries):
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    head = struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets)
    return head + b''.join(entries)


def write_library(path, entries):
    with open(path, 'wb') as f:
        f.write(library(entries))
