/*
 * Walks the first start: both splash images, the loading bar and the language panel, then the
 * sound prompt answered No. It then follows the two link entries, cancels the exit prompt once and
 * confirms it the second time.
 */
package game3;

import static game3.G3.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Jobs 1 and 2: splash and loading (licence check off in this JAD), language panel, sound prompt, main menu with its links, exit with confirmation. */
class FirstStartTest {
    @Test
    void languageSoundPromptAndMainMenu() {
        try (MicroEmu emu = start(JAD)) {
            assertEquals(2, (Integer) field(game(), "splashStage"), "both splash images were shown");
            assertTrue((Integer) field(GameMenuScreen.class, "loadTicks") > 5, "the loading bar advanced");
            assertEquals("en|us", labels(form()), "language panel");
            // Codes as loading leaves them when a third listed language has no message file.
            String[] codes = FlowController.languageCodes;
            FlowController.languageCodes = new String[] {"en", "us", null};
            assertEquals("en|us", labels(game().createLanguagePanel()), "only the languages with a message file");
            FlowController.languageCodes = codes;
            // DOWN then FIRE picks the second language, us.
            key(emu, DOWN, FIRE);
            assertEquals("us", FlowController.languageCodes[FlowController.languageIndex]);
            assertEquals("Enable sound?", labels(form()));
            key(emu, SOFT_R);
            assertEquals(0, FlowController.getSetting(1), "sound stays off");
            assertEquals("Play|Get more Games|Partner|Profiles|Options|High scores|Help|About|Exit", labels(form()));

            select(emu, "Get more Games");
            // On each link page the left soft key sends the request, which platformRequests
            // records in order.
            key(emu, SOFT_L);
            select(emu, "Partner");
            key(emu, SOFT_L);
            assertEquals(java.util.List.of("http://127.0.0.1/games", "http://127.0.0.1/partner"), emu.platformRequests);

            select(emu, "Exit");
            assertEquals("Exit the game?", labels(form()));
            // The right soft key turns down the exit, so the menu stays open.
            key(emu, SOFT_R);
            assertEquals("Main menu", form().titleTable[form().titleId]);
            select(emu, "Exit");
            // A plain key press rather than G3.key, whose wait for a menu tick could not end once
            // the program has stopped.
            emu.key(SOFT_L);
            emu.await(() -> emu.destroyed, "the program ends");
        }
    }
}
