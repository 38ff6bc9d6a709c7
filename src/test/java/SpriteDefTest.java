/*
 * Reads the hero sprite resource and checks animation stepping and box mirroring. advance moves an
 * info array of frame, anim, step and a counter one tick on; it reports an end, and with the loop
 * flag set it wraps.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class SpriteDefTest {
   private SpriteDef hero() throws Exception {
      return new SpriteDef(new DataInputStream(this.getClass().getResourceAsStream("/sprite7.bin")));
   }

   @Test
   public void animStepsOnAndEndsOrWraps() throws Exception {
      SpriteDef sprite = this.hero();
      // anim 3, the first combo pose: wind-up 1 tick, strike 2 ticks, wind-up 1 tick
      int[] info = new int[]{sprite.frameAt(3, 0), 3, 0, 0};
      boolean[] ended = new boolean[5];
      for (int i = 0; i < 5; ++i) {
         ended[i] = sprite.advance(info, false);
      }

      // The 1 + 2 + 1 ticks run out on the fourth call, which reports an end, as does every later
      // call, and the step stays at the last one, 2.
      assertArrayEquals(new boolean[]{false, false, false, true, true}, ended);
      assertEquals(2, info[2]);
      info = new int[]{sprite.frameAt(3, 0), 3, 0, 0};
      for (int i = 0; i < 3; ++i) {
         assertFalse(sprite.advance(info, true));
      }

      // Looping, the fourth call still reports the end but wraps back to step 0 and its first
      // frame.
      assertTrue(sprite.advance(info, true));
      assertEquals(0, info[2]);
      assertEquals(sprite.frameAt(3, 0), info[0]);
   }

   @Test
   public void flippedBoxesAreMirrored() throws Exception {
      SpriteDef sprite = this.hero();
      int strike = sprite.frameAt(3, 1);
      // Frame 1 of anim 3 is the strike, whose hit box reaches forward, so its right edge is
      // positive.
      assertTrue(sprite.hitBoxCoord(strike, 2, false) > 0);
      // Flipped, the left edge is the unflipped right edge negated, the top is unchanged, and the
      // body box mirrors the same way.
      assertEquals(-sprite.hitBoxCoord(strike, 2, false), sprite.hitBoxCoord(strike, 0, true));
      assertEquals(-sprite.hitBoxCoord(strike, 0, false), sprite.hitBoxCoord(strike, 2, true));
      assertEquals(sprite.hitBoxCoord(strike, 1, false), sprite.hitBoxCoord(strike, 1, true));
      assertEquals(-sprite.bodyBoxCoord(strike, 2, false), sprite.bodyBoxCoord(strike, 0, true));
   }
}
