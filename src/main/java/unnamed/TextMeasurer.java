package unnamed;

/** Measures text in the launcher's fonts: 0 normal, 1 the selected item. */
public final class TextMeasurer {

    public static int stringWidth(int font, String text) {
        return TextRenderer.font(font).stringWidth(text);
    }
}
