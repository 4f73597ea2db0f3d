package game;

import java.util.Vector;

/**
 * The grid, the player and the game's counters. Rows run downward from row 0 (a larger row is
 * lower on the screen). A column hangs from row 0; its head is its lowest unit.
 */
public final class Game {
	/**
	 * cells[row][col].
	 */
	public static Unit[][] cells;
	/**
	 * Column flags: flagGrid[1][col] is set when a unit lands in the column.
	 */
	public static byte[][] flagGrid;
	public static Player player;
	/**
	 * Units moving on their own, outside the grid.
	 */
	public static final Vector moving = new Vector();
	/**
	 * Units fire() hands on for the game to take.
	 */
	public static final Vector queued = new Vector();
	/**
	 * The floor's y: falling units end there.
	 */
	public static short floorY;
	public static int phase;
	public static int mode;
	public static int bonus;
	public static int cell;
	public static int combo;
	public static int difficulty;
	public static int fieldWidth;
	public static int fieldX;
	public static int fieldY;
	public static int hurryTimer;
	public static int hurtOffset;
	public static int killCount;
	public static int killTarget;
	public static int originX;
	public static int originY;
	public static int pendingFlags;
	public static int rowHeight;
	public static int score;
	public static int stageCounter;

	/**
	 * The player: count and linkType track the kind it collects, attached is the unit it holds.
	 */
	public static final class Player
			extends MapObject {
		public int count;
		public byte linkType;
		public Unit attached;

		public void setFrame(int frameBase) {
			frame = (short) (frameBase + kind);
			variant = 0;
		}

		/**
		 * One cell square at x, y.
		 */
		public int[] getHitBox() {
			return new int[] { x, y, x + cell, y + cell };
		}
	}

	public static boolean inBounds(int col, int row) {
		return row >= 0 && row < cells.length && col >= 0 && col < cells[row].length;
	}

	/**
	 * null outside the grid.
	 */
	public static Unit unitAt(int col, int row) {
		return inBounds(col, row) ? cells[row][col] : null;
	}

	/**
	 * The last unit of the run hanging from row 0 in col, or null.
	 */
	public static Unit headAt(int col) {
		Unit head = null;
		for (int row = 0; unitAt(col, row) != null; ++row) {
			head = cells[row][col];
		}
		return head;
	}

	/**
	 * Puts a landed unit into the grid at its col and row.
	 */
	public static void remember(Unit unit) {
		if (inBounds(unit.col, unit.row)) {
			cells[unit.row][unit.col] = unit;
		}
	}

	/**
	 * The unit stops moving on its own (it landed, left the grid or was collected).
	 */
	public static void detach(Unit unit) {
		moving.removeElement(unit);
	}

	public static void queue(Unit unit) {
		queued.addElement(unit);
	}

	public static void addFlag(int flag) {
		pendingFlags |= flag;
	}

	/**
	 * Starts the stage's counters afresh.
	 */
	public static void resetStage() {
		combo = 0;
		killCount = 0;
		hurryTimer = 0;
		queued.removeAllElements();
	}
}
