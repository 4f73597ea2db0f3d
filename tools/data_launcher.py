"""The launcher's data: /lang, the text files, blank placeholder images."""
from datalib import Out, png, write

CODES = ['en', 'us']

TEXT = [
    '',
    'More games',
    'OK',
    'Exit',
    'Back',
    'About',
    'Do you want to exit?',
    'Open',
    'Please wait...',
    'Jukebox\nVersion %',
    'More games are waiting on the portal. Press OK to open it.',
    'Game 1',
    'Game 2',
    'Action',
    'Board games',
]


def generate(out):
    lang = Out().short(len(CODES))
    for code in CODES:
        lang.utf(code)
    lang.utf('portalURL').utf('jad:Portal-URL')
    write(out, '/lang', lang)

    for code in CODES:
        text = Out().short(9)
        for s in TEXT[:9]:
            text.utf(s)
        text.short(6)
        for s in TEXT[9:]:
            text.utf(s)
        write(out, '/text__%s.txt' % code, text)
        write(out, '/lp__%s' % code, png(40, 24))
    write(out, '/lpok', png(24, 12))

    for name, w, h in [('disney_logo', 100, 60), ('splash2', 176, 120), ('title', 160, 76), ('bg', 240, 320),
                       ('arrowl', 9, 9), ('arrowr', 9, 9), ('moregames', 48, 16), ('about', 48, 16),
                       ('game1', 48, 16), ('game2', 48, 16), ('game3', 48, 16), ('game4', 48, 16)]:
        write(out, '/%s.png' % name, png(w, h, 0xACDBF7 if name == 'bg' else 0xFFFFFF))
