package game3;

import static org.junit.jupiter.api.Assertions.*;
import static testkit.MicroEmu.get;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Connect Four against the computer, the classic game, from the Play menu with keys. */
class ConnectFourGameTest {
    static final int ME = -2, CPU = 1;      // the pieces' values: kind 1 plays -2, the computer 1
    final Play play = new Play();

    @AfterEach
    void close() {
        play.close();
    }

    static int[] cells() {
        return (int[]) get(Play.board(), "cells");    // 8 columns x 7 rows, row 0 on top
    }

    static int pieces() {
        int n = 0;
        for (int c : cells()) if (c != 0) n++;
        return n;
    }

    /** Sets the board (rows top down) and each column's free cells as the game keeps them. */
    static void setBoard(int... rowMajor) {
        int[] cols = cells(), free = (int[]) get(Play.board(), "freeCells");
        System.arraycopy(rowMajor, 0, cols, 0, 56);
        for (int c = 0; c < 8; c++) {
            free[c] = 0;
            while (free[c] < 7 && cols[free[c] * 8 + c] == 0) free[c]++;
        }
    }

    /** The screen's colour in a board cell (column, row; row 0 on top). */
    static int cell(java.awt.image.BufferedImage screen, int column, int row) {
        return screen.getRGB((Integer) get(Play.board(), "x") + column * 24, (Integer) get(Play.board(), "y") + row * 24);
    }

    @Test
    void dropsTheComputerAnswersFourInARowWins() {
        play.start().game("Four in a row", "Single game");
        assertEquals(1, Play.state());
        play.drop(2);
        play.await(() -> Play.state() == 1 && pieces() == 2, "the computer's answer");
        assertEquals(ME, cells()[48 + 2], "the piece fell to the bottom row");
        // On the screen the bottom row shows it: its cell looks unlike an empty one there.
        MicroEmu.pause(200);
        java.awt.image.BufferedImage screen = play.emu.screen();
        int mine = cell(screen, 2, 6);
        assertNotEquals(cell(screen, cells()[48] == 0 ? 0 : 1, 6), mine, "the first piece shows in the bottom row");

        int[] b = new int[56];
        b[48] = ME; b[41] = ME; b[34] = ME;       // a diagonal up to the right from the bottom left
        b[49] = CPU; b[50] = CPU; b[42] = CPU; b[51] = CPU; b[43] = CPU; b[35] = CPU;
        setBoard(b);
        // The front of the board lets the pieces show: the two sides and an empty cell look different.
        MicroEmu.pause(200);
        screen = play.emu.screen();
        assertEquals(mine, cell(screen, 2, 4), "a piece of the player's there");
        assertEquals(3, new java.util.HashSet<>(java.util.List.of(cell(screen, 2, 4), cell(screen, 3, 4),
                cell(screen, 5, 4))).size());
        play.drop(3);
        play.gameOver();
        assertEquals(ME, cells()[27]);
        assertTrue(MainMenu.playerWon, "the player won");
    }
}
