/*
 * Runs a demo-jukebox menu on a full-screen MIDP canvas. A worker thread in run() steps through
 * numbered states: start, splash, language choice, menu, more-games page, about page, exit
 * confirmation and game launch. On the event thread, keyPressed changes the same static state, and
 * it sets actionPending for the worker to act on. setState chooses soft-key labels and paginates
 * page text, and paint dispatches on the state to the draw helpers. Language codes, flags and URLs
 * come from loadLanguages, strings come from a per-language text resource, and the chosen language
 * persists in a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

/**
 * Implements Runnable so run() can be driven on its own thread. GameList supplies GAME_MIDLETS and
 * GAME_IMAGES, which are read here only at menu positions 0 to 3.
 */
public final class JukeboxCanvas extends Canvas implements Runnable, GameList {

    /**
     * Set from the communityURL entry of the /lang resource.
     */
    public static String communityUrl;
    /**
     * Resolved from the portalURL entry. While it is null, menu position 4 opens the about page
     * instead of the more-games page.
     */
    public static String portalUrl;
    /**
     * Resolved from the demoURL__ entry whose suffix is the lower-cased code of the current
     * language, and reset to null on each loadLanguages call.
     */
    public static String demoUrl;
    /**
     * Copy of portalUrl != null, taken at the end of loadLanguages. loadStrings sizes menuItems
     * from it, so loadLanguages must run first.
     */
    public static boolean hasPortal;

    public static boolean multiLang;
    /**
     * After loadLanguages, the first validLanguageCount entries hold, in order, the codes whose
     * text resource could be opened. Both languageIndex and languageCursor index this array.
     */
    public static String[] languageCodes;
    public static String[] extraTexts = null, spareTexts = null;
    /**
     * Persisted together with languageIndex. Once it is true, the language menu is skipped and no
     * flags are loaded.
     */
    private static boolean languageChosen = false;
    /**
     * Highlighted row in the language menu. It is copied to languageIndex only when fire is
     * pressed.
     */
    private int languageCursor = 0;
    public static int languageIndex = 0;
    /**
     * Set to validLanguageCount by loadLanguages. The language menu is shown only when this
     * exceeds 1.
     */
    public static int languageCount;
    public static int validLanguageCount;

    /**
     * One flag per entry of languageCodes, loaded only when there are several codes and no saved
     * choice. Cleared once a language is picked.
     */
    public static Image[] flagImages = null;
    public static Image flagOkImage = null;

    /**
     * False while the first splash is shown and true for the second; drawSplash picks its layout
     * from it.
     */
    public boolean splashShown = false;
    private Graphics currentGraphics;
    private TextRenderer textRenderer;

    /**
     * Number of text lines drawMenuItems has placed in the current frame, capped at 5.
     */
    public int itemsDrawn = 0;
    /**
     * Last menu index drawn in the previous frame. drawMenuItems compares the selection with it to
     * decide whether to scroll down.
     */
    public int lastVisibleIndex = 0;
    /**
     * First menu index drawn. It moves by at most one per frame.
     */
    public int scrollOffset = 0;

    /**
     * Indices 0 to 5 hold the title, bg, arrowl, arrowr, moregames and about images, and 6 to 9
     * hold the four game images. The array is allocated before loading, so a failing file leaves
     * that entry and later ones null.
     */
    private Image[] menuImages;

    /**
     * Holds the four game names, then the more-games label when hasPortal is set, then strings[5],
     * whose selection opens the about page. Its length is therefore 6 or 5.
     */
    private String[] menuItems;

    private Throwable error;
    private String errorMessage;

    private Image splashImage;

    /**
     * Current state number, written by both the worker thread and the event thread. The value 100
     * ends the loop in run().
     */
    private static int state;

    /**
     * Any positive value makes renderFrame cover the screen with the stored error.
     */
    private int errorCode;
    /**
     * Menu position. Positions 0 to 3 launch a game; 4 and 5 open the more-games or about page.
     */
    private int selectedItem;

    private String leftSoftLabel;
    private String rightSoftLabel;

    public static boolean demoMode = false;

    /* Size */

    public int screenWidth = 0;
    public int screenHeight = 0;

    /* Variables for scrolling text in menus. */
    private int scrollTick = 0;

    /* (Text) strings */

    public static String[] strings;
    /**
     * Page of pageLines that drawPage shows. setState resets it to 0 for each page state.
     */
    private int pageIndex = 0;
    /**
     * Paginated text for states 4, 5 and 101, indexed as [page][line].
     */
    private String[][] pageLines;

    /**
     * Set on the event thread by fire in states 4 and 101, then consumed by the run loop, which
     * opens the portal or ends the program.
     */
    private boolean actionPending = false;

    /* Synchronization */

    private boolean painting = false;

    /* version from JAD file */

    public static final String appVersion = MainMIDlet.instance.getAppProperty("MIDlet-Version");

    /* Constructor */

    public JukeboxCanvas() {
        // Full-screen mode hides the system command area, so drawMessages draws the soft-key
        // labels itself.
        textRenderer = new TextRenderer();
        setFullScreenMode(true);
    }

    /**
     * Key code -6 stores the left label and -7 the right label; other codes are ignored. A null
     * label leaves that side empty in drawMessages.
     */
    private void setSoftLabel(int keyCode, String label) {
        if (keyCode == -6) {
            leftSoftLabel = label;
        } else if (keyCode == -7) {
            rightSoftLabel = label;
        }
    }

