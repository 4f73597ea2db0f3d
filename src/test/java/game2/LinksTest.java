/*
 * Drives the main menu through the emulator and checks the platform requests that the More games
 * (18) and Community (32) entries make. The first test declines the More games question with -7
 * and returns to the main menu. It then accepts the Community question with -6 and parses the one
 * request it makes. The second test accepts More games at once and expects only the portal
 * address.
 */
package game2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** More games and Community, from the JAD's links; opening one saves and ends the program. */
class LinksTest {

    @Test
    void moreGamesAsksThenCommunityOpensTheSignedScoreLink() {
        try (MicroEmu emu = new MicroEmu()) {
            GameCanvas canvas = G2Menu.toMainMenu(emu, 0, false);
            G2Menu.choose(emu, 18);
            assertNotSame(canvas.mainMenu, GameCanvas.activeMenu, "the portal question");
            G2Menu.key(emu, -7);
            G2Menu.menu(emu, canvas.mainMenu);

            G2Menu.choose(emu, 32);
            assertNotSame(canvas.mainMenu, GameCanvas.activeMenu, "the community question");
            emu.key(-6);
            emu.await(() -> emu.destroyed, "the program ends after the request");
            assertEquals(1, emu.platformRequests.size());
            // The q parameter is 32 hex digits. The s parameter is a two-digit check byte followed
            // by a hex value of any length.
            Matcher m = Pattern.compile("http://localhost/g2/community\\?GID=3&q=([0-9a-f]{32})&l=en&s=([0-9a-f]{2})([0-9a-f]+)")
                    .matcher(emu.platformRequests.get(0));
            assertTrue(m.matches(), emu.platformRequests.get(0));
            // %016x pads the 64-bit install time to 16 digits and each int to 8. A negative int
            // such as token -5 prints as its two's-complement hex, fffffffb.
            assertEquals(String.format("%016x%08x%08x", RequestSigner.installTime, RequestSigner.sessionId, RequestSigner.token),
                    m.group(1));
            int value = (int) Long.parseLong(m.group(3), 16);
            // The value's four bytes plus the check byte must sum to a multiple of 256. For
            // example, value 0x0102 gives 1 + 2 = 3, so a check byte of 0xfd makes 256.
            int sum = (value & 255) + (value >> 8 & 255) + (value >> 16 & 255) + (value >>> 24) + Integer.parseInt(m.group(2), 16);
            assertEquals(0, sum & 255, "checksum");
        }
    }

    @Test
    void moreGamesOpensThePortal() {
        try (MicroEmu emu = new MicroEmu()) {
            G2Menu.toMainMenu(emu, 0, false);
            G2Menu.choose(emu, 18);
            emu.key(-6);
            emu.await(() -> emu.destroyed, "the program ends after the request");
            assertEquals(java.util.List.of("http://localhost/g2/moregames"), emu.platformRequests);
        }
    }
}
