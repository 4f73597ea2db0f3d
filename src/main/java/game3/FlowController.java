/*
 * Runs the application as a stage machine, and each call of onHide performs one step of the
 * current stage. Stage 0 checks for saved data. Stage 1 loads the save, the language list, the
 * configured URLs, an optional license answer, then images, sprites, font and messages, and
 * finally shows the first form. Stage 2 handles form keys and paces frames, and stage 3 runs the
 * GameScreen until it asks to leave. onKeyPressed either forwards keys to the screen or stores one
 * pendingKey for the next stage-2 step, while the static phase tells onPaint what to draw.
 * Subclasses supply the forms, the sub screen, save data and commands through the protected hooks.
 */
package game3;

import javax.microedition.lcdui.Graphics;

public abstract class FlowController extends EventHandler {
   /**
    * Set by the constructor; createMenuForm and tickActive reach the controller through it.
    */
   public static FlowController instance = null;
   /**
    * 0 before start, 1 while loading, 2 while forms are shown, 3 while the game screen runs.
    */
   protected int stage = 0;
   /**
    * Mirrors stage for onPaint and key routing, and takes the extra value 4 only while drawFrame
    * runs.
    */
   protected static int phase = 0;
   public static GameScreen screen;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Holds at most one key, so a second press before the next stage-2 step overwrites the first.
    */
   private static int pendingKey = 0;
   /**
    * While true, key presses are dropped and releases ignored; loading and startLevel set it
    * around work that must not see input.
    */
   private static boolean paused = false;
   public static boolean noSavedData;
   public static int languageCount = -1;
   public static int languageIndex = -1;
   public static String[] languageCodes;
   public static String[] messages;
   public static String portalUrl;
   public static String brandUrl;
   public static String communityUrl;
   public static boolean demoMode;
   public static boolean compactMode;
   public static String[] demoMessages;
   public static String[] demoUrls;
   private static boolean mrcEnabled = false;
   private static String mrcUrl;
   /**
    * Packs up to four entered digits, four bits each.
    */
   private int keyBuffer;
   private int keyCount;
   private boolean toggleState = false;
   private boolean collectingKeys;
   private boolean pendingToggle;
   private boolean cheatArmed = false;
   /**
    * Five key codes that must arrive in order on a form with style bit 262144 to flip cheatArmed.
    */
   private final int[] cheatCode = new int[]{12, 3, 5, 7, 11};
   private int cheatIndex = 0;
   private boolean collectingSoft;
   private byte softKeyCount;
   /**
    * Packs up to eight entered digits, four bits each; keys 3 then 5 store digits 2 and 4, giving
    * 0x24 = 36 with softKeyCount 2.
    */
   private int softKeyValue;
   protected Form currentForm;
   protected Form mainForm;
   protected Form pauseForm;
   private boolean redrawPending;
   static int loadTicks;
   public int selectedIndex;
   static boolean timerStarted;
   static long startTime;
   static int randomBase;
   static int randomSeed;
   public static GameImage[] images;
   private static byte[] imageVariantCounts;
   private static GameImage[] imageCache;
   private static byte[] imageCacheVariantCounts;
   protected static byte lastVolume = -1;
   /**
    * Seven setting flags; setSetting gives flag 1 (volume) and flag 2 side effects on sound.
    */
   protected static byte[] settings = new byte[]{1, 0, 0, 0, 0, 1, 0};

   /**
    * Registers this object as instance, records the start time and allocates 30 image slots; flags
    * 5 and 6 only store 1 because setSetting reacts to flags 1 and 2 alone.
    */
   public FlowController() {
      instance = this;
      startTime = MenuUtils.currentTimeMillis();
      setSetting(5, 1);
      setSetting(6, 1);
      images = new GameImage[30];
      imageVariantCounts = new byte[30];
   }

   public final void onShow() {
      // Makes the next stage-2 step drop stale keys and restart sound, or the next stage-3 step
      // return to the pause form.
      this.redrawPending = true;
      pendingKey = 0;
   }

   public void onScreenResult() {
   }

