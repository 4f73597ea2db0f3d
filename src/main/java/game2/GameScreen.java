/*
 * Runs one level of a side-scrolling action game on a MIDP Graphics context. load() reads the
 * level, layer and background resources, builds the sprites, tile layers and scripts, and then the
 * host calls tick() once per frame; tick steps scripts, enemies and the player's movement, combat
 * or aiming, moves the camera, repaints, and returns true once finishLevel has run. keyPressed and
 * keyReleased turn device key codes into bit masks in keysHeld and keysLatched, and tick reads
 * those masks. Much of the state is static (player, scripts, equipment levels, tuning tables,
 * graphics, instance), so the static script helpers and other classes can reach it. finishLevel
 * writes per-level records into GameCanvas stats arrays; checkpoints take snapshots of tile
 * entries and enemy and prop state, and these are put back when the death countdown ends.
 */
package game2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
  /**
   * Sound id passed to SoundPlayer.playSound; opcode 71 sets it to 2 when aiming starts, and
   * opcode 72 and the respawn path set it back to 1.
   */
  private int musicId = 1;
  /**
   * Ticks left before respawn. A fatal hit, a fatal fall or dropping below the map sets it to 30.
   * While it is nonzero tick skips player input handling and only advances the player's animation,
   * and when it counts down to 0 the level resets to the last checkpoint.
   */
  public int deathTimer;
  /**
   * Recomputed on each gameplay tick: cleared before the enemy pass, then set by any enemy in
   * state 4, by the guard, or by a boss whose phase is not 0. It chooses between updateCombat and
   * updateMovement.
   */
  private boolean inCombat;
  /**
   * Set by updateEnemy when the player stands on the enemy's tile or on the next tile facing it;
   * adjacentEnemy holds that enemy's index, or -1 when there is none.
   */
  private boolean enemyAdjacent;
  /**
   * True when the adjacent enemy faces the same way as the player, which means the player is
   * behind it; a fire press then starts a grab struggle instead of a kick for most enemy types.
   */
  private boolean enemyFacingAway;
  private int adjacentEnemy;
  /**
   * Selected weapon: 0 fires arrows (anim 16), 1 uses swordRange and swordDamage, 2 uses axeRange
   * and axeDamage. storeEquipment keeps it in bits 6-7 of the packed equipment byte.
   */
  private static int weaponSlot;
  /**
   * Arrow flight length in tiles; shootArrow turns it into a tick count with arrowRange * tileSize
   * / arrowSpeed.
   */
  public static int arrowRange;
  /**
   * Pixels the arrow moves per tick; its sign is taken from the player's facing.
   */
  public static int arrowSpeed;
  /**
   * Damage per arrow hit, indexed by bowLevel and read as unsigned.
   */
  public static byte[] arrowDamage = new byte[3];
  /**
   * Health removed from the adjacent enemy when a kick (anim 17) ends in combat mode.
   */
  public static int kickDamage;
  /**
   * Sword damage indexed by strengthLevel, read unsigned by strikeWithWeapon.
   */
  public static byte[] swordDamage = new byte[3];
  /**
   * Number of tiles ahead of the player that a sword strike can reach.
   */
  public static int swordRange;
  /**
   * Axe damage indexed by strengthLevel, read unsigned.
   */
  public static byte[] axeDamage = new byte[3];
  public static int axeRange;
  /**
   * Tables indexed by enemy type (0-5). sightRange is the tile reach used with rangeKind 0 and
   * alertRange the reach used with rangeKind 1. alertDelay is the tick count spent in state 1, and
   * attackDelay and recoverDelay set the attack timing.
   */
  public static byte[] sightRange = new byte[6];
  public static byte[] alertRange = new byte[6];
  public static byte[] alertDelay = new byte[6];
  public static byte[] attackDelay = new byte[6];
  public static byte[] recoverDelay = new byte[6];
  /**
   * Three bytes per enemy type, starting at 3 * type: the struggle maximum, the gain per fire
   * press, and the milliseconds it takes to lose one point.
   */
  public static byte[] struggleParams = new byte[12];
  /**
   * Percentage of struggleMax above which the meter decays at the slower rate.
   */
  public static int struggleThresholdPercent;
  /**
   * Percentage applied to the per-type decay time to get that slower decay period.
   */
  public static int struggleSlowPercent;
  /**
   * While set, enemy hits add to blockedHits instead of removing health, and health does not
   * regenerate. A down press sets it; other presses clear it.
   */
  private boolean blocking;
  /**
   * The arrow is a 15-pixel horizontal segment from arrowLeft to arrowRight at pixel height
   * arrowY. It travels on tile row arrowRow and moves by arrowVelocity for arrowTicks more ticks.
   */
  public int arrowLeft;
  public int arrowRight;
  public int arrowRow;
  public int arrowY;
  public int arrowVelocity;
  public int arrowTicks;
  /**
   * These two flags feed bonus bits 4 and 8 of the level record in finishLevel. The saved copies
   * are taken at a checkpoint so that a respawn restores them.
   */
  private boolean weaponStrikeUsed;
  private boolean otherAttackUsed;
  private boolean savedWeaponStrikeUsed;
  private boolean savedOtherAttackUsed;
  /**
   * Four boxes of four ints each: x offset ahead of the player, height above the feet, width,
   * height. Boxes 0-2 match the three aim levels and box 3 is used while throwing.
   */
  public static int[] aimBoxes = new int[16];
  /**
   * Raw health points (1/256 of a unit) added on each gameplay tick when the player is neither
   * blocking nor in combat.
   */
  public static int regenRate;
  private Sprite itemMenu;
  private Sprite struggleIcon;
  private Sprite cursor;
  /**
   * Two marker sprites, using animations 0 and 1; drawMarker places one of them a given height
   * above a sprite.
   */
  private Sprite[] markers = new Sprite[2];
  /**
   * Sprite marked by script opcode 85, along with the marker index and pixel height to use; opcode
   * 86 clears it.
   */
  private Sprite markedSprite;
  private int markerIndex;
  private int markerHeight;
  /**
   * 0 means no struggle. 1 means the winning animation of a player-started grab is playing. 2 is a
   * grab started by the player and 3 is a grab started by an enemy.
   */
  private int struggleMode;
  /**
   * Sprite drawn in place of the player during a struggle; startStruggle points it at one of the
   * three preloaded variants according to enemy type.
   */
  private Sprite struggleSprite;
  private Sprite struggleSpriteHeavy;
  private Sprite struggleSpriteLight;
  private Sprite struggleSpriteDefault;
  /**
   * Current struggle meter. Fire presses add struggleBoost, and time removes points; reaching
   * struggleMax wins and reaching 0 loses.
   */
  private int struggleValue;
  private int struggleMax;
  private int struggleThreshold;
  private int struggleBoost;
  private int struggleDecayTime;
  private int struggleSlowDecayTime;
  private Sprite struggleEnemy;
  /**
   * Milliseconds gathered toward the next decay step; the remainder carries over between ticks.
   */
  private int struggleTime;
  /**
   * Timestamp taken by pause(); resume() removes the paused seconds from the level clock.
   */
  private long pauseTime;
  /**
   * Object sequences loaded with the level. activeSequence is the one being updated and drawn, and
   * a waiting script resumes once its activeCount drops to waitStep.
   */
  public SpriteList[] sequences;
  public SpriteList activeSequence;
  public int waitStep;
  /**
   * Six ints per zone: first tile x and y, end tile x and y (exclusive, built at load time from
   * width and height), and the tile that the camera should centre on.
   */
  private int[][] cameraZones;
  /**
   * Index of the camera zone the player is in, or -1, which makes tick search the zones again.
   */
  private int cameraZone = -1;
  /**
   * Graphics shared by every draw helper; the host sets it before draw is called.
   */
  public static Graphics graphics;
  private GameCanvas app;
  private boolean paused;
  private boolean inputLocked;
  public static int frameCount;
  /**
   * Screen rows above the play view; each drawing pass translates by it, and viewHeight excludes
   * it.
   */
  public static int hudTop;
  public static int viewWidth;
  public static int viewHeight;
  public static int centerX;
  public static int centerY;
  /**
   * Vertical gap between the player's feet and the camera centre when following; load sets it to
   * centerY - 2 * tileSize + 2.
   */
  public static int cameraLead;
  public static GameScreen instance;
  private long lastFrameTime;
  private int frameDelta;
  /**
   * Bit set of keys currently down, using mapKey's bits: 1 right, 2 left, 4 up, 8 down, 16 and 32
   * the digit keys 1 and 3, 128 fire, 256 soft key, 512 the zero key, and 64 confirm in messages.
   */
  public int keysHeld;
  /**
   * Presses gathered since the last tick. A tap that is both pressed and released between two
   * ticks still reaches the tick, and tick then resets it to keysHeld.
   */
  public int keysLatched;
  /**
   * Bit of the most recent press after mapping; keyPressed clears it when the press has been used
   * up or refused.
   */
  private int lastKey;
  public boolean started;
  private boolean finished = false;
  /**
   * Indexed by keypad digit. mapKey returns no bit for a disabled digit, and entry 5 also hides
   * the weapon icon and blocks the item menu.
   */
  private boolean[] disabledKeys = new boolean[9];
  public static Random random = new Random();
  /**
   * Each script holds five header shorts and then its program. [0] is the program counter (0 =
   * stopped, commands start at 7), [1] is the delay before the next command, [2] is the loop
   * count, [3] and [4] are the start arguments, [5] is the loop limit and [6] is the value
   * startScript returns.
   */
  public static short[][] scripts;
  /**
   * When set, a shown message keeps scripts stepping and is removed as soon as the next script
   * command runs.
   */
  private boolean messageAutoClose = false;
  /**
   * Makes stepScript zero every delay, so commands run back to back without waiting ticks.
   */
  public boolean fastForward;
  /**
   * Index of the script held until something releases it: the awaited key, the end of an
   * auto-move, a forced animation, a sequence count or the wipe. stepScript skips it, and -1 means
   * none.
   */
  public int blockingScript = -1;
  /**
   * Script started when play begins, read from option 0 of the level file; -1 means none.
   */
  private static int levelStartScript = -1;
  /**
   * Starting either script plays sound 3 or 4, and when either one finishes, finishLevel(-1) is
   * called.
   */
  private static int endScriptA = -1;
  private static int endScriptB = -1;
  /**
   * Background image resource number and palette, taken from the first layer's mapFormat and from
   * the level file.
   */
  private static int backgroundId = -1;
  private static int backgroundPalette = -1;
  /**
   * Camera step in pixels per tick when following the player; script opcodes 0 and 1 can override
   * cameraSpeed, and a value of 0 or less becomes Integer.MAX_VALUE so the camera jumps straight
   * to its target.
   */
  private static int defaultCameraSpeed = 5;
  private static int cameraSpeed;
  /**
   * When true the camera target follows the player or the current zone; opcode 0 clears it to fix
   * the target at a point set by the script.
   */
  private boolean cameraFollow;
  private int cameraTargetX;
  private int cameraTargetY;
  private int cameraX;
  private int cameraY;
  /**
   * Limits on the camera centre, set in load so the view stays inside the main layer.
   */
  private int cameraMinX;
  private int cameraMinY;
  private int cameraMaxX;
  private int cameraMaxY;
  private int layerCount;
  /**
   * layers[0..mainLayer] are painted behind the sprites and the rest in front; tileMap is
   * layers[mainLayer] and is used for collision.
   */
  private TileMap[] layers;
  /**
   * propTouched records the frame at which objectAt last handed each prop to a script, so
   * restoreCheckpoint can reset the props changed after the checkpoint.
   */
  private Sprite[] props;
  private int[] propTouched;
  public Sprite[] scenery;
  private Sprite[] pickups;
  private Sprite[] attachments;
  private Sprite[] enemies;
  /**
   * Arrays parallel to enemies, one entry per enemy, that hold each enemy's idle script and its
   * state-machine timers.
   */
  private byte[][] enemyScripts;
  private int[] enemyWaitTimers;
  /**
   * Enemy state: 0 idle script, 1 alerted countdown, 2 approaching, 3 waiting, 4 fighting, 5
   * walking back home, 6 dying.
   */
  private int[] enemyStates;
  private int[] enemyCounters;
  private int[] enemyAlertTimers;
  private int[] enemyAttackTimers;
  private boolean[] enemyAlerted;
  private boolean[] enemyHitByArrow;
  /**
   * Main collision layer, shared with SpriteList through SpriteList.collider.
   */
  public TileMap tileMap;
  /**
   * From setting 8: when set, target search covers aim boxes 0-2 and chooses aimLevel itself, and
   * the up and down keys no longer change the aim level.
   */
  private boolean aimAllLevels;
  /**
   * Selects the second animation set (numbers 53-62 and animOffset 53); it is on for the first
   * entry of GameCanvas.levels and script opcode 89 can change it.
   */
  private boolean altMoveSet;
  private int mainLayer;
  public static int itemCategory;
  /**
   * Set by script opcode 75; tick releases the script once the active sequence's activeCount falls
   * to waitStep.
   */
  private boolean waitingForSequence;
  /**
   * Tile targets for a scripted walk; 0 on an axis means that axis is ignored.
   */
  private int walkTargetX;
  private int walkTargetY;
  /**
   * -1 when no scripted movement is running. Mode 2 presses up once, mode 8 presses down once, and
   * modes 4 and 6 (from opcode 76) change how the facing check ends a walk.
   */
  private int autoMoveMode;
  /**
   * Facing the scripted move must reach (1 or 3); 0 means no facing check.
   */
  private int autoMoveFacing;
  /**
   * Animation a script forces on the next movement decision, or -1 for none; playing it releases
   * the blocking script.
   */
  private int forcedAnim;
  /**
   * Pixel limits on player x set by opcode 45, or -1; cameraBounded also keeps the camera centre
   * half a view inside them.
   */
  private int boundLeft;
  private int boundRight;
  private boolean cameraBounded;
  /**
   * Mapped key bit a script waits for, or -1.
   */
  private int awaitedKey = -1;
  /**
   * Height of the black bars at the top and bottom of the view; it moves 2 pixels per tick toward
   * letterboxTarget.
   */
  private int letterbox;
  private int letterboxTarget;
  /**
   * -1 when no wipe is running. Otherwise it grows by 15 per tick up to twice viewHeight; draw
   * closes the view over the first half and opens it over the second, and at the end
   * pendingSequence becomes active.
   */
  private int fadeProgress = -1;
  private int pendingSequence;
  /**
   * Set by script opcode 5 to freeze gameplay updates while scripts and camera keep running.
   */
  private boolean scriptPause;
  private int idleCountdown;
  /**
   * Script started once when player health falls below lowHealthThreshold; it is then cleared to
   * -1.
   */
  private int lowHealthScript = -1;
  private int lowHealthThreshold;
  /**
   * The player sprite; its health is kept in 1/256 units.
   */
  public static Sprite player;
  /**
   * Resource number of the level file (/c/l<levelId>).
   */
  public static int levelId;
  /**
   * Index of the current level in GameCanvas.levels, and the index of its 9-byte record in
   * levelStats.
   */
  public static int stage;
  /**
   * Number of levels unlocked; finishLevel raises it and it is saved with the progress.
   */
  public static int unlockedLevels;
  /**
   * Item levels, 0 to 2; -1 means the item is not owned. In a packed equipment byte, -1 is kept as
   * 3.
   */
  public static int strengthLevel;
  public static int bowLevel;
  public static int axeLevel;
  public static boolean hideForeground;
  public static boolean debugMode;
  public static boolean invincible;
  public static boolean hideUnbufferedLayers;
  /**
   * shakeOffsets holds (dx, dy) pairs. Opcode 18 sets shakeIndex to the pair count, and draw uses
   * one pair per frame, starting from the last.
   */
  private int shakeIndex;
  public static byte[] shakeOffsets;
  /**
   * Negated top-left of the view in world pixels, before shake is applied; drawBar and drawMarker
   * add it to world coordinates.
   */
  public static int drawOffsetX;
  public static int drawOffsetY;
  /**
   * Ticks after leaving combat before the bow can fire in movement mode; it is set to 20 when
   * combat ends.
   */
  private int rangedCooldown;
  /**
   * Value of inCombat on the previous tick; it lets a blocking player who was already fighting
   * still be seen, and it detects the end of combat.
   */
  private boolean wasInCombat;
  /**
   * Boss phases: 0 waiting to see the player, 1 approaching, 2 one tick of change, 3 attacking
   * while near the view, 4 after the close-range hit. bossStep counts approach steps.
   */
  private int bossPhase;
  private int bossStep;
  /**
   * Guard sprite last updated, guardCounter counts its idle cycles, and guardStriking is true
   * between its hit frames and the end of its animation, when a kick can counter it.
   */
  private Sprite guard;
  private int guardCounter;
  private boolean guardStriking;
  /**
   * Aim rectangle in world pixels, filled by setAimBox from aimBoxes.
   */
  private int aimX;
  private int aimY;
  private int aimWidth;
  private int aimHeight;
  /**
   * Ticks in which left and right presses are ignored after turning while aiming.
   */
  public int turnDelay;
  /**
   * Ticks before the next throw; throwCooldownTime is the value set when a throw ends.
   */
  public int throwCooldown;
  public static int throwCooldownTime;
  /**
   * Ticks before the next aiming jump; jumpStartTile is the tile the jump began on.
   */
  public int jumpCooldown;
  public static int jumpCooldownTime;
  private int jumpStartTile;
  /**
   * Decoded from keysLatched at the start of each gameplay tick. forwardPressed and backPressed
   * are relative to the player's facing, and auto-move may set the direction flags itself.
   */
  private boolean upPressed;
  private boolean downPressed;
  private boolean leftPressed;
  private boolean rightPressed;
  private boolean forwardPressed;
  private boolean backPressed;
  private boolean softPressed;
  private boolean zeroPressed;
  public boolean firePressed;
  /**
   * Hits taken while blocking; the block breaks once this goes past 2 (or past 10 in a boss
   * fight).
   */
  private int blockedHits;
  /**
   * falling moves the player down one tile per tick until ground; droppingDown does the same for a
   * deliberate drop that can catch a ledge. fallDistance counts the tiles, and 6 or more is fatal.
   */
  private boolean falling;
  private boolean droppingDown;
  private int fallDistance;
  /**
   * Set when a turn animation starts before a jump across a gap or a jump up; the jump starts when
   * the turn finishes.
   */
  private boolean pendingJumpGap;
  private boolean pendingJumpUp;
  /**
   * Set when up starts a walk; while it stays set, holding up keeps walking in the facing
   * direction.
   */
  private boolean autoWalk;
  /**
   * Tile interval computed by computeSight; playerAbove is set by canSeePlayer when the player
   * hangs two rows above the enemy.
   */
  private int sightMin;
  private int sightMax;
  private boolean playerAbove;
  /**
   * When false, no target is picked and no throw starts; opcode 87 sets it.
   */
  private boolean aimEnabled;
  /**
   * Tile where a grabbed enemy stood; endStruggle puts the enemy back there.
   */
  private int grabTileX;
  /**
   * Cursor position in world pixels; cursorLocked is true while it is locked on a target, which
   * switches the cursor to animation 0.
   */
  private int cursorX;
  private int cursorY;
  private boolean cursorLocked;
  /**
   * Nearest sequence item inside the aim box; tick calls applyDamage(target, 1) on it on each tick
   * while aiming.
   */
  public Sprite target;
  /**
   * Message box layout, measured once in reset from the font and images 4 and 5.
   */
  private static int lineHeight;
  private static int messageHeight;
  private static int portraitWidth;
  private static int portraitHeight;
  private static int arrowHeight;
  private static int portrait;
  /**
   * First line shown of the wrapped message (it moves in steps of 4). messageLines is null when no
   * message is open, and messageTextHeight is -1 when it needs to be measured again.
   */
  private int messageLine;
  private String[] messageLines;
  private int messageTextHeight = -1;
  /**
   * Draws left for the pickup flash icon; a collectible sets it to 25.
   */
  private int pickupFlash = -1;
  /**
   * Height of the message panel drawn so far; text appears once it reaches messageHeight.
   */
  private int messageReveal;
  /**
   * Player start point, frame number, attack flags and tile entries saved by saveCheckpoint.
   */
  private int checkpointX;
  private int checkpointY;
  private int checkpointFrame;
  private int[] savedTileState;
  /**
   * aimMode switches tick to updateAiming. aimAllowed lets the player walk, throw and jump while
   * aiming, and aimLevel (0-2) chooses the aim box and animation set.
   */
  public boolean aimMode;
  public boolean aimAllowed;
  public int aimLevel;
  /**
   * Prop and scenery scripts; a sprite with scriptId n runs propScripts[n - 1].
   */
  public byte[][] propScripts;
  /**
   * 0 means no fade, 1 fades in (fadeLevel goes down to 0) and 2 fades out (fadeLevel goes up to
   * 15).
   */
  public static int fadeMode;
  public static int fadeLevel;
  /**
   * One packed equipment byte per stage, written by storeEquipment and read back at stage start.
   */
  public static byte[] stageEquipment;
  
  /**
   * Moves the camera straight to the player instead of easing it there, clamps it to the limits,
   * and clears the zone so the next tick searches the zones again. load calls it after the limits
   * are set.
   */
  private void snapCamera()
  {
    this.cameraX = (this.cameraTargetX = player.posX);
    this.cameraY = (this.cameraTargetY = player.posY - cameraLead);
    if (this.cameraX < this.cameraMinX) {
      this.cameraX = this.cameraMinX;
    } else if (this.cameraX > this.cameraMaxX) {
      this.cameraX = this.cameraMaxX;
    }
    if (this.cameraY < this.cameraMinY) {
      this.cameraY = this.cameraMinY;
    } else if (this.cameraY > this.cameraMaxY) {
      this.cameraY = this.cameraMaxY;
    }
    this.cameraZone = -1;
    this.cameraFollow = true;
  }
  
  /**
   * On the first stage the sword is selected; later stages keep the slot that loadEquipment
   * unpacked.
   */
  public GameScreen(GameCanvas canvas)
  {
    this.app = canvas;
    if (stage == 0) {
      weaponSlot = 1;
    }
  }
  
  /**
   * Stops every script, pauses, and resets enemies and transient movement, block and boss state.
   * The enemy arrays must already exist, so this runs after load has read the level.
   */
  public final void reset()
  {
    for (int i = 0; i < scripts.length; i++)
    {
      short[] script;
      (script = scripts[i])[0] = 0;
      script[1] = 0;
      script[2] = 0;
    }
    this.paused = true;
    this.lastFrameTime = System.currentTimeMillis();
    // arrowHeight is still 0 before the first reset, so the layout is measured once. For example,
    // lineHeight 12 and arrowHeight 8 give messageHeight 12 * 4 + 8 + 6 + 2 = 64.
    if (arrowHeight == 0)
    {
      arrowHeight = GMIDlet.getImageHeight(4) / 5;
      lineHeight = TextRenderer.fontHeight(1);
      messageHeight = (lineHeight + 0) * 4 + arrowHeight + 6 + 2;
      portraitWidth = GMIDlet.getImageWidth(5) / 6;
      portraitHeight = GMIDlet.getImageHeight(5);
    }
    this.cameraFollow = true;
    this.blocking = false;
    this.markedSprite = null;
    for (int i = 0; i < this.enemies.length; i++) {
      resetEnemy(i);
    }
    for (int i = 0; i < scripts.length; i++) {
      scripts[i][0] = 0;
    }
    this.forcedAnim = -1;
    this.autoMoveMode = -1;
    this.boundRight = -1;
    this.boundLeft = -1;
    this.cameraBounded = false;
    this.scriptPause = false;
    this.droppingDown = false;
    this.falling = false;
    this.bossPhase = 0;
  }
  
  /**
   * Records the result of the level in GameCanvas stats and equipment, sets pendingLevel, and sets
   * finished so tick returns true. nextLevel -1 ends the run of stages: the counters are cleared,
   * the next stage is unlocked and progress is saved.
   */
  public final void finishLevel(int nextLevel)
  {
    // The packed equipment for the next stage is written when that stage is reached for the first
    // time, or when the current item levels (bits 0-5) compare higher than the ones stored.
    if (stage < GameCanvas.levels.length - 1) {
      if (stage >= unlockedLevels) {
        storeEquipment(stage + 1);
      } else if ((byte)(bowLevel & 0x3 | (strengthLevel & 0x3) << 2 | (axeLevel & 0x3) << 4) > (stageEquipment[stage + 1] & 0x3F)) {
        storeEquipment(stage + 1);
      }
    }
    // Each stage owns 9 bytes: [0..1] time in seconds (high byte first), [2] enemy count, [3]
    // kills, [4] kills outside a fight, [5] deaths, [6] secrets total, [7] secrets found, [8]
    // bonus flags.
    int recordStart = stage * 9;
    int improved = 0;
    // New stats are recorded only when the stored enemy count is not above the current one;
    // otherwise the stored record is copied into the buffer unchanged.
    if (GameCanvas.levelStats[recordStart + 2] <= this.enemies.length)
    {
      // levelClock held the start time in milliseconds (with pauses removed by resume) and now
      // becomes the elapsed seconds.
      GameCanvas.levelClock = (System.currentTimeMillis() - GameCanvas.levelClock) / 1000L;
      // the first two stats bytes hold the level time
      for (int shift = 1; shift > -1; shift--) {
        // Two bytes, high first: 300 seconds gives buffer[0] = 1 and buffer[1] = 44.
        GameCanvas.statsBuffer[1 - shift] = (byte)(GameCanvas.levelClock >> shift * 8 & 0xFF);
      }
      GameCanvas.statsBuffer[2] = (byte)this.enemies.length;
      byte kills = 0;
      byte nonCombatKills = 0;
      for (int i = 0; i < this.enemies.length; i++)
      {
        if (this.enemies[i].health <= 0) {
          kills++;
        }
        // Health -9999 marks enemies that died outside state 4 or lost a player grab, so they are
        // counted as kills made without a fight.
        if (this.enemies[i].health == -9999) {
          nonCombatKills++;
        }
      }
      GameCanvas.statsBuffer[3] = kills;
      GameCanvas.statsBuffer[4] = nonCombatKills;
      byte secretsFound = 0;
      byte secretsTotal = 0;
      for (int i = 0; i < this.pickups.length; i++) {
        if (this.pickups[i].spriteIndex == GameCanvas.collectibleTemplate)
        {
          if (!this.pickups[i].active) {
            secretsFound++;
          }
          secretsTotal++;
        }
      }
      // levelCounters add up the secret counts over the stages played in a row; [0] keeps the next
      // level.
      GameCanvas.levelCounters[0] = ((byte)nextLevel);
      GameCanvas.levelCounters[1] += secretsFound;
      GameCanvas.levelCounters[2] += secretsTotal;
      byte foundSoFar = GameCanvas.levelCounters[1];
      byte totalSoFar = GameCanvas.levelCounters[2];
      GameCanvas.statsBuffer[6] = totalSoFar;
      GameCanvas.statsBuffer[7] = foundSoFar;
      GameCanvas.statsBuffer[8] = 0;
      // Flag 2: no deaths on a level that had more than one enemy.
      if (GameCanvas.statsBuffer[2] > 1) {
        GameCanvas.statsBuffer[8] |= (GameCanvas.statsBuffer[5] == 0 ? 2 : 0);
      }
      if ((stage > 0) && (GameCanvas.statsBuffer[2] > 3))
      {
        // Flag 1: at most half the enemies killed. Flag 4: kicks, arrows or grabs but no weapon
        // strike. Flag 8: weapon strikes only. Flag 32 is added when the byte equals 31.
        GameCanvas.statsBuffer[8] |= (GameCanvas.statsBuffer[3] <= GameCanvas.statsBuffer[2] / 2 ? 1 : 0);
        GameCanvas.statsBuffer[8] |= ((this.otherAttackUsed) && (!this.weaponStrikeUsed) ? 4 : 0);
        GameCanvas.statsBuffer[8] |= ((this.weaponStrikeUsed) && (!this.otherAttackUsed) ? 8 : 0);
        GameCanvas.statsBuffer[8] |= (GameCanvas.statsBuffer[8] == 31 ? 32 : 0);
      }
      int storedTime = 0;
      // Rebuilds the stored best time from its two bytes, as written above.
      for (int shift = 1; shift > -1; shift--) {
        storedTime += ((GameCanvas.levelStats[recordStart + (1 - shift)] & 0xFF) << shift * 8);
      }
      // A record already exists for the same enemy count, so the best values are kept: shorter
      // time, more kills, more kills outside a fight, fewer deaths, more secrets, with flags ORed
      // in. Any gain sets improved, which forces a save.
      if ((storedTime != 0) && (GameCanvas.levelStats[recordStart + 2] >= this.enemies.length))
      {
        if (storedTime > GameCanvas.levelClock)
        {
          for (int i = 0; i < 2; i++) {
            GameCanvas.levelStats[recordStart + i] = GameCanvas.statsBuffer[i];
          }
          improved = 1;
        }
        if (GameCanvas.levelStats[recordStart + 3] < GameCanvas.statsBuffer[3])
        {
          GameCanvas.levelStats[recordStart + 3] = GameCanvas.statsBuffer[3];
          improved = 1;
        }
        if (GameCanvas.levelStats[recordStart + 4] < GameCanvas.statsBuffer[4])
        {
          GameCanvas.levelStats[recordStart + 4] = GameCanvas.statsBuffer[4];
          improved = 1;
        }
        if (GameCanvas.levelStats[recordStart + 5] > GameCanvas.statsBuffer[5])
        {
          GameCanvas.levelStats[recordStart + 5] = GameCanvas.statsBuffer[5];
          improved = 1;
        }
        if (GameCanvas.levelStats[recordStart + 7] < GameCanvas.statsBuffer[7])
        {
          GameCanvas.levelStats[recordStart + 7] = GameCanvas.statsBuffer[7];
          improved = 1;
        }
        if (GameCanvas.levelStats[recordStart + 8] != GameCanvas.statsBuffer[8])
        {
          GameCanvas.levelStats[recordStart + 8] |= GameCanvas.statsBuffer[8];
          improved = 1;
        }
      }
      else
      {
        // This is the first record, or the enemy count differs, so the whole record is replaced.
        for (int i = 0; i < 9; i++) {
          GameCanvas.levelStats[recordStart + i] = GameCanvas.statsBuffer[i];
        }
      }
      // Once every level is unlocked, flag 16 is added when the found counts in all records add up
      // to the total counts.
      if (unlockedLevels >= GameCanvas.levels.length - 1)
      {
        int foundTotal = 0;
        int secretTotal = 0;
        if ((GameCanvas.levelStats[recordStart + 8] & 0x10) == 0)
        {
          for (int i = 0; i < GameCanvas.levels.length; i++)
          {
            foundTotal += GameCanvas.levelStats[i * 9 + 7];
            secretTotal += GameCanvas.levelStats[i * 9 + 6];
          }
          if (secretTotal == foundTotal) {
            GameCanvas.levelStats[recordStart + 8] |= 0x10;
          }
        }
      }
      GameCanvas.lastStatsIndex = -11;
      GameCanvas.updateStats(GameCanvas.statsBuffer, (byte)0, (byte)stage);
    }
    else
    {
      for (int i = 0; i < 9; i++) {
        GameCanvas.statsBuffer[i] = GameCanvas.levelStats[recordStart + i];
      }
      byte secretsFound = 0;
      byte secretsTotal = 0;
      for (int i = 0; i < this.pickups.length; i++) {
        if (this.pickups[i].spriteIndex == GameCanvas.collectibleTemplate)
        {
          if (!this.pickups[i].active) {
            secretsFound++;
          }
          secretsTotal++;
        }
      }
      GameCanvas.levelCounters[0] = ((byte)nextLevel);
      GameCanvas.levelCounters[1] += secretsFound;
      GameCanvas.levelCounters[2] += secretsTotal;
    }
    // Picked up by GameCanvas after tick reports that the level has finished.
    GameCanvas.pendingLevel = nextLevel;
    if (nextLevel == -1)
    {
      for (int i = 0; i < GameCanvas.levelCounters.length; i++) {
        GameCanvas.levelCounters[i] = 0;
      }
      if (unlockedLevels <= stage)
      {
        unlockedLevels = stage + 1;
        // The demo build caps unlocked levels at 2.
        if ((GameCanvas.isDemo) && (unlockedLevels > 2)) {
          unlockedLevels = 2;
        }
        this.app.saveData();
      }
      else if (improved != 0)
      {
        this.app.saveData();
      }
    }
    this.finished = true;
  }
  
  /**
   * Restarts frame timing from now, so the first tick does not see the pause as one long frame
   * delta, and starts a fade in.
   */
  public final void resume()
  {
    this.lastFrameTime = System.currentTimeMillis();
    this.keysLatched = 0;
    this.keysHeld = 0;
    this.paused = false;
    setFade(1);
    // Removes the seconds spent paused from the level clock, so finishLevel's time does not
    // include them.
    if (this.pauseTime > 0L)
    {
      GameCanvas.levelClock -= (System.currentTimeMillis() - this.pauseTime) / 1000L;
      this.pauseTime = 0L;
    }
  }
  
  /**
   * Drops held keys, so no key stays stuck down after resuming, and starts a fade out.
   */
  public final void pause()
  {
    this.keysLatched = 0;
    this.keysHeld = 0;
    this.paused = true;
    setFade(2);
    this.pauseTime = System.currentTimeMillis();
  }
  
  /**
   * Handles a device key press. It can open the item menu, release a script waiting for this key,
   * change the weapon while the menu is open, add to the struggle meter or change the aim level,
   * and then adds the key bit to keysHeld and keysLatched unless the game is paused or input is
   * locked.
   */
  public final void keyPressed(int keyCode)
  {
    // Key code -7 opens the weapon menu, but only when there is no message, no aiming, no
    // letterbox, and digit 5 is not disabled.
    if ((keyCode == -7) && (this.messageLines == null) && (!this.aimMode) && (!this.disabledKeys[5]) && (this.letterbox == 0))
    {
      this.itemMenu.active = true;
      return;
    }
    this.lastKey = mapKey(keyCode);
    // When the press matches the awaited key, the waiting script is released. A fire press used
    // this way is consumed, so it does not also trigger an attack.
    if (this.awaitedKey == this.lastKey)
    {
      if (this.lastKey == 128) {
        this.lastKey = 0;
      }
      this.blockingScript = -1;
      this.awaitedKey = -1;
    }
    // In the menu, right picks the axe, left the sword and down the bow; an item that is not owned
    // (level -1) cannot be picked. Fire or the soft key closes the menu and its press is consumed.
    if (this.itemMenu.active) {
      switch (this.lastKey)
      {
      case 1: 
        if (axeLevel >= 0) {
          weaponSlot = 2;
        }
        break;
      case 2: 
        weaponSlot = 1;
        break;
      case 8: 
        if (bowLevel >= 0) {
          weaponSlot = 0;
        }
        break;
      case 128: 
      case 256: 
        this.itemMenu.active = false;
        this.lastKey = 0;
        this.keysLatched = 0;
        break;
      }
    }
    // Key bits are recorded only when the game is not paused and input is not locked by a script,
    // but a shown message still takes keys so it can be paged.
    if ((!this.paused) && ((!this.inputLocked) || (this.messageLines != null)))
    {
      // During a grab struggle (mode 2 or 3) each fire press adds struggleBoost to the meter.
      if ((this.lastKey == 128) && ((this.struggleMode == 3) || (this.struggleMode == 2))) {
        this.struggleValue += this.struggleBoost;
      }
      // In manual aiming, up raises the aim level and down lowers it, within 0-2.
      if ((this.aimMode) && (!this.aimAllLevels) && (this.autoMoveMode == -1)) {
        switch (this.lastKey)
        {
        case 4: 
          if (this.aimLevel < 2) {
            this.aimLevel += 1;
          }
          break;
        case 8: 
          if (this.aimLevel > 0) {
            this.aimLevel -= 1;
          }
          break;
        }
      }
      this.keysHeld |= this.lastKey;
      this.keysLatched |= this.lastKey;
      return;
    }
    this.lastKey = 0;
  }
  
  /**
   * Clears the held bit only. keysLatched keeps the bit until the next tick, so a short tap is
   * still seen.
   */
  public final void keyReleased(int keyCode)
  {
    if ((!this.paused) && (!this.inputLocked))
    {
      this.keysHeld &= (mapKey(keyCode) ^ 0xFFFFFFFF);
    }
  }
  
  /**
   * Paints one frame. It works out the view origin from the camera centre and draws the back
   * layers, scenery, player, bars, sequence, arrow, enemies, pickups, front layers, props and
   * attachments; after those come the HUD, letterbox, wipe, message box and fade, in that order,
   * so each one covers the ones drawn before it.
   */
  public final void draw()
  {
    int viewLeft = this.cameraX - (viewWidth >> 1);
    int viewTop = this.cameraY - (viewHeight >> 1);
    // The offsets are taken before shake is added, so health bars and markers drawn through
    // drawOffsetX stay still while the map shakes.
    drawOffsetX = -viewLeft;
    drawOffsetY = -viewTop;
    // Resets any translation left from the last frame and moves the origin down by hudTop, so y =
    // 0 is the top of the play view.
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY() + hudTop);
    if (this.shakeIndex > 0)
    {
      this.shakeIndex -= 1;
      // Uses one (dx, dy) pair per frame, from the last pair back to the first.
      viewLeft += shakeOffsets[(this.shakeIndex + this.shakeIndex)];
      viewTop += shakeOffsets[(this.shakeIndex + this.shakeIndex + 1)];
    }
    // During a struggle the world is not drawn; the view is filled black and only the struggle
    // sprite and its meter show.
    if (this.struggleMode != 0)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, viewWidth, viewHeight);
    }
    else
    {
      for (int i = 0; i <= this.mainLayer; i++)
      {
        // Parallax is in tenths: with parallaxX 5 and viewLeft 200 the layer is drawn from x 100
        // minus its offset, so it scrolls at half speed.
        int layerX = viewLeft * this.layers[i].parallaxX / 10 - this.layers[i].offsetX;
        int layerY = viewTop * this.layers[i].parallaxY / 10 - this.layers[i].offsetY;
        this.layers[i].paint(layerX, layerY);
      }
    }
    graphics.setClip(0, 0, viewWidth, viewHeight);
    if ((this.struggleMode == 0) && (!hideForeground)) {
      Sprite.drawAll(this.scenery, -viewLeft, -viewTop, 2);
    }
    Sprite shown = this.struggleSprite != null ? this.struggleSprite : player;
    shown.draw(-viewLeft, -viewTop);
    if (this.struggleSprite != null)
    {
      // The struggle meter sits 58 pixels above the sprite's feet, with the icon 5 pixels above
      // it.
      drawBar(this.struggleSprite.posX, this.struggleSprite.posY - 58, this.struggleValue, this.struggleMax, 0);
      this.struggleIcon.posX = this.struggleSprite.posX;
      this.struggleIcon.posY = (this.struggleSprite.posY - 63);
      this.struggleIcon.update();
      this.struggleIcon.draw(-viewLeft, -viewTop);
    }
    if ((this.aimMode) && (this.throwCooldown > 0)) {
      drawBar(player.posX, player.posY - 57, this.throwCooldown, throwCooldownTime, 0);
    }
    if (this.activeSequence != null) {
      this.activeSequence.drawAll(graphics, viewLeft, viewTop);
    }
    if (this.struggleMode == 0)
    {
      if (this.arrowTicks > 0)
      {
        int leftX = this.arrowLeft - viewLeft;
        int lineY = this.arrowY - viewTop;
        int rightX = this.arrowRight - viewLeft;
        graphics.setColor(8421504);
        graphics.drawLine(leftX, lineY, rightX, lineY);
        graphics.setColor(0);
        graphics.drawLine(leftX, lineY + 1, rightX, lineY + 1);
        graphics.setColor(15790320);
        if (this.arrowVelocity > 0)
        {
          graphics.drawLine(rightX - 4, lineY, rightX - 2, lineY);
          graphics.drawLine(rightX - 2, lineY + 1, rightX, lineY + 1);
        }
        else
        {
          graphics.drawLine(leftX + 2, lineY, leftX + 4, lineY);
          graphics.drawLine(leftX, lineY + 1, leftX + 2, lineY + 1);
        }
      }
      Sprite.drawAll(this.enemies, -viewLeft, -viewTop, 0);
      for (int i = 0; i < this.enemies.length; i++)
      {
        Sprite enemySprite;
        // Health bars are skipped for the guard (type 6), inactive enemies and dying enemies.
        // Types 0-2 have their bar 59 pixels up and the others 39.
        if (((enemySprite = this.enemies[i]).type != 6) && (enemySprite.active) && (this.enemyStates[i] != 6))
        {
          int barOffset = enemySprite.type <= 2 ? 59 : 39;
          drawBar(enemySprite.posX, enemySprite.posY - barOffset, enemySprite.health, enemySprite.maxHealth, 1);
          // While alerted (state 1) a second bar above the health bar shows the alert countdown
          // against that type's alertDelay.
          if (this.enemyStates[i] == 1) {
            drawBar(enemySprite.posX, enemySprite.posY - barOffset - 4, this.enemyAlertTimers[i], alertDelay[enemySprite.type], 0);
          }
        }
      }
      for (int i = 0; i < this.enemies.length; i++)
      {
        int state = this.enemyStates[i];
        Sprite enemySprite;
        // Marker 0 is drawn over enemies in states 1-3 and marker 1 over enemies in state 4; the
        // height depends on the type group as above.
        if (((enemySprite = this.enemies[i]).active) && ((state == 1) || (state == 4) || (state == 3) || (state == 2))) {
          drawMarker(enemySprite, (state != 1) && (state != 3) && (state != 2) ? 1 : 0, enemySprite.type <= 2 ? 70 : 52);
        }
      }
      Sprite.drawAll(this.pickups, -viewLeft, -viewTop, 0);
      for (int i = this.mainLayer + 1; i < this.layerCount; i++)
      {
        int layerX = viewLeft * this.layers[i].parallaxX / 10 - this.layers[i].offsetX;
        int layerY = viewTop * this.layers[i].parallaxY / 10 - this.layers[i].offsetY;
        this.layers[i].paint(layerX, layerY);
      }
      graphics.setClip(0, 0, viewWidth, viewHeight);
      if (!hideForeground) {
        Sprite.drawAll(this.props, -viewLeft, -viewTop, 2);
      }
      Sprite.drawAll(this.attachments, -viewLeft, -viewTop, 0);
      if (this.markedSprite != null) {
        drawMarker(this.markedSprite, this.markerIndex, this.markerHeight);
      }
    }
    // The aim cursor is shown only while aiming, with input unlocked, a throw ready, aiming
    // enabled and a sequence running.
    if ((this.activeSequence != null) && (this.aimMode) && (!this.inputLocked) && (this.throwCooldown == 0) && (this.aimEnabled))
    {
      this.cursor.posX = this.cursorX;
      this.cursor.posY = this.cursorY;
      this.cursor.draw(-viewLeft, -viewTop);
    }
    if (this.itemMenu.active)
    {
      // A 90-pixel band centred on the view and shifted 10 pixels down; each weapon draws a
      // selected or unselected frame and a row of dots for its level.
      int menuTop = viewHeight - 90 >> 1;
      menuTop += 10;
      graphics.setColor(0);
      graphics.fillRect(0, menuTop, viewWidth, 90);
      graphics.setColor(16777215);
      graphics.drawLine(0, menuTop, viewWidth, menuTop);
      graphics.drawLine(0, menuTop + 90, viewWidth, menuTop + 90);
      int menuX = this.itemMenu.posX;
      int menuY = this.itemMenu.posY;
      // Frames come in pairs: 2 and 3 for the sword, 0 and 1 for the bow, 4 and 5 for the axe, the
      // first of each pair being the selected one.
      this.itemMenu.currentFrame = (weaponSlot == 1 ? 2 : 3);
      this.itemMenu.draw(0, 0);
      drawLevelDots(menuX - 39, menuY - 12, strengthLevel);
      if (bowLevel >= 0)
      {
        this.itemMenu.currentFrame = (weaponSlot == 0 ? 0 : 1);
        this.itemMenu.draw(0, 0);
        drawLevelDots(menuX - 8, menuY + 18, bowLevel);
      }
      if (axeLevel >= 0)
      {
        this.itemMenu.currentFrame = (weaponSlot == 2 ? 4 : 5);
        this.itemMenu.draw(0, 0);
        drawLevelDots(menuX + 25, menuY - 12, axeLevel);
      }
    }
    drawHealth();
    // drawHealth changed the translation and clip to include the HUD, so both are set back to the
    // play view before the overlays.
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY() + hudTop);
    graphics.setClip(0, 0, viewWidth, viewHeight);
    if (this.letterbox != 0)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, viewWidth, this.letterbox);
      graphics.fillRect(0, viewHeight - this.letterbox, viewWidth, this.letterbox);
      graphics.setColor(10526880);
      graphics.drawLine(0, this.letterbox, viewWidth, this.letterbox);
      graphics.drawLine(0, viewHeight - this.letterbox, viewWidth, viewHeight - this.letterbox);
    }
    if (this.fadeProgress != -1)
    {
      // Both bars of the wipe grow to viewHeight and then shrink back. With viewHeight 200 and
      // fadeProgress 250 they are 150 rows deep; every second row is blacked.
      int wipeHeight = this.fadeProgress > viewHeight ? viewHeight + viewHeight - this.fadeProgress : this.fadeProgress;
      graphics.setColor(0);
      for (int y = 0; y < wipeHeight; y += 2)
      {
        graphics.drawLine(0, y, viewWidth, y);
        graphics.drawLine(0, viewHeight - y - 1, viewWidth, viewHeight - y - 1);
      }
    }
    // The current weapon icon is drawn in the bottom-right corner only when no message, letterbox,
    // aiming or disabled digit 5 hides it.
    if ((this.messageLines == null) && (this.letterbox == 0) && (!this.disabledKeys[5]) && (!this.aimMode)) {
      GMIDlet.drawFrame(8, viewWidth - 18, viewHeight - 15, 5, 1, this.aimMode ? 1 : weaponSlot, 0);
    }
    // Image 3 is drawn at the bottom-left corner (anchor 36 is Graphics.BOTTOM | LEFT).
    GMIDlet.drawImage(3, 2, viewHeight - 2, 36);
    if (this.messageLines != null)
    {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY() + hudTop);
      // Up to four lines per page.
      int shownLines = Math.min(this.messageLines.length - this.messageLine, 4);
      if (this.messageTextHeight < 0)
      {
        this.messageTextHeight = ((lineHeight + 0) * shownLines + 0);
        if ((this.messageLine > 0) || (this.messageLine < this.messageLines.length - 4)) {
          this.messageTextHeight += arrowHeight;
        }
      }
      drawMessageBox();
      GMIDlet.graphics.setClip(0, 0, viewWidth, messageHeight);
      // Text, portrait and page arrows are drawn only once the panel is fully revealed.
      if (this.messageReveal >= messageHeight)
      {
        GMIDlet.drawFrame(5, 4, 0 + (messageHeight - portraitHeight) / 2, 6, 1, portrait, 0);
        int textY = 4;
        for (int i = this.messageLine; i < this.messageLine + shownLines; i++)
        {
          TextRenderer.drawString(1, this.messageLines[i], portraitWidth + 4 + 4, textY, 20);
          textY += lineHeight + 0;
        }
        int midX = viewWidth >> 1;
        int iconWidth = GMIDlet.getImageWidth(4);
        int iconY = 0 + messageHeight - arrowHeight - 4;
        // An up arrow is shown when earlier pages exist and a down arrow when more follow; when
        // only one arrow is shown it is centred, otherwise the two sit side by side.
        if (this.messageLine > 0) {
          GMIDlet.drawFrame(4, midX + (this.messageLine < this.messageLines.length - 4 ? -iconWidth : -(iconWidth >> 1)), iconY, 1, 5, 0, 0);
        }
        if (this.messageLine < this.messageLines.length - 4) {
          GMIDlet.drawFrame(4, midX + (this.messageLine > 0 ? 0 : -(iconWidth >> 1)), iconY, 1, 5, 0, 1);
        }
        // The close icon marks the last page of a message that waits for a key.
        if ((!this.messageAutoClose) && (this.messageLine + 4 >= this.messageLines.length)) {
          GMIDlet.drawFrame(4, viewWidth - iconWidth - 3, iconY, 1, 5, 0, 2);
        }
      }
    }
    // The flash is skipped on every fourth count, which makes the icon blink; each draw counts
    // down one.
    if ((this.pickupFlash > 0) && ((this.pickupFlash-- & 0x3) != 3)) {
      GMIDlet.drawFrame(11, centerX - 20, centerY - 20, 5, 2, 4, 0);
    }
    // While paused, a shade covers the whole screen and the fade is not stepped.
    if (this.paused)
    {
      GameCanvas.drawShade(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 8);
      return;
    }
    drawFade();
  }
  
  /**
   * Places marker index so its anchor is height pixels above the sprite's feet, using the shared
   * draw offset.
   */
  private void drawMarker(Sprite sprite, int index, int height)
  {
    Sprite marker;
    (marker = this.markers[index]).posX = sprite.posX;
    marker.posY = (sprite.posY - height);
    marker.draw(drawOffsetX, drawOffsetY);
  }
  
  /**
   * Loads the level in a fixed order: the level file (sequence data, options, camera zones,
   * enemies, props, player, other objects), then the layer file, then the background tileset. The
   * props are initialised only after the tileset is loaded. It then resets, resumes and places the
   * camera. Any exception is printed and the UI sprites are still created afterwards.
   */
  public final void load()
  {
    try
    {
      SoundPlayer.stopSound();
      instance = this;
      this.app.serviceRepaints();
      Class levelClass = getClass();
      String levelPath = new StringBuffer().append("/l").append(levelId).toString();
      // The path becomes /c/l<levelId>, for example /c/l3; the progress bar moves through six
      // steps as parts load.
      DataInputStream levelStream = new DataInputStream(levelClass.getResourceAsStream(new StringBuffer(levelPath.startsWith("/") ? "/c" : "/c/").append(levelPath).toString()));
      this.app.setProgress(0, 6);
      byte layerFile = levelStream.readByte();
      byte palette = levelStream.readByte();
      levelStream.readByte();
      SpriteList.load(levelStream);
      levelStream.readByte();
      // Tagged options: tag 0 carries the level start script index; other tags carry nothing here.
      int optionCount = levelStream.readShort();
      while (--optionCount >= 0) {
        switch (levelStream.readByte())
        {
        case 0: 
          levelStartScript = levelStream.readByte();
          break;
        default: 
          break;
        }
      }
      this.app.setProgress(1, 6);
      // Each zone is six unsigned bytes followed by a short that is skipped; the width and height
      // bytes are turned into exclusive end tiles.
      int zoneCount = levelStream.readShort();
      this.cameraZones = new int[zoneCount][];
      for (int i = 0; i < zoneCount; i++)
      {
        int[] zone = new int[6];
        this.cameraZones[i] = zone;
        for (int j = 0; j < zone.length; j++) {
          zone[j] = (levelStream.readByte() & 0xFF);
        }
        zone[2] += zone[0];
        zone[3] += zone[1];
        levelStream.readShort();
      }
      int enemyCount = levelStream.readShort();
      this.enemies = new Sprite[enemyCount];
      this.enemyScripts = new byte[enemyCount][];
      this.enemyWaitTimers = new int[enemyCount];
      this.enemyStates = new int[enemyCount];
      this.enemyCounters = new int[enemyCount];
      this.enemyAlertTimers = new int[enemyCount];
      this.enemyAttackTimers = new int[enemyCount];
      this.enemyAlerted = new boolean[enemyCount];
      this.enemyHitByArrow = new boolean[enemyCount];
      for (int i = 0; i < enemyCount; i++)
      {
        Sprite enemy;
        (enemy = GameCanvas.createSprite(levelStream.readByte())).setTile(levelStream.readByte() & 0xFF, levelStream.readByte() & 0xFF);
        this.enemyScripts[i] = new byte[levelStream.readShort()];
        levelStream.readFully(this.enemyScripts[i]);
        int startFacing = 3;
        int enemyOptionCount = levelStream.readShort();
        while (--enemyOptionCount >= 0) {
          switch (levelStream.readByte())
          {
          case 0: 
            enemy.passive = levelStream.readBoolean();
            break;
          case 1: 
            // Option 1 gives the starting facing: 0 means left (3), anything else right (1).
            startFacing = levelStream.readByte() == 0 ? 3 : 1;
            break;
          default: 
            break;
          }
        }
        enemy.startDirection = startFacing;
        enemy.facing = startFacing;
        this.enemies[i] = enemy;
      }
      int propCount = levelStream.readShort();
      this.props = new Sprite[propCount];
      this.propTouched = new int[propCount];
      for (int i = 0; i < this.props.length; i++)
      {
        Sprite prop;
        (prop = new Sprite()).load(levelStream);
        // Prop coordinates are scaled by 21/16, so 32 becomes 42; scenery, attachments and camera
        // targets set by scripts use the same scale.
        prop.startX = (21 * prop.startX / 16);
        prop.startY = (21 * prop.startY / 16);
        prop.reset();
        this.props[i] = prop;
      }
      this.app.setProgress(2, 6);
      levelStream.readShort();
      this.altMoveSet = (levelId == GameCanvas.levels[0]);
      player = new Sprite();
      player.load(levelStream);
      player.animOffset = (this.altMoveSet ? 53 : 0);
      player.init();
      player.computeBounds();
      player.loadVariantImages(-1);
      // Health is kept in 1/256 units, so 5 units give 1280.
      player.health = (player.maxHealth = GameCanvas.maxHealthUnits << 8);
      this.app.setProgress(3, 6);
      loadObjects(levelStream);
      levelStream.close();
      this.app.setProgress(4, 6);
      viewWidth = GameCanvas.screenWidth;
      viewHeight = GameCanvas.screenHeight - hudTop;
      centerX = viewWidth >> 1;
      centerY = viewHeight >> 1;
      Class layerClass = getClass();
      String layerPath = new StringBuffer().append("/b").append(layerFile).toString();
      DataInputStream layerStream = new DataInputStream(layerClass.getResourceAsStream(new StringBuffer(layerPath.startsWith("/") ? "/c" : "/c/").append(layerPath).toString()));
      this.layerCount = layerStream.readByte();
      this.layers = new TileMap[this.layerCount];
      // With centerY 100 and tileSize 16 the camera centre sits 70 pixels above the player's feet.
      cameraLead = centerY - 2 * TileMap.tileSize + 2;
      for (int i = 0; i < this.layerCount; i++)
      {
        this.layers[i] = new TileMap(viewWidth, viewHeight);
        this.layers[i].load(layerStream);
        this.layers[i].ensureBuffer(viewWidth, viewHeight);
        this.layers[i].setViewport(0, 0, 1, 1);
      }
      SpriteList.collider = (this.tileMap = this.layers[this.mainLayer]);
      layerStream.close();
      this.app.setProgress(5, 6);
      // The background image comes from the first layer's mapFormat and the level's palette byte,
      // and is loaded into image slot 2 for use as the tileset.
      backgroundId = this.layers[0].mapFormat;
      backgroundPalette = palette;
      GMIDlet.images[2] = null;
      Class backgroundClass = getClass();
      String backgroundPath = new StringBuffer().append("/bg").append(backgroundId).toString();
      DataInputStream backgroundStream;
      GMIDlet.loadImages(backgroundStream = new DataInputStream(backgroundClass.getResourceAsStream(new StringBuffer(backgroundPath.startsWith("/") ? "/c" : "/c/").append(backgroundPath).toString())), GMIDlet.images, GMIDlet.imageInfo, 2, backgroundPalette, false);
      backgroundStream.close();
      TileMap.tileset = GMIDlet.images[2];
      TileMap.tilesPerRow = (TileMap.tileset.getWidth() / TileMap.tileSize);
      this.app.setProgress(6, 6);
      // Props are initialised again now that the tileset exists.
      for (int i = 0; i < this.props.length; i++)
      {
        Sprite prop;
        (prop = this.props[i]).init();
        prop.loadVariantImages(-1);
        prop.reset();
      }
      reset();
      resume();
      this.app.repaint();
      frameCount = 0;
      this.started = false;
      this.inputLocked = true;
      this.aimAllLevels = (GameCanvas.getSetting(8) != 0);
      // The camera centre is kept one tile in from the left edge and one tile in from the right
      // edge of the main layer, and half a view from its top and bottom. The player's start
      // becomes the first checkpoint.
      if (this.layerCount != 0)
      {
        this.cameraMinX = (TileMap.tileSize + centerX);
        this.cameraMaxX = ((this.tileMap.width - 1) * TileMap.tileSize - centerX);
        this.cameraMinY = (viewHeight >> 1);
        this.cameraMaxY = (this.layers[this.mainLayer].pixelHeight - (viewHeight >> 1));
        saveCheckpoint(player.startX, player.startY);
        player.placeAtStart();
        player.reset();
        snapCamera();
      }
      else
      {
        this.cameraFollow = false;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // These HUD sprites are created after the try block, so they exist even if loading failed.
    this.cursor = new Sprite(GameCanvas.cursorTemplate);
    this.cursor.setAnimation(1, false);
    this.itemMenu = new Sprite(GameCanvas.itemMenuTemplate);
    this.itemMenu.posX = centerX;
    this.itemMenu.posY = centerY;
    this.itemMenu.active = false;
    this.struggleIcon = new Sprite(GameCanvas.struggleIconTemplate);
    this.struggleIcon.setAnimation(4, false);
    for (int i = 0; i < this.markers.length; i++)
    {
      this.markers[i] = new Sprite(GameCanvas.markerTemplate);
      this.markers[i].setAnimation(i, false);
    }
    this.struggleSpriteHeavy = new Sprite(GameCanvas.struggleHeavyTemplate);
    this.struggleSpriteLight = new Sprite(GameCanvas.struggleLightTemplate);
    this.struggleSpriteDefault = new Sprite(GameCanvas.struggleDefaultTemplate);
    // The level clock starts here and the stats buffer is cleared; finishLevel later turns the
    // clock into elapsed seconds.
    GameCanvas.levelClock = System.currentTimeMillis();
    for (int i = 0; i < 9; i++) {
      GameCanvas.statsBuffer[i] = 0;
    }
    // Starts fully dark so the fade-in started by resume brightens the first frames.
    fadeLevel = 15;
    tick();
  }
  
  /**
   * Reads, in order: pickups (unscaled), prop scripts, sequences, scenery and attachments (scaled
   * by 21/16), then the level scripts.
   */
  private void loadObjects(DataInputStream stream)
    throws IOException
  {
    int pickupCount = stream.readShort();
    this.pickups = new Sprite[pickupCount];
    for (int i = 0; i < pickupCount; i++)
    {
      Sprite pickup;
      (pickup = new Sprite()).load(stream);
      pickup.placeAtStart();
      pickup.init();
      pickup.loadVariantImages(-1);
      pickup.reset();
      this.pickups[i] = pickup;
    }
    this.propScripts = readScripts(stream);
    this.sequences = new SpriteList[stream.readShort()];
    for (int i = 0; i < this.sequences.length; i++) {
      this.sequences[i] = new SpriteList(stream, this);
    }
    this.scenery = new Sprite[stream.readShort()];
    for (int i = 0; i < this.scenery.length; i++)
    {
      Sprite sprite;
      (sprite = new Sprite()).load(stream);
      sprite.startX = (21 * sprite.startX / 16);
      sprite.startY = (21 * sprite.startY / 16);
      this.scenery[i] = sprite;
      sprite.init();
      sprite.loadVariantImages(-1);
      sprite.reset();
    }
    this.attachments = new Sprite[stream.readShort()];
    for (int i = 0; i < this.attachments.length; i++)
    {
      Sprite sprite;
      (sprite = new Sprite()).load(stream);
      sprite.startX = (21 * sprite.startX / 16);
      sprite.startY = (21 * sprite.startY / 16);
      sprite.init();
      sprite.loadVariantImages(-1);
      sprite.reset();
      this.attachments[i] = sprite;
    }
    scripts = new short[stream.readShort()][];
    for (int i = 0; i < scripts.length; i++)
    {
      // the first five slots hold the script's run state
      short[] script = new short[stream.readShort() / 2 + 5];
      // The stored size is in bytes, so 20 bytes give 10 shorts in an array of 15, with the
      // program at 5..14 and commands starting at 7.
      for (int j = 5; j < script.length; j++) {
        script[j] = stream.readShort();
      }
      scripts[i] = script;
    }
  }
  
  /**
   * Drops the level's sprites, layers and tileset so they can be collected, and clears the shared
   * references held by the static fields and SpriteList. It expects load to have created them.
   */
  public final void dispose()
  {
    instance = null;
    player.dispose();
    player = null;
    disposeAll(this.pickups);
    this.pickups = null;
    disposeAll(this.props);
    this.props = null;
    disposeAll(this.scenery);
    this.props = null;
    disposeAll(this.attachments);
    this.attachments = null;
    this.struggleSpriteHeavy.dispose();
    this.struggleSpriteLight.dispose();
    this.struggleSpriteDefault.dispose();
    this.itemMenu.dispose();
    disposeAll(SpriteList.items);
    this.tileMap = null;
    SpriteList.collider = null;
    disposeAll(this.enemies);
    this.layers = null;
    Image[] images = GMIDlet.images;
    TileMap.tileset = null;
    images[2] = null;
    disposeAll(this.markers);
    this.markers = null;
    this.cursor.dispose();
    this.cursor = null;
    System.gc();
  }
  
  /**
   * Disposes each non-null sprite and clears its slot.
   */
  private void disposeAll(Sprite[] sprites)
  {
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null)
      {
        sprites[i].dispose();
        sprites[i] = null;
      }
    }
  }
  
  /**
   * Runs one frame. The first time frameCount passes 1 it unlocks input, starts the music and the
   * level start script. When not paused it advances timers, the message, scripts, enemies, player,
   * pickups, props, camera and death countdown, then repaints. It then sleeps so each frame takes
   * about 70 ms and returns whether finishLevel has run.
   */
  public final boolean tick()
  {
    if ((!this.started) && (frameCount > 1))
    {
      this.started = true;
      this.inputLocked = false;
      this.app.setActiveMenu(null);
      this.app.serviceRepaints();
      SoundPlayer.playSound(this.musicId);
      if (levelStartScript >= 0) {
        startScript(levelStartScript, 0, 0);
      }
    }
    // frameDelta is the real milliseconds since the last tick; the struggle decay uses it, so
    // struggle timing does not depend on frame rate.
    long now = System.currentTimeMillis();
    this.frameDelta = ((int)(now - this.lastFrameTime));
    this.lastFrameTime = now;
    frameCount += 1;
    if (!this.paused)
    {
      if (this.messageLines != null)
      {
        // A shown message panel opens by 10 pixels per tick until fully open.
        this.messageReveal += 10;
        if (this.messageReveal > messageHeight) {
          this.messageReveal = messageHeight;
        }
      }
      if (this.letterboxTarget != this.letterbox) {
        this.letterbox += (this.letterboxTarget > this.letterbox ? 2 : -2);
      }
      if (this.idleCountdown > 0) {
        this.idleCountdown -= 1;
      }
      if (this.rangedCooldown > 0) {
        this.rangedCooldown -= 1;
      }
      if (this.throwCooldown > 0) {
        this.throwCooldown -= 1;
      }
      if (this.jumpCooldown > 0) {
        this.jumpCooldown -= 1;
      }
      if (this.messageLines != null)
      {
        int closeMessage = 0;
        if ((this.keysHeld != 0) && (this.messageReveal >= messageHeight))
        {
          if ((this.keysHeld & 0x20) != 0)
          {
            if ((this.messageLine -= 4) < 0) {
              this.messageLine = 0;
            }
          }
          else if ((this.keysHeld & 0x10) != 0)
          {
            if (this.messageLine + 4 < this.messageLines.length) {
              this.messageLine += 4;
            }
          }
          else if (((this.keysHeld & 0x40) != 0) || ((this.keysHeld & 0x80) != 0)) {
            if (this.messageLine + 4 < this.messageLines.length) {
              this.messageLine += 4;
            } else {
              closeMessage = 1;
            }
          }
          this.messageTextHeight = -1;
          this.keysHeld = 0;
          this.lastKey = 0;
          this.keysLatched = 0;
        }
        if (closeMessage != 0)
        {
          this.messageLines = null;
          this.messageLine = 0;
          this.messageTextHeight = -1;
          this.messageReveal = 0;
        }
      }
      // The open item menu stops scripts and gameplay, but props, markers, scenery, pickups and
      // the camera below still update.
      if (!this.itemMenu.active)
      {
        // Scripts wait while a message is open unless it closes by itself.
        if ((this.messageLines == null) || (this.messageAutoClose)) {
          for (int i = 0; i < scripts.length; i++) {
            stepScript(i);
          }
        }
        // Tiles with flag 2 take 1 health unit per tick while the player stands in them.
        if (this.tileMap.hasFlags(player.tileX, player.tileY, 2)) {
          damagePlayer(1, true);
        }
        if (this.fadeProgress >= 0)
        {
          this.fadeProgress += 15;
          // When the wipe ends, the pending sequence becomes active with all its objects inactive,
          // and the script that started it is released.
          if (this.fadeProgress > viewHeight + viewHeight)
          {
            this.activeSequence = this.sequences[this.pendingSequence];
            this.activeSequence.deactivateAll();
            this.fadeProgress = -1;
            this.blockingScript = -1;
          }
        }
        // Gameplay runs only when no message is open, no script pause is set and no wipe is
        // running.
        if ((this.messageLines == null) && (!this.scriptPause) && (this.fadeProgress < 0))
        {
          if (this.activeSequence != null)
          {
            this.activeSequence.updateAll();
            if ((this.waitingForSequence) && (this.activeSequence.activeCount <= this.waitStep))
            {
              this.blockingScript = -1;
              this.waitingForSequence = false;
            }
          }
          // Combat flags are rebuilt on each tick; wasInCombat keeps last tick's value for the
          // blocking and cooldown checks.
          this.wasInCombat = this.inCombat;
          this.inCombat = false;
          this.enemyAdjacent = false;
          this.enemyFacingAway = false;
          this.adjacentEnemy = -1;
          if (this.struggleMode == 0) {
            for (int i = 0; i < this.enemies.length; i++)
            {
              Sprite enemy;
              if ((enemy = this.enemies[i]).active) {
                if (this.enemyStates[i] == 6)
                {
                  // A dying enemy plays its death animation, then waits 45 more ticks before it is
                  // removed.
                  enemy.advance();
                  if ((enemy.currentAnim == -1) && (--enemy.timer < 0)) {
                    enemy.active = false;
                  }
                }
                else
                {
                  // Type 5 uses the boss logic, type 6 the guard logic, and the others the common
                  // enemy state machine.
                  if (enemy.type == 5) {
                    updateBoss(i);
                  } else if (enemy.type == 6) {
                    updateGuard(enemy);
                  } else {
                    updateEnemy(i);
                  }
                  if (enemy.health <= 0)
                  {
                    if (enemy.type == 5) {
                      GMIDlet.vibrate(100);
                    }
                    // An enemy killed while not fighting gets health -9999, so finishLevel counts
                    // it in stats[4].
                    if (this.enemyStates[i] != 4) {
                      enemy.health = -9999;
                    }
                    enemy.setAnimation(4, false);
                    enemy.timer = 45;
                    this.enemyStates[i] = 6;
                  }
                }
              }
            }
          }
          // Leaving combat blocks the bow for 20 ticks.
          if ((this.wasInCombat) && (!this.inCombat)) {
            this.rangedCooldown = 20;
          }
          if ((!this.blocking) && (!this.inCombat))
          {
            if (player.health > 0) {
              player.health += regenRate;
            }
            if (player.health > player.maxHealth) {
              player.health = player.maxHealth;
            }
          }
          // Latched presses become this tick's flags, then the latch is reset to the keys still
          // held, so a tap counts once.
          this.upPressed = ((this.keysLatched & 0x4) != 0);
          this.downPressed = ((this.keysLatched & 0x8) != 0);
          this.leftPressed = ((this.keysLatched & 0x2) != 0);
          this.rightPressed = ((this.keysLatched & 0x1) != 0);
          this.firePressed = ((this.keysLatched & 0x80) != 0);
          this.softPressed = ((this.keysLatched & 0x100) != 0);
          this.zeroPressed = ((this.keysLatched & 0x200) != 0);
          this.keysLatched = this.keysHeld;
          this.forwardPressed = (player.facing == 1 ? this.rightPressed : this.leftPressed);
          this.backPressed = (player.facing == 1 ? this.leftPressed : this.rightPressed);
          if (this.deathTimer == 0)
          {
            if (this.struggleSprite != null)
            {
              this.struggleSprite.advance();
              switch (this.struggleMode)
              {
              case 1: 
                if (this.struggleSprite.currentAnim == -1)
                {
                  this.struggleSprite = null;
                  this.struggleMode = 0;
                }
                break;
              case 2: 
              case 3: 
                this.struggleTime += this.frameDelta;
                // Decay is timed in milliseconds. With a 100 ms period and 70 ms frames the first
                // tick removes nothing; the second reaches 140 ms, removes one point and keeps 40
                // ms. Above the threshold the slower period applies.
                int decayPeriod = this.struggleValue >= this.struggleThreshold ? this.struggleSlowDecayTime : this.struggleDecayTime;
                int decayed = this.struggleTime / decayPeriod;
                this.struggleValue -= decayed;
                this.struggleTime -= decayPeriod * decayed;
                if (this.struggleValue >= this.struggleMax) {
                  endStruggle(true);
                } else if (this.struggleValue <= 0) {
                  endStruggle(false);
                }
                break;
              }
            }
            else
            {
              int anim = player.currentAnim;
              // Drops, falls and these climbing and jumping animations clear the combat flag for
              // this tick, so updateMovement finishes them.
              if ((this.droppingDown) || (this.falling) || (anim == 15) || (anim == 10) || (anim == 21) || (anim == 9)) {
                this.inCombat = false;
              }
              if (this.aimMode) {
                updateAiming(player);
              } else if (this.inCombat) {
                updateCombat(player);
              } else {
                updateMovement(player);
              }
            }
          }
          else {
            player.advance();
          }
          // Falling more than two rows below the map kills the player and counts a death.
          if ((player.tileY > this.tileMap.height + 2) && (this.deathTimer == 0))
          {
            this.deathTimer = 30;
            GameCanvas.statsBuffer[5] += 1;
          }
          this.downPressed = false;
          this.upPressed = false;
          this.rightPressed = false;
          this.leftPressed = false;
          for (int i = 0; i < this.attachments.length; i++)
          {
            Sprite attachment;
            (attachment = this.attachments[i]).update();
            // Attachments follow the player, using their scaled start coordinates as offsets.
            attachment.posX = (player.posX + attachment.startX);
            attachment.posY = (player.posY + attachment.startY);
          }
          if ((this.aimMode) && (!this.inputLocked))
          {
            this.cursor.update();
            if (this.target != null) {
              // The locked target loses 1 point on each tick while aiming.
              this.activeSequence.applyDamage(this.target, 1);
            }
          }
          if (this.aimAllLevels) {
            findTargetAnyLevel();
          } else {
            findTarget();
          }
          updateCursor();
          collectPickups();
          this.layers[this.mainLayer].updateEntries(player, this);
          int overLeft;
          // Keeps the player's x at least half a tile inside the bounds: with boundLeft 64 and
          // tileSize 16, posX cannot drop below 72.
          if ((this.boundLeft != -1) && ((overLeft = this.boundLeft + TileMap.tileSize / 2 - player.posX) > 0)) {
            player.posX += overLeft;
          }
          int overRight;
          if ((this.boundRight != -1) && ((overRight = player.posX - this.boundRight + TileMap.tileSize / 2) > 0)) {
            player.posX -= overRight;
          }
          if (this.arrowTicks > 0)
          {
            this.arrowTicks -= 1;
            this.arrowLeft += this.arrowVelocity;
            this.arrowRight += this.arrowVelocity;
            int row = this.arrowY / TileMap.tileSize;
            int rearTile = (this.arrowVelocity > 0 ? this.arrowLeft : this.arrowRight) / TileMap.tileSize;
            if (this.tileMap.isBlocked(rearTile, row)) {
              this.arrowTicks = 0;
            }
          }
          // The low-health script runs once, then is disabled.
          if ((this.lowHealthScript != -1) && (player.health < this.lowHealthThreshold))
          {
            startScript(this.lowHealthScript, 0, 0);
            this.lowHealthScript = -1;
          }
        }
      }
      animateAll(this.props);
      animateAll(this.markers);
      animateAll(this.scenery);
      refreshAll(this.pickups);
      if (this.cameraFollow)
      {
        int playerTileX = player.tileX;
        int playerTileY = player.tileY;
        // Leaving the current zone clears it. Otherwise the first zone holding the player's tile
        // sets the camera target to that zone's tile point.
        if ((this.cameraZone != -1) && (!isInZone(this.cameraZone, playerTileX, playerTileY))) {
          this.cameraZone = -1;
        }
        if (this.cameraZone == -1) {
          for (int i = 0; i < this.cameraZones.length; i++) {
            if (isInZone(i, playerTileX, playerTileY))
            {
              this.cameraTargetX = (this.cameraZones[i][4] * TileMap.tileSize);
              this.cameraTargetY = (this.cameraZones[i][5] * TileMap.tileSize);
              this.cameraZone = i;
              break;
            }
          }
        }
      }
      if ((this.cameraFollow) && (this.cameraZone == -1))
      {
        cameraSpeed = defaultCameraSpeed;
        // Free following places the target a quarter view ahead of the player; vertical tracking
        // pauses during animation 14.
        this.cameraTargetX = (player.facing == 1 ? player.posX + viewWidth / 4 : player.posX - viewWidth / 4);
        if (player.currentAnim != 14) {
          this.cameraTargetY = (player.posY - cameraLead);
        }
      }
      // With camera bounds on, the target stays at least half a view inside the bounds, so the
      // view never shows past them.
      if (this.cameraBounded)
      {
        if (this.boundLeft != -1)
        {
          int limit = this.boundLeft + centerX;
          if (this.cameraTargetX < limit) {
            this.cameraTargetX = limit;
          }
        }
        if (this.boundRight != -1)
        {
          int limit = this.boundRight - centerX;
          if (this.cameraTargetX > limit) {
            this.cameraTargetX = limit;
          }
        }
      }
      int dx;
      if ((dx = this.cameraTargetX - this.cameraX) != 0)
      {
        int distance = Math.abs(dx);
        // Aiming moves the camera 12 pixels per tick. Otherwise it moves at cameraSpeed, doubled
        // when more than a third of the view away, and jumps to the target when closer than one
        // step. With speed 5, dx 100 and viewWidth 240 the step is 10.
        int step = this.aimMode ? 12 : distance > viewWidth / 3 ? 2 * cameraSpeed : cameraSpeed;
        if (distance < step) {
          this.cameraX = this.cameraTargetX;
        } else if (dx > 0) {
          this.cameraX += step;
        } else {
          this.cameraX -= step;
        }
        if (this.cameraX < this.cameraMinX) {
          this.cameraX = this.cameraMinX;
        } else if (this.cameraX > this.cameraMaxX) {
          this.cameraX = this.cameraMaxX;
        }
      }
      int dy;
      if ((dy = this.cameraTargetY - this.cameraY) != 0)
      {
        int distance;
        int step = (distance = Math.abs(dy)) > viewHeight / 3 ? 2 * cameraSpeed : cameraSpeed;
        if (distance < step) {
          this.cameraY = this.cameraTargetY;
        } else if (dy > 0) {
          this.cameraY += step;
        } else {
          this.cameraY -= step;
        }
        // When following freely the camera never lets the player sink below the view centre.
        if ((this.cameraFollow) && (this.cameraZone == -1) && (player.posY > this.cameraY + centerY)) {
          this.cameraY = (player.posY - centerY);
        }
        if (this.cameraY < this.cameraMinY) {
          this.cameraY = this.cameraMinY;
        }
        if (this.cameraY > this.cameraMaxY) {
          this.cameraY = this.cameraMaxY;
        }
      }
      for (int i = 0; i < this.layerCount; i++)
      {
        // Each layer scrolls to the view's top-left scaled by its parallax in tenths.
        int scrollX = this.layers[i].parallaxX * (this.cameraX - viewWidth / 2) / 10;
        int scrollY = this.layers[i].parallaxY * (this.cameraY - viewHeight / 2) / 10;
        this.layers[i].scrollTo(scrollX, scrollY);
      }
      // At 16 ticks left the screen starts to fade out. At 0 the music restarts, the level resets,
      // the player and enemies return to the checkpoint, and the screen fades in.
      if (this.deathTimer > 0)
      {
        if (this.deathTimer == 16) {
          setFade(2);
        }
        this.struggleMode = 0;
        this.struggleSprite = null;
        if (--this.deathTimer <= 0)
        {
          this.musicId = 1;
          SoundPlayer.playSound(this.musicId);
          this.activeSequence = null;
          this.blockingScript = -1;
          reset();
          this.paused = false;
          restoreCheckpoint();
          setFade(1);
        }
      }
      this.app.repaint();
      this.app.serviceRepaints();
    }
    long remaining;
    // Sleeps for what is left of the 70 ms frame: if updating took 25 ms it waits 45; if the frame
    // ran over it only yields.
    if ((remaining = now + 70L - System.currentTimeMillis()) > 0L) {
      synchronized (this)
      {
        try
        {
          wait(remaining);
        }
        catch (InterruptedException e) {}
      }
    } else {
      Thread.yield();
    }
    return this.finished;
  }
  
  /**
   * Updates the boss for one tick. A close approach triggers a 100-unit hit, its hit frames strike
   * a player who is not blocking, and when each animation ends the phase machine chooses the next
   * one.
   */
  private void updateBoss(int index)
  {
    Sprite boss = this.enemies[index];
    checkArrowHit(index);
    if (this.bossPhase != 0) {
      this.inCombat = true;
    }
    // Within 3 tiles, outside phases 3 and 4, the boss plays animation 18, deals 100 units and
    // goes to phase 4, which has no case below and so stays.
    if ((Math.abs(boss.tileX - player.tileX) <= 3) && (this.bossPhase != 3) && (this.bossPhase != 4))
    {
      boss.setAnimation(18, false);
      damagePlayer(100, true);
      this.bossPhase = 4;
    }
    boolean animEnded = boss.advance();
    boss.targetTileX = boss.tileX;
    if ((boss.isHitting()) && (player.collides(boss))) {
      if (!this.blocking) {
        // Raw 128 points, half a unit, per hit frame; blocking counts toward breaking the block
        // instead.
        damagePlayer(128, false);
      } else {
        this.blockedHits += 1;
      }
    }
    if ((animEnded) && (player.health > 0)) {
      switch (this.bossPhase)
      {
      case 0: 
        if (canSeePlayer(boss, 0))
        {
          this.bossPhase = 1;
          return;
        }
        break;
      case 1: 
        int dx;
        // In phase 1 the boss faces the player. Beyond 5 tiles it plays 15. At 4-5 tiles it steps
        // with 7, and after four steps it plays 21 and moves to phase 2.
        int distance = Math.abs(dx = boss.tileX - player.tileX);
        boss.facing = (dx > 0 ? 3 : 1);
        if (distance > 5)
        {
          boss.setAnimation(15, false);
          return;
        }
        if (distance > 3)
        {
          if (this.bossStep > 3)
          {
            this.bossStep = 0;
            boss.setAnimation(21, false);
            this.bossPhase = 2;
            return;
          }
          boss.setAnimation(7, false);
          this.bossStep += 1;
          return;
        }
        break;
      case 2: 
        this.bossPhase = 3;
        return;
      case 3: 
        // In phase 3 the boss keeps attacking (20) while within 40 pixels of the view; once
        // outside that range it goes back to approaching.
        if ((boss.posX >= this.cameraX - centerX - 40) && (boss.posX <= this.cameraX + centerX + 40))
        {
          boss.setAnimation(20, false);
          break;
        }
        this.bossPhase = 1;
        return;
      }
    }
  }
  
  /**
   * The guard counts as a fight, faces left, holds the player at least two tiles to its left,
   * strikes for 4 units unless blocked, and every fourth idle cycle plays animation 1.
   */
  private void updateGuard(Sprite guardSprite)
  {
    this.guard = guardSprite;
    this.inCombat = true;
    if (guardSprite.isHitting())
    {
      this.guardStriking = true;
      if (!this.blocking) {
        damagePlayer(4, true);
      }
    }
    if (guardSprite.targetTileX > guardSprite.tileX - 1) {
      guardSprite.targetTileX = (guardSprite.tileX - 1);
    }
    // A player closer than two tiles is snapped back to two tiles and set to idle.
    if (player.tileX > guardSprite.tileX - 2)
    {
      moveToTile(player, guardSprite.tileX - 2);
      player.setAnimation(0, false);
    }
    guardSprite.facing = 3;
    if (guardSprite.advance())
    {
      // After animation 10, the counter the player's kick triggers, the guard steps one tile left.
      if (guardSprite.lastAnim == 10)
      {
        guardSprite.targetTileX = (guardSprite.tileX - 1);
        guardSprite.setAnimation(5, false);
        return;
      }
      this.guardStriking = false;
      if (this.guardCounter > 3)
      {
        this.guardCounter = 0;
        guardSprite.setAnimation(1, false);
        guardSprite.advance();
        return;
      }
      // A player more than two tiles away makes the guard step two tiles toward them.
      if (player.tileX < guardSprite.tileX - 2)
      {
        guardSprite.targetTileX = (guardSprite.tileX - 2);
        guardSprite.setAnimation(2, false);
        guardSprite.advance();
        return;
      }
      guardSprite.setAnimation(0, false);
      this.guardCounter += 1;
    }
  }
  
  /**
   * Sets the tile and centres the sprite on it horizontally.
   */
  private void moveToTile(Sprite sprite, int tileX)
  {
    sprite.tileX = tileX;
    sprite.posX = TileMap.tileCenterPixel(tileX);
  }
  
  /**
   * End bounds are exclusive, as load turned them into width and height added to the start.
   */
  private boolean isInZone(int zone, int tileX, int tileY)
  {
    int[] bounds = this.cameraZones[zone];
    if ((tileX >= bounds[0]) && (tileY >= bounds[1]) && (tileX < bounds[2]) && (tileY < bounds[3])) {
      return true;
    }
    return false;
  }
  
  /**
   * Turns aim box number box into world pixels. With offsets (10, 40, 60, 30), posX 100 and facing
   * left, aimX is 100 - 60 - 10 = 30.
   */
  private void setAimBox(int box, boolean facingRight)
  {
    int base = box << 2;
    this.aimWidth = aimBoxes[(base + 2)];
    this.aimHeight = aimBoxes[(base + 3)];
    if (facingRight) {
      this.aimX = (player.posX + aimBoxes[(base + 0)]);
    } else {
      this.aimX = (player.posX - this.aimWidth - aimBoxes[(base + 0)]);
    }
    this.aimY = (player.posY - aimBoxes[(base + 1)]);
  }
  
  /**
   * Base aiming animation for the level: 23, 28 or 33. Adding 1 or 2 gives the walking variants
   * and adding 3 the cooling-down idle.
   */
  private int aimAnimation()
  {
    return 23 + 5 * this.aimLevel;
  }
  
  /**
   * Chooses the player's next aiming animation when the current one ends. A jump (43) lands on
   * jumpLandingTile and plays 44. The landing flips facing and starts the jump cooldown, and a
   * finished throw (38) starts the throw cooldown.
   */
  private void updateAiming(Sprite sprite)
  {
    if (this.turnDelay > 0)
    {
      this.turnDelay -= 1;
      this.rightPressed = false;
      this.leftPressed = false;
    }
    if (!sprite.advance()) {
      return;
    }
    if (sprite.lastAnim == 43)
    {
      moveToTile(sprite, jumpLandingTile());
      sprite.setAnimation(44, false);
      sprite.advance();
      return;
    }
    if (sprite.lastAnim == 44)
    {
      // 4 - facing swaps 1 and 3, so the player lands facing back.
      sprite.facing = (4 - sprite.facing);
      this.jumpCooldown = jumpCooldownTime;
    }
    else if (sprite.lastAnim == 38)
    {
      this.throwCooldown = throwCooldownTime;
      this.aimLevel = 0;
    }
    int anim = -1;
    // A first press of a new direction only turns and starts a 6-tick delay. Walking in the same
    // direction uses base + 2 when a throw is ready and base + 1 when not.
    if (this.rightPressed)
    {
      if (sprite.facing != 1)
      {
        sprite.facing = 1;
        this.turnDelay = 6;
        return;
      }
      if ((this.aimAllowed) && (this.tileMap.canWalk(player)))
      {
        anim = aimAnimation();
        if ((this.throwCooldown <= 0) && (this.aimEnabled)) {
          anim += 2;
        } else {
          anim++;
        }
      }
    }
    else if (this.leftPressed)
    {
      if (sprite.facing != 3)
      {
        sprite.facing = 3;
        this.turnDelay = 6;
        return;
      }
      if ((this.aimAllowed) && (this.tileMap.canWalk(player)))
      {
        anim = aimAnimation();
        if ((this.throwCooldown <= 0) && (this.aimEnabled)) {
          anim += 2;
        } else {
          anim++;
        }
      }
    }
    else if (this.aimAllowed) {
      // Fire throws when ready and stepping back is allowed; the soft key or the zero key jumps
      // when the jump cooldown is over.
      if ((!this.zeroPressed) && (!this.softPressed))
      {
        if ((this.firePressed) && (this.throwCooldown == 0) && (this.tileMap.canStepBack(player))) {
          anim = 38;
        }
      }
      else if (this.jumpCooldown == 0)
      {
        anim = 43;
        this.jumpStartTile = player.tileX;
      }
    }
    // With nothing chosen the player idles in the ready (base) or cooling (base + 3) pose.
    if (anim == -1) {
      anim = (this.throwCooldown <= 0) && (this.aimEnabled) ? aimAnimation() : aimAnimation() + 3;
    }
    if (anim != -1)
    {
      sprite.setAnimation(anim, false);
      sprite.advance();
    }
  }
  
  /**
   * Checks up to four tiles ahead of the jump start, stopping at the first tile blocked at row
   * tileY - 1 or tileY - 3, and lands two tiles short of where it stopped. A clear path lands 3
   * tiles ahead; a wall in the first tile lands 1 tile behind.
   */
  private int jumpLandingTile()
  {
    int dir = player.facing == 1 ? 1 : -1;
    int tile = this.jumpStartTile;
    int ahead;
    for (ahead = 1; ahead < 5; ahead++)
    {
      tile += dir;
      if ((this.tileMap.isBlocked(tile, player.tileY - 1)) || (this.tileMap.isBlocked(tile, player.tileY - 3))) {
        break;
      }
    }
    return this.jumpStartTile + (ahead - 2) * dir;
  }
  
  /**
   * Chooses the player's next combat animation when the current one ends. A finished kick or arrow
   * takes effect first, a block holds or breaks, and then the pressed key chooses an advance, a
   * guard, a strike or a kick.
   */
  private void updateCombat(Sprite sprite)
  {
    if (!sprite.advance()) {
      return;
    }
    int anim = -1;
    // A kick ending next to an enemy deals kickDamage and knocks a type 3 enemy one tile back
    // along the player's facing.
    if (sprite.lastAnim == 17)
    {
      if (this.adjacentEnemy != -1)
      {
        this.otherAttackUsed = true;
        Sprite enemy = this.enemies[this.adjacentEnemy];
        enemy.health -= kickDamage;
        if (enemy.type == 3)
        {
          if (sprite.facing == 1) {
            enemy.posX += TileMap.tileSize;
          } else {
            enemy.posX -= TileMap.tileSize;
          }
          enemy.tileX = (enemy.posX / TileMap.tileSize);
        }
      }
    }
    else if (sprite.lastAnim == 16) {
      shootArrow();
    }
    // The block breaks with a 1-unit hit after more than 2 blocked hits, or more than 10 while a
    // boss phase is active. Up, left, right or fire lowers the guard to the idle pose.
    if (this.blocking)
    {
      if (this.bossPhase != 0)
      {
        if (this.blockedHits > 10)
        {
          damagePlayer(1, true);
          this.blocking = false;
        }
      }
      else if (this.blockedHits > 2)
      {
        damagePlayer(1, true);
        this.blocking = false;
      }
      if ((this.upPressed) || (this.leftPressed) || (this.rightPressed) || (this.firePressed))
      {
        this.blocking = false;
        sprite.setAnimation(combatIdleAnimation(), false);
        sprite.advance();
      }
      return;
    }
    // Advancing needs a walkable tile and no enemy ahead; the animation depends on the weapon, and
    // 59 is used when a guard is present.
    if (this.rightPressed)
    {
      sprite.facing = 1;
      if ((this.tileMap.canWalk(player)) && (!isBlocked(player, false)))
      {
        if (weaponSlot == 1) {
          anim = 24;
        } else if (weaponSlot == 2) {
          anim = 50;
        } else {
          anim = 59;
        }
        if (this.guard != null) {
          anim = 59;
        }
      }
    }
    else if (this.leftPressed)
    {
      sprite.facing = 3;
      if ((this.tileMap.canWalk(player)) && (!isBlocked(player, false)))
      {
        if (weaponSlot == 1) {
          anim = 24;
        } else if (weaponSlot == 2) {
          anim = 50;
        } else {
          anim = 59;
        }
        if (this.guard != null) {
          anim = 59;
        }
      }
    }
    else if (this.downPressed)
    {
      // Down guards with the weapon's pose, or with 42 when an enemy is adjacent or a guard is
      // present.
      if ((!this.enemyAdjacent) && (this.guard == null))
      {
        if (weaponSlot == 2) {
          anim = 41;
        } else if (weaponSlot == 1) {
          anim = 40;
        } else {
          anim = 39;
        }
      }
      else {
        anim = 42;
      }
      this.blocking = true;
      this.blockedHits = 0;
    }
    else if (this.firePressed)
    {
      // With no enemy adjacent, fire strikes with the selected weapon. Otherwise it kicks, and
      // against the guard the kick pushes it back, or counters with animation 10 if the guard was
      // mid-strike.
      if ((!this.enemyAdjacent) && (this.guard == null))
      {
        if (weaponSlot == 1)
        {
          anim = 23;
          strikeWithWeapon();
        }
        else if ((weaponSlot == 2) && (axeLevel >= 0))
        {
          anim = 5;
          strikeWithWeapon();
          this.keysHeld = 0;
        }
        else if ((weaponSlot == 0) && (bowLevel >= 0))
        {
          anim = 16;
        }
      }
      else
      {
        anim = 17;
        if (this.guard != null)
        {
          if ((this.guard.currentAnim != 1) && (this.guard.currentAnim != 10))
          {
            this.guardCounter += 1;
            this.guard.setAnimation(7, false);
            this.guard.tileX = (player.tileX + 2);
            this.guard.posX = TileMap.tileCenterPixel(this.guard.tileX);
          }
          if (this.guardStriking)
          {
            this.guardStriking = false;
            this.guard.setAnimation(10, false);
            this.guard.advance();
          }
        }
      }
    }
    if (anim == -1) {
      anim = combatIdleAnimation();
    }
    sprite.setAnimation(anim, false);
    sprite.advance();
  }
  
  /**
   * Idle combat pose for the weapon, or 60 when a guard is present.
   */
  private int combatIdleAnimation()
  {
    if (this.guard != null) {
      return 60;
    }
    if (weaponSlot == 2) {
      return 48;
    }
    if (weaponSlot == 0) {
      return 49;
    }
    if (weaponSlot == 1) {
      return 47;
    }
    return 60;
  }
  
  /**
   * True when an active enemy other than this sprite stands on, or walks toward, the next tile in
   * the facing direction on the same row with timer 0. With fightingOnly, only enemies in state 4
   * count.
   */
  private boolean isBlocked(Sprite sprite, boolean fightingOnly)
  {
    int aheadTile = sprite.facing == 1 ? sprite.tileX + 1 : sprite.tileX - 1;
    int row = sprite.tileY;
    for (int i = 0; i < this.enemies.length; i++)
    {
      Sprite other;
      if (((!fightingOnly) || (this.enemyStates[i] == 4)) && ((other = this.enemies[i]) != sprite) && (other.active) && (other.tileY == row) && ((other.tileX == aheadTile) || (other.targetTileX == aheadTile)) && (other.timer == 0)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Damages the nearest active, non-dying enemy on the player's row within weapon range and puts
   * it in the fighting state. Facing right from tile 10 with range 2 covers tiles 10-12, and a
   * type 2 enemy whose last animation was 7 is skipped.
   */
  private void strikeWithWeapon()
  {
    int range = weaponSlot == 2 ? axeRange : swordRange;
    int fromTile;
    int toTile;
    if (player.facing == 1)
    {
      fromTile = player.tileX;
      toTile = player.tileX + range;
    }
    else
    {
      fromTile = player.tileX - range;
      toTile = player.tileX;
    }
    int nearest = -1;
    int nearestDistance = 999;
    for (int i = this.enemies.length - 1; i >= 0; i--)
    {
      Sprite enemy;
      if (((enemy = this.enemies[i]).active) && (this.enemyStates[i] != 6) && (enemy.tileY == player.tileY) && ((enemy.type != 2) || (enemy.lastAnim != 7)))
      {
        int tile;
        int distance = Math.abs((tile = enemy.tileX) - player.tileX);
        if ((tile >= fromTile) && (tile <= toTile) && (distance < nearestDistance))
        {
          nearestDistance = distance;
          nearest = i;
        }
      }
    }
    if (nearest != -1)
    {
      this.weaponStrikeUsed = true;
      this.enemies[nearest].health -= (weaponSlot == 2 ? axeDamage[strengthLevel] & 0xFF : swordDamage[strengthLevel] & 0xFF);
      this.enemyStates[nearest] = 4;
    }
  }
  
  /**
   * Chooses the player's normal movement each tick. It first runs a fall or drop, then waits for
   * the current animation to end (idle 0 is always open), lets a scripted move press keys, and
   * picks the next animation from the one that just ended and the keys pressed.
   */
  private void updateMovement(Sprite sprite)
  {
    if (this.falling)
    {
      // A fall moves one tile per tick and counts tiles until ground.
      this.fallDistance += 1;
      sprite.posY += TileMap.tileSize;
      sprite.tileY = (sprite.posY / TileMap.tileSize);
      if (!this.tileMap.isOnGround(sprite)) {
        return;
      }
    }
    else if (this.droppingDown)
    {
      this.fallDistance += 1;
      // A drop moves down a tile per tick; if a ledge can be caught on the way, the player nudges
      // 2 pixels forward, snaps 10 pixels above the next row boundary and hangs (21).
      if (!this.tileMap.hasLanded(sprite))
      {
        sprite.posY += TileMap.tileSize;
        sprite.tileY = (sprite.posY / TileMap.tileSize);
        if (this.tileMap.canLandOnLedge(sprite))
        {
          this.droppingDown = false;
          sprite.posX += (sprite.facing == 1 ? 2 : -2);
          sprite.posY = ((sprite.tileY + 1) * TileMap.tileSize - 10);
          sprite.tileX = (sprite.posX / TileMap.tileSize);
          sprite.tileY = (sprite.posY / TileMap.tileSize);
          sprite.setAnimation(21, false);
          sprite.advance();
        }
        return;
      }
    }
    int prevAnim = sprite.currentAnim;
    boolean animEnded;
    if ((!(animEnded = sprite.advance())) && (prevAnim != 0)) {
      return;
    }
    // A scripted move sets direction flags as if keys were pressed. It ends when the x and y
    // targets and the facing are reached, or at once for modes 2 and 8, and it then releases its
    // script.
    if (this.autoMoveMode != -1)
    {
      int done = 0;
      int tileX = sprite.posX / TileMap.tileSize;
      int tileY = sprite.posY / TileMap.tileSize;
      if (this.walkTargetX != 0)
      {
        int dx;
        if (((dx = this.walkTargetX - tileX) <= 0) && ((this.autoMoveMode != 6) || (sprite.facing != 3)))
        {
          if ((dx >= 0) && ((this.autoMoveMode != 4) || (sprite.facing != 1))) {
            done = 1;
          } else {
            this.leftPressed = true;
          }
        }
        else {
          this.rightPressed = true;
        }
      }
      if (this.walkTargetY != 0)
      {
        int dy;
        if ((dy = this.walkTargetY - tileY) > 0) {
          this.downPressed = true;
        } else if (dy < 0) {
          this.upPressed = true;
        } else {
          done = 1;
        }
      }
      if (this.autoMoveFacing != 0) {
        if (sprite.facing == this.autoMoveFacing) {
          done = 1;
        } else if (this.autoMoveFacing == 3) {
          this.leftPressed = true;
        } else if (this.autoMoveFacing == 1) {
          this.rightPressed = true;
        }
      }
      if (this.autoMoveMode == 2)
      {
        this.upPressed = true;
        done = 1;
      }
      if (this.autoMoveMode == 8)
      {
        this.downPressed = true;
        done = 1;
      }
      if (done != 0)
      {
        this.autoMoveMode = -1;
        this.blockingScript = -1;
        this.keysHeld = 0;
      }
    }
    if ((this.autoWalk) && (this.upPressed)) {
      if (sprite.facing == 1) {
        this.rightPressed = true;
      } else {
        this.leftPressed = true;
      }
    }
    int heldFacing;
    if (this.leftPressed) {
      heldFacing = 3;
    } else if (this.rightPressed) {
      heldFacing = 1;
    } else {
      heldFacing = 0;
    }
    int anim = -1;
    switch (sprite.lastAnim)
    {
    case 1: 
    case 61: 
      // The end of a turn flips facing and plays the second half of the turn.
      anim = this.altMoveSet ? 62 : 2;
      sprite.facing = (sprite.facing == 1 ? 3 : 1);
      break;
    case 2: 
    case 62: 
      // A turn started for a jump across a gap (9) or a jump up (19) goes on to that jump;
      // otherwise it falls through to the normal choice.
      if (this.pendingJumpGap)
      {
        anim = 9;
        this.pendingJumpGap = false;
        break;
      }
      if (this.pendingJumpUp)
      {
        anim = 19;
        this.pendingJumpUp = false;
        break;
      }
    default: 
      if ((!this.rightPressed) && (!this.leftPressed))
      {
        // Up tries, in order: activate, ladder, ledge grab, drop down, rope, door, and walk.
        // Walking with up sets autoWalk.
        if (this.upPressed)
        {
          if (this.tileMap.canActivate(sprite))
          {
            anim = 18;
            this.keysHeld = 0;
          }
          else if (this.tileMap.canClimbLadder(sprite))
          {
            anim = 6;
          }
          else if (this.tileMap.canGrabLedge(sprite))
          {
            anim = 10;
          }
          else if (this.tileMap.canDropDown(sprite))
          {
            anim = 15;
          }
          else if (this.tileMap.canClimbRope(sprite))
          {
            anim = 51;
          }
          else if (this.tileMap.canEnterDoor(sprite))
          {
            anim = 14;
          }
          else if (this.tileMap.canWalk(sprite))
          {
            anim = 3;
            this.autoWalk = true;
          }
        }
        else if (this.downPressed)
        {
          // Down raises the guard (11) and resets the blocked-hit count.
          anim = 11;
          this.blocking = true;
          this.blockedHits = 0;
        }
        else if (this.firePressed)
        {
          // Behind an adjacent enemy, fire starts a grab struggle (except on types 2 and 4, which
          // get a kick). Facing an enemy it kicks, and otherwise it uses the weapon or fires an
          // arrow when the bow is ready.
          if (this.enemyAdjacent)
          {
            if (this.enemyFacingAway)
            {
              this.grabTileX = this.enemies[this.adjacentEnemy].tileX;
              if ((this.enemies[this.adjacentEnemy].type != 2) && (this.enemies[this.adjacentEnemy].type != 4)) {
                startStruggle(this.adjacentEnemy, 2);
              } else {
                anim = 17;
              }
            }
            else
            {
              anim = 17;
            }
          }
          else if (weaponSlot == 2)
          {
            this.keysHeld = 0;
            anim = 5;
            strikeWithWeapon();
          }
          else if (weaponSlot == 1)
          {
            anim = 23;
            strikeWithWeapon();
          }
          else if ((bowLevel >= 0) && (this.arrowTicks == 0) && (this.rangedCooldown == 0))
          {
            anim = 16;
          }
        }
      }
      else if (sprite.facing == heldFacing)
      {
        // Moving the way the player faces walks, or turns first to jump a gap or jump up; moving
        // the other way starts a turn.
        if ((this.tileMap.canWalk(sprite)) && (!isBlocked(player, false)))
        {
          anim = this.altMoveSet ? 54 : 3;
        }
        else if (this.tileMap.canJumpGap(sprite, true))
        {
          anim = 1;
          this.pendingJumpGap = true;
        }
        else if (this.tileMap.canJumpUp(sprite, true))
        {
          anim = 1;
          this.pendingJumpUp = true;
        }
      }
      else
      {
        anim = this.altMoveSet ? 61 : 1;
      }
      break;
    case 3: 
    case 4: 
    case 54: 
    case 55: 
      // The walk loop stops when the direction is released, the facing differs, the tile is not
      // walkable or an enemy blocks. Only the up bit is kept held.
      if (((!this.rightPressed) && (!this.leftPressed)) || (sprite.facing != heldFacing) || (!this.tileMap.canWalk(sprite)) || (isBlocked(player, false)))
      {
        this.keysHeld &= 0x4;
        this.autoWalk = false;
        break;
      }
      if (this.altMoveSet)
      {
        anim = prevAnim == 54 ? 55 : 54;
        break;
      }
      anim = prevAnim == 3 ? 4 : 3;
      break;
    case 6: 
    case 9: 
    case 10: 
    case 56: 
      // After a climb, if the tile one ahead and two up is free the player either stands (7) or
      // starts falling; if it is solid the player hangs (21).
      if (!this.tileMap.isSolidRelative(sprite, 1, -2))
      {
        if (this.tileMap.isOnGround(sprite))
        {
          anim = 7;
          break;
        }
        this.falling = true;
        this.fallDistance = 0;
        break;
      }
      anim = 21;
      break;
    case 11: 
      // The guard pose holds until up, left, right or fire lowers it with animation 12.
      if ((!this.upPressed) && (!this.leftPressed) && (!this.rightPressed) && (!this.firePressed)) {
        return;
      }
      anim = 12;
      this.blocking = false;
      break;
    case 15: 
      // A drop ends on landing. Six or more tiles is fatal, with a vibrate and a death count;
      // otherwise the player lands with 20. If not landed yet, the drop starts.
      if (this.tileMap.hasLanded(sprite))
      {
        this.droppingDown = false;
        if (this.fallDistance >= 6)
        {
          GMIDlet.vibrate(100);
          player.health = 0;
          anim = 22;
          this.deathTimer = 30;
          GameCanvas.statsBuffer[5] += 1;
          break;
        }
        anim = 20;
        break;
      }
      sprite.posY += TileMap.tileSize;
      this.droppingDown = true;
      this.fallDistance = 0;
      return;
    case 16: 
      anim = 0;
      shootArrow();
      break;
    case 17: 
      // A kick from movement mode deals a fixed 6 points and starts a fight with that enemy.
      if (this.adjacentEnemy != -1)
      {
        this.enemies[this.adjacentEnemy].health -= 6;
        this.enemyStates[this.adjacentEnemy] = 4;
        this.otherAttackUsed = true;
      }
      anim = 0;
      break;
    case 21: 
      // Landing from a fall of 6 tiles or more is fatal; a shorter fall stands up (7).
      if (this.falling)
      {
        this.falling = false;
        if (this.fallDistance >= 6)
        {
          GMIDlet.vibrate(100);
          player.health = 0;
          sprite.posY += TileMap.tileSize + 6;
          this.deathTimer = 30;
          anim = 22;
          GameCanvas.statsBuffer[5] += 1;
          break;
        }
        anim = 7;
        break;
      }
      // While hanging, down or back lets go (standing if on ground, hanging lower with 57 if
      // possible, else falling). Up or forward climbs (8), and no key keeps hanging.
      if ((!this.downPressed) && (!this.backPressed))
      {
        if ((!this.upPressed) && (!this.forwardPressed))
        {
          anim = 21;
          break;
        }
        anim = 8;
        this.keysHeld = 0;
        break;
      }
      if (this.tileMap.isOnGround(sprite))
      {
        anim = 7;
        this.keysHeld = 0;
        break;
      }
      if (this.tileMap.canHang(sprite))
      {
        anim = 57;
        break;
      }
      this.falling = true;
      this.fallDistance = 0;
      this.keysHeld = 0;
      return;
    case 22: 
      break;
    case 45: 
    case 46: 
    case 51: 
    case 57: 
      // On a rope or ladder, up climbs over the top (56) when the tile one ahead and three up is
      // solid with free space above, or keeps climbing (45). Down steps off (52) onto solid ground
      // or climbs down (46).
      if (this.upPressed)
      {
        if ((this.tileMap.isSolidRelative(sprite, 1, -3)) && (!this.tileMap.isSolidRelative(sprite, 1, -4)))
        {
          anim = 56;
          break;
        }
        if (this.tileMap.canContinueClimb(sprite)) {
          anim = 45;
        }
        break;
      }
      if (this.downPressed)
      {
        if (this.tileMap.isSolidRelative(sprite, 0, 1))
        {
          anim = 52;
          break;
        }
        anim = 46;
        break;
      }
      return;
    }
    // A script's forced animation replaces any choice and releases the script that forced it.
    if (this.forcedAnim != -1)
    {
      anim = this.forcedAnim;
      this.forcedAnim = -1;
      this.blockingScript = -1;
    }
    // With nothing chosen after an animation ends, the player idles and snaps to the tile centre.
    if ((anim == -1) && (animEnded))
    {
      anim = this.altMoveSet ? 53 : 0;
      moveToTile(player, player.tileX);
    }
    if (anim != -1)
    {
      sprite.setAnimation(anim, false);
      sprite.advance();
    }
  }
  
  /**
   * Starts a 15-pixel arrow 33 pixels above the feet, pointing the way the player faces. With
   * arrowRange 6, tileSize 16 and arrowSpeed 8 it lives 12 ticks.
   */
  private void shootArrow()
  {
    this.arrowTicks = (arrowRange * TileMap.tileSize / arrowSpeed);
    this.arrowY = (player.posY - 33);
    this.arrowVelocity = (player.facing == 1 ? arrowSpeed : -arrowSpeed);
    this.arrowRow = player.tileY;
    if (player.facing == 1)
    {
      this.arrowLeft = player.posX;
      this.arrowRight = (this.arrowLeft + 15);
      return;
    }
    this.arrowRight = player.posX;
    this.arrowLeft = (this.arrowRight - 15);
  }
  
  /**
   * Starts a struggle of the given mode against enemy index and puts that enemy in the fighting
   * state. The meter starts at half. With max 40, threshold 75% and slow 200% of a 100 ms decay,
   * the meter slows above 30 to one point per 200 ms.
   */
  private void startStruggle(int index, int mode)
  {
    this.otherAttackUsed = true;
    Sprite enemy = this.enemies[index];
    this.enemyStates[index] = 4;
    this.struggleEnemy = enemy;
    int type = enemy.type;
    this.struggleMode = mode;
    this.struggleMax = struggleParams[(3 * type)];
    this.struggleBoost = struggleParams[(3 * type + 1)];
    this.struggleDecayTime = struggleParams[(3 * type + 2)];
    this.struggleValue = (this.struggleMax / 2);
    this.struggleThreshold = (struggleThresholdPercent * this.struggleMax / 100);
    this.struggleSlowDecayTime = (struggleSlowPercent * this.struggleDecayTime / 100);
    this.struggleTime = 0;
    // Type 0 uses the light sprite, type 3 the heavy one, and other types the default.
    switch (type)
    {
    case 0: 
      this.struggleSprite = this.struggleSpriteLight;
      break;
    case 3: 
      this.struggleSprite = this.struggleSpriteHeavy;
      break;
    default: 
      this.struggleSprite = this.struggleSpriteDefault;
    }
    this.struggleSprite.setAnimation(0, false);
    this.struggleSprite.setTile(player.tileX, player.tileY);
    this.struggleSprite.facing = player.facing;
  }
  
  /**
   * Ends a struggle. Winning a player grab removes the enemy and plays the win animation (mode 1).
   * Winning an enemy grab takes 80 from the enemy, and losing costs the player 3 units; in those
   * two cases the enemy returns to its grab tile.
   */
  private void endStruggle(boolean won)
  {
    if (won)
    {
      if (this.struggleMode == 2)
      {
        this.struggleMode = 1;
        this.struggleSprite.setAnimation(1, false);
        this.struggleEnemy.active = false;
        this.struggleEnemy.health = -9999;
        return;
      }
      if (this.struggleMode == 3) {
        this.struggleEnemy.health -= 80;
      }
    }
    else
    {
      damagePlayer(3, true);
    }
    this.struggleEnemy.tileX = this.grabTileX;
    this.struggleEnemy.posX = TileMap.tileCenterPixel(this.grabTileX);
    this.struggleEnemy.setAnimation(0, false);
    this.struggleSprite = null;
    this.struggleMode = 0;
  }
  
  /**
   * For type 3 the enemy turns if the player is behind it, then charges (19) from more than 2
   * tiles, closes in (2) at 2 and strikes (1) when adjacent. Other types face the player, play 6
   * and deal 1 unit.
   */
  public final void attackPlayer(Sprite enemy)
  {
    if (enemy.type == 3)
    {
      int dx = enemy.tileX - player.tileX;
      // dx times the facing sign is positive when the enemy is ahead of the player in its facing
      // direction, so the player is behind it.
      if (dx * (enemy.facing == 1 ? 1 : -1) > 0)
      {
        enemy.setAnimation(17, false);
        enemy.advance();
        return;
      }
      int distance;
      if ((distance = Math.abs(dx)) > 2)
      {
        enemy.setAnimation(19, false);
        enemy.advance();
      }
      else if (distance > 1)
      {
        enemy.setAnimation(2, false);
        enemy.advance();
      }
      else
      {
        enemy.setAnimation(1, false);
        enemy.advance();
      }
      return;
    }
    enemy.facing = (player.posX > enemy.posX ? 1 : 3);
    enemy.setAnimation(6, false);
    damagePlayer(1, true);
  }
  
  /**
   * Sets sightMin..sightMax to the tiles from the sprite to range tiles in its facing direction,
   * using sightRange for kind 0 and alertRange for kind 1.
   */
  private void computeSight(Sprite sprite, int rangeKind)
  {
    byte range = 0;
    switch (rangeKind)
    {
    case 0: 
      range = sightRange[sprite.type];
      break;
    case 1: 
      range = alertRange[sprite.type];
      break;
    }
    if (sprite.facing == 1)
    {
      this.sightMin = sprite.tileX;
      this.sightMax = (sprite.tileX + range);
      return;
    }
    this.sightMin = (sprite.tileX - range);
    this.sightMax = sprite.tileX;
  }
  
  /**
   * True when the player is on the enemy's row, or hanging two rows above it, inside its sight
   * interval, and no tile at row player.tileY - 2 strictly between them is blocked. For the enemy
   * on tile 5 and the player on 9, tiles 6-8 are checked.
   */
  private boolean canSeePlayer(Sprite enemy, int rangeKind)
  {
    this.playerAbove = ((player.currentAnim == 21) && (player.tileY == enemy.tileY - 2));
    if ((player.tileY == enemy.tileY) || (this.playerAbove))
    {
      computeSight(enemy, rangeKind);
      if ((player.tileX >= this.sightMin) && (player.tileX <= this.sightMax))
      {
        int fromTile;
        int toTile;
        if (enemy.tileX < player.tileX)
        {
          fromTile = enemy.tileX;
          toTile = player.tileX;
        }
        else
        {
          toTile = enemy.tileX;
          fromTile = player.tileX;
        }
        fromTile++;
        toTile--;
        for (int tile = fromTile; tile <= toTile; tile++) {
          if (this.tileMap.isBlocked(tile, player.tileY - 2)) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Marks for alert every active enemy on the source's row whose normal sight range covers the
   * source's tile; those enemies wake on their next update.
   */
  private void alertNeighbours(Sprite source)
  {
    for (int i = 0; i < this.enemies.length; i++)
    {
      Sprite other;
      if (((other = this.enemies[i]).active) && (other.tileY == source.tileY))
      {
        computeSight(other, 0);
        if ((source.tileX >= this.sightMin) && (source.tileX <= this.sightMax)) {
          this.enemyAlerted[i] = true;
        }
      }
    }
  }
  
  /**
   * An arrow on the enemy's row whose left end is left of the enemy's left edge and whose right
   * end is right of its right edge hits. The arrow stops, damage follows bowLevel, a surviving
   * enemy turns to the player, and an idle enemy becomes alerted.
   */
  private void checkArrowHit(int index)
  {
    Sprite enemy = this.enemies[index];
    if ((this.arrowTicks > 0) && (this.arrowRow == enemy.tileY) && (this.arrowLeft < enemy.getLeftEdge()) && (this.arrowRight > enemy.getRightEdge()))
    {
      this.otherAttackUsed = true;
      this.arrowTicks = 0;
      enemy.health -= (arrowDamage[bowLevel] & 0xFF);
      if (enemy.health > 0) {
        enemy.facing = (player.tileX > enemy.tileX ? 1 : 3);
      }
      // After an arrow hit the enemy spots the player with sightRange instead of alertRange.
      this.enemyHitByArrow[index] = true;
      if (this.enemyStates[index] == 0)
      {
        this.enemyStates[index] = 1;
        this.enemyAlertTimers[index] = alertDelay[enemy.type];
      }
    }
  }
  
  /**
   * Runs one tick of a common enemy. It checks arrow hits, alert and sight transitions, hit frames
   * and adjacency, and then, when its animation ends, acts for its state: approach, wait, fight,
   * return home or the idle script.
   */
  private void updateEnemy(int index)
  {
    Sprite enemy = this.enemies[index];
    checkArrowHit(index);
    // When the alert countdown ends the enemy fights (4), or approaches (2) if the player is on
    // another row or blocking before combat started.
    if (this.enemyStates[index] == 1) {
      if (this.enemyAlertTimers[index] > 0) {
        this.enemyAlertTimers[index] -= 1;
      } else if (((this.blocking) && (!this.wasInCombat)) || (player.tileY != enemy.tileY)) {
        this.enemyStates[index] = 2;
      } else {
        this.enemyStates[index] = 4;
      }
    }
    if (this.enemyStates[index] != 4)
    {
      int rangeKind = this.enemyHitByArrow[index] ? 0 : 1;
      // An enemy that sees the player starts fighting. If the player is hanging above, a down
      // press is injected instead, which makes the player let go next tick.
      if (((!this.blocking) || (this.wasInCombat)) && (canSeePlayer(enemy, rangeKind))) {
        if (this.playerAbove) {
          this.keysLatched |= 0x8;
        } else {
          this.enemyStates[index] = 4;
        }
      }
    }
    boolean animEnded = enemy.advance();
    // Idle animation 0 counts as finished, so decisions are made on every tick while idle.
    if (enemy.currentAnim == 0) {
      animEnded = true;
    }
    // Types 3 and up damage through hit frames: 4 units for type 4, 2 for the others, or a blocked
    // hit.
    if ((enemy.type >= 3) && (enemy.isHitting()) && (player.collides(enemy))) {
      if (!this.blocking) {
        damagePlayer(enemy.type == 4 ? 4 : 2, true);
      } else {
        this.blockedHits += 1;
      }
    }
    if ((player.tileY == enemy.tileY) && ((player.tileX == enemy.tileX) || ((player.tileX == enemy.tileX - 1) && (player.facing == 1)) || ((player.tileX == enemy.tileX + 1) && (player.facing == 3))))
    {
      this.enemyAdjacent = true;
      this.adjacentEnemy = index;
      if (player.facing == enemy.facing) {
        this.enemyFacingAway = true;
      }
    }
    if (this.enemyStates[index] == 4) {
      this.inCombat = true;
    }
    if (this.enemyStates[index] == 1) {
      return;
    }
    // An idle enemy that sees the player, or was alerted by a neighbour, turns toward the player
    // and starts its alert countdown.
    if ((this.enemyStates[index] == 0) && ((((!this.blocking) || (this.wasInCombat)) && (canSeePlayer(enemy, 0))) || (this.enemyAlerted[index])))
    {
      this.enemyAlerted[index] = false;
      this.enemyStates[index] = 1;
      enemy.facing = (player.tileX > enemy.tileX ? 1 : 3);
      this.enemyAlertTimers[index] = alertDelay[enemy.type];
    }
    // Waiting lasts the 30 ticks set in state 2, then the enemy walks home.
    if (this.enemyStates[index] == 3) {
      if (this.enemyWaitTimers[index] > 0) {
        this.enemyWaitTimers[index] -= 1;
      } else {
        this.enemyStates[index] = 5;
      }
    }
    if ((!animEnded) && (enemy.currentAnim != 0)) {
      return;
    }
    // After the type 3 charges (9) or strikes (6), the state machine is skipped; the grab roll at
    // the end runs instead.
    if ((enemy.lastAnim != 9) && (enemy.lastAnim != 6))
    {
      enemy.posX = TileMap.tileCenterPixel(enemy.posX / TileMap.tileSize);
      int anim = -1;
      switch (this.enemyStates[index])
      {
      // The enemy walks toward a player more than 3 tiles away; when closer or unable to walk, it
      // waits.
      case 2: 
        if (animEnded)
        {
          int startWaiting = 0;
          if (Math.abs(player.tileX - enemy.tileX) > 3)
          {
            enemy.facing = (player.tileX > enemy.tileX ? 1 : 3);
            if (this.tileMap.canWalk(enemy))
            {
              anim = 2;
              enemy.targetTileX = (enemy.facing == 1 ? enemy.tileX + 1 : enemy.tileX - 1);
            }
            else
            {
              startWaiting = 1;
            }
          }
          else
          {
            startWaiting = 1;
          }
          if (startWaiting != 0)
          {
            this.enemyStates[index] = 3;
            this.enemyWaitTimers[index] = 30;
          }
        }
        break;
      case 3: 
        break;
      case 4: 
        // In a fight, an enemy whose player has left its row goes home. Other types hold at 4-6
        // tiles, walking in from beyond 6 and backing off below 4 on two of every three frames.
        // Type 3 charges from 3 tiles or strikes from 2, and type 4 walks in until adjacent.
        if (animEnded)
        {
          if (player.tileY != enemy.tileY)
          {
            this.enemyStates[index] = 5;
            return;
          }
          int dx;
          int distance = Math.abs(dx = enemy.tileX - player.tileX);
          enemy.facing = (dx >= 0 ? 3 : 1);
          if ((enemy.type != 3) && (enemy.type != 4))
          {
            if (distance > 6)
            {
              if (this.tileMap.canWalk(enemy))
              {
                if (!isBlocked(enemy, true))
                {
                  anim = 2;
                  enemy.targetTileX = (enemy.facing == 1 ? enemy.tileX + 1 : enemy.tileX - 1);
                }
              }
              else {
                this.enemyStates[index] = 5;
              }
            }
            else if ((distance < 4) && (this.tileMap.canStepBack(enemy))) {
              if (frameCount % 3 != 0)
              {
                anim = 3;
                enemy.targetTileX = (enemy.facing == 1 ? enemy.tileX - 1 : enemy.tileX + 1);
              }
              else
              {
                this.enemyAttackTimers[index] = 5;
              }
            }
          }
          else if ((enemy.type == 3) && (distance == 3))
          {
            anim = 9;
            this.grabTileX = enemy.tileX;
          }
          else if ((enemy.type == 3) && (distance == 2))
          {
            anim = 6;
            this.grabTileX = enemy.tileX;
          }
          else if (distance > 1)
          {
            if ((this.tileMap.canWalk(enemy)) && (!isBlocked(enemy, true)))
            {
              anim = 2;
              enemy.targetTileX = (enemy.facing == 1 ? enemy.tileX + 1 : enemy.tileX - 1);
            }
            else
            {
              this.enemyStates[index] = 5;
            }
          }
          if (anim == -1)
          {
            // Types 3 and up strike (1) when their timer runs out; the timer is then reset to
            // attackDelay plus nextInt() % 8, which can be from -7 to 7, and neighbours are
            // alerted.
            if (enemy.type >= 3)
            {
              if (this.enemyAttackTimers[index] > 0)
              {
                this.enemyAttackTimers[index] -= 1;
                break;
              }
              enemy.facing = (player.tileX > enemy.tileX ? 1 : 3);
              anim = 1;
              this.enemyAttackTimers[index] = (attackDelay[enemy.type] + random.nextInt() % 8);
              alertNeighbours(enemy);
              break;
            }
            // positive timer counts down an attack, negative counts up a pause
            int timer;
            // During a burst each decision deals 3 units (type 2) or 1, and a blocked burst counts
            // one blocked hit at its end. With attackDelay 20 and a random part of 5 the pause is
            // 15 ticks, followed by a burst of recoverDelay plus -3..3 ticks.
            if ((timer = this.enemyAttackTimers[index]) > 0)
            {
              timer--;
              anim = 1;
              if (!this.blocking) {
                damagePlayer(enemy.type == 2 ? 3 : 1, true);
              } else if (timer == 0) {
                this.blockedHits += 1;
              }
              if (timer == 0) {
                timer = -attackDelay[enemy.type] + random.nextInt() % 8;
              }
            }
            else if (++timer >= 0)
            {
              timer = recoverDelay[enemy.type] + random.nextInt() % 4;
              alertNeighbours(enemy);
            }
            this.enemyAttackTimers[index] = timer;
          }
        }
        break;
      case 5: 
        // Returning home walks one tile at a time to startTileX, then restores facing, goes idle
        // and restarts its script.
        if (animEnded)
        {
          if (enemy.tileX > enemy.startTileX)
          {
            enemy.facing = 3;
            anim = 2;
            enemy.targetTileX = (enemy.facing == 1 ? enemy.tileX + 1 : enemy.tileX - 1);
            break;
          }
          if (enemy.tileX < enemy.startTileX)
          {
            enemy.facing = 1;
            anim = 2;
            enemy.targetTileX = (enemy.facing == 1 ? enemy.tileX + 1 : enemy.tileX - 1);
            break;
          }
          enemy.facing = enemy.startDirection;
          this.enemyStates[index] = 0;
          this.enemyCounters[index] = 0;
          enemy.scriptPos = 0;
          enemy.repeatCount = 0;
        }
        break;
      default: 
        // Idle enemies run their own script, which starts over when it reaches the end.
        runObjectScript(enemy, this.enemyScripts[index], animEnded);
        if (enemy.scriptPos == -1) {
          enemy.scriptPos = 0;
        }
        return;
      }
      if (anim != -1)
      {
        enemy.setAnimation(anim, false);
        enemy.advance();
      }
      return;
    }
    // The roll happens after a type 3 charge or strike ends: with nextInt() & 0xFF below 50, 50 of
    // 256 values (about 20%), the enemy starts a grab struggle (mode 3).
    enemy.lastAnim = -1;
    if ((random.nextInt() & 0xFF) < 50) {
      startStruggle(index, 3);
    }
  }
  
  /**
   * Steps a sprite's byte script. A pending wait counts down first (when it ends, trackA is
   * cleared and currentAnim set to -1). Pending step repeats run next, and then a new command is
   * read once the animation has ended. At the end scriptPos becomes -1, and the caller decides
   * whether to loop.
   */
  public static final void runObjectScript(Sprite sprite, byte[] script, boolean animEnded)
  {
    if (sprite.waitTicks > 0)
    {
      sprite.waitTicks -= 1;
      if (sprite.waitTicks == 0)
      {
        sprite.trackA = null;
        sprite.currentAnim = -1;
        return;
      }
      if (sprite.currentAnim == -1) {
        sprite.setAnimation(0, false);
      }
      return;
    }
    if (!animEnded) {
      return;
    }
    if (sprite.repeatCount > 0)
    {
      sprite.targetTileX = (sprite.facing == 1 ? sprite.tileX + 1 : sprite.tileX - 1);
      sprite.repeatCount -= 1;
      sprite.setAnimation(sprite.repeatAnim, false);
      sprite.advance();
      return;
    }
    if (sprite.scriptPos >= script.length)
    {
      sprite.scriptPos = -1;
      return;
    }
    execObjectCommand(sprite, script);
  }
  
  /**
   * Runs one command. 1 faces left and 2 right; 3 n walks n steps; 4 n waits n ticks; 5 a plays
   * animation a; 6 a n repeats animation a n times; 7 restarts; 8 x y f moves to a tile and faces
   * right unless f is 0. Other opcodes take no operands.
   */
  public static final void execObjectCommand(Sprite sprite, byte[] script)
  {
    switch (script[(sprite.scriptPos++)])
    {
    case 1: 
      sprite.facing = 3;
      return;
    case 2: 
      sprite.facing = 1;
      return;
    case 3: 
      sprite.targetTileX = (sprite.facing == 1 ? sprite.tileX + 1 : sprite.tileX - 1);
      sprite.repeatAnim = 2;
      sprite.repeatCount = script[(sprite.scriptPos++)];
      return;
    case 4: 
      sprite.waitTicks = script[(sprite.scriptPos++)];
      return;
    case 5: 
      sprite.setAnimation(script[(sprite.scriptPos++)], false);
      sprite.advance();
      return;
    case 6: 
      sprite.repeatAnim = script[(sprite.scriptPos++)];
      sprite.repeatCount = script[(sprite.scriptPos++)];
      return;
    case 7: 
      sprite.scriptPos = 0;
      return;
    case 8: 
      sprite.setTile(script[(sprite.scriptPos++)], script[(sprite.scriptPos++)]);
      sprite.facing = (script[(sprite.scriptPos++)] == 0 ? 3 : 1);
      break;
    }
  }
  
  /**
   * Handles each active pickup the player overlaps. Item pickups raise the bow (animation 0),
   * strength (1) or axe (2) level without lowering it, with a message that depends on whether the
   * item was owned. Collectibles start the flash, and every touched pickup is deactivated.
   */
  private void collectPickups()
  {
    for (int i = 0; i < this.pickups.length; i++)
    {
      Sprite pickup;
      if ((pickup = this.pickups[i]).active)
      {
        int kind = pickup.spriteIndex;
        if (player.collides(pickup))
        {
          if (kind == itemCategory) {
            switch (pickup.currentAnim)
            {
            case 0: 
              showMessage(bowLevel >= 0 ? GameCanvas.getText(4, 6) : GameCanvas.getText(3, 6), 2);
              bowLevel = pickup.itemLevel > bowLevel ? pickup.itemLevel : bowLevel;
              break;
            case 1: 
              showMessage(GameCanvas.getText(4, 4), 2);
              strengthLevel = pickup.itemLevel > strengthLevel ? pickup.itemLevel : strengthLevel;
              break;
            case 2: 
              showMessage(axeLevel >= 0 ? GameCanvas.getText(4, 5) : GameCanvas.getText(5, 12), 2);
              axeLevel = pickup.itemLevel > axeLevel ? pickup.itemLevel : axeLevel;
              break;
            }
          } else if (kind == GameCanvas.collectibleTemplate) {
            this.pickupFlash = 25;
          }
          pickup.active = false;
        }
      }
    }
  }
  
  /**
   * Maps a key code to one input bit; 48-57 are the MIDP Canvas.KEY_NUM0..KEY_NUM9 codes. While a
   * message is open the keys map to paging bits. Otherwise each digit returns no bit when
   * disabledKeys has that digit set, and the soft key (-7) and zero (48) are never disabled.
   */
  public final int mapKey(int keyCode)
  {
    if (this.messageLines != null)
    {
      if ((keyCode == -1) || (keyCode == 50)) {
        return 32;
      }
      if ((keyCode == -2) || (keyCode == 56)) {
        return 16;
      }
      if ((keyCode == -7) || (keyCode == -5) || (keyCode == 0) || (keyCode == 53)) {
        return 64;
      }
      if ((keyCode == -4) || (keyCode == 54)) {
        return 128;
      }
      return 0;
    }
    switch (keyCode)
    {
    case -1: 
    case 50: 
      return this.disabledKeys[2] ? 0 : 4;
    case -2: 
    case 56: 
      return this.disabledKeys[8] ? 0 : 8;
    case -3: 
    case 52: 
      return this.disabledKeys[4] ? 0 : 2;
    case -4: 
    case 54: 
      return this.disabledKeys[6] ? 0 : 1;
    case -5: 
    case 53: 
      return this.disabledKeys[5] ? 0 : 128;
    case -7: 
      return 256;
    case 48: 
      return 512;
    case 49: 
      return this.disabledKeys[1] ? 0 : 16;
    case 51: 
      return this.disabledKeys[3] ? 0 : 32;
    }
    return 0;
  }
  
  /**
   * Starts script index with two arguments unless it is already running; commands begin at 7 with
   * no delay. It returns the script's stored value at [6] (values above 1 become 0), or -1 when
   * index is negative or the script is running.
   */
  public static final short startScript(int index, int firstArg, int secondArg)
  {
    if (index >= 0)
    {
      if (index == endScriptA) {
        SoundPlayer.playSound(3);
      } else if (index == endScriptB) {
        SoundPlayer.playSound(4);
      }
      if (!isRunning(scripts[index]))
      {
        short[] scriptData;
        short header = (scriptData = scripts[index])[6];
        scriptData[0] = 7;
        scriptData[2] = 0;
        scriptData[1] = 0;
        scriptData[3] = ((short)firstArg);
        scriptData[4] = ((short)secondArg);
        if (header > 1) {
          return 0;
        }
        return header;
      }
    }
    return -1;
  }
  
  public static final boolean isRunning(short[] script)
  {
    if ((script != null) && (script[0] > 0)) {
      return true;
    }
    return false;
  }
  
  /**
   * Looks up the object a script refers to: 0 player, 1 enemy, 2 prop, 3 scenery, 4 attachment,
   * other values null. A prop lookup records the frame, so restoreCheckpoint resets that prop.
   */
  private Sprite objectAt(int kind, int index)
  {
    switch (kind)
    {
    case 0: 
      return player;
    case 1: 
      return this.enemies[index];
    case 2: 
      this.propTouched[index] = frameCount;
      return this.props[index];
    case 3: 
      return this.scenery[index];
    case 4: 
      return this.attachments[index];
    }
    return null;
  }
  
  /**
   * Runs script index for one tick. The delay in [1] is decremented, and each time it passes from
   * 0 to -1 the next command runs, reading its opcode, its own delay and its operands. A delay of
   * d runs the next command d + 1 ticks later, and a delay of 0 runs it in the same tick.
   */
  public final void stepScript(int index)
  {
    if (index == this.blockingScript) {
      return;
    }
    int ranCommand = 0;
    short[] scriptData;
    if (((scriptData = scripts[index]) != null) && (scriptData[0] > 0))
    {
      while (--scriptData[1] == -1)
      {
        ranCommand = 1;
        if (this.messageAutoClose)
        {
          this.messageLines = null;
          this.messageAutoClose = false;
        }
        // At the end of the program the loop count rises. When it reaches a positive limit at [5]
        // the script stops, and finishing an end script ends the level; otherwise the program
        // restarts at 7.
        if (scriptData[0] == scriptData.length)
        {
          if ((++scriptData[2] >= scriptData[5]) && (scriptData[5] > 0))
          {
            scriptData[0] = 0;
            if ((index == endScriptA) || (index == endScriptB))
            {
              endScriptA = -1;
              endScriptB = -1;
              finishLevel(-1);
            }
            return;
          }
          scriptData[0] = 7;
          scriptData[1] = 0;
        }
        short opcode = scriptData[(scriptData[0]++)];
        scriptData[1] = scriptData[(scriptData[0]++)];
        switch (opcode)
        {
        // Fixes the camera on a scaled point at the given speed; a speed of 0 or less jumps at
        // once.
        case 0: 
          this.cameraFollow = false;
          this.cameraTargetX = scriptData[(scriptData[0]++)];
          this.cameraTargetY = scriptData[(scriptData[0]++)];
          this.cameraTargetX = (21 * this.cameraTargetX / 16);
          this.cameraTargetY = (21 * this.cameraTargetY / 16);
          cameraSpeed = scriptData[(scriptData[0]++)];
          if (cameraSpeed <= 0) {
            cameraSpeed = Integer.MAX_VALUE;
          }
          break;
        case 1: 
          this.cameraFollow = true;
          this.cameraZone = -1;
          cameraSpeed = scriptData[(scriptData[0]++)];
          if (cameraSpeed <= 0) {
            cameraSpeed = Integer.MAX_VALUE;
          }
          break;
        case 2: 
          this.inputLocked = true;
          this.keysHeld = 0;
          break;
        case 3: 
          this.inputLocked = false;
          break;
        // A nonzero operand freezes gameplay updates until a later opcode 5 with 0.
        case 5: 
          this.scriptPause = (scriptData[(scriptData[0]++)] != 0);
          break;
        case 6: 
          // Clears a main-layer tile to 0; opcode 44 instead writes its value plus 3.
          this.layers[this.mainLayer].setTile(scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)], (byte)0);
          break;
        case 17: 
          this.pickups[scriptData[(scriptData[0]++)]].active = false;
          break;
        case 18: 
          this.shakeIndex = (shakeOffsets.length >> 1);
          GMIDlet.vibrate(100);
          break;
        case 19: 
          // Starts prop script n on an object and makes it active from the top of the script.
          Sprite restarted;
          (restarted = objectAt(scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)])).scriptId = scriptData[(scriptData[0]++)];
          restarted.scriptPos = 0;
          restarted.waitTicks = 0;
          restarted.repeatCount = 0;
          restarted.currentAnim = -1;
          restarted.active = true;
          break;
        case 39: 
          for (int i = 0; i < this.disabledKeys.length; i++) {
            this.disabledKeys[i] = false;
          }
          this.keysHeld = 0;
          break;
        case 40: 
          for (int i = 0; i < this.disabledKeys.length; i++) {
            this.disabledKeys[i] = true;
          }
          this.keysHeld = 0;
          break;
        case 41: 
          this.disabledKeys[scriptData[(scriptData[0]++)]] = false;
          break;
        case 42: 
          objectAt(scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)]).active = true;
          break;
        case 43: 
          objectAt(scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)]).active = false;
          break;
        case 44: 
          short tileX = scriptData[(scriptData[0]++)];
          short tileY = scriptData[(scriptData[0]++)];
          int tile = scriptData[(scriptData[0]++)] + 3;
          this.layers[this.mainLayer].setTile(tileX, tileY, (byte)tile);
          break;
        case 45: 
          // Operands are left tile, right tile (or -1) and whether the camera is bounded too.
          setBounds(scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)] != 0);
          break;
        case 46: 
          // Holds this script until keyPressed sees the given key bit.
          this.awaitedKey = scriptData[(scriptData[0]++)];
          this.blockingScript = index;
          break;
        case 48: 
          finishLevel(scriptData[(scriptData[0]++)]);
          break;
        case 50: 
          Sprite initialised = objectAt(scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)]);
          short anim = scriptData[(scriptData[0]++)];
          initialised.init();
          initialised.active = true;
          initialised.setAnimation(anim, false);
          break;
        // Starts another script with two arguments; one more operand follows them and is skipped.
        case 54: 
          short otherScript = scriptData[(scriptData[0]++)];
          short firstArg = scriptData[(scriptData[0]++)];
          short secondArg = scriptData[(scriptData[0]++)];
          scriptData[0]++;
          startScript(otherScript, firstArg, secondArg);
          break;
        case 56: 
          Sprite animated;
          (animated = objectAt(scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)])).setAnimation(scriptData[(scriptData[0]++)], false);
          animated.active = true;
          break;
        case 70: 
          // Walks the player to a tile target in a given mode with input locked, holding this
          // script until updateMovement reaches the target.
          this.walkTargetX = scriptData[(scriptData[0]++)];
          this.walkTargetY = scriptData[(scriptData[0]++)];
          this.autoMoveFacing = 0;
          this.autoMoveMode = scriptData[(scriptData[0]++)];
          this.blockingScript = index;
          this.inputLocked = true;
          this.keysHeld = 0;
          break;
        // Enters aiming: music 2, cooldowns cleared, and a wipe that ends by activating the given
        // sequence and releasing this script.
        case 71: 
          this.musicId = 2;
          SoundPlayer.playSound(this.musicId);
          GMIDlet.vibrate(100);
          this.aimMode = true;
          this.aimAllowed = true;
          this.aimEnabled = true;
          this.jumpCooldown = 0;
          this.throwCooldown = 0;
          this.keysHeld = 0;
          this.pendingSequence = scriptData[(scriptData[0]++)];
          this.blockingScript = index;
          this.fadeProgress = 0;
          break;
        case 72: 
          this.musicId = 1;
          SoundPlayer.playSound(this.musicId);
          this.activeSequence = null;
          this.aimMode = false;
          this.keysHeld = 0;
          break;
        case 74: 
          short frameTick = scriptData[(scriptData[0]++)];
          short objectIndex = scriptData[(scriptData[0]++)];
          if (this.activeSequence != null) {
            this.activeSequence.spawn(objectIndex, frameTick);
          }
          break;
        case 75: 
          // Holds this script until the active sequence has no more than this many active objects.
          this.waitStep = scriptData[(scriptData[0]++)];
          this.waitingForSequence = true;
          this.blockingScript = index;
          break;
        case 76: 
          // Turns the player (0 to the left, otherwise to the right) as a held scripted move.
          short direction = scriptData[(scriptData[0]++)];
          this.blockingScript = index;
          this.autoMoveMode = (direction == 0 ? 4 : 6);
          this.walkTargetX = 0;
          this.walkTargetY = 0;
          this.autoMoveFacing = (direction == 0 ? 3 : 1);
          this.inputLocked = true;
          this.keysHeld = 0;
          break;
        case 77: 
          this.letterboxTarget = scriptData[(scriptData[0]++)];
          break;
        case 78: 
          // Locks input and holds this script until the player's next movement decision plays the
          // given animation.
          this.inputLocked = true;
          this.forcedAnim = scriptData[(scriptData[0]++)];
          this.blockingScript = index;
          break;
        case 81: 
          saveCheckpoint(scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)]);
          break;
        case 83: 
          this.tileMap.setEntryHidden(scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)] == 0);
          break;
        case 84: 
          // Operands: text group, text index, close mode (1 closes by itself when the next command
          // runs) and portrait frame.
          short textGroup = scriptData[(scriptData[0]++)];
          short textIndex = scriptData[(scriptData[0]++)];
          switch (scriptData[(scriptData[0]++)])
          {
          case 0: 
            this.messageAutoClose = false;
            break;
          case 1: 
            this.messageAutoClose = true;
            break;
          }
          showMessage(GameCanvas.getText(textGroup, textIndex), scriptData[(scriptData[0]++)]);
          break;
        case 85: 
          // Marks an object with a marker; the height operand is scaled by 21/16.
          this.markedSprite = objectAt(scriptData[(scriptData[0]++)], scriptData[(scriptData[0]++)]);
          this.markerIndex = scriptData[(scriptData[0]++)];
          this.markerHeight = (21 * scriptData[(scriptData[0]++)] / 16);
          break;
        case 86: 
          this.markedSprite = null;
          break;
        case 87: 
          this.aimEnabled = (scriptData[(scriptData[0]++)] != 0);
          break;
        case 88: 
          this.aimAllowed = (scriptData[(scriptData[0]++)] != 0);
          break;
        case 89: 
          // 0 turns the alternate movement set on, any other value turns it off.
          this.altMoveSet = (scriptData[(scriptData[0]++)] == 0);
          break;
        }
        // Fast forward zeroes each delay, so every remaining command runs in this tick.
        if (this.fastForward) {
          scriptData[1] = 0;
        }
      }
      if ((this.fastForward) && (ranCommand == 0)) {
        scriptData[1] = 0;
      }
    }
  }
  
  /**
   * Stores the player bounds in pixels; -1 stays -1, meaning no bound on that side.
   */
  private void setBounds(int left, int right, boolean boundCamera)
  {
    this.boundLeft = left;
    this.boundRight = right;
    this.cameraBounded = boundCamera;
    if (this.boundLeft != -1) {
      this.boundLeft *= TileMap.tileSize;
    }
    if (this.boundRight != -1) {
      this.boundRight *= TileMap.tileSize;
    }
  }
  
  /**
   * Reads level id, unlocked count, the final-stats flag, packed equipment and the stats array, in
   * the order writeProgress writes them. With no stream only levelId is reset.
   */
  public static final void readProgress(DataInputStream stream)
    throws IOException
  {
    if (stream == null)
    {
      levelId = 0;
      return;
    }
    levelId = stream.readByte();
    unlockedLevels = stream.readByte();
    GameCanvas.finalStatsShown = stream.readBoolean();
    loadEquipment(stream.readByte());
    stream.read(GameCanvas.levelStats);
  }
  
  /**
   * The packed byte holds item levels only; bits 6-7 (weapon slot) are written as 0.
   */
  public static final void writeProgress(DataOutputStream stream)
    throws IOException
  {
    stream.writeByte(levelId);
    stream.writeByte(unlockedLevels);
    stream.writeBoolean(GameCanvas.finalStatsShown);
    stream.writeByte(bowLevel & 0x3 | (strengthLevel & 0x3) << 2 | (axeLevel & 0x3) << 4);
    stream.write(GameCanvas.levelStats);
  }
  
  /**
   * Draws the health frame centred at the top and blacks out the missing part. With a 56-pixel
   * frame and half health the inner 50 pixels show 25 lit and 25 black.
   */
  private void drawHealth()
  {
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY() + hudTop);
    graphics.setClip(0, 0, viewWidth, viewHeight + hudTop);
    int frameWidth = GMIDlet.getImageWidth(6);
    int frameX = viewWidth - frameWidth >> 1;
    GMIDlet.drawImage(6, frameX, 0, 20);
    int innerWidth;
    int litWidth = (innerWidth = frameWidth - 6) * player.health / player.maxHealth;
    graphics.setColor(0);
    graphics.fillRect(frameX + 3 + litWidth, 2, innerWidth - litWidth, 5);
  }
  
  /**
   * Draws level + 1 red dots, 6 pixels apart.
   */
  private void drawLevelDots(int x, int y, int level)
  {
    graphics.setColor(16711680);
    for (int i = 0; i <= level; i++)
    {
      graphics.fillRect(x, y, 2, 2);
      x += 6;
    }
  }
  
  /**
   * Centres the cursor on the target's hit box. With no target it points ahead of the player
   * according to the aim level, in half tiles: level 1 with tileSize 16 places it 72 pixels ahead
   * and 72 up.
   */
  public final void updateCursor()
  {
    if (this.target != null)
    {
      if (!this.cursorLocked)
      {
        this.cursorLocked = true;
        this.cursor.setAnimation(0, false);
      }
      this.cursorX = (this.target.posX + this.target.hitOffsetX + (this.target.hitWidth >> 1));
      this.cursorY = (this.target.posY + this.target.hitOffsetY + (this.target.hitHeight >> 1));
      return;
    }
    if (this.cursorLocked)
    {
      this.cursorLocked = false;
      this.cursor.setAnimation(1, false);
    }
    int halfTilesAhead;
    int halfTilesUp;
    switch (this.aimLevel)
    {
    case 0: 
      halfTilesAhead = 11;
      halfTilesUp = 3;
      break;
    case 1: 
      halfTilesAhead = 9;
      halfTilesUp = 9;
      break;
    default: 
      halfTilesAhead = 3;
      halfTilesUp = 15;
    }
    int offsetX = halfTilesAhead * TileMap.tileSize / 2;
    int offsetY = halfTilesUp * TileMap.tileSize / 2;
    this.cursorX = (player.facing == 1 ? player.posX + offsetX : player.posX - offsetX);
    this.cursorY = (player.posY - offsetY);
  }
  
  /**
   * Draws a bar in world coordinates, centred on x, with the part past value blacked out. A
   * positive value always shows at least 1 pixel: an inner width of 20 with value 1 of 100 gives
   * 1. It draws nothing when max is 0 or less.
   */
  public static final void drawBar(int x, int y, int value, int max, int row)
  {
    if (max > 0)
    {
      if (value < 0) {
        value = 0;
      }
      int frameWidth;
      int innerWidth = (frameWidth = GMIDlet.getImageWidth(7)) - 2;
      x += drawOffsetX - frameWidth / 2;
      y += drawOffsetY;
      GMIDlet.drawFrame(7, x, y, 1, 2, 0, row);
      int filled = innerWidth * value / max;
      if ((value > 0) && (filled <= 0)) {
        filled = 1;
      }
      graphics.setColor(0);
      graphics.fillRect(x + 1 + filled, y + 1, innerWidth - filled, 2);
    }
  }
  
  /**
   * With inUnits the amount is in whole units and is shifted by 8, so 3 becomes 768. Without
   * it the amount is raw points, so 128 is half a unit. Nothing happens while invincible or once
   * health is 0. Reaching 0 starts the 30-tick death countdown and adds one death to stats[5].
   */
  public final void damagePlayer(int amount, boolean inUnits)
  {
    if (invincible) {
      return;
    }
    if (inUnits) {
      amount <<= 8;
    }
    if (player.health > 0)
    {
      GMIDlet.vibrate(100);
      player.health -= amount;
      if (player.health <= 0)
      {
        player.health = 0;
        player.setAnimation(22, false);
        // Aiming and any struggle sprite are dropped so the player sprite itself plays the death
        // animation.
        this.aimMode = false;
        this.deathTimer = 30;
        this.struggleMode = 0;
        this.struggleSprite = null;
        GameCanvas.statsBuffer[5] += 1;
      }
    }
  }
  
  /**
   * Starts new progress: nothing unlocked, strength 0, no bow or axe. The packed byte keeps -1 as
   * 3, so each stage starts at 3 | 0 << 2 | 3 << 4 = 51.
   */
  public static final void resetProgress()
  {
    unlockedLevels = 0;
    GameCanvas.finalStatsShown = false;
    stageEquipment = new byte[GameCanvas.levels.length];
    levelId = 0;
    strengthLevel = 0;
    axeLevel = -1;
    bowLevel = -1;
    byte packed = (byte)(bowLevel & 0x3 | (strengthLevel & 0x3) << 2 | (axeLevel & 0x3) << 4);
    for (int i = 0; i < stageEquipment.length; i++) {
      stageEquipment[i] = packed;
    }
    if (GameCanvas.levelStats != null) {
      for (int i = 0; i < GameCanvas.levelStats.length; i++) {
        GameCanvas.levelStats[i] = 0;
      }
    }
  }
  
  /**
   * With a throw ready, scans active sequence items (measured 10 pixels above their feet) in the
   * aim box for the current level. While throwing (animation 38) it uses box 3 and deals 2 to
   * every item inside; otherwise the nearest item by squared distance becomes the target.
   */
  public final void findTarget()
  {
    this.target = null;
    if ((this.throwCooldown <= 0) && (this.aimEnabled))
    {
      int bestDistance = 0;
      int throwing = player.currentAnim == 38 ? 1 : 0;
      setAimBox(throwing != 0 ? 3 : this.aimLevel, player.facing == 1);
      Sprite[] items = SpriteList.items;
      for (int i = 0; i < items.length; i++)
      {
        Sprite item;
        if (((item = SpriteList.items[i]).active) && (item.timer == 0))
        {
          int x = item.posX;
          int y = item.posY - 10;
          if ((x >= this.aimX) && (y >= this.aimY) && (x < this.aimX + this.aimWidth) && (y < this.aimY + this.aimHeight)) {
            if (throwing != 0)
            {
              this.activeSequence.applyDamage(item, 2);
            }
            else
            {
              int dx = x - player.posX;
              int dy = y - player.posY;
              int distance = dx * dx + dy * dy;
              if ((this.target == null) || (distance < bestDistance))
              {
                this.target = item;
                bestDistance = distance;
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Same scan over aim boxes 0-2. The aim level follows the box of the nearest target found, and
   * while throwing only box 3 is scanned, with the aim level reset to 0.
   */
  public final void findTargetAnyLevel()
  {
    this.target = null;
    if ((this.throwCooldown <= 0) && (this.aimEnabled))
    {
      int bestDistance = 0;
      int throwing;
      int firstBox;
      int lastBox;
      if ((throwing = player.currentAnim == 38 ? 1 : 0) != 0)
      {
        this.aimLevel = 0;
        firstBox = 3;
        lastBox = 3;
      }
      else
      {
        firstBox = 0;
        lastBox = 2;
      }
      Sprite[] items = SpriteList.items;
      for (int box = firstBox; box <= lastBox; box++)
      {
        setAimBox(box, player.facing == 1);
        for (int i = 0; i < items.length; i++)
        {
          Sprite item;
          if (((item = SpriteList.items[i]).active) && (item.timer == 0))
          {
            int x = item.posX;
            int y = item.posY - 10;
            if ((x >= this.aimX) && (y >= this.aimY) && (x < this.aimX + this.aimWidth) && (y < this.aimY + this.aimHeight)) {
              if (throwing != 0)
              {
                this.activeSequence.applyDamage(item, 2);
              }
              else
              {
                int dx = x - player.posX;
                int dy = y - player.posY;
                int distance = dx * dx + dy * dy;
                if ((this.target == null) || (distance < bestDistance))
                {
                  this.target = item;
                  bestDistance = distance;
                  this.aimLevel = box;
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Wraps the text to the width left of the portrait with 12 pixels of margin and shows the panel
   * fully revealed.
   */
  public final void showMessage(String text, int portraitIndex)
  {
    portrait = portraitIndex;
    this.keysHeld = 0;
    this.messageLines = MenuView.wrapText(text, viewWidth - portraitWidth - 12, 1);
    this.messageReveal = messageHeight;
  }
  
  /**
   * Black panel down to the revealed height, with three lines along its lower edge.
   */
  public final void drawMessageBox()
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, viewWidth, this.messageReveal);
    int edgeY = 0 + this.messageReveal;
    graphics.setColor(5749065);
    graphics.drawLine(0, edgeY, viewWidth, edgeY);
    graphics.setColor(5009675);
    graphics.drawLine(0, edgeY - 1, viewWidth, edgeY - 1);
    graphics.setColor(3297805);
    graphics.drawLine(0, edgeY - 2, viewWidth, edgeY - 2);
  }
  
  /**
   * Saves the respawn point, the current frame, the attack flags, a copy of the main layer's tile
   * entries and each enemy's and prop's state. The tile copy array is created once and reused.
   */
  private void saveCheckpoint(int x, int y)
  {
    this.checkpointX = x;
    this.checkpointY = y;
    this.checkpointFrame = frameCount;
    this.savedWeaponStrikeUsed = this.weaponStrikeUsed;
    this.savedOtherAttackUsed = this.otherAttackUsed;
    int[] entries = this.tileMap.entries;
    if (this.savedTileState == null) {
      this.savedTileState = new int[entries.length];
    }
    System.arraycopy(entries, 0, this.savedTileState, 0, entries.length);
    for (int i = 0; i < this.enemies.length; i++) {
      this.enemies[i].saveState();
    }
    for (int i = 0; i < this.props.length; i++) {
      this.props[i].saveState();
    }
  }
  
  /**
   * Puts the player at the checkpoint and restores flags, enemies and tile entries. Only props
   * handed to a script after the checkpoint frame are reset; pickups are left as they are.
   */
  private void restoreCheckpoint()
  {
    player.startX = this.checkpointX;
    player.startY = this.checkpointY;
    player.placeAtStart();
    player.reset();
    player.update();
    this.weaponStrikeUsed = this.savedWeaponStrikeUsed;
    this.otherAttackUsed = this.savedOtherAttackUsed;
    for (int i = 0; i < this.enemies.length; i++) {
      this.enemies[i].restoreState();
    }
    for (int i = 0; i < this.props.length; i++) {
      if (this.propTouched[i] >= this.checkpointFrame) {
        this.props[i].reset();
      }
    }
    System.arraycopy(this.savedTileState, 0, this.tileMap.entries, 0, this.savedTileState.length);
  }
  
  public final void refreshAll(Sprite[] sprites)
  {
    for (int i = 0; i < sprites.length; i++) {
      sprites[i].update();
    }
  }
  
  /**
   * Advances each sprite. A sprite with scriptId n also runs propScripts[n - 1] (with idle
   * animation 0 counting as finished), and its scriptId returns to 0 when the script ends.
   */
  public final void animateAll(Sprite[] sprites)
  {
    for (int i = 0; i < sprites.length; i++)
    {
      Sprite sprite;
      if ((sprite = sprites[i]).scriptId != 0)
      {
        boolean animEnded = sprite.advance();
        if (sprite.currentAnim == 0) {
          animEnded = true;
        }
        runObjectScript(sprite, this.propScripts[(sprite.scriptId - 1)], animEnded);
        if (sprite.scriptPos == -1) {
          sprite.scriptId = 0;
        }
      }
      else
      {
        sprite.advance();
      }
    }
  }
  
  public static final void setFade(int mode)
  {
    fadeMode = mode;
  }
  
  /**
   * Draws the shade for the current fade level and moves it one step per frame: mode 1 down to 0
   * and mode 2 up to 15, after which the mode returns to 0. From 15 a fade-in takes 16 draws.
   */
  public static final void drawFade()
  {
    switch (fadeMode)
    {
    case 1: 
      GameCanvas.drawShade(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, fadeLevel);
      if (fadeLevel == 0)
      {
        fadeMode = 0;
        return;
      }
      fadeLevel -= 1;
      return;
    case 2: 
      GameCanvas.drawShade(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, fadeLevel);
      if (fadeLevel == 15)
      {
        fadeMode = 0;
        return;
      }
      fadeLevel += 1;
      break;
    }
  }
  
  /**
   * Returns an enemy to its start with idle animation 0, state 0 and every per-enemy timer and
   * flag cleared.
   */
  private void resetEnemy(int index)
  {
    Sprite enemy;
    (enemy = this.enemies[index]).reset();
    enemy.setAnimation(0, false);
    enemy.advance();
    this.enemyStates[index] = 0;
    this.enemyHitByArrow[index] = false;
    this.enemyAlerted[index] = false;
    this.enemyAttackTimers[index] = 0;
    this.enemyAlertTimers[index] = 0;
    this.enemyCounters[index] = 0;
    this.enemyWaitTimers[index] = 0;
  }
  
  /**
   * Reads a count, then for each script a byte length, its bytes, and a trailing short that is
   * skipped.
   */
  public static final byte[][] readScripts(DataInputStream stream)
    throws IOException
  {
    byte[][] objectScripts = new byte[stream.readShort()][];
    for (int i = 0; i < objectScripts.length; i++)
    {
      objectScripts[i] = new byte[stream.readShort()];
      stream.readFully(objectScripts[i]);
      stream.readShort();
    }
    return objectScripts;
  }
  
  /**
   * With bow 1, strength 2, axe -1 and slot 0 the byte is 1 | 8 | 48 | 0 = 57.
   */
  public static final void storeEquipment(int targetStage)
  {
    // packs the item levels and the selected slot into one byte
    stageEquipment[targetStage] = ((byte)(bowLevel & 0x3 | (strengthLevel & 0x3) << 2 | (axeLevel & 0x3) << 4 | (weaponSlot & 0x3) << 6));
  }
  
  /**
   * Unpacks two bits per field, and 3 becomes -1 (not owned): 57 gives bow 1, strength 2, axe -1
   * and slot 0.
   */
  public static final void loadEquipment(int packed)
  {
    bowLevel = packed & 0x3;
    strengthLevel = packed >> 2 & 0x3;
    axeLevel = packed >> 4 & 0x3;
    weaponSlot = packed >> 6 & 0x3;
    if (bowLevel == 3) {
      bowLevel = -1;
    }
    if (strengthLevel == 3) {
      strengthLevel = -1;
    }
    if (axeLevel == 3) {
      axeLevel = -1;
    }
  }
}
