/*
 * Runs an 8 by 8 draughts game on a 32-entry array of dark-square cells, driven by a tick-based
 * state machine in onUpdate, key handling in handleKey and state-dependent painting in draw.
 * handleData reads the controller bytes, tagged options and tables, then resetState lays out
 * pieces and group item sprites, Board2 supplies legal moves, and a MoveSearch plays a
 * controller-type-3 side. A human move goes from piece selection (states 1 and 2) to destination
 * choice (6, 7, 110) to the move animation (5), while a searched or scripted move goes through
 * states 8 and 9. Moves that land on item sprites push them on collectedSprites, and
 * useCollectedSprite turns them into tallies, removals or extra moves before endTurn scores the
 * board, switches sides and checks for the end of the game. cellStates and Board2 are kept in step
 * through setSquares, setTurn and movePiece.
 */
package game3;

import javax.microedition.lcdui.Graphics;

/**
 * Cell codes in cellStates are 0 for empty, 2 and 3 for a man and king of side 0, and 4 and 5 for
 * side 1. A negated code marks a piece whose picture is carried by cursorSprite, since drawPieces
 * paints only codes 2 to 5. A cell index is row * 4 + col / 2 over the 32 dark squares, and a
 * square index is row * 8 + col over all 64.
 */
public final class DraughtsScreen extends GameScreen2 {
   /**
    * Set by option 2 in handleData, after which resetState copies savedBoard into cellStates
    * instead of laying out the opening position.
    */
   private boolean hasSavedBoard;
   private byte[] savedBoard;
   /**
    * Set by option 3. resetState compares startPlayer with side 0's controller byte to choose who
    * moves first.
    */
   private boolean hasStartPlayer;
   private byte startPlayer;
   /**
    * Set by option 1. Once aiPlayer exists, presetLevel is applied in place of the menu
    * difficulty.
    */
   private boolean hasPresetLevel;
   private byte presetLevel;
   /**
    * One code per dark cell, 32 in all, indexed row * 4 + col / 2.
    */
   private int[] cellStates;
   private Board2 boardModel;
   /**
    * Legal moves of the side to move, each a LinkedDeque of Position steps, fetched again after
    * every setTurn call.
    */
   private LinkedDeque currentMoves;
   /**
    * Steps of the searched or scripted move still to be animated. State 9 pops one step each time
    * its animation finishes.
    */
   private LinkedDeque pendingMoves;
   /**
    * Created only when one side has controller type 3, so the null checks around setDifficulty
    * depend on it.
    */
   private MoveSearch aiPlayer;
   /**
    * Pixel centre of row 0. originY - 12 is the top of the 192-pixel grid, and a square's centre
    * is originY + row * 24.
    */
   private final int originY;
   /**
    * Pixel centre of column 0. originX - 12 is the left edge of the grid, and a square's centre is
    * originX + col * 24.
    */
   private final int originX;
   private Sprite redPieceSprite;
   private Sprite whitePieceSprite;
   private Sprite cursorSprite;
   private Sprite selectorSprite;
   /**
    * One selector sprite per side, made from headSprite and tailSprite. selectorSprite always
    * points at one of these two.
    */
   private Sprite[] playerSprites;
   /**
    * Tick counter of the running animation. The value -99 tells state 5 that a new human move
    * starts, and negative values lengthen a wait before the counter reaches 0.
    */
   private int moveStep;
   /**
    * Square coordinates, 0 to 7, of the piece under cursorSprite. currentCellIndex turns them into
    * a cell.
    */
   private int cursorCol;
   private int cursorRow;
   /**
    * Square coordinates of the destination selector or the removal selector.
    */
   private int targetCol;
   private int targetRow;
   /**
    * Cell index of the chosen destination. After a move it holds the cell where the piece ended,
    * which crowning and item effects act on.
    */
   private int targetCell;
   /**
    * Cell of the piece jumped by the current human step, or -1 when the step captures nothing.
    */
   private int captureCell;
   /**
    * These four arrays hold square indices, not cell indices. resetState offers them to random
    * item pairs according to the item type, as listed in the static block.
    */
   private static int[] kingRowCells;
   private static int[] rowsOneTwoCells;
   private static int[] rowTwoCells;
   private static int[] rowThreeCells;
   /**
    * Index of a group sprite that moves with the piece and stays hidden until the move ends, or -1
    * when there is none.
    */
   private byte carriedSprite;
   private byte[] collectedSprites;
   private byte collectedTop;
   /**
    * Holds -1 when no bonus turn is owed. Each type 5 item raises it, and endTurn spends one
    * instead of switching sides.
    */
   private byte extraMoves;
   /**
    * Set after a type 4 removal so that endTurn may let the same side go on capturing.
    */
   private boolean captureFollowUp;
   private boolean otherSideCrowned;
   /**
    * Set when a searched move begins, so that the next finishCaptureStep does not forward command
    * 7.
    */
   private boolean skipNextHint;

   /**
    * Computes only the board origin. The rest of the game is built later, in handleData.
    */
   public DraughtsScreen(int screenWidth, int screenHeight, MainMenu menu) {
      super(screenWidth, screenHeight, menu, 2);
      this.hasSavedBoard = false;
      this.hasStartPlayer = false;
      this.hasPresetLevel = false;
      this.carriedSprite = -1;
      this.extraMoves = -1;
      this.captureFollowUp = false;
      this.skipNextHint = false;
      this.parentScreen = this;
      int bottomMargin = GameMenuScreen.bottomMargin;
      // Centres the 192-pixel grid vertically and lifts it by half the bottom margin. Example:
      // height 320 and margin 40 give (128 >> 1) + 12 - 20 = 56.
      this.originY = (super.height - 192 >> 1) + 12 - (bottomMargin >> 1);
      // Example: width 240 gives (48 >> 1) + 12 = 36, so the grid's left edge is at 24.
      this.originX = (this.width - 192 >> 1) + 12;
   }

   /**
    * Parses the level record in a fixed order: two controller bytes, a count of tagged options,
    * then the button, group and step tables. After that it builds the sprites, the search player,
    * the names and the layout. It ends with resetState, and finally sets the intro state.
    */
   public final void handleData(SafeDataReader reader) {
      super.boardShiftX = 0;
      super.boardShiftY = 0;
      // One controller byte per side. The values 1 to 3 also serve as the state in which that
      // side's turn runs, as in super.state = stateBytes[sideToMove].
      super.stateBytes = new byte[2];
      super.stateBytes[0] = reader.readByte();
      super.stateBytes[1] = reader.readByte();
      // A zero in either controller byte makes both sides fall back to MainMenu.playerKinds.
      if (super.stateBytes[0] != 0 && super.stateBytes[1] != 0) {
         MainMenu.setSides(super.stateBytes[0], super.stateBytes[1]);
      } else {
         super.stateBytes = MainMenu.playerKinds;
      }

      short entryCount = reader.readShort();
      this.setDifficulty(GameMenuScreen.getCurrentDifficulty());
      byte headSpriteId = -1;
      byte tailSpriteId = -1;
      boolean withButtons = false;
      boolean withGroups = false;
      // Clears the script, move limit, step, result and threshold settings, so that options
      // missing from this record do not carry over from an earlier one.
      super.scriptedMoves = null;
      super.moveLimit = -1;
      super.stepIndex = -1;
      super.stepSpriteId = -1;
      super.altStepSpriteId = -1;
      super.resultText = null;
      super.timer = -1;

      // Each entry is a tag byte followed by its payload. Tags 2, 10, 12 and 15 carry a short
      // length and then that many bytes.
      for(int entry = 0; entry < entryCount; ++entry) {
         switch(reader.readByte()) {
         case 1:
            this.presetLevel = reader.readByte();
            // A preset level of 3 is treated as 0.
            if (this.presetLevel == 3) {
               this.presetLevel = 0;
            }

            this.hasPresetLevel = true;
            break;
         case 2: {
            short length = reader.readShort();
            this.savedBoard = new byte[length];

            for(int index = 0; index < length; ++index) {
               this.savedBoard[index] = reader.readByte();
            }

            this.hasSavedBoard = true;
            break;
         }
         case 3:
            this.startPlayer = reader.readByte();
            this.hasStartPlayer = true;
            break;
         case 4:
            super.boardShiftX = reader.readByte();
            break;
         case 5:
            super.boardShiftY = reader.readByte();
            break;
         case 6:
            headSpriteId = reader.readByte();
            break;
         case 7:
            tailSpriteId = reader.readByte();
            break;
         case 8:
            // The two flags are true only for the exact value 1. They are passed to loadScript
            // after the tables have been read.
            withButtons = reader.readByte() == 1;
            break;
         case 9:
            withGroups = reader.readByte() == 1;
            break;
         case 10: {
            short length = reader.readShort();
            super.transitionText = new byte[length];

            for(int index = 0; index < length; ++index) {
               super.transitionText[index] = reader.readByte();
            }
            break;
         }
         case 11:
            super.moveLimit = reader.readByte();
            break;
         case 12: {
            short length = reader.readShort();
            super.scriptedMoves = new byte[length];

            for(int index = 0; index < super.scriptedMoves.length; ++index) {
               super.scriptedMoves[index] = reader.readByte();
            }

            // scriptedMovePos is the read position into scriptedMoves, and a negative value stops
            // replay. A non-empty script starts at index 0.
            if (length > 0) {
               super.scriptedMovePos = 0;
            }
            break;
         }
         case 13:
            super.stepSpriteId = reader.readByte();
            break;
         case 14:
            super.altStepSpriteId = reader.readByte();
            break;
         case 15: {
            short length = reader.readShort();
            super.resultText = new byte[length];

            for(int index = 0; index < length; ++index) {
               super.resultText[index] = reader.readByte();
            }
            break;
         }
         case 16:
            // Despite its name, timer is a score threshold. endTurn ends the game once the type-1
            // side's score reaches it.
            super.timer = reader.readShort();
            break;
         default:
            break;
         }
      }

      // A negative id, which is the default, falls back to the menu's piece sprite for side 0.
      // tailSprite falls back the same way for side 1.
      if (headSpriteId >= 0) {
         super.headSprite = new Sprite(headSpriteId);
      } else {
         super.headSprite = new Sprite(GameMenuScreen.getPieceSpriteId(0));
      }

      if (tailSpriteId >= 0) {
         super.tailSprite = new Sprite(tailSpriteId);
      } else {
         super.tailSprite = new Sprite(GameMenuScreen.getPieceSpriteId(1));
      }

      // The three tables follow the options in the stream, so they must be read after the loop and
      // before the reader is closed.
      this.readButtons(reader);
      this.readGroups(reader);
      this.readSteps(reader);
      reader.close();
      this.loadScript(withButtons, withGroups);
      // Sprites derived from head and tail. shadowSprite and redPieceSprite, taken from
      // headSprite, draw codes 2 and 3. glowSprite and whitePieceSprite, taken from tailSprite,
      // draw codes 4 and 5.
      this.playerSprites = new Sprite[2];
      this.playerSprites[0] = new Sprite(super.headSprite, 11);
      this.playerSprites[1] = new Sprite(super.tailSprite, 11);
      super.shadowSprite = new Sprite(super.headSprite, 0);
      super.glowSprite = new Sprite(super.tailSprite, 0);
      this.redPieceSprite = new Sprite(super.headSprite, 1);
      this.redPieceSprite.update();
      this.whitePieceSprite = new Sprite(super.tailSprite, 1);
      this.whitePieceSprite.update();
      this.cellStates = new int[32];
      this.selectorSprite = this.playerSprites[0];
      this.selectorSprite.setVisible(false);
      // Ring of three saved boards used by the undo action. endTurn writes it and historyIndex
      // points at the newest entry.
      super.boardHistory = new int[3][32];
      super.historyIndex = 0;
      this.captureCell = -1;
      this.boardModel = new Board2();
      // Only one search player is built. It plays side 0 (code 2) when side 0 has type 3,
      // otherwise side 1 (code 4), matching currentPlayerCode.
      if (super.stateBytes[0] == 3) {
         this.aiPlayer = new MoveSearch(this.boardModel, (byte)2);
      } else if (super.stateBytes[1] == 3) {
         this.aiPlayer = new MoveSearch(this.boardModel, (byte)4);
      }

      // The earlier setDifficulty call ran before aiPlayer existed and so skipped the depth. This
      // call applies it.
      if (this.aiPlayer != null) {
         if (this.hasPresetLevel) {
            this.setDifficulty(this.presetLevel);
         } else {
            this.setDifficulty(GameMenuScreen.getCurrentDifficulty());
         }
      }

      // Sides whose type is neither 1 nor 3 keep these default names. Type 1 takes the current
      // slot name and avatar, and type 3 gets a null name.
      String nameOne = "p one";
      String nameTwo = "p two";
      int levelOne = -1;
      int levelTwo = -1;
      switch(super.stateBytes[0]) {
      case 1:
         nameOne = GameMenuScreen.getCurrentSlotName();
         if (nameOne == null) {
            nameOne = "p one";
         }

         levelOne = GameMenuScreen.getCurrentAvatar();
         break;
      case 3:
         nameOne = null;
         break;
      default:
         break;
      }

      switch(super.stateBytes[1]) {
      case 1:
         nameTwo = GameMenuScreen.getCurrentSlotName();
         if (nameTwo == null) {
            nameTwo = "p two";
         }

         levelTwo = GameMenuScreen.getCurrentAvatar();
         break;
      case 3:
         nameTwo = null;
         break;
      default:
         break;
      }

      // A side without an avatar gets a random one, and the other side's index is passed in.
      // levelOne is settled first, so the second call can see it.
      if (levelOne < 0) {
         levelOne = GameMenuScreen.randomAvatarIndex(levelTwo);
      }

      if (levelTwo < 0) {
         levelTwo = GameMenuScreen.randomAvatarIndex(levelOne);
      }

      this.initSprites(levelOne, levelTwo);
      this.setPlayerNames(nameOne, nameTwo);
      int boardWidth = FlowController.getImageWidth(6);
      int boardHeight = FlowController.getImageHeight(6);
      // Places the board image so that the 192-pixel grid sits centred inside it, and then applies
      // the optional shift. Example: a 200-pixel image with originX 36 gives 36 - 12 - 4 = 20
      // before boardShiftX is added.
      super.offsetX = this.originX - 12 - (boardWidth - 192) / 2 + super.boardShiftX;
      super.offsetY = this.originY - 12 - (boardHeight - 192) / 2 + super.boardShiftY;
      int bottomMargin = GameMenuScreen.bottomMargin;
      this.labelOffset = FlowController.getImageWidth(14) / 10;
      this.labelY = FlowController.getImageHeight(14) >> 1;
      this.titleY1 = super.offsetY >> 1;
      // Example: width 240 gives panelLeft 20 and panelRight 220.
      this.panelLeft = this.width - 200 >> 1;
      this.panelRight = this.width - this.panelLeft;
      // titleY2 mirrors titleY1 measured up from the bottom margin.
      this.titleY2 = super.height - bottomMargin - this.titleY1;
      // Maps each square index to the group sprite standing on it, or to -1. resetState fills it
      // whenever groups exist.
      indexMap = new byte[64];
      // A stack of collected group sprite indices with collectedTop as its top index, -1 when
      // empty, holding at most 10.
      this.collectedSprites = new byte[10];
      this.collectedTop = -1;
      this.initMenus();
      this.resetState();
      // resetState leaves state 102, so this overwrites it to show the intro message first.
      // handleKey moves on to 102 when a key with bit 2 is pressed.
      super.state = 101;
   }

