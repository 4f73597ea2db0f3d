/*
 * Starts the demo JAD and checks that the level list and Reversi's tournament and versus entries
 * each open the demo message instead of a game. Each message's left soft key follows the buy link
 * back to the main menu.
 */
package game3;

import static game3.G3.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** With DemoMode ON the level lists, versus and tournament games stay blocked behind the demo message. */
class DemoTest {
    @Test
    void demoBlocksLevelsAndVersus() {
        try (MicroEmu emu = start("src/test/jad/game3-demo.jad")) {
            // FIRE takes the first language and SOFT_R answers the sound prompt with No.
            key(emu, FIRE, SOFT_R);
            assertTrue(FlowController.demoMode);
            select(emu, "About");
            assertTrue(labels(form()).startsWith("DEMO|"), labels(form()));
            key(emu, SOFT_R);

            select(emu, "Play");
            select(emu, "Level select");
            assertTrue(labels(form()).startsWith("This is the demo."), labels(form()));
            key(emu, SOFT_R);
            select(emu, "Reversi");
            for (String blocked : new String[] {"Tournament", "Versus"}) {
                select(emu, blocked);
                assertTrue(labels(form()).startsWith("This is the demo."), blocked + ": " + labels(form()));
                // Leaving for the main menu is why the loop goes to Play and Reversi again before
                // the next entry.
                key(emu, SOFT_L);  // the buy link
                assertEquals("Main menu", form().titleTable[form().titleId]);
                select(emu, "Play");
                select(emu, "Reversi");
            }
            // One buy request for each of the two blocked entries, in order.
            assertEquals(java.util.List.of("http://127.0.0.1/buy", "http://127.0.0.1/buy"), emu.platformRequests);
            // Stage 2 is the menus; the board screen would be stage 3.
            assertEquals(2, stage(), "no game started");
        }
    }
}
