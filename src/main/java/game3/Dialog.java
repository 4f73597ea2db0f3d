package game3;

import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers shared by the menus and the board screens: random numbers, data reading, number
 * formatting, sheet drawing and the soft-key labels.
 */
public final class Dialog
{
    private static final Random random = new Random();

    /** A random int over the whole int range. */
    public static int randomInt()
    {
        return random.nextInt();
    }

    /** A random int from min to max, both included. */
    public static int randomInt(int min, int max)
    {
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    public static int randomRange(int min, int max)
    {
        return randomInt(min, max);
    }

    public static int randomInRange(int min, int max)
    {
        return randomInt(min, max);
    }

    /** The low n bits of a random int. */
    public static int randomBits(int n)
    {
        return n >= 32 ? random.nextInt() : random.nextInt() & ((1 << n) - 1);
    }

    /** Height left for a form between its top and a bottom margin. */
    public static int availableHeight(int top, int bottom)
    {
        return MenuUtils.getScreenHeight() - top - bottom;
    }

    /** A short count, then that many UTF strings. */
    public static String[] readStringArray(SafeDataReader reader)
    {
        String[] strings = new String[Math.max(0, reader.readShort())];
        for (int i = 0; i < strings.length; i++)
            strings[i] = reader.readUTF();
        return strings;
    }

    /**
     * An image entry: a byte n, then n variants of a short length and the PNG bytes (length 0
     * leaves that variant empty). The variants fill images[slot..slot+n-1] and counts[slot] becomes
     * n. Every caller passes -1 as the last argument.
     */
    public static void readImageEntry(SafeDataReader reader, GameImage[] images, byte[] counts, int slot, int unused)
    {
        int n = reader.readByte();
        counts[slot] = (byte) n;
        for (int i = 0; i < n; i++)
        {
            byte[] data = new byte[reader.readShort()];
            reader.readFully(data);
            if (data.length > 0)
                images[slot + i] = MenuUtils.createImage(data, 0, data.length);
        }
    }

    /** count slots of image entries, each entry taking as many slots as it has variants. */
    public static void readImageEntries(SafeDataReader reader, GameImage[] images, byte[] counts, int count)
    {
        for (int slot = 0; slot < count; slot += Math.max(1, counts[slot]))
            readImageEntry(reader, images, counts, slot, -1);
    }

    public static String toRadixString(int value, int radix)
    {
        return Integer.toString(value, radix);
    }

    /** Writes value's digits in the radix into buffer at offset; returns the number written. */
    public static int formatNumber(int value, int radix, char[] buffer, int offset)
    {
        String digits = Integer.toString(value, radix);
        digits.getChars(0, digits.length(), buffer, offset);
        return digits.length();
    }

    /** Draws cell (col, row) of an image divided into cols x rows cells, top left at (x, y). */
    public static void drawSprite(GameImage sheet, int x, int y, int cols, int rows, int col, int row)
    {
        int w = sheet.image.getWidth() / cols, h = sheet.image.getHeight() / rows;
        MenuUtils.getGraphics().drawRegion(sheet, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws value with the ten-digit strip sheet, right edge at x, top at y; each digit advances
     * sheet width / 10 + gap. With zeros the number is padded to digits places, else only its own
     * digits are drawn.
     */
    public static void drawNumber(GameImage sheet, int value, int digits, int x, int y, int gap, boolean zeros)
    {
        int w = sheet.image.getWidth() / 10, h = sheet.image.getHeight();
        value = Math.abs(value);
        for (int i = 0; i < digits && (zeros || i == 0 || value > 0); i++)
        {
            x -= w;
            MenuUtils.getGraphics().drawRegion(sheet, value % 10 * w, 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x -= gap;
            value /= 10;
        }
    }

    public static void drawImageNumber(GameImage sheet, int value, int digits, int x, int y, int gap, boolean zeros)
    {
        drawNumber(sheet, value, digits, x, y, gap, zeros);
    }

    /** Tiles the sheet region (sx, sy, sw, sh) over the rectangle (x, y, w, h). */
    public static void drawPatch(int x, int y, int w, int h, GameImage sheet, int sx, int sy, int sw, int sh)
    {
        if (sw <= 0 || sh <= 0)
            return;
        GraphicsContext g = MenuUtils.getGraphics();
        javax.microedition.lcdui.Graphics graphics = g.graphics;
        int cx = graphics.getClipX(), cy = graphics.getClipY(), cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
        graphics.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += sh)
            for (int tx = x; tx < x + w; tx += sw)
                g.drawRegion(sheet, sx, sy, sw, sh, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(cx, cy, cw, ch);
    }

    public static void drawSlice(GameImage sheet, int sx, int sy, int sw, int sh, int x, int y, int transform)
    {
        if (sw > 0 && sh > 0)
            MenuUtils.getGraphics().drawRegion(sheet, sx, sy, sw, sh, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Soft-key labels at the bottom corners, as Form.paint draws them; either may be null. */
    public static void drawSoftKeys(String left, String right)
    {
        GraphicsContext g = MenuUtils.getGraphics();
        int tx = g.graphics.getTranslateX(), ty = g.graphics.getTranslateY();
        g.setClip(-tx, -ty, FlowController.screenWidth, FlowController.screenHeight);
        if (left != null)
            BitmapFont.drawString(1, left, -tx + 1, FlowController.screenHeight - ty, Graphics.BOTTOM | Graphics.LEFT);
        if (right != null)
            BitmapFont.drawString(1, right, -tx + FlowController.screenWidth - 1, FlowController.screenHeight - ty, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
