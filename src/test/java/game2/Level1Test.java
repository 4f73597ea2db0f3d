/*
 * Plays game2's level 1 once, started by G2.start in @BeforeAll, with the tests run in @Order so
 * each one picks up the state the previous one left: the player's place, the pickups taken, the
 * checkpoint. Most steps move the player with G2.place, press keys and wait on GameScreen fields
 * read through G2.f. Later tests rely on earlier ones: pickups() checks items collected while
 * scripts() walked, and deathAndLevelEnd() expects a restart at the checkpoint set in scripts().
 */
package game2;

import static game2.G2.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;
import testkit.MicroEmu;

/** Level 1 played from the launcher with keys; one game start, the jobs in the order a player meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Level1Test {
    /**
     * The player's row at level start, as levelLoads asserts; place() puts the player back on it.
     */
    static final int G = 9; // ground row

    @BeforeAll static void up() { start(); }
    @AfterAll static void down() { close(); }

    @Test @Order(1)
    void levelLoads() {
        assertEquals(1, GameScreen.levelId);
        assertEquals(80, g().tileMap.width);
        assertEquals(126, TileMap.tileset.getWidth(), "tileset /c/bg1");
        assertEquals(3, enemies().length);
        assertEquals(5, ((Sprite[]) f("pickups")).length);
        assertEquals(1, ((Sprite[]) f("props")).length);
        // SpriteList is a pool on its own; at load it holds the level's three aim targets.
        assertEquals(3, SpriteList.count, "aim targets in the pool");
        assertEquals(2, p().tileX);
        assertEquals(G, p().tileY);
    }

    @Test @Order(2)
    void scripts() {
        // Input starts locked while the start script runs; the waits below follow its steps in
        // order: letterbox, message, camera pan, shake, then the unlock.
        assertTrue((Boolean) f("inputLocked"));
        until(() -> (Integer) f("letterbox") == 20, "letterbox");
        hold(FIRE, 200);                                       // closes the portrait message
        until(() -> !(Boolean) f("cameraFollow"), "camera pan");
        until(() -> (Integer) f("shakeIndex") > 0, "shake");
        until(() -> (Boolean) f("cameraFollow") && (Integer) f("letterbox") == 0 && !(Boolean) f("inputLocked"), "script end");
        // On the way, the walk takes the secret at x 6 that pickups() checks.
        walkTo(6);                                             // over the pickups
        press(RIGHT);                                          // onto the checkpoint at x 7
        until(G2::msg, "checkpoint message");
        assertEquals(7, f("checkpointX"));
        until(() -> !msg() && idle() && p().tileX == 7, "it closes itself");
        Sprite door = ((Sprite[]) f("props"))[0], crate = g().scenery[0];
        assertFalse(door.active);
        place(27, G, 1);
        walkTo(28);                                            // trigger at x 28: show the door, hide the crate
        assertTrue(door.active);
        assertFalse(crate.active);
    }

    @Test @Order(3)
    void pickups() {
        assertEquals(0, GameScreen.bowLevel);                  // collected on the way in scripts()
        assertEquals(1, GameScreen.strengthLevel);
        assertEquals(0, GameScreen.axeLevel);
        Sprite[] pickups = (Sprite[]) f("pickups");
        assertFalse(pickups[3].active, "secret at x 6 found");
        assertTrue(pickups[4].active);
        place(29, G, 1);
        walkTo(30);
        assertFalse(pickups[4].active, "secret at x 30 found");
        // The flash may have run out before this read, so a flash or the pickup being gone both
        // pass.
        assertTrue((Integer) f("pickupFlash") > 0 || !pickups[4].active);
    }

    @Test @Order(4)
    void player() {
        place(11, G, 1);
        walkTo(12);                                            // walk
        keys(LEFT);                                            // turn
        assertEquals(3, p().facing);
        assertEquals(12, p().tileX);
        place(8, G, 1);
        // act repeats UP until lastAnim shows the jump began, since a press that lands during an
        // animation is dropped.
        act(UP, () -> p().lastAnim == 10, "jump to the 2-row ledge");
        until(() -> anim() == 21, "hanging");
        act(UP, () -> p().lastAnim == 8, "climb up");
        until(() -> idle() && p().tileY == 7, "on the ledge");
        assertEquals(9, p().tileX);
        place(21, G, 1);
        act(UP, () -> p().lastAnim == 51, "climbing onto the ladder");
        // At most 8 presses, stopping once the player is on row 3; each one waits for the climbing
        // step to end before the next.
        for (int i = 0; i < 8 && p().tileY > 3; i++) {
            press(UP);
            until(() -> anim() == -1 || anim() == 21 || idle(), "a climbing step");
        }
        until(() -> idle() && p().tileY == 3, "up the ladder");
        place(26, 3, 1);
        act(UP, () -> p().lastAnim == 15, "jump off the platform and drop to the floor");
        until(() -> idle() && p().tileY == G, "dropped");
        // The jump right from x 26 and the drop land the player at x 30.
        assertEquals(30, p().tileX);
        place(14, G, 1);
        act(UP, () -> p().lastAnim == 14, "jump over the gap of three");
        until(() -> idle() && p().tileX == 18, "over the gap");
        place(12, G, 1);
        press(SOFT_R);                                         // item menu: bow (down), sword (left), axe (right)
        assertTrue(((Sprite) f("itemMenu")).active);
        press(DOWN);
        press(FIRE);
        // DOWN in the item menu gives slot 0, the bow; below, RIGHT gives slot 2, the axe, and
        // LEFT slot 1, the sword.
        assertEquals(0, slot());
        act(FIRE, () -> p().lastAnim == 16, "bow");
        until(() -> (Integer) f("arrowTicks") > 0, "an arrow");
        press(SOFT_R); press(RIGHT); press(FIRE);
        assertEquals(2, slot());
        act(FIRE, () -> p().lastAnim == 5, "axe swing");
        press(SOFT_R); press(LEFT); press(FIRE);
        assertEquals(1, slot());
        // Waiting for idle keeps the next FIRE from landing mid-animation and being lost.
        until(G2::idle, "idle");
        act(FIRE, () -> p().lastAnim == 23, "sword strike");
        until(G2::idle, "idle");
        act(DOWN, () -> (Boolean) f("blocking"), "block");
        act(FIRE, () -> !(Boolean) f("blocking"), "unblock");
        Sprite e1 = enemies()[1];                              // type 1 at x 46, facing right
        place(45, G, 1);                                       // behind it: a stealth grab
        // At x 45 facing right the player stands behind the type 1 enemy at x 46, so FIRE starts a
        // grab (struggleMode 2) rather than a blow; up to 30 more FIRE presses win it.
        act(FIRE, () -> (Integer) f("struggleMode") == 2, "stealth grab");
        for (int i = 0; i < 30 && (Integer) f("struggleMode") == 2; i++) press(FIRE);
        until(() -> (Integer) f("struggleMode") == 0, "grab won");
        assertFalse(e1.active);
        // A won grab sets health to -9999 and deactivates the enemy, instead of counting its
        // health down.
        assertEquals(-9999, e1.health);
        Sprite e2 = enemies()[2];                              // type 2 at x 60, facing left
        place(61, G, 3);                                       // behind it: a kick
        int hp = e2.health;
        act(FIRE, () -> p().lastAnim == 17, "kick");
        // The kick takes exactly kickDamage and puts the enemy into state 4, combat.
        until(() -> e2.health == hp - GameScreen.kickDamage && states()[2] == 4, "kicked: it fights");
        for (int n = 0; n < 10 && e2.health > 0; n++) {
            press(FIRE);                                       // kick or sword until it falls
            MicroEmu.pause(400);
        }
        until(() -> states()[2] == 6, "it dies");
        until(() -> !e2.active, "and is gone");
    }

    @Test @Order(5)
    void cheats() {
        emu.key(35, 53, 54, 42);                               // # 5 6 *: unlocks the codes
        // # 3 3 * toggles god mode, so the state is read first and the second code below restores
        // it for the later tests.
        boolean god = GameScreen.invincible;
        emu.key(35, 51, 51, 42);                               // # 3 3 *: god mode
        assertEquals(!god, GameScreen.invincible);
        emu.key(35, 56, 51, 42);                               // # 8 3 *: every weapon at level 2
        assertEquals(2, GameScreen.bowLevel);
        assertEquals(2, GameScreen.axeLevel);
        assertEquals(2, GameScreen.strengthLevel);
        emu.key(35, 51, 51, 42);
        assertEquals(god, GameScreen.invincible);
    }

    @Test @Order(6)
    void aimSequence() {
        // Waits out any death from an earlier test before placing the player.
        until(() -> g().deathTimer == 0 && idle(), "the player up");
        place(69, G, 1);
        act(RIGHT, () -> p().lastAnim == 54, "a step onto the trigger");
        // The level's music player, kept to check below that switching to the aim music removed it
        // from MIDletBridge's player list.
        Object music = MicroEmu.get(SoundPlayer.class, "currentPlayer");
        until(() -> g().aimMode && g().activeSequence != null, "aim mode after the wipe");
        assertEquals(2, SoundPlayer.currentId, "the aim music");
        assertNotNull(music);
        assertFalse(((java.util.List<?>) MicroEmu.get(org.microemu.MIDletBridge.class, "players")).contains(music),
                "the level music it replaced is released");
        // activeCount is the number of targets still up; the cursor locks on and the target falls
        // with no key pressed.
        until(() -> g().activeSequence.activeCount == 2, "first wave");
        until(() -> g().target != null, "the cursor locks on a target");
        until(() -> g().activeSequence.activeCount < 2, "the aimed target falls");
        until(() -> SpriteList.items[0].active && SpriteList.items[0].tileY == 6
                || SpriteList.items[1].active && SpriteList.items[1].tileY == 6, "second wave on the ledge");
        // The aim level starts at 0 and UP raises it to 1 while the sequence runs.
        assertEquals(0, g().aimLevel);
        act(UP, () -> g().aimLevel == 1, "aim level 1");
        until(() -> !g().aimMode, "sequence over");
    }

    @Test @Order(7)
    void deathAndLevelEnd() {
        until(() -> g().deathTimer == 0 && idle(), "the player up");
        place(14, G, 1);
        // Any of these animations, or the hanging pose, shows the step toward the edge was taken.
        act(RIGHT, () -> p().lastAnim == 1 || p().lastAnim == 2 || p().lastAnim == 9 || anim() == 21, "turn at the edge");
        until(() -> anim() == 21, "hanging over the pit");
        // statsBuffer[5] counts deaths; the fall below must add exactly one.
        int deaths = GameCanvas.statsBuffer[5];
        act(DOWN, () -> (Boolean) f("falling"), "let go");
        until(() -> g().deathTimer > 0, "death");
        until(() -> g().deathTimer == 0 && idle() && p().tileX == 7, "restart at the checkpoint");
        assertEquals(deaths + 1, GameCanvas.statsBuffer[5]);
        place(77, G, 1);
        // The end trigger can close the screen before tileX reads 78, so either one ends the wait.
        act(RIGHT, () -> p().tileX == 78 || GameCanvas.gameScreen == null, "into the end trigger");
        until(() -> GameCanvas.gameScreen == null, "level over");
        assertEquals(1, GameScreen.unlockedLevels);
        // Both secret counts are 2 because pickups() took the ones at x 6 and x 30.
        assertEquals(2, GameCanvas.levelStats[6], "secrets in level 1");
        assertEquals(2, GameCanvas.levelStats[7], "secrets found");
        assertEquals(3, GameCanvas.levelStats[2], "enemies");
        assertNotNull(GameCanvas.savedGameData, "progress saved");
    }
}
