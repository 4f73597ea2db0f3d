package game;

/**
 * A moving object of the grid game. nextX and nextY hold the next x and y: update() takes them
 * as the position, then steps nextY toward targetY by speed while bit 0x1 (rising) or 0x2
 * (falling) is set. Unit steps nextX itself while bit 0x4 or 0x8 is set.
 */
public abstract class MapObject {
	public byte kind;
	public long flags;
	public short x;
	public short y;
	public short nextY;
	public short targetX;
	public short targetY;
	public short nextX;
	public short frame;
	public byte speed;
	public byte col;
	public byte row;
	public byte variant;
	public short waitCounter;

	public void update() {
		x = nextX;
		y = nextY;
		if ((flags & 0x1L) != 0L) {
			nextY = (short) Math.max(nextY - speed, targetY);
		} else if ((flags & 0x2L) != 0L) {
			nextY = (short) Math.min(nextY + speed, targetY);
		}
		if (waitCounter > 0) {
			waitCounter = (short) (waitCounter - 1);
		}
	}

	/**
	 * Ends the sideways move (bits 0x4 and 0x8) at targetX.
	 */
	public void finishSideMove() {
		x = nextX = targetX;
		flags &= -13L;
	}
}
