"""game2's menu-side data under /c: languages and links, texts, splash, title, flags, image slots 0-11, sounds.

The play data inside /c/l (settings, tables, sprite templates, objects) and the level, sprite and
tileset files come from data_game2_levels.py."""
import math
import struct

from datalib import Out, png, write

import data_game2_levels as levels

CODES = ['en', 'us']

# /c/lang keys; jad:<name> takes the address from that JAD property (src/main/jad/jukebox.jad).
LINKS = [('portalURL', 'jad:G2-Portal-URL'),
         ('communityURL', 'jad:G2-Community-URL'),
         ('demoMsg__en', 'This is the demo: two levels. Buy the full game for all levels.'),
         ('demoURL__en', 'jad:G2-Demo-URL'),
         ('demoMsg__us', 'This is the demo: two levels. Buy the full game for all levels.'),
         ('demoURL__us', 'jad:G2-Demo-URL')]

# GameCanvas.texts (indices the menus read)
TEXTS = {
    0: 'OK', 1: 'Exit', 3: 'Options', 5: 'Restart', 6: 'Continue', 7: 'Help', 8: 'About',
    9: 'Enable sound?', 10: 'Menu', 11: 'Language', 12: 'English', 13: 'Quit', 14: 'Back',
    15: 'Select', 16: 'Change', 17: 'Resume', 18: 'Sound', 19: 'Vibration', 21: 'On', 22: 'Off',
    23: 'Yes', 24: 'No', 25: 'Version', 28: 'Loading', 29: 'Score', 34: 'Select level',
    35: 'Quit to the main menu?', 36: 'Are you sure?', 38: 'Reset progress', 39: 'Level',
    40: 'New game', 41: 'More games', 42: 'Open the games portal?', 43: 'Next level',
    44: 'Controls', 46: 'Community',
}
TEXT_COUNT = 47

# group 21 of getText: stats labels 0-5, menu labels 6-8, intro 9-11, community dialog 12-13
LABELS = ['Time', 'Secrets', 'Total score', 'Enemies killed', 'Ranged kills', 'Deaths', 'Stats',
          'Automatic aim', 'Story', 'The valley is in danger. Fight your way through it.',
          'Press any key', 'to continue', 'Send your score to the community?', 'Open the community page.']

# pages opened from the menus: help 1-3 (groups 17-19, the third with icons on lines 5, 8, ...), about (20)
PAGES = {
    17: ['Reach the end of each level.', 'Find the secrets on the way.'],
    18: ['2/4/6/8 or arrows: move', '5 or fire: attack', 'Right soft key: weapons', 'Left soft key: pause'],
    19: ['Each level scores time,', 'kills and secrets.', '', 'Achievements:', '',
         'Finish a level', '', '', 'Kill every enemy', '', '', 'Find every secret', '', '',
         'No deaths', '', '', 'Fast finish', '', '', 'All five above'],
    20: ['An action game.'],
    2: ['New weapon', 'Weapon upgrade', 'Secret found', 'Checkpoint', 'Health',
        'Choose the aim level automatically from now on?'],
}
GROUP_MIN = 13  # every group holds at least this many entries


def text_file():
    out = Out().short(TEXT_COUNT)
    for i in range(TEXT_COUNT):
        out.utf(TEXTS.get(i, ''))
    extra = getattr(levels, 'TEXTS', {})
    for group in range(22):
        if group == 21:
            lines = LABELS
        else:
            lines = list(PAGES.get(group, []))
            count = max(GROUP_MIN, extra.get(group, 0)) if group not in (17, 18, 19, 20) else len(lines)
            lines += ['Message %d.%d' % (group, i) for i in range(len(lines), count)]
        out.short(len(lines))
        for s in lines:
            out.utf(s)
    return out


def entry(data):
    """An image entry: short length + PNG."""
    return Out().short(len(data)).raw(data)


def pack(*images):
    """An image pack: byte variant count + entries."""
    out = Out().byte(len(images))
    for data in images:
        out.raw(entry(data).bytes())
    return out.bytes()


# image slots 2-11 (slot 2, the tileset, is replaced per level): width, height, colour
SLOTS = [(16, 16, 0x404040),   # 2 tileset
         (16, 16, 0x808080),   # 3 HUD corner
         (8, 40, 0x606060),    # 4 message/slide frame, 1 x 5
         (192, 32, 0x806040),  # 5 portraits, 6 x 1
         (40, 8, 0xA00000),    # 6 health frame
         (20, 8, 0x00A000),    # 7 small bar, 1 x 2
         (80, 16, 0x8080C0),   # 8 weapon/edge icons, 5 x 1
         (32, 12, 0xC0C0C0),   # 9 soft key icons, 2 x 1
         (176, 176, 0x102030),  # 10 menu background
         (100, 40, 0xC0A000)]  # 11 stats icons, 5 x 2


def wav(freq=660, ms=80, rate=8000):
    """A short 8-bit mono PCM beep."""
    n = rate * ms // 1000
    samples = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', n) + samples)


def sounds():
    """Kind 4: sampled data + MIME index (1 = audio/x-wav); kind 5: tone (note, ms, volume)."""
    out = Out().short(2)
    data = wav()
    out.byte(4).short(len(data)).raw(data).byte(1)
    out.short(5).raw(bytes([0, 1, 2, 3, 4])).short(0)
    out.byte(5).byte(72).short(60).byte(80)
    out.short(1).byte(6).short(0)
    return out


def level_list():
    ids = levels.LEVEL_IDS
    out = Out().short(len(ids)).raw(bytes(ids))
    out.raw(levels.play_config())
    out.byte(12).byte(levels.SPRITE_IMAGE_COUNT)
    out.raw(entry(png(120, 32, 0xC08000)).bytes())   # 0 title (replaced by /c/title)
    out.raw(entry(png(12, 12, 0xFFFFFF)).bytes())    # 1 scroll arrows, 1 x 2 or 2 x 1
    for w, h, rgb in SLOTS:
        out.raw(pack(png(w, h, rgb)))
    out.byte(0)
    out.raw(sounds().bytes())
    return out


def generate(out):
    lang = Out().short(len(CODES))
    for code in CODES:
        lang.utf(code)
    for key, value in LINKS:
        lang.utf(key).utf(value)
    write(out, '/c/lang', lang)
    for code in CODES:
        write(out, '/c/text__%s.txt' % code, text_file())
        write(out, '/c/lp__%s' % code, entry(png(40, 24, 0x2040A0)))
    write(out, '/c/lpok', entry(png(24, 12)))
    write(out, '/c/title', entry(png(120, 32, 0xC08000)))
    write(out, '/c/br0', entry(png(100, 40, 0xFFFFFF)))
    write(out, '/c/lm', entry(png(100, 60, 0x000080)).raw(entry(png(16, 8, 0x000080)).bytes()))
    write(out, '/c/l', level_list())