   public final void onKeyPressed(int key) {
      if (paused) {
         pendingKey = 0;
      } else {
         // randomBase stays zero until the first accepted key, so that press seeds both random
         // values.
         if (randomBase == 0) {
            timerStarted = true;
            randomBase = (int)MenuUtils.currentTimeMillis();
            randomSeed = Dialog.randomBits(32);
         }

         // a key sequence on marked forms arms the hidden key input
         if (this.currentForm != null && (this.currentForm.style & 262144) != 0) {
            // Any wrong key restarts matching from the first code without counting itself, so
            // 12,3,12,3,5,7,11 fails: the second 12 resets the index, and the following 3 is not
            // 12.
            if (this.cheatCode[this.cheatIndex] == key) {
               if (++this.cheatIndex > this.cheatCode.length - 1) {
                  // Completing the sequence again disarms it.
                  this.cheatArmed = !this.cheatArmed;
                  this.cheatIndex = 0;
               }
            } else {
               this.cheatIndex = 0;
            }
         }

         // Forms built by createLinkForm carry bit 65536 and drop keys 6 and 16.
         if (this.currentForm != null && (this.currentForm.style & 65536) != 0 && (key == 6 || key == 16)) {
            return;
         }

         // Digit entry started by key 12; it ends on key 11, on a fifth digit or on any non-digit
         // key, and every key in it is consumed.
         if (this.collectingKeys) {
            if (key == 11) {
               // Only three presses of key 1 (three zero digits) followed by key 11 flip
               // toggleState; any other entry copies toggleState into pendingToggle.
               if (this.keyBuffer == 0 && this.keyCount == 3) {
                  this.toggleState = !this.toggleState;
               } else {
                  this.pendingToggle = this.toggleState;
               }

               this.collectingKeys = false;
               return;
            }

            // Keys 1 to 10 become digits 0 to 9.
            if (this.keyCount != 4 && key >= 1 && key <= 10) {
               ++this.keyCount;
               --key;
               this.keyBuffer = this.keyBuffer << 4 | key;
            } else {
               this.collectingKeys = false;
            }
            return;
         }

         // While armed, key 12 is consumed here; it starts digit entry only when toggleState is
         // set or no game screen exists.
         if (key == 12 && !this.collectingSoft && this.cheatArmed) {
            if (this.toggleState || screen == null) {
               this.keyBuffer = 0;
               this.keyCount = 0;
               this.collectingKeys = true;
            }
            return;
         }

         // Second digit entry, started by key 11; key 12 passes the packed value and digit count
         // to onCommand, whose result is not used.
         if (this.collectingSoft) {
            if (key == 12) {
               this.onCommand(this.softKeyValue, this.softKeyCount);
               this.collectingSoft = false;
               return;
            }

            // Eight four-bit digits fill 32 bits; a ninth digit or any other key cancels entry
            // without calling onCommand.
            if (this.softKeyCount != 8 && key >= 1 && key <= 10) {
               ++this.softKeyCount;
               --key;
               this.softKeyValue = this.softKeyValue << 4 | key;
            } else {
               this.collectingSoft = false;
            }
            return;
         }

         // Because of this branch and the one above, keys 11 and 12 never reach the form or the
         // screen while armed.
         if (key == 11 && this.cheatArmed) {
            this.softKeyValue = 0;
            this.softKeyCount = 0;
            this.collectingSoft = true;
            return;
         }

         // During a level keys go straight to the screen; otherwise the stage-2 step delivers them
         // to the current form.
         if (phase == 3) {
            screen.pressKey(key);
         } else {
            pendingKey = key;
         }
      }

   }

   /**
    * Releases matter only to the game screen; forms react to presses alone.
    */
   public final void onKeyReleased(int key) {
      if (!paused) {
         if (phase == 3) {
            screen.releaseKey(key);
         }
      }

   }

   public static int passThrough(int value) {
      return value;
   }

