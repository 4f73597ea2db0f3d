"""game3's menu-side data under /d: languages and links, texts, images, sounds, game tables, sprites, font.

Level files /d/l<n> and the theme/board images /d/i<n> are made by data_game3_levels.py."""
import math
import struct
import zlib

from datalib import Out, png, write

CODES = ['en', 'us']

# /d/lang: links; mrcURL takes its address from the JAD property MRC-URL (licence server stand-in).
LINKS = [('portalURL', 'http://127.0.0.1/games'),
         ('disneyURL', 'http://127.0.0.1/partner'),
         ('communityURL', 'http://127.0.0.1/scores?GID=3&q'),
         ('mrcURL', 'jad:MRC-URL'),
         ('demoURL__en', 'http://127.0.0.1/buy'), ('demoURL__us', 'http://127.0.0.1/buy'),
         ('demoMsg__en', 'This is the demo. Buy the full game for all levels.'),
         ('demoMsg__us', 'This is the demo. Buy the full game for all levels.')]

# FlowController.messages (50..53, 27 and 61..78 are filled by the code). Item 4 ends the game and
# item 32 restarts the board (GameMenuScreen's restartItem/quitGameItem), so 4 says Quit and 32 Restart.
MESSAGES = {
    0: 'English', 1: 'Exit', 2: 'Help', 3: 'About', 4: 'Quit game', 5: 'Back', 8: 'Off', 9: 'Yes', 10: 'No',
    11: 'Quit this game?', 12: 'Select', 13: 'Change', 14: 'Resume', 16: 'Loading...', 18: 'Options',
    19: 'Language', 20: 'OK', 21: 'Clear', 25: 'More games', 26: 'Open the games portal?', 28: 'Go',
    29: 'High scores', 30: 'Exit the game?', 31: 'Score', 32: 'Restart', 33: 'Enable sound?',
    34: 'Total', 35: 'Restart this game?', 36: 'Paused', 37: 'Play', 39: 'Empty', 40: 'Profiles',
    41: 'Profile', 42: 'Name', 43: 'Type with the keys', 44: 'Rename', 45: 'Submit score',
    46: 'Send your score?', 47: 'On', 48: 'Off', 49: 'Sound', 54: 'Submit', 55: 'Press 5 to go on',
    56: 'Main menu', 57: 'Difficulty', 58: 'Easy', 59: 'Medium', 60: 'Hard', 65: 'Controls',
    66: 'Guest', 79: 'Delete this profile?', 80: 'Partner', 81: 'Open the partner site?'}

GAMES = ['Reversi', 'Four in a row', 'Checkers']

# texts[0]
TABLE0 = {0: 'Single game', 1: GAMES[0], 2: GAMES[1], 3: GAMES[2], 4: 'Single with items', 8: 'Bonus',
          9: 'Delete', 15: 'Levels', 17: 'Player', 18: 'Avatar', 22: 'Cat', 23: 'Dog', 24: 'Owl',
          36: 'Level select', 37: 'Beginner', 38: 'Advanced', 39: 'Expert',
          41: 'Finish the Advanced levels first.', 42: 'Finish the Beginner levels first.',
          46: 'Play second', 47: 'Play first', 48: 'Control', 52: 'Rules', 53: 'Tips', 56: 'Tournament',
          59: 'Versus with items', 60: 'Versus', 63: 'CPU easy', 64: 'CPU medium', 65: 'CPU hard',
          69: 'Items', 76: 'Challenge', 77: 'Challenge with items'}
TABLE0.update({78 + i: name for i, name in enumerate(['ANN', 'BOB', 'CAT', 'DAN', 'EVE', 'FAY', 'GUS', 'HAL', 'IDA'])})
DEFAULT_SCORES = [900, 800, 700, 600, 500, 400, 300, 200, 100]

# texts[1] results, texts[2] group rows, texts[3] level names, texts[4..9] tutorial steps, texts[10] help, texts[11] about
TABLE1 = {0: 'Draw', 5: 'has no move', 11: 'wins!'}
TABLE2 = {27: 'Round 1', 28: 'Round 2', 29: 'Round 3'}
TABLE3 = dict([(13 + i, 'Beginner %d' % (i + 1)) for i in range(3)] + [(22 + i, 'Advanced %d' % (i + 1)) for i in range(3)]
              + [(31 + i, 'Expert %d' % (i + 1)) for i in range(3)])
TUTORIAL = {0: 'Move with the arrows.', 1: 'Press 5 to place.', 2: 'Collect the items.', 3: 'Well done!'}
TABLE10 = {0: 'Reversi: place a piece so that it encloses the other side. Enclosed pieces turn.',
           1: 'Checkers: move forward diagonally and jump over the other side to take it.',
           2: 'Four in a row: drop pieces into the columns and line up four.',
           3: 'Arrows or 2, 4, 6, 8 move. 5 or the middle key selects. The right soft key pauses.',
           4: 'Items',
           5: 'Items on the board:', 6: 'Star: points.', 7: '', 8: 'Coin: more points.', 9: '', 10: 'Trap: takes your piece.',
           11: '', 12: 'Bomb: removes a piece.', 13: '', 14: 'Bolt: an extra move.', 15: '',
           17: 'Take the corners in Reversi.', 18: 'Edges are safe.',
           19: 'Build threats in Four in a row.', 20: 'Block the other side.', 21: 'Watch the centre.',
           22: 'Kings in Checkers move both ways.', 23: 'Jumps are compulsory.'}
