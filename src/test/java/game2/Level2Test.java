/*
 * Starts game2 from the launcher once through G2.play, then covers the pause menu, ending level 1
 * by cheat code, the level list into level 2, a type 4 enemy fight, the question after level 2,
 * quitting with confirmation, and a progress reset followed by a level 2 start with no bow. The
 * tests run in @Order and each starts from the screen or menu the previous one left, so their
 * order must be kept. Menu steps go through G2Menu, which waits for each menu to settle; play
 * steps use G2's key and wait helpers.
 */
package game2;

import static game2.G2.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;
import testkit.MicroEmu;

/** The pause menu, the level list, level 2 and the question after it, from the launcher with keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Level2Test {
    @BeforeAll static void up() { play(); }
    @AfterAll static void down() { close(); }

    @Test @Order(1)
    void pauseMenuResumes() {
        GameCanvas c = GameCanvas.instance;
        emu.key(SOFT_L);
        G2Menu.menu(emu, c.pauseMenu);
        assertTrue((Boolean) f("paused"));
        // frameCount is the game's tick counter; it staying the same over 300 ms shows no tick
        // runs while paused.
        int frames = GameScreen.frameCount;
        MicroEmu.pause(300);
        assertEquals(frames, GameScreen.frameCount, "no ticks while paused");
        G2Menu.choose(emu, 7);                                 // options: no language or reset in play
        int[] opts = G2Menu.commands(GameCanvas.activeMenu);
        // Only the first two commands, 8 and 9, are fixed; 10 and 22 must be absent during play.
        assertArrayEquals(new int[] {8, 9}, java.util.Arrays.copyOf(opts, 2));
        assertFalse(java.util.Arrays.stream(opts).anyMatch(x -> x == 10 || x == 22));
        G2Menu.key(emu, SOFT_R);
        G2Menu.menu(emu, c.pauseMenu);
        G2Menu.choose(emu, 13);                                // help and a page of it
        G2Menu.menu(emu, c.helpMenu);
        G2Menu.choose(emu, 29);
        G2Menu.key(emu, SOFT_R);
        G2Menu.menu(emu, c.helpMenu);
        G2Menu.key(emu, SOFT_R);
        G2Menu.menu(emu, c.pauseMenu);
        G2Menu.choose(emu, 16);
        // Resume, command 16, must clear paused and let frameCount pass the value saved before the
        // pause.
        until(() -> c.runState == 5 && !(Boolean) f("paused") && GameScreen.frameCount > frames, "resumed");
    }

    @Test @Order(2)
    void levelListStartsLevel2() {
        GameCanvas c = GameCanvas.instance;
        // The first code unlocks the codes, the second ends the level at once.
        emu.key(35, 53, 54, 42, 35, 49, 49, 42);              // # 5 6 *, # 1 1 *: end the level
        until(() -> GameCanvas.gameScreen == null && GameCanvas.activeMenu == c.levelDoneMenu, "level done");
        // Finishing level 1 unlocks one level.
        assertEquals(1, GameScreen.unlockedLevels);
        emu.key(SOFT_L);                                       // continue
        until(() -> c.levelMenu != null && GameCanvas.activeMenu == c.levelMenu, "the level list");
        G2Menu.menu(emu, c.levelMenu);
        // Command 151 in the level list starts level 2.
        G2Menu.choose(emu, 151);
        until(() -> GameCanvas.gameScreen != null && g().started, "level 2");
        assertEquals(2, GameScreen.levelId);
        assertEquals(4, enemies().length);
        assertEquals(60, g().tileMap.width);
    }

    @Test @Order(3)
    void level2EnemyType4() {
        until(() -> g().started && msg(), "level 2's start message");
        hold(FIRE, 200);
        until(() -> !msg(), "closed");
        Sprite e4 = enemies()[1], guard = enemies()[3];
        assertFalse(guard.active, "the start script sends the guard away");
        place(21, 9, 3);                                       // behind the type 4 enemy: kicks, no grab
        act(FIRE, () -> p().lastAnim == 17, "kick");
        until(() -> states()[1] == 4, "it fights");
        // At most 20 presses, 300 ms apart so each blow can land; the loop stops early once health
        // reaches 0.
        for (int n = 0; n < 20 && e4.health > 0; n++) {
            press(FIRE);
            MicroEmu.pause(300);
        }
        until(() -> states()[1] == 6, "type 4 dies");
    }

    @Test @Order(4)
    void questionAfterTheSecondLevel() {
        emu.key(35, 53, 54, 42, 35, 49, 49, 42);
        until(() -> GameCanvas.gameScreen == null && GameCanvas.activeMenu != null
                && GameCanvas.activeMenu.leftCommand != null && GameCanvas.activeMenu.leftCommand.command == 27, "the question");
        assertEquals(2, GameScreen.unlockedLevels);
    }

    @Test @Order(5)
    void quitWithConfirmation() {
        GameCanvas c = GameCanvas.instance;
        G2Menu.key(emu, SOFT_R);                               // "no": the level list
        G2Menu.menu(emu, c.levelMenu);
        G2Menu.choose(emu, 151);
        until(() -> GameCanvas.gameScreen != null && g().started && c.runState == 5, "level 2 again");
        emu.key(SOFT_L);
        G2Menu.menu(emu, c.pauseMenu);
        G2Menu.choose(emu, 5);                                 // quit asks first; "no" goes back
        G2Menu.key(emu, SOFT_R);
        G2Menu.menu(emu, c.pauseMenu);
        assertNotNull(GameCanvas.gameScreen);
        G2Menu.choose(emu, 5);
        G2Menu.key(emu, SOFT_L);                               // "yes": the main menu
        G2Menu.menu(emu, c.mainMenu);
        assertNull(GameCanvas.gameScreen);
    }

    @Test @Order(6)
    void noBowNoShot() {
        GameCanvas c = GameCanvas.instance;
        G2Menu.choose(emu, 7);                                 // options: reset progress, confirmed
        G2Menu.choose(emu, 22);
        G2Menu.key(emu, SOFT_L);
        G2Menu.menu(emu, c.mainMenu);
        emu.key(35, 50, 50, 42);                               // # 2 2 *: level 2 opens with a kit never stored
        G2Menu.choose(emu, 25);
        G2Menu.choose(emu, 151);
        until(() -> GameCanvas.gameScreen != null && g().started && msg(), "level 2's start message");
        hold(FIRE, 200);
        until(() -> !msg() && !(Boolean) f("inputLocked"), "the start script's end");
        // Slot 0 is the bow, but bowLevel -1 means the kit holds no bow.
        assertEquals(0, slot());
        assertEquals(-1, GameScreen.bowLevel);
        // With the cooldown over, a missing shot can only come from the missing bow.
        until(() -> (Integer) f("rangedCooldown") == 0, "the shot's cooldown over");
        boolean shot = false;
        // Four presses, each watched for about 240 ms for animation 16, the bow shot.
        for (int n = 0; n < 4; n++) {
            press(FIRE);
            for (int t = 0; t < 12; t++, MicroEmu.pause(20)) shot |= p().currentAnim == 16 || p().lastAnim == 16;
        }
        assertFalse(shot, "no bow, no shot");
    }
}