   /**
    * One step of the stage machine; stages 1 and 3 may return early and stay in, or leave, their
    * stage.
    */
   public final void onHide() {
      switch(this.stage) {
      case 0:
         // Stage 0 only records whether save record 0 exists; stage 1 reads it, and phase 1 makes
         // onPaint capture the screen size and call onReady.
         paused = true;
         noSavedData = MenuUtils.readRecord(0) == null;
         this.stage = 1;
         phase = 1;
         paused = false;
         return;
      case 1: {
         paused = true;
         if (!noSavedData) {
            byte[] saved = MenuUtils.readRecord(0);
            // The stream stays null if the record has disappeared since stage 0, and onLoadState
            // receives null.
            ByteStream stream = null;
            if (saved != null) {
               stream = new ByteStream();
               stream.setBuffer(saved, 0, saved.length);
            }

            this.onLoadState(0, stream);
         }

         boolean chooseLanguage = false;
         // The /lang stream starts with a string array of language codes, followed by name/value
         // pairs read until the reader fails.
         SafeDataReader reader = MenuUtils.openResourceStream("/lang");
         if (reader == null) {
            languageCount = 0;
            languageCodes = null;
         } else {
            languageCodes = Dialog.readStringArray(reader);
            languageCount = 0;

            // keep only the languages that have a message file
            for(int i = 0; i < languageCodes.length; ++i) {
               String path = "/l18n__".concat(languageCodes[i]);
               SafeDataReader languageReader = MenuUtils.openResourceStream(path);
               if (languageReader == null) {
                  languageCodes[i] = null;
               } else {
                  languageCodes[languageCount] = languageCodes[i];
                  languageReader.close();
                  ++languageCount;
               }
            }

            demoUrls = new String[languageCount];
            demoMessages = new String[languageCount];

            while(!reader.hasFailed()) {
               // The name "demo" has no value after it; every other name is followed by one.
               String name = reader.readUTF();
               int nameLength = name.length();
               if ("demo".equals(name)) {
                  demoMode = true;
               } else {
                  String value = reader.readUTF();
                  if ("portalURL".equals(name)) {
                     portalUrl = resolveUrl(value);
                  }

                  if ("bonusURL".equals(name)) {
                     resolveUrl(value);
                  }

                  if ("disneyURL".equals(name)) {
                     brandUrl = resolveUrl(value);
                  }

                  if ("communityURL".equals(name)) {
                     communityUrl = resolveUrl(value);
                  }

                  if ("mrcURL".equals(name)) {
                     mrcUrl = resolveUrl(value);
                  }

                  // Per-language keys carry exactly two characters after the prefix, matched
                  // against the language codes; "demoURL__de" fills demoUrls at the index of "de".
                  if (name.startsWith("demoURL__") && nameLength == "demoURL__".length() + 2) {
                     for(int i = 0; i < languageCount; ++i) {
                        if (name.startsWith(languageCodes[i], nameLength - 2)) {
                           demoUrls[i] = resolveUrl(value);
                        }
                     }
                  }

                  if (name.startsWith("demoMsg__") && nameLength == "demoMsg__".length() + 2) {
                     for(int i = 0; i < languageCount; ++i) {
                        if (name.startsWith(languageCodes[i], nameLength - 2)) {
                           demoMessages[i] = value;
                        }
                     }
                  }
               }
            }

            reader.close();
            String demoProperty = null;
            // A non-empty DemoMode property overrides the "demo" entry: "ON" sets demo mode, and
            // any other value clears it.
            demoProperty = MenuUtils.getAppProperty("DemoMode");
            if (demoProperty != null && demoProperty.length() > 0) {
               demoMode = demoProperty.equals("ON");
            }

            // An index outside the kept languages, including the initial -1, falls back to 0, and
            // the language panel is offered only when there is more than one language.
            if (languageIndex < 0 || languageIndex >= languageCount) {
               languageIndex = 0;
               if (languageCount > 1) {
                  chooseLanguage = true;
               }
            }
         }

         boolean showLanguagePanel = chooseLanguage;
         byte proceed = 1;
         // The license request runs only when the EnableMRC property is "ON", an mrcURL entry was
         // read, and the app is not in demo mode.
         mrcEnabled = "ON".equals(MenuUtils.getAppProperty("EnableMRC")) && mrcUrl != null;
         if (mrcEnabled && !demoMode) {
            // license check: the server answers "valid" for a licensed device
            boolean licensed = false;
            SafeDataReader response = MenuUtils.openDataStream(mrcUrl + "&subNo=" + MenuUtils.getAppProperty("CarrierDeviceId"));
            if (response != null) {
               byte[] buffer = new byte[10];
               int length = 0;

               byte value;
               // Reads at most ten bytes of the answer and stops early when readByte returns -1.
               while((value = response.readByte()) != -1 && length < 10) {
                  buffer[length] = value;
                  ++length;
               }

               String answer = new String(buffer, 0, length);
               // Whitespace around the answer is ignored.
               if (answer.trim().equals("valid")) {
                  licensed = true;
               }

               if (response != null) {
                  response.close();
               }

               MenuUtils.showAlert("License: ".concat(answer));
            } else {
               MenuUtils.showAlert("License: connection failed");
            }

            // A missing or non-"valid" answer shuts the app down, and the step returns with stage
            // still 1.
            if (!licensed) {
               MenuUtils.shutdownApp();
               proceed = 0;
            } else {
               proceed = 1;
            }
         }

         if (proceed == 0) {
            return;
         }

         // pump calls let a subclass keep a loading display alive; the base pump counts ticks and
         // returns true, so the wait loop below exits at once.
         pump();
         loadImages();
         pump();
         loadSprites();
         loadFontData();
         pump();
         // Messages load after the language list because loadMessages uses languageIndex to pick
         // the file.
         loadMessages();
         pump();

         while(!pump()) {
            MenuUtils.sleepMillis(200);
         }

         this.onLoaded();
         // mainForm is built first because createStartForm links back to it.
         this.mainForm = this.createInitialForm();
         if (noSavedData) {
            // On a first run with several languages, the language panel comes before the start
            // form.
            if (showLanguagePanel) {
               this.showForm(this.createLanguagePanel());
            } else {
               this.showForm(this.createStartForm());
            }
         } else {
            this.showForm(this.createStartForm());
         }

         this.onEnter();
         if (noSavedData) {
            // Writing a record on the first run makes the next launch treat saved data as present.
            this.saveRecord(0);
         }

         this.stage = 2;
         phase = 2;
         pendingKey = 0;
         paused = false;
         break;
      }
      case 2: {
         // Set by onShow or openUrl; it clears stale keys and plays sound 0 when no game screen
         // exists.
         if (this.redrawPending) {
            this.redrawPending = false;
            pendingKey = 0;
            if (screen == null && !this.redrawPending) {
               SoundPlayer2.play(0);
            }
         }

         if (this.pendingToggle) {
            this.pendingToggle = false;
         }

         // Cleared before handling so a key arriving meanwhile waits for the next tick. Handling
         // may leave stage 2, as startLevel does, and then the frame wait is skipped.
         int key = pendingKey;
         pendingKey = 0;
         if (key != 0) {
            this.onKeyPressed(this.currentForm, key);
            if (this.stage != 2) {
               break;
            }
         }

         // keep a frame time of about 71 ms
         int frameStart = (int)MenuUtils.currentTimeMillis();
         MenuUtils.pauseApp();
         int remaining = 71 - ((int)MenuUtils.currentTimeMillis() - frameStart);
         if (remaining > 10) {
            MenuUtils.sleepMillis(Math.min(100, remaining));
         }
         break;
      }
      case 3: {
         boolean exitRequested;
         exitRequested = GameScreen.wantsExit;
         // A show event or an exit request from the screen switches to the pause form; showForm
         // then moves phase from 3 to 2.
         if (this.redrawPending || exitRequested) {
            this.redrawPending = false;
            screen.resetKeys();
            if (exitRequested) {
               SoundPlayer2.stop();
            }

            this.stage = 2;
            this.pauseForm.layout();
            this.showForm(this.pauseForm);
            return;
         }

         if (this.pendingToggle) {
            this.pendingToggle = false;
         }

         // runFrame returning true ends the level, and exitSubScreen drops the screen.
         if (screen.runFrame()) {
            this.exitSubScreen();
         }
      }
      }

   }

