public final class MathUtil {
   // integer length of (dx, dy): Newton steps on the square root
   public static int distance(int dx, int dy) {
      int square = dx * dx + dy * dy;
      // A square that overflowed to a negative value also returns 0.
      if (square <= 0) {
         return 0;
      }

      int root = square;
      int next = (root + 1) >> 1;
      // Stops once the estimate no longer shrinks, leaving the floor of the root: (3, 4) gives 5.
      while (next < root) {
         root = next;
         next = (root + square / root) >> 1;
      }

      return root;
   }
}
