/*
 * Unit behaviour is tested through the static state of Game, Effects and Utils, so grid() rebuilds
 * that state before each test and tick() moves time forward. put() rests a unit in a cell through
 * Game.remember, while launch() adds a unit to Game.moving with a pixel start, a target and a
 * delay. Assertions read the grid back through unitAt and headAt, the score and flag fields, and
 * the records that last() finds in the Effects vectors.
 */
package game;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Unit's jobs run through Game on a 3 x 4 grid of 16-pixel cells; row r sits at y = 16 * r. */
class UnitTest {

    /**
     * Runs before every test because all this state is static; without it, units, score or effects
     * from one test would carry into the next.
     */
    @BeforeEach
    void grid() {
        // Indexed [row][col]: 4 rows of 3 columns, which is why inBounds(2, 3) holds and
        // inBounds(3, 0) fails below.
        Game.cells = new Unit[4][3];
        Game.flagGrid = new byte[2][3];
        Game.cell = 16;
        Game.floorY = 80;
        Game.phase = 3;
        Game.difficulty = 2;
        Game.score = Game.killCount = Game.combo = Game.bonus = Game.pendingFlags = Game.hurryTimer = Game.mode = 0;
        Game.moving.removeAllElements();
        Effects.effects.removeAllElements();
        Effects.sprites.removeAllElements();
        // The player stands at pixel (16, 64), so the item tests drop units in column 1 to reach
        // it and column 0 to miss it.
        Game.player = new Game.Player();
        Game.player.x = 16;
        Game.player.y = 64;
        Unit.hitOffsets = new byte[] { 0, 0, 16, 16 };
        Unit.riseSpeed = 4;
        Utils.frameSets = new byte[128][2];
    }

    /** A unit resting in the grid at (col, row). */
    static Unit put(int kind, int col, int row) {
        // Start and target pixels are equal, so the unit begins at rest in its cell.
        Unit u = new Unit(0, kind, 0, 0, col * 16, row * 16, col * 16, row * 16, col, row, 0);
        Game.remember(u);
        return u;
    }

    /** A unit moving on its own from pixel y toward targetY. */
    static Unit launch(int side, int kind, int flags, int col, int y, int targetY, int delay) {
        // The row is always 3, the bottom one, while the caller sets the pixel start and target
        // freely.
        Unit u = new Unit(side, kind, flags, 0, col * 16, y, col * 16, targetY, col, 3, delay);
        Game.moving.addElement(u);
        return u;
    }

    /** What the game's loop does each tick: update every unit in the grid and every moving one. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            Vector all = new Vector();
            // Grid units come first, then moving units not already listed, so a unit held in both
            // places updates only once per tick.
            for (Unit[] row : Game.cells) for (Unit u : row) if (u != null) all.addElement(u);
            for (Object u : Game.moving) if (!all.contains(u)) all.addElement(u);
            for (Object u : all) ((Unit) u).update();
            // The clock advances after all updates, so every unit in one tick reads the same tick
            // count.
            Utils.clock.ticks++;
        }
    }

    /** The last record with this id that Effects keeps in v. */
    static int[] last(Vector v, int id) {
        // Searches from the end so the newest record wins; slot 0 of each record holds its id.
        for (int i = v.size() - 1; i >= 0; i--) if (((int[]) v.elementAt(i))[0] == id) return (int[]) v.elementAt(i);
        return null;
    }

    @Test
    void risingUnitLandsUnderTheColumnHead() {
        Unit head = put(2, 0, 0);
        // Rises from y 64 toward 0, but row 0 is taken, so after 8 ticks it stops at y 16 in row 1
        // and becomes the column head.
        Unit u = launch(0, 2, 0x2001, 0, 64, 0, 8);
        tick(6);
        assertNull(Game.unitAt(0, 1));
        tick(2);
        assertSame(u, Game.unitAt(0, 1));
        assertSame(u, Game.headAt(0));
        assertEquals(16, u.y);
        assertEquals(0, u.flags & 0x2001L);
        assertTrue(u.isIdle() && head.isIdle());
        assertEquals(1, Game.flagGrid[1][0]);
        assertFalse(Game.moving.contains(u));
        // Setting row 0 by hand lets this unit, in an empty column, finish at y 0 as that column's
        // head.
        Unit first = launch(0, 2, 0x2001, 1, 60, 0, 8);
        first.row = 0;
        tick(9);
        assertSame(first, Game.headAt(1));
        assertEquals(0, first.y);
    }

    @Test
    void linkedRunRisesIntoTheUnitAbove() {
        Unit top = put(1, 0, 0);
        Unit b = put(0, 0, 1);
        Unit c = put(0, 0, 2);
        b.chainMove(top);
        // b is 1st in the chain and rises 1 cell, c is 2nd and rises 2
        assertEquals(0, b.targetY);
        assertEquals(0, c.targetY);
        // The count of 2 matches the two units b and c in the chain.
        assertEquals(2, top.count);
        assertEquals(8, top.waitCounter);
        tick(5);
        assertNull(Game.unitAt(0, 1));
        assertSame(c, Game.unitAt(0, 2));
        tick(5);
        assertNull(Game.unitAt(0, 2));
        assertSame(top, Game.headAt(0));
        assertTrue(top.isDisabled());
        // Fourteen more ticks after the chain arrives set bit 8 of the pending flags.
        tick(14);
        assertEquals(8, Game.pendingFlags & 8);
    }

