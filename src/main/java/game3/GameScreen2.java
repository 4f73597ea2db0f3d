/*
 * Drives one board-game screen: its layout numbers, two players' names, scores and move counters,
 * a title bar, button and group sprites, an eight-row pop-up menu, and a scripted list of steps
 * that show wrapped text panels and switch the screen state. loadScript reads a property block,
 * button sprites and optional groups from the reader the owner MainMenu builds, and readSteps
 * fills stepTable and stepArgs from a separate reader. The byte field state selects how handleKey
 * treats each key: state 103 scrolls the step text panel, and 106, 107, 109 and 127 wait for
 * particular keys. startStep opens a panel, closePanel hands control to parentScreen.advanceStep,
 * and nextStep moves stepIndex, setting state 107 and stepIndex -1 once the list runs out.
 * releaseSprites disposes the sprites and drops the references, including the static indexMap
 * shared by all instances.
 */
package game3;

import javax.microedition.lcdui.Graphics;

/**
 * parentScreen receives the applyStepEvent, advanceStep and resetState calls made from this class,
 * so it must be assigned before a step key, a panel close or forwardToParent arrives;
 * previousState and savedState are separate single slots, so a second save overwrites the first.
 */
public class GameScreen2 {


    /** 画布 */
    public static GraphicsContext canvas;
    /** 主菜单 */
    private MainMenu owner;
    /** 父容器 */
    protected GameScreen2 parentScreen;
    /** 屏幕类型 */
    private int variant;
    /** 宽度 */
    public final int width;
    /** 高度 */
    public final int height;
    /** 选中索引 */
    protected int difficulty;

    /** 是否锁定 */
    protected boolean isLocked = false;
    /** 延迟 */
    protected int delay;
    /** 计数器 */
    protected int counter;
    /** 高亮索引 */
    protected int highlightIndex;

    /** 菜单操作 */
    protected int[] menuActions;

    /** 菜单标签 */
    private String[] menuLabels;
    /** 保存状态 */
    protected int savedState;

    /** 棋盘历史 */
    protected int[][] boardHistory;

    /** 历史索引 */
    protected int historyIndex;
    /** 走棋方 */
    protected byte sideToMove;
    /** 状态数据 */
    protected byte[] stateBytes;
    /** 状态 */
    protected byte state;

    /** 阶段 */
    protected byte phase;

    /** 上一个状态 */
    private byte previousState;
    /** 偏移量 X */
    protected int offsetX;
    /** 偏移量 Y */
    protected int offsetY;
    /** 棋盘 X 偏移 */
    protected int boardShiftX;
    /** 棋盘 Y 偏移 */
    protected int boardShiftY;
    /** 头部精灵 */
    protected Sprite headSprite;
    /** 尾部精灵 */
    protected Sprite tailSprite;
    /** 阴影精灵 */
    protected Sprite shadowSprite;
    /** 发光精灵 */
    protected Sprite glowSprite;

    /** P1 分数 */
    public int scoreP2;
    /** P2 分数 */
    public int scoreP1;

    /** 计数 */
    protected int[] counters = new int[4];
    /** 是否有组 */
    private boolean hasGroups = false;
    /** P1 名字 */
    public String player1Name;
    /** P2 名字 */
    public String player2Name;

    /** 左图标 */
    private Sprite leftIcon;
    /** 右图标 */
    private Sprite rightIcon;
    /** 动作图标 */
    private Sprite[] actionIcons;

    /** 面板左 */
    protected int panelLeft;
    /** 面板右 */
    protected int panelRight;
    /** 标题 Y1 */
    protected int titleY1;
    /** 标题 Y2 */
    protected int titleY2;
    /** 标签偏移 */
    protected int labelOffset;
    /** 标签 Y */
    protected int labelY;

    /** 过渡文本 */
    protected byte[] transitionText;
    /** 结果文本 */
    protected byte[] resultText;
    /** 步数上限 */
    protected byte moveLimit = -1;
    /** 玩家二剩余步数 */
    protected byte player2MovesLeft = -1;
    /** 玩家一剩余步数 */
    protected byte player1MovesLeft = -1;
    /** 预设走法 */
    protected byte[] scriptedMoves;
    /** 预设走法位置 */
    protected int scriptedMovePos = -1;
    /** 计时器 */
    protected int timer;

    /** 按钮 */
    private Sprite[] buttons;
    /** 步骤精灵 ID */
    protected int stepSpriteId = -1;
    /** 备用步骤精灵 ID */
    protected int altStepSpriteId = -1;

    /**
     * One row per group with four bytes: columns 0 to 2 come from the stream, column 0 is the id
     * handed to each of the group's sprites, column 1 is how many sprites the group gets, and
     * column 3 holds the length of its type-1 data record or 0. Null when no groups were read,
     * which selectGroup and drawTitleBar test.
     */
    protected byte[][] groupTable;

    /**
     * Per group, the bytes of the last type-1 record read for it; entries stay null for groups
     * that had no such record.
     */
    protected byte[][] groupData;

    /**
     * All groups' sprites in one flat array, group 0's first, so its length is the sum of
     * groupTable[i][1]; selectGroup reaches it through indexMap.
     */
    protected Sprite[] groupSprites;
    /** 索引映射 */
    public static byte[] indexMap;
    /** 步骤索引 */
    protected byte stepIndex;
    /** 步表 */
    protected byte[][] stepTable;

    /**
     * Arguments of each step, parallel to stepTable. placeStepSprites tests index 0 against -1, and
     * hasStepArg searches from index 1.
     */
    protected byte[][] stepArgs;
    /** 步骤待办 */
    protected boolean stepPending;
    /** 完成步骤 */
    protected boolean stepDone;
    /** 项 */
    private String[] itemLines;
    /** 滚动偏移 */
    private int scrollOffset;
    /** 可见项 */
    private int visibleCount;
    /** 面板 X */
    private int panelX;
    /** 面板 Y */
    private int panelY;
    /** 面板宽度 */
    private int panelWidth;
    /** 面板高度 */
    private int panelHeight;
    /** 标签宽度 */
    private int labelWidth;
    /** 步骤精灵 */
    protected Sprite stepSprite;
    /** 备用步骤精灵 */
    private Sprite altStepSprite;

    public GameScreen2(int screenWidth, int screenHeight, MainMenu owner, int variant) {
        this.width = screenWidth;
        this.height = screenHeight;
        this.owner = owner;
        this.variant = variant;

        // Difficulty 0 makes defaultName pick text entry 63 until setDifficulty changes it.
        this.difficulty = 0;
        // These defaults are upper case, while setPlayerNames compares with lower-case "p one" and
        // "p two" using case-sensitive equals, so passing these strings back keeps them unchanged.
        this.player1Name = "P ONE";
        this.player2Name = "P TWO";
    }

