/*
 * Hosts one of three board-game sub-screens and routes key, tick, update and paint calls to it.
 * onLevelReady frees the previous screen's images and sprites, reads a menu type and an index
 * offset from the level data, builds the matching sub-screen, loads its images and hands the rest
 * of the stream to it. Static fields hold a scrollable page of wrapped text; while items is set,
 * step uses keys to scroll or close that page instead of passing them on, and onPaint draws the
 * lines over the sub-screen's buttons and header. Static openAt records the match outcome and
 * signals FlowController with resultCode 90, so it can run without an instance.
 */
package game3;

import javax.microedition.lcdui.Graphics;

final public class MainMenu extends GameScreen {
    private static GraphicsContext graphics;
    private GameScreen2 subMenu;
    /**
     * Value 0, 1 or 2 picks the sub-screen in onLevelReady and the resource number in buildPath
     * and computeIndex.
     */
    private static int menuType;
    /**
     * Never negative once onLevelReady has run; it shifts the image indices and, times 6, the
     * level resource number.
     */
    private static int indexOffset;
    /**
     * Wrapped text lines of the open page; while non-null, step scrolls it and onPaint draws it
     * instead of the sub-screen.
     */
    private static String[] items;
    public static String[] pendingItems;
    public static String[] savedItems;
    /**
     * First visible line of the page, kept between 0 and items.length - visibleCount by step.
     */
    private static int scrollIndex;
    /**
     * Lines that fit on one page, computed by setItems from the box height and font advance.
     */
    private static int visibleCount;
    private static int menuX;
    private static int menuY;
    public static int[] resultPoints = new int[5];
    public static String[] resultLabels = new String[6];

    public static int resultTextId;
    public static boolean playerWon;
    public static String winnerName;
    public static boolean bonusPending;
    /**
     * One kind byte per side, set by setSides; kind 2 on either side makes openAt clear playerWon.
     */
    public static byte[] playerKinds = new byte[2];

    public MainMenu() {
        screenWidth = FlowController.screenWidth;
        screenHeight = FlowController.screenHeight;
    }

    public static void setSides(int firstKind, int secondKind) {
        playerKinds[0] = (byte) firstKind;
        playerKinds[1] = (byte) secondKind;
    }