   protected void onEnter() {
   }

   protected void onReady() {
   }

   protected void onLoaded() {
   }

   /**
    * Hook called between loading steps; stage 1 keeps calling it every 200 ms until it returns
    * true.
    */
   protected boolean pump() {
      ++loadTicks;
      return true;
   }

   /**
    * Forwards to pump only during stage 1, so loading code elsewhere can keep the display alive.
    */
   public static void tickActive() {
      if (instance != null && instance.stage == 1) {
         instance.pump();
      }

   }

   /**
    * Loads font data only when BitmapFont.selectFont reports a font to load.
    */
   protected static void loadFontData() {
      if (BitmapFont.selectFont()) {
         SafeDataReader reader;
         BitmapFont.loadFont(reader = MenuUtils.openResourceStream(BitmapFont.fontPath));
         reader.close();
      }
   }

   private void loadImages() {
      SafeDataReader reader;
      // /l starts with an unsigned image count, followed by image entries, sound data and subclass
      // resources in one stream.
      int count = (reader = MenuUtils.openResourceStream("/l")).readByte() & 255;
      int index = 0;

      while(index < count) {
         Dialog.readImageEntry(reader, images, imageVariantCounts, index, -1);
         int variants = imageVariantCounts[index];
         // An entry with 3 variants advances index by 3, and the loop below reads two more entries
         // with index 0; an entry with 0 or 1 variants advances by 1.
         index += Math.max(1, variants);

         for(; variants > 1; --variants) {
            Dialog.readImageEntry(reader, images, imageVariantCounts, 0, -1);
         }

         pump();
      }

      SoundPlayer2.load(reader);
      this.onLoadResources(reader);
      reader.close();
   }