    /**
     * 初始化菜单
     */
    public final void initMenus() {
        // menuActions and menuLabels are parallel: label i names the code at action i, and
        // drawMenu draws one 24 px row per entry in this order.
        this.menuActions = new int[]{
                95,
                93,
                94,
                96,
                97,
                98,
                91,
                99,
        };

        // Sized from menuActions so both arrays hold the same eight entries; adding an action
        // needs a matching label assignment, or drawMenu hits a null label.
        this.menuLabels = new String[this.menuActions.length];
        this.menuLabels[0] = "RESTART GAME";
        this.menuLabels[1] = "NEXT PLAYER";
        this.menuLabels[2] = " - TURN - ";
        this.menuLabels[3] = "PRINT BOARD";
        this.menuLabels[4] = "DRAW NUM";
        this.menuLabels[5] = "STEP BACK";
        this.menuLabels[6] = "WIN GAME";
        this.menuLabels[7] = "BACK TO GAME";
        // Highlight starts on the first row, RESTART GAME.
        this.highlightIndex = 0;
    }

    /**
     * 处理数据
     * @param reader the reader
     */
    public void handleData(SafeDataReader reader) {
    }

    /**
     *
     * 加载游戏数据
     *
     * @param withButtons 是否读取按钮
     * @param withGroups 是否读取组
     */
    public final void loadScript(boolean withButtons, boolean withGroups) {
        // With neither flag set there is nothing to keep, so buildPath is not called and no reader
        // is opened.
        if (!withButtons
                && !withGroups) {
            return;
        }

        SafeDataReader reader;
        // A null reader leaves buttons, groups and board shifts as they were.
        if ((reader = this.owner.buildPath(withGroups)) != null) {
            // Header: one short and three bytes are read only to move past them.
            reader.readShort();

            reader.readByte();
            reader.readByte();
            reader.readByte();

            // Count of property records that follow; zero or negative skips the loop.
            short count = reader.readShort();

            // property records: only types 4 and 5 are kept, the rest are skipped
            for (int i = 0; i < count; i++) {
                // Tag byte, then payload: tags 1, 3, 6 to 9, 13 and 14 carry one byte, 16 a short,
                // and 2, 10, 11, 12 and 15 a short length followed by that many bytes, read and
                // dropped. An unknown tag reads no payload, so its data would be taken as the next
                // tag.
                switch (reader.readByte()) {
                    case 1:
                        reader.readByte();

                        break;
                    case 2: {
                        short len;
                        byte[] bytes = new byte[len = reader.readShort()];
                        for (int j = 0; j < len; j++) {
                            bytes[j] = reader.readByte();
                        }

                        break;
                    }
                    case 3:
                        reader.readByte();

                        break;
                    case 4:
                        // Stored from a signed byte, so the shift lies in -128 to 127; tag 5 sets
                        // boardShiftY the same way.
                        this.boardShiftX = reader.readByte();

                        break;
                    case 5:
                        this.boardShiftY = reader.readByte();

                        break;
                    case 6:
                        reader.readByte();

                        break;
                    case 7:
                        reader.readByte();

                        break;
                    case 8:
                        reader.readByte();

                        break;
                    case 9:
                        reader.readByte();

                        break;
                    case 10: {
                        short len;
                        byte[] bytes = new byte[len = reader.readShort()];
                        for (int j = 0; j < len; j++) {
                            bytes[j] = reader.readByte();
                        }

                        break;
                    }
                    case 11: {
                        short len;
                        byte[] bytes = new byte[len = reader.readShort()];
                        for (int j = 0; j < len; j++) {
                            bytes[j] = reader.readByte();
                        }

                        break;
                    }
                    case 12: {
                        short len;
                        byte[] bytes = new byte[len = reader.readShort()];
                        for (int j = 0; j < len; j++) {
                            bytes[j] = reader.readByte();
                        }

                        break;
                    }
                    case 13:
                        reader.readByte();

                        break;
                    case 14:
                        reader.readByte();

                        break;
                    case 15: {
                        short len;
                        byte[] bytes = new byte[len = reader.readShort()];
                        for (int j = 0; j < len; j++) {
                            bytes[j] = reader.readByte();
                        }

                        break;
                    }
                    case 16:
                        reader.readShort();

                        break;
                    default:
                        break;
                }
            }

            // When buttons are not wanted they are still parsed record by record and disposed,
            // because the group section only starts after them.
            if (withButtons) {
                this.readButtons(reader);

            } else {
                short len = reader.readShort();
                for (int i = 0; i < len; i++) {
                    // Each Sprite(reader) consumes its own record from the stream, which keeps the
                    // reader aligned.
                    new Sprite(reader).dispose();
                }
            }

            // Groups come last in the stream, so this must follow the button section.
            if (withGroups) {
                this.readGroups(reader);
            }

            // Closed only after every section has been read; the early return on a null reader
            // skips it.
            reader.close();
        }
    }

    /**
     *
     * 初始化精灵
     *
     * @param leftAvatar avatar index of the left icon
     * @param rightAvatar avatar index of the right icon
     */
    protected final void initSprites(int leftAvatar, int rightAvatar) {
        // A negative avatar id leaves that icon null, and drawTitleBar then draws no icon there.
        leftAvatar = GameMenuScreen.getAvatarId(leftAvatar);
        // getAvatarId maps each argument before the sign test; the mapped value becomes the sprite
        // id.
        rightAvatar = GameMenuScreen.getAvatarId(rightAvatar);
        if (leftAvatar
                >= 0) {
            this.leftIcon = new Sprite(leftAvatar);
        }
        if (rightAvatar
                >= 0) {
            this.rightIcon = new Sprite(rightAvatar);
        }

        // actionIcons[0] derives from headSprite and actionIcons[1] from tailSprite; drawTitleBar
        // draws the first at the titleY2 row and the second at the titleY1 row, and indexes both
        // without a null check, so this method must run before it.
        this.actionIcons = new Sprite[2];
        this.actionIcons[0] = new Sprite(this.headSprite, 0);
        this.actionIcons[1] = new Sprite(this.tailSprite, 0);

        // Width of image 27, used by startStep to narrow the text wrap to 212 - labelWidth and by
        // drawItemPanel to place the scroll arrows at the panel's right edge.
        this.labelWidth = FlowController.getImageWidth(27);
    }