    /**
     * Key 19 pauses the sub-screen; every other key is ignored here.
     */
    public final void onKey(int key) {
        switch (key) {
            case 19:
                if (subMenu != null) {
                    subMenu.pauseState();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Presses are accepted only while a sub-screen exists.
     */
    protected final boolean allowsPress() {
        if (subMenu != null) {
            return true;
        }
        return false;
    }

    /**
     * resultCode is 1 while loadLevel runs and 10 once it returns.
     */
    public final void start() {
        super.start();
        resultCode = 1;
        loadLevel(level);
        resultCode = 10;
    }

    protected final void reset() {
        super.reset();
        if (subMenu != null) {
            subMenu.setButtonsForState();
        }
    }

    protected final void resetKeys() {
        super.resetKeys();
        if (subMenu != null) {
            subMenu.showButtons();
        }
    }

    /**
     * Sound is stopped and old resources released before anything is read, so images from the
     * previous screen are gone before new ones load. Example: type 1 with offset 2 loads pad image
     * 3, border 6 and background 2 into slots 5, 6 and 7.
     */
    protected final void onLevelReady(SafeDataReader data) {
        SoundPlayer2.stop();
        GameMenuScreen.releaseAvatars();
        releaseResources();
        menuType = data.readShort();
        indexOffset = data.readByte();
        // A negative offset is clamped to 0 so the derived image indices never drop below their
        // base values.
        if (indexOffset < 0) {
            indexOffset = 0;
        }
        int padIdx = -1;
        int borderIdx = -1;
        int bgIdx = -1;
        switch (menuType) {
            case 0:
                subMenu = new CheckersBoard(screenWidth, screenHeight, this);
                padIdx = 3 + indexOffset;
                borderIdx = 6 + indexOffset;
                break;
            case 1:
                subMenu = new ConnectFourScreen(screenWidth, screenHeight, this);
                padIdx = 1 + indexOffset;
                borderIdx = 4 + indexOffset;
                bgIdx = 0 + indexOffset;
                break;
            case 2:
                subMenu = new DraughtsScreen(screenWidth, screenHeight, this);
                padIdx = 2 + indexOffset;
                borderIdx = 5 + indexOffset;
                break;
        }
        GameMenuScreen.loadImageResource(5, padIdx);
        // Each type sets its own background colour as a 24-bit RGB int; another type keeps the
        // previous colour.
        if (menuType == 2) {
            GameMenuScreen.backgroundColor = 1982234;
        }
        if (menuType == 0) {
            GameMenuScreen.backgroundColor = 7143465;
        }
        if (menuType == 1) {
            GameMenuScreen.backgroundColor = 4178;
        }
        FlowController.drawFrame();
        if (borderIdx >= 0) {
            GameMenuScreen.loadImageResource(6, borderIdx);
        }
        if (bgIdx >= 0) {
            GameMenuScreen.loadImageResource(7, bgIdx);
        }
        GameMenuScreen.loadImageResource(13, 7);
        GameMenuScreen.loadImageResource(14, 8);
        // The sub-screen reads the rest of the stream, after the short and byte taken above.
        if (subMenu != null) {
            subMenu.handleData(data);
        }
    }

    /**
     * Forwards the tick, then puts the text page back at its first line.
     */
    public final void onTick() {
        if (subMenu != null) {
            subMenu.forwardToParent();
        }
        scrollIndex = 0;
    }

    /**
     * Builds "/l" plus type + offset * 6, plus 3 for the variant. Example: type 2, offset 1,
     * variant gives 2 + 6 + 3 = 11, so "/l11" is opened as "/d/l11" by openResourceStream.
     */
    public final SafeDataReader buildPath(boolean variant) {
        StringBuffer sb = new StringBuffer().append("/l");
        int index = 0;
        switch (menuType) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 2:
                index = 2;
                break;
        }
        int baseIndex = index + indexOffset * 6;
        return MenuUtils.openResourceStream(sb.append(baseIndex + (variant ? 3 : 0)).toString());
    }

    /**
     * Same number as buildPath without the offset: type 1 with the variant gives 4.
     */
    public static int computeIndex(boolean variant) {
        int index = 0;
        switch (menuType) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 2:
                index = 2;
                break;
        }
        return index + (variant ? 3 : 0);
    }

    public final void step() {
        int key = keyState;
        keyState = 0;
        if (key != 0) {
            if (items != null) {
                switch (key) {
                    case 2:
                        if (scrollIndex + visibleCount > items.length - 1) {
                            // Closing resumes the sub-screen with -1 before the page is dropped.
                            subMenu.resume((byte) -1);
                            clearItems();
                            break;
                        } else {
                            scrollIndex += visibleCount;
                            // The upper clamp runs before the lower one: with fewer lines than
                            // visibleCount the bound is negative and the second check sets 0.
                            if (scrollIndex > items.length - visibleCount) {
                                scrollIndex = items.length - visibleCount;
                            }
                            if (scrollIndex < 0) {
                                scrollIndex = 0;
                                break;
                            }
                        }
                        break;
                    case 32:
                        scrollIndex--;
                        if (scrollIndex < 0) {
                            scrollIndex = 0;
                            break;
                        }
                        break;
                    case 64:
                        scrollIndex++;
                        if (scrollIndex > items.length - visibleCount) {
                            scrollIndex = items.length - visibleCount;
                        }
                        if (scrollIndex < 0) {
                            scrollIndex = 0;
                            break;
                        }
                        break;
                    case 128:
                        subMenu.resume((byte) -1);
                        clearItems();
                        break;
                }
            } else if (subMenu != null) {
                subMenu.handleKey(key);
            }
        }
        // The sub-screen updates on every step, even while a page is open.
        if (subMenu != null) {
            subMenu.onUpdate();
        }
    }

    /**
     * Four cases in order: exit pending draws only the buttons; an open page draws buttons, header
     * and then the lines; otherwise the sub-screen draws itself; with no sub-screen the screen is
     * cleared to white.
     */
    protected final void onPaint() {
        int idx = 0;
        int y = 0;
        graphics = MenuUtils.getGraphics();
        if (wantsExit) {
            if (subMenu != null) {
                subMenu.drawButtons();
            }
        } else if (items != null) {
            if (subMenu != null) {
                subMenu.drawButtons();
                subMenu.drawHeader();
            }
            idx = scrollIndex;
            // Text starts 7 px below the box top, and each line is font advance + 3 px below the
            // last.
            y = menuY + 3 + 4;
            while (idx < items.length && idx < scrollIndex + visibleCount) {
                BitmapFont.drawString(0, items[idx], menuX + 4, y, Graphics.TOP | Graphics.LEFT);
                idx++;
                y += BitmapFont.getAdvance(0) + 3;
            }
        } else if (subMenu != null) {
            // The shared graphics context is handed to GameScreen2 before the sub-screen draws.
            GameScreen2.canvas = graphics;
            subMenu.draw();
        } else {
            idx = screenWidth;
            y = screenHeight;
            graphics.setClip(0, 0, idx, y);
            // 16777215 is white; the colour goes back to black afterwards for later drawing.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, idx, y);
            graphics.setColor(0);
        }
    }

    /**
     * Draws with graphics, which onPaint assigns, so a frame must have run first. Returns 11 for
     * total < 1, 0 for total > 10, else 11 - total. imageIndex is not read (image 6 is drawn), and
     * the segment and selected arguments are overwritten.
     */
    public static int paintScrollBar(int imageIndex, int x, int y, int total, int segment, int selected) {
        GameImage scrollImg = FlowController.images[6];
        if (total < 1) {
            return 11;
        }
        segment = total - 2;
        if (segment > 8) {
            graphics.drawImage(scrollImg, x, y, Graphics.TOP | Graphics.LEFT);
            return 0;
        }
        if (segment < 1) {
            segment = 1;
        }
        selected = total > 3 ? 3 : total;
        int maxSegments = total > 8 ? 8 : total;
        int imageWidth = FlowController.getImageWidth(6);
        int imageHeight = FlowController.getImageHeight(6);
        graphics.setColor(0);
        graphics.fillRect(x, y, imageWidth, imageHeight);
        // For total 4: segment = 2 and selected = 3, so h = (4 + 3) * imageHeight / 32.
        int h = (((segment - 1) << 2) + selected) * imageHeight / 32;
        graphics.setClip(x, y, imageWidth, h);
        graphics.drawImage(scrollImg, x, y, Graphics.TOP | Graphics.LEFT);
        // Each further segment is drawn through a shrinking clip window
        for (int j = segment + 1; j < maxSegments + 1; j++) {
            // Segment j starts at (j - 1) / 8 of the image height, and each is imageHeight / 32
            // shorter than the previous one.
            segment = (j - 1) * imageHeight / 8;
            selected--;
            h = selected * imageHeight / 32;
            graphics.setClip(x, y + segment, imageWidth, h);
            graphics.drawImage(scrollImg, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // The clip is restored to the whole screen. For total 4 the loop runs for j = 3 and 4 with
        // heights 2 and 1 times imageHeight / 32, and 7 is returned.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        return 11 - total;
    }

    /**
     * Plays sound cmd through SoundPlayer2.
     */
    public static void forwardCommand(int cmd) {
        SoundPlayer2.play(cmd);
    }

    public final void onExit() {
        releaseResources();
    }

    /**
     * Sprites are released before the sub-screen reference is dropped. Image slots 5 to 10, 12 to
     * 15 and 20 are cleared, which includes every slot onLevelReady loads, then unused sprites are
     * flushed.
     */
    private void releaseResources() {
        if (subMenu != null) {
            subMenu.releaseSprites();
        }
        subMenu = null;
        FlowController.images[5] = null;
        FlowController.images[6] = null;
        FlowController.images[7] = null;
        FlowController.images[8] = null;
        FlowController.images[9] = null;
        FlowController.images[10] = null;
        FlowController.images[13] = null;
        FlowController.images[14] = null;
        FlowController.images[15] = null;
        FlowController.images[20] = null;
        FlowController.images[12] = null;
        Sprite2.flushUnused();
    }

    /**
     * Text wraps 8 px narrower than wrapWidth and is drawn 4 px in. visibleCount = (height - 11)
     * / (advance + 3); with height 200 and advance 10 that is 14 lines. The scroll position is
     * reset.
     */
    public static void setItems(int table, int index, int x, int top, int wrapWidth, int height) {
        String text = GameMenuScreen.getStringFromTable(table, index);
        items = Form.wrapText(text, wrapWidth - 8, 0);
        scrollIndex = 0;
        visibleCount = (((height - 3) - 8) / (BitmapFont.getAdvance(0) + 3));
        menuX = x;
        menuY = top;
    }

    /**
     * True while a text page is open.
     */
    public static boolean hasItems() {
        if (items != null) {
            return true;
        }
        return false;
    }

    /**
     * Demo mode returns early with exitCode = 3, skipping the key checks. A matched slot whose
     * saved level (field 2 of a 10-byte slot record) equals the current one gets its text wrapped
     * into a centred 220 px box, which is kept in savedItems while no overlay is shown.
     */
    public static void openAt(int table, int index) {
        // Set first so that onPaint draws only the buttons from now on.
        wantsExit = true;
        if (winnerName != null) {
            // A named winner selects text 11, no winner text 0.
            resultTextId = 11;
        } else {
            resultTextId = 0;
        }
        bonusPending = false;
        if (FlowController.demoMode) {
            exitCode = 3;
            return;
        }
        if (winnerName != null) {
            if (winnerName.equals(GameMenuScreen.getCurrentSlotName())) {
                playerWon = true;
                if (GameMenuScreen.getLevelIndex() == GameMenuScreen.slotData[(GameMenuScreen.currentSlot * 10) + 2] && table > -1 && index > -1) {
                    bonusPending = true;
                    setItems(table, index, (FlowController.screenWidth - 220) >> 1, 75, 220, 200);
                    savedItems = items;
                    // The bonus page is stored but not shown, so both the open and pending lists
                    // are cleared.
                    items = pendingItems = null;
                }
            } else {
                // A winner other than the current slot's name is replaced by string 66 and
                // playerWon is left unchanged.
                winnerName = GameMenuScreen.getStringById(66);
            }
        } else {
            playerWon = false;
        }
        // Either side of kind 2, or a group level, means the result never counts as a player win.
        if (playerKinds[0] == 2 || playerKinds[1] == 2) {
            playerWon = false;
        } else if (GameMenuScreen.isGroupLevel()) {
            playerWon = false;
        }
        // resultCode 90 is set before FlowController is notified so it can read the outcome.
        resultCode = 90;
        FlowController.instance.onScreenResult();
    }

    /**
     * Needs pendingItems set, since its length is read without a null check; lines start at y 75
     * and menuX + 4.
     */
    public static void paintItems() {
        int idx = scrollIndex;
        int y = 75;
        while (idx < pendingItems.length && idx < scrollIndex + visibleCount) {
            BitmapFont.drawString(0, pendingItems[idx], menuX + 4, y, Graphics.TOP | Graphics.LEFT);
            idx++;
            y += BitmapFont.getAdvance(0) + 3;
        }
    }

    /**
     * Closes the page; savedItems is left as it is.
     */
    public static void clearItems() {
        items = pendingItems = null;
    }
}
