/*
 * Base for a game screen whose input, exit and pacing state is static, so it is shared by every
 * screen. pressKey and releaseKey turn key codes into bit masks in keyState and keyFlags; runFrame
 * calls the subclass step and then pads the frame to 71 ms; loadLevel passes a level resource to
 * onLevelReady. Static helpers draw a nine-slice frame and apply sprite actions.
 */
package game3;

public abstract class GameScreen {

	public static int level;
	public static int keyState;
	public static int keyFlags;

	private static boolean started = false;

	public static int exitCode;

	public static boolean wantsExit;

	public static int resultCode;

	private static int soundId;

	public static int screenWidth;
	public static int screenHeight;

	/**
	 * keyState holds only the latest press, while keyFlags accumulates the bits of held keys until
	 * releaseKey clears them; combined codes are unions, e.g. key 2 gives 40 = 32 | 8.
	 */
	public final void pressKey(int key) {
		// key 13 is handled the same as key 15
		if (key == 13) {
			key = 15;
		}

		if (key == 15) {

			// When the screen allows it, the press requests exit and drops all key state;
			// otherwise it is recorded as code 2 with bit 1.
			if (allowsPress()) {
				wantsExit = true;

				keyState = keyFlags = 0;
			} else {
				keyState = 2;
				keyFlags |= 1;
			}

			return;
		}

		if (key == 14) {
			keyState = 128;
			keyFlags |= 7;
			return;
		}

		keyState = switch (key) {
			case 1 -> 256;
			case 2 -> 40;
			case 3, 17 -> 32;
			case 4 -> 48;
			case 5, 19 -> 8;
			case 6, 16 -> 2;
			case 7, 20 -> 16;
			case 8 -> 72;
			case 9, 18 -> 64;
			case 10 -> 80;
			default -> 0;
		};

		keyFlags |= keyMask(key);
	}

	protected boolean allowsPress() {
		return true;
	}

	public void onTick() {
	}

	public final void releaseKey(int key) {
		keyFlags &= ~keyMask(key);
	}

	private static int keyMask(int key) {
		return switch (key) {
			case 1 -> 256;
			case 2 -> 40;
			case 3, 17 -> 32;
			case 4 -> 48;
			case 5, 19 -> 8;
			case 6, 16 -> 2;
			case 7, 20 -> 16;
			case 8 -> 72;
			case 9, 18 -> 64;
			case 10 -> 80;
			default -> 0;
		};
	}

	protected void resetKeys() {
		wantsExit = true;
		keyState = keyFlags = 0;
	}

	protected void reset() {
		keyFlags = keyState = 0;
		wantsExit = false;
		soundId = -1;
	}

	public void onKey(int key) {
	}

	/**
	 * Returns true once exitCode is nonzero. Example: if step takes 20 ms, the frame then sleeps
	 * 51 ms; an overrun sleeps 0 ms.
	 */
	public final boolean runFrame() {
		int start = (int) MenuUtils.currentTimeMillis();
		step();

		if (!wantsExit) {
			if (soundId != -1) {
				SoundPlayer2.play(soundId);
				soundId = -1;
			}

			MenuUtils.pauseApp();

			int elapsed;

			if ((elapsed = 71 - ((int) MenuUtils.currentTimeMillis() - start)) > 0) {
				MenuUtils.sleepMillis(Math.min(71, elapsed));
			} else {
				MenuUtils.sleepMillis(0);
			}
		}

		return exitCode != 0;
	}

	public final void paint() {
		onPaint();
	}

	protected void onPaint() {
	}

	public void start() {
		exitCode = 0;
	}

	public void onExit() {
	}

	public abstract void step();

	public final void loadLevel(int id) {
		long time = MenuUtils.currentTimeMillis();
		// Example: id 3 reads resource /l3.
		SafeDataReader in = MenuUtils.openResourceStream(new StringBuffer().append("/l").append(id).toString());
		onLevelReady(in);
		in.close();

		// Sleeps in 300 ms steps until about 2 s have passed since loading began, then clears keys
		// so that presses made while loading are dropped.
		while (MenuUtils.currentTimeMillis() - time < 1999L) {
			MenuUtils.sleepMillis(300);
		}

		keyState = keyFlags = 0;
	}

	protected void onLevelReady(SafeDataReader inputStream) {
	}

	/** Loads the graphics of the sprites addSpriteRefs referenced. */
	public static void loadReferencedSprites() {
		Sprite2.flushUnused();
	}

	public static void addSpriteRefs(int[] spriteIds, boolean unused) {
		for (int i = 0; i < spriteIds.length; i++) {
			Sprite2.addRef(spriteIds[i]);
		}
	}

	/**
	 * Splits the sheet into a 3x3 grid and draws its edges and corners outside the rectangle x, y,
	 * width, height; the middle cell is not drawn. Example: a 48x48 sheet gives 16 px slices, so
	 * the top edge is drawn at y - 16.
	 */
	public static void drawFrame(GameImage sheet, int x, int y, int width, int height, boolean blend) {
		MenuUtils.getGraphics().setClip(0, 0, FlowController.screenWidth, FlowController.screenHeight);

		int sliceWidth = sheet.image.getWidth() / 3;
		int sliceHeight = sheet.image.getHeight() / 3;

		Dialog.drawPatch(x, y - sliceHeight, width, sliceHeight, sheet, sliceWidth * 1, sliceHeight * 0, sliceWidth, sliceHeight);
		Dialog.drawPatch(x, y + height, width, sliceHeight, sheet, sliceWidth * 1, sliceHeight * 2, sliceWidth, sliceHeight);

		Dialog.drawPatch(x - sliceWidth, y, sliceWidth, height, sheet, sliceWidth * 0, sliceHeight * 1, sliceWidth, sliceHeight);
		Dialog.drawPatch(x + width, y, sliceWidth, height, sheet, sliceWidth * 2, sliceHeight * 1, sliceWidth, sliceHeight);

		Dialog.drawSlice(sheet, sliceWidth * 0, sliceHeight * 0, sliceWidth, sliceHeight, x - sliceWidth, y - sliceHeight, 0);
		Dialog.drawSlice(sheet, sliceWidth * 2, sliceHeight * 0, sliceWidth, sliceHeight, x + width, y - sliceHeight, 0);
		Dialog.drawSlice(sheet, sliceWidth * 0, sliceHeight * 2, sliceWidth, sliceHeight, x - sliceWidth, y + height, 0);
		Dialog.drawSlice(sheet, sliceWidth * 2, sliceHeight * 2, sliceWidth, sliceHeight, x + width, y + height, 0);
	}

	public static void applyAction(Sprite2 sprite, int param, int action) {
		switch (action) {
			case 1 -> {
			}

			case 2 -> sprite.visible = false;

			case 4 -> sprite.setAnimation(param + 1);

			case 8 -> sprite.setAnimation(0);

			default -> {
			}
		}
	}
}
