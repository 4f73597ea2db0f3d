package game3;

import static game3.G3.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Profiles, settings, unlocked levels and high scores saved in RecordStore d_RMS0 and restored on the next start. */
class SaveTest {
    static final String[] RMS = {"--rms", "file", "--id", "game3-save"};

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    @Test
    void savedStateComesBackOnTheNextStart() throws InterruptedException {
        delete(new File(System.getProperty("user.home"), ".microemulator/game3-save"));
        MicroEmu emu = start(JAD, RMS);
        key(emu, DOWN, FIRE, SOFT_R);                 // language us, sound prompt No
        select(emu, "Options");
        key(emu, FIRE, FIRE, SOFT_R);                 // volume 2, saved on the way back
        select(emu, "About");
        key(emu, '#', '2', '4', '6', '*', '7', '9', '#', SOFT_R);
        select(emu, "Play");
        select(emu, "Reversi");
        HighScoresTest.winGame(emu, 650);             // unlocks nothing, saves the score
        key(emu, SOFT_R, SOFT_R);
        select(emu, "Profiles");
        key(emu, DOWN, DOWN, FIRE, FIRE);             // select slot 2, saves
        byte[] slots = GameMenuScreen.slotData.clone();
        int[] scores = G3.<int[]>field(game(), "highScores");
        emu.close();
        G3.<Thread>field(GameCanvas.class, "gameThread").join(5000);  // its last act ends the old MIDlet

        // a fresh start: the statics a new VM would not have
        MicroEmu.set(PlatformMIDlet.class, "display", null);
        FlowController.instance = null;
        GameMenuScreen.slotData = null;
        GameMenuScreen.currentSlot = 0;
        FlowController.languageIndex = -1;
        FlowController.settings[1] = 0;
        try (MicroEmu again = start(JAD, RMS)) {
            assertEquals("Enable sound?", labels(form()), "no language panel: the language was restored");
            assertEquals("us", FlowController.languageCodes[FlowController.languageIndex]);
            key(again, SOFT_L);
            assertEquals(2, FlowController.getSetting(1), "the saved volume");
            assertArrayEquals(slots, GameMenuScreen.slotData);
            assertEquals(8, GameMenuScreen.slotData[2], "unlocked levels");
            assertEquals(650, (GameMenuScreen.slotData[7] & 255) << 8 | GameMenuScreen.slotData[8] & 255, "slot 0's score");
            assertEquals(2, GameMenuScreen.currentSlot);
            assertEquals(Arrays.toString(scores), Arrays.toString(G3.<int[]>field(game(), "highScores")));
            assertEquals("AAA", G3.<String[]>field(game(), "highScoreNames")[3]);
        }
    }
}
