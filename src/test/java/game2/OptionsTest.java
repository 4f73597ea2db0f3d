/*
 * Walks the options menu in one emulator session. Key cheats open level 2 and end it, and
 * declining the question that follows leads back through the level list to the main menu with two
 * levels unlocked. The test then checks that the options menu lists commands 8, 9, 10, 22 and 12,
 * and checks each option's effect on the settings read through getSetting and on the music. Reset
 * progress takes effect only once its confirmation is accepted with -6.
 */
package game2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Sound level, vibration, language, aim option and reset progress in the options menu. */
class OptionsTest {

    @Test
    void optionsCycleSoundVibrationAimAndLanguageAndResetProgressAfterConfirming() {
        try (MicroEmu emu = new MicroEmu()) {
            GameCanvas canvas = G2Menu.toMainMenu(emu, 0, true);
            for (char c : "#56*#22*".toCharArray()) {
                emu.key(c);                                      // cheats: the level list opens up to level 2
            }
            G2Menu.choose(emu, 25);
            // Command 151 on the level list opened by 25 starts level 2; runState 5 marks the
            // level as running.
            G2Menu.choose(emu, 151);
            emu.await(() -> canvas.runState == 5, "level 2 runs");
            for (char c : "#11*".toCharArray()) {
                emu.key(c);                                      // cheat: the level ends
            }
            // The question is recognised by its right command being 28.
            emu.await(() -> GameCanvas.activeMenu != null && GameCanvas.activeMenu.rightCommand != null
                    && GameCanvas.activeMenu.rightCommand.command == 28, "the aim question after level 2");
            G2Menu.key(emu, -7);                                 // no: the level list
            G2Menu.menu(emu, canvas.levelMenu);
            G2Menu.key(emu, -7);
            G2Menu.menu(emu, canvas.mainMenu);
            // Two unlocked levels here give the reset at the end something to clear.
            assertEquals(2, GameScreen.unlockedLevels);
            G2Menu.choose(emu, 7);
            MenuView options = GameCanvas.activeMenu;
            assertArrayEquals(new int[] {8, 9, 10, 22, 12}, G2Menu.commands(options));

            // After choosing 8, setting 3 reads 3. Each fire press steps it: 3 to 0 stops the
            // music (currentId -1), and 0 to 1 plays track 0 again.
            G2Menu.choose(emu, 8);
            assertEquals(3, GameCanvas.getSetting(3));
            G2Menu.key(emu, -5);
            assertEquals(0, GameCanvas.getSetting(3));
            assertEquals(-1, SoundPlayer.currentId, "sound off stops the music");
            G2Menu.key(emu, -5);
            assertEquals(1, GameCanvas.getSetting(3));
            assertEquals(0, SoundPlayer.currentId, "music plays again");

            // Choosing 9 sets setting 4 to 0, 12 sets setting 8 to 1, and 10 switches the language
            // to 1, which the low two bits of settings also hold.
            G2Menu.choose(emu, 9);
            assertEquals(0, GameCanvas.getSetting(4));
            G2Menu.choose(emu, 12);
            assertEquals(1, GameCanvas.getSetting(8));
            G2Menu.choose(emu, 10);
            assertEquals(1, GameCanvas.language);
            assertEquals(1, GameCanvas.settings & 3);

            // Reset progress first opens a confirmation menu; -6 accepts it and returns to the
            // main menu with unlockedLevels at 0.
            G2Menu.choose(emu, 22);
            assertNotSame(options, GameCanvas.activeMenu, "confirmation");
            G2Menu.key(emu, -6);
            G2Menu.menu(emu, canvas.mainMenu);
            assertEquals(0, GameScreen.unlockedLevels);
        }
    }
}
