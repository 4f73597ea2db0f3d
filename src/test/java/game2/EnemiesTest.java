package game2;

import static game2.G2.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;
import testkit.MicroEmu;

/** Enemy types 0 and 3, the boss and the guard see, alert, attack, take damage and die. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EnemiesTest {
    static final int G = 9;
    @BeforeAll static void up() { play(); }
    @AfterAll static void down() { close(); }

    /** Sees the player, fights (state 4) and hurts it; fire (animation anim) hurts it until it dies. */
    static void fight(int i, int anim) {
        Sprite e = enemies()[i];
        until(() -> states()[i] == 4, "it sees the player and attacks");
        int hp = p().health, eh = e.health;
        until(() -> p().health < hp, "its blows hurt");
        boolean used = false;
        for (int n = 0; n < 20 && e.health > 0; n++) {
            press(FIRE);
            for (int t = 0; t < 12; t++, MicroEmu.pause(20)) used |= p().currentAnim == anim || p().lastAnim == anim;
        }
        assertTrue(used && e.health < eh, "fire in combat: animation " + anim);
        until(() -> states()[i] == 6, "it dies");
    }

    /** Moves the player to a tile without waiting for it to stand idle (in combat it never does). */
    static void put(int x, int facing) {
        p().facing = facing;
        p().tileX = x;
        p().posX = TileMap.tileCenterPixel(x);
    }

    static void bow() {
        Sprite menu = (Sprite) f("itemMenu");
        act(SOFT_R, () -> menu.active, "the item menu");
        act(DOWN, () -> slot() == 0, "the bow");
        act(FIRE, () -> !menu.active, "closed");
    }

    @Test @Order(1)
    void type0() {
        emu.key(35, 53, 54, 42, 35, 56, 49, 42);              // # 5 6 *, # 8 1 *: bow level 0
        bow();
        put(37, 1);                                            // in sight of the type 0 enemy at x 40
        fight(0, 16);                                          // in combat, fire shoots
    }

    @Test @Order(2)
    void type3BossAndGuard() {
        GameCanvas c = GameCanvas.instance;
        emu.key(35, 49, 49, 42);                               // # 1 1 *: end the level
        until(() -> GameCanvas.gameScreen == null && GameCanvas.activeMenu == c.levelDoneMenu, "level done");
        emu.key(SOFT_L);
        until(() -> c.levelMenu != null && GameCanvas.activeMenu == c.levelMenu, "the level list");
        G2Menu.menu(emu, c.levelMenu);
        G2Menu.choose(emu, 151);
        until(() -> GameCanvas.gameScreen != null && g().started && msg(), "level 2's start message");
        hold(FIRE, 200);
        until(() -> !msg(), "closed");
        Sprite boss = enemies()[2], guard = enemies()[3];
        assertSame(guard, f("guard"), "the guard ran before the start script hid it");
        assertFalse(guard.active);
        emu.key(35, 53, 54, 42, 35, 56, 49, 42);
        bow();
        put(10, 1);                                            // in sight of the type 3 enemy at x 14
        fight(0, 17);                                          // with the guard met, fire in combat kicks

        place(25, G, 1);
        keys(RIGHT);                                           // the checkpoint at x 26
        place(40, G, 3);                                       // behind the boss
        act(FIRE, () -> boss.health < boss.maxHealth, "an arrow hurts the boss");
        until(() -> (Integer) f("bossPhase") == 1, "it turns and sees the player");
        put(37, 3);                                            // too close: its blow
        until(() -> g().deathTimer > 0 && (Integer) f("bossPhase") == 4, "the blow kills the player");
        until(() -> g().deathTimer == 0 && p().tileX == 26 && (Integer) f("bossPhase") == 0, "restart at the checkpoint");
        assertEquals(boss.maxHealth, boss.health, "the boss as the checkpoint saved it");
        emu.key(35, 56, 51, 42);                               // # 8 3 *: bow level 2
        place(40, G, 3);
        act(FIRE, () -> states()[2] == 6, "an arrow kills the boss");

        place(43, G, 1);
        act(RIGHT, () -> guard.active, "the guard steps in");
        int hp = guard.health;
        hold(FIRE, 200);
        until(() -> !msg(), "its message closed");
        int ph = p().health;
        until(() -> p().health < ph, "its strikes hurt");
        act(FIRE, () -> guard.currentAnim == 7 || guard.currentAnim == 10, "a kick staggers it");
        assertTrue(p().tileX <= guard.tileX - 2, "it holds the player back");
        assertEquals(hp, guard.health, "it takes no damage");
        until(() -> !guard.active, "the script sends it away");
    }
}
