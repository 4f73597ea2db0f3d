package game2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/**
 * Demo mode plays the first two levels, then shows the buy message and opens its link.
 * The shipped /c/lang has no "demo" key; all that key does is set GameCanvas.isDemo, so the test
 * sets it before the start (a test copy of /c/lang would shadow the real one for every test).
 */
class DemoTest {

    static void cheat(MicroEmu emu, String code) {
        for (char c : ("#" + code).toCharArray()) {
            emu.key(c);
        }
    }

    @Test
    void demoShowsDemoInAboutAndAfterTheSecondLevelTheBuyMessageAndLink() {
        GameCanvas.isDemo = true;
        try (MicroEmu emu = new MicroEmu()) {
            GameCanvas canvas = G2Menu.toMainMenu(emu, 0, false);
            G2Menu.choose(emu, 14);
            assertEquals("DEMO", ((MenuItem) GameCanvas.activeMenu.items.elementAt(0)).content);
            G2Menu.key(emu, -7);
            G2Menu.menu(emu, canvas.mainMenu);

            cheat(emu, "56*");
            cheat(emu, "22*");                                   // opens the level list up to level 2
            G2Menu.choose(emu, 25);
            G2Menu.choose(emu, 151);
            emu.await(() -> canvas.runState == 5, "level 2 runs");
            cheat(emu, "11*");                                   // ends the level
            emu.await(() -> GameCanvas.gameScreen == null && GameCanvas.activeMenu != null
                    && canvas.demoUrlItem != null && GameCanvas.activeMenu.leftCommand == canvas.demoUrlItem, "the buy message");
            String line = (String) ((MenuItem) GameCanvas.activeMenu.items.elementAt(0)).content;
            assertTrue(GameCanvas.demoMessage.startsWith(line), line + " / " + GameCanvas.demoMessage);
            emu.key(-6);
            emu.await(() -> emu.destroyed, "the program ends after the request");
            assertEquals(java.util.List.of("http://localhost/g2/buy"), emu.platformRequests);
        }
    }
}
