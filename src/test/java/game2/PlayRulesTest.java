/*
 * Exercises tile checks, sprite animation tracks, collision boxes, damage, level scripts and
 * level-end records directly on the game classes, using the generated resources under /c/ on the
 * classpath. templates() reads every sprite template once for the class. sprite() copies a
 * template and places it on a tile, while at() builds a bare sprite with only a tile and a facing
 * for the TileMap checks. Only the drawing test starts the emulator. The tests share static state
 * on GameScreen, GameCanvas, Sprite and SpriteList, and each sets the statics it reads.
 */
package game2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.*;
import testkit.MicroEmu;

/** The rules play rests on, on the generated level and sprite data, without the emulator (drawing starts it). */
class PlayRulesTest {
    /**
     * Row 9: a sprite at column 2 of /c/b1 stands on the ground on this row, and most checks and
     * sprites use it.
     */
    static final int G = 9;

    static TileMap map(String file) throws Exception {
        DataInputStream in = new DataInputStream(PlayRulesTest.class.getResourceAsStream(file));
        in.readByte();                                  // layer count
        // Sized for a 176 x 176 view. The viewport is set only after load has read the tiles.
        TileMap m = new TileMap(176, 176);
        m.load(in);
        m.setViewport(0, 0, 1, 1);
        return m;
    }

    /**
     * A Sprite with only a tile position and a facing set, which is all the TileMap checks below
     * are given.
     */
    static Sprite at(int x, int y, int facing) {
        Sprite s = new Sprite();
        s.tileX = x;
        s.tileY = y;
        s.facing = facing;
        return s;
    }

    @BeforeAll
    static void templates() throws Exception {
        DataInputStream in = new DataInputStream(PlayRulesTest.class.getResourceAsStream("/c/spr"));
        Sprite.initSprites(in.readShort());
        for (int i = 0; i < Sprite.spriteTemplates.length; i++) {
            (Sprite.spriteTemplates[i] = new Sprite()).readFrames(in);
            Sprite.spriteTemplates[i].spriteIndex = i;
        }
        GameCanvas.settings = 0;                        // no vibration (no display here)
    }

    /**
     * Copies a template and runs init, computeBounds, setTile and reset in that order. The pixel
     * position (x from tileCenterPixel, y from tileToPixel) and the facing are set last, after
     * reset.
     */
    static Sprite sprite(int template, int x, int y, int facing) {
        Sprite s = new Sprite();
        s.copyFrom(Sprite.spriteTemplates[template]);
        s.init();
        s.computeBounds();
        s.setTile(x, y);
        s.reset();
        s.posX = TileMap.tileCenterPixel(x);
        s.posY = TileMap.tileToPixel(y);
        s.facing = facing;
        return s;
    }

    @Test
    void tileChecksMatchTheMovesTheyStart() throws Exception {
        TileMap m = map("/c/b1");
        // At column 2 the sprite can walk and step back. At column 8 a wall blocks walking, but
        // the same spot allows grabbing the 2-row ledge.
        assertTrue(m.canWalk(at(2, G, 1)));
        assertFalse(m.canWalk(at(8, G, 1)), "wall ahead");
        assertTrue(m.canStepBack(at(2, G, 1)));
        assertTrue(m.canGrabLedge(at(8, G, 1)), "2-row ledge: jump and hang (10)");
        assertTrue(m.isSolidRelative(at(8, G, 1), 1, -2), "hanging holds on (21)");
        assertTrue(m.canJumpUp(at(10, 7, 1), true), "2-row step down (19)");
        assertTrue(m.canJumpGap(at(14, G, 1), true), "deep edge: lower oneself to hang (9)");
        assertTrue(m.canEnterDoor(at(14, G, 1)), "floor 4 ahead: jump 4 (14)");
        assertTrue(m.canActivate(at(31, G, 1)), "floor 5 ahead: jump 5 (18)");
        assertFalse(m.canActivate(at(14, G, 1)));
        assertTrue(m.canDropDown(at(26, 3, 1)), "no floor 4 ahead: jump and drop (15)");
        assertTrue(m.canClimbRope(at(21, G, 1)), "ladder ahead (51)");
        assertTrue(m.canContinueClimb(at(21, 7, 1)), "ladder goes on (45)");
        assertTrue(m.canHang(at(21, 5, 1)), "from hanging onto the ladder (57)");
        assertTrue(m.isOnGround(at(2, G, 1)));
        assertFalse(m.isOnGround(at(30, 7, 1)));
        assertTrue(m.hasLanded(at(30, 7, 1)), "ground two rows down ends a drop (20)");
        assertFalse(m.isBlocked(15, 20), "below the map is open: a fall there is a death");
        // /c/b2 has the 4-row ledge at column 5. hasFlags with 2 is set at column 12 on row 9 but
        // not at column 11.
        TileMap m2 = map("/c/b2");
        assertTrue(m2.canClimbLadder(at(5, G, 1)), "4-row ledge: jump up and hang (6)");
        assertTrue(m2.hasFlags(12, G, 2), "spikes hurt");
        assertFalse(m2.hasFlags(11, G, 2));
    }

