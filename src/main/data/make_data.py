#!/usr/bin/env python3
"""Builds src/main/resources/data.bin and the placeholder images from data.txt.

data.bin: bytes 0-111 hold 56 big-endian 16-bit offsets, one per image group (0: none);
from byte 112 the offsets of the texts (ids 0 .. last + 1), then the groups, each a list of
(image kind, frame count) byte pairs ending in 0, then the zero-terminated texts. A
text given a room is padded with zeros to that many characters: a slot the game writes into.
Each image is a blank row of equal frames (a plain colour).
"""
import os, struct, sys, zlib

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, "..", "resources")


def png(path, w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


texts, groups = {}, {}
for line in open(os.path.join(here, "data.txt"), encoding="latin-1"):
    line = line.rstrip("\n")
    if not line or line.startswith("#"):
        continue
    f = line.split("\t")
    if f[0] == "group":
        groups[int(f[1])] = [tuple(map(int, p.split("x"))) for p in f[2].split()]
    elif f[0] == "image":
        kind, w, h, frames = map(int, f[1:5])
        png(os.path.join(out, "%d.png" % kind), w * frames, h, bytes.fromhex(f[5]))
    else:
        text = f[1].replace("\\n", "\n") if len(f) > 1 else ""
        room = int(f[2]) if len(f) > 2 else 0
        texts[int(f[0])] = text.encode("latin-1") + b"\0" * max(0, room - len(text))

last = max(texts) + 1
body = bytearray()
group_at = {}
base = 112 + 2 * (last + 1)
for g in sorted(groups):
    group_at[g] = base + len(body)
    for kind, frames in groups[g]:
        body += bytes([kind, frames])
    body.append(0)
text_at = []
for i in range(last + 1):
    text_at.append(base + len(body))
    if i < last:
        body += texts.get(i, b"") + b"\0"
data = bytearray(112)
for g, at in group_at.items():
    data[2 * g:2 * g + 2] = struct.pack(">H", at)
for at in text_at:
    data += struct.pack(">H", at)
data += body
open(os.path.join(out, "data.bin"), "wb").write(data)
print("data.bin: %d bytes, %d texts, %d groups" % (len(data), last, len(groups)))
