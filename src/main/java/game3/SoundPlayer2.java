/*
 * Plays numbered game sounds through players built by load and keeps all state in static fields.
 * load reads the players and maps each sound number to a 1-based player slot in soundIds. play
 * resolves that slot, stops a different sound that is playing, applies the volume and starts the
 * player. setVolume with 0 disables and stops playback, while 1 to 3 pick a level from
 * volumeLevels. play before load throws NullPointerException because soundIds is still null.
 */
package game3;

public final class SoundPlayer2
{
    /**
     * Gives the media type passed to createSoundPlayer, chosen by the byte read after each type 4
     * sound.
     */
    private static final int[] mediaTypes = new int[]
    {
        0,
        1,
        4,
        -1,-1,-1,-1,
        2,
        -1
    };

    private static int volume = 100;
    private static boolean enabled = true;
    private static int[] soundIds;
    private static UpdateNode[] players;
    /**
     * Slot of the player last started, or -1 when none.
     */
    private static int currentPlayer = -1;
    private static boolean isSonyEricssonZ750i = false;
    /**
     * Levels for volume settings 1 to 3; setVolume(2) selects 66.
     */
    private static byte[] volumeLevels = new byte[]
    {
        33, 66, 100
    };

    /**
     * Replaces the level table when the platform property starts with the prefix tested below;
     * without the property nothing changes.
     */
    public SoundPlayer2()
    {
        String platform;
        if ((platform = System.getProperty("microedition.platform")) == null)
            return;

        if ((isSonyEricssonZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I")))
            volumeLevels = new byte[]
            {
                55, 75, 99
            };
    }

    public static void setVolume(int volume)
    {
        if (volume == 0)
        {
            if (enabled)
            {
                enabled = false;
                stop();
            }
            return;
        }

        enabled = true;
        // The volume must be 1 to 3 here, because it indexes volumeLevels.
        SoundPlayer2.volume = volumeLevels[volume - 1];

        UpdateNode player;
        // Applies the new level to the sound currently playing.
        if (currentPlayer >= 0 && (player = players[currentPlayer]) != null)
        {
            player.setVolume(SoundPlayer2.volume);
        }
    }

    public static void play(int index)
    {
        if (!enabled)
            return;
        // Also silent while setting 1 is 0.
        if (FlowController.getSetting(1) == 0)
            return;

        index = soundIds[index];

        // get the associated player
        UpdateNode player;
        // Sound numbers never linked stay 0 in soundIds, and slot 0 of players is never filled, so
        // they play nothing.
        if ((player = players[index]) == null)
            return;

        // stop previous sound
        if (currentPlayer >= 0 && index != currentPlayer)
        {
            // Replaying the same sound keeps its player; only a different one is released first.
            stop();
        }

        player.setVolume(volume);
        player.play();

        currentPlayer = index;
    }

    public static void stop()
    {
        if (currentPlayer >= 0)
        {
            UpdateNode player;
            if ((player = players[currentPlayer]) != null)
            {
                player.release();
            }

            currentPlayer = -1;
        }
    }

    /**
     * Stream: short player count, then per player a byte type; types 1, 2 and 4 carry a short
     * length and that many bytes, and type 4 is followed by a media type byte. Next come a short
     * link count, one byte of sound number per link, and a trailing short that is skipped.
     */
    public static void load(SafeDataReader reader)
    {
        soundIds = new int[12];

        // init players
        int playerCount = reader.readShort();
        // Slot 0 is left empty, so 0 in soundIds means no player.
        players = new UpdateNode[playerCount + 1];
        for (int playerIndex = 1; playerIndex <= playerCount; playerIndex++)
        {
            // read sound type
            byte soundType = reader.readByte();
            byte[] data = null;

            // read sound data
            int mediaType = 0, dataLen;
            switch (soundType)
            {
                case 4:
                    // Types 1, 2 and 4 read the same length-prefixed bytes; type 1 uses media type
                    // 1, type 2 media type 0, and type 4 looks its media type up in mediaTypes.
                    data = new byte[dataLen = reader.readShort()];
                    reader.readFully(data);
                    mediaType = mediaTypes[reader.readUnsignedByte()];
                    break;
                case 1:
                    mediaType = 1;
                    data = new byte[dataLen = reader.readShort()];
                    reader.readFully(data);
                    break;
                case 2:
                    mediaType = 0;
                    data = new byte[dataLen = reader.readShort()];
                    reader.readFully(data);
                    break;
            }

            UpdateNode player = MenuUtils.createSoundPlayer(mediaType, data);
            players[playerIndex] = player;

            int linkCount = reader.readShort();
            while (linkCount-- > 0)
            {
                // associate sound index with player
                int soundIndex = reader.readByte();
                // soundIndex must be 0 to 11 to fit soundIds; a sound linked twice keeps the last
                // player.
                soundIds[soundIndex] = playerIndex;

                // Sound number 0 or below gets loop count -1 and all others 1; each link sets it
                // again, so the last link decides.
                player.setLoopCount(soundIndex <= 0 ? -1 : 1);
            }

            reader.readShort();
        }
    }
}