    @Test
    void aSecondTrackRunsBesideTheMainOne() {
        // Template 1 at column 6, facing 3.
        Sprite e = sprite(1, 6, G, 3);
        e.setAnimation(1, false);                        // strike: frames 0, 1, 0 over 4 ticks
        e.setAnimation(0, true);                         // 2 ticks on the second track
        // After two updates the 2-tick second track is done while the 4-tick strike still runs. So
        // isHitting holds, advance returns false, and currentAnim stays 1.
        e.update();
        e.update();
        assertTrue(e.isHitting(), "the strike goes on");
        assertFalse(e.advance(), "the second track ends, the strike still runs");
        assertEquals(1, e.currentAnim);
    }

    @Test
    void anEmptiedTileAndATurningFrameDraw() throws Exception {
        try (MicroEmu emu = new MicroEmu()) {
            emu.start(wrapper.WrapperMIDlet.class, G2Menu.JAD);
            Image[] bg = new Image[1];
            // Reads the /c/bg1 image into bg[0]. tilesPerRow is its width divided by tileSize.
            GMIDlet.loadImages(new DataInputStream(PlayRulesTest.class.getResourceAsStream("/c/bg1")), bg, new short[1], 0, 0, false);
            TileMap.tileset = bg[0];
            TileMap.tilesPerRow = bg[0].getWidth() / TileMap.tileSize;
            TileMap m = map("/c/b1");
            // ensureBuffer creates the off-screen buffer that scrollTo fills. The pixel read below
            // checks that setTile redraws its cell in that same buffer.
            m.ensureBuffer(176, 176);
            m.scrollTo(0, 0);                            // the whole view drawn into the buffer
            m.setTile(1, 1, (byte) 0);                   // a sky cell emptied, as script command 6 does
            int[] px = new int[1];
            ((Image) MicroEmu.get(m, "buffer")).getRGB(px, 0, 1, 31, 31, 1, 1);
            assertEquals(0xFFFFFF, px[0] & 0xFFFFFF, "no sky left in the empty cell");

            // One image cache slot and the block table from /c/fr must exist before
            // loadVariantImages(-1) loads the sprite's images.
            Sprite.initImageCache(1);
            Sprite.readBlockTable(new DataInputStream(PlayRulesTest.class.getResourceAsStream("/c/fr")));
            Sprite s = sprite(0, 0, 0, 1);
            s.loadVariantImages(-1);
            s.frameData = new byte[][] {{4, 0, 0, 0, 0, 0, 0, 0, 0}};   // type 4: the 14 x 44 player block, drawn facing up
            s.posX = s.posY = 0;
            Image screen = Image.createImage(100, 100);
            GameCanvas.graphics = screen.getGraphics();
            // Drawn at (20, 20) facing 1, the block's colour is expected at (60, 25), so this
            // facing turns the 14 x 44 block on its side.
            s.draw(20, 20);
            screen.getRGB(px, 0, 1, 60, 25, 1, 1);
            assertEquals(0x2050E0, px[0] & 0xFFFFFF, "facing right it lies on its side");
            // Facings 2 and 3 are drawn with no pixel check; the test only needs them to draw
            // without failing.
            s.facing = 2;
            s.draw(50, 50);
            s.facing = 3;
            s.draw(50, 50);
            GameCanvas.graphics = null;
        }
    }

