/*
 * Plays the game's sounds from a table that loadSounds fills from a data stream, so loadSounds
 * must run before playSound can find anything. Each of the seven slots holds one of two things. It
 * is either a byte array of sampled audio whose last byte picks the MIME subtype, or a short
 * triple that is played as a tone, and one entry can fill several slots. playSound checks the
 * volume setting and the prompt flag first, then starts an MMAPI Player or calls Manager.playTone.
 * Only one Player is tracked at a time through currentPlayer and currentId, and stopSound releases
 * it.
 */
package game2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    public static Object sounds[];
    public static int currentId = -1;
    public static final byte volumeLevels[] = new byte[]{33, 66, 100};
    private static Player currentPlayer;
    private static final SoundPlayer instance = new SoundPlayer();
    private static final String mimeSubtypes[] = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};


    public static final void playSound(int id) {
        // The low two bits of GameCanvas.settings hold the volume step, 1 to 3, and 0 means sound
        // is off.
        if ((GameCanvas.settings & 3) != 0 && GameCanvas.soundPromptAnswered) {
            try {
                // Asking for an absent sound plays nothing, but an absent id 1 still stops
                // whatever player is running.
                if (sounds == null || id < 0 || id >= sounds.length || sounds[id] == null) {
                    if (id == 1 && currentId >= 0) {
                        stopSound();
                    }
                    return;
                }
                if (currentId >= 0 && currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                    // Ids 0 to 2 loop (see setLoopCount), so asking again for the looping sound
                    // that is already playing leaves it running instead of restarting it.
                    if (currentId == id && id >= 0 && id <= 2) {
                        return;
                    }
                    stopSound();
                }
                if (sounds[id] instanceof byte[]) {
                    // A player that is not STARTED, such as a finished one, is released here before
                    // it is replaced.
                    stopSound();
                    // The last byte of the data selects the MIME subtype.
                    byte[] soundData = (byte[]) sounds[id];
                    // The stream covers every byte except the last, which is the subtype index.
                    InputStream stream = new ByteArrayInputStream(soundData, 0, soundData.length - 1);
                    Player player = null;
                    try {
                        // For example, a last byte of 0 gives "audio/midi" and 2 gives
                        // "audio/mpeg".
                        player = Manager.createPlayer(stream, "audio/" + mimeSubtypes[soundData[soundData.length - 1]]);
                        player.realize();
                        player.prefetch();
                        player.addPlayerListener(instance);
                        // A loop count of -1 repeats without end, which is used for ids 0 to 2;
                        // every other id plays once.
                        player.setLoopCount((id >= 0 && id <= 2) ? -1 : 1);
                        VolumeControl volume;
                        if ((volume = (VolumeControl) player.getControl("VolumeControl")) != null) {
                            // Volume step 1, 2 or 3 indexes volumeLevels at 0, 1 or 2, giving
                            // level 33, 66 or 100.
                            volume.setLevel(volumeLevels[(GameCanvas.settings & 3) - 1]);
                        }
                        player.start();
                        // currentId and currentPlayer are set only after start returns, so a
                        // failure anywhere above leaves nothing tracked.
                        currentId = id;
                        currentPlayer = player;
                    } catch (Exception e) {
                        // If createPlayer failed, player is null and the resulting exception is
                        // swallowed here; currentId stays -1.
                        try {
                            player.close();
                        } catch (Exception e2) {
                        }
                    } finally {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                } else {
                    // The triple is note, duration and volume, in the order Manager.playTone takes
                    // them. Tones are not tracked, so stopSound cannot cut one short.
                    short[] toneData = (short[]) sounds[id];
                    try {
                        Manager.playTone(toneData[0], toneData[1], toneData[2]);
                    } catch (Exception ex) {
                        return;
                    }
                }
            } catch (Exception outer) {
            }
        }
    }

    public static final void stopSound() {
        // Each release step has its own try, so a failing stop still lets deallocate and close
        // run.
        if (currentId >= 0 && currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }
            try {
                currentPlayer.deallocate();
            } catch (Exception e) {
            }
            try {
                currentPlayer.close();
            } catch (Exception e) {
            }
            currentPlayer = null;
        }
        // currentId is reset even when there was no player, which marks that nothing is playing.
        currentId = -1;
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    public static final void loadSounds(DataInputStream in) throws IOException {
        Object source = null;
        // Slots are always reallocated, so sounds from an earlier load are dropped.
        sounds = new Object[7];
        for (int count = in.readShort(); count-- > 0; ) {
            try {
                // Each entry: type (4 = sampled data, 5 = tone), payload, then the sound ids using it.
                switch (in.readByte()) {
                    case 4:
                        byte[] data;
                        // The stored length excludes the trailing subtype byte, hence the extra
                        // element.
                        source = data = new byte[in.readShort() + 1];
                        in.readFully(data);
                        break;
                    case 5:
                        short[] tone;
                        (tone = new short[3])[0] = (short) in.readByte();
                        tone[1] = in.readShort();
                        tone[2] = (short) in.readByte();
                        source = tone;
                        break;
                    default:
                        // An unknown entry type ends loading, and the remaining entries are left
                        // unread.
                        return;
                }
                int refCount = in.readShort();
                while (refCount-- > 0) {
                    // Several ids can share one source object.
                    sounds[in.readByte()] = source;
                }
                // A trailing short ends each entry and is read only to skip it.
                in.readShort();
            } catch (Exception e) {
            }
        }
    }
}
