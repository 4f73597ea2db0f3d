/*
 * Runs a connect-four game on an 8-column, 7-row board kept in cells as row * 8 + column, row 0 at
 * the top, with a kind-1 side's pieces stored as -2 and kinds 2 to 4 as 1. handleData reads the
 * level's commands and builds sprites and arrays, then resetState lays out the board and any group
 * items. handleKey, onUpdate and draw share the integer state: it equals the mover's kind while
 * input is awaited, 8, 10 and 19 animate a drop, and 20 to 28 and 66 handle items and lines.
 * endTurn flips sideToMove and checks each ending.
 */
package game3;

import javax.microedition.lcdui.Graphics;

public final class ConnectFourScreen extends GameScreen2 {

    /**
     * Piece value per side, indexed by sideToMove: -2 for a kind-1 side and 1 for kinds 2 to 4,
     * set in handleData. Because the two values differ, the sum of four cells tells whose pieces a
     * window holds; a full line sums to -8 or to 4.
     */
    private int[] coins;
    /**
     * Rating threshold 99 / scoreDivisor below which the computer's pick is second-guessed; its
     * quarter and its half serve as further thresholds in onUpdate.
     */
    private int weakScore;
    /**
     * Divisor 6, 4 or 1 applied to every column rating. It also selects the bias table and the
     * chance of taking a second-best column.
     */
    private int scoreDivisor;
    /**
     * hasPattern and pattern hold the start board from command 2, which resetState copies cell by
     * cell into cells on every reset.
     */
    private boolean hasPattern = false;
    private byte[] pattern;
    /**
     * Set by command 3; resetState compares startPlayer with player 0's kind to pick the first
     * mover.
     */
    private boolean hasStartPlayer = false;
    private byte startPlayer;
    /**
     * Pixel row of board row 0. Each row adds 24, and the hover row above the board is drawn at y
     * - 24.
     */
    private int y;
    /**
     * Pixel column of board column 0; each column adds 24.
     */
    private int x;
    /**
     * Tick counter for the current state. Several states start it at a negative value such as -10
     * and act once it climbs back to 0, while others count up from 0 or 1 to a limit.
     */
    private int stateTimer;
    /**
     * Cursor row 0..6 for item placement; the matching cursor column is kept in the inherited
     * delay field.
     */
    private int cursorRow;
    /**
     * Column 0..7 over which the active piece hovers and into which it drops; endTurn and
     * resetState put it back at 4.
     */
    private int dropColumn;
    /**
     * The 56 board cells, row * 8 + column. 0 is empty; any other value is a side's coin.
     */
    private int[] cells;
    /**
     * Empty cells left in each of the 8 columns. The landing row of column c is freeCells[c] - 1,
     * so 0 means the column is full.
     */
    private int[] freeCells;
    /**
     * Points at headSprite or tailSprite, whichever belongs to sideToMove; it serves as the
     * hovering, falling and cursor sprite.
     */
    private Sprite activeSprite;
    private Sprite[] winSprites;

    // column preference added to the AI rating, one table per difficulty divisor
    private static int[] hardBias =
            new int[]{0, 1, 2, 3, 3, 2, 1, 0};

    /**
     * Each table is indexed by column and added to the raw rating before division. mediumBias adds
     * 2 for columns 3 and 4 and 0 at both edges, while hardBias rises to 3.
     */
    private static int[] mediumBias =
            new int[]{0, 1, 1, 2, 2, 1, 1, 0};

    private static int[] easyBias =
            new int[]{0, 0, 1, 1, 1, 1, 0, 0};

    /**
     * Per-column ratings after division, rebuilt on each computer turn and then lowered to -1, -2
     * or -99 by the threat checks that follow.
     */
    private int[] scores;
    /**
     * Per-cell weights for rateLine, rebuilt on each computer turn: 3 on each column's landing
     * cell, -1 on the cell above it, 0 elsewhere.
     */
    private int[] cellWeights;

    // board cells on which group items may be placed at random
    private static byte[] lowerCells =
            new byte[]{32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47};