    @Test
    void collisionBoxes() {
        Sprite player = sprite(0, 5, G, 1);
        // Template 3 collides on the player's tile but not one tile to the right.
        assertTrue(player.collides(sprite(3, 5, G, 1)), "pickup on the same tile");
        assertFalse(player.collides(sprite(3, 6, G, 1)), "pickup a tile away");
        Sprite enemy = sprite(1, 6, G, 3);              // facing the player on its left
        assertFalse(enemy.isHitting());
        enemy.currentFrame = 1;                          // strike frame
        assertTrue(enemy.isHitting());
        assertTrue(player.collides(enemy), "the blow reaches a tile ahead");
        enemy.facing = 1;                                // turned away: the blow goes the other way
        assertFalse(player.collides(enemy));
        // Only posX moves, to column 3's centre pixel; tileX stays 5.
        player.posX = TileMap.tileCenterPixel(3);
        enemy.facing = 3;
        assertFalse(player.collides(enemy), "two tiles away is out of reach");
    }

    @Test
    void damageAndDeath() throws Exception {
        GameScreen g = new GameScreen(null);
        Sprite p = GameScreen.player = sprite(0, 5, G, 1);
        // Health uses 8 fraction bits: 4 << 8 = 1024 is four whole units.
        p.health = p.maxHealth = 4 << 8;
        // With true the amount is in whole units (1 takes 256); with false it is in raw points
        // (128 takes half a unit).
        g.damagePlayer(1, true);
        assertEquals(3 << 8, p.health, "whole units");
        g.damagePlayer(128, false);
        assertEquals((3 << 8) - 128, p.health, "raw points");
        GameScreen.invincible = true;
        g.damagePlayer(3, true);
        assertEquals((3 << 8) - 128, p.health, "god mode");
        GameScreen.invincible = false;
        // statsBuffer[5] counts deaths. Reading it first lets the test check that it rises by
        // exactly one.
        int deaths = GameCanvas.statsBuffer[5];
        // 9 units is more than the 640 points left, so health stops at 0, the death timer is 30
        // and animation 22 starts.
        g.damagePlayer(9, true);
        assertEquals(0, p.health);
        assertEquals(30, g.deathTimer);
        assertEquals(22, p.currentAnim);
        assertEquals(deaths + 1, GameCanvas.statsBuffer[5]);
        g.damagePlayer(1, true);
        assertEquals(deaths + 1, GameCanvas.statsBuffer[5], "dead once");

        // The static items and count already hold the target when the list is built from four zero
        // bytes.
        SpriteList.items = new Sprite[] {sprite(12, 8, G, 3)};
        SpriteList.count = 1;
        Sprite target = SpriteList.items[0];
        target.health = 5;
        SpriteList list = new SpriteList(new DataInputStream(new java.io.ByteArrayInputStream(new byte[4])), g);
        // Health 5 minus 3 leaves 2, alive with timer 0. The next 3 brings it to -1, so it falls
        // for 15 ticks with lastAnim 4. A third hit leaves -1 unchanged.
        list.applyDamage(target, 3);
        assertEquals(0, target.timer);
        list.applyDamage(target, 3);
        assertEquals(15, target.timer, "falls for 15 ticks");
        assertEquals(4, target.lastAnim);
        list.applyDamage(target, 3);
        assertEquals(-1, target.health, "no hits after death");
    }

