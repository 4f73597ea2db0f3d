/*
 * Plays one Reversi single game through the emulator with keys. It checks the drawn board and the
 * search depth, an occupied square, and a legal move with the computer's answer. Then it loads a
 * position where the computer must pass and the player takes its last disc. Play presses the keys
 * and waits for the game. board() and count() read the live board as 64 bytes: square (x, y) is at
 * y*8+x, 1 is the player and 3 the computer.
 */
package game3;

import static org.junit.jupiter.api.Assertions.*;
import static testkit.MicroEmu.get;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Othello against the computer, from the Play menu with keys. */
class OthelloGameTest {
    final Play play = new Play();

    @AfterEach
    void close() {
        play.close();
    }

    static byte[] board() {
        return (byte[]) get(Play.board(), "board");
    }

    static int count(int colour) {
        int n = 0;
        for (byte b : board()) if (b == colour) n++;
        return n;
    }

    @Test
    void legalMovesFlipTheComputerAnswersAndPassesEndTheGame() {
        play.start().game("Reversi", "Single game");
        GameScreen2 b = Play.board();
        assertEquals(1, Play.state(), "the player (kind 1) moves first");
        // On the screen the two sides' discs, an empty square and the cursor's ring look different.
        java.awt.image.BufferedImage screen = play.emu.screen();
        // Squares are 24 pixels wide, so left and top are the corner of square (3,3); the four
        // sampled pixels must all be different colours.
        int left = (Integer) get(b, "boardLeft") + 3 * 24, top = (Integer) get(b, "boardTop") + 3 * 24;
        assertEquals(4, new java.util.HashSet<>(java.util.List.of(screen.getRGB(left, top), screen.getRGB(left + 24, top),
                screen.getRGB(left - 24, top - 24), screen.getRGB(left - 10, top))).size());
        int[] depth = {1, 3, 5};
        // The difficulty index 0, 1 or 2 must give search depth 1, 3 or 5.
        assertEquals(depth[(Integer) get(b, "difficulty")], get(get(b, "aiPlayer"), "searchDepth"));

        play.moveTo(3, 3);                               // occupied: not a move
        play.key(Play.FIRE);
        assertEquals(1, Play.state());
        play.moveTo(4, 2);                               // brackets the computer's disc on (4,3)
        play.key(Play.FIRE);
        // The four start discs, the player's disc and the computer's answer make 6; flips never
        // change the total.
        play.await(() -> Play.state() == 1 && count(1) + count(3) == 6, "the computer's answer");
        // Index 20 is 2*8+4, the player's square (4,2).
        assertEquals(1, board()[20]);

        // A position where, after the player's move on (2,0), the computer has no move and passes.
        byte[] cells = board();
        java.util.Arrays.fill(cells, (byte) 0);
        cells[0] = 1;
        cells[1] = 3;
        for (int x = 0; x < 6; x++) cells[56 + x] = 1;
        cells[62] = 3;
        ((Board) get(b, "moveEngine")).loadBoard(cells);
        play.moveTo(2, 0);
        play.key(Play.FIRE);
        play.await(() -> Play.state() == 17, "the computer has to pass");
        assertEquals(1, board()[1]);
        play.key(Play.FIRE);
        play.await(() -> Play.state() == 1, "the player's turn again");
        play.moveTo(7, 7);
        play.key(Play.FIRE);
        play.await(() -> Play.state() == 17, "no discs left to the computer");
        play.key(Play.FIRE);
        play.gameOver();
        assertEquals(0, count(3));
        assertTrue(MainMenu.playerWon, "the player won on discs");
    }
}
