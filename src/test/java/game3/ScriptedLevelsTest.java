package game3;

import static org.junit.jupiter.api.Assertions.*;
import static testkit.MicroEmu.get;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A lesson's steps with their text panels, board items, move limits and scripted opponent moves. */
class ScriptedLevelsTest {
    final Play play = new Play();

    @AfterEach
    void close() {
        play.close();
    }

    void toTheMainMenu() {
        play.await(() -> Play.stage() == 2 && Play.menuIdle(), "a menu");
        for (int n = 0; n < 6 && !Play.labels().startsWith("Play"); n++) play.menuKey(Play.SOFT_RIGHT);
        play.await(() -> Play.labels().startsWith("Play"), "the main menu");
    }

    void closePanel() {
        play.await(() -> Play.state() == 103, "a step's text panel");
        assertNotNull(get(Play.board(), "itemLines"));
        play.key(Play.FIRE);
    }

    @Test
    void lessonStepsItemsMoveLimitsAndScriptedMoves() {
        play.start().choose("About");
        play.emu.key(35, 50, 52, 54, 42);            // arms the hidden key input (see InGameMenusTest)
        toTheMainMenu();
        play.emu.key(42, 55, 57, 35);                // * 7 9 #: every level of the profile unlocked
        play.choose("Play").choose("Level select").choose("Beginner").choose("Beginner 2");

        // The Othello lesson: step 1 asks for square 20 only, step 2 is the scripted answer on 19.
        play.await(() -> Play.stage() == 3 && Play.board() != null && Play.state() == 101, "the lesson");
        play.key(Play.FIRE);
        closePanel();
        play.await(() -> Play.state() == 105, "the step's move");
        play.moveTo(5, 3);                           // legal in a game, but not this step's square
        play.key(Play.FIRE);
        assertEquals(1, Play.state(), "still the player's move");
        assertEquals(0, ((byte[]) get(Play.board(), "board"))[29]);
        play.moveTo(4, 2);
        play.key(Play.FIRE);
        closePanel();
        play.await(() -> ((byte[]) get(Play.board(), "board"))[19] == 3, "the scripted answer on 19");
        closePanel();                                // the last step ends the lesson
        play.await(() -> Play.stage() == 2, "back to the menus");

        // Board items, in a two-player game with items: a collected item counts, a trap takes the piece.
        toTheMainMenu();
        play.game("Four in a row", "Versus with items");
        play.drop(2);                                // lands on the collect item on cell 50
        play.await(() -> Play.state() == 2, "the second player's turn");
        assertEquals(1, ((int[]) get(Play.board(), "counters"))[0]);
        assertEquals(1, MainMenu.resultPoints[1]);
        play.drop(3);                                // the trap on cell 51 swallows the piece
        play.await(() -> Play.state() == 1, "the first player's turn");
        assertEquals(0, ConnectFourGameTest.cells()[51]);

        // Ten moves each and a scripted opening the computer follows while the player does.
        play.pause().pauseItem("restartItem");
        toTheMainMenu();
        play.choose("Play").choose("Level select").choose("Advanced").choose("Advanced 2").begin();
        assertEquals((byte) 10, get(Play.board(), "player1MovesLeft"));
        play.drop(3);
        play.await(() -> Play.state() == 1 && ConnectFourGameTest.cells()[43] != 0, "the computer's scripted 3");
        play.drop(4);
        play.await(() -> Play.state() == 1 && ConnectFourGameTest.cells()[44] != 0, "the computer's scripted 4");
        assertEquals((byte) 8, get(Play.board(), "player1MovesLeft"));
        assertEquals((byte) 8, get(Play.board(), "player2MovesLeft"));
    }
}