    @Test
    void idleNeighboursOfOneKindWaitTogether() {
        Unit a = put(2, 0, 0), b = put(2, 1, 0), c = put(2, 1, 1);
        Unit other = put(0, 2, 0), apart = put(2, 2, 2);
        // Only the connected kind-2 units a, b and c start waiting, with counters growing by 3 per
        // step (b 3, c 6), and combo counts all three; other and apart stay idle.
        a.notifyNeighbors(2, 0, false);
        assertFalse(a.isIdle() || b.isIdle() || c.isIdle());
        assertEquals(3, b.waitCounter);
        assertEquals(6, c.waitCounter);
        assertTrue(other.isIdle() && apart.isIdle());
        assertEquals(3, Game.combo);
    }

    @Test
    void floodFillFromKind5TakesAnyNeighbourThenOnlyItsKind() {
        Unit five = put(5, 0, 0), one = put(1, 1, 0), zero = put(0, 2, 0);
        // Kind 5 takes its kind-1 neighbour, but the fill then accepts only kind 1, so the kind-0
        // unit beyond stays idle.
        five.notifyNeighbors(3, 0, false);
        assertFalse(five.isIdle() || one.isIdle());
        assertTrue(zero.isIdle());
        Unit two = put(2, 0, 3);
        two.notifyNeighbors(1, 0, false);
        assertTrue(two.isIdle());
    }

    @Test
    void countdownEndsInTransform() {
        Unit u = put(0, 1, 1);
        // A countdown of 3 transforms on the third tick: bit 0x1000000 set, 0x2000000 clear,
        // frameTimer in 576 to 696, and effect 41 recorded.
        u.startCountdown(3);
        tick(2);
        assertEquals(0, u.flags & 0x1000000L);
        tick(1);
        assertEquals(0x1000000L, u.flags & 0x3000000L);
        assertTrue(u.frameTimer >= 576 && u.frameTimer <= 696);
        assertNotNull(last(Effects.effects, 41));
    }

    @Test
    void playerCollectsTheItemTouchingIt() {
        // Column 1 lies under the player, so this item is collected; beside, in column 0, falls on
        // to y 80 and stays in play.
        Unit item = launch(1, 5, 0x4000002, 1, 0, 80, 4);
        item.count = 3;
        Unit beside = launch(1, 5, 0x4000002, 0, 0, 80, 4);
        beside.count = 3;
        tick(12);
        assertEquals(0, Game.score);
        tick(2);
        // count 3, difficulty 2, hurry timer run out: 9 * (50 + 2 + 10)
        assertEquals(558, Game.score);
        assertEquals(1, Game.killCount);
        assertFalse(Game.moving.contains(item));
        assertEquals(558, last(Effects.effects, 45)[4]);
        assertEquals(128L, Game.player.flags & 128L);
        tick(10);
        assertEquals(558, Game.score);
        assertTrue(Game.moving.contains(beside));
        assertEquals(80, beside.y);
    }

    @Test
    void scoreIsCountSquaredTimesRate() {
        // In mode 20 a kind-12 unit costs 2000 points and sets bonus to 4.
        Game.mode = 20;
        launch(1, 12, 0, 0, 0, 0, 0).die();
        assertEquals(-2000, Game.score);
        assertEquals(4, Game.bonus);
        Game.score = 0;
        Game.hurryTimer = 1;
        Unit u = launch(1, 7, 0, 0, 0, 0, 0);
        u.count = 3;
        u.die();
        // With hurryTimer at 1 the rate is 67, so count 3 scores 9 * 67.
        assertEquals(9 * 67, Game.score);
        assertEquals(1, Game.bonus);
        Game.score = 0;
        Game.hurryTimer = 0;
        u = launch(1, 13, 0x4000000, 1, 56, 0, 0);
        u.count = 2;
        tick(1);
        // Collected on a tick with hurryTimer 0, count 2 still scores 4 * 67 and the timer
        // restarts at 240.
        assertEquals(4 * 67, Game.score);
        assertEquals(240, Game.hurryTimer);
        // kind 13 marks the middle of its overlap with the player
        assertArrayEquals(new int[] { 48, 3, 24 << 8, 68 << 8 }, last(Effects.sprites, 48));
        Game.score = 0;
        // A side-0 unit scores nothing but sets player flag 0x200000.
        launch(0, 1, 0, 0, 0, 0, 0).die();
        assertEquals(0, Game.score);
        assertEquals(0x200000L, Game.player.flags & 0x200000L);
    }