    /**
     * Holds board rows 0 and 2; type-3 items are drawn from here, while lowerCells above covers
     * rows 4 and 5 and takes any type other than 3, 4 and 5.
     */
    private static byte[] upperCells =
            new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 16, 17, 18, 19, 20, 21, 22, 23};

    /**
     * Holds board rows 1 and 3; type-4 and type-5 items are drawn from here.
     */
    private static byte[] middleCells =
            new byte[]{8, 9, 10, 11, 12, 13, 14, 15, 24, 25, 26, 27, 28, 29, 30, 31};

    /**
     * Per-cell scratch for line removal: -13 or -14 tags a cell of a found line of side 0 or side
     * 1, and a coin value marks a piece that is falling.
     */
    private int[] markedCells;
    /**
     * Per-cell bit set with one bit per line found by checkWin, so a cell shared by two lines
     * carries two bits.
     */
    private int[] lineBits;
    /**
     * Next bit handed out by checkWin, and afterwards the bit of the line currently flashed in
     * state 28.
     */
    private int lineBit;
    /**
     * Number of full lines found by the latest checkWin.
     */
    private int lineCount;
    private int firstLines;
    /**
     * firstLines and secondLines count lines completed by side 0 and side 1 in item mode; endTurn
     * ends the game when either reaches 10.
     */
    private int secondLines;
    private int firstNewLines;
    private int secondNewLines;
    /**
     * Extra lines beyond the first found in one check, per side; each counts as one more line
     * value in the score.
     */
    private int firstBonus;
    private int secondBonus;

    /**
     * Worked: on a 240 by 320 screen with bottomMargin 0, x = 24 + 12 = 36 and y = 64 + 24 + 12 =
     * 100, so the 192-pixel board starts at 24 and its hover row is drawn at y - 24 = 76.
     */
    public ConnectFourScreen(int width, int height, MainMenu midlet) {
        super(width, height, midlet, 1);

        parentScreen = this;
        y = ((super.height - 192) >> 1) + 24 + 12 - (GameMenuScreen.bottomMargin >> 1);
        x = ((this.width - 192) >> 1) + 12;
    }

    /**
     * Reads the level: two player kinds, a count of tagged commands, then the button, group and
     * step blocks, and closes the stream. Commands may come in any order and each reads its own
     * payload; an unknown tag reads nothing more. It then builds the piece sprites, player names,
     * board arrays and layout, and ends with resetState and state 101.
     */
    public final void handleData(SafeDataReader in) {
        // The board shifts default to 0 and change only through commands 4 and 5.
        super.boardShiftX = 0;
        super.boardShiftY = 0;

        stateBytes = new byte[2];
        stateBytes[0] = in.readByte();
        stateBytes[1] = in.readByte();

        // A zero kind for either side falls back to MainMenu.playerKinds for both.
        if (stateBytes[0] == 0 || stateBytes[1] == 0)
            stateBytes = MainMenu.playerKinds;
        else
            MainMenu.setSides(stateBytes[0], stateBytes[1]);

        int cmdCount = in.readShort();
        // Difficulty is first taken from the menu, so that command 1 can still override it.
        setDifficulty(GameMenuScreen.getCurrentDifficulty());

        byte leftSpriteIdx = -1;
        byte rightSpriteIdx = -1;
        boolean withButtons = false;
        boolean withGroups = false;

        // These stay null or -1 unless a command sets them, which leaves the matching feature off:
        // script, move limit, steps, result text and the score target kept in timer.
        scriptedMoves = null;

        moveLimit = -1;
        stepIndex = -1;
        stepSpriteId = -1;
        altStepSpriteId = -1;
        resultText = null;
        timer = -1;

        for (int i = 0; i < cmdCount; i++) {
            byte cmd = in.readByte();
            int len;

            switch (cmd) {
                case 1:
                    byte mode = in.readByte();
                    // Mode 3 is taken as 0 before setDifficulty.
                    if (mode == 3)
                        mode = 0;

                    setDifficulty(mode);
                    break;

                case 2:
                    len = in.readShort();
                    // The bytes are cell values in the order of cells, row 0 first.
                    pattern = new byte[len];

                    for (int j = 0; j < len; j++)
                        pattern[j] = in.readByte();

                    hasPattern = true;
                    break;

                case 3:
                    // startPlayer is a player kind, not a side index.
                    startPlayer = in.readByte();
                    hasStartPlayer = true;
                    break;

                case 4:
                    super.boardShiftX = in.readByte();
                    break;

                case 5:
                    super.boardShiftY = in.readByte();
                    break;

                case 6:
                    leftSpriteIdx = in.readByte();
                    break;

                case 7:
                    rightSpriteIdx = in.readByte();
                    break;

                case 8:
                    // Any value other than 1 leaves the flag off; both flags are passed to
                    // loadScript after the stream is closed.
                    withButtons = in.readByte() == 1;
                    break;

                case 9:
                    withGroups = in.readByte() == 1;
                    break;

                case 10:
                    len = in.readShort();
                    // beginTransition later takes the first two bytes when state 102 starts.
                    transitionText = new byte[len];

                    for (int j = 0; j < len; j++)
                        transitionText[j] = in.readByte();
                    break;

                case 11:
                    // moveLimit keeps its -1 unless this command appears.
                    moveLimit = in.readByte();
                    break;

                case 12:
                    len = in.readShort();
                    // scriptedMoves holds column numbers. A non-empty list starts at position 0;
                    // an empty one leaves scriptedMovePos as it was.
                    scriptedMoves = new byte[len];

                    for (int j = 0; j < scriptedMoves.length; j++)
                        scriptedMoves[j] = in.readByte();

                    if (len > 0)
                        scriptedMovePos = 0;

                    break;

                case 13:
                    stepSpriteId = in.readByte();
                    break;

                case 14:
                    altStepSpriteId = in.readByte();
                    break;

                case 15:
                    len = in.readShort();
                    resultText = new byte[len];

                    for (int j = 0; j < len; j++)
                        resultText[j] = in.readByte();

                    break;

                case 16:
                    // A non-negative value turns on the score-target ending in endTurn and
                    // suppresses the line-count win there.
                    timer = in.readShort();
            }
        }

        // A sprite index of -1 means none was given, so the menu's piece sprite for that side is
        // used.
        if (leftSpriteIdx >= 0)
            headSprite = new Sprite(leftSpriteIdx);
        else
            headSprite = new Sprite(GameMenuScreen.getPieceSpriteId(0));

        if (rightSpriteIdx >= 0)
            tailSprite = new Sprite(rightSpriteIdx);
        else
            tailSprite = new Sprite(GameMenuScreen.getPieceSpriteId(1));

        // The button, group and step blocks follow the command list in this fixed order, and the
        // stream is closed before loadScript reads the two flags.
        readButtons(in);
        readGroups(in);
        readSteps(in);
        in.close();
        loadScript(withButtons, withGroups);

        // shadowSprite and glowSprite are second sprites built from headSprite and tailSprite;
        // drawPieces uses them for settled pieces while the originals animate.
        shadowSprite = new Sprite(headSprite, 0);
        glowSprite = new Sprite(tailSprite, 0);

        coins = new int[2];
        String player1 = "p one";
        String player2 = "p two";
        int p1Level = -1;
        int p2Level = -1;

        // Each kind sets that side's coin; kind 1 also takes the current slot name and avatar, and
        // kind 3 gets a null name.
        switch (stateBytes[0]) {
            case 1:
                coins[0] = -2;

                // A missing slot name falls back to the default label.
                if ((player1 = GameMenuScreen.getCurrentSlotName()) == null)
                    player1 = "p one";

                p1Level = GameMenuScreen.getCurrentAvatar();
                break;

            case 2:
                coins[0] = 1;
                break;

            case 3:
                coins[0] = 1;
                player1 = null;
                break;

            case 4:
                coins[0] = 1;
        }

        switch (stateBytes[1]) {
            case 1:
                coins[1] = -2;

                if ((player2 = GameMenuScreen.getCurrentSlotName()) == null)
                    player2 = "p two";

                p2Level = GameMenuScreen.getCurrentAvatar();
                break;

            case 2:
                coins[1] = 1;
                break;

            case 3:
                coins[1] = 1;
                player2 = null;
                break;

            case 4:
                coins[1] = 1;
        }

        // A side with no avatar gets a random one, chosen with the other side's avatar passed in.
        if (p1Level < 0)
            p1Level = GameMenuScreen.randomAvatarIndex(p2Level);

        if (p2Level < 0)
            p2Level = GameMenuScreen.randomAvatarIndex(p1Level);

        initSprites(p1Level, p2Level);
        setPlayerNames(player1, player2);
        // Slots 4..7 copy headSprite and slots 8..11 copy tailSprite. Slots 0..3 stay null until a line is shown,
        // then point at one of those banks.
        winSprites = new Sprite[12];

        for (int i = 0; i < 4; i++) {
            winSprites[i + 4] = new Sprite(headSprite, 0);
            winSprites[i + 8] = new Sprite(tailSprite, 0);
        }

        // Every per-cell array holds 56 entries, 8 columns by 7 rows; scores holds one entry per
        // column.
        cells = new int[56];
        freeCells = new int[8];
        markedCells = new int[56];
        lineBits = new int[56];
        // Three boards for undo; endTurn advances historyIndex before each write.
        boardHistory = new int[3][56];
        historyIndex = 0;
        scores = new int[8];
        cellWeights = new int[56];

        // Image 6 is the grid; its size is used to centre it on the board.
        int imgWidth = FlowController.getImageWidth(6);
        int imgHeight = FlowController.getImageHeight(6);

        // Centres the grid image on the 192 by 168 board and adds the boardShiftX and boardShiftY
        // shifts read from data.
        super.offsetX = x - 12 - (imgWidth - 192 >> 1) + super.boardShiftX;
        // Worked: for a 192 by 168 image with no shift, offsetX = x - 12, the board's left edge,
        // and offsetY = y - 24, the hover row.
        super.offsetY = y - 12 - (imgHeight - 168 >> 1) - 12 + super.boardShiftY;

        int margin = GameMenuScreen.bottomMargin;

        // labelOffset and labelY come from image 14, which drawHeader passes to Dialog.drawNumber.
        labelOffset = FlowController.getImageWidth(14) / 10;
        labelY = FlowController.getImageHeight(14) >> 1;
        // titleY1 lies halfway above the grid and titleY2 mirrors it upward from the bottom
        // margin.
        titleY1 = super.offsetY >> 1;
        // panelLeft centres a 200-pixel panel; panelRight is its right edge.
        panelLeft = width - 200 >> 1;
        panelRight = width - panelLeft;
        titleY2 = super.height - margin - titleY1;

        // indexMap maps a cell to the group sprite placed on it; resetState fills it with -1
        // before placing items, but only when groupTable is set.
        indexMap = new byte[56];
        initMenus();
        // resetState leaves state 102, so setting 101 afterwards shows the opening message first;
        // key 2 then moves on to 102.
        resetState();
        state = 101;
    }

    /**
     * Sets scoreDivisor, the AI divisor, and its bias table, from the chosen option. Option 0 gives scoreDivisor 6 and
     * easyBias, option 1 gives 4 and mediumBias, option 2 gives 1 and hardBias.
     */
    public final void setDifficulty(int level) {
        super.setDifficulty(level);

        // A difficulty outside 0..2 leaves scoreDivisor unchanged.
        switch (super.difficulty) {
            case 0:
                scoreDivisor = 6;
                break;

            case 1:
                scoreDivisor = 4;
                break;

            case 2:
                scoreDivisor = 1;
        }

        // weakScore is 99 / scoreDivisor: 16 when scoreDivisor is 6, 24 when scoreDivisor is 4 and 99 when scoreDivisor is 1. The first call must
        // leave difficulty in 0..2, because scoreDivisor starts at 0.
        weakScore = 99 / scoreDivisor;
    }

    /**
     * Returns the board to its start: picks the first mover, restores the pattern or an empty
     * board, parks the active piece over column 4, clears win sprites and line counts, places
     * items again and enters state 102.
     */
    public final void resetState() {
        super.resetState();

        // sideToMove is the side to move. Player 1 starts when the given start value differs from
        // player 0's kind.
        if (hasStartPlayer && startPlayer != stateBytes[0])
            sideToMove = 1;
        else
            sideToMove = 0;

        int col;

        if (hasPattern) {
            // Worked: a pattern column with pieces only in rows 5 and 6 counts 5 empty cells, so
            // its landing row is 4.
            for (col = 0; col < cells.length; col++)
                cells[col] = pattern[col];

            for (col = 0; col < freeCells.length; col++) {
                int countPerCol = 0;
                int idx = col;

                // The landing row is freeCells - 1, so counting empty cells gives the drop height only
                // when the pattern's pieces rest without gaps below them. pattern must hold at
                // least 56 bytes.
                for (int row = 0; row < 7; row++) {
                    if (cells[idx] == 0)
                        countPerCol++;

                    idx += 8;
                }

                freeCells[col] = countPerCol;
            }
        } else {
            // Without a pattern every cell is empty and every column has 7 free cells.
            for (col = 0; col < cells.length; col++)
                cells[col] = 0;

            for (col = 0; col < freeCells.length; col++)
                freeCells[col] = 7;
        }

        dropColumn = 4;

        if (sideToMove == 0)
            activeSprite = headSprite;
        else
            activeSprite = tailSprite;

        // The piece hovers over column 4 one row above the board; frame 19 is the same hover frame
        // endTurn uses at each new turn.
        activeSprite.setOffset(x + dropColumn * 24, y - 24);
        activeSprite.setVisible(true);
        activeSprite.setIndex(19);
        activeSprite.update();

        // Slots 0..3 go back to null, so draw and onUpdate skip the win line; the sprites in slots
        // 4..11 are only hidden and reused.
        for (col = 0; col < 4; col++) {
            if (winSprites[col] != null)
                winSprites[col] = null;

            if (winSprites[col + 4] != null)
                winSprites[col + 4].setVisible(false);

            if (winSprites[col + 8] != null)
                winSprites[col + 8].setVisible(false);
        }

        firstLines = 0;
        secondLines = 0;
        firstNewLines = 0;
        secondNewLines = 0;
        firstBonus = 0;
        secondBonus = 0;

        // Items are placed again on every reset. Group row col makes groupTable[col][1] items: the
        // first groupTable[col][3] take fixed cells from groupData, the rest are drawn from the
        // pool chosen by type groupTable[col][2]. groupId counts across all rows, so groupSprites
        // must hold that many sprites.
        if (groupTable != null) {
            for (col = 0; col < indexMap.length; col++)
                indexMap[col] = -1;

            int groupId = 0;

            for (col = 0; col < groupTable.length; col++)
                for (int pos = 0; pos < groupTable[col][1]; pos++) {
                    byte idx;

                    if (groupTable[col][3] > pos)
                        idx = groupData[col][pos];
                    else if (groupTable[col][2] == 3) {
                        // The random draw repeats until it hits a cell that has no item yet; fixed
                        // cells are taken as given.
                        do
                            idx = upperCells[Dialog.randomInt(0, upperCells.length - 1)];
                        while (indexMap[idx] != -1);
                    } else if (groupTable[col][2] == 5 || groupTable[col][2] == 4)
                        do
                            idx = middleCells[Dialog.randomInt(0, middleCells.length - 1)];
                        while (indexMap[idx] != -1);
                    else
                        do
                            idx = lowerCells[Dialog.randomInt(0, lowerCells.length - 1)];
                        while (indexMap[idx] != -1);

                    indexMap[idx] = (byte) groupId;
                    // Worked: cell 19 gives row 2 and column 3, placed at x + 72, y + 48.
                    int rr = idx / 8;
                    int cc = idx - (rr << 3);
                    int xx = x + cc * 24;
                    int yy = y + rr * 24;

                    groupSprites[groupId].reset();
                    groupSprites[groupId].setOffset(xx, yy);
                    groupSprites[groupId].setVisible(true);
                    groupSprites[groupId].setIndex(0);
                    // The sprite's flags carry the item type, which landing, commitMove and the
                    // computer read later.
                    groupSprites[groupId].flags = groupTable[col][2];
                    groupSprites[groupId].update();
                    groupId++;
                }
        }

        swapIcons(sideToMove);

        stateTimer = 0;
        state = 102;
    }

    /**
     * Handles one key code after the inherited handler declines it. Keys are bit values: 2
     * confirms, 8 and 16 move left and right, 32 and 64 up and down, and 128 and 256 serve the
     * board editor. The drop states and state 22 compare the whole code, while state 94 tests
     * single bits. Apart from the inherited handler, only confirming in state 22 returns true.
     */
    public final boolean handleKey(int key) {
        if (super.handleKey(key))
            return true;

        switch (state) {
            case 1:
            case 2:
            case 105:
                // Input is ignored while a step event waits for onUpdate.
                if (!stepPending)
                    switch (key) {
                        case 2:
                            // During a step only the column the step allows can be played, and
                            // playing it marks the step done.
                            if (stepIndex > -1) {
                                if (!hasStepArg(dropColumn))
                                    break;

                                stepDone = true;
                            }

                            // A full column ignores the key; otherwise the drop starts in state 8
                            // with frame 22 and a reset timer.
                            if (freeCells[dropColumn] > 0) {
                                state = 8;
                                activeSprite.setIndex(22);
                                stateTimer = 0;

                                // While a script runs the human must play its column: a match
                                // advances the position, so the computer's turn in state 3 reads
                                // the entry after it, and a mismatch or the end of the list stops
                                // the script.
                                if (scriptedMovePos >= 0)
                                    if (dropColumn != scriptedMoves[scriptedMovePos]) {
                                        scriptedMovePos = -1;
                                    } else if (++scriptedMovePos > scriptedMoves.length - 1)
                                        scriptedMovePos = -1;

                                MainMenu.forwardCommand(3);
                            }
                            break;

                        case 8:
                            // The hover column is clamped to 0..7 and does not wrap.
                            if (--dropColumn < 0)
                                dropColumn = 0;

                            activeSprite.setOffsetX(x + dropColumn * 24);
                            break;

                        case 16:
                            if (++dropColumn > 7)
                                dropColumn = 7;

                            activeSprite.setOffsetX(x + dropColumn * 24);
                    }
                break;

            case 17:
                // Confirming in state 17 finishes the game with no winner.
                if ((key & 2) != 0) {
                    MainMenu.playerWon = false;
                    MainMenu.winnerName = null;
                    onSelect();
                }
                break;

            case 22:
                if ((key & 2) != 0) {
                    commitMove();
                    return true;
                }

                // Moves the item cursor within rows 0..6 and columns 0..7, with delay as the
                // column. Frame 31 shows an empty cell without an item, 32 anything else.
                if (key != 0) {
                    if (key == 32)
                        if (--cursorRow < 0)
                            cursorRow = 0;

                    if (key == 64)
                        if (++cursorRow > 6)
                            cursorRow = 6;

                    if (key == 16)
                        if (++delay > 7)
                            delay = 7;

                    if (key == 8)
                        if (--delay < 0)
                            delay = 0;

                    activeSprite.setOffsetX(x + delay * 24);
                    activeSprite.setOffsetY(y + cursorRow * 24);
                    int cell = (cursorRow << 3) + delay;

                    if (cells[cell] == 0 && indexMap[cell] == -1)
                        activeSprite.setIndex(31);
                    else
                        activeSprite.setIndex(32);
                }
                break;

            case 92:
                switch (key) {
                    case 2:
                        // Actions of the menu shown in state 92, picked by highlightIndex.
                        switch (menuActions[highlightIndex]) {
                            case 91:
                                // Action 91 finishes the game as a win for the current slot.
                                state = 127;
                                MainMenu.winnerName = GameMenuScreen.getCurrentSlotName();
                                MainMenu.playerWon = true;
                                onSelect();
                                break;

                            case 93:
                                endTurn();
                                break;

                            case 94:
                                // Action 94 opens the board editor with the cursor on the landing
                                // cell of the hover column.
                                delay = dropColumn;
                                cursorRow = freeCells[delay] - 1;
                                state = 94;
                                break;

                            case 95:
                                resetState();
                                break;

                            case 96:
                                key = 0;

                                for (int i = 0; i < 7; i++)
                                    for (int j = 0; j < 8; j++) {
                                        String cell = (cells[key] < 0 ? "" : " ") + (cells[key++]) + ", ";
                                    }

                                // Goes back to the input state of the side to move.
                                state = stateBytes[sideToMove];
                                break;

                            case 97:
                                isLocked = !isLocked;
                                break;

                            case 98:
                                // Undo moves historyIndex back one, wrapping from 0 to 2.
                                if (--historyIndex < 0)
                                    historyIndex = 2;

                                // boardHistory holds up to three recent boards in a ring indexed by historyIndex.
                                // Stepping back reloads the previous board and recounts free
                                // cells.
                                for (int i = 0; i < cells.length; i++)
                                    cells[i] = boardHistory[historyIndex][i];

                                fillColumns();
                                state = stateBytes[sideToMove];
                                break;

                            case 99:
                                // Action 99 returns to the state kept in savedState.
                                state = (byte) super.savedState;
                        }
                        break;

                    case 32:
                        // Moving up from the first entry or down from the last wraps around the
                        // menu.
                        if (--highlightIndex < 0)
                            highlightIndex = menuActions.length - 1;
                        break;

                    case 64:
                        if (++highlightIndex >= menuActions.length)
                            highlightIndex = 0;
                }
                break;

            case 94:
                // In the editor 256 runs a fall on the edited board, 128 compacts columns and
                // returns to the menu, and key 2 cycles the cell from empty to side 0's coin to
                // side 1's coin and back to empty.
                if ((key & 256) != 0) {
                    startFall(false);
                } else if ((key & 128) != 0) {
                    fillColumns();
                    state = 92;
                    highlightIndex = 0;
                } else if ((key & 2) != 0) {
                    int cell = (cursorRow << 3) + delay;

                    if (cells[cell] == coins[0])
                        cells[cell] = coins[1];
                    else if (cells[cell] == coins[1])
                        cells[cell] = 0;
                    else if (cells[cell] == 0)
                        cells[cell] = coins[0];
                } else if (key != 0) {
                    // Arrow bits are tested one by one, so a combined code moves the cursor on
                    // both axes at once.
                    if ((key & 32) != 0)
                        if (--cursorRow < 0)
                            cursorRow = 0;

                    if ((key & 64) != 0)
                        if (++cursorRow > 6)
                            cursorRow = 6;

                    if ((key & 16) != 0)
                        if (++delay > 7)
                            delay = 7;

                    if ((key & 8) != 0)
                        if (--delay < 0)
                            delay = 0;
                }
                break;

            case 101:
                // Confirming the opening message hides the buttons and starts the intro in state
                // 102.
                if ((key & 2) != 0) {
                    hideButtons();
                    state = 102;
                }
                break;

            default:
        }

        return false;
    }

    /**
     * Advances the state machine by one tick and then updates activeSprite; states 24, 25 and 28
     * return early and update the two piece sprites instead.
     */
    public final void onUpdate() {
        switch (state) {
            case 1:
            case 2:
                // A pending step is processed here: if startStep returns false the event is
                // applied and the step advanced at once, otherwise it is only applied.
                if (stepPending) {
                    stepPending = false;

                    if (!startStep())
                    {
                        applyStepEvent();
                        advanceStep();
                    }
                    else
                        applyStepEvent();
                }
                break;

            case 3:
                if (stepPending) {
                    stepPending = false;

                    if (!startStep())
                    {
                        applyStepEvent();
                        advanceStep();
                    }
                    else
                        applyStepEvent();
                }

                // A computer turn takes, in this order, the column named by the current step, the
                // next scripted column, or the rated choice below; each path shows frame 22 over
                // the column and enters state 10.
                if (stepIndex > -1) {
                    dropColumn = stepArgs[stepIndex][1];
                    activeSprite.setOffsetX(x + dropColumn * 24);
                    activeSprite.setOffsetY(y - 24);
                    activeSprite.setVisible(true);
                    activeSprite.setIndex(22);
                    stateTimer = 1;
                    state = 10;
                    MainMenu.forwardCommand(3);
                } else if (scriptedMovePos > -1) {
                    // Reading the last entry moves the position to -1, which ends the script.
                    dropColumn = scriptedMoves[scriptedMovePos];

                    if (++scriptedMovePos > scriptedMoves.length - 1)
                        scriptedMovePos = -1;

                    activeSprite.setOffsetX(x + dropColumn * 24);
                    activeSprite.setOffsetY(y - 24);
                    activeSprite.setVisible(true);
                    activeSprite.setIndex(22);
                    stateTimer = 1;
                    state = 10;
                    MainMenu.forwardCommand(3);
                } else {
                    // computer move: rate every column and pick the best one
                    int[] best = new int[scores.length];
                    int bestScore = Integer.MIN_VALUE;
                    int bestCount = 0;

                    // Worked: a column with 7 free cells has landing cell 48 + j, weighted 3, and
                    // cell 40 + j above it, weighted -1.
                    for (int k = 0; k < cellWeights.length; k++)
                        cellWeights[k] = 0;

                    for (int j = 0; j < 8; j++) {
                        int cell = (freeCells[j] - 1 << 3) + j;

                        // A full column gives a negative index, so no weight is written for it.
                        if (cell > 0)
                            cellWeights[cell] = 3;

                        cell -= 8;

                        if (cell > 0)
                            cellWeights[cell] = -1;
                    }

                    for (int j = 0; j < 8; j++) {
                        int bias = 0;

                        // The bias table follows scoreDivisor: 1 uses hardBias, 4 mediumBias and 6
                        // easyBias.
                        switch (scoreDivisor) {
                            case 1:
                                bias = hardBias[j];
                                break;

                            case 4:
                                bias = mediumBias[j];
                                break;

                            case 6:
                                bias = easyBias[j];
                        }

                        int row = freeCells[j] - 1;
                        int lineScore;

                        // A full column is rated Integer.MIN_VALUE.
                        if (row < 0) {
                            lineScore = Integer.MIN_VALUE;
                        } else {
                            // Only windows of four that contain (row, j) are scanned. For j = 5,
                            // startCol = 2 and endCol = 8, so horizontal windows start at columns 2, 3 and
                            // 4. For j = 0 only the window at 0 is scanned.
                            int startCol = j - 3 > 0 ? j - 3 : 0;
                            int endCol = j + 4 < 8 ? j + 4 : 8;
                            // downRow is where the down-right diagonal through (row, j) starts at
                            // column startCol. upRow is where the up-right diagonal starts. Both move one
                            // row per step of startCol, and the bounds test drops windows that leave
                            // rows 0..6.
                            int downRow = row - 3 + (3 - (j - startCol));
                            int upRow = row + 3 - (3 - (j - startCol));
                            int total = 0;
                            // r is the first cell of the landing row.
                            int r = row << 3;

                            while (startCol + 3 < endCol) {
                                // Worked: with cells 48, 49 and 50 holding 1 and the computer
                                // landing on 51, the window sums 3 and rateLine returns 198.
                                total += rateLine(r + startCol, r + startCol + 1, r + startCol + 2, r + startCol + 3, 1);

                                if (downRow > -1 && downRow + 3 < 7)
                                    total += rateLine((downRow << 3) + startCol, (downRow + 1 << 3) + startCol + 1, (downRow + 2 << 3) + startCol + 2, (downRow + 3 << 3) + startCol + 3, 1);

                                downRow++;

                                if (upRow - 3 > -1 && upRow < 7)
                                    total += rateLine((upRow << 3) + startCol, (upRow - 1 << 3) + startCol + 1, (upRow - 2 << 3) + startCol + 2, (upRow - 3 << 3) + startCol + 3, 1);

                                upRow--;
                                startCol++;
                            }

                            // Vertical windows through the landing row. Worked: landing row 5
                            // gives endRow 7 and startRow 2, so windows start at rows 2 and 3; row
                            // 6 leaves only the window at row 3.
                            int endRow = row + 4 < 7 ? row + 4 : 7;
                            int startRow = row - 3 > 0 ? row - 3 : 0;

                            while (startRow + 3 < endRow) {
                                total += rateLine((startRow << 3) + j, (startRow + 1 << 3) + j, (startRow + 2 << 3) + j, (startRow + 3 << 3) + j, 1);
                                startRow++;
                            }

                            lineScore = total;
                        }

                        // scoreDivisor is 6, 4 or 1, so a larger scoreDivisor flattens the differences. A full column
                        // keeps a score near Integer.MIN_VALUE / scoreDivisor and is chosen only when every
                        // column is full. Adding the small bias to MIN_VALUE cannot overflow.
                        int score = (bias + lineScore) / scoreDivisor;
                        scores[j] = score;

                        if (score > bestScore) {
                            // A new best clears the list of tied columns; an equal score joins it.
                            bestScore = score;
                            bestCount = 0;

                            for (int k = 0; k < best.length; k++)
                                best[k] = -1;

                            best[bestCount++] = j;
                        } else if (score == bestScore)
                            best[bestCount++] = j;
                    }

                    int choice = best[0];

                    if (groupTable != null) {
                        int cell;

                        if ((cell = (freeCells[choice] - 1 << 3) + choice) >= 0 && indexMap[cell] != -1) {
                            byte g = indexMap[cell];

                            // A type-3 item at the chosen landing cell drops that column to -1
                            // when its score is under weakScore. The highest remaining score, if above
                            // -1, is then taken.
                            if (groupSprites[g].flags == 3 && scores[choice] < weakScore) {
                                scores[choice] = -1;
                                int max = -1;

                                for (int k = 0; k < 8; k++)
                                    if (scores[k] > max) {
                                        max = scores[k];
                                        choice = k;
                                    }
                            }
                        }

                        // The test reads only choice, so either every positive score is set to 0
                        // or none is.
                        for (int k = 0; k < 8; k++) {
                            if ((cell = (freeCells[choice] - 1 << 3) + choice) >= 0 && indexMap[cell] != -1) {
                                byte g = indexMap[cell];

                                if (groupSprites[g].flags == 3)
                                    scores[k] = scores[k] > 0 ? 0 : scores[k];
                            }
                        }
                    }

                    // Ties are settled at random from the best list built before the item
                    // adjustments.
                    if (bestCount > 1)
                        choice = best[Dialog.randomInt(0, bestCount - 1)];
                    else {
                        int roll;

                        // With one clear best whose score is below weakScore / 4 (4 when scoreDivisor is 6, 6 when
                        // scoreDivisor is 4), the other best positive score is taken, but only if it reaches
                        // half the top score. This happens with chance 2/3 when scoreDivisor is 6 and 1/3
                        // when scoreDivisor is 4. The roll is always drawn before it is read, and it never
                        // happens when scoreDivisor is 1.
                        if (scores[choice] < weakScore >> 2
                                && ((roll = Dialog.randomInt(0, 2)) != 2 && scoreDivisor == 6 || roll == 0 && scoreDivisor == 4)) {
                            // secondCol falls back to column 4 when no smaller positive score
                            // exists. Worked: on easy with a top of 3 and a next score of 2, 2 >=
                            // 3 >> 1 = 1, so the column scoring 2 is taken.
                            int second = 0;
                            int secondCol = 4;
                            int top = scores[choice];

                            for (int k = 0; k < scores.length; k++) {
                                int s;

                                if ((s = scores[k]) < top && s > second) {
                                    secondCol = k;
                                    second = s;
                                }
                            }

                            if (scores[secondCol] >= scores[choice] >> 1)
                                choice = secondCol;
                        }
                    }

                    // For weaker picks, the cell one row above the landing cell is rated for the
                    // other side. At 99 or more the column gets -99. At 49 or more it gets -2,
                    // except when scoreDivisor is 6. Another column is searched only if some score is still
                    // above the new mark.
                    if (scores[choice] < weakScore >> 1) {
                        // evaluateDrop returns Integer.MIN_VALUE when that cell lies above the
                        // board, and that value passes none of the tests below.
                        int threat = evaluateDrop(choice, freeCells[choice] - 2);
                        boolean anyAbove = false;

                        if (threat >= 99) {
                            scores[choice] = -99;

                            for (int k = 0; k < 8; k++)
                                anyAbove = anyAbove | scores[k] >= -2;

                            if (anyAbove)
                                choice = pickBestColumn();
                        } else if (scoreDivisor != 6 && threat >= 49) {
                            scores[choice] = -2;

                            for (int k = 0; k < 8; k++)
                                anyAbove = anyAbove | scores[k] > -2;

                            if (anyAbove)
                                choice = pickBestColumn();
                        }

                        // Worked: three pieces of value 1 with that cell empty rate -49, so the
                        // threat is under -24 and the column drops to -1; the MIN_VALUE / 16 bound
                        // excludes the above-board case.
                        if (threat < -24 && threat > Integer.MIN_VALUE / 16) {
                            scores[choice] = -1;

                            for (int k = 0; k < 8; k++)
                                anyAbove = anyAbove | scores[k] > -1;

                            if (anyAbove)
                                choice = pickBestColumn();
                        }
                    }

                    // The rated choice enters the same falling state 10 as the step and script
                    // paths.
                    dropColumn = choice;
                    activeSprite.setOffsetX(x + dropColumn * 24);
                    activeSprite.setOffsetY(y - 24);
                    activeSprite.setVisible(true);
                    activeSprite.setIndex(22);
                    stateTimer = 1;
                    state = 10;
                    MainMenu.forwardCommand(3);
                }
                break;

            case 6:
                // States 6 and 7 wait two ticks, restore the hover frame and return to the mover's
                // input state.
                if (stateTimer++ > 1) {
                    activeSprite.setOffsetX(x + dropColumn * 24);
                    activeSprite.setIndex(19);
                    state = stateBytes[sideToMove];
                }
                break;

            case 7:
                if (stateTimer++ > 1) {
                    activeSprite.setOffsetX(x + dropColumn * 24);
                    activeSprite.setIndex(19);
                    state = stateBytes[sideToMove];
                }
                break;

            case 8:
            case 10: {
                // aboveRow is one row above the landing cell. With 7 free cells the piece falls until
                // its offset passes y + 120, reaching row 6. It moves every second update.
                int aboveRow = freeCells[dropColumn] - 2;

                if (++stateTimer > 2) {
                    stateTimer = 1;
                    activeSprite.translate(0, 24);

                    // The piece moves 24 pixels, one row, every second tick. When it passes the
                    // row above its landing row, selectGroup gets the landing cell, and a false
                    // result forwards command 4.
                    if (activeSprite.getOffsetY() > y + aboveRow * 24) {
                        state = 19;
                        activeSprite.setIndex(25);

                        if (!selectGroup((aboveRow + 1 << 3) + dropColumn))
                            MainMenu.forwardCommand(4);
                    }
                }
                break;
            }

            case 19: {
                int landingRow = freeCells[dropColumn] - 1;

                // landingRow is read before freeCells is decremented, so the piece is written to the landing
                // row itself.
                if (++stateTimer > 6) {
                    activeSprite.setOffsetY(y + landingRow * 24);
                    // The coin is written before the line check reads the board.
                    cells[(landingRow << 3) + dropColumn] = coins[sideToMove];

                    // Without items only the windows through the landing cell are checked, with
                    // the same bounds as the computer's rating; a full line lights the win
                    // sprites.
                    if (groupTable == null) {
                        // look for a completed line through the dropped piece
                        int col = dropColumn;
                        int piece = coins[sideToMove];
                        int startCol = col - 3 > 0 ? col - 3 : 0;
                        int endCol = col + 4 < 8 ? col + 4 : 8;
                        int downRow = landingRow - 3 + (3 - (col - startCol));
                        int upRow = landingRow + 3 - (3 - (col - startCol));
                        int total = 0;
                        int r = landingRow << 3;

                        while (startCol + 3 < endCol) {
                            total |= highlightLine(r + startCol, r + startCol + 1, r + startCol + 2, r + startCol + 3, piece);

                            if (downRow > -1 && downRow + 3 < 7)
                                total |= highlightLine((downRow << 3) + startCol, (downRow + 1 << 3) + startCol + 1, (downRow + 2 << 3) + startCol + 2, (downRow + 3 << 3) + startCol + 3, piece);

                            downRow++;

                            if (upRow - 3 > -1 && upRow < 7)
                                total |= highlightLine((upRow << 3) + startCol, (upRow - 1 << 3) + startCol + 1, (upRow - 2 << 3) + startCol + 2, (upRow - 3 << 3) + startCol + 3, piece);

                            upRow--;
                            startCol++;
                        }

                        int endRow = landingRow + 4 < 7 ? landingRow + 4 : 7;
                        int startRow = landingRow - 3 > 0 ? landingRow - 3 : 0;

                        while (startRow + 3 < endRow) {
                            total |= highlightLine((startRow + 3 << 3) + col, (startRow + 2 << 3) + col, (startRow + 1 << 3) + col, (startRow << 3) + col, piece);
                            startRow++;
                        }

                        // highlightLine returns the piece for a full line and 0 otherwise, so the
                        // OR equals the piece once any line exists: -2 | -2 is -2 and 1 | 1 is 1.
                        // A non-zero phase makes endTurn finish the game.
                        phase = (byte) (total == piece ? piece : 0);
                    }

                    freeCells[dropColumn]--;

                    // Move limits apply only when player2MovesLeft is not negative.
                    if (player2MovesLeft >= 0)
                        if (sideToMove == 0)
                            player1MovesLeft--;
                        else
                            player2MovesLeft--;

                    // In item mode an empty landing cell goes straight to resolveMove. A cell with
                    // an item clears it from indexMap, moves the item's animation to the next id
                    // and hides the piece, then acts on the item's type.
                    if (groupTable != null) {
                        int cell = (landingRow << 3) + dropColumn;
                        byte g;

                        if ((g = indexMap[cell]) == -1)
                            resolveMove();
                        else {
                            indexMap[cell] = -1;
                            groupSprites[g].setIndex(groupSprites[g].getAnimId() + 1);
                            activeSprite.setVisible(false);

                            switch (groupSprites[g].flags) {
                                case 1:
                                    // Types 1 and 2 add to the mover's counters, 0 and 1 for side
                                    // 0 and 2 and 3 for side 1, which endTurn weighs with
                                    // scoreTable; a kind-1 mover also raises resultPoints[1] or
                                    // resultPoints[2].
                                    if (stateBytes[sideToMove] == 1)
                                        MainMenu.resultPoints[1]++;

                                    if (sideToMove == 0) {
                                        counters[0]++;
                                    } else {
                                        counters[2]++;
                                    }

                                    // A start of -10 makes state 20 wait 10 ticks before
                                    // resolveMove.
                                    stateTimer = -10;
                                    state = 20;
                                    break;

                                case 2:
                                    if (stateBytes[sideToMove] == 1)
                                        MainMenu.resultPoints[2]++;

                                    if (sideToMove == 0) {
                                        counters[1]++;
                                    } else {
                                        counters[3]++;
                                    }

                                    stateTimer = -10;
                                    state = 20;
                                    break;

                                case 3: {
                                    // Type 3 removes the piece just dropped and gives the column
                                    // its cell back, so the next drop lands there again; frame 36
                                    // then shows over it in states 26 and 27 before resolveMove.
                                    cells[cell] = 0;
                                    int r = cell / 8;
                                    int cc = cell - (r << 3);

                                    activeSprite.setOffsetX(x + cc * 24);
                                    activeSprite.setOffsetY(y + r * 24);
                                    freeCells[cc]++;
                                    stateTimer = -10;
                                    state = 26;
                                    break;
                                }

                                case 4: {
                                    int r = cell / 8;
                                    int cc = cell - (r << 3);

                                    // For a type-4 item a kind-3 side picks a target itself and
                                    // glides the cursor there in state 66; other kinds steer the
                                    // cursor in states 21 and 22.
                                    if (stateBytes[sideToMove] == 3) {
                                        // computer picks the cell the cursor moves to
                                        delay = cc;
                                        cursorRow = r;
                                        int mine = coins[sideToMove];
                                        int theirs = coins[1 - sideToMove];
                                        int bestRatio = -1;
                                        int bestCol = -1;
                                        boolean anyMine = false;

                                        // Finds the column with the highest ratio of own to
                                        // opposing pieces, times 1000. Worked: 2 own and 3
                                        // opposing give 666. A column without opposing pieces
                                        // rates 0, and bestCol is always set, since the first
                                        // column's ratio of at least 0 beats -1.
                                        for (int col = 0; col < 8; col++) {
                                            int mineCount = 0;
                                            int theirCount = 0;

                                            for (int row = 0; row < 7; row++) {
                                                int idx = (row << 3) + col;

                                                if (cells[idx] == mine)
                                                    mineCount++;
                                                else if (cells[idx] == theirs)
                                                    theirCount++;
                                            }

                                            anyMine = anyMine | mineCount > 0;
                                            int ratio;

                                            if ((ratio = theirCount > 0 ? (mineCount * 1000) / theirCount : 0) > bestRatio) {
                                                bestRatio = ratio;
                                                bestCol = col;
                                            }
                                        }

                                        int theirsInCol = 0;

                                        for (int row = 0; row < 7; row++) {
                                            theirsInCol += cells[(row << 3) + bestCol] == theirs ? 1 : 0;
                                        }

                                        int target;

                                        // If the side has any piece and bestCol holds an opposing
                                        // piece, the target is that column's lowest opposing
                                        // piece, found scanning up from row 6.
                                        if (anyMine && theirsInCol != 0) {
                                            int row = 6;

                                            do
                                                target = (row-- << 3) + bestCol;
                                            while (cells[target] != theirs);
                                        } else {
                                            // Otherwise items rank type 3 over 5 over 4 over 1
                                            // over 2, and within a rank the last cell scanned
                                            // wins. With no item at all, the last opposing piece
                                            // on the board is taken.
                                            int rank = 0;
                                            target = 0;

                                            for (int idx = 0; idx < indexMap.length; idx++)
                                                if (indexMap[idx] != -1) {
                                                    byte itemGroup = indexMap[idx];

                                                    if (groupSprites[itemGroup].flags == 3) {
                                                        target = idx;
                                                        rank = 9;
                                                    } else if (groupSprites[itemGroup].flags == 5 && rank < 9) {
                                                        target = idx;
                                                        rank = 8;
                                                    } else if (groupSprites[itemGroup].flags == 4 && rank < 8) {
                                                        target = idx;
                                                        rank = 7;
                                                    } else if (groupSprites[itemGroup].flags == 1 && rank < 7) {
                                                        target = idx;
                                                        rank = 6;
                                                    } else if (groupSprites[itemGroup].flags == 2 && rank < 6) {
                                                        target = idx;
                                                        rank = 5;
                                                    }
                                                }

                                            if (target == 0 && rank == 0) {
                                                for (int idx = 0; idx < cells.length; idx++)
                                                    if (cells[idx] == theirs)
                                                        target = idx;
                                            }
                                        }

                                        // The cursor sprite starts on the item cell, and cursorRow
                                        // and delay now hold dest, toward which state 66 moves it.
                                        int dest = target;
                                        activeSprite.setOffsetX(x + delay * 24);
                                        activeSprite.setOffsetY(y + cursorRow * 24);
                                        cursorRow = dest / 8;
                                        delay = dest - (cursorRow << 3);
                                        activeSprite.setIndex(32);
                                        activeSprite.update();
                                        activeSprite.setVisible(true);

                                        state = 66;
                                        stateTimer = 0;
                                    } else {
                                        // A human gets the cursor on the item cell; after 10 ticks
                                        // state 21 hands control to state 22.
                                        if (cells[cell] == 0) {
                                            activeSprite.setIndex(31);
                                        } else {
                                            activeSprite.setIndex(32);
                                        }

                                        delay = cc;
                                        cursorRow = r;
                                        activeSprite.setVisible(true);
                                        activeSprite.setOffsetX(x + cc * 24);
                                        activeSprite.setOffsetY(y + r * 24);
                                        stateTimer = -10;
                                        state = 21;
                                    }
                                    break;
                                }

                                // Flipping sideToMove here means endTurn flips it back, so the mover
                                // plays again. The move just spent is given back: sideToMove 0 after
                                // the flip means player 1 moved.
                                case 5:
                                    sideToMove = (byte) (1 - sideToMove);

                                    if (player2MovesLeft >= 0)
                                        if (sideToMove == 0) {
                                            player2MovesLeft++;
                                        } else {
                                            player1MovesLeft++;
                                        }

                                    stateTimer = -10;
                                    state = 20;
                                    break;
                            }
                        }
                    } else
                        endTurn();
                }
                break;
            }

            case 20:
            case 23:
            // States 20, 23 and 27 wait until stateTimer climbs to 0 from its negative start, then
            // resolve the move.
            case 27:
                if (++stateTimer >= 0)
                    resolveMove();
                break;

            case 21:
                // Enters the cursor state 22 and processes a pending step only when a step is
                // active.
                if (++stateTimer >= 0) {
                    state = 22;
                    nextStep();

                    if (stepPending) {
                        stepPending = false;

                        if (stepIndex > -1)
                        {
                            if (!startStep())
                            {
                                applyStepEvent();
                                advanceStep();
                            }
                            else
                                applyStepEvent();
                        }
                    }
                }
                break;

            case 24:
                // let the marked pieces fall one row per step
                if (++stateTimer > 2) {
                    boolean updated = false;

                    // Rows are visited from 5 up to 0, so a piece moved into the row below is not
                    // visited again in the same tick, and stacked pieces fall together.
                    for (int col = 0; col < 8; col++)
                        for (int r = 5; r >= 0; r--) {
                            int cell = (r << 3) + col;

                            if (markedCells[cell] != 0) {
                                // From row 5 the next row is the floor. A piece lands in the cell
                                // below when the cell two rows below is the floor or occupied, and
                                // otherwise keeps falling in markedCells.
                                if (cell + 16 > 55) {
                                    cells[cell + 8] = markedCells[cell];
                                    markedCells[cell] = 0;
                                } else if (cells[cell + 16] != 0) {
                                    cells[cell + 8] = markedCells[cell];
                                    markedCells[cell] = 0;
                                } else {
                                    markedCells[cell + 8] = markedCells[cell];
                                    markedCells[cell] = 0;
                                    updated = updated | true;
                                }
                            }
                        }

                    // When nothing moved the board is compacted and checked for lines of the mover
                    // and then of the opponent, which can start another flash and fall; with no
                    // line the turn ends.
                    if (!updated) {
                        headSprite.setIndex(0);
                        tailSprite.setIndex(0);
                        headSprite.update();
                        tailSprite.update();
                        fillColumns();

                        for (int count = 0; count < markedCells.length; count++) {
                            markedCells[count] = 0;
                            lineBits[count] = 0;
                        }

                        // Cells of new lines are cleared from the board before flashing, while
                        // markedCells keeps their tags for drawing.
                        if (checkWin(coins[sideToMove])) {
                            for (int i = 0; i < markedCells.length; i++)
                                if (markedCells[i] != 0)
                                    cells[i] = 0;

                            startLineFlash();
                            return;
                        }

                        if (checkWin(coins[1 - sideToMove])) {
                            for (int i = 0; i < markedCells.length; i++)
                                if (markedCells[i] != 0)
                                    cells[i] = 0;

                            startLineFlash();
                            return;
                        }

                        endTurn();
                        return;
                    }

                    // The timer restarts at 1 and acts above 2, so pieces move one row every
                    // second tick.
                    stateTimer = 1;
                }

                headSprite.update();
                tailSprite.update();
                return;

            case 25:
                // Tags are cleared and every other marked piece is lifted off the board. From then
                // on it exists only in markedCells while it falls.
                if (++stateTimer >= 0) {
                    for (int count = 0; count < markedCells.length; count++)
                        if (markedCells[count] == -13 || markedCells[count] == -14)
                            markedCells[count] = 0;
                        else if (markedCells[count] != 0)
                            cells[count] = 0;

                    // The piece sprites switch to frame 22 for drawing the falling pieces in state
                    // 24.
                    headSprite.setIndex(22);
                    tailSprite.setIndex(22);
                    stateTimer = 1;
                    state = 24;
                }

                headSprite.update();
                tailSprite.update();
                return;

            case 26:
                if (++stateTimer >= 0) {
                    state = 27;
                    activeSprite.setVisible(true);
                    activeSprite.setIndex(36);
                    stateTimer = -9;
                }
                break;

            case 28:
                if (++stateTimer > 6) {
                    // Worked: with three lines checkWin left lineBit at 8, startLineFlash made it
                    // 4, and each shift here shows 2 and then 1; reaching 0 starts the fall.
                    lineBit >>= 1;

                    if (lineBit <= 0) {
                        startFall(false);
                        MainMenu.forwardCommand(9);
                    } else {
                        stateTimer = 1;
                        headSprite.setIndex(37);
                        tailSprite.setIndex(37);
                    }
                }

                headSprite.update();
                tailSprite.update();
                return;

            case 66:
                // On every third tick moveTowards steps the cursor sprite toward the target cell;
                // once it returns true the move is committed, otherwise the timer restarts.
                if (++stateTimer > 2)
                    if (GameScreen2.moveTowards(activeSprite, x, y, 24, 24, delay, cursorRow)) {
                        commitMove();
                    } else {
                        stateTimer = 0;
                    }
                break;

            case 102:
                // On its first tick state 102 starts the transition text, if any; after 12 more
                // ticks the side to move gets control.
                if (stateTimer == 0) {
                    if (transitionText != null) {
                        beginTransition(transitionText[0], transitionText[1], 10, super.offsetY, width - 20, 168);
                    }

                    stateTimer++;
                } else if (++stateTimer > 12) {
                    state = stateBytes[sideToMove];
                }
                break;

            case 107:
            case 127:
                // The win and end states keep animating the four win sprites, but only after a
                // line was shown without items.
                if (winSprites[0] != null && groupTable == null)
                    for (int i = 0; i < 4; i++) {
                        winSprites[i].update();
                    }
                break;

            case 126:
                if (winSprites[0] != null && groupTable == null)
                    for (int i = 0; i < 4; i++) {
                        winSprites[i].update();
                    }

                // State 126 waits 18 ticks before finishing through onSelect in state 127.
                if (++stateTimer > 18) {
                    state = 127;
                    onSelect();
                }
                break;
        }

        activeSprite.update();
    }

    /**
     * Applies the cursor choice at cursorRow and delay: an item there is removed, a piece there is
     * lifted and everything above it falls, and an empty cell receives a new type-3 item.
     */
    private void commitMove() {
        int cell = (cursorRow << 3) + delay;

        // Step arguments hold cell indexes 8 higher than board cells, as case 111 of
        // applyStepEvent also subtracts 8; while a step is active any other cell is ignored.
        if (stepIndex > -1 && cell != stepArgs[stepIndex][1] - 8)
            return;

        // Removing an item hides it and runs resolveMove after 9 ticks in state 23.
        if (indexMap[cell] != -1) {
            byte group = indexMap[cell];
            indexMap[cell] = -1;
            groupSprites[group].setVisible(false);
            activeSprite.setVisible(true);
            activeSprite.setIndex(36);
            stateTimer = -9;
            state = 23;
            MainMenu.forwardCommand(9);
            return;
        }

        if (cells[cell] != 0) {
            for (int i = 0; i < markedCells.length; i++)
                markedCells[i] = 0;

            // The lifted piece is tagged -13 or -14 like a line cell, so state 25 draws it with
            // its side's sprite before clearing the tag.
            markedCells[cell] = cells[cell] == coins[0] ? -13 : -14;
            cells[cell] = 0;
            MainMenu.forwardCommand(9);
            startFall(true);
        } else {
            int j;

            // first hidden sprite of type 4
            for (j = 0; groupSprites[j].isVisible() || groupSprites[j].flags != 4; j++) {
            }

            // The reused sprite is shown with frame 2 at the cell, retyped as 3, and indexMap
            // points at it.
            Sprite item = groupSprites[j];
            int r = cell / 8;
            int c = cell - (r << 3);
            item.setVisible(true);
            item.setIndex(2);
            item.setOffset(x + c * 24, y + r * 24);
            item.flags = 3;
            indexMap[cell] = (byte) j;
            resolveMove();
        }
    }

    /**
     * checkWin leaves lineBit one bit past the last line found. Shifting once selects that last line,
     * and lines are then flashed one at a time down to the first.
     */
    private void startLineFlash() {
        state = 28;
        stateTimer = 1;
        lineBit >>= 1;
        headSprite.setIndex(37);
        tailSprite.setIndex(37);
        headSprite.setOffset(0, 0);
        tailSprite.setOffset(0, 0);
        headSprite.setVisible(true);
        tailSprite.setVisible(true);
    }

    /**
     * Marks every piece that has an empty cell anywhere below it in its column, shows frame 36 on
     * the piece sprites for a lifted piece and 14 otherwise, and enters state 25 for 10 ticks.
     */
    private void startFall(boolean voided) {
        // every piece above an empty cell is marked to fall
        for (int i = 0; i < 8; i++) {
            boolean gapBelow = false;

            for (int row = 6; row >= 0; row--) {
                int cell = (row << 3) + i;
                gapBelow = gapBelow | cells[cell] == 0;

                if (gapBelow) {
                    // OR with 0 keeps a -13 or -14 tag in the emptied cell. Each piece above a gap
                    // is copied into markedCells as falling.
                    markedCells[cell] |= cells[cell];
                }
            }
        }

        if (voided) {
            headSprite.setIndex(36);
            tailSprite.setIndex(36);
        } else {
            headSprite.setIndex(14);
            tailSprite.setIndex(14);
        }

        headSprite.setVisible(true);
        tailSprite.setVisible(true);
        headSprite.setOffset(0, 0);
        tailSprite.setOffset(0, 0);
        stateTimer = -10;
        state = 25;
    }

    /**
     * Clears the scratch arrays and checks the mover's pieces for lines: a line clears its cells
     * and starts the flash, otherwise the turn ends. Only the mover is checked here, while state
     * 24 checks both sides after a fall.
     */
    private void resolveMove() {
        int piece = coins[sideToMove];

        for (int i = 0; i < markedCells.length; i++) {
            markedCells[i] = 0;
            lineBits[i] = 0;
        }

        if (checkWin(piece)) {
            for (int i = 0; i < markedCells.length; i++)
                if (markedCells[i] != 0) {
                    cells[i] = 0;
                }

            startLineFlash();
        } else {
            endTurn();
        }
    }

    /**
     * Adds to the inherited step advance: a step whose command is 107 ends stepping and enters
     * state 107, which endTurn turns into 103.
     */
    public final boolean advanceStep() {
        if (!super.advanceStep()) {
            return false;
        }

        byte cmd = stepTable[stepIndex][2];

        switch (cmd) {
            case 107:
                stepIndex = -1;
                state = 107;
                activeSprite.setVisible(false);
                break;

            default:
        }

        return true;
    }

    /**
     * Acts on the current step's command byte: 104 and 106 hide the piece, 105 and 108 show the
     * step sprite and put the piece over the step's column, 109 loads a board from the step's
     * arguments, 111 puts the cursor on a cell.
     */
    public final void applyStepEvent() {
        super.applyStepEvent();
        byte cmd = stepTable[stepIndex][2];

        switch (cmd) {
            case 104:
                activeSprite.setVisible(false);
                return;

            case 105:
            case 108:
                stepSprite.setVisible(true);
                stepSprite.setIndex(35);
                stepSprite.update();
                stepSprite.setOffset(0, 0);
                activeSprite.setVisible(true);
                dropColumn = stepArgs[stepIndex][0];
                activeSprite.setOffsetX(x + dropColumn * 24);
                activeSprite.setOffsetY(y - 24);
                activeSprite.setIndex(19);
                activeSprite.update();
                return;
            case 106:
                activeSprite.setVisible(false);
                return;

            case 107:
                activeSprite.setVisible(false);
                state = 107;
                break;

            case 109:
                activeSprite.setVisible(false);

                // Only as many cells as the step has arguments are overwritten; later cells keep
                // their values before fillColumns compacts the board.
                for (int i = 0; i < cells.length; i++)
                    if (i < stepArgs[stepIndex].length) {
                        cells[i] = stepArgs[stepIndex][i];
                    }

                fillColumns();
                return;

            case 111:
                stepSprite.setVisible(true);
                // Worked: argument 27 gives cell 19, row 2 and column 3.
                int cell = stepArgs[stepIndex][0] - 8;
                int r = cell / 8;
                int c = cell - (r << 3);

                activeSprite.setOffsetX(x + c * 24);
                activeSprite.setOffsetY(y + r * 24);
                delay = c;
                cursorRow = r;
        }
    }

    /**
     * Fills MainMenu's result table before the inherited finish: slot 0 scores pieces or lines, 1
     * and 2 item counts, 3 a bonus when rows 0 to 2 stay empty, 4 the difficulty bonus, and the
     * last label is string 34.
     */
    protected final void onSelect() {
        int p1Pieces = 0;
        boolean topUsed = false;

        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == coins[0]) {
                p1Pieces++;
            }

            // Cells 0..23 make up rows 0 to 2.
            topUsed |= i < 24 && cells[i] != 0;
        }

        if (!topUsed) {
            MainMenu.resultPoints[3] = GameMenuScreen.scoreTable[1][3];
            MainMenu.resultLabels[3] = GameMenuScreen.getStringFromTable(0, 8);
        }

        if (groupTable == null) {
            // Worked: with 10 pieces of side 0 on the board and a table value of 5, the score is
            // (28 - 10) * 5 = 90; 28 or more pieces score 0.
            int points = (28 - p1Pieces) * GameMenuScreen.scoreTable[1][0];
            MainMenu.resultPoints[0] = points > 0 ? points : 0;
            MainMenu.resultLabels[0] = "" + p1Pieces;
            MainMenu.resultPoints[1] = 0;
            MainMenu.resultLabels[1] = "";
            MainMenu.resultPoints[2] = 0;
            MainMenu.resultLabels[2] = "";
        } else {
            int linePoints = GameMenuScreen.scoreTable[1][0];

            // In item mode the score is side 0's line lead when side 0 is kind 1, otherwise side
            // 1's, plus bonus lines, all times the line value.
            if (stateBytes[0] == 1) {
                scoreP2 = (firstLines - secondLines) > 0 ? firstLines - secondLines : 0;
                scoreP2 = scoreP2 * linePoints + firstBonus * linePoints;
                MainMenu.resultPoints[0] = scoreP2;
                MainMenu.resultLabels[0] = "";
            } else {
                scoreP1 = (secondLines - firstLines) > 0 ? secondLines - firstLines : 0;
                scoreP1 = scoreP1 * linePoints + secondBonus * linePoints;
                MainMenu.resultPoints[0] = scoreP1;
                MainMenu.resultLabels[0] = "+" + secondBonus;
            }

            // The counts in resultPoints[1] and [2] become labels such as "3 x" and are then
            // multiplied by the item values; after that the label is no longer empty, so a
            // repeated call does not multiply again.
            if (MainMenu.resultLabels[1].equals("")) {
                MainMenu.resultLabels[1] = "" + MainMenu.resultPoints[1] + " x";
                MainMenu.resultPoints[1] *= GameMenuScreen.scoreTable[1][1];
                MainMenu.resultLabels[2] = "" + MainMenu.resultPoints[2] + " x";
                MainMenu.resultPoints[2] *= GameMenuScreen.scoreTable[1][2];
            }
        }

        switch (super.difficulty) {
            case 0:
                MainMenu.resultPoints[4] = GameMenuScreen.scoreTable[1][4];
                MainMenu.resultLabels[4] = GameMenuScreen.getStringById(58);
                break;

            case 1:
                MainMenu.resultPoints[4] = GameMenuScreen.scoreTable[1][5];
                MainMenu.resultLabels[4] = GameMenuScreen.getStringById(59);
                break;

            case 2:
                MainMenu.resultPoints[4] = GameMenuScreen.scoreTable[1][6];
                MainMenu.resultLabels[4] = GameMenuScreen.getStringById(60);
                break;

            default:
                MainMenu.resultPoints[4] = 0;
                MainMenu.resultLabels[4] = "";
        }

        MainMenu.resultLabels[MainMenu.resultLabels.length - 1] = GameMenuScreen.getStringById(34);
        super.onSelect();
    }

    // drops pieces down to close gaps and recounts the free cells of each column
    private void fillColumns() {
        // Worked: column 3 with pieces in rows 2 and 6 moves the row-2 piece to row 5; d ends at
        // 35, so free = 4 + 1 = 5.
        for (int i = 0; i < 8; i++) {
            int d;
            int cell = (d = i + 48);

            for (int j = 6; j > -1; j--) {
                if (cells[cell] != 0) {
                    if (d != cell) {
                        cells[d] = cells[cell];
                        cells[cell] = 0;
                    }

                    d -= 8;
                }

                cell -= 8;
            }

            int free;

            // Integer division truncates toward zero. A full column 3 ends with d = 3 - 8 = -5, so
            // d / 8 + 1 is 1. A column with only its top cell free ends with d = 3, which also
            // gives 1. The top cell tells the two apart. Column 0 full gives d = -8 and free = 0
            // directly.
            if ((free = d / 8 + 1) == 1) {
                free = cells[i] == 0 ? 1 : 0;
            }

            freeCells[i] = free;
        }
    }

    /**
     * Picks the highest score, at random among ties, and checks the cell above its landing cell
     * for threats; a flagged column is lowered to -99, -2 or -1 and the pick repeats while another
     * score lies above the new mark. Unlike the check in onUpdate it applies below weakScore
     * itself, lowers to -2 on every difficulty, and its three tests exclude each other.
     */
    private int pickBestColumn() {
        int[] best = new int[scores.length];
        int bestScore = Integer.MIN_VALUE;
        int bestCount = 0;
        boolean anyAbove = false;

        for (int j = 0; j < 8; j++) {
            int score;

            if ((score = scores[j]) > bestScore) {
                bestScore = score;
                bestCount = 0;

                for (int k = 0; k < best.length; k++)
                    best[k] = -1;

                best[bestCount++] = j;
            } else if (score == bestScore) {
                best[bestCount++] = j;
            }
        }

        int choice = best[0];

        if (bestCount > 1) {
            choice = best[Dialog.randomInt(0, bestCount - 1)];
        }

        if (scores[choice] < weakScore) {
            int threat;

            if ((threat = evaluateDrop(choice, freeCells[choice] - 2)) >= 99) {
                scores[choice] = -99;

                for (int k = 0; k < 8; k++)
                    anyAbove = anyAbove | scores[k] >= -2;

                if (anyAbove)
                    choice = pickBestColumn();
            } else if (threat >= 49) {
                scores[choice] = -2;

                for (int k = 0; k < 8; k++)
                    anyAbove = anyAbove | scores[k] > -2;

                if (anyAbove)
                    choice = pickBestColumn();
            } else if (threat < -24 && threat > Integer.MIN_VALUE / 16) {
                scores[choice] = -1;

                for (int k = 0; k < 8; k++)
                    anyAbove = anyAbove | scores[k] > -1;

                if (anyAbove)
                    choice = pickBestColumn();
            }
        }

        return choice;
    }

    // rates the lines through a cell from the threat point of view
    private int evaluateDrop(int col, int row) {
        // A row below 0 means the cell above the landing cell lies above the board. Otherwise the
        // same windows as the rating in onUpdate are walked, through rateThreat, with the cell
        // itself still empty.
        if (row < 0)
            return Integer.MIN_VALUE;

        int startCol = col - 3 > 0 ? col - 3 : 0;
        int endCol = col + 4 < 8 ? col + 4 : 8;
        int downRow = row - 3 + (3 - (col - startCol));
        int upRow = row + 3 - (3 - (col - startCol));
        int total = 0;
        int r = row << 3;

        while (startCol + 3 < endCol) {
            total += rateThreat(r + startCol, r + startCol + 1, r + startCol + 2, r + startCol + 3);

            if (downRow > -1 && downRow + 3 < 7)
                total += rateThreat((downRow << 3) + startCol, (downRow + 1 << 3) + startCol + 1, (downRow + 2 << 3) + startCol + 2, (downRow + 3 << 3) + startCol + 3);

            downRow++;

            if (upRow - 3 > -1 && upRow < 7)
                total += rateThreat((upRow << 3) + startCol, (upRow - 1 << 3) + startCol + 1, (upRow - 2 << 3) + startCol + 2, (upRow - 3 << 3) + startCol + 3);

            upRow--;
            startCol++;
        }

        int endRow = row + 4 < 7 ? row + 4 : 7;
        int startRow = row - 3 > 0 ? row - 3 : 0;

        while (startRow + 3 < endRow) {
            total += rateThreat((startRow << 3) + col, (startRow + 1 << 3) + col, (startRow + 2 << 3) + col, (startRow + 3 << 3) + col);
            startRow++;
        }

        return total;
    }

    /**
     * Empty cells add 0 to the sum. Worked: three -2 pieces and the empty cell sum to -6 and rate
     * 198, two -2 pieces and two empty cells sum to -4 and rate 13, three 1 pieces and the empty
     * cell sum to 3 and rate -49; any other sum rates 0.
     */
    private int rateThreat(int cell1, int cell2, int cell3, int cell4) {
        int sum = cells[cell1] + cells[cell2] + cells[cell3] + cells[cell4];

        if (sum == -6) {
            return 198;
        }

        if (sum == -4) {
            return 13;
        }

        if (sum == 3) {
            return -49;
        }

        return 0;
    }

    private int rateLine(int cell1, int cell2, int cell3, int cell4, int piece) {
        // With piece = 1, 198 means this drop completes a line of 1s and 49 means it blocks three -2
        // pieces. -4 scores 8 plus the cell weights, so two open landing cells give 8 + 3 + 3 =
        // 14. At -2 the weights are halved by shift, so 3 becomes 1 and -1 stays -1.
        int sum = cells[cell1] + cells[cell2] + cells[cell3] + cells[cell4];

        if (sum == piece * 3) {
            return 198;
        }

        if (sum == -6) {
            return 49;
        }

        if (sum == -4) {
            return sum * -2 + cellWeights[cell1] + cellWeights[cell2] + cellWeights[cell3] + cellWeights[cell4];
        }

        if (sum == -2) {
            return sum * -1 + (cellWeights[cell1] >> 1) + (cellWeights[cell2] >> 1) + (cellWeights[cell3] >> 1) + (cellWeights[cell4] >> 1);
        }

        // Any other positive sum rates its own value.
        if (sum > 0) {
            return sum;
        }

        return 0;
    }

    /**
     * Checks all 35 horizontal, 32 vertical and 40 diagonal windows. Every line of n found is
     * recorded in markedCells and lineBits.
     */
    private boolean checkWin(int piece) {
        boolean found = false;
        lineCount = 0;
        lineBit = 1;

        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 7; j++) {
                // Four cells sum to -8 only when all hold -2, and to 4 only when all hold 1, so
                // the equality test in markWinLine finds full lines of either coin.
                found = found | markWinLine(0 + i + (j << 3), 1 + i + (j << 3), 2 + i + (j << 3), 3 + i + (j << 3), piece);
            }

        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 4; j++) {
                found = found | markWinLine(i + (j << 3), i + (j + 1 << 3), i + (j + 2 << 3), i + (j + 3 << 3), piece);
            }

        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 4; j++) {
                found = found | markWinLine(0 + i + (j << 3), 1 + i + (j + 1 << 3), 2 + i + (j + 2 << 3), 3 + i + (j + 3 << 3), piece);
                found = found | markWinLine(0 + i + (j + 3 << 3), 1 + i + (j + 2 << 3), 2 + i + (j + 1 << 3), 3 + i + (j << 3), piece);
            }

        // firstNewLines and secondNewLines hold the lines found in the latest check until the next check or endTurn
        // adds them to firstLines and secondLines. Each line beyond the first in one check adds 1 to firstBonus or secondBonus, so
        // two lines at once add 1.
        if (lineCount > 0) {
            if (coins[0] == piece) {
                firstLines += firstNewLines;
                firstNewLines = lineCount;
                firstBonus += lineCount - 1;
            } else {
                secondLines += secondNewLines;
                secondNewLines = lineCount;
                secondBonus += lineCount - 1;
            }
        }

        return found;
    }

    /**
     * Each line gets its own bit in lineBits: 1, 2, 4 and so on. The flash in state 28 can then light
     * one line at a time.
     */
    private boolean markWinLine(int cell1, int cell2, int cell3, int cell4, int piece) {
        if (cells[cell1] + cells[cell2] + cells[cell3] + cells[cell4] == piece * 4) {
            byte tag;

            if (piece == coins[0]) {
                tag = -13;
            } else {
                tag = -14;
            }

            lineCount++;
            markedCells[cell1] = tag;
            markedCells[cell2] = tag;
            markedCells[cell3] = tag;
            markedCells[cell4] = tag;
            lineBits[cell1] |= lineBit;
            lineBits[cell2] |= lineBit;
            lineBits[cell3] |= lineBit;
            lineBits[cell4] |= lineBit;
            lineBit <<= 1;
            return true;
        }

        return false;
    }

    /**
     * Shows a full line of piece by pointing win slots 0..3 at that side's bank and placing them
     * on the four cells; a later full line in the same scan replaces an earlier one.
     */
    private int highlightLine(int cell1, int cell2, int cell3, int cell4, int piece) {
        if (cells[cell1] + cells[cell2] + cells[cell3] + cells[cell4] == piece * 4) {
            int bank = piece == coins[0] ? 4 : 8;

            for (int i = 0; i < 4; i++) {
                winSprites[i] = winSprites[i + bank];
                winSprites[i].setIndex(37);
                winSprites[i].setVisible(true);
                winSprites[i].update();
            }

            // Each index is split into row and column; worked: cell 43 gives row 5 and column 3.
            int row1 = cell1 / 8;
            cell1 -= row1 << 3;
            int row2 = cell2 / 8;
            cell2 -= row2 << 3;
            int row3 = cell3 / 8;
            cell3 -= row3 << 3;
            int row4 = cell4 / 8;
            cell4 -= row4 << 3;
            winSprites[0].setOffsetX(x + cell1 * 24);
            winSprites[0].setOffsetY(y + row1 * 24);
            winSprites[1].setOffsetX(x + cell2 * 24);
            winSprites[1].setOffsetY(y + row2 * 24);
            winSprites[2].setOffsetX(x + cell3 * 24);
            winSprites[2].setOffsetY(y + row3 * 24);
            winSprites[3].setOffsetX(x + cell4 * 24);
            winSprites[3].setOffsetY(y + row4 * 24);

            return piece;
        }

        return 0;
    }

    /**
     * Clears the screen to black and draws the buttons, then draws by state: grid and settled
     * pieces first, then anything moving, the frame image 7 and the header. States 24, 25 and 28
     * also draw markedCells: falling coins, tagged cells, and the flashing line with other line
     * cells drawn through shadowSprite and glowSprite.
     */
    public final void draw() {
        GameScreen2.canvas.setClip(0, 0, width, super.height);
        GameScreen2.canvas.setColor(0);
        GameScreen2.canvas.fillRect(0, 0, width, super.height);
        drawButtons();

        switch (state) {
            case 103:
                drawGrid();
                drawPieces();
                resetSprites();

                if (winSprites[0] != null && groupTable == null)
                    for (int i = 0; i < 4; i++)
                        winSprites[i].draw(0, 0);

                drawHeader();
                drawItemPanel();
                return;

            case 17:
            case 107:
            case 127:
                drawGrid();
                drawPieces();
                resetSprites();

                if (winSprites[0] != null && groupTable == null)
                    for (int i = 0; i < 4; i++)
                        winSprites[i].draw(0, 0);

                drawFrame();
                drawHeader();
                drawMessage(55);
                return;

            case 105:
            case 108:
                drawGrid();
                drawPieces();
                resetSprites();
                activeSprite.draw(0, 0);
                break;

            case 106:
            case 109:
                drawGrid();
                drawPieces();
                resetSprites();

                if (winSprites[0] != null && groupTable == null)
                    for (int i = 0; i < 4; i++) {
                        winSprites[i].draw(0, 0);
                        winSprites[i].update();
                    }

                drawFrame();
                drawHeader();
                drawMessage(55);
                return;

            case 22:
            case 23:
            case 27:
            case 66:
                drawGrid();
                drawPieces();
                resetSprites();
                activeSprite.draw(0, 0);
                drawHeader();
                return;

            case 126:
                drawGrid();
                drawPieces();
                resetSprites();

                if (winSprites[0] != null && groupTable == null)
                    for (int i = 0; i < 4; i++)
                        winSprites[i].draw(0, 0);
                break;

            case 20:
            case 21:
            case 26:
                drawGrid();
                drawPieces();
                drawFrame();
                drawHeader();
                resetSprites();
                return;

            case 94: {
                drawGrid();
                drawPieces();
                resetSprites();
                // The editor cursor is a 15-pixel box inset 4 pixels into the cell at delay and
                // cursorRow.
                int left = x - 12 + delay * 24 + 4;
                int top = y - 12 + cursorRow * 24 + 4;
                GameScreen2.canvas.setColor(16776960);
                GameScreen2.canvas.drawRect(left, top, 15, 15);
                break;
            }

            case 92:
                drawGrid();
                drawPieces();
                resetSprites();
                activeSprite.draw(0, 0);
                drawFrame();
                drawHeader();
                drawMenu();
                return;

            case 101:
                drawMessage(55);
                return;

            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 10:
            case 19:
                drawGrid();
                drawPieces();
                resetSprites();
                activeSprite.draw(0, 0);
                break;

            case 24:
                drawGrid();
                drawPieces();

                // Falling pieces hold coin values in markedCells and are drawn at their current
                // cell with the side's piece sprite.
                for (int i = 0; i < markedCells.length; i++)
                    if (markedCells[i] == coins[0]) {
                        int r = i / 8;
                        // The local x and y hide the fields; this.x and this.y are the board
                        // origin.
                        int x = this.x + (i - (r << 3)) * 24;
                        int y = this.y + r * 24;
                        headSprite.draw(x, y);
                    } else if (markedCells[i] == coins[1]) {
                        int r = i / 8;
                        int x = this.x + (i - (r << 3)) * 24;
                        int y = this.y + r * 24;
                        tailSprite.draw(x, y);
                    }

                resetSprites();
                break;

            case 25:
                drawGrid();
                drawPieces();
                resetSprites();
                drawFrame();

                for (int i = 0; i < markedCells.length; i++)
                    if (markedCells[i] == -13) {
                        int r = i / 8;
                        int x = this.x + (i - (r << 3)) * 24;
                        int y = this.y + r * 24;
                        headSprite.draw(x, y);
                    } else if (markedCells[i] == -14) {
                        int r = i / 8;
                        int x = this.x + (i - (r << 3)) * 24;
                        int y = this.y + r * 24;
                        tailSprite.draw(x, y);
                    }

                drawHeader();
                return;

            case 28:
                drawGrid();
                drawPieces();
                resetSprites();
                drawFrame();

                for (int i = 0; i < markedCells.length; i++) {
                    int r = i / 8;
                    int x = this.x + (i - (r << 3)) * 24;
                    int y = this.y + r * 24;

                    // Cells of the line whose bit equals lineBit use the flashing piece sprites;
                    // cells of other lines use the settled-piece sprites.
                    if ((lineBits[i] & lineBit) != 0) {
                        if (markedCells[i] == -13) {
                            headSprite.draw(x, y);
                        } else if (markedCells[i] == -14) {
                            tailSprite.draw(x, y);
                        }
                    } else if (markedCells[i] == -13) {
                        shadowSprite.draw(x, y);
                    } else if (markedCells[i] == -14) {
                        glowSprite.draw(x, y);
                    }
                }

                drawHeader();
                return;

            case 102:
                // The intro passes stateTimer, which counts up to 12, to paintScrollBar with image
                // 6 at the board origin.
                MainMenu.paintScrollBar(6, super.offsetX, super.offsetY, stateTimer, 8, 4);
                drawHeader();
                return;

            default:
        }

        drawFrame();
        drawHeader();
    }

    private void drawGrid() {
        // Draws image 6 at the board origin, image 17 to its right and image 16 below it.
        GameScreen2.canvas.drawImage(FlowController.images[6], super.offsetX, super.offsetY, Graphics.TOP | Graphics.LEFT);
        int w = FlowController.getImageWidth(6);
        int h = FlowController.getImageHeight(6);
        GameScreen2.canvas.drawImage(FlowController.images[17], super.offsetX + w, super.offsetY, Graphics.TOP | Graphics.LEFT);
        GameScreen2.canvas.drawImage(FlowController.images[16], super.offsetX, super.offsetY + h, Graphics.TOP | Graphics.LEFT);
    }

    private void drawFrame() {
        GameScreen2.canvas.drawImage(FlowController.images[7], super.offsetX, super.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawPieces() {
        int r;
        int c;
        int xx;
        int yy;

        // placeStepSprites gets the hover row y - 24 as its origin, 8 cells per row and 24-pixel
        // cells.
        if (stepArgs != null)
            placeStepSprites(x, y - 24, 8, 24, 24);

        int firstPiece = coins[0];

        for (int i = 0; i < cells.length; i++) {
            int piece;

            if ((piece = cells[i]) != 0) {
                r = i / 8;
                c = i - (r << 3);
                xx = x + c * 24;
                yy = y + r * 24;

                // Pieces equal to player 0's value use shadowSprite, and everything else uses glowSprite.
                if (piece == firstPiece) {
                    shadowSprite.draw(xx, yy);
                } else {
                    glowSprite.draw(xx, yy);
                }
            }
        }
    }

    public final void drawHeader() {
        // After the title bar, item games without a move limit show both line counts: firstLines
        // near titleY2 and secondLines near titleY1, as image digits on screens taller than 130
        // pixels and with BitmapFont otherwise.
        drawTitleBar(sideToMove);

        if (player2MovesLeft < 0 && groupTable != null) {
            int leftX = (width >> 1) + (panelLeft + 32) >> 1;
            int rightX = (width >> 1) + (panelRight - 32) >> 1;

            if (super.height > 130) {
                Dialog.drawNumber(FlowController.images[14], firstLines, 2, rightX + labelOffset + 15, titleY2 - labelY, 1, true);
                Dialog.drawNumber(FlowController.images[14], secondLines, 2, leftX + labelOffset - 15, titleY1 - labelY, 1, true);
                return;
            }

            BitmapFont.drawNumber(1, firstLines, rightX, titleY2 - 1, Graphics.HCENTER | Graphics.VCENTER);
            BitmapFont.drawNumber(1, secondLines, leftX, titleY1 - 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void releaseSprites() {
        // Disposes the sprites this screen created and nulls them along with the board arrays.
        super.releaseSprites();

        shadowSprite.dispose();
        glowSprite.dispose();
        shadowSprite = null;
        glowSprite = null;

        if (winSprites != null) {
            for (int i = 0; i < winSprites.length; i++) {
                if (winSprites[i] != null) {
                    winSprites[i].dispose();
                }

                winSprites[i] = null;
            }
        }

        winSprites = null;
        headSprite.dispose();
        tailSprite.dispose();
        headSprite = null;
        tailSprite = null;
        activeSprite = null;
        cells = null;
        freeCells = null;
        markedCells = null;
        lineBits = null;
    }

    /**
     * Ends a move: in item mode it banks new lines and recomputes both scores, then flips
     * sideToMove and checks, in order, the score target, move limits and a full board. It then
     * runs the next step, reports a win when phase is set, and otherwise shows the new mover's
     * piece over column 4.
     */
    private void endTurn() {
        if (groupTable != null) {
            firstLines += firstNewLines;
            secondLines += secondNewLines;
            firstNewLines = 0;
            secondNewLines = 0;
            int linePoints = GameMenuScreen.scoreTable[1][0];
            // scoreP2 is side 0's score and scoreP1 side 1's: line lead times the line value, plus
            // bonus lines and item counts times their table values. Worked: 5 lines to 3 with
            // value 10 and one bonus give 2 * 10 + 10 = 30 before items.
            scoreP2 = (firstLines - secondLines) > 0 ? firstLines - secondLines : 0;
            scoreP2 = scoreP2 * linePoints + firstBonus * linePoints + counters[0] * GameMenuScreen.scoreTable[1][1] + counters[1] * GameMenuScreen.scoreTable[1][2];
            scoreP1 = (secondLines - firstLines) > 0 ? secondLines - firstLines : 0;
            scoreP1 = scoreP1 * linePoints + secondBonus * linePoints + counters[2] * GameMenuScreen.scoreTable[1][1] + counters[3] * GameMenuScreen.scoreTable[1][2];

            // Reaching 10 lines ends the game: more lines wins, and a tie goes to side 0 unless
            // side 1 scores higher.
            if (firstLines >= 10 || secondLines >= 10) {
                if (firstLines == secondLines) {
                    phase = (byte) (scoreP2 < scoreP1 ? coins[1] : coins[0]);
                } else {
                    phase = (byte) (firstLines < secondLines ? coins[1] : coins[0]);
                }
            }
        }

        // From here sideToMove is the side to move next.
        sideToMove = (byte) (1 - sideToMove);

        // A score target replaces line-count wins. The score of side 0 when it is kind 1, else
        // side 1's, is checked first and forwards command 1; the other side's forwards command 2.
        if (timer > -1) {
            phase = 0;
        }

        if (phase == 0) {
            state = stateBytes[sideToMove];

            if (timer > -1)
            {
                int humanScore = stateBytes[0] == 1 ? scoreP2 : scoreP1;
                int otherScore = stateBytes[0] == 1 ? scoreP1 : scoreP2;

                if (humanScore >= timer) {
                    activeSprite.setVisible(false);
                    MainMenu.winnerName = stateBytes[0] == 1 ? player1Name : player2Name;
                    MainMenu.forwardCommand(1);
                    stateTimer = 0;
                    state = 126;
                    return;
                }

                if (otherScore >= timer) {
                    activeSprite.setVisible(false);
                    MainMenu.winnerName = stateBytes[0] == 1 ? player2Name : player1Name;
                    MainMenu.forwardCommand(2);
                    stateTimer = 0;
                    state = 126;
                    return;
                }
            }

            // With a move limit, either count reaching 0 ends the game.
            if (player2MovesLeft == 0 || player1MovesLeft == 0) {
                if (stateBytes[0] == 1) {
                    phase = stateBytes[1];
                } else {
                    phase = stateBytes[0];
                }

                if (winSprites[0] != null)
                    for (int i = 0; i < 4; i++) {
                        winSprites[i] = winSprites[i + 4];
                        winSprites[i].setVisible(false);
                    }

                activeSprite.setVisible(false);
                state = 127;

                if (phase == 1) {
                    MainMenu.forwardCommand(1);
                } else {
                    MainMenu.forwardCommand(2);
                }

                if (groupTable != null) {
                    MainMenu.winnerName = stateBytes[0] == phase ? player1Name : player2Name;
                } else {
                    MainMenu.winnerName = 1 - sideToMove == 0 ? player1Name : player2Name;
                }

                state = 126;
                stateTimer = 0;
                return;
            }

            // No column has room left: the game ends with no winner.
            boolean movesAvailable = false;

            for (int i = 0; i < freeCells.length; i++) {
                movesAvailable = movesAvailable | freeCells[i] > 0;
            }

            if (!movesAvailable) {
                state = 127;
                MainMenu.winnerName = null;
                state = 126;
                stateTimer = 0;
                activeSprite.setVisible(false);

                if (winSprites[0] != null)
                    for (int i = 0; i < winSprites.length; i++) winSprites[i].setVisible(false);

                return;
            }
        } else
            state = 127;

        dropColumn = 4;

        switch (sideToMove) {
            case 0:
                activeSprite = headSprite;
                break;

            case 1:
                activeSprite = tailSprite;
                break;

            default:
        }

        // A new step may begin here; one that switches to 107 is turned into state 103 below.
        nextStep();

        if (stepPending) {
            stepPending = false;

            if (stepIndex > -1)
                if (!startStep()) {
                    applyStepEvent();
                    advanceStep();
                }
                else
                    applyStepEvent();
        }

        if (state == 107) {
            state = 103;
            return;
        }

        if (state == 17) {
            activeSprite.setVisible(false);
        } else if (state == 127) {
            // phase holds the winner's coin, so -2 means a kind-1 side won.
            if (phase == -2) {
                MainMenu.playerWon = true;
                MainMenu.forwardCommand(1);
            } else {
                MainMenu.playerWon = false;
                MainMenu.forwardCommand(2);
            }

            if (groupTable != null) {
                MainMenu.winnerName = coins[0] == phase ? player1Name : player2Name;
            } else {
                // sideToMove has already been flipped, so 1 - sideToMove is the side that just moved.
                MainMenu.winnerName = 1 - sideToMove == 0 ? player1Name : player2Name;
            }

            state = 126;
            stateTimer = 0;
            activeSprite.setVisible(false);
            return;
        } else {
            activeSprite.setOffsetX(x + dropColumn * 24);
            activeSprite.setOffsetY(y - 24);
            activeSprite.setVisible(true);
            activeSprite.setIndex(19);
        }

        // A board snapshot is stored each time a kind-1 side is about to move, keeping the last
        // three in boardHistory.
        if (state == 1) {
            if (++historyIndex > 2) {
                historyIndex = 0;
            }

            for (int i = 0; i < cells.length; i++) {
                boardHistory[historyIndex][i] = cells[i];
            }
        }

        swapIcons(sideToMove);
    }
}
