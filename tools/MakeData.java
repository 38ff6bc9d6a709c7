/*
 * Builds every binary resource the game loads and writes each file into the folder named by the
 * first argument. Each saved PNG takes the next image id, so the ten item icons and the dialog
 * potion icon get ids 0 to 10, and sprite images follow in call order. sprites runs before
 * gameData because it records the elder's image id, which town scripts carry as a portrait.
 * gameData builds the scenes before writing game.bin, so every text their scripts intern is in the
 * text table when the table is written.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

// Writes the game's binary resources (/game.bin, /sprite<type>.bin, /scene<id>.bin, /img<id>.png,
// /sound<id>.wav, /music<id>.mid) into OUTDIR: java tools/MakeData.java OUTDIR
// The art is placeholder: plain coloured rectangles and digit strips; the sounds are silent.
public class MakeData {
   /**
    * The output folder from main; write and save put every file in it.
    */
   static File dir;
   /**
    * The id the next saved image gets; ids rise by one per image in call order.
    */
   static int nextImage;
   /**
    * The text table of game.bin; scripts refer to its entries by index.
    */
   static final List<String> texts = new ArrayList<>();
   /**
    * Parallel with owners: scripts.get(i) belongs to the actor at index owners.get(i) of its
    * scene.
    */
   static final List<short[][]> scripts = new ArrayList<>();
   static final List<Integer> owners = new ArrayList<>();

   public static void main(String[] args) throws IOException {
      // args[0] must be given; the folder is created if it is missing.
      dir = new File(args[0]);
      dir.mkdirs();
      icons();
      sprites();
      gameData();
      // Eight sound files and three music files, all silent.
      for (int i = 0; i < 8; ++i) {
         write("sound" + i + ".wav", silentWav());
      }
      for (int i = 0; i < 3; ++i) {
         write("music" + i + ".mid", silentMidi());
      }
   }

   // ---------------------------------------------------------------- images

   static int image(int w, int h, int rgb) throws IOException {
      // Fills the whole image, then outlines it two steps darker; answers the new image id.
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, w, h);
      g.setColor(new Color(rgb).darker().darker());
      g.drawRect(0, 0, w - 1, h - 1);
      return save(img);
   }

   static int save(BufferedImage img) throws IOException {
      int id = nextImage++;
      ImageIO.write(img, "png", new File(dir, "img" + id + ".png"));
      return id;
   }

   // ten 7x11 digits drawn as seven-segment strokes, no font needed
   static int digits(int rgb) throws IOException {
      // Each digit's mask lights stroke s when bit s is set.
      int[] segments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
      // Each stroke is x, y, width and height inside a 7 by 11 cell.
      int[][] strokes = {{1, 0, 5, 2}, {5, 1, 2, 5}, {5, 5, 2, 5}, {1, 9, 5, 2}, {0, 5, 2, 5}, {0, 1, 2, 5}, {1, 4, 5, 2}};
      BufferedImage img = new BufferedImage(70, 11, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      for (int d = 0; d < 10; ++d) {
         for (int s = 0; s < 7; ++s) {
            if ((segments[d] >> s & 1) != 0) {
               int[] r = strokes[s];
               g.setColor(Color.BLACK);
               // Black first, then the colour one pixel shorter on the long side, so a black edge
               // shows. For example, stroke 0,0,5,2 paints black 5 by 2 and colour 4 by 2.
               g.fillRect(d * 7 + r[0], r[1], r[2], r[3]);
               g.setColor(new Color(rgb));
               g.fillRect(d * 7 + r[0], r[1], r[2] - (r[2] > 2 ? 1 : 0), r[3] - (r[3] > 2 ? 1 : 0));
            }
         }
      }
      return save(img);
   }

   // images 0 to 9: the item icons (icon frame = image id, 9 the gold pile); 10: the potion icon of the dialogs
   static void icons() throws IOException {
      // Ten colours, one per icon frame.
      int[] colors = {0xe03030, 0x3050e0, 0xc0c0c0, 0x806040, 0x909090, 0x40c0a0, 0xe0a0e0, 0xd0b000, 0x30c030, 0xffd700};
      for (int c : colors) {
         image(12, 12, c);
      }
      image(12, 12, 0xe03030);
   }

   // ---------------------------------------------------------------- sprites

   static final class Sprite {
      /**
       * Frame records, one per frame call, counted by frameCount.
       */
      final ByteArrayOutputStream frames = new ByteArrayOutputStream();
      /**
       * Anim records, one per anim call, counted by animCount.
       */
      final ByteArrayOutputStream anims = new ByteArrayOutputStream();
      /**
       * Image ids; a frame's image value indexes this list.
       */
      final List<Integer> images = new ArrayList<>();
      int frameCount;
      int animCount;
      int flags;

      /**
       * Keeps the image ids in the order given.
       */
      Sprite(int flags, int... imageIds) {
         this.flags = flags;
         for (int id : imageIds) {
            images.add(id);
         }
      }

      // image index, top-left from the foot point, hit box, body box; answers the frame index
      int frame(int image, int dx, int dy, int[] hit, int[] body) {
         // Writes an image byte, two shorts of offset, then four bytes each of hit and body box; a
         // null box writes four zeros. writeByte keeps only the low eight bits of each value.
         DataOutputStream out = new DataOutputStream(frames);
         try {
            out.writeByte(image);
            out.writeShort(dx);
            out.writeShort(dy);
            for (int v : hit == null ? new int[4] : hit) {
               out.writeByte(v);
            }
            for (int v : body == null ? new int[4] : body) {
               out.writeByte(v);
            }
         } catch (IOException e) {
            // ByteArrayOutputStream does not fail, but DataOutputStream declares the exception.
            throw new RuntimeException(e);
         }
         // Answers the index before the count rises: the first frame is 0.
         return frameCount++;
      }

      // params: mask, vx, vy, fallSpeed, gravity; steps: frame, ticks pairs
      void anim(int[] params, int... steps) {
         // Each value goes out as one byte, so negatives such as KNOCK's -4 keep their low eight
         // bits.
         for (int p : params) {
            anims.write(p);
         }
         // The step count is the number of frame and ticks pairs.
         anims.write(steps.length / 2);
         for (int s : steps) {
            anims.write(s);
         }
         animCount++;
      }

      /**
       * Writes flags, the image count, the image ids as shorts, then the frame count with its
       * records and the anim count with its records. Each count is one byte, so up to 255 fit.
       */
      void save(int type) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(flags);
         out.writeByte(images.size());
         for (int id : images) {
            out.writeShort(id);
         }
         out.writeByte(frameCount);
         out.write(frames.toByteArray());
         out.writeByte(animCount);
         out.write(anims.toByteArray());
         write("sprite" + type + ".bin", bytes.toByteArray());
      }
   }

   /**
    * Param sets for anim: mask, vx, vy, fallSpeed, gravity; KNOCK moves x by -4 per step with fall
    * speed -10 and gravity 2.
    */
   static final int[] STILL = {15, 0, 0, 0, 0};
   static final int[] STAND = {3, 0, 0, 0, 0};
   static final int[] KNOCK = {13, -4, 0, -10, 2};
   static final int[] NONE = {0, 0, 0, 0, 0};

   static int[] box(int l, int t, int r, int b) {
      return new int[]{l, t, r, b};
   }

   // a creature: images stand, strike, hurt, lying; frames 0 stand, 1 step, 2 wind-up, 3 strike, 4 hurt, 5 lying, 6 wide strike
   static Sprite creature(int flags, int w, int h, int rgb, int reach) throws IOException {
      // The strike image is wider by half the reach, and the lying image swaps width and height.
      Sprite s = new Sprite(flags, image(w, h, rgb), image(w + reach / 2, h, brighter(rgb)), image(w, h, 0xa040c0), image(h, w / 2, rgb));
      // The body is inset 2 pixels at the sides and top with the foot at 0: for 24 by 48 it is
      // -10,-46,10,0.
      int[] body = box(-w / 2 + 2, -h + 2, w / 2 - 2, 0);
      s.frame(0, -w / 2, -h, null, body);
      s.frame(0, -w / 2, -h + 1, null, body);
      s.frame(0, -w / 2 - 2, -h, null, body);
      // The strike's hit box runs from the centre forward to w / 2 + reach: for the hero, 0 to 36.
      s.frame(1, -w / 2, -h, box(0, -h + 8, w / 2 + reach, 0), body);
      s.frame(2, -w / 2, -h, null, body);
      // The lying frame takes its offsets from the swapped size.
      s.frame(3, -h / 2, -w / 2, null, box(-h / 2 + 2, -w / 2, h / 2 - 2, 0));
      // The wide strike reaches the same distance to both sides.
      s.frame(1, -w / 2, -h, box(-w / 2 - reach, -h, w / 2 + reach, 0), body);
      return s;
   }

   static int brighter(int rgb) {
      // Keeps 24 bits, like the other colour values.
      return new Color(rgb).brighter().getRGB() & 0xffffff;
   }

   // the hero's 21 anims, as heroStates names them
   static void hero(int type, int rgb) throws IOException {
      // 24 by 48 with reach 24; anims 3 to 6, the combo poses, step wind-up 1 tick, strike 2
      // ticks, wind-up 1 tick.
      Sprite s = creature(10, 24, 48, rgb, 24);
      s.anim(STILL, 0, 4);
      s.anim(new int[]{1, 6, 0, 0, 0}, 0, 3, 1, 3);
      s.anim(new int[]{2, 0, 4, 0, 0}, 0, 3, 1, 3);
      for (int i = 3; i <= 6; ++i) {
         s.anim(new int[]{2, 0, 0, 0, 0}, 2, 1, 3, 2, 2, 1);
      }
      s.anim(STILL, 0, 4);
      s.anim(STAND, 4, 4);
      s.anim(STAND, 4, 4);
      s.anim(KNOCK, 4, 20);
      s.anim(STILL, 5, 6);
      s.anim(STILL, 5, 4, 0, 2);
      s.anim(STILL, 0, 4);
      s.anim(STILL, 5, 12);
      s.anim(STILL, 0, 4);
      s.anim(STILL, 0, 4);
      // Anims 17 to 19 alternate wind-up and the wide strike; 17 is the state the first skill
      // names.
      for (int i = 17; i <= 19; ++i) {
         s.anim(STAND, 2, 1, 6, 2, 2, 1, 6, 2, 2, 1);
      }
      s.anim(STAND, 2, 2, 6, 4);
      s.save(type);
   }

   // the 16 anims every enemy state table names; the death anim 14 lies with no body box, so no strike lands on it
   static void enemy(int type, int flags, int w, int h, int rgb, int reach, int[] charge) throws IOException {
      // The death frame comes after the seven creature frames and has no boxes.
      Sprite s = creature(flags, w, h, rgb, reach);
      int dead = s.frame(3, -h / 2, -w / 2, null, null);
      s.anim(STILL, 0, 4);
      s.anim(new int[]{0, 6, 2, 0, 0}, 0, 3, 1, 3);
      s.anim(new int[]{0, 6, 2, 0, 0}, 0, 3, 1, 3);
      for (int i = 3; i <= 5; ++i) {
         s.anim(STAND, 2, 3, 3, 2, 2, 2);
      }
      // Anim 6 takes the charge params: the boss passes vx 10, the others stand.
      s.anim(charge, 2, 2, 3, 6);
      s.anim(STAND, 4, 3);
      s.anim(STAND, 4, 3);
      s.anim(KNOCK, 4, 20);
      s.anim(STILL, 5, 6);
      s.anim(KNOCK, 4, 20);
      s.anim(STILL, 0, 4);
      s.anim(STILL, 5, 8);
      s.anim(STILL, dead, 6);
      s.anim(STILL, 0, 4);
      s.save(type);
   }

   // an effect or a projectile: anims of two frames (the second with a hit box when reach > 0)
   static void effect(int type, int flags, int animCount, int w, int h, int dy, int rgb, int reach, int ticks) throws IOException {
      // dy places the images relative to the foot; each anim shows the plain frame, then the
      // bright one, for ticks each.
      Sprite s = new Sprite(flags, image(w, h, rgb), image(w, h, brighter(rgb)));
      s.frame(0, -w / 2, dy, null, null);
      // The hit box spans reach to both sides, from h + 8 above the foot to 8 below.
      s.frame(1, -w / 2, dy, reach > 0 ? box(-reach, -h - 8, reach, 8) : null, null);
      for (int i = 0; i < animCount; ++i) {
         s.anim(NONE, 0, ticks, 1, ticks);
      }
      s.save(type);
   }

   /**
    * One frame whose body box covers its image and two anims on it; answers the image id.
    */
   static int still(int type, int flags, int w, int h, int rgb) throws IOException {
      Sprite s = new Sprite(flags, image(w, h, rgb));
      s.frame(0, -w / 2, -h, null, box(-w / 2, -h, w / 2, 0));
      s.anim(STILL, 0, 8);
      s.anim(STILL, 0, 8);
      s.save(type);
      return s.images.get(0);
   }

   // the elder's (type 23) image, the face in its talks
   static int face;

   static void sprites() throws IOException {
      // Types 0 and 1 get 1 by 1 sprites; the scenes use them for controllers and exit boxes.
      still(0, 1, 1, 1, 0);
      still(1, 1, 1, 1, 0);
      effect(2, 0, 8, 12, 12, 12, 0xffff60, 0, 2);
      // damage numbers: two digit strips, then the crit and miss labels (frames 3 and 4)
      Sprite number = new Sprite(0, digits(0xffffff), digits(0xffe040), image(24, 10, 0xff8000), image(24, 10, 0x808080));
      // Frames 0 to 2 are identical and show the first digit strip; the labels follow as frames 3
      // and 4.
      for (int i = 0; i < 3; ++i) {
         number.frame(0, 0, 0, null, null);
      }
      number.frame(2, 48, -10, null, null);
      number.frame(3, 48, 0, null, null);
      // fallSpeed -3 gives both number anims the same params.
      number.anim(new int[]{4, 0, 0, -3, 0}, 0, 2);
      number.anim(new int[]{4, 0, 0, -3, 0}, 0, 6);
      number.save(3);
      // pickups: one anim per icon frame
      Sprite pickup = new Sprite(0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
      for (int i = 0; i < 10; ++i) {
         pickup.frame(i, -6, -12, null, null);
         pickup.anim(NONE, i, 10);
      }
      pickup.save(4);
      effect(5, 0, 1, 30, 60, -60, 0x60ffff, 0, 3);
      effect(6, 0, 3, 32, 48, -48, 0x40e040, 40, 3);
      hero(7, 0x3060ff);
      enemy(8, 12, 24, 44, 0xd03030, 16, STAND);
      enemy(10, 12, 28, 48, 0x707070, 16, STAND);
      for (int type : new int[]{11, 12, 13, 14, 15, 16, 23}) {
         // The townsfolk types share flags 2 and size, with colour shifted by type.
         int image = still(type, 2, 24, 44, 0x40a040 + type * 0x0a0a00);
         face = type == 23 ? image : face;
      }
      enemy(22, 14, 24, 24, 0x806020, 0, STAND);
      enemy(25, 12, 24, 44, 0xe07020, 24, STAND);
      effect(28, 4, 2, 10, 6, -10, 0xffa040, 16, 3);
      effect(30, 4, 2, 20, 40, -40, 0xa040ff, 12, 4);
      still(31, 2, 32, 40, 0x207020);
      enemy(35, 12, 44, 64, 0x800000, 24, new int[]{1, 10, 0, 0, 0});
      hero(37, 0xe0e0e0);
      effect(45, 0, 1, 64, 12, -12, 0xff8000, 36, 3);
      effect(54, 0, 2, 14, 14, -14, 0x40ffff, 24, 3);
   }

   // ---------------------------------------------------------------- game.bin

   static int t(String text) {
      // Interns the text: the same string always answers its first index, so a name used in
      // several ops is stored once.
      int i = texts.indexOf(text);
      if (i < 0) {
         texts.add(text);
         i = texts.size() - 1;
      }
      return i;
   }

   /**
    * Narrows each value to a short; 0x7fff is the largest that keeps its value.
    */
   static short[] op(int... values) {
      short[] op = new short[values.length];
      for (int i = 0; i < values.length; ++i) {
         op[i] = (short)values[i];
      }
      return op;
   }

   // a script for the actor at index owner of its scene; an end op that never runs closes it
   static void script(int owner, short[]... ops) {
      // The owner and the script are added together, so both lists keep the same index.
      short[][] all = new short[ops.length + 1][];
      System.arraycopy(ops, 0, all, 0, ops.length);
      all[ops.length] = op(-1);
      owners.add(owner);
      scripts.add(all);
   }

   static void gameData() throws IOException {
      // Scenes first, so their scripts' texts are in the table written below.
      scenes();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // items: name, kind, value, price, icon frame
      Object[][] items = {
         {"村长的信", 3, 0, 0, 7}, {"草药", 0, 50, 10, 0}, {"露水", 1, 30, 10, 1}, {"暴击药", 5, 20, 40, 6},
         {"闪避药", 6, 20, 40, 6}, {"木剑", 2, 0, 50, 2}, {"力量丸", 7, 0, 80, 8}, {"小还丹", 0, 80, 20, 0},
         {"清心丹", 1, 50, 20, 1}, {"铁剑", 2, 4, 200, 2}, {"狼牙", 3, 0, 5, 7}, {"狼皮", 3, 0, 8, 3},
         {"布衣", 2, 1, 50, 3}, {"金疮药", 0, 120, 30, 0}, {"回神丹", 1, 80, 30, 1}, {"鹰眼丹", 5, 40, 60, 6},
         {"轻身丹", 6, 40, 60, 6}, {"铜钥匙", 3, 0, 0, 7}, {"侠客服", 2, 5, 300, 3}, {"兽骨", 3, 0, 12, 7},
         {"灵芝", 0, 200, 50, 0}, {"雪莲", 1, 120, 50, 1}, {"布帽", 2, 2, 30, 4}, {"铁盔", 2, 6, 150, 4},
         {"玉佩", 2, 7, 150, 5}, {"大力丸", 7, 0, 120, 8}, {"天香草", 0, 300, 80, 0}, {"紫心草", 1, 200, 80, 1},
         {"护身符", 2, 3, 30, 5}, {"古钱", 3, 0, 20, 7}, {"疗伤药", 0, 150, 40, 0}, {"破魔丹", 5, 60, 90, 6},
         {"避风丹", 6, 60, 90, 6}, {"魔晶", 3, 0, 30, 7}, {"红药水", 0, 100, 20, 0}, {"仙丹", 0, 500, 200, 0},
         {"蓝药水", 1, 50, 20, 1}, {"神力丸", 7, 0, 150, 8}, {"金刚丹", 5, 80, 120, 6}, {"凌波丹", 6, 80, 120, 6},
         {"秘境地图", 3, 0, 0, 7}, {"藏宝图", 3, 0, 0, 7}, {"新手礼包", 0, 1000, 0, 0}, {"会员神丹", 7, 0, 0, 8},
         {"金币", 4, 10, 0, 9}};
      // A short count, then each text in writeUTF form with its two-byte length.
      out.writeShort(texts.size());
      for (String s : texts) {
         out.writeUTF(s);
      }
      out.writeShort(items.length);
      for (Object[] item : items) {
         out.writeUTF((String)item[0]);
         // Kind and icon frame as bytes, value and price as shorts.
         out.writeByte((Integer)item[1]);
         out.writeShort((Integer)item[2]);
         out.writeShort((Integer)item[3]);
         out.writeByte((Integer)item[4]);
      }
      // equipment: name, slot, look, price, attack, defense, hp, mp, crit, dodge
      Object[][] equipment = {
         {"木剑", 0, -1, 50, 10, 0, 0, 0, 0, 0}, {"布衣", 1, -1, 50, 0, 3, 20, 0, 0, 0},
         {"布帽", 2, -1, 30, 0, 2, 10, 0, 0, 0}, {"护身符", 3, -1, 30, 0, 0, 0, 20, 10, 10},
         {"铁剑", 0, -1, 200, 25, 0, 0, 0, 20, 0}, {"侠客服", 1, 37, 300, 0, 8, 60, 0, 0, 20},
         {"铁盔", 2, -1, 150, 0, 5, 30, 0, 0, 0}, {"玉佩", 3, -1, 150, 5, 0, 0, 40, 20, 20}};
      // Slot byte, look short (-1 keeps the hero's look, 37 is a sprite type), price, then six
      // stat shorts. The first new-game set sums to attack 10, defense 5, HP 30, MP 20, crit 10,
      // dodge 10.
      out.writeShort(equipment.length);
      for (Object[] e : equipment) {
         out.writeUTF((String)e[0]);
         out.writeByte((Integer)e[1]);
         out.writeShort((Integer)e[2]);
         out.writeShort((Integer)e[3]);
         for (int i = 4; i < 10; ++i) {
            out.writeShort((Integer)e[i]);
         }
      }
      // skills: name, hero state, MP cost, power
      Object[][] skills = {{"旋风斩", 17, 20, 150}, {"升龙击", 18, 20, 180}, {"千刃斩", 19, 30, 120}, {"分身术", 20, 40, 200}, {"护体罡气", 21, 50, 100}};
      // Name, the hero state byte, then cost and power as shorts.
      out.writeShort(skills.length);
      for (Object[] s : skills) {
         out.writeUTF((String)s[0]);
         out.writeByte((Integer)s[1]);
         out.writeShort((Integer)s[2]);
         out.writeShort((Integer)s[3]);
      }
      // quests: name, text, target type, target count, gold
      out.writeShort(1);
      // A single quest: type 8 is the field wolf, 3 kills, 100 gold.
      out.writeUTF("消灭野狼");
      out.writeUTF("村外的野狼伤了人,消灭3只野狼.");
      out.writeShort(8);
      out.writeShort(3);
      out.writeShort(100);
      // A script count, then per script its owner, its op count, and per op a length byte followed
      // by shorts.
      out.writeShort(scripts.size());
      for (int i = 0; i < scripts.size(); ++i) {
         out.writeShort(owners.get(i));
         out.writeShort(scripts.get(i).length);
         for (short[] op : scripts.get(i)) {
            out.writeByte(op.length);
            for (short v : op) {
               out.writeShort(v);
            }
         }
      }
      write("game.bin", bytes.toByteArray());
   }

   // ---------------------------------------------------------------- scenes

   static final class Scene {
      /**
       * Actor records, one per actor call, counted by count.
       */
      final ByteArrayOutputStream actors = new ByteArrayOutputStream();
      final DataOutputStream out = new DataOutputStream(actors);
      final int iso;
      final int cols;
      final int rows;
      final int[] bounds;
      /**
       * One byte per cell, row-major; -1 marks a blocked cell.
       */
      final byte[] cells;
      int count;

      Scene(int iso, int cols, int rows, int... bounds) {
         this.iso = iso;
         this.cols = cols;
         this.rows = rows;
         this.bounds = bounds;
         this.cells = new byte[cols * rows];
      }

      void block(int col, int row, int w, int h) {
         for (int r = row; r < row + h; ++r) {
            for (int c = col; c < col + w; ++c) {
               // Row r starts at r * cols: the fountain block, 18,14 size 4 by 3, blocks cells 578
               // to 581 and the two rows below.
               cells[r * cols + c] = -1;
            }
         }
      }

      // answers the actor's index, its spawn id; actors without a script get an empty box
      int actor(int type, int flags, int x, int y, int[] box, int... args) throws IOException {
         // Writes the index, type, flags, position, box and args; the args count goes out as a
         // byte count, two per arg.
         out.writeShort(count);
         out.writeByte(type);
         out.writeByte(0);
         out.writeInt(flags);
         out.writeByte(10);
         out.writeByte(args.length * 2);
         out.writeShort(x);
         out.writeShort(y);
         // With no box, 0,0,-1,-1 is written: right and bottom below left and top.
         for (int v : box == null ? new int[]{0, 0, -1, -1} : box) {
            out.writeShort(v);
         }
         for (int a : args) {
            out.writeShort(a);
         }
         // The answered index is the actor's position in the scene, which scripts use as owner.
         return count++;
      }

      void save(int id) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(bytes);
         // Writes the header, every cell, then the actor count and records.
         data.writeByte(iso);
         data.writeShort(cols);
         data.writeShort(rows);
         for (int b : bounds) {
            data.writeShort(b);
         }
         data.write(cells);
         data.writeShort(count);
         data.write(actors.toByteArray());
         write("scene" + id + ".bin", bytes.toByteArray());
      }
   }

   /**
    * NEAR is a talk box 48 by 40 around the actor; EDGE is a strip 48 wide and 800 tall for exits.
    */
   static final int[] NEAR = {-24, -20, 24, 20};
   static final int[] EDGE = {-24, -400, 24, 400};

   // Script owners are scene indexes, so every scripted actor has an index no other scene scripts, and
   // every scene holds at least 17 actors so that no spawned actor's slot owns a script.
   static void scenes() throws IOException {
      // scene 2 (area 1): the iso arena with the boss; scripted indexes 0 and 1
      Scene arena = new Scene(1, 14, 14, 0, 0, 448, 224);
      int watcher = arena.actor(0, 0, 8, 8, null);
      int back = arena.actor(1, 0, 60, 112, box(-16, -24, 16, 24));
      arena.actor(7, 0, 130, 112, null);
      arena.actor(35, 256, 300, 112, null, 1);
      for (int i = 0; i < 13; ++i) {
         // Seven pillars go along row 1 at odd columns 1 to 13, then six down column 12 at odd
         // rows 1 to 11.
         int col = i < 7 ? 1 + i * 2 : 12;
         int row = i < 7 ? 1 : i * 2 - 13;
         // Cell to point: for col 12, row 1, x = 224 + 11 * 16 = 400 and y = 14 * 8 = 112.
         arena.actor(31, 0, 224 + (col - row) * 16, (col + row + 1) * 8, null);
      }
      script(watcher, op(0, 10), op(54, 9), op(3, 9, 4, 0, 1, -1, -1),
            op(25, t("魔王倒下了,天下太平!"), 0x7fff, 30), op(50, 1, 0, 6, 2, 0, 0, 0));
      script(back, op(50, 1, 0, -1, 1, 900, 200, 1));
      arena.save(2);

      // scene 1 (area 1): the field; scripted indexes 2 and 3
      Scene field = new Scene(0, 60, 20, 0, 96, 960, 312);
      // Two blocked patches, 3 by 2 and 2 by 3 cells.
      field.block(20, 8, 3, 2);
      field.block(40, 14, 2, 3);
      field.actor(7, 0, 100, 220, null);
      // The first wolf sits at index 1, the enemy the reward and item tests use.
      field.actor(8, 1, 260, 180, null, 1);
      int left = field.actor(1, 0, 10, 200, EDGE);
      // Index 3, the east exit that leads to the arena.
      int right = field.actor(1, 0, 950, 200, EDGE);
      field.actor(8, 1, 330, 260, null, 1);
      field.actor(10, 1, 480, 200, null, 1);
      field.actor(8, 1, 560, 150, null, 1);
      field.actor(25, 1, 620, 250, null, 1);
      field.actor(22, 0, 180, 280, null, 1);
      field.actor(8, 1, 720, 200, null, 2);
      field.actor(25, 1, 800, 160, null, 2);
      field.actor(8, 1, 860, 280, null, 2);
      field.actor(31, 0, 400, 120, null);
      field.actor(31, 0, 680, 300, null);
      // Three more actors at x 100, 400 and 700 bring the field to 17 actors.
      for (int x = 100; x < 960; x += 300) {
         field.actor(31, 0, x, 104, null);
      }
      // The exit ops carry area, scene and arrival x, y: this one leads to area 0, scene 0 at 600,
      // 250.
      script(left, op(50, 1, 0, 0, 0, 600, 250, 1));
      script(right, op(50, 1, 0, 1, 2, 130, 112, 0));
      field.save(1);

      // scene 0 (area 0): the town; scripted indexes 4 to 16
      Scene town = new Scene(0, 40, 24, 0, 112, 640, 372);
      town.block(18, 14, 4, 3);
      // The town's actors take indexes 0 to 16 in order: villager 5, elder 6, guard 7, giver 8,
      // merchant 9, smith 10, shop 11, gate 12, sage 13, crystal 14, exit 15, trigger 16, the
      // indexes the tests visit.
      int hero = town.actor(7, 0, 100, 240, null);
      int walker = town.actor(11, 1, 420, 180, null);
      town.actor(31, 0, 300, 150, null);
      town.actor(31, 0, 560, 340, null);
      int music = town.actor(0, 0, 4, 4, null);
      int villager = town.actor(11, 0, 180, 160, NEAR);
      int elder = town.actor(23, 0, 240, 300, NEAR);
      int guard = town.actor(14, 1, 590, 200, NEAR);
      int giver = town.actor(12, 0, 340, 300, NEAR);
      int merchant = town.actor(13, 0, 420, 300, NEAR);
      int smith = town.actor(13, 1, 500, 300, NEAR);
      int shop = town.actor(16, 0, 40, 160, NEAR);
      int gate = town.actor(14, 0, 600, 130, NEAR);
      int sage = town.actor(23, 1, 100, 330, NEAR);
      int crystal = town.actor(15, 0, 40, 300, NEAR);
      int exit = town.actor(1, 0, 630, 240, EDGE);
      // A tall thin box around x 200, so walking past that column starts the cutscene.
      int trigger = town.actor(1, 0, 200, 240, box(-8, -130, 8, 140));
      town.save(0);

      // Script variable indexes; 1 is the answer variable the tests read as scriptVars[1].
      int talk = 0;
      int answer = 1;
      int found = 2;
      int active = 3;
      int rewarded = 4;
      script(music, op(22, 0), op(32, music, 1));
      int name = t("村民");
      // The compares in this script look for answers 0 and 1; any other answer reaches the closing
      // line.
      script(villager, op(11, name, t("欢迎来到新手村!"), -1, 0),
            op(15, t("怎么战斗?"), t("怎么用物品?"), t("没什么"), -1, -1, -1, answer),
            op(3, answer, 4, 0, 0, -1, 4),
            op(11, name, t("方向键走动,按5键攻击,连续按可以连击."), -1, 0), op(4, 8),
            op(3, answer, 4, 0, 1, -1, 7),
            op(11, name, t("*键喝红药,#键喝蓝药,左软键打开菜单."), -1, 0), op(4, 8),
            op(11, name, t("有事再来找我."), -1, 0), op(81));
      // The options op lists two texts with a -1 between them, so the compares test for answers 0
      // and 2.
      script(elder, op(24, 23, t("年轻人,"), t("村外的野狼越来越多了."), t("你愿意听我讲讲武艺吗?"), -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0),
            op(17, answer, 0, t("长老"), t("攻击之道"), -1, t("防御之道"), -1, -1, -1, -1, -1, -1, -1, 1),
            op(3, answer, 4, 0, 0, -1, 4), op(11, t("长老"), t("连击越多,伤害越高."), face, 0), op(4, 8),
            op(3, answer, 4, 0, 2, -1, 7), op(11, t("长老"), t("被打倒时,记得喝药."), face, 0), op(4, 8),
            op(11, t("长老"), t("也罢,下次再说."), face, 0));
      script(guard, op(11, t("守卫"), t("东边出去就是野外."), -1, 1), op(13, answer), op(3, answer, 4, 0, 1, -1, 4),
            op(25, t("一路小心!"), 0x7fff, 20), op(4, 5), op(11, t("守卫"), t("那就在村里多转转吧."), -1, 1));
      name = t("猎人");
      int quest = 0;
      script(giver, op(28, quest, rewarded), op(3, rewarded, 4, 0, -1, -1, 16),
            op(27, quest, found, 1, answer, t("野狼都消灭了吗?"), t("交任务"), t("再等等"), -1, -1, -1, -1, -1, -1, -1, -1),
            op(3, found, 4, 0, -1, -1, 12), op(29, active), op(3, active, 4, 0, -1, -1, 10),
            op(11, name, t("野狼伤了好多人,你能帮忙吗?"), -1, 0), op(13, answer), op(3, answer, 4, 0, 1, -1, 17),
            op(18, quest, 0), op(4, 17),
            op(11, name, t("野狼还没消灭完呢."), -1, 0), op(4, 17),
            op(3, answer, 4, 0, 0, -1, 17), op(19, quest), op(11, name, t("太感谢了,这是你的报酬!"), -1, 0), op(4, 17),
            op(11, name, t("多亏了你,村子安全了."), -1, 0));
      // One op of 43 shorts per list, filled with -1.
      short[] goods = new short[43];
      java.util.Arrays.fill(goods, (short)-1);
      short[] buying = goods.clone();
      short[] selling = goods.clone();
      // Both lists use op 20; index 1 tells buying from selling, index 2 differs, and item ids
      // start at index 3.
      buying[0] = selling[0] = 20;
      buying[1] = 0;
      selling[1] = 1;
      buying[2] = 100;
      selling[2] = 50;
      int[] wares = {34, 36, 1, 2, 13, 14, 3, 4};
      for (int i = 0; i < wares.length; ++i) {
         buying[3 + i] = (short)wares[i];
      }
      script(merchant, op(15, t("买东西"), t("卖东西"), t("离开"), -1, -1, -1, answer), op(3, answer, 4, 0, 0, -1, 3), buying, op(4, 5),
            op(3, answer, 4, 0, 1, -1, 5), selling);
      script(smith, op(11, t("铁匠"), t("看看我打的装备吧."), -1, 0), op(47));
      script(shop, op(11, t("商人"), t("这里有特别的服务."), -1, 0), op(46));
      // Op 73 sits between the two lines; the test reaches the second line only when the payment
      // succeeds.
      script(gate, op(11, t("守门人"), t("北方秘境需要通行证."), -1, 0), op(73),
            op(11, t("守门人"), t("秘境的大门为你打开了!"), -1, 0), op(62, 40, 1, 1, 0, 0));
      script(sage, op(15, t("查看状态"), t("打开菜单"), t("学习技能"), -1, -1, -1, answer),
            op(3, answer, 4, 0, 0, -1, 3), op(23), op(4, 7), op(3, answer, 4, 0, 1, -1, 6), op(12), op(4, 7), op(14));
      script(crystal, op(82, 0, 1));
      // Leads to area 1, scene 1, arriving at x 100, y 220.
      script(exit, op(50, 1, 0, 1, 1, 100, 220, 0));
      script(trigger, op(48), op(58, 0, 0), op(32, hero, 0), op(52, walker, 0), op(25, t("有人走了过来..."), 0x7fff, 15),
            op(40, walker, 1, 4, 240, 240, 1), op(11, t("少年"), t("你就是新来的冒险者吧?村里的人都等着你呢."), -1, 1),
            op(52, hero, 0), op(33, hero), op(58, 1, 1), op(49), op(32, trigger, 1));
   }

   // ---------------------------------------------------------------- sounds and files

   static byte[] silentWav() throws IOException {
      // 8-bit mono PCM at 8000 Hz; the RIFF size is 36 header bytes plus the samples.
      int samples = 800;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBytes("RIFF");
      // WAV fields are little-endian while DataOutputStream writes big-endian, hence the byte
      // reversal.
      out.writeInt(Integer.reverseBytes(36 + samples));
      out.writeBytes("WAVEfmt ");
      out.writeInt(Integer.reverseBytes(16));
      out.writeShort(Short.reverseBytes((short)1));
      out.writeShort(Short.reverseBytes((short)1));
      out.writeInt(Integer.reverseBytes(8000));
      out.writeInt(Integer.reverseBytes(8000));
      out.writeShort(Short.reverseBytes((short)1));
      out.writeShort(Short.reverseBytes((short)8));
      out.writeBytes("data");
      out.writeInt(Integer.reverseBytes(samples));
      for (int i = 0; i < samples; ++i) {
         // 128 is the midpoint of unsigned 8-bit samples, so the sound is silent.
         out.writeByte(128);
      }
      return bytes.toByteArray();
   }

   static byte[] silentMidi() {
      // Format 0 with one track at 96 ticks per quarter note; the track holds only the
      // end-of-track event.
      return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xff, 0x2f, 0};
   }

   static void write(String name, byte[] data) throws IOException {
      // The stream is closed even when the write fails.
      try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
         out.write(data);
      }
   }
}
