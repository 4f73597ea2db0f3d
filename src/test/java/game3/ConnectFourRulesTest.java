package game3;

import static org.junit.jupiter.api.Assertions.*;
import static testkit.MicroEmu.get;

import java.lang.reflect.Method;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Connect Four's rules on the game's own screen: win lines, pieces falling into cleared lines, the computer's choice. */
class ConnectFourRulesTest {
    static final int ME = ConnectFourGameTest.ME, CPU = ConnectFourGameTest.CPU;
    // A full board without four in a row anywhere (rows top down).
    static final int[] NO_LINES = {1, -2, -2, 1, -2, -2, 1, -2, -2, -2, 1, -2, -2, 1, -2, -2, -2, 1, -2, -2, 1, -2, -2, 1,
            -2, 1, 1, -2, 1, -2, 1, -2, 1, -2, 1, 1, 1, -2, -2, -2, -2, 1, -2, -2, -2, 1, -2, 1, 1, -2, -2, 1, -2, -2, 1, -2};
    final Play play = new Play();

    @AfterEach
    void close() {
        play.close();
    }

    static Object call(String method, Object... args) throws Exception {
        for (Method m : ConnectFourScreen.class.getDeclaredMethods())
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(Play.board(), args);
            }
        throw new AssertionError(method);
    }

    static boolean wins(int piece, int... cells) throws Exception {
        int[] b = new int[56];
        for (int c : cells) b[c] = piece;
        ConnectFourGameTest.setBoard(b);
        return (Boolean) call("checkWin", piece);
    }

    @Test
    void fourInAnyDirectionWinsClearedLinesFillAndTheComputerPlaysLegallyAndTakesTheWin() throws Exception {
        play.start().game("Four in a row", "Single game");
        assertTrue(wins(ME, 48, 49, 50, 51), "across");
        assertTrue(wins(CPU, 3, 11, 19, 27), "down");
        assertTrue(wins(ME, 48, 41, 34, 27), "diagonal up");
        assertTrue(wins(CPU, 4, 13, 22, 31), "diagonal down");
        assertFalse(wins(ME, 48, 49, 50, 52), "a gap");
        assertFalse(wins(ME, 7, 8, 9, 10), "not across the board's edge");
        ConnectFourGameTest.setBoard(NO_LINES);
        assertFalse((Boolean) call("checkWin", ME));
        assertFalse((Boolean) call("checkWin", CPU));

        // After a clear the pieces above an emptied cell fall and the free cells are counted again.
        int[] b = new int[56];
        b[51] = CPU;
        b[35] = ME;                                  // row 4 over an empty row 5 in column 3
        b[27] = CPU;
        ConnectFourGameTest.setBoard(b);
        call("fillColumns");
        int[] cells = ConnectFourGameTest.cells();
        assertArrayEquals(new int[] {CPU, ME, CPU}, new int[] {cells[51], cells[43], cells[35]});
        assertEquals(0, cells[27]);
        assertEquals(4, ((int[]) get(Play.board(), "freeCells"))[3]);

        // Only columns 6 and 7 have room: the computer answers in one of them.
        b = NO_LINES.clone();
        for (int r = 0; r < 7; r++) b[r * 8 + 6] = b[r * 8 + 7] = 0;
        ConnectFourGameTest.setBoard(b);
        play.drop(7);
        play.await(() -> Play.state() == 1, "the computer's answer");
        int[] after = ConnectFourGameTest.cells();
        assertEquals(1, (after[54] == CPU ? 1 : 0) + (after[47] == CPU ? 1 : 0), "one piece, in column 6 or 7");

        // Three of its own on the bottom row with both ends open: it completes four.
        b = new int[56];
        b[49] = b[50] = b[51] = CPU;
        b[55] = ME;
        ConnectFourGameTest.setBoard(b);
        play.drop(7);
        play.gameOver();
        after = ConnectFourGameTest.cells();
        assertTrue(after[48] == CPU || after[52] == CPU, "the winning drop");
        assertEquals(Play.board().player2Name, MainMenu.winnerName, "the computer won");
    }
}
