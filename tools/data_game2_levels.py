"""game2's play data: the settings and tables inside /c/l (play_config), the sprite blocks (/c/fr),
sprite image (/c/s0), sprite templates with their animations (/c/spr), and two levels
(/c/l<id> with their maps /c/b<n> and tilesets /c/bg<n>). Art is plain coloured blocks.

Coordinates: tiles are 21 px; a sprite's tile row is the row of the ground it stands on (posY is
the top edge of that row). Player, enemies, pickups and script places are in tiles; props, scenery
and camera targets in 16-px units (the game scales them by 21/16)."""
import struct
import zlib

from datalib import Out, write

T = 21  # TileMap.tileSize

LEVEL_IDS = [1, 2]
SPRITE_IMAGE_COUNT = 1          # Sprite image cache: /c/s0 only
TEXTS = {6: 8}                  # getText(6, 0..7): the level scripts' messages

# sprite template indices (/c/spr)
PLAYER, ENEMY, BOSS, ITEM, SECRET, CURSOR, ITEM_MENU, STRUGGLE_ICON, MARKER, \
    STRUGGLE_HEAVY, STRUGGLE_LIGHT, STRUGGLE, TARGET, PROP = range(14)

# /c/l template list (GameCanvas.createSprite): (sprite template, enemy type, health / 10)
ENEMY_TEMPLATES = [(ENEMY, 0, 2), (ENEMY, 1, 2), (ENEMY, 2, 1), (ENEMY, 3, 3), (ENEMY, 4, 4),
                   (BOSS, 5, 2), (ENEMY, 6, 5)]
GUARD = 6
# /c/l object list (SpriteList.spawn): (sprite template, type, health / 4)
OBJECTS = [(TARGET, 0, 5), (TARGET, 3, 5)]

# tile values: 1 sky, 2 back wall, 3 ground, 4 ladder, 5 ladder top (solid + climbable), 6 spikes
SKY, WALL, GROUND, LADDER, LADDER_TOP, SPIKES = 1, 2, 3, 4, 5, 6
TILE_FLAGS = {LADDER: 0x10, LADDER_TOP: 0x11, SPIKES: 0x03}   # default for types >= 3: 0x01 solid


