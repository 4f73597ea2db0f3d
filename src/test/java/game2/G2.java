package game2;

import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import testkit.MicroEmu;

/** Test helpers: game2 started from the launcher (slot 2), keys, and waits on the game's own state. */
final class G2 {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_L = -6, SOFT_R = -7;
    static MicroEmu emu;

    /** Launcher -> game2 -> first language, sound, Play -> level 1 running, intro message closed. */
    static GameScreen play() {
        start();
        hold(FIRE, 200);
        until(() -> !msg() && !(Boolean) f("inputLocked"), "the start script's end");
        return g();
    }

    /** Launcher -> game2 -> Play: level 1 up to its start message. */
    static void start() {
        emu = new MicroEmu();
        emu.launchGame("src/main/jad/jukebox.jad", 2);
        until(() -> GameCanvas.instance != null && GameCanvas.activeMenu != null && GameCanvas.instance.runState == 3, "game2's menus");
        while (GameCanvas.gameScreen == null) { emu.key(FIRE); MicroEmu.pause(300); }
        until(() -> g().started && msg(), "the level's start message");
    }

    /** A field of the running GameScreen, private or not. */
    static Object f(String name) { return MicroEmu.get(g(), name); }
    static Sprite[] enemies() { return (Sprite[]) f("enemies"); }
    static int[] states() { return (int[]) f("enemyStates"); }
    static int slot() { return (Integer) MicroEmu.get(GameScreen.class, "weaponSlot"); }

    static GameScreen g() { return GameCanvas.gameScreen; }
    static Sprite p() { return GameScreen.player; }
    static boolean msg() { return MicroEmu.get(g(), "messageLines") != null; }
    static int anim() { return p().currentAnim; }
    static boolean idle() { return anim() == 0 || anim() == 53; }

    static void until(BooleanSupplier c, String what) { emu.await(c, what); }

    /** Moves the player to a tile (standing, idle), as a level start would. */
    static void place(int x, int y, int facing) {
        Sprite p = p();
        p.facing = facing;
        p.posX = TileMap.tileCenterPixel(x);
        p.posY = TileMap.tileToPixel(y);
        p.tileX = x;
        p.tileY = y;
        MicroEmu.pause(150);
        until(G2::idle, "the player standing");
    }

    /** Presses keys one by one, each once the player stands idle again. */
    static void keys(int... codes) {
        for (int c : codes) {
            int f0 = GameScreen.frameCount;
            press(c);
            until(() -> { if (msg()) hold(FIRE, 200); return GameScreen.frameCount > f0 + 2 && idle(); }, "the player idle after key " + c);
        }
    }

    /** A short key press (80 ms, about a game tick). */
    static void press(int code) { hold(code, 80); }

    static void hold(int code, int ms) {
        DisplayAccess d = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        d.keyPressed(code);
        MicroEmu.pause(ms);
        d.keyReleased(code);
        emu.flush();
    }

    /** Presses key until what it starts shows (a press that lands mid-animation is not seen). */
    static void act(int key, BooleanSupplier started, String what) {
        for (int i = 0; i < 8; i++) {
            press(key);
            long end = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < end) {
                if (started.getAsBoolean()) return;
                MicroEmu.pause(20);
            }
        }
        throw new AssertionError("no " + what);
    }

    /** Walks tile by tile to column x; a key that lands mid-animation is pressed again. */
    static void walkTo(int x) {
        long end = System.currentTimeMillis() + 20000;
        while (p().tileX != x) {
            if (System.currentTimeMillis() > end) throw new AssertionError("could not walk to " + x + ", at " + p().tileX);
            keys(x > p().tileX ? RIGHT : LEFT);
            MicroEmu.pause(100);
        }
    }

    static void close() {
        if (emu != null) emu.close();
    }
}
