package game3;

import static org.junit.jupiter.api.Assertions.*;
import static testkit.MicroEmu.get;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The pause menu during a game, and the debug menu its hidden key input opens. */
class InGameMenusTest {
    final Play play = new Play();

    @AfterEach
    void close() {
        play.close();
    }

    static int discs() {
        int n = 0;
        for (byte b : (byte[]) get(Play.board(), "board")) if (b != 0) n++;
        return n;
    }

    void backToGame() {
        play.await(() -> Play.stage() == 3 && Play.state() == 1, "the game again");
    }

    @Test
    void pauseMenuResumesShowsOptionsAndHelpRestartsAndQuitsAndTheDebugMenuOpens() {
        play.start().choose("About");
        play.emu.key(35, 50, 52, 54, 42);           // # 2 4 6 * on the About page arms the hidden input
        assertTrue((Boolean) get(Play.flow(), "cheatArmed"));
        play.menuKey(Play.SOFT_RIGHT);               // ends the key input the last * opened
        play.menuKey(Play.SOFT_RIGHT);
        play.await(() -> Play.labels().startsWith("Play"), "the main menu");
        play.game("Reversi", "Single game");
        play.moveTo(4, 2);
        play.key(Play.FIRE);
        play.await(() -> Play.state() == 1 && discs() == 6, "both moved");

        play.pause().pauseItem("resumeItem");
        backToGame();
        assertEquals(6, discs());
        play.pause();
        for (String item : new String[] {"optionsItem", "helpItem"}) {
            Form pause = play.pauseItem(item).form();
            assertNotSame(get(Play.flow(), "pauseForm"), pause, item);
            play.menuKey(Play.SOFT_RIGHT);
            play.await(() -> Play.form() == get(Play.flow(), "pauseForm"), "back to the pause menu");
        }
        play.pauseItem("resumeItem");
        backToGame();

        play.pause().pauseItem("quitGameItem");     // this item starts the board again
        backToGame();
        assertEquals(4, discs());

        play.emu.key(42, 49, 51, 35);               // * 1 3 #: command 19, the debug menu
        play.await(() -> Play.state() == 92, "the debug menu");
        for (int i = 0; i < 7; i++) play.key(Play.DOWN);
        assertEquals(7, get(Play.board(), "highlightIndex"));
        play.key(Play.FIRE);                        // BACK TO GAME
        backToGame();

        play.pause().pauseItem("restartItem");      // and this one goes back to the main menu
        play.await(() -> Play.stage() == 2 && Play.labels().startsWith("Play"), "the main menu");
    }
}
