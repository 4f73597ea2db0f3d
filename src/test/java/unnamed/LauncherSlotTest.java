package unnamed;

import static testkit.MicroEmu.get;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;
import wrapper.WrapperMIDlet;

/** In a JVM of its own: a started game's threads outlive the emulator. */
class LauncherSlotTest {

    @Test
    void fireOnAGameSlotStartsThatSlotsGame() {
        try (MicroEmu emu = new MicroEmu()) {
            emu.launchGame(LauncherTest.JAD, 3);
            emu.await(() -> get(WrapperMIDlet.getInstance(), "current") instanceof game3.PlatformMIDlet, "game3 started");
        }
    }
}
