/*
 * Plays the checkers challenge position through the Play helper and reads the board's private
 * cursor and cells by reflection. The capture is compulsory: the cursor starts on the only man
 * that can take, and the man on 24 cannot be picked. The man on 16 jumps over 13 and then over 6,
 * is crowned on 2, and leaves the computer's man on 20 without a move, so the player wins.
 */
package game3;

import static org.junit.jupiter.api.Assertions.*;
import static testkit.MicroEmu.get;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Checkers against the computer (the checkers challenge, a set position), with keys. */
class CheckersGameTest {
    /**
     * A new Play for each test, closed after it.
     */
    final Play play = new Play();

    @AfterEach
    void close() {
        play.close();
    }

    static int[] cells() {
        return (int[]) get(Play.board(), "cellStates");
    }

    static int cursor() {
        // Square number from the cursor: row times 4 plus column halved. For example, row 4 with
        // column 0 or 1 gives 16.
        return ((Integer) get(Play.board(), "cursorRow") << 2) + ((Integer) get(Play.board(), "cursorCol") >> 1);
    }

    @Test
    void theCaptureIsCompulsoryTakesTwoCrownsAndLeavesTheComputerWithoutAMove() {
        play.start().game("Checkers", "Challenge");
        assertEquals(1, Play.state());
        assertEquals(16, cursor(), "the only man that can take");
        play.key(Play.DOWN);                     // the man on 24 could step, but must not
        assertEquals(24, cursor());
        play.key(Play.FIRE);
        assertEquals(1, Play.state(), "it cannot be picked");
        play.key(Play.UP);
        assertEquals(16, cursor());
        play.key(Play.FIRE);
        play.jumpTo(3, 2);                            // over 13 to 9
        play.await(() -> Play.state() == 7, "the jump goes on");
        assertEquals(0, cells()[13]);
        play.jumpTo(5, 0);                            // over 6 to 2, the far row
        play.gameOver();
        assertEquals(0, cells()[6]);
        assertEquals(3, cells()[2], "crowned");
        assertEquals(4, cells()[20], "the computer's blocked man");
        assertTrue(MainMenu.playerWon, "the player won");
    }
}