    /**
     *
     * 读取按钮
     *
     * @param reader the reader
     */
    protected final void readButtons(SafeDataReader reader) {
        // Button count from the stream; the array is replaced on every call.
        short count = reader.readShort();
        this.buttons = (null);
        this.buttons
                = new Sprite[count];

        for (int i = 0; i < count; i++) {
            Sprite sprite;
            // A sprite whose state is zero or negative is put on index 0 before its first update.
            if ((sprite = new Sprite(reader)).state <= 0) {
                sprite.setIndex(0);
            }

            // The first update, then the same onState(1) that showButtons applies, so buttons
            // start in that state.
            sprite.update();
            sprite.onState(1);

            // Advances the sprite flags more times; for example flags 3 gives four update calls in
            // total, counting the one above.
            if (sprite.flags > 0) {
                for (int j = 0; j < sprite.flags; j++) {
                    sprite.update();
                }
            }

            this.buttons[i] = sprite;
        }
    }

    /**
     *
     * 读取组
     *
     * @param reader the reader
     */
    protected final void readGroups(SafeDataReader reader) {
        // A zero or negative count leaves groupTable null and hasGroups false, so score drawing and
        // group selection stay off.
        short count = reader.readShort();
        int total = 0;

        if (count
                > 0) {
            // Three columns come from the stream and column 3 is filled below from the data
            // record.
            this.groupTable = (new byte[count][4]);
            this.groupData
                    = new byte[count][];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 3; j++) {
                    this.groupTable[i][j] = reader.readByte();
                }

                // Number of sub-records for this group; column 3 stays 0 unless a tag-1 record
                // appears.
                short subCount = reader.readShort();
                this.groupTable[i][3] = 0;

                for (int j = 0; j < subCount; j++) {
                    // Only tag 1 has a payload read here; any other tag reads nothing further, so
                    // the next byte is taken as a new tag.
                    switch (reader.readByte()) {
                        case 1:
                            short len;
                            byte[] bytes = new byte[len = reader.readShort()];
                            for (int k = 0; k < len; k++) {
                                bytes[k] = reader.readByte();
                            }

                            // A later tag-1 record for the same group replaces the earlier bytes.
                            this.groupData[i] = bytes;
                            // The cast keeps the low 8 bits of the length, so a 200-byte record is
                            // stored as -56.
                            this.groupTable[i][3] = (byte) len;

                            break;
                        default:
                            break;
                    }
                }

                // Sums the per-group sprite counts, for example counts 2 and 3 give 5 sprites.
                total += this.groupTable[i][1];
            }

