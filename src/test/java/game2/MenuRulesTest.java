/*
 * Starts one emulator for the whole class and builds a GameCanvas on a 176 x 176 screen, with
 * every text set to "t", so MenuView, MenuItem and TextRenderer run without the startup screens.
 * Most tests build a menu with menu(), whose commands 1 to 3 are selectable. They press keys
 * straight into handleKey and check the focused command or a choice's index. The last test
 * round-trips saveData, readSave and restoreData through the record store. The static fields set
 * here are shared by every test in the class.
 */
package game2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testkit.MicroEmu;
import wrapper.WrapperMIDlet;

/** Menu navigation and cycling choices, and the save record, on the emulator's fonts and RMS. */
class MenuRulesTest {

    /**
     * Shared by every test: started once in device() and closed in close().
     */
    static MicroEmu emu = new MicroEmu();
    static GameCanvas canvas;

    @BeforeAll
    static void device() {
        // Started before the canvas and TextRenderer.init, so both run on the emulator's display,
        // fonts and record store.
        emu.start(WrapperMIDlet.class, G2Menu.JAD);
        canvas = new GameCanvas(new GMIDlet());
        GameCanvas.screenWidth = GameCanvas.screenHeight = 176;
        GameCanvas.textGroups = new String[22][];
        // Only group 21 gets an array; the other 21 groups stay null.
        GameCanvas.textGroups[21] = new String[0];
        GameCanvas.texts = new String[47];
        Arrays.fill(GameCanvas.texts, "t");
        TextRenderer.init(GameCanvas.class);
    }

    @AfterAll
    static void close() {
        emu.close();
    }

    /**
     * Builds items 1 and 2 with a text line between them, plus a three-way choice as command 3.
     * flags and slideMode are set before the items, and focusFirst puts the focus on command 1.
     */
    static MenuView menu(int flags, boolean slide) {
        MenuView m = new MenuView(false, -1);
        m.flags = flags;
        m.slideMode = slide;
        m.addItem(new MenuItem(0, -1, "a"), 1);
        m.addText(1, "not selectable");
        m.addItem(new MenuItem(0, -1, "b"), 2);
        m.addItem(new MenuItem(0, -1, new String[] {"x", "y", "z"}), 3);
        m.focusFirst();
        return m;
    }

    /**
     * Returns the command of the focused item, so the tests compare 1, 2 or 3.
     */
    static int focus(MenuView m) {
        return m.focusedItem.command;
    }

    @Test
    void focusSkipsTextAndWrapsAtBothEndsUnlessFlag0x100() {
        MenuView m = menu(0, false);
        assertEquals(1, focus(m));
        m.handleKey(-2);
        assertEquals(2, focus(m), "skips the text line");
        // Key 56 moves down like -2, so from 2 it reaches 3 and the next -2 wraps to 1. Key 50
        // moves up and wraps from 1 to 3.
        m.handleKey(56);
        m.handleKey(-2);
        assertEquals(1, focus(m), "wraps to the top");
        m.handleKey(50);
        assertEquals(3, focus(m), "wraps to the bottom");

        // With flag 0x100 the ends hold: -1 on the first item keeps command 1, and three -2
        // presses stop at 3.
        MenuView clamped = menu(0x100, false);
        clamped.handleKey(-1);
        assertEquals(1, focus(clamped));
        clamped.handleKey(-2);
        clamped.handleKey(-2);
        clamped.handleKey(-2);
        assertEquals(3, focus(clamped));

        MenuView slide = menu(0x200, true);                  // left/right move the focus; 0x200 cycles
        // Key -3 from command 1 reaches 3, so in this slide menu the focus wraps backwards.
        slide.handleKey(-3);
        assertEquals(3, focus(slide));
        slide.slidingOutItem = null;
        slide.handleKey(-2);
        assertEquals(3, focus(slide), "up/down do not move a slide menu");
    }

