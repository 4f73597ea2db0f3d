/*
 * Runs two emulator sessions on one file-backed record store, named with System.nanoTime so each
 * run starts without a save. The first session turns vibration off, plays level 1, ends it with a
 * cheat and copies the level records. Between sessions the static fields that would otherwise
 * survive in this JVM are set to a new process's values. The second launch can therefore only get
 * its values back from the store: no language question, language 1, sound level 2, vibration 0,
 * one unlocked level and the same records.
 */
package game2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Settings, language, progress and level records are saved and restored on the next start. */
class SaveTest {

    @Test
    void settingsLanguageProgressAndRecordsComeBackOnTheNextStart() {
        String[] rms = {"--rms", "file", "--id", "g2save" + System.nanoTime()};
        byte[] records;
        try (MicroEmu emu = new MicroEmu()) {
            GameCanvas canvas = G2Menu.toMainMenu(emu, 1, true, rms);
            G2Menu.choose(emu, 7);
            G2Menu.choose(emu, 9);                               // vibration off
            G2Menu.key(emu, -7);                                 // back: saves the settings
            G2Menu.menu(emu, canvas.mainMenu);
            G2Menu.choose(emu, 25);                              // play level 1
            emu.await(() -> canvas.runState == 5, "level 1 runs");
            for (char c : "#56*#11*".toCharArray()) {
                emu.key(c);                                      // cheat: the level ends
            }
            emu.await(() -> GameCanvas.activeMenu == canvas.levelDoneMenu, "the level's result");
            assertEquals(1, GameScreen.unlockedLevels);
            records = GameCanvas.levelStats.clone();
            // Level 1's record must be non-zero in its first three bytes, so the comparison after
            // restart cannot pass on an empty record.
            assertNotEquals(0, records[0] | records[1] | records[2], "level 1's record");
        }
        // What a new process starts with:
        GameCanvas.settings = 4;
        GameCanvas.savedGameData = null;
        GameCanvas.levelStats = null;
        GameCanvas.statsMenu = null;
        GameCanvas.activeMenu = null;
        GameCanvas.gameScreen = null;
        GameScreen.unlockedLevels = 0;
        try (MicroEmu emu = new MicroEmu()) {
            GameCanvas canvas = G2Menu.launch(emu, rms);
            assertSame(canvas.soundPromptMenu, GameCanvas.activeMenu, "no language question");
            assertEquals(1, GameCanvas.language);
            assertEquals(2, GameCanvas.getSetting(3));
            assertEquals(0, GameCanvas.getSetting(4));
            assertEquals(1, GameScreen.unlockedLevels);
            assertArrayEquals(records, GameCanvas.levelStats);
        }
    }
}
