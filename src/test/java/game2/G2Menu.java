package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import testkit.MicroEmu;

/** Drives game2's menus with keys, as the launcher starts it from slot 2. */
final class G2Menu {

    static final String JAD = "src/main/jad/jukebox.jad";

    /** Starts game2 and waits for its first menu after the splashes. */
    static GameCanvas launch(MicroEmu emu, String... args) {
        GameCanvas old = GameCanvas.instance;                // left by an earlier start in this JVM
        if (GameCanvas.thread != null) {
            try {
                GameCanvas.thread.join(5000);                // its loop ends with notifyDestroyed
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        emu.launchGame(JAD, 2, args);
        emu.await(() -> GameCanvas.instance != old && GameCanvas.instance.runState == 3, "game2's first menu");
        return GameCanvas.instance;
    }

    /** Starts game2, picks language `lang` (0 en, 1 us) if asked and answers the sound prompt. */
    static GameCanvas toMainMenu(MicroEmu emu, int lang, boolean sound, String... args) {
        GameCanvas canvas = launch(emu, args);
        if (GameCanvas.activeMenu == canvas.languageMenu) {
            choose(emu, 50 + lang);
        }
        menu(emu, canvas.soundPromptMenu);
        key(emu, sound ? -6 : -7);
        menu(emu, canvas.mainMenu);
        return canvas;
    }

    /** Sends one key and waits until the game loop took it and the menu stands still. */
    static void key(MicroEmu emu, int code) {
        emu.key(code);
        emu.await(() -> GameCanvas.instance.pendingKey == 0, "key " + code + " taken");
        MicroEmu.pause(150);                     // the game loop handles it within one 70 ms frame
        emu.await(() -> still(GameCanvas.activeMenu), "menu still");
    }

    static boolean still(MenuView m) {
        return m == null || !m.slideMode || m.slidingOutItem == null && !m.animating;
    }

    /** Waits until `menu` is the active one. */
    static MenuView menu(MicroEmu emu, MenuView menu) {
        emu.await(() -> GameCanvas.activeMenu == menu && still(menu), "menu " + menu);
        return menu;
    }

    /** Moves the focus of the active menu to the item with this command, then presses fire. */
    static void choose(MicroEmu emu, int command) {
        MenuView m = GameCanvas.activeMenu;
        for (int i = 0; i < m.items.size() && m.focusedItem.command != command; i++) {
            key(emu, m.slideMode ? -4 : -2);
        }
        assertEquals(command, m.focusedItem.command);
        key(emu, -5);
        if (m.slideMode && m.focusedItem.emphasized) {       // activated once the frame has closed
            emu.await(() -> GameCanvas.activeMenu != m && still(GameCanvas.activeMenu), "the next menu");
        }
    }

    /** The commands of a menu's items, in order. */
    static int[] commands(MenuView m) {
        int[] c = new int[m.items.size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = ((MenuItem) m.items.elementAt(i)).command;
        }
        return c;
    }
}
