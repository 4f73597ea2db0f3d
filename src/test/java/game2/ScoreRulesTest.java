/*
 * Checks GameCanvas.computeScore and computeStatsTotals on hand-built 9-byte level records joined
 * by records(). computeStatsTotals fills shownStats and currentScore. It recomputes only when the
 * index or the length of the stats differs from the last call, and setting lastStatsIndex = 0
 * forces the first computation.
 */
package game2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The score and stats totals the stats pages and the community link rest on. */
class ScoreRulesTest {

    /**
     * Concatenates 9-byte level records in order, so level i starts at byte i * 9.
     */
    static byte[] records(byte[]... levels) {
        byte[] all = new byte[levels.length * 9];
        for (int i = 0; i < levels.length; i++) System.arraycopy(levels[i], 0, all, i * 9, 9);
        return all;
    }

    @Test
    void scoreComesFromTimeKillsDeathsSecretsWithABonusForFewKills() {
        byte[] stats = records(new byte[] {0, 120, 9, 6, 0, 1, 3, 2, 0},     // 3000 + 900 + 1000 + 0 + 1000
                new byte[] {0, 120, 9, 2, 0, 1, 3, 2, 0},                    // kills below a third: + 190 * 9
                new byte[] {1, 0, 9, 6, 0, 1, 3, 2, 0},                      // time 256: b0 counts 8 bits up
                new byte[] {0, 0, 9, 6, 0, 1, 3, 2, 0});                     // no time: no score
        assertEquals(5900, GameCanvas.computeScore(stats, (byte) 0));
        // Record 1 differs from record 0 only in byte 3. Its 2 instead of 6 drops 900 to 300, and
        // being below a third of 9 it adds 190 * 9 = 1710.
        assertEquals(3000 + 300 + 1000 + 1710 + 1000, GameCanvas.computeScore(stats, (byte) 1));
        // Record 2 has time 256, which gives 1406. Bytes 2 to 8 match record 0, so the other parts
        // stay 900, 1000 and 1000.
        assertEquals(1406 + 900 + 1000 + 1000, GameCanvas.computeScore(stats, (byte) 2));
        assertEquals(0, GameCanvas.computeScore(stats, (byte) 3));
    }

    @Test
    void totalsOrTheAchievementsSumSecretsAndScoresAndRecomputeOnlyOnChange() {
        // The expected totals: achievement bytes 0x01 | 0x06 = 0x07, byte 7 gives 2 + 3 = 5 and
        // byte 6 gives 3 + 4 = 7. The scores are 5900 + 6800.
        byte[] stats = records(new byte[] {0, 120, 9, 6, 0, 1, 3, 2, 0x01}, new byte[] {0, 60, 4, 1, 0, 0, 4, 3, 0x06});
        GameCanvas.lastStatsIndex = 0;
        GameCanvas.computeStatsTotals(stats, (byte) 99);
        assertArrayEquals(new byte[] {0x07, 5, 7}, new byte[] {GameCanvas.shownStats[8], GameCanvas.shownStats[7], GameCanvas.shownStats[6]});
        assertEquals(5900 + 6800, GameCanvas.currentScore);

        stats[8] = 0x1F;                                     // same index and length: the shown totals stay
        GameCanvas.computeStatsTotals(stats, (byte) 99);
        assertEquals(0x07, GameCanvas.shownStats[8]);
        GameCanvas.computeStatsTotals(records(new byte[] {0, 120, 9, 6, 0, 1, 3, 2, 0x1F}), (byte) 99);
        assertEquals(0x3F, GameCanvas.shownStats[8], "all five lights the sixth");
    }
}