   protected void onLoadResources(SafeDataReader reader) {
   }

   private static void loadSprites() {
      SafeDataReader reader;
      // /spr holds a short tile count, the tile data, a short sprite count, then one record per
      // sprite.
      Sprite2.allocTiles((reader = MenuUtils.openResourceStream("/spr")).readShort());
      Sprite2.loadTiles(reader);
      short spriteCount;
      Sprite2.allocSprites(spriteCount = reader.readShort());
      Sprite2 emptySprite = null;

      for(int i = 0; i < spriteCount; ++i) {
         Sprite2 sprite = new Sprite2();
         sprite.index = i;
         sprite.load(reader);
         // sprites without sequences share a single instance
         if (sprite.getSequenceCount() == 0) {
            // The first sprite without sequences is kept; later ones are discarded, and their
            // slots point to it.
            if (emptySprite == null) {
               emptySprite = sprite;
            } else {
               sprite = emptySprite;
            }
         }

         Sprite2.sprites[i] = sprite;
      }

      reader.close();
   }

   /**
    * Clears the form and pauses input, paints one frame through onDraw, stops sound, then creates,
    * starts and resets the screen before unpausing in phase 3; the base createSubScreen returns
    * null, so subclasses override it.
    */
   protected final void startLevel() {
      this.showForm((Form)null);
      paused = true;
      drawFrame();
      SoundPlayer2.stop();
      (screen = this.createSubScreen()).start();
      screen.reset();
      this.stage = 3;
      phase = 3;
      paused = false;
   }

   protected GameScreen createSubScreen() {
      return null;
   }

   /**
    * Lets the screen clean up in onExit, drops it, and restarts sound 0 for the menus.
    */
   protected void exitSubScreen() {
      SoundPlayer2.stop();
      this.stage = 2;
      phase = 2;
      if (screen != null) {
         screen.onExit();
         screen = null;
      }

      SoundPlayer2.play(0);
   }

   /**
    * Resumes the existing screen without recreating it, so a screen must still exist.
    */
   protected final void returnToGame() {
      this.showForm((Form)null);
      screen.reset();
      this.stage = 3;
      phase = 3;
   }

   public final void onPaint() {
      GraphicsContext context = MenuUtils.getGraphics();
      // Undoes any translation left from earlier drawing so each phase draws from the origin.
      context.translate(-context.graphics.getTranslateX(), -context.graphics.getTranslateY());
      switch(phase) {
      case 1:
         screenWidth = MenuUtils.getScreenWidth();
         screenHeight = MenuUtils.getScreenHeight();
         this.onReady();
         break;
      case 2:
         this.drawForm(this.currentForm);
         if (demoMode) {
            // The demo overlay is image slot 29, drawn over the form at the top-left corner.
            context.drawImage(images[29], 0, 0, Graphics.TOP | Graphics.LEFT);
         }
         break;
      case 3:
         screen.paint();
         break;
      case 4:
         this.onDraw();
      }

   }

