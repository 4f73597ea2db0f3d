/*
 * Plays a Versus game of each of the three games and moves both sides with the same keys. Between
 * games the pause menu's restart item leads back to the main menu. Reversi and Checkers stop after
 * one move per side. Four in a row is filled to a full board that ends with no winner.
 */
package game3;

import static org.junit.jupiter.api.Assertions.*;
import static testkit.MicroEmu.get;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Two people on one phone, for each game: each side moves with the same keys. */
class VersusGameTest {
    final Play play = new Play();

    @AfterEach
    void close() {
        play.close();
    }

    static int sideToMove() {
        return (Byte) get(Play.board(), "sideToMove");
    }

    void backToMenu() {
        play.pause().pauseItem("restartItem");
        play.await(() -> Play.stage() == 2 && Play.labels().startsWith("Play"), "the main menu");
    }

    @Test
    void bothSidesAreMovedWithKeysInEachGame() {
        play.start().game("Reversi", "Versus");
        // Both sides use player turn states, 1 and 2, so neither side is the computer.
        assertArrayEquals(new byte[] {1, 2}, (byte[]) get(Play.board(), "stateBytes"));
        play.moveTo(4, 2);
        play.key(Play.FIRE);
        play.await(() -> Play.state() == 2, "the second player's turn");
        play.moveTo(5, 2);                       // (5,2) brackets (4,3) for the second player
        play.key(Play.FIRE);
        play.await(() -> Play.state() == 1, "the first player's turn");
        // (4,2) flipped (4,3), leaving the second side only (3,4). Its (5,2) flips (4,3) back
        // along the diagonal, giving (3,4), (4,3) and (5,2).
        assertEquals(3, OthelloGameTest.count(3), "the second player has three discs");
        backToMenu();

        play.choose("Play").choose("Four in a row").choose("Versus").begin();
        play.drop(1);
        play.await(() -> Play.state() == 2, "the second player's turn");
        play.drop(6);
        play.await(() -> Play.state() == 1, "the first player's turn");
        // Drops into columns 1 and 6 land in cells 49 and 54, because the last eight cells form
        // the bottom row.
        assertEquals(-2, ConnectFourGameTest.cells()[49]);
        assertEquals(1, ConnectFourGameTest.cells()[54]);
        // The last free cell filled without a line: a full board ends the game with no winner.
        int[] full = ConnectFourRulesTest.NO_LINES.clone();
        // Clearing cell 7 leaves one free cell, in column 7, which the next drop fills.
        full[7] = 0;
        ConnectFourGameTest.setBoard(full);
        play.drop(7);
        play.gameOver();
        assertNull(MainMenu.winnerName, "no winner");
        play.await(() -> Play.stage() == 2 && Play.menuIdle(), "the result form");
        while (!Play.labels().startsWith("Play")) play.menuKey(Play.form() == get(Play.flow(), "resultForm") ? Play.FIRE : Play.SOFT_RIGHT);

        play.choose("Play").choose("Checkers").choose("Versus").begin();
        int from = CheckersGameTest.cursor();
        play.key(Play.FIRE);
        // The first side moves one column right and one row up from the picked piece.
        play.jumpTo((Integer) get(Play.board(), "cursorCol") + 1, (Integer) get(Play.board(), "cursorRow") - 1);
        play.await(() -> Play.state() == 2, "the second player's turn");
        assertEquals(0, CheckersGameTest.cells()[from]);
        int from2 = CheckersGameTest.cursor();
        play.key(Play.FIRE);
        // The second side moves one column right and one row down.
        play.jumpTo((Integer) get(Play.board(), "cursorCol") + 1, (Integer) get(Play.board(), "cursorRow") + 1);
        play.await(() -> Play.state() == 1, "the first player's turn");
        assertEquals(0, CheckersGameTest.cells()[from2]);
    }
}