    @Test
    void collectedPiecesSetThePlayersCount() {
        Unit u = launch(1, 1, 0, 0, 0, 0, 0);
        u.count = 2;
        u.die();
        assertEquals(1, Game.player.count);
        assertEquals(1, Game.player.linkType);
        // Count 2 squared times rate 62 with the default mode.
        assertEquals(4 * 62, Game.score);
        launch(1, 1, 0, 0, 0, 0, 0).die();
        assertEquals(2, Game.player.count);
        launch(1, 0, 0, 0, 0, 0, 0).die();
        assertEquals(3, Game.player.count);
        assertEquals(14, Game.player.linkType);
        Game.player.count = 126;
        // A kind-0 piece still adds one at a count of 126, giving 127.
        launch(1, 0, 0, 0, 0, 0, 0).die();
        assertEquals(127, Game.player.count);
        Game.player.attached = u;
        // Another unit dying leaves the attachment; only the attached unit's own death clears it.
        launch(1, 2, 0, 0, 0, 0, 0).die();
        assertSame(u, Game.player.attached);
        u.die();
        assertNull(Game.player.attached);
    }

    @Test
    void haltAndResetStopAUnit() {
        Unit u = put(0, 0, 0);
        u.halt();
        // A second halt adds nothing: combo stays at 1 and flags 0x120 remain set.
        u.halt();
        assertFalse(u.isIdle());
        assertEquals(0x120L, u.flags & 0x120L);
        assertEquals(1, Game.combo);
        Unit four = put(4, 1, 0);
        four.halt();
        assertTrue(four.isDisabled());
        assertEquals(16, Game.pendingFlags & 16);
        // Starts at x 32 and moves toward targetX 8, reaching 24 after two ticks; reset then snaps
        // x to the target and clears the 0x6f bits.
        Unit s = launch(0, 0, 0x45, 2, 0, 0, 4);
        s.targetX = 8;
        tick(2);
        assertEquals(24, s.x);
        s.reset();
        assertEquals(8, s.x);
        assertEquals(0, s.flags & 0x6fL);
        // With flags 4 and delay 8 the unit covers the 24 pixels to x 8 within four ticks and
        // clears bit 4 on arrival.
        Unit t = launch(0, 0, 4, 2, 0, 0, 8);
        t.targetX = 8;
        tick(4);
        assertEquals(8, t.x);
        assertEquals(0, t.flags & 4L);
    }

    @Test
    void stunnedAndDisabledStates() {
        Unit u = put(0, 0, 0);
        // A count of 1 alone makes the unit stunned; disable then switches it to disabled instead.
        u.count = 1;
        assertTrue(u.isStunned() && !u.isDisabled());
        u.resetAnimation();
        assertEquals(50, u.frame);
        u.disable();
        assertTrue(u.isDisabled() && !u.isStunned());
        u.startCountdown(1);
        tick(2);
        assertEquals(0, u.flags & 0x1000000L);
        // The countdown of 1 has not fired after two ticks at count 1; once count is 0, one tick
        // transforms the unit.
        u.count = 0;
        tick(1);
        assertEquals(0x1000000L, u.flags & 0x1000000L);
    }

    @Test
    void firstLandingInPhase2StartsTheStage() {
        Game.phase = 2;
        Game.combo = 5;
        Game.flagGrid[1][0] = 1;
        put(0, 0, 0);
        // Its landing in phase 2 moves to phase 3, empties cell (0, 0), clears flagGrid, combo and
        // sets pending bit 2048, while the unit itself goes on to y 80.
        Unit u = launch(0, 1, 2, 1, 60, 80, 15);
        tick(3);
        assertEquals(3, Game.phase);
        assertNull(Game.unitAt(0, 0));
        assertEquals(0, Game.flagGrid[1][0]);
        assertEquals(0, Game.combo);
        assertEquals(2048, Game.pendingFlags & 2048);
        assertEquals(80, u.y);
    }

    @Test
    void gridBoundsAndColumnHead() {
        assertTrue(Game.inBounds(0, 0) && Game.inBounds(2, 3));
        assertFalse(Game.inBounds(-1, 0) || Game.inBounds(3, 0) || Game.inBounds(0, -1) || Game.inBounds(0, 4));
        assertNull(Game.headAt(0));
        Unit a = put(0, 0, 0), b = put(0, 0, 1);
        put(0, 0, 3);
        assertNull(Game.unitAt(0, -1));
        assertNull(Game.unitAt(3, 0));
        // The head is the last unit of the run from row 0 down, so the unit at row 3, after the
        // gap, is not it.
        assertSame(b, Game.headAt(0));
        // Column -1 is outside the grid: removeFromMap still drops it from Game.moving, and it
        // cannot stack.
        Unit out = new Unit(0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0);
        Game.moving.addElement(out);
        out.removeFromMap();
        assertFalse(Game.moving.contains(out));
        assertFalse(out.canStack(0));
        assertTrue(a.canStack(0));
    }
}
