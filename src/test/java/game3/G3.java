package game3;

import testkit.MicroEmu;

/** game3 started from the launcher's slot 3, and keys that wait until the menus have taken them. */
final class G3 {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static final String JAD = "src/test/jad/game3.jad";

    /** Starts game3 as a user does and waits for its first menu. */
    static MicroEmu start(String jad, String... emulatorArgs) {
        MicroEmu emu = new MicroEmu();
        emu.launchGame(jad, 3, emulatorArgs);
        for (int i = 0; ; i++) {
            try {
                emu.await(() -> FlowController.instance != null && stage() == 2 && idle(), "game3's first menu");
                return emu;
            } catch (AssertionError e) {
                if (i == 2) throw e;  // splash and loading take some seconds more on a busy machine
            }
        }
    }

    /** Starts game3, picks the first language and answers the sound prompt with No. */
    static MicroEmu toMainMenu() {
        MicroEmu emu = start(JAD);
        key(emu, FIRE, SOFT_R);
        return emu;
    }

    static GameMenuScreen game() {
        return (GameMenuScreen) FlowController.instance;
    }

    static int stage() {
        return (Integer) MicroEmu.get(FlowController.instance, "stage");
    }

    static Form form() {
        return (Form) MicroEmu.get(FlowController.instance, "currentForm");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        return (T) MicroEmu.get(target, name);
    }

    static boolean idle() {
        Object g = FlowController.instance;
        return !(Boolean) field(g, "sliding") && !(Boolean) field(g, "headerOpening") && !(Boolean) field(g, "headerClosing");
    }

    private static int frames() {
        return (Integer) field(GameMenuScreen.class, "frameCounter");
    }

    /** Presses each key once the menus are still, and waits until a menu tick has handled it. */
    static void key(MicroEmu emu, int... codes) {
        for (int code : codes) {
            emu.await(G3::idle, "menus at rest");
            emu.key(code);
            if (stage() != 2) continue;
            emu.await(() -> (Integer) field(FlowController.class, "pendingKey") == 0, "key taken");
            int f = frames();
            emu.await(() -> frames() >= f + 2 || stage() != 2, "a menu tick");
            emu.await(G3::idle, "menus at rest");
        }
    }

    /** The text an item shows. */
    static String label(Item item) {
        switch (item.kind) {
            case 3: return item.labels[item.textIndex];
            case 4: return (String) item.content;
            case 6: return item.labels[((int[]) item.content)[item.index]];
            case 7: return ((String[]) item.content)[item.index];
            default: return null;
        }
    }

    static String labels(Form form) {
        StringBuilder s = new StringBuilder();
        for (Object item : form.items) s.append(s.length() > 0 ? "|" : "").append(label((Item) item));
        return s.toString();
    }

    /** Moves the focus to the item showing text and presses fire. */
    static void select(MicroEmu emu, String text) {
        int target = -1;
        for (int i = 0; i < form().items.size(); i++) if (text.equals(label((Item) form().items.elementAt(i)))) target = i;
        if (target < 0) throw new AssertionError(text + " not in " + labels(form()));
        for (int i = 0; i < 12 && form().focusIndex != target; i++) key(emu, form().focusIndex < target ? DOWN : UP);
        key(emu, FIRE);
    }
}
