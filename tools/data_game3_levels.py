"""game3's board data: the level files /d/l<n> (l0-l5 are also the base files), the board images /d/i<n>.

Level file (read by MainMenu.onLevelReady and the board screens' handleData, big-endian):
short game (0 Othello, 1 Connect Four, 2 checkers), byte image offset, byte kind0, byte kind1
(1 player, 2 second player, 3 CPU; 0 takes the sides the menu set), short record count, records
(byte tag + payload), short buttons (none here), short groups (board items), short steps.
"""
from data_game3 import digit_strip, rgba_png
from datalib import Out, png, write

OTHELLO, C4, CHECKERS = 0, 1, 2
PLAYER, CPU = 1, 3

# Board item kinds (a group's flag): 1/2 collect for score, 3 trap, 4 remove a piece, 5 extra move.
COLLECT, TRAP, REMOVE, EXTRA = 1, 3, 4, 5
# Tutorial step events: 105 the player's move on a listed square, 108 the opponent's scripted move,
# 106 wait for a key, 107 end of the lesson.
MOVE, REPLY, WAIT, END = 105, 108, 106, 107
ITEM_SPRITES = {COLLECT: 6, TRAP: 7, REMOVE: 8, EXTRA: 9}  # sprite ids of the board items (data_game3.sprites)
MARKER_SPRITE = 0  # sprite id of the tutorial's step marker


def level(game, kinds=(0, 0), records=(), groups=(), steps=()):
    o = Out().short(game).byte(0).byte(kinds[0]).byte(kinds[1])
    o.short(len(records))
    for tag, value in records:
        o.byte(tag)
        if isinstance(value, (bytes, list, tuple)):  # length-prefixed byte list
            o.short(len(value)).raw(bytes(v & 255 for v in value))
        elif tag == 16:
            o.short(value)
        else:
            o.byte(value)
    o.short(0)  # buttons
    o.short(len(groups))
    for flag, count, cells in groups:
        o.byte(ITEM_SPRITES[flag]).byte(count).byte(flag)
        if cells:  # sub-record type 1: fixed cells for the first items, the rest are placed at random
            o.short(1).byte(1).short(len(cells)).raw(bytes(cells))
        else:
            o.short(0)
    o.short(len(steps))
    for panel, text, event, args in steps:
        o.byte(panel).byte(text).byte(event).short(len(args)).raw(bytes(args)).short(0)
    return o


def difficulty(n):
    return (1, n)


def generate(out):
    items = {
        OTHELLO: [(COLLECT, 2, [18, 45]), (TRAP, 1, [21]), (EXTRA, 1, []), (REMOVE, 1, [29])],
        C4: [(COLLECT, 2, [50, 53]), (TRAP, 1, [51]), (EXTRA, 1, [])],
        CHECKERS: [(COLLECT, 2, [13, 18]), (TRAP, 1, [17]), (EXTRA, 1, [14])],
    }
    levels = {}
    # 0-5: single and versus games (sides from the menu); 3-5 with board items (Connect Four's
    # line-clearing game). They are also the base files that records 8/9 load.
    for game in (OTHELLO, C4, CHECKERS):
        levels[game] = level(game)
        levels[3 + game] = level(game, groups=items[game])
    # 6-11: quick-start presets against the computer.
    for game in (OTHELLO, C4, CHECKERS):
        levels[6 + game] = level(game, (PLAYER, CPU), [difficulty(0)])
        levels[9 + game] = level(game, (PLAYER, CPU), [difficulty(1)], items[game])
    # The checkers preset is a puzzle: the man on 16 must take 13 and 6 and is crowned on 2; the
    # computer's last man (20) is then blocked, so it loses. The men on 24 and 29 could step.
    puzzle = [0] * 32
    puzzle[16] = puzzle[24] = puzzle[29] = 2
    puzzle[13] = puzzle[6] = puzzle[20] = 4
    levels[8] = level(CHECKERS, (PLAYER, CPU), [difficulty(0), (2, puzzle)])
    # 12-20: the three level sets.
    # 12: Connect Four with an intro text and a result bonus text.
    levels[12] = level(C4, (PLAYER, CPU), [difficulty(0), (10, [0, 8]), (15, [0, 8])])
    # 13: Othello lesson: play 20, the opponent answers 19, then the lesson ends.
    levels[13] = level(OTHELLO, (PLAYER, CPU), [(13, MARKER_SPRITE)], steps=[
        (3, 0, MOVE, [20, 20]), (3, 1, REPLY, [19, 19]), (3, 2, END, [])])
    levels[14] = level(CHECKERS, (PLAYER, CPU), [difficulty(0)])
    # 15: Othello, 10 moves each.
    levels[15] = level(OTHELLO, (PLAYER, CPU), [difficulty(1), (11, 10)])
    # 16: Connect Four, 10 moves each, with a scripted opening (both sides' columns; the computer
    # follows it while the player does).
    levels[16] = level(C4, (PLAYER, CPU), [difficulty(1), (11, 10), (12, [3, 3, 4, 4])])
    levels[17] = level(CHECKERS, (PLAYER, CPU), [difficulty(1)], items[CHECKERS])
    levels[18] = level(OTHELLO, (PLAYER, CPU), [difficulty(2)], items[OTHELLO])
    levels[19] = level(C4, (PLAYER, CPU), [difficulty(2), (16, 5)], items[C4])  # target score 5
    levels[20] = level(CHECKERS, (PLAYER, CPU), [difficulty(2), (11, 20)])
    # 21-26: the group rows (board items; Connect Four's are line-clearing games).
    for i, game in enumerate((OTHELLO, OTHELLO, C4, C4, CHECKERS, CHECKERS)):
        levels[21 + i] = level(game, (PLAYER, CPU), [difficulty(i & 1)], items[game])
    for n, data in levels.items():
        write(out, '/d/l%d' % n, data)

    # Board images, loaded by GameMenuScreen.loadImageResource: byte (skipped), short len, PNG.
    def image(n, data):
        write(out, '/d/i%d' % n, Out().byte(0).short(len(data)).raw(data))

    # Connect Four's grid frame, drawn over the pieces: transparent
    image(0, rgba_png(192, 192, [[(0, 0, 0, 0)] * 192] * 192))
    image(1, png(240, 300, 0x103050))   # backgrounds: Connect Four, checkers, Othello (also the menus' themes)
    image(2, png(240, 300, 0x302010))
    image(3, png(240, 300, 0x104020))
    image(4, png(192, 192, 0x3060D0))   # boards: Connect Four (with its hover row), checkers, Othello
    image(5, png(192, 192, 0x806040))
    image(6, png(192, 192, 0x208040))
    image(7, digit_strip())   # digit strips: scores, piece counts
    image(8, digit_strip())