   /**
    * Rebuilds the board from savedBoard or from the opening layout, then chooses the first side,
    * places the group sprites and selects the first movable piece. It ends in state 102 with
    * moveStep 0, so onUpdate plays the intro.
    */
   public final void resetState() {
      super.resetState();
      if (this.hasSavedBoard) {
         // savedBoard holds cell codes. A record shorter than 32 leaves the remaining cells as
         // they were before.
         for(int cell = 0; cell < this.savedBoard.length; ++cell) {
            this.cellStates[cell] = this.savedBoard[cell];
         }

         this.boardModel.setSquares(this.cellStates);
      } else {
         // Opening layout: cells 0 to 11 (rows 0 to 2) hold side 1 men and cells 12 to 19 are
         // empty. Cells 20 to 31 (rows 5 to 7) hold side 0 men, which move up the board and are
         // crowned on row 0.
         int cell;
         for(cell = 0; cell < 12; ++cell) {
            this.cellStates[cell] = 4;
         }

         for(; cell < 20; ++cell) {
            this.cellStates[cell] = 0;
         }

         for(; cell < 32; ++cell) {
            this.cellStates[cell] = 2;
         }

         this.boardModel.setupInitial();
      }

      // With a start player set, side 1 moves first unless it equals side 0's controller
      // type.
      if (this.hasStartPlayer && this.startPlayer != super.stateBytes[0]) {
         super.sideToMove = 1;
         this.boardModel.setTurn(4);
      } else {
         super.sideToMove = 0;
         this.boardModel.setTurn(2);
      }

      // indexMap must be cleared before placement, because random placement keeps drawing until it
      // finds a -1 entry.
      if (this.groupTable != null) {
         for(int square = 0; square < indexMap.length; ++square) {
            indexMap[square] = -1;
         }

         // sprite slots are handed out in order across all groups
         int spriteIndex = 0;

         for(int group = 0; group < this.groupTable.length; ++group) {
            // A positive count in column 3 places that many items at fixed spots taken from
            // groupData. Otherwise column 1 halved gives the number of random mirrored pairs.
            if (this.groupTable[group][3] > 0) {
               for(int item = 0; item < this.groupTable[group][3]; ++item) {
                  // A stored item is half a square index on an even column, and offset shifts it
                  // one column right on even rows, onto the dark square. Example: item 1 gives
                  // square 2 on row 0 with offset 1, which makes square 3.
                  int square = this.groupData[group][item] << 1;
                  int offset = square / 8 + 1 & 1;
                  this.placeCell(square + offset, spriteIndex, group);
                  ++spriteIndex;
               }
            } else {
               for(int pair = 0; pair < this.groupTable[group][1] >> 1; ++pair) {
                  int[] candidates;
                  // Column 2 holds the item type. It chooses the candidate squares here and later
                  // becomes the sprite's flags.
                  switch(this.groupTable[group][2]) {
                  case 1:
                  case 2:
                     candidates = rowThreeCells;
                     break;
                  case 3:
                     candidates = rowTwoCells;
                     break;
                  case 4:
                     candidates = rowsOneTwoCells;
                     break;
                  case 5:
                     candidates = kingRowCells;
                     break;
                  default:
                     candidates = new int[]{0};
                     break;
                  }

                  int square;
                  do {
                     // Draws random candidates until it finds one with no sprite on it yet.
                     square = candidates[Dialog.randomInRange(0, candidates.length - 1)];
                  } while(indexMap[square] != -1);

                  // place a mirrored pair
                  this.placeCell(square, spriteIndex, group);
                  ++spriteIndex;
                  // 63 - square turns the square half a turn around the board, so the partner
                  // lands on the matching square of the other half. Example: 17 (row 2, column 1)
                  // pairs with 46 (row 5, column 6).
                  this.placeCell(63 - square, spriteIndex, group);
                  ++spriteIndex;
               }
            }
         }
      }

      this.otherSideCrowned = false;
      super.state = super.stateBytes[super.sideToMove];
      // Sets Board2's turn, loads that side's legal moves and puts the cursor on the start of the
      // first one.
      int playerCode = this.currentPlayerCode();
      this.boardModel.setTurn(playerCode);
      this.currentMoves = this.boardModel.getLegalMoves();
      this.selectFirstMove(playerCode, (LinkedDeque)this.currentMoves.peekFirst());
      this.moveStep = 0;
      super.state = 102;
   }

   /**
    * Puts group sprite spriteIndex on square and records it in indexMap. Its flags take the
    * group's type, which useCollectedSprite acts on when the sprite is collected.
    */
   private void placeCell(int square, int spriteIndex, int group) {
      indexMap[square] = (byte)spriteIndex;
      // Example: square 46 gives row 5 and column 6, which places the sprite at originX + 144 and
      // originY + 120.
      int row = square / 8;
      int column = square - (row << 3);
      int x = this.originX + column * 24;
      int y = this.originY + row * 24;
      this.groupSprites[spriteIndex].reset();
      this.groupSprites[spriteIndex].setOffset(x, y);
      this.groupSprites[spriteIndex].setVisible(true);
      this.groupSprites[spriteIndex].setIndex(0);
      this.groupSprites[spriteIndex].flags = this.groupTable[group][2];
      this.groupSprites[spriteIndex].update();
   }

