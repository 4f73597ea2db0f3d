/*
 * After reaching the main menu, writes two level records into levelStats. It then opens the stats
 * page with command 20 and waits until totals are computed for index 99. The totals must equal
 * those ScoreRulesTest derives from the same records, after which -7 returns to the main menu.
 */
package game2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** The stats page totals the level records: achievements, secrets found, score. */
class StatsTest {

    @Test
    void statsShowTheTotalsOfTheLevelRecords() {
        try (MicroEmu emu = new MicroEmu()) {
            GameCanvas canvas = G2Menu.toMainMenu(emu, 0, false);
            byte[] first = {0, 120, 9, 6, 0, 1, 3, 2, 0x01};     // time 120, 9 enemies, 6 kills, 1 death, 2 of 3 secrets
            byte[] second = {0, 60, 4, 1, 0, 0, 4, 3, 0x06};
            System.arraycopy(first, 0, GameCanvas.levelStats, 0, 9);
            System.arraycopy(second, 0, GameCanvas.levelStats, 9, 9);

            G2Menu.choose(emu, 20);
            G2Menu.menu(emu, GameCanvas.statsMenu);
            emu.await(() -> GameCanvas.lastStatsIndex == 99, "totals computed by the stats page");
            assertEquals(0x07, GameCanvas.shownStats[8], "achievements of both levels");
            assertEquals(5, GameCanvas.shownStats[7], "secrets found");
            assertEquals(5900 + 6800, GameCanvas.currentScore);
            assertNotNull(emu.screen());

            G2Menu.key(emu, -7);
            G2Menu.menu(emu, canvas.mainMenu);
        }
    }
}
