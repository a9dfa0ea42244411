#!/usr/bin/env python3
# Writes the track streams src/main/resources/65536..65539 (the layout TrackData.readTrack reads).
# Run from the project root:  python3 tools/tracks.py   (an optional argument names another output directory)
import math
import os
import re
import struct
import sys

TURN = 255  # heading steps in a full turn; each point advances 30 units along its heading


class Track:
    """Builds one track point by point: heading in steps (negative climbs), yaw delta in degrees."""

    def __init__(self):
        self.head = []     # heading per stored point
        self.yaw = []      # yaw delta per stored point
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
        self.h = start  # a whole turn later the heading is the same
        return self

    def hole(self, n):
        """The next n points are a gap in the rail."""
        self.holes.update(range(len(self.head), len(self.head) + n))
        return self

    def mark(self, kind, back=0):
        """A marker `back` points behind the current one: 31 hill or loop ahead (keep speed), 32 drop
        ahead (brake), 33 gap ahead (full speed); 34 the finish line."""
        self.marks.append((max(0, len(self.head) - back), kind, b""))
        return self

    def obj(self, kind, side, up=0, turn=0):
        """Scenery figure 500 + kind beside the current point: side and height offsets, turn in 1/256 turns."""
        self.marks.append((len(self.head), kind, struct.pack(">hhb", up, side, turn)))
        return self

    # Features: each puts its warning marker a little before itself.
    def hill(self, a, down=8, top=3, n=5):
        """A hump climbing at `a` and running down `down` points: at speed it throws the train into
        the air, and the descent is long enough to land on."""
        self.mark(31, 12)
        return self.ease(-a, n).flat(top).ease(a, 2 * n).flat(down).ease(0, n)

    def gap(self, k, holes, top=4, down=8, d=24):
        """A tabletop jump: a ramp at `k` throws the train over `holes` missing points at the start
        of a plateau (`top` more points), then a descent at `d`; too slow and it falls through."""
        self.mark(33, 14)
        self.ease(-k, 4).flat(2).ease(0, 1)
        self.hole(holes).flat(holes + top)
        return self.ease(d, 4).flat(down).ease(0, 5)

    def drop(self, a, depth, n=6):
        """A sharp edge and a steep drop into a valley: too fast and the train flies over it and
        wrecks on landing."""
        self.mark(32, 14)
        return self.ease(a, 3).flat(depth).ease(0, n)

    def looping(self, n):
        """A loop: too slow and the train falls from its top."""
        self.mark(31, 10)
        return self.flat(2).loop(n).flat(2)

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
        marks, pos = [], 0
        for m in sorted(self.marks, key=lambda m: m[0]):
            while m[0] - pos > 255:  # positions are byte deltas: bridge long gaps with a tree
                pos += 250
                marks.append((pos, 1, struct.pack(">hhb", 0, 90, 0)))
            marks.append(m)
            pos = m[0]
        out += struct.pack(">h", len(marks))
        pos = 0
        for p, kind, extra in marks:
            out += bytes([p - pos, kind]) + extra
            pos = p
        return bytes(out)


def write_streams(tracks, outdir):
    """tracks: dict id -> Track; writes one stream per ten ids: a leading byte, ten offsets, the tracks."""
    for stream in range(4):
        body, offsets = bytearray(), []
        for slot in range(10):
            t = tracks.get(stream * 10 + slot)  # unused slots (32..39) point at the stream's first track
            offsets.append((len(body) if t else 0) + 36 - 4 * slot)  # from the end of the slot's entry
            body += t.encode() if t else b""
        data = bytes([10]) + b"".join(struct.pack(">i", o) for o in offsets) + body
        with open(os.path.join(outdir, str(65536 + stream)), "wb") as f:
            f.write(data)


