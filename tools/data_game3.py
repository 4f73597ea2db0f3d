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


def draw_glyph(pixels, ch, x0, y0, rgba):
    """Draws a 3x5 glyph at twice the size with its top-left at x0, y0."""
    for i, bit in enumerate(GLYPHS[ch].replace(' ', '')):
        if bit == '#':
            for dy in range(2):
                for dx in range(2):
                    pixels[y0 + (i // 3) * 2 + dy][x0 + (i % 3) * 2 + dx] = rgba


def digit_strip():
    """A digit strip (Dialog.drawNumber): the ten digits side by side, 8 x 10 each, white."""
    pixels = [[(0, 0, 0, 0)] * 80 for _ in range(10)]
    for n in range(10):
        draw_glyph(pixels, str(n), n * 8 + 1, 0, (255, 255, 255, 255))
    return rgba_png(80, 10, pixels)


# Font slots: 2 is the focused menu item's (Form draws it with valign 2), the others white.
FONT_COLOURS = [(255, 255, 255, 255), (255, 255, 255, 255), (255, 220, 0, 255), (255, 255, 255, 255)]


def font():
    """/d/font: four font slots, each a glyph sheet in its own colour; lower case uses the capitals."""
    chars = [chr(65 + i) for i in range(26)] + list(SYMBOLS)
    cols, cell = 16, 8
    rows = (len(chars) + cols) // cols
    place = {}
    for n, ch in enumerate(chars):
        place[ch] = ((n % cols) * cell, (n // cols) * 12)
    blank = (len(chars) % cols * cell, len(chars) // cols * 12)  # an empty cell for the accents

    def sheet(rgba):
        pixels = [[(0, 0, 0, 0)] * (cols * cell) for _ in range(rows * 12)]
        for ch, (x0, y0) in place.items():
            draw_glyph(pixels, ch, x0, y0, rgba)
        return rgba_png(cols * cell, rows * 12, pixels)

    def entry(ch):
        x, y = place[ch]
        return [x, y, 6, 10, 0]

    glyphs = [entry(chr(65 + i)) for i in range(26)] * 2 + [entry(c) for c in SYMBOLS] + [[blank[0], blank[1], 1, 1, 0]] * 10
    out = Out().short(4)
    for rgba in FONT_COLOURS:
        image_entry(out, sheet(rgba))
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
IMAGES = {1: (120, 30, 0x334466), 2: (100, 20, 0x446688), 4: (24, 24, 0xAAAAAA), 5: (240, 300, 0x001052),
          6: (160, 160, 0x336633), 18: (240, 20, 0x222222), 19: (96, 16, 0x555555), 27: (12, 16, 0xCCCCCC),
          28: (16, 8, 0xCCCCCC), 29: (40, 12, 0xAA2222)}
DIGIT_SLOTS = (13, 14)  # digit strips until a board's /d/i7 and /d/i8 replace them


def level_data():
    out = Out()
    out.byte(30)
    for slot in range(30):
        w, h, c = IMAGES.get(slot, (16, 16, 0x888888))
        image_entry(out, digit_strip() if slot in DIGIT_SLOTS else png(w, h, c))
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


# Sprite ids: 0 the tutorial's step marker, 1 and 2 the two sides' pieces, 3-5 the avatars, 6-9
# the board items by kind (data_game3_levels.ITEM_SPRITES). Colours of the blank placeholder tiles:
SIDES = [0xF0F0F0, 0x202020]
AVATARS = [0xFF9933, 0x996633, 0x999999]
ITEMS = [0xFFFF80, 0x8000C0, 0x800000, 0x00A0FF]  # star (collect), trap, bomb (remove), bolt (extra move)
KING, HIT, MARKER, TURN = 0xD4A017, 0xFF00FF, 0xFF80C0, 0xFFFFFF
RING = {'legal': 0x00FF00, 'illegal': 0xFF0000, 'own': 0x00FFFF, 'trap': 0x0000FF, 'remove': 0xFF8000,
        'line': 0xFFFF00}
# Piece sprites' sequences (the same in both sides' sprites): man, king, a ring drawn over a cell,
# a piece with a ring (picked up), a hit. The rest show the man.
PIECE_SEQS = {1: 'king', 6: 'king', 7: 'king', 8: 'king', 9: 'king', 10: 'king', 15: 'king',
              11: 'illegal', 26: 'illegal', 27: 'illegal', 38: 'illegal', 39: 'illegal',
              18: 'legal', 28: 'legal', 29: 'legal', 13: 'own', 16: 'own', 31: 'trap', 32: 'remove',
              37: 'line', 33: 'man+own', 34: 'king+own', 36: 'hit'}


def square(colour, size):
    return [(-(size // 2), -(size // 2), colour, size, size)]


def ring(colour):
    """A 2 px outline round a 24 px cell's centre, drawn over what lies there."""
    return [(-11, -11, colour, 22, 2), (-11, 9, colour, 22, 2), (-11, -9, colour, 2, 18), (9, -9, colour, 2, 18)]


def piece_frames(side):
    man, king = square(side, 16), square(side, 16) + square(KING, 8)
    frames = {'man': man, 'king': king, 'hit': square(HIT, 12), 'man+own': man + ring(RING['own']),
              'king+own': king + ring(RING['own'])}
    frames.update((name, ring(colour)) for name, colour in RING.items())
    return frames


def sprites():
    """/d/spr: blank one-colour tiles, one slot (/d/s<n>) a colour; sprites of one-frame sequences.

    A sequence shows its frame for one pass and stays on it, or with action 2 (an item that is hit)
    hides the sprite after a few updates."""
    sheets = []  # (name -> pieces, sequence -> (frame name, action)) per sprite
    sheets.append(({'marker': square(MARKER, 22)}, {}))
    for side in SIDES:
        sheets.append((piece_frames(side), dict((n, (f, 0)) for n, f in PIECE_SEQS.items())))
    for colour in AVATARS:
        sheets.append(({'avatar': square(colour, 16), 'turn': ring(TURN) + square(colour, 16)}, {1: ('turn', 0)}))
    for colour in ITEMS:
        frames, seqs = {'item': square(colour, 10)}, {1: ('item', 2), 2: ('item', 2), 3: ('item', 2)}
        if colour == ITEMS[2]:  # a spent bomb placed as a trap (sequence 2) looks like the trap
            frames['trap'], seqs[2] = square(ITEMS[1], 10), ('trap', 0)
        sheets.append((frames, seqs))

    colours, tiles = [], []
    for frames, _ in sheets:
        for pieces in frames.values():
            for x, y, colour, w, h in pieces:
                if colour not in colours:
                    colours.append(colour)
                if (colour, w, h) not in tiles:
                    tiles.append((colour, w, h))
    tiles.sort(key=lambda t: colours.index(t[0]))
    out = Out().short(len(colours)).short(len(tiles)).short(len(colours))
    for slot, colour in enumerate(colours):
        mine = [t for t in tiles if t[0] == colour]
        out.short(len(mine)).ubyte(slot)
        for _, w, h in mine:
            out.raw(bytes([0, 0, w, h]))
    out.short(len(sheets))
    for frames, seqs in sheets:
        names = list(frames)
        out.short(0).short(0).long(0).short(len(names))
        for name in names:
            pieces = frames[name]
            size = max(x + w for x, y, c, w, h in pieces) - min(x for x, y, c, w, h in pieces)
            out.short(len(pieces)).raw(bytes([0, 0, size, 0, size]))
            for x, y, colour, w, h in pieces:
                t = tiles.index((colour, w, h))
                out.raw(bytes([x & 255, y & 255, t >> 8, t & 255]))
        out.short(40)
        for n in range(40):
            name, action = seqs.get(n, (names[0], 0))
            out.short(1).byte(4).byte(1).byte(action).short(3 if action else 1).short(names.index(name))
    return out, colours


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
    spr, colours = sprites()
    write(out, '/d/spr', spr)
    for slot, colour in enumerate(colours):
        write(out, '/d/s%d' % slot, image_entry_bytes(png(22, 22, colour)))
    write(out, '/d/font', font())
    write(out, '/d/br0', png(120, 60, 0xFFFFFF))
    write(out, '/d/splash', png(176, 208, 0x102040))


def image_entry_bytes(data):
    out = Out()
    image_entry(out, data)
    return out
