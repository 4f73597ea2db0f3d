package game;

import java.util.Vector;

/**
 * Keeps the effects, sprites and particles the game asks for, each as an int[] of its arguments
 * in call order, until the screen draws and clears them. Positions are fixed point (<< 8).
 */
public final class Effects {
	public static final Vector effects = new Vector();
	public static final Vector sprites = new Vector();
	public static final Vector particles = new Vector();

	public static void addEffect(int id, int layer, int x, int y, int value) {
		effects.addElement(new int[] { id, layer, x, y, value });
	}

	public static void addSprite(int id, int layer, int x, int y) {
		sprites.addElement(new int[] { id, layer, x, y });
	}

	public static void addParticle(int id, int layer, int life, int x, int y, int vx, int vy,
			int ax, int ay, int extra, int extra2) {
		particles.addElement(new int[] { id, layer, life, x, y, vx, vy, ax, ay, extra, extra2 });
	}

	/**
	 * A random offset from -range/2 up to below range/2.
	 */
	public static int jitter(int range) {
		return Utils.randomInt(range) - range / 2;
	}
}
