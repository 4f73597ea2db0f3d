package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws and measures the launcher's text with the system fonts: 0 normal, 1 the selected item. */
public final class TextRenderer {

    private static final int[] COLORS = {0x00000000, 0x00c00000};

    private static Font[] fonts;

    public int fontIndex;

    public void loadFont(int index) {
        fonts = new Font[] {
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
        fontIndex = index;
    }

    static Font font(int index) {
        return fonts[index];
    }

    public int getLineHeight() {
        return fonts[fontIndex].getHeight();
    }

    public int stringWidth(String text) {
        return fonts[fontIndex].stringWidth(text);
    }

    /** Like Graphics.drawString, but also takes VCENTER, which MIDP's own refuses. */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        Font font = fonts[fontIndex];
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= font.getHeight() / 2;
        }
        g.setFont(font);
        g.setColor(COLORS[fontIndex]);
        g.drawString(text, x, y, anchor);
    }

    /** Splits the text into pages of lines that fit w pixels across and h down; '\n' starts a new line. */
    public String[][] paginate(String text, int w, int h) {
        Vector lines = new Vector();
        String[] paragraphs = JukeboxCanvas.splitString(text, '\n');
        for (int i = 0; i < paragraphs.length; ++i) {
            String[] wrapped = JukeboxCanvas.wrapText(paragraphs[i], w, fontIndex);
            for (int j = 0; j < wrapped.length; ++j) lines.addElement(wrapped[j]);
        }
        int perPage = Math.max(1, h / getLineHeight());
        String[][] pages = new String[(lines.size() + perPage - 1) / perPage][];
        for (int p = 0; p < pages.length; ++p) {
            pages[p] = new String[Math.min(perPage, lines.size() - p * perPage)];
            for (int i = 0; i < pages[p].length; ++i) pages[p][i] = (String) lines.elementAt(p * perPage + i);
        }
        return pages;
    }

    public void release() {
        fonts = null;
    }

    /** The text with '%' replaced by value. */
    public static String format(String value, String text) {
        int at = text.indexOf('%');
        return at < 0 ? text : text.substring(0, at) + value + format(value, text.substring(at + 1));
    }
}