    @Test
    void fireAndRightStepAChoiceForwardLeftStepsBackBothWrap() {
        MenuView m = menu(0, false);
        m.handleKey(-2);
        m.handleKey(-2);
        MenuItem choice = m.focusedItem;
        // Fire (-5) and -4 each step the choice forward, from 0 to 1 to 2. Key 53 then wraps 2 to
        // 0, and -3 steps back from 0 to 2.
        m.handleKey(-5);
        m.handleKey(-4);
        assertEquals(2, choice.index);
        m.handleKey(53);
        assertEquals(0, choice.index, "wraps forward");
        m.handleKey(-3);
        assertEquals(2, choice.index, "wraps back");

        // A two-entry choice added as command 4. Three forward steps from index 0 go 1, 0, 1.
        MenuItem onOff = new MenuItem(0, new int[] {22, 21}, null);
        m.addItem(onOff, 4);
        // Moves the focus from command 3 to the new command 4.
        m.handleKey(-2);
        m.handleKey(-5);
        m.handleKey(-5);
        m.handleKey(-5);
        assertEquals(1, onOff.index);
    }

    @Test
    void anItemMovesTheOriginDownByItsHeight() {
        // paint leaves the Graphics translated, so its translate Y after painting is how far the
        // item moved the origin.
        Graphics g = Image.createImage(176, 176).getGraphics();
        TextRenderer.graphics = g;
        MenuItem lines = new MenuItem(8, 3);                 // lines from the text table
        lines.paint(g, 20);
        assertEquals(lines.margin + lines.getHeight(), g.getTranslateY());
        MenuItem labelled = new MenuItem(0, -1, "b");
        labelled.label = "a";
        // Translates back to 0 so the second item is measured from the origin.
        g.translate(0, -g.getTranslateY());
        labelled.paint(g, 20);
        assertEquals(labelled.margin + labelled.getHeight(), g.getTranslateY(), "the label line counted once");
    }

    @Test
    void aBlankLineKeepsTheTextAfterIt() {
        MenuView m = new MenuView(false, -1);
        // The blank line becomes an item of its own, so "b" is still the third and last item.
        m.addText(2, "a\n\nb");
        assertEquals(3, m.items.size());
        assertEquals("b", ((MenuItem) m.items.lastElement()).content);
    }

    @Test
    void saveRecordRoundTripsAndAnUnreadableStoreIsDeleted() throws Exception {
        // Two levels of 9-byte records give 18 bytes of stats. resetProgress runs before the
        // values below are set, so it cannot clear them.
        GameCanvas.levels = new byte[] {1, 2};
        GameCanvas.levelStats = new byte[18];
        GameScreen.resetProgress();
        GameScreen.unlockedLevels = 1;
        GameScreen.levelId = 2;
        GameScreen.stageEquipment[1] = 0x15;
        GameCanvas.levelStats[9] = 7;
        GameCanvas.levelStats[17] = 0x21;
        GameCanvas.settings = 0x12;
        GameCanvas.language = 1;
        RequestSigner.installTime = 0x123456789L;
        RequestSigner.sessionId = 77;
        RequestSigner.token = -5;
        canvas.saveData();
        // Copied after saving, for comparison with what restoreData brings back.
        byte[] stats = GameCanvas.levelStats.clone();

        // Every saved value is overwritten, so the asserts below pass only if readSave and
        // restoreData bring it back from the store.
        GameScreen.resetProgress();
        GameCanvas.settings = 4;
        GameCanvas.language = -1;
        RequestSigner.installTime = RequestSigner.sessionId = RequestSigner.token = 0;
        canvas.readSave();
        canvas.restoreData();
        assertEquals(0x12, GameCanvas.settings);
        assertEquals(1, GameCanvas.language);
        assertEquals(1, GameScreen.unlockedLevels);
        assertEquals(2, GameScreen.levelId);
        assertArrayEquals(stats, GameCanvas.levelStats);
        assertEquals(0x15, GameScreen.stageEquipment[1]);
        assertEquals(0x123456789L, RequestSigner.installTime);
        assertEquals(77, RequestSigner.sessionId);
        assertEquals(-5, RequestSigner.token);

        // The save is in a store whose name starts with c_. In record 1, bytes 2 and 3 hold the
        // big-endian length of savedGameData, and the data follows reversed, so byte 4 is its last
        // byte.
        String name = Arrays.stream(RecordStore.listRecordStores()).filter(n -> n.startsWith("c_")).findFirst().get();
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] record = store.getRecord(1);
        assertEquals(GameCanvas.savedGameData.length, record[2] << 8 | record[3] & 255);
        assertEquals(GameCanvas.savedGameData[GameCanvas.savedGameData.length - 1], record[4], "stored reversed");
        // With record 1 deleted the store cannot be read, and readSave is expected to delete the
        // whole store.
        store.deleteRecord(1);
        store.closeRecordStore();
        canvas.readSave();
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains(name));
    }
}