   /**
    * Stores the level in the superclass. Once aiPlayer exists, levels 0, 1 and 2 set the search
    * depth to 1, 3 and 5, and any other level leaves the depth unchanged.
    */
   public final void setDifficulty(int level) {
      super.setDifficulty(level);
      if (this.aiPlayer != null) {
         switch(level) {
         case 0:
            MoveSearch.setMaxDepth(1);
            return;
         case 1:
            MoveSearch.setMaxDepth(3);
            return;
         case 2:
            MoveSearch.setMaxDepth(5);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Gives the superclass handler the key first and stops if that handler used it. Key 2 confirms.
    * Keys 8 and 16 lower and raise the column, and 32 and 64 lower and raise the row. The state
    * decides whether these keys move the cursor, the target, the removal selector or the editor
    * square. Past the superclass it always returns false.
    */
   public final boolean handleKey(int key) {
      if (super.handleKey(key)) {
         return true;
      }

      // Cell under the cursor, read before any branch changes the cursor.
      int cell = this.currentCellIndex();
      keys:
      switch(super.state) {
      // Piece selection for a human side, ignored while a scripted step is pending.
      case 1:
      case 2:
      case 105:
         if (!super.stepPending) {
            switch(key) {
            case 2:
               // selectPiece sets anim ids 38 and 39 on a piece that has no legal move, so
               // confirming on such a piece does nothing.
               if (this.cursorSprite.getAnimId() != 38 && this.cursorSprite.getAnimId() != 39) {
                  if (super.stepIndex > -1) {
                     // During a scripted step, only the step's square can be picked. It is
                     // compared against the cursor's square, row * 8 + col.
                     if (super.stepArgs[super.stepIndex][1] != (this.cursorRow << 3) + this.cursorCol) {
                        break;
                     }

                     super.nextStep();
                  }

                  // The selector takes the moving side's frame and starts on the piece. The cursor
                  // changes to frame 33 for a man or 34 for a king.
                  this.selectorSprite = this.playerSprites[super.sideToMove];
                  switch(this.cellStates[cell]) {
                  case 2:
                  case 4:
                     this.cursorSprite.setIndex(33);
                     this.selectorSprite.setIndex(11);
                     break;
                  case 3:
                  case 5:
                     this.cursorSprite.setIndex(34);
                     this.selectorSprite.setIndex(11);
                     break;
                  default:
                     break;
                  }

                  this.cursorSprite.update();
                  this.selectorSprite.update();
                  this.selectorSprite.setVisible(true);
                  this.selectorSprite.setOffsetX(this.cursorSprite.getOffsetX());
                  this.selectorSprite.setOffsetY(this.cursorSprite.getOffsetY());
                  this.targetCol = this.cursorCol;
                  this.targetRow = this.cursorRow;
                  this.captureCell = -1;
                  this.targetCell = cell;
                  // State 6 lets the player steer the target selector. Command 6 is also what
                  // state 8 forwards when a searched move begins.
                  super.state = 6;
                  MainMenu.forwardCommand(6);
               }
               break;
            case 8:
            case 16:
            case 32:
            case 64:
               this.moveCursorToPiece(key);
               break;
            default:
               break;
            }
         }
         break;
      // Destination choice. State 7 continues a capture chain and state 110 is a scripted step.
      case 6:
      case 7:
      case 110:
         switch(key) {
         case 2:
            if (this.isLegalStep(cell, this.targetCell, this.targetCol, this.targetRow)) {
               // A jump of two rows makes the midpoint the captured cell. Example: from (3, 2) to
               // (5, 4), the midpoint is (4, 3), which is cell 3 * 4 + 2 = 14.
               if (Math.abs(this.cursorRow - this.targetRow) > 1) {
                  int middleCol = this.cursorCol + this.targetCol >> 1;
                  int middleRow = this.cursorRow + this.targetRow >> 1;
                  this.captureCell = (middleRow << 2) + (middleCol >> 1);
               }

               // The value -99 tells state 5 in onUpdate to start the move animation on the next
               // tick.
               this.moveStep = -99;
               super.state = 5;
               this.targetCell = (this.targetRow << 2) + (this.targetCol >> 1);
               super.stepDone = true;
               break;
            }

            // An illegal confirm drops back to piece selection, except during a capture chain
            // (state 7) or a scripted step. Making the code positive again lets drawPieces show
            // the piece.
            if (super.state != 7 && super.stepIndex <= -1) {
               super.state = super.stateBytes[super.sideToMove];
               this.cellStates[cell] = Math.abs(this.cellStates[cell]);
               this.highlightCell(cell, this.cursorCol, this.cursorRow);
               this.captureCell = -1;
            }
            break;
         // The arrow keys move the target one square, stopping at the board edge, and moveTo shows
         // whether the new square is legal.
         case 8:
            if (this.targetCol > 0) {
               --this.targetCol;
               this.moveTo(this.targetCol, this.targetRow);
            }
            break;
         case 16:
            if (this.targetCol < 7) {
               ++this.targetCol;
               this.moveTo(this.targetCol, this.targetRow);
            }
            break;
         case 32:
            if (this.targetRow > 0) {
               --this.targetRow;
               this.moveTo(this.targetCol, this.targetRow);
            }
            break;
         case 64:
            if (this.targetRow < 7) {
               ++this.targetRow;
               this.moveTo(this.targetCol, this.targetRow);
            }
            break;
         default:
            break;
         }
         break;
      // Aims the removal after a type 4 item: confirm removes the piece under the selector, and
      // the arrow keys move the selector.
      case 13:
         switch(key) {
         case 2:
            this.aimRemoval(this.targetCol, this.targetRow, true);
            break;
         case 8:
            if (this.targetCol > 0) {
               --this.targetCol;
               this.aimRemoval(this.targetCol, this.targetRow, false);
            }
            break;
         case 16:
            if (this.targetCol < 7) {
               ++this.targetCol;
               this.aimRemoval(this.targetCol, this.targetRow, false);
            }
            break;
         case 32:
            if (this.targetRow > 0) {
               --this.targetRow;
               this.aimRemoval(this.targetCol, this.targetRow, false);
            }
            break;
         case 64:
            if (this.targetRow < 7) {
               ++this.targetRow;
               this.aimRemoval(this.targetCol, this.targetRow, false);
            }
            break;
         default:
            break;
         }
         break;
      // Debug menu: confirm runs the action in menuActions at highlightIndex.
      case 92:
         switch(key) {
         case 2:
            switch(menuActions[super.highlightIndex]) {
            // Ends the game at once as a win under the current slot name.
            case 91:
               super.state = 127;
               MainMenu.winnerName = GameMenuScreen.getCurrentSlotName();
               MainMenu.playerWon = true;
               this.onSelect();
               break keys;
            // Action 93 leaves the inner switch and reaches endTurn below, which passes the turn.
            case 93:
               break;
            case 94:
               // Opens the board editor at the cursor square. delay and counter are reused as the
               // editor's column and row.
               super.delay = this.cursorCol;
               super.counter = this.cursorRow;
               super.state = 94;
               break keys;
            case 95:
               // Restarts the game, then skips the intro by going straight to the moving side's
               // state.
               this.resetState();
               super.state = super.stateBytes[super.sideToMove];
               break keys;
            case 96: {
               int square = 0;

               for(int row = 0; row < 8; ++row) {
                  for(int col = 0; col < 8; col += 2) {
                     new StringBuffer().append("").append(this.boardModel.getSquare(square++)).append(",    ").toString();
                  }
               }

               super.state = super.stateBytes[super.sideToMove];
               break keys;
            }
            case 97:
               super.isLocked = !super.isLocked;
               break keys;
            case 98:
               // Undo steps back through the ring of three boards saved in endTurn. Flipping
               // sideToMove here cancels the side advance endTurn makes when no extra move is
               // pending, so the same side moves again on the restored board.
               if (--super.historyIndex < 0) {
                  super.historyIndex = 2;
               }

               for(int index = 0; index < this.cellStates.length; ++index) {
                  this.cellStates[index] = (byte)super.boardHistory[super.historyIndex][index];
               }

               this.boardModel.setSquares(this.cellStates);
               super.sideToMove = (byte)(1 - super.sideToMove);
               break;
            case 99:
               super.state = (byte)super.savedState;
               break keys;
            default:
               break keys;
            }

            // Only actions 93 and 98 get here. Every other action leaves earlier through break
            // keys.
            this.endTurn();
            break;
         case 32:
            // Up and down move the highlight, kept within the list.
            if (--super.highlightIndex < 0) {
               super.highlightIndex = 0;
            }
            break;
         case 64:
            if (++super.highlightIndex >= menuActions.length) {
               super.highlightIndex = menuActions.length - 1;
            }
            break;
         default:
            break;
         }
         break;
      // Board editor: delay is the column and counter the row. Straight moves go two squares and
      // diagonal key pairs go one, so the frame always stays on squares of the same colour.
      case 94:
         switch(key) {
         case 2: {
            // cycle the piece on the edited square
            int editCell = (super.counter << 2) + (super.delay >> 1);
            // The codes cycle 2, 3, 4, 5, 0 and back to 2. Any other code stays as it is.
            if (this.cellStates[editCell] == 2) {
               this.cellStates[editCell] = 3;
            } else if (this.cellStates[editCell] == 3) {
               this.cellStates[editCell] = 4;
            } else if (this.cellStates[editCell] == 4) {
               this.cellStates[editCell] = 5;
            } else if (this.cellStates[editCell] == 5) {
               this.cellStates[editCell] = 0;
            } else if (this.cellStates[editCell] == 0) {
               this.cellStates[editCell] = 2;
            }
            break;
         }
         case 8:
            if (super.delay - 2 >= 0) {
               super.delay -= 2;
            }
            break;
         case 16:
            if (super.delay + 2 < 8) {
               super.delay += 2;
            }
            break;
         case 32:
            if (super.counter - 2 >= 0) {
               super.counter -= 2;
            }
            break;
         case 40:
            if (super.counter - 1 >= 0 && super.delay - 1 >= 0) {
               --super.counter;
               --super.delay;
            }
            break;
         case 48:
            if (super.counter - 1 >= 0 && super.delay + 1 < 8) {
               --super.counter;
               ++super.delay;
            }
            break;
         case 64:
            if (super.counter + 2 < 8) {
               super.counter += 2;
            }
            break;
         case 72:
            if (super.counter + 1 < 8 && super.delay - 1 >= 0) {
               ++super.counter;
               --super.delay;
            }
            break;
         case 80:
            if (super.counter + 1 < 8 && super.delay + 1 < 8) {
               ++super.counter;
               ++super.delay;
            }
            break;
         // Leaving the editor returns to the menu and pushes the edited cells into Board2.
         case 128:
            super.state = 92;
            super.highlightIndex = 0;
            this.boardModel.setSquares(this.cellStates);
            break;
         default:
            break;
         }
         break;
      // Intro message: any key with bit 2 set dismisses it and starts the intro in state 102.
      case 101:
         if ((key & 2) != 0) {
            this.hideButtons();
            super.state = 102;
         }
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * Crowns a man that has reached the far row: code 2 on cells 0 to 3 (row 0), or code 4 on cells
    * 28 to 31 (row 7). The king code is stored negated, so the cursor sprite plays the crowning in
    * state 10 while drawPieces hides the piece. Returns true when it crowned, after also
    * collecting any group sprite on the square.
    */
   private boolean tryPromote(int cell) {
      boolean promoted = false;
      switch(this.cellStates[cell]) {
      case 2:
         if (cell < 4) {
            this.cellStates[cell] = -3;
            promoted = true;
         }
         break;
      case 4:
         if (cell > 27) {
            this.cellStates[cell] = -5;
            promoted = true;
         }
         break;
      default:
         break;
      }

      if (promoted) {
         // A promotion by any side whose controller type is not 1 sets otherSideCrowned, which drops
         // the bonus line onSelect shows at index 3.
         if (super.stateBytes[super.sideToMove] != 1) {
            this.otherSideCrowned = true;
         }

         this.moveStep = 0;
         super.state = 10;
         this.cursorSprite.setIndex(10);
         this.cursorSprite.setVisible(true);
         this.cursorSprite.update();
         // Turns the cell back into square coordinates: odd rows start at column 0 and even rows
         // at column 1. Example: cell 29 gives row 7, column 2.
         int row = cell / 4;
         int col = (cell - (row << 2) << 1) + (row + 1 & 1);
         int square = col + (row << 3);
         if (this.groupTable != null && indexMap[square] != -1) {
            new StringBuffer().append(" check for DI in ix = ").append(square).toString();
            byte spriteIndex = indexMap[square];
            indexMap[square] = -1;
            // The sprite is pushed without advancing its animation, unlike in
            // collectCapturedSprite.
            this.collectedSprites[++this.collectedTop] = spriteIndex;
         }

         int x = this.originX + col * 24;
         int y = this.originY + row * 24;
         this.cursorSprite.setOffset(x, y);
         this.selectorSprite.setVisible(false);
         this.targetCell = cell;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Gathers the start cell of every legal move, so that stepToPiece can mark pieces with no move,
    * then moves the cursor from its square in the key's direction.
    */
   private void moveCursorToPiece(int key) {
      int[] startCells = new int[this.currentMoves.size()];
      NodeIterator moves = this.currentMoves.iterator();

      for(int index = 0; index < this.currentMoves.size(); ++index) {
         LinkedDeque move = (LinkedDeque)moves.next();
         startCells[index] = ((Position)move.peekFirst()).getFrom();
      }

      this.stepToPiece(key, startCells, this.cursorCol, this.cursorRow);
   }

   /**
    * Left and right jump two columns along the row, wrapping to the row's far dark square, until
    * selectPiece finds one of the mover's pieces. Up and down wrap through the rows until one
    * holds such a piece, and then searchOffset picks the nearest column there.
    */
   private void stepToPiece(int key, int[] startCells, int col, int row) {
      switch(key) {
      case 8:
         if (col - 2 < 0) {
            // Wraps to the last dark square of the row: column 7 on even rows, column 6 on odd
            // rows.
            col = 6 + (row + 1 & 1);
         } else {
            col -= 2;
         }

         if (this.selectPiece(col, row, startCells)) {
            return;
         }
         break;
      case 16:
         if (col + 2 > 7) {
            // Wraps to the first dark square of the row: column 1 on even rows, column 0 on odd
            // rows.
            col = row + 1 & 1;
         } else {
            col += 2;
         }

         if (this.selectPiece(col, row, startCells)) {
            return;
         }
         break;
      case 32:
         if (--row < 0) {
            row = 7;
         }

         if (this.rowHasOwnPiece(row)) {
            this.searchOffset(row, 0, startCells);
            return;
         }

         this.stepToPiece(key, startCells, col, row);
         return;
      case 64:
         if (++row > 7) {
            row = 0;
         }

         if (this.rowHasOwnPiece(row)) {
            this.searchOffset(row, 0, startCells);
            return;
         }
         break;
      default:
         return;
      }

      this.stepToPiece(key, startCells, col, row);
   }

   /**
    * Searches outward from cursorCol on the given row, one column further with each recursive
    * call, and selects the first dark square holding one of the mover's pieces. A cursor on
    * columns 0 to 3 tries the right side first, any other the left, so the search leans toward the
    * middle. It gives up only once both sides are off the board.
    */
   private boolean searchOffset(int row, int offset, int[] startCells) {
      if (this.cursorCol - offset < 0 && this.cursorCol + offset > 7) {
         return false;
      } else if (this.cursorCol < 4) {
         if (isDarkSquare(this.cursorCol + offset, row)) {
            if (this.selectPiece(this.cursorCol + offset, row, startCells)) {
               return true;
            }
         }

         if (isDarkSquare(this.cursorCol - offset, row)) {
            if (this.selectPiece(this.cursorCol - offset, row, startCells)) {
               return true;
            }
         }

         return this.searchOffset(row, offset + 1, startCells);
      } else {
         if (isDarkSquare(this.cursorCol - offset, row)) {
            if (this.selectPiece(this.cursorCol - offset, row, startCells)) {
               return true;
            }
         }

         if (isDarkSquare(this.cursorCol + offset, row)) {
            if (this.selectPiece(this.cursorCol + offset, row, startCells)) {
               return true;
            }
         }

         return this.searchOffset(row, offset + 1, startCells);
      }
   }

   /**
    * Dark squares are odd columns on even rows and even columns on odd rows, and columns off the
    * board count as not dark. Example: (3, 2) gives (3 + 0) & 1 = 1, so it is dark.
    */
   private static boolean isDarkSquare(int col, int row) {
      if (col >= 0 && col <= 7) {
         return (col + (row & 1) & 1) == 1;
      } else {
         return false;
      }
   }

   /**
    * Checks the row's four cells, row * 4 to row * 4 + 3, for a man or king of the side to move.
    */
   private boolean rowHasOwnPiece(int row) {
      boolean found = false;
      int manCode = 0;
      int kingCode = 0;
      switch(this.currentPlayerCode()) {
      case 2:
         manCode = 2;
         kingCode = 3;
         break;
      case 4:
         manCode = 4;
         kingCode = 5;
         break;
      default:
         break;
      }

      for(int cell = row << 2; cell < (row << 2) + 4; ++cell) {
         found |= this.cellStates[cell] == manCode || this.cellStates[cell] == kingCode;
      }

      return found;
   }

   /**
    * Puts the cursor on (col, row) and returns true if that cell holds a piece of the side to
    * move. Frames 13 and 16 mark a man or king that starts a legal move, and 38 and 39 one that
    * does not. handleKey refuses to lift a piece showing 38 or 39.
    */
   private boolean selectPiece(int col, int row, int[] startCells) {
      int cell = (row << 2) + (col >> 1);
      int manCode = 0;
      int kingCode = 0;
      switch(this.currentPlayerCode()) {
      case 2:
         manCode = 2;
         kingCode = 3;
         break;
      case 4:
         manCode = 4;
         kingCode = 5;
         break;
      default:
         break;
      }

      if (this.cellStates[cell] == manCode) {
         if (containsInt(cell, startCells)) {
            this.cursorSprite.setIndex(13);
         } else {
            this.cursorSprite.setIndex(38);
         }

         this.cursorSprite.setOffsetX(this.originX + col * 24);
         this.cursorSprite.setOffsetY(this.originY + row * 24);
         this.cursorCol = col;
         this.cursorRow = row;
         return true;
      } else if (this.cellStates[cell] == kingCode) {
         if (containsInt(cell, startCells)) {
            this.cursorSprite.setIndex(16);
         } else {
            this.cursorSprite.setIndex(39);
         }

         this.cursorSprite.setOffsetX(this.originX + col * 24);
         this.cursorSprite.setOffsetY(this.originY + row * 24);
         this.cursorCol = col;
         this.cursorRow = row;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true if value occurs anywhere in values. It always scans the whole array.
    */
   private static boolean containsInt(int value, int[] values) {
      boolean found = false;

      for(int index = 0; index < values.length; ++index) {
         found |= values[index] == value;
      }

      return found;
   }

   /**
    * Advances the current state by one tick: script steps, the search side's turn, move and
    * capture animations, crowning, item effects and the pause before the results. Each animation
    * counts moveStep and finishes by calling endTurn or finishCaptureStep, or by entering a
    * follow-up state. cursorSprite is updated at the end of every tick.
    */
   public final void onUpdate() {
      switch(super.state) {
      // Human turn: only pending script steps are handled here, since player input arrives through
      // handleKey.
      case 1:
      case 2:
         if (super.stepPending) {
            super.stepPending = false;
            this.applyStepEvent();
            if (!super.startStep()) {
               this.advanceStep();
            }
         }
         break;
      // Turn of a controller-type-3 side.
      case 3:
         // A pending script step takes the turn over and goes to state 8 without searching.
         if (super.stepPending) {
            super.stepPending = false;
            super.state = 8;
            this.moveStep = 0;
            this.applyStepEvent();
            if (!super.startStep()) {
               this.advanceStep();
            }
            break;
         }

         // Scripted replay takes priority over the search player while scriptedMovePos points inside
         // scriptedMoves.
         if (super.scriptedMovePos >= 0 && super.scriptedMovePos < super.scriptedMoves.length) {
            // replay the scripted move, following chained jumps
            int position = super.scriptedMovePos;
            LinkedDeque moves = new LinkedDeque();
            boolean chained;
            do {
               chained = false;
               byte from = super.scriptedMoves[position];
               byte to = super.scriptedMoves[position + 1];
               moves.addLast(new Position(from, to));
               position += 2;
               if (position < super.scriptedMoves.length - 1) {
                  // scriptedMoves holds (from, to) cell pairs. A pair whose from equals the
                  // previous to continues the same capture chain. Example: 9, 18, 18, 27 is one
                  // move made of two jumps.
                  chained = super.scriptedMoves[position - 1] == super.scriptedMoves[position];
               }
            } while(chained);

            this.pendingMoves = moves;
            // The scripted move is applied to Board2 here, before it is animated.
            this.boardModel.applyMoves(moves);
         } else {
            this.pendingMoves = this.aiPlayer.chooseMove();
         }

         // State 8 walks the cursor to the chosen piece before the steps are played.
         super.state = 8;
         this.moveStep = 0;
         break;
      case 5:
         // First tick of a human move: chooses the walking frame, marks any captured piece and
         // records the move.
         if (this.moveStep == -99) {
            // Direction offset: 0 is right and up, 1 left and up, 2 right and down, 3 left and
            // down. It compares the selector, which sits on the target, with the cursor, which
            // sits on the piece.
            int direction = (this.selectorSprite.getOffsetX() > this.cursorSprite.getOffsetX() ? 0 : 1) + (this.selectorSprite.getOffsetY() > this.cursorSprite.getOffsetY() ? 2 : 0);
            if (this.captureCell != -1) {
               // The opponent's selector marks the captured piece, with frame 14 for a man and 15
               // for anything else.
               this.selectorSprite = this.playerSprites[1 - super.sideToMove];
               int captured = this.captureCell;
               int piece = this.cellStates[captured];
               if (piece != 4 && piece != 2) {
                  this.selectorSprite.setIndex(15);
               } else {
                  this.selectorSprite.setIndex(14);
               }

               this.selectorSprite.update();
               this.selectorSprite.setVisible(true);
               int capturedRow = captured / 4;
               // Example: cell 14 gives row 3, column 4 and square 28.
               int capturedCol = (captured - (capturedRow << 2) << 1) + (capturedRow + 1 & 1);
               this.collectCapturedSprite((capturedRow << 3) + capturedCol);
               int x = this.originX + capturedCol * 24;
               int y = this.originY + capturedRow * 24;
               this.selectorSprite.setOffset(x, y);
               // The captured cell is cleared in cellStates at once, while the selector goes on
               // showing the piece during the wait.
               this.cellStates[this.captureCell] = 0;
               // The net value -5 lengthens a capture. Five ticks bring it up to 0, at which point
               // the cursor hops onto the captured square, and six more ticks finish the move.
               this.moveStep = -6;
               ++this.moveStep;
               MainMenu.forwardCommand(8);
            } else {
               this.selectorSprite.setVisible(false);
               // A plain step skips the hop over the middle square and finishes after six ticks.
               this.moveStep = 1;
            }

            // Kings use frames 6 to 9 and men frames 2 to 5, offset by direction. The source code
            // may already have been negated by moveTo.
            switch(this.cellStates[this.currentCellIndex()]) {
            case -5:
            case -3:
            case 3:
            case 5:
               this.cursorSprite.setIndex(direction + 6);
               break;
            case -4:
            case -2:
            case 2:
            case 4:
               this.cursorSprite.setIndex(direction + 2);
               break;
            default:
               break;
            }

            this.cursorSprite.setVisible(true);
            // Records the move for the route script and collects or carries group sprites before
            // the board changes.
            this.applyMove(this.cursorCol, this.cursorRow, this.targetCol, this.targetRow);
         } else if (this.moveStep == 0) {
            // At 0 the cursor hops to the selector, which sits on the captured square during a
            // capture.
            if (this.selectorSprite.isPrimaryVisible()) {
               this.cursorSprite.setOffsetX(this.selectorSprite.getOffsetX());
               this.cursorSprite.setOffsetY(this.selectorSprite.getOffsetY());
            }

            ++this.moveStep;
         } else if (++this.moveStep > 6) {
            // The move is finished. Board2 is updated first, then cellStates. moveTo left the
            // source code negated, so negating it once more gives the positive code at the
            // destination.
            int from = this.currentCellIndex();
            this.boardModel.movePiece(from, this.targetCell);
            this.cellStates[this.targetCell] = -this.cellStates[from];
            this.cellStates[from] = 0;
            int row = this.targetCell / 4;
            int col = (this.targetCell - (row << 2) << 1) + (row + 1 & 1);
            this.cursorCol = col;
            this.cursorRow = row;
            this.selectorSprite.setVisible(false);
            this.cursorSprite.setOffsetX(this.originX + col * 24);
            this.cursorSprite.setOffsetY(this.originY + row * 24);
            // Crowning takes over with its own animation and ends the turn later.
            if (this.tryPromote(this.targetCell)) {
               return;
            }

            // A cell difference above 5 means a jump, since plain steps differ by 3 to 5 and jumps
            // by 7 or 9. Another capture from the landing cell keeps the turn going.
            if (Math.abs(from - this.targetCell) > 5 && this.canCaptureFrom(this.targetCell, col, row)) {
               // Collected items are handled first. The same side continues in state 7 with the
               // landing piece selected only when no item takes over.
               if (!this.finishCaptureStep()) {
                  this.selectorSprite = this.playerSprites[super.sideToMove];
                  switch(this.cellStates[this.targetCell]) {
                  case 2:
                  case 4:
                     this.cursorSprite.setIndex(33);
                     this.selectorSprite.setIndex(11);
                     break;
                  case 3:
                  case 5:
                     this.cursorSprite.setIndex(34);
                     this.selectorSprite.setIndex(11);
                     break;
                  default:
                     break;
                  }

                  this.cursorSprite.update();
                  this.selectorSprite.setVisible(true);
                  this.selectorSprite.setOffsetX(this.cursorSprite.getOffsetX());
                  this.selectorSprite.setOffsetY(this.cursorSprite.getOffsetY());
                  this.captureCell = -1;
                  super.state = 7;
                  // A scripted lesson advances to its next step and runs that step at once.
                  if (super.stepIndex > -1) {
                     super.nextStep();
                     if (super.stepPending) {
                        super.stepPending = false;
                        if (super.stepIndex > -1) {
                           this.applyStepEvent();
                           if (!super.startStep()) {
                              this.advanceStep();
                           }
                        }
                     }
                  }
               }
            } else if (!this.finishCaptureStep()) {
               this.endTurn();
            }
         }

         this.selectorSprite.update();
         break;
      case 6:
      case 7:
      case 110:
         // Unlike states 1 and 2, the step event here is applied after startStep has been tried.
         if (super.stepPending) {
            super.stepPending = false;
            if (!super.startStep()) {
               this.applyStepEvent();
               this.advanceStep();
            } else {
               this.applyStepEvent();
            }
         }

         if (this.selectorSprite != null) {
            this.selectorSprite.update();
         }
         break;
      case 8:
         // Every three ticks the move list rotates by one and the cursor shows the first piece,
         // until that piece is the one pendingMoves starts from. Matching uses the start cell
         // only.
         if (++this.moveStep > 3) {
            this.moveStep = 1;
            LinkedDeque firstMove = (LinkedDeque)this.currentMoves.peekFirst();
            int from = ((Position)firstMove.peekFirst()).getFrom();
            if (from == ((Position)this.pendingMoves.peekFirst()).getFrom()) {
               super.state = 9;
               // The net value -5 holds back the first step for five ticks, after which state 9
               // begins walking.
               this.moveStep = -6;
               ++this.moveStep;
               switch(this.cellStates[from]) {
               case 2:
               case 4:
                  this.cursorSprite.setIndex(33);
                  break;
               case 3:
               case 5:
                  this.cursorSprite.setIndex(34);
                  break;
               default:
                  break;
               }

               MainMenu.forwardCommand(6);
               // Makes finishCaptureStep skip command 7 once, for this move, since command 6 was
               // just sent.
               this.skipNextHint = true;
               break;
            }

            // cycle through the movable pieces until the chosen one is shown
            LinkedDeque nextMove = (LinkedDeque)this.currentMoves.moveFirstToEnd();
            this.selectFirstMove(this.currentPlayerCode(), nextMove);
         }
         break;
      case 9:
         if (this.moveStep == 0) {
            if (this.selectorSprite.isPrimaryVisible()) {
               this.cursorSprite.setOffsetX(this.selectorSprite.getOffsetX());
               this.cursorSprite.setOffsetY(this.selectorSprite.getOffsetY());
            }

            ++this.moveStep;
         } else if (++this.moveStep > 6) {
            this.moveStep = 1;
            Position step = (Position)this.pendingMoves.removeFirst();
            if (step != null) {
               // A collected item takes over first, and the step is pushed back so that it resumes
               // afterwards.
               if (this.finishCaptureStep()) {
                  this.pendingMoves.addFirst(step);
               } else {
                  int from = step.getFrom();
                  int to = step.getTo();
                  int fromRow = from / 4;
                  int fromCol = (from - (fromRow << 2) << 1) + (fromRow + 1 & 1);
                  this.cursorCol = fromCol;
                  this.cursorRow = fromRow;
                  this.cursorSprite.setOffsetX(this.originX + fromCol * 24);
                  this.cursorSprite.setOffsetY(this.originY + fromRow * 24);
                  int toRow = to / 4;
                  int toCol = (to - (toRow << 2) << 1) + (toRow + 1 & 1);
                  // Same direction offset as in state 5. A larger cell index lies further down the
                  // board.
                  int direction = (toCol > this.cursorCol ? 0 : 1) + (to > from ? 2 : 0);
                  if (Math.abs(from - to) > 5) {
                     // Finds the jumped cell from the two ends, where the parity term accounts for
                     // the half-column shift between rows. Example: 9 to 18 gives (27 + 1) / 2 =
                     // 14, and 21 to 14 gives (35 + 0) / 2 = 17.
                     int captured = (to + from + (1 - (from / 4 & 1))) / 2;
                     int capturedRow = captured / 4;
                     int capturedCol = (captured - (capturedRow << 2) << 1) + (capturedRow + 1 & 1);
                     this.selectorSprite = this.playerSprites[1 - super.sideToMove];
                     switch(this.cellStates[captured]) {
                     case 2:
                     case 4:
                        this.selectorSprite.setIndex(14);
                        break;
                     case 3:
                     case 5:
                        this.selectorSprite.setIndex(15);
                        break;
                     default:
                        break;
                     }

                     this.collectCapturedSprite((capturedRow << 3) + capturedCol);
                     this.selectorSprite.setVisible(true);
                     this.selectorSprite.setOffsetX(this.originX + capturedCol * 24);
                     this.selectorSprite.setOffsetY(this.originY + capturedRow * 24);
                     this.cellStates[captured] = 0;
                     this.moveStep = -6;
                     ++this.moveStep;
                     MainMenu.forwardCommand(8);
                  }

                  // cursorSprite draws the moving piece, so its code at the destination is
                  // negated. The source cell is cleared only after the frame has been chosen from
                  // it.
                  this.cellStates[to] = -Math.abs(this.cellStates[from]);
                  this.targetCell = to;
                  switch(this.cellStates[from]) {
                  case -5:
                  case -3:
                  case 3:
                  case 5:
                     this.cursorSprite.setIndex(direction + 6);
                     break;
                  case -4:
                  case -2:
                  case 2:
                  case 4:
                     this.cursorSprite.setIndex(direction + 2);
                     break;
                  default:
                     break;
                  }

                  // Steps here are cell indices, hence the -1 rows. With pickups, applyMove advances
                  // the route instead, so each step is matched once.
                  if (this.groupTable == null) {
                     this.updateRoute(from, -1, to, -1);
                  } else {
                     this.applyMove(fromCol, fromRow, toCol, toRow);
                  }

                  this.cellStates[from] = 0;
               }
            } else {
               // The list is empty: reveal the piece, then handle crowning, items or endTurn, in
               // that order.
               this.selectorSprite.setVisible(false);
               this.cellStates[this.targetCell] = Math.abs(this.cellStates[this.targetCell]);
               if (this.tryPromote(this.targetCell)) {
                  return;
               }

               if (!this.finishCaptureStep()) {
                  this.endTurn();
               }
            }
         }

         if (this.selectorSprite != null) {
            this.selectorSprite.update();
         }
         break;
      case 10:
         // The crowning plays for seven ticks, because moveStep starts at 0 and the test passes at
         // 6. Then the king code is made positive.
         if (this.moveStep++ > 5) {
            this.cellStates[this.targetCell] = Math.abs(this.cellStates[this.targetCell]);
            boolean handled;
            // When groups exist, a carried sprite is shown again and collected items take effect.
            // An item that takes over delays endTurn.
            if (this.groupTable != null) {
               if (this.carriedSprite > -1) {
                  this.groupSprites[this.carriedSprite].setVisible(true);
                  this.carriedSprite = -1;
               }

               this.cursorSprite.setVisible(false);
               this.selectorSprite.setVisible(false);
               this.boardModel.setSquares(this.cellStates);
               if (this.collectedTop > -1) {
                  handled = this.useCollectedSprite();
               } else {
                  handled = false;
               }
            } else {
               handled = false;
            }

            if (!handled) {
               this.endTurn();
            }
         }
         break;
      case 12:
         // After a type 3 item removes the piece, the effect plays for 11 ticks as moveStep climbs
         // from 1 to 12.
         if (++this.moveStep >= 12) {
            this.endTurn();
         }
         break;
      case 13:
         this.selectorSprite.update();
         break;
      case 14:
         // Nine ticks after a removal, a man that can still capture keeps the turn. A king, or a
         // man with no capture, ends it.
         if (++this.moveStep >= 9) {
            // Same cell formula as currentCellIndex, written as (row * 8 + col) >> 1.
            int cell = (this.cursorRow << 3) + this.cursorCol >> 1;
            this.selectorSprite.setVisible(false);
            if (Math.abs(this.cellStates[cell]) != 3 && Math.abs(this.cellStates[cell]) != 5) {
               if (this.canCaptureFrom(cell, this.cursorCol, this.cursorRow)) {
                  switch(super.stateBytes[super.sideToMove]) {
                  case 1:
                  case 2:
                     switch(this.cellStates[this.targetCell]) {
                     case 2:
                     case 4:
                        this.cursorSprite.setIndex(33);
                        this.selectorSprite.setIndex(11);
                        break;
                     case 3:
                     case 5:
                        this.cursorSprite.setIndex(34);
                        this.selectorSprite.setIndex(11);
                        break;
                     default:
                        break;
                     }

                     this.cursorSprite.update();
                     this.selectorSprite.setVisible(true);
                     this.selectorSprite.setOffsetX(this.originX + this.cursorCol * 24);
                     this.selectorSprite.setOffsetY(this.originY + this.cursorRow * 24);
                     this.targetCol = this.cursorCol;
                     this.targetRow = this.cursorRow;
                     this.captureCell = -1;
                     super.state = 7;
                     break;
                  // The search side goes back to state 9 with moveStep 7, so the very next tick
                  // pops its next step.
                  case 3:
                     super.state = 9;
                     this.moveStep = 7;
                     break;
                  default:
                     break;
                  }
               } else {
                  this.endTurn();
               }
            } else {
               this.endTurn();
            }
         }

         this.selectorSprite.update();
         break;
      case 66:
         // Every third tick moveTowards steps the removal selector, and on arrival the removal is
         // confirmed.
         if (++this.moveStep > 2) {
            if (GameScreen2.moveTowards(this.selectorSprite, this.originX, this.originY, 24, 24, this.targetCol, this.targetRow)) {
               this.aimRemoval(this.targetCol, this.targetRow, true);
            } else {
               this.moveStep = 0;
            }
         }

         this.selectorSprite.update();
         break;
      case 102:
         // The first tick opens the text from transitionText. Twelve ticks later the side to move
         // takes over.
         if (this.moveStep == 0) {
            if (super.transitionText != null) {
               this.beginTransition(super.transitionText[0], super.transitionText[1], 10, super.offsetY, this.width - 20, 192);
            }

            ++this.moveStep;
            break;
         }

         if (++this.moveStep > 12) {
            super.state = super.stateBytes[super.sideToMove];
         }
         break;
      case 103:
      case 104:
      case 105:
      case 106:
         if (this.selectorSprite != null) {
            this.selectorSprite.update();
         }
         break;
      case 126:
         // Keeps the final board on screen until moveStep passes 18, then shows the results.
         if (++this.moveStep > 18) {
            super.state = 127;
            this.onSelect();
         }
         break;
      default:
         break;
      }

      this.cursorSprite.update();
   }

   /**
    * Collects the group sprite on a captured square (row * 8 + col) for useCollectedSprite. Does
    * nothing when there are no groups.
    */
   private void collectCapturedSprite(int square) {
      if (this.groupTable == null) {
         return;
      }

      // The indexMap entry is cleared so that the same sprite cannot be collected twice.
      if (indexMap[square] > -1) {
         byte spriteIndex = indexMap[square];
         indexMap[square] = -1;
         this.groupSprites[spriteIndex].setIndex(this.groupSprites[spriteIndex].getAnimId() + 1);
         this.collectedSprites[++this.collectedTop] = spriteIndex;
      }
   }

   /**
    * Pops the most recently collected sprite and applies its type, read from flags. Types 1 and 2
    * add tallies and carry on with the next sprite, 3 removes the piece that moved, 4 starts
    * removing an opposing piece, and 5 grants one more move. Returns true for type 3, for a type 4
    * removal that starts, and when type 5 ends the turn itself.
    */
   private boolean useCollectedSprite() {
      byte spriteIndex = this.collectedSprites[this.collectedTop--];
      switch(this.groupSprites[spriteIndex].flags) {
      case 1:
         this.groupSprites[spriteIndex].setIndex(this.groupSprites[spriteIndex].getAnimId() + 1);
         MainMenu.forwardCommand(10);
         // Item tallies for the result screen reach MainMenu.resultPoints only for a
         // controller-type-1 side. Counters 0 and 1 (side 0) and counters 2 and 3 (side 1) feed
         // the scores in endTurn.
         if (super.stateBytes[super.sideToMove] == 1) {
            ++MainMenu.resultPoints[1];
         }

         if (super.sideToMove == 0) {
            ++super.counters[0];
         } else {
            ++super.counters[2];
         }

         // Any remaining collected sprites are applied next, last collected first.
         if (this.collectedTop > -1) {
            return this.useCollectedSprite();
         }
         break;
      case 2:
         this.groupSprites[spriteIndex].setIndex(this.groupSprites[spriteIndex].getAnimId() + 1);
         MainMenu.forwardCommand(10);
         if (super.stateBytes[super.sideToMove] == 1) {
            ++MainMenu.resultPoints[2];
         }

         if (super.sideToMove == 0) {
            ++super.counters[1];
         } else {
            ++super.counters[3];
         }

         if (this.collectedTop > -1) {
            return this.useCollectedSprite();
         }
         break;
      case 3: {
         MainMenu.forwardCommand(9);
         // Type 3: the piece standing on targetCell is removed, and state 12 plays the effect.
         int row = this.targetCell / 4;
         int col = (this.targetCell - (row << 2) << 1) + (row + 1 & 1);
         super.state = 12;
         this.cursorSprite.setIndex(36);
         this.cursorSprite.setOffsetX(this.originX + col * 24);
         this.cursorSprite.setOffsetY(this.originY + row * 24);
         this.moveStep = 1;
         // The piece is cleared in both cellStates and Board2, and any sprite still mapped to the
         // square is dropped.
         this.cellStates[this.targetCell] = 0;
         this.boardModel.setSquares(this.cellStates);
         if (indexMap[col + (row << 3)] > -1) {
            indexMap[col + (row << 3)] = -1;
         }

         return true;
      }
      case 4: {
         MainMenu.forwardCommand(10);
         int firstCount = this.countPieces(2, 3);
         int secondCount = this.countPieces(4, 5);
         // A removal needs pieces on both sides. Otherwise sideToMove is flipped, and endTurn's own
         // advance undoes the flip when no extra move is pending.
         if (firstCount != 0 && secondCount != 0) {
            // A sprite still on its first frame is made visible and moved to frame 1.
            if (this.groupSprites[spriteIndex].getAnimId() == 0) {
               this.groupSprites[spriteIndex].setVisible(true);
               this.groupSprites[spriteIndex].setIndex(1);
            }

            this.selectorSprite.setVisible(true);
            this.cursorSprite.setVisible(true);
            int row = this.targetCell / 4;
            int col = (this.targetCell - (row << 2) << 1) + (row + 1 & 1);
            // State 13 aims outward from the item square. cursorCol and cursorRow keep marking the
            // piece that took the item, and aimRemoval restores its code later.
            super.state = 13;
            this.targetCol = col;
            this.targetRow = row;
            this.cursorCol = this.targetCol;
            this.cursorRow = this.targetRow;
            this.cursorSprite.setOffsetX(this.originX + col * 24);
            this.cursorSprite.setOffsetY(this.originY + row * 24);
            switch(Math.abs(this.cellStates[this.targetCell])) {
            case 2:
            case 4:
               this.cursorSprite.setIndex(0);
               break;
            case 3:
            case 5:
               this.cursorSprite.setIndex(1);
               break;
            default:
               break;
            }

            // Human sides aim by hand starting at the taker's square, while the search side walks
            // the selector to a piece it has chosen.
            switch(super.stateBytes[super.sideToMove]) {
            case 1:
            case 2:
               this.aimRemoval(this.targetCol, this.targetRow, false);
               break;
            case 3: {
               // computer side: prefer an opposing king, then a man on a free square
               int kingCode = 3;
               // kingCode is the opponent's king, and the loop keeps the last match, which is the
               // highest cell.
               if (super.sideToMove == 0) {
                  kingCode = 5;
               }

               int removeCell = -1;

               for(int cell = 0; cell < this.cellStates.length; ++cell) {
                  if (this.cellStates[cell] == kingCode) {
                     removeCell = cell;
                  }
               }

               // With no opposing king, side 0 first tries side 1 men in cells 16 to 31, keeping
               // the highest, and then cells 16 down to 0, keeping the lowest. Side 1 does the
               // mirror search for side 0 men. Men whose indexMap entry at cell << 1 is not -1 are
               // skipped.
               if (!this.walkToRemoval(removeCell)) {
                  if (super.sideToMove == 0) {
                     for(int cell = this.cellStates.length >> 1; cell < this.cellStates.length; ++cell) {
                        if (this.cellStates[cell] == 4 && indexMap[cell << 1] == -1) {
                           removeCell = cell;
                        }
                     }

                     if (this.walkToRemoval(removeCell)) {
                        break;
                     }
                  } else {
                     for(int cell = this.cellStates.length >> 1; cell > -1; --cell) {
                        if (this.cellStates[cell] == 2 && indexMap[cell << 1] == -1) {
                           removeCell = cell;
                        }
                     }

                     if (this.walkToRemoval(removeCell)) {
                        break;
                     }
                  }

                  if (super.sideToMove == 0) {
                     for(int cell = this.cellStates.length >> 1; cell > -1; --cell) {
                        if (this.cellStates[cell] == 4 && indexMap[cell << 1] == -1) {
                           removeCell = cell;
                        }
                     }

                     this.walkToRemoval(removeCell);
                     break;
                  }

                  for(int cell = this.cellStates.length >> 1; cell < this.cellStates.length; ++cell) {
                     if (this.cellStates[cell] == 2 && indexMap[cell << 1] == -1) {
                        removeCell = cell;
                     }
                  }

                  this.walkToRemoval(removeCell);
               }
               break;
            }
            default:
               break;
            }

            // A scripted lesson moves past the item step.
            super.nextStep();
            if (super.stepPending) {
               super.stepPending = false;
               if (super.stepIndex > -1) {
                  this.applyStepEvent();
                  if (!super.startStep()) {
                     this.advanceStep();
                  }
               }
            }

            return true;
         }

         super.sideToMove = (byte)(1 - super.sideToMove);
         this.endTurn();
         return false;
      }
      case 5: {
         MainMenu.forwardCommand(10);
         if (this.groupSprites[spriteIndex].getAnimId() == 0) {
            this.groupSprites[spriteIndex].setVisible(true);
            this.groupSprites[spriteIndex].setIndex(1);
         }

         this.selectorSprite.setVisible(false);
         this.cursorSprite.setVisible(false);
         this.cellStates[this.targetCell] = Math.abs(this.cellStates[this.targetCell]);
         // extraMoves starts at -1, so the first item makes it 0, and endTurn spends that 0 as one
         // more turn for the same side.
         ++this.extraMoves;
         int row = this.targetCell / 4;
         int col = (this.targetCell - (row << 2) << 1) + (row + 1 & 1);
         // If the taker can capture again, it returns false with the cursor shown, so the caller
         // goes on as if no item had taken over. Otherwise the turn ends here.
         if (this.canCaptureFrom(this.targetCell, col, row)) {
            this.cursorSprite.setVisible(true);
            return false;
         }

         this.endTurn();
         return true;
      }
      default:
         break;
      }

      return false;
   }

   /**
    * Moves the removal selector to (col, row) in state 13. With confirm, it removes the piece
    * there. manCode and kingCode are the codes of the side not moving, so onTarget means an
    * opposing piece. During a scripted step, only that step's square is acted on.
    */
   private void aimRemoval(int col, int row, boolean confirm) {
      int cell = (row << 2) + (col >> 1);
      int manCode = 2;
      int kingCode = 3;
      if ((col + (row & 1) & 1) == 0) {
         manCode = -1;
         kingCode = -1;
      } else if (super.sideToMove == 0) {
         manCode = 4;
         kingCode = 5;
      }

      boolean onTarget = false;
      if (this.cellStates[cell] != manCode && this.cellStates[cell] != kingCode) {
         this.selectorSprite.setIndex(11);
      } else {
         this.selectorSprite.setIndex(32);
         onTarget = true;
      }

      this.selectorSprite.setOffsetX(this.originX + col * 24);
      this.selectorSprite.setOffsetY(this.originY + row * 24);
      if (super.stepIndex > -1 && (row << 3) + col != super.stepArgs[super.stepIndex][1]) {
         return;
      }

      if (confirm && onTarget) {
         // The piece is zeroed so that Board2 sees an empty cell, and cellStates then marks it -1
         // until endTurn clears the marker.
         this.cellStates[cell] = 0;
         // The taking piece's code is made positive again so that drawPieces shows it.
         int selectedCell = (this.cursorRow << 3) + this.cursorCol >> 1;
         this.cellStates[selectedCell] = Math.abs(this.cellStates[selectedCell]);
         if (this.boardModel != null) {
            this.boardModel.setSquares(this.cellStates);
         }

         this.cellStates[cell] = -1;
         if (indexMap[col + (row << 3)] != -1) {
            byte spriteIndex = indexMap[col + (row << 3)];
            indexMap[col + (row << 3)] = -1;
            this.groupSprites[spriteIndex].setVisible(false);
         }

         this.selectorSprite.setIndex(36);
         // State 14 plays the removal effect and then checks whether a follow-up capture is
         // possible.
         super.state = 14;
         this.moveStep = 0;
         MainMenu.forwardCommand(9);
         this.captureFollowUp = true;
      }
   }

   /**
    * Sends the search side's selector toward cell in state 66. Returns false for -1, so that the
    * caller can try its next choice. Example: cell 22 gives row 5, column 4.
    */
   private boolean walkToRemoval(int cell) {
      if (cell > -1) {
         int row = cell / 4;
         int col = (cell - (row << 2) << 1) + (row + 1 & 1);
         this.selectorSprite.setIndex(32);
         this.targetCol = col;
         this.targetRow = row;
         super.state = 66;
         this.moveStep = 0;
         return true;
      } else {
         return false;
      }
   }

   // advances the scripted route when the move matches it, otherwise drops it;
   // a negative fromRow means the first and third arguments are already cell indices
   private void updateRoute(int fromCol, int fromRow, int toCol, int toRow) {
      if (super.scriptedMovePos < 0) {
         return;
      }

      int fromCell;
      int toCell;
      if (fromRow >= 0) {
         fromCell = (fromRow << 3) + fromCol >> 1;
         toCell = (toRow << 3) + toCol >> 1;
      } else {
         fromCell = fromCol;
         toCell = toCol;
      }

      // Example: with scriptedMoves 9, 18 and scriptedMovePos 0, the move 9 to 18 sets scriptedMovePos to 2.
      // That is past the end, so replay stops.
      if (fromCell == super.scriptedMoves[super.scriptedMovePos] && toCell == super.scriptedMoves[super.scriptedMovePos + 1]) {
         super.scriptedMovePos += 2;
         if (super.scriptedMovePos <= super.scriptedMoves.length - 1) {
            return;
         }
      }

      super.scriptedMovePos = -1;
   }

   /**
    * A group sprite on the destination is collected. A sprite on the origin moves with the piece
    * and stays hidden until carriedSprite brings it back.
    */
   private void applyMove(int fromCol, int fromRow, int toCol, int toRow) {
      this.updateRoute(fromCol, fromRow, toCol, toRow);
      if (this.groupTable == null) {
         return;
      }

      int fromSquare = fromCol + (fromRow << 3);
      int toSquare = toCol + (toRow << 3);
      // The destination is checked before the origin's sprite moves onto it, so an item already at
      // the destination is collected instead of being overwritten.
      if (indexMap[toSquare] != -1) {
         byte spriteIndex = indexMap[toSquare];
         indexMap[toSquare] = -1;
         this.collectedSprites[++this.collectedTop] = spriteIndex;
      }

      if (indexMap[fromSquare] != -1) {
         byte spriteIndex = indexMap[fromSquare];
         // The carried sprite takes over the destination entry and stays hidden until
         // finishCaptureStep or the crowning step shows it again.
         indexMap[toSquare] = spriteIndex;
         indexMap[fromSquare] = -1;
         this.groupSprites[spriteIndex].setOffsetX(this.originX + toCol * 24);
         this.groupSprites[spriteIndex].setOffsetY(this.originY + toRow * 24);
         this.groupSprites[spriteIndex].setVisible(false);
         this.carriedSprite = spriteIndex;
      }
   }

   /**
    * Closes a step by showing any carried sprite and applying collected items, and returns
    * useCollectedSprite's result when items were waiting. When no items are waiting it returns
    * false and forwards command 7 unless skipNextHint is set. skipNextHint is cleared in both
    * cases.
    */
   private boolean finishCaptureStep() {
      if (this.groupTable == null) {
         if (!this.skipNextHint) {
            MainMenu.forwardCommand(7);
         }

         this.skipNextHint = false;
         return false;
      } else {
         if (this.carriedSprite > -1) {
            this.groupSprites[this.carriedSprite].setVisible(true);
            this.carriedSprite = -1;
         }

         if (this.collectedTop > -1) {
            return this.useCollectedSprite();
         } else {
            if (!this.skipNextHint) {
               MainMenu.forwardCommand(7);
            }

            this.skipNextHint = false;
            return false;
         }
      }
   }

   /**
    * Moves the script on through the superclass, then sets up step types 105 and 108. Type 105
    * waits in state 110 if the step's target cell is empty, otherwise in state 105. Type 108
    * enters state 8 with moveStep 3, so the next tick goes straight on with the scripted move.
    */
   public final boolean advanceStep() {
      if (!super.advanceStep()) {
         return false;
      } else {
         switch(super.stepTable[super.stepIndex][2]) {
         case 105:
            this.cursorSprite.setVisible(true);
            this.selectorSprite.setVisible(true);
            int cell = super.stepArgs[super.stepIndex][1] >> 1;
            if (this.cellStates[cell] == 0) {
               super.state = 110;
            } else {
               super.state = 105;
            }
            break;
         case 108:
            super.state = 8;
            this.moveStep = 3;
            this.cursorSprite.setVisible(true);
            break;
         default:
            break;
         }

         return true;
      }
   }

   /**
    * Runs the superclass handler, then the board side of step types 104 to 109. 104 hides both
    * sprites, 105 stages a move for the player, and 106 marks a square. 108 plays a scripted move
    * for side 1 when side 0 has type 1, otherwise for side 0. 109 loads a whole board from the
    * step arguments. Step squares run from 0 to 63 and become cells with >> 1.
    */
   public final void applyStepEvent() {
      super.applyStepEvent();
      switch(super.stepTable[super.stepIndex][2]) {
      case 104:
         if (this.cursorSprite != null) {
            this.cursorSprite.setVisible(false);
         }

         if (this.selectorSprite != null) {
            this.selectorSprite.setVisible(false);
         }

         return;
      case 105: {
         this.captureCell = -1;
         byte fromSquare = super.stepArgs[super.stepIndex][0];
         byte toSquare = super.stepArgs[super.stepIndex][1];
         int toRow = toSquare / 8;
         int toCol = toSquare - (toRow << 3);
         int fromCell = fromSquare >> 1;
         // If the target cell is occupied, the selector marks it with the mover's frame and the
         // cursor goes to the moving piece.
         if (this.cellStates[toSquare >> 1] != 0) {
            this.selectorSprite = this.playerSprites[super.sideToMove];
            this.selectorSprite.setVisible(true);
            if (this.cellStates[fromCell] != 2 && this.cellStates[fromCell] != 4) {
               this.selectorSprite.setIndex(34);
            } else {
               this.selectorSprite.setIndex(33);
            }

            this.selectorSprite.update();
            this.selectorSprite.setOffset(this.originX + toCol * 24, this.originY + toRow * 24);
            int playerCode = this.currentPlayerCode();
            this.boardModel.setTurn(playerCode);
            this.currentMoves = this.boardModel.getLegalMoves();
            this.cursorSprite = super.sideToMove == 0 ? super.headSprite : super.tailSprite;
            this.selectCell(fromCell);
            break;
         }

         this.cursorSprite = super.sideToMove == 0 ? super.headSprite : super.tailSprite;
         this.selectCell(fromCell);
         if (this.cellStates[fromCell] != 2 && this.cellStates[fromCell] != 4) {
            this.cursorSprite.setIndex(34);
         } else {
            this.cursorSprite.setIndex(33);
         }

         this.selectorSprite = this.playerSprites[super.sideToMove];
         this.targetCol = toCol;
         this.targetRow = toRow;
         // moveTo places the selector, sets targetCell and negates the source piece's code.
         this.moveTo(toCol, toRow);
         this.selectorSprite.setIndex(18);
         int playerCode = this.currentPlayerCode();
         this.boardModel.setTurn(playerCode);
         this.currentMoves = this.boardModel.getLegalMoves();
         this.selectorSprite.setVisible(false);
         this.cursorSprite.setVisible(true);
         return;
      }
      case 106: {
         if (this.cursorSprite != null) {
            this.cursorSprite.setVisible(false);
         }

         if (this.selectorSprite != null) {
            this.selectorSprite.setVisible(false);
         }

         byte square = super.stepArgs[super.stepIndex][0];
         if (this.cellStates[square >> 1] != 0) {
            this.selectorSprite = this.playerSprites[super.sideToMove];
            this.selectorSprite.setVisible(true);
            this.selectorSprite.setIndex(33);
            this.selectorSprite.update();
            int row = square / 8;
            this.selectorSprite.setOffset(this.originX + (square - (row << 3)) * 24, this.originY + row * 24);
            return;
         }

         return;
      }
      case 107:
         break;
      case 108: {
         int index = 0;
         this.captureCell = -1;
         if (super.stateBytes[0] == 1) {
            super.sideToMove = 1;
         } else {
            super.sideToMove = 0;
         }

         int playerCode = this.currentPlayerCode();
         this.boardModel.setTurn(playerCode);
         this.currentMoves = this.boardModel.getLegalMoves();
         LinkedDeque moves = new LinkedDeque();
         boolean chained;
         do {
            chained = false;
            // Arguments are square pairs. A pair whose from equals the previous to belongs to the
            // same capture, as in scriptedMoves.
            int fromCell = super.stepArgs[super.stepIndex][index] >> 1;
            int toCell = super.stepArgs[super.stepIndex][index + 1] >> 1;
            moves.addLast(new Position(fromCell, toCell));
            index += 2;
            if (index < super.stepArgs[super.stepIndex].length - 1) {
               chained = super.stepArgs[super.stepIndex][index - 1] == super.stepArgs[super.stepIndex][index];
            }
         } while(chained);

         this.selectCell(super.stepArgs[super.stepIndex][0] >> 1);
         this.cursorSprite.setIndex(33);
         this.cursorSprite.setVisible(false);
         this.pendingMoves = moves;
         // The move is applied to Board2 now, and states 8 and 9 then animate pendingMoves.
         this.boardModel.applyMoves(moves);
         return;
      }
      case 109:
         if (this.cursorSprite != null) {
            this.cursorSprite.setVisible(false);
         }

         if (this.selectorSprite != null) {
            this.selectorSprite.setVisible(false);
         }

         this.cursorSprite.setVisible(false);

         // Reads one code per cell, so the step must supply at least 32 arguments.
         for(int cell = 0; cell < this.cellStates.length; ++cell) {
            this.cellStates[cell] = super.stepArgs[super.stepIndex][cell];
         }

         this.boardModel.setSquares(this.cellStates);
         return;
      case 111:
         return;
      default:
         return;
      }

      // Reached from type 105 with an occupied target and from type 107.
      this.cursorSprite.setVisible(false);
   }

   /**
    * Scores both sides, then settles collected items and follow-up captures and counts down move
    * limits. It passes play to the next side unless an extra move is owed, and then checks for a
    * side with no legal moves, a reached score threshold or a used-up move limit. If play goes on,
    * it selects the new side's first piece, and for a type-1 side it saves the board in the undo
    * ring.
    */
   private void endTurn() {
      int firstCount = this.countPieces(2, 3);
      int secondCount = this.countPieces(4, 5);
      // A score is the material lead (men 1, kings 2) times scoreTable[0][0], never below 0,
      // plus the item counters. scoreP2 belongs to side 0 and scoreP1 to side 1. Example: 12
      // against 10 at rate 10 gives 20 before items.
      super.scoreP2 = (firstCount - secondCount) * GameMenuScreen.scoreTable[0][0];
      super.scoreP2 = super.scoreP2 > 0 ? super.scoreP2 : 0;
      super.scoreP2 += super.counters[0] * GameMenuScreen.scoreTable[2][1] + super.counters[1] * GameMenuScreen.scoreTable[2][2];
      super.scoreP1 = (secondCount - firstCount) * GameMenuScreen.scoreTable[0][0];
      super.scoreP1 = super.scoreP1 > 0 ? super.scoreP1 : 0;
      super.scoreP1 += super.counters[2] * GameMenuScreen.scoreTable[2][1] + super.counters[3] * GameMenuScreen.scoreTable[2][2];
      // Removal markers (-1) become empty now that their animation is over, and Board2 is synced
      // again.
      if (this.groupTable != null) {
         for(int cell = 0; cell < this.cellStates.length; ++cell) {
            if (this.cellStates[cell] == -1) {
               this.cellStates[cell] = 0;
            }
         }

         this.boardModel.setSquares(this.cellStates);
         // Items still waiting are applied now, and this call returns without switching sides.
         if (this.collectedTop > -1) {
            this.useCollectedSprite();
            return;
         }
      }

      // A follow-up after a removal applies only when the taker stands on rows 2 to 5 (cells 8 to
      // 23) and can capture again. The same side then keeps playing.
      if (this.captureFollowUp && this.targetCell > 7 && this.targetCell < 24) {
         this.captureFollowUp = false;
         int row = this.targetCell / 4;
         int col = (this.targetCell - (row << 2) << 1) + (row + 1 & 1);
         if (this.canCaptureFrom(this.targetCell, col, row)) {
            int playerCode = this.currentPlayerCode();
            this.boardModel.setTurn(playerCode);
            this.currentMoves = this.boardModel.getLegalMoves();
            super.state = super.stateBytes[super.sideToMove];
            switch(super.state) {
            case 1:
            case 2:
               switch(this.cellStates[this.targetCell]) {
               case 2:
               case 4:
                  this.cursorSprite.setIndex(33);
                  this.selectorSprite.setIndex(11);
                  break;
               case 3:
               case 5:
                  this.cursorSprite.setIndex(34);
                  this.selectorSprite.setIndex(11);
                  break;
               default:
                  break;
               }

               this.cursorSprite.update();
               this.selectorSprite.setVisible(true);
               this.selectorSprite.setOffsetX(this.originX + this.cursorCol * 24);
               this.selectorSprite.setOffsetY(this.originY + this.cursorRow * 24);
               this.targetCol = this.cursorCol;
               this.targetRow = this.cursorRow;
               this.captureCell = -1;
               super.state = 7;
               return;
            // The search side simply gets its state back and searches again.
            case 3:
               super.state = super.stateBytes[super.sideToMove];
               break;
            default:
               break;
            }

            return;
         }
      }

      this.captureFollowUp = false;
      // Once player2MovesLeft is non-negative, the end of a side 0 turn decrements
      // player1MovesLeft and the end of a side 1 turn decrements player2MovesLeft. Either one
      // reaching 0 ends the game below.
      if (super.player2MovesLeft >= 0) {
         if (super.sideToMove == 0) {
            --super.player1MovesLeft;
         } else {
            --super.player2MovesLeft;
         }
      }

      // An owed extra move keeps the same side; otherwise the sides alternate. Example: extraMoves
      // 0 becomes -1 and sideToMove stays as it was.
      if (this.extraMoves > -1) {
         --this.extraMoves;
      } else if (++super.sideToMove > super.stateBytes.length - 1) {
         super.sideToMove = 0;
      }

      super.state = super.stateBytes[super.sideToMove];
      int playerCode = this.currentPlayerCode();
      this.boardModel.setTurn(playerCode);
      this.currentMoves = this.boardModel.getLegalMoves();
      super.nextStep();
      // State was just set to 1, 2 or 3, so 107 can only come from nextStep. It is turned into
      // 103, and the end checks are skipped.
      if (super.state == 107) {
         super.state = 103;
      } else {
         // A side with no legal moves loses. phase becomes the winner's controller type, and
         // command 1 with playerWon true is sent only when that type is 1.
         if (this.currentMoves.size() == 0) {
            super.state = 127;
            super.phase = super.stateBytes[1 - super.sideToMove];
            this.selectorSprite.setVisible(false);
            this.cursorSprite.setVisible(false);
            if (super.phase == 1) {
               MainMenu.playerWon = true;
               MainMenu.forwardCommand(1);
            } else {
               MainMenu.playerWon = false;
               MainMenu.forwardCommand(2);
            }

            // The expression parses as (1 - sideToMove) == 0, so when side 1 is left without moves,
            // player1Name is announced.
            MainMenu.winnerName = 1 - super.sideToMove == 0 ? super.player1Name : super.player2Name;
            super.state = 126;
            this.moveStep = 0;
            return;
         }

         if (super.timer > -1) {
            // Threshold check on the type-1 side's score: scoreP2 when side 0 is type 1, otherwise
            // scoreP1.
            int score = super.stateBytes[0] == 1 ? super.scoreP2 : super.scoreP1;
            if (score >= super.timer) {
               this.cursorSprite.setVisible(false);
               MainMenu.playerWon = false;
               MainMenu.winnerName = super.stateBytes[0] == 1 ? super.player1Name : super.player2Name;
               this.moveStep = 0;
               super.state = 126;
               MainMenu.forwardCommand(1);
               return;
            }
         }

         // A used-up move limit gives the game to the side that is not type 1: side 1 when side 0
         // is type 1, otherwise side 0.
         if (super.player2MovesLeft == 0 || super.player1MovesLeft == 0) {
            if (super.stateBytes[0] == 1) {
               super.phase = super.stateBytes[1];
               MainMenu.winnerName = super.player2Name;
            } else {
               super.phase = super.stateBytes[0];
               MainMenu.winnerName = super.player1Name;
            }

            this.cursorSprite.setVisible(false);
            super.state = 127;
            if (super.phase == 1) {
               MainMenu.forwardCommand(1);
            } else {
               MainMenu.forwardCommand(2);
            }

            MainMenu.playerWon = false;
            super.state = 126;
            this.moveStep = 0;
            return;
         }

         this.selectFirstMove(playerCode, (LinkedDeque)this.currentMoves.peekFirst());
         // The undo ring saves the board only when a type-1 side is about to move. Example:
         // historyIndex 2 wraps to 0 before the board is written.
         if (super.state == 1) {
            if (++super.historyIndex > 2) {
               super.historyIndex = 0;
            }

            for(int cell = 0; cell < this.cellStates.length; ++cell) {
               super.boardHistory[super.historyIndex][cell] = this.cellStates[cell];
            }
         }
      }

      this.swapIcons(super.sideToMove);
      // Step events raised by nextStep run now, once the new side has been set up.
      if (super.stepPending) {
         super.stepPending = false;
         if (super.stepIndex > -1) {
            this.applyStepEvent();
            if (!super.startStep()) {
               this.advanceStep();
            }
         }
      }

   }

   // men count one, kings two
   private int countPieces(int manCode, int kingCode) {
      int total = 0;

      for(int cell = 0; cell < this.cellStates.length; ++cell) {
         int piece = this.cellStates[cell];
         // Only exact codes count, so negated pieces in mid-animation and -1 markers are left out.
         if (piece == manCode) {
            ++total;
         } else if (piece == kingCode) {
            total += 2;
         }
      }

      return total;
   }

   /**
    * Fills the result lines. Line 0 is the material score of side 0 if it is type 1, else of side
    * 1. Lines 1 and 2 are item tallies converted by their rates. Line 3 is a bonus given only
    * while otherSideCrowned is false. Line 4 is a bonus chosen by difficulty.
    */
   protected final void onSelect() {
      int ownMan;
      int ownKing;
      int otherMan;
      int otherKing;
      // Own means side 0's pieces when side 0 has type 1, otherwise side 1's.
      if (super.stateBytes[0] == 1) {
         ownMan = 2;
         ownKing = 3;
         otherMan = 4;
         otherKing = 5;
      } else {
         ownMan = 4;
         ownKing = 5;
         otherMan = 2;
         otherKing = 3;
      }

      int ownCount = this.countPieces(ownMan, ownKing);
      int otherCount = this.countPieces(otherMan, otherKing);
      int pieceScore = (ownCount - otherCount) * GameMenuScreen.scoreTable[0][0];
      MainMenu.resultPoints[0] = pieceScore > 0 ? pieceScore : 0;
      MainMenu.resultLabels[0] = (new StringBuffer()).append("").append(ownCount).append(" : ").append(otherCount).toString();
      if (this.groupTable == null) {
         MainMenu.resultPoints[1] = 0;
         MainMenu.resultLabels[1] = "";
         MainMenu.resultPoints[2] = 0;
         MainMenu.resultLabels[2] = "";
      } else if (MainMenu.resultLabels[1].equals("")) {
         MainMenu.resultLabels[1] = (new StringBuffer()).append("").append(MainMenu.resultPoints[1]).append(" x").toString();
         MainMenu.resultPoints[1] = MainMenu.resultPoints[1] * GameMenuScreen.scoreTable[0][1];
         MainMenu.resultLabels[2] = (new StringBuffer()).append("").append(MainMenu.resultPoints[2]).append(" x").toString();
         MainMenu.resultPoints[2] = MainMenu.resultPoints[2] * GameMenuScreen.scoreTable[0][2];
      }

      if (!this.otherSideCrowned) {
         MainMenu.resultPoints[3] = GameMenuScreen.scoreTable[0][3];
         MainMenu.resultLabels[3] = GameMenuScreen.getStringFromTable(0, 8);
      } else {
         MainMenu.resultPoints[3] = 0;
         MainMenu.resultLabels[3] = "";
      }

      switch(super.difficulty) {
      case 0:
         MainMenu.resultPoints[4] = GameMenuScreen.scoreTable[2][4];
         MainMenu.resultLabels[4] = GameMenuScreen.getStringById(58);
         break;
      case 1:
         MainMenu.resultPoints[4] = GameMenuScreen.scoreTable[2][5];
         MainMenu.resultLabels[4] = GameMenuScreen.getStringById(59);
         break;
      case 2:
         MainMenu.resultPoints[4] = GameMenuScreen.scoreTable[2][6];
         MainMenu.resultLabels[4] = GameMenuScreen.getStringById(60);
         break;
      default:
         MainMenu.resultPoints[4] = 0;
         MainMenu.resultLabels[4] = "";
         break;
      }

      // The last label always gets string 34.
      MainMenu.resultLabels[MainMenu.resultLabels.length - 1] = GameMenuScreen.getStringById(34);
      super.onSelect();
   }

   /**
    * Man code of the side to move: 2 for side 0 and 4 for side 1. Board2.setTurn and the
    * MoveSearch constructor use the same codes.
    */
   private int currentPlayerCode() {
      return super.sideToMove == 0 ? 2 : 4;
   }

   /**
    * Cell under the cursor. Example: column 5, row 4 gives 16 + 2 = 18.
    */
   private int currentCellIndex() {
      return (this.cursorRow << 2) + (this.cursorCol >> 1);
   }

   /**
    * Switches cursorSprite to the side's sprite and puts it on the start cell of move's first
    * step. It does nothing when there are no legal moves, and it always returns true.
    */
   private boolean selectFirstMove(int playerCode, LinkedDeque move) {
      if (!this.currentMoves.isEmpty()) {
         switch(playerCode) {
         case 2:
            this.cursorSprite = super.headSprite;
            break;
         case 4:
            this.cursorSprite = super.tailSprite;
            break;
         default:
            break;
         }

         this.selectCell(((Position)move.peekFirst()).getFrom());
      }

      return true;
   }

   /**
    * Turns a cell into square coordinates and highlights it. Example: cell 9 gives row 2, column
    * 3.
    */
   private void selectCell(int cell) {
      int row = cell / 4;
      this.highlightCell(cell, (cell - (row << 2) << 1) + (row + 1 & 1), row);
   }

   /**
    * Moves the cursor to (col, row) and shows frame 13 for a man or 16 for a king of either side.
    * Any other code, including a negated one, keeps the current frame.
    */
   private void highlightCell(int cell, int col, int row) {
      this.cursorSprite.setOffsetX(this.originX + col * 24);
      this.cursorSprite.setOffsetY(this.originY + row * 24);
      this.cursorSprite.setVisible(true);
      this.cursorCol = col;
      this.cursorRow = row;
      switch(this.cellStates[cell]) {
      case 2:
      case 4:
         this.cursorSprite.setIndex(13);
         break;
      case 3:
      case 5:
         this.cursorSprite.setIndex(16);
         break;
      default:
         break;
      }

      this.cursorSprite.update();
   }

   /**
    * Moves the selector to targetCol and targetRow and shows frame 18 on a legal destination or 11
    * otherwise. Once the target is diagonal to the piece, it negates the source code so that
    * drawPieces stops painting it. The legality test uses the arguments, which callers pass equal
    * to the target.
    */
   private void moveTo(int col, int row) {
      this.selectorSprite.setOffsetX(this.originX + this.targetCol * 24);
      this.selectorSprite.setOffsetY(this.originY + this.targetRow * 24);
      int fromCell = (this.cursorRow << 2) + (this.cursorCol >> 1);
      this.targetCell = (row << 2) + (col >> 1);
      if (this.isLegalStep(fromCell, this.targetCell, col, row)) {
         this.selectorSprite.setIndex(18);
      } else {
         this.selectorSprite.setIndex(11);
      }

      if (col != this.cursorCol && row != this.cursorRow) {
         this.cellStates[fromCell] = -Math.abs(this.cellStates[fromCell]);
      }

   }

   /**
    * A destination is legal when it is a dark square and some step of some legal move goes from
    * fromCell to toCell. Inner steps of a multiple jump match as well, so a capture chain can be
    * played one jump at a time. In scripted state 110 only the step's square is accepted. Example:
    * (4, 2) has matching parities and is rejected at once.
    */
   private boolean isLegalStep(int fromCell, int toCell, int col, int row) {
      if ((col & 1) == (row & 1)) {
         return false;
      } else {
         if (super.stepIndex > -1 && super.state == 110) {
            int square = (row << 3) + col;
            if (super.stepArgs[super.stepIndex][1] != square) {
               return false;
            }
         }

         if (!this.currentMoves.isEmpty()) {
            NodeIterator moves = this.currentMoves.iterator();

            for(int moveIndex = 0; moveIndex < this.currentMoves.size(); ++moveIndex) {
               LinkedDeque move = (LinkedDeque)moves.next();
               NodeIterator steps = move.iterator();

               for(int i = 0; i < move.size(); ++i) {
                  Position step = (Position)steps.next();
                  if (step.getFrom() == fromCell && step.getTo() == toCell) {
                     return true;
                  }
               }
            }

            return false;
         } else {
            return false;
         }
      }
   }

   /**
    * Returns true if the piece on cell can jump an adjacent opposing piece onto an empty square.
    * Codes 2 and 5 look up the board (row - 1) and codes 4 and 3 look down, and kings also check
    * the other way. Negated codes are handled like positive ones. Example: a side 0 man at (2, 5)
    * with a 4 at (3, 4) and an empty (4, 3) returns true.
    */
   private boolean canCaptureFrom(int cell, int col, int row) {
      int forward = 0;
      int enemyMan = 0;
      int enemyKing = 0;
      switch(this.cellStates[cell]) {
      case -5:
      case 5:
         forward = -1;
         enemyMan = 2;
         enemyKing = 3;
         break;
      case -4:
      case 4:
         forward = 1;
         enemyMan = 2;
         enemyKing = 3;
         break;
      case -3:
      case 3:
         forward = 1;
         enemyMan = 4;
         enemyKing = 5;
         break;
      case -2:
      case 2:
         forward = -1;
         enemyMan = 4;
         enemyKing = 5;
         break;
      default:
         break;
      }

      int left = this.cellAt(col - 1, row + forward);
      int right = this.cellAt(col + 1, row + forward);
      if ((left == enemyMan || left == enemyKing) && this.cellAt(col - 2, row + forward * 2) == 0) {
         return true;
      } else if ((right == enemyMan || right == enemyKing) && this.cellAt(col + 2, row + forward * 2) == 0) {
         return true;
      } else {
         // kings may also capture backwards
         if (Math.abs(this.cellStates[cell]) == 3 || Math.abs(this.cellStates[cell]) == 5) {
            int backward = -forward;
            int backLeft = this.cellAt(col - 1, row + backward);
            int backRight = this.cellAt(col + 1, row + backward);
            if ((backLeft == enemyMan || backLeft == enemyKing) && this.cellAt(col - 2, row + backward * 2) == 0) {
               return true;
            }

            if ((backRight == enemyMan || backRight == enemyKing) && this.cellAt(col + 2, row + backward * 2) == 0) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Code at (col, row), or -1 off the board, so a landing square off the board never counts as
    * empty. col >> 1 ignores the square's colour, which is why callers pass dark squares only.
    */
   private int cellAt(int col, int row) {
      if (col >= 0 && col <= 7) {
         return row >= 0 && row <= 7 ? this.cellStates[(row << 2) + (col >> 1)] : -1;
      } else {
         return -1;
      }
   }

   /**
    * Clears the screen, draws the buttons, then the board and pieces, layering the sprites by
    * state. In states 5 and 9 the selector lies under the moving cursor, and in 6 and 7 above it.
    * State 101 shows only the message and state 102 only the intro; most other branches end with
    * resetSprites.
    */
   public final void draw() {
      GameScreen2.canvas.setClip(0, 0, this.width, super.height);
      GameScreen2.canvas.setColor(0);
      GameScreen2.canvas.fillRect(0, 0, this.width, super.height);
      this.drawButtons();
      switch(super.state) {
      case 5:
      case 9:
         this.drawBoardGrid();
         this.drawPieces();
         this.drawHeader();
         this.selectorSprite.draw(0, 0);
         this.cursorSprite.draw(0, 0);
         break;
      case 6:
      case 7:
         this.drawBoardGrid();
         this.drawPieces();
         this.drawHeader();
         this.cursorSprite.draw(0, 0);
         this.selectorSprite.draw(0, 0);
         break;
      case 13:
      case 66:
         this.drawBoardGrid();
         this.drawPieces();
         this.cursorSprite.draw(0, 0);
         this.resetSprites();
         this.drawHeader();
         this.selectorSprite.draw(0, 0);
         return;
      case 14:
         this.drawBoardGrid();
         this.drawPieces();
         this.drawHeader();
         this.resetSprites();
         this.selectorSprite.draw(0, 0);
         return;
      case 92:
         this.drawBoardGrid();
         this.drawPieces();
         this.resetSprites();
         this.drawHeader();
         this.drawMenu();
         return;
      case 94: {
         this.drawBoardGrid();
         this.drawPieces();
         this.drawHeader();
         // Editor frame: originX - 12 is the grid's left edge, and the 15-pixel box sits 4 pixels
         // inside the edited square.
         int x = this.originX - 12 + super.delay * 24 + 4;
         int y = this.originY - 12 + super.counter * 24 + 4;
         GameScreen2.canvas.setColor(16776960);
         GameScreen2.canvas.drawRect(x, y, 15, 15);
         break;
      }
      case 101:
         this.drawMessage(55);
         return;
      case 102:
         MainMenu.paintScrollBar(6, super.offsetX, super.offsetY, this.moveStep, 8, 4);
         this.drawHeader();
         return;
      case 103:
      case 104:
         this.drawBoardGrid();
         this.drawPieces();
         this.cursorSprite.draw(0, 0);
         if (this.selectorSprite != null) {
            this.selectorSprite.draw(0, 0);
         }

         this.drawHeader();
         this.resetSprites();
         this.drawItemPanel();
         return;
      case 105:
      case 108:
      case 110:
         this.drawBoardGrid();
         this.drawPieces();
         if (this.selectorSprite != null) {
            this.selectorSprite.draw(0, 0);
         }

         this.cursorSprite.draw(0, 0);
         this.drawHeader();
         break;
      case 106:
      case 107:
      case 109:
         this.drawBoardGrid();
         this.drawPieces();
         this.drawHeader();
         if (this.selectorSprite != null) {
            this.selectorSprite.draw(0, 0);
         }

         this.resetSprites();
         this.drawMessage(55);
         return;
      case 126:
         this.drawBoardGrid();
         this.drawPieces();
         this.drawHeader();
         break;
      case 127:
         this.drawBoardGrid();
         this.drawPieces();
         this.drawHeader();
         this.resetSprites();
         this.drawMessage(55);
         return;
      default:
         this.drawBoardGrid();
         this.drawPieces();
         this.drawHeader();
         this.cursorSprite.draw(0, 0);
         break;
      }

      this.resetSprites();
   }

   /**
    * Draws image 6 at offsetX and offsetY, with image 17 to its right and image 16 below it.
    */
   private void drawBoardGrid() {
      GameScreen2.canvas.drawImage(FlowController.images[6], super.offsetX, super.offsetY, Graphics.TOP | Graphics.LEFT);
      int boardWidth = FlowController.getImageWidth(6);
      int boardHeight = FlowController.getImageHeight(6);
      GameScreen2.canvas.drawImage(FlowController.images[17], super.offsetX + boardWidth, super.offsetY, Graphics.TOP | Graphics.LEFT);
      GameScreen2.canvas.drawImage(FlowController.images[16], super.offsetX, super.offsetY + boardHeight, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the step sprites while a script is loaded, then every positive piece code. Zero,
    * negated codes and the -1 marker are skipped, which leaves moving pieces to cursorSprite.
    */
   private void drawPieces() {
      if (super.stepArgs != null) {
         this.placeStepSprites(this.originX, this.originY, 8, 24, 24);
      }

      for(int cell = 0; cell < this.cellStates.length; ++cell) {
         int piece = this.cellStates[cell];
         if (piece != 0) {
            int row = cell / 4;
            // Equal to originX + col * 24: twice the cell's place within its row, plus one square
            // on even rows. Example: cell 9 gives 48 + 24 = 72.
            int x = this.originX + 2 * ((cell - (row << 2)) * 24) + (row + 1 & 1) * 24;
            int y = this.originY + row * 24;
            switch(piece) {
            case 2:
               super.shadowSprite.draw(x, y);
               break;
            case 3:
               this.redPieceSprite.draw(x, y);
               break;
            case 4:
               super.glowSprite.draw(x, y);
               break;
            case 5:
               this.whitePieceSprite.draw(x, y);
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Draws the title bar for the side to move.
    */
   public final void drawHeader() {
      this.drawTitleBar(super.sideToMove);
   }

   /**
    * Disposes every sprite this screen created, then drops its references to the cursor, selector,
    * search player, move lists and Board2.
    */
   public final void releaseSprites() {
      super.releaseSprites();
      super.shadowSprite.dispose();
      super.shadowSprite = null;
      super.glowSprite.dispose();
      super.glowSprite = null;
      this.redPieceSprite.dispose();
      this.redPieceSprite = null;
      this.whitePieceSprite.dispose();
      this.whitePieceSprite = null;
      if (this.playerSprites != null) {
         for(int index = 0; index < this.playerSprites.length; ++index) {
            this.playerSprites[index].dispose();
            this.playerSprites[index] = null;
         }
      }

      super.headSprite.dispose();
      super.tailSprite.dispose();
      super.headSprite = null;
      super.tailSprite = null;
      this.cursorSprite = null;
      this.selectorSprite = null;
      this.aiPlayer = null;
      this.pendingMoves = null;
      this.currentMoves = null;
      this.boardModel = null;
   }

   static {
      // Square indices (row * 8 + col) of the dark squares of row 0, rows 1 and 2, row 2 and row
      // 3. resetState pairs each one with 63 - square on the other half of the board.
      kingRowCells = new int[]{1, 3, 5, 7};
      rowsOneTwoCells = new int[]{8, 10, 12, 14, 17, 19, 21, 23};
      rowTwoCells = new int[]{17, 19, 21, 23};
      rowThreeCells = new int[]{24, 26, 28, 30};
   }
}
