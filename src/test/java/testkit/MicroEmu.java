package testkit;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.*;
import java.util.concurrent.*;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;

/** In-process headless MicroEmulator 2.0.4 for tests: starts a MIDlet, sends keys, reads the screen. */
public final class MicroEmu implements AutoCloseable {

    public final List<String> platformRequests = new CopyOnWriteArrayList<>();
    /** Set when the program calls notifyDestroyed(). */
    public volatile boolean destroyed;
    /** Set once the host has finished its notifyDestroyed (its own launcher started). */
    private volatile boolean destroyDone;
    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private final Common common;
    private MIDlet midlet;
    private static boolean startedBefore;

    private final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { platformRequests.add(url); return false; }
    };

    public MicroEmu() {
        common = new Common(context);
    }

    /** Starts the MIDlet with the given JAD (startApp runs on the calling thread). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends MIDlet> T start(Class<T> midletClass, String jad, String... extraArgs) {
        // A phone starts each run in a fresh VM; here the classes stay loaded, and the launcher's
        // static state is the one static its start does not set. Games keep more statics: one
        // start of a game per test class (each test class runs in a JVM of its own).
        if (startedBefore) set(unnamed.JukeboxCanvas.class, "state", 0);
        startedBefore = true;
        List params = new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "--propertiesjad", jad));
        params.addAll(Arrays.asList(extraArgs));
        params.add(midletClass.getName());
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notifyDestroyed")) destroyed = true;
                    try {
                        return method.invoke(real, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    } finally {
                        if (destroyed) destroyDone = true;
                    }
                }));
        // The host keeps its players in a plain ArrayList, and a player it stops also closes itself
        // on the sound line's thread while the game closes it: one lock keeps the list whole.
        set(MIDletBridge.class, "players", new ArrayList<Object>() {
            public synchronized boolean add(Object o) { return super.add(o); }
            public synchronized boolean remove(Object o) { return super.remove(o); }
            public synchronized Object[] toArray() { return super.toArray(); }
            public synchronized void clear() { super.clear(); }
        });
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (!midletClass.isInstance(m)) throw new IllegalStateException("MIDlet did not start, current is " + m);
        midlet = m;
        return (T) m;
    }

    /**
     * Starts the program as a user does: the launcher's splashes, its first language if it asks,
     * then down to the menu slot and fire, which starts that slot's game.
     */
    public wrapper.WrapperMIDlet launchGame(String jad, int slot, String... extraArgs) {
        wrapper.WrapperMIDlet m = start(wrapper.WrapperMIDlet.class, jad, extraArgs);
        await(() -> launcherState() == 2 || launcherState() == 3, "the launcher's language list or menu");
        if (launcherState() == 2) key(-5);
        await(() -> launcherState() == 3, "the launcher's menu");
        for (int i = 0; i < slot; i++) key(-2);
        key(-5);
        return m;
    }

    /** The launcher's state: 1 splash, 2 language list, 3 menu, 4 more games, 5 about, 101 exit prompt. */
    public static int launcherState() {
        return (Integer) get(unnamed.JukeboxCanvas.class, "state");
    }

    /** Sets a static field, private or not. */
    public static void set(Class<?> c, String name, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field, private or not, of an object or (given a Class) a static one. */
    public static Object get(Object target, String name) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            while (true) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    if ((c = c.getSuperclass()) == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Display display() { return Display.getDisplay(midlet); }

    private DisplayAccess displayAccess() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    /** Waits until everything queued on the emulator's event thread so far has run. */
    public void flush() {
        CountDownLatch latch = new CountDownLatch(1);
        display().callSerially(latch::countDown);
        try {
            // A program that ends meanwhile takes its event thread with it.
            if (!latch.await(5, TimeUnit.SECONDS) && !destroyed) throw new AssertionError("event thread stuck");
        } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** Waits until Display.getCurrent() is an instance of type. */
    public <D extends Displayable> D awaitCurrent(Class<D> type) {
        return await(() -> type.isInstance(display().getCurrent()), "current displayable is a " + type.getName())
                ? type.cast(display().getCurrent()) : null;
    }

    /** Polls the condition on the event thread's pace for up to 15 s; fails the test if it never holds. */
    public boolean await(java.util.function.BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (destroyed || midlet == null) { if (condition.getAsBoolean()) return true; pause(50); continue; }
            flush();
            if (condition.getAsBoolean()) return true;
            pause(20);
        }
        throw new AssertionError("timed out waiting: " + what);
    }

    public static void pause(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** Key press and release through the emulator's event queue, like a real key. */
    public void key(int... keyCodes) {
        for (int keyCode : keyCodes) {
            displayAccess().keyPressed(keyCode);
            displayAccess().keyReleased(keyCode);
            flush();
        }
    }

    /** Copy of the last headless frame. */
    public BufferedImage screen() {
        displayAccess().repaint();
        flush();
        J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
        if (img == null) return null;
        BufferedImage src = (BufferedImage) img.getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** destroyApp(true): cancels the Display's timer and its event thread. */
    @Override
    public void close() {
        if (midlet == null) return;
        try {
            closeMediaPlayersSafely();
            if (!destroyed) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            // The host ends a program on the program's thread; the next start waits for it.
            for (int i = 0; destroyed && !destroyDone && i < 100; i++) pause(50);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            MIDletBridge.clear();
            midlet = null;
            stopInputMethodTimer();
        }
    }

    private static void closeMediaPlayersSafely() {
        try {
            java.lang.reflect.Field f = MIDletBridge.class.getDeclaredField("players");
            f.setAccessible(true);
            List<?> players = (List<?>) f.get(null);
            Object[] copy = players.toArray();
            players.clear();
            for (Object p : copy) {
                try { ((javax.microedition.media.Player) p).close(); } catch (RuntimeException ignored) { }
            }
        } catch (ReflectiveOperationException e) { /* best effort */ }
    }

    private void stopInputMethodTimer() {
        try {
            java.lang.reflect.Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
            f.setAccessible(true);
            ((java.util.Timer) f.get(context.getDeviceInputMethod())).cancel();
            ((J2SEInputMethod) context.getDeviceInputMethod()).dispose();
        } catch (ReflectiveOperationException e) { /* best effort */ }
    }
}
