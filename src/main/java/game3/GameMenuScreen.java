/*
 * Runs the menu side of the game on top of FlowController, from the splash and loading bar to the
 * point where a level starts and back again once it ends. Items are built once in
 * createInitialForm and then matched by identity in onItemAction, which either shows a form or
 * turns the item into a later branch's item and lets it fall through. Every form change goes
 * through showForm, which can start a slide-out; drawForm steps the animation each frame and calls
 * startPendingTransition when it ends. The three profile slots, names and high scores are shared
 * static state, saved by onSaveState and read back by onLoadState in the same field order.
 * onGameFinished uses the finished level to unlock the next one or add to the slot total and the
 * high-score table.
 */
package game3;

import javax.microedition.lcdui.Graphics;

/**
 * Menu flow for the game: main, pause, options, help, profile, level and result forms, plus the
 * splash and form transitions. Three profile slots live in slotData and are saved with the high
 * scores as record 0. Outside the score bytes, byte 0 holds the avatar, byte 2 the highest
 * unlocked level index, byte 3 the control setting (0 to 1), byte 4 the difficulty (0 to 2) and
 * byte 5 the pieceSpriteIds pair.
 */
public final class GameMenuScreen extends FlowController {
    private Item playItem;
    private Item exitItem;
    private Item helpItem;
    private Item aboutItem;
    private Item highScoresItem;
    private Item confirmQuitGameItem;
    private Item quitGameItem;
    private Item backToMainItem;
    private Item backToPauseItem;
    private Item mainMenuItem;
    private Item backToModesItem;
    private Form helpForm;
    private Form helpTopicsForm;
    private Item helpControlsItem;
    private Item helpTipsItem;
    private Item helpRulesItem;
    private Item profilesItem;
    private Form profileForm;
    private Form profileOptionsForm;
    private Item deleteProfileItem;
    private Item renameItem;
    private Item selectProfileItem;
    private Item confirmDeleteItem;
    private Item profileSettingsItem;
    private Form settingsForm;
    private Item avatarItem;
    private Item nameItem;
    private Item difficultyItem;
    private Item controlItem;
    private static String[] avatarNames;
    private static String[] controlNames;
    private Item settingsBackItem;
    private Item quickStartItem;
    private Item levelListStartItem;
    private Item startItem;
    private Item groupStartItem;
    private Item levelSelectItem;
    private Item singleGameItem;
    private Item groupItem;
    private Item versusItem;
    private Item presetItem;
    private Item versusAltItem;
    private Item singleGameAltItem;
    private Item presetAltItem;
    private Item modeSelectItem;
    /**
     * Stays -1 until a won game outside the level sets and groups stores the slot's new total
     * here. A positive value makes the high-score form offer submitScoreItem and print the value
     * below the list.
     */
    private static int pendingScore = -1;
    private Form highScoreForm;
    private Item restartItem;
    private Item resumeItem;
    private Item pauseBackItem;
    private Item confirmRestartItem;
    private Item confirmExitItem;
    private Item optionsItem;
    private Form optionsForm;
    private Form gameOptionsForm;
    private Item optionsBackItem;
    private Item soundItem;
    private Item languageItem;
    /**
     * Text ids handed to difficultyItem, one per difficulty value 0 to 2 stored in byte 4 of a
     * slot.
     */
    private static int[] difficultyTextIds = {58, 59, 60};
    private Item moreGamesItem;
    private Item partnerItem;
    private Form linkForm;
    private Item partnerOpenItem;
    private Form resultForm;
    private Item resultOkItem;
    private Item resultBackItem;
    private Form bonusForm;
    private Form spareTextForm;
    private Item submitScoreItem;
    private Item demoLinkItem;
    /**
     * Set from an option entry of type 1 while onLoadResources reads the resource stream.
     */
    public static byte musicFlag;
    /**
     * Set by the sound and language handlers. optionsBackItem saves record 0 only when it is true,
     * and opening the options resets it.
     */
    private boolean settingsChanged;
    /**
     * Twelve text tables rebuilt in onMessagesLoaded. Table 0 holds menu labels, table 1 result
     * headers, tables 2 and 3 level names, tables 10 and 11 help and about pages.
     */
    private static String[][] texts;
    /**
     * Tag of the entry picked on modeForm. It selects the game-type title, the level group row and
     * the preset index, and offsets the level chosen by the single and versus items.
     */
    private int selectedMode;
    /**
     * Level id copied into GameScreen.level just before startLevel. The list forms set it from the
     * picked item's tag.
     */
    private int selectedLevel;
    /**
     * Advanced once per drawForm call. It is the clock for the slide timing and for the blink in
     * onFormItem.
     */
    private static int frameCounter;
    private String linkUrl;
    private Form placeholderForm = new Form(0, 0);
    private Form quickLevelForm;
    private Form levelListForm;
    private Form modeForm;
    private Form groupForm;
    private Form gameTypeForm;
    private Form levelSetForm;
    private Item lockedSecondSetItem;
    private Item lockedThirdSetItem;
    /**
     * Slot opened from the profile form. The rename, settings, avatar and delete handlers all
     * write to this slot, and currentSlot only follows it when selectProfileItem is used.
     */
    private int editedSlot;
    /**
     * Slot whose progress, avatar, control and difficulty the game reads. The getters treat any
     * value outside 0 to 2 as no slot.
     */
    public static int currentSlot;
    /**
     * Display names of the three slots. Blank entries are filled with locale defaults in onEnter,
     * and onSaveState substitutes a generated name for any still null.
     */
    private static String[] slotNames = new String[3];
    // Ten bytes per slot; bytes 6 to 8 hold the score, byte 9 marks the name.
    public static byte[] slotData = null;
    private Form nameEntryForm;
    /**
     * True while the three inline buttons are open under the focused row of profileForm.
     * onKeyPressed routes keys to them and drawForm paints them.
     */
    private static boolean slotMenuOpen = false;
    /**
     * Button focused in the inline profile menu: 0 selects the slot, 1 opens its settings, 2
     * deletes it. It is kept between 0 and 2.
     */
    private static int slotMenuChoice = 0;
    /**
     * Image indexes for the icon on each score row of paintResults, one per resultPoints entry.
     */
    private static int[] resultIcons = {21, 22, 23, 24, 25};
    /**
     * Icon per help line for showIconPage: a value above -1 is an image index shown before the
     * line, -1 adds no icon and no break.
     */
    private static int[] helpIconsAll = {-1, 21, -1, 24, -1, 25, -1, 22, -1, 23, -1};
    private static int[] helpIcons1 = {21, 24};
    private static int[] helpIcons2 = {21, 24};
    private static int[] helpIcons3 = {21, -1, 24};
    /**
     * Height of image 18, the bar drawn along the bottom of the screen. Backgrounds are centred in
     * the space above it and the arrows of onInputChanged are drawn inside it.
     */
    public static int bottomMargin;
    /**
     * Fill colour used when image 5 is missing. randomizeTheme sets it together with image 5.
     */
    public static int backgroundColor = 4178;
    /**
     * Three lists of level ids read in onLoadResources. buildGroupRow shows one list per mode, and
     * isGroupLevel checks membership in any of them.
     */
    private static int[][] levelGroups;
    /**
     * Level ids of the first set. Slot byte 2 counts through all three sets in order, so index 0
     * of the second set follows the last index of this one.
     */
    private static int[] levelSet1;
    private static int[] levelSet2;
    private static int[] levelSet3;
    /**
     * Level ids for the preset items: selectedMode picks the entry and presetAltItem adds 3.
     */
    private static int[] presetLevels;
    /**
     * Three lists of values read as shorts in onLoadResources.
     */
    public static int[][] scoreTable;
    /**
     * Seed values for the high-score table; initHighScores copies the first nine.
     */
    private static int[] defaultScores;
    private String[] highScoreNames;
    private int[] highScores;
    /**
     * Sprite ids returned by getPieceSpriteId when no slot is active or no pairs are loaded; the
     * head id answers which 0 and the tail id any other value.
     */
    private static int fallbackTailSpriteId;
    private static int fallbackHeadSpriteId;
    private static int[] pieceSpriteIds;
    private static int[] avatarIds;
    /**
     * One sprite per avatar index, each created the first time a profile or settings screen needs
     * it and disposed by releaseAvatars.
     */
    private static Sprite[] avatarSprites;
    /**
     * Splash step for pump and onReady: 0 before the first image, 1 while it is shown, 2 while the
     * splash image and loading bar are shown.
     */
    private int splashStage;
    /**
     * Time in milliseconds, cut to int, at which the current splash step began; pump waits 2500 ms
     * from it.
     */
    private int stageStartTime;
    private GameImage splashImage;
    /**
     * Colour of each of the four rows of the filled part of the loading bar; BAR_EMPTY_COLORS
     * colours the rest of each row.
     */
    private static final int[] BAR_FILL_COLORS = {12565441, 12565441, 12565441, 12565441};
    private static final int[] BAR_EMPTY_COLORS = {0, 0, 0, 0};
    /**
     * Whether onFormShown draws the header for a framed form. showForm sets it from the header
     * rule it applies to the form being shown.
     */
    private boolean drawHeader;
    /**
     * Animation flags. sliding moves the form offset and title; slidingOut marks that the current
     * form is leaving and the pending one still waits; headerClosing and headerOpening move the
     * header and logo.
     */
    private boolean sliding = false;
    private boolean slidingOut = false;
    private boolean headerClosing = false;
    private boolean headerOpening = false;
    /**
     * Frame count, taken from frameCounter, at which the current animation step began; animLength
     * is how many frames it lasts.
     */
    private int animStart;
    private int animLength;
    /**
     * Form queued by showForm together with its precomputed height, item count and header flag.
     * startPendingTransition reads these after any slide-out has finished.
     */
    private Form pendingForm;
    private int pendingHeight;
    private int pendingCount;
    private boolean pendingHasHeader = false;
    /**
     * Height of the dark backdrop under the header, limited again in paintHeader to the space
     * above the bottom bar.
     */
    private int panelHeight;
    /**
     * Frames for a slide of an unframed form: its item count, or 10 when it has no items.
     */
    private int panelSteps;
    /**
     * Whether the last shown form had a header. A slide-out only runs when both this and the new
     * form's header flag are true; onGameFinished clears it so its form appears without one.
     */
    private boolean headerShown = false;
    /**
     * Horizontal position of the form title, moved by titleStep toward titleTargetX and never left
     * below 10 while sliding.
     */
    private int titleX = 10;
    /**
     * Vertical centre of the header image. -1 means not placed yet, and paintHeader then sets it
     * to 120 minus the image height.
     */
    private int headerY = -1;
    private int titleTargetX;
    private int headerTargetY;
    private int titleStep;
    private int headerStep;
    /**
     * Vertical offset of the logo image 2 drawn in onFormShown. Header animations move it with
     * headerStep, and the end of an opening resets it to 0.
     */
    private int logoOffset = -120;
    private static final int[] NO_SPRITES = new int[0];

    /**
     * Prepares the shared slot state each time the menu is entered, then hands GameScreen an empty
     * sprite reference list and loads the sprites already referenced.
     */
    protected final void onEnter() {
        // Null only when no record 0 has been read; onLoadState otherwise allocates the array from
        // the stored length.
        if (slotData == null) {
            slotData = new byte[30];
            for (int i = 0; i < 3; ++i) {
                resetSlot(i);
            }
        }

        if (highScoreNames == null || highScores == null) {
            initHighScores();
        }

        // A language code of "us" takes Labels.usNames, any other code takes Labels.defaultNames.
        // Only blank names are replaced, so names read from record 0 survive.
        String lang = FlowController.languageCodes[FlowController.languageIndex].toLowerCase();
        for (int i = 0; i < 3; ++i) {
            String slotText;
            if ((slotText = slotNames[i]) == null || slotText.length() == 0) {
                if (lang.equals("us")) {
                    slotNames[i] = Labels.usNames[i];
                } else {
                    slotNames[i] = Labels.defaultNames[i];
                }
            }
            // Byte 9 of every slot receives the current editedSlot value, the same byte that the
            // name handlers and resetSlot write.
            slotData[i * 10 + 9] = (byte) editedSlot;
        }

        GameScreen.addSpriteRefs(NO_SPRITES, true);
        GameScreen.loadReferencedSprites();
    }

