import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Instances are long-lived: reset() either keeps a fixed actor's data or wipes a pooled one back
 * to defaults, and load() or spawn() fills it again. Many short[] fields are scratch buffers that
 * getters overwrite and return, so a returned box is only valid until the next call on the same
 * actor.
 */
public final class Actor {
   /**
    * posX and groundY place the actor on the floor plane. posY is the drawn height: it moves above
    * groundY while fallSpeed is negative, and move() clamps it back to groundY once fallSpeed is
    * positive again.
    */
   public int posX;
   public int posY;
   public int groundY;
   public SpriteDef sprite;
   /**
    * A value of -1 means paintFrame draws animInfo[0]. setAnimState resets it to -1 whenever a new
    * animation starts.
    */
   private byte fixedFrame = -1;
   /**
    * Holds the current frame id from sprite.frameAt in [0], the animation index in [1] and the
    * step within that animation in [2]. setAnimState and clearAnim zero [3] along with the others,
    * and the whole array is passed to SpriteDef.advance.
    */
   private int[] animInfo = new int[4];
   /**
    * When set, paintFrame and paintAnim draw nothing, and overlapsWorld reports no overlap.
    */
   private boolean hidden;
   public boolean animDone;
   public short[] frameIds;
   /**
    * When set, inBounds and overlapsWorld both return false, so the actor can neither trigger a
    * script area nor collide.
    */
   private boolean inactive;
   /**
    * Passed to sprite.advance. applyPendingState overwrites it from column 4 of the state row.
    */
   private boolean loopAnim = true;
   public boolean landed;
   /**
    * findAttacker sets hasAttacker and attacker, and the update routines consume and clear both in
    * the same tick. On a damage-number actor, hasAttacker instead marks a critical hit; paint
    * draws the extra frame 3 behind the digits when it is set.
    */
   public boolean hasAttacker;
   public byte hitCount;
   public boolean chasing;
   public boolean animReset;
   public boolean moving;
   /**
    * Index into Game.actors of the script host to resume once a scripted walk arrives. -1 means
    * nobody is waiting.
    */
   private short notifyIndex = -1;
   /**
    * moveAnim, moveSpeed, targetX and targetY are filled by script opcode 40 for a scripted walk.
    * The enemy pounce in states 20 and 21 reuses targetX and targetY as the landing point.
    */
   private byte moveAnim;
   public byte moveSpeed;
   private short targetX;
   private short targetY;
   /**
    * The current player actor. initPlayer replaces it on every map or scene change after copying
    * stats from the old instance.
    */
   public static Actor hero;
   /**
    * Actors this one has already hit during its current state. findAttacker ignores a victim that
    * is already in the attacker's list, applyPendingState clears it on each state change, and
    * multi-hit states clear it every few ticks so the same target can be hit again.
    */
   public ObjectList hitList = new ObjectList();
   public Actor parent;
   public Actor attacker;
   public boolean frozen = false;
   /**
    * Direction bits combined in facingMask. Up and left share the low bits, so ^= 15 flips all
    * four directions at once.
    */
   public static byte DIR_UP = 1;
   public static byte DIR_DOWN = 2;
   public static byte DIR_LEFT = 4;
   public static byte DIR_RIGHT = 8;
   public int typeId;
   /**
    * Bit uses seen here: 1 faces left (applyStateParams negates velX), 4 is set by checkDeath and
    * kill, 8 stops update after the animation step, 64 stops update entirely, and 16 or 64 hides
    * the actor from paint (which tests 80). Changing 16 or 64 calls Game.refreshActors. 256 adds
    * the actor to Game.bossList in load and selects boss stats in setLevel. The starting value 68
    * sets bits 4 and 64, so a new actor stays inert until activate clears 92 (4|8|16|64).
    */
   public int flags = 68;
   /**
    * findAttacker skips this actor while cooldown is above 0. The player sets it to 10 on getting
    * up and counts it down once per tick.
    */
   public byte cooldown;
   public short homeX;
   public short homeY;
   public short homeGroundY;
   /**
    * Index used both for the four-short slot in Game.spawnBoxes and to match Game.scriptOwners.
    * Script opcode 40 also uses it as this actor's index in Game.actors.
    */
   public short spawnId;
   /**
    * A set of DIR_ bits. applyStateParams negates velX when DIR_LEFT is present and velY when
    * DIR_UP is present, and move() uses it to decide which axis a solid actor blocks.
    */
   public int facingMask;
   /**
    * load keeps the default 1 when the stored byte is 10.
    */
   public byte scale = 1;
   /**
    * Reused as a countdown. In AI phase 6 it counts the ticks left to walk, and during a scripted
    * walk it only marks whether the walk animation has been started.
    */
   public short frameTimer;
   /**
    * Counts updates since the last state change; update increments it once per frame on the normal
    * path. Many state handlers fire one-shot work when it equals 0 or 1.
    */
   public short stateTicks;
   /**
    * The hero's combo step, from 11 to 14. The attack key starts the state with this number, and
    * poseSpeeds[pose - 11] gives the lunge speed.
    */
   public byte pose;
   /**
    * Extra shorts read in load. initType passes element 0 to setLevel for every enemy type, so an
    * enemy needs at least one argument.
    */
   private short[] spawnArgs;
   private short[] attackBox = new short[4];
   private short[] bodyBox = new short[4];
   /**
    * In the flat layout getHitBox multiplies these offsets by 4 (<< 2). For example, 0,0,1,1 at
    * (100, 200) gives the box 100,200 to 104,204.
    */
   public short[] hitOffset = new short[4];
   public short[] hitBoxCache = new short[4];
   /**
    * Offsets relative to posX and groundY. getWorldBox turns them into the trigger area that
    * runScript and updatePickup test the hero against.
    */
   public short[] localBox = new short[4];
   public short[] worldBox = new short[4];
   /**
    * move() shifts posX by velX + dxAccel and groundY by velY + yBias. fallSpeed gains gravity
    * every tick and moves posY only, which produces a jump arc above the ground line.
    */
   public short velX;
   public short velY;
   public short fallSpeed;
   public short dxAccel;
   public short gravity;
   public short yBias;
   // five bytes per state: animation, hit type, attack flag, reach, sound trigger
   public byte[] stateTable;
   /**
    * The state currently in effect, used as a row of stateTable. prevState keeps the one before
    * it, which setWander reads.
    */
   public byte state;
   public byte prevState;
   /**
    * Indexed by [pose - 11][animation step]; gives velX for each step of the four hero combo
    * attacks and is negated when facing left. For example, pose 13 at step 4 lunges 1 pixel per
    * tick, and steps past the end of a row leave velX unchanged.
    */
   public static final byte[][] poseSpeeds = new byte[][]{
      {0, 0, 2, 0, 0, 0},
      {0, 0, 8, 2, 0, 0},
      {0, 0, 8, 3, 1, 0},
      {0, 0, 8, 2, 0, 0}
   };
   public short actionCooldown = 0;
   /**
    * Assigned as the stateTable of actors made by spawnArc, spawnBolt and spawnRing, which then
    * call setState(11) on it.
    */
   public static byte[] projectileTable = new byte[]{0, -1, -1, 1, 0, -1, -1, 1, 0, -1, -1, 1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0,
         -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, 0, 0,
         -1, -1, -1, 0, 2, -1, -1, -1, 0, 2, -1, -1, -1, -2, -1, -1, -1, -1, -1, -1};
   /**
    * Drop tables used by pickRate and spawnDrop. Entries 0 to 3 are item ids chosen by weighted
    * roll, 4 and 5 bound the range passed to Game.itemsInRange, and 6 and 7 bound the gold amount
    * when the dropped item's icon frame is 9.
    */
   public static final short[] idleRates = new short[]{44, 44, 44, 44, 1, 10, 10, 40};
   public static final short[] walkRates = new short[]{44, 44, 44, 44, 1, 5, 10, 30};
   public static final short[] guardRates = new short[]{44, 44, 4, 30, 1, 20, 30, 90};
   public static final short[] hurtRates = new short[]{44, 44, 44, 44, 1, 15, 20, 40};
   public static final short[] castRates = new short[]{44, 44, 44, 44, 1, 20, 20, 50};
   public static final short[] dodgeRates = new short[]{44, 44, 44, 34, 1, 15, 10, 40};
   public static final short[] shootRates = new short[]{44, 44, 44, 34, 1, 10, 10, 30};
   public static final short[] skillRates = new short[]{44, 44, 44, 44, 1, 20, 20, 50};
   public static final short[] dashRates = new short[]{44, 44, 20, 33, 1, 30, 50, 100};
   public static final short[] chaseRates = new short[]{44, 44, 44, 19, 1, 30, 30, 80};
   public static final short[] retreatRates = new short[]{44, 44, 44, 25, 1, 30, 30, 80};
   public static final short[] circleRates = new short[]{44, 44, 21, 26, 1, 30, 30, 90};
   public static final short[] patrolRates = new short[]{44, 44, 21, 4, 1, 30, 30, 90};
   public static final short[] pounceRates = new short[]{44, 44, 44, 10, 1, 30, 50, 100};
   /**
    * Per-type state tables chosen in initType, one row of five bytes per state number. A -1
    * animation in column 0 makes applyPendingState ignore that state and makes pickAction reject
    * it. pickAction offers state 20 only when a table has more than 20 rows.
    */
   public static final byte[] walkStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1,
         -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1,
         -1, 15, -1, -1, -1, -1, 5, 0, -1, 6, -1, 3, 0, -1, 6, -1, 4, 0, -1, 6, -1, 6, 2, -1, 6, -1, 7, -1, -1, -1,
         -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
   public static final byte[] attackStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1,
         -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1,
         -1, 15, -1, -1, -1, -1, 5, 0, -1, 12, -1, 3, 0, -1, 12, -1, 4, 0, -1, 12, -1, 6, 2, -1, 12, 68, 7, -1, -1,
         -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
   public static final byte[] hitStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1,
         -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1,
         -1, 15, -1, -1, -1, -1, 5, 0, -1, 8, -1, 3, 1, -1, 8, -1, 4, 0, -1, 8, -1, 6, 2, -1, 12, 68, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
   public static final byte[] bossStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1,
         -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1,
         -1, 15, -1, -1, -1, -1, 5, 1, -1, 8, -1, 3, 0, -1, 13, -1, 4, 0, -1, 6, -1, 6, 3, -1, 12, 68, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
   public static final byte[] skillStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1,
         -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1,
         -1, 15, -1, -1, -1, -1, 4, 0, -1, 8, -1, 3, 1, -1, 8, -1, 5, 2, -1, 12, 68, 6, 2, -1, 12, 68, 7, -1, -1, -1,
         -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
   public static final byte[] castStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1,
         -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1,
         -1, 15, -1, -1, -1, -1, 4, 0, -1, 8, -1, 3, 1, -1, 8, -1, 5, 2, -1, 12, 68, 6, 2, -1, 12, 68, 7, -1, -1, -1,
         -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
   public static final byte[] chargeStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1,
         -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1,
         -1, 15, -1, -1, -1, -1, 5, 2, -1, 15, 68, 3, 1, -1, 6, -1, 4, 2, -1, 15, 68, 6, 2, -1, 15, 68, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
   public static byte[] idleStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1,
         -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15,
         -1, -1, -1, -1, 5, 0, -1, 8, -1, 3, 0, -1, 6, -1, 4, 0, -1, 6, -1, 6, 0, -1, 6, -1, 7, -1, -1, -1, -1, 8,
         -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
   public static byte[] openStates = new byte[]{0, -1, -1, -1, 1, 0, -1, -1, -1, 1, 0, -1, -1, -1, 1, 0, -1, -1, -1, -1, 0, -1, -1, -1,
         -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
         -1, -1, -1, 1, 3, -1, 15, 68, 1, 3, -1, 15, 68, 1, 3, -1, 15, 68, 1, 3, -1, 15, 68, 0, -1, -1, -1, -1, 0,
         -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1};
   public static byte[] closeStates = new byte[]{0, 2, -1, 15, 68, 0, -1, -1, -1, 1, 0, -1, -1, -1, 1, 0, -1, -1, -1, -1, 0, -1, -1, -1,
         -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
         -1, -1, -1, 0, 2, -1, 15, 68, 0, 3, -1, 15, 68, 0, 3, -1, 15, 68, 0, 3, -1, 15, 68, 0, -1, -1, -1, -1, -1,
         -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1};
   public static byte[] heroStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 10, -1, -1, -1, -1, 11, -1, -1, -1,
         -1, 10, -1, -1, -1, -1, 13, -1, -1, -1, -1, 12, -1, -1, -1, -1, 14, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0,
         -1, -1, -1, -1, 3, 0, -1, -1, -1, 4, 0, -1, -1, -1, 5, 1, -1, -1, -1, 6, 2, -1, -1, -1, 8, -1, -1, -1, -1,
         9, -1, -1, -1, -1, 19, 4, -1, -1, -1, 18, 3, -1, -1, -1, 17, 0, -1, -1, -1, 5, 1, -1, -1, -1, 20, 1, -1, -1,
         -1};
   public static final byte[] projectileStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 10, -1, -1, -1, -1, 11, -1,
         -1, -1, -1, 10, -1, -1, -1, -1, 13, -1, -1, -1, -1, 12, -1, -1, -1, -1, 14, -1, -1, -1, -1, 0, -1, -1, -1,
         -1, 0, -1, -1, -1, -1, 3, 0, -1, 8, -1, 4, 0, -1, 8, -1, 5, 1, -1, 8, -1, 6, 2, -1, 8, -1, 8, -1, -1, -1,
         -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11, -1, -1, -1, -1, 19, 4, 1, 20, -1, 17, 1,
         -1, -1, 1};
   /**
    * The state waiting for applyPendingState, or -1 when nothing is queued. It starts at 0 because
    * state is still 0 when this field is initialised.
    */
   public byte nextState = this.state;
   /**
    * When true, the queued state restarts its animation and reapplies its motion parameters even
    * if that animation is already playing.
    */
   public boolean nextForce;
   /**
    * aiAction is the attack state the AI has chosen. aiPhase is updateAi's step: 0 idle, 1 short
    * wait, 2 decide, 3 and 4 wait for idle, 5 walk home, 6 timed approach.
    */
   public byte aiAction = -1;
   public byte aiPhase;
   public int level = 1;
   public int hp = 0;
   public int maxHp = 1;
   public int mp = 0;
   public int maxMp = 1;
   public int attack = 0;
   /**
    * scriptIndex selects the opcode list in Game.scripts and scriptPos the entry within it.
    * scriptWaiting stops execute until nextScriptStep or advanceScript clears it. scriptStack
    * holds int[]{index, returnPos} pairs pushed by opcode 10 and popped by popScript.
    */
   public int scriptIndex = -1;
   public int scriptPos = -1;
   public boolean scriptRunning = false;
   public boolean scriptWaiting;
   public Stack scriptStack = new Stack<>();
   /**
    * Counts frames for opcode 0's wait.
    */
   public short loopCounter;
   /**
    * Set when the hero enters this actor's world box and its script starts. It is cleared only
    * after the hero leaves, so the script does not restart every frame while the hero stands
    * inside.
    */
   public boolean engaged;
   /**
    * A silent attacker never records victims in its hitList, so it can hit the same target on
    * every frame.
    */
   public boolean silent = false;
   /**
    * While true, findAttacker accepts this actor's hits regardless of the state's attack column or
    * the row distance.
    */
   public boolean attacking = false;
   public short[] rateTable;
   /**
    * Weights of the five drop buckets used to build randomLookup. They sum to 79, so 21 of the 100
    * slots give no drop.
    */
   public static final byte[] RANDOM_WEIGHTS = new byte[]{60, 10, 4, 4, 1};
   public static byte[] randomLookup;

   /**
    * Loads the sprite for the index and gives this actor its own copy of the image id list.
    * updateDamageNumber rewrites frameIds[0] during play, and the copy keeps that change off the
    * shared SpriteDef.
    */
   public final void setFrameSet(int index) {
      Game.loadSprite(index);
      SpriteDef def = Game.sprites[index];
      this.frameIds = new short[def.imageIds.length];

      for (int i = 0; i < def.imageIds.length; ++i) {
         if (this.frameIds == null) {
            Game.imageRefCounts[def.imageIds[i]]++;
         }

         this.frameIds[i] = def.imageIds[i];
      }

   }

   /**
    * Reads one placed actor from the level stream in a fixed order: a skipped short, type,
    * animation, int flags, scale, argument count, x, ground y, four box shorts, then the
    * arguments. The sprite must be loaded before setAnimState, because that call asks the sprite
    * for the first frame.
    */
   public final void load(DataInputStream in, short id) throws Exception {
      this.spawnId = id;
      in.readShort();
      this.typeId = in.readUnsignedByte();
      // Type 7 in level data is swapped for Game.playerTypeId, so the hero model placed in a map
      // follows the current player choice.
      if (this.typeId == 7 && Game.playerTypeId != this.typeId) {
         this.typeId = Game.playerTypeId;
      }

      this.sprite = Game.loadSprite(this.typeId);
      this.setFrameSet(this.typeId);
      int animState = in.readUnsignedByte();
      this.flags = in.readInt();
      if ((this.flags & 256) != 0) {
         Game.bossList.add(this);
      }

      byte scaleByte;
      // A stored scale of 10 keeps the default of 1.
      if ((scaleByte = in.readByte()) != 10) {
         this.scale = scaleByte;
      }

      // The stored count is halved; a stored 6 means three argument shorts follow the box.
      int argCount = in.readByte() >> 1;
      this.posX = in.readShort();
      this.homeX = (short)this.posX;
      this.groundY = in.readShort();
      this.homeY = (short)this.groundY;
      this.posY = this.groundY;
      this.homeGroundY = (short)this.posY;
      // The box goes into the shared Game.spawnBoxes slot at id * 4 and is then copied into
      // localBox below (id << 2 is the same offset).
      Game.spawnBoxes[id * 4] = in.readShort();
      Game.spawnBoxes[id * 4 + 1] = in.readShort();
      Game.spawnBoxes[id * 4 + 2] = in.readShort();
      Game.spawnBoxes[id * 4 + 3] = in.readShort();
      this.spawnArgs = new short[argCount];

      for (int i = 0; i < argCount; ++i) {
         this.spawnArgs[i] = in.readShort();
      }

      System.arraycopy(Game.spawnBoxes, id << 2, this.localBox, 0, 4);
      this.setAnimState(animState, true, true);
      // Sprites with typeFlags bit 2 block other actors in move(). They get a fixed 0,0,1,1 offset
      // box, which the flat layout scales to 4 by 4 pixels.
      if ((this.sprite.typeFlags & 2) != 0) {
         this.hitOffset[0] = 0;
         this.hitOffset[1] = 0;
         this.hitOffset[2] = 1;
         this.hitOffset[3] = 1;
      }

      // The level is set to 1 here; initType later replaces it with spawnArgs[0] for enemy types.
      this.state = 0;
      this.setLevel(1);
   }

   /**
    * Builds an actor at run time without level data. Arguments and box are all -1, and the method
    * returns this so callers can chain it, as script opcode 24 does for a portrait.
    */
   public final Actor spawn(int id, int type, int animState) {
      this.spawnId = (short)id;
      this.typeId = type;
      this.sprite = Game.loadSprite(type);
      this.setFrameSet(type);
      this.spawnArgs = new short[]{-1, -1, -1, -1};
      this.localBox = new short[]{-1, -1, -1, -1};
      this.setAnimState(animState, true, true);
      if ((this.sprite.typeFlags & 2) != 0) {
         this.hitOffset[0] = 0;
         this.hitOffset[1] = 0;
         this.hitOffset[2] = 1;
         this.hitOffset[3] = 1;
      }

      this.prevState = 0;
      this.state = 0;
      this.setLevel(1);
      return this;
   }

   public final void reset() {
      // Actors placed by the level, with spawnId below Game.fixedActorCount, keep all their data
      // and only get flags 4 and 16. Any other actor is wiped so the slot can be reused.
      if (this.spawnId < Game.fixedActorCount && this.spawnId >= 0) {
         this.flags = 20;
      } else {
         this.stateTable = null;
         this.prevState = 0;
         this.state = 0;
         this.attacker = null;
         this.landed = false;
         this.hasAttacker = false;

         for (int i = 0; i < this.localBox.length; ++i) {
            this.localBox[i] = 0;
            this.worldBox[i] = 0;
            this.hitOffset[i] = 0;
            this.hitBoxCache[i] = 0;
         }

         this.spawnId = 0;
         this.frameTimer = 0;
         this.stateTicks = 0;
         this.typeId = 0;
         this.dxAccel = 0;
         this.gravity = 0;
         this.yBias = 0;
         this.facingMask = 0;
         this.flags = 84;
         this.parent = null;
         this.scale = 1;
         this.homeX = 0;
         this.homeY = 0;
         this.homeGroundY = 0;
         this.spawnArgs = null;
         this.pose = 0;
         this.animDone = false;
         // clearAnim runs before sprite is cleared; it touches only animInfo, so the order only
         // matters if that changes.
         this.clearAnim();
         this.sprite = null;
         this.frameIds = null;
         this.loopAnim = true;
         this.inactive = false;
         this.posX = 0;
         this.groundY = 0;
         this.posY = 0;
         this.velX = 0;
         this.velY = 0;
         this.fallSpeed = 0;
      }
   }

   /**
    * True if any bit of flag is set, so hasFlag(80) is true when either 16 or 64 is set.
    */
   public final boolean hasFlag(int flag) {
      return (this.flags & flag) != 0;
   }

   public final void setFlag(int flag, boolean on) {
      if (on) {
         this.flags |= flag;
      } else {
         this.flags &= ~flag;
      }

      // Any change touching bit 16 or 64 makes Game.refreshActors run. setFlag(68, true) triggers
      // it, but setFlag(1, ...) does not.
      if ((flag & 16) != 0 || (flag & 64) != 0) {
         Game.refreshActors();
      }

   }

   /**
    * Reads column 0 to 4 of a state row, as described on stateTable. stateTable must not be null.
    */
   private int getStateField(int row, int column) {
      return this.stateTable[row * 5 + column];
   }

   /**
    * Draws the bar 18 pixels left of posX and 52 above posY. The fill width is hp * 34 / maxHp
    * inside a 36 by 6 frame; for example, 50 of 200 hp fills 8 pixels.
    */
   private void drawHpBar(Graphics g) {
      int x = (this.posX - 6 * 3) - Game.cameraX();
      int y = (this.posY - 6) - 46 - Game.cameraY();
      g.setColor(16711680);
      g.fillRect(x + 1, y + 1, this.hp * 34 / this.maxHp, 4);
      g.setColor(0);
      g.drawRect(x, y, 6 * 6, 6);
      g.drawRect(x + 1, y + 1, 34, 4);
   }

   /**
    * Builds a horizontal and a vertical bit. Ties count as left and up, so an actor at (100, 50)
    * facing another at (150, 50) gets DIR_RIGHT | DIR_UP, which is 9.
    */
   private byte directionTo(Actor other) {
      byte dir = 0;
      if (this.posX >= other.posX) {
         dir = DIR_LEFT;
      } else if (this.posX < other.posX) {
         dir = DIR_RIGHT;
      }

      if (this.groundY >= other.groundY) {
         dir |= DIR_UP;
      } else if (this.groundY < other.groundY) {
         dir |= DIR_DOWN;
      }

      return dir;
   }

   /**
    * Takes one of two paths. A new game (no map change, scene change or save load) resets
    * inventory, quests and stats, grants the starting items and fills hp and mp. Otherwise stats
    * come from the save or from the previous hero, which must still be in hero when this runs. The
    * transition flags and spawn point are cleared at the end so the next call sees a fresh state.
    */
   private void initPlayer() {
      this.pose = 11;
      this.setState((byte)0);
      this.stateTable = heroStates;
      this.hitOffset[0] = -1;
      this.hitOffset[1] = -1;
      this.hitOffset[2] = 1;
      this.hitOffset[3] = 1;
      Game.comboCount = 0;
      if (!Game.mapChanged && !Game.sceneChanged && !Game.loadingSave) {
         hero = this;
         Game.resetInventory();
         Game.resetQuests();
         Game.resetStats();
         Game.addItem(5, 1, true);
         Game.addItem(22, 1, true);
         Game.addItem(12, 1, true);
         Game.addItem(28, 1, true);
         Game.addItem(0, 1, false);
         Game.addItem(34, 10, true);
         Game.addItem(36, 5, true);
         // Two extra starting items depend on unlock states 2 and 3.
         if (Game.instance().isUnlocked(2)) {
            Game.addItem(42, 1, false);
         }

         if (Game.instance().isUnlocked(3)) {
            Game.addItem(43, 1, false);
         }

         this.level = 1;
         Game.updateHeroStats();
         this.restoreHp();
         this.restoreMp();
      } else {
         // Game.spawnX of -1 means the map change gave no entry point, so the position from level
         // data stays.
         if (Game.spawnX != -1) {
            this.posX = Game.spawnX;
            this.groundY = Game.spawnY;
            this.posY = this.groundY;
         }

         if (Game.loadingSave) {
            this.level = Game.savedLevel;
            this.hp = Game.savedHp;
            this.mp = Game.savedMp;
            this.maxMp = Game.savedMaxMp;
            this.maxHp = Game.savedMaxHp;
         } else {
            this.level = hero.level;
            this.hp = hero.hp;
            this.mp = hero.mp;
            this.maxMp = hero.maxMp;
            this.maxHp = hero.maxHp;
         }

         // Restores facing from the transition; openScreen stores Game.savedFacing.
         this.setFlag(1, Game.savedFacing);
         if (Game.mapChanged) {
            Game.maxCombo = 0;
         }

         hero = this;
      }

      Game.sceneChanged = false;
      Game.mapChanged = false;
      Game.spawnX = -1;
      Game.spawnY = -1;
   }

   public final void handleInput(boolean force) {
      // force lets input through while a dialog is open. A dead (flag 4) or frozen hero ignores
      // input.
      if ((force || Game.instance().currentDialog() == null) && !this.hasFlag(4)) {
         if (!this.frozen) {
            // Left sets facing flag 1 before applyStateParams(1), so the speed from sprite row 1
            // comes out negative. Right clears both the flag and DIR_LEFT first, so the same speed
            // stays positive. Left and right are exclusive, and left wins when both are down.
            if (Game.isKeyDown(1)) {
               this.facingMask &= ~DIR_RIGHT;
               this.facingMask |= DIR_LEFT;
               this.setFlag(1, true);
               this.applyStateParams(1);
               this.setAnimState(1, false, true);
            } else if (Game.isKeyDown(2)) {
               this.facingMask &= ~DIR_LEFT;
               this.facingMask |= DIR_RIGHT;
               this.setFlag(1, false);
               this.setAnimState(1, false, true);
               this.applyStateParams(1);
            }

            // Vertical movement takes its speed from sprite row 2. applyStateParams negates velY
            // when DIR_UP is in facingMask.
            if (Game.isKeyDown(4)) {
               this.facingMask &= ~DIR_DOWN;
               this.facingMask |= DIR_UP;
               this.applyStateParams(2);
               this.setAnimState(1, false, true);
            } else if (Game.isKeyDown(8)) {
               this.facingMask &= ~DIR_UP;
               this.facingMask |= DIR_DOWN;
               this.applyStateParams(2);
               this.setAnimState(1, false, true);
            }

            // Releasing a direction zeroes that axis. Only when the other axis is also at rest
            // does the hero clear facing and queue the idle state 0.
            if (Game.isKeyReleased(4)) {
               this.facingMask &= ~DIR_UP;
               this.velY = 0;
               if (this.velX == 0) {
                  this.facingMask = 0;
                  this.queueState((byte)0, true);
               }
            }

            if (Game.isKeyReleased(8)) {
               this.facingMask &= ~DIR_DOWN;
               this.velY = 0;
               if (this.velX == 0) {
                  this.facingMask = 0;
                  this.queueState((byte)0, true);
               }
            }

            if (Game.isKeyReleased(1)) {
               this.facingMask &= ~DIR_LEFT;
               this.velX = 0;
               if (this.velY == 0) {
                  this.facingMask = 0;
                  this.queueState((byte)0, true);
               }
            }

            if (Game.isKeyReleased(2)) {
               this.facingMask &= ~DIR_RIGHT;
               this.velX = 0;
               if (this.velY == 0) {
                  this.facingMask = 0;
                  this.queueState((byte)0, true);
               }
            }

            // The attack key, pressed or held, starts the state numbered by pose and returns, so
            // no hotkey is read that frame. While input is locked, the attack key does nothing and
            // also blocks the hotkeys.
            if (Game.isKeyPressed(16)) {
               if (!Game.inputLocked) {
                  this.setState(this.pose);
                  return;
               }
            } else if (Game.isKeyDown(16)) {
               if (!Game.inputLocked) {
                  this.setState(this.pose);
                  return;
               }
            } else {
               this.useHotkeys();
            }

         }
      }
   }

   /**
    * Only the first pressed key in the checked order is handled per call. Keys 4096 and 8192 are
    * quick potions from Game.potionSlots[0] and [1]; an empty slot (0 or below) does nothing, and
    * a full hp or mp shows a failure dialog instead of using the item.
    */
   private void useHotkeys() {
      if (!this.frozen) {
         if (!Game.inputLocked) {
            if (Game.isKeyPressed(128)) {
               Game.useHotkey(128);
            } else if (Game.isKeyPressed(256)) {
               Game.useHotkey(256);
            } else if (Game.isKeyPressed(512)) {
               Game.useHotkey(512);
            } else if (Game.isKeyPressed(1024)) {
               Game.useHotkey(1024);
            } else if (Game.isKeyPressed(2048)) {
               Game.useHotkey(2048);
            } else if (Game.isKeyPressed(4096)) {
               Game.clearKeys();
               if (Game.potionSlots[0] > 0) {
                  if (hero.hp == hero.maxHp) {
                     Game.showDialog(Game.instance(), "使用药水失败", "体力值已满", -1, 3, false, null, null, new Integer[]{new Integer(10)});
                  } else {
                     Game.useItem(Game.items[Game.potionSlots[0]]);
                  }
               }
            } else if (Game.isKeyPressed(8192)) {
               Game.clearKeys();
               if (Game.potionSlots[1] > 0) {
                  if (hero.mp == hero.maxMp) {
                     Game.showDialog(Game.instance(), "使用药水失败", "魔法值已满", -1, 3, false, null, null, new Integer[]{new Integer(10)});
                  } else {
                     Game.useItem(Game.items[Game.potionSlots[1]]);
                  }
               }
            }

         }
      }
   }

   /**
    * True once this actor has damaged anything since its state last changed.
    */
   private boolean hasLandedHit() {
      return this.hitList.size > 0;
   }

   /**
    * Per-frame hero logic, in order: cooldowns, hit detection, combo window, HUD, hit reaction,
    * level check, the state switch, then move().
    */
   private void updatePlayer() {
      if (this.actionCooldown > 0) {
         --this.actionCooldown;
      }

      this.findAttacker();
      // Each landed hit restarts a 20-tick combo window. After 21 updates without a new hit,
      // hitActive turns off and pose drops back to 11, so the next attack starts the chain over.
      if (this.hasLandedHit()) {
         Game.hitTimer = 0;
         Game.hitActive = true;
      }

      if (Game.hitActive) {
         ++Game.hitTimer;
         if (Game.hitTimer > 20) {
            Game.hitActive = false;
            this.pose = 11;
         }
      }

      Game.updateHud();
      if (this.hasAttacker) {
         // Hits from the hero's own spawned actors, whose parent is the hero, are ignored.
         if (this.attacker.parent != this) {
            this.pose = 11;
            if (this.attacker.stateTable != null) {
               // Column 1 of the attacker's state row picks the reaction: 3 sends the hero to
               // state 5 with velX stopped, 2 to state 3, 1 to state 16, and anything else to
               // state 15. A hero already in state 3, 4 or 5 goes to state 3 again.
               byte hitType = this.attacker.stateTable[this.attacker.state * 5 + 1];
               this.facingMask = this.attacker.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
               this.setFlag(1, !this.attacker.hasFlag(1));
               boolean staggered = this.state == 5 || this.state == 3 || this.state == 4;
               if (!staggered) {
                  if (hitType == 3) {
                     this.setState((byte)5);
                     this.velX = 0;
                  } else if (hitType != 2) {
                     if (hitType == 1) {
                        this.setState((byte)16);
                     } else {
                        this.setState((byte)15);
                     }
                  } else {
                     this.setState((byte)3);
                  }
               } else {
                  this.setState((byte)3);
               }
            } else {
               this.setState((byte)3);
            }

            // Damage is applied after the reaction is chosen, so checkDeath can still override it.
            // A dead hero is sent to state 3, and a hero with actionCooldown running is sent to
            // state 12 instead.
            applyHit(this.attacker, this);
            Game.comboCount = 0;
            this.stateTicks = 0;
            this.frameTimer = 0;
            this.checkDeath();
            if (this.hasFlag(4)) {
               this.setState((byte)3);
            } else if (this.actionCooldown > 0) {
               this.setState((byte)12);
            }
         }

         // The attacker is cleared and the queued state is applied at once, so the reaction
         // animation starts this tick instead of the next one.
         this.hasAttacker = false;
         this.attacker = null;
         this.applyPendingState();
      }

      // Checked every frame, so experience gained from any source raises at most one level per
      // tick here.
      this.levelUpCheck();
      if (this.cooldown > 0) {
         --this.cooldown;
      }

      switch (this.state) {
      case 0:
         this.handleInput(true);
         break;
      case 1:
      case 2:
         this.handleInput(true);
         break;
      case 3:
         if (this.stateTicks == 0) {
            Game.playSound(2, false);
         }

         // States 3, 4 and 5 are the knockdown sequence. Each one waits for the hero to come down
         // onto groundY before moving on, ending in state 7.
         if (this.posY >= this.groundY && this.fallSpeed > 0) {
            this.posY = this.groundY;
            this.setState((byte)4);
         }
         break;
      case 4:
         if (this.posY >= this.groundY && this.fallSpeed >= 0) {
            this.posY = this.groundY;
            this.setState((byte)7);
         }
         break;
      case 5:
         if (this.posY >= this.groundY && this.fallSpeed >= 0) {
            this.posY = this.groundY;
            this.setState((byte)4);
         }
         break;
      case 6:
         if (this.animDone) {
            this.setState((byte)0);
         }
         break;
      // Getting up: a dead hero moves on to state 8; otherwise cooldown 10 makes findAttacker
      // ignore hits for ten ticks, and state 6 follows.
      case 7:
         this.hitCount = 0;
         if (this.animDone) {
            if (this.hasFlag(4)) {
               this.setState((byte)8);
               break;
            }

            this.cooldown = 10;
            this.setState((byte)6);
         }
         break;
      case 8:
         if (this.animDone) {
            Game.gameOver = true;
         }
         break;
      case 9:
      case 10:
      default:
         if (this.animDone) {
            this.setState((byte)0);
         }
         break;
      case 11:
      case 12:
      case 13:
      case 14:
         // Lunge during a combo attack: poseSpeeds gives velX for each animation step.
         if (this.getAnimStep() < poseSpeeds[this.pose - 11].length) {
            this.velX = poseSpeeds[this.pose - 11][this.getAnimStep()];
            if (this.hasFlag(1)) {
               this.velX = (short)(-this.velX);
            }
         }

         // After a landed hit finishes its animation, pose advances 11 to 12 to 13 to 14 and wraps
         // to 11, and input is read at once so a held attack key flows into the next hit.
         if (this.hasLandedHit()) {
            if (this.animDone) {
               if (this.pose + 1 > 14) {
                  this.pose = 11;
               } else {
                  ++this.pose;
               }

               this.setState((byte)0);
               this.handleInput(true);
               break;
            }

            // Once the animation index is above 1, a hotkey may cancel the attack; hitScore gains
            // 2 when that queues a different state.
            if (this.getAnimState() > 1) {
               this.useHotkeys();
               if (this.nextState != this.state) {
                  Game.hitScore += 2;
               }
            }
            break;
         }

         // A swing that hit nothing resets the combo to its first attack.
         if (this.animDone) {
            this.pose = 11;
            this.setState((byte)0);
            this.handleInput(true);
         }

         this.useHotkeys();
         break;
      case 15:
      case 16:
         if (this.stateTicks == 0) {
            Game.playSound(2, false);
         }

         if (this.animDone) {
            this.setState((byte)0);
         }
         break;
      // Clearing hitList every 2 ticks here, and every 3 in state 19, makes these attacks hit the
      // same targets repeatedly; state 19 clears on ticks 0, 3, 6 and so on.
      case 17:
         if (this.stateTicks % 2 == 0) {
            this.hitList.clear();
         }

         if (this.stateTicks == 0) {
            ++Game.hitScore;
         }

         if (this.animDone) {
            this.pose = 11;
            this.setState((byte)0);
         }
         break;
      case 18:
         if (this.stateTicks == 0) {
            this.attacking = true;
            ++Game.hitScore;
         }

         if (this.animDone) {
            this.attacking = false;
            this.pose = 11;
            this.setState((byte)0);
         }
         break;
      case 19:
         if (this.stateTicks % 3 == 0) {
            this.hitList.clear();
         }

         if (this.stateTicks == 0) {
            this.attacking = true;
            ++Game.hitScore;
         }

         if (this.animDone) {
            this.attacking = false;
            this.pose = 11;
            this.setState((byte)0);
         }
         break;
      // Spawns a type 6 actor once at the first tick and gives it the hero's level.
      case 20:
         if (this.stateTicks == 0) {
            Actor helper = Game.spawnActor(6, 0, true, this);
            helper.setLevel(this.level);
            ++Game.hitScore;
         }

         if (this.animDone) {
            this.pose = 11;
            this.setState((byte)0);
         }
         break;
      // actionCooldown is held at 500 for as long as this state lasts and then counts down once
      // per tick. The type 45 actor spawned here stays on the hero until it reaches 0, and being
      // hit during that time forces state 12.
      case 21:
         this.actionCooldown = 500;
         if (this.stateTicks == 0) {
            spawnMissile(this, 45, 0);
            this.attacking = true;
            ++Game.hitScore;
         }

         if (this.animDone) {
            this.attacking = false;
            this.pose = 11;
            this.setState((byte)0);
         }
         break;
      }

      this.move();
   }

   /**
    * Places a child actor on the owner's ground point and activates it. parent is assigned after
    * activate.
    */
   private static void spawnMissile(Actor owner, int type, int animState) {
      Actor missile = Game.spawnActor(type, animState, false, owner);
      missile.level = owner.level;
      missile.posX = owner.posX;
      missile.posY = owner.groundY;
      missile.groundY = owner.groundY;
      missile.homeX = (short)owner.posX;
      missile.homeY = (short)owner.groundY;
      missile.homeGroundY = (short)owner.groundY;
      missile.activate();
      missile.parent = owner;
   }

   /**
    * The shot appears 50 pixels ahead of and 60 above the owner and falls at 7 pixels per tick on
    * both axes without gravity. It reaches the ground line on the ninth tick (9 × 7 = 63, which is
    * at least 60), where updateProjectile starts its impact animation.
    */
   private static void spawnArc(Actor owner, int type, int animState) {
      Actor shot = Game.spawnActor(type, animState, false, owner);
      int offsetX = 50;
      if (owner.hasFlag(1)) {
         offsetX = -50;
      }

      shot.level = owner.level;
      shot.posX = owner.posX + offsetX;
      shot.posY = owner.posY - 60;
      shot.groundY = owner.groundY;
      shot.homeX = (short)owner.posX;
      shot.homeY = (short)(owner.posY - 60);
      shot.homeGroundY = (short)owner.groundY;
      shot.stateTable = projectileTable;
      shot.setState((byte)11);
      shot.setAnimState(animState, true, true);
      shot.activate();
      shot.fallSpeed = 7;
      shot.velX = 7;
      shot.gravity = 0;
      shot.setLevel(owner.level);
      shot.setFlag(1, owner.hasFlag(1));
      if (shot.hasFlag(1)) {
         shot.velX = (short)(-shot.velX);
      }

      shot.parent = owner;
   }

   /**
    * Places a motionless shot offsetX ahead of the owner (mirrored when facing left) and 20 pixels
    * above it, shifted by offsetY.
    */
   private static void spawnBolt(Actor owner, int type, int animState, int offsetX, int offsetY) {
      Actor bolt = Game.spawnActor(type, animState, false, owner);
      int dx = offsetX;
      if (owner.hasFlag(1)) {
         dx = -dx;
      }

      bolt.level = owner.level;
      bolt.posX = owner.posX + dx;
      bolt.posY = owner.posY - 20 + offsetY;
      bolt.groundY = owner.groundY;
      bolt.homeX = (short)owner.posX;
      bolt.homeY = (short)(owner.posY - 20 + offsetY);
      bolt.homeGroundY = (short)owner.groundY;
      bolt.stateTable = projectileTable;
      bolt.setState((byte)11);
      bolt.setAnimState(animState, true, true);
      bolt.activate();
      bolt.fallSpeed = 0;
      bolt.velX = 0;
      bolt.gravity = 0;
      bolt.setLevel(owner.level);
      bolt.setFlag(1, owner.hasFlag(1));
      if (bolt.hasFlag(1)) {
         bolt.velX = (short)(-bolt.velX);
      }

      bolt.parent = owner;
   }

   /**
    * The ring starts 50 pixels ahead of and 70 above the owner. It is thrown upward at -18 with
    * gravity 4, and velX is 400 / 18 + 4, which is 22 + 4 = 26 pixels per tick, negated when the
    * owner faces left.
    */
   private static void spawnRing(Actor owner, int type, int animState) {
      Actor ring = Game.spawnActor(type, animState, false, hero);
      int offsetX = 50;
      if (owner.hasFlag(1)) {
         offsetX = -50;
      }

      ring.level = owner.level;
      ring.posX = owner.posX + offsetX;
      ring.posY = owner.posY - 70;
      ring.groundY = owner.groundY;
      ring.homeX = (short)owner.posX;
      ring.homeY = (short)(owner.posY - 70);
      ring.homeGroundY = (short)owner.groundY;
      ring.stateTable = projectileTable;
      ring.setState((byte)11);
      ring.setAnimState(animState, true, true);
      ring.activate();
      ring.fallSpeed = -18;
      ring.velX = (short)(Math.abs(400 / -ring.fallSpeed) + 4);
      ring.gravity = 4;
      ring.setLevel(owner.level);
      ring.setFlag(1, owner.hasFlag(1));
      if (ring.hasFlag(1)) {
         ring.velX = (short)(-ring.velX);
      }

   }

   /**
    * Moves shots by integrating velocity directly instead of calling move(), so no tile or
    * boundary check applies. Animation 0 is flight; touching the ground or landing a hit switches
    * to animation 1, stops all motion and makes the shot damaging, and the end of that animation
    * removes it.
    */
   private void updateProjectile() {
      if (this.parent != null) {
         // Shots whose parent is type 35 do not move: they damage from the start, hit again every
         // 3 ticks and disappear when their animation ends.
         if (this.parent.typeId == 35) {
            this.attacking = true;
            if (this.stateTicks % 3 == 0) {
               this.hitList.clear();
            }

            if (this.animDone) {
               this.remove();
               return;
            }
         } else {
            // Shots from type 27 also re-hit every third tick while in flight.
            if (this.parent.typeId == 27 && this.stateTicks % 3 == 0) {
               this.hitList.clear();
            }

            if (this.getAnimState() == 0) {
               if (this.landed || this.posY == this.groundY) {
                  this.setAnimState(this.getAnimState() + 1, true, true);
                  this.gravity = 0;
                  this.fallSpeed = 0;
                  this.velX = 0;
                  this.attacking = true;
               }
            } else if (this.animDone) {
               this.remove();
            }

            this.velX += this.dxAccel;
            this.posX += this.velX;
            this.fallSpeed += this.gravity;
            this.posY += this.fallSpeed + this.velY;
            this.groundY += this.velY;
            if (this.posY >= this.groundY && this.fallSpeed > 0) {
               this.posY = this.groundY;
               return;
            }
         }
      } else {
         if (this.getAnimState() == 0) {
            if (this.landed || this.posY == this.groundY) {
               this.setAnimState(this.getAnimState() + 1, true, true);
               this.gravity = 0;
               this.fallSpeed = 0;
               this.velX = 0;
               this.attacking = true;
            }
         } else if (this.animDone) {
            this.remove();
         }

         this.velX += this.dxAccel;
         this.posX += this.velX;
         this.fallSpeed += this.gravity;
         this.posY += this.fallSpeed + this.velY;
         this.groundY += this.velY;
         if (this.posY >= this.groundY && this.fallSpeed > 0) {
            this.posY = this.groundY;
         }
      }

   }

   /**
    * Plays the state's effect at its tick, then removes the actor once its animation ends.
    */
   private void updateTrigger() {
      byte trigger;
      // high nibble: tick to fire on, low nibble: effect id
      if ((trigger = this.stateTable[this.state * 5 + 4]) > 15 && this.stateTicks == (trigger >> 4 & 15)) {
         Game.playEffect(trigger & 15, Game.mainChannel);
      }

      if (this.animDone) {
         this.remove();
      }

   }

   /**
    * Follows its parent's ground point, one pixel in front of it in depth, and disappears once the
    * parent's actionCooldown reaches 0.
    */
   private void updateSpawn() {
      if (this.parent != null) {
         this.posX = this.parent.posX;
         this.posY = this.parent.groundY - 1;
         this.groundY = this.parent.groundY - 1;
      }

      if (this.parent != null && this.parent.actionCooldown <= 0) {
         this.remove();
      }

   }

   /**
    * Per-frame enemy logic. It turns a detected hit into damage and a reaction state, then lets
    * updateByState run the AI and the state handlers.
    */
   private void updateBehaviour() {
      this.findAttacker();
      if (this.landed && this.animDone) {
         this.landed = false;
      }

      if (this.hasAttacker) {
         // An attacker without a state table counts as hit type 1.
         byte hitType = this.attacker.stateTable != null ? this.attacker.stateTable[this.attacker.state * 5 + 1] : 1;
         // True unless the sprite has animations for both flinch states 15 and 16. Such an actor
         // only reacts with a sound, or with state 3 when already knocked down.
         boolean noHitAnims = !(this.getStateField(15, 0) != -1 && this.getStateField(16, 0) != -1);
         this.facingMask = this.attacker.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
         // Turns to face the attacker.
         this.setFlag(1, this.attacker.posX < this.posX);
         applyHit(this.attacker, this);
         this.checkDeath();
         // Knockdown states 3, 4 and 5 keep the actor in the knockdown sequence instead of
         // starting a flinch.
         boolean staggered = this.state == 5 || this.state == 3 || this.state == 4;

         // A killed actor goes straight to state 7, where updateByState hands out its rewards.
         if (this.hasFlag(4)) {
            ++this.hitCount;
            this.setState((byte)7);
         } else if (hitType == 2) {
            if (noHitAnims) {
               if (staggered) {
                  this.setState((byte)3);
               } else {
                  Game.playSound(2, false);
               }
            } else if (staggered) {
               this.setState((byte)3);
            } else if (this.getStateParams(this.getStateField(3, 0))[2] == 0) {
               this.setState((byte)16);
            } else {
               this.setState((byte)3);
            }
         } else if (hitType == 3) {
            if (noHitAnims) {
               if (staggered) {
                  if (this.hitCount > 0) {
                     --this.hitCount;
                  }

                  this.setState((byte)5);
               } else if (this.getStateParams(this.getStateField(5, 0))[2] != 0) {
                  this.setState((byte)5);
               } else {
                  Game.playSound(2, false);
               }
            } else if (this.getStateParams(this.getStateField(5, 0))[2] == 0) {
               this.setState((byte)16);
            } else {
               this.setState((byte)5);
            }
         } else if (hitType == 0) {
            if (noHitAnims) {
               if (staggered) {
                  this.setState((byte)3);
               } else {
                  Game.playSound(2, false);
               }
            } else if (staggered) {
               this.setState((byte)3);
            } else {
               this.setState((byte)15);
            }
         } else if (hitType == 1) {
            if (noHitAnims) {
               if (staggered) {
                  this.setState((byte)3);
               } else {
                  Game.playSound(2, false);
               }
            } else if (staggered) {
               this.setState((byte)3);
            } else {
               this.setState((byte)16);
            }
         } else if (hitType == 4) {
            if (noHitAnims) {
               if (staggered) {
                  this.setState((byte)3);
               } else {
                  Game.playSound(2, false);
               }
            } else {
               // Hit type 4 sends the actor to state 17 and adds a drift of 3 pixels per tick in
               // the direction it is already moving.
               this.setState((byte)17);
               if (this.velX < 0) {
                  this.dxAccel = -3;
               } else {
                  this.dxAccel = 3;
               }
            }
         } else if (noHitAnims) {
            if (staggered) {
               this.setState((byte)3);
            } else {
               Game.playSound(2, false);
            }
         } else if (staggered) {
            this.setState((byte)3);
         } else {
            this.setState((byte)15);
         }

         // As in updatePlayer, the queued reaction is applied at once.
         this.hasAttacker = false;
         this.attacker = null;
         this.applyPendingState();
      }

      this.updateByState();
   }

   /**
    * Reacts to hits, which for type 22 findAttacker limits to the hero, without taking damage. A
    * hit while idle starts state 11, which throws a ring at its second tick.
    */
   private void updateReact() {
      this.findAttacker();
      if (this.landed && this.animDone) {
         this.landed = false;
      }

      if (this.hasAttacker) {
         if (this.state == 0) {
            this.setState((byte)11);
         }

         this.hasAttacker = false;
         this.attacker = null;
         this.applyPendingState();
      }

      switch (this.state) {
      case 0:
         return;
      case 11:
      case 12:
      case 13:
      case 14:
         byte trigger;
         if ((trigger = this.stateTable[this.state * 5 + 4]) > 15 && this.stateTicks == (trigger >> 4 & 15)) {
            Game.playEffect(trigger & 15, Game.mainChannel);
         }

         if (this.stateTicks == 1) {
            this.attacking = true;
            spawnRing(this, 54, 0);
         }

         if (this.animDone) {
            this.attacking = false;
            this.setState((byte)0);
            this.frameTimer = 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Sets the death flag and queues the first knockdown state. A death reached through damage
    * arrives the same way via checkDeath.
    */
   public final void kill() {
      this.setFlag(4, true);
      this.setState((byte)3);
   }

   public final void revive() {
      this.setState((byte)0);
      // Clears bits 4, 16 and 64 together, so the actor is alive, visible and updating again.
      this.setFlag(84, false);
      this.restoreHp();
      this.restoreMp();
   }

   /**
    * Creates a type 2 effect at the given point. activate runs onHitBy for type 2, which reads the
    * effect's parent and that parent's attacker.
    */
   private static Actor spawnAt(Actor owner, int x, int y, int baseY) {
      Actor effect;
      (effect = Game.spawnActor(2, 7, false, owner)).posX = x;
      effect.posY = y;
      effect.groundY = baseY;
      effect.activate();
      return effect;
   }

   /**
    * Faces the effect away from the victim and chooses its animation from the state the hero
    * attacked in: 11, 12, 13 and 14 give 0 to 3, 20 gives 4, 19 gives 5, 21 gives 6, and anything
    * else, or any attacker other than the hero, gives 7.
    */
   private void onHitBy() {
      this.facingMask |= this.parent.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
      this.setFlag(1, !this.parent.hasFlag(1));
      if (this.parent.attacker != null) {
         byte attackerState = this.parent.attacker.state;
         if (this.parent.attacker == hero) {
            if (attackerState == 11) {
               this.changeState(0, true);
            } else if (attackerState == 12) {
               this.changeState(1, true);
            } else if (attackerState == 13) {
               this.changeState(2, true);
            } else if (attackerState == 14) {
               this.changeState(3, true);
            } else if (attackerState == 20) {
               this.changeState(4, true);
            } else if (attackerState == 19) {
               this.changeState(5, true);
            } else if (attackerState == 21) {
               this.changeState(6, true);
            } else {
               this.changeState(7, true);
            }
         } else {
            this.changeState(7, true);
         }

      }
   }

   /**
    * The effect hides itself and stops updating (flags 4 and 64) once its animation ends.
    */
   private void onAnimEnd() {
      if (this.animDone) {
         this.setFlag(68, true);
      }

   }

   /**
    * The number actor carries the amount in hp and the critical flag in hasAttacker. It normally
    * appears over the victim. For a hostile sprite whose body box reaches more than 80 pixels to
    * either side, it appears 30 pixels in front of the hero instead.
    */
   private static Actor spawnDamageNumber(Actor victim, int amount, boolean critical) {
      Actor number;
      (number = Game.spawnActor(3, 0, false, victim)).hp = amount;
      number.hasAttacker = critical;
      number.activate();
      int left = number.parent.getBodyBoxCoord(0, false);
      int right = number.parent.getBodyBoxCoord(2, false);
      if (left < 0) {
         left = -left;
      }

      if (right < 0) {
         right = -right;
      }

      if (left <= 80 && right <= 80 || (number.parent.sprite.typeFlags & 4) == 0) {
         number.copyPosFrom(number.parent);
      } else {
         number.copyPosFrom(hero);
         if (hero.hasFlag(1)) {
            number.posX -= 30;
         } else {
            number.posX += 30;
         }
      }

      number.facingMask |= number.parent.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
      number.setFlag(1, number.parent.hasFlag(1));
      // Moved 10 pixels down in depth and drawn 46 pixels above that line.
      number.groundY += 10;
      number.posY = number.groundY - 46;
      // Passing force reapplies the current animation's motion parameters, which set the number's
      // drift.
      number.changeState(number.getAnimState(), true);
      spawnAt(number.parent, number.posX, number.posY, number.groundY);
      return number;
   }

   /**
    * Animation 0 shows for two ticks, then animation 1 for six, after which the number hides
    * itself and stops updating. stateTicks is reset at each switch so both counts start at 0.
    */
   private void updateDamageNumber() {
      switch (this.getAnimState()) {
      case 0:
         if (this.stateTicks == 2) {
            this.changeState(1, true);
            this.stateTicks = 0;
         }
         break;
      case 1:
         // paint draws the digits from frameIds[0], so copying image 1 over it changes the digit
         // image used in the second phase.
         this.frameIds[0] = this.frameIds[1];
         if (this.stateTicks == 6) {
            this.setFlag(68, true);
            this.stateTicks = 0;
         }
         break;
      default:
         break;
      }

      this.move();
   }

   /**
    * Stores the destination for the next initPlayer and picks one of three screen changes. The
    * mode starts at 4, fade adds 1 and keepState adds 2, so a faded transition that keeps state
    * uses 7.
    */
   private static void openScreen(boolean fade, boolean keepState, short area, short scene, int x, int y, boolean facing) {
      Game.spawnX = x;
      Game.spawnY = y;
      Game.targetScene = scene;
      Game.targetArea = area;
      Game.savedFacing = facing;
      Game.clearKeys();
      int mode = 4;
      if (fade) {
         mode = 5;
      }

      if (keepState) {
         mode |= 2;
      }

      // Areas of 6 and above stop the game loop and open screen 4; an area different from the
      // current one marks a map change; anything else, including a negative area, only switches
      // scene.
      if (area >= 6) {
         Game.setRunning(false);
         Game.instance().changeScreen(4, mode, null);
      } else if (Game.currentArea != area && area >= 0) {
         Game.mapChanged = true;
         Game.instance().changeScreen(10, mode, null);
      } else {
         Game.currentScene = scene;
         Game.sceneChanged = true;
         Game.instance().changeScreen(10, mode, null);
      }
   }

   /**
    * Applies the queued state when its row has a valid animation: it records prevState, resets
    * stateTicks, starts the animation and clears hitList. A row whose animation is -1 leaves
    * nextState in place, so the same state is tried again on the next call.
    */
   private void applyPendingState() {
      if (this.nextState >= 0 && this.stateTable != null) {
         byte anim;
         if ((anim = this.stateTable[this.nextState * 5 + 0]) >= 0) {
            this.stateTicks = 0;
            this.prevState = this.state;
            this.state = this.nextState;
            this.changeState(anim, this.nextForce);
            this.hitList.clear();
            // Set after changeState, because setAnimState inside it always resets loopAnim to
            // true; only a value of 1 in column 4 keeps the animation looping.
            this.loopAnim = this.stateTable[this.nextState * 5 + 4] == 1;
            this.nextState = -1;
         }

      }
   }

   /**
    * Ignored for negative states or when there is no state table. A second call before
    * applyPendingState replaces the first.
    */
   private void queueState(byte newState, boolean force) {
      if (newState >= 0 && this.stateTable != null) {
         this.nextState = newState;
         this.nextForce = force;
      }
   }

   public final void setState(byte newState) {
      this.queueState(newState, true);
   }

   /**
    * Restarts or keeps the animation and then applies its motion values. setAnimState has already
    * made the current animation equal to anim, so the parameters are applied only when force is
    * true.
    */
   public final void changeState(int anim, boolean force) {
      this.setAnimState(anim, force, true);
      if (force || this.getAnimState() != anim) {
         this.applyStateParams(anim);
      }

   }

   /**
    * Reads five bytes per animation from sprite.stateParams: a mask, then velX, velY, fallSpeed
    * and gravity. Mask bits 1, 2, 4 and 8 pick which of them to set; for example, mask 5 with
    * speed 6 and fall speed -12 while facing left gives velX -6 and fallSpeed -12, leaving velY
    * and gravity unchanged.
    */
   private void applyStateParams(int anim) {
      byte[] params = this.sprite.stateParams;
      int base = anim * 5;
      byte mask;
      if (((mask = params[0 + base]) & 1) != 0) {
         this.velX = params[1 + base];
         if ((this.facingMask & DIR_LEFT) != 0 || this.hasFlag(1)) {
            this.velX = (short)(-this.velX);
         }
      }

      if ((mask & 2) != 0) {
         this.velY = params[2 + base];
      }

      if ((mask & 4) != 0) {
         this.fallSpeed = params[3 + base];
      }

      if ((mask & 8) != 0) {
         this.gravity = params[4 + base];
      }

      // Upward facing negates the vertical speed only when this animation set it.
      if ((this.facingMask & DIR_UP) != 0 && (mask & 2) != 0) {
         this.velY = (short)(-this.velY);
      }

      // dxAccel is cleared on every call, so a drift set by a hit reaction ends with the next
      // parameter change.
      this.dxAccel = 0;
   }

   /**
    * Returns a fresh array {velX, velY, fallSpeed, gravity} for an animation, ignoring the mask,
    * so callers can test values without changing the actor.
    */
   private byte[] getStateParams(int anim) {
      byte[] params = this.sprite.stateParams;
      int base = anim * 5;
      return new byte[]{params[1 + base], params[2 + base], params[3 + base], params[4 + base]};
   }

   /**
    * Scans active actors for one whose attack box overlaps this actor's body box. Only the first
    * match becomes the attacker, and finding this actor already in a candidate's hitList ends the
    * whole scan.
    */
   private void findAttacker() {
      for (int i = 0; i < Game.activeCount; ++i) {
         Actor other = Game.activeActors[i];
         // Type 22 can only be hit by the hero.
         if (this.typeId != 22 || other == hero) {
            // A hit needs opposite hostility (typeFlags bit 4 differs), bit 8 on this actor's
            // sprite, no cooldown, and the attacker within 240 by 320 pixels before the box test
            // runs.
            int selfHostile = (this.sprite.typeFlags & 4) != 0 ? 1 : 0;
            int otherHostile = (other.sprite.typeFlags & 4) != 0 ? 1 : 0;
            if (other != this && this.cooldown <= 0 && (this.sprite.typeFlags & 8) != 0 && (selfHostile ^ otherHostile) != 0
                  && inRange(other.posX, other.groundY, this.posX, this.groundY, 240, 320)
                  && this.overlaps(other.getAttackBox(other.hasFlag(1)), this.getBodyBox(this.hasFlag(1)))) {
               if (other.hitList.indexOf(this) != -1) {
                  return;
               }

               // The overlap counts as a hit when the attacker's state row marks an attack in
               // column 2, when both stand within 12 pixels of depth, or when the attacker is
               // flagged as attacking.
               if ((other.stateTable != null && other.getStateField(other.state, 2) == 1 || this.isSameRow(other) || other.attacking) && !this.hasAttacker) {
                  this.hasAttacker = true;
                  this.attacker = other;
                  if (!other.silent) {
                     other.hitList.add(this);
                  }

                  // A boss that is hit becomes the only boss with chasing set.
                  if (Game.bossList.indexOf(this) != -1) {
                     for (int j = 0; j < Game.bossList.size; ++j) {
                        ((Actor)Game.bossList.get(j)).chasing = false;
                     }

                     this.chasing = true;
                  }

                  // Hits by the hero or its children raise the combo counter, restart the combo
                  // timer and keep the best combo in Game.maxCombo.
                  if (other == hero || other.parent == hero) {
                     Game.comboTimer = 0;
                     Game.comboCount++;
                     Game.hud.flash(2, true);
                     if (Game.comboCount > Game.maxCombo) {
                        Game.maxCombo = Game.comboCount;
                     }
                  }

                  // updateProjectile reads landed to turn a shot into its impact animation.
                  other.landed = true;
                  return;
               }
            }
         }
      }

   }

   private void setIdle() {
      this.stateTicks = 0;
      this.aiPhase = 0;
   }

   /**
    * Coming out of state 6 skips the phase 1 pause and picks an action at once.
    */
   private void setWander() {
      if (this.prevState == 6) {
         this.stateTicks = 8;
         this.pickAction();
      } else {
         this.stateTicks = 0;
         this.aiPhase = 1;
      }
   }

   /**
    * Walking home starts only after the AI has chosen an action at least once.
    */
   private void setReturnHome() {
      if (this.aiAction != -1) {
         this.stateTicks = 0;
         this.aiPhase = 5;
      }
   }

   /**
    * Draws a random attack state until the table has an animation for it, giving up after 42
    * draws. If state 20 is drawn, it is redrawn from the first four choices when Game.random(0,
    * 99) is below 30. If no draw is valid, aiAction keeps the last one drawn.
    */
   private void pickAction() {
      this.aiPhase = 2;
      this.stateTicks = 0;
      this.aiAction = 11;
      byte[] choices = new byte[]{11, 12, 13, 14};
      if (this.stateTable.length / 5 > 20) {
         choices = new byte[]{11, 12, 13, 14, 20};
      }

      int tries = 0;

      do {
         this.aiAction = choices[Game.random(0, choices.length - 1)];
         if (this.aiAction == 20 && Game.random(0, 99) < 30) {
            this.aiAction = choices[Game.random(0, 3)];
         }

         if (this.getStateField(this.aiAction, 0) != -1) {
            return;
         }
      } while (tries++ <= 40);

   }

   private void startAction() {
      this.queueState(this.aiAction, true);
      this.aiPhase = 3;
      this.applyPendingState();
   }

   private void setFollow() {
      this.stateTicks = 0;
      this.aiPhase = 6;
   }

   /**
    * True when both axes are within 15 pixels of the spawn point.
    */
   private boolean isAtHome() {
      int dx = this.posX - this.homeX;
      int dy = this.groundY - this.homeGroundY;
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      if (dy < 16 && dx < 16) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The AI only steers while the actor is idle or walking (states 0, 1 and 2). Attack, hurt and
    * knockdown states run to their end before it acts again.
    */
   private void updateAi() {
      if (this.state == 0 || this.state == 1 || this.state == 2) {
         // Phase 0 wakes up when the hero comes within 220 by 320 pixels of the home point;
         // otherwise the actor heads home if it has strayed.
         if (this.aiPhase == 0) {
            if (inRange(this.homeX, this.homeGroundY, hero.posX, hero.groundY, 220, 320)) {
               this.setWander();
            } else if (!this.isAtHome()) {
               this.setReturnHome();
            }
         } else if (this.aiPhase == 1) {
            if (this.stateTicks >= 10) {
               this.pickAction();
            }
         } else if (this.aiPhase == 2) {
            int distX = hero.posX - this.posX;
            if (distX < 0) {
               distX = -distX;
            }

            // Reach is column 3 of the chosen attack's row times 10. The vertical reach equals it
            // when column 2 is 1 and is 12 otherwise; for example, column 3 of 6 gives 60 pixels.
            int reach = this.getStateField(this.aiAction, 3) * 10;
            int reachY = this.getStateField(this.aiAction, 2) == 1 ? reach : 12;
            int roll = Game.random(0, 99);
            // Within reach, the actor usually attacks. When the hero is closer than 30 by 12, a
            // further roll below 20 makes it back off for 8 ticks instead. The remaining cases
            // approach again.
            if (this.inReachOf(hero, reach, reachY)) {
               if (roll < 80) {
                  int roll2 = Game.random(0, 99);
                  if (this.inReachOf(hero, 30, 12) && roll2 < 20) {
                     this.facingMask = this.directionTo(hero);
                     // XOR with 15 flips every direction bit, so DIR_LEFT | DIR_UP (5) becomes
                     // DIR_RIGHT | DIR_DOWN (10).
                     this.facingMask ^= 15;
                     this.setMoveTimer(8);
                     this.stateTicks = 0;
                  } else {
                     this.startAction();
                  }
               } else {
                  // Approaches for as many ticks as the horizontal gap takes at walking speed; a
                  // speed of 0 is replaced by 4, which also keeps the division valid. A roll below
                  // 30 reverses the direction.
                  this.facingMask = this.directionTo(hero);
                  byte[] walkParams;
                  (walkParams = this.getStateParams(this.getStateField(1, 0)))[0] = walkParams[0] == 0 ? 4 : walkParams[0];
                  if (Game.random(0, 99) < 30) {
                     this.facingMask ^= 15;
                  }

                  this.setMoveTimer(distX / walkParams[0]);
                  this.setFollow();
               }
            } else {
               // Out of reach: a very close hero may cause a 4-tick shuffle, most rolls approach,
               // and the rest go idle.
               int roll2 = Game.random(0, 99);
               if (this.inReachOf(hero, 30, 12) && roll2 < 20) {
                  if (Game.random(0, 99) < 20) {
                     this.facingMask ^= 15;
                     this.setMoveTimer(4);
                  } else {
                     this.setMoveTimer(4);
                  }
               } else if (roll2 < 90) {
                  this.facingMask = this.directionTo(hero);
                  byte walkSpeed;
                  byte step = (walkSpeed = this.getStateParams(this.getStateField(1, 0))[0]) == 0 ? 4 : walkSpeed;
                  int ticks = Game.distance(hero.posX, hero.groundY, this.posX, this.groundY) / step;
                  if (Game.random(0, 99) < 30) {
                     this.facingMask ^= DIR_UP | DIR_DOWN;
                  }

                  // Far targets are approached only part of the way; for example, 30 ticks divided
                  // by a random 3 walks for 10 ticks before deciding again.
                  if (distX < 40) {
                     this.setMoveTimer(ticks);
                  } else {
                     this.setMoveTimer(ticks / Game.random(2, 6));
                  }

                  this.setFollow();
               } else {
                  this.setIdle();
               }
            }
         } else if (this.aiPhase == 3) {
            if (this.state == 0) {
               this.setIdle();
            }
         } else if (this.aiPhase == 4) {
            if (this.state == 0) {
               this.setIdle();
            }
         } else if (this.aiPhase == 5) {
            // Walking home is cancelled when the hero is back near the home point. It stops within
            // one step of home on each axis to avoid stepping back and forth; for example, with a
            // step of 4 the actor stops once it is 4 pixels or less away.
            if (inRange(this.homeX, this.homeGroundY, hero.posX, hero.groundY, 220, 320)) {
               this.setIdle();
            } else if (!this.isAtHome()) {
               if (this.state != 1) {
                  this.setState((byte)1);
               }

               byte[] params = this.getStateParams(this.getAnimState());
               byte stepY = this.getStateParams(this.getStateField(2, 0))[1];
               if (this.posX > this.homeX + params[0]) {
                  this.velX = (short)(-params[0]);
               } else if (this.posX < this.homeX - params[0]) {
                  this.velX = params[0];
               } else {
                  this.velX = 0;
               }

               if (this.groundY - stepY > this.homeGroundY) {
                  this.velY = (short)(-stepY);
               } else if (this.groundY + stepY < this.homeGroundY) {
                  this.velY = stepY;
               } else {
                  this.velY = 0;
               }
            } else {
               this.setState((byte)0);
               this.frameTimer = 0;
               this.setIdle();
            }
         } else if (this.aiPhase == 6) {
            // Counts down the approach. At 0, a hero within 10 pixels sets the timer back to 1 so
            // the approach goes on; otherwise the actor stops and goes idle.
            --this.frameTimer;
            if (this.frameTimer <= 0) {
               if (this.inReachOf(hero, 10, 10)) {
                  ++this.frameTimer;
               } else {
                  this.setState((byte)0);
                  this.frameTimer = 0;
                  this.setIdle();
               }
            }
         }
      }

      // actors without a walk speed never move on their own
      if (this.getStateParams(this.getStateField(1, 0))[0] == 0) {
         this.velY = 0;
         this.velX = 0;
      }

   }

   /**
    * Always moves 6 pixels horizontally and 1 vertically per tick toward the facing bits, for the
    * given number of ticks.
    */
   private void setMoveTimer(int ticks) {
      this.frameTimer = (short)ticks;
      this.setState((byte)1);
      if ((this.facingMask & DIR_LEFT) != 0) {
         this.velX = -6;
         if ((this.facingMask & DIR_DOWN) != 0) {
            this.velY = 1;
         } else {
            this.velY = -1;
         }
      } else {
         this.velX = 6;
         if ((this.facingMask & DIR_DOWN) != 0) {
            this.velY = 1;
         } else {
            this.velY = -1;
         }
      }

      // A blocked tile (-1) or a map edge one step ahead reverses that axis before the move
      // starts.
      if (tileAt(this.posX + this.velX, this.groundY) == -1 || isLeftOfEdge(this.posX + this.velX) || isRightOfEdge(this.posX + this.velX)) {
         this.facingMask ^= DIR_LEFT | DIR_RIGHT;
         this.velX = (short)(-this.velX);
      }

      if (tileAt(this.posX, this.groundY + this.velY) == -1 || isAboveEdge(this.groundY + this.velY) || isBelowEdge(this.groundY + this.velY)) {
         this.facingMask ^= DIR_UP | DIR_DOWN;
         this.velY = (short)(-this.velY);
      }

   }

   /**
    * Runs the AI unless frozen, then applies the per-state rules for enemies, then moves.
    */
   private void updateByState() {
      if (!this.frozen) {
         this.updateAi();
      }

      switch (this.state) {
      // Idle and walking enemies keep facing the hero.
      case 0:
         if (this.posX >= hero.posX) {
            this.setFlag(1, true);
         } else if (this.posX < hero.posX) {
            this.setFlag(1, false);
         }
         break;
      case 1:
      case 2:
         if (this.posX >= hero.posX) {
            this.setFlag(1, true);
         } else if (this.posX < hero.posX) {
            this.setFlag(1, false);
         }
         break;
      case 3:
         if (this.stateTicks == 0) {
            Game.playSound(2, false);
         }

         // The knockdown ends on landing, or at once when its animation has no fall speed and the
         // actor never leaves the ground.
         if (this.posY >= this.groundY && this.fallSpeed > 0 || this.getStateParams(this.getStateField(this.state, 0))[2] == 0) {
            this.posY = this.groundY;
            this.setState((byte)4);
         }
         break;
      case 4:
         if (this.posY >= this.groundY && this.fallSpeed > 0 || this.getStateParams(this.getStateField(this.state, 0))[2] == 0) {
            this.posY = this.groundY;
            this.frameTimer = 0;
            this.stateTicks = 0;
            Game.playEffect(2, Game.mainChannel);
            this.setState((byte)7);
         }
         break;
      case 5:
         if (this.stateTicks == 0) {
            Game.playSound(2, false);
         }

         if (this.posY >= this.groundY && this.fallSpeed > 0 || this.getStateParams(this.getStateField(this.state, 0))[2] == 0) {
            this.posY = this.groundY;
            this.frameTimer = 0;
            this.stateTicks = 0;
            Game.playEffect(2, Game.mainChannel);
            this.setState((byte)7);
         }
         break;
      case 6:
         if (this.animDone) {
            this.setState((byte)0);
            if (this.hasFlag(256)) {
               this.pickAction();
            }
         }
         break;
      case 7:
         // The counter of hits taken while dead wraps back to 0 at 8.
         if (this.animDone) {
            if (this.hitCount >= 8) {
               this.hitCount = 0;
            }

            // A dying actor switches to state 8 once. Unless frozen, it drops loot, gives
            // experience to the hero and counts toward its type's kill total.
            if (this.hasFlag(4)) {
               this.setState((byte)8);
               if (!this.frozen) {
                  spawnDrop(this);
                  hero.gainExp(this.expReward());
                  Game.killCounts[this.typeId]++;
               }
               break;
            }

            if (this.posX >= hero.posX) {
               this.setFlag(1, true);
            } else if (this.posX < hero.posX) {
               this.setFlag(1, false);
            }

            this.setState((byte)6);
         }
         break;
      case 8:
         if (this.stateTicks == 0) {
            Game.playSound(5, false);
         }

         if (this.animDone) {
            this.setFlag(64, true);
         }
         break;
      case 9:
      case 10:
         if (this.animDone) {
            this.setState((byte)0);
         }
         break;
      case 11:
      case 12:
      case 13:
      case 14:
         byte trigger;
         if ((trigger = this.stateTable[this.state * 5 + 4]) > 15 && this.stateTicks == (trigger >> 4 & 15)) {
            Game.playEffect(trigger & 15, Game.mainChannel);
         }

         // Types 25, 26 and 27 throw one arc shot at the second tick of the listed attack states.
         if (this.stateTicks == 1) {
            if (this.typeId == 25) {
               if (this.state == 13 || this.state == 14) {
                  spawnArc(this, 28, 0);
               }
            } else if (this.typeId == 26) {
               if (this.state == 13 || this.state == 14) {
                  spawnArc(this, 29, 0);
               }
            } else if (this.typeId == 27 && (this.state == 13 || this.state == 14 || this.state == 11)) {
               spawnArc(this, 30, 0);
            }
         }

         // Type 35 patterns: state 14 hits continuously, state 12 places bolts 70, 120 and 170
         // pixels ahead at ticks 8, 12 and 16, and state 13 places three bolts 70 pixels ahead at
         // tick 8, at vertical offsets -30, 0 and 30.
         if (this.typeId == 35) {
            if (this.state == 14) {
               this.attacking = true;
               this.hitList.clear();
            } else if (this.state == 12) {
               if (this.stateTicks == 8) {
                  spawnBolt(this, 30, 1, 70, 0);
               }

               if (this.stateTicks == 12) {
                  spawnBolt(this, 30, 1, 120, 0);
               }

               if (this.stateTicks == 16) {
                  spawnBolt(this, 30, 1, 170, 0);
               }
            } else if (this.state == 13) {
               if (this.stateTicks == 8) {
                  spawnBolt(this, 30, 1, 70, -30);
               }

               if (this.stateTicks == 8) {
                  spawnBolt(this, 30, 1, 70, 0);
               }

               if (this.stateTicks == 8) {
                  spawnBolt(this, 30, 1, 70, 30);
               }
            }
         }

         if (this.typeId == 24 && this.state == 14) {
            this.attacking = true;
            this.hitList.clear();
         }

         // An attack ends early when a jump lands, and otherwise when its animation ends with the
         // actor on the ground.
         if (this.posY >= this.groundY && this.fallSpeed > 0) {
            this.posY = this.groundY;
            this.setState((byte)0);
            this.frameTimer = 0;
            this.attacking = false;
            break;
         }

         if (this.animDone && this.posY == this.groundY) {
            this.setState((byte)0);
            this.frameTimer = 0;
            this.attacking = false;
         }
         break;
      case 15:
      case 16:
         // Flinch states keep frameTimer at 0, which cancels any AI walking countdown.
         this.frameTimer = 0;
         if (this.stateTicks == 0) {
            Game.playSound(2, false);
         }

         if (this.hitCount >= 8) {
            this.hitCount = 0;
         }

         if (this.animDone) {
            this.setState((byte)0);
         }
         break;
      case 17:
         if (this.stateTicks == 0) {
            Game.playSound(2, false);
         }

         // While the actor stays inside the 240-pixel band that starts at Game.cameraX(), with 20
         // pixels of margin, it just lands into state 19. Leaving the band turns it around with an
         // upward speed of -10 and a drift of 2 back toward the inside.
         if (this.posX - 20 > Game.cameraX() && this.posX + 20 < Game.cameraX() + 240) {
            if (this.posY >= this.groundY && this.fallSpeed > 0) {
               this.posY = this.groundY;
               Game.playEffect(2, Game.mainChannel);
               this.setState((byte)19);
            }
            break;
         }

         // knocked off screen: bounce back
         Game.playEffect(1, Game.sideChannel);
         this.setState((byte)18);
         this.fallSpeed = -10;
         this.velX = (short)(-this.velX);
         if (this.velX < 0) {
            this.dxAccel = -2;
            break;
         }

         this.dxAccel = 2;
         break;
      case 18:
         if (this.posY >= this.groundY && this.fallSpeed > 0) {
            this.posY = this.groundY;
            this.dxAccel = 0;
            this.setState((byte)19);
         }
         break;
      case 19:
         if (this.posY >= this.groundY && this.fallSpeed > 0) {
            this.posY = this.groundY;
            this.dxAccel = 0;
            this.setState((byte)7);
         }
         break;
      case 20:
         if (this.typeId == 17) {
            if (this.stateTicks % 2 == 0) {
               this.hitList.clear();
            }

            if (this.animDone) {
               this.pose = 11;
               this.setState((byte)0);
            }
            break;
         }

         // Leaving state 20 records the hero's position at that moment as the pounce target.
         if (this.animDone) {
            this.setState((byte)21);
            this.setFlag(1, hero.posX < this.posX);
            this.targetX = (short)hero.posX;
            this.targetY = (short)hero.groundY;
         }
         break;
      case 21: {
         if (this.typeId == 17) {
            this.hitList.clear();
            if (this.stateTicks == 0) {
               this.attacking = true;
            }

            if (this.animDone) {
               this.attacking = false;
               this.pose = 11;
               this.setState((byte)0);
            }
            break;
         }

         // The velocity is recomputed each tick as the remaining distance divided by the number of
         // steps left. For example, a target 160 pixels away at speed 8 gives 20 steps and 8
         // pixels per tick; bosses move at 14.
         int distX = Math.abs(this.targetX - this.posX + this.velX);
         int distY = Math.abs(this.targetY - this.groundY + this.velY);
         int speed = 8;
         if (this.hasFlag(256)) {
            speed = 14;
         }

         int steps = MathUtil.distance(distX, distY) / speed;
         // Gravity grows by one each tick while falling, so the pounce drops faster and faster.
         if (this.fallSpeed > 0) {
            ++this.gravity;
         }

         if (this.posY >= this.groundY && this.fallSpeed > 0) {
            this.posY = this.groundY;
            Game.playEffect(1, Game.mainChannel);
            this.setState((byte)22);
            break;
         }

         // Zero steps leaves the last velocity in place; a blocked tile (-1) on an axis stops that
         // axis.
         if (steps > 0) {
            this.velX = (short)((this.targetX - this.posX) / steps);
            this.velY = (short)((this.targetY - this.groundY) / steps);
            int tileY = tileAt(this.posX, this.groundY + this.velY);
            int tileX = tileAt(this.posX + this.velX, this.groundY);
            if (tileY == -1) {
               this.velY = 0;
            }

            if (tileX == -1) {
               this.velX = 0;
            }
         }
         break;
      }
      case 22:
         if (this.animDone) {
            this.posY = this.groundY;
            this.setState((byte)0);
            Game.playEffect(1, Game.mainChannel);
         }
         break;
      default:
         if (this.animDone) {
            this.setState((byte)0);
         }
         break;
      }

      this.move();
   }

   /**
    * Only sets the death flag; the callers choose the death state.
    */
   private void checkDeath() {
      if (this.hp <= 0) {
         this.setFlag(4, true);
      }

   }

   private void restoreHp() {
      this.hp = this.maxHp;
   }

   private void restoreMp() {
      this.mp = this.maxMp;
   }

   /**
    * Adds hp and clamps it to maxHp.
    */
   public final void heal(int amount) {
      this.hp += amount;
      if (this.hp >= this.maxHp) {
         this.hp = this.maxHp;
      }

   }

   /**
    * hp never goes below 0, which is what checkDeath tests for.
    */
   private void takeDamage(int amount) {
      this.hp -= amount;
      if (this.hp < 0) {
         this.hp = 0;
      }

   }

   public final void addMp(int amount) {
      this.mp += amount;
      if (this.mp >= this.maxMp) {
         this.mp = this.maxMp;
      }

   }

   /**
    * A hero more than 5 levels above gets 1 point. Otherwise the reward is Game.expToNext divided
    * by this actor's level plus a random -3 to 3, four times larger when unlock 0 is set; for
    * example, 100 at level 4 gives 22 to 28.
    */
   private int expReward() {
      if (hero.level > this.level + 5) {
         return 1;
      } else {
         int reward = Game.expToNext / this.level + Game.random(-3, 3);
         if (Game.instance().isUnlocked(0)) {
            return reward * 4;
         }

         return reward;
      }
   }

   private void gainExp(int amount) {
      Game.exp += amount;
      boolean leveled = Game.exp >= Game.expToNext;
      int oldMaxHp = hero.maxHp;
      int oldMaxMp = hero.maxMp;

      // Each pass subtracts the current Game.expToNext from Game.exp, so a large gain raises
      // several levels; with a threshold that stays at 100, 250 points give two levels and leave
      // 50.
      while (Game.exp >= Game.expToNext) {
         this.levelUpCheck();
      }

      // A level-up spawns a type 5 effect at the hero and plays a sound.
      if (leveled) {
         Actor effect;
         (effect = Game.spawnActor(5, 0, false, hero)).initType();
         effect.activate();
         int percent = hero.hp * 100 / oldMaxHp;
         hero.hp = hero.maxHp * percent / 100 + hero.maxHp * 20 / 100;
         if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
         }

         percent = hero.mp * 100 / oldMaxMp;
         hero.mp = hero.maxMp * percent / 100 + hero.maxMp * 20 / 100;
         if (hero.mp > hero.maxMp) {
            hero.mp = hero.maxMp;
         }

         this.restoreHp();
         this.restoreMp();
         Game.playSound(6, true);
      }

   }

   /**
    * One level-up: raises the level and the Game base stats, adds skill points, raises the skill
    * cap up to skills.length * 6, refreshes hero stats and keeps the remainder of the experience.
    */
   private boolean levelUpCheck() {
      if (Game.exp >= Game.expToNext) {
         ++this.level;
         int rest = Game.exp - Game.expToNext;
         Game.baseAttack += 2;
         Game.baseDefense += 1;
         Game.baseHp += 10;
         Game.baseMp += 5;
         Game.critRate += 1;
         Game.dodgeRate += 1;
         Game.skillPoints += 2;
         if (Game.skillLevelCap < Game.skills.length * 6) {
            ++Game.skillLevelCap;
         }

         Game.updateHeroStats();
         Game.exp = rest > 0 ? rest : 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * The hero takes its stats from Game.updateHeroStats. Other actors use formulas with hp of the
    * form base × (2 × level + 1): children of bosses use 200 and attack 6 × level, bosses use 950
    * and 4 × level, and all others use 210 and 17 × level. A plain level 3 enemy therefore has
    * 1470 hp and 51 attack. hp is refilled on every call.
    */
   private void setLevel(int newLevel) {
      this.level = newLevel;
      if (this == hero) {
         Game.updateHeroStats();
      } else if (this.parent != null && (this.parent.flags & 256) != 0) {
         this.maxHp = 200 * (this.level * 2 + 1);
         this.maxMp = 1000;
         this.attack = this.level * 6;
      } else if ((this.flags & 256) != 0) {
         this.maxHp = 950 * (this.level * 2 + 1);
         this.maxMp = 1000;
         this.attack = this.level * 4;
      } else {
         this.maxHp = 210 * (this.level * 2 + 1);
         this.maxMp = 1000;
         this.attack = this.level * 17;
      }

      this.restoreHp();
   }

   /**
    * Damage to any actor other than the hero is based on Game.heroAttack, whatever the attacker.
    * It varies by a tenth either way through Game.random; for example, an attack of 50 adds a
    * value from -5 to 5.
    */
   private static void applyHit(Actor attacker, Actor victim) {
      if (victim != hero) {
         int damage = Game.heroAttack + Game.random(-Game.heroAttack / 10, Game.heroAttack / 10);
         // A roll of 0 on Game.random(0, 99) is a miss with zero damage.
         boolean missed = Game.random(0, 99) < 1;
         // The critical chance is per mille against Game.random(0, 999); a total of 25 fires when
         // the roll is below 25. A critical hit adds a third, so 45 becomes 60.
         int critChance = Game.critRate + Game.critBonus + Game.equipBonuses()[4];
         boolean critical = false;
         if (missed) {
            damage = 0;
            critical = false;
         } else if (Game.random(0, 999) < critChance) {
            critical = true;
            damage += damage / 3;
         }

         // Power mode doubles the hero's damage and, below, halves damage taken by the hero.
         if (Game.powerMode) {
            damage *= 2;
         }

         ItemEffect effect;
         // An active item effect replaces the computed damage on any hit that did not miss.
         if (!missed && (effect = Game.activeEffect()) != null) {
            damage = effect.damage();
         }

         // Frozen victims still show a number but lose no hp.
         if (!victim.frozen) {
            victim.takeDamage(damage);
         }

         spawnDamageNumber(victim, damage, critical);
         return;
      }

      // Damage to the hero comes from the attacker's attack ± a tenth. Dodge is per mille from the
      // hero's rates and bonuses; a dodge zeroes the damage and cancels the 1% critical.
      int damage = attacker.attack + Game.random(-attacker.attack / 10, attacker.attack / 10);
      int dodgeChance = Game.dodgeRate + Game.dodgeBonus + Game.equipBonuses()[5];
      boolean critical = Game.random(0, 99) < 1;
      if (Game.random(0, 999) < dodgeChance) {
         damage = 0;
         critical = false;
      } else if (critical) {
         damage += damage / 3;
      }

      if (Game.powerMode) {
         damage /= 2;
      }

      // Scene 3 never reduces the hero's hp.
      if (!victim.frozen && Game.currentScene != 3) {
         victim.takeDamage(damage);
      }

      spawnDamageNumber(victim, damage, critical);
   }

   /**
    * The left and right checks keep a 10-pixel margin inside the scene bounds; the top and bottom
    * checks below use the bounds exactly.
    */
   private static boolean isLeftOfEdge(int x) {
      if (x < Game.boundLeft + 10) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isRightOfEdge(int x) {
      if (x > Game.boundRight - 10) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isAboveEdge(int y) {
      if (y < Game.boundTop) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isBelowEdge(int y) {
      if (y > Game.boundBottom) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Moves one tick. It clamps to the map, stops the hero at the scene's side bounds and every
    * actor at its top and bottom bounds, blocks solid actors against each other, stops at blocked
    * tiles, then applies velocity, gravity and the landing clamp.
    */
   private void move() {
      int oldX = this.posX;
      int oldY = this.groundY;
      int nextX = this.posX + this.velX + this.dxAccel;
      int nextY = this.groundY + this.velY + this.yBias;
      boolean canMoveX = true;
      boolean canMoveY = true;
      // The map clamp tests the position before this tick's movement, so an actor can end a tick
      // past the 10-pixel margin and is pulled back on the next call.
      if (this.posX < 10) {
         this.posX = 10;
         this.dxAccel = 0;
         this.velX = 0;
      } else if (this.posX > Game.mapWidth - 10) {
         this.posX = Game.mapWidth - 10;
         this.dxAccel = 0;
         this.velX = 0;
      }

      // Only the hero is held inside boundLeft and boundRight.
      if (isLeftOfEdge(nextX) && this == hero) {
         this.posX = Game.boundLeft + 10;
         canMoveX = false;
      } else if (isRightOfEdge(nextX) && this == hero) {
         this.posX = Game.boundRight - 10;
         canMoveX = false;
      }

      if (isAboveEdge(nextY)) {
         this.groundY = Game.boundTop + 1;
         canMoveY = false;
      } else if (isBelowEdge(nextY)) {
         this.groundY = Game.boundBottom - 1;
         canMoveY = false;
      }

      // solid actors block each other
      if ((this.sprite.typeFlags & 2) != 0) {
         // The actor is moved to the tentative position so getHitBox measures it there, and it is
         // moved back before the real update.
         this.posX = nextX;
         this.groundY = nextY;

         for (int i = 0; i < Game.activeCount; ++i) {
            Actor other;
            if ((other = Game.activeActors[i]) != this && other.spawnId > -1 && this.parent != other && !this.hasFlag(8) && this.overlaps(this.getHitBox(), other.getHitBox()) && !this.hasFlag(16) && !this.hasFlag(4)) {
               // With vertical facing bits set, a collision blocks only vertical movement; with
               // only horizontal bits, it blocks horizontal movement; with no facing bits, it
               // blocks neither.
               if ((this.facingMask & DIR_UP) == 0 && (this.facingMask & DIR_DOWN) == 0) {
                  if ((this.facingMask & DIR_LEFT) != 0 || (this.facingMask & DIR_RIGHT) != 0) {
                     canMoveX = false;
                  }
               } else {
                  canMoveY = false;
               }
            }
         }

         this.posX = oldX;
         this.groundY = oldY;
      }

      int tileY = tileAt(this.posX, nextY);
      int tileX = tileAt(nextX, this.groundY);
      // A blocked tile stops vertical motion and also clears velY and yBias. A blocked horizontal
      // tile only skips this tick's move and keeps velX.
      if (tileY == -1 && (this.velY != 0 || this.yBias != 0)) {
         this.yBias = 0;
         this.velY = 0;
         canMoveY = false;
      }

      if (tileX == -1 && (this.velX != 0 || this.dxAccel != 0)) {
         canMoveX = false;
      }

      if (canMoveX) {
         this.velX += this.dxAccel;
         this.posX += this.velX;
      }

      this.fallSpeed += this.gravity;
      // posY follows the ground line's vertical movement, so a jump keeps its height over moving
      // ground.
      this.posY += this.fallSpeed + (canMoveY ? this.velY : 0);
      if (canMoveY) {
         this.groundY += this.velY;
      }

      // Landing happens only while falling; a rising actor below its ground line keeps moving up.
      if (this.posY >= this.groundY && this.fallSpeed > 0) {
         this.posY = this.groundY;
      }

   }

   /**
    * Finds the script owned by this spawnId, then chooses state and drop tables and sets the level
    * from spawnArgs[0]. Player types go to initPlayer instead. Types not listed keep whatever
    * stateTable they already had.
    */
   public final void initType() {
      this.engaged = false;
      this.frozen = false;
      this.scriptPos = 0;

      for (int i = 0; i < Game.scriptOwners.length; ++i) {
         if (Game.scriptOwners[i] == this.spawnId) {
            this.scriptIndex = i;
            break;
         }
      }

      switch (this.typeId) {
      case 7:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 47:
         this.initPlayer();
         return;
      case 8:
         this.stateTable = walkStates;
         this.rateTable = shootRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 9:
         this.stateTable = idleStates;
         this.rateTable = walkRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 10:
         this.stateTable = hitStates;
         this.rateTable = chaseRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 17:
         this.stateTable = projectileStates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 18:
         this.stateTable = hitStates;
         this.rateTable = guardRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 19:
         this.stateTable = walkStates;
         this.rateTable = dodgeRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 20:
         this.stateTable = attackStates;
         this.rateTable = skillRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 21:
         this.stateTable = idleStates;
         this.rateTable = idleRates;
         this.setLevel(this.spawnArgs[0]);
         break;
      case 22:
         this.stateTable = openStates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 24:
         this.stateTable = skillStates;
         this.rateTable = retreatRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 25:
         this.stateTable = castStates;
         this.rateTable = circleRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 26:
         this.stateTable = castStates;
         this.rateTable = pounceRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 27:
         this.stateTable = chargeStates;
         this.rateTable = patrolRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 32:
         this.stateTable = walkStates;
         this.rateTable = hurtRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 35:
         this.stateTable = bossStates;
         this.rateTable = dashRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 46:
         this.stateTable = walkStates;
         this.rateTable = castRates;
         this.setLevel(this.spawnArgs[0]);
         return;
      case 51:
         this.stateTable = closeStates;
         this.setLevel(this.spawnArgs[0]);
         return;
      default:
         break;
      }
   }

   public final void activate() {
      // Clears bits 4, 8, 16 and 64 so the actor is alive, updating and visible. Type 2 then sets
      // up its hit effect, and type 5 jumps to the hero's position.
      this.setFlag(92, false);
      switch (this.typeId) {
      case 2:
         this.onHitBy();
         return;
      case 3:
         return;
      case 4:
         return;
      case 5:
         this.posX = hero.posX;
         this.posY = hero.posY;
         this.groundY = this.posY;
         break;
      default:
         break;
      }
   }

   /**
    * Frame entry point. Actors with bit 64 set, and every actor once the game is over, do nothing.
    */
   public final void update() {
      if (!Game.gameOver && !this.hasFlag(64)) {
         // scripted walk towards (targetX, targetY)
         if (this.moving) {
            int distX = Math.abs(this.targetX - this.posX);
            int distY = Math.abs(this.targetY - this.groundY);
            // The walk ends only on the exact target. Because each step moves the remaining
            // distance divided by the steps left, a gap of 100 at speed 8 closes as 8, 8 and so on
            // until one step covers the rest.
            if (distX <= 0 && distY <= 0) {
               this.moving = false;
               this.setState((byte)0);
               if (this.notifyIndex != -1) {
                  Game.actors[this.notifyIndex].nextScriptStep();
                  this.notifyIndex = -1;
               }
            } else {
               // frameTimer 0 marks the first tick of the walk, when the walk animation and facing
               // are set.
               if (this.frameTimer == 0) {
                  this.changeState(this.moveAnim, true);
                  this.facingMask = this.targetX - this.posX < 0 ? DIR_LEFT : DIR_RIGHT;
                  this.setFlag(1, this.facingMask == DIR_LEFT);
                  this.frameTimer = 1;
               }

               int steps = 0;

               // A moveSpeed of 0 makes the division throw; the exception is caught and steps
               // stays 0, so the actor does not move.
               try {
                  steps = MathUtil.distance(distX, distY) / this.moveSpeed;
               } catch (Exception ignored) {
               }

               if (steps > 0) {
                  this.posX += (this.targetX - this.posX) / steps;
                  this.groundY += (this.targetY - this.groundY) / steps;
                  this.posY = this.groundY;
               }
            }

            // Scripted walks override physics velocity each tick.
            this.velX = 0;
            this.velY = 0;
            // Actors with bit 8 set, or frozen, still run their script and animation during a
            // scripted walk, then skip all other logic.
            if (this.hasFlag(8) || this.frozen) {
               this.runScript();
               ++this.stateTicks;
               this.updateAnim();
               return;
            }
         }

         // Actors with bit 8 set stop after the animation step and do not count stateTicks.
         this.updateAnim();
         if (this.hasFlag(8)) {
            return;
         }

         // The script runs before applyPendingState, so a state queued by a script opcode takes
         // effect this same frame.
         this.runScript();
         this.applyPendingState();
         switch (this.typeId) {
         case 2:
            this.onAnimEnd();
            break;
         case 3:
            this.updateDamageNumber();
            break;
         case 4:
            this.updatePickup();
            break;
         case 5:
            if (this.animDone) {
               this.setFlag(80, true);
            }
            break;
         // Type 6 moves sideways: animation 0 leads into animation 1, which lasts until 10 ticks
         // have passed or the actor is more than 10 pixels outside the screen, and the end of
         // animation 2 removes it.
         case 6:
            this.posX += this.velX;
            if (this.animDone) {
               if (this.getAnimState() == 0) {
                  this.changeState(1, true);
                  this.stateTicks = 0;
               } else if (this.getAnimState() == 1 && (this.stateTicks >= 10 || this.posX < Game.cameraX() - 10 || this.posX > Game.cameraX() + Game.screenWidth() + 10)) {
                  this.changeState(2, true);
               }

               if (this.getAnimState() == 2 && this.animDone) {
                  this.remove();
               }
            }
            break;
         case 7:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 47:
            this.updatePlayer();
            break;
         case 8:
         case 9:
         case 10:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 24:
         case 25:
         case 26:
         case 27:
         case 32:
         case 35:
         case 46:
            this.updateBehaviour();
            break;
         case 22:
            this.updateReact();
            break;
         case 28:
         case 29:
         case 30:
         case 54:
            this.updateProjectile();
            break;
         case 45:
            this.updateSpawn();
            break;
         case 51:
            this.updateTrigger();
            break;
         default:
            break;
         }

         // Counted after all per-type logic, so handlers see 0 on the first frame of a state.
         ++this.stateTicks;
      }
   }

   /**
    * A negative index is ignored, so an actor without a script never starts one.
    */
   private void startScript(int index) {
      if (index >= 0) {
         this.scriptRunning = true;
         this.scriptIndex = index;
         this.scriptPos = 0;
         this.scriptWaiting = false;
      }
   }

   /**
    * Resumes a paused script by moving to the next entry without running it; runScript will run it
    * on the next frame. The last entry of every script is never run, since positions must stay
    * below length - 1, and reaching it returns to the caller or ends the script.
    */
   public final void nextScriptStep() {
      this.scriptWaiting = false;
      ++this.scriptPos;
      if (this.scriptPos < Game.scripts[this.scriptIndex].length - 1) {
         return;
      }

      this.popScript();
   }

   private void popScript() {
      if (!this.scriptStack.empty()) {
         int[] frame = (int[])this.scriptStack.pop();
         // startScript resets the position to 0, so the saved return position is restored after
         // it.
         this.startScript(frame[0]);
         this.scriptPos = frame[1];
         return;
      }

      this.scriptRunning = false;
      this.scriptWaiting = true;
   }

   /**
    * Type 0 hosts start their script by themselves unless bit 8 is set. Other hosts start when the
    * hero stands inside their world box, once per entry. Nothing runs while Game.instance().busy
    * is set.
    */
   private void runScript() {
      if (!this.scriptRunning) {
         if (this.typeId == 0) {
            if (!this.hasFlag(8) && !this.scriptRunning) {
               this.startScript(this.scriptIndex);
            }
         } else if (this.inBounds(hero.posX, hero.groundY, this.getWorldBox()) && !this.engaged) {
            this.engaged = true;
            this.startScript(this.scriptIndex);
         } else if (this.engaged && !this.inBounds(hero.posX, hero.groundY, this.getWorldBox())) {
            this.engaged = false;
         }
      }

      if (!this.scriptRunning) {
         return;
      }

      if (Game.instance().busy) {
         return;
      }

      this.execute(Game.scripts[this.scriptIndex][this.scriptPos]);
   }

   /**
    * Runs one opcode. Cases that break fall through to advanceScript, which runs the next opcode
    * at once, so a run of immediate opcodes completes in one frame. Cases that return either wait,
    * with scriptWaiting or by not advancing, or have advanced by themselves.
    */
   private void execute(short[] op) {
      if (this.scriptWaiting) {
         return;
      }

      switch (op[0]) {
      case -1:
         this.advanceScript();
         return;
      case 0:
         // Waits op[1] frames before advancing; with op[1] of 3 it proceeds on the fourth call and
         // resets the counter.
         if (this.loopCounter++ >= op[1]) {
            this.loopCounter = 0;
            break;
         }
         return;
      case 1:
         // With op[2] of 1 it waits for key 1 << op[1] (op[1] of 4 means key 16); otherwise it
         // clears that key and continues.
         if (op[2] == 1) {
            if (Game.isKeyPressed(1 << op[1])) {
               break;
            }
            return;
         }
         Game.clearKey(1 << op[1]);
         break;
      // Applies calcValue to variable op[1]. op[3] of 0 uses the literal op[4], and 1 uses
      // variable op[5].
      case 2: {
         short var = op[1];
         short operator = op[2];
         switch (op[3]) {
         case 0:
            Game.scriptVars[var] = calcValue(Game.scriptVars[var], operator, op[4]);
            break;
         case 1:
            Game.scriptVars[var] = calcValue(Game.scriptVars[var], operator, Game.scriptVars[op[5]]);
            break;
         default:
            break;
         }
         this.advanceScript();
         return;
      }
      // If the comparison fails, the position jumps to the index stored in the last element; the
      // advance that follows resumes one entry after it.
      case 3: {
         boolean matches = false;
         short var = op[1];
         short operator = op[2];
         switch (op[3]) {
         case 0:
            matches = compareValues(Game.scriptVars[var], operator, op[4]);
            break;
         case 1:
            matches = compareValues(Game.scriptVars[var], operator, Game.scriptVars[op[5]]);
            break;
         default:
            break;
         }
         if (matches) {
            break;
         }
         this.scriptPos = op[op.length - 1];
         break;
      }
      // Jump opcodes store the target and then advance, so execution continues at target + 1; a
      // target of 5 runs entry 6 next.
      case 4:
         this.scriptPos = op[1];
         break;
      case 5:
         this.advanceScript();
         return;
      case 6:
         this.advanceScript();
         return;
      case 7:
         this.scriptPos = op[1];
         break;
      case 8:
         this.scriptPos = op[1];
         break;
      case 9:
         this.popScript();
         return;
      // Finds the script owned by op[1] and pushes this script with the next position, so
      // popScript resumes one entry after the call.
      case 10:
         // call another script, remembering where to return
         for (int i = 0; i < Game.scriptOwners.length; ++i) {
            if (Game.scriptOwners[i] == op[1]) {
               this.scriptStack.push(new int[]{this.scriptIndex, this.scriptPos + 1});
               this.scriptIndex = i;
               break;
            }
         }

         if (this.scriptIndex >= 0) {
            this.startScript(this.scriptIndex);
            return;
         }
         return;
      // Opcodes that open a dialog or screen set scriptWaiting and pass this actor along; execute
      // then does nothing until nextScriptStep or advanceScript clears the flag.
      case 11:
         Game.showTalk(Game.instance(), op[1] == -1 ? null : Game.texts[op[1]], Game.texts[op[2]], op[3], op[4] == 1, this, null);
         this.scriptWaiting = true;
         return;
      case 12:
         this.scriptWaiting = true;
         Game.showMenu(Game.instance(), this, null);
         return;
      case 13:
         this.scriptWaiting = true;
         Game.showDialog(Game.instance(), "提示", "确认吗?", op[1], 0, false, this, null, null);
         return;
      case 14:
         this.scriptWaiting = true;
         Game.instance().panel.open(1, this);
         return;
      case 15: {
         this.scriptWaiting = true;
         ObjectList lines = new ObjectList();

         // Uses the text ids from op[1] to op[length - 2], skipping -1; op[7] is passed as a
         // separate argument.
         for (int i = 1; i < op.length - 1; ++i) {
            if (op[i] != -1) {
               lines.add(Game.texts[op[i]]);
            }
         }

         String[] choices = new String[lines.size];
         lines.copyInto(choices);
         Game.showChoice(Game.instance(), choices, op[7], this);
         return;
      }
      case 17: {
         this.scriptWaiting = true;
         String[] options = new String[10];
         int slot = 0;

         // The slot advances even for -1 entries, so option positions match opcode positions and
         // unused ones stay null.
         for (int i = 4; i <= 13; ++i) {
            if (op[i] != -1) {
               options[slot] = Game.texts[op[i]];
            }

            ++slot;
         }

         Game.showOptions(Game.instance(), op[1], this, null, op[2], Game.texts[op[3]], options, op[14] == 1);
         return;
      }
      case 18: {
         Quest quest = Game.quests[op[1]];
         Game.acceptQuest(quest);
         Game.showQuestDialog(Game.instance(), "接受任务", quest, 2, -1, null, null, op[2], this, null);
         this.scriptWaiting = true;
         return;
      }
      case 19: {
         Quest quest;
         (quest = Game.quests[op[1]]).completed = true;
         quest.rewarded = true;
         Game.completeQuest(quest);
         Game.showQuestDialog(Game.instance(), "任务完成", quest, 2, -1, null, null, 0, this, null);
         this.scriptWaiting = true;
         return;
      }
      case 20: {
         this.scriptWaiting = true;
         // Copies forty goods entries from op[3] to op[42].
         short[] goods = new short[40];

         for (int i = 0; i < goods.length; ++i) {
            goods[i] = op[i + 3];
         }

         Game.showTrade(Game.instance(), op[1] == 0, op[2], goods, this, null);
         return;
      }
      case 21:
         Game.instance().changeScreen(21, 7, null);
         break;
      case 22:
         Game.playMusic(op[1]);
         break;
      case 23:
         this.scriptWaiting = true;
         Game.showStatus(Game.instance(), this, null);
         return;
      case 24: {
         this.scriptWaiting = true;
         Actor portrait;
         if (op[1] != -1) {
            portrait = new Actor().spawn(-1, op[1], 0);
         } else {
            portrait = null;
         }

         ObjectList lines;
         (lines = new ObjectList()).add("");

         // Up to eight text lines from op[2] to op[9], framed by empty strings at the top and
         // bottom.
         for (int i = 2; i <= 9; ++i) {
            if (op[i] != -1) {
               lines.add(Game.texts[op[i]]);
            }
         }

         lines.add("");
         String[] text = new String[lines.size];
         lines.copyInto(text);
         Game.showPortraitDialog(Game.instance(), text, portrait, op[14], op[13] == 1, this, null, op[15]);
         return;
      }
      case 25:
         this.scriptWaiting = true;
         Game.showCaption(Game.instance(), Game.texts[op[1]], op[2], op[3], this, null);
         return;
      case 26:
         if (Game.instance().currentDialog() != null) {
            Game.instance().currentDialog().close();
         }
         this.advanceScript();
         return;
      // Variable op[2] receives the found quest's id, or -1 when none is found. Only op[3] of 1
      // waits for a dialog; other found quests continue at once.
      case 27: {
         Game.scriptVars[op[2]] = -1;
         Quest quest;
         if ((quest = Game.findQuest(op[1])) != null) {
            this.scriptWaiting = true;
            Game.scriptVars[op[2]] = (short)quest.id;
            if (op[3] == 1) {
               String[] options = new String[10];
               int slot = 0;

               for (int i = 6; i <= 15; ++i) {
                  if (op[i] != -1) {
                     options[slot] = Game.texts[op[i]];
                  }

                  ++slot;
               }

               Game.showQuestDialog(Game.instance(), "任务完成", quest, 1, op[4], Game.texts[op[5]], options, op[1], this, null);
               return;
            }

            this.advanceScript();
            return;
         }

         this.advanceScript();
         return;
      }
      case 28: {
         Game.scriptVars[op[2]] = -1;
         Quest quest;
         if ((quest = Game.quests[op[1]]).rewarded) {
            Game.scriptVars[op[2]] = (short)quest.id;
         }

         this.advanceScript();
         return;
      }
      case 29: {
         Game.scriptVars[op[1]] = -1;
         Quest quest;
         if ((quest = Game.activeQuest()) != null) {
            Game.scriptVars[op[1]] = (short)quest.id;
         }

         this.advanceScript();
         return;
      }
      // The quest index comes from variable op[1], or from variable op[2] when the first holds -1.
      // Variable op[3] equal to 1 sets the flag and any other value clears it; opcode 31 works the
      // same way.
      case 30: {
         short questIndex;
         if ((questIndex = Game.scriptVars[op[1]]) == -1) {
            questIndex = Game.scriptVars[op[2]];
         }

         Game.quests[questIndex].completed = Game.scriptVars[op[3]] == 1;
         break;
      }
      case 31: {
         short questIndex;
         if ((questIndex = Game.scriptVars[op[1]]) == -1) {
            questIndex = Game.scriptVars[op[2]];
         }

         Game.quests[questIndex].visible = Game.scriptVars[op[3]] == 1;
         break;
      }
      case 32: {
         Actor actor;
         // Non-hostile actors other than the hero only get bit 8, which stops their update after
         // the animation step. The hero and hostile actors are frozen, and get bit 8 too when
         // op[2] is 1. All of them are set on the ground and sent to idle.
         if ((actor = Game.actors[op[1]]) != hero && (actor.sprite.typeFlags & 4) == 0) {
            actor.setFlag(8, true);
         } else {
            if (op[2] == 1) {
               actor.setFlag(8, true);
            }

            actor.frozen = true;
         }

         actor.posY = actor.groundY;
         actor.setState((byte)0);
         break;
      }
      // Undoes opcode 32 with the same split.
      case 33:
         if (Game.actors != null) {
            Actor actor;
            if ((actor = Game.actors[op[1]]) != hero && (actor.sprite.typeFlags & 4) == 0) {
               actor.flags &= ~8;
            } else {
               actor.frozen = false;
               actor.setFlag(8, false);
            }
         }

         this.advanceScript();
         return;
      case 34:
         Game.actors[op[1]].setAnimState(op[2], true, true);
         break;
      case 35:
         if (Game.actors != null) {
            Actor actor;
            (actor = Game.actors[op[1]]).posX = op[2];
            actor.posY = op[3];
            actor.groundY = actor.posY;
         }

         this.advanceScript();
         return;
      case 36:
         if (Game.actors != null) {
            Game.actors[op[1]].setFlag(1 << op[2], op[3] == 1);
         }

         this.advanceScript();
         return;
      // Spawns type op[2] at op[3], op[4], optionally under actor op[1], and revives it so it
      // starts with full hp and no hiding bits.
      case 37: {
         Actor actor = Game.spawnActor(op[2], 0, true, null);
         if (op[1] != -1) {
            actor.parent = Game.actors[op[1]];
         }

         actor.posX = op[3];
         actor.posY = op[4];
         actor.groundY = actor.posY;
         actor.revive();
         break;
      }
      // Stores the last actor index in variable 1, which opcode 68 uses to address that actor.
      case 38:
         Game.scriptVars[1] = (short)(Game.actorCount - 1);
         break;
      case 39:
         Game.scriptVars[op[3]] = 0;
         if (Game.actors[op[1]].hasFlag(1 << op[2])) {
            Game.scriptVars[op[3]] = 1;
         }

         this.advanceScript();
         return;
      // Starts a scripted walk for actor op[1]. With op[6] of 1 this script waits, and the walker
      // resumes Game.actors[this.spawnId] on arrival, so spawnId must be this host's index in
      // Game.actors.
      case 40: {
         Actor actor;
         (actor = Game.actors[op[1]]).targetX = op[4];
         actor.targetY = op[5];
         actor.moving = true;
         actor.moveSpeed = (byte)op[3];
         actor.moveAnim = (byte)op[2];
         actor.frameTimer = 0;
         if (op[6] == 1) {
            this.scriptWaiting = true;
            actor.notifyIndex = this.spawnId;
            return;
         }

         this.advanceScript();
         return;
      }
      case 41: {
         Actor actor;
         (actor = Game.actors[op[1]]).revive();
         actor.setFlag(8, op[2] != 1);
         break;
      }
      case 43:
         Game.assignHotkey(op[1], op[2]);
         break;
      case 44:
         Game.resetScene();
         break;
      case 45:
         Game.returnToTitle();
         return;
      case 46:
         this.scriptWaiting = true;
         Game.openShop(this);
         return;
      case 47:
         this.scriptWaiting = true;
         Game.openSmith(this);
         return;
      case 48:
         Game.cutscene = true;
         break;
      case 49:
         Game.cutscene = false;
         break;
      case 50:
         openScreen(op[1] == 1, op[2] == 1, op[3], op[4], op[5], op[6], op[7] == 1);
         break;
      case 51:
         Game.instance().setScriptMode(true);
         break;
      // op[2] of 0 locks the camera on the actor and jumps there; any other value scrolls without
      // locking. A missing actor falls back to the hero.
      case 52:
         if (op[2] == 0) {
            Game.cameraTarget = Game.actors[op[1]];
            if (Game.cameraTarget == null) {
               Game.cameraTarget = hero;
            }

            Game.cameraLocked = true;
            Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, true);
            Game.scrollCameraY(Game.cameraTarget.groundY, 0, 0, true);
            Game.updateCamera();
            break;
         }

         Game.cameraTarget = Game.actors[op[1]];
         if (Game.cameraTarget == null) {
            Game.cameraTarget = hero;
         }

         Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, false);
         Game.scrollCameraY(Game.cameraTarget.groundY, 0, 0, false);
         Game.updateCamera();
         break;
      // Sets the result to 1 when every listed actor that exists has the death flag. Entries of -1
      // and missing actors are skipped, so a list with none left also yields 1.
      case 53: {
         int dead = 0;
         int total = 0;
         Game.scriptVars[op[op.length - 1]] = 0;

         for (int i = 1; i <= op.length - 2; ++i) {
            Actor actor;
            if (op[i] != -1 && (actor = Game.actors[op[i]]) != null) {
               ++total;
               if (actor.hasFlag(4)) {
                  ++dead;
               }
            }
         }

         if (total == dead) {
            Game.scriptVars[op[op.length - 1]] = 1;
         }

         this.advanceScript();
         return;
      }
      // Sets the result to 1 when no hostile actor in slots 0 to actorCount, inclusive, is alive.
      case 54: {
         Game.scriptVars[op[op.length - 1]] = 0;
         boolean allDefeated = true;

         for (int i = 0; i <= Game.actorCount; ++i) {
            Actor actor;
            if ((actor = Game.actors[i]) != null && actor.sprite != null && (actor.sprite.typeFlags & 4) != 0 && actor.hp > 0 && !actor.hasFlag(4)) {
               allDefeated = false;
               break;
            }
         }

         if (allDefeated) {
            Game.scriptVars[op[op.length - 1]] = 1;
         }

         this.advanceScript();
         return;
      }
      case 55:
         Game.setHudVisible(op[1] == 1);
         break;
      case 56:
         Game.pauseMusic();
         break;
      case 57:
         Game.resumeMusic();
         break;
      case 58:
         Game.setControls(op[1] == 1, op[2] == 1);
         break;
      // Sets the result to 1 when the current row and column match the expected ones set by opcode
      // 61.
      case 60:
         Game.scriptVars[op[op.length - 1]] = (short)(Game.expectedCol == Game.currentCol && Game.expectedRow == Game.currentRow ? 1 : 0);
         break;
      case 61:
         Game.expectedRow = op[1];
         Game.expectedCol = op[2];
         break;
      // Adds an item. With op[3] of 1 it waits on a dialog naming the item and count, and op[4] of
      // 1 adds op[5] as an extra Integer argument.
      case 62: {
         short itemId = op[1];
         short count = op[2];
         Game.addItem(itemId, count, false);
         if (op[3] == 1) {
            this.scriptWaiting = true;
            if (op[4] == 1) {
               Game.showDialog(Game.instance(), "得到", new StringBuffer().append(Game.items[itemId].name).append(" ").append(count).toString(), -1, 3, false, this, null, new Integer[]{new Integer(op[5])});
               return;
            }

            Game.showDialog(Game.instance(), "得到", new StringBuffer().append(Game.items[itemId].name).append(" ").append(count).toString(), -1, 1, false, this, null, null);
            return;
         }

         this.advanceScript();
         return;
      }
      case 63: {
         short itemId;
         Game.removeItem(itemId = op[1], op[2]);
         if (op[3] == 1) {
            this.scriptWaiting = true;
            Game.showDialog(Game.instance(), "失去", Game.items[itemId].name, -1, 1, false, this, null, null);
            return;
         }

         this.advanceScript();
         return;
      }
      case 64:
         Game.addItem(op[2], op[3], op[1] == 1);
         break;
      case 65:
         Game.playEffect(op[1], op[2]);
         break;
      case 66:
         hero.queueState((byte)op[1], op[2] == 1);
         break;
      case 67:
         Game.actors[op[1]].queueState((byte)op[2], op[3] == 1);
         break;
      case 68:
         Game.actors[Game.scriptVars[1]].queueState((byte)op[2], op[3] == 1);
         break;
      case 69:
         Game.assignHotkey(2048, Game.skills[op[1]]);
         break;
      case 70: {
         Actor actor = Game.actors[op[1]];
         Game.scriptVars[op[2]] = (short)(actor.hp * 100 / actor.maxHp);
         break;
      }
      case 71:
         Game.applyItem(Game.items[op[1]]);
         break;
      case 72:
         Game.applyEquipment(Game.equipment[op[1]]);
         break;
      // Opcodes 73 to 76 pause the script on a pending unlock request and record this host in
      // Game.pendingActor; when already unlocked, they continue at once.
      case 73:
         if (!Game.instance().isUnlocked(7) && !Game.instance().isUnlocked(13)) {
            Game.instance().requestUnlock(7);
            Game.pendingActor = this;
            this.scriptWaiting = true;
            return;
         }

         this.advanceScript();
         return;
      case 74:
         if (!Game.instance().isUnlocked(4)) {
            Game.instance().requestUnlock(4);
            Game.pendingActor = this;
            this.scriptWaiting = true;
            return;
         }

         this.advanceScript();
         return;
      case 75:
         if (!Game.instance().isUnlocked(2)) {
            Game.instance().requestUnlock(2);
            Game.pendingActor = this;
            this.scriptWaiting = true;
            return;
         }

         this.advanceScript();
         return;
      case 76:
         if (!Game.instance().isUnlocked(3)) {
            Game.instance().requestUnlock(3);
            Game.pendingActor = this;
            this.scriptWaiting = true;
            return;
         }

         this.advanceScript();
         return;
      case 77:
         Game.scriptVars[op[1]] = 0;
         if (Game.instance().isUnlocked(4)) {
            Game.scriptVars[op[1]] = 1;
         }

         this.advanceScript();
         return;
      case 78:
         Game.scriptVars[op[1]] = 0;
         if (Game.instance().isUnlocked(2)) {
            Game.scriptVars[op[1]] = 1;
         }

         this.advanceScript();
         return;
      case 79:
         Game.scriptVars[op[1]] = 0;
         if (Game.instance().isUnlocked(3)) {
            Game.scriptVars[op[1]] = 1;
         }

         this.advanceScript();
         return;
      case 80:
         hero.restoreHp();
         break;
      case 81:
         Game.tutorial = false;
         break;
      // Saves to slot op[1]; op[2] of 1 also shows a confirmation dialog.
      case 82:
         Game.saveGame(op[1]);
         if (op[2] == 1) {
            Game.showDialog(Game.instance(), "提示", "保存成功", -1, 1, false, this, "tipSaveFinish", null);
         }
         break;
      // Any opcode not handled above, such as 16, 42 or 59, returns without advancing, so the
      // script stays on it on later frames.
      default:
         return;
      }

      this.advanceScript();
   }

   /**
    * Clears the wait and runs the next entry at once, which recurses through every following
    * immediate opcode. Reaching the last entry returns to the caller script or ends the script.
    */
   public final void advanceScript() {
      this.scriptWaiting = false;
      ++this.scriptPos;
      if (this.scriptPos < Game.scripts[this.scriptIndex].length - 1) {
         this.execute(Game.scripts[this.scriptIndex][this.scriptPos]);
         return;
      }

      this.popScript();
   }

   /**
    * Operator codes 0 to 5 mean <, <=, >, >=, == and !=; any other code is false.
    */
   private static boolean compareValues(int left, int operator, int right) {
      switch (operator) {
      case 0:
         if (left < right) {
            return true;
         }

         return false;
      case 1:
         if (left <= right) {
            return true;
         }

         return false;
      case 2:
         if (left > right) {
            return true;
         }

         return false;
      case 3:
         if (left >= right) {
            return true;
         }

         return false;
      case 4:
         if (left == right) {
            return true;
         }

         return false;
      case 5:
         if (left != right) {
            return true;
         }

         return false;
      default:
         return false;
      }
   }

   /**
    * Operator codes: 0 assign, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7
    * absolute value of the operand, 8 to 10 and/or/xor, 11 bitwise not of the operand, 12 and 13
    * shift left and right; any other code keeps the value. For example, 10 shifted left by 3 gives
    * 80. An operand of 0 in division or remainder throws ArithmeticException.
    */
   private static short calcValue(int value, int operator, int operand) {
      int result = value;
      switch (operator) {
      case 0:
         result = operand;
         break;
      case 1:
         result = value + operand;
         break;
      case 2:
         result = value - operand;
         break;
      case 3:
         result = value * operand;
         break;
      case 4:
         result = value / operand;
         break;
      case 5:
         result = value % operand;
         break;
      case 6:
         result = value + operand;
         break;
      case 7:
         result = Math.abs(operand);
         break;
      case 8:
         result = value & operand;
         break;
      case 9:
         result = value | operand;
         break;
      case 10:
         result = value ^ operand;
         break;
      case 11:
         result = ~operand;
         break;
      case 12:
         result = value << operand;
         break;
      case 13:
         result = value >> operand;
         break;
      default:
         break;
      }

      // Results above 32767 throw. Any other result is cast to short.
      if (result > 32767) {
         throw new NumberFormatException("script");
      }

      return (short)result;
   }

   public final void paint(Graphics g) {
      // Nothing is drawn while bit 16 or 64 is set, or for sprites with typeFlags bit 1.
      if (!this.hasFlag(80) && (this.sprite.typeFlags & 1) == 0) {
         int x = this.posX - Game.cameraX() + Game.shakeOffsetX;
         int y = this.posY - Game.cameraY() + Game.shakeOffsetY;
         switch (this.typeId) {
         // Damage numbers: an hp of 0 draws frame 4 instead of digits, and a critical hit draws
         // frame 3 behind the digits.
         case 3:
            if (this.hp == 0) {
               this.paintAnim(g, x - 60, y, 4, false, false);
               return;
            }

            if (this.hasAttacker) {
               this.paintAnim(g, x - 60, y, 3, false, false);
            }

            // Digits come from one strip image cut into ten equal cells for the characters 0 to 9.
            Game.drawNumber(g, Game.images[this.frameIds[0]], String.valueOf(this.hp), "0123456789", x, y, Game.images[this.frameIds[0]].getWidth() / 10, Game.images[this.frameIds[0]].getHeight(), 17, 1, 0);
            return;
         // The listed player types draw only their frame, with no shadow and no hp bar.
         case 7:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
            this.paintFrame(g, x, y, this.hasFlag(1), false);
            return;
         default:
            // shadow while airborne
            if (this.posY != this.groundY && this.typeId != 2) {
               g.setColor(4736858);
               g.fillRoundRect(x - 12, this.groundY - Game.cameraY() - 5, 24, 5, 8, 8);
            }

            // An hp bar appears over hostile actors whose bits 16 and 4 are clear, except for
            // certain actor slots in scenes 10, 6 and 23; the scene 23 exceptions apply only while
            // actor 1 lacks bit 16.
            if ((this.sprite.typeFlags & 4) != 0 && (this.flags & 16) == 0 && (this.flags & 4) == 0 && (Game.currentScene != 10 || this != Game.actors[2])
                  && (Game.currentScene != 6 || this != Game.actors[3]) && (Game.currentScene != 6 || this != Game.actors[5])
                  && (Game.currentScene != 6 || this != Game.actors[6]) && (Game.currentScene != 6 || this != Game.actors[8])
                  && (Game.currentScene != 6 || this != Game.actors[11]) && (Game.currentScene != 6 || this != Game.actors[14])
                  && (Game.currentScene != 6 || this != Game.actors[15]) && (Game.currentScene != 6 || this != Game.actors[4])
                  && (Game.currentScene != 6 || this != Game.actors[7])
                  && (Game.currentScene != 23 || (Game.actors[1].flags & 16) != 0 || this != Game.actors[4])
                  && (Game.currentScene != 23 || (Game.actors[1].flags & 16) != 0 || this != Game.actors[5])
                  && (Game.currentScene != 23 || (Game.actors[1].flags & 16) != 0 || this != Game.actors[6])
                  && (Game.currentScene != 23 || (Game.actors[1].flags & 16) != 0 || this != Game.actors[8])
                  && (Game.currentScene != 23 || (Game.actors[1].flags & 16) != 0 || this != Game.actors[9])) {
               // The listed types never get an hp bar.
               switch (this.typeId) {
               case 2:
               case 10:
               case 17:
               case 18:
               case 22:
               case 24:
               case 25:
               case 26:
               case 27:
               case 28:
               case 29:
               case 30:
               case 35:
               case 54:
                  break;
               default:
                  this.drawHpBar(g);
                  break;
               }
            }

            this.paintFrame(g, x, y, this.hasFlag(1), false);
            break;
         }
      }
   }

   /**
    * Returns -1 for no drop, Integer.MAX_VALUE for an item from the range in rateTable[4] and [5],
    * or an item id from rateTable[0] to [3]. With the lookup built below, rolls 0 to 59 pick entry
    * 0, 60 to 69 entry 1, 70 to 73 entry 2, 74 to 77 entry 3, 78 the range, and 79 to 99 no drop.
    */
   private int pickRate() {
      if (this.rateTable == null) {
         return -1;
      }

      int slot = 0;
      int count = 0;
      int bucket = 0;
      // 100-slot lookup: bucket n fills RANDOM_WEIGHTS[n] slots, the rest is -1
      if (randomLookup == null) {
         // Built once and shared by all actors; after the last bucket fills, bucket turns -1 and
         // fills every slot that is left.
         randomLookup = new byte[100];

         while (slot < 100) {
            randomLookup[slot] = (byte)bucket;
            ++slot;
            ++count;
            if (bucket == -1 || count < RANDOM_WEIGHTS[bucket]) {
               continue;
            }

            ++bucket;
            if (bucket >= RANDOM_WEIGHTS.length) {
               bucket = -1;
            }

            count = 0;
         }
      }

      int result;
      // the last bucket means a random item from a range
      if ((result = randomLookup[Game.random(0, 99)]) == RANDOM_WEIGHTS.length - 1) {
         result = Integer.MAX_VALUE;
      }

      return result != -1 && result != Integer.MAX_VALUE ? this.rateTable[result] : result;
   }

   /**
    * Spawns a type 4 pickup at the dead actor. Its hp holds the item id, and its mp holds a gold
    * amount from rateTable[6] to [7] when the item's icon frame is 9. It gets a 20 by 20 pickup
    * box and is kept inside the scene's side bounds.
    */
   private static void spawnDrop(Actor owner) {
      int drop;
      if ((drop = owner.pickRate()) < 0) {
         return;
      }

      Actor item;
      if (drop == Integer.MAX_VALUE) {
         // A range drop picks one of the items that Game.itemsInRange returns for the bounds in
         // rateTable[4] and [5].
         SpawnEntry[] candidates = Game.itemsInRange(Game.items, owner.rateTable[4], owner.rateTable[5]);
         int pick = Game.random(0, candidates.length - 1);
         (item = Game.spawnActor(4, candidates[pick].iconFrame, false, owner)).sprite.typeFlags = 0;
         item.hp = candidates[pick].id;
      } else {
         (item = Game.spawnActor(4, Game.items[drop].iconFrame, false, owner)).sprite.typeFlags = 0;
         item.hp = drop;
         if (Game.items[drop].iconFrame == 9) {
            item.mp = Game.random(owner.rateTable[6], owner.rateTable[7]);
         }
      }

      item.parent = owner;
      item.copyPosFrom(owner);
      item.state = 0;
      item.activate();
      item.localBox = new short[]{-10, -10, 10, 10};
      item.sprite.typeFlags = 0;
      if (isLeftOfEdge(item.posX)) {
         item.posX = Game.boundLeft + 10;
         return;
      }

      if (isRightOfEdge(item.posX)) {
         item.posX = Game.boundRight - 10;
      }

   }

   /**
    * A pickup hops up at -20 with gravity 3, lands, then waits up to 300 ticks for the hero's
    * position to enter its box. It is removed the tick after it is collected or times out.
    */
   private void updatePickup() {
      switch (this.state) {
      case 0:
         this.fallSpeed = -20;
         this.gravity = 3;
         this.state = 1;
         break;
      case 1:
         if (this.posY >= this.groundY && this.fallSpeed > 0) {
            this.clearFall();
            this.state = 2;
         }
         break;
      case 2:
         // Bit 8 is not checked here, so a collected pickup shows its message once and state 4
         // removes it on the next update.
         if (this.inBounds(hero.posX, hero.posY, this.getWorldBox())) {
            // frame 9 is the gold pile
            if (this.getAnimState() == 9) {
               Game.addGold(this.mp);
               Game.instance().showMessage(new StringBuffer().append("得到").append(this.mp).append("金").toString(), false, true);
            } else {
               if (Game.addItem(this.hp, 1, false)) {
                  Game.instance().showMessage(new StringBuffer().append("得到").append(Game.items[this.hp].name).toString(), false, true);
               } else {
                  Game.instance().showMessage(new StringBuffer().append(Game.items[this.hp].name).append("过多").toString(), false, true);
               }
            }

            this.state = 4;
            break;
         }

         if (this.stateTicks > 300) {
            this.stateTicks = 0;
            this.state = 3;
         }
         break;
      case 3:
         this.remove();
         break;
      case 4:
         this.remove();
         break;
      default:
         break;
      }

      // Moves itself like a projectile, without tile or boundary checks.
      this.velX += this.dxAccel;
      this.posX += this.velX;
      this.fallSpeed += this.gravity;
      this.posY += this.fallSpeed + this.velY;
      this.groundY += this.velY;
      if (this.posY >= this.groundY && this.fallSpeed > 0) {
         this.posY = this.groundY;
      }

   }

   private void clearFall() {
      this.gravity = 0;
      this.fallSpeed = 0;
   }

   /**
    * Hides the actor and stops its updates, using bits 4 and 64.
    */
   private void remove() {
      this.setFlag(68, true);
   }

   /**
    * Fills and returns the shared worldBox; the caller must use it before the next call.
    */
   private short[] getWorldBox() {
      this.worldBox[0] = (short)(this.localBox[0] + this.posX);
      this.worldBox[1] = (short)(this.localBox[1] + this.groundY);
      this.worldBox[2] = (short)(this.localBox[2] + this.posX);
      this.worldBox[3] = (short)(this.localBox[3] + this.groundY);
      return this.worldBox;
   }

   /**
    * In isometric mode the box starts at the projected screen point, which Game.project packs as x
    * in the high 16 bits and y in the low 16; when facing left, the last two offsets swap places.
    * In the flat layout the offsets are scaled by 4 and placed at posX, groundY.
    */
   private short[] getHitBox() {
      if (Game.isoMode) {
         int projected;
         short screenX = (short)((projected = Game.project(this.posX, this.groundY)) >> 16 & 0xffff);
         short screenY = (short)(projected & 0xffff);
         this.hitBoxCache[0] = (short)(this.hitOffset[0] + screenX);
         this.hitBoxCache[1] = (short)(this.hitOffset[1] + screenY);
         if (this.hasFlag(1)) {
            this.hitBoxCache[2] = (short)(this.hitOffset[3] + screenX);
            this.hitBoxCache[3] = (short)(this.hitOffset[2] + screenY);
         } else {
            this.hitBoxCache[2] = (short)(this.hitOffset[2] + screenX);
            this.hitBoxCache[3] = (short)(this.hitOffset[3] + screenY);
         }
      } else {
         this.hitBoxCache[0] = (short)((this.hitOffset[0] << 2) + this.posX);
         this.hitBoxCache[1] = (short)((this.hitOffset[1] << 2) + this.groundY);
         this.hitBoxCache[2] = (short)((this.hitOffset[2] << 2) + this.posX);
         this.hitBoxCache[3] = (short)((this.hitOffset[3] << 2) + this.groundY);
      }

      return this.hitBoxCache;
   }

   private boolean overlaps(short[] first, short[] second) {
      return this.overlapsWorld(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
   }

   /**
    * Checks this actor's posY against the other actor's groundY, inclusive on both axes.
    */
   private boolean inReachOf(Actor other, int rangeX, int rangeY) {
      return inRange(this.posX, this.posY, other.posX, other.groundY, rangeX, rangeY);
   }

   /**
    * Inclusive on both axes: a gap of exactly rangeX still counts.
    */
   private static boolean inRange(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      if (dy <= rangeY && dx <= rangeX) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Inclusive edges. A null box, or an inactive actor, never contains the point.
    */
   private boolean inBounds(int x, int y, short[] box) {
      if (!this.inactive && box != null && x <= box[2] && y <= box[3] && x >= box[0] && y >= box[1]) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Within 12 pixels of depth counts as the same row for hit detection.
    */
   private boolean isSameRow(Actor other) {
      int dy;
      if ((dy = this.groundY - other.groundY) < 0) {
         dy = -dy;
      }

      if (dy <= 12) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Looks up layer 4 of the map, using the isometric lookup in isometric mode; callers treat -1
    * as a blocked tile.
    */
   private static int tileAt(int x, int y) {
      if (Game.isoMode) {
         return Game.tileAt(x, y, 4, true, false);
      }

      return Game.tileAt(x, y, 4, false, false);
   }

   /**
    * Copies both the current and the home position, so code that returns an actor to its home
    * brings the copy to the source's home.
    */
   public final void copyPosFrom(Actor other) {
      this.posX = other.posX;
      this.groundY = other.groundY;
      this.posY = other.posY;
      this.homeX = other.homeX;
      this.homeY = other.homeY;
      this.homeGroundY = other.homeGroundY;
   }

   private void setAnimState(int anim, boolean force, boolean loop) {
      // A non-short-circuit OR, so the test reads as "forced or a different animation". The
      // animation restarts from step 0, and animReset makes the next updateAnim skip one advance
      // so the first frame shows for a full tick.
      if (force | anim != this.animInfo[1]) {
         this.animInfo[1] = anim;
         this.animInfo[3] = 0;
         this.animInfo[2] = 0;
         this.animInfo[0] = this.sprite.frameAt(this.animInfo[1], this.animInfo[2]);
         this.animDone = false;
         this.fixedFrame = -1;
         this.loopAnim = loop;
         this.animReset = true;
      }

   }

   /**
    * Stores the sprite's end-of-animation result in animDone, which many state handlers poll.
    */
   public final void updateAnim() {
      if (this.animReset) {
         this.animReset = false;
      } else {
         this.animDone = this.sprite.advance(this.animInfo, this.loopAnim);
      }

   }

   public final void paintFrame(Graphics g, int x, int y, boolean flipped, boolean upsideDown) {
      if (!this.hidden) {
         this.paintAnim(g, x, y, this.fixedFrame != -1 ? this.fixedFrame : this.animInfo[0], flipped, upsideDown);
      }
   }

   /**
    * Switches the animation if needed and, when rotation is not 0, shifts the draw point by an
    * offset that Game.frameOffset packs as x in the high 16 bits and y in the low 16 bits.
    */
   public final void paintFrameAt(Graphics g, int x, int y, int anim, int rotation, boolean flipped, boolean upsideDown) {
      this.setAnimState(anim, false, true);
      if (rotation != 0) {
         int offset = Game.frameOffset(rotation, 0, this.sprite.stateParams[1 + anim * 5] & 0xff, 1);
         x -= (offset & ~0xffff) >> 16;
         y -= offset & 0xffff;
      }

      this.paintFrame(g, x, y, flipped, upsideDown);
   }

   public final void paintAnim(Graphics g, int x, int y, int frame, boolean flipped, boolean upsideDown) {
      if (!this.hidden) {
         this.sprite.draw(g, this, x, y, frame, flipped, upsideDown);
      }
   }

   /**
    * The animation index, not the frame id.
    */
   public final int getAnimState() {
      return this.animInfo[1];
   }

   /**
    * The step within the current animation, used to index poseSpeeds.
    */
   private int getAnimStep() {
      return this.animInfo[2];
   }

   private int getBodyBoxCoord(int index, boolean flipped) {
      return this.sprite.bodyBoxCoord(this.animInfo[0], index, flipped);
   }

   /**
    * Uses posY, the drawn height, so an airborne attack hits at its height. The result is the
    * shared attackBox array.
    */
   private short[] getAttackBox(boolean flipped) {
      int frame = this.animInfo[0];
      this.attackBox[0] = (short)(this.sprite.hitBoxCoord(frame, 0, flipped) + this.posX);
      this.attackBox[1] = (short)(this.sprite.hitBoxCoord(frame, 1, flipped) + this.posY);
      this.attackBox[2] = (short)(this.sprite.hitBoxCoord(frame, 2, flipped) + this.posX);
      this.attackBox[3] = (short)(this.sprite.hitBoxCoord(frame, 3, flipped) + this.posY);
      return this.attackBox;
   }

   /**
    * Also placed at posY and written into the shared bodyBox array.
    */
   private short[] getBodyBox(boolean flipped) {
      int frame = this.animInfo[0];
      this.bodyBox[0] = (short)(this.sprite.bodyBoxCoord(frame, 0, flipped) + this.posX);
      this.bodyBox[1] = (short)(this.sprite.bodyBoxCoord(frame, 1, flipped) + this.posY);
      this.bodyBox[2] = (short)(this.sprite.bodyBoxCoord(frame, 2, flipped) + this.posX);
      this.bodyBox[3] = (short)(this.sprite.bodyBoxCoord(frame, 3, flipped) + this.posY);
      return this.bodyBox;
   }

   /**
    * A box whose two corners are the same point never overlaps. Edges use strict comparisons, so
    * boxes that only touch do not count: 0,0,10,10 and 10,0,20,10 fail because 10 < 10 is false.
    * An inactive or hidden actor never reports an overlap.
    */
   private boolean overlapsWorld(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      if (!this.inactive && !this.hidden) {
         if (left1 == right1 && top1 == bottom1 || left2 == right2 && top2 == bottom2) {
            return false;
         }

         if (left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Takes position and size instead of corners and counts touching edges, unlike overlapsWorld: a
    * 10-wide box at x 0 and one at x 10 overlap here.
    */
   public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Zeroes the animation state without asking the sprite, so it also works while the actor is
    * being cleared.
    */
   private void clearAnim() {
      this.animInfo[0] = 0;
      this.animInfo[1] = 0;
      this.animInfo[2] = 0;
      this.animInfo[3] = 0;
      this.animReset = false;
   }
}
