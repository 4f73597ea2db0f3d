package game3;

import static game3.G3.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** Sound off or one of three volumes, played through SoundPlayer2/SoundPlayer and MMAPI; language switch. */
class OptionsTest {
    static Object musicPlayer() {
        int slot = G3.<int[]>field(SoundPlayer2.class, "soundIds")[0];
        return field(G3.<Object[]>field(SoundPlayer2.class, "players")[slot], "player");
    }

    @Test
    void soundVolumesAndLanguage() {
        try (MicroEmu emu = toMainMenu()) {
            select(emu, "Options");
            assertEquals("Off", label(form().focusedItem));
            assertNull(musicPlayer());
            int[] volumes = {33, 66, 100};
            for (int step = 1; step <= 3; step++) {
                key(emu, FIRE);
                assertEquals(step, FlowController.getSetting(1));
                assertEquals(volumes[step - 1], (Integer) field(SoundPlayer2.class, "volume"));
                assertNotNull(musicPlayer(), "the menu music plays");
            }
            // Sound turned off through SoundPlayer2 itself stays off when a sound is asked for.
            emu.display().callSerially(() -> {
                SoundPlayer2.setVolume(0);
                SoundPlayer2.play(0);
            });
            emu.flush();
            assertNull(musicPlayer(), "no music after setVolume(0)");
            key(emu, FIRE);
            assertEquals("Off", label(form().focusedItem));
            assertEquals(0, FlowController.getSetting(1));
            assertNull(musicPlayer(), "music stopped");
            // A sound entry of a type that carries no data (type 0, for sound 0): turning sound on
            // plays nothing, and the menus go on.
            SoundPlayer2.load(new SafeDataReader(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 1, 0, 0, 1, 0, 0, 0}))));
            key(emu, FIRE);
            assertEquals(1, FlowController.getSetting(1));
            assertNull(musicPlayer(), "nothing to play");

            key(emu, DOWN, FIRE, SOFT_R);
            assertEquals("us", FlowController.languageCodes[FlowController.languageIndex]);
            assertTrue(labels(form()).startsWith("Play|Get more Games|Partner|"), labels(form()));
        }
    }
}
