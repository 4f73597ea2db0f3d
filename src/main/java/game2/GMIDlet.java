package game2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.Wrapped;

/**
 * game2's application, started by the launcher through {@link wrapper.WrapperMIDlet}, plus the
 * shared image slots and their loading and drawing helpers.
 *
 * An image entry is a short length and that many bytes of PNG. An image pack is a byte count of
 * variants (palettes), each an image entry.
 */
public final class GMIDlet implements Wrapped {

    public static Graphics graphics;

    public static Image[] images;

    /** Per slot: low 7 bits the variant count, bit 8 + v set once variant v is loaded. */
    public static short[] imageInfo;

    private GameCanvas canvas;

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.start();
        }
    }

    public void pauseApp() {
    }

    /** Ends the canvas loop; run() then notifies the MIDlet's destruction. */
    public void destroyApp(boolean unconditional) {
        SoundPlayer.stopSound();
        if (canvas != null) {
            canvas.runState = -1;
        }
    }

    public void exit() {
        destroyApp(true);
    }

    public static void vibrate(int millis) {
        if (GameCanvas.getSetting(4) != 0) {
            GameCanvas.instance.display.vibrate(millis);
        }
    }

    public static void initImages(int count) {
        images = new Image[count];
        imageInfo = new short[count];
    }

    /** Reads one image entry; a slot of -1 only returns it. */
    public static Image readImage(DataInputStream in, int slot) throws IOException {
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        Image image = Image.createImage(data, 0, data.length);
        if (slot >= 0) {
            images[slot] = image;
            prepareImage(slot);
        }
        return image;
    }

    /** Marks a slot filled from outside a pack as one loaded variant. */
    public static void prepareImage(int slot) {
        imageInfo[slot] = 1 | 1 << 8;
    }

    /**
     * Reads an image pack. Variant -1 takes every variant with multi, else the first; a variant
     * past the last takes the last. With multi, variant v goes to slot + v, else to slot.
     */
    public static void loadImages(DataInputStream in, Image[] dest, short[] info, int slot, int variant, boolean multi)
            throws IOException {
        int count = in.readByte();
        int wanted = Math.min(variant, count - 1);
        info[slot] = (short) (info[slot] & ~0x7F | count);
        for (int v = 0; v < count; v++) {
            byte[] data = new byte[in.readShort()];
            in.readFully(data);
            if (variant < 0 ? multi || v == 0 : v == wanted) {
                dest[multi ? slot + v : slot] = Image.createImage(data, 0, data.length);
                info[slot] |= 1 << 8 + v;
            }
        }
    }

    /** Draws nothing for an image not loaded yet. */
    public static void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    public static void drawImage(int slot, int x, int y, int anchor) {
        drawImage(images[slot], x, y, anchor);
    }

    /** Draws cell (column, row) of an image cut into columns x rows, top-left at x, y. */
    public static void drawImageFrame(Image image, int x, int y, int columns, int rows, int column, int row) {
        if (image != null) {
            int w = image.getWidth() / columns;
            int h = image.getHeight() / rows;
            graphics.drawRegion(image, column * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawFrame(int slot, int x, int y, int columns, int rows, int column, int row) {
        drawImageFrame(images[slot], x, y, columns, rows, column, row);
    }

    public static int getImageHeight(int slot) {
        return images[slot].getHeight();
    }

    public static int getImageWidth(int slot) {
        return images[slot].getWidth();
    }
}