   /**
    * Showing the current form again does nothing, not even a label refresh; null clears the form,
    * and a real form moves phase 3 to 2 so onPaint draws it.
    */
   public void showForm(Form form) {
      if (this.currentForm != form) {
         this.currentForm = null;
         if (form != null) {
            this.currentForm = form;
            if (phase == 3) {
               phase = 2;
            }

            this.currentForm.updateLabels();
         }

      }
   }

   /**
    * Menu panel at x 15, y 120, width screenWidth - 50 (190 on a 240-pixel screen); setting
    * fixedHeight keeps drawForm from laying it out again.
    */
   public static Form createMenuForm() {
      int height = Dialog.availableHeight(120, 40);
      Form panel = new Form(screenWidth - 50, height);
      panel.x = 15;
      panel.y = 120;
      panel.fixedHeight = panel.height;
      panel.alignment = Graphics.TOP | Graphics.LEFT;
      panel.style = 32;
      panel.listener = instance;
      return panel;
   }

   public static Item createItem(int id, String[] labels) {
      Item item;
      (item = new Item(0, id)).defaultAlignment = 3;
      item.valign = 2;
      item.labels = labels;
      return item;
   }

   public static Item createTextItem(String text) {
      Item item;
      (item = new Item(0, text)).defaultAlignment = 3;
      item.valign = 2;
      return item;
   }

   public static Item createLinkItem(int id, Form content) {
      Item item;
      (item = new Item(3, id)).content = content;
      return item;
   }

   /**
    * x is the screen centre, and HCENTER alignment centres the form on it; the form is laid out
    * here, before it is returned.
    */
   protected final Form createMessageForm(String text, Item okItem, Item backItem) {
      int height = Dialog.availableHeight(30, 60);
      Form form = new Form(screenWidth - 50, height);
      form.style |= 16;
      form.x = screenWidth >> 1;
      form.y = 30;
      form.alignment = Graphics.HCENTER | Graphics.TOP;
      form.appendText(text);
      form.okItem = okItem;
      form.backItem = backItem;
      form.layout();
      form.listener = this;
      return form;
   }

   protected final Form createConfirmForm(Item command, Form target, String text) {
      Item back = null;
      if (target != null) {
         // Confirm forms link back with id 10, while createLinkForm uses id 5.
         back = createLinkItem(10, target);
      }

      return this.createMessageForm(text, command, back);
   }

   protected final Form createLinkForm(Item command, Form target, String text) {
      Item back = null;
      if (target != null) {
         back = createLinkItem(5, target);
      }

      Form form = this.createMessageForm(text, command, back);
      form.style |= 65536;
      return form;
   }

   public static final int getImageWidth(int index) {
      return images[index].image.getWidth();
   }

   public static final int getImageHeight(int index) {
      return images[index].image.getHeight();
   }

   /**
    * Text panel 10 pixels from the left edge at y 45 and 20 pixels narrower than the screen; no
    * listener is set.
    */
   protected static Form createTextForm() {
      int height = Dialog.availableHeight(45, 40);
      Form panel;
      (panel = new Form(screenWidth - 20, height)).style = 264;
      panel.alignment = Graphics.TOP | Graphics.LEFT;
      panel.x = 10;
      panel.y = 45;
      return panel;
   }

   protected static void addText(Form panel, String text) {
      panel.appendText(text);
   }