TABLE11 = {0: 'Board Games', 1: 'Version'}


def table(entries, size):
    return [entries.get(i, '-') for i in range(size)]


def strings(out, values):
    out.short(len(values))
    for s in values:
        out.utf(s)


def rgba_png(width, height, pixels):
    """An RGBA PNG from a list of rows of (r, g, b, a) tuples."""
    raw = b''.join(b'\0' + b''.join(struct.pack('>BBBB', *p) for p in row) for row in pixels)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def image_entry(out, *variants):
    """Dialog.readImageEntry: byte n, then n x (short length, PNG bytes)."""
    out.byte(len(variants))
    for data in variants:
        out.short(len(data)).raw(data)


# 3x5 glyphs, drawn at twice the size
GLYPHS = {
    'A': '.#. #.# ### #.# #.#', 'B': '##. #.# ##. #.# ##.', 'C': '.## #.. #.. #.. .##', 'D': '##. #.# #.# #.# ##.',
    'E': '### #.. ##. #.. ###', 'F': '### #.. ##. #.. #..', 'G': '.## #.. #.# #.# .##', 'H': '#.# #.# ### #.# #.#',
    'I': '### .#. .#. .#. ###', 'J': '..# ..# ..# #.# .#.', 'K': '#.# #.# ##. #.# #.#', 'L': '#.. #.. #.. #.. ###',
    'M': '#.# ### ### #.# #.#', 'N': '##. #.# #.# #.# #.#', 'O': '.#. #.# #.# #.# .#.', 'P': '##. #.# ##. #.. #..',
    'Q': '.#. #.# #.# .#. ..#', 'R': '##. #.# ##. #.# #.#', 'S': '.## #.. .#. ..# ##.', 'T': '### .#. .#. .#. .#.',
    'U': '#.# #.# #.# #.# ###', 'V': '#.# #.# #.# #.# .#.', 'W': '#.# #.# ### ### #.#', 'X': '#.# #.# .#. #.# #.#',
    'Y': '#.# #.# .#. .#. .#.', 'Z': '### ..# .#. #.. ###',
    '0': '### #.# #.# #.# ###', '1': '.#. ##. .#. .#. ###', '2': '##. ..# .#. #.. ###', '3': '##. ..# .#. ..# ##.',
    '4': '#.# #.# ### ..# ..#', '5': '### #.. ##. ..# ##.', '6': '.## #.. ### #.# ###', '7': '### ..# .#. .#. .#.',
    '8': '### #.# ### #.# ###', '9': '### #.# ### ..# ##.',
    '.': '... ... ... ... .#.', ',': '... ... ... .#. #..', ':': '... .#. ... .#. ...', ';': '... .#. ... .#. #..',
    '!': '.#. .#. .#. ... .#.', '?': '##. ..# .#. ... .#.', "'": '.#. .#. ... ... ...', '-': '... ... ### ... ...',
    '/': '..# ..# .#. #.. #..', '(': '.#. #.. #.. #.. .#.', ')': '.#. ..# ..# ..# .#.', '+': '... .#. ### .#. ...',
    '&': '.#. #.# .#. #.# .##', '%': '#.# ..# .#. #.. #.#', '=': '... ### ... ### ...', '#': '#.# ### #.# ### #.#',
    '*': '#.# .#. #.# ... ...', '"': '#.# #.# ... ... ...', '_': '... ... ... ... ###', '<': '..# .#. #.. .#. ..#',
    '>': '#.. .#. ..# .#. #..', '@': '.#. #.# ### #.. .##'}
SYMBOLS = '0123456789.,:;!?\'-/()+&%=#*"_<>@'


