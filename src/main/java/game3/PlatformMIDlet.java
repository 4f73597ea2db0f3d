package game3;

import javax.microedition.lcdui.Display;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class PlatformMIDlet implements Wrapped {
    public static PlatformMIDlet instance;
    public static Display display;
    public static GameCanvas canvas;

    public void startApp() {
        instance = this;
        // The canvas is built only on the first start; a resume after pause reuses it.
        if (display == null) {
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            // The display is taken from the wrapper, which is the actual MIDlet.
            display = Display.getDisplay(WrapperMIDlet.getInstance());
            // GameCanvas.run makes the canvas current; a second setCurrent of the same canvas
            // would let MicroEmulator send showNotify before hideNotify, and the game would wait forever
            canvas.startGame();
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }
}
