/*
 * Launches the game from its JAD and records each change of GameCanvas.state until it reaches 2,
 * expecting -3, -2, -1, 0, 2 from the first -3 on. It then picks language 51, checks the sound
 * prompt text, and accepts it with -6. The test expects sound level 2, menu music track 0 and the
 * main menu's eight commands.
 */
package game2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Splashes, loading bar, language picker, sound prompt, intro text and main menu. */
class StartTest {

    @Test
    void firstStartGoesThroughSplashesLanguageAndSoundPromptToTheMainMenu() {
        try (MicroEmu emu = new MicroEmu()) {
            emu.launchGame(G2Menu.JAD, 2);
            List<Integer> states = new ArrayList<>();
            emu.await(() -> {
                // A state is added only when it differs from the last one recorded, so each run of
                // equal polls counts once.
                if (states.isEmpty() || states.get(states.size() - 1) != GameCanvas.state) states.add(GameCanvas.state);
                return GameCanvas.state == 2;
            }, "splashes end");
            assertEquals(List.of(-3, -2, -1, 0, 2), states.subList(states.indexOf(-3), states.size()));
            GameCanvas canvas = GameCanvas.instance;
            assertTrue(GameCanvas.progressMax > 0 && GameCanvas.introLines.length > 0);

            emu.await(() -> GameCanvas.activeMenu != null, "first menu");
            G2Menu.menu(emu, canvas.languageMenu);
            assertArrayEquals(new int[] {50, 51}, G2Menu.commands(canvas.languageMenu));
            G2Menu.choose(emu, 51);
            G2Menu.menu(emu, canvas.soundPromptMenu);
            assertEquals(1, GameCanvas.language);
            assertEquals("Enable sound?", ((MenuItem) canvas.soundPromptMenu.items.elementAt(0)).content);

            G2Menu.key(emu, -6);
            G2Menu.menu(emu, canvas.mainMenu);
            assertEquals(2, GameCanvas.getSetting(3));
            assertEquals(0, SoundPlayer.currentId, "menu music plays");
            assertArrayEquals(new int[] {25, 20, 32, 18, 7, 13, 14, 4}, G2Menu.commands(canvas.mainMenu));
        }
    }
}