    @Test
    void scriptOpcodes() {
        GameScreen g = new GameScreen(null);
        // Template 6, inactive, is put into the private itemMenu field before any step runs.
        Sprite menu = sprite(6, 0, 0, 1);
        menu.active = false;
        MicroEmuSet.field(g, "itemMenu", menu);
        GameScreen.scripts = new short[][] {
            {0, 0, 0, 0, 0, 1, 9, 77, 0, 20, 2, 0, 46, 1, 128, 3, 0},
        };
        // startScript stores its two arguments in slots 3 and 4 of the script. A second start
        // while the script runs returns -1.
        assertEquals(0, GameScreen.startScript(0, 3, 4), "a header above 1 reads as 0");
        assertEquals(3, GameScreen.scripts[0][3]);
        assertEquals(4, GameScreen.scripts[0][4]);
        assertTrue(GameScreen.isRunning(GameScreen.scripts[0]));
        assertEquals(-1, GameScreen.startScript(0, 0, 0), "already running");
        // The first step runs up to the key wait. It sets letterbox target 20, locks input, awaits
        // key 128 and records script 0 as the blocking one.
        g.stepScript(0);
        assertEquals(20, MicroEmu.get(g, "letterboxTarget"));
        assertTrue((Boolean) MicroEmu.get(g, "inputLocked"));
        assertEquals(128, MicroEmu.get(g, "awaitedKey"));
        assertEquals(0, g.blockingScript);
        g.stepScript(0);
        assertTrue((Boolean) MicroEmu.get(g, "inputLocked"), "waits for fire");
        // Fire clears blockingScript to -1. Two more steps unlock input, and a fifth finds the
        // script ended.
        g.keyPressed(-5);
        assertEquals(-1, g.blockingScript);
        g.stepScript(0);
        g.stepScript(0);
        assertFalse((Boolean) MicroEmu.get(g, "inputLocked"));
        g.stepScript(0);
        assertFalse(GameScreen.isRunning(GameScreen.scripts[0]), "one pass");
    }

    @Test
    void levelEndRecordsItsTimeAndABetterKitForTheNextStage() {
        GameCanvas.levels = new byte[] {1, 2};
        GameCanvas.levelStats = new byte[18];
        GameScreen.resetProgress();
        GameScreen.stage = 0;
        GameScreen g = new GameScreen(null);                // stage 0: the sword selected
        MicroEmuSet.field(g, "enemies", new Sprite[0]);
        MicroEmuSet.field(g, "pickups", new Sprite[0]);
        GameScreen.unlockedLevels = 1;                      // a replay: the kit is stored only if better
        GameScreen.stageEquipment[1] = (byte) 0x40;         // every item at level 0, the sword selected
        GameScreen.bowLevel = GameScreen.strengthLevel = GameScreen.axeLevel = 1;
        // The clock is set 300.5 s back, so the stored time is 300: byte 0 = 300 >> 8 = 1 and byte
        // 1 = 300 & 255 = 44.
        GameCanvas.levelClock = System.currentTimeMillis() - 300_500;
        // With bow, strength and axe at 1, the low six bits become 0x15: three 2-bit fields each
        // holding 1. This beats the stored all-zero kit, so it is kept.
        g.finishLevel(0);
        assertArrayEquals(new byte[] {1, 44}, java.util.Arrays.copyOf(GameCanvas.levelStats, 2), "300 s = 256 + 44");
        assertEquals(300, GameCanvas.levelTime, "the time the result shows");
        assertEquals(0x15, GameScreen.stageEquipment[1] & 0x3F, "the upgrades are stored");

        // 0xAA holds 2 in each 2-bit field, higher than the current 1s, so finishLevel leaves the
        // stored byte as it is.
        GameScreen.stageEquipment[1] = (byte) 0xAA;         // every item at level 2, the axe selected
        GameCanvas.levelClock = System.currentTimeMillis() - 300_500;
        g.finishLevel(0);
        assertEquals((byte) 0xAA, GameScreen.stageEquipment[1], "a worse kit is not stored");
    }

    static final class MicroEmuSet {
        /**
         * Sets a private field declared on the object's own class by reflection. A missing field
         * becomes an AssertionError that fails the test.
         */
        static void field(Object o, String name, Object v) {
            try {
                java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, v);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
