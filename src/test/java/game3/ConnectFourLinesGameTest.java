/*
 * Plays the line-clearing Connect Four level through Play, writing the 8-by-7 board directly with
 * ConnectFourGameTest's setBoard and reading it back with cells. One drop completes a bottom-row
 * line, and the test checks that its pieces are removed, that the piece above falls into the gap
 * and that firstLines counts the line. A second board, with firstLines preset to 9, checks that
 * the tenth line ends the game with the player as winner.
 */
package game3;

import static org.junit.jupiter.api.Assertions.*;
import static testkit.MicroEmu.get;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Connect Four's line-clearing game (a level with board items), from the Play menu with keys. */
class ConnectFourLinesGameTest {
    static final int ME = -2, CPU = 1;
    final Play play = new Play();

    @AfterEach
    void close() {
        play.close();
    }

    static int[] cells() {
        return ConnectFourGameTest.cells();
    }

    @Test
    void aLineIsRemovedThePiecesAboveFallAndTenLinesWin() {
        play.start().game("Four in a row", "Single with items");
        GameScreen2 screen = Play.board();
        assertNotNull(get(screen, "groupTable"), "the level has board items");
        java.util.Arrays.fill(GameScreen2.indexMap, (byte) -1);   // no items in the way of this test
        int[] b = new int[56];
        b[52] = ME; b[53] = ME; b[54] = ME;      // bottom row, columns 4-6
        b[44] = CPU;                              // on top of column 4
        b[48] = CPU;
        ConnectFourGameTest.setBoard(b);
        play.drop(7);
        // Column 7's bottom cell is 55, so the drop makes 52 to 55 four of the player's pieces;
        // after the clear, the CPU piece at 44 falls to 52.
        play.await(() -> Play.state() == 1 && (Integer) get(screen, "firstLines") == 1, "the line counted, the player's turn again");
        assertEquals(CPU, cells()[52], "the piece above the line fell into it");
        int mine = 0, theirs = 0;
        // The 3 expected pieces are the one left on 48, the one fallen to 52 and the computer's
        // reply.
        for (int c : cells()) if (c == ME) mine++; else if (c == CPU) theirs++;
        assertEquals(0, mine, "the line's four pieces are gone");
        assertEquals(3, theirs, "two pieces and the computer's answer");

        // The tenth line wins.
        b = new int[56];
        b[49] = ME; b[50] = ME; b[51] = ME;
        ConnectFourGameTest.setBoard(b);
        setInt(screen, "firstLines", 9);
        // 52 - 48 is column 4, whose bottom cell 52 completes 49 to 52.
        play.drop(52 - 48);
        play.gameOver();
        assertEquals(10, get(screen, "firstLines"));
        assertEquals(screen.player1Name, MainMenu.winnerName, "the player won");
    }

    /**
     * Only fields declared on the object's own class are found; any reflection failure becomes an
     * AssertionError, so callers need no throws clause.
     */
    static void setInt(Object o, String field, int value) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.setInt(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
