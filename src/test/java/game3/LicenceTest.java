/*
 * Runs the Python licence server, which refuses, and launches the shipped JAD. The test then
 * checks for an invalid-licence alert, dismisses it as a user would and expects the program to end
 * before any messages are loaded.
 */
package game3;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import javax.microedition.lcdui.Alert;
import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** The licence check of the shipped JAD against the refusing stand-in, before anything loads. */
class LicenceTest {
    @Test
    void refusedLicenceEndsTheProgram() throws Exception {
        Process server = new ProcessBuilder("python3", "stubs/licence_server.py", "8766").start();
        try (MicroEmu emu = new MicroEmu()) {
            // Polls until the port takes a connection, so the game does not ask before the server
            // is listening.
            emu.await(() -> {
                try (Socket s = new Socket("127.0.0.1", 8766)) { return true; } catch (Exception e) { return false; }
            }, "the licence stand-in");
            emu.launchGame("src/main/jad/jukebox.jad", 3);
            Alert alert = emu.awaitCurrent(Alert.class);
            assertTrue(alert.getTitle().startsWith("License: invalid"), alert.getTitle());
            // the user picks the alert's Dismiss command
            org.microemu.MIDletBridge.getMIDletAccess(wrapper.WrapperMIDlet.getInstance()).getDisplayAccess()
                    .commandAction(Alert.DISMISS_COMMAND, alert);
            emu.await(() -> emu.destroyed, "the program ends");
            // Still null because loading never ran after the refusal.
            assertNull(FlowController.messages, "nothing was loaded");
        } finally {
            // In finally, so the server process stops even when an assertion fails.
            server.destroy();
        }
    }
}
