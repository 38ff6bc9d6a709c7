import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// one /sprite<type>.bin: images, frames with their boxes, anims with their state params
public final class SpriteDef {
   // 1 not drawn, 2 solid, 4 hostile side, 8 can be hit
   public int typeFlags;
   public short[] imageIds;
   // five per anim: mask, vx, vy, fallSpeed, gravity
   public byte[] stateParams;
   private byte[] frameImages;
   private short[] frameOffsets;
   // eight per frame: hit box, then body box (left, top, right, bottom from the foot point)
   private byte[] boxes;
   // per anim: frame, ticks pairs
   private byte[][] anims;

   public SpriteDef(DataInputStream in) throws Exception {
      // Counts are signed bytes, so a file holds at most 127 images, frames or anims.
      this.typeFlags = in.readByte();
      this.imageIds = new short[in.readByte()];
      for (int i = 0; i < this.imageIds.length; ++i) {
         this.imageIds[i] = in.readShort();
      }

      int count = in.readByte();
      this.frameImages = new byte[count];
      // Two offsets (dx, dy) per frame, from the foot point to the image's top-left corner.
      this.frameOffsets = new short[count * 2];
      this.boxes = new byte[count * 8];
      for (int i = 0; i < count; ++i) {
         this.frameImages[i] = in.readByte();
         this.frameOffsets[i * 2] = in.readShort();
         this.frameOffsets[i * 2 + 1] = in.readShort();
         in.readFully(this.boxes, i * 8, 8);
      }

      count = in.readByte();
      this.stateParams = new byte[count * 5];
      this.anims = new byte[count][];
      for (int i = 0; i < count; ++i) {
         in.readFully(this.stateParams, i * 5, 5);
         // The stored count is of steps, and each step takes two bytes: frame, then ticks.
         this.anims[i] = new byte[in.readByte() * 2];
         in.readFully(this.anims[i]);
      }
   }

   public final int frameAt(int anim, int step) {
      return this.anims[anim][step * 2];
   }

   // info: frame, anim, step, tick; true when the anim has ended or wrapped
   public final boolean advance(int[] info, boolean loop) {
      byte[] steps = this.anims[info[1]];
      // A step lasts its tick count in calls; a count of 0 or 1 still shows it for one call.
      if (++info[3] < steps[info[2] * 2 + 1]) {
         return false;
      }

      if (info[2] + 1 < steps.length / 2) {
         info[3] = 0;
         info[0] = steps[++info[2] * 2];
         return false;
      }

      // A non-looping anim stays on its last step and keeps returning true.
      if (!loop) {
         return true;
      }

      // A looping anim returns true on the call where it wraps back to step 0.
      info[3] = 0;
      info[2] = 0;
      info[0] = steps[0];
      return true;
   }

   public final void draw(Graphics g, Actor actor, int x, int y, int frame, boolean flipped, boolean upsideDown) {
      // The frame's image slot goes through the actor's frameIds into Game.images.
      Image image = Game.images[actor.frameIds[this.frameImages[frame]]];
      int w = image.getWidth();
      int h = image.getHeight();
      int dx = this.frameOffsets[frame * 2];
      int dy = this.frameOffsets[frame * 2 + 1];
      int transform = flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
      if (flipped) {
         // Mirrors about the foot point: an offset of -10 on a 16-wide image becomes -6.
         dx = -dx - w;
      }

      if (upsideDown) {
         dy = -dy - h;
         // Upside down is a vertical flip, MIRROR_ROT180. Combined with the mirror, both flips
         // equal a plain ROT180.
         transform = flipped ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
      }

      g.drawRegion(image, 0, 0, w, h, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
   }

   public final int hitBoxCoord(int frame, int index, boolean flipped) {
      return this.boxCoord(frame * 8, index, flipped);
   }

   public final int bodyBoxCoord(int frame, int index, boolean flipped) {
      return this.boxCoord(frame * 8 + 4, index, flipped);
   }

   // mirrored: left = -right, right = -left
   private int boxCoord(int base, int index, boolean flipped) {
      // When flipped, only left (0) and right (2) swap and negate, e.g. left -4, right 10 become
      // -10, 4. Top and bottom stay as they are.
      if (flipped && (index & 1) == 0) {
         return -this.boxes[base + 2 - index];
      }

      return this.boxes[base + index];
   }
}
