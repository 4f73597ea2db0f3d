package game;

import java.util.Random;

/**
 * Random numbers, the frame sets and the hit-box test.
 */
public final class Utils {
	/**
	 * Frame set per frame index (MapObject.frame); the loader of the art fills it.
	 */
	public static byte[][] frameSets;
	/**
	 * Centre of the last overlap that hitBoxesOverlap found.
	 */
	public static int lastX;
	public static int lastY;
	/**
	 * The game's tick count; the game loop advances ticks.
	 */
	public static final Clock clock = new Clock();
	private static final Random random = new Random();

	public static final class Clock {
		public int ticks;
	}

	/**
	 * 0 to n-1.
	 */
	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	/**
	 * lo to hi, both included.
	 */
	public static int randomRange(int lo, int hi) {
		return lo + randomInt(hi - lo + 1);
	}

	/**
	 * One of a and b at random.
	 */
	public static int pick(int a, int b) {
		return randomInt(2) == 0 ? a : b;
	}

	/**
	 * True when the boxes {left, top, right, bottom} overlap; then lastX/lastY become the centre
	 * of the overlap. Boxes that only touch do not overlap.
	 */
	public static boolean hitBoxesOverlap(int[] a, int[] b) {
		int left = Math.max(a[0], b[0]);
		int top = Math.max(a[1], b[1]);
		int right = Math.min(a[2], b[2]);
		int bottom = Math.min(a[3], b[3]);
		if (left >= right || top >= bottom) {
			return false;
		}
		lastX = (left + right) / 2;
		lastY = (top + bottom) / 2;
		return true;
	}

	/**
	 * Empties the grid and its column flags.
	 */
	public static void clearBoard() {
		for (int r = 0; r < Game.cells.length; ++r) {
			for (int c = 0; c < Game.cells[r].length; ++c) {
				Game.cells[r][c] = null;
			}
		}
		for (int r = 0; r < Game.flagGrid.length; ++r) {
			for (int c = 0; c < Game.flagGrid[r].length; ++c) {
				Game.flagGrid[r][c] = 0;
			}
		}
	}
}
