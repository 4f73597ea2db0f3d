package game3;

import static testkit.MicroEmu.get;

import testkit.MicroEmu;

/** Drives game3 with keys as a player does: through the launcher, its menus by label, then the board. */
final class Play {
    static final String JAD = "src/test/jad/game3.jad";
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MicroEmu emu = new MicroEmu();

    /** Starts the program, game3 from the launcher's slot 3, and goes past its first-run questions to the main menu. */
    Play start() {
        emu.launchGame(JAD, 3);
        for (int tries = 3; ; tries--) {            // loading takes longer on a busy machine
            try {
                emu.await(() -> form() != null && menuIdle(), "game3's first menu");
                break;
            } catch (AssertionError e) {
                if (tries == 1) throw e;
            }
        }
        while (!labels().startsWith("Play")) choose(labels().substring(0, labels().indexOf('|')).trim());
        return this;
    }

    static FlowController flow() {
        return FlowController.instance;
    }

    static int stage() {
        return flow() == null ? -1 : (Integer) get(flow(), "stage");
    }

    static Form form() {
        return flow() == null ? null : (Form) get(flow(), "currentForm");
    }

    static boolean menuIdle() {
        FlowController g = flow();
        return stage() == 2 && (Integer) get(FlowController.class, "pendingKey") == 0 && !(Boolean) get(g, "sliding")
                && !(Boolean) get(g, "headerOpening") && !(Boolean) get(g, "headerClosing");
    }

    static String label(Item it) {
        return it.content instanceof String ? (String) it.content
                : it.labels != null && it.textIndex >= 0 && it.textIndex < it.labels.length ? it.labels[it.textIndex] : "";
    }

    /** The current form's item labels, "a | b | ". */
    static String labels() {
        StringBuilder s = new StringBuilder();
        if (form() == null) return "";
        for (Object o : form().items) s.append(label((Item) o)).append(" | ");
        return s.toString();
    }

    /** Moves the focus to the item with this label and presses fire until the menu moves on. */
    Play choose(String label) {
        emu.await(Play::menuIdle, "menu ready for " + label);
        Form f = form();
        int index = -1;
        for (int i = 0; i < f.items.size(); i++) if (label(((Item) f.items.elementAt(i))).equals(label)) index = i;
        if (index < 0) throw new AssertionError(label + " not in " + labels());
        for (int n = 0; n < 20 && f.focusIndex != index; n++) menuKey(f.focusIndex < index ? DOWN : UP);
        for (int n = 0; n < 5 && form() == f && stage() == 2; n++) {
            menuKey(FIRE);
            MicroEmu.pause(150);
        }
        return this;
    }

    void menuKey(int code) {
        emu.key(code);
        emu.await(() -> stage() != 2 || menuIdle(), "key handled");
    }

    /** Play > game > type (e.g. "Reversi", "Single game"), past the intro, to the first mover's turn. */
    Play game(String game, String type) {
        choose("Play").choose(game).choose(type);
        return begin();
    }

    /** Waits for the loaded board's intro (state 101), then fires past it and any intro text (100). */
    Play begin() {
        emu.await(() -> stage() == 3 && board() != null && state() == 101, "the board's intro");
        for (int n = 0; n < 100 && state() >= 100; n++) {
            if (state() == 101 || state() == 100) key(FIRE);
            MicroEmu.pause(50);
        }
        emu.await(() -> state() < 100, "the first turn");
        return this;
    }

    /** Right soft key in a game: the pause menu. */
    Play pause() {
        emu.key(SOFT_RIGHT);
        emu.await(() -> menuIdle() && form() == get(flow(), "pauseForm"), "the pause menu");
        return this;
    }

    /** The pause menu's item (a GameMenuScreen field, e.g. "resumeItem"), then "yes" on its confirmation if one comes. */
    Play pauseItem(String field) {
        Form pause = form();
        choose(label((Item) get(flow(), field)));
        if (stage() == 2 && form() != pause && labels().contains("?")) choose(label((Item) form().items.elementAt(0)));
        return this;
    }

    static GameScreen2 board() {
        return FlowController.screen == null ? null : (GameScreen2) get(FlowController.screen, "subMenu");
    }

    static int state() {
        return (Byte) get(board(), "state");
    }

    void await(java.util.function.BooleanSupplier c, String what) {
        emu.await(c, what);
    }

    /** Waits for the end of the game (126, then 127); the screen sets the result just around it. */
    void gameOver() {
        emu.await(() -> stage() == 2 || state() >= 126, "the game over");
        MicroEmu.pause(300);                        // a few game ticks: the result fields are set
    }

    /** A key on the board: waits until the game took it. */
    void key(int code) {
        emu.key(code);
        emu.await(() -> GameScreen.keyState == 0, "the board took the key");
    }

    /** Othello: moves the cursor to (x, y) with the arrows. */
    void moveTo(int x, int y) {
        GameScreen2 b = board();
        while ((Integer) get(b, "cursorX") != x) key((Integer) get(b, "cursorX") < x ? RIGHT : LEFT);
        while ((Integer) get(b, "cursorY") != y) key((Integer) get(b, "cursorY") < y ? DOWN : UP);
        await(() -> state() != 6, "the cursor settled");
    }

    /** Connect Four: moves the piece over the column and drops it. */
    void drop(int column) {
        while ((Integer) get(board(), "dropColumn") != column) key((Integer) get(board(), "dropColumn") < column ? RIGHT : LEFT);
        key(FIRE);
    }

    /** Checkers: moves the destination marker from the picked piece to (col, row) and selects it. */
    void jumpTo(int col, int row) {
        GameScreen2 b = board();
        while ((Integer) get(b, "targetRow") != row) key((Integer) get(b, "targetRow") > row ? UP : DOWN);
        while ((Integer) get(b, "targetCol") != col) key((Integer) get(b, "targetCol") < col ? RIGHT : LEFT);
        key(FIRE);
    }

    void close() {
        emu.close();
    }
}
