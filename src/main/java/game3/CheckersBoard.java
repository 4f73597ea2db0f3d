/*
 * Runs a two-player piece-flipping game on an 8x8 board held as 64 bytes. A piece placed on an
 * empty square turns over every straight run of opposing pieces that it brackets against one of
 * the mover's own pieces. handleData reads the match setup and resetState lays out the board and
 * any item squares. After that, handleKey, onUpdate and draw are driven each tick by the integer
 * state, whose values 1 to 3 are the player type bytes in stateBytes, so a turn dispatches
 * straight to human input or computer play. A move runs through tryMove, commitMove, the flip
 * animation states 16 and 7 to 10, placePiece and switchTurn, which recounts, scores, detects the
 * end and hands over the turn. moveEngine keeps its own copy of the position, so it is reloaded
 * with loadBoard after direct edits or told of each placement with placeStone.
 */
package game3;

import javax.microedition.lcdui.Graphics;

public final class CheckersBoard extends GameScreen2
{
    /**
     * Value written into board for side 0 and side 1: 1 for a type-1 player and 3 for types 2, 3
     * and 4; counting, drawing and scoring all compare cells against these two bytes.
     */
    private byte[] playerColors;
    /**
     * Set by record kind 2; resetState then copies the first 64 bytes of savedBoard instead of
     * laying out the standard opening, so the record must hold at least 64 entries.
     */
    private boolean hasSavedBoard = false;
    private byte[] savedBoard;
    /**
     * Set by record kind 3; when forcedSide differs from the type byte of side 0, resetState makes
     * side 1 move first.
     */
    private boolean hasForcedSide = false;
    private byte forcedSide;
    /**
     * Pixel position at which the sprite of square (0,0) is placed; square (c, r) sits at
     * boardLeft + 24c, boardTop + 24r, and the 12 added in the constructor is half of a 24-pixel
     * square.
     */
    private final int boardTop;
    private final int boardLeft;
    private byte[] board;
    /**
     * Per-square colour of the mover on squares that the applied tryMove will turn; state 16 turns
     * each mark into a negative board value and clears it.
     */
    private byte[] flipMarks;
    // (dx, dy) pairs for the eight neighbouring directions
    private static int[] DIRECTIONS = {
            -1, -1, 0, -1, 1, -1,
            -1, 0, 1, 0,            -1, 1,
            0, 1, 1, 1
    };
    /**
     * Always the same object as headSprite or tailSprite, matching sideToMove; it is the cursor
     * and move marker, and its animation index signals legal (18) or illegal (11) squares.
     */
    private Sprite activeSprite;
    /**
     * Two-part sprite shown only during the state-6 cursor slide, one part per side.
     */
    private Sprite cursorSprite;
    /**
     * Tick counter for the timed states; set to 0 on entering them, or to -9 for state 21 so that
     * counting up to 0 gives the delay.
     */
    private int stateTimer;
    /**
     * Number of squares marked by the last applied tryMove; flip k uses pieceSprites[k] and
     * pieceSprites[k + 32].
     */
    private int pendingFlips;
    /**
     * 64 animation sprites in two halves: entries 0 to 31 are built from headSprite and 32 to 63
     * from tailSprite, forming one pair per flipped square.
     */
    private Sprite[] pieceSprites;
    /**
     * Column and row of the cursor, 0 to 7; the square index is (cursorY << 3) + cursorX.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Counts of cells holding playerColors[0] and playerColors[1], refreshed by resetState,
     * switchTurn, undo and step loading.
     */
    private int playerPieces;
    private int opponentPieces;
    /**
     * Separate position model queried through canPlace for legality; it must be reloaded whenever
     * board is changed outside a normal move.
     */
    private Board moveEngine;
    /**
     * Chooses computer moves in state 3; computeMove returns a 1-based (row, col) pair.
     */
    private MinimaxSearch aiPlayer;
    /**
     * Eight groups of squares filled in the constructor; resetState draws at most one square from
     * each group for items of flags 4 or 5.
     */
    private byte[][] edgeSquares;
    /**
     * Candidate squares for randomly placed items; resetState retries picks until it finds a
     * square not already in indexMap.
     */
    private static byte[] playableSquares =
            {
                2, 5, 10, 11, 12, 13, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 29, 30, 33, 34, 37, 38, 40, 41, 42, 43, 44, 45,
                46, 47, 50, 51, 52, 53, 58, 61
            };
    /**
     * Candidate squares for a computer placing a flags-4 item; they include the four corners 0, 7,
     * 56 and 63, each with weight 10 in squareWeights.
     */
    private static byte[] borderSquares =
            {
                0, 2, 3, 4, 5, 7, 16, 23, 24, 31, 32, 39, 40, 47, 56, 58, 59, 60, 61, 63
            };
    // base score for each entry of borderSquares
    private static byte[] squareWeights =
            {
                10, 4, 6, 6, 4, 10, 4, 4,
                6, 6, 6, 6, 4, 4,
                10, 4, 6, 6, 4, 10
            };

    /**
     * Centres the 192-pixel board (8 squares of 24) on the screen. Example: width 240 gives
     * boardLeft = ((240 - 192) >> 1) + 12 = 36; height 320 with a bottom margin of 20 gives
     * boardTop = 24 + 12 + 64 - 64 + 12 - 10 = 66, that is (128 >> 1) + 12 - 10.
     */
    public CheckersBoard(int x, int yPos, MainMenu owner)
    {
        super(x, yPos, owner, 0);
        parentScreen = this;
        // The x parameter is reused to hold the bottom margin, and half of it is taken off
        // boardTop so the board sits higher by that amount.
        x = GameMenuScreen.bottomMargin;
        boardTop = ((height - 192) >> 1) + 12 - (x >> 1);
        boardLeft = ((width - 192) >> 1) + 12;
        CheckersBoard self = this;
        // The three-square groups surround corners 0, 7, 56 and 63; the two-square groups are the
        // middle pairs of the top, left, right and bottom edges.
        self.edgeSquares = new byte[8][];
        self.edgeSquares[0] = new byte[] {1, 8, 9};
        self.edgeSquares[1] = new byte[] {3, 4};
        self.edgeSquares[2] = new byte[] {6, 14, 15};
        self.edgeSquares[3] = new byte[] {24, 32};
        self.edgeSquares[4] = new byte[] {31, 39};
        self.edgeSquares[5] = new byte[] {48, 49, 57};
        self.edgeSquares[6] = new byte[] {59, 60};
        self.edgeSquares[7] = new byte[] {54, 55, 62};
    }