def png_strips(height, strips):
    """An RGB PNG of side-by-side vertical strips [(width, rgb)]."""
    row = b''.join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) * w for w, c in strips)
    width = sum(w for w, _ in strips)
    raw = b''.join(b'\0' + row for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def pack(*images):
    """GMIDlet image pack: byte variant count, then short length + PNG per variant."""
    out = Out().byte(len(images))
    for data in images:
        out.short(len(data)).raw(data)
    return out


# ---------------------------------------------------------------- sprite blocks and image /c/s0
# (name, width, height, colour); blocks sit side by side in /c/s0
BLOCKS = [('player', 14, 44, 0x2050E0), ('enemy', 14, 44, 0xD02020), ('boss', 24, 54, 0x801010),
          ('item', 10, 10, 0xF0E000), ('secret', 10, 10, 0x20C040), ('target', 16, 16, 0xF08000),
          ('cursor', 8, 8, 0xFFFFFF), ('marker', 6, 6, 0xF000F0), ('icon', 16, 16, 0xA0A0A0),
          ('struggle', 24, 44, 0x8020A0), ('prop', 21, 42, 0x805020), ('flash', 10, 4, 0xFFFFC0)]
B = {name: i for i, (name, _, _, _) in enumerate(BLOCKS)}


def frames_file():
    out = Out().short(len(BLOCKS)).short(1).short(len(BLOCKS)).byte(0)
    x = 0
    for _, w, h, _ in BLOCKS:
        out.ubyte(x).ubyte(0).byte(w).byte(h)
        x += w
    return out


def sprite_image():
    return pack(png_strips(max(h for _, _, h, _ in BLOCKS), [(w, c) for _, w, _, c in BLOCKS]))


# ---------------------------------------------------------------- sprite templates /c/spr
def frame(kind, box, *parts):
    """kind 2 mirrors when facing left; box = (x1, y1, x2, y2) from the position (feet centre);
    x1 != 0 marks a hitting frame; parts = (dx, dy, block)."""
    return kind, box, parts


def still(ticks, f=0):
    return [(ticks, 0, 0, f)]


def steps(n, dx, dy, f=0):
    return [(1, dx, dy, f)] * n


def anim(step_list, loop=1, flags=0):
    return step_list, loop, flags


WALK = steps(3, 7, 0)                 # one tile forward
BACK = steps(3, -7, 0)                # one tile back


def player():
    f = [frame(2, (-7, -44, 7, 0), (-7, -44, B['player']))]
    a = {i: anim(still(2)) for i in range(63)}
    a[0] = anim(still(2))                                  # idle: ends, so combat re-examines it too
    a[53] = anim(still(2))                                 # alt idle: ends, then chosen again
    for i in (3, 4, 24, 25, 29, 30, 34, 35, 50, 54, 55, 59):
        a[i] = anim(WALK)                                  # walks
    a[5] = a[23] = a[38] = anim(still(4))                  # axe, sword, throw
    a[6] = anim(steps(3, 0, -14))                          # jump up 2 rows to a ledge 4 up
    a[8] = anim(steps(3, 7, -14))                          # climb from hanging onto the ledge
    a[9] = anim(steps(3, -7, 14))                          # lower oneself over the edge to hang
    a[14] = a[15] = anim([(1, 21, -10, 0), (1, 21, -10, 0), (1, 21, 10, 0), (1, 21, 10, 0)])  # 4 tiles
    a[16] = a[17] = anim(still(3))                         # bow, kick
    a[18] = anim([(1, 21, -10, 0), (1, 21, -10, 0), (1, 21, 0, 0), (1, 21, 10, 0), (1, 21, 10, 0)])  # 5 tiles
    a[19] = anim(steps(3, -7, 14))                         # climb down a 2-row step
    a[20] = anim(steps(2, 0, 21))                          # land 2 rows down after a drop
    a[22] = anim(still(8))                                 # death
    a[43] = anim([(2, 0, -10, 0), (2, 0, 10, 0)])          # aim-mode jump (landing tile set by code)
    a[45] = a[51] = a[56] = anim(steps(3, 0, -7))          # climb up a row / start climbing / up to hang
    a[46] = a[52] = a[57] = anim(steps(3, 0, 7))           # climb down a row / step off / hang to climb
    return f, a


def fighter(block, w, h):
    """Enemies, the guard and the boss: frame 0 body, frame 1 strike (hitting box one tile ahead)."""
    f = [frame(2, (0, -h, 8, 0), (-w // 2, -h, block)),
         frame(2, (4, -h + 4, 24, -10), (-w // 2, -h, block), (w // 2, -h // 2, B['flash']))]
    a = {i: anim(still(2)) for i in range(22)}
    a[1] = a[20] = anim([(1, 0, 0, 0), (1, 0, 0, 1), (2, 0, 0, 0)])   # strike
    a[18] = anim([(2, 0, 0, 1), (2, 0, 0, 0)])                       # boss close-range blow
    for i in (2, 6, 15):
        a[i] = anim(WALK)
    a[3] = a[5] = anim(BACK)
    a[4] = anim(still(5))                                            # death
    a[7] = a[10] = a[21] = anim(still(3))                            # stagger, recoil, boss turn
    a[9] = a[19] = anim(steps(3, 14, 0))                             # leap two tiles
    return f, a


def target():
    f = [frame(2, (0, -16, 8, 0), (-8, -16, B['target']))]
    a = {i: anim(still(2)) for i in range(20)}
    a[2] = anim(WALK)
    a[4] = a[5] = anim(still(4))
    a[6] = anim(still(10))                                           # attack: one unit per end
    return f, a


def simple(block, w, h, nanims, nframes=1, loop=0):
    f = [frame(0, (-w // 2, -h, w // 2, 0), (-w // 2, -h, block))] * nframes
    return f, {i: anim(still(2, i % nframes), loop=loop) for i in range(nanims)}


def item_menu():
    # frames 0/1 bow (chosen/not), 2/3 sword, 4/5 axe, placed down, left and right of the centre
    f = []
    for dx, dy in ((-8, 10), (-40, -20), (24, -20)):
        f.append(frame(0, (0, 0, 0, 0), (dx, dy, B['icon'])))
        f.append(frame(0, (0, 0, 0, 0), (dx, dy, B['cursor'])))
    return f, {0: anim(still(2), loop=0)}


def struggle():
    f = [frame(2, (-12, -44, 12, 0), (-12, -44, B['struggle']))]
    return f, {0: anim(still(2), loop=0), 1: anim(still(6))}


def templates():
    return [player(), fighter(B['enemy'], 14, 44), fighter(B['boss'], 24, 54),
            simple(B['item'], 10, 10, 3),                  # ITEM: anim 0 bow, 1 strength, 2 axe
            simple(B['secret'], 10, 10, 1),
            simple(B['cursor'], 8, 8, 2),                  # CURSOR: 0 locked, 1 free
            item_menu(),
            simple(B['marker'], 6, 6, 5),                  # STRUGGLE_ICON: anim 4
            simple(B['marker'], 6, 6, 2),                  # MARKER: 0 alert, 1 fight
            struggle(), struggle(), struggle(),
            target(),
            simple(B['prop'], 20, 42, 1)]


def sprites_file():
    tpl = templates()
    out = Out().short(len(tpl))
    for frames, anims in tpl:
        out.short(0).short(0).long(0)
        out.short(len(frames))
        for kind, box, parts in frames:
            out.short(len(parts)).byte(kind)
            for v in box:
                out.byte(v)
            for dx, dy, block in parts:
                out.byte(dx).byte(dy).short(block)
        out.short(max(anims) + 1)
        for i in range(max(anims) + 1):
            st, loop, flags = anims[i]
            out.short(len(st)).byte(0x10).byte(loop).byte(flags)
            for s in st:
                for v in s:
                    out.short(v)
    return out


# ---------------------------------------------------------------- /c/l play part
def play_config():
    out = Out()
    out.byte(40)                                         # player health units
    # struggle threshold %, slow decay %, regen per tick, throw cooldown, jump cooldown, arrow range, speed
    for v in (75, 120, 8, 20, 10, 6, 14):
        out.byte(v)
    out.raw(bytes([10, 15, 20])).byte(6)                 # arrow damage per bow level, kick damage
    out.raw(bytes([10, 15, 20])).byte(2)                 # sword damage, sword range (tiles)
    out.raw(bytes([20, 25, 30])).byte(1)                 # axe damage, axe range
    out.raw(bytes([7, 7, 7, 6, 6, 8]))                   # sight range per enemy type (tiles)
    out.raw(bytes([5, 5, 5, 4, 4, 6]))                   # alert range: nearer than sight, so a seen enemy is alerted first
    out.raw(bytes([10, 10, 10, 8, 8, 10]))               # alert delay (ticks)
    out.raw(bytes([20, 20, 20, 15, 15, 20]))             # attack delay
    out.raw(bytes([10, 10, 10, 10, 10, 10]))             # recover delay
    out.raw(bytes([40, 5, 100] * 4))                     # struggle max, boost, decay ms per type 0-3
    for v in (SECRET, CURSOR, ITEM_MENU, STRUGGLE_ICON, MARKER, ITEM):
        out.byte(v)
    shake = [3, 0, -3, 0, 0, 3, 0, -3] * 8                # 32 frames
    out.short(len(shake))
    for v in shake:
        out.byte(v)
    # aim boxes in half tiles: (forward, up, width, height) for aim levels 0-2 and the throw
    for v in (2, 3, 14, 3, 2, 9, 14, 6, 0, 15, 10, 6, 1, 4, 6, 4):
        out.byte(v)
    for v in (STRUGGLE_HEAVY, STRUGGLE_LIGHT, STRUGGLE):
        out.byte(v)
    out.short(0)
    out.short(len(ENEMY_TEMPLATES))
    for t in ENEMY_TEMPLATES:
        out.byte(t[0]).byte(t[1]).ubyte(t[2]).short(0)
    out.short(len(OBJECTS))
    for t in OBJECTS:
        out.byte(t[0]).byte(t[1]).byte(t[2]).short(0)
    return out.bytes()


# ---------------------------------------------------------------- levels
class Map:
    def __init__(self, width, height, ground):
        self.w, self.h = width, height
        self.t = [[SKY] * width for _ in range(height)]
        self.entries = []
        self.fill(0, ground, width, height - ground)
        self.fill(0, 0, 1, height)
        self.fill(width - 1, 0, 1, height)

    def fill(self, x, y, w, h, tile=GROUND):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.t[yy][xx] = tile

    def trigger(self, x, y, w, h, script, keep=False, toggle=False, fire=False):
        self.entries.append((x | y << 9 | script << 18 | keep << 25 | toggle << 26 | fire << 27, w << 4 | h))

    def layer(self, bg):
        out = Out().byte(bg).byte(0).byte(0).short(self.w).short(self.h).byte(0)
        out.byte(10).byte(10).short(0).short(0)            # parallax 10/10: scrolls with the camera
        for row in self.t:
            out.raw(bytes(row))
        types = [GROUND, LADDER, LADDER_TOP, SPIKES]
        out.ubyte(len(types)).ubyte(len(types) - 1)
        for t in types:
            out.short(t).ubyte(t)                           # tile t uses tileset cell t - 1
        out.byte(0x01).short(len(TILE_FLAGS))
        for t, flags in TILE_FLAGS.items():
            out.ubyte(t).ubyte(flags)
        out.short(0).byte(0)
        out.short(len(self.entries))
        for packed, size in self.entries:
            out.int(packed).ubyte(size)
        return out


def attributes(template, x, y, anim=None, level=None, active=None, facing=None):
    tags = [(1, 'short', x), (2, 'short', y)]
    if anim is not None:
        tags.append((13, 'byte', anim))
    if level is not None:
        tags.append((9, 'byte', level))
    if active is not None:
        tags.append((5, 'boolean', active))
    if facing is not None:
        tags.append((6, 'byte', facing))
    out = Out().byte(template).short(len(tags))
    for tag, kind, v in tags:
        out.byte(tag)
        getattr(out, kind)(v)
    return out.bytes()


def object_scripts(scripts):
    out = Out().short(len(scripts))
    for s in scripts:
        out.short(len(s)).raw(bytes(b & 255 for b in s)).short(0)
    return out.bytes()


def level_scripts(scripts):
    """Each: pass limit 1, header 0, then commands (opcode, delay after, args...)."""
    out = Out().short(len(scripts))
    for cmds in scripts:
        words = [1, 0] + [w for c in cmds for w in c]
        out.short(2 * len(words))
        for w in words:
            out.short(w)
    return out.bytes()


def level_file(bg, start_script, enemies, props, player, pickups, sequences, scenery, scripts, pool):
    out = Out().byte(bg).byte(0).byte(0)
    kinds, counts = pool
    out.short(len(kinds)).raw(bytes(kinds)).short(len(counts)).raw(bytes(counts)).byte(0)
    out.short(1).byte(0).byte(start_script)              # option tag 0: level start script
    out.short(0)                                          # camera zones
    out.short(len(enemies))
    for template, x, y, script, facing in enemies:
        out.byte(template).ubyte(x).ubyte(y).short(len(script)).raw(bytes(script))
        out.short(1).byte(1).byte(facing)                 # option 1: facing (0 left, 1 right)
    out.short(len(props))
    for p in props:
        out.raw(p)
    out.short(0).raw(player)
    out.short(len(pickups))
    for p in pickups:
        out.raw(p)
    out.raw(object_scripts([]))                           # prop scripts
    out.short(len(sequences))
    for seq in sequences:
        out.short(0).raw(object_scripts(seq))
    out.short(len(scenery))
    for s in scenery:
        out.raw(s)
    out.short(0)                                          # attachments
    out.raw(level_scripts(scripts))
    return out


G = 9   # ground row of both levels


def px16(pixels):
    """Pixels in the 16-px units the level files use."""
    return pixels * 16 // T


def level_one(out):
    """Movement, pickups, a checkpoint, a ladder, gaps, enemy types 0-2, an aim sequence, the end."""
    m = Map(80, 12, G)
    m.fill(9, 7, 2, 2)                     # 2-row wall: grab the ledge at x 9, climb down at x 11
    m.fill(15, G, 3, 3, SKY)               # gap of 3 (jump 4) - and a deep pit
    m.fill(22, 4, 1, 5, LADDER)            # ladder at x 22 up to the platform at row 3
    m.fill(22, 3, 1, 1, LADDER_TOP)
    m.fill(23, 3, 4, 1)
    m.fill(32, G, 4, 3, SKY)               # gap of 4 (jump 5)
    m.fill(73, 6, 2, 1)                    # ledge for the upper aim target
    m.trigger(7, 7, 1, 2, 1)               # checkpoint
    m.trigger(28, 7, 1, 2, 4)              # show the door, hide the crate
    m.trigger(70, 7, 1, 2, 2)              # aim sequence
    m.trigger(78, 7, 1, 2, 3)              # end of the level
    write(out, '/c/b1', Out().byte(1).raw(m.layer(1).bytes()))
    scripts = [
        [(2, 0), (77, 0, 20), (84, 1, 6, 0, 0, 1), (0, 12, px16(12 * T + 10), px16(G * T - 50), 8),
         (18, 10), (1, 0, 8), (77, 0, 0), (3, 0)],                                   # 0 start
        [(81, 0, 7, G), (84, 30, 6, 1, 1, 0)],                                        # 1 checkpoint
        [(71, 1, 0), (74, 0, 0, 0), (74, 1, 1, 0), (75, 1, 0), (74, 0, 2, 0), (75, 1, 0),
         (72, 0), (84, 20, 6, 3, 1, 2)],                                              # 2 aim
        [(84, 10, 6, 2, 1, 0), (48, 0, -1)],                                          # 3 end
        [(42, 0, 2, 0), (43, 0, 3, 0)],                                               # 4 show / hide
    ]
    seq = [[8, 73, G, 0, 4, 10], [8, 74, G, 0, 4, 20], [8, 73, 6, 0, 4, 10]]   # place (x, y, facing), wait
    enemies = [(0, 40, G, [4, 20, 7], 0), (1, 46, G, [4, 20, 7], 1), (2, 60, G, [4, 20, 7], 0)]
    props = [attributes(PROP, px16(29 * T + 10), px16(G * T), active=False)]
    pickups = [attributes(ITEM, 3, G, anim=0, level=0), attributes(ITEM, 4, G, anim=1, level=1),
               attributes(ITEM, 5, G, anim=2, level=0), attributes(SECRET, 6, G),
               attributes(SECRET, 30, G)]
    scenery = [attributes(PROP, px16(27 * T + 10), px16(G * T))]
    write(out, '/c/l1', level_file(1, 0, enemies, props, attributes(PLAYER, 2, G, anim=0), pickups,
                                   [seq], scenery, scripts, ([TARGET], [3])))


def level_two(out):
    """A high ledge, spikes, enemy types 3 and 4, the boss, the guard, a secret, a checkpoint, the end."""
    m = Map(60, 12, G)
    m.fill(6, 5, 2, 4)                     # 4-row wall: jump up to its ledge from x 5, let go beyond it
    m.fill(12, G, 1, 1, SPIKES)
    m.trigger(26, 7, 1, 2, 1)              # checkpoint
    m.trigger(44, 7, 1, 2, 2)              # the guard steps in
    m.trigger(58, 7, 1, 2, 3)              # end of the level
    write(out, '/c/b2', Out().byte(1).raw(m.layer(2).bytes()))
    scripts = [
        [(43, 0, 1, 3), (84, 0, 6, 4, 0, 3)],                                         # 0 start: guard away
        [(81, 0, 26, G), (84, 30, 6, 1, 1, 0)],                                       # 1 checkpoint
        [(42, 0, 1, 3), (84, 100, 6, 5, 1, 4), (43, 0, 1, 3)],                        # 2 guard
        [(84, 10, 6, 2, 1, 0), (48, 0, -1)],                                          # 3 end
    ]
    enemies = [(3, 14, G, [4, 20, 7], 0), (4, 20, G, [4, 20, 7], 0), (5, 36, G, [], 0), (GUARD, 50, G, [], 0)]
    pickups = [attributes(ITEM, 4, G, anim=2, level=1), attributes(SECRET, 5, G)]
    write(out, '/c/l2', level_file(2, 0, enemies, [], attributes(PLAYER, 2, G, anim=0), pickups,
                                   [], [], scripts, ([TARGET], [1])))


def tileset(sky, wall):
    # cells: 0 sky, 1 back wall, 2 ground, 3 ladder, 4 ladder top, 5 spikes
    return pack(png_strips(T, [(T, sky), (T, wall), (T, 0x604020), (T, 0xC0A060), (T, 0xA08040), (T, 0xE0E0E0)]))


def generate(out):
    write(out, '/c/fr', frames_file())
    write(out, '/c/s0', sprite_image())
    write(out, '/c/spr', sprites_file())
    write(out, '/c/bg1', tileset(0x6090D0, 0x405070))
    write(out, '/c/bg2', tileset(0x302040, 0x201830))
    level_one(out)
    level_two(out)
