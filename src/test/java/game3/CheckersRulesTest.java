package game3;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Checkers' rules in the board model (Board2) and its computer player (MoveSearch). Squares are
 * the 32 dark cells, row * 4 + column / 2; side 2's men move toward row 0, side 4's toward row 7.
 */
class CheckersRulesTest {

    static Board2 board(int turn, int... pieceSquare) {
        int[] cells = new int[32];
        for (int i = 0; i < pieceSquare.length; i += 2) cells[pieceSquare[i + 1]] = pieceSquare[i];
        Board2 b = new Board2();
        b.setSquares(cells);
        b.setTurn(turn);
        return b;
    }

    static String paths(LinkedDeque moves) {
        StringBuilder s = new StringBuilder();
        for (NodeIterator i = moves.iterator(); i.hasNext(); ) {
            for (NodeIterator j = ((LinkedDeque) i.next()).iterator(); j.hasNext(); ) {
                Position p = (Position) j.next();
                s.append(p.getFrom()).append('-').append(p.getTo()).append(' ');
            }
            s.append("| ");
        }
        return s.toString().trim();
    }

    @Test
    void aCaptureIsCompulsoryAndMultiJumpsAreOneMove() {
        // Man on 21 can jump 17 (to 14) and then 10 (to 7); the man on 28 could only step.
        Board2 b = board(2, 2, 21, 2, 28, 4, 17, 4, 10, 4, 0);
        assertEquals("21-14 14-7 |", paths(b.getLegalMoves()));
        b.applyMoves((LinkedDeque) b.getLegalMoves().peekFirst());
        assertEquals(0, b.getSquare(17));
        assertEquals(0, b.getSquare(10));
        assertEquals(2, b.getSquare(7));
        assertEquals(0, b.getSquare(21));
        // Without a capture the men step forward only.
        assertEquals("28-24 |", paths(board(2, 2, 28, 4, 0).getLegalMoves()));
    }

    @Test
    void aManReachingTheFarRowIsCrownedThereAndTheKingMovesBothWays() {
        // Man on 8 jumps 5 and lands on 1 in row 0; a king could jump 6 next, a man's move ends.
        Board2 b = board(2, 2, 8, 4, 5, 4, 6, 4, 31);
        assertEquals("8-1 |", paths(b.getLegalMoves()));
        b.applyMoves((LinkedDeque) b.getLegalMoves().peekFirst());
        assertEquals(3, b.getSquare(1));
        b.setTurn(2);
        assertEquals("1-10 |", paths(b.getLegalMoves()), "the king jumps backwards");
    }

    @Test
    void aKingsMultiJumpTakesEachPieceOnce() {
        // King on 24 jumps 21 to 17, then either 14 to 10 or 13 to 8; from 8 it must not go back over 13.
        Board2 b = board(2, 3, 24, 4, 21, 4, 14, 4, 13);
        assertEquals("24-17 17-10 | 24-17 17-8 |", paths(b.getLegalMoves()));
    }

    @Test
    void aSideWithoutAMoveHasLost() {
        assertFalse(board(4, 2, 29, 4, 0).isGameOver());
        // Side 4's man on 24 (row 6) is blocked by side 2's men on 28 and 29 (29 is guarded).
        assertTrue(board(4, 4, 24, 2, 28, 2, 29, 2, 25).isGameOver());
        assertNull(new MoveSearch(board(4, 4, 24, 2, 28, 2, 29, 2, 25), (byte) 4).chooseMove(), "the computer has no move");
    }

    @Test
    void theComputerTakesTheWinningDoubleJumpAndOtherwiseALegalMove() {
        for (int depth = 1; depth <= 5; depth += 2) {
            MoveSearch.setMaxDepth(depth);
            // 21-14-7 takes both of side 4's men; 22-13 takes only one.
            Board2 b = board(2, 2, 21, 2, 22, 4, 17, 4, 10);
            LinkedDeque chosen = new MoveSearch(b, (byte) 2).chooseMove();
            assertEquals("21-14 14-7 |", paths(one(chosen)), "depth " + depth);
            assertEquals(0, b.getSquare(17) + b.getSquare(10));

            Board2 start = new Board2();
            String legal = paths(start.getLegalMoves());
            String move = paths(one(new MoveSearch(start, (byte) 4).chooseMove()));
            assertTrue(legal.contains(move), move + " in " + legal);
        }
    }

    static LinkedDeque one(LinkedDeque path) {
        LinkedDeque d = new LinkedDeque();
        d.addLast(path);
        return d;
    }
}