    /**
     * Reads the match definition in a fixed order: two player type bytes, a count of tagged
     * records, then buttons, groups and steps, after which the reader is closed. It then builds
     * sprites, board arrays, the move engine and the computer player. Records may set the
     * difficulty before aiPlayer exists, so the level is pushed to aiPlayer once it is built.
     * resetState must run only after board, flipMarks and indexMap are allocated.
     */
    public final void handleData(SafeDataReader reader)
    {
        // Board shifts default to 0 unless records 4 and 5 set them; they are added to offsetX and
        // offsetY below.
        super.boardShiftX = 0;
        super.boardShiftY = 0;
        stateBytes = new byte[2];
        stateBytes[0] = reader.readByte();
        stateBytes[1] = reader.readByte();
        // A zero in either type byte falls back to the shared pair in MainMenu.playerKinds;
        // otherwise the pair read here is stored there.
        if (stateBytes[0] == 0 || stateBytes[1] == 0)
            stateBytes = MainMenu.playerKinds;
        else
            MainMenu.setSides(stateBytes[0], stateBytes[1]);
        short count = reader.readShort();
        // Starts from the menu's difficulty; a kind-1 record can override it.
        setDifficulty(GameMenuScreen.getCurrentDifficulty());
        byte headIndex = -1;
        byte tailIndex = -1;
        boolean withButtons = false;
        boolean withGroups = false;
        // Clears the optional settings so a match with no records has no script, no step sprites,
        // no result text and no score target, since timer -1 turns the target check in switchTurn
        // off.
        scriptedMoves = null;
        moveLimit = -1;
        stepIndex = -1;
        stepSpriteId = -1;
        altStepSpriteId = -1;
        resultText = null;
        timer = -1;
        // Each record is a kind byte followed by its payload. A kind outside 1 to 16 consumes only
        // its kind byte.
        for (int i = 0; i < count; i++)
        {
            byte kind;
            switch (kind = reader.readByte())
            {
                case 1:
                    byte value;
                    // A stored value of 3 is mapped to difficulty 0 before being applied.
                    if ((value = reader.readByte()) == 3)
                        value = 0;
                    setDifficulty(value);
                    break;
                case 2:
                    // Array records (kinds 2, 10, 12 and 15) carry a short length followed by that
                    // many bytes.
                    short len = reader.readShort();
                    savedBoard = new byte[len];
                    for (int j = 0; j < len; j++)
                    {
                        savedBoard[j] = reader.readByte();
                    }
                    hasSavedBoard = true;
                    break;
                case 3:
                    forcedSide = reader.readByte();
                    hasForcedSide = true;
                    break;
                case 4:
                    super.boardShiftX = reader.readByte();
                    break;
                case 5:
                    super.boardShiftY = reader.readByte();
                    break;
                case 6:
                    headIndex = reader.readByte();
                    break;
                case 7:
                    tailIndex = reader.readByte();
                    break;
                case 8:
                    withButtons = reader.readByte() == 1;
                    break;
                case 9:
                    withGroups = reader.readByte() == 1;
                    break;
                case 10:
                    len = reader.readShort();
                    // The first two bytes become the first two arguments of beginTransition on the
                    // first tick of state 102, so a non-null transitionText needs at least two
                    // entries.
                    transitionText = new byte[len];
                    for (int j = 0; j < len; j++)
                    {
                        transitionText[j] = reader.readByte();
                    }
                    break;
                case 11:
                    // Read and stored here, but moveLimit is not read anywhere else in this class.
                    moveLimit = reader.readByte();
                    break;
                case 12:
                    len = reader.readShort();
                    scriptedMoves = new byte[len];
                    for (int j = 0; j < scriptedMoves.length; j++)
                    {
                        scriptedMoves[j] = reader.readByte();
                    }
                    // A non-empty list turns on the queued moves of state 3 by starting scriptedMovePos
                    // at 0.
                    if (len > 0)
                        scriptedMovePos = 0;
                    break;
                case 13:
                    // Step sprite ids are stored for the inherited step handling.
                    stepSpriteId = reader.readByte();
                    break;
                case 14:
                    altStepSpriteId = reader.readByte();
                    break;
                case 15:
                    len = reader.readShort();
                    resultText = new byte[len];
                    for (int j = 0; j < len; j++)
                    {
                        resultText[j] = reader.readByte();
                    }
                    break;
                case 16:
                    // Score threshold: switchTurn ends the game once the watched side's score
                    // reaches it.
                    timer = reader.readShort();
            }
        }
        // A negative index means no record gave one, so the menu's piece sprite for side 0 (head)
        // or side 1 (tail) is used.
        if (headIndex >= 0)
            headSprite = new Sprite(headIndex);
        else
            headSprite = new Sprite(GameMenuScreen.getPieceSpriteId(0));
        if (tailIndex >= 0)
            tailSprite = new Sprite(tailIndex);
        else
            tailSprite = new Sprite(GameMenuScreen.getPieceSpriteId(1));
        // These three reads consume the rest of the stream after the records and must stay in this
        // order before close.
        readButtons(reader);
        readGroups(reader);
        readSteps(reader);
        reader.close();
        // Receives the flags from records 8 and 9, which decide whether buttons and groups are
        // used.
        loadScript(withButtons, withGroups);
        CheckersBoard self = this;
        self.playerColors = new byte[2];
        String name1 = "p one";
        String name2 = "p two";
        int level1 = -1;
        int level2 = -1;
        // Maps each type byte to a colour and name. Type 1 gets colour 1, the current slot name
        // and the current avatar; types 2 to 4 get colour 3, and type 3 gets a null name.
        switch (self.stateBytes[0])
        {
            case 1:
                self.playerColors[0] = 1;
                // The slot name may be null, in which case the default label is restored.
                if ((name1 = GameMenuScreen.getCurrentSlotName()) == null)
                    name1 = "p one";
                level1 = GameMenuScreen.getCurrentAvatar();
                break;
            case 2:
                self.playerColors[0] = 3;
                break;
            case 3:
                self.playerColors[0] = 3;
                name1 = null;
                break;
            case 4:
                self.playerColors[0] = 3;
        }
        switch (self.stateBytes[1])
        {
            case 1:
                self.playerColors[1] = 1;
                if ((name2 = GameMenuScreen.getCurrentSlotName()) == null)
                    name2 = "p two";
                level2 = GameMenuScreen.getCurrentAvatar();
                break;
            case 2:
                self.playerColors[1] = 3;
                break;
            case 3:
                self.playerColors[1] = 3;
                name2 = null;
                break;
            case 4:
                self.playerColors[1] = 3;
        }
        // A side without an avatar draws a random one, with the other side's index as the
        // argument. When both are missing, level2 is still -1 while level1 is drawn.
        if (level1 < 0)
            level1 = GameMenuScreen.randomAvatarIndex(level2);
        if (level2 < 0)
            level2 = GameMenuScreen.randomAvatarIndex(level1);
        self.initSprites(level1, level2);
        self.setPlayerNames(name1, name2);
        // Copies of the head and tail sprites used by drawPieces to draw every settled piece of
        // side 0 and side 1.
        self.shadowSprite = new Sprite(self.headSprite, 0);
        self.glowSprite = new Sprite(self.tailSprite, 0);
        // Built from both sprite indices so that drawAt can show the part that belongs to the side
        // to move.
        self.cursorSprite = new Sprite(self.headSprite.getIndex(), self.tailSprite.getIndex());
        self.cursorSprite.setVisibleBoth(false, false);
        // First half uses animation 23 on headSprite, second half animation 24 on tailSprite;
        // tryMove later repositions and re-indexes them per flip.
        self.pieceSprites = new Sprite[64];
        for (int k = 0; k < (self.pieceSprites.length >> 1); k++)
        {
            self.pieceSprites[k] = new Sprite(self.headSprite, 23);
            self.pieceSprites[k].setVisible(false);
        }
        for (int k = (self.pieceSprites.length >> 1); k < self.pieceSprites.length; k++)
        {
            self.pieceSprites[k] = new Sprite(self.tailSprite, 24);
            self.pieceSprites[k].setVisible(false);
        }
        self.pendingFlips = 0;
        self.board = new byte[64];
        // Ring of three board snapshots written on state-1 turns and read back by menu action 98.
        self.boardHistory = new int[3][64];
        self.historyIndex = 0;
        self.flipMarks = new byte[self.board.length];
        // The constant 2 and the two colours configure the engine; its position is loaded later by
        // resetState.
        self.moveEngine = new Board(2, self.playerColors[0], self.playerColors[1]);
        // The argument order depends on whether side 0 holds colour 1. The level is the one
        // selected while reading records, which ran before aiPlayer existed.
        if (self.playerColors[0] == 1)
        {
            self.aiPlayer = new MinimaxSearch(self.playerColors[0], self.playerColors[1]);
            self.aiPlayer.setLevel(self.difficulty);
        }
        else
        {
            self.aiPlayer = new MinimaxSearch(self.playerColors[1], self.playerColors[0]);
            self.aiPlayer.setLevel(self.difficulty);
        }
        // Centres image 6 on the board and applies the record shifts. Example: image width 216
        // with boardLeft 36 gives offsetX = 36 - 12 - 12 + boardShiftX = 12 + boardShiftX.
        int imageWidth = FlowController.getImageWidth(6);
        int imageHeight = FlowController.getImageHeight(6);
        offsetX = boardLeft - 12 - ((imageWidth - 192) >> 1) + super.boardShiftX;
        offsetY = boardTop - 12 - ((imageHeight - 192) >> 1) + super.boardShiftY;
        int margin = GameMenuScreen.bottomMargin;
        // Label geometry taken from image 14, which drawHeader uses for the piece-count digits.
        labelOffset = FlowController.getImageWidth(14) / 10;
        labelY = FlowController.getImageHeight(14) >> 1;
        titleY1 = offsetY >> 1;
        // Subtraction binds tighter than the shift, so this is (width - 200) >> 1. Example: width
        // 240 gives panelLeft 20 and panelRight 220.
        panelLeft = width - 200 >> 1;
        panelRight = width - panelLeft;
        // Mirrors titleY1 from the bottom edge, less the bottom margin.
        titleY2 = height - margin - titleY1;
        indexMap = new byte[64];
        self.initMenus();
        // resetState finishes by setting state 102, and the next line replaces it with 101 so the
        // match opens on the message screen, which waits for the select key.
        self.resetState();
        state = 101;
    }

    /**
     * Besides storing the level, passes it to aiPlayer when one exists. While handleData reads
     * records aiPlayer is still null, so handleData sets the level itself afterwards.
     */
    public final void setDifficulty(int index)
    {
        super.setDifficulty(index);
        if (aiPlayer != null)
            aiPlayer.setLevel(super.difficulty);
    }

