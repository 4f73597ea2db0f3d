package wrapper;

/**
 * An application hosted by {@link WrapperMIDlet}: the launcher and the games. The real MIDlet
 * forwards its lifecycle to the current one.
 */
public interface Wrapped {

    void startApp();

    void pauseApp();

    void destroyApp(boolean unconditional);
}
