/*
 * Checks the nine-entry high-score table: two finished single Reversi games change it, with the
 * second replacing the slot's own entry by its running total. Then the submit link is opened, and
 * the test checks its query and its check byte. It also checks that changing the app name's GID
 * changes the signature.
 */
package game3;

import static game3.G3.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Nine high scores, updated by finished games in descending order; the signed submit link. */
class HighScoresTest {
    /** Starts a single Reversi game from the game-type menu and ends it the way a board screen does. */
    static void winGame(MicroEmu emu, int points) {
        // Sets the statics a board screen leaves at the end of a game, then opens the result form
        // on the display thread through callSerially.
        select(emu, "Single game");
        emu.await(() -> stage() == 3, "the board screen");
        MainMenu.winnerName = GameMenuScreen.getCurrentSlotName();
        MainMenu.resultPoints[0] = points;
        Arrays.fill(MainMenu.resultLabels, "");
        emu.display().callSerially(() -> MainMenu.openAt(-1, -1));
        emu.await(() -> stage() == 2 && form() == field(game(), "resultForm"), "the result form");
        // Leaving the result form returns to the game-type menu, so the next winGame can select
        // again.
        key(emu, SOFT_L);
    }

    @Test
    void finishedGamesEnterTheTableAndTheSubmitLinkIsSigned() {
        try (MicroEmu emu = toMainMenu()) {
            select(emu, "High scores");
            assertEquals("1. ANN|2. BOB|3. CAT|4. DAN|5. EVE|6. FAY|7. GUS|8. HAL|9. IDA", labels(form()));
            assertNull(form().okItem, "nothing to submit yet");
            key(emu, SOFT_R);

            select(emu, "Play");
            select(emu, "Reversi");
            // 650 goes in between 700 and 600, and the lowest score falls off the end.
            winGame(emu, 650);
            assertEquals("[900, 800, 700, 650, 600, 500, 400, 300, 200]", Arrays.toString(G3.<int[]>field(game(), "highScores")));
            // The slot's entry grows from 650 to 750, so it moves above 700 without adding a
            // second row; EMPTY is the slot's name.
            winGame(emu, 100);  // the slot's total, 750, replaces its old entry
            assertEquals("[900, 800, 750, 700, 600, 500, 400, 300, 200]", Arrays.toString(G3.<int[]>field(game(), "highScores")));
            assertEquals("[ANN, BOB, EMPTY, CAT, DAN, EVE, FAY, GUS, HAL]", Arrays.toString(G3.<String[]>field(game(), "highScoreNames")));

            key(emu, SOFT_R, SOFT_R);
            select(emu, "High scores");
            assertEquals("1. ANN|2. BOB|3. EMPTY|4. CAT|5. DAN|6. EVE|7. FAY|8. GUS|9. HAL", labels(form()));
            key(emu, SOFT_L, SOFT_L);  // submit, then Go
            String url = emu.platformRequests.get(0);
            // The query is startTime in 16 hex digits, then randomBase and randomSeed in 8 each.
            String query = String.format("%016x%08x%08x", FlowController.startTime, FlowController.randomBase, FlowController.randomSeed);
            assertTrue(url.startsWith("http://127.0.0.1/scores?GID=3&q=" + query + "&l=en&s="), url);
            String sig = url.substring(url.indexOf("&s=") + 3);
            // The first two hex digits are a check byte; the rest is a 32-bit value whose four
            // bytes, added to it, give 0 mod 256. For bytes summing to 0x1F3 the check byte is
            // 0x0D, since 0xF3 + 0x0D = 0x100.
            int combined = (int) Long.parseLong(sig.substring(2), 16);
            int sum = Integer.parseInt(sig.substring(0, 2), 16);
            for (int i = 0; i < 4; i++) sum += combined >>> (8 * i) & 255;
            assertEquals(0, sum & 255, "check byte");
            // The link's GID is mixed into the signature: the same query with another GID signs differently.
            int score = G3.<Integer>field(GameMenuScreen.class, "pendingScore");
            assertEquals(url, UrlSigner.buildSignedQuery(score, "en"));
            UrlSigner.appName = UrlSigner.appName.replace("GID=3", "GID=4");
            String other = UrlSigner.buildSignedQuery(score, "en");
            assertNotEquals(sig, other.substring(other.indexOf("&s=") + 3), "the GID is signed");
        }
    }
}