    /**
     * Restores the starting position, counts, first mover, cursor and item layout, reloads
     * moveEngine, and leaves state at 102 with a zero timer so the intro transition runs again.
     */
    public final void resetState()
    {
        super.resetState();
        if (hasSavedBoard)
        {
            playerPieces = 0;
            opponentPieces = 0;
            byte color = playerColors[0];
            // Any non-empty square that does not hold side 0's colour is counted for the opponent.
            for (int i = 0; i < board.length; i++)
            {
                board[i] = savedBoard[i];
                if (board[i] != 0)
                {
                    if (board[i] == color)
                        playerPieces++;
                    else
                        opponentPieces++;
                }
            }
        }
        else
        {
            for (int i = 0; i < board.length; i++)
            {
                board[i] = 0;
            }
            int idx = 0;
            // Standard opening: side 0 on squares 27 (row 3, col 3) and 36 (row 4, col 4), side 1
            // on the other diagonal, 28 and 35.
            board[27] = playerColors[0];
            board[28] = playerColors[1];
            board[36] = playerColors[0];
            board[35] = playerColors[1];
            playerPieces = 2;
            opponentPieces = 2;
        }
        for (int i = 0; i < flipMarks.length; i++)
        {
            flipMarks[i] = 0;
        }
        // Without a forced side, side 0 always moves first.
        if (hasForcedSide && forcedSide != stateBytes[0])
            sideToMove = 1;
        else
            sideToMove = 0;
        activeSprite = headSprite;
        activeSprite.setVisible(true);
        activeSprite.setIndex(11);
        activeSprite.update();
        for (int i = 0; i < pieceSprites.length; i++)
        {
            if (pieceSprites[i] != null)
                pieceSprites[i].setVisible(false);
        }
        // The cursor starts on row 3, col 3, which holds one of side 0's opening pieces.
        cursorX = 3;
        cursorY = 3;
        moveCursor(cursorX, cursorY);
        // The engine must see the new position before any canPlace query.
        moveEngine.loadBoard(board);
        CheckersBoard self = this;
        // Lays out item squares. For group g, groupTable[g][1] is the number of items, [3] how
        // many of them take fixed squares from groupData, and [2] the flags value copied onto each
        // item sprite.
        if (groupTable != null)
        {
            for (int i = 0; i < indexMap.length; i++)
            {
                indexMap[i] = -1;
            }
            byte[] usedEdges = new byte[self.edgeSquares.length];
            for (int i = 0; i < usedEdges.length; i++)
            {
                usedEdges[i] = -1;
            }
            int slot = 0;
            for (int g = 0; g < self.groupTable.length; g++)
            {
                for (int n = 0; n < self.groupTable[g][1]; n++)
                {
                    byte sq;
                    // The first groupTable[g][3] items of the group take their squares in order
                    // from groupData.
                    if (self.groupTable[g][3] > n)
                    {
                        sq = self.groupData[g][n];
                    }
                    else if (self.groupTable[g][2] == 5 || self.groupTable[g][2] == 4)
                    {
                        // one square from each edge group at most
                        int pick;
                        // Retries random groups until it finds one not yet used in this layout.
                        do
                        {
                            pick = Dialog.randomRange(0, usedEdges.length - 1);
                        } while (usedEdges[pick] != -1);
                        usedEdges[pick] = 1;
                        int pickIdx = Dialog.randomRange(0, self.edgeSquares[pick].length - 1);
                        sq = self.edgeSquares[pick][pickIdx];
                    }
                    else
                    {
                        // Other items pick random playable squares until indexMap shows the square
                        // free.
                        do
                        {
                            int pick = Dialog.randomRange(0, playableSquares.length - 1);
                            sq = playableSquares[pick];
                        } while (indexMap[sq] != -1);
                    }
                    // slot numbers items across all groups, so groupSprites needs one sprite per
                    // item; indexMap then leads from a square to its sprite.
                    indexMap[sq] = (byte) slot;
                    int sqRow = sq / 8;
                    // Example: square 19 gives row 2 and col 3, so the sprite sits at boardLeft +
                    // 72, boardTop + 48.
                    int px = self.boardLeft + (sq - (sqRow << 3)) * 24;
                    int py = self.boardTop + sqRow * 24;
                    self.groupSprites[slot].reset();
                    self.groupSprites[slot].setOffset(px, py);
                    self.groupSprites[slot].setVisible(true);
                    self.groupSprites[slot].setIndex(0);
                    // placePiece dispatches on these flags when a piece lands on the square.
                    self.groupSprites[slot].flags = self.groupTable[g][2];
                    self.groupSprites[slot].update();
                    slot++;
                }
            }
        }
        swapIcons(sideToMove);
        stateTimer = 0;
        state = 102;
    }

    /**
     * Returns true only when the superclass handles the key or when select is pressed in state 20.
     * Bit 2 is select, and 32, 64, 16 and 8 move up, down, right and left.
     */
    public final boolean handleKey(int key)
    {
        if (super.handleKey(key))
            return true;
        switch (state)
        {
            case 1:
            case 2:
            case 6:
            case 105:
                // Keys are ignored while a script step is waiting to be processed by onUpdate.
                if (!stepPending)
                    if ((key & 2) != 0)
                    {
                        byte color = playerColors[sideToMove];
                        // A successful applied move starts the flip sequence and reports the step
                        // as done; an illegal square leaves the state unchanged.
                        if (tryMove(cursorX, cursorY, color, true))
                        {
                            commitMove();
                            stepDone = true;
                        }
                    }
                    else if (key != 0)
                    {
                        int moved = 0;
                        // Directions are compared with ==, so each call moves one way at most, and
                        // in these states the cursor wraps around. Example: cursorX 7 plus right
                        // gives 0.
                        if (key == 32)
                        {
                            if (--cursorY < 0)
                                cursorY = 7;
                            moved = 1;
                        }
                        if (key == 64)
                        {
                            if (++cursorY > 7)
                                cursorY = 0;
                            moved = 1;
                        }
                        if (key == 16)
                        {
                            if (++cursorX > 7)
                                cursorX = 0;
                            moved = 1;
                        }
                        if (key == 8)
                        {
                            if (--cursorX < 0)
                                cursorX = 7;
                            moved = 1;
                        }
                        // Starts a four-tick slide in state 6. cursorSprite takes activeSprite's
                        // old position before moveCursor moves activeSprite, so the old square is
                        // shown during the slide.
                        if (moved != 0)
                        {
                            CheckersBoard self = this;
                            self.state = 6;
                            self.stateTimer = 0;
                            self.cursorSprite.setVisibleBoth(self.sideToMove == 0, self.sideToMove != 0);
                            // key is reused as a flag recording whether the marker showed a legal
                            // square (animation 18), which selects cursor animation 28 or 26.
                            key = self.activeSprite.getAnimId() == 18 ? 1 : 0;
                            self.cursorSprite.setOffset(self.activeSprite.getOffsetX(), self.activeSprite.getOffsetY());
                            self.cursorSprite.setIndexOn(self.sideToMove == 0, key != 0 ? 28 : 26);
                            self.moveCursor(self.cursorX, self.cursorY);
                            key = self.playerColors[self.sideToMove];
                            byte other = self.playerColors[1 - self.sideToMove];
                            // During a script step only squares named by the step arguments are
                            // marked as playable, and the slide cursor is hidden.
                            if (self.stepIndex > -1)
                            {
                                if (self.hasStepArg((self.cursorY << 3) + self.cursorX))
                                    self.activeSprite.setIndex(18);
                                else
                                    self.activeSprite.setIndex(11);
                                self.cursorSprite.setVisibleBoth(false, false);
                            }
                            else if (self.moveEngine.canPlace(self.cursorX, self.cursorY, key, other))
                            {
                                self.activeSprite.setIndex(29);
                            }
                            else
                            {
                                self.activeSprite.setIndex(27);
                            }
                        }
                    }
                break;
            case 17:
                // In state 17 the mover has no legal square, and select accepts passing the turn.
                if ((key & 2) != 0)
                    switchTurn(cursorX, cursorY);
                break;
            // State 20 places an item after a human landed on a flags-4 square: select chooses the
            // square and the arrows move the cursor.
            case 20:
                if ((key & 2) != 0)
                {
                    int index = (cursorY << 3) + cursorX;
                    // A script step restricts the choice to stepArgs[stepIndex][1]; another square
                    // consumes the key without acting.
                    if (stepIndex > -1)
                    {
                        key = stepArgs[stepIndex][1];
                        if (index != key)
                            return true;
                    }
                    selectSquare(index);
                    return true;
                }
                if (key != 0)
                {
                    // Here the cursor stops at the edges instead of wrapping, and moved stays 0
                    // when it was already there.
                    int moved = 0;
                    if (key == 32)
                    {
                        if (--cursorY < 0)
                            cursorY = 0;
                        else
                            moved = 1;
                    }
                    if (key == 64)
                    {
                        if (++cursorY > 7)
                            cursorY = 7;
                        else
                            moved = 1;
                    }
                    if (key == 16)
                    {
                        if (++cursorX > 7)
                            cursorX = 7;
                        else
                            moved = 1;
                    }
                    if (key == 8)
                    {
                        if (--cursorX < 0)
                            cursorX = 0;
                        else
                            moved = 1;
                    }
                    if (moved != 0)
                    {
                        moveCursor(cursorX, cursorY);
                        key = (cursorY << 3) + cursorX;
                        // Animation 31 marks a square with neither piece nor item, and 32 any
                        // other square.
                        if (board[key] == 0 && indexMap[key] == -1)
                            activeSprite.setIndex(31);
                        else
                            activeSprite.setIndex(32);
                    }
                }
                break;
            // Menu state: up and down cycle highlightIndex through menuActions with wrap-around,
            // and select runs the highlighted action.
            case 92:
                switch (key)
                {
                    default:
                        break;

                    case 32: // ' '
                        if (--super.highlightIndex < 0)
                            super.highlightIndex = menuActions.length - 1;
                        break;
                    case 64: // '@'
                        if (++super.highlightIndex >= menuActions.length)
                            super.highlightIndex = 0;
                        break;
                    case 2: // '\002'
                        switch (super.menuActions[super.highlightIndex])
                        {
                            case 95: // '_'
                                resetState();
                                break;
                            case 96: // '`'
                                int idx = 0;
                                for (key = 0; key < 8; key++)
                                {
                                    for (int j = 0; j < 8; j++)
                                    {
                                        new StringBuffer().append("").append(board[idx++]).append(", ").toString();
                                    }

                                }
                                // Returns to the mover's own state, since states 1 to 3 equal the
                                // player type bytes.
                                state = stateBytes[sideToMove];
                                break;
                            case 97: // 'a'
                                isLocked = !isLocked;
                                break;
                            case 98: // 'b'
                                // Undo steps the ring back one slot, from 0 to 2 on wrap, then
                                // restores that snapshot and its counts. Cells holding neither
                                // colour are copied but not counted.
                                if (--historyIndex < 0)
                                    historyIndex = 2;
                                byte color1 = playerColors[0];
                                byte color2 = playerColors[1];
                                opponentPieces = 0;
                                playerPieces = 0;
                                for (int i = 0; i < board.length; i++)
                                {
                                    key = (byte) boardHistory[historyIndex][i];
                                    board[i] = (byte) key;
                                    if (key == color1)
                                        playerPieces++;
                                    else
                                    if (key == color2)
                                        opponentPieces++;
                                }

                                // Reloading keeps the engine's legality checks in line with the
                                // restored board.
                                moveEngine.loadBoard(board);
                                state = stateBytes[sideToMove];
                                break;
                            case 99: // 'c'
                                // Resumes the state saved before the menu opened.
                                state = (byte) super.savedState;
                                break;
                            case 91: // '['
                                // Ends the match at once as a win for the current slot's player
                                // and builds the result screen.
                                state = 127;
                                MainMenu.winnerName = GameMenuScreen.getCurrentSlotName();
                                MainMenu.playerWon = true;
                                onSelect();
                                break;
                            case 93: // ']'
                                switchTurn(cursorX, cursorY);
                                break;
                            case 94: // '^'
                                // Opens the board editor with delay as the column and counter as
                                // the row, starting at the cursor.
                                delay = cursorX;
                                super.counter = cursorY;
                                state = 94;
                                break;
                        }
                        break;
                }
                break;
            case 94:
                // Bit 0x80 leaves the editor; edits went straight into board, so moveEngine is
                // reloaded here.
                if ((key & 0x80) != 0)
                {
                    state = 92;
                    super.highlightIndex = 0;
                    moveEngine.loadBoard(board);
                }
                else
                if ((key & 2) != 0)
                {
                    // Select cycles the square from side 0's colour to side 1's, then to empty,
                    // then back to side 0's. Counts are not updated here.
                    int idx = (super.counter << 3) + delay;
                    if (board[idx] == playerColors[0])
                        board[idx] = playerColors[1];
                    else
                    if (board[idx] == playerColors[1])
                        board[idx] = 0;
                    else
                    if (board[idx] == 0)
                        board[idx] = playerColors[0];
                }
                else
                if (key != 0)
                {
                    // The editor tests bits rather than exact values, so combined directions move
                    // diagonally; positions clamp to 0..7.
                    if ((key & 0x20) != 0)
                        if (--super.counter < 0)
                            super.counter = 0;
                    if ((key & 0x40) != 0)
                        if (++super.counter > 7)
                            super.counter--;
                    if ((key & 0x10) != 0)
                        if (++delay > 7)
                            delay = 7;
                    if ((key & 8) != 0)
                        if (--delay < 0)
                            delay = 0;
                }
                break;
            case 101:
                // Select leaves the opening message and starts the intro transition in state 102.
                if ((key & 2) != 0)
                {
                    stateTimer = 0;
                    hideButtons();
                    state = 102;
                }
                break;
        }
        return false;
    }