    private void setSoftLabels(String leftLabel, String rightLabel) {
        setSoftLabel(-6, leftLabel);
        setSoftLabel(-7, rightLabel);
    }

    /**
     * Runs on the event thread and is ignored while SubScreen.visible is set. Otherwise it
     * dispatches on state, and most branches call refresh so the change shows at once.
     */
    public final void keyPressed(int keyCode) {
        if (SubScreen.visible) return;
        switch (state) {
            case 2:
                handleLanguageKey(keyCode);
                refresh();
                return;

            case 3:
                // Fire chooses by position. Position 4 opens more-games when a portal exists and
                // about otherwise, position 5 always opens about, and any other position starts a
                // game through state 200.
                if (isFireKey(keyCode)) {
                    if (selectedItem == 4) {
                        if (null == portalUrl) {
                            setState(5);
                        } else {
                            setState(4);
                        }
                    } else if (selectedItem == 5) {
                        setState(5);
                    } else {
                        setState(200);
                    }
                    refresh();
                } else if (isUpKey(keyCode)) {
                    // Up and down clamp at the ends instead of wrapping. There is no refresh here
                    // because the run loop repaints the menu about every 100 ms.
                    selectedItem--;
                    if (selectedItem < 0) selectedItem = 0;
                    // Restarts the scroll counter for the newly selected label.
                    scrollTick = 0;
                } else if (isDownKey(keyCode)) {
                    selectedItem++;
                    if (selectedItem >= menuItems.length) selectedItem = menuItems.length - 1;
                    scrollTick = 0;
                }
                // -7 is checked after the other keys, so it opens the exit page even though
                // isFireKey does not accept it.
                if (keyCode == -7) {
                    setState(101);
                }
                return;

            case 4:
                if (keyCode == -7) {
                    setState(3);
                    return;
                }
                if (isFireKey(keyCode)) {
                    // Fire only raises the flag. The run loop then calls openUrl on the worker
                    // thread and returns to the menu.
                    actionPending = true;
                    return;
                }

                // Left and right turn pages; any other key only repaints.
                handlePageKey(keyCode);
                refresh();
                return;

            // The about page has no fire action; -7 returns to the menu.
            case 5:
                if (keyCode == -7) {
                    setState(3);
                    return;
                }

                handlePageKey(keyCode);
                refresh();
                return;

            case 101:
                if (keyCode == -7) {
                    setState(3);
                    return;
                }
                // Confirming here makes the run loop set state 100 and end.
                if (isFireKey(keyCode)) {
                    actionPending = true;
                    return;
                }

                handlePageKey(keyCode);
                refresh();
                return;
        }
    }

    /* Note: getGameAction() may throw, so raw key codes are checked first. */

