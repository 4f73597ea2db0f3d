package game2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Exit asks first; No goes back, Yes saves and ends the program. */
class ExitTest {

    @Test
    void exitAsksThenSavesAndEnds() {
        try (MicroEmu emu = new MicroEmu()) {
            GameCanvas canvas = G2Menu.toMainMenu(emu, 0, false);
            G2Menu.choose(emu, 4);
            assertNotSame(canvas.mainMenu, GameCanvas.activeMenu, "the exit question");
            G2Menu.key(emu, -7);
            G2Menu.menu(emu, canvas.mainMenu);

            GameCanvas.settings = 0x13;                       // sound level 3, vibration on: saved on exit
            G2Menu.choose(emu, 4);
            emu.key(-6);
            emu.await(() -> emu.destroyed, "the program ends");
            assertEquals(-1, canvas.runState);
            GameCanvas.settings = 0;
            canvas.readSave();
            assertEquals(0x13, GameCanvas.settings, "saved before the end");
        }
    }
}