# One line a track: f N[:YAW] flat (yaw turn in degrees), h A[/DOWN] hill, d A/DEPTH drop, g K/HOLES gap,
# o N loop; angles in heading steps (64 = a quarter turn). Each track starts on its first flat and ends
# with the finish line and a run-out. A level's first flat is long enough (f32; f34 before a gap or drop)
# that its first warning marker lies 20 points past the start: the HUD shows a marker 18 points ahead, and
# its tutorial hint must not replace the level's message at the start.
LEVELS = [
    # world 1: hills first, then drops to brake for, gaps to jump and loops
    "f32 h16/10 f8:30 h20 f8 h24/12 f10:-30 d40/5",
    "f32 h20 f6 h24/10 f8:40 d44/6 f10 g20/2 f6 h28/12 f6:-40 h20",
    "f32 h20 f8 o28 f10:45 h26/12 f6 d48/6 f10:-45 g24/3 f6 h24 f6 h30/14",
    "f32 h22 f6:30 g24/3 f8 d52/10 f10:-30 o28 f8 h28/12 f6 g24/3 f6:40 h30/14",
    "f34 g20/2 f6 h28/12 f4 h32/14 f6:-40 o30 f8 d52/8 f10:40 g24/3 f6 h36/16 f6 d44/6 f8:-40 g24/4 f6 h36/16",
    "f32 h30/14 f4:30 h36/16 f4 h40/18 f4:-30 h44/20 f4 o32 f6:45 h40/18 f4 h44/20 f4:-45 h48/24",
    "f32 h24 f6 d52/8 f8:40 g24/3 f6 d56/10 f8:-40 g24/4 f6 d52/10 f10 h30/14",
    "f32 o28 f8:30 g24/3 f6 o32 f6:-30 h30/14 f6 d52/8 f10 o30 f6:40 g28/4 f6 h34/16",
    "f32 h24 f6:30 d52/8 f6 g24/3 f6 h32/14 f6:-30 d56/10 f6 g24/4 f8 d52/8 f6:40 g28/4 f6 h36/16",
    "f32 h28/12 f6:30 o30 f6 g24/3 f6:-30 d56/10 f8 h32/16 f6:40 o32 f6 g28/4 f6:-40 d56/12 f8 h34/16 f6 g28/5",
    # world 2: deeper drops, longer gaps
    "f32 h24 f6:30 h28/12 f6 d48/8 f8:-30 g24/3 f6 o30 f6:40 h32/14 f6 h28/12",
    "f32 h26/10 f6:-30 d52/10 f8 g24/3 f6:30 o30 f6 h32/14 f6 d52/8 f8:-40 g24/4 f6 h34/16",
    "f32 h24 f6:40 d56/10 f6 g24/4 f6 h30/12 f6:-40 d52/8 f6 g24/3 f8 d56/10 f6:30 h32/14",
    "f32 h30/14 f4:30 h34/16 f4 o32 f6:-30 h38/18 f4 g28/4 f6:45 h42/20 f4 h36/16 f4:-45 h44/20",
    "f32 h32/14 f4:-30 o32 f6 h36/16 f6:30 d56/12 f8 g28/4 f6 h40/18 f4:-40 o34 f6 h42/20 f6 g28/4",
    "f32 h28/12 f6:30 d56/10 f8 g28/4 f6:-30 d56/12 f8 h34/16 f6:40 d52/10 f6 g28/4 f6:-40 h36/16",
    "f32 o30 f6:30 g24/4 f6 o32 f6:-30 h34/16 f6 d56/10 f8 o32 f6:40 g28/4 f6 h36/16",
    "f32 h26 f6:30 d56/10 f6 g28/4 f6:-30 h32/14 f6 d56/12 f6 g24/4 f6:40 d56/10 f6 g28/4 f6 h34/16",
    "f32 h28 f6:40 d56/12 f6 g28/5 f6:-40 h32/14 f6 d60/12 f6:30 g28/4 f8 h34/16",
    "f32 h30/14 f6:30 o32 f6 d56/12 f6 g28/4 f6:-30 h36/16 f6:40 o34 f6 d56/12 f6 g28/5 f6:-40 h40/18",
    # world 3: the deepest drops and longest gaps, close together
    "f32 h28/12 f6:30 d56/12 f6 g28/4 f6:-30 o32 f4 h34/16 f6 d56/10 f6:40 g28/4 f4 h32/14",
    "f32 h32/14 f6:-30 d60/12 f6 g28/4 f6:30 o34 f4 h38/18 f4 h40/18 f6:-40 d56/12 f6 g28/5 f6 h40/18",
    "f32 h30/14 f6:40 d60/14 f6 g28/4 f6:-40 h36/16 f6 d56/12 f6 g28/5 f6:30 o34 f4 h40/18",
    "f32 h36/16 f4:30 o34 f4 h40/18 f6:-30 d56/12 f6 g32/5 f6:45 h44/20 f4 o36 f6:-45 h44/20 f6 g28/5",
    "f32 h32/14 f6:30 d60/14 f6 g28/4 f6:-30 h38/18 f6 d56/12 f6:40 g32/5 f4 h40/18 f6:-40 d60/12 f6 g28/4",
    "f32 h36/16 f4:-30 h40/18 f4 o34 f4:30 h44/20 f4 d56/12 f6 g32/5 f6:-45 h44/20 f4 o36 f4:45 h48/22",
    "f32 h30/14 f6:30 d60/14 f6 g28/4 f6:-30 o34 f6 d56/12 f6 g32/5 f6:40 h40/18 f6 d56/12 f6 g28/4 f4 h36/16",
    "f32 h36/16 f6:30 h40/18 f6 d60/14 f6 g28/4 f6:-30 h44/20 f4 h44/20 f6:40 d56/12 f6 g32/5 f4 h46/22",
    "f32 h32/14 f6:40 d60/14 f6 g28/4 f6:-40 d56/12 f6 g32/5 f6:30 h40/18 f6 d60/14 f6 g28/4 f4 h40/18",
    "f32 h36/16 f6:30 o34 f6 d60/14 f6 g28/4 f6:-30 h44/20 f6 h46/22 f6:40 d56/12 f6 g32/5 f6:-40 h48/24",
    # 30: the title demo (key 6 held all the way); 31: the menus' fly-through
    "f15 h24/12 f8:40 o30 f8 h32/14 f6:-40 g20/2 f8 h36/16 f8:30 o32 f8 h40/18",
    "f20:30 h12/10 f10:-40 h16/12 f12:50 h14/12 f10:-40 h18/12 f12:30 h12/10 f10",
]


SCENERY = [range(1, 10), range(10, 19), range(19, 28)]  # figure types of each world; 28 marks start and finish


def build(spec, kinds):
    t = Track()
    t.obj(28, 120)
    for n, tok in enumerate(spec.split()):
        args = [int(x) for x in re.split("[/:]", tok[1:])]
        if tok[0] == "f" and args[0] >= 6:  # a figure beside the middle of longer flats
            t.flat(args[0] // 2).obj(kinds[n % len(kinds)], 120 if n % 2 else -120, 0, 64 * (n % 4) - 128)
            args[0] -= args[0] // 2
        {"f": t.flat, "h": t.hill, "d": t.drop, "g": t.gap, "o": t.looping}[tok[0]](*args)
    t.flat(12).mark(34).obj(28, -120)
    return t.flat(16)


def main():
    outdir = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")
    tracks = {i: build(spec, SCENERY[min(i // 10, 2)] if i < 30 else SCENERY[i % 3]) for i, spec in enumerate(LEVELS)}
    for i in range(30):
        assert min(m[0] for m in tracks[i].marks if m[1] in (31, 32, 33)) >= 20, "track %d: first marker too close" % i
    write_streams(tracks, outdir)


if __name__ == "__main__":
    main()