            this.groupSprites = new Sprite[total];
            int index = 0;
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < this.groupTable[i][1]; j++) {
                    // Continuing that example, slots 0 and 1 get group 0's id and slots 2 to 4 get
                    // group 1's id.
                    this.groupSprites[index] = new Sprite(this.groupTable[i][0]);
                    index++;
                }
            }

            // Turns on score drawing in drawTitleBar.
            this.hasGroups = true;

        } else {
            this.groupTable = (null);
        }
    }

    /**
     *
     * 读取步骤
     *
     * @param reader the reader
     */
    public final void readSteps(SafeDataReader reader) {
        short count;
        if ((count = reader.readShort()) > 0) {
            // Steps restart at the first entry, marked pending until a key or event starts it.
            this.stepIndex = 0;
            this.stepPending = true;
            // Each row holds three bytes: [0] the panel position used by startStep, [1] the text
            // id (-1 means no panel), and [2] the event code read by applyStepEvent, advanceStep
            // and placeStepSprites.
            this.stepTable = (new byte[count][3]);
            this.stepArgs
                    = new byte[count][];
            for (int i = 0; i < count; i++) {
                this.stepTable[i][0] = reader.readByte();
                this.stepTable[i][1] = reader.readByte();
                this.stepTable[i][2] = reader.readByte();

                short len;
                // Argument block of the step, with a short length prefix; placeStepSprites reads
                // index 0 of it, so each block needs at least one byte.
                byte[] bytes = new byte[len = reader.readShort()];
                for (int j = 0; j < len; j++) {
                    bytes[j] = reader.readByte();
                }

                this.stepArgs[i] = bytes;
                // A trailing short per step is read only to stay aligned.
                reader.readShort();
            }

            // stepSpriteId must be set before this call. The step sprite starts hidden on frame 35
            // at offset 0, the same pose that event 106 restores.
            if (this.stepSpriteId >= 0) {
                this.stepSprite = new Sprite(this.stepSpriteId);
                this.stepSprite.setVisible(false);
                this.stepSprite.setIndex(35);
                this.stepSprite.update();
                this.stepSprite.setOffset(0, 0);
            }

            // Created only when altStepSpriteId was set before this call, and starts hidden.
            if (this.altStepSpriteId >= 0) {
                this.altStepSprite = new Sprite(this.altStepSpriteId);
                this.altStepSprite.setVisible(false);
            }

        } else {
            // With no steps stepIndex is -1, so handleKey's step branch, the step icon in
            // drawButtons and placeStepSprites all stay inactive.
            this.stepPending = true;
            this.stepTable = (null);
            this.stepArgs
                    = null;
            this.stepIndex = -1;
        }
    }

    /**
     * Draw
     */
    public void draw() {
    }

    /**
     * On draw
     */
    public final void drawButtons() {

        // Centered in the area above bottomMargin, since >> binds after -: height 320 with
        // bottomMargin 40 gives y = 140.
        GameImage background = FlowController.images[5];
        canvas.drawImage(background, this.width >> 1, this.height
                - GameMenuScreen.bottomMargin >> 1, Graphics.HCENTER | Graphics.VCENTER);

        if (this.buttons
                != null) {
            for (int i = 0; i < this.buttons.length; i++) {
                // Every button is drawn at that same centre and advanced once per frame.
                this.buttons[i].draw(this.width >> 1, this.height
                        - GameMenuScreen.bottomMargin >> 1);
                this.buttons[i].update();
            }
        }

        GameScreen2 screen = this;
        // Anchored to the bottom centre of the screen.
        canvas.drawImage(FlowController.images[18], screen.width >> 1, screen.height, Graphics.HCENTER | Graphics.BOTTOM);

        // frameWidth treats image 19 as four equal frames across, so the right-hand image sits
        // flush with the right edge.
        int buttonHeight = FlowController.getImageHeight(19);
        if (!GameScreen.wantsExit) {

            int frameWidth = FlowController.getImageWidth(19) / 4;
            Dialog.drawSprite(FlowController.images[19], screen.width - frameWidth, screen.height - buttonHeight, 4, 1, 1, 0);

            // Only one left-hand image is drawn, chosen in this order: state 94 passes 3; menu
            // items or an open text panel pass 0; an active step with text, outside states 101 and
            // 102, neither pending nor done, passes 2; otherwise none.
            if (screen.state == 94) {
                Dialog.drawSprite(FlowController.images[19], 0, screen.height
                        - buttonHeight, 4, 1, 3, 0);

            } else if (MainMenu.hasItems()) {
                Dialog.drawSprite(FlowController.images[19], 0, screen.height
                        - buttonHeight, 4, 1, 0, 0);

            } else if (screen.itemLines != null) {
                Dialog.drawSprite(FlowController.images[19], 0, screen.height
                        - buttonHeight, 4, 1, 0, 0);

            } else if (screen.stepIndex
                    > -1 && screen.stepTable[screen.stepIndex][1]
                    > -1 && screen.state != 102
                    && screen.state != 101 && !screen.stepPending
                    && !screen.stepDone) {
                Dialog.drawSprite(FlowController.images[19], 0, screen.height
                        - buttonHeight, 4, 1, 2, 0);
            }


        }

    }

    /**
     * Draw header
     */
    public void drawHeader() {
    }

    /**
     *
     * 处理按键
     *
     * @param key the key code
     * @return true 如处理
     */
    public boolean handleKey(int key) {
        // States 101 to 109 and 127 are handled first; the other states, and 106 or 109 after
        // their own keys, fall through to the step branch below.
        switch (this.state) {
            // These states swallow nothing: false is returned without reaching the step branch.
            case 101:
            case 102:
                return false;
            // Text panel keys: 2 pages forward or closes on the last page, 32 and 64 move one
            // line, 128 closes.
            case 103:
                switch (key) {
                    case 2:
                        // Closes once the page already shows the last line; for 10 lines with 3
                        // visible, offset 7 closes because 7 + 3 > 9.
                        if (this.scrollOffset + this.visibleCount
                                > this.itemLines.length - 1) {
                            this.closePanel((byte) -1);
                            break;
                        }
                        // Offset 6 becomes 9, then is clamped to 10 - 3 = 7 so the last page is
                        // full.
                        this.scrollOffset += this.visibleCount;
                        if (this.scrollOffset
                                > this.itemLines.length - this.visibleCount) {
                            this.scrollOffset = this.itemLines.length - this.visibleCount;
                        }
                        // When there are fewer lines than visibleCount the clamp above goes
                        // negative, for example 2 - 3 = -1, and this puts it back to 0.
                        if (this.scrollOffset
                                < 0) {
                            this.scrollOffset = 0;
                        }



                        break;
                    case 32:
                        if (--this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }

                        break;
                    case 64:
                        if (++this.scrollOffset
                                > this.itemLines.length - this.visibleCount) {
                            this.scrollOffset = this.itemLines.length - this.visibleCount;
                        }
                        if (this.scrollOffset
                                < 0) {
                            this.scrollOffset = 0;
                        }



                        break;
                    case 128:
                        this.closePanel((byte) -1);

                        break;
                    default:
                        break;
                }
                // Every key counts as handled while the panel is open.
                return true;
            case 106:
            case 109:
                switch (key) {
                    // Key 2 moves to the next step; if one exists its event is applied on
                    // parentScreen and its panel is opened, or, when it has no text,
                    // parentScreen.advanceStep acts on it at once.
                    case 2:
                        nextStep();

                        if (this.stepIndex > -1) {
                            this.stepPending = false;

                            this.parentScreen.applyStepEvent();

                            if (!this.startStep()) {
                                this.parentScreen.advanceStep();
                            }

                        } else {
                            // nextStep already sets 107 when the list ends; state stays 107 here.
                            this.state = 107;
                        }

                        break;
                    default:
                        break;
                }
                // Falls through to the step branch, so key 128 in these states reopens the current
                // step's panel.
                break;
            case 107:
                // Any key with bit 2 set ends the screen through GameScreen.exitCode = 4.
                if ((key & 2) != 0) {
                    GameScreen.exitCode
                            = 4;
                }
                return true;
            case 127:
                // Only keys with bit 2 set trigger onSelect; every key is reported handled.
                if ((key & 2) != 0) {
                    this.onSelect();
                }


                return true;
            default:
                break;
        }

        // Outside the special states, key 128 reopens the current step's text; the result of
        // startStep is ignored, so true is returned even for a step without text.
        if (this.stepIndex
                > -1 && this.stepTable != null && !this.stepDone) {
            switch (key) {
                case 128:
                    this.startStep();

                    return true;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * On update
     */
    public void onUpdate() {
    }

    /**
     *
     * 选择组
     *
     * @param index the index into the index map
     * @return the boolean
     */
    public final boolean selectGroup(int index) {
        // No groups loaded means no selection.
        if (this.groupTable == null) {
            return false;
        }
        // indexMap must be non-null here; it turns the caller's index into a groupSprites slot,
        // with -1 meaning nothing is there.
        if ((index = indexMap[index]) != -1) {
            // Flags 1, 2, 4 and 5 forward command 10 and flag 3 forwards 9; any other flag
            // forwards nothing but still returns true.
            switch (this.groupSprites[index].flags) {
                case 1:
                case 2:
                case 4:
                case 5:
                    MainMenu.forwardCommand(10);
                    break;
                case 3:
                    MainMenu.forwardCommand(9);
                    break;
                default:
                    break;
            }

            return true;
        }

        return false;
    }

    /**
     * 释放精灵
     */
    public void releaseSprites() {

        // Each sprite is disposed before its reference is dropped, and the null checks let this
        // run after a partial load.
        if (this.leftIcon != null) {
            this.leftIcon.dispose();
        }
        this.leftIcon = (null);
        if (this.rightIcon != null) {
            this.rightIcon.dispose();
        }
        this.rightIcon = (null);

        if (this.actionIcons != null) {
            for (int i = 0; i < this.actionIcons.length; i++) {
                this.actionIcons[i].dispose();
                this.actionIcons[i] = (null);
            }
            this.actionIcons = (null);
        }

        this.resultText = (null);
        this.transitionText = (null);

        if (this.buttons != null) {
            // Buttons are disposed and their slots nulled; the array itself is kept.
            for (int i = 0; i < this.buttons.length; i++) {
                this.buttons[i].dispose();
                this.buttons[i] = (null);
            }
        }

        if (this.stepSprite != null) {
            this.stepSprite.dispose();
        }
        this.stepSprite = (null);
        if (this.altStepSprite != null) {
            this.altStepSprite.dispose();
        }
        this.altStepSprite = (null);

        // With owner null, a later loadScript would call buildPath on null, so this screen cannot
        // reload after release.
        this.owner = null;
        this.groupTable = (null);
        this.groupData
                = null;
        // indexMap is static, so this clears it for every instance.
        indexMap = null;

        if (this.groupSprites != null && this.groupSprites != null) {
            for (int i = 0; i < this.groupSprites.length; i++) {
                this.groupSprites[i].dispose();
                this.groupSprites[i] = (null);
            }
        }

        this.scriptedMoves = (null);
        // stepIndex -1 and a null stepTable switch off step keys, drawing and the step icon.
        this.stepIndex = -1;
        this.stepTable = (null);
        this.stepArgs
                = null;
        this.itemLines = (null);
        // Resetting the ids means a later readSteps creates no step sprites unless they are set
        // again.
        this.stepSpriteId = -1;
        this.altStepSpriteId = -1;
        this.parentScreen = null;



    }

    /**
     *
     * 向目标移动精灵
     *
     * @param sprite the sprite
     * @param x the x position
     * @param y the y position
     * @param col overwritten with the current column
     * @param row overwritten with the current row
     * @param targetCol the target col
     * @param targetRow the target row
     * @return the boolean
     */
    public static boolean moveTowards(Sprite sprite, int x, int y, int col, int row, int targetCol,
            int targetRow) {
        // The current cell comes from the sprite offset relative to (x, y) in 24 px cells; integer
        // division truncates, so an offset of 47 px gives column 1. col and row are parameter
        // copies, so the caller's values never change.
        col = (sprite.getOffsetX() - x) / 24;
        row = (sprite.getOffsetY() - y) / 24;

        // Moves one cell per call, columns before rows, and returns false for every move; true
        // only when the sprite was already on the target at the call. From (0,0) to (2,1): column
        // 1, column 2, row 1 with setIndex(32), then the fourth call returns true.
        if (col
                != targetCol) {
            if (targetCol < col) {
                col--;
            } else {
                col++;
            }
            sprite.setOffsetX(x + col * 24);

            if (col == targetCol
                    && row == targetRow) {
                sprite.setIndex(32);
            }

            return false;

        } else if (row
                != targetRow) {
            if (targetRow < row) {
                row--;
            } else {
                row++;
            }
            sprite.setOffsetY(y + row * 24);

            if (col == targetCol
                    && row == targetRow) {
                sprite.setIndex(32);
            }

            return false;
        }

        return true;
    }

    /**
     *
     * 设置难度
     *
     * @param level the difficulty level
     */
    public void setDifficulty(int level) {
        // Only affects names chosen by defaultName on later setPlayerNames calls with null.
        this.difficulty
                = level;
    }

    /**
     * Called when Player 1 / Player 2 names are meant to be changed
     *
     * @param player1 the first name
     * @param player2 the second name
     */
    public final void setPlayerNames(String player1, String player2) {

        GameScreen2 self1;
        String name1;
        // Only the exact lower-case "p one" is replaced by text 66; the second player uses the
        // same text for "p two".
        if (player1
                != null && player1.equals("p one")) {
            self1 = this;
            name1 = GameMenuScreen.getStringById(66);
        } else {

            self1 = this;
            // null falls back to a name chosen by difficulty.
            name1 = player1 == null ? defaultName() : player1;

        }
        self1.player1Name = name1;

        GameScreen2 self2;
        String name2;
        if (player2
                != null && player2.equals("p two")) {
            self2 = this;
            name2 = GameMenuScreen.getStringById(66);
        } else {

            self2 = this;
            name2 = player2 == null ? defaultName() : player2;
        }
        self2.player2Name = name2;
    }

    /**
     * 默认名字
     * @return the string
     */
    private String defaultName() {
        // Levels 0 to 2 read entries 63 to 65 of table 0; any other level returns the literal
        // name.
        switch (this.difficulty) {
            case 0:
                return GameMenuScreen.getStringFromTable(0, 63);
            case 1:
                return GameMenuScreen.getStringFromTable(0, 64);
            case 2:
                return GameMenuScreen.getStringFromTable(0, 65);
            default:
                return "WALL E";
        }
    }

    /**
     *
     * Sets up the menu items and switches to state 100
     *
     * @param table text table passed to the menu
     * @param index text index passed to the menu
     * @param ignored not used
     * @param top top passed to the menu
     * @param wrapWidth wrap width passed to the menu
     * @param boxHeight box height passed to the menu
     */
    public final void beginTransition(int table, int index, int ignored, int top, int wrapWidth, int boxHeight) {
        // The third argument to setItems is always 10, whatever was passed as ignored.
        MainMenu.setItems(table, index, 10, top, wrapWidth, boxHeight);

        this.showButtons();
        // Saved so resume can restore it; startStep uses the same slot.
        this.previousState = this.state;
        // State 100 is one of the two states for which setButtonsForState and forwardToParent show
        // the buttons.
        this.state
                = 100;
    }

    /**
     * 开始步骤
     * @return the boolean
     */
    public final boolean startStep() {
        // Requires stepIndex to point at an existing row.
        byte textId = this.stepTable[this.stepIndex][1];
        byte position = this.stepTable[this.stepIndex][0];

        // No text: callers then run parentScreen.advanceStep directly instead of waiting for the
        // panel to close.
        if (textId == -1) {
            return false;

        } else {
            // closePanel restores this state when the panel closes.
            this.previousState = this.state;
            this.state
                    = 103;

            // The text table index is computeIndex(groups loaded) + 4 and the entry is textId;
            // lines wrap at 212 - labelWidth to leave room for the scroll arrows.
            this.itemLines = Form.wrapText(GameMenuScreen.getStringFromTable(MainMenu.computeIndex(this.groupTable
                    != null) + 4, textId),
                    212 - this.labelWidth, 0);
            this.stepDone = false;

            this.scrollOffset
                    = 0;
            // Lines that fit in 39 px; a font advance of 12 gives 39 / 13 = 3 visible lines,
            // matching the spacing drawItemPanel uses.
            this.visibleCount = 39 / (BitmapFont.getAdvance(0) + 1);
            // Centers the 228 px panel: a 240 px screen gives x = 6.
            this.panelX = this.width - 228 >> 1;

            // 1: top, 3: bottom, otherwise centered
            this.panelY = position
                    == 1 ? 0 : (position == 3 ? this.height - 50 - GameMenuScreen.bottomMargin : (this.height
                    - GameMenuScreen.bottomMargin >> 1) - 25);

            // The 50 px height here is the one panelY already assumed: with height 320 and
            // bottomMargin 40, position 3 gives y 230 and a centred panel gives (280 >> 1) - 25 =
            // 115.
            this.panelWidth
                    = 228;
            this.panelHeight
                    = 50;

            return true;
        }
    }

    /**
     * 应用步骤事件
     */
    public void applyStepEvent() {
        // Called on parentScreen, so subclasses may override it. Every handled event except 109
        // uses stepSprite, which exists only when stepSpriteId was non-negative at readSteps.
        switch (this.stepTable[this.stepIndex][2]) {
            // 104 and 107 hide the step sprite, 105, 108 and 111 show it, and 109 leaves it as is.
            case 104:
                this.stepSprite.setVisible(false);

                break;
            case 105:
            case 108:
                this.stepSprite.setVisible(true);

                break;
            // Shown again in the same frame-35, zero-offset pose that readSteps sets up.
            case 106:
                this.stepSprite.setVisible(true);

                this.stepSprite.setIndex(35);
                this.stepSprite.update();
                this.stepSprite.setOffset(0, 0);

                break;
            case 107:
                this.stepSprite.setVisible(false);
                break;
            case 109:
                break;
            case 111:
                this.stepSprite.setVisible(true);

                break;
            default:
                break;
        }
    }

    /**
     *
     * Advances to next step
     *
     * @return true 成功
     */
    public boolean advanceStep() {
        // Acts on the event code of the step whose panel just closed or which had no text.
        switch (this.stepTable[this.stepIndex][2]) {
            // Event 104 continues straight to the next step without waiting for a key; steps that
            // have no text recurse through parentScreen.advanceStep one level each. It returns
            // false before the key fields are cleared.
            case 104:
                nextStep();

                this.stepPending = false;

                if (this.stepIndex > -1) {
                    this.parentScreen.applyStepEvent();

                    if (!this.startStep()) {
                        this.parentScreen.advanceStep();
                    }

                } else {
                    this.state = 107;
                }

                return false;
            // Events 105, 106 and 109 put state on the same code; handleKey then waits for key 2
            // in 106 and 109, and pauseState accepts 105.
            case 105:
                this.state = 105;

                break;
            case 106:
                this.state = 106;

                break;
            // Ends the script and sets GameScreen.exitCode to 4.
            case 107:
                this.state = 107;

                this.stepDone
                        = true;

                GameScreen.exitCode
                        = 4;
                break;
            // State 3 with stepDone set stops key 128 from reopening panels and hides the step
            // icon in drawButtons.
            case 108:
                this.state = 3;
                this.stepDone
                        = true;

                break;
            case 109:
                this.state = 109;

                break;
            default:
                break;
        }

        // Every event other than 104 clears these two GameScreen key fields before returning true.
        GameScreen.keyState
                = 0;
        GameScreen.keyFlags
                = 0;

        return true;
    }

    /**
     *
     * Does the current step list the given value among its arguments?
     *
     * @param value the value to look for
     * @return the boolean
     */
    public final boolean hasStepArg(int value) {
        // Index 0 is never compared: for arguments {3, 10, 11}, hasStepArg(3) is false and
        // hasStepArg(11) is true.
        int i = 1;

        // Fewer than two entries leaves nothing to search.
        if (this.stepArgs[this.stepIndex].length < 2) {
            return false;

        } else {
            do {
                if (value
                        == this.stepArgs[this.stepIndex][i]) {

                    return true;
                }
                i++;
            } while (i < this.stepArgs[this.stepIndex].length);
        }

        return false;
    }

    /**
     * Advances to the next step
     */
    public final void nextStep() {
        // Does nothing without steps or once the list has ended.
        if (this.stepTable != null
                && this.stepIndex > -1) {
            // With three steps, index 2 becomes 3, which fails the test, so state becomes 107 and
            // stepIndex -1.
            if (++this.stepIndex < this.stepTable.length) {
                this.stepPending
                        = true;

            } else {
                this.state = 107;

                this.stepIndex = -1;
            }
        }
    }

    /**
     *
     * 恢复
     *
     * @param ignored not used
     */
    public final void resume(byte ignored) {

        // Restores the state saved by beginTransition or startStep, whichever saved last.
        this.hideButtons();
        this.state = this.previousState;

    }

    /**
     *
     * 关闭面板
     *
     * @param ignored not used
     */
    private void closePanel(byte ignored) {
        // Cleared before advancing so drawButtons no longer treats the panel as open. parentScreen must
        // be set.
        this.itemLines = (null);
        // advanceStep runs on parentScreen and, for events 105 to 109, sets that screen's state
        // after this restore.
        this.state = this.previousState;
        this.parentScreen.advanceStep();
    }

    /**
     * 选择回调
     */
    protected void onSelect() {
        // Buttons are switched by onState(1) before the menu opens.
        this.showButtons();

        byte table = -1;
        byte index = -1;

        // Without a result text, MainMenu.openAt receives -1, -1.
        if (this.resultText
                != null) {
            // The first two bytes of resultText are the table and index.
            table = this.resultText[0];
            index = this.resultText[1];
        }

        MainMenu.openAt(table, index);



    }

    /**
     * 根据状态显示或隐藏按钮
     */
    public final void setButtonsForState() {
        // Only states 100 and 101 show the buttons; every other state hides them.
        if (this.state == 100
                || this.state == 101) {
            this.showButtons();

        } else {
            this.hideButtons();
        }
    }

    /**
     * 转发父级
     */
    public final void forwardToParent() {
        // In states other than 100 and 101 the parent screen is reset instead of the buttons being
        // hidden.
        if (this.state == 100
                || this.state == 101) {
            this.showButtons();

        } else {
            this.parentScreen.resetState();
        }
    }

    /**
     * 重置状态
     */
    public void resetState() {

        // Clears the panel text, so drawButtons and the panel no longer see an open panel.
        this.itemLines = (null);
        MainMenu.clearItems();

        // Both flags start at moveLimit; in demo mode without steps, both take
        // GameMenuScreen.musicFlag.
        this.player2MovesLeft
                = this.moveLimit;
        this.player1MovesLeft
                = this.moveLimit;

        if (FlowController.demoMode && this.stepTable == null) {
            this.player2MovesLeft
                    = this.player1MovesLeft
                    = GameMenuScreen.musicFlag;

        }
        // scriptedMovePos restarts at 0 only when scriptedMoves is set; otherwise it keeps its
        // value.
        if (this.scriptedMoves
                != null) {
            this.scriptedMovePos
                    = 0;
        }

        // Phase and both scores return to zero for a new round.
        this.phase
                = 0;
        this.scoreP2
                = 0;
        this.scoreP1
                = 0;

        // The step sprite is hidden only when steps and the sprite both exist.
        if (this.stepTable != null && this.stepSprite != null) {
            this.stepSprite.setVisible(false);
        }

        // With steps the script restarts at step 0 and is pending; without steps stepIndex stays
        // -1.
        this.stepPending
                = this.stepTable != null;
        this.stepIndex
                = this.stepTable != null ? (byte) 0 : -1;

        // resultLabels must be at least as long as resultPoints.
        for (int i = 0; i < MainMenu.resultPoints.length; i++) {
            MainMenu.resultPoints[i] = 0;
            MainMenu.resultLabels[i] = "";
        }

        // All four counters return to zero.
        for (int i = 0; i < this.counters.length; i++) {
            this.counters[i] = 0;
        }
    }

    /**
     * 暂停当前状态并切换到菜单
     */
    public final void pauseState() {
        // Only states 1, 103, 104 and 105 can be paused; any other state is left unchanged.
        if (this.state == 1

                || this.state == 105
                || this.state == 104
                || this.state == 103) {
            // savedState is separate from previousState, so pausing does not disturb a saved panel
            // or transition state.
            this.savedState = this.state;
            this.state
                    = 92;

            this.highlightIndex
                    = 0;
        }
    }

    /**
     *
     * 交换图标
     *
     * @param player the active player
     */
    public final void swapIcons(int player) {
        // Player 0 puts the left icon on index 1 and the right on 0, player 1 the reverse; other
        // values change nothing.
        if (player
                == 0) {
            if (this.leftIcon != null) {
                this.leftIcon.setIndex(1);
                this.leftIcon.update();
            }

            if (this.rightIcon != null) {
                this.rightIcon.setIndex(0);
                this.rightIcon.update();
            }

        } else if (player
                == 1) {
            if (this.rightIcon != null) {
                this.rightIcon.setIndex(1);
                this.rightIcon.update();
            }

            if (this.leftIcon != null) {
                this.leftIcon.setIndex(0);
                this.leftIcon.update();
            }
        }
    }

    /**
     * 隐藏按钮
     */
    public final void hideButtons() {
        if (this.buttons
                != null) {
            for (int i = 0; i < this.buttons.length; i++) {
                this.buttons[i].onState(2);
            }
        }
    }

    /**
     * 显示按钮
     */
    public final void showButtons() {
        if (this.buttons
                != null) {
            for (int i = 0; i < this.buttons.length; i++) {
                this.buttons[i].onState(1);
            }
        }
    }

    /**
     *
     * 绘制标题栏
     *
     * @param activePlayer 0 高亮上方栏, 否则高亮下方栏
     */
    public final void drawTitleBar(int activePlayer) {
        // centerX is the horizontal centre of the panel; each bar is 199 by 35 px, starting at
        // centerX - 100 and titleY - 18.
        int centerX = this.panelLeft + this.panelRight >> 1;

        // Both bars are filled before outlining, so the previous frame's outline colour is
        // covered.
        canvas.setColor(GameMenuScreen.backgroundColor);
        canvas.fillRect(centerX - 100, this.titleY1
                - 18, 199, 35);
        canvas.fillRect(centerX - 100, this.titleY2
                - 18, 199, 35);

        if (activePlayer
                == 0) {
            canvas.setColor(0);
            // Two rectangles one pixel apart give a 2 px border; the other bar gets the other
            // colour.
            canvas.drawRect(centerX - 100, this.titleY1
                    - 18, 199, 35);
            canvas.drawRect(centerX - 100 + 1, this.titleY1
                    - 18 + 1, 197, 33);

            canvas.setColor(16777215);
            canvas.drawRect(centerX - 100, this.titleY2
                    - 18, 199, 35);
            canvas.drawRect(centerX - 100 + 1, this.titleY2
                    - 18 + 1, 197, 33);

        } else {
            canvas.setColor(16777215);
            canvas.drawRect(centerX - 100, this.titleY1
                    - 18, 199, 35);
            canvas.drawRect(centerX - 100 + 1, this.titleY1
                    - 18 + 1, 197, 33);

            canvas.setColor(0);
            canvas.drawRect(centerX - 100, this.titleY2
                    - 18, 199, 35);
            canvas.drawRect(centerX - 100 + 1, this.titleY2
                    - 18 + 1, 197, 33);
        }

        // Icons sit 20 px in from the panel edges: panelLeft 10 and panelRight 230 give leftX 30
        // and rightX 210, with bars from x 20 to 219.
        int leftX = this.panelLeft + 4
                + 16;
        int rightX = this.panelRight - 4
                - 16;

        if (this.leftIcon != null) {
            // The left icon and player1Name share the titleY2 row, the right icon and player2Name
            // the titleY1 row.
            this.leftIcon.draw(leftX, this.titleY2);
            this.leftIcon.update();
        }

        if (this.rightIcon != null) {
            this.rightIcon.draw(rightX, this.titleY1);
            this.rightIcon.update();
        }

        GameScreen2 self1 = this;
        // Action icons animate only when groups were loaded; in states 1 to 3 any icon whose
        // animation id is not 0 is set back to index 0.
        if (self1.groupTable != null) {
            switch (self1.state) {
                case 1:
                case 2:
                case 3:
                    if (self1.actionIcons[0].getAnimId() != 0) {
                        self1.actionIcons[0].setIndex(0);
                    }
                    if (self1.actionIcons[1].getAnimId() != 0) {
                        self1.actionIcons[1].setIndex(0);
                    }
                    break;
                default:
                    break;
            }

            self1.actionIcons[0].update();
            self1.actionIcons[1].update();
        }

        this.actionIcons[0].draw(rightX, this.titleY2);
        this.actionIcons[1].draw(leftX, this.titleY1);

        // Names start 20 px further in: 50 and 190 in the example above.
        leftX += 20;
        rightX -= 20;

        BitmapFont.drawString(2, this.player1Name, leftX, this.titleY2
                - 1, Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(2, this.player2Name, rightX, this.titleY1
                - 1, Graphics.BOTTOM | Graphics.RIGHT);

        if (this.hasGroups) {
            Dialog.drawNumber(FlowController.images[13], this.scoreP1, 6, rightX, this.titleY1
                    + 1, 1, true);
            // Skips six digit widths of image 13, taken as ten digits across plus 1 px; an 80 px
            // image gives 9 px per digit and a 54 px shift.
            leftX += (FlowController.getImageWidth(13) / 10 + 1) * 6;
            Dialog.drawNumber(FlowController.images[13], this.scoreP2, 6, leftX, this.titleY2
                    + 1, 1, true);
        }

        // Flags are drawn only when player2MovesLeft is non-negative; player1MovesLeft goes on the
        // titleY2 row.
        if (this.player2MovesLeft
                >= 0) {
            // Counters sit halfway between the screen centre and each panel edge moved 32 px
            // inward: width 240 and panelLeft 10 give (120 + 42) >> 1 = 81.
            leftX = (this.width >> 1) + (this.panelLeft + 32) >> 1;

            rightX = (this.width >> 1) + (this.panelRight - 32) >> 1;

            Dialog.drawNumber(FlowController.images[14], this.player1MovesLeft, 2, rightX
                    + this.labelOffset + 15, this.titleY2
                    - this.labelY, 1,
                    true);
            Dialog.drawNumber(FlowController.images[14], this.player2MovesLeft, 2, leftX
                    + this.labelOffset - 15, this.titleY1
                    - this.labelY, 1,
                    true);
        }


    }

    /**
     *
     * 绘制消息
     *
     * @param lineHeight overwritten with the font line height
     */
    public final void drawMessage(int lineHeight) {
        // The incoming value is discarded; line height is font 1's advance plus one.
        lineHeight = BitmapFont.getAdvance(1) + 1;

        String[] lines = Form.wrapText(GameMenuScreen.getStringById(55), this.width -
                48, 1);
        // The block is placed so its last line ends at the bottom edge.
        int y = this.height - lines.length * lineHeight;

        canvas.setColor(0);

        // Several lines get a strip 24 px in from each side, and y moves before drawing so each
        // line's bottom meets its strip's bottom: height 320, two lines of 14 px give strips 292
        // to 306 and 306 to 320.
        if (lines.length
                > 1) {
            for (int k = 0; k < lines.length; k++) {
                canvas.fillRect(24, y, this.width -
                        48, lineHeight);
                y += lineHeight;
                BitmapFont.drawString(1, lines[k], this.width
                        >> 1, y, Graphics.HCENTER | Graphics.BOTTOM);
            }

        } else {
            // A single line is drawn at the bottom edge with no strip behind it.
            BitmapFont.drawString(1, lines[0], this.width
                    >> 1, this.height, Graphics.HCENTER | Graphics.BOTTOM);
        }


    }

    /**
     * 绘制项面板
     */
    public final void drawItemPanel() {
        // Resets the clip to the whole screen before filling the panel.
        canvas.setClip(0, 0, this.width, this.height);
        canvas.setColor(0);
        canvas.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);

        int line = this.scrollOffset;
        // First line sits 6 px below the panel top.
        int y = this.panelY + 1 + 5;

        // Draws at most visibleCount lines from scrollOffset; itemLines must be non-null, as it is
        // while state 103 is active.
        while (line
                < this.itemLines.length && line < this.scrollOffset + this.visibleCount) {
            BitmapFont.drawString(0, this.itemLines[line], this.panelX + 8, y, Graphics.TOP | Graphics.LEFT);
            line++;
            y += BitmapFont.getAdvance(0) + 1;
        }

        // The upper arrow appears once scrolled; the lower one while lines remain below the page.
        if (this.scrollOffset
                > 0) {
            Dialog.drawSprite(FlowController.images[27], this.panelX + this.panelWidth
                    - this.labelWidth - 4, this.panelY + 5, 1, 2, 0, 0);
        }
        if (this.scrollOffset + this.visibleCount
                < this.itemLines.length) {
            int arrowHalf = FlowController.getImageHeight(27) >> 1;
            Dialog.drawSprite(FlowController.images[27], this.panelX + this.panelWidth
                    - this.labelWidth - 4, this.panelY + this.panelHeight - arrowHalf - 5, 1, 2, 0, 1);
        }


    }

    /**
     * Draws every group sprite at (0, 0) and advances each once; does nothing when no groups were
     * read.
     */
    protected final void resetSprites() {

        if (this.groupSprites != null) {
            for (int i = 0; i < this.groupSprites.length; i++) {
                this.groupSprites[i].draw(0, 0);
                this.groupSprites[i].update();
            }
        }

    }

    /**
     * 在当前步骤所列的格子上绘制步骤精灵
     *
     * @param originX the board origin x
     * @param originY the board origin y
     * @param start overwritten: first argument index, then the cell column
     * @param row overwritten with the cell row
     * @param cell overwritten with the cell number
     */
    protected final void placeStepSprites(int originX, int originY, int start, int row, int cell) {
        // No active step means nothing to place.
        if (this.stepIndex == -1) {
            return;
        }
        // Events 105, 108 and 111 start at argument 1, 106 and unlisted codes at 0, and 104, 107
        // and 109 use 9999 so no cell is drawn.
        start = 0;

        switch (this.stepTable[this.stepIndex][2]) {
            case 104:
                start = 9999;

                break;
            case 105:
                start = 1;

                break;
            case 106:
                start = 0;

                break;
            case 107:
                start = 9999;

                break;
            case 108:
                start = 1;

                break;
            case 109:
                start = 9999;

                break;
            case 111:
                start = 1;

                break;
            default:
                break;
        }

        // A first argument of -1 turns off drawing and the update for this step.
        if (this.stepArgs[this.stepIndex][0] != -1) {
            for (int i = start; i < this.stepArgs[this.stepIndex].length; i++) {
                // Negative cells are skipped.
                if ((cell = this.stepArgs[this.stepIndex][i]) > -1) {
                    // Cells are numbered across an 8-wide grid of 24 px squares: cell 19 is row 2,
                    // column 3, drawn at (originX + 72, originY + 48).
                    row = cell / 8;
                    start = cell - (row << 3);

                    // In variant 1 the first row of cells is drawn 3 px higher.
                    if (cell < 8
                            && this.variant == 1) {
                        this.stepSprite.draw(originX + start * 24, originY
                                + row * 24 - 3);

                    } else {
                        this.stepSprite.draw(originX + start * 24, originY
                                + row * 24);
                    }
                }
            }

            // Advanced once per call rather than once per cell, and only while isPrimaryVisible
            // reports true.
            if (this.stepSprite.isPrimaryVisible()) {
                this.stepSprite.update();
            }
        }
    }

    /**
     * 绘制菜单
     */
    public final void drawMenu() {
        // Eight actions give a 192 px menu in the bottom-right corner, 100 px wide and 1 px above
        // the bottom: height 320 puts its top at 127.
        int menuHeight = this.menuActions.length * 24;
        int y = this.height - menuHeight - 1;
        int x = this.width - 100;

        canvas.setClip(0, 0, this.width, this.height);
        canvas.setColor(0);
        canvas.fillRect(x, y, 100, menuHeight);
        canvas.setColor(65280);

        for (int i = 0; i < this.menuActions.length; i++) {
            // Each row gets a 99 by 23 outline, and the highlighted row is filled 2 px inside it.
            canvas.setColor(6710886);
            canvas.drawRect(x, y, 99, 23);

            if (i == this.highlightIndex) {
                canvas.setColor(4473924);
                canvas.fillRect(x + 2, y + 2, 96, 20);
            }

            // Labels sit 10 px in from the left and 6 px below each row's top.
            BitmapFont.drawString(1, this.menuLabels[i], x + 10, y +
                    6, Graphics.TOP | Graphics.LEFT);

            y += 24;
        }
    }

}
