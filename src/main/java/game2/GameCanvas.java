/*
 * Runs the application on one Canvas. start() shows the canvas and starts a worker thread, and
 * that thread moves through the runState phases: loading resources behind splash screens, a menu
 * loop paced at 70 ms, loading a level, and ticking the game. paint() draws the splash, menu,
 * stats or game view that the static state value selects. Menus are MenuView objects built here,
 * and they report presses back through handleButton and handleButtonAction, which switch menus,
 * change settings, start levels or open URLs. Resources are read from files under "/c". Settings,
 * language, progress and session values are kept in a single record store record. Much of the
 * state is static and shared with GameScreen, MenuView, TextRenderer and GMIDlet, and pausing is
 * coordinated through shownTime, hiddenTime and pauseLock.
 */
package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Target length of one menu-loop frame in milliseconds; the loop waits out whatever part of it
     * the frame's work did not use.
     */
    private static final int TIMER_INTERVAL = 70;

    /**
     * Set by the constructor; static methods such as readTexts, loadLanguage and loadTitleImage
     * reach instance members and getClass() through it.
     */
    public static GameCanvas instance = null;

    /**
     * Time at which menu music should start, with Long.MAX_VALUE meaning nothing is scheduled.
     * handlePause sets it one second after the canvas is shown again, and the menu loop plays
     * sound 0 once the time has passed, then resets it.
     */
    public long musicStartTime = Long.MAX_VALUE;

    public static GMIDlet midlet;

    public static Graphics graphics;

    public static GameScreen gameScreen;

    /**
     * Level id to resume instead of a fresh stage, or -1 for none; startLevel consumes it and sets
     * it back to -1.
     */
    public static int pendingLevel = -1;

    public final Display display;

    public Image brandImage;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * Screen mode read by paint: -3 brand image, -2 logo, -1 loading bar, 0 intro text, 1 game
     * without a menu, 2 menus, and 3 the level loading bar drawn over the active menu.
     */
    public static int state = -2;

    /**
     * Phase of run(): 1 shows the canvas and starts the worker thread, 2 loads resources, 3 is the
     * menu loop, 4 loads a level, 5 is the game loop, and -1 ends the loop and destroys the
     * application.
     */
    public int runState = 1;

    /**
     * Keys typed after '#', stored as the characters of their key codes; the code is evaluated
     * once three are collected.
     */
    private StringBuffer cheatBuffer = new StringBuffer(3);

    private boolean cheatsUnlocked;

    private boolean showCheatIndicator = true;

    private boolean cheatInput;

    public static Thread thread;

    /**
     * Key that the run loop has yet to handle, with 0 for none. The game loop treats -6 as a
     * request to open the pause menu.
     */
    public int pendingKey;

    /**
     * Set by showNotify and cleared by hideNotify; handlePause waits while it is 0.
     */
    public long shownTime;

    /**
     * Set by hideNotify; a positive value tells handlePause that the canvas was hidden, and
     * handlePause clears it.
     */
    public long hiddenTime;

    public int menuTop;

    /**
     * Held while a language is loaded and while menus flagged 0x2000 are painted, so such a menu
     * is not drawn while texts and fonts are being replaced.
     */
    private static final Object frameLock = new Object();

    /**
     * Private and never notified here, so every wait on it ends by timeout or interrupt; it paces
     * menu frames and polls while the canvas is hidden.
     */
    private final Object pauseLock = new Object();

    public static long levelClock;

    /**
     * Nine bytes per level: bytes 0 and 1 hold the level time, high byte first, and bytes 2 to 8
     * hold the counters read by computeScore and the stats screens.
     */
    public static byte[] levelStats;

    public static byte[] statsBuffer = new byte[9];

    /**
     * The nine stat bytes being displayed: either one level's copy made by updateStats or the
     * totals made by computeStatsTotals.
     */
    public static byte[] shownStats = new byte[9];

    /**
     * Three per-level counters, cleared whenever startLevel begins a level that is not being
     * resumed.
     */
    public static byte[] levelCounters = {0, 0, 0};

    /**
     * Length of the stats array the totals were last computed for, so a different array length
     * forces a recompute.
     */
    public static short statsLength;

    /**
     * Cache key for shownStats: the level index last copied, or 99 for the totals. buildLevelMenu
     * writes -11 and buildStatsMenu writes -1 so that the next update recomputes.
     */
    public static byte lastStatsIndex;

    /**
     * Level time decoded by the latest computeScore call.
     */
    public static int levelTime;

    /**
     * Score from the latest computeScore or computeStatsTotals call, shown by paintStats and sent
     * with command 33.
     */
    public static int currentScore;

    /**
     * Frame column and row pairs for the icons on text page 20; pair k belongs to the line at
     * creditIconLines[k].
     */
    public static final byte[] creditIconFrames = {2, 0, 1, 0, 3, 0, 2, 1, 1, 1, 3, 1};

    public static final byte[] creditIconLines = {5, 8, 11, 14, 17, 20, 99};

    public static MenuView activeMenu;

    public MenuView mainMenu;

    public MenuView pauseMenu;

    public MenuView languageMenu;

    public MenuView levelMenu;

    public static MenuView statsMenu;

    public MenuView helpMenu;

    public MenuView soundPromptMenu;

    public MenuItem soundYesItem;

    public MenuItem soundNoItem;

    public MenuItem confirmExitItem;

    public MenuItem soundItem;

    public MenuItem vibrationItem;

    public MenuItem languageItem;

    public MenuItem resetItem;

    public MenuItem levelOptionItem;

    public MenuItem backItem;

    public MenuItem playItem;

    public MenuItem quitItem;

    public MenuItem resumeItem;

    public MenuItem statsItem;

    // bit flags: 3 = sound level, 4 = vibration, 8 = level option
    public static byte settings;

    public static boolean soundPromptAnswered;

    /**
     * Flat string table, read first from the language text file and indexed directly, as in
     * texts[22].
     */
    public static String[] texts;

    /**
     * The 22 string arrays read after texts by readTexts, accessed through getText.
     */
    public static String[][] textGroups;

    /**
     * Number of languages whose text file exists; loadLanguageList packs those codes at the front
     * of languages.
     */
    public static byte languageCount;

    /**
     * Index into languages. It is -1 until it is read from the saved record or picked from the
     * device locale.
     */
    public static byte language;

    public static String[] languages;

    /**
     * Font suffix chosen by loadFont: "__ru", "__el" or empty.
     */
    public static String fontSuffix;

    /**
     * Resolved from the "portalURL" key; the main menu gets its portal entry only when this is not
     * null.
     */
    public static String portalUrl;

    private MenuItem communityItem;

    /**
     * Progress bytes from GameScreen.writeProgress, kept in memory and written reversed into the
     * record by writeSave.
     */
    public static byte[] savedGameData;

    /**
     * Text 21/9 wrapped to the screen width minus 10. It stays null until texts are loaded, and
     * the null holds the splash on the loading screen.
     */
    public static String[] introLines;

    /**
     * 0, 1 or 2, chosen from the "data-bloodURL" value in loadLanguageList.
     */
    public static int bloodColor;

    private Image logoImage;

    private Image logoBorderImage;

    /**
     * The loading bar fill is 80 * progress / progressMax pixels, so progressMax must be nonzero
     * whenever the bar is painted.
     */
    public static int progress;

    public static int progressMax;

    /**
     * Distance of the loading bar from the bottom of the screen: 20 during startup, and 30 once a
     * level loading screen has been painted.
     */
    public static int progressBarOffset;

    public MenuItem demoUrlItem;

    public static String demoUrl;

    public static String demoMessage;

    /**
     * Set by a "demo" key in "/lang"; startLevel then shows the demo message for any level above
     * 1.
     */
    public static boolean isDemo;

    /**
     * Level id for each stage, read from "/l"; its length is the number of levels everywhere in
     * this class.
     */
    public static byte[] levels;

    public static int maxHealthUnits;

    /**
     * Read from "/l" by loadResources in a fixed order, like the other template indices below.
     */
    public static int collectibleTemplate;

    public static int cursorTemplate;

    public static int itemMenuTemplate;

    public static int struggleIconTemplate;

    public static int struggleHeavyTemplate;

    public static int struggleLightTemplate;

    public static int struggleDefaultTemplate;

    public static int markerTemplate;

    /**
     * Sprite class, mode and health for each template, filled from "/l" and read by createSprite
     * with the template index.
     */
    private static int[] templateTypes;

    private static int[] templateModes;

    private static int[] templateHealth;

    /**
     * Three bytes per object read from "/l"; the three arrays share one index.
     */
    public static int[] objectTypes;

    public static int[] objectValues;

    public static int[] objectExtras;

    public MenuView levelDoneMenu;

    /**
     * Time at which the current splash step may advance, set by loadResources and updateSplash.
     */
    private long splashEndTime;

    /**
     * Makes the totals screen appear only once, on the first command 21 after all levels are
     * unlocked.
     */
    public static boolean finalStatsShown;

    /**
     * True when the current level came from pendingLevel; the loading screen then shows an empty
     * label instead of the level number.
     */
    public static boolean resumingLevel;

    /**
     * Copied from TileMap.tileSize in the static initializer; it sets the size of each shade tile.
     */
    private static final int TILE_SIZE;

    /**
     * Strip of 16 translucent black tiles, built once by createShadeImage.
     */
    private static Image shadeImage;

    static {
        // 4 sets only the vibration bit, so sound is 0 until readSave or the sound prompt changes
        // it.
        settings = 4;
        bloodColor = 0;
        progressBarOffset = 20;
        finalStatsShown = false;
        TILE_SIZE = TileMap.tileSize;
    }

    /**
     * Registers this canvas as the shared instance for MenuView and the static helpers. Language
     * -1 marks it as not yet chosen.
     */
    public GameCanvas(GMIDlet owner) {
        midlet = owner;
        display = Display.getDisplay(WrapperMIDlet.getInstance());
        instance = this;
        MenuView.canvas = this;
        language = -1;
        // Start time for signed requests; readSave replaces it with the stored value when a save
        // record exists.
        RequestSigner.installTime = System.currentTimeMillis();
    }

    /**
     * Runs run() on the caller's thread. With runState 1 that only shows the canvas and starts the
     * worker thread, which re-enters run() with runState 2.
     */
    public final void start() {
        run();
    }

    public final void paint(Graphics g) {
        // Size and Graphics are republished on every paint because GMIDlet, GameScreen and
        // TextRenderer draw through their own static copies.
        screenWidth = getWidth();
        screenHeight = getHeight();
        graphics = g;
        GMIDlet.graphics = graphics;
        GameScreen.graphics = graphics;
        TextRenderer.graphics = graphics;
        if (state == 1) {
            gameScreen.draw();
        } else if (state == -2) {
            paintLogo();
        } else if (state == -3) {
            paintBrand();
        } else if (state == -1) {
            paintLoading();
        } else if (state == 0) {
            GMIDlet.graphics.setColor(0);
            GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
            int lineHeight = TextRenderer.lineHeight(0);
            // Centres the intro lines plus the two prompt lines; for example 5 lines at height 12
            // on a 320 px screen start at (320 - 7 * 12) / 2 = 118.
            int y = (screenHeight - (introLines.length + 2) * lineHeight) / 2;
            for (int i = 0; i < introLines.length; i++) {
                TextRenderer.drawString(0, introLines[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += lineHeight;
            }
            TextRenderer.drawString(0, getText(21, 10), screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            TextRenderer.drawString(0, getText(21, 11), screenWidth / 2, y + lineHeight, Graphics.HCENTER | Graphics.TOP);
        } else if (activeMenu != null) {
            if (activeMenu == pauseMenu) {
                // pause menu is drawn over the game with black bars at top and bottom
                gameScreen.draw();
                // The clip is reset to the full screen so that the bars are not cut by whatever
                // clip the game drawing left behind.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 40);
                graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
                graphics.setColor(65280);
                graphics.drawLine(0, 40, screenWidth, 40);
                graphics.drawLine(0, screenHeight - 40, screenWidth, screenHeight - 40);
                graphics.setColor(47872);
                graphics.drawLine(0, 41, screenWidth, 41);
                graphics.drawLine(0, screenHeight - 40 - 1, screenWidth, screenHeight - 40 - 1);
                activeMenu.paint(graphics);
            } else {
                // Menus flagged 0x4000 get a plain black background without image 10.
                paintBackground((activeMenu.flags & 0x4000) == 0);
                if ((activeMenu.flags & 0x2000) != 0) {
                    // Menus flagged 0x2000 are painted under frameLock so they wait for
                    // loadLanguage to finish swapping texts.
                    synchronized (frameLock) {
                        activeMenu.paint(GMIDlet.graphics);
                    }
                } else {
                    activeMenu.paint(graphics);
                }
                paintStats();
            }
        }
        // During level loading the progress bar is drawn over the menu, 30 px above the bottom.
        if (state == 3) {
            progressBarOffset = 30;
            paintProgressBar();
        }
        // Once cheats are unlocked a 'C' marks the top-left corner, followed by the digits typed
        // so far while a code is being entered.
        if (cheatsUnlocked && showCheatIndicator) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(65280);
            graphics.drawChar('C', 0, 0, 0);
            int textX = 0 + Font.getDefaultFont().charWidth('C');
            if (cheatInput) {
                graphics.drawString(cheatBuffer.toString(), textX, 0, 0);
            }
        }
    }

    /**
     * Reads the logo and its border strip from "/c/lm". A failure leaves the fields null, and
     * paintLogo then draws nothing.
     */
    private void loadLogo() {
        String path = "/lm";
        // A path starting with "/" gets "/c" in front and any other path gets "/c/", so "/lm"
        // becomes "/c/lm"; every resource load here uses this rule.
        InputStream in = getClass().getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/c" : "/c/")
                .append(path).toString());
        try {
            DataInputStream stream = new DataInputStream(in);
            logoImage = GMIDlet.readImage(stream, -1);
            logoBorderImage = GMIDlet.readImage(stream, -1);
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops both logo images once the logo step ends so their memory can be reclaimed.
     */
    private void releaseLogo() {
        logoImage = null;
        logoBorderImage = null;
    }

    private void paintLogo() {
        if (logoImage == null) {
            return;
        }
        Graphics g;
        (g = GMIDlet.graphics).setColor(255, 255, 255);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        GMIDlet.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        int width = logoBorderImage.getWidth();
        int height = logoBorderImage.getHeight();
        // Tiles the border strip across the top and the bottom, stepping by its width; the last
        // tile may run past the right edge.
        for (int x = 0; x < screenWidth; x += width) {
            g.drawImage(logoBorderImage, x, 0, 0);
        }
        int bottom = screenHeight - height;
        for (int x = 0; x < screenWidth; x += width) {
            g.drawImage(logoBorderImage, x, bottom, 0);
        }
    }

    /**
     * Loads the brand image lazily, because the brand step may be painted before loadBrandImage
     * has set it.
     */
    public final void paintBrand() {
        int height = getHeight();
        if (brandImage == null) {
            loadBrandImage();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), height);
        graphics.drawImage(brandImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void paintBackground(boolean withImage) {
        int width = getWidth();
        int height = getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if (withImage) {
            // Draws image slot 10 centred on the screen.
            GMIDlet.drawImage(10, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void paintLoading() {
        paintBackground(true);
        paintProgressBar();
    }

    /**
     * Stores the loading position and repaints without waiting for the paint to happen.
     */
    public final void setProgress(int value, int max) {
        progress = value;
        progressMax = max;
        repaint();
    }

    public final void paintProgressBar() {
        graphics.setColor(1257536);
        // Centres a bar 80 px wide; on a 240 px screen it starts at x = 80. A progress of 10 with
        // progressMax 40 fills 20 px.
        int x = screenWidth - 80 >> 1;
        int y = screenHeight - progressBarOffset;
        graphics.fillRect(x, y, 80, 3);
        graphics.setColor(16494627);
        graphics.fillRect(x, y, 80 * progress / progressMax, 3);
        graphics.setColor(0);
        graphics.drawRect(x, y, 80, 3);
    }

    /**
     * Reads the brand image from "/c/br0"; any failure is ignored and leaves the image null.
     */
    public final void loadBrandImage() {
        try {
            String path = "/br0";
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(path.startsWith("/")
                    ? "/c" : "/c/").append(path).toString()));
            brandImage = GMIDlet.readImage(stream, -1);
            stream.close();
        } catch (Exception e) {
        }
    }

    // Steps through the splash screens; returns true once the intro text has been shown long enough.
    public final boolean updateSplash() {
        handlePause();
        long now = System.currentTimeMillis();
        // Each state advances only when its deadline has passed: brand for 2 s, logo for 2 s,
        // loading until introLines exist, and intro text for 3 s.
        if (state == -3 && now > splashEndTime) {
            loadLogo();
            splashEndTime = System.currentTimeMillis() + 2000L;
            state = -2;
            // Dropping the brand image frees it; paintBrand would reload it if the brand state
            // were ever painted again.
            brandImage = null;
            refresh();
        } else if (state == -2 && now > splashEndTime) {
            splashEndTime = System.currentTimeMillis() + 2000L;
            state = -1;
            releaseLogo();
            refresh();
        } else if (state == -1 && now > splashEndTime && introLines != null) {
            splashEndTime = System.currentTimeMillis() + 3000L;
            state = 0;
            refresh();
        } else if (state == 0 && now > splashEndTime) {
            // Switches to menus only once the main menu exists. After that no branch matches state
            // 2, so later calls return false.
            if (mainMenu != null) {
                state = 2;
            }
            return true;
        }
        return false;
    }

    public final void showNotify() {
        shownTime = System.currentTimeMillis();
    }

    public final void hideNotify() {
        // shownTime is cleared before hiddenTime is set, so handlePause sees the hide and then
        // waits.
        shownTime = 0L;
        hiddenTime = System.currentTimeMillis();
        // Cancels any scheduled music, stops the current sound and pauses a running level while
        // the canvas is hidden.
        musicStartTime = Long.MAX_VALUE;
        SoundPlayer.stopSound();
        if (gameScreen != null) {
            gameScreen.pause();
        }
    }

    /**
     * Repaints and blocks until the paint has run, so each frame is drawn before the loop goes on.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * The worker thread runs this until runState becomes -1. Each case sets the next runState, and
     * the outer switch picks that phase up on the next pass.
     */
    public final void run() {
        long lastFrame = 0L;
        screenWidth = getWidth();
        screenHeight = getHeight();
        while (runState != -1) {
            switch (runState) {
                case 1:
                    // Shows this canvas before the worker thread starts, so paints and key events
                    // reach it.
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    }
                    runState = 2;
                    // The new thread re-enters this method with runState already at 2, and the
                    // calling thread returns.
                    thread = new Thread(this);
                    thread.start();
                    return;
                case 2:
                    // Loads all resources and shows the splash; this returns only after the first
                    // menu has been set up.
                    loadResources();
                    runState = 3;
                    continue;
                case 3:
                    // Menu loop: each pass handles a pause, starts scheduled music, handles one
                    // queued key and repaints, until a command changes runState.
                    while (runState == 3) {
                        handlePause();
                        long now;
                        // Plays menu sound 0 once the time scheduled by handlePause has passed,
                        // then clears the schedule so it plays only once.
                        if ((now = System.currentTimeMillis()) > musicStartTime) {
                            musicStartTime = Long.MAX_VALUE;
                            SoundPlayer.playSound(0);
                        }
                        int key = pendingKey;
                        pendingKey = 0;
                        if (key != 0) {
                            handleKey(key);
                        }
                        refresh();
                        long elapsed = System.currentTimeMillis() - now;
                        Thread.yield();
                        // Pads the frame to 70 ms; a frame whose work took 25 ms waits 45 ms, and
                        // one taking 70 ms or more does not wait.
                        if (elapsed < TIMER_INTERVAL) {
                            synchronized (pauseLock) {
                                try {
                                    pauseLock.wait(TIMER_INTERVAL - elapsed);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                    continue;
                case 4:
                    // Loads the level built by startLevel, then switches to the game loop.
                    gameScreen.load();
                    runState = 5;
                    continue;
                case 5:
                    // Game loop: the level ticks until it ends, the canvas is hidden, or key -6
                    // requests the pause menu.
                    while (runState == 5) {
                        boolean paused;
                        if (!(paused = handlePause()) && pendingKey != -6) {
                            // A true result from tick ends the level: the game is disposed and the
                            // loop returns to the menus.
                            if (gameScreen.tick()) {
                                gameScreen.dispose();
                                state = 2;
                                runState = 3;
                                gameScreen = null;
                                // At stage 1 a demo shows its demo message; otherwise a yes/no
                                // question whose answers run commands 27 and 28 sets the level
                                // option and opens the level menu.
                                if (GameScreen.stage == 1) {
                                    if (isDemo) {
                                        showDemoMessage();
                                        break;
                                    }
                                    showMessage(27, 28, getText(2, 5));
                                    break;
                                }
                                // With no level queued the level summary opens; otherwise
                                // startLevel takes the pendingLevel path and loads that level.
                                if (pendingLevel == -1) {
                                    buildLevelDoneMenu();
                                    break;
                                }
                                startLevel(0);
                                break;
                            }
                            continue;
                        }
                        // Reached when paused or when key -6 arrived: the key is consumed and the
                        // game is paused behind the pause menu with its first item focused.
                        pendingKey = 0;
                        runState = 3;
                        gameScreen.pause();
                        pauseMenu.focusFirst();
                        state = 1;
                        setActiveMenu(pauseMenu);
                        if (!paused) {
                            // When the canvas was hidden, hideNotify has already stopped the
                            // sound.
                            SoundPlayer.stopSound();
                        }
                        break;
                    }
                    continue;
                default:
                    continue;
            }
        }
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }

    // '#' starts a three-key cheat code; "56*" unlocks the other codes
    public final void keyPressed(int keyCode) {
        // Cheat entry swallows keys: they are appended as characters, so KEY_NUM5 becomes '5' and
        // KEY_STAR becomes '*'.
        if (cheatInput) {
            cheatBuffer.append((char) keyCode);
            if (cheatBuffer.length() == 3) {
                String code;
                // "56*" unlocks the remaining codes and ends entry. Before that, any other
                // three-key code is not acted on.
                if ((code = cheatBuffer.toString()).equals("56*")) {
                    cheatsUnlocked = true;
                    cheatBuffer.setLength(0);
                    cheatInput = false;
                    return;
                }
                // Unlocked codes act on a level in play, level unlocking, and GameScreen flags;
                // after any three-key code entry ends.
                if (cheatsUnlocked) {
                    if (!code.equals("57*")) {
                        if (code.equals("11*")) {
                            if (gameScreen != null) {
                                gameScreen.finishLevel(-1);
                            }
                        } else if (code.equals("22*")) {
                            GameScreen.unlockedLevels = levels.length - 1;
                        } else if (code.equals("33*")) {
                            GameScreen.invincible = !GameScreen.invincible;
                        } else if (code.equals("77*")) {
                            GameScreen.hideUnbufferedLayers = !GameScreen.hideUnbufferedLayers;
                        } else if (code.equals("88*")) {
                            GameScreen.debugMode = !GameScreen.debugMode;
                        } else if (code.equals("99*")) {
                            GameScreen.hideForeground = !GameScreen.hideForeground;
                        } else if (code.equals("81*")) {
                            GameScreen.strengthLevel = 0;
                            GameScreen.axeLevel = 0;
                            GameScreen.bowLevel = 0;
                        } else if (code.equals("82*")) {
                            GameScreen.strengthLevel = 1;
                            GameScreen.axeLevel = 1;
                            GameScreen.bowLevel = 1;
                        } else if (code.equals("83*")) {
                            GameScreen.strengthLevel = 2;
                            GameScreen.axeLevel = 2;
                            GameScreen.bowLevel = 2;
                        } else if (code.equals("46*")) {
                            showCheatIndicator = !showCheatIndicator;
                        }
                    }
                    cheatBuffer.setLength(0);
                    cheatInput = false;
                }
            }
            // Entry continues only on digit keys while fewer than three characters are stored. A
            // non-digit, or a fourth key, clears the buffer, so only codes of two digits followed
            // by a non-digit can complete.
            if (cheatBuffer.length() != 4 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                return;
            }
            cheatBuffer.setLength(0);
            cheatInput = false;
            return;
        }
        // '#' starts cheat entry and is not passed on.
        if (keyCode == KEY_POUND) {
            cheatInput = true;
            return;
        }
        // While a level is running, keys go straight to the game. Key -6 is queued instead so the
        // game loop opens the pause menu.
        if (state == 1 && keyCode != -6) {
            gameScreen.keyPressed(keyCode);
            return;
        }
        // Every other key is queued for the menu loop to handle.
        pendingKey = keyCode;
    }

    /**
     * Releases matter only to a running level.
     */
    public final void keyReleased(int keyCode) {
        if (state == 1) {
            gameScreen.keyReleased(keyCode);
        }
    }

    /**
     * Reads the 22 text groups that follow texts in the language file, then refreshes the strings
     * cached outside the tables. It needs screenWidth from paint, and texts already loaded, for
     * the sound labels.
     */
    public static final synchronized void readTexts(DataInputStream stream) throws IOException {
        textGroups = new String[22][];
        for (int i = 0; i < 22; i++) {
            textGroups[i] = readStringArray(stream);
        }
        // Rewrapped on every language load, because line breaks depend on the new text and its
        // font.
        introLines = MenuView.wrapText(getText(21, 9), screenWidth - 10, 0);
        // These items exist only after the main menu is built, so the first load skips them and
        // later loads relabel them.
        if (instance.statsItem != null) {
            instance.statsItem.content = getText(21, 6);
        }
        if (instance.levelOptionItem != null) {
            instance.levelOptionItem.label = getText(21, 7);
        }
        if (instance.soundItem != null) {
            // Four sound levels: index 0 shows texts[22] and indices 1 to 3 show bars, matching
            // the two-bit sound setting.
            instance.soundItem.content = new String[]{texts[22], "II", "IIII", "IIIIII"};
        }
    }

    /**
     * The record starts with the settings and language bytes, and writeSave appends the rest and
     * stores it. Any failure is ignored, leaving the previous record.
     */
    public final void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(150);
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(settings);
            out.writeByte(language);
            writeSave(out, bytes, true);
        } catch (Exception e) {
        }
    }

    /**
     * Flag 3 returns the two-bit sound level 0 to 3; with settings 6, getSetting(3) is 2. Any
     * other flag returns 1 if any of its bits is set, so getSetting(4) is 1.
     */
    public static final int getSetting(int flag) {
        if (flag == 3) {
            return flag & settings;
        }
        if ((flag & settings) > 0) {
            return 1;
        }
        return 0;
    }

    public static final void setSetting(int flag, int value) {
        // Options menus flagged 0x8000 lay out the focused item again at 150, so its new value is
        // shown.
        if ((activeMenu.flags & 0x8000) != 0) {
            activeMenu.layoutItem((MenuItem) activeMenu.items.elementAt(activeMenu.focusIndex), 150);
        }
        // Any nonzero value for a single-bit flag becomes -1, so flag & value keeps every bit of
        // the flag.
        if (flag != 3 && value != 0) {
            value = -1;
        }
        // Replaces only the flag's bits. With settings 4, setSetting(3, 2) gives (~3 & 4) | (3 &
        // 2) = 6, and then setSetting(4, 0) gives 2.
        settings = (byte) (~flag & settings | flag & value);
        if (flag == 3) {
            if (value == 0) {
                SoundPlayer.stopSound();
                return;
            }
            // A nonzero sound level restarts the menu music only outside a level; turning sound
            // off stops it anywhere.
            if (gameScreen == null) {
                SoundPlayer.stopSound();
                SoundPlayer.playSound(0);
            }
        }
    }

    /**
     * On a first run with several languages, shows a menu of language images; otherwise goes
     * straight to the sound prompt. Languages are chosen by command 50 + index, which handleButton
     * turns back into an index.
     */
    public final void buildLanguageMenu(boolean isFirstTime) {
        if (isFirstTime && languageCount > 1) {
            languageMenu = new MenuView(true, -1);
            languageMenu.flags = 8192;
            languageMenu.itemAnchor = Graphics.HCENTER | Graphics.TOP;
            languageMenu.textX = (mainMenu.contentWidth >> 1) + 5;
            MenuItem item = null;
            for (int i = 0; i < languageCount; i++) {
                try {
                    String path = new StringBuffer().append("/lp__").append(languages[i]).toString();
                    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(path.startsWith("/")
                            ? "/c" : "/c/").append(path).toString()));
                    // Each language image file holds a short length followed by that many image
                    // bytes; a file that fails is left out of the menu.
                    byte[] data = new byte[stream.readShort()];
                    stream.readFully(data);
                    stream.close();
                    Image image = Image.createImage(data, 0, data.length);
                    (item = languageMenu.addText(0, image)).command = 50 + i;
                } catch (Exception e) {
                }
            }
            try {
                String okPath = "/lpok";
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(okPath.startsWith("/")
                        ? "/c" : "/c/").append(okPath).toString()));
                byte[] data = new byte[stream.readShort()];
                stream.readFully(data);
                stream.close();
                Image image = Image.createImage(data, 0, data.length);
                (item = new MenuItem(4, null, image)).container = mainMenu;
            } catch (Exception e) {
            }
            // If "/lpok" fails, item still holds the last language entry, which then becomes the
            // left command.
            languageMenu.leftCommand = item;
            languageMenu.focusFirst();
            languageMenu.listener = this;
            setActiveMenu(languageMenu);
            return;
        }
        setActiveMenu(soundPromptMenu);
    }

    /**
     * Returns null for types it does not build, so createAnyMenu can handle them.
     */
    public final MenuView createMenu(int type, MenuView parent) {
        MenuView result = null;
        switch (type) {
            case 2:
                {
                    MenuView menu;
                    (menu = new MenuView(true, -1)).itemAnchor = Graphics.HCENTER | Graphics.TOP;
                    menu.textX = menu.contentWidth + 10 >> 1;
                    menu.addText(2, texts[35]);
                    if (confirmExitItem == null) {
                        // The yes item is kept in confirmExitItem and reused until command 6
                        // clears it.
                        confirmExitItem = new MenuItem(0, 23, mainMenu);
                        confirmExitItem.command = 6;
                    }
                    menu.leftCommand = confirmExitItem;
                    menu.rightCommand = new MenuItem(3, 24, pauseMenu);
                    menu.listener = this;
                    menu.focusFirst();
                    result = menu;
                    break;
                }
            case 3:
                {
                    MenuView menu;
                    (menu = new MenuView(true, -1)).top = menuTop + 6;
                    menu.textX = 20;
                    // 40960 combines 0x8000, which relayouts items when settings change, and
                    // 0x2000, which paints under frameLock.
                    menu.flags = 40960;
                    // Outside a level the options slide in and show the right icon.
                    if (gameScreen == null) {
                        menu.slideMode = true;
                        menu.incomingX = 0;
                        menu.rightIcon = 1;
                    }
                    soundItem.index = getSetting(3);
                    menu.addItem(soundItem, soundItem.command);
                    vibrationItem.index = getSetting(4);
                    menu.addItem(vibrationItem, vibrationItem.command);
                    // The language choice is offered only outside a level and only when more than
                    // one language exists.
                    if (gameScreen == null && languageCount > 1) {
                        languageItem.index = language;
                        menu.addItem(languageItem, languageItem.command);
                        languageItem.labelId = gameScreen == null ? -1 : 11;
                        menu.flags |= 0x2000;
                    }
                    if (gameScreen == null) {
                        // The reset entry runs command 22, which asks for confirmation before
                        // command 23 clears progress.
                        resetItem = new MenuItem(0, 38);
                        menu.addItem(resetItem, 22);
                    }
                    // The level option appears only once more than one level is unlocked.
                    if (GameScreen.unlockedLevels > 1) {
                        levelOptionItem.index = getSetting(8);
                        menu.addItem(levelOptionItem, levelOptionItem.command);
                    }
                    // Back returns to the calling menu and runs command 11, which saves the
                    // settings.
                    backItem = new MenuItem(3, 14, parent);
                    backItem.command = 11;
                    backItem.emphasized = true;
                    menu.rightCommand = backItem;
                    menu.listener = this;
                    menu.focusFirst();
                    result = menu;
                    break;
                }
            case 4:
                {
                    // Builds the main menu together with the shared items and menus reused
                    // elsewhere: sound, vibration, level option and language items, the sound
                    // prompt, and the pause menu. texts must already be loaded.
                    mainMenu = new MenuView(true, -1);
                    mainMenu.flags = 513;
                    mainMenu.slideMode = true;
                    mainMenu.incomingX = 0;
                    playItem = new MenuItem(0, 40);
                    playItem.emphasized = true;
                    mainMenu.addItem(playItem, 25);
                    new MenuItem(0, 10);
                    statsItem = new MenuItem(0, -1, getText(21, 6));
                    mainMenu.addItem(statsItem, 20);
                    // The community entry appears only when "communityURL" was resolved into
                    // RequestSigner.appKey.
                    if (RequestSigner.appKey != null) {
                        communityItem = new MenuItem(0, 46);
                        mainMenu.addItem(communityItem, 32);
                    }
                    if (portalUrl != null) {
                        MenuItem portalItem = new MenuItem(0, 41);
                        mainMenu.addItem(portalItem, 18);
                    }
                    MenuItem optionsItem;
                    (optionsItem = new MenuItem(0, 3)).emphasized = true;
                    mainMenu.addItem(optionsItem, 7);
                    MenuItem helpItem;
                    (helpItem = new MenuItem(0, 7)).emphasized = true;
                    mainMenu.addItem(helpItem, 13);
                    MenuItem aboutItem = new MenuItem(0, 8);
                    mainMenu.addItem(aboutItem, 14);
                    MenuItem exitItem = new MenuItem(0, 1);
                    mainMenu.addItem(exitItem, 4);
                    mainMenu.focusFirst();
                    mainMenu.listener = this;
                    // Two label ids shared by the vibration and level option items for their two
                    // states.
                    int[] onOffLabels = {22, 21};
                    soundItem = new MenuItem(0, -1, new String[]{texts[22], "II", "IIII", "IIIIII"});
                    soundItem.labelId = 18;
                    soundItem.command = 8;
                    // Modal prompt asking about sound; its yes and no items are handled by
                    // identity in handleButton.
                    soundPromptMenu = new MenuView(true, -1);
                    soundPromptMenu.modal = true;
                    soundPromptMenu.listener = this;
                    soundPromptMenu.itemAnchor = Graphics.HCENTER | Graphics.TOP;
                    soundPromptMenu.textX = soundPromptMenu.contentWidth + 10 >> 1;
                    soundPromptMenu.top = 10;
                    soundPromptMenu.addText(2, texts[9]);
                    soundYesItem = new MenuItem(0, 23);
                    soundNoItem = new MenuItem(0, 24);
                    soundPromptMenu.leftCommand = soundYesItem;
                    soundPromptMenu.rightCommand = soundNoItem;
                    soundPromptMenu.focusFirst();
                    vibrationItem = new MenuItem(0, onOffLabels, null);
                    vibrationItem.labelId = 19;
                    vibrationItem.command = 9;
                    levelOptionItem = new MenuItem(0, onOffLabels, null);
                    levelOptionItem.label = getText(21, 7);
                    levelOptionItem.command = 12;
                    // Every language entry uses label 12, and the item's index selects the
                    // language.
                    if (languageCount > 1) {
                        int[] languageLabels = new int[languageCount];
                        for (int i = 0; i < languageCount; i++) {
                            languageLabels[i] = 12;
                        }
                        languageItem = new MenuItem(0, languageLabels, null);
                        languageItem.labelId = 11;
                        languageItem.command = 10;
                    }
                    resumeItem = new MenuItem(0, 17);
                    new MenuItem(0, 5);
                    quitItem = new MenuItem(0, 13);
                    // Builds the pause menu now, using resumeItem and quitItem created just above.
                    createAnyMenu(6, null);
                    result = mainMenu;
                    break;
                }
            case 6:
                {
                    // Pause menu, painted over the game between black bars; resume runs command 16
                    // and quit runs command 5.
                    pauseMenu = new MenuView(false, -1);
                    pauseMenu.top = 60;
                    pauseMenu.flags |= 1;
                    pauseMenu.addItem(resumeItem, 16);
                    MenuItem optionsItem = new MenuItem(0, 3);
                    pauseMenu.addItem(optionsItem, 7);
                    MenuItem helpItem = new MenuItem(0, 7);
                    pauseMenu.addItem(helpItem, 13);
                    pauseMenu.addItem(quitItem, 5);
                    pauseMenu.focusFirst();
                    pauseMenu.listener = this;
                    pauseMenu.incomingX = 0;
                    result = pauseMenu;
                    break;
                }
            // Language choice alone, with a back item to the sound prompt; it needs languageItem,
            // which type 4 creates only when there are several languages.
            case 7:
                result = new MenuView(true, -1);
                languageItem.index = language;
                languageItem.margin = result.contentWidth >> 2;
                result.addItem(languageItem);
                backItem = new MenuItem(3, 0, soundPromptMenu);
                backItem.command = 11;
                result.rightCommand = backItem;
                result.focusFirst();
                result.listener = this;
                break;
            // Portal prompt: the left item runs command 19, which opens portalUrl and ends the
            // application, and the right item returns to the main menu.
            case 8:
                {
                    (result = new MenuView(true, -1)).itemAnchor = Graphics.HCENTER | Graphics.TOP;
                    result.textX = (mainMenu.contentWidth >> 1) + 5;
                    result.addText(2, texts[42]);
                    result.leftCommand = new MenuItem(0, 6, mainMenu);
                    result.leftCommand.command = 19;
                    result.rightCommand = new MenuItem(3, 14, mainMenu);
                    result.focusFirst();
                    result.listener = this;
                    break;
                }
            // Community prompt: the left item runs command 33, which sends the total score.
            case 11:
                {
                    (result = new MenuView(true, -1)).itemAnchor = Graphics.HCENTER | Graphics.TOP;
                    result.textX = (mainMenu.contentWidth >> 1) + 5;
                    result.addText(2, getText(21, 12));
                    result.addText(2, "");
                    result.addText(2, getText(21, 13));
                    result.leftCommand = new MenuItem(0, 6);
                    result.leftCommand.command = 33;
                    result.listener = this;
                    result.rightCommand = new MenuItem(3, 14, mainMenu);
                    break;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Handles commands shared by all menus, then the cases recognised by menu or item identity:
     * language choice, sound prompt answers and the demo link. handleButtonAction runs this first
     * and then its own commands.
     */
    public final void handleButton(MenuItem item, MenuView menu) {
        if (item == null) {
            return;
        }
        switch (item.command) {
            case 4:
                // Asks for confirmation; its yes button runs command 24, which saves and exits.
                showMessage(24, -1, null);
                return;
            case 5:
                setActiveMenu(createAnyMenu(2, menu));
                break;
            case 6:
                // Clears the cached yes item, returns to the main menu and disposes the level in
                // play.
                confirmExitItem = null;
                mainMenu.reset(true);
                setActiveMenu(mainMenu);
                gameScreen.dispose();
                gameScreen = null;
                break;
            case 7:
                {
                    MenuView options;
                    (options = createAnyMenu(3, menu)).reset(false);
                    setActiveMenu(options);
                    break;
                }
            case 8:
                setSetting(3, soundItem.index);
                break;
            case 9:
                setSetting(4, vibrationItem.index);
                break;
            case 10:
                if (languageCount > 1) {
                    // Applies the new language at once and relabels the current menu.
                    language = (byte) languageItem.index;
                    loadLanguage();
                    activeMenu.updateSoftKeys();
                    activeMenu.layoutItem((MenuItem) activeMenu.items.elementAt(activeMenu.focusIndex), 150);
                }
                break;
            case 11:
                // Leaving options saves settings and language.
                backItem = null;
                saveGame();
                break;
            case 12:
                setSetting(8, levelOptionItem.index);
                break;
            case 13:
                buildHelpMenu();
                break;
            case 14:
                // Page 21 of the text file, which also carries the demo marker and the version
                // line.
                showTextPage(21, menu);
                break;
            case 16:
                // A null menu resumes the game; the fade level and runState 5 restart the game
                // loop.
                setActiveMenu(null);
                GameScreen.fadeLevel = 8;
                runState = 5;
                SoundPlayer.playSound(1);
                break;
            case 18:
                {
                    MenuView portal = createAnyMenu(8, menu);
                    portal.flags |= 0x4000;
                    setActiveMenu(portal);
                    break;
                }
            case 19:
                // Opens the portal; openUrl also saves and ends the application, so no menu change
                // follows.
                openUrl(portalUrl);
                return;
            case 20:
                buildStatsMenu();
                break;
            case 27:
                // Commands 27 and 28 answer the stage 1 question by setting the level option bit
                // before opening the level menu.
                setSetting(8, 1);
                buildLevelMenu();
                break;
            case 28:
                setSetting(8, 0);
                buildLevelMenu();
                break;
            case 29:
            case 30:
            case 31:
                // Help commands 29, 30 and 31 open text pages 18, 19 and 20.
                showTextPage(item.command - 29 + 18, menu);
                break;
            case 32:
                setActiveMenu(createAnyMenu(11, mainMenu));
                break;
            case 33:
                // Refreshes the totals so currentScore holds the sum over all levels before the
                // signed query is built.
                computeStatsTotals(levelStats, (byte) 99);
                openUrl(RequestSigner.buildSignedQuery(currentScore, languages[language]));
                break;
            default:
                break;
        }
        // A language picked from the first-run menu is applied and saved, then the sound prompt
        // follows with its text rebuilt in the new language.
        if (menu == languageMenu) {
            if (languages.length > 1) {
                language = (byte) (item.command - 50);
                loadLanguage();
                saveGame();
            }
            soundPromptMenu.items.removeAllElements();
            soundPromptMenu.addText(1, texts[9]);
            setActiveMenu(soundPromptMenu);
            languageMenu = null;
        }
        if (item == soundYesItem) {
            soundPromptAnswered = true;
            // Yes keeps a nonzero sound level, or sets level 2 when sound was off; setting the
            // same level again still restarts the music outside a level.
            if (getSetting(3) == 0) {
                setSetting(3, 2);
            } else {
                setSetting(3, getSetting(3));
            }
            setActiveMenu(mainMenu);
        } else if (item == soundNoItem) {
            soundPromptAnswered = true;
            setSetting(3, 0);
            setActiveMenu(mainMenu);
        }
        // The demo link opens demoUrl and ends the application.
        if (item == demoUrlItem) {
            openUrl(demoUrl);
            return;
        }
    }

    /**
     * Shows a modal dialog whose yes button runs yesCommand. With a noCommand of -1, the no button
     * returns to the menu that was active when the dialog opened.
     */
    public final void showMessage(int yesCommand, int noCommand, String message) {
        MenuView dialog;
        (dialog = new MenuView(true, -1)).flags = 16384;
        dialog.textX = dialog.contentWidth + 10 >> 1;
        dialog.listener = this;
        dialog.leftCommand = new MenuItem(0, 23);
        dialog.leftCommand.command = yesCommand;
        if (noCommand != -1) {
            dialog.rightCommand = new MenuItem(0, 24);
            dialog.rightCommand.command = noCommand;
        } else {
            dialog.rightCommand = new MenuItem(3, 24, activeMenu);
        }
        // A null message falls back to texts[36].
        dialog.addText(2, message != null ? message : texts[36]);
        dialog.itemAnchor = Graphics.HCENTER | Graphics.TOP;
        dialog.modal = true;
        setActiveMenu(dialog);
    }

    /**
     * Feeds savedGameData to GameScreen.readProgress; a failure leaves whatever was read up to
     * that point.
     */
    public final void restoreData() {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(savedGameData));
        try {
            GameScreen.readProgress(stream);
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Captures GameScreen progress into savedGameData, then stores it with the settings through
     * saveGame. If writing fails, the previous bytes are kept and still saved.
     */
    public final void saveData() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            GameScreen.writeProgress(out);
            savedGameData = bytes.toByteArray();
        } catch (IOException e) {
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        saveGame();
    }

    public final void setActiveMenu(MenuView menu) {
        if (menu != null) {
            activeMenu = menu;
            // Leaving the loading screen for the main or language menu, or opening any menu during
            // a level, switches paint to menu mode 2.
            if (state == -1 && (menu == mainMenu || menu == languageMenu) || state == 1) {
                state = 2;
            }
            activeMenu.updateSoftKeys();
            if (menu == mainMenu || menu == levelDoneMenu) {
                // The play entry reads 40 with no levels unlocked, 6 with some, and 34 with all of
                // them.
                playItem.textIds[0] = GameScreen.unlockedLevels > 0
                        ? GameScreen.unlockedLevels == levels.length ? 34 : 6 : 40;
                if (languageItem != null) {
                    languageItem.margin = 3;
                }
                SoundPlayer.playSound(0);
            }
            // If the remembered focus cannot be selected, focus moves to the first selectable
            // item.
            if (menu.focusedItem != null && !menu.focusedItem.isSelectable()) {
                menu.focusFirst();
                return;
            }
        } else {
            // A null menu returns to the game: menu animation stops, paint draws the level and the
            // game resumes.
            MenuView.animThread = null;
            state = 1;
            gameScreen.resume();
        }
    }

    // Blocks while the application is hidden; returns true if it had been hidden.
    public final boolean handlePause() {
        if (hiddenTime > 0L) {
            hiddenTime = 0L;
            // Polls every 100 ms until showNotify sets shownTime, so the calling loop does nothing
            // while the canvas is hidden.
            while (shownTime <= 0L) {
                synchronized (pauseLock) {
                    try {
                        pauseLock.wait(100L);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Back on the menus with no level, the music is scheduled to restart one second after
            // the canvas reappears.
            if (state == 2 && gameScreen == null) {
                musicStartTime = shownTime + 1000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Reads a short count followed by that many readUTF strings; a count of 0 gives an empty
     * array.
     */
    public static final String[] readStringArray(DataInputStream stream) throws IOException {
        short count;
        String[] strings = new String[count = stream.readShort()];
        for (int i = 0; i < count; i++) {
            strings[i] = stream.readUTF();
        }
        return strings;
    }

    /**
     * Returns true when no font reload is needed. Russian and Greek set their suffix and always
     * reload. Any other code keeps an empty suffix already in place, or a suffix of up to three
     * characters, and otherwise sets an empty suffix and reloads. Switching from "ru" to "en"
     * reloads because "__ru" is four characters long.
     */
    private final boolean loadFont(String code) {
        if (code.equals("ru")) {
            fontSuffix = "__ru";
            return false;
        }
        if (code.equals("el")) {
            fontSuffix = "__el";
            return false;
        }
        if (fontSuffix != null && fontSuffix.length() <= 3) {
            return true;
        }
        fontSuffix = "";
        return false;
    }

    /**
     * Reinitialises the text font when loadFont asks for it; failures are ignored.
     */
    private final synchronized void applyLanguage() {
        if (!loadFont(languages[language])) {
            try {
                TextRenderer.init(instance.getClass());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the title image, the font and then the texts for language while holding frameLock. The
     * text file holds texts first and then the 22 groups read by readTexts.
     */
    public static final synchronized void loadLanguage() {
        synchronized (frameLock) {
            loadTitleImage();
            instance.applyLanguage();
            try {
                String path = new StringBuffer().append("/text__").append(languages[language]).append(".txt").toString();
                DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer(path.startsWith("/")
                        ? "/c" : "/c/").append(path).toString()));
                texts = null;
                texts = readStringArray(stream);
                readTexts(stream);
                stream.close();
            } catch (Exception e) {
                // If a language file fails, falls back to language 0; the recursion stops there
                // because language is then 0.
                if (language != 0) {
                    language = 0;
                    loadLanguage();
                }
            }
        }
    }

    // Reads the available languages and the key/value settings from "/lang";
    // returns true if no language was stored yet and one was picked from the locale.
    public final boolean loadLanguageList() {
        String path = "/lang";
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/c"
                : "/c/").append(path).toString()));
        try {
            languages = readStringArray(stream);
            languageCount = 0;
            Object previous = null;
            // Keeps only languages whose text file opens, packing them at the front; a missing
            // file makes getResourceAsStream return null, so the close throws and the entry is
            // dropped.
            for (int i = 0; i < languages.length; i++) {
                try {
                    String textPath = new StringBuffer().append("/text__").append(languages[i]).append(".txt").toString();
                    DataInputStream test;
                    (test = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(textPath.startsWith("/") ? "/c"
                            : "/c/").append(textPath).toString()))).close();
                    System.gc();
                } catch (Exception e) {
                    languages[i] = null;
                    continue;
                }
                languages[languageCount++] = languages[i];
            }
            // Reads key and value pairs until the stream ends; the exception at the end is the
            // normal exit into the catch below.
            while (true) {
                String key = stream.readUTF();
                if ("portalURL".equals(key)) {
                    portalUrl = resolveUrl(stream.readUTF());
                }
                if ("communityURL".equals(key)) {
                    RequestSigner.appKey = resolveUrl(stream.readUTF());
                }
                // "demo" has no value, so no string is read after it.
                if ("demo".equals(key)) {
                    isDemo = true;
                }
                if ("data-bloodURL".equals(key)) {
                    try {
                        String value;
                        // The last matching colour word wins, and a failed read gives 1.
                        if ((value = stream.readUTF()).indexOf("red") != -1) {
                            bloodColor = 0;
                        }
                        if (value.indexOf("white") != -1) {
                            bloodColor = 1;
                        }
                        if (value.indexOf("green") != -1) {
                            bloodColor = 2;
                        }
                    } catch (Exception e) {
                        bloodColor = 1;
                    }
                }
            }
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception e2) {
            }
            boolean picked = false;
            // Only when neither the save nor an earlier call set a language, the first language
            // whose code starts the device locale is picked, so "de-DE" matches "de"; otherwise it
            // is language 0.
            if (language < 0) {
                String locale;
                if ((locale = System.getProperty("microedition.locale")) == null) {
                    language = 0;
                } else {
                    language = 0;
                    while (language < languageCount && !locale.startsWith(languages[language])) {
                        language++;
                    }
                    if (language >= languageCount) {
                        language = 0;
                    }
                }
                picked = true;
            }
            return picked;
        }
    }

    // "jad:Property|prefix" reads the URL from the application property, optionally appended to prefix
    private static String resolveUrl(String value) {
        if (!value.startsWith("jad:")) {
            return value;
        }
        int separator;
        // "jad:P|X" gives prefix X followed by "&url=" and the encoded value of property P. A
        // missing property gives null, and a result longer than 128 characters falls back to the
        // raw property value.
        if ((separator = (value = value.substring(4)).lastIndexOf(124)) != -1
                && value.substring(separator + 1).trim().length() != 0) {
            String property = value.substring(0, separator);
            String prefix = value.substring(separator + 1);
            String url;
            if ((url = WrapperMIDlet.getInstance().handleGetAppProperty(property)) == null) {
                return null;
            }
            String fullUrl;
            if ((fullUrl = new StringBuffer().append(prefix).append("&url=").append(urlEncode(url)).toString()).length() > 128) {
                return url;
            }
            return fullUrl;
        }
        // With no separator, or only spaces after it, the text before any separator names the
        // property, and its value is returned as is.
        String property = separator == -1 ? value : value.substring(0, separator);
        return WrapperMIDlet.getInstance().handleGetAppProperty(property);
    }

    /**
     * Form-encodes text: a space becomes '+', letters, digits and "-_." are kept, and anything
     * else becomes '%' plus the upper-case hex of its char code, so "a b/c" becomes "a+b%2Fc".
     */
    private static String urlEncode(String text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) == ' ') {
                buffer.append("+");
            } else if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z'
                    || ch >= 'a' && ch <= 'z') {
                buffer.append(ch);
            } else if (ch != '-' && ch != '_' && ch != '.') {
                buffer.append("%");
                buffer.append(Integer.toHexString(ch).toUpperCase());
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Shows one text group of the current language file as a scrolling page. Because the file
     * starts with the texts array, page N here is the array that readTexts loads as textGroups[N -
     * 1].
     */
    private final void showTextPage(int textGroup, MenuView parent) {
        try {
            String path = new StringBuffer().append("/text__").append(languages[language]).append(".txt").toString();
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(path.startsWith("/")
                    ? "/c" : "/c/").append(path).toString()));
            MenuView page;
            (page = new MenuView(true, -1)).textWidth = page.contentWidth - 8;
            page.flags = 16640;
            page.itemAnchor = Graphics.TOP | Graphics.LEFT;
            page.textX = 10;
            // Skips whole groups: each string is a two-byte length and its bytes, so
            // skipBytes(readShort()) passes one readUTF entry.
            for (int group = 0; group < textGroup; group++) {
                short groupSize = stream.readShort();
                for (int i = 0; i < groupSize; i++) {
                    stream.skipBytes(stream.readShort());
                }
            }
            short count = stream.readShort();
            if (isDemo && textGroup == 21) {
                page.addText(1, "DEMO");
            }
            if (textGroup == 20) {
                int icon = 0;
                for (int i = 0; i < count; i++) {
                    if (i == creditIconLines[icon >> 1]) {
                        page.addText(5, new MenuItem[]{new MenuItem(4, -1, new byte[]{11, 5, 2, creditIconFrames[icon++], creditIconFrames[icon++]}),
                                new MenuItem(1, -1, stream.readUTF())});
                    } else {
                        page.addText(2, stream.readUTF());
                    }
                }
            } else {
                for (int i = 0; i < count; i++) {
                    page.addText(2, stream.readUTF());
                }
            }
            stream.close();
            // Page 21 also ends with a blank line and the application version.
            if (textGroup == 21) {
                page.addText(1, "");
                StringBuffer line = new StringBuffer().append(texts[25]).append(": ");
                page.addText(1, line.append(WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")).toString());
            }
            // Back returns to the menu the page was opened from.
            page.rightCommand = new MenuItem(3, 14, parent);
            page.focusFirst();
            setActiveMenu(page);
        } catch (Exception e) {
        }
    }

    // Saved data is stored reversed in the record
    public static final void writeSave(DataOutputStream out, ByteArrayOutputStream bytes, boolean close) throws Exception {
        byte[] data;
        if ((data = savedGameData) != null) {
            // The record continues with the progress length and then the bytes from last to first;
            // readSave fills its array from the end, which undoes the reversal.
            out.writeShort(data.length);
            for (int i = data.length - 1; i >= 0; i--) {
                out.writeByte(data[i]);
            }
        } else {
            out.writeShort(0);
        }
        // Then the equipment bytes with their length, the install time, the session id and the
        // token, in the order readSave expects.
        out.writeShort(GameScreen.stageEquipment.length);
        out.write(GameScreen.stageEquipment, 0, GameScreen.stageEquipment.length);
        out.writeLong(RequestSigner.installTime);
        out.writeInt(RequestSigner.sessionId);
        out.writeInt(RequestSigner.token);
        if (close) {
            bytes.close();
            out.close();
        }
        byte[] record = bytes.toByteArray();
        RecordStore store = null;
        try {
            // The record store is created on first use; the data always goes into record 1, either
            // added or overwritten.
            if ((store = RecordStore.openRecordStore("c_" + "Turok_op", true)).getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Loads the record written by saveGame and writeSave. If the store cannot be opened or has no
     * record 1, the store is deleted. stream then stays null, so the reads below throw and every
     * value keeps its default.
     */
    public final void readSave() {
        DataInputStream stream = null;
        RecordStore store = null;
        boolean failed = false;
        try {
            store = RecordStore.openRecordStore("c_" + "Turok_op", false);
            stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception e) {
            failed = true;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            if (failed) {
                try {
                    RecordStore.deleteRecordStore("c_" + "Turok_op");
                } catch (RecordStoreException e) {
                }
            }
        }
        try {
            settings = stream.readByte();
            language = stream.readByte();
            short length = stream.readShort();
            byte[] data = null;
            if (length > 0) {
                // Fills from the last index back to the first, undoing the reversed order
                // writeSave used.
                for (int i = (data = new byte[length]).length - 1; i >= 0; i--) {
                    data[i] = stream.readByte();
                }
            }
            savedGameData = data;
            short inventoryLength;
            // Any nonzero stored length reads exactly GameScreen.stageEquipment.length bytes into
            // the existing array.
            if ((inventoryLength = stream.readShort()) != 0) {
                stream.readFully(GameScreen.stageEquipment);
            }
            RequestSigner.installTime = stream.readLong();
            RequestSigner.sessionId = stream.readInt();
            RequestSigner.token = stream.readInt();
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Shows the demo text in the current language, with a left item opening demoUrl when one is
     * configured and a right item back to the main menu.
     */
    public final void showDemoMessage() {
        MenuView dialog;
        (dialog = new MenuView(true, -1)).flags = 256;
        dialog.itemAnchor = Graphics.HCENTER | Graphics.TOP;
        dialog.textX = screenWidth >> 1;
        loadDemoInfo();
        dialog.addText(2, demoMessage);
        if (demoUrl != null) {
            // The link item is created once and reused, because handleButton recognises it by
            // identity.
            if (demoUrlItem == null) {
                demoUrlItem = new MenuItem(0, 6);
            }
            dialog.leftCommand = demoUrlItem;
        }
        dialog.rightCommand = new MenuItem(3, 14, mainMenu);
        dialog.listener = this;
        dialog.focusFirst();
        setActiveMenu(dialog);
    }

    /**
     * Rereads "/lang" after the language list, looking for demoMsg__ and demoURL__ keys that end
     * in the lower-case language code; it reads until the stream ends, and the exception at the
     * end is expected.
     */
    private void loadDemoInfo() {
        String path = "/lang";
        InputStream in = getClass().getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/c" : "/c/")
                .append(path).toString());
        try {
            DataInputStream stream;
            readStringArray(stream = new DataInputStream(in));
            String messageKey = new StringBuffer().append("demoMsg__").append(languages[language].toLowerCase()).toString();
            String urlKey = new StringBuffer().append("demoURL__").append(languages[language].toLowerCase()).toString();
            demoMessage = null;
            demoUrl = null;
            while (true) {
                String key = stream.readUTF();
                if (messageKey.equals(key)) {
                    demoMessage = stream.readUTF();
                }
                if (urlKey.equals(key)) {
                    demoUrl = resolveUrl(stream.readUTF());
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Startup sequence on the worker thread: splash images, game data from "/l" with a progress
     * bar, saved state, languages, sprites, texts and the main menu, then waits for the splash to
     * finish and opens the first menu. Any failure abandons the remaining steps silently.
     */
    public final void loadResources() {
        createShadeImage();
        loadBrandImage();
        splashEndTime = System.currentTimeMillis() + 2000L;
        state = -3;
        // Starts the splash at the brand step with a 2 second deadline; loading then calls
        // updateSplash between steps so the splash keeps advancing.
        updateSplash();
        refresh();
        try {
            String path = "/l";
            DataInputStream stream;
            // "/l" starts with a short count and that many level ids, followed by tuning values
            // and tables that must be read in exactly this order.
            levels = new byte[(stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(path.startsWith("/")
                    ? "/c" : "/c/").append(path).toString()))).readShort()];
            stream.readFully(levels);
            maxHealthUnits = stream.readByte();
            GameScreen.struggleThresholdPercent = stream.readByte();
            GameScreen.struggleSlowPercent = stream.readByte();
            GameScreen.regenRate = stream.readByte();
            GameScreen.throwCooldownTime = stream.readByte();
            GameScreen.jumpCooldownTime = stream.readByte();
            GameScreen.arrowRange = stream.readByte();
            GameScreen.arrowSpeed = stream.readByte();
            stream.readFully(GameScreen.arrowDamage);
            GameScreen.kickDamage = stream.readByte();
            stream.readFully(GameScreen.swordDamage);
            GameScreen.swordRange = stream.readByte();
            stream.readFully(GameScreen.axeDamage);
            GameScreen.axeRange = stream.readByte();
            stream.readFully(GameScreen.sightRange);
            stream.readFully(GameScreen.alertRange);
            stream.readFully(GameScreen.alertDelay);
            stream.readFully(GameScreen.attackDelay);
            stream.readFully(GameScreen.recoverDelay);
            stream.readFully(GameScreen.struggleParams);
            collectibleTemplate = stream.readByte();
            cursorTemplate = stream.readByte();
            itemMenuTemplate = stream.readByte();
            struggleIconTemplate = stream.readByte();
            markerTemplate = stream.readByte();
            GameScreen.itemCategory = stream.readByte();
            GameScreen.shakeOffsets = new byte[stream.readShort()];
            stream.readFully(GameScreen.shakeOffsets);
            for (int i = 0; i < GameScreen.aimBoxes.length; i++) {
                // Aim boxes are stored in half tiles; a byte of 3 with 16 px tiles gives 24 px.
                GameScreen.aimBoxes[i] = stream.readByte() * TileMap.tileSize / 2;
            }
            struggleHeavyTemplate = stream.readByte();
            struggleLightTemplate = stream.readByte();
            struggleDefaultTemplate = stream.readByte();
            // This short and the one read per template and per object below are read and
            // discarded.
            stream.readShort();
            short templateCount;
            templateTypes = new int[templateCount = stream.readShort()];
            templateModes = new int[templateCount];
            templateHealth = new int[templateCount];
            for (int i = 0; i < templateCount; i++) {
                templateTypes[i] = stream.readByte();
                templateModes[i] = stream.readByte();
                // The health byte is read unsigned and scaled by 10, so 200 gives 2000 rather than
                // a negative value.
                templateHealth[i] = (stream.readByte() & 0xff) * 10;
                stream.readShort();
            }
            short objectCount;
            objectTypes = new int[objectCount = stream.readShort()];
            objectValues = new int[objectCount];
            objectExtras = new int[objectCount];
            for (int i = 0; i < objectCount; i++) {
                objectTypes[i] = stream.readByte();
                objectValues[i] = stream.readByte();
                objectExtras[i] = stream.readByte();
                stream.readShort();
            }
            byte imageCount = stream.readByte();
            byte frameCount = stream.readByte();
            GMIDlet.initImages(imageCount);
            int image = 0;
            // Images 0 and 1 are read directly, and the loop loads the rest while advancing the
            // splash.
            image++;
            GMIDlet.readImage(stream, 0);
            image++;
            GMIDlet.readImage(stream, 1);
            // Images fill the first half of the bar; with 20 images the bar runs against 40, and
            // sprites later fill the second half.
            progressMax = imageCount + imageCount;
            while (image < imageCount) {
                updateSplash();
                refresh();
                progress = image;
                GMIDlet.loadImages(stream, GMIDlet.images, GMIDlet.imageInfo, image++, -1, false);
            }
            stream.readByte();
            SoundPlayer.loadSounds(stream);
            stream.close();
            // Progress is reset before the save is read so that saved data replaces the defaults.
            GameScreen.resetProgress();
            readSave();
            // A save gets a zeroed nine-bytes-per-level stats array before restoreData reads the
            // progress; without a save, the next block creates one.
            if (savedGameData != null) {
                levelStats = new byte[levels.length * 9];
                restoreData();
            }
            if (levelStats == null) {
                levelStats = new byte[levels.length * 9];
                for (int i = 0; i < levelStats.length; i++) {
                    levelStats[i] = 0;
                }
            }
            // Runs after readSave, so a stored language stops the locale pick and keeps firstRun
            // false.
            boolean firstRun = loadLanguageList();
            Sprite.initImageCache(frameCount);
            String framesPath = "/fr";
            DataInputStream frames;
            Sprite.readBlockTable(frames = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(framesPath.startsWith("/") ? "/c" : "/c/")
                    .append(framesPath).toString())));
            frames.close();
            String spritesPath = "/spr";
            DataInputStream sprites;
            short spriteCount;
            Sprite.initSprites(spriteCount = (sprites = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(spritesPath.startsWith("/")
                    ? "/c" : "/c/").append(spritesPath).toString()))).readShort());
            // Sprite i sets progress to spriteCount + i; with 40 sprites the first one shows 40 /
            // 80, half the bar.
            progressMax = spriteCount + spriteCount;
            for (int i = 0; i < spriteCount; i++) {
                Sprite sprite;
                (sprite = new Sprite()).readFrames(sprites);
                sprite.spriteIndex = i;
                Sprite.spriteTemplates[i] = sprite;
                updateSplash();
                progress = spriteCount + i;
                repaint();
            }
            sprites.close();
            // Texts must be loaded before the main menu is built, because its items read texts,
            // and loading them also sets introLines, which releases the splash.
            loadLanguage();
            createAnyMenu(4, null);
            // Waits until updateSplash has shown the intro and switched to menu mode.
            while (state != 2) {
                updateSplash();
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                }
            }
            buildLanguageMenu(firstRun);
        } catch (Exception e) {
        }
    }

    /**
     * Tries createMenu first and builds here only the types it leaves null; any other type gives
     * null.
     */
    public final MenuView createAnyMenu(int type, MenuView parent) {
        MenuView menu;
        if ((menu = createMenu(type, parent)) != null) {
            return menu;
        }
        switch (type) {
            case 5:
                {
                    // Level loading screen: mode 3 draws the bar over this menu, and progress 0 of
                    // 1 gives an empty bar until the level updates it.
                    state = 3;
                    progress = 0;
                    progressMax = 1;
                    menu = new MenuView(true, -1);
                    menu.flags |= 1;
                    menu.itemAnchor = Graphics.HCENTER | Graphics.TOP;
                    menu.textX = (mainMenu.contentWidth >> 1) + 5;
                    // The label shows texts[39] and the stage number counted from 1, for example
                    // stage 0 as 1, or nothing when resuming.
                    menu.addText(1,
                            resumingLevel ? "" : new StringBuffer().append(texts[39]).append(": ").append(GameScreen.stage + 1).toString()).labelId = 28;
                    menu.focusFirst();
                    break;
                }
            default:
                break;
        }
        return menu;
    }

    /**
     * Runs the shared handling in handleButton, then the commands for levels, reset, exit and the
     * level summary.
     */
    public final void handleButtonAction(MenuItem item, MenuView menu) {
        handleButton(item, menu);
        if (item == null) {
            return;
        }
        // Level entries carry command 150 plus the level index.
        if (menu == levelMenu && item.type == 0) {
            startLevel(item.command - 150);
        }
        switch (item.command) {
            case 17:
                return;
            case 21:
                // Once all levels are unlocked, the first command 21 shows the totals screen; any
                // other time it opens the level menu.
                if (GameScreen.unlockedLevels >= levels.length && !finalStatsShown) {
                    finalStatsShown = true;
                    buildStatsMenu();
                    return;
                }
                buildLevelMenu();
                levelMenu.reset(true);
                return;
            case 22:
                // Asks for confirmation before command 23 clears progress.
                showMessage(23, -1, null);
                return;
            case 23:
                // Clears progress, stores it, and returns to the main menu.
                GameScreen.resetProgress();
                saveData();
                mainMenu.reset(false);
                setActiveMenu(mainMenu);
                return;
            case 24:
                saveGame();
                midlet.exit();
                return;
            case 25:
                // With nothing unlocked, play starts level 0 directly.
                if (GameScreen.unlockedLevels > 0) {
                    buildLevelMenu();
                    return;
                }
                startLevel(0);
                return;
            case 26:
                GameScreen.resetProgress();
                saveData();
                startLevel(0);
                return;
            case 40:
                startLevel(GameScreen.stage);
                break;
            case 41:
                setActiveMenu(mainMenu);
                return;
            default:
                break;
        }
    }

    /**
     * Builds a sprite from the template tables filled by loadResources, starting at full health.
     */
    public static final Sprite createSprite(int template) {
        Sprite sprite;
        (sprite = new Sprite(templateTypes[template])).type = templateModes[template];
        sprite.health = sprite.maxHealth = templateHealth[template];
        sprite.init();
        sprite.update();
        return sprite;
    }

    /**
     * Rebuilds the level list. The first entry is either the next unplayed level, shown as
     * texts[43], or, when all are unlocked, the last level; then come levels 1 up to the count.
     * With 3 levels and 1 unlocked the entries are commands 151 and 150; with all 3 unlocked they
     * are 152, 150 and 151.
     */
    private void buildLevelMenu() {
        if (levelMenu == null) {
            levelMenu = new MenuView(true, -1);
            levelMenu.flags = 16384;
            levelMenu.listener = this;
            levelMenu.slideMode = true;
            levelMenu.incomingX = 0;
            levelMenu.rightIcon = 1;
            levelMenu.rightCommand = new MenuItem(3, 14, mainMenu);
            levelMenu.rightCommand.emphasized = true;
        }
        levelMenu.reset(false);
        levelMenu.items.removeAllElements();
        // Forces paintStats to copy the focused level's stats again on the next paint.
        lastStatsIndex = -11;
        int count;
        if ((count = GameScreen.unlockedLevels) < levels.length) {
            MenuItem item = new MenuItem(0, -1, texts[43]);
            levelMenu.addItem(item, 150 + GameScreen.unlockedLevels);
        } else {
            count--;
            MenuItem item = new MenuItem(0, -1, new StringBuffer().append(texts[39]).append(" ").append(count + 1).toString());
            levelMenu.addItem(item, 150 + count);
        }
        for (int level = 0; level < count; level++) {
            MenuItem item = new MenuItem(0, -1, new StringBuffer().append(texts[39]).append(" ").append(level + 1).toString());
            levelMenu.addItem(item, 150 + level);
        }
        levelMenu.focusFirst();
        // With all levels unlocked, focus goes to the second entry, level 1.
        if (GameScreen.unlockedLevels >= levels.length) {
            levelMenu.focusedItem = (MenuItem) levelMenu.items.elementAt(1);
            levelMenu.focusIndex = 1;
            levelMenu.layoutItem(levelMenu.focusedItem, 150);
        }
        setActiveMenu(levelMenu);
    }

    /**
     * Help is reused between calls. Its back item returns to the menu active when it opens, and
     * its three entries run commands 29 to 31.
     */
    public final void buildHelpMenu() {
        if (helpMenu == null) {
            helpMenu = new MenuView(true, -1);
            helpMenu.flags = 513;
            helpMenu.slideMode = true;
            helpMenu.incomingX = 0;
            helpMenu.rightIcon = 1;
            helpMenu.listener = this;
        }
        // Inside a level the help menu is reset with true.
        helpMenu.reset(gameScreen != null);
        helpMenu.items.removeAllElements();
        helpMenu.rightCommand = new MenuItem(3, 14, activeMenu);
        helpMenu.rightCommand.emphasized = true;
        MenuItem firstPageItem = new MenuItem(0, -1, getText(21, 8));
        helpMenu.addItem(firstPageItem, 29);
        MenuItem secondPageItem = new MenuItem(0, 44, null);
        helpMenu.addItem(secondPageItem, 30);
        MenuItem thirdPageItem = new MenuItem(0, -1, getText(21, 6));
        helpMenu.addItem(thirdPageItem, 31);
        helpMenu.focusFirst();
        setActiveMenu(helpMenu);
    }

    /**
     * Totals screen; setting lastStatsIndex to -1 makes paintStats compute the totals before
     * drawing them.
     */
    public final void buildStatsMenu() {
        if (statsMenu == null) {
            statsMenu = new MenuView(true, -1);
            statsMenu.flags = 16384;
            statsMenu.listener = this;
            statsMenu.leftCommand = null;
            statsMenu.rightIcon = 1;
            statsMenu.rightCommand = new MenuItem(3, 14, mainMenu);
            statsMenu.rightCommand.emphasized = true;
        }
        statsMenu.reset(false);
        lastStatsIndex = -1;
        statsMenu.focusFirst();
        setActiveMenu(statsMenu);
    }

    public final void startLevel(int level) {
        // A demo shows its message instead of starting any level above 1.
        if (level > 1 && isDemo) {
            showDemoMessage();
            return;
        }
        // A queued level id is loaded as a resumed level, keeping stage, equipment and counters.
        if (pendingLevel != -1) {
            GameScreen.levelId = pendingLevel;
            pendingLevel = -1;
            resumingLevel = true;
        } else {
            // A fresh stage loads its level id, restores the equipment stored for it and clears
            // the per-level counters.
            GameScreen.stage = level;
            GameScreen.levelId = levels[level];
            resumingLevel = false;
            GameScreen.loadEquipment(GameScreen.stageEquipment[level]);
            for (int i = 0; i < levelCounters.length; i++) {
                levelCounters[i] = 0;
            }
        }
        // Creates the level, shows the loading screen, and lets the run loop load and tick it
        // through runState 4.
        gameScreen = new GameScreen(this);
        setActiveMenu(createAnyMenu(5, null));
        runState = 4;
    }

    /**
     * The summary dialog is built once; its left item runs command 21, which leads to the level
     * menu or the totals screen.
     */
    public final void buildLevelDoneMenu() {
        if (levelDoneMenu == null) {
            levelDoneMenu = new MenuView(true, -1);
            levelDoneMenu.listener = this;
            levelDoneMenu.modal = true;
            levelDoneMenu.leftCommand = new MenuItem(0, 6);
            levelDoneMenu.leftCommand.command = 21;
            levelDoneMenu.flags = 16384;
            levelDoneMenu.itemAnchor = Graphics.HCENTER | Graphics.TOP;
            levelDoneMenu.textX = levelDoneMenu.contentWidth + 10 >> 1;
            levelDoneMenu.items.removeAllElements();
        }
        levelDoneMenu.focusFirst();
        // Entries in levelStats are 9 bytes per level. The first two bytes give levelTime as b0 *
        // 256 + b1. Example: b0 = 0 and b1 = 120 give 120.
        setActiveMenu(levelDoneMenu);
    }

    // Each level has 9 stat bytes; the first two hold the level time
    public static final int computeScore(byte[] stats, byte level) {
        int total = 0;
        levelTime = 0;
        // Decodes bytes 0 and 1 as an unsigned big-endian value; bytes 0 and 120 give 120.
        for (int shift = 1; shift > -1; shift--) {
            levelTime += (stats[level * 9 + (1 - shift)] & 0xff) << shift * 8;
        }
        // A zero time gives a score of 0, which also avoids a division by zero below.
        if (levelTime <= 0) {
            return 0;
        }
        // With byte 2 = 9, time 120, byte 3 = 6, byte 5 = 0 and byte 7 = 2: 10 * 36000 / 120 =
        // 3000, plus 6 * 1500 / 10 = 900, plus 2000 / 1 = 2000, no bonus because 6 is not below 3,
        // plus 500 * 2 = 1000, giving 6900.
        int score = 0 + (stats[level * 9 + 2] + 1) * 36000 / levelTime;
        score += stats[level * 9 + 3] * 1500 / (stats[level * 9 + 2] + 1);
        score += 2000 / (1 + stats[level * 9 + 5]);
        // The bonus of 190 per unit of byte 2 applies only when byte 3 is below a third of byte 2.
        int bonus = stats[level * 9 + 3] < stats[level * 9 + 2] / 3 ? 1 : 0;
        score += 190 * stats[level * 9 + 2] * bonus;
        score += 500 * stats[level * 9 + 7];
        return score;
    }

    /**
     * Copies one level's nine bytes into shownStats and scores them, only when statsIndex differs
     * from the cached one. An index of -1 with all levels unlocked stands for the last level, and
     * a negative level then becomes that last level too.
     */
    public static final void updateStats(byte[] stats, byte level, byte statsIndex) {
        if (statsIndex != lastStatsIndex) {
            if (statsIndex == -1 && GameScreen.unlockedLevels == levels.length) {
                statsIndex = (byte) (levels.length - 1);
                if (level < 0) {
                    level = statsIndex;
                }
                if (lastStatsIndex == statsIndex) {
                    return;
                }
            }
            lastStatsIndex = statsIndex;
            currentScore = computeScore(stats, level);
            int target = 0;
            int source = level * 9;
            while (source < (level + 1) * 9) {
                shownStats[target] = stats[source];
                source++;
                target++;
            }
        }
    }

    /**
     * Sums all levels into shownStats: bit masks in byte 8 are ORed, bytes 7 and 6 are added, and
     * the scores are added into currentScore. It recomputes only when the index or the array
     * length changed.
     */
    public static final void computeStatsTotals(byte[] stats, byte statsIndex) {
        if (statsIndex != lastStatsIndex || stats.length != statsLength) {
            lastStatsIndex = statsIndex;
            statsLength = (short) stats.length;
            shownStats[8] = 0;
            shownStats[7] = 0;
            shownStats[6] = 0;
            currentScore = 0;
            for (byte level = 0; level < stats.length / 9; level++) {
                shownStats[8] |= stats[level * 9 + 8];
                shownStats[7] += stats[level * 9 + 7];
                shownStats[6] += stats[level * 9 + 6];
                currentScore += computeScore(stats, level);
            }
            // When the combined mask reaches 31 or more, bit 5 (0x20) is added as well.
            if (shownStats[8] >= 31) {
                shownStats[8] |= 0x20;
            }
        }
    }

    /**
     * Out-of-range lookups return a marker showing the request, for example "!TXT(30/22 :1) ".
     */
    public static final String getText(int group, int index) {
        if (group >= 0 && group < textGroups.length) {
            String[] strings = textGroups[group];
            if (index >= 0 && index < strings.length) {
                return strings[index];
            }
        }
        return new StringBuffer().append("!TXT(").append(group).append("/").append(textGroups.length).append(" :").append(index)
                .append(") ").toString();
    }

    /**
     * Draws the stats panel below the active menu: totals for the stats screen and for the level
     * menu's first entry while levels remain locked, and a single level for the level menu and the
     * level summary.
     */
    public final void paintStats() {
        int width;
        int centerX = (width = getWidth()) >> 1;
        int height = getHeight();
        // Undoes any translation the menu left, so the panel is drawn in screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        if (activeMenu == levelMenu && levelMenu.focusIndex == 0 && GameScreen.unlockedLevels < levels.length || activeMenu == statsMenu) {
            int frame = 0;
            // The frame that first needs totals computes them and returns; they are drawn from the
            // next frame on.
            if (99 != lastStatsIndex) {
                computeStatsTotals(levelStats, (byte) 99);
                return;
            }
            // Image 11 holds icon frames in 5 columns and 2 rows, so one icon is a fifth of its
            // width.
            int iconSize = GMIDlet.images[11].getWidth() / 5;
            int cellWidth = (width - 12) / 3;
            int rowHeight = iconSize + 2;
            int x = centerX - (cellWidth * 3 >> 1) + (cellWidth - iconSize >> 1);
            int y = (height >> 1) - (3 * rowHeight >> 1);
            // six collectible icons, drawn lit when their bit is set
            for (int row = 0; row < 2; row++) {
                for (int column = 1; column < 4; column++) {
                    // Six mask bits, row * 3 + column - 1, map to two rows of three icons; a set
                    // bit draws its lit frame with frame 0,0 on top, and a clear bit draws frame
                    // 0,1.
                    if ((shownStats[8] & 1 << row * 3 + (column - 1)) != 0) {
                        GMIDlet.drawFrame(11, x, y, 5, 2, column, row);
                        GMIDlet.drawFrame(11, x, y, 5, 2, 0, 0);
                    } else {
                        GMIDlet.drawFrame(11, x, y, 5, 2, 0, 1);
                    }
                    x += cellWidth;
                }
                x = centerX - (cellWidth * 3 >> 1) + (cellWidth - iconSize >> 1);
                y += rowHeight;
            }
            int iconX = width * 3 / 5 - 10;
            int valueX = screenWidth - 7;
            int lineHeight;
            int blockHeight = (lineHeight = TextRenderer.lineHeight(0)) * 3;
            int textY = screenHeight - blockHeight - 32;
            GMIDlet.drawFrame(11, iconX, textY - lineHeight - 3, 5, 2, 4, 0);
            // Each label is clipped to its scroll width and drawn at its scroll offset, and then
            // the scroll advances, so long labels scroll in place.
            graphics.setClip(7, 0, 7 + MenuItem.scrollStates[1][3], height);
            TextRenderer.drawString(0, getText(21, 1), 7 + MenuItem.scrollStates[1][0], textY, Graphics.TOP | Graphics.LEFT);
            MenuItem.advanceScroll(1);
            graphics.setClip(0, 0, width, height);
            TextRenderer.drawString(0, new StringBuffer().append("").append(shownStats[7]).append("/26").toString(), valueX, textY, Graphics.TOP | Graphics.RIGHT);
            int scoreY = textY + 2 * lineHeight;
            graphics.setClip(7, 0, 7 + MenuItem.scrollStates[2][3], height);
            TextRenderer.drawString(0, getText(21, 2), 7 + MenuItem.scrollStates[2][0], scoreY, Graphics.TOP | Graphics.LEFT);
            MenuItem.advanceScroll(2);
            graphics.setClip(0, 0, width, height);
            TextRenderer.drawString(0, new StringBuffer().append("").append(currentScore).toString(), valueX, scoreY, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        if (activeMenu == levelDoneMenu || activeMenu == levelMenu) {
            byte level;
            if (activeMenu == levelMenu) {
                // Level menu entry i shows level i - 1. The first entry gives -1, which
                // updateStats maps to the last level when all levels are unlocked.
                level = (byte) (levelMenu.focusIndex - 1);
                updateStats(levelStats, level, level);
            } else {
                level = (byte) GameScreen.stage;
            }
            int lineHeight;
            int blockHeight = (lineHeight = TextRenderer.lineHeight(0)) * 6;
            int y = screenHeight - blockHeight - 40;
            int left = 0;
            int top = 0;
            int valueX = screenWidth - 7;
            graphics.setClip(7, 0, 7 + MenuItem.scrollStates[3][3], height);
            TextRenderer.drawString(0, getText(21, 3), 7 + MenuItem.scrollStates[3][0], y, Graphics.TOP | Graphics.LEFT);
            MenuItem.advanceScroll(3);
            graphics.setClip(0, 0, width, height);
            TextRenderer.drawString(0, new StringBuffer().append("").append(shownStats[3]).append("/").append(shownStats[2]).toString(), valueX, y, Graphics.TOP | Graphics.RIGHT);
            int lineY = y + lineHeight;
            // The byte 4 line appears only from level 2 on, or for the -1 last-level entry.
            if (level >= 2 || level < 0) {
                graphics.setClip(7, 0, 7 + MenuItem.scrollStates[4][3], height);
                TextRenderer.drawString(0, getText(21, 4), 7 + MenuItem.scrollStates[4][0], lineY, Graphics.TOP | Graphics.LEFT);
                MenuItem.advanceScroll(4);
                graphics.setClip(0, 0, width, height);
                TextRenderer.drawString(0, new StringBuffer().append("").append(shownStats[4]).toString(), valueX, lineY, Graphics.TOP | Graphics.RIGHT);
                lineY += lineHeight;
            }
            graphics.setClip(7, 0, 7 + MenuItem.scrollStates[1][3], height);
            TextRenderer.drawString(0, getText(21, 1), 7 + MenuItem.scrollStates[1][0], lineY, Graphics.TOP | Graphics.LEFT);
            MenuItem.advanceScroll(1);
            graphics.setClip(0, 0, width, height);
            TextRenderer.drawString(0, new StringBuffer().append("").append(shownStats[7]).append("/").append(shownStats[6]).toString(), valueX, lineY, Graphics.TOP | Graphics.RIGHT);
            int nextY = lineY + lineHeight;
            graphics.setClip(7, 0, 7 + MenuItem.scrollStates[5][3], height);
            TextRenderer.drawString(0, getText(21, 5), 7 + MenuItem.scrollStates[5][0], nextY, Graphics.TOP | Graphics.LEFT);
            MenuItem.advanceScroll(5);
            graphics.setClip(0, 0, width, height);
            TextRenderer.drawString(0, new StringBuffer().append("").append(shownStats[5]).toString(), valueX, nextY, Graphics.TOP | Graphics.RIGHT);
            int scoreY = nextY + lineHeight;
            TextRenderer.drawString(0, texts[29], 7, scoreY, Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawString(0, new StringBuffer().append("").append(currentScore).toString(), valueX, scoreY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The first handled key creates the request session id from the clock and a token from
     * RequestSigner, then the key goes to the active menu.
     */
    public final void handleKey(int key) {
        if (RequestSigner.sessionId == 0) {
            RequestSigner.sessionId = (int) System.currentTimeMillis();
            RequestSigner.token = RequestSigner.nextRandom(32);
        }
        if (activeMenu != null) {
            activeMenu.handleKey(key);
        }
    }

    // 16 tiles of increasing black alpha, used to darken areas tile by tile
    public static final void createShadeImage() {
        if (shadeImage != null) {
            return;
        }
        int[] pixels = new int[16 * TILE_SIZE * TILE_SIZE];
        int offset = 0;
        int rowWidth = 16 * TILE_SIZE;
        for (int y = 0; y < TILE_SIZE; y++) {
            for (int x = 0; x < rowWidth; x++) {
                int step;
                // Tile k has alpha (k + 1) * 255 / 16: 15 for tile 0, 127 for tile 7 and 255 for
                // tile 15, on black pixels.
                int alpha = ((step = x / TILE_SIZE) + 1) * 255 / 16;
                pixels[offset++] = alpha << 24;
            }
        }
        shadeImage = Image.createRGBImage(pixels, rowWidth, TILE_SIZE, true);
    }

    /**
     * Covers the rectangle with shade tile level, which must be between 0 and 15.
     */
    public static final void drawShade(int x, int y, int width, int height, int level) {
        fillTiled(x, y, width, height, shadeImage, level * TILE_SIZE, 0, TILE_SIZE, TILE_SIZE);
    }

    public static final void fillTiled(int x, int y, int width, int height, Image image, int srcX, int srcY, int tileWidth,
            int tileHeight) {
        fillTiledRegion(x, y, x, y, width, height, image, srcX, srcY, tileWidth, tileHeight);
    }

    /**
     * Clips to the region and draws whole tiles from startX and startY until the right and bottom
     * edges, so the clip trims the edge tiles; the clip is left set afterwards.
     */
    public static final void fillTiledRegion(int startX, int startY, int clipX, int clipY, int clipWidth, int clipHeight, Image image, int srcX,
            int srcY, int tileWidth, int tileHeight) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int right = clipX + clipWidth;
        int bottom = clipY + clipHeight;
        for (int y = startY; y < bottom; y += tileHeight) {
            for (int x = startX; x < right; x += tileWidth) {
                graphics.drawRegion(image, srcX, srcY, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Loads the title image for the current language into slot 0, falling back to "/title" when no
     * such file exists; on failure slot 0 stays null.
     */
    private static final void loadTitleImage() {
        try {
            GMIDlet.images[0] = null;
            String path = new StringBuffer().append("/title__").append(languages[language]).toString();
            InputStream in;
            if ((in = instance.getClass().getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/c" : "/c/").append(path)
                    .toString())) == null) {
                String fallback = "/title";
                in = instance.getClass().getResourceAsStream(new StringBuffer(fallback.startsWith("/") ? "/c" : "/c/").append(fallback)
                        .toString());
            }
            DataInputStream stream;
            byte[] data = new byte[(stream = new DataInputStream(in)).readShort()];
            stream.readFully(data);
            stream.close();
            GMIDlet.images[0] = Image.createImage(data, 0, data.length);
            GMIDlet.prepareImage(0);
        } catch (Exception e) {
        }
    }

    /**
     * A null URL is ignored. Otherwise the game is saved, the platform request is made, and the
     * application is destroyed even if the request throws.
     */
    private final void openUrl(String url) {
        if (url == null) {
            return;
        }
        try {
            saveGame();
            WrapperMIDlet.getInstance().handlePlatformRequest(url);
        } catch (Exception e) {
        }
        midlet.destroyApp(true);
    }
}
