package game3;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Othello with board items against the computer: a remove item takes a disc, then the turn passes. */
class OthelloItemsGameTest {
    final Play play = new Play();

    @AfterEach
    void close() {
        play.close();
    }

    @Test
    void aRemoveItemTakesTheChosenDiscAndThenTheTurnPasses() {
        play.start().game("Reversi", "Single with items");
        play.moveTo(5, 3);                               // a legal move onto the remove item on 29
        play.key(Play.FIRE);
        play.await(() -> Play.state() == 20, "the square to clear");
        play.moveTo(4, 4);
        play.key(Play.FIRE);
        assertEquals(0, OthelloGameTest.board()[36], "the disc is taken off");
        play.await(() -> Play.state() == 1 && OthelloGameTest.count(3) >= 2, "the computer's answer");
    }
}