    protected final boolean onCommand(int value, int digits) {
        // State 3 forwards the value to the running game screen. In state 2 only a value of 2
        // digits is acted on. The command is always reported as handled.
        if (stage == 3) {
            if (FlowController.screen != null) {
                FlowController.screen.onKey(value);
            }
        } else if (stage == 2) {
            if (digits == 2) {
                switch (value) {
                    // unlocks every level of the current slot
                    case 121:
                        // Byte 2 holds the highest unlocked index counted across all three sets,
                        // so count minus one opens everything. With sets of 9, 9 and 9 it stores
                        // 26, which buildLevelSetMenu and buildLevelList then treat as all open.
                        slotData[currentSlot * 10 + 2] = (byte) (countLevels() - 1);
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Returns the base class panel unchanged.
     */
    protected final Form createLanguagePanel() {
        return super.createLanguagePanel();
    }

    /**
     * Handles every item activated on every form. Each branch either shows a form and returns, or
     * replaces item with another item and lets the later branches act on it. So the order of the
     * branches matters: the name-entry confirm becomes profileSettingsItem, settingsBackItem and
     * confirmDeleteItem become profilesItem, and list picks become their form's start item. Only
     * the items checked at the bottom reach startLevel.
     */
    public final void onItemAction(Item item, Form form) {
        if (item == null) {
            return;
        }
        // While any slide or header animation runs the action is dropped, so pendingForm and the
        // animation fields are not replaced halfway through a transition.
        if (!sliding && !headerOpening && !headerClosing) {
            // A form whose style has bit 0x800 is handled as a language list: the item tag becomes
            // languageIndex. All three slot names go back to the locale defaults and the high
            // scores to their seed values, and record 0 is saved before the start form is shown.
            if ((form.style & 0x800) != 0) {
                FlowController.languageIndex = item.tag;
                loadFontData();
                String lang = FlowController.languageCodes[FlowController.languageIndex].toLowerCase();
                for (int i = 0; i < 3; ++i) {
                    if (lang.equals("us")) {
                        slotNames[i] = Labels.usNames[i];
                    } else {
                        slotNames[i] = Labels.defaultNames[i];
                    }
                    slotData[i * 10 + 9] = (byte) editedSlot;
                }
                loadMessages();
                initHighScores();
                saveRecord(0);
                showForm(createStartForm());
                return;
            }
            // For a form with style bit 0x1000, a positive tag turns setting 1 on at lastVolume,
            // or at 1 when lastVolume is 0 or less. A tag of 0 or less changes nothing.
            if ((form.style & 0x1000) != 0) {
                if (item.tag > 0) {
                    if (FlowController.lastVolume > 0) {
                        FlowController.setSetting(1, FlowController.lastVolume);
                        return;
                    }
                    FlowController.setSetting(1, 1);
                }
                return;
            }
            // Both link items store the address in linkUrl and build a link form. Its ok item
            // later opens that address through the linkForm branch below.
            if (item == moreGamesItem) {
                linkUrl = FlowController.portalUrl;
                linkForm = createLinkForm(startItem, mainForm, FlowController.messages[26]);
                showForm(linkForm);
                return;
            }
            if (item == partnerItem) {
                linkUrl = FlowController.brandUrl;
                linkForm = createLinkForm(partnerOpenItem, mainForm, FlowController.messages[81]);
                linkForm.titleId = 80;
                showForm(linkForm);
                return;
            }
            // When the timer has started, record 0 is saved first, and onSaveState clears
            // timerStarted. The stored start time and random values are copied into UrlSigner,
            // which builds the signed query from pendingScore and the language code.
            if (item == submitScoreItem) {
                if (FlowController.timerStarted) {
                    saveRecord(0);
                }
                int score = pendingScore;
                String lang = FlowController.languageCodes[FlowController.languageIndex];
                UrlSigner.appName = FlowController.communityUrl;
                UrlSigner.sessionId = FlowController.startTime;
                UrlSigner.requestNonce = FlowController.randomBase;
                UrlSigner.deviceCode = FlowController.randomSeed;
                linkUrl = UrlSigner.buildSignedQuery(score, lang);
                linkForm = createLinkForm(startItem, mainForm, FlowController.messages[46]);
                showForm(linkForm);
                return;
            }
            if (form == linkForm && item == linkForm.okItem) {
                openUrl(linkUrl);
                return;
            }
            // resumeItem and pauseBackItem skip the whole chain and reach returnToGame at the end.
            if (item != resumeItem && item != pauseBackItem) {
                if (item == aboutItem) {
                    // About from the pause form returns to the pause form, from anywhere else to
                    // the main menu. Table 11 also makes showTextPage add a second line.
                    showTextPage(form != pauseForm ? backToMainItem : backToPauseItem, 11, 0, 1, 3, FlowController.messages);
                    return;
                }
                // The help list is rebuilt on each visit so that its back item matches the form it
                // was opened from.
                if (item == helpItem) {
                    Item back = form != pauseForm ? backToMainItem : backToPauseItem;
                    helpForm.items.removeAllElements();
                    helpForm.add(helpControlsItem);
                    helpForm.add(helpRulesItem);
                    helpForm.add(helpTipsItem);
                    helpForm.backItem = back;
                    helpForm.layout();
                    showForm(helpForm);
                    return;
                }
                if (item == helpControlsItem) {
                    showTextPage(FlowController.createLinkItem(5, helpForm), 10, 3, 1, 65, FlowController.messages);
                    return;
                }
                if (item == helpRulesItem) {
                    // Rules build three topic entries and tips build four. The item count is what
                    // the topic branch below uses to tell them apart.
                    buildHelpTopics(false);
                    helpTopicsForm.titleId = 52;
                    helpTopicsForm.titleTable = texts[0];
                    showForm(helpTopicsForm);
                    return;
                }
                if (item == helpTipsItem) {
                    buildHelpTopics(true);
                    helpTopicsForm.titleId = 53;
                    helpTopicsForm.titleTable = texts[0];
                    showForm(helpTopicsForm);
                    return;
                }
                // With three topics the focus index picks a plain page: focus 0 shows texts[10][1]
                // under title 3. With four, focus 0 is the extra tips entry and shows eleven icon
                // lines from texts[10][5] with helpIconsAll; the others use the shorter icon
                // lists.
                if (form == helpTopicsForm && item != helpTopicsForm.backItem) {
                    Item back = FlowController.createLinkItem(5, helpTopicsForm);
                    if (form.items.size() == 3) {
                        switch (form.focusIndex) {
                            case 0:
                                showTextPage(back, 10, 1, 1, 3, texts[0]);
                                return;
                            case 1:
                                showTextPage(back, 10, 0, 1, 1, texts[0]);
                                return;
                            case 2:
                                showTextPage(back, 10, 2, 1, 2, texts[0]);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    switch (form.focusIndex) {
                        case 0:
                            showIconPage(back, 10, 5, 11, 4, texts[10], helpIconsAll);
                            return;
                        case 1:
                            showIconPage(back, 10, 22, 2, 3, texts[0], helpIcons1);
                            return;
                        case 2:
                            showIconPage(back, 10, 17, 2, 1, texts[0], helpIcons2);
                            return;
                        case 3:
                            showIconPage(back, 10, 19, 3, 2, texts[0], helpIcons3);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (item == exitItem) {
                    // Exit, restart and quit each go through a confirm form built around their
                    // confirm item, with the form to return to on cancel.
                    showForm(createConfirmForm(confirmExitItem, mainForm, FlowController.messages[30]));
                    return;
                }
                if (item == confirmExitItem) {
                    MenuUtils.shutdownApp();
                    return;
                }
                if (item == restartItem) {
                    showForm(createConfirmForm(confirmRestartItem, pauseForm, FlowController.messages[11]));
                    return;
                }
                if (item == confirmRestartItem) {
                    // Exit code 3 with exitSubScreen ends the running level; exitSubScreen then
                    // shows the main menu because the code is not 4.
                    GameScreen.exitCode = 3;
                    exitSubScreen();
                    return;
                }
                // The sound and language items are set from the current values before showing. The
                // form with the language item is used only while no game screen exists, and
                // gameOptionsForm otherwise.
                if (item == optionsItem) {
                    if (languageItem != null) {
                        languageItem.index = (short) FlowController.languageIndex;
                    }
                    soundItem.index = (short) FlowController.getSetting(1);
                    settingsChanged = false;
                    if (FlowController.screen == null) {
                        showForm(optionsForm);
                        return;
                    }
                    showForm(gameOptionsForm);
                    return;
                }
                if (item == null) {
                    settingsChanged = true;
                    FlowController.setSetting(2, ((Item) null).index);
                    return;
                }
                // Sound and language changes apply at once and only mark settingsChanged; the save
                // happens on the back item.
                if (item == soundItem) {
                    settingsChanged = true;
                    FlowController.setSetting(1, soundItem.index);
                    return;
                }
                // A new language reloads fonts and messages at once. onMessagesLoaded then refills
                // the main menu in that language.
                if (item == languageItem) {
                    settingsChanged = true;
                    FlowController.languageIndex = (byte) languageItem.index;
                    loadFontData();
                    loadMessages();
                    return;
                }
                if (item == null) {
                    settingsChanged = true;
                    FlowController.setSetting(5, ((Item) null).index);
                    return;
                }
                if (item == null) {
                    settingsChanged = true;
                    FlowController.setSetting(6, ((Item) null).index);
                    return;
                }
                // Saves only when something changed, then returns to the main or pause form
                // depending on whether a game screen exists.
                if (item == optionsBackItem) {
                    if (settingsChanged) {
                        saveRecord(0);
                    }
                    if (languageItem != null) {
                        languageItem.spacing = 0;
                    }
                    if (FlowController.screen == null) {
                        showForm(mainForm);
                        return;
                    }
                    showForm(pauseForm);
                    return;
                }
                // With a bonus pending, the first press shows bonusForm with the saved items and
                // playerWon cleared, so paintResults draws the item view. bonusForm shares
                // resultOkItem, so the next press reaches onGameFinished.
                if (item == resultOkItem) {
                    if (MainMenu.bonusPending) {
                        MainMenu.bonusPending = false;
                        MainMenu.pendingItems = MainMenu.savedItems;
                        MainMenu.playerWon = false;
                        bonusForm.layout();
                        showForm(bonusForm);
                        return;
                    }
                    onGameFinished();
                    return;
                }
                if (item == resultBackItem) {
                    returnToGame();
                    return;
                }
                if (item == highScoresItem) {
                    // The submit item is offered only after a won game has set a positive
                    // pendingScore.
                    highScoreForm.okItem = pendingScore > 0 ? submitScoreItem : null;
                    highScoreForm.items.removeAllElements();
                    // Names are joined into one text, with "|" before every entry but the first,
                    // giving "1. A|2. B|3. C". paintHighScores draws the scores beside these
                    // lines.
                    String list = new String();
                    for (int i = 0; i < highScoreNames.length; ++i) {
                        String prefix = new StringBuffer().append(list)
                                .append(i > 0 ? new StringBuffer().append("|").append(i + 1).append(". ").toString()
                                : new StringBuffer().append("").append(i + 1).append(". ").toString()).toString();
                        list = new StringBuffer().append(prefix).append(highScoreNames[i]).toString();
                    }
                    FlowController.addText(highScoreForm, list);
                    highScoreForm.layout();
                    showForm(highScoreForm);
                    return;
                }
                // Confirming a name stores the NameEntry result for editedSlot and saves. It then
                // continues as profileSettingsItem, so the settings form opens rather than the
                // slot being selected.
                if (form == nameEntryForm && item == nameEntryForm.okItem) {
                    slotNames[editedSlot] = NameEntry.result;
                    slotData[editedSlot * 10 + 9] = (byte) editedSlot;
                    refreshSlotItems();
                    saveRecord(0);
                    item = profileSettingsItem;
                }
                // Difficulty cycles 0, 1, 2, 0. The control setting below cycles 0, 1, 0. Neither
                // branch returns, and both end at the return before the start items.
                if (item == difficultyItem) {
                    slotData[editedSlot * 10 + 4]++;
                    if (slotData[editedSlot * 10 + 4] > 2) {
                        slotData[editedSlot * 10 + 4] = 0;
                    }
                }
                if (item == controlItem) {
                    slotData[editedSlot * 10 + 3]++;
                    if (slotData[editedSlot * 10 + 3] > 1) {
                        slotData[editedSlot * 10 + 3] = 0;
                    }
                }
                // Only here does editedSlot become currentSlot. The theme is re-rolled and record
                // 0 saved before the main menu shows.
                if (item == selectProfileItem) {
                    currentSlot = editedSlot;
                    randomizeTheme();
                    saveRecord(0);
                    showForm(mainForm);
                    return;
                }
                if (item == nameItem) {
                    item = renameItem;
                }
                // Name entry sits one third down the screen, and the text a further third of
                // (height minus 120) below that: on a 320 high screen y is 106 and nameTop 106 +
                // 66 = 172. The prompt text is added only when the form is empty, which
                // onMessagesLoaded brings about after a language change.
                if (item == renameItem) {
                    nameEntryForm.y = FlowController.screenHeight / 3;
                    int nameTop = nameEntryForm.y + (FlowController.screenHeight - 120) / 3;
                    NameEntry.start(FlowController.messages[42], FlowController.screenWidth / 2, nameTop, slotNames[editedSlot]);
                    nameEntryForm.backItem = null;
                    nameEntryForm.okItem = selectProfileItem;
                    if (nameEntryForm.items.isEmpty()) {
                        nameEntryForm.appendText(FlowController.messages[43]);
                        nameEntryForm.layout();
                    }
                    showForm(nameEntryForm);
                    return;
                }
                // The settings items are rebuilt for editedSlot and set from its bytes. A negative
                // avatar byte is read as avatar 0, and its sprite is loaded so drawForm can show
                // it.
                if (item == profileSettingsItem) {
                    buildSlotSettings();
                    byte avatar;
                    if ((avatar = slotData[editedSlot * 10]) < 0) {
                        avatar = 0;
                    }
                    avatarItem.index = avatar;
                    controlItem.index = slotData[editedSlot * 10 + 3];
                    difficultyItem.index = slotData[editedSlot * 10 + 4];
                    if (settingsBackItem == null) {
                        settingsBackItem = new Item(0, 5);
                    }
                    settingsForm.backItem = settingsBackItem;
                    if (avatarSprites[avatar] == null) {
                        avatarSprites[avatar] = new Sprite(avatarIds[avatar]);
                    }
                    showForm(settingsForm);
                    return;
                }
                if (item == null) {
                    short slotValue = ((Item) null).index;
                    slotData[editedSlot * 10 + 1] = (byte) slotValue;
                }
                // The chosen avatar index is written to byte 0 and its sprite is created if this
                // is its first use.
                if (item == avatarItem) {
                    short avatar = avatarItem.index;
                    slotData[editedSlot * 10] = (byte) avatar;
                    if (avatarSprites[avatar] == null) {
                        avatarSprites[avatar] = new Sprite(avatarIds[avatar]);
                    }
                }
                // Leaving the settings saves, and re-rolls the theme only when the edited slot is
                // not the current one and byte 1 differs between them. It then continues as
                // profilesItem to show the list again.
                if (item == settingsBackItem) {
                    saveRecord(0);
                    if (editedSlot != currentSlot && slotData[currentSlot * 10 + 1] != slotData[editedSlot * 10 + 1]) {
                        randomizeTheme();
                    }
                    item = profilesItem;
                }
                if (item == deleteProfileItem) {
                    showForm(createConfirmForm(confirmDeleteItem, profileForm, FlowController.messages[79]));
                    return;
                }
                // Deleting resets every byte of the slot and restores the locale default name.
                // Byte 9 becomes -1, record 0 is saved and the theme re-rolled before the list is
                // shown.
                if (item == confirmDeleteItem) {
                    resetSlot(editedSlot);
                    String lang = FlowController.languageCodes[FlowController.languageIndex].toLowerCase();
                    String slotName = Labels.defaultNames[editedSlot];
                    if (lang.equals("us")) {
                        slotName = Labels.usNames[editedSlot];
                    }
                    slotNames[editedSlot] = slotName;
                    slotData[editedSlot * 10 + 9] = -1;
                    saveRecord(0);
                    randomizeTheme();
                    item = profilesItem;
                }
                // The list labels are refreshed, the inline menu is closed and the sprites of all
                // three avatars are loaded, because drawForm paints every row with its avatar.
                if (item == profilesItem) {
                    refreshSlotItems();
                    showForm(profileForm);
                    slotMenuOpen = false;
                    deleteProfileItem.labels = texts[0];
                    for (int i = 0; i < 3; ++i) {
                        byte avatar;
                        if ((avatar = slotData[i * 10]) < 0) {
                            avatar = 0;
                        }
                        if (avatarSprites[avatar] == null) {
                            avatarSprites[avatar] = new Sprite(avatarIds[avatar]);
                        }
                    }
                    return;
                }
                if (item == quitGameItem) {
                    showForm(createConfirmForm(confirmQuitGameItem, pauseForm, FlowController.messages[35]));
                    return;
                }
                if (item == confirmQuitGameItem) {
                    // The running screen gets one onTick before control goes back to the game.
                    FlowController.screen.onTick();
                    returnToGame();
                    return;
                }
                if (item == playItem) {
                    buildModeMenu();
                    showForm(modeForm);
                    return;
                }
                // On the mode list, tags 0 to 2 continue as modeForm.okItem, which is
                // modeSelectItem and leads to the game-type menu. Any tag of 3 or more continues
                // as levelSelectItem, and a tag of -1 is ignored.
                if (form == modeForm) {
                    if (item == modeForm.backItem) {
                        return;
                    }
                    selectedMode = item.tag;
                    if (selectedMode < 3) {
                        if (selectedMode == -1) {
                            return;
                        }
                        item = modeForm.okItem;
                    } else {
                        item = levelSelectItem;
                    }
                }
                // Single game uses the mode as the level id and the alternative adds 3, so mode 1
                // with singleGameAltItem plays level 4. The control setting fixes the sides before
                // the start.
                if (item == singleGameItem) {
                    item = startItem;
                    selectedLevel = selectedMode;
                    applyControlSides();
                }
                if (item == singleGameAltItem) {
                    applyControlSides();
                    item = startItem;
                    selectedLevel = 3 + selectedMode;
                }
                // Presets look up presetLevels with the mode index, plus 3 for the alternative:
                // mode 2 with presetAltItem reads presetLevels[5]. They then continue as
                // quickStartItem at the bottom check.
                if (item == presetItem || item == presetAltItem) {
                    int presetIndex = selectedMode;
                    if (item == presetAltItem) {
                        presetIndex += 3;
                    }
                    selectedLevel = presetLevels[presetIndex];
                    item = quickStartItem;
                }
                // Versus is refused in demo mode. Otherwise the sides are set to 1 and 2 when the
                // control byte is 0 and to 2 and 1 when it is not, and the level follows the same
                // rule as the single game.
                if (item == versusItem) {
                    if (FlowController.demoMode) {
                        showDemoMessage(mainMenuItem);
                        return;
                    }
                    item = startItem;
                    selectedLevel = selectedMode;
                    if (getCurrentControl() == 0) {
                        MainMenu.setSides(1, 2);
                    } else {
                        MainMenu.setSides(2, 1);
                    }
                }
                if (item == versusAltItem) {
                    if (FlowController.demoMode) {
                        showDemoMessage(mainMenuItem);
                        return;
                    }
                    if (getCurrentControl() == 0) {
                        MainMenu.setSides(1, 2);
                    } else {
                        MainMenu.setSides(2, 1);
                    }
                    item = startItem;
                    selectedLevel = 3 + selectedMode;
                }
                if (item == startItem) {
                    GameScreen.level = selectedLevel;
                    startLevel();
                    return;
                }
                if (item == groupItem) {
                    if (FlowController.demoMode) {
                        showDemoMessage(mainMenuItem);
                        return;
                    }
                    buildGroupRow(selectedMode);
                    showForm(groupForm);
                    return;
                }
                if (item == modeSelectItem) {
                    buildGameTypeMenu();
                    showForm(gameTypeForm);
                    return;
                }
                if (item == mainMenuItem) {
                    showForm(mainForm);
                    return;
                }
                // Returning to the modes shows the mode form without returning. None of the later
                // checks match, so it ends at the start-item check.
                if (item == backToModesItem) {
                    buildModeMenu();
                    showForm(modeForm);
                }
                if (item == levelSelectItem) {
                    if (FlowController.demoMode) {
                        showDemoMessage(backToModesItem);
                        return;
                    }
                    buildLevelSetMenu();
                    showForm(levelSetForm);
                    return;
                }
                if (item == lockedSecondSetItem) {
                    showTextPage(FlowController.createLinkItem(5, levelSetForm), 0, 42, 1, 0, null);
                    return;
                }
                if (item == lockedThirdSetItem) {
                    showTextPage(FlowController.createLinkItem(5, levelSetForm), 0, 41, 1, 0, null);
                    return;
                }
                // On the set form, the focus index (0 to 2) selects which list to build. Locked
                // entries were already handled above, and the back item returns to the modes.
                if (form == levelSetForm && item != levelSetForm.backItem) {
                    buildLevelList(form.focusIndex);
                    showForm(levelListForm);
                }
                // On the three level list forms the item tag is the level id. A tag of -1 is
                // ignored and the back item does nothing here. Any other pick continues as that
                // form's ok item, which the final check accepts as a start item.
                if (form == quickLevelForm) {
                    if (item == quickLevelForm.backItem) {
                        return;
                    }
                    selectedLevel = item.tag;
                    if (selectedLevel == -1) {
                        return;
                    }
                    item = quickLevelForm.okItem;
                }
                if (form == levelListForm) {
                    if (item == levelListForm.backItem) {
                        return;
                    }
                    selectedLevel = item.tag;
                    if (selectedLevel == -1) {
                        return;
                    }
                    item = levelListForm.okItem;
                }
                if (form == groupForm) {
                    if (item == groupForm.backItem) {
                        return;
                    }
                    selectedLevel = item.tag;
                    if (selectedLevel == -1) {
                        return;
                    }
                    item = groupForm.okItem;
                }
                // Only the three start items pass this check. Every other item has already been
                // handled above, or ends here with no action.
                if (item != quickStartItem && item != levelListStartItem && item != groupStartItem) {
                    return;
                }
                GameScreen.level = selectedLevel;
                startLevel();
                return;
            }
            returnToGame();
            return;
        }
    }

    /**
     * Called with the result of a game screen. Code 10 shows the pause form, 90 the result form,
     * and 95 finishes the game at once; any other code only sets stage 2.
     */
    public final void onScreenResult() {
        stage = 2;
        if (GameScreen.resultCode == 10) {
            showForm(pauseForm);
            return;
        }
        if (GameScreen.resultCode == 90) {
            resultForm.layout();
            showForm(resultForm);
            return;
        }
        if (GameScreen.resultCode == 95) {
            onGameFinished();
        }
    }

    /**
     * Total of the three level sets, which is the upper bound of the unlocked index kept in slot
     * byte 2.
     */
    private static int countLevels() {
        return levelSet1.length + levelSet2.length + levelSet3.length;
    }

    /**
     * Places the player on side 1 and the computer on side 3 for control 0, and the reverse for
     * any other control value.
     */
    private static void applyControlSides() {
        if (getCurrentControl() == 0) {
            MainMenu.setSides(1, 3);
            return;
        }
        MainMenu.setSides(3, 1);
    }

    /**
     * Returns -1 before avatars are loaded and 0 when fewer than two exist. For a valid excluded
     * index the range passed to Dialog.randomInt shrinks by one and picks at or above it move up
     * one, so with excluded 2 a pick of 2 returns 3.
     */
    public static int randomAvatarIndex(int excluded) {
        if (avatarIds == null) {
            return -1;
        }
        if (avatarIds.length < 2) {
            return 0;
        }
        int pick = Dialog.randomInt(0, (excluded >= 0 && excluded < avatarIds.length ? avatarIds.length - 1 : avatarIds.length) - 1);
        // the excluded index is skipped by shifting the picks above it
        if (excluded >= 0 && pick >= excluded) {
            return pick + 1;
        }
        return pick;
    }

    /**
     * Returns -1 for any index outside the loaded avatar ids.
     */
    public static int getAvatarId(int index) {
        if (index >= 0 && index <= avatarIds.length - 1) {
            return avatarIds[index];
        }
        return -1;
    }

    /**
     * Clears avatar, progress, settings, piece pair and score bytes to 0 and sets byte 9 to -1.
     */
    private static void resetSlot(int slot) {
        slotData[slot * 10] = 0;
        slotData[slot * 10 + 1] = 0;
        slotData[slot * 10 + 2] = 0;
        slotData[slot * 10 + 3] = 0;
        slotData[slot * 10 + 4] = 0;
        slotData[slot * 10 + 5] = 0;
        slotData[slot * 10 + 6] = 0;
        slotData[slot * 10 + 7] = 0;
        slotData[slot * 10 + 8] = 0;
        slotData[slot * 10 + 9] = -1;
    }

    /**
     * Replaces the whole table with the first nine seed scores and the default names texts[0][78]
     * to texts[0][86]. It needs both the resources and the text tables loaded.
     */
    private void initHighScores() {
        highScoreNames = new String[9];
        highScores = new int[9];
        for (int i = 0; i < 9; ++i) {
            highScores[i] = defaultScores[i];
            highScoreNames[i] = texts[0][i + 78];
        }
    }

    public static String getCurrentSlotName() {
        if (currentSlot >= 0 && currentSlot < 3) {
            return slotNames[currentSlot];
        }
        return null;
    }

    /**
     * The score is stored big-endian in three bytes, each masked back to unsigned: bytes 1, 2, 3
     * give 65536 + 512 + 3 = 66051. The largest value it can return is 16777215.
     */
    private static int getSlotScore(int slot) {
        byte high = slotData[slot * 10 + 6];
        byte middle = slotData[slot * 10 + 7];
        int low = slotData[slot * 10 + 8];
        return (high & 0xff) << 16 | (middle & 0xff) << 8 | low & 0xff;
    }

    /**
     * Falls back to the fixed head or tail id when no valid slot is active, slot data or piece
     * pairs are missing, or the pair list is empty; which 0 means head, any other value tail.
     */
    public static int getPieceSpriteId(int which) {
        if (currentSlot >= 0 && currentSlot < 3) {
            if (slotData != null && pieceSpriteIds != null) {
                if (pieceSpriteIds.length < 1) {
                    if (which == 0) {
                        return fallbackHeadSpriteId;
                    }
                    return fallbackTailSpriteId;
                }
                byte index = slotData[currentSlot * 10 + 5];
                // pieceSpriteIds holds pairs. Byte 5 of the slot picks the pair and which picks its
                // member, 0 or 1. Index 3 with which 1 reads element 7.
                return pieceSpriteIds[(index << 1) + which];
            }
            if (which == 0) {
                return fallbackHeadSpriteId;
            }
            return fallbackTailSpriteId;
        }
        if (which == 0) {
            return fallbackHeadSpriteId;
        }
        return fallbackTailSpriteId;
    }

    /**
     * Returns -1 when no valid slot is active or slot data is missing, and otherwise byte 0, which
     * may itself be negative.
     */
    public static int getCurrentAvatar() {
        if (currentSlot >= 0 && currentSlot < 3) {
            if (slotData == null) {
                return -1;
            }
            return slotData[currentSlot * 10];
        }
        return -1;
    }

    /**
     * Difficulty and control both default to 0 when no valid slot is active or slot data is
     * missing.
     */
    public static int getCurrentDifficulty() {
        if (currentSlot >= 0 && currentSlot < 3) {
            if (slotData == null) {
                return 0;
            }
            return slotData[currentSlot * 10 + 4];
        }
        return 0;
    }

    private static int getCurrentControl() {
        if (currentSlot >= 0 && currentSlot < 3) {
            if (slotData == null) {
                return 0;
            }
            return slotData[currentSlot * 10 + 3];
        }
        return 0;
    }

    /**
     * True when GameScreen.level appears in any of the three groups. The loop checks every entry
     * without stopping early.
     */
    public static boolean isGroupLevel() {
        boolean found = false;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < levelGroups[i].length; ++j) {
                found |= GameScreen.level == levelGroups[i][j];
            }
        }
        return found;
    }

    /**
     * Maps GameScreen.level to its position across the three sets taken in order, or -1 if it is in
     * none of them. With nine levels in the first set, the third entry of the second set gives 2 +
     * 9 = 11. Within a set, the last matching entry wins.
     */
    public static int getLevelIndex() {
        int index = -1;
        for (int i = 0; i < levelSet1.length; ++i) {
            if (GameScreen.level == levelSet1[i]) {
                index = i;
            }
        }
        if (index >= 0) {
            return index;
        }
        for (int i = 0; i < levelSet2.length; ++i) {
            if (GameScreen.level == levelSet2[i]) {
                index = i + levelSet1.length;
            }
        }
        if (index > 0) {
            return index;
        }
        for (int i = 0; i < levelSet3.length; ++i) {
            if (GameScreen.level == levelSet3[i]) {
                index = i + levelSet1.length + levelSet2.length;
            }
        }
        return index;
    }

    /**
     * Image 5 is dropped first, then reloaded from resource palette 3, 1 or 2 depending on the
     * pick, and backgroundColor is set to match. If the resource holds no data, image 5 stays null
     * and onFormShown fills with the colour instead.
     */
    private static void randomizeTheme() {
        FlowController.images[5] = null;
        int pick;
        if ((pick = Dialog.randomInt(0, 2)) == 0) {
            loadImageResource(5, 3);
            backgroundColor = 7143465;
            return;
        }
        if (pick == 1) {
            loadImageResource(5, 1);
            backgroundColor = 4178;
            return;
        }
        loadImageResource(5, 2);
        backgroundColor = 1982234;
    }

    /**
     * Paints one item of a form. On language lists the focused entry is skipped while bit 2 of
     * frameCounter is clear, so it is hidden for frames 0 to 3 and shown for frames 4 to 7 of
     * every eight.
     */
    protected final void onFormItem(Form form, Item item, int alignment) {
        GraphicsContext g = MenuUtils.getGraphics();
        boolean focused = (form.style & 0x20) != 0 && form.focusedItem == item;
        if ((form.style & 0x800) != 0) {
            // the focused language entry blinks
            if (focused && (frameCounter & 4) == 0) {
                return;
            }
            item.paint(g, alignment);
            return;
        }
        item.offsetX = item.offsetX;
        item.paint(g, alignment);
        item.offsetX = item.offsetX;
    }

    /**
     * Draws scroll arrows in the bottom bar for each direction that has more content. Up uses
     * frame 0 of image 27 at the top of the bar and down uses frame 1 near the screen bottom. Left
     * and right use image 28, placed three half-widths left and two half-widths right of centre: a
     * 16 wide image on a 240 wide screen puts them at 96 and 136.
     */
    public final void onInputChanged(boolean down, boolean up, boolean left, boolean right) {
        if (!down && !up && !left && !right) {
            return;
        }
        int arrowWidth = FlowController.getImageWidth(27);
        int barHeight = bottomMargin;
        int barTop = FlowController.screenHeight - barHeight;
        if (up) {
            Dialog.drawSprite(FlowController.images[27], (FlowController.screenWidth >> 1) - (arrowWidth >> 1), barTop + 1, 1, 2, 0, 0);
        }
        if (down) {
            int arrowHeight = FlowController.getImageHeight(27);
            Dialog.drawSprite(FlowController.images[27], (FlowController.screenWidth >> 1) - (arrowWidth >> 1), FlowController.screenHeight - (arrowHeight >> 1) - 1, 1, 2, 0, 1);
        }
        if (left) {
            int halfWidth = FlowController.getImageWidth(28) >> 1;
            // The shift binds after the subtraction, so this is half of (bar height minus arrow
            // height), which centres the arrow in the bar.
            int offset = barHeight - FlowController.getImageHeight(28) >> 1;
            Dialog.drawSprite(FlowController.images[28], (FlowController.screenWidth >> 1) - halfWidth * 3, barTop + offset, 2, 1, 0, 0);
        }
        if (right) {
            int halfWidth = FlowController.getImageWidth(28) >> 1;
            int offset = barHeight - FlowController.getImageHeight(28) >> 1;
            Dialog.drawSprite(FlowController.images[28], (FlowController.screenWidth >> 1) + halfWidth * 2, barTop + offset, 2, 1, 0, 0);
        }
    }

    /**
     * Builds every item and form once. onItemAction compares items by identity, so it depends on
     * these fields. Several labels come from texts[0], so the message tables must already be
     * loaded. The returned form is the main menu, with exitItem as its back item.
     */
    protected final Form createInitialForm() {
        Form form = FlowController.createMenuForm();
        form.style |= 0x201;
        form.titleId = 56;
        form.titleTable = FlowController.messages;
        playItem = FlowController.createItem(37, FlowController.messages);
        highScoresItem = FlowController.createItem(29, FlowController.messages);
        optionsItem = FlowController.createItem(18, FlowController.messages);
        profilesItem = FlowController.createItem(40, FlowController.messages);
        helpItem = FlowController.createItem(2, FlowController.messages);
        aboutItem = FlowController.createItem(3, FlowController.messages);
        exitItem = FlowController.createItem(1, FlowController.messages);
        form.backItem = exitItem;
        partnerOpenItem = FlowController.createItem(28, FlowController.messages);
        // The submit item exists only when a community address is configured; without it
        // highScoreForm has no ok item to offer.
        if (FlowController.communityUrl != null) {
            submitScoreItem = FlowController.createItem(45, FlowController.messages);
        }
        fillMainMenu(form);
        // The four text ids list the sound setting values; soundItem.index is set from setting 1
        // when the options open.
        int[] soundValues;
        (soundValues = new int[4])[0] = 8;
        soundValues[1] = 51;
        soundValues[2] = 52;
        soundValues[3] = 53;
        soundItem = new Item(0, soundValues);
        soundItem.altTextIndex = 49;
        soundItem.alignment = 3;
        soundItem.valign = 2;
        // The language selector is built only when more than one language exists;
        // buildSettingsForm and the handlers check for null.
        if (FlowController.languageCount > 1) {
            int[] languageValues = new int[FlowController.languageCount];
            for (int i = 0; i < FlowController.languageCount; ++i) {
                languageValues[i] = 0;
            }
            languageItem = new Item(0, languageValues);
            languageItem.altTextIndex = 19;
            languageItem.alignment = 3;
            languageItem.valign = 2;
        }
        resumeItem = FlowController.createItem(14, FlowController.messages);
        pauseBackItem = FlowController.createItem(14, FlowController.messages);
        confirmQuitGameItem = new Item(0, 9);
        quitGameItem = FlowController.createItem(32, FlowController.messages);
        restartItem = FlowController.createItem(4, FlowController.messages);
        confirmRestartItem = new Item(0, 9);
        confirmExitItem = new Item(0, 9);
        backToMainItem = FlowController.createLinkItem(5, form);
        mainMenuItem = FlowController.createItem(5, FlowController.messages);
        backToModesItem = FlowController.createItem(5, FlowController.messages);
        // The pause form shares optionsItem and helpItem with the main menu. The help and about
        // handlers tell the two apart by the form the item was activated on.
        pauseForm = FlowController.createMenuForm();
        pauseForm.style |= 0x201;
        pauseForm.titleId = 36;
        pauseForm.titleTable = FlowController.messages;
        pauseForm.add(resumeItem);
        pauseForm.add(quitGameItem);
        pauseForm.add(optionsItem);
        pauseForm.add(helpItem);
        pauseForm.add(restartItem);
        pauseForm.backItem = pauseBackItem;
        pauseForm.layout();
        backToPauseItem = FlowController.createLinkItem(5, pauseForm);
        levelSelectItem = FlowController.createItem(27, FlowController.messages);
        singleGameItem = FlowController.createItem(67, FlowController.messages);
        groupItem = FlowController.createItem(68, FlowController.messages);
        versusItem = FlowController.createItem(69, FlowController.messages);
        presetItem = FlowController.createItem(72, FlowController.messages);
        versusAltItem = FlowController.createItem(70, FlowController.messages);
        singleGameAltItem = FlowController.createItem(71, FlowController.messages);
        presetAltItem = FlowController.createItem(73, FlowController.messages);
        lockedSecondSetItem = FlowController.createItem(75, FlowController.messages);
        lockedThirdSetItem = FlowController.createItem(76, FlowController.messages);
        profileForm = FlowController.createMenuForm();
        profileForm.titleId = 40;
        profileForm.titleTable = FlowController.messages;
        profileForm.style |= 0x28001;
        profileForm.backItem = backToMainItem;
        deleteProfileItem = FlowController.createItem(9, texts[0]);
        renameItem = FlowController.createItem(44, FlowController.messages);
        selectProfileItem = FlowController.createItem(12, FlowController.messages);
        confirmDeleteItem = FlowController.createItem(9, FlowController.messages);
        profileSettingsItem = FlowController.createItem(13, FlowController.messages);
        // Screens taller than 150 get a menu form with style 0x8041 for the profile settings,
        // shorter ones a plain text form.
        if (FlowController.screenHeight > 150) {
            settingsForm = FlowController.createMenuForm();
            settingsForm.style |= 0x8041;
        } else {
            settingsForm = FlowController.createTextForm();
        }
        settingsForm.titleId = 41;
        settingsForm.titleTable = FlowController.messages;
        settingsForm.layout();
        profileOptionsForm = FlowController.createMenuForm();
        profileOptionsForm.style |= 1;
        profileOptionsForm.backItem = profilesItem;
        profileOptionsForm.add(selectProfileItem);
        profileOptionsForm.add(renameItem);
        profileOptionsForm.add(profileSettingsItem);
        profileOptionsForm.add(deleteProfileItem);
        profileOptionsForm.layout();
        // Result and bonus forms carry a single space of text. paintResults draws the actual
        // results over them in drawForm.
        resultForm = FlowController.createTextForm();
        resultForm.titleId = 31;
        resultForm.titleTable = FlowController.messages;
        FlowController.addText(resultForm, " ");
        spareTextForm = FlowController.createTextForm();
        FlowController.addText(spareTextForm, " ");
        resultForm.style |= 0x2000;
        resultBackItem = new Item(0, 5);
        resultForm.backItem = resultBackItem;
        resultOkItem = new Item(0, 20);
        resultForm.okItem = resultOkItem;
        resultForm.listener = this;
        bonusForm = FlowController.createTextForm();
        FlowController.addText(bonusForm, " ");
        bonusForm.okItem = resultOkItem;
        bonusForm.listener = this;
        highScoreForm = FlowController.createMenuForm();
        highScoreForm.style |= 1;
        highScoreForm.backItem = backToMainItem;
        highScoreForm.titleId = 29;
        highScoreForm.titleTable = FlowController.messages;
        highScoreForm.okItem = null;
        highScoreForm.listener = this;
        highScoreForm.layout();
        startItem = FlowController.createItem(28, FlowController.messages);
        levelListStartItem = FlowController.createItem(28, FlowController.messages);
        quickStartItem = FlowController.createItem(28, FlowController.messages);
        groupStartItem = FlowController.createItem(28, FlowController.messages);
        optionsForm = buildSettingsForm(false);
        optionsForm.titleId = 18;
        optionsForm.titleTable = FlowController.messages;
        // Two option forms share soundItem and optionsBackItem. The in-game form has no language
        // selector.
        gameOptionsForm = buildSettingsForm(true);
        gameOptionsForm.titleId = 18;
        gameOptionsForm.titleTable = FlowController.messages;
        // The empty text item is the ok target of both modeForm and gameTypeForm; onItemAction
        // reaches it through modeForm.okItem and then builds the game-type menu.
        modeSelectItem = FlowController.createTextItem("");
        modeForm = FlowController.createMenuForm();
        modeForm.style |= 1;
        modeForm.titleId = 37;
        modeForm.titleTable = FlowController.messages;
        modeForm.backItem = backToMainItem;
        modeForm.okItem = modeSelectItem;
        modeForm.listener = this;
        gameTypeForm = FlowController.createMenuForm();
        gameTypeForm.style |= 1;
        gameTypeForm.backItem = FlowController.createLinkItem(5, modeForm);
        gameTypeForm.okItem = modeSelectItem;
        gameTypeForm.listener = this;
        levelSetForm = FlowController.createMenuForm();
        levelSetForm.style |= 1;
        levelSetForm.titleId = 27;
        levelSetForm.titleTable = FlowController.messages;
        levelSetForm.backItem = FlowController.createLinkItem(5, modeForm);
        levelSetForm.listener = this;
        levelListForm = FlowController.createMenuForm();
        levelListForm.style |= 1;
        levelListForm.backItem = FlowController.createLinkItem(5, levelSetForm);
        levelListForm.okItem = levelListStartItem;
        levelListForm.listener = this;
        quickLevelForm = FlowController.createMenuForm();
        quickLevelForm.style |= 1;
        quickLevelForm.backItem = FlowController.createLinkItem(5, gameTypeForm);
        quickLevelForm.okItem = quickStartItem;
        quickLevelForm.listener = this;
        groupForm = FlowController.createMenuForm();
        groupForm.titleId = 56;
        groupForm.titleTable = texts[0];
        groupForm.style |= 1;
        groupForm.backItem = FlowController.createLinkItem(5, gameTypeForm);
        groupForm.okItem = groupStartItem;
        groupForm.listener = this;
        // Name entry hides item labels and has no back item. Cancelling is handled in
        // onKeyPressed, which returns to the settings form.
        nameEntryForm = FlowController.createMenuForm();
        nameEntryForm.showLabels = false;
        nameEntryForm.style |= 0x8010;
        nameEntryForm.backItem = null;
        nameEntryForm.okItem = selectProfileItem;
        nameEntryForm.listener = this;
        placeholderForm.okItem = backToMainItem;
        helpControlsItem = FlowController.createItem(65, FlowController.messages);
        helpRulesItem = FlowController.createItem(77, FlowController.messages);
        helpTipsItem = FlowController.createItem(78, FlowController.messages);
        helpForm = FlowController.createMenuForm();
        helpForm.titleId = 2;
        helpForm.titleTable = FlowController.messages;
        helpForm.style |= 1;
        helpForm.listener = this;
        helpTopicsForm = FlowController.createMenuForm();
        helpTopicsForm.style |= 1;
        helpTopicsForm.backItem = FlowController.createLinkItem(5, helpForm);
        helpTopicsForm.listener = this;
        form.layout();
        return form;
    }

    /**
     * Rebuilds the main list. For the "us" language code the more-games entry uses fixed English
     * text and the partner entry is added when a brand address exists; other languages use message
     * 25 and no partner entry. moreGamesItem is recreated on each call, and the identity check in
     * onItemAction uses the newest one.
     */
    private void fillMainMenu(Form panel) {
        if (panel == null) {
            return;
        }
        panel.items.removeAllElements();
        panel.add(playItem);
        String lang;
        if ((lang = FlowController.languageCodes[FlowController.languageIndex].toLowerCase()).equals("us")) {
            if (FlowController.portalUrl != null) {
                moreGamesItem = FlowController.createTextItem("Get more Games");
                panel.add(moreGamesItem);
            }
            if (FlowController.brandUrl != null) {
                if (partnerItem == null) {
                    partnerItem = FlowController.createItem(80, FlowController.messages);
                }
                panel.add(partnerItem);
            }
        } else if (FlowController.portalUrl != null) {
            moreGamesItem = FlowController.createItem(25, FlowController.messages);
            panel.add(moreGamesItem);
        }
        panel.add(profilesItem);
        panel.add(optionsItem);
        panel.add(highScoresItem);
        panel.add(helpItem);
        panel.add(aboutItem);
        panel.add(exitItem);
        panel.layout();
    }

    /**
     * The three label items are created the first time only, then their text is replaced on every
     * call. A blank name shows message 39.
     */
    private void refreshSlotItems() {
        if (profileForm.items.isEmpty()) {
            for (int i = 0; i < 3; ++i) {
                Item label = FlowController.createTextItem("");
                profileForm.add(label);
            }
        }
        for (int i = 0; i < 3; ++i) {
            Item label = (Item) profileForm.items.elementAt(i);
            String nameText;
            if ((nameText = slotNames[i]) == null || nameText.length() == 0) {
                nameText = FlowController.messages[39];
            }
            label.content = nameText;
        }
        profileForm.layout();
    }

    /**
     * Builds one options form. The language selector and style bit 0x40 are added only for the
     * menu version and only with more than one language, and the back item is created once and
     * shared.
     */
    private Form buildSettingsForm(boolean inGame) {
        Form form = FlowController.createMenuForm();
        form.style |= 0x8001;
        form.add(soundItem);
        if (!inGame && FlowController.languageCount > 1) {
            form.add(languageItem);
            form.style |= 0x40;
        }
        if (optionsBackItem == null) {
            optionsBackItem = new Item(0, 5);
        }
        form.backItem = optionsBackItem;
        form.listener = this;
        form.layout();
        return form;
    }

    /**
     * Reads record 0 in the exact order onSaveState writes it: settings bytes, language index,
     * start time, two ints, slot byte count and bytes, current slot, three slot names, nine score
     * names and nine scores. recordId is reused as the slot byte count. When slotData already
     * exists, the bytes are read into it in place.
     */
    protected final void onLoadState(int recordId, ByteStream in) {
        if (in == null) {
            return;
        }
        switch (recordId) {
            case 0:
                in.readBytes(FlowController.settings, 0, FlowController.settings.length);
                FlowController.languageIndex = in.readByte();
                FlowController.startTime = in.readLong();
                FlowController.randomBase = in.readInt();
                FlowController.randomSeed = in.readInt();
                recordId = in.readShort();
                if (slotData == null) {
                    slotData = new byte[recordId];
                }
                for (int i = 0; i < recordId; ++i) {
                    slotData[i] = in.readByte();
                }
                currentSlot = in.readUnsignedByte();
                for (int i = 0; i < 3; ++i) {
                    slotNames[i] = in.readString();
                }
                highScoreNames = null;
                highScoreNames = new String[9];
                for (int i = 0; i < highScoreNames.length; ++i) {
                    highScoreNames[i] = in.readString();
                }
                highScores = null;
                highScores = new int[9];
                for (int i = 0; i < highScores.length; ++i) {
                    highScores[i] = in.readInt();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes record 0 in the order onLoadState reads it. timerStarted is cleared before the time
     * values are written. A null slot name is saved as message 41 followed by its index, for
     * example that text plus "1" for slot 1. A null score name is saved as its default text.
     */
    protected final void onSaveState(int recordId, ByteStream out) {
        switch (recordId) {
            case 0:
                out.writeBytes(FlowController.settings, 0, FlowController.settings.length);
                out.writeByte(FlowController.languageIndex);
                FlowController.timerStarted = false;
                out.writeLong(FlowController.startTime);
                out.writeInt(FlowController.randomBase);
                out.writeInt(FlowController.randomSeed);
                out.writeShort(slotData.length);
                out.writeBytes(slotData, 0, slotData.length);
                out.writeByte(currentSlot);
                for (int i = 0; i < 3; ++i) {
                    String slotStr;
                    if ((slotStr = slotNames[i]) == null) {
                        slotStr = new StringBuffer().append(FlowController.messages[41]).append(i).toString();
                    }
                    out.writeString(slotStr);
                }
                for (int i = 0; i < highScoreNames.length; ++i) {
                    String nameStr;
                    if ((nameStr = highScoreNames[i]) == null) {
                        nameStr = texts[0][i + 78];
                    }
                    out.writeString(nameStr);
                }
                for (int i = 0; i < highScores.length; ++i) {
                    out.writeInt(highScores[i]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the twelve text tables from the reader and copies selected table 0 labels into the
     * message slots that createInitialForm's items are created from. Message 41 is upper-cased,
     * the title image is reloaded for the language code, and the name-entry prompt is cleared so
     * rename adds it again. The main menu is refilled for the new language.
     */
    protected final void onMessagesLoaded(SafeDataReader reader) {
        texts = null;
        texts = new String[12][];
        for (int i = 0; i < texts.length; ++i) {
            texts[i] = FlowController.mergeMessages(texts[i], reader);
        }
        linkForm = null;
        FlowController.messages[61] = texts[0][17];
        FlowController.messages[62] = texts[0][18];
        FlowController.messages[63] = texts[0][48];
        FlowController.messages[64] = texts[0][69];
        FlowController.messages[67] = texts[0][0];
        FlowController.messages[68] = texts[0][56];
        FlowController.messages[69] = texts[0][60];
        FlowController.messages[70] = texts[0][59];
        FlowController.messages[71] = texts[0][4];
        FlowController.messages[72] = texts[0][76];
        FlowController.messages[73] = texts[0][77];
        FlowController.messages[74] = texts[0][37];
        FlowController.messages[75] = texts[0][38];
        FlowController.messages[76] = texts[0][39];
        FlowController.messages[27] = texts[0][36];
        FlowController.messages[77] = texts[0][52];
        FlowController.messages[78] = texts[0][53];
        FlowController.messages[41] = FlowController.messages[41].toUpperCase();
        FlowController.images[2] = null;
        FlowController.images[2] = MenuUtils.loadImage("/mt__".concat(FlowController.languageCodes[FlowController.languageIndex]));
        if (nameEntryForm != null) {
            nameEntryForm.items.removeAllElements();
        }
        if (mainForm != null) {
            fillMainMenu(mainForm);
        }
    }

    /**
     * Reads the resource stream in a fixed order: one skipped short, three level groups, three
     * level sets, presets, two fallback sprite ids, three score lists of shorts, the seed scores
     * as ints, typed options, avatars and piece sprite pairs. Each list starts with its short
     * count, and its values are single bytes unless noted. Changing this order shifts every later
     * value.
     */
    protected final void onLoadResources(SafeDataReader reader) {
        reader.readShort();
        levelGroups = new int[3][];
        short count = reader.readShort();
        levelGroups[0] = new int[count];
        for (int i = 0; i < levelGroups[0].length; ++i) {
            levelGroups[0][i] = reader.readByte();
        }
        count = reader.readShort();
        levelGroups[1] = new int[count];
        for (int i = 0; i < levelGroups[1].length; ++i) {
            levelGroups[1][i] = reader.readByte();
        }
        count = reader.readShort();
        levelGroups[2] = new int[count];
        for (int i = 0; i < levelGroups[2].length; ++i) {
            levelGroups[2][i] = reader.readByte();
        }
        levelSet1 = new int[reader.readShort()];
        for (int i = 0; i < levelSet1.length; ++i) {
            levelSet1[i] = reader.readByte();
        }
        levelSet2 = new int[reader.readShort()];
        for (int i = 0; i < levelSet2.length; ++i) {
            levelSet2[i] = reader.readByte();
        }
        levelSet3 = new int[reader.readShort()];
        for (int i = 0; i < levelSet3.length; ++i) {
            levelSet3[i] = reader.readByte();
        }
        presetLevels = new int[reader.readShort()];
        for (int i = 0; i < presetLevels.length; ++i) {
            presetLevels[i] = reader.readByte();
        }
        fallbackHeadSpriteId = reader.readByte();
        fallbackTailSpriteId = reader.readByte();
        scoreTable = new int[3][];
        count = reader.readShort();
        scoreTable[0] = new int[count];
        for (int i = 0; i < count; ++i) {
            scoreTable[0][i] = reader.readShort();
        }
        count = reader.readShort();
        scoreTable[1] = new int[count];
        for (int i = 0; i < count; ++i) {
            scoreTable[1][i] = reader.readShort();
        }
        count = reader.readShort();
        scoreTable[2] = new int[count];
        for (int i = 0; i < count; ++i) {
            scoreTable[2][i] = reader.readShort();
        }
        count = reader.readShort();
        defaultScores = new int[count];
        for (int i = 0; i < count; ++i) {
            defaultScores[i] = reader.readInt();
        }
        // Each option starts with a type byte. Type 0 reads and drops one value byte, type 1
        // stores it in musicFlag, and other types read no value byte.
        count = reader.readShort();
        for (int i = 0; i < count; ++i) {
            switch (reader.readByte()) {
                case 0:
                    reader.readByte();
                    break;
                case 1:
                    musicFlag = reader.readByte();
                    break;
                default:
                    break;
            }
        }
        // Avatar names and sprites are sized to the avatar count, and the sprites start empty for
        // lazy creation. Each avatar and piece entry is an id byte followed by a short that is
        // read and not kept.
        avatarSprites = null;
        count = reader.readShort();
        avatarIds = new int[count];
        avatarNames = new String[count];
        controlNames = new String[2];
        avatarSprites = new Sprite[count];
        for (int i = 0; i < avatarIds.length; ++i) {
            avatarIds[i] = reader.readByte();
            reader.readShort();
        }
        count = reader.readShort();
        pieceSpriteIds = new int[count];
        for (int i = 0; i < count; ++i) {
            pieceSpriteIds[i] = reader.readByte();
            reader.readShort();
        }
        // A first theme is chosen here, and bottomMargin taken from image 18, which the
        // backgrounds and arrow drawing depend on.
        randomizeTheme();
        bottomMargin = FlowController.getImageHeight(18);
    }

    /**
     * Paints the frame behind a form whose style has any of bits 0x38. During a game the game
     * screen is repainted; otherwise image 5, or the background colour when it is missing, with
     * the bottom bar image. Except on the result and bonus forms, a frame image padded by 3 pixels
     * follows: a 200 wide form on a 240 wide screen gets a frame 203 wide at x 18. Framed forms
     * draw the header only when drawHeader is set, and other forms also get the logo when style
     * bit 1 is set.
     */
    protected final void onFormShown(Form form) {
        int flags;
        if (((flags = form.style) & 0x38) != 0) {
            if (FlowController.screen != null) {
                FlowController.screen.paint();
            } else {
                // Image 5 is centred in the space above the bottom bar, since the shift binds
                // after the subtraction: 320 high with a 20 high bar gives y 150.
                GraphicsContext g;
                (g = MenuUtils.getGraphics()).setClip(0, 0, FlowController.screenWidth, FlowController.screenHeight);
                if (FlowController.images[5] != null) {
                    g.drawImage(FlowController.images[5], FlowController.screenWidth >> 1, FlowController.screenHeight - bottomMargin >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, FlowController.screenWidth, FlowController.screenHeight);
                }
                g.drawImage(FlowController.images[18], FlowController.screenWidth >> 1, FlowController.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (form != resultForm && form != bonusForm) {
                int top = form.y - 3;
                int height = form.fixedHeight + 3;
                int width = form.width + 3;
                int left = (FlowController.screenWidth - width) / 2;
                if ((flags & 0x18) != 0) {
                    GameImage frame;
                    if ((frame = FlowController.images[4]) != null) {
                        GameScreen.drawFrame(frame, left, top, width, height, false);
                    }
                    if (drawHeader) {
                        paintHeader(MenuUtils.getGraphics());
                    }
                    return;
                }
                GameImage frame;
                if ((frame = FlowController.images[4]) != null) {
                    GameScreen.drawFrame(frame, left, top, width, height, false);
                }
                GraphicsContext g = MenuUtils.getGraphics();
                int screenWidth = FlowController.screenWidth;
                g.setClip(0, 0, screenWidth, FlowController.screenHeight);
                if ((flags & 1) != 0) {
                    g.drawImage(FlowController.images[2], screenWidth / 2, 2 + logoOffset, Graphics.HCENTER | Graphics.TOP);
                }
                paintHeader(g);
            }
        }
    }

    /**
     * Advances the frame clock, steps whichever animation is running and then paints the form. A
     * slide moves slideOffset by one and titleX by titleStep each frame until more than animLength
     * frames have passed. A finished slide-out calls startPendingTransition. Header closing always
     * lasts 4 frames, and header opening runs until headerY reaches its target.
     */
    protected final void drawForm(Form form) {
        frameCounter++;
        if (form == null) {
            return;
        }
        GraphicsContext g;
        (g = MenuUtils.getGraphics()).setClip(0, 0, FlowController.screenWidth, FlowController.screenHeight);
        // The slide does not advance while the header opens. When the opening ends animStart is
        // reset, so the slide counts its frames from then.
        if (sliding && !headerOpening) {
            if (frameCounter - animStart > animLength) {
                sliding = false;
                titleX = titleTargetX;
                if (slidingOut && !headerClosing) {
                    form.animating = false;
                    form.slideOffset = 0;
                    startPendingTransition();
                    return;
                }
                // If the header is still closing when the slide ends, the 4-frame close is timed
                // from this frame and the pending form waits for it.
                if (headerClosing) {
                    animStart = frameCounter;
                }
                return;
            }
            if (slidingOut) {
                form.slideOffset--;
            } else {
                form.slideOffset++;
            }
            titleX += titleStep;
            if (titleX < 10) {
                titleX = 10;
            }
        } else if (headerClosing) {
            if (frameCounter - animStart > 4) {
                headerClosing = false;
                headerY = headerTargetY;
                form.animating = false;
                form.slideOffset = 0;
                if (slidingOut) {
                    startPendingTransition();
                }
                return;
            }
            headerY += headerStep;
            logoOffset += headerStep;
            if (headerY < headerTargetY) {
                headerY = headerTargetY;
            }
        } else if (headerOpening) {
            headerY += headerStep;
            logoOffset += headerStep;
            if (headerY >= headerTargetY) {
                headerY = headerTargetY;
                logoOffset = 0;
                headerOpening = false;
                animStart = frameCounter;
            }
        }
        // The profile list is drawn in full here, not by the base form. Three rows begin at y 100
        // and are 60 apart, plus 15 under a row whose inline buttons are open. Each row has a 33
        // by 33 outline with the avatar sprite, a 32-line shaded bar from x 57 and the name and
        // score text.
        if (form == profileForm) {
            if (currentForm != null) {
                int y = 100;
                if (currentForm.fixedHeight < 0) {
                    FlowController.resetForm(currentForm);
                }
                onFormShown(currentForm);
                Dialog.drawSoftKeys(FlowController.messages[12], FlowController.messages[5]);
                (g = MenuUtils.getGraphics()).setClip(0, 0, FlowController.screenWidth, FlowController.screenHeight);
                for (int slot = 0; slot < 3; ++slot) {
                    boolean selected = form.focusIndex == slot;
                    String name = slotNames[slot];
                    int barWidth = FlowController.screenWidth - 40;
                    // The shade falls by 4 per line for the focused row and 3 for others, clamped
                    // at 0: the focused row's last line is 130 - 124 = 6, 160 - 124 = 36 and 6,
                    // while other rows end at 17 grey.
                    int red = selected ? 130 : 110;
                    int green = selected ? 160 : 110;
                    int blue = selected ? 130 : 110;
                    int step = selected ? 4 : 3;
                    byte avatar;
                    if ((avatar = slotData[slot * 10]) < 0) {
                        avatar = 0;
                    }
                    g.setColor(16777215);
                    g.drawRect(19, y - 1, 33, 33);
                    if (avatarSprites[avatar] != null) {
                        avatarSprites[avatar].draw(36, y + 16);
                    }
                    barWidth -= 37;
                    for (int line = 0; line < 32; ++line) {
                        int r = red - line * step;
                        int gr = green - line * step;
                        int b = blue - line * step;
                        g.setColor(rgb(r > 0 ? r : 0, gr > 0 ? gr : 0, b > 0 ? b : 0));
                        g.fillRect(57, y + line, barWidth, 1);
                    }
                    BitmapFont.drawString(1, name, 62, y + 4, Graphics.TOP | Graphics.LEFT);
                    BitmapFont.drawString(1, new StringBuffer().append(FlowController.messages[31]).append(": ").append(getSlotScore(slot)).toString(), 62,
                            y + 4 + BitmapFont.getAdvance(1), Graphics.TOP | Graphics.LEFT);
                    if (slotMenuOpen && form.focusIndex == slot) {
                        paintButton(g, 10, y + 32 + 5, FlowController.messages[12], slotMenuChoice == 0);
                        paintButton(g, 85, y + 32 + 5, FlowController.messages[13], slotMenuChoice == 1);
                        paintButton(g, 160, y + 32 + 5, texts[0][9], slotMenuChoice == 2);
                        y += 15;
                    }
                    y += 60;
                }
                // Undoes any translation left on the graphics so later drawing starts at the
                // origin again.
                g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
            }
            return;
        }
        // The base class draws the form first; the settings avatar, result screens, score column
        // and name entry are painted over it.
        super.drawForm(form);
        if (form == settingsForm) {
            // The edited slot's avatar sprite is drawn at the right edge and updated each frame
            // while the settings are open.
            byte avatar = slotData[editedSlot * 10];
            if (avatarSprites[avatar] != null) {
                avatarSprites[avatar].draw(FlowController.screenWidth - 32, 136);
                avatarSprites[avatar].update();
            }
        }
        if (form == resultForm || form == bonusForm) {
            paintResults();
        }
        if (form == highScoreForm) {
            paintHighScores();
            return;
        }
        if (form == nameEntryForm) {
            NameEntry.drawSoftKeys();
            NameEntry.render();
            return;
        }
    }

    /**
     * Draws the score for each visible name row at seven eighths of the screen width, one text
     * line plus 3 pixels apart, starting 3 pixels below the form top. The pending score and the
     * submit hint follow below the visible rows.
     */
    private void paintHighScores() {
        MenuUtils.getGraphics().setClip(0, 0, FlowController.screenWidth, FlowController.screenHeight);
        int y = currentForm.y - 3 + 3;
        int x = FlowController.screenWidth * 7 / 8;
        int lineHeight = BitmapFont.getAdvance(0) + 3;
        y += 3;
        int index;
        int end = (index = highScoreForm.topIndex) + highScoreForm.visibleCount;
        for (; index < end; ++index) {
            BitmapFont.drawNumber(0, highScores[index], x, y, 9);
            y += lineHeight;
        }
        if (pendingScore > 0) {
            BitmapFont.drawNumber(0, pendingScore, x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight + 2;
        }
        if (highScoreForm.okItem != null) {
            y += 2;
            BitmapFont.drawString(0, FlowController.messages[54], x, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the result overlay. For a win it shows the heading, one row per resultPoints entry
     * with icon, value and label, then the sum with image 14 digits and the last label as caption.
     * Otherwise it shows the heading and lets MainMenu paint its pending items. resultPoints may
     * have at most five entries, one per resultIcons entry.
     */
    private static void paintResults() {
        GraphicsContext g = MenuUtils.getGraphics();
        int y = 100;
        int total = 0;
        // Labels are centred between x 40 and the left edge of a six-digit value: on a 240 wide
        // screen with a 48 wide number, labelRight is 172 and the label centre (172 + 40) >> 1 =
        // 106.
        int labelRight = FlowController.screenWidth - BitmapFont.measureString(3, "000000") - 20;
        int titleHeight = BitmapFont.getAdvance(2);
        if (MainMenu.playerWon) {
            if (MainMenu.winnerName != null) {
                BitmapFont.drawString(2, MainMenu.winnerName, FlowController.screenWidth >> 1, 40, Graphics.HCENTER | Graphics.BOTTOM);
                BitmapFont.drawString(2, texts[1][MainMenu.resultTextId], FlowController.screenWidth >> 1, 40, Graphics.HCENTER | Graphics.TOP);
            } else {
                BitmapFont.drawString(2, texts[1][MainMenu.resultTextId], FlowController.screenWidth >> 1, 40 - (titleHeight >> 1), Graphics.HCENTER | Graphics.TOP);
            }
            for (int i = 0; i < MainMenu.resultPoints.length; ++i) {
                g.drawImage(FlowController.images[resultIcons[i]], 30, y, Graphics.HCENTER | Graphics.TOP);
                BitmapFont.drawString(0, new StringBuffer().append("").append(MainMenu.resultPoints[i]).toString(), FlowController.screenWidth - 20, y + 13, Graphics.BOTTOM | Graphics.RIGHT);
                BitmapFont.drawString(0, MainMenu.resultLabels[i], labelRight + 40 >> 1, y + 13, Graphics.HCENTER | Graphics.BOTTOM);
                y += 24;
                total += MainMenu.resultPoints[i];
            }
            y += 12;
            Dialog.drawNumber(FlowController.images[14], total, 4, FlowController.screenWidth - 20, y, 1, true);
            BitmapFont.drawString(2, MainMenu.resultLabels[MainMenu.resultLabels.length - 1], 20, y + 5, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (MainMenu.winnerName != null) {
            BitmapFont.drawString(2, MainMenu.winnerName, FlowController.screenWidth >> 1, 40, Graphics.HCENTER | Graphics.BOTTOM);
            BitmapFont.drawString(2, texts[1][MainMenu.resultTextId], FlowController.screenWidth >> 1, 40, Graphics.HCENTER | Graphics.TOP);
        } else {
            BitmapFont.drawString(2, texts[1][MainMenu.resultTextId], FlowController.screenWidth >> 1, 40 - (titleHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        }
        if (MainMenu.pendingItems != null) {
            MainMenu.paintItems();
        }
    }

    /**
     * Paints the wait screen: black fill, background image 5 if loaded, the bottom bar and message
     * 16 centred on the bottom edge.
     */
    protected final void onDraw() {
        GraphicsContext gc;
        (gc = MenuUtils.getGraphics()).setColor(0);
        gc.fillRect(0, 0, FlowController.screenWidth, FlowController.screenHeight);
        String msg = FlowController.messages[16];
        int x = FlowController.screenWidth >> 1;
        int y = FlowController.screenHeight;
        if (FlowController.images[5] != null) {
            gc.drawImage(FlowController.images[5], FlowController.screenWidth >> 1, FlowController.screenHeight - bottomMargin >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        gc.drawImage(FlowController.images[18], FlowController.screenWidth >> 1, FlowController.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        BitmapFont.drawString(1, msg, x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Ignores keys while a transition runs. On the profile list, keys 16, 14 and 6 open the inline
     * buttons or run the chosen one on the focused slot. Key 15 closes them, keys 18, 9, 17 and 3
     * are swallowed while they are open, and keys 20 and 7 or 19 and 5 move the choice, held
     * between 0 and 2. Name entry gets every key first; a false result returns to the settings,
     * and only after it finishes does the base class see the key.
     */
    protected final void onKeyPressed(Form form, int keyCode) {
        if (!sliding && !headerOpening && !headerClosing) {
            if (form == profileForm) {
                if (keyCode == 16 || keyCode == 14 || keyCode == 6) {
                    if (slotMenuOpen) {
                        editedSlot = form.focusIndex;
                        switch (slotMenuChoice) {
                            case 0:
                                onItemAction(selectProfileItem, form);
                                return;
                            case 1:
                                onItemAction(profileSettingsItem, form);
                                return;
                            case 2:
                                onItemAction(deleteProfileItem, form);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    slotMenuChoice = 0;
                    slotMenuOpen = true;
                    return;
                }
                if (slotMenuOpen && keyCode == 15) {
                    slotMenuOpen = false;
                    return;
                }
                if (slotMenuOpen && (keyCode == 18 || keyCode == 9 || keyCode == 17 || keyCode == 3)) {
                    return;
                }
                if (slotMenuOpen && (keyCode == 20 || keyCode == 7)) {
                    if (++slotMenuChoice > 2) {
                        slotMenuChoice = 2;
                    }
                    return;
                }
                if (slotMenuOpen && (keyCode == 19 || keyCode == 5)) {
                    if (--slotMenuChoice < 0) {
                        slotMenuChoice = 0;
                    }
                    return;
                }
            }
            if (form == nameEntryForm) {
                if (!NameEntry.onKey(keyCode)) {
                    showForm(settingsForm);
                    return;
                }
                if (NameEntry.finished) {
                    super.onKeyPressed(form, keyCode);
                }
                return;
            }
            super.onKeyPressed(form, keyCode);
            return;
        }
    }

    /**
     * Rebuilds the mode list as level select with tag 3, then texts[0][3], [1] and [2] with tags
     * 2, 0 and 1. The tags, not the positions, are what onItemAction reads as selectedMode.
     */
    private void buildModeMenu() {
        modeForm.items.removeAllElements();
        selectedMode = 0;
        levelSelectItem.tag = 3;
        modeForm.add(levelSelectItem);
        Item thirdGameItem;
        (thirdGameItem = FlowController.createTextItem(texts[0][3])).tag = 2;
        modeForm.items.addElement(thirdGameItem);
        Item firstGameItem;
        (firstGameItem = FlowController.createTextItem(texts[0][1])).tag = 0;
        modeForm.items.addElement(firstGameItem);
        Item secondGameItem;
        (secondGameItem = FlowController.createTextItem(texts[0][2])).tag = 1;
        modeForm.items.addElement(secondGameItem);
        modeForm.layout();
    }

    /**
     * Lists the open levels of one set, with level ids as tags and labels from texts[3] starting
     * at 13, 22 or 31. unlocked counts open levels from slot byte 2 across all sets. With byte 2
     * at 11 and a first set of 9, set 0 shows 9 entries and set 1 shows 3. A negative remainder
     * gives an empty list.
     */
    private void buildLevelList(int levelSet) {
        levelListForm.items.removeAllElements();
        selectedMode = 0;
        selectedLevel = 0;
        int count = 0;
        int unlocked = slotData[currentSlot * 10 + 2] + 1;
        if (levelSet == 0) {
            count = levelSet1.length > unlocked ? unlocked : levelSet1.length;
            for (int i = 0; i < count; ++i) {
                Item item;
                (item = FlowController.createTextItem(texts[3][i + 13])).tag = (byte) levelSet1[i];
                levelListForm.items.addElement(item);
            }
            levelListForm.titleId = 37;
            levelListForm.titleTable = texts[0];
        } else if (levelSet == 1) {
            int remaining = unlocked - levelSet1.length;
            count = levelSet1.length > remaining ? remaining : levelSet1.length;
            for (int i = 0; i < count; ++i) {
                Item item;
                (item = FlowController.createTextItem(texts[3][i + 22])).tag = (byte) levelSet2[i];
                levelListForm.items.addElement(item);
            }
            levelListForm.titleId = 38;
            levelListForm.titleTable = texts[0];
        } else if (levelSet == 2) {
            int remaining = unlocked - (levelSet1.length + levelSet2.length);
            count = levelSet1.length > remaining ? remaining : levelSet1.length;
            for (int i = 0; i < count; ++i) {
                Item item;
                (item = FlowController.createTextItem(texts[3][i + 31])).tag = (byte) levelSet3[i];
                levelListForm.items.addElement(item);
            }
            levelListForm.titleId = 39;
            levelListForm.titleTable = texts[0];
        }
        levelListForm.layout();
        // Key 18 is sent to the list once per entry it holds.
        for (int i = 0; i < count; ++i) {
            levelListForm.handleKey(18);
        }
    }

    /**
     * Lists one level group with level ids as tags and labels from texts[2] starting at 27. Group
     * 2 is split in half: with six entries the first three are labelled texts[2][27] to [29] plus
     * " 1", and the last three reuse the same labels plus " 2".
     */
    private void buildGroupRow(int group) {
        groupForm.items.removeAllElements();
        groupForm.titleId = 56;
        groupForm.titleTable = texts[0];
        if (group == 2) {
            int i;
            for (i = 0; i < levelGroups[group].length >> 1; ++i) {
                Item item;
                (item = FlowController.createTextItem(new StringBuffer().append(texts[2][i + 27]).append(" 1").toString())).tag = (byte) levelGroups[group][i];
                groupForm.items.addElement(item);
            }
            for (; i < levelGroups[group].length; ++i) {
                Item item;
                (item = FlowController.createTextItem(new StringBuffer().append(texts[2][27 + (i - 3)]).append(" 2").toString())).tag = (byte) levelGroups[group][i];
                groupForm.items.addElement(item);
            }
        } else {
            for (int i = 0; i < levelGroups[group].length; ++i) {
                Item item;
                (item = FlowController.createTextItem(texts[2][i + 27])).tag = (byte) levelGroups[group][i];
                groupForm.items.addElement(item);
            }
        }
        groupForm.layout();
    }

    /**
     * Each level runs in a new MainMenu screen.
     */
    protected final GameScreen createSubScreen() {
        return new MainMenu();
    }

    /**
     * After the base teardown the theme is re-rolled. Demo mode then always shows the demo
     * message.
     */
    protected final void exitSubScreen() {
        super.exitSubScreen();
        randomizeTheme();
        if (FlowController.demoMode) {
            showDemoMessage(mainMenuItem);
            return;
        }
        // exitCode 4 goes back to the game-type menu; anything else goes to the main menu.
        if (GameScreen.exitCode == 4) {
            buildGameTypeMenu();
            showForm(gameTypeForm);
            return;
        }
        showForm(mainForm);
    }

    /**
     * Runs only while a game screen exists. It shuts the screen down, restarts sound 0 and picks
     * the next menu. A level from the sets goes back to its level list, a group level back to its
     * group row, and any other game adds its points to the slot total when won before showing the
     * game-type menu.
     */
    private void onGameFinished() {
        if (FlowController.screen == null) {
            return;
        }
        stage = 2;
        FlowController.phase = 2;
        SoundPlayer2.stop();
        if (FlowController.screen != null) {
            FlowController.screen.onExit();
        }
        FlowController.screen = null;
        randomizeTheme();
        SoundPlayer2.play(0);
        if (FlowController.demoMode) {
            showDemoMessage(mainMenuItem);
            return;
        }
        int levelIndex;
        if ((levelIndex = getLevelIndex()) > -1) {
            boolean advanced = false;
            // finishing the highest unlocked level with the slot's own name unlocks the next one
            if (levelIndex == slotData[10 * currentSlot + 2] && MainMenu.winnerName != null && MainMenu.winnerName.equals(slotNames[currentSlot]) && levelIndex < countLevels()) {
                slotData[10 * currentSlot + 2]++;
                advanced = true;
                saveRecord(0);
            }
            // After an unlock the list shows the set holding the new index, otherwise the set of
            // the level just played. With a first set of 9, finishing index 8 while byte 2 is 8
            // raises it to 9 and opens set 1.
            byte unlocked = slotData[10 * currentSlot + 2];
            int levelSet;
            if (advanced) {
                if (unlocked < levelSet1.length) {
                    levelSet = 0;
                } else if (unlocked < levelSet1.length + levelSet2.length) {
                    levelSet = 1;
                } else {
                    levelSet = 2;
                }
            } else if (levelIndex < levelSet1.length) {
                levelSet = 0;
            } else if (levelIndex < levelSet1.length + levelSet2.length) {
                levelSet = 1;
            } else {
                levelSet = 2;
            }
            buildLevelSetMenu();
            buildLevelList(levelSet);
            headerShown = false;
            showForm(levelListForm);
            return;
        }
        if (isGroupLevel()) {
            buildGroupRow(selectedMode);
            headerShown = false;
            showForm(groupForm);
            return;
        }
        // The points are added to the slot total, stored as the low 24 bits in bytes 6 to 8, and
        // kept in pendingScore for the high-score form.
        if (MainMenu.playerWon) {
            int gained = 0;
            int oldScore = getSlotScore(currentSlot);
            for (int i = 0; i < MainMenu.resultPoints.length; ++i) {
                gained += MainMenu.resultPoints[i];
            }
            int newScore = oldScore + gained;
            pendingScore = newScore;
            slotData[currentSlot * 10 + 6] = (byte) (newScore >> 16);
            slotData[currentSlot * 10 + 7] = (byte) (newScore >> 8);
            slotData[currentSlot * 10 + 8] = (byte) newScore;
            String name = getCurrentSlotName();
            int score = newScore;
            if (highScores != null && highScoreNames != null) {
                boolean found = false;
                // Any entry with the old total and the slot name is removed by moving every later
                // entry up one, which leaves the last entry repeated.
                for (int i = 0; i < 9; ++i) {
                    if (highScores[i] == oldScore && highScoreNames[i].equals(name)) {
                        found = true;
                    }
                    if (found && i < 8) {
                        highScoreNames[i] = highScoreNames[i + 1];
                        highScores[i] = highScores[i + 1];
                    }
                }
                // The new total is then inserted by carrying it down the table: wherever it beats
                // an entry they swap and the displaced score carries on. Scores 50, 40, 30 with a
                // new 45 become 50, 45, 40, and 30 drops off.
                for (int i = 0; i < 9; ++i) {
                    if (score > highScores[i]) {
                        int lowerScore = highScores[i];
                        highScores[i] = score;
                        score = lowerScore;
                        String lowerName = highScoreNames[i];
                        highScoreNames[i] = name;
                        name = lowerName;
                    }
                }
            } else {
                initHighScores();
            }
            saveRecord(0);
        }
        buildGameTypeMenu();
        headerShown = false;
        showForm(gameTypeForm);
    }

    /**
     * Disposes every loaded avatar sprite and clears its entry; the menus create them again on the
     * next use.
     */
    public static void releaseAvatars() {
        if (avatarSprites != null) {
            for (int i = 0; i < avatarSprites.length; ++i) {
                if (avatarSprites[i] != null) {
                    avatarSprites[i].dispose();
                    avatarSprites[i] = null;
                }
            }
        }
    }

    /**
     * Shows the demo text for the current language, with fixed text when none exists, returning to
     * back or the main menu. With a demo address, the form gets a link ok item and style 0x10000,
     * and the linkForm branch of onItemAction opens linkUrl.
     */
    private void showDemoMessage(Item back) {
        String url = FlowController.demoUrls[FlowController.languageIndex];
        String text;
        if ((text = FlowController.demoMessages[FlowController.languageIndex]) == null) {
            text = "DEMO DEBUG TEXT";
        }
        if (back == null) {
            back = mainMenuItem;
        }
        if (url != null) {
            if (demoLinkItem == null) {
                demoLinkItem = FlowController.createItem(28, FlowController.messages);
            }
            linkUrl = url;
            linkForm = createMessageForm(text, demoLinkItem, back);
            linkForm.style |= 0x10000;
            showForm(linkForm);
            return;
        }
        showForm(createMessageForm(text, null, back));
    }

    /**
     * Drops the splash image once loading is done.
     */
    protected final void onLoaded() {
        splashImage = null;
    }

    /**
     * Steps the splash sequence once per call and returns true when it is over. Step 0 loads the
     * first image, step 1 swaps in the splash image after 2500 ms, and step 2 counts load ticks
     * and ends after another 2500 ms. Elapsed time is the int cut of the clock minus
     * stageStartTime.
     */
    protected final boolean pump() {
        int elapsed = (int) MenuUtils.currentTimeMillis() - stageStartTime;
        switch (splashStage) {
            case 0:
                splashStage = 1;
                splashImage = MenuUtils.loadImage("/br0");
                MenuUtils.pauseApp();
                stageStartTime = (int) MenuUtils.currentTimeMillis();
                return false;
            case 1:
                if (elapsed > 2500) {
                    if (FlowController.languageCodes != null && FlowController.languageIndex >= 0 && FlowController.languageIndex < FlowController.languageCodes.length) {
                        splashImage = null;
                        splashImage = MenuUtils.loadImage("/splash");
                    }
                    splashStage = 2;
                    MenuUtils.pauseApp();
                    stageStartTime = (int) MenuUtils.currentTimeMillis();
                }
                return false;
            case 2:
                FlowController.loadTicks++;
                MenuUtils.pauseApp();
                if (elapsed > 2500) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Paints the current splash step. Step 1 shows the first image centred on a solid fill. Step 2
     * shows the splash image, the title image a quarter down the screen when it is loaded, and a
     * loading bar.
     */
    protected final void onReady() {
        if (splashImage == null) {
            return;
        }
        GraphicsContext g;
        (g = MenuUtils.getGraphics()).setClip(0, 0, FlowController.screenWidth, FlowController.screenHeight);
        switch (splashStage) {
            case 1:
                if (splashImage != null) {
                    GraphicsContext bg;
                    (bg = MenuUtils.getGraphics()).setColor(2377373);
                    bg.setClip(0, 0, FlowController.screenWidth, FlowController.screenHeight);
                    bg.fillRect(0, 0, FlowController.screenWidth, FlowController.screenHeight);
                    bg.drawImage(splashImage, FlowController.screenWidth / 2, FlowController.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            case 2:
                if (splashImage != null) {
                    g.setColor(4178);
                    g.fillRect(0, 0, FlowController.screenWidth, FlowController.screenHeight);
                    g.drawImage(splashImage, FlowController.screenWidth >> 1, FlowController.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    if (FlowController.images[2] != null) {
                        g.drawImage(FlowController.images[2], FlowController.screenWidth >> 1, FlowController.screenHeight >> 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                int barWidth;
                // The bar is 80 percent of the screen width and fills by one twentieth per load
                // tick, full from tick 20: 240 wide gives 192, and tick 5 fills 48.
                int filled = Math.min(barWidth = 80 * FlowController.screenWidth / 100, barWidth * FlowController.loadTicks / 20);
                int centerX = FlowController.screenWidth / 2;
                int y = FlowController.screenHeight - 4;
                GraphicsContext bar;
                (bar = MenuUtils.getGraphics()).setClip(0, 0, FlowController.screenWidth, FlowController.screenHeight);
                // The bar is centred with a one-pixel black border, 6 rows high, and its four
                // coloured rows start 10 pixels above the screen bottom: 240 wide gives left 23.
                int left = centerX - (barWidth + 2) / 2;
                y -= 6;
                bar.setColor(0);
                bar.fillRect(left - 1, y - 1, barWidth + 2, 6);
                for (int row = 0; row < 4; ++row) {
                    if (filled > 1) {
                        bar.setColor(BAR_FILL_COLORS[row]);
                        bar.drawLine(left, y, left + filled - 1, y);
                    }
                    if (filled < barWidth) {
                        bar.setColor(BAR_EMPTY_COLORS[row]);
                        bar.drawLine(left + filled, y, left + barWidth - 1, y);
                    }
                    y++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads a message by id with no range check.
     */
    public static String getStringById(int id) {
        return FlowController.messages[id];
    }

    public static String getStringFromTable(int table, int index) {
        return texts[table][index];
    }

    /**
     * Opens resource "i" plus the palette index, skips one byte and reads a short data length. A
     * length of 0 leaves the image slot as it was. Otherwise that many bytes are decoded into
     * images[imageIndex].
     */
    public static void loadImageResource(int imageIndex, int paletteIndex) {
        SafeDataReader reader;
        (reader = MenuUtils.openResourceStream(new StringBuffer().append("i").append(paletteIndex).toString())).readByte();
        short dataLength;
        if ((dataLength = reader.readShort()) == 0) {
            reader.close();
            return;
        }
        byte[] imageData = new byte[dataLength];
        reader.readFully(imageData);
        reader.close();
        FlowController.images[imageIndex] = MenuUtils.createImage(imageData, 0, imageData.length);
    }

    private static void paintButton(GraphicsContext g, int x, int y, String text, boolean selected) {
        int red = selected ? 130 : 110;
        int green = selected ? 160 : 110;
        int blue = selected ? 130 : 110;
        int step = selected ? 4 : 3;
        step += 2;
        for (int line = 0; line < 20; ++line) {
            int r = red - line * step;
            int gr = green - line * step;
            int b = blue - line * step;
            g.setColor(rgb(r > 0 ? r : 0, gr > 0 ? gr : 0, b > 0 ? b : 0));
            g.fillRect(x, y + line, 70, 1);
        }
        g.setColor(16777215);
        g.drawRect(x, y, 70, 20);
        BitmapFont.drawString(1, text, x + 35, y + 10 + 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The first set is always listed. The second opens once byte 2 reaches the first set's length,
     * and the third once byte 2 minus that length reaches the second set's length: with sets of 9
     * and 9 that is 9 and 18. Locked sets show their locked item, which opens an explanation page.
     */
    private void buildLevelSetMenu() {
        levelSetForm.items.removeAllElements();
        levelSetForm.items.addElement(FlowController.createTextItem(texts[0][37]));
        byte unlocked;
        if ((unlocked = slotData[currentSlot * 10 + 2]) > levelSet1.length - 1) {
            levelSetForm.items.addElement(FlowController.createTextItem(texts[0][38]));
        } else {
            levelSetForm.items.addElement(lockedSecondSetItem);
        }
        if (unlocked - levelSet1.length > levelSet2.length - 1) {
            levelSetForm.items.addElement(FlowController.createTextItem(texts[0][39]));
        } else {
            levelSetForm.items.addElement(lockedThirdSetItem);
        }
        levelSetForm.backItem = FlowController.createLinkItem(5, modeForm);
        levelSetForm.layout();
    }

    /**
     * Rules list the three mode names, and tips put texts[10][4] before them; onItemAction tells
     * the two apart by the item count.
     */
    private void buildHelpTopics(boolean extended) {
        helpTopicsForm.items.removeAllElements();
        if (extended) {
            helpTopicsForm.items.addElement(FlowController.createTextItem(texts[10][4]));
        }
        helpTopicsForm.items.addElement(FlowController.createTextItem(texts[0][3]));
        helpTopicsForm.items.addElement(FlowController.createTextItem(texts[0][1]));
        helpTopicsForm.items.addElement(FlowController.createTextItem(texts[0][2]));
        helpTopicsForm.layout();
    }

    /**
     * Builds new name, avatar, control and difficulty items for editedSlot on each visit;
     * onItemAction compares against the newest ones. Avatar labels come from texts[0] starting at
     * 22, and control 0 shows texts[0][47] while control 1 shows texts[0][46].
     */
    private void buildSlotSettings() {
        settingsForm.items.removeAllElements();
        nameItem = new Item(0, slotNames[editedSlot]);
        nameItem.altTextIndex = 42;
        nameItem.offsetX = 0;
        nameItem.alignment = 3;
        nameItem.valign = 2;
        settingsForm.add(nameItem);
        for (int i = 0; i < avatarNames.length; ++i) {
            avatarNames[i] = texts[0][i + 22];
        }
        avatarItem = new Item(0, avatarNames);
        avatarItem.altTextIndex = 62;
        avatarItem.offsetX = 0;
        avatarItem.alignment = 3;
        avatarItem.valign = 2;
        avatarItem.spacing = 8;
        settingsForm.add(avatarItem);
        controlNames[0] = texts[0][47];
        controlNames[1] = texts[0][46];
        controlItem = new Item(0, controlNames);
        controlItem.altTextIndex = 63;
        controlItem.offsetX = 0;
        controlItem.alignment = 3;
        controlItem.valign = 2;
        controlItem.spacing = 8;
        settingsForm.add(controlItem);
        difficultyItem = new Item(0, difficultyTextIds);
        difficultyItem.altTextIndex = 57;
        difficultyItem.offsetX = 0;
        difficultyItem.alignment = 3;
        difficultyItem.valign = 2;
        difficultyItem.spacing = 8;
        settingsForm.add(difficultyItem);
        settingsForm.listener = this;
        settingsForm.layout();
    }

    /**
     * Lists the seven fixed game-type items. The title follows selectedMode: modes 0 to 2 use
     * texts[0][1] to [3], any other mode texts[0][15]. The chosen level is reset to 0.
     */
    private void buildGameTypeMenu() {
        gameTypeForm.items.removeAllElements();
        gameTypeForm.items.addElement(singleGameItem);
        gameTypeForm.items.addElement(singleGameAltItem);
        gameTypeForm.items.addElement(groupItem);
        gameTypeForm.items.addElement(versusItem);
        gameTypeForm.items.addElement(versusAltItem);
        gameTypeForm.items.addElement(presetItem);
        gameTypeForm.items.addElement(presetAltItem);
        if (selectedMode == 0) {
            gameTypeForm.titleId = 1;
            gameTypeForm.titleTable = texts[0];
        } else if (selectedMode == 1) {
            gameTypeForm.titleId = 2;
            gameTypeForm.titleTable = texts[0];
        } else if (selectedMode == 2) {
            gameTypeForm.titleId = 3;
            gameTypeForm.titleTable = texts[0];
        } else {
            gameTypeForm.titleId = 15;
            gameTypeForm.titleTable = texts[0];
        }
        selectedLevel = 0;
        gameTypeForm.layout();
    }

    /**
     * Builds a text page from texts[table][index]. Table 11 also gets a second line from the next
     * entry with a fixed suffix and style bit 0x40000, and in demo mode "DEMO" before it. The page
     * is shown and also returned.
     */
    private Form showTextPage(Item back, int table, int index, int lineCount, int titleId, String[] titles) {
        Form page;
        (page = FlowController.createTextForm()).backItem = back;
        if (FlowController.demoMode && table == 11) {
            FlowController.addText(page, "DEMO");
        }
        FlowController.addText(page, texts[table][index + 1 - 1]);
        if (table == 11) {
            FlowController.addText(page, new StringBuffer().append("|").append(texts[table][index + 1]).append(" ").append("1.2.5").toString());
            page.style |= 0x40000;
        }
        page.titleId = titleId;
        page.titleTable = titles;
        showForm(page);
        return page;
    }

    /**
     * Adds lineCount lines from texts[10] starting at index. An icon above -1 adds a break and
     * that image before its line, -2 adds only a break, and -1 adds nothing. icons needs at least
     * lineCount entries.
     */
    private Form showIconPage(Item back, int table, int index, int lineCount, int titleId, String[] titles, int[] icons) {
        Form page;
        (page = FlowController.createTextForm()).backItem = back;
        for (int i = 0; i < lineCount; ++i) {
            int icon;
            if ((icon = icons[i]) > -1) {
                FlowController.addText(page, "|");
                page.add(new Item(4, FlowController.images[icon]));
            } else if (icon == -2) {
                FlowController.addText(page, "|");
            }
            FlowController.addText(page, texts[10][index + i]);
        }
        page.titleId = titleId;
        page.titleTable = titles;
        showForm(page);
        return page;
    }

    /**
     * Queues a form and decides whether it slides in. A framed form with neither 0x100 nor 0x8 in
     * its style has no header. Its height is the summed item heights and spacing plus the header
     * image height, capped at the screen height. When both old and new forms have headers and the
     * old lacks style bit 0x20000, a slide-out starts and drawForm shows the queued form when it
     * ends. A null form goes straight to the base class.
     */
    public final void showForm(Form form) {
        if (form == null) {
            super.showForm(null);
            return;
        }
        boolean framed = (form.style & 0x18) != 0;
        int currentStyle = 0;
        if (currentForm != null) {
            currentStyle = currentForm.style;
        }
        boolean currentFramed = (currentStyle & 0x18) != 0;
        if (framed && (form.style & 0x108) <= 0) {
            pendingHasHeader = false;
            drawHeader = false;
        } else {
            pendingHasHeader = true;
            drawHeader = true;
        }
        pendingForm = form;
        int count = form.items.size();
        int itemsHeight = 0;
        for (int i = 0; i < count; ++i) {
            Item item = (Item) form.items.elementAt(i);
            itemsHeight += item.getHeight() + item.spacing;
        }
        int height;
        if ((height = itemsHeight + (120 - (120 - FlowController.images[1].image.getHeight()))) >= FlowController.screenHeight) {
            height = FlowController.screenHeight;
        }
        pendingHeight = height;
        pendingCount = form.items.size();
        // the current form slides out first; the new one is shown when that ends
        if (headerShown && pendingHasHeader && currentForm != null && (currentForm.style & 0x20000) <= 0) {
            if (currentForm != null) {
                if (currentFramed) {
                    animLength = 4;
                    currentForm.animating = true;
                    currentForm.slideOffset = 0;
                } else {
                    animLength = panelSteps;
                    currentForm.animating = true;
                    currentForm.slideOffset = panelSteps;
                }
                sliding = true;
                slidingOut = true;
                animStart = frameCounter;
                titleX = 10;
                titleTargetX = FlowController.screenWidth;
                // The title moves right at least 5 pixels faster than an even split: on a 240 wide
                // screen with 4 frames, (240 - 10) / 4 + 5 = 62 per frame.
                titleStep = (titleTargetX - titleX) / animLength + 5;
                // A framed new form also closes the header toward headerY - 120 plus twice the
                // logo height, stepping 15 pixels more than a quarter of the distance each frame.
                if (framed) {
                    int logoHeight = FlowController.images[1].image.getHeight();
                    headerClosing = true;
                    headerTargetY = headerY - 120 + logoHeight * 2;
                    headerStep = (headerTargetY - headerY) / 4 - 5 - 10;
                }
            }
            return;
        }
        startPendingTransition();
    }

    /**
     * Shows the queued form, starting its slide-in when it has a header. Unframed forms slide for
     * panelSteps frames and framed forms for 4. The title comes in from the right edge to x 10:
     * with 5 items on a 240 wide screen it steps (10 - 240) / 5 - 5 = -51, and drawForm clamps it
     * at 10. Going from a framed form to an unframed one also opens the header.
     */
    private void startPendingTransition() {
        if (pendingForm == null) {
            return;
        }
        boolean framed = (pendingForm.style & 0x18) != 0;
        int currentStyle = 0;
        if (currentForm != null) {
            currentStyle = currentForm.style;
        }
        boolean currentFramed = (currentStyle & 0x18) != 0;
        panelHeight = pendingHeight;
        headerShown = pendingHasHeader;
        panelSteps = pendingCount == 0 ? 10 : pendingCount;
        if (headerShown && (pendingForm.style & 0x20000) <= 0) {
            if (!framed) {
                pendingForm.animating = true;
                pendingForm.slideOffset = 0;
                animLength = panelSteps;
            } else {
                animLength = 4;
            }
            sliding = true;
            slidingOut = false;
            animStart = frameCounter;
            titleX = FlowController.screenWidth;
            titleTargetX = 10;
            titleStep = (titleTargetX - titleX) / animLength - 5;
            if (!framed && currentFramed) {
                int logoHeight = FlowController.images[1].image.getHeight();
                headerOpening = true;
                headerTargetY = 120 - logoHeight;
                headerStep = (headerTargetY - headerY) / animLength + 5 + 10;
            }
        }
        super.showForm(pendingForm);
    }

    /**
     * Draws the header image at headerY, the form title at titleX and a translucent backdrop
     * below, limited to the smaller of panelHeight and the space above the bottom bar. On a 320
     * high screen with a 40 high image at y 80 and a 20 high bar, the backdrop starts at 100 with
     * 200 rows available.
     */
    private void paintHeader(GraphicsContext g) {
        if ((currentForm.style & 0x20000) != 0) {
            return;
        }
        int logoHeight = FlowController.images[1].image.getHeight();
        if (headerY == -1) {
            headerY = 120 - logoHeight;
        }
        int y = headerY;
        g.drawImage(FlowController.images[1], FlowController.screenWidth >> 1, headerY, Graphics.HCENTER | Graphics.VCENTER);
        int fontHeight = BitmapFont.getAdvance(2);
        if (currentForm.titleTable != null && currentForm.titleId >= 0) {
            BitmapFont.drawString(2, currentForm.titleTable[currentForm.titleId], titleX, y - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
        }
        int barHeight = bottomMargin;
        int space = FlowController.screenHeight - (y + (logoHeight >> 1)) - barHeight;
        int rows = panelHeight < space ? panelHeight : space;
        int width = FlowController.screenWidth;
        int top = y + (logoHeight >> 1);
        // translucent dark backdrop below the header
        int color = 0xa0a | 10 << 16 | 150 << 24;
        // The colour packs to 0x960A0A0A, alpha 150 and 10 in each channel. One row of it is drawn
        // with alpha processing for each backdrop row.
        int[] line = new int[width];
        for (int i = 0; i < line.length; ++i) {
            line[i] = color;
        }
        for (int row = 0; row < rows; ++row) {
            g.graphics.drawRGB(line, 0, width, 0, top + row, width, 1, true);
        }
    }

    protected final Form createStartForm() {
        if (FlowController.compactMode) {
            return super.createStartForm();
        }
        return super.createStartForm();
    }

    /**
     * Packs channels into 0xRRGGBB without masking, so each must be 0 to 255: rgb(130, 160, 130)
     * is 0x82A082.
     */
    private static int rgb(int red, int green, int blue) {
        return blue | green << 8 | red << 16;
    }
}
