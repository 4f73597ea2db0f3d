package wrapper;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * The one real MIDlet. It hosts the launcher and the game it starts, and lends them the MIDlet's
 * final methods through the handle* methods.
 */
public class WrapperMIDlet extends MIDlet {

    private static WrapperMIDlet instance;

    private Wrapped current;

    public WrapperMIDlet() {
        instance = this;
    }

    public static WrapperMIDlet getInstance() {
        return instance;
    }

    /**
     * Creates the named application and starts it. The launcher has let go of its screen by
     * then, so a null or unknown name ends the program.
     */
    public void executeMIDlet(String className) {
        try {
            current = (Wrapped) Class.forName(className).newInstance();
        } catch (Exception e) {
            notifyDestroyed();
            return;
        }
        current.startApp();
    }

    public String handleGetAppProperty(String key) {
        return getAppProperty(key);
    }

    public void handlePlatformRequest(String url) throws ConnectionNotFoundException {
        platformRequest(url);
    }

    public void handleNotifyDestroyed() {
        notifyDestroyed();
    }

    protected void startApp() {
        if (current == null) {
            executeMIDlet("unnamed.MainMIDlet");
        } else {
            current.startApp();
        }
    }

    protected void pauseApp() {
        if (current != null) current.pauseApp();
    }

    protected void destroyApp(boolean unconditional) {
        if (current != null) current.destroyApp(unconditional);
    }
}
