package game2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * game2's text: font 0 for body text, font 1 for titles. The device's fonts cover every script,
 * so no font suffix needs files of its own. Each font has its own colour, like a bitmap font.
 */
public final class TextRenderer {

    public static Graphics graphics;

    private static Font[] fonts;

    private static final int[] colors = {0xFFFFFF, 0xFF5900};

    public static void init(Class owner) {
        fonts = new Font[] {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)};
    }

    /** Takes any anchor the callers pass: no horizontal part means LEFT, no vertical TOP; VCENTER centres. */
    public static void drawString(int font, String text, int x, int y, int anchor) {
        Font f = fonts[font];
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int vertical = anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
            vertical = Graphics.TOP;
        }
        int color = graphics.getColor();
        graphics.setFont(f);
        graphics.setColor(colors[font]);
        graphics.drawString(text, x, y, (horizontal == 0 ? Graphics.LEFT : horizontal) | (vertical == 0 ? Graphics.TOP : vertical));
        graphics.setColor(color);
    }

    public static int stringWidth(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static int getFontHeight(int font) {
        return fontHeight(font);
    }

    public static int lineHeight(int font) {
        return fontHeight(font);
    }
}