    /**
     * Advances the current state by one tick, then always updates activeSprite. Timed states count
     * stateTimer and move on once it passes their limit.
     */
    public final void onUpdate()
    {
        switch (state)
        {
            case 1:
            case 2:
                // A pending script step is started. applyStepEvent runs either way, and
                // advanceStep follows only when startStep returns false.
                if (stepPending)
                {
                    stepPending = false;
                    if (!startStep())
                    {
                        applyStepEvent();
                        advanceStep();
                    }
                    else
                    {
                        applyStepEvent();
                    }
                }
                break;
            case 3:
                if (stepPending)
                {
                    stepPending = false;
                    if (!startStep())
                    {
                        applyStepEvent();
                        advanceStep();
                    }
                    else
                    {
                        applyStepEvent();
                    }
                }
                // The computer acts on the third tick, after which the move comes from the
                // scripted queue, then a script step target, then aiPlayer, in that order of
                // priority.
                if (++stateTimer > 2)
                {
                    byte[] move;
                    if (scriptedMovePos >= 0)
                    {
                        byte square = scriptedMoves[scriptedMovePos];
                        move = new byte[2];
                        // Converts a square index to the 1-based (row, col) pair that computeMove
                        // returns; the 1 is subtracted again below. Example: 19 gives row 2, col
                        // 3, so move is {3, 4}.
                        move[0] = (byte) (square / 8);
                        move[1] = (byte) (square - (move[0] << 3));
                        move[1]++;
                        move[0]++;
                    }
                    else if (stepIndex > -1)
                    {
                        byte square = stepArgs[stepIndex][1];
                        move = new byte[2];
                        move[0] = (byte) (square / 8);
                        move[1] = (byte) (square - (move[0] << 3));
                        move[1]++;
                        move[0]++;
                    }
                    else
                    {
                        // computeMove reads the current board and returns 1-based (row, col); the
                        // lines below convert it to the 0-based cursor.
                        move = aiPlayer.computeMove(board);
                    }
                    cursorX = move[1] - 1;
                    cursorY = move[0] - 1;
                    moveCursor(cursorX, cursorY);
                    activeSprite.setVisible(true);
                    byte color = playerColors[sideToMove];
                    // When the chosen square is not a legal move, the computer passes through
                    // switchTurn.
                    if (tryMove(cursorX, cursorY, color, true))
                        commitMove();
                    else
                        switchTurn(cursorX, cursorY);
                }
                break;
            case 6:
                cursorSprite.updateAll();
                // After four ticks the slide ends, the state returns to the mover's type, and the
                // marker shows 18 on a legal square or 11 otherwise.
                if (++stateTimer >= 4)
                {
                    moveCursor(cursorX, cursorY);
                    state = stateBytes[sideToMove];
                    byte color1 = playerColors[sideToMove];
                    byte color2 = playerColors[1 - sideToMove];
                    if (stepIndex > -1)
                    {
                        if (hasStepArg((cursorY << 3) + cursorX))
                            activeSprite.setIndex(18);
                        else
                            activeSprite.setIndex(11);
                    }
                    else if (moveEngine.canPlace(cursorX, cursorY, color1, color2))
                    {
                        activeSprite.setIndex(18);
                    }
                    else
                    {
                        activeSprite.setIndex(11);
                    }
                    cursorSprite.setVisibleBoth(false, false);
                }
                break;
            // Flip animation: the second half of pieceSprites plays for three ticks, then state 8
            // plays the first half. tryMove gave the second half animation 23 for a side-0 mover,
            // so 23 plays before 24 in both orders.
            case 7:
                if (++stateTimer >= 3)
                {
                    for (int i = (pieceSprites.length >> 1); i < (pieceSprites.length >> 1) + pendingFlips; i++)
                    {
                        pieceSprites[i].setVisible(false);
                    }
                    stateTimer = 0;
                    state = 8;
                }
                else
                {
                    for (int i = (pieceSprites.length >> 1); i < (pieceSprites.length >> 1) + pendingFlips; i++)
                    {
                        pieceSprites[i].update();
                    }
                }
                break;
            // Once the first half has played, the flips end and placePiece drops the piece.
            case 8:
                if (++stateTimer >= 3)
                {
                    for (int i = 0; i < pendingFlips; i++)
                    {
                        pieceSprites[i].setVisible(false);
                    }
                    pendingFlips = 0;
                    placePiece(cursorX, cursorY);
                }
                else
                {
                    for (int i = 0; i < pendingFlips; i++)
                    {
                        pieceSprites[i].update();
                    }
                }
                break;
            case 9:
                // Order used when the mover does not hold side 0's colour: the first half, holding
                // animation 23, plays before state 10 plays the second half.
                if (++stateTimer >= 3)
                {
                    for (int i = 0; i < pendingFlips; i++)
                    {
                        pieceSprites[i].setVisible(false);
                    }
                    stateTimer = 0;
                    state = 10;
                }
                else
                {
                    for (int i = 0; i < pendingFlips; i++)
                    {
                        pieceSprites[i].update();
                    }
                }
                break;
            case 10:
                if (++stateTimer >= 3)
                {
                    for (int i = (pieceSprites.length >> 1); i < (pieceSprites.length >> 1) + pendingFlips; i++)
                    {
                        pieceSprites[i].setVisible(false);
                    }
                    pendingFlips = 0;
                    placePiece(cursorX, cursorY);
                }
                else
                {
                    for (int i = (pieceSprites.length >> 1); i < (pieceSprites.length >> 1) + pendingFlips; i++)
                    {
                        pieceSprites[i].update();
                    }
                }
                break;
            case 16:
                // On the fourth tick each marked square becomes the negative of the mover's
                // colour. Example: a mark of 3 gives -3, which drawPieces skips, and placePiece
                // restores it with Math.abs.
                if (++stateTimer > 3)
                {
                    byte color = playerColors[sideToMove];
                    CheckersBoard self = this;
                    // The mover's colour chooses which half of the flip sprites plays first:
                    // states 7 and 8 for side 0's colour, 9 and 10 otherwise.
                    if (color != self.playerColors[0])
                        self.state = 9;
                    else
                        self.state = 7;
                    for (int i = 0; i < self.board.length; i++)
                    {
                        if (self.flipMarks[i] != 0)
                        {
                            self.board[i] = (byte) (-1 * self.flipMarks[i]);
                            self.flipMarks[i] = 0;
                        }
                    }
                    self.stateTimer = 0;
                    self.activeSprite.setIndex(0);
                }
                break;
            case 21:
                // State 21 counts up from -9, so the turn passes nine ticks after a piece or item
                // is taken off.
                if (++stateTimer == 0)
                    switchTurn(cursorX, cursorY);
                break;
            case 66:
                // Every third tick moveTowards is called for the computer's item marker; once it
                // returns true the target square is handled by selectSquare.
                if (++stateTimer > 2)
                {
                    if (GameScreen2.moveTowards(activeSprite, boardLeft, boardTop, 24, 24, cursorX, cursorY))
                        selectSquare(cursorX + (cursorY << 3));
                    else
                        stateTimer = 0;
                }
                break;
            case 102:
                // The first tick starts the board transition when transitionText is set. Twelve
                // ticks later the mover takes over.
                if (stateTimer == 0)
                {
                    if (transitionText != null)
                        beginTransition(transitionText[0], transitionText[1], 10, super.offsetY, width - 20, 192);
                    stateTimer++;
                }
                else if (++stateTimer > 12)
                {
                    state = stateBytes[sideToMove];
                }
                break;
            case 126:
                // After the nineteenth tick the result screen is built and the match moves to
                // state 127.
                if (++stateTimer > 18)
                {
                    state = 127;
                    onSelect();
                }
                break;
        }
        // Runs every tick, whatever the state.
        activeSprite.update();
    }

