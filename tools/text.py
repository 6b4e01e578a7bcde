"""Writes the string table library src/main/resources/t from tools/text.txt.

text.txt: one line per string id 0..607, `id<TAB>text`; lines that are blank or start with '#' are
skipped. Escapes: \\n newline, \\\\ backslash, \\xNN any byte (\\x20 keeps a trailing space).
Text is ISO-8859-1.

Library /t (pack.py container), read by loadText(0, entry 0, entry 1):
  entry 0: the strings in id order, each ended by a 0 byte.
  entry 1: u16 LE count, then count x u16 LE end offsets (just past each string's 0 byte).

Run from anywhere: python3 tools/text.py
"""
import os
import re
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
from pack import write_library  # noqa: E402

COUNT = 608
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 't')
ESCAPE = re.compile(r'\\(n|\\|x[0-9A-Fa-f]{2})')


def unescape(s):
    return ESCAPE.sub(lambda m: {'n': '\n', '\\': '\\'}.get(m.group(1)) or chr(int(m.group(1)[1:], 16)), s)


def read(path):
    texts = {}
    with open(path, encoding='latin-1') as f:
        for line in f:
            line = line.rstrip('\r\n')
            if not line.strip() or line.startswith('#'):
                continue
            num, _, text = line.partition('\t')
            i = int(num)
            if i in texts or not 0 <= i < COUNT:
                sys.exit('text.txt: id %d repeated or out of range' % i)
            texts[i] = unescape(text)
    missing = [i for i in range(COUNT) if i not in texts]
    if missing:
        sys.exit('text.txt: missing ids %s' % missing)
    return [texts[i] for i in range(COUNT)]


def check(t):
    """The format rules the code relies on (see the notes on the string table)."""
    for i in list(range(365, 373)) + [376]:
        int(t[i])  # parsed with Integer.parseInt
    assert all(',' in t[i] for i in range(162, 170))
    assert all(':' in t[i] for i in range(264, 279))
    assert all('*' in t[i] for i in (112, 113, 116, 117, 120))
    assert all('\0' not in s for s in t)


def main():
    texts = read(os.path.join(HERE, 'text.txt'))
    check(texts)
    data, ends = b'', []
    for s in texts:
        data += s.encode('latin-1') + b'\0'
        ends.append(len(data))
    assert len(data) <= 0xffff  # offsets are 16 bits
    offsets = struct.pack('<H', len(ends)) + b''.join(struct.pack('<H', e) for e in ends)
    write_library(OUT, [data, offsets])
    print('wrote %s: %d strings, %d bytes' % (os.path.normpath(OUT), len(texts), len(data)))


if __name__ == '__main__':
    main()
