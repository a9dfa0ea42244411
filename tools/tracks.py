#!/usr/bin/env python3
# Writes the track streams src/main/resources/65536..65539 (the layout TrackData.readTrack reads).
# Run from the project root:  python3 tools/tracks.py   (an optional argument names another output directory)
import math
import os
import struct
import sys

TURN = 255  # heading steps in a full turn; each point advances 30 units along its heading


class Track:
    """Builds one track point by point: heading in steps (negative climbs), yaw delta in degrees."""

    def __init__(self):
        self.head = []     # heading per stored point
        self.yaw = []      # bank (yaw) delta per stored point
        self.holes = set()
        self.marks = []    # (stored point, type, extra bytes)
        self.h = 0.0

    def ease(self, to, n, yaw=0):
        """n points whose heading eases from the current one to `to`; yaw turns by `yaw` degrees in all."""
        start = self.h
        for i in range(1, n + 1):
            f = (1 - math.cos(math.pi * i / n)) / 2
            self.head.append(start + (to - start) * f)
            self.yaw.append(0)
        self.h = to
        self.bend(yaw, n)
        return self

    def flat(self, n, yaw=0):
        return self.ease(self.h, n, yaw)

    def bend(self, deg, n):
        """Spreads a yaw turn of `deg` degrees over the last n points."""
        for i in range(n):
            self.yaw[len(self.yaw) - n + i] += round(deg * (i + 1) / n) - round(deg * i / n)
        return self

    def loop(self, n):
        """A full loop over n points (heading turns one whole turn upward)."""
        start = self.h
        for i in range(1, n + 1):
            self.head.append(start - TURN * i / n)
            self.yaw.append(0)
        self.h = start - TURN
        return self

    def hole(self, n):
        """The next n points are a gap in the rail."""
        self.holes.update(range(len(self.head), len(self.head) + n))
        return self

    def mark(self, kind, back=0):
        """A warning marker (31 jump, 32 drop, 33 hole) `back` points behind the current one, or 34 the finish."""
        self.marks.append((len(self.head) - back, kind, b""))
        return self

    def obj(self, kind, side, up=0, turn=0):
        """Scenery figure 500 + kind beside the current point: side and height offsets, turn in 1/256 turns."""
        self.marks.append((len(self.head), kind, struct.pack(">hhb", up, side, turn)))
        return self

    def encode(self):
        n = len(self.head)
        assert n <= 440, n
        out = bytearray(struct.pack(">h", n))
        for h, y in zip(self.head, self.yaw):
            h = (round(h) + 127) % TURN - 127
            out += bytes([h + 128, y + 128])
        runs, i = [], 0
        while i < n:
            v, j = (1 if i in self.holes else 0), i
            while j < n and j - i < 255 and (1 if j in self.holes else 0) == v:
                j += 1
            runs.append((j - i, v))
            i = j
        out += struct.pack(">h", len(runs))
        for length, v in runs:
            out += bytes([length, v])
        marks = sorted(self.marks, key=lambda m: m[0])
        out += struct.pack(">h", len(marks))
        pos = 0
        for p, kind, extra in marks:
            assert 0 <= p - pos <= 255
            out += bytes([p - pos, kind]) + extra
            pos = p
        return bytes(out)


def write_streams(tracks, outdir):
    """tracks: dict id -> Track; writes one stream per ten ids."""
    for stream in range(4):
        body, offsets = bytearray(), []
        for slot in range(10):
            offsets.append(len(body) + 36 - 4 * slot)  # relative to the end of the slot's table entry
            t = tracks.get(stream * 10 + slot) or Track().flat(40).mark(34)
            body += t.encode()
        data = bytes([10]) + b"".join(struct.pack(">i", o) for o in offsets) + body
        with open(os.path.join(outdir, str(65536 + stream)), "wb") as f:
            f.write(data)