   /**
    * Lists each kept language as its /lp__ flag image, or as its code text when the image is
    * missing; the item tag holds the language index, and x is screenWidth / 8, which is 30 on a
    * 240-pixel screen.
    */
   protected Form createLanguagePanel() {
      int height = Dialog.availableHeight(120, 40);
      Form panel = new Form(screenWidth - 50, height);
      panel.style |= 2592;
      panel.alignment = Graphics.TOP | Graphics.LEFT;
      panel.x = screenWidth / 8;
      panel.y = 120;
      int maxHeight = 0;

      for(int i = 0; i < languageCount; ++i) {
         String path = "/lp__".concat(languageCodes[i]);
         GameImage flag;
         Item entry;
         if ((flag = MenuUtils.loadImage(path)) != null) {
            maxHeight = Math.max(maxHeight, flag.image.getHeight());
            entry = panel.add(new Item(0, flag));
         } else {
            entry = panel.add(new Item(0, languageCodes[i]));
         }

         entry.tag = (byte)i;
      }

      panel.okItem = new Item(4, MenuUtils.loadImage("/lpok"));
      panel.listener = this;
      panel.layout();
      panel.titleId = -1;
      return panel;
   }

   protected void drawForm(Form form) {
      if (form != null) {
         // A negative fixedHeight means the form has not been laid out for drawing yet; resetForm
         // fixes its height and lays it out once.
         if (form.fixedHeight < 0) {
            resetForm(form);
         }

         this.onFormShown(form);
         GraphicsContext context;
         (context = MenuUtils.getGraphics()).setClip(0, 0, screenWidth, screenHeight);
         form.paint(context);
         context.translate(-context.graphics.getTranslateX(), -context.graphics.getTranslateY());
      }

   }

   protected static void resetForm(Form form) {
      form.fixedHeight = form.height;
      form.layout();
   }

   protected void onFormShown(Form form) {
   }

   public void onInputChanged(boolean down, boolean up, boolean left, boolean right) {
   }

   /**
    * Serializes through onSaveState into a 1024-byte buffer and stores only the bytes up to the
    * stream offset as record 0.
    */
   public final void saveRecord(int slot) {
      ByteStream stream;
      byte[] buffer = new byte[1024];
      (stream = new ByteStream()).setBuffer(buffer, 0, buffer.length);
      this.onSaveState(0, stream);
      MenuUtils.writeRecord(0, buffer, stream.getOffset());
   }

   protected void onLoadState(int slot, ByteStream stream) {
   }

   protected void onSaveState(int slot, ByteStream stream) {
   }

   protected final void loadMessages() {
      // Without a language list the plain /l18n file is used; otherwise the file for languageIndex
      // is used.
      String path = "/l18n";
      if (languageCodes != null) {
         path = path.concat("__").concat(languageCodes[languageIndex]);
      }

      SafeDataReader reader;
      int imageCount;
      (reader = MenuUtils.openResourceStream(path)).readShort();
      imageCount = reader.readUnsignedShort();
      // The cache is sized by the first file loaded, and later loads reuse it after clearing every
      // slot.
      if (imageCache == null) {
         imageCache = new GameImage[imageCount];
         imageCacheVariantCounts = new byte[imageCount];
      }

      for(int i = 0; i < imageCount; ++i) {
         imageCache[i] = null;
         imageCacheVariantCounts[i] = 0;
      }

      Dialog.readImageEntries(reader, imageCache, imageCacheVariantCounts, imageCount);
      reader.readShort();
      messages = mergeMessages(messages, reader);
      // Message 50 is built by joining messages 47 and 48 with " / ".
      messages[50] = messages[47] + " / " + messages[48];
      messages[51] = "//";
      messages[52] = "////";
      messages[53] = "//////";
      reader.readShort();
      this.onMessagesLoaded(reader);
      reader.close();
      Form form;
      // Labels are refreshed so a language change shows on the visible form at once.
      if ((form = this.currentForm) != null) {
         form.updateLabels();
      }

   }

   protected void onMessagesLoaded(SafeDataReader reader) {
   }

   /**
    * The first load adopts the array; later loads copy into it in place, so the existing array
    * must be at least as long as the new one.
    */
   public static String[] mergeMessages(String[] current, SafeDataReader reader) {
      String[] loaded = Dialog.readStringArray(reader);
      if (current == null) {
         current = loaded;
      } else {
         "illegal messages: old=".concat(String.valueOf(current.length)).concat(" new=").concat(String.valueOf(loaded.length));

         for(int i = 0; i < loaded.length; ++i) {
            current[i] = loaded[i];
         }
      }

      return current;
   }

   protected void onKeyPressed(Form form, int key) {
      if (form != null) {
         form.handleKey(key);
      }
   }

