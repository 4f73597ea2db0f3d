/*
 * Opens the Help pages and the About page, where a key sequence raises the unlocked level count.
 * It also builds small forms directly to check how layout fits whole items, how the focus scrolls
 * the list and how text wraps.
 */
package game3;

import static game3.G3.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Help pages, the About page with the version and its key sequence; form layout and scrolling. */
class HelpAboutTest {
    static String title() {
        return form().titleTable[form().titleId];
    }

    @Test
    void helpPagesAboutAndFormLayout() {
        try (MicroEmu emu = toMainMenu()) {
            select(emu, "Help");
            assertEquals("Controls|Rules|Tips", labels(form()));
            select(emu, "Controls");
            assertEquals("Controls", title());
            assertTrue(labels(form()).startsWith("Arrows or 2, 4, 6, 8"), labels(form()));
            key(emu, SOFT_R);
            select(emu, "Rules");
            select(emu, "Four in a row");
            assertEquals("Four in a row", title());
            assertTrue(labels(form()).startsWith("Four in a row: drop"), labels(form()));
            // Two backs lead from the rule page through the Rules list to Help.
            key(emu, SOFT_R, SOFT_R);
            select(emu, "Tips");
            select(emu, "Items");
            assertEquals(5, form().items.stream().filter(i -> ((Item) i).type == 4).count(), "item icons");
            key(emu, SOFT_R, SOFT_R, SOFT_R);

            select(emu, "About");
            assertEquals("About", title());
            assertTrue(labels(form()).endsWith("|Version 1.2.5"), labels(form()));
            assertEquals(0, GameMenuScreen.slotData[2]);
            // The sequence moves slotData[2] from 0 to 8, the last of levels 0 to 8.
            key(emu, '#', '2', '4', '6', '*', '7', '9', '#');
            assertEquals(8, GameMenuScreen.slotData[2], "all nine levels unlocked");

            // layout: whole items fit the height budget; the focus scrolls the list one item at a time
            Form list = new Form(40, 40);
            for (int i = 0; i < 5; i++) list.add(FlowController.createTextItem("I" + i));
            list.layout();
            // Three items need 3 * 12 + 2 * 1 = 38 pixels; a fourth would need 51.
            assertEquals(3, list.visibleCount, "items 12 high with spacing 1 in 40 pixels");
            // Key 18 moves the focus down: to 1, then 2, which still fit, so the top stays 0.
            list.handleKey(18);
            list.handleKey(18);
            assertEquals(0, list.topIndex);
            // Focus 3 is past the three visible rows, so the top moves by one, to 1.
            list.handleKey(18);
            assertEquals(3, list.focusIndex);
            assertEquals(1, list.topIndex);
            // Key 17 moves the focus up; at focus 0 the top follows it back to 0.
            list.handleKey(17);
            list.handleKey(17);
            list.handleKey(17);
            assertEquals(0, list.topIndex);
            Form text = new Form(40, 100);
            // A width of 40 breaks ONE TWO at its space, and the bar forces a break before SIX.
            text.appendText("ONE TWO|SIX");
            assertEquals("ONE|TWO|SIX", labels(text), "wrapped at the width and at |");
        }
    }
}