    // Checks (and, when apply is set, marks the flips of) placing piece at (col, row)
    private boolean tryMove(int col, int row, byte piece, boolean apply)
    {
        // Returns whether at least one direction brackets opposing pieces. When apply is false it
        // returns on the first bracket found and leaves all state untouched.
        boolean changed = false;
        // During a script step only squares named in the step arguments can be played. The
        // check-only form returns that answer directly, and the applied form also runs the normal
        // check below.
        if (stepIndex > -1)
        {
            boolean hasStep = hasStepArg((row << 3) + col);
            if (!apply)
                return hasStep;
            if (apply && !hasStep)
                return hasStep;
        }
        // An occupied square is never a legal move.
        if (board[(row << 3) + col] != 0)
            return false;
        for (int i = 0; i < DIRECTIONS.length; i += 2)
        {
            int dx = DIRECTIONS[i];
            int dy = DIRECTIONS[i + 1];
            int nx = col + dx;
            int ny = row + dy;
            // A direction qualifies only if its first neighbour is on the board and holds a
            // non-zero value other than piece.
            int ok = 1;
            if (nx < 0 || nx >= 8 || ny < 0 || ny >= 8)
                ok = 0;
            else
            {
                int idx = (ny << 3) + nx;
                if (board[idx] == piece || board[idx] == 0)
                    ok = 0;
            }
            // Walks past the opposing run until it meets an own piece, which brackets it, or an
            // empty square or the edge, which ends the direction.
            while (ok != 0)
            {
                nx += dx;
                ny += dy;
                if (nx < 0 || nx >= 8 || ny < 0 || ny >= 8)
                {
                    ok = 0;
                }
                else
                {
                    int idx = (ny << 3) + nx;
                    if (board[idx] == piece)
                    {
                        ok = 0;
                        if (apply)
                        {
                            // Marks every square from the first neighbour up to, but not
                            // including, the bracketing piece. Example: placing at (2,3) with an
                            // opponent at (3,3) and own piece at (4,3) marks only (3,3), because
                            // px reaches endX 4 after one pass.
                            byte p = piece;
                            int stepY = dy;
                            int stepX = dx;
                            int endY = ny;
                            int endX = nx;
                            CheckersBoard self = this;
                            int px = col + stepX;
                            int py = row + stepY;
                            byte color1 = self.playerColors[0];
                            do
                            {
                                self.flipMarks[(py << 3) + px] = p;
                                // Each flipped square takes the next free pair, k and k + 32, so
                                // more than 32 flips in one move would run past the first half.
                                int indexA = self.pendingFlips;
                                int indexB = self.pendingFlips + (self.pieceSprites.length >> 1);
                                Sprite spriteA;
                                (spriteA = self.pieceSprites[indexA]).setOffsetX(self.boardLeft + px * 24);
                                spriteA.setOffsetY(self.boardTop + py * 24);
                                spriteA.setVisible(true);
                                // The pair gets opposite animations, 23 and 24, swapped according
                                // to whether the mover holds side 0's colour.
                                if (p != color1)
                                    spriteA.setIndex(23);
                                else
                                    spriteA.setIndex(24);
                                spriteA.update();
                                self.pieceSprites[indexA] = spriteA;
                                Sprite spriteB;
                                (spriteB = self.pieceSprites[indexB]).setOffsetX(self.boardLeft + px * 24);
                                spriteB.setOffsetY(self.boardTop + py * 24);
                                spriteB.setVisible(true);
                                if (p != color1)
                                    spriteB.setIndex(24);
                                else
                                    spriteB.setIndex(23);
                                spriteB.update();
                                self.pieceSprites[indexB] = spriteB;
                                self.pendingFlips++;
                                px += stepX;
                                py += stepY;
                            }
                            while (px != endX || py != endY);
                            changed |= true;
                        }
                        else
                        {
                            return true;
                        }
                    }
                    else if (board[idx] == 0)
                    {
                        ok = 0;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Starts the flip sequence for the move at the cursor, whose squares tryMove has already
     * marked; placePiece runs when the animation finishes.
     */
    private void commitMove()
    {
        activeSprite.setIndex(30);
        stateTimer = 0;
        state = 16;
        int i = cursorX + (cursorY << 3);
        // When selectGroup returns false, a command is forwarded to MainMenu: 5 for side 0, 11 for
        // side 1.
        if (!selectGroup(i))
        {
            if (sideToMove == 0)
                MainMenu.forwardCommand(5);
            else
                MainMenu.forwardCommand(11);
        }
        // An item on the target square advances its sprite to the next animation.
        if (groupTable != null && indexMap[i] != -1)
        {
            byte groupIdx = indexMap[i];
            groupSprites[groupIdx].setIndex(groupSprites[groupIdx].getAnimId() + 1);
        }
    }

    /**
     * Handles the chosen square in state 20 or 66. A piece there is removed, an item there is
     * removed, and on an empty square a new flags-3 item is placed. Removal waits nine ticks in
     * state 21 before the turn passes; placement passes the turn at once.
     */
    private void selectSquare(int index)
    {
        if (board[index] != 0)
        {
            board[index] = 0;
            // The engine must forget the removed piece before later legality checks.
            moveEngine.loadBoard(board);
            cursorY = index / 8;
            cursorX = index - (cursorY << 3);
            moveCursor(cursorX, cursorY);
            activeSprite.setVisible(true);
            activeSprite.setIndex(36);
            stateTimer = -9;
            state = 21;
            MainMenu.forwardCommand(9);
            return;
        }
        if (indexMap[index] != -1)
        {
            byte groupIdx = indexMap[index];
            groupSprites[groupIdx].setVisible(false);
            indexMap[index] = -1;
            board[index] = 0;
            moveEngine.loadBoard(board);
            cursorY = index / 8;
            cursorX = index - (cursorY << 3);
            moveCursor(cursorX, cursorY);
            activeSprite.setVisible(true);
            activeSprite.setIndex(36);
            stateTimer = -9;
            state = 21;
            MainMenu.forwardCommand(9);
            return;
        }
        int i;
        // Takes the first group sprite that is hidden and has flags 4. placePiece hid the flags-4
        // item that led here, so at least that one is found.
        for (i = 0; groupSprites[i].isVisible() || groupSprites[i].flags != 4; i++)
        {
        }
        Sprite item = groupSprites[i];
        int row = index / 8;
        int col = index - (row << 3);
        cursorY = row;
        cursorX = col;
        item.setVisible(true);
        item.setIndex(2);
        item.setOffset(boardLeft + col * 24, boardTop + row * 24);
        // Flags 3 mean that a piece later landing on this square is taken off again in placePiece.
        item.flags = 3;
        indexMap[index] = (byte) i;
        switchTurn(cursorX, cursorY);
    }

    /**
     * Drops the mover's piece, completes the flips, updates the engine and then handles any item
     * on the square before passing the turn. Each item branch either ends in switchTurn or leaves
     * a state that passes the turn later.
     */
    private void placePiece(int col, int row)
    {
        int idx = (row << 3) + col;
        board[idx] = playerColors[sideToMove];
        // The square was empty before the move, so writing the mover's colour is safe. Math.abs
        // turns the negative cells left by state 16 back into the mover's colour.
        for (int i = 0; i < board.length; i++)
        {
            board[i] = (byte) Math.abs(board[i]);
        }
        // The queued move list in scriptedMoves advances only when the piece lands on the expected
        // square. Landing elsewhere, or running past the last entry, turns the queue off with -1.
        if (scriptedMovePos >= 0 && (idx != scriptedMoves[scriptedMovePos] || ++scriptedMovePos > scriptedMoves.length - 1))
        {
            scriptedMovePos = -1;
        }
        // The engine is told of the placement instead of being reloaded.
        moveEngine.placeStone(col, row, playerColors[sideToMove], playerColors[1 - sideToMove]);
        if (groupTable != null && indexMap[idx] != -1)
        {
            cursorX = col;
            cursorY = row;
            CheckersBoard self = this;
            col = self.cursorX;
            row = self.cursorY;
            int cell = (self.cursorY << 3) + self.cursorX;
            byte groupIdx = indexMap[cell];
            indexMap[cell] = -1;
            switch (self.groupSprites[groupIdx].flags)
            {
                // Items 1 and 2 are collected: result points only for a type-1 mover, and per-side
                // counters for scoring (0 and 1 for side 0, 2 and 3 for side 1).
                case 1:
                    if (self.stateBytes[self.sideToMove] == 1)
                        MainMenu.resultPoints[1]++;
                    if (self.sideToMove == 0)
                        self.counters[0]++;
                    else
                        self.counters[2]++;
                    break;
                case 2:
                    if (self.stateBytes[self.sideToMove] == 1)
                        MainMenu.resultPoints[2]++;
                    if (self.sideToMove == 0)
                        self.counters[1]++;
                    else
                        self.counters[3]++;
                    break;
                case 3:
                    // A flags-3 item removes the piece that just landed and passes the turn after
                    // the nine-tick delay of state 21.
                    self.board[cell] = 0;
                    self.groupSprites[groupIdx].setVisible(false);
                    self.moveEngine.loadBoard(self.board);
                    self.cursorY = cell / 8;
                    self.cursorX = cell - (self.cursorY << 3);
                    self.moveCursor(self.cursorX, self.cursorY);
                    self.activeSprite.setVisible(true);
                    self.activeSprite.setIndex(36);
                    self.stateTimer = -9;
                    self.state = 21;
                    return;
                case 5:
                    // Flipping sideToMove here makes the switchTurn below hand the move back to the
                    // same side.
                    self.sideToMove = (byte) (1 - self.sideToMove);
                    if (self.player2MovesLeft >= 0)
                        if (self.sideToMove == 0)
                            self.player2MovesLeft++;
                        else
                            self.player1MovesLeft++;
                    break;
                case 4:
                    self.groupSprites[groupIdx].setVisible(false);
                    if (self.stateBytes[self.sideToMove] == 3)
                    {
                        // computer picks the best scored square from borderSquares
                        col = 0;
                        row = -999999;
                        for (int ci = 0; ci < borderSquares.length; ci++)
                        {
                            byte sq = borderSquares[ci];
                            CheckersBoard self2 = self;
                            int score = 0;
                            byte mine = self2.playerColors[self2.sideToMove];
                            if (self2.board[sq] == mine)
                                score -= 11;
                            int total;
                            // A square that already holds an item scores -999999, so it can win
                            // only when every candidate holds one.
                            if (indexMap[sq] != -1)
                            {
                                total = -999999;
                            }
                            else
                            {
                                int sqRow = sq / 8;
                                int sqCol = sq - (sqRow << 3);
                                int value;
                                // Empty square: -7 if the mover could play there, +14 if the
                                // opponent could. Example: empty corner 0 playable only by the
                                // opponent scores 10 + 14 = 24.
                                if (self2.board[sq] == 0)
                                {
                                    value = score + (self2.tryMove(sqCol, sqRow, mine, false) ? -7 : 0)
                                            + (self2.tryMove(sqCol, sqRow, self2.playerColors[1 - self2.sideToMove], false) ? 14 : 0);
                                }
                                else
                                {
                                    // Occupied square: it is emptied to test both sides, +15 if
                                    // the mover could then play there, +4 if it held the
                                    // opponent's piece, -20 if the opponent could play there and
                                    // +14 if not. The piece is then restored.
                                    byte saved = self2.board[sq];
                                    self2.board[sq] = 0;
                                    int partial = score + (self2.tryMove(sqCol, sqRow, mine, false) ? 15 : 0);
                                    byte opp = self2.playerColors[1 - self2.sideToMove];
                                    if (saved == opp)
                                        partial += 4;
                                    value = partial + (self2.tryMove(sqCol, sqRow, opp, false) ? -20 : 14);
                                    self2.board[sq] = saved;
                                }
                                total = value;
                            }
                            int sum;
                            // An equal score replaces the current best on a random coin flip, so
                            // ties do not always go to the earliest square.
                            if ((sum = squareWeights[ci] + total) == row)
                            {
                                if ((Dialog.randomInt() & 1) == 1)
                                {
                                    row = sum;
                                    col = ci;
                                }
                            }
                            else if (sum > row)
                            {
                                row = sum;
                                col = ci;
                            }
                        }

                        // The computer does not place the item here; state 66 moves the marker to
                        // the chosen square and selectSquare acts on arrival.
                        self.activeSprite.setIndex(32);
                        self.cursorY = borderSquares[col] / 8;
                        self.cursorX = borderSquares[col] - (self.cursorY << 3);
                        self.state = 66;
                        self.stateTimer = 0;
                        return;
                    }
                    // A human mover gets the placement cursor in state 20, with animation 31 or 32
                    // showing whether the square is free.
                    if (self.board[cell] == 0)
                        self.activeSprite.setIndex(31);
                    else
                        self.activeSprite.setIndex(32);
                    self.state = 20;
                    self.cursorX = col;
                    self.cursorY = row;
                    self.activeSprite.setVisible(true);
                    // Any script step due now is started here, because this path returns without
                    // going through switchTurn.
                    self.nextStep();
                    if (self.stepPending)
                    {
                        self.stepPending = false;
                        if (self.stepIndex > -1)
                        {
                            if (!self.startStep())
                            {
                                self.applyStepEvent();
                                self.advanceStep();
                            }
                            else
                            {
                                self.applyStepEvent();
                            }
                        }
                    }
                    return;
            }
            // Items 1, 2 and 5 fall through to here; a square without an item passes the turn on
            // the last line.
            self.switchTurn(self.cursorX, self.cursorY);
            return;
        }
        switchTurn(col, row);
    }

    /**
     * Ends the current turn: charges the move counters, switches side, recounts pieces, recomputes
     * scores and decides the next state. The new mover can play, must pass (17), or the match ends
     * (127, or 126 through the score target and move limits). It then runs script steps and stores
     * undo snapshots.
     */
    private void switchTurn(int col, int row)
    {
        // When player2MovesLeft is not negative, both flags act as move counters. Side 0's moves
        // reduce player1MovesLeft and side 1's reduce player2MovesLeft; either reaching 0 ends the
        // game below.
        if (player2MovesLeft >= 0)
        {
            if (sideToMove == 0)
                player1MovesLeft--;
            else
                player2MovesLeft--;
        }
        // stateBytes has two entries, so this alternates between 0 and 1.
        if (++sideToMove >= stateBytes.length)
            sideToMove = 0;
        switch (sideToMove)
        {
            case 0:
                activeSprite = headSprite;
                break;
            case 1:
                activeSprite = tailSprite;
                break;
        }
        boolean hasMoves = false;
        byte color1 = playerColors[0];
        byte color2 = playerColors[1];
        byte mine = playerColors[sideToMove];
        byte theirs = playerColors[1 - sideToMove];
        opponentPieces = 0;
        playerPieces = 0;
        // While counting, empty squares are probed with canPlace for the new mover; probing stops
        // after the first legal square.
        for (int i = 0; i < board.length; i++)
        {
            byte cell;
            if ((cell = board[i]) == color1)
            {
                playerPieces++;
            }
            else if (cell == color2)
            {
                opponentPieces++;
            }
            else if (!hasMoves)
            {
                int r = i / 8;
                hasMoves |= moveEngine.canPlace(i - (r << 3), r, mine, theirs);
            }
        }
        // The side ahead on pieces gets the difference times scoreTable[0][0]. Both sides add
        // their item counters times [0][1] and [0][2]. Example: 34 to 30 with a factor of 5 adds
        // 20 to scoreP2.
        int diff = Math.abs(opponentPieces - playerPieces) * GameMenuScreen.scoreTable[0][0];
        if (playerPieces > opponentPieces)
        {
            scoreP2 = diff + counters[0] * GameMenuScreen.scoreTable[0][1] + counters[1] * GameMenuScreen.scoreTable[0][2];
            scoreP1 = counters[2] * GameMenuScreen.scoreTable[0][1] + counters[3] * GameMenuScreen.scoreTable[0][2];
        }
        else
        {
            scoreP2 = counters[0] * GameMenuScreen.scoreTable[0][1] + counters[1] * GameMenuScreen.scoreTable[0][2];
            scoreP1 = diff + counters[2] * GameMenuScreen.scoreTable[0][1] + counters[3] * GameMenuScreen.scoreTable[0][2];
        }
        // A full board ends the game. phase is 0 on a draw and otherwise the winner's type byte;
        // playerWon is set only when that byte is 1.
        if (playerPieces + opponentPieces == 64)
        {
            state = 127;
            phase = (playerPieces == opponentPieces) ? (byte) 0 : ((playerPieces > opponentPieces) ? stateBytes[0] : stateBytes[1]);
            MainMenu.playerWon = (phase == 1);
            MainMenu.winnerName = (playerPieces == opponentPieces) ? null : ((playerPieces > opponentPieces) ? player1Name : player2Name);
        }
        else if (!hasMoves)
        {
            // The first side without moves gets the pass prompt of state 17. If the select there
            // leads to this check again, the other side also has no move and the match ends.
            // Example: side 1 cannot move, then side 0 cannot either, so the result is decided on
            // pieces.
            if (state != 17)
            {
                state = 17;
            }
            else
            {
                state = 127;
                phase = (playerPieces == opponentPieces) ? (byte) 0 : ((playerPieces > opponentPieces) ? stateBytes[0] : stateBytes[1]);
                MainMenu.playerWon = (phase == 1);
                MainMenu.winnerName = (playerPieces == opponentPieces) ? null : ((playerPieces > opponentPieces) ? player1Name : player2Name);
            }
        }
        else
        {
            state = stateBytes[sideToMove];
            int score;
            // The score target watches side 0's score (scoreP2) when side 0 is type 1, otherwise
            // side 1's (scoreP1); reaching it moves to state 126 and forwards command 1.
            if (timer > -1 && (score = (stateBytes[0] == 1) ? scoreP2 : scoreP1) >= timer)
            {
                activeSprite.setVisible(false);
                MainMenu.playerWon = false;
                MainMenu.winnerName = (stateBytes[0] == 1) ? player1Name : player2Name;
                stateTimer = 0;
                state = 126;
                MainMenu.forwardCommand(1);
                return;
            }
            // A counter at 0 ends the match, forwarding command 1 when the leader's type byte is 1
            // and command 2 otherwise, then moving to state 126.
            if (player2MovesLeft == 0 || player1MovesLeft == 0)
            {
                phase = (playerPieces == opponentPieces) ? (byte) 0 : ((playerPieces > opponentPieces) ? stateBytes[0] : stateBytes[1]);
                activeSprite.setVisible(false);
                state = 127;
                if (phase == 1)
                    MainMenu.forwardCommand(1);
                else
                    MainMenu.forwardCommand(2);
                MainMenu.playerWon = false;
                state = 126;
                stateTimer = 0;
                return;
            }
        }
        nextStep();
        // States 1 and 2 place the marker at (col, row) and show 18 or 11 from a check-only
        // tryMove; the computer state hides it and restarts its timer.
        switch (state)
        {
            case 1:
            case 2:
                activeSprite.setVisible(true);
                cursorX = col;
                cursorY = row;
                if (tryMove(col, row, playerColors[sideToMove], false))
                    activeSprite.setIndex(18);
                else
                    activeSprite.setIndex(11);
                moveCursor(col, row);
                break;
            case 3:
                activeSprite.setVisible(false);
                stateTimer = 0;
                break;
            case 17:
                activeSprite.setVisible(false);
                break;
            case 127:
                // A match ended by a full board or two passes forwards its result and shows the
                // end state after the delay of state 126.
                if (phase == 1)
                    MainMenu.forwardCommand(1);
                else
                    MainMenu.forwardCommand(2);
                activeSprite.setVisible(false);
                state = 126;
                stateTimer = 0;
                return;
        }
        if (state == 1)
        {
            // boardHistory is a three-slot ring of board snapshots, taken on each state-1 turn; menu
            // action 98 steps back through it.
            if (++historyIndex > 2)
                historyIndex = 0;
            for (int i = 0; i < board.length; i++)
            {
                boardHistory[historyIndex][i] = board[i];
            }
        }
        swapIcons(sideToMove);
        // A pending step runs here; with no step index the match moves to state 107 instead.
        if (stepPending)
        {
            stepPending = false;
            if (stepIndex > -1)
            {
                if (!startStep())
                {
                    applyStepEvent();
                    advanceStep();
                }
                else
                {
                    applyStepEvent();
                }
            }
            else
            {
                state = 107;
            }
        }
    }

    /**
     * Fills the result rows in MainMenu. Row 0 is the type-1 side's piece lead times
     * scoreTable[0][0], floored at 0. Example: 40 to 24 with a factor of 3 gives 48 and the label
     * "40 : 24".
     */
    protected final void onSelect()
    {
        int i = 0;
        int j = 0;
        int own;
        int opp;
        if (stateBytes[0] == 1)
        {
            own = playerPieces;
            opp = opponentPieces;
        }
        else
        {
            own = opponentPieces;
            opp = playerPieces;
        }
        int diff = (own - opp) * GameMenuScreen.scoreTable[0][0];
        MainMenu.resultPoints[0] = (diff > 0) ? diff : 0;
        MainMenu.resultLabels[0] = new StringBuffer().append("").append(playerPieces).append(" : ").append(opponentPieces).toString();
        // Without items, rows 1 and 2 are cleared. With items, an empty row-1 label means the
        // counts are still raw, so they become labels and are multiplied by their factors only
        // once.
        if (groupTable == null)
        {
            MainMenu.resultPoints[1] = 0;
            MainMenu.resultLabels[1] = "";
            MainMenu.resultPoints[2] = 0;
            MainMenu.resultLabels[2] = "";
        }
        else if (MainMenu.resultLabels[1].equals(""))
        {
            MainMenu.resultLabels[1] = new StringBuffer().append("").append(MainMenu.resultPoints[1]).append(" x").toString();
            MainMenu.resultPoints[1] = MainMenu.resultPoints[1] * GameMenuScreen.scoreTable[0][1];
            MainMenu.resultLabels[2] = new StringBuffer().append("").append(MainMenu.resultPoints[2]).append(" x").toString();
            MainMenu.resultPoints[2] = MainMenu.resultPoints[2] * GameMenuScreen.scoreTable[0][2];
        }
        // A side left with no pieces adds the bonus in scoreTable[0][3].
        if (playerPieces == 0 || opponentPieces == 0)
        {
            MainMenu.resultPoints[3] = GameMenuScreen.scoreTable[0][3];
            MainMenu.resultLabels[3] = GameMenuScreen.getStringFromTable(0, 8);
        }
        else
        {
            MainMenu.resultPoints[3] = 0;
            MainMenu.resultLabels[3] = "";
        }
        // Difficulties 0 to 2 add the bonuses in scoreTable[0][4] to [0][6] with matching labels;
        // any other value adds nothing.
        switch (super.difficulty)
        {
            case 0:
                MainMenu.resultPoints[4] = GameMenuScreen.scoreTable[0][4];
                MainMenu.resultLabels[4] = GameMenuScreen.getStringById(58);
                break;
            case 1:
                MainMenu.resultPoints[4] = GameMenuScreen.scoreTable[0][5];
                MainMenu.resultLabels[4] = GameMenuScreen.getStringById(59);
                break;
            case 2:
                MainMenu.resultPoints[4] = GameMenuScreen.scoreTable[0][6];
                MainMenu.resultLabels[4] = GameMenuScreen.getStringById(60);
                break;
            default:
                MainMenu.resultPoints[4] = 0;
                MainMenu.resultLabels[4] = "";
                break;
        }
        MainMenu.resultLabels[MainMenu.resultLabels.length - 1] = GameMenuScreen.getStringById(34);
        super.onSelect();
    }

    /**
     * Places the marker on square (col, row) using the 24-pixel grid.
     */
    private void moveCursor(int col, int row)
    {
        activeSprite.setOffsetX(boardLeft + col * 24);
        activeSprite.setOffsetY(boardTop + row * 24);
    }

    /**
     * After the superclass advances a step, kind 105 makes the marker visible again.
     */
    public final boolean advanceStep()
    {
        if (!super.advanceStep())
            return false;
        byte kind;
        switch (kind = stepTable[stepIndex][2])
        {
            case 105:
                activeSprite.setVisible(true);
                break;
        }
        return true;
    }

    /**
     * Applies this board's part of a step event. Kinds 104, 106 and 107 hide the marker; 105 and
     * 108 show the step sprite and move the cursor to stepArgs[stepIndex][0]. Kind 109 loads a
     * whole position from the step arguments.
     */
    public final void applyStepEvent()
    {
        super.applyStepEvent();
        byte op;
        switch (op = stepTable[stepIndex][2])
        {
            case 104:
                activeSprite.setVisible(false);
                break;
            case 105:
            case 108:
                stepSprite.setVisible(true);
                stepSprite.setIndex(35);
                stepSprite.update();
                stepSprite.setOffset(0, 0);
                activeSprite.setVisible(false);
                byte pos;
                int r = (pos = stepArgs[stepIndex][0]) / 8;
                int c = pos - (r << 3);
                activeSprite.setOffset(boardLeft + c * 24, boardTop + r * 24);
                activeSprite.setIndex(11);
                activeSprite.update();
                cursorX = c;
                cursorY = r;
                break;
            case 106:
                activeSprite.setVisible(false);
                break;
            case 107:
                activeSprite.setVisible(false);
                break;
            case 109:
                activeSprite.setVisible(false);
                byte color1 = playerColors[0];
                byte color2 = playerColors[1];
                playerPieces = 0;
                opponentPieces = 0;
                // Kind 109 copies 64 bytes from the step arguments into board, recounts both sides
                // and reloads the engine.
                for (int i = 0; i < board.length; i++)
                {
                    board[i] = stepArgs[stepIndex][i];
                    byte cell;
                    if ((cell = board[i]) == color1)
                    {
                        playerPieces++;
                    }
                    else if (cell == color2)
                    {
                        opponentPieces++;
                    }
                }
                moveEngine.loadBoard(board);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the screen and draws by state. Most board states share the grid, header and pieces
     * and then add their own overlay. The flip states draw the active half of pieceSprites over
     * cells made negative, so the pieces being turned show only through their sprites.
     */
    public final void draw()
    {
        canvas.setClip(0, 0, width, height);
        canvas.setColor(0);
        canvas.fillRect(0, 0, width, height);
        drawButtons();
        switch (state)
        {
            case 1:
            case 2:
            case 20:
            case 66:
            case 105:
            case 108:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                resetSprites();
                activeSprite.draw(0, 0);
                return;
            case 6:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                resetSprites();
                activeSprite.draw(0, 0);
                cursorSprite.drawAt(sideToMove == 0, 0, 0);
                return;
            case 7:
            case 10:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                // States 7 and 10 animate the second half of the flip sprites.
                for (int i = (pieceSprites.length >> 1); i < (pieceSprites.length >> 1) + pendingFlips; i++)
                {
                    pieceSprites[i].draw(0, 0);
                }
                activeSprite.draw(0, 0);
                break;
            case 8:
            case 9:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                for (int i = 0; i < pendingFlips; i++)
                {
                    pieceSprites[i].draw(0, 0);
                }
                activeSprite.draw(0, 0);
                break;
            case 16:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                activeSprite.draw(0, 0);
                break;
            case 17:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                resetSprites();
                canvas.setColor(0);
                // The pass prompt is a 228 by 50 box centred on the screen, with the mover's name
                // and a table string drawn above the centre line.
                canvas.fillRect((width >> 1) - 114, (height >> 1) - 25, 228, 50);
                BitmapFont.drawString(0, new StringBuffer().append(
                        (sideToMove == 0) ? player1Name : player2Name).append(" ").append(GameMenuScreen.getStringFromTable(1, 5)).toString(),
                        width >> 1, height >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                drawMessage(55);
                return;
            case 21:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                resetSprites();
                activeSprite.draw(0, 0);
                return;
            case 92:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                resetSprites();
                drawMenu();
                return;
            case 94:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                resetSprites();
                // The editor outline is 15 pixels square, inset 4 pixels from the corner of the
                // 24-pixel square at column delay and row counter.
                int px = boardLeft - 12 + delay * 24 + 4;
                int py = boardTop - 12 + counter * 24 + 4;
                canvas.setColor(16776960);
                canvas.drawRect(px, py, 15, 15);
                return;
            case 101:
                drawMessage(55);
                return;
            case 102:
                // The intro draws image 6 through paintScrollBar with stateTimer as the progress
                // value.
                MainMenu.paintScrollBar(6, offsetX, offsetY, stateTimer, 8, 4);
                drawHeader();
                return;
            case 103:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                resetSprites();
                activeSprite.draw(0, 0);
                drawItemPanel();
                return;
            case 106:
            case 109:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                resetSprites();
                drawMessage(55);
                return;
            case 126:
            default:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                break;
            case 127:
                drawBoardGrid();
                drawHeader();
                drawPieces();
                resetSprites();
                drawMessage(55);
                return;
        }
        resetSprites();
    }

    /**
     * Draws board image 6 at the offset, with image 17 joined to its right edge and image 16 below
     * it.
     */
    private void drawBoardGrid()
    {
        canvas.drawImage(FlowController.images[6], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        int imageWidth = FlowController.getImageWidth(6);
        int imageHeight = FlowController.getImageHeight(6);
        canvas.drawImage(FlowController.images[17], offsetX + imageWidth, offsetY, Graphics.TOP | Graphics.LEFT);
        canvas.drawImage(FlowController.images[16], offsetX, offsetY + imageHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Script step sprites are placed first. Then each cell holding a side's colour is drawn with
     * that side's sprite; empty and negative cells are skipped.
     */
    private void drawPieces()
    {
        if (stepArgs != null)
        {
            placeStepSprites(boardLeft, boardTop, 8, 24, 24);
        }
        byte color1 = playerColors[0];
        byte color2 = playerColors[1];
        for (int i = 0; i < board.length; i++)
        {
            byte cell;
            if ((cell = board[i]) != 0)
            {
                int r = i / 8;
                int px = boardLeft + (i - (r << 3)) * 24;
                int py = boardTop + r * 24;
                if (cell == color1)
                    shadowSprite.draw(px, py);
                else if (cell == color2)
                    glowSprite.draw(px, py);
            }
        }
    }

    /**
     * Piece counts are shown only when the move counters are off. The expression reads ((width >>
     * 1) + panelLeft + 32) >> 1, the midpoint between the screen centre and the panel edge.
     * Example: width 240 gives leftX 86 and rightX 154.
     */
    public final void drawHeader()
    {
        drawTitleBar(sideToMove);
        if (player2MovesLeft < 0)
        {
            int leftX = (width >> 1) + (panelLeft + 32) >> 1;
            int rightX = (width >> 1) + (panelRight - 32) >> 1;
            // Tall screens draw side 0's count at the bottom right and side 1's at the top left
            // with image-14 digits; short screens use the bitmap font at the same spots.
            if (height > 130)
            {
                Dialog.drawImageNumber(FlowController.images[14], playerPieces, 2, rightX + labelOffset + 15, titleY2 - labelY, 1, true);
                Dialog.drawImageNumber(FlowController.images[14], opponentPieces, 2, leftX + labelOffset - 15, titleY1 - labelY, 1, true);
            }
            else
            {
                BitmapFont.drawNumber(1, playerPieces, rightX, titleY2 - 1, Graphics.HCENTER | Graphics.VCENTER);
                BitmapFont.drawNumber(1, opponentPieces, leftX, titleY1 - 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Disposes the sprites this class created and drops the engines; activeSprite is only cleared
     * because it is one of the head and tail sprites disposed here.
     */
    public final void releaseSprites()
    {
        super.releaseSprites();
        shadowSprite.dispose();
        glowSprite.dispose();
        shadowSprite = null;
        glowSprite = null;
        activeSprite = null;
        cursorSprite.dispose();
        cursorSprite = null;
        headSprite.dispose();
        tailSprite.dispose();
        headSprite = null;
        tailSprite = null;
        aiPlayer = null;
        moveEngine = null;
    }
}
