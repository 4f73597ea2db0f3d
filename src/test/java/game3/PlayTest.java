/*
 * Walks the Play menus with the G3 helpers, comparing each form's item labels. It then starts the
 * only unlocked Beginner level and checks the board screen that opens.
 */
package game3;

import static game3.G3.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Mode and game-type menus, level sets and lists; a chosen level hands over to the board screen. */
class PlayTest {
    @Test
    void menusLeadToTheBoardScreen() {
        try (MicroEmu emu = toMainMenu()) {
            select(emu, "Play");
            assertEquals("Level select|Checkers|Reversi|Four in a row", labels(form()));
            select(emu, "Four in a row");
            assertEquals("Four in a row", form().titleTable[form().titleId]);
            assertEquals("Single game|Single with items|Tournament|Versus|Versus with items|Challenge|Challenge with items", labels(form()));
            select(emu, "Tournament");
            assertEquals("Round 1|Round 2", labels(form()), "group 1's row");
            // Two right soft keys go back past the round list and the game-type list to the Play
            // menu.
            key(emu, SOFT_R, SOFT_R);

            select(emu, "Level select");
            assertEquals("Beginner|Advanced|Expert", labels(form()));
            select(emu, "Advanced");
            // A locked set shows a text form in place of its level list.
            assertEquals("Finish the Beginner levels|first.", labels(form()), "locked");
            key(emu, SOFT_R);
            select(emu, "Beginner");
            assertEquals("Beginner 1", labels(form()), "one level unlocked");
            key(emu, FIRE);
            emu.await(() -> stage() == 3, "the board screen");
            assertEquals(12, GameScreen.level);
            assertTrue(FlowController.screen instanceof MainMenu);
            assertNotNull(G3.field(FlowController.screen, "subMenu"), "level loaded into a board");
            // playerKinds pairs the profile's player (1) with the computer (3).
            assertArrayEquals(new byte[] {1, 3}, MainMenu.playerKinds, "slot player against the CPU");
        }
    }
}
