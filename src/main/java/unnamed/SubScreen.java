package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A full-screen text overlay; while visible it is painted instead of the launcher and keys are ignored. */
public final class SubScreen {

    public static boolean visible;

    private static String text;
    private static Font font;

    public static void setText(String value, Font f) {
        text = value;
        font = f;
    }

    public static void sizeChanged(int w, int h) {
        // paint fills whatever area it is given, so the size needs no keeping.
    }

    public static void paint(Graphics g) {
        g.setColor(0x00ffffff);
        int width = g.getClipWidth();
        g.fillRect(g.getClipX(), g.getClipY(), width, g.getClipHeight());
        if (text == null) return;
        g.setColor(0);
        g.setFont(font);
        String[] lines = JukeboxCanvas.wrapText(text, width - 10, 0);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 5, 5 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
