package game3;

import static game3.G3.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Three profile slots; name typed with NameEntry, avatar, control, difficulty; select and delete. */
class ProfilesTest {
    static byte slot(int slot, int b) {
        return GameMenuScreen.slotData[slot * 10 + b];
    }

    @Test
    void editSelectAndDeleteSlots() {
        try (MicroEmu emu = toMainMenu()) {
            select(emu, "Profiles");
            assertEquals("EMPTY|EMPTY|EMPTY", labels(form()));
            key(emu, DOWN, FIRE, RIGHT, FIRE);                      // slot 1: settings
            assertEquals("EMPTY|Cat|Play first|Easy", labels(form()));
            key(emu, FIRE);                                        // the name opens NameEntry
            key(emu, LEFT, LEFT, LEFT, LEFT, '2', '3', '3', SOFT_L); // "EMPTY" erased to its first letter, then A, E
            assertEquals("AE", G3.<String[]>field(GameMenuScreen.class, "slotNames")[1]);
            key(emu, FIRE, '3', '3', SOFT_L);                      // a second entry, started with no character pending: E typed over E
            assertEquals("AE", G3.<String[]>field(GameMenuScreen.class, "slotNames")[1]);
            key(emu, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, FIRE);      // avatar, control, difficulty twice
            assertEquals("AE|Dog|Play second|Hard", labels(form()));
            assertArrayEquals(new byte[] {1, 1, 2}, new byte[] {slot(1, 0), slot(1, 3), slot(1, 4)});
            key(emu, SOFT_R);                                      // back to the slots
            assertEquals("EMPTY|AE|EMPTY", labels(form()));

            key(emu, DOWN, FIRE, FIRE);                            // slot 1: select
            assertEquals(1, GameMenuScreen.currentSlot);
            assertEquals("AE", GameMenuScreen.getCurrentSlotName());
            assertEquals("Main menu", form().titleTable[form().titleId]);

            select(emu, "Profiles");
            key(emu, DOWN, FIRE, RIGHT, RIGHT, FIRE);              // slot 1: delete, asks first
            assertEquals("Delete this profile?", labels(form()), "asks first");
            key(emu, SOFT_L);
            assertEquals("EMPTY|EMPTY|EMPTY", labels(form()));
            assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, -1}, java.util.Arrays.copyOfRange(GameMenuScreen.slotData, 10, 20));
        }
    }
}
