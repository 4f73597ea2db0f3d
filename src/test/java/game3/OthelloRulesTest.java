/*
 * Checks the Othello rules without the emulator. Board takes a 64-byte position through loadBoard,
 * then answers canPlace and applies placeStone. MinimaxSearch returns the computer's move for such
 * a position. board() builds a position from colour, x, y triples at index y*8+x, while at() reads
 * Board's own grid as [x][y].
 */
package game3;

import static org.junit.jupiter.api.Assertions.*;
import static testkit.MicroEmu.get;

import org.junit.jupiter.api.Test;

/** Othello's rules as the board model (Board) and the computer player (MinimaxSearch) apply them. */
class OthelloRulesTest {

    static final int ME = 1, CPU = 3;

    static byte[] board(int... colourXY) {
        byte[] b = new byte[64];
        for (int i = 0; i < colourXY.length; i += 3) b[(colourXY[i + 2] << 3) + colourXY[i + 1]] = (byte) colourXY[i];
        return b;
    }

    static int at(Board b, int x, int y) {
        return ((int[][]) get(b, "board"))[x][y];
    }

    @Test
    void aStoneFlipsEveryBracketedLineInAllEightDirectionsAndNothingElse() {
        byte[] cells = new byte[64];
        // In each of the eight directions there is an opponent stone next to (4,4) and the
        // player's stone two squares away, so every line is bracketed.
        int[][] dirs = {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
        for (int[] d : dirs) {
            cells[((4 + d[1]) << 3) + 4 + d[0]] = CPU;
            cells[((4 + 2 * d[1]) << 3) + 4 + 2 * d[0]] = ME;
        }
        // This overwrites the player's stone placed above for direction (1,0). That line becomes
        // (5,4) and (6,4) opponent, closed by the player on (7,4), so both must flip.
        cells[(4 << 3) + 6] = CPU;               // two stones on the right: (5,4) and (6,4) ...
        cells[(4 << 3) + 7] = ME;                // ... closed at (7,4)
        // (0,0) lies on the (-1,-1) diagonal, but the player's stone on (2,2) closes that line
        // first, so (0,0) must stay the opponent's.
        cells[(0 << 3) + 0] = CPU;               // not in a line from (4,4)
        Board b = new Board(0, ME, CPU);
        b.loadBoard(cells);
        assertTrue(b.canPlace(4, 4, ME, CPU));
        b.placeStone(4, 4, ME, CPU);
        for (int[] d : dirs) assertEquals(ME, at(b, 4 + d[0], 4 + d[1]), "direction " + d[0] + "," + d[1]);
        assertEquals(ME, at(b, 6, 4));
        assertEquals(CPU, at(b, 0, 0));
        assertEquals(ME, at(b, 4, 4));
    }

    @Test
    void onlyBracketingSquaresAreLegalSoASideWithoutOneMustPass() {
        Board b = new Board(0, ME, CPU);
        b.loadBoard(board(ME, 3, 3, ME, 4, 4, CPU, 4, 3, CPU, 3, 4));   // the start position
        int legal = 0;
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++)
                if (b.canPlace(x, y, ME, CPU)) legal++;
        // From the start position the player has exactly four legal squares.
        assertEquals(4, legal);
        assertFalse(b.canPlace(3, 3, ME, CPU), "an occupied square");
        assertFalse(b.canPlace(2, 2, ME, CPU), "touches only its own stone");
        // Only one colour left: nobody has a move (the screen then passes and ends the game).
        b.loadBoard(board(ME, 3, 3, ME, 4, 4));
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++) {
                assertFalse(b.canPlace(x, y, ME, CPU));
                assertFalse(b.canPlace(x, y, CPU, ME));
            }
    }

    @Test
    void theComputerPlaysALegalSquareAtEveryDifficultyWhichSetsTheDepth() {
        byte[] start = board(ME, 3, 3, ME, 4, 4, CPU, 4, 3, CPU, 3, 4);
        int[] depth = {1, 3, 5};
        for (int level = 0; level < 3; level++) {
            MinimaxSearch ai = new MinimaxSearch(ME, CPU);
            ai.setLevel(level);
            assertEquals(depth[level], get(ai, "searchDepth"));
            byte[] move = ai.computeMove(start);    // 1-based {row, column}
            Board b = new Board(0, ME, CPU);
            b.loadBoard(start);
            // x is column-1 and y is row-1, so a move {3, 5} is tested as square (4,2).
            assertTrue(b.canPlace(move[1] - 1, move[0] - 1, CPU, ME), "level " + level);
        }
    }

    @Test
    void theComputerWeighsCornersAndDoesNotOpenOneToThePlayer() {
        // Even at the easiest level: a stone on (1, 6) would let the player take the corner (0, 7).
        byte[] cells = board(ME, 2, 2, ME, 4, 2, CPU, 2, 3, ME, 3, 3, ME, 4, 3, CPU, 3, 4, CPU, 4, 4, CPU, 5, 4,
                ME, 1, 5, ME, 2, 5, ME, 3, 5);
        MinimaxSearch ai = new MinimaxSearch(ME, CPU);
        ai.setLevel(0);
        byte[] move = ai.computeMove(cells);
        Board b = new Board(0, ME, CPU);
        b.loadBoard(cells);
        b.placeStone(move[1] - 1, move[0] - 1, CPU, ME);
        // Corners 0 to 3 map through (corner & 1) * 7 and (corner >> 1) * 7 to (0,0), (7,0), (0,7)
        // and (7,7).
        for (int corner = 0; corner < 4; corner++)
            assertFalse(b.canPlace((corner & 1) * 7, (corner >> 1) * 7, ME, CPU), "move " + move[1] + "," + move[0]);
    }
}
