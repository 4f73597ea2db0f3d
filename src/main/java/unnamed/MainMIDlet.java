package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/** Hosts the launcher inside the wrapper: shows the jukebox canvas and runs its thread. */
public class MainMIDlet implements Wrapped {

    public static MainMIDlet instance;

    private JukeboxCanvas canvas;

    public void startApp() {
        if (canvas != null) return;
        // Must be set before JukeboxCanvas is loaded: its appVersion reads it.
        instance = this;
        canvas = new JukeboxCanvas();
        canvas.loadSettings();
        canvas.loadLanguages();
        Display.getDisplay(WrapperMIDlet.getInstance()).setCurrent(canvas);
        new Thread(canvas).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public String getAppProperty(String key) {
        return WrapperMIDlet.getInstance().handleGetAppProperty(key);
    }

    /** "jad:Property" reads the URL from the application property; "jad:Property|prefix" appends it to prefix. */
    public String resolveUrl(String value) {
        if (!value.startsWith("jad:")) {
            return value;
        }
        value = value.substring(4);
        int separator = value.lastIndexOf('|');
        String url = getAppProperty(separator == -1 ? value : value.substring(0, separator));
        if (separator == -1 || url == null || value.substring(separator + 1).trim().length() == 0) {
            return url;
        }
        String fullUrl = value.substring(separator + 1) + "&url=" + urlEncode(url);
        return fullUrl.length() > 128 ? url : fullUrl;
    }

    /** A space becomes '+'; letters, digits, '-', '_' and '.' stay; others become '%' and their hex code. */
    private static String urlEncode(String text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == ' ') {
                buffer.append('+');
            } else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '-' || c == '_' || c == '.') {
                buffer.append(c);
            } else {
                buffer.append('%').append(Integer.toHexString(c).toUpperCase());
            }
        }
        return buffer.toString();
    }

    public static void openUrl(String url) {
        try {
            WrapperMIDlet.getInstance().handlePlatformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A short count, then that many UTF strings. */
    public static String[] readLanguageCodes(DataInputStream in) throws IOException {
        String[] codes = new String[in.readShort()];
        for (int i = 0; i < codes.length; ++i) codes[i] = in.readUTF();
        return codes;
    }
}
