"""Helpers for the data generator: Java DataOutputStream-style writers and blank PNG placeholders."""
import os
import struct
import zlib


class Out:
    """Bytes written the way java.io.DataOutputStream writes them."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)
        return self

    def ubyte(self, v):
        self.b += struct.pack('>B', v)
        return self

    def boolean(self, v):
        return self.ubyte(1 if v else 0)

    def short(self, v):
        self.b += struct.pack('>h', v)
        return self

    def int(self, v):
        self.b += struct.pack('>i', v)
        return self

    def long(self, v):
        self.b += struct.pack('>q', v)
        return self

    def utf(self, s):
        data = s.encode('utf-8')  # modified UTF-8 equals UTF-8 for text without NUL or astral chars
        self.b += struct.pack('>H', len(data)) + data
        return self

    def raw(self, data):
        self.b += bytes(data)
        return self

    def bytes(self):
        return bytes(self.b)


def png(width, height, rgb=0xFFFFFF):
    """A blank width x height PNG of one colour (8-bit RGB)."""
    pixel = bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255))
    raw = b''.join(b'\0' + pixel * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def write(out, path, data):
    """Writes data (bytes or Out) to out/path, making the folders."""
    if isinstance(data, Out):
        data = data.bytes()
    full = os.path.join(out, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)
