/*
 * Drives the launcher in a headless emulator by key codes and checks its splashes, the language
 * choice and its saved record, menu movement, the about page, the more-games request, the exit
 * prompt and the program ending. JUnit makes a new instance per test, so each test gets its own
 * MicroEmu, and the AfterEach close ends it. Most tests first call toMenu. The launcher's state
 * and fields are read by reflection through MicroEmu's static helpers.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static testkit.MicroEmu.get;
import static testkit.MicroEmu.launcherState;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import testkit.MicroEmu;
import wrapper.WrapperMIDlet;

/** The launcher's jobs, each from the program's start with keys. */
class LauncherTest {

    static final String JAD = "src/main/jad/jukebox.jad";
    /**
     * The language test swaps in a second emulator mid-test, so close() always ends whichever one
     * this field holds last.
     */
    MicroEmu emu = new MicroEmu();

    @AfterEach
    void close() {
        // The language test closes its first emulator itself; close returns at once on an emulator
        // already closed, so calling it again here is harmless.
        emu.close();
    }

    /** Starts the program and picks the first language; returns the canvas at its menu. */
    JukeboxCanvas toMenu() {
        // Without extra arguments the record store lives in memory, so no language is saved and
        // the language list always appears.
        emu.start(WrapperMIDlet.class, JAD);
        emu.await(() -> launcherState() == 2, "language list");
        emu.key(-5);
        emu.await(() -> launcherState() == 3, "menu");
        return emu.awaitCurrent(JukeboxCanvas.class);
    }

    int selected(JukeboxCanvas canvas) {
        return (Integer) get(canvas, "selectedItem");
    }

    @Test
    void splashesThenLanguageListWhoseChoiceIsSavedAndRestored() throws Exception {
        // A new id per run gives the file record store a name no earlier run used, so the language
        // list shows.
        String id = "--id=lang" + System.nanoTime();
        emu.start(WrapperMIDlet.class, JAD, "--rms", "file", "--id", id);
        JukeboxCanvas canvas = emu.awaitCurrent(JukeboxCanvas.class);
        // splashShown stays false during the first splash and turns true for the second, both in
        // state 1.
        emu.await(() -> launcherState() == 1 && !canvas.splashShown, "first splash");
        emu.await(() -> launcherState() == 1 && canvas.splashShown, "second splash");
        emu.await(() -> launcherState() == 2, "language list");
        assertEquals(2, JukeboxCanvas.languageCount);
        // With two languages, three downs from index 0 go 1, 0, 1, ending on index 1.
        emu.key(-2, -2, -2);                     // wraps: en, us, en, us
        emu.key(-5);
        emu.await(() -> launcherState() == 3, "menu");
        assertEquals(1, JukeboxCanvas.languageIndex);
        // Record 1 holds the language index as an int, then a boolean.
        RecordStore rs = RecordStore.openRecordStore("DemoJukebox", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        assertEquals(1, saved.readInt());
        assertTrue(saved.readBoolean());
        rs.closeRecordStore();
        emu.close();

        // The next start (a fresh VM on a phone) goes from the splashes straight to the menu.
        JukeboxCanvas.languageIndex = 0;
        // languageIndex is reset to 0 first, so only the saved record, read through the same id,
        // can bring back 1.
        emu = new MicroEmu();
        emu.start(WrapperMIDlet.class, JAD, "--rms", "file", "--id", id);
        emu.await(() -> launcherState() == 3, "menu");
        assertEquals(1, JukeboxCanvas.languageIndex);
        assertEquals("Board games", JukeboxCanvas.getString(14));
    }

    @Test
    void menuMovesWithUpAndDownAndClampsAtBothEnds() {
        JukeboxCanvas canvas = toMenu();
        emu.key(-1);
        assertEquals(0, selected(canvas));
        emu.key(-2, -2);
        assertEquals(2, selected(canvas));
        // Six downs from 2 would reach 8, but the menu clamps at its last item, 5.
        emu.key(-2, -2, -2, -2, -2, -2);
        assertEquals(5, selected(canvas));       // 4 games, more games, about
        emu.key(-1);
        assertEquals(4, selected(canvas));
    }

    @Test
    void aboutShowsItsTextWithTheVersionFromTheJad() {
        JukeboxCanvas canvas = toMenu();
        emu.key(-2, -2, -2, -2, -2, -5);
        emu.await(() -> launcherState() == 5, "about");
        String[][] pages = (String[][]) get(canvas, "pageLines");
        assertEquals("Jukebox", pages[0][0]);
        assertEquals("Version 1.0.0", pages[0][1]);
        emu.key(-7);
        assertEquals(3, launcherState());
    }

    @Test
    void moreGamesOpensThePortalUrl() {
        toMenu();
        emu.key(-2, -2, -2, -2, -5);
        emu.await(() -> launcherState() == 4, "more games");
        emu.key(-5);
        emu.await(() -> launcherState() == 3, "back to the menu");
        // The emulator's platformRequest records each URL, so the list shows exactly one request.
        assertEquals(java.util.List.of("http://localhost/moregames"), emu.platformRequests);
    }

    @Test
    void exitPromptNoReturnsToTheMenuAndYesEndsTheProgram() {
        toMenu();
        emu.key(-7);
        emu.await(() -> launcherState() == 101, "exit prompt");
        BufferedImage screen = emu.screen();
        boolean text = false;
        // The bottom 44 rows are skipped, and a pixel counts as dark when its blue byte is below
        // 0x40.
        for (int y = 0; y < screen.getHeight() - 44; y++)       // above the soft keys' bar
            for (int x = 0; x < screen.getWidth(); x++)
                text |= (screen.getRGB(x, y) & 0xFF) < 0x40;   // the question, black on the page
        assertTrue(text, "the question is on the page");
        // At the exit prompt the same key answers no and returns to state 3.
        emu.key(-7);
        assertEquals(3, launcherState());
        emu.key(-7);
        emu.await(() -> launcherState() == 101, "exit prompt");
        emu.key(-5);
        emu.await(() -> emu.destroyed, "the program ends");
    }

    @Test
    void fireOnASlotWithoutAGameEndsTheProgram() {
        toMenu();
        // toMenu leaves item 0 selected, whose slot has no game.
        emu.key(-5);
        emu.await(() -> emu.destroyed, "the program ends");
    }
}
