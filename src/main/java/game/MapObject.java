package game;

/**
 * A moving object of the grid game. xOffset and startY hold the next x and y: update() takes them
 * as the position, then steps startY toward targetY by delay while bit 0x1 (rising) or 0x2
 * (falling) is set. Unit steps xOffset itself while bit 0x4 or 0x8 is set.
 */
public abstract class MapObject {
	public byte kind;
	public long flags;
	public short x;
	public short y;
	public short startY;
	public short targetX;
	public short targetY;
	public short xOffset;
	public short frame;
	public byte delay;
	public byte col;
	public byte row;
	public byte variant;
	public short waitCounter;

	public void update() {
		x = xOffset;
		y = startY;
		if ((flags & 0x1L) != 0L) {
			startY = (short) Math.max(startY - delay, targetY);
		} else if ((flags & 0x2L) != 0L) {
			startY = (short) Math.min(startY + delay, targetY);
		}
		if (waitCounter > 0) {
			waitCounter = (short) (waitCounter - 1);
		}
	}

	/**
	 * Ends the sideways move (bits 0x4 and 0x8) at targetX.
	 */
	public void finishDeath() {
		x = xOffset = targetX;
		flags &= -13L;
	}
}