   protected static void drawFrame() {
      int previousPhase = phase;
      // While pauseApp runs, onPaint goes to onDraw; the previous phase is then restored.
      phase = 4;
      // pauseApp is expected to paint synchronously here, so the frame is drawn before phase is
      // restored.
      MenuUtils.pauseApp();
      phase = previousPhase;
   }

   protected void onDraw() {
   }

   /**
    * Receives the packed value and digit count from hidden digit entry; the base version does
    * nothing.
    */
   protected boolean onCommand(int value, int digits) {
      return true;
   }

   protected Form createStartForm() {
      Form initialForm = this.mainForm;
      // The current volume is copied to lastVolume before setSetting mutes sound.
      lastVolume = settings[1];
      setSetting(1, 0);
      Item command;
      (command = createLinkItem(9, initialForm)).tag = 1;
      Form menu;
      (menu = this.createConfirmForm(command, initialForm, messages[33])).style |= 4096;
      return menu;
   }

   protected abstract Form createInitialForm();

   protected abstract void onItemAction(Item item, Form form);

   protected void onFormItem(Form form, Item item, int alignment) {
   }

   /**
    * Stops sound before handing the URL to the platform; redrawPending then restarts menu sound on
    * the next stage-2 step, and the main form is shown.
    */
   protected final void openUrl(String url) {
      SoundPlayer2.stop();
      MenuUtils.platformRequest(url);
      this.redrawPending = true;
      this.showForm(this.mainForm);
   }

   // "jad:name" reads the url from an application property; "jad:name|base" appends that value to base
   private static String resolveUrl(String url) {
      if (!url.startsWith("jad:")) {
         return url;
      } else {
         url = url.substring("jad:".length());
         int separator;
         String property;
         // For "jad:Key|B" it returns B + "&url=" + the encoded value of property Key, or the bare
         // value if that exceeds 128 characters, or null if Key is unset; without "|", or with a
         // blank B, it returns the property value itself.
         return (separator = url.lastIndexOf(124)) != -1 && url.substring(separator + 1).trim().length() != 0 ? ((property = MenuUtils.getAppProperty(url.substring(0, separator))) == null ? null : ((url = url.substring(separator + 1).concat("&url=").concat(urlEncode(property))).length() > 128 ? property : url)) : MenuUtils.getAppProperty(separator == -1 ? url : url.substring(0, separator));
      }
   }

   /**
    * Spaces become "+", letters, digits, "-", "_" and "." stay as they are, and every other
    * character becomes "%" and its code in base 16, so "/" (47) gives % followed by the base-16
    * digits of 47.
    */
   private static String urlEncode(String text) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < text.length(); ++i) {
         char c;
         if ((c = text.charAt(i)) == ' ') {
            buffer.append("+");
         } else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
            buffer.append(c);
         } else if (c != '-' && c != '_' && c != '.') {
            buffer.append("%");
            buffer.append(Dialog.toRadixString(c, 16));
         } else {
            buffer.append(c);
         }
      }

      return buffer.toString();
   }

   /**
    * Volume 0 stops sound; a non-zero volume is applied, and rising from 0 with no game screen
    * starts sound 0. Flag 2 acts only while the volume is above 0: leaving 1 for 0 or 2 restarts
    * sound when there is no screen, and entering 1 from 0 or 2 stops it.
    */
   public static void setSetting(int flag, int value) {
      byte previous = settings[flag];
      settings[flag] = (byte)value;
      // flag 1 is the sound volume, flag 2 changes playback while sound is on
      if (flag == 1) {
         if (value == 0) {
            SoundPlayer2.stop();
         } else {
            SoundPlayer2.setVolume(value);
            if (screen == null && previous == 0) {
               SoundPlayer2.play(0);
            }
         }
      }

      if (flag == 2 && settings[1] > 0) {
         if (previous == 1 && (value == 0 || value == 2) && screen == null) {
            SoundPlayer2.play(0);
         }

         if (value == 1 && (previous == 0 || previous == 2)) {
            SoundPlayer2.stop();
         }
      }

   }

   public static final byte getSetting(int flag) {
      return settings[flag];
   }
}
