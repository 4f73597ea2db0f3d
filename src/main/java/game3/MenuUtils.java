/*
 * Wraps MIDP platform services for the rest of the game: system fonts, a blocking alert, sleeping,
 * app properties and platform requests, resource and URL streams, image decoding and one save
 * record per slot. Resources and images are read from under "/d", and each save slot is record 1
 * of a record store named "d_RMS" plus the slot number. Reads and writes report failure by
 * returning null or doing nothing rather than throwing.
 */
package game3;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

final public class MenuUtils {
    static Graphics graphics;
    /**
     * One context shared by every caller of getGraphics.
     */
    final static GraphicsContext graphicsContext = new GraphicsContext();
    private static Font[] fonts;

    /**
     * Six system fonts in pairs, plain then bold, for small, medium and large sizes.
     */
    static void initFonts() {
        fonts = new Font[6];
        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public static void shutdownApp() {
        GameCanvas.stopGame();
    }

    /**
     * Blocks the calling thread, polling once a second, until PlatformMIDlet.canvas is current
     * again; any exception, such as an interrupt, ends the wait early.
     */
    public static void showAlert(String msg) {
        Alert alert = new Alert(msg);
        alert.setType(AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(new BackCommandListener());
        Display display = PlatformMIDlet.display;
        display.setCurrent(alert);
        try {
            do {
                Thread.sleep(1000L);
            } while (display.getCurrent() != PlatformMIDlet.canvas);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Zero or a negative time yields instead of sleeping; an interrupt ends the sleep early
     * without an error.
     */
    public static void sleepMillis(int ms) {
        if (ms <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(ms);
            return;
        } catch (InterruptedException e) {
            return;
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void copyArray(Object src, int srcPos, Object dest, int destPos, int len) {
        System.arraycopy(src, srcPos, dest, destPos, len);
    }

    public static String getAppProperty(String key) {
        return WrapperMIDlet.getInstance().handleGetAppProperty(key);
    }

    /**
     * releaseAll runs before the URL is handed over. A failing request is ignored, and the 300 ms
     * pause follows either way.
     */
    public static void platformRequest(String url) {
        UpdateNode.releaseAll();
        try {
            WrapperMIDlet.getInstance().handlePlatformRequest(url);
        } catch (Exception e) {
        }
        sleepMillis(300);
    }

    /**
     * Any Throwable while opening, Errors included, gives null.
     */
    public static SafeDataReader openDataStream(String url) {
        try {
            DataInputStream dis = Connector.openDataInputStream(url);
            return new SafeDataReader(new DataInputStream(dis));
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * A leading slash gets "/d", otherwise "/d/": both "l5" and "/l5" become "/d/l5". Returns null
     * when the resource does not exist.
     */
    public static SafeDataReader openResourceStream(String resourceName) {
        InputStream input = PlatformMIDlet.instance.getClass().getResourceAsStream(
                new StringBuffer().append(resourceName.startsWith("/") ? "/d" : "/d/").append(resourceName).toString());
        if (input == null) {
            return null;
        }
        return new SafeDataReader(new DataInputStream(input));
    }

    /**
     * Slot 3 reads store "d_RMS3"; only its first record is read.
     */
    public static byte[] readRecord(int slot) {
        return readRecordStore(new StringBuffer().append("RMS").append(slot).toString(), 0);
    }

    public static void writeRecord(int slot, byte[] data, int dataLength) {
        try {
            writeRecordStore(new StringBuffer().append("RMS").append(slot).toString(), 0, data, dataLength);
        } catch (Exception e) {
        }
    }

    /**
     * Opens without creating, so a missing store ends in the catch and gives null, as does an
     * empty one. The store is closed in finally on every path.
     */
    private static byte[] readRecordStore(String storeName, int slotIndex) {
        RecordStore rs = null;
        int numRecords;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append("d_").append(storeName).toString(), false);
            numRecords = rs.getNumRecords();
            if (numRecords < 1) {
                return null;
            }
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Creates the store when needed. An empty store gets dataLength bytes added as record 1,
     * otherwise record 1 is overwritten; failures are dropped and the store is still closed.
     */
    private static void writeRecordStore(String storeName, int slotIndex, byte[] data, int dataLength) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append("d_").append(storeName).toString(), true);
            int n = rs.getNumRecords();
            if (n < 1) {
                int toAdd = (1 - n) - 1;
                for (int i = 0; i < toAdd; i++) {
                    rs.addRecord(data, 0, 1);
                }
                rs.addRecord(data, 0, dataLength);
            } else {
                rs.setRecord(1, data, 0, dataLength);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * The SoundPlayer is returned through its UpdateNode type.
     */
    public static UpdateNode createSoundPlayer(int type, byte[] data) {
        return new SoundPlayer(type, data);
    }

    public static GraphicsContext getGraphics() {
        return graphicsContext;
    }

    public static int getScreenWidth() {
        return GameCanvas.screenWidth;
    }

    public static int getScreenHeight() {
        return GameCanvas.screenHeight;
    }

    /**
     * Decodes length bytes from the start of buffer, whatever the second argument holds.
     */
    public static GameImage createImage(byte[] buffer, int ignoredOffset, int length) {
        return new GameImage(Image.createImage(buffer, 0, length));
    }

    /**
     * Uses the same "/d" path rule as openResourceStream; gives null when the resource is missing
     * or cannot be decoded.
     */
    public static GameImage loadImage(String resourceName) {
        Image image = null;
        InputStream stream = PlatformMIDlet.instance.getClass().getResourceAsStream(
                new StringBuffer().append(resourceName.startsWith("/") ? "/d" : "/d/").append(resourceName).toString());
        if (stream != null) {
            image = readImage(stream);
        }
        if (image == null) {
            return null;
        }
        return new GameImage(image);
    }

    /**
     * The stream is closed on every path. After a decode there is a 50 ms pause; an Exception
     * gives null, and any other Throwable is thrown again after closing.
     */
    private static Image readImage(InputStream stream) {
        try {
            Image image = Image.createImage(stream);
            sleepMillis(50);
            try {
                stream.close();
            } catch (Exception e) {
            }
            return image;
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
            return null;
        } catch (Throwable th) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            throw th;
        }
    }

    /**
     * Only asks GameCanvas for a repaint.
     */
    public static void pauseApp() {
        GameCanvas.requestRepaint();
    }
}