    private boolean isFireKey(int keyCode) {
        // -6 also counts as fire, so the left soft key selects, and pressing 5 does too.
        if (-5 == keyCode || -6 == keyCode || KEY_NUM5 == keyCode) return true;
        try {
            if (getGameAction(keyCode) == FIRE) return true;
            else return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Follows the same pattern as isFireKey: -1 or key 2 match directly, then the UP game action,
     * and any exception counts as no match.
     */
    private boolean isUpKey(int keyCode) {
        if (-1 == keyCode || KEY_NUM2 == keyCode) return true;
        try {
            if (getGameAction(keyCode) == UP) return true;
            else return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches -2 or key 8 directly, then the DOWN game action.
     */
    private boolean isDownKey(int keyCode) {
        if (-2 == keyCode || KEY_NUM8 == keyCode) return true;
        try {
            if (getGameAction(keyCode) == DOWN) return true;
            else return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches -3 or key 4 directly, then the LEFT game action; used only for paging.
     */
    private boolean isLeftKey(int keyCode) {
        if (-3 == keyCode || KEY_NUM4 == keyCode) return true;
        try {
            if (getGameAction(keyCode) == LEFT) return true;
            else return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches -4 or key 6 directly, then the RIGHT game action; used only for paging.
     */
    private boolean isRightKey(int keyCode) {
        if (-4 == keyCode || KEY_NUM6 == keyCode) return true;
        try {
            if (getGameAction(keyCode) == RIGHT) return true;
            else return false;
        } catch (Exception e) {
            return false;
        }
    }

    /* Error handling */

    public final void setError(int code, Throwable t) {
        // Stores the code and throwable for renderFrame, which overlays them in red once errorCode
        // is positive, then repaints.
        errorCode = code;
        error = t;
        String s = " t " + t.toString();
        refresh();
    }

    /* Thread methods */

    public final void run() {
        /* Fetches a width and height immediately */
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Becomes false only when a game is launched. The state-100 exit leaves it true, so the
        // MIDlet is destroyed after the loop.
        boolean running = true;

        // Each pass handles one state. Most states repaint and sleep about 100 ms, so the loop
        // polls for key-driven state changes instead of blocking.
        while (state != 100 && running) {
            switch (state) {
                case 0:
                    /* ********* Start ********** */
                    try {
                        // A missing splash image is ignored; drawSplash draws nothing while
                        // splashImage is null.
                        splashImage = Image.createImage("/disney_logo.png");
                    } catch (Exception exception) {
                    }

                    loadImages();

                    textRenderer.loadFont(0);
                    textRenderer.getLineHeight();

                    // loadSettings may restore a stored languageIndex. A negative value is clamped
                    // to 0 before loadStrings uses it to index languageCodes. Both branches load
                    // strings, so the labels exist before setState reads them.
                    loadSettings();
                    if (!languageChosen) {
                        if (0 > languageIndex) {
                            languageIndex = 0;
                        }
                        loadStrings();
                    } else {
                        loadStrings();
                    }

                    // setState(1) already repaints, and the refresh after it draws the first
                    // splash.
                    setState(1);
                    refresh();
                    break;

                case 1:
                    /* ******** Splash ********* */
                    splashShown = false;
                    // The first splash shows for 3 s. Its image is then dropped and collected
                    // before the second splash loads, so only one splash image is held at a time.
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                    }

                    splashShown = true;
                    splashImage = null;
                    System.gc();

                    try {
                        splashImage = Image.createImage("/splash2.png");
                    } catch (Exception exception) {
                    }

                    refresh();

                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                    }

                    // The language menu appears only when there is more than one valid language
                    // and no saved choice. Otherwise strings are reloaded and the menu opens
                    // directly.
                    if (1 < languageCount && (!languageChosen)) {
                        setState(2);
                    } else {
                        loadStrings();
                        setState(3);
                        refresh();
                    }

                    // When state 2 follows, the second splash image is released here as well,
                    // since drawLanguageMenu does not draw it.
                    splashImage = null;
                    System.gc();
                    break;

                case 2:
                    /* ********* Language menu ********** */
                    refresh();

                    try {
                        Thread.yield();
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }

                    break;

                case 3:
                    /* ********* Menu ********** */
                    updateScroll();
                    break;

                case 4:
                    /* ********* More Games ********** */
                    if (actionPending) {
                        // actionPending was set by fire in keyPressed. The portal opens once, and
                        // the flag is cleared before returning to the menu.
                        MainMIDlet.openUrl(portalUrl);
                        actionPending = false;
                        setState(3);
                    } else {
                        refresh();

                        try {
                            Thread.yield();
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                    }
                    break;

                case 5:
                    /* ********* About ********** */
                    refresh();

                    try {
                        Thread.yield();
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }

                    break;

                case 101:
                    /* ********* Exit ********** */
                    if (actionPending) {
                        // State 100 ends the while loop with running still true.
                        setState(100);
                        actionPending = false;
                    } else {
                        refresh();

                        try {
                            Thread.yield();
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                    }
                    break;

                case 200:
                    /* ********* Playing ********** */
                    releaseResources();

                    // Resources and labels are released before launching. running=false stops this
                    // loop after the wrapper starts GAME_MIDLETS[selectedItem], where selectedItem
                    // is 0 to 3 on this path. State 300 only paints white if the canvas is shown
                    // again.
                    setSoftLabels(null, null);

                    running = false;

                    WrapperMIDlet.getInstance().executeMIDlet(GameList.GAME_MIDLETS[selectedItem]);
                    setState(300);
                    break;

                case 300:
                    /* ********* Return from Playing ********** */
                    refresh();

                    try {
                        Thread.yield();
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }

                    break;
            }
        }

        // Only the exit path reaches here with running still true; after a game launch the MIDlet
        // is not destroyed here.
        if (running) {
            WrapperMIDlet.getInstance().notifyDestroyed();
        }
    }

    /* Repaints immediately and yields briefly to other threads. */
    private void refresh() {
        // renderFrame sets painting and only this line clears it, so each refresh allows one
        // paint. serviceRepaints blocks until that paint finishes, keeping the screen in step with
        // state before the short sleep.
        painting = false;

        repaint();
        serviceRepaints();
        try {
            Thread.yield();
            Thread.sleep(10L);
        } catch (Exception e) {
        }
    }

    /* State methods */

    public final void setState(int i) {
        // Stores the state first, then prepares that state's labels and page text. States 3, 4, 5
        // and 101 read strings, so loadStrings must have run before they are entered.
        state = i;
        switch (state) {
            case 2:
                /* ********* Language menu ********** */
                setSoftLabels("OK", null);
                break;

            case 3:
                /* ********* Menu ********** */
                loadImages();

                // loadImages returns at once while images are held, so re-entering the menu does
                // not reload them.
                setSoftLabels(getString(2), getString(3));
                break;

            case 4:
                /* ********* More Games ********** */
                pageIndex = 0;
                actionPending = false;
                // The page box is the screen less 10 px on each side and less a bottom strip of
                // scaleDp(24)+20 px. For example, a 240x320 screen gives 220 px wide pages that
                // are 276 px tall.
                pageLines = textRenderer.paginate(strings[10], screenWidth - 20, screenHeight - (scaleDp(24) + 20));
                setSoftLabels(getString(7), getString(4));
                break;

            case 5:
                /* ********* About ********** */
                pageIndex = 0;
                // The about text is built from the wrapper's MIDlet-Version property and
                // strings[9] before it is paginated.
                String aboutText = TextRenderer.format(WrapperMIDlet.getInstance().getAppProperty("MIDlet-Version"), getString(9));
                pageLines = textRenderer.paginate(aboutText, screenWidth - 20, screenHeight - (scaleDp(24) + 20));
                // The about page has only the back label, on the right.
                setSoftLabels(null, getString(4));
                break;

            case 101:
                /* ********* Exit ********** */
                pageIndex = 0;
                actionPending = false;
                pageLines = textRenderer.paginate(strings[6], screenWidth - 20, screenHeight - (scaleDp(24) + 20));
                setSoftLabels(getString(2), getString(4));
                break;
        }
        refresh();
    }

    /**
     * Only forwards the new size to SubScreen. screenWidth keeps the value read at the start of
     * run, while renderFrame re-reads the height on every frame.
     */
    public final void sizeChanged(int width, int height) {
        SubScreen.sizeChanged(width, height);
    }

    /* Device screens */

    /* Paints the current state; skipped while a paint is already in progress. */
    private void renderFrame(Graphics g) {
        // Skips the frame when no Graphics is given or when a paint has already run since the last
        // refresh.
        if (null == g || painting) return;

        painting = true;

        // Height is re-read on every frame; width is not.
        screenHeight = getHeight();

        currentGraphics = g;

        // SubScreen takes the whole frame while visible, so neither the state screen nor the error
        // overlay is drawn.
        if (SubScreen.visible) {
            SubScreen.paint(currentGraphics);
            return;
        }

        switch (state) {
            case 1:
                /* ********* Splash ********** */
                drawSplash(currentGraphics);
                break;

            case 2:
                /* ********* Language menu ********** */
                drawLanguageMenu(currentGraphics);
                break;

            case 3:
                /* ********* Menu ********** */
                drawMenu(currentGraphics);
                break;

            case 4:
            case 5:
            case 101:
                // Page text starts 16 px down on the more-games and about pages. On the exit page
                // it starts 40 px above the title image's height, so a 100 px title gives a top of
                // 60.
                int pageTop = menuImages[0].getHeight();
                if (5 == state || 4 == state) {
                    pageTop = 16;
                } else {
                    pageTop -= scaleDp(40);
                }

                // Clears, draws the background and the current page's lines, then the soft-key
                // labels after the clip is reset.
                drawPage(currentGraphics, pageLines, 10, pageTop, screenWidth - 20, screenHeight - pageTop - (scaleDp(24) + 20));

                /* Reset the clip region */
                currentGraphics.setClip(0, 0, screenWidth, screenHeight);

                drawMessages(currentGraphics);
                break;

            case 200:
            case 300:
                currentGraphics.setColor(0x00ffffff);
                currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
        }

        // The error overlay is drawn last so it covers whatever the state drew.
        if (0 < errorCode) { /* error */
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            currentGraphics.setColor(0x00ffffff);
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
            currentGraphics.setColor(0x00ff0000); /* Red */
            if (null != error) {
                currentGraphics.drawString(error.toString(), 0, 20, Graphics.TOP | Graphics.LEFT);
            }
            if (null != errorMessage) {
                currentGraphics.drawString(errorMessage, 0, 50, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /* Drawing occurs here */
    public final void paint(Graphics g) {
        renderFrame(g);
    }

    /**
     * The first splash uses a white fill with the image centred. The second uses a dark fill with
     * the image top-centred at y 0. Nothing is drawn while splashImage is null, such as between
     * the two loads.
     */
    private void drawSplash(Graphics g) {
        if (splashImage != null) {
            if (!splashShown) {
                g.setColor(0x00ffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, screenWidth / 2, screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {
                int imgY = 0;
                g.setColor(0x000d003a);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, screenWidth / 2, imgY,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /* Pixel sizes are used unscaled. */
    private int scaleDp(int size) {
        return size;
    }

    /* Converts a factor into a scroll step. */
    private int toScrollSpeed(final int factor) {
        // Scales the factor by 100/73 with integer division. A factor of 3 gives 30000/73 = 410,
        // then 410/100 = 4.
        final int divisor = 73;

        return factor * 10000 / divisor / 100;
    }

    private void drawMenu(Graphics g) {
        // The game image's centre sits 63 px above the bottom edge (78 - 15), so on a 320 px
        // screen it is at y 257.
        int arrowYOffset = (15);
        int selectorOffset = screenHeight - 78 + arrowYOffset;
        /* Clear the background. */

        g.fillRect(0, 0, screenWidth, screenHeight);

        // Out-of-range selections wrap here, although keyPressed already clamps them.
        if (selectedItem < 0) selectedItem = menuItems.length - 1;
        if (selectedItem >= menuItems.length) selectedItem = 0;

        // The background is drawn first at the top, then the title 5 px lower on top of it.
        g.drawImage(menuImages[1], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(menuImages[0], screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);

        /* Draw the menu items */
        drawMenuItems(g, 10, 25 + menuImages[0].getHeight() + menuImages[2].getHeight(), screenWidth - 20, 90 - menuImages[3].getHeight());
        int offsetX = screenWidth >> 1;

        int offsetY = selectorOffset;

        // Positions 0 to 3 show their game image. Position 4 shows the more-games or about image
        // depending on portalUrl, as keyPressed chooses, and position 5 shows about.
        if (selectedItem < 4) drawImageAt(g, menuImages[(6) + selectedItem], offsetX, offsetY);

        if (selectedItem == 4) {
            if (null == portalUrl) {
                drawImageAt(g, menuImages[5], offsetX, offsetY);
            } else {
                drawImageAt(g, menuImages[4], offsetX, offsetY);
            }
        } else if (selectedItem == 5) {
            drawImageAt(g, menuImages[5], offsetX, offsetY);
        }

        /* Reset the clip region */
        g.setClip(0, 0, screenWidth, screenHeight);
        drawMessages(g);
    }

    private void updateScroll() {
        // Advances the counter by toScrollSpeed(3), which is 4, on each call. With the 100 ms
        // sleep that is roughly 40 steps per second.
        scrollTick += toScrollSpeed(3);

        /* Restart the scroll once the text has passed */
        int textWidth = textRenderer.stringWidth(menuItems[selectedItem]) + scaleDp(60);
        // The counter wraps once it passes the label's width plus 60 px, so a 100 px label
        // restarts after 160.
        if (textWidth < scrollTick) {
            scrollTick = 0;
        }

        refresh();

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
    }


    /**
     * Labels sit on the bottom edge, 2 px in from the left and right sides. A null label is
     * skipped.
     */
    private void drawMessages(Graphics g) {
        if (leftSoftLabel != null || rightSoftLabel != null) {
            int y = screenHeight;

            if (leftSoftLabel != null) {
                drawText(g, leftSoftLabel, 2, y, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightSoftLabel != null) {
                drawText(g, rightSoftLabel, screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /* Shared draw activities */

    private void drawImageAt(Graphics g, Image image, int x, int y) {
        g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Splits on every delimiter and keeps empty segments. "a,,b" with ',' gives a, an empty string
     * and b; a trailing delimiter adds a final empty string; an empty message gives one empty
     * string.
     */
    public static final String[] splitString(String message, char delimeter) {
        String seg = "";
        Vector v = new Vector();
        for (int i = 0; i < message.length(); i++) {
            if (message.charAt(i) != delimeter)
                seg = seg + message.charAt(i);
            else {
                v.addElement(seg);
                seg = "";
            }
        }

        v.addElement(seg);
        String[] parts = new String[v.size()];
        v.copyInto(parts);

        return parts;
    }

    /**
     * Greedy word wrap, measured with TextMeasurer for the given font index. Words aa bb cc, where
     * only two fit, give the lines aa bb and cc; the last line is added after the loop. A word
     * wider than pixelWidth on its own becomes its own line.
     */
    public static final String[] wrapText(String src, int pixelWidth, int font) {
        String line = "";
        String candidate = "";

        Vector parts = new Vector();

        String[] words = splitString(src, ' ');
        for (int i = 0; i < words.length; ++i) {

            if (!line.equals("")) {
                candidate = line + " " + words[i];
            } else {
                candidate = words[i];
            }


            if (TextMeasurer.stringWidth(font, candidate) > pixelWidth) {
                /* Element is too long, so wrap it and save previous elements */

                if (!line.equals("")) {
                    parts.addElement(line);
                    line = "";
                    // Stepping i back reprocesses the same word on an empty line, where it is
                    // always accepted, so each word is retried at most once.
                    --i;
                } else {
                    /* 1 element over the wrap width */
                    parts.addElement(candidate);
                }
            } else {
                /* Fits so far */
                line = candidate;
            }

        }

        parts.addElement(line);

        String[] list = new String[parts.size()];
        for (int k = 0; k < list.length; ++k) {
            list[k] = (String) parts.elementAt(k);
        }

        /* Return */
        return list;
    }

    /**
     * Draws labels centred from y downward, starting at scrollOffset, with at most 5 text lines
     * per frame. A one-line item advances fontH + 5 px; a wrapped item advances fontH per line
     * plus 5 px. The selected item uses font index 1 and the others use 0.
     */
    private void drawMenuItems(Graphics g, int left, int y, int boxWidth, int boxHeight) {
        String[] itemLines;

        int itemY = 0, lineGap = 0;

        int fontH = textRenderer.getLineHeight();

        itemsDrawn = 0;

        // The loop bound 4 + extra equals menuItems.length: 6 with a portal and 5 without.
        int extra = 2;

        if (portalUrl == null) extra = 1;

        /* Draw the scroll arrows */
        if (selectedItem != 0)
            g.drawImage(menuImages[2], screenWidth / 2, 95, Graphics.HCENTER | Graphics.VCENTER);

        // The down arrow at fixed y 210 is hidden on the last item, just as the up arrow at y 95
        // is hidden on the first.
        if (selectedItem != menuItems.length - 1)
            g.drawImage(menuImages[3], screenWidth / 2, 210, Graphics.HCENTER | Graphics.VCENTER);

        // Scrolling logic
        if (selectedItem > lastVisibleIndex) {
            // Compares with lastVisibleIndex from the previous frame, so the list shifts by one
            // item per repaint. With six one-line items, rows 0 to 4 are drawn; selecting 5 moves
            // scrollOffset to 1, so rows 1 to 5 are drawn.
            scrollOffset++;
        }
        if (selectedItem < scrollOffset) {
            scrollOffset--;
        }
        // Reset scrolling when user selects the first item
        if (selectedItem == 0) {
            // Selecting the top item snaps the list back to the start.
            scrollOffset = 0;
        }

        // Stops at the first item whose lines would push the total past 5, so a wrapped item is
        // never cut off at the bottom.
        for (int i = scrollOffset; i < (4 + extra); ++i) {
            if (i == selectedItem) {
                textRenderer.fontIndex = 1;
            } else {
                textRenderer.fontIndex = 0;
            }

            itemLines = wrapText(menuItems[i], boxWidth, textRenderer.fontIndex);
            int lineCount = itemLines.length;
            boolean multiple = lineCount > 1;

            if (multiple) {
                /* Remember where the item starts. */
                itemY = y;

                if (itemsDrawn + lineCount > 5) {
                    break;
                }

                for (int j = 0; j < lineCount; ++j) {
                    textRenderer.drawString(g, itemLines[j], screenWidth / 2, y, Graphics.HCENTER | Graphics.VCENTER);
                    // lineGap stays 0, so wrapped lines are spaced exactly one line height
                    // apart.
                    y = itemY + ((j + 1) * (fontH + lineGap));
                    ++itemsDrawn;
                }

                // Adds a 5 px gap after a wrapped item, matching the gap after a single line.
                y += 5;
                lastVisibleIndex = i;
            } else {
                if (itemsDrawn + lineCount > 5) {
                    break;
                }

                textRenderer.drawString(g, menuItems[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.VCENTER);
                y += fontH + 5;
                ++itemsDrawn;
                lastVisibleIndex = i;
            }
        }

        // Restores font 0 so later text, such as the soft-key labels, is not drawn in the
        // highlight font.
        textRenderer.fontIndex = 0;
    }

    private void drawText(Graphics g, String message, int x, int y, int anchor) {
        textRenderer.drawString(g, message, x, y, anchor);
    }

    /* Resources */

    /* Loads the menu images */
    public final void loadImages() {
        // The last name is the game prefix. Combined with GAME_IMAGES[i] + 1, it forms names such
        // as game1.png when GAME_IMAGES[i] is 0.
        String files[] = {
                "title",
                "bg",
                "arrowl",
                "arrowr",
                "moregames",
                "about",
                "game"
        };
        System.gc();
        // Returns early once images are loaded. releaseResources sets menuImages to null, so a
        // later call would load them again.
        if (menuImages != null) return;
        // Settings are read here too, so loadImages also restores languageIndex and
        // languageChosen.
        loadSettings();

        try {
            menuImages = new Image[10];
            // Only the first six names are loaded directly, because the seventh is the game
            // prefix.
            for (int i = 0; i < 6; ++i) menuImages[i] = Image.createImage("/" + files[i] + ".png");
            for (int i = 0; i < 4; ++i)
                menuImages[6 + i] = Image.createImage("/" + files[files.length - 1] + (GameList.GAME_IMAGES[i] + 1) + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops references to images, page text and string tables, nulling array entries as well as
     * fields, then sleeps 100 ms on each side of System.gc(). textRenderer is released and set to
     * null, so no text may be drawn afterwards.
     */
    public final void releaseResources() {
        textRenderer.release();
        textRenderer = null;

        splashImage = null;
        if (null != menuImages) {
            for (int i = 0; i < menuImages.length; ++i) {
                if (null != menuImages[i]) menuImages[i] = null;
            }
        }
        menuImages = null;

        clearFlags();
        flagImages = null;
        clearPages();
        clearArray(strings);
        clearArray(menuItems);
        clearArray(languageCodes);
        clearArray(extraTexts);
        clearArray(spareTexts);

        // Give time for resources to be RELEASED prior to GC() calls
        try {
            Thread.sleep(100L);
        } catch (Exception e) { /* Do nothing*/ }

        System.gc();

        try {
            Thread.sleep(100L);
        } catch (Exception e) { /* Do nothing*/ }
    }

    /* Loads all used strings (separate from image data) */
    public final void loadStrings() {
        // Reads /text__<code>.txt for languageIndex: a short, 9 UTF strings for indices 0 to 8, a
        // second short, then 6 more for indices 9 to 14. Both shorts are read and discarded.
        int i = 0;

        try {
            strings = new String[15];

            // languageCodes must be loaded and languageIndex must be in range. Otherwise the
            // exception is caught below and strings stays partly filled.
            DataInputStream rs = new DataInputStream(getClass().getResourceAsStream("/text_" + "_" + languageCodes[languageIndex] + ".txt"));

            rs.readShort();
            for (i = 0; i < 9; ++i) strings[i] = rs.readUTF();
            {
                rs.readShort();
                for (; i < 15; ++i) strings[i] = rs.readUTF();
            }
            rs.close();
            {
                /* Insert the version in place of '%' */
                int at;
                // Only the first '%' in strings[9] is replaced; "Version %" becomes "Version "
                // followed by appVersion.
                if (strings[9] != null && 0 <= (at = strings[9].indexOf('%'))) {
                    strings[9] = strings[9].substring(0, at) + appVersion + strings[9].substring(at + 1);
                }
            }
            if (hasPortal) {
                menuItems = new String[6];
            } else {
                menuItems = new String[5];
            }

            // i counts filled slots. Strings 11 to 14 fill slots 0 to 3, strings[1] fills slot 4
            // when hasPortal is set, and strings[5] fills the last slot (4 or 5).
            int j = i = 0;
            for (j = 0; j < 4; ++j) menuItems[i++] = strings[11 + j];
            if (hasPortal) menuItems[i++] = strings[1];
            menuItems[i] = strings[5];

            // Hands strings[8] to SubScreen with the default font.
            SubScreen.setText(strings[8], Font.getDefaultFont());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void clearPages() {
        if (pageLines == null) return;

        int length = pageLines.length;
        for (int i = 0; i < length; ++i) {
            clearArray(pageLines[i]);
        }
        pageLines = null;
    }

    /**
     * Nulls every entry in place; a null array is ignored.
     */
    private void clearArray(Object[] array) {
        if (array == null) return;
        for (int i = 0; i < array.length; ++i) array[i] = null;
    }

    private void clearFlags() {
        clearArray(flagImages);
        flagOkImage = null;
    }

    /**
     * Fire commits languageCursor: it loads the font and strings, saves the choice and opens the
     * menu. Strings must load before setState(3), because that call sets the labels from them. Up
     * and down wrap, so up from 0 with three languages goes to 2.
     */
    private void handleLanguageKey(int keyCode) {
        if (isFireKey(keyCode)) {
            languageIndex = languageCursor;
            languageChosen = true;

            /* Update */
            textRenderer.loadFont(0);
            loadStrings();
            saveSettings();
            setState(3);

            /* Reclaim memory */
            clearFlags();
            return;
        } else if (isUpKey(keyCode)) {
            languageCursor--;
            if (0 > languageCursor) {
                languageCursor = languageCount - 1;
            }
        } else if (isDownKey(keyCode)) {
            languageCursor++;

            if ((languageCount) <= languageCursor) {
                languageCursor = 0;
            }
        }
    }

    /* Calculate the sum of the first count elements */
    private int sumHeights(int count, int[] heights) {
        // Gives the offset of row count from the first row; with padded heights of 23 and 23, the
        // third row sits 46 px below the first.
        int sum = 0;
        for (int i = 0; i < count; ++i) sum += heights[i];
        return sum;
    }

    /**
     * Centres the flag column vertically and places each row by its centre, at y plus the padded
     * heights above it. Three 20 px flags on a 320 px screen give y = 130 and centres at 130, 153
     * and 176. Any exception ends the frame silently.
     */
    private void drawLanguageMenu(Graphics g) {
        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x00acdbf7);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(menuImages[1], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

            int totalHeight = 0;

            /* size */
            int[] heights = new int[languageCount];	/* Determined from real image */
            int[] widths = new int[languageCount];	/* Determined from real image */

            /* Fetch real sizes from the images */
            for (int i = 0; i < languageCount; ++i) {
                heights[i] = flagImages[i].getHeight() + 3;	/* Padding */
                widths[i] = flagImages[i].getWidth();		/* Width */

                totalHeight += flagImages[i].getHeight();
            }

            int y = (screenHeight - totalHeight) >> 1;	/* Vertical shift */

            for (int i = 0; i < languageCount; ++i) {
                if (languageCursor == i) {
                    // The selected flag is framed by the arrow images, each 5 px outside the
                    // flag's half-width. arrowr ends to its left and arrowl starts to its right.
                    g.drawImage(menuImages[3], (screenWidth / 2) - ((widths[i] + 10) / 2), y + sumHeights(i, heights), Graphics.RIGHT | Graphics.VCENTER);
                    g.drawImage(menuImages[2], (screenWidth / 2) + ((widths[i] + 10) / 2), y + sumHeights(i, heights), Graphics.LEFT | Graphics.VCENTER);
                }
                g.drawImage(flagImages[i], screenWidth / 2, y + sumHeights(i, heights), Graphics.HCENTER | Graphics.VCENTER);
            }

            // The OK marker image stands in the bottom-left corner; this screen never calls
            // drawMessages.
            g.drawImage(flagOkImage, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    /* Saves the chosen language to the record store */
    public final void saveSettings() {
        // Writes languageIndex as an int, then languageChosen as a boolean (5 bytes, in the order
        // loadSettings reads them) to record 1 of the DemoJukebox store. The store is created if
        // absent, and a missing record is added instead.
        try {

            RecordStore rms = RecordStore.openRecordStore("DemoJukebox", true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            byte[] data = null;

            try {
                dos.writeInt(languageIndex);
                dos.writeBoolean(languageChosen);

                data = bos.toByteArray();

                /* Always overwrite the same record */
                rms.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException ex) {
                /* No record yet, so create it */
                rms.addRecord(data, 0, data.length);
            }

            // The store is closed before the streams. Any exception in this method is only
            // printed.
            rms.closeRecordStore();
            dos.close();
            bos.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* Loads the chosen language from the record store */
    public final void loadSettings() {
        // A missing or empty record 1 falls back to 1024 zero bytes, which read as languageIndex 0
        // and languageChosen false. If the store cannot be opened, data stays null, the read fails
        // and both fields keep their values.
        DataInputStream dis = null;
        try {
            byte[] data = null;
            try {
                RecordStore rms = RecordStore.openRecordStore("DemoJukebox", true);

                try {
                    data = rms.getRecord(1);

                    // Empty data is turned into an exception so that one fallback handles both
                    // cases.
                    if (data == null || (0 == data.length)) {
                        throw new IllegalStateException();
                    }
                } catch (Exception ex) {
                    /* No saved settings, read defaults from an empty buffer */
                    data = new byte[1024];
                }

                rms.closeRecordStore();
                System.gc();

            } catch (Exception e) {
            }

            try {
                dis = new DataInputStream(new ByteArrayInputStream(data));
                languageIndex = dis.readInt();
                languageChosen = dis.readBoolean();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (null != dis) dis.close();
                System.gc();
            }
        } catch (Exception e) { /* IO errors */
            e.printStackTrace();
        }
    }

    /* Draws the current page of text */
    private void drawPage(Graphics g, String[][] pages, int x, int y, int boxWidth, int boxHeight) {
        // Clears to the light background and draws bg at the top. The current page's lines then go
        // down from (x, y), one line height apart, and arrows appear only for multi-page text.
        g.setColor(0x00acdbf7);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(menuImages[1], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < pages[pageIndex].length; ++i) {
            textRenderer.drawString(g, pages[pageIndex][i], x, y, Graphics.TOP | Graphics.LEFT);
            y += textRenderer.getLineHeight();
        }

        /* Draw the scroll arrows. */
        if (1 < pages.length) drawPageArrows(g, 0 < pageIndex, pageIndex < (pages.length - 1));
    }

    /**
     * Left and right keep pageIndex within 0 to pageLines.length - 1. A null pageLines is caught
     * and ignored.
     */
    private void handlePageKey(int keyCode) {
        try {
            if (isLeftKey(keyCode) && 0 < pageIndex) {
                --pageIndex;
            }
            if (isRightKey(keyCode) && pageIndex < (pageLines.length - 1)) {
                ++pageIndex;
            }
        } catch (Exception e) {
        }
    }

    /* Arrows are drawn 10 pixels either side of the centre */
    private void drawPageArrows(Graphics g, boolean showLeft, boolean showRight) {
        // The arrows sit 3 px above the bottom edge, between the soft-key labels in the corners.
        int cx = screenWidth / 2;
        int y = screenHeight - 3;

        if (showLeft)
            g.drawImage(menuImages[2], cx - 10, y, Graphics.BOTTOM | Graphics.RIGHT);
        if (showRight)
            g.drawImage(menuImages[3], cx + 10, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /* TEXT */

    public final static String getString(int key) {
        // Valid keys are 0 to 14 once loadStrings has run; before that, strings is null.
        return strings[key];
    }

    /**
     * Reads language codes from /lang, then key/value entries from the same stream until it ends.
     * Flags load only when there are several codes and no saved choice, and codes whose text
     * resource cannot be opened are compacted out. Returns false on every path, and failures leave
     * the affected fields unchanged.
     */
    public final boolean loadLanguages() {
        try {

            validLanguageCount = 0;

            String key = null;
            String value = null;

            DataInputStream langStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
            languageCodes = MainMIDlet.readLanguageCodes(langStream);

            String lengthInfo = "languageCodes.length=" + languageCodes.length;

            if (1 < languageCodes.length && !languageChosen) { /* Load flags now */
                flagImages = new Image[languageCodes.length];

                for (int i = 0; i < languageCodes.length; ++i) {
                    try {
                        // Reads each /lp__<code> flag in one call sized by available(), then
                        // decodes it; any failure nulls that code.
                        InputStream imageFile = new DataInputStream(getClass().getResourceAsStream("/lp_" + "_" + languageCodes[i] + ""));

                        byte[] imageBytes = new byte[imageFile.available()];
                        imageFile.read(imageBytes, 0, imageBytes.length);
                        flagImages[i] = Image.createImage(imageBytes, 0, imageBytes.length);

                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }

                        imageFile.close();
                    } catch (Exception e) { /* IO errors */
                        languageCodes[i] = null;
                    }
                }
                try {
                    InputStream imageFile = new DataInputStream(getClass().getResourceAsStream("/lpok"));

                    byte[] imageBytes = new byte[imageFile.available()];
                    imageFile.read(imageBytes, 0, imageBytes.length);
                    flagOkImage = Image.createImage(imageBytes, 0, imageBytes.length);

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }

                    imageFile.close();
                } catch (Exception e) { /* IO errors */
                    /* Do nothing */
                }
            }

            for (int i = 0; i < languageCodes.length; ++i) {
                try {
                    // Opening and closing the text resource tests that it exists. For a missing
                    // resource the wrapped stream is null, so close throws and the code is
                    // dropped.
                    DataInputStream rs = new DataInputStream(getClass().getResourceAsStream("/text" + "_" + "_" + languageCodes[i] + ".txt"));
                    rs.close();
                    System.gc();
                } catch (Exception e) { /* IO errors */
                    languageCodes[i] = null;

                    continue;
                }
                // Surviving codes move to the front in order, so codes A, B and C with B missing
                // become A and C in slots 0 and 1.
                languageCodes[validLanguageCount++] = languageCodes[i];
            }

            multiLang = 1 < languageCodes.length;
            String multiLangInfo = "multiLang=" + multiLang;

            try {
                demoUrl = null;
                // Each key is followed by one UTF value, except demo, which has none. The loop
                // ends on the exception thrown at the end of the stream.
                while (true) {
                    key = langStream.readUTF();
                    value = "demo".equals(key) ? "" : langStream.readUTF();

                    if ("portalURL".equals(key)) {
                        portalUrl = MainMIDlet.instance.resolveUrl(value);
                    }
                    if ("visitURL".equals(key)) {
                        MainMIDlet.instance.resolveUrl(value);
                    }
                    // Matches the demo URL for the current language, so key demoURL__en matches
                    // when the code is EN.
                    if (("demoURL__" + languageCodes[languageIndex].toLowerCase()).equals(key)) {
                        demoUrl = MainMIDlet.instance.resolveUrl(value);
                    }
                    if ("communityURL".equals(key)) {
                        communityUrl = MainMIDlet.instance.resolveUrl(value);
                    }

                    ("demoMsg__" + languageCodes[languageIndex].toLowerCase()).equals(key);
                    // The demo key on its own turns demoMode on.
                    if ("demo".equals(key)) demoMode = true;
                }
            } catch (Exception e) { /* EOF */
                /* Done */
            }
            langStream.close();
            hasPortal = (portalUrl != null);
            demoMode = demoUrl != null || demoMode;
            // languageCount is set only here, after compaction, so it excludes dropped codes.
            languageCount = validLanguageCount;
        } catch (Exception e) { /* IO errors */
        }

        return false;
    }
}
