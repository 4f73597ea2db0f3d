package game3;

import static org.junit.jupiter.api.Assertions.*;
import static testkit.MicroEmu.get;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A won game's result form, the next level unlocked, the score in the profile and high scores, saved. */
class ResultsGameTest {
    final Play play = new Play();

    @AfterEach
    void close() {
        play.close();
    }

    /** Wins the Connect Four game on the board with one drop, then goes through the result forms. */
    void winAndConfirm() {
        int[] b = new int[56];
        b[48] = b[49] = b[50] = ConnectFourGameTest.ME;
        ConnectFourGameTest.setBoard(b);
        play.drop(3);
        play.await(() -> Play.stage() == 2 && Play.menuIdle(), "the result form");
        assertSame(get(Play.flow(), "resultForm"), Play.form());
        assertTrue(MainMenu.playerWon);
        assertTrue(MainMenu.resultPoints[0] > 0, "points for the won game");
        // The result form, then the level's bonus text page (a text form without labels).
        while (Play.form() == get(Play.flow(), "resultForm") || Play.labels().replace("|", "").isBlank()) play.menuKey(Play.FIRE);
    }

    /** The saved record (record stores belong to the running MIDlet, so this thread takes its context). */
    static byte[] saved() throws Exception {
        org.microemu.MIDletBridge.setThreadMIDletContext(org.microemu.MIDletBridge.getMIDletContext(wrapper.WrapperMIDlet.getInstance()));
        RecordStore rs = RecordStore.openRecordStore("d_RMS0", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    static int slotByte(byte[] record, int i) {
        return record[7 + 1 + 8 + 4 + 4 + 2 + GameMenuScreen.currentSlot * 10 + i] & 255;
    }

    @Test
    void aWonLevelUnlocksTheNextAndAWonGameAddsToTheScoresAllSaved() throws Exception {
        play.start().choose("Play").choose("Level select").choose("Beginner");
        assertEquals("Beginner 1 | ", Play.labels());
        play.choose("Beginner 1").begin();
        winAndConfirm();
        play.await(() -> Play.labels().equals("Beginner 1 | Beginner 2 | "), "the next level in the list");
        assertEquals(1, slotByte(saved(), 2), "the unlocked level is saved");

        Form levels = Play.form();
        play.menuKey(Play.SOFT_RIGHT);
        play.await(() -> Play.menuIdle() && Play.form() != levels, "back to the sets");
        Object firstLevel = levels.items.elementAt(0);
        play.menuKey(Play.SOFT_RIGHT);
        assertSame(firstLevel, levels.items.elementAt(0), "back from the sets builds no level list");
        play.choose("Four in a row").choose("Single game").begin();
        winAndConfirm();
        int total = 0;
        for (int p : MainMenu.resultPoints) total += p;
        byte[] record = saved();
        assertEquals(total, (slotByte(record, 6) << 16) + (slotByte(record, 7) << 8) + slotByte(record, 8), "the profile's score");
        DataInputStream tail = new DataInputStream(new ByteArrayInputStream(record, record.length - 36, 36));
        boolean listed = false;
        for (int i = 0; i < 9; i++) listed |= tail.readInt() == total;
        assertTrue(listed, "the score is in the saved high scores");
    }
}
