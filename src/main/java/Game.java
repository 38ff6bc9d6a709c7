/*
 * Runs the whole game on one canvas. The constructor reads /game.bin into static tables. start
 * launches a thread that calls tick, repaint and serviceRepaints, aiming for 66 ms a frame. tick
 * counts down a pending screen change, plays a frame of screen 10, or hands keys to the other
 * screens. Key events set bits that tick and the actors read. The play screen loads /scene<n>.bin
 * and keeps actors, a camera, the hero's figures, the bag, quests and a stack of Dialog boxes. It
 * paints the map, then the actors in depth order, then the HUD and dialogs. Saves and bought
 * points sit in RMS stores, written and read by transfer in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// the canvas, the loop, the screens and every static the actors read
public final class Game extends Canvas implements Runnable {
   /**
    * The single instance, set by the constructor; static helpers use it for screen size, resources
    * and messages.
    */
   private static Game game;
   private static final Random rng = new Random();
   /**
    * Ticks that a fading screen change lasts, and the number of steps in the closing bands.
    */
   private static final int FADE = 8;
   /**
    * Indexed by digit. 1, 3, 7, 9 and 0 give 128, 256, 512, 1024 and 2048, which hotkeySlot turns
    * into slots 0 to 4. 2, 4, 6, 8 and 5 give the same bits as UP, LEFT, RIGHT, DOWN and FIRE.
    */
   private static final int[] NUMBER_KEYS = new int[]{2048, 128, 4, 256, 1, 16, 2, 512, 8, 1024};
   /**
    * keysDown holds keys still down; keysPressed holds keys pressed since the last tick;
    * keysReleased holds keys released since the last play frame.
    */
   private static int keysDown;
   private static int keysPressed;
   private static int keysReleased;
   private static boolean moveAllowed = true;
   private static boolean running;
   private static boolean hudVisible = true;
   private boolean alive;
   /**
    * Lets actors keep updating while a dialog is open.
    */
   private boolean scriptMode;
   /**
    * True from changeScreen until tick enters the target screen.
    */
   public boolean busy;
   public Panel panel = new Panel();
   /**
    * -1 until start schedules the title.
    */
   int screen = -1;
   private int nextScreen = -1;
   /**
    * Ticks left before nextScreen is entered.
    */
   private int fade;
   private int menuIndex;
   private boolean canContinue;
   /**
    * Compared with the hero's HP each frame; a drop starts the shake.
    */
   private int lastHeroHp;
   private int shakeTime;
   /**
    * A stack: the last element gets the keys and is painted last, on top.
    */
   private static Vector dialogs = new Vector();
   public static Hud hud = new Hud();

   // data of /game.bin
   public static String[] texts;
   public static SpawnEntry[] items;
   public static SpawnEntry[] equipment;
   public static ItemEffect[] skills;
   public static Quest[] quests;
   public static short[][][] scripts;
   public static short[] scriptOwners;
   public static short[] scriptVars = new short[64];

   // sprites and images
   public static SpriteDef[] sprites = new SpriteDef[64];
   public static Image[] images = new Image[256];
   /**
    * Raised once for each loaded sprite def that uses the image.
    */
   public static int[] imageRefCounts = new int[256];

   // the scene
   public static Actor[] actors;
   public static int actorCount;
   public static int fixedActorCount;
   /**
    * Actors with neither flag 16 nor flag 64 (80 = 16 | 64), rebuilt by refreshActors.
    */
   public static Actor[] activeActors = new Actor[0];
   public static int activeCount;
   public static ObjectList bossList = new ObjectList();
   public static short[] spawnBoxes;
   /**
    * Row-major, mapCols per row; negative cells are drawn dark.
    */
   private static byte[] cells;
   private static int mapCols;
   private static int mapRows;
   private static int mapHeight;
   public static int mapWidth;
   public static boolean isoMode;
   public static int boundLeft;
   public static int boundTop;
   public static int boundRight;
   public static int boundBottom;
   public static int currentScene;
   public static int currentArea;
   public static int targetScene;
   public static int targetArea;
   public static int currentRow;
   public static int currentCol;
   public static int expectedRow;
   public static int expectedCol;
   public static boolean mapChanged;
   public static boolean sceneChanged;
   public static boolean loadingSave;
   /**
    * -1 means no stored spawn point.
    */
   public static int spawnX = -1;
   public static int spawnY = -1;
   public static boolean savedFacing;
   public static int savedLevel;
   public static int savedHp;
   public static int savedMp;
   public static int savedMaxHp;
   public static int savedMaxMp;
   public static boolean gameOver;
   public static boolean cutscene;
   public static boolean inputLocked;
   public static boolean tutorial;
   public static Actor pendingActor;

   // camera
   public static Actor cameraTarget;
   public static boolean cameraLocked;
   public static int shakeOffsetX;
   public static int shakeOffsetY;
   private static int camX;
   private static int camY;
   private static int goalX;
   private static int goalY;
   /**
    * 0 makes the camera ease; a positive value caps pixels per frame on both axes.
    */
   private static int cameraSpeed;

   // the hero's figures
   public static int playerTypeId = 7;
   public static int heroAttack;
   public static int baseAttack;
   public static int baseDefense;
   public static int baseHp;
   public static int baseMp;
   public static int critRate;
   public static int dodgeRate;
   public static int critBonus;
   public static int dodgeBonus;
   public static boolean powerMode;
   public static int exp;
   public static int expToNext;
   public static int skillPoints;
   public static int skillLevelCap;
   public static int[] killCounts = new int[64];
   public static int hitScore;
   public static int comboCount;
   public static int comboTimer;
   public static int maxCombo;
   public static int hitTimer;
   public static boolean hitActive;
   public static int gold;
   private static int[] bag = new int[0];
   public static int[] potionSlots = new int[2];
   /**
    * An equipment id per slot, or -1 when the slot is empty (after resetInventory).
    */
   private static int[] equipped = new int[4];
   // per hotkey 1, 3, 7, 9, 0: an item id, 100 + a skill index, or -1
   private static int[] hotkeys = new int[5];
   private static ItemEffect activeSkill;

   // sound channels
   public static int mainChannel = 0;
   public static int sideChannel = 1;
   private static Player[] channels = new Player[2];
   private static Player music;
   private static DataInputStream saveIn;
   private static DataOutputStream saveOut;

   public Game() {
      game = this;
      this.setFullScreenMode(true);
      try {
         // Each section is a short count followed by that many records, read in this fixed order;
         // any read failure becomes a RuntimeException naming the file.
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/game.bin"));
         texts = new String[in.readShort()];
         for (int i = 0; i < texts.length; ++i) {
            texts[i] = in.readUTF();
         }

         items = new SpawnEntry[in.readShort()];
         for (int i = 0; i < items.length; ++i) {
            SpawnEntry item = items[i] = new SpawnEntry();
            item.id = i;
            item.name = in.readUTF();
            item.kind = in.readByte();
            item.value = in.readShort();
            item.price = in.readShort();
            item.iconFrame = in.readByte();
         }

         equipment = new SpawnEntry[in.readShort()];
         for (int i = 0; i < equipment.length; ++i) {
            SpawnEntry e = equipment[i] = new SpawnEntry();
            e.id = i;
            e.name = in.readUTF();
            e.kind = in.readByte();
            e.value = in.readShort();
            e.price = in.readShort();
            e.bonus = new int[6];
            for (int j = 0; j < 6; ++j) {
               e.bonus[j] = in.readShort();
            }
         }

         skills = new ItemEffect[in.readShort()];
         for (int i = 0; i < skills.length; ++i) {
            ItemEffect s = skills[i] = new ItemEffect();
            s.name = in.readUTF();
            s.state = in.readByte();
            s.mpCost = in.readShort();
            s.power = in.readShort();
         }

         quests = new Quest[in.readShort()];
         for (int i = 0; i < quests.length; ++i) {
            Quest q = quests[i] = new Quest();
            q.id = i;
            q.name = in.readUTF();
            q.text = in.readUTF();
            q.targetType = in.readShort();
            q.targetCount = in.readShort();
            q.gold = in.readShort();
         }

         scripts = new short[in.readShort()][][];
         scriptOwners = new short[scripts.length];
         for (int i = 0; i < scripts.length; ++i) {
            scriptOwners[i] = in.readShort();
            scripts[i] = new short[in.readShort()][];
            for (int j = 0; j < scripts[i].length; ++j) {
               // Each script step is a byte length followed by that many short operands.
               short[] op = scripts[i][j] = new short[in.readByte()];
               for (int k = 0; k < op.length; ++k) {
                  op[k] = in.readShort();
               }
            }
         }
      } catch (Exception e) {
         throw new RuntimeException("game.bin: " + e);
      }
   }

   public static Game instance() {
      return game;
   }

   // ---------------------------------------------------------------- the loop

   // starts the loop, once: startApp comes again after pauseApp
   public final void start() {
      // Only the first call schedules the title; later calls keep the current screen.
      if (this.screen < 0) {
         this.changeScreen(0, 0, null);
      }

      // alive keeps a resume from starting a second thread; stop only clears it, so the thread
      // ends after its current frame.
      if (!this.alive) {
         this.alive = true;
         new Thread(this).start();
      }
   }

   public final void stop() {
      this.alive = false;
   }

   public final void run() {
      while (this.alive) {
         long started = System.currentTimeMillis();
         this.tick();
         this.repaint();
         this.serviceRepaints();
         // Sleeps what is left of 66 ms but at least 5: a 20 ms frame sleeps 46, and a 70 ms frame
         // sleeps 5.
         long rest = 66 - (System.currentTimeMillis() - started);
         try {
            Thread.sleep(rest > 5 ? rest : 5);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /**
    * Synchronized with the key handlers and paint, so the key bits and the scene don't change
    * mid-frame.
    */
   public final synchronized void tick() {
      boolean world = false;
      if (this.nextScreen >= 0) {
         // With FADE 8, eight ticks count fade down, and the ninth enters the screen; menu and
         // play input wait meanwhile.
         if (this.fade > 0) {
            --this.fade;
         } else {
            int target = this.nextScreen;
            this.nextScreen = -1;
            this.enterScreen(target);
            this.busy = false;
         }
      } else if (this.screen == 10) {
         world = this.playTick();
      } else if (keysPressed != 0) {
         this.menuKey(keysPressed);
      }

      // Pressed bits live for one tick. Released bits are cleared only after a play frame, so they
      // outlast menu and fade ticks.
      keysPressed = 0;
      if (world) {
         keysReleased = 0;
      }
   }

   private boolean playTick() {
      if (gameOver) {
         // Game over goes to screen 21 with a fade.
         this.changeScreen(21, 1, null);
         return false;
      }

      Dialog dialog = this.currentDialog();
      if (dialog != null) {
         dialog.tick(keysPressed);
         // The dialog consumes the keys, so actors don't see them this frame.
         keysPressed = 0;
      } else if (isKeyPressed(32)) {
         this.panel.open(0, null);
      }

      // Actors freeze while running is off, or while a dialog is open outside script mode.
      if (!running || dialog != null && !this.scriptMode) {
         return false;
      }

      for (int i = 0; i < actorCount; ++i) {
         actors[i].update();
      }

      // Follows the hero unless the camera is locked onto a target.
      if (!cameraLocked || cameraTarget == null) {
         cameraTarget = Actor.hero;
      }

      scrollCameraX(cameraTarget.posX, 0, 0, false);
      scrollCameraY(cameraTarget.groundY, 0, 0, false);
      updateCamera();
      // 16 px cells: groundY 50 gives row 3.
      currentRow = Actor.hero.groundY >> 4;
      currentCol = Actor.hero.posX >> 4;
      // Any HP drop starts six frames of jitter, from -3..3 on x and -2..2 on y.
      if (Actor.hero.hp < this.lastHeroHp) {
         this.shakeTime = 6;
      }

      this.lastHeroHp = Actor.hero.hp;
      shakeOffsetX = this.shakeTime > 0 ? random(-3, 3) : 0;
      shakeOffsetY = this.shakeTime > 0 ? random(-2, 2) : 0;
      if (this.shakeTime > 0) {
         --this.shakeTime;
      }

      hud.update();
      return true;
   }

   // ---------------------------------------------------------------- keys

   protected final synchronized void keyPressed(int code) {
      int bit = this.keyBit(code);
      // Sets both the held bit and the one-tick pressed bit.
      keysDown |= bit;
      keysPressed |= bit;
   }

   protected final synchronized void keyReleased(int code) {
      int bit = this.keyBit(code);
      keysDown &= ~bit;
      keysReleased |= bit;
   }

   private int keyBit(int code) {
      // Digits are mapped before game actions, so each digit gives its own bit; codes -6 and -7
      // give 32 and 64, the panel and cancel bits.
      if (code >= KEY_NUM0 && code <= KEY_NUM9) {
         return NUMBER_KEYS[code - KEY_NUM0];
      } else if (code == KEY_STAR) {
         return 4096;
      } else if (code == KEY_POUND) {
         return 8192;
      } else if (code == -6) {
         return 32;
      } else if (code == -7) {
         return 64;
      }

      // Every other key maps by game action to 1, 2, 4, 8 or 16, and an unmapped key gives 0.
      switch (this.getGameAction(code)) {
      case LEFT:
         return 1;
      case RIGHT:
         return 2;
      case UP:
         return 4;
      case DOWN:
         return 8;
      case FIRE:
         return 16;
      default:
         return 0;
      }
   }

   // play keys: none in a cutscene, no direction keys while moving is off
   private static int playKeys() {
      // ~15 clears the direction bits 1 | 2 | 4 | 8: with moving off and keysDown 1 | 16,
      // isKeyDown(1) is false and isKeyDown(16) is true. isKeyReleased skips this filter.
      return cutscene ? 0 : moveAllowed ? -1 : ~15;
   }

   public static boolean isKeyDown(int mask) {
      return (keysDown & mask & playKeys()) != 0;
   }

   public static boolean isKeyPressed(int mask) {
      return (keysPressed & mask & playKeys()) != 0;
   }

   public static boolean isKeyReleased(int mask) {
      return (keysReleased & mask) != 0;
   }

   public static void clearKeys() {
      keysDown = 0;
      keysPressed = 0;
      keysReleased = 0;
   }

   public static void clearKey(int mask) {
      keysDown &= ~mask;
      keysPressed &= ~mask;
      keysReleased &= ~mask;
   }

   // ---------------------------------------------------------------- screens

   // screens: 0 title, 10 play, 4 ending, 21 game over; mode bit 1 fades
   public final void changeScreen(int screen, int mode, Object arg) {
      // Only schedules the change, and tick enters it. Without mode bit 1, fade is 0 and the next
      // tick enters at once.
      this.nextScreen = screen;
      this.fade = (mode & 1) != 0 ? FADE : 0;
      this.busy = true;
   }

   private void enterScreen(int target) {
      // Entering any screen drops every open dialog.
      dialogs.removeAllElements();
      if (target == 10) {
         this.loadScene();
      }

      this.screen = target;
      this.menuIndex = 0;
      // Continue is offered only on the title, and only when save record 1 exists.
      this.canContinue = target == 0 && readRecord("save", 1) != null;
   }

   // the title: 新游戏, and 继续游戏 when slot 0 holds a save; other screens: a key returns to the title
   private void menuKey(int pressed) {
      if (this.screen != 0) {
         returnToTitle();
      } else if ((pressed & 12) != 0 && this.canContinue) {
         this.menuIndex ^= 1;
      } else if ((pressed & 16) != 0 && this.menuIndex == 1) {
         this.continueGame();
      } else if ((pressed & 16) != 0) {
         this.newGame();
      }
   }

   private void newGame() {
      mapChanged = false;
      sceneChanged = false;
      loadingSave = false;
      spawnX = -1;
      spawnY = -1;
      targetScene = 0;
      targetArea = 0;
      playerTypeId = 7;
      gameOver = false;
      tutorial = true;
      // A fresh array of the same length clears every script variable.
      scriptVars = new short[scriptVars.length];
      this.changeScreen(10, 1, null);
   }

   public static void returnToTitle() {
      game.changeScreen(0, 1, null);
   }

   public static void resetScene() {
      // Reloads the current scene from its file.
      targetScene = currentScene;
      sceneChanged = true;
      game.changeScreen(10, 1, null);
   }

   public static void setRunning(boolean on) {
      running = on;
   }

   public final void setScriptMode(boolean on) {
      this.scriptMode = on;
   }

   public static void setHudVisible(boolean on) {
      hudVisible = on;
   }

   public static void setControls(boolean move, boolean attack) {
      moveAllowed = move;
      inputLocked = !attack;
   }

   // ---------------------------------------------------------------- the scene

   private void loadScene() {
      try {
         // Reads the layout flag, the size, the bounds, the cells, then the actors.
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/scene" + targetScene + ".bin"));
         currentScene = targetScene;
         // A negative targetArea keeps the current area.
         if (targetArea >= 0) {
            currentArea = targetArea;
         }

         isoMode = in.readByte() != 0;
         mapCols = in.readShort();
         mapRows = in.readShort();
         // An iso map of 10×6 cells is (10 + 6) * 16 = 256 px wide and 16 * 8 = 128 high; a flat
         // map is cols * 16 by rows * 16.
         mapWidth = (isoMode ? mapCols + mapRows : mapCols) << 4;
         mapHeight = isoMode ? (mapCols + mapRows) << 3 : mapRows << 4;
         boundLeft = in.readShort();
         boundTop = in.readShort();
         boundRight = in.readShort();
         boundBottom = in.readShort();
         cells = new byte[mapCols * mapRows];
         in.readFully(cells);
         int count = in.readShort();
         // Four shorts per loaded actor.
         spawnBoxes = new short[count * 4];
         // 32 free slots for spawned actors before the array has to grow.
         actors = new Actor[count + 32];
         bossList.clear();
         for (int i = 0; i < count; ++i) {
            actors[i] = new Actor();
            actors[i].load(in, (short)i);
         }

         fixedActorCount = actorCount = count;
         // initType runs in a second pass, after every loaded actor exists.
         for (int i = 0; i < count; ++i) {
            actors[i].initType();
         }
      } catch (Exception e) {
         throw new RuntimeException("scene " + targetScene + ": " + e);
      }

      // Clears the modes a cutscene or an earlier scene may have set.
      loadingSave = false;
      powerMode = false;
      cutscene = false;
      this.scriptMode = false;
      running = true;
      cameraLocked = false;
      cameraTarget = Actor.hero;
      // Reset, so an HP lower than in the last scene doesn't start a shake.
      this.lastHeroHp = Actor.hero.hp;
      refreshActors();
      // Instant, so the new scene opens centred on the hero.
      scrollCameraX(Actor.hero.posX, 0, 0, true);
      scrollCameraY(Actor.hero.groundY, 0, 0, true);
   }

   public static Actor spawnActor(int type, int anim, boolean init, Actor owner) {
      int slot = fixedActorCount;
      // Takes the first slot past the fixed ones whose actor has flag 64; otherwise it appends,
      // doubling a full array, e.g. from 40 to 80.
      while (slot < actorCount && !actors[slot].hasFlag(64)) {
         ++slot;
      }

      if (slot == actorCount) {
         if (actorCount == actors.length) {
            Actor[] grown = new Actor[actors.length * 2];
            System.arraycopy(actors, 0, grown, 0, actorCount);
            actors = grown;
         }

         actors[actorCount++] = new Actor();
      }

      Actor actor = actors[slot];
      actor.reset();
      actor.spawn(slot, type, anim);
      actor.parent = owner;
      if (owner != null) {
         actor.copyPosFrom(owner);
      }

      // 84 is 64 | 16 | 4, so the cleared bits include both flags that keep an actor out of the
      // active list.
      actor.flags &= ~84;
      if (init) {
         actor.initType();
      }

      refreshActors();
      return actor;
   }

   public static void refreshActors() {
      // Rebuilt from scratch in slot order on each call.
      Actor[] active = new Actor[actorCount];
      int count = 0;
      for (int i = 0; i < actorCount; ++i) {
         if ((actors[i].flags & 80) == 0) {
            active[count++] = actors[i];
         }
      }

      activeActors = active;
      activeCount = count;
   }

   public static SpriteDef loadSprite(int type) {
      // Loaded once per type; the image counts rise only on that first load.
      if (sprites[type] == null) {
         try {
            sprites[type] = new SpriteDef(new DataInputStream(game.getClass().getResourceAsStream("/sprite" + type + ".bin")));
         } catch (Exception e) {
            throw new RuntimeException("sprite " + type + ": " + e);
         }

         for (int i = 0; i < sprites[type].imageIds.length; ++i) {
            image(sprites[type].imageIds[i]);
            ++imageRefCounts[sprites[type].imageIds[i]];
         }
      }

      return sprites[type];
   }

   public static Image image(int id) {
      // Loaded once per id, and a failure throws.
      if (images[id] == null) {
         try {
            images[id] = Image.createImage("/img" + id + ".png");
         } catch (Exception e) {
            throw new RuntimeException("image " + id + ": " + e);
         }
      }

      return images[id];
   }

   // the cell value at (x, y), cells of 1 << shift px; -1 outside the map (unless clamp) or where blocked
   public static int tileAt(int x, int y, int shift, boolean iso, boolean clamp) {
      int col;
      int row;
      if (iso) {
         int cell = project(x, y, shift);
         // The row is sign-extended from the low 16 bits, so the -1 that project packs as 0xffff
         // stays -1.
         col = cell >> 16;
         row = (short)cell;
      } else {
         // Negative coordinates become -1 directly, since x >> 4 of -20 would give -2.
         col = x < 0 ? -1 : x >> shift;
         row = y < 0 ? -1 : y >> shift;
      }

      if (clamp) {
         // Clamping pulls any cell onto the edge: col 12 on a 10-column map reads col 9.
         col = col < 0 ? 0 : col >= mapCols ? mapCols - 1 : col;
         row = row < 0 ? 0 : row >= mapRows ? mapRows - 1 : row;
      } else if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
         return -1;
      }

      return cells[row * mapCols + col];
   }

   // the iso cell of a point, col << 16 | row: diamonds 32 px wide and 16 high, the top corner at x = rows * 16
   public static int project(int x, int y) {
      return project(x, y, 4);
   }

   private static int project(int x, int y, int shift) {
      // Shifts x so the top corner of the diamond grid is at 0. a and b then grow along the two
      // iso axes, and >> (shift + 1) divides by 32 for shift 4. With mapRows 6, the point (112, 8)
      // gives sx 16, a 32 and b 0, which is col 1, row 0.
      int sx = x - (mapRows << shift);
      int a = sx + 2 * y;
      int b = 2 * y - sx;
      int col = a < 0 ? -1 : a >> shift + 1;
      int row = b < 0 ? -1 : b >> shift + 1;
      return col << 16 | row & 0xffff;
   }

   public static int random(int lo, int hi) {
      // Masking the sign bit keeps the modulo positive, and the range includes both ends:
      // random(-3, 3) is -3 + n % 7.
      return lo + (rng.nextInt() & 0x7fffffff) % (hi - lo + 1);
   }

   public static int distance(int x1, int y1, int x2, int y2) {
      return MathUtil.distance(x2 - x1, y2 - y1);
   }

   // (x, y) rotated by angle degrees and scaled, packed dx << 16 | dy & 0xffff
   public static int frameOffset(int angle, int x, int y, int scale) {
      double rad = Math.toRadians(angle);
      int dx = (int)((x * Math.cos(rad) - y * Math.sin(rad)) * scale);
      int dy = (int)((x * Math.sin(rad) + y * Math.cos(rad)) * scale);
      // Unpack dy with (short); angle 90, (10, 0) and scale 1 give dx 0 and dy 10.
      return dx << 16 | dy & 0xffff;
   }

   public static int screenWidth() {
      return game.getWidth();
   }

   // ---------------------------------------------------------------- camera

   public static int cameraX() {
      return camX;
   }

   public static int cameraY() {
      return camY;
   }

   public static void scrollCameraX(int pos, int offset, int speed, boolean instant) {
      int max = mapWidth - game.getWidth();
      // Centres pos on the screen, then clamps to [0, map - screen]. The clamp to 0 comes last, so
      // a map narrower than the screen pins the camera at 0.
      goalX = pos + offset - game.getWidth() / 2;
      goalX = goalX > max ? max : goalX;
      goalX = goalX < 0 ? 0 : goalX;
      // One speed is shared by both axes; the later call wins.
      cameraSpeed = speed;
      if (instant) {
         camX = goalX;
      }
   }

   public static void scrollCameraY(int pos, int offset, int speed, boolean instant) {
      int max = mapHeight - game.getHeight();
      goalY = pos + offset - game.getHeight() / 2;
      goalY = goalY > max ? max : goalY;
      goalY = goalY < 0 ? 0 : goalY;
      cameraSpeed = speed;
      if (instant) {
         camY = goalY;
      }
   }

   public static void updateCamera() {
      camX += step(goalX - camX);
      camY += step(goalY - camY);
   }

   private static int step(int d) {
      // Speed 0 moves a third of the gap plus one: a gap of 30 moves 11, and a gap of 2 moves 1.
      // The clamp to d never overshoots.
      int size = cameraSpeed > 0 ? cameraSpeed : (d < 0 ? -d : d) / 3 + 1;
      return d > size ? size : d < -size ? -size : d;
   }

   // ---------------------------------------------------------------- the hero's figures

   public static void resetStats() {
      baseAttack = 30;
      baseDefense = 5;
      baseHp = 200;
      baseMp = 80;
      critRate = 50;
      dodgeRate = 30;
      critBonus = 0;
      dodgeBonus = 0;
      powerMode = false;
      exp = 0;
      skillPoints = 1;
      skillLevelCap = 1;
      killCounts = new int[killCounts.length];
      hitScore = 0;
      comboCount = 0;
      maxCombo = 0;
      for (int i = 0; i < skills.length; ++i) {
         skills[i].level = 0;
      }
   }

   public static void updateHeroStats() {
      int[] bonus = equipBonuses();
      heroAttack = baseAttack + bonus[0];
      Actor.hero.maxHp = baseHp + bonus[2];
      Actor.hero.maxMp = baseMp + bonus[3];
      // Level 3 needs 100 * 3 * 3 = 900.
      expToNext = 100 * Actor.hero.level * Actor.hero.level;
   }

   // attack, defense, hp, mp, crit, dodge of what the hero has on
   public static int[] equipBonuses() {
      int[] sum = new int[6];
      for (int slot = 0; slot < equipped.length; ++slot) {
         // Sums the bonus rows of every filled slot.
         if (equipped[slot] >= 0) {
            for (int i = 0; i < 6; ++i) {
               sum[i] += equipment[equipped[slot]].bonus[i];
            }
         }
      }

      return sum;
   }

   public static void updateHud() {
      // comboCount drops to zero once comboTimer climbs past 40.
      if (++comboTimer > 40) {
         comboCount = 0;
      }
   }

   // ---------------------------------------------------------------- the bag

   public static void resetInventory() {
      gold = 100;
      // Holds a count for each item id.
      bag = new int[items.length];
      potionSlots = new int[2];
      equipped = new int[]{-1, -1, -1, -1};
      hotkeys = new int[]{-1, -1, -1, -1, -1};
   }

   // false, and nothing added, past 99; gold items add gold; equip puts equipment on and potions into their slot
   public static boolean addItem(int id, int count, boolean equip) {
      SpawnEntry item = items[id];
      // Kind 4 turns count * value into gold, leaves the bag alone and never fails.
      if (item.kind == 4) {
         addGold(item.value * count);
         return true;
      }

      // Holding 98 and adding 2 is refused whole.
      if (bag[id] + count > 99) {
         return false;
      }

      bag[id] += count;
      if (equip) {
         // Kind 2 puts on equipment[value]; kinds 0 and 1 make this item the one in
         // potionSlots[kind].
         if (item.kind == 2) {
            applyEquipment(equipment[item.value]);
         } else if (item.kind < 2) {
            potionSlots[item.kind] = id;
         }
      }

      return true;
   }

   public static void removeItem(int id, int count) {
      // Never goes below 0.
      bag[id] = bag[id] > count ? bag[id] - count : 0;
   }

   public static int itemCount(int id) {
      return bag[id];
   }

   // potions and elixirs are used up
   public static void useItem(SpawnEntry item) {
      if (bag[item.id] <= 0) {
         game.showMessage("没有" + item.name, false, true);
         return;
      }

      applyItem(item);
      // Kinds 0, 1 and 5 up are used up; kinds 2, 3 and 4 stay in the bag.
      if (item.kind < 2 || item.kind > 4) {
         --bag[item.id];
      }
   }

   public static void applyItem(SpawnEntry item) {
      switch (item.kind) {
      case 0:
         Actor.hero.heal(item.value);
         break;
      case 1:
         Actor.hero.addMp(item.value);
         break;
      case 2:
         applyEquipment(equipment[item.value]);
         break;
      case 4:
         addGold(item.value);
         break;
      case 5:
         critBonus += item.value;
         break;
      case 6:
         dodgeBonus += item.value;
         break;
      case 7:
         powerMode = true;
         break;
      default:
         break;
      }
   }

   // equipment's kind is its slot, its value the hero's look
   public static void applyEquipment(SpawnEntry e) {
      // kind indexes the four slots of equipped, so putting on a piece replaces what that slot
      // held.
      equipped[e.kind] = e.id;
      updateHeroStats();
      // A negative value keeps the current look.
      if (e.value >= 0) {
         playerTypeId = e.value;
         Actor.hero.setFrameSet(e.value);
      }
   }

   public static void addGold(int amount) {
      gold += amount;
   }

   // the entries with ids lo to hi
   public static SpawnEntry[] itemsInRange(SpawnEntry[] list, int lo, int hi) {
      // Both ends are included: lo 2 and hi 4 give three entries.
      SpawnEntry[] range = new SpawnEntry[hi - lo + 1];
      System.arraycopy(list, lo, range, 0, range.length);
      return range;
   }

   private static int hotkeySlot(int key) {
      int slot = 0;
      // 128 gives 0, 256 gives 1, and so on to 2048, which gives 4.
      while (128 << slot != key) {
         ++slot;
      }

      return slot;
   }

   public static void assignHotkey(int key, int itemId) {
      hotkeys[hotkeySlot(key)] = itemId;
   }

   public static void assignHotkey(int key, ItemEffect skill) {
      for (int i = 0; i < skills.length; ++i) {
         if (skills[i] == skill) {
            // Adding 100 marks a skill, so useHotkey can tell it from an item id.
            hotkeys[hotkeySlot(key)] = 100 + i;
         }
      }
   }

   // " [1]" when the item id (or 100 + skill index) sits on a hotkey
   public static String hotkeyName(int value) {
      for (int i = 0; i < hotkeys.length; ++i) {
         if (hotkeys[i] == value) {
            // The slot index picks the digit: slot 2 shows " [7]".
            return " [" + "13790".charAt(i) + "]";
         }
      }

      return "";
   }

   // an item is used; a learned skill with MP enough costs its MP and sets the hero's state to its state
   public static void useHotkey(int key) {
      int value = hotkeys[hotkeySlot(key)];
      if (value >= 100) {
         ItemEffect skill = skills[value - 100];
         // Level 0 means the skill is not learned, so nothing is spent.
         if (skill.level == 0) {
            game.showMessage(skill.name + "还没学会", false, true);
         } else if (Actor.hero.mp < skill.mpCost) {
            game.showMessage("魔法不足", false, true);
         } else {
            Actor.hero.mp -= skill.mpCost;
            activeSkill = skill;
            Actor.hero.setState((byte)skill.state);
         }
      } else if (value >= 0) {
         useItem(items[value]);
      }
   }

   // the skill while the hero is in its state
   public static ItemEffect activeEffect() {
      // Null once the hero leaves the skill's state.
      return activeSkill != null && Actor.hero.state == activeSkill.state ? activeSkill : null;
   }

   // ---------------------------------------------------------------- quests

   public static void resetQuests() {
      for (int i = 0; i < quests.length; ++i) {
         quests[i].visible = false;
         quests[i].completed = false;
         quests[i].rewarded = false;
      }
   }

   // in the quest log, counting kills from now
   public static void acceptQuest(Quest q) {
      q.visible = true;
      // With 5 kills of the type so far and a target of 3, the quest is met at 8.
      q.baseKills = killCounts[q.targetType];
   }

   // the quest when visible, not rewarded, and completed or its kill target met (marking it completed)
   public static Quest findQuest(int id) {
      Quest q = quests[id];
      // Once completed, it stays completed even if the kill count is later reset.
      if (q.visible && !q.rewarded && (q.completed || killCounts[q.targetType] - q.baseKills >= q.targetCount)) {
         q.completed = true;
         return q;
      }

      return null;
   }

   public static Quest activeQuest() {
      for (int i = 0; i < quests.length; ++i) {
         // The first visible, unrewarded quest in array order.
         if (quests[i].visible && !quests[i].rewarded) {
            return quests[i];
         }
      }

      return null;
   }

   // its gold; it leaves the log
   public static void completeQuest(Quest q) {
      addGold(q.gold);
      // Only hides it; rewarded keeps its value.
      q.visible = false;
   }

   // ---------------------------------------------------------------- dialogs

   public final Dialog currentDialog() {
      // The top of the stack, or null when none is open.
      return dialogs.isEmpty() ? null : (Dialog)dialogs.lastElement();
   }

   public static void addDialog(Dialog d) {
      dialogs.addElement(d);
   }

   public static void removeDialog(Dialog d) {
      dialogs.removeElement(d);
   }

   // a toast, drawn by the HUD
   public final void showMessage(String text, boolean wait, boolean top) {
      hud.show(text, top);
   }

   // type 0 yes/no answering 1/0, 1 OK, 3 a message with icons (image ids) that closes itself
   public static void showDialog(Game g, String title, String text, int var, int type, boolean locked, Actor owner, String tag, Integer[] icons) {
      // Only type 0 takes answers; every other type is a MESSAGE paged by FIRE.
      Dialog d = new Dialog(type == 0 ? Dialog.ANSWER : Dialog.MESSAGE, owner, tag, title, text);
      d.var = var;
      d.locked = locked;
      if (type == 0) {
         d.options = new String[]{"是", "否"};
         d.values = new int[]{1, 0};
      } else if (type == 3) {
         // 20 ticks, about 1.3 s at 66 ms a frame.
         d.time = 20;
         d.images = new Image[icons == null ? 0 : icons.length];
         for (int i = 0; i < d.images.length; ++i) {
            d.images[i] = image(icons[i].intValue());
         }
      }

      addDialog(d);
   }

   public static void showTalk(Game g, String name, String text, int face, boolean top, Actor owner, String tag) {
      Dialog d = new Dialog(Dialog.MESSAGE, owner, tag, name, text);
      d.top = top;
      if (face >= 0) {
         d.images = new Image[]{image(face)};
      }

      addDialog(d);
   }

   // the panel's pages as a list; picking one opens it
   public static void showMenu(Game g, Object owner, String tag) {
      Dialog d = new Dialog(Dialog.MENU, owner, tag, "菜单", null);
      // Each answer is the index of a page in Panel.PAGES, which select hands to panel.open.
      d.setOptions(Panel.PAGES, 0);
      d.cancel = true;
      addDialog(d);
   }

   public static void showChoice(Game g, String[] choices, int var, Actor owner) {
      showOptions(g, var, owner, null, 0, null, choices, false);
   }

   // null options are skipped, the answer is the slot; cancel lets the right soft key answer -1
   public static void showOptions(Game g, int var, Actor owner, String tag, int selected, String title, String[] options, boolean cancel) {
      Dialog d = new Dialog(Dialog.ANSWER, owner, tag, title, null);
      d.var = var;
      d.cancel = cancel;
      d.setOptions(options, selected);
      addDialog(d);
   }

   // mode 2 shows the quest; mode 1 adds the prompt and options answering into var
   public static void showQuestDialog(Game g, String title, Quest quest, int mode, int var, String prompt, String[] options, int reply, Actor owner, String tag) {
      // The quest name, its text and, in mode 1, the prompt are wrapped as one text.
      Dialog d = new Dialog(mode == 1 ? Dialog.ANSWER : Dialog.MESSAGE, owner, tag, title, quest.name + ": " + quest.text + (mode == 1 ? " " + prompt : ""));
      d.var = var;
      if (mode == 1) {
         d.setOptions(options, 0);
      }

      addDialog(d);
   }

   // buy goods ids at price x rate / 100, or sell bag items at that price
   public static void showTrade(Game g, boolean buying, int rate, short[] goods, Actor owner, String tag) {
      Dialog d = new Dialog(buying ? Dialog.BUY : Dialog.SELL, owner, tag, null, null);
      // A percentage applied to each item's price.
      d.number = rate;
      d.goods = goods;
      d.cancel = true;
      fillTrade(d);
      addDialog(d);
   }

   private static void fillTrade(Dialog d) {
      // SMITH lists all equipment at full price. SELL lists items in the bag with a price above 0.
      // BUY fills only the goods ids below. setOptions drops the null slots.
      String[] all = new String[d.kind == Dialog.SMITH ? equipment.length : items.length];
      for (int i = 0; i < all.length; ++i) {
         if (d.kind == Dialog.SMITH) {
            all[i] = equipment[i].name + " " + equipment[i].price;
         } else if (d.kind == Dialog.SELL && bag[i] > 0 && items[i].price > 0) {
            // With price 50 and rate 80, an item sells for 50 * 80 / 100 = 40.
            all[i] = items[i].name + " x" + bag[i] + " " + items[i].price * d.number / 100;
         }
      }

      for (int i = 0; d.kind == Dialog.BUY && i < d.goods.length; ++i) {
         if (d.goods[i] >= 0) {
            all[d.goods[i]] = items[d.goods[i]].name + " " + items[d.goods[i]].price * d.number / 100;
         }
      }

      // The id picked before the rebuild, so the cursor stays on it; if it is gone, as when one is
      // sold out, the cursor goes to 0.
      int chosen = d.options != null && d.options.length > 0 ? d.values[d.selected] : -1;
      d.title = (d.kind == Dialog.SELL ? "出售" : "购买") + "  金钱 " + gold;
      d.selected = 0;
      d.setOptions(all, chosen);
   }

   // FIRE in a trade: buy, sell, or forge the entry
   public static void trade(Dialog d, int id) {
      SpawnEntry entry = d.kind == Dialog.SMITH ? equipment[id] : items[id];
      // The smith charges full price, since its number stays 0.
      int price = d.kind == Dialog.SMITH ? entry.price : entry.price * d.number / 100;
      if (d.kind == Dialog.SELL) {
         // Selling always succeeds and pays the rated price.
         removeItem(id, 1);
         addGold(price);
      } else if (gold < price) {
         showDialog(game, "提示", "金钱不足", -1, 1, false, null, null, null);
      } else if (d.kind == Dialog.SMITH) {
         gold -= price;
         applyEquipment(entry);
      } else if (addItem(id, 1, false)) {
         gold -= price;
      } else {
         showDialog(game, "提示", entry.name + "过多", -1, 1, false, null, null, null);
      }

      // Rebuilds the list, so counts, prices and the gold in the title stay current.
      fillTrade(d);
   }

   // level, HP, MP, experience, attack, defense, crit, dodge, gold and skill points
   public static void showStatus(Game g, Actor owner, String tag) {
      Actor h = Actor.hero;
      int[] bonus = equipBonuses();
      Dialog d = new Dialog(Dialog.MESSAGE, owner, tag, "状态", null);
      d.lines = new String[]{"等级 " + h.level + "  经验 " + exp + "/" + expToNext, "体力 " + h.hp + "/" + h.maxHp + "  魔法 " + h.mp + "/" + h.maxMp,
            "攻击 " + heroAttack + "  防御 " + (baseDefense + bonus[1]), "暴击 " + (critRate + critBonus + bonus[4]) + "  闪避 " + (dodgeRate + dodgeBonus + bonus[5]),
            "金钱 " + gold + "  技能点 " + skillPoints};
      addDialog(d);
   }

   // the portrait drawn with paintFrameAt; a timed one closes itself
   public static void showPortraitDialog(Game g, String[] lines, Actor portrait, int anim, boolean right, Actor owner, String tag, int time) {
      Dialog d = new Dialog(Dialog.MESSAGE, owner, tag, null, null);
      ObjectList wrapped = new ObjectList();
      // Each given line is wrapped on its own, so every one starts a new row.
      for (int i = 0; i < lines.length; ++i) {
         String[] parts = Dialog.wrap(lines[i]);
         for (int j = 0; j < parts.length; ++j) {
            wrapped.add(parts[j]);
         }
      }

      d.lines = new String[wrapped.size];
      wrapped.copyInto(d.lines);
      d.portrait = portrait;
      d.portraitAnim = anim;
      d.right = right;
      d.time = time;
      addDialog(d);
   }

   public static void showCaption(Game g, String text, int color, int time, Actor owner, String tag) {
      Dialog d = new Dialog(Dialog.MESSAGE, owner, tag, null, text);
      d.color = color;
      d.time = time;
      addDialog(d);
   }

   // buy equipment, put on at once
   public static void openSmith(Actor owner) {
      Dialog d = new Dialog(Dialog.SMITH, owner, null, null, null);
      d.cancel = true;
      fillTrade(d);
      addDialog(d);
   }

   // the paid shop: the purchase points, each asked for through requestUnlock
   public static void openShop(Actor owner) {
      Dialog d = new Dialog(Dialog.SHOP, owner, null, "特别服务", null);
      d.options = new String[]{"经验四倍", "新手礼包", "会员神丹"};
      // The purchase points passed to requestUnlock.
      d.values = new int[]{0, 2, 3};
      d.cancel = true;
      addDialog(d);
   }

   // ---------------------------------------------------------------- purchases and saves

   // the bought points, a bit each, kept in RMS
   public final boolean isUnlocked(int point) {
      byte[] bits = readRecord("unlock", 1);
      // Point 10 is bit 2 of byte 1; a missing store reads as not bought.
      return bits != null && (bits[point >> 3] >> (point & 7) & 1) != 0;
   }

   // asks to confirm, then the billing service; unlock() answers
   public final void requestUnlock(int point) {
      Dialog d = new Dialog(Dialog.UNLOCK, null, null, "购买", "确认购买这项服务吗?");
      d.options = new String[]{"是", "否"};
      d.values = new int[]{1, 0};
      // Kept in number, so Dialog.select can pass it to unlock.
      d.number = point;
      addDialog(d);
   }

   // paid: the point is kept and pendingActor resumes; else its script ends, so what stands behind the gate never runs
   public final void unlock(int point, boolean confirmed) {
      Actor actor = pendingActor;
      pendingActor = null;
      // Billing.pay runs only after a "yes".
      if (confirmed && Billing.pay(point)) {
         byte[] bits = readRecord("unlock", 1);
         // A new two-byte record covers points 0 to 15.
         bits = bits != null ? bits : new byte[2];
         bits[point >> 3] |= 1 << (point & 7);
         writeRecord("unlock", 1, bits);
         if (actor != null) {
            actor.nextScriptStep();
         }
      } else {
         if (confirmed) {
            showDialog(this, "提示", "购买失败", -1, 1, false, null, null, null);
         }

         if (actor != null) {
            // Emptying the stack ends the actor's script where it stood.
            actor.scriptStack.removeAllElements();
            actor.scriptRunning = false;
         }
      }
   }

   private static byte[] readRecord(String store, int id) {
      try {
         // false: doesn't create the store; a missing store or record, or any error, gives null.
         RecordStore records = RecordStore.openRecordStore(store, false);
         try {
            return records.getRecord(id);
         } finally {
            records.closeRecordStore();
         }
      } catch (Exception e) {
         return null;
      }
   }

   private static void writeRecord(String store, int id, byte[] data) {
      try {
         RecordStore records = RecordStore.openRecordStore(store, true);
         // RMS record ids start at 1 and are handed out in order, so empty records are added until
         // id exists for setRecord.
         while (records.getNextRecordID() <= id) {
            records.addRecord(null, 0, 0);
         }

         records.setRecord(id, data, 0, data.length);
         records.closeRecordStore();
      } catch (Exception e) {
         game.showMessage("保存失败", false, true);
      }
   }

   public static void saveGame(int slot) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // A non-null saveOut makes io write.
      saveOut = new DataOutputStream(bytes);
      try {
         transfer(false);
         // Slot n is record n + 1; continueGame reads record 1, which is slot 0.
         writeRecord("save", slot + 1, bytes.toByteArray());
      } catch (Exception e) {
         game.showMessage("保存失败", false, true);
      }

      saveOut = null;
   }

   // slot 0 back into the scene, the hero and every figure it was saved with
   private void continueGame() {
      saveIn = new DataInputStream(new ByteArrayInputStream(readRecord("save", 1)));
      try {
         // Resets first, so the arrays transfer reads into have their full lengths.
         resetInventory();
         // Only the figures and the target scene are loaded here; the scene itself loads when
         // screen 10 is entered.
         transfer(true);
         mapChanged = false;
         sceneChanged = false;
         gameOver = false;
         this.changeScreen(10, 1, null);
      } catch (Exception e) {
         this.showMessage("读取失败", false, true);
      }

      saveIn = null;
   }

   private static int io(int value) throws Exception {
      // Saving writes the value and returns it unchanged, so each line of transfer both saves and
      // loads the same field.
      if (saveOut != null) {
         saveOut.writeInt(value);
         return value;
      }

      return saveIn.readInt();
   }

   // every saved figure in one order, written (load false) or read back (load true)
   private static void transfer(boolean load) throws Exception {
      // On load, io returns the stream's values and ignores the fresh actor's fields.
      Actor h = load ? new Actor() : Actor.hero;
      int area = io(currentArea);
      int scene = io(currentScene);
      int x = io(h.posX);
      int y = io(h.groundY);
      // Facing is saved as flag 1 of the hero.
      savedFacing = io(h.hasFlag(1) ? 1 : 0) == 1;
      savedLevel = io(h.level);
      savedHp = io(h.hp);
      savedMp = io(h.mp);
      savedMaxHp = io(h.maxHp);
      savedMaxMp = io(h.maxMp);
      baseAttack = io(baseAttack);
      baseDefense = io(baseDefense);
      baseHp = io(baseHp);
      baseMp = io(baseMp);
      critRate = io(critRate);
      dodgeRate = io(dodgeRate);
      critBonus = io(critBonus);
      dodgeBonus = io(dodgeBonus);
      exp = io(exp);
      expToNext = io(expToNext);
      heroAttack = io(heroAttack);
      skillPoints = io(skillPoints);
      skillLevelCap = io(skillLevelCap);
      hitScore = io(hitScore);
      maxCombo = io(maxCombo);
      gold = io(gold);
      playerTypeId = io(playerTypeId);
      tutorial = io(tutorial ? 1 : 0) == 1;
      // Read in place, so each array must have the length it had when saved.
      int[][] lists = new int[][]{bag, equipped, potionSlots, hotkeys, killCounts};
      for (int i = 0; i < lists.length; ++i) {
         for (int j = 0; j < lists[i].length; ++j) {
            lists[i][j] = io(lists[i][j]);
         }
      }

      for (int i = 0; i < skills.length; ++i) {
         skills[i].level = io(skills[i].level);
      }

      for (int i = 0; i < quests.length; ++i) {
         Quest q = quests[i];
         q.visible = io(q.visible ? 1 : 0) == 1;
         q.completed = io(q.completed ? 1 : 0) == 1;
         q.rewarded = io(q.rewarded ? 1 : 0) == 1;
         q.baseKills = io(q.baseKills);
      }

      for (int i = 0; i < scriptVars.length; ++i) {
         // Narrowed back to short on load.
         scriptVars[i] = (short)io(scriptVars[i]);
      }

      if (load) {
         // These take effect when screen 10 loads the scene with loadingSave set.
         targetArea = area;
         targetScene = scene;
         spawnX = x;
         spawnY = y;
         loadingSave = true;
      }
   }

   // ---------------------------------------------------------------- sound

   // /sound<id>.wav on the main channel; force interrupts what it plays
   public static void playSound(int id, boolean force) {
      Player playing = channels[mainChannel];
      // Plays unless the main channel is still sounding; force plays anyway.
      if (force || playing == null || playing.getState() != Player.STARTED) {
         playEffect(id, mainChannel);
      }
   }

   public static void playEffect(int id, int channel) {
      // Loops 1 plays once; music's -1 repeats without end.
      channels[channel] = play(channels[channel], "/sound" + id + ".wav", "audio/x-wav", 1);
   }

   public static void playMusic(int id) {
      music = play(music, "/music" + id + ".mid", "audio/midi", -1);
   }

   public static void pauseMusic() {
      try {
         if (music != null) {
            music.stop();
         }
      } catch (Exception e) {
      }
   }

   public static void resumeMusic() {
      try {
         if (music != null) {
            music.start();
         }
      } catch (Exception e) {
      }
   }

   // a machine may have no audio device: a failure to play is passed over
   private static Player play(Player old, String name, String type, int loops) {
      try {
         if (old != null) {
            // The old player is closed first, so each channel holds one sound at a time.
            old.close();
         }

         Player player = Manager.createPlayer(game.getClass().getResourceAsStream(name), type);
         player.setLoopCount(loops);
         player.start();
         return player;
      } catch (Exception e) {
         // A stored null counts as an idle channel next time.
         return null;
      }
   }

   // ---------------------------------------------------------------- painting

   public static void drawNumber(Graphics g, Image img, String text, String chars, int x, int y, int w, int h, int anchor, int spacing, int row) {
      // Glyphs are w-wide cells in row row of img: three characters with w 8 and spacing 1 span 26
      // px. Characters not in chars leave a gap.
      int width = text.length() * (w + spacing) - spacing;
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= width / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      }

      for (int i = 0; i < text.length(); ++i) {
         int index = chars.indexOf(text.charAt(i));
         if (index >= 0) {
            g.drawRegion(img, index * w, row * h, w, h, 0, x + i * (w + spacing), y, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   protected final synchronized void paint(Graphics g) {
      int w = this.getWidth();
      int h = this.getHeight();
      g.setClip(0, 0, w, h);
      g.setColor(0);
      g.fillRect(0, 0, w, h);
      // dialog and title text draw in this font.
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      if (this.screen == 10) {
         this.paintPlay(g, w, h);
      } else {
         String[] lines;
         if (this.screen == 0) {
            lines = this.canContinue ? new String[]{"新游戏", "继续游戏"} : new String[]{"新游戏"};
         } else if (this.screen == 4) {
            lines = new String[]{"通关", "连击得分 " + hitScore, "最高连击 " + maxCombo};
         } else {
            lines = new String[]{"游戏结束"};
         }

         for (int i = 0; i < lines.length; ++i) {
            // The selected title entry is yellow.
            g.setColor(this.screen == 0 && i == this.menuIndex ? 0xffff00 : 0xffffff);
            g.drawString(lines[i], w / 2, h / 2 + i * 24, Graphics.TOP | Graphics.HCENTER);
         }
      }

      if (this.nextScreen >= 0 && this.fade > 0) {
         // Bands close in from top and bottom as fade counts down: with h 320 and fade 4, each
         // band is 160 * 4 / 8 = 80 px.
         int band = h / 2 * (FADE - this.fade) / FADE;
         g.setColor(0);
         g.fillRect(0, 0, w, band);
         g.fillRect(0, h - band, w, band);
      }
   }

   private void paintPlay(Graphics g, int w, int h) {
      int size = isoMode ? 32 : 16;
      for (int row = 0; row < mapRows; ++row) {
         for (int col = 0; col < mapCols; ++col) {
            int x;
            int y;
            // Negative cells are dark grey; the rest are a checkerboard of two greens by row + col
            // parity.
            g.setColor(cells[row * mapCols + col] < 0 ? 0x404040 : (row + col & 1) == 0 ? 0x6a8a3a : 0x648434);
            if (isoMode) {
               // Places the top corner of cell (col, row) at ((rows + col - row) * 16, (col + row)
               // * 8), the same layout project inverts.
               x = (mapRows + col - row << 4) - camX;
               y = (col + row << 3) - camY;
               // Skips cells off screen.
               if (x > -size && x < w + size && y > -size && y < h) {
                  g.fillTriangle(x, y, x + 16, y + 8, x - 16, y + 8);
                  g.fillTriangle(x, y + 16, x + 16, y + 8, x - 16, y + 8);
               }
            } else {
               x = (col << 4) - camX;
               y = (row << 4) - camY;
               if (x > -size && x < w && y > -size && y < h) {
                  g.fillRect(x, y, size, size);
               }
            }
         }
      }

      Actor[] order = new Actor[activeCount];
      System.arraycopy(activeActors, 0, order, 0, activeCount);
      // An insertion sort by groundY puts actors lower on screen over higher ones; equal keys keep
      // list order.
      for (int i = 1; i < order.length; ++i) {
         Actor a = order[i];
         int j = i - 1;
         while (j >= 0 && order[j].groundY > a.groundY) {
            order[j + 1] = order[j];
            --j;
         }

         order[j + 1] = a;
      }

      for (int i = 0; i < order.length; ++i) {
         order[i].paint(g);
      }

      // The HUD is hidden in a cutscene, which draws 30 px black bars at top and bottom instead.
      if (hudVisible && !cutscene) {
         hud.paint(g, w, h);
      }

      if (cutscene) {
         g.setColor(0);
         g.fillRect(0, 0, w, 30);
         g.fillRect(0, h - 30, w, 30);
      }

      // Stack order, so the top dialog is drawn last.
      for (int i = 0; i < dialogs.size(); ++i) {
         ((Dialog)dialogs.elementAt(i)).paint(g, w, h);
      }
   }
}