def font():
    """/d/font: four font slots sharing one glyph sheet; lower case uses the capitals."""
    chars = [chr(65 + i) for i in range(26)] + list(SYMBOLS)
    cols, cell = 16, 8
    rows = (len(chars) + cols) // cols
    pixels = [[(0, 0, 0, 0)] * (cols * cell) for _ in range(rows * 12)]
    place = {}
    for n, ch in enumerate(chars):
        x0, y0 = (n % cols) * cell, (n // cols) * 12
        place[ch] = (x0, y0)
        bits = GLYPHS[ch].replace(' ', '')
        for i, bit in enumerate(bits):
            if bit == '#':
                for dy in range(2):
                    for dx in range(2):
                        pixels[y0 + (i // 3) * 2 + dy][x0 + (i % 3) * 2 + dx] = (255, 255, 255, 255)
    blank = (len(chars) % cols * cell, len(chars) // cols * 12)  # an empty cell for the accents
    sheet = rgba_png(cols * cell, rows * 12, pixels)

    def entry(ch):
        x, y = place[ch]
        return [x, y, 6, 10, 0]

    glyphs = [entry(chr(65 + i)) for i in range(26)] * 2 + [entry(c) for c in SYMBOLS] + [[blank[0], blank[1], 1, 1, 0]] * 10
    out = Out().short(4)
    for _ in range(4):
        image_entry(out, sheet)
    out.utf('').utf('').short(0).short(0).short(0)
    for _ in range(4):
        data = bytes(v & 255 for g in glyphs for v in g)
        out.utf(SYMBOLS).short(4)
        out.byte(1).short(len(data)).raw(data)
        out.byte(4).byte(12)  # advance (line height)
        out.byte(2).byte(2)   # bearing between glyphs
        out.byte(8).byte(4)   # space width
    return out


def wav(freq=880, ms=60, rate=8000):
    samples = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(rate * ms // 1000))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


def midi(note=72):
    track = bytes([0x00, 0xC0, 0x00, 0x00, 0x90, note, 0x60, 0x30, 0x80, note, 0x40, 0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# /d/l image slots: (width, height, colour)
IMAGES = {1: (120, 30, 0x334466), 2: (100, 20, 0x446688), 4: (24, 24, 0xAAAAAA), 5: (176, 150, 0x001052),
          6: (160, 160, 0x336633), 18: (176, 20, 0x222222), 19: (96, 16, 0x555555), 27: (12, 16, 0xCCCCCC),
          28: (16, 8, 0xCCCCCC), 29: (40, 12, 0xAA2222), 13: (80, 10, 0xFFFFFF), 14: (80, 10, 0xFFFFFF)}


def level_data():
    out = Out()
    out.byte(30)
    for slot in range(30):
        w, h, c = IMAGES.get(slot, (16, 16, 0x888888))
        image_entry(out, png(w, h, c))
    # sounds: type 2 midi for music (sound 0), type 1 wav and table type 4 (instrument 0 = midi) for effects
    out.short(3)
    out.byte(2).short(len(midi())).raw(midi()).short(1).byte(0).short(0)
    out.byte(1).short(len(wav())).raw(wav()).short(5)
    for n in (1, 2, 3, 4, 5):
        out.byte(n)
    out.short(0)
    out.byte(4).short(len(midi(60))).raw(midi(60)).ubyte(0).short(6)
    for n in (6, 7, 8, 9, 10, 11):
        out.byte(n)
    out.short(0)
    # game tables (GameMenuScreen.onLoadResources); level ids agreed with data_game3_levels.py
    out.short(0)
    for ids in ([21, 22], [23, 24], [25, 26], [12, 13, 14], [15, 16, 17], [18, 19, 20], [6, 7, 8, 9, 10, 11]):
        out.short(len(ids))
        for i in ids:
            out.byte(i)
    out.byte(1).byte(2)
    for _ in range(3):
        out.short(7)
        for v in (10, 50, 100, 500, 100, 200, 300):
            out.short(v)
    out.short(9)
    for v in DEFAULT_SCORES:
        out.int(v)
    out.short(2).byte(0).byte(0).byte(1).byte(10)  # tag 1: move limit of demo games
    out.short(3)
    for sprite in (3, 4, 5):  # avatars
        out.byte(sprite).short(0)
    out.short(2)
    for sprite in (1, 2):  # one pair of piece sprites
        out.byte(sprite).short(0)
    return out


def sprites():
    """/d/spr: one 16x16 tile in slot 0; six sprites of one frame with 40 one-pass sequences each."""
    out = Out().short(1)
    out.short(1).short(1).short(1).ubyte(0).raw(bytes([0, 0, 16, 16]))
    out.short(6)
    for _ in range(6):
        out.short(0).short(0).long(0)
        out.short(1).short(1).raw(bytes([0, 0, 16, 0, 16, 248, 248, 0, 0]))
        out.short(40)
        for _ in range(40):
            out.short(1).byte(4).byte(1).byte(0).short(1).short(0)
    return out


def texts(code):
    out = Out().short(0).short(0).short(0)
    strings(out, table(MESSAGES, 82))
    out.short(0)
    tables = [table(TABLE0, 87), table(TABLE1, 12), table(TABLE2, 30), table(TABLE3, 34)]
    tables += [table(TUTORIAL, 4)] * 6 + [table(TABLE10, 24), table(TABLE11, 2)]
    for t in tables:
        strings(out, t)
    return out


def generate(out):
    lang = Out()
    strings(lang, CODES)
    for name, value in LINKS:
        lang.utf(name).utf(value)
    write(out, '/d/lang', lang)
    for code in CODES:
        write(out, '/d/l18n__' + code, texts(code))
        write(out, '/d/mt__' + code, png(100, 20, 0x446688))
    write(out, '/d/l', level_data())
    write(out, '/d/spr', sprites())
    write(out, '/d/s0', image_entry_bytes(png(16, 16, 0xDDDD00)))
    write(out, '/d/font', font())
    write(out, '/d/br0', png(120, 60, 0xFFFFFF))
    write(out, '/d/splash', png(176, 208, 0x102040))


def image_entry_bytes(data):
    out = Out()
    image_entry(out, data)
    return out
